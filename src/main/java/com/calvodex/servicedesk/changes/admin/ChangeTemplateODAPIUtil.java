/*
 * Converts between the API, template and database names of change fields, and reads change
 * template layouts into the lookups that request handling uses. The constructor fills three static
 * lookups once: two name maps that are exact inverses of each other, and a sorted list of
 * submission field names. Custom-field (UDF) names are built from cached ColumnAliases rows, with
 * a type prefix and the row id. getTemplateID calls getTemplateJson, which calls getChangeTemplate
 * and keeps the template JSON in the request's transient values. getTemplateProperties and
 * getTemplateStageWiseFields read that JSON and keep the field sets they derive in a second,
 * per-template transient value.
 */
package com.calvodex.servicedesk.changes.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeTemplateODAPIUtil
{
	/**
	 * Created on the first getInstance call. The constructor is public, so other instances can
	 * exist, but all of them share the static lookups below.
	 */
	private static ChangeTemplateODAPIUtil changeTemplateUtil;
	private Logger logger = Logger.getLogger(ChangeTemplateODAPIUtil.class.getName());
	/**
	 * Number of columns in each row of the template field grid. getFieldOrder, getColumnIndex and
	 * getRowIndex all depend on it.
	 */
	public static final int MAX_CT_COLSPAN = 2;
	
	/**
	 * Lazy creation with no locking. The static maps don't depend on this field, because the
	 * constructor only fills the ones that are still null.
	 */
	public static ChangeTemplateODAPIUtil getInstance() throws Exception{
		if (changeTemplateUtil == null) {
			changeTemplateUtil = new ChangeTemplateODAPIUtil();
		}
		
		return changeTemplateUtil;
	}
	
	/**
	 * Each of these maps holds 15 pairs, and every pair in one appears reversed in the other. For
	 * example, change_owner maps to technician, and technician maps back to change_owner.
	 */
	private static ReadOnlyMap<String, String> apiToCTFieldCharMap;
	private static ReadOnlyMap<String, String> ctFieldCharToAPIMap;
	private static List<String> submissionDefaultFields;
	public ChangeTemplateODAPIUtil() throws Exception
	{
		if (apiToCTFieldCharMap == null) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("change_type", "changetype");
			map.put("status", "wfstatus");
			map.put("stage", "wfstage");
			map.put("change_owner", "technician");
			map.put("change_manager", "changemanager");
			map.put("change_requester", "initiator");
			map.put("services", "service");
			map.put("assets", "asset");
			map.put("scheduled_end_time", "scheduledendtime");
			map.put("scheduled_start_time", "scheduledstarttime");
			map.put("reason_for_change", "reasonforchange");
			map.put("comment", "statuscomments");
			map.put("created_time", "createdtime");
			map.put("completed_time", "completedtime");
			map.put("retrospective", "isretrospective");
			apiToCTFieldCharMap = new ReadOnlyMap<>(map);
		}

		if (ctFieldCharToAPIMap == null) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("changetype", "change_type");
			map.put("wfstatus", "status");
			map.put("wfstage", "stage");
			map.put("service", "services");
			map.put("asset", "assets");
			map.put("scheduledendtime", "scheduled_end_time");
			map.put("scheduledstarttime", "scheduled_start_time");
			map.put("reasonforchange", "reason_for_change");
			map.put("statuscomments", "comment");
			map.put("createdtime", "created_time");
			map.put("completedtime", "completed_time");
			map.put("isretrospective", "retrospective");
			map.put("technician", "change_owner");
			map.put("initiator", "change_requester");
			map.put("changemanager", "change_manager");
			ctFieldCharToAPIMap = new ReadOnlyMap<>(map);
		}
		if (submissionDefaultFields == null) {
			// The list mixes API names and template names. Arrays.asList gives a fixed-size list,
			// so the in-place sort works but add or remove would throw.
			submissionDefaultFields = Arrays.asList("initiator", "site", "change_type", "group", "category", "technician", "subcategory", "changemanager", "change_manager", "change_owner", "change_requester", "roles", "item", "impact", "wfstage", "urgency", "wfstatus", "priority", "statuscomments", "risk", "scheduled_start_time", "scheduled_end_time", "created_time", "completed_time", "services", "assets", "title", "reason_for_change", "description", "isretrospective");
			Collections.sort(submissionDefaultFields);
		}
	}

	/**
	 * Returns the ColumnAliases rows whose TABLENAME is Change_Fields. On a cache miss it queries
	 * them and stores a clone under "ChangeColumnAliasNames", with ColumnAliases as the dependent
	 * table. Changes that callers make to the returned object therefore don't reach the cached
	 * copy.
	 */
	public DataObject getChangeColumnAliasDO() throws Exception{
		List<String> udfTables=new ArrayList();
		udfTables.add("ColumnAliases");
		DataObject columnAliases=(DataObject)CacheManager.getCacheRepository().getFromCache("ChangeColumnAliasNames", udfTables, true);		
		
		if (columnAliases == null) {			
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
			sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
			Criteria templateCriteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Change_Fields", QueryConstants.EQUAL);
			sql.setCriteria(templateCriteria);			
			columnAliases=ResourcesUtil.getInstance().get(sql);
			CacheManager.getCacheRepository().addToCache("ChangeColumnAliasNames", columnAliases.clone(), udfTables);
		}
		
		return columnAliases;
	}

	/**
	 * type picks the direction of the map: DisplayToApi, ApiToDisplay, DbToApi or ApiToDb. Any
	 * other value gives an empty map. The API name is a type prefix plus COLUMNALIASESID. For
	 * example, alias "Risk Level" with FIELD_TYPE "Pick List" and id 301, read as DisplayToApi
	 * with forTemplate true, gives "risk level" -> "udf_pick_301". When two rows produce the same
	 * key, the later row wins.
	 */
	public HashMap getCTUDFAPIToAliasMap(String type, boolean forTemplate) throws Exception{
		DataObject columnAliases=getChangeColumnAliasDO();
		HashMap<String,String> udfAPIMap=new HashMap<>();
		Iterator colIterator = columnAliases.getRows("ColumnAliases");	
		while (colIterator.hasNext()) {
			Row columnRow = (Row) colIterator.next();
			Long id = (Long) columnRow.get("COLUMNALIASESID");
			String alias = (String) columnRow.get("ALIASNAME");
			if (forTemplate) {
				// Lowercasing makes aliases that differ only in case collide, so only the last of
				// them is kept.
				alias = alias.toLowerCase();
			}
			String columnName=(String) columnRow.get("COLUMNNAME");
		    Object fieldType = columnRow.get("FIELD_TYPE");
			String udfName = "udf_sline_";
		    // Checks run in this order and the first match wins. Any type not matched keeps the
		    // single-line prefix.
		    if(fieldType.toString().contains("Multi Line")){
		    	udfName = "udf_mline_";
		    }
		    else if(fieldType.toString().contains("Numeric")){
		    	udfName = "udf_long_";
		    }
		    else if(fieldType.toString().contains("Pick List")){
		    	udfName = "udf_pick_";
		    }
		    else if(fieldType.toString().contains("Date/Time")){
		    	udfName = "udf_date_";
		    }
			if("DisplayToApi".equals(type))
			{
				udfAPIMap.put(alias,udfName+id);
			}
			else if("ApiToDisplay".equals(type))
			{
				udfAPIMap.put(udfName+id,alias);
			}
			else if("DbToApi".equals(type))
			{
				udfAPIMap.put(columnName,udfName+id);
			}
			else if("ApiToDb".equals(type))
			{
				udfAPIMap.put(udfName+id,columnName);
			}
		}
		return udfAPIMap;
	}
	
	//Row and Column start with 1
	public int getFieldOrder(int field_row, int field_col) throws Exception {
	    // Equals 2*row + col - 3. Row 1 col 1 gives 0, row 1 col 2 gives 1, row 2 col 1 gives 2.
	    // It is the inverse of getRowIndex/getColumnIndex: index 3 gives row 2, col 2, and
	    // getFieldOrder(2,2) gives 3. Row 0 col 1 would give -2, which is clamped to -1.
	    int order = (field_row * MAX_CT_COLSPAN) - (MAX_CT_COLSPAN - field_col) - 1;
		if (order < 0) {
			order = -1;
		}
		return order;
	}

	public int getColumnIndex(int field_index) {
		// Zero-based index to one-based column. Index 4 gives 4 % 2 + 1 = 1.
		return (field_index % MAX_CT_COLSPAN) + 1;
	}

	public int getRowIndex(int field_index) {
		// Zero-based index to one-based row. Index 4 gives 4 / 2 + 1 = 3.
		return (field_index / MAX_CT_COLSPAN) + 1;
	}

	public ReadOnlyMap<String, String> getApiToCTFieldCharMap() {
		return apiToCTFieldCharMap;
	}
	
	public ReadOnlyMap<String, String> getCTFieldCharToAPIMap() {
		return ctFieldCharToAPIMap;
	}
	
	/**
	 * Returns the shared fixed-size list, so callers must not add to it or remove from it.
	 */
	public List<String> getSubmissionDefaultFields() {
		return submissionDefaultFields;
	}

	/**
	 * JSONObject.NULL is the sentinel org.json uses for an explicit JSON null, so a missing value
	 * and a null value both count as null.
	 */
	public boolean isNullForApi(Object object) {
		if (object == null || object == JSONObject.NULL) {
			return true;
		}
		return false;
	}

	/**
	 * Expects a "layouts" array on the bean. Every layout is checked and the last match wins. A
	 * stage layout matches when its stage id equals layoutStageId; a role layout matches by the
	 * name "role". Only the fields of the first section are returned. The result is null when
	 * nothing matches.
	 */
	public JSONArray getSpecificLayoutForCt(JSONObject changeTemplateBean, Long layoutStageId, boolean isRoleLayout) {
		JSONArray specificLayout = null;
		JSONArray layouts = changeTemplateBean.optJSONArray("layouts");
		for (int index = 0; index < layouts.length(); index++) {
			JSONObject layout = layouts.optJSONObject(index);
			// optLong returns 0 for a missing id, so a stage without an id only matches a
			// layoutStageId of 0.
			if ((!isRoleLayout && layout.optJSONObject("stage") != null && layoutStageId.equals(layout.optJSONObject("stage").optLong("id"))) || (isRoleLayout && "role".equals(layout.optString("name")))) {
				JSONArray sections = layout.getJSONArray("sections");
				JSONObject fields = sections.getJSONObject(0);
				specificLayout = fields.optJSONArray("fields");
			}
		}
		return specificLayout;
	}

	/**
	 * Builds, once per request and template, a map with six entries: all field names, stage JSON
	 * by internal name, role ids, fields per stage, mandatory fields and mandatory roles. It is
	 * cached as the transient value "change_template_" + id. getTemplateJson may overwrite the
	 * separate "change_template" transient value while the map is built.
	 */
	public HashMap getTemplateProperties(Long templateId) throws Exception{

		APIRequest apiRequest = APIContext.getAPIRequest();
		HashMap propertyMap = (HashMap) apiRequest.getTransientValue("change_template_"+templateId);
		if(propertyMap == null){
			propertyMap = new HashMap();
			JSONObject templateJSON = getTemplateJson(templateId, apiRequest);
			JSONArray layouts = templateJSON.getJSONObject("change_template").getJSONArray("layouts");
			JSONArray fieldArray = new JSONArray();
			Set fieldsList = new HashSet();
			Set rolesList = new HashSet();
			Set mandatoryFieldsList = new HashSet();
			Set mandatoryRolesList = new HashSet();
			// Maps each group field name to the fields that belong to it. A layout entry naming a
			// group is expanded into all of them.
			Map<String, ArrayList<Field>> groupFields = EntityFields.getGroupFieldsWithGroupName(Entity.getByName("change"));
			HashMap stageWiseList=new HashMap(); 
			HashMap stageDefinition=new HashMap();
			for(int i = 0; i < layouts.length(); i++){
				ArrayList fields=new ArrayList();
				JSONObject tempObject = layouts.getJSONObject(i);
				// A layout counts as the role layout only when its name is exactly "role".
				Boolean isRoleLayout = tempObject.optString("name").equals("role");
				JSONArray sections = tempObject.optJSONArray("sections");
				JSONObject stageJSON = tempObject.optJSONObject("stage");
				for(int k=0;k<sections.length();k++){
					fieldArray = sections.getJSONObject(k).getJSONArray("fields");
					for(int j = 0; j < fieldArray.length(); j++){
						JSONObject field = fieldArray.getJSONObject(j);
						String fieldName = field.optString("name");

						// For group fields both the members and the group name are recorded, but
						// their mandatory flag is not read.
						if (groupFields.containsKey(fieldName)) {
							ArrayList fieldArrayList = groupFields.get(fieldName);
							Iterator listItr = fieldArrayList.iterator();
							while (listItr.hasNext()) {
								Field f = (Field) listItr.next();
								fieldsList.add(f.getName());
								fields.add(f.getName());
							}
							fieldsList.add(fieldName);
							fields.add(fieldName);
						} else if (isRoleLayout) {
							// Role field names must contain a dot. The part after the first dot is
							// used as the role id, so a name "x.5" gives "5".
							String roleId = fieldName.split("\\.")[1];
							rolesList.add(roleId);
							if (field.optBoolean("mandatory")) {
								mandatoryRolesList.add(roleId);
							}
						} else {
							fieldsList.add(fieldName);
							fields.add(fieldName);
							if (field.optBoolean("mandatory")) {
								mandatoryFieldsList.add(fieldName);
							}
						}
					}
				}
				if(stageJSON != null){
					if(stageJSON.optString("internal_name").equalsIgnoreCase("Submission")){  //Template and workflow belong to the submission stage
						fieldsList.add("template");
						fieldsList.add("workflow");
						fields.add("template");
						fields.add("workflow");
					}
					// Keyed by the stage's internal name, so two layouts with the same internal
					// name leave only the later field list.
					stageWiseList.put(stageJSON.optString("internal_name"),fields);
					stageDefinition.put(stageJSON.optString("internal_name"), stageJSON);
				}
                                // The role layout's list holds only group fields plus "roles" and
                                // "site", because its role fields went to the role sets above. It
                                // is stored under the key "common" with an empty stage definition.
                                // "site" goes only into this list, not into the overall field set.
                                if(isRoleLayout){
                                    fieldsList.add("roles");
                                    fields.add("roles");
                                    fields.add("site");
                                    stageWiseList.put("common",fields);
                                    stageDefinition.put("common",new JSONObject());
                                }
			}
			propertyMap.put("FIELDS",fieldsList);
			propertyMap.put("STAGE_DEFINITION", stageDefinition);
			propertyMap.put("ROLES", rolesList);
			propertyMap.put("STAGE_WISE_FIELDS", stageWiseList);
			propertyMap.put("MANDATORY_FIELDS", mandatoryFieldsList);
			propertyMap.put("MANDATORY_ROLES", mandatoryRolesList);
			apiRequest.setTransientValue("change_template_"+templateId, propertyMap);
		}
		return propertyMap;
	}
        
	/**
	 * CT_LAYOUT_REQUIRED=all_stages is passed into the GET call so that the response includes the
	 * layouts of every stage. The returned JSON holds "change_template" and the "response_status"
	 * that getTemplateJson checks.
	 */
	public JSONObject getChangeTemplate(Long templateID) throws Exception{
		HashMap<String,String> stagesTransientValue=new HashMap<String,String>();
		stagesTransientValue.put("CT_LAYOUT_REQUIRED","all_stages");//No i18n
		APIRequest apiRequest = SDPAPIUtil.invokeAPICall("change_template", templateID, EntityOperation.GET, null, null, false,stagesTransientValue);//No i18n
		apiRequest.setTransientValue("CT_LAYOUT_REQUIRED","all_stages");//No i18n
		JSONObject templateJSON = apiRequest.result.getResultJSON(EntityOperation.GET);
		return templateJSON;
	}
        
	/**
	 * Always fetches anew through getChangeTemplate, with no request cache. Any layout with a
	 * "name" key is skipped, unlike getTemplateProperties, which checks for the value "role".
	 * Group fields are not expanded here.
	 */
	public Set<String> getChangeTemplateActiveFields(Long templateID) throws Exception{
		Set<String> fields = new HashSet<String>();
		JSONObject templateJSON = getChangeTemplate(templateID);
		JSONArray layouts = templateJSON.getJSONObject("change_template").getJSONArray("layouts");
		JSONArray fieldArray = new JSONArray();
		for(int i = 0; i < layouts.length(); i++){
			JSONObject tempObject = layouts.getJSONObject(i);
			Boolean isRoleLayout = tempObject.has("name");
			JSONArray sections = tempObject.optJSONArray("sections");
			if(!isRoleLayout){
				for(int k=0;k<sections.length();k++){
					fieldArray = sections.getJSONObject(k).getJSONArray("fields");
					for(int j = 0; j < fieldArray.length(); j++){
						JSONObject field = fieldArray.getJSONObject(j);
						String fieldName = field.optString("name");
						fields.add(fieldName);
					}
	   			}
			}
		}
		return fields;
	}
	
        /**
         * Inverts the alias map to id -> API name by parsing the digits after the last underscore.
         * For example, "udf_long_301" gives 301. Because aliases are lowercased first, UDFs whose
         * aliases differ only in case yield just one entry.
         */
        public HashMap<Long,String> getChangeUDFAPIToIdMap() throws Exception {
                Map<String,String> udfAliasToAPIMap=getCTUDFAPIToAliasMap("DisplayToApi",true);
		HashMap<Long,String> udfIdAPIMap = new HashMap<>();
                Iterator udfMapIter = udfAliasToAPIMap.entrySet().iterator();
                while (udfMapIter.hasNext()) {
                        Map.Entry mapElement = (Map.Entry)udfMapIter.next();
                        String apiName = (String) mapElement.getValue();	//UDF API names
                        Long colAliasIdInMap = Long.parseLong(apiName.substring(apiName.lastIndexOf("_") + 1, apiName.length()));	//get the id
                        udfIdAPIMap.put(colAliasIdInMap, apiName);
                }
		return udfIdAPIMap;
	}
        
	/**
	 * udfIdToAPIMap is usually the result of getChangeUDFAPIToIdMap. An alias id missing from it
	 * is stored with a null API name. The result is empty when the template or stage has no
	 * mapping.
	 */
	public HashMap<Long,String> getStageMappedChUDFIdApiMap(Long templateId, String stageName, HashMap<Long,String> udfIdToAPIMap) throws Exception {
                HashMap<Long,String> mappedChUDFIdApiMap = new HashMap<>();
                HashMap udf_template_stage_map = this.getChangeTemplateUDFMap(templateId);
		// The stage lookup must return at least one entry, because getJSONObject(0) throws on an
		// empty array.
		Long stageId = ChangeAdminODAPIUtil.getInstance().getChangeStagesFromInternalNames(stageName).getJSONObject(0).getLong("id");
                if(udf_template_stage_map.containsKey(templateId)) {
                        HashMap stage_udf_map = (HashMap)udf_template_stage_map.get(templateId);
                        if(stage_udf_map.containsKey(stageId)) {
                                ArrayList<Long> udf_list = (ArrayList<Long>) stage_udf_map.get(stageId);
                                for(int i=0;i<udf_list.size();i++){   
                                        Long colAliasId = udf_list.get(i);
                                        String apiName = udfIdToAPIMap.get(colAliasId);
                                        mappedChUDFIdApiMap.put(colAliasId, apiName);
                                }
                        }
                }
                return mappedChUDFIdApiMap;
        }
	/**
	 * Collects every UDF mapped to the template in any stage, each set to JSONObject.NULL. A UDF
	 * mapped in several stages appears once.
	 */
	public JSONObject getTemplateMappedChUDFFields(Long templateID) throws Exception {
                HashMap<Long, String> udfIdToAPIMap = getChangeUDFAPIToIdMap();
                JSONObject udfFields = new JSONObject();
		HashMap<Long, HashMap<Long, ArrayList<Long>>> udf_template_map = getChangeTemplateUDFMap(templateID);
		if(udf_template_map.containsKey(templateID)) {
                        HashMap<Long, ArrayList<Long>> udf_stage_map = udf_template_map.get(templateID);         
                        for (Iterator stageIterator = udf_stage_map.entrySet().iterator(); stageIterator.hasNext();) {
                                Map.Entry stage = (Map.Entry) stageIterator.next();
                                ArrayList<Long> column_aliases = (ArrayList<Long>)stage.getValue();
                                for(int i=0;i<column_aliases.size();i++){   
                                        Long colAliasId = column_aliases.get(i);
                                        String apiName = udfIdToAPIMap.get(colAliasId);
                                        udfFields.put(apiName,JSONObject.NULL);
                                }
                        }
		}
                return udfFields;
        }

	/**
	 * The result has the shape template id -> stage id -> list of ColumnAliases ids. The outer map
	 * has at most one key, the given templateId. It is cached under "ChangeUDFMapping_" + id, with
	 * ChangeTemplate_UDF_Mapping as the dependent table.
	 */
	public HashMap getChangeTemplateUDFMap(Long templateId) throws Exception{
		List<String> udfTables=new ArrayList();
		udfTables.add("ChangeTemplate_UDF_Mapping");
		HashMap<Long, HashMap<Long, ArrayList<Long>>> udf_template_stage_map=(HashMap<Long, HashMap<Long, ArrayList<Long>>>)CacheManager.getCacheRepository().getFromCache("ChangeUDFMapping_"+templateId, udfTables, true);

		if (udf_template_stage_map == null) {
                        udf_template_stage_map = new HashMap<Long, HashMap<Long, ArrayList<Long>>>();
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeTemplate_UDF_Mapping"));
			sql.addSelectColumn(Column.getColumn("ChangeTemplate_UDF_Mapping", "UDF_Mapping_ID"));
			sql.addSelectColumn(Column.getColumn("ChangeTemplate_UDF_Mapping", "Column_Aliases_Id"));
			sql.addSelectColumn(Column.getColumn("ChangeTemplate_UDF_Mapping", "TEMPLATEID"));
			sql.addSelectColumn(Column.getColumn("ChangeTemplate_UDF_Mapping", "StageId"));
			Criteria templateCriteria = new Criteria(Column.getColumn("ChangeTemplate_UDF_Mapping", "TEMPLATEID"), templateId, QueryConstants.EQUAL);
			sql.setCriteria(templateCriteria);
			DataObject changeUDFMappingDO=ResourcesUtil.getInstance().get(sql);
                        
                        Iterator it = changeUDFMappingDO.getRows("ChangeTemplate_UDF_Mapping");             
                        while (it.hasNext()) {
                                // This fresh map is kept only for the first row. Later rows
                                // replace it with the stage map that is already stored.
                                HashMap udf_stage_map = new HashMap<Long, ArrayList<Long>>();
                                Row row = (Row) it.next();
                                Long stageId = (Long) row.get("StageId");
                                Long column_alias_id = (Long) row.get("Column_Aliases_Id");
                                // Rows are grouped by stage in query order. For example, rows
                                // (stage 7, alias 301), (7, 302), (9, 303) give {templateId: {7:
                                // [301, 302], 9: [303]}}.
                                if (!udf_template_stage_map.containsKey(templateId)) {
                                        ArrayList column_aliases_list = new ArrayList<Long>();
                                        column_aliases_list.add(column_alias_id);
                                        udf_stage_map.put(stageId, column_aliases_list);
                                }
                                else {
                                        udf_stage_map = (HashMap) udf_template_stage_map.get(templateId);
                                        ArrayList column_aliases_list = new ArrayList<Long>();
                                        if(udf_stage_map.containsKey(stageId)) {
                                                column_aliases_list = (ArrayList) udf_stage_map.get(stageId);
                                        }
                                        column_aliases_list.add(column_alias_id);
                                        udf_stage_map.put(stageId, column_aliases_list);
                                }
                                udf_template_stage_map.put(templateId, udf_stage_map);
                        }
                        // The map is stored even when no rows matched, so an empty result is also
                        // served from the cache.
                        CacheManager.getCacheRepository().addToCache("ChangeUDFMapping_"+templateId, udf_template_stage_map, udfTables);
		}
		return udf_template_stage_map;
	}

	/**
	 * Reads the default template through the GET path and strips the change_template entity's
	 * internal fields before unwrapping. Only the inner "change_template" object is returned.
	 */
	public JSONObject getDefaultChangeTemplate() throws Exception{
		Long tempId = ChangeTemplateUtil.getInstance().getDefaultTemplateID();
		String urlPath="/change_templates/"+tempId;// No I18N
		
		
		APIResult result =SDPAPIUtil.invokeGetAPI("change_template", tempId, urlPath, null, true, false, false, null).result;// No I18N
		result.removeInternalFields(Entity.getByName("change_template"));
		JSONObject resultJSON = result.getResultJSON(EntityOperation.GET).getJSONObject("change_template");
		return resultJSON;
	}

	/**
	 * Validate and get template ID for the following scenarios
	 * 1. ADD - get default template id if not included in request or validate the template id if included.
	 * 2. UPDATE - use the template id of the existing record if template is not included in the request, or validate the template details included in the request and update them with the template id if required.
	 */
	public Long getTemplateID(EntityBeanObject eob, EntityBeanObject oldBean, APIRequest request) throws Exception {
		JSONObject templateJSON = eob.optJSONObject("template");
		// optLong returns 0 when the template object has no numeric id. 0 then means the template
		// must be resolved from its other values.
		Long templateID = templateJSON != null ? templateJSON.optLong("id") : 0;
		if (templateID == 0 && templateJSON != null) { // Check Allowed Value
			// The id resolved from the template object's other values is written back into the
			// request's template JSON, so later steps see an id.
			templateID = APIFrameworkUtil.checkAllowedValueAndGetId(Entity.getByName("change"), EntityFields.getFieldByName(Entity.getByName("change"), "template"), null, templateJSON, null);
			templateJSON.put("id", templateID);
		} else if (templateJSON == null) {
			EntityOperation operation = request.operation;
			if (EntityOperation.ADD.equals(operation)) {
				// On ADD with no template, the default template id is merged into the bean, so the
				// saved record carries it.
				templateID = ChangeTemplateUtil.getInstance().getDefaultTemplateID();
				JSONObject id = new JSONObject().put("id", templateID);
				eob.merge(new JSONObject().put("template", id));
			} else if (EntityOperation.UPDATE.equals(operation)) {
				// On UPDATE with no template, the existing record's template is kept. getLong
				// throws if the old bean's template has no id. For other operations the id stays 0
				// and is passed on as is.
				templateID = oldBean.optJSONObject("template").getLong("id");
			}
		}
		// The result is discarded here. The call loads the template into the request context for
		// later reads, and it throws SDPAPIException 4001 when the fetch fails.
		getTemplateJson(templateID, request);
		return templateID;
	}

	/**
	 * Get Change template details. Check if template details are already queried and stored in context. If none, query to get the template details.
	 * @param templateID Template ID. If null, retrieve it from the current bean object on ADD or from the old bean on UPDATE.
	 * @param  apiRequest API request object
	 */
	public JSONObject getTemplateJson(Long templateID, APIRequest apiRequest) throws Exception {
		// The cache key is "change_template" without the id, so a stored template whose id differs
		// from the templateID passed is queried again and replaced.
		JSONObject templateDetailsJSON = (JSONObject) apiRequest.getTransientValue("change_template");
		// With a null templateID, any template already stored is reused. A fetch happens only when
		// nothing is stored, or when a different id is asked for.
		if (templateDetailsJSON == null || (templateID != null && templateID.longValue() != templateDetailsJSON.getJSONObject("change_template").optLong("id"))) {
			if (templateID == null) {
				JSONObject templateJSON = null;
				EntityOperation operation = apiRequest.operation;
				if (operation.equals(EntityOperation.ADD)) {
					templateJSON = apiRequest.inputData.getCurrentBeanObject().getJSONObject("template");
				} else if (operation.equals(EntityOperation.UPDATE)) {
					templateJSON = apiRequest.authInfo.oldBean.getJSONObject("template");
				}else {
					// Operations other than ADD and UPDATE return null without fetching when no id
					// is given.
					return null;
				}
				templateID = templateJSON.getLong("id");
			}
			// Goes through getChangeTemplate, so the stored JSON has the layouts of all stages,
			// which getTemplateProperties reads.
			templateDetailsJSON = ChangeTemplateODAPIUtil.getInstance().getChangeTemplate(templateID);
			JSONObject responseStatus = templateDetailsJSON.optJSONObject("response_status");
			// Expects a response_status object in the result. A "failed" status in any letter case
			// is turned into error 4001 for change_template.
			if ("failed".equalsIgnoreCase(responseStatus.optString("status"))) {
				throw new SDPAPIException(4001, "change_template");
			}
			// Stored under the shared key, replacing any template kept earlier in this request.
			apiRequest.setTransientValue("change_template", templateDetailsJSON);
		}
		return templateDetailsJSON;
	}

	/**
	 * Returns the field list that getTemplateProperties built for the stage's internal name,
	 * including template and workflow for Submission. The result is null when the template has no
	 * layout for that stage.
	 */
	public ArrayList getTemplateStageWiseFields(JSONObject stageJSON,long templateid) throws Exception{
		   HashMap templateProperties = getTemplateProperties(templateid);
		   HashMap stageWiseFields= (HashMap) templateProperties.get("STAGE_WISE_FIELDS");
		   ArrayList fieldsInStage=(ArrayList) stageWiseFields.get(stageJSON.optString("internal_name"));
		   return fieldsInStage;
		}
}
