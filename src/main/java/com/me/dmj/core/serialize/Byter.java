/*
 * Byter encodes values into big-endian bytes and reads them back from an InputStream, in one of
 * two modes chosen at construction. Write mode owns an internal buffer and an eight-byte scratch
 * buffer, while parse mode passes every byte it reads through a Base64 encoder. Each public write
 * and parse method goes through internalProxyForWrite or internalProxyForRead, which raise the
 * nesting depth, log progress and dispatch by enum to a private routine ending in 0. Nested
 * objects are handled by child Byter instances through SerializationUtil, and the bytes a child
 * parses are added back to the parent's count. Writing ends with finishWriting, which freezes the
 * body bytes and builds the meta header; log() flushes the buffered log text and turns off further
 * logging.
 */
package com.me.dmj.core.serialize;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;

/**
 * Writes primitives, strings, lists and ByteAble objects to bytes and parses
 * them back, logging every step with indentation by nesting depth.
 */
public final class Byter {

    /**
     * Upper bound, in characters, for buffered log text; appendToLogBuilder flushes the buffer to
     * the logger before a new message would reach this size.
     */
    private static final int MSG_MAX_LEN = 128000;

    /**
     * Largest number of bytes requested from the stream in one read call; readIntoBuff loops in
     * chunks of at most this size for longer lengths.
     */
    private static final int READ_CHUNK_LEN = 8192;

    /**
     * Selects the private write routine that internalProxyForWrite runs; WRITE_BYTEABLE_CLASS
     * falls into the default branch and writes nothing.
     */
    private enum WriteSerializationType {
        WRITE_OBJ_NULL_STATUS, WRITE_INT_NATIVE, WRITE_STRING, WRITE_BOOLEAN_WRAPPER, WRITE_LONG_NATIVE, WRITE_LIST, WRITE_BYTEABLE, WRITE_LONG_WRAPPER,
        WRITE_INT_WRAPPER, WRITE_BYTEABLE_CLASS, WRITE_BOOLEAN_NATIVE, WRITE_BYTE
    }

    /**
     * Selects the private parse routine that internalProxyForRead runs; PARSE_BYTEABLE_CLASS falls
     * into the default branch and yields null.
     */
    private enum ReadDeSerializationType {
        PARSE_INT_NATIVE, PARSE_STRING, PARSE_LONG_NATIVE, PARSE_LIST, PARSE_BYTEABLE, PARSE_OBJ_NULL_STATUS, PARSE_BOOLEAN_WRAPPER, PARSE_LONG_WRAPPER,
        PARSE_INT_WRAPPER, PARSE_BYTEABLE_CLASS, PARSE_BYTE
    }

    /**
     * Current nesting depth for log indentation; it starts at -1 so the outermost proxied call
     * logs at depth 0, and each proxy raises it on entry and lowers it in finally.
     */
    private int logIndent;

    /**
     * Cached indent string for the current depth, two spaces per level, returned by
     * getLogMsgIndent.
     */
    private String indentStr;

    /**
     * Growing pool of indent spaces; shallower indents are taken as prefixes of it instead of
     * being rebuilt.
     */
    private StringBuilder indentBuilder;

    /**
     * Finished body bytes, set once by finishWriting and returned by getBytes; null until then.
     */
    private byte[] iBar = null;

    /**
     * Header bytes built by finishWriting: body length plus strictness config for a present
     * non-enum object, a single null marker for null, or empty for enums.
     */
    private byte[] metaBar = null;

    /**
     * Reusable scratch buffer for parsing; readIntoBuff grows it as needed and parse routines
     * decode from its start.
     */
    private byte[] readBuff = null;

    /**
     * Snapshot of debugBos taken by stopDebugCollection.
     */
    private byte[] debugBuff;

    /**
     * Fixed at construction; decides which of the write and parse resources exist.
     */
    private final boolean write;

    /**
     * Scratch for encoding a byte, int or long; it exists only in write mode, so every write
     * routine needs a write-mode Byter even when a stream is passed in.
     */
    private final ByteBuffer writeBuff;

    /**
     * Accumulates log lines; log() sets it to null, after which appendToLogBuilder drops every
     * message.
     */
    private StringBuilder logBuilder;

    /**
     * Optional second sink that receives a copy of every byte written or read while debug
     * collection is active.
     */
    private ByteArrayOutputStream debugBos;

    /**
     * Default destination of writes when no stream is passed; exists only in write mode.
     */
    private final ByteArrayOutputStream internalBos;

    /**
     * Bytes consumed from the input so far, including those consumed by child Byters in
     * parseByteAble0; parseList0 relies on its deltas to track the remaining list length.
     */
    private int parseRead;

    /**
     * Base64 encoder wrapping base64OsCollect; readIntoBuff pushes every byte it reads through it,
     * so parsing needs a parse-mode Byter where this exists.
     */
    private OutputStream base64OsForRead;

    /**
     * Collects the Base64 text of all bytes read, which close logs.
     */
    private ByteArrayOutputStream base64OsCollect;

    /**
     * Creates a parse-mode Byter.
     */
    public Byter() {
        this(false);
    }

    public Byter(final boolean write) {
        logIndent = -1;
        readBuff = null;
        this.write = write;
        base64OsForRead = null;
        base64OsCollect = null;
        logBuilder = new StringBuilder(MSG_MAX_LEN);
        if (write) {
            SerializationUtil.LOGGER.log(Level.INFO, "byter created in write mode");
            // Eight bytes is the widest value written through this buffer, a long.
            writeBuff = ByteBuffer.allocate(8);
            internalBos = new ByteArrayOutputStream(1024 * 16);
        } else {
            SerializationUtil.LOGGER.log(Level.INFO, "byter created in parse read mode");
            writeBuff = null;
            internalBos = null;
            base64OsCollect = new ByteArrayOutputStream();
            // Closing this encoder stream writes its final partial group and padding, so the
            // collected text is complete only after close().
            base64OsForRead = Base64.getEncoder().wrap(base64OsCollect);

        }
        parseRead = 0;
        debugBos = null;
    }

