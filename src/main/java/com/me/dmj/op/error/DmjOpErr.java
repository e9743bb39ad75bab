/*
 * Holds this module's API error definitions; its one constant reports missing NAT configuration as
 * HTTP 412 with code SCN0003.
 */
package com.me.dmj.op.error;

import com.me.dmj.core.error.DmjApiError;

import javax.servlet.http.HttpServletResponse;

public final class DmjOpErr {

    public static final DmjApiError NAT_NOT_CONFIGURED = DmjApiError.newBuilder()
            .setHttpStatus(HttpServletResponse.SC_PRECONDITION_FAILED)
            .setErrorCode("SCN0003")
            .setErrorI18nKey("mdm.api.error.nat_not_configured")
            .build();

}
