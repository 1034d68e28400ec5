/*
 * Extends the common result with the Id the server assigns, read only when the response parsed and
 * IsSuccess is true; optInt gives 0 when Id is absent or not a number.
 */
package com.valsabex.driver.WebService;

import org.json.JSONObject;

public class AddResult extends BaseResult{
    public int Id;
    @Override
    public JSONObject parse(String json) {
        JSONObject jsonAllObj = super.parse(json);
        if(jsonAllObj != null && IsSuccess){
            try{
                Id = jsonAllObj.optInt("Id");
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return jsonAllObj;
    }
}