    /**
     * Starts a fresh debug capture, closing and discarding any earlier one; debugBuff keeps the
     * old snapshot until stopDebugCollection replaces it.
     */
    void startDebugCollection() {
        try {
            if (debugBos != null) {
                debugBos.close();
            }
        } catch (Exception e) {
            SerializationUtil.LOGGER.log(Level.SEVERE, null, e);
        } finally {
            debugBos = null;
        }
        debugBos = new ByteArrayOutputStream(1024 * 16);
    }

    /**
     * Takes a snapshot of the bytes captured so far; debugBos is not cleared, so capturing
     * continues afterwards.
     */
    void stopDebugCollection() {
        if (debugBos != null) {
            debugBuff = debugBos.toByteArray();
        }
    }

    /**
     * Returns the last snapshot, or null if stopDebugCollection has not yet run with an active
     * capture.
     */
    byte[] getDebugCollection() {
        return debugBuff;
    }

    /**
     * Returns two spaces per nesting level while reusing indentBuilder: a deeper level appends the
     * missing pairs, a shallower one takes a prefix, and an equal level restores the full string
     * if a prefix was cached. Example: the builder holds 6 spaces (3 levels) and logIndent is 1,
     * so substring(0, 2) gives two spaces. Math.max turns a negative depth into an empty string.
     */
    String getLogMsgIndent() {
        if (indentBuilder != null) {
            int indentLen = indentBuilder.length() / 2;
            if (indentLen > logIndent) {
                indentStr = indentBuilder.substring(0, Math.max(0, this.logIndent * 2));
            } else if (indentLen < this.logIndent) {
                appendIndents(this.logIndent - indentLen);
                indentStr = indentBuilder.toString();
            } else if (indentBuilder.length() != indentStr.length()) {
                indentStr = indentBuilder.toString();
            }
        } else {
            indentBuilder = new StringBuilder();
            appendIndents(logIndent);
            indentStr = indentBuilder.toString();
        }
        return indentStr;
    }

    private void appendIndents(int count) {
        for (int i = 0; i < count; i++) {
            indentBuilder.append("  ");
        }
    }

    /**
     * Uses the caller's stream when one is given, otherwise the internal write buffer.
     */
    private ByteArrayOutputStream getBos(ByteArrayOutputStream bos) {
        return bos != null ? bos : internalBos;
    }

    /**
     * Bytes consumed so far by this Byter and the child Byters it created.
     */
    int getParseRead() {
        return parseRead;
    }

    /**
     * Overload chain: each form fills the missing stream or ByteSerial with null and funnels into
     * the four-argument form.
     */
    private Byter internalProxyForWrite(WriteSerializationType internalMethod, Object obj, Object... args)
            throws IOException {
        return internalProxyForWrite(internalMethod, obj, null, args);
    }

    private Byter internalProxyForWrite(WriteSerializationType internalMethod, Object obj, ByteSerial bs,
            Object... args) throws IOException {
        return internalProxyForWrite(internalMethod, null, obj, bs, args);
    }

    private Byter internalProxyForWrite(WriteSerializationType internalMethod, ByteArrayOutputStream bos, Object obj,
            Object... args) throws IOException {
        return internalProxyForWrite(internalMethod, bos, obj, null, args);
    }

    /**
     * Central write dispatcher: it raises the depth, records the stream size, runs the chosen
     * routine and, in finally, lowers the depth and logs the bytes written, even when the routine
     * throws. Routines return this; the null-marker case and unknown types return null.
     */
    private Byter internalProxyForWrite(WriteSerializationType internalMethod, ByteArrayOutputStream bos, Object obj,
            ByteSerial bs, Object... args) throws IOException {
        logIndent++;
        int lenBeforeWrite = 0;
        String logMsgIndent = null;
        try {
            // The stream is resolved before its size is taken, because the finally block measures
            // the same stream to compute the length written.
            bos = getBos(bos);
            lenBeforeWrite = bos.size();
            logMsgIndent = getLogMsgIndent();
            appendToLogBuilder("{0}---lenBeforeWrite:{1} {2} start---", logMsgIndent, lenBeforeWrite, internalMethod);
            switch (internalMethod) {
            case WRITE_OBJ_NULL_STATUS:
                writeObjNullStatus0(logMsgIndent, bos, obj);

                break;
            case WRITE_INT_NATIVE:

                // The casts unbox the Object argument, so a value of the wrong type throws
                // ClassCastException; for WRITE_BYTEABLE the field class arrives in args[0].
                return writeIntNative0(logMsgIndent, bos, (int) obj, bs);
            case WRITE_STRING:

                return writeString0(logMsgIndent, bos, (String) obj, bs);
            case WRITE_BOOLEAN_WRAPPER:
                return writeBooleanWrapper0(logMsgIndent, bos, (Boolean) obj);
            case WRITE_LONG_NATIVE:
                return writeLongNative0(logMsgIndent, bos, (long) obj);
            case WRITE_LIST:
                return writeList0(logMsgIndent, bos, (List) obj);
            case WRITE_BYTEABLE:
                return writeByteAble0(logMsgIndent, bos, (ByteAble) obj, (Class) args[0]);
            case WRITE_LONG_WRAPPER:
                return writeLongWrapper0(logMsgIndent, bos, (Long) obj);
            case WRITE_INT_WRAPPER:
                return writeIntWrapper0(logMsgIndent, bos, (Integer) obj);
            case WRITE_BOOLEAN_NATIVE:
                return writeBooleanNative0(logMsgIndent, bos, (boolean) obj);
            case WRITE_BYTE:
                return writeByte0(logMsgIndent, bos, (byte) obj);

            case WRITE_BYTEABLE_CLASS:
            default:
                break;
            }
        } finally {
            logIndent--;
            int lenAfterWrite = bos.size();
            appendToLogBuilder("{0}---lenAfterWrite:{1}, len written:{2} {3} end---", logMsgIndent, lenAfterWrite,
                    (lenAfterWrite - lenBeforeWrite), internalMethod);
        }
        return null;
    }

