/*
 * Runs an MDM action sent from a page. It always reports whether the MDM server is reachable,
 * whether the API key is valid and which parameters are compatible. It forwards the request
 * through handleMDMRequest only when the server is running. handleMDMRequest reads the API type,
 * identifier and parameters from the form data; under an MSP license it lets MDMSDPUtil adjust the
 * account first, then calls requestMDM.
 */
package com.calvodex.servicedesk.integrations.mdmp;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.executor.DefaultActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MDMPIntegration extends DefaultActionInterface {
	private static final Logger LOGGER = Logger.getLogger(MDMPIntegration.class.getName());
	@Override
	public JSONObject execute(ExecutorData data) throws Exception {
		JSONObject resultJson = new JSONObject();
		LOGGER.log(Level.FINE, "Inside MDMPIntegration");
		JSONObject dataJson = data.getHtmlDataJson();
		// With org.json, getString throws when "mdmAction" is missing, so such a request ends in
		// an exception rather than an empty result.
		String mdmAction = dataJson.getString("mdmAction");
		if(mdmAction != null){
			boolean isMDMServerRunning = MDMSDPUtil.getInstance().isMDMServerRunning();
			boolean isMDMKeyValid = MDMSDPUtil.getInstance().isMDMKeyValid();
			JSONObject mdmCompatibleJSON = MDMSDPUtil.getInstance().getMDMActionCompatibleParams(dataJson);
			resultJson.put("mdmp_connection_status", isMDMServerRunning);
			resultJson.put("mdmp_key_status", isMDMKeyValid);
			resultJson.put("mdmp_compatible_json", mdmCompatibleJSON);
			// When the server is down the reply still carries the status fields but has no
			// mdmResponseJSON.
			if(isMDMServerRunning) {
				JSONObject mdmResponseJSON = handleMDMRequest(dataJson);
				resultJson.put("mdmResponseJSON", mdmResponseJSON);
			}
		}
		return resultJson;
	}
	
	public JSONObject handleMDMRequest(JSONObject dataJSON) throws Exception{
		// mdmAPIType defaults to -1 and mdmIdentifier to an empty string when absent; mdmAPIParams
		// is null when absent.
		int mapAPIType = dataJSON.optInt("mdmAPIType" ,-1);
		String mdmIdentifier = dataJSON.optString("mdmIdentifier");
		JSONObject mdmAPIParams = dataJSON.optJSONObject("mdmAPIParams");
		MDMSDPUtil instance = MDMSDPUtil.getInstance();
		ServiceDeskUtil.getInstance();
		if(ServiceDeskUtil.isMSPLicense()){
			instance.handleAccountForRequest(dataJSON);
		}
		JSONObject mdmResponseJSON = instance.requestMDM(mdmIdentifier, mdmAPIParams, mapAPIType);
		return mdmResponseJSON;
	}
}
