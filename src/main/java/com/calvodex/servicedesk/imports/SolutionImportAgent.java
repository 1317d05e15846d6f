/*
 * Import agent for knowledge-base solutions. It trims each cell value before the parent maps it,
 * and checks the caller against a solution role per operation. preProcessDataBeforeImport runs the
 * parent's preprocessing, then fills absent fields from the import wizard's default values and
 * repairs some invalid ones. Afterwards it applies the approval-status rules tied to the
 * SolutionsApprove role, makes a solution public when user groups are mapped, and drops timestamps
 * that lie in the future or are out of order. constructJsonArrayForMultiselectValues turns
 * comma-separated strings into JSON arrays of id or name objects, as used for the collection
 * defaults.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.adventnet.servicedesk.kbase.util.TopicUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class SolutionImportAgent extends DefaultImportAgent {

    public SolutionImportAgent(String module) {
		super(module);
	}
    
	/**
	 * Only these fields take part in the default-value loop; other entity fields are left as the
	 * parent produced them.
	 */
	private static final ArrayList<String> DEFAULT_VALUE_FIELDS_LIST = new ArrayList<String>(Arrays.asList("topic", "owner", "approval_status", "created_by", "created_time", "last_updated_by", "last_updated_time","user_group_mapping","is_public"));
    
    @Override
    public void constructInputJsonFromMappings(JSONObject inputJSON ,String cellValue, Field field, String reqPath) throws Exception {
    	// Trimming happens before the parent builds the input, so spaces around a cell never reach
    	// the field value; a null cell is passed through unchanged.
    	if(cellValue != null) {
    		cellValue=cellValue.trim();
    	} 
        super.constructInputJsonFromMappings(inputJSON, cellValue, field, reqPath);
    }

    @Override
    public Boolean isAuthorizedForEntityOperation(EntityOperation entityOperation, Long parentId, Long entityId, JSONObject inputData) throws Exception {
        // ADD, UPDATE and DELETE map to the create, modify and delete solution roles; any other
        // operation leaves permission null for the role check.
        String permission = null;
        switch (entityOperation) {
            case ADD:
                permission = "CreateSolutions";
                break;
            case UPDATE:
                permission = "ModifySolutions";
                break;
            case DELETE:
                permission = "DeleteSolutions";
                break;
        }
        return ServiceDeskUtil.getInstance().isUserContainsRole(permission);
    }

    @Override
    public JSONObject preProcessDataBeforeImport(String entityName, JSONObject inputData, EntityOperation operation, Long entityID, Properties entityDefaultValueMappings) throws Exception {

        inputData = super.preProcessDataBeforeImport(entityName, inputData, operation, entityID, entityDefaultValueMappings);

        Entity entity = Entity.getByName(entityName);
        List<Field> fields = EntityFields.getFields(entity);
        // One timestamp is taken for the whole call, so every future-time check below compares
        // against the same instant.
        long currentDateTime = System.currentTimeMillis();

        for (Field field : fields) {
            String fieldName = field.getName();
            //Only the fields of DEFAULT_VALUE_FIELDS_LIST that have an import wizard default value are preprocessed.
            if (entityDefaultValueMappings.containsKey(fieldName) && DEFAULT_VALUE_FIELDS_LIST.contains(fieldName)) {
                //if the input data doesnt contain these fields, then mapped from default values from Import wizard.
                if (!inputData.has(fieldName)) {
                    //Single and lookup fields are mapped from Import wizard.
                    if (field.getRefEntity() != null && !field.isCollection()) {
                        // Single-value lookup defaults are stored as numeric id strings and become
                        // {"id": <id>} objects.
                        Long defaultValue = Long.parseLong(entityDefaultValueMappings.getProperty(fieldName));
                        if (defaultValue != null) {
                            // A created_by or last_updated_by default is applied only when that id
                            // passes isTechnicianCheck; otherwise the field stays absent.
                            if ("created_by".equals(fieldName) || "last_updated_by".equals(fieldName)) {
                                if (ServiceDeskUtil.getInstance().isTechnicianCheck(defaultValue)) {
                                    inputData.put(fieldName, new JSONObject().put("id", defaultValue));
                                }
                            } else {
                                inputData.put(fieldName, new JSONObject().put("id", defaultValue));
                            }
                        }
                    } else if (field.isCollection() && ("owner".equals(fieldName) || "user_group_mapping".equals(fieldName))) {
                        String collectionDefaultValue = entityDefaultValueMappings.getProperty(fieldName);
                        // Collection defaults are comma-separated ids, so passing true builds
                        // {"id": ...} entries; for example "4, 9" gives [{"id":"4"},{"id":"9"}].
                        JSONArray multiselectArray = constructJsonArrayForMultiselectValues(collectionDefaultValue,true);
                        inputData.put(fieldName, multiselectArray);
                    } else if ("last_updated_time".equals(fieldName) || "created_time".equals(fieldName)) {
                        long defaultDateValue = Long.parseLong(entityDefaultValueMappings.getProperty(fieldName));
                        // A default time later than now is not applied, so the field stays absent.
                        if (defaultDateValue <= currentDateTime) { //only if the default mapping is not a future time, it will be mapped. else input original data.
                            inputData.put(fieldName, new JSONObject().put("value", defaultDateValue));
                        }
                    } else {
                        // Remaining listed fields that are neither lookups nor collections get the
                        // default as a string value.
                        inputData.put(fieldName, String.valueOf(entityDefaultValueMappings.getProperty(fieldName)));
                    }
                } else {
                    //If the value is not valid then import wizard value is mapped.
                    if("is_public".equals(fieldName)){
                    	// Yes or No is accepted in any case and becomes "true" or "false"; for
                    	// example " yes " gives "true". Blank or other text is replaced by the
                    	// wizard's default string.
                    	String isPublic = inputData.getString("is_public").trim();
                    	if("".equals(isPublic) || !("Yes".equalsIgnoreCase(isPublic) || "No".equalsIgnoreCase(isPublic))){
                    		isPublic =entityDefaultValueMappings.getProperty(fieldName);
                    	}else{
                    		isPublic = "Yes".equalsIgnoreCase(isPublic) ? "true" : "false";
                    	}
                        inputData.put(fieldName, isPublic);
                    }else if("created_time".equals(fieldName) || "last_updated_time".equals(fieldName)){
                    	// A CSV time is swapped for the default only when the CSV time is in the
                    	// future and the default is not; otherwise the future value is removed
                    	// further down.
                    	long mappedTimeValue = inputData.getJSONObject(fieldName).getLong("value");
                    	long defaultDateValue = Long.parseLong(entityDefaultValueMappings.getProperty(fieldName));
                    	if(mappedTimeValue > currentDateTime && defaultDateValue <= currentDateTime){//if the csv has future time, and default value is current or old time mapped from Import wizard.
                    		inputData.put(fieldName, new JSONObject().put("value", defaultDateValue));
                    	}
                    } else if ("topic".equals(fieldName)) {
                        // A topic that is in the trash is replaced by the wizard's default topic
                        // id.
                        Long topicID = (Long) inputData.getJSONObject(fieldName).getLong("id");
                        long defaultTopicID =  Long.parseLong(entityDefaultValueMappings.getProperty(fieldName));
                        Boolean isDeleted = TopicUtil.getInstance().isTrashedTopic(topicID);
                        if (isDeleted) {
                            inputData.put(fieldName, new JSONObject().put("id", defaultTopicID));
                        }
                    }
                }
            }
        }

        // An Approved or Rejected status from a user without SolutionsApprove falls back to the
        // default status; if the default is Approved, Expired or Rejected, the field is dropped
        // instead.
        if (inputData.has("approval_status")) {
            Long approvalStatusId = inputData.getJSONObject("approval_status").getLong("id");
            String approvalStatusName = SolutionDetailsUtil.getInstance().getSolutionStatusName(approvalStatusId);
            Long defaultApprovalStatusId = Long.parseLong(entityDefaultValueMappings.getProperty("approval_status"));
            String defaultApprovalStatusName = SolutionDetailsUtil.getInstance().getSolutionStatusName(defaultApprovalStatusId);
            if("Approved".equals(approvalStatusName) || "Rejected".equals(approvalStatusName)){
            	if(!ServiceDeskUtil.getInstance().isUserContainsRole("SolutionsApprove")){
            		if("Approved".equals(defaultApprovalStatusName) || "Expired".equals(defaultApprovalStatusName) || "Rejected".equals(defaultApprovalStatusName) ){
            			inputData.remove("approval_status");
            		}else{
            			inputData.put("approval_status", new JSONObject().put("id", defaultApprovalStatusId));
            		}
            	}
            }else if("Expired".equals(approvalStatusName)){
            	// An Expired input is always dropped. The default is applied in its place when it
            	// is Approved or Rejected and the user holds SolutionsApprove, or when it is not
            	// Expired at all.
            	inputData.remove("approval_status");
            	if("Approved".equals(defaultApprovalStatusName) || "Rejected".equals(defaultApprovalStatusName)){
            		if(ServiceDeskUtil.getInstance().isUserContainsRole("SolutionsApprove")){
            			inputData.put("approval_status", new JSONObject().put("id", defaultApprovalStatusId));  
            		}
            	}else if(!"Expired".equals(defaultApprovalStatusName)){
            		inputData.put("approval_status", new JSONObject().put("id", defaultApprovalStatusId));
            	}
            }
        }
        //If user groups are mapped, the solution is made public.
        if(inputData.has("user_group_mapping") && inputData.getJSONArray("user_group_mapping").length() > 0){ 
            // A non-empty user_group_mapping forces is_public to the boolean true, overriding any
            // mapped Yes or No.
            inputData.put("is_public", true);
        }
        //Remove created and last updated time if they are future time
        if(inputData.has("created_time")){
        	long mappedTimeValue = inputData.getJSONObject("created_time").getLong("value");
        	if(mappedTimeValue > currentDateTime){
        		//If the mapped value is future time we do not consider that information and removing the json value from entry.
        		inputData.remove("created_time");
        	}
        }
        
        if(inputData.has("last_updated_time")){
        	long mappedTimeValue = inputData.getJSONObject("last_updated_time").getLong("value");
        	if(mappedTimeValue > currentDateTime){
        		//If the mapped value is future time we do not consider that information and removing the json value from entry.
        		inputData.remove("last_updated_time");
        	}
        }
        
        // Example: with created 1000 and last updated 900, a default last-updated time of 1200
        // replaces the mapped value, while a default of 800, or no default (read as 0), removes
        // it.
        if(inputData.has("created_time") && inputData.has("last_updated_time")){
        	long createdTime = inputData.getJSONObject("created_time").getLong("value");
        	long lastUpdatedTime = inputData.getJSONObject("last_updated_time").getLong("value");
        	if(lastUpdatedTime < createdTime){
        		long lastUpdatedTimeDefaultValue = entityDefaultValueMappings.containsKey("last_updated_time") ? Long.parseLong(entityDefaultValueMappings.getProperty("last_updated_time")) : 0;
	        	if(lastUpdatedTimeDefaultValue == 0 || lastUpdatedTimeDefaultValue < createdTime){
	        		//If the mapped lastupdatedtime value is less than the created time and there is no usable default value, the mapped value is dropped.
	        		inputData.remove("last_updated_time");
	        	}else{
	        		//If the default last updated time is not before the createdtime we take the default last updated time.
	        		inputData.put("last_updated_time", new JSONObject().put("value", lastUpdatedTimeDefaultValue));
	        	}
        	}
        }
        
        // With no created time left, a last-updated time earlier than now is removed; together
        // with the future-time removal above, only a value equal to currentDateTime is kept.
        if(!inputData.has("created_time") && inputData.has("last_updated_time")){
        	long lastUpdatedTime = inputData.getJSONObject("last_updated_time").getLong("value");
        	if(lastUpdatedTime < currentDateTime){
        		inputData.remove("last_updated_time");
        	}
        }
        
        return inputData;
    }

    public String getMappingUrl() {

        return "/import/SolutionMapFields.jsp";
    }

    /**
     * Pieces are split on commas and trimmed, and blank pieces are skipped; a string with no comma
     * becomes one entry holding its trimmed text.
     */
    public JSONArray constructJsonArrayForMultiselectValues(String fieldsString, Boolean isDefaultValues)
    {
        // Wizard defaults carry ids, while other callers pass names, so the object key follows the
        // flag.
        String key = isDefaultValues ? "id" : "name";
        JSONArray fieldsResultArray = new JSONArray();
        if(fieldsString.contains(","))
        {
            String[] fieldsArray = fieldsString.split(",");
            for(String valueName : fieldsArray)
            {
               valueName =  valueName.trim();
                if(valueName != null && !"".equals(valueName))
                {
                	 JSONObject fieldNameObject = new JSONObject();
                     fieldNameObject.put(key, valueName);
                     fieldsResultArray.put(fieldNameObject);
                }
               
            }
        }
        else
        {
        	if(fieldsString.trim() != null)
            {
                JSONObject fieldNameObject = new JSONObject();
                fieldNameObject.put(key, fieldsString.trim());
                fieldsResultArray.put(fieldNameObject);
            }
        }
        return fieldsResultArray;
    }
}
