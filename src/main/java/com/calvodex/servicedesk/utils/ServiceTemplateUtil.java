/*
 * Extends WOTemplateUtil to add service-catalog features to template and work order handling:
 * approvers for each approval stage, service-specific user-defined fields, service cost and SLA
 * associations. Approver data is read through layered caches that CacheUtil ties to the tables
 * they were built from: a DataObject keyed by getModifiedCacheKey, the SERVICE_APPROVERS map, and
 * per-stage lists keyed "serviceID_stageId". Several overrides read the current service id from
 * SDPThreadLocal under "SERVICEID", so callers set it before asking for fields, the work order
 * query or the UDF filter; getWorkOrderSQL and addUDFQuerytoFetchList throw when it is absent.
 * Approver additions are only staged as rows in the template DataObject the caller passes in,
 * while approver removals are deleted from the database at once.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Obtained through getInstance, which may return a subclass registered under SERVICETEMPLATE_UTIL;
 * the public hooks near the end, such as getServiceTemplateSLAAssociationsForMSP, filterReqAccUgs
 * and getModifiedCacheKey, are plain instance methods that such a class can override.
 */
public class ServiceTemplateUtil extends WOTemplateUtil {

    /**
     * Set once by getInstance and then shared by every caller of getInstance.
     */
    private static ServiceTemplateUtil stUtil = null;
    private static Logger logger = Logger.getLogger(ServiceTemplateUtil.class.getName());

    public static final int RESOURCEVIEW_RELATIVE = 1;
    public static final int RESOURCEVIEW_GRID = 2;

    /**
     * Synchronized so that concurrent first calls create a single instance. It prefers the
     * implementation ServiceDeskUtil returns for the key SERVICETEMPLATE_UTIL, cast to this type,
     * and builds a plain ServiceTemplateUtil only when that lookup yields null.
     * ServiceDeskUtil.getInstance() runs first so its singleton exists before getUtilClassInstance
     * is called on it.
     */
    public static synchronized ServiceTemplateUtil getInstance() throws Exception {
        if (stUtil == null) {
            ServiceDeskUtil.getInstance();
            stUtil = (ServiceTemplateUtil) ServiceDeskUtil.getUtilClassInstance("SERVICETEMPLATE_UTIL", null);
            if (stUtil == null) {
                stUtil = new ServiceTemplateUtil();
            }
        }
        return stUtil;
    }

    /**
     * Looks up the template id by the fixed name "Default Service Item" through the inherited
     * getTemplateId.
     */
    public Long getDefaultServiceItemID() throws Exception {
        return getTemplateId("Default Service Item");
    }

    /**
     * Inserts one SRApproverDetails row at once through ResourcesUtil. It does not check whether
     * the user already has such a row, so repeated calls try to add another row each time.
     */
    public static void addApproverDetails(Long userID, Double costLimit, Long costCenterID, boolean appStatus, String desc) throws Exception {
        Long uid = userID;
        Double cLimit = costLimit;
        Long ccID = costCenterID;
        boolean appStat = appStatus;
        String d = desc;
        DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
        Row row = new Row("SRApproverDetails");
        row.set("APPROVER", uid);
        row.set("COSTLIMITUPTO", cLimit);
        row.set("CCID", ccID);
        row.set("APPROVERSTATUS", appStat);
        row.set("DESCRIPTION", d);
        dobj.addRow(row);
        ResourcesUtil.getInstance().add(dobj);
    }

