/*
 * Stores and reads workflow rules together with their events and actions. On create, convertToDO
 * adds WFRule_Event_Map rows, WFAction rows, WFRule_Action_Map rows and each action type's rows to
 * the rule's own DataObject. On edit, the events or actions given in the input are first deleted
 * from the database and then added again. Delete removes them before the rule itself. Reading
 * rebuilds the events, and the actions in ORDERID order, from those tables, while applyEntityScope
 * limits listings to the entity's rule type and module.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

/**
 * Base handler of workflow rules: a rule is a WFRule row of the entity's rule type and module, with
 * its events (WFRule_Event_Map) and actions (WFRule_Action_Map, WFAction and the rows of each action
 * type) stored and read with it; metainfo of the rule's criteria and actions comes from the module's entity.
 */
public class WFRuleHandler extends DefaultEntityHandler
{
    public WFRuleHandler(Entity entity)
    {
        super(entity);
    }

    /** Hook: adjusts the metainfo of a criteria field of the rule. */
    protected void modifyCriteriaMeta(APIRequest apiRequest, JSONObject metaInfoObj, Field criteriaField, RuleConfig ruleConf) throws Exception
    {
    }

    /** The input of the metainfo call made on the module entity for a field of a rule action. */
    public JSONObject getInputDataForEntityMeta(APIRequest apiRequest, Field field, String forMeta, WorkFlowConfig.ActionType type) throws Exception
    {
        // Only the for key is set, joining the entity name and forMeta with a dot; for example, an
        // entity named rule and forMeta field_update give rule.field_update.
        JSONObject input = new JSONObject();
        input.put("for", entity.getName() + "." + forMeta);
        return input;
    }

