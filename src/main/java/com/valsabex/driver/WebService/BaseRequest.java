/*
 * Builds the JSON fields sent with a request: the login token, and the language code of the
 * default Locale as read at each toJSON call. With org.json, a null token removes the LoginToken
 * key instead of storing a null.
 */
package com.valsabex.driver.WebService;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseRequest {
    public String LoginToken;
    public BaseRequest(){}
    public BaseRequest(String loginToken){
        LoginToken = loginToken;
    }

    public JSONObject toJSON(){
        JSONObject json = new JSONObject();
        try {
            json.put("LoginToken", LoginToken);
            json.put("LanguageLocale", Locale.getDefault().getLanguage());
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

}
