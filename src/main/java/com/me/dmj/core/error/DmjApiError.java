package com.me.dmj.core.error;

import com.adventnet.i18n.I18N;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Class to contain the description of the API errors
 *
 *
 *
 */
public class DmjApiError {

    /**
     * Cached hash; -1 means not yet computed. A real hash equal to -1 is simply recomputed on each
     * call.
     */
    private int hashcode;

    private int httpStatus;
    private String errorCode;
    protected String errorString;
    private String errorI18nKey;
    private String errorResolution;
    protected String localizedErrorString;
    protected JSONObject customErrorParams;
    private static final Logger LOGGER = Logger.getLogger(DmjApiError.class.getName());

    private DmjApiError() {

    }

    /**
     * Constructor for class DmjApiError
     *
     * @param errorCode contains a short code for the error.
     * @param errorI18nKey key of the error message.
     * @param errorResolution describes how to resolve the error.
     * @param locale
     */
    private DmjApiError(int httpStatus, String errorCode, String errorI18nKey, Locale locale, String errorResolution, Object... args) {
        // Both message strings are resolved once here, so later changes to locale or bundle do not
        // affect an existing error.
        this.hashcode = -1;
        this.httpStatus = httpStatus;
        this.errorCode = errorCode;
        this.errorI18nKey = errorI18nKey;
        this.errorResolution = errorResolution;
        // The English text is always built alongside the localized one so the response carries
        // both descriptions.
        this.errorString = getEnglishErrorString(this.errorI18nKey, args);
        this.localizedErrorString = getLocalizedErrorString(this.errorI18nKey, locale, args);
    }

    /**
     * Constructor for class DmjApiError using the current locale
     *
     * @param errorCode contains a short code for the error.
     * @param errorI18nKey key of the error message.
     * @param errorResolution describes how to resolve the error.
     */
    protected DmjApiError(int httpStatus, String errorCode, String errorI18nKey, String errorResolution, Object... args) {
        // Uses the locale I18N reports at construction time; errors built in static initializers,
        // like those in DmjCoreErr, capture whatever locale is current then.
        this(httpStatus, errorCode, errorI18nKey, I18N.getLocale(), errorResolution, args);
    }

    /**
     * Returns the HTTP status code for this error
     *
     * @return
     */
    public int getHttpStatus() {
        return this.httpStatus;
    }

    /**
     * Returns the short code for the error.
     *
     * @return errorCode
     */
    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Returns the Error I18N Key for the error.
     *
     * @return errorI18nKey
     */
    public String getErrorI18nKey() {
        return errorI18nKey;
    }

    /**
     * Returns the description for the error.
     *
     * @return errorString
     */
    public String getErrorString() {
        return this.errorString;
    }

    /**
     * Returns the resolution for the error.
     *
     * @return errorResolution
     */
    public String getErrorResolution() {
        return this.errorResolution;
    }

    /**
     * Returns the localized error message
     *
     * @return localizedErrorString
     */
    public String getLocalizedErrorString() {
        return this.localizedErrorString;
    }

    /**
     * Returns the English translation of the error message by looking up the
     * internationalization resources.
     *
     * @param errorMessageKey
     * @return String
     */
    private String getEnglishErrorString(String errorMessageKey, Object... args) {
        try {
            try {
                // Fixed en_US so error_description stays the same whatever the request locale.
                Locale locale = new Locale("en", "US");
                ResourceBundle bundle = I18N.getResourceBundleFromCache("ApplicationResources", locale);
                String val = bundle.getString(errorMessageKey);
                return MessageFormat.format(val, args);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error while Retrieving I18N message", e);
                try {
                    // When the key is missing from the bundle, the key itself is used as the
                    // pattern; e.g. key "a{0}" with arg 5 gives "a5".
                    return MessageFormat.format(errorMessageKey, args);
                } catch (Exception e1) {
                    // Ignore
                }
                return errorMessageKey;
            }
        } finally {
            // Runs on every path, including the returns above, so the request locale is reset
            // after each lookup; the localized lookup repeats this.
            I18N.resetRequestLocale();
        }
    }