    /** Lists only the rules of the entity's rule type and module (the defaults of its rule_type and module fields). */
    @Override
    public void applyEntityScope(SelectQuery query)
    {
        // The default scope is applied first, and the rule scope is then ANDed onto whatever
        // criteria the query has.
        super.applyEntityScope(query);
        Criteria scope = null;
        for (String name : new String[] { "rule_type", "module" }) {
            Field f = entity.getFieldByName(name);
            // A field that is absent or has no default adds no condition. With neither default,
            // the query is left as the default scope made it.
            if (f != null && f.getDefaultValue() != null) {
                Criteria c = new Criteria(Column.getColumn(f.getTableName(), f.getColumnName()), f.getDefaultValue(), 0);
                // With both defaults, the result is the rule_type condition AND the module
                // condition, each on its own field's table and column.
                scope = scope == null ? c : scope.and(c);
            }
        }
        if (scope != null) {
            query.setCriteria(query.getCriteria() == null ? scope : query.getCriteria().and(scope));
        }
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception
    {
        DataObject dobj = super.convertToDO(apiRequest);
        // The first row of the entity's table is the new rule. Its RULEID is set on the event and
        // action map rows, which go into the same DataObject as the rule.
        Row ruleRow = dobj.getFirstRow(entity.getTableName());
        addEventAndActionRows(dobj, ruleRow.get("RULEID"), apiRequest.inputData.getCurrentBeanObject());
        return dobj;
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception
    {
        super.updateDOForEdit(apiRequest, dobj);
        EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
        Object ruleID = dobj.getFirstRow(entity.getTableName()).get("RULEID");
        // Each part is replaced only when the input names it, and the deletes go straight to the
        // database rather than through dobj. An omitted part keeps its stored rows, since
        // addEventAndActionRows also adds nothing for it, while an empty array clears the part.
        if (bean.isUserGivenField("events")) {
            DataAccess.delete(new Criteria(Column.getColumn("WFRule_Event_Map", "RULEID"), ruleID, 0));
        }
        if (bean.isUserGivenField("actions")) {
            deleteActions(ruleID);
        }
        addEventAndActionRows(dobj, ruleID, bean);
    }

    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception
    {
        EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
        Long ruleID = bean.getId();
        JSONArray events = new JSONArray();
        // Each event map row costs one WFEvent lookup. A map whose event has no WFEvent row is
        // skipped, and events are returned as names.
        DataObject eventDO = DataAccessUtil.getInstance().get("WFRule_Event_Map", new Criteria(Column.getColumn("WFRule_Event_Map", "RULEID"), ruleID, 0));
        for (Iterator<?> it = eventDO.getRows("WFRule_Event_Map"); it.hasNext();) {
            Row map = (Row) it.next();
            Row event = DataAccessUtil.getInstance().get("WFEvent", new Criteria(Column.getColumn("WFEvent", "ID"), map.get("EVENTID"), 0)).getRow("WFEvent");
            if (event != null) {
                events.put(event.get("NAME"));
            }
        }
        bean.put("events", events);
        JSONArray actions = new JSONArray();
        // Actions come back in ORDERID order, each built by getActionJSON. A map row without its
        // WFAction row is skipped.
        for (Row map : getActionMapRows(ruleID)) {
            Row actionRow = DataAccessUtil.getInstance().get("WFAction", new Criteria(Column.getColumn("WFAction", "ACTIONID"), map.get("ACTIONID"), 0)).getRow("WFAction");
            if (actionRow != null) {
                actions.put(getActionJSON(actionRow));
            }
        }
        bean.put("actions", actions);
        return bean;
    }

    /** The rule's row as JSON, its criteria as the JSON array stored. */
    @Override
    protected EntityBeanObject rowToJSON(DataObject dobj, Row main) throws Exception
    {
        EntityBeanObject bean = super.rowToJSON(dobj, main);
        Object criteria = bean.opt("criteria");
        // Stored criteria text is parsed only when it starts with [ after trimming. Other text,
        // and values that are not strings, stay as the default conversion gave them.
        if (criteria instanceof String && ((String) criteria).trim().startsWith("[")) {
            bean.put("criteria", new JSONArray((String) criteria));
        }
        return bean;
    }

    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception
    {
        // The event maps and actions are removed before the default delete of the rule.
        // deleteActions finds the actions through the rule's WFRule_Action_Map rows, so it must
        // run while those rows still exist.
        Object ruleID = entityDO.getFirstRow(entity.getTableName()).get("RULEID");
        DataAccess.delete(new Criteria(Column.getColumn("WFRule_Event_Map", "RULEID"), ruleID, 0));
        deleteActions(ruleID);
        super.handleDelete(entityDO, apiRequest, entityJSON);
    }

    /** The rule's event map rows (event names of WFEvent) and its actions, in the order given. */
    private void addEventAndActionRows(DataObject dobj, Object ruleID, EntityBeanObject bean) throws Exception
    {
        // Events and actions are read only when the input names them, so an edit that omits one
        // adds nothing for it.
        JSONArray events = bean.isUserGivenField("events") ? bean.optJSONArray("events") : null;
        if (events != null) {
            for (int i = 0; i < events.length(); i++) {
                Object ev = events.get(i);
                // An event may be given as its name or as an object with a name. The name must
                // match a WFEvent row, otherwise the request fails with 4001.
                String name = ev instanceof JSONObject ? ((JSONObject) ev).optString("name", null) : ev.toString();
                Row event = DataAccessUtil.getInstance().get("WFEvent", new Criteria(Column.getColumn("WFEvent", "NAME"), name, 0)).getRow("WFEvent");
                if (event == null) {
                    throw new SDPAPIException(4001, "events");
                }
                Row map = new Row("WFRule_Event_Map");
                map.set("RULEID", ruleID);
                map.set("EVENTID", event.get("ID"));
                dobj.addRow(map);
            }
        }
        JSONArray actions = bean.isUserGivenField("actions") ? bean.optJSONArray("actions") : null;
        if (actions == null) {
            return;
        }
        Field moduleField = entity.getFieldByName("module");
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i);
            // An element that is not an object, or whose type text ActionType does not recognise,
            // fails with 4001 before any row is added for it.
            WorkFlowConfig.ActionType type = action == null ? null : WorkFlowConfig.ActionType.getValueForString(action.optString("type", null));
            if (type == null) {
                throw new SDPAPIException(4001, "actions");
            }
            Row actionRow = new Row("WFAction");
            // The name defaults to the type's text, TYPE keeps the text as given and IS_ACTIVE
            // defaults to true. MODULEID takes the module field's default, or null when there is
            // no module field.
            actionRow.set("NAME", action.optString("name", type.toString()));
            actionRow.set("TYPE", action.getString("type"));
            actionRow.set("IS_ACTIVE", action.optBoolean("is_active", true));
            actionRow.set("MODULEID", moduleField == null ? null : moduleField.getDefaultValue());
            dobj.addRow(actionRow);
            // ACTIONID is read after the row is added to the DataObject. The map row and the type
            // rows all share it, which ties them to this action.
            Object actionID = actionRow.get("ACTIONID");
            Row map = new Row("WFRule_Action_Map");
            map.set("RULEID", ruleID);
            map.set("ACTIONID", actionID);
            // ORDERID is the 1-based position in the input; for example, the third action gets 3.
            // Reading sorts by this value.
            map.set("ORDERID", (long) i + 1);
            dobj.addRow(map);
            addActionTypeRows(dobj, actionID, type, action);
        }
    }

