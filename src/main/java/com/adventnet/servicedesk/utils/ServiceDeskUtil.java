package com.adventnet.servicedesk.utils;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.mdh.MDHUtil;
import com.calvodex.sdpod.v3api.APIContext;

import java.io.InputStream;
import java.net.URI;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The service desk's common services: the signed-in user and their roles, users, sites,
 * departments and support groups from the database, global settings, the system log, user
 * preferences, recent items, date formatting and the licence answers (from the licence
 * stand-in, which refuses).
 */
public class ServiceDeskUtil {

    private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());

    private static ServiceDeskUtil serviceDeskUtil = null;

    private static Properties utilClasses = null;

    /** Feature switches fixed for this edition. */
    public static boolean IS_HELP_VIDEOS_ENABLED = false;
    public static boolean IS_HIDE_REQ_HISTORY_FOR_REQUESTER_ENABLED = false;
    public static boolean IS_TIMESHEET_ENABLED = false;
    public static boolean IS_WOHISTORY_SORT_ENABLED = false;
    public static boolean SHARE_REQUEST_TO_REQUESTER = false;
    public static boolean isIT360 = false;
    /** Requester home page settings per user, as the self-service portal keeps them. */
    public static HashMap zcRequesterHompage = new HashMap();

    private static final String DEFAULT_DATE_FORMAT = "dd/MM/yyyy hh:mm a";

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+'-]+@[A-Za-z0-9.-]+(\\.[A-Za-z]{2,})?$");

    protected ServiceDeskUtil() {
    }

    public static synchronized ServiceDeskUtil getInstance() {
        if (serviceDeskUtil == null) {
            serviceDeskUtil = new ServiceDeskUtil();
        }
        return serviceDeskUtil;
    }

    // ---- registered classes ------------------------------------------------------------------

    /**
     * An instance of the class registered under the key (in conf/util_classes.properties), else
     * of the given class; null when neither is set, so that the caller uses its own class.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getUtilClassInstance(String key, String defaultClassName) throws Exception {
        synchronized (ServiceDeskUtil.class) {
            if (utilClasses == null) {
                Properties props = new Properties();
                try (InputStream in = ServiceDeskUtil.class.getClassLoader().getResourceAsStream("conf/util_classes.properties")) {
                    if (in != null) {
                        props.load(in);
                    }
                }
                utilClasses = props;
            }
        }
        String className = utilClasses.getProperty(key, defaultClassName);
        if (className == null || className.trim().isEmpty()) {
            return null;
        }
        java.lang.reflect.Constructor constructor = Class.forName(className.trim()).getDeclaredConstructor();
        constructor.setAccessible(true);
        return (T) constructor.newInstance();
    }

    // ---- licence (asks the licence stand-in) -------------------------------------------------

    private static boolean isLicenseValid() {
        return !MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk());
    }

    /** The managed-service-provider edition: not licensed. */
    public static boolean isMSPLicense() {
        return false;
    }

    /** The service-provider (SCP) edition: not licensed. */
    public static boolean isSCPLicense() {
        return false;
    }

    public static boolean isMSPOrSCP() {
        return isMSPLicense() || isSCPLicense();
    }

    /** Whether the licence covers the module; the licence stand-in licenses none. */
    public boolean isModuleEnabled(String moduleName) {
        boolean enabled = isLicenseValid();
        logger.log(Level.FINEST, "Module {0} licensed: {1}", new Object[]{moduleName, enabled});
        return enabled;
    }

    /** The licence type (edition): the base edition, as the licence stand-in grants no higher one. */
    public String getLicenseType() {
        return "Standard";
    }

    public boolean isServiceDeskBuild() {
        return true;
    }

    public boolean isAssetBuild() {
        return false;
    }

    public boolean isCMDBEnabled() {
        return isModuleEnabled("CMDBModule");
    }

    // ---- the signed-in user ------------------------------------------------------------------

    private static Credential credential() {
        return AuthUtil.getUserCredential();
    }

    /** The user of the current work (sign-in or thread); the system user when nobody signed in. */
    public Long getUserId() {
        Long userId = MDHUsers.getInstance().getUserId();
        if (userId == null) {
            userId = getSystemUser();
        }
        return userId;
    }

    /** The user of the current v3 API request, else the signed-in user. */
    public Long getUserIdFromAPIContext() {
        Long userId = APIContext.getLoggedInUserId();
        return userId != null ? userId : getUserId();
    }

    public Long getLoggedInUserID(HttpServletRequest request) {
        return getUserId();
    }

    public Long fetchLoggedInUserID(HttpServletRequest request) {
        return getUserId();
    }

    public Long getLoginId() throws Exception {
        Credential c = credential();
        if (c != null && c.getLoginId() != null) {
            return c.getLoginId();
        }
        return DBUtilities.getInstance().getResultObject("AaaLogin", eq("AaaLogin", "USER_ID", getUserId()), "LOGIN_ID");
    }

    /** The sign-in account of the current user. */
    public Long getAccountId() throws Exception {
        Credential c = credential();
        if (c != null && c.getAccountId() != null) {
            return c.getAccountId();
        }
        Long loginId = getLoginId();
        return loginId == null ? null : (Long) DBUtilities.getInstance().getResultObject("AaaAccount", eq("AaaAccount", "LOGIN_ID", loginId), "ACCOUNT_ID");
    }

    public String getLoginName() throws Exception {
        Credential c = credential();
        return c != null && c.getLoginName() != null ? c.getLoginName() : getLoginNameFor(getUserId());
    }

    public String getLoginNameFor(Long userId) {
        try {
            return DBUtilities.getInstance().getResultObject("AaaLogin", eq("AaaLogin", "USER_ID", userId), "NAME");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not read the login name of user " + userId, e);
            return null;
        }
    }

    public String getDomainNameForUserId(Long userId) throws Exception {
        return DBUtilities.getInstance().getResultObject("AaaLogin", eq("AaaLogin", "USER_ID", userId), "DOMAINNAME");
    }

    /** Passwords are not kept by the sign-in stand-in. */
    public String getUserPassword() {
        return null;
    }

    /** Puts the credential of the technician with the given login on the current thread. */
    public void loadTechCredentials(Long userId, String loginName) throws Exception {
        SDAuthorizationUtil.getInstance().loadUserCredential(loginName, getDomainNameForUserId(userId));
    }

    /** The system user: the user named "System". */
    public Long getSystemUser() {
        try {
            return DBUtilities.getInstance().getResultObject("AaaUser", eq("AaaUser", "FIRST_NAME", "System"), "USER_ID");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not find the system user", e);
            return null;
        }
    }

    /** The chat bot acts as the system user. */
    public Long getZiaBotUser() {
        return getSystemUser();
    }

    public boolean isSystemUserInAPI() {
        Long userId = APIContext.getLoggedInUserId();
        return userId != null && userId.equals(getSystemUser());
    }

    public String getUserName() throws Exception {
        return getUserName(getUserId());
    }

    public String getUserNameFromAPIContext() throws Exception {
        return getUserName(getUserIdFromAPIContext());
    }

    /** The display name of the user (SDUser first/middle/last name, else the AaaUser name). */
    public String getUserName(Long userId) throws Exception {
        if (userId == null) {
            return null;
        }
        Row sdUser = DBUtilities.getInstance().getTheFirstRow("SDUser", eq("SDUser", "USERID", userId));
        if (sdUser != null && sdUser.get("FIRSTNAME") != null) {
            StringBuilder name = new StringBuilder((String) sdUser.get("FIRSTNAME"));
            for (String part : new String[]{"MIDDLENAME", "LASTNAME"}) {
                Object value = sdUser.get(part);
                if (value != null && !value.toString().isEmpty()) {
                    name.append(' ').append(value);
                }
            }
            return name.toString();
        }
        return DBUtilities.getInstance().getResultObject("AaaUser", eq("AaaUser", "USER_ID", userId), "FIRST_NAME");
    }

    public String getUserName(Long userId, DataObject contactDO) throws Exception {
        if (contactDO != null && contactDO.containsTable("SDUser")) {
            Row row = contactDO.getRow("SDUser");
            if (row != null && row.get("FIRSTNAME") != null) {
                return (String) row.get("FIRSTNAME");
            }
        }
        return getUserName(userId);
    }

    private Row contactRow(Long userId) throws Exception {
        Long contactId = DBUtilities.getInstance().getResultObject("AaaUserContactInfo", eq("AaaUserContactInfo", "USER_ID", userId), "CONTACTINFO_ID");
        return contactId == null ? null : DBUtilities.getInstance().getTheFirstRow("AaaContactInfo", eq("AaaContactInfo", "CONTACTINFO_ID", contactId));
    }

    private String contactValue(Long userId, DataObject contactDO, String column) throws Exception {
        Row row = null;
        if (contactDO != null && contactDO.containsTable("AaaContactInfo")) {
            row = contactDO.getRow("AaaContactInfo");
        }
        if (row == null && userId != null) {
            row = contactRow(userId);
        }
        return row == null || row.get(column) == null ? null : row.get(column).toString();
    }

    public String getUserEMailID(Long userId) throws Exception {
        return contactValue(userId, null, "EMAILID");
    }

    public String getUserEMailID(Long userId, DataObject contactDO) throws Exception {
        return contactValue(userId, contactDO, "EMAILID");
    }

    public String getUserContactNumber(Long userId) throws Exception {
        return contactValue(userId, null, "LANDLINE");
    }

    public String getUserContactNumber(Long userId, DataObject contactDO) throws Exception {
        return contactValue(userId, contactDO, "LANDLINE");
    }

    public String getUserMobileNo(Long userId) throws Exception {
        return contactValue(userId, null, "MOBILE");
    }

    public String getUserMobileNo(Long userId, DataObject contactDO) throws Exception {
        return contactValue(userId, contactDO, "MOBILE");
    }

    public String getUserJobTitle(Long userId) throws Exception {
        return DBUtilities.getInstance().getResultObject("SDUser", eq("SDUser", "USERID", userId), "JOBTITLE");
    }

    /** The user's rows (AaaUser, SDUser, contact), read once and kept in the LRU cache. */
    public DataObject getUserFromLRUCache(Long userId) throws Exception {
        DataObject userDO = com.adventnet.servicedesk.util.CacheUtil.getFromLRUCache("USER_DO", userId);
        if (userDO == null) {
            userDO = DataAccess.get("AaaUser", eq("AaaUser", "USER_ID", userId));
            userDO.merge(DataAccess.get("SDUser", eq("SDUser", "USERID", userId)));
            Long contactId = DBUtilities.getInstance().getResultObject("AaaUserContactInfo", eq("AaaUserContactInfo", "USER_ID", userId), "CONTACTINFO_ID");
            if (contactId != null) {
                userDO.merge(DataAccess.get("AaaContactInfo", eq("AaaContactInfo", "CONTACTINFO_ID", contactId)));
            }
            com.adventnet.servicedesk.util.CacheUtil.addToLRUCache("USER_DO", userId, userDO, java.util.Arrays.asList("AaaUser", "SDUser", "AaaContactInfo"));
        }
        return userDO;
    }

    /** The user with the given login name (or, when allowed, display name). */
    public Long getUserID(String name) throws Exception {
        return getUserID(name, true);
    }

    public Long getUserID(String name, boolean matchDisplayName) throws Exception {
        if (name == null) {
            return null;
        }
        Long id = DBUtilities.getInstance().getResultObject("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), name, QueryConstants.EQUAL, false), "USER_ID");
        if (id == null && matchDisplayName) {
            id = getUserIdForName(name);
        }
        return id;
    }

    /** The user with the given display name. */
    public Long getUserIdForName(String name) throws Exception {
        Long id = DBUtilities.getInstance().getResultObject("SDUser", new Criteria(Column.getColumn("SDUser", "FIRSTNAME"), name, QueryConstants.EQUAL, false), "USERID");
        if (id == null) {
            id = DBUtilities.getInstance().getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), name, QueryConstants.EQUAL, false), "USER_ID");
        }
        return id;
    }

    /** The user whose e-mail address this is. */
    public Long getUserIdForMail(String mailId) throws Exception {
        if (mailId == null) {
            return null;
        }
        Long contactId = DBUtilities.getInstance().getResultObject("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), mailId.trim(), QueryConstants.EQUAL, false), "CONTACTINFO_ID");
        return contactId == null ? null : (Long) DBUtilities.getInstance().getResultObject("AaaUserContactInfo", eq("AaaUserContactInfo", "CONTACTINFO_ID", contactId), "USER_ID");
    }

    /** Adds a requester known only by name (or e-mail address); returns the new user id. */
    public Long addNewUser(String name, String source) throws Exception {
        DataObject userDO = DataAccess.constructDataObject();
        Row user = new Row("AaaUser");
        user.set("FIRST_NAME", name);
        user.set("CREATEDTIME", System.currentTimeMillis());
        userDO.addRow(user);
        DataAccess.add(userDO);
        Long userId = (Long) user.get("USER_ID");
        DataObject sdUserDO = DataAccess.constructDataObject();
        Row sdUser = new Row("SDUser");
        sdUser.set("USERID", userId);
        sdUser.set("FIRSTNAME", name);
        sdUser.set("STATUS", "ACTIVE");
        sdUserDO.addRow(sdUser);
        if (validateEmailID(name)) {
            Row contact = new Row("AaaContactInfo");
            contact.set("EMAILID", name);
            sdUserDO.addRow(contact);
            DataAccess.add(sdUserDO);
            DataObject mapDO = DataAccess.constructDataObject();
            Row map = new Row("AaaUserContactInfo");
            map.set("USER_ID", userId);
            map.set("CONTACTINFO_ID", contact.get("CONTACTINFO_ID"));
            mapDO.addRow(map);
            DataAccess.add(mapDO);
        } else {
            DataAccess.add(sdUserDO);
        }
        logger.log(Level.INFO, "Added user {0} ({1}) from {2}", new Object[]{name, userId, source});
        return userId;
    }

    /** Users among the given ones who are no longer active. */
    public HashSet<Long> getInactiveUsersFromGivenList(HashSet<Long> userIds) throws Exception {
        HashSet<Long> inactive = new HashSet<Long>();
        if (userIds == null || userIds.isEmpty()) {
            return inactive;
        }
        HashSet<Long> active = new HashSet<Long>();
        Criteria c = new Criteria(Column.getColumn("SDUser", "USERID"), userIds.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
        for (Object id : DBUtilities.getInstance().getResultVector("SDUser", c, "USERID")) {
            active.add((Long) id);
        }
        for (Long id : userIds) {
            if (!active.contains(id)) {
                inactive.add(id);
            }
        }
        return inactive;
    }

    /** The user's mail signature: no table or setting keeps one, so it is empty. */
    public static String getUserSignature(String userId) {
        return "";
    }

    // ---- roles -------------------------------------------------------------------------------

    /** Role names of the signed-in user. */
    public List getRolesForUser() throws Exception {
        Credential c = credential();
        if (c != null && c.getUserId() != null && c.getUserId().equals(MDHUsers.getInstance().getUserId())) {
            return new ArrayList(c.getRoles());
        }
        return getRolesForUser(getUserId());
    }

    /** Role names granted to the user (SDAuthorizedRole of the user's account). */
    public List getRolesForUser(Long userId) throws Exception {
        return new ArrayList(getAssociatedRolesForUser(userId).values());
    }

    /** Role id to role name of the roles granted to the user. */
    public Hashtable getAssociatedRolesForUser(Long userId) throws Exception {
        Hashtable roles = new Hashtable();
        if (userId == null) {
            return roles;
        }
        Vector logins = DBUtilities.getInstance().getResultVector("AaaLogin", eq("AaaLogin", "USER_ID", userId), "LOGIN_ID");
        if (logins.isEmpty()) {
            return roles;
        }
        Vector accounts = DBUtilities.getInstance().getResultVector("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), logins.toArray(), QueryConstants.IN), "ACCOUNT_ID");
        if (accounts.isEmpty()) {
            return roles;
        }
        Vector roleIds = DBUtilities.getInstance().getResultVector("SDAuthorizedRole", new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), accounts.toArray(), QueryConstants.IN), "ROLE_ID");
        if (roleIds.isEmpty()) {
            return roles;
        }
        return DBUtilities.getInstance().getKeyValueListAsHashtable("AaaRole", new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), roleIds.toArray(), QueryConstants.IN), "ROLE_ID", "NAME");
    }

    /** Whether the signed-in user holds the role. */
    public boolean isUserContainsRole(String roleName) throws Exception {
        return getRolesForUser().contains(roleName);
    }

    public boolean isUserContainsRole(String roleName, Long userId) throws Exception {
        return getRolesForUser(userId).contains(roleName);
    }

    /** Whether the user holds all (matchAll) or any of the roles. */
    public boolean isUserContainsRole(String[] roleNames, Long userId, boolean matchAll) throws Exception {
        List roles = getRolesForUser(userId);
        for (String role : roleNames) {
            boolean has = roles.contains(role);
            if (matchAll && !has) {
                return false;
            }
            if (!matchAll && has) {
                return true;
            }
        }
        return matchAll;
    }

    public boolean isUserContainsRoleInAPIContext(String roleName) throws Exception {
        Long userId = APIContext.getLoggedInUserId();
        return userId == null ? isUserContainsRole(roleName) : isUserContainsRole(roleName, userId);
    }

    public boolean isSDAdmin() throws Exception {
        return isUserContainsRole("SDAdmin");
    }

    /** Technicians holding the given role: user id to name (keyed by the column asked for). */
    public HashMap getTechsWithRole(String roleName, String keyColumn) throws Exception {
        HashMap techs = new HashMap();
        Hashtable all = getAllTechnician();
        for (Object id : all.keySet()) {
            if (isUserContainsRole(roleName, (Long) id)) {
                techs.put(id, all.get(id));
            }
        }
        return techs;
    }

    /** The id of the change manager role (SDChangeManager). */
    public Long getSDCMRoleID() throws Exception {
        return DBUtilities.getInstance().getResultObject("AaaRole", eq("AaaRole", "NAME", "SDChangeManager"), "ROLE_ID");
    }

    /** The AaaRole service id of the service desk's roles. */
    public Long getAaaServiceID() throws Exception {
        return DBUtilities.getInstance().getResultObject("AaaRole", eq("AaaRole", "NAME", "SDAdmin"), "SERVICE_ID");
    }

    public static SDAuthorizationUtil getSDAuthorizationUtil() {
        return SDAuthorizationUtil.getInstance();
    }

    /** The manager role (UserManager.MANAGERROLE) of the user, or null. */
    public Integer getManagerRole(Long userId) throws Exception {
        return DBUtilities.getInstance().getResultObject("UserManager", eq("UserManager", "USERID", userId), "MANAGERROLE");
    }

    // ---- user type ---------------------------------------------------------------------------

    public boolean isTechnicianCheck(Long userId) throws Exception {
        return userId != null && MDHUsers.getInstance().isPortalTechnician(userId);
    }

    public boolean isTechnician() throws Exception {
        return isTechnicianCheck(getUserId());
    }

    public boolean isTechnicianInAPIContext() throws Exception {
        return isTechnicianCheck(getUserIdFromAPIContext());
    }

    /** "Technician" or "Requester". */
    public String getUserType(Long userId) throws Exception {
        return isTechnicianCheck(userId) ? "Technician" : "Requester";
    }

    public String getUserType() throws Exception {
        return getUserType(getUserId());
    }

    public String getUserTypeFromAPIContext() throws Exception {
        return getUserType(getUserIdFromAPIContext());
    }

    public boolean isLoggedInUserRequester() throws Exception {
        return "Requester".equals(getUserType());
    }

    /** Account managers (sales representatives) exist in the provider editions only. */
    public boolean isSalesRepSDUserType(Long userId) {
        return isMSPOrSCP() && false;
    }

    public boolean isSalesRepSDUserType() {
        return isSalesRepSDUserType(null);
    }

    // ---- technicians and support groups ------------------------------------------------------

    /** Technician user id to name. */
    public Hashtable getAllTechnician() throws Exception {
        Hashtable techs = new Hashtable();
        for (Object id : DBUtilities.getInstance().getResultVector("PortalTechnicians", null, "USERID")) {
            Long userId = (Long) id;
            if (isTechnicianCheck(userId)) {
                String name = getUserName(userId);
                techs.put(userId, name == null ? String.valueOf(userId) : name);
            }
        }
        return techs;
    }

    /** Technicians of the site (all technicians for null). */
    public Hashtable getAllTechnician(Long siteId) throws Exception {
        if (siteId == null) {
            return getAllTechnician();
        }
        Hashtable techs = new Hashtable();
        techs.putAll(getTechniciansForSite(siteId));
        return techs;
    }

    /** Technicians whose name contains the search term, from the sites given, at most count. */
    public LinkedHashMap<Long, String> getAllTechnician(String searchTerm, List siteIds, List selectedIds, Long count) throws Exception {
        LinkedHashMap<Long, String> result = new LinkedHashMap<Long, String>();
        Map techs = siteIds == null || siteIds.isEmpty() ? getAllTechnician() : new HashMap();
        if (siteIds != null) {
            for (Object siteId : siteIds) {
                techs.putAll(getTechniciansForSite(Long.valueOf(siteId.toString())));
            }
        }
        for (Object id : techs.keySet()) {
            String name = (String) techs.get(id);
            boolean selected = selectedIds != null && selectedIds.contains(id);
            if (selected || searchTerm == null || name.toLowerCase().contains(searchTerm.toLowerCase())) {
                if (count > 0 && result.size() >= count && !selected) {
                    continue;
                }
                result.put((Long) id, name);
            }
        }
        return result;
    }

    /** Technicians sorted by user id. */
    public java.util.TreeMap getAllTechnicianAsTree() throws Exception {
        return new java.util.TreeMap(getAllTechnician());
    }

    /** Technicians who can sign in: user id to name. */
    public LinkedHashMap getLoginExistsTechnicians() throws Exception {
        LinkedHashMap techs = new LinkedHashMap();
        Hashtable all = getAllTechnician();
        for (Object id : all.keySet()) {
            if (getLoginNameFor((Long) id) != null) {
                techs.put(id, all.get(id));
            }
        }
        return techs;
    }

    /** Users: user id to name. */
    public Hashtable getAllUser() throws Exception {
        Hashtable users = new Hashtable();
        for (Object id : DBUtilities.getInstance().getResultVector("AaaUser", null, "USER_ID")) {
            String name = getUserName((Long) id);
            users.put(id, name == null ? String.valueOf(id) : name);
        }
        return users;
    }

    /** Technicians who may see every request regardless of site: the administrators. */
    public HashMap getSDAllAccessTechnicians(Object siteId) throws Exception {
        return new HashMap(MDHUtil.getInstance().getSDAdminList());
    }

    /** Technicians associated with the site: user id to name. */
    public Map getTechniciansForSite(Long siteId) throws Exception {
        Map techs = new HashMap();
        Hashtable all = getAllTechnician();
        Vector users = DBUtilities.getInstance().getResultVector("UserSiteMapping", eq("UserSiteMapping", "SITEID", siteId), "USERID");
        for (Object id : users) {
            if (all.containsKey(id)) {
                techs.put(id, all.get(id));
            }
        }
        return techs;
    }

    /** Support groups the technician belongs to (Queue_Technician). */
    public ArrayList getGroupsForTechnician(Long userId) throws Exception {
        return new ArrayList(DBUtilities.getInstance().getResultVector("Queue_Technician", eq("Queue_Technician", "TECHNICIANID", userId), "QUEUEID"));
    }

    public DataObject getAllQueuesDOFromCache() throws Exception {
        return DataAccess.get("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL));
    }

    public DataObject getQueueTechnicianCache() throws Exception {
        return DataAccess.get("Queue_Technician", null);
    }

    public DataObject getTechnicianQueueDO(Long techId) throws Exception {
        return DataAccess.get("Queue_Technician", eq("Queue_Technician", "TECHNICIANID", techId));
    }

    /** Support groups of the technician. */
    public List getScopedQueuesOfTech(Long userId) throws Exception {
        return getGroupsForTechnician(userId);
    }

    public List<Long> getAllowedQueueIdsOfTechnician(Long userId, String siteId) throws Exception {
        List<Long> ids = new ArrayList<Long>();
        for (Object queueId : getGroupsForTechnician(userId)) {
            Long site = DBUtilities.getInstance().getResultObject("QueueDefinition", eq("QueueDefinition", "QUEUEID", queueId), "SITEID");
            if (siteId == null || "-1".equals(siteId) || (site != null && site.toString().equals(siteId))) {
                ids.add((Long) queueId);
            }
        }
        return ids;
    }

    public List<String> getUniqueQueueNamesForTechnician(Long userId) throws Exception {
        List<String> names = new ArrayList<String>();
        for (Object queueId : getGroupsForTechnician(userId)) {
            String name = DBUtilities.getInstance().getResultObject("QueueDefinition", eq("QueueDefinition", "QUEUEID", queueId), "QUEUENAME");
            if (name != null && !names.contains(name)) {
                names.add(name);
            }
        }
        return names;
    }

    /** Criteria limiting support groups to the sites of a site-restricted technician. */
    public Criteria getQueueCritForSiteRestrictedTech(Long userId) throws Exception {
        Vector sites = getUserSiteMappingCache(userId);
        if (sites.isEmpty()) {
            return null;
        }
        return new Criteria(Column.getColumn("QueueDefinition", "SITEID"), sites.toArray(), QueryConstants.IN);
    }

    /** Support group names by id, one per name. */
    public LinkedHashMap getAllUniqueSupportGroupsToSelect() throws Exception {
        LinkedHashMap groups = new LinkedHashMap();
        Iterator rows = getAllQueuesDOFromCache().getRows("QueueDefinition");
        HashSet<String> seen = new HashSet<String>();
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            String name = (String) row.get("QUEUENAME");
            if (name != null && seen.add(name)) {
                JSONObject group = new JSONObject();
                group.put("id", row.get("QUEUEID"));
                group.put("name", name);
                groups.put(row.get("QUEUEID"), group);
            }
        }
        return groups;
    }

    /** Reply address and sender name of the support group. */
    public Vector getSenderDetails(Long groupId) throws Exception {
        Vector details = new Vector();
        Row row = DBUtilities.getInstance().getTheFirstRow("QueueDefinition", eq("QueueDefinition", "QUEUEID", groupId));
        if (row != null) {
            details.add(row.get("REPLYADDRESS"));
            details.add(row.get("SENDERNAME"));
        }
        return details;
    }

    // ---- sites and departments ---------------------------------------------------------------

    public boolean isSiteEnabled() throws Exception {
        return getAllSite().size() > 1;
    }

    /** Site id to name of the sites (not deleted). */
    public Map getAllSite() throws Exception {
        return getAllSite(false);
    }

    /** Site id to name; with includeDeleted, deleted sites too. */
    public Map getAllSite(boolean includeDeleted) throws Exception {
        Map sites = new LinkedHashMap();
        Iterator rows = DataAccess.get("SiteDefinition", null).getRows("SiteDefinition");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            if (includeDeleted || !Boolean.TRUE.equals(row.get("ISDELETED"))) {
                Long siteId = (Long) row.get("SITEID");
                sites.put(siteId, getSiteName(siteId));
            }
        }
        return sites;
    }

    public Map getAllActiveSites() throws Exception {
        return getAllSite(false);
    }

    public DataObject getAllSiteDoFromCache() throws Exception {
        DataObject sites = DataAccess.get("SiteDefinition", null);
        sites.merge(DataAccess.get("SDOrganization", null));
        return sites;
    }

    /** Sites the user may pick from, whose names contain the search term, at most count. */
    public Map<Long, String> getAllSitesToSelect(Long userId, int count, String searchTerm, Object excluded, boolean onlyActive) throws Exception {
        Map<Long, String> result = new LinkedHashMap<Long, String>();
        Map sites = getAllSite(!onlyActive);
        Vector userSites = userId == null || isUserContainsRole("SDAdmin", userId) ? null : getUserSiteMappingCache(userId);
        for (Object id : sites.keySet()) {
            String name = (String) sites.get(id);
            if (userSites != null && !userSites.contains(id)) {
                continue;
            }
            if (searchTerm != null && (name == null || !name.toLowerCase().contains(searchTerm.toLowerCase()))) {
                continue;
            }
            if (count > 0 && result.size() >= count) {
                break;
            }
            result.put((Long) id, name);
        }
        return result;
    }

    public boolean isActiveSite(Long siteId) throws Exception {
        Row row = DBUtilities.getInstance().getTheFirstRow("SiteDefinition", eq("SiteDefinition", "SITEID", siteId));
        return row != null && !Boolean.TRUE.equals(row.get("ISDELETED"));
    }

    public String getSiteName(Long siteId) throws Exception {
        return siteId == null ? null : (String) DBUtilities.getInstance().getResultObject("SDOrganization", eq("SDOrganization", "ORG_ID", siteId), "NAME");
    }

    public Long getSiteId(String siteName) throws Exception {
        Vector ids = DBUtilities.getInstance().getResultVector("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "NAME"), siteName, QueryConstants.EQUAL, false), "ORG_ID");
        for (Object id : ids) {
            if (DBUtilities.getInstance().getTheFirstRow("SiteDefinition", eq("SiteDefinition", "SITEID", id)) != null) {
                return (Long) id;
            }
        }
        return null;
    }

    /** The default site: the first site defined. */
    public Long getDefaultSiteId() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SiteDefinition"));
        query.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
        query.addSortColumn(new SortColumn(Column.getColumn("SiteDefinition", "SITEID"), true));
        DataObject sites = DataAccess.get(query);
        return sites.isEmpty() ? null : (Long) sites.getFirstValue("SiteDefinition", "SITEID");
    }

    public DataObject getSiteDetails(Long siteId) throws Exception {
        DataObject site = DataAccess.get("SiteDefinition", eq("SiteDefinition", "SITEID", siteId));
        site.merge(DataAccess.get("SDOrganization", eq("SDOrganization", "ORG_ID", siteId)));
        return site;
    }

    /** The site whose settings of the given kind the site uses (SiteConfigSettings), else itself. */
    public Long getReferedSiteID(Long siteId, Integer configId) throws Exception {
        if (siteId == null) {
            return null;
        }
        Row row = DBUtilities.getInstance().getTheFirstRow("SiteConfigSettings", eq("SiteConfigSettings", "SITEID", siteId).and(eq("SiteConfigSettings", "CONFIGID", configId.longValue())));
        return row == null || row.get("REFER_TO_SITE_ID") == null ? siteId : (Long) row.get("REFER_TO_SITE_ID");
    }

    /** The kind of setting the site uses for the config ("custom" or the referred site's). */
    public String getSiteConfigSetting(Long siteId, int configId) throws Exception {
        Row row = DBUtilities.getInstance().getTheFirstRow("SiteConfigSettings", eq("SiteConfigSettings", "SITEID", siteId).and(eq("SiteConfigSettings", "CONFIGID", (long) configId)));
        return row == null ? null : (String) row.get("SETTINGDETAIL");
    }

    /** Sites that take the given kind of settings from another site: site id to name. */
    public HashMap getPureReferedSites(int configId) throws Exception {
        HashMap sites = new HashMap();
        Map all = getAllSite();
        for (Object id : all.keySet()) {
            if (!id.equals(getReferedSiteID((Long) id, configId))) {
                sites.put(id, all.get(id));
            }
        }
        return sites;
    }

    /** Site settings a site administrator may change, by the config id the callers probe (1: operational hours). */
    public HashSet getSiteAdminPermittedSettings() {
        HashSet settings = new HashSet();
        settings.add(1);
        return settings;
    }

    /** Sites of the user (UserSiteMapping). */
    public Vector getUserSiteMappingCache(Long userId) throws Exception {
        return DBUtilities.getInstance().getResultVector("UserSiteMapping", eq("UserSiteMapping", "USERID", userId), "SITEID");
    }

    public Vector getAssociatedSites(Long userId) throws Exception {
        return getUserSiteMappingCache(userId);
    }

    /** The user's site: the first mapped site, else the site of the user's department, else -1. */
    public Long getUserSite(Long userId) throws Exception {
        Vector sites = getUserSiteMappingCache(userId);
        if (!sites.isEmpty()) {
            return (Long) sites.get(0);
        }
        Long deptId = getUserDeptID(userId);
        Long site = deptId == null ? null : DBUtilities.getInstance().getSiteOfDepartment(deptId);
        return site == null ? Long.valueOf(-1L) : site;
    }

    public Long getRequesterSite(Long userId) throws Exception {
        return getUserSite(userId);
    }

    /** Sites of the user; administrators and users without a restriction see every site. */
    public Vector getSites(Long userId) throws Exception {
        if (userId == null || isUserContainsRole("SDAdmin", userId)) {
            return new Vector(getAllSite().keySet());
        }
        Vector sites = getUserSiteMappingCache(userId);
        return sites.isEmpty() ? new Vector(getAllSite().keySet()) : sites;
    }

    public ArrayList getSites(Long userId, String module) throws Exception {
        return new ArrayList(getSites(userId));
    }

    public Vector getSites(Long userId, String module, boolean includeNoSite) throws Exception {
        Vector sites = getSites(userId);
        if (includeNoSite && !sites.contains(-1L)) {
            sites.add(-1L);
        }
        return sites;
    }

    /** Site id to name of the user's sites. */
    public Map getUserSites(Long userId) throws Exception {
        Map sites = new LinkedHashMap();
        for (Object id : getSites(userId)) {
            sites.put(id, getSiteName((Long) id));
        }
        return sites;
    }

    public Map getUserSites(Long userId, String module) throws Exception {
        return getUserSites(userId);
    }

    public boolean doesUserHaveSiteRestriction() throws Exception {
        return isRestrictedAccess();
    }

    public boolean isUserCanAccessSite(Long siteId) throws Exception {
        return getSites(getUserId()).contains(siteId);
    }

    /** Whether the user's access is limited to their sites (not an administrator, has sites). */
    public boolean isRestrictedAccess(String module, Long userId) throws Exception {
        return userId != null && !isUserContainsRole("SDAdmin", userId) && !getUserSiteMappingCache(userId).isEmpty() && isSiteEnabled();
    }

    public boolean isRestrictedAccess(String module) throws Exception {
        return isRestrictedAccess(module, getUserId());
    }

    public boolean isRestrictedAccess() throws Exception {
        return isRestrictedAccess("SDP_REQUEST");
    }

    /** Site and its support groups, as site id to {name, groups: [{id, name}]}. */
    public JSONObject getSiteGroupModel() throws Exception {
        JSONObject model = new JSONObject();
        Map sites = getAllSite();
        Iterator rows = getAllQueuesDOFromCache().getRows("QueueDefinition");
        Map<Object, JSONArray> groups = new HashMap<Object, JSONArray>();
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Object site = row.get("SITEID") == null ? -1L : row.get("SITEID");
            JSONArray list = groups.get(site);
            if (list == null) {
                list = new JSONArray();
                groups.put(site, list);
            }
            list.put(new JSONObject().put("id", row.get("QUEUEID")).put("name", row.get("QUEUENAME")));
        }
        for (Object id : sites.keySet()) {
            JSONArray list = groups.get(id);
            model.put(String.valueOf(id), new JSONObject().put("name", sites.get(id)).put("groups", list == null ? new JSONArray() : list));
        }
        return model;
    }

    /** The time zone of the site; sites keep the server's. */
    public TimeZone getTimeZone(Long siteId) {
        return TimeZone.getDefault();
    }

    /** Operational hours of the site as [{start_time, end_time, break_start_time, break_end_time, type}]. */
    public JSONArray getSiteOperationalHours(Long siteId) throws Exception {
        JSONArray hours = new JSONArray();
        Iterator rows = getOperationalHoursDO(siteId).getRows("OperationalHoursDef");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            hours.put(new JSONObject().put("start_time", row.get("STARTTIME")).put("end_time", row.get("ENDTIME"))
                    .put("break_start_time", row.get("BREAK_STARTTIME")).put("break_end_time", row.get("BREAK_ENDTIME"))
                    .put("type", row.get("SITETYPE")));
        }
        return hours;
    }

    /** The site's (else the default site's) operational hours with its week days and their hours. */
    public DataObject getOperationalHoursDO(Long siteId) throws Exception {
        Long site = siteId != null ? siteId : getDefaultSiteId();
        DataObject hours = DataAccess.get("OperationalHoursDef", eq("OperationalHoursDef", "SITEID", site));
        DataObject days = DataAccess.get("DaysOfOperation", eq("DaysOfOperation", "SITEID", site));
        hours.merge(days);
        List<Object> dayIds = new ArrayList<>();
        for (Iterator it = days.getRows("DaysOfOperation"); it.hasNext();) {
            dayIds.add(((Row) it.next()).get("DAYSOFOPERATIONID"));
        }
        if (!dayIds.isEmpty()) {
            hours.merge(DataAccess.get("HoursOfOperation", new Criteria(Column.getColumn("HoursOfOperation", "DAYSOFOPERATIONID"), dayIds.toArray(), QueryConstants.IN)));
        }
        return hours;
    }

    /** Holidays (HolidayDefinition); holidays are shared by all sites. */
    public DataObject getHolidayDO(Long siteId) throws Exception {
        return DataAccess.get("HolidayDefinition", null);
    }

    public Long getUserDeptID(Long userId) throws Exception {
        return DBUtilities.getInstance().getDepartmentOfRequester(userId);
    }

    public String getDeptName(Long deptId) throws Exception {
        return deptId == null ? null : (String) DBUtilities.getInstance().getResultObject("DepartmentDefinition", eq("DepartmentDefinition", "DEPTID", deptId), "DEPTNAME");
    }

    public String getDepartmentName(Long deptId) throws Exception {
        return getDeptName(deptId);
    }

    public String getDepartmentNameFromCache(Long deptId) throws Exception {
        return getDeptName(deptId);
    }

    // ---- statuses ----------------------------------------------------------------------------

    public Long getStatusID(String statusName) throws Exception {
        return DBUtilities.getInstance().getResultObject("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), statusName, QueryConstants.EQUAL, false), "STATUSID");
    }

    /** Whether the status stops the request's timer. */
    public boolean getStatusStopClock(Long statusId) throws Exception {
        return Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("StatusDefinition", eq("StatusDefinition", "STATUSID", statusId), "STATUSSTOPCLOCK"));
    }

    /** Whether the status counts as pending (open). */
    public boolean getIsPending(Long statusId) throws Exception {
        return Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("StatusDefinition", eq("StatusDefinition", "STATUSID", statusId), "ISPENDING"));
    }

    // ---- global configuration ----------------------------------------------------------------

    public DataObject getGlobalConfigCache() throws Exception {
        return DataAccess.get("GlobalConfig", null);
    }

    /** The value of the parameter in the category (null when unset). */
    public String getGlobalConfigParamValue(String category, String parameter) throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
    }

    public boolean getGlobalConfigParamValueAsBooleanLiteral(String category, String parameter) throws Exception {
        return Boolean.parseBoolean(getGlobalConfigParamValue(category, parameter));
    }

    public static void addOrUpdateGlobalConfig(String category, String parameter, String value) throws Exception {
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(parameter, category, value);
    }

    private String config(String category, String parameter, String defaultValue) {
        try {
            String value = GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
            return value == null ? defaultValue : value;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not read setting " + category + "/" + parameter, e);
            return defaultValue;
        }
    }

    /** How a closed request is reopened by a requester's reply ("Always", "Never", "TimePeriod" or "New"). */
    public String getGlobalReqReOpenOption() {
        return config("RequestReopen", "ReOpenOption", "Always");
    }

    public String getReqReOpenOption() {
        return config("RequesterFeatures", "AllowToReopen", "true");
    }

    public String getReqCloseOption() {
        return config("RequesterFeatures", "AllowToClose", "true");
    }

    public String getOnholdOption() {
        return config("RequestReopen", "OnHoldToOpen", "false");
    }

    /** Days after closure during which a reply reopens the request. */
    public String getReOpenAgingConf() {
        return config("RequestReopen", "ReOpenDays", "0");
    }

    public String getStopTimer() {
        return config("StopTimer", "Enabled", "false");
    }

    public Long getStopTimerStatus() {
        String value = config("StopTimer", "Status", null);
        return value == null || value.isEmpty() ? null : Long.valueOf(value);
    }

    public void setStopTimerStatus(Long statusId) throws Exception {
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("Status", "StopTimer", statusId == null ? "" : statusId.toString());
    }

    public boolean isSignoffEnabled() {
        return Boolean.parseBoolean(config("Signoff", "Enabled", "false"));
    }

    public boolean isMandateApprovalComments() {
        return Boolean.parseBoolean(config("ApprovalAction", "MandateComments", "false"));
    }

    public boolean isHtmlEnabledForNotification() {
        return Boolean.parseBoolean(config("Notification", "HTMLEnabled", "true"));
    }

    public boolean isIntelligentNotificationEnabled() {
        return Boolean.parseBoolean(config("Notification", "IntelligentNotification", "false"));
    }

    public static boolean isUnapprovedRequesterEnabled() {
        return isMSPOrSCP();
    }

    public boolean showUnapprovedRequesterInfo() {
        return isUnapprovedRequesterEnabled();
    }

    public boolean showProjAssociationtoRequester() {
        return Boolean.parseBoolean(config("Projects", "ShowToRequester", "false"));
    }

    /** Whether the licence covers telephony (CTI). */
    public boolean isCTIEnabled() {
        return isModuleEnabled("CTI");
    }

    public boolean isPageScriptEnabled() {
        return Boolean.parseBoolean(config("PageScript", "Enabled", "true"));
    }

    public boolean isDynamicUserLoginEnabled() {
        return Boolean.parseBoolean(config("Login", "DynamicUserAddition", "false"));
    }

    /** Whether a custom trigger of the module may have no criteria. */
    public boolean isCustomTriggerEmptyCritAllowed(String module) {
        return Boolean.parseBoolean(config("CustomTrigger", "AllowEmptyCriteria_" + module, "false"));
    }

    public String getWeekStartDay() {
        return config("Calendar", "WeekStartDay", "Sunday");
    }

    /** The largest description (characters) the request accepts. */
    public int getDescriptionSize() {
        return Integer.parseInt(config("Request", "DescriptionSize", "250000"));
    }

    /** The largest attachment, in MB. */
    public String getFileAttachmentSize() {
        return config("Attachment", "MaxSize", "10");
    }

    public int getNumberOfDecimalPointsAllowed() {
        return Integer.parseInt(config("AdditionalFields", "DecimalPoints", "2"));
    }

    public String getDefaultCurrency() {
        return config("Currency", "Symbol", "$");
    }

    public String getSelectedLanguages() {
        return config("Localization", "SelectedLanguages", "{}");
    }

    /** Whether the installation runs with the integration plugin of the given product. */
    public String showLogo(String product, String parameter) {
        return config(product, parameter, "false");
    }

    public String getUIConfigurationPropertyValue(String property) {
        return "product.name".equals(property) ? "ServiceDesk" : config("UIConfiguration", property, null);
    }

    /** Whether outgoing mail is set up: a mail server (sdp.mail.smtp.host, this machine by default) not switched off. */
    public boolean isOutgoingMailConfigured() {
        String server = System.getProperty("sdp.mail.smtp.host", "localhost");
        return !server.isEmpty() && Boolean.parseBoolean(config("OutgoingMail", "Enabled", "true"));
    }

    // ---- system log --------------------------------------------------------------------------

    /** Adds a system log entry (ErrorLog): module, sub-module, message, cause, type (1 error), action. */
    public void populateSystemLog(String module, String subModule, String message, String cause, int type, long action) throws Exception {
        populateSystemLog(module, subModule, message, cause, type, (int) action, getUserId());
    }

    public void populateSystemLog(String module, String subModule, String message, String cause, int type, int action, Long ownerId) throws Exception {
        logger.log(type == 1 ? Level.WARNING : Level.INFO, "{0}/{1}: {2}", new Object[]{module, subModule, message});
        DataObject logDO = DataAccess.constructDataObject();
        Row row = new Row("ErrorLog");
        row.set("ERRORMODULE", module);
        row.set("SUBERRORMODULE", subModule);
        row.set("MESSAGE", message);
        row.set("PROBABLECAUSE", cause);
        row.set("TYPE", type == 1 ? "ERROR" : "INFO");
        row.set("ACTION", String.valueOf(action));
        row.set("OCCURREDTIME", System.currentTimeMillis());
        row.set("OWNERID", ownerId);
        row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
        logDO.addRow(row);
        DataAccess.add(logDO);
    }

    public void populateErrorLog(String module, String message, String cause) throws Exception {
        populateSystemLog(module, "", message, cause, 1, 1);
    }

    /** Rolls back the thread's transaction, logging the given message on failure. */
    public static void rollback(String failureMessage) {
        try {
            DataAccess.rollbackTransaction();
        } catch (Exception e) {
            logger.log(Level.SEVERE, failureMessage, e);
        }
    }

    // ---- messages on the request -------------------------------------------------------------

    private static void addMessage(HttpServletRequest request, String type, String message) {
        List messages = (List) request.getAttribute(type);
        if (messages == null) {
            messages = new ArrayList();
            request.setAttribute(type, messages);
        }
        messages.add(message);
    }

    public static void addFailureMessage(HttpServletRequest request, String message, boolean isError) {
        addMessage(request, isError ? "FailureMessages" : "WarningMessages", message);
    }

    public static void addSuccessMessage(HttpServletRequest request, String message) {
        addMessage(request, "SuccessMessages", message);
    }

    public static void addWarningMessage(HttpServletRequest request, String message) {
        addMessage(request, "WarningMessages", message);
    }

    /** Puts the message of the error code on the request as a failure. */
    public void handleException(int errorCode, HttpServletRequest request, Hashtable messages) {
        Object message = messages == null ? null : messages.get(String.valueOf(errorCode));
        if (message == null && messages != null) {
            message = messages.get("Default_Message");
        }
        addFailureMessage(request, message == null ? "Error code " + errorCode : message.toString(), true);
    }

    public String getI18nMessage(String key) {
        return SDResourceBundle.getDefaultLocaleResourceBundle().getString(key);
    }

    // ---- user preferences and recent items ---------------------------------------------------

    private static String preferenceCategory(Object accountId) {
        return "UserPreference_" + accountId;
    }

    /** The user's preference (kept in GlobalConfig per account), or null. */
    public String getUserPreference(Long accountId, String name) throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(name, preferenceCategory(accountId));
    }

    public String getUserPreference(HttpServletRequest request, String name) throws Exception {
        return getUserPreference(getAccountId(), name);
    }

    public void setUserPreference(Long accountId, String name, Object value) throws Exception {
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(name, preferenceCategory(accountId), value == null ? null : value.toString());
    }

    public void setUserPreference(HttpServletRequest request, String name, Object value) throws Exception {
        setUserPreference(getAccountId(), name, value);
    }

    /** Keeps the shown and hidden columns of a list view as the account's preference. */
    public void setColumnsListForView(String viewName, Long accountId, ArrayList shown, ArrayList hidden, HttpServletRequest request) throws Exception {
        setUserPreference(accountId, viewName + "_SHOW", new JSONArray(shown).toString());
        setUserPreference(accountId, viewName + "_HIDE", new JSONArray(hidden).toString());
    }

    /** Keeps the query of the list view on the session. */
    public void setToLocalCache(String key, SelectQuery query, HttpServletRequest request) {
        request.getSession().setAttribute(key, query);
    }

    /** Adds or refreshes the user's recent item. */
    public void updateRecentItems2Call(Long detailId, String module, Long userId, String url, String title, String image) throws Exception {
        DataAccess.delete(eq("RecentItems", "MODULENAME", module).and(eq("RecentItems", "DETAILID", detailId)).and(eq("RecentItems", "USERID", userId)));
        DataObject itemDO = DataAccess.constructDataObject();
        Row row = new Row("RecentItems");
        row.set("DETAILID", detailId);
        row.set("MODULENAME", module);
        row.set("DATE", System.currentTimeMillis());
        if (row.getColumns().contains("USERID")) {
            row.set("USERID", userId);
        }
        itemDO.addRow(row);
        DataAccess.add(itemDO);
    }

    /** Removes the recent items of the module for the given entities. */
    public void deleteRecentItems(String module, Long[] ids) throws Exception {
        if (ids == null || ids.length == 0) {
            return;
        }
        DataAccess.delete(eq("RecentItems", "MODULENAME", module).and(new Criteria(Column.getColumn("RecentItems", "DETAILID"), ids, QueryConstants.IN)));
    }

    public void deleteRecentItems(Long detailId, Long userId, String module) throws Exception {
        deleteRecentItems(module, new Long[]{detailId});
    }

    // ---- paths and URLs ----------------------------------------------------------------------

    public String getServerHomeDir() {
        return SDDataManager.getInstance().getRootDir();
    }

    public String getAttachmentPath() {
        return getServerHomeDir();
    }

    /** The path part that separates the helpdesk's files. */
    public String getPortalBasedPath() {
        Long helpdesk = MDHThreadLocal.getHelpdesk();
        return helpdesk == null ? "" : String.valueOf(helpdesk);
    }

    public String getScheme() {
        return System.getProperty("sdp.web.scheme", "http");
    }

    /** Host and port of the web client (sdp.web.host, default localhost:8080). */
    public String getSDWebUrl() {
        return System.getProperty("sdp.web.host", "localhost:8080");
    }

    /** Whether a callback URL may be called: only the service desk's own host. */
    public boolean isURLAllowed(String url) {
        try {
            URI uri = new URI(url);
            String host = uri.getHost();
            return host != null && (host.equalsIgnoreCase(getSDWebUrl().split(":")[0]) || "localhost".equalsIgnoreCase(host) || host.matches("127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}"));
        } catch (Exception e) {
            return false;
        }
    }

    // ---- formatting ------------------------------------------------------------------------------

    public String getDateFormatForUser(Long userId) {
        return config("DateFormat", "Default", DEFAULT_DATE_FORMAT);
    }

    /** The time formatted in the user's format, or the default text for none. */
    public static String getDateAsString(Long userId, Long time, String defaultText) {
        return getTimeAsString(userId, time, defaultText);
    }

    public static String getDateAsString(Long userId, Long time, String defaultText, boolean dateOnly) {
        if (time == null || time <= 0) {
            return defaultText;
        }
        if (!dateOnly) {
            return getTimeAsString(userId, time, defaultText);
        }
        return new SimpleDateFormat(getInstance().getDateFormatForUser(userId).split(" ")[0]).format(new Date(time));
    }

    public static String getTimeAsString(Long userId, Long time, String defaultText) {
        if (time == null || time <= 0) {
            return defaultText;
        }
        return new SimpleDateFormat(getInstance().getDateFormatForUser(userId)).format(new Date(time));
    }

    public static String getTimeAsString(Long userId, Long time, String defaultText, String format) {
        if (time == null || time <= 0) {
            return defaultText;
        }
        return new SimpleDateFormat(format == null ? getInstance().getDateFormatForUser(userId) : format).format(new Date(time));
    }

    public static String getTimeAsString(long time, String format) {
        return new SimpleDateFormat(format).format(new Date(time));
    }

    public static String getTimeOnlyAsString(Long userId, long time, String defaultText) {
        return time <= 0 ? defaultText : new SimpleDateFormat("hh:mm a").format(new Date(time));
    }

    public String getFormattedTimeValue(long userId, long time) {
        return getTimeAsString(userId, time, "");
    }

    public String convertLongToDate(long time) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
    }

    /** The time of a date text in the given format, or null when it does not parse. */
    public static Long getDateStringAsLong(Long userId, String value, String format) {
        try {
            return new SimpleDateFormat(format).parse(value).getTime();
        } catch (Exception e) {
            logger.log(Level.FINE, "Not a date: " + value, e);
            return null;
        }
    }

    public static String getDouble2DecStr(Double value) {
        return value == null ? null : new DecimalFormat("0.00").format(value);
    }

    public String getNumberInDecimalFormat(double value) {
        return new DecimalFormat("0.##########").format(value);
    }

    /** The text of HTML with the tags removed and entities decoded. */
    public String getHTMLStrippedValue(String html) {
        if (html == null) {
            return null;
        }
        String text = html.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("(?i)</p>", "\n").replaceAll("<[^>]*>", "");
        return text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&").trim();
    }

    /** Plain text made fit for an HTML area: line breaks as br. */
    public String getModifiedDescForHTMLArea(String text) {
        return text == null ? null : text.replace("\r\n", "\n").replace("\n", "<br>");
    }

    public boolean validateEmailID(String mailId) {
        return mailId != null && EMAIL.matcher(mailId.trim()).matches();
    }

    // ---- collections -----------------------------------------------------------------------------

    /** The entries of a map as CommonListForm (id/name) items. */
    public static ArrayList getAsArrayList(Map map) {
        ArrayList list = new ArrayList();
        if (map != null) {
            for (Object key : map.keySet()) {
                CommonListForm form = new CommonListForm();
                form.setId(key == null ? null : key.toString());
                form.setName(map.get(key) == null ? null : map.get(key).toString());
                list.add(form);
            }
        }
        return list;
    }

    /** Puts the map's entries as a list on the request under the given name. */
    public static void getAsArrayList(Map map, HttpServletRequest request, String attributeName) {
        request.setAttribute(attributeName, getAsArrayList(map));
    }

    /** The map's entries as a list, sorted by name if asked, also put on the request when one is given. */
    public static ArrayList getAsArrayList(Map map, HttpServletRequest request, String attributeName, boolean sortByName) {
        ArrayList list = getAsArrayList(map);
        if (sortByName) {
            list.sort((a, b) -> String.valueOf(((CommonListForm) a).getName()).compareToIgnoreCase(String.valueOf(((CommonListForm) b).getName())));
        }
        if (request != null) {
            request.setAttribute(attributeName, list);
        }
        return list;
    }

    public static Vector getValuesVector(Hashtable table) {
        return table == null ? new Vector() : new Vector(table.values());
    }

    /** Yes and No as list items (true/false). */
    public ArrayList getYesNoCommonListForm() {
        LinkedHashMap map = new LinkedHashMap();
        map.put("true", SDResourceBundle.getDefaultLocaleResourceBundle().getString("sdp.common.yes"));
        map.put("false", SDResourceBundle.getDefaultLocaleResourceBundle().getString("sdp.common.no"));
        return getAsArrayList(map);
    }

    /** The map with keys and values swapped (sorted when the map is). */
    public Map reverseMap(Map map) {
        Map reversed = map instanceof java.util.SortedMap ? new java.util.TreeMap() : new LinkedHashMap();
        for (Object key : map.keySet()) {
            reversed.put(map.get(key), key);
        }
        return reversed;
    }

    public Long getKeyByValue(Map map, String value) {
        for (Object key : map.keySet()) {
            Object v = map.get(key);
            if (v != null && v.toString().equals(value)) {
                return key instanceof Long ? (Long) key : Long.valueOf(key.toString());
            }
        }
        return null;
    }

    public boolean isValueContainsInJSONArray(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /** A copy of a JSON object of JSON objects with the inner objects' "name" as keys. */
    public JSONObject convertJsontoJson2(JSONObject original) throws Exception {
        JSONObject converted = new JSONObject();
        for (String key : original.keySet()) {
            Object value = original.get(key);
            if (value instanceof JSONObject && ((JSONObject) value).has("name")) {
                converted.put(((JSONObject) value).getString("name"), value);
            } else {
                converted.put(key, value);
            }
        }
        return converted;
    }

    /** Modules of the v3 API that widgets can show: [{id, name, display_name}]. */
    public JSONArray getModulesJson(Object helpdeskId, boolean onlyLicensed) throws Exception {
        JSONArray modules = new JSONArray();
        SDResourceBundle bundle = SDResourceBundle.getDefaultLocaleResourceBundle();
        String[][] all = {{"request", "Requests"}, {"problem", "ProblemModule"}, {"change", "ChangeModule"}, {"release", "Releases"}, {"project", "Projects"}, {"solution", "Solutions"}};
        for (String[] module : all) {
            if ("request".equals(module[0]) || "solution".equals(module[0]) || !onlyLicensed || isModuleEnabled(module[1])) {
                modules.put(new JSONObject().put("id", module[0]).put("name", module[0]).put("display_name", bundle.getString("sdp.module." + module[0])));
            }
        }
        return modules;
    }

    /** Search options for users: by name, login name, e-mail address and employee id. */
    public JSONArray getUserSearchOptions() {
        return new JSONArray().put("name").put("login_name").put("email_id").put("employee_id");
    }

    /** The module name of an additional-field table ("WorkOrder_Fields" gives "WorkOrder"). */
    public String getZRModuleName(String udfTable) {
        return udfTable == null ? null : udfTable.replaceAll("_Fields$", "").replaceAll("_Multi$", "");
    }

    // ---- additional fields, CIs and services -------------------------------------------------

    /** The additional fields (ColumnAliases) of the table; all tables for null. */
    public DataObject getUDFDO(String tableName) throws Exception {
        Criteria criteria = eq("ColumnAliases", "IS_UDF", Boolean.TRUE);
        if (tableName != null) {
            criteria = criteria.and(eq("ColumnAliases", "TABLENAME", tableName));
        }
        return DataAccess.get("ColumnAliases", criteria);
    }

    /** Column name to label of the table's additional fields. */
    public Map getUserDefinedFieldsAsMap(String tableName) throws Exception {
        Map fields = new LinkedHashMap();
        Iterator rows = getUDFDO(tableName).getRows("ColumnAliases");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            fields.put(row.get("COLUMNNAME"), row.get("ALIASNAME"));
        }
        return fields;
    }

    /** CIs of the given services (the services' own CIs). */
    public ArrayList<Long> getCIIDsForServices(ArrayList serviceIds) throws Exception {
        ArrayList<Long> ids = new ArrayList<Long>();
        for (Object id : serviceIds) {
            ids.add(Long.valueOf(id.toString()));
        }
        return ids;
    }

    /** Services of the given CIs. */
    public ArrayList getServiceIDsForCIs(ArrayList ciIds) throws Exception {
        return new ArrayList(ciIds);
    }

    /** A query for users whose name or login contains the search term. */
    public SelectQuery getUsersQuery(String searchTerm, int start, int count, Object siteIds, Object excludeIds, boolean technicianOnly, Object deptIds, List<String> searchOptions, boolean activeOnly) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SDUser"));
        query.addSelectColumn(Column.getColumn("SDUser", "*"));
        Criteria criteria = null;
        if (searchTerm != null && !searchTerm.isEmpty()) {
            criteria = new Criteria(Column.getColumn("SDUser", "FIRSTNAME"), searchTerm, QueryConstants.CONTAINS, false)
                    .or(usersIn("AaaLogin", "USER_ID", new Criteria(Column.getColumn("AaaLogin", "NAME"), searchTerm, QueryConstants.CONTAINS, false)));
        }
        if (activeOnly) {
            Criteria active = eq("SDUser", "STATUS", "ACTIVE");
            criteria = criteria == null ? active : criteria.and(active);
        }
        Criteria[] filters = {technicianOnly ? usersIn("PortalTechnicians", "USERID", null) : null,
                siteIds == null ? null : usersIn("UserSiteMapping", "USERID", new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteIds, QueryConstants.IN)),
                deptIds == null ? null : usersIn("UserDepartment", "USERID", new Criteria(Column.getColumn("UserDepartment", "DEPTID"), deptIds, QueryConstants.IN)),
                excludeIds == null ? null : new Criteria(Column.getColumn("SDUser", "USERID"), excludeIds, QueryConstants.NOT_IN)};
        for (Criteria filter : filters) {
            criteria = filter == null ? criteria : criteria == null ? filter : criteria.and(filter);
        }
        query.setCriteria(criteria);
        if (count > 0) {
            query.setRange(new com.adventnet.ds.query.Range(start, count));
        }
        return query;
    }

    /** A maximum of the column, for grouped queries. */
    public Column addMaxAggregateFunction(Column column) {
        Column max = column.maximum();
        max.setColumnAlias(column.getColumnName());
        return max;
    }

    // ---- helpers -----------------------------------------------------------------------------

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /** Users whose id is in the user column of the table's rows that meet the criteria. */
    private static Criteria usersIn(String table, String userColumn, Criteria criteria) {
        SelectQuery users = new SelectQueryImpl(Table.getTable(table));
        users.addSelectColumn(Column.getColumn(table, userColumn));
        users.setCriteria(criteria);
        return new Criteria(Column.getColumn("SDUser", "USERID"), new com.adventnet.ds.query.DerivedColumn(userColumn, users), QueryConstants.IN);
    }
}
