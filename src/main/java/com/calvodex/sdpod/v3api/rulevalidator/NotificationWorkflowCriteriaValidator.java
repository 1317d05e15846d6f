/*
 * Notification workflow criteria validator that accepts the to, cc and bcc email_id variables
 * directly. All other variables and operators are judged by ExtendedEntityCriteriaValidator.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails;

public class NotificationWorkflowCriteriaValidator extends ExtendedEntityCriteriaValidator {

    public NotificationWorkflowCriteriaValidator(Entity entity, EntityBeanObject script, WorkFlowMetaDetails wfdetailsObj) {
        super(entity, script, wfdetailsObj);        
    }
    public NotificationWorkflowCriteriaValidator(Entity entity, EntityBeanObject script) {
        super(entity, script);
    }
    @Override
    public boolean isOperatorValid(Expression exp, Operation operator) {
        // Any operator is accepted for the three recipient email variables. Names must match
        // exactly, so "To.email_id" still falls through to the parent check.
        if (exp instanceof Variable) {            
            String currentName = ((Variable)exp).getName();
            if ( currentName.equals("to.email_id") || currentName.equals("cc.email_id") || currentName.equals("bcc.email_id")) {                        
                return true;
            }
        }        
        return super.isOperatorValid(exp, operator);
    }
    
    @Override
    public boolean isVariableValid(Variable var) {
        // Recipient email variables are valid here without any further lookup; every other name
        // uses the parent's rule.
        String currentName = var.getName();
         
        if ( currentName.equals("to.email_id") || currentName.equals("cc.email_id") || currentName.equals("bcc.email_id")) { 
                        return true;                       
            }                  
        return super.isVariableValid(var);
    }
}
