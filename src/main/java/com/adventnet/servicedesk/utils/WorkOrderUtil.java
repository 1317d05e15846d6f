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
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.archive.util.SDArchiveUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.helpdesk.sla.util.SLAEscalation;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.LeaveUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.util.PMTaskUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;
import com.calvodex.sdpod.v3api.utils.SpaceUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.RequestLifeCycleUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import com.calvodex.servicedesk.helpdesk.form.ApprovalBean;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.sdpapi.request.ShareAPIUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.survey.util.SurveyUtil;
import com.calvodex.servicedesk.tasks.TaskClosingRulesUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import com.calvodex.servicedesk.utils.TechnicianAvailabilityUtil;
import com.calvodex.servicedesk.utils.WOAssessmentUtil;
import com.calvodex.servicedesk.utils.WOToPOCommonUtil;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestDetailsBean;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.zrmeinteg.sdputils.ZRUDFHandler;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.stream.Collectors;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderUtil {

    private static WorkOrderUtil workOrderUtil = null;
    private static DBUtilities dbUtils = null;
    private HdServiceDeskUtil sdUtil = null;
    private StringUtil strUtil = new StringUtil();
    private ResourcesUtil rUtil = null;
    private static int buf_len = 1024;
    private static XSSEncoder xssEncoder = XSSEncoder.getInstance();
    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
    /**
     * Table list passed when reading the "RequestDefaultValues" cache entry.
     */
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
    /**
     * Holds one status-change comment per thread. A value set by addStatusCommentInfo is visible
     * only to code on the same thread.
     */
    public static final ThreadLocal STATUS_CHANGE_COMMENTS = new ThreadLocal();

    public enum TemplateChangeType {

        NONE,
        INCIDENT_TO_INCIDENT,
        INCIDENT_TO_SERVICE,
        SERVICE_TO_INCIDENT,
        SERVICE_TO_SERVICE;
    }
    public static final String CANCEL_STATUS = "Cancelled";
    /**
     * Keyed by attribute name. Each value is {child table name, value column name}. The map is
     * static and shared by all instances.
     */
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
        DataObject dataObject = SDCacheUtil.getFromCache("STATUS_DEFINITION", "_" + selectAll, tableNames, true);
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

    public Hashtable templateDefinition(Long templateId) throws Exception {
        // Catalog templates get an empty table; otherwise list the user's incident templates
        if(templateId == null || !ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId)){
            Hashtable templateHash = new Hashtable();
            JSONObject templateJSON = ServiceCatalogUtil.getInstance().getUserServiceTemplates("incident");
            // An empty response gives an empty table. A non-empty one must carry
            // "service_categories", each with "request_templates", or getJSONArray throws
            // JSONException.
            if(templateJSON.length()>0){
                JSONArray serviceArray = templateJSON.getJSONArray("service_categories");
                for(int serviceCnt=0; serviceCnt<serviceArray.length(); serviceCnt++){
                    JSONObject serviceObj = serviceArray.getJSONObject(serviceCnt);
                    JSONArray templateArray = serviceObj.getJSONArray("request_templates");
                    for(int templateCnt=0; templateCnt<templateArray.length(); templateCnt++){
                        JSONObject requestTemplateObj = templateArray.getJSONObject(templateCnt);
                        // The template named "Default Request" is never offered. The literal goes
                        // first, so a non-string name just compares unequal.
                        if(!"Default Request".equals(requestTemplateObj.get("name"))){
                            // Keys and values are the JSON values as parsed, and a repeated id
                            // keeps the last name. get throws JSONException if id or name is
                            // absent.
                            templateHash.put(requestTemplateObj.get("id"), requestTemplateObj.get("name"));
                        }
                    }
                }
            }
            HdServiceDeskUtil.getInstance().getSortedHash(templateHash);
            // The Long templateId finds an entry only when the parsed JSON ids are equal Longs.
            // Otherwise the deleted templates are consulted.
            if (templateId != null && templateHash.get(templateId) == null) {
                templateHash = getDeletedDefinition(templateHash, "RequestTemplate_List", "TEMPLATEID", "TEMPLATENAME", templateId);
            }
            logger.log(Level.FINE," templatedefinition : {0}", templateHash);
            return templateHash;
        }
        else{
            return new Hashtable();
        }
    }

    public Hashtable resolutionTemplateDefinition() throws Exception{
        // Cached under "ResolutionTemplate" and stored with that table. The query keeps templates
        // whose INACTIVE column is compared with false.
        Hashtable templateHash=(Hashtable)CacheManager.getCacheRepository().getFromCache("ResolutionTemplate");
        if(templateHash==null){
            Criteria cr=new Criteria(Column.getColumn("ResolutionTemplate","INACTIVE"),false,0);
             templateHash=dbUtils.getKeyValueListAsHashtable("ResolutionTemplate",cr,"TEMPLATEID","TEMPLATENAME");
            HdServiceDeskUtil.getInstance().getSortedHash(templateHash);
            List tableNames=new ArrayList();
            tableNames.add("ResolutionTemplate");   
            CacheManager.getCacheRepository().addToCache("ResolutionTemplate",templateHash,tableNames);
         logger.log(Level.FINE," Resolutiontemplate Definition : {0}", templateHash);
        }
        return templateHash;
    }

    public Hashtable levelDefinition() throws Exception {
        return levelDefinition(null);
    }

    
    public Hashtable levelDefinition(Long levelID) throws Exception {
        return levelDefinition(levelID, false);
    }

    
    public Hashtable levelDefinition(Long levelID, Boolean inActive) throws Exception {
        List tableNames=new ArrayList();
        tableNames.add("LevelDefinition");   
        // There is one cache entry per flag value, "LEVEL_NAMES_true" or "LEVEL_NAMES_false",
        // stored with the LevelDefinition table.
        Hashtable hash = (Hashtable) CacheManager.getCacheRepository().getFromCache("LEVEL_NAMES_"+inActive, tableNames,true);
        if (hash == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("LevelDefinition"));
            sql.addSelectColumn(Column.getColumn("LevelDefinition", "LEVELNAME"));
            sql.addSelectColumn(Column.getColumn("LevelDefinition", "LEVELID"));
            // inActive must not be null, because unboxing it here throws NullPointerException.
            // True drops the ISDELETED filter, so deleted levels are listed as well.
            if(!inActive){
            sql.setCriteria(new Criteria(Column.getColumn("LevelDefinition", "ISDELETED"),Boolean.FALSE,0));
            }
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("LevelDefinition");
            hash = new Hashtable();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                hash.put(row.get("LEVELID"), row.get("LEVELNAME"));
            }
            CacheManager.getCacheRepository().addToCache("LEVEL_NAMES_"+inActive, hash, tableNames);
        }
        // An id missing from the active list is looked up among the deleted entries
        if (levelID != null && hash.get(levelID)==null ) {
            hash = getDeletedDefinition(hash, "LevelDefinition", "LEVELID", "LEVELNAME", levelID);
        }
        logger.log(Level.FINE," LevelDefinition : {0}", hash);
        return hash;
    }

    
    public Hashtable categoryDefinition() throws Exception {
        return categoryDefinition(null);
    }

    
    public Hashtable categoryDefinition(Long catID) throws Exception {
        return categoryDefinition(catID, false);
    }

    
    public Hashtable categoryDefinition(Long catID, boolean selectAll) throws Exception {
        List tableNames=new ArrayList();
        tableNames.add("CategoryDefinition");   
        // On an MSP license the hook may extend the table list the entry is stored with. Here
        // modifyCategoryCacheTables adds nothing, so only CategoryDefinition is listed.
        if( ServiceDeskUtil.isMSPLicense()){
            modifyCategoryCacheTables(tableNames);
        }
        // Cached per selectAll value, as "CATEGORY_NAMES_true" or "CATEGORY_NAMES_false". True
        // drops the ISDELETED filter.
        Hashtable hash = (Hashtable) CacheManager.getCacheRepository().getFromCache("CATEGORY_NAMES_"+selectAll, tableNames,true);
        if (hash == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CategoryDefinition"));
            sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"));
            sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
            if(!selectAll){
                sql.setCriteria(new Criteria(Column.getColumn("CategoryDefinition", "ISDELETED"),Boolean.FALSE,0));
            }
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("CategoryDefinition");
            hash = new Hashtable();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                hash.put(row.get("CATEGORYID"), row.get("CATEGORYNAME"));
            }
            CacheManager.getCacheRepository().addToCache("CATEGORY_NAMES_"+selectAll, hash, tableNames);
        }
        // A catID outside the cached list is resolved through getDeletedDefinition. This runs on
        // every call, after any cache hit.
        if (catID != null && hash.get(catID)==null) {
            hash = getDeletedDefinition(hash, "CategoryDefinition", "CATEGORYID", "CATEGORYNAME", catID);
        }
        logger.log(Level.FINE," CategoryDefinition : {0}", hash);
        return hash;
    }

     /**
      * Hook for extending the category cache's table list; this class leaves it empty.
      */
     protected void modifyCategoryCacheTables(List tableNames){
     }

     public Hashtable taskTemplateDefinition(String module) throws Exception {
        Hashtable hash = null;
        // hash is always null at this point, so this list is never cached and is queried on every
        // call.
        if (hash == null) {
            Criteria cr = new Criteria(Column.getColumn("TaskTemplateDetails", "ENTITY"), "general", 0);
            // "general" templates are always listed. The module is matched ignoring case, and a
            // null or other module gets only the general ones. Project templates are added for
            // project or milestone only when the user has the SDAdmin role or may add projects.
            if("request".equalsIgnoreCase(module)) {
                cr = cr.or(new Criteria(Column.getColumn("TaskTemplateDetails", "ENTITY"), "request", 0));
            }else if(("project".equalsIgnoreCase(module)||"milestone".equalsIgnoreCase(module)) && (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")||ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProject", null, null, null))) {
                cr = cr.or(new Criteria(Column.getColumn("TaskTemplateDetails", "ENTITY"), "project", 0));
            }
            // These ANDs come after the ORs, so the INACTIVE and TEMPLATENAME filters cover every
            // entity added above. Moving them before an or() would leave the entity added by that
            // or() unfiltered.
            cr = cr.and(new Criteria(Column.getColumn("TaskTemplateDetails", "INACTIVE"), Boolean.FALSE, 0));
            cr = cr.and(new Criteria(Column.getColumn("TaskTemplateDetails", "TEMPLATENAME"), null, 1));
            hash = dbUtils.getKeyValueListAsHashtable("TaskTemplateDetails", cr, "TEMPLATEID", "TEMPLATENAME");
            HdServiceDeskUtil.getInstance().getSortedHash(hash);
            logger.log(Level.FINE," Tasktemplate Definition : {0}", hash);
        }
        return hash;
    }

     public Hashtable subCategoryDefinition() throws Exception {
        return subCategoryDefinition(null);
    }

    
    public Hashtable subCategoryDefinition(Long subCatID) throws Exception {
        return subCategoryDefinition(subCatID, false);
    }

    
    public Hashtable subCategoryDefinition(Long subCatID, boolean selectAll) throws Exception {
        List tableNames=new ArrayList();
        tableNames.add("SubCategoryDefinition");   
        // Cached per selectAll value. True drops the ISDELETED filter, so deleted subcategories
        // are listed too.
        Hashtable hash = (Hashtable) CacheManager.getCacheRepository().getFromCache("SUB_CATEGORY_NAMES_"+selectAll, tableNames,true);
        if (hash == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SubCategoryDefinition"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "NAME"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
            if(!selectAll){
                sql.setCriteria(new Criteria(Column.getColumn("SubCategoryDefinition", "ISDELETED"),Boolean.FALSE,0));
            }
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("SubCategoryDefinition");
            hash = new Hashtable();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                hash.put(row.get("SUBCATEGORYID"), row.get("NAME"));
            }
            CacheManager.getCacheRepository().addToCache("SUB_CATEGORY_NAMES_"+selectAll, hash, tableNames);
        }
        if (subCatID != null && hash.get(subCatID)==null) {
            hash = getDeletedDefinition(hash, "SubCategoryDefinition", "SUBCATEGORYID", "NAME", subCatID);
        }
        logger.log(Level.FINE," SubCategoryDefinition : {0}", hash);
        return hash;
    }

    
    public Hashtable itemDefinition() throws Exception {
        return itemDefinition(null);
    }

    
    public Hashtable itemDefinition(Long itemID) throws Exception {
        return itemDefinition(itemID, false);
    }

    
    public Hashtable itemDefinition(Long itemID, boolean selectAll) throws Exception {
        List tableNames=new ArrayList();
        tableNames.add("ItemDefinition");   
        // Cached per selectAll value under "ITEM_CATEGORY_NAMES_" plus the flag. True drops the
        // ISDELETED filter.
        Hashtable hash = (Hashtable) CacheManager.getCacheRepository().getFromCache("ITEM_CATEGORY_NAMES_"+selectAll, tableNames,true);
        if (hash == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ItemDefinition"));
            sql.addSelectColumn(Column.getColumn("ItemDefinition", "NAME"));
            sql.addSelectColumn(Column.getColumn("ItemDefinition", "ITEMID"));
            if(!selectAll){
                sql.setCriteria(new Criteria(Column.getColumn("ItemDefinition", "ISDELETED"),Boolean.FALSE,0));
            }
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("ItemDefinition");
            hash = new Hashtable();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                hash.put(row.get("ITEMID"), row.get("NAME"));
            }
            CacheManager.getCacheRepository().addToCache("ITEM_CATEGORY_NAMES_"+selectAll, hash, tableNames);
        }
        if (itemID != null && hash.get(itemID)==null) {
            hash = getDeletedDefinition(hash, "ItemDefinition", "ITEMID", "NAME", itemID);
        }
        logger.log(Level.FINE," ItemCategoryDefinition : {0}", hash);
        return hash;
    }

    
    public Hashtable popupItemDefinition() throws Exception {
        List tableNames=new ArrayList();
        // This entry is stored with ItemDefinition only, though its values also carry subcategory
        // and category names.
        tableNames.add("ItemDefinition");   
        // The key "ITEM_CATEGORY_NAMES" has no suffix, so it never shares an entry with
        // itemDefinition's "ITEM_CATEGORY_NAMES_true" or "_false", whose values are bare names.
        Hashtable hash = (Hashtable) CacheManager.getCacheRepository().getFromCache("ITEM_CATEGORY_NAMES", tableNames,true);
        if (hash == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ItemDefinition"));
            sql.addSelectColumn(Column.getColumn("ItemDefinition", "NAME"));
            sql.addSelectColumn(Column.getColumn("ItemDefinition", "ITEMID"));
            sql.addSelectColumn(Column.getColumn("ItemDefinition", "SUBCATEGORYID"));
            sql.setCriteria(new Criteria(Column.getColumn("ItemDefinition", "ISDELETED"),Boolean.FALSE,0));
            Join join=new Join("ItemDefinition", "SubCategoryDefinition", new String[]{"SUBCATEGORYID"}, new String[]{"SUBCATEGORYID"}, 2);
            Join join1=new Join("SubCategoryDefinition", "CategoryDefinition", new String[]{"CATEGORYID"}, new String[]{"CATEGORYID"}, 2);
             sql.addJoin(join);sql.addJoin(join1);
             sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
             sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "CATEGORYID"));
             sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
             sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "NAME"));
             sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"));
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("ItemDefinition");
            dataObject.getRows("SubCategoryDefinition");
            dataObject.getRows("CategoryDefinition");
            hash = new Hashtable();
            // Each item is shown as "item>>subcategory>>category"
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                Object subCategoryid = row.get("SUBCATEGORYID");
                Criteria criteria1 = new Criteria(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"), subCategoryid, 0);
                String subCategory = (String) dataObject.getRow("SubCategoryDefinition", criteria1).get("NAME");
                Object Categoryid = dataObject.getRow("SubCategoryDefinition", criteria1).get("CATEGORYID");
                Criteria criteria2 = new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"), Categoryid, 0);
                Object Category = dataObject.getRow("CategoryDefinition", criteria2).get("CATEGORYNAME");
                // For example, item "Laptop" under subcategory "Hardware" in category "Assets"
                // maps to "Laptop>>Hardware>>Assets".
                hash.put(row.get("ITEMID"), row.get("NAME")+">>"+subCategory+">>"+Category);
            }
            CacheManager.getCacheRepository().addToCache("ITEM_CATEGORY_NAMES", hash, tableNames);
        }
       logger.log(Level.FINE," ItemCategoryDefinition : "+hash);
        return hash;
    }

    
    public Hashtable popupSubCategoryDefinition() throws Exception {
        List tableNames=new ArrayList();
        tableNames.add("SubCategoryDefinition");   
        // The key "SUB_CATEGORY_NAMES" has no suffix, so it stays apart from
        // subCategoryDefinition's "SUB_CATEGORY_NAMES_true" or "_false" entries, which hold bare
        // names.
        Hashtable hash = (Hashtable) CacheManager.getCacheRepository().getFromCache("SUB_CATEGORY_NAMES", tableNames,true);
        if (hash == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SubCategoryDefinition"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "NAME"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "CATEGORYID"));
            sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
            sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"));

            Join join1=new Join("SubCategoryDefinition", "CategoryDefinition", new String[]{"CATEGORYID"}, new String[]{"CATEGORYID"}, 2);
            sql.addJoin(join1);
            sql.setCriteria(new Criteria(Column.getColumn("SubCategoryDefinition", "ISDELETED"),Boolean.FALSE,0));

            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("SubCategoryDefinition");
            dataObject.getRows("CategoryDefinition");
            
            hash = new Hashtable();
            // Each subcategory is shown as "subcategory>>category"
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                Object Categoryid = row.get("CATEGORYID");
                Criteria criteria1 = new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"), Categoryid, 0);
                String category = (String) dataObject.getRow("CategoryDefinition", criteria1).get("CATEGORYNAME");
                hash.put(row.get("SUBCATEGORYID"), row.get("NAME")+">>"+category);
            }
            CacheManager.getCacheRepository().addToCache("SUB_CATEGORY_NAMES", hash, tableNames);
        }
        logger.log(Level.FINE," SubCategoryDefinition : {0}", hash);
        return hash;
    }

    
    public Hashtable modeDefinition() throws Exception {
        return modeDefinition(null);
    }

    
    public Hashtable modeDefinition(Long modeID) throws Exception {
        return modeDefinition(modeID, false, "display_name");
    }

    
    public Hashtable modeDefinition(Long modeID, boolean selectAll, String fieldName) throws Exception {
        List tableNames=new ArrayList();
        tableNames.add("ModeDefinition");   
        // fieldName "display_name" selects MODENAME under "MODE_DISPLAY_NAMES_". Any other value,
        // null included, selects INTERNALNAME under "MODE_INTERNAL_NAMES_". With selectAll false
        // the key becomes "MODE_DISPLAY_NAMES_false".
        String cacheKey = "display_name".equals(fieldName) ? "MODE_DISPLAY_NAMES_" : "MODE_INTERNAL_NAMES_";
        Hashtable hash = (Hashtable) CacheManager.getCacheRepository().getFromCache(cacheKey+selectAll, tableNames,true);
        String columnName = "display_name".equals(fieldName) ? "MODENAME" : "INTERNALNAME";
        if (hash == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ModeDefinition"));
            sql.addSelectColumn(Column.getColumn("ModeDefinition", columnName));
            sql.addSelectColumn(Column.getColumn("ModeDefinition", "MODEID"));
            if(!selectAll){
                sql.setCriteria(new Criteria(Column.getColumn("ModeDefinition", "ISDELETED"),Boolean.FALSE,0));
            }
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("ModeDefinition");
            hash = new Hashtable();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                hash.put(row.get("MODEID"), row.get(columnName));
            }
            CacheManager.getCacheRepository().addToCache(cacheKey+selectAll, hash, tableNames);
        }
        if (modeID != null && hash.get(modeID)==null) {
            // Deleted modes are looked up with the same column, so the added name is of the
            // requested kind.
            hash = getDeletedDefinition(hash, "ModeDefinition", "MODEID", columnName, modeID);
        }
        logger.log(Level.FINE," ModeDefinition : {0}", hash);
        return hash;
    }

     /**
      * The result has one slot per input id, but it is filled from index 0 in the order the rows
      * come back, not in input order, so slot i need not belong to woIds[i]. Ids with no work
      * order, and repeated ids, leave null slots at the end. A null array throws
      * NullPointerException here.
      */
     public Long[] getRequesterIds(Long[] woIds) throws Exception {
        Long[] userIds = new Long[woIds.length];
        DataObject dao = null;
        Iterator itr;
        Row woRow;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));
        selectQuery.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
        selectQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woIds,8));
        dao = DataAccessUtil.getInstance().get(selectQuery);
        if (dao.containsTable("WorkOrder")) {
            itr = dao.getRows("WorkOrder");
            int i = 0;
            while (itr.hasNext()) {
                woRow = (Row) itr.next();
                userIds[i++] = woRow.getLong("REQUESTERID");
            }
        }
        return userIds;
    }

    public Map siteDefinition() throws Exception {
        return siteDefinition(null);
    }

    public Map siteDefinition(Long siteID) throws Exception {
        return siteDefinition(siteID, false, null);
    }

     /**
      * selectAll is not read; the map comes from the sites of the given or current user.
      */
     public Map siteDefinition(Long siteID, boolean selectAll, Long loggedUserID) throws Exception {
         if(loggedUserID==null) loggedUserID=ServiceDeskUtil.getInstance().getUserId();
         // With no id given and no current user, an empty map is returned.
         if(loggedUserID==null) return new HashMap();
         Map hash = HdServiceDeskUtil.getInstance().getUserSites(loggedUserID);
        if (siteID != null && hash.get(siteID)==null) {
            // A requested site outside the user's list is added by name into the map returned by
            // getUserSites.
            hash.put(siteID, SDUtil.getSiteName(siteID, null)); 
        }
        logger.log(Level.FINE," SiteDefinition : {0}", hash);
        return hash;
    }

    
    public Long getDefaultStatus() throws Exception{
         Row defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues",dcvTabNames,true);
        Long defaultValue=null;
        // On a miss, initReqDefaultValues is called and the cache read again. If the entry is
        // still absent, the result is null.
        if(defaultRow==null){
            initReqDefaultValues();
            defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues",dcvTabNames,true);
            if(defaultRow!=null){
                defaultValue = (Long)defaultRow.get("REQSTATUS");
            }
        }
        else{
            defaultValue = (Long)defaultRow.get("REQSTATUS");
        }
        return defaultValue;
    }

    public Long getDefaultPriority() throws Exception{
         Row defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues",dcvTabNames,true);
        Long defaultValue=null;
        // This uses the same cache entry and fallback as getDefaultStatus, reading REQPRIORITY
        // instead.
        if(defaultRow==null){
            initReqDefaultValues();
            defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues",dcvTabNames,true);
            if(defaultRow!=null){
                defaultValue = (Long)defaultRow.get("REQPRIORITY");
            }
        }
        else{
            defaultValue = (Long)defaultRow.get("REQPRIORITY");
        }
        return defaultValue;
    }

	
	/**
	 * On a cache miss, the defaults are loaded once and the cache is read again. If it is still
	 * empty, null is returned.
	 */
	public Long getDefaultCategory() throws Exception
    {
        Row defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", dcvTabNames, true);
        Long defaultValue = null;
        if(defaultRow == null)
        {
            initReqDefaultValues ();
            defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", dcvTabNames, true);
            if(defaultRow != null)
            	defaultValue = (Long)defaultRow.get("REQCATEGORY");
        }
        else
            defaultValue = (Long)defaultRow.get("REQCATEGORY");
        
	    return defaultValue;
    }

    
    public Long getDefaultLevel() throws Exception
    {
        Row defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", dcvTabNames, true);
        Long defaultValue = null;
        if(defaultRow == null)
        {
            initReqDefaultValues ();
            defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", dcvTabNames, true);
            if(defaultRow != null)
            	defaultValue = (Long)defaultRow.get("REQLEVEL");
        }
        else
            defaultValue = (Long)defaultRow.get("REQLEVEL");
        
	    return defaultValue;
    }

    
    public Long getDefaultMode() throws Exception
    {
        Row defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", dcvTabNames, true);
        Long defaultValue = null;
        if(defaultRow == null)
        {
            initReqDefaultValues ();
            defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", dcvTabNames, true);
            if(defaultRow != null)
            	defaultValue = (Long)defaultRow.get("REQMODE");
        }
        else
            defaultValue = (Long)defaultRow.get("REQMODE");
        
	    return defaultValue;
    }

    
    public Long getDefaultGroup() throws Exception
    {
        Row defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", dcvTabNames, true);
        Long defaultValue = null;
        if(defaultRow == null)
        {
            initReqDefaultValues ();
            defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", dcvTabNames, true);
            if(defaultRow != null)
            	defaultValue = (Long)defaultRow.get("REQGROUP");
        }
        else
            defaultValue = (Long)defaultRow.get("REQGROUP");
        
	    return defaultValue;
    }

    
    /**
     * ITIL defaults are cached as strings and parsed into a Long here. A missing key makes new
     * Long throw NumberFormatException.
     */
    public Long getDefaultImpact() 
    {
    	Hashtable defItilMap=null;
    	Long defImpact=null;
    	defItilMap=(Hashtable)CacheManager.getCacheRepository().getFromCache("ITILRequestDefaultValues", defItiltableList, true);
    	if(defItilMap==null)
    	{
    		initITILReqDefaultValues();
    		defItilMap=(Hashtable)CacheManager.getCacheRepository().getFromCache("ITILRequestDefaultValues", defItiltableList, true);
    		if(defItilMap != null){
    		defImpact=new Long((String)defItilMap.get("DefaultImpactValue"));
    		}
    	}
    	else
    		defImpact=new Long((String)defItilMap.get("DefaultImpactValue"));	    
	    
    	return defImpact;
    }

    
    public Long getDefaultUrency()
    {
    	Hashtable defItilMap=null;
    	Long defUrgency=null;
    	defItilMap=(Hashtable)CacheManager.getCacheRepository().getFromCache("ITILRequestDefaultValues", defItiltableList, true);
    	if(defItilMap==null)
    	{
    		initITILReqDefaultValues();
    		defItilMap=(Hashtable)CacheManager.getCacheRepository().getFromCache("ITILRequestDefaultValues", defItiltableList, true);
    		if(defItilMap != null){
    		defUrgency=new Long((String)defItilMap.get("DefaultUrgencyValue"));
    		}
    	}
    	else 
    		defUrgency=new Long((String)defItilMap.get("DefaultUrgencyValue"));
    	
    	return defUrgency;
    	 
    }

    public Long getDefaultReqType()
    {
    	Hashtable defItilMap=null;
    	Long defReqType=null;
    	defItilMap=(Hashtable)CacheManager.getCacheRepository().getFromCache("ITILRequestDefaultValues", defItiltableList, true);
    	if(defItilMap==null)
    	{
    		initITILReqDefaultValues();
    		defItilMap=(Hashtable)CacheManager.getCacheRepository().getFromCache("ITILRequestDefaultValues", defItiltableList, true);
    		if(defItilMap != null){
    		defReqType=new Long((String)defItilMap.get("DefaultRequestTypeValue"));
    		}
    	}
    	else
    		defReqType=new Long((String)defItilMap.get("DefaultRequestTypeValue")); 
    	
    	return defReqType;
    }

    
    public Hashtable getDaysOfOperation(Long siteId) throws Exception
    {
    	OperationalHourUtil.getInstance();
		Map daysOfOperation = OperationalHourUtil.getOperData(siteId);
		logger.log(Level.FINE, " DaysOfOperation is : {0}",daysOfOperation);
		// Hashtable rejects null keys and values, so the copy throws NullPointerException if the
		// operational data is null or holds nulls.
		return new Hashtable(daysOfOperation);
    }

    
    /**
     * Returns null for a null id or when the query fails. The failure is only logged.
     */
    public DataObject getSLAInformation(Long slaid)
    {
    	DataObject slaDefDO = null;
    	try {
    		if(slaid != null) 
	    	{
	    		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SLADefinition"));
	    		sqi.setCriteria(new Criteria(Column.getColumn("SLADefinition", "SLAID"),slaid,0));
	    		sqi.addSelectColumn(Column.getColumn("SLADefinition", "*"));
	    		slaDefDO = DataAccessUtil.getInstance().get(sqi);
	    	}
    	} catch (Exception e) {
    		logger.log(Level.SEVERE, "Unable to get SLA Def info for SLA "+slaid, e);
    	}
    	return slaDefDO;
    }

    
    public void getDueByTimeForReopenedRequests(Long siteId, long completedTime, long oldDueByTime, Boolean isOD, Long workorderID, boolean isCatalogTemplate, Long resolvedTime, Row woRow)
    {
    	long newDueByTime = -1;
    	try{
			SelectQueryImpl sqi=new SelectQueryImpl(Table.getTable("RequestOnHold"));
			sqi.setCriteria(new Criteria(Column.getColumn("RequestOnHold", "WORKORDERID"), workorderID, 0));
			// Sorting by HOLDID descending makes getRow below return the latest hold, whose
			// ENDTIME decides whether to close it or add a new one.
			SortColumn sc=new SortColumn(Column.getColumn("RequestOnHold", "HOLDID"),false);//latest holdID first
			sqi.addSortColumn(sc);
			sqi.addSelectColumn(Column.getColumn("RequestOnHold","*"));
			DataObject rohDO= DataAccessUtil.getInstance().get(sqi);			
			Boolean addNewEntry=false;
			long endTime = System.currentTimeMillis();
			
			if(!rohDO.isEmpty()&&rohDO.containsTable("RequestOnHold"))
			{
				Row rohFirstRow=rohDO.getRow("RequestOnHold");
				Long endTimeLong=(Long)rohFirstRow.get("ENDTIME");				
				logger.log(Level.FINE," rohDO is not empty. endTimeLong:{0}",endTimeLong);
				// A non-zero ENDTIME means the latest hold is already closed, so the reopen
				// interval is recorded as a new row. Zero means it is still open and gets closed
				// at the current time.
				if(endTimeLong!=0L)
				{
					addNewEntry=true;
				}
				else
				{
					rohFirstRow.set("ENDTIME", endTime);
					removeOnHoldSchedule(workorderID);
					rohDO.updateRow(rohFirstRow);
					ResourcesUtil.getInstance().update(rohDO);
				}
			}
			else
			{
				addNewEntry=true;
			}
			
			Long onHoldStartTime=resolvedTime;
			Long migratedTime = new Long(GlobalConfigUtil.getInstance().getGlobalConfigValue("MIGRATED_TIME", "11005", "0"));
			// if Request closed with migrated build
			if(migratedTime > 0 && completedTime > 0 && completedTime < migratedTime)
			{
				onHoldStartTime = completedTime; 
			}
			
			// No row is added when there is no usable start time, which is zero or less. The
			// due-by time is still recalculated below using that start.
			if(addNewEntry && onHoldStartTime>0)
			{
				Row reqHoldRow = new Row("RequestOnHold");
	    		reqHoldRow.set("WORKORDERID", workorderID);            		
	    		reqHoldRow.set("STARTTIME", new Long(onHoldStartTime));
				reqHoldRow.set("ENDTIME", new Long(endTime));
				
				removeOnHoldSchedule(workorderID);
		        
		        if (Boolean.TRUE.equals(isOD)) 
		        {
		        	reqHoldRow.set("ISAFTEROVERDUE", Boolean.valueOf(true));
		        }
		        
	    		DataObject reqHoldDO = ResourcesUtil.getInstance().constructDataObject();
	    		reqHoldDO.addRow(reqHoldRow);
	    		ResourcesUtil.getInstance().add(reqHoldDO);
			}
			
			//set Duebytime based on current updated values
			Long updatedDueByTime = (Long) woRow.get("DUEBYTIME");
			// Recalculation happens only when the row's due-by time is still the value the caller
			// passed in. A due-by time already changed in this update is kept.
			if (updatedDueByTime!=null && updatedDueByTime.equals(oldDueByTime)) {
				Long slaId=(Long)woRow.get("SLAID");
	    		if (slaId!=null && oldDueByTime > 0) 
	    		{
	    			HashMap slaDetails = WorkOrderTimerUtil.getInstance().getSLADetails (slaId, siteId, "SLA", null, isCatalogTemplate);
					boolean isOverRideOH = false;
					boolean isOverRideHolidays = false;
					boolean isOverRideWeekends = false;
	
					// Without SLA details all three override flags stay false, so the delta and
					// the new due-by time use plain operational hours, holidays and weekends.
					if (slaDetails!=null){												
						isOverRideOH = (Boolean)slaDetails.get("IS24HourSLA");
						isOverRideHolidays = (Boolean)slaDetails.get("ISHolidayEnableSLA");
						isOverRideWeekends = (Boolean)slaDetails.get("ISWeekendEnableSLA");
					}
					else{
						logger.log(Level.FINE,"SLAID :{0} do not exists under the given siteID {1} called from getDueByTimeForReopenedRequests()",new Object [] {slaId,siteId});
					}
					
					TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
					HashMap operationalDetails = WorkOrderTimerUtil.getInstance().getDayOperationalDetails(timeZone, onHoldStartTime, isOverRideOH, siteId);
					long workingDelta = WorkOrderTimerUtil.getInstance().getWorkingHoursDeltaTime(onHoldStartTime, endTime, siteId, operationalDetails, isOverRideHolidays, isOverRideWeekends, isOverRideOH);
	
					// When the request was overdue, or no working time passed, newDueByTime stays
					// -1 and DUEBYTIME is left as it is.
					if((isOD == null || !isOD) && workingDelta!=0){
						// workingDelta is the working time between the hold start and now. It is
						// applied to oldDueByTime under the same override flags.
						newDueByTime = SLAUtil.getInstance().findTime(oldDueByTime, workingDelta, siteId, isOverRideOH, isOverRideHolidays, isOverRideWeekends);
					}
					
					logger.log(Level.FINE,"The new due by time when updating request - {0}", newDueByTime);
					
	    			if (newDueByTime > 0) 
	    			{
	    				woRow.set("DUEBYTIME", newDueByTime);    		  
	    			}
	    		}
				else
				{
					logger.log(Level.FINE,"Request is not overdue or no sla applied or no old DBT. New DBT not calculated");
				}
			} 
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE," Exception getting duebytime for reopened request",e);
		}
    }

    
    public DataObject getSLAID(DataObject woDO, boolean canCalculateDueByTime) throws Exception{
		
    	Row woRow = woDO.getRow("WorkOrder");
		Long oldSLAID = (Long)woRow.get("SLAID");
		try {
			Boolean isCatalogTemplate = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
			Long createdTime = (Long)woRow.get("CREATEDTIME");
			Long siteID = null;
			Long slaSiteID = null;
			if(woRow.get("SITEID")!=null)
			{
				siteID = new Long(woRow.get("SITEID").toString());
				slaSiteID = siteID;
			}
			Long matchID=null;
			
			if(isCatalogTemplate) {
				Long associationId = (Long)woRow.get("SERVICESLA_ASSOCIATION");
				matchID = ServiceTemplateUtil.getInstance().getSLAId(associationId);
			}
			else
			{
				// Department and requester rows are added only to this clone, so SLA criteria can
				// match on their columns while the returned woDO keeps just its own tables.
				DataObject dup_woDO = (DataObject)woDO.clone();
				Long woDeptID = (Long)dup_woDO.getValue("WorkOrder", "DEPTID", (Criteria)null);
				if(woDeptID!=null){
					Criteria deptCrit = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), woDeptID, 0);
					DataObject userDO = DataAccessUtil.getInstance().get("DepartmentDefinition", deptCrit);
					if(userDO.containsTable("DepartmentDefinition")){
						Row row = userDO.getRow("DepartmentDefinition");
						dup_woDO.addRow(row);
					}   			
				}
				Long requesterID = (Long)dup_woDO.getValue("WorkOrder", "REQUESTERID", (Criteria)null);
				if(requesterID!=null){
					Criteria reqCrit = new Criteria(Column.getColumn("SDUser", "USERID"),requesterID, 0);
					DataObject userDO = DataAccessUtil.getInstance().get("SDUser", reqCrit);
					if(userDO.containsTable("SDUser")){
						Row row = userDO.getFirstRow("SDUser");
						dup_woDO.addRow(row);
					}
				}
				matchID = getMatchingSLA(siteID,dup_woDO);
			}
			
			long dueByTime = -1;
			long frDue = -1;
			// A recalculation is forced whenever the SLA is gained, lost or swapped for another,
			// even if the caller passed false.
			canCalculateDueByTime = (canCalculateDueByTime || ((oldSLAID == null && matchID != null) || (oldSLAID != null && matchID == null) || 
					(oldSLAID != null && matchID != null && oldSLAID.intValue() != matchID.intValue())));
			
			if(matchID != null && canCalculateDueByTime){
				Long woId = null;
				// WORKORDERID is either a Long or a UniqueValueHolder. Any other type fails the
				// cast and is caught below.
				Object obj = woRow.get("WORKORDERID");
            	if(obj instanceof Long)
            	{
					woId = (Long)obj;   
				}
            	else
            	{
            		UniqueValueHolder uvh = (UniqueValueHolder)obj;
            		woId = (Long)uvh.getValue();
            	}
				dueByTime = WorkOrderTimerUtil.getInstance().getDueByTime(matchID,createdTime,siteID,woId, "SLA", null, isCatalogTemplate);
				frDue = WorkOrderTimerUtil.getInstance().getDueByTime(matchID,createdTime,siteID,woId, "FR_SLA", null, isCatalogTemplate);
				woRow.set("DUEBYTIME",new Long(dueByTime));
				woRow.set("FR_DUETIME",new Long(frDue));
			}else if(matchID == null){
				woRow.set("DUEBYTIME",new Long(dueByTime));
				woRow.set("FR_DUETIME",new Long(frDue));
			}
			logger.log(Level.INFO,"slaID {0} dueByTime {1}",new Object[]{matchID,dueByTime});
			woRow.set("SLAID",matchID);
		}catch(Exception e) {
			// On any failure the SLA is cleared and DUEBYTIME set to 0, while FR_DUETIME keeps
			// whatever value it had.
			woRow.set("SLAID",null);
			woRow.set("DUEBYTIME",new Long(0l));
			logger.log(Level.SEVERE, " Exception while trying to getSLAID()",e);
		}
		woDO.updateRow(woRow);
		handle_ActualSLATime(woDO);
		return woDO;
	}

    
    public void applyOLAForRequest(DataObject woDO,DataObject historyDO) throws Exception 
	{
    	logger.log(Level.INFO,"Inside applyOLAForRequest method");
    	Long currentTime = System.currentTimeMillis();
		// Nothing is changed unless both WorkOrder and WorkOrderStates are present.
		if(woDO !=null && woDO.containsTable("WorkOrder") && woDO.containsTable("WorkOrderStates"))
		{
			Row woRow=woDO.getRow("WorkOrder");
			Long siteID = (Long)woRow.get("SITEID");
			Boolean isCatalogTemplate = (Boolean)woRow.get("IS_CATALOG_TEMPLATE");
			Long woId = null;
			Long olaId = null;
			Long slaId;
			Long olaStatus = null;
			Long olaNotConfiguredStatusId = HdServiceDeskUtil.getInstance().getOLAStatusId("Not Configured");
			
            Object obj = woRow.get("WORKORDERID");
            if(obj instanceof Long)
            {
            	woId = (Long)obj;
            }
        	else
        	{
        		UniqueValueHolder uvh = (UniqueValueHolder)obj;
        		woId = (Long)uvh.getValue();
        	}
            slaId = (Long)woRow.get("SLAID");
            if(slaId!=null && woDO.containsTable("WorkOrder_Queue") )
            {
    			Long queueId = (Long)woDO.getFirstValue("WorkOrder_Queue", "QUEUEID");
    			olaId = getOLAID(slaId,QueueUtil.getInstance().getQueueName(queueId),siteID, isCatalogTemplate);
    			Long ola_due_time = 0l;
    			if(olaId!=null)
    			{
    				//Retrieve all the required data for OLA calculation
    				Row wosRow = woDO.getRow("WorkOrderStates");
    				Long oldStatusId = (Long)wosRow.getOriginalValue("STATUSID");
    				Long statusId = (Long)wosRow.get("STATUSID");
    				Boolean isStatusChangedFromCompletedToPending = Boolean.FALSE;
    				// Set only on a real move from a non-pending status to a pending one. An
    				// unchanged status or a new row with no original value leaves it false.
    				if(oldStatusId!=null && !oldStatusId.equals(statusId) && 
    				   !HdServiceDeskUtil.getInstance().getIsPending(oldStatusId) &&
    				   HdServiceDeskUtil.getInstance().getIsPending(statusId)){
    					isStatusChangedFromCompletedToPending = Boolean.TRUE;
    				}
    				DataObject groupInfoDO = null;
    				DataObject groupAssessDO = null;
    				if(woId != null)
    				{
    					SelectQuery groupInfoSQL = new SelectQueryImpl(Table.getTable("WO_Group_OLA_Info"));
    					groupInfoSQL.addSelectColumn(Column.getColumn("WO_Group_OLA_Info","*"));
    					Criteria groupCriteria = new Criteria(Column.getColumn("WO_Group_OLA_Info", "WORKORDERID"), woId, 0);
    					groupCriteria = groupCriteria.and(new Criteria(Column.getColumn("WO_Group_OLA_Info", "QUEUEID"), queueId, 0));
    					groupInfoSQL.setCriteria(groupCriteria);
    					groupInfoDO = DataAccessUtil.getInstance().get(groupInfoSQL);
    					groupAssessDO = WOAssessmentUtil.getInstance().getGroupAssessmentDataObject(woId);
    				}
    				ola_due_time = WorkOrderTimerUtil.getInstance().updateRequestOLAInfo(woId, woDO, olaId, queueId,currentTime,groupInfoDO,groupAssessDO,Boolean.TRUE, historyDO,isStatusChangedFromCompletedToPending);
    				/* 
    				 * If the OLA status is not set or NOT-CONFIGURED and OLA is configured for the request, set the status as NOT-VIOLATED when applying OLA.
    				 */
    				 olaStatus = (Long)woDO.getFirstValue("WorkOrderStates","OLA_STATUS");
    				 // A status that is missing or "Not Configured" becomes "Not Violated" once an
    				 // OLA is applied. A status that is already violated is kept.
    				 if(olaStatus == null || olaStatus.equals(olaNotConfiguredStatusId))
    				 {
    					 woDO.set("WorkOrderStates","OLA_STATUS",HdServiceDeskUtil.getInstance().getOLAStatusId("Not Violated")); 
    				 }

    			}
    			woRow.set("OLAID",olaId);
    			woRow.set("OLA_DUETIME",new Long(ola_due_time));
            }
            else
            {
            	woRow.set("OLAID",null);
        		woRow.set("OLA_DUETIME",new Long(0l));
            }
            // This runs after the OLA branch, so "Not Configured" is only a fallback for a status
            // still null at this point.
            olaStatus = (Long)woDO.getFirstValue("WorkOrderStates", "OLA_STATUS");
            if(olaStatus == null)
			{
            	 woDO.set("WorkOrderStates","OLA_STATUS",olaNotConfiguredStatusId);
			}
            
          woDO.updateRow(woRow);
		}
	}

    public Long getOLAID(Long slaId,String queueName,Long siteId,Boolean isCatalogTemplate) throws Exception
	{
    	Long olaId = null;
    	DataObject slaDO = null;
    	// Catalog templates take OLAs from the service template's SLA data. Other requests use the
    	// site's SLA data.
    	if(!isCatalogTemplate){
    		slaDO = WorkOrderUtil.getInstance().getSLADO(siteId);
    	}
    	else
    	{
    		slaDO = WorkOrderUtil.getInstance().getSLADOForServiceTemplate(slaId);
    	}
    	Criteria olaCriteria = new Criteria(Column.getColumn("OLADefinition", "SLAID"), slaId, 0);
		olaCriteria = olaCriteria.and(new Criteria(Column.getColumn("OLADefinition", "GROUPNAME"), queueName, 0,false));
		// Returns null when no OLADefinition rows are loaded or none matches this SLA and queue
		// name.
		if(slaDO.containsTable("OLADefinition"))
		{
			Row olaRow = slaDO.getRow("OLADefinition", olaCriteria);
			olaId = olaRow != null ?(Long)olaRow.get("OLAID"):null;			
		}		
		logger.log(Level.FINE, "OLAID : {0}",olaId);
		return olaId;
	}

    private Long getMatchingSLA(Long siteID,DataObject dupwoDO) throws Exception
	{
		Long matchID = null;
		DataObject slaDO = getSLADO(siteID,dupwoDO);
		Iterator itSLA = slaDO.getRows("SLADefinition");
		while(itSLA.hasNext()){
			Row slaRow = (Row)itSLA.next();
			Long slaID = (Long)slaRow.get("SLAID");
			// SLAs without an SLA_SelectQuery row can never match and are skipped.
			Row slaSQRow = slaDO.getRow("SLA_SelectQuery", new Criteria(Column.getColumn("SLA_SelectQuery","SLAID"),slaID,0));
			if(slaSQRow == null)
				continue;
			Long queryID = (Long)slaSQRow.get("QUERYID");
			SelectQuery sq = QueryUtil.getSelectQuery(queryID);
			Criteria queryCriteria = sq.getCriteria();
			logger.log(Level.FINE," slaID {0} queryID {1}",new Object[]{slaID,queryID});
			logger.log(Level.FINE," queryCriteria {0}",queryCriteria);
			// The first SLA whose criteria match wins, so the row order of the SLA DataObject
			// decides ties. An error while matching one SLA is logged and treated as no match.
			try{
				boolean aa = matches(dupwoDO,queryCriteria);
				if(!aa){
					continue;
				} else{
					matchID = slaID;
					break;
				}
			}catch(Exception e){
				logger.log(Level.SEVERE," Exception while trying to get the match workorder row, against the sla. ");
			}
		}
		logger.log(Level.FINE,"getMatchingSLA >>> matching slaID is  {0}",matchID);
		return matchID;
	}

    /**
     * Checks a criteria tree against the rows already loaded in the data object. A null criteria
     * matches everything. AND and OR nodes recurse, and leaves are decided by whether a matching
     * row exists.
     */
    public boolean matches(DataObject dataObject, Criteria criteria) throws Exception {
        if ( criteria == null ) {
            return true;
        }
        Criteria lc = criteria.getLeftCriteria();
        Criteria rc = criteria.getRightCriteria();
        if ( lc != null || rc != null ) {
            String oper = criteria.getOperator();
            // Any operator other than exactly " AND ", spaces included, is evaluated as OR.
            if ( oper.equals(" AND ") ) {
                if (lc != null && rc != null  && lc.getColumn() != null && rc.getColumn() != null ) {
                    String lcColumnName = lc.getColumn().getColumnName();
                    String rcColumnName = rc.getColumn().getColumnName();
                    // A recipient type and a recipient email are tested together on one row, in
                    // either order, so both must hold for the same recipient and not be met by two
                    // different rows.
                    if ( (lcColumnName.equals("TO_CC_BCC") && rcColumnName.equals("RECIPIENT_EMAIL")) || (lcColumnName.equals("RECIPIENT_EMAIL") && rcColumnName.equals("TO_CC_BCC")) ){
                        boolean negate = false;
                        // In MSP or SCP mode a comparator 3 on the email side is flipped and the
                        // row-presence result inverted below, so the pair matches only when no row
                        // satisfies the flipped condition. Only one side is ever flipped.
                        if(ServiceDeskUtil.isMSPOrSCP()){
                            if(lcColumnName.equals("RECIPIENT_EMAIL") && (lc.getComparator() == 3)){
                                lc = lc.negate();
                                negate = true;
                            }
                            else if(rcColumnName.equals("RECIPIENT_EMAIL") && (rc.getComparator() == 3)){
                                rc = rc.negate();
                                negate = true;
                            }
                        }

                        Criteria joinedCrit = lc.and(rc);
                        // The joined pair is looked up in the left side's table alias, so both
                        // sides are taken to live in the same table.
                        String tableName = lc.getColumn().getTableAlias();
                        if(ServiceDeskUtil.isMSPOrSCP() && negate){
                            return !isTableRowPresentForCriteria(dataObject,joinedCrit,tableName);
                        }
                        return isTableRowPresentForCriteria(dataObject,joinedCrit,tableName);
                    }
                    return matches(dataObject, lc) && matches(dataObject, rc);
                }
                return matches(dataObject, lc) && matches(dataObject, rc);
            } else {
                return matches(dataObject, lc) || matches(dataObject, rc);
            }
        }
        //Empty queue and department values are decided by the presence of the row (or the "None" department) rather than by a value match
        String tableName = criteria.getColumn().getTableAlias();
        try {
            if((criteria.getColumn().getTableAlias().equals("WorkOrder_Queue") && criteria.getColumn().getColumnName().equals("QUEUEID")) || (criteria.getColumn().getTableAlias().equals("WorkOrder") && criteria.getColumn().getColumnName().equals("REQUESTERID"))){
                Object value = criteria.getValue();
                if (value != null && value instanceof DerivedColumn) {
                    //the criteria value is a sub query; match against the sub query's own criteria
                    DerivedColumn queueDefDerivedCol = (DerivedColumn) value;
                    SelectQueryImpl subQuery = (SelectQueryImpl) queueDefDerivedCol.getSubQuery();
                    if (subQuery != null) {
                        // The outer criteria is replaced by the subquery's. A compound subquery
                        // criteria is evaluated in full by recursion, and a simple one falls
                        // through to the row check against its own table.
                        criteria = subQuery.getCriteria();
                        if (criteria == null) {
                            return true;
                        }
                        Criteria lcSubQuery = criteria.getLeftCriteria();
                        Criteria rcSubQuery = criteria.getRightCriteria();
                        if (lcSubQuery != null || rcSubQuery != null) {
                            return matches(dataObject, criteria);
                        }
                        tableName = criteria.getColumn().getTableAlias();
                        // With no value, comparator 0 means the queue table must be absent from
                        // the data object and comparator 1 means it must be present. Other
                        // comparators fall through to the row check.
                        if (criteria.getValue() == null && (criteria.getColumn().getColumnName().equals("QUEUEID") || criteria.getColumn().getColumnName().equals("QUEUENAME"))) {
                            if (criteria.getComparator() == 0) {
                                return !dataObject.containsTable(criteria.getColumn().getTableAlias());
                            }
                            if (criteria.getComparator() == 1) {
                                return dataObject.containsTable(criteria.getColumn().getTableAlias());
                            }
                        }
                    }
                } else if(criteria.getValue() == null && criteria.getColumn().getTableAlias().equals("WorkOrder_Queue") && criteria.getColumn().getColumnName().equals("QUEUEID")){
                    if(criteria.getComparator() == 0){
                        return !dataObject.containsTable(criteria.getColumn().getTableAlias());
                    }
                    if(criteria.getComparator() == 1){
                        return dataObject.containsTable(criteria.getColumn().getTableAlias());
                    }
                }
            }
            else if(criteria.getColumn().getTableAlias().equals("DepartmentDefinition") && criteria.getColumn().getColumnName().equals("DEPTNAME") && criteria.getValue() == null) {
                Row deptRow = dataObject.getRow("DepartmentDefinition");
                String deptName = (String)deptRow.get("DEPTNAME");
                // With no value, comparator 0 matches only a department named "None", ignoring
                // case. Comparator 1 matches any other name, including a null name.
                if(criteria.getComparator() == 0) {
                    return "None".equalsIgnoreCase(deptName);
                }
                if(criteria.getComparator() == 1) {
                    return !"None".equalsIgnoreCase(deptName);
                }
			}
            return isTableRowPresentForCriteria(dataObject,criteria, tableName);

        }
        catch (DataAccessException ignore) {
            if ( criteria.getValue() != null ) {
                criteria = new Criteria(criteria.toString(), false);
            }

            return isTableRowPresentForCriteria(dataObject,criteria, tableName);
        }
    }

    /**
     * Builds one query that loads SLA definitions with their escalations, select queries,
     * escalation targets and OLA rows for one site. Every joined table is selected in full so the
     * DataObject carries complete rows.
     */
    protected SelectQueryImpl createSLASelectQuery(Long siteID) {
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SLADefinition"));

        Join join1 = null;
        String[] joinCol11 = {"SLAID"};
        String[] joinCol12 = {"SLAID"};
        join1 = new Join("SLADefinition", "SLAEscalation",
            joinCol11, joinCol12, 2);
        sqi.addJoin(join1);

        Join join4 = null;
        String[] joinCol41 = {"SLAID"};
        String[] joinCol42 = {"SLAID"};
        join4 = new Join("SLADefinition", "SLA_SelectQuery",
            joinCol41, joinCol42, 2);
        sqi.addJoin(join4);

        Join join5 = null;
        String[] joinCol51 = {"ESCALATETOID"};
        String[] joinCol52 = {"ESCALATETOID"};
        join5 = new Join("SLAEscalation", "EscalateToMediator",
            joinCol51, joinCol52, 2);
        sqi.addJoin(join5);

        Join join6 = null;
        String[] joinCol61 = {"ESCALATETOID"};
        String[] joinCol62 = {"ESCALATETOID"};
        join6 = new Join("EscalateToMediator", "EscalateToN",
            joinCol61, joinCol62, 1);
        sqi.addJoin(join6);
        
        Join olaJoin = null;
        // The OLA join reuses the SLAID column arrays for both sides.
        olaJoin = new Join("SLADefinition", "OLADefinition", joinCol11, joinCol11, 1);
        sqi.addJoin(olaJoin);

        sqi.addSelectColumn(Column.getColumn("SLADefinition", "*"));
        sqi.addSelectColumn(Column.getColumn("SLAEscalation", "*"));
        sqi.addSelectColumn(Column.getColumn("SLA_SelectQuery", "*"));
        sqi.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));
        sqi.addSelectColumn(Column.getColumn("EscalateToN", "*"));
        sqi.addSelectColumn(Column.getColumn("OLADefinition", "*"));

        // A null siteID is passed into the equality criteria as it is.
        sqi.setCriteria(new Criteria(Column.getColumn("SLADefinition", "SITEID"), siteID, 0));
        
        logger.log(Level.FINE,"createSLASelectQuery >>> sql is {0}",sqi);

        return sqi;
    }

    /**
     * This method is used to return complete SLA details.
     *
     * @param siteID <code>Long</code> contains site ID.
     * @param woDo <code> DataObject</code> contains dataObject (not used)
     * @return <code> DataObject</code> contains SLA dataObject
     * @throws Exception <code>Exception</code> contains exception
     */
    public DataObject getSLADO(Long siteID, DataObject woDo) throws Exception {
        return getSLADO(siteID);
    }

    /**
     * Results are cached per resolved site, with the key "DEFAULT_SITE" when no site resolves. A
     * null result is not cached, so the query runs again on the next call.
     */
    public DataObject getSLADO(Long siteID) throws Exception {
        Long  slaSiteID = null;
        if(siteID != null){
            slaSiteID = ServiceDeskUtil.getInstance().getReferedSiteID(siteID, 6);
        }
        String dynaKey = (slaSiteID == null) ? "DEFAULT_SITE" : slaSiteID.toString();
        DataObject slaDO =  (DataObject) CacheUtil.getFromLRUCache("SLA_DO",dynaKey);

        if(slaDO==null){
            SelectQueryImpl sql = createSLASelectQuery(slaSiteID);
            // These and() calls extend the SITEID criteria set by createSLASelectQuery, so that
            // method must always set a criteria. Deleted SLAs and service SLAs are left out.
            sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("SLADefinition", "ISDELETED"), Boolean.FALSE, 0)));
            sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), Boolean.FALSE, 0)));
            // The DataObject keeps ORDERID order, so callers reading SLAs in sequence see them in
            // definition order.
            SortColumn sc = new SortColumn(Column.getColumn("SLADefinition", "ORDERID"), true);
            sql.addSortColumn(sc);
            slaDO = DataAccessUtil.getInstance().get(sql);
            if(slaDO!=null){
                // The cache entry is stored together with these table names. SiteConfigSettings is
                // listed even though the query does not read it.
                List tableNames = new ArrayList(6);
                tableNames.add("SLADefinition");
                tableNames.add("SLAEscalation");
                tableNames.add("SLA_SelectQuery");
                tableNames.add("EscalateToMediator");
                tableNames.add("EscalateToN");
                tableNames.add("SiteConfigSettings");
                tableNames.add("OLADefinition");
                CacheUtil.addToLRUCache("SLA_DO",dynaKey,slaDO,tableNames);
            }
        }

        logger.log(Level.FINE,"SLA data for site {0} : {1}",new Object[]{siteID,slaDO});
        return slaDO;
    }

    
    /**
     * Times are formatted for the current user.
     */
    public String resolveColumnValue(SDResourceBundle bundle,String columnName, Object value, HttpServletRequest request) throws Exception {
        return resolveColumnValue(bundle,columnName,value,request,null);
    }

    
    /**
     * Turns a stored column value into display text. A null column name or value gives the
     * localized "none" text. Branches that cast value to String require a String value. The rest
     * use toString(). The first matching branch wins.
     */
    public String resolveColumnValue(SDResourceBundle bundle,String columnName, Object value, HttpServletRequest request, Long userID) throws Exception {
        if (columnName == null || value == null) {
            return bundle.getString("sdp.admin.requesterDef.none");
        }

        String resultStr = "";
        if (columnName.equals("OWNERID") || columnName.equals("TECHNICIANID")) {
            resultStr = SDUtil.getUserName(new Long (value.toString()), null);
        }
        else if (columnName.equals("CATEGORYID") || columnName.equals("AI_CATEGORYID") || columnName.contains("ZIA_CATEGORY")) {
            resultStr = SDUtil.getCategoryName(new Long((String) value), null);
        }
        else if (columnName.equals("SUBCATEGORYID")) {
            resultStr = SDUtil.getSubCategoryName(new Long((String) value), null);
        }
        else if (columnName.equals("ITEMID")) {
            resultStr = SDUtil.getItemName(new Long((String) value), null);
        }
        else if (columnName.equals("LEVELID")) {
            resultStr = SDUtil.getLevelName(new Long((String) value), null);
        }
        else if (columnName.equals("STATUSID")) {
            resultStr = SDUtil.getStatusName(new Long((String) value), null);
        }
        else if (columnName.equals("PRIORITYID")) {
            resultStr = SDUtil.getPriorityName(new Long((String) value), null);
        }
        else if (columnName.equals("WORKSTATIONID")) {
            Criteria c1 = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), value, 0);
            resultStr = (String) dbUtils.getResultObject("SystemInfo", c1, "WORKSTATIONNAME");
        }
        else if ("CIID".equals(columnName)) {
            resultStr = WorkOrderToCIUtil.getInstance().getNamesForCIIDs(value.toString());
        }
        else if ("ASSETID".equals(columnName)) {
            resultStr = WorkOrderToAssetUtil.getInstance().getNamesForASSETIDs(value.toString());
        }
        else if ("SPACEID".equals(columnName)) {
            resultStr = SpaceUtil.getNamesForSpaceIDs(value.toString());
        }
        else if (columnName.equals("MODEID")) {
            resultStr = SDUtil.getModeName(new Long((String) value), null);
        }
        else if (columnName.equals("DUEBYTIME") || columnName.equals("FR_DUETIME") || columnName.equals("OPERATIONTIME") || columnName.equals("ASSIGNEDTIME")) {
            // The string "-1" stands for an unset time and is shown as "none". Otherwise the time
            // is formatted for the given user, or for the current user when userID is null.
            if ("-1".equals(value)) {
                resultStr = bundle.getString("sdp.admin.requesterDef.none");
            }
            else if (userID == null) {
                resultStr = SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), new Long((String) value), bundle.getString("sdp.common.na"));
            }
            else {
                resultStr = SDUtil.getTimeAsString(userID, new Long((String) value), bundle.getString("sdp.common.na"));
            }
        }
        else if (columnName.equals("CREATEDTIME") || columnName.equals("STARTTIME") || columnName.equals("COMPLETEDTIME") || columnName.equals("RESOLVEDTIME") || columnName.equals("LAST_TECH_UPDATE") || columnName.startsWith("UDF_DATE") || columnName.startsWith("GUDF_DATE") || "RESPONDEDTIME".equalsIgnoreCase(columnName) || "OLA_DUETIME".equalsIgnoreCase(columnName)) {
            if ("-1".equals(value)) {
                resultStr = bundle.getString("sdp.admin.requesterDef.none");
            }
            else if (userID == null) {
                resultStr = SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), new Long((String) value), bundle.getString("sdp.common.na"));
            }
            else {
                resultStr = SDUtil.getTimeAsString(userID, new Long((String) value), bundle.getString("sdp.common.na"));
            }
        }
        else if (columnName.equals("OPERATIONOWNERID")) {
            resultStr = SDUtil.getUserName(new Long (value.toString()), null);
        }
        else if (columnName.equals("QUEUEID")) {
            resultStr = SDUtil.getInstance().getGroupName(new Long((String) value), null);
        }
        else if (columnName.equals("GROUPID")) {
            resultStr = SDUtil.getInstance().getGroupName(new Long((String) value), null);
        }
        else if (columnName.equals("TEMPLATEID") || columnName.contains("ZIA_TEMPLATE")) {
            // Any column whose name contains ZIA_TEMPLATE is resolved as a template id.
            resultStr = WOTemplateUtil.getInstance().getTemplateName(new Long (value.toString()));
        }else if (columnName.equals("REQUESTTYPEID")) {
			try {
				EntityBeanObject ebo = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("request_type"), Long.valueOf(value.toString()));
	        		resultStr = ebo != null && ebo.has("name") ? ebo.get("name").toString() : null;
			} catch (SDPAPIException e) {
				// Error code 4001 leaves the result null. Any other API error is logged and leaves
				// the initial empty string.
				if (e.getErrorCode() == 4001) {
					resultStr = null;
				} else {
					logger.log(Level.SEVERE, "Exception occurred while fetching information of {0} history", "request_type");
					e.printStackTrace();
				}
			}
    	}else if (columnName.equals("URGENCYID")) {
			try {
				EntityBeanObject ebo = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("urgency"), Long.valueOf(value.toString()));
	        		resultStr = ebo != null && ebo.has("name") ? ebo.get("name").toString() : null;
			} catch (SDPAPIException e) {
				if (e.getErrorCode() == 4001) {
					resultStr = null;
				} else {
					logger.log(Level.SEVERE, "Exception occurred while fetching information of {0} history", "urgency");
					e.printStackTrace();
				}
			}
    	}else if (columnName.equals("IMPACTID")) {
			try {
				EntityBeanObject ebo = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("impact"), Long.valueOf(value.toString()));
	        		resultStr = ebo != null && ebo.has("name") ? ebo.get("name").toString() : null;
			} catch (SDPAPIException exception) {
				if (exception.getErrorCode() == 4001) {
					resultStr = null;
				} else {
					logger.log(Level.SEVERE, "Exception occurred while fetching information of {0} history", "impact");
					exception.printStackTrace();
				}
			}
    	}
		else if (columnName.equals("SITEID")) {
            resultStr = SDUtil.getSiteName(new Long (value.toString()), null);
        }
        else if (columnName.equals("REQUESTERID") || columnName.equals("OBOID") || columnName.equals("EDITORID")) {
            resultStr = SDUtil.getUserName(new Long (value.toString()), null);
        }
        else if (columnName.equals("DEPTID")) {
            resultStr = HdServiceDeskUtil.getInstance().getDeptName(new Long (value.toString()));
        }
        else if (columnName.equals("SLAID")) {
			try {
				EntityBeanObject ebo = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("sla"), Long.valueOf(value.toString()));
	        		resultStr = ebo != null && ebo.has("name") ? ebo.get("name").toString() : null;
			} catch (SDPAPIException e) {
				if (e.getErrorCode() == 4001) {
					resultStr = null;
				} else {
					logger.log(Level.SEVERE, "Exception occurred while fetching information of {0} history", "sla");
					e.printStackTrace();
				}
			}
        }
        else if (columnName.equals("TIMESPENTONREQ")) {
            if (value != null) {
                resultStr = WorkOrderUtil.getDisplayTime(new Long(value.toString()));
            }
        }
        else if (columnName.equals("CLOSURECODEID")) {
            if (value != null){
				try {
					EntityBeanObject ebo = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("request_closure_code"), Long.valueOf(value.toString()));
	        		resultStr = ebo != null && ebo.has("name") ? ebo.get("name").toString() : null;
				} catch (SDPAPIException e) {
					if (e.getErrorCode() == 4001) {
						resultStr = null;
					} else {
						logger.log(Level.SEVERE, "Exception occurred while fetching information of request closure code history",e);
					}
				}

            } else {
                resultStr = bundle.getString("sdp.admin.requesterDef.none");
            }
        }
        else if (columnName.equals("SERVICEID")) {
            // A service id missing from the definition table leaves the result null.
            Hashtable hash = SDUtil.serviceDefinition((Long) null, true);
            if (value != null) {
                // The value must be a String holding a numeric id, or the Long conversion fails.
                resultStr = (String) hash.get(new Long((String) value));
            }
        }
        else if(columnName.equals("APPR_STATUSID")){
            resultStr = MultiLevelApprovalUtil.getApprStatusName(Long.valueOf((String)value), bundle.getString("sdp.admin.requesterDef.none"));
        }
        else if(columnName.equals("OLA_STATUS")){
            DataObject olaStatusDO = HdServiceDeskUtil.getInstance().getOLAStatusDO();
            if (value != null){
                Criteria olaCriteria = new Criteria(Column.getColumn("OLAStatusDefinition", "STATUS_ID"),value,0);
                // The stored display name is a resource bundle key, so it is localized before it
                // is shown.
                String olaStatusName = (String) olaStatusDO.getValue("OLAStatusDefinition","DISPLAY_NAME",olaCriteria);
                if(olaStatusName != null){
                    resultStr = bundle.getString(olaStatusName);
                } else{
                    resultStr = bundle.getString("sdp.admin.requesterDef.none");
                }
            } else {
                resultStr = bundle.getString("sdp.admin.requesterDef.none");
            }
        }else if(columnName.equals("TOTAL_COST") || columnName.equals("SERVICE_COST")){
            Double cost;
            if(value == null)
            	cost = 0.0;
            else
                cost = Double.parseDouble(value.toString());
            String currencySymbol =  new CurrencyUtil().getBaseCurrencySymbol();
            // The base currency symbol is followed by a space and the cost formatted per the
            // global configuration. For example, with symbol "$" and value "12.5", the result is
            // "$ " followed by 12.5 in that format.
            resultStr = currencySymbol +" "+ CommonUtil.getDoubleAsStringBasedOnGlobalConfig(cost);
        }
        else {
            // Columns with no lookup are shown as their raw value.
            resultStr = value.toString();
        }

        return resultStr;
    }

    
    public String resolveColumnName(SDResourceBundle sdresbu1,String colName,Long serviceTemplateId) throws Exception
    {
        // A null name yields null, while an unknown name yields itself, never an empty string.
        if (colName == null) {
            return null;
        }
        String resultStr = "";
        if (colName.equals("OWNERID")) {
            resultStr = sdresbu1.getString("sdp.common.technician");
        }else if (colName.equals("CATEGORYID")) {
            resultStr = sdresbu1.getString("sdp.requests.common.category");
        }else if (colName.equals("SUBCATEGORYID")) {
            resultStr = sdresbu1.getString("sdp.common.subcategory");
        }else if (colName.equals("ITEMID")) {
            resultStr = sdresbu1.getString("sdp.common.item");
        } else if (colName.equals("LEVELID")) {
            resultStr = sdresbu1.getString("sdp.requests.common.level");
        } else if (colName.equals("STATUSID")) {
            resultStr = sdresbu1.getString("sdp.requests.common.status");
        } else if (colName.equals("PRIORITYID")) {
            resultStr = sdresbu1.getString("sdp.requests.common.priority");
        } else if (colName.equals("URGENCYID")) {
            resultStr = sdresbu1.getString("sdp.itil.common.urgency");
        } else if (colName.equals("REQUESTTYPEID")) {
            resultStr = sdresbu1.getString("sdp.requests.common.requesttype");
        } else if (colName.equals("CLOSURECODEID")) {
            resultStr = sdresbu1.getString("sdp.request.closurecode");
        } else if (colName.equals("CLOSURECOMMENTS")) {
            resultStr = sdresbu1.getString("sdp.request.closurecomments");
        } else if (colName.equals("IMPACTID")) {
            resultStr = sdresbu1.getString("sdp.problem.impact");
        } else if (colName.equals("IMPACTDETAILS")) {
            resultStr = sdresbu1.getString("sdp.problem.impactdetails");
        } else if (colName.equals("QUEUEID")) {
            resultStr = sdresbu1.getString("sdp.requests.common.queue");
        } else if (colName.equals("CIID")) {
            resultStr = sdresbu1.getString("sdp.admin.sla.addsla.criteria.ciname");
        } else if (colName.equals("MODEID")) {
            resultStr = sdresbu1.getString("sdp.requests.common.mode");
        } else if (colName.equals("OBOID")) {
            resultStr = sdresbu1.getString("sdp.common.obouser");
        } else if (colName.equals("EDITORID")) {
            resultStr = sdresbu1.getString("sdp.common.editor");
        } else if (colName.equals("SITEID")) {
            resultStr = sdresbu1.getString("sdp.requests.common.site");
        } else if (colName.equals("DUEBYTIME")) {
            resultStr = sdresbu1.getString("sdp.requests.newrequest.duebydate");
        }else if (colName.equals("LAST_TECH_UPDATE")) {
            resultStr = sdresbu1.getString("sdp.requests.common.lastUpdateTime");
        }
        else if (colName.equals("FR_DUETIME")) {
            resultStr = sdresbu1.getString("sdp.request.details.responsetime");
        } else if (colName.equals("OPERATIONOWNERID")) {
            resultStr = sdresbu1.getString("sdp.requests.history.performedby");
        } else if (colName.equals("OPERATIONTIME")) {
            resultStr = sdresbu1.getString("sdp.requests.history.performedat");
        } else if (colName.equals("DESCRIPTION")) {
            resultStr = sdresbu1.getString("sdp.common.desc");
        } else if (colName.equals("TITLE")) {
            resultStr = sdresbu1.getString("sdp.requests.common.title");
        } else if (colName.equals("ASSIGNEDTIME")) {
            resultStr = sdresbu1.getString("sdp.requests.history.assigntechtime");
        } else if (colName.equals("WORKORDERID")) {
            resultStr = sdresbu1.getString("sdp.requests.common.requestid");
        } else if (colName.equals("STARTTIME")) {
            resultStr = sdresbu1.getString("sdp.requests.history.stoptime");
        } else if (colName.equals("TEMPLATEID")) {
            resultStr = sdresbu1.getString("sdp.admin.requesttemplate.template");
        } else if (colName.equals("COMPLETEDTIME")) {
            resultStr = sdresbu1.getString("sdp.change.completedtime");
        } else if (colName.equals("RESOLVEDTIME")) {
            resultStr = sdresbu1.getString("sdp.requests.viewrequest.resolvedtime");
        } else if (colName.equals("TIMESPENTONREQ")) {
            resultStr = sdresbu1.getString("sdp.requests.viewrequest.timespent");
        } else if (colName.equals("SLAID")) {
            resultStr = sdresbu1.getString("sdp.admin.sla.title");
        } else if (colName.equals("IS_FR_OVERDUE")) {
            resultStr = sdresbu1.getString("sdp.reportcols.mod1.froverduestatus");
        } else if (colName.equals("SERVICEID")) {
            resultStr = sdresbu1.getString("sdp.request.serviceaffected");
        } else if (colName.equals("technicians")) {
            resultStr = sdresbu1.getString("sdp.admin.common.technicians");
        } else if (colName.equals("groups")) {
            resultStr = sdresbu1.getString("sdp.admin.orgrole.group");
        } else if (colName.equals("sites")) {
            resultStr = sdresbu1.getString("sdp.admin.orgrole.site");
        } else if (colName.equals("departments")) {
            resultStr = sdresbu1.getString("sdp.admin.orgrole.department");
        } else if (colName.equals("users")) {
            resultStr = sdresbu1.getString("sdp.admin.orgrole.user");
        } else if (colName.equals("technician_comments"))     {
            resultStr = sdresbu1.getString("sdp.common.technician")+" "+sdresbu1.getString("sdp.common.comments");
        } else if (colName.equals("user_comments"))     {
            resultStr = sdresbu1.getString("sdp.helpdesk.common.user")+" "+sdresbu1.getString("sdp.common.comments");
        } else if ("TOTAL_COST".equals(colName))
        {
            resultStr = sdresbu1.getString("sdp.common.totalcost");
        }else {
            // Names not in the fixed list are looked up as user-defined field aliases, per service
            // template when an id is given and from the global map otherwise. If no alias is
            // found, the raw column name is returned.
            if(serviceTemplateId!=null)
            {
                HashMap sudfmap = this.getServiceUDFAliasesMap(serviceTemplateId);
                if (sudfmap != null) {
                    String saliasName = (String) sudfmap.get(colName);
                    if (saliasName != null) {
                        resultStr = saliasName;
                    } else {
                        resultStr = colName;
                    }

                } else {
                    resultStr = colName;
                }

            }
            
            else
            {
                HashMap udfmap = this.getUDFAliasesMap(false);
                if (udfmap != null) {
                    String aliasName = (String) udfmap.get(colName);
                    if (aliasName != null) {
                        resultStr = aliasName;
                    } else {
                        resultStr = colName;
                    }

                } else {
                    resultStr = colName;
                }
            }
        }
        return resultStr;
    }

    public DataObject getRequestNotificationDO(Long woID,Long userID,String notify)throws Exception
    {
        SelectQuery sql=NotificationFactory.getInstance().getSelectQuery("Request",woID);
        DataObject dObject=DataAccessUtil.getInstance().get(sql);
        
        if(dObject.containsTable("WorkOrderToDescription")){
            Iterator tmpItr=dObject.getRows("WorkOrderToDescription");
            // Only the first row is used, and the table is expected to hold at least one row when
            // present.
            Row tmpRow = (Row)tmpItr.next();
            Long attachID = (Long)tmpRow.get("ATTACHMENTID");
            if(attachID != null){
                String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
                // The stored description is replaced only when the attachment holds text, so an
                // empty attachment leaves FULLDESCRIPTION as fetched.
                if(content.length() > 0){
                    tmpRow.set("FULLDESCRIPTION",content);
                    dObject.updateRow(tmpRow);
                }
            }
        }
        
        if(dObject.containsTable("RequestResolution")){
            Iterator tmpItr=dObject.getRows("RequestResolution");
            Row tmpRow = (Row)tmpItr.next();
            Long attachID = (Long)tmpRow.get("ATTACHMENTID");
            if(attachID != null){
                String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
                // Same rule as the description: RESOLUTION is overwritten only by non-empty
                // attachment text.
                if(content.length() > 0){
                    tmpRow.set("RESOLUTION",content);
                    dObject.updateRow(tmpRow);
                }
            }
        }
        
        return dObject;   
    }

//Applicable only for Request CC_Notification Cases
    public Boolean isCCListEnabled() throws Exception 
    {
      // Defaults to true; only a PARAMVALUE equal to "false", ignoring case, disables it, and a
      // missing row keeps it enabled.
      Boolean include = true;
      logger.log(Level.INFO, "Going to check the Include_CC_From_Email param in GlobalConfig");
      DataObject gcdobj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
      Criteria c1 = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"), "Request_CC_Notification",2, false);
      Criteria c2 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"), "Include_CC_From_Email",2, false);
      c1 = c1.and(c2);
      Row r1 = gcdobj.getRow("GlobalConfig",c1);
      if (r1 != null) 
      {
          String str = (String) r1.get("PARAMVALUE");
          if("false".equalsIgnoreCase(str)) 
          {
              include = false;
          }

      }
      logger.log(Level.FINE, "The Include_CC_From_Email  param in GlobalConfig is : {0}", include);
      return include;
    }

    private DataObject getCCList(Long woId) throws Exception
    {
      logger.log(Level.FINE, "Going to check email cc in the recipients table");
      // A request that arrived by Bcc mail gets an empty object, so getEmailCC adds no recipients
      // from the table.
      if(MailAPI.getInstance().isBccMail(woId))
      {
          logger.log(Level.FINE, "Since the request is created through a Bcc Mail, notifications shouldn't be sent to Cc users. So, not querying the cc users.");
          return new WritableDataObject();
      }
      Criteria crit1 = new Criteria(Column.getColumn("WorkOrder_Recipients", "WORKORDERID"), woId,0);
      Criteria crit2 = new Criteria(Column.getColumn("WorkOrder_Recipients", "TO_CC_BCC"), "CC",2, false);
      // Both CC and TO recipients are returned, not only CC.
      Criteria crit3 = new Criteria(Column.getColumn("WorkOrder_Recipients", "TO_CC_BCC"), "TO",2, false);
      crit2= crit2.or(crit3);
      crit1 = crit1.and(crit2);
      DataObject dobj = DataAccessUtil.getInstance().get("WorkOrder_Recipients", crit1);
      return dobj;
    }

    public DataObject getOutgoingMailAlias() throws Exception
    {
        return MailUtilities.getInstance().getOutgoingMailAliases();
    }

    public DataObject getGroupMailAlias() throws Exception
    {
        String cacheName = "GROUP_MAIL_ALIASES";
        DataObject dobj = (DataObject) CacheUtil.getFromCache(cacheName);
        if(dobj != null){
            return dobj;
        }
        // Re-reading the cache inside the lock lets only the first waiting thread query
        // Queue_Email; the others return the cached object.
        synchronized(syncInt){
            dobj = (DataObject) CacheUtil.getFromCache(cacheName);
            if(dobj != null){
                return dobj;
            }
            Criteria crit = null;
            // A null criteria fetches every Queue_Email row.
            dobj = DataAccessUtil.getInstance().get("Queue_Email",crit);
            ArrayList list2 = new ArrayList(1);
            String tableName = "Queue_Email";
            list2.add(tableName);
            // The cache entry is registered against the Queue_Email table.
            CacheUtil.addToCache(cacheName, dobj,list2);
        }
        return dobj;
    }

    /**
     * Returns true when the address matches an incoming alias, the active outgoing server's sender
     * address, or a group queue email. A null or empty address is never a system id.
     */
    public boolean checkIfSystemMailId(String emailid) throws Exception{
        boolean systemId = false;
        if(emailid == null || "".equals(emailid)){
            return false;
        }
        String currentOutgoingMailServer;
        try {
        // Its result is discarded, but any failure fetching either server still raises error 18009
        // before any alias is checked.
        MailUtilities.getInstance().getSelectedIncomingServer();
        currentOutgoingMailServer = MailUtilities.getInstance().getSelectedOutgoingServer();
        } catch(Exception e) {
            logger.log(Level.SEVERE,"Error while fetching current mailserver");
            ServiceDeskException sde = new ServiceDeskException("Exception while trying to fetch current mail server.",e);
            sde.setErrorCode(18009);
            throw sde;
        }
        Criteria crit = null;
        String incoming = MailUtilities.getInstance().getIncomingMailAliases();
        // The incoming aliases come back as one string, so this is a substring test against the
        // lowercased address, not an exact match per alias.
        if(incoming != null && !incoming.isEmpty() && incoming.contains(emailid.toLowerCase())){
            return true;
        }
        // Which outgoing table is consulted depends on the selected outgoing server type, compared
        // ignoring case.
        if("javamail".equalsIgnoreCase(currentOutgoingMailServer)){
            DataObject outgoing = getOutgoingMailAlias();
            if(outgoing == null || outgoing.isEmpty()){
                // do nothing
            } else {
                crit = new Criteria(Column.getColumn("OutgoingMailAliases", "FROMEMAILID"),emailid,2, false);
                Row row = outgoing.getRow("OutgoingMailAliases",crit);
                if(row != null){
                    return true;
                }
            }
        } else if("ews".equalsIgnoreCase(currentOutgoingMailServer)) {
            // The enabled EWS server object is expected to be non-null here.
            crit = new Criteria(Column.getColumn("OutgoingEWSServer", "FROMEMAILID"), emailid,2, false);
            DataObject ewsDO = MailUtilities.getInstance().getEnabledOutgoingEWSMailServer();
            Row outgoingRow = ewsDO.getRow("OutgoingEWSServer", crit);
            if(outgoingRow != null){
                return true;
            }
        } else if("graph".equalsIgnoreCase(currentOutgoingMailServer)) {
            Row outgoingGraphRow = MailUtilities.getGraphServerRow(false);
            if(outgoingGraphRow != null) {
                // Under Graph, a configured server row settles the answer here, so the Queue_Email
                // check below never runs for Graph when that row exists.
                return emailid.equalsIgnoreCase(outgoingGraphRow.getString("EMAILID").toLowerCase().trim());
            }
        }

        // Reached for every server type except Graph with a configured row, so group queue
        // addresses count as system ids.
        DataObject groupList = getGroupMailAlias();
        if(groupList == null || groupList.isEmpty()){
            //do nothing
        } else {
            crit = new Criteria(Column.getColumn("Queue_Email", "EMAIL"), emailid,2, false);
            Row row = groupList.getRow("Queue_Email",crit);
            if(row != null){
                return true;
            }
        }
        return systemId;
    }

    public String getEmailCC(DataObject woDO) 
    {
        String emailcc_ids = "";
        try {
            if (woDO.containsTable("WorkOrderStates")) {
                String emailcc_ids_from_woStates = (String)woDO.getFirstValue("WorkOrderStates", "EMAIL_CC");
                if (emailcc_ids_from_woStates != null) {
                    // Entries are split on commas only and are not trimmed.
                    String[] email_Ids_To_Notify = emailcc_ids_from_woStates.split(",");

                    for (int i = 0; i < email_Ids_To_Notify.length; i++) {
                        String ccFromArray = email_Ids_To_Notify[i];
                        emailcc_ids = WorkOrderUtil.this.checkAndIncludeInEmailCCStr(ccFromArray, emailcc_ids);
                    }
                }
            }
            // Read from GlobalConfig once and kept in a static field, so later changes to
            // Include_CC_From_Email are not seen by this class.
            if(includeCC == null) {
                includeCC = isCCListEnabled();
            }
            if(woDO.containsTable("WorkOrder") && includeCC)  {
                Long woId = (Long)woDO.getFirstValue("WorkOrder", "WORKORDERID");
                DataObject dobj = getCCList(woId);
                if(!dobj.isEmpty()) {
                    Iterator iter = dobj.getRows("WorkOrder_Recipients");
                    while(iter.hasNext()) {
                        Row row1 = (Row)iter.next();
                        String cc = (String)row1.get("RECIPIENT_EMAIL");
                        emailcc_ids = WorkOrderUtil.this.checkAndIncludeInEmailCCStr(cc, emailcc_ids);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while geting the EMailCC ids from the Dataobject for workorder id ", ex);
        }
        return emailcc_ids;
    }

    
    /**
     * Appends mailCCToValidate with a comma separator unless it is a system mail id. A null or
     * empty list starts fresh with the address alone.
     */
    public String checkAndIncludeInEmailCCStr(String mailCCToValidate, String emailcc_ids) throws Exception {
       boolean systemId = checkIfSystemMailId(mailCCToValidate);
       if(!systemId) {
           if (emailcc_ids != null && !"".equals(emailcc_ids)) {
              emailcc_ids = emailcc_ids + "," + mailCCToValidate;
           } else {
              emailcc_ids = mailCCToValidate;
           }
       }
       return emailcc_ids;
    }

	
	/**
	 * Returns false when the event/mode pair has no match, and when any lookup throws, because the
	 * outer catch only logs. Events and modes are matched by exact, case-sensitive strings.
	 */
	public boolean checkNotifyEnabled(String notify,String mode,Long woID) throws Exception{
		
		logger.log(Level.FINE, "in checkNotifyEnabled >>> notify={0}  mode={1}", new Object[]{notify, mode});
		// DefaultConfigValue is cached with its table name so the cache entry is tied to that
		// table. Only its first row is read.
		DataObject defaultConfigDO = (DataObject)  CacheUtil.getFromCache("DEFAULT_CONFIG");
		if( defaultConfigDO == null ){
			SelectQueryImpl sqlImpl = new SelectQueryImpl( new Table("DefaultConfigValue")  );
			sqlImpl.addSelectColumn(Column.getColumn("DefaultConfigValue", "*"));
			defaultConfigDO = DataAccessUtil.getInstance().get(sqlImpl);
			ArrayList tableNames = new ArrayList();
			tableNames.add("DefaultConfigValue");
			CacheUtil.addToCache("DEFAULT_CONFIG", defaultConfigDO,tableNames);
		}
		Row defaultConfigRow = defaultConfigDO.getRow( "DefaultConfigValue" );
		
		boolean value = false;
		try{
			if(notify.equals("RequestCloseTechNotify")){
				if(mode.equals("E-Mail")){
					value = NotificationUtil.getInstance().isNotificationEnabled("RequestCloseTechNotify_E-Mail");
				}
			}else if("E-Mail".equals(mode) && ( "ReqOnRequestingCancel".equals(notify) || "ReqOnRevertCancel".equals(notify) || "ReqOnCancelled".equals(notify) ||
					"TechOnRequestingCancel".equals(notify)	|| "TechOnRevokeCancel".equals(notify) || "TechOnCancelled".equals(notify) || 
					"RequestingForCancelAll".equals(notify) || "RevertCancelRequestAll".equals(notify) || "TechsOnRequestCancelled".equals(notify)) ){
				// Here the key is built from both inputs, for example "ReqOnCancelled" and
				// "E-Mail" give "ReqOnCancelled_E-Mail".
				value = NotificationUtil.getInstance().isNotificationEnabled(notify + "_" + mode);
			}else if(notify.equals("RequestResolved")){
				if(mode.equals("E-Mail")){
					value = NotificationUtil.getInstance().isNotificationEnabled("RequestResolved_E-Mail");
				}
			}else if(notify.equals("RequestReOpened")){
				if(mode.equals("E-Mail")){
					value = NotificationUtil.getInstance().isNotificationEnabled("RequestReOpened_E-Mail");
				}
			}else if(notify.equals("RequesterInfo")){
				if(mode.equals("E-Mail")){
					// A null column value fails unboxing and lands in the outer catch, leaving
					// false.
					value = (Boolean)defaultConfigRow.get( "EMAILREQONCLOSE" );
				}else if(mode.equals("SMS")){
					value = (Boolean)defaultConfigRow.get( "SMSREQONCLOSE" );
				}
				
			}else if(notify.equals("RequesterAck")){
				if(mode.equals("E-Mail")){
					value = (Boolean)defaultConfigRow.get( "EMAILREQONCREATE" );
				}else if(mode.equals("SMS")){
					value = (Boolean)defaultConfigRow.get( "SMSREQONCREATE" );
				}
			}else if(notify.equals("RequesterAck_Thread")){
				Criteria criteria = null;
				if(mode.equals("E-Mail")){
					criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"RequesterAck_Thread_E-Mail",0);
				}else if(mode.equals("SMS")){
					criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"RequesterAck_Thread_SMS",0);
				}
				criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"EMailNotification",0));
				DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
				Row row1 = globalConfigDO.getRow("GlobalConfig", criteria);
			    String strValue = null;
				if(row1 != null){
			    	strValue = (String)row1.get("PARAMVALUE");
			    }
			    // Only the exact string "true" enables this. A missing row or any other value
			    // gives false.
			    if(strValue != null && strValue.equals("true")){
			    	value = true;
			    }else {
			    	value = false;
			    }
			}else if(notify.equals("RequesterUpdate")){
				if(mode.equals("E-Mail")){
					value = (Boolean)defaultConfigRow.get( "EMAILREQONUPDATE" );
				}else if(mode.equals("SMS")){
					value = false;
				}
			}else if(notify.equals("Technician")){				
				if(mode.equals("E-Mail")){
					value = (Boolean)defaultConfigRow.get( "EMAILTECHONASSIGN" );
				}else if(mode.equals("SMS")){
					value = (Boolean)defaultConfigRow.get( "SMSTECHONASSIGN" );
				}
			}else if(notify.equals("Technician_Thread")){
				Criteria criteria = null;
				if(mode.equals("E-Mail")){
					criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"Technician_Thread_E-Mail",0);
				}else if(mode.equals("SMS")){
					criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"Technician_Thread_SMS",0);
				}
				criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"EMailNotification",0));
				DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
				Row row1 = globalConfigDO.getRow("GlobalConfig", criteria);
			    String strValue = null;
				if(row1 != null){
			    	strValue = (String)row1.get("PARAMVALUE");
			    }
			    if(strValue != null && strValue.equals("true")){
			    	value = true;
			    }else {
			    	value = false;
			    }
			}else if(notify.equals("TechIntimation")){
				if(mode.equals("E-Mail")){
					value = (Boolean)defaultConfigRow.get( "EMAILADMINFORNEWREQ" );
				}else if(mode.equals("SMS")){
					value = (Boolean)defaultConfigRow.get( "SMSADMINFORNEWREQ" );
				}
			}else if(notify.equals("EmailCCUsers_NewRequest")){
				if(mode.equals("E-Mail")){
					value = NotificationUtil.getInstance().isNotificationEnabled("EmailCCUsers_NewRequest_E-Mail");
				}
			}else if(notify.equals("EmailCCUsers_ReqResolved")){
				if(mode.equals("E-Mail")){
					value = NotificationUtil.getInstance().isNotificationEnabled("EmailCCUsers_ReqResolved_E-Mail");
				}
			}else if(notify.equals("EmailCCUsers_ReqClosed")){
				if(mode.equals("E-Mail")){
					value = NotificationUtil.getInstance().isNotificationEnabled("EmailCCUsers_ReqClosed_E-Mail");
				}
			}else if(notify.equals("RequestAssignReqrNotify")){
				if(mode.equals("E-Mail")){
					value = NotificationUtil.getInstance().isNotificationEnabled("RequestAssignReqrNotify_E-Mail");
				}else if(mode.equals("SMS")){
					value = false;
				}
			}else if(notify.equals("Notify_Req_On_Tech_Thread")){
				if(mode.equals("E-Mail")){
					value = NotificationUtil.getInstance().isNotificationEnabled("Notify_Req_On_Tech_Thread_E-Mail");
				}
			}else if(notify.equals("Technician_RequesterEdit")){
				if(mode.equals("E-Mail") && HdServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("EMailNotification","Technician_RequesterEdit_E-Mail")){
					value = true;
				}
			}else if(notify.equals("Share_Tech")){
				if(mode.equals("E-Mail")){
					value = NotificationUtil.getInstance().isNotificationEnabled("Share_Tech_E-Mail");
				}
			}else if(notify.equals("Share_User")){
				if(mode.equals("E-Mail")){
					value = NotificationUtil.getInstance().isNotificationEnabled("Share_User_E-Mail");
				}
			}else if("ServiceSLAUpdate_Requester".equals(notify) || "ServiceSLAUpdate_Technician".equals(notify)) {
				// These two keys accept any mode, not just E-Mail and SMS.
				value = NotificationUtil.getInstance().isNotificationEnabled(notify+"_"+mode);
			}else if(notify.equals("QueueReqTechNotify")){
				if(mode.equals("E-Mail")){
					value = NotificationStringParser.getInstance().isNotificationEnabled("EMail_Tech_On_ReqAddToQ");
				}
			}else if(notify.equals("EditQueueReqTechNotify")){
				if(mode.equals("E-Mail")){
					value = NotificationStringParser.getInstance().isNotificationEnabled("EMail_Tech_On_ReqEditToQ");
				}
			}else if(notify.equals("UnpickedQueueReqTechNotify")){
				if(mode.equals("E-Mail")){
					value = true;
				}
			}else if(notify.equals("AddedNotes") || 
					notify.equals("Request_Notes_Mention")){
				if(mode.equals("E-Mail")){
					value = true;
				}
			}else if(notify.equals("TechSLAEscalation") || 
					notify.equals("TechFRSLAEscalation")){
				if(mode.equals("E-Mail")){
					value = true;
				}
			}else if(notify.equals("NotifyOnOrgRoleUnResolved")){
				if(mode.equals("E-Mail")){
					// This key uses the suffix "_Email", not "_E-Mail" as the other keys here do.
					value = NotificationUtil.getInstance().isNotificationEnabled("NotifyOnOrgRoleUnResolved_Email");
				}
			}else if(notify.equals("notifyReqOnRequestMove")){
				if(mode.equals("E-Mail")){
					// The key is the event name itself with no mode suffix.
					value = NotificationUtil.getInstance().isNotificationEnabled("notifyReqOnRequestMove");
				}
			}else{
				// Any other event is looked up by its bare name for E-Mail only. A failure there
				// is swallowed and the result stays false.
				try {
					if(mode.equals("E-Mail")){
						value = NotificationUtil.getInstance().isNotificationEnabled(notify);
					}
				}catch(Exception e) {

				}
			}
		}catch(Exception e){
			e.printStackTrace();
			String msg = "Exception while trying to check whether to send notification for request closure to the requester.";
			logger.log(Level.SEVERE, msg, e );
		}
		
		return value;
	}

	

	public TreeMap getWONotes(Long woID, boolean getAll) throws Exception{
    	
    	// Entries are keyed by NOTESID and ordered by CompareImpl, so the returned order follows
    	// that comparator, not the UPDATEDTIME sort on the query.
    	TreeMap treeMap = new TreeMap(new CompareImpl());
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Notes"));
		Join workorderNotesJoin = new Join("Notes","WorkOrderNotes",new String[]{"NOTESID"},new String[]{"NOTESID"},2);
		sq.addJoin(workorderNotesJoin);
		
		Criteria criteria =  new Criteria(Column.getColumn("WorkOrderNotes", "WORKORDERID"), woID,0);
		
		// Without getAll only notes with ISPUBLIC true are returned.
		if (!getAll) {
			Criteria publicCriteria = new Criteria(Column.getColumn("WorkOrderNotes", "ISPUBLIC"), Boolean.TRUE, 0);
			criteria = criteria.and(publicCriteria);
		}
		
		sq.setCriteria(criteria);
		SortColumn sc = new SortColumn(Column.getColumn("Notes", "UPDATEDTIME"),false); 
		
		sq.addSelectColumn(Column.getColumn("Notes", "UPDATEDBY"));
		sq.addSelectColumn(Column.getColumn("Notes", "NOTESID"));
		sq.addSelectColumn(Column.getColumn("Notes", "UPDATEDTIME"));
		sq.addSelectColumn(Column.getColumn("Notes", "CREATEDBY"));
		sq.addSelectColumn(Column.getColumn("Notes", "CREATEDTIME"));
		sq.addSelectColumn(Column.getColumn("Notes", "NOTESTEXT"));
		sq.addSelectColumn(Column.getColumn("WorkOrderNotes", "*"));
		sq.addSortColumn(sc);
    	
	
		DataObject noteDO = DataAccessUtil.getInstance().get(sq);
		Iterator it = noteDO.getRows("Notes");
		while(it.hasNext()){
			Row row = (Row)it.next();
			logger.log(Level.FINE, " row {0}", row);
			Properties prop = new Properties();
			// A note that was never edited has no UPDATEDBY or UPDATEDTIME, so the creator and
			// creation time stand in.
			Long userID = (Long) row.get("UPDATEDBY");
			if(userID == null) {
				userID = (Long) row.get("CREATEDBY");
			}
			Long time =  (Long)row.get("UPDATEDTIME");
			if(time == null) {
				time =  (Long)row.get("CREATEDTIME");
			}
			String notesText = (String) row.get("NOTESTEXT");
			Criteria noteIdCrit = new Criteria(Column.getColumn("WorkOrderNotes", "NOTESID"), row.get("NOTESID"), 0);
			// ISPUBLIC is read per note from the same fetched DataObject, matched by NOTESID.
			String isPublic =  noteDO.getValue("WorkOrderNotes", "ISPUBLIC",noteIdCrit).toString();
			
			String userName = sdUtil.getUserName(userID);
			prop.put("NOTESUSERID", userID.toString());
			prop.put("USERNAME", userName);
			prop.put("NOTESDATE", time.longValue()+"");
			// Newlines become <br> so the text can be shown as HTML.
			prop.put("NOTESTEXT", strUtil.replaceSomeString(notesText,"\n", "<br>"));
			prop.put("ISPUBLIC",  isPublic);
			treeMap.put(row.get("NOTESID"), prop);
		}
		
		logger.log(Level.FINE, " treeMap {0}", treeMap);
    	
    	return treeMap;
    }

	
	/**
	 * month is 1-12 and day is the day of the month. The holiday list and weekly schedule both
	 * come from the given site.
	 */
	public boolean checkForWorkingDay(int year, int month, int day,Long siteId) throws Exception{  
		String monthStr = null;
		switch (month){
			case 1 : monthStr = "Jan";
					 break;
			case 2 : monthStr = "Feb";
					 break;
			case 3 : monthStr = "Mar";
					 break;
			case 4 : monthStr = "Apr";
					 break;
			case 5 : monthStr = "May";
					 break;
			case 6 : monthStr = "Jun";
					 break;
			case 7 : monthStr = "Jul";
					 break;
			case 8 : monthStr = "Aug";
					 break;
			case 9 : monthStr = "Sep";
					 break;
			case 10 : monthStr = "Oct";
					  break;
			case 11 : monthStr = "Nov";
					  break;
			case 12 : monthStr = "Dec";
					  break;
		}
		
		String nextDay = null;
		if(day < 10){
			// Used only for logging; for example day 5, month 3, year 2024 gives "05 Mar 2024".
			nextDay = "0"+day+" "+monthStr+" "+year;
		}else{
			nextDay = day+" "+monthStr+" "+year;
		}
		// Local midnight of the date, matched against HOLIDAYDATE.
		GregorianCalendar gCalender = new GregorianCalendar(year,month-1,day);
		long inLong = gCalender.getTimeInMillis();
		
		Criteria c3 = new Criteria(Column.getColumn("HolidayDefinition", "HOLIDAYDATE"), new Date(inLong),
		0);
		
		DataObject holidayDO = HdServiceDeskUtil.getInstance().getHolidayDO(siteId);
		String desc = (String)holidayDO.getValue("HolidayDefinition", "DESCRIPTION", c3);
		
		
		String dayOfWeek = null;
		Calendar c = Calendar.getInstance( Locale.US );
		c.set( year, month - 1, day );
		// Calendar numbers days 1 (Sunday) through 7 (Saturday), which the switch below follows.
		int dayOfWeekInt = c.get(Calendar.DAY_OF_WEEK); 
		
		switch(dayOfWeekInt){
			case 1: dayOfWeek = "SUNDAY";
					break;
			case 2: dayOfWeek = "MONDAY";
					break;
			case 3: dayOfWeek = "TUESDAY";
					break;
			case 4: dayOfWeek = "WEDNESDAY";
					break;
			case 5: dayOfWeek = "THURSDAY";
					break;
			case 6: dayOfWeek = "FRIDAY";
					break;
			case 7: dayOfWeek = "SATURDAY";
					break;
		}
		Hashtable daysOfOperation = getDaysOfOperation(siteId);
		// An empty map means every day is a working day. This return comes before the holiday
		// check, so a configured holiday still counts as working in that case.
		if(daysOfOperation.size() <= 0 ){//every day is working day
			return true;
		}
		logger.log(Level.FINE, " nextDay {0} dayOfWeekInt {1} dayOfWeek {2} daysOfOperation {3} ", new Object[]{
			nextDay, dayOfWeekInt,dayOfWeek,daysOfOperation});
		boolean temp = false;
		// A weekday missing from the map counts as non-working. A working weekday can still be
		// dropped when its EXCLUDE_WEEKS JSON array marks the week that holds c.
		if(daysOfOperation.get(dayOfWeek) != null){
		    HashMap<String, Object> dayDetails = (HashMap<String, Object>) daysOfOperation.get(dayOfWeek);
		    temp = (Boolean) dayDetails.get("ISWORKING");
		    if (temp) {
                            String weekStr = (String) dayDetails.get("EXCLUDE_WEEKS");
                            if(weekStr != null && !OperationalHourUtil.getInstance().isWorkingWeek(new JSONArray(weekStr),c)) {
				temp=false;
			    }else{
			    	temp=true;
			    }
                    }
		}
		logger.log(Level.FINE, "Holiday desc: {0}\n working day: {1}", new Object[]{desc, temp});
		// True only when no holiday is defined for the date and the weekday is working.
		if(desc==null && temp){
			return true;
		}else{
			return false;
		}
	}

    
    /**
     * Left-pads to two characters: "" gives "00", "7" gives "07", and longer strings are returned
     * unchanged.
     */
    private String checkForSize(String str){
    	 if(str.length() == 0){
    	    	str = "00";
    	    }
    	    else if(str.length() == 1){
    	    	str = "0" + str;
    	    }
     	return str;
    }

	/**
	 * The request argument is not read; the user comes from HdServiceDeskUtil.
	 */
	public DataObject addWOHistory(HttpServletRequest request, Long woID, String operation) throws Exception
	{
		Long userID = HdServiceDeskUtil.getInstance().getUserId();
		return addWOHistory(userID, woID, operation);
	}

	
	public DataObject addWOHistory(Long loggedUserID, Long woID, String operation) throws Exception
	{
		return addWOHistory(loggedUserID, woID, operation, null);
	}

	
	/**
	 * The operation time is the server clock at the moment of the call. DESCRIPTION is set only
	 * when desc is not null.
	 */
	public DataObject addWOHistory(Long loggedUserID, Long woID, String operation, String desc) throws Exception
	{
		Long createdTime = new Long(System.currentTimeMillis());
		Long userID = loggedUserID;
		
		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		Row historyRow = new Row("WorkOrderHistory");
		
		historyRow.set("WORKORDERID", woID);
		historyRow.set("OPERATIONOWNERID", userID);
		historyRow.set("OPERATION", operation);
		historyRow.set("OPERATIONTIME", createdTime);
		if(desc!=null) {
			historyRow.set("DESCRIPTION", desc);
		}
		historyDO.addRow(historyRow);
		
		DataObject addedHistory = ResourcesUtil.getInstance().add(historyDO);
		return addedHistory;
	}

        
        public DataObject addWOHistoryWithDiff(HttpServletRequest request, DataObject toBeUpdatedDO, Long requestID, String operation) throws Exception
	{
		Long userID = HdServiceDeskUtil.getInstance().getUserId();
		return addWOHistoryWithDiff(userID, toBeUpdatedDO, requestID, operation);
	}

	
	public void addWOHistoryAndDiff(Long userID, Long workorderID, String operation, String columnName, String previousValue, String currentValue, String description) throws Exception {
		
		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		Row historyRow = createHistoryRow(workorderID, userID, operation, description);
		historyDO.addRow(historyRow);
		// The diff row takes HISTORYID from the history row before anything is stored, so both
		// rows must stay in this one DataObject and go in with a single add call for the link to
		// hold.
		historyDO.addRow(createHistoryDiffRow( historyRow.get("HISTORYID"), columnName, previousValue, currentValue));
		ResourcesUtil.getInstance().add(historyDO);
	}

        
	public DataObject addWOHistoryWithDiff(Long userID, DataObject toBeUpdatedDO, Long requestID, String operation) throws Exception
	{
		Long createdTime = new Long(System.currentTimeMillis());
		
		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		Row historyRow = new Row("WorkOrderHistory");
		
		historyRow.set("WORKORDERID", requestID);
		historyRow.set("OPERATIONOWNERID", userID);
		historyRow.set("OPERATIONTIME", createdTime);
		historyRow.set("OPERATION", operation);
		
		historyDO.addRow(historyRow);
                
                getUpdatedData( toBeUpdatedDO, historyDO);
                // This must follow getUpdatedData, because the diff rows it points at this history
                // row only exist in historyDO after that call. Nothing is stored here; the caller
                // adds the returned DataObject.
                historyDO.set("WorkOrderHistoryDiff", "HISTORYID", historyRow.get("HISTORYID") );
                logger.log(Level.FINE,"History of Request is going to be logged : {0}", historyDO);
		return historyDO;
	}

        
        /**
         * Stores the row immediately with only the current value; no previous value is recorded.
         */
        public DataObject addWOHistoryDiff(Long historyID, String columnName, String currentValue) throws Exception
	{
		DataObject historyDiffDO = DataAccessUtil.getInstance().constructDataObject();
		Row historyDiffRow = new Row("WorkOrderHistoryDiff");
		
		historyDiffRow.set("HISTORYID", historyID);
		historyDiffRow.set("COLUMNNAME", columnName);
		historyDiffRow.set("CURRENT_VALUE", currentValue);
		
		historyDiffDO.addRow(historyDiffRow);
		
		DataObject addedHistory = ResourcesUtil.getInstance().add(historyDiffDO);
		return addedHistory;
	}

	// Returns true when the day is one past the last day of the given month.
	public static boolean checkDay(int day, int month, int year){
        // Only isLeapYear(year) is used from grC, and it takes the year as its own argument. For
        // example, (29, 2, 2023) gives true, (29, 2, 2024) gives false and (30, 2, 2024) gives
        // true. A day more than one past the month's end gives false.
        GregorianCalendar grC = new GregorianCalendar(day, month-1, year);
                if(month == 1 && day == 32){
                        return true;
                }
                if(month == 2 && day == 29 && !grC.isLeapYear(year)){
                        return true;
                }
                if(month == 2 && day == 30 && grC.isLeapYear(year)){
                        return true;
                }
                if(month == 3 && day == 32){
                        return true;
                }
                if(month == 4 && day == 31){
                        return true;
                }
                if(month == 5 && day == 32){
                        return true;
                }
                if(month == 6 && day == 31){
                        return true;
                }
                if(month == 7 && day == 32){
                        return true;
                }
                if(month == 8 && day == 32){
                        return true;
                }
                if(month == 9 && day == 31){
                        return true;
                }
                if(month == 10 && day == 32){
                        return true;
                }
                if(month == 11 && day == 31){
                        return true;
                }
                if(month == 12 && day == 32){
                        return true;
                }
                return false;
         }

    
    /**
     * Returns null if creating the row fails. Otherwise the SURVEYID is read from the row after
     * the add.
     */
    public Long createSurveyForRequest(Long woID)
    {
    	Long surID = null;
    	try
    	{
			DataObject surDO = DataAccessUtil.getInstance().constructDataObject();
			Row surRow = new Row("SurveyPerRequest");
			surRow.set("WORKORDERID", woID);
			surDO.addRow(surRow);
			rUtil.add(surDO);
			surID = (Long)surRow.get("SURVEYID");
		}
    	catch(Exception e)
    	{
			e.printStackTrace();
			logger.log(Level.SEVERE,"Exception while trying to create a survey for the request : {0} ",woID.toString());
		}
		logger.log(Level.FINE," surID :: {0} ",surID);
		return surID;
    }

	
	public boolean checkSurveyCreated(final Long woID){
    	try{
    		//To check whether a survey has already been created to this request,check SurveyPerRequest table
    		Long surID = (Long)dbUtils.getResultObject("SurveyPerRequest", new Criteria(Column.getColumn("SurveyPerRequest", "WORKORDERID"), woID, 0), "SURVEYID");
    		if ( surID == null ){
    			return false;
    		}
    		else{
    			// An existing survey is logged as an error and reported as true.
    			sdUtil.populateErrorLog("Helpdesk", "Survey for this request has already been created. Hence could not create survey for this request again.","");
    			return true;
    		}
    	}
    	catch( Exception e ){
    		e.printStackTrace();
    		logger.log(Level.SEVERE," Exception while trying check whether the surver for the request has already be created.");
    		// A lookup failure is reported as no survey created.
    		return false;
    	}
    }

	
	public boolean checkOperationalTime(long givenTime , Long siteId) throws Exception
	{
		// Holidays are not considered in this check.
		return checkOperationalTime(givenTime, siteId, false);
	}

	/**
	 * 
	 * @param givenTime 
	 * 	 Time which needs to be checked.
	 * @param siteId
	 * 	 SiteId of the operational hour to be checked
	 * @param checkForHoliday
	 * 	 true if we need to consider holiday for computation
	 * @return
	 * 	 true if givenTime lies in the site operational time
	 */
	public boolean checkOperationalTime(long givenTime , Long siteId, boolean checkForHoliday) throws Exception 	
	{
		// The day is taken from givenTime in the default time zone.
		GregorianCalendar cl = (GregorianCalendar) Calendar.getInstance(Locale.US);
		cl.setTimeInMillis(givenTime);	
		// A null site falls back to the default site's hours.
		if(siteId == null){
			siteId = ServiceDeskUtil.getInstance().getDefaultSiteId();
		}
		// A non-working day returns false without reading that day's hours.
		if( WorkOrderTimerUtil.getInstance().isWorkingDay(cl, siteId, false, !checkForHoliday, false) )
		{
			HashMap dayDetails = OperationalHourUtil.getInstance().getDayOperationalHoursInMs(OperationalHourUtil.getInstance().getOperData(siteId), cl);    
			Long startTime = (Long) dayDetails.get("dayStartTime");		
			Long endTime = (Long) dayDetails.get("dayClosureTime");		
			Long breakStartTime = (Long) dayDetails.get("breakStartTime");			
			Long breakEndTime = (Long) dayDetails.get("breakEndTime");		
			Boolean isBreakAvailable = (Boolean) dayDetails.get("isBreakAvailable");	
			
			// Both ends of the day's hours count as open, so a time exactly at opening or closing
			// passes.
			if ( startTime <= givenTime && givenTime <= endTime )
			{
				// A time inside the break returns false even though it lies within the day's
				// hours.
				if(!isBreakAvailable || (isBreakAvailable && ( !OperationalHourUtil.getInstance().isTimeFallsInBreakHrs(givenTime, breakStartTime, breakEndTime)))){
					return true;
				}	
			}
		}
		return false;
	}

	/**
	 * The month is 1-based. True is returned only for the day and month pairs checked below.
	 */
	public static boolean check4PreviousDay(int day , int month , int year)
	{
		// The calendar is used only for isLeapYear, which depends on the year argument alone.
		GregorianCalendar grC = new GregorianCalendar( day , month-1 , year );

		//Calendar UI gives month from 1 - 12
		//But GregorianCalendar is 0 Based , that is 0-11 mean January to December
		// so we need to deduct 1 on month .
		if ( month == 1 && day == 1 ){
			return true;
		}
		if ( month == 2 && day == 1 ){
			return true;
		}
		if ( month == 2 && day == 28 && !(grC.isLeapYear(year)) ){

			//If month is February and day is 28 and if its NOT Leap Year
			return true;
		}
		if ( month == 2 && day == 29 && ( grC.isLeapYear(year) ))
		{

			//If month is February and day is 29 and if its Leap Year
			return true;
		}
		if ( month == 4 && day == 30 )
		{
			return true;
		}
		if ( month == 5 && day == 31 )
		{
			return true;
		}
		if ( month == 6 && day == 30 )
		{
			return true;
		}
		if ( month == 7 && day == 31 )
		{
			return true;
		}
		if ( month == 8 && day == 31 )
		{
			return true;
		}
		if ( month == 9 && day == 30 )
		{
			return true;
		}
		if ( month == 10 && day == 31 )
		{
			return true;
		}
		if ( month == 11 && day == 30 )
		{
			return true;
		}
		if ( month == 12 && day == 31 )
		{
			return true;
		}
		return false;
	}

	//this method will take long time  i.e.time in ms as argument and outputs String  in format Hrs min 
	public static String getDisplayTime ( long time ) {
		
		logger.log(Level.FINE," getDisplayTime : time {0} " , time);
		final long millifactor = 1000;
		final long minfactor = 60;

		long sec , min , hrTime=0;

		// Integer division drops leftover seconds and milliseconds, e.g. 5,430,000 ms gives 5430
		// sec, then 90 min, shown as "1hrs 30min".
		sec = time / millifactor;
		min = sec/minfactor;

		logger.log(Level.FINE," time : {0} sec : {1}  min : {2}" , new Object []{ time , sec , min });

		// Hours have no upper limit and are never split into days, so 25 hours shows as "25hrs
		// 0min".
		while ( min >= 60) {
			logger.log(Level.FINE," inside min");

			hrTime = hrTime + 1;
			min = min - 60;

			logger.log(Level.FINE," hrTime :  {0} min : {1}" , new Object []{hrTime,min});

		}
		String timeStr =  hrTime+"hrs "+min+"min" ;
		logger.log(Level.FINE," getDisplayTime : {0} " , timeStr);

		return timeStr;
	}

	/**
	* Computes the time in milliseconds spent on the request from creation till completed time,
	* delegating to WorkOrderTimerUtil.
	* @param createdTime Time Request Created (in milliseconds)
	* @param completedTime Time Request Completed (in milliseconds)
	* @param woID Workorder ID
	* @param siteId SiteID
	* @param slaID SLA ID
	* @return Total Time in milliseconds
	* @throws Exception
	*/

	public long getTimeSpentOnReq(long createdTime , long completedTime , Long woID, Long siteId,Long slaID ) throws Exception
	{
		return WorkOrderTimerUtil.getInstance().getTimeSpentOnReq(createdTime, completedTime, woID, siteId,slaID);  
	}

	public boolean is24X7WorkHour(Long slaId, Long siteId) {
		try {
			HashMap operHours = new HashMap();
			if(siteId == null || "null".equals(siteId)) {
				operHours = OperationalHourUtil.getInstance().getOperData(ServiceDeskUtil.getInstance().getDefaultSiteId());
			}
			else {
				operHours = OperationalHourUtil.getInstance().getOperData(siteId);
			}
			// A failure while reading the hours makes the result false.
			return is24X7WorkHour(slaId, operHours);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception determining 24x7 work hour", e);
		}
		return false;
	}

	public boolean is24X7WorkHour(Long slaId, HashMap operHours) {
		boolean result = false;
		try {
			DataObject slaDefDO= getSLAInformation(slaId);
			if(slaDefDO!=null){
				Row slaDefRow = slaDefDO.getFirstRow("SLADefinition");
				// When SLA data exists, its OVERRIDEOH flag alone decides, and the site hours are
				// not consulted.
				result = (Boolean)slaDefRow.get("OVERRIDEOH");
			} else {
				OperationalHourUtil opUtil = OperationalHourUtil.getInstance();
				result = opUtil.checkIs24X7Site(operHours, null);
			}
		} catch (Exception e) {
			// Any failure, including a missing OVERRIDEOH value, is reported as not 24x7.
			logger.log(Level.SEVERE, "Exception determining 24x7 work hour", e);
			result = false;
		}
		return result;
	}

	public Hashtable getTechAndReqNames() throws Exception{
		Hashtable hash = null;
		List tableNames = new ArrayList();
		tableNames.add("AaaUser");
		// The cache entry is tied to the AaaUser table, and a null result means the map must be
		// rebuilt.
		hash = (Hashtable)CacheManager.getCacheRepository().getFromCache("TECH_REQ_NAMES",tableNames,true);
		if(hash == null){
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaUser"));
			sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
			sql.addJoin(new Join("AaaUser","SDUser", new String[] { "USER_ID" }, new String[] { "USERID" } , 2));
			// Only ACTIVE service desk users are kept, further narrowed by the MDH user criteria.
			Criteria cri = new Criteria(Column.getColumn("SDUser", "STATUS") , "ACTIVE" ,0);
			cri = cri.and(MDHSettings.getInstance().getUserCriteria("AaaUser"));							
			sql.setCriteria(cri);
			DataObject dataObject = rUtil.get(sql);
			Row row = null;
			Iterator iter = dataObject.getRows("AaaUser");
			hash = new Hashtable();
			while(iter.hasNext())
			{
				row = (Row)iter.next();
				// Hashtable rejects nulls, so a user with no FIRST_NAME throws here and nothing is
				// cached.
				hash.put(row.get("USER_ID"),row.get("FIRST_NAME"));
			}
			CacheManager.getCacheRepository().addToCache("TECH_REQ_NAMES",hash,tableNames);
		}
		logger.log(Level.FINE," getTechAndReqNames : {0}",hash);
		return hash;
	}

	public void getUpdatedData(DataObject input, DataObject output)throws Exception{
		getUpdatedData(input, output, (Map)null);
	}

	
	public void getUpdatedData(DataObject input, DataObject output, Long qID)throws Exception{
		Map<String, Object> details = new HashMap<>(1);
		details.put("group", qID);
		// The queue ID is passed under the key "group".
		getUpdatedData(input, output, details);
	}

	/**
	 * Turns the pending operations in input into WorkOrderHistoryDiff rows in output, one per
	 * changed column worth recording. It may rewrite the DESC_HTML_FILE_MISSING entry of
	 * extraDetails.
	 */
	public void getUpdatedData(DataObject input,DataObject output, Map<String,Object> extraDetails)throws Exception
	{
		logger.log(Level.FINE,"Input DO : {0}",input);
		List actionList=input.getOperations();
		int length=actionList.size();
		ActionInfo ai=null;
		
		Boolean descUpdated = false, resUpdated = false;
		boolean check=false;
		// A queue removal is detected from the text form of each action. The scan stops at the
		// first action starting with "<DELETE><WorkOrder_Queue_PK".
		for(int i=0;i<length;i++)
		{
		    String listvalue=actionList.get(i).toString();
		    check=listvalue.startsWith("<DELETE><WorkOrder_Queue_PK");
		    if(check)
		    {
		     break;
		    }
		}
		if(check == true)
		{
		  //make an entry in WorkOrderHistoryDiff Table with CURRENT_VALUE==null
			Long qID = null;
			 if(extraDetails != null)
			 {
			   qID = (Long)extraDetails.get("group");
			 }
			 // The queue removal is recorded with a null current value. The previous value comes
			 // from the "group" entry when the caller supplies it. Otherwise it is read back from
			 // history, which needs a WorkOrderHistory row already in output.
			 if(qID != null) {
				 Row updatedRow=new Row("WorkOrderHistoryDiff");
				 updatedRow.set("COLUMNNAME","QUEUEID");
				 updatedRow.set("PREV_VALUE",qID.toString());
				 updatedRow.set("CURRENT_VALUE",null);
				 output.addRow(updatedRow);
			 }
			 else {
				 Row row = output.getRow("WorkOrderHistory");
				 Long woID = (Long)(row.get("WORKORDERID"));
				 
				 //latest QUEUEID history diff entry of this request
				 String join1 = "WorkOrderHistory";
				 String join2 = "WorkOrderHistoryDiff";
				 SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(join1));
				 Join joinn = new Join(join1, join2, new String[] { "HISTORYID" }, new String[] { "HISTORYID" }, 2);
				 sql.addJoin(joinn);
				 Column col1 = Column.getColumn(join2,"HISTORYDIFFID");
				 // The highest HISTORYDIFFID among this work order's QUEUEID diffs is the most
				 // recent queue change. The loop below keeps the last value returned.
				 col1 = col1.maximum();
				 col1.setColumnName("HISTORYDIFFID");
				 col1.setColumnAlias("HISTORYDIFFID");
				 col1.setTableAlias("WORKORDERHISTORYDIFF");
				 sql.addSelectColumn(col1);
				 sql.setCriteria((new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"),woID,0)).and(new Criteria(Column.getColumn("WorkOrderHistoryDiff", "COLUMNNAME"), "QUEUEID", 0)));
				 
				 RelationalAPI relapi = RelationalAPI.getInstance();
				 Connection conn = null;
				 Statement stmt = null;
				 ResultSet rs = null;
				 String query = "";
				 String tmp = null;			
				 try
				 {
				     conn = DBUtilities.getInstance().getConnection("Update Workorder");
				     MDHSettings.getInstance().updateHelpdeskCriteria(sql);
				     stmt = conn.createStatement();
				     query = relapi.getSelectSQL(sql);
				     rs = stmt.executeQuery(query);
				     while(rs.next())
				     {
				         tmp = rs.getString(1);
				     }
				 } 
				 catch(Exception e)
				 {
				     e.printStackTrace();
				 }
				 finally
				 {
				     DBUtilities.closeQuietly(rs);
				     DBUtilities.closeQuietly(stmt);
				     DBUtilities.closeQuietly(conn);
				 }
				//set PrevValue CurrentValue Entry
		 		String currentV = (String)DBUtilities.getInstance().getResultObject("WorkOrderHistoryDiff", new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYDIFFID"), tmp, 0), "CURRENT_VALUE");
				Row updatedRow=new Row("WorkOrderHistoryDiff");		 		
		 		updatedRow.set("COLUMNNAME","QUEUEID");
		 		updatedRow.set("PREV_VALUE",currentV);
		 		updatedRow.set("CURRENT_VALUE",null);
		 		output.addRow(updatedRow);
		 	}
		}
		for(int i=0;i<length;i++)
		{
			ai=(ActionInfo)actionList.get(i);
			Row row=ai.getValue();
			Row updatedRow=null;
			List changedIndices=row.getChangedColumnIndices();
			List columnList=row.getColumns();
			// WorkOrder_Queue rows with operation code 3 get no per-column diffs here.
			if((3!=ai.getOperation())||(!row.getTableName().equals("WorkOrder_Queue")))
			{
				if(changedIndices!=null)
				{
					Integer changedColumn=null;
					int length1=changedIndices.size();
					for(int j=0;j<length1;j++)
					{
						Object currentValue=null;
						Object oldValue=null;
						changedColumn =(Integer)changedIndices.get(j);
						currentValue=row.get(changedColumn.intValue());
						oldValue = row.getOriginalValue(changedColumn.intValue());
						updatedRow=new Row("WorkOrderHistoryDiff");
						// Changed column indices are 1-based but the column list is 0-based, so
						// one is subtracted before the lookup.
						String colName=(String)columnList.get(changedColumn.intValue()-1);
						if((row.getTableName().equals("WorkOrder")&&colName.equals("DESCRIPTION")))
						{
							continue;
						}
						else if((row.getTableName().equals("WorkOrder_Queue")&&colName.equals("CREATEDTIME")))
						{
							continue;
						}
						else if (row.getTableName().equals("WorkOrderStates")&& colName.equals("LAST_TECH_UPDATE"))
						{
							continue;
						}
						else if (row.getTableName().equals("ONHOLDSCHEDULER") || colName.equals("WORKORDERID")){
							continue;
						}
						else if(colName.equals("CANCEL_REQUESTED_BY") || colName.equals("CANCEL_REQUESTED_TIME")){
							continue;
						}
						else if(row.getTableName().equals("WorkOrderToDescription")&& colName.equals("FULLDESCRIPTION"))
						{
							// The description lives in attachment files. When an attachment id is
							// present, the file contents replace the column values for comparison.
							// If the read fails, the column value is kept.
							Long newAttachmentId=row.getLong("ATTACHMENTID");
							Long oldAttachmentId=(Long)row.getOriginalValue("ATTACHMENTID");
							if(oldAttachmentId!=null)
							{
								try{
									oldValue=AttachmentUtil.getInstance().readDescriptionAsAttachment(oldAttachmentId);
								}catch(IOException e){logger.log(Level.SEVERE, "Old Description file not found");}
							}
							if(newAttachmentId!=null)
							{
								try{
									currentValue=AttachmentUtil.getInstance().readDescriptionAsAttachment(newAttachmentId);
									
								}catch(IOException e){logger.log(Level.SEVERE, "New Description file not found");}
							}
							// String.valueOf turns null into "null", so two nulls compare equal
							// and produce no entry. When the text differs, both sides are stored
							// as a marker and descUpdated is set.
							if(String.valueOf(oldValue).equals(String.valueOf(currentValue)))
							{
								continue;
							}
							else
							{
								(descUpdated) = true;
								currentValue="#History_In_File#";
								oldValue="#History_In_File#";
							}
						}
						
						if(row.getTableName().equals("RequestResolution") && colName.equals("RESOLUTION"))
						{
							// Nulls become "" so the toString comparison below cannot fail on a
							// missing resolution.
							if(oldValue == null)
							{
								oldValue="";
							}
							if(currentValue == null)
							{
								currentValue = "";
							}
							Long newAttachmentId=row.getLong("ATTACHMENTID");
							Long oldAttachmentId=(Long)row.getOriginalValue("ATTACHMENTID");
							
							if(oldAttachmentId!=null)
							{
								try{
									oldValue=AttachmentUtil.getInstance().readDescriptionAsAttachment(oldAttachmentId);

								}catch(IOException e){logger.log(Level.SEVERE, "Old Resolution file not found");}
							}
							if(newAttachmentId!=null)
							{
								try{
									currentValue=AttachmentUtil.getInstance().readDescriptionAsAttachment(newAttachmentId);
								}catch(Exception e){logger.log(Level.SEVERE, "New Resolution file not found");}
							}						
							if(oldValue.toString().equals(currentValue.toString()))
							{
								continue;
							}
							else 
							{
								(resUpdated) = true;
								currentValue="#History_In_File#";
								oldValue="#History_In_File#";
							}	
						}
						
						// Attachment ids are not recorded separately, since their content change
						// was handled above.
						if((row.getTableName().equals("WorkOrderToDescription")&&colName.equals("ATTACHMENTID")))
						{
							continue;
						}
						else if((row.getTableName().equals("RequestResolution") && (colName.equals("ATTACHMENTID")||colName.equals("LASTUPDATEDTIME"))))
						{
							continue;
						}
						
						else if(row.getTableName().equals("WorkOrderToAsset"))
						{
							continue;
						}
						else if((row.getTableName().equals("WorkOrder")) && colName.equals("ASSETID"))
						{
							continue;
						}
						else if(row.getTableName().equals("SpaceToWorkOrderMapping")){
							continue;
						}
						else if((row.getTableName().equals("WorkOrder")) && colName.equals("SPACEID"))
						{
							continue;
						}
						else if(row.getTableName().equals("WO_Resources")) {
							continue;
						}
						else if (row.getTableName().equals("ResourcesQAMapping")) {
							continue;
						}
						else if (row.getTableName().equals("WO_MarkTechnician") && colName.equals("TECHID"))
						{
							continue;
						}
						else if((row.getTableName().equals("RequestResolver")) && (colName.equals("TECHNICIANID")||"REQUESTID".equals(colName)))
						{
							continue;
						}
						else if(row.getTableName().equals("RequestResolution") && ( colName.equals("LASTUPDATEDTIME")||"REQUESTID".equals(colName)||colName.equals("ATTACHMENTID")))
						{
							continue;
						}
						else if(row.getTableName().equals("WorkOrder") && (colName.equals("COMPLETEDTIME")||colName.equals("RESOLVEDTIME")||colName.equals("TIMESPENTONREQ")))
						{
							continue;
						}
						else if(row.getTableName().equals("WorkOrderStates") && colName.equals("CLOSEACCEPTED"))
						{
							continue;
						}
						else if(row.getTableName().equals("WorkOrderStates") && (colName.equals("SLAVIOLATEDTECHNICIAN")||colName.equals("SLAVIOLATEDGROUP")))
						{
							continue;
						}
						else if(row.getTableName().equals("WorkOrderStates") && (colName.equals("FRSLAVIOLATEDTECHNICIAN")||colName.equals("FRSLAVIOLATEDGROUP")))
						{
							continue;
						}
						else if(row.getTableName().equals("WorkOrderStates") && (colName.equals("CLOSE_COMMENTS")))
						{
							continue;
						}
						else if(row.getTableName().equals("WorkOrder") && (colName.equals("AUTOCLOSETIME")))
						{
							continue;
						}
						else if(row.getTableName().equals("WorkOrderToLifecycle") && (colName.equals("CURRENT_TRANSITION_ID")))
						{
							continue;
						}
						// On-hold changes are not recorded when the same operation sets the status
						// to Resolved.
						if(row.getTableName().equals("RequestOnHold") && input.containsTable("WorkOrderStates")){
							Long statusID = (Long)input.getFirstValue("WorkOrderStates", "STATUSID");
							
							if( HdServiceDeskUtil.getInstance().getStatusID("Resolved").equals(statusID)){
								continue;
							}
							
						}
						if((row.getTableName().equals("WorkOrder")&&colName.equals("HASRESOLUTIONATTACHMENT")))
						{
							continue;
						}
						else if((row.getTableName().equals("WorkOrderStates")&&colName.equals("EDITORID")))
						{
							continue;
						}
						else if(row.getTableName().equals("WorkOrderToLifecycle") && colName.equals("LIFECYCLEID"))
						{
							// Lifecycle ids are recorded as names. An id with no name maps to
							// null.
							HashMap<Long,String> nameIdMap = RequestLifeCycleUtil.getInstance().getLifeCycleNames(new Long[] {(Long)oldValue,(Long)currentValue});
							oldValue = nameIdMap.get(oldValue);
							currentValue = nameIdMap.get(currentValue);
						}
						else if(row.getTableName().equals("WorkOrder") && colName.equals("RECOMMEND_TEMPLATEID"))
						{
							continue;
						}
						if(colName.equals("SERVICESLA_ASSOCIATION"))
						{
							continue;
						}
						else if(row.getTableName().equals("WO_Group_OLA_Info"))
						{
							continue;
						}
						else if(row.getTableName().equals("WorkOrder") && (colName.equals("OLAID")||colName.equals("REOPENEDTIME")||colName.equals("ACTUAL_SLA_RESOLUTION_TIME")||colName.equals("ACTUAL_SLA_RESPONSE_TIME")||colName.equals("TOTALUNASSIGNEDTIME")||colName.equals("AGEAFTERVIOLATION")||colName.equals("ONHOLDTIME")||colName.equals("AGEAFTERSLARESPONSEVIOLATION")))
						{
							continue;
						}
						else
						{
							boolean isEncrypted = false;
							// For UDF columns, values are converted to display form and the column
							// name is replaced by its alias. UDF_DATE values are epoch
							// milliseconds. UDF_DOUBLE values follow the global number format.
							if(colName.indexOf("UDF")>=0)
							{
								String tableName=row.getOriginalTableName();
								DataObject udfDO=ServiceDeskUtil.getInstance().getUDFDO(tableName);
								Criteria crit=new Criteria(Column.getColumn("ColumnAliases","COLUMNNAME"),colName,0);
								if(colName.indexOf("UDF_DATE")>=0) //convert to the time format shown in history
								{
									if(oldValue!=null)
									{
										oldValue=ServiceDeskUtil.getTimeAsString(null,new Long(oldValue.toString()),"-","EEE, MMM d HH:mm:ss z yyyy");
									}
									if(currentValue!=null)
									{
										currentValue=ServiceDeskUtil.getTimeAsString(null,new Long(currentValue.toString()),"-","EEE, MMM d HH:mm:ss z yyyy");
									}
								}
								if(colName.indexOf("UDF_DOUBLE")>=0) //convert to the configured number format
								{
									if(oldValue!=null)
									{
										oldValue=CommonUtil.getDoubleAsStringBasedOnGlobalConfig(Double.valueOf(oldValue.toString()));
									}
									if(currentValue!=null)
									{
										currentValue=CommonUtil.getDoubleAsStringBasedOnGlobalConfig(Double.valueOf(currentValue.toString()));
									}
								}
								// The alias lookup must stay after the UDF_DATE and UDF_DOUBLE
								// checks, because those checks test the raw column name that this
								// line replaces.
								colName=(String)udfDO.getValue("ColumnAliases","ALIASNAME",crit);
								isEncrypted = (Boolean)udfDO.getValue("ColumnAliases","IS_ENCRYPTED",crit);
							}

							APIRequest apiRequest = APIContext.getAPIRequest();
							WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);

							// The ISFCR flag change is not recorded when the API request comes
							// from a request reply.
							if(row.getTableName().equals("WorkOrderStates") && colName.equals("ISFCR") && woTransObj.getIsFromReqReply()){
								continue;
							}
							else if(colName.equals("APPR_STATUSID") || ((oldValue == null || oldValue == "") && (currentValue == null || currentValue == ""))){
								continue;
							}

							updatedRow.set("COLUMNNAME",colName);

							// Encrypted UDFs and EMAIL_CC go to the encrypted value columns
							// instead of the plain ones.
							if(isEncrypted || colName.equals("EMAIL_CC"))
							{
								updatedRow.set("PREV_ENCRYPTED_VALUE",oldValue==null?null:oldValue.toString());
								updatedRow.set("CURRENT_ENCRYPTED_VALUE",currentValue==null?null:currentValue.toString());
							}
							else {
								updatedRow.set("PREV_VALUE",oldValue==null?null:oldValue.toString());
								updatedRow.set("CURRENT_VALUE",currentValue==null?null:currentValue.toString());
							}
							output.addRow(updatedRow);
							// The SLA update comment is added as its own diff row right after the
							// SLAID diff.
							if(colName.equals("SLAID") && extraDetails != null && extraDetails.containsKey("sla_update_comments")){
								String slaUpdateComments=(String)extraDetails.get("sla_update_comments");
								Row woHistoryDiffRow=new Row("WorkOrderHistoryDiff");					
								woHistoryDiffRow.set("COLUMNNAME","sla_update_comments");
								woHistoryDiffRow.set("CURRENT_VALUE",slaUpdateComments);
								output.addRow(woHistoryDiffRow);
							}
						}
					}
				}
			}
		}
		// On input this key holds a HashSet of field names such as "description" and "content".
		// When a matching file was missing for an updated field, it is replaced by a String:
		// DESCRIPTION_RESOLUTION, DESCRIPTION or RESOLUTION. If nothing matches, the set is left
		// as it was.
		if(extraDetails != null && extraDetails.containsKey("DESC_HTML_FILE_MISSING") && (descUpdated || resUpdated))
		{
			HashSet<String> fields = (HashSet<String>)extraDetails.get("DESC_HTML_FILE_MISSING");
			Boolean isDescFileMissed = fields.contains("description");
			Boolean isResFileMissed =  fields.contains("content");

			if(descUpdated && resUpdated && isDescFileMissed && isResFileMissed){
				extraDetails.put("DESC_HTML_FILE_MISSING", "DESCRIPTION_RESOLUTION");
			}
			else if(descUpdated && isDescFileMissed)
			{
				extraDetails.put("DESC_HTML_FILE_MISSING","DESCRIPTION");
			}
			else if(resUpdated && isResFileMissed)
			{
				extraDetails.put("DESC_HTML_FILE_MISSING", "RESOLUTION");
			}
		}
	}

	/**
	 * Writes space association history for a work order. Null arrays count as empty. If every
	 * space was removed, only a SPACE_SET_TO_NULL history row is written, with no diff. Otherwise
	 * at most two history rows are written, each with a SPACEID diff. For example, old {1,2} and
	 * new {2,3} give SPACE_ASSOCIATED "3" and SPACE_DETACHED "1". When both lists are empty,
	 * nothing is written.
	 */
	public void updateHistory4WOToSpace(Long[] newSpaces, Long[] oldSpaces, Long woID, Long userID, DataObject historyDO) throws Exception {
		ArrayList<Long> newList = new ArrayList<Long>();
		ArrayList<Long> oldList = new ArrayList<Long>();
		if (newSpaces != null) {
			for (Long nl : newSpaces) {
				newList.add(nl);
			}
		} else {newSpaces = new Long[]{};}
		if (oldSpaces != null) {
			for (Long ol : oldSpaces) {
				oldList.add(ol);
			}
		} else {oldSpaces = new Long[]{};}

		// One timestamp is shared by every history row written in this call.
		Long timeStamp = new Long(System.currentTimeMillis());

		if (oldSpaces.length > 0 && newSpaces.length == 0) {
			Row history4None = new Row("WorkOrderHistory");
			history4None.set("WORKORDERID", woID);
			history4None.set("OPERATIONOWNERID", userID);
			history4None.set("OPERATIONTIME", timeStamp);
			history4None.set("OPERATION", "SPACE_SET_TO_NULL");
			historyDO.addRow(history4None);
		} else {
			Row history4Add, history4Del;
			Row updatedRow;
			String addedSpaces = "", deletedSpaces = "";
			for (Long term : newList) {
				if (!oldList.contains(term)) {addedSpaces += term.toString() + ",";}
			}
			if (addedSpaces.length() > 0) {
				// Drops the trailing comma, so "3,4," becomes "3,4".
				addedSpaces = addedSpaces.substring(0, addedSpaces.length() - 1);
				history4Add = new Row("WorkOrderHistory");
				history4Add.set("WORKORDERID", woID);
				history4Add.set("OPERATIONOWNERID", userID);
				history4Add.set("OPERATIONTIME", timeStamp);
				history4Add.set("OPERATION", "SPACE_ASSOCIATED");
				historyDO.addRow(history4Add);
				updatedRow = new Row("WorkOrderHistoryDiff");
				// The diff takes its HISTORYID from the history row just added, which ties the two
				// rows together.
				updatedRow.set("HISTORYID", history4Add.get("HISTORYID"));
				updatedRow.set("COLUMNNAME", "SPACEID");
				updatedRow.set("CURRENT_VALUE", addedSpaces);
				historyDO.addRow(updatedRow);
			}
			for (Long term : oldList) {
				if (!newList.contains(term)) {deletedSpaces += term.toString() + ",";}
			}
			if (deletedSpaces.length() > 0) {
				deletedSpaces = deletedSpaces.substring(0, deletedSpaces.length() - 1);
				history4Del = new Row("WorkOrderHistory");
				history4Del.set("WORKORDERID", woID);
				history4Del.set("OPERATIONOWNERID", userID);
				history4Del.set("OPERATIONTIME", timeStamp);
				history4Del.set("OPERATION", "SPACE_DETACHED");
				historyDO.addRow(history4Del);
				updatedRow = new Row("WorkOrderHistoryDiff");
				updatedRow.set("HISTORYID", history4Del.get("HISTORYID"));
				updatedRow.set("COLUMNNAME", "SPACEID");
				updatedRow.set("CURRENT_VALUE", deletedSpaces);
				historyDO.addRow(updatedRow);
			}
		}
	}

	/**
	 * Delegates to the overload with null as the leading argument.
	 */
	public boolean requestHoldOperation(DataObject woDO, String operation, HttpServletRequest request, String stat) throws Exception {
		return requestHoldOperation(null, woDO, operation, request, stat);
	}

	
public boolean requestHoldOperation(Long workID, DataObject woDO, String operation, HttpServletRequest request, String stat) throws Exception
	{
		logger.log(Level.FINE," Start of requestHoldOperation Status={0}"  ,stat);
		Long woID = null;
		boolean result = false;
		boolean isStatusMand= false;
		try
		{
			// The literal "Status" asks for the default status: Open for unhold, Onhold for
			// anything else.
			if(stat!=null && stat.equals("Status"))
			{
				if(operation!=null&& operation.equals("unhold"))
					stat= sdUtil.getStatusID("Open").toString();
				else	
					stat= sdUtil.getStatusID("Onhold").toString();
			}
			String statusChangeCommentMand = GlobalConfigUtil.getInstance().getGlobalConfigValue("mandatory","StatusChangeReason");
			if(statusChangeCommentMand != null && "true".equals(statusChangeCommentMand)){
			   isStatusMand = true;
			}
			if( !woDO.isEmpty() && woDO.containsTable("WorkOrder"))
			{
				
			    	Row woRow = null ;
				Row wosRow = null;
				// Without workID, the first WorkOrder and WorkOrderStates rows of woDO are used.
				// With it, the rows for that id are used.
				if(workID==null)
				{
				woRow = woDO.getRow("WorkOrder");
				wosRow= woDO.getRow("WorkOrderStates");
				}
				else
				{
					Criteria cr1 = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), (Object) workID, 0);
					Criteria cr2 = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), (Object) workID, 0);
                   	woRow = woDO.getRow("WorkOrder",cr1);
                	wosRow = woDO.getRow("WorkOrderStates",cr2);
				}
                      	
				// These unboxings throw NullPointerException when a column is null. The catch
				// below logs it and rethrows.
				boolean isOD = (Boolean) wosRow.get("ISOVERDUE");
				boolean isFrOD = (Boolean) wosRow.get("IS_FR_OVERDUE");
				boolean isCatalogTemplate = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
				long dueByT = (Long) woRow.get("DUEBYTIME");
				Long siteId = (Long) woRow.get("SITEID"); 
        	
				if( dueByT <= 0 )
				{
						// no due-by time: the hold is treated as starting after overdue
					isOD = true;
				}
            	
            	
				Long prevCompletedTime = (Long) woRow.get("COMPLETEDTIME");
				String prevStatusID = null;
            	
				if ( wosRow.get("STATUSID") != null )
				{
					prevStatusID = ((Long)wosRow.get("STATUSID")).toString();
				}
            	
      	        // When the target status is Resolved, the unhold branch is forced. Resolving an
      	        // on-hold request therefore closes its open hold record instead of opening a new
      	        // one.
      	        if( stat != null && stat.equals(sdUtil.getStatusID("Resolved").toString()) )
				{
      	        	operation="unhold";
				}
				// operation must be non-null here unless stat was Resolved.
				if ( operation.equals("hold"))
				{
					logger.log(Level.FINE, "requestHoldOperation >>>  operation hold  started ###" );
					result = true;
					boolean isOnholdRowExist=false;
					if(woRow.get("WORKORDERID") instanceof Long)
					{
						Criteria reqHoldCr = new Criteria(Column.getColumn("RequestOnHold", "WORKORDERID"),woRow.get("WORKORDERID"), 0);
						// An ENDTIME of 0 marks a hold that is still open. While one exists for
						// this request, the method returns false and leaves the status unchanged.
						reqHoldCr = reqHoldCr.and(new Criteria(Column.getColumn("RequestOnHold", "ENDTIME"),(Object)new Long(0), 0));
						isOnholdRowExist=(!DataAccessUtil.getInstance().get("RequestOnHold", reqHoldCr).isEmpty());
					}
					if(isOnholdRowExist)
					{
						return false;
					}
					
					Row reqHoldRow = new Row("RequestOnHold");
					reqHoldRow.set("WORKORDERID",woRow.get("WORKORDERID"));

					// When the previous status was neither pending nor Resolved, the hold is
					// backdated to the request's COMPLETEDTIME. Otherwise it starts now.
					if( prevStatusID != null && !sdUtil.getIsPending(new Long(prevStatusID)) && !prevStatusID.equals(sdUtil.getStatusID("Resolved").toString())  )
					{
						reqHoldRow.set("STARTTIME",(Object)prevCompletedTime);
					}
					else
					{
						reqHoldRow.set("STARTTIME",(Object)new Long(System.currentTimeMillis()));
					}
					// A hold flagged ISAFTEROVERDUE never shifts the due times on unhold. This
					// includes a request with no due-by time, which is flagged through the check
					// above.
					if( isOD )
					{
						reqHoldRow.set("ISAFTEROVERDUE",(Object)true);
					}
										
					DataObject reqHoldDO = ResourcesUtil.getInstance().constructDataObject();
					reqHoldDO.addRow(reqHoldRow);
					woDO.addRow(reqHoldRow);
            	
					// stat must parse as a Long status id, or NumberFormatException is thrown.
					wosRow.set("STATUSID",(Object)new Long(stat ));
					if(isStatusMand && request!=null && request.getParameter("desc")!=null)
					{
						addStatusCommentInfo(request.getParameter("desc").toString());
					}
					woDO.updateRow(wosRow);
            	
				}
				else if(operation.equals("unhold"))
				{
            	
					woID = (Long)woRow.get("WORKORDERID");
            	
					Long slaID = (Long)woRow.get("SLAID");
					HashMap slaDetails =WorkOrderTimerUtil.getInstance().getSLADetails(slaID, siteId, "SLA",null, isCatalogTemplate);
					boolean isOverRideOH = false;  
                    		boolean isOverRideHolidays = false;  
                    		boolean isOverRideWeekends = false;
					// Without SLA details, all three overrides stay false, so only operational
					// hours count.
					if(slaDetails !=null){
						isOverRideOH = (Boolean)slaDetails.get("IS24HourSLA");
						isOverRideHolidays = (Boolean)slaDetails.get("ISHolidayEnableSLA");  
						isOverRideWeekends = (Boolean)slaDetails.get("ISWeekendEnableSLA");
					}
					TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
					HashMap operationalDetails = null;
					logger.log(Level.FINE, "requestHoldOperation >>> UnHold operation starting #### for workorder: {0} slaID: {1}", new Object[]{woID,slaID} );
					result = true;
					SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RequestOnHold"));
        	                        sq.addSelectColumn(Column.getColumn("RequestOnHold", "*"));
                                	// The rows are sorted ascending by HOLDID, so getFirstRow
                                	// returns the oldest open hold. Its STARTTIME is the one used
                                	// for the working delta.
                                	SortColumn sc = new SortColumn(Column.getColumn("RequestOnHold", "HOLDID"), true);
                                	sq.addSortColumn(sc);
					Criteria reqHoldCr = new Criteria(Column.getColumn("RequestOnHold", "WORKORDERID"), woID,  0);
					reqHoldCr = reqHoldCr.and(new Criteria(Column.getColumn("RequestOnHold", "ENDTIME"), new Long(0), 0));
                     
					sq.setCriteria(reqHoldCr);
					logger.log(Level.FINE, "SQL is : {0}", RelationalAPI.getInstance().getSelectSQL(sq));
                         		DataObject reqHoldDO = DataAccessUtil.getInstance().get(sq);
				         
					Boolean AfterOD = null;
					long workingDelta = 0L;
					if( reqHoldDO.containsTable("RequestOnHold"))
					{
						int noRows = reqHoldDO.size("RequestOnHold");	
						Row reqHoldFirstRow = reqHoldDO.getFirstRow("RequestOnHold");
						AfterOD = (Boolean) reqHoldFirstRow.get("ISAFTEROVERDUE");
							
								
						long startTime = (Long) reqHoldFirstRow.get("STARTTIME");
						long endTime = System.currentTimeMillis();
						
						operationalDetails = WorkOrderTimerUtil.getInstance().getDayOperationalDetails(timeZone, startTime,
                        			isOverRideOH, siteId);
						
						// Only working time between hold start and now is counted. The 24-hour,
						// holiday and weekend overrides come from the request's SLA.
						workingDelta = WorkOrderTimerUtil.getInstance().getWorkingHoursDeltaTime(startTime, endTime, siteId,operationalDetails,
								isOverRideHolidays, isOverRideWeekends,isOverRideOH);
						
						reqHoldFirstRow.set("ENDTIME",(Object) new Long(endTime) );
						removeOnHoldSchedule(woID); //Removes onhold scheduler if exists
						reqHoldDO.updateRow(reqHoldFirstRow);
						logger.log(Level.FINE, "updated reqHoldDO :{0}", reqHoldDO);
							
						logger.log(Level.FINE, "workingDelta---> {0} <---AfterOverDue---> {1}",new Object[]{workingDelta,AfterOD});
						ResourcesUtil.getInstance().update(reqHoldDO);
						// This delete runs after the first row's ENDTIME has been set. The ENDTIME
						// = 0 criteria then matches only the other open rows, so the extra rows go
						// and the closed one stays. Running the delete before the update would
						// remove every hold row.
						if(noRows>1)
						{	
							logger.log(Level.FINE, "REQUESTONHOLD Delete Criteria is {0}", reqHoldCr);
							ResourcesUtil.getInstance().delete(reqHoldCr);
						}
					}
					Long oldStatus = (Long) getRequestValue("WorkOrderStates","STATUSID",woID,"WORKORDERID");
            	         	
					// Due times move only when all three hold: the hold did not start after
					// overdue, it spanned some working time, and either the new or the old status
					// is pending. oldStatus is read here, before STATUSID is set on wosRow below.
					if ( ((AfterOD == null) || (!AfterOD.booleanValue())) && ( workingDelta != 0) && (sdUtil.getIsPending(new Long(stat)) || sdUtil.getIsPending(oldStatus) ) )
					{
						Long dueByTime_Old = (Long) woRow.get("DUEBYTIME");
                        			Long resTime_Old = (Long) woRow.get("FR_DUETIME");
                        			Long respondedTime = (Long) woRow.get("RESPONDEDTIME");
                        			logger.log(Level.FINE, " dueByTime_Old {0}", dueByTime_Old);
                        			// DUEBYTIME shifts only when an SLA is set and a positive
                        			// due-by time exists.
                        			if( slaID != null && dueByTime_Old > 0 )
						{	
							woRow.set("DUEBYTIME",(Object) SLAUtil.getInstance().findTime(dueByTime_Old,workingDelta,siteId,isOverRideOH,isOverRideHolidays,isOverRideWeekends));
						}
						
						// The first-response due time shifts only when it is not overdue, is set,
						// and no response has been recorded yet (RESPONDEDTIME of 0).
						if (!isFrOD && resTime_Old > 0 && respondedTime == 0L )
						{
							woRow.set("FR_DUETIME",(Object) SLAUtil.getInstance().findTime(resTime_Old,workingDelta,siteId,isOverRideOH,isOverRideHolidays,isOverRideWeekends));
						}
					}
					if(isStatusMand && request!=null && request.getParameter("desc")!=null)
					{
						addStatusCommentInfo(request.getParameter("desc").toString());
					}
					wosRow.set("STATUSID",(Object)new Long(stat ));
					woDO.updateRow(woRow);
					woDO.updateRow(wosRow);
				}
				// This records the operation actually applied, which may have been switched to
				// unhold above.
				if(request != null )
					request.setAttribute("reqHold", operation);
			}
		}
		catch(Exception e)
		{
			// The exception is rethrown after logging, so callers get the exception rather than a
			// false result.
			result = false;
			logger.log(Level.SEVERE, "  Exception while trying to hold/unhold request ", e);
			throw e;
		}
		logger.log(Level.FINE, " End of requestHoldOperation " );
		return result;
	}

	/**
	 * Builds the history rows for an operation performed on a request, without a description.
	 */
	public DataObject createHistory(DataObject woDO, Long userID, String operation, Long ownerID)
	{
	    return createHistory(woDO, userID, operation, ownerID, null);
	}

	
	/**
	 * One history row is built per WorkOrderStates row. For ASSIGN, a diff row is added only when
	 * the owner changed. If any row's owner is unchanged, the whole call returns null. Any
	 * exception is logged and also yields null.
	 */
	public DataObject createHistory(DataObject woDO, Long userID, String operation, Long ownerID, String desc)
	{
		try
		{
			logger.log(Level.FINE,"operation: {0} ownerID: {1}", new Object[]{operation,ownerID});
			Boolean logHistory = true;
			Iterator it = woDO.getRows("WorkOrderStates");
			DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        	while(it.hasNext())
			{
				Row row = (Row) it.next();
				Row historyRow = new Row("WorkOrderHistory");
				historyRow.set("WORKORDERID", row.get("WORKORDERID"));
				historyRow.set("OPERATIONOWNERID", (Object) userID);
				historyRow.set("OPERATIONTIME", (Object) new Long( System.currentTimeMillis() ));
				historyRow.set("OPERATION",(Object) operation );
				historyRow.set("DESCRIPTION",desc == null ? null : desc);
				historyDO.addRow(historyRow);
				if( operation.equals("ASSIGN") )
				{
					Long oldOwner = (Long) row.getOriginalValue("OWNERID");
					logger.log(Level.FINE, "oldOwner == {0}", oldOwner);
					if (oldOwner == null || !oldOwner.equals(ownerID))
					{
						Row diffRow = new Row("WorkOrderHistoryDiff");
						diffRow.set("HISTORYID", historyRow.get("HISTORYID"));
						diffRow.set("COLUMNNAME",(Object) "OWNERID");
						diffRow.set("CURRENT_VALUE",(Object) ((ownerID == null) ? null : ownerID.toString()));
						diffRow.set("PREV_VALUE",(Object) ((oldOwner == null)?null:oldOwner.toString()));
						historyDO.addRow(diffRow);
					}
					else
					{
						logHistory = false;
               		}
				}
				// For CLOSE, COMPLETED and RESOLVED, CURRENT_VALUE is taken from ownerID, so it
				// must be non-null here. PREV_VALUE is the original STATUSID.
				if( operation.equals("CLOSE") || operation.equals("COMPLETED"))
				{
					Long statID =new Long(row.getOriginalValue("STATUSID").toString());
					
					Row closediffRow = new Row("WorkOrderHistoryDiff");
					closediffRow.set("HISTORYID", historyRow.get("HISTORYID"));
					closediffRow.set("COLUMNNAME",(Object) "STATUSID");
					closediffRow.set("CURRENT_VALUE",(Object) ownerID.toString());
					closediffRow.set("PREV_VALUE",(Object) statID.toString());
					historyDO.addRow(closediffRow);
				}
				if( operation.equals("RESOLVED"))
				{
					Long resstatID =new Long(row.getOriginalValue("STATUSID").toString());
					
					Row resdiffRow = new Row("WorkOrderHistoryDiff");
					resdiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
					resdiffRow.set("COLUMNNAME",(Object) "STATUSID");
					resdiffRow.set("CURRENT_VALUE",(Object) ownerID.toString());
					resdiffRow.set("PREV_VALUE",(Object) resstatID.toString());
					historyDO.addRow(resdiffRow);
				}
			}
			if(logHistory)
			{
				logger.log(Level.FINE, "History of Request Assignment is going to be logged {0}",historyDO);
			}
			else
			{
				logger.log(Level.FINE, "not logging history. assigned to same user");
				return null;
			}
			return historyDO;
			
		}
		catch(Exception ee)
		{
			logger.log(Level.SEVERE, " Exception while creating workorder history.", ee);
		}
		return null;
	}

	/**
	 * Returns true only when both ids are non-null and a Queue_Technician link exists. Lookup
	 * errors yield false.
	 */
	public boolean checkQueueTech(Long queueID,Long techID)
    	{
        	boolean check = false; 
        	try
        	{
			if(techID != null && queueID != null)
			{
				// check whether the technician belongs to the queue
				Criteria criteria = new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), (Object)queueID, 0);
				criteria = criteria.and(new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), (Object)techID, 0));
				DataObject dObj = DataAccessUtil.getInstance().get("Queue_Technician",criteria);
				if(dObj.containsTable("Queue_Technician"))
				{
					check =true;
				}
			}
        	}
        	catch(Exception e)
        	{
              logger.log(Level.SEVERE," Exception while trying checkQueueTech() ");
        	}
        	return check;
    	}

  // Find if criteria is for dataobject
  	public boolean matchesRule( DataObject dataObject,Criteria criteria )
        	throws Exception {
            if(criteria == null) {
                return true;
            }

            Criteria lc = criteria.getLeftCriteria();
            Criteria rc = criteria.getRightCriteria();

            if(lc == null && rc == null) {
                //QueueDefination System Subquery
                if (criteria.getColumn().getTableAlias().equals("WorkOrder_Queue") && criteria.getColumn().getColumnName().equals("QUEUEID") && criteria.getComparator() == 0) {
                     if(criteria.getValue() == null) {
                        return !dataObject.containsTable(criteria.getColumn().getTableAlias());
                     }
                }
                else if (criteria.getColumn().getTableAlias().equals("DepartmentDefinition") && criteria.getColumn().getColumnName().equals("DEPTNAME") && criteria.getValue() == null ) {
                      Row deptRow = dataObject.getRow("DepartmentDefinition");
                      String deptName = (String)deptRow.get("DEPTNAME");
                      if(criteria.getComparator() == 0 ) {
                        return "None".equalsIgnoreCase(deptName);
                     }
                      else if(criteria.getComparator() == 1 ) {
                        return !"None".equalsIgnoreCase(deptName);
                     }
                }
                // When the value is a subquery, its own criteria replaces the outer one. No
                // criteria matches everything. A compound criteria goes to matches. A simple null
                // QUEUEID or QUEUENAME test checks whether its table is present. Any other case
                // falls through with the replaced criteria.
                if( (criteria.getColumn().getTableAlias().equals("WorkOrder_Queue") && criteria.getColumn().getColumnName().equals("QUEUEID"))||(criteria.getColumn().getTableAlias().equals("WorkOrder") && criteria.getColumn().getColumnName().equals("REQUESTERID")) ) {

                    Object value = criteria.getValue();
                    if(value != null && value instanceof DerivedColumn) {
                        DerivedColumn queueDefDerivedCol = (DerivedColumn)value;
                        SelectQueryImpl subQuery = (SelectQueryImpl)queueDefDerivedCol.getSubQuery();
                        if(subQuery != null) {
                            criteria = subQuery.getCriteria();
                            if(criteria == null) {
                                return true;
                            }
                            Criteria lcSubQuery = criteria.getLeftCriteria();
                            Criteria rcSubQuery = criteria.getRightCriteria();

                            if(lcSubQuery != null || rcSubQuery != null) {
                                return matches(dataObject, criteria);
                            }
                            else {
                                if (criteria.getValue() == null && ( criteria.getColumn().getColumnName().equals("QUEUEID") || criteria.getColumn().getColumnName().equals("QUEUENAME"))) {
                                    if(criteria.getComparator() == 0) {
                                        return !dataObject.containsTable(criteria.getColumn().getTableAlias());
                                    }
                                    else if(criteria.getComparator() == 1) {
                                        return dataObject.containsTable(criteria.getColumn().getTableAlias());
                                    }
                                }
                            }
                        }
                    }
                }
                //QueueDefination System Subquery
              String columnName = criteria.getColumn().getColumnName();
            	// TO_CC_BCC alone always matches. It only constrains when paired with
            	// RECIPIENT_EMAIL under AND.
            	if(columnName.equals("TO_CC_BCC"))
              {
                return true;
              }
              logger.log(Level.FINE, "  columnName: {0}", columnName);
			  String tableName = criteria.getColumn().getTableAlias();
				// On DataAccessException, the criteria is rebuilt from its string form when it has
				// a value, then tried once more. A second failure propagates.
				try
				{
				  return isTableRowPresentForCriteria( dataObject, criteria, tableName);
				}
				catch (DataAccessException ignore)
				{
					if (criteria.getValue() != null)
					{
						criteria = new Criteria(criteria.toString(), false);
					}
						return isTableRowPresentForCriteria(dataObject, criteria, tableName);
				}
				
            }
            else {
                String oper = criteria.getOperator();
                // The operator is compared with its surrounding spaces. Any other operator is
                // treated as OR.
                if(oper.equals(" AND ")) {
                	// If leftCriteria and RightCriteria have TO_CC_BCC and RECIPIENT_EMAIL as columns then check if the dataobject contains a row for the joined condition
                	if(lc!=null && rc!=null && lc.getColumn()!=null && rc.getColumn()!=null)
                	{
	                	String lcColumnName = lc.getColumn().getColumnName();
	                	String rcColumnName  = rc.getColumn().getColumnName();
	                	// The recipient type and email must hold on the same row, so they are
	                	// joined and tested against one table rather than matched separately.
	                	if((lcColumnName.equals("TO_CC_BCC") && rcColumnName.equals("RECIPIENT_EMAIL")) || (lcColumnName.equals("RECIPIENT_EMAIL") && rcColumnName.equals("TO_CC_BCC")))
	                	{
							boolean negate = false;
	                		// In MSP or SCP mode, a comparator 3 on RECIPIENT_EMAIL is negated
	                		// before joining, and the row-presence result is inverted.
	                		if(ServiceDeskUtil.isMSPOrSCP())
	                		{
								if (lcColumnName.equals("RECIPIENT_EMAIL") && lc.getComparator() == 3){
									lc = lc.negate();
									negate = true;	// the criteria is negated here, so the result is reversed below
								} else if (rcColumnName.equals("RECIPIENT_EMAIL") && rc.getComparator() == 3){
									rc = rc.negate();
									negate = true;
								}
	                		}
		                	Criteria joinedCrit = lc.and(rc);
		                	String tableName = lc.getColumn().getTableAlias();
		                	if(ServiceDeskUtil.isMSPOrSCP() && negate)
							{
								return !isTableRowPresentForCriteria( dataObject, joinedCrit, tableName);
							}
		                	else
							{
		                		return isTableRowPresentForCriteria( dataObject, joinedCrit, tableName);
							}
	                	}	// this will continue without returning anything
                	}
                    // This is also reached when the AND pair is not TO_CC_BCC with
                    // RECIPIENT_EMAIL.
                    return ( matches(dataObject,lc) && matches(dataObject,rc) );
                }
                    return ( matches(dataObject,lc) || matches(dataObject,rc) ) ;
            }
        }

            protected boolean isTableRowPresentForCriteria( DataObject dataObject, Criteria criteria, String tableName) 
              throws Exception

            {
            logger.log(Level.FINE, "  tableName: {0}", tableName);
            logger.log(Level.FINE, "  dataObject {0}", dataObject);
            logger.log(Level.FINE, "  criteria {0}", criteria);
            logger.log(Level.FINE, "  getRow {0}", dataObject.getRow( tableName, criteria));
            // True when at least one row of tableName in dataObject satisfies the criteria.
            return ( dataObject.getRow( tableName, criteria) != null );
        }

	
	/**
	 * A null value is treated as "0". A non-numeric value throws NumberFormatException. The output
	 * has exactly fraction_digits decimals and uses default-locale grouping, e.g. "1234.5" with 2
	 * gives "1,234.50" in an English locale.
	 */
	public static String formatDigit(String value,int fraction_digits)
	{
		if(value == null)
		{
			value = "0";
		}
		double d = Double.parseDouble(value);
		NumberFormat fmt = NumberFormat.getInstance();
		fmt.setMaximumFractionDigits(fraction_digits);
		fmt.setMinimumFractionDigits(fraction_digits);
		
		return fmt.format(d);
	}

	
	/**
	 * The sets hold field names of the WorkOrder form. TreeSet sorts them and drops duplicates. If
	 * the lookup fails, none of the three attributes are set.
	 */
	public void setFields(HttpServletRequest request){
		
		Hashtable h = new Hashtable();
		TreeSet mandatorySet = new TreeSet();
		TreeSet editableSet = new TreeSet();
		TreeSet viewableSet = new TreeSet();
		Criteria formCriteria = new Criteria(Column.getColumn("Form_Customizer","FORM_NAME"), (Object)"WorkOrder", 0);
		Criteria mandatory = new Criteria(Column.getColumn("Form_Customizer","MANDATORY"), (Object)true, 0);
		// EDIT = false and VIEWABLE = false select the fields that are not editable and not
		// viewable. This matches the attribute names set below.
		Criteria editable = new Criteria(Column.getColumn("Form_Customizer","EDIT"), (Object)false, 0);
		Criteria viewable = new Criteria(Column.getColumn("Form_Customizer","VIEWABLE"), (Object)false, 0);
		
		try
		{
			logger.log(Level.FINE, "in setFields try block: ##############");
			DataObject dobj1 = DataAccessUtil.getInstance().get("Form_Customizer", formCriteria);
			Iterator list = null;
			list = dobj1.getRows("Form_Customizer",mandatory);
			while(list.hasNext()){
				Row r = (Row) list.next();
				String s = (String)r.get("FIELD_NAME");
				mandatorySet.add(s);
			}
			list = dobj1.getRows("Form_Customizer",editable);
			while(list.hasNext()){
				Row r = (Row) list.next();
				String s = (String)r.get("FIELD_NAME");
				editableSet.add(s);
			}
			list = dobj1.getRows("Form_Customizer",viewable);
			while(list.hasNext()){
				Row r = (Row) list.next();
				String s = (String)r.get("FIELD_NAME");
				viewableSet.add(s);
			}
			request.setAttribute("mandatoryFields",mandatorySet);
			request.setAttribute("nonEditableFields",editableSet);
			request.setAttribute("nonViewableFields",viewableSet);
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "in setFields ", ex);
			
		}
	}

        /**
         * The new request id comes entirely from PMTaskUtil. request is not used.
         */
        public Long createReqFromSReq(Long sReqID,HttpServletRequest request) throws Exception
        {
            Long woID = PMTaskUtil.getInstance().createReqFromSReq(sReqID);
            return woID;
        }

 
	
	/* Method to generate Error request update for Scheduled Requests */
    public String getMaintenanceErrorLogMessage(Long sReqID,int errorType, String errorMsg) {
        try {
            // Any failure falls back to the raw errorMsg, so callers always get a message.
            return PMTaskUtil.getInstance().getErrorLogMessage(sReqID,errorType,errorMsg);
        }
        catch(Exception ee) {
			logger.log(Level.SEVERE,"Exception while trying to get error message for Scheduled Request:",ee);
        }
		return errorMsg;
    }

	
    //get approver_id for scheduled Request for notification 
    public List getApproversForScheduleRequest(Long sReqID) throws Exception
    {
        List<String> approversForRequest = null;
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SApprovalDetails"));
        sql.setCriteria(new Criteria(Column.getColumn("SApprovalDetails","WOID"),sReqID,0));

        sql.addSelectColumn (Column.getColumn("SApprovalDetails", "*"));
        DataObject apprDO = DataAccessUtil.getInstance().get (sql);
        if(apprDO.containsTable("SApprovalDetails")){
            approversForRequest = new ArrayList<String>();            
            Iterator iter = apprDO.getRows ("SApprovalDetails");
            while (iter.hasNext ())
            {
	            Row row = (Row) iter.next ();
		    if(row.get("USERID") != null){
	                approversForRequest.add(row.get("USERID").toString());
	            }else {
	            	/**
	            	 * If row.get("USERID") returns null, then we have to notify/handle orgRole also 
	            	 * In this case the orgRole will be represented with the suffix _orgRoleId. Like 100026_orgRoleId
	            	 */
	                approversForRequest.add(row.get("ORGROLEID").toString()+"_orgRoleId");
	            }
            }
        }
        return approversForRequest;
    }

    
	public void notifySystemError(String _title , String _content)
	{
		logger.log(Level.FINE,"notifySystemError called");
		String toAddress = null;
		String messageID = null;
		String title = "SDP Notification: " + _title;
		// MSP is checked before SCP, so an MSP license always gets the MSP title and footer.
		if(ServiceDeskUtil.isMSPLicense())
		{
					title = "SDP MSP Notification: "+_title;
		}
		else if(ServiceDeskUtil.isSCPLicense())
		{
					title = "SCP Notification: "+_title;
		}
		
		String header = "Product Name : "+SDDataManager.getInstance().getProductName();
		
		header += "<br>Build No. : "+SDDataManager.getInstance().getBuildNumber();
		header += "<br><p>            System Error Notification\t\t\t\t\t</p><hr><br>";
		String footer = "<br><br><hr><br>";
		
		if(ServiceDeskUtil.isMSPLicense())
		{
			footer += "Mail your Queries at msp-support@helpdesk.example<br>";
		}
		else if(ServiceDeskUtil.isSCPLicense())
		{
			footer += "Mail your Queries at scp-support@helpdesk.example<br>";	
		}
		else
		{
			footer += "Mail your Queries at support@helpdesk.example<br>";	
		}
		String content = header+_content+footer;
		try
		{
			//now send notification mail.
			Criteria cr = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"), "SystemErrorNotification", 0);
			// crEscID and crEmail pick rows out of the fetched set. The fetch itself uses only the
			// category criteria, so it loads both parameters in one read.
			Criteria crEscID = cr.and(Column.getColumn("GlobalConfig","PARAMETER"), "ESCALATETOID", 0);
			Criteria crEmail = cr.and(Column.getColumn("GlobalConfig","PARAMETER"), "EmailSystemError", 0);
			DataObject globalconfDO = DataAccessUtil.getInstance().get("GlobalConfig", cr);
				
			// With no SystemErrorNotification settings, nothing is sent and nothing is logged
			// above FINE.
			if (globalconfDO.isEmpty())
			{
	           		logger.log(Level.FINE,"System is not configured to notify anyone on system errors.");
					return;
			}
			// Any exception from here on, such as a missing row or a non-numeric ESCALATETOID,
			// ends the method and is logged only at FINE.
			Row emailRow = globalconfDO.getRow("GlobalConfig", crEmail);
			String toNotify = (String)emailRow.get("PARAMVALUE");
			if(toNotify != null && toNotify.equalsIgnoreCase("on"))
			{//to notify is set Notify if it has some ID to send to
				Row gcrow = globalconfDO.getRow("GlobalConfig", crEscID);
				Long escToID = new Long((String)gcrow.get("PARAMVALUE"));
				logger.log(Level.FINE,"calling escalation ID {0}", escToID);
				Hashtable hash = NotificationFactory.getInstance().getUsersToNofity(escToID, "E-Mail");
				Enumeration en = hash.keys();
				logger.log(Level.FINE," hash {0}", hash);
				// Addresses are joined with commas. For example, two users give "a,b", and an
				// empty table leaves toAddress null.
				while(en.hasMoreElements())
				{
					Long temp =(Long) en.nextElement();
					if(toAddress!=null)
					{
						toAddress += ","+(String)hash.get(temp);
					} 
					else
					{
						toAddress =(String)hash.get(temp);
					}
				}
					messageID = NotificationFactory.getInstance().sendMailNotificationAsHtml(toAddress,title,content,null);
                    NotificationFactory.getInstance().populateNotificationTable(new Long("1"),null,title,content,"",messageID,toAddress,null,null,null,"Request");
			} else	
			{
				//toNotify is off. No Notification send
				logger.log(Level.FINE,"toNotify is off. No Notification send");
			}
		}
		catch(Exception nsee)
		{
			logger.log(Level.FINE,"Exception while notifuing system error {0}", nsee);
		}
	}

    	public SelectQuery getSelectQuery(String viewName, Long userID, HashMap hash ) throws Exception {
    		// With fromModule and request null, no branch that reads the request runs.
    		return getSelectQuery(null, viewName, userID, hash );
    	}

    	public SelectQuery getSelectQuery(String globalViewName, String viewName, Long userID, HashMap hash) throws Exception
    	{
		return getSelectQuery(globalViewName,viewName,null,userID,hash, null);
	}

    	public SelectQuery getSelectQuery(String globalViewName, String viewName,String fromModule, Long userID, HashMap hash, HttpServletRequest request ) throws Exception
    	{
        // A null view name yields null rather than a query.
        if(viewName==null)
            return null;
        	HashMap values = new HashMap();
        	logger.log(Level.FINE,"UserID : {0}", userID);
        // Only the first matching branch runs, so a name caught here never reaches the suffix
        // checks below. For example, "All_Completed" stops at the All_Requests branch.
        if (viewName.equals("Open_User") || viewName.equals("MyOpen_Or_Unassigned"))
        {
            	values.put("USER_ID",userID);
        }
        else if(viewName.equals("Onhold_User"))
        {
	    	values.put("USER_ID",userID);
        }
        else if(viewName.equals("Closed_User"))
        {
	    	values.put("USER_ID",userID);
        }
        else if(viewName.equals("All_User"))
        {
            	values.put("USER_ID",userID);
        }
        else if(viewName.equals("Open_Requester"))
        {
        	        values.put("USER_ID",userID);
        }
        else if(viewName.equals("Waiting_Update"))
        {
                	values.put("USER_ID",userID);
            
        }
        else if(viewName.equals("Updated_By_Me"))
        {
                	values.put("USER_ID",userID);
            
            	
        }
        else if(viewName.equals("Onhold_Requester"))
        {
			values.put("USER_ID",userID);
            
        }
        else if(viewName.equals("Overdue_Requester") || viewName.equals("OverdueOpen_Requester"))
        {

	    	values.put("USER_ID",userID);
		   
        }
        else if(viewName.equals("Closed_Requester"))
        {
        	        values.put("USER_ID",userID);
        }
        else if(viewName.equals("All_Requester"))
        {
        	        values.put("USER_ID",userID);
        }
        else if(viewName.equals("Overdue_System") || viewName.equals("OverdueOpen_System") || viewName.equals("OLA_Overdue_System") || viewName.equals("OLA_Overdue_Open_System"))
	    	{
            // TIMEFACTOR is the current time in milliseconds, taken fresh on each call.
            long timeMillis = new java.util.Date().getTime();
            values.put("TIMEFACTOR",new Long(timeMillis));
        }else if(viewName.equals("Group_OLA_Overdue"))
        {
            values.put("USER_ID",userID);
		}
        else if(viewName.equals("Overdue_System_Today") || viewName.equals("OLA_Overdue_System_Today"))
        {
        	GregorianCalendar cal = new GregorianCalendar(Locale.US);
            int day = cal.get(Calendar.DATE);
            int month = cal.get(Calendar.MONTH);
            int year = cal.get(Calendar.YEAR);
            GregorianCalendar cal1 = new GregorianCalendar(Locale.US);
            GregorianCalendar cal2 = new GregorianCalendar(Locale.US);
            // From the Dashboard this reads "min" from the request, so request must be non-null
            // there. Without "min", both ENDTIME and CURRENTTIME stay at the current time.
            if (fromModule != null &&  "Dashboard".equals(fromModule)) {
                int minutes = cal.get(Calendar.MINUTE);
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                String minStr = (String) request.getAttribute("min");
                if (minStr != null) {
                      minutes += Integer.parseInt(minStr);
                      cal1.set(year, month, day, hour, minutes);
                }
            }
            else {
                // Outside the Dashboard the range is today 00:00:00 to 23:59:59, with milliseconds
                // not cleared.
                cal1.set(year, month, day,23, 59, 59);
                cal2.set(year, month, day,0, 0, 0);
            }
            java.util.Date dt1 = cal1.getTime();
            long timeMillis = dt1.getTime();
            values.put("ENDTIME", new Long(timeMillis));
            java.util.Date dt2 = cal2.getTime();
            long timeMillis1 = dt2.getTime();
            values.put("CURRENTTIME", new Long(timeMillis1));
        }
        else if(viewName.equals("Overdue_User"))
        {
            long timeMillis = new java.util.Date().getTime();
            values.put("TIMEFACTOR",new Long(timeMillis));
            values.put("USER_ID",userID);
        }
        else if(viewName.equals("Due_Today_User"))
        {
            GregorianCalendar cal = new GregorianCalendar(Locale.US);
            int day = cal.get(Calendar.DATE);
            int month = cal.get(Calendar.MONTH);
            int year = cal.get(Calendar.YEAR);

            GregorianCalendar cal1 = new GregorianCalendar(Locale.US);
            cal1.set(year, month, day,23, 59, 59);
            java.util.Date dt1 = cal1.getTime();
            long timeMillis = dt1.getTime();
            values.put("ENDTIME", new Long(timeMillis));

            GregorianCalendar cal2 = new GregorianCalendar(Locale.US);
            cal2.set(year, month, day,0, 0, 0);
            java.util.Date dt2 = cal2.getTime();
            long timeMillis1 = dt2.getTime();
            values.put("CURRENTTIME", new Long(timeMillis1));

            values.put("USER_ID",userID);
        }
        else if("All_Requests".equals(viewName) || "All_Completed".equals(viewName))
        {
        	// In non-MSP/SCP editions a Dashboard call always adds the day range and so needs the
        	// "day" attribute. MSP/SCP adds it only when "day" is present.
        	if (fromModule != null &&  "Dashboard".equals(fromModule) && (!ServiceDeskUtil.isMSPOrSCP() || request.getAttribute("day") != null)) {
        		addDateRangeBasedOnDay(request, values);
        	}
            
        }
        else if(viewName.equals("SearchNWorkOrder"))
        {
			// The caller's map becomes the parameter map as is, and it may be null.
			values = hash;
        }
        else if (viewName.equals("All_Pending_User") || viewName.equals("All_Completed_User") || viewName.equals("All_Pending_Requester") || viewName.equals("All_Completed_Requester") || viewName.equals("All_Pending_Requests_Tasks_User")) {
            values.put("USER_ID",userID);
        }
        else if (viewName.endsWith("_QUEUE"))
        {
			// Values are written into the caller's map, which is created only when null.
			values = hash;
		    if(values == null){
			values = new HashMap();
			}
			if(!viewName.equals("ALL_QUEUE")){
				// The queue name is the view name without its last "_QUEUE". For example,
				// "Network_QUEUE" gives "Network". ALL_QUEUE gets no QUEUENAME.
				values.put("QUEUENAME", viewName.substring(0,viewName.lastIndexOf("_QUEUE")));
			}
			values.put("USER_ID",userID);
        }
        else if (viewName.endsWith("_Department")) {
            Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(userID);
            values.put("USER_ID",userID);
            values.put("DEPT_ID",deptID);
        }
        else if (viewName.endsWith("_Site")) {
			Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(userID);
            Long siteID = DBUtilities.getInstance().getSiteOfDepartment(deptID);
            values.put("USER_ID",userID);
            values.put("SITE_ID",siteID);
        }
        else if (ServiceDeskUtil.isMSPOrSCP() && viewName.endsWith("_Account")) {
        	updateValuesForAccountFilterInRequest(userID, values);
        }
        else if ((!ServiceDeskUtil.isMSPOrSCP() || shareRequestToRequester()) && (viewName.indexOf("Share_") == 0)) {
            values.put("USER_ID",userID);
        }
        // This runs after the branch chain, so views such as All_Site keep the USER_ID and SITE_ID
        // set above and also get the day range. Here too "day" must be present.
        if(("Requests_All".equals(viewName) || "All_Site".equals(viewName) || "All_Department".equals(viewName) || "All_Requester".equals(viewName) ||  "All_Completed_Requester".equals(viewName) ||  "Completed_Site".equals(viewName) || "Completed_Department".equals(viewName) || "Completed_All".equals(viewName)) && fromModule != null &&  "Dashboard".equals(fromModule)){
        	addDateRangeBasedOnDay(request, values);
        }
        if(("Pending_Site".equals(viewName) || "Pending_Department".equals(viewName) || "Pending_All".equals(viewName) ||  "All_Pending_Requester".equals(viewName)) && request != null) {
        	Object overdueToday = request.getAttribute("overdueToday");
        	if(overdueToday != null && ((Boolean)overdueToday)) {
	        	addDateRangeBasedOnMin(request, values);
        	}
        }
        // When "isBD" is set, ENDTIME and CURRENTTIME must be numeric strings on the request, or
        // new Long throws.
        if(ServiceDeskUtil.isMSPOrSCP() && ("All_Pending".equals(viewName) || "All_Completed".equals(viewName)) && fromModule != null &&  "Dashboard".equals(fromModule)
        		&& request.getAttribute("isBD")!=null) {
        	values.put("ENDTIME", new Long((String)request.getAttribute("ENDTIME")));
            values.put("CURRENTTIME", new Long((String)request.getAttribute("CURRENTTIME")));
        }
        SelectQuery sq = HdSelectQueryUtil.getInstance().getSelectQuery(globalViewName, viewName, fromModule, values, request);
		
		
		// Join for UDF fetching
		String joinColumnName[] = {"WORKORDERID"};
		Join jWOF = new Join("WorkOrder", MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), joinColumnName, joinColumnName,"wo",MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"),1);
				
		ArrayList tableNames = new ArrayList(1);
		tableNames.add("ColumnAliases");	
		DataObject udfDO = HdServiceDeskUtil.getInstance().getUDFDO(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
		// The UDF join and its columns are added only when aliases exist for the fields table.
		// Otherwise the query carries no extra join.
		if (udfDO.containsTable("ColumnAliases")) {
			sq.addJoin(jWOF);

			sq.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"),"WORKORDERID"));

			Iterator iter = udfDO.getRows("ColumnAliases");
			while (iter.hasNext()) {
				Row caRow = (Row) iter.next();
				String colName = (String) caRow.get("COLUMNNAME");

				sq.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"),colName));
			}
		
		}
        //Join for ser cat template udf fetching
		String joinColumnName2[] = {"WORKORDERID"};
		Join jSCAF = new Join("WorkOrder", MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"), joinColumnName2, joinColumnName2,"wo",MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"),1);
				
		
		DataObject gudfDO = HdServiceDeskUtil.getInstance().getUDFDO(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
		if (gudfDO.containsTable("ColumnAliases")) {
			sq.addJoin(jSCAF);

			sq.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"),"WORKORDERID"));

			Iterator iter = gudfDO.getRows("ColumnAliases");
			while (iter.hasNext()) {
				Row caRow = (Row) iter.next();
				String colName = (String) caRow.get("COLUMNNAME");

				sq.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"),colName));
			}
		
		}
		
		logger.log(Level.FINE,"SelectQuery framed for fetching Request view : {0} is {1}", new Object[]{viewName,sq});
            // The modified query is returned, not sq. The SQL text is built only for the log.
            SelectQuery qry = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(sq);
            String sql = RelationalAPI.getInstance().getSelectSQL(qry);
            logger.log(Level.FINE,"SELECT QUERY IS >>> {0}",sql);
            

        return  qry;
    }

	/**
	 * CURRENTTIME is always now. ENDTIME is now plus "min" minutes, or now as well when "min" is
	 * absent. The request must be non-null.
	 */
	private void addDateRangeBasedOnMin(HttpServletRequest request, HashMap values) {
		GregorianCalendar cal = new GregorianCalendar(Locale.US);
		int day = cal.get(Calendar.DATE);
		int month = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);

		GregorianCalendar cal1 = new GregorianCalendar(Locale.US);
		GregorianCalendar cal2 = new GregorianCalendar(Locale.US);
		int minutes = cal.get(Calendar.MINUTE);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		String minStr = (String) request.getAttribute("min");
		if (minStr != null) {
			minutes += Integer.parseInt(minStr);
			// Minutes past 59 roll into the next hour or day. For example, 14:40 with min=30 gives
			// 15:10, and 23:50 with min=20 gives 00:10 tomorrow. Seconds and milliseconds stay as
			// they were when the calendar was built.
			cal1.set(year, month, day, hour, minutes);
		}
		java.util.Date dt1 = cal1.getTime();
		long timeMillis = dt1.getTime();
		values.put("ENDTIME", new Long(timeMillis));
		java.util.Date dt2 = cal2.getTime();
		long timeMillis1 = dt2.getTime();
		values.put("CURRENTTIME", new Long(timeMillis1));
	}

	private void addDateRangeBasedOnDay(HttpServletRequest request, HashMap values) {
		GregorianCalendar cal = new GregorianCalendar(Locale.US);
        // The "day" attribute is required. A missing or non-numeric value throws
        // NumberFormatException before any value is stored.
        int i = Integer.parseInt((String)request.getAttribute("day"));
        String dayCount = (String)request.getAttribute("dayCnt");
        GregorianCalendar cal1 = new GregorianCalendar(Locale.US);

        GregorianCalendar cal2 = new GregorianCalendar(Locale.US);
        // With "dayCnt", "day" is a day of the year in "year", and the range covers dayCnt days.
        // For example, day=32, dayCnt=7 gives Feb 1 00:00:00 to Feb 7 23:59:59.
        if(dayCount != null) {
            int dayCnt = Integer.parseInt(dayCount);
            int year = Integer.parseInt((String)request.getAttribute("year"));
            cal.set(Calendar.DAY_OF_YEAR, i);
            cal.set(Calendar.YEAR, year);
            int day = cal.get(Calendar.DATE);
            int month = cal.get(Calendar.MONTH);
            year = cal.get(Calendar.YEAR);

            cal2.set(year, month, day,0, 0, 0);

            // Adding dayCnt-1 makes dayCnt=1 end on the start day itself.
            cal.add(Calendar.DAY_OF_YEAR, dayCnt-1);
            day = cal.get(Calendar.DATE);
            month = cal.get(Calendar.MONTH);
            year = cal.get(Calendar.YEAR);

            cal1.set(year, month, day,23, 59, 59);
        }
        else {
            // Without "dayCnt", "day" counts days back from today and gives a single day. 0 is
            // today and 1 is yesterday, each from 00:00:00 to 23:59:59.
            cal.add(Calendar.DAY_OF_YEAR, -i);
            int day = cal.get(Calendar.DATE);
            int month = cal.get(Calendar.MONTH);
            int year = cal.get(Calendar.YEAR);

            cal1.set(year, month, day,23, 59, 59);

            cal2.set(year, month, day,0, 0, 0);
        }
        java.util.Date dt1 = cal1.getTime();
        long timeMillis = dt1.getTime();
        // Calendar.set(year, month, day, h, m, s) keeps the milliseconds of the moment the
        // calendar was built, so they are dropped here. For example, 23:59:59.437 becomes
        // 23:59:59.000.
        timeMillis = (timeMillis/1000) * 1000;
        values.put("ENDTIME", new Long(timeMillis));

        java.util.Date dt2 = cal2.getTime();
        long timeMillis1 = dt2.getTime();
        timeMillis1 = (timeMillis1/1000) *1000;
        values.put("CURRENTTIME", new Long(timeMillis1));
	}

	/**
	 * Returns null for a null order. With false the map is COLUMNNAME to ALIASNAME and is served
	 * from and stored in the "WorkOrder_ColumnAliases" cache. With true the map is ALIASNAME to
	 * COLUMNNAME, is always read from the database, and is never cached, so the cached entry
	 * always holds the false orientation.
	 */
	public HashMap getUDFAliasesMap(Boolean order)
	{
		DataObject daob = null;
		HashMap udfAliases = null;
		if (order == null) {
			return null;
		}
		
		List tableNames = new ArrayList();
		tableNames.add("ColumnAliases");
		
		// Only the false orientation is looked up in the cache, because that is the only one ever
		// stored there.
		if(!order) {
			udfAliases = (HashMap) CacheManager.getCacheRepository().getFromCache("WorkOrder_ColumnAliases",tableNames,true);
		}
		if(udfAliases == null){
			logger.log(Level.FINE,"Cache does not have udfAliases MAP");
			try{
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
				sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
				Criteria c = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"),2);
				c = c.or(new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"),2));
				c = c.or(new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"),0));
				sql.setCriteria(c);
				daob = DataAccessUtil.getInstance().get(sql);
			}catch(Exception daobExp){
				logger.log(Level.SEVERE,"---->>>>> exception in initializing daob Data object",daobExp);
			}
			try{
				udfAliases = new HashMap();
				
				Iterator additional_fields = daob.getRows ("ColumnAliases");
				while(additional_fields.hasNext()){
					Row UDFRow = (Row)(additional_fields.next());
					if(order){
						udfAliases.put(UDFRow.get("ALIASNAME"),UDFRow.get("COLUMNNAME"));
					}else if(!order) {
						udfAliases.put(UDFRow.get("COLUMNNAME"),UDFRow.get("ALIASNAME"));
					}
				}
				logger.log(Level.FINE,"Order "+order+" udfAliases is {0} ",udfAliases);
        
			}
			catch(Exception initudfexp){
				logger.log(Level.SEVERE,"---->>>>> Exception occurced while creating hashmap {0}", initudfexp);
			}
			if(!order) {
				logger.log(Level.FINE,"Going to add the column aliases cache : {0}",udfAliases);
				CacheManager.getCacheRepository().addToCache("WorkOrder_ColumnAliases",udfAliases,tableNames);
			}
		}
		return udfAliases;
	}

    /**
     * Maps COLUMNNAME to ALIASNAME for the template's service table, the service catalog field
     * table, and the common WorkOrder field tables. The template lookup runs outside both try
     * blocks, so a failure there reaches the caller. A failed query is only logged, and the method
     * then returns an empty map.
     */
    public HashMap getServiceUDFAliasesMap(Long templateId) throws Exception {
        DataObject daob = null;
        HashMap udfAliases = null;
        List tableNames = new ArrayList();
        tableNames.add("ColumnAliases");
        DataObject servDO = ServiceCatalogUtil.getInstance().getTemplatesDO();
        Criteria sercrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0);
        Long serviceId = (Long) servDO.getRow("RequestTemplate_List", sercrit).get("PARENT_SERVICE");
        String serviceCattable = ServiceCatalogUtil.getInstance().getServiceTable(serviceId);
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
            Criteria c = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"), 2);
            c = c.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), serviceCattable, 2));
            Criteria commonFieldsCriteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), 0);
            commonFieldsCriteria = commonFieldsCriteria.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"), 0));
            // The IS_COMMON filter is grouped with the two WorkOrder tables only. Service catalog
            // aliases are taken whether or not they are common.
            commonFieldsCriteria = commonFieldsCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "IS_COMMON"), Boolean.TRUE, 0));
            c = c.or(commonFieldsCriteria);
            sql.setCriteria(c);
            daob = DataAccessUtil.getInstance().get(sql);
        } catch (Exception daobExp) {
            logger.log(Level.SEVERE, "---->>>>> exception in initializing daob Data object", daobExp);
        }
        try {
            // The map is created before reading rows, so the result is never null.
            udfAliases = new HashMap();
            Iterator additional_fields = daob.getRows("ColumnAliases");
            while (additional_fields.hasNext()) {
                Row UDFRow = (Row) additional_fields.next();
                // If a column name repeats, the later row's alias wins.
                udfAliases.put(UDFRow.get("COLUMNNAME"), UDFRow.get("ALIASNAME"));
            }
        } catch (Exception initudfexp) {
            logger.log(Level.SEVERE, "---->>>>> Exception occurced while creating hashmap {0}", initudfexp);
        }

        return udfAliases;
    }

    /**
     * Returns the selected TaskTable columns for one task ID. The DataObject may hold no TaskTable
     * row if the ID does not match.
     */
    public DataObject getTaskDetails(Long taskId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("TaskTable"));
        sq.addSelectColumn(Column.getColumn("TaskTable", "TASKID"));
        sq.addSelectColumn(Column.getColumn("TaskTable", "STATUSID"));
        sq.addSelectColumn(Column.getColumn("TaskTable", "USERID"));
        sq.addSelectColumn(Column.getColumn("TaskTable", "MODULE"));
        sq.addSelectColumn(Column.getColumn("TaskTable", "TASKDATE"));
        sq.addSelectColumn(Column.getColumn("TaskTable", "TASKTEXT"));
        sq.addSelectColumn(Column.getColumn("TaskTable", "REMINDBEFORE"));
        sq.addSelectColumn(Column.getColumn("TaskTable", "ISTRASHED"));
        sq.setCriteria(new Criteria(Column.getColumn("TaskTable", "TASKID"), taskId, 0));
        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        return dObj;
    }

    /*
     * This method returns true if the WorkOrder has sufficient info to be closed else false
     */

    @Deprecated
    public Boolean checkClosability(String requestID, ArrayList fields, DataObject woDO) {
        return checkClosability(requestID, fields, woDO, false);
    }

    /**
     * Maps each closing-rule field key to {column, table}. Index 0 is the column and index 1 the
     * table. For "group" and "resolution" the column is the row's key, so those effectively check
     * that a row exists. A new map is built on every call.
     */
    public HashMap getFieldMap() {
        HashMap field_table = new HashMap();
        field_table.put("mode", new String[]{"MODEID", "WorkOrder"});
        field_table.put("site", new String[]{"SITEID", "WorkOrder"});
        field_table.put("level", new String[]{"LEVELID", "WorkOrderStates"});
        field_table.put("technician", new String[]{"OWNERID", "WorkOrderStates"});
        field_table.put("group", new String[]{"WORKORDERID", "WorkOrder_Queue"});
        field_table.put("category", new String[]{"CATEGORYID", "WorkOrderStates"});
        field_table.put("subcategory", new String[]{"SUBCATEGORYID", "WorkOrderStates"});
        field_table.put("item", new String[]{"ITEMID", "WorkOrderStates"});
        field_table.put("priority", new String[]{"PRIORITYID", "WorkOrderStates"});
        field_table.put("description", new String[]{"FULLDESCRIPTION", "WorkOrderToDescription"});
        field_table.put("resolution", new String[]{"REQUESTID", "RequestResolution"});
        field_table.put("urgency", new String[]{"URGENCYID", "WorkOrderStates"});
        field_table.put("impact", new String[]{"IMPACTID", "WorkOrderStates"});
        field_table.put("requestType", new String[]{"REQUESTTYPEID", "WorkOrderStates"});
        field_table.put("service", new String[]{"SERVICEID", "WorkOrder"});
        return field_table;
    }

    @Deprecated
    public Boolean checkClosability(String requestID, ArrayList fields, DataObject woDO, Boolean skipFieldValidation) {
        logger.log(Level.FINE, "Entering WorkOrderUtil.checkClosability");
        Boolean closability = true;
        boolean reqChargePresent = false;
        String[] tempStr = null;
        Row testRow = null;
        String fieldName = null;
        String tableName = null;
        Object value = null;
        HashMap field_table = getFieldMap();
        try {
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            Locale locale = ResourcesUtil.getInstance().getLocale(userId);
            SDResourceBundle bnd = new SDResourceBundle(locale);
            if (woDO == null) {
                return false;
            }
            if ((woDO.containsTable("WorkOrderToLifecycle")) && (woDO.getFirstValue("WorkOrderToLifecycle", "LIFECYCLEID") != null)) {
                return true;
            }
            // Charges are looked up only for a numeric request ID. A null or non-numeric ID marks
            // time spent as satisfied in the else branch.
            if ((requestID != null) && (requestID.matches("\\d+"))) {
                DataObject reqChargeDO = DataAccessUtil.getInstance().get("WorkOrderToCharge", new Criteria(Column.getColumn("WorkOrderToCharge", "WORKORDERID"), requestID, 0));
                if (reqChargeDO != null && !reqChargeDO.isEmpty() && reqChargeDO.containsTable("WorkOrderToCharge")) {
                    reqChargePresent = true;
                    // Merges the charge rows into the caller's woDO, so the caller sees them after
                    // this returns.
                    woDO.append(reqChargeDO);
                } else if (ServiceDeskUtil.isMSPOrSCP()) {
                    SelectQuery sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
                    sq.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "*"));
                    sq.addSelectColumn(Column.getColumn("TaskToCharge", "*"));

                    String[] base = {"WORKORDERID"};
                    String[] derived = {"WORKORDERID"};
                    String[] base1 = {"TASKID"};
                    String[] derived1 = {"TASKID"};
                    Join j1 = new Join("WorkOrder", "WorkOrderToTaskDetails", base, derived, 2);
                    Join j2 = new Join("WorkOrderToTaskDetails", "TaskToCharge", base1, derived1, 2);
                    sq.addJoin(j1);
                    sq.addJoin(j2);
                    sq.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestID, 0));
                    DataObject taskChargeDO = DataAccessUtil.getInstance().get(sq);
                    if (taskChargeDO != null && !taskChargeDO.isEmpty() && taskChargeDO.containsTable("TaskToCharge")) {
                        reqChargePresent = true;
                        woDO.append(taskChargeDO);
                    }

                }
            } else {
                reqChargePresent = true;
            }
            ArrayList associateFields = new ArrayList();
            Row woRow = woDO.getRow("WorkOrder");
            Long reqTemplateID = (Long) woRow.get("TEMPLATEID");
            String reqTemplateName = WOTemplateUtil.getInstance().getTemplateName(reqTemplateID);
            Set templateFieldSet = WOTemplateUtil.getInstance().getTemplateFieldSet(reqTemplateName);
            // Resolution is checked whenever it is a mandatory closing field, even if the template
            // does not list it.
            templateFieldSet.add("resolution");
            logger.log(Level.FINE, "templateFieldSet {0}", templateFieldSet);
            ArrayList fieldListFromCache = WorkOrderOperationUtil.getInstance().getWOCloseMandatoryFields();
            Iterator<String> fieldListFromCacheIterator = fieldListFromCache.iterator();
            while (fieldListFromCacheIterator.hasNext()) {
                // Reset on each pass so values from the previous field cannot carry into this
                // field's check or log lines.
                fieldName = null;
                tableName = null;
                testRow = null;
                value = null;
                String fName = fieldListFromCacheIterator.next();
                tempStr = (String[]) field_table.get(fName);
                logger.log(Level.FINE, "tempStr : {0}", tempStr);
                logger.log(Level.FINE, "fname for check is  : {0}", fName);
                if (tempStr != null) {
                    fieldName = tempStr[0];
                    tableName = tempStr[1];
                    logger.log(Level.FINE, "checking default field {0}", fieldName);
                    // Cached names such as "requestType" may appear in either case in the template
                    // set, so both forms are accepted.
                    if (templateFieldSet.contains(fName) || templateFieldSet.contains(fName.toLowerCase())) {
                        if (woDO.containsTable(tableName)) {
                            testRow = woDO.getRow(tableName);
                            logger.log(Level.FINE, "FIELDNAME : {0} TABLENAME : {1} FIELDVALUE : {2}", new Object[]{fieldName, tableName, testRow.get(fieldName)});
                            value = testRow.get(fieldName);
                            if ("description".equals(fName)) {
                                logger.log(Level.FINE, "description value is {0}", value);
                                String desc = (String) value;
                                if (desc != null) {
                                    // Non-breaking spaces are stripped first, so a description
                                    // holding only those, or only empty editor markup, counts as
                                    // unfilled.
                                    desc = desc.replaceAll("\u00A0", "").trim();
                                }
                                if ("".equals(desc) || desc == null || StringUtil.getInstance().isHtmlAreaEmpty(desc)) {
                                    fields.add(fName);
                                    closability = false;
                                }
                            } else if (value == null || "".equals(value)) {
                                fields.add(fName);
                                closability = false;
                            }
                        } else {
                            logger.log(Level.FINE, "Table {0} not present", tableName);
                            fields.add(fName);
                            closability = false;
                        }
                    } else {
                        logger.log(Level.FINE, "Skipping field. {0} does not exists in template ", new Object[]{fieldName, reqTemplateName});
                    }
                } else if (fName.equals("tasks") && requestID != null) {
                    associateFields.add("tasks");
                } else if (fName.equals("timespent")) {
                    associateFields.add("timespent");
                } else if (fName.equals("checklists")) {
                    associateFields.add("checklists");
                } else {
                    // A UDF name must have at least three underscore-separated parts, and the
                    // third is parsed as the column alias ID: "x_y_301" gives 301. Fewer parts or
                    // a non-numeric third part throws, which ends all remaining checks through the
                    // outer catch.
                    String[] arr = fName.split("_");
                    Long columnAliasId = new Long(arr[2]);
                    logger.log(Level.FINE, "Checking UDF field {0}", columnAliasId);
                    JSONObject udfObj = RequestTemplateCacheUtil.getInstance().getUDFDetails(columnAliasId);
                    if (udfObj != null) {
                        tableName = udfObj.get("table_name").toString();
                        fieldName = udfObj.get("column_name").toString();
                        String aliasName = udfObj.get("alias_name").toString();
                        if (templateFieldSet.contains(fName) || templateFieldSet.contains(fName.toLowerCase())) {
                            if (woDO.containsTable(tableName)) {
                                testRow = woDO.getRow(tableName);
                                logger.log(Level.FINE, "FIELDNAME : {0} TABLENAME : {1} FIELDVALUE : {2}", new Object[]{fieldName, tableName, testRow.get(fieldName)});
                                value = testRow.get(fieldName);
                                //If value is equal to - then it should treat as no selection in combox field  
                                if (value == null || value.toString().trim().equals("") || value.toString().equals("-")) {
                                    // Missing UDFs are reported by alias name, unlike default
                                    // fields, which are reported by their key.
                                    fields.add(aliasName);
                                    closability = false;
                                }
                            } else {
                                logger.log(Level.FINE, "Table {0} not present", tableName);
                                fields.add(aliasName);
                                closability = false;
                            }
                        } else {
                            logger.log(Level.FINE, "Skipping field. {0} does not exists in template {1}", new Object[]{fName, reqTemplateName});
                        }
                    } else {
                        // An unknown UDF is skipped and does not block closing.
                        logger.log(Level.FINE, "{0}  Not a UDF field or obsolete one. Unknown aliasName", fName);
                    }
                }
            }
            // This flag skips only the task, checklist and time spent checks. The field checks
            // above always run.
            if (!skipFieldValidation) {
                Iterator fieldsIter = associateFields.iterator();
                while (fieldsIter.hasNext()) {
                    String FieldName = (String) fieldsIter.next();
                    if (FieldName.equals("tasks")) {
                        if (requestID != null && requestID.matches("\\d+")) {
                            ArrayList associatedTaskIds = new ArrayList();
                            if (!checkClosureForAssociatedTasks(requestID, associatedTaskIds)) {
                                // For these checks a localized message, not a field key, is added
                                // to fields.
                                fields.add(bnd.getString("sdp.admin.request.close.rule.completetasks"));
                                closability = false;
                            }
                        }
                    } else if (FieldName.equals("checklists")) {
                        ArrayList associatedChecklistIds = new ArrayList();
                        if (!checkClosureForAssociatedChecklists(requestID, associatedChecklistIds)) {
                            fields.add(bnd.getString("closingrules.checklists.verified"));
                            closability = false;
                        }
                    } else if (FieldName.equals("timespent")) {
                        logger.log(Level.FINE, "Inside time spent");
                        logger.log(Level.FINE, "requestID is {0}", requestID);
                        // reqChargePresent is already true for a null or non-numeric request ID,
                        // so this check then never fails.
                        if (!reqChargePresent) {
                            fields.add(bnd.getString("sdp.requests.common.worklog"));
                            closability = false;
                        }
                    }

                }
            }

        } catch (Exception cce) {
            logger.log(Level.SEVERE, "exception while checking closability ", cce);
        }
        logger.log(Level.FINE, "notFilled : {0}", fields);
        logger.log(Level.FINE, "WorkOrder closability = {0}", closability);
        return closability;
    }

    /**
     * Returns false if any task matched by the pending-task criteria is linked to the request, and
     * appends those task IDs to the caller's list.
     */
    public boolean checkClosureForAssociatedTasks(String requestID, ArrayList taskIdArray) throws Exception {
        boolean closability = true;

        String taskTableName = "WorkOrderToTaskDetails";
        SelectQueryImpl tsql = new SelectQueryImpl(Table.getTable("TaskDetails"));
        tsql.addSelectColumn(Column.getColumn("TaskDetails", "*"));
        tsql.addSelectColumn(Column.getColumn(taskTableName, "*"));

        Join jn = new Join("TaskDetails", taskTableName, new String[]{"TASKID"}, new String[]{"TASKID"}, 2);
        tsql.addJoin(jn);

        Criteria crit1 = new Criteria(Column.getColumn(taskTableName, "WORKORDERID"), requestID, 0);
        sdUtil.getStatusID("Closed");
        Criteria crit2 = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false, true);

        tsql.setCriteria(crit1.and(crit2));
        DataObject tasksDO = DataAccessUtil.getInstance().get(tsql);
        if (tasksDO.containsTable("TaskDetails")) {
            Iterator tasksIter = tasksDO.getRows("TaskDetails");
            while (tasksIter.hasNext()) {
                Row taskRow = (Row) tasksIter.next();
                taskIdArray.add((Long) taskRow.get("TASKID"));
            }
            closability = false;
        }

        return closability;
    }

    /**
     * Returns false if any checklist linked to the request has status exactly "Not Verified", and
     * appends those checklist IDs to the caller's list.
     */
    public boolean checkClosureForAssociatedChecklists(String requestID, ArrayList checklistIdArray) throws Exception {
        boolean closability = true;

        SelectQueryImpl tsql = new SelectQueryImpl(Table.getTable("ModuleChecklist"));
        tsql.addSelectColumn(Column.getColumn("ModuleChecklist", "*"));
        tsql.addSelectColumn(Column.getColumn("WorkOrderToChecklist", "*"));

        Join jn = new Join("ModuleChecklist", "WorkOrderToChecklist", new String[]{"CHECKLISTID"}, new String[]{"CHECKLISTID"}, 2);
        tsql.addJoin(jn);

        Criteria crit1 = new Criteria(Column.getColumn("WorkOrderToChecklist", "WORKORDERID"), requestID, 0);
        Criteria crit2 = new Criteria(Column.getColumn("ModuleChecklist", "STATUS"), "Not Verified", 0);
        tsql.setCriteria(crit1.and(crit2));
        DataObject checklistsDO = DataAccessUtil.getInstance().get(tsql);
        if (checklistsDO.containsTable("ModuleChecklist")) {
            Iterator checklistsIter = checklistsDO.getRows("ModuleChecklist");
            while (checklistsIter.hasNext()) {
                Row checklistRow = (Row) checklistsIter.next();
                checklistIdArray.add((Long) checklistRow.get("CHECKLISTID"));
            }
            closability = false;
        }

        return closability;
    }

    /**
     * True only when the configured value equals "true", ignoring case. A missing value gives
     * false.
     */
    public Boolean isStatusChangeCommentMandatory() throws Exception {
        logger.log(Level.FINE, "in isStatusChangeCommentMandatory method");
        Boolean isMandatoryValue = false;
        Object val = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("StatusChangeReason", "mandatory");
        if (val == null) {
            return isMandatoryValue;
        } else {
            String mandatory = val.toString();
            isMandatoryValue = "true".equalsIgnoreCase(mandatory) ? true : false;
            return isMandatoryValue;
        }
    }

    /**
     * Aging is on unless AgingDays is missing, "0" or empty. The match is exact, so "00" or " 0"
     * counts as enabled.
     */
    public Boolean isAgingEnabled() throws Exception {
        logger.log(Level.FINE, "in isAgingEnabled ");
        Object val = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("RequestAgingConfiguration", "AgingDays");
        if (val == null || val.toString().equals("0") || val.toString().equals("")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Deletes the first AgingDays row found. isAgingEnabled then returns false because the value
     * is gone.
     */
    public void disableAging() throws Exception {
        logger.log(Level.FINE, "in disableAging");
        Criteria cr = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestAgingConfiguration", 2);
        cr = cr.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "AgingDays", 2));
        DataObject dob = DataAccessUtil.getInstance().get("GlobalConfig", cr);
        if (dob.containsTable("GlobalConfig")) {
            Row ragRow = dob.getRow("GlobalConfig");
            ResourcesUtil.getInstance().delete(ragRow);
            logger.log(Level.FINE, "Request Aging Disabled");
        }
    }

    /**
     * Closes requests whose auto-close time has passed. The operation chooses which requests. Any
     * other operation value applies only the time and ISPARENT conditions. The current time is
     * read once for the whole query.
     */
    public void checkAgedRequests(String operation) throws Exception {
        logger.log(Level.FINE, "in checkAgedRequests ...");
        Long resolvedID = sdUtil.getStatusID("Resolved");
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        Join woStates = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2);
        Criteria aged = new Criteria(Column.getColumn("WorkOrder", "AUTOCLOSETIME"), System.currentTimeMillis(), 7);

        if ("CloseResolvedRequests".equals(operation)) {
            aged = aged.and(new Criteria(Column.getColumn("WorkOrder", "CLOSEDBYDENIAL"), false, 0));
            aged = aged.and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), resolvedID, 0));
        } else if ("CloseDeniedRequests".equals(operation)) {
            aged = aged.and(new Criteria(Column.getColumn("WorkOrder", "CLOSEDBYDENIAL"), true, 0));
            Long deniedID = MultiLevelApprovalUtil.getInstance().getApprStatusId("Denied");
            ArrayList completedStatusIds = StatusUtil.getInstance().getCompletedStatusIDs();
            // Resolved is removed, so denied requests sitting in Resolved are left to the
            // CloseResolvedRequests pass. resolvedID is a Long, so this removes by value, not by
            // index.
            completedStatusIds.remove(resolvedID);
            aged = aged.and(new Criteria(Column.getColumn("WorkOrderStates", "APPR_STATUSID"), deniedID, 0));
            aged = aged.and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), completedStatusIds.toArray(), 9));
        }

        // Only rows with ISPARENT true are auto-closed.
        Criteria trashCriteria = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.TRUE, 0);
        aged = aged.and(trashCriteria);

        sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "AUTOCLOSETIME"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
        sql.addJoin(woStates);
        sql.setCriteria(aged);
        logger.log(Level.FINE, "select query is :\n{0}", sql);
        DataObject agedRequests = DataAccessUtil.getInstance().get(sql);
        logger.log(Level.FINE, "aged requests are:{0}", agedRequests);
        Iterator iter = agedRequests.getRows("WorkOrder");
        while (iter.hasNext()) {
            Row cRow = (Row) iter.next();
            Long woID = (Long) cRow.get("WORKORDERID");
            // Each request is closed on its own. A failure is logged and the loop continues with
            // the next one.
            try {
                handleAutoClose(woID, operation);
            } catch (Exception clExp) {
                logger.log(Level.SEVERE, "Exception while closing requestID:" + woID, clExp);
            }
        }
        logger.log(Level.FINE, "Exiting checkAgedRequests...");
    }

    /**
     * Closes a request as the system user, either an aged resolved request or one whose approval
     * was denied. For any other operation, transientMap and internalEvent stay null and only the
     * status is set before closing.
     */
    public void handleAutoClose(Long woID, String operation) throws Exception
    {
        WorkOrder woBean = (WorkOrder)EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
        woBean.setStatusID(HdServiceDeskUtil.getInstance().getStatusID("Closed"));
        HashMap transientMap=null;
        boolean isSuccess=false;
        EntityInternalEvent internalEvent=null;
        if ("CloseResolvedRequests".equals(operation)) {
            woBean.setRequester_Ack_Resolution(false);
            woBean.setRequesterAckComments("Aged Request was Closed.");
            woBean.setUpdateReason("Closed aged Request.");
            transientMap=new HashMap();
            WorkOrderTransientObject woTransObj=new WorkOrderTransientObject();
            woTransObj.setSkipBusinessRules(true);
            woTransObj.setSkipCheckForClosingRules(true);
            transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
            internalEvent = WorkOrderAPIUtil.INTERNAL_OPERATIONS.AUTO_CLOSE;
        } else if ("CloseDeniedRequests".equals(operation)) {
            String closureCode = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSURE_CODE", "CLOSE_REQUEST_ON_DENIAL");
            // An unset or empty setting leaves the bean field unset. new Long throws if the value
            // is not numeric.
            if (closureCode!=null && !closureCode.isEmpty()) {
                woBean.setClosureCode(new Long(closureCode));
            }
            String closureComments = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSURE_COMMENTS", "CLOSE_REQUEST_ON_DENIAL");
            if (closureComments!=null && !closureComments.isEmpty()) {
                woBean.setClosureComments(closureComments);
            }
            String resolution = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSURE_RESOLUTION", "CLOSE_REQUEST_ON_DENIAL");
            if (resolution!=null && !resolution.isEmpty()) {
                woBean.setResolutionContent(resolution);
            }
            transientMap=new HashMap();
            WorkOrderTransientObject woTransObj=new WorkOrderTransientObject();
            woTransObj.setIsFromCloseOnDenial(true);
            woTransObj.setSkipBusinessRules(true);
            woTransObj.setSkipCheckForClosingRules(true);
            woTransObj.setSkipServiceModuleEnabledCheck(true);
            transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
            internalEvent = WorkOrderAPIUtil.INTERNAL_OPERATIONS.APPROVAL_DENIAL;
        }
        JSONObject closeAPIOutput = WorkOrderUpdateAPIUtil.getInstance().updateStatusForRequest(woID, sdUtil.getSystemUser(), sdUtil.getStatusID("Closed"), woBean, Boolean.TRUE, transientMap,internalEvent);
        // The close counts as failed if operation_status is missing or holds anything other than
        // SUCCESS, compared ignoring case. No exception is thrown in that case.
        if (closeAPIOutput.has("operation_status") && closeAPIOutput.get("operation_status").toString().equalsIgnoreCase(MessageType.SUCCESS.name())) {
            isSuccess = true;
        }
        // Task handling runs only for closing on denial, and only after the close reported
        // success. A failed close leaves the tasks as they are.
        if(isSuccess && "CloseDeniedRequests".equals(operation)){
            ArrayList completedStatusIds = StatusUtil.getInstance().getCompletedStatusIDs();
            String deleteTasks = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSURE_DELETE_TASKS", "CLOSE_REQUEST_ON_DENIAL");
            // Only the exact lowercase string "true" deletes tasks. A null value, "TRUE" or any
            // other value takes the branch that closes the tasks instead.
            if("true".equals(deleteTasks)){
                SelectQuery tasksSql = new SelectQueryImpl(Table.getTable("WorkOrderToTaskDetails"));
                tasksSql.addJoin(new Join("WorkOrderToTaskDetails", "TaskDetails", new String[] { "TASKID" }, new String[] { "TASKID" }, 2));
                tasksSql.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "*"));
                tasksSql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
                tasksSql.addSelectColumn(Column.getColumn("TaskDetails", "STATUSID"));
                Criteria tasksCrit = new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), woID, 0);
                tasksCrit = tasksCrit.and(new Criteria(Column.getColumn("TaskDetails", "STATUSID"), completedStatusIds.toArray(), 9));
                tasksSql.setCriteria(tasksCrit);
                DataObject tasksObj = DataAccessUtil.getInstance().get(tasksSql);
                Iterator tasksIter = tasksObj.getRows("TaskDetails");
                ArrayList<Long> taskIds = new ArrayList<Long>();
                while (tasksIter.hasNext()) {
                    Row taskRow = (Row) tasksIter.next();
                    Long taskId = (Long) taskRow.get("TASKID");
                    taskIds.add(taskId);
                }
                // An empty list skips the bulk delete call.
                if(!taskIds.isEmpty()){
                    Long[] ids = taskIds.toArray(new Long[taskIds.size()]);
                    APIRequest apiRequest = SDPAPIUtil.invokeBulkDelete("request_task", ids, "requests/"+woID+"/tasks", ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), true, false, false, null, false);
                    // The delete result is only logged, and a failed delete does not undo the
                    // close.
                    if( apiRequest != null && apiRequest.er != null){
                        logger.log(Level.INFO, "Response status of task delete:: "+apiRequest.er.getFinalStatus().name());
                        logger.log(Level.FINE, "Response {0}", apiRequest.er.getResultJSON(EntityOperation.DELETE));
                    }
                }
            } else {
                String closeStatus = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSURE_TASK_STATUS", "CLOSE_REQUEST_ON_DENIAL");
                // Long.parseLong throws on a missing or non-numeric setting. By this point the
                // request is already closed, so the exception leaves it closed with its tasks
                // unchanged.
                Long closeStatusID = Long.parseLong(closeStatus);
                SelectQuery tasksSql = new SelectQueryImpl(Table.getTable("TaskDetails"));
                tasksSql.addJoin(new Join("TaskDetails", "WorkOrderToTaskDetails", new String[] { "TASKID" }, new String[] { "TASKID" }, 2));
                tasksSql.addSelectColumn(Column.getColumn("TaskDetails", "*"));
                tasksSql.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "*"));
                Criteria cr = new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), woID, 0);
                cr = cr.and(new Criteria(Column.getColumn("TaskDetails", "STATUSID"), completedStatusIds.toArray(), 9));
                tasksSql.setCriteria(cr);
                DataObject tasksObj = DataAccessUtil.getInstance().get(tasksSql);
                DataObject tasksHistoryDO = ResourcesUtil.getInstance().constructDataObject();
                Long systemUserId = HdServiceDeskUtil.getInstance().getSystemUser();
                Iterator tasksIter = tasksObj.getRows("TaskDetails");
                while (tasksIter.hasNext()) {
                    Row taskRow = (Row) tasksIter.next();
                    Long taskId = (Long) taskRow.get("TASKID");
                    Long oldStatusID = (Long) taskRow.get("STATUSID");
                    String oldStatus = SDUtil.getStatusName(oldStatusID, "");
                    Integer oldPercentOfCompletion = (Integer) taskRow.get("PER_OF_COMPLETION");
                    Row taskHistoryRow = new Row("TaskDetailsHistory");
                    taskHistoryRow.set("TASKID", taskId);
                    taskHistoryRow.set("OPERATIONOWNERID", systemUserId);
                    taskHistoryRow.set("OPERATIONTIME", System.currentTimeMillis());
                    taskHistoryRow.set("OPERATION", "UPDATE_requesttask");
                    tasksHistoryDO.addRow(taskHistoryRow);
                    Row taskHistoryDiffRow1 = new Row("TaskDetailsHistoryDiff");
                    // Each diff row links to its history row through HISTORYID, which is read from
                    // the history row after it is created. The history row must therefore be built
                    // first.
                    taskHistoryDiffRow1.set("HISTORYID", taskHistoryRow.get("HISTORYID"));
                    taskHistoryDiffRow1.set("COLUMNNAME", "PerOfCompletion");
                    taskHistoryDiffRow1.set("PREV_VALUE", String.valueOf(oldPercentOfCompletion));
                    taskHistoryDiffRow1.set("CURRENT_VALUE", String.valueOf(100));
                    tasksHistoryDO.addRow(taskHistoryDiffRow1);
                    Row taskHistoryDiffRow2 = new Row("TaskDetailsHistoryDiff");
                    taskHistoryDiffRow2.set("HISTORYID", taskHistoryRow.get("HISTORYID"));
                    taskHistoryDiffRow2.set("COLUMNNAME", "ActualEndTime");
                    // The end-time diff has no previous value. Each System.currentTimeMillis()
                    // call reads the clock again, so this value, OPERATIONTIME and ACTUALENDTIME
                    // can differ by a few milliseconds.
                    taskHistoryDiffRow2.set("CURRENT_VALUE", String.valueOf(System.currentTimeMillis()));
                    tasksHistoryDO.addRow(taskHistoryDiffRow2);
                    Row taskHistoryDiffRow3 = new Row("TaskDetailsHistoryDiff");
                    taskHistoryDiffRow3.set("HISTORYID", taskHistoryRow.get("HISTORYID"));
                    taskHistoryDiffRow3.set("COLUMNNAME", "StatusID");
                    // Status history stores names from getStatusName, not numeric IDs.
                    taskHistoryDiffRow3.set("PREV_VALUE", oldStatus);
                    taskHistoryDiffRow3.set("CURRENT_VALUE", SDUtil.getStatusName(closeStatusID, ""));
                    tasksHistoryDO.addRow(taskHistoryDiffRow3);
                }
                // This is called even when no task matched.
                ResourcesUtil.getInstance().add(tasksHistoryDO);
                // This guard skips setting columns when the query returned no task rows.
                if(tasksObj.containsTable("TaskDetails")){
                    tasksObj.set("TaskDetails", "STATUSID",closeStatusID);
                    tasksObj.set("TaskDetails", "PER_OF_COMPLETION",100);
                    tasksObj.set("TaskDetails", "ACTUALENDTIME",System.currentTimeMillis());
                }
                ResourcesUtil.getInstance().update(tasksObj);
            }
        }
    }

    
    public void notifySalesRep(Long workorderID, String notifyType) throws Exception {
    	logger.log(Level.INFO,"came here: for salesrep for workorder {0} for notif {1}",  new Object[] { workorderID, notifyType });
        // The checks short-circuit in order, so checkNotifyEnabled runs only for MSP or SCP setups
        // with the sales rep feature on.
        if (!ServiceDeskUtil.isMSPOrSCP() || !FeatureConfigurator.IS_SALESREP_ENABLED || !this.checkNotifyEnabled(notifyType, "E-Mail", workorderID)) {
            return;
        }
        Long accountId = MSPFactory.getMSPDeskUtil().getWOAccountId(workorderID);
        // If the request has no account, no notification is sent.
        if (accountId != null) {
            Long salesRepId = MSPFactory.getAccountUtil().getSalesRepForAccountId(accountId);
            logger.log(Level.INFO, "infoorming sales rep:{0}" , salesRepId);
            ArrayList woList = new ArrayList();
            woList.add(workorderID);
            WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woList, salesRepId, notifyType, null);
        }
    }

        
    public void addStatusCommentInfo(String comment) throws Exception{
        STATUS_CHANGE_COMMENTS.set(comment);
    }

    
    /**
     * Returns true only when value has content. For example, null, "NULL" in any case and "  "
     * give false, while "x" gives true.
     */
    private boolean isNotNullAndIsEmpty(String value){
        if(value==null||"null".equalsIgnoreCase(value)||"".equals(value.trim())){
            return false;
        } else {
            return true;
        }
        
    }

    
    /**
     * Posts to the callback URL only if isURLAllowed accepts it. Every exception is caught and
     * logged, so the caller never sees a failure.
     */
    public void invokeCallbackURL(String reqID, String callbackURL) {
        try{
            logger.log(Level.FINE,"Request ID {0} is closed. Invoking callback URL {1}", new Object[] {reqID, callbackURL});
            boolean isAllowedUrl = ServiceDeskUtil.getInstance().isURLAllowed(callbackURL);
            if(isAllowedUrl){
                boolean isHttps = false;
                if(callbackURL.toLowerCase().startsWith("https:")){
                    isHttps = true;
                }
                HashMap connectionDetails = new HashMap();
                connectionDetails.put("url", callbackURL);
                connectionDetails.put("requestType", "post");
                HttpURLConnection connection = CommonUtil.getInstance().getResponseAsConnection(connectionDetails,isHttps);
                // Reading the response code waits for the server's reply. The code is only logged,
                // so an error status is not treated as a failure.
                logger.log(Level.FINE, "Response code for callback URL invocation = {0}", connection.getResponseCode());
            } else {
                logger.log(Level.INFO, "The {0} is not allowed ", callbackURL);
            }
        } catch(Exception e){
            logger.log(Level.SEVERE, "WorkOrderUtil >> closeRequest >> Exception occured while invoking callback URL ", e);
        }
    }

	
    public Boolean handleSLACalculations(DataObject woDO, Row woRow, Row wosRow, WorkOrderForm updateForm, Long dueByTime_Old,
                                        Long frDueByTime_Old, Boolean isSiteChanged, Long oldSiteID, Long requestSite, Boolean isBulkEdit, Boolean templateTypeChanged) throws Exception {
        Boolean isDueByTimeChanged = false;
        Long dueByTimeStr_long = 0L;
        Long frDueByTimeStr_long = 0L;
        String dueByTimeStr = updateForm.getDueByDate();
        String frDueByTimeStr = updateForm.getFrDueByDate();
        Long slaID_Old = (Long) woRow.get("SLAID");
        // The SLA is recomputed on a clone so that woDO is changed only by the explicit row
        // updates below, after the new values have been chosen.
        DataObject woDOCloned = (DataObject) woDO.clone();
        // This same site-or-template condition is re-evaluated later. It lets the recomputation
        // produce new due times even when the SLA itself does not change.
        boolean canCalculateDueByTime = (isSiteChanged && checkForSiteChange(oldSiteID, requestSite)) || templateTypeChanged;
        woDOCloned = getSLAID(woDOCloned, canCalculateDueByTime);
        Row woCRowNew = woDOCloned.getFirstRow("WorkOrder");
        Long dueByTime_New = (Long) woCRowNew.get("DUEBYTIME"); // No i18n    
        Long frDueByTime_New = (Long) woCRowNew.get("FR_DUETIME"); // No i18n
        Long slaID_New = (Long) woCRowNew.get("SLAID"); // No i18n
        Long slaTime_New = (Long) woCRowNew.get("ACTUAL_SLA_RESOLUTION_TIME");
        Long slaResTime_New = (Long) woCRowNew.get("ACTUAL_SLA_RESPONSE_TIME");
        if (!isBulkEdit) { // Will not consider custom due by and fr due by time from form if it is during bulk edit.
            if (dueByTimeStr != null && !dueByTimeStr.equals("")) { //No i18n
                dueByTimeStr_long = new Long(DateTime.dateInLong(dueByTimeStr));
            }
            if (frDueByTimeStr != null && !frDueByTimeStr.equals("")) { //No i18n
                frDueByTimeStr_long = new Long(DateTime.dateInLong(frDueByTimeStr));
            }
        }
        Long dueByTime = null;
        Calendar cal = Calendar.getInstance();
        // dueByTime_Old is unboxed here and in the comparisons below, so it must not be null.
        cal.setTimeInMillis(dueByTime_Old);
        int date = cal.get(Calendar.DATE);                          // Day of the old due by time
        int month = cal.get(Calendar.MONTH);                        // Month of the old due by time
        int year = cal.get(Calendar.YEAR);                          // Year of the old due by time
        GregorianCalendar gcal = new GregorianCalendar();
        // Calendar.set leaves the current milliseconds in place. That does not matter, because
        // dayStart and dayEnd are only compared after dividing by 1000.
        gcal.set(year, month, date, 0, 0, 0);
        Long dayStart = new Long(gcal.getTimeInMillis());
        gcal.set(year, month, date, 23, 59, 59);
        Long dayEnd = new Long(gcal.getTimeInMillis());
        // Only the minute is kept, so two form values that differ only in seconds count as
        // unchanged. For example, 10:15:05 and 10:15:50 both format to the same string.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, HH:mm");
        boolean checkDueBytime = true;
        boolean checkFrDueBytime = true;
        //Compares the form's due by value with its changed value to the minute; if both are the same,
        //the form value is not taken as a new due by time.
        if ((updateForm.getDueByDate() != null && !"".equals(updateForm.getDueByDate())) && (updateForm.getDueByDateChanged() != null && !"".equals(updateForm.getDueByDateChanged()))) {
            Long dueByTimeForm = Long.parseLong(updateForm.getDueByDate());
            Long dueByTime_Changed = Long.parseLong(updateForm.getDueByDateChanged());
            String dueByTimeForm_Date = sdf.format(dueByTimeForm);
            String dueByTime_Changed_Date = sdf.format(dueByTime_Changed);
            if (!dueByTimeForm_Date.equals(dueByTime_Changed_Date)) {
                checkDueBytime = true;
            } else {
                checkDueBytime = false;
            }
        }
        if ((updateForm.getFrDueByDate() != null && !"".equals(updateForm.getFrDueByDate())) && (updateForm.getFrDueByDateChanged() != null && !"".equals(updateForm.getFrDueByDateChanged()))) {
            Long frDueByTimeForm = Long.parseLong(updateForm.getFrDueByDate());
            Long frDueByTime_Changed = Long.parseLong(updateForm.getFrDueByDateChanged());
            String frDueByTimeForm_Date = sdf.format(frDueByTimeForm);
            String frDueByTime_Changed_Date = sdf.format(frDueByTime_Changed);
            if (!frDueByTimeForm_Date.equals(frDueByTime_Changed_Date)) {
                checkFrDueBytime = true;
            } else {
                checkFrDueBytime = false;
            }
        }
        Long frDueByTime = null;
        if (!isBulkEdit) { // Form values are considered only outside bulk edit
            // Times are compared to the second. For example, 1700000000123 and 1700000000999 both
            // give 1700000000, so they are treated as the same due time.
            if (dueByTimeStr_long != 0L && (dueByTimeStr_long / 1000) != (dueByTime_Old / 1000) && checkDueBytime) {
                dueByTime = dueByTimeStr_long;
                // The bounds are strict, so a new due time falling in exactly the first or last
                // second of the old day still counts as a change.
                if ((dueByTimeStr_long / 1000) > (dayStart / 1000) && (dueByTimeStr_long / 1000) < (dayEnd / 1000)) {  //A new due date within the day of the old one is not counted as a change.
                    isDueByTimeChanged = false;
                } else {
                    isDueByTimeChanged = true;
                }
            } else if ((slaID_Old == null && slaID_New != null) || (slaID_Old != null && slaID_New == null) || (slaID_Old != null && slaID_New != null && slaID_Old.intValue() != slaID_New.intValue())) {
                dueByTime = dueByTime_New;
                if ((dueByTime_New / 1000) > (dayStart / 1000) && (dueByTime_New / 1000) < (dayEnd / 1000)) {  //A new due date within the day of the old one is not counted as a change.
                    isDueByTimeChanged = false;
                } else {
                    isDueByTimeChanged = true;
                }
            } else if ((isSiteChanged && checkForSiteChange(oldSiteID, requestSite)) || templateTypeChanged) {
                dueByTime = dueByTime_New;
            } else {
                dueByTime = dueByTime_Old;
            }

            // The first-response time follows the same precedence as the due time: a form value
            // first, then a recomputation caused by a site, template or SLA change, then the old
            // value.
            if (frDueByTimeStr_long != 0L && (frDueByTimeStr_long / 1000) != (frDueByTime_Old / 1000) && checkFrDueBytime) {
                frDueByTime = frDueByTimeStr_long;
            } else if ((isSiteChanged && checkForSiteChange(oldSiteID, requestSite)) || templateTypeChanged || (slaID_Old == null && slaID_New != null) || (slaID_Old != null && slaID_New == null) || (slaID_Old != null && slaID_New != null && slaID_Old.intValue() != slaID_New.intValue())) {
                frDueByTime = frDueByTime_New;
            } else {
                frDueByTime = frDueByTime_Old;
            }
        } else {
            // In bulk edit the form dates are ignored. An SLA change always reports a changed due
            // time, even within the same day.
            if ((slaID_Old == null && slaID_New != null) || (slaID_Old != null && slaID_New == null) || (slaID_Old != null && slaID_New != null && slaID_Old.intValue() != slaID_New.intValue())) {
                dueByTime = dueByTime_New;
                frDueByTime = frDueByTime_New;
                isDueByTimeChanged = true;
            } else if ((isSiteChanged && checkForSiteChange(oldSiteID, requestSite)) || templateTypeChanged) {
                dueByTime = dueByTime_New;
                frDueByTime = frDueByTime_New;
            } else {
                dueByTime = dueByTime_Old;
                frDueByTime = frDueByTime_Old;
            }
        }
        // Rows are written only when the due time actually differs. This also keeps a null
        // dueByTime from being stored here.
        if(dueByTime != null && dueByTime.longValue() != dueByTime_Old.longValue()){
            woRow.set("DUEBYTIME", dueByTime);
			boolean isOverdue=false;
            Long resolvedTime = (Long) woRow.get("RESOLVEDTIME"); // No i18n
            // The request is overdue only when the due time is positive, already past, and not
            // later than a recorded resolution. A due time of zero or less, or one in the future,
            // clears both overdue and escalation.
            if(dueByTime <= System.currentTimeMillis() && dueByTime > 0){
                if(resolvedTime != null && resolvedTime != 0 && dueByTime > resolvedTime){
                    wosRow.set("ISOVERDUE",Boolean.FALSE);                    
                }
                else if(dueByTime > 0){
                    wosRow.set("ISOVERDUE",Boolean.TRUE);
					isOverdue=true;
                }
            }
            else{
                wosRow.set("ISOVERDUE",Boolean.FALSE);
                wosRow.set("ISESCALATED",Boolean.FALSE);
            }            
            // The states row is updated before the work order row, following the same order as in
            // the first-response block below.
            woDO.updateRow(wosRow);            
            woDO.updateRow(woRow);
					// getOriginalValue gives the status as it was before this edit. That is the
					// status used to decide whether on-hold time is handled for the SLA change.
					Long old_status_id = (Long)wosRow.getOriginalValue("STATUSID"); // No I18N					
					if(sdUtil.getStatusStopClock(old_status_id) && sdUtil.getIsPending(old_status_id))
					{
						handleOnHoldTimeForSlaChange((Long)woRow.get("WORKORDERID"),isOverdue);
					}
					
        }
        if(frDueByTime != null && frDueByTime.longValue() != frDueByTime_Old.longValue()){
            woRow.set("FR_DUETIME", frDueByTime); // No i18n
            // DUEBYTIME is written again with the chosen value so that both due columns are set
            // together whenever the first-response time changes.
            woRow.set("DUEBYTIME",dueByTime);
            Long respondedTime1 = (Long) woRow.get("RESPONDEDTIME"); // No i18n
            Long resolvedTime = (Long) woRow.get("RESOLVEDTIME"); // No i18n
            // RESPONDEDTIME and RESOLVEDTIME are unboxed here, so both must be non-null. The first
            // response is overdue if it came after frDueByTime, or if there is no response and
            // either the request was resolved after frDueByTime, or it is unresolved and
            // frDueByTime has passed.
            if(frDueByTime > 0 && (frDueByTime < respondedTime1 || (respondedTime1 <= 0 && resolvedTime <= 0 && frDueByTime < System.currentTimeMillis()) || (respondedTime1 <= 0 && frDueByTime < resolvedTime))){
                wosRow.set("IS_FR_OVERDUE", Boolean.TRUE);
            }
            else {              
                wosRow.set("IS_FR_OVERDUE", Boolean.FALSE);
            }         
            woDO.updateRow(wosRow);            
            woDO.updateRow(woRow);           
        }
        // The SLA columns are written last, after the due times derived from them have been
        // stored.
        if ((slaID_Old == null && slaID_New != null) || (slaID_Old != null && slaID_New == null) || (slaID_Old != null && slaID_New != null && slaID_Old.intValue() != slaID_New.intValue())) {
            woRow.set("SLAID", slaID_New);
            woRow.set("ACTUAL_SLA_RESOLUTION_TIME", slaTime_New);
            woRow.set("ACTUAL_SLA_RESPONSE_TIME", slaResTime_New);
            woDO.updateRow(woRow);
        }
        return isDueByTimeChanged;
    }

	
    /**
     * This returns the changed column names as keys, each mapped to the constant "PREV_VALUE". It
     * returns an empty Properties if the history is empty or reading it fails.
     */
    private Properties getModifiedProperties(DataObject historyDO) {
        Properties modProps =  new Properties();
        try {
            if(historyDO.isEmpty()){
                return modProps;
            }
            Iterator histItr = historyDO.getRows("WorkOrderHistoryDiff");
            while (histItr.hasNext()) {
                Row histDiffRow = (Row) histItr.next();
                modProps.put(histDiffRow.get("COLUMNNAME"), "PREV_VALUE"); //No i18n
            }            
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception when getting modified properties from history object"); //No i18n
        }
        return modProps;
    }

    /**
     * This returns the technician's queue IDs. It returns null both when there is no
     * QueueDefinition table and when an exception occurs. An empty list is possible if the table
     * is present but has no rows.
     */
    public ArrayList getGroupListForTechnician(Long technicianID) {
        try {
            ArrayList groupList = new ArrayList();
            DataObject techQ = QueueUtil.getInstance().getTechnicianQueueDO(technicianID);
            if (techQ.containsTable("QueueDefinition")) {
                Iterator rows = techQ.getRows("QueueDefinition");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    groupList.add((Long) row.get("QUEUEID"));
                }
                logger.log(Level.FINE,"---->>>>> Technician belongs to {0}",groupList);
            } else {
                logger.log(Level.FINE,"---->>>>> Technician does not belong to any group. groupList is NULL");
                groupList = null;
            }
            return groupList;
        } catch (Exception gglft) {
            logger.log(Level.SEVERE,"Exception occured while getting the group list for technician",gglft);
        }
        return null;
    }

 /**
  * If the name matches userID, that ID is returned. Otherwise the user is looked up by name and
  * created if absent. The result is null if creation returns no ID or any step throws.
  */
 public String checkForUser(Long userID, String userName) {

        String userIDStr = null;
        try {
            String name = sdUtil.getUserName(userID);
            if (name != null && name.equals(userName)) {
                userIDStr = userID.toString();
            } else {
                Long id = sdUtil.getUserID(userName );
                if (id == null) {
                    id = sdUtil.addNewUser(userName, "request");
                    if (id != null) {
                        userIDStr = id.toString();
                    }
                } else {
                    userIDStr = id.toString();
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checkForUser ",e);
        }
        return userIDStr;

    }

   
    /**
     * Only the first WorkOrder_Queue row is checked and deleted when the technician is not in that
     * group or in no group. A non-numeric technician string throws, and the exception is rethrown
     * after logging.
     */
    public boolean checkGroupOnTechChange(DataObject woDO, String technician) throws Exception {
        logger.log(Level.FINE,"checking group for Technician change");
        boolean queueDeleted = false;
        try {
            ArrayList techGroups = getGroupListForTechnician(new Long(technician));
            Row gRow = null;
            Long groupID = null;
            if (woDO.containsTable("WorkOrder_Queue")) {
                gRow = woDO.getFirstRow("WorkOrder_Queue");
                groupID = (Long) gRow.get("QUEUEID");
            }
            logger.log(Level.FINE,"---->>>>> qroupID is {0}",groupID);
            if (groupID != null) {
                logger.log(Level.FINE,"---->>>>> Technician groupList is {0}",techGroups);
                if (techGroups != null) {
                    if (techGroups.contains(groupID)) {
                        logger.log(Level.FINE,"---->>>>> workorder group matches with technician group ");
                    } else {
                        woDO.deleteRow(gRow);
                        queueDeleted = true;
                        logger.log(Level.INFO,"checkGroupOnTechChange >>> did not find a match with workorder group. removing workorder group");
                    }
                } else {
                    woDO.deleteRow(gRow);
                    queueDeleted = true;
                    logger.log(Level.INFO,"checkGroupOnTechChange >>>  removing workorder group. technician does not belong to any group");
                }
            } else {
                logger.log(Level.FINE,"---->>>>> Workorder group is already null");
            }
        } catch (Exception cgotc) {
            logger.log(Level.SEVERE,"Exception occured while checking group on tech change.",cgotc);
            throw cgotc;
        }
        return queueDeleted;
    }

    /**
     * Clears OWNERID and resets ASSIGNEDTIME to 0 when the old technician is not in the new group,
     * or in no group. Nothing changes when oldTechID is null.
     */
    public DataObject checkTechOnGroupChange(DataObject woDO, Long oldTechID, String group) throws Exception {
        logger.log(Level.FINE,"Checking technician for group change");

        try {

            if (oldTechID != null) {
                ArrayList groupTech = getGroupListForTechnician(oldTechID);
                Row wosRow = woDO.getRow("WorkOrderStates");
                if (groupTech != null) {
                    if (groupTech.contains(new Long(group))) {
                        logger.log(Level.FINE,"The technician belongs to the assigned group");
                    } else {
                        logger.log(Level.INFO,"checkTechOnGroupChange >> The technician does not belongs to the assigned group. Setting TECHNICIAN to NONE");
                        wosRow.set("OWNERID", null);
                        wosRow.set("ASSIGNEDTIME", new Long(0L));
                    }
                } else {
                    logger.log(Level.INFO,"checkTechOnGroupChange >> The Technician does not belongs to any group. Setting TECHNICIAN to NONE");
                    wosRow.set("OWNERID", null);
                    wosRow.set("ASSIGNEDTIME", new Long(0L));
                }
                woDO.updateRow(wosRow);
            }
        } catch (Exception ctogc) {
            logger.log(Level.SEVERE,"Exception occurred while checking tech on group change",ctogc);
            throw ctogc;
        }
        return woDO;

    }

    
    public void logDelete(Long woIDs[], String userName){
        logDelete(woIDs,userName,"delete");
	}

		 		
		/**
		 * Any operation other than "toTrash" is logged with the delete wording. Query or log
		 * failures are only logged here and are not thrown to the caller.
		 */
		public void logDelete(Long woIDs[], String userName,String operation){
			try{
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));
				selectQuery.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));					        						
                selectQuery.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
                Criteria c = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"), woIDs, 8); // IN
                selectQuery.setCriteria(c);
				DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery); 		
				Iterator iter = dataObject.getRows("WorkOrder");		            
				StringBuilder delBuf = new StringBuilder();
				if(operation.equals("toTrash")){
					delBuf.append("User:").append(userName).append(" moving the following request(s) to Trash\n"); //No i18n
					while (iter.hasNext()) {
						Row row  = (Row)iter.next();
						delBuf.append("ReqID:").append(row.get("WORKORDERID")).append("  Title:").append(row.get("TITLE")).append("\n"); //No i18n						
					}
					sdUtil.populateSystemLog("Request","",delBuf.toString(),"" // No I18N
							,2,3);   // No I18N
				}
				else{
					delBuf.append("User:").append(userName).append(" trying to Delete the following request(s):\n"); //No i18n
					while (iter.hasNext()) {
						Row row  = (Row)iter.next();
						delBuf.append("ReqID:").append(row.get("WORKORDERID")).append("  Title:").append(row.get("TITLE")).append("\n"); //No i18n						
					}
					sdUtil.populateSystemLog("Request","",delBuf.toString(),"" // No I18N
							,2,3);   // No I18N
				}
					
			}
			catch(Exception e){
				logger.log(Level.SEVERE,"Exception occurred while retrieving the WO from table in logDelete function. {0}", e); // No i18n
			}
		}

	
	/**
	 * Returns false when the WorkOrder or WorkOrderStates table is absent or anything throws.
	 * Exceptions are logged here, not rethrown. The woID and viewMode attributes are set on every
	 * path, including failure.
	 */
	public boolean setRequestFormValues(Long woID, HttpServletRequest request,DataObject woDO) throws Exception {



		String converMode =  request.getParameter("converMode");
		if(converMode ==null)
		{
			converMode = "ReqReplies";
		}
		boolean reqReplies = true;
		boolean isConvAvl = false;
		String isConv = "false";
		boolean result = true;

		try {
			Long reqID =null;
			Long oboID = null;
			Long siteID = null;
			String title = null;
			String description="";
			Long completedTime = new Long(0);
			Long timeSpentOnReq = new Long(0);
			Long respondedTime = new Long(0);
			Long createdById = null;
			String closeAccepted =null;
			String closeComment=null;
			Boolean isOverDue = false;
			Boolean isFrOverDue = false;
			Hashtable woHash = new Hashtable();
			Criteria c=null;

			boolean isTech = true;
			// Non-technicians are forced back to ReqReplies whatever converMode was sent, so
			// AllReplies is only honoured for technicians.
			if(!"Technician".equals(HdServiceDeskUtil.getInstance().getUserType()))
			{
				isTech = false;
				converMode = "ReqReplies";
			}

			Object templateId = woDO.getFirstValue("WorkOrder", "TEMPLATEID");
			request.setAttribute("RequestTemplate", templateId);
			String userType = null;
			// A failure in this lookup is swallowed, which leaves userType null for the
			// field-detail calls below.
			try{
				userType = HdServiceDeskUtil.getInstance().getUserType();
			}
			catch(Exception e)
			{

			}
			
			ArrayList woFieldDetails = null;	
			Boolean isCatalogTemplate = (Boolean) woDO.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE");
			if(isCatalogTemplate)
			{
				// The parent service id goes into SDPThreadLocal before the field-detail lookup,
				// so it is set on this thread for the duration of that call.
				Long serviceID = ServiceTemplateUtil.getInstance().getParentService(templateId);					
				HashMap locals = new HashMap();
				locals.put("SERVICEID", serviceID);
				SDPThreadLocal.set(locals);
				woFieldDetails = ServiceTemplateUtil.getInstance().getWorkOrderFieldDetails(request,templateId,userType,woID.toString(),"view",woDO);
				request.setAttribute("isCatalogTemplate", "true");
			}
			else
			{
				woFieldDetails = WOTemplateUtil.getInstance().getWorkOrderFieldDetails(request,templateId,userType,woID.toString(),"view",woDO);
			}
			request.setAttribute("woFieldDetails", woFieldDetails);

			// The description comes only from WorkOrderToDescription. It stays empty when the
			// table is absent and may be null when the column is.
			if(woDO.containsTable("WorkOrderToDescription")){
				Row woDesc = woDO.getRow("WorkOrderToDescription");
				logger.log(Level.FINE, "description from WorkOrderToDescription");
				description = (String)woDesc.get("FULLDESCRIPTION");
			}
			if(woDO.containsTable("WorkOrder") && woDO.containsTable("WorkOrderStates"))
			{
				Row woRow = woDO.getRow("WorkOrder");

				reqID = (Long)woRow.get("REQUESTERID");
				oboID = (Long)woRow.get("OBOID");
				siteID = (Long)woRow.get("SITEID");
				title = (String)woRow.get("TITLE");

				completedTime = (Long)woRow.get("COMPLETEDTIME");
				timeSpentOnReq = (Long)woRow.get("TIMESPENTONREQ");
				respondedTime = (Long)woRow.get("RESPONDEDTIME");

				woHash.put("HASPROJECT", woRow.get("HASPROJECT"));
				Boolean hasChange = (Boolean)woRow.get("HASCHANGE");
				Boolean hasCausedByChange = (Boolean)woRow.get("HASCAUSEDBYCHANGE");
				woHash.put("HASCHANGE", hasChange);
				woHash.put("HASCAUSEDBYCHANGE", hasCausedByChange);
				// Change-module permissions are loaded only when the request is linked to a change
				// in either direction.
				if(hasChange || hasCausedByChange) {
					getChangeModulePerm(woHash, woID, hasChange, hasCausedByChange, false);
				}
				woHash.put("HASPROBLEM", woRow.get("HASPROBLEM"));
				woHash.put("SURVEYSTATUS", woRow.get("SURVEYSTATUS"));
				woHash.put("HASDRAFT", woRow.get("HASDRAFT"));
				woHash.put("HASDEPENDENCY", woRow.get("HASDEPENDENCY"));
				
				Row wosRow= woDO.getRow("WorkOrderStates"); 

				createdById = (Long)woRow.get("CREATEDBYID");
				closeAccepted = (String)wosRow.get("CLOSEACCEPTED");
				closeComment =(String)wosRow.get("CLOSE_COMMENTS");
				isOverDue =(Boolean) wosRow.get("ISOVERDUE");
				isFrOverDue =(Boolean) wosRow.get("IS_FR_OVERDUE");

				Long statusID = (Long)wosRow.get("STATUSID");

				woHash.put("WOSTATUSID", statusID);
				Integer editingStatus = (Integer) wosRow.get("EDITING_STATUS");
				// A null EDITING_STATUS is stored as 0, so readers of WOProp always get an
				// Integer.
				if(editingStatus == null)
				{
					editingStatus = 0;
				}
				woHash.put("EDITING_STATUS", editingStatus);
				//For checking request editing option for locked requests.
				Long editorId = (Long) wosRow.get("EDITORID");
				if(editorId != null)
				{
					woHash.put("EDITORID", editorId);
					String editorName = ServiceDeskUtil.getInstance().getUserName(editorId);
					woHash.put("EDITORNAME", editorName);
				}

				Boolean notesAdded = (Boolean) wosRow.get("SHOWNOTESTOTECH");
				woHash.put("NOTES_ADDED", notesAdded);

				// The approval flag is inferred solely from APPR_STATUSID being present.
				Boolean isRequestSentForApproval=  wosRow.get("APPR_STATUSID")!=null;
				woHash.put("REQUEST_SENT_FOR_APPROVAL", isRequestSentForApproval);

				woHash.put("ISOVERDUE",isOverDue);
				woHash.put("IS_FR_OVERDUE",isFrOverDue);
				woHash.put("REQUESTERID",reqID);

				if(oboID != null){
					woHash.put("OBOID", oboID);		
					woHash.put("OBOUSERNAME", sdUtil.getUserName(oboID));
				}

				// A missing category is stored as the String "-1" rather than a Long. The same
				// mixed typing applies to PRIORITYID and SITEID ("NULL") and to GROUPID ("0").
				if(wosRow.get("CATEGORYID") != null){
					woHash.put("CATEGORYID", wosRow.get("CATEGORYID"));	
				}
				else{
					woHash.put("CATEGORYID", "-1");	
				}
				if(wosRow.get("OWNERID") != null){
					woHash.put("OWNERID", wosRow.get("OWNERID"));
					woHash.put("OWNERNAME", sdUtil.getUserName((Long)wosRow.get("OWNERID")));
				}

				woHash.put("REQUESTERNAME", sdUtil.getUserName(reqID));

				String requesterPhone = "";
				// Phone and requester status are only filled under an MSP license. The mobile
				// number is preferred, with the contact number as the fallback when the mobile is
				// null or empty.
				if(HdServiceDeskUtil.isMSPLicense()){
					requesterPhone = sdUtil.getUserMobileNo(reqID);
					if(requesterPhone == null || requesterPhone.equals("")){
						woHash.put("REQUESTERPHONE", sdUtil.getUserContactNumber(reqID));
					}
					else{
						woHash.put("REQUESTERPHONE", requesterPhone);
					}

					DataObject requsterDO = sdUtil.getUserFromLRUCache(reqID);
					// The status attribute is set only when the cached user carries
					// AaaContactInfo, although the value itself is read from SDUser.
					if(requsterDO.containsTable("AaaContactInfo")){
						String requesterStatus = (String)requsterDO.getFirstValue("SDUser", "STATUS");
						request.setAttribute("requester_status", requesterStatus);
					}
				}

				// The VIP check runs for both the requester and the on-behalf-of user, and oboID
				// may be null here.
				checkAndAddIsVip(woHash, "ISVIPUSER", reqID);
				checkAndAddIsVip(woHash, "OBUSERISVIP", oboID);

				String priority = SDUtil.getPriorityName((Long)wosRow.get("PRIORITYID"),null);
				if(priority != null){
					woHash.put("PRIORITY", priority);
					woHash.put("PRIORITYID", (Long)wosRow.get("PRIORITYID"));
				}
				else{
					woHash.put("PRIORITY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.notassigned"));
					woHash.put("PRIORITYID","NULL");
				}


				// due by time is shown as "-" when it is not set
				String dueByTimeStr = "-";
				// Positive due times are stored as the millisecond value in String form, otherwise
				// as "-". The raw long is always kept under DUEBYTIME_LONG, e.g. 0 gives "-" and
				// 0L.
				if((Long)woRow.get("DUEBYTIME") > 0){
					dueByTimeStr = (Long)woRow.get("DUEBYTIME")+"";
				}
				woHash.put("DUEBYTIME", dueByTimeStr);
				woHash.put("DUEBYTIME_LONG",((Long)woRow.get("DUEBYTIME")).longValue());

				// A value of 0 means not completed, so the completed flag and the formatted time
				// spent appear only for a positive completion time.
				if(completedTime > 0){
					String completedTimeStr = completedTime.toString();
					request.setAttribute("completed", "true");
					woHash.put("COMPLETEDTIME",completedTimeStr);
					woHash.put("TIMESPENTONREQ", getDisplayTime(timeSpentOnReq));

				}

				if(respondedTime > 0){
					String respondedTimeStr = respondedTime.toString();
					request.setAttribute("responded", "true");
					woHash.put("RESPONDEDTIME",respondedTimeStr);
				}


				String site = null;
				String status = null;
				String workstationName = null;

				// A failed site lookup is only logged, and the null check below then treats the
				// site as not assigned.
				try
				{
					site = SDUtil.getSiteName(siteID,null);
				}
				catch(Exception e)
				{
					logger.log(Level.SEVERE, " Exception while trying to get workorder properties ",e);
				}


				woHash.put("WORKORDERID",woID.toString());

				if(description !=null){
					description = StringUtil.getInstance().removeMSHtmlComment(description);
				}
				woHash.put("TITLE",title);
				woHash.put("DESCRIPTION",description);
				if (site != null)
				{
					woHash.put("SITE",site);
					woHash.put("SITEID",siteID);
				}
				else
				{
					woHash.put("SITE",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.notassigned"));
					woHash.put("SITEID","NULL");
				}

				status = SDUtil.getStatusInternalName(statusID,null);
				woHash.put("STATUS",status);
				request.setAttribute("WOStatusID", statusID);
				if(status != null)
				{
					Long statID = statusID;

					// Pending statuses map to Open, with hold or unhold decided by whether the
					// status stops the clock. Any other status is Resolved when its internal name
					// is Resolved and Closed otherwise.
					if(sdUtil.getIsPending(statID))
					{
						request.setAttribute("reqStatus", "Open");

						if(sdUtil.getStatusStopClock(statID))
						{
							request.setAttribute("reqHold", "hold");
						}
						else
						{
							request.setAttribute("reqHold", "unhold");
						}
					}
					else if("Resolved".equalsIgnoreCase(SDUtil.getStatusInternalName(statusID,null)))
					{
						request.setAttribute("reqStatus", "Resolved");
					}
					else
					{
						request.setAttribute("reqStatus", "Closed");
					}

					// Close-acceptance fields are only added for the closed status.
					if("closed".equalsIgnoreCase(status))
					{
						// Null, the literal "null" and empty values are replaced here, so the
						// substring calls below never see an empty string.
						if(closeAccepted == null || closeAccepted.equals("null") ||closeAccepted.equals(""))
						{
							closeAccepted = "No";
						}
						if(closeComment == null || closeComment.equals("null") ||closeComment.equals(""))
						{
							closeComment = "N/A";
						}
						woHash.put("CLOSE_COMMENTS_ENABLED",isCloseConfirmationEnabled());
						// Capitalises the first letter and lowercases the rest, e.g. "YES" becomes
						// "Yes".
						woHash.put("CLOSEACCEPTED", closeAccepted.substring(0,1).toUpperCase().concat(closeAccepted.substring(1).toLowerCase()));
						woHash.put("CLOSE_COMMENTS", closeComment);
					}    
				}

				Long apprStatusID=(Long)wosRow.get("APPR_STATUSID");
				if(apprStatusID!=null)
				{
					woHash.put("APPRSTATUSID", apprStatusID);
					String apprStatusName=MultiLevelApprovalUtil.getApprStatusName(apprStatusID,"None");
					woHash.put("APPRSTATUSNAME", apprStatusName);
				}

				//Retrieve conversation details
				if(converMode != null && converMode.equals("AllReplies"))
				{
					reqReplies =false;
					request.setAttribute("converMode", "AllReplies");
				}
				else
				{
					request.setAttribute("converMode", "ReqReplies");
				}
				TreeMap converDetails = getConversationDetails(woID,reqReplies,isTech);

				// When no conversations are returned in ReqReplies mode, ISCONV becomes "true"
				// only if other details exist for the request. In AllReplies mode an empty result
				// leaves it "false".
				if(converDetails.size() > 0)
				{
					request.setAttribute("CONDETAILS", converDetails);
				}

				else if(!converMode.equals("AllReplies"))
				{
					isConvAvl = isWODetailsAvailable(woID);

					if(isConvAvl)
					{
						isConv = "true";
					}
				}

				request.setAttribute("ISCONV", isConv);

				//Adding the linked request details to the page
				Boolean hasLinkedRequests = (Boolean)wosRow.get("HASLINKEDREQUEST");

				woHash.put("HASLINKEDREQUEST", hasLinkedRequests);


				Long linkedToRequest = (Long)wosRow.get("LINKEDWORKORDERID");
				String linkComments = (String)wosRow.get("LINKCOMMENTS");

				if(linkedToRequest != null)
				{
					woHash.put("LINKEDWORKORDERID", linkedToRequest);

					if(linkComments != null)
					{
						woHash.put("LINKCOMMENTS",linkComments);
					}
				}
				woHash.put("IS_CATALOG_TEMPLATE", woRow.get("IS_CATALOG_TEMPLATE"));
				woHash.put("TEMPLATEID", woRow.get("TEMPLATEID"));
				if(woRow.get("RECOMMEND_TEMPLATEID") != null)
				{
					woHash.put("RECOMMEND_TEMPLATEID", woRow.get("RECOMMEND_TEMPLATEID"));
				}
				
				// The recommend-template option needs the ModifyRequests role, a modify check that
				// returns exactly 1L, and at least one template available to the user.
				if(HdServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests") && (HdServiceDeskUtil.getInstance().allowedToModifyRequest(reqID, "Requester", woDO, false).equals(1L)) && ServiceCatalogUtil.getInstance().hasTemplatesForUser(woDO))
				{
				    woHash.put("SHOW_RECOMMEND_TEMPLATE", "true");
				}
				
                                //Show default installation link
                                Boolean enableInstall  = WOTemplateUtil.getInstance().isSwInstallEnabled((Long)woRow.get("TEMPLATEID"));
				// The install and script flags are looked up for every request but only applied to
				// catalog templates. Non-catalog requests always get FALSE.
				if((Boolean) woRow.get("IS_CATALOG_TEMPLATE"))
				{
					woHash.put("ENABLE_INSTALL",enableInstall);
				}
				else
					woHash.put("ENABLE_INSTALL",Boolean.FALSE);
				//Show default Run Script under action menu 
				Boolean runScript  = WOTemplateUtil.getInstance().isRunScriptEnabled((Long)woRow.get("TEMPLATEID"));
				if((Boolean) woRow.get("IS_CATALOG_TEMPLATE"))
				{
					woHash.put("ENABLE_SCRIPT",runScript);
				}
				else
					woHash.put("ENABLE_SCRIPT",Boolean.FALSE);
				
                Boolean isFCR = (Boolean)wosRow.get("ISFCR");
                woHash.put("ISFCR", isFCR);

                // getQueueDetails fills and returns the same table, so this reassignment keeps all
                // earlier entries.
                woHash = getQueueDetails(woDO, woHash, request);

				woHash = getRecipientDetails(woHash, woID);
                // Sign-off details are added only when both the edition check and the sign-off
                // setting pass.
                if(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.getInstance().isSignoffEnabled()){
                   	getSignoffDetails(woHash, woID, false); 
                }
                
				request.setAttribute("WOProp", woHash);
			}
			else
			{
				logger.log(Level.FINE, "no entry in tables WORKORDER and WORKORDERSTATES for WORKORDERID:{0} Returning false",woID);
				result =  false;
			}
		}
		catch(Exception e)
		{
			result = false;
			logger.log(Level.SEVERE," Exception while trying to get WorkOrder " + woID + " for view operation",e);
		}
		request.setAttribute("woID",woID);
		request.setAttribute("viewMode", "viewMode");
		return result;

	}

	/**
	 * Loads only the listed columns. canEditRequest is set to "false" when the closed request is
	 * not editable. resolutionProps is set only if a resolution, update time or resolver exists.
	 * This method always returns true.
	 */
	public boolean setReqResolutionForm(Long woID, HttpServletRequest request) throws Exception {


		Hashtable resolutionHash = new Hashtable();
		HashMap<String,List<String>> reqTablesList = new HashMap<String, List<String>>();
		reqTablesList.put("WorkOrderStates", Arrays.asList(new String[]{"STATUSID"}));
		reqTablesList.put("RequestResolution", Arrays.asList(new String[]{"ATTACHMENTID","LASTUPDATEDTIME","RESOLUTION"}));
		reqTablesList.put("RequestResolver", Arrays.asList(new String[]{"TECHNICIANID"}));
		DataObject woDO = getWorkOrderDO(woID,reqTablesList);
		if(!isEditableIfClosed(woDO)){
			request.setAttribute("canEditRequest", "false");
		}
		if(woDO.containsTable("RequestResolution")){
			String resolution = (String)woDO.getFirstValue("RequestResolution", "RESOLUTION");
			Long updatedTime = (Long)woDO.getFirstValue("RequestResolution", "LASTUPDATEDTIME");
			if(resolution != null){
				resolutionHash.put("RESOLUTION", resolution);
			}
			if(updatedTime != null){
				resolutionHash.put("LASTUPDATEDTIME", updatedTime);
			}
		}
		if(woDO.containsTable("RequestResolver")){
			Long resolver = (Long)woDO.getFirstValue("RequestResolver", "TECHNICIANID");
			if(resolver != null){
				resolutionHash.put("RESOLVER", resolver);
			}
		}
		if(!resolutionHash.isEmpty()){
			logger.log(Level.FINE, " Resolution Hashtable : {0}",resolutionHash);
			request.setAttribute("resolutionProps" , resolutionHash);
		}
		return true;
	}

	/**
	 * Joins each history row with its diff rows and exposes the resulting data object as
	 * requestHistory.
	 */
	public boolean setReqHistory(Long woID, HttpServletRequest request) throws Exception{
		


		String tableName = "WorkOrderHistory";
		String idColumn = "HISTORYID";
		String diffTableName = "WorkOrderHistoryDiff";

		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableName));
		sqImpl.addSelectColumn(Column.getColumn(tableName, "*"));
		sqImpl.addSelectColumn(Column.getColumn(diffTableName, "*"));
		Criteria cHis = new Criteria(Column.getColumn(tableName, "WORKORDERID"), woID, 0);
		sqImpl.setCriteria(cHis);
		// The default order is ascending by operation time. It applies whenever history sorting is
		// disabled.
		SortColumn historyOrder = new SortColumn(Column.getColumn(tableName, "OPERATIONTIME"), true);

		if(ServiceDeskUtil.IS_WOHISTORY_SORT_ENABLED){
			boolean isAscending;
			// An isReverse value of "1" means ascending and any other value means descending. When
			// the parameter is absent, the stored preference from historyIsAscending decides.
			if(request.getParameter("isReverse")!=null){
				if(request.getParameter("isReverse").equals("1"))
					isAscending = true;
				else
					isAscending = false;
			}
			else
				isAscending = historyIsAscending();

			request.setAttribute("isReverse", isAscending);
			historyOrder = new SortColumn(Column.getColumn(tableName, "OPERATIONTIME"), isAscending);
		}
		sqImpl.addSortColumn(historyOrder);
		String[] baseColumns = {idColumn};

		Join j = new Join(tableName, diffTableName, baseColumns, baseColumns, 1);
		sqImpl.addJoin(j);
		// The secondary sort on HISTORYID gives a stable order to entries that share an
		// OPERATIONTIME.
		sqImpl.addSortColumn(new SortColumn(Column.getColumn("WorkOrderHistory", "HISTORYID"),true));
		DataObject woHisDO = null;
		try {
			woHisDO = DataAccessUtil.getInstance().get(sqImpl);
		}
		catch(Exception e) {
			logger.log(Level.SEVERE,"Exception occuered fetching history for {0}", woID);
			e.printStackTrace();
			// On a query failure, requestHistory is left unset and the caller gets false.
			return false;
		}

		logger.log(Level.FINE, "History Data obtained for the Request Id {0} is : {1}", new Object[]{woID,woHisDO});
		request.setAttribute("requestHistory",woHisDO);
		return true;
	}

    
    /**
     * With no queue row, GROUPID is stored as the String "0" with the localised not-assigned
     * label. Otherwise the queue name is looked up by QUEUEID.
     */
    private Hashtable getQueueDetails(DataObject woDO, Hashtable woHash, HttpServletRequest request) throws Exception{
        if(woDO.containsTable("WorkOrder_Queue")){
            Long groupID = (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID");
            String name = (String) DBUtilities.getInstance().getResultObject("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition","QUEUEID"),groupID,0), "QUEUENAME");
            woHash.put("GROUPID",groupID);
            woHash.put("GROUPNAME",name);
        }
        else{
            woHash.put("GROUPID","0");
            woHash.put("GROUPNAME",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.notassigned"));	
        }
        return woHash;
    }

	/**
	 * This overload treats the caller as a non-technician.
	 */
	public TreeMap getConversationDetails(Long woID, boolean reqReplies) throws Exception
	{
		return this.getConversationDetails(woID, reqReplies,false);
	}

	
	public TreeMap getConversationDetails(Long woID, boolean reqReplies,boolean isTech) throws Exception
	{
		return ConversationUtil.getInstance().getConversationDetails(woID, reqReplies,isTech);
	}

	public String replaceCloseKeyForTech(String urlString,Long woID){
		return this.replaceCloseKeyForTech(urlString, woID,false);
	}

	
	/**
	 * The URL is rewritten only for a system user or a technician who is not the request's
	 * requester. Any exception is printed and the input is returned unchanged.
	 */
	public String replaceCloseKeyForTech(String urlString,Long woID,boolean isSystemUser){
		try{
			Long loggedInUserId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
			if(isSystemUser || HdServiceDeskUtil.getInstance().isTechnicianCheck(loggedInUserId))
			{
				Row woRow =  getRequestRow("WorkOrder",woID);
				if(woRow != null){
					Long requesterId = (Long) woRow.get("REQUESTERID");
					if(!requesterId.equals(loggedInUserId))
					{
						Long authKey = (Long) woRow.get("CLOSEAUTHKEY");
						Long urlID =  (Long) woRow.get("ENCRYPTEDURLID");
						if(urlID == null)
						{
							// replaceAll treats its first argument as a regular expression. With a
							// numeric or null key the pattern holds no special characters.
							urlString = urlString.replaceAll("KEY="+authKey, "KEY="+(Long) 123456789l);
						}
						else
						{
							urlString = urlString.replaceAll("dcID=", "dcID=" + "acnkrt");
						}
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return urlString;
	}

	/**
	 * Delegates directly to getWorkOrderPersonality.
	 */
	public DataObject getWorkOrderDOforID(Long woID) throws Exception
	{
		return getWorkOrderPersonality(woID);
	}

    /**
     * Assigns every checked request in turn and groups the ids by outcome into comma-separated
     * request attributes. A null or empty checkbox array sets no attributes. With
     * isGroupRoleAsTech, ownerID is a role and is resolved to a user per request queue.
     */
    public void assignOwnerForBulkRequests(Long ownerID, String[] checkbox, HttpServletRequest request, String operationName, Boolean isGroupRoleAsTech) throws Exception
    {
        ArrayList<String> onLeaveAssignedWoids = new ArrayList<String>();
        ArrayList<String> notAssignedWOids = new ArrayList<String>();
        ArrayList<String> assignOperationNegatedWOids = new ArrayList<String>();
        if (checkbox != null && checkbox.length > 0)
        {
            for (int i = 0; i < checkbox.length; i++)
            {
                WorkOrderForm wof = new WorkOrderForm();
                wof.setWorkOrderID(checkbox[i].toString());
                if (isGroupRoleAsTech) {
                    Long queueID = (Long) getRequestValue("WorkOrder_Queue", "QUEUEID", new Long(checkbox[i]), "WORKORDERID");
                    Long techID = null;
                    // A request without a queue gets no technician on the form.
                    // assignOwnerForRequest then sees owner 0 and treats the call as group-only.
                    if (queueID != null) {
                        techID = RoleUtils.getInstance().getAssignedUserForRole(queueID, ownerID);
                        // If no user holds the role for this queue, the request is reported as not
                        // assigned and is skipped.
                        if (techID == null) {
                            notAssignedWOids.add(checkbox[i].toString());
                            continue;
                        }
                        wof.setTechnician(techID.toString());
                    }
                } else {
                    wof.setTechnician(ownerID.toString());
                }
                wof.setSpotEdit(true);
                String status = "assign_Failure";
                status = assignOwnerForRequest(wof, request, operationName);
                // Leave statuses go to onLeaveAssignedWoids, and failure or out-of-site statuses
                // go to notAssignedWOids. "assign_OnTime" and "group_Assigned" are not reported.
                if (status.equalsIgnoreCase("assign_OnCurrentTime") || status.equalsIgnoreCase("assign_OnDueByTime"))
                {
                    onLeaveAssignedWoids.add(checkbox[i].toString());
                }
                else if (status.equalsIgnoreCase("assign_Failure") || status.equalsIgnoreCase("tech_NotInSite"))
                {
                    notAssignedWOids.add(checkbox[i].toString());
                }
            }
        }
        if (!onLeaveAssignedWoids.isEmpty())
        {
            // The ids are joined with spaces, trimmed, then the spaces are replaced: ["101","102"]
            // gives "101 102 " and then "101,102". This relies on ids containing no spaces.
            StringBuilder sb = new StringBuilder();
            for (String str : onLeaveAssignedWoids)
            {
                sb.append(str).append(" ");
            }
            String Woids = sb.toString();
            Woids = Woids.trim();
            Woids = Woids.replaceAll(" ", ",");
            request.setAttribute("onLeaveAssignedWoids", Woids);
        }
        if (!notAssignedWOids.isEmpty())
        {
            StringBuilder sb = new StringBuilder();
            for (String str : notAssignedWOids)
            {
                sb.append(str).append(" ");
            }
            String Woids = sb.toString();
            Woids = Woids.trim();
            Woids = Woids.replaceAll(" ", ",");
            request.setAttribute("notAssignedWOids", Woids);
            // ownerID is exposed only when some requests were not assigned.
            request.setAttribute("ownerID", ownerID);
        }
        if (!assignOperationNegatedWOids.isEmpty())
        {
            StringBuilder sb = new StringBuilder();
            for (String str : assignOperationNegatedWOids)
            {
                sb.append(str).append(" ");
            }
            String Woids = sb.toString();
            Woids = Woids.trim();
            Woids = Woids.replaceAll(" ", ",");
            request.setAttribute("assignOperationNegatedWOids", Woids);
            request.setAttribute("ownerID", ownerID);
        }
    }

    /**
     * Returns a status string rather than throwing. A missing work order id leaves woID at 0, so
     * nothing is attempted and "assign_Failure" comes back. A technician or group string that is
     * not a number throws NumberFormatException here, before the try block, so it reaches the
     * caller.
     */
    public String assignOwnerForRequest(WorkOrderForm wof, HttpServletRequest request, String operationName) throws Exception
    {
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        Locale locale = ResourcesUtil.getInstance().getLocale(userID);
        SDResourceBundle rb = new SDResourceBundle(locale);
        String status = "assign_Failure";
        Long woID = 0L;
        Long ownerID = 0L;
        Long groupID = 0L;
        Boolean viewAll = true;
        if (wof != null)
        {
            String workOrderID = wof.getWorkOrderID();
            String tech = wof.getTechnician();
            String group = wof.getGroup();
            if (workOrderID != null)
            {
                woID = new Long(workOrderID);
            }
            if (tech != null)
            {
                ownerID = new Long(tech);
            }
            if (group != null)
            {
                groupID = new Long(group);
            }
        }

        if (!woID.equals(new Long(0L)))
        {
            try
            {
                DataObject dob = null;
                Long duebytime = 0L;
                Long createdtime = 0L;
                Long siteId = null;
                boolean techInSite = false;
                DataObject woDO = getWorkOrderPersonality(woID);
                // A request with no site is treated as site 0. This matches the site mappings,
                // where a null SITEID is also turned into 0, so site-less requests and site-less
                // mappings compare equal.
                siteId = (Long) woDO.getFirstValue("WorkOrder", "SITEID");
                if (siteId == null)
                {
                    siteId = 0L;
                }

                // Owner 0 means only the group is being set. The site scope check is skipped and
                // techInSite is forced to true.
                if (!ownerID.equals(new Long(0L)))
                {
                    dob = DataAccessUtil.getInstance().get("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "USERID"), ownerID, 0));
                    Iterator itr = dob.get("UserSiteMapping", "SITEID");
                    ArrayList assocSites = new ArrayList(50);
                    while (itr.hasNext())
                    {
                        Object siteIdObj = itr.next();
                        if (siteIdObj == null)
                        {
                            siteIdObj = 0L;
                        }
                        assocSites.add(siteIdObj);
                    }

                    techInSite = assocSites.contains(siteId);
                        
                    // Under MSP, viewAll starts true and is cleared if the owner holds any of the
                    // scoped-view roles. SDAdmin sets it back to true. When no owner is given,
                    // viewAll stays true.
                    if (ServiceDeskUtil.getInstance().isMSPLicense())
                        {
                        String[] viewScope = {"ViewScopedReq", "ViewQueueReq", "ViewAssociatedAccountData", "ViewAssociatedSiteData"};
                        for (int j = 0; j < viewScope.length; j++)
                        {
                            viewAll &= !ServiceDeskUtil.getInstance().isUserContainsRole(viewScope[j], ownerID);
                        }
                        viewAll |= ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", ownerID);
                    }
                }
                else
                {
                    techInSite = true;
                }

                // Under MSP, a request without a site may still be assigned to an owner with unrestricted view scope
                if ((woDO.containsTable("WorkOrder") && techInSite) || (ServiceDeskUtil.getInstance().isMSPLicense() && siteId == 0 && viewAll))
                {

                    // A false result from the API update yields "assign_Failure". Leave and group
                    // statuses are only worked out after a successful update.
                    Boolean isUpdatedRequest = WorkOrderAPIUtil.getInstance().updateSGTViaAPI(ownerID, siteId, groupID, woID);
                    if (isUpdatedRequest)
                    {
                        // With no owner, only the group changed, so the status is
                        // "group_Assigned".
                        if (!ownerID.equals(new Long(0L)))
                    {
                        Row woRow = woDO.getFirstRow("WorkOrder");
                        duebytime = (Long) woRow.get("DUEBYTIME");
                        createdtime = (Long) woRow.get("CREATEDTIME");
                        String backupTechBehav = getInstance().backupTechValue();
                        // The "CurrentTime" behaviour checks leave at the request's creation time.
                        // Any other setting checks it at the due-by time, which gives the
                        // "assign_OnDueByTime" status.
                        if ("CurrentTime".equalsIgnoreCase(backupTechBehav))
                            {
                            if (getInstance().isTechOnLeave(new Long(ownerID), createdtime))
                                {
                                status = "assign_OnCurrentTime";
                            }
                            else
                                {
                                status = "assign_OnTime";
                            }
                        }
                        else if (getInstance().isTechOnLeave(new Long(ownerID), duebytime))
                            {
                            status = "assign_OnDueByTime";
                        }
                        else
                            {
                            status = "assign_OnTime";
                        }
                    }
                    else
                        {
                        status = "group_Assigned";
                    }
                }
                else
                    {
                        status = "assign_Failure";
                    }
                }

                else
                {

                    logger.log(Level.INFO, "Workorder [{0}] of site [{1}:] could not be assigned to owner {2}. Since the technician has no scope over this site",
                            new Object[]
                            {
                                woID, siteId, ownerID});
                    status = "tech_NotInSite";
                }
            }
            catch (Exception e)
            {

                // Any failure inside the assignment is logged and reported as "assign_Failure". It
                // is not rethrown.
                logger.log(Level.SEVERE, "=======Exception occurred while assigning technician/group to the request.{0}", e);
                status = "assign_Failure";
            }
        }
        // "operationState" is set to "success" whatever the outcome, so callers must read the
        // returned status to know whether the assignment took place.
        if (request != null)
        {
            request.setAttribute("operationState", "success");
        }
        return status;
    }

    /**
     * Passes an empty reason, so no DESCRIPTION is stored.
     */
    public Row createHistoryRow(Long id, Long userId, String updateType) throws Exception
    {
        return createHistoryRow(id, userId, updateType, "");
    }

    /**
     * Builds an unsaved history row stamped with the current time in milliseconds. DESCRIPTION is
     * set only for a non-null, non-empty reason.
     */
    public Row createHistoryRow(Long id, Long userId, String updateType, String updateReason) throws Exception
    {
        String historyTable = "WorkOrderHistory";
        String colName = "WORKORDERID";
        Row historyRow = new Row(historyTable);
        historyRow.set(colName, id);
        historyRow.set("OPERATIONOWNERID", userId);
        historyRow.set("OPERATIONTIME", System.currentTimeMillis());
        historyRow.set("OPERATION", updateType);
        if (updateReason != null && !updateReason.equals(""))
        {
            historyRow.set("DESCRIPTION", updateReason);
        }
        return historyRow;
    }

    public Row createHistoryDiffRow(Object historyId, String columnName, String prevValue, String currentValue)
    {
        String diffTable = "WorkOrderHistoryDiff";
        Row updatedRow = new Row(diffTable);
        updatedRow.set("HISTORYID", historyId);
        updatedRow.set("COLUMNNAME", columnName);
        updatedRow.set("PREV_VALUE", prevValue);
        updatedRow.set("CURRENT_VALUE", currentValue);
        return updatedRow;
    }

    /**
     * Returns requester fields for display and sets REQUESTERNAME. For non-admins it may also set
     * userEditNotAllowed. A missing department becomes id 0. Under an SCP license, employee id,
     * job title and department are left out.
     */
    public ArrayList getRequesterFieldDetails(Long requesterId, ArrayList udfFields, HttpServletRequest request) throws Exception
    {
        SDResourceBundle bnd = new SDResourceBundle(request);
        DataObject contactDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(requesterId);
        Long dID = null;
        String department = null;
        if (contactDO.containsTable("UserDepartment"))
        {
            dID = (Long) contactDO.getFirstValue("UserDepartment", "DEPTID");
            department = (String) contactDO.getFirstValue("DepartmentDefinition", "DEPTNAME");
        }
        if (dID == null)
        {
            dID = new Long("0");
        }
        Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
        if (loggedUserID != null && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
        {
            Vector sites = new Vector();
            sites = ServiceDeskUtil.getInstance().getUserSiteMappingCache(loggedUserID);
            // Null site mappings are stored as site 0 so they can match a requester whose
            // department has no site.
            if (sites.contains(null))
            {
                sites.remove(null);
                sites.add(new Long("0"));
            }

            Map techs = null;
            Long reqSite = null;
            Boolean isRequester = true;
            if (contactDO.containsTable("PortalTechnicians") && contactDO.getFirstValue("PortalTechnicians", "ID") != null)
            {
                isRequester = false;
            }
            if (contactDO.containsTable("DepartmentDefinition"))
            {
                reqSite = (Long) contactDO.getFirstValue("DepartmentDefinition", "SITEID");
            }
            if (reqSite == null)
            {
                reqSite = new Long(0);
            }
            // A plain requester is locked when their department site is outside the viewer's
            // sites. A portal technician is locked only for site admins, and only when they are
            // not among the technicians of those sites.
            if ((isRequester && !sites.contains(reqSite)) || (!isRequester && ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") && !HdServiceDeskUtil.getInstance().getTechniciansForSites(sites, false).containsKey(requesterId)))
            {
                request.setAttribute("userEditNotAllowed", true);
            }
        }
        String requesterName = sdUtil.getUserName(requesterId, contactDO);
        request.setAttribute("REQUESTERNAME", requesterName);
        ArrayList fields = new ArrayList();

        if (!ServiceDeskUtil.isSCPLicense())
        {
            fields.add(new FieldDetail("EMPID", bnd.getString("sdp.common.empid.is"), "_", (String) contactDO.getRow("SDUser").get("EMPLOYEEID"), true, "Single Line", null));
            fields.add(new FieldDetail("JOBTITLE", bnd.getString("sdp.requests.newrequest.jobtitle"), "_", sdUtil.getUserJobTitle(requesterId), true, "Single Line", null));
        }
        fields.add(new FieldDetail("REQUESTERID", bnd.getString("sdp.leftpanel.quickcreate.requestername"), requesterId, requesterName, true));
        fields.add(new FieldDetail("EMAILID", bnd.getString("sdp.requests.viewrequest.emailaddress"), "_", sdUtil.getUserEMailID(requesterId, contactDO), true));
        fields.add(new FieldDetail("CONTACTNUMBER", bnd.getString("sdp.requests.viewrequest.contactnumber"), "_", sdUtil.getUserContactNumber(requesterId, contactDO), true));
        fields.add(new FieldDetail("MOBILENO", bnd.getString("sdp.requests.viewrequest.mobilenumber"), "_", sdUtil.getUserMobileNo(requesterId, contactDO), true));
        if (!ServiceDeskUtil.isSCPLicense())
        {
            fields.add(new FieldDetail("DEPARTMENTID", bnd.getString("sdp.admin.technician.listview.department"), dID, department, true));
        }

        if (udfFields != null)
        {
            for (int cnt = 0; cnt < udfFields.size(); cnt++)
            {
                // Each UDF entry is read by position: 0 label, 1 value, 2 field name, 3 type, 4
                // options. Options are read only for "Pick List". The value serves as both id and
                // display text.
                ArrayList dets = (ArrayList) udfFields.get(cnt);
                if (dets.get(3).toString().equals("Pick List"))
                {
                    fields.add(new FieldDetail((String) dets.get(2), (String) dets.get(0), dets.get(1).toString(), dets.get(1).toString(), true, dets.get(3).toString(), (ArrayList) dets.get(4)));
                }
                else
                {
                    fields.add(new FieldDetail((String) dets.get(2), (String) dets.get(0), dets.get(1).toString(), dets.get(1).toString(), true, dets.get(3).toString(), null));
                }
            }
        }
        return fields;
    }

    /**
     * Each picklist VALUE is used as both name and id. The attribute DataObject is loaded when not
     * supplied. On any error, the values collected so far are returned, possibly none.
     */
    private ArrayList getPicklistValuesAsCLFArray(Long attributeId, DataObject attributeDO)
    {
        ArrayList valuesArr = new ArrayList();
        try
        {
            if (attributeDO == null)
            {
                attributeDO = CMDBUtil.getInstance().getAttributeDO(attributeId);
            }
            Criteria pickCrit = new Criteria(Column.getColumn("PicklistValues", "ATTRIBUTEID"), attributeId, 0);
            if (attributeDO.containsTable("PicklistValues"))
            {
                Iterator itr = attributeDO.getRows("PicklistValues", pickCrit);
                while (itr.hasNext())
                {
                    Row row = (Row) itr.next();
                    CommonListForm listForm = new CommonListForm();
                    listForm.setName((String) row.get("VALUE"));
                    listForm.setId((String) row.get("VALUE"));
                    valuesArr.add(listForm);
                }
            }
        }
        catch (Exception e)
        {
        }
        return valuesArr;
    }

    /**
     * Records the changes as an "UPDATE" history entry with diffs.
     */
    public DataObject createUpdateHistoryDO(DataObject changedDO, Long workorderID, Long changedByID) throws Exception
    {
        return addWOHistoryWithDiff(changedByID, changedDO, workorderID, "UPDATE");
    }

    /**
     * Changes are made only in woPersonalityDO; the caller must persist it. A null techID or
     * groupID leaves that part untouched, and 0 clears it. The owner is only changed if
     * WorkOrderStates is present in the DataObject.
     */
    public DataObject setGroupAndTechForRequest(String workorderID, Long groupID, Long techID, DataObject woPersonalityDO) throws Exception
    {
        logger.log(Level.FINE, "Setting Group and Technician for request : woid:{0}  groupID:{1} techID:{2}", new Object[]
                {workorderID, groupID, techID
                });

        Row grpRow = null;
        Row wosRow = null;
        Boolean techChanged = false;
        Boolean groupChanged = false;
        if (techID != null)
        {
            if (woPersonalityDO.containsTable("WorkOrderStates"))
            {
                wosRow = woPersonalityDO.getRow("WorkOrderStates");
                // Clearing the owner does not count as a change, so no group check follows.
                if (techID == 0)
                {
                    techChanged = false;
                    wosRow.set("OWNERID", null);
                }
                else
                {
                    techChanged = true;
                    wosRow.set("OWNERID", techID);
                }

                woPersonalityDO.updateRow(wosRow);
            }
        }

        if (groupID != null)
        {
            if (woPersonalityDO.containsTable("WorkOrder_Queue"))
            {
                grpRow = woPersonalityDO.getRow("WorkOrder_Queue");
                // Group 0 deletes the queue row instead of storing 0. When no queue row exists, a
                // row is added only for a non-zero group.
                if (groupID == 0)
                {
                    woPersonalityDO.deleteRow(grpRow);
                    groupChanged = false;
                }
                else
                {
                    grpRow.set("QUEUEID", groupID);
                    woPersonalityDO.updateRow(grpRow);
                    groupChanged = true;
                }
            }
            else
            {
                logger.log(Level.FINE, "No group exist for workorder {0} ", workorderID);
                if (groupID != 0)
                {
                    grpRow = new Row("WorkOrder_Queue");
                    grpRow.set("WORKORDERID", new Long(workorderID));
                    grpRow.set("QUEUEID", groupID);
                    grpRow.set("CREATEDTIME", System.currentTimeMillis());
                    woPersonalityDO.addRow(grpRow);
                    groupChanged = true;
                }
            }

        }

        logger.log(Level.FINE, "techChanged = {0}   groupChanged = {1}", new Object[]
                {
                    techChanged, groupChanged
                });
        // Only one side is reconciled against the other. When both tech and group changed in the
        // same call, neither check runs.
        if (techChanged && !groupChanged)
        {
            getInstance().checkGroupOnTechChange(woPersonalityDO, techID.toString());
        }

        if (groupChanged && !techChanged)
        {
            // Since the tech was not changed in this call, this is the existing owner. If techID
            // was 0 it is now null and the check is skipped.
            Object oldTechID = woPersonalityDO.getFirstValue("WorkOrderStates", "OWNERID");

            if (oldTechID != null)
            {
                getInstance().checkTechOnGroupChange(woPersonalityDO, new Long(oldTechID.toString()), groupID.toString());
            }
        }

        return woPersonalityDO;
    }

    public void mergeConversationToRequest(Long parentId, Long[] woIDList, Long userID) throws Exception
    {
        ConversationUtil.getInstance().mergeConversationToRequest(parentId, woIDList, userID);
    }

    /**
     * Does nothing if the parent does not exist in WorkOrderStates. If the parent is itself
     * linked, its own parent becomes the target, so links stay one level deep.
     */
    public void linkRequests(Long parentId, Long[] woIDList, Long userId, String linkComment, JSONObject linkCommentsJson) throws Exception
    {
        Criteria checkParent = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), parentId, 0);
        DataObject tempObj = DataAccessUtil.getInstance().get("WorkOrderStates", checkParent);
        if (tempObj.isEmpty())
        {
            logger.log(Level.INFO, "The parent request : {0} to which the requests are linked does not exist in the system.  Hence returning.", parentId);
            return;
        }
        Row parentRow = tempObj.getFirstRow("WorkOrderStates");
        Long tempParentId = (Long) parentRow.get("LINKEDWORKORDERID");
        if (tempParentId != null)
        {
            logger.log(Level.INFO, "The request : {0} seem to be linked to request {1}.  Hence making {1} as the parent for this operation.", new Object[]
                    {parentId, tempParentId});
            parentId = tempParentId;
        }

        Criteria c = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woIDList, 8);
        Criteria c1 = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), parentId, 1);
        Criteria c2 = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), null, 0);

        c1 = c1.or(c2);
        c = c.and(c1);
        logger.log(Level.FINE, "Criteria to fetch link requests : {0}", c);

        // The parent flag is set only when at least one listed request was selected for linking.
        DataObject dObj = DataAccessUtil.getInstance().get("WorkOrderStates", c);
        if (!dObj.isEmpty())
        {
            ArrayList newList = getAsArrayList(dObj);
            updateRequestLink(parentId, newList, userId, 1, linkComment, linkCommentsJson);

            // Requests whose LINKEDWORKORDERID is matched against the listed ids are moved to the
            // same parent. This keeps children of newly linked requests from pointing at a
            // non-parent.
            c = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), woIDList, 8);
            dObj = DataAccessUtil.getInstance().get("WorkOrderStates", c);
            if (!dObj.isEmpty())
            {
                newList = getAsArrayList(dObj);
                updateRequestLink(parentId, newList, userId, 1, linkComment, linkCommentsJson);
            }
            updateParentLink(parentId, Boolean.TRUE);
        }
        else
        {
            logger.log(Level.INFO, "No request is getting updated with request link in the array : {0} with request id : {1}", new Object[]
                    {woIDList, parentId});
        }
    }

    public void linkRequests(Long parentId, Long[] woIDList, Long userId, String linkComment) throws Exception
    {
        this.linkRequests(parentId, woIDList, userId, linkComment, null);
    }

    /**
     * The parent's HASLINKEDREQUEST flag is cleared only once no linked requests remain.
     */
    public void removeRequestLink(Long parentId, ArrayList al, Long userId) throws Exception
    {
        this.updateRequestLink(parentId, al, userId, 2, null, null);
        int count = getLinkedRequestCount(parentId);
        if (count == 0)
        {
            updateParentLink(parentId, Boolean.FALSE);
        }
    }

    public void updateParentLink(Long woId, Boolean bool) throws Exception
    {
        logger.log(Level.FINE, "Going to update the HASLINKEDREQUEST column of request id : {0} with {1} value.", new Object[]
                {woId, bool});
        ArrayList al = new ArrayList();
        al.add(woId);
        updateParentLink(al, bool);
    }

    /**
     * Updates all given ids in one query. Setting TRUE also clears each row's own
     * LINKEDWORKORDERID, so a parent never points at another request. FALSE leaves the link column
     * unchanged.
     */
    public void updateParentLink(ArrayList al, Boolean bool) throws Exception
    {
        Long[] woIdArr = getAsLongArray(al);

        UpdateQuery uq = new UpdateQueryImpl("WorkOrderStates");
        Criteria c = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woIdArr, 8);
        uq.setCriteria(c);
        uq.setUpdateColumn("HASLINKEDREQUEST", bool);
        if (Boolean.TRUE.equals(bool))
        {
            uq.setUpdateColumn("LINKEDWORKORDERID", null);
        }
        ResourcesUtil.getInstance().update(uq);
    }

    /**
     * Collects the WORKORDERID of every WorkOrderStates row, in the DataObject's iteration order.
     */
    public ArrayList getAsArrayList(DataObject dObj) throws Exception
    {
        ArrayList newList = new ArrayList();
        Iterator iter = dObj.getRows("WorkOrderStates");
        while (iter.hasNext())
        {
            Row row = (Row) iter.next();
            Long woId = (Long) row.get("WORKORDERID");
            newList.add(woId);
        }
        return newList;
    }

    /**
     * Every element must be a Long or a ClassCastException is thrown. An empty list gives an empty
     * array.
     */
    public Long[] getAsLongArray(ArrayList newList) throws Exception
    {
        int size = newList.size();
        Long[] array = new Long[size];
        for (int i = 0; i < size; i++)
        {
            array[i] = (Long) newList.get(i);
        }
        return array;
    }

    /**
     * Unlike the list overload, null or empty input returns null. A non-numeric id throws
     * NumberFormatException.
     */
    public Long[] getAsLongArray(String[] childIds)
    {
        if (childIds != null && childIds.length != 0)
        {
            Long[] childIdLong = new Long[childIds.length];
            for (int i = 0; i < childIds.length; i++)
            {
                childIdLong[i] = new Long(childIds[i]);
            }
            return childIdLong;
        }
        else
        {
            return null;
        }
    }

    /**
     * Insertion order is kept for display. Keys are view names and values are resource keys.
     * Service and incident views are left out under an SCP license.
     */
    public LinkedHashMap getViewList()
    {
        LinkedHashMap viewList = new LinkedHashMap();
                    viewList.put("All_Pending_User","sdp.requests.viewrequest.allmypendingrequests");
                    viewList.put("All_Completed_User","sdp.requests.viewrequest.allmycompletedrequests");
                    viewList.put("All_Pending","sdp.requests.viewrequest.allpendingrequests");
                    viewList.put("Unassigned_System","sdp.requests.viewrequest.unassignedrequests");
                    viewList.put("All_Completed","sdp.requests.viewrequest.allcompletedrequests");

                    if(!ServiceDeskUtil.isSCPLicense()){
                        viewList.put("Service_Requests","sdp.requests.viewrequest.servicerequests");
                        viewList.put("Incident_Requests","sdp.requests.viewrequest.incidentrequests");
                    }
                    viewList.put("All_Requests","sdp.requests.viewrequest.allrequests");
        return viewList;
    }

    /**
     * Page size choices, in ascending order.
     */
    public ArrayList getListOption()
    {
        ArrayList list = new ArrayList();
        list.add(new Integer(10));
        list.add(new Integer(25));
        list.add(new Integer(50));
        list.add(new Integer(100));
        return list;
    }

    public void updateRequestLink(Long parentId, ArrayList newList, Long userId, int action, String linkComment, JSONObject linkCommentsJson) throws Exception
    {
        HashMap reqToLinkedReq = new HashMap();
        Boolean hasMultipleLinkComments = false;
        if(linkCommentsJson != null && linkCommentsJson.length() > 0){
            hasMultipleLinkComments = true;
        }
        Long[] array = getAsLongArray(newList);
        Criteria c = new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"),array,8);
        DataObject linkDataObject = DataAccessUtil.getInstance().get("WorkOrderStates",c);
        if(!linkDataObject.isEmpty())
        {
            Iterator linkRows = linkDataObject.getRows("WorkOrderStates");
            while(linkRows.hasNext())
            {
                Row row = (Row)linkRows.next();
                if(row != null)
                {

                    // Action 1 links to parentId; any other value removes the link and its
                    // comment.
                    if(action == 1) // Add Link
                    {
                        Long woID = (Long) row.get("WORKORDERID");
                        Long oldLinkedId = (Long) row.get("LINKEDWORKORDERID");
                        // Record the previous parent before it is overwritten, so it can get a
                        // delink history entry and have its flag rechecked.
                        if(oldLinkedId != null)
                        {
                            reqToLinkedReq.put(woID, oldLinkedId);
                        }
                        // Per-request comments are keyed by work order id as a string. optString
                        // gives an empty string for a missing key, so that request gets an empty
                        // comment rather than the shared one.
                        if(hasMultipleLinkComments){
                            linkComment = linkCommentsJson.optString(row.get("WORKORDERID").toString());
                        }
                        row.set("LINKEDWORKORDERID", parentId);
                        row.set("LINKCOMMENTS",linkComment);
                        row.set("HASLINKEDREQUEST",Boolean.FALSE);
                    }
                    else
                    {
                        row.set("LINKEDWORKORDERID", null);
                        row.set("LINKCOMMENTS",null);
                    }
                    linkDataObject.updateRow(row);
                }
            }
        }
        logger.log(Level.FINE,"LINK SUCCESS");
        ResourcesUtil.getInstance().update(linkDataObject);
        // Adding history for previous link request.
        // And also updating the prev linked request to have hasLinkedRequest flag as false
        if(!reqToLinkedReq.isEmpty())
        {
            for(int i=0;i<array.length;i++)
            {
                Long woID = array[i];
                Long oldLinkedId = (Long)reqToLinkedReq.get(woID);
                if(oldLinkedId != null)
                {
                    ArrayList oldLinkRequest = new ArrayList();
                    oldLinkRequest.add(oldLinkedId);
                    //If no request is linked to it any more, set hasLinkedRequest as false
                    int count = getLinkedRequestCount(oldLinkedId);
                    if(count == 0)
                    {
                        updateParentLink(oldLinkedId, Boolean.FALSE);
                    }
                    addHistoryForRequestLink(woID, oldLinkRequest, userId, 2,null);
                }
            }
        }
        // The links are already saved at this point; a history failure is only logged so the link
        // change itself still stands.
        try{
            addHistoryForRequestLink(parentId,newList, userId, action, linkComment);

        }catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception while adding history for link request action.",e);
        }
    }

    /**
     * Writes one history and diff row per linked child, plus a summary row on the parent. Action 2
     * records a delink and drops the comment from the description.
     */
    public void addHistoryForRequestLink(Long parentId, ArrayList newList, Long userId, int action, String comment) throws Exception
    {
        // The message locale follows the session user, while history rows use the userId argument
        // as owner.
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        Locale locale = ResourcesUtil.getInstance().getLocale(userID);
        SDResourceBundle bnd = new SDResourceBundle(locale);

        int size = newList.size();
        Long time = new Long(System.currentTimeMillis());
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        String parentOperation = "LINKREQUESTFROM";
        String childOperation = "LINKREQUESTTO";
        String desc = null;
        if(comment != null && comment.trim().length() > 0)
        {
            desc = " linked to request id : "+parentId+" COMMENTS : "+comment;
        }
        else
        {
            desc = " linked to request id : "+parentId;
        }
        String list = "";
        if(action == 2)
        {
            desc = " delinked from request id : "+parentId;
            parentOperation = "DELINKREQUESTFROM";
            childOperation = "DELINKREQUESTTO";
        }
        for(int i=0; i<size; i++)
        {
            Long woId = (Long)newList.get(i);
            // The parent is never recorded as its own child.
            if(parentId.equals(woId)){
                continue;
            }

            if(i!=0)
            {
                list = list+", "+woId;
            }
            else
            {
                list = list+woId;
            }
            Row row = new Row("WorkOrderHistory");
            row.set("WORKORDERID",woId);
            row.set("OPERATIONOWNERID",userId);
            row.set("OPERATIONTIME",time);
            row.set("OPERATION",childOperation);
            row.set("DESCRIPTION","Request Id : "+woId+desc);

            // For a link only CURRENT_VALUE is set. For a delink PREV_VALUE holds the parent and
            // CURRENT_VALUE is null.
            Row row1 = new Row("WorkOrderHistoryDiff");
            row1.set("HISTORYID",row.get("HISTORYID"));
            row1.set("COLUMNNAME","LINKEDWORKORDERID");

            if(action == 2)
            {
                if(parentId != null)
                {
                    row1.set("PREV_VALUE", parentId.toString());
                }
                row1.set("CURRENT_VALUE",null);
            }
            else
            {
                if(parentId != null)
                {
                    row1.set("CURRENT_VALUE", parentId.toString());
                }
            }
            dobj.addRow(row);
            dobj.addRow(row1);
        }
        // The parent row and the notification exist only when at least one child other than the
        // parent was listed.
        if(list != null && !"".equals(list))
        {
            Row parentRow = new Row("WorkOrderHistory");
            parentRow.set("WORKORDERID",parentId);
            parentRow.set("OPERATIONOWNERID",userId);
            parentRow.set("OPERATIONTIME",time);
            parentRow.set("OPERATION",parentOperation);
            parentRow.set("DESCRIPTION","Requests : "+list + desc);
            dobj.addRow(parentRow);
            logger.log(Level.FINE,"History object : {0}",dobj);

            logger.log(Level.FINE,"Going to add history object for parent record : {0}",parentId);

            String operationDetail = "";
			if("DELINKREQUESTFROM".equalsIgnoreCase(parentOperation)){
                operationDetail = bnd.getString("sdp.notification.request.delink", new Object[] {list, parentId});
			}
			else {
                operationDetail = bnd.getString("sdp.notification.request.link", new Object[] {list, parentId});
			}
            ArrayList woIds = new ArrayList();
            woIds.add(parentId);
            // The notification is sent before the history DataObject is saved, so a later failure
            // in add does not withdraw it.
            WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null,null,woIds,null,"EditQueueReqTechNotify",null,operationDetail);
            Row parentDiffRow = new Row("WorkOrderHistoryDiff");
            parentDiffRow.set("HISTORYID",parentRow.get("HISTORYID"));
            parentDiffRow.set("COLUMNNAME","LINKEDWORKORDERID");
            if(action == 2)
            {
                parentDiffRow.set("PREV_VALUE", list);
                parentDiffRow.set("CURRENT_VALUE", null);
            }
            else
            {
                parentDiffRow.set("PREV_VALUE", null);
                parentDiffRow.set("CURRENT_VALUE",list);
            }
            dobj.addRow(parentDiffRow);
            logger.log(Level.FINE,"History object : {0}",dobj);

        }
        ResourcesUtil.getInstance().add(dobj);
    }

    /**
     * The count query yields a single row, read as an Integer at (0,0).
     */
    public int getLinkedRequestCount(Long woId) throws Exception
    {
        int count=0;
        SelectQuery sqlImpl = getBaseSelectQueryForRequest();
        Criteria c = sqlImpl.getCriteria();
        Criteria c1 = new Criteria(Column.getColumn("WorkOrderStates","LINKEDWORKORDERID"),woId,0);
        if(c != null){
            c1 = c1.and(c);
        }
        sqlImpl.setCriteria(c1);
        Column col = Column.getColumn("WorkOrderStates","LINKEDWORKORDERID").count();
        col.setColumnName("LINKEDWORKORDERID");
        sqlImpl.addSelectColumn(col);
        CVTableModelImpl model = SelectQueryUtil.getInstance().getTableModel(sqlImpl);
        if(model!=null)
        {
            Object obj = model.getValueAt(0,0);
            count = ((Integer)obj).intValue();
        }
        return count;
    }

    public CVTableModelImpl getLinkedRequestsList(Long woId) throws Exception
    {
        SelectQuery sqlImpl = getBaseSelectQueryForRequest();
        Criteria c = sqlImpl.getCriteria();
        Criteria c1 = new Criteria(Column.getColumn("WorkOrderStates","LINKEDWORKORDERID"),woId,0);
        if(c != null){
            c1 = c1.and(c);
        }
        sqlImpl.setCriteria(c1);
        sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates","WORKORDERID"));
        sqlImpl.setRange(new Range(1,0));
        // Sorted on WORKORDERID with the ascending flag set to false.
        sqlImpl.addSortColumn(new SortColumn(Column.getColumn("WorkOrderStates","WORKORDERID"),false));
        logger.log(Level.FINE,"Select query to fetch : {0}",sqlImpl);
        CVTableModelImpl model = SelectQueryUtil.getInstance().getTableModel(sqlImpl);
        logger.log(Level.FINE,"DataObject fetched : {0}",model);
        return model;

    }

    public ArrayList getLinkedRequests(Long woId) throws Exception
    {
        ArrayList al = new ArrayList();
            CVTableModelImpl model = getLinkedRequestsList(woId);
            if(model != null)
            {
                int count = model.getRowCount();
                for(int i=0; i<count; i++)
                {
                    Long id = (Long)model.getValueAt(i,0);
                    al.add(id);
                }
            }
        return al;
    }

    /**
     * May return null when no WorkOrderStates row matches woId.
     */
    public Boolean hasLinkedRequest(Long woId) throws Exception{
        Criteria crit=new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"),woId,0);
        Boolean linkedRequest=(Boolean)DBUtilities.getInstance().getResultObject("WorkOrderStates",crit,"HASLINKEDREQUEST");
        return linkedRequest;

    }

    /**
     * Every query built from this keeps the WorkOrder.ISPARENT condition. Callers must AND their
     * own criteria onto it rather than replace it.
     */
    public SelectQuery getBaseSelectQueryForRequest() throws Exception
    {
        SelectQuery sqlImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
        Join j1 = new Join("WorkOrder","WorkOrderStates",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},2);
        sqlImpl.addJoin(j1);
        Criteria c = new Criteria(Column.getColumn("WorkOrder","ISPARENT"),Boolean.TRUE,0);
        sqlImpl.setCriteria(c);
        return sqlImpl;
    }

    /**
     * The child step runs first: it clears links that point at the deleted requests, so a deleted
     * request linked under another deleted one is no longer returned as a parent by the parent
     * step.
     */
    public void updateLinkInfoOnDelete(Long[] woIdList, Long userId) throws Exception
    {
        updateChildLinkInfoOnDelete(woIdList,userId);
        updateParentLinkInfoOnDelete(woIdList,userId);
    }

    public void updateChildLinkInfoOnDelete(Long[] woIdList, Long userId) throws Exception
    {
        Criteria c = new Criteria(Column.getColumn("WorkOrderStates","LINKEDWORKORDERID"),woIdList,8);
        UpdateQuery uq = new UpdateQueryImpl("WorkOrderStates");
        uq.setCriteria(c);
        uq.setUpdateColumn("LINKEDWORKORDERID",null);
        ResourcesUtil.getInstance().update(uq);

    }

    /**
     * A parent loses its HASLINKEDREQUEST flag only when no child outside woIdList still links to
     * it. Example: children 7 and 8 link to 5; deleting 7 leaves a count of 1 and the flag stays,
     * while deleting both gives no row for 5, so it is reset.
     */
    public void updateParentLinkInfoOnDelete(Long[] woIdList, Long userId) throws Exception
    {
        Long[] parentIdArr = getParentRequests(woIdList);
        if((parentIdArr != null) && (parentIdArr.length > 0))
        {
            HashMap hm = getChildRequestCount(parentIdArr,woIdList);
            ArrayList al = new ArrayList();
            for(int i=0;i<parentIdArr.length;i++)
            {
                Integer count = (Integer)hm.get(parentIdArr[i]);
                // getChildRequestCount stores only positive counts, so a missing key means no
                // remaining children.
                if(count == null || count.intValue() == 0)
                {
                    al.add(parentIdArr[i]);
                }

            }
            if(al.size() > 0)
            {
                updateParentLink(al,Boolean.FALSE);
            }

        }

    }

    /**
     * Returns parent id to child count, grouped on LINKEDWORKORDERID. Children listed in woIdList
     * are left out of the count; a null or empty woIdList adds no such condition.
     */
    public HashMap getChildRequestCount(Long[] parentIdArr, Long[] woIdList) throws Exception
    {
        SelectQuery sqlImpl = getBaseSelectQueryForRequest();
        HashMap hm = new HashMap();
        Criteria c = sqlImpl.getCriteria();
        Criteria c1 = new Criteria(Column.getColumn("WorkOrderStates","LINKEDWORKORDERID"),parentIdArr,8);
        if(woIdList != null && woIdList.length > 0)
        {

            Criteria c2 = new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"),woIdList,9);
            c1 = c1.and(c2);
        }
        if(c != null){
            c1 = c1.and(c);
        }
        sqlImpl.setCriteria(c1);
        Column col1 = Column.getColumn("WorkOrderStates","LINKEDWORKORDERID");
        sqlImpl.addSelectColumn(col1);
        Column col2 = Column.getColumn("WorkOrderStates","WORKORDERID").count();
        col2.setColumnName("Count");
        sqlImpl.addSelectColumn(col2);

        //Adding GroupByClause
        List list = new ArrayList(1);
        list.add(col1);
        GroupByClause gbc = new GroupByClause(list);
        sqlImpl.setGroupByClause(gbc);

        CVTableModelImpl model = SelectQueryUtil.getInstance().getTableModel(sqlImpl);
        logger.log(Level.FINE,"CV Table for getting the child request count for parent : {0}",model);
        if(model!=null)
        {
            int count = model.getRowCount();
            if(count>0){
                for(int i=0;i<count;i++) {
                    // Column 0 is the grouped parent id and column 1 the count, in the order the
                    // select columns were added.
                    Long tempId=(Long)model.getValueAt(i,0);
                    Integer total=(Integer)model.getValueAt(i,1);
                    if(total!=null && total.intValue()>0)
                    {
                        hm.put(tempId,total);
                    }
                }
            }

        }
        return hm;
    }

    /**
     * Returns null rather than an empty array when no request in woIdList has a parent. The
     * distinct column lists each parent once.
     */
    public Long[] getParentRequests(Long[] woIdList) throws Exception
    {
        Long[] parentIdArr = null;
        SelectQuery sqlImpl = getBaseSelectQueryForRequest();
        Criteria c = sqlImpl.getCriteria();
        Criteria c1 = new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"),woIdList,8);
        Criteria c2 = new Criteria(Column.getColumn("WorkOrderStates","LINKEDWORKORDERID"),null,1);
        c1 = c1.and(c2);
        if(c != null){
            c1 = c1.and(c);
        }
        sqlImpl.setCriteria(c1);
        Column col = Column.getColumn("WorkOrderStates","LINKEDWORKORDERID").distinct();
        col.setColumnName("LINKEDWORKORDERID");
        sqlImpl.addSelectColumn(col);
        CVTableModelImpl model = SelectQueryUtil.getInstance().getTableModel(sqlImpl);
        logger.log(Level.FINE,"CV Table for getting the parent request list : {0}",model);
        if(model!=null)
        {
            int count = model.getRowCount();
            if(count > 0)
            {
                parentIdArr = new Long[count];
                for(int i=0;i<count;i++)
                {
                    parentIdArr[i] = (Long)model.getValueAt(i,0);
                }
            }

        }
        return parentIdArr;
    }

 

    /**
     * Close comments are mandatory exactly when close confirmation is enabled; both share one
     * setting.
     */
    public Boolean isCloseCommentsMandatory() throws Exception {
        return isCloseConfirmationEnabled();
    }

    public void updateWOResponseTime(Long woID) throws Exception{
        logger.log(Level.FINE," Inside WorkOrderUtil >> updateWOResponseTime ");
        // Both WorkOrder and WorkOrderStates are loaded because updateWOResponseTimeInDO reads
        // STATUSID from WorkOrderStates.
        SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        String[] joinCol21 = {"WORKORDERID"};
        String[] joinCol22 = {"WORKORDERID"};
        Join join2 = new Join("WorkOrder", "WorkOrderStates", joinCol21, joinCol22,2);
        sql.addJoin(join2);
        sql.addSelectColumn(Column.getColumn("WorkOrder","*"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates","*"));
        sql.setCriteria( new Criteria (Column.getColumn("WorkOrder","WORKORDERID"),woID,0));
        DataObject woDO=DataAccessUtil.getInstance().get(sql);
        logger.log(Level.FINE,"woDO--->{0}",woDO);
        updateWOResponseTimeInDO(woDO);
        woDO=ResourcesUtil.getInstance().update(woDO);
    }

    public void updateWOResponseTimeInDO(DataObject woDO) throws Exception{
        if (woDO.containsTable("WorkOrder")) {
            Row woRow=woDO.getRow("WorkOrder");
            Long woID = (Long) woRow.get("WORKORDERID");
            Long resTime=(Long)woRow.get("RESPONDEDTIME");
            // Only the first response is recorded; a positive RESPONDEDTIME is never overwritten.
            // A null value fails on unboxing.
            if(resTime<=0){
                 Long createdTime = (Long) woRow.get("CREATEDTIME");
                 Long slaId=(Long)woRow.get("SLAID");
                 Long siteId=(Long)woRow.get("SITEID");
                 Long respondedTime=new Long(System.currentTimeMillis());
                 Long responseTimeSpent = getTimeSpentOnReq(createdTime,respondedTime,(Long)woRow.get("WORKORDERID"),siteId,slaId);

                 woRow.set("RESPONDEDTIME", respondedTime);
                 woRow.set("RESPONSE_TIMESPENT", responseTimeSpent);
                 woDO.updateRow(woRow);
                 // Under MSP or SCP the overdue flag is not evaluated at all.
                 if(!ServiceDeskUtil.isMSPOrSCP()){//SCP: No need to check for overdue flag
                    resTime = (Long) woRow.get("RESPONDEDTIME");
                    Long resDueByTime = (Long) woRow.get("FR_DUETIME");
                    Row wosRow = woDO.getRow("WorkOrderStates");
                    boolean isOpenStatus = isPendingAndRunTimerStatus((Long) wosRow.get("STATUSID"));
                    // A FR_DUETIME of zero or less means no first-response due time, so nothing is
                    // marked overdue. The flag is also set only while the status is pending with a
                    // running timer.
                    if (resDueByTime > 0 && resTime > resDueByTime && isOpenStatus) {
                        wosRow.set("IS_FR_OVERDUE", Boolean.TRUE);
                        woDO.updateRow(wosRow);
                    }
                }

                // The bean is read through the internal GET API as the system user, so the timer
                // workflow sees the request independent of the calling user's permissions.
                WorkOrder bean = (WorkOrder) ((InternalAPICallDetail.CRUDAPICallBuilder) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName("request"), woID)
                          .setUserId(ServiceDeskUtil.getInstance().getSystemUser())).buildAndInvoke().getOutputData();

                 // The current transient object is kept so it can be restored after the timer
                 // workflow has run with a fresh one. The finally block restores it even when the
                 // workflow throws. Without an API request no swap happens.
                 APIRequest apiRequest = APIContext.getAPIRequest();
                 WorkFlowTransientObject notificationWorkFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
                 try {
                     if (apiRequest != null) {
                         WorkFlowTransientObject reqWFTransientObject = new WorkFlowTransientObject();
                         apiRequest.setTransientValue("WORKFLOW_TRANSIENT_OBJECT", reqWFTransientObject);
                     }
                     RequestWorkFlowRuleUtil.getInstance().invokeWorkFlow(WorkFlowConfig.WorkFlowType.SIMPLE_TIMERS, WorkFlowConfig.WorkFlowInvocationType.POST_DB, bean, null, EntityOperation.UPDATE, null);
                 } finally {
                     if (apiRequest != null) {
                         apiRequest.setTransientValue("WORKFLOW_TRANSIENT_OBJECT", notificationWorkFlowTransientObject);
                     }
                 }
            }
        }
    }

    /**
     * True only when the status exists in the cached status definitions, is pending and does not
     * stop the clock. An unknown status id gives false.
     */
    private boolean isPendingAndRunTimerStatus(Long statusId) throws Exception {
        DataObject stDO=HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
        Criteria stopClock=new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), false, 0);
        Criteria pending=new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), true, 0);
        Criteria statusCr=new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusId, 0);
        statusCr=statusCr.and(stopClock);
        statusCr=statusCr.and(pending);
        Row row=stDO.getRow("StatusDefinition",statusCr);
        if(row == null){
            return false;
        }
        return true;
    }

    public boolean isWODetailsAvailable(Long woID) throws Exception {
        boolean isReqDtlsAvl = false;
        int size = 0;
        SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("Notification"));
        Join join1 = new Join("Notification", "Notify_WorkOrder", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
        sqlImpl.addJoin(join1);
	sqlImpl.setCriteria(new Criteria(Column.getColumn("Notify_WorkOrder", "WORKORDERID"), woID, 0));
	Column c = Column.getColumn("Notification", "NOTIFICATIONID").count(); 
        c.setColumnName("NOTIFICATIONTYPE");
        sqlImpl.addSelectColumn(c);
        CVTableModelImpl model = SelectQueryUtil.getInstance().getTableModel(sqlImpl);
        if (model != null) {
            // The single COUNT value is read from the first cell. Its alias NOTIFICATIONTYPE is
            // only a column name and carries no type meaning.
            Object obj = model.getValueAt(0, 0);
            size = (Integer) obj;
        }
        if (size > 0) {
            isReqDtlsAvl = true;
        }
        return isReqDtlsAvl;
    }

 
    public Long getReqIDforWorkorder(Object workorderID) throws Exception{
	Long woID= null;
	Long requesterID =null;
	try{
		// A null workorderID throws NullPointerException here, because the catch only handles
		// NumberFormatException. An empty string leaves woID null and the method returns null.
		// Other unparsable text throws again from the catch block.
		woID = Long.parseLong(workorderID.toString());
	}catch(NumberFormatException nfe){
		if(workorderID!=null && !workorderID.toString().equals(""))
		{
			woID = new Long(workorderID.toString());
		}
	}
	if(woID!=null)
	{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
		sql.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0));
		DataObject wodo = DataAccessUtil.getInstance().get(sql);
		requesterID = (Long) wodo.getFirstValue("WorkOrder", "REQUESTERID");
	}
	return requesterID;
    }

	
    public Long getDefaultSiteId() throws Exception{
	 
        Long siteId=null;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SiteDefinition"));
		sql.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "REGIONID"), null, 0));	  
		sql.addSelectColumn(Column.getColumn(null, "*"));	  
		DataObject siteDO = DataAccessUtil.getInstance().get(sql);
		
		// Returns the first site whose REGIONID is null, or null when there is none. The log below
		// runs only in that none-found case.
		if (siteDO.getFirstValue("SiteDefinition", "SITEID") != null) {
			siteId=(Long) siteDO.getFirstValue("SiteDefinition", "SITEID");
			return siteId;
		}
      logger.log(Level.FINE, "defaultsiteId== {0}", siteId);
        
	return siteId;

    }

	
	 public DataObject getPrioritymatrixDO() throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("PriorityMatrix"));
        sql.addSelectColumn(Column.getColumn("PriorityMatrix", "*"));
        DataObject pmDO = DataAccessUtil.getInstance().get(sql);
        return pmDO;   
    }

     public Hashtable getPriorityMatrix() {
        Hashtable priorityMatrix = (Hashtable) CacheUtil.getFromCache("PRIORITY_MATRIX_MAPPING");
        if (priorityMatrix == null) {
            try {
                // The cache is checked again under the lock so that only one caller builds the
                // map. The lock is this instance, so this only holds for callers sharing the same
                // WorkOrderUtil.
                synchronized (this) {
                    priorityMatrix = (Hashtable) CacheUtil.getFromCache("PRIORITY_MATRIX_MAPPING");
                    if (priorityMatrix == null) {
                        priorityMatrix = new Hashtable();
                        DataObject pmDO = getPrioritymatrixDO();
                        Iterator rows = pmDO.getRows("PriorityMatrix");
                        Row row = null;
                        String impactId = null;
                        String urgencyId = null;
                        String priorityId = null;
                        while (rows.hasNext()) {
                            row = (Row) rows.next();
                            impactId = ((Long) row.get("IMPACTID")).toString();
                            urgencyId = ((Long) row.get("URGENCYID")).toString();
                            priorityId = ((Long) row.get("PRIORITYID")).toString();
                            // Keys are "impactId##urgencyId". For example, impact 2 and urgency 3
                            // map to "2##3" -> "4", where the priority id is stored as a String.
                            priorityMatrix.put(impactId + "##" + urgencyId, priorityId);
                        }
                        List<String> dependentTables = new ArrayList<String>();
                        dependentTables.add("PriorityMatrix");
                        // The entry is registered against the PriorityMatrix table, so its
                        // lifetime follows that table in the cache layer.
                        CacheUtil.addToCache("PRIORITY_MATRIX_MAPPING", priorityMatrix, dependentTables);
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception Occurred while retrieving Priority mappings From matrix table", e);
            }
        }
        return priorityMatrix;
    }

    
    public Long getPriorityFromMatrix(Long impact, Long urgency) throws Exception {
        Hashtable priorityMatrixMapping = (this.getPriorityMatrix());
        // The key must be built exactly as in getPriorityMatrix. A null impact or urgency produces
        // "null##..." and never matches.
        if (priorityMatrixMapping != null && (!(priorityMatrixMapping.isEmpty())) && (priorityMatrixMapping.containsKey((impact + "##" + urgency)))) {
            return Long.valueOf(priorityMatrixMapping.get(impact + "##" + urgency).toString());
        } else {
            // -1 signals "no matrix entry". It is also returned when the matrix failed to load or
            // is empty.
            return new Long("-1");
        }
    }

	public String getTechOverridePriority() {
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("GlobalConfig"));
            sql.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
            Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "PriorityMatrix", 0);
            Criteria criteria1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "TechOverride", 0);
            Criteria criteria2 = criteria.and(criteria1);
            // The value is read from the global config cache, not from the database query above.
            DataObject pmDO1 = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            if (!pmDO1.containsTable("GlobalConfig")) {
                return "true";
            }
            Row row1 = pmDO1.getRow("GlobalConfig", criteria2);
            logger.log(Level.FINE, "PriorityMatrix TechOverride row :" + row1);
            if (row1 != null) {
                String dbTechOverride = (String) row1.get("PARAMVALUE");
                return dbTechOverride;
            }
            // When no TechOverride row exists, one is inserted with "true". Later calls then find
            // the row, and "true" becomes the stored default.
            DataObject pmDO = DataAccessUtil.getInstance().constructDataObject();
            Row row = new Row("GlobalConfig");
            row.set("CATEGORY", "PriorityMatrix");
            row.set("PARAMETER", "TechOverride");
            row.set("PARAMVALUE", "true");
            pmDO.addRow(row);
            ResourcesUtil.getInstance().add(pmDO);
            return "true";
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while updating GlobalConfig", e);
            return "true";
        }
    }

	
	public JSONObject getCSIModel() throws Exception {
        ArrayList tableNames = new ArrayList();
        tableNames.add("CategoryDefinition");
        tableNames.add("SubCategoryDefinition");
        tableNames.add("ItemDefinition");

        JSONObject csiJSON = null;
        csiJSON = (JSONObject) CacheManager.getCacheRepository().getFromCache("CSI_MODEL", tableNames, true);
        if (csiJSON == null) {
            synchronized (this) {
                csiJSON = (JSONObject) CacheManager.getCacheRepository().getFromCache("CSI_MODEL", tableNames, true);
                if (csiJSON == null) {
                    SelectQuery catSQL = new SelectQueryImpl(Table.getTable("CategoryDefinition"));
                    catSQL.addSelectColumn(Column.getColumn("CategoryDefinition", "*"));
                    catSQL.addSortColumn(new SortColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"), Boolean.TRUE));
                    DataObject catDO = DataAccessUtil.getInstance().get(catSQL);

                    SelectQuery subCatSQL = new SelectQueryImpl(Table.getTable("SubCategoryDefinition"));
                    subCatSQL.addSelectColumn(Column.getColumn("SubCategoryDefinition", "*"));
                    subCatSQL.addSortColumn(new SortColumn(Column.getColumn("SubCategoryDefinition", "NAME"), Boolean.TRUE));
                    DataObject sCatDO = DataAccessUtil.getInstance().get(subCatSQL);

                    SelectQuery itemSQL = new SelectQueryImpl(Table.getTable("ItemDefinition"));
                    itemSQL.addSelectColumn(Column.getColumn("ItemDefinition", "*"));
                    itemSQL.addSortColumn(new SortColumn(Column.getColumn("ItemDefinition", "NAME"), Boolean.TRUE));
                    DataObject itemDO = DataAccessUtil.getInstance().get(itemSQL);

                    // Items are grouped first, then subcategories, then categories, so each level
                    // can embed the finished map of the level below. Reordering the three passes
                    // would leave the nested maps empty.
                    HashMap itemandSubCatMap = new HashMap();
                    JSONObject itemJSON = new JSONObject();

                    Iterator itemIter = itemDO.getRows("ItemDefinition");
                    while (itemIter.hasNext()) {
                        Row itemRow = (Row) itemIter.next();
                        Long itemKey = (Long) itemRow.get("ITEMID");
                        // SUBCATEGORYID is unboxed to a primitive here, so a row with a null
                        // SUBCATEGORYID throws NullPointerException. The value is boxed back to
                        // Long as a map key, which is why the scKey lookup during the subcategory
                        // pass finds it.
                        long subCat = (Long) itemRow.get("SUBCATEGORYID");
                        String itemValue = (String) itemRow.get("NAME");
                        Boolean isItemDeleted = (Boolean) itemRow.get("ISDELETED");
                        // An item whose SUBCATEGORYID matches no subcategory row is grouped here
                        // but never reached from the subcategory pass. It therefore does not
                        // appear in the result.
                        if (itemandSubCatMap.get(subCat) == null) {
                            itemJSON = new JSONObject();
                        } else {
                            itemJSON = (JSONObject) itemandSubCatMap.get(subCat);
                        }
                        // Every level uses the same three-slot shape: [name, children, isDeleted].
                        // Items have no children, so their middle slot is always an empty object.
                        // Example: "5" -> ["Laptop", {}, false].
                        ArrayList itemArray = new ArrayList();
                        itemArray.add(itemValue);
                        itemArray.add(new JSONObject());
                        itemArray.add(isItemDeleted);
                        itemJSON.put(itemKey.toString(), itemArray);
                        itemandSubCatMap.put(subCat, itemJSON);
                    }

                    JSONObject subCatJSON = new JSONObject();
                    HashMap subCatandCatMap = new HashMap();

                    Iterator sCatIter = sCatDO.getRows("SubCategoryDefinition");
                    while (sCatIter.hasNext()) {
                        Row sCatRow = (Row) sCatIter.next();
                        Long scKey = (Long) sCatRow.get("SUBCATEGORYID");
                        Long cat = (Long) sCatRow.get("CATEGORYID");
                        String scValue = (String) sCatRow.get("NAME");
                        Boolean isSubCatDeleted = (Boolean) sCatRow.get("ISDELETED");

                        // As with items, a subcategory whose CATEGORYID has no category row is
                        // left out of csiJSON.
                        if (subCatandCatMap.get(cat) == null) {
                            subCatJSON = new JSONObject();
                        } else {
                            subCatJSON = (JSONObject) subCatandCatMap.get(cat);
                        }
                        ArrayList subCatItemArray = new ArrayList();
                        subCatItemArray.add(scValue);

                        if (itemandSubCatMap.get(scKey) != null) {
                            subCatItemArray.add((JSONObject) itemandSubCatMap.get(scKey));
                        } else {
                            //Empty JSONObject when the subcategory has no items
                            subCatItemArray.add(new JSONObject());
                        }
                        subCatItemArray.add(isSubCatDeleted);
                        subCatJSON.put(scKey.toString(), subCatItemArray);
                        subCatandCatMap.put(cat, subCatJSON);
                    }

                    //Category map
                    csiJSON = new JSONObject();
                    Iterator catIter = catDO.getRows("CategoryDefinition");
                    while (catIter.hasNext()) {
                        Row catRow = (Row) catIter.next();
                        Long ckey = (Long) catRow.get("CATEGORYID");
                        String cvalue = (String) catRow.get("CATEGORYNAME");
                        Boolean isCatDeleted = (Boolean) catRow.get("ISDELETED");
                        ArrayList catSubCatArray = new ArrayList();
                        catSubCatArray.add(cvalue);
                        if (subCatandCatMap.get(ckey) != null) {
                            catSubCatArray.add((JSONObject) subCatandCatMap.get(ckey));
                        } else {
                            //Empty JSONObject when the category has no subcategories
                            catSubCatArray.add(new JSONObject());
                        }
                        catSubCatArray.add(isCatDeleted);
                        csiJSON.put(ckey.toString(), catSubCatArray);
                    }
                    //add to cache
                    CacheManager.getCacheRepository().addToCache("CSI_MODEL", csiJSON, tableNames);
                }
            }
        }
        logger.log(Level.FINE, "CSI : {0}", csiJSON);
        return csiJSON;
    }

	
	public JSONObject getGroupTechModel() throws Exception {
        logger.log(Level.FINE, "1--->MODIFIED WOUtil.getGroupTechModel {0}", System.currentTimeMillis());
        ArrayList tableNames = new ArrayList();
        tableNames.add("PortalTechnicians");
        tableNames.add("Queue_Technician");

        JSONObject grpTechJSON = null;
        grpTechJSON = (JSONObject) CacheManager.getCacheRepository().getFromCache("GRP_TECH_MODEL", tableNames, true);
        if (grpTechJSON == null) {
            synchronized (this) {
                grpTechJSON = (JSONObject) CacheUtil.getFromCache("GRP_TECH_MODEL", tableNames, true);
                if (grpTechJSON == null) {
                    grpTechJSON = new JSONObject();
                    // Key "0" holds every technician id. Every other key is a queue id mapped to
                    // its technician ids. A queue with no technicians has no key at all.
                    grpTechJSON.put("0", ServiceDeskUtil.getInstance().getAllTechnicianAsTree().keySet());
                    logger.log(Level.FINE, "2--->getGroupTechModel {0}", System.currentTimeMillis());
                    DataObject techGroupDO = ServiceDeskUtil.getInstance().getQueueTechnicianCache();
                    Iterator grpIter = techGroupDO.getRows("Queue_Technician");
                    Hashtable queueIDHash = new Hashtable();
                    while (grpIter.hasNext()) {
                        Row grpRow = (Row) grpIter.next();
                        Long gkey = (Long) grpRow.get("QUEUEID");
                        Long gvalue = (Long) grpRow.get("TECHNICIANID");
                        // Technician ids are appended in row order. One list per queue is created
                        // on first sight of the queue.
                        if (queueIDHash.get(gkey) != null) {
                            ((ArrayList) queueIDHash.get(gkey)).add(gvalue);   //No I18N
                        } else {
                            ArrayList temp = new ArrayList();
                            temp.add(gvalue);
                            queueIDHash.put(gkey, temp);
                        }
                    }
                    logger.log(Level.FINE, "3--->getGroupTechModel {0}", System.currentTimeMillis());
                    Enumeration e = queueIDHash.keys();
                    while (e.hasMoreElements()) {
                        Object id = e.nextElement();
                        ArrayList techArray = (ArrayList) queueIDHash.get(id);
                        grpTechJSON.put(id.toString(), techArray);   //No I18N
                    }
                    logger.log(Level.FINE, "4--->getGroupTechModel {0}", System.currentTimeMillis());
                    CacheUtil.addToCache("GRP_TECH_MODEL", grpTechJSON, tableNames);
                }
            }
        }
        return grpTechJSON;
    }

	
	 public JSONObject getSiteTechModel() throws Exception {
        ArrayList tableNames = new ArrayList();
        tableNames.add("SiteDefinition");
        tableNames.add("PortalTechnicians");
        tableNames.add("UserSiteMapping");
        tableNames.add("SiteConfigSettings");

        JSONObject siteTechJSON = null;
        siteTechJSON = (JSONObject) CacheUtil.getFromCache("SITE_TECH_MODEL", tableNames, true);
        if (siteTechJSON == null) {
            synchronized (this) {
                siteTechJSON = (JSONObject) CacheUtil.getFromCache("SITE_TECH_MODEL", tableNames, true);
                if (siteTechJSON == null) {
                    Set referedSites = ServiceDeskUtil.getInstance().getPureReferedSites(new Integer(7)).keySet();
                    logger.log(Level.FINE, "1--->getSiteTechModel {0}", System.currentTimeMillis());
                    siteTechJSON = new JSONObject();
                    ArrayList techArray1 = new ArrayList();
                    Map allTechs = HdServiceDeskUtil.getInstance().getSiteTechnicianAsTree(null, false);
                    allTechs = HdServiceDeskUtil.getInstance().getSortedMap(allTechs);
                    Iterator allTechIter = allTechs.keySet().iterator();
                    while (allTechIter.hasNext()) {
                        Long tKey = (Long) allTechIter.next();
                        techArray1.add(tKey);
                    }
                    // Key "0" holds all site technicians, ordered by getSortedMap. Site keys added
                    // below hold only active technicians mapped to that site.
                    siteTechJSON.put("0", techArray1);
                    logger.log(Level.FINE, "3--->getSiteTechModel {0}", System.currentTimeMillis());
                    Hashtable siteTechList = new Hashtable();
                    ArrayList activeTechList = new ArrayList(ServiceDeskUtil.getInstance().getAllTechnicianAsTree().keySet());
                    // Both site groups feed the same siteTechList, so the second call appends to
                    // lists created by the first.
                    updateSiteTechList(SiteUtil.getInstance().getCopyDefaultSettingsSites(new Integer(7)), siteTechList, activeTechList);
                    updateSiteTechList(SiteUtil.getInstance().getCustomDefaultSettingsSites(new Integer(7)), siteTechList, activeTechList);
                    Enumeration e = siteTechList.keys();
                    while (e.hasMoreElements()) {
                        Object id = e.nextElement();
                        List techList = (ArrayList) siteTechList.get(id);
                        siteTechJSON.put(id.toString(), techList);   //No I18N
                    }
                    // Referred sites are written last. Their [-1] list replaces any technician
                    // list a site got above.
                    for (Object id : referedSites) {
                        ArrayList techList = new ArrayList();
                        techList.add(new Long("-1"));
                        siteTechJSON.put(id.toString(), techList);   //No I18N
                    }
                    logger.log(Level.FINE, "4--->getSiteTechModel {0}", System.currentTimeMillis());
                    CacheUtil.addToCache("SITE_TECH_MODEL", siteTechJSON, tableNames);
                }
            }
        }
        return siteTechJSON;
    }

	
	 private void updateSiteTechList(ArrayList sites, Hashtable siteTechList, ArrayList activeTechList) throws Exception {
        SelectQuery siteSQL = new SelectQueryImpl(Table.getTable("SiteDefinition"));
        Join j = new Join("SiteDefinition", "UserSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, 1);
        siteSQL.addJoin(j);
        siteSQL.addSelectColumn(Column.getColumn("UserSiteMapping", "USERID"));
        siteSQL.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
        siteSQL.addSelectColumn(Column.getColumn("UserSiteMapping", "USERSITEMAPPINGID"));
        Criteria crit = new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), Boolean.FALSE, 0);
        crit = crit.and(new Criteria(Column.getColumn("SiteDefinition", "SITEID"), sites.toArray(), 8));
        siteSQL.setCriteria(crit);
        Connection conn = null;
        DataSet userSitesSet = null;
        try {
            conn = DBUtilities.getInstance().getConnection("SiteTechModel");
            // The helpdesk criteria must be added before the query runs. Applying it afterwards
            // would have no effect on the result.
            MDHSettings.getInstance().updateHelpdeskCriteria(siteSQL);
            userSitesSet = RelationalAPI.getInstance().executeQuery(siteSQL, conn);
            while (userSitesSet.next()) {
                Long sKey = (Long) userSitesSet.getValue("SITEID");
                Long sValue = (Long) userSitesSet.getValue("USERID");
                // Users not in the active technician list are skipped. contains is a linear scan,
                // so cost grows with users times technicians.
                if (!activeTechList.contains(sValue)) {
                    continue;
                }
                if (siteTechList.get(sKey) != null) {
                    ArrayList temp = (ArrayList) siteTechList.get(sKey);
                    temp.add(sValue);
                } else {
                    ArrayList temp = new ArrayList();
                    temp.add(sValue);
                    siteTechList.put(sKey, temp);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DBUtilities.closeQuietly(userSitesSet);
            DBUtilities.closeQuietly(conn);
        }
    }

	
	 public JSONObject getTechID_NameModel() throws Exception {

        Hashtable hash = ServiceDeskUtil.getInstance().getAllTechnician();
        JSONObject techStatus = TechnicianAvailabilityUtil.getInstance().getAllTechnicianStatus();
        ArrayList getTechOnLeave = new ArrayList();
        if (techStatus.opt("techOnLeave") != null) {
            getTechOnLeave = (ArrayList) ((JSONArray) techStatus.opt("techOnLeave")).toList();
        }
        JSONObject techid_NameJson = new JSONObject();
        Enumeration e = hash.keys();
        while (e.hasMoreElements()) {
            Object id = e.nextElement();
            Object name = hash.get(id);
            // Each entry is [{}, name], then status, then "leave" when the technician is on leave.
            // Example: [{}, "Name", "logout", "leave"].
            ArrayList techArray = new ArrayList();
            techArray.add(new JSONObject());
            techArray.add(name);
            // Status and leave markers are added only when any status is known. With an empty
            // status object, entries stay two elements long.
            if (techStatus.length() > 0) {
                Object availStatus = techStatus.opt(id.toString());
                if (availStatus != null) {
                    techArray.add(availStatus);
                } else {
                    // A technician missing from the status object is reported as "logout".
                    techArray.add("logout");
                }
                if (getTechOnLeave.contains((Long) id)) {
                    techArray.add("leave");

                }
            }
            techid_NameJson.put(id.toString(), techArray);   //No I18N
        }
        return techid_NameJson;
    }

    public StringBuffer getNumericAdditionalFieldLength(String columnName, String aliasName) throws Exception {
        StringBuffer fixedLength = new StringBuffer();
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ColumnAliases"));
        sql.addSelectColumn(new Column("ColumnAliases", "COLUMNALIASESID"));
        sql.addSelectColumn(new Column("ColumnAliases", "FIXED_LENGTH"));
        sql.addSelectColumn(new Column("ColumnAliases", "ONLY_NUMERIC"));
        Column column1 = new Column("ColumnAliases", "COLUMNNAME");
        Criteria cri = new Criteria(column1, columnName, 0);
        Column column2 = new Column("ColumnAliases", "ALIASNAME");
        cri = cri.and(column2, aliasName, 0);
        sql.setCriteria(cri);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("ColumnAliases")) {
            Iterator it = dObject.getRows("ColumnAliases");
            while (it.hasNext()) {
                Row userRow = (Row) it.next();
                fixedLength.append(userRow.get("FIXED_LENGTH"));
                fixedLength.append(",");
                fixedLength.append(userRow.get("ONLY_NUMERIC"));
            }
        }
        return fixedLength;

    }

    public static Vector getColumnData(String colid) throws Exception {
        Vector col_data = new Vector();
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ReportColumnDetails"));
        String bs[] = {"SUBMODULE_ID"};
        String rf[] = {"SUBMODULE_ID"};
        Join join1 = new Join("ReportColumnDetails", "ReportSubModules", bs, rf, 2);
        sql.addJoin(join1);
        sql.addSelectColumn(new Column("ReportColumnDetails", "COLUMN_ID"));
        sql.addSelectColumn(new Column("ReportColumnDetails", "COLUMN_NAME"));
        sql.addSelectColumn(new Column("ReportSubModules", "TABLE_NAME"));
        sql.addSelectColumn(new Column("ReportSubModules", "SUBMODULE_ID"));
        Column column1 = new Column("ReportColumnDetails", "COLUMN_ID");
        Criteria cri = new Criteria(column1, colid, 0);
        sql.setCriteria(cri);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        String table = null;
        String column_name = null;
        if (dObject.containsTable("ReportSubModules")) {
            Iterator it = dObject.getRows("ReportSubModules");
            Row userRow = null;
            if (it.hasNext()) {
                userRow = (Row) it.next();
                table = userRow.get("TABLE_NAME").toString();
            }
        }
        if (dObject.containsTable("ReportColumnDetails")) {
            Iterator it = dObject.getRows("ReportColumnDetails");
            Row userRow = null;
            if (it.hasNext()) {
                userRow = (Row) it.next();

                column_name = userRow.get("COLUMN_NAME").toString();
            }
        }
        if (table != null && column_name != null) {
            Connection conn = null;
            Statement stmt = null;
            ResultSet rs = null;
            try {
                if ("66".equals(colid) || "367".equals(colid) || "4083".equals(colid)) {
                    sql = new SelectQueryImpl(new Table("SDUser"));
                    Column col = new Column("PORTALUSERS", "STATUS");
                    cri = new Criteria(col, "ACTIVE", 0);
                    sql.setCriteria(cri);
                    String bs2[] = {"USERID"};
                    String rf2[] = {"USER_ID"};
                    Join join2 = new Join("SDUser", "AaaUser", bs2, rf2, 2);
                    sql.addJoin(join2);
                    sql.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, 1));
                    sql.addSortColumn(new SortColumn("AaaUser", "FIRST_NAME", true));
                    sql.addSelectColumn(new Column("AaaUser", "FIRST_NAME", column_name).distinct());
                    MDHSettings.getInstance().updateHelpdeskCriteria(sql);
                    String query = RelationalAPI.getInstance().getSelectSQL(sql);
                    conn = DBUtilities.getInstance().getConnection("Get column data");
                    stmt = conn.createStatement();
                    rs = stmt.executeQuery(query);
                    String tmp = null;
                    while (rs.next()) {
                        tmp = rs.getString(1);
                        if (tmp != null) {
                            col_data.add(tmp);
                        }
                    }
                } else if ("32".equals(colid) || "517".equals(colid) || "4049".equals(colid) || "5022".equals(colid) || "6020".equals(colid)) {
                    sql = new SelectQueryImpl(new Table("SDUser"));
                    Column col = new Column("PortalUsers", "STATUS");
                    cri = new Criteria(col, "ACTIVE", 0);
                    sql.setCriteria(cri);
                    String bs2[] = {"USERID"};
                    String rf2[] = {"USER_ID"};
                    Join join2 = new Join("SDUser", "AaaUser", bs2, rf2, 2);
                    sql.addJoin(join2);
                    String bs3[] = {"TECHNICIANID"};
                    String rf3[] = {"USER_ID"};
                    Join join3 = new Join("SDUser", "PortalUsers", bs2, bs2, 2);
                    sql.addJoin(join3);
                    Join join4 = new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, 2);
                    sql.addJoin(join4);
                    sql.addSortColumn(new SortColumn("AaaUser", "FIRST_NAME", true));
                    sql.addSelectColumn(new Column("AaaUser", "FIRST_NAME", column_name).distinct());
                    MDHSettings.getInstance().updateHelpdeskCriteria(sql);
                    String query = RelationalAPI.getInstance().getSelectSQL(sql);
                    conn = DBUtilities.getInstance().getConnection("Get column data");
                    stmt = conn.createStatement();
                    rs = stmt.executeQuery(query);
                    String tmp = null;
                    while (rs.next()) {
                        tmp = rs.getString(1);
                        if (tmp != null) {
                            col_data.add(tmp);
                        }
                    }
                } else {
                    sql = new SelectQueryImpl(new Table(table));
                    sql.addSelectColumn(new Column(table, column_name, column_name).distinct());
                    sql.addSortColumn(new SortColumn(table, column_name, true));
                    MDHSettings.getInstance().updateHelpdeskCriteria(sql);
                    String query = RelationalAPI.getInstance().getSelectSQL(sql);
                    conn = DBUtilities.getInstance().getConnection("Get column data");
                    stmt = conn.createStatement();
                    rs = stmt.executeQuery(query);
                    String tmp = null;
                    while (rs.next()) {
                        tmp = rs.getString(1);
                        if (tmp != null) {
                            col_data.add(tmp);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBUtilities.closeQuietly(rs);
                DBUtilities.closeQuietly(stmt);
                DBUtilities.closeQuietly(conn);
            }

        }
        return col_data;
    }

    public static String getPickStatus(String columnid) throws Exception {

        SelectQueryImpl sql = new SelectQueryImpl(new Table("ReportColumnDetails"));
        sql.addSelectColumn(new Column("ReportColumnDetails", "*"));
        Column column1 = new Column("ReportColumnDetails", "COLUMN_ID");
        Criteria cri = new Criteria(column1, columnid, 0);
        sql.setCriteria(cri);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        String dt = null;
        if (dObject.containsTable("ReportColumnDetails")) {
            Row row = dObject.getFirstRow("ReportColumnDetails");
            dt = row.get("PICKSTATUS").toString();
        } else {
            throw new Exception("Column type not found!!!");
        }
        return dt;
    }

    public DataObject getFullDescriptionForDescAndResoln(DataObject dao) throws IOException {
        try {

            if (dao.containsTable("WorkOrderToDescription")) {
                Row descRow = dao.getFirstRow("WorkOrderToDescription");
                Long attachID = (Long) descRow.get("ATTACHMENTID");
                if (attachID != null) {
                    String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
                    if (content.length() > 0) {
                        descRow.set("FULLDESCRIPTION", content);
                        dao.updateRow(descRow);
                    }
                }
            }
            if (dao.containsTable("RequestResolution")) {
                Row descRow = dao.getFirstRow("RequestResolution");
                Long attachID = (Long) descRow.get("ATTACHMENTID");
                if (attachID != null) {
                    String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
                    if (content.length() > 0) {
                        descRow.set("RESOLUTION", content);
                        dao.updateRow(descRow);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dao;
    }

    protected DataObject getWorkOrderDO(Long woId, HashMap<String, List<String>> reqTablesList, Criteria criteria) throws Exception {
        DataObject woDO = null;
        Criteria woCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0);
        SelectQuery sql = getWorkOrderQuery(reqTablesList);
        sql.setCriteria(woCrit.and(criteria));

        try {
            woDO = DataAccessUtil.getInstance().get(sql);
            if (reqTablesList.containsKey("WorkOrderToDescription") || reqTablesList.containsKey("RequestResolution")) {
                woDO = getFullDescriptionForDescAndResoln(woDO);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return woDO;
    }

    public DataObject getWorkOrderDO(Long woId, HashMap<String, List<String>> reqTablesList) throws Exception {
        DataObject woDO = null;
        Criteria woCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0);
        SelectQuery sql = getWorkOrderQuery(reqTablesList);
        sql.setCriteria(woCrit);

        woDO = DataAccessUtil.getInstance().get(sql);
        if (woDO.isEmpty()) {
            throw new Exception("NO WORKORDER WITH ID " + woId + " EXISTS");
        }
        try {
            if (reqTablesList.containsKey("WorkOrderToDescription") || reqTablesList.containsKey("RequestResolution")) {
                woDO = getFullDescriptionForDescAndResoln(woDO);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return woDO;
    }

    private SelectQuery getWorkOrderQuery(HashMap<String, List<String>> reqTablesList) {
        String woCol = "WORKORDERID";
        Column woIdCol = Column.getColumn("WorkOrder", woCol);
        SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        try {
            if (reqTablesList != null) {
                for (String key : reqTablesList.keySet()) {
                    List<String> colList = reqTablesList.get(key);
                    if (key.equals("WorkOrderToDescription") || key.equals("RequestResolution")) {
                        colList = Arrays.asList(new String[]{"*"});
                    }
                    if (colList.contains("*")) {
                        colList = MetaDataUtil.getTableDefinitionByName(key).getColumnNames();
                    }
                    List<Column> newColList = colList.stream().map(col -> Column.getColumn(key, col)).collect(Collectors.toList());

                    String refCol = key.equals("WorkOrder") ? woCol : QueryConstructor.getSuitableFK(key, "WorkOrder").getFkColumns().get(0);
                    if (!key.equals("WorkOrder")) {
                        Join join = new Join("WorkOrder", key, new String[]{woCol}, new String[]{refCol}, 1);
                        sql.addJoin(join);
                        if (key.equals("WO_Resources")) {
                            Join resJoin = new Join(key, "ResourcesQAMapping", new String[]{"UID"}, new String[]{"MAPPINGID"}, 1);
                            sql.addJoin(resJoin);
                            sql.addSelectColumn(Column.getColumn("ResourcesQAMapping", "*"));
                        }
                    }
                    sql.addSelectColumns(newColList);
                    if (!colList.contains(refCol)) {
                        sql.addSelectColumn(Column.getColumn(key, refCol));
                    }

                }
                if (!sql.getSelectColumns().contains(woIdCol)) {
                    sql.addSelectColumn(woIdCol);
                }
            } else {
                sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sql;
    }

    /**
     * Checks whether the user taken from the API context may access the given work order.
     *
     * @param woID       Work Order ID
     * @return boolean True if he is authorised else false
     * @throws Exception when there is a DataAccess issue or invalid input
     */
    public boolean checkUserAccessPersmission(Long woID) throws Exception {
        return checkUserAccessPersmission(woID, null, null, null, true) != null;
    }

    /**
     * Checks whether the given user may access the given work order.
     *
     * @param woID       Work Order ID
     * @param personalityDO       Work order DO, fetched when null
     * @param userId       User ID, taken from the API context when null
     * @return boolean True if he is authorised else false
     * @throws Exception when there is a DataAccess issue or invalid input
     */
    public boolean checkUserAccessPersmission(Long woID, DataObject personalityDO, Long userId) throws Exception {
        return checkUserAccessPersmission(woID, personalityDO,null, userId, true) != null;
    }

    /**
     * Checks whether the given user may access the given work order in the given operation mode.
     *
     * @param woID       Work Order ID
     * @param woDO       Work order DO, fetched when null
     * @param mode       operation mode
     * @param userId       User ID, taken from the API context when null
     * @param onlyForAuth If true, only the columns needed for the check are fetched when no DO is at hand
     * @return the work order DO if he is authorised else null
     * @throws Exception when there is a DataAccess issue or invalid input
     */
    public DataObject checkUserAccessPersmission(Long woID, DataObject woDO, String mode, Long userId, boolean onlyForAuth) throws Exception {
        boolean hasAccess = true;

        if (userId == null) {
            userId = HdServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        }

        if ("Requester".equals(HdServiceDeskUtil.getInstance().getUserType(userId))) {
            woDO = woDO == null ? WorkOrderAuthorizationUtil.getInstance().getMinimalWorkOrderDO(woID) : woDO;
            hasAccess = checkUserAccessPersmissionForRequester(woID, woDO, mode, userId);
        } else {
            Pair<Boolean, Optional<DataObject>> result = checkAccessPermissionForTechnician(woID, mode, userId);
            hasAccess = result.getKey();
            if (result.getValue().isPresent()) {
                woDO = result.getValue().get();
            } else if (onlyForAuth) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));
                selectQuery.addSelectColumn(Column.getColumn("WorkOrder", "ISSHARED"));
                selectQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                selectQuery.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
                selectQuery.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0));
                woDO = DataAccessUtil.getInstance().get(selectQuery);
            } else {
                woDO = WorkOrderAuthorizationUtil.getInstance().getMinimalWorkOrderDO(woID);
            }
        }
        if (woDO.isEmpty()) {
            throw new Exception("NO WORKORDER WITH ID " + woID + " EXISTS");
        }

        if (!hasAccess) {
            boolean isShared = (Boolean) woDO.getFirstValue("WorkOrder", "ISSHARED");
            if (isShared) {
                hasAccess = checkSharedList(woID, userId);
            }
        }
        if ("Requester".equals(HdServiceDeskUtil.getInstance().getUserType(userId)) && "viewWOApproval".equals(mode) && "false".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("ShowApprovalTab", "RequestFeatures"))) {
            hasAccess = false;
        }
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (!hasAccess && apiRequest != null && apiRequest.operation.equals(EntityOperation.GET) && ("media".equals(apiRequest.entity.getName()) || "attachment".equals(apiRequest.entity.getName())) && ApprovalUtil.getInstance().isApproverOfRequest(woID, null)) {
            hasAccess = true;
        }
        if (!hasAccess && apiRequest != null && apiRequest.inputData != null) {
            Map inputMap = apiRequest.inputData.getParams();
            if (inputMap != null && inputMap.containsKey("APPROVAL_KEY")) {
                String[] approvalKeyArr = (String[]) inputMap.get("APPROVAL_KEY");
                if (approvalKeyArr[0] != null) {
                    if (WorkOrderAPIUtil.getInstance().canViewApproval(woID, approvalKeyArr[0])) {
                        hasAccess = true;
                    } else {
                        WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Operation for approval is unauthorized");
                        throw new SDPAPIException("sdp.common.noprivilege", 4002);
                    }
                }
            }
        }
        return hasAccess ? woDO : null;
    }

    /**
     * The function takes Work Order ID and operation mode and user ID as parameter
     *
     * @param woID Work Order ID
     * @param mode operation mode
     * @param u_id user id
     * @return Pair with boolean-True is he is authorised else false on the left of the pair and Optional<DataObject> on the right of the pair
     * @throws Exception could be because of invalid work order id or some db issue
     */
    private Pair<Boolean, Optional<DataObject>> checkAccessPermissionForTechnician(Long woID, String mode, Long u_id) throws Exception {
        boolean hasAccess = false;
        DataObject woDO = null;
        List<String> colList = new ArrayList<>(MetaDataUtil.getTableDefinitionByName("WorkOrderStates").getColumnNames());
        colList.remove("EMAIL_CC");
        HashMap<String, List<String>> reqTablesList = new HashMap<>();
        reqTablesList.put("WorkOrder", Arrays.asList(new String[]{"*"}));
        reqTablesList.put("WorkOrderStates", colList);
        reqTablesList.put("WorkOrder_Queue", Arrays.asList(new String[]{"*"}));
        reqTablesList.put("WorkOrderToLifecycle", Arrays.asList(new String[]{"*"}));

        Criteria roleCriteria = HdSelectQueryUtil.getInstance().getRestrictionRoleCriteria("WorkOrder", "WorkOrderStates", "WorkOrder_Queue", null, false, u_id);
        logger.log(Level.FINE, "roleCriteria is {0}", roleCriteria);
        Criteria editorCrit = new Criteria(Column.getColumn("WorkOrderStates", "EDITORID"), u_id, 0);
        Criteria finalCrit = roleCriteria != null ? roleCriteria.or(editorCrit) : null;
        woDO = getWorkOrderDO(woID, reqTablesList, finalCrit);
        hasAccess = woDO != null && woDO.containsTable("WorkOrder");

        if (!hasAccess && (ServiceDeskUtil.getInstance().isUserContainsRole("TaskTechnicianViewRequest", u_id) || ServiceDeskUtil.getInstance().isUserContainsRole("TaskGroupTechnicianViewRequest", u_id))) {
            hasAccess = canTaskTechnicianViewRequest(woID, u_id);
        }

        if (!hasAccess) {
            logger.log(Level.WARNING, "UNAUTHORISED ACCESS.  Technician with id : {0} tried to view request {1}, but the request is not in the scope of his/her roles.  Entry rejected.", new Object[]{u_id, woID});
        }
        return Pair.of(hasAccess, woDO != null && woDO.containsTable("WorkOrder") ? Optional.of(woDO) : Optional.empty());
    }

    
    private boolean checkUserAccessPersmissionForRequester(
			Long woID,DataObject personalityDO,String mode,Long userId) throws Exception{
        logger.log(Level.FINE, "in checkUserAccessRestrictions for woID {0}", woID);
		Long u_id = userId;
		Long editorId = null;
		if(personalityDO.containsTable("WorkOrder") && personalityDO.containsTable("WorkOrderStates")){
			Row wosRow = personalityDO.getFirstRow("WorkOrderStates");
			editorId = (Long)wosRow.get("EDITORID");
		}else{
			editorId = HdSDAuthorizationUtil.getInstance().getEditorId(woID);
		}
		// The editor of the work order is always granted access, before any requester or manager
		// rule is applied.
		if (woID != null && editorId != null && editorId.equals(u_id)) {
			return true;
		}
		// Without both WorkOrder and WorkOrderStates in the given DataObject, and for users whose
		// type is not "Requester", access is denied unless the editor check above passed.
		if(personalityDO.containsTable("WorkOrder") && personalityDO.containsTable("WorkOrderStates")){
			if ("Requester".equals(HdServiceDeskUtil.getInstance().getUserType(userId))) {
				Row woRow = personalityDO.getFirstRow("WorkOrder");
				Long user_id = u_id;
				Long user_id_in_db = (Long) woRow.get("REQUESTERID");
				Long onBehalfOf_UserId = (Long) woRow.get("OBOID");
				// A requester who raised the request falls through to true; everyone else needs
				// the on-behalf-of match or a manager role.
				if (!user_id.equals(user_id_in_db)) {
					
//					Check whether onBehalfOf_user has raised the request
					if(onBehalfOf_UserId!=null && !"0".equals(onBehalfOf_UserId) && !"-1".equals(onBehalfOf_UserId)
							&& user_id.equals(onBehalfOf_UserId)){
						return true;
					}
					//Check whether this guy is a manager of other user
					Criteria userIsManager = new Criteria(Column.getColumn("UserManager", "USERID"), user_id, QueryConstants.EQUAL);
					userIsManager = userIsManager.and(Column.getColumn("UserManager", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL);
					DataObject chkManager = DataAccessUtil.getInstance().get("UserManager", userIsManager);
					if(chkManager.containsTable("UserManager")){
						//user is a manager to some user.
						Integer mRole = (Integer) chkManager.getValue("UserManager", "MANAGERROLE", (Criteria) null);
						if(ServiceDeskUtil.isMSPOrSCP()){
						logger.log(Level.FINE, "USERMANAGER role is {0}", mRole);
						}
						if (UserAdminUtil.MANAGERROLE_DEPT_REQUEST.equals(mRole)) {
							//check the dept
							Long userDeptID = HdServiceDeskUtil.getInstance().getUserDeptID(user_id);
							Long woDeptID = (Long) woRow.get("DEPTID");
							logger.log(Level.FINE, "In checkUserAccessPersmission and userDeptID is {0} woDeptID is {1}", new Object[]{userDeptID, woDeptID});
							// Department rule: both departments null allows access, exactly one
							// null denies it, and different departments allow access only to the
							// editor.
							if (userDeptID == null && woDeptID == null) {
								return true;
							} else if ((userDeptID == null && woDeptID != null) || (userDeptID != null && woDeptID == null)) {
								return false;
							}
							else if (!userDeptID.equals(woDeptID)) {
								//so he may be the editor
								Row wosRow = personalityDO.getFirstRow("WorkOrderStates");
								Long editor = (Long) wosRow.get("EDITORID");
								if (editor != null && user_id.equals(editor)) {
									return true;
								}
								logger.log(Level.WARNING, "UNAUTHORISED ACCESS.  Requester with id : {0} tried to view request {1}, but the request does not belong to his Deprtment {2}, it belongs to Deprtment {3}.  Entry rejected.", new Object[]{user_id, woID, userDeptID, woDeptID});
								return false;
							}

							return true;
						}
						else if (UserAdminUtil.MANAGERROLE_SITE_REQUEST.equals(mRole)) {
								Long userSiteID = HdServiceDeskUtil.getInstance().getRequesterSite(user_id);
								Long woSiteID = (Long) woRow.get("SITEID");
								// A requester site of -1 matches a work order without a site; any
								// other pair must be equal.
								if(userSiteID.equals(-1L)&& woSiteID == null){
									return true;
								}else if(!userSiteID.equals(woSiteID)){
									logger.log(Level.WARNING, "UNAUTHORISED ACCESS.  Requester with id : {0} tried to view request {1}, but the request does not belong to his Site {2}, it belongs to Site {3}.  Entry rejected.", new Object[]{user_id, woID, userSiteID, woSiteID});
									return false;
								}
								return true;
						}
						else if (ServiceDeskUtil.isMSPOrSCP() && UserAdminUtil.MANAGERROLE_ACCOUNT_REQUEST.equals(mRole)) {
								Long userAccountID = accountUtil.getRequesterAccount(user_id);
								// Assumes a WorkOrderAccountMapping row is present in the
								// DataObject for account-scoped managers.
								Row wamRow = personalityDO.getFirstRow("WorkOrderAccountMapping");
								Long woAccountID = (Long) wamRow.get("ACCOUNTID");
								if(!userAccountID.equals(woAccountID)){
									logger.log(Level.WARNING, "UNAUTHORISED ACCESS.  Requester with id : {0} tried to view request {1}, but the request does not belong to his account {2}, it belongs to account {3}.  Entry rejected.", new Object[]{user_id, woID, userAccountID, woAccountID});
									return false;
								}
								return true;
						}
						else if (ServiceDeskUtil.isSCPLicense() && UserAdminUtil.MANAGERROLE_RESTRICTED_ACCOUNT_REQUEST.equals(mRole)) {
							return checkUserAccessPermissionForManagerRole(woID, personalityDO, user_id, mRole);
						}
						else if (!ServiceDeskUtil.isMSPOrSCP() && UserAdminUtil.MANAGERROLE_ALL_REQUEST.equals(mRole)) {
							return true;
						}
						else{
							logger.log(Level.WARNING, "UNAUTHORISED ACCESS.  Requester with id : {0} tried to view request {1}, but the MANAGERROLE {2} is not valid.  Entry rejected.", new Object[]{user_id, woID, mRole});
							return false;
						}
					}else{
						logger.log(Level.WARNING, "UNAUTHORISED ACCESS.  Requester with id : {0} tried to view request {1}, but the user has not raised the request and does not have any Managerial roles.  Entry rejected.", new Object[]{user_id, woID});
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the SLA Name for SLAID DO
	 * @param slaID
	 * @return slaName
	 * @throws Exception
	 */
	public String getSLAName(Long slaID) throws Exception {
		String slaName = null;
		// The cached SLA DataObject is searched first; only on a miss is SLADefinition queried
		// directly for that SLAID.
		DataObject slaDO = getSLADO(null);
		Criteria slaCrit = new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaID, QueryConstants.EQUAL);
		Row slaRow = slaDO.getRow("SLADefinition", slaCrit);
		if (slaRow != null) {
			slaName = (String) slaRow.get("SLANAME");
		} else {
			SelectQuery sql = new SelectQueryImpl(Table.getTable("SLADefinition"));
			sql.addSelectColumn(Column.getColumn("SLADefinition", "SLAID"));
			sql.addSelectColumn(Column.getColumn("SLADefinition", "SLANAME"));
			sql.setCriteria(slaCrit);
			slaDO = DataAccessUtil.getInstance().get(sql);
			slaName = (String) slaDO.getValue("SLADefinition", "SLANAME", slaCrit);
		}
		logger.log(Level.FINE, "getSLAName  >> {0} : {1}", new Object[]{slaID, slaName});
		return slaName;
	}

	/**
	 * check if SGT compliance 
	 * @param woDO
	 * @return whether the work order is compatible
	 * @throws Exception
	 */
	@Deprecated
	public boolean checkSGTCompliance(DataObject woDO) throws Exception {
		boolean isCompatible = false;
		Long siteID = (Long) woDO.getValue("WorkOrder", "SITEID", (Criteria) null);
		Long groupID = (Long) woDO.getValue("WorkOrder_Queue", "QUEUEID", (Criteria) null);
		Long techID = (Long) woDO.getValue("WorkOrderStates", "OWNERID", (Criteria) null);
		Long woID = (Long) woDO.getValue("WorkOrder", "WORKORDERID", (Criteria) null);

		int s = 4;
		int g = (groupID != null) ? 2 : 0;
		int t = (techID != null) ? 1 : 0;
		// Site is bit 4, group bit 2 and technician bit 1, so a work order with a group and an
		// owner gives 4|2|1 = 7, and one with only an owner gives 5.
		int result = s | g | t;

		logger.log(Level.FINE, "checkSGTCompliance DO test case is {0}", result);

		switch (result) {
			case 0: //no site group tech
			case 1: //only tech
			case 2: //only group
			case 3: //no site
			case 4: //only site
				break;
			case 5:
				//site and tech
				isCompatible = checkSiteTechMap(woDO);

				break;
			case 6:
				//site and group
				isCompatible = checkSiteGroupMap(woDO);

				break;
			case 7:
				//site group tech
				isCompatible = checkSiteGroupTechMap(woDO);

				break;
		}
		return isCompatible;
	}

	public Long getSubcategoryIDForSubCategoryName(String subcategoryName) {
		return getSubcategoryIDForSubCategoryName(subcategoryName, null);
	}

	public Long getSubcategoryIDForSubCategoryName(String subcategoryName, Long categoryID) {
		// Returns -1 when nothing matches or the query fails. If several subcategories share the
		// name, the last row iterated wins.
		Long subcategoryID=-1l;
		SelectQueryImpl sql=new SelectQueryImpl(new Table("SubCategoryDefinition"));
		sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
		sql.setCriteria(new Criteria(Column.getColumn("SubCategoryDefinition", "NAME"), subcategoryName, QueryConstants.EQUAL));
		// A categoryID of null or -1 means the name is matched across all categories.
		if (categoryID != null && categoryID != -1) {
			sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("SubCategoryDefinition", "CATEGORYID"), categoryID, QueryConstants.EQUAL)));
		}
		try {
			DataObject dataObject = DataAccessUtil.getInstance().get(sql);
			Iterator iter = dataObject.getRows("SubCategoryDefinition");
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				subcategoryID = (Long) row.get("SUBCATEGORYID");
			}
		} catch (Exception e) {
			System.err.println("Error when getting subcategory ID for subcategory name "+e);
			e.printStackTrace();
		}
		return subcategoryID;
	}

	
	public Long getItemIDForItemName(String itemName, Long subCategoryID){
		// Returns -1 when nothing matches or the query fails; with duplicate names the last row
		// iterated wins.
		Long itemID = -1l;
		SelectQueryImpl sql=new SelectQueryImpl(new Table("ItemDefinition"));
		sql.addSelectColumn(Column.getColumn("ItemDefinition", "ITEMID"));
		sql.setCriteria(new Criteria(Column.getColumn("ItemDefinition", "NAME"), itemName, QueryConstants.EQUAL));
		// A subCategoryID of null or -1 means the name is matched across all subcategories.
		if(subCategoryID != null && subCategoryID != -1){
			sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("ItemDefinition", "SUBCATEGORYID"), subCategoryID, QueryConstants.EQUAL)));
		}
		try{
			DataObject dataObject = DataAccessUtil.getInstance().get(sql);
			Iterator iter = dataObject.getRows("ItemDefinition");
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				itemID = (Long) row.get("ITEMID");
			}
		}catch(Exception e){
			logger.log(Level.SEVERE, "Error when getting subcategory ID for subcategory name {0}" ,e);
			e.printStackTrace();
		}
		return itemID;
	}

	public boolean canOverRidePriorityMatrix(){
		String canOverRide = "false";
		try {
			canOverRide = GlobalConfigUtil.getInstance().getGlobalConfigValue("TechOverride", "PriorityMatrix");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Boolean.valueOf gives true only for "true" in any case; a null value or a failed lookup
		// yields false.
		return Boolean.valueOf(canOverRide);
	}

	public boolean checkSiteTechMap(String siteId, String techId, WorkOrderForm form) {

		boolean isSiteCompatible = false;
		boolean isTechCompatible = false;
		Iterator i1 = null;
		JSONObject allTechJSON = null;
		try {
			logger.log(Level.FINE, "Inside checkSiteTechMap and getsite model is{0}", getSiteTechModel());
			allTechJSON = getSiteTechModel();
			if (allTechJSON != null) {
				i1 = allTechJSON.keys();
				while (i1.hasNext()) {
					String siteName = (String) i1.next();
					if (siteName.equals(siteId)) {
						isSiteCompatible = true;
						JSONArray arrSites = allTechJSON.getJSONArray(siteName);
						for (int i = 0; i < arrSites.length(); i++) {
							Long technicianId = (Long) arrSites.get(i);
							// A techId that is not numeric throws NumberFormatException here; the
							// catch below swallows it and the form is reset as for a mismatch.
							if (technicianId.equals(new Long(techId))) {
								isTechCompatible = true;
								return true;
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Reached only when no match returned early. An unknown site resets the form's site to "0"
		// and clears the technician; a known site with an unmapped technician clears only the
		// technician.
		if (isSiteCompatible == false) {
			form.setSiteID("0");
			form.setTechnician(null);
		}else if(isTechCompatible == false){
			form.setTechnician(null);
		}
		logger.log(Level.FINE, "Inside checkSiteTechMap and isSiteCompatible :{0} isTechCompatible:{1} return :{2}", new Object[]{isSiteCompatible, isTechCompatible, (isSiteCompatible && isTechCompatible)});
		return (isSiteCompatible && isTechCompatible);

	}

	
	public boolean checkGroupTechMap(String groupId, String techId)throws Exception {
        JSONObject allGroupJSON = null;
         boolean isGroupCompatible = false;
         logger.log(Level.FINE, "Inside checkSiteGroupTechMap and getGroupTechModel is{0}", getGroupTechModel());
         allGroupJSON = getGroupTechModel();
         if (allGroupJSON != null) {
                 Iterator i1 = allGroupJSON.keys();
                 while (i1.hasNext()) {
                         String groupName = (String) i1.next();
                         // Group keys in the model are strings, so groupId is compared as text
                         // while techId is parsed to a Long.
                         if (groupName.equals(groupId)) {                                 
                                 JSONArray arrGroups = allGroupJSON.getJSONArray(groupName);
                                 for (int i = 0; i < arrGroups.length(); i++) {
                                         Long tech = (Long) arrGroups.get(i);
                                         if(tech.equals(new Long(techId))){                                        
                                             isGroupCompatible = true;
                                             // Leaves only the technician loop; the outer scan
                                             // over groups continues.
                                             break;
                                         }                                        
                                 }
                         }
                 }
         }
         return isGroupCompatible;
 }

	
	public Boolean checkForSiteChange(Long oldSiteId, Long newSiteId) throws Exception {
		Long temp2 = null;
		// A site counts only if getReferedSiteID returns something for mode 1 or 2; otherwise it
		// is treated as absent.
		if (oldSiteId != null) {
			Long temp1 = AdminOperationalUtil.getInstance().getReferedSiteID(oldSiteId, 1);
			temp2 = AdminOperationalUtil.getInstance().getReferedSiteID(oldSiteId, 2);
			if (temp1 == null && temp2 == null) {
				oldSiteId = null;
			}
		}
		if (newSiteId != null) {
			Long temp1 = AdminOperationalUtil.getInstance().getReferedSiteID(newSiteId, 1);
			temp2 = AdminOperationalUtil.getInstance().getReferedSiteID(newSiteId, 2);
			if (temp1 == null && temp2 == null) {
				newSiteId = null;
			}
		}
		// The result is true whenever either the old or the new site still counts after the check
		// above; the two ids are not compared with each other.
		if (oldSiteId == null && newSiteId == null) {
			return false;
		} else {
			return true;
		}
	}

	public boolean checkSiteTechMap(DataObject woDO) {

		boolean isSiteCompatible = false;
		boolean isTechCompatible = false;
		// An empty DataObject returns false without touching any rows.
		if (woDO.isEmpty()) {
			return false;
		}
		Iterator i1 = null;
		JSONObject allTechJSON = null;
		try {
			logger.log(Level.FINE, "Inside checkSiteTechMap and getsite model is{0}", getSiteTechModel());
			// String.valueOf turns a missing SITEID into the text "null", which is why the checks
			// below compare against "null" rather than testing for null.
			String siteId = String.valueOf(woDO.getValue("WorkOrder", "SITEID", (Criteria) null));
			if (siteId != null && !siteId.equals("null") && !siteId.equals("")) {
				// The stored site is first mapped through getReferedSiteID with 7; when that
				// yields null the order is matched under the "0" key of the site model.
				Long siteID = ServiceDeskUtil.getInstance().getReferedSiteID(new Long(siteId), 7);
				if (siteID == null) {
					siteId = "0";
				} else {
					siteId = siteID.toString();
				}
			}
			if (siteId == null || siteId.equals("null")) {
				siteId = "0";
			}
			String techId = String.valueOf(woDO.getValue("WorkOrderStates", "OWNERID", (Criteria) null));
			allTechJSON = getSiteTechModel();
			if (allTechJSON != null) {
				i1 = allTechJSON.keys();
				while (i1.hasNext()) {
					String siteName = (String) i1.next();
					if (siteName.equals(siteId)) {
						isSiteCompatible = true;
						// Under an MSP license an unassigned order (no OWNERID) passes as soon as
						// its site is in the model, without looking at the technician list.
						if (ServiceDeskUtil.getInstance().isMSPLicense() && techId.equals("null")) {
							isTechCompatible = true;
							break;
						}
						JSONArray arrSites = allTechJSON.getJSONArray(siteName);
						for (int i = 0; i < arrSites.length(); i++) {
							Long technicianId = (Long) arrSites.get(i);
							if (technicianId.equals(new Long(techId))) {
								isTechCompatible = true;
								return true;
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			Row woRow = null;
			Row wosRow = null;
			if (woDO.containsTable("WorkOrder")) {
				woRow = woDO.getRow("WorkOrder");
			}
			if (woDO.containsTable("WorkOrderStates")) {
				wosRow = woDO.getRow("WorkOrderStates");
			}

			// This changes the caller's DataObject: when the owner is not mapped to the site, the
			// owner is cleared and ASSIGNEDTIME is set to 0. It is skipped when a match returned
			// early.
			if (isTechCompatible == false && wosRow != null) {
				wosRow.set("OWNERID", null);
				wosRow.set("ASSIGNEDTIME", (Long) 0L);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		logger.log(Level.FINE, "Inside checkSiteTechMap and isSiteCompatible :{0} isTechCompatible:{1} return :{2}", new Object[]{isSiteCompatible, isTechCompatible, (isSiteCompatible && isTechCompatible)});
		return (isSiteCompatible && isTechCompatible);

	}

	private boolean checkSiteGroupMap(DataObject woDO) {
		boolean isSiteCompatible = false;
		boolean isGroupCompatible = false;
		// An empty DataObject returns false without deleting the queue row.
		if (woDO.isEmpty()) {
			return false;
		}
		JSONObject allGroupJSON = null;
		Iterator i1 = null;
		try {
			String siteId = String.valueOf(woDO.getValue("WorkOrder", "SITEID", (Criteria) null));
			if (siteId != null && !siteId.equals("null") && !siteId.equals("")) {
				Long siteID = ServiceDeskUtil.getInstance().getReferedSiteID(new Long(siteId), 7);
				if (siteID == null) {
					siteId = "0";
				} else {
					siteId = siteID.toString();
				}
			}
			if (siteId == null || siteId.equals("null")) {
				siteId = "0";
			}
			String groupId = String.valueOf(woDO.getValue("WorkOrder_Queue", "QUEUEID", (Criteria) null));
			allGroupJSON = ServiceDeskUtil.getInstance().getSiteGroupModel();

			if (allGroupJSON != null) {
				i1 = allGroupJSON.keys();
				while (i1.hasNext()) {
					String siteName = (String) i1.next();
					if (siteName.equals(siteId)) {
						isSiteCompatible = true;
						JSONArray arrSites = allGroupJSON.getJSONArray(siteName);
						// Each site entry in the group model is an array whose element 1 is an
						// object keyed by group id; only those keys are compared with QUEUEID.
						JSONObject groupJsonObject = arrSites.getJSONObject(1);
						Iterator i2 = groupJsonObject.keys();
						while (i2.hasNext()) {
							String group = (String) i2.next();
							logger.log(Level.FINE, "Inside checkSiteGroupMap and group is{0}", group);
							if (group.equals(groupId)) {
								logger.log(Level.FINE, "Inside checkSiteGroupMap loop2 and group is{0}", group);
								isGroupCompatible = true;
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			Row woRow = null;
			Row qrow = null;
			if (woDO.containsTable("WorkOrder")) {
				woRow = woDO.getRow("WorkOrder");
			}
			if (woDO.containsTable("WorkOrder_Queue")) {
				qrow = woDO.getRow("WorkOrder_Queue");
			}
			// When the queue is not mapped to the site, the WorkOrder_Queue row is deleted from
			// the caller's DataObject, which leaves the order without a group.
			if (isGroupCompatible == false && qrow != null) {
				woDO.deleteRow(qrow);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		logger.log(Level.FINE, "Inside checkSiteGroupMap and isSiteCompatible: {0} isGroupCompatible:{1} return :{2}", new Object[]{isSiteCompatible, isGroupCompatible, (isSiteCompatible && isGroupCompatible)});
		return (isSiteCompatible && isGroupCompatible);

	}

    /**
     * Checks the work order's technician and group against its site and clears the parts that
     * don't fit inside woDO itself, so the caller must persist woDO. Returns true only when site,
     * group and technician all fit. An empty woDO returns false unchanged. Exceptions are printed
     * and the flags reached so far decide the result.
     */
    private boolean checkSiteGroupTechMap(DataObject woDO) {
        boolean isSiteCompatible = true;
        boolean isGroupCompatible = false;
        boolean isTechCompatible = false;
        if (woDO.isEmpty()) {
            return false;
        }
        try {
            // String.valueOf turns a missing SITEID into "null", hence the string checks below. A
            // site with no referred site falls back to "0".
            String siteId = String.valueOf(woDO.getValue("WorkOrder", "SITEID", (Criteria) null));
            if (siteId != null && !siteId.equals("null") && !siteId.equals("")) {
                Long siteID = ServiceDeskUtil.getInstance().getReferedSiteID(new Long(siteId), 7);
                if (siteID == null) {
                    siteId = "0";
                } else {
                    siteId = siteID.toString();
                }
            }
            if (siteId == null || siteId.equals("null")) {
                siteId = "0";
            }
            String groupId = String.valueOf(woDO.getValue("WorkOrder_Queue", "QUEUEID", (Criteria) null));
            String techId = String.valueOf(woDO.getValue("WorkOrderStates", "OWNERID", (Criteria) null));
            logger.log(Level.FINE, "Inside checkSiteGroupTechMap and siteId: {0} groupId :{1} techId:{2}  ", new Object[]{siteId, groupId, techId});
            if (checkSiteTechMap(woDO)) {
                isTechCompatible = true;
                // The group fits only when groupId, compared as a string, is a key of the
                // group-technician model and techId is in that key's list. Entries are cast to
                // Long, so the model must hold Long values.
                if(checkSiteGroupMap(woDO)){
                    logger.log(Level.FINE, "Inside checkSiteGroupTechMap and getGroupTechModel is{0}", getGroupTechModel());
                    JSONObject allGroupJSON = getGroupTechModel();
                    if (allGroupJSON != null) {
                        Iterator i1 = allGroupJSON.keys();
                        while (i1.hasNext()) {
                            String groupName = (String) i1.next();
                            if (groupName.equals(groupId)) {
                                logger.log(Level.FINE, "Inside checkSiteGroupTechMap loop1 and groupId is{0}", groupId);
                                JSONArray arrGroups = allGroupJSON.getJSONArray(groupName);
                                for (int i = 0; i < arrGroups.length(); i++) {
                                    Long tech = (Long) arrGroups.get(i);
                                    logger.log(Level.FINE, "Inside checkSiteGroupTechMap and tech is{0}", tech);
                                    if (tech.equals(new Long(techId))) {
                                        logger.log(Level.FINE, "Inside checkSiteGroupTechMap loop2 and tech is{0}", techId);
                                        isGroupCompatible = true; //tech belongs to the request's group
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (checkSiteGroupMap(woDO)) {
                isSiteCompatible = true;
                isGroupCompatible = true;
            } else if (isValidSite(siteId)) {
                isSiteCompatible = true;
            }

            try { //set Null to non Compatible entities
                Row woRow = null, wosRow = null, qrow = null;
                if (woDO.containsTable("WorkOrder")) {
                    woRow = woDO.getRow("WorkOrder");
                }
                if (woDO.containsTable("WorkOrderStates")) {
                    wosRow = woDO.getRow("WorkOrderStates");
                }
                if (woDO.containsTable("WorkOrder_Queue")) {
                    qrow = woDO.getRow("WorkOrder_Queue");
                }

                if (!isSiteCompatible) {
                    if (woRow != null) {
                        woRow.set("SITEID", null);
                    }
                    if (wosRow != null) {
                        wosRow.set("OWNERID", null);
                        wosRow.set("ASSIGNEDTIME", new Long(0));
                    }
                    if (qrow != null) {
                        woDO.deleteRow(qrow);
                    }
                } else if (!isTechCompatible && !isGroupCompatible) {
                    if (wosRow != null) {
                        wosRow.set("OWNERID", null);
                        wosRow.set("ASSIGNEDTIME", new Long(0));
                    }
                    if (qrow != null) {
                        woDO.deleteRow(qrow);
                    }
                } else if (!isTechCompatible && isGroupCompatible) {
                    if (wosRow != null) {
                        wosRow.set("OWNERID", null);
                        wosRow.set("ASSIGNEDTIME", new Long(0));
                    }
                } else if (!isGroupCompatible) {
                    if (qrow != null) {
                        woDO.deleteRow(qrow);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            logger.log(Level.FINE, "Inside checkSiteGroupTechMap and isSiteCompatible: {0} isTechCompatible :{1} isGroupCompatible:{2}  return :{3}", new Object[]{isSiteCompatible, isTechCompatible, isGroupCompatible, (isSiteCompatible && isGroupCompatible && isTechCompatible)});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return (isSiteCompatible && isGroupCompatible && isTechCompatible);
    }

    /**
     * Returns requestId when it is itself a work order. Otherwise returns the WORKORDERID of the
     * Notify_WorkOrder row naming it as CHILD_WOID, or null if neither exists.
     */
    public Long checkParentRequest(Long requestId) throws Exception {
        Criteria c = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestId, QueryConstants.EQUAL);
        DataObject tempDo = DataAccessUtil.getInstance().get("WorkOrder", c);

        if (!tempDo.isEmpty()) {
            return requestId;
        }

        c = new Criteria(Column.getColumn("Notify_WorkOrder", "CHILD_WOID"), requestId, QueryConstants.EQUAL);
        tempDo = DataAccessUtil.getInstance().get("Notify_WorkOrder", c);
        if (!tempDo.isEmpty()) {
            Row tempRow = tempDo.getRow("Notify_WorkOrder");
            return (Long) tempRow.get("WORKORDERID");
        }
        return null;
    }

    /**
     * Count is the table model's total record count for the query built from wsIdStr.
     */
    public Long getAssociatedRequestsCount(String wsIdStr) throws Exception {
        SelectQuery qry = HdSelectQueryUtil.getInstance().getWsRequestSQ(wsIdStr);
        RelationalAPI.getInstance().getSelectSQL(qry);
        CVTableModelImpl impl = HdSelectQueryUtil.getInstance().getTableModel(qry);
        return impl.getTotalRecordsCount();
    }

    /**
     * Returns the MANDATORY flag of the CloseComment field on the CloseRequest_Opt form. It is
     * cached under a key tied to the Form_Customizer table and is null when no such row exists.
     */
    public Boolean isCloseConfirmationEnabled() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("Form_Customizer");
        Boolean isEnabled = (Boolean) CacheUtil.getFromCache("CLOSE_COMMENTS_ISENABLED", tableNames, false);
        if (isEnabled == null) {
            Criteria formCriteria = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), "CloseRequest_Opt", QueryConstants.EQUAL);
            Criteria fieldCriteria = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), "CloseComment", QueryConstants.EQUAL);
            formCriteria = formCriteria.and(fieldCriteria);
            isEnabled = (Boolean) DBUtilities.getInstance().getResultObject("Form_Customizer", formCriteria, "MANDATORY");
            CacheUtil.addToCache("CLOSE_COMMENTS_ISENABLED", isEnabled, tableNames);
        }
        return isEnabled;
    }

    public String checkForUser(Long userID, String userName, WorkOrderForm form) throws Exception {
        // The form's site ID string is parsed outside any try, so a non-numeric value throws
        // NumberFormatException to the caller; null stays null.
        return checkForUser(userID, userName, form.getSiteID() == null ? null : new Long(form.getSiteID()));
    }

    /**
     * A returned id that differs from userID means the two-argument checkForUser created a new
     * user. Only then are the site and department mappings added. With a null siteID, both SITEID
     * and DEPTID are stored as null. Any exception is logged and the two-argument call is made
     * again, without mapping rows.
     */
    public String checkForUser(Long userID, String userName, Long siteID) throws Exception {
        try {
            // userID is unboxed in the comparison, so a null userID ends in the catch.
            Long newUserID = new Long(checkForUser(userID, userName));
            if (newUserID.longValue() != userID.longValue()) {
                //User is not present. A new user is created. Insert an entry into UserSiteMapping as well
                DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
                Row userSite = new Row("UserSiteMapping");
                userSite.set("USERID", newUserID);
                userSite.set("SITEID", siteID);
                //Insert an entry into DepartmentDefinition and UserDepartment as well
                Long deptID = null;
                if (siteID != null) {
                    deptID = getUnassignedDepartmentForSite(siteID);
                }
                Row userDeptRow = new Row("UserDepartment");
                userDeptRow.set("USERID", newUserID);
                userDeptRow.set("DEPTID", deptID);
                dataObject.addRow(userSite);
                dataObject.addRow(userDeptRow);
                ResourcesUtil.getInstance().add(dataObject);
            }
            return newUserID.toString();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checkForUser ", e);
        }
        return checkForUser(userID, userName);
    }

    /**
     * Finds or creates the site's "General" department. After an insert the row is read again with
     * the same criteria to get the generated DEPTID. If that read still gives null, unboxing to
     * long throws NullPointerException.
     */
    public long getUnassignedDepartmentForSite(long siteID) throws Exception {
        Criteria siteCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteID, QueryConstants.EQUAL);
        Criteria unassigned = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), "General", QueryConstants.EQUAL);
        siteCriteria = siteCriteria.and(unassigned);
        Long deptID = (Long) DBUtilities.getInstance().getResultObject("DepartmentDefinition", siteCriteria, "DEPTID");
        if (deptID == null) {
            Row deptDefinition = new Row("DepartmentDefinition");
            deptDefinition.set("DEPTNAME", "General");
            deptDefinition.set("SITEID", siteID);
            deptDefinition.set("DEPTDESC", "Default department for new requesters who are created through EMail or LDAP import");
            DataObject deptObj = ResourcesUtil.getInstance().constructDataObject();
            deptObj.addRow(deptDefinition);
            ResourcesUtil.getInstance().add(deptObj);
            deptID = (Long) DBUtilities.getInstance().getResultObject("DepartmentDefinition", siteCriteria, "DEPTID");
        }
        return deptID;
    }

    /**
     * Defaults to true when the cached config is empty, has no Request/SetAssetByDefault row, or
     * the read fails. Through Boolean.valueOf, any stored value other than "true" (case ignored),
     * including null, gives false.
     */
    public boolean canSetAsset() {
        String canSetAsset = "true";
        try {
            Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Request", QueryConstants.EQUAL);
            Criteria crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SetAssetByDefault", QueryConstants.EQUAL));

            ArrayList dependentTables = new ArrayList();
            dependentTables.add("GlobalConfig");
            DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            if (!globalConfigDO.isEmpty()) {
                Row row1 = globalConfigDO.getRow("GlobalConfig", crit1);
                if (row1 != null) {
                    canSetAsset = (String) row1.get("PARAMVALUE");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return Boolean.valueOf(canSetAsset).booleanValue();
    }

    /**
     * Gives false for null, non-numeric or unknown ids. The parsed value is boxed to Long for
     * containsKey, so the site map must be keyed by Long.
     */
    public boolean isValidSite(String siteID) {
        try {
            long siteid = new Long(siteID);
            Map siteMap = ServiceDeskUtil.getInstance().getAllSite();
            logger.log(Level.FINE, "Inside isValidSite and siteMap is {0}", siteMap);
            if (siteMap.containsKey(siteid)) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Status id as a string, or null when the work order has no WorkOrderStates row.
     */
    public String getWorkOrderStatus(String woID) throws Exception {
        String statusId = null;
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
        sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
        Criteria cri = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, QueryConstants.EQUAL);
        sqi.setCriteria(cri);
        DataObject dobj = DataAccessUtil.getInstance().get(sqi);
        if (dobj.containsTable("WorkOrderStates")) {
            statusId = dobj.getFirstValue("WorkOrderStates", "STATUSID").toString();
        }
        return statusId;
    }

    @Deprecated
    public Long getWorkOrderTemplateID(Long woID) throws Exception {
        Long templateID = null;
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrder"));
        sqi.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sqi.addSelectColumn(Column.getColumn("WorkOrder", "TEMPLATEID"));
        Criteria cri = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL);
        sqi.setCriteria(cri);
        DataObject dobj = DataAccessUtil.getInstance().get(sqi);
        if (dobj.containsTable("WorkOrder")) {
            templateID = (Long) dobj.getFirstValue("WorkOrder", "TEMPLATEID");
        }
        return templateID;
    }

    /**
     * Returns ownerID unless the owner has a leave on crittime's day. Only the first matching
     * TechUnavailability row is used: its backup technician if set, else the user assigned to its
     * backup group role in queueID. If neither resolves, null is returned, not ownerID. That
     * covers no backup set, or a role with a null queueID.
     */
    public Long getBackupTechnician(Long crittime, Long ownerID, Long queueID) throws Exception {
        Long backupTechId = ownerID;
        DataObject backupDO = LeaveUtil.getInstance().getDOForTechUnavailability();
        if (!backupDO.isEmpty()) {

            GregorianCalendar gcal = new GregorianCalendar();
            gcal.setTimeInMillis(crittime);
            int date = gcal.get(Calendar.DAY_OF_MONTH);
            int month = gcal.get(Calendar.MONTH);
            int year = gcal.get(Calendar.YEAR);
            gcal.set(year, month, date, 0, 0, 0);
            long formatedcrittime = gcal.getTimeInMillis();
            // set(year, month, date, 0, 0, 0) keeps the millisecond field from crittime, so this
            // drops it. For example, 14:35:12.345 becomes 00:00:00.345 after set and 00:00:00.000
            // here. LEAVEDATE must hold that exact local-midnight value in the JVM default time
            // zone to match.
            formatedcrittime = ((formatedcrittime / 1000) * 1000);

            Criteria cr2 = new Criteria(Column.getColumn("DateUnAvailability", "LEAVEDATE"), formatedcrittime, QueryConstants.EQUAL);

            Iterator it1 = backupDO.getRows("DateUnAvailability", cr2);
            ArrayList leaveidList = new ArrayList();
            while (it1.hasNext()) {
                Row tempRow = (Row) it1.next();
                leaveidList.add((Long) tempRow.getOriginalValue("LEAVEID"));
            }
            if (leaveidList.size() > 0) {
                long[] arr = new long[leaveidList.size()];
                for (int i = 0; i < leaveidList.size(); i++) {
                    Long temp = (Long) leaveidList.get(i);
                    arr[i] = temp.longValue();
                }
                Long portUserID = ownerID;
                Criteria cr1 = new Criteria(Column.getColumn("TechUnavailability", "TECHNICIANID"), portUserID, QueryConstants.EQUAL);
                Criteria cr3 = new Criteria(Column.getColumn("TechUnavailability", "LEAVEID"), arr, QueryConstants.IN);
                Iterator itr2 = backupDO.getRows("TechUnavailability", cr1.and(cr3));
                if (itr2.hasNext()) {
                    Row tempRow = (Row) itr2.next();
                    backupTechId = (Long) tempRow.getOriginalValue("BACKUPTECHNICIANID");
                    if (backupTechId == null && tempRow.getOriginalValue("BACKUPGROUPROLEID") != null) {
                        Long roleID = (Long) tempRow.getOriginalValue("BACKUPGROUPROLEID");
                        if(queueID!=null){
                            backupTechId = RoleUtils.getInstance().getAssignedUserForRole(queueID, roleID);
                        }
                    }
                }
            }
        }
        return backupTechId;
    }

    /**
     * Checks the owner's leave on the DUEBYTIME day, or on today when backupTechValue() returns
     * "CurrentTime". A missing WorkOrder or WorkOrderStates row leaves a null row and throws.
     */
    public boolean isTechOnLeaveForWO(Long woID) throws Exception {
        Criteria criWo = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL);
        DataObject wo = DataAccessUtil.getInstance().get("WorkOrder", criWo);
        Row woRow = wo.getRow("WorkOrder", criWo);
        Long crittime = (Long) woRow.get("DUEBYTIME");
        String backupTechBehav = backupTechValue();
        if (backupTechBehav.equals("CurrentTime")) {
            crittime = System.currentTimeMillis();
        }
        Criteria criWos = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, QueryConstants.EQUAL);
        DataObject wos = DataAccessUtil.getInstance().get("WorkOrderStates", criWos);
        Row wosRow = wos.getRow("WorkOrderStates", criWos);
        Long techId = (Long) wosRow.get("OWNERID");
        return isTechOnLeave(techId, crittime);
    }

    /**
     * True only when a TechUnavailability row for ownerID has a leave on crittime's day. Empty
     * leave data gives false without reading crittime; otherwise a null crittime throws on
     * unboxing.
     */
    public boolean isTechOnLeave(Long ownerID, Long crittime) throws Exception {
        Boolean result = false;
        DataObject leaveDO = LeaveUtil.getInstance().getDOForTechUnavailability();
        if (!leaveDO.isEmpty()) {
            GregorianCalendar gcal = new GregorianCalendar();
            gcal.setTimeInMillis(crittime);
            int date = gcal.get(Calendar.DAY_OF_MONTH);
            int month = gcal.get(Calendar.MONTH);
            int year = gcal.get(Calendar.YEAR);
            // Same day normalization as getBackupTechnician. Both must stay in step or the leave
            // check and the backup assignment would disagree on the day.
            gcal.set(year, month, date, 0, 0, 0);
            long formatedcrittime = gcal.getTimeInMillis();
            formatedcrittime = ((formatedcrittime / 1000) * 1000); //truncate to whole seconds

            Criteria cr2 = new Criteria(Column.getColumn("DateUnAvailability", "LEAVEDATE"), formatedcrittime, QueryConstants.EQUAL);

            Iterator it1 = leaveDO.getRows("DateUnAvailability", cr2);
            ArrayList leaveidList = new ArrayList();
            while (it1.hasNext()) {
                Row tempRow = (Row) it1.next();
                leaveidList.add((Long) tempRow.getOriginalValue("LEAVEID"));
            }
            if (leaveidList.size() > 0) {
                long[] arr = new long[leaveidList.size()];
                for (int i = 0; i < leaveidList.size(); i++) {
                    Long temp = (Long) leaveidList.get(i);
                    arr[i] = temp.longValue();
                }
                Long porUserID = ownerID;
                Criteria cr1 = new Criteria(Column.getColumn("TechUnavailability", "TECHNICIANID"), porUserID, QueryConstants.EQUAL);
                Criteria cr3 = new Criteria(Column.getColumn("TechUnavailability", "LEAVEID"), arr, QueryConstants.IN);
                Iterator itr2 = leaveDO.getRows("TechUnavailability", cr1.and(cr3));
                if (itr2.hasNext()) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Returns, as Longs, only those ids from al that the request list API returns for the current
     * API user, queried in batches. Null or empty input gives an empty list.
     */
    public ArrayList checkUserPermissionForList(ArrayList al) throws Exception {
        ArrayList returnList = new ArrayList();//only returning ids
        if (al != null && al.size() != 0) {
            JSONObject searchRule = new JSONObject();
            searchRule.put("field", "id");
            // Placeholder only; each batch's ids replace it before the call.
            searchRule.put("values", "-1");
            searchRule.put("condition", "is");
            JSONObject listInfo = new JSONObject();
            listInfo.put("search_criteria", searchRule);
            listInfo.put("row_count", 100);
            JSONArray fieldsReq = new JSONArray();
            fieldsReq.put("id");
            listInfo.put("fields_required", fieldsReq);
            ArrayList tempList = new ArrayList();
            int listSize = al.size();

            for (int i = 0; i < listSize; i++) {
                tempList.add(al.get(i));
                // A batch is sent every 100 ids and once more for the remainder. For 250 ids the
                // calls go at i = 99, 199 and 249 with 100, 100 and 50 ids. The row_count of 100
                // matches this batch size, so a full batch fits one page.
                if ((i != 0 && (i + 1) % 100 == 0) || i == (listSize - 1)) {
                    listInfo.getJSONObject("search_criteria").put("values", tempList.toArray());
                    APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("request", listInfo, null, HdServiceDeskUtil.getInstance().getUserIdFromAPIContext(), false, true);
                    // A non-success status drops the whole batch from the result without an error.
                    if (MessageType.SUCCESS.equals(apiRequest.er.getFinalStatus())) {
                        JSONObject[] dataArr = (apiRequest.er.getData() != null) ? (JSONObject[]) apiRequest.er.getData() : new JSONObject[0];
                        // Fewer rows back than ids sent means some ids are missing or not returned
                        // for this user. Missing ids, or any work order with ISPARENT false, raise
                        // 4001. If all exist and are parents, the unreturned ones are simply left
                        // out of the result.
                        if (dataArr.length != tempList.size()) { // id not found
                            SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
                            sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                            sql.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
                            sql.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), tempList.toArray(), QueryConstants.IN));
                            DataObject woDO = DataAccessUtil.getInstance().get(sql);
                            if (woDO.size("WorkOrder") != tempList.size()) {
                                throw new SDPAPIException(4001, "id");// wo id not found
                            } else if (woDO.getRow("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), false, QueryConstants.EQUAL)) != null) { // child records selected
                                throw new SDPAPIException("api.validation.trash.invalid.operation", 4001);
                            }
                        }
                        for (JSONObject obj : dataArr) {
                            String woId = obj.getString("id");
                            returnList.add(Long.valueOf(woId));
                        }
                    }
                    tempList.clear();
                }
            }
            return returnList;
        }
        return returnList;
    }

    @Deprecated
    public DataObject getWorkOrderPersonality(Long woID) throws Exception {
        ArrayList escapeList = new ArrayList();
        escapeList.add("WorkOrder_Tags");
        return ConversationUtil.getInstance().getWorkOrderPersonality(woID, escapeList);
    }

    /**
     * Hashtable.get throws on a null key, so ccodeid must not be null. An unknown id returns null.
     */
    public String getClosureCode(Long ccodeid) throws Exception {
        Hashtable closureCodeHash = requestClosureCodeHash(null, false);
        return (closureCodeHash.get(ccodeid) != null) ? closureCodeHash.get(ccodeid).toString() : null;
    }

    /**
     * Matches the code name ignoring case. With duplicate names, the first key in Hashtable
     * iteration order wins, and that order is unspecified. ccodeName must not be null.
     */
    public String getClosureCodeId(String ccodeName) throws Exception {
        Hashtable closureCodeHash = requestClosureCodes();
        String ccodeID = null;
        for (Object key : closureCodeHash.keySet()) {
            if (ccodeName.equalsIgnoreCase(String.valueOf(closureCodeHash.get(key)))) {
                ccodeID = String.valueOf(key);
                break;
            }
        }
        return ccodeID;
    }

    public Hashtable requestClosureCodes() throws Exception {
        return requestClosureCodes(null);
    }

    public Hashtable requestClosureCodes(Long ccID) throws Exception {
        return requestClosureCodeHash(ccID, false);
    }

    
    public Hashtable requestClosureCodeHash(Long ccID, Boolean selectAll) throws Exception
    {
        java.util.List tableNames = new java.util.ArrayList();
        tableNames.add("RequestClosureCode");
        Hashtable returnHash = null;
        // Cached under two keys, one per selectAll value, and tied to the RequestClosureCode table
        // so the cache entry follows changes to that table.
        Hashtable hash = (Hashtable)CacheManager.getCacheRepository().getFromCache("REQUESTCLOSURE_CODES_" + selectAll, tableNames, true);
        if(hash == null)
        {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RequestClosureCode"));
            sql.addSelectColumn(Column.getColumn("RequestClosureCode", "*"));
            if(!selectAll)
            {
                sql.setCriteria(new Criteria(Column.getColumn("RequestClosureCode", "ISDELETED"), false, 0));
            }
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            java.util.Iterator iter = dataObject.getRows("RequestClosureCode");
            hash = new Hashtable();
            while(iter.hasNext()) 
            {
                Row row = (Row)iter.next();
                hash.put(row.get("CLOSURECODEID"), row.get("NAME"));
            }
            CacheManager.getCacheRepository().addToCache("REQUESTCLOSURE_CODES_" + selectAll, hash, tableNames);
            sql.setCriteria(new Criteria(Column.getColumn("RequestClosureCode", "ISDELETED"), false, 0));
        }
        // Callers get a copy, so adding ccID below never alters the cached map.
        returnHash = (Hashtable)hash.clone();
        // A code missing from the map, such as a deleted one when selectAll is false, is still
        // returned for ccID so an existing closure code can be shown. Hashtable rejects null
        // values, so getClosureCode must not return null here.
        if(ccID != null && returnHash.get(ccID) == null)
            returnHash.put(ccID, getClosureCode(ccID));
        logger.log(Level.FINE, " LevelDefinition : {0}", returnHash);
        return returnHash;
    }

    
    public synchronized boolean applyTechAutoAssign(DataObject wodo, String reqOperation)
    {
        // Uses the current time as the assignment time.
        return applyTechAutoAssign(wodo, reqOperation, Long.valueOf(System.currentTimeMillis()));
    }

    
    /**
     * Synchronized on this instance, so auto-assignments through the same instance run one at a
     * time. Returns true only when the configured model assigned a technician; a model other than
     * "Round Robin" or "Load Balancing", or any exception, gives false.
     */
    public synchronized boolean applyTechAutoAssign(DataObject wodo, String reqOperation, Long timeToAssign)
    {
        logger.log(Level.INFO, "Inside the applyTechAutoAssign method");
        Long techAssignedByTAA;
        try
        {
            if(!canApplyTechAutoAssign(wodo, reqOperation))
            {
                logger.log(Level.INFO, "TAA cannot be applied based on the configurations");
                return false;
            }
            String model = TechAutoAssignUtil.getInstance().getTAAModel();
            techAssignedByTAA=null;
            if(model!=null && model.equals("Round Robin"))
            {
                techAssignedByTAA = TechAutoAssignUtil.getInstance().applyRoundRobin(wodo, timeToAssign);
            }
            else if(model!=null && model.equals("Load Balancing"))
            {
                techAssignedByTAA = TechAutoAssignUtil.getInstance().applyLoadBalancing(wodo, timeToAssign);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            logger.log(Level.SEVERE, " Exception in applyTechAutoAssign {0}", ex);
            return false;
        }
        
        return techAssignedByTAA!=null;
    }

    
    /**
     * All three configuration checks must pass. With exceptions disabled auto-assign always
     * applies; otherwise the exception criteria decide.
     */
    public boolean canApplyTechAutoAssign(DataObject wodo, String reqOperation) throws Exception
    {
        if(TechAutoAssignUtil.getInstance().isTechAutoAssignEnabled() && TechAutoAssignUtil.getInstance().isTAAEnabledForThisOp(wodo, reqOperation) && TechAutoAssignUtil.getInstance().canDoTAAAfterApplyToCheck(wodo, reqOperation))
        {
            if(!TechAutoAssignUtil.getInstance().isTAAExceptionsAllowed())
            {
                logger.log(Level.FINE , "Returning canApplyTechAutoAssign:: {0}", "true");
                return true;
            }
            else
            {
                //copying do since we just want to query
                DataObject cloneDo = (DataObject) wodo.clone();
                if(cloneDo.containsTable("WorkOrder_Queue"))
                {
                    Long woGroupID = (Long)cloneDo.getFirstValue("WorkOrder_Queue", "QUEUEID");
                    DataObject queueDefinition = QueueUtil.getInstance().getAllQueuesDO(-1L);
                    if(queueDefinition != null && queueDefinition.containsTable("QueueDefinition"))
                    {
                        Row qRow = queueDefinition.getRow("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), woGroupID, 0, false));
                        if(qRow != null)
                        {
                            cloneDo.addRow(qRow);
                        }
                    }
                }
                String criteria = GlobalConfigUtil.getInstance().getGlobalConfigValue("RULES_CRITERIA", "TECHAUTOASSIGN");
                boolean isMatching = reqMatchesException(cloneDo);
                // EXCLUDE applies auto-assign to requests outside the exception criteria, INCLUDE
                // to requests inside it; any other setting falls through to false.
                if(("EXCLUDE".equals(criteria) && !isMatching) || ("INCLUDE".equals(criteria) && isMatching))//NO I18N
                {
                    logger.log(Level.FINE , "Returning canApplyTechAutoAssign:: {0}", "true");
                    return true;
                }
                // Reached only when the exception rule blocks auto-assign; the WorkOrderStates row
                // must be present or this throws.
                Long ownerID = (Long) wodo.getRow("WorkOrderStates").get("OWNERID");
                Long oldOwnerID = (Long) wodo.getRow("WorkOrderStates").getOriginalValue("OWNERID");
                if(ownerID!=null)
                {
                    // On ADD the owner's LAT is updated; on EDIT only when isTechAssignedByTAA
                    // holds for the new and old owner.
                    if(reqOperation!=null && reqOperation.equals("ADD"))
                    {
                        TechAutoAssignUtil.getInstance().checkAndUpdateLAT(ownerID);
                    }
                    else if(reqOperation!=null && reqOperation.equals("EDIT"))
                    {
                        boolean isTechAssignedByTAA = TechAutoAssignUtil.getInstance().isTechAssignedByTAA(ownerID,oldOwnerID);
                        if(isTechAssignedByTAA)
                        {
                            TechAutoAssignUtil.getInstance().checkAndUpdateLAT(ownerID);
                        }
                    }
                }
            }
        }
        logger.log(Level.FINE , "Returning canApplyTechAutoAssign:: {0}", "false");
        return false;
    }

    
    /**
     * A missing exception criteria or any failure while matching counts as no match.
     */
    public boolean reqMatchesException(DataObject wodo)
    {
        Long queryID=null;
        boolean matches = false;
        try
        {
            Criteria queryCriteria = TechAutoAssignUtil.getInstance().getTAAExceptionCriteria();
            logger.log(Level.FINE, "The Total Criteria is ::{0}", queryCriteria);
            if(queryCriteria==null)
            {
                return false;
            }
            matches = matches(wodo,queryCriteria);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            logger.log(Level.SEVERE, "Exception in reqMatchesException::{0}", ex);
        }
        logger.log(Level.FINE, "returning reqMatchesException {0}", matches);
        return matches;
    }

    
    public boolean updateApprovalDetails(HttpServletRequest request, String woID, String module) throws Exception
    {
        ApprovalBean approvalForm = ApprovalUtil.getInstance().getApprovalBeanForUpdateAction(request, module);
        return updateApprovalDetails(approvalForm, woID, module);
    }

    
    public boolean updateApprovalDetails(ApprovalBean approvalForm, String woID, String module) throws Exception
    {
        logger.log(Level.FINE, "Inside updateApprovalDetails...");
        boolean isApproved = false;
        // Without a user in the API context the approval action is taken as the system user.
        Long loggedInUserId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        boolean asSystemUser = false;
        if(loggedInUserId==null){
            asSystemUser = true;
        }
        // woID and the approval id must be numeric, or Long.parseLong throws
        // NumberFormatException.
        isApproved = RequestMLAUtil.getInstance().takeApprovalAction(Long.parseLong(woID), approvalForm.getApprovalLevelId(), Long.parseLong(approvalForm.getApprovalId()), approvalForm.getApprovalAction(), approvalForm.getComment(), asSystemUser, null);
        return isApproved;
    }

    
    /**
     * Runs the template's post-approval steps only when the request's final approval status is
     * approved.
     */
    public void approvalPostActions(Long requestId) throws Exception
    {
        RequestDetailsBean requestDetailsBean = RequestMLAUtil.getInstance().getRequestDetailsBean(requestId);
        Long templateId = requestDetailsBean.getTemplateId();
        Long requesterId = requestDetailsBean.getRequesterId();
        Row templateRow = ServiceCatalogUtil.getInstance().getTemplateRow(templateId);
        boolean assignTechIfApproved = getAssignTechIfApprovedValue(requestId, templateId, requesterId, templateRow);
        boolean triggerTasksIfApproved = templateRow.getBoolean("TRIGGERTASKONAPPROVE");
        boolean createTasksIfApproved = templateRow.getBoolean("CREATE_AFTER_APPROVAL");
        logger.log(Level.FINE, "assignTechIfApproved::{0}", assignTechIfApproved);
        Long finalStatus = RequestMLAUtil.getInstance().getRequestApprovalStatus(requestId);
        logger.log(Level.FINE, "finalStatus::{0}", finalStatus);
        if (MultiLevelApprovalUtil.approved.equals(finalStatus)) {
            // Tasks are created before the trigger lookup below, so tasks created here are
            // included when triggering.
            if(createTasksIfApproved){
                TemplateTaskReqUtils.getInstance().createSelTasksAfterApproval(requestId, templateId);
            }
            if (triggerTasksIfApproved) {
                // triggering those sub tasks which has no dependencies.
                ArrayList<Long> taskIds = TaskUtil.getInstance().getAllNonDependentModuleTaskIds(requestId, "request");
                // Triggered as the system user through the bulk task API.
                InternalAPICallDetail.InternalAPICallBuilder
                        .getBuilderForBulkAPI("requests/" + requestId + "/tasks/trigger", EntityOperation.UPDATE, taskIds.toArray(new Long[taskIds.size()]), null).setConvenienceOperation("trigger").setUserId(ServiceDeskUtil.getInstance().getSystemUser()).buildAndInvoke();
            }
            WorkOrder woBean = RequestMLAUtil.getInstance().getRequestUpdateInputBean();
            if (assignTechIfApproved) {
                woBean = woBean == null ? (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request")) : woBean;
                woBean.setWorkOrderID(requestId);
                Long techId = requestDetailsBean.getTechnicianID();
                Long slaID = requestDetailsBean.getSlaID();
                if (slaID != null) {
                    Long siteID = requestDetailsBean.getSiteId();
                    Long fr_dueByTime = requestDetailsBean.getFr_dueByTime();
                    Long dueByTime = requestDetailsBean.getDueByTime();
                    // Missing due-by times are passed as -1 rather than null.
                    dueByTime = dueByTime == null ?-1L : dueByTime; 
                    fr_dueByTime = fr_dueByTime == null ? -1L : fr_dueByTime; 
                    assginTechUsingEscalatedAction(slaID, fr_dueByTime, dueByTime, siteID ,requestId, templateId , woBean);
                    // A technician set by the SLA escalation overrides the one on the request.
                    if (woBean.has("technician")){
                        techId = woBean.getTechnicianID();
                    }
                }
                // A technician already known from the request or the escalation is not sent again;
                // only when none is known is the marked technician from WO_MarkTechnician used.
                if (techId == null) {
                    techId = (Long) getInstance().getRequestValue("WO_MarkTechnician", "TECHID", requestId, "WORKORDERID");
                    woBean.setTechnicianID(techId);
                }
            }
            // The update is sent only when something to change was set, either by the escalation,
            // the technician fallback or a bean stored earlier.
            if (woBean != null && (woBean.has("technician") || woBean.has("status"))) {
                WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
                // These checks are skipped since this is a system update after approval.
                woTransObj.setSkipServiceModuleEnabledCheck(true);
                woTransObj.setSkipTemplateMandatoryFieldsCheck(true);
                HashMap woTrans = new HashMap();
                woTrans.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
                // The stored update bean is cleared straight after the call, before the failure
                // check, so even a failed update does not leave it to be picked up by a later
                // approval.
                APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("request", woBean.getWorkOrderID(), null, woBean, HdServiceDeskUtil.getInstance().getSystemUser(), true, true, false, false, woTrans, false,false);
                RequestMLAUtil.getInstance().setRequestUpdateInputBean(null);
                // A failed update is raised as a ServiceDeskException carrying the API's message
                // and status code.
                if (apiRequest.er.getFinalStatus().equals(MessageType.FAILED)) {
                    JSONObject errMsg = WorkOrderAPIUtil.getInstance().getMessageObjectForAPIFailure(apiRequest);
                    String failureMessage = errMsg.optString("message");
                    int errorCode = errMsg.getInt("status_code");
                    ServiceDeskException sde = new ServiceDeskException(failureMessage);
                    sde.setErrorCode(errorCode);
                    throw sde;
                } else {
                    WorkOrder respWO = (WorkOrder) apiRequest.er.getData();
                    RequestMLAUtil.getInstance().updateAndGetRequestDetailsBean(respWO);
                }
                if (woBean.has("technician")) {
                    // Once a technician is set, the marked technician entry for the request is no
                    // longer needed.
                    WorkOrderOperationUtil.getInstance().deleteMarkedTechnicianForRequest(requestId); // WO_MarkTechnician removal
                }
                // A status change restarts the SLA clock, recorded as a STARTTIMER history entry
                // by the system user.
                if (woBean.has("status")) {// Sla timer start operation
                    DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
                    Long createdTime = new Long(System.currentTimeMillis());
                    Row historyRow = new Row("WorkOrderHistory");
                    historyRow.set("WORKORDERID", requestId);
                    historyRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getSystemUser());
                    historyRow.set("OPERATION", "STARTTIMER");
                    historyRow.set("OPERATIONTIME", createdTime);
                    historyRow.set("DESCRIPTION", "System, Open");
                    historyDO.addRow(historyRow);
                    DataObject addedHistory = ResourcesUtil.getInstance().add(historyDO);
                    ResourcesUtil.getInstance().update(addedHistory);
                }
            }
        }
    }

    /**
     * This method provides DO for SLA for the given Template
     */
    public DataObject getSLADOForServiceTemplate(Long slaId) throws Exception
    {
        logger.log(Level.FINE, "inside getSLADO for slaID {0}", slaId);
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SLADefinition"));
        String[] joinCol11 ={"SLAID"};
        String[] joinCol12 ={"SLAID"};
        Join join1 = new Join("SLADefinition", "SLAEscalation", joinCol11, joinCol12, 2);
        sqi.addJoin(join1);
        String[] joinCol41 ={"SLAID"};
        String[] joinCol42 ={"SLAID"};
        Join join4 = new Join("SLADefinition","SLA_SelectQuery", joinCol41, joinCol42, 2);
        sqi.addJoin(join4);
        String[] joinCol51 ={"ESCALATETOID"};
        String[] joinCol52 ={"ESCALATETOID"};
        Join join5 = new Join("SLAEscalation","EscalateToMediator", joinCol51, joinCol52, 2);
        sqi.addJoin(join5);
        String[] joinCol61 ={"ESCALATETOID"};
        String[] joinCol62 ={"ESCALATETOID"};
        Join join6 = new Join("EscalateToMediator","EscalateToN", joinCol61, joinCol62, 1);
        sqi.addJoin(join6);
        
        Join olaJoin = new Join("SLADefinition", "OLADefinition", new String[]{"SLAID"},new String[]{"SLAID"},1);
        sqi.addJoin(olaJoin);
        
        sqi.addSelectColumn(Column.getColumn("SLADefinition", "*"));
        sqi.addSelectColumn(Column.getColumn("SLAEscalation", "*"));
        sqi.addSelectColumn(Column.getColumn("SLA_SelectQuery", "*"));
        sqi.addSelectColumn(Column.getColumn("EscalateToMediator","*"));
        sqi.addSelectColumn(Column.getColumn("EscalateToN", "*"));
        sqi.addSelectColumn(Column.getColumn("OLADefinition", "*"));
        sqi.setCriteria(new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaId, 0));
        // setCriteria replaces the criteria, so the ISDELETED condition is ANDed onto the current
        // one to keep the SLAID filter.
        sqi.setCriteria(sqi.getCriteria().and(new Criteria(Column.getColumn("SLADefinition", "ISDELETED"),
                false, 0)));
        SortColumn sc = new SortColumn(Column.getColumn("SLADefinition", "ORDERID"), true);
        sqi.addSortColumn(sc);
        DataObject slaDO = DataAccessUtil.getInstance().get(sqi);
        logger.log(Level.FINE, "SLA data for slaId {0} : {1}", new Object[]{slaId, slaDO});
        return slaDO;
    }

    /**
     * True only when the status exists and is marked both stop-clock and pending.
     */
    private boolean isStopTimerStatusValid(Long stopTimerStatus) throws Exception
    {
        DataObject stDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
        Criteria stopClock = new Criteria(Column.getColumn("StatusDefinition","STATUSSTOPCLOCK" ),true,0);
        Criteria pending = new Criteria(Column.getColumn("StatusDefinition","ISPENDING" ),true,0);
        Criteria statusCr = new Criteria(Column.getColumn("StatusDefinition","STATUSID" ), stopTimerStatus,0);
        statusCr = statusCr.and(stopClock);
        statusCr = statusCr.and(pending);
        Iterator it = stDO.getRows("StatusDefinition", statusCr);
        if(it.hasNext())
        {
            return true;
        }
        return false;
    }

    public Integer getCountForView(String viewName, Long userID) throws Exception
    {
        return getCountForView(viewName, null, userID);
    }

    public Integer getCountForView(String viewName,String globalViewName, Long userID) throws Exception
    {
        SelectQuery sq = getInstance().getSelectQuery(globalViewName,viewName, userID, null);

        List selectColumns = sq.getSelectColumns();

        // Select and sort columns are stripped so the view's query returns only the count.
        for(int i=0;i<selectColumns.size();i++){
            sq.removeSelectColumn((Column) selectColumns.get(i));
        }

        List srtCols = sq.getSortColumns();

        for(int i=0;i<srtCols.size();i++){
            sq.removeSortColumn((SortColumn) srtCols.get(i));
        }

        // The view query must contain the "wo" table alias; the count of its work orders is then
        // the only column, read from row 0, column 0.
        sq.addSelectColumn(Column.getColumn("wo", "WORKORDERID").count());

        CVTableModelImpl cvt= HdSelectQueryUtil.getInstance().getTableModel(sq);

        Integer cnt = (Integer) cvt.getValueAt(0, 0);

        return cnt;
    }

    public void stopTimer(Long woID) throws Exception
    {
        String stopTimerConfig = ServiceDeskUtil.getInstance().getStopTimer();
        // Only the exact string "false" disables this; any other value, including null, lets it
        // run.
        if("false".equals(stopTimerConfig))
        {
            return ;
        }
        Long finalStatus = RequestMLAUtil.getInstance().getRequestApprovalStatus(woID);
        // The timer is stopped only while the approval status is of a pending type.
        if(!RequestMLAUtil.getInstance().isStatusTypePending(finalStatus))
        {
            return;
        }
        Long stopTimerStatus = ServiceDeskUtil.getInstance().getStopTimerStatus();
        // A configured status that is not both stop-clock and pending is replaced by Onhold, and
        // the replacement is stored so later calls use it directly.
        if(!isStopTimerStatusValid(stopTimerStatus))
        {
            stopTimerStatus = HdServiceDeskUtil.getInstance().getStatusID("Onhold");
            ServiceDeskUtil.getInstance().setStopTimerStatus(stopTimerStatus);
        }
        String currentStatusID = getInstance().getWorkOrderStatus(woID.toString());
        if(currentStatusID==null)
        {
            return;
        }
        DataObject stDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
        Criteria pending = new Criteria(Column.getColumn("StatusDefinition","ISPENDING" ),true,0);
        Criteria statusCr = new Criteria(Column.getColumn("StatusDefinition","STATUSID" ), new Long(currentStatusID),0);
        statusCr = statusCr.and(pending);
        Iterator it = stDO.getRows("StatusDefinition", statusCr);
        // Only a request whose current status is itself pending is moved to the stop-timer status.
        if(!it.hasNext())
        {
            return;
        }
        logger.log(Level.INFO, "Request stop timer invoked for woID : {0} stop status id : {1}", new Object[]{woID, stopTimerStatus});
        WorkOrderUpdateAPIUtil.getInstance().updateStatusForRequest(woID, HdServiceDeskUtil.getInstance().getSystemUser(), stopTimerStatus, null, true, null,WorkOrderAPIUtil.INTERNAL_OPERATIONS.SEND_APPROVAL);
    }

	/**
	 * Restarts a request's clock only when every gate passes. The stop-timer setting is not
	 * "false", no multilevel approval is pending, the request has a status, and that status is
	 * both pending and stop-clock. Any failed gate returns silently.
	 */
	public void startTimer(Long woID, WorkOrderAPIUtil.INTERNAL_OPERATIONS internalOperationName) throws Exception {
		
			String stopTimerConfig=ServiceDeskUtil.getInstance().getStopTimer();
			if("false".equals(stopTimerConfig)){
				return;
			}
			Long finalStatus = RequestMLAUtil.getInstance().getRequestApprovalStatus(woID);
			/*
			 * Start the timer only if the multilevel approval is no longer pending.
			 */
			if (RequestMLAUtil.getInstance().isStatusTypePending(finalStatus)) {
				return;
			}

			String currentStatusID = WorkOrderUtil.getInstance().getWorkOrderStatus(woID.toString());
			if(currentStatusID == null){
				return;
			}

			// All three criteria must match one StatusDefinition row. A status that stops the
			// clock but is not pending, or the reverse, leaves the timer stopped.
			DataObject stDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
			Criteria pending = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, QueryConstants.EQUAL);
			Criteria statusCr = new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), new Long(currentStatusID), QueryConstants.EQUAL);
			Criteria stopClock = new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), Boolean.TRUE, QueryConstants.EQUAL);
			statusCr = statusCr.and(pending);
			statusCr = statusCr.and(stopClock);
			Iterator it = stDO.getRows("StatusDefinition", statusCr);
			if(!it.hasNext()){
				return;
			}
			logger.log(Level.INFO, "start timer invoked for woID : {0} finalstatus : {1}", new Object[]{woID, finalStatus});
			startRequestTimerUponApprovalOrEditorCompleted(woID, internalOperationName, finalStatus);
    }

	/**
	 * An approved request is not updated here. Its temporary bean gets the Open status and is
	 * handed to RequestMLAUtil to apply later. Any other final status, including null, moves the
	 * request to Open at once as the system user.
	 */
	public void startRequestTimerUponApprovalOrEditorCompleted(Long woId, WorkOrderAPIUtil.INTERNAL_OPERATIONS internalOperationName, Long finalStatus) throws Exception {
		if (finalStatus != null && finalStatus.equals(MultiLevelApprovalUtil.approved)) {
			WorkOrder woBean = (WorkOrder) EntityBeanUtil.getTempObject("request", woId);
			woBean.setStatusID(HdServiceDeskUtil.getInstance().getStatusID("Open"));
			RequestMLAUtil.getInstance().setRequestUpdateInputBean(woBean);
			return;
		}
		Long systemId = ServiceDeskUtil.getInstance().getSystemUser();
		JSONObject outputJSON = WorkOrderUpdateAPIUtil.getInstance().updateStatusForRequest(woId, systemId, HdServiceDeskUtil.getInstance().getStatusID("Open"), null, true, null, internalOperationName);
		// The STARTTIMER history row is written only when the update reports "success". A failed
		// status change leaves no history entry.
		if (outputJSON.has("operation_status") && "success".equals(outputJSON.getString("operation_status"))) {
			DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
			Long createdTime = new Long(System.currentTimeMillis());
			Row historyRow = new Row("WorkOrderHistory");
			historyRow.set("WORKORDERID", woId);
			historyRow.set("OPERATIONOWNERID", systemId);
			historyRow.set("OPERATION", "STARTTIMER");
			historyRow.set("OPERATIONTIME", createdTime);
			historyRow.set("DESCRIPTION", "System, Open");
			historyDO.addRow(historyRow); //No I18N
			DataObject addedHistory = ResourcesUtil.getInstance().add(historyDO);
			ResourcesUtil.getInstance().update(addedHistory);
		}
	}

    
    /**
     * Returns true if any WorkOrderStates row has a non-zero EDITING_STATUS. Otherwise it returns
     * true only if Form_Customizer has an "editor" field whose INDEX_REQ is not -1. Both lookups
     * are cached. Any exception gives false.
     */
    public boolean showIMFiltersForRequesters() {
        try {
        	Boolean wos = (Boolean) CacheUtil.getFromCache("IM_WORKORDERSTATES");
        	if(wos == null) {
        		Criteria wosC = new Criteria(Column.getColumn("WorkOrderStates", "EDITING_STATUS"), 0, QueryConstants.NOT_EQUAL);
        		SelectQuery sq = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
        		sq.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        		sq.addSelectColumn(Column.getColumn("WorkOrderStates", "EDITING_STATUS"));
        		sq.setRange(new Range(1,1));
        		DataObject wosD = DataAccessUtil.getInstance().get("WorkOrderStates",wosC);
        		if(wosD.isEmpty()) {
        			wos = Boolean.FALSE;
        		}else {
        			wos = Boolean.TRUE;
        		}
        		// Unlike the form-customizer entry below, this cache entry is registered with an
        		// empty table list.
        		ArrayList tables = new ArrayList();
        		CacheUtil.addToCache("IM_WORKORDERSTATES", wos, tables);
        	}
        	
        	if(wos) {
        		return true;
        	}else {
        		DataObject dob = (DataObject) CacheUtil.getFromCache("IM_FORM_CUSTOMIZER");
        		if(dob == null) {
        			Criteria formCust = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), "editor", QueryConstants.EQUAL);
        			formCust = formCust.and(new Criteria(Column.getColumn("Form_Customizer", "INDEX_REQ"), -1, QueryConstants.NOT_EQUAL));
        			dob = DataAccessUtil.getInstance().get("Form_Customizer", formCust);
        			ArrayList tables = new ArrayList();
        			tables.add("Form_Customizer");
            		CacheUtil.addToCache("IM_FORM_CUSTOMIZER", dob, tables);
        		}
        		if(dob.isEmpty()) {
        			return false;
        		}
        		return true;
        	}
        	
        } catch(Exception e){
   				e.printStackTrace();
        }

        return false;
    }

	public void updateCMDB(String operation, WorkOrder newBean) throws Exception {

		// Counts change only for created or copied requests whose status is pending, and only when
		// a service or primary asset is set. The asset count uses the CIs tied to the work order's
		// assets, not the asset ID.
		if (sdUtil.isCMDBEnabled()) {

			Long serviceID = newBean.getServiceCategoryID(); //No I18N
			Long assetID = newBean.getPrimaryAsset() != null ? newBean.getPrimaryAsset().getLong("id") : null; //No I18N
			Long statusID = newBean.getStatusID(); //No I18N
			Long woID = newBean.getWorkOrderID();
			ArrayList ciIDs = new ArrayList();

			if (operation.equals("CreateRequest") || operation.equals("CopyRequest")) {
				if ((serviceID != null) || (assetID != null)) {
					if (sdUtil.getIsPending(statusID)) {
						if (serviceID != null) {
							HdCMDBUtil.getInstance().incrementCount(serviceID, "Request", "service");
						}
						if (assetID != null) {
							HdCMDBUtil.getInstance().incrementCount(WorkOrderToAssetUtil.getInstance().getAssociatedCIIDsFromAssets(woID), "Request");
						}
					}
				}
			}
		}
	}

	/**
	 * True when exactly one value is null, or both are set and differ. Two nulls count as
	 * unchanged.
	 */
	public boolean isFieldChanged(Long oldId, Long newId) {
		boolean isFieldChanged = false;

		if ((oldId != null) && (newId != null)) {
			if (!oldId.equals(newId)) {
				isFieldChanged = true;
			}
		} else if ((oldId == null && newId != null) || (oldId != null && newId == null)) {
			isFieldChanged = true;
		}
		return isFieldChanged;
	}

	/**
	 * Returns one Hashtable per draft on the request, newest LASTUPDATEDTIME first. Each holds the
	 * draft ID, the author's first name, the user ID and the raw millisecond time.
	 */
	public Vector getDrafts(Long woID) throws Exception {

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Drafts_Notification"));
		sql.addSelectColumn(Column.getColumn(null, "*"));
		sql.addSortColumn(new SortColumn(Column.getColumn("Drafts", "LASTUPDATEDTIME"), false));
		Join join = new Join("Drafts_Notification", "AaaUser", new String[] { "USERID" }, new String[] { "USER_ID" }, 2);
		Join join2 = new Join("Drafts_Notification", "Drafts", new String[] { "DRAFTID" }, new String[] { "DRAFTID" }, 2);
		sql.addJoin(join);
		sql.addJoin(join2);
		Criteria crit = new Criteria(Column.getColumn("Drafts_Notification", "WORKORDERID"), woID, QueryConstants.EQUAL);
		sql.setCriteria(crit);
		DataObject dataObject = DataAccessUtil.getInstance().get(sql);
		Iterator iter = dataObject.getRows("Drafts_Notification");
		Vector v = new Vector();
		if (iter != null) {
			SimpleDateFormat dateFormatter = new SimpleDateFormat("d MMM yyyy,HH:mm", Locale.US);
			while (iter.hasNext()) {
				Hashtable h = new Hashtable();
				Row row = (Row) iter.next();
				String draftID = (row.get("DRAFTID")).toString();
				Long user_id = (Long) row.get("USERID");

				Row draftsRow = new Row("Drafts");
				draftsRow.set("DRAFTID", new Long(draftID));
				Iterator draftItr = dataObject.getRows("Drafts", draftsRow);
				if (draftItr.hasNext()) {
					draftsRow = (Row) draftItr.next();
				}
				long updateTime = Long.parseLong(draftsRow.get("LASTUPDATEDTIME").toString());
				String updatedTime = dateFormatter.format(new Long(updateTime));
				Row aaaRow = null;
				Iterator aaaItr = dataObject.getRows("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), user_id, QueryConstants.EQUAL));
				if (aaaItr.hasNext()) {
					aaaRow = (Row) aaaItr.next();
				}
				String userName = (aaaRow.get("FIRST_NAME")).toString();
				h.put("DRAFTID", draftID); //No I18N
				h.put("USERNAME", userName); //No I18N
				h.put("USERID", user_id); //No I18N
				h.put("LASTUPDATEDTIME", updateTime);
				// Hashtable rejects null values, so REPLY_TYPE is added only when present.
				if (row.get("REPLY_TYPE") != null) {
					h.put("REPLY_TYPE", (String) row.get("REPLY_TYPE"));
				}
				v.add(h);
			}
		}
		return v;
	}

	
	/**
	 * Collects every WORKORDERID from the rows and sets the given column to false on all of them
	 * in one IN update.
	 */
	public void detachMappedIncidents(Iterator woIdList ,String columnName) throws Exception{
		ArrayList woArrayList =  new ArrayList();
		while(woIdList.hasNext()){
			Row r = (Row)woIdList.next();
			long workorderid = Long.valueOf((r.get("WORKORDERID")).toString());
			woArrayList.add(workorderid);
		}
		updateWorkOrder_MappedFields(columnName,false,woArrayList);
	}

	
	public void updateWorkOrder_MappedFields(String columnName, boolean isAvailability,long workorderid) throws Exception{
		UpdateQueryImpl mappedFieldUpdateQuery = new UpdateQueryImpl("WorkOrder");
		Criteria c1 = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workorderid, QueryConstants.EQUAL);
		mappedFieldUpdateQuery.setCriteria(c1);
		mappedFieldUpdateQuery.setUpdateColumn(columnName, isAvailability);
		ResourcesUtil.getInstance().update(mappedFieldUpdateQuery);
	}

	
	public DataObject getDataObjectForTable(String tableName, String columnName,String search) throws Exception{
		Criteria criteria = new Criteria(Column.getColumn(tableName,columnName), search, QueryConstants.EQUAL);
		DataObject dataObject = DataAccessUtil.getInstance().get(tableName,criteria);
		return dataObject;
	}

	
	public void updateWorkOrder_MappedFields(String columnName, int intStatus,long workorderid) throws Exception{
		UpdateQueryImpl mappedFieldUpdateQuery = new UpdateQueryImpl("WorkOrder");
		Criteria c1 = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workorderid, QueryConstants.EQUAL);
		mappedFieldUpdateQuery.setCriteria(c1);
		mappedFieldUpdateQuery.setUpdateColumn(columnName, intStatus);
		ResourcesUtil.getInstance().update(mappedFieldUpdateQuery);
	}

	
	public void updateWorkOrder_MappedFields(String columnName, boolean isAvailability,ArrayList workorderid) throws Exception{

		UpdateQueryImpl mappedFieldUpdateQuery = new UpdateQueryImpl("WorkOrder");
		Criteria c1 = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workorderid.toArray(), QueryConstants.IN);
		mappedFieldUpdateQuery.setCriteria(c1);
		mappedFieldUpdateQuery.setUpdateColumn(columnName, isAvailability);
		ResourcesUtil.getInstance().update(mappedFieldUpdateQuery);
	}

	

	/**
	 * Only the WorkOrder row inside woDO is changed; nothing is written to the database here. Both
	 * SLA times stay 0 when the request has no SLA or its SLA details are missing.
	 */
	public void handle_ActualSLATime(DataObject woDO) throws Exception {
		// updating the SLA time in workorder;
		Row woRow = woDO.getRow("WorkOrder");

		Long updated_SLA = (Long) woRow.get("SLAID");
		Long sladefinitionTime = 0L;
		Long resSLAdefinitionTime = 0L;
		if (updated_SLA == null) {
			woRow.set("ACTUAL_SLA_RESOLUTION_TIME", sladefinitionTime);
			woRow.set("ACTUAL_SLA_RESPONSE_TIME", resSLAdefinitionTime);
		} else {
			// Get OperationalHourDetails
			Long updated_site = (Long) woRow.get("SITEID");
			Long createdtime = (Long) woRow.get("CREATEDTIME");

			Boolean is_service_request = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");

			HashMap slaDetails = WorkOrderTimerUtil.getInstance().getSLADetails(updated_SLA, updated_site, "SLA", null, is_service_request);
			HashMap resSLADetails = WorkOrderTimerUtil.getInstance().getSLADetails(updated_SLA, updated_site, "FR_SLA", null, is_service_request);

			if (slaDetails != null) {
				// Operational hours come from the site at the request's creation time. The
				// resolution SLA's 24-hour flag decides them, and the response time is computed
				// against the same result.
				HashMap operationalDetails = OperationalHourUtil.getInstance().returnSiteCommonDetailsInMs(null, updated_site, createdtime, ServiceDeskUtil.getInstance().getTimeZone(updated_site), (Boolean) slaDetails.get("IS24HourSLA"));
				sladefinitionTime = WorkOrderTimerUtil.getInstance().getSLADeltaTime(slaDetails, operationalDetails);
				resSLAdefinitionTime = WorkOrderTimerUtil.getInstance().getSLADeltaTime(resSLADetails, operationalDetails);

				woRow.set("ACTUAL_SLA_RESOLUTION_TIME", sladefinitionTime);
				woRow.set("ACTUAL_SLA_RESPONSE_TIME", resSLAdefinitionTime);

			} else {
				woRow.set("ACTUAL_SLA_RESOLUTION_TIME", sladefinitionTime);
				woRow.set("ACTUAL_SLA_RESPONSE_TIME", resSLAdefinitionTime);
			}
		}
	}

    /**
     * toString gives the GlobalConfig PARAMETER value that setLastUpdateTimeInDO matches for the
     * action.
     */
    public enum WOAction {
            TECH_EDIT("TECH_EDIT"),         //No I18N
            TECH_MERGE("TECH_MERGE"),
            TECH_REPLY("TECH_REPLY"),
            TECH_NOTES("TECH_NOTES"),
            TECH_APPROVAL("TECH_APPROVAL"),
            TECH_WORKLOG("TECH_WORKLOG");	//No I18N

            private String gcActionStr;
            WOAction(String actionStrArg){
                    gcActionStr = actionStrArg;
            }
            @Override
            public String toString(){
                return gcActionStr;
            }
    }

    /**
     * Stamps LAST_TECH_UPDATE only if GlobalConfig has category TECH_LAST_UPDATE, this action as
     * parameter, and value "true". Returns true only if at least one WorkOrderStates row was
     * stamped. A DataObject with no such rows returns false even when enabled.
     */
    public boolean setLastUpdateTimeInDO(DataObject workOrderDO,WOAction action) throws Exception{
            boolean isModified = false;
            DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            Criteria catCriteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"TECH_LAST_UPDATE",QueryConstants.EQUAL);
			Criteria paramCriteria=new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),action.toString(),QueryConstants.EQUAL);
			Criteria pValueCriteria=new Criteria(Column.getColumn("GlobalConfig","PARAMVALUE"),"true",QueryConstants.EQUAL);
            Criteria criteria = catCriteria.and(paramCriteria.and(pValueCriteria));
            Row gcRow = globalConfigDO.getRow("GlobalConfig",criteria);
            if(gcRow!=null){
                    Iterator rowItr = workOrderDO.getRows("WorkOrderStates");
                    while(rowItr.hasNext()){
                            Row woStates= (Row)rowItr.next();
                            long curTime = System.currentTimeMillis();
                            woStates.set("LAST_TECH_UPDATE", curTime);
                            workOrderDO.updateRow(woStates);
                            isModified = true;
                    }
            }else{
            	logger.log(Level.INFO,"LUT Not set due to Global Config Data for Action ::: {0}" , new Object[]{action.toString()});
            }
            return isModified;
    }

    /**
     * Loads only the two columns needed and writes back only when a row was actually stamped. A
     * request with no WorkOrderStates row is left alone.
     */
    public void setLastUpdateTimeInDB(long workorderId,WOAction action) throws Exception{
    	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
		sql.addSelectColumn(Column.getColumn("WorkOrderStates","WORKORDERID"));
		sql.addSelectColumn(Column.getColumn("WorkOrderStates","LAST_TECH_UPDATE"));

		Criteria criteria = new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"),new Long(workorderId),QueryConstants.EQUAL);
		sql.setCriteria(criteria);
		DataObject woDO = DataAccessUtil.getInstance().get(sql);
		if(!woDO.isEmpty()){
			boolean isModified = setLastUpdateTimeInDO(woDO,action);
			if(isModified){
				ResourcesUtil.getInstance().update(woDO);
			}
		}
    }

	public HashMap getTasksForRequests(ArrayList requestIds) throws Exception
    {
    	logger.log(Level.FINE,"Going to get the task count for requests"); 
    	List<Object[]> resultObj = TaskSummaryUtils.getInstance().getTasksForRequests(requestIds);
		HashMap requestIdHash = getTaskModel(resultObj);
		logger.log(Level.FINE,"Obtained task count for requests");
		return requestIdHash;
    }

    
    /**
     * Builds woId -> Long[4] of {pending, completed, my pending, my completed}. The "my" counts
     * are also included in the totals. For example, a request with a pending and a completed task
     * owned by the current user and one pending task of someone else gives {2, 1, 1, 1}. A null
     * result gives an empty map.
     */
    private HashMap getTaskModel( List<Object[]> resultObj ) throws Exception
    {
    	HashMap requestIdHash = new HashMap();
		if(resultObj == null){
			return requestIdHash;
		}
		
		int rowCount1 = resultObj.size();
		String closeAsCompleted = TaskClosingRulesUtil.getInstance().getTaskClosingRulesStatus();
		for (int i=0; i<rowCount1; i++) {
			// Columns 0, 1, 3 and 4 of each row are task, request, owner and status. Column 2 is
			// not read.
			Long taskId = (Long)(resultObj.get(i))[0];
			Long woId = (Long)(resultObj.get(i))[1];
			Long ownerId = (Long)(resultObj.get(i))[3];
			Long statusId = (Long)(resultObj.get(i))[4];
			Long[] dataArray = (Long[]) requestIdHash.get(woId);
			
			if (dataArray == null) {
				dataArray = new Long[4];
				dataArray[0] = new Long(0); //pending
				dataArray[1] = new Long(0); //completed
				dataArray[2] = new Long(0); //my pending
				dataArray[3] = new Long(0); //my completed
				requestIdHash.put(woId, dataArray);
			}
			Long currentUserId = ServiceDeskUtil.getInstance().getUserId();
			// Whether a task counts as completed depends on the configured closing rules, not on
			// the status alone.
			boolean isPending = !TaskClosingRulesUtil.getInstance().isCompletedTask(statusId, closeAsCompleted);
			logger.log(Level.FINE,"Workorder id {0}, Owner id : {1}, current login id {2}" , new Object[]{woId,ownerId,currentUserId});
			// Tasks with no owner count only toward the totals.
			if (ownerId != null && ownerId.equals(currentUserId)) {
				if (isPending) {
					// The increment unboxes, adds one and stores a new Long back into the array
					// held by the map, so the map needs no second put.
					dataArray[0]++;//pending
					dataArray[2]++;//my pending
				} else {
					dataArray[1]++;//completed
					dataArray[3]++;//my completed
				}
			} else {
				if (isPending) {
					dataArray[0]++;
				} else {
					dataArray[1]++;
				}
			}
			logger.log(Level.FINE,"woid : {0}, ownerId {1}, statusId {2}, taskId {3}" , new Object[]{woId,ownerId,statusId,taskId});
		}
		return requestIdHash;
    }

	/**
	 * The task count is hidden only when the GlobalConfig value is "false", in any case. A missing
	 * row or any other value shows it.
	 */
	public boolean canShowTaskCount() throws Exception {
		DataObject dobj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Request_ListView", QueryConstants.LIKE, false);
		Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Show_Task_Count_In_Request_ListView", QueryConstants.LIKE, false);
		c1 = c1.and(c2);
		Row r1 = dobj.getRow("GlobalConfig", c1);
		logger.log(Level.FINE, "Row is : {0}", r1);
		if (r1 != null) {
			String display = (String) r1.get("PARAMVALUE");
			if ("false".equalsIgnoreCase(display)) {
				return false;
			}
		}
		return true;
	}

	
	/**
	 * Reads one column from the table row whose colToMatch equals requestId.
	 */
	public Object getRequestValue(String tableName,String colName,Long requestId,String colToMatch) throws Exception {
		
		Criteria crit = new Criteria(Column.getColumn(tableName, colToMatch), requestId, QueryConstants.EQUAL);
		Object value = DBUtilities.getInstance().getResultObject(tableName, crit, colName);
		return value;
	}

	/**
	 * Returns the row of the given table for one work order id, or null. The table name is used
	 * both for the column criteria and for the case-insensitive checks below.
	 */
	public Row getRequestRow(String tableName, Long requestId) throws Exception
    {
		Criteria c = new Criteria(Column.getColumn(tableName, "WORKORDERID"), requestId, 0);
		Row row = null;
        if("workorder".equalsIgnoreCase(tableName)) {
            // A merge in progress can leave the parent work order on the current API request under
            // "WO_MERGE_PARENT_DO". Reading it from there first returns that pending state rather
            // than the stored row. If it has no matching row, the normal lookup below still runs.
            APIRequest apiRequest = APIContext.getAPIRequest();                                                                                                                                                                                                                                        
            if(apiRequest != null && apiRequest.getTransientValue("WO_MERGE_PARENT_DO") != null) {
                DataObject dataObject = (DataObject) apiRequest.getTransientValue("WO_MERGE_PARENT_DO");
                Row resultRow = dataObject.getRow(tableName, c);
                if(resultRow != null) {
                    return resultRow;
                }
            }
        }
        // Only WorkOrder and WorkOrderStates are looked up, matched without regard to case. Any
        // other table name, or an id with no stored row, gives null.
        if("workorder".equalsIgnoreCase(tableName) || "workorderstates".equalsIgnoreCase(tableName))
        {
            DataObject dObj = ResourcesUtil.getInstance().get(tableName, c);
            if(!dObj.isEmpty()) {
                row = dObj.getRow(tableName);
            }
        }
		return row;
    }

    
	/**
	 * True only when the work order exists and has no responded time yet, that is RESPONDEDTIME is
	 * null or not positive. An unknown id gives false.
	 */
	public boolean canSupportRespondedDate(Long requestId) throws Exception {
        boolean supportRespondedDate = false;
        final Row row = this.getRequestRow("WorkOrder", requestId);
        if (row != null) {
            final Long respondedDate = (Long) row.get("RESPONDEDTIME");
            // A value of 0 counts the same as null, so a zero timestamp still allows a first
            // response to be recorded.
            if (respondedDate == null || respondedDate <= 0L) {
                supportRespondedDate = true;
            }
        }
        return supportRespondedDate;
    }

	
	/**
	 * Notes may set the first response only while none is recorded and the Request category has
	 * Respondedtime_Through_Notes set to "true" in any case. A missing config row gives false.
	 */
	public boolean canSupportRespondedDateThroNotes(Long requestId) throws Exception {
        boolean toReturn = false;
        if (this.canSupportRespondedDate(requestId)) {
            DataObject dobj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Request", 2, false);
            Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Respondedtime_Through_Notes", 2, false);
            c1 = c1.and(c2);
            final Iterator iter = dobj.getRows("GlobalConfig", c1);
            // Only the first matching config row is read, so duplicate rows beyond it have no
            // effect.
            if (iter.hasNext()) {
                final Row row = (Row)iter.next();
                final String value = (String) row.get("PARAMVALUE");
                if ("true".equalsIgnoreCase(value)) {
                    toReturn = true;
                }
            }
        }
        return toReturn;
    }

	
	/**
	 * Same rule as for notes, but for work logs. This one reads the flag through GlobalConfigUtil
	 * instead of iterating the cached GlobalConfig rows.
	 */
	public boolean canSupportRespondedDateThroWorkLog(Long requestId) throws Exception {
        if (this.canSupportRespondedDate(requestId)) {
        	String workLogFirstResponse = GlobalConfigUtil.getInstance().getGlobalConfigValue("Respondedtime_Through_WorkLog", "Request");
            if("true".equalsIgnoreCase(workLogFirstResponse)){
            	return true;
            }
        }
        return false;
    }

	
	/**
	 * The work order must exist, since its row is read without a null check. The responded time
	 * and the time spent since creation are written in one update, so the two columns change
	 * together.
	 */
	public void setRespondedTime(final Long workorderId, final Long time) throws Exception {
        final Row woRow = this.getRequestRow("WorkOrder", workorderId);
        final Long createdTime = (Long) woRow.get("CREATEDTIME");
        final Long slaId = (Long) woRow.get("SLAID");
        final Long siteId = (Long) woRow.get("SITEID");
        // The time spent is worked out from the creation time to the given time. It also depends
        // on the SLA and site of the request.
        final Long responseTimeSpent = this.getTimeSpentOnReq(createdTime, time, workorderId, siteId, slaId);
        final UpdateQuery uq = new UpdateQueryImpl("WorkOrder");
        final Criteria c = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workorderId, 0);
        uq.setCriteria(c);
        uq.setUpdateColumn("RESPONDEDTIME", time);
        uq.setUpdateColumn("RESPONSE_TIMESPENT", responseTimeSpent);
        ResourcesUtil.getInstance().update(uq);
    }

    
	/**
	 * Loads only the status of the request and defers to the DataObject variant. Any failure is
	 * logged and the request is treated as editable.
	 */
	public boolean isEditableIfClosed(Long requestId) {
        boolean isRequestEditable = true;
        try {
        	SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
    		sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
    		sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
    		Criteria cri = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), requestId, 0);
    		sqi.setCriteria(cri);		
    		DataObject woDO= DataAccessUtil.getInstance().get(sqi);
            isRequestEditable = isEditableIfClosed(woDO);
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "Exception when checking if request status is closed {0} and editable", new Object[]{e.getMessage()});
        }
        return isRequestEditable;
    }

	
	/**
	 * A request is not editable only when it is closed and the current user lacks the
	 * EditClosedRequest role. On any exception the answer stays true.
	 */
	public boolean isEditableIfClosed(DataObject personalityDO) {
        boolean isRequestEditable = true;
        try {
            boolean isRequestClosed = checkIfRequestIsClosed(personalityDO);
            if(isRequestClosed && !(ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest"))) {
                isRequestEditable = false;
            }
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "Exception when checking if request status is closed {0} and editable", new Object[]{e.getMessage()});
        }
        return isRequestEditable;
    }

	
	/**
	 * False when the DataObject has no WorkOrderStates table or when any lookup throws. Only the
	 * first WorkOrderStates row is examined.
	 */
	public boolean checkIfRequestIsClosed(DataObject personalityDO) {
        try {
            if(!personalityDO.containsTable("WorkOrderStates")) {
                return false;
            }
            Row wosRow=personalityDO.getRow("WorkOrderStates");
            Long statusID=(Long)wosRow.get("STATUSID");
            Long closedStatusID=sdUtil.getStatusID("Closed");
            // Compares primitive values, because == on two Long objects would compare references
            // instead of status ids.
            if(statusID.longValue() == closedStatusID.longValue()){
                return true;
            }
            else{
                return false;
            }
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "Exception when checking if request status is closed {0}", new Object[]{e.getMessage()});
            return false;
        }
    }

	public Hashtable getRecipientDetails(Hashtable woRecipientHash, Long woID) throws Exception
	{
		DataObject woRecipientDO=getRecipientDetailsDO(woID);
		return getRecipientDetails(woRecipientHash,woRecipientDO);
	}

	/**
	 * Returns the work order id together with all of its recipient rows. A work order without
	 * recipients still yields its WorkOrder row.
	 */
	public DataObject getRecipientDetailsDO(Long woID) throws Exception
	{
		Criteria critWO = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"), woID, 0);
		SelectQueryImpl woSQImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
		Join woRecipiJoin=new Join("WorkOrder","WorkOrder_Recipients" ,new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1);
		woSQImpl.addJoin(woRecipiJoin);
		woSQImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		woSQImpl.addSelectColumn(Column.getColumn("WorkOrder_Recipients", "*"));
		woSQImpl.setCriteria(critWO);
		
		DataObject woRecipientDO = DataAccessUtil.getInstance().get(woSQImpl);
		
		return woRecipientDO;
	}

	/**
	 * Fills the caller's table and returns that same instance. TOADDRESS and CCADDRESS are only
	 * put when at least one such recipient exists, so earlier values for those keys are otherwise
	 * left as they are.
	 */
	public Hashtable getRecipientDetails(Hashtable woRecipientHash,DataObject woRecipientDO) throws Exception
	{

        if(woRecipientDO.containsTable("WorkOrder_Recipients")){
        	
        	Iterator recipIterator= woRecipientDO.getRows("WorkOrder_Recipients");
        	String toAddress=null;
        	String ccAddress=null;
        			
        	while (recipIterator.hasNext()) {
				Row recipientRow = (Row)recipIterator.next();
				String recipientType=(String)recipientRow.get("TO_CC_BCC");
				String recipientmailID=(String)recipientRow.get("RECIPIENT_EMAIL");
				// Addresses are joined with commas in row order. Three TO rows give
				// "first,second,third". BCC rows and rows with a null or other type are skipped.
				if(recipientType != null && recipientType.equals("TO")){
					if(toAddress!=null){
						toAddress=toAddress+","+recipientmailID;
					}
					else{
						toAddress=recipientmailID;
					}
				}
				else if(recipientType != null && recipientType.equals("CC")){
					if(ccAddress!=null){
						ccAddress=ccAddress+","+recipientmailID;
					}
					else{
						ccAddress=recipientmailID;
					}
				}
        	}
        	if(toAddress!=null){
        		woRecipientHash.put("TOADDRESS", toAddress);
			}
        	if(ccAddress!=null){
        		woRecipientHash.put("CCADDRESS", ccAddress);
			}
        	
				
        		
        	
        }
		return woRecipientHash;
	}

	//getting the requester ID of the given work order
	public long getWorkOrderRequesterID(long workorderid) throws Exception
	{
		Long userID = null;
	    SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
	    sql.addSelectColumn(Column.getColumn("WorkOrder","REQUESTERID"));
	    sql.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));
	    
	    Criteria woCrit = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"), Long.valueOf(workorderid), 0);
	    sql.setCriteria(woCrit);
	    
	    DataObject woDO = DataAccessUtil.getInstance().get(sql);
	    if(!woDO.isEmpty())
	    {
	      userID = (Long)woDO.getFirstValue("WorkOrder","REQUESTERID");
	    }

	    return userID;
	}

	//getting the OBO user ID of the given work order
	public Long getWorkOrderOBOID(Long workorderid) throws Exception
	{
		Long userID = null;
	    SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
	    sql.addSelectColumn(Column.getColumn("WorkOrder","OBOID"));
	    sql.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));
	    
	    Criteria woCrit = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"), workorderid, 0);
	    sql.setCriteria(woCrit);
	    
	    DataObject woDO = DataAccessUtil.getInstance().get(sql);
	    if(!woDO.isEmpty() && woDO.getFirstValue("WorkOrder","OBOID")!=null)
	    {
	      userID = (Long)woDO.getFirstValue("WorkOrder","OBOID");
	    }

	    return userID;
	}

    
    /**
     * Same as the two-argument form with fromAPI false, so the bundle comes from the request when
     * one is given.
     */
    public TreeMap getDefaultViews(HttpServletRequest request) throws Exception {
        return this.getDefaultViews(request, false);
    }

    
    /**
     * Builds the map of request list view ids to localized names for the current user. Keys are
     * ordered by CompareImpl, not by insertion order.
     */
    public TreeMap getDefaultViews(HttpServletRequest request, final boolean fromAPI) throws Exception {
      
        SDResourceBundle bnd = null;
        String viewName = null;
        final TreeMap viewList = new TreeMap<>(new CompareImpl());
        final String userType = HdServiceDeskUtil.getInstance().getUserType();
        final Long userID = HdServiceDeskUtil.getInstance().getUserId();
        // API calls and calls without a request take the user's stored locale instead of the
        // request's locale.
        if (request != null && !fromAPI) {
            bnd = new SDResourceBundle(request);
        }
        else {
            try {
                Locale locale = ResourcesUtil.getInstance().getLocale(userID);
                bnd = new SDResourceBundle(locale);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (userType != null && userType.equals("Technician")) {
            final DataObject queueTechDO = TechAutoAssignUtil.getInstance().getQueueTechMappingDO();
            final Criteria userCrit = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), userID, 0);
            final Iterator techQueueRows = queueTechDO.getRows("Queue_Technician", userCrit);
            // The all-queues view is offered only when the technician is mapped to at least one
            // queue.
            if (techQueueRows.hasNext()) {
                viewName = bnd.getString("sdp.requests.listview.allmyqueues");
                viewList.put("ALL_QUEUE", viewName);
            }
            viewName = bnd.getString("sdp.requests.viewrequest.myopenorunassigned");
            viewList.put("MyOpen_Or_Unassigned", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.unassignedrequests");
            viewList.put("Unassigned_System", viewName);
            HdServiceDeskUtil.getInstance();
            // On MSP this key is added here and may be added again in the IT360 block below. put
            // simply replaces the name, so the view appears once.
            if (HdServiceDeskUtil.isMSPLicense()) {
                viewName = bnd.getString("sdp.requests.viewrequest.unassignedoverduerequests");
                viewList.put("Unassigned_Overdue_System", viewName);
            }
            viewName = bnd.getString("sdp.requests.viewrequest.myopenrequests");
            viewList.put("Open_User", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.myrequestsonhold");
            viewList.put("Onhold_User", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.myoverduerequests");
            viewList.put("Overdue_User", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.allmypendingrequests");
            viewList.put("All_Pending_User", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.mypendingrequestsandtasks");
            viewList.put("All_Pending_Requests_Tasks_User", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.myrequestsduetoday");
            viewList.put("Due_Today_User", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.allmycompletedrequests");
            viewList.put("All_Completed_User", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.mypendingapproval");
            viewList.put("My_Pending_Approval", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.allmyrequests");
            viewList.put("All_User", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.openrequests");
            viewList.put("Open_System", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.requestsonhold");
            viewList.put("Onhold_System", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.overduerequests");
            viewList.put("Overdue_System", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.requestsduetoday");
            viewList.put("Overdue_System_Today", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.pendingapproval");
            viewList.put("Pending_Approval", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.allpendingrequests");
            viewList.put("All_Pending", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.allcompletedrequests");
            viewList.put("All_Completed", viewName);
            viewName = bnd.getString("group.ola.overdue.requests");
            viewList.put("Group_OLA_Overdue", viewName);
            viewName = bnd.getString("ola.overdue.requests");
            viewList.put("OLA_Overdue_System", viewName);
            viewName = bnd.getString("ola.due.today.requests");
            viewList.put("OLA_Overdue_System_Today", viewName);
            if (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled() && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyUnapprovedRequester") && ServiceDeskUtil.getInstance().showUnapprovedRequesterInfo()) {
                viewName = bnd.getString("sdp.requests.viewrequest.unapproved.requester");
                viewList.put("UNAPPROVED", viewName);
            }
            if(ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
            	viewName = bnd.getString("sdp.requests.viewrequest.requester.waitingformyupdate");
            	viewList.put("Waiting_Update", viewName);
            	viewName = bnd.getString("sdp.requests.viewrequest.requester.updatedbyme");
            	viewList.put("Updated_By_Me", viewName);
            }
            String fromProduct = ServiceDeskUtil.getInstance().getUIConfigurationPropertyValue("product.name");
            if (fromProduct != null && fromProduct.equalsIgnoreCase("IT360")) {
                viewName = bnd.getString("sdp.requests.viewrequest.unassignedoverduerequests");
                viewList.put("Unassigned_Overdue_System", viewName);
                viewName = bnd.getString("sdp.requests.viewrequest.assignedoverduerequests");
                viewList.put("Assigned_Overdue_System", viewName);
                viewName = bnd.getString("sdp.requests.viewrequest.assignedrequests");
                viewList.put("Assigned_System", viewName);
            }
            if (!HdServiceDeskUtil.getInstance().disableAllRequestsView()) {
                viewName = bnd.getString("sdp.requests.viewrequest.allrequests");
                viewList.put("All_Requests", viewName);
            }
            // For technicians, sharing and chat views are hidden only on SCP licenses without the
            // matching module.
            if (!ServiceDeskUtil.isSCPLicense() || ServiceDeskUtil.getInstance().isModuleEnabled("RequestSharing")) {
                viewName = bnd.getString("sdp.requests.viewrequest.share.pending");
                viewList.put("Share_Pending", viewName);
                viewName = bnd.getString("sdp.requests.viewrequest.share.all");
                viewList.put("Share_All_Requests", viewName);
            }
            if (!ServiceDeskUtil.isSCPLicense() || ServiceDeskUtil.getInstance().isModuleEnabled("Chat")) {
                viewName = bnd.getString("sdp.requests.viewrequest.missed.chat");
                viewList.put("missed_chat_requests", viewName);
                viewName = bnd.getString("sdp.requests.viewrequest.closed.chat");
                viewList.put("closed_chat_requests", viewName);
            }
            viewName = bnd.getString("requests.viewrequest.maintenancerequests");
            viewList.put("All_Maintenances", viewName);
            // Both lines log the same map, since nothing changes it between them.
            logger.log(Level.FINE, "viewList before getFiltersAsTree {0}", viewList);
            logger.log(Level.FINE, "return from getFiltersAsTree {0}", viewList);
        }
        if (userType != null && userType.equals("Requester")) {
            viewName = bnd.getString("sdp.requests.viewrequest.requester.myopenrequests");
            viewList.put("Open_Requester", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.requester.myrequestsonhold");
            viewList.put("Onhold_Requester", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.myoverduerequests");
            viewList.put("Overdue_Requester", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.mypendingrequests");
            viewList.put("All_Pending_Requester", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.mycompletedrequests");
            viewList.put("All_Completed_Requester", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.requester.myclosedrequests");
            viewList.put("Closed_Requester", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.requester.myallrequests");
            viewList.put("All_Requester", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.mypendingawaitingforapproval");
            viewList.put("My_Pending_Request_Awaiting_approval", viewName);
            if(ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
            	viewName = bnd.getString("sdp.requests.viewrequest.requester.waitingformyupdate");
            	viewList.put("Waiting_Update", viewName);
            	viewName = bnd.getString("sdp.requests.viewrequest.requester.updatedbyme");
            	viewList.put("Updated_By_Me", viewName);
            }
            // Department, site or all-request views depend on the MANAGERROLE of the requester in
            // the current helpdesk. No UserManager row, or a role other than 1, 2 or 4, adds none
            // of them.
            Criteria crDept = new Criteria(Column.getColumn("UserManager", "USERID"), userID, 0);
            crDept = crDept.and(Column.getColumn("UserManager", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0);
            final DataObject deptDO = DataAccessUtil.getInstance().get("UserManager", crDept);
            if (!deptDO.isEmpty()) {
                final Integer managerRole = (Integer)deptDO.getFirstValue("UserManager", "MANAGERROLE");
                if (managerRole == 1) {
                    viewName = bnd.getString("sdp.requests.viewrequest.requester.deptopenrequests");
                    viewList.put("Open_Department", viewName);
                    viewName = bnd.getString("sdp.requests.viewrequest.requester.deptrequestsonhold");
                    viewList.put("Onhold_Department", viewName);
                    viewName = bnd.getString("sdp.requests.viewrequest.requester.deptclosedrequests");
                    viewList.put("Closed_Department", viewName);
                    viewName = bnd.getString("sdp.requests.viewrequest.deptpendingrequests");
                    viewList.put("Pending_Department", viewName);
                    viewName = bnd.getString("sdp.requests.viewrequest.deptcompletedrequests");
                    viewList.put("Completed_Department", viewName);
                    viewName = bnd.getString("sdp.requests.viewrequest.requester.deptoverduerequests");
                    viewList.put("Overdue_Department", viewName);
                    viewName = bnd.getString("sdp.requests.viewrequest.requester.deptallrequests");
                    viewList.put("All_Department", viewName);
                }
                else if (managerRole == 2) {
                    viewName = bnd.getString("sdp.requests.viewrequest.requester.siteopenrequests");
                    viewList.put("Open_Site", viewName);
                    viewName = bnd.getString("sdp.requests.viewrequest.requester.siterequestsonhold");
                    viewList.put("Onhold_Site", viewName);
                    viewName = bnd.getString("sdp.requests.viewrequest.requester.siteclosedrequests");
                    viewList.put("Closed_Site", viewName);
                    viewName = bnd.getString("sdp.requests.viewrequest.sitependingrequests");
                    viewList.put("Pending_Site", viewName);
                    viewName = bnd.getString("sdp.requests.viewrequest.sitecompletedrequests");
                    viewList.put("Completed_Site", viewName);
                    viewName = bnd.getString("sdp.requests.viewrequest.requester.siteoverduerequests");
                    viewList.put("Overdue_Site", viewName);
                    viewName = bnd.getString("sdp.requests.viewrequest.requester.siteallrequests");
                    viewList.put("All_Site", viewName);
                }
                else if (managerRole == 4) {
                    viewName = bnd.getString("sdp.requests.viewrequest.requester.allopenrequests");
                    viewList.put("Open_All", viewName);
                    viewName = bnd.getString("sdp.requests.viewrequest.requester.allonholdrequests");
                    viewList.put("Onhold_All", viewName);
                    viewName = bnd.getString("sdp.requests.viewrequest.requester.allclosedrequests");
                    viewList.put("Closed_All", viewName);
                    viewName = bnd.getString("sdp.requests.viewrequest.allpendingrequests");
                    viewList.put("Pending_All", viewName);
                    viewName = bnd.getString("sdp.requests.viewrequest.allcompletedrequests");
                    viewList.put("Completed_All", viewName);
                    viewName = bnd.getString("sdp.requests.viewrequest.requester.alloverduerequests");
                    viewList.put("Overdue_All", viewName);
                    if (!HdServiceDeskUtil.getInstance().disableAllRequestsView()) {
                        viewName = bnd.getString("sdp.requests.viewrequest.requester.allrequests");
                        viewList.put("Requests_All", viewName);
                    }
                }
            }
            // For requesters the sharing views also need shareRequestToRequester, and the licence
            // check covers both MSP and SCP, unlike the technician branch.
            if (!ServiceDeskUtil.isMSPOrSCP() || (ServiceDeskUtil.getInstance().isModuleEnabled("RequestSharing") && this.shareRequestToRequester())) {
                viewName = bnd.getString("sdp.requests.viewrequest.share.pending");
                viewList.put("Share_Pending", viewName);
                viewName = bnd.getString("sdp.requests.viewrequest.share.all");
                viewList.put("Share_All_Requests", viewName);
            }
            if (!ServiceDeskUtil.isMSPOrSCP() || ServiceDeskUtil.getInstance().isModuleEnabled("Chat")) {
                viewName = bnd.getString("sdp.requests.viewrequest.missed.chat");
                viewList.put("missed_chat_requests", viewName);
                viewName = bnd.getString("sdp.requests.viewrequest.closed.chat");
                viewList.put("closed_chat_requests", viewName);
            }
        }
        // Added for every user type, including types that get none of the views above.
        viewName = bnd.getString("sdp.requests.viewrequest.mypendingclarification");
        viewList.put("My_Pending_Clarification", viewName);
        // The ITIL check only writes a log line and adds no views.
        if (HdServiceDeskUtil.getInstance().isITILEnabled()) {
            logger.log(Level.FINE, "Checking ITIL ");
        }
        return viewList;
    }

    /**
     * Returns null both when the request has no SurveyPerRequest row and when the lookup throws.
     */
    public Long getSurveyIDFromWO(Long woID) {
        Long surID;

        try {
            surID = (Long) dbUtils.getResultObject("SurveyPerRequest", new Criteria(Column.getColumn("SurveyPerRequest", "WORKORDERID"), woID, 0), "SURVEYID");
            if (surID == null) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, " Exception while trying to get surveyID for given workorderID.");
            return null;
        }
        return surID;
    }

    public HashMap<Long, HashMap> getLinkCommentsForListView(ArrayList requestIds) throws RemoteException, DataAccessException, Exception {
        HashMap<Long, HashMap> linkCommentsHash = new HashMap();
        try {
            Table tb = Table.getTable("WorkOrder");
            SelectQueryImpl woSqImpl = new SelectQueryImpl(tb);
            String[] baseTableColumns1 = new String[]{"WORKORDERID"};
            String[] referencedTableColumns1 = new String[]{"WORKORDERID"};
            Join join_wo1_wos1 = new Join("WorkOrder", "WorkOrderStates",
                    baseTableColumns1, referencedTableColumns1, 2);
            woSqImpl.addJoin(join_wo1_wos1);

            String[] baseTableColumns2 = new String[]{"OWNERID"};
            String[] referencedTableColumns2 = new String[]{"USER_ID"};
            Join join_wos2_aaauser2 = new Join("WorkOrderStates", "AaaUser", baseTableColumns2, referencedTableColumns2, 1);
            woSqImpl.addJoin(join_wos2_aaauser2);

            String[] base3 = new String[]{"PRIORITYID"};
            String[] derived3 = new String[]{"PRIORITYID"};
            Join join_wos3_priority3 = new Join("WorkOrderStates", "PriorityDefinition", base3, derived3, 1);
            woSqImpl.addJoin(join_wos3_priority3);

            String[] baseTableColumns4 = new String[]{"STATUSID"};
            String[] referencedTableColumns4 = new String[]{"STATUSID"};
            Join join_wos4_status4 = new Join("WorkOrderStates", "StatusDefinition", baseTableColumns4, referencedTableColumns4, 1);
            woSqImpl.addJoin(join_wos4_status4);

            String[] baseTableColumns5 = new String[]{"WORKORDERID"};
            String[] referencedTableColumns5 = new String[]{"WORKORDERID"};
            Join join_wos5_woqueue5 = new Join("WorkOrder", "WorkOrder_Queue", baseTableColumns5, referencedTableColumns5, 1);
            woSqImpl.addJoin(join_wos5_woqueue5);

            String[] baseTableColumns6 = new String[]{"QUEUEID"};
            String[] referencedTableColumns6 = new String[]{"QUEUEID"};
            Join join_join_woqueue6_queue6 = new Join("WorkOrder_Queue", "QueueDefinition", baseTableColumns6, referencedTableColumns6, 1);
            woSqImpl.addJoin(join_join_woqueue6_queue6);

            // The transformer reads these columns by position, so this order must match the
            // indexes 1 to 8 used below. 1 is the WorkOrderStates id used as the map key, 2 is the
            // link comment, and 4 to 8 are title, first name, status, priority and queue name.
            // Column 3 is selected but never read.
            woSqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
            woSqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "LINKCOMMENTS"));
            woSqImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            woSqImpl.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
            woSqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            woSqImpl.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME"));
            woSqImpl.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYNAME"));
            woSqImpl.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
            Criteria woCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), (Object) requestIds.toArray(), 8);
            woSqImpl.setCriteria(woCriteria);
            // Applied once the criteria is set, so it acts on the finished query.
            MDHSettings.getInstance().updateHelpdeskCriteria(woSqImpl);

            logger.log(Level.FINE, "Query for link comments is {0}", RelationalAPI.getInstance().getSelectSQL(woSqImpl));
            String queryString = RelationalAPI.getInstance().getSelectSQL(woSqImpl);
            linkCommentsHash = SDQueryExecutor.execQuery(queryString, new SDQueryExecutor.SDDataSetTransformer<HashMap>() {
                @Override
                public HashMap transform(DataSet linkInfoDataSet) throws SQLException {
                    HashMap<Long, HashMap> linkCommentsHash = new HashMap();
                    while (linkInfoDataSet.next()) {
                        HashMap ticketInfo = new HashMap();
                        String childLinkComment = linkInfoDataSet.getAsString(2);
                        String subject = linkInfoDataSet.getAsString(4);
                        String technician = linkInfoDataSet.getAsString(5);
                        String status = linkInfoDataSet.getAsString(6);
                        String priority = linkInfoDataSet.getAsString(7);
                        String group = linkInfoDataSet.getAsString(8);
                        // Blank or whitespace-only comments are left out of the entry. Longer ones
                        // are cut at 100 characters and marked, so a 130-character comment becomes
                        // 100 characters plus "...", 103 in all.
                        if (childLinkComment != null && !childLinkComment.trim().equals("")) {
                            if (childLinkComment.length() > 100) {
                                childLinkComment = childLinkComment.substring(0, 100);
                                childLinkComment = childLinkComment + "...";
                            }
                            ticketInfo.put("link_comments", childLinkComment);
                        }
                        if (isNotNullAndIsEmpty(subject)) {
                            // Subjects are cut at 30, so a 45-character subject is shown as 33
                            // characters ending in "...".
                            if (subject.length() > 30) {
                                subject = subject.substring(0, 30);
                                subject = subject + "...";
                            }
                            ticketInfo.put("subject", subject);
                        }
                        // These four always get a value; anything isNotNullAndIsEmpty rejects is
                        // shown as "-".
                        if (!isNotNullAndIsEmpty(technician)) {
                            technician = "-";
                        }
                        if (!isNotNullAndIsEmpty(status)) {
                            status = "-";
                        }
                        if (!isNotNullAndIsEmpty(priority)) {
                            priority = "-";
                        }
                        if (!isNotNullAndIsEmpty(group)) {
                            group = "-";
                        }
                        ticketInfo.put("priority", priority);
                        ticketInfo.put("status", status);
                        ticketInfo.put("technician", technician);
                        ticketInfo.put("group", group);
                        // Keyed by the WorkOrderStates id. If one work order comes back on several
                        // rows, the last row read replaces the earlier entry.
                        linkCommentsHash.put(linkInfoDataSet.getAsLong(1), ticketInfo);
                    }
                    return linkCommentsHash;
                }
            });
        } catch (Exception e) {
            // Errors are only printed; the caller then gets the empty map created at the start.
            e.printStackTrace();
        }

        return linkCommentsHash;
    }

    public void deleteToTrash(final Long woID) {
        try {
            /// MOVE TO TRASH///
            Criteria crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0);
            DataObject datobj = DataAccessUtil.getInstance().get("WorkOrder", crit);
            Row row = datobj.getRow("WorkOrder");
            DataObject historyDO = null;
            // Everything below runs only when the row exists and ISPARENT is TRUE. The first step
            // sets it to FALSE, so a second call for the same request does nothing.
            if (row != null && row.get("ISPARENT") == Boolean.TRUE) {
                // The flag is cleared and saved before any history or index work. Each later add
                // or update is a separate call, so a failure partway leaves the earlier writes in
                // place and is only logged.
                row.set("ISPARENT", Boolean.FALSE);
                datobj.updateRow(row);
                ResourcesUtil.getInstance().update(datobj);
                logger.log(Level.FINE, "OPERATION : Moving TO TRASH  -- REQUEST: {0}", woID);

                /////////Adding the changes to Recyclebin
                getInstance().logDelete(new Long[]{woID}, HdServiceDeskUtil.getInstance().getUserId() + "(" + HdServiceDeskUtil.getInstance().getLoginName() + ")", "toTrash");
                historyDO = (DataAccessUtil.getInstance().constructDataObject());
                Row historyRow = getInstance().createHistoryRow(woID, HdServiceDeskUtil.getInstance().getUserId(), "DELETE");
                historyDO.addRow(historyRow);
                ResourcesUtil.getInstance().add(historyDO);
                getInstance().changeLinkInfo(woID);

                logger.log(Level.FINE, "OPERATION : ADDING DELETED DETAILS TO WORKORDERDELETEHISTORY");
                DataObject deleteDO = DataAccessUtil.getInstance().constructDataObject();
                Row delRow = new Row("WORKORDERDELETEHISTORY");
                delRow.set("WORKORDERID", woID);
                // DELETEDDATE is in epoch milliseconds; DELETEDBY is stored as the text of the
                // user id.
                delRow.set("DELETEDDATE", System.currentTimeMillis());
                delRow.set("DELETEDBY", HdServiceDeskUtil.getInstance().getUserId().toString());
                deleteDO.addRow(delRow);
                ResourcesUtil.getInstance().add(deleteDO);

                ResourcesUtil.getInstance();
                LuceneIndexUtil.getInstance().deleteFromIndexRecord(row);
                new POUtil().addWOEventToPOHistory(new Long[]{woID}, "DELETE_WO");

                // Add linked pr history to linked PR.
                Long[] purchaseRequestIds = new PurchaseRequestRepository().getAssociatedPurchaseRequests(woID);
                for (Long purchaseRequestId : purchaseRequestIds) {
                    WOToPOCommonUtil.getInstance().addEventToPRHistory(purchaseRequestId, "R", "SERVICEREQUESTID", woID);
                }
            }

        } catch (Exception e1) {
            logger.log(Level.SEVERE, "Exception while moving to Trash{0}", woID);
        }



    }

    /**
     * Removes the WORKORDERDELETEHISTORY row written by deleteToTrash. Only the row getRow returns
     * is deleted. No row, or any error, leaves the table as it is; errors are only logged.
     */
    public void removeTrashHistory(final Long woID) {
        try {

            Criteria trashedCriteria = new Criteria(Column.getColumn("WORKORDERDELETEHISTORY", "WORKORDERID"), String.valueOf(woID), 0);
            DataObject delDataObject = DataAccessUtil.getInstance().get("WORKORDERDELETEHISTORY", trashedCriteria);
            if (delDataObject != null) {
                Row deleteRow = delDataObject.getRow("WORKORDERDELETEHISTORY");
                if (deleteRow != null) {
                    delDataObject.deleteRow(deleteRow);
                    ResourcesUtil.getInstance().update(delDataObject);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "An exception occured while deleting history entry of trash for workorder {0}", woID);
        }

    }

    /**
     * Works on the parent of the given request: the LINKEDWORKORDERID value, or the request itself
     * when that is absent or 0. The parent's HASLINKEDREQUEST is set to the text "false" when
     * getChildRequestCount returns an empty map or the request is its own parent.
     */
    public void changeLinkInfo(final Long woID) {
        try {
            Long parentID = 0L;
            DataObject selObject = null;
            selObject = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, 0));

            if (selObject != null) {
                HashMap childMap = null;

                if (selObject.getRow("WorkOrderStates").get("LINKEDWORKORDERID") != null) {
                    parentID = Long.parseLong(selObject.getRow("WorkOrderStates").get("LINKEDWORKORDERID").toString());
                }

                if (parentID == 0 || parentID == null) {
                    parentID = woID;
                }

                childMap = getInstance().getChildRequestCount(new Long[]{parentID}, new Long[]{});
                if (childMap.size() == 0 || parentID == woID) {

                    DataObject trashedObject = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), parentID.toString(), 0));
                    if (trashedObject != null) {
                        Row row = trashedObject.getRow("WorkOrderStates");
                        // Stored as the string "false", which checkLinkInfo compares
                        // case-insensitively.
                        row.set("HASLINKEDREQUEST", Boolean.FALSE.toString());
                        trashedObject.updateRow(row);
                        ResourcesUtil.getInstance().update(trashedObject);
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counterpart of changeLinkInfo. It finds the parent the same way and sets its
     * HASLINKEDREQUEST to "true" only when getChildRequestCount is non-empty and the parent's
     * WorkOrder ISPARENT reads "true" in any case.
     */
    public void revertLinkInfo(final Long woID) {
        try {
            Long parentID = 0L;
            String parentTrash = null;
            Object revRow = null;
            DataObject revertParentCheck = null;
            DataObject selObject = null;
            selObject = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, 0));

            if (selObject != null) {
                HashMap childMap = null;


                if (selObject.getRow("WorkOrderStates").get("LINKEDWORKORDERID") != null) {
                    parentID = Long.parseLong(selObject.getRow("WorkOrderStates").get("LINKEDWORKORDERID").toString());
                }


                if (parentID == null || parentID == 0) {
                    parentID = woID;
                }

                childMap = getInstance().getChildRequestCount(new Long[]{parentID}, new Long[]{});

                revertParentCheck = getInstance().getDataObjectForTable("WorkOrder", "WORKORDERID", parentID.toString());
                if (revertParentCheck != null) {
                    revRow = revertParentCheck.getRow("WorkOrder").get("ISPARENT");
                    if (revRow != null) {
                        parentTrash = revRow.toString();
                    }
                }

                // Both conditions are needed; a parent whose ISPARENT is FALSE or unreadable keeps
                // its current flag.
                if (childMap.size() != 0 && parentTrash != null && parentTrash.equalsIgnoreCase(Boolean.TRUE.toString())) {
                    DataObject trashedObject = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), parentID.toString(), 0));
                    if (trashedObject != null) {
                        Row row = trashedObject.getRow("WorkOrderStates");
                        row.set("HASLINKEDREQUEST", Boolean.TRUE.toString());
                        trashedObject.updateRow(row);
                        ResourcesUtil.getInstance().update(trashedObject);
                    }
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the text of HASLINKEDREQUEST equals "true" ignoring case. A missing data
     * object or any exception gives false.
     */
    public Boolean checkLinkInfo(final Long woID) {
        try {
            DataObject hasLinkObject = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, 0));
            if (hasLinkObject != null) {
                String hasLink = hasLinkObject.getRow("WorkOrderStates").get("HASLINKEDREQUEST").toString();
                if (hasLink != null && hasLink.equalsIgnoreCase(Boolean.TRUE.toString())) {
                    return true;
                } else {
                    return false;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the stored ISPARENT value, which deleteToTrash sets to FALSE. Any exception is
     * logged and gives false.
     */
    public boolean checkTrash(Long woID) {
        Criteria isParentCriteria = null;
        boolean isParent = false;
        try {
            isParentCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0);
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
            sql.setCriteria(isParentCriteria);
            DataObject woDo = DataAccessUtil.getInstance().get(sql);
            isParent = (Boolean) woDo.getFirstValue("WorkOrder", "ISPARENT");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while checking if {0} is trashed request", woID);
            ex.printStackTrace();

        }
        return isParent;
    }

    /**
     * Keeps only statuses that getIsPending accepts. With stopClock null the stop-clock setting is
     * not checked; otherwise it must match. For example, stopClock TRUE keeps pending statuses
     * whose stop clock is TRUE and drops those with FALSE. The result is passed through
     * getSortedHash.
     */
    public HashMap getInProgress(Hashtable statusTable, Boolean stopClock) {
        logger.log(Level.FINE, "Inside in progress - statustable{0} stopclock {1}", new Object[]{statusTable, stopClock});
        HashMap statusMap = new HashMap();
        try {
            Enumeration statusIds = statusTable.keys();

            while (statusIds.hasMoreElements()) {
                Object statusId = statusIds.nextElement();
                if (HdServiceDeskUtil.getInstance().getIsPending((Long) statusId)
                        && (stopClock == null || stopClock == HdServiceDeskUtil.getInstance().getStatusStopClock((Long) statusId))) {
                    statusMap.put(statusId, statusTable.get(statusId));
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (DataAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // An exception stops the scan, but whatever was collected so far is still sorted and
            // returned.
            e.printStackTrace();
        }
        logger.log(Level.FINE, "STOPCLOCK  {0} INPROGRESS LIST{1}", new Object[]{stopClock, statusMap});
        if (statusMap != null) {
            HashMap sortedStatusMap;
            try {
                sortedStatusMap = HdServiceDeskUtil.getInstance().getSortedHash(statusMap);
                return sortedStatusMap;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached only when getSortedHash throws.
        return null;
    }

    /**
     * Deletes the ONHOLDSCHEDULER row whether or not a time was set. A WorkOrderHistory entry is
     * written only when SCHEDULEDTIME was present.
     */
    public void removeOnHoldSchedule(Long woId) {
        try {
            DataObject removeOnHoldObject = DataAccessUtil.getInstance().get("ONHOLDSCHEDULER", new Criteria(Column.getColumn("ONHOLDSCHEDULER", "WORKORDERID"), woId, 0));
            if (removeOnHoldObject != null) {
                Row row = removeOnHoldObject.getRow("ONHOLDSCHEDULER");
                Boolean scheduleExists = false;
                if (row != null) {
                    // Read before deleteRow, because the row is gone from the data object
                    // afterwards.
                    if (row.get("SCHEDULEDTIME") != null) {
                        scheduleExists = true;
                    }
                    removeOnHoldObject.deleteRow(row);
                    ResourcesUtil.getInstance().update(removeOnHoldObject);
                    logger.log(Level.FINE, "REMOVED EXISTING ONHOLD SCHEDULE ENTRY for WORKORDER  {0}", woId.toString());
                    if (scheduleExists) {
                        Long userId = HdServiceDeskUtil.getInstance().getUserId();
                        // With no current user, the system user is recorded as the owner of the
                        // history entry.
                        if (userId == null) {
                            userId = HdServiceDeskUtil.getInstance().getSystemUser();
                        }
                        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
                        String description = null;
                        Row historyRow = new Row("WorkOrderHistory");
                        historyRow.set("WORKORDERID", woId);
                        historyRow.set("OPERATION", "ONHOLDSCHEDULE");
                        historyRow.set("OPERATIONOWNERID", userId);
                        historyRow.set("OPERATIONTIME", System.currentTimeMillis());
                        JSONObject descriptionJson = new JSONObject();
                        // DESCRIPTION holds JSON whose value is a resource key, not display text.
                        descriptionJson.put("SCHEDULECANCEL", "sdp.workorder.onholdschedule.schedulecancel");
                        description = descriptionJson.toString();
                        historyRow.set("DESCRIPTION", description);
                        historyDO.addRow(historyRow);
                        ResourcesUtil.getInstance().add(historyDO);
                    }
                } else {
                    logger.log(Level.FINE, "NO ONHOLD SCHEDULE ENTRY for WORKORDER  {0}", woId.toString());
                }
            } else {
                logger.log(Level.INFO, "No ONHOLD SCHEDULE ENTRY EXISTS FOR WORKORDER   {0}", woId.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the request has no ONHOLDSCHEDULER row or the lookup failed.
     */
    public JSONObject getOnHoldSchedule(Long woId) {
        ArrayList<Long> woIds = new ArrayList();
        woIds.add(woId);
        HashMap<Long, JSONObject> onHoldHash = getOnHoldSchedule(woIds);
        return onHoldHash.get(woId);

    }

    /**
     * One JSON object per WORKORDERID, and a later row for the same id replaces an earlier one. On
     * an exception, the map holds whatever rows were read before it.
     */
    public HashMap<Long, JSONObject> getOnHoldSchedule(ArrayList woIds) {
        HashMap<Long, JSONObject> onHoldMap = new HashMap();
        Object nullObject = null;
        try {
            DataObject getOnHoldObject = DataAccessUtil.getInstance().get("ONHOLDSCHEDULER", new Criteria(Column.getColumn("ONHOLDSCHEDULER", "WORKORDERID"), woIds.toArray(), 8));
            Iterator onHoldItr = getOnHoldObject.getRows("ONHOLDSCHEDULER");
            while (onHoldItr.hasNext()) {
                JSONObject rowJson = new JSONObject();
                Row onHoldSchedulerRow = (Row) onHoldItr.next();
                if (onHoldSchedulerRow != null) {
                    Long workOrderId = (Long) onHoldSchedulerRow.get("WORKORDERID");
                    rowJson.put("WORKORDERID", workOrderId);

                    if (onHoldSchedulerRow.get("CHANGESTATUSID") != null) {
                        // CHANGESTATUSID carries the status internal name, CHANGESTATUSVAL the raw
                        // status id.
                        rowJson.put("CHANGESTATUSID", SDUtil.getStatusInternalName((Long) onHoldSchedulerRow.get("CHANGESTATUSID"), null));
                        rowJson.put("CHANGESTATUSVAL", (Long) onHoldSchedulerRow.get("CHANGESTATUSID"));
                    } else {
                        // org.json's put drops a key given a null value, so absent fields are
                        // missing from the JSON rather than present as null.
                        rowJson.put("CHANGESTATUSID", nullObject);
                        rowJson.put("CHANGESTATUSVAL", nullObject);
                    }
                    if (onHoldSchedulerRow.get("SCHEDULEDTIME") != null) {
                        rowJson.put("SCHEDULEDTIME", onHoldSchedulerRow.get("SCHEDULEDTIME"));
                    } else {
                        rowJson.put("SCHEDULEDTIME", nullObject);
                    }
                    if (onHoldSchedulerRow.get("ONHOLDCOMMENTS") != null) {
                        rowJson.put("ONHOLDCOMMENTS", onHoldSchedulerRow.get("ONHOLDCOMMENTS"));
                    } else {
                        rowJson.put("ONHOLDCOMMENTS", nullObject);
                    }
                    // Despite the key, USERID holds the user name looked up from the stored id. A
                    // row without USERID makes the parse throw, which ends the loop, so later rows
                    // are skipped.
                    rowJson.put("USERID", HdServiceDeskUtil.getInstance().getUserName(Long.valueOf(Long.parseLong(onHoldSchedulerRow.get("USERID").toString()))));
                    if (onHoldSchedulerRow.get("SCHEDULEDTIME") != null) {
                        // Formatted for the current user, with "N/A" passed as the fallback text.
                        rowJson.put("SCHEDULEDTIMEINFORMAT", SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), (Long) onHoldSchedulerRow.get("SCHEDULEDTIME"), "N/A"));
                    } else {
                        rowJson.put("SCHEDULEDTIMEINFORMAT", nullObject);
                    }

                    onHoldMap.put(workOrderId, rowJson);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return onHoldMap;
    }

	public void restoreWorkorder(Long workID) {
		try {
			Criteria crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workID.toString(), 2);
			DataObject datobj = DataAccessUtil.getInstance().get("WorkOrder", crit);
			Row row = datobj.getRow("WorkOrder");
			row.set("ISPARENT", Boolean.TRUE);
			datobj.updateRow(row);
			ResourcesUtil.getInstance().update(datobj);
			LuceneIndexUtil.getInstance().addToIndexRecord(datobj);
			logger.log(Level.FINE, "Restored Request from Trash : {0}", workID);
			//add History info about restoring
			DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();

			// A RESTORE history entry is recorded under the current user.
			Row historyRow = getInstance().createHistoryRow(workID, HdServiceDeskUtil.getInstance().getUserId(), "RESTORE");
			historyDO.addRow(historyRow);
			ResourcesUtil.getInstance().add(historyDO);

			//Revert link info on restore
			getInstance().revertLinkInfo(workID);

			// first get time to compare for SLA from delete history table

			long timeToCompareForSLA = System.currentTimeMillis();
			logger.log(Level.FINE, "OPERATION : REMOVING DELETED DETAILS TO WORKORDERDELETEHISTORY");
			Criteria delCriteria = new Criteria(Column.getColumn("WORKORDERDELETEHISTORY", "WORKORDERID"), workID, 0);
			DataObject restoreDO = DataAccessUtil.getInstance().get("WORKORDERDELETEHISTORY", delCriteria);
			if (restoreDO != null) {
				Row resRow = restoreDO.getRow("WORKORDERDELETEHISTORY");
				if (resRow != null) {
					timeToCompareForSLA = (Long) resRow.get("DELETEDDATE");
					restoreDO.deleteRow(resRow);
					ResourcesUtil.getInstance().update(restoreDO);
				}
			} else {
				logger.log(Level.FINE, "NO DETAILS AVAILABLE TO DELETE FOR WORKORDER{0}", workID);
			}
			// next final calculating SLA and updating in escalations table

			Long slaId = (Long) datobj.getFirstValue("WorkOrder", "SLAID");
			if (slaId != null) {
				DataObject escalationDO = DataAccessUtil.getInstance().get("RequestSLAEscalations", new Criteria(Column.getColumn("RequestSLAEscalations", "ITEMID"), workID, 0));
				// Escalations are rebuilt only when none exist for this request, so a restore
				// never adds a second set.
				if (!escalationDO.containsTable("RequestSLAEscalations")) {
					escalationDO = DataAccessUtil.getInstance().constructDataObject();
					// get due by time from wo row
					Long dueByTime = (Long) datobj.getFirstValue("WorkOrder", "DUEBYTIME");
					Long frDueByTime = (Long) datobj.getFirstValue("WorkOrder", "FR_DUETIME");
					Long siteId = (Long) datobj.getFirstValue("WorkOrder", "SITEID");
					Boolean isServiceRequest = (Boolean) datobj.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE");
					if (frDueByTime != null && !frDueByTime.equals(0L)) {
						// The first-response escalation is calculated only when a first-response
						// due time is set, and a null or 0 due time counts as not set. Both calls
						// fill the same escalationDO, which is added once below.
						SLAEscalation.getInstance().calculateSLAEscalationsMig(workID, slaId, frDueByTime, siteId, "FR_SLA", isServiceRequest, escalationDO, timeToCompareForSLA);
					}
					if (dueByTime != null && !dueByTime.equals(0L)) {
						SLAEscalation.getInstance().calculateSLAEscalationsMig(workID, slaId, dueByTime, siteId, "SLA", isServiceRequest, escalationDO, timeToCompareForSLA);
					}
					// after calculating add to db

					DataAccessUtil.getInstance().add(escalationDO);

				}
			}
			// PO
			new POUtil().addWOEventToPOHistory(new Long[]{workID}, "RESTORE_WO");
			// if linked with SR
			Long[] purchaseRequestIds = new PurchaseRequestRepository().getAssociatedPurchaseRequests(workID);
			for (Long purchaseRequestId : purchaseRequestIds) {
				WOToPOCommonUtil.getInstance().addEventToPRHistory(purchaseRequestId, "RESTORE_FROM_TRASH", "SERVICEREQUESTID", workID);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while restoring{0}", workID);
			e.printStackTrace();
		}

	}

	public HashMap getTrimmedWODetails(Long requestid) throws Exception {
		String wotitleStr = (String) dbUtils.getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestid, 0), "TITLE");

		HashMap hmapWODet = new HashMap();
		hmapWODet.put("woTitle", wotitleStr);

		return hmapWODet;
	}

	public HashSet getActiveSubCategoryForCategory(Long categoryId) {
		HashSet values = new HashSet();
		SelectQueryImpl sql = new SelectQueryImpl(new Table("SubCategoryDefinition"));
		sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
		sql.setCriteria(new Criteria(Column.getColumn("SubCategoryDefinition", "ISDELETED"), false, 0));
		// A null or -1 category means subcategories from every category are returned.
		if (categoryId != null && categoryId != -1) {
			sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("SubCategoryDefinition", "CATEGORYID"), categoryId, 0)));
		}

		// No rows or a query error gives an empty set.
		try {

			DataObject dataObject = DataAccessUtil.getInstance().get(sql);
			if (dataObject.containsTable("SubCategoryDefinition")) {
				Iterator subIterator = dataObject.getRows("SubCategoryDefinition");

				while (subIterator.hasNext()) {
					Row subrow = (Row) subIterator.next();

					Long subID = (Long) subrow.get("SUBCATEGORYID");

					values.add(subID);

				}

			}

		} catch (Exception e) {
			e.printStackTrace();

		}
		return values;
	}

	public HashSet getActiveItemForSubCategory(Long subcategoryId) {
		HashSet values = new HashSet();
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ItemDefinition"));
		sql.addSelectColumn(Column.getColumn("ItemDefinition", "ITEMID"));
		sql.setCriteria(new Criteria(Column.getColumn("ItemDefinition", "ISDELETED"), false, 0));
		// A null or -1 subcategory means items from every subcategory are returned.
		if (subcategoryId != null && subcategoryId != -1) {
			sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("ItemDefinition", "SUBCATEGORYID"), subcategoryId, 0)));
		}

		// No rows or a query error gives an empty set.
		try {

			DataObject dataObject = DataAccessUtil.getInstance().get(sql);
			if (dataObject.containsTable("ItemDefinition")) {
				Iterator subIterator = dataObject.getRows("ItemDefinition");

				while (subIterator.hasNext()) {
					Row subrow = (Row) subIterator.next();

					Long subID = (Long) subrow.get("ITEMID");

					values.add(subID);

				}

			}

		} catch (Exception e) {
			e.printStackTrace();

		}
		return values;
	}

	private void checkAndAddIsVip(Hashtable woHash, String key, Long requesterid) throws Exception {
		// Technicians always get TRUE or FALSE. Other MSP/SCP users get FALSE, and any other user
		// gets no key at all.
		if ("Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
			ArrayList vipUserList = UserAdminUtil.getInstance().getVipUserList();
			if (vipUserList.contains(requesterid)) {
				woHash.put(key, Boolean.TRUE);
			} else {
				woHash.put(key, Boolean.FALSE);
			}
		} else if (ServiceDeskUtil.isMSPOrSCP()) {
			woHash.put(key, false);
		}
	}

	public void resetYetToReplyCount(Long woId) throws Exception {
		UpdateQuery woUpdQuery = new UpdateQueryImpl("WorkOrderStates");
		Criteria wosCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, 0);
		woUpdQuery.setCriteria(wosCriteria);
		// The count is cleared to null rather than 0. The increment methods treat null as 0, so
		// the next reply starts again at 1.
		woUpdQuery.setUpdateColumn("UNREPLIEDCOUNT", null);
		ResourcesUtil.getInstance().update(woUpdQuery);
	}

	/**
	 * This only sets the column on the caller's query, and the caller must run it. A null count
	 * counts as 0, so null becomes 1 and 3 becomes 4.
	 */
	public void updateYetToReplyCount(UpdateQuery woUpdQuery, Integer unRepliedCount) throws Exception {
		if (unRepliedCount != null) {
			unRepliedCount = unRepliedCount + 1;
		} else {
			unRepliedCount = 1;
		}
		woUpdQuery.setUpdateColumn("UNREPLIEDCOUNT", unRepliedCount);
	}

	public void updateYetToReplyCountInDO(DataObject woDO, Boolean incrementCount) throws Exception {
		// incrementCount is unboxed, so it must not be null. False clears the count to null.
		if (incrementCount) {
			Integer unrepliedCount = (Integer) woDO.getFirstValue("WorkOrderStates", "UNREPLIEDCOUNT");
			Integer countToUpdate = unrepliedCount == null ? 1 : (unrepliedCount + 1);
			woDO.set("WorkOrderStates", "UNREPLIEDCOUNT", countToUpdate);
		} else {
			woDO.set("WorkOrderStates", "UNREPLIEDCOUNT", null);
		}
	}

	public Long getWorkorderSiteId(Long woId) throws Exception {
		Long siteId = null;
		// Any failure, including a request that does not exist, is logged, and null is returned.
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
			sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
			sql.addSelectColumn(Column.getColumn("WorkOrder", "SITEID"));
			Criteria c = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0);
			sql.setCriteria(c);
			DataObject dob = DataAccessUtil.getInstance().get(sql);

			siteId = (Long) dob.getRow("WorkOrder").get("SITEID");

		} catch (Exception e) {
			logger.log(Level.INFO, "WorkOrderUtil..getSiteIdForRequest() : Exception while getting sitedid for workorder {0} ", woId);
			e.printStackTrace();
		}
		return siteId;
	}

	public DataObject update(DataObject woDO) throws Exception {
		// The work is done on a clone, so the caller's DataObject keeps its own state.
		DataObject woDO1 = (DataObject) woDO.clone();
		if (woDO1.containsTable("WorkOrderToDescription")) {
			try {
				Row descRow = woDO1.getRow("WorkOrderToDescription");
				String desc = (String) descRow.get("FULLDESCRIPTION");
				Long attachmentid = (Long) descRow.get("ATTACHMENTID");
				int descsize = ServiceDeskUtil.getInstance().getDescriptionSize();
				// The description is trimmed only when it is longer than the configured size and
				// an attachment is present. A failure while trimming is logged, and the save still
				// goes ahead.
				if (desc.length() > descsize && attachmentid != null) {
					descRow.set("FULLDESCRIPTION", StringUtil.getInstance().getUnHTMLTrimmedString(desc, descsize));
				}

				woDO1.updateRow(descRow);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while trimming the description column of workorder table.", e);
			}
		}
		return ResourcesUtil.getInstance().update(woDO1);
	}

	public Hashtable getSignoffDetails(Hashtable woHash, Long woID, boolean isArchive) throws Exception {
		// Signoff data is fetched only when both conditions hold. Otherwise woHash comes back
		// untouched. The same map is filled in and returned.
		if (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.getInstance().isSignoffEnabled()) {
			// Archived requests are read through the archive entity.
			String entitName = isArchive ? "archive_request" : "request";
			JSONObject requestJSON = SDPAPIUtil.invokeGetAPI(entitName, woID, null, null, false, false, false, null).result.getResultJSON(EntityOperation.GET).getJSONObject(entitName);
			if (requestJSON.has("closure_info")) {
				JSONObject closueInfo = requestJSON.getJSONObject("closure_info");
				// A missing or JSON-null signoff adds nothing. Once a signoff is present, each of
				// its fields must exist, or org.json throws.
				if (closueInfo.has("signoff") && !closueInfo.isNull("signoff")) {
					JSONObject signoff = closueInfo.getJSONObject("signoff");
					woHash.put("SIGNOFF_REQUESTER", signoff.getString("requester_name"));
					woHash.put("SIGNOFF_COMMENTS", signoff.getString("comments"));
					woHash.put("SIGNOFF_SIGNATURE", signoff.getJSONObject("signature").getString("content_url"));
				}
			}
			return woHash;
		} else {
			return woHash;
		}
	}

	public String backupTechValue() throws Exception {
		// This is the default when GlobalConfig has no BackupTech/Behaviour row.
		String str = "DueBy";
		DataObject dobj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "BackupTech", 2, false);
		Criteria crit2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Behaviour", 2, false);
		crit1 = crit1.and(crit2);
		Row gRow = dobj.getRow("GlobalConfig", crit1);
		if (gRow != null) {
			str = (String) gRow.get("PARAMVALUE");
		}
		return str;
	}

	public Long getbackupTechId(Long prevOwnID, Long duetime, Long creattime, Long queueID) throws Exception {
		String backupTechBehav = backupTechValue();

		Long newOwnerID = prevOwnID;
		if (backupTechBehav.equals("DueByOrCreatedTime")) {
			if (duetime != null && duetime != -1) {
				newOwnerID = getInstance().getBackupTechnician(duetime, prevOwnID, queueID);
			}
			// When the due-by lookup leaves the owner unchanged, the created time is tried next.
			// For example, with a due time of -1 the first lookup is skipped and only the created
			// time is used.
			if (newOwnerID == prevOwnID) {
				newOwnerID = getInstance().getBackupTechnician(creattime, prevOwnID, queueID);
			}
		} else if (backupTechBehav.equals("CreatedTimeOrDueBy")) {
			newOwnerID = getInstance().getBackupTechnician(creattime, prevOwnID, queueID);

			if (newOwnerID == prevOwnID) {
				if (duetime != null && duetime != -1) {
					newOwnerID = getInstance().getBackupTechnician(duetime, prevOwnID, queueID);
				}
			}
		} else if (backupTechBehav.equals("DueBy")) {
			if (duetime != null && duetime != -1) {
				newOwnerID = getInstance().getBackupTechnician(duetime, prevOwnID, queueID);
			}
		} else {
			newOwnerID = getInstance().getBackupTechnician(creattime, prevOwnID, queueID);
		}
		return newOwnerID;
	}

	/**
	 * Method to check whether the Add to Purchase Request Menu should be shown or not.
	 */
	public boolean canViewPRMenu(HttpServletRequest request, Long associatedPRCount, Long[] woID) throws Exception {
		// A user qualifies with ViewPR, the reqHold attribute set, and one of the following:
		// modify rights on requests or PRs, or PRs already associated. The repository check runs
		// last and only after those pass.
		if (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ViewPR") && request.getAttribute("reqHold") != null && ((ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreatePR") && ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyRequests") && ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyPR")) || ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyRequests") || ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyPR") || associatedPRCount > 0) && new PurchaseRequestRepository().canAssociateSRToPR(woID)) {
			return true;
		}
		return false;
	}

	/**
	 * Checks whether Sort Order 'Accedning'or 'Descending'.
	 *
	 * @return false if no GlobalConfig row exists or its isAscending value is "false", otherwise true
	 * @throws Exception
	 */
	public boolean historyIsAscending() throws Exception {
		DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		Criteria reqF = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestHistoryOrder", 0);
		Criteria param = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "isAscending", 0);
		Row globalConfigRow = globalConfigDO.getRow("GlobalConfig", reqF.and(param));
		if (globalConfigRow != null) {
			String configuredValue = (String) globalConfigRow.get("PARAMVALUE");
			if ((configuredValue != null && configuredValue.equalsIgnoreCase("false"))) {
				return false;
			}
			return true;
		}
		return false;
	}

	public HashMap getTempNameToDBName() throws Exception {
		// A new map is built on each call, so callers may change it freely.
		HashMap tempNameToDBName = new HashMap();
		tempNameToDBName.put("STATUSID", "status");
		tempNameToDBName.put("PRIORITYID", "priority");
		tempNameToDBName.put("CATEGORYID", "category");
		tempNameToDBName.put("SUBCATEGORYID", "subcategory");
		tempNameToDBName.put("SITEID", "site");
		tempNameToDBName.put("QUEUEID", "group");
		tempNameToDBName.put("ITEMID", "item");
		tempNameToDBName.put("OWNERID", "technician");
		tempNameToDBName.put("LEVELID", "level");
		tempNameToDBName.put("MODEID", "mode");
		tempNameToDBName.put("EMAIL_CC", "emailcc");
		tempNameToDBName.put("SERVICEID", "service");
		tempNameToDBName.put("REQUESTTYPEID", "requesttype");
		tempNameToDBName.put("IMPACTID", "impact");
		tempNameToDBName.put("IMPACTDETAILS", "impactdetails");
		tempNameToDBName.put("URGENCYID", "urgency");
		tempNameToDBName.put("EDITORID", "editor");
		return tempNameToDBName;
	}

	public void unmarkFCRStatus(DataObject woDo) throws Exception {
		DataObject personalityDO = (DataObject) woDo.clone();
		WritableDataObject wDObj = (WritableDataObject) personalityDO;
		HashMap<String, String> updateMap = wDObj.getActionsFor("update");
		// Only a DataObject that already has a pending update on WorkOrderStates is considered. A
		// pending status with ISFCR set clears the flag, and the change is saved from a clone.
		if ((updateMap != null) && (updateMap.containsKey("WorkOrderStates"))) {
			Boolean FCR = (Boolean) personalityDO.getFirstValue("WorkOrderStates", "ISFCR");
			Long statusID = (Long) personalityDO.getFirstValue("WorkOrderStates", "STATUSID");
			// FCR is unboxed here, so a null ISFCR throws.
			if (statusID != null  && sdUtil.getIsPending(statusID) && FCR) {
				ResourcesUtil.getInstance().constructDataObject();
				Row wosRow = personalityDO.getRow("WorkOrderStates");
				wosRow.set("ISFCR", Boolean.valueOf(false));
				personalityDO.updateRow(wosRow);
				ResourcesUtil.getInstance().update(personalityDO);
			}
		}
	}

	public DataObject updateFCRStatus(Boolean fcrStatus, DataObject personalityDO) throws Exception {
		DataObject updatedDO = ResourcesUtil.getInstance().constructDataObject();
		long userID = ServiceDeskUtil.getInstance().getUserId();
		Long requestId = (Long) personalityDO.getFirstValue("WorkOrder", "WORKORDERID");
		// Without WorkOrderStates, or if the update fails, an empty DataObject is returned and no
		// history is written. History is added only after the update succeeds.
		if (personalityDO.containsTable("WorkOrderStates")) {
			try {
				Row wosRow = personalityDO.getRow("WorkOrderStates");
				wosRow.set("ISFCR", fcrStatus);
				personalityDO.updateRow(wosRow);
				updatedDO = ResourcesUtil.getInstance().update(personalityDO);
				addFCRHistoryInfo(fcrStatus, requestId, userID);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while trimming the description column of workorder table.", e);
			}
		}
		return updatedDO;
	}

	public void addFCRHistoryInfo(boolean isFCR, Long woID, Long userID) throws Exception {
		long createdTime = System.currentTimeMillis();
		// The history text uses the acting user's locale.
		Locale locale = ResourcesUtil.getInstance().getLocale(userID);
		SDResourceBundle bnd = new SDResourceBundle(locale);
		DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
		Row fcrWOHistory = new Row("WorkOrderHistory");
		fcrWOHistory.set("WORKORDERID", woID);
		fcrWOHistory.set("OPERATIONOWNERID", userID);
		fcrWOHistory.set("OPERATION", "FCR");
		if (isFCR) {
			fcrWOHistory.set("DESCRIPTION", bnd.getString("sdp.requests.viewrequest.fcrmarked"));
		} else {
			fcrWOHistory.set("DESCRIPTION", bnd.getString("sdp.requests.viewrequest.fcrunmarked"));
		}
		fcrWOHistory.set("OPERATIONTIME", new Long(createdTime));
		historyDO.addRow(fcrWOHistory);
		ResourcesUtil.getInstance().add(historyDO);
	}

	public boolean checkFCRStatus(Long woId) throws Exception {
		boolean fcrStatus = false;
		SelectQuery sqlImpl = getBaseSelectQueryForRequest();
		Criteria c = sqlImpl.getCriteria();
		Criteria c1 = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, 0);
		// The base request criteria, when present, are ANDed with the work order filter.
		if (c != null) {
			c1 = c1.and(c);

		}
		sqlImpl.setCriteria(c1);

		sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "ISFCR"));
		sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
		try {

			DataObject dataObject = DataAccessUtil.getInstance().get(sqlImpl);
			if (dataObject.containsTable("WorkOrderStates")) {
				Iterator subIterator = dataObject.getRows("WorkOrderStates");
				// Only the first matching row is read. A missing row, a null ISFCR (its unboxing
				// throws inside the try) or any query error all give false.
				if (subIterator.hasNext()) {
					Row subrow = (Row) subIterator.next();

					fcrStatus = (Boolean) subrow.get("ISFCR");

				}

			}

		} catch (Exception e) {
			e.printStackTrace();

		}
		return fcrStatus;
	}

	public Boolean isSurveryEnabled() throws Exception {
		JSONArray surveyOrder = SurveyUtil.getInstance().getSurveyOrder();
		// Surveys count as enabled exactly when the survey order has at least one entry.
		if (surveyOrder.length() != 0) {
			return true;
		}
		return false;
	}

	//UDF FIELD
	public String getIncidentUDFTableName(String columnName)
	{
		return getCommonUDFTableName(columnName, false);
	}

	public String getCommonUDFTableName(String columnName, boolean isService)
	{
		String tableName = null;
		try
		{
			String[] tableNames;
			if(isService)
				tableNames = new String[]{MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"), MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields") };
			else
				tableNames = new String[]{MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields")};

			DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(null);
			Criteria nameCrit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableNames, 8);
			nameCrit = nameCrit.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, 0));

			if(udfDO != null){
				// The lookup matches the column name within the work-order field tables, plus the
				// service catalog table when isService is set.
				Row udfRow = udfDO.getRow("ColumnAliases",nameCrit);
				tableName = (String) udfRow.get("TABLENAME");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			logger.log(Level.WARNING, "Exception in getting incident udf table name : {0}", ex);
		}
		// Null when the UDF data object is missing or the lookup throws.
		return tableName;
	}

	public void getVipIconForMSP(Hashtable woHash, Long userId) throws Exception {
	}

	/**
	 * This method is used to assign the back up technician for the ticket
	 * It will check all the conditions and assign the backup technician
	 * It returns the finally assigned technician ID
	 */
	public Long assignBackUpTech(DataObject woDO, Long ownerID) {
		// Uses the current time with no deferred assignment time.
		return assignBackUpTech(woDO, ownerID, null);
	}

	
	public Long assignBackUpTech(DataObject woDO, Long ownerID,Long timeToAssign) {
	    logger.log(Level.FINE, "Inside assignBackUpTech method");
	    try {
	      Row woRow = woDO.getRow("WorkOrder");
	      Row wosRow = woDO.getRow("WorkOrderStates");
	      Long currentSysTime = System.currentTimeMillis();
	      Long duebytime = (Long)woRow.get("DUEBYTIME");
	      Row woQRow = woDO.containsTable("WorkOrder_Queue")?woDO.getRow("WorkOrder_Queue"):null;
	      Long queueID = woQRow!=null?(Long)woQRow.get("QUEUEID"):null;
	      if(timeToAssign!=null) {
	    	  if(currentSysTime < timeToAssign) {
	    		  currentSysTime = timeToAssign;
	    	  }
	    	  // A due-by of -1 is left unchanged. With timeToAssign 1000, a due-by of 800 and a
	    	  // current time of 900 both become 1000, so the backup lookup runs as of the later
	    	  // time.
	    	  if(duebytime!=null && duebytime!=-1 && duebytime<timeToAssign) {
	    		  duebytime = timeToAssign;
	    	  }
	      }
	      Long newOwnerID = getbackupTechId(ownerID, duebytime, currentSysTime,queueID);
	      // Need to check if the new owner is associated with the site of the incident
	      Boolean techSiteAssoc = false;
	      Hashtable queueHash = null;
	      Long siteID1 = (Long)woRow.get("SITEID");
	      Row qRow = woDO.getRow("WorkOrder_Queue");
	      if (newOwnerID != null) {
	        if(qRow!=null) {
	          queueHash = QueueUtil.getInstance().getQueuesOfTech(newOwnerID);
	        }
	        techSiteAssoc = HdServiceDeskUtil.getInstance().isTechAssociatedtoSite(newOwnerID, siteID1);
	      } 
	      if (siteID1 == null)
	      {
	        // Replaced only after the site check above, which still receives the original value;
	        // the group-in-site checks below get 0 instead of null.
	        siteID1 = new Long(0);
	      }
	      if (techSiteAssoc) {
	        wosRow.set("OWNERID", newOwnerID);
	        wosRow.set("ASSIGNEDTIME", new Long(System.currentTimeMillis()));
	        ownerID = newOwnerID;
	        logger.log(Level.FINE, new StringBuilder().append("The BackupTechnician is assigned as ").append(newOwnerID.toString()).toString());
	        if(qRow!=null) {
	          Long groupID = (Long)qRow.get("QUEUEID");
	          // The queue row is dropped when the backup technician is not in that queue or the
	          // queue is not in the request's site. queueHash is filled exactly when qRow is
	          // non-null, so it is set here.
	          if((!queueHash.containsKey(groupID))||(!HdServiceDeskUtil.getInstance().testGroupInSite(groupID,siteID1)))
	          {
	            woDO.deleteRows("WorkOrder_Queue", (Criteria) null);
	            logger.log(Level.FINE, new StringBuilder().append("The group setting for WO is dropped for GroupID: ").append(groupID.toString()).toString());
	          }
	        }
	      }
	      else {
	          // With no site-associated backup technician, the request is left unassigned and
	          // ASSIGNEDTIME is reset to 0.
	          wosRow.set("OWNERID", null);
	          wosRow.set("ASSIGNEDTIME", Long.valueOf(0L));
	          ownerID = null;
	          logger.log(Level.FINE, "The BackupTechnician is assigned as : null");
	          if(qRow!=null) {
	            Long groupID = (Long)qRow.get("QUEUEID");
	            if(!HdServiceDeskUtil.getInstance().testGroupInSite(groupID,siteID1))
	            {
	              woDO.deleteRows("WorkOrder_Queue", (Criteria) null);
	            }
	          }
	      }
	    }
	    catch(Exception ex){
	      logger.log(Level.SEVERE, "Error occurred while assigning backup technician");
	      ex.printStackTrace();
	    }
	    // Returns the new owner, null when none qualified, or the passed-in owner if an exception
	    // occurred before reassignment.
	    return ownerID;
	}

	
	  
	  //Resolves the internal column name of a UDF alias; with a service template ID the service's own fields are searched too
	  public String getUDFInternalName(String aliasName,Long serviceTempID)
	  {
	    try{
	      String udfName = null;
	      DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(null);
	      ArrayList tableNames = new ArrayList(2);
	      tableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
	      tableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"));
	      Criteria udfCriteria = new Criteria(new Column("ColumnAliases", "TABLENAME"), (String[])tableNames.toArray(new String[0]), 8);
	      
	      if(serviceTempID != null)
	      {
	        DataObject servDO = ServiceCatalogUtil.getInstance().getTemplatesDO();
	        Criteria sercrit = new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATEID"),serviceTempID,0);
	        Long serviceId = (Long)servDO.getRow("RequestTemplate_List", sercrit).get("PARENT_SERVICE");    
	        String serviceTable = ServiceCatalogUtil.getInstance().getServiceTable(serviceId);
	        ArrayList servTableNames = new ArrayList(2);
	        servTableNames.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
	        if(serviceTable != null)
	        {
	          servTableNames.add(serviceTable);
	        }    
	        Criteria udfServCriteria = new Criteria( Column.getColumn("ColumnAliases", "TABLENAME"), servTableNames.toArray(new String[0]), 8 );    
	        // With a template, the work-order tables match only fields marked common, while the
	        // service catalog table and the service's own table match any field.
	        udfCriteria = udfCriteria.and( new Criteria( Column.getColumn("ColumnAliases", "IS_COMMON"), true, 0 ) );
	        udfCriteria = udfCriteria.or(udfServCriteria);       
	      }
	      
	      // Added last so the alias constrains both halves of the OR above.
	      udfCriteria = udfCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), aliasName, 0));
	      if(udfDO != null)
	      {
	        udfName = (String)udfDO.getValue("ColumnAliases", "COLUMNNAME", udfCriteria);
	      } 
	      // Falls back to the alias itself when no column matches, the UDF data object is null or
	      // any step throws.
	      if(udfName == null)
	      {
	        return aliasName;
	      }    
	      else
	      {
	        return udfName;
	      }
	    
	  }
	  catch(Exception ex)
	  {
	    logger.log(Level.SEVERE, "Exception in getUDFInternalName : {0}",ex);
	    ex.printStackTrace();
	    return aliasName;
	  }
	}

	  
	  //Resolves the dynamic field name of a UDF alias; with a service template ID the service's own fields are searched too
	  public String getUDFDynamiclName(String aliasName,Long serviceTempID)
	  {
	    try{
	      String udfName = null;
	      DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(null);
	      ArrayList tableNames = new ArrayList(2);
	      tableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
	      tableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"));
	      Criteria udfCriteria = new Criteria(new Column("ColumnAliases", "TABLENAME"), (String[])tableNames.toArray(new String[0]), 8);
	      
	      if(serviceTempID != null)
	      {
	        DataObject servDO = ServiceCatalogUtil.getInstance().getTemplatesDO();
	        Criteria sercrit = new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATEID"),serviceTempID,0);
	        Long serviceId = (Long)servDO.getRow("RequestTemplate_List", sercrit).get("PARENT_SERVICE");    
	        String serviceTable = ServiceCatalogUtil.getInstance().getServiceTable(serviceId);
	        ArrayList servTableNames = new ArrayList(2);
	        servTableNames.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
	        if(serviceTable != null)
	        {
	          servTableNames.add(serviceTable);
	        }    
	        Criteria udfServCriteria = new Criteria( Column.getColumn("ColumnAliases", "TABLENAME"), servTableNames.toArray(new String[0]), 8 );    
	        udfCriteria = udfCriteria.and( new Criteria( Column.getColumn("ColumnAliases", "IS_COMMON"), true, 0 ) );
	        udfCriteria = udfCriteria.or(udfServCriteria);       
	      }
	      
	      udfCriteria = udfCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), aliasName, 0));
	      if(udfDO != null)
	      {
	        udfName = (String)udfDO.getValue("ColumnAliases", "COLUMNNAME", udfCriteria);
	      } 
	      if(udfName == null)
	      {
	        return aliasName;
	      }    
	      else
	      { Row udfRrow = udfDO.getRow("ColumnAliases", udfCriteria);
	      // The stored column name is replaced by the name derived from the field type and alias
	      // row ID.
	      udfName=WOTemplateUtil.getInstance().getDynamicFieldName((String)udfRrow.get("FIELD_TYPE"),(Long)udfRrow.get("COLUMNALIASESID"));
	        return udfName;
	      }
	    
	  }
	  catch(Exception ex)
	  {
	    logger.log(Level.SEVERE, "Exception in getUDFInternalName : {0}",ex);
	    ex.printStackTrace();
	    return aliasName;
	  }
	}

	  
	public String resolveUDFDateValue(SDResourceBundle bundle,String value)
	{
	  try{
	    if(value == null)
	    {
	      // A null value is shown as the localized "none" label.
	      value = bundle.getString("sdp.admin.requesterDef.none");
	      return value;
	    }	    
	    // An all-digit value is taken as epoch milliseconds; anything else must match the date
	    // pattern below.
	    if(value.matches("\\d+"))
	    {
	    	value = ServiceDeskUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(),new Long(value), bundle.getString("sdp.common.na"));
	    }
	    else
	    {
	      Long longTime = ServiceDeskUtil.getDateStringAsLong(null,value,"EEE, MMM d HH:mm:ss z yyyy");
	      value = ServiceDeskUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), longTime, bundle.getString("sdp.common.na"));
	    }
	    
	  }catch(Exception ex)
	  {
	    logger.log(Level.SEVERE, "Exception in resolveUDFDateValue : {0}",ex);
	    ex.printStackTrace();
	  }
	  // On any exception the value is returned as it stood, which may still be the raw input.
	  return value;
	}

	
	
	  
	  private Long getLatestOnHoldStartTime(Long woId) throws Exception
	  {
	    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RequestOnHold"));
	    sq.addSelectColumn(Column.getColumn("RequestOnHold", "*"));
	    Criteria cri = new Criteria(Column.getColumn("RequestOnHold", "WORKORDERID"),woId,0);
	    // An ENDTIME of 0 marks an on-hold period that is still open.
	    cri = cri.and(new Criteria(Column.getColumn("RequestOnHold", "ENDTIME"),new Long(0),0));
	    sq.setCriteria(cri);
	    DataObject onHoldDO = DataAccessUtil.getInstance().get(sq);
	    logger.log(Level.INFO,"Request On-Hold DataObject {0} ",onHoldDO);
	    if(onHoldDO.containsTable("RequestOnHold"))
	    {
	      Row onHoldRow = onHoldDO.getFirstRow("RequestOnHold");
	      return (Long)onHoldRow.get("STARTTIME");
	    }
	    // -1 means the request has no open on-hold period.
	    return -1l;
	  }

	  
	  /**
	   * Description: This method is used to assign a new Technician for the ticket automatically when it crosses the configured escalation time.
	   * @throws Exception 
	   */
	  public void assginTechUsingEscalatedAction(Long slaID, Long fr_dueTime, Long dueTime, Long siteID, Long woId, Long templateID, WorkOrder woBean) throws Exception 
	  {
	    try {
	      // Does nothing when the request's template has no technician field.
	      if (!WOTemplateUtil.getInstance().getTemplateFieldSet(WOTemplateUtil.getInstance().getTemplateName(templateID)).contains("technician"))
	      {
	        return;
	      }

	      Long scheduleTime = getLastSLAEscalationScheduleTime();
	      Long statusID = (Long) getRequestValue("WorkOrderStates", "STATUSID", woId, "WORKORDERID");
	      boolean isResponseTime = true;
	      // For a pending status that stops the clock, timing is measured from the open on-hold
	      // start instead of the schedule's last run.
	      if(HdServiceDeskUtil.getInstance().getIsPending(statusID) && HdServiceDeskUtil.getInstance().getStatusStopClock(statusID))
	      {
	        scheduleTime = getLatestOnHoldStartTime(woId); //schedule time should starts when pending and clock stops then, using onHold start time for calculation
	      }
	      Long diffTime = scheduleTime;
	      // These start at scheduleTime, the largest possible delta, so any qualifying escalation
	      // lowers them.
	      Long techAssignedTime = scheduleTime;  // init with scheduleTime, as time cannot be negative
	      Long groupAssignedTime = scheduleTime;
	      Long ownerid = null;
	      SelectQuery sq = new SelectQueryImpl( Table.getTable("SLAEscalation"));
	      Join j =new Join( "SLAEscalation","SLA_WOStates", new String [] {"ESCALATIONID"},new String [] {"ESCALATIONID"},2);

	      sq.addJoin(j);
	      sq.addSelectColumn(Column.getColumn("SLAEscalation", "*"));
	      sq.addSelectColumn(Column.getColumn("SLA_WOStates", "*"));
	      Criteria crit = new Criteria(Column.getColumn("SLAEscalation", "SLAID"), slaID, 0);
	      crit = crit.and(new Criteria(Column.getColumn("SLAEscalation", "STATUS"), true, 0));
	      sq.setCriteria(crit);
	      DataObject escalationDO = DataAccessUtil.getInstance().get(sq);
	      if (escalationDO.containsTable("SLAEscalation")) {
	        Iterator it = escalationDO.getRows("SLAEscalation");
	        escalationDO.getRows("SLA_WOStates");
	        while (it.hasNext()) 
	        {
	          boolean isTechAssigned=false, isGroupAssigned=false;

	          Row row = (Row) it.next();
	          Long escalationID = (Long) row.get("ESCALATIONID");
	          Long escAfterDays = (Long) row.get("ESCAFTERDAYS");
	          Long escAfterHrs = (Long) row.get("ESCAFTERHOURS");
	          Long escAfterMins = (Long) row.get("ESCAFTERMINUTES");
	          String escType = (String) row.get("ESCALATION_TYPE");

	          crit = new Criteria(Column.getColumn("SLA_WOStates", "ESCALATIONID"), escalationID, 0);
	          Row wostates_Row = escalationDO.getRow("SLA_WOStates", crit);
	          Object groupId = wostates_Row.get("QUEUEID");
	          Object technicianId = wostates_Row.get("TECHNICIANID");
	          
	          if(groupId!=null)
	          {
	            String groupName = QueueUtil.getInstance().getQueueName((Long)groupId,null);
	            // The escalation's group is looked up again by name within the request's site; a
	            // result equal to the string "null" means no such group exists there.
	            groupId = QueueUtil.getInstance().getQueueID(groupName,siteID);
	            if("null".equals(groupId))
	            {
	              groupId = null;
	            }
	            else
	            {
	              isGroupAssigned = true;
	            }
	          }
	          if (technicianId != null)
	          {
	            // A technician counts only if it is associated with the request's site; rows with
	            // neither a usable group nor technician are skipped.
	            if(ServiceDeskUtil.getInstance().getTechniciansForSite(siteID).containsKey(technicianId))
	            {
	              isTechAssigned = true;
	            }
	          }

	          if(!(isGroupAssigned || isTechAssigned))
	          {
	            continue;
	          }
	          
	          
	          // Converts the configured delay to milliseconds before adding it to a due time; for
	          // example 0 days, 1 hour and 30 minutes gives (0 + 3600 + 1800) * 1000 = 5,400,000
	          // ms.
	          Long escalateAfterConfigured = ((escAfterDays*24*60*60)+(escAfterHrs*60*60)+(escAfterMins*60))*1000;
	          if("FR_SLA".equals(escType))
	          {
	            escalateAfterConfigured += fr_dueTime;
	          }
	          else
	          {
	            escalateAfterConfigured += dueTime;
	          }

	          // Only escalations whose trigger point had already passed when the escalation
	          // schedule last started are considered; a smaller delta means that trigger was
	          // crossed more recently.
	          if ( escalateAfterConfigured <= scheduleTime) {

	            Long deltaTime = scheduleTime - escalateAfterConfigured;
	            // The strict comparisons keep the earliest row on equal deltas. Group and
	            // technician delays are tracked separately, and the group one only affects the
	            // timing comparison below.
	            if(isGroupAssigned && (groupAssignedTime > deltaTime)) 
	            {
	              groupAssignedTime = deltaTime;
	            }
	            if(isTechAssigned && (techAssignedTime > deltaTime)) 
	            {
	              techAssignedTime = deltaTime;
	              ownerid =(Long) technicianId;
	              if("FR_SLA".equals(escType))
	              {
	                isResponseTime = false;
	              }
	            }

	            if (diffTime > deltaTime) {

	              diffTime = deltaTime;
	            }
	          }			
	        }

	        if(ownerid!=null)
	        {
	          // isResponseTime stays true unless the chosen technician came from an FR_SLA
	          // escalation; when it is true, the first-response due time is passed to
	          // getBackupTechnician.
	          if(isResponseTime)
	          {
	            dueTime = fr_dueTime;
	          }
	          Long oldGroupId = RequestMLAUtil.getInstance().getRequestDetailsBean(woId).getGroupId();
	          ownerid = getBackupTechnician(dueTime, ownerid,oldGroupId);
	          // The technician is set outright when its escalation is at least as recent as any
	          // group escalation. The old group is kept only if the technician belongs to it,
	          // otherwise it is cleared.
	          if(techAssignedTime <= groupAssignedTime)
	          {
	            if(oldGroupId!=null){
	              if(checkGroupTechMap(oldGroupId.toString(),ownerid.toString())){
	                woBean.setGroupID(oldGroupId);
	              } else {
	                woBean.setGroupID(null);
	              }
	            }
	            woBean.setTechnicianID(ownerid);
	          }
	          else if(oldGroupId!=null && checkGroupTechMap(oldGroupId.toString(),ownerid.toString()))
	          {
	            woBean.setTechnicianID(ownerid);
	          }
	        }
	      }
	    } catch (ServiceDeskException sde) {
	      sde.printStackTrace();
	    }
	  }

	  
	  /*Finding the last scheduled SLA ESCALATION Task execution start date. This date is required to
	   * calculate the delta time for escalations which is used in finding the backup technician*/
	  public Long getLastSLAEscalationScheduleTime()
	  {
	    SelectQuery sqlImpl = new SelectQueryImpl (new Table("Schedule"));        

	    sqlImpl.addSelectColumn(Column.getColumn("Task_Input", "*"));
	    sqlImpl.addSelectColumn(Column.getColumn("Schedule", "*"));
	    sqlImpl.addJoin(new Join("Schedule", "Task_Input", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2));

	    sqlImpl.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "SLAEscalationSchedule", 0));

	    DataObject taskDO;
	    try {
	      taskDO = ResourcesUtil.getInstance().get(sqlImpl);
	      Row taskRow = taskDO.getRow("Task_Input");
	      java.util.Date fetchedDate = (java.util.Date)taskRow.get("EXECUTION_START_TIME");
	      // Epoch milliseconds of the schedule's last execution start.
	      return fetchedDate.getTime();
	    } catch (Exception ex) {
	      logger.log(Level.SEVERE, "No rows found for SLA Escalation Schedule in the table TASK_INPUT...{0}",ex);
	    }
	    // Null when the schedule has no task input row or the query fails.
	    return null;
	  }

    /**
     * To check if any information regarding resource has been modified
     */
    public void updateResourceHistory(DataObject oldDO, DataObject newDO, DataObject historyDO){
        try {
            Long operationOwnerID = HdServiceDeskUtil.getInstance().getUserId();
            // Falls back to the system user when no user is set for the current operation.
            if(operationOwnerID == null){
                operationOwnerID = HdServiceDeskUtil.getInstance().getSystemUser();
            }
            Row historyRow = new Row("WorkOrderHistory");
            historyRow.set("WORKORDERID", oldDO.getRow("WorkOrder").get("WORKORDERID"));
            historyRow.set("OPERATIONOWNERID",operationOwnerID);
            historyRow.set("OPERATIONTIME",new Long(System.currentTimeMillis()));
            historyRow.set("OPERATION","UPDATE RESOURCES");
            historyDO.addRow(historyRow);

            //comparing difference between questions in both the DOs
            Iterator newWO_Resources = newDO.getRows("WO_Resources");
            HashMap res_qn_map = new HashMap();
            while(newWO_Resources.hasNext()){
                Row wo_resource_row = (Row)newWO_Resources.next();
                Object mappingID = wo_resource_row.get("UID");
                Iterator resourcesQAIter = newDO.getRows("ResourcesQAMapping", new Criteria(Column.getColumn("ResourcesQAMapping", "MAPPINGID"), mappingID, 0));
                Set<Long> questionIds = new HashSet<Long>();
                while(resourcesQAIter.hasNext()){
                    Row newResourcesQARow = (Row)resourcesQAIter.next();
                    Long questionID  = (Long)newResourcesQARow.get("QUESTIONID");
                    questionIds.add(questionID);
                }
                Set oldQuestionsList = new HashSet();
                Iterator oldResourcesQAIter = oldDO.getRows("ResourcesQAMapping", new Criteria(Column.getColumn("ResourcesQAMapping", "MAPPINGID"), mappingID, 0));
                while(oldResourcesQAIter.hasNext()){
                    Row oldResourcesQARow = (Row)oldResourcesQAIter.next();
                    Long questionID  = (Long)oldResourcesQARow.get("QUESTIONID");
                    oldQuestionsList.add(questionID);
                }
                // Drop questions present in both DOs from the old set, then merge the rest into
                // the new set so removed questions also get a diff row. With new {1,2} and old
                // {2,3}, old becomes {3} and the map holds {1,2,3}.
                oldQuestionsList.removeAll(questionIds);
                questionIds.addAll(oldQuestionsList);
                res_qn_map.put(mappingID,questionIds);
            }
            //adding difference for each questions
            Iterator mappingIter = res_qn_map.keySet().iterator();
            //iterates for each resources
            while(mappingIter.hasNext()){
                Object mappingID = mappingIter.next();
                HashSet questionIds = (HashSet)res_qn_map.get(mappingID);
                Iterator questionsIter = questionIds.iterator();
                while(questionsIter.hasNext()){
                    Long questionID = (Long)questionsIter.next();
                    Criteria answerCriteria = new Criteria(Column.getColumn("ResourcesQAMapping", "MAPPINGID"),mappingID, 0);
                    answerCriteria = answerCriteria.and(new Criteria(Column.getColumn("ResourcesQAMapping", "QUESTIONID"),questionID, 0));
                    JSONObject questionJSON = com.calvodex.servicedesk.utils.ServiceCatalogUtil.getInstance().getQuestionDetails(questionID);
                    Vector oldAnswers = getAnswersVectorFromDO(oldDO,questionJSON,answerCriteria);
                    Vector newAnswers = getAnswersVectorFromDO(newDO,questionJSON,answerCriteria);
                    // A question produces a diff row when the answer counts differ or a new answer
                    // is missing from the old ones. Order is ignored, so old [a,b] and new [b,a]
                    // add no row.
                    if(oldAnswers.size() != newAnswers.size() || !oldAnswers.containsAll(newAnswers)){
                        Row historyDiffRow  = new Row("WorkOrderHistoryDiff");
                        // Every diff row points to the single history row created above for this
                        // update.
                        historyDiffRow.set("HISTORYID",historyRow.get("HISTORYID"));
                        historyDiffRow.set("COLUMNNAME",(String)questionJSON.get("question"));
                        historyDiffRow.set("PREV_VALUE",StringUtil.getInstance().makeString(oldAnswers));
                        historyDiffRow.set("CURRENT_VALUE",StringUtil.getInstance().makeString(newAnswers));
                        historyDO.addRow(historyDiffRow);
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    
    /**
     * Returns answer texts or option names for the rows matching answerCriteria. The result is
     * empty when none match.
     */
    public Vector getAnswersVectorFromDO(DataObject woDO, JSONObject questionJSON, Criteria answerCriteria) throws Exception {
        JSONArray allowedOptions = (JSONArray) questionJSON.get("options");
        String referenced=(String)questionJSON.get("referenceBy");
        String answer = "";
        Vector answersVector = new Vector();
        Iterator resourcesQAIter = woDO.getRows("ResourcesQAMapping", answerCriteria);
        while(resourcesQAIter.hasNext()){
            Row resourcesQARow = (Row)resourcesQAIter.next();
            answer  = (String)resourcesQARow.get("ANSWER");
            // referenceBy "0" keeps the raw ANSWER text. Any other value treats ANSWER as an
            // option id and records that option's name. An id with no matching option adds
            // nothing, so a Vector can be shorter than the row count. questionJSON must carry
            // "referenceBy" and "options", or org.json throws.
            if(referenced.equals("0")) {
                answersVector.add(answer);
            } else {
                for (int j = 0; j < allowedOptions.length(); j++) {
                JSONObject option = allowedOptions.getJSONObject(j);
                if (answer.equals(option.getString("id"))) {
                    answersVector.add(option.get("name"));
                    break;
                }
            }
            }
        }
        return answersVector;
    }

    
    public void updateZRAdditionalFields(String tableName,String colName,String aliasName,boolean isCommon,String dataType,String operation) throws Exception {
        ZRUDFHandler.getInstance().updateZRAdditionalFields(tableName,colName,aliasName,isCommon,dataType,operation);
    }

    
    public JSONArray getWOResolutionAttachments(Long woID,Boolean isArchive) throws Exception{
        String url = "/requests/"+woID + "/resolution_attachments";
        if(isArchive){
            // Archived work orders are read from the archive requests path.
            url = "/archive_requests/"+woID + "/resolution_attachments";
        }
        InternalAPICallDetail.InternalAPICallResult apiCallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetListAPI(url)
               .setSkipAuthorization(true).buildAndInvoke();
        JSONArray attachdetails = new JSONArray();
        // A non-success result returns an empty array, never null.
        if(apiCallResult.getResultType() == MessageType.SUCCESS) {
            attachdetails = new JSONArray(apiCallResult.getOutputData());
        }
        return attachdetails;
    }

 
    
    public void updateResolnAttachDeleteHistory(Long woID,String filename) throws Exception{
        DataObject attDO = ResourcesUtil.getInstance().constructDataObject();
        Row historyRow = createHistoryRow(woID,ServiceDeskUtil.getInstance().getUserId(),"ATT_DELETE");
        attDO.addRow(historyRow);
        Row historyDiffRow = createHistoryDiffRow(historyRow.get("HISTORYID"),"WORESOLUTIONATTACHMENT","",filename);
        attDO.addRow(historyDiffRow);
        attDO = ResourcesUtil.getInstance().add(attDO);
    }

    
    public Properties getWOResolnAttachProperties(String woID,Boolean isArchive)throws Exception{
        Properties attachProp = new Properties();
        JSONArray attachData = null;
        if(isArchive) {
            attachData = getWOResolutionAttachments(Long.valueOf(woID), true);
        } else {
            attachData = getWOResolutionAttachments(Long.valueOf(woID), false);
        }
        if (attachData == null || attachData.length() == 0) {
            attachProp.put("ISATTACHED", Boolean.FALSE);
        } else {
            attachProp.put("attachmentDetails",attachData);
            attachProp.put("ISATTACHED",  Boolean.TRUE);
        }
        return attachProp;
    }

    
    /**
     * Puts view permissions for the linked change and the caused-by change into woHash. For a
     * false flag the matching change id stays null and no key is written for it. A true flag
     * assumes the lookup returns a DO with a ChangeDetails row.
     */
    public void getChangeModulePerm(Hashtable woHash,Long woID,Boolean hasChange,Boolean hasCausedByChange,Boolean isArchive) throws Exception {
        DataObject hasChangeDO = null;
        DataObject hasCausedByChangeDO = null;
        Long hasChangeID = null;
        Long hasCausedByChangeID=null;
        ArrayList changeIDs = new ArrayList();
        if(hasChange){
            if(isArchive){
                hasChangeDO = AccessTheChange.getInstance().getChangeDOforWOID(woID.toString(), "arcchange");
            }else{
                hasChangeDO = AccessTheChange.getInstance().getChangeDOforWOID(woID.toString(), "change");
            }
            Row changeRow = hasChangeDO.getRow("ChangeDetails");
            hasChangeID = (Long)changeRow.get("CHANGEID");
            changeIDs.add(hasChangeID);
        }
        if(hasCausedByChange){
            if(isArchive){
                hasCausedByChangeDO = AccessTheChange.getInstance().getChangeDOforWOID(woID.toString(), "arccausedbychange");
            }else{
                hasCausedByChangeDO = AccessTheChange.getInstance().getChangeDOforWOID(woID.toString(), "causedbychange");
            }
            Row changeRow = hasCausedByChangeDO.getRow("ChangeDetails");
            hasCausedByChangeID = (Long)changeRow.get("CHANGEID");
            changeIDs.add(hasCausedByChangeID);
        }
        // changeIDs may be empty when both flags are false.
        HashMap permissionCheck = AccessTheChange.getInstance().isUserAssociatedToChange(changeIDs,ServiceDeskUtil.getInstance().getUserId());
        if(permissionCheck != null && !permissionCheck.isEmpty()){
            if(permissionCheck.containsKey(hasChangeID)){
                woHash.put("HASCHANGE_VIEWPERM", permissionCheck.get(hasChangeID));
            }
        }
        // Checked separately so the caused-by permission is set even when the linked change has no
        // entry.
        if(permissionCheck != null && !permissionCheck.isEmpty()){
            if(permissionCheck.containsKey(hasCausedByChangeID)){
                woHash.put("HASCAUSEDBYCHANGE_VIEWPERM", permissionCheck.get(hasCausedByChangeID));
            }
        }
    }

    /**
     * Maps the current user to a request list view name. Non-requesters always get All_Requests.
     * Requesters with no manager role, or the own-request role, get All_Requester. The department
     * and site roles also put DEPT_ID or SITE_ID into userMap. Any other role keeps All_Requests.
     */
    public String getIncidentViewForChange(HashMap userMap) throws Exception{
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        Long user_id = sdUtil.getUserId();
        Integer mRole = null;
        String isRequester = sdUtil.getUserType();
        String listViewCrit = "All_Requests";
        if("requester".equalsIgnoreCase(isRequester)){
            Criteria userIsManager = new Criteria(Column.getColumn("UserManager","USERID"), user_id, 0);
            DataObject chkManager = DataAccessUtil.getInstance().get("UserManager",userIsManager);
            if(chkManager.containsTable("UserManager")) {
                mRole = (Integer) chkManager.getValue("UserManager","MANAGERROLE",(Criteria)null);
            }
            if(mRole == null){
                listViewCrit = "All_Requester";
            }
            else if(UserAdminUtil.MANAGERROLE_OWN_REQUEST.equals(mRole)){
                listViewCrit = "All_Requester";
            }
            else if(UserAdminUtil.MANAGERROLE_DEPT_REQUEST.equals(mRole)){
                listViewCrit = "All_Department";
                userMap.put("DEPT_ID",DBUtilities.getInstance().getDepartmentOfRequester(user_id));
            }
            else if(UserAdminUtil.MANAGERROLE_SITE_REQUEST.equals(mRole)){
                listViewCrit = "All_Site";
                DBUtilities dbUtil = DBUtilities.getInstance();
                Long deptID = dbUtil.getDepartmentOfRequester(user_id);
                Long siteID = dbUtil.getSiteOfDepartment(deptID);
                userMap.put("SITE_ID", siteID);
            }
        }
        return listViewCrit;
    }

    
    /**
     * @param includeCommentsTable false for getting sql WITHOUT WO_SHARE_COMMENT table
     */
    private SelectQuery getShareTablesSQL(Boolean includeCommentsTable)throws Exception {
        return getShareTablesSQL(includeCommentsTable, false);
    }

    /**Creates common Share table SQL for check & getting details
     * @param includeCommentsTable false for getting sql WITHOUT WO_SHARE_COMMENT table
     * @param fromListView - to optimize queries based on requester / technician
     */
    protected SelectQuery getShareTablesSQL(Boolean includeCommentsTable, Boolean fromListView) throws Exception {
        SelectQuery shareSQL = new SelectQueryImpl(Table.getTable("WO_Share_List", "WO_Share_List"));

        String userType = HdServiceDeskUtil.getInstance().getUserType();
        String[] shareID = {"SHAREID"};

        // Compares with equals, so only the exact spellings "Requester" and "Technician" match
        // here. In a list view with any other or null user type, neither the user/site/department
        // tables nor the group/technician tables are joined.
        if(!fromListView || (fromListView && (userType != null && userType.equals("Requester")))) {
            Join userShareJoin = new Join("WO_Share_List", "User_Share_List", shareID, shareID, "WO_Share_List", "User_Share_List",1);
            shareSQL.addJoin(userShareJoin);
            Join siteShareJoin = new Join("WO_Share_List", "Site_Share_List", shareID, shareID, "WO_Share_List", "Site_Share_List",1);
            shareSQL.addJoin(siteShareJoin);
            Join deptShareJoin = new Join("WO_Share_List", "Department_Share_List", shareID, shareID, "WO_Share_List", "Department_Share_List",1);
            shareSQL.addJoin(deptShareJoin);
            shareSQL.addSelectColumn(Column.getColumn("User_Share_List", "*"));
            shareSQL.addSelectColumn(Column.getColumn("Site_Share_List", "*"));
            shareSQL.addSelectColumn(Column.getColumn("Department_Share_List", "*"));
         }

        Join allShareJoin = new Join("WO_Share_List", "All_Share_List", shareID, shareID, "WO_Share_List", "All_Share_List",1);
         // when requests are not shared to requesters, the All_Share_List join is restricted on the FOR_ALL column
         if (ServiceDeskUtil.isSCPLicense() && !ServiceDeskUtil.SHARE_REQUEST_TO_REQUESTER) {
            // The plain SHAREID join is rebuilt as a criteria join so the FOR_ALL condition sits
            // in the join condition itself, not in the query criteria.
            Criteria allShareJoinCrit = new Criteria(Column.getColumn("WO_Share_List", "SHAREID"), Column.getColumn("All_Share_List", "SHAREID"), 0);
            allShareJoinCrit = allShareJoinCrit.and(new Criteria(Column.getColumn("All_Share_List", "FOR_ALL"), "requester", 3));
            allShareJoin = new Join(Table.getTable("WO_Share_List", "WO_Share_List"),Table.getTable("All_Share_List", "All_Share_List"), allShareJoinCrit, 1);
            
        }
        shareSQL.addJoin(allShareJoin);
        if(!fromListView || (fromListView && (userType != null && userType.equals("Technician")))) {
            Join groupShareJoin = new Join("WO_Share_List", "Group_Share_List", shareID, shareID, "WO_Share_List", "Group_Share_List",1);
            shareSQL.addJoin(groupShareJoin);
            Join techShareJoin = new Join("WO_Share_List", "Technician_Share_List", shareID, shareID, "WO_Share_List", "Technician_Share_List",1);
            shareSQL.addJoin(techShareJoin);
            shareSQL.addSelectColumn(Column.getColumn("Group_Share_List", "*"));
            shareSQL.addSelectColumn(Column.getColumn("Technician_Share_List", "*"));
        }
        // The comments join and its select column at the select column step are guarded by the
        // same flag and must stay paired.
        if(includeCommentsTable){
            Join shareCommentsJoin = new Join("WO_Share_List", "WO_Share_Comments", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, "WO_Share_List", "WO_Share_Comments",1);
            shareSQL.addJoin(shareCommentsJoin);
        }
        shareSQL.addSelectColumn(Column.getColumn("WO_Share_List", "SHAREID"));
        shareSQL.addSelectColumn(Column.getColumn("WO_Share_List", "WORKORDERID"));
        shareSQL.addSelectColumn(Column.getColumn("All_Share_List", "*"));
        if(includeCommentsTable){
            shareSQL.addSelectColumn(Column.getColumn("WO_Share_Comments", "*"));
        }
        return shareSQL;
    }

    /**
     * Technicians match on their own TECHID, their queue groups, or a FOR_ALL of "technician".
     * Everyone else matches on USERID, department, site, or a FOR_ALL of "requester".
     */
    private Criteria getShareCriteriaForUser (Long userID, Long woID) throws Exception {
        Criteria shareCriteria = null;
        if("Technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userID))){
            shareCriteria = new Criteria(Column.getColumn("Technician_Share_List", "TECHID"), (Object) userID, 0);
            shareCriteria = shareCriteria.or(HdSelectQueryUtil.getInstance().getQueueCriteria(userID, "Group_Share_List", "QUEUEID"));
            shareCriteria = shareCriteria.or(new Criteria(Column.getColumn("All_Share_List", "FOR_ALL"), "technician", 0));
        } else {
            shareCriteria = new Criteria(Column.getColumn("User_Share_List", "USERID"), (Object) userID, 0);

            DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
            Long deptID = null;
            Long siteID = null;
            // A user without a DepartmentDefinition row leaves deptID and siteID null. The
            // department clause is then skipped, but the site subquery is still built, with a null
            // SITEID.
            if(userDO.containsTable("DepartmentDefinition"))
            {
                deptID = (Long) userDO.getFirstValue("DepartmentDefinition", "DEPTID");
                siteID = (Long) userDO.getFirstValue("DepartmentDefinition", "SITEID");
            } 

            if(deptID != null){
                shareCriteria = shareCriteria.or(new Criteria(Column.getColumn("Department_Share_List", "DEPTID"), deptID, 0));
            }
            SelectQueryImpl  wo_ShareSQL  = new SelectQueryImpl(Table.getTable("WO_Share_List"));
            Join allShareJoin = new Join("WO_Share_List", "Site_Share_List", new String[] {"SHAREID"},new String[] {"SHAREID"}, 2);
            wo_ShareSQL.addJoin(allShareJoin);
            wo_ShareSQL.addSelectColumn(Column.getColumn("Site_Share_List", "SHAREID"));
            Criteria siteCriteria = new Criteria(Column.getColumn("Site_Share_List","SITEID"), siteID, 0);
            // Without a woID, the site subquery covers site shares of all work orders.
            if(woID != null){
                siteCriteria = siteCriteria.and(new Criteria(Column.getColumn("WO_Share_List","WORKORDERID"), woID, 0));
            }
            wo_ShareSQL.setCriteria(siteCriteria);
            // Matches share lists whose SHAREID is among the site shares for the user's site.
            Column column = new DerivedColumn("SHAREID",wo_ShareSQL);
            shareCriteria = shareCriteria.or(new Criteria(Column.getColumn("WO_Share_List", "SHAREID"), column, 8));
            shareCriteria = shareCriteria.or(new Criteria(Column.getColumn("All_Share_List", "FOR_ALL"), "requester", 0));

        }
        return shareCriteria;
    }

    /**
     * Returns true only when at least one share row matches both the work order and the user. Any
     * exception yields false.
     */
    public boolean checkSharedList(Long woID, Long userID){
    	try{
            SelectQuery shareSQL = getShareTablesSQL(false);
            Criteria woCriteria = new Criteria(Column.getColumn("WO_Share_List", "WORKORDERID"), woID, 0);
            // The user criteria reference User, Site, Department, Group and Technician share
            // tables. getShareTablesSQL(false) runs with fromListView false, which joins every one
            // of them.
            woCriteria = woCriteria.and(getShareCriteriaForUser(userID, woID));
            shareSQL.setCriteria(woCriteria);
    		DataObject shareDO = DataAccessUtil.getInstance().get(shareSQL);
    		if(!shareDO.containsTable("WO_Share_List")){
    			return false;
    		}
    		else{
    			return true;
    		}
    	}
    	catch(Exception ex){
    		ex.printStackTrace();
    		return false;
    	}
    }

    /**
     * Returns true when a task of the work order matches the role-based owner/group filter.
     * Failures yield false.
     */
    private boolean canTaskTechnicianViewRequest(Long woID, Long userID)
    {
        try{
            SelectQuery sql = new SelectQueryImpl(Table.getTable("TaskDetails"));
            sql.addSelectColumn(Column.getColumn("TaskDetails","TASKID"));

            Join join = new Join("TaskDetails","WorkOrderToTaskDetails",new String[]{"TASKID"},new String[]{"TASKID"},2);

            Criteria wo_Crit = new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), woID, 0);

            Criteria owner_Crit = null;
            Criteria group_Crit = null;
            if(ServiceDeskUtil.getInstance().isUserContainsRole("TaskTechnicianViewRequest")){
                owner_Crit = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), (Object) userID, 0);
            }
            if(ServiceDeskUtil.getInstance().isUserContainsRole("TaskGroupTechnicianViewRequest")){
                group_Crit = HdSelectQueryUtil.getInstance().getQueueCriteria(userID, "TaskDetails", "GROUPID");
            }

            // Holding both roles lets a task match either by owner or by group queue.
            if((owner_Crit != null) && (group_Crit != null))
            {
                owner_Crit = owner_Crit.or(group_Crit);
            }

            else if(group_Crit != null)
            {
                owner_Crit = group_Crit;
            }

            // With neither role, no owner/group filter is added, so any task linked to the work
            // order returns true.
            if(owner_Crit != null)
            {
                wo_Crit = wo_Crit.and(owner_Crit);
            }
            sql.addJoin(join);
            sql.setCriteria(wo_Crit);

            DataObject taskDO = DataAccessUtil.getInstance().get(sql);
            if(taskDO == null || !taskDO.containsTable("TaskDetails")){
                return false;
            }
            else{
                return true;
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
            return false;
        }
    }

    
    public void updateShareDetails(Long woID,JSONObject inputJson,Long userID,SDResourceBundle bnd,ArrayList warningList){
        try{
            Row requestRow = getRequestRow("WorkOrder", woID);
            Boolean isShared = false;
            if(requestRow != null)
            {
                isShared = (Boolean)requestRow.get("ISSHARED");
            }
            DataObject shareDO = null;
            JSONObject shareJson = new JSONObject();
            if(isShared){
               SelectQuery shareSQL = getShareTablesSQL(true);
               shareSQL.setCriteria(new Criteria(Column.getColumn("WO_Share_List","WORKORDERID"),woID,QueryConstants.EQUAL));
               shareDO = DataAccessUtil.getInstance().get(shareSQL);
               convertShareDOToJson(shareDO,shareJson);
            }
            else{
               // A request that is not shared starts from an empty DataObject. Every input value
               // is therefore an add, and comments get a new row.
               shareDO = ResourcesUtil.getInstance().constructDataObject();
            }
            JSONObject historyJson = new JSONObject();
            Iterator jsonKeys = inputJson.keys();
            JSONObject notifyJson = new JSONObject();
            while(jsonKeys.hasNext()){
                String attrName = (String)jsonKeys.next();
                if(attrName.equals("technician_comments") || attrName.equals("user_comments")){
                    if(inputJson.get(attrName)!= null){
                        // The attribute name, upper-cased, is the column name, e.g.
                        // "user_comments" becomes USER_COMMENTS.
                        addShareComments(woID, attrName, inputJson.optString(attrName),historyJson,shareDO);
                    }
                    continue;
                }
                // optJSONArray yields null for a missing or non-array value, which becomes an
                // empty list. On a shared request that deletes every stored value of this
                // attribute.
                ArrayList entityAddList = convertJsonToList(inputJson.optJSONArray(attrName));
                if(isShared){
                    ArrayList entityDeleteList = convertJsonToList(shareJson.optJSONArray(attrName));
                    // The diff against the stored values gives what to delete and what to add. For
                    // example, stored [1,2,3] and input [2,4] give delete [1,3] and add [4]. An
                    // attribute key absent from the input is never visited, so its stored values
                    // stay untouched.
                    entityDeleteList.removeAll(convertJsonToList(inputJson.optJSONArray(attrName)));
                    entityAddList.removeAll(convertJsonToList(shareJson.optJSONArray(attrName)));
                    if(entityDeleteList.size()>0){
                        deleteShareEntity(attrName, entityDeleteList, userID,historyJson, shareDO,bnd,warningList);
                    }

                }
                if(entityAddList.size()>0){
                    addShareEntity(woID, attrName, entityAddList, userID, historyJson, shareDO,notifyJson,bnd,warningList);
                }
            }
            if(shareDO.getOperations().size()>0){
                UpdateQuery woUpdQuery = new UpdateQueryImpl("WorkOrder");
                Criteria woCriteria = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),woID,QueryConstants.EQUAL);
                woUpdQuery.setCriteria(woCriteria);
                // A size of -1 is taken to mean no WO_Share_List rows remain. The request is then
                // flagged unshared and its comments are dropped, so comments never outlive the
                // shares.
                if(shareDO.size("WO_Share_List")==-1){
                    woUpdQuery.setUpdateColumn("ISSHARED",false);
                    // Comments are logged as cleared only when this call removed entities.
                    // Otherwise any comment change made in the same call is left out of the
                    // history, since the comments row is deleted below anyway.
                    if(historyJson.has("Removed") && shareDO.containsTable("WO_Share_Comments")){
                        // Saving comments history
                        String techComments = (String) shareDO.getFirstValue("WO_Share_Comments", "TECHNICIAN_COMMENTS");
                        if (!(StringUtil.getInstance().EqualsNULL(techComments))){
                            JSONObject techJson = new JSONObject();
                            techJson.put("oldComment",techComments);
                            techJson.put("newComment",JSONObject.NULL);
                            historyJson.put("technician_comments",techJson);
                        }
                        String userComments = (String) shareDO.getFirstValue("WO_Share_Comments", "USER_COMMENTS");
                        if (!(StringUtil.getInstance().EqualsNULL(userComments))){
                            JSONObject userJson = new JSONObject();
                            userJson.put("oldComment",userComments);
                            userJson.put("newComment",JSONObject.NULL);
                            historyJson.put("user_comments",userJson);
                        }
                    }
                    else{
                        historyJson.remove("technician_comments");
                        historyJson.remove("user_comments");
                    }
                    shareDO.deleteRows("WO_Share_Comments", (Criteria) null);
                }
                else{
                    woUpdQuery.setUpdateColumn("ISSHARED",true);
                }
                if(historyJson.length() != 0){
                    Row historyRow = new Row("WorkOrderHistory");
                    historyRow.set("WORKORDERID",woID);
                    historyRow.set("OPERATIONTIME",System.currentTimeMillis());
                    historyRow.set("OPERATION","ShareRequest");
                    historyRow.set("OPERATIONOWNERID",userID);
                    historyRow.set("DESCRIPTION",historyJson.toString());
                    shareDO.addRow(historyRow);
                }
                // The share rows and the history row go in one update, before the ISSHARED flag.
                // If this call throws, the flag is left as it was.
                ResourcesUtil.getInstance().update(shareDO);
                ResourcesUtil.getInstance().update(woUpdQuery);
                Map<String, Object> inputData = new HashMap<String, Object>();
                // The comments are read after the save, so notifications carry the stored text.
                // When there is no comments table, an empty string is sent.
                inputData.put("user_comments", shareDO !=null && shareDO.containsTable("WO_Share_Comments")?(String)shareDO.getFirstValue("WO_Share_Comments", "USER_COMMENTS"):"");
                inputData.put("technician_comments", shareDO !=null && shareDO.containsTable("WO_Share_Comments")?(String)shareDO.getFirstValue("WO_Share_Comments", "TECHNICIAN_COMMENTS"):"");
                // Only users and technicians added in this call are notified, one call per id, and
                // only after the data is saved.
                if(notifyJson.has("technicians")){
                    org.json.JSONArray notifyList = notifyJson.optJSONArray("technicians");
                    for(int i=0;i<notifyList.length();i++){
                        WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, inputData, woID, (Long)notifyList.get(i), "Share_Tech", null);
                    }
                }
                if(notifyJson.has("users")){
                    org.json.JSONArray notifyList = notifyJson.optJSONArray("users");
                    for(int i=0;i<notifyList.length();i++){
                        WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, inputData, woID, (Long)notifyList.get(i), "Share_User", null);
                    }
                }
            }
        }
        catch(Exception ex){
            logger.log(Level.SEVERE,"Exception while saving share details : {0}",ex);
            ex.printStackTrace();
        }
    }

    /**
     * Removes duplicates by equals and keeps first-seen order. A null array gives an empty list. A
     * failure part-way returns the values collected so far.
     */
    private ArrayList convertJsonToList(org.json.JSONArray entityArray){
        ArrayList returnList = new ArrayList();
        try{
            if(entityArray!=null){
                for(int i=0;i< entityArray.length();i++){
                    if(!returnList.contains(entityArray.get(i))){
                        returnList.add(entityArray.get(i));
                    }
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return returnList;
    }

    private void addShareEntity (Long woID,String attrName,ArrayList entityAddList,Long userID,JSONObject historyJSON,DataObject shareDO,JSONObject notifyJson,SDResourceBundle bnd,ArrayList warningList){
        try{
            String[] shareTableDetails = (String[]) shareTableMap.get(attrName);
            Hashtable entityMap = ShareAPIUtil.getInstance().getEntityMap(attrName, -1L, true);
            org.json.JSONArray addedValues = new org.json.JSONArray();
            JSONObject addedEntities = new JSONObject();
            // Reuses the existing "Added" object so several attributes merge into one history
            // entry.
            if(historyJSON.has("Added")){
                addedEntities = historyJSON.getJSONObject("Added");
            }
            ArrayList notifyList = new ArrayList();
            ArrayList warningIds = new ArrayList();
            for(int i=0;i<entityAddList.size();i++){
                // Except for user_scope, whose values are strings such as "requester", each id
                // must be associated with the acting user. Ids that are not are gathered into a
                // single warning at the end.
                if(!attrName.equals("user_scope") && !ShareAPIUtil.getInstance().isAssociatedEntity(attrName, (Long)entityAddList.get(i), userID)){
                    warningIds.add(((Long)entityAddList.get(i)));
                    logger.log(Level.INFO, "Skipping add entity {0} for {1} as it is not associated to user",new Object[]{entityAddList.get(i),attrName});
                }                    
                else if (attrName.equals("user_scope") && entityAddList.get(i).equals("requester") && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST", userID) ) {
                    warningList.add(bnd.getString("request.share.add.notallowed", new Object[]{attrName,(String)entityAddList.get(i)}));
                    logger.log(Level.INFO, "User Id {0} is not allowed to share request to all users", userID);
                }
                else if (ServiceDeskUtil.isSCPLicense() && !ServiceDeskUtil.SHARE_REQUEST_TO_REQUESTER && attrName.equals("user_scope") && entityAddList.get(i).equals("requester")) {
                    warningList.add(bnd.getString("sdp.api.validation.invalid", new Object[]{attrName}));
                    logger.log(Level.INFO, "Not allowed to share request to requesters", userID);
                }
                else{
                    // The cap counts rows of the child table already in shareDO, including rows
                    // added earlier in this loop. With a cap of 25, 24 stored rows and input
                    // [7,8,9], id 7 is added and [8,9] are reported in one warning, then the loop
                    // stops.
                    if(!checkMaxCount(attrName,shareTableDetails[0],shareDO)){
                        warningList.add(bnd.getString("request.share.max.msg", new Object[]{attrName,entityAddList.subList(i, entityAddList.size())}));
                        logger.log(Level.INFO,"Maximum selection for the entity has been reached.Hence skipping values : {0}",entityAddList.subList(i, entityAddList.size()));
                        break;
                    }

                    Row shareRow = new Row("WO_Share_List");
                    shareRow.set("WORKORDERID", woID);
                    Row entityRow  = new Row(shareTableDetails[0]);
                    // The child row takes the SHAREID of the new parent row, so both rows are
                    // linked before either is added.
                    entityRow.set("SHAREID",shareRow.get("SHAREID"));
                    Object value = entityAddList.get(i);
                    // Site id 0 is stored as a null SITEID. convertShareDOToJson maps a null
                    // SITEID back to 0, so the diff in updateShareDetails still matches.
                    if(attrName.equals("sites") && ((Long)value).equals(0L)){
                        value = null;
                    }
                    entityRow.set(shareTableDetails[1],value);
                    shareRow.set("SHARED_BY", userID);
                    shareRow.set("SHARED_TIME", System.currentTimeMillis());
                    shareDO.addRow(shareRow);
                    shareDO.addRow(entityRow);
                    if (attrName.equals("user_scope")) {
                        addedValues.put(entityAddList.get(i));
                    } else if (attrName.equals("groups")) {
                        // Groups and departments are logged as "name,siteName" when they belong to
                        // a site.
                        String name = (String) entityMap.get(entityAddList.get(i));
                        Long siteId = HdServiceDeskUtil.getInstance().getSiteForGroup((Long) entityAddList.get(i));
                        if(siteId != null){
                            name = name + "," + ServiceDeskUtil.getInstance().getSiteName(siteId);
                        }
                        addedValues.put(name);
                    } else if (attrName.equals("departments")) {
                        String name = ServiceDeskUtil.getInstance().getDepartmentNameFromCache(((Long)entityAddList.get(i)));
                        Long siteId = HdServiceDeskUtil.getInstance().getSiteOfDepartment((Long) entityAddList.get(i));
                        if(siteId != null){
                            name = name + "," + ServiceDeskUtil.getInstance().getSiteName(siteId);
                        }
                        addedValues.put(name);
                    } else if (attrName.equals("users") || attrName.equals("technicians")) {
                        addedValues.put(ServiceDeskUtil.getInstance().getUserName((Long) entityAddList.get(i)));
                        notifyList.add((((Long)entityAddList.get(i))));
                    } else {
                        addedValues.put(entityMap.get(entityAddList.get(i)));
                    }
                }
            }
            if(attrName.equals("technicians") && notifyList.size()>0){
                // put wraps the list as a JSONArray, which updateShareDetails reads back with
                // optJSONArray.
                notifyJson.put("technicians", notifyList);
            }
            else if(attrName.equals("users") && notifyList.size()>0){
                notifyJson.put("users", notifyList);
            }
            if(addedValues.length()>0){
                addedEntities.put(attrName, addedValues);
                historyJSON.put("Added", addedEntities);
            }
            if(warningIds.size()>0){
                warningList.add(bnd.getString("request.share.add.notallowed", new Object[]{attrName,warningIds.toString()}));
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    private void deleteShareEntity(String attrName,ArrayList entityDeleteList,Long userID,JSONObject historyJSON,DataObject shareDO,SDResourceBundle bnd,ArrayList warningList){
        try{
            String[] shareTableDetails = (String[]) shareTableMap.get(attrName);
            org.json.JSONArray removedValues = new org.json.JSONArray();
            Hashtable entityMap = ShareAPIUtil.getInstance().getEntityMap(attrName, -1L, false);
            JSONObject removedEntities = new JSONObject();
            ArrayList warningIds = new ArrayList();
            // Reuses the existing "Removed" object so several attributes merge into one history
            // entry.
            if(historyJSON.has("Removed")){
                removedEntities = historyJSON.getJSONObject("Removed");
            }
            for(int i=0;i<entityDeleteList.size();i++){
                if( !attrName.equals("user_scope") && !ShareAPIUtil.getInstance().isAssociatedEntity(attrName, (Long)entityDeleteList.get(i), userID)){
                    warningIds.add(((Long)entityDeleteList.get(i)));
                    logger.log(Level.INFO, "Skipping delete entity {0} for {1} as it is not associated to user",new Object[]{entityDeleteList.get(i),attrName});
                }
                else if (attrName.equals("user_scope") && entityDeleteList.get(i).equals("requester") && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST", userID)) {
                    warningList.add(bnd.getString("request.share.remove.notallowed", new Object[]{attrName,(String)entityDeleteList.get(i)}));
                    logger.log(Level.INFO, "User Id {0} is not allowed to remove share request to all users", userID);
                }
                else{
                    Object value = entityDeleteList.get(i);
                    if(attrName.equals("sites") && ((Long)value).equals(0L)){
                        value = null;
                    }
                    // The child row is found by its value to get its SHAREID. The parent
                    // WO_Share_List row is then deleted by that id.
                    Row shareRow = shareDO.getRow(shareTableDetails[0], new Criteria(Column.getColumn(shareTableDetails[0], shareTableDetails[1]),value,QueryConstants.EQUAL));
                    shareDO.deleteRows("WO_Share_List", new Criteria(Column.getColumn("WO_Share_List","SHAREID"),shareRow.get("SHAREID"),QueryConstants.EQUAL));
                    if (attrName.equals("user_scope")) {
                        removedValues.put(entityDeleteList.get(i));
                    }else if (attrName.equals("groups")) {
                        String name = (String) entityMap.get(entityDeleteList.get(i));
                        Long siteId = HdServiceDeskUtil.getInstance().getSiteForGroup((Long) entityDeleteList.get(i));
                        if(siteId != null){
                            name = name + "," + ServiceDeskUtil.getInstance().getSiteName(siteId);
                        }
                        removedValues.put(name);
                    } else if (attrName.equals("departments")) {
                        String name = ServiceDeskUtil.getInstance().getDepartmentNameFromCache(((Long)entityDeleteList.get(i)));
                        Long siteId = HdServiceDeskUtil.getInstance().getSiteOfDepartment((Long) entityDeleteList.get(i));
                        if(siteId != null){
                            name = name + "," + ServiceDeskUtil.getInstance().getSiteName(siteId);
                        }
                        removedValues.put(name);
                    } else if (attrName.equals("users") || attrName.equals("technicians")) {
                        String name = ServiceDeskUtil.getInstance().getUserName((Long) entityDeleteList.get(i));
                        removedValues.put(name);
                    } else {
                        removedValues.put(entityMap.get(entityDeleteList.get(i)));
                    }
                }
            }
            if(removedValues.length()>0){
                removedEntities.put(attrName, removedValues);
                historyJSON.put("Removed", removedEntities);
            }
            if(warningIds.size()>0){
                warningList.add(bnd.getString("request.share.remove.notallowed", new Object[]{attrName,warningIds.toString()}));
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    private void addShareComments(Long woID,String attrName,String comment,JSONObject historyJson,DataObject shareDO){
        try{
            JSONObject commentsJSON = new JSONObject();
            if(shareDO.containsTable("WO_Share_Comments")){
                String oldComment = (String) shareDO.getFirstValue("WO_Share_Comments",attrName.toUpperCase());
                // A stored null and an empty input count as different, so the row is rewritten. No
                // history is logged unless one side is non-empty.
                if(!comment.equals(oldComment)){
                    Row commentRow = shareDO.getFirstRow("WO_Share_Comments");
                    commentRow.set(attrName.toUpperCase(), comment);
                    shareDO.updateRow(commentRow);
                    // History records empty comments as JSON null on either side.
                    if(!StringUtil.getInstance().EqualsNULL(oldComment) || !StringUtil.getInstance().EqualsNULL(comment)){
                        if(StringUtil.getInstance().EqualsNULL(comment)){
                            commentsJSON.put("newComment", JSONObject.NULL);
                        }
                        else{
                            commentsJSON.put("newComment",comment);
                        }
                        if(StringUtil.getInstance().EqualsNULL(oldComment)){
                            commentsJSON.put("oldComment", JSONObject.NULL);
                        }
                        else{
                            commentsJSON.put("oldComment",oldComment);
                        }
                        historyJson.put(attrName, commentsJSON);
                    }
                }
            }
            else{
                // With no comments row yet, an empty comment creates nothing.
                if(!StringUtil.getInstance().EqualsNULL(comment)){
                    Row commentRow = new Row("WO_Share_Comments");
                    commentRow.set("WORKORDERID", woID);
                    commentRow.set(attrName.toUpperCase(), comment);
                    shareDO.addRow(commentRow);
                    commentsJSON.put("oldComment", JSONObject.NULL);
                    commentsJSON.put("newComment", comment);
                    historyJson.put(attrName, commentsJSON);
                }
            }
        }
        catch(Exception ex){
             ex.printStackTrace();
        }
    }

    /**
     * Returns an empty object if the lookup fails.
     */
    public JSONObject getShareDetailsJSON(Long woID){
        JSONObject shareJSON = new JSONObject();
        try{
            SelectQuery shareSQL = getShareTablesSQL(true);
            Criteria woIDCriteria = new Criteria(Column.getColumn("WO_Share_List", "WORKORDERID"), woID, QueryConstants.EQUAL);
            shareSQL.setCriteria(woIDCriteria);
            DataObject shareDO = DataAccessUtil.getInstance().get(shareSQL);
            convertShareDOToJson(shareDO,shareJSON);
        }
        catch(Exception ex){
            logger.log(Level.SEVERE,"Exception while fetching share details : {0}",ex);
            ex.printStackTrace();
        }
        return shareJSON;
    }

    private void convertShareDOToJson(DataObject shareDO,JSONObject shareJSON)throws Exception{
        List tableNames = shareDO.getTableNames();

        if (!tableNames.isEmpty()) {
            for (int i = 0; i < tableNames.size(); i++) {
                String tableName = (String) tableNames.get(i);
                if (tableName.equalsIgnoreCase("WO_Share_List")) {
                    // Parent rows carry no value of their own; only the child tables and comments
                    // are turned into JSON.
                    continue;
                }
                if (tableName.equalsIgnoreCase("WO_Share_Comments")) {
                    Row commentRow = shareDO.getFirstRow(tableName);
                    // Empty comments are left out rather than sent as empty strings.
                    if (!(StringUtil.getInstance().EqualsNULL((String) commentRow.get("TECHNICIAN_COMMENTS")))) {
                        shareJSON.put("technician_comments", (String) commentRow.get("TECHNICIAN_COMMENTS"));
                    }
                    if (!(StringUtil.getInstance().EqualsNULL((String) commentRow.get("USER_COMMENTS")))) {
                        shareJSON.put("user_comments", (String) commentRow.get("USER_COMMENTS"));
                    }
                }
                else {
                    Iterator tableIter = shareDO.getRows(tableName);
                    org.json.JSONArray valuesArray = new org.json.JSONArray();
                    while (tableIter.hasNext()) {
                        Row shareRow = (Row) tableIter.next();
                        if(tableName.equalsIgnoreCase("Site_Share_List") && shareRow.get("SITEID") == null){
                            valuesArray.put(0L);
                        }
                        else{
                            // The value is read by column position 2, so every child share table
                            // must keep its value column at that position.
                            valuesArray.put(shareRow.get(2));
                        }
                    }
                    // The key must match the input attribute names, because updateShareDetails
                    // diffs the input against this JSON. A table without a mapping yields a null
                    // key, which put rejects.
                    shareJSON.put(getKeyByTableName(tableName), valuesArray);
                }
            }
        }
    }

    /**
     * Inverse of the attribute keys used in the input JSON. Returns null for any other table.
     */
    private String getKeyByTableName(String tableName){
        String attrName = null;
        if("Technician_Share_List".equalsIgnoreCase(tableName)){
            attrName = "technicians";
        }
        else if("User_Share_List".equalsIgnoreCase(tableName)){
            attrName = "users";
        }
        else if("Site_Share_List".equalsIgnoreCase(tableName)){
            attrName = "sites";
        }
        else if("Group_Share_List".equalsIgnoreCase(tableName)){
            attrName = "groups";
        }
        else if("Department_Share_List".equalsIgnoreCase(tableName)){
            attrName = "departments";
        }
        else if("All_Share_List".equalsIgnoreCase(tableName)){
            attrName = "user_scope";
        }
        return attrName;
    }

    private boolean checkMaxCount(String attrName,String tableName,DataObject shareDO){
        try {
            // Default cap, also used for user_scope, which has no config key.
            int maxCount = 25;
            String maxCountStr = null;
            if(attrName.equals("sites")){
                maxCountStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAXIMUM_SELECTION", "SHARE_SITE_LENGTH");
            }
            else if(attrName.equals("users")){
                maxCountStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAXIMUM_SELECTION", "SHARE_USER_LENGTH");
            }
            else if(attrName.equals("departments")){
                maxCountStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAXIMUM_SELECTION", "SHARE_DEPARTMENT_LENGTH");
            }
            else if(attrName.equals("technicians")){
                maxCountStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAXIMUM_SELECTION", "SHARE_TECHNICIAN_LENGTH");
            }
            else if(attrName.equals("groups")){
                maxCountStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAXIMUM_SELECTION", "SHARE_GROUP_LENGTH");
            }
            if(maxCountStr != null){
                maxCount = Integer.parseInt(maxCountStr);
            }
            // Adding is allowed while the count differs from the cap. Any failure, such as a
            // non-numeric config value, also allows it.
            if(shareDO.size(tableName)!=maxCount){
                return true;
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return true;
        }
    }

    /**
     * Same as the three-argument form with fromListView false.
     */
    public Criteria getShareRequestCriteria(Long userID, String aliasTable){
        return getShareRequestCriteria(userID, aliasTable, false);
    }

    
    public Criteria getShareRequestCriteria(Long userID, String aliasTable,Boolean fromListView){
         return getShareRequestCriteria(userID, aliasTable, false, false);
    }

    /**
     * Returns a criteria limiting aliasTable.WORKORDERID to work orders shared with userID, or
     * null if building it throws. A null useUnionQueryForCriteria is unboxed inside the try, so it
     * also ends as null.
     */
    public Criteria getShareRequestCriteria(Long userID, String aliasTable, Boolean fromListView, Boolean useUnionQueryForCriteria) {
        Criteria woCriteria = null;

        try {
            if (!useUnionQueryForCriteria) {

                SelectQuery shareSQL = getShareTablesSQL(false, fromListView);
                shareSQL.setCriteria(getShareCriteriaForUser(userID, null));
                
                // The select list is cleared and replaced by WORKORDERID alone, because the IN
                // subquery must return exactly one column.
                List selectColumns = shareSQL.getSelectColumns();
                for (int i = 0; i < selectColumns.size(); i++) {
                    shareSQL.removeSelectColumn((Column) selectColumns.get(i));
                }

                shareSQL.addSelectColumn(Column.getColumn("WO_Share_List", "WORKORDERID"));

                DerivedColumn column = new DerivedColumn("WORKORDERID", shareSQL);

                woCriteria = new Criteria(Column.getColumn(aliasTable, "WORKORDERID"), column, QueryConstants.IN);
            } else {

                //Cyclic join issue in services account when request criteria filter on portal. Hence pulling the shareIDS alone from all the share lists based on the portal user and then filtering work-orders for the share ids.
                UnionQueryImpl shareUnionQuery = getShareUnionQueryForUser(userID);

                // Every union branch selects only SHAREID, so "*" over the derived table is a
                // single share-ID column that the SHAREID IN check can use.
                DerivedTable shareRestrictionTable = new DerivedTable("SHARERESTRICTIONTABLE", shareUnionQuery);
                SelectQueryImpl finalSQL = new SelectQueryImpl(shareRestrictionTable);
                finalSQL.addSelectColumn(new Column("SHARERESTRICTIONTABLE", "*"));

                DerivedColumn column = new DerivedColumn("SHARERESTRICTIONCOLUMN", finalSQL);

                Criteria shareIDsCriteria = new Criteria(Column.getColumn("WO_Share_List", "SHAREID"), column, QueryConstants.IN);

                // A second subquery maps the permitted share IDs to work orders, so the outer
                // criteria compares WORKORDERID with WORKORDERID.
                SelectQuery woShareListSQL = new SelectQueryImpl(Table.getTable("WO_Share_List"));
                woShareListSQL.addSelectColumn(Column.getColumn("WO_Share_List", "WORKORDERID"));
                woShareListSQL.setCriteria(shareIDsCriteria);

                DerivedColumn column1 = new DerivedColumn("WORKORDERID", woShareListSQL);

                woCriteria = new Criteria(Column.getColumn(aliasTable, "WORKORDERID"), column1, QueryConstants.IN);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return woCriteria;
    }

    /**
     * Union of every share ID visible to the user. Technicians get their own, queue-group and
     * "technician" all-shares. Other users get their own, department, site and "requester"
     * all-shares.
     */
    public UnionQueryImpl getShareUnionQueryForUser(Long userID) throws Exception {
        UnionQueryImpl finalUnionQuery = null;

        //Get the Share ID's based on the User/ Technician, Group, Site, Dept or All
        if ("Technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userID))) {

            UnionQueryImpl unionQuery2 = null;
            //Get the union of Technician_Share_List, and Group_Share_List. The result will have all the Share Ids
            SelectQuery technicianShareSQL = new SelectQueryImpl(Table.getTable("Technician_Share_List"));
            technicianShareSQL.addSelectColumn(Column.getColumn("Technician_Share_List", "SHAREID"));

            Criteria techShareCriteria = new Criteria(Column.getColumn("Technician_Share_List", "TECHID"), userID, QueryConstants.EQUAL);

            technicianShareSQL.setCriteria(techShareCriteria);

            // Each branch gets the helpdesk restriction before it joins the union.
            MDHSettings.getInstance().updateHelpdeskCriteria(technicianShareSQL);

            SelectQueryImpl queueQry = new SelectQueryImpl(Table.getTable("Queue_Technician"));
            queueQry.addSelectColumn(Column.getColumn("Queue_Technician", "QUEUEID"));
            Criteria queueCriteria = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), userID, QueryConstants.EQUAL);
            queueQry.setCriteria(queueCriteria);

            // The group shares are limited only through this queue lookup, which is restricted to
            // the technician's queues in the current helpdesk.
            MDHSettings.getInstance().updateHelpdeskCriteria(queueQry);

            SelectQuery groupShareSQL = new SelectQueryImpl(Table.getTable("Group_Share_List"));
            groupShareSQL.addSelectColumn(Column.getColumn("Group_Share_List", "SHAREID"));

            DerivedColumn column = new DerivedColumn("QUEUEID", queueQry);

            queueCriteria = new Criteria(Column.getColumn("Group_Share_List", "QUEUEID"), column, QueryConstants.IN);
            groupShareSQL.setCriteria(queueCriteria);

            unionQuery2 = new UnionQueryImpl(technicianShareSQL, groupShareSQL, false);

            //Get the union of above query and All_Share_List. The result will have all the Share Ids and now filter it for "for_all"= "technician"
            SelectQuery allShareSQL = new SelectQueryImpl(Table.getTable("All_Share_List"));
            allShareSQL.addSelectColumn(Column.getColumn("All_Share_List", "SHAREID"));

            Criteria allShareCriteria = new Criteria(Column.getColumn("All_Share_List", "FOR_ALL"), "technician", QueryConstants.EQUAL);
            allShareSQL.setCriteria(allShareCriteria);

            MDHSettings.getInstance().updateHelpdeskCriteria(allShareSQL);

            finalUnionQuery = new UnionQueryImpl(unionQuery2, allShareSQL, false);
        } else {
            //Get the union of User_Share_List, and Department_Share_List. The result will have all the Share Ids
            SelectQuery userShareSQL = new SelectQueryImpl(Table.getTable("User_Share_List"));
            userShareSQL.addSelectColumn(Column.getColumn("User_Share_List", "SHAREID"));

            Criteria userShareCriteria = new Criteria(Column.getColumn("User_Share_List", "USERID"), userID, QueryConstants.EQUAL);
            userShareSQL.setCriteria(userShareCriteria);

            MDHSettings.getInstance().updateHelpdeskCriteria(userShareSQL);

            //Get the DEPTID from User
            DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
            Long deptID = null;
            Long siteID = null;
            if (userDO.containsTable("DepartmentDefinition")) {
                deptID = (Long) userDO.getFirstValue("DepartmentDefinition", "DEPTID");
                siteID = (Long) userDO.getFirstValue("DepartmentDefinition", "SITEID");
            }

            if (deptID != null) {

                SelectQuery deptShareSQL = new SelectQueryImpl(Table.getTable("Department_Share_List"));
                deptShareSQL.addSelectColumn(Column.getColumn("Department_Share_List", "SHAREID"));

                Criteria deptShareCriteria = new Criteria(Column.getColumn("Department_Share_List", "DEPTID"), deptID, QueryConstants.EQUAL);
                deptShareSQL.setCriteria(deptShareCriteria);

                MDHSettings.getInstance().updateHelpdeskCriteria(deptShareSQL);

                finalUnionQuery = new UnionQueryImpl(userShareSQL, deptShareSQL, false);
            }

            //Get union of User share list / Department share list, and Site Share List
            SelectQueryImpl siteShareSQL = new SelectQueryImpl(Table.getTable("Site_Share_List"));
            siteShareSQL.addSelectColumn(Column.getColumn("Site_Share_List", "SHAREID"));

            Criteria siteCriteria = new Criteria(Column.getColumn("Site_Share_List", "SITEID"), siteID, QueryConstants.EQUAL);
            siteShareSQL.setCriteria(siteCriteria);

            MDHSettings.getInstance().updateHelpdeskCriteria(siteShareSQL);

            // When there is no department, the union starts from the user branch, so the site
            // branch is always added exactly once.
            if (finalUnionQuery != null) {
                finalUnionQuery = new UnionQueryImpl(finalUnionQuery, siteShareSQL, false);
            } else {
                finalUnionQuery = new UnionQueryImpl(userShareSQL, siteShareSQL, false);
            }

            //Get the union of above query and All_Share_List. The result will have all the Share Ids and now filter it for "for_all"= "requester"
            SelectQuery allShareSQL = new SelectQueryImpl(Table.getTable("All_Share_List"));
            allShareSQL.addSelectColumn(Column.getColumn("All_Share_List", "SHAREID"));

            Criteria allShareCriteria = new Criteria(Column.getColumn("All_Share_List", "FOR_ALL"), "requester", QueryConstants.EQUAL);
            allShareSQL.setCriteria(allShareCriteria);

            MDHSettings.getInstance().updateHelpdeskCriteria(allShareSQL);

            finalUnionQuery = new UnionQueryImpl(finalUnionQuery, allShareSQL, false);
        }

        return finalUnionQuery;
    }

    /**
     * Checks that every ID is permitted and that all service-template requests share one template.
     * On failure it returns status "failure" with a message rather than throwing.
     */
    public JSONObject validateWOMerge(APIRequest apiRequest, ArrayList woIDs, boolean fromMergeRequest) throws Exception {
        JSONObject result = new JSONObject();
        JSONArray woJSONArray = new JSONArray();

        try {
            ArrayList permittedWoList = checkUserPermissionForList(woIDs);
            // Any ID the user may not access makes the whole merge unauthorised.
            if (permittedWoList.size() != woIDs.size()) {
                result.put("status", "failure");
                result.put("message", "unauthorised access");
                return result;
            }
        } catch (Exception e) {
            // A permission failure on the "id" input field means a bad ID and is reported as
            // "invalid request". Every other failure is reported as "trash request".
            if ((((SDPAPIException) e).getInputField() != null) && ("id".equals(((SDPAPIException) e).getInputField()))) {
                result.put("status", "failure");
                result.put("message", "invalid request");
                return result;
            } else {
                result.put("status", "failure");
                result.put("message", "trash request");
                return result;
            }
        }

        DataObject woObj = getWODataForMerge(null, woIDs.toArray(), fromMergeRequest);
        // The loaded DataObject is kept on the request for the merge itself, so it need not be
        // fetched again.
        if (fromMergeRequest) {
            apiRequest.setTransientValue("WO_MERGE_DO", woObj);
        }

        Iterator iter = woObj.getRows("WorkOrder");

        Long commonId = null;

        while (iter.hasNext()) {
            JSONObject woJSON = new JSONObject();
            Row woRow = (Row) iter.next();

            String woID = String.valueOf(woRow.get("WORKORDERID"));
            String woTitle = (String) woRow.get("TITLE");
            Boolean isService = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
            Long templateId = (Long) woRow.get("TEMPLATEID");

            // Only service-template rows are compared. The first one fixes commonId and every
            // later one must match it. For example, TEMPLATEID 5 and 5 pass, but 5 and 7 fail.
            // Plain requests never affect the check.
            if (isService) {
                if (commonId != null) {
                    if (!commonId.equals(templateId)) {
                        result.put("status", "failure");
                        result.put("message", "service template error");
                        return result;
                    }
                } else {
                    commonId = templateId;
                }
            }

            // For an actual merge the data array stays empty, because only the validation result
            // is needed.
            if (!fromMergeRequest) {
                woJSON.put("id", woID);
                woJSON.put("title", woTitle);
                woJSON.put("is_service_template", isService);

                woJSONArray.put(woJSON);
            }
        }

        result.put("status", "success");
        result.put("message", "success");
        result.put("data", woJSONArray);

        return result;
    }

    /**
     * Splits the current on-hold period at the moment of an SLA change. The open hold is closed
     * now and a new one opens at the same instant, so there is no gap in hold time. Errors are
     * logged, not thrown.
     */
    public void handleOnHoldTimeForSlaChange(Long woId, boolean isOverDue) {
        try {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RequestOnHold"));
            sq.addSelectColumn(Column.getColumn("RequestOnHold", "*"));

            // Open holds have ENDTIME 0. Sorting by HOLDID ascending makes getFirstRow return the
            // oldest open hold, and only that one is closed.
            SortColumn sc = new SortColumn(Column.getColumn("RequestOnHold", "HOLDID"), true);
            sq.addSortColumn(sc);

            Criteria reqHoldCr = new Criteria(Column.getColumn("RequestOnHold", "WORKORDERID"), woId, QueryConstants.EQUAL);
            reqHoldCr = reqHoldCr.and(new Criteria(Column.getColumn("RequestOnHold", "ENDTIME"), new Long(0), QueryConstants.EQUAL));
            sq.setCriteria(reqHoldCr);
            DataObject reqHoldDo = DataAccessUtil.getInstance().get(sq);
           
            if (!reqHoldDo.isEmpty()) {
                Long endTime = System.currentTimeMillis();
                Row reqHoldFirstRow = reqHoldDo.getFirstRow("RequestOnHold");
                reqHoldFirstRow.set("ENDTIME", new Long(endTime));
                reqHoldDo.updateRow(reqHoldFirstRow);
                ResourcesUtil.getInstance().update(reqHoldDo);

                Row reqHoldRow = new Row("RequestOnHold");
                reqHoldRow.set("WORKORDERID", woId);
                reqHoldRow.set("STARTTIME", endTime);
                // The new hold is flagged when the request was already overdue at the change.
                if (isOverDue) {
                    reqHoldRow.set("ISAFTEROVERDUE", Boolean.valueOf(true));
                }
                DataObject reqHoldDO = ResourcesUtil.getInstance().constructDataObject();
                reqHoldDO.addRow(reqHoldRow);
                ResourcesUtil.getInstance().add(reqHoldDO);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured while handling Request onhold details for SLA change : {0}", ex);
        }
    }

    /**
     * Returns the remote-session summary and recording rows linked to the work order's notes, or
     * null when there are no notes.
     */
    public DataObject getWebRemoteRecordedDO(Long woId) throws Exception {

        String rdsSummary = "RdsSummary";
        String rdpSessionRec = "RDPSessionRecordInfo";

        SelectQuery woNotes = new SelectQueryImpl(Table.getTable("Notes"));
        Join workorderNotesJoin = new Join("Notes", "WorkOrderNotes", new String[]{"NOTESID"}, new String[]{"NOTESID"}, Join.INNER_JOIN);
        woNotes.addJoin(workorderNotesJoin);
        woNotes.addSelectColumn(Column.getColumn("Notes", "*"));
        woNotes.addSelectColumn(Column.getColumn("WorkOrderNotes", "*"));

        Criteria c = new Criteria(Column.getColumn("WorkOrderNotes", "WORKORDERID"), woId, QueryConstants.EQUAL);
        woNotes.setCriteria(c);

        logger.log(Level.INFO, "Web Remote select Query ==> {0}", RelationalAPI.getInstance().getSelectSQL(woNotes));

        DataObject dObject = DataAccessUtil.getInstance().get(woNotes);

        if (dObject != null) {
            Iterator rows = dObject.getRows("Notes");
            Long[] notesId = new Long[dObject.size("Notes")];
            int i = 0;
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Long noteId = (Long) row.get("NOTESID");
                notesId[i] = noteId;
                i = i + 1;
            }

            // An empty IN list is never built. With no notes the method falls through to null.
            if (i > 0) {
                SelectQuery sq = new SelectQueryImpl(Table.getTable("WorkOrderNotesToRDSSummary"));
                sq.addSelectColumn(Column.getColumn("WorkOrderNotesToRDSSummary", "*"));

                c = new Criteria(Column.getColumn("WorkOrderNotesToRDSSummary", "NOTESID"), notesId, QueryConstants.IN);
                sq.setCriteria(c);

                String[] base = {"SUMMARYID"};
                String[] derived = {"SUMMARYID"};
                // Left joins keep note-to-summary mappings even when no summary or recording row
                // exists.
                sq.addJoin(new Join("WorkOrderNotesToRDSSummary", rdsSummary, base, derived, Join.LEFT_JOIN));
                sq.addSelectColumn(Column.getColumn(rdsSummary, "*"));

                String[] base_summaryid = {"SUMMARYID"};
                String[] derived_summaryid = {"SUMMARYID"};
                sq.addJoin(new Join("RdsSummary", rdpSessionRec, base_summaryid, derived_summaryid, Join.LEFT_JOIN));
                sq.addSelectColumn(Column.getColumn("RDPSessionRecordInfo", "*"));

                logger.log(Level.INFO, "Web Remote select Query ==> {0}", RelationalAPI.getInstance().getSelectSQL(sq));

                dObject = DataAccessUtil.getInstance().get(sq);
                logger.log(Level.INFO, "@@@@@@@@@@@@@@@@@@@@@@@@@@ Remote History DataObject - {0}", dObject);
                return dObject;
            }
        }
        return null;

    }

    /**
     * Appends each user's address to notificationDetails[addressType]. User IDs arrive as strings,
     * so a non-numeric entry throws NumberFormatException.
     */
    public void getAddressForUsers(ArrayList<String> usersList, String mode, JSONObject notificationDetails, String addressType) throws Exception {
        if (usersList != null && usersList.size() > 0) {
            for (int i = 0; i < usersList.size(); i++) {
                Long userId = Long.parseLong(usersList.get(i));
                if ("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userId))) {
                    // One requester among the users marks the whole notification as a reply. The
                    // flag is never reset for later technicians.
                    notificationDetails.put("notificationType", "reply");
                }
                appendUserAddress(userId, mode, notificationDetails, addressType);
            }
        }
    }

    /**
     * The address field holds comma-separated addresses. Nothing is appended when the user has no
     * contact info or the mode is neither "E-Mail" nor "SMS", and mode matching is case-sensitive.
     * The field is always written back, as "" if it was missing.
     */
    public void appendUserAddress(Long userId, String mode, JSONObject notificationDetails, String addressType) throws Exception {
        String toAddress = notificationDetails.optString(addressType);
        DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
        if (userDO.containsTable("AaaUserContactInfo")) {
            Long contID = (Long) userDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
            if (contID != null) {
                if (mode.equals("E-Mail")) {
                    String temp = (String) userDO.getFirstValue("AaaContactInfo", "EMAILID");
                    if (temp != null && !temp.trim().equals("")) {
                        // optString gives "" for a missing key, so the first address is stored
                        // without a leading comma. For example, "a@x" then "b@y" gives "a@x,b@y".
                        if (toAddress.trim().equals("")) {
                            toAddress = temp;
                        } else {
                            toAddress = toAddress + "," + temp;
                        }
                    }
                } else if (mode.equals("SMS")) {
                    String temp = (String) userDO.getFirstValue("SDUser", "SMSMAILID");

                    // With a configured SMS gateway, the mobile number replaces SMSMAILID. If the
                    // mobile number is null, nothing is appended.
                    if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {//To send SMS throughb ServicedeskPlus customers
                        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) (Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance());
                        if (sdpBridge.isSMSGatewayConfigured()) {
                            temp = (String) userDO.getFirstValue("AaaContactInfo", "MOBILE");
                            if (temp != null && !temp.equals("")) {
                                // Strips "(", ")", "+", "_", "-" and whitespace. For example, "+1
                                // (555) 123-4567" becomes "15551234567".
                                temp = temp.replaceAll("[()+_-]", "");
                                temp = temp.replaceAll("\\s", "");
                            }
                        }
                    }
                    if (temp != null && !temp.trim().equals("")) {
                        if (toAddress.trim().equals("")) {
                            toAddress = temp;
                        } else {
                            toAddress = toAddress + "," + temp;
                        }
                    }
                }
            }
        }
        notificationDetails.put(addressType, toAddress);
    }

    /**
     * Returns the USERID or TECHID values shared on the work order. A null woId gives an empty
     * list, and only "requesters" and "technicians" add a share-list join.
     */
    public List getSharedUsers(Long woId, String type) throws Exception {
        List usersList = new ArrayList();
        if (woId != null) {
            SelectQuery shareSQL = new SelectQueryImpl(Table.getTable("WO_Share_List"));
            String tableName = null;
            String columnName = null;

            if ("requesters".equals(type)) {
                tableName = "User_Share_List";
                columnName = "USERID";
                String[] shareID = {"SHAREID"};
                Join userShareJoin = new Join("WO_Share_List", "User_Share_List", shareID, shareID, Join.INNER_JOIN);
                shareSQL.addJoin(userShareJoin);
                shareSQL.addSelectColumn(Column.getColumn("User_Share_List", "*"));
            } else if ("technicians".equals(type)) {
                tableName = "Technician_Share_List";
                columnName = "TECHID";
                String[] shareID = {"SHAREID"};
                Join techShareJoin = new Join("WO_Share_List", "Technician_Share_List", shareID, shareID, Join.INNER_JOIN);
                shareSQL.addJoin(techShareJoin);
                shareSQL.addSelectColumn(Column.getColumn("Technician_Share_List", "*"));
            }
            shareSQL.addSelectColumn(Column.getColumn("WO_Share_List", "SHAREID"));
            shareSQL.addSelectColumn(Column.getColumn("WO_Share_List", "WORKORDERID"));

            Criteria woIDCriteria = new Criteria(Column.getColumn("WO_Share_List", "WORKORDERID"), woId, QueryConstants.EQUAL);
            shareSQL.setCriteria(woIDCriteria);
            DataObject shareDO = DataAccessUtil.getInstance().get(shareSQL);
            if ((shareDO != null) && shareDO.containsTable(tableName)) {
                Iterator<Row> userRows = shareDO.getRows(tableName);
                while (userRows.hasNext()) {
                    Row shareRow = userRows.next();
                    Long userId = (Long) shareRow.get(columnName);
                    usersList.add(userId);
                }
            }
        }
        return usersList;
    }

    /**
     * Resolves one placeholder into recipient addresses and user ids inside notificationDetails.
     * Each branch replaces "users" with its own list rather than merging, so each call must handle
     * exactly one placeholder. An unknown placeholder leaves notificationDetails untouched.
     */
    public void appendPlaceHolderAddress(String placeHolder, String mode, JSONObject notificationDetails, DataObject woDO, String addressType) throws Exception {
        String toAddress = notificationDetails.optString(addressType);
        Long woId = (Long) woDO.getFirstValue("WorkOrder", "WORKORDERID");
        // placeHoldersMap must be filled before the first call; each value is a String array of
        // table name then column name that holds the user id in woDO.
        if (placeHoldersMap.containsKey(placeHolder)) {
            String[] tableDetails = ((String[]) placeHoldersMap.get(placeHolder));
            if (woDO.containsTable(tableDetails[0])) {
                Long userId = (Long) woDO.getFirstValue(tableDetails[0], tableDetails[1]);
                appendUserAddress(userId, mode, notificationDetails, addressType);
                JSONArray userIds = new JSONArray();
                userIds.put(userId);
                notificationDetails.put("users", userIds);
                // Setting "reply" only when the resolved user is a requester keeps technician
                // recipients on the default notification type.
                if ("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userId))) {
                    notificationDetails.put("notificationType", "reply");
                }
            }
        } else if (("cc_users".equalsIgnoreCase(placeHolder)) && ("E-Mail".equalsIgnoreCase(mode))) {
            String cc_users = (String) woDO.getFirstValue("WorkOrderStates", "EMAIL_CC");
            if ((cc_users != null) && (!cc_users.trim().equals(""))) {
                // The CC list is joined after the addresses already present, separated by a comma.
                toAddress = toAddress + "," + cc_users;
                notificationDetails.put(addressType, toAddress);
                notificationDetails.put("notificationType", "reply");
            }
        } else if ("group_members".equalsIgnoreCase(placeHolder)) {
            logger.log(Level.FINE, "WODO in PlaceHolders {0}", woDO);
            if (woDO.containsTable("QueueDefinition")) {
                Long groupId = (Long) woDO.getFirstValue("QueueDefinition", "QUEUEID");
                Hashtable groupUsers = HdServiceDeskUtil.getInstance().getQueueTechnicians(groupId.toString());
                if ((groupUsers != null) && (groupUsers.size() > 0)) {
                    Iterator techIds = groupUsers.keySet().iterator();
                    JSONArray userIds = new JSONArray();
                    while (techIds.hasNext()) {
                        Long userId = (Long) techIds.next();
                        userIds.put(userId);
                        appendUserAddress(userId, mode, notificationDetails, addressType);
                    }
                    notificationDetails.put("users", userIds);
                }
            }
        } else if ("shared_requesters".equalsIgnoreCase(placeHolder)) {
            // The same list goes to getAddressForUsers as a copy and into "users" as the original,
            // so the two are separate objects.
            List sharedRequesters = getSharedUsers(woId, "requesters");
            getAddressForUsers(new ArrayList(sharedRequesters), mode, notificationDetails, addressType);
            notificationDetails.put("users", sharedRequesters);
            notificationDetails.put("notificationType", "reply");
        } else if ("shared_technicians".equalsIgnoreCase(placeHolder)) {
            List sharedTechnicians = getSharedUsers(woId, "technicians");
            getAddressForUsers(new ArrayList(sharedTechnicians), mode, notificationDetails, addressType);
            notificationDetails.put("users", sharedTechnicians);
        } else if ("task_owners".equalsIgnoreCase(placeHolder)) {
            List taskOwners = getRequestTaskOwners(woId);
            getAddressForUsers(new ArrayList(taskOwners), mode, notificationDetails, addressType);
            notificationDetails.put("users", taskOwners);
        } else if ("linked_to_request_owner".equalsIgnoreCase(placeHolder)) {
            // Only the single request this one is linked to is looked up; its owner is read from
            // the database, not from woDO.
            Long linkedWOId = (Long) woDO.getFirstValue("WorkOrderStates", "LINKEDWORKORDERID");
            if (linkedWOId != null) {
                Long linkedReqOwnerId = (Long) getRequestValue("WorkOrderStates", "OWNERID", linkedWOId, "WORKORDERID");
                if (linkedReqOwnerId != null) {
                    JSONArray userIds = new JSONArray();
                    userIds.put(linkedReqOwnerId);
                    notificationDetails.put("users", userIds);
                    appendUserAddress(linkedReqOwnerId, mode, notificationDetails, addressType);
                }
            }
        } else if ("linked_requests_owners".equalsIgnoreCase(placeHolder)) {
            Boolean hasLinkedRequest = (Boolean) woDO.getFirstValue("WorkOrderStates", "HASLINKEDREQUEST");
            // HASLINKEDREQUEST must be set in woDO; a null value throws on unboxing.
            if (hasLinkedRequest.booleanValue()) {
                List linkedRequestOwners = getLinkedRequestsOwners(woId);
                getAddressForUsers(new ArrayList(linkedRequestOwners), mode, notificationDetails, addressType);
                notificationDetails.put("users", linkedRequestOwners);
            }
        } else if ("dependent_requests_owners".equalsIgnoreCase(placeHolder)) {
            // HASDEPENDENCY must be set in woDO; a null value throws on unboxing.
            Boolean hasDependency = (Boolean) woDO.getFirstValue("WorkOrder", "HASDEPENDENCY");
            if (hasDependency.booleanValue()) {
                ArrayList dependsOnRequests = RequestDependencyUtil.getInstance().getDependsOnRequestIds(woId);
                if ((dependsOnRequests != null) && (dependsOnRequests.size() > 0)) {
                    Criteria dependetRequestsOwnerCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), dependsOnRequests.toArray(), 8);
                    dependetRequestsOwnerCriteria = dependetRequestsOwnerCriteria.and(new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null, 1));
                    DataObject dependentRequestsDO = DataAccessUtil.getInstance().get("WorkOrderStates", dependetRequestsOwnerCriteria);
                    if (dependentRequestsDO.containsTable("WorkOrderStates")) {
                        Iterator woIter = dependentRequestsDO.getRows("WorkOrderStates");
                        JSONArray userIds = new JSONArray();
                        while (woIter.hasNext()) {
                            Row wosRow = (Row) woIter.next();
                            Long ownerId = (Long) wosRow.get("OWNERID");
                            // Owners are still checked for null here, so a row without an owner is
                            // skipped, not added to "users".
                            if (ownerId != null) {
                                appendUserAddress(ownerId, mode, notificationDetails, addressType);
                                userIds.put(ownerId);
                            }
                        }
                        notificationDetails.put("users", userIds);
                    }
                }
            }
        }
    }

    /**
     * Returns the owners of all tasks attached to the request, one entry per task. A user owning
     * several tasks appears several times, and tasks without an owner are left out. Gives an empty
     * list when the request has no tasks.
     */
    public List getRequestTaskOwners(Long woId) throws Exception {
        List usersList = new ArrayList();
        SelectQueryImpl requestTaskSQL = new SelectQueryImpl(Table.getTable("TaskDetails"));
        requestTaskSQL.addSelectColumn(Column.getColumn("TaskDetails", "*"));
        requestTaskSQL.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "*"));
        Join taskJoin = new Join("TaskDetails", "WorkOrderToTaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, 2);
        requestTaskSQL.addJoin(taskJoin);
        Criteria woIdCriteria = new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), woId, 0);
        requestTaskSQL.setCriteria(woIdCriteria);
        DataObject tasksDO = DataAccessUtil.getInstance().get(requestTaskSQL);
        if (tasksDO.containsTable("TaskDetails")) {
            Iterator tasksIter = tasksDO.getRows("TaskDetails");
            while (tasksIter.hasNext()) {
                Row taskRow = (Row) tasksIter.next();
                Long ownerId = (Long) taskRow.get("OWNERID");
                if (ownerId != null) {
                    usersList.add(ownerId);
                }
            }
        }
        return usersList;
    }

    /**
     * Scopes the query to the currently logged-in user.
     */
    public SelectQuery applyRequestScoping(SelectQuery query) throws Exception {
        return applyRequestScoping(query, ServiceDeskUtil.getInstance().getUserId());
    }

    /**
     * Changes the passed query in place and returns it. The caller's criteria stay and are ANDed
     * with the role scope. A shared-request criteria only widens that scope with OR. When the role
     * scope is null, the query keeps only the added joins and the share criteria is not applied on
     * its own.
     */
    public SelectQuery applyRequestScoping(SelectQuery query, Long userID) throws Exception {
        query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
        query.addJoin(new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
        Criteria scopeCriteria = HdSelectQueryUtil.getInstance().getRestrictionRoleCriteria("WorkOrder", "WorkOrderStates", "WorkOrder_Queue", null, Boolean.valueOf(false), userID);
        Criteria shareCriteria = getInstance().getShareRequestCriteria(userID, "WorkOrder");
        if (scopeCriteria != null) {
            if (shareCriteria != null) {
                scopeCriteria = scopeCriteria.or(shareCriteria);
            }
            Criteria queryCriteria = query.getCriteria();
            queryCriteria = queryCriteria != null ? queryCriteria.and(scopeCriteria) : scopeCriteria;
            query.setCriteria(queryCriteria);
        }
        return query;
    }

    /**
     * Linked requests are those whose LINKEDWORKORDERID points at woId. Their owners are returned
     * one per request, nulls skipped, duplicates kept.
     */
    public List getLinkedRequestsOwners(Long woId) throws Exception {
        List usersList = new ArrayList();
        SelectQuery requestSQL = getBaseSelectQueryForRequest();
        requestSQL.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        requestSQL.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        requestSQL.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
        Criteria woCriteria = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), woId, 0);
        requestSQL.setCriteria(woCriteria);
        DataObject requestsDO = DataAccessUtil.getInstance().get(requestSQL);
        logger.log(Level.INFO, "LinkedRequestsDO : {0}", requestsDO);
        if (requestsDO.containsTable("WorkOrderStates")) {
            Iterator woIter = requestsDO.getRows("WorkOrderStates");
            while (woIter.hasNext()) {
                Row wosRow = (Row) woIter.next();
                Long ownerId = (Long) wosRow.get("OWNERID");
                if (ownerId != null) {
                    usersList.add(ownerId);
                }
            }
        }
        return usersList;
    }

    public DataObject addWorkOrderAccountMapping(WorkOrderForm form, DataObject woDO, String baseTableName, String mappingTableName, boolean isUpdate) throws Exception {
        return woDO;
    }

    public boolean isRequesterPOC(DataObject dataObject, Criteria criteria) throws Exception {
        return true;
    }

    public boolean checkUserCanViewRequestHistory() throws Exception {
        boolean canView = true;
        // History is hidden only when all four conditions hold; in every other case the user can
        // view it.
        if ((ServiceDeskUtil.isMSPOrSCP()) && (ServiceDeskUtil.IS_HIDE_REQ_HISTORY_FOR_REQUESTER_ENABLED) && (ServiceDeskUtil.getInstance().isLoggedInUserRequester()) && (!(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestHistory")))) {
            canView = false;
        }
        return canView;
    }

    /**
     * Sums the positive "timespent" values recorded for the group. For example entries "300000",
     * "0" and "-5" give 300000. Returns 0 when the group has no entries. When groupAssessDO is
     * null it is loaded for woId.
     */
    public Long getGroupWorkedTime(Long woId, Long groupId, DataObject groupAssessDO) throws Exception {
        Long groupWorkedTime = 0L;
        QueueUtil.getInstance().getQueueName(groupId);
        if (groupAssessDO == null) {
            groupAssessDO = WOAssessmentUtil.getInstance().getGroupAssessmentDataObject(woId);
        }
        LinkedHashMap<String, ArrayList<HashMap<String, String>>> groupInfo = WOAssessmentUtil.getInstance().getGroupIndividualMap(groupAssessDO);
        if ((groupInfo != null) && (groupInfo.containsKey(groupId.toString()))) {
            ArrayList<HashMap<String, String>> groupDetails = groupInfo.get(groupId.toString());
            for (int i = 0; i < groupDetails.size(); i++) {
                HashMap<String, String> groupTime = groupDetails.get(i);
                // A missing or non-numeric "timespent" value throws NumberFormatException.
                Long timeSpent = Long.parseLong(groupTime.get("timespent"));
                if (timeSpent > 0L) {
                    groupWorkedTime = groupWorkedTime + timeSpent;
                }
            }
        }
        return groupWorkedTime;
    }

    // Rebuilds the OLA tracking of every group the request has been assigned to under its SLA.
    public void recalculateRequestGroupInfo(DataObject woDO, DataObject historyDO) throws Exception {
        if ((woDO != null) && (woDO.containsTable("WorkOrder"))) {
            Long currentTime = System.currentTimeMillis();
            Long currentGroupId = woDO.containsTable("WorkOrder_Queue") ? (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID") : null;
            Long woId = (Long) woDO.getFirstValue("WorkOrder", "WORKORDERID");
            Long siteId = (Long) woDO.getFirstValue("WorkOrder", "SITEID");
            Long slaId = (Long) woDO.getFirstValue("WorkOrder", "SLAID");
            Boolean isCatalogTemplate = (Boolean) woDO.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE");
            Long olaNotConfiguredStatusId = HdServiceDeskUtil.getInstance().getOLAStatusId("Not Configured");
            Criteria woGroupInfoCrit = new Criteria(Column.getColumn("WO_Group_OLA_Info", "WORKORDERID"), woId, 0);
            // All stored OLA rows of the request are deleted, and woDO's OLA fields are reset to
            // no OLA, due time 0 and "Not Configured". They keep these values when there is no SLA
            // or no matching OLA.
            DataAccessUtil.getInstance().delete(woGroupInfoCrit);
            woDO.set("WorkOrder", "OLAID", null);
            woDO.set("WorkOrder", "OLA_DUETIME", Long.valueOf(0L));
            woDO.set("WorkOrderStates", "OLA_STATUS", olaNotConfiguredStatusId);
            if (slaId != null) {
                DataObject slaDO = null;
                Long olaStatus = null;
                // IS_CATALOG_TEMPLATE must be set when an SLA is present; a null value throws on
                // unboxing.
                if (isCatalogTemplate.booleanValue()) {
                    slaDO = getSLADOForServiceTemplate(slaId);
                } else {
                    slaDO = getSLADO(siteId);
                }
                new HashMap();
                ArrayList<Long> processedGroups = new ArrayList();
                Boolean isCurrentGroupProcessed = Boolean.valueOf(false);
                DataObject groupAssessDO = WOAssessmentUtil.getInstance().getGroupAssessmentDataObject(woId);
                DataObject groupInfoDO = DataAccessUtil.getInstance().constructDataObject();
                Row wosRow = woDO.getRow("WorkOrderStates");
                // Comparing the original STATUSID with the new one detects a move from a
                // non-pending status to a pending one. The original value must be present, or
                // equals throws.
                Long oldStatusId = (Long) wosRow.getOriginalValue("STATUSID");
                Long statusId = (Long) wosRow.get("STATUSID");
                Boolean isStatusChangedFromCompletedToPending = Boolean.valueOf(false);
                if ((!(oldStatusId.equals(statusId))) && (!(HdServiceDeskUtil.getInstance().getIsPending(oldStatusId))) && (HdServiceDeskUtil.getInstance().getIsPending(statusId))) {
                    isStatusChangedFromCompletedToPending = Boolean.valueOf(true);
                }
                if ((groupAssessDO.containsTable("WO_Group_Info")) && (slaDO.containsTable("OLADefinition"))) {
                    Iterator<Row> groupRowsIter = groupAssessDO.getRows("WO_Group_Info");
                    Boolean isCurrentGroup = Boolean.valueOf(false);
                    while (groupRowsIter.hasNext()) {
                        Row groupRow = groupRowsIter.next();
                        Long groupId = (Long) groupRow.get("GROUPID");
                        Long groupSiteId = HdServiceDeskUtil.getInstance().getSiteForGroup(groupId);
                        // A group is handled once even if it appears in several assessment rows.
                        // It is handled only when its site matches the request's site, with both
                        // null counting as a match.
                        if ((!(processedGroups.contains(groupId))) && (((siteId == null) && (groupSiteId == null)) || ((siteId != null) && (siteId.equals(groupSiteId))))) {
                            String groupName = QueueUtil.getInstance().getQueueName(groupId);
                            Criteria olaCriteria = new Criteria(Column.getColumn("OLADefinition", "SLAID"), slaId, 0);
                            olaCriteria = olaCriteria.and(new Criteria(Column.getColumn("OLADefinition", "GROUPNAME"), groupName, 0));
                            // The OLA is matched by the request's SLA and by the group's name, not
                            // by its id.
                            Row olaRow = slaDO.getRow("OLADefinition", olaCriteria);
                            if (olaRow != null) {
                                Long olaId = (Long) olaRow.get("OLAID");
                                // Only the group the request is assigned to now sets OLAID and
                                // OLA_DUETIME on the request. Past groups only get their tracking
                                // rebuilt.
                                isCurrentGroup = Boolean.valueOf(groupId.equals(currentGroupId));
                                Long ola_dueTime = WorkOrderTimerUtil.getInstance().updateRequestOLAInfo(woId, woDO, olaId, groupId, currentTime, groupInfoDO, groupAssessDO, isCurrentGroup, historyDO, isStatusChangedFromCompletedToPending);
                                if (isCurrentGroup.booleanValue()) {
                                    isCurrentGroupProcessed = Boolean.valueOf(true);
                                    woDO.set("WorkOrder", "OLAID", olaId);
                                    woDO.set("WorkOrder", "OLA_DUETIME", ola_dueTime);
                                }
                                olaStatus = (Long) woDO.getFirstValue("WorkOrderStates", "OLA_STATUS");
                                // Only a null or "Not Configured" status is moved to "Not
                                // Violated", so a status already set during this loop is kept.
                                if ((olaStatus == null) || (olaStatus.equals(olaNotConfiguredStatusId))) {
                                    woDO.set("WorkOrderStates", "OLA_STATUS", HdServiceDeskUtil.getInstance().getOLAStatusId("Not Violated"));
                                }
                            }
                            // The group is marked processed even when no OLA matched, so later
                            // rows for it are skipped.
                            processedGroups.add(groupId);
                        }
                    }
                }
                // The current group can be missing from the assessment rows or have a different
                // site. It still gets its OLA applied here as the current group.
                if ((!(isCurrentGroupProcessed.booleanValue())) && (currentGroupId != null)) {
                    String groupName = QueueUtil.getInstance().getQueueName(currentGroupId);
                    Criteria olaCriteria = new Criteria(Column.getColumn("OLADefinition", "SLAID"), slaId, 0);
                    olaCriteria = olaCriteria.and(new Criteria(Column.getColumn("OLADefinition", "GROUPNAME"), groupName, 0));
                    Row olaRow = slaDO.getRow("OLADefinition", olaCriteria);
                    if (olaRow != null) {
                        Long olaId = (Long) olaRow.get("OLAID");
                        Long ola_dueTime = WorkOrderTimerUtil.getInstance().updateRequestOLAInfo(woId, woDO, olaId, currentGroupId, currentTime, groupInfoDO, groupAssessDO, Boolean.valueOf(true), historyDO, isStatusChangedFromCompletedToPending);
                        woDO.set("WorkOrder", "OLAID", olaId);
                        woDO.set("WorkOrder", "OLA_DUETIME", ola_dueTime);
                    }
                }
            }
        }
    }

    /**
     * Refreshes the stored OLA row of one group with its summed worked time. It marks the OLA
     * violated the first time that time exceeds the allowed time. Does nothing when no row exists
     * for the request and queue.
     */
    public void updateGroupTimeSpent(DataObject woDO, Long groupId, Boolean isCurrentGroup) throws Exception {
        Long woId = (Long) woDO.getFirstValue("WorkOrder", "WORKORDERID");
        SelectQuery woGroupOLAInfoQry = new SelectQueryImpl(Table.getTable("WO_Group_OLA_Info"));
        woGroupOLAInfoQry.addSelectColumn(Column.getColumn("WO_Group_OLA_Info", "*"));
        Criteria groupInfoCriteria = new Criteria(Column.getColumn("WO_Group_OLA_Info", "WORKORDERID"), woId, 0);
        groupInfoCriteria = groupInfoCriteria.and(new Criteria(Column.getColumn("WO_Group_OLA_Info", "QUEUEID"), groupId, 0));
        woGroupOLAInfoQry.setCriteria(groupInfoCriteria);
        DataObject woGroupOLAInfoDO = DataAccessUtil.getInstance().get(woGroupOLAInfoQry);
        if (woGroupOLAInfoDO.containsTable("WO_Group_OLA_Info")) {
            // Only the first row is used; one row per request and queue is expected.
            Row woGroupOLAInfoRow = woGroupOLAInfoDO.getRow("WO_Group_OLA_Info");
            Long assignedTime = (Long) woGroupOLAInfoRow.get("ASSIGNED_TIME");
            Long allowedTime = (Long) woGroupOLAInfoRow.get("ALLOWED_TIME");
            Boolean isAlreadyViolated = (Boolean) woGroupOLAInfoRow.get("IS_VIOLATED");
            Long groupWorkedTime = getGroupWorkedTime(woId, groupId, null);
            woGroupOLAInfoRow.set("TIMESPENT", groupWorkedTime);
            woGroupOLAInfoRow.set("IS_CURRENT_GROUP", isCurrentGroup);
            // COMPLETED_TIME is set to now on every call, not just the first.
            woGroupOLAInfoRow.set("COMPLETED_TIME", Long.valueOf(System.currentTimeMillis()));
            // The limit is strict and fires only once. For example allowed 3600000 and worked
            // 3600001 marks a violation, while a later call on an already violated row adds no
            // second history entry.
            if ((allowedTime < groupWorkedTime) && (!(isAlreadyViolated.booleanValue()))) {
                woGroupOLAInfoRow.set("IS_VIOLATED", Boolean.valueOf(true));
                woDO.set("WorkOrderStates", "OLA_STATUS", HdServiceDeskUtil.getInstance().getOLAStatusId("Violated"));
                Row historyRow = getInstance().createHistoryRow(woId, ServiceDeskUtil.getInstance().getSystemUser(), "OLA_VIOLATION");
                historyRow.set("DESCRIPTION", QueueUtil.getInstance().getQueueName(groupId));
                // The history row is added to the same DataObject, so it is written by the single
                // update below together with the OLA row.
                woGroupOLAInfoDO.addRow(historyRow);
            }
            woGroupOLAInfoDO.updateRow(woGroupOLAInfoRow);
            DataAccessUtil.getInstance().update(woGroupOLAInfoDO);
        }
    }

	/**
	 * Builds one map per active escalation of the given SLA type, holding "id" and
	 * "escalationTime". Escalation IDs already in existingEscalations are skipped, so one
	 * escalation is never queued twice for the same request. A null existingEscalations means none
	 * are excluded.
	 */
	public ArrayList calculateEscalationsBySLA(Long slaId, Long dueByTime, Long siteId, String slaType, Boolean isCatalogRequest, ArrayList existingEscalations, Boolean isOpenedFromClosed)
			throws Exception
	{
		ArrayList escalations = new ArrayList();
		HashMap escalationMap = null;
		if(existingEscalations == null){
			existingEscalations = new ArrayList();
		}
		// isCatalogRequest is unboxed here, so it must not be null.
		HashMap slaDetails = WorkOrderTimerUtil.getInstance().getSLADetails(slaId, siteId, slaType,null, isCatalogRequest.booleanValue());
		boolean isOverRideOH = false;
		boolean isOverRideHolidays = false;
		boolean isOverRideWeekends = false;
		boolean is_fr_enabled = false;
		if(slaDetails != null)
		{
			// When slaDetails is present, all three flags must be in it, because a missing key
			// fails the unboxing. When slaDetails is null, all three overrides stay false.
			isOverRideOH = (Boolean) slaDetails.get("IS24HourSLA");
			isOverRideHolidays = (Boolean) slaDetails.get("ISHolidayEnableSLA");
			isOverRideWeekends = (Boolean) slaDetails.get("ISWeekendEnableSLA");

		}
		Iterator escItr = getEscalations(slaId, slaType).iterator();
		while(escItr.hasNext())
		{
			HashMap escalation = (HashMap)escItr.next();
			Long id = (Long) escalation.get("id");
			Long level = (Long) escalation.get("level");
			Long days = (Long) escalation.get("days");
			Long hours = (Long) escalation.get("hours");
			Long minutes = (Long) escalation.get("minutes");
			Long escTime = null;
			// existingEscalations holds ESCALATIONID values, as returned by
			// getExistingRequestSLAEscalations, so the lookup compares Long IDs.
			if(!existingEscalations.contains(id)){
				escTime = SLAUtil.getInstance().findTime(dueByTime, days, hours, minutes, siteId, Boolean.valueOf(isOverRideOH), Boolean.valueOf(isOverRideHolidays), Boolean.valueOf(isOverRideWeekends));
				// For a request reopened from closed, an escalation time already in the past is
				// dropped, so only future times are queued. findTime must not return null, since
				// escTime is unboxed in the comparison.
				if(isOpenedFromClosed && escTime < System.currentTimeMillis()){
					continue;
				}
				escalationMap = new HashMap();
				escalationMap.put("id", id);
				escalationMap.put("escalationTime", escTime);
				escalations.add(escalationMap);
			}
		}
		return escalations;
	}

	/**
	 * Reads the SLAEscalation rows matching both this SLA and this escalation type, and keeps only
	 * the rows whose STATUS is true. STATUS is unboxed, so a null there throws. No sort is
	 * applied, so the result follows the row order of the data object.
	 */
	public ArrayList getEscalations(Long slaId, String slaType) throws Exception{
		ArrayList<HashMap> escalationsList = new ArrayList<>();
		HashMap escalation = null;
		DataObject slaEscalationDO = HdServiceDeskUtil.getInstance().getSLAEscalationDO();
		Criteria escCriteria = new Criteria(Column.getColumn("SLAEscalation", "SLAID"), slaId, 0);
		escCriteria = escCriteria.and(new Criteria(Column.getColumn("SLAEscalation", "ESCALATION_TYPE"), slaType, 0));
		Iterator<Row> rowItr = slaEscalationDO.getRows("SLAEscalation",escCriteria);
		while(rowItr != null && rowItr.hasNext()){
			Row escRow = rowItr.next();
			Boolean status =(Boolean) escRow.get("STATUS");
			if(status){
				escalation = new HashMap<>();
				escalation.put("id", escRow.get("ESCALATIONID"));
				escalation.put("level", escRow.get("LEVEL"));
				escalation.put("days", escRow.get("ESCAFTERDAYS"));
				escalation.put("hours", escRow.get("ESCAFTERHOURS"));
				escalation.put("minutes", escRow.get("ESCAFTERMINUTES"));
				escalationsList.add(escalation);
			}
		}	
		return escalationsList;
	}

	/**
	 * A null slaId leaves the request's escalations untouched. A due time of null or -1 means that
	 * SLA clock has no due time, so no escalations are computed for it. isAddOperation,
	 * excludeSentEscalations and isOpenedFromClosed are unboxed and must not be null.
	 */
	public void populateRequestEscalations(Long woID, Long slaId, Long dueByTime,
			Long frDueByTime, Long siteId, Boolean isServiceRequest,
			Boolean excludeSentEscalations, Boolean isAddOperation, Boolean isOpenedFromClosed) throws Exception {
		logger.log(Level.FINE, "Inside populateRequestEscalations method");
		if(slaId == null){
			return;
		}
		ArrayList dueTimeEscalations = null;
		ArrayList frDueByTimeEscalations = null;
		ArrayList existingEscalations = null;
		if(!isAddOperation){
			// Clearing runs before the existing IDs are read, so the exclusion list reflects only
			// what remains after clearing.
			clearRequestEscalations(woID, excludeSentEscalations);
			if(excludeSentEscalations){
				existingEscalations = getExistingRequestSLAEscalations(woID);
			}
		}
		if(dueByTime != null && !dueByTime.equals(-1L)){
			dueTimeEscalations = calculateEscalationsBySLA(slaId,dueByTime,siteId,"SLA",isServiceRequest, existingEscalations,isOpenedFromClosed);
		}
		if(frDueByTime != null && !frDueByTime.equals(-1L)){
			frDueByTimeEscalations = calculateEscalationsBySLA(slaId,frDueByTime,siteId,"FR_SLA",isServiceRequest, existingEscalations,isOpenedFromClosed);
		}
		// First-response escalations are stored before resolution escalations. Each set goes in
		// its own call, keyed by woID.
		if(frDueByTimeEscalations != null && !frDueByTimeEscalations.isEmpty()){
			HashMap escMap = new HashMap();
			escMap.put(woID, frDueByTimeEscalations);
			SLAUtil.getInstance().populateEscalations(escMap,"Request");
		}
		if(dueTimeEscalations != null && !dueTimeEscalations.isEmpty()){
			HashMap escMap = new HashMap();
			escMap.put(woID, dueTimeEscalations);
			SLAUtil.getInstance().populateEscalations(escMap,"Request");
		}
	}

	/**
	 * Returns the ESCALATIONID of every escalation recorded for the request, or an empty list when
	 * there are none.
	 */
	public ArrayList getExistingRequestSLAEscalations(Long woId) throws Exception{
		ArrayList existingEscalations = new ArrayList();
		SelectQuery requestSLAEscQuery = new SelectQueryImpl(Table.getTable("RequestSLAEscalations"));
		requestSLAEscQuery.setCriteria(new Criteria(Column.getColumn("RequestSLAEscalations", "ITEMID"), woId, 0));
		requestSLAEscQuery.addSelectColumn(Column.getColumn("RequestSLAEscalations", "*"));
		DataObject requestSLAEscDO = DataAccessUtil.getInstance().get(requestSLAEscQuery);
		if(requestSLAEscDO.containsTable("RequestSLAEscalations")){
			Iterator<Row> reqSLAEscIter = requestSLAEscDO.getRows("RequestSLAEscalations");
			while(reqSLAEscIter.hasNext()){
				Row reqEscRow = reqSLAEscIter.next();
				Long escalationId = (Long) reqEscRow.get("ESCALATIONID");
				existingEscalations.add(escalationId);
			}
		}
		return existingEscalations;
	}

	public DataObject getRequestSLAEscalationsDO(Long woId) throws Exception{
		SelectQuery requestSLAEscQuery = new SelectQueryImpl(Table.getTable("RequestSLAEscalations"));
		Join slaEscJoin =  new Join("RequestSLAEscalations", "SLAEscalation", new String[]{"ESCALATIONID"}, new String[]{"ESCALATIONID"}, 1);
		requestSLAEscQuery.addJoin(slaEscJoin);
		requestSLAEscQuery.setCriteria(new Criteria(Column.getColumn("RequestSLAEscalations", "ITEMID"), woId, 0));
		requestSLAEscQuery.addSelectColumn(Column.getColumn("RequestSLAEscalations", "*"));
		requestSLAEscQuery.addSelectColumn(Column.getColumn("SLAEscalation", "*"));
		// Rows come back ordered by escalation LEVEL, lowest first.
		requestSLAEscQuery.addSortColumn(new SortColumn(Column.getColumn("SLAEscalation", "LEVEL"), true));
		DataObject reqSLAEscDO = DataAccessUtil.getInstance().get(requestSLAEscQuery);
		return reqSLAEscDO;
	}

	/**
	 * Returns null, not an empty data object, when woId is null.
	 */
	public DataObject getRequestOLADetailsDO(Long woId) throws Exception{
		if(woId != null){
			SelectQuery sql = new SelectQueryImpl(Table.getTable("WO_Group_OLA_Info"));
			sql.addSelectColumn(Column.getColumn("WO_Group_OLA_Info", "*"));
			Join j1 = new Join("WO_Group_OLA_Info","WorkOrder",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"}, 1);
			sql.addJoin(j1);
			Join j2 = new Join("WO_Group_OLA_Info","QueueDefinition",new String[]{"QUEUEID"},new String[]{"QUEUEID"}, 1);
			sql.addJoin(j2);
			sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
			sql.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
			sql.setCriteria(new Criteria(Column.getColumn("WO_Group_OLA_Info", "WORKORDERID"), woId, 0));
			DataObject olaDO = DataAccessUtil.getInstance().get(sql);
			return olaDO;
		}
		return null;
	}

	public void clearRequestEscalations(Long woId, Boolean excludeAlreadySent) throws Exception {
		ArrayList woList = new ArrayList();
		woList.add(woId);
		SLAUtil.getInstance().clearEscalationsInPipeleine(woList, "Request",excludeAlreadySent);
	}

	
	/**
	 * Loads a work order with its states, dynamic field tables, resolution, resolver, queue and
	 * description rows. A null criteria leaves the query unfiltered. Failures are only printed. If
	 * the data object was built before the failure, the caller gets that empty object; otherwise
	 * the caller gets null.
	 */
	public DataObject getForWorkOrderPersonality(Criteria cri)
  {
    DataObject dObject = null;
    try {
      dObject = ResourcesUtil.getInstance().constructDataObject();
      // Field table names are resolved from MDHSettings on every call instead of being fixed
      // names.
      String woFields = MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields");
      String scFields = MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields");

      SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
      query.addSelectColumn(Column.getColumn("WorkOrder", "*"));
      query.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
      query.addSelectColumn(Column.getColumn(woFields, "*"));
      query.addSelectColumn(Column.getColumn("RequestResolution", "*"));
      query.addSelectColumn(Column.getColumn("RequestResolver", "*"));
      query.addSelectColumn(Column.getColumn("WorkOrder_Queue", "*"));
      query.addSelectColumn(Column.getColumn("WorkOrderToDescription", "*"));
      query.addSelectColumn(Column.getColumn(scFields, "*"));

      String[] WORKORDERID = { "WORKORDERID" };
      String[] REQUESTID = { "REQUESTID" };
      Join joinObj = new Join("WorkOrder", "WorkOrderStates", WORKORDERID, WORKORDERID, 2);
      query.addJoin(joinObj);
      joinObj = new Join("WorkOrder", woFields, WORKORDERID, WORKORDERID, 1);
      query.addJoin(joinObj);
      // RequestResolution and RequestResolver are keyed by REQUESTID, which holds the WORKORDERID
      // value.
      joinObj = new Join("WorkOrder", "RequestResolution", WORKORDERID, REQUESTID, 1);
      query.addJoin(joinObj);
      joinObj = new Join("WorkOrder", "RequestResolver", WORKORDERID, REQUESTID, 1);
      query.addJoin(joinObj);
      joinObj = new Join("WorkOrder", "WorkOrder_Queue", WORKORDERID, WORKORDERID, 1);
      query.addJoin(joinObj);
      joinObj = new Join("WorkOrder", "WorkOrderToDescription", WORKORDERID, WORKORDERID, 1);
      query.addJoin(joinObj);
      joinObj = new Join("WorkOrder", scFields, WORKORDERID, WORKORDERID, 1);
      query.addJoin(joinObj);

      if(cri != null) {
        query.setCriteria(cri);
      }
      dObject = ResourcesUtil.getInstance().get(query);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return dObject;
  }

	
	public Hashtable getOrgRoleUserIncludedMap(Long escToID,String mode,Long woID,Hashtable hash) throws Exception
	{
	
		
		return hash;
		
	}

	
	public void handleChangeProduct(DataObject woDo) throws Exception
	{
		
	}

  public boolean shareRequestToRequester() throws Exception
  {
    return true;
  }

  
	
	public SelectQuery getRequestersWOSqi(Long [] requesterIds) throws Exception
	{
		SelectQueryImpl sqi=new SelectQueryImpl(Table.getTable("WorkOrder"));
		Criteria crit=new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"),requesterIds,8);
		sqi.setCriteria(crit);
		sqi.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		sqi.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
		sqi.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
		sqi.addSelectColumn(Column.getColumn("WorkOrder", "DEPTID"));
		sqi.addSelectColumn(Column.getColumn("WorkOrder", "SITEID"));
		sqi.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
		
		return sqi;
	}

	
	public DataObject getRequestersWO(Long [] requesterIds) throws Exception
	{
		SelectQuery sqi=getRequestersWOSqi(requesterIds);
		return DataAccessUtil.getInstance().get(sqi);
	}

	
	public void handleWorklogMetaForChangingRequestType(Long workorderId,Long oldServiceId,boolean isWoToSC) throws Exception
	{
		
	}

	
	protected boolean checkUserAccessPermissionForManagerRole(Long woID,DataObject personalityDO,Long userID,Integer mRole) throws Exception
	{
		return false;
	}

	
	protected void updateValuesForAccountFilterInRequest(Long userID, HashMap values) throws Exception {
	}

	
	/**
	 * Deletes the files in the request's inline image folder and then in its Resolution subfolder,
	 * removing each folder only when it is empty afterwards. Resolution lives inside the main
	 * folder and is handled second, so while Resolution still exists, the main folder is not empty
	 * at its check and is kept. Errors, including a null requestID, are logged and not rethrown.
	 */
	public void deleteWOInlineImgs(Long requestID) throws Exception {
		try {
			String inlineFolder = SDDataManager.getInstance().getRootDir() + File.separator+"inlineimages"+File.separator+"WorkOrder"+File.separator+requestID.toString();
			File file = new File(inlineFolder);
			if(file.isDirectory()) {
				String[] files = file.list();
				for(String temp : files) {
					File inlineImg =  new File(file, temp);
					if(inlineImg.exists()) {
						inlineImg.delete();
					}
				}
				if(file.list().length == 0) {
					file.delete();
				}
			}
			inlineFolder = inlineFolder + File.separator+"Resolution";
			file = new File(inlineFolder);
			if(file.isDirectory()) {
				String[] files = file.list();
				for(String temp : files) {
					File inlineImg =  new File(file, temp);
					if(inlineImg.exists()) {
						inlineImg.delete();
					}
				}
				if(file.list().length == 0) {
					file.delete();
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Error occurred while deleting inline images for WorkOrderId : {0}", new Object[]{requestID});
			e.printStackTrace();
		}
		
	}

	/**
	 * An empty or null module falls back to "Request". Directory traversal characters are stripped
	 * before the module becomes part of the path. A null isArchive throws inside the try, so it is
	 * only logged.
	 */
	public void deleteHistoryDiffFiles(Long woID, Boolean isArchive, String module) throws Exception
	{
		try{
			if(module == null || module.equals("")){
				module = "Request";
			}
			module = SecurityUtil.getInstance().removeDirectoryTraversalChars(module);
			String rootDir = ServiceDeskUtil.getInstance().getAttachmentPath();
			String fileRange = AttachmentUtil.getInstance().getFolderNameForID(woID);
			String portalBasedPath = ServiceDeskUtil.getInstance().getPortalBasedPath();
			String targetFolderPath =  null;
			if(isArchive){
				// portalBasedPath is joined straight onto "arcHistory" or "History" with no
				// separator added between them.
				targetFolderPath =  rootDir +File.separator + "archive" + File.separator + portalBasedPath + "arcHistory" + File.separator+module+File.separator+fileRange+File.separator+woID;
			}else{
				targetFolderPath =  rootDir +File.separator + "fileAttachments" + File.separator + portalBasedPath + "History" + File.separator+module+File.separator+fileRange+File.separator+woID;
			}
			File file = new File(targetFolderPath);
			// Only the files directly inside the folder are deleted. If the folder holds a
			// subfolder, the folder stays because it is not empty.
			if(file.isDirectory()) {
				String[] files = file.list();
				for(String temp : files) {
					File diffFile =  new File(file, temp);
					if(diffFile.exists()) {
						diffFile.delete();
					}
				}
				if(file.list().length == 0) {
					file.delete();
				}
			}
		}catch(Exception e)
		{
			logger.log(Level.INFO, "Exception while deleting historyDiff files : {0}", new Object[]{woID});
			e.printStackTrace();
		}
	}

	
	/**
	 * Only technicians receive filters. The two group filters are left out when access to
	 * SDP_REQUEST is restricted and the user also holds the ViewScopedReq role.
	 */
	public JSONArray getActivityFilters() throws Exception
	{
		Long userId = HdServiceDeskUtil.getInstance().getUserId();
		SDResourceBundle bnd = new SDResourceBundle(userId);
		JSONArray viewList = new JSONArray();
		
		if("Technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())){
			viewList.put(new JSONObject().put("id", "my_pending").put("display_name", bnd.getString("sdp.requests.viewrequest.mypending")));
			if(!(ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq"))) {
				viewList.put(new JSONObject().put("id", "my_group_pending").put("display_name", bnd.getString("sdp.requests.viewrequest.mypendinggroup")));
				viewList.put(new JSONObject().put("id", "my_pending_group_unassigned").put("display_name", bnd.getString("sdp.requests.viewrequest.mypendinggroupunassigned")));
			}
		}
		return viewList;
	}

	
	protected void updateOtherDefaultValues(DataObject woDO, Row rtfRow) throws Exception
	{
		
	}

    
    public void modifyWODOForAdd(DataObject woDO) throws Exception
    {
    	
    }

    /**
     * Returns the first WorkOrderStates row of the work order, or null when it has none.
     */
    public Row getWorkOrderStatesRow(Long workorderId) throws Exception
    {
    	SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
		sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));

		Criteria cri = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), workorderId, 0);
		sqi.setCriteria(cri);

		DataObject dobj = DataAccessUtil.getInstance().get(sqi);
		if (dobj.containsTable("WorkOrderStates")) {
			return dobj.getFirstRow("WorkOrderStates");
		}
		return null;
    }

    
    /**
     * Deletes through the bulk task API every template task of the request whose status is not one
     * of the completed statuses. Completed tasks are kept.
     */
    public void deletePendingRequestTasks(Long woId) throws Exception
    {
    	SelectQuery sql = new SelectQueryImpl(new Table("WO_Template_Tasks"));
        sql.addJoin(new Join("WO_Template_Tasks", "TaskDetails", new String[] { "TASKID" }, new String[] { "TASKID" }, 2));
        sql.addSelectColumn(Column.getColumn("WO_Template_Tasks", "*"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "STATUSID"));
       
        Criteria crit = new Criteria(Column.getColumn("WO_Template_Tasks", "WORKORDERID"), woId, 0);
        sql.setCriteria(crit);
        DataObject dobj = DataAccessUtil.getInstance().get(sql);
        if(!dobj.isEmpty())
        {
        	ArrayList completedStatusIds = StatusUtil.getInstance().getCompletedStatusIDs();
        	Iterator iter = dobj.getRows("TaskDetails");
        	ArrayList<Long> taskIDsToBeDeleted = new ArrayList<>();
        	 while(iter.hasNext())
        	 {
        		 Row taskRow = (Row)iter.next();
        		 if(!completedStatusIds.contains(taskRow.get("STATUSID")))
        		 {
        			 taskIDsToBeDeleted.add((Long) taskRow.get("TASKID"));
        		 }
        	 }
        	 InternalAPICallDetail.InternalAPICallBuilder.getBuilderForBulkAPI("requests/"+woId+"/tasks", EntityOperation.DELETE, taskIDsToBeDeleted.toArray(new Long[0]), null).buildAndInvoke();
        }
    }

    
    /**
     * Returns true when a requester checks their own ID. It also returns true when the requester
     * is someone else, on-behalf-of is enabled, and the on_behalf_of allowed values for userid are
     * not empty. Every other user type gets false.
     */
    public boolean validateAssociatedAssetsForRequester(Long userid) throws Exception {
    	Long loggedInUserID = HdServiceDeskUtil.getInstance().getUserId();
		String userType = ServiceDeskUtil.getInstance().getUserType();
		boolean isRequester = "Requester".equals(userType);
		if(isRequester && loggedInUserID.equals(userid)) {
			return true;
		}else {
			String isOboEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_BEHALF_OF_USERFIELD", "RequesterFeatures");
			// The config value must be exactly "true"; any other casing counts as disabled.
			if("true".equals(isOboEnabled) && isRequester) {
				APIRequest oboAllowedValuesRequest = SDPAPIUtil.invokeConvenienceOperation("user", userid, "/requests/on_behalf_of", EntityOperation.GET, null, userid, "allowed_values", null, false, false,false,false,null,false);
				JSONObject oboAllowedValues = ((AllowedValues)oboAllowedValuesRequest.result.er).getAllowedValuesAsJSON();
				if(!JSONObject.NULL.equals(oboAllowedValues) && oboAllowedValues.has("on_behalf_of")) {
					JSONArray oboArr = oboAllowedValues.optJSONArray("on_behalf_of");
					if(oboArr != null && oboArr.length() > 0) {
						return true;
					}
				}
		    }
		}
		return false;
    }

    
    /**
     * Returns the configured limit only when it lies in 1 to 10. An out-of-range value such as
     * "15", an unparsable value such as "abc", or a failed lookup all give 1, while "7" gives 7.
     */
    public int getTimeLimitForDeletingTrashedRequests() {
    	int limit=1;
		try {
			 limit=Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("DELETION_TIME_LIMIT", "TRASHED_REQUEST"));
			 if(limit < 1 || limit>10){
				 limit=1;
			 }
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Exception while fetching time limit for deleting trashed request So default value 1 is returned. : {0}", e);
			e.printStackTrace();
		}
    	 return limit;
    }

	public boolean validateAllowedRequesterForUser(Long requesterID) throws Exception
	{
		Long loggedInUserID = HdServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		// A user may always pick themselves as requester without the API lookup.
		if(loggedInUserID.equals(requesterID)){
			return true;
		}
		// Any other requester is allowed only if a user GET for that ID, made as the caller,
		// returns data.
		APIRequest requesterAllowedValues = SDPAPIUtil.invokeAPICall("user", requesterID, EntityOperation.GET, null, null,false,null);
		return (requesterAllowedValues.er.getData() != null);
	}

	/**
	 * Encodes auth as given for the Basic scheme, so it must already be "user:password"; Base64 is
	 * computed once and reused for every attachment.
	 */
	public String SendAttachmentsToThirdParty(String auth,String attachments_url,Long reqId) throws Exception {
		boolean fileSent;
		String filesSentMessage = "Jira Attachments Status: ", filesNotSent ="", filesSent = "";

		byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(StandardCharsets.UTF_8));

		JSONObject requestJSON = SDPAPIUtil.invokeGetAPI("request", reqId, null, null, false, false, false, null).result.getResultJSON(EntityOperation.GET).getJSONObject("request");
		JSONArray attachments =  requestJSON.getJSONArray("attachments");
		int noOfAttachments = attachments.length();

		for (int i = 0; i < noOfAttachments; i++)
		{
			fileSent = false;
			String fileName = attachments.getJSONObject(i).getString("name");
			File filePath = AttachmentAPIUtil.getInstance().getUploadedTmpFile(attachments.getJSONObject(i).getLong("id"));

			try
			{
				fileSent = CommonUtil.getInstance().sendPostMultiPartData(attachments_url, filePath.toString(),
					"Basic " + new String(encodedAuth), true);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Runs whether the upload succeeds, fails or throws, so no temp copy outlives its
				// own iteration.
				AttachmentAPIUtil.getInstance().deleteTmpFile(filePath);
			}

			if (fileSent)
			{
				filesSent = filesSent + fileName + ", ";
			}
			else
			{
				filesNotSent = filesNotSent + fileName + ", ";
			}
		}

		// With no attachments, both lists stay empty and only the status prefix is returned.
		if(filesSent.length()>0)
		{
			// Drops the trailing ", " left by the loop, e.g. "a.txt, b.png, " becomes "a.txt,
			// b.png".
			filesSent = filesSent.substring(0,filesSent.length()-2);
			filesSentMessage = filesSentMessage + "Attachments has been sent to JIRA : (" + filesSent + ")";
		}

		if(filesNotSent.length()>0)
		{
			filesNotSent = filesNotSent.substring(0,filesNotSent.length()-2);
			filesSentMessage = filesSentMessage + "Failed Attachments : " + filesNotSent;
		}

		logger.log(Level.INFO, "filesSentMessage: {0}", filesSentMessage);

		return filesSentMessage;
	}

	public boolean getAssignTechIfApprovedValue(Long requestId, Long templateId, Long requesterID, Row templateRow) throws Exception {
		// The IDs passed in are not used; the value comes only from the template row.
		return (boolean) templateRow.getBoolean("ASSIGNTECHIFAPPROVED");
	}

	public void validateLinkRequestsForMSP(Long parentId,ArrayList<Long> linkedRequestIDs)throws Exception{
		
	}

	public DataObject getWODataForMerge(Long parentRequestID, Object[] woIDs,boolean fromMergeRequest)throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "TEMPLATEID"));
		Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woIDs, 8);
		if(fromMergeRequest){
			sql.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
			sql.addSelectColumn(Column.getColumn("WorkOrder", "CREATEDTIME"));
			sql.addSelectColumn(Column.getColumn("WorkOrder_Recipients", "*"));
			sql.addJoin(new Join("WorkOrder", "WorkOrder_Recipients", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, 1));
			sql.addSelectColumn(Column.getColumn("WorkOrderAttachment", "*"));
			sql.addJoin(new Join("WorkOrder", "WorkOrderAttachment", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, 1));
			sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
			sql.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
			sql.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
			sql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, 1));			
			// Only the merge path adds the parent request by OR and joins recipients, attachments
			// and states; otherwise only the rows in woIDs are read.
			criteria = criteria.or(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), parentRequestID, 0));
		}
		sql.setCriteria(criteria);

		return DataAccessUtil.getInstance().get(sql);
	}

	public void handleOldNotificationDesc(Long woId)  {
		try {
			SelectQuery sql = new SelectQueryImpl(Table.getTable("Notify_WorkOrder"));
            sql.addSelectColumn(Column.getColumn("Notify_WorkOrder", "NOTIFICATIONID"));
			sql.addJoin(new Join("Notify_WorkOrder", "RequestNotification", new String[] {"NOTIFICATIONID"}, new String[] {"NOTIFICATIONID"}, 2));
            sql.addSelectColumn(Column.getColumn("RequestNotification", "NOTIFICATIONID"));
            sql.addSelectColumn(Column.getColumn("RequestNotification", "NOTIFICATIONTYPE"));
            sql.addSelectColumn(Column.getColumn("RequestNotification", "OLD_CONV_ID"));
			Criteria criteria = new Criteria(Column.getColumn("Notify_WorkOrder", "WORKORDERID"), woId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("RequestNotification", "OLD_CONV_ID"),null,1));
			sql.setCriteria(criteria);
			DataObject dataObject = DataAccessUtil.getInstance().get(sql);
		   
			ArrayList<Long> oldNotificationIds = new ArrayList<>();
			ArrayList<Long> oldConversationId = new ArrayList<>();
			Iterator itr = dataObject.getRows("RequestNotification");
			while(itr.hasNext())
			{
				Row row = (Row)itr.next();
				String notificationType = row.getString("NOTIFICATIONTYPE");
				// Conversation rows contribute their OLD_CONV_ID, all others their NOTIFICATIONID,
				// so each list is keyed for its own attachment table.
				if(notificationType.equalsIgnoreCase("conversation")){
					oldConversationId.add(row.getLong("OLD_CONV_ID"));
				}
				else{
					oldNotificationIds.add(row.getLong("NOTIFICATIONID"));
				}
			}
            
            // Absent config defaults to "false", so cleanup runs until the flag is explicitly set
            // to true.
            boolean isDeletionDone = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue( "IS_COMPLETED", "Request_Conversation_Data_Deletion", "false"));
            if(!isDeletionDone)
            {
                // Both the insert and the attachment marking are skipped for an empty list.
                if(!oldNotificationIds.isEmpty()){
                    String insertQuery = SDArchiveUtil.getInstance().queryBuilder(oldNotificationIds);
                    SDQueryExecutor.execUpdate(insertQuery);
                    AttachmentAPIUtil.getInstance().setAttachmentAsDelete(oldNotificationIds, "NotificationToDesc", "ATTACHMENTID", "NOTIFICATIONID");
                }
                if(!oldConversationId.isEmpty()){
                    AttachmentAPIUtil.getInstance().setAttachmentAsDelete(oldConversationId,"ConversationDescription","ATTACHMENTID", "CONVERSATIONID");
                }
            }
		} catch (Exception e) {
			logger.log(Level.INFO, "Issue while adding the old notification id to temp table");
		}
	}

}
