/*
 * Validates request business rules on top of the workflow-rule validator. Before the parent's
 * preprocessing, the rule's module type is recorded on the request's workflow meta details, and
 * service_request rules load UDFs for "service". The actions array may hold at most one SET_SLA
 * action, and only in service_request rules. doFieldValidation stores the diff on the request's
 * rule transient object. doNullableCheck reads that diff on update to waive the nullable check on
 * actions.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WFRuleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestBusinessRuleValidator extends WFRuleValidator {

	public RequestBusinessRuleValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		// Meta details may be absent for the request, in which case no module type is recorded.
		WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(APIContext.getAPIRequest());
		if(metaDetails != null){
			WFRuleBean ruleBean = (WFRuleBean) newBean;
			String moduleType = ruleBean.getModuleType();
			if(moduleType != null){
				metaDetails.setModuleType(moduleType);
				if("service_request".equals(moduleType)){
					WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
					woTransObj.setLoadUdfFor("service");
				}
			}
		}

		super.validateAndPreProcess(oldBean, newBean);
		// Service-access check runs after the parent's preprocessing and applies to both add and
		// update.
		if(!ServiceCatalogUtil.getInstance().isUserHasAccessForServiceBR() && newBean.has("module_type") && "service_request".equals(newBean.getString("module_type"))){
			throw new SDPAPIException(4002, "module_type");
		}
	}

	@Override
	protected void validateActionsArray(Map<String, FieldDiff> diff, WFRuleBean currentWFRuleBean, APIRequest apiRequest, JSONArray actions, RuleConfig ruleConfig) throws Exception {
		super.validateActionsArray(diff, currentWFRuleBean, apiRequest, actions, ruleConfig);

		// Tracks whether a SET_SLA action was already seen. Example: in a service_request rule,
		// the second SET_SLA throws, and in any other module type the first one does.
		Boolean hasSetSLAAction = Boolean.FALSE;
		if (actions != null) {
			int actionsLen = actions.length();
			for (int i = 0; i < actionsLen; i++) {
				WFActionBean actionBean = (WFActionBean) actions.getJSONObject(i);
				// Actions whose type is JSON null are skipped without being checked.
				if (actionBean != null && !JSONObject.NULL.equals(actionBean.getActionType())) {
					WorkFlowConfig.ActionType actionType = WorkFlowConfig.ActionType.getValueForString(actionBean.getActionType());
					if (actionType == WorkFlowConfig.ActionType.SET_SLA) {
						if(hasSetSLAAction || !"service_request".equals(currentWFRuleBean.getString("module_type"))){
							throw new SDPAPIException(4001, "actions");
						}
						hasSetSLAAction = true;
					}
				}
			}
		}
	}

	@Override
	public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
		WFRuleTransientObject ruleTrans = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(apiRequest);
		// Stored so that doNullableCheck, which gets no diff parameter, can read it later.
		ruleTrans.setRuleValidationDiff(diff);
		return super.doFieldValidation(diff, apiRequest, currentBean);
	}

	@Override
	protected boolean doNullableCheck(Field field, EntityOperation oper, EntityBeanObject currentBean) throws SDPAPIException {
		if(EntityOperation.UPDATE == oper) {
			if("actions".equals(field.getName())) {
				if(APIContext.getAPIRequest() != null){
					WFRuleTransientObject ruleTrans = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(APIContext.getAPIRequest());
					if(ruleTrans.getRuleValidationDiff() != null && !ruleTrans.getRuleValidationDiff().isEmpty()){
						Map<String, FieldDiff> diff = ruleTrans.getRuleValidationDiff();
						// On update, a diff of at most two entries that includes is_enabled skips
						// the parent's nullable check for actions. Example: a diff {is_enabled,
						// name} returns true, while {name, description} falls through to the
						// parent.
						if(diff.size() <= 2 && diff.containsKey("is_enabled")){
							return true;
						}
					}
				}
			}
		}
		return super.doNullableCheck(field, oper, currentBean);
	}
}
