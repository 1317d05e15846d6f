package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.utils.UserGroupUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;


public class HdServiceDeskUtil {
public static HdServiceDeskUtil getInstance(){return null;}
public static void addFailureMessage(HttpServletRequest p0, String p1, boolean p2) throws Exception { }
public Long addNewUser(String p0, String p1) { return null; }
public static void addSuccessMessage(HttpServletRequest p0, String p1) throws Exception { }
public Long allowedToModifyRequest(Long p0) throws Exception { return null; }
public Long allowedToModifyRequest(Long p0, String p1, DataObject p2) throws Exception { return null; }
public boolean allowedToModifyRequest(Long p0, String p1, DataObject p2, boolean p3) throws Exception { return false; }
public boolean autoResourceAssignEnabled() throws Exception { return false; }
public String checkForIntelligentNotification(String p0, String p1, String p2) throws Exception { return null; }
public boolean checkOperationalTime(long p0, Long p1, boolean p2) throws Exception { return false; }
public boolean disableAllRequestsView() throws Exception { return false; }
public boolean doesUserHaveSiteRestriction() throws Exception { return false; }
public String getAdventNetErrorString(int p0) { return null; }
public Vector getAllRecentItems(Long p0, HttpServletRequest p1) throws Exception { return null; }
public Map getAllSite() throws Exception { return null; }
public Map getAllTechnician() throws Exception { return null; }
public Hashtable getAllTechnician(Long p0) throws Exception { return null; }
public TreeMap getAllTechnicianAsTree() throws Exception { return null; }
public static String getApprStatusName(Long p0, Object p1) throws Exception { return null; }
public static ArrayList getAsArrayList(Object p0) throws Exception { return null; }
public static void getAsArrayList(Object p0, HttpServletRequest p1, String p2) throws Exception { }
public static ArrayList getAsArrayList(Object p0, HttpServletRequest p1, String p2, boolean p3) throws Exception { return null; }
public static ArrayList getAsArrayListTM(TreeMap p0) throws Exception { return null; }
public static void getAsArrayListTM(TreeMap p0, HttpServletRequest p1, String p2) throws Exception { }
public static ArrayList getAsArrayListWithDefault(Map p0, Long p1) throws Exception { return null; }
public <T> T getDefaultConfigValue(String p0) throws Exception { return null; }
public Long getDefaultSiteId() throws Exception { return null; }
public String getDeptName(Long p0) throws Exception { return null; }
public String getDomainNameForLogin(String p0) throws Exception { return null; }
public String getFileAttachmentSize() throws Exception { return null; }
public DataObject getGlobalConfigCache() throws Exception { return null; }
public String getGlobalConfigParamValue(String p0, String p1) throws Exception { return null; }
public boolean getGlobalConfigParamValueAsBooleanLiteral(String p0, String p1) throws Exception { return false; }
public DataObject getHolidayDO(Long p0) throws Exception { return null; }
public boolean getIsPending(long p0) throws Exception { return false; }
public void getLoggedInUserID(HttpServletRequest p0) throws Exception { }
public String getLoginName() throws Exception { return null; }
public JSONObject getMySummaryDetails() throws Exception { return null; }
public DataObject getOLAStatusDO() throws Exception { return null; }
public Long getOLAStatusId(String p0) throws Exception { return null; }
public ArrayList<Long> getPendingStatusListAcrossPortals() throws Exception { return null; }
public String getPlaceHolderName(Long p0, String p1) throws Exception { return null; }
public DataObject getQueueTechnicianCache() throws Exception { return null; }
public Hashtable getQueueTechnicians(String p0) throws Exception { return null; }
public String getReqCloseOption() throws Exception { return null; }
public Long getRequesterSite(Long p0) throws Exception { return null; }
public String getSDPModuleBaseTable(String p0) throws Exception { return null; }
public String getSDWebUrl() throws Exception { return null; }
public String getSDWebUrl(Long p0) throws Exception { return null; }
public String getSDWebUrl(Long p0, String p1) throws Exception { return null; }
public DataObject getSLAEscalationDO() throws Exception { return null; }
public String getScheme() throws Exception { return null; }
public String getShowApprovalTab() throws Exception { return null; }
public Long getSimilarGroupInSite(Long p0, Long p1) throws Exception { return null; }
public Long getSiteForGroup(long p0) throws Exception { return null; }
public String getSiteName(Long p0) throws Exception { return null; }
public Long getSiteOfDepartment(Long p0) throws Exception { return null; }
public HashMap getSiteTechnicianAsTree(Long p0, boolean p1) throws Exception { return null; }
public Vector getSites(Long p0) throws Exception { return null; }
public HashMap getSortedHash(Map p0) throws Exception { return null; }
public HashMap getSortedMap(Map p0) throws Exception { return null; }
public DataObject getStatusDefinitionDO() throws Exception { return null; }
public Long getStatusID(String p0) throws Exception { return null; }
public boolean getStatusStopClock(long p0) throws Exception { return false; }
public Long getSystemUser() throws Exception { return null; }
public Map getTechnicianSites(Long p0) throws Exception { return null; }
public Map getTechniciansForSites(Set p0, boolean p1) throws Exception { return null; }
public DataObject getUDFDO(String p0) throws Exception { return null; }
public String getUserContactNumber(Long p0) { return null; }
public String getUserContactNumber(Long p0, DataObject p1) { return null; }
public Long getUserDeptID(Long p0) throws Exception { return null; }
public String getUserEMailID(long p0) throws Exception { return null; }
public DataObject getUserFromLRUCache(Long p0) { return null; }
public Long getUserID(String p0) { return null; }
public Long getUserId() throws Exception { return null; }
public Long getUserIdForMail(String p0) throws Exception { return null; }
public Long getUserIdFromAPIContext() throws Exception { return null; }
public String getUserJobTitle(Long p0) { return null; }
public String getUserMobileNo(Long p0) { return null; }
public String getUserMobileNo(Long p0, DataObject p1) { return null; }
public String getUserName() throws Exception { return null; }
public String getUserName(Long p0) throws Exception { return null; }
public String getUserNameFromAPIContext() throws Exception { return null; }
public String getUserPreference(long p0, String p1) throws Exception { return null; }
public Map getUserSites(Long p0) throws Exception { return null; }
public String getUserType() throws Exception { return null; }
public String getUserType(long p0) throws Exception { return null; }
public String getUserTypeFromAPIContext() throws Exception { return null; }
public LinkedHashMap getUsersforRole(Long p0, HttpServletRequest p1) throws Exception { return null; }
public static UserGroupUtil getUtilClassInstance(String p0, Object p1) throws Exception { return null; }
public void handleException(int p0, HttpServletRequest p1, Hashtable p2) throws Exception { }
public boolean isCMDBEnabled() throws Exception { return false; }
public boolean isDefaultRequestTemplateDisabled() throws Exception { return false; }
public boolean isHtmlEnabledForNotification() throws Exception { return false; }
public boolean isITILEnabled() throws Exception { return false; }
public boolean isIncidentAndServiceMerged() throws Exception { return false; }
public boolean isIncidentRequestConfig() throws Exception { return false; }
public boolean isLoggedInUserRequester() throws Exception { return false; }
public static boolean isMSPLicense() throws Exception { return false; }
public static boolean isMSPOrSCP() throws Exception { return false; }
public boolean isModuleEnabled(String p0) throws Exception { return false; }
public boolean isOutgoingMailConfigured() throws Exception { return false; }
public boolean isQuickCreateEnabled() throws Exception { return false; }
public boolean isRecentItemsDisabled() throws Exception { return false; }
public boolean isRestrictedAccess() throws Exception { return false; }
public static boolean isSCPLicense() throws Exception { return false; }
public boolean isSDAdmin() throws Exception { return false; }
public boolean isServiceRequest(Long p0) throws Exception { return false; }
public boolean isServiceRequestConfig() throws Exception { return false; }
public boolean isSiteEnabled() throws Exception { return false; }
public boolean isSystemUserInAPI() throws Exception { return false; }
public boolean isTechAssociatedtoSite(Long p0, Long p1) throws Exception { return false; }
public boolean isTechnician() throws Exception { return false; }
public boolean isTechnicianCheck(Long p0) throws Exception { return false; }
public boolean isTechnicianInAPIContext() throws Exception { return false; }
public boolean isUserCanModifyRequest(Long p0) throws Exception { return false; }
public boolean isUserCanModifyRequest(Long p0, DataObject p1) throws Exception { return false; }
public boolean isUserContainsRole(String p0) throws Exception { return false; }
public boolean isUserContainsRole(String p0, long p1) throws Exception { return false; }
public boolean isUserContainsRole(String[] p0, Long p1, boolean p2) throws Exception { return false; }
public boolean isUserContainsRoleInAPIContext(String p0) throws Exception { return false; }
public static boolean matches(DataObject p0, Criteria p1) throws Exception { return false; }
public void populateErrorLog(String p0, String p1, String p2) throws Exception { }
public void populateSystemLog(String p0, String p1, String p2, String p3, int p4, int p5) throws Exception { }
public TreeMap reverseMap(TreeMap p0) throws Exception { return null; }
public static void rollback(String p0) throws Exception { }
public void setUserPreference(Long p0, String p1, String p2) throws Exception { }
public boolean showProjAssociationtoRequester() throws Exception { return false; }
public Boolean showStandardFreeLicenseUrl() throws Exception { return null; }
public String showTask() throws Exception { return null; }
public boolean testGroupInSite(long p0, long p1) throws Exception { return false; }
public void toggleScheduleServiceRequest() throws Exception { }
public void updateRecentItemsList(Long p0, String p1, Long p2, Object p3) throws Exception { }
}
