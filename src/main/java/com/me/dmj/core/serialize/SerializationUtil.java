/*
 * Writes objects implementing ByteAble to a compact byte stream through a Byter and reads them
 * back, using reflection over fields marked with ByteSerial. Fields are gathered superclass-first
 * and sorted by a weight of class depth times 100 plus the annotation id, so the writer and the
 * reader visit them in the same order. Each non-null object begins with a strictness-config byte,
 * which the reader uses to pick the concrete class (through the declared type's getImpl) or an
 * enum constant (through get). Fields are then dispatched by type to the Byter's write or parse
 * methods. Serializing also builds a JSON form of the same fields, only so that its size and time
 * can be logged beside the byte form.
 */
package com.me.dmj.core.serialize;

import com.me.dmj.core.util.DmjUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

class SerializationUtil {

	static final String LOG_NAME = "SerializerLog";
	static final Logger LOGGER = Logger.getLogger(LOG_NAME);

	/**
	 * Types accepted for a ByteSerial field, for a List element or for an array component.
	 * ByteAble admits every implementing class, because the check uses isAssignableFrom.
	 */
	private static final List<Class<?>> BYTE_SERIALIZABLE_CLASSES = new ArrayList<>(
			Arrays.asList(int.class, long.class, byte.class, Long.class, String.class, boolean.class, Boolean.class, Integer.class, ByteAble.class));

	/**
	 * Fields are read in gathering order, unsorted. A field whose type name contains either listed
	 * package prefix is stored as its String.valueOf text, and any other value is handed to
	 * JSONObject as is. A failure on one field is logged and the rest are still added. A failure
	 * before the loop, such as a null argument at getClass, leaves the object empty.
	 */
	public static JSONObject serializeToJson(ByteAble byteAble) {
		JSONObject jsonObject = new JSONObject();
		try {
			WeightedField[] weightedFields = getAllFields(byteAble.getClass());
			for (WeightedField weightedField : weightedFields) {
				Field field = weightedField.getField();
				// The prior accessibility is kept so that the finally block can restore it even
				// when reading the value throws.
				boolean fieldAccessible = field.isAccessible();
				try {
					field.setAccessible(true);
					try {
						Class<?> clazz = field.getType();
						if (clazz.getName().contains("com.me") || clazz.getName().contains("com.adventnet")) {
							jsonObject.put(field.getName(), String.valueOf(field.get(byteAble)));
						} else {
							jsonObject.put(field.getName(), field.get(byteAble));
						}
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, MessageFormat.format("excpetion doing JS serialization of {0}", field), e);
					}
				} finally {
					field.setAccessible(fieldAccessible);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, null, e);
		} finally {
			LOGGER.log(Level.INFO, "json serialization : {0}", DmjUtil.getPrettyJSON(jsonObject));
		}
		return jsonObject;
	}

	/**
	 * Strict only when the superclass is not ByteAble, no direct interface is a sub-interface of
	 * ByteAble, and the class is neither an interface nor an enum. For example, a class
	 * implementing ByteAble directly with Object as its superclass is strict, but a subclass of
	 * that class is not.
	 */
	static boolean isStrict(Class<? extends ByteAble> clazz) {
		boolean strict = true;
		try {
			Class<?> superClazz = clazz.getSuperclass();
			// An interface has a null superclass, so it passes this test and is turned non-strict
			// below by isInterface.
			strict = superClazz == null || !ByteAble.class.isAssignableFrom(superClazz);
			Class<?>[] interfaces = clazz.getInterfaces();
			for (int i = 0; i < interfaces.length && strict; i++) {
				Class<?> interfaceClazz = interfaces[i];
				if (!interfaceClazz.equals(ByteAble.class) && ByteAble.class.isAssignableFrom(interfaceClazz)) {
					strict = false;
				}
			}
			if (strict) {
				if (clazz.isInterface()) {
					strict = false;
				} else if (clazz.isEnum()) {
					strict = false;
				}
			}
		} finally {
			LOGGER.log(Level.INFO, "{0} is{1}strict", new Object[] { clazz, strict ? " " : " not " });
		}
		return strict;
	}

