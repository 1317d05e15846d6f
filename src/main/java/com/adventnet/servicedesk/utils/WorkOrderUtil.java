package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WorkOrderUtil {

    private static WorkOrderUtil workOrderUtil = null;
    private static DBUtilities dbUtils = null;
    private HdServiceDeskUtil sdUtil = null;
    private StringUtil strUtil = new StringUtil();
    private ResourcesUtil rUtil = null;
    private static int buf_len = 1024;
    private static XSSEncoder xssEncoder = XSSEncoder.getInstance();
    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
    private static List dcvTabNames = new ArrayList();
    private static List defItiltableList = new ArrayList();
    public static final String STRING_ZERO = "0";

    public static final String DATE_TIME_FORMAT = "dd MMM yyyy, HH:mm:ss";
    public static final String STRING_EMPTY = "";
    public static final Long ZERO = new Long(0L);
    public String email = "E-Mail";
    public String sms = "SMS";
    private static SDAuthorizationUtil sdAuthUtil = null;

    private static AccountUtilStub accountUtil = MSPFactory.getAccountUtil();

    public static final String ASSIGN_FAILURE = "assign_Failure";
    public static final String ASSIGN_ONCURRENTTIME = "assign_OnCurrentTime";
    public static final String ASSIGN_ONDUEBYTIME = "assign_OnDueByTime";
    public static final String ASSIGN_ONTIME = "assign_OnTime";
    public static final String GROUP_ASSIGNED = "group_Assigned";
    public static final String TECH_NOTINSITE = "tech_NotInSite";
    public static final String WO_SHARE_ALIAS = "WO_Share_List";
    public static final String USER_SHARE_ALIAS = "User_Share_List";
    public static final String GROUP_SHARE_ALIAS = "Group_Share_List";
    public static final String DEPT_SHARE_ALIAS = "Department_Share_List";
    public static final String SITE_SHARE_ALIAS = "Site_Share_List";
    public static final String ALL_SHARE_ALIAS = "All_Share_List";
    public static final String TECHNICIAN_SHARE_ALIAS = "Technician_Share_List";
    public static final String SHARE_COMMENTS_ALIAS = "WO_Share_Comments";
    public static final String SITE = "sites";
    public static final String GROUP = "groups";
    public static final String DEPARTMENT = "departments";
    public static final String USER = "users";
    public static final String REQUEST_USER = "requester";
    public static final String TECHNICIAN = "technicians";
    public static final String USER_SCOPE = "user_scope";
    public static final String TECH_COMMENTS = "technician_comments";
    public static final String USER_COMMENTS = "user_comments";
    public static final String SINGULAR_SITE = "site";
    public static final ThreadLocal STATUS_CHANGE_COMMENTS = new ThreadLocal();

    public enum TemplateChangeType {

        NONE,
        INCIDENT_TO_INCIDENT,
        INCIDENT_TO_SERVICE,
        SERVICE_TO_INCIDENT,
        SERVICE_TO_SERVICE;
    }
    public static final String CANCEL_STATUS = "Cancelled";
    private static HashMap shareTableMap = new HashMap();

    public static HashMap placeHoldersMap;

    private static Boolean includeCC = null;
    private static Integer syncInt = new Integer(1);

    public static final int LINKREQUEST = 1;
    public static final int DELINKREQUEST = 2;
    public static final String CLOSE = "CLOSE";
    public static final String RESOLVE = "RESOLVED";
    private static final String FROMAUTOCLOSE = "FROMAUTOCLOSE";
    private static final String FROMCLOSEONDENIAL = "FROMCLOSEONDENIAL";

    static {
        //Modules enabled for share
        shareTableMap.put(USER, new String[]{USER_SHARE_ALIAS, "USERID"});
        // Each share module key maps to its query alias and the id column that is matched for that
        // module.
        shareTableMap.put(TECHNICIAN, new String[]{TECHNICIAN_SHARE_ALIAS, "TECHID"});
        shareTableMap.put(DEPARTMENT, new String[]{DEPT_SHARE_ALIAS, "DEPTID"});
        shareTableMap.put(GROUP, new String[]{GROUP_SHARE_ALIAS, "QUEUEID"});
        shareTableMap.put(SITE, new String[]{SITE_SHARE_ALIAS, "SITEID"});
        // The user scope is matched on FOR_ALL and not on an id column.
        shareTableMap.put(USER_SCOPE, new String[]{ALL_SHARE_ALIAS, "FOR_ALL"});

        //Placeholders mapped to the table and column that hold their value
        placeHoldersMap = new HashMap();
        // Each placeholder maps to the table and column that hold the user id it stands for.
        placeHoldersMap.put("ticket_owner", new String[]{"WorkOrderStates", "OWNERID"});
        placeHoldersMap.put("requester", new String[]{"WorkOrder", "REQUESTERID"});
        placeHoldersMap.put("on_behalf_of", new String[]{"WorkOrder", "OBOID"});
        placeHoldersMap.put("editor", new String[]{"WorkOrderStates", "EDITORID"});
    }

    /**
     * Constructor
     */
    protected WorkOrderUtil() throws Exception {
        initialiseWorkOrderUtil();
    }

    /**
     * Initialising dependent classes
     */
    protected void initialiseWorkOrderUtil() throws Exception {
        dbUtils = DBUtilities.getInstance();
        sdUtil = HdServiceDeskUtil.getInstance();
        rUtil = ResourcesUtil.getInstance();
        sdAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();

    }

    /**
     * Singleton Instantiation
     *
     * @return WorkOrderUtil
     * @throws java.lang.Exception
     */
    public synchronized static WorkOrderUtil getInstance() throws Exception {
        // The first call creates the instance under the class lock. ServiceDeskUtil is initialised
        // before it is asked for a registered WORKORDER_UTIL class, and the base class is used
        // when none is registered.
        if (workOrderUtil == null) {
            ServiceDeskUtil.getInstance();
            workOrderUtil = (WorkOrderUtil) ServiceDeskUtil.getUtilClassInstance("WORKORDER_UTIL", null);
            if (workOrderUtil == null) {
                workOrderUtil = new WorkOrderUtil();
            }
            // This runs only on first creation, so each table list gets exactly one entry and the
            // defaults are cached once.
            initializeValues();
        }
        return workOrderUtil;
    }

    /**
     * Caches the default request values when the instance is first created
     */
    protected static void initializeValues() {
        dcvTabNames.add("DefaultConfigValue");
        defItiltableList.add("GlobalConfig");
        initReqDefaultValues();
        initITILReqDefaultValues();
    }

    private static void initITILReqDefaultValues() {
        try {
            Criteria defaultITILcr = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "DefaultITILRequestValues", 0);
            DataObject defItilDO = DataAccessUtil.getInstance().get("GlobalConfig", defaultITILcr);
            Criteria defImpCr = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "DefaultImpactValue", 0);
            Criteria defUrgenCr = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "DefaultUrgencyValue", 0);
            Criteria defReqTypCr = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "DefaultRequestTypeValue", 0);

            Row impRow = defItilDO.getRow("GlobalConfig", defImpCr);
            Row urgRow = defItilDO.getRow("GlobalConfig", defUrgenCr);
            Row reqTypRow = defItilDO.getRow("GlobalConfig", defReqTypCr);

            Hashtable defItilMap = new Hashtable();
            // A parameter row that does not exist is cached as "0", so readers always find all
            // three keys.
            if (impRow != null) {
                defItilMap.put("DefaultImpactValue", impRow.get("PARAMVALUE"));
            } else {
                defItilMap.put("DefaultImpactValue", "0");
            }
            if (urgRow != null) {
                defItilMap.put("DefaultUrgencyValue", urgRow.get("PARAMVALUE"));
            } else {
                defItilMap.put("DefaultUrgencyValue", "0");
            }
            if (reqTypRow != null) {
                defItilMap.put("DefaultRequestTypeValue", reqTypRow.get("PARAMVALUE"));
            } else {
                defItilMap.put("DefaultRequestTypeValue", "0");
            }

            // The entry is tied to GlobalConfig, so it follows that table's cache handling. On any
            // failure, the error is logged and nothing is cached, and startup continues.
            CacheManager.getCacheRepository().addToCache("ITILRequestDefaultValues", defItilMap, defItiltableList);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while initializing ITILRequestDefaultValues", ex);
        }
    }

    private static void initReqDefaultValues() {
        try {
            DataObject defConfigDO = DataAccessUtil.getInstance().get("DefaultConfigValue", (Criteria) null);
            // Only the first DefaultConfigValue row is cached. When the table is empty, nothing is
            // cached.
            if (!defConfigDO.isEmpty() && defConfigDO.containsTable("DefaultConfigValue")) {
                Row defConfigRow = defConfigDO.getFirstRow("DefaultConfigValue");
                CacheManager.getCacheRepository().addToCache("RequestDefaultValues", defConfigRow, dcvTabNames);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while trying to initialize request default values. ", e);
        }
    }

    /**
     * This method will check whether a reply is allowed on a workorder, based on its status and the global reopen configuration
     *
     * @param workId <code>Long</code> reference
     * @return <code>Boolean</code>
     */
    public boolean checkReplyAction(Long workId) throws Exception {
        // Only the columns this check reads are loaded, namely the completion time and the current
        // status.
        HashMap<String, List<String>> reqTablesList = new HashMap<>();
        reqTablesList.put("WorkOrder", Arrays.asList("COMPLETEDTIME"));
        reqTablesList.put("WorkOrderStates", Arrays.asList("STATUSID"));
        DataObject parentWODO = getWorkOrderDO(workId, reqTablesList);
        Long statusID = parentWODO.getFirstRow("WorkOrderStates").getLong("STATUSID");
        SDUtil.getInstance();
        String status = SDUtil.getStatusInternalName(statusID, null);
        String globalReopen = ServiceDeskUtil.getInstance().getGlobalReqReOpenOption();

        boolean replyaction = true;

        // A reply is refused only for a Closed request. With the "New" reopen option it is always
        // refused, and with "TimePeriod" it is refused once the aging limit has passed. Every
        // other status and option allows it.
        if ("Closed".equalsIgnoreCase(status) && "New".equalsIgnoreCase(globalReopen)) {
            replyaction = false;
        } else if ("Closed".equalsIgnoreCase(status) && "TimePeriod".equalsIgnoreCase(globalReopen) && !parentWODO.isEmpty()) {
            Row woRow = parentWODO.getFirstRow("WorkOrder");
            String reOpenDays = ServiceDeskUtil.getInstance().getReOpenAgingConf();
            // COMPLETEDTIME is treated as epoch milliseconds, on the same scale as
            // System.currentTimeMillis(), so both sides are divided by 1000 before subtracting.
            long completedTime = (Long) woRow.get("COMPLETEDTIME");
            long sysTime = new Long(System.currentTimeMillis());
            // Whole days since completion, truncated toward zero. For example, a request completed
            // 47 hours ago gives 1, and one completed 49 hours ago gives 2.
            long diffTime = ((sysTime / 1000) - (completedTime / 1000)) / 60 / 60 / 24;
            // reOpenDays must be a decimal number string. With "2", replies stay allowed until the
            // request has been closed for two full days, and are refused from then on.
            if (diffTime >= new Long(reOpenDays)) {
                replyaction = false;
            }
        }

        logger.log(Level.INFO, "checkReplyAction: {0}", replyaction);
        return replyaction;
    }

    /**
     * This method is used to fetch all details from QueueDefinition and keeps it as cache. Do DB hit if the cache is null
     *
     * @return <code>Hashtable</code>
     * @throws java.lang.Exception
     */
    public Hashtable groupDefinition() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("QueueDefinition");
        // On a miss, the table is built from QueueDefinition as QUEUEID to QUEUENAME and cached
        // against that table.
        Hashtable hash = (Hashtable) CacheManager.getCacheRepository().getFromCache("GROUP_NAMES", tableNames, true);
        if (hash == null) {
            hash = DBUtilities.getInstance().getKeyValueListAsHashtable("QueueDefinition", null, "QUEUEID", "QUEUENAME");
            CacheManager.getCacheRepository().addToCache("GROUP_NAMES", hash, tableNames);
        }
        logger.log(Level.FINE, " GroupDefinition : {0}", hash);
        return hash;
    }

    /**
     * This method is used to fetch all priorityNames from PriorityDefinition and keeps it as cache. Do DB hit if the cache is null
     *
     * @return <code>Hashtable</code>
     * @throws java.lang.Exception
     */
    @Deprecated
    public Hashtable priorityDefinition() throws Exception {
        return priorityDefinition(null);
    }

    /**
     * This method is used to fetch all priorityNames from PriorityDefinition and keeps it as cache. Do DB hit if the cache is null
     *
     * @param priorityID priority to include even when it is deleted
     * @return <code>Hashtable</code>
     * @throws java.lang.Exception
     */
    @Deprecated
    public Hashtable priorityDefinition(Long priorityID) throws Exception {
        return priorityDefinition(priorityID, false);
    }

    /**
     * Returns priority ID to name, cached per selectAll value.
     *
     * @param priorityID priority to include even when it is deleted
     * @param selectAll whether deleted priorities are included
     * @return <code>Hashtable</code>
     * @throws Exception
     */
    @Deprecated
    public Hashtable priorityDefinition(Long priorityID, boolean selectAll) throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("PriorityDefinition");
        // The cache key carries selectAll ("PRIORITY_NAMES_true" or "PRIORITY_NAMES_false"), so
        // the active-only and all-rows tables are cached separately.
        Hashtable hash = (Hashtable) CacheManager.getCacheRepository().getFromCache("PRIORITY_NAMES_" + selectAll, tableNames, true);
        if (hash == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("PriorityDefinition"));
            sql.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYNAME"));
            sql.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYID"));
            sql.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYCOLOR"));
            if (!selectAll) {
                sql.setCriteria(new Criteria(Column.getColumn("PriorityDefinition", "ISDELETED"), Boolean.FALSE, 0));
            }
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("PriorityDefinition");
            hash = new Hashtable();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                hash.put(row.get("PRIORITYID"), row.get("PRIORITYNAME"));
            }
            CacheManager.getCacheRepository().addToCache("PRIORITY_NAMES_" + selectAll, hash, tableNames);
        }
        // A deleted priority is merged in only when the caller asks for one that the cached table
        // lacks. This keeps the name of a priority already set on a record.
        if (priorityID != null && hash.get(priorityID) == null) {
            hash = getDeletedDefinition(hash, "PriorityDefinition", "PRIORITYID", "PRIORITYNAME", priorityID);
        }
        logger.log(Level.FINE, " PriorityDefinition : {0}", hash);
        return hash;
    }

    /**
     * Returns the statuses the logged in user may choose
     *
     * @param request
     * @return
     * @throws Exception
     */
    public Hashtable statusDefinitionFGA(HttpServletRequest request) throws Exception {
        return statusDefinitionFGA(request, null);
    }

    /**
     * Returns the statuses the logged in user may change the given status to
     *
     * @param request
     * @param statusID
     * @return
     * @throws Exception
     */
    public Hashtable statusDefinitionFGA(HttpServletRequest request, Long statusID) throws Exception {
        return statusDefinitionFGA(request, statusID, false);
    }

    public Hashtable statusDefinitionFGA(HttpServletRequest request, Long statusID, boolean selectAll) throws Exception {
        Hashtable statusDef = statusDefinition(statusID, selectAll);
        // With no current status, incomingStat stays "", so every status counts as a change and
        // each permission rule applies.
        String incomingStat = "";
        if (statusID != null) {
            incomingStat = SDUtil.getStatusInternalName(statusID, null);
        } else {
            SDUtil.getStatusInternalName(new Long("-1"), "null");
        }

        SDUtil.getInstance();
        Hashtable internalStatusDef = SDUtil.getAllStatusInternalNames();
        //filter out the statuses the user is not permitted to change to

        Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();

        // Without a logged-in user, nothing is filtered and every status is returned.
        if (loggedUserID != null) {

            // Removing entries while walking a Hashtable key Enumeration does not throw. Several
            // rules below may remove the same key, and a second remove is a no-op.
            Enumeration keyEnum = statusDef.keys();
            while (keyEnum.hasMoreElements()) {
                Long key = (Long) keyEnum.nextElement();
                // Rules compare internal status names, not the display names in statusDef.
                String val = (String) internalStatusDef.get(key);
                // Moving into Resolved needs ResolvingRequest. A request already Resolved keeps
                // that option.
                if ((!incomingStat.equals("Resolved")) && (val.equals("Resolved"))) {
                    if (!sdAuthUtil.isUserPermitted(request, "ResolvingRequest")) {
                        statusDef.remove(key);
                    }
                }

                // Moving into Closed needs ClosingRequest, unless the request is already Closed.
                if ((!incomingStat.equals("Closed")) && (val.equals("Closed"))) {
                    if (!sdAuthUtil.isUserPermitted(request, "ClosingRequest")) {
                        statusDef.remove(key);
                    }
                }

                // The On Hold rule is skipped in MSP or SCP mode.
                if (!ServiceDeskUtil.isMSPOrSCP() && (!incomingStat.equals("On Hold")) && (val.equals("On Hold"))) {
                    if (!sdAuthUtil.isUserPermitted(request, "DisablingStopTimer")) {
                        statusDef.remove(key);
                    }
                }

                // Moving into Cancelled needs CancelRequest, unless the request is already
                // Cancelled.
                if ((!CANCEL_STATUS.equals(incomingStat)) && (CANCEL_STATUS.equals(val)) && !sdAuthUtil.isUserPermitted(request, "CancelRequest")) {
                    statusDef.remove(key);
                }

                // Any other stop-clock status needs DisablingStopTimer. Closed and Resolved are
                // excluded here because their own permissions decide them above.
                if ((!incomingStat.equals(val)) && (sdUtil.getStatusStopClock(sdUtil.getStatusID(val)))) {

                    if (!sdAuthUtil.isUserPermitted(request, "DisablingStopTimer") && !(val.equals("Closed")) && !(val.equals("Resolved"))) {
                        statusDef.remove(key);
                    }
                }
                if (statusID != null) {
                    // When the current status is not pending, Cancelled is removed whatever the
                    // user's permissions.
                    if (!statusID.equals(key) && !sdUtil.getIsPending(statusID)) {
                        //a request not in a pending status cannot be moved to the cancelled status
                        if (val.equals(CANCEL_STATUS)) {
                            statusDef.remove(key);
                        }

                    }
                }
                //moving to a pending status from a non-pending one needs the reopen permission
                if (!(statusID != null && sdUtil.getIsPending(statusID)) && sdUtil.getIsPending(key) && !sdAuthUtil.isUserPermitted(request, "ReOpeningRequest")) {
                    statusDef.remove(key);
                }
            }
        }
        return statusDef;
    }

    /**
     * This method is used to fetch all ID,name from StatusDefinition and the values are keeped as a Hashtable. Do DB hit if the cache is null
     *
     * @return <code>Hashtable</code> - statusDefinition
     * @throws java.lang.Exception
     */
    @Deprecated
    public Hashtable statusDefinition() throws Exception {
        return statusDefinition(null);
    }

    /**
     * This method is used to fetch all ID,name from StatusDefinition and the values are keeped as a Hashtable. Do DB hit if the cache is null
     *
     * @param statusID <code>Long</code> reference
     * @return <code>Hashtable</code> - statusDefinition
     * @throws java.lang.Exception
     */
    @Deprecated
    public Hashtable statusDefinition(Long statusID) throws Exception {
        return statusDefinition(statusID, false);
    }

    /**
     * Returns status ID to name, with "Onhold" shown as "On Hold".
     *
     * @param statusID status to include even when it is deleted
     * @param selectAll whether deleted statuses are included
     * @return <code>Hashtable</code>
     * @throws Exception
     */
    @Deprecated
    public Hashtable statusDefinition(Long statusID, boolean selectAll) throws Exception {
        Hashtable hash = getStatusID_NameHash(selectAll);
        if (hash != null && hash.size() > 0) {
            Enumeration statusEnum = hash.keys();
            while (statusEnum.hasMoreElements()) {
                Object key = statusEnum.nextElement();
                String val = (String) hash.get(key);
                // The display name "Onhold" is replaced by "On Hold" for the same key. This
                // changes only this call's table.
                if (val != null && val.equals("Onhold")) {
                    hash.remove(key);
                    hash.put(key, "On Hold");
                }
            }
        }
        // A deleted status is added when it is the one requested, so a record still showing it can
        // be displayed.
        if (statusID != null && hash.get(statusID) == null) {
            hash = getDeletedDefinition(hash, "StatusDefinition", "STATUSID", "STATUSNAME", statusID);
        }
        logger.log(Level.FINE, " StatusDefinition : {0}", hash);
        return hash;
    }

    /**
     * Returns status ID to name, reading the status rows from the cache or the DB.
     *
     * @param selectAll whether deleted statuses are included
     * @return <code>Hashtable</code>
     * @throws Exception
     */
    @Deprecated
    public Hashtable getStatusID_NameHash(boolean selectAll) throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("StatusDefinition");
        // The suffix "_true" or "_false" keeps the active-only and all-status DataObjects in
        // separate cache entries.
        DataObject dataObject = (DataObject) SDCacheUtil.getFromCache("STATUS_DEFINITION", "_" + selectAll, tableNames, true);
        if (dataObject == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("StatusDefinition"));
            sql.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME"));
            sql.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
            if (!selectAll) {
                sql.setCriteria(new Criteria(Column.getColumn("StatusDefinition", "ISDELETED"), Boolean.FALSE, 0));
            }
            dataObject = DataAccessUtil.getInstance().get(sql);
            // The DataObject is cached rather than the Hashtable. Each call then builds a new
            // Hashtable in getStatusHash, which statusDefinition and statusDefinitionFGA can
            // rename or remove entries from without touching the cache.
            SDCacheUtil.addToCache("STATUS_DEFINITION", "_" + selectAll, dataObject, tableNames);
        }
        Iterator iter = dataObject.getRows("StatusDefinition");
        return getStatusHash(iter);
    }

    /**
     * Maps each StatusDefinition row to STATUSID -> STATUSNAME.
     *
     * @param iter rows of StatusDefinition
     * @return <code>Hashtable</code>
     * @throws Exception
     */
    protected Hashtable getStatusHash(final Iterator iter) throws Exception {
        final Hashtable hash = new Hashtable();
        while (iter.hasNext()) {
            final Row row = (Row) iter.next();
            hash.put(row.get("STATUSID"), row.get("STATUSNAME"));
        }
        return hash;
    }

    /**
     * This method is used to fetch the deleted definition
     *
     * @param delHash - <code>Hashtable</code> reference
     * @param tableName - <code>String</code> reference
     * @param columnID - <code>String</code> reference
     * @param columnName - <code>String</code> reference
     * @param idValue - <code>Long</code> reference
     * @return <code>Hashtable</code>
     * @throws java.lang.Exception
     */
    public Hashtable getDeletedDefinition(Hashtable delHash, String tableName, String columnID, String columnName, Long idValue) throws Exception {
        // The cached Hashtable is cloned, so the deleted entry appears only in the returned copy
        // and never in the shared cache.
        Hashtable ht = (Hashtable) delHash.clone();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
        sql.addSelectColumn(Column.getColumn(tableName, columnID));
        sql.addSelectColumn(Column.getColumn(tableName, columnName));
        Criteria c1 = new Criteria(Column.getColumn(tableName, "ISDELETED"), Boolean.TRUE, 0);
        // For request templates, an inactive template is treated like a deleted one.
        if (tableName.equalsIgnoreCase("RequestTemplate_List")) {
            c1 = c1.or(new Criteria(Column.getColumn(tableName, "STATUS"), new String("INACTIVE"), 0, false));
        }
        // The id condition is added to the already combined deleted-or-inactive condition. The
        // query therefore matches only the given id, and only when that row is deleted (or, for
        // RequestTemplate_List, inactive).
        c1 = c1.and(new Criteria(Column.getColumn(tableName, columnID), idValue, 0));
        sql.setCriteria(c1);
        DataObject dataObject = DataAccessUtil.getInstance().get(sql);
        // If the id is not a deleted row, the copy is returned with the same entries as the input.
        if (!dataObject.isEmpty() && dataObject.containsTable(tableName)) {
            Row row = dataObject.getFirstRow(tableName);
            ht.put(row.get(columnID), row.get(columnName));
        }
        return ht;
    }

    /**
     * This method is used to fetch TemplateNames from ReplyTemplate and keeps it as cache. Do DB hit if the cache is null
     *
     * @return <code>Hashtable</code>
     * @throws java.lang.Exception
     */
    public Hashtable replyTemplateDefinition() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("ReplyTemplate");
        // The cache holds all active templates for every user. The visibility filter depends on
        // the current user, so it runs on each call and is not cached.
        DataObject dobj = (DataObject) CacheManager.getCacheRepository().getFromCache("REPLYTEMPLATE", tableNames, true);
        if (dobj == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReplyTemplate"));
            sql.addSelectColumn(Column.getColumn("ReplyTemplate", "TEMPLATEID"));
            sql.addSelectColumn(Column.getColumn("ReplyTemplate", "TEMPLATENAME"));
            sql.addSelectColumn(Column.getColumn("ReplyTemplate", "CREATEDBY"));
            sql.addSelectColumn(Column.getColumn("ReplyTemplate", "ISPUBLIC"));
            sql.addSelectColumn(Column.getColumn("ReplyTemplate", "INACTIVE"));
            Criteria crit = new Criteria(Column.getColumn("ReplyTemplate", "INACTIVE"), Boolean.FALSE, 0);
            sql.setCriteria(crit);
            dobj = ResourcesUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache("REPLYTEMPLATE", dobj, tableNames);
        }
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        // A template is listed when it is public or was created by the current user.
        Criteria crit = new Criteria(Column.getColumn("ReplyTemplate", "ISPUBLIC"), Boolean.TRUE, 0);
        crit = crit.or(new Criteria(Column.getColumn("ReplyTemplate", "CREATEDBY"), userId, 0));
        Iterator iter = dobj.getRows("ReplyTemplate", crit);
        Hashtable hash = new Hashtable();
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            hash.put(row.get("TEMPLATEID"), row.get("TEMPLATENAME"));
        }
        return hash;
    }

    public Hashtable templateDefinition() throws Exception {
        return templateDefinition(null);
    }

}
