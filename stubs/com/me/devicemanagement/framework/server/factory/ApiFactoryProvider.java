package com.me.devicemanagement.framework.server.factory;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;

/**
 * Stand-in for the platform's ApiFactoryProvider, holding only the access to the signed-in user.
 */
public final class ApiFactoryProvider {

    private static final AuthUtilAccessAPI AUTH_UTIL_ACCESS_API = new AuthUtilAccessAPI();

    private ApiFactoryProvider() {
    }

    public static AuthUtilAccessAPI getAuthUtilAccessAPI() {
        return AUTH_UTIL_ACCESS_API;
    }

    /**
     * Reads the Credential that AuthUtil holds for the current thread.
     */
    public static class AuthUtilAccessAPI {

        public Long getUserID() {
            return AuthUtil.getUserCredential().getUserId();
        }

        public Long getLoginID() {
            return AuthUtil.getUserCredential().getLoginId();
        }

        public void flushCredentials() {
            AuthUtil.setUserCredential((Credential) null);
        }
    }
}
