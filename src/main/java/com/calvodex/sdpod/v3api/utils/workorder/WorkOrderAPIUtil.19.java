package com.calvodex.sdpod.v3api.utils.workorder;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.kbase.util.SuggestUtil;
import com.adventnet.servicedesk.setup.action.SettingsAction;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.jobscheduler.JobSchedulerStatusEnum;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.mailutils.ApprovalMailHandler;
import com.calvodex.servicedesk.survey.util.SurveyUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class WorkOrderAPIUtil {

	private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());

	
	/**
	 * Queues one mail-notification job per work order id when the job scheduler is running;
	 * otherwise hands all ids to a single asynchronous task. Every woIds element must be a Long.
	 * Any exception is logged and swallowed, so jobs queued before a failure in the loop stay
	 * queued.
	 */
	public void sendNotificationUsingAPI(NotificationBean notifyBean, Map<String,Object> inputData, ArrayList woIds, Long userID, String notify, WorkOrder woBean, String operationDetail) {
		try {
			if (JobScheduler.isJobSchedulerRunning()) {
				long t1 = System.currentTimeMillis();
				for (Object woIdObj : woIds) {
					Long woId = (Long) woIdObj;

					JSONObject jobInputJson = new JSONObject();
					// org.json drops a key whose value is null, so the job JSON has no
					// UPDATED_REQUEST_PROPERTIES entry when the input lacks it.
					jobInputJson.put("UPDATED_REQUEST_PROPERTIES",
							((inputData != null) && (inputData.containsKey("UPDATED_REQUEST_PROPERTIES")))
									? (String) inputData.get("UPDATED_REQUEST_PROPERTIES")
									: null);
					jobInputJson.put("ENTITY_NAME", "WORKORDER");
					jobInputJson.put("ENTITY_ID", woId);
					// A blank operation detail is left out of the job JSON, while the fallback
					// path below keeps it unless it is null.
					if (operationDetail != null && !operationDetail.trim().equals("")) {
						jobInputJson.put("OPERATIONDETAIL", operationDetail);
					}
					// The helpdesk id is read here because the job runs on another thread, which
					// cannot see this thread's thread-local.
					jobInputJson.put("HELPDESKID",
							MDHThreadLocal.getHelpdesk());
					jobInputJson.put("USER_ID", userID);
					jobInputJson.put("LOGGED_IN_USER_ID",
							ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
					jobInputJson.put("NOTIFY_TYPE", notify);
					jobInputJson.put("NOTIFY_FROM",
							"NOTIFY-API");

					JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
					if(woBean!=null){
						jobInputObjectStore.addObject("woBean", woBean);
					}
					if (notifyBean != null) {
						jobInputObjectStore.addObject("notifyBean", notifyBean);
					}
					if (inputData != null) {
						jobInputObjectStore.addObject("Notification_Input", inputData);

					}
					JobInput jobInput = new JobInput(jobInputJson);
                    // On this path only the JSON input is stored with the job; the object store
                    // built above, with the beans and input map, is not passed on.
                    if(MDHThreadLocal.getAdditionalInfo("from_move")!=null){
                    	JobQueue.addOneTimeJobToDB(jobInput, JobExecutorEnum.MAIL_NOTIFICATION_JOB, JobSchedulerStatusEnum.TO_QUEUE);  
					}else {
                    	JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.MAIL_NOTIFICATION_JOB);
                    }
                    
				}

				long t2 = System.currentTimeMillis();
				logger.log(Level.FINE, "ASYNC:::TIME_TAKEN::{0}", Long.valueOf(t2 - t1));

			} else {
				logger.log(Level.INFO,
						"Inside notifyOnRequest RequestNotificationTask Threadlocal helpdeskid is : {0}",
						MDHThreadLocal.getHelpdesk());
				HashMap os = new HashMap();
				os.put("WOIDFINAL", woIds);
				os.put("HELPDESKID", MDHThreadLocal.getHelpdesk());
				os.put("USERIDFINAL", userID);
				os.put("NOTIFYFINAL", notify);
				if(woBean!=null){
					os.put("woBean", woBean);
				}
				if (operationDetail != null) {
					os.put("OPERATIONDETAILFINAL", operationDetail);
				}
				if (notifyBean != null) {
					os.put("notifyBean", notifyBean);
				}
				if (inputData != null) {
					os.put("Notification_Input", inputData);
				}

				ResourcesUtil rUtil = ResourcesUtil.getInstance();
				Scheduler sc = rUtil.getTaskEngine();
				sc.executeAsynchronously(rUtil.getTaskClassName("RequestNotificationTemplate"), 10L, null,
						null, new Integer(-1).intValue(), os, "Helpdesk");
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"Exception occured while sending notification : {0} to user : {1} for WorkOrder : {2}",
					new Object[] { notify, userID, woIds });
			e.printStackTrace();
		}

	}

	/**
	 * Fills the additional notification variables in the subject and description of
	 * notificationBean and writes both back into it. woBean must be non-null because the
	 * RequestApprovalStatus step always reads it.
	 */
	public void replaceAdditionalDollarVariables(Map<String,Object> inputData,JSONObject notificationBean, Long woID, WorkOrder woBean, Long helpdeskId,
			 Long userId, NotificationBean notifyOldBean,String notificationType,boolean canEncode) throws Exception{
		
		// org.json returns empty text for a missing key, so both strings start as empty rather
		// than null when absent.
		String title = notificationBean.optString("subject");
		String content = notificationBean.optString("description");
		title = (title == null) ? "" : title;
		content = (content == null) ? "" : content;

		ArrayList<String> additionalVar = new ArrayList<>();
		additionalVar.add("SLAChangeComments");
		additionalVar.add("UPDATED_REQUEST_PROPERTIES");
		
		additionalVar.add("RequestCloseLink");
		additionalVar.add("EmailSignature");
		additionalVar.add("AutoSuggest");
		// Type-specific variables are added only for matching types, so for other types their
		// placeholders are neither filled nor cleared here.
		if (notificationType.contains("Share_Tech")) {
			additionalVar.add("TechnicianShareComments");
		}
		if (notificationType.contains("Share_User")) {
			additionalVar.add("UserShareComments");
		}
		if (notificationType.contains("AddedNotes")||(notificationType.equals("Request_Notes_Mention"))) {
			additionalVar.add("NoteTime");
			additionalVar.add("NoteMadeBy");
			additionalVar.add("NoteDesc");
		}
		additionalVar.add("ConversationDetails");
		additionalVar.add("NotificationDescription");
		additionalVar.add("NotificationSubject");
		additionalVar.add("approval_details");
		additionalVar.add("UnresolvedRoles");
		additionalVar.add("ApprovalLevelName");
		additionalVar.add("RequestApprovalStatus");
		additionalVar.add("SurveyContent");
		additionalVar.add("moveNotify");
		additionalVar.add("ClarificationLink");
		if(notificationType.equals("DCTaskUpdate")){
			additionalVar.add("DCProperties");
		}


		// Variables are handled in list order and each is cleared right after its own step. If
		// inserted text contains a placeholder for a variable later in the list, that placeholder
		// is replaced too. A placeholder for an earlier variable stays as literal text.
		Iterator itr = additionalVar.iterator();
		while (itr.hasNext()) {
			String var = (String) itr.next();
			switch (var) {
				case "SLAChangeComments":
					String slaChangeComments = "";
					if ((inputData != null) && (inputData.containsKey("SLAChangeComments"))) {
						slaChangeComments = (String) inputData.get("SLAChangeComments");
					}
					// Only the body replacements take canEncode; the subject is always filled
					// without it.
					title = StringUtil.getInstance().replaceNotificationVariable(title, slaChangeComments, "SLAChangeComments");
					content = StringUtil.getInstance().replaceNotificationVariable(content, slaChangeComments, "SLAChangeComments",canEncode);
					break;
					
				case "UPDATED_REQUEST_PROPERTIES":
					if ((inputData != null) && (inputData.containsKey("UPDATED_REQUEST_PROPERTIES"))) {
						content = StringUtil.getInstance().replaceNotificationVariable(content,
								(String) inputData.get("UPDATED_REQUEST_PROPERTIES"), "UpdatedProperties");
					}
					break;
				
				case "RequestCloseLink":
					title = StringUtil.getInstance().replaceNotificationVariable(title, getRequestCloseLinkForNotification(woID, woBean,userId,helpdeskId), "RequestCloseLink");
					content = StringUtil.getInstance().replaceNotificationVariable(content, getRequestCloseLinkForNotification(woID, woBean,userId,helpdeskId), "RequestCloseLink");
					break;
				
				case "EmailSignature":
					if (userId != null) {
						title = StringUtil.getInstance().replaceNotificationVariable(title, ServiceDeskUtil.getUserSignature(userId.toString()), "EmailSignature");
						content = StringUtil.getInstance().replaceNotificationVariable(content, ServiceDeskUtil.getUserSignature(userId.toString()), "EmailSignature");
					}
					break;
				
				case "AutoSuggest":
					// Returns null when suggestions do not apply or fail, and the later clear step
					// then removes the placeholder.
					String autoSuggestStr = getSuggestionsForAckMail(woBean);
					content = StringUtil.getInstance().replaceNotificationVariable(content, autoSuggestStr, "AutoSuggest");
					break;
				case "TechnicianShareComments":
					title = StringUtil.getInstance().replaceNotificationVariable(title, (inputData != null) && (inputData.containsKey("technician_comments")) ? (String) inputData.get("technician_comments") : "","TechnicianShareComments");
					content = StringUtil.getInstance().replaceNotificationVariable(content, (inputData != null) && (inputData.containsKey("technician_comments")) ? (String) inputData.get("technician_comments") : "","TechnicianShareComments",canEncode);
					break;
				case "UserShareComments":
					title = StringUtil.getInstance().replaceNotificationVariable(title, (inputData != null) && (inputData.containsKey("user_comments")) ? (String) inputData.get("user_comments") : "", "UserShareComments");
					content = StringUtil.getInstance().replaceNotificationVariable(content, (inputData != null) && (inputData.containsKey("user_comments")) ? (String) inputData.get("user_comments") : "", "UserShareComments", canEncode);
					break;
				case "ConversationDetails":
					if (notifyOldBean != null) {
						content = RequestNotificationAPIUtil.getInstance().replaceConversationDetails(content,notifyOldBean, notificationBean,woBean,"reply",canEncode);
					}
					break;
				case "NotificationDescription":
					if (notifyOldBean != null) {
						content = StringUtil.getInstance().replaceNotificationVariable(content, notifyOldBean.getDescription(), "NotificationDescription");
					}
					break;

				case "NotificationSubject":
					if (notifyOldBean != null) {
						content = StringUtil.getInstance().replaceNotificationVariable(content, notifyOldBean.getSubject(), "NotificationSubject",canEncode);
						title = StringUtil.getInstance().replaceNotificationVariable(title, notifyOldBean.getSubject(), "NotificationSubject");
					}
					break;
				case "approval_details":
					if ((inputData != null) && (inputData.containsKey("approval_details"))) {
						JSONObject approvalDetails = (JSONObject) inputData.get("approval_details");
						// A Java null stored under the key is skipped as well, since
						// JSONObject.NULL equals null.
						if (!JSONObject.NULL.equals(approvalDetails)) {
							// Approval notification types are filled by the approval mail handler;
							// all others go through the multi-level approval helper.
							if(ApprovalMailHandler.getInstance().isApprovalNotificationType(notificationType)){
								title = ApprovalMailHandler.getInstance().getReplacedString(title, approvalDetails);
								content = ApprovalMailHandler.getInstance().getReplacedString(content, approvalDetails);
							} else {
								title = RequestMLAUtil.getInstance().getReplacedString(title, approvalDetails, notificationType,false);
								content = RequestMLAUtil.getInstance().getReplacedString(content, approvalDetails, notificationType,canEncode);
							}
						}
					}
					break;
				case "ApprovalLevelName":
					if ((inputData != null) && (inputData.containsKey("ApprovalLevelName"))) {
						title = StringUtil.getInstance().replaceNotificationVariable(title, inputData.get("ApprovalLevelName"), "ApprovalLevelName");
						content = StringUtil.getInstance().replaceNotificationVariable(content, inputData.get("ApprovalLevelName"), "ApprovalLevelName", canEncode);
					}
					break;
				case "UnresolvedRoles":
					if ((inputData != null) && (inputData.containsKey("UnresolvedRoles"))) {
						title = StringUtil.getInstance().replaceNotificationVariable(title, inputData.get("UnresolvedRoles"), "UnresolvedRoles");
						content = StringUtil.getInstance().replaceNotificationVariable(content, inputData.get("UnresolvedRoles"), "UnresolvedRoles", canEncode);
					}
					break;
				case "RequestApprovalStatus":
					Long approvalStatus = woBean.getReqApprovalStatus();
					if(approvalStatus != null) {
						// The numeric status is mapped to its name, then to a display name in the
						// language of the API user.
						String name = (String) (ApprovalUtil.getApprStatusMap().get(approvalStatus));
						SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
						title = StringUtil.getInstance().replaceNotificationVariable(title, ApprovalUtil.getInstance().getApprovalStatusDisplayName(name, bnd), "RequestApprovalStatus");
						content = StringUtil.getInstance().replaceNotificationVariable(content, ApprovalUtil.getInstance().getApprovalStatusDisplayName(name, bnd), "RequestApprovalStatus", canEncode);
					}
					break;
				case "SurveyContent":
					// The survey link is added only to RequesterInfo notifications, for the
					// request's requester.
					if("RequesterInfo".equalsIgnoreCase(notificationType)){
						String surveyUrl = SurveyUtil.getInstance().getSurveyUrl(woID, woBean.getRequesterID());
						content = StringUtil.getInstance().replaceNotificationVariable(content, surveyUrl, "SurveyContent");
					}
					break;
				case "moveNotify":
					if("notifyReqOnRequestMove".equals(notificationType)&&(inputData!=null)&&(inputData.get("move_data")!=null)){
						@SuppressWarnings("unchecked")
						Map<String, Object> inputForNotificaiton = (HashMap<String, Object>) inputData.get("move_data");
						title = WorkOrderMoveUtil.getInstance().getNotificationContent(inputForNotificaiton, title, false);
						content = WorkOrderMoveUtil.getInstance().getNotificationContent(inputForNotificaiton, content, canEncode);
					}
					break;
				case "DCProperties":
					if((inputData!=null)&&(inputData.containsKey("taskDO"))){
						DataObject taskDO = (DataObject) inputData.get("taskDO");
						Iterator taskIter = taskDO.getRows("ExternalTaskDetails");
						// Builds one "name:value<br/>" entry per task row; rows (Disk, 80) and
						// (Owner, ops) give "Disk:80<br/>Owner:ops<br/>". Names and values are
						// HTML-encoded only when canEncode is set, so the replacement calls below
						// do not encode again.
						StringBuffer props = new StringBuffer();
						while(taskIter.hasNext()){
							Row propRow = (Row) taskIter.next();
							String paramName = (String) propRow.get("PARAMNAME");
							String paramValue = (String) propRow.get("PARAMVALUE");
							if(canEncode){
								props.append(IAMEncoder.encodeHTML(paramName)); }
							else{
								props.append(paramName);
							}
							props.append(":");
							if(canEncode){
								props.append(IAMEncoder.encodeHTML(paramValue));
							}else {
								props.append(paramValue);	
							}
							props.append("<br/>");
						}
						
						title = StringUtil.getInstance().replaceNotificationVariable(title,props.toString(),"DCProperties");
						content = StringUtil.getInstance().replaceNotificationVariable(content, props.toString(), "DCProperties");
					}
					break;
				case "ClarificationLink":
					StringBuilder link = new StringBuilder(ServiceDeskUtil.getInstance().getScheme()).append("://").append(HdServiceDeskUtil.getInstance().getSDWebUrl());
					// The portal id is appended by string concatenation, so a null id becomes the
					// text "null" in the link.
					Long clarificationPortalID = MultiLevelApprovalUtil.getInstance().getPortalId("request", woID);
					link.append("/HomePage.do?view_type=my_view&nmi_preview=true&PORTALID=" + clarificationPortalID);
					content=StringUtil.getInstance().replaceNotificationVariable(content,link.toString(),var);
					title=StringUtil.getInstance().replaceNotificationVariable(title,link.toString(),var);
					break;
				default:
					break;
			}
			// Clear any occurrence of the variable that was not replaced above
			content = StringUtil.getInstance().replaceNotificationVariable(content, null, var);
			title = StringUtil.getInstance().replaceNotificationVariable(title, null, var);
		}
		notificationBean.put("subject", title);
		notificationBean.put("description", content);
	
		
	}

	/**
	 * Builds the auto-suggest block for a requester acknowledgment mail. Returns null when any
	 * precondition fails, when nothing is found, or on any exception.
	 */
	public String getSuggestionsForAckMail(WorkOrder woBean) {
		try {
			String result = null;
			boolean isEnableLucene = LuceneIndexUtil.getInstance().isLuceneSearchEnabled();
			String autoSugg = GlobalConfigUtil.getInstance().getGlobalConfigValue("IsEnabled",
					"ShowSuggestionsToRequesters");
			Boolean isService = woBean.getIsServiceRequest();
			Long userId = woBean.getCreatedByID();
			String userType = ServiceDeskUtil.getInstance().getUserType(userId);
			// Suggestions are shown only if Lucene search is on, the global setting is "true", the
			// request is not a service request and its creator is a requester.
			if ((isEnableLucene) && ("true".equals(autoSugg)) && (!isService.booleanValue())
					&& ("Requester".equalsIgnoreCase(userType))) {
				String searchString = getSearchStringForAckMail(woBean);
				if ((searchString != null) && (!searchString.equals(""))) {
					// The requester's type is checked on the creator, but the lookup runs for the
					// on-behalf-of user when one is set.
					Long oboUserId = woBean.getOBOUserId();
					if (oboUserId != null) {
						userId = oboUserId;
					}
					Boolean isHtmlEnabled = ServiceDeskUtil.getInstance().isHtmlEnabledForNotification();
					String announce = SuggestUtil.getInstance().getAnnouncementStringForAckMail(searchString, userId,
							isHtmlEnabled);
					String soln = null;	
					// Solutions are left out when they are hidden from requesters; announcements
					// are always looked up.
					if (!new SettingsAction().getHideSolutionToReq()) {
						soln = SuggestUtil.getInstance().getSolutionStringForAckMail(searchString, userId, isHtmlEnabled);
					}
					logger.log(Level.FINE, "announce= {0} \n soln= {1}", new Object[] { announce, soln });
					// A missing part becomes empty text, so announcements and solutions are joined
					// in that order. With the token "Try: $AutoSuggestContent", announcement "A"
					// and solution "S", the result is "Try: AS".
					if ((announce != null) || (soln != null)) {
						announce = (announce == null) ? "" : announce;
						soln = (soln == null) ? "" : soln;
						String suggestTokenDef = GlobalConfigUtil.getInstance().getGlobalConfigValue("AutoSuggestToken",
								"ShowSuggestionsToRequesters");
						// Every occurrence after the first character is replaced in turn. The
						// result stays null unless at least one replacement is made.
						while (suggestTokenDef.indexOf("$AutoSuggestContent") > 0) {
							int suggestindex = suggestTokenDef.indexOf("$AutoSuggestContent");
							suggestTokenDef = suggestTokenDef.substring(0, suggestindex).concat(announce).concat(soln)
									.concat(suggestTokenDef.substring(suggestindex + "$AutoSuggestContent".length(),
											suggestTokenDef.length()));
							result = suggestTokenDef;
						}
						logger.log(Level.INFO, "$AutoSuggest result: {0}", result);
					}
				}
			}
			return result;
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"Exception occured while constructing suggestion content for requester acknowledgment mail:: {0}",
					e);
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Fetches the request through the internal GET API as the system user instead of the caller.
	 * Returns null for a null id.
	 */
	public WorkOrder getWorkOrderOnSystemScope(Long woID) throws Exception {
    	if(woID!= null){
			InternalAPICallDetail.CRUDAPICallBuilder builder = (InternalAPICallDetail.CRUDAPICallBuilder) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(
					Entity.getByName("request"),woID).setUserId(ServiceDeskUtil.getInstance().getSystemUser());
			WorkOrder bean = (WorkOrder) builder.buildAndInvoke().getOutputData();
			return bean;
    	}
    	return null;
	}
	
    
}