	/**
	 * Pairs a field with its sort key. Both are final, so toString is built once and cached.
	 */
	private static final class WeightedField {

		private String toStr = null;

		private final int weight;
		private final Field field;

		private WeightedField(int weight, Field field) {
			this.weight = weight;
			this.field = field;
		}

		int getWeight() {
			return weight;
		}

		Field getField() {
			return field;
		}

		@Override
		public String toString() {
			if (toStr == null) {
				StringBuilder sb = new StringBuilder();
				DmjUtil.append(sb, "weight", weight, false, false);
				DmjUtil.append(sb, "field", field, false, true);
				toStr = sb.toString();
			}
			return toStr;
		}
	}

	/**
	 * Holds a class with its field array; it is the value type of CLASS_META_MAP.
	 */
	@SuppressWarnings("rawtypes")
	private class SerializationClassMeta<T extends ByteAble> {

		private final Class<T> clazz;
		private final WeightedField[] weightedFields;

		SerializationClassMeta(Class<T> clazz, WeightedField[] weightedFields) {
			this.clazz = clazz;
			this.weightedFields = weightedFields;
		}
	}

	/**
	 * True on an exact match, or, for a Class, when it is assignable to a listed type. Otherwise a
	 * warning is logged, which is the only trace left when an annotated field is dropped.
	 */
	private static boolean isTypeByteSerializable(Object obj) {
		boolean typeByteSerializable = false;
		for (int i = 0; !typeByteSerializable && i < BYTE_SERIALIZABLE_CLASSES.size(); i++) {
			// The argument is a Type; a parameterized or wildcard type argument such as
			// List<List<X>> is not a Class, and so not serializable.
			if (BYTE_SERIALIZABLE_CLASSES.get(i).equals(obj) || (obj instanceof Class && BYTE_SERIALIZABLE_CLASSES.get(i).isAssignableFrom((Class<?>) obj))) {
				typeByteSerializable = true;
			}
		}
		if (!typeByteSerializable) {
			LOGGER.log(Level.WARNING, "{0} is not serializable", obj);
		}
		return typeByteSerializable;
	}

	/**
	 * getAllFields returns an entry's stored array whenever the class is present as a key.
	 */
	private static final HashMap<Class<? extends ByteAble>, SerializationClassMeta<? extends ByteAble>> CLASS_META_MAP = new HashMap<>();

	/**
	 * Decides whether an annotated field is kept. For List<...>, every type argument must pass.
	 * Other parameterized types, such as Class<X>, pass here unchecked and are judged by their raw
	 * type when written. Non-generic fields are checked by type, or by component type for arrays.
	 * A raw List or raw Class field fails, since neither is listed.
	 */
	private static boolean isTypeByteSerializable(Field field) {
		boolean typeByteSerializable = true;
		Type genericType = field.getGenericType();
		if (genericType instanceof ParameterizedType) {
			ParameterizedType pType = (ParameterizedType) genericType;
			Type pRawType = pType.getRawType();

			// only for lists
			if (List.class.equals(pRawType)) {
				Type[] genericTypes = pType.getActualTypeArguments();
				for (int i = 0; typeByteSerializable && i < genericTypes.length; i++) {
					typeByteSerializable = isTypeByteSerializable(genericTypes[i]);
				}
			}
		} else {
			Class<?> typeClazz = field.getType();
			if (typeClazz.isArray()) {
				typeClazz = field.getType().getComponentType();
			}
			typeByteSerializable = isTypeByteSerializable(typeClazz);
		}
		return typeByteSerializable;
	}

