/*
 * Declares conversion to a JSONObject and a helper that turns a list of such objects, in list
 * order, into a JSONArray.
 */
package com.me.dmj.core.serialize;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface JsonType {

    JSONObject toJson();

    static JSONArray toJsonAr(List<? extends JsonType> jsonTypes){
        JSONArray jsonArray = new JSONArray();
        for(JsonType jt:jsonTypes){
            jsonArray.put(jt.toJson());
        }
        return jsonArray;
    }
}
