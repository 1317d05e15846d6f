package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil {
	
    private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());
    
    public static final List<String> DATE_FIELDS = Arrays.asList(new String[]{"created_time", "completed_time", "resolved_time", "due_by_time", "first_response_due_by_time", "last_updated_time", "responded_time"});
 
    
   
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
        String[] roles = (String[])typeSpecificRoles.toArray(new String[0]);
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
}