	/**
	 * Recurses up the superclass chain before adding this class's fields, so ancestors get the
	 * lower depth. Example: for C extends B extends Object, Object is level 0, B's fields weigh
	 * 100+id and C's weigh 200+id. So B's id 3 (103) sorts before C's id 1 (201). Ids of 100 or
	 * more reach into the next level's range. Returns one past this class's level.
	 */
	private static <T extends ByteAble> int getAllFields(int depth, Class<T> clazz, List<WeightedField> weightedFields)
			throws IOException {

		if (depth > 10 || weightedFields.size() > 30) {
			LOGGER.log(Level.WARNING, "object to serialize seems oddly big!");
			if (depth > 20 || weightedFields.size() > 50) {
				throw new IOException("depth and size crossed limit");
			}
		}

		if (clazz != null) {
			@SuppressWarnings("unchecked")
			Class<? extends ByteAble> superClazz = (Class<? extends ByteAble>) (Class<?>) clazz.getSuperclass();
			if (superClazz != null) {
				depth = getAllFields(depth, superClazz, weightedFields);
			}

			// Ids must be nonzero and unique within one declaring class. The same id may recur in
			// another class of the chain, since depth keeps the weights apart.
			Set<Integer> visitedIds = new HashSet<>();
			Field[] fields = clazz.getDeclaredFields();
			for (Field field : fields) {
				if (field.isAnnotationPresent(ByteSerial.class)) {
					boolean typeByteSerializable = isTypeByteSerializable(field);
					if (typeByteSerializable) {
						ByteSerial bs = field.getAnnotation(ByteSerial.class);
						int id = bs.id();
						if (id == 0 || visitedIds.contains(id)) {
							throw new IOException("poorly defined class");
						}
						visitedIds.add(id);
						weightedFields.add(new WeightedField(depth * 100 + id, field));
					}
				}
			}
			depth++;
		}
		return depth;
	}

	/**
	 * Unsorted: superclass fields first, then getDeclaredFields order, which reflection does not
	 * promise to be stable.
	 */
	static <T extends ByteAble> WeightedField[] getAllFields(Class<T> clazz) throws IOException {
		return getAllFields("", clazz, false);
	}

	/**
	 * Returns null for a null or non-ByteAble class. Otherwise the fields are gathered fresh, or
	 * taken from CLASS_META_MAP when the class is present.
	 */
	private static <T extends ByteAble> WeightedField[] getAllFields(String logMsgIndent, Class<T> clazz, boolean sort)
			throws IOException {
		if (clazz == null || !ByteAble.class.isAssignableFrom(clazz)) {
			return null;
		}
		WeightedField[] weightedFields;
		if (!CLASS_META_MAP.containsKey(clazz)) {
			List<WeightedField> weightedFieldsList = new ArrayList<>(50);
			getAllFields(0, clazz, weightedFieldsList);
			weightedFields = weightedFieldsList.toArray(new WeightedField[0]);
			if (sort) {
				// Sorting by weight is what makes writer and reader agree on field order.
				// Arrays.sort on objects is stable, so equal weights keep their gathering order.
				Arrays.sort(weightedFields, Comparator.comparingInt(WeightedField::getWeight));
			}
		} else {
			// A stored array is returned as is, whether or not sort was asked for.
			weightedFields = CLASS_META_MAP.get(clazz).weightedFields;
		}
		LOGGER.log(Level.INFO, "{0}weighted fields :{1}", new Object[] { logMsgIndent, Arrays.toString(weightedFields) });
		return weightedFields;
	}

