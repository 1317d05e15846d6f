/*
 * Applies release business rules around each release create, update or delete. Before the write,
 * it fills template defaults, validates stage and status, and sets the emergency flag and
 * completed time on the incoming bean. After the write, it records status comments, opens and
 * closes stage data rows, sends update notifications, resets approval levels and clears stored
 * workflow statements. Both phases then pass the event to per-stage listeners, looked up by name
 * in a shared static map, in the order the request lists the stages. The map is filled by the
 * constructor, so every static dispatch depends on an instance having been built first.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.release.listener.ReleaseBaseListener;
import com.calvodex.servicedesk.release.utils.ReleaseAPIUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseConstants;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.workflow.builder.WorkflowProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseListener implements EntityListener {
	private static Logger logger = Logger.getLogger(ReleaseListener.class.getName());
	/**
	 * Shared by all instances and reassigned on every construction; it stays null until the first
	 * ReleaseListener is created.
	 */
	private static LinkedHashMap<String, ReleaseBaseListener> stageListenerMap = null;
	/**
	 * Set once in the static block; if getInstance throws, only the message is logged and this
	 * stays null.
	 */
	private static ReleaseUtil releaseUtil = null;
	
	static {
		try {
			releaseUtil = ReleaseUtil.getInstance();
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Error getting instance of utils {0}",ex.getMessage());
		}
	}

	public ReleaseListener() throws Exception {
		stageListenerMap = ReleaseAPIUtil.getInstance().getStageListeners();
	}

	public void beforeDBEvent(EntityEvent event) throws Exception {
		String entity = event.getEntity().getName();
		EventType eventType = event.getType();
		APIRequest apiRequest = event.request;
		if(entity.equals("release")){
			// Template defaults are filled only for adds that are server-side, carry no Referer
			// transient value, or whose Referer contains forwardTo=apidoc; other client adds skip
			// this block.
			if(eventType.equals(EventType.ADD) && (!apiRequest.requestPolicy.fromClient || apiRequest.getTransientValue("Referer") == null || apiRequest.getTransientValue("Referer").toString().contains("forwardTo=apidoc"))){ //no i18n
				// Precondition: the request must carry RELEASE_TEMPLATE_PROPERTIES, since the next
				// line dereferences it without a check.
				HashMap templateProperties = (HashMap) apiRequest.getTransientValue("RELEASE_TEMPLATE_PROPERTIES");
				JSONObject defaultJSON = (JSONObject)templateProperties.get("DEFAULT_TEMPLATE_VALUES_FIELDS"); 	//No I18N				
				//For all Release default fields and stage/status fields
				this.fillDefaultValuesForRelDefaultFields(event.new_beanobj,templateProperties,apiRequest);  //No I18N
				// Runs after defaults are merged, so a stage and status supplied by the template
				// are validated as well.
				this.ValidateStageStatusandRemove(event.new_beanobj,defaultJSON); 
			}
			// Updates with no differing values skip the emergency flag, completed time and stage
			// listeners entirely.
			if(eventType.equals(EventType.ADD) || (eventType.equals(EventType.UPDATE) && event.differingValues.size() > 0 ) ){
				this.setIsEmergencyFlag(eventType, event.differingValues, event.new_beanobj);
				this.handleCompletedTime(eventType, event.differingValues,event.old_ro_beanobj,event.new_beanobj);
				//Trigger individual Stage Listeners
				ArrayList userGivenStageList = (ArrayList) event.request.getTransientValue("USER_GIVEN_STAGES"); //No I18N
					if(userGivenStageList != null) {
						Iterator stageItr = userGivenStageList.iterator();
						while(stageItr.hasNext()) {
							String stageName = (String) stageItr.next();
							// Every user-given stage name must be a key in stageListenerMap.
							ReleaseBaseListener listenerInstance = stageListenerMap.get(stageName);
							listenerInstance.beforeDBEvent(event);
						}
					}	
			}
		}
	}

	@Override
	public void afterDBEvent( EntityEvent event) throws Exception{
		String entity = event.getEntity().getName();
		EventType eventType = event.getType();
		ArrayList userGivenStageList = (ArrayList) event.request.getTransientValue("USER_GIVEN_STAGES"); //No I18N
		ReleaseBaseListener listenerInstance = null;
		if(entity.equals("release")){
			// The common steps run before the stage listeners, so those listeners see the status
			// comment, stage data and notification already handled.
			if(eventType.equals(EventType.ADD) || (eventType.equals(EventType.UPDATE) && event.differingValues.size() > 0)){
				//Common Listener Methods
				this.handleStatusComment(event);
				this.updateStageActualTimes(event);
				this.handleCommonNotifications(event);

				// Approval levels are reset only when an update moves the release to another
				// stage, never on add.
				if(eventType.equals(EventType.UPDATE) && event.differingValues.containsKey("stage")) {
					this.handleApprovalLevelReset(event.new_beanobj);
				}
				//Trigger individual Stage Listeners
				if(userGivenStageList != null) {
					Iterator stageItr = userGivenStageList.iterator();
					while(stageItr.hasNext()) {
						String stageName = (String) stageItr.next();
						listenerInstance = stageListenerMap.get(stageName);
						listenerInstance.afterDBEvent(event);
					}
				}
				// When an update clears the workflow, stored workflow statements for the release
				// are deleted; the request's entityId serves as the release ID.
				if(eventType.equals(EventType.UPDATE) && event.differingValues.containsKey("workflow") && event.new_beanobj.isNull("workflow")) {
					this.resetCurrentWorkflowStatement(event.request.entityId);
				}
				
			}
			// Workflow post-activities run for every add or update, including updates with no
			// differing values.
			if(eventType.equals(EventType.ADD) || eventType.equals(EventType.UPDATE)){
				WorkflowProcessor.getInstance().handleWFPostActivities(event.request, event.new_beanobj, event.differingValues);
			}
			// Trash moves and restores always go to the submission stage listener, whatever stage
			// the release is in.
			if("move_to_trash".equals(event.request.convenienceOperationName) || "restore_from_trash".equals(event.request.convenienceOperationName)) {
				stageListenerMap.get(ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName()).afterDBEvent(event);
			}
		}
		else if(entity.equals("release_to_release_role")) {
			// Role links are handled by the first user-given stage's listener only, and only for
			// top-level requests.
			if(!event.request.isSubRequest() && userGivenStageList != null){
				listenerInstance = stageListenerMap.get(userGivenStageList.get(0));
				listenerInstance.afterDBEvent(event);
			}
		}
	}


	/**
	 * Deletes the ReleaseWorkflowStatement rows matched on RELEASEID; any failure is printed and
	 * swallowed, so the caller continues.
	 */
	private void resetCurrentWorkflowStatement(Long releaseId) {
		Criteria delCriteria = new Criteria(Column.getColumn("ReleaseWorkflowStatement", "RELEASEID"), releaseId, 0);
		try {
			DataAccessUtil.getInstance().delete(delCriteria);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Resets the levels only when the ReleaseApprovals/RestrictResetLevels config parses as true;
	 * parseBoolean turns any other value, including null, into false. With a workflow, the new
	 * stage's levels are deleted outright. Without one, a reset_levels convenience update is sent
	 * through the approval_levels API as the system user.
	 */
	private void handleApprovalLevelReset(EntityBeanObject releaseBean) throws Exception {
		EntityBeanObject stage = releaseBean.getEntityBeanObject("stage");
		boolean restrictResetLevels = Boolean.parseBoolean(ReleaseUtil.getInstance().getReleaseConfig("ReleaseApprovals", "RestrictResetLevels"));

		if(stage != null && !restrictResetLevels) {
			EntityBeanObject workflow = releaseBean.getEntityBeanObject("workflow");
			if(workflow != null) {
				deleteStageApprovalLevels(releaseBean.getId(), stage.getId());
			}
			else {
				String approvalLevelURL = "/releases/"+releaseBean.getId()+"/"+"approval_levels";
				// For stage 42 this builds {'approval_level':{'stage':[42]}}, since the JSONArray
				// prints as [42].
				JSONObject inputData = new JSONObject("{'approval_level':{'stage':"+new JSONArray().put(stage.getId())+"}}");
				SDPAPIUtil.invokeAPICall("release_approval_level", null, EntityOperation.UPDATE, inputData,SDPAPIUtil.getNavigationInfo(approvalLevelURL), "reset_levels", null, false, false, false, ServiceDeskUtil.getInstance().getSystemUser(), false, null, false);
			}
		}
	}

	/**
	 * Lists this release's approval levels whose stage.id equals stageId, asking only for their
	 * ids, then bulk-deletes them as the system user.
	 */
	private void deleteStageApprovalLevels(Long releaseId, Long stageId) throws Exception {
		String approvalLevelURL = "/releases/"+releaseId+"/"+"approval_levels";
		JSONObject searchCriteria = MultiLevelApprovalUtil.getInstance().getChildCriteria("stage.id", stageId, "=", "AND");
		JSONObject levelListInfo = new JSONObject();
		levelListInfo.put("search_criteria", searchCriteria);
		levelListInfo.put("fields_required", new JSONArray().put("id"));
		JSONArray approvalLevelsArray = SDPAPIUtil.invokeListAPICall("release_approval_level", levelListInfo, approvalLevelURL, ServiceDeskUtil.getInstance().getSystemUser(), true, false).er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels");
		if(approvalLevelsArray.length() > 0) {
			//To Delete only particular level
			Long[] approvalIds = new Long[approvalLevelsArray.length()];
			for (int i=0; i < approvalLevelsArray.length(); i++) {
				approvalIds[i] = approvalLevelsArray.getJSONObject(i).getLong("id");
			}
			SDPAPIUtil.invokeBulkDelete("release_approval_level", approvalIds, approvalLevelURL, ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, null, Boolean.FALSE);
		}
	}

	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}
	
	/**
	 * Static DataObject-phase hook that delegates to the COMMON stage listener; it needs the map
	 * filled by a constructor call.
	 */
	public static void beforeDBEvent(APIRequest apiRequest,DataObject dataObj) throws Exception {
		stageListenerMap.get(ReleaseAdminUtil.ReleaseStages.COMMON.getInternalName()).beforeDBEvent(dataObj, apiRequest);
	}
	
	/**
	 * On every add, and on updates that change status, writes one ReleaseStatusComments row. The
	 * row holds the current stage and status IDs, the bean's comment (optString gives an empty
	 * string when absent), the current time and the logged-in user. Both stage and status must be
	 * set on the new bean.
	 */
	private static void handleStatusComment(EntityEvent event) throws Exception {
		if(EventType.ADD.equals(event.getType()) || (event.differingValues.containsKey("status"))){
		EntityBeanObject newBean = event.new_beanobj;
		Long stage = newBean.getEntityBeanObject("stage").getId();
		Long status = newBean.getEntityBeanObject("status").getId();
		Row stsCommentsRow = new Row("ReleaseStatusComments");
			stsCommentsRow.set("RELEASEID", newBean.getId());
		stsCommentsRow.set("STAGEID", stage);
		stsCommentsRow.set("STATUSID", status);
			stsCommentsRow.set("COMMENTS", newBean.optString("comment"));
			stsCommentsRow.set("COMMENTEDON", System.currentTimeMillis());
			stsCommentsRow.set("COMMENTEDBY", APIContext.getLoggedInUserId());
		DataObject dataObj = ResourcesUtil.getInstance().constructDataObject();
		dataObj.addRow(stsCommentsRow);
		ResourcesUtil.getInstance().add(dataObj);
		}
	}

	/**
	 * Keeps per-stage actual start and end times in release_stage_data. On a stage change, up to
	 * 100 rows for the old or new stage are listed; the old stage's row gets an end time and the
	 * new stage's row gets a start time, each only if unset. A new row with a start time is added
	 * on add, or when no row for the new stage was found.
	 */
	private static void updateStageActualTimes(EntityEvent event) throws Exception{

		EventType eventType = event.getType();

        String reqPath;
        APIRequest apiRequest;
        if (EventType.ADD.equals(eventType) || EventType.UPDATE.equals(eventType)) {
            // One timestamp is shared, so the old stage's end equals the new stage's start.
            JSONObject currentTime = new JSONObject().put("value", System.currentTimeMillis());
            EntityBeanObject oldBean = event.old_ro_beanobj;
            EntityBeanObject newBean = event.new_beanobj;
            // On add there is no old bean, so oldStageId is null and no existing row can match it.
            Long oldStageId = (oldBean != null ? oldBean.getEntityBeanObject("stage").getId() : null);
            Long newStageId = newBean.getEntityBeanObject("stage").getId();

            boolean isNewStage = (eventType.equals(EventType.ADD) || (eventType.equals(EventType.UPDATE) && event.differingValues.containsKey("stage")));

            if (EventType.UPDATE.equals(eventType) && event.differingValues.containsKey("stage")) {
                JSONObject sc_old = RuleParser.getCriteriaObject("stage", newStageId, 0);

                JSONObject sc_new = RuleParser.getCriteriaObject("stage", oldStageId, 0);
                // The two criteria are joined with OR, so the result does not depend on which
                // variable holds which stage.
                JSONObject search_criteria = RuleParser.combine(sc_old, sc_new, "OR");

                JSONArray fieldsRequired = new JSONArray(Arrays.asList("id", "stage", "actual_start_time", "actual_end_time"));
                reqPath = "/releases/" + newBean.getId() + "/stage_data";
                JSONObject listInfo = new JSONObject().put("search_criteria", search_criteria).put("row_count", 100).put("fields_required", fieldsRequired);
                apiRequest = SDPAPIUtil.invokeListAPICall("release_stage_data", listInfo, reqPath, null, true, false);
                // If the list call does not succeed, nothing is updated and isNewStage stays true,
                // so a fresh row is added below.
                if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
                    JSONArray stageDataArray = apiRequest.er.getResultJSON(EntityOperation.GET).getJSONArray("stage_data");
                    for (int i = 0; i < stageDataArray.length(); i++) {
                        JSONObject stageData = stageDataArray.getJSONObject(i);
                        Long stageDataId = stageData.getLong("id");
                        Long stageId = stageData.getJSONObject("stage").getLong("id");
                        boolean needUpdate = false;
                        if (stageId.equals(oldStageId)) {
                            JSONObject actualEndTime = stageData.optJSONObject("actual_end_time");
                            if (actualEndTime == null) {
                                stageData.put("actual_end_time", currentTime);
                                needUpdate = true;
                            }
                        } else if (stageId.equals(newStageId)) {
                            JSONObject actualStartTime = stageData.optJSONObject("actual_start_time");
                            if (actualStartTime == null) {
                                stageData.put("actual_start_time", currentTime);
                                needUpdate = true;
                            }
                            // Any existing row for the new stage suppresses the add, even when its
                            // start time was already set. Example, stage 5 to 7: row 5 without an
                            // end time gets one; if row 7 exists nothing is added, otherwise a row
                            // for 7 is added.
                            isNewStage = false;
                        }
                        if (needUpdate) {
                            APIRequest apiStageRequest = SDPAPIUtil.invokeUpdateAPI("release_stage_data", stageDataId, "/releases/" + newBean.getId() + "/stage_data/" + stageDataId, stageData, ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, false, null, false, Boolean.FALSE);
                            // Update and add failures are only logged; the release save itself is
                            // not affected.
                            if (apiStageRequest.er.getFinalStatus() == MessageType.FAILED) {
                                logger.log(Level.SEVERE, "Updating actual start/end times to stage data failed for release stage data with ID {0}", stageDataId);
                            }
                        }
                    }
                }
            }
            if (isNewStage) {
                // The stage id is sent as a string inside the stage object.
                JSONObject stageData = new JSONObject().put("stage", new JSONObject().put("id", String.valueOf(newStageId))).put("actual_start_time", currentTime);
                reqPath = "/releases/" + newBean.getId() + "/stage_data";
                apiRequest = SDPAPIUtil.invokeAddAPI("release_stage_data", reqPath, stageData, ServiceDeskUtil.getInstance().getSystemUser(), true, false, false, false, null, false, Boolean.FALSE);
                if (apiRequest.er.getFinalStatus() == MessageType.FAILED) {
                    logger.log(Level.SEVERE, "Adding release stage data failed for release with ID {0} , stage ID => {1}", new Object[]{newBean.getId(), newStageId});
                }
            }
		}
	}
	
	/**
	 * On add, or when the template changes, copies is_emergency from the template's associated
	 * fields onto the bean as emergency. optBoolean yields false when the key is missing. Template
	 * properties are read from the request in APIContext, not from a parameter.
	 */
	private void setIsEmergencyFlag(EventType eventType, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws SDPAPIException {
		if(EventType.ADD.equals(eventType) || (diff != null && diff.containsKey("template"))){
			HashMap templateProperties = (HashMap) APIContext.getAPIRequest().getTransientValue("RELEASE_TEMPLATE_PROPERTIES");
			Boolean isEmergency = ((JSONObject) templateProperties.get("RELEASE_TEMPLATE_ASSOCIATED_FIELDS")).optBoolean("is_emergency");
			JSONObject isEmergencyJSON = new JSONObject();
			isEmergencyJSON.put("emergency", isEmergency);
			currentBean.merge(isEmergencyJSON);
		}
	}
	
	private void handleCompletedTime(EventType eventType, Map<String, FieldDiff> diff,EntityBeanObject oldBean,EntityBeanObject newBean) throws Exception{
		//Update Completed Time only when release stage/status changed: set it to now when closed-completed, clear it when reopened
		
		if(releaseUtil.isStageStatusChanged(newBean,oldBean)){
			boolean isOldStatusClosed = false;
			boolean isNewStatusClosed = false;
			// On add the old bean is null, so the release counts as not previously closed.
			if(oldBean != null){
				isOldStatusClosed = releaseUtil.isClosed_Completed(oldBean);
			}
			//load values after null check
			isNewStatusClosed = releaseUtil.isClosed_Completed(newBean);
			// Example: moving from closed-completed to an open status sets completed_time to JSON
			// null. Any change into closed-completed, even from another closed-completed pair,
			// resets it to now.
			if(isOldStatusClosed && !isNewStatusClosed) {
					newBean.merge(new JSONObject().put("completed_time",JSONObject.NULL));
			}
			if(isNewStatusClosed) {
				newBean.merge(new JSONObject().put("completed_time", new JSONObject().put("value", System.currentTimeMillis())));
			}
		}
	}

	/**
	 * Fills only fields the bean lacks: the workflow from the template's associated fields, then
	 * each STAGE_STATUS_FIELDS entry that the template's default values contain. User-given values
	 * are never overwritten.
	 */
	private void fillDefaultValuesForRelDefaultFields(EntityBeanObject newBean,HashMap templateProperties,APIRequest apiRequest) throws SDPAPIException {
		
		JSONObject defaultValueJSON = (JSONObject)templateProperties.get("DEFAULT_TEMPLATE_VALUES_FIELDS");
		if(!newBean.has("workflow")){ //No i18N
			JSONObject wfJSON = new JSONObject();
			wfJSON.put("workflow",((JSONObject)templateProperties.get("RELEASE_TEMPLATE_ASSOCIATED_FIELDS")).opt("workflow")); //No i18N
			newBean.merge(wfJSON);
		}
		Iterator relDefFields = ReleaseConstants.STAGE_STATUS_FIELDS.iterator(); //No i18N
		while(relDefFields.hasNext()){
			String field = (String)relDefFields.next();
			if(!newBean.has(field) && defaultValueJSON.has(field)){	
				JSONObject tempJSON = new JSONObject();
				tempJSON.put(field,defaultValueJSON.opt(field));
				newBean.merge(tempJSON);
			}
		}
	}
	
	
	/**
	 * A user-given stage is left as is. Otherwise, if validating the stage/status pair throws for
	 * any reason, both stage and status are replaced with the template defaults.
	 */
	private void ValidateStageStatusandRemove(EntityBeanObject new_beanobj,JSONObject defaultJSON) {
		if(new_beanobj.isUserGivenField("stage")){
			return ;
		}	    
		try {
			releaseUtil.validateReleaseStageStatus(null,new_beanobj);
		}
		catch (Exception e) {                                           
			new_beanobj.put("stage",defaultJSON.opt("stage"));
			new_beanobj.put("status",defaultJSON.opt("status"));
		}
	}

	private void handleCommonNotifications(EntityEvent event) throws Exception {
		APIRequest apiRequest = event.request;
		Long entityID = event.new_beanobj.getId();
		EntityOperation operation = apiRequest.operation;
		// Keyed on the request operation rather than the event type, so adds send no notification
		// here.
		if(EntityOperation.UPDATE == operation) {
			EntityBeanObject relObj = event.new_beanobj;
			// An update whose only change is roles sends no Release_Updated notification.
			if(event.differingValues != null && event.differingValues.size() == 1 && event.differingValues.containsKey("roles")){
				return ;
			}
			ReleaseUtil.getInstance().notifyUsingTemplate("Release_Updated", relObj, entityID, null, null);
		}

	}

}