    /**
     * Removes users as service approvers in two steps. First it deletes their SRApproverDetails
     * rows, then their EscalateToN rows under every escalate id referenced by
     * ServiceApproverMapping, which drops them from every stage of every service. An empty list
     * throws before anything is deleted.
     */
    public static void deleteApproverDetails(List<Long> users) throws Exception {
        logger.log(Level.FINE, "in deleteApproverDetails for users {0}", users);
        if (users.isEmpty()) {
            throw new Exception("No Users selected to delete!!!");
        }
        Criteria criteria = new Criteria(Column.getColumn("SRApproverDetails", "APPROVER"), users.toArray(), QueryConstants.IN);
        logger.log(Level.FINE, "deleteApproverDetails >>> deltion criteria is {0}", criteria);
        ResourcesUtil.getInstance().delete(criteria);
        // Reads every mapping row, across all services and stages, only to collect their escalate
        // ids.
        SelectQuery serviceApproverSelect = new SelectQueryImpl(Table.getTable("ServiceApproverMapping"));
        serviceApproverSelect.addSelectColumn(Column.getColumn("ServiceApproverMapping", "SERVICEAPPROVERID"));
        serviceApproverSelect.addSelectColumn(Column.getColumn("ServiceApproverMapping", "ESCALATETOID"));
        DataObject escalateToIdsData = DataAccessUtil.getInstance().get(serviceApproverSelect);
        ArrayList<Long> escalateToIds = new ArrayList<Long>();
        Iterator it = escalateToIdsData.getRows("ServiceApproverMapping");
        while (it.hasNext()) {
            Row r = (Row) it.next();
            escalateToIds.add((Long) r.get("ESCALATETOID"));
        }
        // With no mappings there are no stage approver rows to clear, and returning here also
        // avoids building an IN criteria from an empty array.
        if(escalateToIds.size() == 0) {
            return;
        }
        // Both IN lists are combined with AND, so only EscalateToN rows that belong to a mapped
        // stage and name one of the given users are deleted. Role entries carry ORGROLEID instead
        // of USERID, so they do not match and stay.
        Criteria delCriteria = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToIds.toArray(), QueryConstants.IN);
        delCriteria = delCriteria.and(new Criteria(Column.getColumn("EscalateToN", "USERID"), users.toArray(), QueryConstants.IN));
        ResourcesUtil.getInstance().delete(delCriteria);
    }
    
    /**
     * Returns true when at least one SRApproverDetails row names the user. All columns are
     * selected, although only the presence of a row is checked.
     */
    public static boolean isServiceApprover(Long approver) throws Exception{
        boolean isApprover = false;
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SRApproverDetails"));
        sq.addSelectColumn(Column.getColumn("SRApproverDetails", "*"));
        Criteria cri = new Criteria(Column.getColumn("SRApproverDetails", "APPROVER"),approver,QueryConstants.EQUAL);
        sq.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        if(!dObj.isEmpty() && dObj.containsTable("SRApproverDetails")){
            isApprover = true;
        }
        return isApprover;
    }

    /**
     * Builds the same query as the one-argument overload, passing a null approver id.
     */
    public SelectQuery getServiceApproverSQL() throws Exception {
         return getServiceApproverSQL(null);
    }

     /**
      * Builds, without running it, the approver query: SRApproverDetails is inner-joined to
      * AaaUser, so only users with an approver row appear, then left-joined to contact info,
      * SDUser and department. getServiceApproverDOFromCache, getServiceApprovers and the methods
      * built on them all share this query.
      */
     public SelectQuery getServiceApproverSQL(Long approverId) throws Exception {
        SelectQuery sq = null;
        sq = new SelectQueryImpl(Table.getTable("SRApproverDetails"));
        Join joinAaaUser = new Join("SRApproverDetails", "AaaUser", new String[]{"APPROVER"}, new String[]{"USER_ID"}, Join.INNER_JOIN);
        Join joinUserContact = new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
        Join joinContactInfo = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN);
        Join joinSDUser = new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN);
        Join joinUserDept = new Join("AaaUser", "UserDepartment", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN);
        Join joinDept = new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.LEFT_JOIN);
        sq.addJoin(joinAaaUser);
        sq.addJoin(joinUserContact);
        sq.addJoin(joinContactInfo);
        sq.addJoin(joinSDUser);
        sq.addJoin(joinUserDept);
        sq.addJoin(joinDept);
        // The test on SDUser.STATUS also drops users with no SDUser row, because a null status
        // never equals ACTIVE, so that left join acts as an inner one. The MDHSettings user
        // criteria for AaaUser is then ANDed on.
        Criteria cr = new Criteria(Column.getColumn("SDUser", "STATUS"),"ACTIVE", QueryConstants.EQUAL);
        cr = cr.and(MDHSettings.getInstance().getUserCriteria("AaaUser"));
        sq.setCriteria(cr);
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
        sq.addSelectColumn(Column.getColumn("UserDepartment", "USERID"));
        sq.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
        // Sorts ascending by first name. getServiceApprovers keeps this order, because its
        // LinkedHashMap preserves insertion order.
        sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), Boolean.TRUE));
        return sq;
     }
     
     /**
      * Returns the approver DataObject cached under getModifiedCacheKey(). On a cache miss it runs
      * getServiceApproverSQL and caches the result, with the table list marking the tables the
      * entry depends on. When the lookup or query throws, the exception is logged and whatever was
      * fetched so far is returned; that may be null, and callers here dereference the result
      * directly.
      */
     public DataObject getServiceApproverDOFromCache(){
         DataObject servApproverDo = null;
        ArrayList<String> tableName = new ArrayList<String>();
        tableName.add("AaaUser");
		tableName.add("AaaUserContactInfo");
        tableName.add("SRApproverDetails");
		tableName.add("AaaUserContactInfo");
        tableName.add("AaaContactInfo");
        try{
            String modifiedCacheKey = getModifiedCacheKey();
            servApproverDo = (DataObject) CacheUtil.getFromCache(modifiedCacheKey, tableName, Boolean.FALSE);
            if (servApproverDo == null) {
                SelectQuery servApproverSQ = getServiceApproverSQL();
                servApproverDo = DataAccessUtil.getInstance().get(servApproverSQ);
                CacheUtil.addToCache(modifiedCacheKey, servApproverDo, tableName);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return servApproverDo;
     }

     /**
      * Finds the approver's AaaUser row in the cached DataObject and returns id and name as
      * strings, plus email_id. email_id is JSON null when no contact row or address is found.
      * Returns null when the user is not among the cached approvers, for example a user whose
      * SDUser status is not ACTIVE.
      */
     public JSONObject getApproverIdForAPI(Long approverId, Boolean selectAll) throws Exception {
        Criteria filterCriteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), approverId, QueryConstants.EQUAL);
        DataObject approverDO = getServiceApproverDOFromCache();
        Row approverRow = approverDO.getRow("AaaUser", filterCriteria);
        if (approverRow != null) {
            // resolve the contact info row that belongs to this approver
            Criteria contactCriteria = new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), approverId, QueryConstants.EQUAL);
            // AaaUserContactInfo links the user to a CONTACTINFO_ID, and that id keys the
            // AaaContactInfo row holding EMAILID; two lookups are needed because the email is not
            // stored on the user row.
            Object contactInfoId = approverDO.getValue("AaaUserContactInfo", "CONTACTINFO_ID", contactCriteria);
            Row approverEmailRow = approverDO.getRow("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactInfoId, QueryConstants.EQUAL));
            JSONObject userJSON = new JSONObject()
                .put("id", approverRow.get("USER_ID").toString())
                .put("name", approverRow.get("FIRST_NAME").toString())
                .put("email_id", (approverEmailRow == null || approverEmailRow.get("EMAILID") == null) ? JSONObject.NULL : approverEmailRow.get("EMAILID").toString()
            );
            return userJSON;
        }
        return null;
     }
    
     /**
      * Resolves an approver reference from API JSON in priority order: a numeric id, otherwise
      * email_id mapped to a user id, otherwise name matched against FIRST_NAME. The id is returned
      * only when that user is in the cached approver DataObject, so an existing user who is not a
      * service approver yields null. A JSON object with none of the three keys also yields null.
      */
     public Long validateAndGetApproverIdForAPI(JSONObject approverJSON) throws Exception {
        Criteria filterCriteria = null;
        // -1 marks an absent or non-numeric id. For example, {"email_id":"..."} with no id gives
        // -1 and falls through to the email branch.
        Long userId = approverJSON.optLong("id", -1L);
        String userEmail = approverJSON.optString("email_id", null);
        if (!userId.equals(-1L)) {
            filterCriteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);
        }
        else if (userEmail != null) {
            userId = ServiceDeskUtil.getInstance().getUserIdForMail(userEmail);
            filterCriteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);
        }
        else {
            String userName = approverJSON.optString("name", null);
            if (userName != null) {
                filterCriteria = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), userName, QueryConstants.EQUAL, false);
            }
        }
        // The cached DataObject is fetched even when no criteria was built; the null check below
        // then skips the lookup.
        DataObject approverDO = getServiceApproverDOFromCache();
        if (filterCriteria != null) {
            Row approverRow = approverDO.getRow("AaaUser", filterCriteria);
            if (approverRow != null) {
                return (Long) approverRow.get("USER_ID");
            }
        }
        return null;
     }


    /**
     * Builds an unmodifiable map from user id to USER_ID, FIRST_NAME, EMAILID and DEPTNAME, in
     * first-name order, and caches it under SERVICE_APPROVERS. It runs the approver query over its
     * own JDBC connection as a DataSet rather than loading a DataObject. The cache entry is tied
     * to the six listed tables, so a change in any of them forces a rebuild.
     */
    @SuppressWarnings("unchecked")
    public Map<Long, Map<String, Object>> getServiceApprovers() throws Exception {
        List<String> cachedTables = new ArrayList<String>(6);
        cachedTables.add("SRApproverDetails");
        cachedTables.add("AaaUser");
        cachedTables.add("AaaUserContactInfo");
        cachedTables.add("AaaContactInfo");
        cachedTables.add("UserDepartment");
        cachedTables.add("DepartmentDefinition");
        Map<Long, Map<String, Object>> serviceApprDetails = (Map<Long, Map<String, Object>>) CacheUtil.getFromCache("SERVICE_APPROVERS", null, cachedTables, false);
        if (serviceApprDetails == null) {
            long start = System.currentTimeMillis();
            Connection conn = null;
            DataSet serviceApprsDs = null;
            try {
                // The joins can return several rows for one user, for instance one per department.
                // availableUsers keeps the details from the first row seen for each user and
                // reuses that map for later rows, so a user in departments A then B is listed with
                // A only.
                Map<Long, Map<String,Object>> availableUsers = new HashMap<Long, Map<String,Object>>();
                serviceApprDetails = new LinkedHashMap<Long, Map<String, Object>>();
                
                conn = DBUtilities.getInstance().getConnection("Build up service approvers and their details cache");
                SelectQuery query = getServiceApproverSQL();
                // The MDHSettings helpdesk criteria is applied to the finished query before it
                // runs, narrowing the rows beyond getServiceApproverSQL's own filter.
                MDHSettings.getInstance().updateHelpdeskCriteria(query);
                serviceApprsDs = RelationalAPI.getInstance().executeQuery(query, conn);
                while (serviceApprsDs.next()) {
                    Long userId = serviceApprsDs.getAsLong("USER_ID");
                    Map<String, Object> userDetails = availableUsers.get(userId);
                    if(userDetails == null) {
                        Object userName = serviceApprsDs.getValue("FIRST_NAME");
                        Object email = serviceApprsDs.getValue("EMAILID");
                        Object deptName = serviceApprsDs.getValue("DEPTNAME");
                        userDetails = new HashMap<String, Object>();
                        userDetails.put("USER_ID", userId);
                        userDetails.put("FIRST_NAME", userName);
                        userDetails.put("EMAILID", email);
                        userDetails.put("DEPTNAME", deptName);
                        availableUsers.put(userId, userDetails);
                    }
                    // Putting an existing key again into a LinkedHashMap leaves its position
                    // unchanged, so duplicate rows do not disturb the first-name order.
                    serviceApprDetails.put(userId, userDetails);
                }
                // The map is wrapped unmodifiable before caching because every later caller
                // receives this same instance.
                serviceApprDetails = Collections.unmodifiableMap(serviceApprDetails);
                CacheUtil.addToCache("SERVICE_APPROVERS", serviceApprDetails, cachedTables);
            } finally {
                DBUtilities.closeQuietly(serviceApprsDs);
                DBUtilities.closeQuietly(conn);
            }
            // Reached only on a cache miss; logs the build time in milliseconds at WARNING.
            logger.log(Level.WARNING, "Time taken to build up SERVICE_APPROVERS cache : {0} ms", (System.currentTimeMillis() - start));
        }
        return serviceApprDetails;
    }

    /**
     * Returns display entries keyed first by organisation role ("<roleId>_orgRoleId") and then by
     * approver user id string. Each entry holds NAME and an EMAIL text made of bracketed extras.
     * Errors are logged and the entries built so far are returned, so the map may be partial or
     * empty.
     */
    @SuppressWarnings("unchecked")
    public LinkedHashMap<String, Map<String, String>> getServiceApproverDetails() throws Exception {

        RoleUtils roleUtil = RoleUtils.getInstance();
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        Set<String> allowedUserFields = UserAPIUtil.getInstance().getAllowedAPIKeys();
        LinkedHashMap<String, Map<String, String>> approversList = new LinkedHashMap<String, Map<String, String>>();
        try {
            Long requesterId = sdUtil.getUserId();
            DataObject orgRolesDO = getOrgRoles();
            Iterator<Row> orgRoleItr = orgRolesDO.getRows("OrgRoles");
            while (orgRoleItr.hasNext()) {
                Row orgRoleRow = orgRoleItr.next();
                Long roleId = (Long) orgRoleRow.get("ORGROLEID");
                String roleName = (String) orgRoleRow.get("ORGROLENAME");
                String roleDetails = "";
                // Role users are resolved and described only when the current user is a requester;
                // for other user types each role's EMAIL text stays empty.
                if ("Requester".equalsIgnoreCase(sdUtil.getUserType())) {
                    String associatedEntity = (String) orgRoleRow.get("ASSOCIATEDENTITY");
                    List<Map<String, Object>> orgRoleUsers = roleUtil.getAssociatedUsers(roleId, roleName, associatedEntity, requesterId);
                    if (orgRoleUsers != null) {
                        for (Map<String, Object> userDetails : orgRoleUsers) {
                            String userName = (String) userDetails.get("FIRST_NAME");
                            String email = (String) userDetails.get("EMAILID");
                            String deptName = (String) userDetails.get("DEPTNAME");
                            // roleDetails is reassigned for each user, so when a role resolves to
                            // several users only the last one's text is kept. For example, users
                            // Ann then Bob give " [Bob]" followed by Bob's allowed extras.
                            roleDetails = " [" + userName + "]";
                            // The email is shown only when it is non-empty and email_id is among
                            // the allowed API keys. The department is shown only when present and
                            // department is allowed.
                            if(email != null && !"".equals(email) && allowedUserFields.contains("email_id")){
                                roleDetails += (" [" + email + "]");
                            }
                            if(deptName != null && allowedUserFields.contains("department")){
                                roleDetails += (" [" + deptName + "]");
                            }
                        }
                    }
                }
                Map<String, String> role = new HashMap<String, String>(2);
                role.put("NAME", roleName);
                role.put("EMAIL", roleDetails);
                // For example, role id 3 becomes "3_orgRoleId", the same form that
                // addServiceApprovers, removeServiceApprovers and getApproversForService use for
                // role approvers.
                approversList.put(roleId + "_orgRoleId", role);
            }

            String cacheName = "SERVICE_APPROVERS_INFO";
            // Requesters who lack either email_id or department in the allowed keys read and write
            // SERVICE_APPROVERS_INFO_RESTRICTED instead of SERVICE_APPROVERS_INFO. The two text
            // variants are therefore cached apart.
            if(ServiceDeskUtil.getInstance().isLoggedInUserRequester() && (!(allowedUserFields.contains("email_id")) || !(allowedUserFields.contains("department")))){
                cacheName = "SERVICE_APPROVERS_INFO_RESTRICTED";
            }
            List<String> cachedTables = new ArrayList<String>(6);
            cachedTables.add("SRApproverDetails");
            cachedTables.add("AaaUser");
            cachedTables.add("AaaUserContactInfo");
            cachedTables.add("AaaContactInfo");
            cachedTables.add("UserDepartment");
            cachedTables.add("DepartmentDefinition");
            // The restricted entry also depends on UserFieldSettings, so a change there
            // invalidates it.
            if("SERVICE_APPROVERS_INFO_RESTRICTED".equals(cacheName)) {
                cachedTables.add("UserFieldSettings");
            }
            Map<String, Map<String,String>> serviceApprsInfo = (Map<String, Map<String,String>>) CacheUtil.getFromCache(cacheName, null, cachedTables, false);
            if (serviceApprsInfo == null) {
                serviceApprsInfo = new LinkedHashMap<String, Map<String,String>>();
                Map<Long, Map<String, Object>> serviceApprovers = getServiceApprovers();
                for(Map<String, Object> serviceApprover : serviceApprovers.values()) {
                    Object userId = serviceApprover.get("USER_ID");
                    String userName = (String) serviceApprover.get("FIRST_NAME");
                    String email = (String) serviceApprover.get("EMAILID");
                    String deptName = (String) serviceApprover.get("DEPTNAME");
                    String details = "";
                    // Unlike the role entries, NAME here holds the user's name and EMAIL holds
                    // only the bracketed extras, for example " [email] [department]", or "" when
                    // neither is shown.
                    if(email != null && !"".equals(email) && allowedUserFields.contains("email_id")){
                        details = (" [" + email + "]");
                    }
                    if(deptName != null && allowedUserFields.contains("department")){
                        details += (" [" + deptName + "]");
                    }
                    Map<String, String> approver = new HashMap<String, String>(2);
                    approver.put("NAME", userName);
                    approver.put("EMAIL", details);
                    // Keys are the user id as a string, matching the plain user entries in the
                    // per-stage approver lists.
                    serviceApprsInfo.put(userId.toString(), approver);
                }
                serviceApprsInfo = Collections.unmodifiableMap(serviceApprsInfo);
                CacheUtil.addToCache(cacheName, serviceApprsInfo, cachedTables);
            }
            // Role entries were inserted first, so roles come before users in the returned
            // LinkedHashMap. A user key cannot collide with a role key, because role keys end in
            // _orgRoleId.
            approversList.putAll(serviceApprsInfo);

            logger.log(Level.FINE, "Service Approvers Details: {0} ", approversList);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception fetching service approver details", e);
        }

        return approversList;
    }

    /**
     * <p>
     * Returns service approvers list for a particular service and approval stage.
     *
     * @param serviceID
     * @param stageId
     * @return String List
     * @throws Exception
     */
    public List<String> getApproversForService(Long serviceID, int stageId) throws Exception {
        // Cache entries are keyed "<serviceID>_<stageId>"; for example, service 301 stage 2 is
        // "301_2". Each holds user id strings and "<roleId>_orgRoleId" strings. A miss is checked
        // once without the lock and again inside synchronized(this), so a caller that waited on
        // the lock finds the lists the first caller stored instead of querying again.
        HashMap<String, List<String>> approversServiceStages = (HashMap<String, List<String>>) CacheUtil.getFromCache("APPROVERS_SERVICE_STAGES_LIST");
        if (approversServiceStages == null || !approversServiceStages.containsKey(serviceID + "_" + stageId)) {
            synchronized (this) {
                approversServiceStages = (HashMap<String, List<String>>) CacheUtil.getFromCache("APPROVERS_SERVICE_STAGES_LIST");
                if (approversServiceStages == null || !approversServiceStages.containsKey(serviceID + "_" + stageId)) {
                    if (approversServiceStages == null) {
                        approversServiceStages = new HashMap<String, List<String>>();
                    } else {
                        // Works on a copy rather than the cached map, so readers already holding
                        // the cached instance never see it change while it is filled.
                        approversServiceStages = new HashMap<String, List<String>>(approversServiceStages);
                    }
                    
                    // One list is built for every stage from 1 to MaxAllowedApprovalLevels, not
                    // only for the requested stage. With a limit of 3 and service 301, the keys
                    // 301_1, 301_2 and 301_3 are all stored.
                    int maxStages = GlobalConfigUtil.getInstance().getGlobalConfigValueAsInt("MaxAllowedApprovalLevels", "ApprovalRestriction");
                    String escMedCol[] = {"ESCALATETOID"};
                    SelectQuery sql = new SelectQueryImpl(Table.getTable("ServiceApproverMapping"));
                    Join joinMediator = new Join("ServiceApproverMapping", "EscalateToMediator", escMedCol, escMedCol, Join.INNER_JOIN);
                    Join joinEtoN = new Join("EscalateToMediator", "EscalateToN", escMedCol, new String[]{"ESCALATETOID"}, Join.INNER_JOIN);
                    sql.addJoin(joinMediator);
                    sql.addJoin(joinEtoN);
                    Criteria serviceCr = new Criteria(Column.getColumn("ServiceApproverMapping", "SERVICETEMPLATEID"), serviceID, QueryConstants.EQUAL);
                    sql.setCriteria(serviceCr);
                    sql.addSelectColumn(Column.getColumn("ServiceApproverMapping", "SERVICEAPPROVERID"));
                    sql.addSelectColumn(Column.getColumn("ServiceApproverMapping", "ESCALATETOID"));
                    sql.addSelectColumn(Column.getColumn("ServiceApproverMapping", "STAGEID"));
                    sql.addSelectColumn(Column.getColumn("EscalateToMediator", "ESCALATETOID"));
                    sql.addSelectColumn(Column.getColumn("EscalateToN", "*"));
                    // A single query fetches every stage's mapping and approver rows for the
                    // service; the loop below then splits them by STAGEID in memory.
                    DataObject srapDO = DataAccessUtil.getInstance().get(sql);
                    for(int stageIndex = 1; stageIndex <= maxStages; stageIndex++) {
                        List<String> approversForService = new ArrayList<String>(5);
                        Row mappingRow = srapDO.getRow("ServiceApproverMapping", new Criteria(Column.getColumn("ServiceApproverMapping", "STAGEID"), Long.valueOf(stageIndex), QueryConstants.EQUAL));
                        // A stage with no mapping row still gets an empty list. That marks it as
                        // loaded, so the method returns an empty list for it rather than null.
                        if(mappingRow != null) {
                            Iterator approversIter = srapDO.getRows("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), mappingRow.getLong("ESCALATETOID"), QueryConstants.EQUAL));
                            while(approversIter.hasNext()) {
                                Row row = (Row) approversIter.next();
                                // Each EscalateToN row names either a user or an org role; a row
                                // with USERID null is read as a role and given the _orgRoleId
                                // suffix.
                                if (row.get("USERID") != null) {
                                    approversForService.add(((Long)row.get("USERID")).toString());
                                }
                                else {
                                    approversForService.add(((Long)row.get("ORGROLEID")).toString() + "_orgRoleId");
                                }
                            }
                        }
                        approversServiceStages.put(serviceID + "_" + stageIndex, approversForService);
                    }
                    ArrayList<String> tablesList = new ArrayList<String>();
                    tablesList.add("EscalateToMediator");
                    tablesList.add("ServiceApproverMapping");
                    tablesList.add("EscalateToN");
                    // The new keys are added to a copy of the map read from the cache, and the copy
                    // is stored under the same key. Entries for other services that were already in
                    // it are kept.
                    CacheUtil.addToCache("APPROVERS_SERVICE_STAGES_LIST", approversServiceStages, tablesList);
                }
            }
        }
        // Reads from the local map, whether it came from the cache or was just built. Returns null
        // when the key is absent, as for a stageId outside 1 to MaxAllowedApprovalLevels.
        return approversServiceStages.get(serviceID + "_" + stageId);
    }

    /**
     * Returns a SELECT query with resource details for given template id
     * @param templateID Id of the service-template under consideration
     * @return SelectQuery with resource details
     */
    public SelectQuery getResourceDetailsSQL(Long templateID) {
        // Left joins keep the template row even when it has no resources, and attach each
        // resource's questions. The criteria limits the result to one template, and only the
        // mapping, resource and question columns are selected.
        SelectQuery sql = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));

        Join joinRes = new Join("RequestTemplate_List", "ResourceTemplateMapping", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, Join.LEFT_JOIN);
        Join joinResTemp = new Join("ResourceTemplateMapping", "CatalogResource", new String[]{"RESOURCEID"}, new String[]{"UID"}, Join.LEFT_JOIN);
        Join joinQues = new Join("CatalogResource", "Resource_Question", new String[]{"UID"}, new String[]{"CatResID"}, Join.LEFT_JOIN);
        sql.addJoin(joinRes);
        sql.addJoin(joinResTemp);
        sql.addJoin(joinQues);

        sql.addSelectColumn(Column.getColumn("ResourceTemplateMapping", "*"));
        sql.addSelectColumn(Column.getColumn("CatalogResource", "*"));
        sql.addSelectColumn(Column.getColumn("Resource_Question", "*"));

        sql.setCriteria(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateID, QueryConstants.EQUAL));
        logger.log(Level.FINE, "getResourceDetailsSQL >> {0}", sql);
        return sql;
    }

    /**
     * <p>
     * Creates or modifies service approvers for a service template.
     *
     * @param approvers
     * @param rtDO
     * @param mode
     * @param stageId
     * @throws Exception
     */
    public void handleServiceApprovers(String[] approvers, DataObject rtDO, String mode, int stageId) throws Exception {
        // rtDO must contain a RequestTemplate_List row, and in edit mode its TEMPLATEID is used as
        // the service id. Modes other than add and edit do nothing.
        Row rtlist = rtDO.getRow("RequestTemplate_List");
        if (approvers != null && approvers.length > 0) {
            // Duplicate ids in the input array collapse in this set.
            Set selApprovers = new HashSet(10);
            for (int i = 0; i < approvers.length; i++) {
                selApprovers.add(approvers[i]);
            }
            logger.log(Level.FINE, "handleServiceApprovers >> selected approvers are {0}", selApprovers);
            // In add mode every selected approver is staged as new; nothing is compared with
            // existing entries.
            if ("add".equals(mode)) {
                addServiceApprovers(selApprovers, rtDO, stageId);
            } else if ("edit".equals(mode)) {
                Long serviceID = (Long) rtlist.get("TEMPLATEID");
                Long escalateToID = null;
                Set oldApprovers = new HashSet();
                if (rtDO.containsTable("ServiceApproverMapping")) {
                    Criteria stageCr = new Criteria(Column.getColumn("ServiceApproverMapping", "STAGEID"), Long.valueOf(stageId), QueryConstants.EQUAL);
                    Row r = rtDO.getRow("ServiceApproverMapping", stageCr);
                    if (r != null) {
                        escalateToID = (Long) r.get("ESCALATETOID");
                    }
                    // Current approvers come from the per-stage cache, not from rtDO. They are
                    // compared as strings in the same "<userId>" or "<roleId>_orgRoleId" form as
                    // the input.
                    List<String> existingApprovers = getApproversForService(serviceID, stageId);
                    oldApprovers = existingApprovers != null ? new HashSet(existingApprovers) : new HashSet();
                }
                //old = existing, new = selected.
                Set toDelete = new HashSet(oldApprovers);
                // The difference is taken in both directions. With existing {"5","7"} and selected
                // {"7","9"}, "5" is removed, "9" is added and "7" is left alone.
                toDelete.removeAll(selApprovers);
                Set toAdd = new HashSet(selApprovers);
                toAdd.removeAll(oldApprovers);

                if (toAdd.size() > 0) {
                    logger.log(Level.FINE, "handleServiceApprovers >> approvers to be added {0}", toAdd);
                    // Additions are only staged in rtDO for the caller to persist, whereas
                    // removals below are deleted from the database at once.
                    addServiceApprovers(toAdd, rtDO, stageId);
                }

                if (toDelete.size() > 0) {
                    logger.log(Level.FINE, "handleServiceApprovers >> approvers to be removed {0}", toDelete);
                    // When the stage has no mapping row, escalateToID stays null and
                    // removeServiceApprovers returns without deleting anything.
                    removeServiceApprovers(escalateToID, toDelete);
                }
            }
        } else if ("edit".equals(mode)) {
            //remove all already added service approvers of this stage
            if (rtDO.containsTable("ServiceApproverMapping")) {
                Criteria stageCr = new Criteria(Column.getColumn("ServiceApproverMapping", "STAGEID"), Long.valueOf(stageId), QueryConstants.EQUAL);
                Row r = rtDO.getRow("ServiceApproverMapping", stageCr);
                if (r != null) {
                    Long escalateToID = (Long) r.get("ESCALATETOID");
                    Long serviceID = (Long) rtlist.get("TEMPLATEID");
                    logger.log(Level.FINE, "removing all approvers for service {0}", serviceID);
                    // Passing null approvers makes removeServiceApprovers delete by the
                    // EscalateToMediator id rather than by single EscalateToN rows.
                    removeServiceApprovers(escalateToID, null);
                }
            }
        }
    }

    /**
     * Stages approver rows in rtDO without writing them: one EscalateToN row per approver under
     * the stage's escalate id. When the stage has no mapping yet, the ServiceApproverMapping and
     * EscalateToMediator rows are created first. Stage 0 is treated as stage 1.
     */
    public void addServiceApprovers(Collection approvers, DataObject rtDO, int stageId) throws Exception {
        if (stageId == 0) {
            stageId = 1;
        }
        logger.log(Level.FINE, "in addServiceApprovers for {0}", approvers);
        Row rtlist = rtDO.getRow("RequestTemplate_List");
        Row sarRow = null;
        Row escMedRow = null;
        Long escalateToId = null;
        if (rtDO.containsTable("ServiceApproverMapping")) {
            Criteria stageCr = new Criteria(Column.getColumn("ServiceApproverMapping", "STAGEID"), Long.valueOf(stageId), QueryConstants.EQUAL);
            sarRow = rtDO.getRow("ServiceApproverMapping", stageCr);
            if (sarRow != null) {
                //only escalateToID is required.
                escalateToId = (Long) sarRow.get("ESCALATETOID");
                logger.log(Level.FINE, "Edit mode. ServiceApproverMapping exists. EscalateToId is {0}", escalateToId);
            } else {
                //add mode.
                sarRow = new Row("ServiceApproverMapping");
                escMedRow = new Row("EscalateToMediator");
                sarRow.set("SERVICETEMPLATEID", rtlist.get("TEMPLATEID"));
                // NOTIFICATIONID is null when the stage has no approval notification row.
                sarRow.set("NOTIFICATIONID", getApprovalNotificationID(stageId));
                // The mapping row takes the key value held by the new EscalateToMediator row, and
                // the approver rows below take the same value, so all three are linked when rtDO
                // is saved.
                sarRow.set("ESCALATETOID", escMedRow.get("ESCALATETOID"));
                sarRow.set("STAGEID", Long.valueOf(stageId));
                rtDO.addRow(sarRow);
                rtDO.addRow(escMedRow);
                logger.log(Level.FINE, "new ServiceApproverMapping & EscalateToMediator row added: \n{0}\n{1}", new Object[]{sarRow, escMedRow});
            }
        } else {
            // Same as the branch above, for an rtDO that holds no ServiceApproverMapping table at
            // all.
            sarRow = new Row("ServiceApproverMapping");
            escMedRow = new Row("EscalateToMediator");
            sarRow.set("SERVICETEMPLATEID", rtlist.get("TEMPLATEID"));
            sarRow.set("NOTIFICATIONID", getApprovalNotificationID(stageId));
            sarRow.set("ESCALATETOID", escMedRow.get("ESCALATETOID"));
            sarRow.set("STAGEID", Long.valueOf(stageId));
            rtDO.addRow(sarRow);
            rtDO.addRow(escMedRow);
            logger.log(Level.FINE, "new ServiceApproverMapping & EscalateToMediator row added: \n{0}\n{1}", new Object[]{sarRow, escMedRow});
        }

        for (Object approver : approvers) {
            Row escToNRow = new Row("EscalateToN");
            // Uses the existing stage's escalate id when one was found, otherwise the id of the
            // mediator row created above; one of the two is set on every path through the code
            // above.
            escToNRow.set("ESCALATETOID", escalateToId != null ? escalateToId : escMedRow.get("ESCALATETOID"));
            String approverUser = approver.toString();
            // A value such as "4_orgRoleId" is split on "_" and stored as ORGROLEID 4. Any other
            // value must parse as a Long user id, or new Long throws NumberFormatException.
            if (approverUser.contains("orgRoleId"))
            {
                String[] approverUserid = approverUser.split("_");
                escToNRow.set("ORGROLEID", new Long(approverUserid[0].toString()));
            } else{
                escToNRow.set("USERID", new Long(approver.toString()));
            }
            logger.log(Level.FINE, "adding user ['{0}'] as service approver for serviceitem {1}", new Object[]{approver, rtlist.get("TEMPLATEID")});
            rtDO.addRow(escToNRow);
        }

    }

    /**
     * Deletes approver entries from the database at once. With a list, only EscalateToN rows under
     * escalateToID whose USERID or ORGROLEID matches are removed. With null, the criteria on
     * EscalateToMediator targets the stage's mediator row itself. A null escalateToID does
     * nothing.
     */
    private void removeServiceApprovers(Long escalateToID, Collection approvers) throws Exception {
        if (escalateToID == null) {
            logger.log(Level.FINE, "escalateToID is null. returning from removeServiceApprovers.");
            return;
        }
        Criteria delCrit = null;
        Criteria delEscIDCrit = null;

        if (approvers != null) {
            delEscIDCrit = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToID, QueryConstants.EQUAL);
            List<Long> apprToRemove = new ArrayList<Long>(10);
            ArrayList tmpEscalteOrgid = new ArrayList();

            for (Object approver : approvers) {
                // Uses the same encoding as addServiceApprovers: "4_orgRoleId" gives role 4 and
                // "12" gives user 12.
                if (approver.toString().contains("orgRoleId")) {
                    String[] approverOrgid = approver.toString().split("_");
                    tmpEscalteOrgid.add(new Long(approverOrgid[0].toString()));
                } else {
                    apprToRemove.add(new Long(approver.toString()));
                }
            }
            if (apprToRemove != null && apprToRemove.size() > 0) {
                delCrit = delEscIDCrit.and(new Criteria(Column.getColumn("EscalateToN", "USERID"), apprToRemove.toArray(new Long[0]), QueryConstants.IN));
            }
            // With users {12} and roles {4}, the criteria becomes (ESCALATETOID = e AND USERID IN
            // (12)) OR (ESCALATETOID = e AND ORGROLEID IN (4)). The escalate id test is repeated
            // in each branch so that the OR cannot reach other stages.
            if (tmpEscalteOrgid != null && tmpEscalteOrgid.size() > 0) {
                if (delCrit == null) {
                    delCrit = delEscIDCrit.and(new Criteria(Column.getColumn("EscalateToN", "ORGROLEID"), tmpEscalteOrgid.toArray(new Long[0]), QueryConstants.IN));
                } else {
                    delCrit = delCrit.or(delEscIDCrit.and(new Criteria(Column.getColumn("EscalateToN", "ORGROLEID"), tmpEscalteOrgid.toArray(new Long[0]), QueryConstants.IN)));
                }
            }

        } else {
            //used for reset existing service approvers of a service.
            delCrit = new Criteria(Column.getColumn("EscalateToMediator", "ESCALATETOID"), escalateToID, QueryConstants.EQUAL);
        }
        logger.log(Level.FINE, "removeServiceApprovers >> delete criteria for service approver removal is {0}", delCrit);
        ResourcesUtil.getInstance().delete(delCrit);
    }

    /**
     * Adds left joins to the template's approver mappings (one per stage) and its cost row. A
     * DataObject loaded with this query therefore carries the ServiceApproverMapping rows that
     * handleServiceApprovers and addServiceApprovers look up by STAGEID.
     */
    @Override
    public SelectQuery getRequestTemplateSQL(Object nameOrId) throws Exception {
        SelectQuery sql = super.getRequestTemplateSQL(nameOrId);
        Join apprJoin = new Join("RequestTemplate_List", "ServiceApproverMapping", new String[]{"TEMPLATEID"}, new String[]{"SERVICETEMPLATEID"}, Join.LEFT_JOIN);
        sql.addJoin(apprJoin);
        Join costJoin = new Join("RequestTemplate_List", "ServiceTemplate_Cost", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, Join.LEFT_JOIN);
        sql.addJoin(costJoin);
        sql.addSelectColumn(Column.getColumn("ServiceApproverMapping", "*"));
        sql.addSelectColumn(Column.getColumn("ServiceTemplate_Cost", "*"));
        logger.log(Level.FINE, "service template sql is {0}", sql);
        return sql;
    }
    /**
     * Alias for getRequestTemplateSQL; it calls through this instance, so an override of that
     * method also applies here.
     */
    public SelectQuery getServiceTemplateSQL(Object nameOrId) throws Exception {
        return getRequestTemplateSQL(nameOrId);
    }
    /**
     * Function to return the approval notification ID of a stage
     * @param stageId approval stage
     * @return notification content id, or null if there is no approval notification for the stage
     * @throws Exception uncaught exception
     */
    private Long getApprovalNotificationID(int stageId) throws Exception {
        Long notificationId = null;
        // The stage number is passed as given; RequestMLAUtil finds the notification row for that
        // stage.
        Row approvalNotificationRow = RequestMLAUtil.getInstance().getApprovalNotificationRow(stageId);
        if (approvalNotificationRow != null) {
            notificationId = approvalNotificationRow.getLong("NOTIFICATIONCONTENTID");
        }
        return notificationId;
    }

    /**
     * Limits default-value fields to the ColumnAliases of three tables: the current service's own
     * table when SERVICEID is set in SDPThreadLocal, plus the helpdesk's ServiceCatalog_Fields and
     * WorkOrder_Fields. It then defers to the inherited four-argument overload. Without a service
     * id only the two common tables are used.
     */
    @Override
    public void setTemplateDefaultValues(ArrayList fields, String reqTemplate, DataObject fcDO) throws Exception {
        Map locals = SDPThreadLocal.get();
        Object serviceId = locals.get("SERVICEID");
        List tableList = new ArrayList(3);
        if(serviceId != null){
            Long serviceID = new Long(serviceId.toString());
            String serviceTableName = ServiceCatalogUtil.getInstance().getServiceTable(serviceID);
            tableList.add(serviceTableName);
        }
        tableList.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
        tableList.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
        Criteria serviceUDFCrit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableList.toArray(new String[0]), QueryConstants.IN);
        logger.log(Level.FINE, "Service UDF criteria is {0}", serviceUDFCrit);
        setTemplateDefaultValues(fields, reqTemplate, fcDO, serviceUDFCrit);
    }

    @Override
    public ArrayList getDefaultFields() throws Exception {
        ArrayList fldList = null;
        // Index i of the id, label key, type and form arrays describes one field, so the four
        // arrays must keep the same length and order. A shift in one array would pair a field with
        // another field's label or form name.
        String[] baseFLId = {"REQUESTTYPEID", "STATUSID", "MODEID", "LEVELID", "PRIORITYID",
            "TECHNICIANID", "GROUPID", "CATEGORYID", "SUBCATEGORYID", "ITEMID", "TITLE",
            "SITEID", "DESCRIPTION", "REQUESTERDETAILS", "RESOLUTION", "EMAILCC", "EDITORID",
            "APPROVERS","REQUESTER_NAME"};


        String[] problemFLId = {"IMPACTID", "IMPACTDETAILS", "URGENCYID"};
        String[] spaceFLId={"SPACEID"};
        String[] baseFLName = {"sdp.requests.common.requesttype", "sdp.requests.common.status", "sdp.requests.common.mode",
            "sdp.requests.common.level", "sdp.requests.common.priority",
            "sdp.requests.common.technician", "sdp.requests.common.queue",
            "sdp.requests.common.category", "sdp.common.subcategory", "sdp.common.item", "sdp.requests.common.title",
            "sdp.requests.common.site", "sdp.requests.common.desc", "sdp.requests.viewrequest.requesterdetails",
            "sdp.requests.viewrequest.resolution", "sdp.requests.newrequest.emailcc",
            "sdp.requests.newrequest.editor", "sdp.requests.newrequest.approvers","sdp.requests.newrequest.name"};
        String[] problemFLName = {"sdp.problem.impact", "sdp.problem.impactdetails", "sdp.itil.common.urgency"};
        String[] spaceFLName={"space.field"};
        String[] baseFLType = {"requestType", "status", "mode", "level", "priority",
            "technician", "group", "category", "subCategory", "item", "Subject", "site",
            "Description", "RequesterDetails", "resolution", "emailcc", "editor","approvers","requester_name"};
        String[] problemFLType = {"impact", "Multi Line", "urgency"};
        String[] spaceFLType = {"space"};
        String[] baseFLForm = {"requestType", "status", "modeID", "level", "priority",
            "technician", "group", "category", "subCategory", "item", "title", "siteID",
            "description", "noProperty", "resolution", "emailCC", "editor","approvers","requester_name"};
        String[] problemFLForm = {"impact", "impactDetails", "urgency"};
        String[] spaceFLForm = {"space"};

        // With no sites configured, SITEID and its entries are dropped from all four arrays at the
        // same position, leaving 18 base fields instead of 19.
        if (HdServiceDeskUtil.getInstance().getAllSite().size() <= 0) {
            String[] baseFLId_iteeSite = {"REQUESTTYPEID", "STATUSID", "MODEID", "LEVELID", "PRIORITYID",
            "TECHNICIANID", "GROUPID", "CATEGORYID", "SUBCATEGORYID", "ITEMID", "TITLE",
            "DESCRIPTION", "REQUESTERDETAILS", "RESOLUTION", "EMAILCC", "EDITORID",
            "APPROVERS","REQUESTER_NAME"};
            baseFLId = baseFLId_iteeSite;
            String[] baseFLName_iteeSite_NoSite = {"sdp.requests.common.requesttype", "sdp.requests.common.status", "sdp.requests.common.mode",
            "sdp.requests.common.level", "sdp.requests.common.priority",
            "sdp.requests.common.technician", "sdp.requests.common.queue",
            "sdp.requests.common.category", "sdp.common.subcategory", "sdp.common.item", "sdp.requests.common.title",
             "sdp.requests.common.desc", "sdp.requests.viewrequest.requesterdetails",
            "sdp.requests.viewrequest.resolution", "sdp.requests.newrequest.emailcc",
            "sdp.requests.newrequest.editor", "sdp.requests.newrequest.approvers","sdp.requests.newrequest.name"};
            baseFLName = baseFLName_iteeSite_NoSite;
            String[] baseFLType_iteeSite_NoSite = {"requestType", "status", "mode", "level", "priority",
            "technician", "group", "category", "subCategory", "item", "Subject",
            "Description", "RequesterDetails", "resolution", "emailcc", "editor","approvers","requester_name"};
            baseFLType = baseFLType_iteeSite_NoSite;
            String[] baseFLForm_iteeSite_NoSite = {"requestType", "status", "modeID", "level", "priority",
            "technician", "group", "category", "subCategory", "item", "title",
            "description", "noProperty", "resolution", "emailCC", "editor","approvers","requester_name"};
            baseFLForm = baseFLForm_iteeSite_NoSite;
         }

         fldList = new ArrayList();
         FieldDetail fd = null;
         String fieldName = null;

         for (int i = 0; i < baseFLId.length; i++) {

            fd = new FieldDetail(baseFLId[i], baseFLName[i], baseFLType[i]);
            fieldName = fd.getName();

            // These long text fields span two columns; every other base field spans one.
            if("TITLE".equals(fieldName) || "DESCRIPTION".equals(fieldName) || "REQUESTERDETAILS".equals(fieldName) || "RESOLUTION".equals(fieldName)|| "REQUESTER_NAME".equals(fieldName))
                fd.setColspan(2);
            else
                fd.setColspan(1);

            fd.setFormName(baseFLForm[i]);
            // Fields with fixed value sets get their allowed values from the matching definition
            // lookups; fields not listed here receive no allowed values in this method.
            if ("LEVELID".equals(fieldName)) {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().levelDefinition()));
            } else if ("STATUSID".equals(fieldName)) {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().statusDefinition()));
            } else if ("SITEID".equals(fieldName)) {
                Map sites = HdServiceDeskUtil.getInstance().getAllSite();
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(sites));
            } else if ("MODEID".equals(fieldName)) {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().modeDefinition()));
            } else if ("CATEGORYID".equals(fieldName)) {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().categoryDefinition()));
            } else if ("PRIORITYID".equals(fieldName)) {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().priorityDefinition()));
            } else if ("TECHNICIANID".equals(fieldName)) {
                TreeMap techHash = HdServiceDeskUtil.getInstance().getAllTechnicianAsTree();
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayListTM(techHash));
            } else if ("GROUPID".equals(fieldName)) {
                Map groupHash = QueueUtil.getInstance().getAllQueues();
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(groupHash));
            }else if ("REQUESTTYPEID".equals(fieldName)) {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.requestTypeDefinition()));
            }

            fldList.add(fd);
         }

         // Impact, impact details and urgency follow the base fields, one column each.
         for (int i = 0; i < problemFLId.length; i++) {
            fd = new FieldDetail(problemFLId[i], problemFLName[i], problemFLType[i]);
            fieldName = fd.getName();

            fd.setColspan(1);

            fd.setFormName(problemFLForm[i]);
            if ("URGENCYID".equals(fieldName)) {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition()));
            } else if ("IMPACTID".equals(fieldName)) {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition()));
            }

            fldList.add(fd);
         }
        // The space field is added only when the Space module is on and the helpdesk portal short
        // name is "facility". It gets no colspan or allowed values here.
        if(HdServiceDeskUtil.getInstance().isModuleEnabled("Space")
                &&"facility".equals(MDHSettings.getInstance().getPortalShortNameForHelpdesk())){
         for (int k = 0; k < spaceFLId.length; k++) {
            fd = new FieldDetail(spaceFLId[k], spaceFLName[k], spaceFLType[k]);
            fd.setFormName(spaceFLForm[k]);
            fldList.add(fd);
         }
        }
        logger.log(Level.FINE, "returnning default fields DEFAULT_FIELD_DETAILS {0}\n{1}", new Object[]{fldList.size(), fldList});
        return fldList;
     }

    /**
     * Same as getUDFFields(false), so the current service's own fields are included.
     */
    @Override
    public ArrayList getUDFFields() throws Exception {
       return this.getUDFFields(false);
    }
    /**
     * Concatenates, in order: ServiceCatalog_Fields UDFs, the current service's UDFs (skipped when
     * onlyServiceCommon is true), then WorkOrder_Fields and WorkOrder_Multi_Fields UDFs. The last
     * two are fetched through the inherited overload with Boolean.TRUE.
     */
    public ArrayList getUDFFields(boolean onlyServiceCommon) throws Exception {
        ArrayList udfList = new ArrayList(20);
        ArrayList globalUDFs = super.getUDFFields(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
        logger.log(Level.FINE, "getUDFFields >>> global udf fields are {0}", globalUDFs);
        udfList.addAll(globalUDFs);
        if(!onlyServiceCommon){
            udfList.addAll(getServiceUDFFields());
        }
        udfList.addAll(super.getUDFFields(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), Boolean.TRUE));
        udfList.addAll(super.getUDFFields(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"), Boolean.TRUE));
        return udfList;
    }

    /**
     * Reads the service id from SDPThreadLocal; a missing id yields an empty list rather than an
     * error.
     */
    private ArrayList getServiceUDFFields() throws Exception {
        logger.log(Level.FINE, "in getServiceUDFFields");
        Map locals = SDPThreadLocal.get();
        Object serviceId = locals.get("SERVICEID");
        return getServiceUDFFields(serviceId);
    }

    /**
     * Turns each ColumnAliases row of the service's own table into a FieldDetail whose name and
     * form name are "<table>_<column>", which keeps fields of different services apart. Pick List
     * fields get their non-deleted values sorted by VALUE_INDEX; other types get empty allowed and
     * list values. serviceId may be any object whose string form parses as a Long.
     */
    public ArrayList getServiceUDFFields(Object serviceId) throws Exception {
        ArrayList ufl = new ArrayList();
        if (serviceId == null) {
            return ufl;
        }
        String udfTable = ServiceCatalogUtil.getInstance().getServiceTable(new Long(serviceId.toString()));
        DataObject udfDO = HdServiceDeskUtil.getInstance().getUDFDO(udfTable);
        Iterator rows = udfDO.getRows("ColumnAliases");
        while (rows.hasNext()) {
            Row urow = (Row) rows.next();
            String id = (String) urow.get("COLUMNNAME");
            String name = (String) urow.get("ALIASNAME");
            String type = (String) urow.get("FIELD_TYPE");
            String default_val = (String) urow.get("DEFAULT_VALUE");
            Long columnAliasId = (Long) urow.get("COLUMNALIASESID");
            Boolean is_pii = (Boolean) urow.get("IS_PII");
            FieldDetail fd = new FieldDetail(udfTable + "_" + id, name, type);
            fd.setIsUDF(true);
            fd.setIsServiceUDF(true);
            fd.setFormName(udfTable + "_" + id);
            fd.setColspan(1);
            ArrayList pickListValues = new ArrayList();
            HashMap listVlaues = new HashMap();
            if (type.equals("Pick List")) {
                SelectQuery pickSQL = new SelectQueryImpl(Table.getTable("UDF_PickListValues"));
                pickSQL.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));
                Criteria plCR = new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), udfTable, QueryConstants.EQUAL);
                plCR = plCR.and(new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), id, QueryConstants.EQUAL));
                // Deleted pick list values are excluded, so existing records holding such a value
                // no longer find it among the allowed values.
                plCR = plCR.and(new Criteria(new Column("UDF_PickListValues","IS_DELETED"), false, QueryConstants.EQUAL));
                pickSQL.setCriteria(plCR);
                pickSQL.addSortColumn(new SortColumn("UDF_PickListValues", "VALUE_INDEX", true));
                DataObject uplvDO = DataAccessUtil.getInstance().get(pickSQL);
                logger.log(Level.FINE, "uplvDO {0}", uplvDO);

                Iterator plRows = uplvDO.getRows("UDF_PickListValues");
                while (plRows.hasNext()) {
                    Row plRow = (Row) plRows.next();
                    String val = (String) plRow.get("VALUE");
                    pickListValues.add(val);
                    // listValues maps each value to itself, so a value is both the stored key and
                    // the label.
                    listVlaues.put(val, val);
                }
            }
            fd.setAllowedValues(pickListValues);
            fd.setListValues(listVlaues);
            fd.setDefaultValue(default_val);
            fd.setColumnAliasId(columnAliasId);
            fd.setIsPIIField(is_pii);
            ufl.add(fd);
        }
        logger.log(Level.FINE, "getServiceUDFFields >>> Service udf fields are {0}", ufl);
        return ufl;
    }

    @Override
    protected SelectQuery getWorkOrderSQL(String woID) throws Exception {
        // Starts from the inherited work order query built with ServiceCatalog_Fields, then adds
        // left joins to the service's own UDF table and WorkOrder_Fields and selects all their
        // columns for the one work order. woID must parse as a Long, and SERVICEID must be set in
        // SDPThreadLocal or an exception is thrown.
        SelectQuery sql = getWorkOrderSQL(woID, MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
        Map locals = SDPThreadLocal.get();
        Object serviceId = locals.get("SERVICEID");
        if (serviceId == null) {
            throw new Exception("Service ID is null for Service Template.");
        }
        String udfTable = ServiceCatalogUtil.getInstance().getServiceTable(new Long(serviceId.toString()));
        Join join_Service_Fields = new Join("WorkOrder", udfTable, new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
        sql.addJoin(join_Service_Fields);

        Join join_Common_Fields = new Join("WorkOrder", MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
        sql.addJoin(join_Common_Fields);
      
        sql.addSelectColumn(Column.getColumn(udfTable, "*"));
        sql.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), "*"));
        sql.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), new Long(woID), QueryConstants.EQUAL));
        logger.log(Level.FINE, "getWorkOrderSQL >>> {0}", (Object) sql);

        return sql;
    }

    @Override
    protected Criteria addUDFQuerytoFetchList(ArrayList removedFields, SelectQuery woSql, Criteria crit) throws Exception {
        // Builds the criteria that keeps only work orders with a value in one of the given UDF
        // fields, matched by display name. With one field it inner-joins only the table holding
        // it, so work orders without a row there drop out. With several fields it left-joins both
        // the common and the service table and ORs a NOT_EQUAL-null test per field.
        Map locals = SDPThreadLocal.get();
        Object serviceId = locals.get("SERVICEID");
        if (serviceId == null) {
            throw new Exception("Service ID is null for Service Template.");
        }
        String serviceUDFTable = ServiceCatalogUtil.getInstance().getServiceTable(new Long(serviceId.toString()));
        String[] woPrimary = new String[]{"WORKORDERID"};
        String[] scPrimary = new String[]{"WORKORDERID"};
        String[] servPrimary = new String[]{"WORKORDERID"};
        Join joinSCF_inner = new Join("WorkOrder", MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"), woPrimary, scPrimary, Join.INNER_JOIN);
        Join joinSCF_left = new Join("WorkOrder", MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"), woPrimary, scPrimary, Join.LEFT_JOIN);
        Join join_Service_inner = new Join("WorkOrder", serviceUDFTable, woPrimary, servPrimary, Join.INNER_JOIN);
        Join join_Service_left = new Join("WorkOrder", serviceUDFTable, woPrimary, servPrimary, Join.LEFT_JOIN);
        DataObject globalDO = HdServiceDeskUtil.getInstance().getUDFDO(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
        DataObject serviceDO = HdServiceDeskUtil.getInstance().getUDFDO(serviceUDFTable);
        DataObject allUDFDO = globalDO;
        // Merging adds the service aliases to globalDO, so a single ALIASNAME lookup finds fields
        // from either table.
        allUDFDO.merge(serviceDO);
        logger.log(Level.FINE, "allUDFDO is {0}", allUDFDO);
        if (removedFields.size() == 1) {
            String aliasName = (String) removedFields.get(0);
            Criteria nameCrit = new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), aliasName, QueryConstants.EQUAL, Boolean.FALSE);
            String columnName = (String) allUDFDO.getValue("ColumnAliases", "COLUMNNAME", nameCrit);
            String tableName = (String) allUDFDO.getValue("ColumnAliases", "TABLENAME", nameCrit);
            logger.log(Level.FINE, "aliasName : {0} columnaName : {1} tableName : {2} ", new Object[]{aliasName, columnName, tableName});
            // A field not found as belonging to the common table, including a name that matches no
            // alias, is treated as a service field and joins the service table.
            if (tableName != null && tableName.equals(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"))) {
                woSql.addJoin(joinSCF_inner);
            } else {
                woSql.addJoin(join_Service_inner);
            }
            // When the alias is not found, the join is still added but crit is returned unchanged.
            if (columnName != null) {
                crit = new Criteria(Column.getColumn(tableName, columnName), null, QueryConstants.NOT_EQUAL);
            }
        } else {
            woSql.addJoin(joinSCF_left);
            woSql.addJoin(join_Service_left);
            for (Iterator fnIter = removedFields.iterator(); fnIter.hasNext();) {
                String aliasName = (String) fnIter.next();
                Criteria nameCrit = new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), aliasName, QueryConstants.EQUAL, Boolean.FALSE);
                String columnName = (String) allUDFDO.getValue("ColumnAliases", "COLUMNNAME", nameCrit);
                String tableName = (String) allUDFDO.getValue("ColumnAliases", "TABLENAME", nameCrit);
                logger.log(Level.FINE, "aliasName : {0} columnaName : {1} tableName : {2} ", new Object[]{aliasName, columnName, tableName});
                if (tableName != null && columnName != null) {
                    // For names "A" and "B" this gives A NOT_EQUAL null OR B NOT_EQUAL null; when
                    // the caller passed a crit, each test is ORed onto it rather than replacing
                    // it.
                    if (crit == null) {
                        crit = new Criteria(Column.getColumn(tableName, columnName), null, QueryConstants.NOT_EQUAL);
                    } else {
                        crit = crit.or(Column.getColumn(tableName, columnName), null, QueryConstants.NOT_EQUAL);
                    }
                }
            }
        }
        logger.log(Level.FINE, "addUDFQuerytoFetchList >> criteria is {0}", crit);
        return crit;
    }

    @Override
    protected ArrayList getWOExtraFields(String mode, String userType, Integer startPos) throws Exception {
        logger.log(Level.FINE, "in getWOExtraFields >> mode: {0}} userType:{1} startPos:{2}", new Object[]{mode, userType, startPos});
        // An odd start position is rounded up to the next even one; for example, 7 becomes 8, and
        // the fields then take 8, 9, 10 and so on.
        if ((startPos.intValue() % 2) != 0) {
            startPos = startPos + 1;
        }
        String[] baseFLId = null;
        String[] baseFLName = null;
        String[] baseFLType = null;
        String[] baseFLForm = null;
        // mode must be add, edit or view; for any other value the arrays stay null and the loop
        // below cannot run.
        if ("add".equals(mode)) {
            baseFLId = new String[]{"ATTACHMENT"};
            baseFLName = new String[]{"sdp.common.attachments"};
            baseFLType = new String[]{"attachment"};
            baseFLForm = new String[]{"attachments"};
        } else if ("edit".equals(mode)) {
            // userType is lower-cased first, so "Technician" matches as well.
            if (userType.toLowerCase().equals("technician")) {
                baseFLId = new String[]{"CREATEDDATE", "RESPONDEDDATE", "DUEBYDATE", "SCHEDULEDSTARTTIME",
                            "SCHEDULEDENDTIME", "COMPLETEDDATE", "RESOLVEDDATE", "FR_DUETIME", "ATTACHMENT", "REASON",};
                baseFLName = new String[]{"sdp.requests.common.createddate", "sdp.requests.viewrequest.respondeddate",
                            "sdp.requests.newrequest.duebydate", "sdp.common.scheduledstarttime",
                            "sdp.change.scheduledendtime", "sdp.requests.viewrequest.completeddate",
                            "sdp.requests.viewrequest.resolveddate", "sdp.request.details.responsetime", "sdp.common.attachments",
                            "sdp.request.edit.reason",};
                baseFLType = new String[]{"createddate", "respondeddate", "duebydate", "scheduled_start_time", "scheduled_end_time",
                            "completeddate", "resolveddate", "frduebydate", "attachment", "reason",};
                baseFLForm = new String[]{"createdTime", "respondedTime", "dueByDate", "scheduled_start_time", "scheduled_end_time",
                            "completedTime", "resolvedTime", "frDueByDate", "attachments", "memo",};
            } else {
                baseFLId = new String[]{"ATTACHMENT", "REASON"};
                baseFLName = new String[]{"sdp.common.attachments", "sdp.request.edit.reason"};
                baseFLType = new String[]{"attachment", "reason"};
                baseFLForm = new String[]{"attachments", "memo"};
            }
        } else if ("view".equals(mode)) {
            if (userType.toLowerCase().equals("technician")) {
                baseFLId = new String[]{"CIID", "CREATEDBYID", "DEPTID", "SLAID", "SERVICEID", "TEMPLATEID", "CREATEDTIME", "RESPONDEDTIME",
                            "DUEBYTIME", "SCHEDULEDSTARTTIME", "SCHEDULEDENDTIME", "COMPLETEDTIME", "RESOLVEDTIME", "TIMESPENTONREQ", "FR_DUETIME",
                            "CLOSURECODEID", "CLOSURECOMMENTS", "LAST_TECH_UPDATE"};
                baseFLName = new String[]{"sdp.helpdesk.common.cis", "sdp.requests.viewrequest.createdby", "sdp.requests.common.dept",
                            "sdp.admin.sla.title", "sdp.request.serviceaffected", "sdp.admin.requesttemplate.template", "sdp.requests.common.createddate",
                            "sdp.requests.newrequest.respondeddate", "sdp.requests.newrequest.duebydate", "sdp.common.scheduledstarttime",
                            "sdp.change.scheduledendtime", "sdp.requests.viewrequest.completeddate", "sdp.requests.viewrequest.resolveddate",
                            "sdp.reportcols.mod1.timespent", "sdp.request.details.responsetime", "sdp.request.closurecode", "sdp.request.closurecomments",
                            "sdp.requests.common.lastUpdateTime"};
                baseFLType = new String[]{"workstationid", "createdby", "department", "sla", "service", "templateName", "createddate",
                            "respondedtime", "duebydate", "scheduled_start_time", "scheduled_end_time", "completedtime", "resolvedtime",
                            "timespenttoreq", "frduebydate", "closurecode", "closurecomments", "lastTechUpdate"};
                baseFLForm = new String[]{"workstationID", "createdByID", "department", "sla", "requestServiceId", "templateName",
                            "createdTime", "respondedTime", "dueByDate", "scheduled_start_time", "scheduled_end_time", "completedTime",
                            "resolvedTime", "timeSpentToReq", "frDueByDate", "closureCode", "closureComments",
                            "lastTechUpdate"};
            } else {
                baseFLId = new String[]{"CIID", "CREATEDBYID", "DEPTID", "SERVICEID", "TEMPLATEID", "CREATEDTIME", "RESPONDEDTIME", "DUEBYTIME",
                            "COMPLETEDTIME", "RESOLVEDTIME", "TIMESPENTONREQ", "LAST_TECH_UPDATE"};
                baseFLName = new String[]{"sdp.helpdesk.common.cis", "sdp.requests.viewrequest.createdby", "sdp.requests.common.dept",
                            "sdp.request.serviceaffected", "sdp.admin.requesttemplate.template", "sdp.requests.common.createddate",
                            "sdp.requests.newrequest.respondeddate", "sdp.requests.newrequest.duebydate",
                            "sdp.requests.viewrequest.completeddate", "sdp.requests.viewrequest.resolveddate",
                            "sdp.reportcols.mod1.timespent", "sdp.requests.common.lastUpdateTime"};
                baseFLType = new String[]{"workstationid", "createdby", "department", "service", "templateName", "createddate",
                            "respondedtime", "duebydate", "completedtime", "resolvedtime", "timespenttoreq", "lasttechupdate"};
                baseFLForm = new String[]{"workstationID", "createdByID", "department", "requestServiceId", "templateName", "createdTime",
                            "respondedTime", "dueByDate", "completedTime", "resolvedTime", "timeSpentToReq", "lastTechUpdate"};
            }

        }

        ArrayList fldList = new ArrayList();
        FieldDetail fd = null;

        for (int i = 0; i < baseFLId.length; i++) {
            fd = new FieldDetail(baseFLId[i], baseFLName[i], baseFLType[i]);
            // Attachment and reason span two columns; all other extra fields span one.
            if (fd.getName().equals("REASON") || fd.getName().equals("ATTACHMENT")) {
                fd.setColspan(2);
            } else {
                fd.setColspan(1);
            }

            fd.setFormName(baseFLForm[i]);
            fd.setPosition(startPos++);

            // Every field starts with an empty allowed list, and only CLOSURECODEID then receives
            // the closure codes.
            fd.setAllowedValues(new ArrayList());

            if (fd.getName().equals("CLOSURECODEID")) {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().requestClosureCodes()));
            }

            fldList.add(fd);
        }
        return fldList;
    }
    /**
     * Marks APPROVERS as create-only when the given work order, live or archived, already uses
     * templateId, meaning the template is unchanged. Returns null otherwise, including when woDO
     * is null or the lookup throws, in which case the exception is logged.
     */
    @Override
    protected ArrayList getCreateOnlyFields(Long templateId, DataObject woDO){
          ArrayList createOnlyFields = null;
          try{
            Long oldTemplateId = null;
            if(woDO != null){
                if (woDO.containsTable("WorkOrder")) {
                    Row woRow = woDO.getFirstRow("WorkOrder");
                    oldTemplateId = (Long) woRow.get("TEMPLATEID");
                } else if (woDO.containsTable("Arc_WorkOrder")) {
                    Row woRow = woDO.getFirstRow("Arc_WorkOrder");
                    oldTemplateId = (Long) woRow.get("TEMPLATEID");
                }
            }
              if (oldTemplateId != null && oldTemplateId.equals(templateId)) {
                  createOnlyFields = new ArrayList();
                  createOnlyFields.add("APPROVERS");
              }
          }
          catch(Exception ex){
              logger.log(Level.SEVERE, ex.getMessage(), ex);
          }
          return createOnlyFields;
      }
    /**
     * Returns all org roles sorted by name, cached under ORG_ROLES and tied to OrgRoles. A miss is
     * checked again under synchronized(this), as in getApproversForService. Errors are logged and
     * null is returned when nothing was loaded.
     */
    public DataObject getOrgRoles() throws Exception
     {
        DataObject orgRolesDO = null;
        ArrayList<String> tableName = new ArrayList<String>();
        tableName.add("OrgRoles");
        try {
            orgRolesDO = (DataObject) CacheUtil.getFromCache("ORG_ROLES", tableName, Boolean.FALSE);
            if (orgRolesDO == null) {
                synchronized (this) {
                    orgRolesDO = (DataObject) CacheUtil.getFromCache("ORG_ROLES", tableName, Boolean.FALSE);
                    if (orgRolesDO == null) {
                        SelectQuery sql = new SelectQueryImpl(Table.getTable("OrgRoles"));
                        sql.addSelectColumn(Column.getColumn("OrgRoles", "*"));
                        sql.addSortColumn(new SortColumn(Column.getColumn("OrgRoles", "ORGROLENAME"), Boolean.TRUE));
                        orgRolesDO = DataAccessUtil.getInstance().get(sql);
                        CacheUtil.addToCache("ORG_ROLES", orgRolesDO, tableName);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
        
        return orgRolesDO;
     }

     /**
      * Maps each requested org role to one user for the given user: role 1 to the department head,
      * role 2 to the reporting-to user, and higher ids to the first user RoleUtils returns for the
      * role and queue. A null or empty role list leaves the criteria null, so every cached role is
      * resolved. Roles with no resolved user are logged and left out; for example, roles [1,3]
      * give {1: head, 3: first role user}.
      */
     public HashMap getUserIdforOrgRole(ArrayList approverDesigList, Long userid, Long queueIDForroupRoles) throws Exception {
        HashMap roleUserMp = new HashMap();
        Long roleUserID = null;
        DataObject desigListDO = getOrgRoles();
        Criteria apprCrit = null;
        if (approverDesigList != null && !approverDesigList.isEmpty()) {
            apprCrit = new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), approverDesigList.toArray(), QueryConstants.IN);
        }
        Iterator itr = desigListDO.getRows("OrgRoles", apprCrit);
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            Long orgRoleID = (Long) row.get("ORGROLEID");
            if (orgRoleID == 1) {
                roleUserID = UserAdminUtil.getInstance().getUserDepartmentHead(userid);
                if (roleUserID != null) {
                    roleUserMp.put(orgRoleID, roleUserID);
                } else {
                    logger.log(Level.WARNING, "ServiceApproval : No Department Head found for the user's department ");
                }
            } else if (orgRoleID == 2) {
                roleUserID = UserAdminUtil.getInstance().getReportingTo(userid);
                if (roleUserID != null) {
                    logger.log(Level.WARNING, "Reportingto : No Reporting user found for the user's department ::{0}", roleUserID);
                    roleUserMp.put(orgRoleID, roleUserID);
                } else {
                    logger.log(Level.WARNING, "Reportingto : No Reporting user found for the user's department ");
                }
            } else if (orgRoleID > 2) {
                // queueIDForroupRoles is passed through to RoleUtils, and only the first returned
                // user is kept.
                ArrayList<Long> roleUserIds = RoleUtils.getInstance().getOrgRoleUserFor(userid, orgRoleID, queueIDForroupRoles);
                if (roleUserIds.size() > 0) {
                    roleUserMp.put(orgRoleID, roleUserIds.get(0));
                } else {
                    logger.log(Level.WARNING, "Reportingto : No orgRole user found for the user's Role ");
                }
            }
        }
        return roleUserMp;
    }
    /**
     * Flattens the cached roles into a map from role id to role name. Errors are logged and the
     * map built so far is returned.
     */
    public HashMap getOrgRoleMap(){
        HashMap orgRolesMap = new HashMap();
        try{
            DataObject orgRolesDO = getOrgRoles();
            if (orgRolesDO.containsTable("OrgRoles")) {
                Iterator itr = orgRolesDO.getRows("OrgRoles");
                while (itr.hasNext()) {
                    Row orgRoleRow = (Row) itr.next();
                    Long orgRoleId = (Long) orgRoleRow.get("ORGROLEID");
                    String orgRoleName = (String) orgRoleRow.get("ORGROLENAME");
                    orgRolesMap.put(orgRoleId, orgRoleName);
                }
            }
        }catch (Exception e) {
        	logger.log(Level.SEVERE, e.getMessage(), e);
		}
        return orgRolesMap;
    }


    /**
     * <p>
     * Method returns ServiceTemplate Cost details from the DataBase.
     *
     * <p>
     * The Cost Details of a particular Template will be returned as a
     * ArrayList<Object>. The first element of the returned list will be the
     * Double Value of Cost. The Second element of the returned list will hold
     * the String Additional Comments of the template.
     * @param id Template Id
     * @throws Exception
     * @return the cost details of the template, or an empty list if no cost
     * details are defined for the given id.
     */
    public ArrayList<Object> getTemplateCostDetails(Long id) throws Exception {
        ArrayList<Object> returnValue = new ArrayList<Object>();

        // The whole ServiceTemplate_Cost table is cached under SERVICE_COST_DO on first use and
        // filtered in memory for each template, so one query serves every template until that
        // table changes.
        DataObject serviceCostDO = (DataObject) CacheUtil.getFromCache("SERVICE_COST_DO");
        if (serviceCostDO == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ServiceTemplate_Cost"));
            sql.addSelectColumn(Column.getColumn("ServiceTemplate_Cost", "*"));
            serviceCostDO = ResourcesUtil.getInstance().get(sql);
            ArrayList<String> tablesList = new ArrayList<String>();
            tablesList.add("ServiceTemplate_Cost");
            CacheUtil.addToCache("SERVICE_COST_DO", serviceCostDO, tablesList);
        }
        if (!serviceCostDO.isEmpty()) {
            Criteria tempCri = new Criteria(Column.getColumn("ServiceTemplate_Cost", "TEMPLATEID"), id, QueryConstants.EQUAL);
            Row serviceCostRow = serviceCostDO.getRow("ServiceTemplate_Cost", tempCri);
            // The returned list is [cost, comments], and either element is null when its column
            // is.
            if (serviceCostRow != null) {
                returnValue.add((Double) serviceCostRow.get("TEMPLATECOST"));
                returnValue.add((String) serviceCostRow.get("ADDITIONALCOMMENTS"));
            }
        }
        return returnValue;
    }
    
    public Double getWorkorderServiceCost(Long woId) throws Exception {
        // Reads WorkOrder.SERVICE_COST for the work order through WorkOrderUtil; the cast requires
        // the stored value to be a Double or null.
        return (Double) WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "SERVICE_COST", woId, "WORKORDERID");
       
    }
    
    public Double getWorkorderTotalCost(Long woId) throws Exception {
        // Same lookup for WorkOrder.TOTAL_COST.
        return (Double) WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "TOTAL_COST", woId, "WORKORDERID");
    }
    
    public boolean isUserAllowedToViewCost(Long woId) throws Exception{
        // Technicians can view cost whatever the setting. For others, the ServiceCost
        // UserTypesToView setting decides: "Requesters" allows everyone, "None" allows nobody, and
        // any other value allows only approvers of the given request, which needs a non-null woId.
        if (ServiceDeskUtil.getInstance().isTechnician()) {
            return true;
        } else {
            String userTypeAllowedToView = GlobalConfigUtil.getInstance().getGlobalConfigValue("UserTypesToView", "ServiceCost");
            if ("Requesters".equals(userTypeAllowedToView)) {
                return true;
            } else if ("None".equals(userTypeAllowedToView)) {
                return false;
            } else {
                if (woId != null) {
                    return RequestMLAUtil.getInstance().isApproverOfRequest(woId, null);
                }
                return false;
            }
        }
    }
    
    public HashMap getUserIdforOrgRole(Long userid)
            throws Exception {

        // Resolves every cached org role for the user, with no queue.
        return getUserIdforOrgRole(null, userid, null);
    }

    public void copyApprovalDetails(Long templateId,Long copyTemplateId,boolean is_incident_to_service ) throws Exception{
        
    }
    @Override
    protected String getUDFTableName(String colName) throws Exception {
        // Resolves a column to its common UDF table through WorkOrderUtil, passing true as the
        // flag.
        return WorkOrderUtil.getInstance().getCommonUDFTableName(colName, true);
    }
    
    public Set<Long> getServiceApproversList() throws Exception {
      Set<Long> allowedUsersList = new HashSet<Long>();

      // Collects user ids from the cached approver DataObject; a user appearing in several rows is
      // kept once by the set.
      DataObject approverDO = getServiceApproverDOFromCache();
      Iterator iter = approverDO.getRows("AaaUser");
      while (iter.hasNext()) {
          Row row = (Row) iter.next();
          allowedUsersList.add((Long) row.get("USER_ID"));
      }
      return allowedUsersList;
    }

    public HashMap<String, String> getAllServiceUDFFields(String scAdditionalFieldsStr) throws Exception
    {
        // When the ServiceCatalog module is on, returns a map from "$" plus the dynamic field name
        // to a display label. It covers every UDF in per-service tables, whose names start with
        // ServiceReq_, and in the helpdesk's ServiceCatalog_Fields table. Per-service labels get
        // "(<service name> fields)" appended and common ones "(<scAdditionalFieldsStr>)"; fields
        // with no dynamic name are skipped.
        HashMap<String, String> allFields = new HashMap<String, String>();
        if(!ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog"))
        {
            return allFields;
        }
        DataObject colAliasDO = RequestTemplateCacheUtil.getInstance().getAllUDFDOFromCache();
        if(colAliasDO.containsTable("ColumnAliases"))
        {
            Criteria serviceCategoryUdfFieldsCrit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "ServiceReq_",QueryConstants.STARTS_WITH);
            Criteria serviceCommonUdfFieldsCrit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"), QueryConstants.EQUAL);
            Iterator fieldsIter = colAliasDO.getRows("ColumnAliases", serviceCategoryUdfFieldsCrit.or(serviceCommonUdfFieldsCrit));
            DataObject stDO = ServiceCatalogUtil.getInstance().getServiceTablesDO();
            // The join to DynamicTables lets the ServiceMetaTable row be found by the UDF table
            // name, and that row supplies the service id used for the label.
            Join jDynaTbl = new Join("ServiceMetaTable", "DynamicTables", new String[]{"TABLE_ID"}, new String[]{"DYNAMIC_TABLE_ID"}, Join.INNER_JOIN);
            while(fieldsIter.hasNext())
            {
                Row r = (Row)fieldsIter.next();
                    Long columnAliasId = (Long) r.get("COLUMNALIASESID");
                    String tableName = (String) r.get("TABLENAME");
                    String fieldType = (String) r.get("FIELD_TYPE");
                    String name = getDynamicFieldName(fieldType,columnAliasId);
                    String displayName = (String) r.get("ALIASNAME");
                    if(name != null && !"".equals(name))
                    {
                        // For example, a dynamic name "cost" becomes the key "$cost", and a
                        // per-service field labelled "Cost" for a service named HR becomes
                        // "Cost(HR fields)".
                        name = "$" + name;
                        if(tableName.startsWith("ServiceReq_"))
                        {
                            Criteria ftcr = new Criteria(Column.getColumn("DynamicTables", "TABLENAME"), tableName, QueryConstants.EQUAL);                          
                            Row serRow = stDO.getRow("ServiceMetaTable", ftcr, jDynaTbl);
                            Long serviceId = (Long) serRow.get("SERVICEID");
                            String serviceName = ServiceCatalogUtil.getInstance().getServiceName(serviceId);
                            displayName = displayName + "(" + serviceName + " fields)";
                        }
                        else
                        {
                            displayName = displayName + "(" + scAdditionalFieldsStr + ")";
                        }
                        allFields.put(name, displayName);
                    } 
            }                               
        }
        return allFields;
    }

    public Long getSLAId(Long associationId) throws Exception {
        // Returns the SLA id of an association from the cached association DataObject, or null
        // when the id is not there.
        DataObject assnDao = RequestTemplateCacheUtil.getInstance().getServiceTemplateSLAAssociations();
        Criteria assnCrit = new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "ID"), associationId, QueryConstants.EQUAL);
        Row assnRow = assnDao.getRow("SC_TemplateSLAAssociation", assnCrit);
        if(assnRow != null) {
            return (Long) assnRow.get("SLA");
        }
        return null;
    }

    public JSONArray getSlaAssociations(Long templateId, Long currentAssnId, Long userId) throws Exception {
        // Lists, as JSON, the SLA associations a user may pick for a template. Rows qualify when
        // they belong to the template and are either not deleted or equal to currentAssnId. The
        // current association skips both checks below, so an existing selection stays listed; any
        // other association is skipped when its SLA is deleted or the user fails the user group
        // check. Under an MSP license the rows come from getServiceTemplateSLAAssociationsForMSP.
        JSONArray associations = new JSONArray();

        DataObject assnDao = null;
        if(ServiceDeskUtil.isMSPLicense()) {
            assnDao = getServiceTemplateSLAAssociationsForMSP(userId);
        }
        else {
            assnDao = RequestTemplateCacheUtil.getInstance().getServiceTemplateSLAAssociations();
        }
        Criteria assnCrit = new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "DELETED"), Boolean.FALSE, QueryConstants.EQUAL);
        if(currentAssnId != null) {
            assnCrit = assnCrit.or(new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "ID"), currentAssnId, QueryConstants.EQUAL));
        }
        assnCrit = assnCrit.and(new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "TEMPLATE"), templateId, QueryConstants.EQUAL));
        List<Long> reqUserGroups = null;
        List<Long> tpltUserGroups = null;
        // For non-technicians, the user's groups and the template's groups are read once here and
        // reused for every isAllowedSLAAssociation call. tpltUserGroups stays null when the
        // template has no groups, which makes that method look them up itself.
        if(!ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
            reqUserGroups = UserGroupUtil.getInstance().getUserGroupsForUser(userId);
            DataObject tpltUserGroupsDao = RequestTemplateCacheUtil.getInstance().getServiceUserGroupsCache();
            Criteria tpltCri = new Criteria(Column.getColumn("ServiceUserGroupMapping", "SERVICETEMPLATEID"), templateId, QueryConstants.EQUAL);
            Iterator<Row> itr = tpltUserGroupsDao.getRows("ServiceUserGroupMapping", tpltCri);
            if(itr.hasNext()) {
                tpltUserGroups = new ArrayList<Long>();
                while(itr.hasNext()) {
                     tpltUserGroups.add((Long) itr.next().get("USERGROUPID"));
                }
            }
        }
        Iterator<Row> assnItr = assnDao.getRows("SC_TemplateSLAAssociation", assnCrit);
        while(assnItr.hasNext()) {
            Row assnRow = assnItr.next();
            Long assnId = (Long) assnRow.get("ID");
            if(currentAssnId == null || !currentAssnId.equals(assnId)) {
                Long slaId = (Long) assnRow.get("SLA");
                Criteria slaCrit = new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaId, QueryConstants.EQUAL);
                // Unboxing straight to boolean requires the SLA row to be present and ISDELETED to
                // be set.
                boolean slaDeleted = (Boolean) assnDao.getRow("SLADefinition", slaCrit).get("ISDELETED");
                if(slaDeleted) {
                    continue;
                }
                boolean isAllowed = isAllowedSLAAssociation(userId, assnId, reqUserGroups , tpltUserGroups);
                if(!isAllowed) {
                    continue;
                }
            }
            JSONObject associationJson = getAssociationJson(assnDao, assnRow);
            associations.put(associationJson);
        }
        return associations;
    }
    
    public JSONObject getSlaAssociation(Long assnId) throws Exception {
        // Returns id and info of one association; assnId must exist in the cache, because its row
        // is read without a null check.
        JSONObject slaJson = null;
        DataObject assnDao = RequestTemplateCacheUtil.getInstance().getServiceTemplateSLAAssociations();
        Criteria crit = new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "ID"), assnId, QueryConstants.EQUAL);
        Row assnRow = assnDao.getRow("SC_TemplateSLAAssociation", crit);
        slaJson = new JSONObject()
            .put("id", (Long)assnRow.get("ID"))
            .put("info", (String)assnRow.get("INFO"));
        return slaJson;
    }

    private JSONObject getAssociationJson(DataObject associationsDao, Row associationRow) throws DataAccessException {
        
        // Combines an association row with its SLA definition into JSON with id, sla, info and
        // is_default_sla.
        Long templateId = (Long) associationRow.get("TEMPLATE");
        Long slaId = (Long) associationRow.get("SLA");
        Criteria tpltCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, QueryConstants.EQUAL);
        associationsDao.getRow("RequestTemplate_List", tpltCrit);
        Criteria slaCrit = new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaId, QueryConstants.EQUAL);
        Row slaRow = associationsDao.getRow("SLADefinition", slaCrit);
        JSONObject slaJson = getServiceSlaJSON(slaRow);
        Boolean isDefault = (Boolean)associationRow.get("ISDEFAULT");
        JSONObject assnJson = new JSONObject()
            .put("id", (Long)associationRow.get("ID"))
            .put("sla", slaJson)
            .put("info", (String)associationRow.get("INFO"))
            .put("is_default_sla", isDefault);
        return assnJson;
    }

    private JSONObject getServiceSlaJSON(Row slaRow) {
        // Every value except OVERRIDEOH is turned into a string, so DUEBYDAYS 2 becomes "2"; each
        // of those columns must be non-null for toString to succeed.
        JSONObject slaJson = new JSONObject();
        slaJson.put("id", slaRow.get("SLAID").toString());
        slaJson.put("name", slaRow.get("SLANAME").toString());
        slaJson.put("resolution_dueby_days", slaRow.get("DUEBYDAYS").toString());
        slaJson.put("resolution_dueby_hours", slaRow.get("DUEBYHOURS").toString());
        slaJson.put("resolution_dueby_minutes", slaRow.get("DUEBYMINUTES").toString());
        slaJson.put("ignore_operational_hours", slaRow.get("OVERRIDEOH"));
        return slaJson;
    }
    
    public boolean isAllowedSLAAssociation(Long userId, Long associationId ) throws Exception{
        // Loads the user's groups and checks the association without precomputed template groups.
        List<Long> userGroups = UserGroupUtil.getInstance().getUserGroupsForUser(userId);
        return isAllowedSLAAssociation(userId, associationId , userGroups , null);
    }

    public boolean isAllowedSLAAssociation(Long userId, Long associationId , List<Long> userGroups , List<Long> templateUserGroups) throws Exception{
        // Technicians are allowed outright. For others, a default association is allowed;
        // otherwise its user groups decide, falling back to the template's groups when it has
        // none, and the user must share at least one group. With no groups on either, everyone is
        // allowed. For example, association groups {5,7} with user groups {7} leave {7} and allow;
        // user groups {8} leave {} and refuse.
        if(!ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
            DataObject assnDao = null;
            if(ServiceDeskUtil.isMSPLicense()) {
                assnDao = getServiceTemplateSLAAssociationsForMSP(userId);
            }
            else {
                assnDao = RequestTemplateCacheUtil.getInstance().getServiceTemplateSLAAssociations();
            }
            Criteria crit = new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "ID"), associationId, QueryConstants.EQUAL);
            Row assnRow = assnDao.getRow("SC_TemplateSLAAssociation", crit);
            /* In MSP, an association missing for this user is not allowed */
            if(ServiceDeskUtil.isMSPLicense() && assnRow == null) {
                return false;
            }
            // Outside MSP the association must exist in the cache and have ISDEFAULT set, because
            // the row and flag are used without a null check.
            Boolean isDefaultSLA = (Boolean) assnRow.get("ISDEFAULT");
            if(isDefaultSLA) {
                return true;
            }
            crit = new Criteria(Column.getColumn("SC_TemplateSLAAssn_UG", "ASSOCIATION"), associationId, QueryConstants.EQUAL);
            List<Long> assnUserGroups = new ArrayList<Long>();
            Iterator<Row> itr = assnDao.getRows("SC_TemplateSLAAssn_UG", crit);
            while(itr.hasNext()) {
                assnUserGroups.add((Long)itr.next().get("USERGROUP"));
            }
            if(ServiceDeskUtil.isMSPLicense()) {
                // filterReqAccUgs, as defined in this class, returns the list unchanged.
                assnUserGroups = filterReqAccUgs(userId, assnUserGroups);
            }
            if(assnUserGroups.size() == 0) {
                if(templateUserGroups != null) {
                    assnUserGroups.addAll(templateUserGroups);
                }
                else {
                    Long templateId = (Long) assnRow.get("TEMPLATE");
                    DataObject tpltUserGroupsDao = RequestTemplateCacheUtil.getInstance().getServiceUserGroupsCache();
                    Criteria tpltCri = new Criteria(Column.getColumn("ServiceUserGroupMapping", "SERVICETEMPLATEID"), templateId, QueryConstants.EQUAL);
                    itr = tpltUserGroupsDao.getRows("ServiceUserGroupMapping", tpltCri);
                    while(itr.hasNext()) {
                        assnUserGroups.add((Long)itr.next().get("USERGROUPID"));
                    }
                }
            }
            if(assnUserGroups.size() > 0) {
                // retainAll narrows only this local list. A templateUserGroups argument is never
                // modified, because its elements were copied in with addAll.
                assnUserGroups.retainAll(userGroups);
                if(assnUserGroups.size() == 0) {
                    return false;
                }
            }
       }
       return true;
    }
    
    public Integer getAssociatedTemplatesCount(Long slaId) throws Exception {
        // Counts associations with a non-null template for the SLA; deleted associations are
        // counted too.
        return getAssociatedTemplates(slaId).size();
    }

    public List<Long> getAssociatedTemplates(Long slaId) throws Exception {
        // Applies no DELETED filter, so associations marked deleted are still returned.
        List<Long> templateIds = new ArrayList<Long>();
        DataObject assnDao = RequestTemplateCacheUtil.getInstance().getServiceTemplateSLAAssociations();
        Criteria crit = new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "SLA"), slaId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "TEMPLATE"), null, QueryConstants.NOT_EQUAL));
        Iterator<Row> itr = assnDao.getRows("SC_TemplateSLAAssociation", crit);
        while(itr.hasNext()) {
            Row row = itr.next();
            templateIds.add((Long)row.get("TEMPLATE"));
        }
        return templateIds;
    }
    
    public List<Long> getAssociatedSlas(Long templateId) throws Exception {
        // Returns the SLA ids of every association of the template, deleted ones included; the
        // same SLA appears once per association.
        List<Long> slaIds = new ArrayList<Long>();
        DataObject assnDao = RequestTemplateCacheUtil.getInstance().getServiceTemplateSLAAssociations();
        Criteria crit = new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "TEMPLATE"), templateId, QueryConstants.EQUAL);
        Iterator<Row> itr = assnDao.getRows("SC_TemplateSLAAssociation", crit);
        while(itr.hasNext()) {
            Row row = itr.next();
            slaIds.add((Long)row.get("SLA"));
        }
        return slaIds;
    }

    public Boolean hasSLAAssociations(Long templateId) throws Exception {
        // Returns true when any association row exists for the template, whether marked deleted or
        // not.
        DataObject assnDao = RequestTemplateCacheUtil.getInstance().getServiceTemplateSLAAssociations();
        Criteria crit = new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "TEMPLATE"), templateId, QueryConstants.EQUAL);
        Iterator<Row> itr = assnDao.getRows("SC_TemplateSLAAssociation", crit);
        return itr.hasNext();
    }

    /**
     * Delegates with onlyActiveSLA false, so a default whose SLA is marked deleted is still
     * returned.
     */
    public Long getDefaultSlaAssociationId(Long templateId) throws Exception {
        /* Returns null when the template has no default SLA association */
        return getDefaultSlaAssociationId(templateId, false);
    }

    public Long getDefaultSlaAssociationId(Long templateId, boolean onlyActiveSLA) throws Exception {
        // Finds the template's ISDEFAULT association. With onlyActiveSLA, null is returned when
        // its SLA row is marked deleted, while a missing SLA row still lets the id through.
        DataObject assnDao = RequestTemplateCacheUtil.getInstance().getServiceTemplateSLAAssociations();
        Criteria crit = new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "TEMPLATE"), templateId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL));
        Row defaultRow = assnDao.getRow("SC_TemplateSLAAssociation", crit);//assuming there will always be one default association for given template
        if(defaultRow != null) {
            if(onlyActiveSLA) {
                Row slaRow = assnDao.getRow("SLADefinition", defaultRow);
                if(slaRow != null) {
                    if(slaRow.getBoolean("ISDELETED")) {
                        return null;
                    }
                }
            }
            return (Long) defaultRow.get("ID");
        }
        return null;
    }
    
    public void resetDefaultAssociation(Long templateId) throws Exception {
        // Clears ISDEFAULT on the template's current default rows directly in the database,
        // leaving the template with no default association until one is set again.
        UpdateQuery updateSQL = new UpdateQueryImpl("SC_TemplateSLAAssociation");
        updateSQL.setUpdateColumn("ISDEFAULT", false);
        Criteria defaultSlaCrit = new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "TEMPLATE"), templateId, QueryConstants.EQUAL);
        defaultSlaCrit = defaultSlaCrit.and(new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL));
        updateSQL.setCriteria(defaultSlaCrit);
        ResourcesUtil.getInstance().update(updateSQL);
    }

    public void updateUserGroupsOfSlaAssociations(Long templateId, Collection userGroups) throws Exception {
        // Deletes user group links of the template's associations whose group is not in
        // userGroups, using a subquery on the template's association ids. With null or empty
        // userGroups every group link of those associations is deleted. For example, keeping {5,9}
        // from links {5,7,9} removes 7.
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SC_TemplateSLAAssociation"));
        sql.addSelectColumn(Column.getColumn("SC_TemplateSLAAssociation", "ID"));
        sql.setCriteria(new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "TEMPLATE"), templateId, QueryConstants.EQUAL));
        DerivedColumn dc = new DerivedColumn("ID", sql);
        Criteria crit = new Criteria(Column.getColumn("SC_TemplateSLAAssn_UG", "ASSOCIATION"), dc, QueryConstants.IN);
        if(userGroups != null && userGroups.size() > 0) {
            crit = crit.and(new Criteria(Column.getColumn("SC_TemplateSLAAssn_UG", "USERGROUP"), userGroups.toArray(), QueryConstants.NOT_IN));
        }
        ResourcesUtil.getInstance().delete(crit);
    }
    
    public void copySlaAssociations(Long parentTemplateId, Long childTemplateId) throws Exception {
        // Copies the parent's non-deleted associations whose SLA is not marked deleted to the
        // child template, together with their user group links, in one add call. Nothing is
        // written when no association qualifies.
        DataObject assnDao = RequestTemplateCacheUtil.getInstance().getServiceTemplateSLAAssociations();
        Criteria assnCrit = new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "TEMPLATE"), parentTemplateId, QueryConstants.EQUAL);
        assnCrit = assnCrit.and(new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "DELETED"), false, QueryConstants.EQUAL));
        Iterator<Row> assnItr = assnDao.getRows("SC_TemplateSLAAssociation", assnCrit);
        DataObject newDao = ResourcesUtil.getInstance().constructDataObject();
        while (assnItr.hasNext()) {
            Row assnRow = assnItr.next();
            Object slaId = assnRow.get("SLA");
            Criteria slaCrit = new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaId, QueryConstants.EQUAL);
            boolean slaDeleted = (Boolean) assnDao.getRow("SLADefinition", slaCrit).get("ISDELETED");
            if (slaDeleted) {
                continue;
            }
            Row newslaAssocRow = new Row("SC_TemplateSLAAssociation");
            newslaAssocRow.set("TEMPLATE", childTemplateId);
            // All columns except ID and TEMPLATE are copied, so ISDEFAULT, INFO and the rest carry
            // over, while the new row keeps its own ID.
            List<Object> columns = assnRow.getColumns();
            for (int i = 0; i < columns.size(); i++) {
                String column = (String) columns.get(i);
                if (!column.equals("ID") && !column.equals("TEMPLATE")) {
                    newslaAssocRow.set(column, assnRow.get(column));
                }
            }
            newDao.addRow(newslaAssocRow);
            Criteria userGroupsCrit = new Criteria(Column.getColumn("SC_TemplateSLAAssn_UG", "ASSOCIATION"), assnRow.get("ID"), QueryConstants.EQUAL);
            Iterator<Row> userGroupsItr = assnDao.getRows("SC_TemplateSLAAssn_UG", userGroupsCrit);
            while (userGroupsItr.hasNext()) {
                Row ugRow = new Row("SC_TemplateSLAAssn_UG");
                // Each copied link takes the new association row's ID, so it points at the copy
                // rather than at the parent's association.
                ugRow.set("ASSOCIATION", newslaAssocRow.get("ID"));
                ugRow.set("USERGROUP", userGroupsItr.next().get("USERGROUP"));
                newDao.addRow(ugRow);
            }
        }
        if (newDao.size("SC_TemplateSLAAssociation") > 0) {
            ResourcesUtil.getInstance().add(newDao);
        }
    }
    
    public Long getServiceSlaId(Long templateId, Object slaId, Boolean includeInActive) throws Exception {
        // Looks up the template's association for the given SLA. Returns its id when a row is
        // found and either includeInActive is true or the SLA is not marked deleted, else null.
        // includeInActive must be non-null because it is unboxed.
        DataObject assnDao = RequestTemplateCacheUtil.getInstance().getServiceTemplateSLAAssociations();
        Criteria crit = new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "TEMPLATE"), templateId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "SLA"), slaId, QueryConstants.EQUAL));
        Row row = assnDao.getRow("SLADefinition", crit);
        if (row != null && (includeInActive || !row.getBoolean("ISDELETED"))) {
            return (Long) assnDao.getValue("SC_TemplateSLAAssociation", "ID", crit);
        }
        return null;
    }
    
    public DataObject getServiceTemplateSLAAssociationsForMSP(final Long userId) throws Exception {
        // Returns null in this class; getSlaAssociations and isAllowedSLAAssociation call it only
        // when ServiceDeskUtil.isMSPLicense() is true.
        return null;
    }

    public List<Long> filterReqAccUgs(final Long userId, final List<Long> assnUserGroups) throws Exception {
        // Returns the given list as is; isAllowedSLAAssociation calls it only under an MSP
        // license.
        return assnUserGroups;
    }

    public boolean isSLAAssociatedToWorkOrder(final Long slaAssociationID) throws Exception {
        // Returns true when at least one work order references the association in
        // SERVICESLA_ASSOCIATION; only the id column is fetched.
        final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));
        selectQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        final Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "SERVICESLA_ASSOCIATION"), slaAssociationID, QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);
        final DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
        return dataObject != null && !dataObject.isEmpty();
    }

    public String getModifiedCacheKey(){
        // Cache key for the approver DataObject read by getServiceApproverDOFromCache; a fixed
        // value in this class.
        return "SERVICEAPPROVERSDO";
    }

}