	/**
	 * typeObj is already the raw type for generic fields. ByteAble subtypes are tested before List
	 * and Class. Primitive fields use the typed getters, while wrapper fields go through get and
	 * may be null when passed to the Byter's wrapper writers.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <T extends ByteAble> void writeFieldIntoByter(Field field, Type typeObj, Byter byter, T byteAble)
			throws IOException {
		boolean isFieldAccessible = false;
		try {
			isFieldAccessible = field.isAccessible();

			field.setAccessible(true);

			ByteSerial bs = field.getAnnotation(ByteSerial.class);

			if (int.class.equals(typeObj)) {
				byter.writeIntNative(field.getInt(byteAble), bs);
			} else if (long.class.equals(typeObj)) {
				byter.writeLongNative(field.getLong(byteAble));
			} else if (byte.class.equals(typeObj)) {
				byter.writeByte(field.getByte(byteAble));
			} else if (String.class.equals(typeObj)) {
				byter.writeString((String) field.get(byteAble), bs);
			} else if (boolean.class.equals(typeObj)) {
				// A boolean field is read through get and unboxed for the native writer.
				byter.writeBooleanNative((Boolean) field.get(byteAble));
			} else if (Boolean.class.equals(typeObj)) {
				byter.writeBooleanWrapper((Boolean) field.get(byteAble));
			} else if (Integer.class.equals(typeObj)) {
				byter.writeIntWrapper((Integer) field.get(byteAble));
			} else if (Long.class.equals(typeObj)) {
				byter.writeLongWrapper((Long) field.get(byteAble));
			} else if (ByteAble.class.isAssignableFrom((Class<?>) typeObj)) {
				// The field's declared class is passed along with the value.
				byter.writeByteAble((ByteAble) field.get(byteAble), (Class) typeObj);
			} else if (List.class.equals(typeObj)) {
				byter.writeList((List) field.get(byteAble));
			} else if (Class.class.equals(typeObj)) {
				Class<? extends ByteAble> byteAbleClazz = (Class<? extends ByteAble>) field.get(byteAble);
				// A null class, or one that is not ByteAble, is written as a null string, which the
				// reader takes for an unset field.
				boolean isByteAbleClazz = byteAbleClazz != null && ByteAble.class.isAssignableFrom(byteAbleClazz);
				byter.writeString(isByteAbleClazz ? byteAbleClazz.getName() : null, bs);
			} else {
				// A type without a writer, such as an array, is refused rather than silently left out.
				LOGGER.log(Level.SEVERE, "{0} is an un-supported type", typeObj);
				throw new IOException(MessageFormat.format("{0} is an un-supported type", typeObj));
			}
		} catch (IllegalAccessException e) {
			LOGGER.log(Level.SEVERE, null, e);
			// The cause is logged here; the thrown IOException carries only a fixed message.
			throw new IOException("IllegalAccessException");
		} finally {
			field.setAccessible(isFieldAccessible);
		}
	}

	/**
	 * Generic fields are handed over by raw type, so List<X> takes the List branch and Class<X>
	 * the Class branch; writeList receives the list itself.
	 */
	private static <T extends ByteAble> void writeFieldToByter(Field field, Byter byter, T byteAble) throws IOException {
		byter.appendToLogBuilder("byting {0}", field);
		Type type = field.getGenericType();
		if (type instanceof ParameterizedType) {
			ParameterizedType pType = (ParameterizedType) type;
			writeFieldIntoByter(field, pType.getRawType(), byter, byteAble);
		} else {
			writeFieldIntoByter(field, type, byter, byteAble);
		}
	}

	static <T extends ByteAble> Byter serialize(T byteAble) throws IOException {
		return serialize(byteAble, null);
	}

	/**
	 * Each top-level call gets a fresh Byter(true).
	 */
	static <T extends ByteAble> Byter serialize(T byteAble, Class<? extends ByteAble> parentClass) throws IOException {
		return serialize(byteAble, new Byter(true), parentClass);
	}

