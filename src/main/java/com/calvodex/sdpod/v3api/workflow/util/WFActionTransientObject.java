/*
 * Per-request holder for a rule action's site, made on first use by
 * WorkFlowRuleUtil.getWFActionTransientObjFromAPIRequest and kept on the API request.
 */
package com.calvodex.sdpod.v3api.workflow.util;

/**
 * State kept on an API request that adds or edits a rule action: the site its field updates set.
 */
public class WFActionTransientObject {

    private Object ruleActionSiteId;
    /**
     * False until set, while the site id stays null until set.
     */
    private boolean siteInFieldUpdateAction = false;

    public Object getRuleActionSiteId() {
        return ruleActionSiteId;
    }

    public void setRuleActionSiteId(Object ruleActionSiteId) {
        this.ruleActionSiteId = ruleActionSiteId;
    }

    public boolean isSiteInFieldUpdateAction() {
        return siteInFieldUpdateAction;
    }

    public void setIsSiteInFieldUpdateAction(boolean siteInFieldUpdateAction) {
        this.siteInFieldUpdateAction = siteInFieldUpdateAction;
    }
}
