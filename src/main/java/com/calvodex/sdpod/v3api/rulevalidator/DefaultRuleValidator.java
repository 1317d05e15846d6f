/*
 * Validates criteria against an entity exactly as EntityRuleValidator does, and also stores a
 * context string for callers to read. The context does not change which fields or conditions are
 * accepted.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * An entity's rule validator that also knows what the criteria is for ("search_criteria"...).
 */
public class DefaultRuleValidator extends EntityRuleValidator {

    private final String ruleContext;

    public DefaultRuleValidator(Entity entity, EntityBeanObject beanObject, String ruleContext) {
        super(entity, beanObject);
        this.ruleContext = ruleContext;
    }

    public String getRuleContext() {
        return ruleContext;
    }
}
