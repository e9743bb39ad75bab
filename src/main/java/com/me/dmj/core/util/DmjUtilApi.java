package com.me.dmj.core.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Instance helpers handed out through DmFactoryKeys.UTIL_API; with nothing registered for that
 * key, DmFactoryProvider creates this class itself.
 */
public class DmjUtilApi {

    private static final Logger LOGGER = Logger.getLogger(DmjUtilApi.class.getName());

    /**
     * Puts the value under the key; a value JSONObject refuses is logged and left out.
     */
    public void safeAddToJson(JSONObject jsonObject, String key, Object value) {
        try {
            jsonObject.put(key, value);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "could not add " + key + " to json", e);
        }
    }
}
