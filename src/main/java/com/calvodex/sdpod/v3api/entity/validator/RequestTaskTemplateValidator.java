/*
 * Validates task templates attached to request templates and rewrites their request_properties so
 * that only fields, UDFs and resources the template allows remain. validate resolves the template
 * id, rejects disallowed updates, inactive templates and catalog templates whose module is off,
 * then filters request_properties before delegating to the parent validator. Each filtering helper
 * accepts an entry by "id" or by a "name" that embeds the id after a fixed-length prefix, drops
 * unknown and repeated ids, and emits fresh beans that carry only the id. Entries with neither key
 * are dropped.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestTaskTemplateValidator extends TaskTemplateValidator {
	private static final Logger LOGGER = Logger.getLogger(TaskTemplateAssociationValidator.class.getName());

	public RequestTaskTemplateValidator(Entity entity) {
		super(entity);
	}
	
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		LOGGER.log(Level.INFO, "Inside TaskTemplateAssociationValidator validateAndPreProcess before validation");

		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		// Under navigation the template id is the URL parent; otherwise it is read from the bean's
		// own request_template child.
		Long requestTemplateId = (navigationInfo == null ? currentBean.getEntityBeanObject("request_template").getId() : navigationInfo.getParentId());

		// On an update made through navigation, any tracked key whose name does not contain
		// "request_properties" is collected and sent in the 4014 exception. The match is a
		// substring test, so a key with that text inside its name also passes.
		if (apiRequest.navigationInfo != null && apiRequest.operation == EntityOperation.UPDATE) {
			List<String> invalidFields = currentBean.getTrackedJSONKeys().stream().filter(fieldName -> !fieldName.contains("request_properties")).collect(Collectors.toList());
			if (!invalidFields.isEmpty()) {
				throw new SDPAPIException(4014, invalidFields);
			}
		}
		
		// The null test short-circuits, so CheckActiveRequestTemplate is never called with a null
		// id.
		if(requestTemplateId == null || !TemplateTaskReqUtils.getInstance().CheckActiveRequestTemplate(requestTemplateId) ) {
			throw new SDPAPIException(4001);
		}
		
		// Catalog templates are refused only while the service catalog module is disabled;
		// ordinary templates skip this check.
		if(ServiceCatalogUtil.getInstance().isCatalogTemplate(requestTemplateId) && !ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()){
			throw new SDPAPIException(7001);
		}
		
		// optJSONObject yields null when the key is absent or not an object, and
		// validateRequestProperties then returns without touching the bean.
		JSONObject request_properties= currentBean.optJSONObject("request_properties");
		validateRequestProperties(currentBean, requestTemplateId, request_properties);
		
		LOGGER.log(Level.INFO, "Inside TaskTemplateEntityValidator validateAndPreProcess after validation");
		
		// The parent validation runs last, so it sees the already filtered request_properties.
		return super.validate(diff, currentBean, apiRequest);
	}
	
	/**
	 * Each of the three arrays is replaced by its filtered copy only when present. Absent arrays
	 * stay as they were, and the object is written back to the bean.
	 */
	private void validateRequestProperties(EntityBeanObject bean, Long requestTemplateId, JSONObject request_properties) throws Exception{		
		if(request_properties == null) {
			return;
		}					
		JSONArray sys_fields_objarr = request_properties.optJSONArray("system_fields");
		if(sys_fields_objarr != null) {
			sys_fields_objarr = getValidatedSystemFieldsArr(sys_fields_objarr,requestTemplateId);
			request_properties.put("system_fields", sys_fields_objarr);
		}
		JSONArray udf_fields_objarr = request_properties.optJSONArray("request_udf_fields");
		if(udf_fields_objarr != null) {
			udf_fields_objarr = getValidatedUdfFieldsArr(udf_fields_objarr,requestTemplateId);
			request_properties.put("request_udf_fields", udf_fields_objarr);
		}			
		JSONArray resource_objarr = request_properties.optJSONArray("resources");
		if(resource_objarr != null) {
			resource_objarr = getValidatedResourceArr(resource_objarr,requestTemplateId);
			request_properties.put("resources", resource_objarr);				
		}
		bean.put("request_properties",request_properties);
	}

	/**
	 * Overridden with an empty body, so calling fillUdfDefaultValues on this validator fills no
	 * UDF defaults.
	 */
	@Override
	public void fillUdfDefaultValues(EntityBeanObject bean) {
	}
	
	/**
	 * questions_list holds the question ids the template allows for one resource, and
	 * questions_map maps question ids to type strings. A question is kept only when its id is in
	 * both and has not been seen. ques_tmp_arr records kept ids, so the first occurrence of a
	 * repeated id wins. The result holds new beans with just the id.
	 */
	public JSONArray getQuestionsForResource(JSONArray ques_array, ArrayList<Long> questions_list, HashMap<Long,String> questions_map)  throws Exception{
		JSONArray ques_objarr = new JSONArray();
		ArrayList<Long> ques_tmp_arr = new ArrayList<Long>();
		int len = ques_array.length();
		for(int j=0; j < len; j++) {
			JSONObject ques_Obj = ques_array.optJSONObject(j);
			if(ques_Obj.has("id")) {
				String ques_id_str = ques_Obj.optString("id");
				// A non-numeric id makes Long.valueOf throw NumberFormatException, which ends
				// validation.
				Long ques_id =  Long.valueOf(ques_id_str);
		
				if((questions_list.contains(ques_id)) && (questions_map.containsKey(ques_id)) && (ques_tmp_arr.isEmpty() || !ques_tmp_arr.contains(ques_id))) {
					EntityBeanObject ques_ebo = EntityBeanObject.getNewBeanObject(entity);
					ques_ebo.setId(ques_id);					
					ques_tmp_arr.add(ques_id);
					ques_objarr.put(ques_ebo);
				}
			}
			else if(ques_Obj.has("name")){
				
				String name = ques_Obj.optString("name");  						 
				int length = name.length();  
			    // After the prefix is cut, the text before the first '_' is the type and the rest
			    // is the id; for example "check_42" gives type "check" and id 42.
			    String ques_name = name.substring(5,length);	// skip the 5-character prefix before the type
			    int type_index = ques_name.indexOf("_");		//indexof first occurence of '_' after type
			    String field_type = ques_name.substring(0, type_index);
			    String field_id =   ques_name.substring( type_index+1);
				Long ques_id =  Long.valueOf(field_id);
		
				if((questions_list.contains(ques_id)) && (questions_map.containsKey(ques_id)) && (ques_tmp_arr.isEmpty() || !ques_tmp_arr.contains(ques_id))) {
					// The stored type is normalised: "checkbox" becomes "check", and "simple",
					// "select" and "text" are lower-cased in any casing. Any other type is kept
					// unchanged.
					String ques_type = questions_map.get(ques_id);
					
					if("simple".equalsIgnoreCase(ques_type)){//checking if the question type and its corresponding types is matching or not
						ques_type = "simple";
					}
					else if("checkbox".equalsIgnoreCase(ques_type)){
						ques_type = "check";
					}
					else if("select".equalsIgnoreCase(ques_type)){
						ques_type = "select";
					}
					else if("text".equalsIgnoreCase(ques_type)){
						ques_type = "text";
					}
					
					// Questions named this way must also match the type, compared
					// case-sensitively; questions given by id need no type check.
					if(ques_type.equals(field_type)){
						
						EntityBeanObject ques_ebo = EntityBeanObject.getNewBeanObject(entity);
						ques_ebo.setId(ques_id);					
						ques_tmp_arr.add(ques_id);
						ques_objarr.put(ques_ebo);
					}
				}
			}
		}
		return ques_objarr;
	}
	
	/**
	 * The map goes from lower-cased field name to id. An entry given by id must be one of the
	 * map's values, and an entry given by name is looked up lower-cased. With "subject"→7 in the
	 * map, the input [{"id":"7"},{"name":"Subject"}] yields a single bean with id 7, because
	 * tmp_arr keeps only the first.
	 */
	public JSONArray getValidatedSystemFieldsArr(JSONArray input_systemfieldsArr, Long tempalteid ) throws Exception{
		JSONArray new_sys_fields_objarr = new JSONArray();
		HashMap<String,Long> system_fields_map = new HashMap<String,Long>();
		system_fields_map = TemplateTaskReqUtils.getInstance().getSystemFieldsMap(tempalteid);
		ArrayList<Long> tmp_arr = new ArrayList<Long>();
		
		int size = input_systemfieldsArr.length();
		for(int i=0; i < size; i++) {
			JSONObject tmp_jsonObj = input_systemfieldsArr.optJSONObject(i);
			if(tmp_jsonObj.has("id")) {
				String id_str = tmp_jsonObj.optString("id");
				// A non-numeric id throws NumberFormatException here instead of being skipped.
				Long key_value =  Long.valueOf(id_str);
		
				if((system_fields_map.containsValue(key_value)) && (tmp_arr.isEmpty() ||  !tmp_arr.contains(key_value))) {
					EntityBeanObject sys_field_ebo = EntityBeanObject.getNewBeanObject(entity);
					sys_field_ebo.setId(key_value);					
					tmp_arr.add(key_value);
					new_sys_fields_objarr.put(sys_field_ebo);
				}
			}
			else if(tmp_jsonObj.has("name")){
				String name = tmp_jsonObj.optString("name");
				if ((name != null) && system_fields_map.containsKey(name.toLowerCase())) {							
					Long id_value = system_fields_map.get(name.toLowerCase());
					
					if(tmp_arr.isEmpty() ||  !tmp_arr.contains(id_value)) {
						EntityBeanObject sys_field_ebo = EntityBeanObject.getNewBeanObject(entity);
						sys_field_ebo.setId(id_value);					
						tmp_arr.add(id_value);
						new_sys_fields_objarr.put(sys_field_ebo);
					}
				}
			}
		}	
		return new_sys_fields_objarr;
	}
	
	
	/**
	 * The map goes from UDF id to its stored field name. By id, only membership is checked. By
	 * name, the id is the text after the first '_' that follows a 4-character prefix, and the
	 * whole input name must also equal the stored name, ignoring case. For example, a remainder of
	 * "char_15" gives id 15, which is kept only if the map's name for 15 matches.
	 */
	public JSONArray getValidatedUdfFieldsArr(JSONArray input_udffieldsArr, Long tempalteid ) throws Exception{
		JSONArray new_udf_fields_objarr = new JSONArray();
		HashMap<Long,String> udf_fields_map = new HashMap<Long,String>();
		udf_fields_map = TemplateTaskReqUtils.getInstance().getUdfFieldsMap(tempalteid);
		ArrayList<Long> tmp_arr1 = new ArrayList<Long>();
		
		int size = input_udffieldsArr.length();
		for(int i=0; i < size; i++) {
			JSONObject tmp_jsonObj = input_udffieldsArr.optJSONObject(i);
			if(tmp_jsonObj.has("id")) {
				String id_str = tmp_jsonObj.optString("id");
				Long value =  Long.valueOf(id_str);
		
				if((udf_fields_map.containsKey(value)) && (tmp_arr1.isEmpty() ||  !tmp_arr1.contains(value))) {
					EntityBeanObject udf_field_ebo = EntityBeanObject.getNewBeanObject(entity);
					udf_field_ebo.setId(value);					
					tmp_arr1.add(value);
					new_udf_fields_objarr.put(udf_field_ebo);
				}
			}
			else if(tmp_jsonObj.has("name")){
				String name = tmp_jsonObj.optString("name");
												 
				int len = name.length();   
			    String udf_field_name = name.substring(4,len);	// skip the 4-character prefix before the type
			    int type_index = udf_field_name.indexOf("_");		//indexof first occurence of '_' after type
			    udf_field_name.substring(0, type_index);	// fails for names without a type separator
			    String field_id =   udf_field_name.substring( type_index+1);
				
				// A non-numeric remainder after the separator throws NumberFormatException.
				Long value = Long.valueOf(field_id);
										
				if((udf_fields_map.containsKey(value)) && (tmp_arr1.isEmpty() ||  !tmp_arr1.contains(value))) {
					String field_name = udf_fields_map.get(value);
										
					// The comparison uses the full input name, prefix included, not the stripped
					// remainder.
					if(name.equalsIgnoreCase(field_name)) {
						EntityBeanObject udf_field_ebo = EntityBeanObject.getNewBeanObject(entity);
						udf_field_ebo.setId(value);					
						tmp_arr1.add(value);
						new_udf_fields_objarr.put(udf_field_ebo);
					}
				}
			}
		}	
		return new_udf_fields_objarr;
	}
	
	
	/**
	 * resouce_map goes from resource id to the list of question ids the template allows, and
	 * ques_map is a template-independent question id → type map. A resource is emitted only if it
	 * carries a "questions" array, the template lists questions for it, and at least one question
	 * survives getQuestionsForResource.
	 */
	public JSONArray getValidatedResourceArr(JSONArray input_resourceArr, Long tempalteid ) throws Exception{
		JSONArray new_resouce_objarr = new JSONArray();
		HashMap<Long,ArrayList> resouce_map = new HashMap<Long,ArrayList>();
		resouce_map = TemplateTaskReqUtils.getInstance().getResourceMap(tempalteid);
		HashMap<Long,String> ques_map = new HashMap<Long,String>();
		ques_map =  TemplateTaskReqUtils.getInstance().getQuestionsMap();
		
		ArrayList<Long> tmp_arr1 = new ArrayList<Long>();
		
		
		int size = input_resourceArr.length();
		for(int i=0; i < size; i++) {
			JSONObject tmp_jsonObj = input_resourceArr.optJSONObject(i);
			if(tmp_jsonObj.has("id")) {
			String id_str = tmp_jsonObj.optString("id");
			Long value =  Long.valueOf(id_str);
	
			if((resouce_map.containsKey(value)) && (tmp_arr1.isEmpty() ||  !tmp_arr1.contains(value))) {
				JSONArray ques_array = tmp_jsonObj.optJSONArray("questions");				
				ArrayList ques_list = resouce_map.get(value);
			
				if((ques_array != null) && (ques_list != null ) ){
					JSONArray q_array = getQuestionsForResource(ques_array, ques_list, ques_map  );
					
					if((q_array != null) && (q_array.length() > 0) ) {
						EntityBeanObject resouce_ebo = EntityBeanObject.getNewBeanObject(entity);
						resouce_ebo.setId(value);
						resouce_ebo.put("questions", q_array);
						// The id is marked as seen only when the resource is emitted, so a later
						// duplicate with valid questions can still be added.
						tmp_arr1.add(value);
					new_resouce_objarr.put(resouce_ebo);
					}
				}
			}
			}
			else if(tmp_jsonObj.has("name")){
				String name = tmp_jsonObj.optString("name"); 				 
				int len = name.length(); 					
			    // Here the whole remainder after the prefix is the id; for example, a remainder of
			    // "305" gives resource 305.
			    String resource_id = name.substring(4,len);		// skip the 4-character prefix before the id
				Long value = Long.valueOf(resource_id);
										
					if((resouce_map.containsKey(value)) && (tmp_arr1.isEmpty() ||  !tmp_arr1.contains(value))) {
						JSONArray ques_array = tmp_jsonObj.optJSONArray("questions");				
						ArrayList ques_list = resouce_map.get(value);
					
						if((ques_array != null) && (ques_list != null) ) {
							JSONArray q_array = getQuestionsForResource(ques_array, ques_list, ques_map );
							
							if((q_array != null) && (q_array.length() >0) ) {
								EntityBeanObject resouce_ebo = EntityBeanObject.getNewBeanObject(entity);
								resouce_ebo.setId(value);
								resouce_ebo.put("questions", q_array);
								tmp_arr1.add(value);
							new_resouce_objarr.put(resouce_ebo);
							}
						}
					}
				}
		}
		
		return new_resouce_objarr;
	}

}
