package com.calvodex.sdpod.v3api.handlerimpl;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

/**
 * Base handler of workflow rules: metainfo of the rule's criteria and actions comes from the module's entity.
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
        JSONObject input = new JSONObject();
        input.put("for", entity.getName() + "." + forMeta);
        return input;
    }
}
