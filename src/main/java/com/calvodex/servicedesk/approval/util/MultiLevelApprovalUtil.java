/*
 * Reads the multi-level approvals of a module's records and sends their mails. Most readers go
 * through the v3 API: levelsPath builds a record's approval_levels path, list and SDPAPIUtil fetch
 * levels and approvals as JSON, and the status checks compare status ids with the constants here.
 * Other methods query the approval tables over JDBC, or build SelectQuery objects on the module
 * handler's mapping table. The current call's module, record, level and approval are taken from
 * APIContext's request and its navigation chain. The class keeps no mutable state apart from its
 * lazily created singleton.
 */
package com.calvodex.servicedesk.approval.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Multi-level approvals of requests, changes and releases. A record has approval levels (ApprovalLevel rows,
 * linked to the record by the module's mapping table, e.g. Request_ApprovalLevel ENTITYID/LEVELID, per stage
 * for changes and releases); a level has approvals (ApprovalDetails rows, one per approver). Levels and
 * approvals are v3 entities named module_approval_level and module_approval, below the record's path.
 * Approval statuses: to be sent, pending, approved, denied and pending clarification.
 */
public class MultiLevelApprovalUtil
{
    private static Logger logger = Logger.getLogger(MultiLevelApprovalUtil.class.getName());
    private static MultiLevelApprovalUtil multiLevelApprovalUtil = null;

    /**
     * Built-in status ids. They are the fallback when APPROVALSTATUSDEFINITION gives no answer,
     * and the level and pending checks below compare against them directly rather than against the
     * table.
     */
    public static final Long to_be_sent = Long.valueOf(1L);
    public static final Long pending = Long.valueOf(2L);
    public static final Long approved = Long.valueOf(3L);
    public static final Long denied = Long.valueOf(4L);
    public static final Long pending_clarification = Long.valueOf(5L);
    /**
     * Name to id for the fallback; getApprStatusName scans it in reverse, from id to name.
     */
    private static final Map<String, Long> STATUS_IDS = new HashMap<>();

    static {
        STATUS_IDS.put("To Be Sent", to_be_sent);
        STATUS_IDS.put("Pending Approval", pending);
        STATUS_IDS.put("Approved", approved);
        STATUS_IDS.put("Denied", denied);
        STATUS_IDS.put("Pending Clarification", pending_clarification);
    }

    /** Per module (request, change, release): its approval classes, e.g. "approval_handler". */
    public static final Map<String, Map<String, Object>> allInstances = new HashMap<String, Map<String, Object>>()
    {
        // Every get ignores stored entries and builds a new map through getModuleInstances, so
        // anything put into allInstances is never returned. An unknown module yields an empty map,
        // and a key that is not a String throws ClassCastException.
        @Override
        public Map<String, Object> get(Object module)
        {
            return getModuleInstances((String) module);
        }
    };

    /**
     * Created on first use; synchronized so concurrent first calls share one instance.
     */
    public static synchronized MultiLevelApprovalUtil getInstance()
    {
        if (multiLevelApprovalUtil == null) {
            multiLevelApprovalUtil = new MultiLevelApprovalUtil();
        }
        return multiLevelApprovalUtil;
    }

