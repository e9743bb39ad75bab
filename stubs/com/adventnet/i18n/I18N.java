package com.adventnet.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's I18N: message bundles from the class path. It keeps no request
 * locale of its own, so the locale is the JVM's default one.
 */
public final class I18N {

    private static final ConcurrentHashMap<String, ResourceBundle> BUNDLES = new ConcurrentHashMap<>();

    private I18N() {
    }

    public static Locale getLocale() {
        return Locale.getDefault();
    }

    public static ResourceBundle getResourceBundleFromCache(String bundleName, Locale locale) {
        return BUNDLES.computeIfAbsent(bundleName + "_" + locale, key -> ResourceBundle.getBundle(bundleName, locale));
    }

    /**
     * Nothing to reset, as no request locale is kept.
     */
    public static void resetRequestLocale() {
    }

    public static String getMsg(String key, Object... args) {
        return MessageFormat.format(getResourceBundleFromCache("ApplicationResources", getLocale()).getString(key), args);
    }
}