    /**
     * Prepends a line separator and formats with MessageFormat; if the new text would bring the
     * buffer to MSG_MAX_LEN, the buffer is flushed to the logger first. Example: 127990 buffered
     * characters plus a 20-character message trigger a flush, then the message starts a new
     * buffer.
     */
    public void appendToLogBuilder(String s, Object... args) {
        if (logBuilder != null) {
            String finalMsg = System.lineSeparator() + MessageFormat.format(s, args);
            int curLength = logBuilder.length();
            if ((curLength + finalMsg.length()) >= MSG_MAX_LEN) {
                actuallyLog();
            }
            logBuilder.append(finalMsg);
        }
    }

    /**
     * Central parse dispatcher that mirrors internalProxyForWrite, but measures progress by the
     * change in parseRead instead of a stream size; the public callers cast the returned Object.
     */
    private Object internalProxyForRead(ReadDeSerializationType internalMethod, InputStream is, Object... args)
            throws IOException {
        logIndent++;
        String logMsgIndent = null;
        int parseReadBefore = parseRead;
        try {
            logMsgIndent = getLogMsgIndent();
            appendToLogBuilder("{0}--- begin -> parseReadBefore:{1} {2} ---", logMsgIndent, parseReadBefore,
                    internalMethod);
            switch (internalMethod) {
            case PARSE_INT_NATIVE:
                // args[0] is the ByteSerial and may be null, which means four-byte ints; for lists
                // args[0] is the element class and args[1] the ByteSerial.
                return parseIntNative0(logMsgIndent, is, (ByteSerial) args[0]);
            case PARSE_STRING:
                return parseString0(logMsgIndent, is, (ByteSerial) args[0]);
            case PARSE_LONG_NATIVE:
                return parseLongNative0(logMsgIndent, is);
            case PARSE_LIST:
                return parseList0(logMsgIndent, is, (Class) args[0], (ByteSerial) args[1]);
            case PARSE_BYTEABLE:
                return parseByteAble0(logMsgIndent, is, (Class) args[0]);
            case PARSE_BOOLEAN_WRAPPER:
                return parseBooleanWrapper0(logMsgIndent, is);
            case PARSE_OBJ_NULL_STATUS:
                return parseObjNullStatus0(logMsgIndent, is);
            case PARSE_LONG_WRAPPER:
                return parseLongWrapper0(logMsgIndent, is);
            case PARSE_INT_WRAPPER:
                return parseIntWrapper0(logMsgIndent, is);
            case PARSE_BYTE:
                return parseByte0(logMsgIndent, is);

            case PARSE_BYTEABLE_CLASS:
            default:
                break;
            }
        } finally {
            int parseReadAfter = parseRead;
            appendToLogBuilder("{0}--- end -> parseReadAfter:{1} len read:{2} {3} ---", logMsgIndent, parseReadAfter,
                    (parseReadAfter - parseReadBefore), internalMethod);
            logIndent--;
        }
        return null;
    }

    /**
     * Reads exactly lenToBeRead bytes into buff from off onward, growing buff when needed, and
     * returns the possibly new array, so callers must keep the return value. Each chunk is also
     * copied to debugBos and the Base64 encoder, and parseRead grows by the total. A zero length
     * only logs a warning; a negative length throws StreamCorruptedException.
     */
    private byte[] readIntoBuff(int off, int lenToBeRead, InputStream is, byte[] buff) throws IOException {
        if (lenToBeRead > 0) {
            int lenReadActually = 0;
            while (lenReadActually < lenToBeRead) {
                int pos = off + lenReadActually;
                int remaining = lenToBeRead - lenReadActually;
                int chunkLen = Math.min(READ_CHUNK_LEN, remaining);
                // ensureCapacity keeps only the bytes before pos, so earlier content survives
                // growth. Example: off 0, length 4 gives min(4, max(4, 0)) = 4, for a 4-byte
                // buffer; off 1, length 3 gives min(3, max(3, 1)) = 3, which with pos 1 again
                // needs 4 bytes.
                buff = Byter.ensureCapacity(buff, pos, Math.min(remaining, Math.max(chunkLen, pos)));
                int chunkRead = is.read(buff, pos, chunkLen);
                // End of stream before any byte throws EOFException; after some bytes the loop
                // stops and the length check below throws StreamCorruptedException.
                if (chunkRead == -1) {
                    if (lenReadActually == 0) {
                        throw new EOFException("stream end reached");
                    }
                    break;
                }
                if (debugBos != null) {
                    debugBos.write(buff, pos, chunkRead);
                }
                base64OsForRead.write(buff, pos, chunkRead);
                // A short read is followed by another read for the rest, since a network or
                // buffered stream may return fewer bytes than requested before more data follows.
                lenReadActually += chunkRead;
            }
            if (lenToBeRead != lenReadActually) {
                throw new StreamCorruptedException(MessageFormat.format(
                        "lenToBeRead:{0} lenReadActually:{1} do not match", lenToBeRead, lenReadActually));
            }
            // A parseRead of -1 stops the counting.
            if (parseRead != -1) {
                parseRead += lenReadActually;
            }
        } else if (lenToBeRead == 0) {
            SerializationUtil.LOGGER.log(Level.WARNING, "len to be read bis 0, so not reading anything");
        } else {
            throw new StreamCorruptedException(MessageFormat.format(
                    "parseRead:{0} , lenToBeRead:{1} , parseRead + lenToBeRead :{2}", parseRead, lenToBeRead,
                    (parseRead + lenToBeRead)));
        }
        return buff;
    }