	/**
	 * Writes either a null status, or a strictness byte followed by every field in weight order,
	 * then calls finishWriting. Each field's bytes are captured for the debug log in Base64. The
	 * JSON form is built afterwards only to log both lengths and durations. The finally block
	 * flushes the Byter's log even when writing fails.
	 */
	static <T extends ByteAble> Byter serialize(T byteAble, Byter byter, Class<? extends ByteAble> fieldClass)
			throws IOException {
		try {
			long serializationStart = System.currentTimeMillis();
			Class<T> objClazz = null;
			if (byteAble == null) {
				byter.writeObjNullStatus(byteAble);
			} else {
				@SuppressWarnings("unchecked")
				Class<T> objClazz0 = (Class<T>) byteAble.getClass();
				objClazz = objClazz0;

				String logMsgIndent = byter.getLogMsgIndent();
				LOGGER.log(Level.INFO, "{0}serializing obj instance of class:{1}", new Object[] { logMsgIndent, objClazz });
				// With no declared field class, or a final one, there is nothing to check the class
				// against; the leading byte is still the object's strictness config, which the
				// reader takes for an enum's constant or a subtype's getImpl.
				if (fieldClass == null || Modifier.isFinal(fieldClass.getModifiers())) {
					writeStrictnessConfig(byteAble, fieldClass, byter);
				} else {
					LOGGER.log(Level.INFO, "{0}serializing obj instance of class:{1}, fieldClass:{2}",
							new Object[] { logMsgIndent, objClazz, fieldClass });
					// With a non-final declared class, the runtime class must be that class or a
					// subtype; otherwise nothing is written for this object.
					if (!fieldClass.isAssignableFrom(objClazz)) {
						throw new IOException(
								MessageFormat.format("{0} is not assignable from {1}", fieldClass, objClazz));
					}
					writeStrictnessConfig(byteAble, fieldClass, byter);
				}

				WeightedField[] weightedFields = getAllFields(logMsgIndent, objClazz, true);
				if (weightedFields != null && weightedFields.length > 0) {
					for (WeightedField weightedField : weightedFields) {
						Field field = weightedField.getField();
						try {
							byter.startDebugCollection();
							writeFieldToByter(field, byter, byteAble);
						} finally {
							byter.stopDebugCollection();
							byte[] bar = byter.getDebugCollection();
							if (bar != null) {
								byter.appendToLogBuilder("{0} {1} : {2}, len:{3}",
										weightedField.getWeight(), weightedField.getField(),
										Base64.getEncoder().encodeToString(bar), bar.length);
							}
						}
					}
				}
			}
			// finishWriting also runs for a null object.
			byter.finishWriting(byteAble, fieldClass);
			byte[] bar = byter.getBytes();
			long serializationEnd = System.currentTimeMillis();
			LOGGER.log(Level.INFO,
					"{0}byte serialization value of instance of the class:{1} -> {2} is {3} | barLen:{4}, serializationDuration:{5}",
					new Object[] { byter.getLogMsgIndent(), objClazz, byteAble,
							Base64.getEncoder().encodeToString(bar), bar.length,
							DmjUtil.formatDurationMS(serializationEnd - serializationStart) });

			long jsSerializationStart = System.currentTimeMillis();
			JSONObject jsonObject = serializeToJson(byteAble);
			byte[] jsBar = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
			long jsSerializationEnd = System.currentTimeMillis();
			int jsBarlen = jsBar.length;
			LOGGER.log(Level.INFO,
					"jsBarLen:{0}, barLen:{1} | jsSerializationDuration:{2}, serializationDuration:{3}",
					new Object[] { jsBarlen, bar.length, DmjUtil.formatDurationMS(jsSerializationEnd - jsSerializationStart),
							DmjUtil.formatDurationMS(serializationEnd - serializationStart) });
			return byter;
		} finally {
			byter.log();
		}
	}

