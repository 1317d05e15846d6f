/*
 * Checks a workflow rule's actions after the base field validation. When the client sent an
 * actions array, each element is wrapped as a bean of the request_rule_action entity and stamped
 * with the module's name. Each bean's action type is then looked up. A type that is not known, or
 * an element that is not a JSON object, refuses the whole rule with error 4001 on actions. Field
 * update and notification actions go to the rule action validator's own checks, with the same diff
 * and request; other known types pass without further checks.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

/**
 * Base validator of workflow rules: the actions given with a rule are checked as beans of the
 * rule action entity, each by that entity's validator (known type, field updates naming fields of
 * the module with values they can take, notifications with their recipients).
 */
public class WFRuleValidator extends DefaultEntityValidator
{
    public WFRuleValidator(Entity entity)
    {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception
    {
        // The base checks run first, and their result is what the method returns, because the
        // action checks report failure only by throwing.
        boolean valid = super.validate(diff, currentBean, apiRequest);
        // Actions are checked only when the client gave them and they form an array, so an edit
        // that leaves actions out skips this step. The rule config is passed as null here.
        if (currentBean.isUserGivenField("actions") && currentBean.optJSONArray("actions") != null) {
            validateActionsArray(diff, (WFRuleBean) currentBean, apiRequest, getActionBeans(currentBean.getJSONArray("actions")), null);
        }
        return valid;
    }

    /** The actions as beans of the rule action entity, each naming the module the rule acts on. */
    private JSONArray getActionBeans(JSONArray actions) throws Exception
    {
        // The module is read once for all actions: the SDPOD_Entity row whose ID equals the
        // default value of this entity's module field. Without that field or a default, module
        // stays null and the beans get no module.
        Entity actionEntity = Entity.getByName("request_rule_action");
        Field moduleField = entity.getFieldByName("module");
        Row module = moduleField == null || moduleField.getDefaultValue() == null ? null
                : DataAccessUtil.getInstance().get("SDPOD_Entity", new Criteria(Column.getColumn("SDPOD_Entity", "ID"), moduleField.getDefaultValue(), 0)).getRow("SDPOD_Entity");
        JSONArray beans = new JSONArray();
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i);
            // An element that is not an object (a number, a string or null) fails the whole array
            // before any bean is checked.
            if (action == null) {
                throw new SDPAPIException(4001, "actions");
            }
            EntityBeanObject bean = EntityBeanObject.getNewBeanObject(actionEntity, action);
            if (module != null) {
                // Each action bean names the module by the row's NAME column, the module whose
                // fields a field update is checked against.
                bean.put("module", module.get("NAME"));
            }
            beans.put(bean);
        }
        return beans;
    }

    protected void validateActionsArray(Map<String, FieldDiff> diff, WFRuleBean currentWFRuleBean, APIRequest apiRequest, JSONArray actions, RuleConfig ruleConfig) throws Exception
    {
        // Null means there are no actions to check, and it is accepted without error.
        if (actions == null) {
            return;
        }
        // The validator comes from the entity registry; if it is not a RuleActionValidator, only
        // the type check below is done.
        DefaultEntityValidator validator = Entity.getByName("request_rule_action").getValidator();
        for (int i = 0; i < actions.length(); i++) {
            WFActionBean action = (WFActionBean) actions.getJSONObject(i);
            WorkFlowConfig.ActionType type = WorkFlowConfig.ActionType.getValueForString(action.getActionType());
            // getValueForString gives null for a type string it does not know, which refuses the
            // rule with 4001 on actions.
            if (type == null) {
                throw new SDPAPIException(4001, "actions");
            }
            if (validator instanceof RuleActionValidator && type == WorkFlowConfig.ActionType.FIELD_UPDATE) {
                ((RuleActionValidator) validator).validateFieldUpdateActions(action, diff, apiRequest);
            } else if (validator instanceof RuleActionValidator && type == WorkFlowConfig.ActionType.NOTIFICATION) {
                ((RuleActionValidator) validator).validateNotificationAction(action, diff, apiRequest);
            }
        }
    }
}
