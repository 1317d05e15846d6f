/*
 * Request workflow criteria validator that adds rules for variables under "resources", in plain,
 * "old." and "new." forms. Such a variable is valid only when its key names a qstn_ question that
 * ServiceCatalogUtil accepts. Only text operators apply to it, and its plain form resolves to the
 * entity's resources field. All other variables defer to WorkFlowCriteriaValidator.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

public class RequestWorkFlowCriteriaValidator extends WorkFlowCriteriaValidator {

    public RequestWorkFlowCriteriaValidator(Entity wfentity, EntityBeanObject script, WorkFlowMetaDetails wfdetailsObj) {
            super(wfentity, script, wfdetailsObj);        	
    }
    public RequestWorkFlowCriteriaValidator(Entity wfentity, EntityBeanObject script) {
            super(wfentity, script);
    }
    
    @Override
    public boolean isVariableValid(Variable var) {
        final String varName = var.getName();
        if (varName.startsWith("resources.") || varName.startsWith("old.resources.") || varName.startsWith("new.resources.")) {
            // Splitting on dots puts the key at index 1 for "resources.qstn_12" and at index 2 for
            // "new.resources.qstn_12".
            String[] tokens = varName.split("\\.");
            String questionKey = null;
            if (tokens[0].equals("resources")) {
                questionKey = tokens[1];
            } else {
                questionKey = tokens[2];
            }
            if (questionKey.startsWith("qstn_")) {
                // The question id is the text after the last underscore, so qstn_12 gives 12. A
                // non-numeric suffix makes Long.valueOf throw before the try is reached.
                String questionIdStr = questionKey.substring(questionKey.lastIndexOf("_") + 1);
                Long questionId = Long.valueOf(questionIdStr);
                try {
                    return ServiceCatalogUtil.getInstance().isValidQuestion(questionId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A resources variable whose key is not qstn_, or whose lookup threw, is rejected here
            // and never reaches the parent.
            return false;
        }
        return super.isVariableValid(var);
    }
    
    @Override
    public boolean isOperatorValid(Expression exp, Operation operator) {
        if (exp instanceof Variable) {
            final String varName = ((Variable)exp).getName();
            if (varName.startsWith("resources.") || varName.startsWith("old.resources.") || varName.startsWith("new.resources.")) {
                String opSymbol = operator.getSymbol();
                return TEXT_SYMBOLS.contains(opSymbol);
            }
        }
        return super.isOperatorValid(exp, operator);
    }
    
    @Override
    protected Field getFieldForXPath(String varName) {
        // Only the unprefixed form maps to the resources field; "old." and "new." forms go to the
        // parent.
        if (varName.startsWith("resources.")) {
            return EntityFields.getFieldByName(getEntity(), "resources");
        }
        return super.getFieldForXPath(varName);
    }
}
