package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.servicedesk.sdpapi.v2.executor.resources.ResourceQuestionUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.kbase.util.SuggestUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.servlet.util.RequestSummaryUtil;
import com.adventnet.servicedesk.setup.action.SettingsAction;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.jobscheduler.JobSchedulerStatusEnum;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.NotificationTemplateBean;
import com.calvodex.sdpod.v3api.bean.TransitionBean;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.lifecycle.LifeCycleInstanceData;
import com.calvodex.sdpod.v3api.workflow.lifecycle.RequestLifeCycleExecutor;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleUtil;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.RequestLifeCycleUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.history.util.HistoryUtil;
import com.calvodex.servicedesk.kbase.form.SolutionAssociationForm;
import com.calvodex.servicedesk.kbase.util.SolutionAssociationUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.mailutils.ApprovalMailHandler;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.RequestMailUtil;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.sdpapi.v3.util.admin.ConfigurationsUtil;
import com.calvodex.servicedesk.sdpapi.v3.util.links.LinksAPIUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.setup.util.CSIUtil;
import com.calvodex.servicedesk.survey.util.SurveyUtil;
import com.calvodex.servicedesk.template.request_templates.RequestTemplateAPIHandler;
import com.calvodex.servicedesk.template.request_templates.RequestTemplateForm;
import com.calvodex.servicedesk.template.request_templates.ServiceTemplateForm;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.JSONUtil;
import com.calvodex.servicedesk.utils.SDPBotUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import com.calvodex.servicedesk.utils.TechnicianAvailabilityUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import javax.servlet.http.HttpServletRequest;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class WorkOrderAPIUtil {

	private static WorkOrderAPIUtil workOrderAPIUtil		= null;
    
	private static Logger logger= Logger.getLogger(WorkOrderAPIUtil.class.getName());
	
	private static WorkOrderUtil woUtil	= null;
	
	private HdServiceDeskUtil hdSdUtil					= null;
	
	
	protected static ConcurrentHashMap fafrKeys = new ConcurrentHashMap();
	
	/**
	 * Shared by every caller; it is filled on the first read and handed out as the same map after
	 * that.
	 */
	private static ConcurrentHashMap requestViewClientToAPIKeyMap = new ConcurrentHashMap<>();
	
	public static String[] defaultFields = { "id", "subject", "requester", "on_behalf_of", "editor", "is_editing_completed", "email_ids_to_notify", "created_by", "created_time", "assets", "description", "udf_fields", "attachments","resources"
			, "template", "service_category", "is_service_request", "category", "subcategory", "item", "sla", "service_sla", "first_response_due_by_time", "due_by_time", "responded_time", "resolved_time", "site", "group", "assigned_time", "status", "priority", "mode", "level", "impact", "urgency", "impact_details", "request_type","last_updated_time"
			, "completed_time", "approval_status", "time_elapsed", "technician","is_trashed", "is_overdue", "is_reopened", "is_first_response_overdue","is_fcr","is_shared", "email_to","email_cc", "department", "closure_info", "resolution", "has_attachments", "has_project", "has_problem", "has_request_initiated_change"
			, "has_request_caused_by_change", "has_draft", "has_linked_requests","has_dependency", "linked_to_request", "lifecycle", "has_notes", "has_conversation", "callback_url","has_resolution_attachments", "has_purchase_orders","has_purchase_requests", "service_cost", "total_cost" };
	
	/**
	 * Fixed-size lists from Arrays.asList. add or remove throws UnsupportedOperationException.
	 * Numeric and date fields accept the same six operators.
	 */
	public static final List<String> NUMERIC_SYMBOLS = Arrays.asList("is", "is not", "greater than","lesser than","greater or equal","lesser or equal");
	public static final List<String> DATE_SYMBOLS    = Arrays.asList("is", "is not", "greater than","lesser than","greater or equal","lesser or equal");
	public static final List<String> COLLECTION_SYMBOLS    = Arrays.asList("is", "is not");
	public static final List<String> TEXT_SYMBOLS    = Arrays.asList("is", "is not", "contains", "not contains","starts with", "ends with");
	public static final List<String> BOOLEAN_SYMBOLS = Arrays.asList("is");
	public static final List<String> REFERENCE_SYMBOLS = Arrays.asList("is", "is not", "is empty", "is not empty");
	/**
	 * These two operators are also part of REFERENCE_SYMBOLS.
	 */
	public static final List<String> IS_EMPTY_SYMBOLS = Arrays.asList("is empty", "is not empty");
	/**
	 * Keys whose criteria type is forced to date.
	 */
	public static final List<String> DATE_FIELDS = Arrays.asList("created_time","completed_time","resolved_time","due_by_time","first_response_due_by_time","last_updated_time", "responded_time");
	
	/**
	 * val() returns the stored id: 0 for NOT_CONFIGURED, 1 for ACTIVE, 2 for COMPLETED.
	 */
	public enum EDITOR_EDITING_STATUS{
		
		NOT_CONFIGURED(0),
		ACTIVE(1),
		COMPLETED(2);
		
		private int edtiting_status_id;

		
		EDITOR_EDITING_STATUS(int edtiting_status_id) {
			this.edtiting_status_id = edtiting_status_id;
		}
		
		public int val(){
			return edtiting_status_id;
		}
	}
	
	/**
	 * Internal events recorded against a request, each carrying an i18n key for its description.
	 * The approval status constants share one key and differ only in the second key, which is
	 * returned as the description parameter.
	 */
	public enum INTERNAL_OPERATIONS implements EntityInternalEvent {
		
		DELETE_APPROVAL("request.history.delete.approval.starttimer"),
		
		APPR_STATUS_UPDATE_TO_BE_SENT("approval.status.updated", "sdp.approval.status.tobesent"),

		APPR_STATUS_UPDATE_PENDING_APPROVAL("approval.status.updated", "sdp.purchase.status.pendingapproval"),

		APPR_STATUS_UPDATE_PENDING_CLARIFICATION("approval.status.updated", "api.approval.clarification.status.name"),

		APPR_STATUS_UPDATE_APPROVED("approval.status.updated", "sdp.common.status.approved"),

		APPR_STATUS_UPDATE_REJECTED("approval.status.updated", "sdp.change.approval.rejected"),
		
		SEND_APPROVAL("request.history.send.approval.stoptimer"),
		
		APPROVAL_ACTION("request.history.approval.action.starttimer"),
		
		APPROVAL_DENIAL("request.history.approval.denied"),
		
		AUTO_CLOSE("request.history.auto.close"),
		
		EXTERNAL_ACTION("request.history.external.update"),
		
		ADD_EDITOR("request.history.add.editor"),
		
		EDITING_COMPLETE("request.history.editor.complete"),
		
		MAIL_FETCHING_ADD_REQUEST("request.history.mail.fetching.add"),

		MAIL_FETCHING_UPDATE_REQUEST("request.history.mail.fetching.update"),
		
		REPLY_TO_REQUEST("request.history.requester.reply"),

		ONHOLD_SCHEDULER("request.history.onholdscheduler"),
		
		MERGE_REQUEST("request.history.merge.request"),
		
		SLA_ESCALATION("request.history.sla.escalation"),
		
		PROBLEM_INCIDENT_CLOSE("request.history.problem.close"),
		
		PROBLEM_INCIDENT_COPY_SOLUTION("sdp.problem.closurerule.optfields.CopyResolution"),
		
		TASK_REQUEST_CLOSE("request.history.task.close"),
		
		DC_INTEGRATION("request.history.dc.integration.close"),
		
		;

		private String i18NKeyForOperationDescription = null;

		private String operationDescriptionParam =null;

		

		INTERNAL_OPERATIONS(String i18NKeyForOperationDescription) {
			this.i18NKeyForOperationDescription = i18NKeyForOperationDescription;
		}
		
		INTERNAL_OPERATIONS(String i18NKeyForOperationDescription ,String operationDescriptionParam ) {
			this.i18NKeyForOperationDescription = i18NKeyForOperationDescription;
			this.operationDescriptionParam=operationDescriptionParam;
		}

		@Override
		public String getI18NKeyForOperationDescription() {
			return i18NKeyForOperationDescription;
		}
		
		@Override
		public String getParamsForOperationDescription() {
			return operationDescriptionParam;
		}
		
		@Override
		public String getEntityInternalEventAsString() {
			// The constant name, for example "AUTO_CLOSE".
			return this.toString();
		}
	}
	
	/**
	 * Lazy, synchronized singleton. A class registered with ServiceDeskUtil under
	 * WORKORDERAPI_UTIL is used when present; otherwise this class is built directly.
	 * ServiceDeskUtil.getInstance() runs before that lookup.
	 */
	public static synchronized WorkOrderAPIUtil getInstance() throws Exception {
		if (workOrderAPIUtil == null) {
			ServiceDeskUtil.getInstance();
	
			workOrderAPIUtil = (WorkOrderAPIUtil) ServiceDeskUtil.getUtilClassInstance("WORKORDERAPI_UTIL", null);
			if (workOrderAPIUtil == null) {
				workOrderAPIUtil = new WorkOrderAPIUtil();
			}
		}
		return workOrderAPIUtil;
	}
	
	/**
	 * Protected so a registered subclass can be created. woUtil is static and shared by every
	 * instance, so it is set only once.
	 */
	protected WorkOrderAPIUtil() throws Exception {
		
		if(woUtil == null) {
			woUtil = WorkOrderUtil.getInstance();
		}
		if(hdSdUtil == null) {
			hdSdUtil = HdServiceDeskUtil.getInstance();
		}
	}
	
	public WorkOrderTransientObject getWOTransientObjFromEntityEvent(EntityEvent event) {
		// A null event gives null instead of a transient object.
		return event!=null ? getWOTransientObjFromAPIRequest(event.request) : null;
	}
	
	public WorkOrder getWorkOrderBean(Long workOrderID) throws Exception {
		// Runs a GET on the request entity for this id and casts the returned data to WorkOrder.
		APIRequest newAPIRequest = SDPAPIUtil.invokeAPICall("request", workOrderID, EntityOperation.GET, null, null, false, null);
		return (WorkOrder)newAPIRequest.er.getData();
	}
	
	
	/**
	 * For a bulk update or delete on the request entity, each entity id in the batch gets its own
	 * transient object, kept in a map stored on the request. Every other call shares one object
	 * per request. Returns null only when apiRequest is null.
	 */
	public WorkOrderTransientObject getWOTransientObjFromAPIRequest(APIRequest apiRequest) {
		
		WorkOrderTransientObject woTransientObj = null;
		
		if(apiRequest!=null) {
			if(apiRequest.isBulkOperation() && apiRequest.operation!=EntityOperation.ADD && Entity.getByName("request").equals(apiRequest.entity)) {
				HashMap<Long,WorkOrderTransientObject> woId_woTransient_Map = (HashMap<Long,WorkOrderTransientObject>) apiRequest.getTransientValue("WORKORDER_TRANSIENT_OBJECT_MAP");
				if(woId_woTransient_Map==null) {
					woId_woTransient_Map = new HashMap<Long,WorkOrderTransientObject>();
					apiRequest.setTransientValue("WORKORDER_TRANSIENT_OBJECT_MAP", woId_woTransient_Map);
				}
				
				// Create the object only if the id is absent, so repeated calls for the same id
				// during one bulk request get the same object back.
				if(!woId_woTransient_Map.containsKey(apiRequest.inputData.getCurrentEntityID())) {
					woTransientObj = new WorkOrderTransientObject();
					woId_woTransient_Map.put(apiRequest.inputData.getCurrentEntityID(), woTransientObj);
				}	
				woTransientObj = woId_woTransient_Map.get(apiRequest.inputData.getCurrentEntityID());
			}
			
			else {
				woTransientObj = (WorkOrderTransientObject) apiRequest.getTransientValue("WORKORDER_TRANSIENT_OBJECT");
				if(woTransientObj==null) {
					woTransientObj = new WorkOrderTransientObject();
					apiRequest.setTransientValue("WORKORDER_TRANSIENT_OBJECT", woTransientObj);
				}
			}	
		}
		return woTransientObj;
	}
	
	public void addSuccessMessageToResponse(String i18nKey) {
		addMessageToResponse(MessageType.SUCCESS, i18nKey, null);
	}
	
	public void addSuccessMessageToResponse(String i18nKey, Object[] params) {
		addMessageToResponse(MessageType.SUCCESS, i18nKey, params);
	}
	
	public void addFailureMessageToResponse(String i18nKey) {
		addMessageToResponse(MessageType.FAILED, i18nKey, null);
	}
	
	public void addFailureMessageToResponse(String i18nKey, Object[] params) {
		addMessageToResponse(MessageType.FAILED, i18nKey, params);
	}
	
	public void addWarningMessageToResponse(String i18nKey, Object[] params) {
		addMessageToResponse(MessageType.WARNING, i18nKey, params);
	}
	
	public void addWarningMessageToResponse(String i18nKey) {
		addMessageToResponse(MessageType.WARNING, i18nKey, null);
	}
	
	public void addInfoMessageToResponse(String i18nKey, Object[] params) {
		addMessageToResponse(MessageType.INFO, i18nKey, params);
	}
	
	public void addInfoMessageToResponse(String i18nKey) {
		addMessageToResponse(MessageType.INFO, i18nKey, null);
	}
	
	/**
	 * Messages go to the transient object of the request in APIContext. A null key adds nothing,
	 * and null params use the overload without parameters.
	 */
	public void addMessageToResponse(MessageType messageType, String i18nKey, Object[] params){
		if(i18nKey!=null) {
			EntityMessages em = this.getWOTransientObjFromAPIRequest(APIContext.getAPIRequest()).getResponseMessage();
			if(em!=null) {
				if(params!=null) {
					em.addLocalizedMesasge(messageType, i18nKey, params);
				}
				else {
					em.addLocalizedMesasge(messageType, i18nKey);
				}
			}
		}
	}
	
	public void logWarningMessage(Object callingObject, String logMessage) {
		// getCanonicalName returns null for anonymous and local classes, so such callers are
		// logged without an invocation class.
		String callingClassName = callingObject!=null ? callingObject.getClass().getCanonicalName() : null;
		logMessage(callingClassName, null , Level.WARNING, logMessage);
	}
	
	public void logSevereMessage(Object callingObject, String logMessage) {
		String callingClassName = callingObject!=null ? callingObject.getClass().getCanonicalName() : null;
		logMessage(callingClassName, null,Level.SEVERE, logMessage);
	}
	
	public void logInfoMessage(Object callingObject, String logMessage) {
		String callingClassName = callingObject!=null ? callingObject.getClass().getCanonicalName() : null;
		logMessage(callingClassName, null,Level.INFO, logMessage);
	}
	
	public void logFineMessage(Object callingObject, String logMessage) {
		String callingClassName = callingObject!=null ? callingObject.getClass().getCanonicalName() : null;
		logMessage(callingClassName, null,Level.FINE,  logMessage);
	}
	
	/**
	 * Needs an APIRequest in APIContext, since entity, operation and user id are read from it. A
	 * null message logs nothing and a null level falls back to FINE. For example, with entity
	 * request, operation GET, id 12, user 3 and message done, the output is "Module :  request
	 * .Operation : GET. WorkOrder Id : 12. User Id : 3. Message : done".
	 */
	public void logMessage(String callingClassName, Long woID, Level loggerLevel, String logMessage) {
		if(logMessage!=null) {
			loggerLevel =  loggerLevel==null ? Level.FINE : loggerLevel;
			
			APIRequest apiRequest = APIContext.getAPIRequest();
			String entityName=apiRequest.entity.getName();
			String name="WorkOrder";
			// Attachment requests are labelled "Attachment Id" instead of "WorkOrder Id".
			if("attachment".equals(apiRequest.entity.getName())){ //No I18n
				
				name="Attachment";
			}
			
			// An explicit woID takes precedence, otherwise the current request's entity id is
			// used. The id part is left out when both are null.
			woID = woID!=null ? woID : apiRequest.entityId;

			StringBuilder messageBuilder = new StringBuilder();
			messageBuilder.append("Module :  ");
			messageBuilder.append(entityName +" .");  //No i18N
			
			EntityOperation operation = apiRequest.operation;
			messageBuilder.append("Operation : ").append(operation.name()).append(". ");
			
			if(woID!=null) {
				messageBuilder.append(name).append(" Id : ").append(woID).append(". ");
			}
			Long loggedInUserID = apiRequest.userId;
			messageBuilder.append("User Id : ").append(loggedInUserID).append(". ");
			messageBuilder.append("Message : ").append(logMessage);
			if(callingClassName!=null) {
				messageBuilder.append(" | Invocation Class : ").append(callingClassName);
			}
			logger.log(loggerLevel, messageBuilder.toString());	
		}
	}
	
	/**
	 * Returns a new list on each call, so callers may change it. "view" adds read-only timing, SLA
	 * and closure fields. "add" and "update" add service_approvers. Any other value, including
	 * null, gets only the base list.
	 */
	public static ArrayList getAllKeysForTemplateFields(String operationType) {
        ArrayList otherFields = new ArrayList(); 
        otherFields.add("status");
        otherFields.add("priority");
        otherFields.add("level");
        otherFields.add("mode");
        otherFields.add("technician");
        otherFields.add("group");
        otherFields.add("category");
        otherFields.add("subcategory");
        otherFields.add("item");
        otherFields.add("description");
        otherFields.add("subject");
        otherFields.add("email_ids_to_notify");
        otherFields.add("request_type");
        otherFields.add("site");
        otherFields.add("impact");
        otherFields.add("impact_details");
        otherFields.add("urgency");
        otherFields.add("service_category");
        otherFields.add("service_sla");
        otherFields.add("editor");
        otherFields.add("resolution");
        otherFields.add("assets");
		// product is included only under an SCP license.
		if(ServiceDeskUtil.isSCPLicense()){
			otherFields.add("product"); //No i18N
		}
        otherFields.add("space");
        if ("view".equals(operationType)) {
        otherFields.add("created_by");
        otherFields.add("department");
        otherFields.add("sla");
        otherFields.add("template");
        otherFields.add("created_time");
        otherFields.add("responded_time");
        otherFields.add("due_by_time");
        otherFields.add("resolved_time");
        otherFields.add("completed_time");
        otherFields.add("time_elapsed");
        otherFields.add("total_unassigned_time");
        otherFields.add("age_after_violation");
        otherFields.add("onhold_time");
        otherFields.add("sla_violated_group");
        otherFields.add("sla_violated_technician");
        otherFields.add("fr_sla_violated_group");
        otherFields.add("fr_sla_violated_technician");
        otherFields.add("first_response_due_by_time");
        otherFields.add("closure_code");
        otherFields.add("closure_comments");
        otherFields.add("last_updated_time");
        }
        else if("add".equals(operationType) || "update".equals(operationType)) {
            otherFields.add("service_approvers");
        }
        return otherFields;
    }
	
	 public static ArrayList<String> getExtraFieldsSupportedForGetAll() {
	        ArrayList otherFields = new ArrayList();
	        otherFields.add("notification_status");
	        otherFields.add("unreplied_count");
	        otherFields.add("last_updated_time");
	        otherFields.add("assigned_time");
	        otherFields.add("is_fcr");
	        otherFields.add("is_shared");
	        otherFields.add("is_first_response_overdue");
	        otherFields.add("has_attachments");
	        otherFields.add("is_reopened");
	        otherFields.add("is_read");
	        otherFields.add("request_type");
	        otherFields.add("urgency");
	        otherFields.add("impact");
	        otherFields.add("approval_status");
	        otherFields.add("level");
	        otherFields.add("status");
	        otherFields.add("technician");
	        otherFields.add("category");
	        otherFields.add("subcategory");
	        otherFields.add("item");
	        otherFields.add("responded_time");
	        otherFields.add("completed_time");
	        otherFields.add("time_elapsed");
	        otherFields.add("total_unassigned_time");
	        otherFields.add("age_after_violation");
	        otherFields.add("onhold_time");
	        otherFields.add("sla_violated_group");
	        otherFields.add("sla_violated_technician");
	        otherFields.add("fr_sla_violated_group");
	        otherFields.add("fr_sla_violated_technician");
	        otherFields.add("first_response_due_by_time");
	        otherFields.add("resolved_time");
	        otherFields.add("mode");
	        otherFields.add("sla");
	        otherFields.add("department");
	        otherFields.add("service_category");
	        otherFields.add("on_behalf_of");
	        otherFields.add("has_project");
	        otherFields.add("has_problem");
	        otherFields.add("has_request_initiated_change");
	        otherFields.add("has_request_caused_by_change");
	        otherFields.add("has_purchase_orders");
	        otherFields.add("has_draft");
	        otherFields.add("has_linked_requests");
	        otherFields.add("has_dependency");
	        otherFields.add("has_notes");
	        otherFields.add("linked_to_request");
	        otherFields.add("total_cost");
	        otherFields.add("onhold_scheduler");
	        otherFields.add("editor");
	        otherFields.add("editing_status");
	        otherFields.add("is_editing_completed");
	        otherFields.add("scheduled_start_time");
	        otherFields.add("scheduled_end_time");
	        otherFields.add("lifecycle");
	        otherFields.add("association_project");
	        otherFields.add("response_time_elapsed");
	        otherFields.add("dependency_status");
	        otherFields.add("closure_info");
	        otherFields.add("technician_timer");
	        otherFields.add("ola_status");
	        otherFields.add("is_current_ola_violated");
	        otherFields.add("ola_due_by_time");
	        otherFields.add("impact_details");
	        otherFields.add("udf_fields");
	        otherFields.add("description");
            otherFields.add("is_pending_status");
	        otherFields.add("is_reopened");
	        otherFields.add("resolution");
	        otherFields.add("closure_code");
	        otherFields.add("is_vipuser");
	        otherFields.add("is_shared");
	        otherFields.add("update_reason");
	        otherFields.add("reason_for_cancel");
	        otherFields.add("closure_comments");
	        otherFields.add("user_udf_fields");
	        otherFields.add("is_active_request");
	        otherFields.add("ola_group");    
	        otherFields.add("ola_group_violation");
	        otherFields.add("maintenance");
			try
			{
				// The billing fields are added only for MSP or SCP setups where the user may view
				// the associated billing contract. If that check throws, the stack trace is
				// printed and the list is returned without them.
				if(ServiceDeskUtil.isMSPOrSCP() && MSPFactory.getMSPDeskUtil().hasPermissionToViewAssociatedBillingContract()){
					otherFields.add("billing_status");
					otherFields.add("is_active_contract");
					otherFields.add("is_contract_consumed");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return otherFields;
	    }     
	 
	public ArrayList<String> getDefaultListViewFieldNames() {
		ArrayList<String> defaultFields = new ArrayList<>();
		// Field names come from the entity of the current request in APIContext, in the order
		// EntityFields returns them.
		List<Field> defaultListViewFields = EntityFields.getDefaultFieldsForListView(APIContext.getAPIRequest().entity);
		for (Field f : defaultListViewFields) {
			defaultFields.add(f.getName());
		}
		return defaultFields;
	}

	/**
	 * Builds a JSON object keyed "res_" plus each catalog resource UID of the template. For UID 42
	 * the key is "res_42". Scheduled requests read the template and the selected resources from
	 * the SWorkOrder tables instead of the WorkOrder ones.
	 */
	public JSONObject getResources(DataObject personalityDO, boolean isScheduleRequest) throws Exception {
        
        Long templateId;
        if(!isScheduleRequest){
            templateId = ( (Long) personalityDO.getFirstValue("WorkOrder", "TEMPLATEID"));    
        }
        else{
            templateId = ((Long) personalityDO.getFirstValue("SWorkOrder", "TEMPLATEID"));
        }
        
        //Getting Details of selected resources
        Hashtable selectedResources = new Hashtable();
        JSONObject resourcesJSONObj = new JSONObject();
        if(!isScheduleRequest){
            if(personalityDO.containsTable("WO_Resources")) {
                Iterator it = personalityDO.getRows("WO_Resources");
                while(it.hasNext()) {
                    Row r = (Row) it.next();
                    // For normal requests only rows marked REQUESTED count as selected. For
                    // scheduled requests every SWO_Resources row does.
                    if(r.get("REQUESTED").equals(true)){
                        Long resourceId = (Long) r.get("RESOURCEID");
                        selectedResources.put(resourceId , r.get("UID"));
                    }
                }
            }
        }
        else{
            if(personalityDO.containsTable("SWO_Resources")) {
                Iterator it = personalityDO.getRows("SWO_Resources");
                while(it.hasNext()){
                    Row r = (Row) it.next() ;
                    Long resourceId = (Long) r.get("RESOURCEID");
                    selectedResources.put(resourceId , r.get("UID"));
                }
            }
        }
        DataObject crDO = ResourceQuestionUtil.getInstance().getCataLogResourcesQuestionsDO(templateId, true);
        if(crDO.containsTable("CatalogResource")) {
            Iterator iter = crDO.getRows("CatalogResource");
            while (iter.hasNext()) {
                Row resRow = (Row) iter.next();
                Long resid = (Long) resRow.get("UID");
                String resourceName = "res_" + resid;
                Boolean fixed = (Boolean) resRow.get("FIXED");
                JSONObject resourceQuestionJSON = getResourceQuestions(resid, personalityDO, selectedResources, isScheduleRequest);  
                resourcesJSONObj.put(resourceName, resourceQuestionJSON);
            }
        }
        return resourcesJSONObj;
    }

	/**
	 * Joins the non-blank entries of array in first-seen order, dropping repeats. For example,
	 * ["a","b","a"," "] with "," gives "a,b". A null or empty array gives "". Matching uses the
	 * untrimmed text, so "a" and " a" are both kept. A JSON null entry becomes the text "null".
	 */
	public String removeDuplicatesAndGetString(JSONArray array, String delimiter) throws Exception {
		String returnString = "";
		HashSet set = new HashSet();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				String value = array.get(i).toString();
				if (!value.trim().equals(""))
				{
					if (!set.contains(value)) {
						// the first value kept starts the string, later ones are joined with the delimiter
						if (set.isEmpty()) {
							returnString = value;
						} else {
							returnString += delimiter + value;
						}
						set.add(value);
					}
				}
			}
		}
		return returnString;
	}

	
	/**
	 * Keeps the first element for each "id" and removes later ones. Elements that are not objects,
	 * or that have no "id", are always kept.
	 */
	public void removeDuplicatesFromArray(JSONArray array) throws Exception 
	{
		ArrayList<Long> idList= new ArrayList<Long>();
		if(array == null)
		{
			return;
		}
		ArrayList<Integer> removeIndices  = new ArrayList<>();
		for(int i=0; i < array.length(); i++)
		{
			Object obj = array.get(i);
			if(obj instanceof JSONObject) 
			{
				JSONObject jsonObj = (JSONObject)obj;
				if(jsonObj.has("id"))
				{
					if(idList.contains(jsonObj.getLong("id")))
					{
						removeIndices.add(i);
					}
					else 
					{
						idList.add(jsonObj.getLong("id"));
					}
				}
			}
			
		}
		// Removes from the highest index down, so earlier removals do not shift the positions
		// still waiting to be removed.
		for(int i=removeIndices.size()-1; i>=0;i--)
		{
			array.remove(removeIndices.get(i));
		}

	}

	
	/**
	 * Builds a flat list where each question adds a "resourceId:questionId" marker followed by
	 * zero or more answer values. Example: ["5:12", "7", "5:13", "null"]. The literal "null" marks
	 * a cleared answer. When adding, empty answers are simply left out, except for text questions.
	 */
	public String[] getResourceInfo(JSONObject requestJSON,boolean isADD, Long templateId)  throws Exception{
		
		ArrayList<String> resourceInfo = new ArrayList<String>();
		
		try {
			
			if (requestJSON.has("resources") && !requestJSON.isNull("resources")) {

				JSONObject inputResourceDetObj = requestJSON.getJSONObject("resources");

				for (Iterator resItr = inputResourceDetObj.keys(); resItr.hasNext();) {

					String key = resItr.next().toString();
					
					// keys end with "_<id>"; the answer type sits between the first and last underscore
					String resourceId= key.substring(key.lastIndexOf("_") + 1);

					JSONObject reqResourceObj = inputResourceDetObj.getJSONObject(key);

					for (Iterator quesItr = reqResourceObj.keys(); quesItr.hasNext();) {
						String quesKey = quesItr.next().toString();
						
						String questionId= quesKey.substring(quesKey.lastIndexOf("_") + 1); 
						
						ServiceCatalogUtil.OPTIONTYPE optionType= ServiceCatalogUtil.getInstance().getQuestionReferenceType(Long.valueOf(questionId));
						
						String optionKey = "id";
						
						// Manual questions carry their answer under "name" rather than "id".
						if(optionType == ServiceCatalogUtil.OPTIONTYPE.MANUAL) {
							optionKey = "name";
						}
						
						resourceInfo.add(resourceId.concat(":").concat(questionId));

						Object answer = reqResourceObj.get(quesKey);

						// The answer type is the part of the question key between its first and
						// last underscore, so the key needs at least two underscores. For
						// "ques_select_12" this gives "select" and question id "12"; with one
						// underscore the substring bounds cross and this throws.
						String answerType = quesKey.substring(quesKey.indexOf("_") + 1, quesKey.lastIndexOf("_"));
						
						if(JSONObject.NULL.equals(answer)){
							if("text".equals(answerType)){
								resourceInfo.add("null");
							}else {
								if(!isADD) {
									resourceInfo.add("null");
								}
							}
						}else {
							if (answer instanceof JSONObject) {
								
								JSONObject answerObj = (JSONObject)answer;
								
							   if(answerObj.has(optionKey)){
								   resourceInfo.add(answerObj.get(optionKey).toString());
							   }else if(answerObj.has("value")) {
								   // An empty or null "value" counts as no answer. It is recorded
								   // as "null" only on edit.
								   if(!"".equals(answerObj.optString("value")) && !answerObj.isNull("value")) { 
								   		resourceInfo.add(answerObj.get("value").toString());
								    }
								    else 
								    {
								    	if(!isADD) {
											resourceInfo.add("null");
										}
								    }
							  }		
							
							}else if(answer instanceof JSONArray){
								
								JSONArray ansArr = (JSONArray) answer;
								// On edit, an empty array clears the answer. When adding, it
								// contributes nothing. Array elements must be objects, and
								// elements without the option key are skipped.
								if (!isADD && ansArr.length() == 0) 
								{
									resourceInfo.add("null");
								}
								else 
								{
									for(int i=0; i<ansArr.length();i++) 
									{
										JSONObject answerObj = ansArr.getJSONObject(i);
										
										if(answerObj.has(optionKey)){
											resourceInfo.add(answerObj.get(optionKey).toString());
										}
									}
								}
							}
						}
						
						
					}
				}
			}
			
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Error occurred while converting resourceInfo json");
			ex.printStackTrace();
			throw ex;
		}
		
		logger.log(Level.INFO, "resource Info : {0}", resourceInfo);
		return resourceInfo.toArray(new String[resourceInfo.size()]);
	}

	
	public void processStatusRelatedNotifications(WorkOrder woBean,EntityEvent event) throws Exception  {
		logger.log(Level.FINE, "Inside processStatusRelatedNotifications method");

		Long newStatusID = woBean.getStatusID();

		Long oldStatusID = null;
		
		Boolean closeWithoutNotif = isCloseWithoutNotifEnabled(woBean);
		
		WorkOrderTransientObject woTransObj = getWOTransientObjFromEntityEvent(event);
		EntityOperation currentOperationType = event.request.operation;
		if (currentOperationType == EntityOperation.UPDATE)
		{
		 oldStatusID = woTransObj.getOldWOBean().getStatusID();
		}

		// The BCC flag is stored before the checks below, because CC notifications are skipped
		// when it is set.
		woTransObj.setBccMail(MailAPI.getInstance().isBccMail(woBean.getId()));

		// Notifications go out only on add, or on update when the status actually changed. For any
		// other operation the old status stays null and nothing is sent.
		if (newStatusID != null && (currentOperationType == EntityOperation.ADD || (oldStatusID != null && !(oldStatusID.equals(newStatusID))))) {

			if (hdSdUtil.getStatusID("Resolved").equals(newStatusID)) {
				sendNotificationUsingAPI(null, null, woBean.getId(), woBean.getRequesterID(), "RequestResolved", woBean);
				if (woBean.getReferEntityID("on_behalf_of") != null) {
					sendNotificationUsingAPI(null, null, woBean.getId(), woBean.getReferEntityID("on_behalf_of"),
							"RequestResolved", woBean);
				}
				if (!woTransObj.isBccMail()) {
					sendNotificationUsingAPI(null, null, woBean.getId(), woBean.getRequesterID(), "EmailCCUsers_ReqResolved", woBean);
				}
			} else if (!newStatusID.equals(hdSdUtil.getStatusID("Cancelled")) && !hdSdUtil.getIsPending(newStatusID)) {// new status is neither cancelled nor a pending status
				if (!ServiceDeskUtil.isSCPLicense() || !closeWithoutNotif) {
					sendNotificationUsingAPI(null, null, woBean.getId(), woBean.getRequesterID(), "RequesterInfo",woBean);
					if (woBean.getReferEntityID("on_behalf_of") != null) {
						sendNotificationUsingAPI(null, null, woBean.getId(), woBean.getReferEntityID("on_behalf_of"), "RequesterInfo", woBean);
					}                                                                  
					if (!woTransObj.isBccMail()) {
						sendNotificationUsingAPI(null, null, woBean.getId(), woBean.getRequesterID(), "EmailCCUsers_ReqClosed", woBean);
					}

					sendNotificationUsingAPI(null, null, woBean.getId(), null, "RequestCloseTechNotify", woBean);
				} if (ServiceDeskUtil.isSCPLicense() && !closeWithoutNotif) { // sending Notification to Sales Rep
					woUtil.notifySalesRep(woBean.getId(), "SalesRepInfo");
				}

				if (hdSdUtil.getStatusID("Closed").equals(newStatusID)) {
					// The survey is always sent outside MSP/SCP. Under MSP/SCP it needs the Survey
					// module, and under SCP it also needs close-without-notification to be off.
					if (!ServiceDeskUtil.isMSPOrSCP()
							||
							((ServiceDeskUtil.getInstance().isModuleEnabled("Survey") && (!ServiceDeskUtil.isSCPLicense() ||
									!closeWithoutNotif)))) {
						SurveyUtil.getInstance().sendTicketSurvey(woBean.getId(), woBean.getRequesterID());
						if (woBean.getReferEntityID("on_behalf_of") != null) {
							SurveyUtil.getInstance().sendTicketSurvey(woBean.getId(), woBean.getReferEntityID("on_behalf_of"));
						}
					}
					if (woBean.getCallBackURL() != null) {
						woUtil.invokeCallbackURL(woBean.getId().toString(), woBean.getCallBackURL());
					}
				}
			}
		}
	}

	
	public String getOperationType() {
		String operationType="view";
		
		// Any operation other than add or update maps to "view".
		if(EntityOperation.ADD == APIContext.getAPIRequest().operation) {
			operationType="add";
		}else if(EntityOperation.UPDATE == APIContext.getAPIRequest().operation) {
			operationType="edit";
		}
		
		return operationType;
	}

	
	/**
	 * The first asset becomes the primary one. If that element is not an object, the primary is
	 * left unchanged. A null or empty asset list clears any existing primary.
	 */
	public void setPrimaryCIForRequest(WorkOrder woNewBean) throws Exception{
		JSONArray assets = woNewBean.getAssets();

		if(assets!= null && assets.length() > 0) {
			JSONObject firstAssetJSON = assets.optJSONObject(0);
			if(firstAssetJSON != null){
				woNewBean.setPrimaryAsset(firstAssetJSON);
			}
		}
		else {
			if(woNewBean.getPrimaryAsset() != null){
				woNewBean.setPrimaryAsset(null);
			}
		}
	}

	
	protected void handleAttachments(Long woID, EntityEvent event,WorkOrderTransientObject woTransObj) throws Exception {
		
		Long attCreator = APIContext.getLoggedInUserId();
		boolean fromMoveTicket = woTransObj.getForMoveTicket();
		// For a moved ticket, the attachments listed in the transient object are copied by id to
		// the new ticket. A failed copy is only logged, and the history processing below still
		// runs.
		if(fromMoveTicket) {
			JSONArray attachmentDetails = woTransObj.getAttachmentDetails();
			ArrayList<Long> attachmentIds = new ArrayList<Long>();
			int attachSize = attachmentDetails != null ? attachmentDetails.length() : 0 ;
			for(int i=0; i<attachSize; i++){
				JSONObject attachData = attachmentDetails.optJSONObject(i);
				attachmentIds.add(attachData.getLong("id"));
			}
			if(attachmentIds.size() > 0){
				NavigationInfo navigationInfo =SDPAPIUtil.getNavigationInfo(event.getEntity().getPath()+"/"+woID);
				logger.log(Level.INFO, "Copying attachment from parent to newly moved ticket started");
				APIResult copyAttachments=AttachmentUtil.getInstance().handleAttachments(attachmentIds, navigationInfo, event.getEntity(), woID,attCreator,"attachments"); 		 
				if(copyAttachments.er.getFinalStatus() == MessageType.FAILED) {
					logger.log(Level.SEVERE,"Exception while copying attachments from parent to newly moved ticket{0}", copyAttachments.er.getResultJSON(EntityOperation.ADD).get("response_status"));
				}
				else {
					logger.log(Level.INFO, "Copying attachment from parent to newly moved ticket completed");
				}
			}
		}
		EventType eventType = event.getType();
		WorkOrder  newBean = (WorkOrder)event.new_beanobj;
		WorkOrder  oldBean = (WorkOrder)event.old_ro_beanobj;
		
		JSONArray oldAttachments = null;
		JSONArray newAttachments = null;
		
		if(oldBean!=null && oldBean.has("attachments")) {
			oldAttachments = oldBean.getAttachments();
		}
		
		if(newBean!=null && newBean.has("attachments")) {
			newAttachments = newBean.getAttachments();
		}
		
		DataObject historyObj = DataAccessUtil.getInstance().constructDataObject();
        
		JSONArray addedAttachments = null;
		JSONArray deletedAttachments = null;

		// If only the old list exists, every attachment counts as deleted. If only the new list
		// exists, every one counts as added. Otherwise the two lists are compared by "id".
		if(oldAttachments!=null && newAttachments==null) {
			deletedAttachments = oldAttachments;
			
		}else if(oldAttachments==null && newAttachments!=null) {
			addedAttachments = newAttachments;
		}else {
			HashMap diffAttachments = getAddedAndDeletedAttachmentsForHistory(oldAttachments, newAttachments,"id");
			deletedAttachments = (JSONArray) diffAttachments.get("deleted");
			addedAttachments = (JSONArray) diffAttachments.get("added");
		}
		
		Long userID=HdServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		if(addedAttachments!=null && addedAttachments.length() >0) {
			addAttachmentHistory(historyObj, addedAttachments, userID, woID, "ATT_ADD", "ATTACHMENT",woTransObj);
		}
		
		if(deletedAttachments!=null && deletedAttachments.length() >0) {
			addAttachmentHistory(historyObj, deletedAttachments, userID, woID, "ATT_DELETE", "ATTACHMENT",woTransObj);
		}
		
		// Resolution attachments are compared only on update, and this step needs both the old and
		// the new bean to be present.
		if(EventType.UPDATE.equals(eventType)) {
			
			addedAttachments = null;
			deletedAttachments = null;
			JSONArray oldResolutionAttachment = null;
			JSONArray newResolutionAttachment = null;
			JSONObject resolObjOld = oldBean.optJSONObject("resolution");
			if(resolObjOld!=null && resolObjOld.has("resolution_attachments")) {
				oldResolutionAttachment = oldBean.getResolutionAttachments();
			}
			
			newBean.optJSONObject("resolution");
			newResolutionAttachment = newBean.getResolutionAttachments();
			
			
			if(oldResolutionAttachment!=null && newResolutionAttachment==null) {
				deletedAttachments = oldResolutionAttachment;
				
			}else if(oldResolutionAttachment==null && newResolutionAttachment!=null) {
				addedAttachments = newResolutionAttachment;
			}else {
				HashMap diffAttachments = getAddedAndDeletedAttachmentsForHistory(oldResolutionAttachment, newResolutionAttachment,"id");
				deletedAttachments = (JSONArray) diffAttachments.get("deleted");
				addedAttachments = (JSONArray) diffAttachments.get("added");
			}
			if(addedAttachments!=null && addedAttachments.length() >0) {
				addAttachmentHistory(historyObj, addedAttachments, userID, woID, "ATT_ADD", "WORESOLUTIONATTACHMENT",woTransObj);
			}
			
			if(deletedAttachments!=null && deletedAttachments.length() >0) {
				addAttachmentHistory(historyObj, deletedAttachments, userID, woID, "ATT_DELETE", "WORESOLUTIONATTACHMENT",woTransObj);
			}
			// The HASATTACHMENT flag is written false only when the request has no attachments and
			// resolution attachments appear where there were none before.
			if(!newBean.getHasAttachments() && !oldBean.getHasResolutionAttachments() && newBean.getHasResolutionAttachments()) {
				
				UpdateQueryImpl updtQueryImpl = new UpdateQueryImpl("WorkOrderStates");
				updtQueryImpl.setCriteria(new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, 0));
				updtQueryImpl.setUpdateColumn("HASATTACHMENT", false);
				ResourcesUtil.getInstance().update(updtQueryImpl);
			}
		}
		// All history rows for this event are written in a single add, and only if at least one
		// row was collected.
		if(!historyObj.isEmpty()) {
			ResourcesUtil.getInstance().add(historyObj);
		}
		
		
		 
	}

	
	public HashMap getAddedAndDeletedAttachmentsForHistory(JSONArray oldAttachments,JSONArray newAttachments,String comparisonKey) throws Exception{
		
		HashMap<String,JSONArray> diffObjects = JSONUtil.getInstance().findDiffJSONArray(oldAttachments,newAttachments,comparisonKey,true);
		return diffObjects;
		
	}

	/**
	 * Each named attachment adds a history row and a diff row tied to it by HISTORYID. The diff
	 * row has an empty previous value and the attachment name as the current value. Entries
	 * without a name are skipped. An exception is only logged, so any rows already added stay in
	 * historyObj.
	 */
	public void addAttachmentHistory(DataObject historyObj,JSONArray attachments, Long userID, Long workOrderID, String operation, String module,WorkOrderTransientObject woTransObj) {
			
		if(woTransObj.getSkipAttachmentHistory()) {
			return;
		}
		try {
			
			for(int i=0; i<attachments.length(); i++){
				
				JSONObject attchObj = attachments.optJSONObject(i);
				
				if(attchObj!=null && attchObj.has("name")){
					String attachmentName = attchObj.optString("name");
					Row historyRow = WorkOrderUtil.getInstance().createHistoryRow(workOrderID, userID, operation);
					historyObj.addRow(historyRow);
					historyObj.addRow(WorkOrderUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), module, "", attachmentName));
				}
			
			}
			
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while adding request attachment history{0}", e);
		}
	}

		
		
	/**
	 * Returns true only when the logged-in user is the editor and the editing status is ACTIVE. A
	 * null editor or a null user id gives false.
	 */
	public boolean isActiveEditor(Long editorID, int editingStatus, Long loggedInUserID) throws Exception {
		if (editorID != null) {
			if (editorID.equals(loggedInUserID)
					&& editingStatus == EDITOR_EDITING_STATUS.ACTIVE.val()) {
				return true;
			}
		}
		return false;
	}

	
	/**
	 * A DataObject without a WorkOrderStates row means there is no active editor.
	 */
	public boolean isActiveEditor(DataObject woDO, Long loggedInUserID) throws Exception{
		
		Boolean isActiveEditor = false;
		if(woDO.containsTable("WorkOrderStates")){
			Row woStatesRow = woDO.getRow("WorkOrderStates");
			Long editorID = (Long)woStatesRow.get("EDITORID");
			int editingStatus = (Integer)woStatesRow.get("EDITING_STATUS");
			isActiveEditor = isActiveEditor(editorID, editingStatus, loggedInUserID);
		}
		
		return isActiveEditor;
	}

	
	
	protected Row createWOHistoryRow(Object woID, Long userId, String operation, Long operationTime, String description) throws Exception{
        
        Row historyRow = new Row("WorkOrderHistory");
        historyRow.set("WORKORDERID", woID);
        historyRow.set("OPERATIONOWNERID", userId);
        historyRow.set("OPERATIONTIME", operationTime);
        historyRow.set("OPERATION",operation);
        historyRow.set("DESCRIPTION",description);
        return historyRow;

    }

    
    protected Row createWOHistoryDiffRow(Object historyId, String columnName, String prevValue, String currentValue) throws Exception{
        
        Row historyDiffRow = new Row("WorkOrderHistoryDiff");
        historyDiffRow.set("HISTORYID",historyId);
        historyDiffRow.set("COLUMNNAME",columnName);
        historyDiffRow.set("PREV_VALUE",prevValue);
        historyDiffRow.set("CURRENT_VALUE",currentValue);
       
        return historyDiffRow;
    }

    
    /**
     * The template-to-site rows for all templates are cached under one cache name and loaded from
     * the database only when the cache is empty. An unknown template, or any other error, is
     * swallowed and returns null.
     */
    public Long getTemplateSite(Long templateId) throws Exception{
    	Long returnSiteId = null;
    	try {
    	DataObject tempDO = null;
        ArrayList requestTemplateDefaultValuesTables = new ArrayList();
        requestTemplateDefaultValuesTables.add("RequestTemplate_Fields");
        String cacheName = "REQUEST_TEMPLATE_DEFAULT_VALUES_DETAILS";
        tempDO = (DataObject) CacheManager.getCacheRepository().getFromCache(cacheName, requestTemplateDefaultValuesTables, true);
        if(tempDO==null || tempDO.isEmpty() || !tempDO.containsTable("RequestTemplate_Fields")){
        	SelectQuery reqTempSql = new SelectQueryImpl(Table.getTable("RequestTemplate_Fields"));
            reqTempSql.addSelectColumn(Column.getColumn("RequestTemplate_Fields", "TEMPLATEID"));
            reqTempSql.addSelectColumn(Column.getColumn("RequestTemplate_Fields", "SITEID"));
            tempDO = DataAccessUtil.getInstance().get(reqTempSql);
            CacheManager.getCacheRepository().addToCache(cacheName, tempDO, requestTemplateDefaultValuesTables);
        }
        Row rtfRow =  tempDO.getRow("RequestTemplate_Fields", new Criteria(Column.getColumn("RequestTemplate_Fields", "TEMPLATEID")
				,templateId,0));
        returnSiteId = (Long) rtfRow.get("SITEID");
    	
    	 } catch (Exception e) {
         e.printStackTrace();
     }
    	return returnSiteId;
    }

    
    /**
     * This is not cached. It returns an empty map when the template has no row, and individual
     * values may be null.
     */
    public Map getTemplateSiteGroupTech(Long templateId) throws Exception{
    	Map<String,Long> templateSGMap = new HashMap<>();
    	SelectQuery rtSQL = new SelectQueryImpl(Table.getTable("RequestTemplate_Fields"));
        rtSQL.addSelectColumn(Column.getColumn("RequestTemplate_Fields", "TEMPLATEID"));
        rtSQL.addSelectColumn(Column.getColumn("RequestTemplate_Fields", "SITEID"));
        rtSQL.addSelectColumn(Column.getColumn("RequestTemplate_Fields", "GROUPID"));
        rtSQL.addSelectColumn(Column.getColumn("RequestTemplate_Fields", "TECHNICIANID"));
        rtSQL.setCriteria(new Criteria(Column.getColumn("RequestTemplate_Fields", "TEMPLATEID"), templateId, 0));
        DataObject rtDO = DataAccessUtil.getInstance().get(rtSQL);
        if(rtDO.containsTable("RequestTemplate_Fields")) {
        	Row rtfRow = rtDO.getRow("RequestTemplate_Fields");
        	templateSGMap.put("site", (Long) rtfRow.get("SITEID"));
        	templateSGMap.put("group", (Long) rtfRow.get("GROUPID"));
        	templateSGMap.put("technician", (Long) rtfRow.get("TECHNICIANID"));
        }
    	return templateSGMap;
    }

    /**
     * Builds a map from each resource question's key to its selected answer or answers. Cost
     * details appear only when the request, or for schedule requests the template, has cost and
     * the user may view it. A schedule request has no work order id, so the permission check gets
     * null.
     */
    private JSONObject getResourceQuestions(Long resid, DataObject personalityDO, Hashtable selectedResources, boolean isScheduleRequest) throws Exception {
        DataObject qDO = ServiceCatalogUtil.getInstance().getResourceQuestionsDO(resid);
        Iterator qiter = qDO.getRows("Resource_Question");
        JSONObject resourceQuestionJSON = new JSONObject();
        if (!qiter.hasNext()) {
            logger.log(Level.INFO, "Questions is Empty for Resource");
        }
        final boolean requestCostEnabled;
        if (!isScheduleRequest) {
            requestCostEnabled = personalityDO.getFirstValue("WorkOrder", "SERVICE_COST") != null && ServiceTemplateUtil.getInstance().isUserAllowedToViewCost((Long) personalityDO.getFirstValue("WorkOrder", "WORKORDERID"));
        } else {
            requestCostEnabled = !(ServiceTemplateUtil.getInstance().getTemplateCostDetails((Long) personalityDO.getFirstValue("SWorkOrder", "TEMPLATEID")).isEmpty()) && ServiceTemplateUtil.getInstance().isUserAllowedToViewCost(null);
        }
        while (qiter.hasNext()) {
            Row quesRow = (Row) qiter.next();
            Long qid = (Long) quesRow.get("QUESTIONID");
            JSONObject questionDetails = ServiceCatalogUtil.getInstance().getQuestionDetails(qid);
            String answerType = questionDetails.get("answerType").toString();
            String referenceBy = questionDetails.get("referenceBy").toString();
            // Per-question cost needs both the request-level permission and the question's own
            // isCostEnabled flag.
            final boolean isCostEnabled = requestCostEnabled && questionDetails.getBoolean("isCostEnabled");
            String questionKey = WOTemplateUtil.getInstance().getResourceQuestionKey(answerType, qid);
            JSONArray selectedOptions = getSelectedOptionsForResourceQuestion(personalityDO, selectedResources.get(resid), qid, isScheduleRequest);
            // A text question uses only the first stored answer. No answer, or an empty one,
            // becomes JSON null.
            if ("text".equals(answerType)) {
                String selValue = null;
                if (selectedOptions.length() != 0) {
                    selValue = selectedOptions.getJSONObject(0).get("name").toString();
                }
                JSONObject answer = new JSONObject()
                        .put("value", selValue != null && !"".equals(selValue) ? selValue : JSONObject.NULL);
                resourceQuestionJSON.put(questionKey, answer);
            } else {
                JSONArray answers = new JSONArray();
                JSONArray options = (JSONArray) questionDetails.get("options");
                boolean multiValued = "checkbox".equals(answerType);
                for (int i = 0; i < selectedOptions.length(); i++) {
                    JSONObject selOption = selectedOptions.getJSONObject(i);
                    String selValue = selOption.get("name").toString();
                    // When referenceBy is "0", options are matched by name. For a single-valued
                    // question, a stored "null", "" or "0" counts as no answer and becomes JSON
                    // null.
                    if ("0".equals(referenceBy) && !multiValued && ("null".equals(selValue) || "".equals(selValue) || "0".equals(selValue))) {
                        answers.put(JSONObject.NULL);
                    } else {
                        // Cost is removed when it may not be shown. Non-schedule answers format
                        // their stored ANSWERCOST. Schedule answers carry no cost from the mapping
                        // table, so they take it from the matched option below.
                        if (!isCostEnabled) {
                            selOption.remove("cost");
                        } else if (!isScheduleRequest) {
                            Double cost = selOption.getDouble("cost");
                            selOption.put("cost", CommonUtil.getDoubleAsStringBasedOnGlobalConfig(cost));
                        }
                        String compareKey = "0".equals(referenceBy) ? "name" : "id";
                        JSONObject matchedOption = findJSONObject(options, compareKey, selValue);
                        // A match overwrites id and name with the catalog option's values, so an
                        // answer stored by name also comes back with its option id.
                        if (matchedOption != null) {
                            selOption.put("id", matchedOption.get("id"));
                            selOption.put("name", matchedOption.get("name"));
                            if (isCostEnabled && isScheduleRequest) {
                                selOption.put("cost", CommonUtil.getDoubleAsStringBasedOnGlobalConfig(Double.valueOf(matchedOption.getDouble("cost"))));
                            }
                        }
                        // Name-referenced answers are kept even when no catalog option matches,
                        // but id-referenced answers are dropped unless a match is found.
                        if ("0".equals(referenceBy) || (!"0".equals(referenceBy) && matchedOption != null)) {
                            answers.put(selOption);
                        }
                    }
                }
                // Checkbox questions return every kept answer as an array. Other types return only
                // the first answer, or JSON null when none is kept; two stored rows for a radio
                // question yield just the first.
                if (multiValued) {
                    resourceQuestionJSON.put(questionKey, answers);
                } else {
                    resourceQuestionJSON.put(questionKey, answers.length() == 0 ? JSONObject.NULL : answers.get(0));
                }

            }
        }
        return resourceQuestionJSON;
    }

    /**
     * Returns the first element whose key equals the value, or null. Matching uses equals, so a
     * Long id never matches its String form: 5L against "5" fails.
     */
    private JSONObject findJSONObject(JSONArray data, String key, Object value) throws Exception {
        for (int i = 0; i < data.length(); i++) {
            JSONObject obj = data.getJSONObject(i);
            Object compareValue = obj.get(key);
            if (value.equals(compareValue)) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Non-schedule requests read answer and cost from ResourcesQAMapping, and schedule requests
     * read only the answer from SResourcesQAMapping. The array is empty when the table is absent
     * or no row matches the mapping and question.
     */
    private JSONArray getSelectedOptionsForResourceQuestion(DataObject personalityDO, Object resourceID, Long questionID, boolean isScheduleRequest) throws Exception {
        JSONArray selectedOptions = new JSONArray();
        if (!isScheduleRequest) {
            if (personalityDO.containsTable("ResourcesQAMapping")) {
                Criteria mappingCr = new Criteria(Column.getColumn("ResourcesQAMapping", "MAPPINGID"), resourceID, 0);
                mappingCr = mappingCr.and(new Criteria(Column.getColumn("ResourcesQAMapping", "QUESTIONID"), questionID, 0));
                Iterator qIt = personalityDO.getRows("ResourcesQAMapping", mappingCr);
                while (qIt.hasNext()) {
                    Row qR = (Row) qIt.next();
                    JSONObject selectedOption = new JSONObject();
                    selectedOption.put("name", qR.get("ANSWER"));
                    selectedOption.put("cost", (Double) qR.get("ANSWERCOST"));
                    selectedOptions.put(selectedOption);
                }
            }
        } else {
            if (personalityDO.containsTable("SResourcesQAMapping")) {
                Criteria mappingCr = new Criteria(Column.getColumn("SResourcesQAMapping", "MAPPINGID"), resourceID, 0);
                mappingCr = mappingCr.and(new Criteria(Column.getColumn("SResourcesQAMapping", "QUESTIONID"), questionID, 0));
                Iterator qIt = personalityDO.getRows("SResourcesQAMapping", mappingCr);
                while (qIt.hasNext()) {
                    Row qR = (Row) qIt.next();
                    JSONObject selectedOption = new JSONObject();
                    selectedOption.put("name", qR.get("ANSWER"));
                    selectedOptions.put(selectedOption);
                }
            }
        }
        return selectedOptions;
    }

    public HashMap<String, JSONArray> getRecipientDetails(Long woID) throws Exception {
        DataObject recipientDo = woUtil.getRecipientDetailsDO(woID);
        return getRecipientDetails(recipientDo);
    }

    /**
     * Rows whose type is null or not TO, CC or BCC are ignored. CCADDRESS and TOADDRESS are always
     * present, possibly empty. BCCADDRESS is added only when it has entries and a technician is in
     * API context.
     */
    public HashMap<String, JSONArray> getRecipientDetails(DataObject recipientDo) throws Exception {
        HashMap<String, JSONArray> recipientMap = new HashMap<>();
        JSONArray ccAddress = new JSONArray();
        JSONArray toAddress = new JSONArray();
        JSONArray bccAddress = new JSONArray();
        String recipientType;
        String recipientmailID;
        if (recipientDo.containsTable("WorkOrder_Recipients")) {
            Iterator recipIterator = recipientDo.getRows("WorkOrder_Recipients");
            while (recipIterator.hasNext()) {
                Row recipientRow = (Row) recipIterator.next();
                recipientType = (String) recipientRow.get("TO_CC_BCC");
                recipientmailID = (String) recipientRow.get("RECIPIENT_EMAIL");
                if (recipientType != null && recipientType.equals("TO")) {
                    toAddress.put(recipientmailID);
                } else if (recipientType != null && recipientType.equals("CC")) {
                    ccAddress.put(recipientmailID);
                } else if (recipientType != null && recipientType.equals("BCC")) {
                    bccAddress.put(recipientmailID);
                }
            }
        }
        recipientMap.put("CCADDRESS", ccAddress);
        if(bccAddress.length()>0 && hdSdUtil.isTechnicianInAPIContext()) {
            recipientMap.put("BCCADDRESS", bccAddress);
        }
        recipientMap.put("TOADDRESS", toAddress);
        return recipientMap;
    }

    /**
     * Rewrites alias prefixes in the query criteria to real table names while keeping case
     * sensitivity. For example, alias "wo" for table WorkOrder turns "wo.STATUSID" into
     * "WorkOrder.STATUSID". Returns null when the query has no criteria.
     */
    public Criteria reConstructCriteriaForList(SelectQuery sql) {
        Criteria crit = sql.getCriteria();
        HashMap<String, String> tableAliasMap = getTableNameAliasMap(sql);
        if (crit != null) {
            String criteriaString = crit.toString();
            for (String alias : tableAliasMap.keySet()) {
                criteriaString = criteriaString.replaceAll(alias + ".", tableAliasMap.get(alias) + ".");
            }
            return new Criteria(criteriaString, crit.isCaseSensitive());
        } else {
            return null;
        }
    }

    /**
     * Tables without an alias are left out. If two tables share an alias, the later table wins.
     */
    public HashMap<String, String> getTableNameAliasMap(SelectQuery sql) {
        HashMap<String, String> tableAliasMap = new HashMap<>();
        List<Table> tables = sql.getTableList();
        for (int i = 0; i < tables.size(); i++) {
            String tableName = tables.get(i).getTableName();
            String tableAlias = tables.get(i).getTableAlias();
            if ((tableAlias != null) && (tableName != null)) {
                tableAliasMap.put(tableAlias, tableName);
            }
        }
        return tableAliasMap;
    }

    /**
     * <p><b>Abstract:</b>
     * Retrieves the deletion details for a request from the WORKORDERDELETEHISTORY table.</p>
     *
     * @param woId - The work order (request) ID for which deletion details are to be fetched
     * @return HashMap<String, Long> - A map containing deletion details with keys:
     *         "deleted_on" - Timestamp when the request was deleted
     *         "deleted_by" - User ID of the user who deleted the request;
     *         null if no details are found or fetching fails
     */
    public HashMap<String, Long> getRequestTrashDetailsMap(Long woId) {
        try{
            DataObject delObject = DataAccessUtil.getInstance().get("WORKORDERDELETEHISTORY", new Criteria(Column.getColumn("WORKORDERDELETEHISTORY", "WORKORDERID"), String.valueOf(woId), 0));
            if (delObject == null) {
                return null;
            }
            Row row = delObject.getRow("WORKORDERDELETEHISTORY");
            if (row == null) {
                return null;
            }
            HashMap<String,Long> deletionDetails = new HashMap<>();
            Long deletedDate = (Long) row.get("DELETEDDATE");
            // Only the first history row is read. A null DELETEDBY becomes "null", which
            // Long.valueOf rejects, so the catch returns null for the whole map.
            String deletedBy = String.valueOf(row.get("DELETEDBY"));
            deletionDetails.put("deleted_on", deletedDate);
            deletionDetails.put("deleted_by", Long.valueOf(deletedBy));
            return deletionDetails;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching trashed requests details");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * this will add history information for delete work log
     */
    public void getHistoryForDeleteWorkLog(JSONObject worklogJson, Long userId) throws Exception {
        // Records a timer-stopped history entry that spans from the work log start time to now,
        // under the work log's request.
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        JSONObject historyJSON = new JSONObject();
        historyJSON.put("message", "REQ_WORKTIMER_STOPPED");

        JSONObject dataJSON = new JSONObject();
        dataJSON.put("USER", hdSdUtil.getUserName(userId));
        dataJSON.put("FROM", worklogJson.getJSONObject("start_time").getLong("value"));
        dataJSON.put("TO", System.currentTimeMillis());
        historyJSON.put("data", dataJSON);



        Long woID = worklogJson.getJSONObject("request").getLong("id");
        Row historyRow = createWOHistoryRow(woID, userId, "TECHNICIANMARKING", System.currentTimeMillis(), historyJSON.toString());
        historyDO.addRow(historyRow);

        ResourcesUtil.getInstance().add(historyDO);
        // This must follow the add, because it reads HISTORYID from the row that add persists.
        WorkOrderUtil.getInstance().addWOHistoryDiff((Long) historyRow.get("HISTORYID"), "DESCRIPTION", historyJSON.toString());
    }

    /**
     * this will create history information for add work log
     */
    public DataObject getHistoryForAddWorkLog(DataObject worklogDO, Long userId) throws Exception {

        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        JSONObject historyJSON = new JSONObject();
        historyJSON.put("message", "REQ_WORKTIMER_STARTED");
        String comment = (String) worklogDO.getFirstValue("TECHNICIANMARKING", "COMMENT");
        historyJSON.put("content", comment);

        Long woID = (Long) worklogDO.getFirstValue("TECHNICIANMARKING", "WORKORDERID");

        Row historyRow = createWOHistoryRow(woID, userId, "TECHNICIANMARKING", System.currentTimeMillis(), historyJSON.toString());
        historyDO.addRow(historyRow);
        return historyDO;
    }

    /*
     * Compares the first value of a column in two data objects; a table present in only one of them counts as changed.
     */
    protected Boolean compareValuesInDO(DataObject oldDO, DataObject newDO, String tableName, String columnName) throws Exception {
        Boolean isValueChanged = false;
        if (oldDO.containsTable(tableName) && newDO.containsTable(tableName)) {
            Object oldValue = oldDO.getFirstValue(tableName, columnName);
            Object newValue = newDO.getFirstValue(tableName, columnName);
            // Values are compared by their String form, so null and the text "null" count as
            // equal, and so do 5L and "5".
            isValueChanged = !String.valueOf(oldValue).equals(String.valueOf(newValue));
        } else if (oldDO.containsTable(tableName) || newDO.containsTable(tableName)) {
            isValueChanged = true;
        }
        return isValueChanged;
    }

    /**
     * Runs only when the status is Closed. CLOSEACCEPTED is normalised to YES or NO. Null, "null",
     * blank, "false" and "no", in any case, give NO, and any other value gives YES.
     */
    protected void updateCloseAccepted(DataObject woDO) throws Exception {
        Long statusId = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
        if ((hdSdUtil.getStatusID("Closed")).equals(statusId)) {
            String isRequesterAckResolution = String.valueOf(woDO.getFirstValue("WorkOrderStates", "CLOSEACCEPTED"));
            if (isNullOrEmpty(isRequesterAckResolution) || isRequesterAckResolution.equalsIgnoreCase("false") || isRequesterAckResolution.equalsIgnoreCase("NO")) {
                woDO.set("WorkOrderStates", "CLOSEACCEPTED", "NO");
            } else {
                woDO.set("WorkOrderStates", "CLOSEACCEPTED", "YES");
            }
        }
    }

    private boolean isNullOrEmpty(String value) {
        if (value == null || "null".equals(value) || "".equals(value.trim())) {
            return true;
        }
        return false;
    }

    /**
     * Makes sure the work order's UDF tables each hold a row keyed by its WORKORDERID. Service
     * requests also get the service catalog table and their category's own service table.
     */
    protected void addUDFRowIfNotAvail(WorkOrder woBean, DataObject woDO) throws Exception {
        Object woID = woDO.getFirstValue("WorkOrder", "WORKORDERID");
        if (!woDO.containsTable(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"))) {
            addRowInDO(woDO, woID, MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
        }
        if (!woDO.containsTable(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"))) {
            addRowInDO(woDO, woID, MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"));
        }
        if (woBean.getIsServiceRequest()) {
            if (!woDO.containsTable(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"))) {
                addRowInDO(woDO, woID, MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
            }
            String serviceTableName = ServiceCatalogUtil.getInstance().getServiceTable(woBean.getServiceCategoryID());
            if (!woDO.containsTable(serviceTableName)) {
                addRowInDO(woDO, woID, serviceTableName);
            }
        }

    }

    /**
     * A row is added only when the UDF definition for the table has ColumnAliases.
     */
    private void addRowInDO(DataObject woDO, Object woID, String tableName) throws Exception {
        DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);
        if (udfDO.containsTable("ColumnAliases")) {
            Row newRow = new Row(tableName);
            newRow.set("WORKORDERID", woID);
            woDO.addRow(newRow);
        }
    }

    /**
     * A null description becomes "" for both description and short description. Otherwise the
     * cleaned description is stored, and its HTML-free text, trimmed to 500 characters, becomes
     * short_description.
     */
    protected void setDescriptionValue(WorkOrder woBean) throws Exception {
        if (woBean.getDescription() == null) {
            woBean.setDescription("");
            woBean.setShortDescription("");
        } else {
            String description = woBean.getDescription();
            description = StringUtil.getInstance().removeMSHtmlComment(description);
            description = ProblemAndChangeUtil.getInstance().getModifiedDescription(description);
            woBean.setDescription(description);
            String short_description = StringUtil.getInstance().getUnHTMLTrimmedString(description, 500);
            woBean.setValue("short_description", short_description);
        }
    }

    /**
     * On UPDATE, the bean changes are populated twice. The first pass only detects a template
     * change. The second runs after the template reset, date handling and null handling, so the
     * transient object reflects the final bean. Moving or dropping either call changes which
     * fields count as changed.
     */
    public void invokePreDBHandlingsInBean(EntityEvent event) throws Exception {
        logger.log(Level.INFO, "Inside invokePreDBHandlingsInBean method");
        WorkOrder woNewBean = (WorkOrder) event.new_beanobj;
        WorkOrder woOldBean = (WorkOrder) event.old_ro_beanobj;
        setDescriptionValue(woNewBean);

        if (EventType.UPDATE.equals(event.getType())) {
            WorkOrderTransientObject woTransObj = getWOTransientObjFromEntityEvent(event);
            woTransObj.populateChangesFromBean(woOldBean, woNewBean);
            if (woTransObj.getIsTemplateChanged()) {
                WorkOrderUpdateAPIUtil.getInstance().resetTemplateFieldsForUpdate(woOldBean, woNewBean);
            }
            WorkOrderUpdateAPIUtil.getInstance().handleDateTimeFieldsUpdateOnBean(woOldBean, woNewBean, woTransObj);
            WorkOrderUpdateAPIUtil.getInstance().handleNullValuesInBean(woNewBean, woOldBean);
            woTransObj.populateChangesFromBean(woOldBean, woNewBean);
            if (woNewBean.getAddToLinkedRequest() != null && woNewBean.getAddToLinkedRequest()) {
                woTransObj.setAddResolutionToLinkedRequests(Boolean.TRUE);
            }
        } else if (EventType.ADD.equals(event.getType())) {
            // A new request gets 0 for unset completed, resolved and responded times, before
            // category prediction sees the bean.
            if (woNewBean.getCompletedTime() == null) {
                woNewBean.setCompletedTime(new Long(0l));
            }
            if (woNewBean.getResolvedTime() == null) {
                woNewBean.setResolvedTime(new Long(0l));
            }
            if (woNewBean.getRespondedTime() == null) {
                woNewBean.setRespondedTime(new Long(0l));
            }

            logger.log(Level.INFO, "ZIA category prediction process");
            AIUtil.handleZiaCategoryPrediction(woNewBean);

        }
    }

    /**
     * The mandatory close-request fields are cached against Form_Customizer. Field names that
     * match template fields are kept. requestType becomes request_type and service becomes
     * service_category, and any other name is kept as is.
     */
    public ArrayList getCloseMandatoryFields() throws Exception {
        logger.log(Level.FINE, "Inside getCloseMandatoryFields method");
        ArrayList mandFields = null;
        ArrayList tableNames = new ArrayList();
        tableNames.add("Form_Customizer");
        mandFields = (ArrayList) CacheUtil.getFromCache("CLOSE_REQUEST_FIELDS", tableNames, false);
        if (mandFields == null) {
            synchronized (this) {
                // The cache is re-read under the lock so that threads waiting on the same instance
                // reuse the list built by the first thread. Locking is per instance, so separate
                // instances can each build it.
                mandFields = (ArrayList) CacheUtil.getFromCache("CLOSE_REQUEST_FIELDS", tableNames, false);
                if (mandFields == null) {
                    mandFields = new ArrayList();
                    //getting the close request mandatory fields and putting it into a object
                    Criteria closeReqCrit = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), "CloseRequest", 0);
                    Criteria mandCrit = new Criteria(Column.getColumn("Form_Customizer", "MANDATORY"), Boolean.valueOf(true), 0);
                    closeReqCrit = closeReqCrit.and(mandCrit);
                    DataObject crDO = DataAccessUtil.getInstance().get("Form_Customizer", closeReqCrit);
                    ArrayList templateDefaultFields = getAllKeysForTemplateFields(null);
                    Iterator fcIter = crDO.getRows("Form_Customizer");
                    Row frow;
                    String fName;
                    while (fcIter.hasNext()) {
                        frow = (Row) fcIter.next();
                        fName = (String) frow.get("FIELD_NAME");
                        if (templateDefaultFields.contains(fName)) {
                            mandFields.add(fName);
                        } else if ("requestType".equalsIgnoreCase(fName)) {
                            mandFields.add("request_type");
                        } else if ("service".equalsIgnoreCase(fName)) {
                            mandFields.add("service_category");
                        } else if ("timespent".equalsIgnoreCase(fName)) {
                            mandFields.add(fName);
                        } else if ("tasks".equalsIgnoreCase(fName)) {
                            mandFields.add(fName);
                        } else if ("checklists".equalsIgnoreCase(fName)) {
                            mandFields.add(fName);
                        } else {
                            mandFields.add(fName);
                        }
                    }
                    //adding the mandFields into cache
                    CacheUtil.addToCache("CLOSE_REQUEST_FIELDS", mandFields, tableNames);
                }
            }
        }

        return mandFields;
    }

    
    public Row getIncidentUDFRow(String aliasName){
        try {
            // The alias is searched in both the single-value and the multi-value field tables.
            String[] tableNames = new String[]{MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields")};
            DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(null);
            
            // 8: IN comparator, 0: EQUAL comparator
            Criteria nameCrit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableNames, 8);
            nameCrit = nameCrit.and(new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), aliasName, 0));
            // Without a field data object, and on any exception, the caller gets null instead of
            // an error.
            if (udfDO == null) {
                return null;
            }
            Row udfRow = udfDO.getRow("ColumnAliases", nameCrit);
            return udfRow;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.WARNING, "Exception in getting incident udf Id : {0}", ex);
            
            return null;
        }
    }

    
    public void markIsRead(WorkOrder woBean, Long userID, APIRequest apiRequest) throws Exception{
        // Only an unread request assigned to this very user is marked read. Reads by other users
        // leave the flag alone.
        if(!woBean.getIsRead()){ // only if its unread, we need to check and mark
            Long technicianID = woBean.getTechnicianID();
            if(technicianID != null && technicianID.equals(userID)){
                UpdateQuery woUpdQuery = new UpdateQueryImpl("WorkOrderStates");
                Criteria wosCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woBean.getWorkOrderID(), 0);
                woUpdQuery.setCriteria(wosCriteria);
                woUpdQuery.setUpdateColumn("ISREAD", Boolean.TRUE);
                DataAccessUtil.getInstance().update(woUpdQuery);
                // A read history entry is added only for GET. Marking read during other operations
                // leaves no history.
                if(apiRequest.operation == EntityOperation.GET){
                    WorkOrderUtil.getInstance().addWOHistoryAndDiff(userID, woBean.getWorkOrderID(), "READ", "ISREAD", "false", "true", null);
                }
            }
        }
    }

    
    protected void handleOnHoldScheduler(Object woID, DataObject woDO, DataObject oldWODO, Long userId, WorkOrderTransientObject woTransObj, EventType eventType) throws Exception{
        logger.log(Level.INFO, "Inside handleOnHoldScheduler method");
        // On update, removing the schedule takes priority, and no history is written for the
        // removal.
        if(eventType == EventType.UPDATE && woTransObj.getRemoveOnHoldScheduler()){
            woUtil.removeOnHoldSchedule((Long) woID);
        }
        else if(woDO.containsTable("ONHOLDSCHEDULER")){
            boolean addOnHoldSchedulerHistory = false;

            Row onHoldSchedulerRow = woDO.getFirstRow("ONHOLDSCHEDULER");
            Long statusId = (Long) onHoldSchedulerRow.get("CHANGESTATUSID");
            Long date = (Long) onHoldSchedulerRow.get("SCHEDULEDTIME");
            String onHoldComments = (String) onHoldSchedulerRow.get("ONHOLDCOMMENTS");

            // With no previous data object the schedule is always recorded. The same holds when
            // the previous one had no schedule table.
            if(oldWODO == null){
                addOnHoldSchedulerHistory = true;
            }
            else if(oldWODO.containsTable("ONHOLDSCHEDULER")){
                Row oldOnHoldSchedulerRow = oldWODO.getFirstRow("ONHOLDSCHEDULER");
                Long oldStatusId = (Long) oldOnHoldSchedulerRow.get("CHANGESTATUSID");
                Long oldDate = (Long) oldOnHoldSchedulerRow.get("SCHEDULEDTIME");
                String oldOnHoldComments = (String) oldOnHoldSchedulerRow.get("ONHOLDCOMMENTS");

                // String.valueOf turns a null into "null", so two nulls compare equal and a null
                // against a set value counts as a change, without a null check on each field.
                if(!String.valueOf(oldStatusId).equals(String.valueOf(statusId)) ||
                        !String.valueOf(oldDate).equals(String.valueOf(date)) ||
                            !String.valueOf(oldOnHoldComments).equals(String.valueOf(onHoldComments))){
                    addOnHoldSchedulerHistory = true;
                }
            }
            else{
                addOnHoldSchedulerHistory = true;
            }

            if(addOnHoldSchedulerHistory){
                String description = null;
                JSONObject descriptionJson = new JSONObject();
                Locale locale = ResourcesUtil.getInstance().getLocale(userId);
                SDResourceBundle bnd = new SDResourceBundle(locale);
                // A schedule is only described when both the target status and the time are set.
                // Otherwise a localised no-schedule message is stored.
                if(statusId != null && date != null){
                    String statusName = SDUtil.getStatusInternalName(statusId, null);
                    String userName = HdServiceDeskUtil.getInstance().getUserName(userId);
                    descriptionJson.put("SCHEDULEDTIME", date);
                    descriptionJson.put("USER", userName);
                    descriptionJson.put("STATUS", statusName);
                }
                else{
                    descriptionJson.put("NOSCHEDULE", bnd.getString("sdp.workorder.onholdschedule.noscheduleconfig"));
                }

                if(onHoldComments != null){
                    descriptionJson.put("REASON", onHoldComments);
                }

                if(descriptionJson != null){
                    description = descriptionJson.toString();
                }

                Long operationTime = System.currentTimeMillis();
                if(eventType == EventType.ADD){
                    Long createdTime = (Long) woDO.getFirstValue("WorkOrder", "CREATEDTIME");
                    // For a new request the history entry is stamped one millisecond after the
                    // request's creation time rather than the current time, so it lands directly
                    // after the creation record.
                    operationTime = createdTime + 1;
                }

                DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
                Row historyRow = createWOHistoryRow(woID, userId, "ONHOLDSCHEDULE", operationTime, description);
                // The diff row points to the history row through its HISTORYID. The old value is
                // null because the whole description is new.
                Row historyDiffRow = createWOHistoryDiffRow(historyRow.get("HISTORYID"), "DESCRIPTION", null, description);
                historyDO.addRow(historyRow);
                historyDO.addRow(historyDiffRow);
                // The history is merged into the transient object instead of being written here.
                woTransObj.mergeToOperationSpecificHistoryDO(historyDO);
            }
        }
    }

    public String getRequestCloseLinkForNotification(Long woID,WorkOrder woBean,Long userID, Long helpdeskId) throws Exception{
        String link = ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl();
        try {
            // Boolean.valueOf is true only for "true", ignoring case. A missing config value
            // therefore yields the key-based link that needs no login.
            if(Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin", "REQUEST_CLOSE"))){
                link = link +"/workorder/CloseRequest.jsp?woID="+woID;
                link = link +"&PORTALID="+helpdeskId;
            }
            else 
            {
                Long passedKey = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "CLOSEAUTHKEY", woID, "WORKORDERID");
                Long encryptionUrlId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "ENCRYPTEDURLID", woID, "WORKORDERID");
                String encodeKey = null;
                Long oboID = woBean.getOBOUserId();
                // Precedence: an existing close auth key goes into the link as is. Otherwise an
                // existing encrypted URL id is reused. Only when neither exists is a new close
                // link registered.
                if (passedKey == null){
                    if(encryptionUrlId == null){
                        Map params = new HashMap();
                        params.put("woID", woID);
                        // The obo id is passed on only when the caller is the on-behalf-of user,
                        // both here and in the key-based link below.
                        if(oboID != null && userID != null && oboID.equals(userID)){
                            params.put("oboID", oboID);
                        }
                        encodeKey = "dcID=" + HdNotificationUtil.getInstance().addCloseRequestLink(woID, params);
                    }
                    else{
                        encodeKey = "dcID=" + SecurityUtil.getInstance().getEncodeKey(encryptionUrlId);
                    }
                }
                else{
                    encodeKey = "woID="+woID+"&KEY="+passedKey;
                    if(oboID != null && userID != null && oboID.equals(userID)){
                        encodeKey += "&oboID="+oboID;
                    }
                }
                link = link+ "/workorder/CloseWorkOrder.jsp?"+encodeKey;
                link = link +"&PORTALID="+helpdeskId;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to construct close link for requests");
            e.printStackTrace();
        }
        logger.log(Level.FINE, "Constructed close link for notification is : {0}",new Object[]{link});
        return link;
    }

    protected void invokeTechAutoAssign(Long woID, DataObject woDO, WorkOrderTransientObject woTransObj, EventType eventType) throws Exception {
        logger.log(Level.INFO, "Inside invokeTechAutoAssign method");
        boolean isTechAssignedByTAA = false;
        Boolean isCatalogTemplate = (Boolean) woDO.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE");
        Long templateId = (Long) woDO.getFirstValue("WorkOrder", "TEMPLATEID");
        boolean assignTechIfApproved=getInstance().getAssignTechIfApprovedValue(templateId, woID, woDO);
        // The owner is read before auto-assign runs, so it reflects the technician set by the
        // request itself.
        Long techIDBefTAA = (Long)woDO.getFirstValue("WorkOrderStates", "OWNERID");
        if(EventType.ADD.equals(eventType))
        {
            // On add, ordinary requests always go through auto-assign. Catalog requests that wait
            // for approval get nothing here.
            if(!isCatalogTemplate){
                isTechAssignedByTAA = woUtil.applyTechAutoAssign(woDO, "ADD");
            }
            else if(!assignTechIfApproved){
                if(TechAutoAssignUtil.getInstance().isTAAEnabledForServiceRequests()){
                    isTechAssignedByTAA = woUtil.applyTechAutoAssign(woDO, "ADD");
                }
                else if(techIDBefTAA != null && TechAutoAssignUtil.getInstance().isTechAutoAssignEnabled()){
                    TechAutoAssignUtil.getInstance().checkAndUpdateLAT(techIDBefTAA);
                }
            }
        }
        else if(EventType.UPDATE.equals(eventType) && !woTransObj.getSkipTechAutoAssign()){
            // On update, auto-assign runs only while no technician is set. For catalog requests
            // that wait for approval, it also needs the final approval status to be approved.
            if(techIDBefTAA == null){
                if(!isCatalogTemplate){
                    isTechAssignedByTAA = woUtil.applyTechAutoAssign(woDO, "EDIT");
                }
                else if(TechAutoAssignUtil.getInstance().isTAAEnabledForServiceRequests()){
                    Long finalStatus = (Long) woDO.getFirstValue("WorkOrderStates", "APPR_STATUSID");
                    logger.log(Level.FINE,"The templateid is {0},assignTechIfApproved value is {1},finalstatus is {2}",new Object[]{templateId,assignTechIfApproved,finalStatus});
                    if(assignTechIfApproved){
                        if(MultiLevelApprovalUtil.approved.equals(finalStatus)){
                            isTechAssignedByTAA = woUtil.applyTechAutoAssign(woDO, "EDIT");
                        }
                    }
                    else{
                        isTechAssignedByTAA = woUtil.applyTechAutoAssign(woDO, "EDIT");
                    }
                }
            }
            else if(TechAutoAssignUtil.getInstance().isTechAutoAssignEnabled())
            {       Long oldOwnerID = (Long) woDO.getRow("WorkOrderStates").getOriginalValue("OWNERID");
                    if(TechAutoAssignUtil.getInstance().isTechAssignedByTAA(techIDBefTAA,oldOwnerID))
                        TechAutoAssignUtil.getInstance().checkAndUpdateLAT(techIDBefTAA);
                   logger.log(Level.INFO, "Updating LAT Table in Edit");
            }
        }
        logger.log(Level.INFO, "Technician assigned by TAA: {0}", isTechAssignedByTAA);
        woTransObj.setIsTechAssignedByTAA(isTechAssignedByTAA);
    }

    protected void handleTechnicianAssignment(WorkOrder woBean, DataObject woDO, WorkOrderTransientObject woTransObj, EntityOperation operation) throws Exception{
        logger.log(Level.FINE, "Inside handleTechnicianAssignment method");
        WorkOrder woOldBean = woTransObj.getOldWOBean();
        // On add there is no old bean, so the old technician is taken as null.
        Long oldTechID = EntityOperation.ADD.equals(operation) ? null : woOldBean.getTechnicianID();
        Long reqIDL = (Long) woDO.getFirstRow("WorkOrder").get("REQUESTERID");
        Row woRow = woDO.getFirstRow("WorkOrder");
        Row wosRowNew = woDO.getFirstRow("WorkOrderStates");
        Long ownerID = (Long) wosRowNew.get("OWNERID");
        if (ownerID == null && wosRowNew.get("CATEGORYID") != null) {
            Long cat_ownerID = DBUtilities.getInstance().getOwnerForCategory((Long)wosRowNew.get("CATEGORYID"));
            HashMap siteTechMap = hdSdUtil.getSiteTechnicianAsTree((Long) woRow.get("SITEID"), Boolean.valueOf(false));
            // The category owner is used only if they are a technician of the request's site and
            // differ from the previous technician. If the request has a queue, they must also
            // belong to it.
            if ((siteTechMap.containsKey(cat_ownerID)) && (!cat_ownerID.equals(oldTechID))) {
                logger.log(Level.INFO,"Technician assigned to ticket based on category. Technician id: {0}", cat_ownerID);
                if (woDO.containsTable("WorkOrder_Queue")) {
                    Long groupID = (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID");
                    boolean isTechInGroup = WorkOrderUtil.getInstance().checkQueueTech(groupID, cat_ownerID);
                    if (isTechInGroup) {
                        wosRowNew.set("OWNERID", cat_ownerID);
                        wosRowNew.set("ASSIGNEDTIME", new Long(System.currentTimeMillis()));
                        ownerID = cat_ownerID;
                    }
                } else {
                    wosRowNew.set("OWNERID", cat_ownerID);
                    wosRowNew.set("ASSIGNEDTIME", new Long(System.currentTimeMillis()));
                    ownerID = cat_ownerID;
                }
            }
        }
        Long templateId = (Long) woDO.getRow("WorkOrder").get("TEMPLATEID");
        // A request with no approval status counts as approved.
        Boolean isReqApproved = (woDO.getFirstValue("WorkOrderStates", "APPR_STATUSID")== null) ? true :((Long) woDO.getFirstValue("WorkOrderStates", "APPR_STATUSID")).equals(MultiLevelApprovalUtil.approved);
        // With assign-technician-if-approved on, the chosen owner is only marked through
        // markTechnician. The owner is then cleared on both the row and the bean, with assigned
        // time 0, so the ticket stays unassigned. This applies on add, on a template change, or
        // while unapproved when business rules had set no technician.
        if(ServiceCatalogUtil.getInstance().isAssignTechIfApprovedEnabled(templateId, reqIDL)
                && ownerID != null
                && (EntityOperation.ADD.equals(operation) || woTransObj.getIsTemplateChanged() || (!isReqApproved && woTransObj.getTechBeforeApplyingBR() == null))) {
            String mode = EntityOperation.ADD.equals(operation) ? "Add" : "Update";
            WorkOrderOperationUtil.getInstance().markTechnician(ownerID, woDO, mode);
            wosRowNew.set("OWNERID", null);
            wosRowNew.set("ASSIGNEDTIME", 0L);
            woBean.setTechnicianID(null);
            woBean.setAssignedTime(0L);
            ownerID = null;
        }
        // The backup technician is applied only when the owner actually changed.
        if (ownerID != null && !ownerID.equals(oldTechID)) {
            woUtil.assignBackUpTech(woDO, ownerID);
        }
        // The owner fields set above are written back into the data object here.
        woDO.updateRow(wosRowNew);
    }

    public void handleTaskOperations(Long woID, WorkOrder woNewBean,EntityEvent event, WorkOrderTransientObject woTransObj) throws Exception {
        //checking if the template was changed in BR or any task list is present
        if(woTransObj.getIsTemplateChangedInBR() || woTransObj.getTemplateTaskList() !=null ){
            logger.log(Level.FINE, "Inside handleTaskOperations method");
            Long templateID = woNewBean.getTemplateID();
            Boolean createTaskOnApproval = TemplateTaskReqUtils.getInstance().createTaskAfterApproval(templateID);
            ArrayList templateTaskList = new ArrayList();
            // Tasks come from the template only when business rules changed the template and the
            // request carries no task list of its own. Otherwise a non-empty list from the
            // transient object is used.
            if(woTransObj.getIsTemplateChangedInBR() && !woTransObj.isRequestTemplateTaskListPresent() ) {
                String[] templTasks = TemplateTaskReqUtils.getInstance().getTemplateTasksAsString(templateID.toString());
                templateTaskList.addAll(Arrays.asList(templTasks));
            }
            else if(woTransObj.getTemplateTaskList() !=null && woTransObj.getTemplateTaskList().size()!=0){
                templateTaskList = woTransObj.getTemplateTaskList();
            }
            if (templateTaskList != null) {
                boolean isRequestApproved = ApprovalUtil.getInstance().isRequestApproved(woID);
                // While approval is pending and the template creates tasks after approval, the
                // selection is only stored. The tasks are created later.
                if (createTaskOnApproval && !isRequestApproved) {
                    TemplateTaskReqUtils.getInstance().updateSelectedReqTempTask(new Long(woID), templateTaskList, templateID);
                } else {
                    try {
                        String tasksCreationResult = TemplateTaskReqUtils.getInstance().createReq_TempTaskToRequest(woID.toString(), templateTaskList, templateID);
                        Long loggedInUserId = event.request.userId;
                        // A failed dependency is logged to the system log. The warning reaches the
                        // response only when a technician made the call.
                        if ("dependencyCreationFailed".equals(tasksCreationResult)) {
                            ServiceDeskUtil.getInstance().populateSystemLog("Request", "API", "", "Cannot create some of the dependency between tasks for workorderid " + woID + ", because the completed child is mapped for pending parent task.", 1, 2);
                            if (loggedInUserId != null && ServiceDeskUtil.getInstance().isTechnicianCheck(loggedInUserId)) {
                                logger.log(Level.SEVERE,"Cannot create some of the dependency between tasks, because the completed child is mapped for pending parent task.");
                                addWarningMessageToResponse("sdp.request.create.fromtemplate.taskdependency.cannotcreate");
                            }
                        } else if ("success".equals(tasksCreationResult)) { // No I18N
                            Row templateRow = ServiceCatalogUtil.getInstance().getTemplateRow(woNewBean.getTemplateID());
                            boolean triggerTasksIfApproved = templateRow.getBoolean("TRIGGERTASKONAPPROVE");
                            // Only tasks with no dependency are triggered, through an internal
                            // bulk API call, and only when the template asks for it and the
                            // request is already approved.
                            if (triggerTasksIfApproved && isRequestApproved) {
                                ArrayList<Long> taskIds = TaskUtil.getInstance().getAllNonDependentModuleTaskIds(woID.longValue(), "request");
                                InternalAPICallDetail.InternalAPICallBuilder.getBuilderForBulkAPI("requests/" + woID + "/tasks/trigger", EntityOperation.UPDATE, taskIds.toArray(new Long[taskIds.size()]), null).setConvenienceOperation("trigger").setFromClient(true).buildAndInvoke() ;
                            }
                        }
                    } catch (Exception taskException) {
                        ServiceDeskUtil.getInstance().populateSystemLog("Request", "API", "", "Exception occured while creating task for woID" + woID, 1, 2);
                        logger.log(Level.SEVERE, "Exception occured while creating task for woID {0}", woID);
                        addWarningMessageToResponse("sdp.task.request.exception");
                        taskException.printStackTrace();
                    }
                }
            }
        }
    }

    protected void handleHistory(WorkOrderTransientObject woTransObj, WorkOrder woNewBean) {
        try{
            DataObject historyDO = woTransObj.getHistoryDO();

            if(historyDO != null){
                ResourcesUtil.getInstance().update(historyDO);

                // Diff files are made only when an old bean exists. A null old description or
                // resolution is compared as an empty string.
                if(woTransObj.getOldWOBean() != null){
                    String oldDescription = woTransObj.getOldWOBean().getDescription();
                    if(oldDescription == null){
                        oldDescription = "";
                    }

                    HistoryUtil.getInstance().createHistoryDiffFiles(historyDO, oldDescription, woNewBean.getDescription(), woTransObj.getOldWOBean().getWorkOrderID());

                    String oldResolution = woTransObj.getOldWOBean().getResolution();
                    if(oldResolution == null){
                        oldResolution = "";
                    }

                    HistoryUtil.getInstance().createHistoryDiffFiles(historyDO, oldResolution, woNewBean.getResolution(), woTransObj.getOldWOBean().getWorkOrderID(), "RESOLUTION");
                }
            }
        }catch(Exception historyException){
            logSevereMessage(this, "Exception occured while adding history.");
            historyException.printStackTrace();
            addWarningMessageToResponse("sdp.common.error.historyaddition");
        }
    }

	 
	 // Builds the selection criteria for the pending-related request views, by view name.
	 public Criteria getCriteriaForPendingViews(String viewName, Long userId) throws Exception
	 {
		 logger.log(Level.INFO,"view Name is : {0}",viewName);
		 // Stays null for any view name not listed below, so callers get no criteria.
		 Criteria theCrit = null;
		 if(viewName.equals("Share_All_Requests") || viewName.equals("Share_Pending"))
		 {
			 theCrit = WorkOrderUtil.getInstance().getShareRequestCriteria(userId,"WorkOrder",false,true);
			 // Share_All_Requests keeps the plain share criteria. Share_Pending also requires a
			 // pending request status.
			 if(viewName.equals("Share_Pending"))
			 {
				 theCrit = theCrit.and(HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates"));
			 }
		 }
		 else if (viewName.equals("missed_chat_requests"))
		 {
			 theCrit = new Criteria(Column.getColumn("WorkOrderStates","REQ_CHAT_TYPE"), new Long(1),QueryConstants.EQUAL);
			 // Only requester logins are limited to chats they raised or that were raised on their
			 // behalf. Other user types see every chat request of this type.
			 if("Requester".equals(ServiceDeskUtil.getInstance().getUserType()))
			 {
				Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder","REQUESTERID"),userId,QueryConstants.EQUAL);
				Criteria crit_oboUser = new Criteria(Column.getColumn("WorkOrder","OBOID"),userId,QueryConstants.EQUAL);
				crit_requester = crit_requester.or(crit_oboUser);
				theCrit = theCrit.and(crit_requester);
			 }
		 }
		 else if (viewName.equals("closed_chat_requests"))
		 {
			 theCrit = new Criteria(Column.getColumn("WorkOrderStates","REQ_CHAT_TYPE"), new Long(2),QueryConstants.EQUAL);
			 if("Requester".equals(ServiceDeskUtil.getInstance().getUserType()))
			 {
				Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder","REQUESTERID"),userId,QueryConstants.EQUAL);
				Criteria crit_oboUser = new Criteria(Column.getColumn("WorkOrder","OBOID"),userId,QueryConstants.EQUAL);
				crit_requester = crit_requester.or(crit_oboUser);
				theCrit = theCrit.and(crit_requester);
			 }
		 }
		 else if(viewName.equals("All_Pending_Requests_Tasks_User"))
		 {
			 // A request matches if the user owns it and it is pending, or if it has a pending
			 // task owned by the user.
			 Criteria crit_owner = new Criteria(Column.getColumn("WorkOrderStates","OWNERID"),userId,QueryConstants.EQUAL);
			 Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
	            Criteria crit_All_pe_user = crit_open.and(crit_owner);
	            Vector pendingStatus = HdSelectQueryUtil.getInstance().getStatusIdVec("pending");
	            SelectQuery sq2 = new SelectQueryImpl(new Table("WorkOrderToTaskDetails"));
	            sq2.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"));
	            String[] str1 = {"TASKID"};
	            String[] str2 = {"TASKID"};
	            Join wotd = new Join("WorkOrderToTaskDetails", "TaskDetails", str1, str2, Join.INNER_JOIN);
	            sq2.addJoin(wotd);
	            Criteria statusPendingCriteria = new Criteria(Column.getColumn("TaskDetails", "STATUSID"),pendingStatus.toArray(),QueryConstants.IN);
	            Criteria taskOwnerCriteria =  new Criteria(Column.getColumn("TaskDetails", "OWNERID"),userId,QueryConstants.EQUAL);
	            Criteria pendingTaskOwnerCriteria = statusPendingCriteria.and(taskOwnerCriteria);
	            sq2.setCriteria(pendingTaskOwnerCriteria);
	            DerivedColumn column = new DerivedColumn("WORKORDERID",sq2);
	            Criteria taskCriteria = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),column,QueryConstants.IN);
	            // On PostgreSQL both conditions are ORed into one criteria. Other servers get a
	            // UNION of two WORKORDERID subqueries, wrapped as a derived table and used as an
	            // IN subquery. Both paths must keep selecting the same set of requests.
	            if(ConnectionUtil.getActiveDBServer().equals("postgres"))
	            {
	            	 crit_All_pe_user = crit_All_pe_user.or(taskCriteria);
	                 theCrit=crit_All_pe_user;
	            }
	            else
	            {
	            	UnionQueryImpl ownerStatusAndTaskUnionQuery = null;
		    		SelectQueryImpl ownerAndStatusSQL = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
		    		ownerAndStatusSQL.setCriteria(crit_All_pe_user);
	                ownerAndStatusSQL.addSelectColumn(Column.getColumn("WorkOrderStates","WORKORDERID"));
	                // Helpdesk criteria is added only to the owner-and-status half of the union.
	                // The task half is not restricted this way.
	                MDHSettings.getInstance().updateHelpdeskCriteria(ownerAndStatusSQL);
	                
	                SelectQueryImpl workorderTasksSQL = new SelectQueryImpl(Table.getTable("WorkOrder"));
	                workorderTasksSQL.setCriteria(taskCriteria);
	                workorderTasksSQL.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));
	                
    				ownerStatusAndTaskUnionQuery = new UnionQueryImpl(ownerAndStatusSQL, workorderTasksSQL, false);
    				DerivedTable taskRestrictionTable = new DerivedTable("TASKRESTRICTIONTABLE", ownerStatusAndTaskUnionQuery);
    				SelectQueryImpl taskRestrictionSQL = new SelectQueryImpl(taskRestrictionTable);
    				
    				
    				// Each half of the union selects only WORKORDERID, so "*" yields that single
    				// column for the IN subquery.
    				taskRestrictionSQL.addSelectColumn(new Column("TASKRESTRICTIONTABLE","*"));
    				DerivedColumn column1 = new DerivedColumn("TASKRESTRICTIONCOLUMN",taskRestrictionSQL);
    				theCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),column1,QueryConstants.IN);
	            }
			 
		 }
		 else if(viewName.equals("My_Pending_Approval")) {
			 HdSelectQueryUtil.getInstance().getUserEmailId(userId);
			 SelectQueryImpl pendingSql = new SelectQueryImpl(Table.getTable("WorkOrder","wo"));
			 pendingSql.addSelectColumn(Column.getColumn("wo","WORKORDERID"));
			 pendingSql.addJoin(new Join("WorkOrder","WorkOrderStates",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},"wo","WorkOrderStates",Join.INNER_JOIN));
			 pendingSql.addJoin(new Join("WorkOrder" ,"Request_ApprovalLevel",new String[]{"WORKORDERID"},new String[]{"EntityID"},"wo","Request_ApprovalLevel",Join.INNER_JOIN));
			 pendingSql.addJoin(new Join("Request_ApprovalLevel","ApprovalLevel",new String[]{"LevelID"},new String[]{"id"},Join.INNER_JOIN));
			 pendingSql.addJoin(new Join("Request_ApprovalLevel","ApprovalDetails",new String[]{"LevelID"},new String[]{"approval_level_id"},Join.INNER_JOIN));
			 
			 Criteria selCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
			 // Request status must be pending and request approval must be pending or awaiting
			 // clarification. This user's approval entry must be pending and not deleted, on a
			 // level that is itself pending or awaiting clarification.
			 selCrit = selCrit.and(new Criteria(Column.getColumn("WorkOrderStates","APPR_STATUSID"),new Object[]{MultiLevelApprovalUtil.pending,MultiLevelApprovalUtil.pending_clarification},QueryConstants.IN));
			 selCrit = selCrit.and(new Criteria(Column.getColumn("ApprovalDetails","STATUSID"),MultiLevelApprovalUtil.pending,QueryConstants.EQUAL));
			 selCrit = selCrit.and(new Criteria(Column.getColumn("ApprovalLevel","status_id"),new Object[]{MultiLevelApprovalUtil.pending,MultiLevelApprovalUtil.pending_clarification},QueryConstants.IN));
			 selCrit = selCrit.and(new Criteria(Column.getColumn("ApprovalDetails","ISDELETED"),"false",QueryConstants.EQUAL));
			 selCrit = selCrit.and(new Criteria(Column.getColumn("ApprovalDetails","APPROVERID"),userId,QueryConstants.EQUAL));
			 
			 pendingSql.setCriteria(selCrit);
			
			 // Unlike the other views, this one runs its query right away and turns the matching
			 // ids into a literal IN list. The list grows with the number of open approvals for
			 // this approver.
			 DataObject associatedWO = DataAccessUtil.getInstance().get(pendingSql);
			 ArrayList woList = new ArrayList();
			 
			 // Ids are read from rows under the "wo" alias, not the "WorkOrder" table name,
			 // because the query selects through that alias.
			 for(Iterator iter = associatedWO.getRows("wo");iter.hasNext();) {
				 Row row = (Row)iter.next();
				 woList.add(row.get("WORKORDERID"));
			 }
			 
			 theCrit = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),woList.toArray(),QueryConstants.IN);
			 
		 }
		 else if(viewName.equals("My_Pending_Clarification")) {
			 // Matches on REQUESTERID only. Requests raised on the user's behalf are not included
			 // here, unlike in the chat views.
			 Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder","REQUESTERID"),userId,QueryConstants.EQUAL);
			 theCrit = crit_requester.and(HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates"));
			 theCrit = theCrit.and(new Criteria(Column.getColumn("WorkOrderStates","APPR_STATUSID"),MultiLevelApprovalUtil.pending_clarification,QueryConstants.EQUAL));
		 }
		 return theCrit;
	 }

	/**
	 * Builds the selection criteria for a named work order view, covering status,
	 * overdue, ownership, requester, department, site, account, queue, approval and
	 * chat-based views.
	 */
	public Criteria getCriteriaForDefaultView(SelectQuery sq, String viewName, Long userId, boolean forMetrix)
			throws Exception {
		logger.log(Level.INFO, "view Name is : {0}", viewName);
		Criteria theCrit = null;
		List giveTables = new ArrayList();
		List giveValues = new ArrayList();
		boolean isEditorView = false;
		// Read for every view, although only Group_OLA_Overdue uses it.
		WorkOrderTransientObject woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		// A null viewName throws NullPointerException here. A name that matches no branch leaves
		// theCrit null, and so does a name that matches a suffix branch but none of its inner
		// names. In both cases the method returns null.
		if (viewName.equals("All_Completed")) {
			theCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("closed", "WorkOrderStates");
		} else if (viewName.equals("All_Pending")) {
			theCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
		} else if (viewName.equals("OLA_Overdue_System_Today")) {
	        // Selects requests in a pending_timer_running status whose OLA_DUETIME falls between
	        // the start and end of today, as HdSelectQueryUtil computes them.
	        Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending_timer_running",
	                "WorkOrderStates");
	        Criteria crit_end_time = new Criteria(Column.getColumn("WorkOrder", "OLA_DUETIME"),
	                HdSelectQueryUtil.getInstance().getEndTimeToday(), 7);
	        Criteria crit_curr_time = new Criteria(Column.getColumn("WorkOrder", "OLA_DUETIME"),
	                HdSelectQueryUtil.getInstance().getStartTimeToday(), 5);
	        Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
	        Criteria crit_due_today_system = crit_open.and(crr_timefactor);
	        theCrit = crit_due_today_system;
	    } else if(viewName.equals("OLA_Overdue_System")) {
        	// The window length in months comes from global config and defaults to "12". A
        	// non-numeric value makes parseInt throw NumberFormatException. With 12, only requests
        	// created after the current instant minus 12 months qualify.
        	Integer time_period = Integer.parseInt(GlobalConfigUtil.getInstance()
					.getGlobalConfigValue("TIME_PERIOD", "OLA_VIOLATED_REQUESTS", "12"));
			Calendar calendar = Calendar.getInstance();
			// Calendar clamps the day of month, so stepping back from the 31st lands on the last
			// day of a shorter month.
			calendar.add(Calendar.MONTH, -time_period);

			Criteria timeCriteria = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"),
					calendar.getTimeInMillis(), 5);
            Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
            Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "OLA_STATUS"), HdServiceDeskUtil.getInstance().getOLAStatusId("Violated"),
            		0);
            Criteria crit_overdue_open = crit_overdue.and(crit_open).and(timeCriteria);
            theCrit = crit_overdue_open;
        } else if("Group_OLA_Overdue".equals(viewName)){
			// Uses the same month window and config key as OLA_Overdue_System.
			Integer time_period = Integer.parseInt(GlobalConfigUtil.getInstance()
					.getGlobalConfigValue("TIME_PERIOD", "OLA_VIOLATED_REQUESTS", "12"));
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.MONTH, -time_period);

			Criteria timeCriteria = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"),
					calendar.getTimeInMillis(), 5);
			// The criteria below reference WO_Group_OLA_Info columns, so that table has to reach
			// the query one way or the other. For metrics it is joined into sq directly; otherwise
			// it is registered on the transient object. This is the only place the method changes
			// sq.
			if(forMetrix){
				Join groupOLAJoin = new Join("WorkOrder", "WO_Group_OLA_Info",
						new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, 1);
				sq.addJoin(groupOLAJoin);
			} else{
				woTransientObj.addJoinTables("WO_Group_OLA_Info");
			}
			// Restricted to OLA rows in the queues of userId that are marked violated, on pending
			// requests created inside the window.
			Criteria queueCriteria = HdSelectQueryUtil.getInstance().getQueueCriteria(userId, "WO_Group_OLA_Info", "QUEUEID");
			queueCriteria = queueCriteria.and(new Criteria(Column.getColumn("WO_Group_OLA_Info", "IS_VIOLATED"), true, 0));
			Criteria pendingCriteria = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
            theCrit = pendingCriteria.and(queueCriteria).and(timeCriteria);
		} else if (viewName.equals("Overdue_System_Today")) {
			// The same today window as above, applied to DUEBYTIME instead of OLA_DUETIME.
			Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending_timer_running",
					"WorkOrderStates");
			Criteria crit_end_time = new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"),
					HdSelectQueryUtil.getInstance().getEndTimeToday(), 7);
			Criteria crit_curr_time = new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"),
					HdSelectQueryUtil.getInstance().getStartTimeToday(), 5);
			Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
			Criteria crit_due_today_system = crit_open.and(crr_timefactor);
			theCrit = crit_due_today_system;
		} else if (viewName.equals("Overdue_System") || viewName.equals("OverdueOpen_System")) {
			Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
			Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), true,
					0);
			Criteria crit_overdue_open = crit_overdue.and(crit_open);
			theCrit = crit_overdue_open;
		} else if (viewName.equals("Open_System")) {
			Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
			Criteria open_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
			theCrit = open_c;
		} else if (viewName.equals("Onhold_System")) {
			Long opid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
			Criteria onhold_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid,
					0);
			theCrit = onhold_c;
		} else if (viewName.equals("Closed_System")) {
			Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
			Criteria cl_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), clid, 0);
			theCrit = cl_c;
		} else if (viewName.equals("Unassigned_System")) {
			Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
			Criteria crit_unassigned = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null,
					0);
			 Criteria crit_unassigned_system = crit_open.and(crit_unassigned);
			theCrit = crit_unassigned_system;
		}else if (viewName.equalsIgnoreCase("Unassigned_Overdue_System")) {
			Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
			Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), true,
					0);
			Criteria crit_overdue_open = crit_overdue.and(crit_open);
			Criteria crit_unassigned = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null,
					0);
			 Criteria crit_unassigned_system = crit_overdue_open.and(crit_unassigned);
			theCrit = crit_unassigned_system;
		} else if (viewName.equals("Assigned_System")) {
			Criteria crit_assigned = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null, 1);
			theCrit = crit_assigned;
		} else if (viewName.equals("Assigned_Overdue_System")) {
			Criteria crit_assigned = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null, 1);
			Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), true,
					0);
			// Unlike the other overdue views, this one has no pending-status filter. It only
			// excludes Resolved.
			Long opid = HdSelectQueryUtil.getInstance().getStatusID("Resolved");
			Criteria crit_resolved = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 1);
			Criteria crit_assigned_overdue_system = crit_assigned.and(crit_overdue).and(crit_resolved);
			theCrit = crit_assigned_overdue_system;
		} else if (viewName.equals("MyOpen_Or_Unassigned")) {
			Criteria crit_owner = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), userId,
					0);
			Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
			Criteria crit_open = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid,
					0);
			// The result is (owned by userId AND Open) OR (unassigned AND any pending status). The
			// grouping comes from the Criteria objects, not from operator precedence.
			crit_owner = crit_owner.and(crit_open);
			Criteria crit_unassigned = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null,
					0);
			Criteria crit_allPending = HdSelectQueryUtil.getInstance().getStatusCriteria("pending",
					"WorkOrderStates");
			Criteria crit_unassign_allPending = crit_unassigned.and(crit_allPending);
			Criteria my_open_unassigned = crit_owner.or(crit_unassign_allPending);
			theCrit = my_open_unassigned;
		} else if (viewName.endsWith("_User")) {
			// crit_owner is ANDed into every inner view, and All_User returns it alone.
			Criteria crit_owner = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), userId,
					0);
			if (viewName.equals("All_Completed_User")) {
				Criteria crit_closed = HdSelectQueryUtil.getInstance().getStatusCriteria("closed", "WorkOrderStates");
				Criteria crit_All_com_user = crit_closed.and(crit_owner);
				theCrit = crit_All_com_user;
			} else if (viewName.equals("Due_Today_User")) {
				Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending_timer_running",
						"WorkOrderStates");
				Criteria crit_curr_time = new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"),
						HdSelectQueryUtil.getInstance().getStartTimeToday(), 5);
				Criteria crit_end_time = new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"),
						HdSelectQueryUtil.getInstance().getEndTimeToday(), 7);
				Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
				Criteria crr_timefactor_owner = crr_timefactor.and(crit_owner);
				Criteria crit_due_today_user = crit_open.and(crr_timefactor_owner);
				theCrit = crit_due_today_user;
			} else if (viewName.equals("All_Pending_User")) {
				Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
				Criteria crit_All_pe_user = crit_open.and(crit_owner);
				theCrit = crit_All_pe_user;
			} else if (viewName.equals("All_Pending_Requests_Tasks_User")) {
			    
			    Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
			    Criteria crit_All_pe_user = null;
			    crit_All_pe_user = crit_open.and(crit_owner);
			    
			    // Requests that have a pending task owned by the user
			    Vector pendingStatus = HdSelectQueryUtil.getInstance().getStatusIdVec("pending");
			    
			    SelectQuery sq2 = new SelectQueryImpl(new Table("WorkOrderToTaskDetails"));
				sq2.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"));
				String[] str1 = { "TASKID" };
				String[] str2 = { "TASKID" };
				Join wotd = new Join("WorkOrderToTaskDetails", "TaskDetails", str1, str2, 2);
				sq2.addJoin(wotd);
				// The task subquery yields ids of requests that have a task owned by userId in any
				// pending status. If pendingStatus is empty, the array passed here is empty too.
				Criteria statusPendingCriteria = new Criteria(Column.getColumn("TaskDetails","STATUSID"),pendingStatus.toArray(),8);
                Criteria taskOwnerCriteria = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), userId, 0);
                Criteria pendingTaskOwnerCriteria = statusPendingCriteria.and(taskOwnerCriteria);
				sq2.setCriteria(pendingTaskOwnerCriteria);
					
				DerivedColumn column=new DerivedColumn("WORKORDERID",sq2);
				Criteria taskCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),column,8);
                // Postgres gets a plain OR of the owner criteria and the task subquery. Other
                // servers get a UNION of the two WORKORDERID lists wrapped in a derived table, and
                // the whole view becomes one membership test on WorkOrder.WORKORDERID. On those
                // servers the returned criteria therefore no longer names WorkOrderStates
                // directly.
                if(ConnectionUtil.getActiveDBServer().equals("postgres") ){
                    crit_All_pe_user = crit_All_pe_user.or(taskCriteria);
                    theCrit = crit_All_pe_user;
                }
                else{
                	UnionQueryImpl ownerStatusAndTaskUnionQuery = null;
                	SelectQueryImpl ownerAndStatusSQL = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
                	ownerAndStatusSQL.setCriteria(crit_All_pe_user);
    				ownerAndStatusSQL.addSelectColumn(com.adventnet.ds.query.Column.getColumn("WorkOrderStates", "WORKORDERID"));
    				// MDH helpdesk criteria are applied only to the owner half of the union. The
    				// task half below does not pass through it.
    				MDHSettings.getInstance().updateHelpdeskCriteria(ownerAndStatusSQL);
    				
    				SelectQueryImpl workorderTasksSQL=new SelectQueryImpl(Table.getTable("WorkOrder"));
    				workorderTasksSQL.setCriteria(taskCriteria);
    				workorderTasksSQL.addSelectColumn(com.adventnet.ds.query.Column.getColumn("WorkOrder", "WORKORDERID"));
    				ownerStatusAndTaskUnionQuery = new UnionQueryImpl(ownerAndStatusSQL, workorderTasksSQL, false);
    				DerivedTable taskRestrictionTable = new DerivedTable("TASKRESTRICTIONTABLE",ownerStatusAndTaskUnionQuery);
    				SelectQueryImpl taskRestrictionSQL = new SelectQueryImpl(taskRestrictionTable);
    				taskRestrictionSQL.addSelectColumn(new Column("TASKRESTRICTIONTABLE","*"));
    				DerivedColumn column1 = new DerivedColumn("TASKRESTRICTIONCOLUMN",taskRestrictionSQL);
    				theCrit = new Criteria(com.adventnet.ds.query.Column.getColumn("WorkOrder","WORKORDERID"),column1,8);
                
                }
				
			} else if (viewName.equals("Overdue_User")) {

				Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
				Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), true,
						0);
				Criteria crit_overdue_open = crit_overdue.and(crit_open);
				Criteria crit_overdue_open_user = crit_overdue_open.and(crit_owner);
				theCrit = crit_overdue_open_user;
			} else if (viewName.equals("Onhold_User")) {
				Long ohid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
				Criteria onhold_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), ohid,
						0);
				Criteria crit_onhold_user = onhold_c.and(crit_owner);
				theCrit = crit_onhold_user;
			} else if (viewName.equals("Closed_User")) {
				Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
				Criteria cl_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), clid, 0);
				Criteria crit_cl_user = cl_c.and(crit_owner);
				theCrit = crit_cl_user;
			} else if (viewName.equals("Open_User")) {
				Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
				Criteria open_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
				Criteria crit_open_user = open_c.and(crit_owner);
				theCrit = crit_open_user;
			} else if (viewName.equals("All_User")) {
				theCrit = crit_owner;
			}
		} else if (viewName.endsWith("_Requester")) {
			Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId,
					0);
			Criteria crit_oboUser = new Criteria(Column.getColumn("WorkOrder", "OBOID"), userId,
					0);
			// Requester views cover requests raised by userId or raised on their behalf (OBOID).
			crit_requester = crit_requester.or(crit_oboUser);
			// Inner names here are matched case-insensitively, except OverdueOpen_Requester. The
			// outer endsWith is case-sensitive, though, so only the exact _Requester suffix
			// reaches this point.
			if (viewName.equalsIgnoreCase("Open_Requester")) {
				Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
				Criteria open_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
				Criteria crit_open_req = open_c.and(crit_requester);
				theCrit = crit_open_req;
			} else if (viewName.equalsIgnoreCase("Onhold_Requester")) {
				Long ohid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
				Criteria onhold_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), ohid,
						0);
				Criteria crit_onhold_req = onhold_c.and(crit_requester);
				theCrit = crit_onhold_req;
			} else if (viewName.equalsIgnoreCase("All_Pending_Requester")) {
				Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
				Criteria crit_All_pe_requester = crit_open.and(crit_requester);
				theCrit = crit_All_pe_requester;
			} else if (viewName.equalsIgnoreCase("All_Completed_Requester")) {
				Criteria crit_closed = HdSelectQueryUtil.getInstance().getStatusCriteria("closed", "WorkOrderStates");
				Criteria crit_All_com_requester = crit_closed.and(crit_requester);
				theCrit = crit_All_com_requester;
			} else if (viewName.equalsIgnoreCase("Closed_Requester")) {
				Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
				Criteria close_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), clid, 0);
				Criteria crit_closed_req = close_c.and(crit_requester);
				theCrit = crit_closed_req;
			} else if (viewName.equalsIgnoreCase("All_Requester")) {
				theCrit = crit_requester;
			} else if (viewName.equalsIgnoreCase("Overdue_Requester") || viewName.equals("OverdueOpen_Requester")) {
				Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
				Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), true,
						0);
				Criteria crit_overdue_open = crit_overdue.and(crit_open);
				theCrit = crit_overdue_open.and(crit_requester);
			}
		} else if (viewName.equals("Waiting_Update")) {
			// Both editor views filter on EDITORID equal to userId and differ only in the
			// EDITING_STATUS value they match.
			Criteria waitingForUpdate = new Criteria(Column.getColumn("WorkOrderStates", "EDITING_STATUS"),
					Integer.valueOf(1), 0);
			Criteria waitingForMe = new Criteria(Column.getColumn("WorkOrderStates", "EDITORID"), userId,
					0);
			theCrit = waitingForUpdate.and(waitingForMe);
			isEditorView = true;
		} else if (viewName.equals("Updated_By_Me")) {
			Criteria waitingForUpdate = new Criteria(Column.getColumn("WorkOrderStates", "EDITING_STATUS"),
					Integer.valueOf(2), 0);
			Criteria waitingForMe = new Criteria(Column.getColumn("WorkOrderStates", "EDITORID"), userId,
					0);
			theCrit = waitingForUpdate.and(waitingForMe);
			isEditorView = true;
		} else if (viewName.endsWith("_Department")) {
			// The department is looked up from userId as a requester. Every department view
			// filters WorkOrder.DEPTID on it.
			Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(userId);
			Criteria deptCr = new Criteria(Column.getColumn("WorkOrder", "DEPTID"), deptID, 0);
			Criteria statusCr = null;
			if (viewName.equals("Open_Department")) {
				Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
				statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
				Criteria status_dept_cr = statusCr.and(deptCr);
				theCrit = status_dept_cr;
			} else if (viewName.equals("Onhold_Department")) {
				Long ohid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
				statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), ohid, 0);
				theCrit = statusCr.and(deptCr);
			} else if (viewName.equals("Closed_Department")) {
				Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
				statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), clid, 0);
				theCrit = statusCr.and(deptCr);
			} else if (viewName.equals("Pending_Department")) {
				statusCr = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
				theCrit = statusCr.and(deptCr);
			} else if (viewName.equals("Completed_Department")) {
				statusCr = HdSelectQueryUtil.getInstance().getStatusCriteria("closed", "WorkOrderStates");
				theCrit = statusCr.and(deptCr);
			} else if (viewName.equals("All_Department")) {
				theCrit = deptCr;
			} else if (viewName.equals("Overdue_Department") || viewName.equals("OverdueOpen_Department")) {
				Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
				Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), true,
						0);
				Criteria crit_overdue_open = crit_overdue.and(crit_open);
				theCrit = crit_overdue_open.and(deptCr);
			}
		} else if (viewName.endsWith("_Site")) {
			// The site is the site of userId's department, not a site chosen in the request.
			Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(userId);
			Long siteID = DBUtilities.getInstance().getSiteOfDepartment(deptID);
			Criteria siteCr = new Criteria(Column.getColumn("WorkOrder", "SITEID"), siteID, 0);
			Criteria statusCr = null;
			if (viewName.equals("Open_Site")) {
				Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
				statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
				Criteria status_site_cr = statusCr.and(siteCr);
				theCrit = status_site_cr;
			} else if (viewName.equals("Onhold_Site")) {
				Long ohid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
				statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), ohid, 0);
				theCrit = statusCr.and(siteCr);
			} else if (viewName.equals("Closed_Site")) {
				Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
				statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), clid, 0);
				theCrit = statusCr.and(siteCr);
			} else if (viewName.equals("Pending_Site")) {
				statusCr = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
				theCrit = statusCr.and(siteCr);
			} else if (viewName.equals("Completed_Site")) {
				statusCr = HdSelectQueryUtil.getInstance().getStatusCriteria("closed", "WorkOrderStates");
				theCrit = statusCr.and(siteCr);
			} else if (viewName.equals("All_Site")) {
				theCrit = siteCr;
			} else if (viewName.equals("Overdue_Site") || viewName.equals("OverdueOpen_Site")) {
				Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
				Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), true,
						0);
				Criteria crit_overdue_open = crit_overdue.and(crit_open);
				theCrit = crit_overdue_open.and(siteCr);
			}
		} else if (viewName.endsWith("_All")) {
			if (viewName.equals("Open_All")) {
				Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
				Criteria statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid,
						0);
				theCrit = statusCr;
			} else if (viewName.equals("Onhold_All")) {
				Long ohid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
				theCrit = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), ohid, 0);
			} else if (viewName.equals("Closed_All")) {
				Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
				theCrit = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), clid, 0);
			} else if (viewName.equals("Pending_All")) {
				theCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
			} else if (viewName.equals("Completed_All")) {
				theCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("closed", "WorkOrderStates");
			} else if (viewName.equals("Overdue_All") || viewName.equals("OverdueOpen_All")) {
				Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
				Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), true,
						0);
				theCrit = crit_overdue.and(crit_open);
			}
		} else if ((ServiceDeskUtil.isMSPOrSCP())
				&& viewName.endsWith("_Account")) {
			// Account views filter on every site of the requester's account. arraycopy throws
			// ArrayStoreException if any key is not a Long. An account with no sites yields an
			// empty array.
			Long accountID = MSPFactory.getAccountUtil().getRequesterAccount(userId);
			Object[] oSiteIds = MSPFactory.getAccountUtil().getSitesForAccount(accountID).keySet().toArray();
			Long[] siteIDs = new Long[oSiteIds.length];
			System.arraycopy(oSiteIds, 0, siteIDs, 0, oSiteIds.length);
			Criteria siteCr = new Criteria(Column.getColumn("WorkOrder", "SITEID"), siteIDs, 8);
			Criteria statusCr = null;
			if (viewName.equals("Open_Account")) {
				Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
				statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
				theCrit = statusCr.and(siteCr);
			} else if (viewName.equals("Onhold_Account")) {
				Long ohid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
				statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), ohid, 0);
				theCrit = statusCr.and(siteCr);
			} else if (viewName.equals("Closed_Account")) {
				Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
				statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), clid, 0);
				theCrit = statusCr.and(siteCr);
			} else if (viewName.equals("Pending_Account")) {
				statusCr = HdSelectQueryUtil.getInstance().getStatusCriteria("pending");
				theCrit = statusCr.and(siteCr);
			} else if (viewName.equals("Completed_Account")) {
				statusCr = HdSelectQueryUtil.getInstance().getStatusCriteria("closed");
				theCrit = statusCr.and(siteCr);
			} else if (viewName.equals("All_Account")) {
				theCrit = siteCr;
			}
		} else if (viewName.endsWith("_QUEUE")) {
			Criteria crit_q = null;
			if (!viewName.equals("ALL_QUEUE")) {
				// The queue name is the text before the last "_QUEUE"; for example,
				// "Network_QUEUE" gives "Network". ALL_QUEUE instead covers the queues of userId.
				// Either way, only pending requests are returned.
				String queueName = viewName.substring(0, viewName.lastIndexOf("_QUEUE"));
				crit_q = HdSelectQueryUtil.getInstance().getQueueCriteriaFromName(queueName, "WorkOrder_Queue");
			} else {
				crit_q = HdSelectQueryUtil.getInstance().getQueueCriteria(userId, "WorkOrder_Queue", "QUEUEID");
			}
			Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
			crit_q = crit_open.and(crit_q);
			theCrit = crit_q;
		} else if (viewName.equals("Pending_Approval")) {
			theCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
			theCrit = theCrit.and(new Criteria(Column.getColumn("WorkOrderStates", "APPR_STATUSID"),
					new Long(1), 0));
		} else if (viewName.equals("My_Pending_Request_Awaiting_approval")) {
			Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId,
					0);
			theCrit = crit_requester.and(
					HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates"));
			theCrit = theCrit.and(new Criteria(Column.getColumn("WorkOrderStates", "APPR_STATUSID"),
					ApprovalUtil.getInstance().getApprStatusId("Pending Approval"), 0));
		} else if (viewName.equals("My_Pending_Approval")) {
			
			// Unlike the other views, this one runs a query immediately and freezes the matching
			// WORKORDERIDs into a literal list. The result reflects approvals as they stand at
			// build time, and the list grows with the user's pending approvals. With no match, the
			// array passed below is empty.
			String userMail = HdSelectQueryUtil.getInstance().getUserEmailId(userId);
			SelectQueryImpl pendingSql = new SelectQueryImpl(Table.getTable("WorkOrder", "wo"));
			pendingSql.addSelectColumn(Column.getColumn("wo", "WORKORDERID"));
			pendingSql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] { "WORKORDERID" },
					new String[] { "WORKORDERID" }, "wo", "WorkOrderStates", 2));
			pendingSql.addJoin(new Join("WorkOrder", "Request_ApprovalLevel", new String[] { "WORKORDERID" },
					new String[] { "EntityID" }, "wo", "Request_ApprovalLevel", 2));
			pendingSql.addJoin(new Join("Request_ApprovalLevel", "ApprovalLevel", new String[] { "LevelID" },
					new String[] { "id" }, 2));
			pendingSql.addJoin(new Join("Request_ApprovalLevel", "ApprovalDetails", new String[] { "LevelID" },
					new String[] { "approval_level_id" }, 2));
			Criteria selCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
			// The request, its approval level and the individual approval must all be pending. The
			// approver must match by user id or by email address.
			selCrit = selCrit.and(new Criteria(Column.getColumn("WorkOrderStates", "APPR_STATUSID"),
					MultiLevelApprovalUtil.pending, 0));
			selCrit = selCrit.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"),
					MultiLevelApprovalUtil.pending, 0));
			selCrit = selCrit.and(new Criteria(Column.getColumn("ApprovalLevel", "status_id"),
					MultiLevelApprovalUtil.pending, 0));
			Criteria userIdCrit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId,
					0);
			userIdCrit = userIdCrit.or(new Criteria(Column.getColumn("ApprovalDetails", "EMAIL"), userMail,
								0, false));
			selCrit=selCrit.and(userIdCrit);
			pendingSql.setCriteria(selCrit);
			DataObject associatedWO = DataAccessUtil.getInstance().get(pendingSql);
			ArrayList woList = new ArrayList();
			Iterator iter = associatedWO.getRows("wo");
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				woList.add(row.get("WORKORDERID"));
			}
			theCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woList.toArray(),
					8);

		} else if (viewName.equals("Service_Requests")) {
			theCrit = new Criteria(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"), true, 0);
		} else if (viewName.equals("Incident_Requests")) {
			theCrit = new Criteria(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"), false, 0);
		} else if(viewName.equals("Share_All_Requests") || viewName.equals("Share_Pending")){
			// Share_Pending narrows the shared-request criteria to pending statuses.
			// Share_All_Requests uses them unchanged.
			theCrit = WorkOrderUtil.getInstance().getShareRequestCriteria(userId, "WorkOrder", false, true );
			if(viewName.equals("Share_Pending")){
				theCrit = theCrit.and(HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates"));
			}
		}
		else if(viewName.equals("missed_chat_requests") || viewName.equals("closed_chat_requests")){
			if(viewName.equals("missed_chat_requests")) {
				theCrit = new Criteria(Column.getColumn("WorkOrderStates","REQ_CHAT_TYPE"), new Long(1), 0);
				// Requesters see only chat requests raised by them or on their behalf. Every other
				// user type sees all requests of this chat type.
				if("Requester".equals(ServiceDeskUtil.getInstance().getUserTypeFromAPIContext())){
					Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId,
							0);
					Criteria crit_oboUser = new Criteria(Column.getColumn("WorkOrder", "OBOID"), userId,
							0);
					crit_requester = crit_requester.or(crit_oboUser);
					theCrit = theCrit.and (crit_requester);
				}            
			} else {
				theCrit = new Criteria(Column.getColumn("WorkOrderStates","REQ_CHAT_TYPE"), new Long(2), 0);
				if("Requester".equals(ServiceDeskUtil.getInstance().getUserTypeFromAPIContext())) {
					Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId,
							0);
					Criteria crit_oboUser = new Criteria(Column.getColumn("WorkOrder", "OBOID"), userId,
							0);
					crit_requester = crit_requester.or(crit_oboUser);
					theCrit = theCrit.and (crit_requester);
				}
			}
		} else if(viewName.equals("TRASH")){
			// Outside MSP/SCP, this view is just the ISPARENT test on WorkOrder.
			Criteria activeCriteria = new Criteria(Column.getColumn("WorkOrder","ISPARENT"), false, 0);
			// On MSP/SCP the plain ISPARENT test becomes a WORKORDERID membership test on a
			// subquery. The SDUser join stays inside that subquery and is never added to the
			// caller's query.
			if(ServiceDeskUtil.isMSPOrSCP()){
				SelectQuery trashSubQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));
				trashSubQuery.addJoin( new Join("WorkOrder" , "SDUser",
						new String[] {"REQUESTERID"} , new String[] {"USERID"} , 1));
				Criteria derivedColumnActiveCriteria = new Criteria(Column.getColumn("WorkOrder","ISPARENT"), false, 0);
				if(ServiceDeskUtil.isUnapprovedRequesterEnabled()){
					// This condition is added only when unapproved requesters are enabled. The
					// UNAPPROVED view below builds the same subquery but compares SDUser STATUS
					// with operator 0 instead of 1, so change both together.
					derivedColumnActiveCriteria = derivedColumnActiveCriteria.and(new Criteria(Column.getColumn("SDUser","STATUS"), "UNAPPROVED" , 1));
				}
				trashSubQuery.setCriteria(derivedColumnActiveCriteria);
				trashSubQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
				DerivedColumn column = new DerivedColumn("WORKORDERID", trashSubQuery);
				activeCriteria = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),column,8);
			}
			// theCrit is always still null when this branch runs, because no earlier branch of
			// this chain sets it. The result is therefore exactly activeCriteria.
			theCrit = theCrit == null ? activeCriteria : theCrit.and(activeCriteria);
		} else if( ServiceDeskUtil.isMSPOrSCP() &&  ServiceDeskUtil.isUnapprovedRequesterEnabled() && viewName.equals("UNAPPROVED")) {
			SelectQuery unapprovedSubQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));
			unapprovedSubQuery.addJoin(new Join("WorkOrder" , "SDUser",
					new String[] {"REQUESTERID"} , new String[] {"USERID"} , 1));
			Criteria activeCriteria = new Criteria(Column.getColumn("WorkOrder","ISPARENT"), false, 0);
			activeCriteria = activeCriteria.and(new Criteria(Column.getColumn("SDUser","STATUS"), "UNAPPROVED" , 0));
			unapprovedSubQuery.setCriteria(activeCriteria);
			unapprovedSubQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
			DerivedColumn column = new DerivedColumn("WORKORDERID", unapprovedSubQuery);
			Criteria unapprovedRequestsCrit = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),column,8);
			theCrit = theCrit == null ? unapprovedRequestsCrit : theCrit.and(unapprovedRequestsCrit);
		}
		return theCrit;

	}

    /**
     * Matches the first join with the same base and referenced tables, comparing only the first
     * column on each side. Returns null if none matches.
     */
    public Join getJoinFromQuery(final SelectQuery sq, final String baseTable, final String baseColumnName, final String referencedTable, final String referencedColumnName) throws Exception {
        Join join = null;
        List joins = sq.getJoins();
        Iterator<Join> iterator = joins.iterator();
        while (iterator.hasNext()) {
            Join sq_join = iterator.next();
            if (sq_join.getBaseTableName().equals(baseTable) && sq_join.getBaseTableColumn(0).equals(baseColumnName) && sq_join.getReferencedTableName().equals(referencedTable) && sq_join.getReferencedTableColumn(0).equals(referencedColumnName)) {
                return sq_join;
            }
        }
        return join;
    }

    /**
     * Returns the first field mapped to the table and column, or null. If several match, the map's
     * iteration order decides which one is returned.
     */
    public Field getFieldFromRelationalMapping(final Map<String, Field> fieldMap, final String tableName, final String columnName) throws Exception {
        Iterator<String> fieldsIterator = fieldMap.keySet().iterator();
        while (fieldsIterator.hasNext()) {
            String fieldName = fieldsIterator.next();
            Field fieldObj = fieldMap.get(fieldName);
            if (tableName.equals(fieldObj.getTableName()) && columnName.equals(fieldObj.getColumnName())) {
                return fieldObj;
            }
        }
        return null;
    }

    /**
     * When checkBaseTable is true the base table alias is compared, otherwise the referenced
     * alias. The first join whose alias equals tableAlias wins.
     */
    public Join getCustomViewJoin(final SelectQuery sql, final String tableAlias, final Boolean checkBaseTable) throws Exception {
        List joins = sql.getJoins();
        Iterator<Join> iterator = joins.iterator();
        while (iterator.hasNext()) {
            Join sq_join = iterator.next();
            String joinTableAlias = sq_join.getReferencedTableAlias();
            if (checkBaseTable) {
                joinTableAlias = sq_join.getBaseTableAlias();
            }
            if (joinTableAlias.equals(tableAlias)) {
                return sq_join;
            }
        }
        return null;
    }

    /**
     * Builds a new map on every call, so callers may modify the result freely.
     */
    public static HashMap<String, String> getWorkOrderStatesMap() {
        HashMap<String, String> wosMap = new HashMap<String, String>();
        wosMap.put("appStDef", "APPR_STATUSID");
        wosMap.put("cd", "CATEGORYID");
        wosMap.put("scd", "SUBCATEGORYID");
        wosMap.put("icd", "ITEMID");
        wosMap.put("impdef", "IMPACTID");
        wosMap.put("mdd", "MODEID");
        wosMap.put("lvd", "LEVELID");
        wosMap.put("std", "STATUSID");
        wosMap.put("pd", "PRIORITYID");
        wosMap.put("urgdef", "URGENCYID");
        wosMap.put("rtdef", "REQUESTTYPEID");
        wosMap.put("ti", "OWNERID");
        wosMap.put("rcode", "CLOSURECODEID");
        return wosMap;
    }

    public static HashMap<String, String> getWorkOrderMap() {
        HashMap<String, String> woMap = new HashMap<String, String>();
        woMap.put("dpt", "DEPTID");
        woMap.put("serdef", "SERVICEID");
        woMap.put("oboau", "OBOID");
        woMap.put("aau", "REQUESTERID");
        woMap.put("ci", "CIID");
        woMap.put("sdo", "SITEID");
        woMap.put("cri", "CREATEDBYID");
        return woMap;
    }

    /**
     * Copies the resolution text and attachments to each linked request in the list returned by
     * checkUserPermissionForList, then aligns that request's applied solutions with solutionIds.
     * Only requests whose status is pending are updated. Any other request, including one with a
     * null status, is returned as not processed. An exception stops the loop, but the ids
     * collected so far are still returned.
     */
    public ArrayList copyResolutionToLinkedRequests(Long requestId, String content, Long userId, JSONArray solutionIds, JSONArray parentAttaArr) {
        ArrayList notProcessedIds = new ArrayList();
        try {
            ArrayList linkedReqIds = WorkOrderUtil.getInstance().getLinkedRequests(requestId);
            linkedReqIds = WorkOrderUtil.getInstance().checkUserPermissionForList(linkedReqIds);
            for (int i = 0; i < linkedReqIds.size(); i++) {
                Long linkedRequestId = (Long) linkedReqIds.get(i);
                Long statusId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "STATUSID", linkedRequestId, "WORKORDERID");
                if (statusId != null && HdServiceDeskUtil.getInstance().getIsPending(statusId)) {
                    WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
                    woBean.setId(linkedRequestId);
                    woBean.setResolutionContent(content);
                    JSONArray newListFromParent = getAllAttaArr(parentAttaArr, requestId, linkedRequestId);
                    woBean.setResolutionAttachments(newListFromParent);
                    APIRequest newRequest = SDPAPIUtil.invokeUpdateAPI("request", woBean.getId(), "/requests/" + woBean.getId(), woBean, userId, true, true, true, false, null, false, false);
                    boolean isSuccess = false;
                    if (newRequest.er.getMessages() != null) {
                        List<EntityMessages> responseMsgs = newRequest.er.getMessages();
                        for (EntityMessages msg : responseMsgs) {
                            // An update counts as successful if any one message reports SUCCESS,
                            // not all of them. A pending request whose update reports no SUCCESS
                            // gets no solution changes and is not listed as not processed.
                            if (MessageType.SUCCESS == msg.getFinalStatus()) {
                                isSuccess = true;
                            }
                        }
                        if (isSuccess) {
                            // The association snapshot is read once, before any rows are added,
                            // and shared by both calls. So the dissociate step only sees
                            // associations that existed before this copy and never removes the
                            // rows just added.
                            DataObject associatedSolutionsDO = getAssociatedSolutionsDO(linkedRequestId);
                            associateSolutionsToRequest(linkedRequestId, solutionIds, userId, associatedSolutionsDO, Boolean.TRUE);
                            dissociateLinkedRequestSolutions(linkedRequestId, solutionIds, associatedSolutionsDO);
                        }
                    }
                } else {
                    notProcessedIds.add(linkedRequestId);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while copying resolution to linked requests: {0}", ex.getMessage());
            ex.printStackTrace();
        }
        logger.log(Level.INFO, "Resolution not copied for the linked requests: {0}", notProcessedIds);
        return notProcessedIds;
    }

    public void dissociateAllSolutions(Long woID) throws Exception {
        SolutionAssociationForm assocForm = new SolutionAssociationForm();
        assocForm.setRequestID(woID);
        assocForm.setAssociationType("applied");
        SolutionAssociationUtil.getInstance().dissociateAllSolutionsFromRequest(null, assocForm);
    }

    /**
     * Null or empty solutionIds does nothing. For linked requests, each solution must pass the
     * approval check, and failures are skipped with a warning. An exception from anything else
     * ends the loop and is only logged, so later ids are not associated.
     */
    public void associateSolutionsToRequest(Long woId, JSONArray solutionIds, Long userId, DataObject solutionToRequestDO, Boolean isLinkedRequest) {
        if (solutionIds == null || solutionIds.length() == 0) {
            return;
        }
        try {
            logger.log(Level.INFO, "Associating solution Ids to workorder and adding respective history");
            for (int i = 0; i < solutionIds.length(); i++) {
                JSONObject solutionJson = solutionIds.optJSONObject(i);
                Long solnId = solutionJson.optLong("id");
                if (isLinkedRequest) {
                    try {
                        WorkOrderValidationUtil.getInstance().checkIfApprovedSolution(solnId);
                    } catch (SDPAPIException sdpApiEx) {
                        logger.log(Level.WARNING, "Solution id {0} is not authorised/approved.Hence not associating to linked request ", solnId);
                        continue;
                    }
                }
                addSolutionAndHistory(woId, solnId, userId, solutionToRequestDO);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while associating solution Ids to workorder: {0}", ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Adds one applied-solution association plus a history entry. Nothing happens when the caller
     * lacks the ModifyResolution role during the problem-to-incident solution copy event. A null
     * DataObject is fetched from storage. A solution already in the DataObject is a no-op, so
     * repeated calls do not duplicate rows.
     */
    private void addSolutionAndHistory(Long woID, Long solutionID, Long userId, DataObject solutionToRequestDO) throws Exception {
        EntityInternalEvent internalOperation = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest()).entityInternalEvent.orElse(null);
        if (!hdSdUtil.isUserContainsRoleInAPIContext("ModifyResolution") && INTERNAL_OPERATIONS.PROBLEM_INCIDENT_COPY_SOLUTION.equals(internalOperation)) {
            return;
        }
        if (solutionToRequestDO == null) {
            solutionToRequestDO = getAssociatedSolutionsDO(woID);
        }
        if (solutionToRequestDO.containsTable("SolutionToRequest")) {
            Criteria solutionCriteria = new Criteria(Column.getColumn("SolutionToRequest", "SOLUTIONID"), solutionID, 0);
            Row solutionToRequestRow = solutionToRequestDO.getRow("SolutionToRequest", solutionCriteria);
            if (solutionToRequestRow != null) {
                return;
            }
        }
        DataObject solnToReqDO = ResourcesUtil.getInstance().constructDataObject();
        Row solutionToRequestRow = new Row("SolutionToRequest");
        solutionToRequestRow.set("REQUESTID", woID);
        solutionToRequestRow.set("SOLUTIONID", solutionID);
        solutionToRequestRow.set("ASSOCIATIONTYPE", "applied");
        solutionToRequestRow.set("ASSOCIATEDBY", userId);
        solutionToRequestRow.set("ASSOCIATEDTIME", new Long(System.currentTimeMillis()));
        // The association row and the history row go into one DataObject and are stored by a
        // single add call.
        solnToReqDO.addRow(solutionToRequestRow);

        JSONObject historyJson = new JSONObject();
        historyJson.put("solutionID", solutionID);
        historyJson.put("message", "SOLUTIONAPPLIED");
        Row woHistoryRow = new Row("WorkOrderHistory");
        woHistoryRow.set("WORKORDERID", woID);
        woHistoryRow.set("OPERATIONOWNERID", userId);
        woHistoryRow.set("OPERATION", "SOLUTIONASSOCIATION");
        woHistoryRow.set("DESCRIPTION", historyJson.toString());
        woHistoryRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
        solnToReqDO.addRow(woHistoryRow);
        ResourcesUtil.getInstance().add(solnToReqDO);
    }

    /**
     * solutionIds must be non-null. Every element needs a numeric "id", otherwise getJSONObject or
     * getLong throws before anything is dissociated. Each matching row is dissociated through its
     * MAPPINGID.
     */
    public void dissociateLinkedRequestSolutions(Long woId, JSONArray solutionIds, DataObject associatedSolutionsDO) throws Exception {
        logger.log(Level.FINE, "Inside dissociateLinkedRequestSolutions method");
        if (associatedSolutionsDO == null) {
            associatedSolutionsDO = getAssociatedSolutionsDO(woId);
        }
        // For example, [{"id":5},{"id":7}] becomes {5L, 7L}.
        Long[] solnIds = new Long[solutionIds.length()];
        for (int i = 0; i < solutionIds.length(); i++) {
            JSONObject solutionJson = solutionIds.getJSONObject(i);
            solnIds[i] = solutionJson.getLong("id");
        }
        Criteria solutionCriteria = new Criteria(Column.getColumn("SolutionToRequest", "SOLUTIONID"), solnIds, 9);
        Iterator<Row> solutionToRequestRows = associatedSolutionsDO.getRows("SolutionToRequest", solutionCriteria);
        while (solutionToRequestRows.hasNext()) {
            Row associatedSolutionRow = solutionToRequestRows.next();
            SolutionAssociationForm assocForm = new SolutionAssociationForm();
            assocForm.setRequestID(woId);
            assocForm.setAssociationType("applied");
            assocForm.setMappingID((Long) associatedSolutionRow.get("MAPPINGID"));
            SolutionAssociationUtil.getInstance().dissociateSolutionFromRequest(null, assocForm);
        }
    }

    public DataObject getAssociatedSolutionsDO(Long woId) throws Exception {
        Criteria solutionToRequestCriteria = new Criteria(Column.getColumn("SolutionToRequest", "REQUESTID"), woId, 0);
        return DataAccessUtil.getInstance().get("SolutionToRequest", solutionToRequestCriteria);
    }

    /**
     * Returns true only when the status equals the "Closed" status id. A null status gives false.
     */
    public boolean isRequestClosed(Long woID) throws Exception {
        Long statusID = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "STATUSID", woID, "WORKORDERID");
        if (hdSdUtil.getStatusID("Closed").equals(statusID)) {
            return true;
        }
        return false;
    }

    /**
     * Any status that is not pending counts as completed.
     */
    public boolean isCompletedRequest(Long woID) throws Exception {
        Long statusId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "STATUSID", woID, "WORKORDERID");
        return !hdSdUtil.getIsPending(statusId);
    }

    /**
     * @param: assoEntity - the associated entity name written to the history
     * @param: requestid  - the request id
     * @param: assoID     - the entity association id
     * @param: isAssociation - true if the entity is associated to the request else dissociated
     * this method appends the history of entity association/dissociation.
     */
    public void appendWorkorderAssociationHistory(String assoEntity, Long requestid, Long assoID, Boolean isAssociation) throws Exception {
        Long userId = HdServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        WorkOrderUtil woUtil = WorkOrderUtil.getInstance();
        // For example, "Technician" with isAssociation false is recorded as
        // "Dissociated_Technician".
        if (!isAssociation) {
            assoEntity = "Dissociated_" + assoEntity;
        }
        // The history row is created first because its HISTORYID keys the diff entry. assoID must
        // be non-null, since its string form is the stored value.
        DataObject historyWODO = woUtil.addWOHistory(userId, requestid, "UPDATE");
        woUtil.addWOHistoryDiff((Long) historyWODO.getFirstValue("WorkOrderHistory", "HISTORYID"), assoEntity, assoID.toString());
    }

    public static ArrayList<String> getUserFieldsForRequest() {
        ArrayList<String> userFields = new ArrayList<String>();
        userFields.add("submitted_by");
        userFields.add("requester");
        userFields.add("created_by");
        userFields.add("technician");
        userFields.add("editor");
        userFields.add("on_behalf_of");
        userFields.add("deleted_by");
        return userFields;
    }

    /**
     * Strips is_vipuser from every user field present on the bean. Fields that are JSON null or
     * the "Not-Auth" placeholder are skipped.
     */
    public void removeVIPInfo(WorkOrder woBean) throws Exception {
        ArrayList<String> userFields = WorkOrderAPIUtil.getUserFieldsForRequest();
        for (int i = 0; i < userFields.size(); i++) {
            String fieldName = userFields.get(i);
            if (fieldName.equals("submitted_by")) {
                if (woBean.getSubmittedBy() != null) {
                    // submitted_by is nested under the resolution object, not at the top level
                    // like the other user fields.
                    JSONObject resolutionJson = woBean.getJSONObject("resolution");
                    resolutionJson.getJSONObject("submitted_by").remove("is_vipuser");
                }
            } else {
                if (woBean.has(fieldName) && !woBean.get(fieldName).equals(JSONObject.NULL) && !woBean.get(fieldName).equals("Not-Auth")) {
                    woBean.getJSONObject(fieldName).remove("is_vipuser");
                }
            }
        }
    }

    /**
     * Returns the numeric suffix of a user-defined field name, for example "udf_pick_301" gives
     * 301. Null or an unknown prefix gives null. A non-numeric suffix throws
     * NumberFormatException.
     */
    public Long getColumnAliasIdFromFieldName(String fieldName) {
        if (fieldName != null) {
	    if (fieldName.startsWith("udf_sline_")) {
                String id = fieldName.substring("udf_sline_".length(), fieldName.length());
                return Long.valueOf(id);
            }
            if (fieldName.startsWith("udf_mline_")) {
                String id = fieldName.substring("udf_mline_".length(), fieldName.length());
                return Long.valueOf(id);
            }
            if (fieldName.startsWith("udf_pick_")) {
                String id = fieldName.substring("udf_pick_".length(), fieldName.length());
                return Long.valueOf(id);
            }
            if (fieldName.startsWith("udf_multiselect_")) {
                String id = fieldName.substring("udf_multiselect_".length(), fieldName.length());
                return Long.valueOf(id);
            }
            if (fieldName.startsWith("udf_long_")) {
                String id = fieldName.substring("udf_long_".length(), fieldName.length());
                return Long.valueOf(id);
            }
            if (fieldName.startsWith("udf_date_")) {
                String id = fieldName.substring("udf_date_".length(), fieldName.length());
                return Long.valueOf(id);
            }
            if (fieldName.startsWith("udf_decimal_")) {
                String id = fieldName.substring("udf_decimal_".length(), fieldName.length());
                return Long.valueOf(id);
            }
        }
        return null;
    }

    /**
     * Wraps each id as {"id": n}. Null or empty input gives an empty array.
     */
    public JSONArray getJSONArrayFromList(ArrayList<Long> list) throws Exception {
        JSONArray array = new JSONArray();
        if (list == null || list.size() == 0) {
            return array;
        } else {
            for (int i = 0; i < list.size(); i++) {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("id", list.get(i));
                array.put(jsonObj);
            }
        }
        return array;
    }

    /**
     * Returns FALSE if any dependency is pending and marked ISPARENT. The loop keeps going after
     * the first such request so that every accessible one is appended to the caller's
     * permissibleRequestsToBeClosed. Null or empty input returns TRUE.
     */
    public Boolean checkDependencyRequestStatus(ArrayList<Long> dependsOnRequests, JSONArray permissibleRequestsToBeClosed) throws Exception {
        Boolean isDependencyRequestsClosed = Boolean.TRUE;
        if (dependsOnRequests == null || dependsOnRequests.size() == 0) {
            return isDependencyRequestsClosed;
        }
        for (int i = 0; i < dependsOnRequests.size(); i++) {
            Long reqId = dependsOnRequests.get(i);

            DataObject woDO = WorkOrderUtil.getInstance().checkUserAccessPersmission(reqId, null, null, null, false);
            Boolean hasPermission = (woDO != null);
            if (!hasPermission) {
                woDO = WorkOrderAuthorizationUtil.getInstance().getMinimalWorkOrderDO(reqId);
            }

            Long statusId = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
            if (HdServiceDeskUtil.getInstance().getIsPending(statusId) && ((Boolean) woDO.getFirstValue("WorkOrder", "ISPARENT"))) {
                isDependencyRequestsClosed = Boolean.FALSE;

                if (hasPermission) {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("id", reqId);
                    permissibleRequestsToBeClosed.put(jsonObj);
                }
            }

        }
        logger.log(Level.INFO, "IsDependencyRequestsClosed: {0}", isDependencyRequestsClosed);
        return isDependencyRequestsClosed;
    }

    /**
     * Appends the solutions from the DataObject to the caller's array in place, skipping ids it
     * already holds. A DataObject without SolutionToRequest rows leaves the array unchanged.
     */
    public void addParentRequestSolutionsToList(DataObject associatedSolutionDO, JSONArray solutionIds) throws Exception {
        if (!associatedSolutionDO.containsTable("SolutionToRequest")) {
            return;
        }
        if (solutionIds == null) {
            solutionIds = new JSONArray();
        }
        Set solutionSet = new HashSet();
        if (solutionIds != null) {
            for (int i = 0; i < solutionIds.length(); i++) {
                JSONObject solutionJson = solutionIds.getJSONObject(i);
                solutionSet.add(solutionJson.getLong("id"));
            }
        }
        Iterator<Row> solutionsIter = associatedSolutionDO.getRows("SolutionToRequest");
        while (solutionsIter.hasNext()) {
            Row associatedSolutionRow = solutionsIter.next();
            Long solutionId = (Long) associatedSolutionRow.get("SOLUTIONID");
            if (!solutionSet.contains(solutionId)) {
                JSONObject idJson = new JSONObject();
                idJson.put("id", solutionId);
                solutionIds.put(idJson);
            }
        }
    }

    /**
     * Keys a requester may send when closing a request. The dotted entry names a key nested under
     * closure_info.
     */
    public static ArrayList<String> getAllowedKeysForRequesterClose() {
        ArrayList<String> permissibleKeys = new ArrayList<String>();
        permissibleKeys.add("status");
        permissibleKeys.add("closure_info");
        permissibleKeys.add("closure_info.requester_ack_comments");
        permissibleKeys.add("status_change_comments");
        permissibleKeys.add("id");
        permissibleKeys.add("update_reason");
        return permissibleKeys;
    }

    public static ArrayList<String> getAllowedKeysForRequesterCancel() {
        ArrayList<String> permissibleKeys = new ArrayList<String>();
        permissibleKeys.add("status");
        permissibleKeys.add("id");
        permissibleKeys.add("update_reason");
        permissibleKeys.add("status_change_comments");
        return permissibleKeys;
    }

    /**
     * Requesting cancellation allows no status change, only the cancel fields, id and update
     * reason.
     */
    public static ArrayList<String> getAllowedKeysForRequesterRequestingCancel() {
        ArrayList<String> permissibleKeys = new ArrayList<String>();
        permissibleKeys.add("id");
        permissibleKeys.add("update_reason");
        permissibleKeys.add("reason_for_cancel");
        permissibleKeys.add("cancel_requested");
        return permissibleKeys;
    }

    public JSONArray getJSONArrayFromString(String emailIds) {
        JSONArray emailJSONArray = new JSONArray();
        if ((emailIds != null) && !emailIds.isEmpty()) {
            String emailArray [] = emailIds.split(",");
            // Input made only of commas, such as ",", splits to zero elements and keeps the empty
            // array.
            if (emailArray.length > 0) {
                emailJSONArray = new JSONArray(emailArray);
            }
        }
        return emailJSONArray;
    }

    public void handleTechOnLeave( EntityEvent event,  WorkOrder woNewBean, WorkOrder woOldBean) throws Exception {
        Boolean isAdd = event.getType().equals(EventType.ADD) ? Boolean.TRUE : Boolean.FALSE;
        // String.valueOf turns null into "null", so a technician or due-by time that stays null
        // counts as unchanged, while null to a value counts as a change. On add, only an assigned
        // technician triggers the leave check.
        if( (isAdd && woNewBean.getTechnicianID() != null) ||
                ( !isAdd && ( !String.valueOf(woOldBean.getTechnicianID()).equals(String.valueOf(woNewBean.getTechnicianID()))  || !String.valueOf(woOldBean.getDueByTime()).equals(String.valueOf(woNewBean.getDueByTime())) ) ) ) {
            // -1 stands for no due-by time. The "CurrentTime" setting below replaces it with the
            // present instant.
            Long crittime = woNewBean.getDueByTime() != null ? woNewBean.getDueByTime() : -1l;
            String backupTechBehav = woUtil.backupTechValue();
            if(backupTechBehav.equals("CurrentTime"))
            {
                crittime = System.currentTimeMillis();
            }
            if (woUtil.isTechOnLeave(woNewBean.getTechnicianID(), crittime)) {
                SDResourceBundle resourceBundle = new SDResourceBundle(event.request.userId);
                String msg = resourceBundle.getString("sdp.request.leave.pickup.infomsg");
                // The message names the moment the leave check used, so it must follow the same
                // setting that chose crittime.
                if(backupTechBehav.equals("CurrentTime")) {
                    msg = resourceBundle.getString("sdp.request.leave.pickup.infomsg.created");
                }
                addWarningMessageToResponse(msg);
            }
        }
    }

    public Boolean isResourceModified(JSONObject woOldObj , JSONObject woNewObj) throws Exception{
        // optJSONObject gives null when "resources" is absent or not an object, and the diff
        // receives that null as it is.
        JSONObject oldResources = woOldObj.optJSONObject("resources");
        JSONObject newResources = woNewObj.optJSONObject("resources");
        JSONObject diffJSON = JSONUtil.getInstance().findDiffJSONObject(oldResources, newResources);   //No I18N
        if(diffJSON != null && diffJSON.has("new") && diffJSON.getJSONObject("new") != JSONObject.NULL && diffJSON.getJSONObject("new").length() > 0) {
            // Returning true if New object is having any values other than checkbox
            JSONObject newJSON = diffJSON.getJSONObject("new");
            Iterator resItr = newJSON.keys();
            while (resItr.hasNext()) {
                String newKey = resItr.next().toString();
                Iterator qstnItr = newJSON.getJSONObject(newKey).keys();
                while (qstnItr.hasNext()) {
                    String newQKey = qstnItr.next().toString();
                    if (!newQKey.startsWith("qstn_check_")) {
                        return true;
                    }
                    else    // if there is a checkbox, need to check that is empty checkbox or has some checkbox values
                    {
                        // Reads the whole array from the new resources rather than from the diff,
                        // so a checkbox cleared to an empty array still counts as a change.
                        JSONArray chkBoxArr = newResources.getJSONObject(newKey).getJSONArray(newQKey);
                        // An element carrying "id" is treated as a real selection.
                        if (chkBoxArr.length() == 0 || chkBoxArr.getJSONObject(0).has("id")) {
                            return true;
                        }
                    }
                }
            }

            // Though there are other values inside old json, if the new json is having values(not empty json), if select box is updated with existing values, then no need to return true
            JSONObject diffJSONwithName = JSONUtil.getInstance().findDiffJSONObject(diffJSON.getJSONObject("old"), newJSON, "name");   //No I18N
            if(diffJSONwithName != null && diffJSONwithName.has("new") && diffJSONwithName.getJSONObject("new") != JSONObject.NULL && diffJSONwithName.getJSONObject("new").length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns a null text into "" only in the first row of each table present. Other columns and
     * rows are left as they are.
     */
    protected void handleNullValuesInDO(APIRequest apiRequest, DataObject woDO) throws Exception {
        if (woDO.containsTable("WorkOrderToDescription")) {
            String description = (String) woDO.getFirstValue("WorkOrderToDescription", "FULLDESCRIPTION");
            if (description == null) {
                woDO.set("WorkOrderToDescription", "FULLDESCRIPTION", "");
            }
        }
        if (woDO.containsTable("RequestResolution")) {
            String resolution = (String) woDO.getFirstValue("RequestResolution", "RESOLUTION");
            if (resolution == null) {
                woDO.set("RequestResolution", "RESOLUTION", "");
            }
        }
        if (woDO.containsTable("WorkOrder")) {
            String short_description = (String) woDO.getFirstValue("WorkOrder", "DESCRIPTION");
            if (short_description == null) {
                woDO.set("WorkOrder", "DESCRIPTION", "");
            }
        }
    }

    /**
     * Builds the detail JSON for one request: a GET of the request followed by each key listed in
     * "includes". fromApproval marks the call as coming from an approval and changes which user
     * paths apply.
     */
    public JSONObject getRequestDetailsJSON(HttpServletRequest request, Long woId, DataObject woDO, SDPAPIForm form, boolean fromApproval) {
        JSONObject responseObj = new JSONObject();
        JSONObject input = form.getAPIInputData();
        String entityName = "request";
        logger.log(Level.FINE, "RequestAPI::getRequestDetails :Input "+input);
        boolean isTech = false, isSystemUser = false;
        try {
            Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
            boolean skipValidation = false;
            // With no user in the API context, calls run as the system user with validation
            // skipped. The system user is also never treated as a technician.
            if (userId == null) {                                                                  //No user in API context: act as system user
                userId = HdServiceDeskUtil.getInstance().getSystemUser();
                isSystemUser = true;
                skipValidation = true;
            } else {
                isTech = HdServiceDeskUtil.getInstance().isTechnicianInAPIContext();
            }
            Long templateId = (Long) woDO.getFirstValue("WorkOrder","TEMPLATEID");
            WorkOrderTransientObject woTransientObj = new WorkOrderTransientObject();
            woTransientObj.setRequestTemplateId(templateId);
            woTransientObj.setIsAddRecentItemsEnabled(true);
            if (request!=null) {
                // The approval parameter or flag wins over nmi_preview, and only one of the two
                // modes is set.
                if (request.getParameter("APPROVAL_KEY") != null || fromApproval) {
                    woTransientObj.setFromApproval(true);
                } else if (request.getParameter("nmi_preview") != null) {
                    woTransientObj.setNMIPreview(true);
                }
            }
            HashMap transientMap = new HashMap();
            transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransientObj);
            EntityLocator.getEntityHandler(Entity.getByName("request"));
            APIRequest apiRequest = SDPAPIUtil.invokeAPICall(entityName, woId, EntityOperation.GET, null, null, null,
                    null, Boolean.TRUE, Boolean.valueOf(skipValidation), Boolean.FALSE, userId, Boolean.valueOf(false), transientMap, Boolean.valueOf(false));
            responseObj = apiRequest.er.getResultJSON(EntityOperation.GET);
            if (responseObj.has("response_status")) {
                JSONObject output = responseObj.getJSONObject("response_status");
                String status = output.getString("status");
                // A failed first GET is returned as is. No includes run and current_time is not
                // added.
                if ("failed".equals(status)) {                                                      //Return the failed response as is
                    logger.log(Level.SEVERE, "RequestAPI::getRequestDetails :Error Occured {0}", responseObj);
                    return responseObj;
                }
            }
            
            // Mobile clients get the BCC flag as a string inside the request object.
            if (form.isMobileClient()) {
                responseObj.getJSONObject("request").put("bcc_request", String.valueOf(MailAPI.getInstance().isBccMail(woId)));
            }
            
            // The bean from the first GET is stored as the old bean on the same transient object
            // held in transientMap. Later calls that receive transientMap therefore see it.
            woTransientObj.setOldWOBean((WorkOrder) apiRequest.er.getData());
                        // The bundle goes both into transientMap and onto the thread-local. This
                        // covers code that reads it from either place.
                        SDResourceBundle bnd = new SDResourceBundle(request);
                    transientMap.put("SDResourceBundle",bnd);  //No I18N
                    MDHThreadLocal.setAdditionalInfo("SDResourceBundle",bnd);  //No I18N
            
            JSONObject requestGet = responseObj.getJSONObject("request");
            if(requestGet.has("status"))
            {
                    JSONObject statusObjRes = requestGet.getJSONObject("status");     //No I18N
                    // The status in the response is enriched from the status definitions with
                    // stop_timer, in_progress, internal_name and deleted. It stays unchanged when
                    // no definition data is available.
                    EntityBeanObject statusObj = EntityBeanObject.getNewBeanObject(Entity.getByName("status"),statusObjRes);
                    Long statusId = statusObj.getLong("id");
                            DataObject statDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
                    if(statDO!=null && statDO.containsTable("StatusDefinition")) {
                        Row row = statDO.getRow("StatusDefinition",new Criteria(Column.getColumn("StatusDefinition","STATUSID"),statusId,0));
                        statusObj.put("stop_timer",(Boolean)row.get("STATUSSTOPCLOCK"));
                        statusObj.put("in_progress",(Boolean)row.get("ISPENDING"));
                        statusObj.put("internal_name",(String)row.get("INTERNALNAME"));
                        statusObj.put("deleted",(Boolean)row.get("ISDELETED"));
                        requestGet.put("status", statusObj);
                    }
            }
            
            JSONArray inputArr = new JSONArray();
            // Includes in the input body take precedence over the "includes" request parameter.
            // The parameter must be JSON array text such as ["metainfo","summary"]; text that does
            // not parse throws and lands in the outer catch.
            if (input.has("includes")) {
                inputArr = input.getJSONArray("includes");
            } else if(request!=null){
                String include = request.getParameter("includes");
                if (include != null) {
                    inputArr = new JSONArray(include);
                }
            }
            logger.log(Level.FINE, "RequestAPI::getRequestDetails :InputArr {0}", inputArr);

            // MSP template handling runs on the main response before any include is added.
            if (ServiceDeskUtil.isMSPLicense()) {
                handleTemplateResponseForMSP(responseObj);
            }

            if (inputArr != null) {
                for (int i = 0; i < inputArr.length(); i++) {
                    String key = inputArr.get(i).toString();
                    // Each include has its own try. A failing key is logged and left out of the
                    // response while the remaining keys are still processed.
                    try {
                        // "metainfo" and "request_template" are handled here only and never reach
                        // the user-type checks below.
                        if ("metainfo".equals(key)) {
                            apiRequest = SDPAPIUtil.invokeAPICall(entityName, woId, EntityOperation.GET, null, null, "metainfo",
                                    null, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, userId, Boolean.valueOf(false), transientMap, Boolean.valueOf(false));
                            JSONObject data = (JSONObject) apiRequest.er.getData();
                            if (data.has("fields")) {
                                responseObj.put("metainfo", data.get("fields"));
                            }
                        } else if ("request_template".equals(key)) {
                            HashMap parent = new HashMap();
                            parent.put("entity", "request_template_request");
                            parent.put("id", woId);
                            LinkedList inputLinkedList = new LinkedList();
                            inputLinkedList.add(parent);
                            JSONObject inputForTemplate = new JSONObject();
                            if (fromApproval) {
                                inputForTemplate.put("fromApproval",true);
                            }
                            JSONObject templateDetails = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("GET", inputLinkedList, inputForTemplate);
                            if (templateDetails.has("request_templates")) {
                                JSONArray tempArray = templateDetails.getJSONArray("request_templates");
                                // Only the first template of the returned array is kept.
                                responseObj.put("request_template", tempArray.get(0));
                            }
                        } else {
                        if("priority_matrices".equals(key)) {
                            NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo("/priority_matrices");
                            JSONObject listInfo = new JSONObject();
                            int start_index= 1;
                            Boolean hasMore;
                            JSONArray priorityJsonArr = new JSONArray();
                            // Priority matrices are read in pages of 100, with start_index 1, 101,
                            // 201 and so on, until list_info.has_more_rows is absent or false.
                            // Every page is appended to one array, which is added only if it is
                            // non-empty.
                            do {
                            listInfo.put("list_info",new JSONObject().put("row_count", 100).put("start_index",start_index));
                            APIRequest priorityMatrixJSONReq = SDPAPIUtil.invokeAPICall("priority_matrix", null, EntityOperation.GET, listInfo, navInfo,
                            null, Boolean.TRUE, userId, Boolean.valueOf(false), null);
                            JSONObject priorityJSON = priorityMatrixJSONReq.result.getResultJSON(EntityOperation.GET);
                            hasMore = priorityJSON.optJSONObject("list_info").optBoolean("has_more_rows");
                            start_index += 100;
                            if (priorityJSON.has("priority_matrices")) {
                                priorityJsonArr.putAll(priorityJSON.getJSONArray("priority_matrices"));
                            }
                            } while(hasMore);
                            if (!priorityJsonArr.isEmpty()) {
                                responseObj.put("priority_matrices",priorityJsonArr);
                            }
                        } else if("csi_model".equals(key)){
                            APIRequest csiJSONReq = SDPAPIUtil.invokeAPICall("category", null, EntityOperation.GET, null, null,
                            "get_csi_model", Boolean.TRUE, userId, Boolean.valueOf(false), null);
                            JSONObject csiJSON = csiJSONReq.result.getResultJSON(EntityOperation.GET);
                            if(csiJSON.has("csi_model")){
                                responseObj.put("csi_model", csiJSON.getJSONObject("csi_model"));
                            }
                        } else if("requester_detail".equals(key)){
                                Long requesterId = (Long)woDO.getFirstValue("WorkOrder","REQUESTERID");
                                // Requester details need two calls: the user itself, then its
                                // metainfo. The combined object is added only when the first call
                                // returns a "user".
                                apiRequest = SDPAPIUtil.invokeAPICall("user",requesterId, EntityOperation.GET, null, null, null
                                , null, Boolean.TRUE, Boolean.valueOf(true), Boolean.TRUE, userId, Boolean.valueOf(false),transientMap, Boolean.valueOf(false));
                                JSONObject userData = apiRequest.er.getResultJSON(EntityOperation.GET);
                                if(userData.has("user"))
                                {
                                    JSONObject reqstrData = new JSONObject();
                                    apiRequest = SDPAPIUtil.invokeAPICall("user",requesterId, EntityOperation.GET, null, null, "metainfo"
                                    , null, Boolean.TRUE, Boolean.valueOf(true), Boolean.TRUE, userId, Boolean.valueOf(false),transientMap, Boolean.valueOf(false));
                                    JSONObject metainfoData = (JSONObject)apiRequest.result.er.getData();
                                    reqstrData.put("metainfo", metainfoData);
                                    reqstrData.put("requester",userData.get("user"));
                                    responseObj.put("requester_detail", reqstrData);
                                }
                        }

                        // && binds before ||, so this block is skipped only when the key is
                        // "conversations" and the caller is the system user or comes from
                        // approval. That case alone takes the else branch below and fetches public
                        // conversations. A technician or requester asking for "conversations" gets
                        // nothing added here.
                        if (!isSystemUser && !fromApproval || !"conversations".equals(key)) {
                        // Keys here are open to any API user except the system user. "_links",
                        // "request_associations", "nav_details", "summary" and
                        // "self_service_portal" end with continue and skip the technician-only
                        // block. "status" falls through to it, but no key there matches.
                        if (!isSystemUser) {
                            if ("_links".equals(key)) {
                                JSONArray requestLinks = LinksAPIUtil.getInstance().getRequestLinksDetails(woId, isTech, userId, woDO,(WorkOrder)requestGet);
                                responseObj.put("_links", requestLinks);
                                continue;
                            }
                            else if ("request_associations".equals(key)) {
                                    JSONObject reqAssoJson = new JSONObject();
                                    JSONArray reqAssociation = new JSONArray();
                                    Row woRow = woDO.getRow("WorkOrder");
                                    // Each flag set on the WorkOrder row adds one association
                                    // entry, in the order initiated change, caused-by change,
                                    // problem, project. With no flag set, an empty array is still
                                    // returned.
                                    if ((Boolean) woRow.get("HASCHANGE")) {
                                        reqAssoJson = this.getReqAssoDetails("request_initiated_change", "request_initiated_change", woId, userId, transientMap);
                                        reqAssociation.put(reqAssoJson);
                                    }
                                    if ((Boolean) woRow.get("HASCAUSEDBYCHANGE")) {
                                        reqAssoJson = this.getReqAssoDetails("request_caused_by_change", "request_caused_by_change", woId, userId, transientMap);
                                        reqAssociation.put(reqAssoJson);
                                    }
                                    if ((Boolean) woRow.get("HASPROBLEM")) {
                                        reqAssoJson = this.getReqAssoDetails("problem", "request_problem_association", woId, userId, transientMap);
                                        reqAssociation.put(reqAssoJson);
                                    }
                                    if ((Boolean) woRow.get("HASPROJECT")) {
                                        reqAssoJson = this.getReqAssoDetails("projects", "project_request_association", woId, userId, transientMap);
                                        reqAssociation.put(reqAssoJson);
                                    }
                                    responseObj.put("request_associations", reqAssociation);
                                    continue;
                                } else if ("nav_details".equals(key)) {
                                            HashMap navDetailsMap = new HashMap();
                                            // This reads the request id list kept in the HTTP
                                            // session under a key that includes the current
                                            // helpdesk. It needs a non-null request.
                                            ArrayList list = (ArrayList) request.getSession().getAttribute("WOID_LIST_" + MDHThreadLocal.getHelpdesk());      //No I18N
                                            String navURL = "/WorkOrder.do?woMode=viewWO";
                                            navDetailsMap.put("LIST", list);
                                            navDetailsMap.put("URL", navURL);
                                            navDetailsMap.put("PARAM", "woID");
                                            navDetailsMap.put("ID", woId);
                                            responseObj.put("nav_details", navDetailsMap);
                                            continue;
                                } else if ("summary".equals(key)) {
                                    JSONObject responseJSON = this.getDetailJSON("summary", "requests", woId, userId);
                                    responseObj.put("summary", responseJSON.get("request_summary"));
                                    continue;
                                } else if ("self_service_portal".equals(key)) {
                                    HashMap parent = new HashMap();
                                    parent.put("entity", "self_service_portal_settings");
                                    LinkedList inputLinkedList = new LinkedList();
                                    inputLinkedList.add(parent);
                                    JSONObject output = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("GET_ALL", inputLinkedList, null);
                                    if (output.has("self_service_portal_settings")) {
                                        JSONArray portalArray = output.getJSONArray("self_service_portal_settings");
                                        responseObj.put("self_service_portal", portalArray.get(0));
                                    }
                                    continue;
                                } else if ("status".equals(key)) {
                                    NavigationInfo navInfo;
                                    // For a duplicate request, statuses come from the generic
                                    // status path without the transient data. Otherwise they come
                                    // from this request's own status path.
                                    if (input.has("for") && input.getString("for").equals("duplicate_request")) {
                                        navInfo = APIFrameworkUtil.getNavigationInfo("/requests/status");
                                        responseObj.put("status", getStatusAllowedValues(navInfo, null, null));
                                    } else {
                                        navInfo = APIFrameworkUtil.getNavigationInfo("/requests/" + woId + "/status");
                                        responseObj.put("status", getStatusAllowedValues(navInfo, transientMap , null));
                                    }
                                }
                            }
                            // isTech is only ever set for a user found in the API context, so the
                            // system user never reaches these keys.
                            if (isTech) {
                                if ("custom_menus".equals(key)) {
                                    JSONArray menus = LinksAPIUtil.getInstance().getRequestMenuDetails(woId, isTech, userId, woDO);
                                    responseObj.put("custom_menus", menus);
                                } else if ("asset_list".equals(key)) {
                                    JSONObject assetDetails = RequestSummaryUtil.getInstance().getAssetDetails(request, woId);
                                    if (assetDetails.has("asset_list")) {
                                        responseObj.put("asset_list", assetDetails.get("asset_list"));
                                    }
                                    if (assetDetails.has("toolsAllowed")) {
                                        responseObj.put("toolsAllowed", assetDetails.get("toolsAllowed"));
                                    }
                                } else if ("dependency".equals(key)) {
                                    JSONObject baseReq = responseObj.getJSONObject("request");
                                    // This requires has_dependency in the base request JSON. The
                                    // pending flag is true only for users with the ModifyRequests
                                    // role whose request has dependencies still pending; every
                                    // other case gets false.
                                    Boolean hasDependency = baseReq.getBoolean("has_dependency");
                                    if (HdServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("ModifyRequests") && hasDependency && RequestDependencyUtil.getInstance().hasPendingDependencyRequests(woId)) {
                                        responseObj.put("has_pending_dependency", true);
                                    } else {
                                        responseObj.put("has_pending_dependency", false);
                                    }
                                } else if ("timer_getall".equals(key)) {
                                    if (woDO.containsTable("WorkOrderStates")) {
                                        Row wosRow = woDO.getRow("WorkOrderStates");
                                        Long statusID = (Long) wosRow.get("STATUSID");
                                        Boolean isPending = HdServiceDeskUtil.getInstance().getIsPending(statusID);
                                        // Worklog timers are fetched only while the request's
                                        // current status is a pending one.
                                        if (isPending) {
                                            JSONObject responseJSON = this.getDetailJSON("worklog_timers", "requests", woId, userId);
                                            if (responseJSON.has("worklog_timers")) {
                                                JSONArray timerArr = responseJSON.getJSONArray("worklog_timers");
                                                responseObj.put("timer_getall", timerArr);
                                            }
                                        }
                                    }
                                } else if (WOConvenienceOperations.GET_TRANSITIONS.getURLString().equals(key)) {
                                    // Transitions need a lifecycle row on the WorkOrder. Under an
                                    // SCP license, the AutomationBundle module must also be
                                    // enabled.
                                    if (woDO.containsTable("WorkOrderToLifecycle") && (!ServiceDeskUtil.isSCPLicense() || ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle"))) {
                                        Row woToLCRow = woDO.getRow("WorkOrderToLifecycle");
                                        Long lifeCycleID = (Long) woToLCRow.get("LIFECYCLEID"); //No I18N
                                        if (lifeCycleID != null) {
                                            APIRequest newRequest = SDPAPIUtil.invokeAPICall("request", woId, EntityOperation.GET, null, null, WOConvenienceOperations.GET_TRANSITIONS.getURLString(), Boolean.valueOf(true), userId, Boolean.valueOf(true), transientMap);
                                            JSONObject[] getTransitionsOutput = (JSONObject[]) newRequest.er.getData();
                                            responseObj.put(WOConvenienceOperations.GET_TRANSITIONS.getURLString(), getTransitionsOutput);
                                        }
                                    }
                                } else if ("refresh_frequency".equals(key)) {
                                    Long accountId = ServiceDeskUtil.getInstance().getAccountId();
                                    String refreshTime = HdServiceDeskUtil.getInstance().getUserPreference(accountId.longValue(), "REFRESH-TIME"); //No I18N
                                    // A missing refresh preference is reported as "0".
                                    if (refreshTime == null) {
                                        refreshTime = "0";//No I18N
                                    }
                                    responseObj.put("refresh_frequency", refreshTime);
                                } else if ("sort_info".equals(key)) {
                                    Long accountId = ServiceDeskUtil.getInstance().getAccountId();
                                    // The cache key holds both the portal's request view name and
                                    // the account id, so each account keeps its own sort entry.
                                    String persViewName = MDHSettings.getInstance().getPortalViewName("RequestsView") + "_PERSVIEW_" + accountId; //No I18N
                                    JSONObject sortInfoJson = (JSONObject) CacheUtil.getFromLRUCache("PERSVIEW_SORT_INFO", persViewName);
                                    if (sortInfoJson == null) {
                                        // Double-checked lookup: the second read inside the lock
                                        // avoids a repeat query when another thread filled the
                                        // entry in the meantime. The lock is this instance, so
                                        // only callers sharing the same WorkOrderAPIUtil object
                                        // wait on each other.
                                        synchronized (this) {
                                            sortInfoJson = (JSONObject) CacheUtil.getFromLRUCache("PERSVIEW_SORT_INFO", persViewName);
                                            if (sortInfoJson == null) {
                                                SelectQuery viewConfigQuery = new SelectQueryImpl(new Table("ViewConfiguration"));
                                                viewConfigQuery.addSelectColumn(new Column("ViewConfiguration", "VIEWNAME_NO"));
                                                Criteria cr = new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME"), persViewName, 0);
                                                viewConfigQuery.setCriteria(cr);
                                                DataObject dObj = ResourcesUtil.getInstance().get(viewConfigQuery);
                                                ArrayList tableNames = new ArrayList();
                                                // ACTableViewConfig is passed as the table list
                                                // stored with the cache entry.
                                                tableNames.add("ACTableViewConfig");
                                                if (dObj.containsTable("ViewConfiguration")) {                                                            //No I18N
                                                    Long viewname_no = (Long) dObj.getFirstValue("ViewConfiguration", "VIEWNAME_NO");
                                                    SelectQuery query = new SelectQueryImpl(new Table("ACTableViewConfig"));
                                                    query.addSelectColumn(new Column("ACTableViewConfig", "NAME"));
                                                    query.addSelectColumn(new Column("ACTableViewConfig", "SORTCOLUMN"));
                                                    query.addSelectColumn(new Column("ACTableViewConfig", "SORTORDER"));
                                                    cr = new Criteria(Column.getColumn("ACTableViewConfig", "NAME"), viewname_no, 0);
                                                    query.setCriteria(cr);
                                                    dObj = ResourcesUtil.getInstance().get(query);
                                                    String sortField = (String) dObj.getFirstValue("ACTableViewConfig", "SORTCOLUMN");
                                                    String sortOrder = (String) dObj.getFirstValue("ACTableViewConfig", "SORTORDER");
                                                    logger.log(Level.FINE, "RequestAPI::getRequestDetails sortColumn {0} sortOrder : {1}", new Object[] { sortField, sortOrder});
                                                    if (sortField != null) {
                                                        sortField = getRequestViewClientToApiKey(sortField);
                                                        // The sort order is lowercased only when a sort
                                                        // column exists, and is then used as read.
                                                        sortInfoJson = getSortInfoJson(sortField, sortOrder.toLowerCase());
                                                    }
                                                }
                                                // With no matching view or no sort column, the
                                                // default is id descending. That default is cached
                                                // too, so the tables are not queried again for this
                                                // key.
                                                if (sortInfoJson == null) {
                                                    sortInfoJson = getSortInfoJson("id", "desc");
                                                }
                                                CacheUtil.addToLRUCache("PERSVIEW_SORT_INFO", persViewName, sortInfoJson, tableNames);
                                            }
                                        }
                                    }
                                    responseObj.put("sort_info", sortInfoJson);
                                } else if ("techs_on_leave".equals(key)) {
                                    responseObj.put("techs_on_leave", this.getTechniciansOnLeave());
                                }
                            }
                        } else {
                            // optString yields an empty string when approvalKey is absent from the
                            // input.
                            transientMap.put("approvalKey", input.optString("approvalKey"));
                            transientMap.put("fromApproval", fromApproval);
                            JSONArray publicAllConvArray = getAllRequestPublicConversations(woId, true, userId, transientMap, false);
                            responseObj.put("conversations", publicAllConvArray);
                        }
                        }
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Error while fetching details for request {0}", key);
                        ex.printStackTrace();
                    }
                }
            }
            // The server time is added last, only when the main GET succeeded and no outer
            // exception occurred.
            responseObj.put("current_time", System.currentTimeMillis());

            logger.log(Level.FINE, "RequestAPI::getRequestDetails : {0}", responseObj);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error occurred while fetching RequestAPI::getRequestDetails");
            e.printStackTrace();
        }
        return responseObj;
    }

    /**
     * Fetches one associated sub-resource of request woId through the internal API layer, as
     * userId, and wraps it under the entity name.
     */
    private JSONObject getReqAssoDetails(String urlName, String entity, Long woId, Long userId, HashMap transientMap) {
        JSONObject reqAssoJson = new JSONObject();
        try {
            NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo("/requests/" + woId + "/" + urlName);
            APIRequest apiRequest = SDPAPIUtil.invokeAPICall(entity, null, EntityOperation.GET, null, navInfo, null, null, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, userId, Boolean.valueOf(false), transientMap, Boolean.valueOf(false));

            JSONObject reqAssoEntityJson = apiRequest.result.getResultJSON(EntityOperation.GET);
            JSONArray resultArray = reqAssoEntityJson.optJSONArray(urlName);
            JSONObject result = new JSONObject();
            // Only the first associated record is kept. A missing or empty array stores an empty
            // object under the entity key.
            if (resultArray != null && resultArray.length() > 0) {
                result = resultArray.getJSONObject(0);
            }
            reqAssoJson.put(entity, result);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error occurred while fetching associated request details: {0}", urlName);
            Thread.dumpStack();
            e.printStackTrace();
        }
        return reqAssoJson;
    }

    /**
     * Builds a new list on each call, so callers may modify the result.
     */
    private static ArrayList allowedFieldsForWFRuleFieldUpdateAction(String type) {
        ArrayList allowedFields = new ArrayList();
        allowedFields.add("priority");
        allowedFields.add("category");
        allowedFields.add("subcategory");
        allowedFields.add("item");
        allowedFields.add("level");
        allowedFields.add("mode");
        allowedFields.add("status");
        allowedFields.add("template");
        allowedFields.add("group");
        allowedFields.add("technician");
        allowedFields.add("request_type");
        allowedFields.add("urgency");
        allowedFields.add("impact");
        allowedFields.add("impact_details");

        // Site is only offered outside MSP/SCP installs.
        if (!ServiceDeskUtil.isMSPOrSCP()) {
            allowedFields.add("site");
        }

        allowedFields.add("udf_fields");
        allowedFields.add("closure_code");
        allowedFields.add("closure_comments");
        allowedFields.add("is_fcr");

        if ("incident_request_business_rule.field_update".equals(type)) {
            allowedFields.add("service_category");
        }

        // Resources and editor are offered only for service request business rules and pre-rules.
        if ("service_request_business_rule.field_update".equals(type) || "request_pre_rule.field_update".equals(type)) {
            allowedFields.add("resources");
            allowedFields.add("editor");
        }

        // type.equals needs a non-null type here. The public entry point guarantees that. Under
        // MSP an account pair is offered, while the SCP branch offers product instead.
        if (ServiceDeskUtil.isMSPOrSCP() && (type.equals("incident_request_business_rule.field_update") || type.equals("service_request_business_rule.field_update"))) {
            if (ServiceDeskUtil.isMSPLicense()) {
                allowedFields.add("accountcontract");
                allowedFields.add("account");
            } else {
                allowedFields.add("product");
            }
            allowedFields.add("is_billable");
        }


        return allowedFields;
    }

    /**
     * Returns the fields whose allowed values for the given context are built separately. An
     * unknown type gives an empty list.
     */
    public ArrayList getFieldsForSeparateAllowedValuesHandling(String type){
        ArrayList fields = new ArrayList();
        if("incident_request_business_rule".equals(type) || "service_request_business_rule".equals(type) || "request_custom_trigger".equals(type) || "rlc".equals(type)){
            fields.add("status");
            fields.add("requester");
            fields.add("on_behalf_of");
            fields.add("editor");
            fields.add("site");
            fields.add("assets");
            fields.add("group");
            fields.add("template");
        }
        if("request_custom_trigger".equals(type) || "rlc".equals(type)){
            fields.add("sla");
        }
        if("list_view_filter".equals(type) || "advanced_search_filter".equals(type)){
            fields.add("on_behalf_of");
            fields.add("status");
            fields.add("requester");
        }
        if ("request_business_rule_unique_group".equals(type)){
            fields.add("group");
        }
        if ("dashboard".equals(type)){
            fields.add("status");
        }
        return fields;
    }

    public ArrayList getSupportedForParamForAllowedValues(){
        ArrayList<String> forParam = new ArrayList();
        forParam.add("incident_request_business_rule");
        forParam.add("service_request_business_rule");
        forParam.add("request_custom_trigger");
        forParam.add("rlc");
        forParam.add("list_view_filter");
        forParam.add("advanced_search_filter");
        forParam.add("dashboard");
        forParam.add("request_business_rule_unique_group");
        forParam.add("dashboard");
        return forParam;
    }

    /**
     * At most one role is added, since the branches are exclusive. Unknown types give an empty
     * list.
     */
    public ArrayList getRolesBasedOnTypeForAllowedValues(String type){
        ArrayList roles = new ArrayList();
        if ("incident_request_business_rule".equals(type) || "request_business_rule_unique_group".equals(type)) {
            roles.add("IncidentBusinessRuleConfig");
        }
        else if ("service_request_business_rule".equals(type) || "request_business_rule_unique_group".equals(type)) {
            roles.add("ServiceRequestConfig");
        }
        else if ("request_custom_trigger".equals(type)) {
            roles.add("CommonRequestConfig");
        }
        else if ("rlc".equals(type)) {
            roles.add("RLCConfig");
        }
        else if ("list_view_filter".equals(type) || "advanced_search_filter".equals(type) || "dashboard".equals(type)) {
            roles.add("ViewRequests");
        }
        return roles;
    }

    /**
     * True only for a site admin who lacks HelpdeskConfig. A failed role check counts as false.
     */
    public Boolean isSDSiteAdminTech() {
        try {
            if (ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDSiteAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("HelpdeskConfig")) {
                return Boolean.TRUE;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while checking sdsiteadmin role for user");
            ex.printStackTrace();
        }
        return Boolean.FALSE;
    }

    /**
     * Builds the filter for templates selectable in rules. Deleted, inactive and "Default Service
     * Item" templates are excluded.
     */
    public Criteria getTemplateAllowedValuesCriteriaForRules() throws Exception {
        Criteria cri = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.valueOf(false), 0);
        cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), "INACTIVE", 1));
        ArrayList<Long> serviceIds = ServiceCatalogUtil.getInstance().getActiveServiceIds();
        // Templates with no parent service always pass. The active-service alternative is only
        // added when there is at least one active service id.
        Criteria categoryActiveCri = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), null, 0);
        if (!serviceIds.isEmpty()) {
            categoryActiveCri = categoryActiveCri.or(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceIds.toArray(), 8);
        }
        cri = cri.and(categoryActiveCri);
        cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Service Item", 1));

        // Catalog templates are hidden while the service catalog module is disabled.
        if (!ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
            cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.valueOf(false), 0));
        }
        return cri;
    }

    /**
     * Limits organisations to the site ids stored under config id 1. Site admins are further
     * limited to their mapped sites.
     */
    public Criteria getCriteriaForOperHrsSite(Criteria returnCrit, APIRequest apiRequest) throws Exception {
        SelectQuery siteSq1 = new SelectQueryImpl(Table.getTable("SiteConfigSettings"));
        Criteria cri = new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), Integer.valueOf(1), 0);
        siteSq1.setCriteria(cri);
        siteSq1.addSelectColumn(Column.getColumn("SiteConfigSettings", "SITEID"));
        // Helpdesk scoping is applied to each subquery so that site ids from other helpdesks are
        // not matched.
        MDHSettings.getInstance().updateHelpdeskCriteria(siteSq1);
        DerivedColumn column = new DerivedColumn("SITEID", siteSq1);
        Criteria finalCrit = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), column, 8);

        if (HdServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDSiteAdmin")) {
            SelectQuery notDefaultSQL = new SelectQueryImpl(Table.getTable("SiteConfigSettings"));
            notDefaultSQL.addSelectColumn(Column.getColumn("SiteConfigSettings", "SITEID"));
            Criteria notDefaultRefer = new Criteria(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"), null, 1);
            notDefaultRefer = notDefaultRefer.and(new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", 0));
            Criteria notReferCrit = new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", 1);
            // Reuses the config id condition. A site passes if it refers to another site by id, or
            // if its setting is not "refer".
            notDefaultSQL.setCriteria(cri.and(notDefaultRefer.or(notReferCrit)));
            MDHSettings.getInstance().updateHelpdeskCriteria(notDefaultSQL);
            DerivedColumn dc = new DerivedColumn("SITEID", notDefaultSQL);
            Criteria c = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), dc, 8);
            Vector sites = ServiceDeskUtil.getInstance().getUserSiteMappingCache(apiRequest.userId);
            c = c.and(new Criteria(Column.getColumn("SiteDefinition", "SITEID"), sites.toArray(), 8));
            finalCrit = finalCrit.and(c);
        }
        // With no incoming criteria the site filter is returned alone. Otherwise it is ANDed in.
        if (returnCrit != null) {
            returnCrit = returnCrit.and(finalCrit);
        } else {
            returnCrit = finalCrit;
        }
        return returnCrit;
    }

    public ArrayList getAllowedFieldsForRulePreviousValueCondition(String type){
        ArrayList allowedFields = new ArrayList();
        allowedFields.add("requester");
        allowedFields.add("technician");
        allowedFields.add("template");
        allowedFields.add("subject");
        allowedFields.add("description");
        allowedFields.add("on_behalf_of");
        allowedFields.add("assets");
        allowedFields.add("service_category");
        allowedFields.add("priority");
        allowedFields.add("level");
        allowedFields.add("mode");
        allowedFields.add("status");
        allowedFields.add("category");
        allowedFields.add("subcategory");
        allowedFields.add("item");
        allowedFields.add("request_type");
        allowedFields.add("urgency");
        allowedFields.add("impact");
        allowedFields.add("impact_details");
        allowedFields.add("site");
        allowedFields.add("is_first_response_overdue");
        allowedFields.add("has_dependency");
        allowedFields.add("content");
        allowedFields.add("has_linked_requests");
        allowedFields.add("closure_code");
        allowedFields.add("closure_comments");
        allowedFields.add("is_reopened");
        allowedFields.add("is_shared");
        allowedFields.add("is_overdue");
        allowedFields.add("has_notes");
        allowedFields.add("is_fcr");
        allowedFields.add("udf_fields");
        allowedFields.add("group");
        allowedFields.add("requester_ack_resolution");
        // type must be non-null. Lifecycle after-rules get the service fields but are the only
        // type that never gets approval_status.
        if ((type.equals("service_request_business_rule.criteria")) || (type.equals("request_custom_trigger.criteria")) || (type.equals("lifecycle_after_rule"))) {
            allowedFields.add("service_cost");
            allowedFields.add("editor");
            allowedFields.add("total_cost");
        }
        if ((type.equals("request_custom_trigger.criteria")) || (type.equals("lifecycle_after_rule"))) {
            allowedFields.add("is_service_request");
        }
        if (!type.equals("lifecycle_after_rule")) {
            allowedFields.add("approval_status");
        }
        return allowedFields;
    }

    /**
     * Only criteria types contained in this set receive the account-related fields in
     * allowedFieldsForWFRuleCriteria. An empty set means no type gets them.
     */
    protected static HashSet<String> WFRuleCriteriaWithMSPFields = new HashSet();

    private static ArrayList allowedFieldsForWFRuleCriteria(String type) {
        RequestWorkFlowRuleUtil.ForEnum forStr = RequestWorkFlowRuleUtil.ForEnum.getValueForString(type);
        boolean isServiceModuleEnabld = false;
        // If the catalog check fails, the module is treated as disabled and the service-only
        // fields are left out.
        try {
            isServiceModuleEnabld = ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while checking service catalog module is enabled or not");
            ex.printStackTrace();
        }

        ArrayList allowedFields = new ArrayList();
        allowedFields.add("requester");
        allowedFields.add("technician");
        allowedFields.add("template");
        allowedFields.add("email_cc");
        allowedFields.add("email_to");
        allowedFields.add("subject");
        allowedFields.add("description");
        // OBO is offered only when the global config value is "true", in any case. A failed lookup
        // just leaves the field out.
        try {
            String isOboEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_BEHALF_OF_USERFIELD", "RequesterFeatures");
            if (isOboEnabled != null && "true".equalsIgnoreCase(isOboEnabled)) {
                allowedFields.add("on_behalf_of");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while checking global config value for OBO users");
            e.printStackTrace();
        }
        allowedFields.add("created_by");
        allowedFields.add("department");
        allowedFields.add("assets");
        allowedFields.add("service_category");
        allowedFields.add("priority");
        allowedFields.add("level");
        allowedFields.add("mode");
        allowedFields.add("status");
        allowedFields.add("category");
        allowedFields.add("subcategory");
        allowedFields.add("item");
        allowedFields.add("request_type");
        allowedFields.add("urgency");
        allowedFields.add("impact");
        allowedFields.add("impact_details");
        allowedFields.add("site");
        allowedFields.add("approval_status");
        allowedFields.add("is_first_response_overdue");
        allowedFields.add("content");
        allowedFields.add("closure_code");
        allowedFields.add("closure_comments");
        allowedFields.add("is_reopened");
        allowedFields.add("is_overdue");
        allowedFields.add("is_fcr");
        allowedFields.add("udf_fields");
        allowedFields.add("group");
        allowedFields.add("requester_ack_resolution");
        allowedFields.add("space");
        allowedFields.add("maintenance");

        // Timer criteria omit the dependency, notes, link, current user and shared fields.
        if (!type.equals("request_timer.criteria")) {
            allowedFields.add("has_dependency");
            allowedFields.add("has_notes");
            allowedFields.add("has_linked_requests");
            allowedFields.add("current_user");
            allowedFields.add("is_shared");
        }
        // Timer fields apply only to criteria of pre-rules and post-rules.
        if (forStr != null && (forStr.workFlowType.equals(WorkFlowConfig.WorkFlowType.PRE_RULES) || forStr.workFlowType.equals(WorkFlowConfig.WorkFlowType.POST_RULES)) && forStr.isCriteriaMetaInfo()) {
            allowedFields.add("timer_name");
            allowedFields.add("timer_stage_name");
            allowedFields.add("repeat_count");
        }
        if (forStr != null && forStr.isCriteriaMetaInfo()) {
            allowedFields.add("created_time");
            allowedFields.add("due_by_time");
            allowedFields.add("responded_time");
            allowedFields.add("resolved_time");
            allowedFields.add("completed_time");
            allowedFields.add("first_response_due_by_time");
        }
        if (isServiceModuleEnabld && forStr != null && forStr.includeServiceUDF() && forStr.isCriteriaMetaInfo()) {
            allowedFields.add("service_cost");
            allowedFields.add("editor");
            if (type.equals("request_timer.criteria")) {
                allowedFields.add("is_editing_completed");
            }
            allowedFields.add("total_cost");
            allowedFields.add("sla");
        }
        if (isServiceModuleEnabld && forStr != null && forStr.udfType.equals("all") && forStr.isCriteriaMetaInfo()) {
            allowedFields.add("is_service_request");
        }

        // This reads forStr without a null check, so it relies on the caller having rejected
        // unknown types, as getAllowedFieldsForWFRule does.
        if (isServiceModuleEnabld && forStr.includeServiceUDF()) {
            allowedFields.add("resources");
        }
        // Account fields go only to types listed in WFRuleCriteriaWithMSPFields, and only on MSP
        // or SCP installs. Subaccount and product are SCP-only.
        if (ServiceDeskUtil.isMSPOrSCP() && WFRuleCriteriaWithMSPFields.contains(type)) {
            allowedFields.add("account");
            if (ServiceDeskUtil.isSCPLicense()) {
                allowedFields.add("subaccount");
                allowedFields.add("product");
            }
            // Accountcontract is added for every MSP license, but under SCP only when the rule is
            // not a request-module business rule.
            if (ServiceDeskUtil.isMSPLicense() || (!("request".equals(forStr.module))) || (!(WorkFlowConfig.WorkFlowType.BUSINESS_RULES.equals(forStr.workFlowType)))) {

                allowedFields.add("accountcontract");
            }
        }

        return allowedFields;
    }

    public static ArrayList getAllowedFieldsForWFRule(String type) {
        ArrayList allowedFields = new ArrayList();

        RequestWorkFlowRuleUtil.ForEnum forEnumStr = RequestWorkFlowRuleUtil.ForEnum.getValueForString(type);
        // Null, empty or unrecognised types yield an empty list rather than an error. This guard
        // keeps the private builders, which call type.equals and forStr members, from seeing null.
        if (type == null || type.equals("") || forEnumStr == null){
            return allowedFields;
        }
        // Field-update meta info is tested before criteria meta info, so a type flagged as both
        // gets the field-update list.
        if (forEnumStr.isFieldUpdateMetaInfo()) {
            return allowedFieldsForWFRuleFieldUpdateAction(type);
        } else if (forEnumStr.isCriteriaMetaInfo()) {
            return allowedFieldsForWFRuleCriteria(type);
        }

        return allowedFields;
    }

	/**
	 * Returns the field names one API context may use. A null or unknown type gives an empty list,
	 * not null. Each call builds a new list, so callers may change it freely.
	 */
	public static ArrayList getAllowedFields(String type)
	{
		ArrayList allowedFields = new ArrayList();
		
		if(type != null && type.equals("requestproperties")){			
			allowedFields.add("service_category");
			allowedFields.add("priority");
			allowedFields.add("category");
			allowedFields.add("subcategory");
			allowedFields.add("item");
			allowedFields.add("level");
			allowedFields.add("mode");
			allowedFields.add("group");
			allowedFields.add("urgency");
			allowedFields.add("impact");			
			allowedFields.add("request_type");
			allowedFields.add("impact_details");
			allowedFields.add("technician");
			allowedFields.add("subject");
			allowedFields.add("site");
			allowedFields.add("udf_fields");
			allowedFields.add("requester");
			allowedFields.add("department");
			allowedFields.add("assets");
			allowedFields.add("description");
			allowedFields.add("status");
			allowedFields.add("attachments");
			allowedFields.add("due_by_time");
		}else if(type != null && type.equals("advanced_search_filter")){
			allowedFields.add("service_category");
			allowedFields.add("priority");
			allowedFields.add("category");
			allowedFields.add("subcategory");
			allowedFields.add("item");
			allowedFields.add("level");
			allowedFields.add("mode");
			allowedFields.add("group");
			allowedFields.add("urgency");
			allowedFields.add("impact");			
			allowedFields.add("request_type");
			allowedFields.add("technician");
			allowedFields.add("subject");
			allowedFields.add("site");
			allowedFields.add("udf_fields");


			allowedFields.add("approval_status");
			allowedFields.add("assets");
			allowedFields.add("completed_time");
			allowedFields.add("created_by");
			allowedFields.add("created_time");
			allowedFields.add("department");
			allowedFields.add("description");
			allowedFields.add("due_by_time");
			allowedFields.add("is_fcr");
			allowedFields.add("is_first_response_overdue");
			allowedFields.add("last_updated_time");
			allowedFields.add("on_behalf_of");
			allowedFields.add("is_overdue");
			allowedFields.add("is_reopened");
			allowedFields.add("id");
			allowedFields.add("status");
			allowedFields.add("requester");
			allowedFields.add("resolved_time");
			allowedFields.add("responded_time");
			allowedFields.add("first_response_due_by_time");
			allowedFields.add("time_elapsed");
			allowedFields.add("closure_code");
			allowedFields.add("closure_comments");
			allowedFields.add("sla");
			allowedFields.add("content");
			allowedFields.add("cancel_requested");
			allowedFields.add("reason_for_cancel");
			allowedFields.add("assigned_time");
			allowedFields.add("total_cost");
			allowedFields.add("template");
			allowedFields.add("is_shared");
			allowedFields.add("onhold_time");
			allowedFields.add("age_after_violation");
			allowedFields.add("impact_details");
			allowedFields.add("total_unassigned_time");
			allowedFields.add("sla_violated_group");
			allowedFields.add("sla_violated_technician");
			allowedFields.add("fr_sla_violated_group");
			allowedFields.add("fr_sla_violated_technician");
			allowedFields.add("maintenance");
		}else if(type != null && type.equals("list_view_filter")){
			allowedFields.add("service_category");
			allowedFields.add("priority");
			allowedFields.add("category");
			allowedFields.add("subcategory");
			allowedFields.add("item");
			allowedFields.add("level");
			allowedFields.add("mode");
			allowedFields.add("group");
			allowedFields.add("urgency");
			allowedFields.add("impact");			
			allowedFields.add("request_type");
			allowedFields.add("technician");	
			allowedFields.add("subject");
			allowedFields.add("site");
			allowedFields.add("udf_fields");
			allowedFields.add("approval_status");
			allowedFields.add("assets");
			allowedFields.add("completed_time");
			allowedFields.add("created_by");
			allowedFields.add("created_time");
			allowedFields.add("department");
			allowedFields.add("due_by_time");
			allowedFields.add("is_fcr");
			allowedFields.add("is_first_response_overdue");
			allowedFields.add("last_updated_time");
			allowedFields.add("on_behalf_of");
			allowedFields.add("is_overdue");
			allowedFields.add("is_reopened");
			allowedFields.add("id");
			allowedFields.add("status");
			allowedFields.add("requester");	
			allowedFields.add("resolved_time");
			allowedFields.add("responded_time");
			allowedFields.add("first_response_due_by_time");
			allowedFields.add("time_elapsed");
			allowedFields.add("closure_code");	
			allowedFields.add("closure_comments");	
			allowedFields.add("sla");
			allowedFields.add("cancel_requested");
			allowedFields.add("reason_for_cancel");
			allowedFields.add("assigned_time");
			allowedFields.add("total_cost");
			allowedFields.add("template");
			allowedFields.add("is_shared");
			allowedFields.add("onhold_time");
			allowedFields.add("age_after_violation");
			allowedFields.add("impact_details");
			allowedFields.add("total_unassigned_time");
			allowedFields.add("sla_violated_group");
			allowedFields.add("sla_violated_technician");
			allowedFields.add("fr_sla_violated_group");
			allowedFields.add("fr_sla_violated_technician");
			allowedFields.add("maintenance");
		}
		else if(type != null && (type.equals("lc_criteria") || type.equals("lc_field_update_action"))){
			allowedFields.add("priority");
			allowedFields.add("category");
			allowedFields.add("subcategory");
			allowedFields.add("item");
			allowedFields.add("level");
			allowedFields.add("mode");
			allowedFields.add("group");
			allowedFields.add("urgency");
			allowedFields.add("impact");			
			allowedFields.add("request_type");
			allowedFields.add("impact_details");
			allowedFields.add("technician");
			allowedFields.add("site");
			
			allowedFields.add("udf_fields");
			allowedFields.add("resources");
			
			// lc_criteria adds these fields on top of the shared ones above.
			// lc_field_update_action stops at the shared set.
			if(type.equals("lc_criteria")){
				allowedFields.add("service_category");
				allowedFields.add("subject");
				allowedFields.add("requester");
				allowedFields.add("approval_status");
				allowedFields.add("template");
				allowedFields.add("on_behalf_of");
				allowedFields.add("editor");
				allowedFields.add("created_by");
				allowedFields.add("department");
				allowedFields.add("assets");
				allowedFields.add("is_first_response_overdue");
				allowedFields.add("has_dependency");
				allowedFields.add("has_linked_requests");
				allowedFields.add("is_reopened");
				allowedFields.add("is_shared");
				allowedFields.add("is_overdue");
				allowedFields.add("sla");
				allowedFields.add("has_notes");
				allowedFields.add("is_fcr");
				allowedFields.add("current_user");
				allowedFields.add("closure_code");
				allowedFields.add("closure_comments");
				allowedFields.add("space");
				allowedFields.add("maintenance");
				allowedFields.add("created_time");
				allowedFields.add("completed_time");
				allowedFields.add("resolved_time");
				allowedFields.add("due_by_time");
				allowedFields.add("first_response_due_by_time");
				allowedFields.add("responded_time");
			}
		}
		else if ("lifecycle".equals(type)) {
		    // Get criteria fields
		    ArrayList<String> criteriaList = getAllowedFields("lc_criteria");
		    
		    // Get field update action fields
		    ArrayList<String> fieldUpdateActionList = getAllowedFields("lc_field_update_action");
		    
		    // Use HashSet to avoid duplicates
		    HashSet<String> completeSet = new HashSet<>(criteriaList);
		    // Lifecycle is the union of the criteria and field-update lists. Passing it through a
		    // HashSet drops duplicates and also loses the list order.
		    completeSet.addAll(fieldUpdateActionList); // Automatically removes duplicates
		    
		    // Convert back to ArrayList
		    allowedFields = new ArrayList<>(completeSet);
		}
		else if ("association_project".equals(type)) {
			allowedFields.add("id");
			allowedFields.add("subject");
			allowedFields.add("requester");
			allowedFields.add("technician");
			allowedFields.add("due_by_time");
			allowedFields.add("status");
			allowedFields.add("created_time");
			allowedFields.add("group");
			allowedFields.add("category");
			allowedFields.add("priority");
			allowedFields.add("level");
			allowedFields.add("mode");
			allowedFields.add("service_category");
			allowedFields.add("site");
			allowedFields.add("on_behalf_of");
			allowedFields.add("udf_fields");
		}
		// MSP and SCP builds add account fields only for the two filter types, after the base list
		// has been filled.
		if(ServiceDeskUtil.isMSPOrSCP() && type != null && (type.equals("list_view_filter") || type.equals("advanced_search_filter")))
		{
			allowedFields.add("account");
			allowedFields.add("tags");
			// A failed permission check is printed and skipped. The list is still returned, just
			// without the billing fields.
			try
			{
				// billing_status of contract(appliedcontract) 
				if(MSPFactory.getMSPDeskUtil().hasPermissionToViewAssociatedBillingContract()) {
					allowedFields.add("accountcontract");
					allowedFields.add("billing_status");
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			if(ServiceDeskUtil.isSCPLicense())
			{
				allowedFields.add("subaccount");
				try
				{
					if(ServiceDeskUtil.getInstance().isModuleEnabled("Product"))
					{
						allowedFields.add("product");
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				// SCP licenses drop total_cost from both filter lists. remove takes out only the
				// first occurrence, and these lists add it only once.
				allowedFields.remove("total_cost");				
			}
		}
		return allowedFields;
	}

	
	/**
	 * Returns null, not an empty set, when the template has no field JSON. Otherwise the set holds
	 * the top-level keys, including "udf_fields" itself, plus the custom field keys flattened into
	 * the same set.
	 */
	public HashSet getAllowedFieldsForRequestTemplate(Long templateId) throws Exception{
		HashSet allowedFields = null;
		JSONObject templateFieldsJSON = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId, "view", "Technician");
			
		if (templateFieldsJSON != null) 
		{
			allowedFields = new HashSet(templateFieldsJSON.keySet());	
			if (templateFieldsJSON.has("udf_fields") && !templateFieldsJSON.isNull("udf_fields")) {
				allowedFields.addAll(templateFieldsJSON.getJSONObject("udf_fields").keySet());
			}
		}
		return allowedFields;
	}

	public void appendExtraFields(JSONObject metaInfo, String forStr) throws Exception {
		Long userId = APIContext.getLoggedInUserId();
		SDResourceBundle bnd = new SDResourceBundle(userId);
		// Only lc_criteria gets the extra boolean cancel_requested field; any other value leaves
		// metaInfo unchanged.
		if("lc_criteria".equals(forStr)) {
			metaInfo.put("cancel_requested", new JSONObject()
				.put("display_name", bnd.getString("sdp.request.requesting.cancel.sucess")).put("type", "boolean" )); 
		}
		
	}

	
	/**
	 * 
	 * @param typeTableName - incident/change/problem/purchase req
	 * @param columnAliasesId - give column aliases id
	 * @param isCommonFieldCriteriaNeeded - enable if want to include common fields(fields shared across incidents, change and problem) 
	 */
	public boolean isUDFAllowedBasedOnType(String typeTableName, Long columnAliasesId, Boolean isCommonFieldCriteriaNeeded) throws Exception{
		// Returns true only when the UDF table for typeTableName has a ColumnAliases row with this
		// id that is also marked common when asked. Returns false when the data object is null or
		// has no ColumnAliases table.
		DataObject inciUdfDO = ServiceDeskUtil.getInstance().getUDFDO(MDHSettings.getInstance().getDynamicTableName(typeTableName));
		if(inciUdfDO != null && inciUdfDO.containsTable("ColumnAliases"))
		{
			Criteria idCriteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), columnAliasesId, 0);
			// isCommonFieldCriteriaNeeded must not be null, because it is unboxed here.
			if(isCommonFieldCriteriaNeeded) {
				idCriteria = idCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "IS_COMMON"), Boolean.TRUE, 0));
			}
			Row udfRow = inciUdfDO.getRow("ColumnAliases", idCriteria);
			if(udfRow != null)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the same map without the close-rule operations (tasks, checklists, worklog, notes,
	 * dependencies), since includeMandatoryOperations is false.
	 */
	public JSONObject getOptionalFields(JSONObject metaInfo) throws Exception {
		JSONObject mandatoryFields = getMandatoryFields(metaInfo, false);
		return mandatoryFields;
	}

	/**
	 * Builds a map from field name to display_name out of metaInfo.fields. Fields listed in
	 * onlyCriteriaFields are left out, and custom fields are reduced to their display names under
	 * a single "udf_fields" entry. Resolution is always added, even when metaInfo has none.
	 * includeMandatoryOperations must not be null, because it is unboxed.
	 */
	public JSONObject getMandatoryFields(JSONObject metaInfo, Boolean includeMandatoryOperations) throws Exception {
		ArrayList onlyCriteriaFields = new ArrayList();                    //fields only used in criteria
		onlyCriteriaFields.add("requester");
		onlyCriteriaFields.add("subject");
		onlyCriteriaFields.add("email_cc");
		onlyCriteriaFields.add("email_to");
		onlyCriteriaFields.add("department");			
		onlyCriteriaFields.add("site");
		onlyCriteriaFields.add("approval_status");
		onlyCriteriaFields.add("impact_details");
		onlyCriteriaFields.add("template");
		onlyCriteriaFields.add("closure_info");

		onlyCriteriaFields.add("has_dependency");
		onlyCriteriaFields.add("is_shared");
		onlyCriteriaFields.add("is_reopened");
		onlyCriteriaFields.add("on_behalf_of");
		onlyCriteriaFields.add("sla");
		onlyCriteriaFields.add("is_overdue");
		onlyCriteriaFields.add("created_by");
		onlyCriteriaFields.add("is_fcr");
		onlyCriteriaFields.add("is_first_response_overdue");
		onlyCriteriaFields.add("has_notes");
		onlyCriteriaFields.add("has_linked_requests");
		onlyCriteriaFields.add("current_user");
		onlyCriteriaFields.add("resources");
		onlyCriteriaFields.add("assets");
		onlyCriteriaFields.add("space");
		onlyCriteriaFields.add("maintenance");
		onlyCriteriaFields.add("created_time");
		onlyCriteriaFields.add("due_by_time");
		onlyCriteriaFields.add("resolved_time");
		onlyCriteriaFields.add("completed_time");			
		
		onlyCriteriaFields.add("responded_time");
		onlyCriteriaFields.add("first_response_due_by_time");
		
		JSONObject mandatoryFields = new JSONObject();
		Long userId = APIContext.getLoggedInUserId();
		SDResourceBundle bnd = new SDResourceBundle(userId);
		// metaInfo must hold a "fields" object; getJSONObject throws otherwise.
		JSONObject metaInfoObj = metaInfo.getJSONObject("fields");
		Iterator metaInfoIterator = metaInfoObj.keySet().iterator();
		while(metaInfoIterator.hasNext()) {
			String fieldKey = (String) metaInfoIterator.next();
			if("udf_fields".equals(fieldKey)) {
				JSONObject udfFieldsObj = metaInfoObj.getJSONObject("udf_fields")
					.getJSONObject("fields");
				/* Getiterator and convert to json obj of key - map("display_name") here for udf fields */
				
				Iterator udfItr = (new HashSet<>(udfFieldsObj.keySet())).iterator();
				JSONObject udfJson = new JSONObject();
				while(udfItr.hasNext()) {
					String udf_key = udfItr.next().toString();
					JSONObject udfObj = udfFieldsObj.getJSONObject(udf_key);
					udfJson.put(udf_key,new JSONObject().put("display_name",udfObj.optString("display_name") ));
				}
				JSONObject updatedUdfFields = new JSONObject();
				updatedUdfFields.put("fields",udfJson);
				updatedUdfFields.put("type","udf");
				updatedUdfFields.put("display_name",bnd.getString("sdp.admin.leftpanel.customfields.home") );
				
				mandatoryFields.put("udf_fields", updatedUdfFields);
				continue;
			}
			else if("resolution".equals(fieldKey)) {
				mandatoryFields.put("resolution", new JSONObject()
					.put("display_name", bnd.getString("sdp.requests.viewrequest.resolution")));
				continue;
			}
			if(!onlyCriteriaFields.contains(fieldKey)) {
				JSONObject fieldObj = metaInfoObj.getJSONObject(fieldKey);
				mandatoryFields.put(fieldKey, new JSONObject().put("display_name",fieldObj.optString("display_name")) );
			}
		}
		mandatoryFields.put("resolution", new JSONObject()
							.put("display_name", bnd.getString("sdp.requests.viewrequest.resolution")));
		if(includeMandatoryOperations) {
			mandatoryFields.put("tasks", new JSONObject().put("display_name",bnd.getString("sdp.admin.common.close.rule.completetasks")));
			mandatoryFields.put("checklists", new JSONObject().put("display_name",bnd.getString("closingrules.checklists.verified")));
			mandatoryFields.put("worklog", new JSONObject().put("display_name", bnd.getString("sdp.admin.common.close.rule.worklognotadded")));
			mandatoryFields.put("note_comments", new JSONObject().put("display_name",bnd.getString("sdp.common.note")));
			mandatoryFields.put("depends_on_requests", 
				new JSONObject().put("display_name", bnd.getString("request.mandatory.dependency.notcompleted")));
		}
		return mandatoryFields;
	}

	
	/**
	 * Returns metaInfo unchanged when there is neither a template field set nor a forStr.
	 * Otherwise the first matching branch wins: lifecycle, then the two filter names, then
	 * criteria, then field-update actions that include all custom fields. A forStr that matches
	 * none of these also gets metaInfo back unchanged.
	 */
	public JSONObject reconstructMetaInfoObj(JSONObject metaInfo, String forStr, HashSet allowedTemplateFields) throws Exception {
		if(allowedTemplateFields == null && (forStr == null || forStr.equals(""))) {
			return metaInfo;
		}
		RequestWorkFlowRuleUtil.ForEnum forStrEnum = RequestWorkFlowRuleUtil.ForEnum.getValueForString(forStr);
		if(forStrEnum != null && forStrEnum.isLifeCycleMetaInfo()) {
			return getLCMetaInfo(metaInfo, allowedTemplateFields);
		}
		else if(forStr != null && (forStr.equals("advanced_search_filter") || forStr.equals("list_view_filter"))) {
			return getLWFMetaInfo(metaInfo, forStr);
		}
		else if(forStrEnum != null && forStrEnum.isCriteriaMetaInfo()) {
			return getModifiedWFRuleCriteriaMetaInfo(forStr, metaInfo);
		}
		else if(forStrEnum != null && forStrEnum.includeAllUDF() && forStrEnum.isFieldUpdateMetaInfo()) {
			return getModifiedWFRuleActionMetaInfo(forStr, metaInfo);
		}
		return metaInfo;
	}

	
	
	public JSONObject getLWFMetaInfo(JSONObject metaInfo, String module) throws Exception {
	
		Long userId = APIContext.getLoggedInUserId();
		SDResourceBundle bnd = new SDResourceBundle(userId);
		// Reshapes request metadata for the list-view and advanced-search filters. It changes
		// metaInfo in place and returns that same object, so the caller's JSON is altered too.
		// module must not be null. closure_info, time_elapsed, total_unassigned_time,
		// age_after_violation, onhold_time and udf_fields must be present, since getJSONObject
		// throws JSONException on a missing key.
		JSONObject fieldsObj = (JSONObject) metaInfo.get("fields");
		// closure_info is flattened here. Its closure_code and closure_comments become top-level
		// fields and the group is removed, so filters can refer to them by their own names.
		JSONObject closure_info = fieldsObj.getJSONObject("closure_info");
		JSONObject closure_info_fields = closure_info.getJSONObject("fields");
		JSONObject closure_code = closure_info_fields.getJSONObject("closure_code");
		
		fieldsObj.put("closure_code", closure_code);
		JSONObject closure_comments = closure_info_fields.getJSONObject("closure_comments");
		fieldsObj.put("closure_comments", closure_comments);
		
		fieldsObj.remove("closure_info");
		
		if(module.equalsIgnoreCase("advanced_search_filter")) {
			// One constraint object is shared by description and resolution.content, so a later
			// change to it shows up in both fields.
			JSONObject constraintObj = new JSONObject();
			constraintObj.put("max_length", "250");
			
			JSONObject description = fieldsObj.getJSONObject("description");
			if(description != null ) {
				description.put("constraints" , constraintObj);
				fieldsObj.put("description", description);
			}
			
			JSONObject resolution = fieldsObj.optJSONObject("resolution");
			if(resolution != null) {
				JSONObject resolution_fields = resolution.getJSONObject("fields");
				JSONObject content = resolution_fields.getJSONObject("content");
				content.put("type", "string");
				content.put("constraints" , constraintObj);
				// The key itself contains a dot. It replaces the resolution group only for
				// advanced search, so list_view_filter keeps "resolution" as it was.
				fieldsObj.put("resolution.content", content);
				// removing resolution object, as resolution.content is created as field in this advanced filter flow 
				fieldsObj.remove("resolution");
			}
			
		}
		
		
		
		
		// These four durations get type "timediff" in both filter modes. The date fields below get
		// type "date".
		JSONObject time_elapsed = fieldsObj.getJSONObject("time_elapsed");
		time_elapsed.put("type", "timediff");
		fieldsObj.put("time_elapsed", time_elapsed);
		
		JSONObject total_unassigned_time = fieldsObj.getJSONObject("total_unassigned_time");
		total_unassigned_time.put("type", "timediff");
		fieldsObj.put("total_unassigned_time", total_unassigned_time);
		
		JSONObject age_after_violation = fieldsObj.getJSONObject("age_after_violation");
		age_after_violation.put("type", "timediff");
		fieldsObj.put("age_after_violation", age_after_violation);
		
		JSONObject onhold_time = fieldsObj.getJSONObject("onhold_time");
		onhold_time.put("type", "timediff");
		fieldsObj.put("onhold_time", onhold_time);
		
		if(module.equalsIgnoreCase("list_view_filter") || module.equalsIgnoreCase("advanced_search_filter")) {
			JSONObject assigned_time = fieldsObj.getJSONObject("assigned_time");
			assigned_time.put("type", "date");
			assigned_time.put("display_name", bnd.getString("request.assigneddate"));
			fieldsObj.put("assigned_time", assigned_time);
			
			JSONObject created_time = fieldsObj.getJSONObject("created_time");
			created_time.put("type", "date");
			fieldsObj.put("created_time", created_time);
			
			JSONObject resolved_time = fieldsObj.getJSONObject("resolved_time");
			resolved_time.put("type", "date");
			fieldsObj.put("resolved_time", resolved_time);
			
			JSONObject first_response_due_by_time = fieldsObj.getJSONObject("first_response_due_by_time");
			first_response_due_by_time.put("type", "date");
			first_response_due_by_time.put("display_name", bnd.getString("requests.common.reponseduebydate"));
			fieldsObj.put("first_response_due_by_time", first_response_due_by_time);
			
			JSONObject last_updated_time = fieldsObj.getJSONObject("last_updated_time");
			last_updated_time.put("type", "date");
			last_updated_time.put("display_name", bnd.getString("requests.common.lastUpdateDate"));
			fieldsObj.put("last_updated_time", last_updated_time);
			
			JSONObject responded_time = fieldsObj.getJSONObject("responded_time");
			responded_time.put("type", "date");
			fieldsObj.put("responded_time", responded_time);
			
			JSONObject due_by_time = fieldsObj.getJSONObject("due_by_time");
			due_by_time.put("type", "date");
			fieldsObj.put("due_by_time", due_by_time);
			
			JSONObject completed_time = fieldsObj.getJSONObject("completed_time");
			completed_time.put("type", "date");
			fieldsObj.put("completed_time", completed_time);
		}
		
		JSONObject udf_fields = fieldsObj.getJSONObject("udf_fields");
		JSONObject additional_fields = udf_fields.getJSONObject("fields");
		
		JSONObject modifiedUdfObj = new JSONObject(); 
		
		Iterator<String> iterator = additional_fields.keySet().iterator();
		while(iterator.hasNext()) {
			String key = iterator.next();
			JSONObject udf_object = additional_fields.getJSONObject(key);
			
			if(module.equalsIgnoreCase("list_view_filter") || module.equalsIgnoreCase("advanced_search_filter")) {
				// A datetime custom field becomes a date field first, which also sets display_type
				// to "date". Such a field therefore never reaches the Pick List rewrite below.
				String type = udf_object.getString("type");
				if(type != null && "datetime".equalsIgnoreCase(type)) { 
					udf_object.put("type", "date");
					udf_object.put("display_type", "date");
				}
			}
			
			
			// Every custom field must have a string display_type, because getString throws when it
			// is missing. Pick List fields become lookups in every mode.
			String display_type = udf_object.getString("display_type");
			if(display_type != null && "Pick List".equalsIgnoreCase(display_type)) {
				udf_object.put("type", "lookup");
			}
			
			modifiedUdfObj.put(key, udf_object);
		}
		
		udf_fields.put("fields", modifiedUdfObj);
		fieldsObj.put("udf_fields", udf_fields);
		
		metaInfo.put("fields", fieldsObj);
		return metaInfo;
	}

    
    /**
     * Edits the nested "fields" object in place and returns the same metaInfo. A missing "fields"
     * object or an empty or null forStr leaves it untouched.
     */
    public JSONObject getModifiedWFRuleActionMetaInfo(String forStr, JSONObject metaInfo) throws Exception {
        JSONObject metaInfoObj = metaInfo.optJSONObject("fields");
        if(metaInfoObj != null && (forStr != null && !forStr.equals(""))) {
            Long userId = APIContext.getLoggedInUserId();
            // Display names are localised for the logged-in user.
            SDResourceBundle bnd = new SDResourceBundle(userId);
			// optJSONObject yields null for an absent or non-object value, and
			// JSONObject.NULL.equals(null) is true, so this check skips absent, null and
			// non-object entries alike.
			if(metaInfoObj.has("resolution") && !(JSONObject.NULL.equals(metaInfoObj.optJSONObject("resolution")))) {
				JSONObject resolutionObj = metaInfoObj.optJSONObject("resolution");
				resolutionObj.put("display_name",bnd.getString("sdp.requests.viewrequest.resolution"));
			}
			if(metaInfoObj.has("closure_info") && !(JSONObject.NULL.equals(metaInfoObj.optJSONObject("closure_info")))) {
				JSONObject closureInfo = metaInfoObj.optJSONObject("closure_info");
				closureInfo.put("display_name", bnd.getString("sdp.request.closure.info"));
			}
			if(metaInfoObj.has("status") && !(JSONObject.NULL.equals(metaInfoObj.optJSONObject("status")))) {
				JSONObject statusObj = metaInfoObj.optJSONObject("status");
				statusObj.put("mandatory", true);
			}
            if(metaInfoObj.has("template") && !(JSONObject.NULL.equals(metaInfoObj.optJSONObject("template")))) {
                JSONObject templateObj = metaInfoObj.optJSONObject("template");
                templateObj.put("mandatory", true);
                // Only incident business rule field updates exclude the default template from the
                // template lookup. The criteria are serialised as JSON straight into the href
                // query.
                if("incident_request_business_rule.field_update".equals(forStr)){
                	JSONObject searchCriteria = new JSONObject();
                	searchCriteria.put("field", "id");
                	searchCriteria.put("condition", "is not");
                	searchCriteria.put("logical_operator", "and");
                	searchCriteria.put("value", WOTemplateUtil.getInstance().getDefaultTemplateID());
                	String href = templateObj.optString("href");
                	if(href != null && !"".equals(href.trim())) {
                		templateObj.put("href",href+"?input_data="+new JSONObject().put("list_info",new JSONObject().put("search_criteria",searchCriteria)));
                	}
                }
            }
            if(("request_pre_rule.field_update".equals(forStr)) && (!metaInfoObj.isNull("group"))){
            	// isNull is true for both absent and null, so only a present group is touched. If
            	// present, it must be a JSON object, or getJSONObject throws.
            	JSONObject groupMeta = metaInfoObj.getJSONObject("group");
            	groupMeta.remove("href");
            }
            if("incident_request_business_rule.field_update".equals(forStr) || "service_request_business_rule.field_update".equals(forStr) || "request_pre_rule.field_update".equals(forStr) ) {
            	modifyUdfFieldsBasedOnTypeForWFRulesMetaInfo(forStr, metaInfoObj);
            }
			// Incident field updates never get catalog questions. Otherwise the resources entry
			// must be an object, and its fields are replaced wholesale.
			if(!"incident_request_business_rule.field_update".equals(forStr) && (metaInfoObj.has("resources")) && ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled() ) {
				JSONObject resources = metaInfoObj.getJSONObject("resources");
				JSONObject resourceFields = ServiceCatalogUtil.getInstance().getQuestionsMetaData();
				resources.put("fields", resourceFields);
                resources.put("display_name", bnd.getString("sdp.admin.service.resourcequestions"));
			}
            // Every value under "fields" is expected to be a JSON object at this point.
            // Multi-select fields get the update configuration for how selected values are
            // applied.
            Iterator metaInfoIterator = metaInfoObj.keySet().iterator();
            while (metaInfoIterator.hasNext()) {
                String fieldKey = (String) metaInfoIterator.next();
                JSONObject metaObject = metaInfoObj.optJSONObject(fieldKey);
                if(metaObject.has("multiple") && metaObject.optBoolean("multiple") == true){
					metaObject.put("update_config", WorkFlowRuleUtil.getMultiSelectUpdateConfigMeta());
				}
            }
            // Runs after the template href has been extended, so any input_data appended above is
            // parsed and kept when "for" is added.
            modifyAllowedValuesHREFInMetaInfoForRules(metaInfoObj, forStr);
            return metaInfo;
        }
        return metaInfo;
    }

    public void modifyAllowedValuesHREFInMetaInfoForRules(JSONObject metaInfo, String forStr) throws Exception {
        if(forStr != null && !"".equals(forStr)) {
            String valueForList = null;
        	// The branch order matters. A field-update kind whose udfType is "all" must map to the
        	// service list before the generic "all" case maps to the custom trigger list. A string
        	// that is not a known kind passes through unchanged. A known kind whose udfType
        	// matches none of these leaves valueForList null.
        	RequestWorkFlowRuleUtil.ForEnum forStrEnum = RequestWorkFlowRuleUtil.ForEnum.getValueForString(forStr);
        	if(forStrEnum != null) {
        	    if(forStrEnum.udfType.equals("incident")) {
        	        valueForList = "incident_request_business_rule";
        	    } else if(forStrEnum.udfType.equals("service") || (forStrEnum.isFieldUpdateMetaInfo() && forStrEnum.udfType.equals("all"))) {
                    valueForList = "service_request_business_rule";
                } else if(forStrEnum.udfType.equals("all")) {
                    valueForList = "request_custom_trigger";
                }
        	} else{
        	    valueForList = forStr;
        	}
        	ArrayList fieldsList = getFieldsForSeparateAllowedValuesHandling(valueForList);
            if(fieldsList != null && fieldsList.size() > 0) {
            	for(Iterator itr = fieldsList.iterator(); itr.hasNext();) {
            		String key = (String) itr.next();
            		JSONObject fieldObject = metaInfo.optJSONObject(key);
            		if(!JSONObject.NULL.equals(fieldObject)) {
	            		String href = fieldObject.optString("href");
	            		if(href != null && !"".equals(href)) {
		                	// Any existing input_data is kept and only "for" is set. Everything
		                	// else after "?" is lost, because the path is rebuilt from
		                	// getPathInfo. For example, "/groups?input_data={"list_info":{}}"
		                	// becomes
		                	// "/groups?input_data={"list_info":{},"for":"service_request_business_rule"}".
		                	HashMap<String, Object> paramsMap = getParamsMap(href);
		                	JSONObject inputData = null;
		                	if(paramsMap != null && paramsMap.containsKey("input_data")) {
		                		inputData = (JSONObject)paramsMap.get("input_data");
		                	}
		                	if(inputData == null || JSONObject.NULL.equals(inputData)) {
		                		inputData = new JSONObject();
		                	}
		                	inputData.put("for", valueForList);
		                	// For the group field in business rule field updates, "for" is
		                	// overridden again and any incoming list_info is replaced, so the
		                	// lookup asks only for id and name.
		                	if((forStr.equals("incident_request_business_rule.field_update") || forStr.equals("service_request_business_rule.field_update")) && "group".equals(key)){
		                		inputData.put("for", "request_business_rule_unique_group");
		                		inputData.put("list_info", new JSONObject().put("fields_required", new JSONArray().put("id").put("name")));
		                	}
		                	String urlWithoutInputData = getPathInfo(href);
	                		href = urlWithoutInputData+"?input_data="+inputData;
	                		fieldObject.put("href", href);
	            		}
            		}
            	}
				// The group role alias is added only when at least one field was listed for href
				// handling and the kind is a field-update one.
				if(metaInfo.has("technician") && forStrEnum!=null && forStrEnum.isFieldUpdateMetaInfo()){
					JSONObject fieldObject = metaInfo.getJSONObject("technician");
					JSONObject alias_entities = new JSONObject();
					JSONObject groupRole = new JSONObject();
					groupRole.put("href","/group_roles");
					groupRole.put("lookup_entity","group_role");
					groupRole.put("lookup_field","name");
					groupRole.put("type","lookup");
					groupRole.put("display_name","Group Role");
					groupRole.put("display_key","grouprole.si");
					groupRole.put("mandatory", true);
					alias_entities.put("group_role",groupRole);
					fieldObject.put("alias_entities",alias_entities);
				}

            }
            return;
        }
    }

    /**
     * Returns everything before the first "?", or the input itself when there is none, including
     * null.
     */
    public String getPathInfo(String url) throws Exception {
    	if(url != null && url.contains("?")) {
    		return url.substring(0, url.indexOf("?"));
    	}
    	return url;
    }

    /**
     * Parses the query into a map and never returns null. It stops at the first parameter with no
     * "=" after at least one character (for example "flag" or "=x"), so any later parameters are
     * ignored. Unknown names are dropped. "ids" becomes a Long array, and a non-numeric id throws
     * NumberFormatException. "input_data" must be raw, undecoded JSON, and its "list_info" is also
     * stored under its own key.
     */
    public HashMap<String, Object> getParamsMap(String url) throws Exception {
    	HashMap<String, Object> paramsMap = new HashMap<>();
    	if(url != null && url.contains("?")) {
	    	String inputPartOfUrl = url.substring(url.indexOf("?")+1);
	    	String[] params = inputPartOfUrl.split("&");
	    	for(String param:params) {
	    		if(param.indexOf("=") > 0) {
	    			String paramName = param.substring(0,param.indexOf("="));
	    			String paramValue = param.substring(param.indexOf("=")+1);
	    			switch (paramName) {
	                    case "ids":
	                        String[] entityIdArr = paramValue.split(",");
	                        Long entityIds[] = new Long[entityIdArr.length];
	                        for(int i=0;i<entityIdArr.length;i++){
	                            entityIds[i] = Long.valueOf(entityIdArr[i]);
	                        }
	                        paramsMap.put(paramName, entityIds);
	                        break;
	                    case "input_data":
	                        JSONObject inputData = new JSONObject(paramValue);
	                        if(inputData.has("list_info")){
	                            JSONObject listInfo = inputData.getJSONObject("list_info");
	                            paramsMap.put("list_info",listInfo);
	                        }
	                        paramsMap.put("input_data", inputData);
	                        break;
	                }
	    		}
	    		else {
	    			break;
	    		}
	    	}
    	}
    	return paramsMap;
    }

    
    /**
     * Only kinds that carry criteria meta info are changed. Anything else is returned unchanged.
     */
    public JSONObject getModifiedWFRuleCriteriaMetaInfo(String forStr, JSONObject metaInfo) throws Exception {
        JSONObject metaInfoObj = metaInfo.optJSONObject("fields");
        if(metaInfoObj != null && (forStr != null && !forStr.equals(""))) {
        	RequestWorkFlowRuleUtil.ForEnum forStrEnum = RequestWorkFlowRuleUtil.ForEnum.getValueForString(forStr);
            if(forStrEnum != null && forStrEnum.isCriteriaMetaInfo()){
                Long userId = APIContext.getLoggedInUserId();
                SDResourceBundle bnd = new SDResourceBundle(userId);
                if(metaInfoObj.has("resolution") && !(JSONObject.NULL.equals(metaInfoObj.optJSONObject("resolution")))) {
                    JSONObject resolutionObj = metaInfoObj.optJSONObject("resolution");
                    resolutionObj.put("display_name",bnd.getString("sdp.requests.viewrequest.resolution"));
                    JSONObject resolutionFields = resolutionObj.optJSONObject("fields");
                	if(!JSONObject.NULL.equals(resolutionFields) && resolutionFields.has("content") && !JSONObject.NULL.equals(resolutionFields.optJSONObject("content"))) {
                		JSONObject resolutionContent = resolutionFields.optJSONObject("content");
    					resolutionContent.put("type","string");
    					resolutionContent.put("display_type","Multi Line");
                	}
                }
    			if(metaInfoObj.has("closure_info") && !(JSONObject.NULL.equals(metaInfoObj.optJSONObject("closure_info")))) {
                    JSONObject closureInfo = metaInfoObj.optJSONObject("closure_info");
                    closureInfo.put("display_name", bnd.getString("sdp.request.closure.info"));
                    JSONObject closureInfoFields = closureInfo.optJSONObject("fields");
        			if(!JSONObject.NULL.equals(closureInfoFields) && closureInfoFields.has("requester_ack_resolution") && !JSONObject.NULL.equals(closureInfoFields.optJSONObject("requester_ack_resolution"))) {
        				JSONObject reqAck = closureInfoFields.optJSONObject("requester_ack_resolution");
        				reqAck.put("display_name", bnd.getString("sdp.requests.close.accepted"));
        			}
                }
        		if(metaInfoObj.has("email_cc") && !(JSONObject.NULL.equals(metaInfoObj.optJSONObject("email_cc")))) {
        			JSONObject emailCC = metaInfoObj.optJSONObject("email_cc");
        			emailCC.put("display_type", "Single Line");
        		}
                if(metaInfoObj.has("email_to") && !(JSONObject.NULL.equals(metaInfoObj.optJSONObject("email_to")))) {
                    JSONObject emailTo = metaInfoObj.optJSONObject("email_to");
                    emailTo.put("display_type", "Single Line");
                }
    			if(metaInfoObj.has("is_service_request") && !(JSONObject.NULL.equals(metaInfoObj.optJSONObject("is_service_request")))) {
    				JSONObject servReqObj = metaInfoObj.optJSONObject("is_service_request");
    				servReqObj.put("display_name",bnd.getString("is.service.request"));
    			}
                if(metaInfoObj.has("status") && !(JSONObject.NULL.equals(metaInfoObj.optJSONObject("status")))) {
                    JSONObject statusObj = metaInfoObj.optJSONObject("status");
                    statusObj.put("mandatory", true);
                }
                if(metaInfoObj.has("subject") && !(JSONObject.NULL.equals(metaInfoObj.optJSONObject("subject")))) {
					JSONObject subjectObj = metaInfoObj.optJSONObject("subject");
					subjectObj.put("mandatory", true);
				}
                if(metaInfoObj.has("template") && !(JSONObject.NULL.equals(metaInfoObj.optJSONObject("template")))) {
					JSONObject templateObj = metaInfoObj.optJSONObject("template");
					templateObj.put("mandatory", true);
				}
                if(metaInfoObj.has("description") && !(JSONObject.NULL.equals(metaInfoObj.optJSONObject("description")))) {
					JSONObject description = metaInfoObj.optJSONObject("description");
					description.put("type","string");
					description.put("display_type","Multi Line");
				}
				if (!metaInfoObj.isNull("site")) {
					JSONObject siteObj = metaInfoObj.optJSONObject("site");
					JSONObject siteFields = siteObj.optJSONObject("fields");
					if (siteFields != null) {
						JSONObject siteCountry = siteFields.optJSONObject("country");
						if (siteCountry != null) {
							siteCountry.put("type","string");
							siteCountry.put("display_type","Multi Line");
						}
					}
				}
        		// The SLA and template lookups are split by kind: incident criteria list only
        		// non-service entries (value false), and service criteria list only service
        		// entries (value true).
        		if("incident_request_business_rule.criteria".equals(forStr) || "service_request_business_rule.criteria".equals(forStr)) {
        			if(metaInfoObj.has("sla") && !(JSONObject.NULL.equals(metaInfoObj.optJSONObject("sla")))) {
            			JSONObject searchCriteria = new JSONObject();
                    	searchCriteria.put("field", "is_service_sla");
                    	searchCriteria.put("condition", "is");
                    	searchCriteria.put("logical_operator", "and");
                    	searchCriteria.put("value", false);
                    	if("service_request_business_rule.criteria".equals(forStr)){
                    		searchCriteria.put("value", true);
                    	}
                    	JSONObject sla = metaInfoObj.optJSONObject("sla");
                    	String href = sla.optString("href");
                    	if(href != null) {
                    		sla.put("href",href+"?input_data="+new JSONObject().put("list_info",new JSONObject().put("search_criteria",searchCriteria)));
                    	}
            		}
                    if(metaInfoObj.has("template") && !(JSONObject.NULL.equals(metaInfoObj.optJSONObject("template")))) {
                    	JSONObject searchCriteria = new JSONObject();
                    	searchCriteria.put("field", "is_service_template");
                    	searchCriteria.put("condition", "is");
                    	searchCriteria.put("logical_operator", "and");
                    	searchCriteria.put("value", false);
                    	if("service_request_business_rule.criteria".equals(forStr)){
                    		searchCriteria.put("value", true);
                    	}
                    	JSONObject templateObj = metaInfoObj.optJSONObject("template");
                    	String href = templateObj.optString("href");
                    	if(href != null) {
                    		templateObj.put("href",href+"?input_data="+new JSONObject().put("list_info",new JSONObject().put("search_criteria",searchCriteria)));
                    	}
                    }
        		}
        		modifyUdfFieldsBasedOnTypeForWFRulesMetaInfo(forStr, metaInfoObj);
				if(!"incident_request_business_rule.criteria".equals(forStr) && (metaInfoObj.has("resources")) && ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
					JSONObject resources = metaInfoObj.getJSONObject("resources");
					JSONObject resourceFields = ServiceCatalogUtil.getInstance().getQuestionsMetaData();
					resources.put("fields", resourceFields);
					resources.put("display_name", bnd.getString("sdp.admin.service.resourcequestions"));
	    			// These conditions are offered only for the request module, and never for
	    			// timer, pre-rule or post-rule criteria. Fields without a display_type and
	    			// CheckBox fields never receive them.
	    			if(!JSONObject.NULL.equals(resourceFields) && "request".equals(forStrEnum.module) && !"request_timer.criteria".equals(forStr) && !"request_pre_rule.criteria".equals(forStr) && !"request_post_rule.criteria".equals(forStr)) {
	    				Iterator resItr = resourceFields.keySet().iterator();
	    				// One array instance is shared by every resource field that gets it, so
	    				// changing it for one field changes it for all.
	    				JSONArray splCriteriaConditions = new JSONArray();
	    				splCriteriaConditions.put("previous_value");
    					splCriteriaConditions.put("is_changed");
    					splCriteriaConditions.put("is_not_changed");
	    				while (resItr.hasNext()) {
		                    String fieldKey = (String) resItr.next();
		                    JSONObject resObj = resourceFields.optJSONObject(fieldKey);
		                    String displayType = resObj.optString("display_type");
		                    if(displayType != null && !"".equals(displayType) && !"CheckBox".equals(displayType) && !JSONObject.NULL.equals(resObj)) {
		                    	resObj.put("spl_criteria_conditions", splCriteriaConditions);
		                    }
		                }
	    			}
				}
        		Iterator metaInfoIterator = metaInfoObj.keySet().iterator();
	            while (metaInfoIterator.hasNext()) {
	                String fieldKey = (String) metaInfoIterator.next();
	                JSONObject metaObject = metaInfoObj.optJSONObject(fieldKey);
	                // "udf_fields" is skipped because its children are custom fields, not entities
	                // with a "name" sub-field.
	                if(!"udf_fields".equals(fieldKey) && !JSONObject.NULL.equals(metaObject) && metaObject.has("fields") && !JSONObject.NULL.equals(metaObject.optJSONObject("fields"))) {
	                	JSONObject fieldsObject = metaObject.optJSONObject("fields");
	                	if(fieldsObject.has("name") && !JSONObject.NULL.equals(fieldsObject.optJSONObject("name"))) {
	                		JSONObject nameObject = fieldsObject.optJSONObject("name");
	                		nameObject.put("display_name", bnd.getString("sdp.common.name"));
	                	}
	                }
	                // Listed timestamp keys are forced to the date type so criteria offer date
	                // conditions for them.
	                if(DATE_FIELDS.contains(fieldKey)) {
    	                metaObject.putOpt("type", FieldType.DATE.getTypeAsStr());
	                }
	            }
	            // current_user keeps only its basic descriptors. Lookup, search, sort and form
	            // attributes are removed, so it is not offered as a lookup.
	            if(metaInfoObj.has("current_user") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("current_user"))) {
	    			JSONObject currentUserObj = metaInfoObj.optJSONObject("current_user");
	    			currentUserObj.remove("href");
	    			currentUserObj.remove("default_value");
	    			currentUserObj.remove("form_field");
	    			currentUserObj.remove("lookup_field");
	    			currentUserObj.remove("lookup_entity");
	    			currentUserObj.remove("sortable");
	    			currentUserObj.remove("partial_field");
	    			currentUserObj.remove("searchable");
	    		}
                // Hrefs are rewritten before constraints are removed; constraint removal touches
                // no href.
                modifyAllowedValuesHREFInMetaInfoForRules(metaInfoObj, forStr);
                removeConstraintsInMetaInfo(metaInfoObj);
        	}
        }
        return metaInfo;
    }

    
    /**
     * Removes "constraints" from every object-valued entry, descending through each nested
     * "fields" object to any depth. Non-object values are skipped.
     */
    public void removeConstraintsInMetaInfo(JSONObject metainfo) throws Exception {
    	if(JSONObject.NULL.equals(metainfo)) {
    		return;
    	}
    	Iterator metaInfoIterator = metainfo.keySet().iterator();
    	while (metaInfoIterator.hasNext()) {
            String fieldKey = (String) metaInfoIterator.next();
            JSONObject fieldObject = metainfo.optJSONObject(fieldKey);
            if(!JSONObject.NULL.equals(fieldObject)) {
            	fieldObject.remove("constraints");
            	if(fieldObject.has("fields")) {
            		JSONObject childFields = fieldObject.optJSONObject("fields");
            		if(!JSONObject.NULL.equals(childFields)) {
            			removeConstraintsInMetaInfo(childFields);
            		}
            	}
            }
        }
    }

	/**
	 * Filters and adjusts the udf meta info in metaInfoObj in place for the workflow rule type
	 * named by forStr.
	 */
	public void modifyUdfFieldsBasedOnTypeForWFRulesMetaInfo(String forStr, JSONObject metaInfoObj) throws Exception 
	{
		Boolean isIncident =false;
		RequestWorkFlowRuleUtil.ForEnum forStrEnum = RequestWorkFlowRuleUtil.ForEnum.getValueForString(forStr);
		if(forStrEnum.udfType.equals("incident"))
		{	
			isIncident = true;
		}
		Boolean forFieldUpdate = false;
		if(forStrEnum.isFieldUpdateMetaInfo())
		{	
			forFieldUpdate = true;
		}
		Boolean forCustomTriggerOrTimer = false;
		if(forStrEnum != null && forStrEnum.udfType.equals("all"))
		{
			forCustomTriggerOrTimer = true;
			// For rule types of "all", the udfs are filtered as incident fields only while the
			// service catalog module is off.
			isIncident = !ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled();
		}
		if(metaInfoObj.has("udf_fields") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("udf_fields")))
		{
			JSONObject udfObj = metaInfoObj.optJSONObject("udf_fields");
			Long userId = APIContext.getLoggedInUserId();
			SDResourceBundle bnd = new SDResourceBundle(userId);
			udfObj.put("display_name", bnd.getString("sdp.admin.leftpanel.customfields.home"));
			if(udfObj.has("fields") && !JSONObject.NULL.equals(udfObj.optJSONObject("fields"))) 
			{
				JSONObject udfFieldsObj = udfObj.getJSONObject("fields");
				JSONObject newUdfJson = new JSONObject();
				
				// Each udf object kept below is the same instance held in udfFieldsObj, so the
				// date, constraint and update_config edits on that object still reach newUdfJson,
				// whether they run before or after its put.
				for(Iterator<String> udfItr = new HashSet<String>(udfFieldsObj.keySet()).iterator();udfItr.hasNext();) //Making a copy of Metafields and iterating on it
				{
					String udf_key = udfItr.next().toString();
					Long columnALiasesId = getColumnAliasIdFromFieldName(udf_key);
					// Date udfs are skipped before any copy, so they never appear in field update
					// meta info.
					if(forFieldUpdate && udf_key.startsWith("udf_date_"))
					{
						continue;
					}
					if (udf_key.startsWith("udf_long_")) {
						JSONObject numericObj = udfFieldsObj.optJSONObject(udf_key);
						if (!JSONObject.NULL.equals(numericObj))
						{
							JSONObject constraintsObj = new JSONObject();
							if(numericObj.has("constraints")&& !JSONObject.NULL.equals(numericObj.optJSONObject("constraints"))) {
								constraintsObj = numericObj.optJSONObject("constraints");
								if(!constraintsObj.has("exact_length")) {
									// 19 is the digit count of Long.MAX_VALUE
									// (9223372036854775807). An exact_length the caller already
									// set is left as it is.
									constraintsObj.put("max_length", 19);
								}
							}
							else {
								constraintsObj.put("max_length", 19);
							}
							numericObj.put("constraints", constraintsObj);
						}
						
					}
					
					// With custom trigger or timer rules and the service catalog on, every udf is
					// kept. Otherwise a udf found in either field table is kept for incidents, and
					// for other types only if it also passes the lookup with true. A udf in
					// neither table is kept only when isIncident is false.
					if(forCustomTriggerOrTimer && ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) // if service catalog module - all type of udf fields are valid
					{
						newUdfJson.put(udf_key, udfFieldsObj.getJSONObject(udf_key));
					}
					else if(isUDFAllowedBasedOnType("WorkOrder_Fields", columnALiasesId, false) || isUDFAllowedBasedOnType("WorkOrder_Multi_Fields", columnALiasesId, false))
					{
						if(isIncident)
						{ 
							newUdfJson.put(udf_key, udfFieldsObj.getJSONObject(udf_key));
						}
						else if(isUDFAllowedBasedOnType("WorkOrder_Fields", columnALiasesId, true) || isUDFAllowedBasedOnType("WorkOrder_Multi_Fields", columnALiasesId, true))
						{
							newUdfJson.put(udf_key, udfFieldsObj.getJSONObject(udf_key));
						}
					}
					else if(!isIncident)
					{
						newUdfJson.put(udf_key, udfFieldsObj.getJSONObject(udf_key));
					}	
					if(!forFieldUpdate && udf_key.startsWith("udf_date_"))
					{
						JSONObject dateObj=udfFieldsObj.optJSONObject(udf_key);
						dateObj.putOpt("display_type",FieldType.DATE.getTypeAsStr());
						dateObj.putOpt("type",FieldType.DATE.getTypeAsStr());

					}
					if(forFieldUpdate && udf_key.startsWith("udf_multiselect_"))
					{
						JSONObject udfJSON = udfFieldsObj.optJSONObject(udf_key);
						udfJSON.put("update_config",WorkFlowRuleUtil.getMultiSelectUpdateConfigMeta());
					}
				}
				// Replaces the whole field map, so any udf not copied into newUdfJson above drops
				// out of the meta info.
				udfObj.put("fields",newUdfJson);
			}
		}
	}

	/**
	 * Drops closing rule mandatory fields that the template does not show. tasks and worklog are
	 * always kept. The list from ConfigurationsUtil is edited in place. A null or empty list is
	 * returned as it came.
	 */
	public ArrayList getClosingRuleFieldsBasedOnTemplate(Long templateID) throws Exception 
	{		
		ArrayList closingRulesMandFields = ConfigurationsUtil.getInstance().getMandatoryUdfFields();
		if(closingRulesMandFields != null && closingRulesMandFields.size() > 0) 
		{
			JSONObject templateFieldsJSON = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateID,HdServiceDeskUtil.getInstance().getUserIdFromAPIContext(),"view");		
			Iterator closingRulesIter = closingRulesMandFields.iterator();
			ArrayList fieldsToRemove = new ArrayList();		
			while(closingRulesIter.hasNext()) 
			{
				String closingRuleField = (String)closingRulesIter.next();
				if(!templateFieldsJSON.has(closingRuleField) && !closingRuleField.equals("tasks") && !closingRuleField.equals("worklog")) {
					fieldsToRemove.add(closingRuleField);
				}
			}
			closingRulesMandFields.removeAll(fieldsToRemove);
		}
		return closingRulesMandFields;
	}

	/**
	 * Builds the "before", "during" and "after" lifecycle sections from one request meta info.
	 * "during" also carries mandatory and optional fields plus field update actions.
	 */
	public JSONObject getLCMetaInfo(JSONObject metaInfo, HashSet allowedTemplateFields)  throws Exception {
		JSONObject lcMetaInfo = new JSONObject();
		ArrayList criteriaFields = getAllowedFields("lc_criteria");
		JSONObject ruleJson = getModifiedJsonForLC(metaInfo, criteriaFields, true);
        ArrayList fieldUpdateFields = getAllowedFields("lc_field_update_action");
        JSONObject fieldUpdateActioJson = getModifiedJsonForLC(metaInfo, fieldUpdateFields, false);
		// Only display_name, type and fields are kept in the criteria group. The trimming runs
		// before appendExtraFields, so anything that call adds stays.
		if(ruleJson.has("group") && !JSONObject.NULL.equals(ruleJson.getJSONObject("group"))) {
			JSONObject groupMeta = ruleJson.getJSONObject("group");
			JSONArray keys = groupMeta.names();
			for (int i = 0; i < keys.length(); i++) {
				if(!"display_name".equals(keys.get(i))&&!"type".equals(keys.get(i))&&!"fields".equals(keys.get(i))) {
					groupMeta.remove(String.valueOf(keys.get(i)));
				}

			}
		}
		appendExtraFields(ruleJson,"lc_criteria");
        //remove href from fieldupdateaction group
        if(fieldUpdateActioJson.has("group") && !JSONObject.NULL.equals(fieldUpdateActioJson.getJSONObject("group"))) {
            JSONObject groupMeta = fieldUpdateActioJson.getJSONObject("group");
            groupMeta.remove("href");
        }
		JSONArray allowedValues = new JSONArray();
		allowedValues.put("ticket_owner");
		allowedValues.put("group_members");
		JSONArray fieldsRequired = new JSONArray();
		fieldsRequired.put("id");
		fieldsRequired.put("display_name");
		JSONObject beforeJson = new JSONObject();
		beforeJson.put("rule_criteria" , modifyRLCCriteriaAllowedFields(ruleJson,"before"));
		beforeJson.put("placeholders" , getPlaceHolders(allowedValues, fieldsRequired));
		lcMetaInfo.put("before", beforeJson);


		JSONObject duringJson = new JSONObject();
		duringJson.put("mandatory_fields", getMandatoryFields(metaInfo, true));
		duringJson.put("optional_fields", getOptionalFields(metaInfo));
		// The string round trip copies ruleJson, so removing sla and appending the special
		// criteria here do not change the criteria used for "before" and "after".
		JSONObject duringRuleJson = new JSONObject(String.valueOf(ruleJson));
		if(!JSONObject.NULL.equals(duringRuleJson) && duringRuleJson.has("sla")) {
			duringRuleJson.remove("sla");
		}
		// "during" criteria use the service request business rule criteria and have no sla.
		appendSpecialCriteriaInRLC(duringRuleJson, null, Entity.getByName("request"), "service_request_business_rule.criteria");
		duringJson.put("rule_criteria" ,modifyRLCCriteriaAllowedFields(duringRuleJson,"during"));
		JSONObject actionJson = getActionJson("during");
		actionJson.put("field_update", fieldUpdateActioJson);
		duringJson.put("rule_action" , actionJson);
		lcMetaInfo.put("during", duringJson);
		JSONObject afterJson = new JSONObject();
		// Separate copy, so the lifecycle_after_rule criteria stay out of ruleJson and
		// duringRuleJson.
		JSONObject afterRuleJson = new JSONObject(String.valueOf(ruleJson));
		appendSpecialCriteriaInRLC(afterRuleJson, null, Entity.getByName("request"), "lifecycle_after_rule");
		afterJson.put("rule_criteria" , afterRuleJson);
		actionJson = getActionJson("after");
		afterJson.put("rule_action" , actionJson);
		lcMetaInfo.put("after", afterJson);
		return lcMetaInfo;
	}

	/**
	 * Every section gets script and custom_function. "during" adds negate, "after" adds
	 * notification and webhook. A null or other value gets only the first two.
	 */
	public JSONObject getActionJson(String  forStr) throws Exception {
		Long userId = APIContext.getLoggedInUserId();
		SDResourceBundle bnd = new SDResourceBundle(userId);
		JSONObject actionJson = new JSONObject();
		actionJson.put("script", new JSONObject().put("display_name" , bnd.getString("sdp.request.externalaction.executor.script")));
		JSONObject cfMetaInfo = new JSONObject();
		cfMetaInfo.put("display_name" , bnd.getString("dre.execute.function"));
		cfMetaInfo.put("href" , "/custom_functions");
		cfMetaInfo.put("type" , "lookup");
		actionJson.put("custom_function", cfMetaInfo);
		if(forStr != null) {
			if(forStr.equals("during")) {
				actionJson.put("negate", new JSONObject().put("display_name" , bnd.getString("sdp.admin.rule.ruleaction.negate")));
			}else if(forStr.equals("after")) {
				actionJson.put("notification", new JSONObject().put("display_name" , bnd.getString("sdp.admin.leftpanel.helpdesk.notificationrules.home1")));
				actionJson.put("webhook", new JSONObject().put("display_name" , bnd.getString("common.webhook")));
			}

		}
		return actionJson;
	}

	/**
	 * A null allowedFields returns metaInfo itself, unfiltered. Otherwise metaInfo must hold a
	 * "fields" object. Group holders recurse through this method with the same filter.
	 */
	public JSONObject getModifiedJsonForLC(JSONObject metaInfo, ArrayList allowedFields, boolean forCriteria)
            throws Exception {
        if (allowedFields == null) {
            return metaInfo;
        } else {
            JSONObject modifiedJson = new JSONObject();

            Long userId = APIContext.getLoggedInUserId();
            SDResourceBundle bnd = new SDResourceBundle(userId);
            JSONObject metaInfoObj = metaInfo.getJSONObject("fields");

            for (Iterator metaItr = new HashSet(metaInfoObj.keySet()).iterator(); metaItr.hasNext(); ) {
                String fieldKey = metaItr.next().toString();
                Entity requestEntity = Entity.getByName("request");
                Field field = EntityFields.getFieldByName(requestEntity, fieldKey);
                if ("udf_fields".equals(fieldKey)) {

                    JSONObject udfFieldsObj = metaInfoObj.getJSONObject("udf_fields").getJSONObject("fields");
                    Iterator udfItr = (new HashSet(udfFieldsObj.keySet())).iterator();
                    JSONObject udfJson = new JSONObject();
                    APIRequest apiReq = APIContext.getAPIRequest();
                    getWOTransientObjFromAPIRequest(apiReq).getTemplateFields();

                    while (udfItr.hasNext()) {
                        String udf_key = udfItr.next().toString();
                        // Criteria udfs are copied, so the date type change leaves the source
                        // untouched. Field update udfs reuse the source objects, so the multi
                        // select update_config is also written into metaInfo.
                        JSONObject udfObj = new JSONObject(String.valueOf(udfFieldsObj.getJSONObject(udf_key)));
                        if (forCriteria) {
							if(udf_key.startsWith("udf_date_"))
							{
								udfObj.putOpt("display_type", FieldType.DATE.getTypeAsStr());
								udfObj.putOpt("type", FieldType.DATE.getTypeAsStr());
							}
                            udfJson.put(udf_key, udfObj);
                        } else {

                            // Date udfs are never offered as field update targets.
                            if (!udf_key.startsWith("udf_date_")) {
								if(udf_key.startsWith("udf_multiselect_"))
								{
									JSONObject multiSelectJSON = udfFieldsObj.getJSONObject(udf_key);
									multiSelectJSON.put("update_config",WorkFlowRuleUtil.getMultiSelectUpdateConfigMeta());
								}
                                udfJson.put(udf_key, udfFieldsObj.getJSONObject(udf_key));
                            }
                        }

                    }
                    JSONObject updatedUdfFields = new JSONObject();
                    updatedUdfFields.put("fields", udfJson);
                    updatedUdfFields.put("type", "udf");
                    updatedUdfFields.put("display_name", bnd.getString("sdp.admin.leftpanel.customfields.home"));
                    modifiedJson.put("udf_fields", updatedUdfFields);
                } else if ("resources".equals(fieldKey)) {
                    //Resource Question start
                    JSONObject resources = metaInfoObj.getJSONObject("resources");
                    JSONObject resourceFields = new JSONObject();
                    APIRequest apiReq = APIContext.getAPIRequest();
                    HashSet templateFields = getWOTransientObjFromAPIRequest(apiReq).getTemplateFields();
                    ArrayList<Long> resourceIds = null;
                    if (templateFields != null) {
                        resourceIds = new ArrayList<>();
                        Iterator tempalteFieldsIter = templateFields.iterator();
                        while (tempalteFieldsIter.hasNext()) {
                            String templateField = (String) tempalteFieldsIter.next();
                            // A template field such as "res_12" gives resource id 12. Only the
                            // second "_" segment is read, and it must be numeric or Long.valueOf
                            // throws.
                            if (templateField.startsWith("res_")) {
                                String[] resQuesKeyStr = templateField.split("_");
                                resourceIds.add(Long.valueOf(resQuesKeyStr[1]));
                            }
                        }
                    }
                    // an empty id list leaves the resource fields empty
                    if (resourceIds == null || !resourceIds.isEmpty()) {
                        resourceFields = ServiceCatalogUtil.getInstance().getResourceQuestionsMetaData(resourceIds);
                    }
                    resources.put("fields", resourceFields);
                    resources.put("display_name", bnd.getString("sdp.admin.service.resourcequestions"));
                    modifiedJson.put("resources", resources);
                    //Resource Question end
                } else if (field != null && field.isGroupHolder() && metaInfoObj.optJSONObject(fieldKey)!=null) {
                    JSONObject subJSON = new JSONObject(String.valueOf(metaInfoObj.getJSONObject(fieldKey)));
                    if ("resolution".equals(fieldKey)) {
                        subJSON.put("display_name", bnd.getString("sdp.requests.viewrequest.resolution"));
                    } else if ("closure_info".equals(fieldKey)) {
                        subJSON.put("display_name", bnd.getString("sdp.request.closure.info"));
                    }
                    if(subJSON.optJSONObject("fields")!=null) {
                        JSONObject subFieldsJSON = getModifiedJsonForLC(subJSON, allowedFields, forCriteria);
                        // A group whose filtered fields come out empty is left out entirely.
                        if ((subFieldsJSON != null) && !subFieldsJSON.toString().equals("{}")) {
                            subJSON.put("fields", subFieldsJSON);
                            modifiedJson.put(fieldKey, subJSON);
                        }
                    }
				}else if("current_user".equals(fieldKey) && forCriteria) {
					JSONObject currentUserObj = metaInfoObj.optJSONObject("current_user");
					currentUserObj.remove("href");
					currentUserObj.remove("default_value");
					currentUserObj.remove("form_field");
					currentUserObj.remove("lookup_field");
					currentUserObj.remove("lookup_entity");
					currentUserObj.remove("sortable");
					currentUserObj.remove("partial_field");
					currentUserObj.remove("searchable");
					modifiedJson.put(fieldKey, currentUserObj);
                } else if ((allowedFields == null || allowedFields.contains(fieldKey)) && metaInfoObj.optJSONObject(fieldKey)!=null) {
                    JSONObject metaInfoField = new JSONObject(String.valueOf(metaInfoObj.getJSONObject(fieldKey)));

                    if ("impact_details".equals(fieldKey)) {
                        metaInfoField.put("display_type", "Multi Line");
                    }
                    if (!forCriteria) {
                        if ("subcategory".equals(fieldKey)) {
                            metaInfoField.put("depends_on", "category");
                        } else if ("item".equals(fieldKey)) {
                            metaInfoField.put("depends_on", "subcategory");
                        }
						// User and technician references lose their nested fields in field update
						// meta info.
						if(field != null && ("user".equals(field.getRefEntityName())||"technician".equals(field.getRefEntityName()))) {
							metaInfoField.remove("fields");
						}

						if(field != null && field.getName().equals("technician"))
						{
							JSONObject fieldObject = metaInfoObj.getJSONObject("technician");
							JSONObject alias_entities = new JSONObject();
							JSONObject groupRole = new JSONObject();
							groupRole.put("href", "/group_roles");
							groupRole.put("lookup_entity", "group_role");
							groupRole.put("lookup_field", "name");
							groupRole.put("type", "lookup");
							groupRole.put("display_name", "Group Role");
							groupRole.put("display_key","grouprole.si");
							groupRole.put("mandatory", true);
							alias_entities.put("group_role",groupRole);
							fieldObject.put("alias_entities",alias_entities);
							// The technician entry becomes the source object from metaInfo with a
							// group_role alias added, so the depends_on and fields edits made on
							// the copy above are not used.
							metaInfoField = fieldObject;
						}

					}
                    modifiedJson.put(fieldKey, metaInfoField);
                }
				// For criteria, a DATETIME field named in DATE_FIELDS is replaced with a copy
				// typed as date. It is added even when it is not in allowedFields.
				if(forCriteria && DATE_FIELDS.contains(fieldKey) && FieldType.DATETIME == field.getFieldType()){
					JSONObject metaInfoField = new JSONObject(String.valueOf(metaInfoObj.getJSONObject(fieldKey)));
					metaInfoField.putOpt("type", FieldType.DATE.getTypeAsStr());
					modifiedJson.put(fieldKey, metaInfoField);
				}
				if(!forCriteria && field != null && field.isCollection())
				{
					JSONObject metaInfoField = new JSONObject(String.valueOf(metaInfoObj.getJSONObject(fieldKey)));
					metaInfoField.put("update_config",WorkFlowRuleUtil.getMultiSelectUpdateConfigMeta());
				}
				// site country is offered as a multi line string in criteria
				if (forCriteria && ("site".equals(fieldKey))) {
					JSONObject siteObj = metaInfoObj.optJSONObject("site");
					if (siteObj != null) {
						JSONObject siteFields = siteObj.optJSONObject("fields");
						if (siteFields != null) {
							JSONObject siteCountry = siteFields.optJSONObject("country");
							if (siteCountry != null) {
								siteCountry.put("type", "string");
								siteCountry.put("display_type", "Multi Line");
							}
						}
						// The source site object is put as is, with or without allowedFields.
						modifiedJson.put(fieldKey, siteObj);
					}
				}
			}
            // Runs after every field is collected. Constraints are removed only from criteria meta
            // info.
            modifyAllowedValuesHREFInMetaInfoForRules(modifiedJson, "rlc");
			if(forCriteria) {
				removeConstraintsInMetaInfo(modifiedJson);
			}
            return modifiedJson;
        }
    }

	
	public JSONArray getPlaceHolders(JSONArray allowedValues, JSONArray fieldsRequired) throws Exception
	{
		JSONArray placeHolders = new JSONArray();
		
		JSONArray searchRule = new JSONArray();
		// With null allowedValues no search criteria are sent, so the list is not filtered by name
		// or module.
		if(allowedValues != null)
		{
			JSONObject searchCrit = new JSONObject();
			searchCrit.put("field","name");
			searchCrit.put("values",allowedValues);
			searchCrit.put("condition","eq");
			searchCrit.put("logical_operator","and");
			searchRule.put(searchCrit);
			searchCrit = new JSONObject();
			searchCrit.put("field","module");
			searchCrit.put("value","request");
			searchCrit.put("condition","eq");
			searchCrit.put("logical_operator","and");
			searchRule.put(searchCrit);
		}
		JSONObject listInfo = new JSONObject();
		listInfo.put("search_criteria",searchRule);
		listInfo.put("fields_required",fieldsRequired);
		
		APIRequest placeHolderReq = SDPAPIUtil.invokeListAPICall("placeholder", listInfo, null, null, true,true);
		// Missing result data gives an empty placeholder array. Each result must be an
		// EntityBeanObject for the cast below.
		JSONObject[] result =(placeHolderReq.er.getData() != null?(JSONObject[])placeHolderReq.er.getData():new JSONObject[0]);
		Long entityIDs[] = new Long[result.length];
		for(int i=0;i<result.length;i++)
		{
			EntityBeanObject bean = (EntityBeanObject)result[i];
			placeHolders.put(bean);
		}
		return placeHolders;
	}

	
	
	/**
	 * Builds {"allowed_values": {apiKey: [{"id", "name"}, ...]}} from the technician layout of
	 * each template in the list. Keys from all templates go into one object.
	 */
	public JSONObject getAllAllowedValues(ArrayList<Long> tempIDList, Boolean isResourcesRequired, String from) throws Exception {

		JSONObject allAllowedValues = new JSONObject();
		JSONObject allowedValues = new JSONObject();
		ArrayList fieldDetails = null;
		
		for(Long temp_ID : tempIDList) {
			boolean isService =    WOTemplateUtil.getInstance().isCatalogTemplate(temp_ID);
			
			if(isService == false) {
				fieldDetails =       WOTemplateUtil.getInstance().getTemplateFieldDetails(null, temp_ID, "Technician", from);
			}else {
				fieldDetails =		ServiceTemplateUtil.getInstance().getTemplateFieldDetails(null, temp_ID, "Technician", from);
			}
			
			
			Iterator fdIter = fieldDetails.iterator();
			
			while(fdIter.hasNext()) {
			
			    FieldDetail fd = (FieldDetail) fdIter.next();
			    
			    // Fields at position -1 are never listed, and requesters see only the fields they
			    // can edit.
			    if(  (fd.getPosition() == -1) ||
			    		(ServiceDeskUtil.getInstance().getUserTypeFromAPIContext().equals("Requester") && (fd.getEditable() == false) ) 
			    ){
			    	continue;
			    }
			    
			    
			    
			    // Subcategory and item use the full definitions from WorkOrderUtil in place of the
			    // template's own list.
			    if(fd.getName().equals("SUBCATEGORYID")) {
			 	      fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().subCategoryDefinition()));
			       		   }
			
			      else if(fd.getName().equals("ITEMID")) {
			 	     fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().itemDefinition()));
			         }
			    
			    JSONArray valueArr =			new JSONArray();
			    
			    
			    String fieldType =				fd.getMajorType();			    
			    String apiKey =					null;
			    Boolean isUDF =					fd.getIsUDF();
			    
			    if(isUDF == true) {
			    	fieldType =      	fd.getType();
			    	apiKey = 			WOTemplateUtil.getInstance().getDynamicFieldName(fieldType, fd.getColumnAliasId());   
			    }
			    
			    else {
			    
				    	// The api-key-to-column map is looked up by column name here, so a detail
				    	// named "SUBCATEGORYID" gets the key "subcategory". A name missing from
				    	// the map gives a null key, and that field adds no allowed values.
				    	Map systemFieldsMap =	ServiceDeskUtil.getInstance().reverseMap(getApiKeyForFieldDetail());
					    apiKey =	(String)	systemFieldsMap.get(fd.getName());
			    }
			    
			    
			    if( (fd.getAllowedValues() != null) && (fd.getAllowedValues().size() > 0) && (apiKey != null)) {
			    	
			    	// Only the first field detail that yields a given api key fills it, across all
			    	// templates. A later one with the same key leaves valueArr empty, so nothing
			    	// is written for it.
			    	if(allowedValues.has(apiKey) == false) {
			    		
			    	
						Iterator iter = fd.getAllowedValues().iterator();
						
						while(iter.hasNext()) {
								
							  String val;
							  String key;
							
							  // UDF allowed values are plain values, so id and name are the same
							  // string. System fields hold CommonListForm entries with separate id
							  // and name.
							  if(isUDF) {
								  key = val = iter.next().toString();
							  }else {
								  CommonListForm f = (CommonListForm) iter.next();
								  key = f.getId(); val = f.getName();
							  }
							
							 
							  
							  JSONObject valueJSON = 		new JSONObject();
							   					 				 	    valueJSON.put("id", key);
							   					 				 	    valueJSON.put("name", val);
							 
							   	valueArr.put(valueJSON);
						}
						
			    	}
				}
			    
			    
			    if(valueArr.length() > 0) {
			    		allowedValues.put(apiKey, valueArr);
			    }
			    
			 
			}
			
			
			// Each catalog template in the list writes "service_category" again from the active
			// service map. The last write is the one kept.
			if(isService) {	
				HashMap serviceAllowedVal = (HashMap) ServiceCatalogUtil.getInstance().getActiveServiceMap();
				JSONArray valueArray = new JSONArray();
				Iterator itr = serviceAllowedVal.keySet().iterator();
				while(itr.hasNext()) {
					Long id = (Long) itr.next();
					JSONObject val =		new JSONObject();
							  					val.put("id", id);
							  					val.put("name", serviceAllowedVal.get(id));

					valueArray.put(val);
				}
			 	  allowedValues.put("service_category", valueArray);

			}
			
			// Options are stored under a key made from answer type and qid. A question with no
			// options adds no key, and a later template with the same key replaces the earlier
			// options.
			if(isService && isResourcesRequired) {
				
				JSONObject resourceJSON =   		ServiceCatalogUtil.getInstance().getServiceResources(temp_ID);
				JSONArray resourcesList =	   		resourceJSON.getJSONArray("resources");
				
					  	    
			    for(int i =0, len = resourcesList.length(); i<len; i++) {
			    	
			    	JSONArray questionsList =	 resourcesList.getJSONObject(i).getJSONArray("questions");
			    	
			    	
			    	for(int index = 0, length = questionsList.length(); index<length; index++) {
			    		
			    		JSONObject questionObj = 		questionsList.getJSONObject(index);
			    		String answerType =				questionObj.get("answerType").toString();
			    		Long qId = 						questionObj.getLong("qid");
			    	
			    		String questionDynamicKey =    	 WOTemplateUtil.getInstance().getResourceQuestionKey(answerType, qId);
			    	
			    		JSONArray options = 		questionObj.getJSONArray("options");
			    		
			    		if(options.length() > 0) {
			    			allowedValues.put(questionDynamicKey, options);
			    		}
			    		
			    		
			    	}
			    	
			    
				}
			 
		   }
		
	}
		
	    allAllowedValues.put("allowed_values", allowedValues);
	    return allAllowedValues;

	}

	
	
	protected static HashMap<String, String>			systemFieldsTableMap =			new HashMap<>();

	
 	
	/**
	 * Fills the map on the first call. Keys are api names and values are column names.
	 */
	public static Map<String, String> getApiKeyForFieldDetail(){
		
		if(systemFieldsTableMap.isEmpty()) {
			
    	systemFieldsTableMap.put("category", "CATEGORYID");
		systemFieldsTableMap.put("subcategory", "SUBCATEGORYID");
		systemFieldsTableMap.put("item", "ITEMID");
		systemFieldsTableMap.put("status", "STATUSID");
		systemFieldsTableMap.put("mode", "MODEID");
		systemFieldsTableMap.put("priority", "PRIORITYID");
		systemFieldsTableMap.put("site", "SITEID");
		systemFieldsTableMap.put("group", "GROUPID");
		systemFieldsTableMap.put("level", "LEVELID");
		systemFieldsTableMap.put("technician", "TECHNICIANID");
		systemFieldsTableMap.put("request_type", "REQUESTTYPEID");
		systemFieldsTableMap.put("impact", "IMPACTID");
		systemFieldsTableMap.put("impact_details", "IMPACTDETAILS");
		systemFieldsTableMap.put("urgency", "URGENCYID");
		systemFieldsTableMap.put("resolution", "RESOLUTION");
		systemFieldsTableMap.put("subject", "TITLE");
		systemFieldsTableMap.put("description", "DESCRIPTION");
		systemFieldsTableMap.put("asset", "ASSET");
		systemFieldsTableMap.put("service_category", "SERVICE");


			
	    }
	
		return systemFieldsTableMap;
	}

	

/**
 * Returns the status-mandatory key mapped to {statusID: {field: detail}}, plus
 * "template_mandatory_fields" once at least one transition was found. With no template, an
 * unavailable template or an error, the status map is empty.
 */
public JSONObject getStatusMandatoryFieldsJSON(Long woID, Long templateID){

	JSONObject retJSON = new JSONObject();
	
	JSONObject allStatusMandatoryJSON = new JSONObject();
	retJSON.put(WOConvenienceOperations.STATUS_MANDATORY_FIELDS.getJSONKeyString(), allStatusMandatoryJSON );
	
	if(templateID != null){
		
		try{
			if(!ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(templateID)){
				
				return retJSON;
			}
			
			JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateID, "edit",hdSdUtil.getUserTypeFromAPIContext());
			
			if(templateFields != null){
				
				LifeCycleInstanceData rlcData 				= null;
				Long currentStatusID 						= null;
				// Keyed by target status ID. For an existing workorder, the current status also
				// maps to its in-progress transition, so that transition's during-fields are
				// reported under the current status.
				HashMap<Long, TransitionBean> transitionMap	= new HashMap<>();
				WorkOrder woBean							= null;
				
				if(woID != null){
					
					woBean = getWorkOrderBean(woID);
					if(woBean != null){
					
						Long woTempalteID = woBean.getTemplateID();
						
						// Getting the Lifecycle instdata based on the woID (State of the workorder with WO template)
						
						rlcData = RequestLifeCycleUtil.getInstance().getLifeCycleInstanceData(woBean);
						
						// Same template as the workorder: its own lifecycle instance and current
						// transition are used.
						if(woTempalteID.equals(templateID)) {
							
							// If the workorder and Requested template are the same
							
							
							if(rlcData != null){
								
								currentStatusID = woBean.getStatusID();
								
								Long currentTransitionID = woBean.getCurrentTransitionID();
								
								if(currentTransitionID != null) {
									
								transitionMap.put(currentStatusID,rlcData.getTransitionBeanFromMap(currentTransitionID));
							}
							
						}
							
					  }
						
						
						else {
							// If the workorder and Requested template are the different
							
							// Getting the default lifecycle instdata for the Requested template
							LifeCycleInstanceData newRlcData	= RequestLifeCycleUtil.getInstance().getLifeCycleInstanceDataForTemplate(templateID);
							
							if(newRlcData != null){
							
								// Workorder WO template Lifecycle and Requested Template Lifecycle is same
								if( rlcData != null  && (rlcData.getLifeCycleBean().getLifeCycleID().equals(newRlcData.getLifeCycleBean().getLifeCycleID())) ) {
									
									
									/*
									 *  then the current status of the workorder should be the same as the currentstatus of workorder
									 *  and transitionmap should contain the currenttransition cause from the currentstate of the workorder 
									 *  we can go to the requested state of the requested template 
									 */
									
									currentStatusID = woBean.getStatusID();
									Long currentTransitionID = woBean.getCurrentTransitionID();
									if(currentTransitionID != null) {
										
									transitionMap.put(currentStatusID,rlcData.getTransitionBeanFromMap(currentTransitionID));
								}
								
							 }
							
								
								// Workorder WO template Lifecycle and Requested Template Lifecycle is diff
								
								else {
									
									// The lifecycles differ, so the workorder's status is not
									// used; transitions are taken from the lifecycle's start node
									// instead.
									currentStatusID = LifeCycleUtil.getStartNode().getLong("entity_id"); 
								}
								
							
							
						}
							
							// From here the requested template's lifecycle supplies the outgoing
							// transitions, even when it shares a lifecycle ID with the workorder.
							rlcData = newRlcData;
						}
						
					}
				}
				
				else{
					// No workorder: the template's lifecycle is read from its start node.
					rlcData = RequestLifeCycleUtil.getInstance().getLifeCycleInstanceDataForTemplate(templateID);
					currentStatusID = LifeCycleUtil.getStartNode().getLong("entity_id");
				}
				
				if(rlcData != null){
					
					ArrayList<TransitionBean> trans = rlcData.getOutgoingTransitions(currentStatusID);
					
					for (TransitionBean transitionBean : trans) {
						// An outgoing transition whose target is the current status replaces the
						// in-progress transition stored under that key.
						transitionMap.put(transitionBean.getTargetNodeEntityID(), transitionBean);
					}
				
				if(transitionMap.size() > 0){
					
					// Null means not yet checked. Each check runs at most once per call, and its
					// result is reused for every status that lists the same field.
					Boolean isWorkLogAdded 		= null;
					Boolean isTaskCompleted 	= null;
					Boolean isDependencyReqClosed = null; 
					Boolean isChecklistsCompleted = null;	
					JSONArray depends_on_requests = new JSONArray();
					ArrayList openTasksList = new ArrayList();
					ArrayList openChecklistsList = new ArrayList();
					
					Iterator<Long> transitionsKeyIter = transitionMap.keySet().iterator();
					
					while (transitionsKeyIter.hasNext()) {
						
						Long statusIDforJsonKey = transitionsKeyIter.next();
						TransitionBean transitionBean = transitionMap.get(statusIDforJsonKey);
						JSONArray duringMandatoryFields = transitionBean.getDuringMandatoryFields();
						
						JSONObject statusMandatoryJSON = new JSONObject();
						
						if(duringMandatoryFields != null && duringMandatoryFields.length() > 0){
							
							Map<String, Field> fieldMap = EntityFields.getFieldMap(Entity.getByName("request"));
							
							for (int i = 0; i < duringMandatoryFields.length(); i++) {
								
								String mandatoryField = duringMandatoryFields.get(i).toString();
								
								//Skip service_category for catalog templates
								if("service_category".equals(mandatoryField) && ServiceCatalogUtil.getInstance().isCatalogTemplate(templateID)){
									 continue;
									}
								 
								if("tasks".equals(mandatoryField)){
									
									// Tasks, checklists, dependencies and worklog are checked only
									// for an existing workorder. For a new one these fields add
									// nothing.
									if(woBean != null){
										
										if(isTaskCompleted == null){
											
											isTaskCompleted = WorkOrderUtil.getInstance().checkClosureForAssociatedTasks(woID.toString(), openTasksList);
										}
										
										if(!isTaskCompleted) {
											// Only open tasks are listed; when all are closed, the
											// key is left out.
											statusMandatoryJSON.put(mandatoryField,new JSONArray(openTasksList));
										}
									}
								}
								
								else if("checklists".equals(mandatoryField)){
									
									if(woBean != null){
										
										if(isChecklistsCompleted == null){
											
											isChecklistsCompleted = WorkOrderUtil.getInstance().checkClosureForAssociatedChecklists(woID.toString(),openChecklistsList);
										}
										
										if(!isChecklistsCompleted) {
											statusMandatoryJSON.put(mandatoryField,new JSONArray(openChecklistsList));
										}
									}
									
								}
								
								else if("depends_on_requests".equals(mandatoryField)){
									
									if(woBean != null){
										
										if(isDependencyReqClosed == null){
											
											// A workorder without dependencies counts as having
											// all depends-on requests closed.
											if(woBean.getHasDependency()){
												
												ArrayList<Long> dependsOnRequests = RequestDependencyUtil.getInstance().getDependsOnRequestIds(woID);
												isDependencyReqClosed = getInstance().checkDependencyRequestStatus(dependsOnRequests,depends_on_requests);
												
												
											}
											else{
												isDependencyReqClosed = true;
											}
											
										}
										
										if(!isDependencyReqClosed) {
											statusMandatoryJSON.put(mandatoryField,depends_on_requests);
										}
									}
									
								}
								
								else if("worklog".equals(mandatoryField)){
									
									if(woBean != null){
										
										if(isWorkLogAdded == null){
												DataObject reqChargeDO = DataAccessUtil.getInstance().get("WorkOrderToCharge",
																												new Criteria(Column.getColumn("WorkOrderToCharge","WORKORDERID"), woID, 0));
												
												// Any WorkOrderToCharge row for this workorder
												// counts as a worklog having been added.
												if(reqChargeDO != null && !reqChargeDO.isEmpty() && reqChargeDO.containsTable("WorkOrderToCharge")){
													isWorkLogAdded = true;
												}
												
												else{
													isWorkLogAdded = false;
												}
										}
											
									   if(!isWorkLogAdded) {
										  statusMandatoryJSON.put(mandatoryField,Boolean.FALSE);
									   }
									}
									
								}
								
								else if("resolution".equals(mandatoryField)){
									
									// Resolution always gets this fixed detail, whatever the
									// template holds.
									JSONObject fieldDetail = new JSONObject();
									fieldDetail.put("fafr_key", "resolution");
									fieldDetail.put("form_name", "resolution");
									fieldDetail.put("label", "sdp.requests.resolution.emptyResolution");
									fieldDetail.put("display_type", "multi_line");
									
									statusMandatoryJSON.put(mandatoryField, fieldDetail);
								}
								
								else if(templateFields.has(mandatoryField)){
									
									JSONObject fieldInTemplate = templateFields.getJSONObject(mandatoryField);
									JSONObject fieldDetail = new JSONObject();
									
									fieldDetail.put("fafr_key", fieldInTemplate.get("fafr_key").toString());
									fieldDetail.put("form_name", fieldInTemplate.get("form_name").toString());
									fieldDetail.put("label", fieldInTemplate.get("label").toString());
									fieldDetail.put("display_type", fieldInTemplate.get("display_type").toString());
			
									statusMandatoryJSON.put(mandatoryField,fieldDetail);
								}
								
								else{
									
									Field field = null;
									
									// A dotted name "holder.child" is split. With exactly two
									// parts and a group or UDF holder, the child field is used;
									// otherwise the holder itself is used. Either way, the detail
									// is stored under the full dotted name.
									String [] fNames =  mandatoryField.split("\\.");
									String colName = fNames[0];
									
									
									field = fieldMap.get(colName);
							    	
									if(field != null) {
									
										if((field.isUDFFieldHolder() || field.isGroupHolder()) && fNames.length == 2) {
									 			 if(field.isGroupHolder()) {
									 				field = fieldMap.get(fNames[1]);
									 			 }
									 			 
									 			 else if (field.isUDFFieldHolder()) {
									 				 
									 			     field = UDFValueHandler.getDynamicField(field, fNames[1]);
									 			 }
									    	 
									     }
										
										
										if(templateFields.has(field.getName())){
											
											JSONObject fieldInTemplate = templateFields.getJSONObject(field.getName());
											JSONObject fieldDetail = new JSONObject();
											
											fieldDetail.put("fafr_key", fieldInTemplate.get("fafr_key").toString());
											fieldDetail.put("form_name", fieldInTemplate.get("form_name").toString());
											fieldDetail.put("label", fieldInTemplate.get("label").toString());
											fieldDetail.put("display_type", fieldInTemplate.get("display_type").toString());
					
											statusMandatoryJSON.put(mandatoryField,fieldDetail);
										}
										
										
									}
									
								}
							}
						}
						
						// Every reachable status gets an entry, even an empty object when nothing
						// is mandatory for it.
						allStatusMandatoryJSON.put(statusIDforJsonKey.toString(),statusMandatoryJSON);
					}
					
					/* Collect the template fields that are marked as mandatory */
					
					JSONArray templateMandFields = new JSONArray();
					Iterator<String> templateFieldsIter = templateFields.keySet().iterator();
					
					while (templateFieldsIter.hasNext()) {
						String templateFieldName = templateFieldsIter.next();
						
						JSONObject fieldJSON = templateFields.getJSONObject(templateFieldName);
						
						// Only fields with "is_mandatory" present and true are listed; a missing
						// flag counts as not mandatory.
						if(fieldJSON.has("is_mandatory") && fieldJSON.getBoolean("is_mandatory")){
							templateMandFields.put(templateFieldName);
						}
					}
					
					retJSON.put("template_mandatory_fields", templateMandFields);
					
				}
				}
			}
			
			
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception while fetching status mandatory fields");
			e.printStackTrace();
		}
	}
	
	logger.log(Level.INFO, "Status Mandatory Fields: ",retJSON);
	
	return retJSON;
}

	
	private JSONObject getDetailJSON(String urlName, String entity, Long entityId, Long userId) throws Exception {
		JSONObject reqAssoJson = new JSONObject();
		try
		{
			
			// The path is built before urlName is renamed below, so it keeps "summary" or
			// "worklog_timers" while the entity lookup uses the renamed value.
			NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo("/"+entity+"/"+entityId+"/"+urlName);
			if("summary".equals(urlName))
			{
				urlName = "request_summary";
			}
			else if("worklog_timers".equals(urlName))
			{
				urlName = "worklog_timer";
			}
			Entity eref = Entity.getByName(urlName);
			APIHandler handler = EntityLocator.getEntityHandler(eref);
			InputData data = new InputData(eref,(JSONObject) null);
			APIRequest apiRequest = APIRequest.getInstance(data, navInfo, true, EntityOperation.GET);
			// The inner GET skips its own authorization check, so the caller's access to this
			// entity is the only check.
			apiRequest.requestPolicy.skipAuthorization = Boolean.TRUE;
			handler.handleAPICall(apiRequest);
			reqAssoJson = apiRequest.result.getResultJSON(EntityOperation.GET);
			
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Error occurred while fetching {0} details",urlName);
			e.printStackTrace();
		}
		
		// On failure the error is logged and the empty object is returned, so the caller cannot
		// tell a failure from a result with no data.
		return reqAssoJson;
		
	}

	
	  /**
	   * Fills the map on the first call. Keys are api names and values are FAFR keys, e.g.
	   * "email_ids_to_notify" gives "EMAILCC".
	   */
	  public static ConcurrentHashMap getFAFRKeys() {
		    
	    	 if(  fafrKeys.isEmpty() ) {
			     fafrKeys.put("sla", "SLA");
			     fafrKeys.put("service_category", "SERVICECATEGORY");
			     fafrKeys.put("template", "TEMPLATE");
			     fafrKeys.put("created_time", "CREATEDDATE");
			     fafrKeys.put("due_by_time", "DUEBYDATE");
			     fafrKeys.put("status", "STATUS");
			     fafrKeys.put("mode", "MODE");
			     fafrKeys.put("level", "LEVEL");
			     fafrKeys.put("priority", "PRIORITY");
			     fafrKeys.put("technician", "TECHNICIAN");
			     fafrKeys.put("group", "GROUP");
			     fafrKeys.put("category", "CATEGORY");
			     fafrKeys.put("subcategory", "SUBCATEGORY");
			     fafrKeys.put("item", "ITEM");
			     fafrKeys.put("site", "SITE");
			     fafrKeys.put("description", "DESCRIPTION");
			     fafrKeys.put("subject", "SUBJECT");
			     fafrKeys.put("email_ids_to_notify", "EMAILCC");
			     fafrKeys.put("request_type","REQUESTTYPE");
			     fafrKeys.put("impact","IMPACT");
			     fafrKeys.put("impact_details","IMPACTDETAILS");
			     fafrKeys.put("urgency","URGENCY");
			     fafrKeys.put("editor","EDITOR");
			     fafrKeys.put("service_approvers","APPROVERS");
			     fafrKeys.put("approval_status","APPROVALSTATUS");
			     fafrKeys.put("assets","ASSET");
			     fafrKeys.put("requester","REQUESTER");
			     fafrKeys.put("scheduled_start_time","SCHEDULEDSTARTTIME");
			     fafrKeys.put("scheduled_end_time","SCHEDULEDENDTIME");
			     fafrKeys.put("space","SPACE");
	        }
	    	 
			return fafrKeys;
	    }

	
	// Lazily fills the mapping of request list view column keys to API field keys
	public static ConcurrentHashMap getRequestViewClientToApiKeyMap() {
		if (requestViewClientToAPIKeyMap.isEmpty()) {
			// Both "WOID" and "PROJECTID" resolve to "id", so this map cannot be inverted
			// one-to-one.
			requestViewClientToAPIKeyMap.put("WOID", "id");
			requestViewClientToAPIKeyMap.put("Title", "subject");			
			requestViewClientToAPIKeyMap.put("PROJECTID", "id");			
			requestViewClientToAPIKeyMap.put("TOTAL_COST", "total_cost");			
			requestViewClientToAPIKeyMap.put("CreatedDate", "created_time");
			requestViewClientToAPIKeyMap.put("DueBy", "due_by_time");			
			requestViewClientToAPIKeyMap.put("LAST_TECH_UPDATE", "last_updated_time");
			requestViewClientToAPIKeyMap.put("CompletedTime", "completed_time");
			requestViewClientToAPIKeyMap.put("FR_DUETIME", "first_response_due_by_time");
			requestViewClientToAPIKeyMap.put("ResolvedTime", "resolved_time");
			requestViewClientToAPIKeyMap.put("Status", "status.name");
			requestViewClientToAPIKeyMap.put("Requester", "requester.name");
			requestViewClientToAPIKeyMap.put("Created By", "created_by.name");
			requestViewClientToAPIKeyMap.put("Group", "group.name");
			requestViewClientToAPIKeyMap.put("Priority", "priority.name");
			requestViewClientToAPIKeyMap.put("RequestType", "request_type.name");			
			requestViewClientToAPIKeyMap.put("Urgency", "urgency.name");
			requestViewClientToAPIKeyMap.put("Impact", "impact.name");
			requestViewClientToAPIKeyMap.put("Level", "level.name");
			requestViewClientToAPIKeyMap.put("Category", "category.name");
			requestViewClientToAPIKeyMap.put("Sub Category", "subcategory.name");			
			requestViewClientToAPIKeyMap.put("Item", "item.name");
			requestViewClientToAPIKeyMap.put("Mode", "mode.name");
			requestViewClientToAPIKeyMap.put("Department", "department.name");
			requestViewClientToAPIKeyMap.put("Service", "service_category.name");
			requestViewClientToAPIKeyMap.put("Site", "site.id");
			requestViewClientToAPIKeyMap.put("Owner", "technician.id");
			requestViewClientToAPIKeyMap.put("OnBehalfOf", "on_behalf_of.id");
		}
		return requestViewClientToAPIKeyMap;
	}

	
	/**
	 * A key containing "UDF_" anywhere is resolved through the template's dynamic field name and
	 * prefixed with "udf_fields.". Any other key not in the map falls back to "id". A null key
	 * throws.
	 */
	public static String getRequestViewClientToApiKey(String clientKey) throws Exception {
		String apiKey = "id";
		if (clientKey.indexOf("UDF_") > -1) {
			apiKey = "udf_fields."+WOTemplateUtil.getInstance().getDynamicFieldNameFromColumnAliasName(clientKey);
		}
		else {
			String apiKeyFromMap = (String) getRequestViewClientToApiKeyMap().get(clientKey);
			if (apiKeyFromMap != null) {
				apiKey = apiKeyFromMap;
			}
		}
		return apiKey;
	}

	
	private JSONObject getSortInfoJson(String sortField, String sortOrder) {
		JSONObject sortInfoJSON = new JSONObject();
		sortInfoJSON.put("sort_field", sortField);
		sortInfoJSON.put("sort_order", sortOrder);
		return sortInfoJSON;
	}

	
	/**
	 * Builds the constraint object for one additional field from its name prefix. A name matching
	 * no prefix returns an empty object. Lengths are put as strings, and maxValues as an int.
	 */
	public JSONObject getUDFConstraints(String fieldName,String tableName,String columnName) throws Exception{
		
		JSONObject constraintObj = new JSONObject();
		if(fieldName.startsWith("udf_sline_") || fieldName.startsWith("udf_long_")){
			DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);
			if(udfDO.containsTable("ColumnAliases")) {
				Criteria udfCriteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"),columnName, 0);
				Row udfRow = udfDO.getRow("ColumnAliases", udfCriteria);
				if(udfRow != null){
					// FIXED_LENGTH must be present, since it is unboxed to int here. A value of -1
					// means no fixed length.
					int fixed_length =(Integer)udfRow.get("FIXED_LENGTH");
					Boolean onlyNumeric =(Boolean) udfRow.get("ONLY_NUMERIC");
					if(fixed_length !=-1){
						constraintObj.put("exact_length",String.valueOf(fixed_length));
					}
					else if( fieldName.startsWith("udf_sline_")){
						constraintObj.put("max_length","3500");
					}
					// ONLY_NUMERIC is read for "udf_long_" fields too, but it is only unboxed and
					// reported for single-line fields.
					if(fieldName.startsWith("udf_sline_") && onlyNumeric)
						constraintObj.put("number_only",onlyNumeric);
							
				}
			}
		}
		if(fieldName.startsWith("udf_mline_")){
			constraintObj.put("max_length","3500");
		}
		if(fieldName.startsWith("udf_multiselect_")){
			DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);
			if(udfDO.containsTable("ColumnAliases")) {
				Criteria udfCriteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"),columnName, 0);
				Row udfRow = udfDO.getRow("ColumnAliases", udfCriteria);
				if(udfRow != null){
					String fieldType =(String)udfRow.get("FIELD_TYPE");
					String globalConfigCategory = "Multi_Select_Additional_Field";
					// Check box fields take their limit from a separate global config category.
					if("CheckBox".equals(fieldType))
						globalConfigCategory="CheckBox_Additional_Field";
					// The config value must parse as an int, or NumberFormatException propagates.
					int maxOptions = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_OPTIONS_SELECTED",globalConfigCategory));
					constraintObj.put("maxValues",maxOptions);	
				}
			}
		}
		return  constraintObj;
	}

	
	/**
	 * Accepts only a single-level criterion with a non-empty "field". It returns a one-element
	 * set. It returns null, not an empty set, when the field is absent, null or empty.
	 */
	public HashSet<String> getFieldsFromSearchCriteria(JSONObject searchCriteria) throws Exception {
		HashSet<String> fieldSet = new HashSet<>();
		if (searchCriteria != null && searchCriteria != JSONObject.NULL && searchCriteria.has("field") && ( !searchCriteria.isNull("field")) && !"".equals(searchCriteria.optString("field"))) {
			fieldSet.add(searchCriteria.optString("field"));
			JSONArray children = searchCriteria.optJSONArray("children");
			// Nested search criteria are not supported here
			if (children != null && children.length() > 0) {
				throw new SDPAPIException(4001, "search_criteria");
			}
			return fieldSet;
		}
		return null;
	}

	/**
	 * Copies every life cycle skip and reset flag from the transient object. If either argument is
	 * null, nothing changes.
	 */
	public void setConfigToRLCExecutor(RequestLifeCycleExecutor rlcExecutor, WorkOrderTransientObject woTransObj) {
		if(rlcExecutor != null && woTransObj != null) {
			rlcExecutor.canResetToDefaultForInvalidTransition = woTransObj.getCanResetRLCForInvalidTransition();
			rlcExecutor.resetLifeCycle = woTransObj.getResetLifeCycle();
			rlcExecutor.skipBeforeRoleValidation = woTransObj.getSkipRLCBeforeRoleValidation();
			rlcExecutor.skipDuringRulesValidation = woTransObj.getSkipRLCDuringRulesValidation();
			rlcExecutor.skipMandatoryValidation = woTransObj.getSkipRLCMandatoryValidation();
			rlcExecutor.skipBeforeRuleValidation = woTransObj.getSkipRLCBeforeRulesValidation();
			rlcExecutor.ignoreNewValueForInvalidTransition = woTransObj.getIgnoreNewValueForInvalidTransition();
			rlcExecutor.skipLifeCycle = woTransObj.getSkipRequestLifeCycle();
			rlcExecutor.returnI18NValuesForException = woTransObj.getReturnI18NValuesForRLCMandatoryException();
		}
	}

	/**
	 * Null and empty arrays both return null. Elements are converted with toString, so a JSON null
	 * becomes the string "null".
	 */
	public String[] getStringArrayFromJson(JSONArray array) throws Exception {
		if (array != null && array.length() != 0) {
			String[] strArray = new String[array.length()];
			for (int i = 0; i < array.length(); i++) {
				strArray[i] = array.get(i).toString();
			}
			return strArray;
		}
		return null;
	}

	/**
	 * Returns labels in the same order as the input fields, or null if any argument is null.
	 */
	public ArrayList<String> getI18nedListForFields(ArrayList<String> fields, JSONObject templateFields, Long loggedInUserID) throws Exception {		
		if (fields != null && templateFields != null && loggedInUserID != null) {
			ArrayList<String> returnFieldList = new ArrayList<>();
			for (int i = 0; i < fields.size(); i++) {
				String fieldName = fields.get(i);
				if (fieldName.startsWith("udf_fields")) {
					// For example, "udf_fields.udf_sline_5" becomes "udf_sline_5", which is the
					// key form used in templateFields.
					fieldName = fieldName.replaceFirst("udf_fields.","");					
				}
				JSONObject fieldJSON = templateFields.optJSONObject(fieldName);
				String i18NedFieldName = null;
				// These four names have no template label, so each uses a fixed message key.
				if (fieldName.equalsIgnoreCase("tasks")) {
					i18NedFieldName = LifeCycleUtil.getI18NedMessage("sdp.admin.request.close.rule.completetasks", null, loggedInUserID);
				}
				else if (fieldName.equalsIgnoreCase("checklists")) {
					i18NedFieldName = LifeCycleUtil.getI18NedMessage("closingrules.checklists.verified", null, loggedInUserID);
				}
				else if (fieldName.equalsIgnoreCase("worklog")) {
					i18NedFieldName = LifeCycleUtil.getI18NedMessage("sdp.requests.common.worklog", null, loggedInUserID);
				}
				else if (fieldName.equalsIgnoreCase("depends_on_requests")) {
					i18NedFieldName = LifeCycleUtil.getI18NedMessage("request.mandatory.dependency.notcompleted", null, loggedInUserID);
				}
				else {
					i18NedFieldName = (fieldJSON != null && fieldJSON.has("label")) ? fieldJSON.optString("label") : fieldName;
					// Template labels of additional fields ("udf_") and "res_" fields are shown
					// as-is. All other labels are treated as message keys and localized.
					if (!fieldName.startsWith("udf_") && !fieldName.startsWith("res_")) {
						i18NedFieldName = LifeCycleUtil.getI18NedMessage(i18NedFieldName, null, loggedInUserID);
					}
				}
				returnFieldList.add(i, i18NedFieldName);
			}
			return returnFieldList;
		}
		return null;
	}

	

	/**
	 * The result depends only on whether a WorkOrder row came back for the approval key.
	 */
	public boolean canViewApproval(Long woId, String approvalKey) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Request_ApprovalLevel"));
		sql.addJoin(new Join("Request_ApprovalLevel", "ApprovalDetails", new String[] { "LevelID" }, new String[] { "approval_level_id" }, 2));
		sql.addJoin(new Join("Request_ApprovalLevel", "WorkOrder", new String[] { "EntityID" }, new String[] { "WORKORDERID" }, 2));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		Criteria approvalKeyCri = new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"), approvalKey, 0);
		sql.setCriteria(approvalKeyCri);
		DataObject apprDetDO = DataAccessUtil.getInstance().get(sql);
		boolean validApproval = apprDetDO.containsTable("WorkOrder");
		logger.log(Level.FINE ,"Valid Approval {0}", validApproval);
		return validApproval;
	}

	/**
	 * A zero ID leaves that field unchanged on the request. A null ID throws when it is unboxed.
	 * Failures are logged and not rethrown, so the caller only sees false.
	 */
	public boolean updateSGTViaAPI(Long ownerId, Long siteId, Long groupId, Long woId) throws Exception{
		Boolean isAssignSuccess = false;
		APIRequest assignRequest = null;
		WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request")) ;
		try {
			woBean.setWorkOrderID(woId);
			if(ownerId != 0){
				woBean.setTechnicianID(ownerId);
			}
			if(groupId != 0){
				woBean.setGroupID(groupId);
			}
			if(siteId != 0){
				woBean.setSiteID(siteId);
			}
			HashMap transientMap = new HashMap();
			WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
			// Skips template mandatory checks so the update can go through with only the owner,
			// group and site set.
			woTransObj.setSkipTemplateMandatoryForListView(Boolean.TRUE);
			transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
			assignRequest =	SDPAPIUtil.invokeAPICall("request",woId, EntityOperation.UPDATE, woBean, null, null, false, HdServiceDeskUtil.getInstance().getUserIdFromAPIContext(), true, transientMap);
		}
		catch(Exception e) {
			logger.log(Level.WARNING,"Exception while updating SGT");
			e.printStackTrace();
		}
		finally {
			// assignRequest is non-null only when invokeAPICall returned. Success requires the
			// response status to be exactly "success".
			if (assignRequest != null) {
				JSONObject responseObj = (assignRequest.er.getResultJSON(EntityOperation.GET));
				if(responseObj.has("response_status")){
					JSONObject output = responseObj.getJSONObject("response_status");
					String status = output.getString("status");
					if("success".equals(status)){
						isAssignSuccess = true ;
					}
				}
			}
		}
		return isAssignSuccess;
	}

	
	/**
	 * Returns one entry per request escalation whose SLAEscalation row is found. Unmatched rows
	 * are skipped. The result is an empty array when there are none.
	 */
	public JSONArray getRequestSLAEscalations(Long woId) throws Exception {
		JSONArray slaEscalations = new JSONArray();
		DataObject reqSLAEscDO = woUtil.getRequestSLAEscalationsDO(woId);
		if(reqSLAEscDO != null && reqSLAEscDO.containsTable("RequestSLAEscalations")) {
			Iterator<Row> slaIter = reqSLAEscDO.getRows("RequestSLAEscalations");
			while(slaIter.hasNext()) {
				Row reqSLAEscRow = slaIter.next();
				Long escalationId = (Long) reqSLAEscRow.get("ESCALATIONID");
				Row slaEscRow =  reqSLAEscDO.getRow("SLAEscalation", new Criteria(Column.getColumn("SLAEscalation", "ESCALATIONID"), escalationId, 0));
				if ( slaEscRow != null){
					JSONObject escJson = new JSONObject();
					String type = (String) slaEscRow.get("ESCALATION_TYPE");
					Long level = (Long) slaEscRow.get("LEVEL");
					Long escTime = (Long) reqSLAEscRow.get("ESCALATIONTIME");
					escJson.put("id", escalationId);
					escJson.put("escalation_time", SDPAPIUtil.getDateTimeObject(escTime));
					escJson.put("sla_type", type);
					escJson.put("sla_level", level);
					slaEscalations.put(escJson);
				}
			}
		}	
		return slaEscalations;
	}

	/**
	 * Any exception is logged and the entries built so far are returned, so the list may be
	 * partial and is never null.
	 */
	public JSONArray getRequestOLADetails(Long woId) throws Exception {
		JSONArray olaDetails = new JSONArray();
		try {
		DataObject olaDO = woUtil.getRequestOLADetailsDO(woId);
			if ( olaDO != null && !olaDO.isEmpty() && olaDO.containsTable("WO_Group_OLA_Info")) {
				Iterator itr = olaDO.getRows("WO_Group_OLA_Info");
				while(itr.hasNext()) {
					Row row =(Row) itr.next();
					JSONObject ola = new JSONObject();
					Row groupRow = olaDO.getRow("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), row.get("QUEUEID"), 0));
					// The group object is added only when the queue row is present in the same
					// data object.
					if ( groupRow != null ) {
						ola.put("group", new JSONObject().put("id", row.get("QUEUEID")).put("name", groupRow.get("QUEUENAME")));
					}
					ola.put("Violated", row.get("IS_VIOLATED"));
					ola.put("is_current_group", row.get("IS_CURRENT_GROUP"));

					Long violationTime = (Long) row.get("VIOLATION_TIME");
					// A zero or missing time is treated as unset and its key is left out. The same
					// rule applies to the three time values below.
					if ( violationTime != null && !violationTime.equals(0L) ) {
						ola.put("violation_time", SDPAPIUtil.getDateTimeObject(violationTime));
					}
					
					Long assignedTime = (Long) row.get("ASSIGNED_TIME");
					if ( assignedTime != null && !assignedTime.equals(0L) ) {
						ola.put("assigned_time", SDPAPIUtil.getDateTimeObject(assignedTime));
					}
					
					Long completionTime = (Long) row.get("COMPLETED_TIME");
					if ( completionTime != null && !completionTime.equals(0L) ) {
						ola.put("completed_time", SDPAPIUtil.getDateTimeObject(completionTime));
					}

					Long timeSpent = (Long) row.get("TIMESPENT");
					if ( timeSpent != null && !timeSpent.equals(0L) ) {
						WorkOrderUtil woUtil = WorkOrderAPIUtil.woUtil;
						ola.put("time_spent", woUtil.getDisplayTime(timeSpent));
					}

					Long allowedTime =(Long) row.get("ALLOWED_TIME");
					if ( allowedTime != null && !allowedTime.equals(0L) ) {
						WorkOrderUtil woUtil = WorkOrderAPIUtil.woUtil;
						ola.put("allowed_time", woUtil.getDisplayTime(allowedTime));
					}
					olaDetails.put(ola);
				}
			} 
		}
		catch(Exception e) {
			logger.log(Level.SEVERE,"Exception occurred while fetching OLA details for workorderId : {0}",woId);
			e.printStackTrace();
		}
		return olaDetails;
	}

	
	/**
	 * Normalises a request bean before it is returned. Placeholder values ("" description, "-"
	 * impact details) are turned into null. When skipTransformForInternalGET is true, date
	 * handling and requester-specific field removal are skipped. That flag must not be null.
	 */
	public void removeInvalidFieldsAndTransformBean(WorkOrder woBean, String userType, Boolean skipTransformForInternalGET) throws Exception {
		logger.log(Level.INFO, "Inside removeInvalidFieldsAndTransformBean method");
		// "is_fcr" is dropped while the request's status is a pending one.
		if (HdServiceDeskUtil.getInstance().getIsPending(woBean.getStatusID())) {
			woBean.remove("is_fcr");
		}
		if (woBean.getStatusColor() == null) {
			woBean.setStatusColor(null);
		}
		if (woBean.getPriorityColor() == null) {
			woBean.setPriorityColor(null);
		}
		if ("".equals(woBean.getDescription())) {
			woBean.setDescription(null);
		}
		if ("-".equals(woBean.getImpactDetails())) {
			woBean.setImpactDetails((String) null);
		}
		if (!skipTransformForInternalGET) {
			handleDateTimeValues(woBean);
			// Requesters lose every field listed by getFieldsNotAllowedForRequesterGET.
			if ("requester".equalsIgnoreCase(userType)) {
				ArrayList<String> fieldStrings = getFieldsNotAllowedForRequesterGET();
				for (String fieldName : fieldStrings) {
					Field f = EntityFields.getFieldByName(Entity.getByName("request"), fieldName);
					woBean.remove(f);
				}
			}
		}
		else if ( woBean.has("linked_to_request") && woBean.optJSONObject("linked_to_request") == null ) {
			woBean.remove("linked_to_request");
		}
		WorkOrderValidationUtil.getInstance().removeCostDetailsIfNotNeeded(woBean);
		WorkOrderValidationUtil.getInstance().removeFieldsBasedOnModule(woBean);
		WorkOrderValidationUtil.getInstance().removeFieldsBasedOnSettings(woBean);
	}

	/**
	 * The list starts from the technician-only extra fields and then adds fields hidden from
	 * requesters.
	 */
	public ArrayList<String> getFieldsNotAllowedForRequesterGET() throws Exception {
		ArrayList<String> fieldStrings = WorkOrderValidationUtil.getInstance().getExtraFieldsAllowedForTechnician();
		fieldStrings.add("closure_comments");
		fieldStrings.add("closure_code");
		fieldStrings.add("add_to_linked_requests");
		fieldStrings.add("submitted_by");
		fieldStrings.add("submitted_on");
		if(!hdSdUtil.showProjAssociationtoRequester()){
			fieldStrings.add("has_project");
		}
		// When the approval tab is hidden, approval_status is still kept for NMI previews and for
		// calls coming from an approval.
		if("false".equals(hdSdUtil.getShowApprovalTab())){
			WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
			if(woTransObj  == null || (!woTransObj.isNMIPreview() && !woTransObj.getFromApproval())){
				fieldStrings.add("approval_status");
			}		
		}
		String userTypeAllowedToView = GlobalConfigUtil.getInstance().getGlobalConfigValue("UserTypesToView","ServiceCost");
		// Cost fields stay visible only when the configured viewer type is exactly "Requesters".
		if(!"Requesters".equals(userTypeAllowedToView)){
			fieldStrings.add("total_cost");
			fieldStrings.add("service_cost");
		}
		fieldStrings.add("tags");
		return fieldStrings;
	}

	 /**
	  * Adds display_value strings to the bean's duration fields. Removes time fields that are
	  * unset or that do not apply to the current status.
	  */
	 public void handleDateTimeValues(WorkOrder woBean) throws Exception{
	    Long statusID = woBean.getStatusID();
	        // A due-by value of "-1" is cleared to null.
	        if (woBean.getDueByTime() != null && "-1".equals(woBean.getDueByTime().toString())){
	            woBean.setDueByTime(null);
	        }
	        if (woBean.getFRDueByTime() != null && "-1".equals(woBean.getFRDueByTime().toString())){
	            woBean.setFRDueByTime(null);
	        }
	        // The elapsed-time display is added only for non-pending statuses. For pending ones,
	        // time_elapsed is removed.
	        if(!HdServiceDeskUtil.getInstance().getIsPending(statusID)){
	            if(woBean.getTimeSpentOnReq()!=null){
	                String display_val = WorkOrderUtil.getDisplayTime(woBean.getTimeSpentOnReq());
	                JSONObject time_elapsed = woBean.optJSONObject("time_elapsed");
	                time_elapsed.put("display_value",display_val);
	            }
	        }else{
	            woBean.remove("time_elapsed");
	        }
	        // A null status ID also removes the three age fields, because only a non-null,
	        // non-pending status keeps them.
	        if(statusID != null && !HdServiceDeskUtil.getInstance().getIsPending(statusID)){
	            if (woBean.getTotalUnassignedTime() != null){
	                String display_val = WorkOrderUtil.getDisplayTime(woBean.getTotalUnassignedTime());
	                JSONObject total_unassigned_time = woBean.optJSONObject("total_unassigned_time");
	                total_unassigned_time.put("display_value",display_val);
	            }
	            if (woBean.getAgeAfterViolation() != null){
	                String display_val = WorkOrderUtil.getDisplayTime(woBean.getAgeAfterViolation());
	                JSONObject age_after_violation = woBean.optJSONObject("age_after_violation");
	                age_after_violation.put("display_value",display_val);
	            }
	            if (woBean.getAgeAfterSLAResponseViolation() != null){
	                String display_val = WorkOrderUtil.getDisplayTime(woBean.getAgeAfterSLAResponseViolation());
	                JSONObject time_elapsed = woBean.optJSONObject("age_after_sla_response_violation");
	                time_elapsed.put("display_value",display_val);
	            }
	        }
	        else{
	            woBean.remove("total_unassigned_time");
	            woBean.remove("age_after_violation");
	            woBean.remove("age_after_sla_response_violation");
	        }
	        if(woBean.getRespondedTime()!=null){
	            if(woBean.getResponseTimeElapsed()!=null){
	                String display_val = WorkOrderUtil.getDisplayTime(woBean.getResponseTimeElapsed());
	                JSONObject time_elapsed = woBean.optJSONObject("response_time_elapsed");
	                time_elapsed.put("display_value",display_val);
	            }
	        }
	        else{
	            woBean.remove("response_time_elapsed");
	        }
	        // Timestamps that were never set are removed from the bean rather than sent as null.
	        if(woBean.getResolvedTime()==null){
	            woBean.remove("resolved_time");
	        }
	        if(woBean.getCompletedTime()==null){
	            woBean.remove("completed_time");
	        }
	        if(woBean.getRespondedTime()==null){
	            woBean.remove("responded_time");
	        }
	        if(woBean.getOnHoldTime()!=null){
	                String display_val = WorkOrderUtil.getDisplayTime(woBean.getOnHoldTime());
	                JSONObject time_elapsed = woBean.optJSONObject("onhold_time");
	                time_elapsed.put("display_value",display_val);
	        }else{
	            woBean.setOnHoldTime(null);
	        }
	 }

	         
        /**
         * Maps a field to the fields that depend on it. Technicians (matched case-insensitively)
         * get extra status dependencies plus the linked_to_request and notification_status
         * entries. The ServiceCatalog module adds the editing fields.
         */
        public static HashMap getDependentFieldsList(String userType) throws Exception{
        // This method is used to populate the dependent fields list.
        HashMap<String,ArrayList<String>> dependentFields = new HashMap<String,ArrayList<String>>();
        ArrayList<String> statusDependency = new ArrayList<String>();
        statusDependency.add("created_time");
        statusDependency.add("responded_time");
        statusDependency.add("completed_time");
        statusDependency.add("due_by_time");
        statusDependency.add("is_overdue");
        statusDependency.add("is_first_response_overdue");
        statusDependency.add("resolved_time");
        if(HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
            statusDependency.add("is_editing_completed");
	}
        if("Technician".equalsIgnoreCase(userType)){
            statusDependency.add("first_response_due_by_time");
            statusDependency.add("is_fcr");
            statusDependency.add("onhold_scheduler.change_to_status");
            statusDependency.add("onhold_scheduler.held_by");
            statusDependency.add("onhold_scheduler.scheduled_time");
            if(HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
                statusDependency.add("editor");
                statusDependency.add("editing_status");
            }
        }
        dependentFields.put("status", statusDependency);
        ArrayList<String> titleDependency = new ArrayList<String>();
        titleDependency.add("category");
        titleDependency.add("short_description");
        dependentFields.put("subject", titleDependency);
        if("Technician".equalsIgnoreCase(userType)){
            ArrayList<String> linkedRequestDependency = new ArrayList<String>();
            linkedRequestDependency.add("linked_to_request.link_comments");
            linkedRequestDependency.add("linked_to_request.request");
            linkedRequestDependency.add("has_linked_requests");
            dependentFields.put("linked_to_request", linkedRequestDependency);
            ArrayList<String> notifStatusDependency = new ArrayList<String>();
            notifStatusDependency.add("unreplied_count");
            dependentFields.put("notification_status", notifStatusDependency);
        }
        return dependentFields;
    }

    
    /**
     * Keeps only the dynamic fields that the template exposes for this mode and user type. If the
     * template ID, the map or the template fields are null, the map is left unchanged.
     */
    public void getAllowedTemplateUDF(Long templateId,Map<String, Field> dynamicFields,String mode,Long userId) throws Exception{
        if(templateId!=null && dynamicFields!=null){
            // The loop iterates a copy of the keys, so fields can be removed from dynamicFields
            // without a ConcurrentModificationException.
            HashSet<String> fieldKeys = new HashSet<String>(dynamicFields.keySet());//NO I18N
            JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId, userId, mode, ServiceDeskUtil.getInstance().getUserType(userId));
            if(templateFields != null){
                for (Iterator<String> keysIter=fieldKeys.iterator(); keysIter.hasNext();) {
                    String field=keysIter.next();
                    if(!templateFields.has(field)){
                        dynamicFields.remove(field);
                    }
                }
            }
        }
    }

    
    public Row getColumnAliasesRow(Long columnaliasesId){
        try{
            DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(null);
            Criteria idCrit = new Criteria(Column.getColumn("ColumnAliases","COLUMNALIASESID"),columnaliasesId, 0);
            // Both missing UDF data and a failed lookup return null.
            if(udfDO == null){
                return null;
            }
            return udfDO.getRow("ColumnAliases",idCrit);
        } catch (Exception ex) {
                logger.log(Level.WARNING,"Exception in getting getColumnAliasesRow for Id : {0}",columnaliasesId);
                ex.printStackTrace();
        }
        return null;
    }

    
    /**
     * Always false; the bean is not inspected.
     */
    public Boolean isCloseWithoutNotifEnabled(WorkOrder wobean){
        return false;
    }

    
    public Boolean getIsOLAViolated(Long woId, Long groupId) throws Exception{
        Criteria groupCrit = new Criteria(Column.getColumn("WO_Group_OLA_Info", "WORKORDERID"), woId, 0);
        groupCrit = groupCrit.and( new Criteria(Column.getColumn("WO_Group_OLA_Info", "QUEUEID"), groupId, 0));
        DataObject woGrpDO = DataAccessUtil.getInstance().get("WO_Group_OLA_Info",groupCrit);
        // With no row for this request and group, the OLA counts as not violated. Otherwise the
        // first row's IS_VIOLATED is returned.
        return woGrpDO.containsTable("WO_Group_OLA_Info")?(Boolean)woGrpDO.getFirstValue("WO_Group_OLA_Info", "IS_VIOLATED"):Boolean.FALSE;
    }

        
    public JSONObject getMessageObjectForAPIFailure(APIRequest apiRequest) throws Exception{
        JSONObject resultObject = new JSONObject();
        try{
            // Only the first message of the first entity is reported. An empty message list throws
            // inside the try, so the caller gets an empty object instead of an exception.
            if(apiRequest!=null && apiRequest.er.getFinalStatus() != MessageType.SUCCESS){
                List<EntityMessages> messages = apiRequest.er.getMessages();
                if(messages!=null && messages.get(0)!=null){
                    EntityMessages em = messages.get(0);
                    List<Message> msgList = em.getMessages();
                     if(msgList!=null && msgList.get(0)!=null){
                        Message message = msgList.get(0);
                        resultObject.put("status_code",String.valueOf(message.getErrorCode()));//NO I18N
                        resultObject.put("message",message.getMessageJSON().optString("message"));
                        resultObject.put("fields",message.getMessageJSON().optString("fields"));
                        resultObject.put("field",message.getMessageJSON().optString("field"));
                    }
                }
            }
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception while parsing api failure message");
        }
        return resultObject;
    }

    
    
    /**
     * Returns null when either configured value cannot be parsed. If only the write-back fails,
     * the already clamped value is returned.
     */
    public Long getMaxSelectableFieldsInClient(){
        Long maxSelectableFields = null;
        try{
            Long maxAllowedFieldsRequired = Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("request_max_limit", "Request_GETALL_fields_required", "50"));//NO I18N
            maxSelectableFields = Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("request_max_limit", "Request_GETALL_Client_fields_required", "25"));//NO I18N
             // The client limit must stay at least 25 below the overall limit. With the defaults
             // (50 and 25) nothing changes. With an overall limit of 40 and a client limit of 25,
             // the client limit becomes 15, and that value is written back to the global config.
             if (maxSelectableFields > maxAllowedFieldsRequired - 25) {
                maxSelectableFields = maxAllowedFieldsRequired - 25;
                GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("request_max_limit", "Request_GETALL_Client_fields_required", maxSelectableFields.toString());//NO I18N
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception in getting getMaxSelectableFieldsInClient : {0}", ex);
            ex.printStackTrace();
        }
        return maxSelectableFields;
    }

    
    /**
     * Lists the request's conversations, then fetches each one individually: notes through
     * request_note, everything else through request_notification. The result keeps the order of
     * the listing.
     */
    public JSONArray getAllRequestPublicConversations(Long woId, boolean skipValidation, Long userId, HashMap transientMap, boolean forMove) throws Exception{
        logger.log(Level.INFO, "Inside getAllRequestPublicConversations method");
        HashMap parent = new HashMap();
        parent.put("entity", "requests");
        parent.put("id", woId);
        LinkedList inputLinkedList = new LinkedList();
        inputLinkedList.add(parent);
        parent = new HashMap();
        parent.put("entity", "conversations");   
        inputLinkedList.add(parent);
        JSONObject input = new JSONObject();
        // system_notifications and notes are requested only for a move or an approval flow.
        if(forMove){
            input.put("system_notifications", true);
            input.put("notes", true);
            input.put("forMove",forMove);
        }
        // transientMap is read here without a guard, so callers must pass a non-null map.
        if(transientMap.containsKey("fromApproval")){
            boolean fromApproval = (Boolean)transientMap.get("fromApproval");
            if(fromApproval){
                input.put("system_notifications", true);
                input.put("notes", true);
                input.put("fromApproval", true);
            }
        }
        JSONObject conv = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("GET_ALL", inputLinkedList, input);
        JSONArray publicAllConvArray = new JSONArray();
        JSONArray convArray = conv.getJSONArray("conversations");
        for(int j = 0; j< convArray.length();j++){
            JSONObject detail = new JSONObject();
            detail = convArray.getJSONObject(j);
            Long id = detail.getLong("id");
            String type = detail.get("type").toString();
            JSONObject getJSON = new JSONObject();
            if("notes".equals(type)){
                NavigationInfo reqInfo = SDPAPIUtil.getNavigationInfo("/requests/" + woId + "/notes/" + id);
                APIRequest notesApiRequest = SDPAPIUtil.invokeAPICall("request_note", id, EntityOperation.GET, null, reqInfo, null, null, skipValidation, true, false, userId, false, transientMap, false);//NO I18N
                getJSON = notesApiRequest.er.getResultJSON(EntityOperation.GET);
                JSONObject noteDetail = getJSON.getJSONObject("note");
                // The type is copied from the listing entry so callers can tell notes from
                // notifications.
                noteDetail.put("type", type);
                publicAllConvArray.put(noteDetail);
            }
            else{
                parent = new HashMap();
                parent.put("entity", "requests");
                parent.put("id", woId);
                inputLinkedList = new LinkedList();
                inputLinkedList.add(parent);
                parent = new HashMap();
                parent.put("entity", "notifications");
                parent.put("id", id);
                inputLinkedList.add(parent);
                JSONObject inputJSON = new JSONObject();
                inputJSON.put("type", type);
                inputJSON.put("forMove", forMove);
                if(transientMap!=null){
                    if(transientMap.containsKey("approvalKey")){
                        inputJSON.put("approvalKey", transientMap.get("approvalKey"));
                    }
                }
                NavigationInfo notifyNav = SDPAPIUtil.getNavigationInfo("/requests/" + woId + "/notifications/" + id);
                APIRequest notifyAPIRequest = SDPAPIUtil.invokeAPICall("request_notification", id, EntityOperation.GET, null, notifyNav, null, null, skipValidation, true, false, userId, false, transientMap,false);//NO I18N
                JSONObject notifyObj = notifyAPIRequest.er.getResultJSON(EntityOperation.GET);
                // A notification whose response has no "notification" object is left out of the
                // result.
                if(notifyObj.has("notification") && notifyObj.optJSONObject("notification") != null){
                    publicAllConvArray.put(notifyObj.optJSONObject("notification"));
                }
            }
        }
        return publicAllConvArray;
    }

       
    /**
     * Removes category, subcategory and item values from the bean when they do not resolve or do
     * not fit the CSI model. A missing or unresolvable category makes the whole chain
     * incompatible.
     */
    public void validateCSI(WorkOrder woBean, ArrayList toFill, JSONObject templateFields) throws Exception {
        Boolean isCatCompatible = Boolean.FALSE;
        Boolean isSubCatCompatible = Boolean.FALSE;
        Boolean isItemCompatible = Boolean.FALSE;

        String category = null;
        String subCategory = null;
        String item = null;

        // Each level is resolved only when the level above it resolved. An unknown category
        // therefore leaves subcategory and item null even when the bean carries them.
        if (woBean.has("category")) {
            Long categoryId = getValidCategoryId(woBean);
            if (categoryId != null) {
                category = String.valueOf(categoryId);
            }

            if (woBean.has("subcategory") && category != null) {
                JSONObject jsonObject = woBean.getJSONObject("subcategory");
                Long subCategoryId = CSIUtil.getInstance().validateAndGetSubCategoryIdForAPI(jsonObject, categoryId, null);
                if (subCategoryId != null) {
                    subCategory = String.valueOf(subCategoryId);
                }

                if (woBean.has("item") && subCategory != null) {
                    jsonObject = woBean.getJSONObject("item");
                    Long itemId = CSIUtil.getInstance().validateAndGetItemIdForAPI(jsonObject, categoryId, subCategoryId, null);
                    if (itemId != null) {
                        item = String.valueOf(itemId);
                    }
                }
            }
        }     

        JSONObject csiJSON = WorkOrderUtil.getInstance().getCSIModel();
        JSONArray catArr;
        Iterator catKeys = csiJSON.keys();
        if (csiJSON != null && category != null) {
            while (catKeys.hasNext()) {
                String catId = (String) catKeys.next();
                if (catId.equals(category)) {
                    isCatCompatible = true;
                    // When no subcategory was resolved, the loop stops here and isSubCatCompatible
                    // stays false. Any subcategory or item in the bean is then removed below.
                    if (subCategory == null) {
                        break;
                    }
                    catArr = csiJSON.getJSONArray(catId);
                    // In the CSI model, each category key maps to an array whose element 1 holds
                    // its subcategories, keyed by ID. Each subcategory's array holds its items at
                    // element 1 in the same way. Keys are strings, so the resolved IDs are
                    // compared as strings.
                    JSONObject subCatJsonObject = catArr.getJSONObject(1);
                    Iterator subCatKeys = subCatJsonObject.keys();
                    while (subCatKeys.hasNext()) {
                        String subCatId = (String) subCatKeys.next();
                        if (subCatId.equals(subCategory)) {
                            isSubCatCompatible = true;
                            if (item == null) {
                                break;
                            }
                            JSONArray subCatArr = subCatJsonObject.getJSONArray(subCatId);
                            JSONObject itemJsonObject = subCatArr.getJSONObject(1);
                            Iterator itemKeys = itemJsonObject.keys();
                            while (itemKeys.hasNext()) {
                                String itemId = (String) itemKeys.next();
                                if (itemId.equals(item)) {
                                    isItemCompatible = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Removal cascades downward: an invalid level takes every lower level with it. Each
        // removed field is passed to includeMandatoryFieldsInList together with toFill and
        // templateFields.
        if (!isCatCompatible) {
            if (woBean.has("category")) {
                woBean.remove("category");
                RequestMailUtil.getInstance().includeMandatoryFieldsInList("category", toFill, templateFields);
            }
            if (woBean.has("subcategory")) {
                woBean.remove("subcategory");
                RequestMailUtil.getInstance().includeMandatoryFieldsInList("subcategory", toFill, templateFields);
            }
            if (woBean.has("item")) {
                woBean.remove("item");
                RequestMailUtil.getInstance().includeMandatoryFieldsInList("item", toFill, templateFields);
           }
        } else if (!isSubCatCompatible) {
            if (woBean.has("subcategory")) {
                woBean.remove("subcategory");
                RequestMailUtil.getInstance().includeMandatoryFieldsInList("subcategory", toFill, templateFields);
            }
            if (woBean.has("item")) {
                woBean.remove("item");
                RequestMailUtil.getInstance().includeMandatoryFieldsInList("item", toFill, templateFields);
            }
        } else if (!isItemCompatible) {
            if (woBean.has("item")) {
                woBean.remove("item");
                RequestMailUtil.getInstance().includeMandatoryFieldsInList("item", toFill, templateFields);
            }
        }
    }

    /**
     * The category is looked up by its "name" alone. getString throws a JSONException when the
     * category object has no name.
     */
    protected Long getValidCategoryId(WorkOrder woBean) throws Exception {
        Long category = null;
        JSONObject jsonObject = woBean.getJSONObject("category");
        category = CSIUtil.getInstance().getCategoryId(jsonObject.getString("name"));
        return category;
    }

    public void validateSGT(WorkOrder woBean) throws Exception{
        Long siteId = null;
        String groupId = null; 
        Long techId = null;
        // If any getter throws, that ID and every ID read after it stay null. They are then
        // resolved from names below or count as absent in the mask.
        try{
            siteId = woBean.getSiteID();
            groupId = woBean.getGroupID()!=null ?woBean.getGroupID().toString():null;
            techId = woBean.getTechnicianID();
        }catch(Exception e){
            
        }
        
        String siteName = "";
        String groupName = "";
        String techName = "";
        if(woBean.has("site")){
        	JSONObject jsonObject=woBean.getJSONObject("site");
            siteName = jsonObject.optString("name");
        }
        if(woBean.has("group")){
        	JSONObject jsonObject = woBean.getJSONObject("group");
            groupName = jsonObject.optString("name");
        }
        if(woBean.has("technician")){
        	JSONObject jsonObject=woBean.getJSONObject("technician");
        	techName = jsonObject.optString("name");
        }
        
        if(siteId == null && !siteName.equals("")){
            siteId = ServiceDeskUtil.getInstance().getSiteId(siteName);
        }
        if(groupId == null && !groupName.equals("")){
            // The group name is resolved within the site found above. If neither a site ID nor a
            // site name was given, the lookup runs with a null site.
            groupId = QueueUtil.getInstance().getQueueID(groupName, siteId);
        }
        if(techId == null && !techName.equals("")){
            techId = ServiceDeskUtil.getInstance().getUserID(techName);
        }
        
        logger.log(Level.INFO,"SGT before validation. Site: {0}, Group: {1}, Technician: {2}",new Object[]{siteId, groupId, techId});
        
        // Bit mask of the known values: site = 4, group = 2, technician = 1
        int s = siteId == null ? 0 : 4;
        int g = groupId == null ? 0 : 2;
        int t = techId == null ? 0 : 1;
        int sgt = s | g | t;
        // Case 4 (site only) has no check of its own and falls to default, so a site given alone
        // is always kept. In the other cases only the group or technician that fails is dropped;
        // the request itself is not rejected.
        switch (sgt) {
            case 0://NoI18n
                if (woBean.has("site")) {
                    woBean.remove("site");
                }
                if (woBean.has("group")) {
                    woBean.remove("group");
                }
                if (woBean.has("technician")) {
                    woBean.remove("technician");
                }
                break;
            case 1://NoI18n
                if (!checkSiteTechMap(null, techId)) {
                    woBean.remove("technician");
                }
                break;
            case 2://NoI18n
                if (!checkSiteGroupMap("0", groupId)) {//NO I18N
                    woBean.remove("group");
                }
                break;
            case 3://NoI18n		
                // With no site, the group is checked against site "0" and the technician against a
                // null site. If the group fails either its site check or its technician check, the
                // group is dropped. The technician then stays only if it still fits the site on
                // its own.
                if (!checkSiteGroupMap("0", groupId) || !checkGroupTechMap(groupId, String.valueOf(techId))) {//NO I18N
                    woBean.remove("group");
                    if (!checkSiteTechMap(null, techId)) {
                        woBean.remove("technician");
                    }
                }
                break;
            case 5://NoI18n		
                if (!checkSiteTechMap(siteId, techId)) {
                    woBean.remove("technician");
                }
                break;
            case 6://NoI18n
                if (!checkSiteGroupMap(String.valueOf(siteId), groupId)) {
                    woBean.remove("group");
                }
                break;
            case 7://NoI18n		
                // Same rule as case 3, but scoped to the resolved site. A bad group and technician
                // pairing always removes the group, never the technician alone.
                if (!checkSiteGroupMap(String.valueOf(siteId), groupId) || !checkGroupTechMap(groupId, String.valueOf(techId))) {
                    woBean.remove("group");
                    if (!checkSiteTechMap(siteId, techId)) {
                        woBean.remove("technician");
                    }
                }
                break;
            default:
                break;
        }
        
    }

    /**
     * Returns false when the technician table is unavailable, does not contain techId, or the
     * lookup throws. A null techId makes Hashtable.containsKey throw; that is caught and also
     * gives false.
     */
    private boolean checkSiteTechMap(Long siteId, Long techId) throws Exception{
        boolean isCompatible = false;
        try {
            Long siteToCheck = ServiceDeskUtil.getInstance().getReferedSiteID(siteId, 7);
            // A referred site of 0 is treated as no site before the technicians are listed.
            if (siteToCheck != null && siteToCheck.equals(0L)) {
                siteToCheck = null;
            }
            Hashtable technicians = ServiceDeskUtil.getInstance().getAllTechnician(siteToCheck);
            if (technicians != null) {
                if (technicians.containsKey(techId)) {
                    isCompatible = true;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while checking compatability between site and Tech in input bean.");
            e.printStackTrace();
        }
        return isCompatible;
    }

    /**
     * Returns false when either ID is null or empty, or when either fails Long.parseLong; the
     * parse error is caught and logged here.
     */
    private boolean checkSiteGroupMap(String siteId, String groupId) throws Exception {
        logger.log(Level.INFO, "Inside checkSiteGroupMap method");
        try {
            if(siteId != null && groupId != null && !"".equals(siteId) && !"".equals(groupId)){
                return HdServiceDeskUtil.getInstance().testGroupInSite(Long.parseLong(groupId), Long.parseLong(siteId));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception ocurred inside checkSiteGroupMap method");
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * The model is keyed by group ID as a string, and each value is an array of technician IDs
     * read as Long. A non-numeric techId or a non-Long element is caught and gives false.
     */
    private boolean checkGroupTechMap(String groupId, String techId) throws Exception {
        boolean isGroupCompatible = false;
        try {
            JSONObject allGroupJSON = WorkOrderUtil.getInstance().getGroupTechModel();
            if (allGroupJSON != null) {
                Iterator i1 = allGroupJSON.keys();
                while (i1.hasNext()) {
                    String groupName = (String) i1.next();
                    if (groupName.equals(groupId)) {
                        JSONArray arrGroups = allGroupJSON.getJSONArray(groupName);
                        for (int i = 0; i < arrGroups.length(); i++) {
                            Long tech = (Long) arrGroups.get(i);
                            if (tech.equals(new Long(techId))) {
                                isGroupCompatible = true;
                                // This only leaves the inner loop; the remaining group keys are
                                // still scanned.
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred inside checkGroupTechMap method");
            ex.printStackTrace();
        }
        return isGroupCompatible;
    }

    /**
     * Every requested ID gets an entry, with a null value when it has no project row. If no ID has
     * a project row, the map comes back empty. Duplicate IDs collapse into one key.
     */
    public HashMap getRequestProjectAssociationMap(ArrayList<Long> requestids) throws Exception {
        HashMap<Long, Long> woProjectAssoMap = new HashMap<Long, Long>();
        Criteria cri = new Criteria(Column.getColumn("WOToProjects", "WORKORDERID"), requestids.toArray(), 8);
        DataObject wotoprojectsDO = DataAccessUtil.getInstance().get("WOToProjects", cri);
        if (wotoprojectsDO != null && !wotoprojectsDO.isEmpty()) {
            Iterator<Long> it = requestids.iterator();
            while (it.hasNext()) {
                Long projectid = null;
                Long requestid = it.next();
                Criteria crit = new Criteria(Column.getColumn("WOToProjects", "WORKORDERID"), requestid, 0);
                Row row = wotoprojectsDO.getRow("WOToProjects", crit);
                if (row != null) {
                    projectid = (Long) row.get("PROJECTID");
                }
                woProjectAssoMap.put(requestid, projectid);
            }
        }
        return woProjectAssoMap;
    }

    public void addHistoryForChild(Long parentId, Entity childEntity, DataObject childDO, String operation, String module, EntityBeanObject childObj) {
        try {
            // History is written only for attachment children that belong to a known parent and
            // are identified by table or module. All other children are skipped.
            if ("attachment".equals(childEntity.getName()) && (
                    childDO.containsTable("WorkOrderAttachment")
                    || childDO.containsTable("WoResolutionAttachment")
                    || "attachments".equals(module) || "resolution_attachments".equals(module)) && parentId != null) {
                String operationType = "CREATE";
                // Adding or editing plain request attachments is logged as CREATE and resolution
                // attachments as ATT_ADD. Add or edit with neither table present keeps the CREATE
                // default.
                if ("attachment_add".equals(operation) || "attachment_edit".equals(operation)) {
                    if (childDO.containsTable("WorkOrderAttachment")) {
                        operationType = "CREATE";
                    } else if (childDO.containsTable("WoResolutionAttachment")) {
                        operationType = "ATT_ADD";
                    }
                } else if ("attachment_delete".equals(operation)) {
                    operationType = "ATT_DELETE";
                }
                String columnName = "ATTACHMENT";
                // Resolution attachments are recorded under a different diff column, chosen by
                // table presence or by module name.
                if (childDO.containsTable("WoResolutionAttachment") || "resolution_attachments".equals(module)) {
                    columnName = "WORESOLUTIONATTACHMENT";
                }
                Long userID = HdServiceDeskUtil.getInstance().getUserIdFromAPIContext();
                String attachmentName = childObj.getString("name");
                DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
                Row historyRow = WorkOrderUtil.getInstance().createHistoryRow(parentId, userID, operationType);
                historyDO.addRow(historyRow);
                // The diff row records the attachment name as the new value, with an empty old
                // value.
                historyDO.addRow(WorkOrderUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), columnName, "", attachmentName));
                ResourcesUtil.getInstance().add(historyDO);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while adding history for request's child entity operations");
            ex.printStackTrace();
        }
    }

    public void addHistoryForNotification(EntityBeanObject childObj, Long parentID, DataObject childDO) throws Exception{
        try {
            // A child object that is not a NotificationBean fails here, and the catch below only
            // logs it, so no history is written.
            NotificationBean notificationBean = (NotificationBean)(Object)childObj;

            APIRequest apiRequest = APIContext.getAPIRequest();

            NotificationTransientObject notifyTrans = NotificationV3APIUtil.getNotificationTransientObject(apiRequest);

            if (EntityOperation.ADD.equals(apiRequest.operation)) {
                String notificationType = notificationBean.getNotificationType();

                HashMap<String, String>historyMap = RequestNotificationAPIUtil.getInstance().getTypeForNotificationHistory();

                // Only notification types listed in the history type map are recorded; any other
                // type adds no history.
                if (notificationType != null && historyMap.containsKey(notificationType)) {
                    DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
                    Row historyRow = WorkOrderUtil.getInstance().createHistoryRow(parentID, apiRequest.userId, historyMap.get(notificationType), notificationBean.getNotificationID().toString());
                    historyDO.addRow(historyRow);
                    
                    if(!notifyTrans.getThreaded_reason().equals("")) {
                        historyDO.addRow(WorkOrderUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), "THREADED_REASON", "", notifyTrans.getThreaded_reason()));
                    }
                    
                    // On MSP or SCP setups, extra history rows are added to the same data object
                    // before the single insert.
                    if (ServiceDeskUtil.isMSPOrSCP()) {
                        addMSPHistoryForNotification(historyDO, historyRow);
                    }
                    ResourcesUtil.getInstance().add(historyDO);
                }
            } else if (EntityOperation.UPDATE.equals(apiRequest.operation)) {

                JSONObject inputData = apiRequest.inputData != null ? apiRequest.inputData.getInputJSON() : null;

                Row notifyRow = childDO.getFirstRow("RequestNotification");

                String notificationType = notifyRow.getString("NOTIFICATIONTYPE");

                DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
                // Reply notifications are logged as UPDATE_NOTIFYTYPE and every other notification
                // type as UPDATE_CONVTYPE.
                Row historyRow = WorkOrderUtil.getInstance().createHistoryRow(parentID, apiRequest.userId, "reply".equalsIgnoreCase(notificationType) ? "UPDATE_NOTIFYTYPE" : "UPDATE_CONVTYPE", apiRequest.entityId.toString());
                historyDO.addRow(historyRow);

                String prevValue = "1";
                String currValue = "0";

                // notifyRow holds the updated state, so the previous value is taken as its
                // opposite. If the conversation is now public, the diff records 0 to 1; otherwise
                // it records 1 to 0.
                if((Boolean)notifyRow.get("ISPUBLIC")){
                        prevValue = "0";
                        currValue = "1";
                }

                Row historyDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), "ISPUBLIC", prevValue, currValue);
                historyDO.addRow(historyDiffRow);
                ResourcesUtil.getInstance().add(historyDO);
            }  else if (EntityOperation.DELETE.equals(apiRequest.operation)) {
                DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
                // Deletion records only a history row with the conversation ID, with no diff row.
                Row historyRow = WorkOrderUtil.getInstance().createHistoryRow(parentID, apiRequest.userId, "REQ_CONV_DEL", notificationBean.getNotificationID().toString());
                historyDO.addRow(historyRow);
                ResourcesUtil.getInstance().add(historyDO);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while adding history for request's notifications");
            ex.printStackTrace();
        }

    }

    /**
     * A new empty bean is always returned, even for a null data object or missing rows.
     */
    public NotificationBean getNotifyBeanBasedOnDO(DataObject convDO) throws Exception{
        NotificationBean notificationBean = (NotificationBean)(Object)EntityBeanObject.getNewBeanObject(Entity.getByName("request_notification"));
        if(convDO != null){
            Row convsnRow =    convDO.getFirstRow("ConversationDescription");

            if(convsnRow != null){
                Long attachID = (Long)convsnRow.get("ATTACHMENTID");

                // Long descriptions are stored as an attachment and read from it; otherwise the
                // DESCRIPTION column is used.
                if(attachID != null){
                    String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
                    notificationBean.setDescription(content);
                }
                else{
                    notificationBean.setDescription((String)convsnRow.get("DESCRIPTION"));
                }
            }

            Row convRow = convDO.getFirstRow("Conversation");

            if(convRow != null){
                notificationBean.setSubject((String)convRow.get("TITLE"));
            }
        }
        return notificationBean;
    }

    public void populateNotificationAddressesForNotifyType(String notify, String mode, Long userId, JSONObject notificationObject, WorkOrder woBean, Long loggedInUserId, Map<String, Object> inputData) throws Exception{
        // Recipients are worked out only when "to" is absent, is not a JSON array (optJSONArray
        // then gives null), or is empty. A non-empty "to" array leaves the object untouched, so
        // "type" is not set either.
        if(!notificationObject.has("to") || (notificationObject.optJSONArray("to") == null || notificationObject.optJSONArray("to").length() <= 0)){
            String toAddress = null;
            Hashtable hash = null;
            String escalateCategory = null;
            String ccAddress = null;
            Long recipientId = null;
            if("NotifyReqOnRequestApproveOrReject".equals(notify)){
                // For these two types the passed userId is replaced by the requester or technician
                // from the bean, and a null there falls through to the other lookups.
                userId = woBean.getRequesterID();
            }
            else if("DCTaskUpdate".equals(notify)){
                userId = woBean.getTechnicianID();
            }
            if(userId != null){
                recipientId = userId;
                toAddress = NotificationFactory.getInstance().getNotifyToAddress(userId, mode);
            }
            else if(inputData != null && inputData.containsKey("escalateToID")){
                Long escalateToID = (Long)inputData.get("escalateToID");
                String escModule = (String)inputData.get("escalationModule");
                if(escalateToID != null && escModule != null){
                    Hashtable notifyToUsers = HdNotificationUtil.getInstance().getUsersToNofity1(escalateToID, woBean.getWorkOrderID(), "E-Mail", escModule);
                    toAddress = StringUtil.getInstance().makeString(ServiceDeskUtil.getValuesVector(notifyToUsers));
                }
            }
            else{
                Long escToID = null;
                // Each of these types takes its escalation target from its own stored notification
                // configuration; TechIntimation uses the default configuration value.
                if(notify.equals("TechIntimation")){
                    escToID = (Long)HdServiceDeskUtil.getInstance().getDefaultConfigValue("ESCALATETOID");
                }
                else if(notify.equals("RequestCloseTechNotify")){
                    DataObject notDO = NotificationUtil.getInstance().getNotificationDetails("RequestCloseTechNotify_E-Mail");
                    escToID = (Long)notDO.getFirstValue("NotificationContent", "ESCALATETOID");
                }
                else if(notify.equals("RequestingForCancelAll")){
                    DataObject notDO = NotificationUtil.getInstance().getNotificationDetails("RequestingForCancelAll_E-Mail");
                    escToID = (Long)notDO.getFirstValue("NotificationContent", "ESCALATETOID");
                }
                else if(notify.equals("RevertCancelRequestAll")){
                    DataObject notDO = NotificationUtil.getInstance().getNotificationDetails("RevertCancelRequestAll_E-Mail");
                    escToID = (Long)notDO.getFirstValue("NotificationContent", "ESCALATETOID");
                }
                else if(notify.equals("TechsOnRequestCancelled")){
                    DataObject notDO = NotificationUtil.getInstance().getNotificationDetails("TechsOnRequestCancelled_E-Mail");
                    escToID = (Long)notDO.getFirstValue("NotificationContent", "ESCALATETOID");
                }
                else if(notify.equals("NotifyOnOrgRoleUnResolved")){
                    DataObject notDO = NotificationUtil.getInstance().getNotificationDetails("NotifyOnOrgRoleUnResolved_Email");
                    escToID = (Long)notDO.getFirstValue("NotificationContent", "ESCALATETOID");
                }
                else if(notify.equals("UnpickedQueueReqTechNotify")){
                    escalateCategory = "NOTIFY_UNPICK_REQ_IN_QUEUE";
                }
                else if(notify.equals("QueueReqTechNotify")){
                    escalateCategory = "NOTIFY_REQ_ADD_IN_QUEUE";
                }
                else if(notify.equals("EditQueueReqTechNotify")){
                    escalateCategory = "NOTIFY_REQ_EDIT_IN_QUEUE";
                }
                else if(notify.equals("ApproveIfRequesterIsAppr") || notify.equals("ApproveIfAlreadyApproved") || ApprovalMailHandler.getInstance().isApprovalNotificationType(notify)){
                    // A JSON null approval_details leaves toAddress unset.
                    if(inputData != null && inputData.containsKey("approval_details")){
                        JSONObject approval = (JSONObject)inputData.get("approval_details");
                        if (!JSONObject.NULL.equals(approval))
                            toAddress = approval.optJSONObject("approver").optString("email_id");
                    }                    
                }
                else if(notify.equals("ApproveAction_Request")) {
                    // The config value is a comma-separated list of placeholder tokens. Each token
                    // must match exactly, with no trimming, and unknown tokens are ignored.
                    final String usersToNotify = GlobalConfigUtil.getInstance().getGlobalConfigValue("UsersToNotify", "Notification_For_Approval_Action");
                    final String[] usersList = usersToNotify.split(",");
                    final Set<Long> userIds = new HashSet<>();
                    for(int i=0; i<usersList.length; i++) {
                        Long UID = null;
                        if("$TicketOwner".equals(usersList[i])) {
                            UID = woBean.getTechnicianID();
                        }
                        else if("$ApprovalSender".equals(usersList[i]) && inputData != null && inputData.containsKey("approval_details")) {
                            JSONObject approval = (JSONObject)inputData.get("approval_details");
                            if (!JSONObject.NULL.equals(approval.optJSONObject("sent_by"))) {
                                Long approverId = approval.optJSONObject("sent_by").getLong("id");
                                // The system user is never notified as the approval sender.
                                if(!ServiceDeskUtil.getInstance().getSystemUser().equals(approverId)) {
                                    UID = approverId;
                                }
                            }
                        }
                        else if(("$Editor").equals(usersList[i])) {
                            UID = woBean.getEditorID();
                        }
                        else if(("$Requester").equals(usersList[i])) {
                            UID = woBean.getRequesterID();
                        }
                        // Users are de-duplicated by ID. For example, "$TicketOwner,$Requester"
                        // where the technician is also the requester yields one address, not two.
                        if(UID != null && !userIds.contains(UID)) {
                            userIds.add(UID);                            
                            String emailId = HdServiceDeskUtil.getInstance().getUserEMailID(UID);
                            if(emailId != null && !"".equals(emailId)) {
                                toAddress = (toAddress == null) ? emailId : toAddress+","+emailId;
                            }
                        }
                    }
                }

                // The queue categories leave escToID null above. It is looked up here from
                // QueueEscalation by category and the request's group ID, so a request with no
                // matching queue row notifies nobody through this path.
                if(escalateCategory != null){
                    Criteria criteria = new Criteria(Column.getColumn("QueueEscalation", "CATEGORY"), escalateCategory, 0);
                    Long queueID = woBean.getGroupID();
                    Criteria q_crit = new Criteria(Column.getColumn("QueueEscalation", "QUEUEID"), queueID, 0);
                    criteria = q_crit.and(criteria);
                    escToID = (Long) DBUtilities.getInstance().getResultObject("QueueEscalation", criteria, "ESCALATETOID");
                }
                if(escToID != null){
                    hash = NotificationFactory.getInstance().getUsersToNofity(escToID, mode);
                    if(escalateCategory != null){
                        Vector roles = DBUtilities.getInstance().getResultVector(
                                "EscalateToN",
                                new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escToID, 0), "ORGROLEID");
                        if(roles.size() > 0){
                            String userAddressKey = "TO";
                            JSONObject notifDetails = new JSONObject().put(userAddressKey, "");
                            for(int ind = 0; ind < roles.size(); ind++){
                                Long userID = RoleUtils.getInstance().getAssignedUserForRole(woBean.getGroupID(), (Long)roles.get(ind));
                                if(userID != null){
                                    // appendUserAddress writes into the TO key of notifDetails.
                                    // After each user's address is copied into hash, the key is
                                    // reset to "", so the next user's entry does not carry the
                                    // earlier addresses.
                                    WorkOrderUtil.getInstance().appendUserAddress(userID, "E-Mail", notifDetails, userAddressKey);
                                    if(!"".equals(notifDetails.optString(userAddressKey))){
                                        hash.put(userID, notifDetails.optString(userAddressKey));
                                        notifDetails.putOpt(userAddressKey, "");
                                    }
                                }
                            }
                        }
                    }
                    // Hashtable enumeration order is unspecified, so recipientId ends up as
                    // whichever escalation user comes last and not any particular one. Every
                    // user's address is still appended to toAddress.
                    Enumeration en = hash.keys();
                    logger.log(Level.FINE," hash " +hash);
                    while(en.hasMoreElements()){
                        Long temp =  (Long)en.nextElement();
                        recipientId = temp;
                        if(toAddress != null){
                            toAddress  = toAddress+","+((String)hash.get(temp));
                        }
                        else{
                            toAddress = ((String)hash.get(temp));
                        }
                    }

                }
            }

            if(recipientId != null) {
                notificationObject.put("recipient", EntityBeanUtil.getTempObject("user", recipientId));
            }

            logger.log(Level.FINE," toAddress "+toAddress);

            // For this type the computed recipients move to cc and the request's email-CC list
            // becomes "to". Because cc is cleared below, that cc only affects the isPublic check.
            if("EmailCCUsers_NewRequest".equals(notify)){
                ccAddress = toAddress;
                toAddress = getEmailCCOverBean(woBean);
            }
            else if("EmailCCUsers_ReqResolved".equals(notify) || "EmailCCUsers_ReqClosed".equals(notify)) {
                toAddress = getEmailCCOverBean(woBean);
                logger.log(Level.FINE, "Going to notify the EmailCC users, "+toAddress+" for notify operation "+notify+" on WO "+woBean.getWorkOrderID());
            }
            else if("Notify_Req_On_Tech_Thread".equals(notify)) {
                Long onBehalfID = woBean.getOBOUserId();
                String onBehalfEmail = null;
                if(onBehalfID != null){
                    onBehalfEmail = NotificationFactory.getInstance().getNotifyToAddress(onBehalfID, mode);
                }
                // The on-behalf user's address, when present, is placed ahead of the request's
                // email-CC addresses.
                ccAddress = getEmailCCOverBean(woBean);
                if(onBehalfEmail != null) {
                    ccAddress = (ccAddress != null)? onBehalfEmail+","+ccAddress : onBehalfEmail;
                }
            }
            else if("notifyReqOnRequestMove".equals(notify)){
                ccAddress = getEmailCCOverBean(woBean);
            }
            else if("Auto_IM_RequestWaiting_Requester_EditorModified".equals(notify) || "Auto_IM_RequestUpdated_Requester".equals(notify) || "Auto_IM_RequestWaiting_Requester".equals(notify)){
                Long requesterId = woBean.getRequesterID();
                toAddress = NotificationFactory.getInstance().getNotifyToAddress(requesterId, mode);
            }
            else if("Auto_IM_RequestUpdated_Technician".equals(notify)) {
                Long technicianId = woBean.getTechnicianID();
                if(technicianId != null){
                    toAddress = NotificationFactory.getInstance().getNotifyToAddress(technicianId, mode);
                }
            }
            
            Boolean isPublic =false;
            Long requesterID =  woBean.getRequesterID();
            String requesterEmailId =  null;
            String oboEmailId = null;
            if(requesterID != null)
              requesterEmailId =  NotificationFactory.getInstance().getNotifyToAddress(requesterID, mode);
            if(woBean.getOBOUserId() != null) {
              oboEmailId = NotificationFactory.getInstance().getNotifyToAddress(woBean.getOBOUserId(), mode);
            }
            
            // This is a substring match against the joined address lists, so it runs before cc is
            // cleared and before intelligent notification filtering changes "to".
            if( (requesterEmailId != null && ((toAddress != null && toAddress.contains(requesterEmailId)) || (ccAddress != null && ccAddress.contains(requesterEmailId)))) || (oboEmailId != null && (toAddress != null && toAddress.contains(oboEmailId))) ){
              isPublic = true;//isPublic field should be set to true if the requester or obo is present in the To or Cc
            }
            
            // When no primary address matched, the recipients are checked against the requester's
            // secondary email addresses.
            if(requesterEmailId != null && !isPublic){
              //the recipients may still hold one of the requester's secondary email addresses
              String[] mailArray =(toAddress+","+ccAddress).split(",");
              isPublic = UserAdminUtil.getInstance().checkSecondaryReqEmail(requesterID, mailArray );      
            }
            
            logger.log(Level.FINE, "isPublic --> : {0}", isPublic);

            // Only technician-thread notifications keep a cc list.
            if(!"Notify_Req_On_Tech_Thread".equals(notify)){
                ccAddress = null;
            }
            // The filtered list is what gets sent, but isPublic above was computed from the
            // unfiltered recipients.
            toAddress = HdServiceDeskUtil.getInstance().checkForIntelligentNotification(toAddress, notify, mode, loggedInUserId);
            // A bare "," or an empty list leaves "to" unset. "type" is still set as a system
            // notification.
            if(!(toAddress == null || toAddress.equals("") || toAddress.equals(","))){
                notificationObject.put("to", RequestNotificationAPIUtil.getInstance().emailIdsFormatter(toAddress));
            }
            if(!(ccAddress == null || ccAddress.equals("") || ccAddress.equals(","))){
                notificationObject.put("cc", RequestNotificationAPIUtil.getInstance().emailIdsFormatter(ccAddress));
            }
            notificationObject.put("type", "system_notification");
        }
    }

    /**
     * Builds the CC string from the bean's notify list and, when the CC list feature is on, from
     * its CC and TO arrays too. Every address goes through checkAndIncludeInEmailCCStr, so that
     * call decides format and duplicates. If every array is null or empty, the result stays null.
     */
    public String getEmailCCOverBean(WorkOrder woBean) throws Exception {
        String emailIds = null;
        JSONArray emailIdsToNotify = woBean.getEmailIdsToNotify();
        if (emailIdsToNotify != null) {
            for (int i = 0; i < emailIdsToNotify.length(); i++) {
                String email = emailIdsToNotify.optString(i);
                emailIds = WorkOrderUtil.getInstance().checkAndIncludeInEmailCCStr(email, emailIds);
            }
        }

        if (WorkOrderUtil.getInstance().isCCListEnabled()) {
            JSONArray emailCC = woBean.getEmailCC();
            if (emailCC != null) {
                for (int i = 0; i < emailCC.length(); i++) {
                    String email = emailCC.optString(i);
                    emailIds = WorkOrderUtil.getInstance().checkAndIncludeInEmailCCStr(email, emailIds);
                }
            }

            JSONArray emailTo = woBean.getEmailTO();
            if (emailTo != null) {
                for (int i = 0; i < emailTo.length(); i++) {
                    String email = emailTo.optString(i);
                    emailIds = WorkOrderUtil.getInstance().checkAndIncludeInEmailCCStr(email, emailIds);
                }
            }
        }

        return emailIds;
    }

    /**
     * Passes the edit diff as inputData for dollar-variable replacement. It sends no old bean and
     * no logged-in user, and uses the helpdesk already on the current thread.
     */
    public void sendIMEditorNotification(Long woId, String notify, WorkOrder woBean, Long userId, HashMap<String, Object> updatedDiffData) {
        notifyOnRequestSynchronousUsingAPI(woId, userId, notify, null, updatedDiffData, null, MDHThreadLocal.getHelpdesk(), woBean, null);
    }

    /**
     * Sends one notification per mode, E-Mail first and then SMS, through the internal
     * request_notification add API. Any exception is logged and swallowed, so callers get no
     * signal of failure.
     */
    public void notifyOnRequestSynchronousUsingAPI(Long woId, Long userId, String notify, NotificationBean notifyOldBean, Map<String, Object> inputData, Long loggedInUserId, Long helpdeskId, WorkOrder woBean, String operationDetail) {
        logger.log(Level.FINE, "Inside notifyOnRequestSynchronousUsingAPI method for notifyType : {0} for workorder : {1}", new Object[]{notify, woId});
        try {
            // The helpdesk must be on the thread before the bean lookup and the template lookups
            // below, since they run in this thread's context.
            MDHThreadLocal.setHelpdeskId(helpdeskId);

            // If the caller passed no bean, it is fetched with the request GET API as the system
            // user.
            if (woBean == null) {
                woBean = (WorkOrder) ((InternalAPICallDetail.CRUDAPICallBuilder) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName("request"), woId)
                        .setUserId(ServiceDeskUtil.getInstance().getSystemUser()))
                        .buildAndInvoke()
                        .getOutputData();
            }
            if (woBean == null) {
                logger.log(Level.FINE, "No request object available. Hence not sending notification for woId : {0}", new Object[]{woId});
                return;
            } 

            Vector modeVec = new Vector();
            modeVec.add("E-Mail");
            modeVec.add("SMS");
            for (int i = 0; i < modeVec.size(); i++) {
                String mode = (String) modeVec.get(i);
                Boolean notificationEnabled = WorkOrderUtil.getInstance().checkNotifyEnabled(notify, mode, woId);
                logger.log(Level.FINE,  " checkNotifyEnabled : {0} for   userID= {1} mode:: {2}", new Object[]{notificationEnabled, userId, mode});
                // A true spam filter result suppresses the notification for this mode.
                if (notificationEnabled && !checkNotificationSpamFilter(woBean)) {
                    // Queue notifications need an active group. This returns from the whole
                    // method, so the SMS mode is skipped as well.
                    if ((notify.equals("UnpickedQueueReqTechNotify") || notify.equals("QueueReqTechNotify") || notify.equals("EditQueueReqTechNotify")) && (woBean.getGroupID() == null || !QueueUtil.getInstance().isActiveGroup(woBean.getGroupID()))) {
                        logger.log(Level.FINE, "Group id is null. Hence not sending queue related notifications for woID : {0}", new Object[]{woId});
                        return;
                    }

                    JSONObject notificationObject = new JSONObject();
                    // The template key is normally the type plus the mode, e.g. "RequesterAck"
                    // with "E-Mail" gives "RequesterAck_E-Mail".
                    String notifyTypeToCheck = notify + "_" + mode;
                    // These types are looked up by their bare name, without a mode suffix.
                    if (notify.startsWith("Auto_IM_") || notify.equals("NotifyReqOnRequestApproveOrReject") || notify.equals("ApproveAction_Request") || notify.equals("ApproveIfAlreadyApproved") || notify.equals("ApproveIfRequesterIsAppr") || notify.equals("notifyReqOnRequestMove") || notify.equals("NotifyNewReqOnPendingClarification") || notify.equals("DCTaskUpdate")) {
                        notifyTypeToCheck = notify;
                    }
                    String notifyModule = "request";
                    //Check Request Approval Notify Type 
                    if (notify.equals("ApproveIfAlreadyApproved") || notify.equals("ApproveIfRequesterIsAppr")) {
                        notifyModule = "Approval";
                    }
                    if (notify.equals("NotifyOnOrgRoleUnResolved")) {
                        // This type always uses the "_Email" key, even when the mode is SMS.
                        notifyTypeToCheck = "NotifyOnOrgRoleUnResolved_Email";
                    }
                    //Check Zia Approval Notify Type
                    if (ApprovalMailHandler.getInstance().isApprovalNotificationType(notify)) {
                        notifyTypeToCheck = notify;
                        notifyModule = "Zia_Approval";
                    }

                    APIRequest replyOrNotifyTemplateRequest = NotificationV3APIUtil.getInstance()
                            .invokeReplyOrNotificationTemplateAPI(
                                    "notification_template",
                                    null,
                                    notifyModule,
                                    notifyTypeToCheck,
                                    true
                            );
                    
                    if (SDPAPIUtil.isAPICallSuccessfull(replyOrNotifyTemplateRequest)) {
                        JSONObject[] resultArr = (JSONObject[]) replyOrNotifyTemplateRequest.er.getData();
                        if (resultArr != null && resultArr.length > 0) {
                            NotificationTemplateBean notifTemplateBean = (NotificationTemplateBean) (Object) resultArr[0];
                            logger.log(Level.FINE, "Notification template bean : {0}", new Object[]{notifTemplateBean});
                            String title = notifTemplateBean.getSubject();
                            String content = notifTemplateBean.getContent();
                            if (!HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification() && title != null && content != null) {    //Replace special characters only when notification is not html enabled
                                title = title.replace("&quot;", "\"").replace("&#39;", "'");
                                content = content.replace("&quot;", "\"").replace("&#39;", "'");
                                notifTemplateBean.put("subject", title);
                                // The operation prefix is added only in this plain-text branch,
                                // and only when both subject and content exist.
                                if (operationDetail != null && !operationDetail.trim().equals("")) {
                                    String operation_detail = "OPERATION: " + operationDetail + "\n";
                                    content = operation_detail + content;
                                }
                                notifTemplateBean.put("content", content);
                            }
                            title = title == null ? "" : title.trim();
                            Document htmlDoc = Jsoup.parse(title);
                            title = htmlDoc.text();
                            // Fills notificationObject from the template subject and content with
                            // the request's dollar values. Until this call the object is empty.
                            RequestNotificationAPIUtil.getInstance().getReplacedDollarContent(notifTemplateBean.getContent(), notifTemplateBean.getSubject(), woBean, notificationObject, "reply", notifyOldBean, mode);
                            JSONObject copiedFrom = new JSONObject();
                            copiedFrom.put("module", "request");
                            copiedFrom.put("id", woId);
                            notificationObject.put("copied_from", copiedFrom);

                            // HTML encoding of replaced values is off for SMS and for plain-text
                            // notifications.
                            boolean canEncode = true; 
                            if(!ServiceDeskUtil.getInstance().isHtmlEnabledForNotification() || mode.equals("SMS")){
                                canEncode = false;
                            }

                            // Extra dollar variables are replaced before the addresses are added.
                            replaceAdditionalDollarVariables(inputData, notificationObject, woId, woBean, helpdeskId, userId, notifyOldBean, notify, canEncode);

                            populateNotificationAddressesForNotifyType(notify, mode, userId, notificationObject, woBean, loggedInUserId, inputData);
                            notificationObject.put("mode", mode);
                            if (ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
                                notificationObject.put("content_type", "text/html");
                            }
                        }
                    } else {
                        logger.log(Level.SEVERE,"Failed while trying to get response for notify type : {0}. Reason : {1}", new Object[] {notify, replyOrNotifyTemplateRequest.er.getMessages()});
                    }

                    // An empty object means no template was found or the template call failed. In
                    // that case the loop moves on to the next mode.
                    if (JSONObject.NULL.equals(notificationObject) || notificationObject.length() == 0) {
                        logger.log(Level.INFO, "Notification object is empty. Hence not sending mail....");
                        continue;
                    }

                    String urlPath = "/requests/"+woId+"/notifications";
                    NotificationTransientObject notifyTrans = new NotificationTransientObject();
                    HashMap transientMap = new HashMap();
                    notifyTrans.setIsModuleHistoryNeeded(Boolean.FALSE);
                    notifyTrans.setModule("Request");
                    notifyTrans.setModuleId(woId);
                    notifyTrans.setQueueId(woBean.getGroupID());
                    notifyTrans.setOriginalNotificationType(notify);
                    // The move configuration reaches the mailer only through the request mail
                    // properties.
                    if("notifyReqOnRequestMove".equals(notify) && inputData != null && inputData.containsKey("move_configuration")) {
                        HashMap mailProperties = new HashMap<>();
                        mailProperties.put("move_configuration", inputData.get("move_configuration"));
                        notifyTrans.setRequestMailProperties(mailProperties);
                    }
                    if (ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
                        String modifiedContent = notificationObject.optString("description");
                        if((modifiedContent != null && "RequesterAck".equals(notify) && modifiedContent.indexOf("cid:AnnounceIcn")>0) || modifiedContent.indexOf("cid:SolnIcn")>0) {
                            HashMap inlineAttachments = new HashMap();
                            String rootPath = SDDataManager.getInstance().getRootDir();
                            // Maps each content-id marker found in the HTML body to an image file
                            // under the root directory, so it can be sent inline.
                            if (modifiedContent.indexOf("cid:AnnounceIcn")>0) {
                                inlineAttachments.put("AnnounceIcn",rootPath.concat("webapps/ROOT/images/search-annuncmnt-icn.png"));
                            }
                            if (modifiedContent.indexOf("cid:SolnIcn")>0) {
                                inlineAttachments.put("SolnIcn",rootPath.concat("webapps/ROOT/images/search-solutin-icn.png"));
                            }
                            logger.log(Level.FINE, "inlineAttachments:: {0}", inlineAttachments);
                            notifyTrans.setInlineAttachments(inlineAttachments);
                        }
                    }
                    // Content was already replaced above. The notification is sent as a system
                    // notification and must not invoke triggers.
                    notifyTrans.setSkipReplaceNotificationTypes(Boolean.TRUE);
                    notifyTrans.setIsSystemNotification(Boolean.TRUE);
                    notifyTrans.setIsTriggerCanBeInvoked(Boolean.FALSE);
                    transientMap.put("notification_transient_object", notifyTrans);
                    
                    // SLA escalation details for the bell and mobile notifications are read from
                    // inputData under the keys "escalationModule" and "esclationLevel". inputData
                    // must not be null for these types.
                    if (ServiceDeskUtil.isMSPOrSCP() && FeatureConfigurator.IS_SLA_BELL_AND_MOBILE_NOTIFICATION_FEATURE_ENABLED && (notify.equals("TechSLAEscalation") || notify.equals("TechFRSLAEscalation"))) {
                        HashMap slaEscalationDetials = new HashMap();
                        slaEscalationDetials.put("woId", woId);
                        slaEscalationDetials.put("escalationType", inputData.get("escalationModule"));
                        slaEscalationDetials.put("esclationLevel", inputData.get("esclationLevel"));
                        transientMap.put("slaEscalationDetials",slaEscalationDetials);
                    }

                    // Nothing is sent without a TO address.
                    if (notificationObject.has("to")) {
                        logger.log(Level.FINE, "Notification bean before API call : {0}", new Object[]{notificationObject});

                        InternalAPICallDetail.InternalAPICallResult internalAPICallResult = ((InternalAPICallDetail.CRUDAPICallBuilder) ((InternalAPICallDetail.CRUDAPICallBuilder) ((InternalAPICallDetail.CRUDAPICallBuilder) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(Entity.getByName("request_notification"), notificationObject)
                                .setAPIURL(urlPath))
                                .setTransientObj(transientMap))
                                .setUserId(HdServiceDeskUtil.getInstance().getSystemUser()))
                                .buildAndInvoke();
                        if (internalAPICallResult.isAPICallSuccessfull()) {
                            NotificationBean addedObj = (NotificationBean) internalAPICallResult.getOutputData();
                            String messageID = addedObj.getMessageID();

                            logger.log(Level.INFO, "Notification successfully sent for notifyType : {0} for woID : {1} with messageId : {2}", new Object[]{notify, woId, messageID});

                            // These follow-up updates run only after a successful send.
                            // RequesterInfo sets SURVEYSTATUS to 1, UnpickedQueueReqTechNotify
                            // marks the queue row escalated, and QueueReqTechNotify notifies the
                            // support group through the bot, Technician and RequesterAck the user.
                            if ("RequesterInfo".equals(notify)) {
                                WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("SURVEYSTATUS", 1, woId.longValue());
                            } else if ("UnpickedQueueReqTechNotify".equals(notify)) {
                                UpdateQueryImpl upSQL = new UpdateQueryImpl("WorkOrder_Queue");
                                Criteria c = new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID"), woId, 0);
                                upSQL.setCriteria(c);

                                upSQL.setUpdateColumn("ISESCALATED", Boolean.TRUE);
                                ResourcesUtil.getInstance().update(upSQL);
                            } else if ("QueueReqTechNotify".equals(notify)) {
                                SDPBotUtil.getInstance().notifySupportGroup("request", woId, "QueueReqTechNotify_E-Mail", woBean.getGroupID());
                            } else if ("Technician".equals(notify) || "RequesterAck".equals(notify)) {
                                SDPBotUtil.getInstance().notifyUser("request", woId, notify, userId);
                            }

                        } else {
                            // A failed send is logged and also written to the system log as a
                            // request system notification.
                            String errorMsg = "Sending notification failed for notifyType : " + notify + " for woID : " + woId
                                    + " Reason : " + internalAPICallResult.getApiResult().er.getResultJSON(EntityOperation.GET);
                            logger.log(Level.SEVERE, errorMsg);
                            ServiceDeskUtil.getInstance().populateSystemLog("Request", "System Notification", errorMsg, "", 1, 1);
                        }
                    } else {
                        logger.log(Level.INFO, "No TO Address. So mail is not sent");
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to send notification ");
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the request matches the configured notification spam filter. The filter is
     * the saved query whose id is stored in GlobalConfig under Helpdesk_Filter/NotifyFilter. It is
     * converted once to a rule object and cached against the GlobalConfig table.
     */
    public boolean checkNotificationSpamFilter(WorkOrder woBean) throws Exception {
        //Get Criteria Object from Cache
        JSONObject criteriaObj = (JSONObject) CacheUtil.getFromCache("request_notification_spam");
        if (criteriaObj == null || JSONObject.NULL.equals(criteriaObj)) {
            // Criteria for CATEGORY = Helpdesk_Filter
            Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Helpdesk_Filter", 0);
            // Criteria for PARAMETER = NotifyFilter
            criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "NotifyFilter", 0));
            DataObject gDO = HdServiceDeskUtil.getInstance().getGlobalConfigCache();
            Row row = gDO.getRow("GlobalConfig", criteria);
            // With no filter row, nothing is cached, so the lookup repeats on every call and the
            // result is false.
            if (row != null) {
                // PARAMVALUE must be a numeric string. A bad value throws out of this method,
                // because it sits outside the inner try.
                Long queryID = new Long((String) row.get("PARAMVALUE"));
                SelectQuery sq = QueryUtil.getSelectQuery(queryID);
                Criteria queryCriteria = sq.getCriteria();
                try {
                    //Set AdditionalInfo that the criteria Set is used only for checking Spam Filter
                    MDHThreadLocal.setAdditionalInfo("isForReqSpamFilter", "true");
                    DefaultEntityHandler handler = (DefaultEntityHandler) EntityLocator.getEntityHandler(Entity.getByName("request"));
                    criteriaObj = handler.getCriteriaAsRuleObject(queryCriteria, true);
                    //Replace Star in Values Array
                    removeStarInValuesArr(criteriaObj);
                    List tableLst = new ArrayList(1);
                    tableLst.add("GlobalConfig");
                    CacheUtil.addToCache("request_notification_spam", criteriaObj, tableLst);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while trying to check for spam notification filter");
                    e.printStackTrace();
                } finally {
                    //Remove the additionalinfo
                    MDHThreadLocal.removeAdditionalInfo("isForReqSpamFilter");
                }
            }
        }

        if (criteriaObj != null && !JSONObject.NULL.equals(criteriaObj)) {
            Rule rule = RuleParser.getRule(criteriaObj);
            EntityDOHolder holder = new EntityDOHolder(Entity.getByName("request"), null, woBean);
            return rule.eval(holder);
        } else {
            return false;
        }
    }

    /**
     * Rewrites wildcard values in "contains" and "not contains" nodes, then recurses into
     * children. "*abc*" becomes "abc" and keeps its condition. "*abc" becomes "abc" with "ends
     * with". "abc*" becomes "abc" with "starts with".
     */
    public void removeStarInValuesArr(JSONObject criteriaObj) throws Exception {
        try {
            if (!JSONObject.NULL.equals(criteriaObj)) {
                String condition = criteriaObj.optString("condition");
                if (condition != null && ("contains".equals(condition) || "not contains".equals(condition))) {
                    // values must be an Object[] of strings. Anything else throws, and the
                    // exception is logged below with this node and its children left unchanged.
                    Object[] values = (Object[]) criteriaObj.opt("values");
                    if (values != null) {
                        String[] valuesArr = Arrays.copyOf(values, values.length, String[].class);
                        if (valuesArr[0] instanceof String) {
                            JSONArray modifieldValues = new JSONArray();
                            for (int j = 0; j < valuesArr.length; j++) {
                                String valueStr = valuesArr[j];
                                if (valueStr != null) {
                                    // The condition is shared by all values in the node, so the
                                    // last one-sided star value decides it.
                                    if (valueStr.startsWith("*") && valueStr.endsWith("*")) {    //Contains
                                        valueStr = valueStr.substring(1, valueStr.length() - 1);
                                    } else if (valueStr.startsWith("*")) {    //EndsWith
                                        valueStr = valueStr.substring(1, valueStr.length());
                                        condition = "ends with";
                                    } else if (valueStr.endsWith("*")) {   //StartsWith
                                        valueStr = valueStr.substring(0, valueStr.length() - 1);
                                        condition = "starts with";
                                    }
                                    modifieldValues.put(valueStr);
                                } else {
                                    // Null values keep their position as JSONObject.NULL.
                                    modifieldValues.put(JSONObject.NULL);
                                }
                            }
                            criteriaObj.put("values", modifieldValues);
                            criteriaObj.put("condition", condition);
                        }
                    }
                }
                if (criteriaObj.has("children")) {
                    JSONArray childrenArr = criteriaObj.optJSONArray("children");
                    if (childrenArr != null) {
                        for (int i = 0; i < childrenArr.length(); i++) {
                            JSONObject childrenObj = childrenArr.optJSONObject(i);
                            if (!JSONObject.NULL.equals(childrenObj)) {
                                removeStarInValuesArr(childrenObj);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to replace star values");
            e.printStackTrace();
        }
    }

    /**
     * Wraps the single id in a list for the multi-request overload.
     */
    public void sendNotificationUsingAPI(NotificationBean notifyBean, Map<String, Object> inputData, Long woId, Long userID, String notify, WorkOrder woBean) {
        ArrayList woIds = new ArrayList();
        woIds.add(woId);
        sendNotificationUsingAPI(notifyBean, inputData, woIds, userID, notify, woBean);
    }

    public void sendNotificationUsingAPI(NotificationBean notifyBean, Map<String, Object> inputData, ArrayList woIds, Long userID, String notify, WorkOrder woBean) {
        sendNotificationUsingAPI(notifyBean, inputData, woIds, userID, notify, woBean, null);
    }

	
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

	

    /**
     * Builds the suggestion search text in this order: category, subcategory and item names (only
     * when CSI_Include is "true"), then the subject, then the description (only when
     * Description_Include is "true"). Any exception yields null. A missing config value, a null
     * subject, or a null description while descriptions are included all throw inside the try,
     * because equals and concat are called on them, so these also yield null.
     */
    public String getSearchStringForAckMail(WorkOrder woBean) {
        try {
            String searchString = new String();
            String csiEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("CSI_Include", "ShowSuggestionsToRequesters");
            String descEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("Description_Include", "ShowSuggestionsToRequesters");
            if (csiEnabled.equals("true")) {
                String[] fields = {"Category","SubCategory","Item"};
                for (String currentField : fields) {
                    String temp = null;
                    if(currentField.equalsIgnoreCase("category")){
                        Long categoryId = woBean.getCategoryID();
                        if(categoryId!=null) {
                            Map categories = WorkOrderUtil.getInstance().categoryDefinition();
                            if(categories!=null && categories.containsKey(categoryId))
                            {
                                temp = (String) categories.get(categoryId);
                            }
                        }
                    }
                    else if(currentField.equalsIgnoreCase("subcategory")){
                        Long subCategoryId = woBean.getSubCategoryID();
                        if(subCategoryId!=null)
                        {
                            Map subcategories = WorkOrderUtil.getInstance().subCategoryDefinition();
                            if(subcategories!=null && subcategories.containsKey(subCategoryId))
                            {
                                temp = (String) subcategories.get(subCategoryId);
                            }
                        }
                    }
                    else if(currentField.equalsIgnoreCase("item")){
                        Long itemId = woBean.getItemID();
                        if(itemId!=null)
                        {
                            Map items = WorkOrderUtil.getInstance().itemDefinition();
                            if(items!=null && items.containsKey(itemId))
                            {
                                temp = (String) items.get(itemId);
                            }
                        }
                    }
                    
                    // Names that are unknown or empty are skipped, so no extra spaces are added.
                    // For example, "Hardware", "Laptop" and the subject "No boot" give "Hardware
                    // Laptop No boot ".
                    if (temp != null && !temp.equals("")) 
                    {
                        searchString = searchString.concat(temp).concat(" ");
                    }
                }
            }
			
            searchString = searchString.concat(woBean.getSubject()).concat(" ");
            if (descEnabled.equals("true")) 
            {
                searchString = searchString.concat(woBean.getDescription());
            }
            // HTML is stripped after joining, so markup in the description is removed too. The
            // trim drops the trailing space left when descriptions are off.
            searchString = ServiceDeskUtil.getInstance().getHTMLStrippedValue(searchString).trim();
            logger.log(Level.INFO,"SearchString for suggestion search:: {0}",searchString);
            return searchString;
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception occured while constructing the search string for Suggestions search:: {0}",e);
        }
        return null;
    }

    
    /**
     * Copies attachments onto the linked request's resolution. An attachment is copied only when
     * no resolution attachment with the same name already exists there. The returned array holds
     * the data of the newly copied attachments, followed by id-only beans for the attachments that
     * were already present.
     */
    public JSONArray getAllAttaArr(JSONArray attachmentJSONArray,Long woId,Long linkedRequestId) throws Exception
	{
		APIRequest newAPIRequest=null;
		ArrayList<Long> idsForCopy=new ArrayList<>();
		JSONArray newArrayForCopy=new JSONArray();
		String urlPath="/requests/"+linkedRequestId+"/resolution_attachments";
		NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo(urlPath);
		newAPIRequest=SDPAPIUtil.invokeAPICall("attachment", null, EntityOperation.GET, null, navInfo, null,null, false, false, false,ServiceDeskUtil.getInstance().getUserId(), false,null,false);//No I18N
		JSONArray linkedResolnArr=newAPIRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("resolution_attachments");//No I18N
		HashMap idNameMap=new HashMap();//No I18N
		ArrayList existingList=new ArrayList();
		for(int j=0;j<linkedResolnArr.length();j++){
			JSONObject linkedArrObj= (JSONObject) linkedResolnArr.get(j);
			Long linkedAttId=linkedArrObj.optLong("id");
			String linkAttName=linkedArrObj.optString("name");
			idNameMap.put(linkedAttId,linkAttName);
		    existingList.add(linkedAttId);
		}
		for(int i=0;i<attachmentJSONArray.length();i++){
			JSONObject arrObj= (JSONObject) attachmentJSONArray.get(i);
			Long attachmentId=arrObj.optLong("id");
			String attachName=arrObj.optString("name");
			// Matching is by name, not id. Two inputs with the same new name are both copied.
			if(!idNameMap.containsValue(attachName)){
				idsForCopy.add(attachmentId);
			}
		}
		if(idsForCopy.size()>0)
		{
			urlPath = "/requests";
	        navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
	        APIResult apiResult = AttachmentUtil.getInstance().handleAttachments(idsForCopy, navInfo, Entity.getByName("request"), linkedRequestId, HdServiceDeskUtil.getInstance().getUserIdFromAPIContext(),
	                "resolution_attachments");
	        
	        if(apiResult.er.getData()!=null)
	    	{
				// The copy result may be a single object or an array, so a single object is
				// wrapped to keep the output uniform.
				JSONArray newAttrList=apiResult.er.getData() instanceof JSONObject ? new JSONArray().put(apiResult.er.getData()) : new JSONArray(apiResult.er.getData());
				newArrayForCopy.putAll(newAttrList);
	    	}
	        
			// A failed copy is only logged. Whatever data came back is still returned.
			if(apiResult.er.getFinalStatus()==MessageType.FAILED)
			{
				logger.log(Level.SEVERE, "Error while copying attachments to linked request resolution:{0}", apiResult.er.getResultJSON(EntityOperation.ADD).get("response_status"));//No I18N
			}
			
		}
		// Attachments already on the linked request are added back as beans carrying only their
		// id, so the result lists them alongside the copies.
		for(int i=0;i<existingList.size();i++)
		{
			Long notFromParentAttachmentId = (Long) existingList.get(i);
			 EntityBeanObject notFromParentAttachBean = EntityBeanObject.getNewBeanObject(Entity.getByName("attachment"));//No I18N
			notFromParentAttachBean.setId(notFromParentAttachmentId);
			newArrayForCopy.put(notFromParentAttachBean);
		}
		return newArrayForCopy;
	    
	}

    
    /**
     * Replaces any list_info already in inputJSON with the first page of 25 rows.
     */
    public JSONObject defaultListInfo(JSONObject inputJSON)
	{
		JSONObject listInfo = new JSONObject();
		listInfo.put("start_index",1);//No I18N
		listInfo.put("row_count",25);//No I18N
		inputJSON.put("list_info", listInfo);//No I18N
		return inputJSON;
	}

    
    /**
     * Fills template defaults into woNewBean. A field gets its default when the user did not give
     * it. With overrideEmptyValues, a field the user gave as null or "" also gets its default.
     * Category, subcategory and item are set by setCSIDefaultValues. Site, group and technician
     * are skipped in the generic loop and left to the calls before it.
     */
    public void applyTemplateDefaultValuesInBean(WorkOrder woNewBean,WorkOrder woOldBean,Long templateId,Entity entity,EntityOperation operation,Boolean overrideEmptyValues) throws Exception
    {
        logger.log(Level.INFO,"Inside applyTemplateDefaultValuesInBean method");
        
        Boolean isCatalog = ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId);
        
        JSONObject requestTemplate = getTemplateData(templateId, isCatalog);
        // Defaults are collected in a separate bean and merged only at the end. This way every
        // check in the loop reads the request's own values, not defaults applied earlier in the
        // same pass.
        WorkOrder entityBeanToUpdate = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
        if(requestTemplate != null && requestTemplate.has("request_templates"))
        {
            JSONObject templateDetails = requestTemplate.optJSONObject("request_templates");
            if(templateDetails != null && templateDetails.has("request"))
            {
                JSONObject reqDefValues = templateDetails.optJSONObject("request");
                if(EntityOperation.UPDATE.equals(operation)) {
                    logger.log(Level.INFO, "Fetching modified template default values");
                    // On UPDATE, only the defaults that getModifiedTemplateDefaultValue keeps are
                    // applied. woOldBean must be non-null here.
                    reqDefValues = getModifiedTemplateDefaultValue(templateDetails, woOldBean.getTemplateID());
                    // For a catalog template, the default service SLA association is set only when
                    // the user did not give service_sla and user SLA is enabled.
                    if(isCatalog && (!woNewBean.isUserGivenField("service_sla") && ServiceCatalogUtil.getInstance().isUserSLAEnabled())) {
                        Long defaultServiceSLAAssn = ServiceTemplateUtil.getInstance().getDefaultSlaAssociationId(templateId,true);
                        entityBeanToUpdate.setServiceSLAId(defaultServiceSLAAssn);
                    }
                }
                setCSIDefaultValues(entity, operation, reqDefValues, woNewBean, entityBeanToUpdate, overrideEmptyValues);
                setSGTDefaultValues(entity, operation, reqDefValues, woNewBean, entityBeanToUpdate, overrideEmptyValues);
                Iterator<String> reqKeys = reqDefValues.keys();
                while(reqKeys.hasNext()) {
                    String keyName = reqKeys.next();
                    if(!"category".equals(keyName) && !"subcategory".equals(keyName) && !"item".equals(keyName) && !"site".equals(keyName) && !"group".equals(keyName) && !"technician".equals(keyName)) {
                        Field field = EntityFields.getFieldByName(entity, keyName);
                        if(field.isGroupHolder() || field.isUDFFieldHolder()) {
                            JSONObject reqDefGroupValues = reqDefValues.optJSONObject(keyName);
                            // On ADD, a group or UDF key the user named without an object value is
                            // left alone, and none of its sub-defaults are applied.
                            if(EntityOperation.ADD.equals(operation) && woNewBean.isUserGivenField(keyName) && (woNewBean.optJSONObject(keyName) == null || woNewBean.optJSONObject(keyName).equals(JSONObject.NULL) || woNewBean.optJSONObject(keyName).equals(new JSONObject()))) {
                                continue;
                            }
                            // A group that is missing from the request is treated as empty, so
                            // every sub-key counts as empty.
                            JSONObject requestGroupValues = woNewBean.optJSONObject(keyName) != null && !woNewBean.optJSONObject(keyName).equals(JSONObject.NULL) ? woNewBean.optJSONObject(keyName) : new JSONObject();
                            JSONObject groupValueToUpdate = new JSONObject();
                            Iterator<String> groupKeys = reqDefGroupValues.keys();
                            while(groupKeys.hasNext()) {
                                String groupKeyName = groupKeys.next();
                                Object groupValueInRequest = requestGroupValues.opt(groupKeyName);
                                Boolean isEmptyVal = (groupValueInRequest == null || groupValueInRequest.equals(JSONObject.NULL) || groupValueInRequest.equals(""));
                                // Sub-keys are checked by the path "key.subkey", so each sub-field
                                // follows the same user-given rule as a top-level field.
                                if(!woNewBean.isUserGivenField(keyName+"."+groupKeyName) || (overrideEmptyValues && woNewBean.isUserGivenField(keyName+"."+groupKeyName) && isEmptyVal)) {
                                    setTemplateDefaultValue(entity, keyName, groupKeyName, reqDefValues, groupValueInRequest, groupValueToUpdate);
                                }
                            }
                            // The group is written only when at least one sub-key got a default.
                            // This avoids putting an empty object over the request's group.
                            if(groupValueToUpdate.keySet().size() > 0) {
                                entityBeanToUpdate.put(keyName,groupValueToUpdate);
                            }
                        }
                        else {
                            Object value = woNewBean.opt(keyName);
                            Boolean isEmptyVal = (value == null || value.equals(JSONObject.NULL) || value.equals(""));
                            if(!woNewBean.isUserGivenField(keyName) || (overrideEmptyValues && woNewBean.isUserGivenField(keyName) && isEmptyVal)) {
                                setTemplateDefaultValue(entity, keyName, null, reqDefValues, value, entityBeanToUpdate);
                            }
                        }
                    }
                }
                woNewBean.merge(entityBeanToUpdate);
            }
        }
    }

    
    /**
     * When a request moves between templates, a default is kept only if its field is not editable
     * by the requester in both the old template and the new template's technician_layout.
     * requester_name, asset and subject are never kept. site is always kept. For example, a field
     * editable in both templates keeps the user's value, while a field editable only in the old
     * template takes the new default.
     */
    private JSONObject getModifiedTemplateDefaultValue(JSONObject newTemplateDetailsObj, Long oldTemplateId) throws Exception {
        JSONObject modifiedDefaultValues = new JSONObject();
        ArrayList<String> reqCanSetFieldsForOldTem = RequestTemplateAPIHandler.getInstance().getRequesterCanEditFields(oldTemplateId);
        JSONArray layouts  = newTemplateDetailsObj.getJSONArray("layouts");
        JSONArray techLayout = RequestTemplateAPIHandler.getInstance().getLayoutConf(layouts, "technician_layout");
        ArrayList<String> reqCanSetFieldsForNewTem = RequestTemplateAPIHandler.getInstance().getRequesterCanEditFields(techLayout);
        JSONObject reqDefValues = newTemplateDetailsObj.optJSONObject("request");
        Iterator<String> keys = reqDefValues.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            if("udf_fields".equals(key)) {
                JSONObject udfFields = reqDefValues.getJSONObject(key);
                JSONObject modifiedUDFFields = new JSONObject();
                Iterator<String> udfIter = udfFields.keys();
                while(udfIter.hasNext()) {
                    String udfFieldKey = udfIter.next();
                    if(reqCanSetFieldsForOldTem.contains(udfFieldKey) && reqCanSetFieldsForNewTem.contains(udfFieldKey)) {
                        continue;
                    }
                    modifiedUDFFields.put(udfFieldKey, udfFields.get(udfFieldKey));
                }
                // udf_fields is omitted when every UDF was filtered out.
                if(modifiedUDFFields.length() != 0) {
                    modifiedDefaultValues.put(key, modifiedUDFFields);
                }
            }
            else if("requester_name".equals(key) || "asset".equals(key) || "subject".equals(key)){
                continue;
            }
            else if("site".equals(key) || !(reqCanSetFieldsForOldTem.contains(key) && reqCanSetFieldsForNewTem.contains(key))) {
                modifiedDefaultValues.put(key, reqDefValues.get(key));
            }
        }
        return modifiedDefaultValues;
    }

    
    /**
     * Writes one template default into the target object. For a group key, the target is the group
     * object and only subKeyName is written. For a group key with a null subKeyName, nothing is
     * written.
     */
    private void setTemplateDefaultValue(Entity entity,String keyName,String subKeyName, JSONObject templateDefValues,Object currentValInRequest,JSONObject entityBeanToUpdate) throws Exception {
        if (keyName != null && templateDefValues != null) {
            Field field = EntityFields.getFieldByName(entity, keyName);
            if(field.isGroupHolder() || field.isUDFFieldHolder()) {
                JSONObject reqDefGroupValues = templateDefValues.optJSONObject(keyName);
                if(subKeyName != null) {
                    // A resolution is filled only when its HTML content is not empty. When it is
                    // filled, it is marked as submitted by the system user.
                    if("resolution".equals(keyName) && "content".equals(subKeyName)) {
                        Object valueToUpdate = reqDefGroupValues.get(subKeyName);
                        if(valueToUpdate != null && !StringUtil.getInstance().isHtmlAreaEmpty(String.valueOf(valueToUpdate))) {
                            entityBeanToUpdate.put(subKeyName, valueToUpdate);
                            entityBeanToUpdate.put("submitted_by", EntityBeanUtil.getTempObject("user", ServiceDeskUtil.getInstance().getSystemUser()));
                        }
                    }
                    else {
                        entityBeanToUpdate.put(subKeyName, reqDefGroupValues.get(subKeyName));
                    }
                }
            }
            else{
                if("description".equals(keyName)) {
                    // The template holds the description as an object. Only its content is copied,
                    // as the plain description value.
                    if(templateDefValues.optJSONObject(keyName) != null) {
                        if(templateDefValues.optJSONObject(keyName).has("content")) {
                            Object valueToUpdate = templateDefValues.getJSONObject(keyName).get("content");
                            entityBeanToUpdate.put(keyName, valueToUpdate);
                        }
                    }
                }
                else if("subject".equals(keyName)) {
                    // The subject is copied only when the template holds it as an object.
                    // Otherwise "(no subject)" is written, but only when the request's own subject
                    // is null or "".
                    if(templateDefValues.optJSONObject(keyName) != null) {
                        entityBeanToUpdate.put(keyName, templateDefValues.get(keyName));
                    }
                    else if(currentValInRequest == null || "".equals(currentValInRequest)){
                        entityBeanToUpdate.put(keyName, "(no subject)");
                    }
                }
                else {
                    entityBeanToUpdate.put(keyName, templateDefValues.get(keyName));
                }
            }
        }
    }

    
    

	

	/**
	 * Applies the priority matrix to the WorkOrder based on its impact and urgency.
	 * @param woNewBean - WorkOrder whose priority is to be set
	 * @throws Exception
	 */
	public void applyPriorityMatrix(WorkOrder woNewBean) throws Exception
    {
    	logger.log(Level.FINE,"Inside applyPriorityMatrix method");
        Long priorityID = woNewBean.getPriorityID();
    	// The matrix is used only when both impact and urgency are present. Otherwise the priority
    	// is left untouched.
    	if(woNewBean.getUrgencyID()!=null && woNewBean.getImpactID()!=null) {
            Long temp = woUtil.getPriorityFromMatrix(woNewBean.getImpactID(), woNewBean.getUrgencyID());
    		// -1 means the matrix has no entry for this impact and urgency.
    		if(temp.intValue() != -1) {
    			if(priorityID != null){
                    if(priorityID.equals(temp) || woUtil.canOverRidePriorityMatrix()) {
                        // The given priority is kept when it matches the matrix or the matrix can be overridden,
                        // unless impact or urgency was given without a priority
                        if(woUtil.canOverRidePriorityMatrix()) {
                            if(!woNewBean.isUserGivenField("priority") && (woNewBean.isUserGivenField("impact") || woNewBean.isUserGivenField("urgency"))) {
                                woNewBean.setPriorityID(temp);
                            }
                        }
                    }
                    else {
                        // The given priority differs from the matrix and cannot override it, so
                        // the matrix value replaces it.
                        woNewBean.setPriorityID(temp);
                    }
    			}
    			else {
    				woNewBean.setPriorityID(temp);
    			}
    		}
    		else {
    			if(!woUtil.canOverRidePriorityMatrix()) { // No matrix entry: clear the priority unless the matrix can be overridden
    				woNewBean.setPriorityID(null);
    			}
    		}
    	}
       
    }

    
    /**
     * Applies the template's category, subcategory and item as one hierarchy. Only the highest
     * level that differs from the request is changed, and a child default is applied only when its
     * parents already match. For example, with template 5/7/9: a request at 4/x/y becomes 5/7/9,
     * and a request at 5/3/y becomes 5/7/9. Each level still needs canSet to be true.
     */
    private void setCSIDefaultValues(Entity entity, EntityOperation operation, JSONObject templateDefValues, WorkOrder currentWOBean, WorkOrder entityBeanToUpdate, Boolean overrideEmptyValues) throws Exception
    {
        if(templateDefValues != null) {
           logger.log(Level.INFO,"Inside setCSIDefaultValues method");
           Long defaultCategoryId, defaultSubCategoryId, defaultItemId;
           
           JSONObject defaultCategory = templateDefValues.optJSONObject("category");
           defaultCategoryId = (defaultCategory != null && defaultCategory.has("id")) ? defaultCategory.getLong("id"):null;
           boolean canSetCategory = !currentWOBean.isUserGivenField("category") || (overrideEmptyValues && currentWOBean.isUserGivenField("category") && currentWOBean.getCategoryID() == null);
           
           JSONObject defaultSubCategory = templateDefValues.optJSONObject("subcategory");
           defaultSubCategoryId = (defaultSubCategory != null && defaultSubCategory.has("id")) ? defaultSubCategory.getLong("id"):null;
           boolean canSetSubCategory = !currentWOBean.isUserGivenField("subcategory") || (overrideEmptyValues && currentWOBean.isUserGivenField("subcategory") && currentWOBean.getSubCategoryID() == null);
           
           JSONObject defaultItem = templateDefValues.optJSONObject("item");
           defaultItemId = (defaultItem != null && defaultItem.has("id")) ? defaultItem.getLong("id"):null;
           boolean canSetItem = !currentWOBean.isUserGivenField("item") || (overrideEmptyValues && currentWOBean.isUserGivenField("item") && currentWOBean.getItemID() == null);

           if(defaultCategoryId != null && canSetCategory && !defaultCategoryId.equals(currentWOBean.getCategoryID())) {
               entityBeanToUpdate.setCategoryID(defaultCategoryId);

               if(canSetSubCategory) {
                   // The template's subcategory and item are set together with the new category,
                   // even when they are null.
                   entityBeanToUpdate.setSubCategoryID(defaultSubCategoryId);
                   if(canSetItem) {
                       entityBeanToUpdate.setItemID(defaultItemId);
                   }
               }

           }
           else if(defaultSubCategoryId != null && canSetSubCategory && !defaultSubCategoryId.equals(currentWOBean.getSubCategoryID())) {
               // A subcategory default is applied only under the template's own category, so it
               // never lands under a different category.
               if(defaultCategoryId != null && defaultCategoryId.equals(currentWOBean.getCategoryID())) {
                   entityBeanToUpdate.setSubCategoryID(defaultSubCategoryId);

                   if(canSetItem) {
                       entityBeanToUpdate.setItemID(defaultItemId);
                   }
               }
           }
           else if(defaultItemId != null && canSetItem && !defaultItemId.equals(currentWOBean.getItemID())) 
           {
               
               // An item default needs both the category and the subcategory to already match the
               // template.
               if(defaultCategoryId != null && defaultCategoryId.equals(currentWOBean.getCategoryID()) && defaultSubCategoryId != null && defaultSubCategoryId.equals(currentWOBean.getSubCategoryID()))
               {
            	   entityBeanToUpdate.setItemID(defaultItemId);
               }
           }
           logger.log(Level.INFO, "Template default values set - Category: {0}, SubCategory: {1}, Item: {2}", 
                   new Object[]{entityBeanToUpdate.getCategoryID(), entityBeanToUpdate.getSubCategoryID(), entityBeanToUpdate.getItemID()}
           );
        }
    }

    
    /**
     * Returns null when the JSON is null or the key is absent. An explicit JSON null returns the
     * string "null".
     */
    public String getUDFValueForKey( JSONObject inputUdfJson ,String udfMappingKey ) throws Exception {
    	if(inputUdfJson!=null) {
    		if(inputUdfJson.opt(udfMappingKey)!=null) {
    			return inputUdfJson.opt(udfMappingKey).toString();
    		}
    	}
    	return null;
    }

 
    
   
    /**
     * Applies a template's default site, group and technician to entityBeanToUpdate, reading
     * current values from currentWOBean. The site is only considered on UPDATE when the template
     * carries one. Group and technician are then remapped so that all three stay consistent.
     */
    private void setSGTDefaultValues( Entity entity, EntityOperation operation, JSONObject templateDefValues, WorkOrder currentWOBean, WorkOrder entityBeanToUpdate, Boolean overrideEmptyValues) throws Exception {
        logger.log(Level.INFO, "Inside setSGTDefaultValues method");
        JSONObject defaultSiteVal = templateDefValues.optJSONObject("site");
        boolean canSetSite = false;
        if (EntityOperation.UPDATE.equals(operation) && defaultSiteVal != null) {
            if (overrideEmptyValues && (!currentWOBean.isUserGivenField("site") || currentWOBean.isUserGivenField("site") && currentWOBean.getSiteID() == null)) {
                canSetSite = true;
            } else if (!currentWOBean.isUserGivenField("site") || "Requester".equals(ServiceDeskUtil.getInstance().getUserTypeFromAPIContext()) && !HdServiceDeskUtil.getInstance().isSystemUserInAPI()) {
                canSetSite = true;
            }
        }

        JSONObject defaultGroupVal = templateDefValues.optJSONObject("group");
        boolean canSetGroup = !currentWOBean.isUserGivenField("group") || overrideEmptyValues && currentWOBean.isUserGivenField("group") && currentWOBean.getGroupID() == null;
        JSONObject defaultTechVal = templateDefValues.optJSONObject("technician");
        boolean canSetTech = !currentWOBean.isUserGivenField("technician") || overrideEmptyValues && currentWOBean.isUserGivenField("technician") && currentWOBean.getTechnicianID() == null;
        boolean isSiteChanged = false;
        Long siteId = currentWOBean.getSiteID();
        // The site is written only when the template's site id differs from the current one.
        // isSiteChanged then forces group and technician to be re-evaluated even if the user
        // supplied them.
        if (canSetSite && (defaultSiteVal != null || currentWOBean.getSiteID() != null) && (defaultSiteVal == null || !Long.valueOf(defaultSiteVal.getLong("id")).equals(currentWOBean.getSiteID()))) {
            siteId = defaultSiteVal == null ? null : Long.valueOf(defaultSiteVal.getLong("id"));
            entityBeanToUpdate.setSiteID(siteId);
            isSiteChanged = true;
        }

        // 0 stands for "no site" in the group lookup
        siteId = siteId == null ? 0L : siteId;
        Long groupIdToSet = currentWOBean.getGroupID();
        boolean isGroupInSite = false;
        // The template group is swapped for its counterpart in the target site. If the site has
        // none, isGroupInSite stays false and the current group is tried below.
        if ((canSetGroup || isSiteChanged) && defaultGroupVal != null) {
            Long templateGroupId = defaultGroupVal.getLong("id");
            Long similarGrp = HdServiceDeskUtil.getInstance().getSimilarGroupInSite(templateGroupId, siteId);
            if (similarGrp != null) {
                groupIdToSet = similarGrp;
                isGroupInSite = true;
            }
        }

        // The existing group is remapped into the (possibly new) site. If it has no counterpart
        // there, the group is cleared rather than left pointing outside the site.
        if (!isGroupInSite && currentWOBean.getGroupID() != null) {
            Long similarGrp = HdServiceDeskUtil.getInstance().getSimilarGroupInSite(groupIdToSet, siteId);
            if (similarGrp != null) {
                groupIdToSet = similarGrp;
                isGroupInSite = true;
            } else {
                groupIdToSet = null;
                isGroupInSite = false;
            }
        }

        Long techIdToSet = currentWOBean.getTechnicianID();
        if (canSetTech || isSiteChanged) {
            if (defaultTechVal != null) {
                techIdToSet = defaultTechVal.getLong("id");
            } else if (currentWOBean.getTechnicianID() != null || defaultTechVal != null || !EntityOperation.UPDATE.equals(operation)) {
                techIdToSet = null;
            } else {
                Long categoryId = null;
                Long categoryTech = null;

                try {
                    categoryId = entityBeanToUpdate.getCategoryID() != null ? entityBeanToUpdate.getCategoryID() : currentWOBean.getCategoryID();
                    if (categoryId != null) {
                        categoryTech = DBUtilities.getInstance().getOwnerForCategory(categoryId);
                    }
                } catch (Exception ex) {
                    // A failed owner lookup is only logged, so categoryTech stays null and no
                    // technician is chosen.
                    logger.log(Level.SEVERE, "No owner for category : {0}", String.valueOf(categoryId));
                }

                techIdToSet = categoryTech != null ? categoryTech : null;
            }

            if (techIdToSet != null) {
                // Turns the 0 placeholder back into null, because the site association check
                // expects null for "no site".
                Long siteIdTemp = siteId == 0L ? null : siteId;
                boolean isDefaultTechInSite = HdServiceDeskUtil.getInstance().isTechAssociatedtoSite(techIdToSet, siteIdTemp);
                if (!isDefaultTechInSite) {
                    // A default technician outside the site is dropped in favour of the current
                    // one, which is checked against the site again below.
                    techIdToSet = currentWOBean.getTechnicianID();
                }
            }
        }

        // Decision table for technician and group. If the technician is in the site and in the
        // group, both are kept. If the technician is in the site but not the group, whichever
        // field may be set decides the outcome. If both or only the group may be set, the
        // technician is kept and the group cleared. If only the technician may be set, the group
        // is kept and the technician cleared. If neither may be set, nothing is written. Assigned
        // time is stamped only when a technician is written.
        if (techIdToSet != null) {
            Long siteIdTemp = siteId == 0L ? null : siteId;
            boolean isTechInSite = HdServiceDeskUtil.getInstance().isTechAssociatedtoSite(techIdToSet, siteIdTemp);
            if (isTechInSite) {
                if (groupIdToSet == null) {
                    entityBeanToUpdate.setTechnicianID(techIdToSet);
                    entityBeanToUpdate.setGroupID(null);
                    entityBeanToUpdate.setAssignedTime(System.currentTimeMillis());
                } else {
                    boolean isTechInGroup = WorkOrderUtil.getInstance().checkQueueTech(groupIdToSet, techIdToSet);
                    if (isTechInGroup) {
                        entityBeanToUpdate.setTechnicianID(techIdToSet);
                        entityBeanToUpdate.setGroupID(groupIdToSet);
                        entityBeanToUpdate.setAssignedTime(System.currentTimeMillis());
                    } else if (canSetGroup && canSetTech) {
                        entityBeanToUpdate.setTechnicianID(techIdToSet);
                        entityBeanToUpdate.setGroupID(null);
                        entityBeanToUpdate.setAssignedTime(System.currentTimeMillis());
                    } else if (!canSetGroup && canSetTech) {
                        entityBeanToUpdate.setTechnicianID(null);
                        entityBeanToUpdate.setGroupID(groupIdToSet);
                    } else if (canSetGroup && !canSetTech) {
                        entityBeanToUpdate.setTechnicianID(techIdToSet);
                        entityBeanToUpdate.setGroupID(null);
                        entityBeanToUpdate.setAssignedTime(System.currentTimeMillis());
                    }
                }
            } else {
                // A technician outside the site is always removed, and the group is kept.
                entityBeanToUpdate.setTechnicianID(null);
                entityBeanToUpdate.setGroupID(groupIdToSet);
            }
        } else {
            entityBeanToUpdate.setGroupID(groupIdToSet);
        }

        logger.log(Level.INFO, "Template Default Values set - Site: {0}, Group: {1}, Technician: {2}", new Object[]{entityBeanToUpdate.getSiteID(), entityBeanToUpdate.getGroupID(), entityBeanToUpdate.getTechnicianID()});
    }

    public DataObject getWorkorderTagsDO(Long workorderId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(new Table("WorkOrder_Tags"));
        sql.addSelectColumn(Column.getColumn("WorkOrder_Tags", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("WorkOrder_Tags", "WORKORDERID"), workorderId, 0));
        return DataAccessUtil.getInstance().get(sql);
    }

    public boolean isValidSiteForRequester(WorkOrder woNewBean) {
        boolean isValidSite = false;
        try {
            Long siteIdFromInput = woNewBean.getSiteID();
            Long requesterSite = ServiceDeskUtil.getInstance().getUserSite(woNewBean.getRequesterID());
            requesterSite = requesterSite.equals(-1L) ? null : requesterSite;
            Long oboSiteId = -1L;
            if (woNewBean.getOBOUserId() != null) {
                oboSiteId = ServiceDeskUtil.getInstance().getUserSite(woNewBean.getOBOUserId());
                oboSiteId = oboSiteId.equals(-1L) ? null : oboSiteId;
            }

            // getUserSite returns -1 for "no site", which is normalised to null. Without an OBO
            // user, oboSiteId stays -1. A null input site is then valid only if the requester has
            // no site. A given site must match the requester's or the OBO user's site. Any lookup
            // failure counts as invalid.
            if (siteIdFromInput != null && (siteIdFromInput.equals(requesterSite) || siteIdFromInput.equals(oboSiteId)) || siteIdFromInput == null && (requesterSite == null || oboSiteId == null)) {
                isValidSite = true;
            }

            logger.log(Level.INFO, "SITEID in the input :  {0}  , Requester Site ID  : {1}  and OBO User site ID : {2}", new Object[]{siteIdFromInput, requesterSite, oboSiteId});
        } catch (Exception ex) {
            ex.printStackTrace();
            isValidSite = false;
        }
        return isValidSite;
    }

    
    /**
     * Copies the listed attachment ids onto the request. The optional userId is null when absent.
     * Any failure, including the one thrown on a FAILED result, is caught and only logged, so the
     * caller never sees it.
     */
    public void handleAttachmentForMail(HashMap requestMailProperties, WorkOrder woBean) throws Exception{
    	if(requestMailProperties.containsKey("attachmentIDList")){
    		logger.log(Level.INFO, "Inside handleAttachmentForMail method");
    		Long woId = woBean.getId();
    		ArrayList<Long> attachIDs = (ArrayList<Long>)requestMailProperties.get("attachmentIDList");
    		Long userId = null;
    		if(requestMailProperties.containsKey("userId")){
    			userId = (Long)requestMailProperties.get("userId");
    		}
    		
    		if(attachIDs != null && attachIDs.size() > 0){
    			try{
    				NavigationInfo navigationInfo = SDPAPIUtil.getNavigationInfo("/requests/"+woId);
    				APIResult apiResult = AttachmentAPIUtil.getInstance().handleAttachments(attachIDs, navigationInfo,Entity.getByName("request"), woId, userId, "attachments");
    				if(apiResult.er.getFinalStatus() == MessageType.FAILED){
    					logger.log(Level.SEVERE,"Error while copying attachments: " + apiResult.er.getResultJSON(EntityOperation.ADD).get("response_status"));
    					throw new Exception("Error while copying attachments to request");
    				}
    				logger.log(Level.INFO,"Attachments added for woID : {0}", new Object[] {woId});
    			} catch(Exception e){
    				logger.log(Level.SEVERE, "Exception occurred while adding attachments. WorkOrderId : {0}", new Object[] {woId});
    			}
    		}
    	}
    }

    
    protected void sendApproval(WorkOrderTransientObject woTransientObject, WorkOrder woBean)throws Exception{

		ArrayList<Long> orgRolesList = null;
		ArrayList<Long> approversList = null;
		// Approvers and org roles are passed only when service_approvers was given in the input.
		// Otherwise both go as null. Approver ids must be numeric strings, or parseLong throws.
		if (woBean.isUserGivenField("service_approvers")) {

			orgRolesList = woTransientObject.getOrgRoleList();
			approversList = new ArrayList<Long>();
			ArrayList<String> approversListStr = woTransientObject.getApproveUserList();
			for (String approver : approversListStr) {
				approversList.add(Long.parseLong(approver));
			}

		}
		RequestMLAUtil.getInstance().addServiceApproval(woBean,
				approversList, orgRolesList);
	
    }

    
    /**
     * Adds spl_criteria_conditions to finfo. For request fields the allowed list is matched by
     * field name, and for other entities by entity name. On those, assets, has_notes,
     * has_linked_requests, has_dependency and is_shared get only previous_value.
     */
    public void appendSpecialCriteriaConditionsInMeta(Field f, JSONObject finfo, String forStr) throws Exception {
        String field_name = f.getName();
        ArrayList allowedFieldsList = getInstance().getAllowedFieldsForRulePreviousValueCondition(forStr);
        String entityName = f.getEntity() != null ? f.getEntity().getName() : null;
        if (entityName == null) {
            return;
        }

        JSONArray splCriteriaConditions = new JSONArray();
        if (entityName.equals("request") && allowedFieldsList.contains(field_name) || !entityName.equals("request") && allowedFieldsList.contains(entityName)) {
            splCriteriaConditions.put("previous_value");
            if (!"assets".equals(field_name) && !"has_notes".equals(field_name) && !"has_linked_requests".equals(field_name) && !"has_dependency".equals(field_name) && !"is_shared".equals(field_name)) {
                splCriteriaConditions.put("is_changed");
                splCriteriaConditions.put("is_not_changed");
            }
        } else if ((!"request_custom_trigger.criteria".equals(forStr) && !"lifecycle_after_rule".equals(forStr) || !"sla".equals(field_name)) && (!f.isDynamicField() || FieldType.DATETIME == f.getFieldType())) {
            if (DATE_FIELDS.contains(field_name) || f.isDynamicField() && FieldType.isDate(f.getFieldType())) {
                splCriteriaConditions.put("previous_value");
                splCriteriaConditions.put("is_changed");
                splCriteriaConditions.put("is_not_changed");
            }
        } else {
            splCriteriaConditions.put("previous_value");
            if (!field_name.startsWith("udf_multiselect_")) {
                splCriteriaConditions.put("is_changed");
                splCriteriaConditions.put("is_not_changed");
            }
        }

        // An empty list is not written, so finfo gains no key.
        if (splCriteriaConditions.length() > 0) {
            finfo.put("spl_criteria_conditions", splCriteriaConditions);
        }
    }

    /**
     * Walks the rule meta in place and returns the same object. Nested "fields" are resolved
     * against the field's referenced entity, falling back to the current entity. Keys that are not
     * fields of the entity are skipped.
     */
    private JSONObject appendSpecialCriteriaInRLC(JSONObject ruleMeta, Field parentField, Entity fieldEntity, String forStr) throws Exception {
        if (ruleMeta != null) {
            for (String key : ruleMeta.keySet()) {
                Field f = EntityFields.getFieldByName(fieldEntity, key);
                JSONObject finfo = ruleMeta.getJSONObject(key);
                if (f != null) {
                    appendSpecialCriteriaConditionsInMeta(f, finfo, forStr);
                    if (finfo.has("fields") && finfo.optJSONObject("fields") != null) {
                        appendSpecialCriteriaInRLC(finfo.getJSONObject("fields"), f, f.getRefEntity() != null ? f.getRefEntity() : fieldEntity, forStr);
                    }
                }
            }
        }
        return ruleMeta;
    }

    public ArrayList deleteWorkOrders(Long[] woIDList, Boolean isFromCleanupSchedule) throws Exception {
        logger.log(Level.INFO, "IsFromCleanUpSchedule: {0},Deleting requests: {1}", new Object[]{isFromCleanupSchedule, woIDList});
        ArrayList failedToDeleteList = new ArrayList();
        JSONArray responseArray = new JSONArray();
        InternalAPICallDetail.BulkAPICallBuilder builderForBulkAPI = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForBulkAPI(Entity.getByName("request"), EntityOperation.DELETE, woIDList, null);
        // All ids share one transient object with skipNegateSysLog set, so cleanup-schedule
        // deletes run with it for every request.
        if (isFromCleanupSchedule) {
            WorkFlowTransientObject workFlowTransientObject = new WorkFlowTransientObject();
            workFlowTransientObject.skipNegateSysLog = Optional.of(Boolean.TRUE);
            HashMap<Long, WorkFlowTransientObject> map = new HashMap();

            for(int i = 0; i < woIDList.length; ++i) {
                map.put(woIDList[i], workFlowTransientObject);
            }

            builderForBulkAPI.setTransientValue("WORKFLOW_TRANSIENT_OBJECT_HOLDER", map);
        }

        InternalAPICallDetail.InternalAPICallResult internalAPICallResult = builderForBulkAPI.buildAndInvoke();
        // Failed ids are collected only when the bulk call is not fully successful. An entry
        // counts as failed when its status equals "failed", ignoring case.
        if (!internalAPICallResult.isAPICallSuccessfull()) {
            JSONObject deletedJson = internalAPICallResult.getResultJSON();
            responseArray = deletedJson.getJSONArray("response_status");
            if (responseArray.length() > 0) {
                for(int i = 0; i < responseArray.length(); ++i) {
                    JSONObject responseJson = responseArray.getJSONObject(i);
                    if (responseJson != null) {
                        String status = responseJson.optString("status");
                        if (status != null && status.equalsIgnoreCase("failed")) {
                            failedToDeleteList.add(responseJson.getLong("id"));
                        }
                    }
                }
            }
        }

        if (isFromCleanupSchedule && failedToDeleteList.size() > 0) {
            logger.log(Level.SEVERE, "CleanUpSchedule: The following requests with IDs failed to delete from Trash. Details: {0}", failedToDeleteList.toString());
        }

        // This system log entry is written on every call, even when no deletion failed.
        ServiceDeskUtil.getInstance().populateSystemLog("Request", "", "User: The following requests with IDs failed to delete from trash. Details: " + failedToDeleteList.toString(), "", 3, 3);
        return failedToDeleteList;
    }

    
    public void saveResolution(JSONObject resolutionJSON, Long woID) throws Exception {
        // Only the cleaned string decides emptiness. The untouched resolutionJSON is what gets
        // sent. A resolution made only of "<p />" therefore becomes "" and is rejected.
        String resolution = resolutionJSON.optString("content");
        if (resolution != null) {
            resolution = StringUtil.getInstance().removeMSHtmlComment(resolution);
            resolution = resolution.replaceAll("<p />", "");
        }

        logger.log(Level.FINE, "enterResolution >>> requestID : {0}     resolution : {1}", new Object[]{woID, resolution});
        if (resolution != null && !resolution.equals("")) {
            HashMap transMap = WorkFlowRuleUtil.setInternalEventInTransientObject(INTERNAL_OPERATIONS.PROBLEM_INCIDENT_COPY_SOLUTION);
            APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("request", woID, null, EntityOperation.ADD, (new JSONObject()).put("resolution", resolutionJSON), null, WOConvenienceOperations.RESOLUTIONS.getURLString(), null, true, false, true, false, transMap, false);
            // A failed add is only logged at INFO. No exception reaches the caller.
            if (apiRequest.result.er.getFinalStatus() != MessageType.SUCCESS) {
                logger.log(Level.INFO, "Exception while adding resolution to request. RequestID : {0}", woID);
            }
        } else {
            logger.log(Level.WARNING, "Empty Resolution Cannot be added");
        }

    }

    
    /**
     * Collects every attachment of each entity id, paging 100 at a time. For example, start_index
     * goes 1, 101, 201 until has_more_rows is false. A failed page ends paging for that id only,
     * and the loop moves on to the next id.
     */
    public JSONArray getEntityAttachments(String entityReqPath, JSONArray entityIds) throws
	    Exception {
	JSONArray attachmentData = new JSONArray();
	for (int i = 0; i < entityIds.length(); ++i) {
	    String reqPath = entityReqPath + "/" + entityIds.optJSONObject(i).optLong("id") + "/attachments";
	    NavigationInfo navigationInfo = SDPAPIUtil.getNavigationInfo(reqPath);
	    Long start_index = 1L;
	    Boolean hasMoreRows = false;
	    JSONObject list_info = new JSONObject();
	    list_info.put("row_count", 100);
	    do {
		list_info.put("start_index", start_index);
		start_index += 100L;
		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(navigationInfo.getRefField().getRefEntityName(), list_info, reqPath, SDPAPIUtil.getCurrentUser(), true, false);
		if (apiRequest.er.getFinalStatus() == MessageType.SUCCESS) {
		    JSONArray attachmentsArray = (JSONArray) apiRequest.er.getResultJSON(EntityOperation.GET).get("attachments");
		    attachmentData.putAll(attachmentsArray);
		    hasMoreRows = apiRequest.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info").optBoolean("has_more_rows");
		} else {
		    hasMoreRows = false;
		    logger.log(Level.SEVERE, "Error while fetching attachments for the path: {0}", entityReqPath);
		}
	    } while (hasMoreRows);
	}
	return attachmentData;
    }

    
    /**
     * Access is denied when the user lacks all the given roles. The list_view_filter and
     * advanced_search_filter params are allowed only for technicians. For the rule-related params
     * listed below, an SD site admin technician is denied.
     */
    public Boolean authorizeRoleForType(ArrayList<String> typeSpecificRoles, String forParam, Long userId) throws Exception {
        String[] roles = typeSpecificRoles.toArray(new String[0]);
        if (!HdServiceDeskUtil.getInstance().isUserContainsRole(roles, userId, false)) {
            return false;
        } else if (!"list_view_filter".equals(forParam) && !"advanced_search_filter".equals(forParam) || HdServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
            ArrayList<String> paramsToSkipSDSiteAdmin = new ArrayList();
            paramsToSkipSDSiteAdmin.add("incident_request_business_rule");
            paramsToSkipSDSiteAdmin.add("service_request_business_rule");
            paramsToSkipSDSiteAdmin.add("request_custom_trigger");
            paramsToSkipSDSiteAdmin.add("rlc");
            return paramsToSkipSDSiteAdmin.contains(forParam) && getInstance().isSDSiteAdminTech() ? false : true;
        } else {
            return false;
        }
    }

	/**
	 * Delegates with a null second argument.
	 */
	public boolean getUDFPIIinfo(String field_name) {
		return getUDFPIIinfo(field_name, null);
	}

    
    /**
     * Returns false when tableName's UDF data has no ColumnAliases row for the field. It also
     * returns false when any step throws, since the exception is only printed.
     */
    public boolean getUDFPIIinfo(String field_name, String tableName) {
    	boolean is_pii = false;
    	try {
    		Long columnAliasId =  WorkOrderAPIUtil.getInstance().getColumnAliasIdFromFieldName(field_name);
    		DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);
    		Criteria udfCriteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), columnAliasId, QueryConstants.EQUAL);
    		Row udfRow = udfDO.getRow("ColumnAliases", udfCriteria);
    		if(udfRow != null) {
    			is_pii = (Boolean) udfRow.get("IS_PII");
    		}
    	}
    	catch (Exception e) {
    		e.printStackTrace();
		}
		return is_pii;
    }

    
    /**
     * A new list is built on each call, so a caller may change it without affecting other callers.
     */
    public static ArrayList<String> getAllowedRulesToLoadServiceUDF(){
    	ArrayList<String> allowedRules = new ArrayList<>();
    	allowedRules.add("lifecycle");
    	allowedRules.add("service_request_business_rule.criteria");
    	allowedRules.add("service_request_business_rule.field_update");
    	allowedRules.add("request_custom_trigger.criteria");
    	allowedRules.add("request_timer.criteria");
    	allowedRules.add("request_pre_rule.criteria");
    	allowedRules.add("request_pre_rule.field_update");
    	allowedRules.add("request_post_rule.criteria");
    	allowedRules.add("note_business_rule.criteria");
    	allowedRules.add("note_custom_trigger.criteria");
    	allowedRules.add("notification_business_rule.criteria");
    	allowedRules.add("notification_custom_trigger.criteria");
    	allowedRules.add("approval_custom_trigger.criteria");
    	allowedRules.add("approval_level_custom_trigger.criteria");
    	allowedRules.add("request_timer.initial_delay_configuration");
    	return allowedRules;
    }

    
    // If the rule type is "during" or "before", the responded_time, due_by_time, resolved_time, first_response_due_by_time and completed_time fields are not loaded
    public static JSONObject modifyRLCCriteriaAllowedFields(JSONObject fields,String ruleType) {
    	// Works on a copy made by reparsing the JSON text, so the caller's fields object is left
    	// untouched. Any other ruleType, including null, returns the full copy.
    	JSONObject allowedFields = new JSONObject(fields.toString());
    	if("during".equals(ruleType) || "before".equals(ruleType)) {
    		allowedFields.remove("completed_time");
    		allowedFields.remove("due_by_time");
    		allowedFields.remove("resolved_time");
    		allowedFields.remove("responded_time");
    		allowedFields.remove("first_response_due_by_time");
    	}
		return allowedFields;
    }

    public JSONObject getRequestNewFormJSON(APIRequest apiRequestInput) throws Exception {
        JSONObject responseObj = new JSONObject();
        APIRequest apiRequest = null;
        JSONObject inputData = apiRequestInput.inputData.getInputJSON();
        NavigationInfo navInfo = null;
        JSONArray inputArr = new JSONArray();
        inputArr = inputData.optJSONArray("includes");
        JSONObject templateJSON = inputData.optJSONObject("template");
        String forParam=inputData.optString("for");
        Long templateId = null;
        JSONObject templateInput = new JSONObject();
        Long userId = apiRequestInput.userId;
        Long lifeCycleId = null;
        Long templateStatusId = null;
        if (templateJSON != null) {
            templateId = templateJSON.optLong("id");
            if (templateId != null) {
                templateInput.put("template", templateJSON);
            }
        }
       

        if (templateId != null) {
        	JSONObject maintenanceJson = inputData.optJSONObject("request_maintenance");
        	Long maintenanceId = null;
        	if(maintenanceJson!=null) {
        		maintenanceId = maintenanceJson.optLong("id");
        	}
        	JSONObject input = new JSONObject();
        	input.put("for", forParam);
        	if(maintenanceId!=null) {
        		// With a maintenance id, the template is read through the maintenance path without
        		// the "for" input. Otherwise the request template path gets "for" passed along.
        		navInfo = APIFrameworkUtil.getNavigationInfo("/request_maintenances/"+maintenanceId+"/template/"+templateId);
        		apiRequest = SDPAPIUtil.invokeAPICall("request_template", templateId, EntityOperation.GET, null, navInfo, null, Boolean.FALSE, userId, false, null );
        	}
        	else {
            navInfo = APIFrameworkUtil.getNavigationInfo("/requests/template/" + templateId);
            apiRequest = SDPAPIUtil.invokeAPICall("request_template", templateId, EntityOperation.GET, input, navInfo, null, Boolean.FALSE, userId, false, null );
        	}
            
            JSONObject templateResponseObj = apiRequest.er.getResultJSON(EntityOperation.GET);
            // A failed template lookup returns the template response itself, so no includes are
            // processed and no current_time is added.
            if (templateResponseObj.has("response_status")) {
                JSONObject output = templateResponseObj.getJSONObject("response_status");
                String status = output.getString("status");
                if ("failed".equals(status)) {
                    logger.log(Level.SEVERE, "RequestAPI::getRequestNewFormJSON :Error Occured ", templateResponseObj);
                    return templateResponseObj;
                } else {
                    JSONObject templateDetailsJSON = templateResponseObj.getJSONObject("request_template");
                    responseObj.put("template", templateDetailsJSON);
                    if (templateDetailsJSON.has("lifecycle")) {
                        JSONObject rlcDetailJSON = templateDetailsJSON.optJSONObject("lifecycle");
                        if (rlcDetailJSON.has("id")) {
                            lifeCycleId = rlcDetailJSON.getLong("id");
                        }
                    }

                    if (templateDetailsJSON.has("request")) {
                        JSONObject requestDetailJSON = templateDetailsJSON.optJSONObject("request");
                        if (requestDetailJSON.has("status")) {
                            templateStatusId = requestDetailJSON.getJSONObject("status").getLong("id");
                        }
                        // For maintenance forms, a non-admin user under restricted request access
                        // loses the template's default site when it is not among the sites that
                        // user may see. The form then never preselects a site outside the user's
                        // scope.
                        if( ("maintenance".equals(forParam))) {
                        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST", userId)) {
			                 	if(requestDetailJSON.has("site")){
				                     Long templateSiteId = requestDetailJSON.getJSONObject("site").getLong("id");
				                     Vector<?> sites = ServiceDeskUtil.getInstance().getSites(userId, null, false);
				                     if(!sites.contains(templateSiteId)) {
				                     	requestDetailJSON.remove("site");
				                     }
				                 }
							}
                        }

                    }
                }
            }
        }
        // On an MSP license, the response goes through handleTemplateResponseForMSP, which does
        // nothing in this class.
        if (ServiceDeskUtil.isMSPLicense()) {
            handleTemplateResponseForMSP(responseObj);
        }
        logger.log(Level.INFO, "RequestAPI::getRequestDetails :InputArr {0}", inputArr);
        if (inputArr != null) {
            for (int i = 0; i < inputArr.length(); i++) {
                String key = inputArr.get(i).toString();
                // Each include runs in its own try, so a failing include is printed and skipped
                // while the rest still fill the response.
                try {
                	if ("metainfo".equals(key) && templateJSON.has("id")) {
                    	 apiRequest = SDPAPIUtil.invokeAPICall("request", null, EntityOperation.GET, templateInput, null, "metainfo", Boolean.TRUE, userId, false, null);
                         JSONObject data = (JSONObject) apiRequest.er.getData();
                         if (data.has("fields")) {
                             responseObj.put("metainfo", data.get("fields"));
                         }
                    } else if ("_links".equals(key)) {
                        JSONArray requestLinks = LinksAPIUtil.getInstance().getRequestLinksDetails(userId);
                        responseObj.put("_links", requestLinks);
                    } else if ("priority_matrices".equals(key)) {
                        navInfo = APIFrameworkUtil.getNavigationInfo("/priority_matrices");
                        JSONObject listInfo = new JSONObject();
                        int start_index = 1;
                        JSONArray priorityJsonArr = new JSONArray();
                        Boolean hasMore = false;
                        // Pages of 100 rows are fetched with start_index 1, 101, 201 and so on
                        // until has_more_rows is false, and all pages are merged into one array.
                        do {
                            listInfo.put("list_info", new JSONObject().put("row_count", 100).put("start_index", start_index));
                            APIRequest priorityMatrixJSONReq = SDPAPIUtil.invokeAPICall("priority_matrix", null, EntityOperation.GET, listInfo, navInfo, null, Boolean.TRUE, userId, false, null);
                            JSONObject priorityJSON = priorityMatrixJSONReq.result.getResultJSON(EntityOperation.GET);
                            hasMore = priorityJSON.optJSONObject("list_info").optBoolean("has_more_rows");
                            start_index = start_index + 100;
                            if (priorityJSON.has("priority_matrices")) {
                                priorityJsonArr.putAll(priorityJSON.getJSONArray("priority_matrices"));
                            }
                        } while (hasMore);
                        responseObj.put("priority_matrices", priorityJsonArr);
                    } else if ("csi_model".equals(key)) {
                        APIRequest csiJSONReq = SDPAPIUtil.invokeAPICall("category", null, EntityOperation.GET, null, null, "get_csi_model", Boolean.TRUE, userId, false, null);
                        JSONObject csiJSON = csiJSONReq.result.getResultJSON(EntityOperation.GET);
                        if (csiJSON.has("csi_model")) {
                            responseObj.put("csi_model", csiJSON.getJSONObject("csi_model"));
                        }
                    } else if ("get_connected_nodes".equals(key) && lifeCycleId != null) {
                        JSONObject rlcInput = new JSONObject();
                        rlcInput.put("node_entity_id", "0");
                        JSONObject moduleJson = new JSONObject();
                        moduleJson.put("name", "request");
                        rlcInput.put("module", moduleJson);
                        String reqPath = "request_lifecycles/" + lifeCycleId + "/get_connected_nodes";
                        APIRequest rlcJSONReq = SDPAPIUtil.invokeConvenienceOperation("request_lifecycle", lifeCycleId, reqPath, EntityOperation.GET, rlcInput, userId, "get_connected_nodes", null, false, false, false, false, null,Boolean.FALSE);
                        JSONObject rlcJSON = rlcJSONReq.result.getResultJSON(EntityOperation.GET);
                        if (rlcJSON.has("statuses")) {
                            responseObj.put("get_connected_nodes", rlcJSON.get("statuses"));
                        }
                    } else if ("status_mandatory_fields".equals(key) && lifeCycleId != null) {
                        JSONObject rlcInput = new JSONObject();
                        // templateStatusId stays null when the template request carries no status.
                        rlcInput.put("status_id", templateStatusId);
                        rlcInput.put("template_id", templateId);
                        APIRequest rlcJSONReq = SDPAPIUtil.invokeAPICall("request", null, EntityOperation.GET, rlcInput, null, "status_mandatory_fields", Boolean.TRUE, userId, false, null);
                        JSONObject rlcJSON = rlcJSONReq.result.getResultJSON(EntityOperation.GET);
                        if (rlcJSON.has("status_mandatory_fields")) {
                            responseObj.put("status_mandatory_fields", rlcJSON.getJSONObject("status_mandatory_fields"));
                        }
                    } else if ("self_service_portal".equals(key)) {
                         HashMap parent = new HashMap();
                        parent.put("entity", "self_service_portal_settings");
                        LinkedList inputLinkedList = new LinkedList();
                        inputLinkedList.add(parent);
                        JSONObject output = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("GET_ALL", inputLinkedList, null);
                        if(output.has("self_service_portal_settings")){
                            JSONArray portalArray = output.getJSONArray("self_service_portal_settings");
                          // Only the first settings entry is returned, as an object rather than an
                          // array.
                          responseObj.put("self_service_portal",portalArray.get(0));
                        }
                    }else if ("status".equals(key)) {
                    	if("maintenance".equals(forParam)) {
                          navInfo = APIFrameworkUtil.getNavigationInfo("/request_maintenances/status");
                    	}
                    	else {
                    		navInfo = APIFrameworkUtil.getNavigationInfo("/requests/status");
                    		}
                          responseObj.put("status", getStatusAllowedValues(navInfo, null, forParam));
                    }
                    else if ("techs_on_leave".equals(key) && ServiceDeskUtil.getInstance().isTechnician()) {
                    	responseObj.put("techs_on_leave", getTechniciansOnLeave());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Added to every response that gets this far, whether or not a template was given.
        responseObj.put("current_time", System.currentTimeMillis());
        return responseObj;
    }

    
    /**
     * Returns an object keyed by each technician on leave, turned into a string, with the value
     * "leave". The object is empty when the status holds no techOnLeave entries.
     */
    public JSONObject getTechniciansOnLeave() throws Exception {
    	JSONObject techStatus = TechnicianAvailabilityUtil.getInstance().getAllTechnicianStatus();
    	ArrayList getTechOnLeave = new ArrayList();
    	if(techStatus.opt("techOnLeave") != null) {
    		getTechOnLeave = (ArrayList) ((JSONArray)techStatus.opt("techOnLeave")).toList();
    	}
    	JSONObject techs_on_leave = new JSONObject();
		if (getTechOnLeave != null && getTechOnLeave.size() > 0) {
			for (Object tech : getTechOnLeave) {
				techs_on_leave.put(tech.toString(), "leave");
			}
		}
		return techs_on_leave;
    }

    
    /**
     * Collects allowed status values across all pages of 100 (start_index 1, 101, ...), keeping
     * page order. The "for" key is sent only for request_bulk_edit; other forParam values send no
     * "for". transientMap is passed through as given.
     */
    public JSONArray getStatusAllowedValues(NavigationInfo navInfo, HashMap transientMap, String forParam) throws Exception {
        JSONObject input = new JSONObject();
        JSONObject listInfo = new JSONObject();
        listInfo.put("row_count", 100);
        input.put("list_info", listInfo);

        if("request_bulk_edit".equals(forParam)) {
        	input.put("for", "request_bulk_edit");
        }
        
        JSONArray allowedValues = new JSONArray();
        int startIndex = 1;
        boolean hasMoreRows = false;
        do {
            listInfo.put("start_index", startIndex);
            APIRequest statusAllowedValuesRequest = SDPAPIUtil.invokeListAPICall("status", input, navInfo, null, null, null, Boolean.TRUE, Boolean.TRUE, "allowed_values", null, transientMap, Boolean.TRUE);
            JSONObject resultJSON = statusAllowedValuesRequest.result.getResultJSON(EntityOperation.GET);
            hasMoreRows = resultJSON.optJSONObject("list_info").optBoolean("has_more_rows");
            startIndex = startIndex + 100;
            JSONObject statusAllowedValuesJSON = ((AllowedValues)statusAllowedValuesRequest.result.er).getAllowedValuesAsJSON();
            if (statusAllowedValuesJSON.has("status")) {
                JSONArray status = statusAllowedValuesJSON.getJSONArray("status");
                status.forEach(obj -> allowedValues.put(obj));
            }
        } while (hasMoreRows);
        return allowedValues;
    }

    /**
     * Does nothing in this class. It is called only under an MSP license, after the template part
     * of the response is built.
     */
    protected void handleTemplateResponseForMSP(JSONObject responseObj) throws Exception {

    }

    
    public boolean getAssignTechIfApprovedValue(Long templateId,Long woID,DataObject woDo)throws Exception{
  		return ServiceCatalogUtil.getInstance().isAssignTechIfApprovedEnabled(templateId, null);
    }

    
    /**
     * Builds a NOT IN criteria on SDUser.USERID against a subquery of PortalTechnicians user ids,
     * so it matches users absent from that subquery. The helpdesk criteria is applied to the
     * subquery.
     */
    public Criteria getCritfrReqstrOnly() throws Exception{
    	
	    	 SelectQuery techQuery = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
			 techQuery.addSelectColumn(Column.getColumn("PortalTechnicians", "USERID"));
			 DerivedColumn column = new DerivedColumn("USERID",techQuery);
			 MDHSettings.getInstance().updateHelpdeskCriteria(techQuery);
			 
			 Criteria reqstrCrit = new Criteria(Column.getColumn("SDUser", "USERID"),column,QueryConstants.NOT_IN);
			 return reqstrCrit;
			
    }

    
    /**
     * Image access through a referenced entity is checked only for certain reference fields, and
     * then passes only if the allowed_values lookup on the parent entity ends with SUCCESS.
     * requester needs the ViewRequests or HelpdeskConfig role. submitted_by needs a technician
     * user type, compared case-insensitively. on_behalf_of needs the on-behalf-of global setting
     * to be "true". technician and template need nothing more. Any other field returns false
     * without a lookup.
     */
    public boolean checkReferEntityImageAccess(APIRequest apiRequest,Long woID) throws Exception {
	   	    String userType=ServiceDeskUtil.getInstance().getUserType();
	   	    String refField = apiRequest.navigationInfo.getGrandParentInfo().getRefField().getName();
	        String isOboEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_BEHALF_OF_USERFIELD", "RequesterFeatures");
	        if(("requester".equals(refField) && (ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("ViewRequests") || ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("HelpdeskConfig")))
	        		|| (("submitted_by".equals(refField)) && "technician".equalsIgnoreCase(userType))
	        		|| ("true".equals(isOboEnabled) && ("on_behalf_of".equals(refField)))
	        		|| "technician".equals(refField)
	        		|| "template".equals(refField)) {
	        	NavigationInfo navInfo = new NavigationInfo(apiRequest.navigationInfo.getGrandParentInfo().getParentEntity(), woID, apiRequest.navigationInfo.getGrandParentInfo().getRefField(), null); 
	        	APIRequest apiRequest1 = SDPAPIUtil.invokeAPICall(apiRequest.navigationInfo.getParentEntity().getName(), apiRequest.navigationInfo.getParentId(), EntityOperation.GET, null, navInfo, "allowed_values", String.valueOf(apiRequest.navigationInfo.getParentId()), Boolean.FALSE, Boolean.FALSE,Boolean.FALSE,null, true,null, false);
	        	if(apiRequest1.result.er.getFinalStatus() == MessageType.SUCCESS){
	        		return true;
	            }
	        } 
         return false;
    }

    
    /**
     * isCatalog true selects the service template form, and false selects the plain request
     * template form.
     */
    public JSONObject getTemplateData(Long templateId, Boolean isCatalog) throws Exception {
    	RequestTemplateForm reqTempForm = !isCatalog ? new RequestTemplateForm() : new ServiceTemplateForm();
		RequestTemplateAPIHandler reqTempHandler = RequestTemplateAPIHandler.getInstance();
		JSONObject requestTemplate=reqTempHandler.getTemplateAPI(reqTempForm, templateId,
				APIContext.getLoggedInUserId(), "getTemplate");
		if (requestTemplate != null && requestTemplate.has("request_templates")) {		 
			JSONObject templateDetails = requestTemplate.optJSONObject("request_templates");
			if (templateDetails != null && templateDetails.has("request")) {
				JSONObject reqDefValues = templateDetails.optJSONObject("request");
				// Inline image links in the default description are rewritten against the template
				// path, so images resolve through that template's allowed-values URL. If
				// request_templates or request is absent, the template is returned without this
				// change.
				if (reqDefValues.has("description")) {
					NavigationInfo modifiedNavInfo = new NavigationInfo(Entity.getByName("request"), null,
							EntityFields.getFieldByName(Entity.getByName("request"), "template"), null);
					String reqPath = SDPAPIUtil.constructPath(modifiedNavInfo, Entity.getByName("template"), null,
							templateId.toString(), "", false);
					JSONObject descContent = reqDefValues.getJSONObject("description");
					descContent.putOpt("content",
							InlineImageUtil.getInstance().convertTemplateToAllowedValuesUrl(descContent.optString("content"), reqPath));
				}
			}
        }
		return requestTemplate;
    }

	/**
	 * Returns null for any config other than Site, Department or Approver, which are matched
	 * case-insensitively. The Approver criteria does not depend on loggedInUserId.
	 */
	public Criteria getRequesterCriteriaForConfig(String config, Long loggedInUserId) throws Exception {
		Criteria requesterCrit = null;
		if("Site".equalsIgnoreCase(config)){
			Long reqSiteId = ServiceDeskUtil.getInstance().getRequesterSite(loggedInUserId);
			// A site id of 0 or -1 is replaced by null before the criteria is built, so those two
			// values and a missing site all give the same SITEID-equals-null condition.
			if(reqSiteId != null && (reqSiteId.equals(0L)||reqSiteId.equals(-1L))){
				reqSiteId = null;
			}
			requesterCrit = new Criteria(Column.getColumn("department_DepartmentDefinition", "SITEID"), reqSiteId,QueryConstants.EQUAL );
		} else if( "Department".equalsIgnoreCase(config)) {
			Long deptId = ServiceDeskUtil.getInstance().getUserDeptID(loggedInUserId);
			requesterCrit = new Criteria(Column.getColumn("department_DepartmentDefinition", "DEPTID"), deptId,QueryConstants.EQUAL );
		} else if ("Approver".equalsIgnoreCase(config)) {
			requesterCrit = new Criteria(Column.getColumn("SRApproverDetails", "APPROVERSTATUS"), Boolean.TRUE,QueryConstants.EQUAL );
		}
		return requesterCrit;
	}

	/**
	 * Rewrites site criteria in place, then rebuilds the search rule from the rewritten list. A
	 * single search_criteria object is wrapped in a one-element array, so the rule always gets an
	 * array.
	 */
	public void modifySiteCriteriaForGroupAllowedValues(APIRequest request, Entity woEntity) throws Exception
	{
		JSONObject listInfo = request.inputData.listInfoObj.getListInfo();
		JSONArray criteriaIndex = new JSONArray();
		if(listInfo.has("search_criteria")) 
		{
			/**
			 * search_criteria check
			 */
			if(listInfo.get("search_criteria") instanceof JSONArray)
			{
				criteriaIndex = (JSONArray) listInfo.get("search_criteria");
			} 
			else if(listInfo.get("search_criteria") instanceof JSONObject)
			{
				criteriaIndex.put((JSONObject) listInfo.get("search_criteria"));
			}
			
			// Only top-level criteria and their direct children are rewritten. Deeper nested
			// children keep their original site values.
			for(int i=0; i<criteriaIndex.length(); i++) 
			{
				JSONObject criteriaObj = criteriaIndex.getJSONObject(i);
				getModifiedRefferedSiteCriteriaObject(request, criteriaObj);
				if(criteriaObj.has("children")) 
				{
					JSONArray searchArray = new JSONArray();
					if(criteriaObj.get("children") instanceof JSONArray) {
						searchArray = (JSONArray) criteriaObj.get("children");
					} 
					else if(criteriaObj.get("children") instanceof JSONObject) 
					{
						searchArray.put((JSONObject) criteriaObj.get("children"));
					}
					for(int m=0; m<searchArray.length(); m++) 
					{
						JSONObject searchObj = searchArray.getJSONObject(m);
						getModifiedRefferedSiteCriteriaObject(request, searchObj);
					}
				}
			}
				
			// A rule is built only when search_criteria is present. Otherwise the existing search
			// rule is left unchanged.
			Rule rule = RuleParser.getRule(criteriaIndex, new EntityRuleValidator(woEntity, null));
			request.inputData.listInfoObj.setSearchRule(rule);
		}
	}

	
	/**
	 * Returns null when the value is null, the text "null", an unknown site name, or a JSON object
	 * without "id".
	 */
	private Long getRefferedSiteIDValue(String field, String value, APIRequest request) throws Exception
	{
		Long refferedSiteID = null;
		// A site name is first turned into its site ID, so the lookup below always receives a
		// numeric value.
		if("site.name".equals(field))
		{
			Long siteID = AssetUtil.getInstance().getSiteId(value);
			value = siteID != null ? siteID.toString() : null;
		}
		if(!"null".equals(value) && value !=null )
		{
			// JSON object values are unpacked only under a request_maintenance parent. Anywhere
			// else the raw text must parse as a long.
			if(JSONUtil.isJSONObjectString(value) && request.navigationInfo.getParentEntity().getName().equals("request_maintenance"))
			{
				JSONObject sitevalues = new JSONObject(value);
				if(!sitevalues.has("id"))
				{
					return refferedSiteID;
				}
				value = sitevalues.getString("id");
			}
			refferedSiteID = AdminOperationalUtil.getInstance().getReferedSiteID(Long.parseLong(value), 4);
		}
		return refferedSiteID;
	}

	
	private void getModifiedRefferedSiteCriteriaObject(APIRequest request, JSONObject criteriaObj) throws Exception
	{
		String field = criteriaObj.opt("field").toString();
		String valueInString = null;
		// Any field containing "site" is handled, including "site.name".
		if(field.indexOf("site") > -1)
		{
			if(criteriaObj.has("value"))
			{
				valueInString= criteriaObj.opt("value").toString();
				if(valueInString == null || "null".equals(valueInString))
				{
					criteriaObj.put("value", JSONObject.NULL);
				}
				else
				{
					Long refferedSiteID = getRefferedSiteIDValue(field, valueInString, request);
					if(refferedSiteID != null)
					{
						criteriaObj.put("value", refferedSiteID);
					}
					else
					{
						criteriaObj.put("value", JSONObject.NULL);
					}
				}
			}
			else if(criteriaObj.has("values"))
			{
				if(JSONObject.NULL.equals(criteriaObj.opt("values")))
				{
					criteriaObj.put("value", JSONObject.NULL);
				}
				else
				{
					// A non-null "values" must be a JSON array here.
					JSONArray value = (JSONArray) criteriaObj.opt("values");
					JSONArray newValueArr = new JSONArray();
					for(int l=0; l < value.length(); l++) {
						// A JSON null element becomes the text "null", so it stays null in the
						// output.
						valueInString = value.optString(l);
						if(valueInString == null || "null".equals(valueInString))
						{
							newValueArr.put(JSONObject.NULL);
						}
						else
						{
							Long refferedSiteID = getRefferedSiteIDValue(field, valueInString, request);
							if(refferedSiteID != null)
							{
								newValueArr.put(refferedSiteID);
							}
							else
							{
								newValueArr.put(JSONObject.NULL);
							}
						}
					}
					criteriaObj.put("values", newValueArr);
				}
			}
			// The field is renamed only after its values have been resolved, because the name
			// lookup above depends on "site.name".
			criteriaObj.put("field", "site");
		}
	}

	
	protected void addMSPHistoryForNotification(DataObject columnsDO, Row currentHistoryRow) throws Exception
	{
	  
	}

	
	/**
	 * Returns an empty object when the work order has no owner or the query fails. Errors are
	 * printed, not thrown.
	 */
	public JSONObject getTechnicianDetails(Long workorderID)
	{
		JSONObject responseObject = new JSONObject();
		try {
			SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
			String[] to = {"OWNERID"};
			String[] from = {"USER_ID"};
			Join userJoin = new Join("WorkOrderStates", "AaaUser", to, from, 1);
			selectQuery.addJoin(userJoin);
			Criteria crit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), workorderID, 0);
			selectQuery.setCriteria(crit);
		
			selectQuery.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
			selectQuery.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
			selectQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			selectQuery.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
			
			DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
			
			if(dataObject.containsTable("AaaUser"))
			{
				Row userRow = dataObject.getFirstRow("AaaUser");
				
				if (userRow != null) 
				{
					Long userID = (Long)userRow.get("USER_ID");
					String firstName = (String)userRow.get("FIRST_NAME");
					responseObject.put("id", userID);
					responseObject.put("name", firstName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return responseObject;
	}
	}
