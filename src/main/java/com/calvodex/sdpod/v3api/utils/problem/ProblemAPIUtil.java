/*
 * Supplies the problem module's v3 API helpers. These cover attachment permission checks, building
 * and sending problem notifications, and validating category, subcategory, item and group IDs.
 * They also cover closure actions on associated incidents, meta tweaks for custom-trigger
 * criteria, scoping criteria and paged conversation listing. Finally, they build history rows and
 * sync template tasks. Closure actions flow from handleClosureAction through the incident-ID pager
 * into notifyProblemAssociates, addProblemSolutionToAssociatedIncidents and problemIncidentClose.
 * Failures are gathered in a JSON array kept as the "ProblemClosureActionErrorMsgs" transient
 * value of the request held by APIContext. Callers go through the shared instance returned by
 * getInstance.
 */
package com.calvodex.sdpod.v3api.utils.problem;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.problem.ProblemManagementUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.Problem;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.SettingsAPIHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.utils.TaskDependencyUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.servicedesk.problem.util.ProblemConstants;
import com.calvodex.servicedesk.sdpapi.v3.util.conversation.ConversationAPIUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.utils.SmsConfigUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class contains wrapper methods for common functionality.
 */
public class ProblemAPIUtil {
	 
    private static Logger logger = Logger.getLogger(ProblemAPIUtil.class.getName());
    
    /**
     * Shared instance; getInstance creates it on its first call and returns the same object on
     * every later call.
     */
    private static ProblemAPIUtil problemAPIUtil = null;
    
    public static ProblemAPIUtil getInstance(){
    if(problemAPIUtil == null){
    	problemAPIUtil = new ProblemAPIUtil();
    	}
    	return problemAPIUtil;
    }
    