    /**
     * Returns the localized error message by looking up the internationalization
     * resources.
     *
     * @param errorMessageKey
     * @param locale
     * @return String
     */
    private String getLocalizedErrorString(String errorMessageKey, Locale locale, Object... args) {
        try {
            try {
                if (locale != null) {
                    ResourceBundle bundle = I18N.getResourceBundleFromCache("ApplicationResources", locale);
                    String val = bundle.getString(errorMessageKey);
                    return MessageFormat.format(val, args);
                } else {
                    // With no locale, I18N decides which locale to use.
                    return I18N.getMsg(errorMessageKey, args);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error while Retrieving I18N message", e);
                try {
                    return MessageFormat.format(errorMessageKey, args);
                } catch (Exception e1) {
                }
                return errorMessageKey;
            }
        } finally {
            I18N.resetRequestLocale();
        }
    }

    /**
     * Holds all-null fields and status 0; newBuilder() starts from it, so unset fields stay null.
     */
    private static final DmjApiError DEFAULT_INSTANCE = new DmjApiError();

    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    public Builder toBuilder() {
        // Copies only status, code, key and resolution; args and locale are not carried over and
        // must be set again.
        return new Builder(this.httpStatus, this.errorCode, this.errorI18nKey, this.errorResolution);
    }

    public static final class Builder {

        private Object[] args;
        private Locale locale;

        private int httpStatus;
        private String errorCode;
        private String errorI18nKey;
        private String errorResolution;

        private Builder() {
            this.args = null;
            this.locale = null;
            this.errorCode = null;
            this.errorI18nKey = null;
            this.errorResolution = null;
        }

        private Builder(int httpStatus, String errorCode, String errorI18nKey, String errorResolution) {
            this.httpStatus = httpStatus;
            this.errorCode = errorCode;
            this.errorI18nKey = errorI18nKey;
            this.errorResolution = errorResolution;
        }

        public Builder setArgs(Object[] args) {
            this.args = args;
            return this;
        }

        public Builder setLocale(Locale locale) {
            this.locale = locale;
            return this;
        }

        public Builder setHttpStatus(int httpStatus) {
            this.httpStatus = httpStatus;
            return this;
        }

        public Builder setErrorCode(String errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        public Builder setErrorI18nKey(String errorI18nKey) {
            this.errorI18nKey = errorI18nKey;
            return this;
        }

        public Builder setErrorResolution(String errorResolution) {
            this.errorResolution = errorResolution;
            return this;
        }

        public DmjApiError build() {
            // Without a locale the protected constructor picks up I18N's current locale; with one,
            // the private constructor uses it directly.
            if (this.locale == null) {
                return new DmjApiError(this.httpStatus, this.errorCode, this.errorI18nKey, this.errorResolution, this.args);
            } else {
                return new DmjApiError(this.httpStatus, this.errorCode, this.errorI18nKey, this.locale, this.errorResolution, this.args);
            }
        }

    }

    /**
     * Returns the JSONObject for the error
     *
     * @return
     */
    public JSONObject toJSONObject() {
        try {
            JSONObject errorJSON = new JSONObject();

            errorJSON.put("error_code", errorCode);
            errorJSON.put("error_description", errorString);
            errorJSON.put("localized_error_description", localizedErrorString);
            // An empty or null resolution is left out of the JSON rather than written as an empty
            // string.
            if (errorResolution != null && errorResolution.length() > 0) {
                errorJSON.put("resolution", errorResolution);
            }
            if (customErrorParams != null && customErrorParams.length() > 0) {
                errorJSON.put("custom_error_data", customErrorParams);
            }
            return errorJSON;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error in DmjApiError", e);
        }
        // Callers get null when building the JSON fails, so they must handle a missing object.
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DmjApiError)) {
            return false;
        }
        DmjApiError dae = (DmjApiError) obj;
        // Equality ignores args, locale and the resolved strings; two errors with different
        // message arguments compare equal.
        if (this.httpStatus == dae.httpStatus && Objects.equals(this.errorCode, dae.errorCode) && Objects.equals(this.errorI18nKey, dae.errorI18nKey) && Objects.equals(this.errorResolution, dae.errorResolution)) {
            return true;
        }
        return false;
    }

    private int getHashCode(Object[] args) {
        int result = 1;
        int prime = 31;
        // Nested arrays are hashed by content; a null element hashes to 0, as in Arrays.hashCode.
        for (Object arg : args) {
            int hashCode;
            if (arg instanceof Object[]) {
                hashCode = getHashCode((Object[]) arg);
            } else {
                hashCode = arg == null ? 0 : arg.hashCode();
            }
            // Same 31-multiplier scheme as Arrays.hashCode; e.g. {2, 3} gives (31+2)*31+3 = 1026.
            result = (result * prime) + hashCode;
        }
        return result;
    }

    @Override
    public final int hashCode() {
        if (this.hashcode == -1) {
            // Hashes only status, code and key, a subset of the fields equals compares, so equal
            // errors always share a hash.
            this.hashcode = getHashCode(new Object[]{this.httpStatus, this.errorCode, this.errorI18nKey});
        }
        return this.hashcode;
    }
}
