/*
 * Applies the rule action validation to workflow actions and adds no rules of its own.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Base validator of workflow actions.
 */
public class WFActionValidator extends RuleActionValidator
{
    public WFActionValidator(Entity entity)
    {
        super(entity);
    }

}