    /** The rows of the action's type: field updates, the notification, the SLA to set, or the command of an external action. */
    private void addActionTypeRows(DataObject dobj, Object actionID, WorkFlowConfig.ActionType type, JSONObject action) throws Exception
    {
        // Each type adds its own detail rows. A type not listed here adds none, which leaves just
        // the WFAction and map rows.
        switch (type) {
            case FIELD_UPDATE: {
                JSONArray updates = action.optJSONArray("field_update");
                // A field update action needs a non-empty field_update array, otherwise it fails
                // with 4012. Each entry needs a name, since getString throws when it is missing.
                if (updates == null || updates.length() == 0) {
                    throw new SDPAPIException(4012, "field_update");
                }
                for (int j = 0; j < updates.length(); j++) {
                    JSONObject update = updates.getJSONObject(j);
                    Object value = update.opt("value");
                    Row row = new Row("WFFieldUpdateAction");
                    row.set("ACTIONID", actionID);
                    row.set("FIELDNAME", update.getString("name"));
                    // A missing or JSON null value is stored as null and anything else as text, so
                    // 5 becomes "5". is_override defaults to true, and update_config is kept as
                    // its JSON text.
                    row.set("FIELDVALUE", value == null || JSONObject.NULL.equals(value) ? null : value.toString());
                    row.set("IS_OVERRIDE", update.optBoolean("is_override", true));
                    Object config = update.opt("update_config");
                    row.set("UPDATE_CONFIG", config == null ? null : config.toString());
                    dobj.addRow(row);
                }
                break;
            }
            case NOTIFICATION: {
                JSONObject notification = action.optJSONObject("notification");
                Object template = notification == null ? null : notification.opt("template");
                // The template may be an object with an id or the id itself, so {"id":"12"} and 12
                // both store 12. Without an id the request fails with 4012, and an id that is not
                // a number makes Long.valueOf throw.
                Object templateID = template instanceof JSONObject ? ((JSONObject) template).opt("id") : template;
                if (templateID == null) {
                    throw new SDPAPIException(4012, "notification");
                }
                Row row = new Row("WFNotificationAction");
                row.set("NOTIFICATIONCONTENTID", Long.valueOf(templateID.toString()));
                row.set("ACTIONID", actionID);
                // The mode defaults to email, and the to and cc receivers are kept as JSON text,
                // or null when absent.
                row.set("NOTIFICATION_MODE", notification.optString("mode", "email"));
                row.set("TO_JSON", notification.has("to") ? notification.get("to").toString() : null);
                row.set("CC_JSON", notification.has("cc") ? notification.get("cc").toString() : null);
                dobj.addRow(row);
                break;
            }
            case SET_SLA: {
                JSONObject setSLA = action.optJSONObject("set_sla");
                JSONObject sla = setSLA == null ? null : setSLA.optJSONObject("sla");
                // set_sla must hold an sla object with an id, otherwise the request fails with
                // 4012.
                if (sla == null || !sla.has("id")) {
                    throw new SDPAPIException(4012, "set_sla");
                }
                Row row = new Row("RequestWFSLAUpdateAction");
                row.set("ACTIONID", actionID);
                row.set("SLAID", Long.valueOf(sla.get("id").toString()));
                dobj.addRow(row);
                break;
            }
            case SCRIPT:
            case EXECUTE_CLASS:
            case CUSTOM_FUNCTION:
            case WEBHOOK: {
                // The command is read from the action key that matches its type text, so an action
                // whose type text is T keeps the value under key T. A missing key stores null.
                Object command = action.opt(action.getString("type"));
                Row row = new Row("WFScriptAction");
                row.set("ACTIONID", actionID);
                row.set("COMMAND", command == null ? null : command.toString());
                dobj.addRow(row);
                break;
            }
            default:
                break;
        }
    }

    private List<Row> getActionMapRows(Object ruleID) throws Exception
    {
        List<Row> maps = new ArrayList<>();
        DataObject mapDO = DataAccessUtil.getInstance().get("WFRule_Action_Map", new Criteria(Column.getColumn("WFRule_Action_Map", "RULEID"), ruleID, 0));
        for (Iterator<?> it = mapDO.getRows("WFRule_Action_Map"); it.hasNext();) {
            maps.add((Row) it.next());
        }
        // Rows are sorted ascending by ORDERID, with a null ORDERID counted as 0 so it comes
        // first. Rows with equal order keep their read order, because List.sort is stable.
        maps.sort((a, b) -> Long.compare(a.get("ORDERID") == null ? 0L : ((Number) a.get("ORDERID")).longValue(), b.get("ORDERID") == null ? 0L : ((Number) b.get("ORDERID")).longValue()));
        return maps;
    }

