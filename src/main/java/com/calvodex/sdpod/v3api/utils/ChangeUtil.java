/*
 * Looks up change-module configuration: stages, statuses, roles, CAB records, closure codes and
 * the default template. Most lookups build a Rule from RuleParser criteria and pass it to
 * CommonStageBasedModuleUtil or an entity handler, returning an EntityBeanObject or an id.
 * getStageId, getStatusId and getStatusIds instead query the Change_StageDefinition and
 * Change_StatusDefinition tables directly. getStatusID chains getStageID and getStatusDetails so a
 * status is resolved by internal name within one stage. Failure handling varies: several
 * rule-based lookups catch everything and return null, getStageId and getStatusId wrap and
 * rethrow, and getStatusIds logs and returns what it has.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.WorkflowSDPODAPIUtil;
import com.calvodex.sdpod.v3api.bean.Change;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeUtil extends ChangeFields {

    private static final Logger LOGGER = Logger.getLogger(ChangeUtil.class.getName());

    /**
     * Same as passing two nulls, so it always gives the bare prefix ChangeStatus_E-Mail.
     */
    public static String getNotificationType(){
        return getNotificationType(null,null);
    }

    /**
     * Both names must be non-null to get the suffixed form; if either is null only the prefix
     * comes back. Example: ("Planning", "approved") gives ChangeStatus_E-Mail_Planning_approved.
     */
    public static String getNotificationType(String stageInternalName, String statusInternalName){

        return (stageInternalName!=null && statusInternalName!=null)
                ?"ChangeStatus_E-Mail"+"_"+stageInternalName+"_"+statusInternalName
                :"ChangeStatus_E-Mail";

    }

    /**
     * Despite the throws clause, any exception from the lookup is caught and turned into null, so
     * null covers both an unknown stage and a failed lookup.
     */
    public static EntityBeanObject getStageDetails(Long stageId, boolean partial) throws Exception {
        try {
            return CommonStageBasedModuleUtil.getStageDetails(CommonStageBasedModuleUtil.StageBasedModules.CHANGE, stageId, partial);
        } catch (Exception e) {
            return null;
        }
    }

    public static EntityBeanObject getStageDetails(String stageInternalName, boolean partial) throws Exception {
        try {
            if (partial) {
                return CommonStageBasedModuleUtil.getStagePartialData(CommonStageBasedModuleUtil.StageBasedModules.CHANGE, stageInternalName);
            } else {
                // Full details are found by a rule on the internal_name field instead of the
                // name-based partial lookup used above.
                Rule rule = new Rule.Builder()
                        .withExpression(RuleParser.fromJSONObject(RuleParser.getCriteriaObject("internal_name", stageInternalName, 0)))
                        .build();
                EntityBeanObject changeEboByRule = CommonStageBasedModuleUtil.getStageDetails(CommonStageBasedModuleUtil.StageBasedModules.CHANGE, rule);
                return changeEboByRule;
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static Long getStageID(String stageInternalName) throws Exception{
        // The partial result is read as a plain JSONObject for its id key. This rule-based
        // getStageID is distinct from the SQL-backed getStageId further down, which rethrows
        // instead of returning null.
        JSONObject stage = getStageDetails(stageInternalName, true);
        if (stage != null) {
            return stage.getLong("id");
        }
        return null;
    }
    public static Long getStatusID(String statusInternalName, String stageInternalName) throws Exception{
        // The stage is resolved first because status internal names are matched only within one
        // stage; an unknown stage or status gives null.
        Long stageId = getStageID(stageInternalName);
        if (stageId != null) {
            EntityBeanObject status = getStatusDetails(stageId,statusInternalName,true);
            if (status != null) {
                return status.getId();
            }
        }
        return null;
    }

    public static EntityBeanObject getStatusDetails(Long statusId, boolean partial) throws Exception {
        try {
            return CommonStageBasedModuleUtil.getStatusDetails(CommonStageBasedModuleUtil.StageBasedModules.CHANGE, statusId,partial);
        } catch (Exception ex) {
            return null;
        }
    }

    public static EntityBeanObject getStatusDetails(Long stageId, String statusName, boolean partial) throws Exception {
        try {
            // The status must match the internal name and, through a child criterion joined with
            // logical_operator and, belong to stageId, so the same internal name in another stage
            // is not returned.
            JSONObject crit = RuleParser.getCriteriaObject("internal_name", statusName, 0);
            JSONArray children = new JSONArray();
            children.put(RuleParser.getCriteriaObject("stage.id", stageId, 0).put("logical_operator", "and"));
            crit.put("children", children);
            Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(crit)).build();
            EntityBeanObject changeEboByRule = CommonStageBasedModuleUtil.getStatusDetails(CommonStageBasedModuleUtil.StageBasedModules.CHANGE,rule);
            // Partial mode still runs the full search, then trims the result using the field
            // definitions of the module's status entity.
            if (!partial) {
                return changeEboByRule;
            } else {
                Entity entity = Entity.getByName(CommonStageBasedModuleUtil.StageBasedModules.CHANGE.getModuleEntityObj().getStatusEntityName());
                return CommonStageBasedModuleUtil.getPartialDataFromEntityJSON(entity, changeEboByRule);
            }
        } catch (Exception ex) {
            return null;
        }
    }

    public static EntityBeanObject getStatusDetailsByDisplayName(Long stageId, String displayName) throws Exception {
        try {
            // Same stage-scoped search as getStatusDetails, but on the name field rather than
            // internal_name, and always returning full details.
            JSONObject crit = RuleParser.getCriteriaObject("name", displayName, 0);
            JSONArray children = new JSONArray();
            children.put(RuleParser.getCriteriaObject("stage.id", stageId, 0).put("logical_operator", "and"));
            crit.put("children", children);
            Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(crit)).build();
            return CommonStageBasedModuleUtil.getStatusDetails(CommonStageBasedModuleUtil.StageBasedModules.CHANGE, rule);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Follows the null-on-failure pattern of the stage lookups, here with no checked exception
     * declared.
     */
    public static EntityBeanObject getChangeRoleDetails(Long changRoleId, boolean partial) {
        try {
            return CommonStageBasedModuleUtil.getRoleDetails(CommonStageBasedModuleUtil.StageBasedModules.CHANGE, changRoleId, partial);
        } catch (Exception ex) {
            return null;
        }
    }

    public static EntityBeanObject getChangeRoleDetails(String roleName, boolean partial) {
        try {
            if (partial) {
                return CommonStageBasedModuleUtil.getRolePartialData(CommonStageBasedModuleUtil.StageBasedModules.CHANGE, roleName);
            } else {
                Rule rule = new Rule.Builder()
                        .withExpression(RuleParser.fromJSONObject(RuleParser.getCriteriaObject("internal_name", roleName, 0)))
                        .build();
                EntityBeanObject changeEboByRule = CommonStageBasedModuleUtil.getRoleDetails(CommonStageBasedModuleUtil.StageBasedModules.CHANGE, rule);
                return changeEboByRule;
            }
        } catch (Exception ex) {
            return null;
        }
    }

    public static EntityBeanObject getCABDetails(Long cabId, boolean partial) {
        // Unlike the neighbouring lookups this has no catch, so whatever WorkflowSDPODAPIUtil does
        // on failure reaches the caller unchanged.
        return (partial) ? WorkflowSDPODAPIUtil.getPartialData("cab", cabId) : WorkflowSDPODAPIUtil.getEntityBeanObject("cab", cabId);
    }


    /**
     * The name is combined with a module.name criterion for change so only closure codes of this
     * module match. Exceptions propagate, and a missing code gives null.
     */
    public static Long getClosureCode(String name) throws Exception{
        Entity entity = Entity.getByName("closure_code");
        // The handler is cast to DefaultEntityHandler to reach searchAndGet; a handler of another
        // type raises ClassCastException.
        DefaultEntityHandler handler = (DefaultEntityHandler) EntityLocator.getEntityHandler(entity);

        JSONObject crit = RuleParser.combine(RuleParser.getCriteriaObject("name", name, 0), RuleParser.getCriteriaObject("module.name", "change", 0), " AND ");

        Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(crit)).build();
        JSONObject closure_code = handler.searchAndGet(rule);
        if (closure_code != null) {
            return closure_code.getLong("id");
        }
        return null;
    }

    public static Long getDefaultTemplateId() throws Exception{
        Entity entity = Entity.getByName("change_template");
        DefaultEntityHandler handler = (DefaultEntityHandler) EntityLocator.getEntityHandler(entity);

        // Searches change_template on is_default true and returns the id of the record
        // searchAndGet gives back, or null when none matches.
        Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(RuleParser.getCriteriaObject("is_default", true, 0))).build();
        JSONObject change_template_name = handler.searchAndGet(rule);
        if (change_template_name != null) {
            return change_template_name.getLong("id");
        }
        return null;
    }

    /**
     * Reads straight from the Change_StageDefinition table instead of the entity layer and returns
     * the first row's WFSTAGEID. Any failure, including the Long cast, is rethrown wrapped with a
     * workflow message.
     */
    public static Long getStageId(String name) throws Exception {
        try {

            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Change_StageDefinition"));
            sql.addSelectColumn(Column.getColumn("Change_StageDefinition", "WFSTAGEID"));
            sql.addSelectColumn(Column.getColumn("Change_StageDefinition", "NAME"));

            Criteria stageCriteria = new Criteria(Column.getColumn("Change_StageDefinition", "NAME"), name, 0);
            sql.setCriteria(stageCriteria);

            DataObject dataObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
            LOGGER.log(Level.FINE, "dataObject ......... {0}", new Object[]{dataObject});
            return (Long) dataObject.getFirstValue("Change_StageDefinition", "WFSTAGEID");
        } catch (Exception ex) {
            throw new Exception("Exception handling dynamic change stage id value for workflow", ex);
        }
    }

    public static Long getStatusId(String stageName, String statusName) throws Exception {
        try {
            Long statusId = null;
            // Delegates with a one-element name array and takes the first match. Because
            // getStatusIds logs its own errors and returns an empty array, a failed query shows up
            // here as null, not as an exception.
            JSONArray filteredStatuses = getStatusIds(stageName, new String[]{statusName});
            if(filteredStatuses.length() != 0) {
                // The id was stored as a string, and getLong converts it back to a number.
                statusId = filteredStatuses.getJSONObject(0).getLong("id");
            }
            return statusId;
        } catch (Exception ex) {
            throw new Exception("Exception handling dynamic change status id value for workflow", ex);
        }
    }

    /**
     * Joins status definitions to their stage on WFSTAGEID and keeps statuses of the named stage
     * whose STATUSNAME is among statusNames. Only rows of Change_StatusDefinition are read back,
     * so the selected stage columns are not copied into the output.
     */
    public static JSONArray getStatusIds(String stageName, String[] statusNames) {
        JSONArray filteredStatuses = new JSONArray();
        try {

            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Change_StatusDefinition"));
            sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "WFSTATUSID"));
            sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "STATUSNAME"));
            sql.addSelectColumn(Column.getColumn("Change_StageDefinition", "WFSTAGEID"));
            sql.addSelectColumn(Column.getColumn("Change_StageDefinition", "NAME"));

            Join join = new Join("Change_StatusDefinition", "Change_StageDefinition",
                    new String[]{"WFSTAGEID"}, new String[]{"WFSTAGEID"}, 2);

            sql.addJoin(join);

            Criteria stageCriteria = new Criteria(Column.getColumn("Change_StageDefinition", "NAME"), stageName, 0);
            Criteria statusCriteria = new Criteria(Column.getColumn("Change_StatusDefinition", "STATUSNAME"), statusNames, 8);

            // Both criteria must hold; statusNames goes in as a whole array, so one query covers
            // several names.
            sql.setCriteria(stageCriteria.and(statusCriteria));

            DataObject dataObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
            LOGGER.log(Level.FINE, "dataObject ......... {0}", new Object[]{dataObject});
            JSONObject statusJSON;
            // A null DataObject leaves the array empty.
            if(dataObject != null) {
                Iterator iter = dataObject.getRows("Change_StatusDefinition");
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    Long statusId = (Long) row.get("WFSTATUSID");
                    //returning JSONArray so convert the ids into String
                    statusJSON = new JSONObject();
                    // Example: WFSTATUSID 301 is stored as {"id":"301"}.
                    statusJSON.put("id", ""+statusId);
                    filteredStatuses.put(statusJSON);
                }
            }
        } catch (Exception e) {
            // Errors are logged and not rethrown; the array holds whatever was added before the
            // failure, possibly nothing.
            LOGGER.log(Level.SEVERE, "Error in retrieving statusIds", e.getMessage());
        }
        return filteredStatuses;
    }

    /**
     * Returns the id of the bean stored under fieldName, or null when change reports that field as
     * null; a non-null value that is not an EntityBeanObject raises ClassCastException.
     */
    public static Long getFieldId(Change change, String fieldName){
        Object fieldBean = change.opt(fieldName);
        if(!change.isNull(fieldName)){
            return ((EntityBeanObject)fieldBean).getId();
        }
        return null;
    }
}
