/*
 * Pulls session and profile values out of a successful login reply: token, device and driver
 * identifiers, the coordinator server address and port, the vehicle type, the city, and driver and
 * vehicle details. Numeric fields fall back to 0 when absent. Most text fields are trimmed and
 * cleaned so that callers get an empty string instead of "null".
 */
package com.valsabex.driver.WebService;

import org.json.JSONObject;

public class LoginResult extends BaseResult {
	public String LoginToken;
	public String ManagedDeviceId;
	public int DriverId;
	public String CoordinatorServerAddress;
	public int CoordinatorServerPort;
	public int VehicleTypeId;
	public String VehicleTypeName;
	public String City;
	public String Country;
	public String DriverName;
	public String DriverPhone;
	public String OwnerName;
	public String PlateNumber;
	public String VehicleBrand;
	public String VehicleModel;
	public int CityId;

	@Override
	public JSONObject parse(String json) {
		JSONObject jsonObj = super.parse(json);
		if (jsonObj != null && IsSuccess) {
			LoginToken = jsonObj.optString("LoginToken");
			ManagedDeviceId = jsonObj.optString("ManagedDeviceId");
			DriverId = jsonObj.optInt("DriverId");
			CoordinatorServerAddress = jsonObj
					.optString("CoordinatorServerAddress");
			CoordinatorServerPort = jsonObj.optInt("CoordinatorServerPort");
			
			VehicleTypeId = jsonObj.optInt("VehicleTypeId");
			// The name is read from the key VehicleType, not VehicleTypeName.
			VehicleTypeName = jsonObj.optString("VehicleType");
			
			CityId = jsonObj.optInt("CityId");
			// optString turns a JSON null into the text "null", so each trimmed field from here on
			// is compared with it and replaced by an empty string. A missing key already gives an
			// empty string. LoginToken, ManagedDeviceId and CoordinatorServerAddress are stored
			// without this step.
			City = jsonObj.optString("City").trim();
			if(City.equals("null")){
				City = "";
			}
			Country = jsonObj.optString("Country").trim();
			if(Country.equals("null")){
				Country = "";
			}
			DriverName = jsonObj.optString("DriverName").trim();
			if(DriverName.equals("null")){
				DriverName = "";
			}
			DriverPhone= jsonObj.optString("DriverPhone").trim();
			if(DriverPhone.equals("null")){
				DriverPhone = "";
			}
			OwnerName = jsonObj.optString("OwnerName").trim();
			if(OwnerName.equals("null")){
				OwnerName = "";
			}
			PlateNumber = jsonObj.optString("PlateNumber").trim();
			if(PlateNumber.equals("null")){
				PlateNumber = "";
			}
			VehicleBrand = jsonObj.optString("VehicleBrand").trim();
			if(VehicleBrand.equals("null")){
				VehicleBrand = "";
			}
			VehicleModel = jsonObj.optString("VehicleModel").trim();
			if(VehicleModel.equals("null")){
				VehicleModel = "";
			}
		}
		return jsonObj;
	}
}
