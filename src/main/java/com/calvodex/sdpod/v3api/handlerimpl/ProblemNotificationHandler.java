/*
 * Adjusts notification handling under problems in three ways: the allowed-values lookup for the
 * sender field, inline media copying and history propagation. When the API runs as the system
 * user, the sender field lookup returns null and skips the base criteria. During a post-DB
 * workflow, media copying is decided only by the parent entity's name. propagateHistoryToParent is
 * empty, so notification history stays on the notification and is not passed up.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ProblemNotificationHandler extends NotificationHandler {

	private static Logger logger = Logger.getLogger(ProblemNotificationHandler.class.getName());
	
	public ProblemNotificationHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		String refname = referringField.getName();
		// Only the sender field is treated specially; every other referring field goes straight to
		// the base implementation.
		if("sender".equals(refname)) {
			Boolean isSystemUserInAPI = ServiceDeskUtil.getInstance().isSystemUserInAPI();
			if(isSystemUserInAPI) {
				// Returns null in place of the base criteria whenever the request runs as the
				// system user in the API.
				return null;
			}
		} 
		return super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
	}
	
	@Override
	public boolean canCopyInlineMedia(String imageUrl, String destinationReqPath, Long mediaId, Map<String, String> imgSrcVsToken, NavigationInfo mediaNavigationInfo, Long userId) throws Exception {
		// The workflow transient object is taken from the APIRequest in the current API context,
		// so the check depends on a request being active.
		WorkFlowTransientObject woTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
		logger.log(Level.INFO, "Inside canCopyInlineMedia method");
		// Inside a post-DB workflow, only the fixed parent list below decides the result; for
		// example, a parent entity named "solution" gives true, and any name not listed gives
		// false.
		if(woTransObj!=null && woTransObj.getInvokedFromPostDBWorkFlow()){
			ArrayList<String> allowedEntitiesForInlineMedia = new ArrayList<>(Arrays.asList("problem", "root_cause", "symptoms", "impact_details", "notification_template", "solution"));
			if(!allowedEntitiesForInlineMedia.contains(mediaNavigationInfo.getParentEntity().getName())){
				return false;
			}
			return true;
		}
		// Outside a post-DB workflow, or when no workflow object is present, the base handler
		// decides.
		return super.canCopyInlineMedia(imageUrl, destinationReqPath, mediaId, imgSrcVsToken, mediaNavigationInfo, userId);
	}
	
	//Notification history is not propagated to the parent problem
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		return;
	}
}
