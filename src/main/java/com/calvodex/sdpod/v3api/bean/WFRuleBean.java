/*
 * Typed view of a workflow rule's JSON. It gives the group, actions and events as raw JSON, the
 * module and rule types, and whether the rule is a sub-rule. A setter writes the
 * execute-on-first-match flag.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A workflow rule (business rule, custom trigger, timer). Bean of the v3 API: its values are the entity's JSON keys.
 */
public class WFRuleBean extends EntityBeanObject
{
    public WFRuleBean()
    {
        super();
    }

    public JSONObject getRuleGroup()
    {
        return optJSONObject("group");
    }

    public JSONArray getActions()
    {
        return optJSONArray("actions");
    }

    public JSONArray getEvents()
    {
        return optJSONArray("events");
    }

    public String getModuleType()
    {
        return beanStringValue("module_type");
    }

    public String getRuleType()
    {
        return beanStringValue("rule_type");
    }

    public boolean isSubRule()
    {
        // A missing or null is_sub_rule counts as a top-level rule.
        return Boolean.TRUE.equals(beanBooleanValue("is_sub_rule"));
    }

    public void setExecuteOnFirstMatch(boolean value)
    {
        put("execute_on_first_match", value);
    }
}
