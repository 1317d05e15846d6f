package com.calvodex.servicedesk.approval;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The handler of a module's approval levels and approvals (request, change, release). The standard entity
 * operations run as for any entity; the approval operations (approve, reject, send the notification, reset the
 * levels) run here and call the module's listener at each step; authorization goes to the module's checks for levels, approvals,
 * clarifications and the approval actions; the module names its level mapping table and its history.
 * One handler serves the module's level and approval entities, so the entity is taken from each call, one call at a time.
 */
public class MLAModuleHandler extends DefaultEntityHandler
{
    private static Logger logger = Logger.getLogger(MLAModuleHandler.class.getName());
    private String stageColumn;

    public MLAModuleHandler()
    {
        super(null);
    }

    @Override
    public synchronized void handleAPICall(APIRequest apiRequest) throws Exception
    {
        // calls of other threads wait for this one; a call made while this one runs (a listener's read of an approval) leaves this one its entity
        com.calvodex.sdpod.v3api.entity.Entity own = entity;
        try {
            handleCall(apiRequest);
        } finally {
            entity = own;
        }
    }

    private void handleCall(APIRequest apiRequest) throws Exception
    {
        if (apiRequest.entity != null) {
            this.entity = apiRequest.entity;
            // the module's checks read the call as the current one
            APIRequest previous = APIContext.getAPIRequest();
            APIContext.setAPIrequest(apiRequest);
            // the record (request, change...) the approvals belong to, read by the module's checks
            apiRequest.setTransientValue("approval_module_id", MultiLevelApprovalUtil.getInstance().getModuleId(entity.getName(), apiRequest.navigationInfo));
            try {
                if (apiRequest.getTransientValue("stageid") == null) {
                    apiRequest.setTransientValue("stageid", getStageOfCall(apiRequest));
                }
            } finally {
                if (previous == null) {
                    APIContext.removeAPIRequest();
                } else {
                    APIContext.setAPIrequest(previous);
                }
            }
        }
        super.handleAPICall(apiRequest);
    }

    /**
     * For a module whose approvals belong to stages (change, release): the stage the call is on
     * ("stageid", read by the module's checks). That of the level of the path, else the one the
     * input names, else the stage the record is in.
     */
    private Object getStageOfCall(APIRequest apiRequest) throws Exception
    {
        MultiLevelApprovalUtil util = MultiLevelApprovalUtil.getInstance();
        boolean level = entity.getName().endsWith("approval_level");
        Long levelId = level ? apiRequest.entityId : apiRequest.navigationInfo == null ? null : apiRequest.navigationInfo.getParentId();
        Long stageId = levelId == null ? null : util.getStageIdFromDB(levelId);
        if (stageId != null) {
            return stageId;
        }
        JSONObject input = apiRequest.inputData == null ? null : apiRequest.inputData.getInputJSON();
        JSONObject levelInput = input == null ? null : input.optJSONObject(entity.getJSONName());
        Object stage = level && levelInput != null ? levelInput.opt("stage") : null;
        if (stage instanceof JSONObject) {
            return ((JSONObject) stage).has("id") ? Long.valueOf(((JSONObject) stage).get("id").toString()) : null;
        }
        if (stage instanceof JSONArray || stage instanceof Number) {
            return stage instanceof Number ? Long.valueOf(((Number) stage).longValue()) : stage;
        }
        Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
        return moduleId == null ? null : getCurrentStageId(moduleId);
    }

