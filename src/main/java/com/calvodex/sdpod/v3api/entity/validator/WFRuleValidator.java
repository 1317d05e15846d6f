package com.calvodex.sdpod.v3api.entity.validator;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;

/**
 * Base validator of workflow rules: each action of a rule must name its type.
 */
public class WFRuleValidator extends DefaultEntityValidator
{
    public WFRuleValidator(Entity entity)
    {
        super(entity);
    }

    protected void validateActionsArray(Map<String, FieldDiff> diff, WFRuleBean currentWFRuleBean, APIRequest apiRequest, JSONArray actions, RuleConfig ruleConfig) throws Exception
    {
        if (actions == null) {
            return;
        }
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i);
            if (action == null || (!action.has("type") && !action.has("id"))) {
                throw new SDPAPIException(4001, "actions");
            }
        }
    }
}
