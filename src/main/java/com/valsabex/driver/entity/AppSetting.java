/*
 * Keeps the driver's session, profile, vehicle, city and fare settings in one shared in-memory
 * object backed by the private "AppSettings" preferences file. getCurrent creates the object on
 * first use and fills it from storage with load. Later calls return that same object, so a field
 * changed by one caller is seen by every other caller at once. Changes reach storage only when a
 * caller invokes save, which writes every field back under the keys load reads.
 */
package com.valsabex.driver.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.valsabex.driver.ValsaBexDriverApp;

public class AppSetting {

    public String CurrentLoginToken;
    public String CurrentUserName;
    public String CurrentManagedDeviceId;
    public int DriverId;
    public String OwnerName;
    public String DriverName;
    public String DriverPhone;
    public String CoordinatorServerAddress;
    public int CoordinatorServerPort;
    public String PlateNumber;
    public boolean IsLimo;
    public int VehicleTypeId;
    public String VehicleTypeName;
    public String VehicleBrand;
    public String VehicleModel;
    public long RequestId;
    public String City;
    public int CityId;
    public String Country;
    public int driverCollectionPayment;
    /**
     * The five price fields are doubles, which SharedPreferences cannot store directly, so save
     * writes them as text and load parses them back; a value of 12.5 goes out as "12.5" and
     * returns as exactly 12.5.
     */
    public double flagDownPrice;
    public double basicPrice;
    public double basicPriceFromKm;
    public double extendPrice;
    public double extendPriceFromKm;
    public String GCMToken;

    private static AppSetting _current = null;

    /**
     * The first call goes through ValsaBexDriverApp.context, which sits outside the try blocks, so
     * that context must already be set or this call throws before anything is loaded.
     */
    public static AppSetting getCurrent(){
        if (_current == null) {
            _current = new AppSetting();
            _current.load();
        }
        return _current;
    }

    /**
     * Writes all 26 fields in one editor batch. Key names must stay identical to those in load,
     * including the capitalised "DriverCollectionPayment" for the lower-case field, or the value
     * comes back as its default on the next start.
     */
    public void save(){
        SharedPreferences sharedPref = ValsaBexDriverApp.context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            try {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("CurrentLoginToken", this.CurrentLoginToken);
                editor.putString("CurrentUserName", this.CurrentUserName);
                editor.putString("CurrentManagedDeviceId", this.CurrentManagedDeviceId);
                editor.putInt("DriverId", this.DriverId);
                editor.putString("CoordinatorServerAddress", this.CoordinatorServerAddress);
                editor.putInt("CoordinatorServerPort", this.CoordinatorServerPort);
                editor.putInt("VehicleTypeId", this.VehicleTypeId);
                editor.putString("VehicleTypeName", this.VehicleTypeName);
                editor.putBoolean("IsLimo", this.IsLimo);
                editor.putInt("CityId", this.CityId);
                editor.putString("City", this.City);
                editor.putString("Country", this.Country);
                editor.putString("DriverName", this.DriverName);
                editor.putString("DriverPhone", this.DriverPhone);
                editor.putString("OwnerName", this.OwnerName);
                editor.putString("PlateNumber", this.PlateNumber);
                editor.putString("VehicleBrand", this.VehicleBrand);
                editor.putString("VehicleModel", this.VehicleModel);
                editor.putLong("RequestId", this.RequestId);
                editor.putInt("DriverCollectionPayment", this.driverCollectionPayment);
                editor.putString("FlagDownPrice", String.valueOf(this.flagDownPrice));
                editor.putString("BasicPrice", String.valueOf(this.basicPrice));
                editor.putString("BasicPriceFromKm", String.valueOf(this.basicPriceFromKm));
                editor.putString("ExtendPrice", String.valueOf(this.extendPrice));
                editor.putString("ExtendPriceFromKm", String.valueOf(this.extendPriceFromKm));
                editor.putString("GCMToken", this.GCMToken);
                // commit writes synchronously on the calling thread and returns whether the write
                // succeeded; that result is ignored here.
                editor.commit();
            } catch (Exception ex) {
                // A failure is only logged; the in-memory values stay as they are, so the app
                // keeps running with settings that may not be on disk.
                Log.w("AppSetting", "Saving SharedPreferences Error AppSettings", ex);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Called only from getCurrent, once per process. Missing keys fall back to empty strings, 0,
     * or "0" for prices, so an install that has never saved gets a blank profile rather than
     * nulls.
     */
    private void load(){
        SharedPreferences sharedPref = ValsaBexDriverApp.context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            try {
                this.CurrentLoginToken = sharedPref.getString("CurrentLoginToken", "");
                this.CurrentUserName = sharedPref.getString("CurrentUserName", "");
                this.CurrentManagedDeviceId = sharedPref.getString("CurrentManagedDeviceId", "");
                this.DriverId = sharedPref.getInt("DriverId", 0);
                this.CoordinatorServerAddress = sharedPref.getString("CoordinatorServerAddress", "");
                this.CoordinatorServerPort = sharedPref.getInt("CoordinatorServerPort", 0);
                this.VehicleTypeId = sharedPref.getInt("VehicleTypeId", 0);
                this.VehicleTypeName = sharedPref.getString("VehicleTypeName", "");
                // IsLimo is the only flag whose default is true, so an install that has never
                // saved settings counts as a limo until save stores otherwise.
                this.IsLimo = sharedPref.getBoolean("IsLimo", true);
                this.CityId = sharedPref.getInt("CityId", 0);
                this.City = sharedPref.getString("City", "");
                this.Country = sharedPref.getString("Country", "");
                this.DriverName = sharedPref.getString("DriverName", "");
                this.DriverPhone = sharedPref.getString("DriverPhone", "");
                this.OwnerName = sharedPref.getString("OwnerName", "");
                this.PlateNumber = sharedPref.getString("PlateNumber", "");
                this.VehicleBrand = sharedPref.getString("VehicleBrand", "");
                this.VehicleModel = sharedPref.getString("VehicleModel", "");
                this.RequestId = sharedPref.getLong("RequestId", 0l);
                this.driverCollectionPayment = sharedPref.getInt("DriverCollectionPayment", 0);
                // A stored price that is not a valid number makes parseDouble throw; the catch
                // then ends loading, so every field after the failing one keeps its Java default:
                // the later prices stay 0 and GCMToken stays null rather than "".
                this.flagDownPrice = Double.parseDouble(sharedPref.getString("FlagDownPrice", "0"));
                this.basicPrice = Double.parseDouble(sharedPref.getString("BasicPrice", "0"));
                this.basicPriceFromKm = Double.parseDouble(sharedPref.getString("BasicPriceFromKm", "0"));
                this.extendPrice = Double.parseDouble(sharedPref.getString("ExtendPrice", "0"));
                this.extendPriceFromKm = Double.parseDouble(sharedPref.getString("ExtendPriceFromKm", "0"));
                this.GCMToken = sharedPref.getString("GCMToken", "");

            } catch (Exception ex) {
                Log.w("AppSetting", "Reading SharedPreferences Error AppSettings", ex);
                ex.printStackTrace();
            }
        }
    }
}