	/**
	 * Reads one field into the instance. A List field parses elements of its first type argument,
	 * cast to Class. A Class<X> field is read as a name. An empty name, or a class that is not
	 * ByteAble, leaves the field unset, while a Class.forName failure propagates. Other generic
	 * raw types read nothing.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <T extends ByteAble> void readByterStreamIntoField(Field field, Type typeObj, Byter byter,
			InputStream is, T byteAbleInstance) throws Exception {
		boolean isFieldAccessible = false;
		try {
			int readBefore = byter.getParseRead();
			isFieldAccessible = field.isAccessible();

			field.setAccessible(true);

			ByteSerial bs = field.getAnnotation(ByteSerial.class);

			if (typeObj instanceof ParameterizedType) {
				ParameterizedType pType = (ParameterizedType) typeObj;
				Type rawType = pType.getRawType();
				Type[] argTypes = pType.getActualTypeArguments();
				if (List.class.equals(rawType)) {
					field.set(byteAbleInstance, byter.parseList(is, (Class) argTypes[0], bs));
				} else if (rawType.equals(Class.class)) {
					String classStr = byter.parseString(is, bs);
					if (!DmjUtil.isStringEmpty(classStr)) {
						Class<? extends ByteAble> clazz = (Class<? extends ByteAble>) Class
								.forName(classStr);
						if (ByteAble.class.isAssignableFrom(clazz)) {
							field.set(byteAbleInstance, clazz);
						}
					}
				}
			} else if (int.class.equals(typeObj)) {
				field.set(byteAbleInstance, byter.parseIntNative(is, bs));
			} else if (long.class.equals(typeObj)) {
				field.set(byteAbleInstance, byter.parseLongNative(is));
			} else if (byte.class.equals(typeObj)) {
				field.set(byteAbleInstance, byter.parseByte(is));
			} else if (String.class.equals(typeObj)) {
				field.set(byteAbleInstance, byter.parseString(is, bs));
			} else if (boolean.class.equals(typeObj)) {
				field.set(byteAbleInstance, byter.parseBooleanNative(is));
			} else if (Boolean.class.equals(typeObj)) {
				field.set(byteAbleInstance, byter.parseBooleanWrapper(is));
			} else if (Integer.class.equals(typeObj)) {
				field.set(byteAbleInstance, byter.parseIntWrapper(is));
			} else if (Long.class.equals(typeObj)) {
				field.set(byteAbleInstance, byter.parseLongWrapper(is));
			} else if (ByteAble.class.isAssignableFrom((Class<?>) typeObj)) {
				field.set(byteAbleInstance, byter.parseByteAble(is, (Class) typeObj));
			}
			// An unchanged parse counter means no branch consumed input, as for an array field.
			// The field keeps its constructor value, and the mismatch is only logged, not thrown.
			int readAfter = byter.getParseRead();
			if (readAfter == readBefore) {
				LOGGER.log(Level.SEVERE, "{0} seems to be an un-supported type-> readBefore:{1}, readAfter:{2} ",
						new Object[] { typeObj, readBefore, readAfter });
			}
		} finally {
			field.setAccessible(isFieldAccessible);
		}
	}

	/**
	 * A fresh Byter() with no flag is created for each top-level read.
	 */
	static <T extends ByteAble> T deSerialize(InputStream is, Class<T> byteAbleClass) throws IOException {
		return deSerialize(is, byteAbleClass, new Byter());
	}

