/*
 * Limits which variables a worklog rule may use.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.rulevalidator.DefaultRuleValidator;
import com.calvodex.servicedesk.common.util.CommonUtil;

public class WorklogRuleValidator extends DefaultRuleValidator {
	public WorklogRuleValidator(Entity entity, EntityBeanObject beanObject, String ruleContext) {
		super(entity, beanObject, ruleContext);
	}
        
        @Override
        public boolean isVariableValid(Variable var) {
		// In the search_criteria context, owner_cost, total_cost and owner.cost_per_hour are
		// refused for users not allowed to view cost per hour. Other contexts and variables go to
		// the parent check.
		if ("search_criteria".equals(getRuleContext()) && ("owner_cost".equals(var.getName()) || "total_cost".equals(var.getName()) || "owner.cost_per_hour".equals(var.getName())) && !CommonUtil.getInstance().isAllowedToViewCostPerHour()) {
                    return false;
                }
                return super.isVariableValid(var);
	}
}
