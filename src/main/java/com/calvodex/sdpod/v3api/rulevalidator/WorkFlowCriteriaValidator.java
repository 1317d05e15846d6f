/*
 * Workflow criteria validation that adds nothing to ExtendedEntityCriteriaValidator. Both
 * constructors forward, so the old./new. prefixes and the entity field checks work as they do
 * there.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails;

/**
 * Validator of the criteria of workflow rules (business rules, custom triggers, life cycles).
 */
public class WorkFlowCriteriaValidator extends ExtendedEntityCriteriaValidator {

    public WorkFlowCriteriaValidator(Entity entity, EntityBeanObject bean, WorkFlowMetaDetails workFlowMetaDetails) {
        super(entity, bean, workFlowMetaDetails);
    }

    /**
     * Leaves the workflow metadata null.
     */
    public WorkFlowCriteriaValidator(Entity entity, EntityBeanObject bean) {
        super(entity, bean);
    }
}