	static <T extends ByteAble> T deSerialize(InputStream is, Class<T> byteAbleClass, Byter byter)
			throws IOException {
		T byteAbleInstance = null;
		try {
			boolean isNull = true;
			byte strictnessConfig = 0;

			// Leading byte: -1 means null and zero or above is the strictness config. Any other
			// negative byte also leaves isNull true, so null is returned.
			byte b = byter.parseByte(is);
			if (b == -1) {
				isNull = true;
			} else if (b > -1) {
				isNull = false;
				strictnessConfig = b;
			}
			if (isNull) {
				// The return runs the finally block, so the Byter is logged and closed on the null
				// path too.
				return null;
			}

			byteAbleInstance = deSerialize0(is, byteAbleClass, byter, strictnessConfig);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, null, e);
			// Only the message survives in the rethrown exception; the cause is logged at INFO.
			throw new IOException(e.getMessage());
		} finally {
			LOGGER.log(Level.INFO, "byteAbleInstance:{0} for:{1}", new Object[] { byteAbleInstance, byteAbleClass });
			byter.log();
			byter.close();
		}
		return byteAbleInstance;
	}

	/**
	 * Chooses the concrete class. Config 0 uses the declared class. A nonzero config on a
	 * non-final declared class calls its public static getImpl(byte). A final declared class is
	 * used as is, though the config still reaches an enum's get. Example: config 2 on a non-final
	 * declared type reads fields of whatever getImpl(2) returns.
	 */
	private static <T extends ByteAble> T deSerialize0(InputStream is, Class<T> byteAbleClass, Byter byter,
			byte strictnessConfig) throws Exception {
		Class<? extends T> streamClazz;
		if (strictnessConfig == 0) {
			streamClazz = byteAbleClass;
		} else if (!Modifier.isFinal(byteAbleClass.getModifiers())) {
			// the declared type resolves its concrete implementation from the strictness config
			Method getMethod = byteAbleClass.getMethod("getImpl", byte.class);
			@SuppressWarnings("unchecked")
			Class<? extends T> invokeMethod0 = (Class<? extends T>) getMethod.invoke(null, strictnessConfig);
			streamClazz = invokeMethod0;
		} else {
			streamClazz = byteAbleClass;
		}
		LOGGER.log(Level.INFO, "clazzName :{0}", streamClazz);
		// A class from getImpl that is unrelated to the declared class fails here; the caller
		// wraps the error in an IOException.
		if (!byteAbleClass.equals(streamClazz) && !byteAbleClass.isAssignableFrom(streamClazz)) {
			throw new StreamCorruptedException(
					MessageFormat.format("{0} in stream is cannot be assigned from {1}", byteAbleClass, streamClazz));
		}
		LOGGER.log(Level.INFO, "input byteAbleClass:{0} is Assignable From : {1}",
				new Object[] { byteAbleClass, streamClazz });
		T byteAbleInstance;
		// An enum instance comes from its public static get(byte) with the config, and no field
		// bytes are read for it.
		if (Enum.class.isAssignableFrom(streamClazz)) {
			Method enumGetMethod = streamClazz.getMethod("get", byte.class);
			boolean isMethodAccessible = enumGetMethod.isAccessible();
			try {
				enumGetMethod.setAccessible(true);
				@SuppressWarnings("unchecked")
				T invokeMethodResult = (T) enumGetMethod.invoke(null, strictnessConfig);
				byteAbleInstance = invokeMethodResult;
			} finally {
				enumGetMethod.setAccessible(isMethodAccessible);
			}
		} else {
			// Other classes need a declared no-arg constructor of any visibility. Fields are then
			// read in the same weight order the writer used.
			Constructor<? extends T> constructor = streamClazz.getDeclaredConstructor();
			boolean isConstructorAccessible = constructor.isAccessible();
			try {
				constructor.setAccessible(true);
				byteAbleInstance = constructor.newInstance();

				WeightedField[] weightedFields = getAllFields(byter.getLogMsgIndent(), streamClazz, true);
				for (WeightedField weightedField : weightedFields) {
					Field curField = weightedField.getField();
					byter.appendToLogBuilder("de-byting {0}", curField);
					Type type = curField.getGenericType();
					try {
						byter.startDebugCollection();
						readByterStreamIntoField(curField, type, byter, is, byteAbleInstance);
					} finally {
						byter.stopDebugCollection();
						byte[] bar = byter.getDebugCollection();
						if (bar != null) {
							byter.appendToLogBuilder("{0} {1} : {2}, len:{3}",
									weightedField.getWeight(), weightedField.getField(),
									Base64.getEncoder().encodeToString(bar), bar.length);
						}
					}
				}
				LOGGER.log(Level.INFO, "all fields set");
			} finally {
				constructor.setAccessible(isConstructorAccessible);
			}
		}
		return byteAbleInstance;
	}

	/**
	 * Writes through the Byter's own output.
	 */
	private static <T extends ByteAble> void writeStrictnessConfig(T byteAble, Class<? extends ByteAble> fieldClass,
			Byter byter) throws IOException {
		writeStrictnessConfig(byteAble, fieldClass, byter, null);
	}

	/**
	 * The object chooses its config for the declared field class. Negatives are clamped to 0, e.g.
	 * -3 becomes 0, so this byte never reads as the -1 null mark and 0 tells the reader to use the
	 * declared class. With bos, the byte goes into that stream instead.
	 */
	static <T extends ByteAble> void writeStrictnessConfig(T byteAble, Class<? extends ByteAble> fieldClass,
			Byter byter, ByteArrayOutputStream bos) throws IOException {
		byte strictnessConfig = byteAble.getStrictnessConfig(fieldClass);
		LOGGER.log(Level.INFO, "strictnessConfig:{0}", strictnessConfig);
		if (bos == null) {
			byter.writeByte((byte) Math.max(0, strictnessConfig));
		} else {
			byter.writeByte((byte) Math.max(0, strictnessConfig), bos);
		}
	}

}
