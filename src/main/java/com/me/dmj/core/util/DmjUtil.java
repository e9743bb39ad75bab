package com.me.dmj.core.util;

import com.me.dmj.core.factory.DmFactoryKeys;
import com.me.dmj.core.factory.DmFactoryProvider;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared across the module.
 */
public final class DmjUtil {

    /**
     * The setting that marks a Csez deployment, read on every call.
     */
    public static final String CSEZ_PROPERTY = "dmj.csez";

    private DmjUtil() {
    }

    public static DmjUtilApi getInstance() {
        return DmFactoryProvider.getSingleImplClassInstance(DmFactoryKeys.UTIL_API);
    }

    public static String getPrettyJSON(JSONObject jsonObject) {
        // Indents by four spaces per level.
        return jsonObject.toString(4);
    }

    /**
     * Indents the text when it is a JSON object; any other text comes back as it is.
     */
    public static String getPrettyJSON(String jsonStr) {
        try {
            // Text that fails to parse as a JSON object, including a JSON array, comes back
            // unchanged.
            return getPrettyJSON(new JSONObject(jsonStr));
        } catch (JSONException e) {
            return jsonStr;
        }
    }

    public static boolean isStringEmpty(String string) {
        // Text of only whitespace counts as empty.
        return string == null || string.trim().isEmpty();
    }

    public static boolean isCsez() {
        // This is true only when the setting is "true", ignoring case; any other value or no value
        // gives false.
        return Boolean.getBoolean(CSEZ_PROPERTY);
    }

    /**
     * Appends key:value, followed by ", " unless this is the last pair; with skipNull a null value
     * appends nothing.
     */
    public static void append(StringBuilder sb, String key, Object value, boolean skipNull, boolean isLast) {
        if (skipNull && value == null) {
            return;
        }
        // When skipNull is false, a null value is written as "null".
        sb.append(key).append(':').append(value);
        if (!isLast) {
            sb.append(", ");
        }
    }

    /**
     * For example 3723004 gives "1:02:03.004".
     */
    public static String formatDurationMS(long durationMS) {
        // Hours do not wrap at 24, so 90000000 gives "25:00:00.000".
        return String.format("%d:%02d:%02d.%03d", durationMS / 3600000, (durationMS / 60000) % 60, (durationMS / 1000) % 60, durationMS % 1000);
    }

    public static String longDateToString(long date) {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe; the
        // JVM's default time zone applies.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(date));
    }
}
