/*
 * Entity validation that also accepts the "old." and "new." prefixes. It strips them before the
 * inherited path walk, so "old.status.name" is checked as "status.name". The workflow metadata is
 * kept for subclasses; nothing here reads it.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails;

/**
 * Validator of the criteria of rules: besides the entity's fields, a criteria may compare the
 * earlier and current values ("old.x", "new.x").
 */
public class ExtendedEntityCriteriaValidator extends EntityRuleValidator {

    protected final WorkFlowMetaDetails workFlowMetaDetails;

    public ExtendedEntityCriteriaValidator(Entity entity, EntityBeanObject bean, WorkFlowMetaDetails workFlowMetaDetails) {
        super(entity, bean);
        this.workFlowMetaDetails = workFlowMetaDetails;
    }

    /**
     * Leaves the workflow metadata null.
     */
    public ExtendedEntityCriteriaValidator(Entity entity, EntityBeanObject bean) {
        this(entity, bean, null);
    }

    @Override
    protected Field getFieldForXPath(String varName) {
        if (varName.startsWith("old.") || varName.startsWith("new.")) {
            // Both prefixes are four characters long, so substring(4) drops exactly "old." or
            // "new.". A bare "old" with no dot is left unchanged.
            varName = varName.substring(4);
        }
        return super.getFieldForXPath(varName);
    }
}
