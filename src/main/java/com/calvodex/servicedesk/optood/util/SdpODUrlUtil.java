/*
 * Holds a fixed table of on-demand data centers, each keyed by a short region code and mapping to
 * an API domain address and an accounts server address. The table is built once in a static
 * JSONObject on the first getInstance call. Callers look up an address by region code through
 * getDomainUrlForOdDc or getAccUrlForOdDc. Each lookup passes through getCloudUrl, so the
 * sdp.cloud.url system property can replace the stored value.
 */
package com.calvodex.servicedesk.optood.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SdpODUrlUtil {


	private static SdpODUrlUtil instance = null;



	/**
	 * Stays null until the first getInstance call fills it, and every lookup method reads this
	 * shared field, so lookups depend on getInstance having run.
	 */
	private static JSONObject oDUrlJsonObj = null;

	/**
	 * The first call builds both the instance and the region table, and later calls return the
	 * same instance without rebuilding, so the entries below are fixed for the life of the JVM.
	 */
	public static SdpODUrlUtil getInstance() throws JSONException {
		if (instance == null) {
			instance = new SdpODUrlUtil();
			oDUrlJsonObj = new JSONObject();
			// A new JSONObject is assigned before each region, so no two region keys share one
			// entry object.
			JSONObject odDCDetails = new JSONObject();
			
			odDCDetails.put("apiDomainUrl", "https://sdpondemand.calvodex.com");
			odDCDetails.put("accServerUrl", "https://accounts.zoho.com");
			oDUrlJsonObj.put("us", odDCDetails);
			
			odDCDetails = new JSONObject();
			odDCDetails.put("apiDomainUrl", "https://sdpondemand.calvodex.eu");
			odDCDetails.put("accServerUrl", "https://accounts.zoho.eu");
			oDUrlJsonObj.put("eu", odDCDetails);
			
			odDCDetails = new JSONObject();
			odDCDetails.put("apiDomainUrl", "https://sdpondemand.calvodex.in");
			odDCDetails.put("accServerUrl", "https://accounts.zoho.in");
			oDUrlJsonObj.put("in", odDCDetails);
			
			odDCDetails = new JSONObject();
			odDCDetails.put("apiDomainUrl", "https://servicedeskplus.cn");
			odDCDetails.put("accServerUrl", "https://accounts.zoho.com.cn");
			oDUrlJsonObj.put("cn", odDCDetails);
			
			odDCDetails = new JSONObject();
			odDCDetails.put("apiDomainUrl", "https://servicedeskplus.net.au");
			odDCDetails.put("accServerUrl", "https://accounts.zoho.com.au");
			oDUrlJsonObj.put("au", odDCDetails);
			
			odDCDetails = new JSONObject();
			odDCDetails.put("apiDomainUrl", "https://servicedeskplus.jp");
			odDCDetails.put("accServerUrl", "https://accounts.zoho.jp");
			oDUrlJsonObj.put("jp", odDCDetails);
			
			odDCDetails = new JSONObject();
			odDCDetails.put("apiDomainUrl", "https://servicedeskplus.uk");
			odDCDetails.put("accServerUrl", "https://accounts.zoho.uk");
			oDUrlJsonObj.put("uk", odDCDetails);
			
			odDCDetails = new JSONObject();
			odDCDetails.put("apiDomainUrl", "https://servicedeskplus.ca");
			odDCDetails.put("accServerUrl", "https://accounts.zohocloud.ca");
			oDUrlJsonObj.put("ca", odDCDetails);
			
			odDCDetails = new JSONObject();
			odDCDetails.put("apiDomainUrl", "https://servicedeskplus.sa");
			odDCDetails.put("accServerUrl", "https://accounts.zoho.sa");
			oDUrlJsonObj.put("sa", odDCDetails);
		}		
		return instance;
	}


	public JSONObject getOnDemandUrlAsJsonObj() throws Exception{		
		return oDUrlJsonObj;
	}

	public List<String> getOnDemandDataCenterAsList() throws Exception{
		
		List<String> sdpODUrlList = new ArrayList<>();
		// Key order follows the JSONObject keys iterator, which need not match the order the
		// regions were put in above.
		for (Iterator it = getOnDemandUrlAsJsonObj().keys(); it.hasNext(); ) {
			sdpODUrlList.add( (String) it.next());
		}
		return sdpODUrlList;
	}
	
	/**
	 * getJSONObject throws JSONException when dc is not one of the region codes; for example "eu"
	 * yields the accounts address stored under eu, or the sdp.cloud.url value when that property
	 * is set.
	 */
	public String getAccUrlForOdDc(String dc) throws Exception {
		return getCloudUrl(getOnDemandUrlAsJsonObj().getJSONObject(dc).getString("accServerUrl"));
	}
	
	public String getDomainUrlForOdDc(String dc) throws Exception {
	    return getCloudUrl(getOnDemandUrlAsJsonObj().getJSONObject(dc).getString("apiDomainUrl"));
	}

	/** The setting sdp.cloud.url (the receiving service on this machine), when set, stands for every cloud address. */
	private static String getCloudUrl(String url) {
		return System.getProperty("sdp.cloud.url", url);
	}
}