    /**
     * Runs the approval operations (approve, reject, send_notification, reset_levels,
     * get_notification_content); every other call runs as for any entity.
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception
    {
        String operation = apiRequest.convenienceOperationName;
        if (entity.getName().contains("clarification") && ("mark_as_resolved".equals(operation) || "mark_as_pending".equals(operation))) {
            return markClarification(apiRequest, "mark_as_resolved".equals(operation));
        }
        if (operation == null || !APPROVAL_OPERATIONS.contains(operation)) {
            return super.handleOperation(apiRequest);
        }
        if (apiRequest.entity == null) {
            apiRequest.entity = entity;
        }
        String entityName = apiRequest.entity.getName();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.entity.getJSONName());
        apiRequest.er = er;
        EntityMessages messages = new EntityMessages(apiRequest.entityId);
        try {
            checkAuthorization(apiRequest, null);
            MultiLevelApprovalUtil util = MultiLevelApprovalUtil.getInstance();
            String module = util.getModule(entityName, apiRequest.navigationInfo);
            Long moduleId = util.getModuleId(entityName, apiRequest.navigationInfo);
            MLAModuleListener listener = getApprovalListener(apiRequest);
            JSONObject input = apiRequest.inputData == null ? null : apiRequest.inputData.getInputJSON();
            JSONObject approvalInput = input == null ? null : input.optJSONObject("approval");
            String comments = approvalInput == null ? null : approvalInput.optString("comments", null);
            switch (operation) {
                case "approve":
                case "reject": {
                    Long approvalId = apiRequest.entityId;
                    Long levelId = apiRequest.navigationInfo == null ? null : apiRequest.navigationInfo.getParentId();
                    Long statusId = "approve".equals(operation) ? MultiLevelApprovalUtil.approved : MultiLevelApprovalUtil.denied;
                    JSONObject level = readLevel(levelId, moduleId);
                    if (!level.optBoolean("is_current")) {
                        throw new SDPAPIException("api.mla.common.current.level.for.approval.notmatched", 4201, "approval");
                    }
                    JSONArray approvals = level.getJSONArray("approvals");
                    JSONObject approval = null;
                    for (int i = 0; i < approvals.length(); i++) {
                        approval = approvalId != null && approvalId.toString().equals(approvals.getJSONObject(i).getString("id")) ? approvals.getJSONObject(i) : approval;
                    }
                    if (approval == null) {
                        throw new SDPAPIException(4007, "id");
                    }
                    // an approval is acted on by its approver
                    Object approver = approval.get("approver");
                    if (!(approver instanceof JSONObject && String.valueOf(apiRequest.userId).equals(((JSONObject) approver).getString("id")))
                            && !com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().isSystemUserInAPI()) {
                        throw new SDPAPIException(4002);
                    }
                    Object validator = apiRequest.entity.getValidator();
                    if (validator instanceof MLAModuleValidator) {
                        ((MLAModuleValidator) validator).validateApprovalActions(apiRequest, level);
                    }
                    listener.preApprovalAction(apiRequest, comments, approvalId, moduleId, apiRequest.userId, module, level, statusId);
                    update("UPDATE \"APPROVALDETAILS\" SET \"STATUSID\" = ?, \"ACTION_BY\" = ?, \"ACTION_ON\" = ?, \"COMMENTS\" = ? WHERE \"APPROVALID\" = ?", statusId, apiRequest.userId,
                            System.currentTimeMillis(), comments, approvalId);
                    Long levelStatus = decideLevel(levelId, apiRequest.userId, module, moduleId);
                    level.put("status", new JSONObject().put("id", levelStatus));
                    if (!MultiLevelApprovalUtil.pending.equals(levelStatus)) {
                        // the level is decided here: the listener does not apply the level rule again
                        apiRequest.setTransientValue("isLevelApproved", Boolean.TRUE);
                    }
                    listener.postApprovalAction(apiRequest, comments, approvalId, moduleId, apiRequest.userId, module, level, statusId);
                    if (MultiLevelApprovalUtil.approved.equals(levelStatus) || MultiLevelApprovalUtil.denied.equals(levelStatus)) {
                        listener.postApprovalLevelAction(apiRequest, operation, comments, apiRequest.userId, moduleId, module, levelStatus);
                    }
                    er.setData(new JSONObject().put("id", approvalId).put("status",
                            new JSONObject().put("id", statusId).put("name", MultiLevelApprovalUtil.getApprStatusName(statusId, null))));
                    messages.addSuccess(2000, operation);
                    break;
                }
                case "send_notification": {
                    List<Long> ids = new ArrayList<>();
                    if (apiRequest.entityId != null) {
                        ids.add(apiRequest.entityId);
                    }
                    Long levelId = apiRequest.navigationInfo == null ? null : apiRequest.navigationInfo.getParentId();
                    JSONArray ofLevel = readApprovals(levelId);
                    Long[] given = apiRequest.inputData == null ? null : apiRequest.inputData.getEntityIDs();
                    for (int i = 0; given != null && i < given.length; i++) {
                        if (!ids.contains(given[i]) && isApprovalOf(ofLevel, given[i])) {
                            ids.add(given[i]);
                        }
                    }
                    JSONArray levelApprovals = ids.isEmpty() ? readApprovals(levelId) : new JSONArray();
                    for (int i = 0; i < levelApprovals.length(); i++) {
                        // without ids, the level's approvals not yet acted on
                        JSONObject approval = levelApprovals.getJSONObject(i);
                        long status = approval.getJSONObject("status").getLong("id");
                        if (!approval.getBoolean("deleted") && (MultiLevelApprovalUtil.to_be_sent.longValue() == status || MultiLevelApprovalUtil.pending.longValue() == status)) {
                            ids.add(Long.valueOf(approval.getString("id")));
                        }
                    }
                    JSONObject levelJSON = readLevel(levelId, moduleId);
                    apiRequest.setTransientValue("levelJSON", levelJSON);
                    listener.preDB(apiRequest, ids, levelId, moduleId, apiRequest.userId, module, operation);
                    JSONObject givenNotification = approvalInput == null ? null : approvalInput.optJSONObject("notification");
                    JSONObject notification = givenNotification != null && givenNotification.has("description") ? givenNotification : getNotificationJSON(moduleId, apiRequest.userId);
                    // what became of each mail, as the listener reads it from the response
                    JSONObject sent = new JSONObject().put("ids", new JSONArray(ids)).put("mail_sent_success_approvals", new JSONArray())
                            .put("mail_sent_failed_approvals", new JSONArray()).put("empty_email_approvals", new JSONArray()).put("unresolved_org_roles", new JSONArray());
                    for (Long id : ids) {
                        sent.getJSONArray(sendApprovalMail(id, module, moduleId, notification, levelJSON) ? "mail_sent_success_approvals" : "empty_email_approvals").put(id);
                    }
                    if (levelId != null) {
                        update("UPDATE \"APPROVALLEVEL\" SET \"STATUS_ID\" = ? WHERE \"ID\" = ? AND (\"STATUS_ID\" IS NULL OR \"STATUS_ID\" = ?)", MultiLevelApprovalUtil.pending,
                                levelId, MultiLevelApprovalUtil.to_be_sent);
                        apiRequest.setTransientValue("updatedLevelJSON", readLevel(levelId, moduleId));
                    }
                    er.setData(sent);
                    listener.postDB(apiRequest, ids, levelId, moduleId, apiRequest.userId, module, operation, new HashMap<String, List<String>>());
                    messages.addSuccess(2000, operation);
                    break;
                }
                case "reset_levels": {
                    String table = getModuleMappingTable();
                    if (table != null && moduleId != null) {
                        String levels = "SELECT \"LEVELID\" FROM \"" + table.toUpperCase() + "\" WHERE \"ENTITYID\" = ?";
                        update("UPDATE \"APPROVALDETAILS\" SET \"STATUSID\" = ? WHERE \"APPROVAL_LEVEL_ID\" IN (" + levels + ")", MultiLevelApprovalUtil.to_be_sent, moduleId);
                        update("UPDATE \"APPROVALLEVEL\" SET \"STATUS_ID\" = ?, \"ACTION_BY\" = NULL, \"ACTION_ON\" = NULL WHERE \"ID\" IN (" + levels + ")",
                                MultiLevelApprovalUtil.to_be_sent, moduleId);
                    }
                    listener.postResetLevels(apiRequest, module, moduleId);
                    messages.addSuccess(2000, operation);
                    break;
                }
                default: {
                    er = new EntityOrRelationshipResponse("notification");
                    apiRequest.er = er;
                    er.setData(getNotificationJSON(moduleId, apiRequest.userId));
                    messages.addSuccess(2000, operation);
                }
            }
        }
        catch (SDPAPIException ex) {
            messages.addFailure(ex);
        }
        er.addMessages(messages);
        return new APIResult(er);
    }

    /** The approval level and approval in the path are read as those entities (this one handler serves the module's approval entities). */
    @Override
    protected void fillParentBeans(NavigationInfo nav) throws Exception
    {
        for (NavigationInfo n = nav; n != null; n = n.getGrandParentInfo()) {
            if (n.getParentBean() == null && n.getParentId() != null && n.getParentEntity() != null && n.getParentEntity().getHandlerInstance() == this) {
                com.calvodex.sdpod.v3api.entity.Entity own = entity;
                entity = n.getParentEntity();
                try {
                    EntityBeanObject parent = getPartialData(n.getParentId());
                    if (parent == null) {
                        throw new SDPAPIException(4007, "id");
                    }
                    n.setParentBean(parent);
                }
                finally {
                    entity = own;
                }
            }
        }
        super.fillParentBeans(nav);
    }

