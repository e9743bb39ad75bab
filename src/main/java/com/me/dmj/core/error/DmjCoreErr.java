/*
 * Holds a shared set of API error descriptions, each a DmjApiError constant built once when the
 * class is initialized. Every constant goes through DmjApiError.newBuilder(), sets an HTTP status,
 * a short error code and a message key, and calls build() without a locale, so its English and
 * localized messages are resolved at that moment using I18N.getLocale(). Passing a constant to the
 * DmjAPIException constructor rebuilds it through toBuilder(), because Java varargs give an empty
 * array rather than null, so the messages are resolved again for the locale current at that time.
 */
package com.me.dmj.core.error;

import javax.servlet.http.HttpServletResponse;

/**
 * Error codes used throughout MDM app
 *
 *
 */
public final class DmjCoreErr {

    /**
     * Shares status 400 and the message key with BAD_REQUEST, so both carry the same description
     * text; only the error_code (COM0003 versus COM0014) separates them, and equals() treats them
     * as different because the codes differ.
     */
    public static final DmjApiError INVALID_PAGING_PARAMS = DmjApiError.newBuilder()
            .setHttpStatus(HttpServletResponse.SC_BAD_REQUEST)
            .setErrorCode("COM0003")
            .setErrorI18nKey("mdm.api.error.bad_request")
            .build();

    /**
     * No resolution is set on any constant here, so toJSONObject() omits the "resolution" field
     * and emits only error_code and the two descriptions.
     */
    public static final DmjApiError INTERNAL_SERVER_ERROR = DmjApiError.newBuilder()
            .setHttpStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR)
            .setErrorCode("COM0004")
            .setErrorI18nKey("mdm.api.error.internal_server_error")
            .build();

    /**
     * If the key cannot be found in the ApplicationResources bundle, the lookup logs the failure
     * and the key text itself becomes the description.
     */
    public static final DmjApiError UNKNOWN_ID = DmjApiError.newBuilder()
            .setHttpStatus(HttpServletResponse.SC_NOT_FOUND)
            .setErrorCode("COM0008")
            .setErrorI18nKey("mdm.api.error.unknown_id")
            .build();

    public static final DmjApiError RESOURCE_EXISTS = DmjApiError.newBuilder()
            .setHttpStatus(HttpServletResponse.SC_CONFLICT)
            .setErrorCode("COM0010")
            .setErrorI18nKey("mdm.api.error.resource_exists")
            .build();

    public static final DmjApiError UNAUTHORIZED = DmjApiError.newBuilder()
            .setHttpStatus(HttpServletResponse.SC_UNAUTHORIZED)
            .setErrorCode("COM0013")
            .setErrorI18nKey("mdm.api.error.unauthorized")
            .build();

    public static final DmjApiError BAD_REQUEST = DmjApiError.newBuilder()
            .setHttpStatus(HttpServletResponse.SC_BAD_REQUEST)
            .setErrorCode("COM0014")
            .setErrorI18nKey("mdm.api.error.bad_request")
            .build();

    public static final DmjApiError PRECONDITION_FAILED = DmjApiError.newBuilder()
            .setHttpStatus(HttpServletResponse.SC_PRECONDITION_FAILED)
            .setErrorCode("COM0015")
            .setErrorI18nKey("mdm.api.error.precondition_failed")
            .build();

    public static final DmjApiError INVALID_DELTA_TOKEN = DmjApiError.newBuilder()
            .setHttpStatus(HttpServletResponse.SC_BAD_REQUEST)
            .setErrorCode("COM0021")
            .setErrorI18nKey("mdm.api.error.invalid_delta_token")
            .build();

    public static final DmjApiError INVALID_MISSING_CUSTOMERID = DmjApiError.newBuilder()
            .setHttpStatus(HttpServletResponse.SC_BAD_REQUEST)
            .setErrorCode("COM0022")
            .setErrorI18nKey("mdm.api.error.invalid_missing_customer_id")
            .build();

    public static final DmjApiError UNAUTHENTICATED = DmjApiError.newBuilder()
            .setHttpStatus(HttpServletResponse.SC_UNAUTHORIZED)
            .setErrorCode("COM0028")
            .setErrorI18nKey("mdm.api.error.unauthenticated")
            .build();

    public static final DmjApiError RESOURCE_DOES_NOT_EXIST = DmjApiError.newBuilder()
            .setHttpStatus(HttpServletResponse.SC_NOT_FOUND)
            .setErrorCode("COM0032")
            .setErrorI18nKey("mdm.api.error.resource_not_exists")
            .build();

    public static final DmjApiError RESOURCE_IN_USE = DmjApiError.newBuilder()
            .setHttpStatus(HttpServletResponse.SC_CONFLICT)
            .setErrorCode("COM0033")
            .setErrorI18nKey("mdm.api.error.resource_in_use")
            .build();

    /**
     * Reported as 404, whereas INVALID_DOMAIN_NAME below reports its case as 400.
     */
    public static final DmjApiError DOMAIN_INVALID = DmjApiError.newBuilder()
            .setHttpStatus(HttpServletResponse.SC_NOT_FOUND)
            .setErrorCode("AD007")
            .setErrorI18nKey("dc.mdm.ad.invalid_domain")
            .build();

    public static final DmjApiError INVALID_PASSWORD_AD = DmjApiError.newBuilder()
            .setHttpStatus(HttpServletResponse.SC_BAD_REQUEST)
            .setErrorCode("AD008")
            .setErrorI18nKey("dc.mdm.ad.invalid_password_ad")
            .build();

    public static final DmjApiError DOMAIN_ALREADY_EXISTS = DmjApiError.newBuilder()
            .setHttpStatus(HttpServletResponse.SC_CONFLICT)
            .setErrorCode("AD009")
            .setErrorI18nKey("desktopcentral.webclient.admin.som.addDomain.Domain_name_already_exists")
            .build();

    /**
     * Uses 412 Precondition Failed together with a general network-error key, so the description
     * text is not specific to this case; AD010 is the code that identifies it.
     */
    public static final DmjApiError UNABLE_TO_CONNECT_AD = DmjApiError.newBuilder()
            .setHttpStatus(HttpServletResponse.SC_PRECONDITION_FAILED)
            .setErrorCode("AD010")
            .setErrorI18nKey("desktopcentral.common.network_error")
            .build();

    /**
     * Reuses UNAUTHORIZED's message key and 401 status, so clients see the same text; the AD011
     * code separates it from COM0013, and hashCode() differs because the code is part of the hash.
     */
    public static final DmjApiError INVALID_GRANT = DmjApiError.newBuilder()
            .setHttpStatus(HttpServletResponse.SC_UNAUTHORIZED)
            .setErrorCode("AD011")
            .setErrorI18nKey("mdm.api.error.unauthorized")
            .build();

    public static final DmjApiError INVALID_DOMAIN_NAME = DmjApiError.newBuilder()
            .setHttpStatus(HttpServletResponse.SC_BAD_REQUEST)
            .setErrorCode("AD014")
            .setErrorI18nKey("desktopcentral.webclient.admin.som.addDomain.Invalid_domain_name_Change_the_domain_name")
            .build();
}
