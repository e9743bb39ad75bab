package com.me.dmj.op.error;

import com.me.dmj.core.error.DmjApiError;

public final class DmjOpErr {

    /**
     * Fixed shared instance: HTTP 412 with code SCN0003, reported when NAT is not configured.
     */
    public static final DmjApiError NAT_NOT_CONFIGURED = DmjApiError.newBuilder()
            .setHttpStatus(412)
            .setErrorCode("SCN0003")
            .setErrorI18nKey("mdm.api.error.nat_not_configured")
            .build();

}
