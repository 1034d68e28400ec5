/*
 * Wraps the driver app's calls to a remote JSON web service behind one lazily created object. Each
 * service method builds a JSON request body from its arguments, sends it through httpPost to an
 * endpoint path appended to a single base URL, and passes the response text to a newly made result
 * object's parse method, which it then returns. httpPost asks getHttpsClient for a new HTTP client
 * on every request; that client routes https through the inner MySSLSocketFactory and applies
 * UTF-8 and timeout settings. Most methods send the caller's login token under the key LoginToken.
 * Network failures reach the caller as IOException, while errors building the JSON are only
 * printed and the request still goes out.
 */
package com.valsabex.driver.WebService;

import com.valsabex.driver.util.ConstantVariable;
import com.valsabex.driver.util.utils;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebService {
	/**
	 * Holds the single shared instance; it stays null until the first getCurrent call creates it.
	 */
	private static WebService _current = null;

    private WebService() {

    }

    /**
     * Creates the instance on the first call and returns that same object on every later call. The
     * constructor is private, so this is the only way callers obtain a WebService.
     */
    public static WebService getCurrent() {
		if (_current == null) {
			_current = new WebService();
	    }
	    return _current;	
	}
	
	/**
	 * Builds a client that uses HTTP/1.1, a UTF-8 content charset and the configured connect and
	 * read timeouts. It sends https URLs through MySSLSocketFactory and plain http URLs through
	 * the standard socket factory.
	 */
	private HttpClient getHttpsClient(){
		DefaultHttpClient dh;

		// This default client is what the method returns if any later setup step throws, because
		// the catch block below leaves dh unchanged. In that case the custom socket factory,
		// charset and timeouts are not applied.
		dh= new DefaultHttpClient();
		try {
			// Loading with a null stream and null password produces an empty key store of the
			// platform's default type. That is enough to satisfy the MySSLSocketFactory
			// constructor.
			KeyStore trustore=KeyStore.getInstance(KeyStore.getDefaultType());
			trustore.load(null, null);
			SSLSocketFactory sf=new MySSLSocketFactory(trustore);
			// The browser-compatible verifier checks that the server certificate names the
			// requested host, and it allows a wildcard to match more than one subdomain level.
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			
			HttpParams params=new BasicHttpParams();
			HttpProtocolParams.setVersion(params,HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params,"UTF-8");
			// The connection timeout limits how long opening the TCP connection may take. The
			// socket timeout limits how long a read may wait for data. Both values are taken in
			// milliseconds from ConstantVariable.
			HttpConnectionParams.setConnectionTimeout(params, ConstantVariable.TIME_OUT_CONNECTION);
			HttpConnectionParams.setSoTimeout(params, ConstantVariable.TIME_OUT_SOCKET);
			
			// The registry maps each URL scheme to a socket factory and a default port. An
			// explicit port in the URL, such as the one in httpPost, replaces the default 443 but
			// keeps the https factory.
			SchemeRegistry registry=new SchemeRegistry();
			registry.register(new Scheme("http",PlainSocketFactory.getSocketFactory(),80));
			registry.register(new Scheme("https",sf,443));
			
			// The connection manager and the client share the same params object, so the timeouts
			// set above apply to every connection. Because httpPost builds a fresh client for each
			// request, connections are not reused from one call to the next.
			ClientConnectionManager ccm=new ThreadSafeClientConnManager(params, registry);
			dh=new DefaultHttpClient(ccm,params);
			
			
		} catch (Exception e) {
			
		
		}
		
		return dh;
		
		}

	/**
	 * Sends json as a UTF-8 POST body to the base service URL followed by relativeUrl, and returns
	 * the response body as a string. The status code is not checked, so whatever body the server
	 * returns goes to the caller's parse.
	 */
	private String httpPost(
		String relativeUrl,
		JSONObject json)
	    throws IOException {
		
		// relativeUrl is joined to the base without a separator, so it must begin with a slash.
		// For example, "/Login" produces ".../DriverService.svc/Login".
		HttpPost httpPost = new HttpPost("https://backend.example:3080/Services/DriverService.svc" + relativeUrl);
		httpPost.setHeader("Accept", "application/json");
		httpPost.setHeader("Content-Type", "application/json");

		
	    // Encodes the body explicitly as UTF-8 so that non-ASCII names and addresses reach the
	    // server intact.
	    StringEntity entity = new StringEntity(json.toString(), "UTF-8");
	    
	    httpPost.setEntity(entity);

	    // Connection failures and timeouts from execute propagate as IOException to the public
	    // method and then to its caller.
	    HttpClient httpClient = getHttpsClient();
	    HttpResponse response = httpClient.execute(httpPost);
	    // EntityUtils decodes the body with the charset the response declares. If the response
	    // declares none, HttpClient 4 falls back to ISO-8859-1.
	    String responseString = EntityUtils.toString(response.getEntity());
	    
	    return responseString;
	}
	
	/**
	 * Posts the email and password to /Login and returns the parsed LoginResult. The login token
	 * that the other methods expect comes from this result.
	 */
	public LoginResult login(String email, String password) throws IOException{
		LoginResult result = new LoginResult();
		JSONObject data = new JSONObject();
		// This try/catch pattern repeats in every method that builds a JSONObject by hand. If a
		// put throws, the stack trace is printed and the request is still sent, carrying only the
		// keys that were added before the failure.
		try {
			data.put("Email", email);
			data.put("Password", password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String responseString = httpPost("/Login", data);
		// parse receives the raw text even when the server returned an error body. How parse
		// treats such text is decided by the result class.
		result.parse(responseString);
		return result;
	}
	
    /**
     * Sends only the token, to /Logout. Any server-side sign-out status comes back in the
     * BaseResult.
     */
    public BaseResult DriverSignOut(String loginToken) throws IOException{
        BaseResult resultDriverSignOut = new BaseResult();
        JSONObject data = new JSONObject();
        try {
            data.put("LoginToken", loginToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String responseString = httpPost("/Logout", data);
        resultDriverSignOut.parse(responseString);
        return resultDriverSignOut;
    }

	/**
	 * The method name and the endpoint differ: this posts to /GetDriverSettings and parses the
	 * response into AppSettingsConfigResult.
	 */
	public AppSettingsConfigResult GetAppSettingsConfig(String loginToken) throws IOException{
		AppSettingsConfigResult resultGetAppSettingsConfig = new AppSettingsConfigResult();
		JSONObject data = new JSONObject();
		try {
			data.put("LoginToken", loginToken);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String responseString = httpPost("/GetDriverSettings", data);
		resultGetAppSettingsConfig.parse(responseString);
		return resultGetAppSettingsConfig;
	}
			
	/**
	 * Despite the method name, this posts to /SetAvailable and sends only the token.
	 */
	public BaseResult ResetPickupCustomerStatus(String loginToken) throws IOException{
		BaseResult resultBaseResult = new BaseResult();
		JSONObject data = new JSONObject();
		try {
			data.put("LoginToken", loginToken);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String responseString = httpPost("/SetAvailable", data);
		resultBaseResult.parse(responseString);
		return resultBaseResult;
	}
			
	/**
	 * clientId is sent as a JSON number under ClientId, alongside the token.
	 */
	public PaymentMethodsResult GetValidPaymentMethods(String loginToken, int clientId) throws IOException{
		PaymentMethodsResult result = new PaymentMethodsResult();
		JSONObject data = new JSONObject();
		try {
			data.put("LoginToken", loginToken);
			data.put("ClientId", clientId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String responseString = httpPost("/GetValidPaymentMethods", data);
		result.parse(responseString);
		return result;
	}
			
    /**
     * requestID is a long and is sent under RequestId, the same key the other trip methods use for
     * the vehicle request.
     */
    public ConfirmPickupCustomerResult ConfirmPickupCustomer(String loginToken, long requestID) throws IOException{
        ConfirmPickupCustomerResult resultConfirmPickupCustomerResult = new ConfirmPickupCustomerResult();
        JSONObject data = new JSONObject();
        try {
            data.put("LoginToken", loginToken);
            data.put("RequestId", requestID);            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String responseString = httpPost("/DriverConfirm", data);
        resultConfirmPickupCustomerResult.parse(responseString);
        return resultConfirmPickupCustomerResult;
    }
	
    /**
     * org.json's put rejects NaN and infinite doubles with a JSONException. For example, if
     * latitude is NaN, the catch below runs and the request goes out with LoginToken only, without
     * Latitude or Longitude.
     */
    public BaseResult DriverLocationUpdate(String loginToken, double latitude, double longitude) throws IOException{
        BaseResult resultDriverLocationUpdateResult = new BaseResult();
        JSONObject data = new JSONObject();
        try {
            data.put("LoginToken", loginToken);
            data.put("Latitude", latitude);            
            data.put("Longitude", longitude);            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String responseString = httpPost("/DriverLocationUpdate", data);
        resultDriverLocationUpdateResult.parse(responseString);
        return resultDriverLocationUpdateResult;
    }
	
	/**
	 * cancelReason is sent as given under CancelReason. It is not checked against the list that
	 * GetCancelReasons returns.
	 */
	public BaseResult DriverCancelPickup(String loginToken, long requestID, String cancelReason) throws IOException{
        BaseResult resultDriverCancelPickup = new BaseResult();
        JSONObject data = new JSONObject();
        try {
            data.put("LoginToken", loginToken);
            data.put("RequestId", requestID);
            data.put("CancelReason", cancelReason);            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String responseString = httpPost("/DriverCancelPickup", data);
        resultDriverCancelPickup.parse(responseString);
        return resultDriverCancelPickup;
    }
	
	// Pickup customer 
    public BaseResult DriverConfirmArrivedCustomerLocation(String loginToken, long requestID, double latitude, double longitude) throws IOException{
        // Reports arrival at the customer by posting the request id and the current coordinates to
        // /DriverPickupNotice.
        BaseResult basePickupmCustomer = new BaseResult();
        JSONObject data = new JSONObject();
        try {
            data.put("LoginToken", loginToken);
            data.put("RequestId", requestID);
            data.put("Latitude", latitude);
            data.put("Longitude", longitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String responseString = httpPost("/DriverPickupNotice", data);
        basePickupmCustomer.parse(responseString);
        return basePickupmCustomer;
    }
	
	/**
	 * Starts a pickup from a chosen client and position. The address string is sent under
	 * PickupAddress, and the server's reply is parsed into DriverDirectPickupResult.
	 */
	public DriverDirectPickupResult DriverDirectPickupCustomer(String loginToken, int clientID, double latitude, double longitude, String address) throws IOException{
        DriverDirectPickupResult resultDriverDirectPickupResult = new DriverDirectPickupResult();
        JSONObject data = new JSONObject();
        try {
            data.put("LoginToken", loginToken);
            data.put("ClientId", clientID);
            data.put("Latitude", latitude);
            data.put("Longitude", longitude);
            data.put("PickupAddress", address);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String responseString = httpPost("/DriverDirectPickup", data);
        resultDriverDirectPickupResult.parse(responseString);
        return resultDriverDirectPickupResult;
    }    
		
	/**
	 * Posts to /DriverBeginTrip with the request id and the starting coordinates.
	 */
	public DriverBeginNewJourneyResult DriverBeginNewJourney(String loginToken, long requestID, double latitude, double longitude) throws IOException{
        DriverBeginNewJourneyResult resultDriverBeginNewJourney = new DriverBeginNewJourneyResult();
        JSONObject data = new JSONObject();
        try {
            data.put("LoginToken", loginToken);
            data.put("RequestId", requestID);
            data.put("Latitude", latitude);
            data.put("Longitude", longitude);            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String responseString = httpPost("/DriverBeginTrip", data);
        resultDriverBeginNewJourney.parse(responseString);
        return resultDriverBeginNewJourney;
    }	
	
	public CancelReasonResult GetCancelReasons(String loginToken) throws IOException{
		CancelReasonResult result = new CancelReasonResult();			
		// The body comes from BaseRequest's own toJSON rather than a JSONObject built here, so its
		// key names are set in that class.
		String responseString = httpPost("/GetCancelReasons", new BaseRequest(loginToken).toJSON());
		result.parse(responseString);
		return result;
	}
	
	/**
	 * Sends two sets of trip figures. Distance and Fare come from the distance and fare arguments.
	 * MeterDistance, MeterFare and MeterWaitingMinutes come from the input arguments. Any NaN
	 * among the doubles stops the puts at that key, as in DriverLocationUpdate.
	 */
	public BaseResult DriverEndJourney(
		String loginToken, 
		long requestID,
		double latitude, 
		double longitude,
		double distance,
		double fare,
		double inputDistance,
		double inputFare,
		double inputWaitingMinutes,
		int paymentMethodId,
		String destinationAddress
	) throws IOException{
        BaseResult resultEndJourney = new BaseResult();
        JSONObject data = new JSONObject();
        try {
            data.put("LoginToken", loginToken);
            data.put("RequestId", requestID);
            data.put("Latitude", latitude);
            data.put("Longitude", longitude);
            data.put("Distance", distance);
            data.put("Fare", fare);
            data.put("MeterDistance", inputDistance);
            data.put("MeterFare", inputFare);
            data.put("MeterWaitingMinutes", inputWaitingMinutes);
            data.put("PaymentMethodId", paymentMethodId);
            data.put("DestinationAddress", destinationAddress);
        } catch (JSONException e) {
            e.printStackTrace();
        }        
        // Posts to /DriverEndTrip. The BaseResult returned carries only the server's generic
        // outcome fields.
        String responseString = httpPost("/DriverEndTrip", data);
        resultEndJourney.parse(responseString);
        return resultEndJourney;
    }	
	
	/**
	 * The search text is sent unchanged under NameOrPhone, so the server decides how it matches
	 * names or phone numbers.
	 */
	public CustomerSearchResult CustomerSearch(String loginToken, String strTextToSearch) throws IOException{
        CustomerSearchResult resultCustomerSearch = new CustomerSearchResult();
        JSONObject data = new JSONObject();
        try {
            data.put("LoginToken", loginToken);
            data.put("NameOrPhone", strTextToSearch);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String responseString = httpPost("/SearchClient", data);
        resultCustomerSearch.parse(responseString);
        return resultCustomerSearch;
    }	
	
	/**
	 * The request object serializes itself, including any token it holds. This method adds nothing
	 * to the body and only picks the /DriverUploadTripLocation endpoint.
	 */
	public BaseResult DriverUploadJourneyHistory(DriverUploadJourneyHistoryRequest request) throws IOException {
        BaseResult result = new BaseResult();
        String responseString = httpPost("/DriverUploadTripLocation", request.toJSON());
        result.parse(responseString);
        return result;
    }
	
	/**
	 * Follows the same pattern as DriverUploadJourneyHistory, but posts to
	 * /DriverUploadTripGpsLocation with the GPS-history request type.
	 */
	public BaseResult DriverUploadGPSLocationsHistory(DriverUploadGPSLocationsHistoryRequest request) throws IOException {
		BaseResult result = new BaseResult();
		String responseString = httpPost("/DriverUploadTripGpsLocation", request.toJSON());
		result.parse(responseString);
		return result;
	}
	
	/**
	 * Assigns a different client to an ongoing request by sending the request id and the new
	 * client id to /DriverChangeCustomer.
	 */
	public BaseResult DriverChangeCustomerOnJourney(String loginToken, long requestID, int clientID) throws IOException{
        BaseResult resultDriverChangeCustomerOnJourney = new BaseResult();
        JSONObject data = new JSONObject();
        try {
            data.put("LoginToken", loginToken);
            data.put("RequestId", requestID);
            data.put("ClientId", clientID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String responseString = httpPost("/DriverChangeCustomer", data);
        resultDriverChangeCustomerOnJourney.parse(responseString);
        return resultDriverChangeCustomerOnJourney;
    }	
	
	/**
	 * Posts to /GetVehicleRequestDetail. One response is parsed into a result that carries both
	 * the driver's state and the journey information.
	 */
	public DriverStateAndCustomerJourneyInfoResult GetDriverStateAndCustomerJourneyInfo(String loginToken, long requestID) throws IOException{
        DriverStateAndCustomerJourneyInfoResult resultGettingJourneyInfo = new DriverStateAndCustomerJourneyInfoResult();
        JSONObject data = new JSONObject();
        try {
            data.put("LoginToken", loginToken);
            data.put("RequestId", requestID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String responseString = httpPost("/GetVehicleRequestDetail", data);
        resultGettingJourneyInfo.parse(responseString);
        return resultGettingJourneyInfo;
    }
	
	/**
	 * Posts to /GetMyClient with the driver's id and returns the parsed list result.
	 */
	public MySpecialCustomersResult GetMySpecialCustomers(String loginToken, int driverId) throws IOException{
		MySpecialCustomersResult result = new MySpecialCustomersResult();
		JSONObject data = new JSONObject();
		try {
			data.put("LoginToken", loginToken);
			data.put("DriverId", driverId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String responseString = httpPost("/GetMyClient", data);
		result.parse(responseString);
		return result;
	}
	
	/**
	 * The parameter names are capitalized to match the JSON keys they fill. ClientId, ClientName
	 * and ClientPhone are all sent together to /AddMyClient.
	 */
	public BaseResult AddNewSpecialCustomer(String loginToken, int DriverId, int ClientId, String ClientName, String ClientPhone) throws IOException{
		BaseResult result = new BaseResult();
		JSONObject data = new JSONObject();
		try {
			data.put("LoginToken", loginToken);
			data.put("DriverId", DriverId);
			data.put("ClientId", ClientId);
			data.put("ClientName", ClientName);
			data.put("ClientPhone", ClientPhone);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String responseString = httpPost("/AddMyClient", data);
		result.parse(responseString);
		return result;		
	}
	
	/**
	 * strIDs is passed through unchanged under the key "strIDs". The caller must format the id
	 * list the way the server expects.
	 */
	public BaseResult DeleteSelectedSpecialCustomers(String loginToken, String strIDs) throws IOException{
		BaseResult result = new BaseResult();
		JSONObject data = new JSONObject();
        try {
        	data.put("LoginToken", loginToken);
			data.put("strIDs", strIDs);
        } catch (JSONException e) {
            e.printStackTrace();
        }			
        String responseString = httpPost("/DeleteMyClient", data);
		result.parse(responseString);
		return result;
	}
	
	
	/**
	 * Id identifies the saved customer entry. PickupTimes is sent as an integer, together with the
	 * edited name and phone.
	 */
	public BaseResult UpdateSpecialCustomer(String loginToken,
			int Id, String ClientName, String ClientPhone, int PickupTimes) throws IOException{
        BaseResult result = new BaseResult();
        JSONObject data = new JSONObject();
        try {
            data.put("LoginToken", loginToken);
            data.put("Id", Id);
            data.put("ClientName", ClientName);
            data.put("ClientPhone", ClientPhone);
            data.put("PickupTimes", PickupTimes);            
        } catch (JSONException e) {
            e.printStackTrace();
        }			
        String responseString = httpPost("/UpdateMyClient", data);
		result.parse(responseString);
		return result;
	}	
	
	
	/**
	 * The three bookmark queries all return LocationBookmarksResult. This one filters by both
	 * driver and city, GetMyBookmarkLocations filters by driver only, and
	 * GetCenterBookmarkLocations filters by city only.
	 */
	public LocationBookmarksResult GetAllBookmarkLocations(String loginToken, int driverId, int cityId) throws IOException{
		LocationBookmarksResult result = new LocationBookmarksResult();
		JSONObject data = new JSONObject();
		try {
			data.put("LoginToken", loginToken);
			data.put("DriverId", driverId);
			data.put("CityId", cityId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String responseString = httpPost("/GetAllBookmarkLocations", data);
		result.parse(responseString);
		return result;
	}			
	
	public LocationBookmarksResult GetMyBookmarkLocations(String loginToken, int driverId) throws IOException{
		LocationBookmarksResult result = new LocationBookmarksResult();
		JSONObject data = new JSONObject();
		try {
			data.put("LoginToken", loginToken);
			data.put("DriverId", driverId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String responseString = httpPost("/GetMyBookmarkLocations", data);
		result.parse(responseString);
		return result;
	}		

	public LocationBookmarksResult GetCenterBookmarkLocations(String loginToken, int cityId) throws IOException{
		LocationBookmarksResult result = new LocationBookmarksResult();
		JSONObject data = new JSONObject();
		try {
			data.put("LoginToken", loginToken);
			data.put("CityId", cityId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String responseString = httpPost("/GetCenterBookmarkLocations", data);
		result.parse(responseString);
		return result;
	}

	/**
	 * Sends every bookmark field, including coordinates under the short keys Lat and Lng. A NaN
	 * coordinate stops the puts there, so Name, Address and Notes would be left out.
	 */
	public BaseResult AddNewLocationBookmark(String loginToken, int DriverId, int CityId, int TypeId, double Lat, double Lng, String strName, String Address, String Notes) throws IOException{
		BaseResult result = new BaseResult();
		JSONObject data = new JSONObject();
		try {
		    data.put("LoginToken", loginToken);
		    data.put("DriverId", DriverId);
		    data.put("CityId", CityId);
		    data.put("TypeId", TypeId);
		    data.put("Lat", Lat);
		    data.put("Lng", Lng);
		    data.put("Name", strName);
		    data.put("Address", Address);
		    data.put("Notes", Notes);            
		} catch (JSONException e) {
		    e.printStackTrace();
		}	
		String responseString = httpPost("/AddLocationBookmark", data);
		result.parse(responseString);
		return result;		
	}
	
	/**
	 * Mirrors DeleteSelectedSpecialCustomers: a caller-formatted id string is sent under "strIDs",
	 * here to /DeleteLocationBookmark.
	 */
	public BaseResult DeleteSelectedLocationBookmarks(String loginToken, String strIDs) throws IOException{
		BaseResult result = new BaseResult();
		JSONObject data = new JSONObject();
        try {
        	data.put("LoginToken", loginToken);
			data.put("strIDs", strIDs);
        } catch (JSONException e) {
            e.printStackTrace();
        }			
        String responseString = httpPost("/DeleteLocationBookmark", data);
		result.parse(responseString);
		return result;
	}

	/**
	 * This takes no city argument and always sends CityId as -1. The rest of the body matches
	 * AddNewLocationBookmark, except that Id replaces DriverId.
	 */
	public BaseResult UpdateLocationBookmark(String loginToken, int Id, int TypeId, double Lat, double Lng, String strName, String Address, String Notes) throws IOException{
        BaseResult result = new BaseResult();
        JSONObject data = new JSONObject();
        try {
        	data.put("LoginToken", loginToken);
		    data.put("Id", Id);
		    data.put("CityId", -1);
		    data.put("TypeId", TypeId);
		    data.put("Lat", Lat);
		    data.put("Lng", Lng);
		    data.put("Name", strName);
		    data.put("Address", Address);
		    data.put("Notes", Notes);            
        } catch (JSONException e) {
            e.printStackTrace();
        }			
        String responseString = httpPost("/UpdateLocationBookmark", data);
		result.parse(responseString);
		return result;
	}
	
	/**
	 * Sends only the token. The parsed types can supply the TypeId values used when adding or
	 * updating bookmarks.
	 */
	public LocationTypesResult GetLocationTypes(String loginToken) throws IOException{
		LocationTypesResult result = new LocationTypesResult();
		JSONObject data = new JSONObject();
		try {
			data.put("LoginToken", loginToken);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String responseString = httpPost("/GetLocationTypes", data);
		result.parse(responseString);
		return result;
	}
	
	// REPORT
	public DriverReportResult GetDriverReportByDate(String loginToken, int driverId, int fromIndex) throws IOException
	{
		// The report methods page their results through FromIndex, which is sent as given. The
		// caller advances it to fetch later pages.
		DriverReportResult result = new DriverReportResult();
		JSONObject data = new JSONObject();
		try {
			data.put("LoginToken", loginToken);
			data.put("DriverId", driverId);
			data.put("FromIndex", fromIndex);
		} catch (JSONException e) {
			e.printStackTrace();
		}			
		String responseString = httpPost("/GetDriverReportByDate", data);
		result.parse(responseString);
		return result;
	}
	
	/**
	 * selectedDate.trim() throws NullPointerException on a null date. That exception is not a
	 * JSONException, so it escapes the catch and reaches the caller before any request is sent.
	 */
	public DriverReportTripDetailsResult GetDriverReportByDate_TripDetails(String loginToken, int driverId, String selectedDate, int fromIndex) throws IOException
	{
		DriverReportTripDetailsResult result = new DriverReportTripDetailsResult();
		JSONObject data = new JSONObject();
		try {
			data.put("LoginToken", loginToken);
			data.put("DriverId", driverId);
		    data.put("SelectedDate", selectedDate.trim());
	        data.put("FromIndex", fromIndex);
		} catch (JSONException e) {
			e.printStackTrace();
		}			
		String responseString = httpPost("/GetDriverReportByDate_TripDetails", data);
		result.parse(responseString);
		return result;
	}
	
	public DriverReportByWeekResult GetDriverReportByWeek(String loginToken, int driverId, int fromIndex) throws IOException{
		DriverReportByWeekResult result = new DriverReportByWeekResult();
		JSONObject data = new JSONObject();
		try {
			data.put("LoginToken", loginToken);
			data.put("DriverId", driverId);
			data.put("FromIndex", fromIndex);
		} catch (JSONException e) {
			e.printStackTrace();
		}			
		String responseString = httpPost("/GetDriverReportByWeek", data);
		result.parse(responseString);
		return result;
	}
	
	/**
	 * A week is identified by the pair ReportYear and ReportWeek rather than by a date string.
	 */
	public DriverReportTripDetailsResult GetDriverReportByWeek_TripDetails(String loginToken, int driverId, int reportYear, int reportWeek, int fromIndex) throws IOException
	{
		DriverReportTripDetailsResult result = new DriverReportTripDetailsResult();
		JSONObject data = new JSONObject();
		try {
			data.put("LoginToken", loginToken);
			data.put("DriverId", driverId);
		    data.put("ReportYear", reportYear);
		    data.put("ReportWeek", reportWeek);
	        data.put("FromIndex", fromIndex);
		} catch (JSONException e) {
			e.printStackTrace();
		}			
		String responseString = httpPost("/GetDriverReportByWeek_TripDetails", data);
		result.parse(responseString);
		return result;
	}	
	
	
	/**
	 * The monthly summary uses the same DriverReportResult type as the daily one, and only the
	 * endpoint differs.
	 */
	public DriverReportResult GetDriverReportByMonth(String loginToken, int driverId, int fromIndex) throws IOException
	{
		DriverReportResult result = new DriverReportResult();
		JSONObject data = new JSONObject();
		try {
			data.put("LoginToken", loginToken);
			data.put("DriverId", driverId);
	        data.put("FromIndex", fromIndex);
		} catch (JSONException e) {
			e.printStackTrace();
		}			
		String responseString = httpPost("/GetDriverReportByMonth", data);
		result.parse(responseString);			
		return result;
	}
	
	public DriverReportTripDetailsResult GetDriverReportByMonth_TripDetails(String loginToken, int driverId, String selectedDate, int fromIndex) throws IOException
	{
		DriverReportTripDetailsResult result = new DriverReportTripDetailsResult();
		JSONObject data = new JSONObject();
		try {
			data.put("LoginToken", loginToken);
			data.put("DriverId", driverId);
	        data.put("SelectedDate", selectedDate.trim());
	        data.put("FromIndex", fromIndex);
		} catch (JSONException e) {
			e.printStackTrace();
		}			
		String responseString = httpPost("/GetDriverReportByMonth_TripDetails", data);
		result.parse(responseString);
	
		return result;
	}
	
	/**
	 * This summary sends a trimmed date range and no FromIndex, so it is not paged. The matching
	 * trip-details call below adds FromIndex.
	 */
	public DriverReportByOtherResult GetDriverReportByOther(String loginToken, int driverId, String fromDate, String toDate) throws IOException
	{
		DriverReportByOtherResult result = new DriverReportByOtherResult();
		JSONObject data = new JSONObject();
		try {
			data.put("LoginToken", loginToken);
			data.put("DriverId", driverId);
	        data.put("FromDate", fromDate.trim());
	        data.put("ToDate", toDate.trim());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String responseString = httpPost("/GetDriverReportByOther", data);			
		result.parse(responseString);
		return result;		
	}
	
	public DriverReportTripDetailsResult GetDriverReportByOther_TripDetails(String loginToken, int driverId, String fromDate, String toDate, int fromIndex) throws IOException
	{
		DriverReportTripDetailsResult result = new DriverReportTripDetailsResult();
		JSONObject data = new JSONObject();
		try {
			data.put("LoginToken", loginToken);
			data.put("DriverId", driverId);
			data.put("FromDate", fromDate.trim());
			data.put("ToDate", toDate.trim());
			data.put("FromIndex", fromIndex);
		} catch (JSONException e) {
			e.printStackTrace();
		}			
		String responseString = httpPost("/GetDriverReportByOther_TripDetails", data);
		result.parse(responseString);
		return result;		
	}
	
	/**
	 * tripId is a long and is sent under TripId to /GetDriverReport_TripDetails' sibling endpoint
	 * /GetDriverReport_TripMap.
	 */
	public DriverReportTripMapResult GetDriverReportTripMap(String loginToken, long tripId) throws IOException
	{
		DriverReportTripMapResult result = new DriverReportTripMapResult();
		JSONObject data = new JSONObject();
		try {
			data.put("LoginToken", loginToken);
			data.put("TripId", tripId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String responseString = httpPost("/GetDriverReport_TripMap", data);			
		result.parse(responseString);
		return result;			
	}
	
	/**
	 * This takes no token argument and sends the fixed string "nothing" as LoginToken, so it can
	 * be called before login.
	 */
	public CurrentAppVersionResult GetCurrentAppVersion() throws IOException
	{
		CurrentAppVersionResult result = new CurrentAppVersionResult();
		JSONObject data = new JSONObject();
		try {
			data.put("LoginToken", "nothing");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String responseString = httpPost("/GetCurrentAppVersion", data);			
		result.parse(responseString);
		return result;			
	}
	
    /**
     * Messages are reported back to the server by posting their type and content unchanged to
     * /DriverReceivedMessage.
     */
    public BaseResult DriverReceivedMessage(String loginToken, String messageType, String messageContent) throws IOException
    {
    	BaseResult result = new BaseResult();
        JSONObject data = new JSONObject();
        try {
            data.put("LoginToken", loginToken);
            data.put("MessageType", messageType);
            data.put("MessageContent", messageContent);
        } catch (JSONException e) {
            e.printStackTrace();
        }			
        String responseString = httpPost("/DriverReceivedMessage", data);			
        result.parse(responseString);
        return result;		
    }

    /**
     * year and month are sent as plain integers under Year and Month. Their numbering convention
     * is set by the caller.
     */
    public CalendarSummaryResult GetCalendarSummary(String loginToken, int year, int month) throws IOException
    {
        CalendarSummaryResult result = new CalendarSummaryResult();
        JSONObject data = new JSONObject();
        try {
            data.put("LoginToken", loginToken);
            data.put("Year", year);
            data.put("Month", month);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String responseString = httpPost("/GetCalendarDriverSummary", data);
        result.parse(responseString);
        return result;
    }

    public BookingDetailsResult GetRentalBookingDetails(String loginToken, List<String> listBookingNo) throws IOException
    {
        BookingDetailsResult result = new BookingDetailsResult();
        JSONObject data = new JSONObject();
        try {
            data.put("LoginToken", loginToken);
            // Wraps the list of booking numbers in a JSONArray, so it is sent as a JSON array of
            // strings under ListBookingNo.
            JSONArray arrBookingNo = new JSONArray(listBookingNo);
            data.put("ListBookingNo", arrBookingNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String responseString = httpPost("/GetRentalBookingDetails", data);
        result.parse(responseString);
        return result;
    }

    public RentalOfferInfoResult GetDriverOffersByDay(String loginToken, Date selectedDate) throws IOException
    {
        RentalOfferInfoResult result = new RentalOfferInfoResult();
        JSONObject data = new JSONObject();
        try {
            data.put("LoginToken", loginToken);
            // The Date is converted to text by utils.convertDateToJSONString before sending, so
            // the wire format is set there.
            data.put("Date", utils.convertDateToJSONString(selectedDate));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String responseString = httpPost("/GetDriverOffersByDay", data);
        result.parse(responseString);
        return result;
    }

    /**
     * ConfirmRentalBooking and RejectRentalBooking send the same body and differ only in their
     * endpoint.
     */
    public BaseResult ConfirmRentalBooking(String loginToken, String bookingNumber) throws IOException
    {
        BaseResult result = new BaseResult();
        JSONObject data = new JSONObject();
        try {
            data.put("LoginToken", loginToken);
            data.put("BookingNumber", bookingNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String responseString = httpPost("/ConfirmRentalBooking", data);
        result.parse(responseString);
        return result;
    }

    public BaseResult RejectRentalBooking(String loginToken, String bookingNumber) throws IOException
    {
        BaseResult result = new BaseResult();
        JSONObject data = new JSONObject();
        try {
            data.put("LoginToken", loginToken);
            data.put("BookingNumber", bookingNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String responseString = httpPost("/RejectRentalBooking", data);
        result.parse(responseString);
        return result;
    }

    /**
     * pageIndex is sent under PageIndex. Unlike the report methods, which use FromIndex, this call
     * selects results by page.
     */
    public SpecialDealInfoResult GetSpecialDeals(String loginToken, int pageIndex) throws IOException
    {
        SpecialDealInfoResult result = new SpecialDealInfoResult();
        JSONObject data = new JSONObject();
        try {
            data.put("LoginToken", loginToken);
            data.put("PageIndex", pageIndex);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String responseString = httpPost("/GetSpecialDeals", data);
        result.parse(responseString);

        return result;
    }

    public RoutePointInfoResult GetStartRoutePoints(String loginToken) throws IOException
    {
        RoutePointInfoResult result = new RoutePointInfoResult();
        JSONObject data = new JSONObject();
        try {
            data.put("LoginToken", loginToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String responseString = httpPost("/GetStartRoutePoints", data);
        result.parse(responseString);
        return result;
    }

    /**
     * fromRoutePointId is intended to be an id taken from GetStartRoutePoints, which fetches the
     * possible route starting points.
     */
    public RouteInfoResult GetRoutes(String loginToken, int fromRoutePointId) throws IOException
    {
        RouteInfoResult result = new RouteInfoResult();
        JSONObject data = new JSONObject();
        try {
            data.put("LoginToken", loginToken);
            data.put("FromRoutePointId", fromRoutePointId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String responseString = httpPost("/GetRoutes", data);
        result.parse(responseString);
        return result;
    }

    /**
     * The deal object is nested as its own JSON object under Item. The AddResult returned comes
     * from parse, like every other result here.
     */
    public AddResult AddSpecialDeal(String loginToken, SpecialDeal_AddInfo specialDealAddInfo) throws IOException
    {
        AddResult result = new AddResult();
        JSONObject data = new JSONObject();
        try {
            data.put("LoginToken", loginToken);
            data.put("Item", specialDealAddInfo.toJSON());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String responseString = httpPost("/AddSpecialDeal", data);
        result.parse(responseString);
        return result;
    }

    public BaseResult UpdateSpecialDeal(String loginToken, SpecialDeal_UpdateInfo specialDealUpdateInfo) throws IOException
    {
        BaseResult result = new BaseResult();
        JSONObject data = new JSONObject();
        try {
            data.put("LoginToken", loginToken);
            data.put("Item", specialDealUpdateInfo.toJSON());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String responseString = httpPost("/UpdateSpecialDeal", data);
        result.parse(responseString);
        return result;
    }

    /**
     * The id parameter is sent under the key OfferId, not Id.
     */
    public BaseResult DeleteSpecialDeal(String loginToken, int Id) throws IOException
    {
        BaseResult result = new BaseResult();
        JSONObject data = new JSONObject();
        try {
            data.put("LoginToken", loginToken);
            data.put("OfferId", Id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String responseString = httpPost("/DeleteSpecialDeal", data);
        result.parse(responseString);
        return result;
    }

    /**
     * Follows the same paging pattern as GetSpecialDeals, with PageIndex sent to /GetOffSchedules.
     */
    public DayOffResult GetOffSchedules(String loginToken, int pageIndex) throws IOException
    {
        DayOffResult result = new DayOffResult();
        JSONObject data = new JSONObject();
        try {
            data.put("LoginToken", loginToken);
            data.put("PageIndex", pageIndex);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String responseString = httpPost("/GetOffSchedules", data);
        result.parse(responseString);

        return result;
    }

    /**
     * Add and update both nest dayOff.toJSON() under Item. Only the endpoint and the result type,
     * AddResult versus BaseResult, differ.
     */
    public AddResult AddOffSchedule(String loginToken, DayOff dayOff) throws IOException{
        AddResult result = new AddResult();
        JSONObject data = new JSONObject();
        try {
            data.put("LoginToken", loginToken);
            data.put("Item", dayOff.toJSON());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String responseString = httpPost("/AddOffSchedule", data);
        result.parse(responseString);
        return result;
    }

    public BaseResult UpdateOffSchedule(String loginToken, DayOff dayOff) throws IOException{
        BaseResult result = new BaseResult();
        JSONObject data = new JSONObject();
        try {
            data.put("LoginToken", loginToken);
            data.put("Item", dayOff.toJSON());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String responseString = httpPost("/UpdateOffSchedule", data);
        result.parse(responseString);
        return result;
    }

    /**
     * Deletes one schedule by its numeric id, sent under Id.
     */
    public BaseResult DeleteOffSchedule(String loginToken, int Id) throws IOException{
        BaseResult result = new BaseResult();
        JSONObject data = new JSONObject();
        try {
            data.put("LoginToken", loginToken);
            data.put("Id", Id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String responseString = httpPost("/DeleteOffSchedule", data);
        result.parse(responseString);
        return result;
    }

    /**
     * Registers the device by sending deviceId and devicePlatform as given to /RegisterDevice.
     */
    public BaseResult RegisterDevice(String loginToken, String deviceId, String devicePlatform) throws IOException
    {
        BaseResult result = new BaseResult();
        JSONObject data = new JSONObject();
        try {
            data.put("LoginToken", loginToken);
            data.put("DeviceId", deviceId);
            data.put("DevicePlatform", devicePlatform);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String responseString = httpPost("/RegisterDevice", data);
        result.parse(responseString);
        return result;
    }


	// MySSLSocket Factory
	public class MySSLSocketFactory extends SSLSocketFactory{
		
		/**
		 * Created when the object is built, before the constructor body runs. getInstance can
		 * throw NoSuchAlgorithmException, which is why the constructor must declare that
		 * exception.
		 */
		SSLContext sslContext=SSLContext.getInstance("TLS");
		
		/**
		 * As an inner class, each instance is tied to the WebService that created it, which
		 * getHttpsClient supplies implicitly.
		 */
		public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
			
			// The truststore only satisfies the superclass constructor. The sockets handed out
			// below come from sslContext instead.
			super(truststore);
			// null trust managers: the platform's default certificate checks apply
			sslContext.init(null,null,null);
		}
		
		/**
		 * Layers TLS over an existing connected socket for the given host and port. autoClose
		 * decides whether closing the TLS socket also closes the underlying one. Only socket
		 * creation is overridden; connecting and the hostname check set in getHttpsClient stay
		 * with the inherited code.
		 */
		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException {
			return sslContext.getSocketFactory().createSocket(socket,host,port,autoClose);
		}
		
		/**
		 * Returns an unconnected TLS socket from sslContext. The connection manager connects it to
		 * the target host and port afterwards.
		 */
		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}	
	
}
}