    /**
     * Builds the role names that allow this attachment request, then returns true as soon as the
     * user holds any one of them. If no branch matches, the list stays empty and the request is
     * allowed. That covers an upload or delete flagged with the "fromNotes" transient, and any
     * operation on a non-attachment entity other than upload or download. For example, a DELETE on
     * attachment with "fromNotes" set returns true without any role check.
     */
    public boolean validateUserRoleForAttachments(APIRequest apiRequest) throws Exception {
        ArrayList<String> allowedRolesForRequest = new ArrayList<String>();
        // Uploads that do not come from notes need either create or modify rights on problems.
        if("upload".equalsIgnoreCase(apiRequest.convenienceOperationName) && apiRequest.getTransientValue("fromNotes") == null) {
            allowedRolesForRequest.add("CreateProblems");
            allowedRolesForRequest.add("ModifyProblems");
        }
        else if("download".equals(apiRequest.convenienceOperationName)) {
            allowedRolesForRequest.add("ViewProblems");
        }
        else if (apiRequest.entity.getName().equals("attachment") && apiRequest.operation.name().equalsIgnoreCase("GET")) {
            allowedRolesForRequest.add("ViewProblems");
        }
        else if (apiRequest.entity.getName().equals("attachment") && apiRequest.operation.name().equalsIgnoreCase("DELETE") && apiRequest.getTransientValue("fromNotes") == null) {
            allowedRolesForRequest.add("ModifyProblems");
        }
        // An empty list means none of the branches above restricted this request.
        if (allowedRolesForRequest.isEmpty()) {
            return true;
        }
        for (String role : allowedRolesForRequest) {
            if (apiRequest.isUserInRole(role)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns a fresh map on each call from the display label of a custom field type to its short
     * type key, for example "Pick List" to "pick".
     */
    public static HashMap getUDFTypesDisplayNameMap() throws Exception{
    	HashMap completeTypes=new HashMap();
    	completeTypes.put("Single Line","sline");
    	completeTypes.put("Multi Line","mline");
    	completeTypes.put("Pick List","pick");
    	completeTypes.put("Date/Time Field","date");
    	completeTypes.put("Numeric Field","long");
    	
    	return completeTypes;
    }
     
	 /**
	  * Only the "problem" entry is copied, with its key upper-cased and "ID" appended. For
	  * example, {"problem": 5, "symptoms": 9} yields {"PROBLEMID": 5}. A map without "problem"
	  * yields an empty object.
	  */
	 public JSONObject fillFKMappingsForProblemSubModuleAttachment(Map<String, Long> entityIDMap) { 
	     JSONObject additionalInfo = new JSONObject();
	     for (Map.Entry<String, Long> entry : entityIDMap.entrySet()) { 
	    	 String key = entry.getKey();
	    	 if(key.equals("problem")){
	    		 additionalInfo.put(key.toUpperCase()+"ID", entry.getValue());
	    	 }
	     }	        
	     
		 return additionalInfo;
	 }

	 /**
	  * Maps an attachment add or delete to the history operation name of the sub-module it belongs
	  * to. Any operation containing "add" gets the suffix "_add", and every other operation gets
	  * "_delete". The prefix comes from the first key found, checked in the order impact_details,
	  * root_cause, symptoms. For example, "attachment_add" with a root_cause key gives
	  * "rootcause_attachment_add". If none of the three keys is present, the operation is returned
	  * unchanged.
	  */
	 public String getOperationNameForProblemSubModuleAttachmentHistory(String operation,
	     Map<String, Long> entityIDMap) { 
		// The original value is kept here because the next line overwrites the parameter with the
		// suffix.
		String operationName = operation;
		operation = operation.contains("add") ?"_add" : "_delete";
		if(entityIDMap.containsKey("impact_details")){
			operationName = "impact_attachment"+operation;
		}else if(entityIDMap.containsKey("root_cause")){
			operationName = "rootcause_attachment"+operation;
		}else if(entityIDMap.containsKey("symptoms")){
			operationName = "symptom_attachment"+operation;
		}
		return operationName;
	 }

	/**
	 * Gates a notification type on delivery being possible and on the type's own switch. An SMS
	 * type passes the first check when the SMS settings map has "smsMail" equal to "true". Any
	 * type passes when outgoing mail is configured. Only then is the per-type setting consulted.
	 */
	private boolean isNotificationEnabled(String type) throws Exception {
		HashMap hmp = SmsConfigUtil.getInstance().checkSmsConfigDetails();
		boolean isMailServerConfigured = (type.contains("SMS") && hmp.get("smsMail").toString().equals("true")) || HdServiceDeskUtil.getInstance().isOutgoingMailConfigured();
		if (!isMailServerConfigured) {
			logger.log(Level.WARNING, "Oops!!! Outgoing mail server is not configured. Not sending mail.");
			return false;
		}
		return NotificationUtil.getInstance().isNotificationEnabled(type);
	}

	/**
	 * Derives the notification types from the fields that changed in an update. A technician
	 * change queues both the e-mail and SMS assignment notices. A status change whose new value
	 * equals the ID of the "Closed" status queues only the e-mail close notice.
	 */
	public void checkAndTriggerNotification(Long problemLid, Map<String, FieldDiff> differingValues)  throws Exception {
		ArrayList notTypes = new ArrayList();
		Long closeID = HdServiceDeskUtil.getInstance().getStatusID("Closed");
		if(differingValues.containsKey("technician")){
			notTypes.add("ProblemAssigned");
			notTypes.add("ProblemAssigned_SMS");
		}
		if(differingValues.containsKey("status")){
			// The new status value is compared by ID with the ID looked up for the status name
			// "Closed", so any other status change adds nothing.
			if(closeID.equals(differingValues.get("status").getNewValue())){
				notTypes.add("ProblemClosed");
			}
		}
		checkAndTriggerNotification(problemLid, notTypes);
	  }
	
	/**
	 * Used after a problem is created: it queues the created and assigned notices, each in e-mail
	 * and SMS form, and loads the problem's DataObject to fill them.
	 */
	public void checkAndTriggerNotification(Long problemID)  throws Exception {
		 ArrayList notTypes = new ArrayList();
		 notTypes.add("ProblemCreated");
		 notTypes.add("ProblemCreated_SMS");
		 
		 notTypes.add("ProblemAssigned");
		 notTypes.add("ProblemAssigned_SMS");
		  
		checkAndTriggerNotification(problemID, ProblemManagementUtil.getInstance().getProblemDO(problemID.toString()), notTypes);
	}
	
	/**
	 * Loads the problem's DataObject by ID before handing off to the sending loop.
	 */
	private void checkAndTriggerNotification(Long problemID, ArrayList notTypes) throws Exception {
		checkAndTriggerNotification(problemID, ProblemManagementUtil.getInstance().getProblemDO(problemID.toString()), notTypes);
	}
	
	/**
	 * Sends each queued type in list order, skipping types that isNotificationEnabled rejects. A
	 * null map from makeMail means no recipient address was found, so that type is only logged.
	 * The recipient string is captured before masking, so the masked value only reaches the log
	 * line and the real addresses go to the send call. HTML content type is used only for non-SMS
	 * types when HTML notifications are enabled.
	 */
	private void checkAndTriggerNotification(Long problemID, DataObject newDO, ArrayList notTypes) throws Exception {
		HashMap<String, String> mailContentMap = new HashMap<String, String>();
		for (int count = 0; count < notTypes.size(); count++) {
			String notType = (String) notTypes.get(count);
			if (isNotificationEnabled(notType)) {
					mailContentMap = makeMail(problemID, newDO, notType);
					if (mailContentMap != null) {
						String toIds = mailContentMap.get("TO_ID");
						mailContentMap.put("TO_ID", SecurityUtil.getInstance().getMaskedContent(toIds));
						logger.log(Level.FINE, "MailMap for the mail to be sent: \n {0} \n  Notification Type: {1}", new Object[] {mailContentMap, notType});
						// SMS types always get a null content type; e-mail gets "text/html" only
						// when HTML notifications are switched on.
						String contentType = !notType.contains("_SMS") && ServiceDeskUtil.getInstance().isHtmlEnabledForNotification() ? "text/html" : null;
						NotificationV3APIUtil.getInstance("problem").sendNotificationsUsingAPI(mailContentMap.get("TITLE"), mailContentMap.get("SUBJECT"), "problem", true, problemID, NotificationV3APIUtil.getInstance().getNotificationEntityBasedOnChild("problem"), notType, toIds, contentType, null, mailContentMap.get("TYPE"));
					} else {
						logger.log(Level.WARNING, "Oops!!! No To Address found for the Technician.Not sending mail.");
					} 				
				
			} 
		}
	}
	/**
	 * Builds the message for one notification type from its configured template. The template's
	 * SUBJECT is filled into the map's "TITLE" and its CONTENT into "SUBJECT". The sender passes
	 * "TITLE" as the subject and "SUBJECT" as the body. Both texts have placeholders replaced from
	 * the problem's DataObject and then get a problem link inserted. Returns null when no
	 * recipient address resolves, before any text is built.
	 */
	private HashMap<String, String> makeMail(Long problemId, DataObject newDO, String notType) throws Exception {
		HashMap<String, String> mailMap = new HashMap<String, String>();
		NotificationUtil nUtil = NotificationUtil.getInstance();
		DataObject notDO = nUtil.getNotificationDetails(notType);
		Row notRow = notDO.getRow("NotificationContent");
		Object escid = notRow.get("ESCALATETOID");
		ArrayList replaceList = nUtil.getReplaceListForProblem();
		// The problem owner is the default recipient; getRecipientEmailAddresses uses it for types
		// other than created and closed.
		Long ownerId = newDO.getRow("Problem").getLong("OWNERID");
		String toIds = getRecipientEmailAddresses(notType, escid, ownerId);
		// Any type with "_SMS" after its first character is delivered as SMS, for example
		// "ProblemAssigned_SMS".
		String type = notType.indexOf("_SMS") > 0 ? "SMS" : "E-Mail";
		logger.log(Level.FINE, "In problem sent notification and notType is {0}", notType);
		// No recipient means nothing to send; the caller treats null as "no address" and logs it.
		if (toIds == null || toIds.equals("")) {
			return null;
		}
		String title = (String) notRow.get("SUBJECT");
		String subject = (String) notRow.get("CONTENT");
		title = nUtil.getReplacedString(title, newDO, replaceList, true);
		title = ProblemAndChangeUtil.getInstance().replaceLink(title, problemId, "Problem");
		subject = nUtil.getReplacedString(subject, newDO, replaceList, true);
		subject = ProblemAndChangeUtil.getInstance().replaceLink(subject, problemId, "Problem");

		mailMap.put("TITLE", title);
		mailMap.put("SUBJECT", subject);
		mailMap.put("TYPE", type);
		mailMap.put("TO_ID", toIds);
		return mailMap;
	}
	/**
	 * Resolves the recipient string for a type. Created and closed notices go to every user in the
	 * escalation list linked to the template's ESCALATETOID, joined with commas. Users without an
	 * address for the channel are skipped. For example, users with addresses p and r and one
	 * without gives "p,r". Every other type goes to the owner alone. SMS types use each user's SMS
	 * address and the rest use their e-mail address.
	 */
	private String getRecipientEmailAddresses(String notType, Object escid, Long ownerId)  throws Exception {
		if (notType.contains("ProblemCreated") || notType.contains("ProblemClosed")) {

			SelectQueryImpl sqlimpl = new SelectQueryImpl(Table.getTable("EscalateToN"));
			sqlimpl.addSelectColumn(Column.getColumn("EscalateToN", "*"));
			Criteria escCrit = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escid,
					0);
			sqlimpl.setCriteria(escCrit);
			DataObject escDo = DataAccessUtil.getInstance().get(sqlimpl);

			Iterator iter = escDo.getRows("EscalateToN");
			String emailIds = "";
			String type = "E-Mail";
			while (iter.hasNext()) {
				Row escRow = (Row) iter.next();
				String mailId = null;
				// The ownerId parameter is reused for each escalation-list user, so the caller's
				// owner is not part of this branch's result.
				ownerId = (Long) escRow.get("USERID");
				if (notType.indexOf("_SMS") > 0) {
					mailId = NotificationFactory.getInstance().getNotifyToAddress(ownerId, "SMS");
					type = "SMS";
				} else {
					mailId = NotificationFactory.getInstance().getNotifyToAddress(ownerId, "E-Mail");
				}
				if (mailId == null || mailId.equals("")) {
					continue;
				}
				// A comma is added only between entries, never before the first one.
				if (emailIds != null && !emailIds.equals("")) {
					emailIds += ",";
				}
				emailIds += mailId;
			}
			return emailIds;
		} else {
			String mailId = null;
			if (notType.indexOf("_SMS") > 0) {
				mailId = NotificationFactory.getInstance().getNotifyToAddress(ownerId, "SMS");				
			} else {
				mailId = NotificationFactory.getInstance().getNotifyToAddress(ownerId, "E-Mail");
			}
			return mailId;
		}
	}
	/**
	 * Sends a prepared closure notice, whose recipients, subject and content come from
	 * ProblemManagementUtil for this type, as e-mail. An empty recipient string, or the literal
	 * "null", raises code 10005. getJSONObjectFromSDPAPIException reports that code as a warning
	 * rather than a failure.
	 */
	private void notifyProblemAssociates(String notifyType, String probID) throws Exception {	             
		HashMap notifyAssociates = ProblemManagementUtil.getInstance().getProbNotification(notifyType, probID);
		String sendTo = (String)notifyAssociates.get("TO");
		String subject = (String)notifyAssociates.get("SUBJECT");
		String content = (String)notifyAssociates.get("CONTENT");
		String ccAddress = null;
		if("".equals(sendTo) || "null".equals(sendTo)){
			throw new SDPAPIException("sdp.problem.actions.notify.mailIdErr", 10005); 
		}
		String contentType = ServiceDeskUtil.getInstance().isHtmlEnabledForNotification() ? "text/html" : null;
		NotificationV3APIUtil.getInstance("problem").sendNotificationsUsingAPI(subject, content, "problem", true, Long.valueOf(probID), NotificationV3APIUtil.getInstance().getNotificationEntityBasedOnChild("problem"), notifyType, sendTo, contentType, null, "E-Mail");
	}
	/**
	 * Validates a subcategory ID against the cached category model. The model maps a category ID
	 * to an array whose element 1 maps subcategory IDs to definition arrays, and element 2 of a
	 * definition is its deleted flag. The current subcategory is kept even when deleted. A
	 * different ID is accepted only if not deleted. For example, with current 12, input 12
	 * (deleted) returns 12, while input 15 (deleted) returns null. A null category, absent id or
	 * unknown id also gives null.
	 */
	public Long validateAndGetSubCategoryIdForAPI(JSONObject subcatJSON, Long catId, Long currentSubcatId)
			throws Exception {
		if (catId != null) {
			// -1 stands for an input without an "id" key.
			Long subCatIdIp = subcatJSON.optLong("id", -1L);
			subcatJSON.optString("name", null);
			if (!subCatIdIp.equals(-1L)) {
				JSONObject csiModel = WorkOrderUtil.getInstance().getCSIModel();
				JSONObject subcategories = csiModel.getJSONArray(catId.toString()).getJSONObject(1);
				JSONArray subcatDef = subcategories.optJSONArray(subCatIdIp.toString());
				if (subcatDef != null) {
					Boolean deleted = subcatDef.getBoolean(2);
					if (currentSubcatId != null && currentSubcatId.equals(subCatIdIp)) {
						return currentSubcatId;
					} else if (!deleted) {
						return subCatIdIp;
					}
				}
			} 
		}
		return null;
	}

	/**
	 * Accepts a group ID only if it exists among the queues of the site resolved through
	 * getReferedSiteID with argument 4; otherwise, or when the input has no "id", it returns null.
	 */
	public Long validateAndGetGroupId(JSONObject groupJSON, Long siteId, Long currentGroupId)
			throws Exception {
		Long groupId = groupJSON.optLong("id", -1L);
		groupJSON.optString("name", null);

			siteId = ServiceDeskUtil.getInstance().getReferedSiteID(siteId, 4);

			Long groupIdToReturn = null;
			if(!groupId.equals(-1L)) {
				DataObject activeQueueDO = QueueUtil.getInstance().getAllQueuesDO(siteId);
				Criteria cr = new Criteria(Column.getColumn("QueueDefinition","QUEUEID"),groupId,0);
				Row row = activeQueueDO.getRow("QueueDefinition",cr);
				if(row != null) {
					groupIdToReturn = groupId;
				}
			}

			return groupIdToReturn;
	}

	/**
	 * Same rules as the subcategory check, one level deeper in the model: the item map is element
	 * 1 of the subcategory's array inside the category's subcategory map. Both the category and
	 * the subcategory must be non-null.
	 */
	public Long validateAndGetItemIdForAPI(JSONObject itemJSON, Long catId, Long subCatId, Long currentItemId)
			throws Exception {
		if (catId != null && subCatId != null) {
			Long itemIdIp = itemJSON.optLong("id", -1L);
			itemJSON.optString("name", null);
			if (!itemIdIp.equals(-1L)) {
				JSONObject csiModel = WorkOrderUtil.getInstance().getCSIModel();
				JSONObject items = csiModel.getJSONArray(catId.toString()).getJSONObject(1)
						.getJSONArray(subCatId.toString()).getJSONObject(1);
				JSONArray itemDef = items.optJSONArray(itemIdIp.toString());
				if (itemDef != null) {
					Boolean deleted = itemDef.getBoolean(2);
					if (currentItemId != null && currentItemId.equals(itemIdIp)) {
						return currentItemId;
					} else if (!deleted) {
						return itemIdIp;
					}
				}
			} 
		}
		return null;
	}

	/**
	 * Collects the IDs of incidents associated with a problem by paging the list API 100 rows at a
	 * time. start_index advances by 100 while the response reports has_more_rows, so 250
	 * associations take calls at 0, 100 and 200. A failed page goes through
	 * checkForFailureAndThrowException, which throws for a failed status.
	 */
	private ArrayList<Long> getAssociatedIncidentIdAsList(String url, Long userId) throws Exception {
		ArrayList<Long> associatedIncidentIdList = new ArrayList<Long>();
		int start_index = 0;
		JSONObject listInfo = new JSONObject();
		listInfo.put("row_count", 100);
		listInfo.put("start_index", start_index);
		while (true) {
			APIRequest associationGet = SDPAPIUtil.invokeListAPICall("problem_request_association", listInfo, url, userId,
					Boolean.FALSE, Boolean.FALSE);
			checkForFailureAndThrowException(associationGet);
			if (associationGet.er.getFinalStatus().equals(MessageType.FAILED)) {
				return null;
			}
			JSONArray responseArray = associationGet.result.getResultJSON(EntityOperation.GET).optJSONArray("associated_incidents");
			boolean hasMoreRows = associationGet.result.er.getResultJSON(EntityOperation.GET).optJSONObject("list_info")
					.optBoolean("has_more_rows");

			for (int i = 0; i < responseArray.length(); i++) {
				JSONObject incident = responseArray.optJSONObject(i);
				if (incident != null) {
					// An entry carries its ID either in a nested "request" object or directly as
					// "id"; entries with neither are skipped.
					if(incident.has("request")){
						Long id = incident.optJSONObject("request").optLong("id");
						associatedIncidentIdList.add(id);
					}else if(incident instanceof JSONObject && incident.has("id")){
						associatedIncidentIdList.add(incident.optLong("id"));
					}				
				}
			}

			// The same listInfo object is reused, so only start_index changes between pages.
			if (hasMoreRows) {
				start_index = start_index + 100;
				listInfo.put("start_index", start_index);
			} else {
				break;
			}
		}

		return associatedIncidentIdList;

	}

	/**
	 * Builds the list URL from the request's entity name and ID, for example entity "problem" and
	 * ID 42 give "/problems/42/associated_incidents".
	 */
	private ArrayList<Long> getAssociatedIncidentIdAsList(APIRequest apiRequest) throws Exception {
		String fromEntity = apiRequest.getEntityOrRelationshipName();
		Long fromEntityId = apiRequest.entityId;
		String url = "/" + fromEntity + "s/" + fromEntityId + "/associated_incidents";

		return getAssociatedIncidentIdAsList(url, apiRequest.userId);
	}
	/**
	 * Same URL form, fixed to the problem entity, for callers that only have a problem ID.
	 */
	private ArrayList<Long> getAssociatedIncidentIdAsList(Long problemId, Long userId) throws Exception {
		String fromEntity = "problem";
		Long fromEntityId = problemId;
		String url = "/" + fromEntity + "s/" + fromEntityId + "/associated_incidents";

		return getAssociatedIncidentIdAsList(url, userId);
	}
	/**
	 * Asks the settings handler of "problem_closure_fields" for its settings. It keeps the
	 * lower-cased field names that are marked mandatory and appear in PROBLEM_CLOSURE_ACTION_LIST.
	 * Null settings data yields an empty list.
	 */
	public  ArrayList<String> getEnabledClosureActions() throws Exception {
		EntityOrRelationshipResponse settingsResponse = new EntityOrRelationshipResponse("problem_closure_fields");
		((SettingsAPIHandler) Entity.getByName("problem_closure_fields").getHandlerInstance()).getSettings(settingsResponse);
		JSONObject closureSettings[] = (JSONObject[]) settingsResponse.getData();
		ArrayList<String> enabledClosureSettings = new ArrayList<String>();
		if(closureSettings != null){
		for (int i = 0; i < closureSettings.length; i++) {
			if (closureSettings[i].getBoolean("mandatory")){
			if(ProblemConstants.PROBLEM_CLOSURE_ACTION_LIST.contains(closureSettings[i].getString("field_name").toLowerCase())){
				enabledClosureSettings.add(closureSettings[i].getString("field_name").toLowerCase());
				}
			}
		}
	}
		return enabledClosureSettings;
	}

	/**
	 * Closes each associated incident with the "Closed" status, acting as the system user, and
	 * returns only the failures, each tagged with its incident ID. For status codes 4003 and 4012,
	 * the response's list of field names becomes objects holding name and display_name. The
	 * display name comes from the request entity's field if one exists. A name starting with "udf"
	 * instead uses the column alias whose ID is its third underscore-separated part, so "udf_x_7"
	 * looks up alias 7. Any other name gets a null display_name.
	 */
	private JSONArray problemIncidentClose(Long userId, java.util.List<Long> associatedIncidentIdList) throws Exception {
		JSONArray responseArray = new JSONArray();
		for (Long incidentId : associatedIncidentIdList) {
			JSONObject response = WorkOrderUpdateAPIUtil.getInstance().updateStatusForRequest(incidentId,
					ServiceDeskUtil.getInstance().getSystemUser(),
					HdServiceDeskUtil.getInstance().getStatusID("Closed"), null, Boolean.TRUE, null,WorkOrderAPIUtil.INTERNAL_OPERATIONS.PROBLEM_INCIDENT_CLOSE);
			if (response.getString("operation_status").equals("failed")) {
				// Converting the object from technician data to api data
				if (response.getLong("status_code") == 4003L || response.getLong("status_code") == 4012L) {
					if (response.has("fields")) {
						JSONArray array = response.getJSONArray("fields");
						JSONArray newArray = new JSONArray();
						for (int i = 0; i < array.length(); i++) {
							JSONObject field = new JSONObject();
							field.put("name", array.getString(i));
							String display_name = null;
							if (Entity.getByName("request").getFieldByName(array.getString(i)) != null) {
								display_name = Entity.getByName("request").getFieldByName(array.getString(i)).getDisplayValue();
							} else if (array.getString(i).startsWith("udf")) {
								display_name = (String) ServiceDeskUtil.getInstance()
										.getUDFDO(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"))
										.getValue("ColumnAliases", "ALIASNAME",
												new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"),
														array.getString(i).split("_")[2], 0));
							}
							field.put("display_name", display_name);
							newArray.put(field);
						}
						response.put("fields", newArray);
					}
				}
				// Tagging each failure with the incident ID lets the caller see which incident
				// could not be closed.
				response.put("id", incidentId);
				responseArray.put(response);
			}
		}
		return responseArray;
	}
	/**
	 * Fetches each given solution and maps its description under "Problem Resolution" or "Problem
	 * Workaround". A null ID is skipped. A failed fetch is recorded with the solution's ID and
	 * entity name in the closure error array and then throws.
	 */
	public HashMap<String, String> getDescriptionFromSolutionId(Long resolution, Long workaround, Long userId) throws Exception {
        HashMap<String, String> solutionTypeToDescriptionMap = new HashMap<String, String>();
        if(resolution != null) {
            APIRequest resolutionGet = SDPAPIUtil.invokeGetAPI("solution", resolution,
                    "/solutions/" + resolution + "/", userId, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, null);
            checkForFailureAndThrowException(resolutionGet, true, true);
            if(MessageType.SUCCESS.equals(resolutionGet.er.getFinalStatus())) {
                EntityBeanObject eobj = (EntityBeanObject) resolutionGet.result.er.getData();
                solutionTypeToDescriptionMap.put("Problem Resolution", eobj.getString("description"));
            }
        }
        if (workaround != null) {
            APIRequest workaroundGet = SDPAPIUtil.invokeGetAPI("solution", workaround,
                    "/solutions/" + workaround + "/", userId, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, null);
            checkForFailureAndThrowException(workaroundGet, true, true);
            if(MessageType.SUCCESS.equals(workaroundGet.er.getFinalStatus())) {
                EntityBeanObject eobj = (EntityBeanObject) workaroundGet.result.er.getData();
                solutionTypeToDescriptionMap.put("Problem Workaround", eobj.getString("description"));
            }
        }
        return solutionTypeToDescriptionMap;
	}
	/**
	 * Appends solution text to an incident's existing resolution and posts it back as the system
	 * user. Each map entry adds an HTML break block followed by "label : description". For
	 * example, an empty resolution plus {"Problem Resolution": "Reboot"} becomes
	 * "<div><br/></div>Problem Resolution : Reboot". Entry order follows HashMap iteration, so the
	 * two labels have no fixed order.
	 */
	private void copyToIncidentResolution(Long incidentId, Long userId, HashMap<String, String> resolutionToContentMap) throws Exception {
        APIRequest incidentResolutionGet = SDPAPIUtil.invokeGetAPI("request", incidentId,
                "/requests/" + incidentId + "/resolutions", userId, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, null);
        checkForFailureAndThrowException(incidentResolutionGet, true, false);
        String currentResolution = ((WorkOrder) incidentResolutionGet.result.er.getData()).getResolution();
        // A missing resolution is treated as empty so the appended text is not prefixed with
        // "null".
        if(currentResolution == null) {
            currentResolution = "";
        }
        for (String resolutionField : resolutionToContentMap.keySet()) {
            currentResolution += "<div><br/></div>" + resolutionField + " : " + resolutionToContentMap.get(resolutionField);
        }
        JSONObject inputData = new JSONObject();
        JSONObject contentJSON = new JSONObject();
        contentJSON.put("content", currentResolution);
        inputData.put("resolution", contentJSON);
        APIRequest incidentResolutionPOST = SDPAPIUtil.invokeConvenienceOperation("request", incidentId, "/requests/" + incidentId + "/resolutions", EntityOperation.ADD, inputData, ServiceDeskUtil.getInstance().getSystemUser(), "resolutions", null, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE);
        checkForFailureAndThrowException(incidentResolutionPOST, true, false);
    }
	/**
	 * Copies the closing problem's resolution and workaround to every associated incident. The
	 * solution IDs are read from the current bean of the request in APIContext, not looked up by
	 * probID. At least one ID is required, otherwise code 10006 is thrown. For each incident, the
	 * solutions are first associated and then their text is appended. Failures while copying text
	 * are only flagged, so the remaining incidents are still processed before one failure is
	 * thrown at the end.
	 */
	public void addProblemSolutionToAssociatedIncidents(Long probID, Long userId) throws Exception {
        Problem currentBean = (Problem) APIContext.getAPIRequest().inputData.getCurrentBeanObject();
		Long resolution = currentBean.getResolutionID();
		Long workaround = currentBean.getWorkaroundID();
		JSONArray solutionIds = new JSONArray();
		if(resolution != null){
			JSONObject idObj = new JSONObject();
			solutionIds.put(idObj.put("id", resolution));
		}
		if(workaround != null){
			JSONObject idObj = new JSONObject();
			solutionIds.put(idObj.put("id", workaround));
		}
		if(solutionIds.length() == 0){
			throw new SDPAPIException("problem.closureaction.nosolution",10006);
		}
		HashMap<String, String> solutionTypeToDescriptionMap = getDescriptionFromSolutionId(resolution, workaround, userId);
		ArrayList<Long> associatedIncidentIdList = getAssociatedIncidentIdAsList(probID, userId);
		boolean hasThrownException = false;
		for (Long incidentId : associatedIncidentIdList) {
			WorkOrderAPIUtil.getInstance().associateSolutionsToRequest(incidentId, solutionIds, userId, null, false);
			try{
				copyToIncidentResolution(incidentId, userId, solutionTypeToDescriptionMap);
			}
			 catch (SDPAPIException e) {
					hasThrownException = true;
				}
		}
		if (hasThrownException) {
			throw new SDPAPIException(MessageType.FAILED.getStatusCode());
		}
	}
	/**
	 * Shorthand that records the failure without entity ID or name.
	 */
	private void checkForFailureAndThrowException(APIRequest apiRequest) throws SDPAPIException, Exception {
		checkForFailureAndThrowException(apiRequest, false, false);
	}

	/**
	 * When the request's final status is FAILED, throws an SDPAPIException with the failed status
	 * code. If messages exist, it first appends an error object to the
	 * "ProblemClosureActionErrorMsgs" array on the current APIContext request. handleClosureAction
	 * sets that array before the copy-resolution step. The object is built from the first message:
	 * operation_status, message, status_code, any fields, and optionally the entity ID and name.
	 * If that first message is not itself failed or lists no messages, an empty object is
	 * appended.
	 */
	private void checkForFailureAndThrowException(APIRequest apiRequest, boolean isEntityIdNeeded, boolean isEntityNameNeeded) throws SDPAPIException, Exception {
		if (MessageType.FAILED.equals(apiRequest.er.getFinalStatus())) {
			if (apiRequest.er.getMessages() != null) {
				JSONArray outputJsonArray = (JSONArray)APIContext.getAPIRequest().getTransientValue("ProblemClosureActionErrorMsgs");
				JSONObject outputJson = new JSONObject();
				EntityMessages msg = apiRequest.er.getMessages().get(0);
				if (MessageType.FAILED == msg.getFinalStatus()) {
					JSONObject errMessage = msg.getMessagesJSON(apiRequest.operation, false);
					JSONArray messageArray = (JSONArray) errMessage.get("messages");
					if (messageArray.length() > 0) {
						JSONObject messageJson = (JSONObject) messageArray.get(0);
						outputJson.put("operation_status", MessageType.FAILED.toString());
						outputJson.put("message", (String) messageJson.opt("message"));
						outputJson.put("status_code", (Integer) messageJson.opt("status_code"));
						if (messageJson.has("fields")){
							JSONArray fields = (JSONArray) messageJson.get("fields");
							outputJson.put("fields", fields);
						}						
						if (isEntityIdNeeded) {
							outputJson.put("id", apiRequest.entityId);
						}						
						if(isEntityNameNeeded){
							outputJson.put("name", apiRequest.getEntityOrRelationshipName());
						}
								
					}
				}
				outputJsonArray.put(outputJson);
				APIContext.getAPIRequest().setTransientValue("ProblemClosureActionErrorMsgs", outputJsonArray);
			}
			throw new SDPAPIException(MessageType.FAILED.getStatusCode());
		}
	}

	/**
	 * Turns a caught exception into the per-action response shape. Code 10005, the
	 * missing-recipient case, is reported as "warning" and every other code as "failed". A null
	 * message falls back to the generic internal-error text.
	 */
	private JSONObject getJSONObjectFromSDPAPIException(SDPAPIException e) throws Exception {
		JSONObject outputJson = new JSONObject();
		outputJson.put("status_code", e.getErrorCode());
		outputJson.put("operation_status", e.getErrorCode() == 10005 ? "warning" : "failed" );
		outputJson.put("message", e.getMessage() != null ? e.getMessage() : SDPAPIUtil.getI18NString("sdp.api.internalerror"));
		return outputJson;
	}

	/**
	 * Runs the closure actions named in the input's "closure_action" array against the problem and
	 * its associated incidents. The incident list is loaded before the try block, so failures
	 * there propagate to the caller and a null list becomes code 4002. Each action catches its own
	 * SDPAPIException so the following actions still run. Every action writes into the same
	 * closureActionResponse object, so the final data holds an entry for each action that reported
	 * a problem. Other exceptions are recorded as a failure message, which is always attached in
	 * the finally block.
	 */
	public void handleClosureAction(APIRequest apiRequest) throws Exception {
		EntityMessages em = new EntityMessages();
		java.util.List<Long> associatedIncidentIdList  = getAssociatedIncidentIdAsList(apiRequest);
		if(associatedIncidentIdList == null){
			throw new SDPAPIException(4002);
		}
		try {
			JSONObject inputJson = apiRequest.inputData.getInputJSON();
			Long problemId = apiRequest.entityId;
			JSONObject closureActionResponse = new JSONObject();
			JSONArray actions =new JSONArray();
			if(inputJson.has("closure_action")){
				actions = inputJson.getJSONArray("closure_action");
			}
			ArrayList<String> actionsList = new ArrayList<String>();
			// Only each action object's "name" is read; a missing name contributes an empty
			// string.
			actions.forEach(actionObj -> actionsList.add(((JSONObject)actionObj).optString("name")));
			
			if (actionsList.contains("pr_not_tech")) {
				try {
					// The action name is upper-cased to form the notification type passed on, here
					// "PR_NOT_TECH".
					notifyProblemAssociates("pr_not_tech".toUpperCase(), problemId.toString());
				} catch (SDPAPIException e) {
					JSONObject exceptionResponse = getJSONObjectFromSDPAPIException(e);
					JSONObject notifyTechResponse = closureActionResponse;
					notifyTechResponse.put("pr_not_tech", exceptionResponse);
					apiRequest.er.setData(notifyTechResponse);
				}
			}
			if (actionsList.contains("pr_not_req")) {
				try {
					notifyProblemAssociates("pr_not_req".toUpperCase(), problemId.toString());
				} catch (SDPAPIException e) {
					JSONObject exceptionResponse = getJSONObjectFromSDPAPIException(e);
					JSONObject notifyrequesterResponse = closureActionResponse;
					notifyrequesterResponse.put("pr_not_req", exceptionResponse);
					apiRequest.er.setData(notifyrequesterResponse);
				}
			}
			if (actionsList.contains("copyresolution") ) {
				// A fresh array is stored before copying so checkForFailureAndThrowException can
				// append one error per failed call during this action.
				apiRequest.setTransientValue("ProblemClosureActionErrorMsgs",new JSONArray());
				try {
					addProblemSolutionToAssociatedIncidents(problemId, apiRequest.userId);
				} catch (SDPAPIException e) {					
						JSONArray errorMsgArray = (JSONArray)apiRequest.getTransientValue("ProblemClosureActionErrorMsgs");
						if(!errorMsgArray.isEmpty()){ // Adding all error JSON from transient value instead of just adding the last error
							JSONObject copyresolutionResponse = closureActionResponse;
							copyresolutionResponse.put("copyresolution", errorMsgArray);
							apiRequest.er.setData(copyresolutionResponse);

						}else{
						// With no recorded per-call errors, the exception itself describes the
						// failure, for example code 10006 when the problem has no solution.
						JSONObject exceptionResponse = getJSONObjectFromSDPAPIException(e);
						JSONObject copyresolutionResponse = closureActionResponse;
						copyresolutionResponse.put("copyresolution", exceptionResponse);
						apiRequest.er.setData(copyresolutionResponse);
						}
							
				}
			}
			// Incident closing reports nothing when every incident closed; only failures are added
			// to the response.
			if (actionsList.contains("closeincidents")) {
				JSONArray responseArray = problemIncidentClose(apiRequest.userId, associatedIncidentIdList);
				if(!responseArray.isEmpty()){
					JSONObject closureResponse = closureActionResponse;
					closureResponse.put("closeincidents", responseArray);
					apiRequest.er.setData(closureResponse);
				}			
			}

		} catch (Exception ex) {
			em.addFailure(ex);
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		} finally {
			apiRequest.er.addMessages(em);
		}
	}

	/**
	 * Describes each enabled closure action as a boolean option defaulting to "true", with its
	 * display key taken from PROBLEM_CLOSURE_ACTION_TO_DISPLAY_KEY_MAP.
	 */
	public void handleClosureActionGet(APIRequest apiRequest) throws Exception {
		ArrayList<String> enabled_actions = getEnabledClosureActions();
		ArrayList closureResponseArray = new ArrayList();
		for (String action_name : enabled_actions) {
			JSONObject actionJson = new JSONObject();
			actionJson.put("name", action_name);
			actionJson.put("display_name", ProblemConstants.PROBLEM_CLOSURE_ACTION_TO_DISPLAY_KEY_MAP.get(action_name));
			actionJson.put("type", "boolean");
			actionJson.put("default_value", "true");
			closureResponseArray.add(actionJson);
		}
		apiRequest.er.setData( (JSONObject[]) closureResponseArray.toArray(new JSONObject[0]));
	}

	/**
	 * Adds "spl_criteria_conditions" to a field's meta when rules may test its previous value. A
	 * problem field qualifies by its own name being in the allowed list. A field of another entity
	 * qualifies by that entity's name. Any "udf_" field qualifies through the "udf_fields" entry.
	 * Qualifying fields get previous_value, is_changed and is_not_changed, except
	 * "associated_assets", which gets only previous_value. Fields with no entity are left
	 * untouched.
	 */
	public void appendSpecialCriteriaConditionsInMeta(Field field, JSONObject fieldInfo, String forStr)
			throws Exception {
		String field_name = field.getName();
		ArrayList allowedFieldsList = getAllowedFieldsForRulePreviousValueCondition(forStr);
		String entityName = field.getEntity() != null ? field.getEntity().getName() : null;
		if (entityName == null) {
			return;
		}
		JSONArray splCriteriaConditions = new JSONArray();
		if ((entityName.equals("problem") && allowedFieldsList.contains(field_name))
				|| (!entityName.equals("problem") && allowedFieldsList.contains(entityName))) {
			splCriteriaConditions.put("previous_value");
			if (!"associated_assets".equals(field_name)) {
				splCriteriaConditions.put("is_changed");
				splCriteriaConditions.put("is_not_changed");
			}

		} else if (field_name.startsWith("udf_") && allowedFieldsList.contains("udf_fields")) {
			splCriteriaConditions.put("previous_value");
			splCriteriaConditions.put("is_changed");
			splCriteriaConditions.put("is_not_changed");
		}

		// The key is added only when at least one condition applies, so other fields keep their
		// meta unchanged.
		if (splCriteriaConditions.length() > 0) {
			fieldInfo.put("spl_criteria_conditions", splCriteriaConditions);
		}
	}

	/**
	 * Returns a new list on each call of the problem fields, sub-entity names and the "udf_fields"
	 * marker that support previous-value conditions.
	 */
	private ArrayList getAllowedFieldsForRulePreviousValueCondition(String type) {
		ArrayList allowedFields = new ArrayList();
		allowedFields.add("reported_by");
		allowedFields.add("technician");
		allowedFields.add("title");
		allowedFields.add("description");
		allowedFields.add("associated_asset");
		allowedFields.add("affected_service");
		allowedFields.add("priority");
		allowedFields.add("status");
		allowedFields.add("category");
		allowedFields.add("subcategory");
		allowedFields.add("item");
		allowedFields.add("urgency");
		allowedFields.add("impact");
		allowedFields.add("impact_details");
		allowedFields.add("root_cause");
		allowedFields.add("symptoms");
				
		allowedFields.add("site");
		
		allowedFields.add("udf_fields");
		
		allowedFields.add("group");
		allowedFields.add("is_known_error");
		
		return allowedFields;
	}
	
	/**
	 * Lists the owner IDs of the problem's tasks in task order through the tasks GET API. Tasks
	 * without an owner are skipped and repeated owners appear more than once. A failed call yields
	 * an empty list.
	 */
	public List getProblemTaskOwnerIds(Long problemId) throws Exception {
        APIRequest taskListGet = SDPAPIUtil.invokeGetAPI("problem_task", null,
                "/problems/"+problemId+"/"+"tasks", null, Boolean.FALSE, Boolean.FALSE,Boolean.FALSE, null);        
        ArrayList<Long> associatedTaskOwnerIdList = new ArrayList<Long>();
        if (!taskListGet.er.getFinalStatus().equals(MessageType.FAILED)) {
        	JSONArray responseArray = taskListGet.result.getResultJSON(EntityOperation.GET).optJSONArray("tasks");             
           for(int i=0;i<responseArray.length();i++){
        	   JSONObject task = responseArray.optJSONObject(i);
        	   if(task != null && !task.isNull("owner")){
	        	   Long task_owner_Id = task.optJSONObject("owner").optLong("id");        	   
	        	   associatedTaskOwnerIdList.add(task_owner_Id);        	 
        	   }
           }
         
       }         
		return associatedTaskOwnerIdList;        	         
	}
	
	/**
	 * Base query: all Problem columns, restricted to the one problem ID.
	 */
	private SelectQuery getSelectQueryForProblemAssociatedEntity(Long problemId) throws Exception {
		SelectQuery squery = new SelectQueryImpl(Table.getTable("Problem"));
		squery.addSelectColumn(Column.getColumn("Problem", "*"));
		squery.setCriteria(new Criteria(Column.getColumn("Problem", "PROBLEMID"), problemId, 0));
		return squery;
	}

	/**
	 * Extends the base query with a chain of joins. Each key is a column of the table being joined
	 * in, and its value is the matching column of a table already in the query. The LinkedHashMap
	 * order therefore has to follow the chain, as in Problem to ProblemToChangeMapping to
	 * ChangeDetails. A table's wildcard select column is added only once, even if it appears in
	 * several joins.
	 */
	private SelectQuery getSelectQueryForProblemAssociatedEntity(HashMap<Column, Column> joinmap, Long problemId) throws Exception {
		SelectQuery squery = getSelectQueryForProblemAssociatedEntity(problemId);
		for (Column baseColumn : joinmap.keySet()) {
			String baseTableName = joinmap.get(baseColumn).getDefinition() != null ? joinmap.get(baseColumn).getDefinition().getTableName()
					: joinmap.get(baseColumn).getTableAlias();
			String refTableName = baseColumn.getDefinition() != null ? baseColumn.getDefinition().getTableName() : baseColumn.getTableAlias();
			Join join = new Join(baseTableName, refTableName, new String[] { baseColumn.getColumnName() },
					new String[] { joinmap.get(baseColumn).getColumnName() }, 2);
			Column baseSelectCol = Column.getColumn(baseTableName, "*");
			Column refSelectCol = Column.getColumn(refTableName, "*");
			if (!squery.getSelectColumns().contains(baseSelectCol)) {
				squery.addSelectColumn(baseSelectCol);
			}
			if (!squery.getSelectColumns().contains(refSelectCol)) {
				squery.addSelectColumn(refSelectCol);
			}
			squery.addJoin(join);
		}
		return squery;
	}

	/**
	 * Returns the technician of the first ChangeDetails row linked to the problem, or null when
	 * there is no linked change or its technician is unset.
	 */
	public Long getAssociatedChangeOwner(Long problemId) throws Exception {
		HashMap<Column, Column> joinmap = new LinkedHashMap<Column, Column>();
		joinmap.put(Column.getColumn("ProblemToChangeMapping", "PROBLEMID"), Column.getColumn("Problem", "PROBLEMID"));
		joinmap.put(Column.getColumn("ChangeDetails", "CHANGEID"), Column.getColumn("ProblemToChangeMapping", "CHANGEID"));
		SelectQuery query = getSelectQueryForProblemAssociatedEntity(joinmap, problemId);
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		 if (!dobj.isEmpty()) {
         Long ownerid = (Long) dobj.getFirstValue("ChangeDetails", "TECHNICIANID");
         if (ownerid != null) {
             return ownerid;
         }
     }
     return null;
	}

	/**
	 * Returns the REQUESTERID of each incident work order linked to the problem, one entry per
	 * WorkOrder row fetched.
	 */
	public List getAssociatedIncidentsRequesterList(Long problemId) throws Exception {

		HashMap<Column, Column> joinmap = new LinkedHashMap<Column, Column>();
		joinmap.put(Column.getColumn("ProblemToIncidentMapping", "PROBLEMID"), Column.getColumn("Problem", "PROBLEMID"));
		joinmap.put(Column.getColumn("WorkOrder", "WORKORDERID"),Column.getColumn("ProblemToIncidentMapping", "WORKORDERID"));
		SelectQuery query = getSelectQueryForProblemAssociatedEntity(joinmap, problemId);
		Iterator it;
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		List<Long> requesterList = new ArrayList();
        if (!dobj.isEmpty()) {
        	it = dobj.getRows("WorkOrder");
            while (it.hasNext()) {
                Row row = (Row) it.next();                
                requesterList.add(row.getLong("REQUESTERID"));
            }
        }     
        return requesterList;
        
	}
	/**
	 * Returns the owner of each linked incident from WorkOrderStates, skipping incidents without
	 * an owner.
	 */
	public List getAssociatedIncidentsTechnicianList(Long problemId) throws Exception {

		HashMap<Column, Column> joinmap = new LinkedHashMap<Column, Column>();
		joinmap.put(Column.getColumn("ProblemToIncidentMapping", "PROBLEMID"), Column.getColumn("Problem", "PROBLEMID"));
		joinmap.put(Column.getColumn("WorkOrderStates", "WORKORDERID"),Column.getColumn("ProblemToIncidentMapping", "WORKORDERID"));
		SelectQuery query = getSelectQueryForProblemAssociatedEntity(joinmap, problemId);
		Iterator it;
		DataObject dobj = DataAccessUtil.getInstance().get(query);	
		List<Long> technicianList = new ArrayList();
        if (!dobj.isEmpty()) {
        	it = dobj.getRows("WorkOrderStates");
            while (it.hasNext()) {
                Row row = (Row) it.next();                
                if(row.getLong("OWNERID") != null){
                	technicianList.add(row.getLong("OWNERID") );
                }               
            }
        }     

     return technicianList;
        
	}
	/**
	 * Gathers the user IDs workflow placeholders need: task owners, incident technicians and
	 * requesters, and the change owner. A missing change owner is stored as JSON null so the key
	 * is always present.
	 */
	public JSONObject fetchWFPlacholderValuesMapForProblemAssociations(Long problemId) throws Exception {
		JSONObject wfPlacholderValueMap = new JSONObject();
		wfPlacholderValueMap.put("task_owners", new JSONArray(getProblemTaskOwnerIds(problemId)));
		wfPlacholderValueMap.put("associated_incident_techs", new JSONArray(getAssociatedIncidentsTechnicianList(problemId)));
		wfPlacholderValueMap.put("associated_incident_requesters", new JSONArray(getAssociatedIncidentsRequesterList(problemId)));
		Long associatedChangeOwner = getAssociatedChangeOwner(problemId);
		wfPlacholderValueMap.put("associated_change_owner", associatedChangeOwner == null ? JSONObject.NULL : associatedChangeOwner);
		return wfPlacholderValueMap;
	}

	/**
	 * Adjusts field meta for custom-trigger criteria. It first drops date custom fields, then
	 * points each sub-entity's updated_by href at a problem path. It then relabels the nested
	 * "name" field of every field except "udf_fields" with the localized common name. For any
	 * other forStr the meta is returned as the two helper steps leave it.
	 */
	public JSONObject modifyMetaInfoObject(String forStr, JSONObject metaInfoObj) throws Exception {
		Long userId = APIContext.getLoggedInUserId();
		SDResourceBundle bnd = new SDResourceBundle(userId);
		metaInfoObj = removeFieldsFromMeta(forStr, metaInfoObj);
		metaInfoObj = modifyMetaOfSubEntityChildFields(forStr, metaInfoObj, "updated_by", "href");
		if ("problem_custom_trigger.criteria".equals(forStr)) {
			JSONObject fieldMetaInfoObj = metaInfoObj.getJSONObject("fields");
			for (Iterator<String> metaInfoIterator = fieldMetaInfoObj.keySet().iterator(); metaInfoIterator.hasNext();) {
				String fieldKey = metaInfoIterator.next();
				if ("udf_fields".equals(fieldKey)) {
					continue;
				}
				JSONObject fieldMetaObject = fieldMetaInfoObj.optJSONObject(fieldKey);
				// Only fields whose meta holds a non-null "fields" object with a "name" entry are
				// relabelled; plain fields are skipped.
				if (!JSONObject.NULL.equals(fieldMetaObject) && fieldMetaObject.has("fields") && !JSONObject.NULL.equals(fieldMetaObject.optJSONObject("fields"))) {
					JSONObject fieldsObject = fieldMetaObject.optJSONObject("fields");
					if (fieldsObject.has("name") && !JSONObject.NULL.equals(fieldsObject.optJSONObject("name"))) {
						JSONObject nameObject = fieldsObject.optJSONObject("name");
						nameObject.put("display_name", bnd.getString("sdp.common.name"));
						fieldsObject.put("name", nameObject);
						fieldMetaObject.put("fields", fieldsObject);
						fieldMetaInfoObj.put(fieldKey, fieldMetaObject);
						metaInfoObj.put("fields", fieldMetaInfoObj);
					}
				}
			}
		}
		return metaInfoObj;
	}

	/**
	 * Removes every custom field key starting with "udf_date_" from the criteria meta when
	 * "udf_fields" has a non-null fields object. The keys are collected into a list first so the
	 * object is not changed while its key set is being streamed.
	 */
	private JSONObject removeFieldsFromMeta(String forStr, JSONObject metaInfoObj) throws Exception {
		if ("problem_custom_trigger.criteria".equals(forStr)) {
			if (!metaInfoObj.getJSONObject("fields").getJSONObject("udf_fields").isNull("fields")) {
				JSONObject udfFields = metaInfoObj.getJSONObject("fields").getJSONObject("udf_fields").getJSONObject("fields");
				List<String> udfDateKeys = udfFields.keySet().stream().filter(key -> key.startsWith("udf_date_")).collect(Collectors.toList());
				udfDateKeys.stream().forEach(udfDateKey -> metaInfoObj.getJSONObject("fields").getJSONObject("udf_fields").getJSONObject("fields").remove(udfDateKey));
			}
		}
		return metaInfoObj;
	}

	/**
	 * For root_cause, symptoms and impact_details, sets the given meta key of the given child
	 * field to a path such as "/problems/root_cause/updated_by". Each sub-entity and its child
	 * field must be present in the meta, since getJSONObject throws when a key is missing.
	 */
	private JSONObject modifyMetaOfSubEntityChildFields(String forStr, JSONObject metaInfoObj, String subentityChildFieldToModify, String metaFieldToModfiy) throws Exception {
		if ("problem_custom_trigger.criteria".equals(forStr)) {
			List<String> subEntityList = Arrays.asList("root_cause", "symptoms", "impact_details");
			for (String subEntityField : subEntityList) {
				JSONObject subEntityChildFields = metaInfoObj.getJSONObject("fields").getJSONObject(subEntityField).getJSONObject("fields");
				subEntityChildFields.getJSONObject(subentityChildFieldToModify).put(metaFieldToModfiy, "/problems/" + subEntityField + "/" + subentityChildFieldToModify);
				metaInfoObj.getJSONObject("fields").getJSONObject(subEntityField).put("fields", subEntityChildFields);
			}
		}
		return metaInfoObj;
	}
	
	/**
	 * Narrows a problem query to what the user may see by ANDing the site restriction and the
	 * group restriction onto the existing criteria. Either part is skipped when it is null. The
	 * system user gets no restriction.
	 */
	public void applyScopingRulesForSelectQuery(SelectQuery query,Long userId) throws Exception{
        if(ServiceDeskUtil.getInstance().getSystemUser().equals(userId)){
            return;
        }
        Criteria queryCriteria = query.getCriteria();
        Criteria siteCrit =ProblemAndChangeUtil.getInstance().getSiteRestrictionCritWithOper(userId, "Problem", "IN",true);
        if(siteCrit != null){
            queryCriteria = queryCriteria != null ? queryCriteria.and(siteCrit):siteCrit;
        }
        Criteria groupCrit= ProblemAndChangeUtil.getInstance().getGroupRestrictionCriteria();
        if(groupCrit != null){
            queryCriteria = queryCriteria != null ? queryCriteria.and(groupCrit):groupCrit;
        }
        query.setCriteria(queryCriteria);
    }
	/**
	 * Returns one page of a problem's conversation, made from notifications and, when "notes" is
	 * true, notes combined by a union query. One extra row is requested beyond row_count, so
	 * row_count 10 asks for 11 rows, which lets has_more_rows be decided. has_more_rows starts
	 * false in inputData, the same object given to the transformer, and is read back afterwards.
	 * row_count is then overwritten with the number of entries returned.
	 */
	public JSONObject getAllConversationDetails(Long entityId,JSONObject inputData) throws Exception {    
    	JSONObject finalJson = new JSONObject();
    	SelectQuery notifyQuery = null;
    	SelectQueryImpl notesQuery = null;
    	UnionQueryImpl uqNotifyConvsnNotes = null;
    	int startIndex = inputData.getInt("start_index");
        int rowCount = inputData.getInt("row_count") + 1;
        boolean sortOrder = inputData.getBoolean("sort_order");
        inputData.put("has_more_rows", false);
        inputData.put("entity_id", entityId);
        
        notifyQuery = getNotificationSQL(entityId, inputData);
    	if(inputData.getBoolean("notes")){ 
			notesQuery = getNotesSQL(entityId, inputData);
	    	uqNotifyConvsnNotes = new UnionQueryImpl(notifyQuery, notesQuery, true);
        }
    	Query finalUnionQuery = notifyQuery;
    	if(uqNotifyConvsnNotes != null){
    		finalUnionQuery = uqNotifyConvsnNotes;
    	}
    	// Both queries alias their date column as ROW_NUM, so sorting by that alias orders
    	// notifications and notes together.
    	SortColumn sc = new SortColumn(Column.getColumn("Notification", "NOTIFICATIONDATE", "ROW_NUM"), sortOrder);
        finalUnionQuery.addSortColumn(sc);
        
        // The range covers the whole union, not each branch on its own.
        finalUnionQuery.setRange(new Range(startIndex, rowCount));
     
        
        JSONObject finalInputData = inputData;
        // A one-element array lets the lambda record a checked exception that is rethrown once
        // execution returns.
        Exception[] executeException = {null};
        JSONArray resultJson = (JSONArray)SDQueryExecutor.execQuery( finalUnionQuery, (SDQueryExecutor.SDDataSetTransformer) (ds) -> {
                try {
                	// For a union, the result set is marked as already range-handled because the
                	// range was applied to the union query itself.
                	if(ds.getSelectQuery() instanceof UnionQueryImpl){
                		ds.getResultSetAdapter().setRangeHandled(true);
                	}
                    return ConversationAPIUtil.getInstance().getDetaisAsJson(ds, finalInputData, "problem");
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception in getting conversation details", e);
                    executeException[0] = e;
                }
                return new JSONArray();
            }
        );
        if(executeException[0] != null) {
            throw executeException[0];
        }
       
        
	    inputData.put("row_count", resultJson.length());
        
        if (inputData.has("has_more_rows")) {
            finalJson.put("has_more_rows", inputData.getBoolean("has_more_rows"));
        }
        finalJson.put("conversation", resultJson);
        return finalJson;
    }

	/**
	 * Selects a problem's notifications with columns aliased to match the notes query: ID,
	 * ROW_NUM, CREATED_BY, TYPE, title and has_attachments. An explicit false for
	 * "system_notifications" or for "email" each adds a SENDERID condition against the system
	 * user, using opposite comparators.
	 */
	private SelectQuery getNotificationSQL(Long entityId, JSONObject inputData) throws Exception {

    	SelectQuery notificationSQL = new SelectQueryImpl(Table.getTable("Notification"));
        notificationSQL.addJoin(new Join("Notification", "Notify_Problem",
                new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 2));        
        Criteria woCrit = new Criteria(Column.getColumn("Notify_Problem", "PROBLEMID"), entityId, 0);
        
        boolean excludeSystemNotifications = inputData.has("system_notifications") && (!inputData.getBoolean("system_notifications"));
        if (excludeSystemNotifications)
        {
            woCrit = woCrit.and(new Criteria(new Column("Notification", "SENDERID"), HdServiceDeskUtil.getInstance().getSystemUser(), 1));
        }
        boolean excludeEmail = inputData.has("email") && (!inputData.getBoolean("email"));
        if (excludeEmail)
        {
            woCrit = woCrit.and(new Criteria(new Column("Notification", "SENDERID"), HdServiceDeskUtil.getInstance().getSystemUser(), 0));
        }
        notificationSQL.setCriteria(woCrit);
        notificationSQL.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONID", "ID"));
        notificationSQL.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONDATE", "ROW_NUM"));
        notificationSQL.addSelectColumn(Column.getColumn("Notification", "SENDERID", "CREATED_BY"));
        notificationSQL.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONTYPE", "TYPE"));
        notificationSQL.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONTITLE", "title"));
        notificationSQL.addSelectColumn(Column.getColumn("Notification", "HASATTACHMENT", "has_attachments"));
    	
    	return notificationSQL;
    }
	/**
	 * Selects a problem's notes with the same aliases as the notification query. TYPE is a
	 * constant "notes" column, so these rows can be told apart after the union.
	 */
	private SelectQueryImpl getNotesSQL(Long entityId, JSONObject inputData) throws Exception {

		SelectQueryImpl noteSQL = new SelectQueryImpl(Table.getTable("ProblemNotes"));
		noteSQL.addJoin(new Join("ProblemNotes", "ProblemToNotes", new String[] {"NOTESID"}, new String[] {"NOTESID"}, 2));
		Criteria problemCriteria = new Criteria(Column.getColumn("ProblemToNotes", "PROBLEMID"), entityId, 0);
		noteSQL.addSelectColumn(Column.getColumn("ProblemNotes", "NOTESID", "ID"));
		noteSQL.addSelectColumn(Column.getColumn("ProblemNotes", "RECORDEDDATE", "ROW_NUM"));
		noteSQL.addSelectColumn(Column.getColumn("ProblemNotes", "USERID", "CREATED_BY"));
		Column typeCol = Column.createFunction("DUMMY_COL", new Object[]{"notes"});
        typeCol.setDataType("CHAR");
        typeCol.setColumnAlias("TYPE");
        noteSQL.addSelectColumn(typeCol);
        noteSQL.addSelectColumn(Column.getColumn("ProblemNotes", "DESCRIPTION", "title"));
        noteSQL.addSelectColumn(Column.getColumn("ProblemNotes", "HASATTACHMENT", "has_attachments"));
		
		noteSQL.setCriteria(problemCriteria);
		return noteSQL;
	}

	/**
	 * Builds an unsaved ProblemHistoryDiff row recording one column's previous and current value
	 * for the given history entry; the caller adds it to a DataObject.
	 */
	public static Row createHistoryDiffRow(Object historyId, String columnName, String prevValue, String currentValue) {
		String diffTable = "ProblemHistoryDiff";
		Row updatedRow = new Row(diffTable);
		updatedRow.set("HISTORYID", historyId);
		updatedRow.set("COLUMNNAME", columnName);
		updatedRow.set("PREV_VALUE", prevValue);
		updatedRow.set("CURRENT_VALUE", currentValue);
		return updatedRow;
	}

	/**
	 * Builds an unsaved ProblemHistory row stamped with the current time in milliseconds.
	 */
	public static Row createHistoryRow(Long problemId, String operation, String description, Long userId) throws Exception {
		String historyTable = "ProblemHistory";
		Row updatedRow = new Row(historyTable);
		updatedRow.set("PROBLEMID", problemId);
		updatedRow.set("OPERATION", operation);
		updatedRow.set("OPERATIONOWNERID", userId);
		updatedRow.set("DESCRIPTION", description);
		updatedRow.set("OPERATIONTIME", System.currentTimeMillis());
		return updatedRow;
	}
	
	/**
	 * Returns the task template IDs mapped to a problem template, cached under
	 * "PROBLEM_TASK_TEMPLATES" plus the ID. The cache entry is tied to TaskTemplateDetails and
	 * ProblemTaskTemplate. When the query returns no ProblemTaskTemplate rows, nothing is cached
	 * and null is returned. templateId must parse as a long. The TASKINDEX sort does not survive
	 * into the HashSet.
	 */
	public HashSet getTemplateTasks(String templateId) throws Exception{
		HashSet templateTaskIdSetInDB=(HashSet)CacheUtil.getFromCache("PROBLEM_TASK_TEMPLATES"+templateId);
		if(templateTaskIdSetInDB==null){
			DataObject problemTemplateTaskDO=null;
	    	SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("TaskTemplateDetails"));
			Join join1=new Join("TaskTemplateDetails", "ProblemTaskTemplate",new String[] { "TEMPLATEID" }, new String[] { "TEMPLATEID" },1);
			sqImpl.addJoin(join1);
			sqImpl.addSelectColumn(Column.getColumn("TaskTemplateDetails", "TEMPLATEID"));
			sqImpl.addSelectColumn(Column.getColumn("ProblemTaskTemplate", "MAPPINGID"));
			sqImpl.addSelectColumn(Column.getColumn("ProblemTaskTemplate", "PROBLEM_TEMPLATE_ID"));
			sqImpl.addSelectColumn(Column.getColumn("ProblemTaskTemplate", "TEMPLATEID"));
			sqImpl.setCriteria(new Criteria(Column.getColumn("ProblemTaskTemplate", "PROBLEM_TEMPLATE_ID"), new Long(templateId), 0));
	        SortColumn sc = new SortColumn(Column.getColumn("ProblemTaskTemplate", "TASKINDEX"), true);
	        sqImpl.addSortColumn(sc);
	        problemTemplateTaskDO = DataAccessUtil.getInstance().get(sqImpl);
	        if (problemTemplateTaskDO != null && problemTemplateTaskDO.containsTable("ProblemTaskTemplate")) {
	            templateTaskIdSetInDB = new HashSet();
	            Iterator<Row> tempTaskIter = problemTemplateTaskDO.getRows("ProblemTaskTemplate");          
	            while (tempTaskIter.hasNext()) {
	            	Row reqTemplateTaskRow = tempTaskIter.next();
	            	templateTaskIdSetInDB.add(reqTemplateTaskRow.get("TEMPLATEID"));
	            }	
	            CacheUtil.addToCache("PROBLEM_TASK_TEMPLATES"+templateId, templateTaskIdSetInDB,Arrays.asList(new String[] {"TaskTemplateDetails","ProblemTaskTemplate"}));
	        }
		}
        return templateTaskIdSetInDB;
    }	
	/**
	 * Reconciles a problem's pending template-generated tasks with the task template IDs listed in
	 * the "problem_template_task_ids" transient value. It removes tasks whose template is no
	 * longer listed and adds tasks for listed templates that have none. For example, wanted [A, B]
	 * and existing {t1: A, t2: C} add a task from B and delete t2. A failed bulk add is logged and
	 * written as a "task_creation_failure" history row. A successful add replicates the template's
	 * task dependencies among the new tasks.
	 */
	public void handleTaskOperations(EntityEvent event) throws Exception {
		ArrayList<Long> problemTemplateTaskList = (ArrayList<Long>) event.request.getTransientValue("problem_template_task_ids");
		if (problemTemplateTaskList != null) {
			logger.log(Level.FINE, "Inside handleTaskOperations method");
			Problem problemBean = (Problem) event.new_beanobj;
			Long templateId = problemBean.getTemplateID();
			Long problemId = problemBean.getProbelmID();
			SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ProblemTemplateTasks"));
			sqImpl.addJoin(new Join("ProblemTemplateTasks", "TaskDetails", new String[] { "TASKID" }, new String[] { "TASKID" }, 1));
			sqImpl.addJoin(new Join("TaskDetails", "StatusDefinition", new String[] { "STATUSID" }, new String[] { "STATUSID" }, 1));
			sqImpl.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
			sqImpl.addSelectColumn(Column.getColumn("TaskDetails", "TEMPLATEID"));
			sqImpl.addSelectColumn(Column.getColumn("ProblemTemplateTasks", "TASKID"));
			// Only tasks whose status is pending are loaded, so the comparison below considers
			// only those tasks.
			Criteria c = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, 0);
			sqImpl.setCriteria(c.and(new Criteria(Column.getColumn("ProblemTemplateTasks", "PROBLEMID"), problemId, 0)));
			DataObject taskDO = DataAccessUtil.getInstance().get(sqImpl);
			Map<Long, Long> taskToTemplateMap = taskDO.getRowsAsStream("TaskDetails").collect(Collectors.toMap(row -> row.getLong("TASKID"), row -> row.getLong("TEMPLATEID")));
			List<Long> taskRemovalList = taskToTemplateMap.entrySet().stream().filter(entry -> !problemTemplateTaskList.contains(entry.getValue())).map(Map.Entry::getKey).collect(Collectors.toList());
			List<Long> taskAdditionList = problemTemplateTaskList.stream().filter(id -> !taskToTemplateMap.containsValue(id)).collect(Collectors.toList());
			if (!taskAdditionList.isEmpty()) {
				JSONArray data = new JSONArray();
				taskAdditionList.forEach(taskTemplateId -> {
					JSONObject input_data = new JSONObject();
					JSONObject templateObj = new JSONObject();
					templateObj.put("id", taskTemplateId);
					input_data.put("template", templateObj);
					data.put(input_data);
				});
				HashMap transObj = new HashMap();
				// The problem template ID travels as a transient value on the bulk add request.
				transObj.put("PROBLEM_TEMPLATE", templateId);
				APIRequest taskAddReq = SDPAPIUtil.invokeBulkAddAPI("problem_task", "problems/" + problemId + "/tasks", data, event.request.userId, false, false, true, false, transObj, false , false);
				if (!taskAddReq.er.getFinalStatus().equals(MessageType.SUCCESS)) {
					Row probHistory = new Row("ProblemHistory");
					probHistory.set("OPERATION", "task_creation_failure");
					probHistory.set("PROBLEMID", problemId);
					probHistory.set("OPERATIONOWNERID", event.request.userId);
					probHistory.set("OPERATIONTIME", System.currentTimeMillis());
					probHistory.set("DESCRIPTION", taskAddReq.er.getResultJSON(EntityOperation.ADD));
					DataObject historyObj = new WritableDataObject();
					historyObj.addRow(probHistory);
					DataAccessUtil.getInstance().add(historyObj);
					logger.log(Level.SEVERE, "Exception occurred while creating task for ProblemId. The response is "+taskAddReq.er.getResultJSON(EntityOperation.ADD));
				} else if (taskAdditionList.size() > 0) {
					ArrayList<JSONObject> addedTasks = new ArrayList();
					HashMap taskTemptoIdMap = new HashMap();
					if (taskAddReq.er.getData() instanceof JSONObject[]) {
						addedTasks = new ArrayList<>(Arrays.asList((JSONObject[]) taskAddReq.er.getData()));
					}
					// Maps each new task's source template ID to its new task ID;
					// handleTaskTemplateIDtoMappingId then rekeys this map.
					addedTasks.forEach(taskBean -> taskTemptoIdMap.put(taskBean.getJSONObject("template").getLong("id"), taskBean.getLong("id")));
					if (handleTaskTemplateIDtoMappingId(taskTemptoIdMap, templateId)) {
						try {
							if (!TaskDependencyUtil.getInstance().replicateTaskDependencies(taskTemptoIdMap, "problem", templateId, problemId, ServiceDeskUtil.getInstance().getUserId(), "ProblemTaskTemplate")) {
								logger.log(Level.WARNING, "Task Dependency Creation failed");
							}
						} catch (Exception e) {
							logger.log(Level.SEVERE, "Exception occurred while creating task dependencies for ProblemId." + problemId, e);
						}
					}
				}
			}
			// Tasks whose template was dropped from the list are deleted in one bulk call.
			if (!taskRemovalList.isEmpty()) {
				Long[] taskAdditionListArray = taskRemovalList.toArray(new Long[0]);
				SDPAPIUtil.invokeBulkDelete("problem_task", taskAdditionListArray, "problems/" + problemId + "/tasks", event.request.userId, false, false, false, null, false);
			}
		}
	}

