package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;

/**
 * Stand-in for the platform's AuthUtil: the Credential of the current thread.
 */
public final class AuthUtil {

    private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<>();

    private AuthUtil() {
    }

    public static Credential getUserCredential() {
        return CREDENTIAL.get();
    }

    public static void setUserCredential(Credential credential) {
        CREDENTIAL.set(credential);
    }
}