    private static Map<String, Object> getModuleInstances(String module)
    {
        // A new map each call. Request, change and release are the only modules known; a failure
        // getting the handler is logged and leaves the map empty.
        Map<String, Object> map = new HashMap<>();
        try {
            if ("request".equals(module)) {
                map.put("approval_handler", com.calvodex.servicedesk.workorder.approval.handler.RequestMLAHandler.getInstance());
            }
            else if ("change".equals(module)) {
                map.put("approval_handler", com.calvodex.servicedesk.changes.handler.ChangeApprovalHandler.getInstance());
            }
            else if ("release".equals(module)) {
                map.put("approval_handler", com.calvodex.servicedesk.release.handler.ReleaseApprovalHandler.getInstance());
            }
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "No approval handler for " + module, e);
        }
        return map;
    }

    private static MLAModuleHandler getHandler(String module)
    {
        // Null for a module with no handler.
        return (MLAModuleHandler) getModuleInstances(module).get("approval_handler");
    }

    /** The id of the approval status named (Approved, Denied, Pending Approval...), or null. */
    public static Long getApprStatusId(String statusName)
    {
        // The table is asked first. When it has no row or the query fails, the built-in ids are
        // used, so "Approved" gives 3 then; an unknown name gives null.
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT \"STATUSID\" FROM \"APPROVALSTATUSDEFINITION\" WHERE \"STATUSNAME\" = ?")) {
            ps.setString(1, statusName);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.FINE, "Approval status lookup failed", e);
        }
        return STATUS_IDS.get(statusName);
    }

    /** The name of the approval status, or the default when the id is unknown. */
    public static String getApprStatusName(Long statusId, String defaultName)
    {
        // Returned before the query because setLong needs a non-null id.
        if (statusId == null) {
            return defaultName;
        }
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT \"STATUSNAME\" FROM \"APPROVALSTATUSDEFINITION\" WHERE \"STATUSID\" = ?")) {
            ps.setLong(1, statusId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getString(1);
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.FINE, "Approval status lookup failed", e);
        }
        // Reverse scan of the built-in names, e.g. 4 gives "Denied"; an id outside 1 to 5 falls
        // through to the default.
        for (Map.Entry<String, Long> entry : STATUS_IDS.entrySet()) {
            if (entry.getValue().equals(statusId)) {
                return entry.getKey();
            }
        }
        return defaultName;
    }

    /** The approval entity of the module (request_approval...). */
    public String getApprovalEntityName(String module)
    {
        // e.g. "change" gives "change_approval", and below "change_approval_level".
        return module + "_approval";
    }

    /** The approval level entity of the module (request_approval_level...). */
    public String getApprovalLevelEntityName(String module)
    {
        return module + "_approval_level";
    }

    private static boolean isLevelEntity(String entityName)
    {
        // A suffix test, so any module's level entity matches.
        return entityName != null && entityName.endsWith("approval_level");
    }

    /** The record (request, change...) that the approval, level or clarification of the call belongs to: the first in its path. */
    public Long getModuleId(String entityName, NavigationInfo navInfo)
    {
        // Walks to the top of the grandparent chain; the parent id found there is the record the
        // chain starts from. A null navigation gives null.
        NavigationInfo owner = navInfo;
        while (owner != null && owner.getGrandParentInfo() != null) {
            owner = owner.getGrandParentInfo();
        }
        return owner == null ? null : owner.getParentId();
    }

    /** The module (request, change...) that the approval, level or clarification of the call belongs to. */
    public String getModule(String entityName, NavigationInfo navInfo)
    {
        if (navInfo == null) {
            // Without navigation, the module is cut from the entity name by removing a trailing
            // _approval or _approval_level. "change_approval_level" gives "change"; a name with
            // neither suffix comes back whole.
            return entityName == null ? null : entityName.replaceFirst("_approval(_level)?$", "");
        }
        NavigationInfo owner = navInfo;
        while (owner.getGrandParentInfo() != null) {
            owner = owner.getGrandParentInfo();
        }
        // With navigation, the module is the parent entity at the top of the chain; a top without
        // a parent entity gives null.
        return owner.getParentEntity() == null ? null : owner.getParentEntity().getName();
    }

    /** The approval level of the current call (its own id, or the level the approval, or the clarification's approval, is below). */
    public Long getApprovalLevelId(String entityName)
    {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest == null) {
            return null;
        }
        if (isLevelEntity(entityName)) {
            // For a level call, the request's own entity id is the level.
            return apiRequest.entityId;
        }
        // For a clarification the level sits one step further up, because its parent is the
        // approval, so the grandparent's parent id is taken. For an approval, the direct parent is
        // the level.
        NavigationInfo nav = isClarification(entityName) && apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getGrandParentInfo() : apiRequest.navigationInfo;
        return nav == null ? null : nav.getParentId();
    }

    /** The approval of the current call (that a clarification is on). */
    public Long getApprovalId(String entityName)
    {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest == null || isLevelEntity(entityName)) {
            // A level call has no single approval, so null.
            return null;
        }
        // A clarification's approval is its parent in the path; for an approval call it is the
        // call's own entity id.
        return isClarification(entityName) ? (apiRequest.navigationInfo == null ? null : apiRequest.navigationInfo.getParentId()) : apiRequest.entityId;
    }

    private static boolean isClarification(String entityName)
    {
        return entityName != null && entityName.contains("clarification");
    }

    /** A search criteria on one field. */
    public JSONObject getSearchCriteria(String field, Object value, String condition)
    {
        // e.g. ("status.id", 2, "is") gives {"field":"status.id","condition":"is","value":2}.
        return new JSONObject().put("field", field).put("condition", condition).put("value", value);
    }

    /** A search criteria on one field, joined to the others by the logical operator. */
    public JSONObject getChildCriteria(String field, Object value, String condition, String logicalOperator)
    {
        // Adds the operator, e.g. "AND", to the same one-field criteria object.
        return getSearchCriteria(field, value, condition).put("logical_operator", logicalOperator);
    }

    private static String levelsPath(String module, Long moduleId)
    {
        Entity entity = Entity.getByName(module);
        // The entity's own path is used when it has one; otherwise an s is added to the module
        // name. A leading slash is ensured, so module "request" with no entity path and id 42
        // gives "/requests/42/approval_levels".
        String base = entity != null && entity.getPath() != null ? entity.getPath() : "/" + module + "s";
        return (base.startsWith("/") ? base : "/" + base) + "/" + moduleId + "/approval_levels";
    }

    private static JSONArray list(String entityName, String path, JSONObject listInfo, Long userId) throws Exception
    {
        // The list is fetched as the given user, or with a null user when the caller has none. A
        // failed call yields an empty array rather than an exception, so callers see a failure as
        // no rows.
        APIRequest request = SDPAPIUtil.invokeListAPICall(entityName, listInfo, path, userId, Boolean.TRUE, Boolean.FALSE);
        if (!SDPAPIUtil.isAPICallSuccessfull(request)) {
            return new JSONArray();
        }
        JSONObject result = request.result.getResultJSON(EntityOperation.GET);
        Entity entity = Entity.getByName(entityName);
        // The rows sit under the entity's plural name in the GET result; an unknown entity or a
        // missing key also gives an empty array.
        JSONArray array = entity == null ? null : result.optJSONArray(entity.getPluralName());
        return array == null ? new JSONArray() : array;
    }

    /** The record's approval levels (of the stage, when given), each as JSON, in level order. */
    public JSONArray getApprovalLevels(String module, Long moduleId, Long stageId, JSONObject searchCriteria, Object fields, APIRequest apiRequest, Object unused)
            throws Exception
    {
        // At most 1000 levels are asked for, sorted by level number ascending, so index 0 is the
        // first level and the last index is the highest.
        JSONObject listInfo = new JSONObject().put("row_count", 1000).put("sort_field", "level").put("sort_order", "asc");
        if (searchCriteria != null) {
            listInfo.put("search_criteria", searchCriteria);
        }
        JSONArray levels = list(getApprovalLevelEntityName(module), levelsPath(module, moduleId), listInfo, apiRequest == null ? null : apiRequest.userId);
        if (stageId == null) {
            return levels;
        }
        JSONArray ofStage = new JSONArray();
        for (int i = 0; i < levels.length(); i++) {
            JSONObject level = levels.getJSONObject(i);
            JSONObject stage = level.optJSONObject("stage");
            // Stage ids are compared as strings, so a stored 7 or "7" both match stageId 7. Levels
            // with no stage object are kept in every stage's list.
            if (stage == null || stageId.toString().equals(stage.opt("id") == null ? null : stage.opt("id").toString())) {
                ofStage.put(level);
            }
        }
        return ofStage;
    }

    /** How many approval levels the record has (in the stage, when given). */
    public int getApprovalLevelCount(Long moduleId, Long stageId, String module, APIRequest apiRequest) throws Exception
    {
        return getApprovalLevels(module, moduleId, stageId, null, null, apiRequest, null).length();
    }

    /** The record's last approval level matching the criteria, or null. */
    public JSONObject getLastApprovalLevelAPI(Long moduleId, String module, Long stageId, APIRequest apiRequest, JSONObject searchCriteria) throws Exception
    {
        JSONArray levels = getApprovalLevels(module, moduleId, stageId, searchCriteria, null, apiRequest, null);
        // Because levels come sorted ascending, the last element is the highest-numbered match; no
        // match gives null.
        return levels.length() == 0 ? null : levels.getJSONObject(levels.length() - 1);
    }

    /** The approvals of the level. */
    public JSONArray getApprovalsAPI(Long moduleId, String module, APIRequest apiRequest, Long levelId) throws Exception
    {
        JSONObject listInfo = new JSONObject().put("row_count", 1000);
        // Up to 1000 approvals, listed under the level's own approvals path, so the record and
        // module must be right as well as the level.
        return list(getApprovalEntityName(module), levelsPath(module, moduleId) + "/" + levelId + "/approvals", listInfo, apiRequest == null ? null : apiRequest.userId);
    }

    /** The approval level with its approvals (under "approvals"). */
    public EntityBeanObject getApprovalLevelWithApprovalsAPI(Long moduleId, String module, Long levelId, APIRequest apiRequest) throws Exception
    {
        JSONObject level = SDPAPIUtil.getJSONObjectForEntity(getApprovalLevelEntityName(module), levelId, EntityOperation.GET, levelsPath(module, moduleId), null,
                Boolean.TRUE, apiRequest == null ? null : apiRequest.userId);
        // A level that cannot be read still yields an empty bean with the approvals added, so the
        // result always has an approvals key.
        EntityBeanObject bean = level == null ? new EntityBeanObject() : Entity.getBeanObject(getApprovalLevelEntityName(module), level);
        bean.put("approvals", getApprovalsAPI(moduleId, module, apiRequest, levelId));
        return bean;
    }

    /** One approval of the level, as JSON. */
    public JSONObject getApproval(Long moduleId, String module, Long levelId, APIRequest apiRequest, Long approvalId) throws Exception
    {
        // Read under the level's approvals path, so the level id must be known as well as the
        // approval id.
        return SDPAPIUtil.getJSONObjectForEntity(getApprovalEntityName(module), approvalId, EntityOperation.GET, levelsPath(module, moduleId) + "/" + levelId + "/approvals",
                null, Boolean.TRUE, apiRequest == null ? null : apiRequest.userId);
    }

    /** The approval the call is about: the call's input when it holds one, else as stored (a clarification's: the approval above it in the path). */
    public JSONObject getApprovalJSONFromAPIRequest(APIRequest apiRequest, Long approvalId) throws Exception
    {
        JSONObject input = apiRequest.inputData == null ? null : apiRequest.inputData.getInputJSON();
        String entityName = apiRequest.entity == null ? null : apiRequest.entity.getName();
        // The input wins only for a non-clarification call whose input holds an object keyed by
        // the entity name, e.g. {"request_approval":{...}}. A clarification's input describes the
        // clarification, not the approval.
        if (input != null && entityName != null && !isClarification(entityName) && input.optJSONObject(entityName) != null) {
            return input.getJSONObject(entityName);
        }
        NavigationInfo nav = apiRequest.navigationInfo;
        if (isClarification(entityName) && nav != null) {
            // For a clarification, the approval id from the path replaces the argument, and the
            // level is looked for one step further up.
            approvalId = nav.getParentId();
            nav = nav.getGrandParentInfo();
        }
        String module = getModule(entityName, apiRequest.navigationInfo);
        // The record and module come from the top of the navigation chain; a missing level
        // navigation puts a null level id into the path.
        return getApproval(getModuleId(entityName, apiRequest.navigationInfo), module, nav == null ? null : nav.getParentId(), apiRequest, approvalId);
    }

    private static Long statusOf(JSONObject json)
    {
        JSONObject status = json == null ? null : json.optJSONObject("status");
        // The id is read through its string form; a missing status or status id gives null.
        return status == null || !status.has("id") ? null : Long.valueOf(status.get("id").toString());
    }

    /** The level now in progress: the first one that is neither approved nor denied. */
    public Long getCurrentLevelIdAPI(Long moduleId, String module, Long stageId, String levelEntityName) throws Exception
    {
        JSONArray levels = getApprovalLevels(module, moduleId, stageId, null, null, null, null);
        for (int i = 0; i < levels.length(); i++) {
            Long status = statusOf(levels.getJSONObject(i));
            // A level whose status is missing also counts as in progress. With statuses approved,
            // pending and to be sent, the second level is returned; if every level is approved or
            // denied, null.
            if (!approved.equals(status) && !denied.equals(status)) {
                return Long.valueOf(levels.getJSONObject(i).get("id").toString());
            }
        }
        return null;
    }

    /** Whether the level is the one now in progress. */
    public boolean isCurrentLevel(APIRequest apiRequest, Long moduleId, Long levelId, String module, boolean unused) throws Exception
    {
        // The stage comes from the request's transient "stageid" value, which must be a Long.
        // Without a request, all the record's levels are considered.
        Long stageId = apiRequest == null ? null : (Long) apiRequest.getTransientValue("stageid");
        Long current = getCurrentLevelIdAPI(moduleId, module, stageId, getApprovalLevelEntityName(module));
        // False when no level is in progress or levelId is null.
        return current != null && current.equals(levelId);
    }

    /** Whether every approval level of the record is approved. */
    public boolean isAllApprovalLevelApproved(String module, Long moduleId, Long stageId, APIRequest apiRequest) throws Exception
    {
        JSONArray levels = getApprovalLevels(module, moduleId, stageId, null, null, apiRequest, null);
        for (int i = 0; i < levels.length(); i++) {
            if (!approved.equals(statusOf(levels.getJSONObject(i)))) {
                return false;
            }
        }
        // A record with no levels is reported as not all approved.
        return levels.length() > 0;
    }

    /** The approvers already in the level. */
    public Long[] getExistingApproversInLevel(Long levelId) throws Exception
    {
        List<Long> approvers = new ArrayList<>();
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT \"APPROVERID\" FROM \"APPROVALDETAILS\" WHERE \"APPROVAL_LEVEL_ID\" = ? AND (\"ISDELETED\" IS NULL OR \"ISDELETED\" = FALSE)")) {
            ps.setLong(1, levelId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    approvers.add(rs.getLong(1));
                }
            }
        }
        return approvers.toArray(new Long[0]);
    }

    /** The stage of the approval level (from the module's mapping table), or null. */
    public Long getStageIdFromDB(Long levelId) throws Exception
    {
        // Release levels are looked for first, then change levels, and the first row found wins.
        // Request levels have no stage table here, so they give null. Each table gets its own
        // connection, closed before the next try.
        for (String table : new String[] { "ReleaseApprovalLevel", "Change_ApprovalLevel" }) {
            try (Connection con = RelationalAPI.getInstance().getConnection();
                    PreparedStatement ps = con.prepareStatement("SELECT \"STAGEID\" FROM \"" + table.toUpperCase() + "\" WHERE \"LEVELID\" = ?")) {
                ps.setLong(1, levelId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return rs.getLong(1);
                    }
                }
            }
        }
        return null;
    }

    /** The portal (helpdesk) of the record. */
    public Long getPortalId(String module, Long moduleId) throws Exception
    {
        // Only the record id is used to find the helpdesk.
        return MDHSettings.getInstance().getHelpdeskId(moduleId);
    }

    /** The record's approval level ids (of the stage, narrowed by the criteria), as a sub-query column. */
    public DerivedColumn getLevelIdsDerivedColumn(Long moduleId, String module, Long stageId, Criteria criteria) throws Exception
    {
        // The handler names the mapping table. The query picks that table's LEVELID rows for the
        // record, narrowed to the stage when one is given, and ANDs in the caller's criteria.
        String table = getHandler(module).getModuleMappingTable();
        SelectQuery query = new SelectQueryImpl(Table.getTable(table));
        query.addSelectColumn(Column.getColumn(table, "LEVELID"));
        Criteria crit = new Criteria(Column.getColumn(table, "ENTITYID"), moduleId, 0);
        if (stageId != null) {
            crit = crit.and(new Criteria(Column.getColumn(table, "STAGEID"), stageId, 0));
        }
        if (criteria != null) {
            crit = crit.and(criteria);
        }
        query.setCriteria(crit);
        // Returned as a derived column named LEVELID, so it can be passed as levelIds to
        // getApprovalLevelSelectQuery in place of a list.
        return new DerivedColumn("LEVELID", query);
    }

    /** The approval levels (by ids, or a sub-query of ids) with the given columns ("*" for all), in level order. */
    public SelectQuery getApprovalLevelSelectQuery(Object levelIds, String column)
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ApprovalLevel"));
        query.addSelectColumn(Column.getColumn("ApprovalLevel", "*".equals(column) ? "*" : column));
        if ("*".equals(column)) {
            query.addSelectColumn(Column.getColumn("ApprovalLevel", "id"));
        }
        // A List is turned into an array for the criteria; arrays and derived columns pass
        // unchanged.
        Object ids = levelIds instanceof List ? ((List) levelIds).toArray() : levelIds;
        query.setCriteria(new Criteria(Column.getColumn("ApprovalLevel", "id"), ids, 8));
        // Sorted by level ascending, the same order the API readers use.
        query.addSortColumn(new SortColumn(Column.getColumn("ApprovalLevel", "level"), true));
        return query;
    }

    /** The levels with their approvals (and approvers' users when asked). */
    public SelectQuery getApprovalLevelsWithApprovalsSQL(Long[] levelIds, boolean withApprovals, boolean withUsers)
    {
        SelectQuery query = getApprovalLevelSelectQuery(levelIds, "*");
        if (withApprovals) {
            // Left joins keep levels that have no approvals. The user join hangs off
            // ApprovalDetails, so it is added only together with the approvals.
            query.addJoin(new Join("ApprovalLevel", "ApprovalDetails", new String[] { "id" }, new String[] { "APPROVAL_LEVEL_ID" }, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
            if (withUsers) {
                query.addJoin(new Join("ApprovalDetails", "AaaUser", new String[] { "APPROVERID" }, new String[] { "USER_ID" }, Join.LEFT_JOIN));
                query.addSelectColumn(Column.getColumn("AaaUser", "*"));
            }
        }
        return query;
    }

    /**
     * The approvals pending with the user, of requests and changes, each as its module's approval
     * (request_approval..., its level with the record: approval_level.request...) with its module
     * (associated_entity) and the record's portal (portal_id).
     */
    public JSONArray getPendingApprovalsForUser(Long userId) throws Exception
    {
        // Rows are read into memory first, so the connection is closed before the per-approval API
        // calls below.
        List<long[]> rows = new ArrayList<>();
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT d.\"APPROVALID\", d.\"APPROVAL_LEVEL_ID\", r.\"ENTITYID\", c.\"ENTITYID\" FROM \"APPROVALDETAILS\" d"
                        + " LEFT JOIN \"REQUEST_APPROVALLEVEL\" r ON r.\"LEVELID\" = d.\"APPROVAL_LEVEL_ID\" LEFT JOIN \"CHANGE_APPROVALLEVEL\" c ON c.\"LEVELID\" = d.\"APPROVAL_LEVEL_ID\""
                        + " WHERE d.\"APPROVERID\" = ? AND d.\"STATUSID\" = ? AND (d.\"ISDELETED\" IS NULL OR d.\"ISDELETED\" = FALSE) ORDER BY d.\"APPROVALID\"")) {
            ps.setLong(1, userId);
            // Only pending, non-deleted approvals of the user, in approval id order.
            ps.setLong(2, pending);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // A missing mapping row reads as 0 from getLong, which is how the module is
                    // told apart below.
                    rows.add(new long[] { rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getLong(4) });
                }
            }
        }
        JSONArray approvals = new JSONArray();
        for (long[] row : rows) {
            // A request mapping makes it a request; anything else is treated as a change. A row
            // {15, 7, 0, 42} gives change 42, level 7, approval 15.
            String module = row[2] != 0 ? "request" : "change";
            long moduleId = row[2] != 0 ? row[2] : row[3];
            JSONObject approval = getApproval(moduleId, module, row[1], null, row[0]);
            // Only rows with a change id set get change_stage; the approval JSON must then hold an
            // approval_level object, or getJSONObject throws.
            if (approval != null && row[3] != 0) {
                // a change's level is in a stage, which the bots' approval cards read as change_stage
                JSONObject level = SDPAPIUtil.getJSONObjectForEntity(getApprovalLevelEntityName(module), row[1], EntityOperation.GET, levelsPath(module, moduleId), null, Boolean.TRUE, null);
                approval.getJSONObject("approval_level").put("change_stage", level == null ? null : level.opt("stage"));
            }
            if (approval != null) {
                // Approvals that could not be read are dropped; associated_entity and portal_id
                // are added to the approval object itself.
                approvals.put(approval.put("associated_entity", module).put("portal_id", MDHSettings.getInstance().getHelpdeskId(moduleId)));
            }
        }
        return approvals;
    }

    /** How many approvals are pending with the user. */
    public int getPendingApprovalsCountForUser(Long userId) throws Exception
    {
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM \"APPROVALDETAILS\" WHERE \"APPROVERID\" = ? AND \"STATUSID\" = ? AND (\"ISDELETED\" IS NULL OR \"ISDELETED\" = FALSE)")) {
            ps.setLong(1, userId);
            // The same approver, pending status and deletion filter as the list above, with no
            // mapping joins.
            ps.setLong(2, pending);
            try (ResultSet rs = ps.executeQuery()) {
                // No row gives 0.
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    /**
     * Fills the approval variables of the notification (title and description): $ApprovalLevel (the level's
     * name). $ApprovalLink stays for the module's own link, put in for each approver with the approval's key.
     */
    public void replaceApprovalVariables(APIRequest apiRequest, JSONObject notificationContent, Long entityId) throws Exception
    {
        String entityName = apiRequest == null || apiRequest.entity == null ? null : apiRequest.entity.getName();
        // The module and level come from the current request; entityId is taken as the record id
        // in the level's path.
        String module = getModule(entityName, apiRequest == null ? null : apiRequest.navigationInfo);
        String levelName = "";
        Long levelId = getApprovalLevelId(entityName);
        if (levelId != null && module != null) {
            JSONObject level = SDPAPIUtil.getJSONObjectForEntity(getApprovalLevelEntityName(module), levelId, EntityOperation.GET, levelsPath(module, entityId), null,
                    Boolean.TRUE, null);
            // When no level is found, the placeholder is replaced by an empty string rather than
            // left in the text.
            levelName = level == null ? "" : level.optString("name", "");
        }
        // Only title and description are changed, and every occurrence is replaced; a missing key
        // stays absent.
        for (String key : new String[] { "title", "description" }) {
            String text = notificationContent.optString(key, null);
            if (text != null) {
                notificationContent.put(key, text.replace("$ApprovalLevel", levelName));
            }
        }
    }

    /**
     * Sends an approval (or clarification) mail now: the data holds to, title, description, content
     * type and, for an approval, its approval_id, kept with the mail's message id.
     */
    public void sendApprovalNotificationImmediately(JSONObject data, String module, Long moduleId, Object unused) throws Exception
    {
        // Each field takes two keys, the first winning: to or toAddress, title or subject,
        // description or content. A missing address stays null; missing texts become empty.
        String to = data.optString("to", data.optString("toAddress", null));
        String title = data.optString("title", data.optString("subject", ""));
        String description = data.optString("description", data.optString("content", ""));
        com.calvodex.servicedesk.mailutils.OutgoingMail mail = new com.calvodex.servicedesk.mailutils.OutgoingMailBuilder().setToAddress(to).setTitle(title)
                .setDescription(description).setContentType(data.optString("content_type", "text/html")).setModule(module).setModuleId(moduleId)
                .setNotificationType(data.optString("notification_type", "approval")).build();
        String messageId = NotificationFactory.getInstance().sendMail(mail);
        logger.log(Level.INFO, "Approval notification of {0} {1} sent to {2}: {3}", new Object[] { module, moduleId, to, messageId });
        // The approver's reply answers this mail: the mail fetching finds the approval by it.
        if (messageId != null && data.has("approval_id")) {
            // The message id is stored only when the mail reported one and the data names an
            // approval; data without approval_id stores nothing.
            try (Connection con = RelationalAPI.getInstance().getConnection();
                    PreparedStatement ps = con.prepareStatement("INSERT INTO \"APPROVAL_MESSAGEID\" (\"APPROVALID\", \"MESSAGEID\") VALUES (?, ?)")) {
                // getLong throws if approval_id cannot be read as a number, after the mail has
                // already gone out.
                ps.setLong(1, data.getLong("approval_id"));
                ps.setString(2, messageId);
                ps.executeUpdate();
            }
        }
    }
}
