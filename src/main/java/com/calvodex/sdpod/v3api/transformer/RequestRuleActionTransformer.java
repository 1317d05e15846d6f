/*
 * Specializes rule action rendering for requests. Criteria keys under "resources." are shown with
 * service catalog question names and option values. Reference-field values first flag the workflow
 * and life-cycle transient objects of the current request. SET_SLA actions are filled by an
 * internal GET call on the wfslaaction entity. Every other case is left to RuleActionTransformer.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WFRuleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.Map;

import org.json.JSONObject;

public class RequestRuleActionTransformer extends RuleActionTransformer {
	public RequestRuleActionTransformer(Entity entity) {
		super(entity);
	}

	@Override
	protected String getDisplayName(Field field, String inputfieldName, Entity moduleEntity, Entity ruleModuleEntity) {
		// If the catalog lookup throws, the stack trace is printed and the method falls back to
		// the parent's naming.
		if (inputfieldName.startsWith("resources.")) {
			try {
				return ServiceCatalogUtil.getInstance().getResourceQuestionNameForCriteriaKey(inputfieldName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return super.getDisplayName(field, inputfieldName, moduleEntity, ruleModuleEntity);
	}

	@Override
	protected Object getDisplayValue(Field field, String inputFieldName, Object fieldValue, Entity moduleEntity,
			Entity ruleModuleEntity) throws Exception {
		if (inputFieldName.startsWith("resources.")) {
			try {
				// Worked example: "resources.a_b_101" splits into ["resources", "a_b_101"] and
				// then ["a", "b", "101"]. The second part is not "text", so 101 becomes the
				// question id and the field value, parsed as a Long, becomes the option id. Text
				// questions and keys with extra dots skip to the generic path. Parse failures are
				// caught and also fall through, such as a non-numeric part, fewer than three parts
				// or a non-String value.
				String[] tokens = inputFieldName.split("\\.");
				if (tokens.length == 2) {
					String[] questionKeys = tokens[1].split("_");
					if (!"text".equals(questionKeys[1])) {
						String questionIdStr = questionKeys[2];
						Long questionId = Long.valueOf(questionIdStr);
						Long optionId = Long.valueOf((String) fieldValue);
						return ServiceCatalogUtil.getInstance().getQuestionOptionData(questionId, optionId);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Both flags are set before delegating, so they are already true while the parent resolves
		// the reference value. They are not reset here. Either transient object may be absent, and
		// then it is skipped.
		if (field.getRefEntity() != null) {
			WFRuleTransientObject wfRuleTransientObject = WorkFlowRuleUtil
					.getWFRuleTransientObjFromAPIRequest(APIContext.getAPIRequest());
			if (wfRuleTransientObject != null) {
				wfRuleTransientObject.setInvokedFromWorkFlowForTransformValue(true);
			}

			LifeCycleTransientObject lifeCycleTransientObject = LifeCycleUtil
					.getLifeCycleTransientObject(APIContext.getAPIRequest());
			if (lifeCycleTransientObject != null) {
				lifeCycleTransientObject.setInvokedFromLifeCycleForTransformValue(true);
			}
		}

		return super.getDisplayValue(field, inputFieldName, fieldValue, moduleEntity, ruleModuleEntity);
	}

	@Override
	public void transformActionsGetList(WFActionBean actionBean, ListInfo listInfo, Map additionalInfo,
			NavigationInfo navInfo, Entity moduleEntity, Entity ruleModuleEntity) throws Exception {

		WorkFlowConfig.ActionType currentType = WorkFlowConfig.ActionType.getValueForString(actionBean.getActionType());
		if (currentType.equals(WorkFlowConfig.ActionType.SET_SLA)) {
			// The GET is built for the wfslaaction entity with the id from the action's "set_sla"
			// object. If the call does not succeed the bean is left unchanged, and the parent's
			// transformation is not run for SET_SLA either.
			InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder
					.getBuilderForGetAPI(Entity.getByName("wfslaaction"), actionBean.getJSONObject("set_sla").getLong("id")) //No I18N
					.buildAndInvoke();
			if (result.isAPICallSuccessfull()) {
				actionBean.setSetSLAAction((JSONObject) result.getOutputData());
			}
		} else {
			super.transformActionsGetList(actionBean, listInfo, additionalInfo, navInfo, moduleEntity, ruleModuleEntity);
		}
	}

}
