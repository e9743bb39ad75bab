/*
 * Checks DmjAPIException and DmjApiError: the JSON body with code and description, and English and
 * localized messages. It also checks the fallback when an i18n key is not in the bundle, writing
 * an error to a servlet response, and which fields decide equality.
 */
package com.me.dmj.core.error;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.me.dmj.op.error.DmjOpErr;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DmjApiErrorTest {

    @Test
    void exceptionJsonCarriesCodeAndMessages() {
        // The argument 7 leaves the description unchanged.
        JSONObject json = new DmjAPIException(DmjCoreErr.UNKNOWN_ID, 7).toJSONObject();
        assertEquals("COM0008", json.getString("error_code"));
        assertEquals("The given id is not known.", json.getString("error_description"));
        // toString gives the same JSON text as toJSONObject.
        assertEquals(json.toString(), new DmjAPIException(DmjCoreErr.UNKNOWN_ID, 7).toString());
        assertEquals("NAT settings are not configured.", DmjOpErr.NAT_NOT_CONFIGURED.getErrorString());
    }

    @Test
    void localizedMessageFollowsTheLocale() {
        // toBuilder copies UNAUTHORIZED with a French locale; only localized_error_description
        // changes language.
        DmjApiError error = DmjCoreErr.UNAUTHORIZED.toBuilder().setLocale(Locale.FRENCH).build();
        JSONObject json = error.toJSONObject();
        assertEquals("You are not authorized to access this resource.", json.getString("error_description"));
        assertEquals("Vous n'avez pas le droit d'acceder a cette ressource.", json.getString("localized_error_description"));
    }

    @Test
    void keyMissingFromTheBundleIsItsOwnPattern() {
        // no device {0} is not a bundle key, so the key itself is used as the pattern and
        // formatted with 42.
        DmjApiError error = DmjApiError.newBuilder().setHttpStatus(400).setErrorCode("T1")
                .setErrorI18nKey("no device {0}").setArgs(new Object[]{42}).build();
        assertEquals("no device 42", error.getErrorString());
        assertEquals("no device 42", error.getLocalizedErrorString());
    }

    @Test
    void setErrorResponseWritesStatusAndJson() throws Exception {
        Map<String, Object> set = new HashMap<>();
        StringWriter body = new StringWriter();
        PrintWriter writer = new PrintWriter(body);
        // A proxy response in which getWriter returns the capturing writer and every other call
        // stores its last argument under the method name, so setStatus keeps 409 and setHeader
        // keeps the header value.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HttpServletResponse.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getWriter")) {
                        return writer;
                    }
                    set.put(method.getName(), args[args.length - 1]);
                    return null;
                });

        new DmjAPIException(DmjCoreErr.RESOURCE_EXISTS).setErrorResponse(response);
        // PrintWriter buffers its output, so it must be flushed before the body is read.
        writer.flush();

        assertEquals(409, set.get("setStatus"));
        assertEquals("application/json;charset=UTF-8", set.get("setHeader"));
        assertEquals("COM0010", new JSONObject(body.toString()).getString("error_code"));
    }

    @Test
    void codeStatusAndKeyDecideEquality() {
        DmjApiError withArgs = DmjCoreErr.UNKNOWN_ID.toBuilder().setArgs(new Object[]{1}).build();
        // equals and hashCode ignore the args but not the status or code, so UNAUTHORIZED rebuilt
        // with 403 differs from the original.
        assertEquals(DmjCoreErr.UNKNOWN_ID, withArgs);
        assertEquals(DmjCoreErr.UNKNOWN_ID.hashCode(), withArgs.hashCode());
        assertNotEquals(DmjCoreErr.BAD_REQUEST, DmjCoreErr.INVALID_PAGING_PARAMS);
        assertNotEquals(DmjCoreErr.BAD_REQUEST.hashCode(), DmjCoreErr.INVALID_PAGING_PARAMS.hashCode());
        assertNotEquals(DmjCoreErr.UNAUTHORIZED, DmjCoreErr.UNAUTHORIZED.toBuilder().setHttpStatus(403).build());
    }
}
