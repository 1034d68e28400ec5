/*
 * Reads the IsSuccess flag and ErrorMessage from a server response and returns the root object so
 * subclasses can read further. If the text is not JSON, it returns null and both fields keep their
 * earlier values, which are false and null on a new object.
 */
package com.valsabex.driver.WebService;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseResult {
    public boolean IsSuccess;
    public String ErrorMessage;

    public JSONObject parse(String json){
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(json);
            IsSuccess = jsonObj.optBoolean("IsSuccess");
            ErrorMessage = jsonObj.optString("ErrorMessage");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj;
    }
}