    /**
     * Reads from offset 0 of the given buffer.
     */
    private byte[] readIntoBuff(int lenToBeRead, InputStream is, byte[] buff) throws IOException {
        return readIntoBuff(0, lenToBeRead, is, buff);
    }

    /**
     * Reads into the shared readBuff and stores the replacement array if it had to grow.
     */
    private void readIntoBuff(int lenToBeRead, InputStream is) throws IOException {
        readBuff = readIntoBuff(lenToBeRead, is, readBuff);
    }

    /**
     * Writes one marker byte: 1 for a present object, -1 for null.
     */
    public void writeObjNullStatus(Object obj) throws IOException {
        internalProxyForWrite(WriteSerializationType.WRITE_OBJ_NULL_STATUS, obj);
    }

    public void writeObjNullStatus(Object obj, ByteArrayOutputStream bos) throws IOException {
        internalProxyForWrite(WriteSerializationType.WRITE_OBJ_NULL_STATUS, bos, obj);
    }

    /**
     * getBoolByteInByte receives a non-null Boolean here, so the byte is never 0: present gives 1
     * and null gives -1.
     */
    private void writeObjNullStatus0(String logMsgIndent, ByteArrayOutputStream bos, Object obj) throws IOException {
        byte boolByte = getBoolByteInByte(obj != null);
        appendToLogBuilder("{0}obj {1}null", logMsgIndent, boolByte == (byte) 1 ? "not " : "");
        writeByte(boolByte, bos);
    }

    /**
     * Returns true when the object is null, that is, when the marker byte is -1; any other byte
     * counts as present.
     */
    public boolean parseObjNullStatus(InputStream is) throws IOException {
        return (boolean) internalProxyForRead(ReadDeSerializationType.PARSE_OBJ_NULL_STATUS, is);
    }

    private boolean parseObjNullStatus0(String logMsgIndent, InputStream is) throws IOException {
        byte boolByte = parseByte(is);
        boolean isNull = boolByte == (byte) -1;
        appendToLogBuilder("{0}obj {1}null", logMsgIndent, isNull ? "" : "not ");
        return isNull;
    }

    /**
     * A null ByteSerial selects the four-byte length.
     */
    public Byter writeString(String string) throws IOException {
        return writeString(string, (ByteSerial) null);
    }

    public Byter writeString(String string, ByteSerial bs) throws IOException {
        return internalProxyForWrite(WriteSerializationType.WRITE_STRING, string, bs);
    }

    public Byter writeString(String string, ByteArrayOutputStream bos) throws IOException {
        return internalProxyForWrite(WriteSerializationType.WRITE_STRING, bos, string);
    }

    /**
     * Writes a length, then the UTF-8 bytes; a null string is written as the single -1 marker
     * instead. With oneByteInt the length is one byte shifted by -128 and must lie in 0..255,
     * otherwise it is a four-byte big-endian int. Example: "abc" in one-byte mode gives the byte
     * -125, then 61 62 63 in hex.
     */
    private Byter writeString0(String logMsgIndent, ByteArrayOutputStream bos, String string, ByteSerial bs)
            throws IOException {
        int sBarLen = -1;
        byte[] sBar = null;
        boolean oneByteInt = bs != null ? bs.oneByteInt() : false;
        if (string != null) {
            appendToLogBuilder("{0}writing string:{1}", logMsgIndent, string);
            sBar = string.getBytes(StandardCharsets.UTF_8);
            sBarLen = sBar.length;
            /*
             * a one byte length of 127 would be written as -1, which reads back as null, so the string gets a prefix
             * that is stripped again when parsing
             */
            if (oneByteInt && sBarLen == 127) {
                // Example: 127 bytes become 143 with the 16-character prefix, which still fits one
                // byte and is written as 15.
                final String newSafeStr = "_|_DMJ_PREFIX_|_" + string;
                appendToLogBuilder("{0}writing new Safe string:{1}", logMsgIndent, newSafeStr);
                sBar = newSafeStr.getBytes(StandardCharsets.UTF_8);
                sBarLen = sBar.length;
            }
        }

        if (string != null) {
            if (oneByteInt) {
                // The limit counts UTF-8 bytes, not characters, so 200 two-byte characters (400
                // bytes) are rejected.
                if (sBarLen < 0 || sBarLen > 255) {
                    throw new IOException("oneByteInt, but sBarLen for Str is " + sBarLen);
                }
                // shift 0..255 into the signed byte range
                byte b = (byte) (sBarLen - 128);
                writeByte(b, bos);
            } else {
                writeIntNative(sBarLen, bos);
            }
            // The body bytes are written straight to the stream, so they are copied to debugBos
            // here; the length was already copied inside writeByte or writeIntNative.
            bos.write(sBar, 0, sBarLen);
            if (debugBos != null) {
                debugBos.write(sBar, 0, sBarLen);
            }
        } else {
            // Reached only for a null string; writes the -1 marker.
            writeObjNullStatus(string, bos);
        }
        return this;
    }

    public String parseString(InputStream is) throws IOException {
        return parseString(is, null);
    }

    public String parseString(InputStream is, ByteSerial bs) throws IOException {
        return (String) internalProxyForRead(ReadDeSerializationType.PARSE_STRING, is, bs);
    }

