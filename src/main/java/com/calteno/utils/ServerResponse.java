/*
 * Carries a status string, DB_FAILED by default, and the parsed JSON object or array.
 */
package com.calteno.utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerResponse {
    public String status = "DB_FAILED";
    public JSONObject json = null;
    public JSONArray jsonArray = null;
}