    /** An action as the rule's JSON shows it: a bean of the rule action entity with its type's details. */
    private EntityBeanObject getActionJSON(Row actionRow) throws Exception
    {
        Object actionID = actionRow.get("ACTIONID");
        String type = actionRow.getString("TYPE");
        // The id is returned as text. is_active is true unless the stored value is FALSE, so a
        // null IS_ACTIVE reads as active.
        JSONObject json = new JSONObject().put("id", actionID.toString()).put("name", actionRow.get("NAME")).put("type", type)
                .put("is_active", !Boolean.FALSE.equals(actionRow.get("IS_ACTIVE")));
        WorkFlowConfig.ActionType actionType = WorkFlowConfig.ActionType.getValueForString(type);
        if (actionType == WorkFlowConfig.ActionType.FIELD_UPDATE) {
            JSONArray updates = new JSONArray();
            DataObject fu = DataAccessUtil.getInstance().get("WFFieldUpdateAction", new Criteria(Column.getColumn("WFFieldUpdateAction", "ACTIONID"), actionID, 0));
            for (Iterator<?> it = fu.getRows("WFFieldUpdateAction"); it.hasNext();) {
                Row row = (Row) it.next();
                // Only name and value are returned for each update, with a null value shown as
                // JSON null.
                updates.put(new JSONObject().put("name", row.get("FIELDNAME")).put("value", row.get("FIELDVALUE") == null ? JSONObject.NULL : row.get("FIELDVALUE")));
            }
            json.put("field_update", updates);
        } else if (actionType == WorkFlowConfig.ActionType.NOTIFICATION) {
            Row row = DataAccessUtil.getInstance().get("WFNotificationAction", new Criteria(Column.getColumn("WFNotificationAction", "ACTIONID"), actionID, 0)).getRow("WFNotificationAction");
            if (row != null) {
                JSONObject notification = new JSONObject().put("template", new JSONObject().put("id", row.get("NOTIFICATIONCONTENTID").toString())).put("mode", row.get("NOTIFICATION_MODE"));
                // The to and cc texts are parsed back into JSON objects, and putOpt leaves a key
                // out when its column is null.
                notification.putOpt("to", row.get("TO_JSON") == null ? null : new JSONObject(row.get("TO_JSON").toString()));
                notification.putOpt("cc", row.get("CC_JSON") == null ? null : new JSONObject(row.get("CC_JSON").toString()));
                json.put("notification", notification);
            }
        } else if (actionType == WorkFlowConfig.ActionType.SET_SLA) {
            Row row = DataAccessUtil.getInstance().get("RequestWFSLAUpdateAction", new Criteria(Column.getColumn("RequestWFSLAUpdateAction", "ACTIONID"), actionID, 0)).getRow("RequestWFSLAUpdateAction");
            if (row != null) {
                // set_sla carries the id of the RequestWFSLAUpdateAction row and, under sla, the
                // SLA id.
                json.put("set_sla", new JSONObject().put("id", row.get("ID").toString()).put("sla", new JSONObject().put("id", row.get("SLAID").toString())));
            }
        } else if (actionType != null) {
            Row row = DataAccessUtil.getInstance().get("WFScriptAction", new Criteria(Column.getColumn("WFScriptAction", "ACTIONID"), actionID, 0)).getRow("WFScriptAction");
            if (row != null) {
                // Any other known type shows its command under its type text, matching how it was
                // stored. A type ActionType does not recognise gets only the base keys.
                json.put(type, row.get("COMMAND"));
            }
        }
        // Every action bean is built on the request_rule_action entity, whatever the rule's own
        // entity is.
        Entity actionEntity = Entity.getByName("request_rule_action");
        return EntityBeanObject.getNewBeanObject(actionEntity, json);
    }

    /** Removes the rule's actions with the rows of their types. */
    private void deleteActions(Object ruleID) throws Exception
    {
        for (Row map : getActionMapRows(ruleID)) {
            Object actionID = map.get("ACTIONID");
            // Rows are deleted from every type table whatever the action's type, and tables with
            // no rows for the id lose nothing. WFAction goes last, after the map and type rows
            // that carry its ACTIONID.
            for (String table : new String[] { "WFFieldUpdateAction", "WFNotificationAction", "WFScriptAction", "RequestWFSLAUpdateAction", "WFRule_Action_Map", "WFAction" }) {
                DataAccess.delete(new Criteria(Column.getColumn(table, "ACTIONID"), actionID, 0));
            }
        }
    }
}