    /**
     * Reads the length through getObjNullStatusorLen, where -1 means null and nothing more is
     * read. In one-byte mode, replace removes every occurrence of the prefix text from the decoded
     * string.
     */
    private String parseString0(String logMsgIndent, InputStream is, ByteSerial bs) throws IOException {
        String result = null;
        try {
            int len = getObjNullStatusorLen(is, bs);
            if (len != -1) {
                readIntoBuff(len, is);
                // readBuff can be longer than len from earlier reads, so the explicit length
                // bounds the decoding.
                result = new String(readBuff, 0, len, StandardCharsets.UTF_8);
                if (bs != null && bs.oneByteInt()) {
                    // on 127 we took upon us to write a new safe string
                    appendToLogBuilder("{0}got new safe string string : {1}", logMsgIndent, result);
                    result = result.replace("_|_DMJ_PREFIX_|_", "");
                }
            }
        } finally {
            appendToLogBuilder("{0}parsed string : {1}", logMsgIndent, result);
        }
        return result;
    }

    /**
     * Reads the first byte; -1 means null, and the method returns -1. In one-byte mode the length
     * is that byte plus 128. Otherwise the byte is the high byte of a big-endian int, and three
     * more follow. Example: 00 00 01 2C decodes to 300. A non-negative int has a high byte of
     * 0..127, so it is never mistaken for -1.
     */
    private int getObjNullStatusorLen(InputStream is, ByteSerial bs) throws IOException {
        int len = -1;
        try {
            byte b = parseByte(is);
            if (b != -1) {
                boolean oneByteInt = false;
                if (bs != null) {
                    oneByteInt = bs.oneByteInt();
                }
                if (oneByteInt) {
                    len = b + 128;
                } else {
                    // Offset 1 keeps the first byte that parseByte left in readBuff[0], so all
                    // four bytes decode together.
                    readBuff = readIntoBuff(1, 3, is, readBuff);
                    len = ByteBuffer.wrap(readBuff, 0, 4).getInt();
                }
            }
        } finally {
            appendToLogBuilder("getObjNullStatusorLen:{0}", len);
        }
        return len;
    }

    /**
     * Three-state encoding: null gives 0, true gives 1, false gives -1.
     */
    private byte getBoolByteInByte(Boolean bool) {
        return bool == null ? (byte) 0 : (byte) (bool ? 1 : -1);
    }

    public Byter writeBooleanWrapper(Boolean bool) throws IOException {
        return internalProxyForWrite(WriteSerializationType.WRITE_BOOLEAN_WRAPPER, bool);
    }

    private Byter writeBooleanWrapper0(String logMsgIndent, ByteArrayOutputStream bos, Boolean bool)
            throws IOException {
        byte boolByte = getBoolByteInByte(bool);
        writeByte(boolByte, bos);
        return this;
    }

    public Boolean parseBooleanWrapper(InputStream is) throws IOException {
        return (Boolean) internalProxyForRead(ReadDeSerializationType.PARSE_BOOLEAN_WRAPPER, is);
    }

    /**
     * Decodes 0 as null, 1 as true and -1 as false; any other byte throws IOException.
     */
    private Boolean parseBooleanWrapper0(String logMsgIndent, InputStream is) throws IOException {
        byte boolByte = parseByte(is);
        if (boolByte == (byte) 0) {
            return null;
        }
        if (boolByte == (byte) 1) { // TRUE
            return true;
        }
        if (boolByte == (byte) -1) { // FALSE
            return false;
        }
        throw new IOException("corrupted boolean data");
    }

    public Byter writeBooleanNative(boolean bool) throws IOException {
        return internalProxyForWrite(WriteSerializationType.WRITE_BOOLEAN_NATIVE, bool);
    }

    private Byter writeBooleanNative0(String logMsgIndent, ByteArrayOutputStream bos, boolean bool) throws IOException {
        byte boolByte = getBoolByteInByte(bool);
        writeByte(boolByte, bos);
        return this;
    }

    public boolean parseBooleanNative(InputStream is) throws IOException {
        return (boolean) internalProxyForRead(ReadDeSerializationType.PARSE_BOOLEAN_WRAPPER, is);
    }

    /**
     * Only 1 and -1 are accepted; 0, the null encoding, counts as corrupt here.
     */
    private boolean parseBooleanNative0(String logMsgIndent, InputStream is) throws IOException {
        byte boolByte = parseByte(is);
        if (boolByte == (byte) 1) { // TRUE
            return true;
        }
        if (boolByte == (byte) -1) { // FALSE
            return false;
        }
        throw new IOException("corrupted boolean data");
    }

    public Byter writeIntNative(int i) throws IOException {
        return writeIntNative(i, (ByteSerial) null);
    }

    public Byter writeIntNative(int i, ByteSerial bs) throws IOException {
        return internalProxyForWrite(WriteSerializationType.WRITE_INT_NATIVE, i, bs);
    }

    public Byter writeIntNative(int i, ByteArrayOutputStream bos) throws IOException {
        return writeIntNative(i, bos, null);
    }

    public Byter writeIntNative(int i, ByteArrayOutputStream bos, ByteSerial bs) throws IOException {
        return internalProxyForWrite(WriteSerializationType.WRITE_INT_NATIVE, bos, i, bs);
    }

    /**
     * Without ByteSerial, writes four big-endian bytes. A signed one-byte int must lie in
     * -128..127 and is stored as is; an unsigned one must lie in 0..255 and is shifted by -128.
     * Example: unsigned 200 is written as 72 and parsed back as 72 + 128 = 200.
     */
    private Byter writeIntNative0(String logMsgIndent, ByteArrayOutputStream bos, int i, ByteSerial bs)
            throws IOException {
        appendToLogBuilder("{0}writeInt:{1}", logMsgIndent, i);
        boolean oneByteInt = false, unsigned = false;
        if (bs != null) {
            unsigned = bs.unsigned();
            oneByteInt = bs.oneByteInt();
        }
        if (oneByteInt) {
            if (unsigned) {
                if (i < 0 || i > 255) {
                    throw new IOException("unsigned oneByteInt, but sBarLen for int is " + i);
                }
                // shift 0..255 into the signed byte range
                byte b = (byte) (i - 128);
                writeByte(b, bos);
            } else {
                if (i < -128 || i > 127) {
                    throw new IOException("oneByteInt, but sBarLen for int is " + i);
                }
                byte b = (byte) i;
                writeByte(b, bos);
            }
        } else {
            // putInt fills the first four bytes of the scratch buffer, and clear resets its
            // position so the next put starts at 0 again; the debug copy encodes the same value a
            // second time.
            bos.write(writeBuff.putInt(i).array(), 0, 4);
            writeBuff.clear();
            if (debugBos != null) {
                debugBos.write(writeBuff.putInt(i).array(), 0, 4);
                writeBuff.clear();
            }
        }
        return this;
    }

