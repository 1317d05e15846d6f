/*
 * Validates attaching a task template to a request, project or milestone template, and filters the
 * request properties sent with a request-template task. For request_task_template, validate checks
 * that the request template is active and that a catalog template has its module enabled. It then
 * shrinks each list in request_properties to entries the template knows before the base validation
 * runs. For a top-level add, doFieldValidation checks that the task template's entity fits the
 * association and blocks duplicate project or milestone mappings. The filter methods match each
 * entry by id or by a parsed name, drop unknown entries and keep duplicates once.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TaskTemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskTemplateAssociationValidator extends DefaultEntityValidator {
	
	public TaskTemplateAssociationValidator (Entity entity) {
		super(entity);
	}
	
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		if(entity.getName().equals("request_task_template")) { 
		        // Without navigation info the request template id is read from the bean's
		        // request_template object; otherwise it is the navigation parent id.
		        Long requestTemplateId = navigationInfo == null ? currentBean.getEntityBeanObject("request_template").getId() : navigationInfo.getParentId();
                // A null id or an inactive template fails before the catalog check.
                if (requestTemplateId == null || !TemplateTaskReqUtils.getInstance().CheckActiveRequestTemplate(requestTemplateId)) {
                    throw new SDPAPIException(4001);
                }
                if(ServiceCatalogUtil.getInstance().isCatalogTemplate(requestTemplateId) && !ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
                    throw new SDPAPIException(7001);
                }
                // Filtering runs before super.validate, so the base validation sees the filtered
                // request_properties.
                validateRequestProperties(currentBean, requestTemplateId,currentBean.optJSONObject("request_properties"));
		}
		return super.validate(diff,currentBean,apiRequest);
	}
	
	@Override
	public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
		// The task-template checks below apply only to an add that arrives with no navigation
		// info.
		if(apiRequest.operation.equals(EntityOperation.ADD) && apiRequest.navigationInfo == null) {
            // Only an explicit JSON null for task_template is caught here, and the error names
            // that field.
            if(JSONObject.NULL.equals(currentBean.opt("task_template"))) {
                throw new SDPAPIException(4012, "task_template");
            }
			Long taskTemplateId =  currentBean.getEntityBeanObject("task_template").getId();
			TaskTemplateBean taskTemplateBean = (TaskTemplateBean) SDPAPIUtil.getEntityBeanObject("task_template", taskTemplateId);
			
			String associationEntity = getAssociationEntity(currentBean);
			// The template fits when its entity is general, equals the association entity, or is
			// project while the association is milestone. Example: a project task template sent
			// with milestone_template gives association entity milestone and passes, while a
			// request task template sent with project_template fails.
			if( !taskTemplateBean.getEntity().equals("general") && 
				  !taskTemplateBean.getEntity().equals(associationEntity) &&
				  !(("milestone").equals(associationEntity) && taskTemplateBean.getEntity().equals("project")) ) { 
				throw new SDPAPIException(4001, "task_template");
			}
			
			if(entity.getName().equals("project_task_template")) {
				// Supplying both a project template and a milestone template is rejected.
				if(currentBean.has("project_template") && currentBean.has("milestone_template")) {
					throw new SDPAPIException(4001);
				}
				
				// For a project template, a duplicate is an existing row with the same project
				// template and task template and no milestone template. The same task template can
				// therefore still sit under one of that project's milestones.
				if(currentBean.has("project_template")) {
					Criteria criteria = new Criteria(Column.getColumn("ProjectTaskTemplate", "PROJECTTEMPLATEID"), currentBean.getEntityBeanObject("project_template").getId(), 0);
					criteria = criteria.and(new Criteria(Column.getColumn("ProjectTaskTemplate", "TEMPLATEID"), taskTemplateId, 0));
					criteria = criteria.and(new Criteria(Column.getColumn("ProjectTaskTemplate", "MILESTONETEMPLATEID"), null, 0));
					if(!DataAccessUtil.getInstance().get("ProjectTaskTemplate",criteria).isEmpty()) {
						throw new SDPAPIException(4008);
					}
				}
				// For a milestone template, any existing row with that milestone and task template
				// counts as a duplicate.
				if(currentBean.has("milestone_template")) {
					Criteria criteria = new Criteria(Column.getColumn("ProjectTaskTemplate", "MILESTONETEMPLATEID"), currentBean.getEntityBeanObject("milestone_template").getId(), 0);
					criteria = criteria.and(new Criteria(Column.getColumn("ProjectTaskTemplate", "TEMPLATEID"), taskTemplateId, 0));
					if(!DataAccessUtil.getInstance().get("ProjectTaskTemplate",criteria).isEmpty()) {
						throw new SDPAPIException(4008);
					}
				}
			}
		}
		
		// With navigation info, this bean goes through the task template validator's field checks
		// and then its preprocessing, before the base checks.
		if(apiRequest.navigationInfo != null) {
			TaskTemplateValidator validator = ((TaskTemplateValidator)EntityValidatorUtil.getEntityValidatorInstance(Entity.getByName("task_template")));
			validator.doFieldValidation(diff, apiRequest, currentBean);
			validator.preProcess(diff, currentBean);
		}
		return super.doFieldValidation(diff, apiRequest, currentBean);
	}
	
	private void validateRequestProperties(EntityBeanObject bean, Long requestTemplateId,JSONObject request_properties) throws Exception {
		// With no request_properties, the bean is left untouched.
		if(request_properties == null) {
			return;
		}
		// Each of the three lists is replaced only when it is present, so an absent list stays
		// absent. A present list whose entries all fail to match becomes empty.
		JSONArray sys_fields_objarr = request_properties.optJSONArray("system_fields");
		if(sys_fields_objarr != null) {
			sys_fields_objarr = getValidatedSystemFieldsArr(sys_fields_objarr,requestTemplateId);
			request_properties.put("system_fields", sys_fields_objarr);
		}
		JSONArray udf_fields_objarr = request_properties.optJSONArray("udf_fields");
		if(udf_fields_objarr != null) {
			udf_fields_objarr = getValidatedUdfFieldsArr(udf_fields_objarr,requestTemplateId);
			request_properties.put("udf_fields", udf_fields_objarr);
		}
		JSONArray resource_objarr = request_properties.optJSONArray("resources");
		if(resource_objarr != null) {
			resource_objarr = getValidatedResourceArr(resource_objarr,requestTemplateId);
			request_properties.put("resources", resource_objarr);
		}
		// The same JSONObject, now holding the filtered arrays, is written back to the bean.
		bean.put("request_properties",request_properties);
	}
	
	private String getAssociationEntity(EntityBeanObject currentBean) throws SDPAPIException{
		
		// Exactly two tracked keys are expected: task_template and one association key. Example:
		// the keys task_template and milestone_template give milestone.
		List<String> params = currentBean.getTrackedJSONKeys();
		if(params.size() != 2) {
			throw new SDPAPIException(4001);
		}
		
		for(String param : params) {
			if(!param.equals("task_template")) {
				return param.replace("_template", "");
			}
		}
		
		// Null is returned only when neither of the two tracked keys differs from task_template.
		return null;
	}
	
	/**
	 * Filters one resource's questions. An entry is kept only when its id is in the resource's
	 * question list and also in the question-type map. Each id is kept once, in first-seen order.
	 * Entries with neither id nor name are skipped.
	 */
	public JSONArray getQuestionsForResource(JSONArray ques_array, ArrayList<Long> questions_list, HashMap<Long, String> questions_map) throws Exception{
		JSONArray ques_objarr = new JSONArray();
		ArrayList<Long> ques_tmp_arr = new ArrayList<Long>();
		int len = ques_array.length();
		for(int j=0; j<len; j++){			
			JSONObject ques_Obj = ques_array.optJSONObject(j);
			if(ques_Obj.has("id")){
				String ques_id_str = ques_Obj.optString("id");
				// The id is parsed from its string form, so a non-numeric id throws
				// NumberFormatException.
				Long ques_id = Long.valueOf(ques_id_str);
				if(questions_list.contains(ques_id)){
					if(questions_map.containsKey(ques_id)){
						if(ques_tmp_arr.isEmpty() || !(ques_tmp_arr.contains(ques_id))){
							EntityBeanObject  ques_ebo = EntityBeanObject.getNewBeanObject(entity);
							ques_ebo.setId(ques_id);
							ques_tmp_arr.add(ques_id);
							ques_objarr.put(ques_ebo);
						}
					}
				}
			}
			else if(ques_Obj.has("name")){
				String name = ques_Obj.optString("name");
				int length = name.length();

				// A name entry drops its first five characters, and the rest is read as a type, an
				// underscore, then the question id. Example: with the remainder select_42 the type
				// is select and the id is 42.
				String ques_name = name.substring(5, length);
				
				int type_index = ques_name.indexOf("_");
				String field_type = ques_name.substring(0, type_index);
				
				String field_id = ques_name.substring(type_index+1);
				Long ques_id = Long.valueOf(field_id);
				if(questions_list.contains(ques_id)){
					if(questions_map.containsKey(ques_id)){
						if(ques_tmp_arr.isEmpty() || !(ques_tmp_arr.contains(ques_id))){
							//Checking field type with Questions Map
							String ques_type = questions_map.get(ques_id);
							// Stored types are matched case-insensitively: checkbox becomes check,
							// the other three keep their lowercase spelling, and any other type is
							// compared as stored.
							if("simple".equalsIgnoreCase(ques_type)){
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
							
							// A question named by type is kept only when the parsed type matches,
							// so a checkbox question must be named with check.
							if(ques_type.equals(field_type)){
								EntityBeanObject  ques_ebo = EntityBeanObject.getNewBeanObject(entity);
								ques_ebo.setId(ques_id);
								ques_tmp_arr.add(ques_id);
								ques_objarr.put(ques_ebo);
							}
						}
					}
				}

			}
		}

		return ques_objarr;
	}
	
	/**
	 * Keeps the system fields the template defines. An id entry must appear among the map's
	 * values, while a name entry, lowercased, must be one of its keys, which then supplies the id.
	 * An id reached both by id and by name is kept once.
	 */
	public JSONArray getValidatedSystemFieldsArr(JSONArray input_systemfieldsArr, Long tempalteid) throws Exception{
		JSONArray new_sys_fields_objarr = new JSONArray();
		
		HashMap<String, Long> system_fields_map = new HashMap<String, Long>();
		system_fields_map = TemplateTaskReqUtils.getInstance().getSystemFieldsMap(tempalteid);
		
		ArrayList<Long> tmp_arr = new ArrayList<Long>();
		
		int size = input_systemfieldsArr.length();
		for(int i=0; i<size; i++){
			JSONObject tmp_jsonObj = input_systemfieldsArr.optJSONObject(i);
			if(tmp_jsonObj.has("id")){
				String id_str = tmp_jsonObj.optString("id");
				Long key_value = Long.valueOf(id_str);
				if(system_fields_map.containsValue(key_value) ){
					if(tmp_arr.isEmpty() || !(tmp_arr.contains(key_value)) ){
						EntityBeanObject sys_field_ebo = EntityBeanObject.getNewBeanObject(entity);
						sys_field_ebo.setId(key_value);
						tmp_arr.add(key_value);
						new_sys_fields_objarr.put(sys_field_ebo);		
					}
				}
			}
			else if(tmp_jsonObj.has("name")){
			
				String name = tmp_jsonObj.optString("name");
				if(name != null && system_fields_map.containsKey(name.toLowerCase()) ){
					Long id_value = system_fields_map.get(name.toLowerCase());
					if(tmp_arr.isEmpty() || !(tmp_arr.contains(id_value)) ){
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
	 * Keeps the custom fields the template defines, keyed by id. A name entry must parse to a
	 * known id and must also equal that id's stored name, ignoring case.
	 */
	public JSONArray getValidatedUdfFieldsArr(JSONArray input_udffieldsArr, Long tempalteid) throws Exception{
		JSONArray new_udf_fields_objarr = new JSONArray();
		
		HashMap<Long, String> udf_fields_map = new HashMap<Long, String>();
		udf_fields_map = TemplateTaskReqUtils.getInstance().getUdfFieldsMap(tempalteid);
		
		ArrayList<Long> tmp_arr1 = new ArrayList<Long>();
		
		int size = input_udffieldsArr.length();
		for(int i=0; i<size; i++){
			JSONObject tmp_jsonObj = input_udffieldsArr.optJSONObject(i);
			if(tmp_jsonObj.has("id")){
				String id_str = tmp_jsonObj.optString("id");
				Long value = Long.valueOf(id_str);
				if(udf_fields_map.containsKey(value)){
					if(tmp_arr1.isEmpty() || !(tmp_arr1.contains(value)) ){
						EntityBeanObject udf_field_ebo = EntityBeanObject.getNewBeanObject(entity);
						udf_field_ebo.setId(value);
						tmp_arr1.add(value);
						new_udf_fields_objarr.put(udf_field_ebo);
					}
				}
			}
			else if(tmp_jsonObj.has("name")){
				String name = tmp_jsonObj.optString("name");
				int len = name.length();

				// The name's first four characters are dropped, and the id is the text after the
				// next underscore. Example: with the remainder text_7 the id is 7, and the full
				// original name is then compared with the stored name for 7.
				String udf_field_name = name.substring(4, len);
				
				int type_index = udf_field_name.indexOf("_");
				udf_field_name.substring(0, type_index);
				
				String field_id = udf_field_name.substring(type_index+1);
				Long value = Long.valueOf(field_id);
				if(udf_fields_map.containsKey(value)){
					if(tmp_arr1.isEmpty() || !(tmp_arr1.contains(value)) ){
						String field_name = udf_fields_map.get(value);
						if(name.equalsIgnoreCase(field_name)){
							EntityBeanObject udf_field_ebo = EntityBeanObject.getNewBeanObject(entity);
							udf_field_ebo.setId(value);
							tmp_arr1.add(value);
							new_udf_fields_objarr.put(udf_field_ebo);
						}
					}
				}
			}
		}
		
		return new_udf_fields_objarr;
	}
	
	/**
	 * Keeps the resources the template defines, each with its questions filtered against that
	 * resource's question list and the global question-type map. A resource is dropped when it has
	 * no questions array, has no list in the map, or no question survives. Only kept resources
	 * count as seen, so a later entry for a dropped resource can still be added.
	 */
	public JSONArray getValidatedResourceArr(JSONArray input_resourceArr, Long tempalteid) throws Exception{
		JSONArray new_resouce_objarr = new JSONArray();
		
		HashMap<Long, ArrayList> resouce_map = new HashMap<Long, ArrayList>();
		resouce_map = TemplateTaskReqUtils.getInstance().getResourceMap(tempalteid);
		
		HashMap<Long, String> ques_map = new HashMap<Long, String>();
		ques_map = TemplateTaskReqUtils.getInstance().getQuestionsMap();
		
		ArrayList<Long> tmp_arr1 = new ArrayList<Long>();
		
		int size = input_resourceArr.length();
		for(int i=0; i<size; i++){
			JSONObject tmp_jsonObj = input_resourceArr.optJSONObject(i);
			if(tmp_jsonObj.has("id")){
				String id_str = tmp_jsonObj.optString("id");
				Long value = Long.valueOf(id_str);
				if(resouce_map.containsKey(value)){
					if(tmp_arr1.isEmpty() || !(tmp_arr1.contains(value)) ){
						JSONArray ques_array = tmp_jsonObj.optJSONArray("questions");
						ArrayList ques_list = resouce_map.get(value);
						if(ques_array != null && ques_list != null){
							JSONArray q_array = getQuestionsForResource(ques_array, ques_list, ques_map);
							if(q_array != null && q_array.length() > 0){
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
			else if(tmp_jsonObj.has("name")){
				String name = tmp_jsonObj.optString("name");
				
				int len = name.length();
				// A name entry drops its first four characters, and the rest must be the numeric
				// resource id.
				String resource_id = name.substring(4, len);
				
				Long value = Long.valueOf(resource_id);
				if(resouce_map.containsKey(value)){
					if(tmp_arr1.isEmpty() || !(tmp_arr1.contains(value)) ){
						JSONArray ques_array = tmp_jsonObj.optJSONArray("questions");
						ArrayList ques_list = resouce_map.get(value);
						if(ques_array != null && ques_list != null){
							JSONArray q_array = getQuestionsForResource(ques_array, ques_list, ques_map);
							if(q_array != null && q_array.length() > 0){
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
		}
		
		return new_resouce_objarr;
	}
}
