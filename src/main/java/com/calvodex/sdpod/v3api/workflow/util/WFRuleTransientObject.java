/*
 * Per-request holder used while a rule is added or edited.
 * WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest makes it on first use and keeps it in the
 * request's transient values, so every later lookup in the same request sees this instance and the
 * values set earlier.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.calvodex.sdpod.v3api.FieldDiff;

import java.util.Map;

/**
 * State kept on an API request that adds or edits a workflow rule.
 */
public class WFRuleTransientObject {

    /**
     * Null until set, so readers must check it first.
     */
    private Map<String, FieldDiff> ruleValidationDiff;
    private boolean invokedFromWorkFlowForTransformValue = false;
    private Long subRuleOrderID;

    public Map<String, FieldDiff> getRuleValidationDiff() {
        return ruleValidationDiff;
    }

    public void setRuleValidationDiff(Map<String, FieldDiff> ruleValidationDiff) {
        this.ruleValidationDiff = ruleValidationDiff;
    }

    public boolean getInvokedFromWorkFlowForTransformValue() {
        return invokedFromWorkFlowForTransformValue;
    }

    public void setInvokedFromWorkFlowForTransformValue(boolean invokedFromWorkFlowForTransformValue) {
        this.invokedFromWorkFlowForTransformValue = invokedFromWorkFlowForTransformValue;
    }

    public Long getSubRuleOrderID() {
        return subRuleOrderID;
    }

    public void setSubRuleOrderID(Long subRuleOrderID) {
        this.subRuleOrderID = subRuleOrderID;
    }
}
