/*
 * Uploads a migration zip to the on-demand import endpoint of the configured data center and
 * portal and returns the import id from the reply. The endpoint address comes from SdpODUrlUtil
 * and the token from the configured credential. The file is read from a Conversion/Zip_Files
 * folder one level above the working directory. A reply without a success status and an import id
 * is recorded as a failure against the file name, and then an exception is thrown.
 */
package com.calvodex.servicedesk.optood.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthOpOdMigUtil;
import com.calvodex.servicedesk.optood.form.OPtoODCoreConfig;
import com.calvodex.servicedesk.optood.handlers.EntityMetaDataHandler;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UploadUtil {
    private static UploadUtil instance = null;
    /**
     * Example: with user.dir set to <work> and a "/" separator this is <work>/../, so a zip named
     * a.zip is read from <work>/../Conversion/Zip_Files/a.zip.
     */
    private static String rootDir = System.getProperty("user.dir")+File.separator+".." + File.separator;
    private UploadUtil() {

    }

    public static UploadUtil getInstance() {
        if (instance == null) {
            instance = new UploadUtil();
        }
        return instance;
    }

    private static final Logger LOGGER = Logger.getLogger(UploadUtil.class.getName());

    public Long uploadZipFile(String fileName) throws Exception {
    	Long id = null;
    	OPtoODCoreConfig coreConfig = EntityMetaDataHandler.getCoreConfig();
    	String ondemandUrl = SdpODUrlUtil.getInstance().getDomainUrlForOdDc(coreConfig.getCloudDataCenter()) + "/app/" + coreConfig.getCloudPortalName();
        String url = ondemandUrl+"/api/v3/imports/_uploads";  
        String import_data = "{\"import\": {\"mode\": \"MIGRATION\",\"module\": \"SDPOP\"}}";
        if(ServiceDeskUtil.getInstance().isMSPLicense()) {
        	import_data = "{\"import\": {\"mode\": \"MIGRATION\",\"module\": \"SDPMSPOP\"}}";
    	}
        String filePath = rootDir+"Conversion"+File.separator+"Zip_Files"+File.separator+fileName;
        String accessToken = OauthOpOdMigUtil.getInstance().getAccessTokenValue(coreConfig.getCredentialID());
		JSONObject output = OPtoODMigrationUtil.getInstance().getResponseJSON(url, import_data, accessToken, "POST",filePath, true);
		if(output!=null) {
			JSONObject response_status = output.getJSONObject("response_status");
	 		// An id is taken only when status is exactly "success" and an import object is
	 		// present; every other reply leaves id null and falls into the failure branch below.
	 		if("success".equals(response_status.get("status").toString()) && output.has("import")) {
	 			JSONObject migrationJSON = output.getJSONObject("import");
		        id = migrationJSON.getLong("id");
	 		}
		 }
		 if (id == null) {
			 LOGGER.log(Level.INFO, "Unexpected response from OD==>{0}", new Object[] { output });
			 String exceptionMessage = "CONNECTION_ISSUE";
			 // The first message text from the reply replaces the default CONNECTION_ISSUE, which
			 // stays when no reply came back at all.
			 if(output != null && output.has("response_status") && output.getJSONObject("response_status").has("messages")) {
    			exceptionMessage = output.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).optString("message");
			 }
		     EntityMetaDataHandler.getInstance().addFailureDetails(fileName, exceptionMessage);
		     throw new Exception("Error in zip uploading");
		  }
		 return id;
	}
}
