package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;


public class ServiceDeskUtil {
public static ServiceDeskUtil getInstance(){return null;}
public static boolean IS_HELP_VIDEOS_ENABLED = false;
public static final class RF_ServiceDeskUtil_IS_HIDE_REQ_HISTORY_FOR_REQUESTER_ENABLED{}
public static RF_ServiceDeskUtil_IS_HIDE_REQ_HISTORY_FOR_REQUESTER_ENABLED IS_HIDE_REQ_HISTORY_FOR_REQUESTER_ENABLED = null;
public static boolean IS_TIMESHEET_ENABLED = false;
public static final class RF_ServiceDeskUtil_IS_WOHISTORY_SORT_ENABLED{}
public static RF_ServiceDeskUtil_IS_WOHISTORY_SORT_ENABLED IS_WOHISTORY_SORT_ENABLED = null;
public static boolean SHARE_REQUEST_TO_REQUESTER = false;
public static boolean isIT360 = false;
public static HashMap zcRequesterHompage = null;
public static void addFailureMessage(HttpServletRequest p0, String p1, boolean p2) throws Exception { }
public Column addMaxAggregateFunction(Column p0) throws Exception { return null; }
public static void addOrUpdateGlobalConfig(String p0, String p1, String p2) throws Exception { }
public static void addSuccessMessage(HttpServletRequest p0, String p1) throws Exception { }
public static void addWarningMessage(HttpServletRequest p0, String p1) throws Exception { }
public JSONObject convertJsontoJson2(JSONObject p0) throws Exception { return null; }
public String convertLongToDate(long p0) throws Exception { return null; }
public void deleteRecentItems(String p0, Long[] p1) throws Exception { }
public boolean doesUserHaveSiteRestriction() throws Exception { return false; }
public Long fetchLoggedInUserID(HttpServletRequest p0) throws Exception { return null; }
public Long getAaaServiceID() throws Exception { return null; }
public Long getAccountId() throws Exception { return null; }
public Map getAllActiveSites() throws Exception { return null; }
public DataObject getAllQueuesDOFromCache() throws Exception { return null; }
public Map getAllSite() throws Exception { return null; }
public Map getAllSite(boolean p0) throws Exception { return null; }
public DataObject getAllSiteDoFromCache() throws Exception { return null; }
public Map<Long,String> getAllSitesToSelect(long p0, int p1, String p2, Object p3, boolean p4) throws Exception { return null; }
public Hashtable getAllTechnician() throws Exception { return null; }
public Hashtable getAllTechnician(Long p0) throws Exception { return null; }
public LinkedHashMap getAllTechnicianAsTree() throws Exception { return null; }
public LinkedHashMap getAllUniqueSupportGroupsToSelect() throws Exception { return null; }
public Hashtable getAllUser() throws Exception { return null; }
public List<Long> getAllowedQueueIdsOfTechnician(Long p0, String p1) throws Exception { return null; }
public static ArrayList getAsArrayList(HashMap p0) throws Exception { return null; }
public static void getAsArrayList(Map p0, HttpServletRequest p1, String p2) throws Exception { }
public static void getAsArrayList(LinkedHashMap<String,String> p0, HttpServletRequest p1, String p2, boolean p3) throws Exception { }
public Hashtable getAssociatedRolesForUser(Long p0) throws Exception { return null; }
public Vector getAssociatedSites(Long p0) throws Exception { return null; }
public String getAttachmentPath() throws Exception { return null; }
public ArrayList<Long> getCIIDsForServices(ArrayList p0) throws Exception { return null; }
public static String getDateAsString(Long p0, long p1, String p2) throws Exception { return null; }
public static String getDateAsString(Long p0, Long p1, String p2, boolean p3) throws Exception { return null; }
public String getDateFormatForUser(Long p0) throws Exception { return null; }
public static Long getDateStringAsLong(Object p0, String p1, String p2) throws Exception { return null; }
public String getDefaultCurrency() throws Exception { return null; }
public Long getDefaultSiteId() throws Exception { return null; }
public String getDepartmentName(Long p0) throws Exception { return null; }
public String getDepartmentNameFromCache(Long p0) throws Exception { return null; }
public String getDeptName(Long p0) throws Exception { return null; }
public int getDescriptionSize() throws Exception { return 0; }
public String getDomainNameForUserId(Long p0) throws Exception { return null; }
public static String getDouble2DecStr(Double p0) throws Exception { return null; }
public String getFileAttachmentSize() throws Exception { return null; }
public String getFormattedTimeValue(long p0, long p1) throws Exception { return null; }
public DataObject getGlobalConfigCache() throws Exception { return null; }
public String getGlobalConfigParamValue(String p0, String p1) throws Exception { return null; }
public boolean getGlobalConfigParamValueAsBooleanLiteral(String p0, String p1) throws Exception { return false; }
public String getGlobalReqReOpenOption() throws Exception { return null; }
public ArrayList getGroupsForTechnician(long p0) throws Exception { return null; }
public String getHTMLStrippedValue(String p0) throws Exception { return null; }
public DataObject getHolidayDO(Long p0) throws Exception { return null; }
public String getI18nMessage(String p0) throws Exception { return null; }
public HashSet<Long> getInactiveUsersFromGivenList(HashSet<Long> p0) throws Exception { return null; }
public Long getKeyByValue(Map p0, String p1) throws Exception { return null; }
public String getLicenseType() throws Exception { return null; }
public Long getLoggedInUserID(HttpServletRequest p0) throws Exception { return null; }
public LinkedHashMap getLoginExistsTechnicians() throws Exception { return null; }
public Long getLoginId() throws Exception { return null; }
public String getLoginName() throws Exception { return null; }
public String getLoginNameFor(long p0) { return null; }
public Integer getManagerRole(Long p0) throws Exception { return null; }
public String getModifiedDescForHTMLArea(String p0) throws Exception { return null; }
public JSONArray getModulesJson(Object p0, boolean p1) throws Exception { return null; }
public String getNumberInDecimalFormat(double p0) throws Exception { return null; }
public int getNumberOfDecimalPointsAllowed() throws Exception { return 0; }
public String getOnholdOption() throws Exception { return null; }
public DataObject getOperationalHoursDO(Long p0) throws Exception { return null; }
public String getPortalBasedPath() throws Exception { return null; }
public HashMap getPureReferedSites(int p0) throws Exception { return null; }
public Criteria getQueueCritForSiteRestrictedTech(Long p0) throws Exception { return null; }
public DataObject getQueueTechnicianCache() throws Exception { return null; }
public String getReOpenAgingConf() throws Exception { return null; }
public Long getReferedSiteID(long p0, long p1) throws Exception { return null; }
public String getReqCloseOption() throws Exception { return null; }
public String getReqReOpenOption() throws Exception { return null; }
public Long getRequesterSite(Long p0) throws Exception { return null; }
public List getRolesForUser() throws Exception { return null; }
public List getRolesForUser(Long p0) throws Exception { return null; }
public HashMap getSDAllAccessTechnicians(Object p0) throws Exception { return null; }
public static SDAuthorizationUtil getSDAuthorizationUtil() throws Exception { return null; }
public Long getSDCMRoleID() throws Exception { return null; }
public String getSDWebUrl() throws Exception { return null; }
public String getScheme() throws Exception { return null; }
public List getScopedQueuesOfTech(Long p0) throws Exception { return null; }
public String getSelectedLanguages() throws Exception { return null; }
public Vector getSenderDetails(Long p0) throws Exception { return null; }
public String getServerHomeDir() throws Exception { return null; }
public ArrayList getServiceIDsForCIs(ArrayList p0) throws Exception { return null; }
public HashSet getSiteAdminPermittedSettings() throws Exception { return null; }
public String getSiteConfigSetting(Long p0, int p1) throws Exception { return null; }
public DataObject getSiteDetails(Long p0) throws Exception { return null; }
public JSONObject getSiteGroupModel() throws Exception { return null; }
public Long getSiteId(String p0) throws Exception { return null; }
public String getSiteName(long p0) throws Exception { return null; }
public JSONArray getSiteOperationalHours(Long p0) throws Exception { return null; }
public Vector getSites(Long p0) throws Exception { return null; }
public ArrayList getSites(Long p0, String p1) throws Exception { return null; }
public Vector getSites(Long p0, Object p1, boolean p2) throws Exception { return null; }
public String getStopTimer() throws Exception { return null; }
public Long getStopTimerStatus() throws Exception { return null; }
public Long getSystemUser() throws Exception { return null; }
public DataObject getTechnicianQueueDO(Long p0) throws Exception { return null; }
public Map getTechniciansForSite(Long p0) throws Exception { return null; }
public HashMap getTechsWithRole(String p0, String p1) throws Exception { return null; }
public static String getTimeAsString(long p0, String p1) throws Exception { return null; }
public static String getTimeAsString(Long p0, Long p1, String p2) throws Exception { return null; }
public static String getTimeOnlyAsString(Long p0, long p1, String p2) throws Exception { return null; }
public TimeZone getTimeZone(Long p0) throws Exception { return null; }
public DataObject getUDFDO(String p0) throws Exception { return null; }
public String getUIConfigurationPropertyValue(String p0) throws Exception { return null; }
public List<String> getUniqueQueueNamesForTechnician(Long p0) throws Exception { return null; }
public Map getUserDefinedFieldsAsMap(String p0) throws Exception { return null; }
public Long getUserDeptID(Long p0) throws Exception { return null; }
public String getUserEMailID(Long p0) throws Exception { return null; }
public DataObject getUserFromLRUCache(Long p0) throws Exception { return null; }
public Long getUserID(String p0) throws Exception { return null; }
public Long getUserID(String p0, boolean p1) throws Exception { return null; }
public long getUserId() { return 0; }
public Long getUserIdForMail(String p0) throws Exception { return null; }
public Long getUserIdForName(String p0) throws Exception { return null; }
public Long getUserIdFromAPIContext() throws Exception { return null; }
public String getUserJobTitle(Long p0) throws Exception { return null; }
public String getUserName() throws Exception { return null; }
public String getUserName(Object p0) throws Exception { return null; }
public String getUserNameFromAPIContext() throws Exception { return null; }
public String getUserPassword() throws Exception { return null; }
public String getUserPreference(Object p0, String p1) throws Exception { return null; }
public JSONArray getUserSearchOptions() throws Exception { return null; }
public static String getUserSignature(String p0) throws Exception { return null; }
public Long getUserSite(long p0) throws Exception { return null; }
public Vector getUserSiteMappingCache(Long p0) throws Exception { return null; }
public Map getUserSites(Long p0, String p1) throws Exception { return null; }
public String getUserType() throws Exception { return null; }
public String getUserType(long p0) throws Exception { return null; }
public String getUserTypeFromAPIContext() throws Exception { return null; }
public SelectQuery getUsersQuery(String p0, int p1, int p2, Object p3, Object p4, boolean p5, Object p6, List<String> p7, boolean p8) throws Exception { return null; }
public static Object getUtilClassInstance(String p0, String p1) throws Exception { return null; }
public static Vector getValuesVector(Hashtable p0) throws Exception { return null; }
public String getWeekStartDay() throws Exception { return null; }
public ArrayList getYesNoCommonListForm() throws Exception { return null; }
public String getZRModuleName(String p0) throws Exception { return null; }
public Long getZiaBotUser() throws Exception { return null; }
public void handleException(int p0, HttpServletRequest p1, Hashtable p2) throws Exception { }
public boolean isActiveSite(Long p0) throws Exception { return false; }
public boolean isAssetBuild() throws Exception { return false; }
public boolean isCTIEnabled() throws Exception { return false; }
public boolean isCustomTriggerEmptyCritAllowed(String p0) throws Exception { return false; }
public boolean isDynamicUserLoginEnabled() throws Exception { return false; }
public boolean isHtmlEnabledForNotification() throws Exception { return false; }
public boolean isIntelligentNotificationEnabled() throws Exception { return false; }
public boolean isLoggedInUserRequester() throws Exception { return false; }
public static boolean isMSPLicense() { return false; }
public static boolean isMSPOrSCP() { return false; }
public boolean isMandateApprovalComments() throws Exception { return false; }
public boolean isModuleEnabled(String p0) throws Exception { return false; }
public boolean isOutgoingMailConfigured() throws Exception { return false; }
public boolean isPageScriptEnabled() throws Exception { return false; }
public boolean isRestrictedAccess() throws Exception { return false; }
public boolean isRestrictedAccess(String p0) throws Exception { return false; }
public boolean isRestrictedAccess(String p0, Long p1) throws Exception { return false; }
public static boolean isSCPLicense() { return false; }
public boolean isSalesRepSDUserType() throws Exception { return false; }
public boolean isSalesRepSDUserType(Long p0) throws Exception { return false; }
public boolean isServiceDeskBuild() throws Exception { return false; }
public boolean isSignoffEnabled() throws Exception { return false; }
public boolean isSiteEnabled() throws Exception { return false; }
public boolean isSystemUserInAPI() throws Exception { return false; }
public boolean isTechnician() throws Exception { return false; }
public boolean isTechnicianCheck(long p0) throws Exception { return false; }
public boolean isTechnicianInAPIContext() throws Exception { return false; }
public boolean isURLAllowed(String p0) throws Exception { return false; }
public static boolean isUnapprovedRequesterEnabled() { return false; }
public boolean isUserCanAccessSite(long p0) throws Exception { return false; }
public boolean isUserContainsRole(Object p0) throws Exception { return false; }
public boolean isUserContainsRole(String p0, Long p1) throws Exception { return false; }
public boolean isUserContainsRole(String[] p0, Long p1, boolean p2) throws Exception { return false; }
public boolean isUserContainsRoleInAPIContext(String p0) throws Exception { return false; }
public boolean isValueContainsInJSONArray(JSONArray p0, String p1) throws Exception { return false; }
public void loadTechCredentials(Long p0, String p1) throws Exception { }
public void populateErrorLog(String p0, String p1, String p2) throws Exception { }
public void populateSystemLog(String p0, String p1, String p2, String p3, int p4, long p5) throws Exception { }
public void populateSystemLog(String p0, String p1, String p2, String p3, int p4, int p5, Long p6) throws Exception { }
public Map<String,String> reverseMap(Map<String,String> p0) throws Exception { return null; }
public static void rollback(String p0) throws Exception { }
public void setColumnsListForView(String p0, Long p1, ArrayList p2, ArrayList p3, HttpServletRequest p4) throws Exception { }
public void setStopTimerStatus(Long p0) throws Exception { }
public void setToLocalCache(String p0, SelectQuery p1, HttpServletRequest p2) throws Exception { }
public void setUserPreference(Object p0, String p1, Object p2) throws Exception { }
public String showLogo(String p0, String p1) throws Exception { return null; }
public boolean showProjAssociationtoRequester() throws Exception { return false; }
public boolean showUnapprovedRequesterInfo() throws Exception { return false; }
public void updateRecentItems2Call(Long p0, String p1, Long p2, String p3, String p4, String p5) throws Exception { }
public boolean validateEmailID(String p0) throws Exception { return false; }
}
