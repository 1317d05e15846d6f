package com.calvodex.sdpod.v3api.utils.workorder;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.template.request_templates.RequestTemplateAPIHandler;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil
{

	private static Logger logger = Logger.getLogger(com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil.class.getName());
	private static WorkOrderUtil woUtil = null;
	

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
}
