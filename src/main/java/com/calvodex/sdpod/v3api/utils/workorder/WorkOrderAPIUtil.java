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

public class WorkOrderAPIUtil {

	private static WorkOrderAPIUtil workOrderAPIUtil		= null;
    
	private static Logger logger= Logger.getLogger(WorkOrderAPIUtil.class.getName());
	
	private static WorkOrderUtil woUtil	= null;
	
	private HdServiceDeskUtil hdSdUtil					= null;
	
	
	protected static ConcurrentHashMap fafrKeys = new ConcurrentHashMap();
	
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
	}
