package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.mailutils.RequestMailUtil;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.setup.util.CSIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers that shape and validate WorkOrder beans for the v3 request API.
 */
public class WorkOrderAPIUtil {
     
	 private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());

	 /**
	  * Adds display_value strings to the bean's duration fields. Removes time fields that are
	  * unset or that do not apply to the current status.
	  */
	 public void handleDateTimeValues(WorkOrder woBean) throws Exception{
	    Long statusID = (Long) woBean.getStatusID();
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
}
