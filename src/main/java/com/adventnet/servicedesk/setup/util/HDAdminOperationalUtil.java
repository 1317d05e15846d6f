package com.adventnet.servicedesk.setup.util;

import com.adventnet.persistence.DataObject;
import java.util.HashMap;
import org.json.JSONObject;


public class HDAdminOperationalUtil {
private static HDAdminOperationalUtil hDAdminOperationalUtil = null;

public static synchronized HDAdminOperationalUtil getInstance() {
    if (hDAdminOperationalUtil == null) {
        hDAdminOperationalUtil = new HDAdminOperationalUtil();
    }
    return hDAdminOperationalUtil;
}
public void deleteCustomNotificationActions(Long[] p0) throws Exception { }
public void deleteTechnicians(String[] p0, Long p1, Boolean p2) throws Exception { }
public void fetchSiteReferringConfigsSiteForValidation(JSONObject p0, HashMap<String,Object> p1, String p2) throws Exception { }
public JSONObject getValidSiteForConfigEntity(DataObject p0) throws Exception { return null; }
public JSONObject inActiveEntityUsedInPortalCriteria() throws Exception { return null; }
public Boolean isConfigurationReferenced(Long p0) throws Exception { return null; }
public Boolean isPMTaskAssociated(Long p0) throws Exception { return null; }
public Boolean isRequestTemplateAssociated(Long p0) throws Exception { return null; }
public void moveEntityToAnotherSite(String p0, Long p1, Long p2) throws Exception { }
public void moveScheduledReportsOwnership(Long[] p0, Long p1) throws Exception { }
public void moveTechniciansAsRequesters(String[] p0, Long p1) throws Exception { }
public void removeRegisteredDevices(String[] p0) throws Exception { }
public JSONObject siteReferringEntities(Long p0) throws Exception { return null; }
public Boolean siteUsedInPortalCriteria(Long p0) throws Exception { return null; }
public void updatePortalUserCriteria(JSONObject p0) throws Exception { }
public void updateProjectMembers(String[] p0) throws Exception { }
public void validatePortalUserCriteria(JSONObject p0, HashMap<String,Object> p1) throws Exception { }
}
