/*
 * Turns API requests for AI predictions and notifications into response objects. It checks the
 * zia_action input, passes the work to AIQueryUtil or AIUtil, and wraps the results either in an
 * EntityOrRelationshipResponse with localized messages or in a list_info/data JSON envelope.
 * getZiaSuggestionScope combines the enablement, role/discard and remind-later checks for the
 * logged-in user into a scope object on the entity. recordZiaSuggestion adds a work order's
 * suggestion, or updates the first stored one when its template differs, through the generic v3
 * API calls.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.SDPAIEntity;
import com.calvodex.sdpod.v3api.bean.ZIAWOSuggestion;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZIAAPIUtil {

	/**
	 * Created on the first getInstance call and reused after that; the class has no instance
	 * fields, so the shared object carries no state.
	 */
	private static ZIAAPIUtil apiUtil = null;

	private static Logger logger = Logger.getLogger(ZIAAPIUtil.class.getName());

	/**
	 * singleton object
	 */

	public static ZIAAPIUtil getInstance() {
		logger.entering("ZIAAPIUtil", "getInstance()");
		if (apiUtil == null) {
			apiUtil = new ZIAAPIUtil();
		}
		logger.exiting("ZIAAPIUtil", "getInstance()");
		return apiUtil;
	}

	/**
	 *
	 * @param apiRequest API request
	 * @return APIResult object
	 */
	public APIResult getZiaPrediction(APIRequest apiRequest, String forPrediction) {
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("ziaaction");
		Boolean validInput = true;

		try {
			// When inputData is null the validation is skipped and validInput stays true, so the
			// null is met at the bean read below and reported through the second catch as a
			// failure.
			if (apiRequest.inputData != null) {
				JSONObject inputData = apiRequest.inputData.getInputJSON();
				// getJSONObject throws when zia_action is absent, and the explicit throw covers an
				// object with neither subject nor content; both land in the catch, which records
				// the entitykeynotfound message. An object with only one of the two keys passes.
				JSONObject inputJSON = inputData.getJSONObject("zia_action");
				if (!inputJSON.has("subject") && !inputJSON.has("content")) {
					throw new Exception();
				}
			}
		}catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			em.addLocalizedMesasge(MessageType.FAILED, "sdp.api.errormessage.inputdata.entitykeynotfound");
			validInput = false;
		}

		// Runs only after validation passes; any exception from the cast or the prediction lookup
		// becomes a failure message in the same response, so the caller gets an APIResult rather
		// than a thrown exception.
		try {
			if (validInput) {
				SDPAIEntity entity = (SDPAIEntity) apiRequest.inputData.getBeanObjectInInput();
				entity = AIQueryUtil.getInstance().getZiaPrediction(entity, forPrediction);
				em.addLocalizedSuccessMessage("zia.api.prediction.success");
				er.addMessages(em);
				er.setData(entity);

				return new APIResult(er);
			}
		} catch (Exception e) {
			em.addFailure(e);
			logger.log(Level.SEVERE, e.getMessage(), e);
			er.addMessages(em);
			return new APIResult(er);
		}

		// Reached only on invalid input: the response carries just the failure message and no
		// data.
		er.addMessages(em);
		return new APIResult(er);
	}

	/**
	 * Reshapes the AIQueryUtil result into list_info (has_more_rows, no_of_objects, and
	 * total_count only when present) plus a data array; getJSONArray, getBoolean and getInt throw
	 * if a required key is missing, and that exception goes to the caller.
	 */
	public JSONObject getApprovalNotifications(APIRequest apiRequest) throws Exception {
		JSONObject responseJSON = new JSONObject();
		JSONObject listInfo = new JSONObject();
		JSONObject approvalJSON = AIQueryUtil.getInstance().getApprovalNotification(apiRequest);
		JSONArray notificationArr = approvalJSON.getJSONArray("zia_notifications");
		listInfo.put("has_more_rows", approvalJSON.getBoolean("has_more_rows"));
		if (approvalJSON.has("total_count")) {
			listInfo.put("total_count", approvalJSON.getInt("total_count"));
		}
		listInfo.put("no_of_objects", approvalJSON.getInt("no_of_objects"));
		responseJSON.put("list_info", listInfo);
		responseJSON.put("data", notificationArr);
		return responseJSON;
	}

	/**
	 * Builds the same envelope as getApprovalNotifications, from the reopen notification query.
	 */
	public JSONObject getReopenNotifications(APIRequest apiRequest) throws Exception {
		JSONObject responseJSON = new JSONObject();
		JSONObject listInfo = new JSONObject();
		JSONObject approvalJSON = AIQueryUtil.getInstance().getReopenNotification(apiRequest);
		JSONArray notificationArr = approvalJSON.getJSONArray("zia_notifications");
		listInfo.put("has_more_rows", approvalJSON.getBoolean("has_more_rows"));
		if (approvalJSON.has("total_count")) {
			listInfo.put("total_count", approvalJSON.getInt("total_count"));
		}
		listInfo.put("no_of_objects", approvalJSON.getInt("no_of_objects"));
		responseJSON.put("list_info", listInfo);
		responseJSON.put("data", notificationArr);
		return responseJSON;
	}

	public JSONObject getAllNotifications(APIRequest apiRequest) throws Exception {

		// Returns counts only: each value is the length of the id_list array for the logged-in
		// user, so three approval ids give an approval_notification_count of 3.
		Long userId = HdServiceDeskUtil.getInstance().getUserId();
		JSONObject approvalJSON = AIUtil.getZia_Global_Approval_Notifications(userId);
		JSONObject reopenJSON = AIUtil.getZia_Global_Reopen_Notifications(userId);
		JSONObject returnJSON = new JSONObject();
		returnJSON.put("approval_notification_count",
				approvalJSON.getJSONArray("id_list").length());
		returnJSON.put("reopen_notification_count",
				reopenJSON.getJSONArray("id_list").length());
		return returnJSON;
	}

	/**
	 * Uses the same validation and response flow as getZiaPrediction, but asks AIQueryUtil for all
	 * predictions and names the response zia_action.
	 */
	public APIResult getAllPredictions(APIRequest apiRequest) throws Exception {
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("zia_action");
		Boolean validInput = true;

		try {
			if (apiRequest.inputData != null) {
				JSONObject inputData = apiRequest.inputData.getInputJSON();
				JSONObject inputJSON = inputData.getJSONObject("zia_action");
				if (!inputJSON.has("subject") && !inputJSON.has("content")) {
					throw new Exception();
				}
			}
		}catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			em.addLocalizedMesasge(MessageType.FAILED, "sdp.api.errormessage.inputdata.entitykeynotfound");
			validInput = false;
		}

		try {
			if (validInput) {
				SDPAIEntity entity = (SDPAIEntity) apiRequest.inputData.getBeanObjectInInput();
				entity = AIQueryUtil.getInstance().getAllPredictions(entity);
				em.addLocalizedSuccessMessage("zia.api.prediction.success");
				er.addMessages(em);
				er.setData(entity);

				return new APIResult(er);
			}
		} catch (Exception e) {
			em.addFailure(e);
			logger.log(Level.SEVERE, e.getMessage(), e);
			er.addMessages(em);
			return new APIResult(er);
		}

		er.addMessages(em);
		return new APIResult(er);
	}

	public static SDPAIEntity getZiaSuggestionScope(SDPAIEntity entity, boolean isInternalCall) throws Exception {
		//ziaScope : [workorder,actionname]
		Long woId = entity.getWorkOrder();
		String actionName = entity.getActionName();
		Long loggedInUser = HdServiceDeskUtil.getInstance().getUserId();

		// The flags start negative, and isUserAlreadyDiscarded starts at true so that a skipped
		// check reads as discarded. Example: enabled, permitted but discarded gives
		// canDoSuggestion false; enabled, permitted and not discarded gives canDoSuggestion true,
		// with isSetRemindLater from its own lookup.
		boolean canDoSuggestion = false;
		boolean canProceedBasedOnDiscardStatusRole = false;
		boolean isUserAlreadyDiscarded = true;
		boolean isSetRemindLater = false;
		// Check if Zia suggestion is enabled for the action
		boolean isZiaEnabled = AIUtil.isZiaSuggestionEnabled(actionName);
		//Check if the role permission and discard status is enabled to give the result
		if (isZiaEnabled) {
			canProceedBasedOnDiscardStatusRole = AIUtil.canProceedAISuggestion(woId, actionName, isInternalCall, loggedInUser);
			//Check if the user has already performed the discard action or set remind latter
			if (canProceedBasedOnDiscardStatusRole) {
				isUserAlreadyDiscarded = AIUtil.isUserDiscarded(woId, loggedInUser);
				if (!isUserAlreadyDiscarded) {
					isSetRemindLater = AIUtil.isUserSetRemindLater(woId, loggedInUser);
					canDoSuggestion = true;
				}
			}
		}

		// All five flags are stored whatever the outcome, so the scope shows which check stopped
		// the suggestion.
		JSONObject ziaPermissionCheck = new JSONObject();
		ziaPermissionCheck.put("isZiaEnabled",isZiaEnabled);
		ziaPermissionCheck.put("canProceedBasedOnDiscardStatusRole",canProceedBasedOnDiscardStatusRole);
		ziaPermissionCheck.put("isUserAlreadyDiscarded",isUserAlreadyDiscarded);
		ziaPermissionCheck.put("canDoSuggestion",canDoSuggestion);
		ziaPermissionCheck.put("isSetRemindLater",isSetRemindLater);

		entity.setZiaScope(ziaPermissionCheck);

		return entity;
	}

	public static JSONObject recordZiaSuggestion(ZIAWOSuggestion suggestion){
		try {
			logger.log(Level.INFO, "inside wosuggestion::::template::{0}",
					new Object[] { suggestion.getTemplate() });
			// The list call searches for stored suggestions whose workorder equals the new
			// suggestion's.
			JSONObject search_cri = new JSONObject()
					.put("field", "workorder")
					.put("condition", "=")
					.put("value", suggestion.getWorkorder() );
			JSONObject list_info = new JSONObject().put("search_criteria", search_cri);
			APIRequest newRequest = SDPAPIUtil.invokeListAPICall("zia_wo_suggestion", list_info, null, null, true,
					false);
			JSONObject resultJSON = newRequest.er.getResultJSON(EntityOperation.GET);
			JSONArray suggestArray = resultJSON.getJSONArray("zia_wo_suggestions");
			// Only the first match is compared. An update by its id is sent only when the
			// templates differ; otherwise no call is made and the input suggestion is returned as
			// it is.
			if (suggestArray.length() > 0) {
				ZIAWOSuggestion oldSuggestion = (ZIAWOSuggestion) suggestArray.get(0);
				if (!suggestion.getTemplate().equals(oldSuggestion.getTemplate())) {
					newRequest = SDPAPIUtil.invokeAPICall("zia_wo_suggestion", oldSuggestion.getId(),
							EntityOperation.UPDATE, suggestion, null, false, null);
					suggestion = (ZIAWOSuggestion) newRequest.er.getData();
				}
			} else {
				newRequest = SDPAPIUtil.invokeAPICall("zia_wo_suggestion", null, EntityOperation.ADD, suggestion, null,
						false, null);
				suggestion = (ZIAWOSuggestion) newRequest.er.getData();
			}
			logger.log(Level.FINE, "resultjson::{0}", new Object[] { suggestion });
		} catch (Exception ex) {
			// Failures are logged and not rethrown; the returned suggestion is the input one
			// unless an add or update call had already replaced it.
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
		return suggestion;

	}

}
