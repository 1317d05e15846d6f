/*
 * Builds and post-processes request notifications and conversations for the V3 API. It resolves
 * placeholder variables in reply, forward and notification templates, fills in recipients, sender
 * and attachments, and lists the placeholders each notification type offers. It also keeps the
 * request's reply status, unread flag and history rows in step when conversations are added,
 * deleted or split into new requests, and decides whether a reply reopens a request. Most content
 * methods write into a caller-supplied JSONObject, and a typical path is
 * getReplyOrNotificationContent, then replaceAllVariables, getReplacedDollarContent,
 * replaceConversationDetails and appendAdditionalDetails. Shared state is the lazily created
 * instance, the static allowed-type list and the per-thread APIContext, which
 * getReplacedDollarContent may fill and then clear again.
 */
package com.calvodex.sdpod.v3api.notification.request;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.archive.util.SDArchiveUtil;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.NotificationTemplateBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOperations;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.lifecycle.LifeCycleInstanceData;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.RequestLifeCycleUtil;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.utils.AIQueryUtil;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.sdpapi.v3.util.conversation.ConversationAPIUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Instances come from getInstance, which may return a registered subclass, so the overridable
 * hooks such as addOrRemoveMSPSpecificDollarVariables and getTransientMapForSenderDetails take
 * effect only through that instance.
 */
public class RequestNotificationAPIUtil extends NotificationV3APIUtil{
	private static RequestNotificationAPIUtil notificationUtil = null;
	private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(RequestNotificationAPIUtil.class.getName());
	
	/**
	 * Holder idiom: the JVM initialises ObjectHolder only on the first getInstance call, so the
	 * lookup runs once, lazily, and class initialisation makes it thread-safe without explicit
	 * locking.
	 */
	private static class ObjectHolder {
	    public static RequestNotificationAPIUtil instance;
	    static {
	    	try {

				// A class registered with ServiceDeskUtil under this key is tried first, and a
				// null result falls back to this base class. If the lookup or construction throws,
				// the exception is logged and instance stays null, so every later getInstance call
				// returns null.
				instance = (RequestNotificationAPIUtil)ServiceDeskUtil.getInstance().getUtilClassInstance("REQUESTNOTIFICAIONAPI_UTIL",null);
				if(instance == null) {
					instance = new RequestNotificationAPIUtil();
				}
	    	}catch(Exception e) {
	    		logger.log(Level.SEVERE, "Unable to instantiate class for RequestNotificationAPIUtil:", e);
	    	}
	    }
	}
	/**
	 * Returns the shared instance; code in this class also calls getInstance() rather than using
	 * this, so a registered subclass's overrides are the ones reached.
	 */
	public static RequestNotificationAPIUtil getInstance() {
		return ObjectHolder.instance;
	}

	/**
	 * Lists the conversations of the request whose ID is apiRequest.entityId. ConversationAPIUtil
	 * does the fetch; this method only prepares the input flags and wraps the returned
	 * "conversation" array and "has_more_rows" flag into a ListResponse.
	 */
	public APIResult getConversationDetails(APIRequest apiRequest) {

		EntityMessages em = new EntityMessages();
		ListResponse lr = new ListResponse("request");

		try
		{
			Long woId = apiRequest.entityId;
			JSONObject inputData = apiRequest.inputData.getInputJSON();
			// A request without a body still works: an empty JSON object is used so the
			// is_system_user flag can be added to it.
			inputData = inputData == null ? new JSONObject() : inputData;
			Boolean isTech = false;
			Boolean isSystemUser = ServiceDeskUtil.getInstance().isSystemUserInAPI();//To handle System User from APIContext for Approval Scenario.

			// The technician check is skipped for the system user, so isTech stays false in that
			// case and the conversations are fetched with the non-technician flag plus
			// is_system_user=true.
			if(!isSystemUser) {
				isTech = HdServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId);
			}
			inputData.put("is_system_user", isSystemUser);
			JSONObject conversationJson = ConversationAPIUtil.getInstance().getAllConversationDetails(woId, inputData, isTech);
			JSONArray conversationArray = conversationJson.optJSONArray("conversation");
			Boolean hasMoreRows = (Boolean) conversationJson.optBoolean("has_more_rows");

			// ListInfo is defaulted and written back into the request so the ListResponse below,
			// which reads it from inputData, never receives null.
			ListInfo listInfo = apiRequest.inputData.getListInfo();
			listInfo = listInfo == null ? new ListInfo() : listInfo;
			apiRequest.inputData.setListInfo(listInfo);

			// The row count passed is the number of conversations returned for this page, not an
			// overall total.
			lr = new ListResponse(apiRequest.convenienceOperationName, conversationArray, apiRequest.inputData.getListInfo(), em, conversationArray.length(), hasMoreRows);
		}
		catch(Exception ex)
		{
			// On any failure the error is recorded in em, but lr remains the empty "request" list
			// created at the top, and that is what is returned.
			em.addFailure(ex);
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			ex.printStackTrace();
		}

