/*
 * Builds the in-memory rule list for one workflow run from a single joined query over rules,
 * groups, events and actions, then follows up with per-action queries for the tables of
 * field-update, notification and external actions. The run's module, workflow type and invocation
 * type come from the WorkFlowExecutionIO at construction and steer which rows are selected, which
 * event factory names the events and which dispatcher class each action gets. getWorkFlowRuleList
 * sorts the rule rows, opens a new group each time the group id changes and hands each top-level
 * rule to createRule, which calls createAction for each active action. Subclasses narrow the
 * selection through getModuleType and widen the query through modifyWorkFlowRuleSelectQuery.
 */
package com.calvodex.sdpod.v3api.workflow.workflow_rule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ExternalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.FieldUpdateActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.condition.FieldCriteria;
import com.calvodex.sdpod.v3api.workflow.condition.WorkFlowCondition;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEventFactory;
import com.calvodex.sdpod.v3api.workflow.rule.WorkFlowRule;
import com.calvodex.sdpod.v3api.workflow.rule.WorkFlowRuleList;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the rules of a run from the database: the enabled rules of the module and workflow type
 * (and module type, when the module has one), by group and order, with their events, criteria and
 * actions.
 *
 * Tables read (a rule added through the API lands here): WFRule(RULEID, NAME, MODULEID (the
 * module's id, request 1), RULE_TYPE ("business_rules", "custom_triggers", "timers"), MODULE_TYPE
 * ("incident_request"/"service_request" for request business rules), GROUPID, ORDERID, IS_ENABLED,
 * IS_SUBRULE, CRITERIAJSON (the criteria JSON array as text), IS_CASCADE), WFGroup(ID, ORDERID,
 * CRITERIAJSON, EXECUTE_ON_FIRST_MATCH, CASCADE_TO_NEXT_GROUP), WFRule_Event_Map(RULEID, EVENTID)
 * with WFEvent(ID, NAME: "created", "edited"...; a rule with no event runs on every event),
 * WFRule_Action_Map(RULEID, ACTIONID, ORDERID), WFAction(ACTIONID, NAME, TYPE: "field_update",
 * "notification", "set_sla", "timer", "script", "execute_class", "custom_function", "webhook",
 * "abort"; IS_ACTIVE), WFFieldUpdateAction(ACTIONID, FIELDNAME, FIELDVALUE, UPDATE_CONFIG,
 * IS_OVERRIDE) for the field updates of an action, WFNotificationAction(ACTIONID,
 * NOTIFICATIONCONTENTID, NOTIFICATION_MODE, TO_JSON, CC_JSON) with NotificationContent(SUBJECT,
 * CONTENT), WFScriptAction(ACTIONID, COMMAND) where COMMAND is the script command, class name,
 * custom function id or webhook JSON {url, method, headers, body}.
 */
public class BusinessRuleWorkFlowFactory {

    private static final Logger LOGGER = Logger.getLogger(BusinessRuleWorkFlowFactory.class.getName());

    protected final WorkFlowExecutionIO workFlowExecutionIO;
    /**
     * Read from the IO once; every query and dispatcher lookup uses this config's module.
     */
    protected final RuleConfig entityRuleConfig;
    /**
     * Invocation type of the run; it picks the dispatcher class of each action.
     */
    protected final WorkFlowConfig.WorkFlowInvocationType flowType;
    /**
     * May be null; the rule query then does not filter on RULE_TYPE, and script actions get a null
     * rule type.
     */
    protected final WorkFlowConfig.WorkFlowType workFlowType;

    public BusinessRuleWorkFlowFactory(WorkFlowExecutionIO workFlowExecutionIO) {
        this.workFlowExecutionIO = workFlowExecutionIO;
        this.entityRuleConfig = workFlowExecutionIO.ruleConfig;
        this.flowType = workFlowExecutionIO.invocationType;
        this.workFlowType = workFlowExecutionIO.workFlowType;
    }

    /**
     * The module type the rules must have (such as incident or service request); any by default.
     */
    protected String getModuleType() throws Exception {
        // Null keeps MODULE_TYPE out of the query, so rules of every module type are read.
        return null;
    }

    /**
     * The key under which the rules of this kind of run could be kept.
     */
    protected String getDynamicCacheKey() throws Exception {
        // Joins the module and the string forms of the workflow type and invocation type with
        // underscores; a null workflow type shows as "null" in the key.
        return entityRuleConfig.getModule() + "_" + workFlowType + "_" + flowType; //No I18N
    }

    /**
     * The enabled top-level rules of the run's module and workflow type, by group and rule order.
     */
    protected SelectQuery getWorkFlowRuleGroupListSelectQuery(boolean forRuleDetails, Long groupID) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("WFRule"));
        query.addJoin(new Join("WFRule", "WFGroup", new String[]{"GROUPID"}, new String[]{"ID"}, 1));
        query.addSelectColumn(Column.getColumn("WFRule", "*"));
        query.addSelectColumn(Column.getColumn("WFGroup", "*"));
        // The module name is turned into its stored module id; rule type, module type and group
        // are then ANDed on only when they are given.
        Criteria criteria = new Criteria(Column.getColumn("WFRule", "MODULEID"), WorkFlowRuleUtil.getModuleId(entityRuleConfig.getModule()), 0);
        if (workFlowType != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("WFRule", "RULE_TYPE"), workFlowType.getRuleType(), 0));
        }
        criteria = criteria.and(new Criteria(Column.getColumn("WFRule", "IS_ENABLED"), Boolean.TRUE, 0));
        String moduleType = getModuleType();
        if (moduleType != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("WFRule", "MODULE_TYPE"), moduleType, 0));
        }
        if (groupID != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("WFRule", "GROUPID"), groupID, 0));
        }
        query.setCriteria(criteria);
        // Group order first, rule order second. getWorkFlowRuleList sorts again in memory with the
        // same keys, so its grouping does not depend on how the DataObject returns rows.
        query.addSortColumn(new SortColumn(Column.getColumn("WFGroup", "ORDERID"), true));
        query.addSortColumn(new SortColumn(Column.getColumn("WFRule", "ORDERID"), true));
        return query;
    }

    /**
     * The rules with their events and actions.
     */
    protected SelectQuery getWorkFlowRuleSelectQuery() throws Exception {
        // Starts from the rule-and-group query for all groups, so filters and sorting stay the
        // same. The event and action tables are added so createRule can read them from the same
        // DataObject without a query per rule.
        SelectQuery query = getWorkFlowRuleGroupListSelectQuery(true, null);
        query.addJoin(new Join("WFRule", "WFRule_Event_Map", new String[]{"RULEID"}, new String[]{"RULEID"}, 1));
        query.addJoin(new Join("WFRule_Event_Map", "WFEvent", new String[]{"EVENTID"}, new String[]{"ID"}, 1));
        query.addJoin(new Join("WFRule", "WFRule_Action_Map", new String[]{"RULEID"}, new String[]{"RULEID"}, 1));
        query.addJoin(new Join("WFRule_Action_Map", "WFAction", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, 1));
        query.addSelectColumn(Column.getColumn("WFRule_Event_Map", "*"));
        query.addSelectColumn(Column.getColumn("WFEvent", "*"));
        query.addSelectColumn(Column.getColumn("WFRule_Action_Map", "*"));
        query.addSelectColumn(Column.getColumn("WFAction", "*"));
        // The hook runs last, after the standard joins, so a module's added tables can join onto
        // WFAction.
        return modifyWorkFlowRuleSelectQuery(query);
    }

    /**
     * Hook for a module to add the tables of its own actions.
     */
    protected SelectQuery modifyWorkFlowRuleSelectQuery(SelectQuery ruleSelectQuery) throws Exception {
        // Also applied to the timer-stage query in getActionsForStage.
        return ruleSelectQuery;
    }

    /**
     * The condition a group puts on its rules: the group's criteria, if it has any.
     */
    protected WorkFlowCondition getWorkFlowGroupCondition(DataObject ruleListDO, Long groupID) throws Exception {
        // Null means no group condition: no group id, no WFGroup rows, no matching group row, or
        // criteria that are null, blank or an empty array.
        if (groupID == null || !ruleListDO.containsTable("WFGroup")) {
            return null;
        }
        Row groupRow = ruleListDO.getRow("WFGroup", new Criteria(Column.getColumn("WFGroup", "ID"), groupID, 0));
        // Malformed CRITERIAJSON throws here and is not caught. A rule's own bad criteria in
        // createRule, by contrast, only skip that rule.
        JSONArray criteria = groupRow == null ? null : toCriteriaArray(groupRow.get("CRITERIAJSON"));
        return criteria == null || criteria.length() == 0 ? null : new FieldCriteria(criteria, false, null);
    }

    /**
     * Reads the rules of the run, in groups.
     */
    public WorkFlowRuleList.WorkFlowRuleListDetail getWorkFlowRuleList() throws Exception {
        WorkFlowRuleList.WorkFlowRuleListDetail list = new WorkFlowRuleList.WorkFlowRuleListDetail();
        DataObject ruleDO = DataAccessUtil.getInstance().get(getWorkFlowRuleSelectQuery());
        // No rule rows gives an empty list rather than null.
        if (ruleDO == null || !ruleDO.containsTable("WFRule")) {
            return list;
        }
        // A module-specific util supplies the factory only when one exists for the module and the
        // config is a WorkFlowConfig; otherwise a plain factory for the module names the events.
        WorkFlowEventFactory eventFactory = WorkFlowRuleUtil.getInstance(entityRuleConfig.getModule()).isPresent() && entityRuleConfig instanceof WorkFlowConfig
                ? WorkFlowRuleUtil.getInstance(entityRuleConfig.getModule()).get().getWorkFlowEventFactory((WorkFlowConfig) entityRuleConfig) : new WorkFlowEventFactory(entityRuleConfig.getModule());
        List<Row> ruleRows = new ArrayList<>();
        Iterator rows = ruleDO.getRows("WFRule");
        while (rows.hasNext()) {
            ruleRows.add((Row) rows.next());
        }
        // Rows without a group, without an ORDERID, or whose group cannot be found sort last
        // through Long.MAX_VALUE. List.sort is stable, so ties keep the DataObject order.
        ruleRows.sort((a, b) -> {
            int byGroup = Long.compare(groupOrder(ruleDO, a), groupOrder(ruleDO, b));
            return byGroup != 0 ? byGroup : Long.compare(toLong(a.get("ORDERID")), toLong(b.get("ORDERID")));
        });
        WorkFlowRuleList.RuleGroup currentGroup = null;
        Long currentGroupID = null;
        // first forces the opening group even for a null group id, which would otherwise equal the
        // starting null currentGroupID.
        boolean first = true;
        for (Row ruleRow : ruleRows) {
            // Subrules never open or join a group here.
            if (Boolean.TRUE.equals(ruleRow.get("IS_SUBRULE"))) {
                continue;
            }
            Long groupID = (Long) ruleRow.get("GROUPID");
            // Comparing String.valueOf makes two null ids equal without a null check. Example:
            // group ids 10, 10, null, 20 open groups for 10, null and 20, three in all.
            if (first || !String.valueOf(groupID).equals(String.valueOf(currentGroupID))) {
                Row groupRow = groupID == null || !ruleDO.containsTable("WFGroup") ? null : ruleDO.getRow("WFGroup", new Criteria(Column.getColumn("WFGroup", "ID"), groupID, 0));
                // Without a group row, first-match is off and cascading is on; cascading is off
                // only when CASCADE_TO_NEXT_GROUP is exactly FALSE.
                boolean firstMatch = groupRow != null && Boolean.TRUE.equals(groupRow.get("EXECUTE_ON_FIRST_MATCH"));
                boolean cascade = groupRow == null || !Boolean.FALSE.equals(groupRow.get("CASCADE_TO_NEXT_GROUP"));
                currentGroup = list.addGroup(groupID, getWorkFlowGroupCondition(ruleDO, groupID), firstMatch, cascade);
                currentGroupID = groupID;
                first = false;
            }
            // A rule that createRule drops still leaves its group opened, so a group can end up
            // empty.
            WorkFlowRule.WorkFlowRuleDetail rule = createRule(ruleDO, ruleRow, eventFactory);
            if (rule != null) {
                currentGroup.getRules().add(rule);
            }
        }
        return list;
    }

    /**
     * Any failure while looking up the group sorts the rule last instead of failing the whole
     * sort.
     */
    private static long groupOrder(DataObject ruleDO, Row ruleRow) {
        try {
            Object groupID = ruleRow.get("GROUPID");
            if (groupID == null || !ruleDO.containsTable("WFGroup")) {
                return Long.MAX_VALUE;
            }
            Row groupRow = ruleDO.getRow("WFGroup", new Criteria(Column.getColumn("WFGroup", "ID"), groupID, 0));
            return groupRow == null ? Long.MAX_VALUE : toLong(groupRow.get("ORDERID"));
        } catch (Exception e) {
            return Long.MAX_VALUE;
        }
    }

    private static long toLong(Object o) {
        // Non-numbers, null included, become Long.MAX_VALUE: ORDERIDs 3, null, 1 sort as 1, 3,
        // null.
        return o instanceof Number ? ((Number) o).longValue() : Long.MAX_VALUE;
    }

    /**
     * One rule from its row: events, criteria, cascade and actions in order.
     */
    protected WorkFlowRule.WorkFlowRuleDetail createRule(DataObject ruleDO, Row ruleRow, WorkFlowEventFactory eventFactory) throws Exception {
        Long ruleID = (Long) ruleRow.get("RULEID");
        WorkFlowRule.WorkFlowRuleDetail rule = new WorkFlowRule.WorkFlowRuleDetail(ruleID, ruleRow.getString("NAME"));
        rule.setGroupID((Long) ruleRow.get("GROUPID"));
        // A null IS_CASCADE counts as cascading; only FALSE turns it off.
        rule.setCascade(!Boolean.FALSE.equals(ruleRow.get("IS_CASCADE")));
        try {
            JSONArray criteria = toCriteriaArray(ruleRow.get("CRITERIAJSON"));
            if (criteria != null && criteria.length() > 0) {
                rule.setCondition(new FieldCriteria(criteria, false, null));
            }
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Criteria of rule " + ruleID + " cannot be read; rule skipped", e); //No I18N
            return null;
        }
        Criteria ofRule = new Criteria(Column.getColumn("WFRule_Event_Map", "RULEID"), ruleID, 0);
        if (ruleDO.containsTable("WFRule_Event_Map")) {
            Iterator maps = ruleDO.getRows("WFRule_Event_Map", ofRule);
            while (maps.hasNext()) {
                Row map = (Row) maps.next();
                Row eventRow = ruleDO.getRow("WFEvent", new Criteria(Column.getColumn("WFEvent", "ID"), map.get("EVENTID"), 0));
                if (eventRow != null) {
                    // The factory returns an empty Optional for event names it does not know, and
                    // those are left out. A rule can therefore end with fewer events than it has
                    // map rows.
                    Optional<WorkFlowEvent> event = eventFactory.getWorkFlowEventForString(eventRow.getString("NAME"), workFlowType);
                    event.ifPresent(rule.getEvents()::add);
                }
            }
        }
        if (ruleDO.containsTable("WFRule_Action_Map")) {
            List<Row> actionMaps = new ArrayList<>();
            Iterator maps = ruleDO.getRows("WFRule_Action_Map", new Criteria(Column.getColumn("WFRule_Action_Map", "RULEID"), ruleID, 0));
            while (maps.hasNext()) {
                actionMaps.add((Row) maps.next());
            }
            // Sorted in memory by ORDERID, missing ones last, because the rows come out of the
            // joined DataObject.
            actionMaps.sort((a, b) -> Long.compare(toLong(a.get("ORDERID")), toLong(b.get("ORDERID"))));
            for (Row map : actionMaps) {
                Row actionRow = ruleDO.getRow("WFAction", new Criteria(Column.getColumn("WFAction", "ACTIONID"), map.get("ACTIONID"), 0));
                // A missing action row, or IS_ACTIVE exactly FALSE, skips the action; a null
                // IS_ACTIVE counts as active.
                if (actionRow == null || Boolean.FALSE.equals(actionRow.get("IS_ACTIVE"))) {
                    continue;
                }
                ActionDetail action = createAction(ruleDO, actionRow, rule);
                if (action != null) {
                    // markAsReadOnly returns the detail it marks, so the marked detail is what
                    // gets stored.
                    rule.getActions().add(action.markAsReadOnly(true));
                }
            }
        }
        return rule;
    }

    private static JSONArray toCriteriaArray(Object stored) {
        if (stored == null) {
            return null;
        }
        String str = stored.toString().trim();
        if (str.isEmpty()) {
            return null;
        }
        // Text starting with "[" is read as an array; anything else is read as one object and
        // wrapped, so {"a":1} becomes [{"a":1}]. Whitespace is trimmed first, and blank text gives
        // null.
        return str.startsWith("[") ? new JSONArray(str) : new JSONArray().put(new JSONObject(str));
    }

    /**
     * The actions of a timer stage, in order.
     */
    public List<ActionDetail> getActionsForStage(Long stageID, WorkFlowRule.WorkFlowRuleDetail rule) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("WFTimerStage_Action_Map"));
        query.addJoin(new Join("WFTimerStage_Action_Map", "WFAction", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, 2));
        query.addSelectColumn(Column.getColumn("WFTimerStage_Action_Map", "*"));
        query.addSelectColumn(Column.getColumn("WFAction", "*"));
        query.setCriteria(new Criteria(Column.getColumn("WFTimerStage_Action_Map", "STAGE_ID"), stageID, 0));
        query.addSortColumn(new SortColumn(Column.getColumn("WFTimerStage_Action_Map", "ORDERID"), true));
        // The module hook is applied here too, so a module's action tables come along for stage
        // actions.
        query = modifyWorkFlowRuleSelectQuery(query);
        DataObject dobj = DataAccessUtil.getInstance().get(query);
        List<ActionDetail> actions = new ArrayList<>();
        if (dobj != null && dobj.containsTable("WFTimerStage_Action_Map")) {
            // Rows are taken in the order getRows gives them, with no in-memory ORDERID sort as in
            // createRule. Missing or inactive actions, and those createAction cannot build, are
            // left out.
            Iterator maps = dobj.getRows("WFTimerStage_Action_Map");
            while (maps.hasNext()) {
                Row map = (Row) maps.next();
                Row actionRow = dobj.getRow("WFAction", new Criteria(Column.getColumn("WFAction", "ACTIONID"), map.get("ACTIONID"), 0));
                ActionDetail action = actionRow == null || Boolean.FALSE.equals(actionRow.get("IS_ACTIVE")) ? null : createAction(dobj, actionRow, rule);
                if (action != null) {
                    actions.add(action);
                }
            }
        }
        return actions;
    }

    /**
     * One action from its row and the rows of its type's table.
     */
    protected ActionDetail createAction(DataObject ruleDO, Row actionRow, WorkFlowRule.WorkFlowRuleDetail wfRule) throws Exception {
        WorkFlowConfig.ActionType actionType = WorkFlowConfig.ActionType.getValueForString(actionRow.getString("TYPE"));
        Long actionID = (Long) actionRow.get("ACTIONID");
        // An unknown TYPE string gives a null action type. The config may also have no dispatcher
        // for a known type under this invocation type. Both cases end in the log line below and a
        // null result, which callers skip.
        Class dispatcherClass = actionType == null ? null : entityRuleConfig.getActionDispatcherClass(actionType, flowType);
        if (dispatcherClass == null) {
            LOGGER.log(Level.INFO, "Action type {0} of action {1} is not supported for {2}", new Object[]{actionRow.getString("TYPE"), actionID, entityRuleConfig.getModule()}); //No I18N
            return null;
        }
        String module = entityRuleConfig.getModule();
        ActionDetail detail;
        switch (actionType) {
            case FIELD_UPDATE:
                detail = createFieldUpdateAction(actionID, module, dispatcherClass);
                break;
            case NOTIFICATION:
                detail = createNotificationAction(actionID, module, dispatcherClass);
                break;
            case SCRIPT:
            case EXECUTE_CLASS:
            case CUSTOM_FUNCTION:
            case WEBHOOK:
                ExternalActionDispatcher.ExternalActionDetail external = new ExternalActionDispatcher.ExternalActionDetail(module, actionType, dispatcherClass);
                // With no WFScriptAction row the command is null; a null workflow type likewise
                // gives a null rule type.
                Row scriptRow = DataAccessUtil.getInstance().get("WFScriptAction", new Criteria(Column.getColumn("WFScriptAction", "ACTIONID"), actionID, 0)).getRow("WFScriptAction");
                external.setScriptActionDetail(actionID, actionRow.getString("NAME"), workFlowType == null ? null : workFlowType.getRuleType(), scriptRow == null ? null : scriptRow.getString("COMMAND"));
                if (entityRuleConfig instanceof WorkFlowConfig) {
                    WorkFlowConfig config = (WorkFlowConfig) entityRuleConfig;
                    // Return operations are always those supported for POST_DB, whatever the run's
                    // own invocation type. An operation with an alias is registered under both
                    // names with the same dispatcher class.
                    for (WorkFlowConfig.ExternalActionReturnOperationType op : config.getSupportedExternalReturnOperations(WorkFlowConfig.WorkFlowInvocationType.POST_DB)) {
                        String className = config.getExternalActionReturnOperationDispatcherClass(op, WorkFlowConfig.WorkFlowInvocationType.POST_DB).getName();
                        external.addReturnOperationDetail(op.name(), className);
                        if (op.hasAlias()) {
                            external.addReturnOperationDetail(op.getAlias(), className);
                        }
                    }
                }
                detail = external;
                break;
            default:
                // Any other type gets a bare detail carrying only module, type and dispatcher.
                detail = new ActionDetail(module, actionType, dispatcherClass);
                break;
        }
        // Id and name are set here for every kind of detail, after the type-specific parts.
        detail.setId(actionID);
        detail.setName(actionRow.getString("NAME"));
        return detail;
    }

    private ActionDetail createFieldUpdateAction(Long actionID, String module, Class dispatcherClass) throws Exception {
        FieldUpdateActionDispatcher.FieldUpdateDetail detail = new FieldUpdateActionDispatcher.FieldUpdateDetail(module, dispatcherClass);
        // One action can own several rows, one per field, and all of them are added to the same
        // detail.
        DataObject dobj = DataAccessUtil.getInstance().get("WFFieldUpdateAction", new Criteria(Column.getColumn("WFFieldUpdateAction", "ACTIONID"), actionID, 0));
        if (dobj != null && dobj.containsTable("WFFieldUpdateAction")) {
            Iterator rows = dobj.getRows("WFFieldUpdateAction");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Object config = row.get("UPDATE_CONFIG");
                String configText = config == null ? "" : config.toString().trim();
                // UPDATE_CONFIG may be a JSON object or plain text. Text starting with "{" is
                // parsed, other text x becomes {"type":"x"}, and blank or null gives null.
                JSONObject updateConfig = configText.isEmpty() ? null : configText.startsWith("{") ? new JSONObject(configText) : new JSONObject().put("type", configText); //No I18N
                detail.addFieldValue(row.getString("FIELDNAME"), updateConfig, row.get("FIELDVALUE"));
                // Override is set for the whole action as soon as any row has IS_OVERRIDE TRUE,
                // and a later row never clears it.
                if (Boolean.TRUE.equals(row.get("IS_OVERRIDE"))) {
                    detail.setOverride(true);
                }
            }
        }
        return detail;
    }

    private ActionDetail createNotificationAction(Long actionID, String module, Class dispatcherClass) throws Exception {
        WorkFlowNotificationActionDispatcher.NotificationActionDetail detail = new WorkFlowNotificationActionDispatcher.NotificationActionDetail(module, dispatcherClass);
        Row row = DataAccessUtil.getInstance().get("WFNotificationAction", new Criteria(Column.getColumn("WFNotificationAction", "ACTIONID"), actionID, 0)).getRow("WFNotificationAction");
        // Without a notification row the detail comes back with nothing filled in beyond module
        // and dispatcher.
        if (row == null) {
            return detail;
        }
        Object mode = row.get("NOTIFICATION_MODE");
        // A null NOTIFICATION_MODE is read as "email".
        detail.setNotificationMode(WorkFlowConfig.NotificationModeType.getValueForString(mode == null ? "email" : mode.toString())); //No I18N
        readReceivers(detail, row.get("TO_JSON"), WorkFlowNotificationActionDispatcher.NotificationAddressType.TO);
        readReceivers(detail, row.get("CC_JSON"), WorkFlowNotificationActionDispatcher.NotificationAddressType.CC);
        Long contentID = (Long) row.get("NOTIFICATIONCONTENTID");
        if (contentID != null) {
            // The template id is kept even when its NotificationContent row is missing; subject
            // and content are then left unset.
            detail.setNotificationTemplateID(contentID);
            Row content = DataAccessUtil.getInstance().get("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), contentID, 0)).getRow("NotificationContent");
            if (content != null) {
                detail.setSubject(content.getString("SUBJECT"));
                detail.setContent(content.getString("CONTENT"));
            }
        }
        return detail;
    }

    /**
     * Receivers stored as {"users":[ids], "placeholders":[ids], "emails":"a@x,b@y"}.
     */
    private static void readReceivers(WorkFlowNotificationActionDispatcher.NotificationActionDetail detail, Object stored, WorkFlowNotificationActionDispatcher.NotificationAddressType type) {
        if (stored == null || stored.toString().trim().isEmpty()) {
            return;
        }
        // Non-blank text that is not a JSON object throws a JSONException out of the action build.
        JSONObject json = new JSONObject(stored.toString());
        JSONArray users = json.optJSONArray("users"); //No I18N
        if (users != null) {
            // Ids may be stored as numbers or numeric strings, since each goes through toString
            // and Long.valueOf. {"users":[5,"7"]} adds users 5 and 7, and a non-numeric id throws
            // NumberFormatException.
            users.forEach(u -> detail.addUser(Long.valueOf(u.toString()), type));
        }
        JSONArray placeHolders = json.optJSONArray("placeholders"); //No I18N
        if (placeHolders != null) {
            placeHolders.forEach(p -> detail.addPlaceHolder(Long.valueOf(p.toString()), type));
        }
        // A missing key gives null; the emails string is passed on whole, not split.
        String emails = json.optString("emails", null); //No I18N
        if (emails != null && !emails.isEmpty()) {
            // Only CC goes to the CC setter; every other address type sets the To address.
            if (type == WorkFlowNotificationActionDispatcher.NotificationAddressType.CC) {
                detail.setCCAddress(emails);
            } else {
                detail.setToAddress(emails);
            }
        }
    }
}