    /** A row of another of the module's approval entities (an approval's level) is read as that entity. */
    @Override
    public synchronized EntityBeanObject getPartialData(com.calvodex.sdpod.v3api.entity.Entity refEntity, Long id) throws Exception
    {
        com.calvodex.sdpod.v3api.entity.Entity own = entity;
        entity = refEntity;
        try {
            return getPartialData(id);
        }
        finally {
            entity = own;
        }
    }

    /** A new approval level: its level number (after the record's levels) and a row per approver given with it, to be sent. */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception
    {
        DataObject dobj = super.convertToDO(apiRequest);
        if (entity.getName().contains("clarification")) {
            // a clarification keeps the level and the record of the approval it is on
            com.adventnet.persistence.Row clarification = dobj.getFirstRow(entity.getTableName());
            MultiLevelApprovalUtil util = MultiLevelApprovalUtil.getInstance();
            clarification.set(entity.getFieldByName("approval_level").getColumnName(), apiRequest.navigationInfo.getGrandParentInfo().getParentId());
            clarification.set(entity.getFieldByName(util.getModule(entity.getName(), apiRequest.navigationInfo)).getColumnName(), apiRequest.getTransientValue("approval_module_id"));
            return dobj;
        }
        if (!entity.getName().endsWith("approval_level")) {
            com.adventnet.persistence.Row approval = dobj.getFirstRow("ApprovalDetails");
            if (approval != null && approval.get("APPROVAL_KEY") == null) {
                approval.set("APPROVAL_KEY", newApprovalKey());
            }
            return dobj;
        }
        com.adventnet.persistence.Row level = dobj.getFirstRow(entity.getTableName());
        Long moduleId = MultiLevelApprovalUtil.getInstance().getModuleId(entity.getName(), apiRequest.navigationInfo);
        if (level.get("LEVEL") == null) {
            level.set("LEVEL", getLevelIds(moduleId).size() + 1);
        }
        JSONObject rule = apiRequest.inputData.getCurrentBeanObject().optJSONObject("rule");
        if (rule == null && "request".equals(MultiLevelApprovalUtil.getInstance().getModule(entity.getName(), apiRequest.navigationInfo)) && moduleId != null) {
            // a request's levels follow the approval rule of the request's template
            rule = new JSONObject().put("type", "template_configurations").put("value", RequestMLAUtil.getInstance().getApprovalRuleForReq(moduleId));
        }
        level.set("RULE", rule == null ? null : rule.toString());
        com.calvodex.sdpod.v3api.entity.Field stage = entity.getFieldByName("stage");
        Object stageId = apiRequest.getTransientValue("stageid");
        if (stage != null && stageId instanceof Long && dobj.getFirstRow(stage.getTableName()) != null && dobj.getFirstRow(stage.getTableName()).get(stage.getColumnName()) == null) {
            // a level of a module with stages (change, release) belongs to the stage of the call
            dobj.getFirstRow(stage.getTableName()).set(stage.getColumnName(), stageId);
        }
        JSONArray approvals = apiRequest.inputData.getCurrentBeanObject().optJSONArray("approvals");
        for (int i = 0; approvals != null && i < approvals.length(); i++) {
            JSONObject approver = approvals.getJSONObject(i).optJSONObject("approver");
            // an approver named by mail address or by name is that user, as the module's own checks resolve it
            com.adventnet.servicedesk.utils.ServiceDeskUtil sdUtil = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance();
            Long approverId = approver == null ? null : approver.has("id") ? Long.valueOf(approver.get("id").toString())
                    : approver.has("email_id") ? sdUtil.getUserIdForMail(approver.getString("email_id")) : approver.has("name") ? sdUtil.getUserIdForName(approver.getString("name")) : null;
            String email = approvals.getJSONObject(i).optString("email_id", null);
            com.adventnet.persistence.Row approval = new com.adventnet.persistence.Row("ApprovalDetails");
            approval.set("APPROVAL_LEVEL_ID", level.get("ID"));
            approval.set("APPROVERID", approverId);
            approval.set("EMAIL", email != null ? email : approverId == null ? null : sdUtil.getUserEMailID(approverId));
            approval.set("STATUSID", MultiLevelApprovalUtil.to_be_sent);
            approval.set("ISDELETED", Boolean.FALSE);
            approval.set("APPROVAL_KEY", newApprovalKey());
            dobj.addRow(approval);
        }
        return dobj;
    }

