package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.TransitionBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.lifecycle.LifeCycleInstanceData;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleUtil;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.RequestLifeCycleUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil {
	
	private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());

	
	private HdServiceDeskUtil hdSdUtil =	null;
	
	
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
	 protected static ConcurrentHashMap fafrKeys =		new ConcurrentHashMap();
	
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
	
	
	
	
}
