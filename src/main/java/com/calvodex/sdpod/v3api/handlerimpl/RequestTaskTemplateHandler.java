/*
 * Shapes task templates that belong to request templates, on top of the generic task template
 * handling in the parent class. On read, convertToJSON keeps only the system and UDF fields that
 * the parent request template knows, adds a resource and question list for catalog templates, and
 * marks the task as having no properties when all three lists are empty. On edit,
 * updateRequestTaskTmplDO adds Task_ReqResourceProps rows to the DataObject before the parent edit
 * runs: the rows come from getResourceQuestionDO, and existing rows for the mapping id are
 * deleted. The class also narrows UDF lookup criteria to the ids on the template's form and
 * rewrites inline image paths in the description.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class RequestTaskTemplateHandler extends TaskTemplateHandler {

	private static final Logger LOGGER = Logger.getLogger(RequestTaskTemplateHandler.class.getName());

	public RequestTaskTemplateHandler(Entity mainEntity) {
		super(mainEntity);
	}

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		// The parent builds the bean first; this method only filters and extends its
		// request_template and request_properties parts.
		EntityBeanObject taskjson = super.convertToJSON(apiRequest, dobj);

		Long id = taskjson.getId();
		JSONObject reqtmpljson = taskjson.optJSONObject("request_template");
		// Needs a request_template object whose id is numeric. A missing object fails on the next
		// call, and an empty id makes Long.parseLong throw NumberFormatException.
		Long templateId = Long.parseLong(reqtmpljson.optString("id"));

		JSONObject reqpropsjson = taskjson.optJSONObject("request_properties");

		if (reqpropsjson != null) {

			JSONArray systemfields = reqpropsjson.optJSONArray("system_fields");
			if (systemfields != null) {
				HashMap<Long, String> system_fields_map = new HashMap<Long, String>();
				// The new HashMap above is replaced at once by the template's own map. Only
				// entries with a name that is a key of that map are copied into the output array.
				system_fields_map = TemplateTaskReqUtils.getInstance().getSystemFieldsMap(templateId);
				JSONArray output_jsonarr = new JSONArray();
				JSONObject tmp_jsonObj;
				int size = systemfields.length();
				String name;
				for (int i = 0; i < size; i++) {
					tmp_jsonObj = systemfields.optJSONObject(i);
					if (tmp_jsonObj.has("name")) {
						name = tmp_jsonObj.optString("name");
						if (system_fields_map.containsKey(name)) {
							output_jsonarr.put(tmp_jsonObj);
						}
					}
				}
				// Entries without a name, or with a name not in the map, are dropped by
				// overwriting the array.
				reqpropsjson.put("system_fields", output_jsonarr);
			}

			JSONArray udffields = reqpropsjson.optJSONArray("request_udf_fields");
			if (udffields != null) {
				JSONArray udf_jsonarr = modifiedUdffieldsArray(udffields, templateId);
				reqpropsjson.put("request_udf_fields", udf_jsonarr);
			}

			boolean isCatalogTemplate = false;

			// Resources exist only for catalog templates, so for other templates the resources key
			// is not set here.
			isCatalogTemplate = ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId);
			if(isCatalogTemplate == true) {
				JSONArray resources = getResourcePropsArr(id, templateId);
				reqpropsjson.put("resources", resources);
			}

			// checking if the grouped field values are empty.
			JSONArray def_fields = reqpropsjson.optJSONArray("system_fields");
			JSONArray udf_fields = reqpropsjson.optJSONArray("request_udf_fields");
			JSONArray resource = reqpropsjson.optJSONArray("resources");
			// has_properties is forced to false only when the system, UDF and resource arrays are
			// each missing or empty; otherwise the parent's value stays.
			if ( ((def_fields == null || def_fields.length() == 0)) && ((udf_fields == null || udf_fields.length() == 0)) && ((resource == null || resource.length() == 0)) ) {
				taskjson.put("has_properties", false);
			}
			taskjson.put("request_properties", reqpropsjson);
		}

		// Add and update responses never carry has_properties, whatever the checks above set.
		if (apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE) {
			taskjson.remove("has_properties");
		}

		return taskjson;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {

		EntityBeanObject req_tasktmpl_json = apiRequest.inputData.getCurrentBeanObject();
		// Resource rows are merged into dobj before the parent edit runs, so the parent works on
		// the augmented object.
		dobj = updateRequestTaskTmplDO(req_tasktmpl_json, dobj);

		super.updateDOForEdit(apiRequest, dobj);

		// The table name is resolved at run time. Only the first row of that table is removed, and
		// only after the parent edit.
		String tableName = MDHSettings.getInstance().getDynamicTableName("TaskTemplate_Fields");
		if(dobj != null && dobj.containsTable(tableName))
		{
			dobj.deleteRow(dobj.getFirstRow(tableName));
		}

	}

	/**
	 * Keeps UDF entries whose numeric id is a key of the template's UDF map and sets their name
	 * from it. For example, id "12" with a map holding 12 -> X keeps the entry with name X. The
	 * entry objects are changed in place, and entries without an id are dropped.
	 */
	public JSONArray modifiedUdffieldsArray(JSONArray udffields_jsonarr, Long template_id) throws Exception {

		HashMap<Long, String> udf_fields_map = new HashMap<Long, String>();
		udf_fields_map = TemplateTaskReqUtils.getInstance().getUdfFieldsMap(template_id);
		JSONArray output_jsonarr = new JSONArray();

		JSONObject tmp_jsonObj;
		int size = udffields_jsonarr.length();
		for (int i = 0; i < size; i++) {
			tmp_jsonObj = udffields_jsonarr.optJSONObject(i);
			if (tmp_jsonObj.has("id")) {
				String id_str = tmp_jsonObj.optString("id");
				// A non-numeric id throws NumberFormatException and aborts the whole conversion.
				Long value = Long.valueOf(id_str);
				if (udf_fields_map.containsKey(value)) {
					String field_name = udf_fields_map.get(value);
					tmp_jsonObj.put("name", field_name);
					output_jsonarr.put(tmp_jsonObj);
				}
			}
		}
		return output_jsonarr;
	}

	/**
	 * Lists the catalog resources and questions saved for one task mapping id, limited to the
	 * given request template. The result is grouped per resource.
	 */
	public JSONArray getResourcePropsArr(Long id, Long requestTemplateId) throws Exception {

		JSONArray resourceJSONArr = new JSONArray();
		HashMap<Long, ArrayList> resourceMap_list = new HashMap<Long, ArrayList>();
		// Question ids map to question types; the type picks the middle part of each question name
		// below.
		HashMap<Long, String> ques_map = TemplateTaskReqUtils.getInstance().getQuestionsMap();

		// The joins run from the stored props through Resource_Question to Questions and
		// CatalogResource, and on to ResourceTemplateMapping, so that the template and deleted
		// flags can be filtered.
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Task_ReqResourceProps"));
		sq.addSelectColumn(Column.getColumn("Task_ReqResourceProps", "ID"));
		sq.addSelectColumn(Column.getColumn("Task_ReqResourceProps", "UID"));
		sq.addSelectColumn(Column.getColumn("Resource_Question", "UID"));
		sq.addSelectColumn(Column.getColumn("Resource_Question", "CatResID"));
		sq.addSelectColumn(Column.getColumn("Resource_Question", "QUESTIONID"));
		sq.addJoin(
				new Join("Task_ReqResourceProps", "Resource_Question", new String[] { "UID" }, new String[] { "UID" },
						2));
		sq.addJoin(new Join("Resource_Question", "Questions", new String[] { "QUESTIONID" }, new String[] { "QUESTIONID" },
				2));
		sq.addJoin(new Join("Resource_Question", "CatalogResource", new String[] { "CatResID" }, new String[] { "UID" },
				2));
		sq.addJoin(new Join("CatalogResource", "ResourceTemplateMapping", new String[] { "UID" },
				new String[] { "RESOURCEID" }, 2));

		// Rows must belong to this task id and template, and must not be marked deleted in any of
		// the four joined tables that carry such a flag.
		Criteria cri = new Criteria(Column.getColumn("Task_ReqResourceProps", "ID"), id, 0);
		cri = cri.and(new Criteria(Column.getColumn("ResourceTemplateMapping", "TEMPLATEID"), requestTemplateId,
				0));
		cri = cri.and(
				new Criteria(Column.getColumn("ResourceTemplateMapping", "ISDELETED"), Boolean.FALSE, 0));
		cri = cri.and(new Criteria(Column.getColumn("Resource_Question", "IS_DELETED"), Boolean.FALSE, 0));
		cri = cri.and(new Criteria(Column.getColumn("Questions", "ISDELETED"), Boolean.FALSE, 0));
		cri = cri.and(new Criteria(Column.getColumn("CatalogResource", "ISDELETED"), Boolean.FALSE, 0));

		sq.setCriteria(cri);

		DataObject resourceDO = DataAccessUtil.getInstance().get(sq);
		Iterator iter = resourceDO.getRows("Resource_Question");

		// Groups question ids by CatResID; duplicate pairs collapse in CreateResourceQuestionsMap.
		while (iter.hasNext()) {
			Row row = (Row) iter.next();
			Long resource_id = (Long) row.get("CatResID");
			Long question_id = (Long) row.get("QUESTIONID");
			resourceMap_list = CreateResourceQuestionsMap(resource_id, question_id, resourceMap_list);
		}

		// HashMap iteration sets the order of resources in the output, so that order is not tied
		// to insertion or id.
		for (Map.Entry<Long, ArrayList> entry : resourceMap_list.entrySet()) {
			Long resourceid = entry.getKey();
			String resourcename = ("res_" + resourceid);
			ArrayList<Long> questionids = entry.getValue();
			JSONArray questionJSONArr = new JSONArray();

			int size = questionids.size();
			for (int i = 0; i < size; i++) {
				Long questionid = questionids.get(i);
				String ques_type = ques_map.get(questionid);
				// Known types are turned into lower case, and checkbox becomes check. For example,
				// question 7 of type CheckBox is named qstn_check_7. Unknown types pass through
				// unchanged, and a question absent from the map yields the text null.
				if ("simple".equalsIgnoreCase(ques_type)) {
					ques_type = "simple";
				} else if ("checkbox".equalsIgnoreCase(ques_type)) {
					ques_type = "check";
				} else if ("select".equalsIgnoreCase(ques_type)) {
					ques_type = "select";
				} else if ("text".equalsIgnoreCase(ques_type)) {
					ques_type = "text";
				}
				String questionname = ("qstn_" + ques_type + "_" + questionid);
				JSONObject quesObj = new JSONObject();
				quesObj.put("id", questionid);
				quesObj.put("name", questionname);
				questionJSONArr.put(quesObj);
			}
			JSONObject resourceJSONObj = new JSONObject();
			resourceJSONObj.put("id", resourceid);
			resourceJSONObj.put("name", resourcename);
			resourceJSONObj.put("questions", questionJSONArr);
			resourceJSONArr.put(resourceJSONObj);
		}
		return resourceJSONArr;
	}

	/**
	 * Turns API input such as [{id, questions:[{id}]}] into the matching Resource_Question rows.
	 * It returns null when no resource-question pair was found.
	 */
	public DataObject getResourceQuestionDO(JSONArray input_arr) throws Exception {
		DataObject output_obj = null;
		JSONObject tmp_jsonObj;
		HashMap<Long, ArrayList> resourceMap_list = new HashMap<Long, ArrayList>();
		Criteria crit3 = null;

		int size = input_arr.length();
		for (int i = 0; i < size; i++) {
			tmp_jsonObj = input_arr.optJSONObject(i);
			JSONArray ques_arr;
			if (tmp_jsonObj.has("id")) {
				String id_str = tmp_jsonObj.optString("id");
				Long resource_id = Long.valueOf(id_str);

				// A resource that has an id but no questions array fails on the length call below.
				ques_arr = tmp_jsonObj.optJSONArray("questions");
				int len = ques_arr.length();
				for (int j = 0; j < len; j++) {
					JSONObject ques_tmp_jsonObj = ques_arr.optJSONObject(j);
					if (ques_tmp_jsonObj.has("id")) {
						String ques_id_str = ques_tmp_jsonObj.optString("id");
						Long question_id = Long.valueOf(ques_id_str);
						resourceMap_list = CreateResourceQuestionsMap(resource_id, question_id, resourceMap_list);
					}
				}
			}
		}
		if (!resourceMap_list.isEmpty()) {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("Resource_Question"));
			sq.addSelectColumn(Column.getColumn("Resource_Question", "UID"));
			sq.addSelectColumn(Column.getColumn("Resource_Question", "CatResID"));
			sq.addSelectColumn(Column.getColumn("Resource_Question", "QUESTIONID"));

			Criteria crit1, crit2;

			// Each resource adds a clause that pairs its CatResID with its question ids. The
			// clauses are joined by OR, so a single query covers every resource.
			for (Map.Entry<Long, ArrayList> entry : resourceMap_list.entrySet()) {
				Long resourceid = entry.getKey();
				ArrayList questionids = entry.getValue();
				crit1 = new Criteria(Column.getColumn("Resource_Question", "CatResID"), resourceid, 0);
				crit2 = crit1.and(new Criteria(Column.getColumn("Resource_Question", "QUESTIONID"), questionids.toArray(),
						8));
				if (crit3 != null) {
					crit3 = crit3.or(crit2);
				} else {
					crit3 = crit2;
				}
			}
			sq.setCriteria(crit3);
			output_obj = DataAccessUtil.getInstance().get(sq);
		}
		return output_obj;
	}

	/**
	 * Adds question_id under resource_id unless it is already listed there. It changes and returns
	 * the same map, so callers may ignore the return value.
	 */
	public HashMap CreateResourceQuestionsMap(Long resource_id, Long question_id, HashMap<Long, ArrayList> resource_list)
			throws Exception {
		if (resource_list.containsKey(resource_id)) {
			ArrayList oldques = resource_list.get(resource_id);
			if (!oldques.contains(question_id)) {
				oldques.add(question_id);
			}
		} else {
			ArrayList<Long> ques = new ArrayList<Long>();
			ques.add(question_id);
			resource_list.put(resource_id, ques);
		}
		return resource_list;
	}

	/**
	 * Each Resource_Question row found for the input becomes a Task_ReqResourceProps row. That row
	 * links the task's MAPPINGID to the row's UID. A null input, or no match, returns taskDO
	 * unchanged.
	 */
	public DataObject addTaskTmplResourceInDO(JSONArray inputResource_arr, DataObject taskDO) throws Exception {
		DataObject resourceDO = null;
		Row rRow;
		if (inputResource_arr != null) {
			resourceDO = getResourceQuestionDO(inputResource_arr);
		}
		if (resourceDO != null) {
			Iterator it = resourceDO.getRows("Resource_Question");
			while (it.hasNext()) {
				Row r2 = (Row) it.next();
				Long uid = (Long) r2.get("UID");
				rRow = new Row("Task_ReqResourceProps");
				// Needs a RequestTaskTemplate row in taskDO; its MAPPINGID is the ID of every new
				// row.
				rRow.set("ID", taskDO.getFirstValue("RequestTaskTemplate", "MAPPINGID"));
				rRow.set("UID", uid);
				taskDO.addRow(rRow);
			}
		}
		return taskDO;
	}

	public DataObject updateRequestTaskTmplDO(JSONObject task_json,
			DataObject task_dObj) throws Exception {
		
		JSONObject reqProps = task_json.optJSONObject("request_properties");
		
		if (reqProps != null) {
			
			// The template id is read from the DataObject, not from the input JSON.
			Long reqtemplateId = (Long) task_dObj.getFirstValue("RequestTaskTemplate", "REQTEMPLATEID");

			boolean isCatalogTemplate = false;
			isCatalogTemplate = ServiceCatalogUtil.getInstance().isCatalogTemplate(reqtemplateId);
			if(isCatalogTemplate == true) { //If it is a catalog task template, collect data
			
				JSONArray resource_arr = reqProps.optJSONArray("resources");
				if (resource_arr != null) {
					// New rows are only added to the DataObject here; the delete below acts
					// through ResourcesUtil on Task_ReqResourceProps rows with the same mapping
					// id.
					task_dObj = addTaskTmplResourceInDO(resource_arr, task_dObj);
				}
				try {
					// Runs whenever the resources key is present, even if it is not an array.
					// Failures are logged and not rethrown, so the edit goes on.
					if (reqProps.has("resources")) {
						ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Task_ReqResourceProps", "ID"),
								task_dObj.getFirstValue("RequestTaskTemplate", "MAPPINGID"), 0));
					}
				} catch (Exception ex) {
					LOGGER.log(Level.SEVERE,
							"Exception Occurred while deleting existing resource properties" + ex);
				}
			}
		}
		return task_dObj;
	}

	@Override
	public String getParentTemplateFieldName(EntityBeanObject bean) {
		// Matches the key that convertToJSON reads the parent template id from.
		return "request_template";
	}

	@Override
	protected String[] getAllowedTemplateModules(APIRequest apiRequest, Entity referringEntity) {
		// Only templates of the general and request modules may be referred to.
		return new String[] { "general", "request" };
	}
	
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		cri = super.modifyCriteriaForReferEntityAllowedValues(cri, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
		String field = referringField.getName();
		// For UDF fields, the allowed ids are those sent in the request that are also on the form
		// of the named request template.
		if("request_udf_fields".equals(field) && referEntData != null) {
			ArrayList<Integer> input_udfIDs = getIDforUDFFromAPIName((JSONArray) referEntData);
			Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), input_udfIDs.toArray(),8);
			// Needs request_template.name in the current bean; getJSONObject and getString throw
			// if either is missing.
			String workorderTemplateName = apiRequest.inputData.getCurrentBeanObject().getJSONObject("request_template").getString("name");
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Form_Customizer"));
			sq.addSelectColumn(Column.getColumn("Form_Customizer", "FORM_NAME"));
			sq.addSelectColumn(Column.getColumn("Form_Customizer", "CUSTOMIZER_ID"));
			sq.addSelectColumn(Column.getColumn("Form_Customizer", "FIELD_NAME"));
			// The form is looked up as WorkOrder_ followed by the template name, and its UDF field
			// names give the template's ids.
			Criteria subQCriteria = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"),"WorkOrder_"+workorderTemplateName,0);
			subQCriteria  = subQCriteria.and(new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"),"udf_",10));
			sq.setCriteria(subQCriteria);
			DataObject subQObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sq);
			ArrayList<Integer> template_udfIDs = this.getIDforUDFFromAPIName(subQObj);
			criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), template_udfIDs.toArray(),8));
			// The UDF limit is joined by AND to the parent criteria, or used alone when the parent
			// returned null.
			cri= cri == null ? criteria : cri.and(criteria);
		}
		return cri;
	}

	/**
	 * Takes the text after the last underscore of each name as the id; for example, a name ending
	 * in _15 gives 15. A name with no underscore is parsed whole, and a non-numeric tail throws
	 * NumberFormatException.
	 */
	private ArrayList<Integer> getIDforUDFFromAPIName(JSONArray udfNames){
		ArrayList<Integer> udfIDs = new ArrayList<>();
		for (int i=0;i<udfNames.length();i++){
			String udfName = udfNames.getJSONObject(i).getString("name");
			udfIDs.add(new Integer(udfName.substring(udfName.lastIndexOf('_')+1)));
		}
		return udfIDs;
	}

	/**
	 * Same parsing as the JSON variant, for FIELD_NAME values; a null DataObject gives an empty
	 * list.
	 */
	private ArrayList<Integer> getIDforUDFFromAPIName(DataObject dob) throws Exception{
		ArrayList<Integer> udfIDs = new ArrayList<>();
		if(dob == null){
			return udfIDs;
		}
		Iterator<Row> itr = dob.getRows("Form_Customizer");
		while(itr.hasNext()){
			Row row = itr.next();
			String udfName = row.getString("FIELD_NAME");
			udfIDs.add(new Integer(udfName.substring(udfName.lastIndexOf('_')+1)));
		}
		return udfIDs;
	}

	@Override
	public String getParentColumnName(Field identifierField, String parentTable, String childTable) {
		// Detail images of a request task template link to the parent through TEMPLATEID instead
		// of the column the parent class would pick.
		if(parentTable.equals("RequestTaskTemplate") && childTable.equals("TaskTemplateDetailImages")){
			return "TEMPLATEID";
		}
		return super.getParentColumnName(identifierField, parentTable, childTable);
	}

	@Override
	protected void processInlineMediaFiles(EntityBeanObject entityJSON, Long entityId, DataObject dobj, APIRequest apiRequest, Map<String, FieldDiff> fieldDiff) throws Exception {
		// Runs for operations other than update and only when a description is sent. The entity id
		// is replaced by the TEMPLATEID from the DataObject before the parent processes the media.
		if(entityJSON.has("description") && apiRequest.operation != EntityOperation.UPDATE){
			entityId = new Long(String.valueOf(dobj.getFirstValue("RequestTaskTemplate", "TEMPLATEID")));
			super.processInlineMediaFiles(entityJSON, entityId, dobj, apiRequest, fieldDiff);

			String desc = entityJSON.optString("description");
			// An empty description needs no rewrite, but the parent has already processed the
			// media by this point.
			if("".equals(desc)){
				return;
			}
			Document htmlDoc = Jsoup.parse(desc);
			Elements imageElements = htmlDoc.getElementsByTag("img");
			if(imageElements.isEmpty()){
				return;
			}
			for (Element image : imageElements) {
				String imageSrc = image.attr("src");
				// Only sources under /api/v3 that contain /task_templates are rewritten. Other
				// sources are left as they are.
				if(!imageSrc.startsWith("/api/v3") || !imageSrc.contains("/task_templates")) {
					continue;
				}
				// Keeps the /api/v3 prefix and drops everything up to /task_templates. For
				// example, /api/v3/a/b/task_templates/9 becomes /api/v3/task_templates/9.
				String correctedSrc = "/api/v3" + imageSrc.substring(imageSrc.indexOf("/task_templates"));
				// String.replace changes every occurrence of that source in the description, not
				// only the current tag.
				desc = desc.replace(imageSrc, correctedSrc);
			}
			entityJSON.put("description", desc);

			// Needs a TaskTemplateDetails row in dobj. The rewritten description is stored there
			// and persisted by ResourcesUtil.
			Row row = dobj.getRow("TaskTemplateDetails");
			row.set("DESCRIPTION", desc);
			dobj.updateRow(row);
			ResourcesUtil.getInstance().update(dobj);
		}
		return;
	}
	
	protected void markAssociatedFilesAsDeleted(Long id, Entity entity) throws Exception {
		// DO NOTHING
	}
}