    public int parseIntNative(InputStream is) throws IOException {
        return parseIntNative(is, null);
    }

    public int parseIntNative(InputStream is, ByteSerial bs) throws IOException {
        return (int) internalProxyForRead(ReadDeSerializationType.PARSE_INT_NATIVE, is, bs);
    }

    /**
     * Mirrors writeIntNative0's three encodings; if reading throws, the logged result stays -1.
     */
    private int parseIntNative0(String logMsgIndent, InputStream is, ByteSerial bs) throws IOException {
        int result = -1;
        try {
            boolean oneByteInt = false, unsigned = false;
            if (bs != null) {
                unsigned = bs.unsigned();
                oneByteInt = bs.oneByteInt();
            }
            if (oneByteInt) {
                byte b = parseByte(is);
                if (!unsigned) {
                    result = b;
                } else {
                    result = b + 128;
                }
            } else {
                readIntoBuff(4, is);
                result = ByteBuffer.wrap(readBuff, 0, 4).getInt();
            }
        } finally {
            appendToLogBuilder("{0}parsed Int : {1}", logMsgIndent, result);
        }
        return result;
    }

    public Byter writeByte(byte b) throws IOException {
        return internalProxyForWrite(WriteSerializationType.WRITE_BYTE, b);
    }

    public Byter writeByte(byte b, ByteArrayOutputStream bos) throws IOException {
        return internalProxyForWrite(WriteSerializationType.WRITE_BYTE, bos, b);
    }

    /**
     * Encodes through writeBuff, so it needs write mode even when the caller supplies a stream.
     */
    private Byter writeByte0(String logMsgIndent, ByteArrayOutputStream bos, byte b) {
        appendToLogBuilder("{0}writeByte:{1}", logMsgIndent, b);
        bos.write(writeBuff.put(b).array(), 0, 1);
        writeBuff.clear();
        if (debugBos != null) {
            debugBos.write(writeBuff.put(b).array(), 0, 1);
            writeBuff.clear();
        }
        return this;
    }

    public byte parseByte(InputStream is) throws IOException {
        return (byte) internalProxyForRead(ReadDeSerializationType.PARSE_BYTE, is);
    }

    /**
     * Reads at offset 0, so the byte lands in readBuff[0], which getObjNullStatusorLen depends on.
     */
    private byte parseByte0(String logMsgIndent, InputStream is) throws IOException {
        byte result = -1;
        try {
            readIntoBuff(1, is);
            result = ByteBuffer.wrap(readBuff, 0, 1).get();
        } finally {
            appendToLogBuilder("{0}parsed byte : {1}", logMsgIndent, result);
        }
        return result;
    }

    public Byter writeIntWrapper(Integer i) throws IOException {
        return internalProxyForWrite(WriteSerializationType.WRITE_INT_WRAPPER, i);
    }

    /**
     * Writes marker 1 and then four int bytes, or just -1 for null; the stream-taking overloads
     * keep both parts in the same stream.
     */
    private Byter writeIntWrapper0(String logMsgIndent, ByteArrayOutputStream bos, Integer i) throws IOException {
        writeObjNullStatus(i, bos);
        if (i != null) {
            writeIntNative(i.intValue(), bos);
        }
        return this;
    }

    public Integer parseIntWrapper(InputStream is) throws IOException {
        return (Integer) internalProxyForRead(ReadDeSerializationType.PARSE_INT_WRAPPER, is);
    }

    /**
     * Reads the marker, then a four-byte int when the value is present.
     */
    private Integer parseIntWrapper0(String logMsgIndent, InputStream is) throws IOException {
        boolean isNull = parseObjNullStatus(is);
        if (!isNull) {
            return parseIntNative(is);
        }
        return null;
    }

    public Byter writeLongNative(long l) throws IOException {
        return internalProxyForWrite(WriteSerializationType.WRITE_LONG_NATIVE, l);
    }

    public Byter writeLongNative(long l, ByteArrayOutputStream bos) throws IOException {
        return internalProxyForWrite(WriteSerializationType.WRITE_LONG_NATIVE, bos, l);
    }

    /**
     * Writes the long as eight big-endian bytes through the scratch buffer.
     */
    private Byter writeLongNative0(String logMsgIndent, ByteArrayOutputStream bos, long l) {
        appendToLogBuilder("{0}writeLong:{1}", logMsgIndent, l);
        bos.write(writeBuff.putLong(l).array(), 0, 8);
        writeBuff.clear();
        if (debugBos != null) {
            debugBos.write(writeBuff.putLong(l).array(), 0, 8);
            writeBuff.clear();
        }
        return this;
    }

    public long parseLongNative(InputStream is) throws IOException {
        return (long) internalProxyForRead(ReadDeSerializationType.PARSE_LONG_NATIVE, is);
    }

    private long parseLongNative0(String logMsgIndent, InputStream is) throws IOException {
        long result = -1;
        try {
            readIntoBuff(8, is);
            result = ByteBuffer.wrap(readBuff, 0, 8).getLong();
        } finally {
            appendToLogBuilder("{0}parsed longNative : {1}", logMsgIndent, result);
        }
        return result;
    }