    /** An approval level with its approvals, and whether it is the record's current level (the first one not yet approved). */
    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception
    {
        EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
        if (!entity.getName().endsWith("approval_level") || bean.getId() == null) {
            return bean;
        }
        Object record = bean.opt(MultiLevelApprovalUtil.getInstance().getModule(entity.getName(), null));
        Long moduleId = record instanceof JSONObject ? Long.valueOf(((JSONObject) record).get("id").toString()) : null;
        JSONObject level = readLevel(bean.getId(), moduleId);
        for (String key : new String[] { "approvals", "rule", "is_current" }) {
            bean.put(key, level.get(key));
        }
        return bean;
    }

    /** The approvals of a level, in order: id, approver, mail address, status, whether deleted, who acted, their comments, their level, on whose behalf and the role approving. */
    private static JSONArray readApprovals(Long levelId) throws Exception
    {
        JSONArray approvals = new JSONArray();
        JSONObject level = readLevelRow(levelId);
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT \"APPROVALID\", \"APPROVERID\", \"EMAIL\", \"STATUSID\", \"ISDELETED\", \"ACTION_BY\", \"COMMENTS\", \"SENT_TIME\", \"OBO_APPROVERID\", \"ORG_ROLEID\" FROM \"APPROVALDETAILS\" WHERE \"APPROVAL_LEVEL_ID\" = ? ORDER BY \"APPROVALID\"")) {
            ps.setLong(1, levelId == null ? -1L : levelId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    JSONObject approval = new JSONObject().put("id", String.valueOf(rs.getLong(1))).put("email_id", rs.getString(3) == null ? JSONObject.NULL : rs.getString(3))
                            .put("status", new JSONObject().put("id", rs.getLong(4)).put("name", MultiLevelApprovalUtil.getApprStatusName(rs.getLong(4), null)))
                            .put("deleted", rs.getBoolean(5)).put("approval_level", level);
                    approval.put("approver", rs.getObject(2) == null ? JSONObject.NULL : new JSONObject().put("id", String.valueOf(rs.getLong(2))));
                    approval.put("action_by", rs.getObject(6) == null ? JSONObject.NULL : new JSONObject().put("id", String.valueOf(rs.getLong(6))));
                    approval.put("comments", rs.getString(7) == null ? JSONObject.NULL : rs.getString(7));
                    approval.put("obo_approver", rs.getObject(9) == null ? JSONObject.NULL : new JSONObject().put("id", String.valueOf(rs.getLong(9))));
                    if (rs.getObject(10) != null) {
                        approval.put("org_role", new JSONObject().put("id", String.valueOf(rs.getLong(10))));
                    }
                    if (rs.getObject(8) != null) {
                        approval.put("sent_on", new JSONObject().put("value", String.valueOf(rs.getLong(8))));
                    }
                    approvals.put(approval);
                }
            }
        }
        return approvals;
    }

    /** The record's approval levels in order, each as {level id, status id}. */
    private List<Long[]> getLevelIds(Long moduleId) throws Exception
    {
        List<Long[]> levels = new ArrayList<>();
        String table = getModuleMappingTable();
        if (table == null || moduleId == null) {
            return levels;
        }
        String sql = "SELECT l.\"ID\", l.\"STATUS_ID\" FROM \"APPROVALLEVEL\" l JOIN \"" + table.toUpperCase() + "\" m ON m.\"LEVELID\" = l.\"ID\" WHERE m.\"ENTITYID\" = ? ORDER BY l.\"LEVEL\", l.\"ID\"";
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, moduleId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    levels.add(new Long[] { rs.getLong(1), rs.getObject(2) == null ? null : rs.getLong(2) });
                }
            }
        }
        return levels;
    }

    private static final List<String> APPROVAL_OPERATIONS = java.util.Arrays.asList("approve", "reject", "send_notification", "reset_levels", "get_notification_content");

    private static int update(String sql, Object... params) throws Exception
    {
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        }
    }

    /**
     * The level's status from its approvals, stored with who and when: under a request's template
     * rule (anyone, all, first_response) as RequestMLAUtil computes it; otherwise denied when one is
     * denied, approved when all are.
     */
    private Long decideLevel(Long levelId, Long userId, String module, Long moduleId) throws Exception
    {
        if (levelId == null) {
            return null;
        }
        int total = 0;
        int approvedCount = 0;
        boolean denied = false;
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT \"STATUSID\" FROM \"APPROVALDETAILS\" WHERE \"APPROVAL_LEVEL_ID\" = ? AND (\"ISDELETED\" IS NULL OR \"ISDELETED\" = FALSE)")) {
            ps.setLong(1, levelId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    total++;
                    long status = rs.getLong(1);
                    if (MultiLevelApprovalUtil.approved.longValue() == status) {
                        approvedCount++;
                    }
                    else if (MultiLevelApprovalUtil.denied.longValue() == status) {
                        denied = true;
                    }
                }
            }
        }
        Long levelStatus = denied ? MultiLevelApprovalUtil.denied : total > 0 && approvedCount == total ? MultiLevelApprovalUtil.approved : MultiLevelApprovalUtil.pending;
        String rule = "request".equals(module) && moduleId != null ? RequestMLAUtil.getInstance().getApprovalRuleForReq(moduleId) : null;
        if (rule != null && total > 0) {
            levelStatus = RequestMLAUtil.getInstance().calculateApprovalLevelStatus(levelId, rule);
        }
        update("UPDATE \"APPROVALLEVEL\" SET \"STATUS_ID\" = ?, \"ACTION_BY\" = ?, \"ACTION_ON\" = ? WHERE \"ID\" = ?", levelStatus, userId, userId == null ? null : System.currentTimeMillis(), levelId);
        return levelStatus;
    }

    /**
     * The approval level of the record: id, name, order, status, rule ({type, value}), stage, its approvals and
     * whether it is the record's current level (the first one not yet approved).
     */
    private JSONObject readLevel(Long levelId, Long moduleId) throws Exception
    {
        JSONObject level = readLevelRow(levelId).put("approvals", readApprovals(levelId));
        if (levelId == null) {
            return level.put("is_current", false);
        }
        Long stageId = MultiLevelApprovalUtil.getInstance().getStageIdFromDB(levelId);
        if (stageId != null) {
            level.put("stage", new JSONObject().put("id", stageId)); // the stage of a change's or release's level
        }
        Long current = null;
        for (Long[] levelAndStatus : getLevelIds(moduleId)) {
            if (!MultiLevelApprovalUtil.approved.equals(levelAndStatus[1])) {
                current = levelAndStatus[0];
                break;
            }
        }
        return level.put("is_current", levelId.equals(current));
    }

    /** The approval level's id, name, order, status and rule ({type, value}). */
    private static JSONObject readLevelRow(Long levelId) throws Exception
    {
        JSONObject level = new JSONObject().put("id", levelId).put("rule", JSONObject.NULL);
        if (levelId == null) {
            return level;
        }
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT \"NAME\", \"LEVEL\", \"STATUS_ID\", \"RULE\" FROM \"APPROVALLEVEL\" WHERE \"ID\" = ?")) {
            ps.setLong(1, levelId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    level.put("name", rs.getString(1)).put("level", rs.getInt(2)).put("status", new JSONObject().put("id", rs.getLong(3)));
                    level.put("rule", rs.getString(4) == null ? JSONObject.NULL : new JSONObject(rs.getString(4)));
                }
            }
        }
        return level;
    }

    /** Whether the id is that of one of the given approvals. */
    private static boolean isApprovalOf(JSONArray approvals, Long id)
    {
        for (int i = 0; i < approvals.length(); i++) {
            if (String.valueOf(id).equals(approvals.getJSONObject(i).getString("id"))) {
                return true;
            }
        }
        return false;
    }

    private static String newApprovalKey()
    {
        byte[] bytes = new byte[16];
        new java.security.SecureRandom().nextBytes(bytes);
        StringBuilder key = new StringBuilder();
        for (byte b : bytes) {
            key.append(String.format("%02x", b));
        }
        return key.toString();
    }

    /**
     * Mails the approval to its approver (marking it pending and sent now): the module puts the approval
     * link (with the approval's key) into the text, and the approval notification job sends it. False when the
     * approval has no mail address.
     */
    private boolean sendApprovalMail(Long approvalId, String module, Long moduleId, JSONObject notification, JSONObject levelJSON) throws Exception
    {
        String email = null;
        String key = null;
        Long approverId = null;
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT \"EMAIL\", \"APPROVAL_KEY\", \"APPROVERID\" FROM \"APPROVALDETAILS\" WHERE \"APPROVALID\" = ?")) {
            ps.setLong(1, approvalId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    email = rs.getString(1);
                    key = rs.getString(2);
                    approverId = rs.getObject(3) == null ? null : rs.getLong(3);
                }
            }
        }
        update("UPDATE \"APPROVALDETAILS\" SET \"STATUSID\" = ?, \"SENT_TIME\" = ? WHERE \"APPROVALID\" = ?", MultiLevelApprovalUtil.pending, System.currentTimeMillis(), approvalId);
        if (email == null || email.isEmpty()) {
            logger.log(Level.INFO, "Approval {0} has no mail address; marked pending only", approvalId);
            return false;
        }
        String description = replaceApprovalLink(notification.optString("description", ""), moduleId, key == null ? "" : key, approverId, levelJSON, approvalId)[0];
        JSONObject data = new JSONObject().put("to", email).put("title", notification.optString("title", ""))
                .put("description", description).put("notification_type", "Approval").put("approval_id", approvalId);
        queueNotification("approval", approvalId, data, module, moduleId);
        return true;
    }

    /** Has the approval notification job send the mail (to, title, description) of the approval or clarification. */
    private static void queueNotification(String entityName, Long entityId, JSONObject data, String module, Long moduleId) throws Exception
    {
        JSONObject jobInput = new JSONObject().put("ENTITY_NAME", entityName).put("ENTITY_ID", entityId).put("NOTIFY_FROM", module);
        JobInputObjectStore store = new JobInputObjectStore();
        store.addObject("data", data);
        store.addObject("module", module);
        store.addObject("moduleId", moduleId);
        store.addObject("helpdeskId", com.calvodex.mdh.MDHThreadLocal.getHelpdesk());
        JobQueue.addOneTimeJobToQueue(new JobInput(jobInput), store, JobExecutorEnum.APPROVAL_NOTIFICATION_JOB);
    }

    /**
     * Marks the clarification of the path resolved or pending again, after the module's checks of
     * its approval; the approval then waits for clarification while one of its clarifications is
     * pending, and the module's listener hears of it.
     */
    private APIResult markClarification(APIRequest apiRequest, boolean resolved) throws Exception
    {
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getJSONName());
        apiRequest.er = er;
        EntityMessages messages = new EntityMessages(apiRequest.entityId);
        try {
            NavigationInfo nav = apiRequest.navigationInfo;
            Long approvalId = nav.getParentId();
            Long levelId = nav.getGrandParentInfo().getParentId();
            if (get(apiRequest.entityId) == null) {
                throw new SDPAPIException(4007, "id");
            }
            Object validator = entity.getValidator();
            if (validator instanceof MLAModuleValidator) {
                ((MLAModuleValidator) validator).validateApprovalClarificationActions(approvalId, apiRequest, apiRequest.convenienceOperationName);
            }
            update("UPDATE \"APPROVALCLARIFICATIONCOMMENT\" SET \"IS_RESOLVED\" = ? WHERE \"COMMENTID\" = ?", resolved, apiRequest.entityId);
            updateClarificationStatus(approvalId, levelId, apiRequest);
            apiRequest.setTransientValue("level_id", levelId);
            apiRequest.setTransientValue("approval_id", approvalId);
            getApprovalListener(apiRequest).postApprovalClarificationAction(apiRequest.entityId, apiRequest);
            er.setData(get(apiRequest.entityId));
            messages.addSuccess(2000, apiRequest.convenienceOperationName);
        }
        catch (SDPAPIException ex) {
            messages.addFailure(ex);
        }
        er.addMessages(messages);
        return new APIResult(er);
    }

    /**
     * An approval not yet acted on waits for clarification while one of the clarifications asked
     * on it is not resolved, else for approval; its level's status follows.
     */
    private void updateClarificationStatus(Long approvalId, Long levelId, APIRequest apiRequest) throws Exception
    {
        update("UPDATE \"APPROVALDETAILS\" SET \"STATUSID\" = CASE WHEN EXISTS (SELECT 1 FROM \"APPROVALCLARIFICATIONCOMMENT\" c JOIN \"APPROVALCLARIFICATION\" a"
                + " ON a.\"COMMENTID\" = c.\"COMMENTID\" WHERE a.\"APPROVALID\" = ? AND c.\"PARENTID\" IS NULL AND c.\"IS_RESOLVED\" = FALSE) THEN ? ELSE ? END"
                + " WHERE \"APPROVALID\" = ? AND \"STATUSID\" IN (?, ?)", approvalId, MultiLevelApprovalUtil.pending_clarification, MultiLevelApprovalUtil.pending,
                approvalId, MultiLevelApprovalUtil.pending, MultiLevelApprovalUtil.pending_clarification);
        Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
        decideLevel(levelId, null, MultiLevelApprovalUtil.getInstance().getModule(entity.getName(), apiRequest.navigationInfo), moduleId);
    }

    /** A clarification asked on an approval has it wait for clarification before the module's listener hears of it. */
    @Override
    protected void fireAfter(EntityEvent event) throws Exception
    {
        if (entity.getName().contains("clarification") && event.getType() == EventType.ADD) {
            updateClarificationStatus(event.request.navigationInfo.getParentId(), event.request.navigationInfo.getGrandParentInfo().getParentId(), event.request);
        }
        super.fireAfter(event);
    }

    /**
     * A clarification added is told by mail: one asked, to the users it is asked of; an answer, to
     * the approver. The module's listener names the notice's template and fills in the record's
     * variables; $Commenter and $Comments are who wrote it and what.
     */
    @Override
    public void add(APIRequest apiRequest)
    {
        super.add(apiRequest);
        if (!entity.getName().contains("clarification") || apiRequest.er.getFinalStatus() == MessageType.FAILED) {
            return;
        }
        try {
            JSONObject clarification = (JSONObject) apiRequest.er.getData();
            boolean answer = !clarification.isNull("parent");
            MLAModuleListener listener = getApprovalListener(apiRequest);
            DataObject template = NotificationUtil.getInstance()
                    .getNotificationDetails(listener.getNotificationTemplate(answer ? "notify-approver-on-clarification-reply" : "notify-clarification-add"));
            com.adventnet.persistence.Row row = template == null ? null : template.getFirstRow("NotificationContent");
            if (row == null || Boolean.FALSE.equals(row.get("ISENABLED"))) {
                return;
            }
            List<String> to = new ArrayList<>();
            com.adventnet.servicedesk.utils.ServiceDeskUtil sdUtil = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance();
            if (answer) {
                to.add(sdUtil.getUserEMailID(RequestMLAUtil.getInstance().getApproverId(apiRequest.navigationInfo.getParentId())));
            }
            JSONArray users = answer ? new JSONArray() : clarification.optJSONArray("to");
            for (int i = 0; users != null && i < users.length(); i++) {
                to.add(sdUtil.getUserEMailID(Long.valueOf(users.getJSONObject(i).get("id").toString())));
            }
            String content = String.valueOf(row.get("CONTENT")).replace("$Commenter", String.valueOf(sdUtil.getUserName(apiRequest.userId)))
                    .replace("$Comments", clarification.optString("content"));
            Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
            JSONObject notification = listener.replaceModuleVariables(new JSONObject().put("title", row.get("SUBJECT")).put("description", content), moduleId);
            String module = MultiLevelApprovalUtil.getInstance().getModule(entity.getName(), apiRequest.navigationInfo);
            for (String mail : to) {
                if (mail != null && !mail.isEmpty()) {
                    queueNotification(entity.getName(), apiRequest.entityId, new JSONObject().put("to", mail).put("title", notification.optString("subject", notification.getString("title")))
                            .put("description", notification.getString("description")).put("notification_type", "approval"), module, moduleId);
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "The clarification's notice is not sent", e);
        }
    }

    /** The clarifications of a record named in the input (for: entity_clarifications), those asked rather than their answers, of the level when one is named. */
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
    {
        super.applyScopingRulesForSelectQuery(query, apiRequest);
        JSONObject input = apiRequest.inputData == null ? null : apiRequest.inputData.getInputJSON();
        JSONObject record = input == null || !"entity_clarifications".equals(input.optString("for")) ? null : input.optJSONObject("entity");
        if (record == null || !entity.getName().contains("clarification")) {
            return;
        }
        String table = entity.getTableName();
        Criteria crit = new Criteria(Column.getColumn(table, entity.getFieldByName("parent").getColumnName()), null, QueryConstants.EQUAL);
        for (String module : record.keySet()) {
            crit = crit.and(new Criteria(Column.getColumn(table, entity.getFieldByName(module).getColumnName()), record.getJSONObject(module).get("id"), QueryConstants.EQUAL));
        }
        JSONObject level = input.optJSONObject("approval_level");
        if (level != null) {
            crit = crit.and(new Criteria(Column.getColumn(table, entity.getFieldByName("approval_level").getColumnName()), level.get("id"), QueryConstants.EQUAL));
        }
        query.setCriteria(query.getCriteria() == null ? crit : query.getCriteria().and(crit));
    }

    /** The module's approval listener (the first of the entity's listeners that is one). */
    private MLAModuleListener getApprovalListener(APIRequest apiRequest)
    {
        for (Object listener : apiRequest.entity.getListeners()) {
            if (listener instanceof MLAModuleListener) {
                return (MLAModuleListener) listener;
            }
        }
        return new MLAModuleListener();
    }

    @Override
    public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject bean, APIRequest apiRequest) throws Exception
    {
        String entityName = apiRequest != null && apiRequest.entity != null ? apiRequest.entity.getName() : "";
        String operation = apiRequest == null ? null : apiRequest.convenienceOperationName;
        if (entityName.contains("clarification")) {
            if (apiRequest.operation == EntityOperation.ADD && operation == null && bean != null && bean.isNull("parent") && apiRequest.navigationInfo != null
                    && apiRequest.userId.equals(RequestMLAUtil.getInstance().getApproverId(apiRequest.navigationInfo.getParentId()))) {
                // a clarification is asked by the approver of the approval it is on
                apiRequest.setTransientValue("isAuthorized", Boolean.TRUE);
            }
            return approvalClarificationAuthorization(authInfo, definedRoles, bean, apiRequest);
        }
        if (operation != null) {
            switch (operation) {
                case "reset_levels": return authorizeResetApprovalLevels(apiRequest);
                case "send_for_recommendation": return authorizeSendForRecommendation(apiRequest);
                case "approve":
                case "reject":
                case "take_action": return entityName.endsWith("approval_level") ? authorizeApprovalLevelActions(apiRequest) : authorizeApprovalActions(apiRequest);
                case "history": return authorizeApprovalHistory(apiRequest);
                case "send_notification":
                case "get_notification_content": return authorizeGetNotificationContent(apiRequest);
                case "summary": return authorizeApprovalSummary(apiRequest);
                default: return authorizeOtherConvenienceOperations(authInfo, bean, apiRequest);
            }
        }
        if (entityName.endsWith("approval_level")) {
            return approvalLevelAuthorization(authInfo, definedRoles, bean, apiRequest);
        }
        return approvalAuthorization(authInfo, definedRoles, bean, apiRequest);
    }

    /** The table that links the module's records to their approval levels. */
    public String getModuleMappingTable()
    {
        return null;
    }

    public String getStageColumn()
    {
        return stageColumn;
    }

    public void setStageColumn(String stageColumn)
    {
        this.stageColumn = stageColumn;
    }

    public boolean approvalAuthorization(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject bean, APIRequest apiRequest) throws Exception
    {
        return super.isAuthorized(authInfo, definedRoles, bean, apiRequest);
    }

    public boolean approvalLevelAuthorization(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject bean, APIRequest apiRequest) throws Exception
    {
        return super.isAuthorized(authInfo, definedRoles, bean, apiRequest);
    }

    public boolean approvalClarificationAuthorization(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject bean, APIRequest apiRequest) throws Exception
    {
        return super.isAuthorized(authInfo, definedRoles, bean, apiRequest);
    }

    public boolean authorizeApprovalActions(APIRequest apiRequest) throws Exception
    {
        return false;
    }

    public boolean authorizeApprovalLevelActions(APIRequest apiRequest) throws Exception
    {
        return false;
    }

    public boolean authorizeResetApprovalLevels(APIRequest apiRequest) throws Exception
    {
        return false;
    }

    public boolean authorizeSendForRecommendation(APIRequest apiRequest) throws Exception
    {
        return false;
    }

    public boolean authorizeApprovalHistory(APIRequest apiRequest) throws Exception
    {
        return false;
    }

    public boolean authorizeApprovalSummary(APIRequest apiRequest) throws Exception
    {
        return false;
    }

    /** Whether the user may read and send the approval notification: by default the module's check of its approvals. */
    public boolean authorizeGetNotificationContent(APIRequest apiRequest) throws Exception
    {
        return approvalAuthorization(apiRequest.authInfo, null, null, apiRequest);
    }

    public boolean authorizeDeleteOnActionTakens(APIRequest apiRequest) throws Exception
    {
        return false;
    }

    /** Approval operations the module does not name are refused. */
    public boolean authorizeOtherConvenienceOperations(AuthInfo authInfo, EntityBeanObject bean, APIRequest apiRequest) throws Exception
    {
        return false;
    }

    /** Levels already in progress or decided stay. */
    public boolean allowRemovalOfInProgressOrCompletedApprovalLevel(APIRequest apiRequest) throws Exception
    {
        return false;
    }

    /** Whether the level is approved without its approvers acting (no by default). */
    public boolean autoApproveLevelCriteria(APIRequest apiRequest, String operation, Long levelId, Long userId, Long moduleId, String module, Long statusId,
            JSONObject approvalLevel, String configuredRule) throws Exception
    {
        return false;
    }

    /** The site of the module's record (none by default). */
    public Long getSiteIdForEntity(Long entityId)
    {
        return null;
    }

    /** The stage the record is in (none by default). */
    public Long getCurrentStageId(Long entityId) throws Exception
    {
        return null;
    }

    /** The approval mail content with the approval link; content and link as they are by default. */
    public String[] replaceApprovalLink(String content, Long entityId, String key, Long userId, JSONObject levelJSON, Long approvalId) throws Exception
    {
        return new String[] { content, content };
    }

    /** Tells of an approval action (nothing by default). */
    public void notifyApprovalAction(Long entityId, JSONObject approvalLevel, Long approvalId)
    {
    }

    /** The approval notification (title and description) for the record (empty by default). */
    public JSONObject getNotificationJSON(Long entityId, Long userId) throws Exception
    {
        return new JSONObject();
    }

    /** Records an approval operation in the record's history (nothing by default). */
    public void addHistoryForApprovalOperation(Object entityId, String operationName, String operationDescription, DataObject dataObject, DataObject oldDataObject,
            NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
    {
    }

    /** Records the deletion of approvals in the record's history (nothing by default). */
    public void addHistoryForApprovalDeletion(APIRequest apiRequest) throws Exception
    {
    }

    /** The module's table and id column, for the list of all approvals. */
    public String getBaseTableName()
    {
        return null;
    }

    public String getBaseColumnName()
    {
        return null;
    }

    /** The module's criteria on the list of all approvals (as given by default). */
    public Criteria getModuleCriteriaForAllApprovals(Criteria baseCriteria, String filterName) throws Exception
    {
        return baseCriteria;
    }

    /** The module's joins for the list of all approvals (as given by default). */
    public HashMap<String, Join> getModuleModifiedJoinForAllApprovals(SelectQuery query, HashMap<String, Join> modifiedJoins, String filterName) throws Exception
    {
        return modifiedJoins;
    }

    /** Lets the module change the metainfo of its approval entities (nothing by default). */
    public void modifyMetaInfo(APIRequest apiRequest, JSONObject metaInfo)
    {
    }

    @Override
    public boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo)
    {
        try {
            return super.includeFieldInMetainfo(field, inputData, parentInfo);
        }
        catch (Exception e) {
            logger.log(Level.FINE, "Metainfo field check failed", e);
            return true;
        }
    }

    @Override
    public JSONObject transformHistoryDiffJson(JSONObject histDiff)
    {
        try {
            return super.transformHistoryDiffJson(histDiff);
        }
        catch (Exception e) {
            logger.log(Level.FINE, "History diff not transformed", e);
            return histDiff;
        }
    }
}