	/**
	 * Rekeys the map in place from task template IDs to ProblemTaskTemplate mapping IDs, which the
	 * dependency replication expects. For example, {T7: task100} with a mapping row (M3, T7)
	 * becomes {M3: task100}. The old key is removed only when it differs from the mapping ID.
	 * Returns false, leaving the map unchanged, when the template has no mapping rows.
	 */
	public boolean handleTaskTemplateIDtoMappingId(HashMap taskTemptoIDMap, Long probTemplateId) throws Exception {
		SelectQuery mappingQuery = new SelectQueryImpl(Table.getTable("ProblemTaskTemplate"));
		mappingQuery.addSelectColumn(Column.getColumn("ProblemTaskTemplate", "MAPPINGID"));
		mappingQuery.addSelectColumn(Column.getColumn("ProblemTaskTemplate", "TEMPLATEID"));
		mappingQuery.setCriteria(new Criteria(Column.getColumn("ProblemTaskTemplate", "PROBLEM_TEMPLATE_ID"), probTemplateId, 0));
		DataObject mappingDO = DataAccessUtil.getInstance().get(mappingQuery);
		if (mappingDO.containsTable("ProblemTaskTemplate")) {
			Iterator itr = mappingDO.getRows("ProblemTaskTemplate");
			while (itr.hasNext()) {
				Row mappingRow = (Row) itr.next();
				taskTemptoIDMap.put(mappingRow.get("MAPPINGID"), taskTemptoIDMap.get(mappingRow.get("TEMPLATEID")));
				if (!mappingRow.get("MAPPINGID").equals(mappingRow.get("TEMPLATEID"))) {
					taskTemptoIDMap.remove(mappingRow.get("TEMPLATEID"));
				}
			}
			return true;
		}
		return false;
	}
	
		/**
		 * Clears the problem flag on each incident listed under "ASSOCIATED_INCIDENTS_PROBLEM_"
		 * plus the problem ID on the current request, and records a dissociation entry in each
		 * incident's history. Does nothing when that transient value is absent.
		 */
		public void deleteWOParams(Long problemId) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		List<Long> assWoList = (List)apiRequest.getTransientValue("ASSOCIATED_INCIDENTS_PROBLEM_"+problemId);		
		if(assWoList != null){
			for(Long woId : assWoList){
				WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASPROBLEM",false, woId);
				ProblemAssociationUtil.getInstance().addToWOHistory("Dissociate_Problem",woId, problemId); 
			} 
		}
	}
	
}