    public Byter writeLongWrapper(Long l) throws IOException {
        return internalProxyForWrite(WriteSerializationType.WRITE_LONG_WRAPPER, l);
    }

    /**
     * A present long takes 9 bytes (marker plus 8) and a null takes 1.
     */
    private Byter writeLongWrapper0(String logMsgIndent, ByteArrayOutputStream bos, Long l) throws IOException {
        writeObjNullStatus(l, bos);
        if (l != null) {
            writeLongNative(l.longValue(), bos);
        }
        return this;
    }

    public Long parseLongWrapper(InputStream is) throws IOException {
        return (Long) internalProxyForRead(ReadDeSerializationType.PARSE_LONG_WRAPPER, is);
    }

    private Long parseLongWrapper0(String logMsgIndent, InputStream is) throws IOException {
        boolean isNull = parseObjNullStatus(is);
        if (!isNull) {
            return parseLongNative(is);
        }
        return null;
    }

    /*
     * writes the total byte length of all elements followed by the serialized elements; null elements take one byte
     */
    public <T extends ByteAble> Byter writeList(List<T> list) throws IOException {
        return internalProxyForWrite(WriteSerializationType.WRITE_LIST, list);
    }

    /**
     * Makes two passes: the first serializes each element through byteObj to sum their lengths,
     * the second serializes them again and writes the bytes. Example: elements of 10 and 12 bytes
     * plus a null give a length of 23, then 10 bytes, 12 bytes and -1. A null list writes only -1;
     * an empty list writes a zero length and no elements.
     */
    private <T extends ByteAble> Byter writeList0(String logMsgIndent, ByteArrayOutputStream bos, List<T> list)
            throws IOException {
        if (list != null) {
            appendToLogBuilder("{0}writeList:{1}", logMsgIndent, Arrays.toString(list.toArray()));
            int listLen = 0;
            if (!list.isEmpty()) {
                for (T b : list) {
                    int objLen = 0;
                    if (b == null) {
                        objLen = 1;
                    } else {
                        Byter curByter = b.byteObj();
                        objLen = curByter.getBytes().length;
                    }
                    appendToLogBuilder("{0}objLen:{1}", logMsgIndent, objLen);
                    listLen += objLen;
                    appendToLogBuilder("{0}listLen:{1}", logMsgIndent, listLen);
                }
            }
            appendToLogBuilder("{0}listLen bis:{1}", logMsgIndent, listLen);
            // The length is always four bytes here, which is why parseList0 reads it without
            // oneByteInt.
            writeIntNative(listLen, bos);
            if (listLen > 0) {
                for (T b : list) {
                    if (b == null) {
                        writeObjNullStatus(b, bos);
                    } else {
                        Byter curByter = b.byteObj();
                        byte[] bar = curByter.getBytes();
                        bos.write(bar);
                        if (debugBos != null) {
                            debugBos.write(bar);
                        }
                    }
                }
            }
        } else {
            writeObjNullStatus(list, bos);
        }
        return this;
    }

    /**
     * bs is passed to the dispatcher, but parseList0 does not use it for the length or the
     * elements.
     */
    public <T extends ByteAble> List<T> parseList(InputStream is, Class<T> byteAbleClass, ByteSerial bs)
            throws IOException {
        return (List<T>) internalProxyForRead(ReadDeSerializationType.PARSE_LIST, is, byteAbleClass, bs);
    }

    /**
     * After each parseByteAble, subtracts the bytes that element consumed, taken from parseRead
     * deltas that include the child Byter's count, until the remainder reaches 0 or less. Null
     * results are left out of the list. Example: length 22, a first element of 10 bytes leaves 12,
     * a second of 12 leaves 0 and the loop ends.
     */
    private <T extends ByteAble> List<T> parseList0(String logMsgIndent, InputStream is, Class<T> byteAbleClass,
            ByteSerial bs) throws IOException {
        // writeList always writes a four-byte length, so oneByteInt does not apply to it.
        int listLen = getObjNullStatusorLen(is, null);
        if (listLen == -1) {
            return null;
        }
        List<T> byteAbles = new ArrayList<>();
        int lenRead = -1;
        while (listLen > 0) {
            int parseReadBefore = parseRead;
            T byteAbleListObj = parseByteAble(is, byteAbleClass);
            if (byteAbleListObj != null) {
                byteAbles.add(byteAbleListObj);
            }
            int parseReadAfter = parseRead;
            lenRead = (parseReadAfter - parseReadBefore);
            listLen -= lenRead;
        }
        return byteAbles;
    }

    /**
     * fieldClass is handed to SerializationUtil.serialize with the object.
     */
    public Byter writeByteAble(ByteAble byteAble, Class<? extends ByteAble> fieldClass) throws IOException {
        return internalProxyForWrite(WriteSerializationType.WRITE_BYTEABLE, byteAble, fieldClass);
    }

    public Byter writeByteAble(ByteAble byteAble, Class<? extends ByteAble> fieldClass, ByteArrayOutputStream bos)
            throws IOException {
        return internalProxyForWrite(WriteSerializationType.WRITE_BYTEABLE, bos, byteAble, fieldClass);
    }

    /**
     * A fresh write-mode child Byter serializes the object, and its body bytes from getBytes are
     * copied into this stream.
     */
    private Byter writeByteAble0(String logMsgIndent, ByteArrayOutputStream bos, ByteAble byteAble,
            Class<? extends ByteAble> fieldClass) throws IOException {
        Byter byter = SerializationUtil.serialize(byteAble, new Byter(true), fieldClass);
        bos.write(byter.getBytes());
        if (debugBos != null) {
            debugBos.write(byter.getBytes());
        }
        return this;
    }

