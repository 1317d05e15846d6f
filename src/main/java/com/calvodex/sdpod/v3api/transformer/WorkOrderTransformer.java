/*
 * Shapes work order beans for API responses, on top of the default entity transformer. For list
 * requests, initListRendering runs once over all result rows and fills the request's
 * WorkOrderTransientObject with project, dependency and timer maps. transformEntityJSON then runs
 * for each bean: it takes a list path or a single-record path depending on whether a ListInfo is
 * given, and reads those maps back to fill association_project, dependency_status and
 * technician_timer. Both methods get the transient object from the request held in APIContext, so
 * the list pass must run first for those fields to be filled. The remaining overrides convert
 * multi-select, cost and mail values between their stored and JSON forms.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.TaskReqUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.TechnicianTimerUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Work order specific transformer. The entity given to the constructor is passed to the parent and
 * used here to look up fields such as deleted_by and to name inline image tokens.
 */
public class WorkOrderTransformer extends DefaultEntityTransformer
{

	private static Logger logger = Logger.getLogger(WorkOrderTransformer.class.getName());

	public WorkOrderTransformer(Entity entity)
	{
		super(entity);
	}

	@Override
	public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) throws Exception
	{
		// The transient object comes from the request held in APIContext rather than from the
		// apiRequest argument. The maps set on it here are read back by transformEntityJSON for
		// each bean of the same request.
		WorkOrderTransientObject woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());

		//get the woid for all result objects
		ArrayList<Long> requestids = new ArrayList<Long>();
		ArrayList<String> requestidsArr = new ArrayList<String>();
		for(Map.Entry<Long, Object[]> entry: resultObj.entrySet())
		{
			Long woid = entry.getKey();
			// Keys equal to 0 are skipped, so such a row gets no project, dependency or timer
			// lookup. Two lists are built because the timer lookup takes string ids while the
			// other lookups take Long ids.
			if(woid != 0)
			{
				requestids.add(woid);
				requestidsArr.add(woid.toString());
			}
		}

		// toArray fills the presized array, e.g. keys 101 and 102 give {"101","102"}.
		String[] stringArr = new String[requestidsArr.size()];
		stringArr = requestidsArr.toArray(stringArr);

		// Each enrichment below runs only when its field name is listed in fields_required. List
		// calls that do not ask for these fields make none of these lookups.
		if(apiRequest.inputData.getListInfo() != null && apiRequest.inputData.getListInfo().getRequiredFields() != null)
		{
			List<String> fieldsReq = apiRequest.inputData.getListInfo().getRequiredFields();

			if(fieldsReq !=null && fieldsReq.contains("association_project"))
			{
				//process the request and get the project_id for all workorders
				HashMap<Long, Long> woprojectmap = WorkOrderAPIUtil.getInstance().getRequestProjectAssociationMap(requestids);
				woTransientObj.setWoProjects(woprojectmap);
			}

			if(fieldsReq !=null && fieldsReq.contains("dependency_status"))
			{
				//get the dependent and parent status of workorders
				HashMap<Long, Boolean> dependencymap = RequestDependencyUtil.getInstance().getDependencyReqDetails(requestids);
				woTransientObj.setRequestDependency(dependencymap);
			}

			if(fieldsReq !=null && fieldsReq.contains("technician_timer"))
			{
				HashMap<String, JSONObject> technicianTimerMap = new HashMap<String, JSONObject>();
				// The result is read as up to three JSON objects keyed by work order id as a
				// string: TECHCOUNT holding a count, plus CURRENTTECH and RENDERICON. Any of the
				// three may be absent, which optJSONObject turns into null.
				JSONObject technicianTimerDetailObj =  TechnicianTimerUtil.getInstance().fetchTechnicianCount(stringArr);

				if(technicianTimerDetailObj!=null){

					JSONObject techCountObj = technicianTimerDetailObj.optJSONObject("TECHCOUNT");
					JSONObject currenttechObj = technicianTimerDetailObj.optJSONObject("CURRENTTECH");
					JSONObject timerDisableObj = technicianTimerDetailObj.optJSONObject("RENDERICON");

					if(techCountObj != null) {

						// Every id in TECHCOUNT gets tech_count, plus my_timer when CURRENTTECH
						// also holds that id and other_timer otherwise. For example, id 101 with
						// count 2 that is also in CURRENTTECH yields {tech_count:2,
						// timer_status:my_timer}. Ids not in TECHCOUNT get no entry here, and
						// transformEntityJSON later reports them as no_timer.
						Iterator iterator = techCountObj.keySet().iterator();
						while (iterator.hasNext()) {

							String woid = (String) iterator.next();
							JSONObject timerObj = new JSONObject();

							if (techCountObj.has(woid)) {

								Integer tech_count = techCountObj.getInt(woid);
								timerObj.put("tech_count", tech_count);

								if (currenttechObj != null && currenttechObj.has(woid)) {
									timerObj.put("timer_status", "my_timer");
								}
								else {
									timerObj.put("timer_status", "other_timer");
								}
							}
							else {
								timerObj.put("timer_status", "no_timer");
							}

							technicianTimerMap.put(woid, timerObj);

						}
					}

					// RENDERICON is read after TECHCOUNT, so its disable_timer entry replaces any
					// entry already built for the same id.
					if(timerDisableObj != null) {

						Iterator iterator = timerDisableObj.keySet().iterator();
						while (iterator.hasNext()) {

							String woid = (String) iterator.next();
							JSONObject timerObj = new JSONObject();

							timerObj.put("timer_status", "disable_timer");
							technicianTimerMap.put(woid,timerObj);
						}
					}

					// The map is stored only when the fetch returned an object. Otherwise
					// transformEntityJSON finds no map and reports no_timer for every bean.
					woTransientObj.setWorklogDetails(technicianTimerMap);
				}
			}
		}
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo,
	                                Map additionalInfo, NavigationInfo navInfo) throws Exception
	{
		// The parent transform runs first, so the bean already holds its standard fields before
		// they are adjusted or removed below.
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		APIRequest apiRequest = APIContext.getAPIRequest();
		WorkOrder woBean = (WorkOrder)entityJson;
		String userType = HdServiceDeskUtil.getInstance().getUserType(APIContext.getAPIRequest().userId);
		Long workorderid = entityJson.getId();

		// The system user in an API call is treated as a technician. This decides task details,
		// VIP removal and field filtering below.
		if(HdServiceDeskUtil.getInstance().isSystemUserInAPI()) {
			userType = "Technician";
		}

		// A ListInfo marks a list call. A null one marks a single-record response, which the
		// UPDATE check below shows can also follow an update.
		if(listInfo != null)
		{
			// Grouped list results skip all of these per-bean adjustments.
			if(listInfo.getGroupByFields() == null)
			{
				handleDateTimeValuesForGetAll(woBean);

				if(woBean.has("udf_fields"))
				{
					processUDFValues(woBean);
				}
				handleCancelRequestedPendingFlag(woBean);
				// To Remove Terminated Technicians In Group Assignee
				WorkOrderValidationUtil.getInstance().validateGroupHolders(woBean);
				WorkOrderValidationUtil.getInstance().validateTemplateFieldsForGetAll(woBean);
				appendEditingStatus(woBean);
				appendNonPartialFieldsRequired(apiRequest, woBean);

				// Trimming to fields_required runs after the steps that add virtual fields, so
				// those fields survive only if the caller asked for them.
				removeFieldsNotRequired(woBean, listInfo);
				WorkOrderValidationUtil.getInstance().removeTrashedLinkedToRequest(woBean);
			}
		}
		else
		{
			WorkOrderTransientObject woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
			boolean skipTransformForInternalGET = false;
			// For updates, the flag comes straight from whether the request is internal. For any
			// other operation it comes from the transient object.
			if(EntityOperation.UPDATE.equals(apiRequest.operation))
			{
				skipTransformForInternalGET = apiRequest.isInternalReq;
			}
			else
			{
				skipTransformForInternalGET = woTransientObj.getSkipTransformForInternalGET();
			}

			// The conversation flag is computed before any fields are removed, since it reads the
			// notification status and notes flag from the bean.
			appendHasConversation(woBean);
			removeFieldsNotAllowedForGet(woBean);
			appendEditingStatus(woBean);
			handleCancelRequestedPendingFlag(woBean);
			appendAttachments(woBean, woTransientObj.getFromApproval());
			appendRecipientDetails(woBean);
			// Template task ids are added for technicians, or for requesters when the template's
			// configuration lets requesters view tasks.
			if("technician".equalsIgnoreCase(userType) || TaskReqUtil.getInstance().getCanRequesterViewTasksConfig(woBean.getTemplateID())) {
				appendTemplateTaskDetails(woBean);
			}

			// An empty deleted_assets array is dropped rather than returned.
			if (woBean.has("deleted_assets") && woBean.getJSONArray("deleted_assets").length() == 0) {
				woBean.remove("deleted_assets");
			}

			WorkOrderValidationUtil.getInstance().validateGroupHolders(woBean);		// To Remove Terminated Technicians In Group Assignee
			// requester_ack_resolution is turned into a boolean. "yes" in any case gives true, and
			// any other non-empty value except the text "null" gives false. An empty or missing
			// value leaves the flag untouched.
			if(woBean.getClosureInfo() !=null) {
					String req_ack_resolution= woBean.getClosureInfo().optString("requester_ack_resolution");
					if(req_ack_resolution!=null && !req_ack_resolution.isEmpty() && !"null".equals(req_ack_resolution)){
						boolean isreqAckresolution = req_ack_resolution.equalsIgnoreCase("yes");
						woBean.setRequester_Ack_Resolution(isreqAckresolution);
					}
			}
			// On single-record responses UDF values are always processed, before
			// removeInvalidFieldsAndTransformBean filters fields by user type.
			processUDFValues(woBean);
			WorkOrderAPIUtil.getInstance().removeInvalidFieldsAndTransformBean(woBean, userType, skipTransformForInternalGET);
		}

		// Trash handling runs on both paths. It may add deletion details, set the unknown-request
		// flag or clear linked_to_request.
		handleTrash(woBean, listInfo);

		// Requesters never receive VIP details, on either list or single-record responses.
		if("requester".equalsIgnoreCase(userType))
		{
			WorkOrderAPIUtil.getInstance().removeVIPInfo(woBean);
		}

		// Append pending clarification count
		if(MultiLevelApprovalUtil.pending_clarification.equals(woBean.getApprovalStatus())) {
			// Only beans awaiting clarification get a count, and it is taken for the approval
			// level that is currently active on the request.
			Long currentLevelId = RequestMLAUtil.getInstance().getCurrentApprovalLevelId(woBean.getWorkOrderID());
			woBean.put("pending_clarification_count", RequestMLAUtil.getInstance().getPendingClarificationCountForLevel(woBean.getWorkOrderID(), currentLevelId));
		}

		if(listInfo != null && listInfo.getRequiredFields() != null )
		{
			List<String> fieldsReq = listInfo.getRequiredFields();
			WorkOrderTransientObject transientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
			// association_project becomes {id: projectId} when the map holds this work order. It
			// is null when the map is missing, empty or lacks the id.
			if(fieldsReq !=null && fieldsReq.contains("association_project"))
			{
				HashMap<Long,Long> woprojectsmap = transientObj.getWoProjects();
				JSONObject projectObj = new JSONObject();
				if(woprojectsmap !=null && !woprojectsmap.isEmpty() )
				{
					Long projectid = woprojectsmap.get(workorderid);
					if(projectid!=null)
					{
						projectObj.put("id",projectid);

					}
					else{
						projectObj = null;
					}
					entityJson.put("association_project", projectObj);
				}
				else
				{
					entityJson.put("association_project", (JSONObject)null);
				}
			}

			// dependency_status defaults to not_in_dependency. A true entry gives
			// dependent_request_pending and a false entry gives parent_request_completed.
			if(fieldsReq !=null && fieldsReq.contains("dependency_status"))
			{
				HashMap<Long, Boolean> requestdependency = transientObj.getRequestDependency();
				String dependency_value = "not_in_dependency";
				if(requestdependency !=null && !requestdependency.isEmpty() )
				{
					Boolean isrequestdependency = requestdependency.get(workorderid);
					if(isrequestdependency!=null)
					{
						if(isrequestdependency.equals(true)) dependency_value = "dependent_request_pending";
						else if(isrequestdependency.equals(false)) dependency_value = "parent_request_completed";
					}
				}

				entityJson.put("dependency_status", dependency_value);
			}

			// Timer map keys are strings, so the Long id is converted before the lookup. Any bean
			// without an entry, or with no map at all, gets {timer_status: no_timer}.
			if(fieldsReq !=null && fieldsReq.contains("technician_timer"))
			{
				HashMap<String, JSONObject> technicianTimerdetails = transientObj.getworklogDetails();
				if(technicianTimerdetails !=null && !technicianTimerdetails.isEmpty() )
				{
					if(technicianTimerdetails.containsKey(workorderid.toString()))
					{
						JSONObject timerObj = technicianTimerdetails.get(workorderid.toString());
						entityJson.put("technician_timer", timerObj);
					}
					else{
						JSONObject timerObj = new JSONObject();
						timerObj.put("timer_status", "no_timer");
						entityJson.put("technician_timer", timerObj);
					}
				}
				else
				{
					JSONObject timerObj = new JSONObject();
					timerObj.put("timer_status", "no_timer");
					entityJson.put("technician_timer", timerObj);
				}
			}

		}
	}

	/**
	 * A conversation exists when a notification status other than NO_REPLY is set, or when the
	 * request has notes. Because && binds tighter than ||, notes alone are enough even when the
	 * status is null.
	 */
	private void appendHasConversation(WorkOrder woBean)
	{
		String notificationStatus = woBean.getNotificationStatus();
		boolean hasConversation = false;
		if(notificationStatus != null && !"NO_REPLY".equals(notificationStatus) || woBean.getHasNotes())
		{
			hasConversation = true;
		}

		woBean.setHasConversation(hasConversation);
	}

	/**
	 * These three fields are removed from single-record responses only; list responses drop fields
	 * through fields_required instead.
	 */
	private void removeFieldsNotAllowedForGet(WorkOrder woBean)
	{
		woBean.remove("short_description");
		woBean.remove("assign_comments");
		woBean.remove("note_comments");
	}

	/**
	 * Runs when the bean carries is_active_request or the list filter is TRASH. is_active starts
	 * false, so a TRASH listing without is_active_request is handled as trashed. Deletion details
	 * come from the trash lookup. When there are none, on an MSP or SCP setup with unapproved
	 * requesters enabled, a requester still in UNAPPROVED status marks the bean as an unknown
	 * request. Active beans lose deleted_by and deleted_on.
	 */
	private void handleTrash(WorkOrder woBean, ListInfo listInfo) throws Exception
	{
		if(woBean.has("is_active_request") || (listInfo != null && listInfo.getFilterName() != null && listInfo.getFilterName().equals("TRASH")))
		{
			boolean is_active = false;

			if(woBean.has("is_active_request"))
			{
				is_active = woBean.getIsActiveRequest();
				woBean.setIsTrashed(!is_active);
			}
			// The unknown-request flag is reset first, so only the unapproved-requester branch
			// below can set it back to true.
			if(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled())
			{
				woBean.setIsUnknownRequest(false);
			}

			if(!is_active)
			{
				// Retrieving the Trash Info only while it is trashed
				HashMap<String, Long> trashMap = WorkOrderAPIUtil.getInstance().getRequestTrashDetailsMap(woBean.getWorkOrderID());

				if(trashMap != null)
				{
					// The raw trash values go through getTransformedValue with the entity's own
					// field definitions, so they take the same shape as the other user and date
					// fields.
					JSONObject deletedBy = (JSONObject)getTransformedValue(EntityFields.getFieldByName(entity, "deleted_by"),trashMap.get("deleted_by"),null);
					JSONObject deletedOn = (JSONObject)getTransformedValue(EntityFields.getFieldByName(entity, "deleted_on"),trashMap.get("deleted_on"),null);
					woBean.setDeletedBy(deletedBy);
					woBean.setDeletedOn(deletedOn);
				}
				else if(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled() && UserAdminUtil.getInstance().checkSDUserStatus(woBean.getRequesterID(),"UNAPPROVED"))
				{
					woBean.setIsUnknownRequest(true);
				}

				if(woBean.has("linked_to_request")) {
					// A trashed request keeps the linked_to_request key but shows JSON null as its
					// value.
					woBean.put("linked_to_request", JSONObject.NULL);
				}
			}
			else
			{
				woBean.remove("deleted_by");
				woBean.remove("deleted_on");
			}
		}
	}

	/**
	 * is_editing_completed is true only when editing_status equals COMPLETED. It is removed again
	 * for non-service requests or when editing is NOT_CONFIGURED, so it appears only where editing
	 * applies.
	 */
	private void appendEditingStatus(WorkOrder woBean){
		if(woBean.has("editing_status")) {

			// adding is_editing_completed as virtual field
			Boolean is_editing_completed = woBean.getEditingStatus().intValue() == WorkOrderAPIUtil.EDITOR_EDITING_STATUS.COMPLETED.val();
			woBean.setIsEditingCompleted(is_editing_completed);

			// not showing 'is_editing_completed' if it is not a service request or editing is not configured
			if(!woBean.getIsServiceRequest() || woBean.getEditingStatus().intValue() == WorkOrderAPIUtil.EDITOR_EDITING_STATUS.NOT_CONFIGURED.val()) {
				woBean.remove("is_editing_completed");
			}
		}
	}

	/**
	 * When the request has attachments, their content URLs get an image token if the caller counts
	 * as non-login. That covers any call coming from approval, or the system user when the
	 * internal transform is not skipped. Requests without attachments lose the attachments key.
	 */
	private void appendAttachments(WorkOrder woBean, boolean fromApproval) throws Exception{

		if(woBean.getHasAttachments()){
			String url = null;
			boolean forNonLogin = false;
			WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
			boolean skipTransformForInternalGET;
			// Same rule as in transformEntityJSON: an internal update skips the transform, and
			// otherwise the transient object decides.
			if(EntityOperation.UPDATE.equals(APIContext.getAPIRequest().operation))
			{
				if(APIContext.getAPIRequest().isInternalReq)
				{
					skipTransformForInternalGET = true;
				}
				else
				{
					skipTransformForInternalGET = woTransObj.getSkipTransformForInternalGET();
				}
			}
			else
			{
				skipTransformForInternalGET = woTransObj.getSkipTransformForInternalGET();
			}

			if((fromApproval && ServiceDeskUtil.getInstance().getUserIdFromAPIContext() == null) || (ServiceDeskUtil.getInstance().getSystemUser().equals(APIContext.getLoggedInUserId()) && !skipTransformForInternalGET))
			{
				forNonLogin = true;
			}
			else if(fromApproval && ServiceDeskUtil.getInstance().getUserIdFromAPIContext() != null){
				forNonLogin = true;
			}


			if(forNonLogin)
			{
				JSONArray eobAttachmentObj  = changeToEntityBeanObjForNonLogin(woBean.getId(), woBean.getAttachments());
				// the attachment URLs carry an access key, so only the count is logged
				logger.log(Level.FINE, "Request Attachment count {0}",eobAttachmentObj.length());
				woBean.setAttachments(eobAttachmentObj);
			}
		}
		else {
			woBean.remove("attachments");
		}
	}

	private JSONArray changeToEntityBeanObjForNonLogin(Long workOrderID, JSONArray resFileInfoJson) throws Exception{

		JSONArray eobAttachmentObj = new JSONArray();

		// One token is created per work order and shared by all of its attachments, with an expiry
		// chosen for this entity's name.
		String token = InlineImageUtil.getInstance().getImageToken(this.entity.getName(), workOrderID, null, InlineImageUtil.getExpiryTimeForImage(this.entity.getName()));

		for(int i = 0; i < resFileInfoJson.length(); i++) {

			JSONObject attachmentObj = (JSONObject) resFileInfoJson.get(i);
			String finalNonLoginUrl = attachmentObj.getString("content_url");
			// The token is appended as a key query parameter, so a content_url U becomes U?key=T.
			// The attachment JSON is changed in place before being wrapped as an attachment bean.
			finalNonLoginUrl = finalNonLoginUrl+"?key="+ token;
			attachmentObj.put("content_url", finalNonLoginUrl);

			EntityBeanObject attachmentEBObj = EntityBeanObject.getNewBeanObject(Entity.getByName("attachment"), attachmentObj);
			eobAttachmentObj.put(attachmentEBObj);
		}

		return eobAttachmentObj;
	}

	private void appendRecipientDetails(WorkOrder woBean) throws Exception
	{
		// Each of the TO, CC and BCC lists is set only when the lookup returned that key. A null
		// map leaves the bean unchanged.
		HashMap<String, JSONArray> recipientMap = WorkOrderAPIUtil.getInstance().getRecipientDetails(woBean.getWorkOrderID());

		if(recipientMap != null){
			if(recipientMap.containsKey("TOADDRESS"))
			{
				woBean.setEmailTO(recipientMap.get("TOADDRESS"));
			}

			if(recipientMap.containsKey("CCADDRESS"))
			{
				woBean.setEmailCC(recipientMap.get("CCADDRESS"));
			}

			if(recipientMap.containsKey("BCCADDRESS"))
			{
				woBean.setEmailBCC(recipientMap.get("BCCADDRESS"));
			}
		}
	}

	/**
	 * Reads the WO_Template_Tasks rows that match both this work order and its template. Their
	 * TEMPLATE_TASKID values are set as a list of {id} objects. With no rows, an empty list is
	 * still set.
	 */
	private void appendTemplateTaskDetails(WorkOrder woBean) throws Exception
	{

		//  code used to fetch template tasks detail
		JSONArray taskJSONArray = new JSONArray();

		DataObject woTTaskDO = null;
		SelectQuery sql = new SelectQueryImpl(Table.getTable("WO_Template_Tasks"));
		Criteria cr = new Criteria(Column.getColumn("WO_Template_Tasks","WORKORDERID"), woBean.getWorkOrderID(), 0);
		cr=cr.and(new Criteria(Column.getColumn("WO_Template_Tasks","WO_TEMPLATEID"), woBean.getTemplateID(), 0));
		sql.setCriteria(cr);
		sql.addSelectColumn(Column.getColumn("WO_Template_Tasks","*"));

		woTTaskDO = DataAccessUtil.getInstance().get(sql);
		if(woTTaskDO!=null && woTTaskDO.containsTable("WO_Template_Tasks")){

			logger.log(Level.FINE, "Template tasks exists for workorder");

			Iterator iter = woTTaskDO.getRows("WO_Template_Tasks");
			while(iter.hasNext())
			{
				Row wttRow = (Row)iter.next();

				logger.log(Level.FINEST, "wttRow {0}",wttRow);

				if(wttRow!=null) {

					Long taskID = (Long) wttRow.get("TEMPLATE_TASKID");
					JSONObject taskJSON = new JSONObject();
					// Ids are written as strings, e.g. task 42 becomes {id: "42"}.
					taskJSON.put("id", taskID.toString());

					taskJSONArray.put(taskJSON);
				}
			}
		}

		woBean.setRequestTemplateTaskIds(taskJSONArray);
	}

	/**
	 * Walks the view-mode template fields for the caller's user type. A field qualifies when it
	 * starts with udf_, is present in the bean's UDF section and has display type single_line,
	 * multi_line or pick_list. For each qualifying field whose bean value reads as null, the value
	 * is set again with null through setUDFFieldValue.
	 */
	private void processUDFValues(WorkOrder woBean) throws Exception {

		JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(woBean.getTemplateID(), "view", (ServiceDeskUtil.getInstance().getUserTypeFromAPIContext()));

		Iterator<String> templateKeys = templateFields.keys();

		while (templateKeys.hasNext()){

			String field = templateKeys.next();

			if(field.startsWith("udf_") && woBean.getUDFFieldSection() != null && woBean.getUDFFieldSection().has(field)) {

				JSONObject udfObj = templateFields.getJSONObject(field);

				if(("single_line".equals(udfObj.get("display_type").toString())) || ("multi_line".equals(udfObj.get("display_type").toString())) || ("pick_list".equals(udfObj.get("display_type").toString()))){
					if(woBean.getUDFFieldValue(field) == null) {
						woBean.setUDFFieldValue(field, null);
					}
				}
			}
		}
	}

	/**
	 * Removes every top-level key not named in fields_required, except id and keys starting with
	 * linked_to_request, onhold_scheduler or closure_info. Inside udf_fields, each entry is
	 * checked as udf_fields.<name>, e.g. udf_fields.udf_sline_1, and dropped unless listed. An
	 * empty or missing list keeps all fields.
	 */
	private void removeFieldsNotRequired(WorkOrder woBean, ListInfo listInfo) throws Exception
	{
		List<String> requiredFields = listInfo.getRequiredFields();

		if(requiredFields != null && !requiredFields.isEmpty())
		{
			// The keys are copied into a set first, because removing entries from the bean while
			// iterating its own key set would disturb the iteration.
			HashSet keySet = new HashSet<>(woBean.keySet());
			Iterator keysItr = keySet.iterator();
			while(keysItr.hasNext())
			{
				String key = keysItr.next().toString();
				if("id".equals(key) || (key.startsWith("linked_to_request")) || (key.startsWith("onhold_scheduler")) || (key.startsWith("closure_info")))
				{
					continue;
				}

				if(key.startsWith("udf_fields"))
				{
					JSONObject udfJSON = woBean.getJSONObject(key);
					HashSet<String> grpKeySet = new HashSet<>(udfJSON.keySet());
					Iterator<String> grpKeysItr = grpKeySet.iterator();
					while(grpKeysItr.hasNext())
					{
						String fieldKey = grpKeysItr.next();
						String field = key+"."+fieldKey;
						if(!requiredFields.contains(field))
						{
							udfJSON.remove(fieldKey);
						}
					}
				}
				else if(!requiredFields.contains(key))
				{
					woBean.remove(key);
				}
			}
		}
	}

	/**
	 * Multi-select values that are null, JSON null or empty become an empty array. A
	 * semicolon-joined string from the database is split into an array, e.g. "a;b" becomes
	 * ["a","b"], and an existing array goes straight to the parent. Double UDF fields,
	 * service_cost and total_cost are formatted as strings by the global number setting, with null
	 * mapped to JSON null.
	 */
	@Override
	public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception
	{
		String fieldName = field.getName();
		if(field.getFieldType() == FieldType.MULTI_SELECT)
		{
			if(value == null || value.equals(JSONObject.NULL) || value.toString().isEmpty())
			{
				value = new JSONArray();
			}
			else if(value instanceof JSONArray)
			{
				return super.getTransformedValue(field, value, listInfo);
			}
			else if(value instanceof String) //WO UDF (Multiple) values will be sent as String from DB
			{
				String[] valueArr = ((String) value).split(";");
				value = new JSONArray(valueArr);
			}
		}

		// contains matches udf_ anywhere in the field name. Non-Double values are parsed from
		// their string form, e.g. "12.5".
		if(field.getFieldType() == FieldType.DOUBLE && (fieldName.contains("udf_") || "service_cost".equals(fieldName) || "total_cost".equals(fieldName)))
		{
			return value == null ? JSONObject.NULL : CommonUtil.getDoubleAsStringBasedOnGlobalConfig(value instanceof Double ? (Double)value : new Double(value.toString()));
		}

		return super.getTransformedValue(field, value, listInfo);

	}

	/**
	 * Reverses the multi-select read path for dynamic fields. Null, JSON null or blank input
	 * stores null, and an array is deduplicated and joined with semicolons. All other input,
	 * including non-array values of such fields, goes to FieldTypes.valueOf.
	 */
	public Object getValueToStore(Field field, Object jsonValue) throws Exception
	{
		if(field.isDynamicField() && field.getFieldType() == FieldType.MULTI_SELECT)
		{
			if(jsonValue == null || jsonValue == JSONObject.NULL || jsonValue.toString().trim().equals(""))
			{
				return null;
			}
			else if(jsonValue instanceof JSONArray)
			{
				return WorkOrderAPIUtil.getInstance().removeDuplicatesAndGetString((JSONArray)jsonValue,";").trim();
			}
		}

		return FieldTypes.valueOf(field, jsonValue);
	}

	/**
	 * A due-by or first-response due-by time of -1 is cleared to null. Time spent gets a
	 * display_value only when the status is not pending, and is cleared for pending statuses.
	 * Response time elapsed gets a display_value when present.
	 */
	public void handleDateTimeValuesForGetAll(WorkOrder woBean) throws Exception {

		Long statusID = woBean.getStatusID();

		if(woBean.getDueByTime()!=null && "-1".equals(woBean.getDueByTime().toString())) {
			woBean.setDueByTime(null);
		}

		if(woBean.getFRDueByTime()!=null && "-1".equals(woBean.getFRDueByTime().toString())) {
			woBean.setFRDueByTime(null);
		}

		if(!HdServiceDeskUtil.getInstance().getIsPending(statusID)) {
			if(woBean.getTimeSpentOnReq()!=null) {
				String display_val = WorkOrderUtil.getDisplayTime(woBean.getTimeSpentOnReq());
				JSONObject time_elapsed = woBean.optJSONObject("time_elapsed");
				time_elapsed.put("display_value", display_val);
			}
		}
		else {
			woBean.setTimeSpentOnReq(null);
		}

		if(woBean.getResponseTimeElapsed()!=null) {
			String display_val = WorkOrderUtil.getDisplayTime(woBean.getResponseTimeElapsed());
			JSONObject time_elapsed = woBean.optJSONObject("response_time_elapsed");
			time_elapsed.put("display_value", display_val);
		}
		else {
			woBean.setResponseTimeElapsed(null);
		}
	}

	/**
	 * Only ever sets the flag to true; a false argument leaves the current value as it is.
	 */
	private void setHasNotes(WorkOrder woBean, boolean isNoteAdded) {
		if(isNoteAdded) {
			woBean.setHasNotes(true);
		}
	}

	/**
	 * The pending flag mirrors is_cancel_requested but is turned off when the status is one of the
	 * completed statuses. This way a cancel request on a closed request is not reported as
	 * pending.
	 */
	private void handleCancelRequestedPendingFlag(WorkOrder woBean) throws Exception {

		woBean.setIsCancelRequestedIsPending(woBean.getIsCancelRequested());

		if(woBean.getIsCancelRequested()) {
			Long statusID = woBean.getStatusID();
			if(StatusUtil.getInstance().getCompletedStatusIDs().contains(statusID)) {
				woBean.setIsCancelRequestedIsPending(false);
			}
		}
	}

	/**
	 * A time_elapsed object gets a display_value computed from its value. A collection string
	 * field holding JSON array text of strings is joined with a comma and a space, e.g. ["a","b"]
	 * gives a, b. A null Boolean becomes false. Any exception is logged and yields an empty string
	 * instead of being thrown.
	 */
	@Override
	public String getTransformedValueForMail(Field field,Object value) throws Exception
	{
		try
		{
			if(field!=null && "time_elapsed".equals(field.getName()) && value!= null && !JSONObject.NULL.equals(value) && value instanceof JSONObject)
			{
				String display_val = WorkOrderUtil.getDisplayTime(((JSONObject)value).getLong("value"));
				((JSONObject)value).put("display_value", display_val);
			}
			else if(field!=null && field.isCollection() && value instanceof String && field.getFieldType() == FieldType.STRING && ((String)value).startsWith("[") && ((String)value).endsWith("]"))
			{
				/*
				 * multi select fields will be received as a string with array of ids, in this case we are converting that string in to a array and if it is string
				 * array then we are appending the strings to show in mail
				 */
				JSONArray valueArr = new JSONArray(value.toString());

				// The first element decides the format. Arrays of non-strings reach the parent as
				// the original text. Empty array text makes get(0) throw, which the catch turns
				// into an empty string.
				Object sample = valueArr.get(0);

				if(sample instanceof String)
				{
					StringBuilder valueStrBuilder = new StringBuilder();
					for(int i=0;i<valueArr.length();i++)
					{
						valueStrBuilder.append((String) valueArr.get(i));
						if( i<valueArr.length()-1 )
						{
							valueStrBuilder.append(", ");
						}
					}
					value = valueStrBuilder.toString();
				}
			}
			else if( field.getFieldType() == FieldType.BOOLEAN && (value==null || JSONObject.NULL.equals(value)))
			{
				return String.valueOf(false);
			}

			return super.getTransformedValueForMail(field, value);
		}
		catch (Exception e)
		{
			WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Exception while transforming value for mail. Msg :" + e.getMessage());
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Scans fields_required for status.in_progress and status.stop_timer, and adds only the flags
	 * that were asked for to the status object.
	 */
	private void appendNonPartialFieldsRequired(APIRequest apiRequest, WorkOrder woBean) throws Exception
	{
		if(apiRequest.inputData.getListInfoJSON() != null &&  apiRequest.inputData.getListInfoJSON().has("fields_required") && apiRequest.inputData.getListInfoJSON().optJSONArray("fields_required") != null){
			JSONArray fieldsRequired = apiRequest.inputData.getListInfoJSON().optJSONArray("fields_required");
			Boolean isInProgressRequired = false;
			Boolean isStopTimerRequired = false;

			for(int i=0; i<fieldsRequired.length(); i++) {
				if(fieldsRequired.get(i).toString().equals("status.in_progress")) {
					isInProgressRequired = true;
				}
				else if(fieldsRequired.get(i).toString().equals("status.stop_timer")) {
					isStopTimerRequired = true;
				}
			}

			if(isInProgressRequired || isStopTimerRequired) {
				appendStatusNonPartialFields(woBean, isInProgressRequired, isStopTimerRequired);
			}
		}
	}

	private void appendStatusNonPartialFields(WorkOrder woBean, Boolean isInProgressRequired, Boolean isStopTimerRequired) throws Exception
	{
		if(woBean.has("status")) {
			JSONObject status = woBean.optJSONObject("status");

			if(status!=null) {
				// optLong yields 0 when the status has no id, and the pending and stop-clock
				// lookups then run with 0.
				Long woStatusId = status.optLong("id");

				if(isInProgressRequired) {
					status.put("in_progress", HdServiceDeskUtil.getInstance().getIsPending(woStatusId));
				}
				if(isStopTimerRequired) {
					status.put("stop_timer", HdServiceDeskUtil.getInstance().getStatusStopClock(woStatusId));
				}
			}
		}
	}
}
