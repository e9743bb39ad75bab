package com.adventnet.iam.security;

import java.net.URI;

/**
 * Stand-in for the platform's SecurityUtil.
 */
public final class SecurityUtil {

    private SecurityUtil() {
    }

    /**
     * The URI with "." and ".." segments resolved.
     */
    public static String getNormalizedURI(String uri) {
        return URI.create(uri).normalize().toString();
    }
}