    /**
     * Returns the header built by finishWriting, or null before it runs.
     */
    private byte[] getMeta() {
        return metaBar;
    }

    public <T extends ByteAble> T parseByteAble(InputStream is, Class<T> byteAbleClazz) throws IOException {
        return (T) internalProxyForRead(ReadDeSerializationType.PARSE_BYTEABLE, is, byteAbleClazz);
    }

    /**
     * Parses with a fresh parse-mode child Byter. The finally block runs even on failure: it
     * copies the child's Base64 text to debugBos and adds the child's byte count to this
     * parseRead, which keeps the counts in parseList0 accurate.
     */
    private <T extends ByteAble> T parseByteAble0(String logMsgIndent, InputStream is, Class<T> byteAbleClazz)
            throws IOException {
        Byter byter = new Byter();
        try {
            return SerializationUtil.deSerialize(is, byteAbleClazz, byter);
        } finally {
            if (debugBos != null) {
                debugBos.write(byter.base64OsCollect.toByteArray());
            }
            this.parseRead += byter.parseRead;
        }
    }

    /**
     * Runs once: later calls find iBar set and do nothing. It closes internalBos and freezes its
     * bytes as the body, so it needs write mode. It then builds the meta header: for a non-enum
     * object, the body length as a four-byte int followed by the strictness config from
     * SerializationUtil; for an enum, nothing; for null, the -1 marker.
     */
    public <T extends ByteAble> void finishWriting(T byteAble, Class<? extends ByteAble> fieldClass)
            throws IOException {
        if (iBar == null) {
            internalBos.flush();
            internalBos.close();
            iBar = internalBos.toByteArray();
            ByteArrayOutputStream metaBos = new ByteArrayOutputStream(5);
            if (byteAble != null) {
                Class<? extends ByteAble> clazz = byteAble.getClass();
                if (!clazz.isEnum()) {
                    SerializationUtil.LOGGER.log(Level.INFO, "obj iBar len:{0}", iBar.length);
                    writeIntNative(iBar.length, metaBos);
                    SerializationUtil.writeStrictnessConfig(byteAble, fieldClass, this, metaBos);
                }
            } else {
                writeObjNullStatus(byteAble, metaBos);
            }
            metaBos.flush();
            metaBos.close();
            metaBar = metaBos.toByteArray();
        }
    }

    private void actuallyLog() {
        actuallyLog(false);
    }

    /**
     * Sends the buffered text to the logger as one INFO record and empties the buffer. With
     * isFinal the buffer is dropped, even if logging failed, so later messages are ignored.
     */
    private void actuallyLog(boolean isFinal) {
        try {
            if (logBuilder != null) {
                String logMsg = logBuilder.toString();
                SerializationUtil.LOGGER.log(Level.INFO, logMsg);
                logBuilder.setLength(0);
            }
        } catch (Exception e) {
            SerializationUtil.LOGGER.log(Level.SEVERE, null, e);
        } finally {
            if (isFinal) {
                logBuilder = null;
            }
        }
    }

    /**
     * Final flush; log text added after this call is discarded.
     */
    public void log() {
        actuallyLog(true);
    }

    /**
     * Writes one strictness byte only for an enum or when a field class is given; negative values
     * are clamped to 0, so -3 is written as 0.
     */
    private <T extends ByteAble> void writeStrictnessConfig(ByteArrayOutputStream bos, T byteAble,
            Class<? extends ByteAble> fieldClass) throws IOException {
        if (byteAble.getClass().isEnum() || (fieldClass != null)) {
            byte strictnessConfig = byteAble.getStrictnessConfig(fieldClass);
            SerializationUtil.LOGGER.log(Level.INFO, "strictnessConfig:{0}", strictnessConfig);
            writeByte((byte) Math.max(0, strictnessConfig), bos);
        }
    }

    /**
     * Body bytes frozen by finishWriting; null until that runs.
     */
    public <T extends ByteAble> byte[] getBytes() throws IOException {
        return iBar;
    }

    /**
     * Makes sure tBuff holds off + len bytes. When it must grow, it allocates exactly that size
     * and copies only the first off bytes. Example: a 1-byte array with off 1 and len 3 becomes a
     * 4-byte array that keeps byte 0.
     */
    public static byte[] ensureCapacity(byte[] tBuff, int off, int len) {
        len = off + len;
        if (tBuff == null || tBuff.length < len) {
            byte[] ntBuff = new byte[len];
            if (off > 0) {
                if (tBuff != null) {
                    System.arraycopy(tBuff, 0, ntBuff, 0, off);
                }
            }
            tBuff = ntBuff;
        }
        return tBuff;
    }

    /**
     * Closing the encoder flushes its last partial group and padding into base64OsCollect before
     * that text is logged; in write mode both streams are null and only parseRead is logged.
     */
    public void close() throws IOException {
        SerializationUtil.LOGGER.log(Level.INFO, "parseRead:{0}", parseRead);
        safeClose(base64OsForRead);
        safeClose(base64OsCollect);
        if (base64OsCollect != null) {
            SerializationUtil.LOGGER.log(Level.INFO, "de-serialized so far : {0}",
                    base64OsCollect.toString(StandardCharsets.UTF_8.name()));
        }
    }

    /**
     * Closes the stream and logs any exception instead of throwing it; null is ignored.
     */
    public static void safeClose(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (Exception e) {
                SerializationUtil.LOGGER.log(Level.SEVERE, null, e);
            }
        }
    }

    /**
     * Closes the output stream and logs any exception instead of throwing it; null is ignored.
     */
    public static void safeClose(OutputStream os) {
        if (os != null) {
            try {
                os.close();
            } catch (Exception e) {
                SerializationUtil.LOGGER.log(Level.SEVERE, null, e);
            } finally {
                os = null;
            }
        }
    }
}