		return new APIResult(lr);
	}
	
	/**
	 * Convenience overload that loads the request on system scope by ID and delegates; the shorter
	 * overloads below pass null for templateType and then for notifyBean.
	 */
	public void getReplacedDollarContent(String description, String subject, JSONObject resultJSON, Long requestId, String mode) throws Exception{
		WorkOrder woBean = WorkOrderAPIUtil.getInstance().getWorkOrderOnSystemScope(requestId);
		getReplacedDollarContent(description, subject, woBean, resultJSON,mode);
	}

	public void getReplacedDollarContent(String description, String subject, WorkOrder woBean, JSONObject resultJson, String mode) throws Exception{
		getReplacedDollarContent(description, subject, woBean, resultJson,null, mode);
	}	
	public void getReplacedDollarContent(String description, String subject, WorkOrder woBean, JSONObject resultJson,String templateType, String mode) throws Exception{
		getReplacedDollarContent(description, subject, woBean, resultJson,templateType,null, mode);
	}
	/**
	 * Writes "subject" and "description" into resultJson. Both strings are resolved by the request
	 * workflow's replaceDollarVariablesInNotificationString for the given mode, then
	 * appendAttachments strips the attachment tokens and collects the matching attachments. Any
	 * exception is logged and swallowed, so callers can receive a resultJson without these keys.
	 */
	public void getReplacedDollarContent(String description, String subject, WorkOrder woBean, JSONObject resultJson,String templateType, NotificationBean notifyBean, String mode) throws Exception{
		boolean isAPIRequestCreated = false;
		try {
			APIRequest apiRequest = APIContext.getAPIRequest();
			// When no API request is active on this thread, one is built for woBean and pushed;
			// isAPIRequestCreated remembers that, so the finally block pops only a request this
			// method pushed and leaves a caller's request in place.
			if(apiRequest == null){
				isAPIRequestCreated = WorkFlowRuleUtil.getInstance("request").get().createAndPushNewAPIRequestToAPIContext(Entity.getByName("request"), woBean);			
				apiRequest = APIContext.getAPIRequest();			
			}
			// Flags the request's transient object as notification processing, for a caller's
			// request as well as for one pushed just above.
			if(apiRequest != null) {
				WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
				woTransObj.setIsForNotification(Boolean.TRUE);
			}
			
			// For an existing notification, ${subject} and ${description} in the body are
			// rewritten to the $NotificationSubject and $NotificationDescription tokens before
			// replacement; in a replaceAll replacement \\$ yields a literal dollar, so "Re:
			// ${subject}" becomes "Re: $NotificationSubject". The subject string is not rewritten.
			if(notifyBean != null){
				description = description.replaceAll("\\$\\{subject\\}","\\$NotificationSubject").replaceAll("\\$\\{description\\}","\\$NotificationDescription");
			}

			WorkFlowNotificationActionDispatcher.NotificationActionDetail replacedContentObj = WorkFlowRuleUtil.getInstance("request").get().replaceDollarVariablesInNotificationString(subject,description,woBean,mode);
			resultJson.put("subject", replacedContentObj.getSubject());
			// Boolean.FALSE selects the request-level tokens $description.attachments and
			// $resolution.attachments rather than $notification.attachments.
			String content = appendAttachments(notifyBean,woBean,resultJson,replacedContentObj.getContent(),templateType,Boolean.FALSE);
			
			resultJson.put("description", content);
		}catch(Exception e) {
			logger.log(Level.SEVERE, "Exception while trying to create and push api request for notification - REPLACE DOLLAR VARIABLES");
			e.printStackTrace();
		}finally {
			// Popping only what this method pushed keeps the thread's APIContext as the caller
			// left it, also when replacement threw.
			if(isAPIRequestCreated) APIContext.removeAPIRequest();
		}

	}

	/**
	 * Lowercases the whole string, splits it on commas and hands the parts to the list overload,
	 * so "X,y" gives [{"email_id":"x"},{"email_id":"y"}]; blank parts are dropped there.
	 */
	public JSONArray emailIdsFormatter(String emailArray) throws Exception{
	    ArrayList<String> emailArrayList = new ArrayList<>();
	    Collections.addAll(emailArrayList, emailArray.toLowerCase().split(","));
	    return emailIdsFormatter(emailArrayList);
    }
	
	/**
	 * Wraps each element's string form as {"email_id": value} with no trimming, bracket stripping
	 * or blank filtering, unlike the list overload.
	 */
	public JSONArray emailIdsFormatter(JSONArray emailArray) throws Exception{
		JSONArray formattedEmailArray = new JSONArray();
		for(int i=0;i<emailArray.length();i++){
			String email = emailArray.optString(i);
			if(email != null){
		    	JSONObject emailIdJson = new JSONObject();
		    	emailIdJson.put("email_id",email);
		    	formattedEmailArray.put(emailIdJson);
			}
		}
		return formattedEmailArray;
	}

	/**
	 * parentEntity is not used and the path is always under requests, e.g. ID 42 gives
	 * "/requests/42/notifications".
	 */
	public String getDefaultURLPathForNotification(String parentEntity, Long parentEntityId) {
		return "/requests/"+parentEntityId+"/notifications";
	}

	/**
	 * Drops null and blank entries; an entry containing both angle brackets keeps only the text
	 * between the first "<" and the last ">", so "Support Desk <x>" yields "x". Case is left as
	 * given.
	 */
	public JSONArray emailIdsFormatter(ArrayList<String> emailArray) throws Exception{
		JSONArray formattedEmailArray = new JSONArray();
		emailArray.forEach(email -> {
			if(email != null && !"".equals(email.trim())) {
				JSONObject emailIdJson = new JSONObject();
				if(email.contains(">") && email.contains("<")) {
					int firstIndex = email.indexOf("<");
					int lastIndex = email.lastIndexOf(">");
					email = email.substring(firstIndex + 1, lastIndex);
				}
				emailIdJson.put("email_id",email);
				formattedEmailArray.put(emailIdJson);
			}
		});
		return formattedEmailArray;
	}
	/**
	 * Returns a new list without group (queue) mail addresses, keeping the original order. An
	 * exception while checking one address drops that address and the loop continues with the
	 * next.
	 */
	public ArrayList<String> ignoreGroupMails(ArrayList<String> emailArray){
		ArrayList<String> modifiedArr = new ArrayList<>();
		emailArray.forEach(email ->{
			try {
				if(!isGroupMail(email)) {
					modifiedArr.add(email);
				}
			}catch(Exception ex) {
				logger.log(Level.SEVERE,"Exception while ignoring  Group mails from ToAddress",ex);
			}
		});
		return modifiedArr;
	}

	/**
	 * Sets "to" on resultJson. For a reply to an existing notification the recipient is that
	 * notification's sender; otherwise it is the requester, plus the on-behalf-of user when
	 * present, with group mail addresses removed.
	 */
	public void appendToAddress(NotificationBean notifyBean, WorkOrder woBean,JSONObject resultJson, String mode) throws Exception{
		if(notifyBean != null) {
			// onlyMail=TRUE makes getSenderEmail return the bare address or null, never the "name
			// : <b>address</b>" display form, so the result can serve as a recipient; the literal
			// "System" is skipped as well, and then no "to" is written.
			String senderMail = getSenderEmail(notifyBean, Boolean.TRUE,woBean);
	    	if(senderMail != null && !"".equals(senderMail.trim()) && !"System".equalsIgnoreCase(senderMail)) {
	    		resultJson.put("to",emailIdsFormatter(senderMail));
	    	}
		}else {
			ArrayList<String> toAddressList = new ArrayList<>();
			Long requesterID = woBean.getRequesterID();
			Long oboID = woBean.getOBOUserId();
			// getNotifyToAddress resolves each user's address for the given mode; a null result is
			// dropped later by emailIdsFormatter.
			toAddressList.add(NotificationFactory.getInstance().getNotifyToAddress(requesterID, mode));
			if(oboID != null) {
				toAddressList.add(NotificationFactory.getInstance().getNotifyToAddress(oboID, mode));
			}
			toAddressList = ignoreGroupMails(toAddressList);
			resultJson.put("to",emailIdsFormatter(toAddressList));
		}
	}
	
	/**
	 * Keeps only JSON objects whose email_id is non-empty and not a system mail ID; a null input
	 * returns null. optJSONObject yields null for non-object entries and
	 * JSONObject.NULL.equals(null) is true, so those entries are skipped too.
	 */
	public JSONArray removeSystemMailIdsFromList(JSONArray mailList) throws Exception {
		if(mailList != null) {
			JSONArray modifiedArray = new JSONArray();
			for (int i = 0; i < mailList.length(); i++)
			{
				JSONObject obj = mailList.optJSONObject(i);
				if(!JSONObject.NULL.equals(obj))
				{
					String mail = obj.optString("email_id");
					if(mail != null && !"".equals(mail) && !WorkOrderUtil.getInstance().checkIfSystemMailId(mail)) {
						modifiedArray.put(obj);
					}
				}
			}
			return modifiedArray;
		}
		return null;
	}
	
	/**
	 * Sets "cc" on resultJson. With a notification, its To and CC lists are merged into cc,
	 * deduplicated on email_id, while appendToAddress puts the original sender in to; without one,
	 * the request's CC list, email_ids_to_notify and email_to are combined. System mail IDs are
	 * removed in both cases.
	 */
	public void appendCCAddress(NotificationBean notifyBean, WorkOrder woBean, JSONObject resultJson) throws Exception{
		if(notifyBean != null) {
			JSONArray ccAddresses = new JSONArray();
			// The first checkAndAppendArray call adopts notifyBean's To array itself when it is
			// non-empty, so the CC entries that follow are appended into that same array object;
			// with neither list present, "cc" is put as null.
			ccAddresses = checkAndAppendArray(notifyBean.getEmailTO(), ccAddresses, "email_id");
			ccAddresses = checkAndAppendArray(notifyBean.getEmailCC(), ccAddresses, "email_id");
			JSONArray modifiedCCAddress = removeSystemMailIdsFromList(ccAddresses);
			resultJson.put("cc",modifiedCCAddress);
		}else {
			ArrayList<String> emailList = new ArrayList<>();
			// Entries are converted with toString; the has() checks guard the two optional keys,
			// while the CC list is read without such a check.
			woBean.getEmailCC().forEach(email -> {
				emailList.add(email.toString());
			});
			
			if(woBean.has("email_ids_to_notify")) {
				woBean.getEmailIdsToNotify().forEach(email -> {
					emailList.add(email.toString());
				});
			}
			if(woBean.has("email_to")) {
				woBean.getEmailTO().forEach(email -> {
					emailList.add(email.toString());
				});
			}
			ArrayList<String> modifiedList = removeSystemMailIdsFromList(emailList);
			resultJson.put("cc",emailIdsFormatter(modifiedList));
		}
	}
	
	/**
	 * List variant of the system-mail filter; unlike the JSON variant it does not skip blank
	 * strings, and a null input returns null.
	 */
	public ArrayList<String> removeSystemMailIdsFromList(ArrayList<String> mailList) throws Exception {
		if(mailList != null) {
			ArrayList<String> modifiedList = new ArrayList<>();
			Iterator itr = mailList.iterator();
			while(itr.hasNext()) {
				String mail = (String)itr.next();
				if(!WorkOrderUtil.getInstance().checkIfSystemMailId(mail)) {
					modifiedList.add(mail);
				}
			}
			return modifiedList;
		}
		return null;
	}
	
	/**
	 * Strips attachment placeholder tokens from description and gathers the matching attachments
	 * into resultJson["attachments"], starting from any attachments already there.
	 * isForLastConv=TRUE handles only $notification.attachments, used for the quoted conversation
	 * block; otherwise $description.attachments and $resolution.attachments. A null or empty
	 * description is returned unchanged and resultJson is left untouched.
	 */
	public String appendAttachments(NotificationBean notifyBean, WorkOrder woBean,JSONObject resultJson,String description,String notificationType,Boolean isForLastConv) throws Exception{
		JSONArray attachments = resultJson.has("attachments") ? resultJson.optJSONArray("attachments") : null;
		if(description != null && !"".equals(description)) {
			ArrayList<String> supportedAttachVariables = new ArrayList<>();
			if(isForLastConv) {
				supportedAttachVariables.add("$notification.attachments");
			}else {
				supportedAttachVariables.add("$description.attachments");
				supportedAttachVariables.add("$resolution.attachments");
			}
			Iterator itr = supportedAttachVariables.iterator();
			while(itr.hasNext()) {
				String var = (String)itr.next();
				// A template type containing "forward" pulls in attachments even without the
				// token. For the description token that shortcut applies only when there is no
				// notifyBean, so forwarding an existing notification does not add the request's
				// own attachments through it.
				Boolean considerAttachment = description.contains(var) || (notificationType != null && notificationType.toLowerCase().contains("forward"));
				Boolean considerAttachmentForDescription = description.contains(var) || (notificationType != null && notifyBean == null && notificationType.toLowerCase().contains("forward"));
				// Example: type "RequestForward_E-Mail", notifyBean null and no token in the body
				// make considerAttachmentForDescription true, so woBean's attachments are merged;
				// the resolution token has no forward shortcut and needs the literal token.
				if("$description.attachments".equals(var) && considerAttachmentForDescription && woBean != null) {
					attachments = checkAndAppendArray(woBean.getAttachments(), attachments, "id");
				}else if("$resolution.attachments".equals(var) && description.contains(var) && woBean != null) {
					attachments = checkAndAppendArray(woBean.getResolutionAttachments(), attachments, "id");
				}else if("$notification.attachments".equals(var) && considerAttachment) {
				
					// For the conversation token the notification's attachments are used when a
					// notifyBean is present; otherwise the request's description attachments stand
					// in.
					if(notifyBean == null && woBean != null) {
						attachments = checkAndAppendArray(woBean.getAttachments(), attachments, "id");
					}else if(notifyBean != null) {
						attachments = checkAndAppendArray(notifyBean.getAttachments(), attachments, "id");
					}
				}
				// Builds a regex from the token by escaping its "$" and deletes every occurrence;
				// this runs for each supported token whether or not attachments were found, so the
				// returned text no longer contains these tokens.
				String regEx = var.replaceAll("\\$","\\\\\\$");
				description = description.replaceAll(regEx,"");
			}

			
			// has_attachments is set only when the merged list is non-empty; an empty result
			// leaves any earlier attachments value in resultJson as it was.
			if(attachments != null && attachments.length() > 0) {
				resultJson.put("attachments",attachments);
				resultJson.put("has_attachments",Boolean.TRUE);
			}
		}
		
		return description;
	}
	
	/**
	 * True when some object in attachArray has keyToCheck equal, as a case-sensitive string, to
	 * valueToCheck. A null or blank value never counts as a duplicate, so entries lacking the key
	 * are always appended by checkAndAppendArray.
	 */
	public boolean checkForDuplicateValues(JSONArray attachArray,String valueToCheck,String keyToCheck) {
		if(attachArray != null && attachArray.length() > 0) {
			for(int i=0;i<attachArray.length();i++) {
				JSONObject obj = attachArray.optJSONObject(i);
				if(!JSONObject.NULL.equals(obj) && valueToCheck != null && !"".equals(valueToCheck.trim()) && valueToCheck.equals(obj.optString(keyToCheck))) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Merges newArray into oldArray, skipping objects whose keyToCheck value already occurs. A
	 * null oldArray counts as empty, and an empty oldArray is replaced by newArray itself, which
	 * may be null, so the result can be the caller's own array. Otherwise oldArray is extended in
	 * place, e.g. old [{id:1}] and new [{id:1},{id:2}] give [{id:1},{id:2}].
	 */
	public JSONArray checkAndAppendArray(JSONArray newArray, JSONArray oldArray, String keyToCheck) {
		oldArray = (oldArray == null) ? new JSONArray() : oldArray;
		if(oldArray.length() == 0) {
			oldArray = newArray;
		}else if(newArray != null && newArray.length() > 0) {
			for(int i=0;i<newArray.length();i++) {
				JSONObject obj = newArray.optJSONObject(i);
				if(!JSONObject.NULL.equals(obj) && (!checkForDuplicateValues(oldArray, obj.optString(keyToCheck), keyToCheck))) {
					oldArray.put(obj);
				}
			}
		}
		return oldArray;
	}
	
	/**
	 * Overwrites "to" with the technician's notify address for the mode; a null technician leaves
	 * "to" as it was.
	 */
	public void appendTechEmail(Long techID, JSONObject resultJson, String mode) throws Exception{
    	if(techID != null) {
    		String emailID = NotificationFactory.getInstance().getNotifyToAddress(techID, mode);
    		ArrayList<String> emailList = new ArrayList<>();
    		emailList.add(emailID);
    		resultJson.put("to",emailIdsFormatter(emailList));
    	}
    }

	/**
	 * Adds recipients and attachments according to the notification type, then always sets "from"
	 * from the request's group. notifType must not be null, because a Java switch on a null String
	 * throws NullPointerException, and woBean must be non-null for the group lookup. Types not
	 * listed get only the "from" details.
	 */
	public void appendAdditionalDetails(NotificationBean notifyBean, WorkOrder woBean,JSONObject resultJson,String notifType, String mode) throws Exception{
		switch(notifType) {
		// Reply-style types fill to and cc, then process any attachment tokens still present in
		// the description once more.
		case "RequestReply_E-Mail":
		case "RecommendTemplate_E-Mail":
		case "reply":
			appendToAddress(notifyBean, woBean, resultJson,mode);
			appendCCAddress(notifyBean, woBean, resultJson);
			String description = resultJson.optString("description");
			description = appendAttachments(notifyBean, woBean,resultJson,description,notifType,Boolean.FALSE);
			resultJson.put("description",description);
			break;
		// Forward types get no to or cc in this method, only the attachment pass.
		case "RequestForward_E-Mail":
		case "forward":
			description = resultJson.optString("description");
			description = appendAttachments(notifyBean, woBean,resultJson,description,notifType,Boolean.FALSE);
			resultJson.put("description",description);
			break;
		// Technician types address the request's current technician.
		case "ReqTechNotify_E-Mail":
		case "Technician_SMS":
			appendTechEmail(woBean.getTechnicianID(), resultJson, mode);
			break;
		}
		appendSenderDetails(resultJson,woBean.getGroupID());
	}
	
	/**
	 * Resolves placeholders in a plain subject and description for a request ID, then applies
	 * WorkOrderAPIUtil's extra variables as type "reply" with no notification, and returns the
	 * same resultJson.
	 */
	public JSONObject replaceCommonDollarVariables(String description,String subject, JSONObject resultJson, Long woId, String mode) throws Exception{
		WorkOrder woBean = WorkOrderAPIUtil.getInstance().getWorkOrderOnSystemScope(woId);
		getReplacedDollarContent(description, subject, woBean, resultJson, mode);
		WorkOrderAPIUtil.getInstance().replaceAdditionalDollarVariables(null, resultJson, woBean.getId(), woBean, MDHThreadLocal.getHelpdesk(), HdServiceDeskUtil.getInstance().getUserIdFromAPIContext(), null, "reply",false);
		return resultJson;
	}
	
    /**
     * Overload for content that is not tied to an existing notification.
     */
    public JSONObject getReplyOrNotificationContent(String opName,WorkOrder woBean,Long repOrNotifyTemplateID,String templateType) throws Exception {
    	return getReplyOrNotificationContent(null,opName,woBean,repOrNotifyTemplateID,templateType);
    }
	
	/**
	 * Fetches a reply or notification template through the internal API and resolves it against
	 * woBean into a new JSON object. For "notification_template" the template's own subject and
	 * mode are used; for other operation names the template's description is used with an empty
	 * subject and mode "E-Mail". A failed template call throws SDPAPIException carrying the
	 * failure's message and status code.
	 */
	public JSONObject getReplyOrNotificationContent(NotificationBean notifyBean, String opName,WorkOrder woBean,Long repOrNotifyTemplateID,String templateType) throws Exception {
		JSONObject replyOrNotificationContentJson = new JSONObject();
		APIRequest repOrNotifyAPIRequest = NotificationV3APIUtil.getInstance().invokeReplyOrNotificationTemplateAPI(opName, repOrNotifyTemplateID);
		if(SDPAPIUtil.isAPICallSuccessfull(repOrNotifyAPIRequest))
		{
			if("notification_template".equalsIgnoreCase(opName)){
				NotificationTemplateBean notifTemplateBean = (NotificationTemplateBean) repOrNotifyAPIRequest.er.getData();
				replaceAllVariables(replyOrNotificationContentJson,notifTemplateBean.getSubject(),notifTemplateBean.getContent(), notifyBean, templateType, woBean, notifTemplateBean.getModeValue());
			}else{
				JSONObject replyOrNotifyTemplateJson = repOrNotifyAPIRequest.er.getResultJSON(EntityOperation.GET).optJSONObject(opName);
				replaceAllVariables(replyOrNotificationContentJson,"",replyOrNotifyTemplateJson.optString("description"), notifyBean, templateType, woBean,"E-Mail");
			}
			return replyOrNotificationContentJson;
		}else
		{
			JSONObject errorMsg = WorkOrderAPIUtil.getInstance().getMessageObjectForAPIFailure(repOrNotifyAPIRequest);
			throw new SDPAPIException(errorMsg.optString("message"), errorMsg.optInt("status_code"), null , true);
		}
	}
	
	/**
	 * Runs the placeholder pipeline in a fixed order: request variables and attachments, then the
	 * quoted conversation block, then WorkOrderAPIUtil's extra variables, and finally recipients
	 * and sender. The conversation step reads the "description" the first step wrote, and
	 * appendAdditionalDetails runs on the finished content.
	 */
	public void replaceAllVariables(JSONObject replyOrNotificationContentJson,String subject,String description, NotificationBean notifyBean,String notificationType, WorkOrder woBean, String mode) throws Exception {
    	getReplacedDollarContent(description,subject,woBean, replyOrNotificationContentJson,notificationType,notifyBean,mode);
    	
    	description = replyOrNotificationContentJson.optString("description");
    	if(description  != null){
			// Calls through getInstance() so a registered subclass's replaceConversationDetails is
			// the one used.
			description = getInstance().replaceConversationDetails(description,notifyBean,replyOrNotificationContentJson,woBean,notificationType, false);			
			replyOrNotificationContentJson.put("description", description);
    	}
		WorkOrderAPIUtil.getInstance().replaceAdditionalDollarVariables(null, replyOrNotificationContentJson, woBean.getId(), woBean, MDHThreadLocal.getHelpdesk(), HdServiceDeskUtil.getInstance().getUserIdFromAPIContext(), notifyBean,notificationType,false);
		appendAdditionalDetails(notifyBean, woBean,replyOrNotificationContentJson,  notificationType, mode);
    }
	
	/**
	 * Returns a new list of ten request-related table names on each call, so a caller may modify
	 * it freely.
	 */
	public ArrayList getEscapeTablesListForNotifyWODO() {

		ArrayList escapeList = new ArrayList();
		escapeList.add("WorkOrder_Tags");
		escapeList.add("WorkOrderToDescription");
		escapeList.add("WorkOrder_Fields");
		escapeList.add("WorkOrder_Multi_Fields");
		escapeList.add("RequestResolution");
		escapeList.add("RequestResolver");
		escapeList.add("WorkOrderToAsset");
		escapeList.add("WO_Resources");
		escapeList.add("WorkOrderToLifecycle");
		escapeList.add("WorkOrderToCI");
		return escapeList;
	}
	
	/**
	 * Reads the history row recorded for one conversation ID; when none exists the returned object
	 * is empty, and with several rows only the first is used.
	 */
	public JSONObject appendNotificationHistory(Long notifyID) throws Exception{		
		JSONObject historyJson = new JSONObject();
		DataObject historyDObj = DataAccessUtil.getInstance().get("RequestNotificationHistory",new Criteria(Column.getColumn("RequestNotificationHistory","CONVERSATIONID"),notifyID ,0)); 
		if (historyDObj.containsTable("RequestNotificationHistory")) {
			Row historyRow = historyDObj.getFirstRow("RequestNotificationHistory");
			historyJson.put("id", historyRow.getLong("HISTORYID"));
			// performed_by comes from the user entity handler's partial data and performed_on from
			// ConversationAPIUtil's time object for the stored operation time.
			historyJson.put("performed_by", ((DefaultEntityHandler) Entity.getByName("user").getHandlerInstance()).getPartialData(historyRow.getLong("OPERATIONOWNERID")));
			historyJson.put("performed_on", ConversationAPIUtil.getInstance().getTimeObj(historyRow.getLong("OPERATIONTIME")));
			historyJson.put("description", historyRow.getString("DESCRIPTION"));
			historyJson.put("operation", historyRow.getString("OPERATION"));
		}
		return historyJson;
	}

	
	/**
	 * Normalises notifyBean's notification type in place. On input, a missing type becomes
	 * "system_notification" when the system user is the sender and "reply" otherwise, and any
	 * value outside allowedNotificationTypes becomes "reply", so "draft" turns into "reply". On
	 * output, notifications from the system user are shown as "system_notification" unless they
	 * are conversations or chat conversations.
	 */
	public void replaceNotificationTypes(NotificationBean notifyBean, Boolean isInput) {
		try {
			String notificationType = notifyBean.getNotificationType();
			if(isInput) {
				if(notificationType == null) {
					notificationType = HdServiceDeskUtil.getInstance().getSystemUser().equals(notifyBean.getSenderID()) ? "system_notification" : "reply";
				}
				notificationType = allowedNotificationTypes.contains(notificationType) ? notificationType : "reply";

			}else {
				if(HdServiceDeskUtil.getInstance().getSystemUser().equals(notifyBean.getSenderID()) 
						&& !"chat_conversation".equalsIgnoreCase(notificationType)
						&& !"conversation".equalsIgnoreCase(notificationType)) {
					notificationType = "system_notification";
				}

			}

			notifyBean.setNotificationType(notificationType);
		}catch(Exception e) {
			// Failures are logged and swallowed; the type is set only as the last step, so it
			// stays as it was.
			logger.log(Level.SEVERE, "Exception while trying to replace notification types");
			e.printStackTrace();
		}
	}
	
	/**
	 * Accepted input types for replaceNotificationTypes, filled once by the static block below;
	 * the list is public and mutable, so additions at runtime change what input is accepted.
	 */
	public static ArrayList<String> allowedNotificationTypes = new ArrayList<>();
	
	static {
		allowedNotificationTypes.add("reply");
		allowedNotificationTypes.add("forward");
		allowedNotificationTypes.add("approval");
		allowedNotificationTypes.add("resend");
		allowedNotificationTypes.add("conversation");
		allowedNotificationTypes.add("chat_conversation");
		allowedNotificationTypes.add("system_notification");
		allowedNotificationTypes.add("approver_reply");
	}
	
	/**
	 * Inserts a MERGE history row for a conversation with the current time and the child request
	 * ID in DESCRIPTION; errors are logged and not rethrown.
	 */
	public void populateMergeInNotificationHistory(Long notificationID, Long childWOID, Long userId) throws Exception {
		
		try {
			DataObject conversationDO = ResourcesUtil.getInstance().constructDataObject();
			Row conversationHistoryRow = new Row("RequestNotificationHistory");
				conversationHistoryRow.set("CONVERSATIONID", notificationID);
				conversationHistoryRow.set("OPERATIONOWNERID", userId);
				conversationHistoryRow.set("OPERATIONTIME", System.currentTimeMillis());
				conversationHistoryRow.set("DESCRIPTION", childWOID);
				conversationHistoryRow.set("OPERATION", "MERGE");
				conversationDO.addRow(conversationHistoryRow);
				ResourcesUtil.getInstance().add(conversationDO);
			}catch(Exception e) {
				logger.log(Level.SEVERE, "Exception while trying to add merge history");
				e.printStackTrace();
				
			}
		
	}

	/**
	 * Decides whether a notification is public. It needs an active APIRequest whose navigation
	 * parent is the request. The result is true when the requester's or on-behalf-of user's
	 * address appears in To or CC, ignoring case, or when one of their secondary addresses is
	 * listed there.
	 */
	public Boolean getVisibilityMode(NotificationBean notifyBean) throws Exception {
		Boolean isPublic = false;
			Long woID = APIContext.getAPIRequest().navigationInfo.getParentId();
			Long requesterid = WorkOrderUtil.getInstance().getWorkOrderRequesterID(new Long(woID));
			String requesterEmailId = NotificationFactory.getInstance().getNotifyToAddress(new Long(requesterid), "E-Mail");
			
			Long oboID = WorkOrderUtil.getInstance().getWorkOrderOBOID(new Long(woID));
			String oboEmailId = null;
			if(oboID != null) {
				oboEmailId = NotificationFactory.getInstance().getNotifyToAddress(oboID, "E-Mail");
			}
			

			String toAddress =  notifyBean.getEmailTOAsString()!=null ? notifyBean.getEmailTOAsString().toLowerCase() : null;
			String ccAddress = notifyBean.getEmailCCAsString()!=null ? notifyBean.getEmailCCAsString().toLowerCase() : null;
			
			// To and CC are joined with a comma and split again, so both lists are searched as
			// one.
			String mailAddressList=toAddress+","+ccAddress;
			Vector<String> mailAddrVector= StringUtil.getInstance().makeVector(mailAddressList, ",");
			if((requesterEmailId != null && (mailAddrVector.stream().anyMatch(requesterEmailId::equalsIgnoreCase))) || 
					(oboEmailId != null && mailAddrVector.stream().anyMatch(oboEmailId::equalsIgnoreCase))) {
				isPublic=true;
			}
			
			// The secondary-address check runs only when the requester has a notify address and no
			// direct match was found; the on-behalf-of user's secondary addresses are checked only
			// after the requester's give no match.
			if(requesterEmailId != null && !isPublic){
				String [] mailArray = (toAddress+","+ccAddress).split(",");
				if(UserAdminUtil.getInstance().checkSecondaryReqEmail(requesterid, mailArray)) {
					isPublic=true;
				}else if(oboID != null && UserAdminUtil.getInstance().checkSecondaryReqEmail(oboID, mailArray)) {
					isPublic=true;
				}
			}
			
		return isPublic;
	}

	/**
	 * Maps notification types to history type codes; "conversation" and "approver_reply" both map
	 * to REQ_CONVER, and unlisted types such as "system_notification" give null on lookup.
	 */
	public HashMap<String, String> getTypeForNotificationHistory(){
		
		HashMap<String, String> map=new HashMap<>();
		
		map.put("conversation", "REQ_CONVER");
		map.put("approver_reply", "REQ_CONVER");
		map.put("reply", "REPLY");
		map.put("forward", "FORWARD");
		map.put("resend", "RESEND");
		
		return map;
	}


	/**
	 * Notification rule types handled here, returned as a new list on each call.
	 */
	public ArrayList<String> supportedNotifyTypeFromRules() {
		ArrayList<String> types = new ArrayList<String>();
		types.add("RequesterUpdate_E-Mail");
		types.add("Technician_RequesterEdit_E-Mail");
		types.add("EditQueueReqTechNotify_E-Mail");
		types.add("RequesterAck_E-Mail");
		types.add("RequestCloseTechNotify_E-Mail");
		types.add("RequestReOpened_E-Mail");
		types.add("RequestResolved_E-Mail");
		types.add("RequesterAck_E-Mail");
		types.add("TechIntimation_E-Mail");
		types.add("TechIntimation_SMS");
		types.add("Technician_E-Mail");
		types.add("Technician_SMS");
		types.add("RequesterUpdate_E-Mail");
		types.add("RequestAssignReqrNotify_E-Mail");
		types.add("RequesterInfo_E-Mail");
		types.add("RequesterAck_Thread_E-Mail");
		types.add("Technician_Thread_E-Mail");
		types.add("Technician_RequesterEdit_E-Mail");
		types.add("RequestForward_E-Mail");
		types.add("RequestReply_E-Mail");
		types.add("ReqTechNotify_E-Mail");
		types.add("QueueReqTechNotify_E-Mail");
		types.add("UnpickedQueueReqTechNotify_E-Mail");
		types.add("TechSLAEscalation_E-Mail");
		types.add("TechFRSLAEscalation_E-Mail");
		types.add("EmailCCUsers_NewRequest_E-Mail");
		types.add("EmailCCUsers_ReqResolved_E-Mail");
		types.add("EmailCCUsers_ReqClosed_E-Mail");
		types.add("EditQueueReqTechNotify_E-Mail");
		types.add("Notify_Req_On_Tech_Thread_E-Mail");
		types.add("RequestingForCancelAll_E-Mail");
		types.add("RevertCancelRequestAll_E-Mail");
		types.add("TechsOnRequestCancelled_E-Mail");
		types.add("ReqOnRequestingCancel_E-Mail");
		types.add("TechOnRequestingCancel_E-Mail");
		types.add("ReqOnRevertCancel_E-Mail");
		types.add("TechOnRevokeCancel_E-Mail");
		types.add("ReqOnCancelled_E-Mail");
		types.add("TechOnCancelled_E-Mail");
		types.add("RecommendTemplate_E-Mail");
		types.add("Share_Tech_E-Mail");
		types.add("Share_User_E-Mail");
		types.add("ServiceSLAUpdate_Requester_E-Mail");
		types.add("ServiceSLAUpdate_Technician_E-Mail");
		types.add("notifyReqOnRequestMove");
		types.add("Auto_IM_RequestWaiting_EditorCancelled");
		types.add("Auto_IM_RequestUpdated_Technician");
		types.add("Auto_IM_RequestUpdated_Requester");
		types.add("Auto_IM_RequestWaiting_Requester_EditorModified");
		types.add("Auto_IM_RequestWaiting_EditorModified");
		types.add("Auto_IM_RequestWaiting_Requester");
		types.add("Auto_IM_RequestWaiting_Editor");
		types.add("AddedNotes_E-Mail");
		types.add("Request_Notes_Mention");
		types.add("NotifyReqOnRequestApproveOrReject");
		types.add("NotifyOnOrgRoleUnResolved_Email");
		types.add("Approval_Request");
		types.add("ApproveAction_Request");
		types.add("ApproveIfRequesterIsAppr");
		types.add("ApproveIfAlreadyApproved");
		types.add("NotifyReqOnApprovalClarificationAdd");
		types.add("notifyApprOnApprovalClarificationReply");
		types.add("notifyReqOnApprovalClarificationReply");
		types.add("notifyNewReqOnPendingClarification");
		types.add("DCTaskUpdate");
		return types;
	}
	/**
	 * Unlike supportedNotifyTypeFromRules this list has the five Approval_Request_Level types and
	 * RequestRejection_E-Mail, but not the plain Approval_Request.
	 */
	public ArrayList<String> getImageSupportedNotifyTypeFromRules() {//notification types that support image variables
		ArrayList<String> types = new ArrayList<String>();
		types.add("RequesterAck_E-Mail");
		types.add("RequesterAck_Thread_E-Mail");
		types.add("RequesterUpdate_E-Mail");
		types.add("RequestResolved_E-Mail");
		types.add("RequesterInfo_E-Mail");
		types.add("EmailCCUsers_NewRequest_E-Mail");
		types.add("EmailCCUsers_ReqResolved_E-Mail");
		types.add("EmailCCUsers_ReqClosed_E-Mail");
		types.add("RequestAssignReqrNotify_E-Mail");
		types.add("Auto_IM_RequestWaiting_Editor");
		types.add("Auto_IM_RequestWaiting_Requester");
		types.add("Auto_IM_RequestUpdated_Requester");
		types.add("Auto_IM_RequestWaiting_Requester_EditorModified");
		types.add("Auto_IM_RequestWaiting_EditorCancelled");
		types.add("Auto_IM_RequestWaiting_EditorModified");
		types.add("Notify_Req_On_Tech_Thread_E-Mail");
		types.add("Share_User_E-Mail");
		types.add("ServiceSLAUpdate_Requester_E-Mail");
		types.add("NotifyReqOnRequestApproveOrReject");
		types.add("notifyReqOnRequestMove");
		types.add("ReqOnRequestingCancel_E-Mail");
		types.add("ReqOnRevertCancel_E-Mail");
		types.add("ReqOnCancelled_E-Mail");
		types.add("notifyApprOnApprovalClarificationReply");
		types.add("NotifyReqOnApprovalClarificationAdd");
		types.add("notifyReqOnApprovalClarificationReply");
		types.add("notifyNewReqOnPendingClarification");
		types.add("TechIntimation_E-Mail");
		types.add("Technician_E-Mail");
		types.add("Technician_Thread_E-Mail");
		types.add("Technician_RequesterEdit_E-Mail");
		types.add("RequestReOpened_E-Mail");
		types.add("RequestCloseTechNotify_E-Mail");
		types.add("TechOnRequestingCancel_E-Mail");
		types.add("TechOnRevokeCancel_E-Mail");
		types.add("TechOnCancelled_E-Mail");
		types.add("RequestingForCancelAll_E-Mail");
		types.add("RevertCancelRequestAll_E-Mail");
		types.add("TechsOnRequestCancelled_E-Mail");
		types.add("QueueReqTechNotify_E-Mail");
		types.add("UnpickedQueueReqTechNotify_E-Mail");
		types.add("EditQueueReqTechNotify_E-Mail");
		types.add("DCTaskUpdate");
		types.add("Auto_IM_RequestUpdated_Technician");
		types.add("Share_Tech_E-Mail");
		types.add("ServiceSLAUpdate_Technician_E-Mail");
		types.add("ApproveAction_Request");
		types.add("NotifyOnOrgRoleUnResolved_Email");
		types.add("RequestReply_E-Mail");
		types.add("RecommendTemplate_E-Mail");
		types.add("TechSLAEscalation_E-Mail");
		types.add("TechFRSLAEscalation_E-Mail");
		types.add("RequestForward_E-Mail");
		types.add("ReqTechNotify_E-Mail");
		types.add("Approval_Request_Level1");
		types.add("Approval_Request_Level2");
		types.add("Approval_Request_Level3");
		types.add("Approval_Request_Level4");
		types.add("Approval_Request_Level5");
		types.add("AddedNotes_E-Mail");
		types.add("RequestRejection_E-Mail");
		types.add("Request_Notes_Mention");
		types.add("ApproveIfRequesterIsAppr");
		types.add("ApproveIfAlreadyApproved");
		return types;
	}
	
	/**
	 * Builds the placeholders offered for a notification type as token-to-label pairs, turned into
	 * a list by ServiceDeskUtil.getAsArrayList. A common request set is extended by type, enabled
	 * modules and request additional fields, while "notifyReqOnRequestMove" returns its own set
	 * early. forSubject=true leaves out body-only tokens such as the attachment and conversation
	 * ones. Any exception, including a missing bundle key (ResourceBundle.getString throws
	 * MissingResourceException), yields an empty list.
	 */
	public ArrayList getSupportedDollarVariablesBasedOnNotifyType(String notifType, ResourceBundle bnd, Boolean forSubject){
		HashMap map = new HashMap();
		ArrayList list = new ArrayList();
		try{
			String requesterMail = "${requester.email_id}";
			String requestURL = "$RequestLink";
			String requestApprovalLink = "$ApprovalLink";
			String closeRequestURL = "$RequestCloseLink";
			String recommendTemplateLink = "$Recommend_Template_Link";
			String clarificationLink = "$ClarificationLink";
			// With HTML notifications on, link and mail tokens are offered wrapped in anchor
			// markup, so the key itself changes, e.g. "$RequestLink" becomes an anchor whose href
			// and text are both $RequestLink; the close link's text is the localized close-request
			// label.
			if(HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()){
				requesterMail = "<a href='$RequesterMail'>${requester.email_id}</a>";
				requestApprovalLink = "<a href='$ApprovalLink'>$ApprovalLink</a>";
				requestURL = "<a href='$RequestLink'>$RequestLink</a>";
				closeRequestURL = "<a href='$RequestCloseLink'>"+bnd.getString("sdp.admin.notificationrules.customize.notify.closerequest")+"</a>";
				recommendTemplateLink = "<a href='$Recommend_Template_Link'>$Recommend_Template_Link</a>";
				clarificationLink = "<a href='$ClarificationLink'>$ClarificationLink</a>";
			}
			// The move notification returns before the common set, the additional fields and the
			// MSP hook, so only these eleven entries are offered.
			if(notifType.equals("notifyReqOnRequestMove")) {
				map.put("$RequestId",bnd.getString("requests.move.old.requestid")); //Old Request ID
				map.put("$NewRequestId",bnd.getString("requests.move.new.requestid"));
				map.put("$MovedDate",bnd.getString("requests.move.new.movedTime")); //Old Request Moved Date
				map.put("$moved_by",bnd.getString("requests.move.new.movedBy")); //user name who moved the request
				map.put("${subject}",bnd.getString("sdp.requests.common.title"));
				map.put("${description}",bnd.getString("sdp.requests.common.desc"));
				map.put("$FromInstanceName",bnd.getString("requests.move.old.poralName")); //Old PORTALNAME
				map.put("$ToInstanceName",bnd.getString("requests.move.new.poralName")); //New PORTALNAME	
				map.put("$move_comment",bnd.getString("requests.move.comment"));
				map.put("$MovedRequestLink",bnd.getString("request.move.movedrequestlink"));
				map.put("${requester.name}",bnd.getString("sdp.requests.common.reqname"));
				
				return ServiceDeskUtil.getAsArrayList(map);
			}
			
			map.put("${id}",bnd.getString("sdp.requests.common.requestid"));
			map.put("${created_time}",bnd.getString("sdp.requests.common.createddate"));
			map.put("${due_by_time}",bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate"));
			map.put("${subject}",bnd.getString("sdp.requests.common.title"));
			map.put("${description}",bnd.getString("sdp.requests.common.desc"));
			map.put("${status.name}",bnd.getString("sdp.requests.common.status"));
			map.put("${priority.name}",bnd.getString("sdp.requests.common.priority"));
			map.put("${mode.name}",bnd.getString("sdp.requests.common.mode"));
			map.put("${level.name}",bnd.getString("sdp.requests.common.level"));
			map.put("${category.name}",bnd.getString("sdp.requests.common.category"));
			map.put("${subcategory.name}",bnd.getString("sdp.common.subcategory"));
			map.put("${item.name}",bnd.getString("sdp.common.item"));
			map.put("${group.name}",bnd.getString("sdp.requests.common.queue"));
			map.put("${requester.name}",bnd.getString("sdp.requests.common.reqname"));
			map.put("${requester.first_name}",bnd.getString("sdp.requests.common.firstName"));
			map.put("${requester.last_name}",bnd.getString("sdp.requests.common.LastName"));
			map.put("${requester.middle_name}",bnd.getString("sdp.requests.common.MiddleName"));
			map.put(requesterMail,bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"));
			map.put("${requester.mobile}",bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"));
			map.put("${requester.phone}",bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"));
			map.put("${requester.department.name}",bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"));
			map.put("${resolution.content}",bnd.getString("sdp.requests.viewrequest.resolution"));
			map.put("${sla.name}",bnd.getString("sdp.admin.sla.addsla.name"));
			map.put(requestURL,bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"));
			map.put("${ProductName}",bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"));
			map.put("${technician.name}",bnd.getString("sdp.requests.common.technician"));
			map.put(closeRequestURL,bnd.getString("sdp.admin.notificationrules.customize.notify.template.closerequestlink"));
			map.put("${age_after_violation}",bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestage"));
			map.put("${request_type.name}",bnd.getString("sdp.requests.common.requesttype"));
			map.put("${first_response_due_by_time}",bnd.getString("sdp.request.details.responsetime"));
			map.put("${site.name}",bnd.getString("sdp.requests.common.site"));
			map.put("${site.description}",bnd.getString("sdp.requests.common.sitedescription"));
			map.put("${siteAddress}",bnd.getString("sdp.requests.common.siteaddress"));
			map.put("${site.city}",bnd.getString("sdp.requests.common.sitecity"));
			map.put("${site.postal_code}",bnd.getString("sdp.requests.common.sitepostalcode"));
			map.put("${on_behalf_of.name}",bnd.getString("sdp.common.obouser"));

			// Attachment tokens are body-only and are withheld for note types and approval types;
			// startsWith also covers the numbered approval level types.
			if(!forSubject && !notifType.equals("AddedNotes_E-Mail") && !notifType.equals("Request_Notes_Mention") && !notifType.startsWith("Approval_Request")) {
				map.put("$resolution.attachments",bnd.getString("sdp.requests.history.woresolution"));
				map.put("$description.attachments",bnd.getString("sdp.common.attachments"));
			}

			if("QueueReqTechNotify_E-Mail".equals(notifType) || "UnpickedQueueReqTechNotify_E-Mail".equals(notifType) || "EditQueueReqTechNotify_E-Mail".equals(notifType)){
				map.put("${ola_due_by_time}",bnd.getString("ola.duetime"));
			}
			if(notifType.equals("RequesterUpdate_E-Mail") || notifType.equals("Technician_RequesterEdit_E-Mail") || notifType.equals("EditQueueReqTechNotify_E-Mail")){
				map.put("$UpdatedProperties",bnd.getString("notification.updatedDiffData"));
			}
			
			if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
				map.put("${primary_asset.name}",bnd.getString("sdp.admin.notificationrules.customizetemplate.ciname"));
				map.put("${created_by.name}",bnd.getString("sdp.requests.viewrequest.createdby"));
				map.put("${service_category.name}",bnd.getString("sdp.request.serviceaffected"));
			}
			if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
				map.put("${urgency.name}",bnd.getString("sdp.itil.common.urgency"));
				map.put("${impact.name}",bnd.getString("sdp.problem.impact"));
				map.put("${impact_details}",bnd.getString("sdp.problem.impactdetails"));
			}
			
			if (notifType.equals("RequestingForCancelAll_E-Mail") || notifType.equals("ReqOnRequestingCancel_E-Mail") || notifType.equals("TechOnRequestingCancel_E-Mail")) {
				map.put("${cancel_requested_by.name}", bnd.getString("sdp.request.cancel.requested.by"));
				map.put("${reason_for_cancel}", bnd.getString("sdp.request.cancel.requesting.reason"));	
			}
			// Values of RequestMLAUtil.apprLevelNotiftypeMap are notification types too, and they
			// also receive $EmailSignature.
			if (notifType.equals("RequestReply_E-Mail") || notifType.equals("RequestForward_E-Mail") || notifType.equals("RecommendTemplate_E-Mail") || RequestMLAUtil.apprLevelNotiftypeMap.containsValue(notifType)) {		

				map.put("$EmailSignature",bnd.getString("sdp.msp.notification.mailSignature"));
			}  
			if (notifType.equals("Auto_IM_RequestUpdated_Technician") || notifType.equals("Auto_IM_RequestUpdated_Requester")) {				
				map.put("$UpdatedProperties",bnd.getString("notification.updatedDiffData"));
			}  
			if(notifType.equals("ApproveAction_Request") || notifType.equals("ApproveIfRequesterIsAppr") || notifType.equals("ApproveIfAlreadyApproved")){
				map.put("$RequestApprovalStatus",bnd.getString("sdp.approve.requeststatus"));
				map.put("$ApprovalSentTo",bnd.getString("sdp.approve.approvalsentto"));
				map.put("$ApproveComments",bnd.getString("sdp.approve.apprcomments"));
				map.put("$ActedOn",bnd.getString("sdp.approve.appraction"));
				map.put("$ApproveStatus",bnd.getString("sdp.approve.apprstatus"));
			}
			if(notifType.equals("DCTaskUpdate")) {
				map.put("$DCProperties",bnd.getString("sdp.requests.config.dcproperties"));
			}
			// Cost and resource summary tokens need the service catalog module; the approval link
			// and action button are added for every Approval_Request type.
			if(notifType.startsWith("Approval_Request")){
				if(ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
					map.put("${total_cost}",bnd.getString("sdp.common.totalcost")); 
					map.put("${service_cost}",bnd.getString("sdp.scatalog.servicecost"));
					map.put("${ResourceSummaryWithCost}",bnd.getString("sdp.scatalog.resource.details.withcost")); 
					map.put("${ResourceSummaryWithoutCost}",bnd.getString("sdp.scatalog.resource.details.withoutcost")); 
				}
				map.put(requestApprovalLink,bnd.getString("sdp.admin.notification.approvallink"));
				map.put("$ApprovalActionButton",bnd.getString("approval.notification.variable.action.button"));
			}
			if("NotifyReqOnApprovalClarificationAdd".equals(notifType) || "notifyApprOnApprovalClarificationReply".equals(notifType) || "notifyReqOnApprovalClarificationReply".equals(notifType)) {
				map.put("$Commenter", bnd.getString("api.approval.clarification.commenter"));
				map.put("$Comments", bnd.getString("common.comments"));
				map.put("$ClarificationStatus", bnd.getString("api.approval.clarification.status"));
				map.put("$CommentDate", bnd.getString("api.approval.clarification.date"));

				if("notifyApprOnApprovalClarificationReply".equals(notifType)){
					map.put(requestApprovalLink, bnd.getString("sdp.admin.notification.approvallink"));
				}
			}
			if("NotifyReqOnApprovalClarificationAdd".equals(notifType) || "notifyReqOnApprovalClarificationReply".equals(notifType) ||"notifyNewReqOnPendingClarification".equals(notifType) ) {
				map.put(clarificationLink, bnd.getString("sdp.admin.notification.clarificationlink"));
			}
			if("NotifyOnOrgRoleUnResolved_Email".equals(notifType)) {
			
				map.put("$ApprovalLevelName",bnd.getString("approval.level.name"));
				map.put("$UnresolvedRoles",bnd.getString("approval.unresolve.role"));
			}
			if("NotifyReqOnRequestApproveOrReject".equals(notifType)) {
				map.put("$ApproveComments", bnd.getString("sdp.approve.apprcomments"));
				map.put("$RequestApprovalStatus", bnd.getString("sdp.approve.requeststatus"));
			}
			
			if(notifType.equals("Share_Tech_E-Mail")){
				map.put("$TechnicianShareComments",bnd.getString("sdp.request.share.tech.comments"));
			}
			if(notifType.equals("AddedNotes_E-Mail") || notifType.equals("Request_Notes_Mention")){
				map.put("$NoteMadeBy",bnd.getString("sdp.requests.common.notemaker"));
				map.put("$NoteTime",bnd.getString("sdp.requests.common.notetime"));
				map.put("$NoteDesc",bnd.getString("sdp.requests.common.notedesc"));
			}
			if(notifType.equals("Share_User_E-Mail")){
				map.put("$UserShareComments",bnd.getString("sdp.request.share.user.comments"));
			}
			if(notifType.equals("ServiceSLAUpdate_Requester_E-Mail") || notifType.equals("ServiceSLAUpdate_Technician_E-Mail")){
				map.put("$SLAChangeComments",bnd.getString("srequest.sla.update.comments"));
			}
			if("RecommendTemplate_E-Mail".equals(notifType)){
				map.put(recommendTemplateLink,bnd.getString("sdp.request.recommend.template.link"));
			}
			// Conversation tokens are body-only and are offered to reply, forward and thread
			// types.
			if(("RequestForward_E-Mail".equals(notifType) || "RequestReply_E-Mail".equals(notifType) || "RequesterAck_Thread_E-Mail".equals(notifType) || "Technician_Thread_E-Mail".equals(notifType) || "Notify_Req_On_Tech_Thread_E-Mail".equals(notifType)) && !forSubject){
				map.put("$ConversationDetails",bnd.getString("conversation.details"));
				map.put("$NotificationDescription",bnd.getString("notification.description"));
				map.put("$NotificationSubject",bnd.getString("notification.subject"));

			}
			if("Auto_IM_RequestWaiting_EditorCancelled".equals(notifType) 
					|| "Auto_IM_RequestWaiting_Requester_EditorModified".equals(notifType) 
					|| "Auto_IM_RequestWaiting_EditorModified".equals(notifType)
					|| "Auto_IM_RequestWaiting_Requester".equals(notifType)
					|| "Auto_IM_RequestWaiting_Editor".equals(notifType)
					|| "Auto_IM_RequestUpdated_Requester".equals(notifType)
					|| "Auto_IM_RequestUpdated_Technician".equals(notifType))
			{
				map.put("${editor.name}",bnd.getString("sdp.requests.newrequest.editor.name"));
			}

			// Request additional fields come from ColumnAliases rows whose TABLENAME is one of the
			// dynamic table names for WorkOrder_Fields or WorkOrder_Multi_Fields; each becomes
			// ${udf_fields.<api name>} labelled with its alias, e.g. a "Numeric" field with ID 12
			// gives ${udf_fields.udf_long_12}.
			SelectQuery udfSQL = (SelectQuery)new SelectQueryImpl(Table.getTable("ColumnAliases")) ;
			udfSQL.addSelectColumn(Column.getColumn("ColumnAliases", "*"));

			String workorderFieldTableName = MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields");
			String workorderMultiFieldTableName = MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields");
			Criteria udfCriteria = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"), workorderFieldTableName, 0, false);
			udfCriteria = udfCriteria.or(new Criteria(Column.getColumn("ColumnAliases","TABLENAME"), workorderMultiFieldTableName, 0, false));
			udfSQL.setCriteria(udfCriteria);

			DataObject udfDO = DataAccessUtil.getInstance().get(udfSQL);

			if(udfDO.containsTable("ColumnAliases")) {
				Iterator<Row> udfRows = udfDO.getRows("ColumnAliases");
				while(udfRows.hasNext()){
					Row udfRow = udfRows.next();
					Long columnAliasesId = (Long)udfRow.get("COLUMNALIASESID");
					String fieldType = (String)udfRow.get("FIELD_TYPE");
					String apiFieldName = getDynamicFieldName(fieldType,columnAliasesId);
					String value = "${udf_fields."+apiFieldName+"}";
					map.put(value, (String) udfRow.get("ALIASNAME"));
				}
			}

			ServiceDeskUtil.getInstance();
			// In MSP or SCP setups the protected hook may add or drop entries; the base hook
			// returns the map unchanged.
			if(ServiceDeskUtil.isMSPOrSCP()) {
				map = addOrRemoveMSPSpecificDollarVariables(map, notifType, bnd);
			}

			// list preparation

			list = ServiceDeskUtil.getAsArrayList(map);
			
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception while trying to construct dollar variables map");
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Extension hook; this implementation returns the same map object it was given.
	 */
	protected HashMap addOrRemoveMSPSpecificDollarVariables(HashMap map, String notifType, ResourceBundle bnd) {
		return map;
	}
	
	/**
	 * Renders a recipient list as display text: a known user with a name becomes the HTML-encoded
	 * name followed by " : <b>address</b> ", anything else the bare address, with commas between.
	 * E.g. a known user "Help Desk" at "x" followed by an unknown "y" gives "Help Desk : <b>x</b>
	 * ,y". A null list gives "".
	 */
	public String constructToAddressWithName(JSONArray mailAddress) throws Exception{
		StringBuffer finalAddress = new StringBuffer();
		if(mailAddress != null) {
			for (int i = 0; i < mailAddress.length(); i++)
			{
				JSONObject mailObj = mailAddress.optJSONObject(i);
				if(!JSONObject.NULL.equals(mailObj))
				{
					String mailId = mailObj.optString("email_id");
					if(mailId != null && !"".equals(mailId.trim())) {
						Long userId = ServiceDeskUtil.getInstance().getUserIdForMail(mailId);
						if(userId != null){
							String userName = HdServiceDeskUtil.getInstance().getUserName(userId);
							if(userName != null && !"".equals(userName)){
								finalAddress.append(XSSEncoder.getInstance().encodeHTML(userName)+" : <b>"+mailId+"</b> ");
							}else {
								finalAddress.append(mailId);
							}
						}else {
							finalAddress.append(mailId);
						}	
						if(i != mailAddress.length()-1){
							finalAddress.append(",");
						}
					}
				}
			}
		}
		return finalAddress.toString();
	}

	/**
	 * Returns the sender as display text, or with onlyMail as a bare address. The sender is the
	 * notification's sender or, without a notification, the requester, so woBean must then be
	 * non-null. Display text prefers the group's sender name and reply address (only for an
	 * existing notification on a request with a group), then a non-system user's name and address,
	 * then the product name with the outgoing address.
	 */
	public String getSenderEmail(NotificationBean notifyBean,Boolean onlyMail,WorkOrder woBean) throws Exception{
		Long senderId = notifyBean != null ? notifyBean.getSenderID() : woBean.getRequesterID();
		// onlyMail returns the address or null and never falls through to the display forms.
		if(onlyMail) {
			String emailId =  HdServiceDeskUtil.getInstance().getUserEMailID(senderId);
			if (emailId!=null && !"".equals(emailId)) {
				return emailId;
			}
			else
			{
				return null;
			}

		}
		Long groupId = woBean != null ? woBean.getGroupID() : null;

		if (null!=groupId && null!=notifyBean) {

			Vector vtr =  ServiceDeskUtil.getInstance().getSenderDetails(groupId);

			if (vtr!=null) {

				// Only the first sender-details entry is used, and both its name and reply address
				// must be non-empty; otherwise the next rule applies.
				Hashtable ht = (Hashtable) vtr.elementAt(0);
				String fromName= (String) ht.get("SENDERNAME");
				String fromAddress= (String) ht.get("REPLYADDRESS");
				
				if (fromName!=null && fromAddress!=null && !"".equals(fromAddress) && !"".equals(fromName)) {
					return XSSEncoder.getInstance().encodeHTML(fromName)+" : <b>"+fromAddress+"</b>";
				}
			}
		}

		// A user without an address is shown by name alone.
		if(!HdServiceDeskUtil.getInstance().getSystemUser().equals(senderId)){
			String emailId =  HdServiceDeskUtil.getInstance().getUserEMailID(senderId);
			String userName = XSSEncoder.getInstance().encodeHTML(HdServiceDeskUtil.getInstance().getUserName(senderId)); 
			if(emailId != null && !"".equals(emailId)){
				return userName+" : <b>"+emailId+"</b>";
			}
			return userName;
		}
		// The system user is shown as the product name, with the outgoing address when one is
		// configured.
		String outGoingMail = getOutGoingMailId();
		if(outGoingMail != null && !"".equals(outGoingMail)){
			return SDDataManager.getInstance().getProductName()+" : <b>"+outGoingMail+"</b>";
		}
		return SDDataManager.getInstance().getProductName();
	}

	/**
	 * Returns the email of the configured outgoing address, or null when the outgoing_address key
	 * is absent.
	 */
	private static String getOutGoingMailId() throws Exception {
		JSONObject outgoingMailDetailsObj = MailUtilities.getInstance().getOutgoingEmailAddress();
		if(outgoingMailDetailsObj.has("outgoing_address")) {
			return outgoingMailDetailsObj.getJSONObject("outgoing_address").getString("email");
		}
		return null;
	}

	/**
	 * Fills the ConversationDetails placeholder in description with a quoted header of the earlier
	 * message, built from the global config template "Reply_ConversationDetails" or, for forward
	 * types, "Forward_ConversationDetails". Sender, recipients, date, subject and body come from
	 * notityBean when given, else from the request itself. When no template is configured the
	 * placeholder is replaced with an empty string.
	 */
	public String replaceConversationDetails(String description,NotificationBean notityBean,JSONObject resultJson,WorkOrder woBean,String inputTemplate, boolean canEncode) throws Exception{
		String templateType = "Reply_ConversationDetails";
		if(inputTemplate != null && inputTemplate.toLowerCase().contains("forward")){
			templateType = "Forward_ConversationDetails";
		}
		String sender;
		String emailTo;
		String emailCC;
		String emailBCC;
		String date;
		String subject;
		String descriptionToReplace;
		if(notityBean != null){
			sender = getSenderEmail(notityBean,Boolean.FALSE,woBean);
			emailTo = constructToAddressWithName(notityBean.getEmailTO());
			emailCC = constructToAddressWithName(notityBean.getEmailCC());
			emailBCC = constructToAddressWithName(notityBean.getEmailBCC());
			// Dates use the pattern "MMM d, yyyy HH:mm:ss Z" in the API user's personalised time
			// zone; a notification uses its sent time, a request its created time.
			date = TimeZoneUtil.getDatePersonalized(notityBean.getSentTimeAsLongValue(),"MMM d, yyyy HH:mm:ss Z",HdServiceDeskUtil.getInstance().getUserIdFromAPIContext());
			subject = notityBean.getSubject();
			descriptionToReplace = notityBean.getDescription();
		}else{
			sender = getSenderEmail(notityBean,Boolean.FALSE,woBean);
			emailTo = constructToAddressWithName(woBean.getEmailTO());
			emailCC = constructToAddressWithName(woBean.getEmailCC());
			emailBCC = constructToAddressWithName(woBean.getEmailBCC());
			date = TimeZoneUtil.getDatePersonalized(woBean.getCreatedTime(),"MMM d, yyyy HH:mm:ss Z",HdServiceDeskUtil.getInstance().getUserIdFromAPIContext());
			subject = woBean.getSubject();
			descriptionToReplace = woBean.getDescription();
		}
		
		String conversationDetails = GlobalConfigUtil.getInstance().getGlobalConfigValue(templateType,"RequestNotification");
		if(conversationDetails != null){
			// These contains checks are plain substring tests used as a quick filter, so text
			// containing "BCC" also runs the CC pass; replaceNotificationVariable decides what
			// actually matches.
			if(conversationDetails.contains("From")) {
				// From and the description body are substituted without the canEncode flag; the
				// sender text already carries HTML-encoded names and <b> markup from
				// getSenderEmail.
				conversationDetails = StringUtil.getInstance().replaceNotificationVariable(conversationDetails,sender,"From");
			}
			if(conversationDetails.contains("To")) {
				conversationDetails = StringUtil.getInstance().replaceNotificationVariable(conversationDetails,emailTo,"To", canEncode);
			}
			if(conversationDetails.contains("CC")) {
				conversationDetails = StringUtil.getInstance().replaceNotificationVariable(conversationDetails,emailCC,"CC", canEncode);
			}
			if(conversationDetails.contains("BCC")) {
				conversationDetails = StringUtil.getInstance().replaceNotificationVariable(conversationDetails,emailBCC,"BCC", canEncode);
			}
			if(conversationDetails.contains("NotificationDate")) {
				conversationDetails = StringUtil.getInstance().replaceNotificationVariable(conversationDetails,date,"NotificationDate", canEncode);
			}
			if(conversationDetails.contains("NotificationSubject")) {
				conversationDetails = StringUtil.getInstance().replaceNotificationVariable(conversationDetails,subject,"NotificationSubject", canEncode);
			}
			if(conversationDetails.contains("NotificationDescription")) {
				conversationDetails = StringUtil.getInstance().replaceNotificationVariable(conversationDetails,descriptionToReplace,"NotificationDescription");
			}
			// TRUE selects the $notification.attachments token, so a template containing it
			// attaches the quoted message's files to resultJson and loses the token.
			conversationDetails = appendAttachments(notityBean,woBean,resultJson,conversationDetails,templateType,Boolean.TRUE);
			// The header is substituted only if description refers to ConversationDetails;
			// otherwise it is discarded, while its attachments stay in resultJson.
			if(description.contains("ConversationDetails")) {
				description = StringUtil.getInstance().replaceNotificationVariable(description,conversationDetails,"ConversationDetails");
			}
		}else{
			description = StringUtil.getInstance().replaceNotificationVariable(description,"","ConversationDetails");
		}
		return description;
	}
	/**
	 * Maps a field type and ColumnAliases ID to the API field name by prefix, e.g. ("Pick List",
	 * 7) and ("Radio", 7) both give "udf_pick_7"; an unmatched type keeps "udf_7". fieldType must
	 * not be null.
	 */
	public String getDynamicFieldName(String fieldType, Long columnAliasesId) throws Exception {
		String fieldName = "udf_" + columnAliasesId;
		if (fieldType.startsWith("Single Line")) {
			fieldName = "udf_sline_" + columnAliasesId;
		}else if(fieldType.startsWith("Multi Line")) {
			fieldName = "udf_mline_" + columnAliasesId;
		}else if (fieldType.startsWith("Pick List") || fieldType.startsWith("Radio")){
			fieldName= "udf_pick_" + columnAliasesId;
		}else if (fieldType.startsWith("MultiSelect") ||fieldType.startsWith("CheckBox") ){
			fieldName= "udf_multiselect_" + columnAliasesId;
		}else if (fieldType.startsWith("Numeric")) {
			fieldName= "udf_long_" + columnAliasesId;
		}else if (fieldType.startsWith("Date/Time")) {
			fieldName= "udf_date_" + columnAliasesId;
		}else if (fieldType.startsWith("Decimal")) {
			fieldName= "udf_decimal_" + columnAliasesId;
		}
		return fieldName;
	}

	/**
	 * Returns FALSE only for a Closed request when the requester reopen option is "true" and the
	 * global reopen option is "New", or is "TimePeriod" with at least the configured number of
	 * days since completion. Example: completed 10 days ago with "7" configured gives 10 >= 7, so
	 * FALSE; after 3 days it is TRUE. Every other status or setting returns TRUE.
	 */
	public Boolean validateReOpenForRequester(Long statusId,NotificationTransientObject notifyTrans, Long completedTime) throws Exception{

		String statusName = SDUtil.getInstance().getStatusInternalName(statusId, null);

		String globalReOpenOption = ServiceDeskUtil.getInstance().getGlobalReqReOpenOption();
		if("true".equalsIgnoreCase(ServiceDeskUtil.getInstance().getReqReOpenOption()) && "Closed".equalsIgnoreCase(statusName)){
			if("New".equalsIgnoreCase(globalReOpenOption)) {
				return Boolean.FALSE;
			} else if ("TimePeriod".equalsIgnoreCase(globalReOpenOption))
			{
				String varReOpenDays = ServiceDeskUtil.getInstance().getReOpenAgingConf();
				// A null completion time counts as 0, so the age reaches back to the epoch and
				// exceeds any configured period; the configured value is parsed as a long, so a
				// non-numeric setting throws NumberFormatException.
				long coTime = completedTime != null ? completedTime :0L;
				long varsysTime = new Long(System.currentTimeMillis());
				// Whole days by integer division of milliseconds through seconds, hours and days,
				// e.g. 36 hours gives 1.
				long diffTime = ((varsysTime/1000)-(coTime/1000))/60/60/24;
				if(diffTime>=new Long(varReOpenDays))
				{
					return Boolean.FALSE;
				}
			}
		}
		return Boolean.TRUE;
	}

	/**
	 * Decides whether a reply should reopen the request and applies it through an internal update
	 * that changes only the status. The target is the Open status or, for a request on a
	 * lifecycle, its next resume node. Which statuses reopen depends on pending and stop-clock
	 * flags, the on-hold and reopen settings and, when enabled, an AI reopen prediction. Without a
	 * reopen the request is marked unread unless its technician is both requester and current
	 * user.
	 */
	public void setParentRequestPropertiesOnBean(WorkOrder woBean, String conversationDesc, APIRequest apiRequest, Boolean reOpenValue, NotificationTransientObject notifyTrans) throws Exception {

		logger.log(Level.INFO, "inside setParentRequestPropertiesOnBean method");
		
		
		Boolean reOpenOption = HdServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequesterFeatures","ReOpenOption");
		String varReqOnHoldToReOpen = ServiceDeskUtil.getInstance().getOnholdOption();
		Long openID = HdServiceDeskUtil.getInstance().getStatusID("Open");
        Long closedID = HdServiceDeskUtil.getInstance().getStatusID("Closed");
        String varGlobalReOpen = ServiceDeskUtil.getInstance().getGlobalReqReOpenOption();
		Long statusId = woBean.getStatusID();
   		Long resolvedID = HdServiceDeskUtil.getInstance().getStatusID("Resolved");
		Long reopenStatusID = openID;
		// A fresh bean carrying only the ID, and later the status, is sent so the update touches
		// no other field.
		WorkOrder woNewBean = (WorkOrder)EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
  	    woNewBean.setWorkOrderID(woBean.getWorkOrderID());
		LifeCycleInstanceData rlcData = RequestLifeCycleUtil.getInstance().getLifeCycleInstanceData(woBean);
		WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
		if(rlcData != null ) {
			// getNextResumeNodeEntityID may return null, in which case Open stays the target.
			Long tempStatusID = RequestLifeCycleUtil.getInstance("request").getNextResumeNodeEntityID(rlcData, statusId,woBean);
			reopenStatusID = (tempStatusID != null) ? tempStatusID : reopenStatusID;  
		}
		//zia call for reopen 
		Boolean ziaPrediction = true;
		String reopenOperation = "REOPEN" ;
		// The AI prediction can veto reopening. A prediction already placed in SDPThreadLocal
		// under "reopenprediction" is reused; otherwise one is computed from the request's
		// requester, completion time and status together with the reply text.
		boolean isZiaEnabled = AIModuleDAO.getInstance().isZiaActionEnabled("request", "reopenprediction");
        if(isZiaEnabled) {
			Map locals = SDPThreadLocal.get();
			String reopenPrediction = (locals != null) ? (String) locals.get ("reopenprediction") : null;
			logger.log(Level.INFO,"zia prediction from thread local ::{0}",reopenPrediction);
			if(reopenPrediction == null ){
				HashMap<String, List<String> > reqTablesList = new HashMap<String, List<String> > ();
				reqTablesList.put("WorkOrder", Arrays.asList("REQUESTERID", "COMPLETEDTIME"));
				reqTablesList.put("WorkOrderStates", Arrays.asList("STATUSID"));
				DataObject personalityDO = WorkOrderUtil.getInstance().getWorkOrderDO(woBean.getWorkOrderID(), reqTablesList);
				JSONObject ziaResult = AIQueryUtil.getInstance().doZiaReopenPrediction(personalityDO,conversationDesc,false,ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
				if(ziaResult.getBoolean("isZiaPredicted")){
					reopenPrediction = ziaResult.getString("reopenPrediction");
				}
			}
			// "Reopen" and "Unable to predict" keep ziaPrediction true, while "Retain Closure" and
			// "nonewticket" set it false; each picks its own history operation name, and an
			// unrecognised value leaves REOPEN and true. Comparisons ignore case.
			if(reopenPrediction != null) {
				if(reopenPrediction.equalsIgnoreCase("Reopen")){
					reopenOperation = "ZIA_REOPEN_VALID";
					ziaPrediction = true;
				}else if(reopenPrediction.equalsIgnoreCase("Retain Closure")){
					reopenOperation = "ZIA_REOPEN_NOISE";
					ziaPrediction = false;
				}else if(reopenPrediction.equalsIgnoreCase("Unable to predict")){
					reopenOperation = "ZIA_REOPEN_UNKNOWN";
					ziaPrediction = true;
				}else if(reopenPrediction.equalsIgnoreCase("nonewticket")) {
					reopenOperation = "ZIA_REOPEN_NONEWTICKET";
					ziaPrediction = false;
                }
			}
		}
			logger.log(Level.INFO, "Reopen Operation: {0}, ZiaPrediction: {1}",new Object[]{reopenOperation,ziaPrediction});
		Boolean toBeReopned = Boolean.FALSE;
		Long userId = SDPAPIUtil.getLoggedInUser();
		// The history row is prepared up front but merged into the update only when a non-pending
		// status is reopened; predicted operations record the system user as owner with a fixed
		// description.
		Row historyRow = new Row("WorkOrderHistory");
		historyRow.set("OPERATION", "REOPEN");
		historyRow.set("WORKORDERID", woBean.getWorkOrderID());
		historyRow.set("OPERATIONOWNERID", (userId != null) ? userId : HdServiceDeskUtil.getInstance().getSystemUser());
		historyRow.set("OPERATIONTIME", System.currentTimeMillis());
		if(reopenOperation.startsWith("ZIA_REOPEN")){
			historyRow.set("OPERATION", reopenOperation);
			historyRow.set("OPERATIONOWNERID", HdServiceDeskUtil.getInstance().getSystemUser());
			historyRow.set("DESCRIPTION", "Predicted by Zia");
		}
		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		historyDO.addRow(historyRow);

		// A pending status reopens only if it also stops the clock, the on-hold-to-reopen option
		// is "true" and the caller passed reOpenValue; this branch does not consult the prediction
		// or the reopen option.
		if(statusId != null && HdServiceDeskUtil.getInstance().getIsPending(statusId)){
			boolean isPending = HdServiceDeskUtil.getInstance().getIsPending(statusId);
	        if((HdServiceDeskUtil.getInstance().getStatusStopClock(statusId) && isPending) && varReqOnHoldToReOpen.equals("true") && reOpenValue){
	       		woNewBean.setStatusID(reopenStatusID);
				toBeReopned = true;
	        } 
		}else if(statusId != null && !HdServiceDeskUtil.getInstance().getIsPending(statusId) && statusId.equals(resolvedID) && reOpenOption && ziaPrediction)
		{
				// A resolved request reopens when the reopen option is on and the prediction does
				// not object.
				woNewBean.setStatusID(reopenStatusID);
				toBeReopned = true;
				woTransObj.mergeToOperationSpecificHistoryDO(historyDO);
		}else if(statusId != null && !HdServiceDeskUtil.getInstance().getIsPending(statusId) && (statusId.equals(closedID))){
        	// Closed requests follow the global setting: "Always" and "TimePeriod" reopen unless
        	// the prediction objects, and "Never" keeps the request closed and sends the
        	// RequesterUpdate notification instead. This branch does not compare days;
        	// validateReOpenForRequester holds that check.
        	logger.log(Level.FINE, "getGlobalReqReOpenOption returns :::::::::::{0}",varGlobalReOpen);
        	if (varGlobalReOpen.equals("Always") && ziaPrediction){
        		woNewBean.setStatusID(reopenStatusID);
        		toBeReopned = true;
        		woTransObj.mergeToOperationSpecificHistoryDO(historyDO);
        	}else if (varGlobalReOpen.equals("Never"))
        	{
        		logger.log(Level.FINE, "Inside Never returns :::::::::::{0}",varGlobalReOpen);
        		WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woBean.getWorkOrderID(), woBean.getTechnicianID(), "RequesterUpdate", woBean);
        	}else if (varGlobalReOpen.equals("TimePeriod")){
        		logger.log(Level.FINE, "Inside TimePeriod returns :::::::::::{0}",varGlobalReOpen);
        		if(ziaPrediction){
        			woNewBean.setStatusID(reopenStatusID);
        			toBeReopned = true;
        			woTransObj.mergeToOperationSpecificHistoryDO(historyDO);
				}
        	}
        }else if(statusId != null && !HdServiceDeskUtil.getInstance().getIsPending(statusId) && reOpenOption && ziaPrediction)
        {
			// Any other non-pending status reopens under the same rule as a resolved one.
			woNewBean.setStatusID(reopenStatusID);
			toBeReopned = true;
			woTransObj.mergeToOperationSpecificHistoryDO(historyDO);
        }
		
		if(toBeReopned){
			try{
				// The reopen update skips business rules, custom triggers, mandatory-field and
				// status-comment checks, technician auto-assignment and the last-updated time, and
				// is tagged as a REOPEN from a requester reply.
				woTransObj.setSkipBusinessRules(true);
				woTransObj.setSkipCustomTrigger(true);
				woTransObj.setSkipTemplateMandatoryFieldsCheck(true);
				woTransObj.setSkipMandatoryStatusChangeComments(true);
				woTransObj.setSkipTechAutoAssign(true);
				woTransObj.setIsFromReqReply(true);
				woTransObj.setSkipLastUpdatedTime(true);
				woTransObj.setCurrentConvenienceOperation(WOConvenienceOperations.REOPEN);
				HashMap woTransMap = new HashMap();
				woTransMap.put("WORKORDER_TRANSIENT_OBJECT",woTransObj);
				woTransMap = WorkFlowRuleUtil.setInternalEventInTransientObject(WorkOrderAPIUtil.INTERNAL_OPERATIONS.REPLY_TO_REQUEST, woTransMap);
				APIRequest updateRequest = SDPAPIUtil.invokeUpdateAPI("request",woBean.getWorkOrderID(),null, woNewBean,null,true,true,false,false,woTransMap,false,false);
				// A failed update is turned into a ServiceDeskException carrying the API status
				// code, so the catch below can react by code.
				if(updateRequest.er.getFinalStatus() == MessageType.FAILED){
					JSONObject errMsg = WorkOrderAPIUtil.getInstance().getMessageObjectForAPIFailure(updateRequest);
					String failureMessage = errMsg.optString("message");
					int errorCode = errMsg.getInt("status_code");
					ServiceDeskException sde = new ServiceDeskException(failureMessage);
					sde.setErrorCode(errorCode);
					throw sde;
				}
			}catch(ServiceDeskException sde){
				sde.printStackTrace();
				// These codes are logged to the system log as a negated status update; no
				// exception leaves this method in either case.
				if(sde.getErrorCode() == 4510 || sde.getErrorCode() == APICodes.CodeEnum.LIFE_CYCLE_NEGATE.getCode() || sde.getErrorCode() == 4012){
					String negateReason = sde.getMessage();
					String sysMessage = "Negate action : Status Update "+negateReason;
					logger.log(Level.SEVERE, sysMessage);
					ServiceDeskUtil.getInstance().populateSystemLog("Request", "Reply status update", sysMessage, null,1,2);
				}
				// A localized "status change failed" message naming the source and target statuses
				// is added only for API calls that did not come from conversation mail.
				if(apiRequest != null && !notifyTrans.getIsFromConversationMail()){
					EntityMessages messages = new EntityMessages();
					String target_status = SDUtil.getInstance().getStatusName(reopenStatusID, null);
					String source_status = SDUtil.getInstance().getStatusName(statusId, null);
					messages.addLocalizedMesasge(MessageType.FAILED, "request.history.status.change.failed",new Object[] {source_status, target_status});
					apiRequest.er.addMessages(messages);
				}
			}
		}else if(woBean.getTechnicianID()!= null && (!woBean.getTechnicianID().equals(woBean.getRequesterID()) || !woBean.getTechnicianID().equals(userId))){
			// Without a reopen the request is flagged unread unless the technician is both
			// requester and current user, e.g. a technician replying on their own request leaves
			// ISREAD unchanged.
			UpdateQuery isReadUpdateQuery = (UpdateQuery)new UpdateQueryImpl("WorkOrderStates");
			Criteria wosCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), (Object)woBean.getWorkOrderID(), 0);
		    isReadUpdateQuery.setCriteria(wosCriteria);
		    isReadUpdateQuery.setUpdateColumn("ISREAD", Boolean.FALSE);
		    ResourcesUtil.getInstance().update(isReadUpdateQuery);
		}
		// A negative prediction on a non-pending status is recorded as AI history under the system
		// user, with the operation name chosen above.
		if(!ziaPrediction && !HdServiceDeskUtil.getInstance().getIsPending(statusId)) {
            Long sysUser = HdServiceDeskUtil.getInstance().getSystemUser();
            AIUtil.createZiaHistory(woBean.getWorkOrderID(),sysUser,reopenOperation);
        }
	}
	
	/**
	 * Maps legacy $Name placeholders to the ${...} form as regex-to-replacement pairs for
	 * String.replaceAll. Keys end in \b so a longer name is not cut: "$RequestIdX" is left alone
	 * while "$RequestId." becomes "${id}."; the escaped \$ in values yields a literal dollar.
	 * Additional fields come from ColumnAliases, and on error the map built so far is returned.
	 */
	public HashMap<String, String> getNotificationDollarVariables() {
		HashMap<String, String> dollarVariablesMap = new HashMap<String, String>();
		try {
			dollarVariablesMap.put("\\$RequestId\\b","\\${id}");
			dollarVariablesMap.put("\\$CreatedDate\\b","\\${created_time}");
			dollarVariablesMap.put("\\$DueByDate\\b","\\${due_by_time}");
			dollarVariablesMap.put("\\$Title\\b","\\${subject}");
			dollarVariablesMap.put("\\$Description\\b","\\${description}");
			dollarVariablesMap.put("\\$Status\\b","\\${status.name}");
			dollarVariablesMap.put("\\$Priority\\b","\\${priority.name}");
			dollarVariablesMap.put("\\$Mode\\b","\\${mode.name}");
			dollarVariablesMap.put("\\$Level\\b","\\${level.name}");
			dollarVariablesMap.put("\\$Category\\b","\\${category.name}");
			dollarVariablesMap.put("\\$SubCategory\\b","\\${subcategory.name}");
			dollarVariablesMap.put("\\$Item\\b","\\${item.name}");
			dollarVariablesMap.put("\\$Group\\b","\\${group.name}");
			dollarVariablesMap.put("\\$RequesterName\\b","\\${requester.name}");
			dollarVariablesMap.put("\\$RequesterMail\\b","\\${requester.email_id}");
			dollarVariablesMap.put("\\$RequesterMobile\\b","\\${requester.mobile}");
			dollarVariablesMap.put("\\$FirstName\\b","\\${requester.first_name}");
			dollarVariablesMap.put("\\$LastName\\b","\\${requester.last_name}");
			dollarVariablesMap.put("\\$MiddleName\\b","\\${requester.middle_name}");
			dollarVariablesMap.put("\\$RequesterPhone\\b","\\${requester.phone}");
			dollarVariablesMap.put("\\$RequesterDepartment\\b","\\${requester.department.name}");
			dollarVariablesMap.put("\\$Resolution\\b","\\${resolution.content}");
			dollarVariablesMap.put("\\$SLAName\\b","\\${sla.name}");
			dollarVariablesMap.put("\\$ProductName\\b","\\${ProductName}");
			dollarVariablesMap.put("\\$Technician\\b","\\${technician.name}");
			dollarVariablesMap.put("\\$RequestType\\b","\\${request_type.name}");
			dollarVariablesMap.put("\\$DueResponseTime\\b","\\${first_response_due_by_time}");
			dollarVariablesMap.put("\\$Site\\b","\\${site.name}");
			dollarVariablesMap.put("\\$siteDescription\\b","\\${siteDescription}");
			dollarVariablesMap.put("\\$siteAddress\\b","\\${siteAddress}");
			dollarVariablesMap.put("\\$siteCity\\b","\\${siteCity}");
			dollarVariablesMap.put("\\$sitePostalcode\\b","\\${sitePostalcode}");
			dollarVariablesMap.put("\\$OBOUserName\\b","\\${on_behalf_of.name}");
			dollarVariablesMap.put("\\$Urgency\\b","\\${urgency.name}");
			dollarVariablesMap.put("\\$Impact\\b","\\${impact.name}");
			dollarVariablesMap.put("\\$ImpactDetails\\b","\\${impact_details}");
			dollarVariablesMap.put("\\$CIName\\b","\\${primary_asset.name}");
			dollarVariablesMap.put("\\$CreatedBy\\b","\\${created_by.name}");
			dollarVariablesMap.put("\\$ITService\\b","\\${service_category.name}");
			dollarVariablesMap.put("\\$BusinessRuleName\\b","\\${RuleName}");
			dollarVariablesMap.put("\\$TotalCost\\b","\\${total_cost}"); 
			dollarVariablesMap.put("\\$ServiceCost\\b","\\${service_cost}"); 
			dollarVariablesMap.put("\\$ResourceSummaryWithCost\\b", "\\${ResourceSummaryWithCost}"); 
			dollarVariablesMap.put("\\$ResourceSummaryWithoutCost\\b", "\\${ResourceSummaryWithoutCost}");
			
			
			SelectQuery udfSQL = (SelectQuery)new SelectQueryImpl(Table.getTable("ColumnAliases")) ;
			udfSQL.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
			
			String workorderFieldTableName = MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields");
			String workorderMultiFieldTableName = MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields");
			Criteria udfCriteria = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"), workorderFieldTableName, 0, false);
			udfCriteria = udfCriteria.or(new Criteria(Column.getColumn("ColumnAliases","TABLENAME"), workorderMultiFieldTableName, 0, false));
			udfCriteria = udfCriteria.or(new Criteria(Column.getColumn("ColumnAliases","TABLENAME"), MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"), 0, false));
			// Besides the request and service catalog field tables, tables named by the
			// ServiceReq_* pattern criterion are included.
			udfCriteria = udfCriteria.or(new Criteria(Column.getColumn("ColumnAliases","TABLENAME"), "ServiceReq_*", 2, false));
			udfSQL.setCriteria(udfCriteria);
			

			DataObject udfDO = DataAccessUtil.getInstance().get(udfSQL);
			if(udfDO.containsTable("ColumnAliases")) {
				Iterator<Row> udfRows = udfDO.getRows("ColumnAliases");
				while(udfRows.hasNext()){
					Row udfRow = udfRows.next();
					Long columnAliasesId = (Long)udfRow.get("COLUMNALIASESID");
					String columnName = (String)udfRow.get("COLUMNNAME");
					String fieldType = (String)udfRow.get("FIELD_TYPE");
					String tableName = (String)udfRow.get("TABLENAME");
					
					String key = null;
					String apiFieldName = getDynamicFieldName(fieldType,columnAliasesId);
					// Request field keys use the column name and all other fields the API field
					// name, e.g. a non-request "Decimal" field with ID 9 gives key
					// "\$udf_decimal_9\b" and value "\${udf_fields.udf_decimal_9}".
					if(workorderFieldTableName.equals(tableName) || workorderMultiFieldTableName.equals(tableName)){
						key = "\\$"+udfRow.get("COLUMNNAME");//Request UDF dollar variables are keyed by column name
					}else{
						key = "\\$"+apiFieldName;
					}
					String value = "\\${udf_fields."+apiFieldName+"}";
					
					dollarVariablesMap.put(key + "\\b", value);
				}
			}
			
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return dollarVariablesMap;
	}

	/**
	 * Returns the request's recipient addresses from WorkOrder_Recipients as a JSON array of plain
	 * strings, not email_id objects, or null when the request has no recipient rows.
	 */
	public JSONArray getCCAddress(Long woID) throws Exception {
		logger.log(java.util.logging.Level.FINE, " getCCAddress : {0}", woID);
		Criteria recipientCrit = new Criteria(Column.getColumn("WorkOrder_Recipients", "WORKORDERID"), woID, 0);
		DataObject recipientDO = DataAccessUtil.getInstance().get("WorkOrder_Recipients", recipientCrit);
		if (recipientDO.isEmpty()) {
		    return null;
		}
		if (recipientDO.containsTable("WorkOrder_Recipients")) {
		    JSONArray ccAddress = getCCAddressString(recipientDO, woID);
		    return ccAddress;
		}
		return null;
    }
	/**
	 * Keeps an address only when its lowercased form is not a substring of the incoming mail alias
	 * string and it is not a group mail; with no aliases configured (null) nothing is kept and the
	 * array is empty.
	 */
	public JSONArray getCCAddressString(DataObject recipientDO, Long woID) throws Exception {
		Iterator it = recipientDO.getRows("WorkOrder_Recipients");
		String incomingMailAlias = MailUtilities.getInstance().getIncomingMailAliases();
		boolean isFirst = true;
		JSONArray ccAddress = new JSONArray();
		while (it.hasNext()) {
		    Row woRecipientRow = (Row) it.next();
		    String email = (String) woRecipientRow.get("RECIPIENT_EMAIL");
		    if(incomingMailAlias!= null && !incomingMailAlias.contains(email.toLowerCase()) && !isGroupMail(email))	{			    	
			    ccAddress.put(email);
		    }
		}
		return ccAddress;
	}
	/**
	 * True when the address matches a Queue_Email.EMAIL row of the group mail alias data; lookup
	 * errors are logged and give false.
	 */
	public boolean isGroupMail(String email) throws Exception{
		boolean isGroup=false;
		try{
		DataObject queue_emailDO = WorkOrderUtil.getInstance().getGroupMailAlias();
		logger.log(Level.FINE, "queue_emailDO {0}", queue_emailDO);
		if(queue_emailDO != null && !queue_emailDO.isEmpty()){
		    Criteria crit = new Criteria(Column.getColumn("Queue_Email", "EMAIL"), email, 0,false);
		    Row row = queue_emailDO.getRow("Queue_Email", crit);
		    if(row != null){
				isGroup = true;			
		    }
		}
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception while checking whether group mail id {0}", e);
		}
		logger.log(Level.FINE, "is group mail or not ?? {0}", isGroup);
		return isGroup;
	}

	/**
	 * Sets "from" to the support group's sender name, ID and sender email, read through an
	 * internal support_group GET; a null group leaves "from" untouched, and missing fields become
	 * "" through optString.
	 */
	public void appendSenderDetails(JSONObject resultJson,Long groupID) throws Exception{
		if(groupID != null){

				HashMap transMap = getTransientMapForSenderDetails();
				// The transient map comes from the overridable hook, which is null in this class.
				APIRequest groupAPIRequest = SDPAPIUtil.invokeAPICall("support_group", groupID, EntityOperation.GET, null, null, (Boolean) true,transMap);
				JSONObject groupJson = groupAPIRequest.er.getResultJSON(EntityOperation.GET).getJSONObject("support_group");
				JSONObject groupDetailsJson = new JSONObject();
				groupDetailsJson.put("name",groupJson.optString("sender_name"));
				groupDetailsJson.put("id",groupJson.optString("id"));
				groupDetailsJson.put("email_id",groupJson.optString("sender_email_id"));
				resultJson.put("from",groupDetailsJson);
		}
	}

 	/**
 	 * Sends an HTML system-notification mail with the given subject and description to the "to"
 	 * list. A send error becomes a mail-failed SDPAPIException that the outer catch records as a
 	 * failure message; success is reported only when a message ID comes back, and the messages are
 	 * always attached in finally.
 	 */
 	public APIResult sendMailForReview(APIRequest apiRequest) throws Exception{

        EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("send_for_review");
        
        try{
            JSONObject inputJson = apiRequest.inputData.getInputJSON();

            String subject = inputJson.optString("subject");
            String description = inputJson.optString("description");
            String toAddress = NotificationV3APIUtil.getInstance().toCCAddressFormatter(inputJson.optJSONArray("to"));
            
            String messageID = null;
            try{
				OutgoingMail mail = new OutgoingMailBuilder().setToAddress(toAddress).setTitle(subject).setDescription(description).setContentType("text/html").setSystemNotification(true).build();
				messageID = NotificationFactory.getInstance().sendMail(mail);
			}catch(ServiceDeskException e){
				logger.log(Level.INFO, "Exception Occured while Sending Mail for Review",e.getMessage());
				throw new SDPAPIException("sdp.common.mail.failNote",APICodes.CodeEnum.MAIL_SENDING_FAILED.getCode());
			}
            
            if(messageID != null){
                em.addLocalizedSuccessMessage("sdp.common.mail.successNote");
            }
        }catch(Exception ex) {
            ex.printStackTrace();
            em.addFailure(ex);
        }finally{
			er.addMessages(em);
		}
        
		return new APIResult(er);
    }
    /**
     * Reads an archived notification body from rootDir/archive/arcNotification/<folder>/<id>.html
     * as UTF-8, joining lines with no separator, so line breaks are lost. A missing file throws
     * FileNotFoundException before the try; a read error returns "".
     */
    public String readDescriptionFromFile(Long notifyID) throws Exception {
		String desc = "";
		String nFolder = SDArchiveUtil.getInstance().getDescFolder(notifyID);

		String nFile = SDDataManager.getInstance().getRootDir() 
				+ "archive" + File.separator
				+ "arcNotification" + File.separator + nFolder
				+ File.separator + notifyID + ".html";

		FileInputStream inputStream = new FileInputStream(new File(nFile));
		InputStreamReader streamReader = new InputStreamReader(inputStream,"UTF-8");
		BufferedReader nbr = new BufferedReader(streamReader);

		StringBuilder builder = new StringBuilder();
		try {
			String line = null;
			while ((line = nbr.readLine()) != null) {
				builder.append(line);
			}
			nbr.close();

			if (builder != null) {
				desc = String.valueOf(builder);
			}
		} catch (Exception e) {
			nbr.close();
			streamReader.close();
			inputStream.close();
			return desc;
		}finally {
			nbr.close();
			streamReader.close();
			inputStream.close();
		}

		return desc;
	}
	/**
	 * Translates a conversation ID into an attachment ID using per-portal values from the
	 * NotificationMigration global config: "helpDeskToMaxIDJSON" gives an offset and
	 * "finalMaxIDAfterMigration" an upper bound. An ID inside [offset, bound] has the offset
	 * subtracted; anything else is returned unchanged. E.g. offset 1000 and bound 5000 turn 1200
	 * into 200 and leave 6000 as 6000.
	 */
	public Long getAttachmentIDForArchived(Long conversationID) throws Exception  {
		Long originalAttachmentID = null;
		Long minNotificationID = null;
		Long maxNotificationID = null;
		JSONParser parser = new JSONParser();
		
		JSONObject helpdeskToMaxNotifyIDJSON = new JSONObject();
		Long portalID = MDHSettings.getInstance().getHelpdeskId(conversationID);
		
		String tempString = GlobalConfigUtil.getInstance().getGlobalConfigValue("helpDeskToMaxIDJSON", "NotificationMigration");
		if (tempString != null)
		{
			helpdeskToMaxNotifyIDJSON = new JSONObject(tempString);
			// optLong returns 0 for a portal missing from the JSON, so the offset is then 0 and
			// IDs up to the bound come back unchanged.
			minNotificationID = helpdeskToMaxNotifyIDJSON.optLong(portalID.toString());
		}

		tempString = GlobalConfigUtil.getInstance().getGlobalConfigValue("finalMaxIDAfterMigration", "NotificationMigration");
		if(tempString != null)
		{
			helpdeskToMaxNotifyIDJSON = new JSONObject(tempString);
			maxNotificationID = helpdeskToMaxNotifyIDJSON.optLong(portalID.toString());
		}

		if (minNotificationID != null && maxNotificationID != null && conversationID >= minNotificationID && conversationID <= maxNotificationID) {
			originalAttachmentID = conversationID - minNotificationID;
		} else {
			originalAttachmentID = conversationID;
		}
		
		return originalAttachmentID;
	}
	
	/**
	 * Sets the request's reply status: a technician reply to the user marks TECH_REPLY and clears
	 * UNREPLIEDCOUNT; otherwise REQ_REPLY, with the count set by WorkOrderUtil from
	 * unRepliedCount.
	 */
	public void updateNotificationStatus(Long parentWOID, boolean isTechReplyToUser, Integer unRepliedCount) throws Exception {
		UpdateQuery woUpdQuery = (UpdateQuery)new UpdateQueryImpl("WorkOrderStates");
	    Criteria wosCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), (Object)parentWOID, 0);
	    woUpdQuery.setCriteria(wosCriteria);
    	if (isTechReplyToUser)
    	{
    		woUpdQuery.setUpdateColumn("NOTIFICATIONSTATUS", "TECH_REPLY");
    		woUpdQuery.setUpdateColumn("UNREPLIEDCOUNT", null);
    	}
    	else
    	{    		
    		woUpdQuery.setUpdateColumn("NOTIFICATIONSTATUS", "REQ_REPLY");
    		WorkOrderUtil.getInstance().updateYetToReplyCount(woUpdQuery, unRepliedCount);
    	}
    	
	    ResourcesUtil.getInstance().update(woUpdQuery);		
	}
	
	/**
	 * After a conversation is added, sends the thread notices: the requester acknowledgement, the
	 * forward of a technician reply to the requester, and the technician notice. Nothing is sent
	 * for moved or merged requests or for system notifications, and bounced mails trigger none of
	 * them.
	 */
	public void handleConversationRelatedNotifications(NotificationBean notifyBean, Long woId, WorkOrder woBean, NotificationTransientObject notifyTrans) throws Exception{
		if(MDHThreadLocal.getAdditionalInfo("from_move") == null && !notifyTrans.getIsFromMergeRequest() && !notifyTrans.getIsSystemNotification())
		{
	        Long userId = notifyTrans.getFromUserId();  
	        Boolean isBouncedMail = Boolean.FALSE;
	        Boolean isBCCReply=Boolean.FALSE;
			HashMap mailProperties = notifyTrans.getRequestMailProperties();
			IncomingMail incomingMail= null;
			if(mailProperties!=null && mailProperties.containsKey("incomingMail")) {
				incomingMail=(IncomingMail) mailProperties.get("incomingMail");
				// BCC replies and bounces are known only for incoming mail; for other sources both
				// flags stay false.
				isBCCReply=incomingMail.isMailFromBCCRecipient;
				isBouncedMail = incomingMail.isBouncedMail;
			}
			try{
				if(userId != null)
				{
					String fromAddress = incomingMail != null ? incomingMail.getFromAddress() : ServiceDeskUtil.getInstance().getUserEMailID(userId);
		            logger.log(Level.INFO, "Acknowledging requester on the thread for the request : {0}", new Object[]{woId});
					Long techId = woBean.getTechnicianID();
		            // The requester acknowledgement goes out only for mail-originated
		            // conversations whose sender is not the request's technician.
		            if(!isBouncedMail && notifyTrans.getIsFromConversationMail() && (techId == null || !techId.equals(userId))){
		                //SendThreadAckToRequester and Notify Requester
		                WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(notifyBean,null , woId, userId, "RequesterAck_Thread", woBean);
		            }
					// When the technician reply may be forwarded, the requester is notified and
					// the conversation is marked public.
					if(canForwardTechreplyToReq(woId, notifyBean.getEmailTOAsString(), notifyBean.getEmailCCAsString(), notifyBean.getEmailBCCAsString(), fromAddress, notifyBean.getSubject(), woBean.getRequesterID()) && !isBouncedMail && !isBCCReply)
					{
						WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(notifyBean, null, woId,woBean.getRequesterID(), "Notify_Req_On_Tech_Thread", woBean);
						notifyBean.setIsPublic(Boolean.TRUE);
					}					
				}
			}catch(Exception e){
				// Failures in the requester notices are logged so the technician notice below
				// still runs.
				logger.log(Level.SEVERE, "Exception while acknowledging requester on request getting appended.{0}", e);
			}
			Long techId = woBean.getTechnicianID();
			logger.log(Level.FINE, "after sending notification >> OwnerID is {0}",techId);
	        // The technician is notified only when someone else added the conversation.
	        if(techId != null && userId != null && !techId.equals(userId))
	        {
				logger.log(Level.INFO, "Notifying technician on request getting appended...");
				try{
					if(!isBouncedMail)
						{
						WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(notifyBean, null, woId,techId , "Technician_Thread", woBean);
					}
				}catch(Exception etn){
					logger.log(Level.SEVERE, "Unable to notify tech", etn);
				}
			} 
		}else
		{
			logger.log(Level.INFO, "Notification acknowledgements will not be sent for such scenarios");
		}
	}
	
	/**
	 * Allows forwarding a technician's mail reply to the requester only when that notification is
	 * enabled, the sender is a technician, the subject lacks the exclusion keyword (ignoring case)
	 * and none of the requester's primary or secondary addresses already appears in To, CC, BCC or
	 * From. A requester who was on the mail therefore gets no forwarded copy.
	 */
	private boolean canForwardTechreplyToReq(Long woID, String toAddress, String ccAddress, String bccAddress, String fromAddress,String subject,Long requesterId) throws Exception{
		boolean canForward = false;
		if(NotificationUtil.getInstance().isNotificationEnabled("Notify_Req_On_Tech_Thread_E-Mail")) {
			Long fromUser = ServiceDeskUtil.getInstance().getUserIdForMail(fromAddress);
			if(fromUser!=null && HdServiceDeskUtil.getInstance().isTechnicianCheck(fromUser)) {
				String addressList = toAddress+","+ccAddress+","+bccAddress;
				Vector<String> to_cc_bcc_List= StringUtil.getInstance().makeVector(addressList, ",");
				to_cc_bcc_List.add(fromAddress);
				if(! subject.toLowerCase().contains(MailAPI.getInstance().getKeywordForTechReplyExclusion().toLowerCase())) {
					canForward = true;
					String requesterMailId=HdServiceDeskUtil.getInstance().getUserEMailID(requesterId);
					// The secondary list is cloned so adding the primary address does not change
					// the Vector returned by UserAdminUtil.
					Vector secondaryMails = (Vector) UserAdminUtil.getInstance().getRequesterSecondaryEmail(woID).clone();
					if(requesterMailId != null) {
					secondaryMails.add(requesterMailId);
					}
					Iterator itr=secondaryMails.iterator();
					while(itr.hasNext()) {
						String email=(String) itr.next();
							if(to_cc_bcc_List.stream().anyMatch(email::equalsIgnoreCase)) {
								canForward= false;
								break;
							}
					}

				}
			}
		}
		return canForward;
	}
	/**
	 * Reads EMAIL_PROCESSING/ENABLE_TECH_REPLY_CHECK from the cached global config; the check is
	 * on unless the value is "FALSE" in any case, and on when the row is absent.
	 */
	public boolean isTechReplyCheckEnabled() throws Exception{
		boolean isTechReplyCheckEnabled = true;
		DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		Criteria catCriteria = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"), "EMAIL_PROCESSING", 0);
		Criteria paramCriteria = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"), "ENABLE_TECH_REPLY_CHECK", 0);

		Row row = globalConfigDO.getRow("GlobalConfig", catCriteria.and(paramCriteria));
		if(row != null){
		    String paramValue = (String)row.get("PARAMVALUE");
		    isTechReplyCheckEnabled = "FALSE".equalsIgnoreCase(paramValue) ? false:true;
		}
		logger.log(Level.INFO, "isTechReplyCheckEnabled ::: {0}", isTechReplyCheckEnabled);
		return isTechReplyCheckEnabled;
	 }


	 /**
	  * Returns true when a technician's mail was addressed to the requester's address in To, CC or
	  * BCC, and records the first response time when none is stored yet (respondedTime <= 0);
	  * errors are logged and give false.
	  */
	 private boolean handle_WO_FRT_ForTechReply(Long woID, Long fromUserID, String toAddress, String ccAddress, String bccAddress, WorkOrder woBean) {

		 boolean isTechReplyToUser = false;
		 try {

			 //update FRT 
			 
					 String addressList = toAddress+","+ccAddress+","+bccAddress;
					 Vector<String> to_cc_bcc_List= StringUtil.getInstance().makeVector(addressList, ",");

					 boolean isTechnician = false;
					 if(fromUserID != null) {
						 isTechnician = ServiceDeskUtil.getInstance().isTechnicianCheck(fromUserID);
			 }
			 logger.log(Level.FINE, "isTechnician @ handle_WO_FRT_ForTechReply ::: {0}", isTechnician);
			 if(isTechnician && to_cc_bcc_List != null) {
						 Long requesterId = woBean.getRequesterID();
				 if (requesterId != null) {
							 String reqEmailID = ServiceDeskUtil.getInstance().getUserEMailID(requesterId);
					 if (reqEmailID != null && to_cc_bcc_List.stream().anyMatch(reqEmailID::equalsIgnoreCase)) {
								 Long respondedTime = woBean.getRespondedTime();
						 if (respondedTime <= 0) {
									 WorkOrderUtil.getInstance().updateWOResponseTime(woID);

							 }
								 isTechReplyToUser = true;
						 }
					 }
			 }
		 } catch (Exception e) {

		 logger.log(Level.SEVERE, "EXCEPTION @ update_WO_FRT_ForTechReply ::: {0}", e.getMessage());
		 e.printStackTrace();
		 }

		 return isTechReplyToUser;
	 }

		/**
		 * Returns the ID of the first notification template matching input_data's "module" and
		 * "type", or null when either key is missing or the lookup fails.
		 */
		public Long getNotificationTemplateIDBasedOnInputData(JSONObject input_data) throws Exception{
		if(input_data != null && input_data.has("module") && input_data.has("type")) {
				APIRequest notificationAPIRequest = NotificationV3APIUtil.getInstance().invokeReplyOrNotificationTemplateAPI("notification_templates", (Long) null,input_data.optString("module"),input_data.optString("type"));
				if(SDPAPIUtil.isAPICallSuccessfull(notificationAPIRequest))
				{
					JSONObject[] result = (JSONObject[]) notificationAPIRequest.er.getData();
					return result[0].getLong("id");
				}
		}
		return null;
		}
	 
	 /*
	  * To get old draft if any by the user
	  */
	 public void getOldDraftForDeletion(Long userId,Long woId,APIRequest apiRequest) throws Exception{
		 SelectQuery userExistingDraft = (SelectQuery)new SelectQueryImpl(Table.getTable("RequestNotification"));
		 userExistingDraft.addSelectColumn(Column.getColumn("RequestNotification", "*"));
		 Join leftJoin = new Join("RequestNotification","Notify_WorkOrder",new String[]{"NOTIFICATIONID"},new String[]{"NOTIFICATIONID"},1);
		 userExistingDraft.addJoin(leftJoin);
		 Criteria userCriteria = new Criteria(Column.getColumn("RequestNotification", "IS_DRAFT"),Boolean.TRUE,0);
		 userCriteria = userCriteria.and(new Criteria(Column.getColumn("RequestNotification", "SENDERID"), userId, 0));
		 userCriteria = userCriteria.and(new Criteria(Column.getColumn("Notify_WorkOrder","WORKORDERID"), woId, 0));
		 userExistingDraft.setCriteria(userCriteria);

		 DataObject userDraft = DataAccessUtil.getInstance().get(userExistingDraft);
		 // Only the first matching draft is recorded, as the old draft ID on the request's
		 // notification transient object; deletion is left to deleteExistingDraftForUser.
		 if(userDraft.containsTable("RequestNotification")){
			 Row row = userDraft.getFirstRow("RequestNotification");
			 Long draftID = (Long)row.get("NOTIFICATIONID");
			 NotificationTransientObject notifyTrans = NotificationV3APIUtil.getNotificationTransientObject(apiRequest);
			 notifyTrans.setOldDraftId(draftID);
		 }
	 }
	 
	 /**
	  * Deletes a draft through the request_draft API at requests/<woId>/drafts/<id>; a null ID
	  * does nothing.
	  */
	 public void deleteExistingDraftForUser(Long oldDraftID,Long woId) throws Exception{
		 if(oldDraftID != null) {
			 NotificationV3APIUtil.getInstance().deleteDraftUsingAPI(Entity.getByName("request_draft"), oldDraftID, "requests/"+woId+"/drafts/"+oldDraftID);
		 }
	 }
	 

	 /**
	  * When a template is recommended, replaces $Recommend_Template_Link in subject and body with
	  * a link to the edit-request page built from the scheme, web URL, template ID, request ID and
	  * portal, and stores the new body as the DB description too. Errors are printed and
	  * swallowed.
	  */
	 public void modifySubjectAndContentDetails(NotificationBean notifyBean, Long woId, NotificationTransientObject notifyTrans) {
		 try {
			 if(notifyBean.getRecommendTemplateId() != null) {
				 String recommendTemplateLink = ServiceDeskUtil.getInstance().getScheme()+"://" + ServiceDeskUtil.getInstance().getSDWebUrl()
							+ "/WorkOrder.do?woMode=editWO&reqTemplate="+notifyBean.getRecommendTemplateId()+"&woID="+woId+"&PORTALID="
							+ MDHThreadLocal.getHelpdesk();
				 String subject = notifyBean.getSubject();
				 String content = notifyBean.getDescription();
				 subject = subject.replaceAll("\\$Recommend_Template_Link", recommendTemplateLink);
				 content = content.replaceAll("\\$Recommend_Template_Link", recommendTemplateLink);
				 notifyBean.setSubject(subject);
				 notifyBean.setDescription(content);
				 notifyTrans.setDbDescription(content);
			 }
		 }catch(Exception ex) {
			 ex.printStackTrace();
		 } 
	 }
	 
	 /**
	  * TRUE only when the sender is the requester and not also the technician, e.g. sender 5,
	  * requester 5 and technician 7 give TRUE, while technician 5 gives FALSE.
	  */
	 public Boolean checkForPossiblityOfConvType(Long fromUserId, Long requesterId, Long technicianId) throws Exception {
		 if(fromUserId != null && requesterId != null && (requesterId.equals(fromUserId)) && (technicianId == null || !fromUserId.equals(technicianId))) {
			return Boolean.TRUE;
		 }
		 return Boolean.FALSE;
	 }
	 
	 /**
	  * Updates WorkOrder and WorkOrderStates in one DataObject write after a notification is
	  * saved. A conversation marks REQ_REPLY and updates the unreplied count with TRUE; other
	  * types except approval mark TECH_REPLY, reply and resend also set the technician-reply
	  * update time, and a public reply sets the response time and updates the count with FALSE.
	  */
	 public void handleRequestData(NotificationBean notifyBean,Long woId, WorkOrder woBean) throws Exception{
		 	SelectQuery woQry = (SelectQuery)new SelectQueryImpl(Table.getTable("WorkOrder"));
			Join statesJoin = new Join("WorkOrder","WorkOrderStates",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1);
			woQry.addJoin(statesJoin);
			woQry.addSelectColumn(Column.getColumn("WorkOrder", "*"));
			woQry.addSelectColumn(Column.getColumn("WorkOrderStates","*"));
			woQry.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0));
			DataObject woDO = DataAccessUtil.getInstance().get(woQry);
			if("conversation".equals(notifyBean.getNotificationType())){
				woDO.set("WorkOrderStates", "NOTIFICATIONSTATUS", "REQ_REPLY");
				WorkOrderUtil.getInstance().updateYetToReplyCountInDO(woDO, Boolean.TRUE);
			}else {
				if(!"approval".equals(notifyBean.getNotificationType())) {
					woDO.set("WorkOrderStates", "NOTIFICATIONSTATUS", "TECH_REPLY");
				}
				if("reply".equals(notifyBean.getNotificationType()) || "resend".equals(notifyBean.getNotificationType())) {
					WorkOrderUtil.getInstance().setLastUpdateTimeInDO(woDO, WorkOrderUtil.WOAction.TECH_REPLY);
				}
				if("reply".equals(notifyBean.getNotificationType()) && notifyBean.getIsPublic()){
					WorkOrderUtil.getInstance().updateWOResponseTimeInDO(woDO);
					WorkOrderUtil.getInstance().updateYetToReplyCountInDO(woDO, Boolean.FALSE);
				}
			}
			DataAccessUtil.getInstance().update(woDO);
	 }
	
	/**
	 * Copies the parent request's site, and its technician and group when the default template has those fields, to the split request bean.
	 */
	private void checkAndSetSGTForSplit(Long woId, WorkOrder woBean) throws Exception {
		boolean isTech = false;
		boolean isGroup = false;
		boolean isSite = false;

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
		Join join_workorderstates = new Join("WorkOrder","WorkOrderStates",new String[] {"WORKORDERID"},new String[] {"WORKORDERID"}, 1);
		Join join_workorder_queue = new Join("WorkOrder","WorkOrder_Queue",new String[] {"WORKORDERID"},new String[] {"WORKORDERID"}, 1);
		sql.addJoin(join_workorderstates);
		sql.addJoin(join_workorder_queue);
		sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "SITEID"));
		sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
		sql.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
		sql.addSelectColumn(Column.getColumn("WorkOrder_Queue", "WORKORDERID"));
		sql.addSelectColumn(Column.getColumn("WorkOrder_Queue", "QUEUEID"));
		Criteria crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0);
		sql.setCriteria(crit);
		DataObject parentDO = DataAccessUtil.getInstance().get(sql);

		Row parentRow = parentDO.getFirstRow("WorkOrder");
		Long parentSiteID = null;
		parentSiteID = (Long) parentRow.get("SITEID");


		Row parentRow1 = parentDO.getRow("WorkOrderStates");
		Long parentTechID = null;
		parentTechID = (Long) parentRow1.get("OWNERID");


		Row parentRow2 = parentDO.getRow("WorkOrder_Queue");
		Long parentGroupID = null;
		// Only the queue table's presence is checked, so a request without a group leaves
		// parentGroupID null and the split bean's group unset.
		if(parentDO.containsTable("WorkOrder_Queue")) {
			parentGroupID = (Long) parentRow2.get("QUEUEID");
		}


		JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(WOTemplateUtil.getInstance().getDefaultTemplateID(), "ADD_REQUEST", ServiceDeskUtil.getInstance().getUserType());

		if (parentTechID != null && templateFields.has("technician")) {
			woBean.setTechnicianID(parentTechID);
		}
		if (parentSiteID != null) {
			woBean.setSiteID(parentSiteID);
		}
		if (parentGroupID != null && templateFields.has("group")) {
			woBean.setGroupID(parentGroupID);
		}

		logger.log(Level.INFO, "Site: {0}, Group: {1}, Technician: {2}", new Object[]{woBean.getSiteID(), woBean.getGroupID(), woBean.getTechnicianID()});
	}
	/**
	 * Turns a requester conversation (type "conversation") into a new request and deletes the
	 * conversation from the parent. The new request takes the subject, cleaned HTML description,
	 * sender as requester, recipients and attachments, plus site, group and technician from the
	 * parent. History rows SPLIT on the new request and SPLITTEDFROM on the parent link the two.
	 * Missing IDs give an empty response; other failures end as FAILED messages.
	 */
	public APIResult splitAsNewRequest(APIRequest apiRequest) throws Exception {
		Long entityId = apiRequest.entityId;
		Long woId = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getParentId() : null;
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("request");
		if(entityId != null && woId != null){
			MDHThreadLocal.setAdditionalInfo("isCategoryPredictionRestricted", true);
			String reqPath = "/requests/"+woId+"/notifications/"+entityId;
			APIRequest notifRequest = SDPAPIUtil.invokeGetAPI("request_notification", entityId, reqPath, apiRequest.userId, false, false, false, null);
			if (SDPAPIUtil.isAPICallSuccessfull(notifRequest)) {
				NotificationBean notifyBean = (NotificationBean) notifRequest.er.getData();
				String notificationType = notifyBean.getNotificationType();
				if(notificationType != null && notificationType.equals("conversation") ){

					WorkOrder woBean = (WorkOrder)EntityBeanObject.getNewBeanObject(Entity.getByName("request"));

					woBean.setSubject(notifyBean.getSubject());
					String description = notifyBean.getDescription();
					description = StringUtil.getInstance().getCleanHTML(description);
					woBean.setDescription(description);
					woBean.setRequesterID(notifyBean.getSenderID());
					if(notifyBean.getEmailTO() != null && notifyBean.getEmailTO().length() > 0) {
						// Recipients are copied as plain address strings split from the
						// comma-joined form, not as email_id objects.
						woBean.setEmailTO(new JSONArray(notifyBean.getEmailTOAsString().split(",")));
					}
					if(notifyBean.getEmailCC() != null && notifyBean.getEmailCC().length() > 0) {
						woBean.setEmailCC(new JSONArray(notifyBean.getEmailCCAsString().split(",")));
					}
					if(notifyBean.getEmailBCC() != null && notifyBean.getEmailBCC().length() > 0) {
						woBean.setEmailBCC(new JSONArray(notifyBean.getEmailBCCAsString().split(",")));
					}
					if(notifyBean.getAttachments() != null && notifyBean.getAttachments().length() > 0)
					{
						// Copied attachments keep a reference to the source conversation through
						// the copied-from module and ID.
						woBean.setAttachments(notifyBean.getAttachments());
						woBean.setCopiedFromModule("request_notification");
						woBean.setCopiedFromModuleId(entityId);
					}
					checkAndSetSGTForSplit(woId, woBean);
					
					DataObject splitReqHistoryDO = ResourcesUtil.getInstance().constructDataObject();
					long createdTime = System.currentTimeMillis();
					// The SPLIT row has no WORKORDERID here; it is handed to the add call through
					// the transient object's history DataObject.
					Row splitReqHistoryRow = new Row("WorkOrderHistory");//No i18n
						splitReqHistoryRow.set("OPERATIONOWNERID", apiRequest.userId);
						splitReqHistoryRow.set("OPERATION", "SPLIT");//No i18n
						splitReqHistoryRow.set("DESCRIPTION", woId.toString());//No i18n
					splitReqHistoryDO.addRow(splitReqHistoryRow);
					
					WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
					// Lifecycle and template mandatory checks are skipped so the request can be
					// added with only the copied fields.
					woTransObj.setSkipRLCMandatoryValidation(Boolean.TRUE);
					woTransObj.setSkipTemplateMandatoryFieldsCheck(Boolean.TRUE);
					woTransObj.setHistoryDO(splitReqHistoryDO);
					woTransObj.setIsFromSplitRequest(Boolean.TRUE);
					HashMap transientObj =new HashMap();
					transientObj.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
					Long splitupReqID = null;
					APIRequest newAPIReq = SDPAPIUtil.invokeAddAPI("request", null, woBean, null, true, true, true, false, transientObj, false,false);
					if(newAPIReq.er.getFinalStatus() == MessageType.SUCCESS){
						JSONObject newRequest = newAPIReq.er.getResultJSON(EntityOperation.ADD).optJSONObject("request");
						if(newRequest != null && newRequest.has("id")){
							splitupReqID = newRequest.getLong("id");
							EntityMessages messages = new EntityMessages();
							messages.addLocalizedSuccessMessage("sdp.requests.newrequest.addsuccessmsg");
							er.addMessages(messages);
							er.setData(newRequest);
							if(splitupReqID != null)
							{
								logger.log(java.util.logging.Level.INFO, "Operation : {0} performed successfully for WorkOrderId : {1} ",new Object[]{EntityOperation.ADD,splitupReqID});
							}
							// The parent's SPLITTEDFROM time is the new request's created time
							// plus 1 ms, so it sorts after the creation.
							createdTime = newRequest.getJSONObject("created_time").getLong("value") + 1;
							NotificationTransientObject notifyTrans = new NotificationTransientObject();
							notifyTrans.setIsModuleHistoryNeeded(Boolean.FALSE);
							HashMap notifyMap = new HashMap();
							notifyMap.put("notification_transient_object", notifyTrans);
							WorkFlowTransientObject workFlowTransientObj = new WorkFlowTransientObject();
							notifyMap.put("WORKFLOW_TRANSIENT_OBJECT",workFlowTransientObj);
							// The conversation is deleted as the calling user, with authorization
							// skipped, business rules and custom triggers skipped and no module
							// history.
							workFlowTransientObj.addToSkipWorkFlowList(WorkFlowConfig.WorkFlowType.BUSINESS_RULES);
							workFlowTransientObj.addToSkipWorkFlowList(WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER);
							InternalAPICallDetail.InternalAPICallResult internalAPICallResult = ((InternalAPICallDetail.CRUDAPICallBuilder)((InternalAPICallDetail.CRUDAPICallBuilder)((InternalAPICallDetail.CRUDAPICallBuilder)((InternalAPICallDetail.CRUDAPICallBuilder)InternalAPICallDetail.InternalAPICallBuilder.getBuilderForDeleteAPI(Entity.getByName("request_notification"), entityId).setUserId(apiRequest.userId)).setSkipAuthorization(true)).setTransientObj(notifyMap)).setAPIURL("requests/"+woId+"/notifications/"+entityId)).buildAndInvoke();
							// A failed delete only adds a message; the new request stays and the
							// parent history row is still written.
							if(!internalAPICallResult.isAPICallSuccessfull()){
								JSONObject resultJson = internalAPICallResult.getResultJSON();
								JSONObject errorMsg = resultJson.optJSONObject("response_status");
								EntityMessages msgs = new EntityMessages();
								msgs.addMessageInEnglish(MessageType.FAILED,"Conversation delete failed : "+errorMsg);
								er.addMessages(msgs);
								logger.log(Level.INFO, "Conversation delete failed : {0}",errorMsg);								
							}	
							
							// Record the SPLITTEDFROM operation in the parent request's WorkOrderHistory
							DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
							Row parentWOHistory = new Row("WorkOrderHistory");//No i18n
								parentWOHistory.set("WORKORDERID", woId);
								parentWOHistory.set("OPERATIONOWNERID", apiRequest.userId);
								parentWOHistory.set("OPERATION", "SPLITTEDFROM");//No i18n
							parentWOHistory.set("DESCRIPTION", splitupReqID.toString());//No i18n
							parentWOHistory.set("OPERATIONTIME", createdTime);
							historyDO.addRow(parentWOHistory);
							ResourcesUtil.getInstance().add(historyDO);
						}
						
						
						
					}else{

						JSONObject errMsg = WorkOrderAPIUtil.getInstance().getMessageObjectForAPIFailure(newAPIReq);
						int errorCode = errMsg.optInt("status_code");
						String failureMessage = SDPAPIUtil.getI18NString("sdp.requests.viewrequest.spiliterrormsg");
						// For these codes the HTML-encoded server message is shown and written to
						// the system log; other failures append the reason and field name as HTML
						// to the generic split error.
						if(errorCode == 4510 || errorCode == APICodes.CodeEnum.LIFE_CYCLE_NEGATE.getCode()){
							failureMessage = errMsg.optString("message");
							failureMessage = XSSEncoder.getInstance().encodeHTML(failureMessage);
							logger.log(java.util.logging.Level.SEVERE, failureMessage);
							ServiceDeskUtil.getInstance().populateSystemLog("Request","", failureMessage, "Negate Action",1,1);
						}else{
							failureMessage+="<br /><br />";								
							failureMessage+="REASON :";
							
							failureMessage+= errMsg.optString("message");
							failureMessage+=" : <b>";
							failureMessage+= errMsg.optString("field");
							failureMessage+="</b>";
							logger.log(java.util.logging.Level.SEVERE, failureMessage);
						}
						EntityMessages messages = new EntityMessages();
						messages.addMessageInEnglish(MessageType.FAILED,failureMessage);
						er.addMessages(messages);
					}
				}else{

					// Non-conversation types cannot be split and receive the generic add-failure
					// message.
					EntityMessages messages = new EntityMessages();
					messages.addLocalizedMesasge(MessageType.FAILED, "sdp.requests.newrequest.addfailuremsg");
					er.addMessages(messages);
				}
			}else{
				EntityMessages messages = new EntityMessages();
				messages.addLocalizedMesasge(MessageType.FAILED, "sdp.requests.newrequest.addfailuremsg");
				er.addMessages(messages);
			}
		}
		return new APIResult(er);
	}
	/**
	 * After a conversation is deleted, re-derives the request's reply status from the newest
	 * remaining notification matching the query below, which keeps the four listed types and
	 * filters SENDERID against the system user. With none left the status becomes NO_REPLY and the
	 * count is cleared; otherwise a latest conversation gives REQ_REPLY and any other type
	 * TECH_REPLY with the count cleared.
	 */
	public void postDeleteActions(Long woId,NotificationBean notifyBean) throws Exception{
		SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("RequestNotification"));
		Join join1 = new Join("RequestNotification","Notify_WorkOrder",new String[] {"NOTIFICATIONID"},new String[] {"NOTIFICATIONID"}, 1);
		sqlImpl.addJoin(join1);
		Join join2 = new Join("Notify_WorkOrder","WorkOrder",new String[] {"WORKORDERID"},new String[] {"WORKORDERID"}, 1);
		sqlImpl.addJoin(join2);
		Join join3 = new Join("WorkOrder","WorkOrderStates",new String[] {"WORKORDERID"},new String[] {"WORKORDERID"}, 1);
		sqlImpl.addJoin(join3);
		ArrayList<String> typeList = new ArrayList<>();
		typeList.add("reply");//No I18N
		typeList.add("conversation");//No I18N
		typeList.add("forward");//No I18N
		typeList.add("resend");//No I18N
		Criteria crit = new Criteria(Column.getColumn("Notify_WorkOrder", "WORKORDERID"),woId,0);
		crit = crit.and(new Criteria(Column.getColumn("RequestNotification", "NOTIFICATIONTYPE"),typeList.toArray(),8));
		crit = crit.and(new Criteria(Column.getColumn("RequestNotification", "SENDERID"),HdServiceDeskUtil.getInstance().getSystemUser(),1));
		sqlImpl.setCriteria(crit);
		sqlImpl.addSelectColumn(Column.getColumn("RequestNotification", "*"));
		sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
		// Sorting on NOTIFICATIONDATE with Range(1, 1) keeps a single row, which is read below as
		// the latest remaining reply.
		sqlImpl.addSortColumn(new SortColumn(Column.getColumn("RequestNotification", "NOTIFICATIONDATE"), false));
        sqlImpl.setRange(new Range(1, 1));
		DataObject reqNotifyDO = DataAccessUtil.getInstance().get(sqlImpl);
		if(!reqNotifyDO.containsTable("RequestNotification")){
			UpdateQuery woUpdQuery = (UpdateQuery)new UpdateQueryImpl("WorkOrderStates");
			Criteria wosCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), (Object)woId, 0);
			woUpdQuery.setUpdateColumn("NOTIFICATIONSTATUS", "NO_REPLY");
			woUpdQuery.setUpdateColumn("UNREPLIEDCOUNT", null);
		    woUpdQuery.setCriteria(wosCriteria);
		    ResourcesUtil.getInstance().update(woUpdQuery);
			return;
		}else { //if any conversations left - setting it as last tech or req replies
			UpdateQuery woUpdQuery = (UpdateQuery)new UpdateQueryImpl("WorkOrderStates");
			Criteria wosCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), (Object)woId, 0);
			// Deleting a conversation lowers the unreplied count by one, writing null instead of
			// zero, e.g. 3 becomes 2 and 1 becomes null; a TECH_REPLY outcome below clears it
			// anyway.
			if("conversation".equals(notifyBean.getNotificationType())){//No I18N
				Row wosRow = reqNotifyDO.getRow("WorkOrderStates");
				Integer unRepliedCount = (Integer)wosRow.get("UNREPLIEDCOUNT");
				if(unRepliedCount != null) {
					woUpdQuery.setUpdateColumn("UNREPLIEDCOUNT", unRepliedCount-1 > 0 ? unRepliedCount-1 : null);
				}
			}
			Row firstRow = reqNotifyDO.getFirstRow("RequestNotification");
			if(firstRow != null){
				String notificationType = firstRow.getString("NOTIFICATIONTYPE");
				String typeToSet = null;
				if("conversation".equals(notificationType)){//No I18N
					typeToSet = "REQ_REPLY";
				}else{
					typeToSet = "TECH_REPLY";
					woUpdQuery.setUpdateColumn("UNREPLIEDCOUNT", null);
				}
				woUpdQuery.setUpdateColumn("NOTIFICATIONSTATUS", typeToSet);
				
			    woUpdQuery.setCriteria(wosCriteria);
			    ResourcesUtil.getInstance().update(woUpdQuery);
			}
		}
	}

	/**
	 * For moved requests or request chats, copies the given attachments by ID into new
	 * request_notification attachments under the navigation parsed from parentURL and returns
	 * them, wrapping a single copied object into an array. Other cases, and a copy that returned
	 * no data, use the parent implementation.
	 */
	@Override
	public JSONArray modifyAttachmentsObject(JSONArray attachArray, Long entityID, Long copiedFromModuleID, Long userId, String copiedFromModule, String parentURL,
			ArrayList<NavigationInfo> navInfoList) throws Exception {
		if(MDHThreadLocal.getAdditionalInfo("from_move") != null || MDHThreadLocal.getAdditionalInfo("from_req_chat") != null) {
			NavigationInfo newNav = SDPAPIUtil.getNavigationInfo(parentURL);
			
			ArrayList<Long> attachIds = new ArrayList<Long>();
			int attachToCopySize = (attachArray != null) ? attachArray.length() : 0;
			for(int i =0; i< attachToCopySize; i++) { attachIds.add(attachArray.getJSONObject(i).optLong("id")); }
			
			APIResult apiResult = AttachmentUtil.getInstance().handleAttachments(attachIds, newNav, Entity.getByName("request_notification"), null, userId, "attachments");
			if(apiResult.er.getData() != null) {
				JSONArray newAttachments = (apiResult.er.getData() instanceof JSONObject) ? new JSONArray().put(apiResult.er.getData()) : new JSONArray(apiResult.er.getData());
				return newAttachments;
			}
			else {
				if(apiResult.er.getFinalStatus() == MessageType.FAILED) {
					logger.log(Level.SEVERE, "Error while copying attachments to notification: {0}", apiResult.er.getResultJSON(EntityOperation.ADD).get("response_status"));
				}
			}
		}
		return super.modifyAttachmentsObject(attachArray, entityID, copiedFromModuleID, userId, copiedFromModule, parentURL, navInfoList);
	}
	
	/**
	 * Prepares a resend draft of a notification: the body becomes the current user's signature
	 * followed by the reply-style quoted block of the original, and the bean is returned with that
	 * body. The bean also serves as the result JSON, so attachments gathered by
	 * replaceConversationDetails land on it.
	 */
	public APIResult getResendMailContent(APIRequest apiRequest) throws Exception{
		Long entityId = apiRequest.entityId;
		Long woId = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getParentId() : null;
		EntityMessages messages = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("notification");
		if(entityId != null && woId != null){
			MDHThreadLocal.setAdditionalInfo("isCategoryPredictionRestricted", true);
			String reqPath = "/requests/"+woId+"/notifications/"+entityId;
			APIRequest notifRequest = SDPAPIUtil.invokeGetAPI("request_notification",entityId,reqPath,apiRequest.userId, false, false, false, null);
			if(SDPAPIUtil.isAPICallSuccessfull(notifRequest)) {
				NotificationBean notifyBean = (NotificationBean) notifRequest.er.getData();
				WorkOrder woBean = WorkOrderAPIUtil.getInstance().getWorkOrderOnSystemScope(woId);
				JSONObject notifyJson = notifyBean;
				String emailSignature = ServiceDeskUtil.getUserSignature(ServiceDeskUtil.getInstance().getUserId().toString());
				String desc = "<div></div>"+emailSignature;
				desc += "<div></div>$ConversationDetails";
				desc = replaceConversationDetails(desc,notifyBean,notifyJson, woBean, "reply",false);
				notifyBean.setDescription(desc);
				er.setData(notifyBean);
				er.addMessages(messages);
			}else{
				er.addMessages(notifRequest.er.getMessages());
			}
		}else{
			// Without both IDs the response carries a failure naming "notification".
			messages.addFailure(4001, "notification");
			er.addMessages(messages);
		}
		return new APIResult(er);
	}
	
	/**
	 * Adds six request and notification directory names to the parent's list of directories files
	 * may be copied from; the list returned by the parent is extended rather than copied.
	 */
	@Override
	protected List<String> getAllowedFileAttachmentsDirForCopy() {
		List allowedDirectoryNames = super.getAllowedFileAttachmentsDirForCopy();
		allowedDirectoryNames.add("Request");
		allowedDirectoryNames.add("note");
		allowedDirectoryNames.add("notification");
		allowedDirectoryNames.add("request_notification");
		allowedDirectoryNames.add("Conversation");
		allowedDirectoryNames.add("RequestNotification");
		return allowedDirectoryNames;

	}
	/**
	 * Hook read by appendSenderDetails; null here means the support group GET runs without
	 * transient data.
	 */
	protected HashMap getTransientMapForSenderDetails() throws Exception {
		return null;
	}

	/**
	 * After the parent sends the mail, MSP or SCP setups with the SLA bell and mobile feature
	 * record escalation history for the To recipients, resolved to user IDs by address. This
	 * happens only when the send produced a message ID and the current APIRequest carries the
	 * "slaEscalationDetials" transient map.
	 */
	@Override
	public void sendMailNotification(NotificationBean notifyBean, NotificationTransientObject notifyTrans) throws Exception {
		
		super.sendMailNotification(notifyBean, notifyTrans);
		
		if(ServiceDeskUtil.isMSPOrSCP() && FeatureConfigurator.IS_SLA_BELL_AND_MOBILE_NOTIFICATION_FEATURE_ENABLED && notifyBean.getMessageID() != null) {
			HashMap slaEscalationMap = (HashMap)APIContext.getAPIRequest().getTransientValue("slaEscalationDetials");
 			if(slaEscalationMap != null) {
			Vector userVec = new Vector();
			JSONArray userEmailArry = notifyBean.getEmailTO();
			for(int i=0;i< userEmailArry.length();i++) {
					userVec.add(ServiceDeskUtil.getInstance().getUserIdForMail(userEmailArry.getJSONObject(i).getString("email_id")));
			}
 			HdNotificationUtil.getInstance().createHistoryForEscalationNotification((Long)slaEscalationMap.get("esclationLevel"), (String)slaEscalationMap.get("escalationType"), userVec, slaEscalationMap.get("woId"));
		}
	}}
	
	 /**
	  * For system-user API calls carrying an approvalKey, appends an image token as a "key" query
	  * parameter to each attachment's content_url, using the request_notification expiry time.
	  * Other calls and a null attachment list leave the bean unchanged.
	  */
	 public void transformAttachments(NotificationBean notificationBean) throws Exception{
		 APIRequest apiRequest = APIContext.getAPIRequest(); // if apiRequest not there return
		 if(apiRequest != null && apiRequest.getTransientValue("approvalKey")!= null) {
			 if(HdServiceDeskUtil.getInstance().isSystemUserInAPI()) {	 
				 String token = InlineImageUtil.getInstance().getImageToken("request_notification", notificationBean.getId(), null, InlineImageUtil.getExpiryTimeForImage("request_notification"));
				 JSONArray attachArray= notificationBean.getAttachments();
				 if(attachArray == null) {
					 return ;
				 }
				 for(Object attachJSON: attachArray) {
					 String content_url =((JSONObject)attachJSON).optString("content_url" );
					 content_url = content_url+"?key="+token;
					 ((JSONObject)attachJSON).putOpt("content_url", content_url );
				 }
			 }
		 }
	 }
 
}
