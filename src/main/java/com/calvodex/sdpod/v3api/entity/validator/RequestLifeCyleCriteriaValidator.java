/*
 * Binds request life cycle criteria validation to EntityRuleValidator, passing the entity and the
 * bean under check to it unchanged and adding no rules of its own.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;

/**
 * Validates the criteria of request life cycle rules against the request entity's fields.
 */
public class RequestLifeCyleCriteriaValidator extends EntityRuleValidator
{
    public RequestLifeCyleCriteriaValidator(Entity entity, EntityBeanObject bean)
    {
        super(entity, bean);
    }
}
