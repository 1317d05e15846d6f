/*
 * Turns stored request templates and their child records (questions, resource sections, task
 * templates, task dependencies and request_fafr rows) into JSON payloads in the target API's
 * shape, choosing its behaviour from the inherited entityName. getTotalCount prepares shared
 * state: a task key base and, when ServiceCatalog is enabled, the OD org roles that the approval
 * conversion reads later. getSubEntityIdList queries child rows, returns their ids and stores
 * lookup maps as transient values on the child's EntityDetailsForm; getData later reads the
 * resTemplateMapping map back when it runs for a resource. getData fetches one record's JSON and
 * hands it to getTransformedEntityData, which renames, restructures and sanitises fields in place.
 * So for a resource, getSubEntityIdList must run before getData, and for request_template approval
 * levels with org roles, getTotalCount must run before getTransformedEntityData.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.resources.ResourceQuestionUtil;
import com.calvodex.servicedesk.template.request_templates.RequestTemplateAPIHandler;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds per-instance state that carries between calls: question field keys gathered from the
 * remote API and the org roles fetched by getTotalCount.
 */
public class RequestTemplateMigrationHandler extends DefaultEntityMigrationHandler{

    private static Logger logger = Logger.getLogger(RequestTemplateMigrationHandler.class.getName());
    
    /**
     * Maps a question's text to its remote field_key. It is filled page by page by
     * setODQuestionJSON and never cleared, so a later question with the same text overwrites the
     * earlier key.
     */
    private JSONObject questionsJson = new JSONObject();
    /**
     * Stays null until getTotalCount assigns it, which happens only when the count is positive and
     * ServiceCatalog is enabled. Approval org-role conversion looks role names up in it by key.
     */
    private JSONObject orgRolesFromOD;
    
    public RequestTemplateMigrationHandler(){
        logger.log(Level.INFO, "RequestTemplateMigrationHandler instantiated");
    }
    
    @Override
    public Long getTotalCount() throws Exception{
    	// Questions are skipped when ServiceCatalog is off: a zero total is recorded and
    	// persisted, and the superclass count is never queried.
    	if("question".equals(this.entityName) && !HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
    		entityDetails.setTotalCount(0L);
    		EntityMetaDataHandler.getInstance().updateEntityDetails(entityDetails);
    		return new Long(0L);
    	}
        Long totalCount = super.getTotalCount();
        if(totalCount > 0){
        	// Stays 0 when TaskDetails has no rows.
        	Long maxID = 0L;
        	SelectQuery taskQuery = new SelectQueryImpl(Table.getTable("TaskDetails"));
        	taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
        	// Sorting TASKID in descending order and limiting the range to one row returns only
        	// the largest existing TASKID.
        	taskQuery.addSortColumn(new SortColumn(Column.getColumn("TaskDetails", "TASKID"), false));
    	    Range range = new Range(1,1);
    	    taskQuery.setRange(range);
    	    DataObject dob = DataAccessUtil.getInstance().get(taskQuery);
    		if(dob.containsTable("TaskDetails")) {
    			Row row = dob.getFirstRow("TaskDetails");
    			// The key base is set 1000 above the largest existing id, for example a largest
    			// TASKID of 5200 gives 6200.
    			maxID = ((Long)row.get("TASKID"))+1000;
    		}
    		entityDetails.setTaskTempKeyValue(maxID);
    		if(HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
    			// Fetched once per count so that every later request_template transform can map
    			// org-role names to xpaths without another remote call.
    			orgRolesFromOD = OPtoODMigrationUtil.getInstance().getODOrgRolesJSON(this.odUrlMap);
    		}
        }
        return totalCount;
    }
    
    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception{
 	    JSONObject entityData = null;
        if(this.entityName.equals("resource")){
        	// This map is stored by getSubEntityIdList for the resource entity. It maps each
        	// MAPPINGID, which is this entity's primary key, to its RESOURCEID.
        	HashMap resMapping = (HashMap)this.entityDetails.getTransientValue("resTemplateMapping");
        	Long mappingId = this.entityDetails.getPrimaryKeyValue();
        	Long resId = (Long) resMapping.get(mappingId);
            // Resource sections are always fetched through the "OD" framework under the singular
            // key resource_section, whatever framework the entity details name.
            entityData = OPtoODMigrationUtil.getInstance().getResponseJSON("resource_section", resId, null, null, null, null,"OD");
        } else if(this.entityName.equals("question")) {
        	if("OD".equals(this.entityDetails.getApiFramework())) {
        		entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(this.entityName, this.entityDetails.getPrimaryKeyValue(), null, null, null, null,this.entityDetails.getApiFramework());
        	} else {
				 // For the non-OD framework, the local question details are wrapped as
				 // {"question": ...} so the transform step finds them under the same key the OD
				 // response uses.
				 entityData = new JSONObject();
				 entityData.put("question", ResourceQuestionUtil.getInstance().getQuestionDetails(this.entityDetails.getPrimaryKeyValue()));
			 }
        } else{
        	// Every other entity is fetched by its plural name, for example request_template is
        	// fetched as request_templates.
        	entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(this.getPluralName(), this.entityDetails.getPrimaryKeyValue(), null, null, null, null,this.entityDetails.getApiFramework());
        }
        return this.getTransformedEntityData(entityData);
 }
    
    @Override
    public String getPluralName() throws Exception{
       // Appends a single "s" with no other inflection, so "question" gives "questions".
       return this.entityName + "s";
    }
    
    @Override
    public Map<String, String> getOPtoODAtrributeMap() throws Exception{
        
        Map<String, String> optoodAttributeMap = new HashMap<String, String>();
        
        if(this.entityName.equals("request_template")){
            optoodAttributeMap.put("description", "comments");
            optoodAttributeMap.put("approval_configurations", "approval_configuration");
            optoodAttributeMap.put("task_configurations", "task_configuration");
        } else if(this.entityName.equals("question")){
            optoodAttributeMap.put("has_cost", "is_cost_enabled");
            optoodAttributeMap.put("has_images", "is_image_enabled");
        }
        
        return optoodAttributeMap;
    }
    
    @Override
    public List<Map<String, String>> getUdfModuleList() throws Exception{
        List<Map<String,String>> udfModuleMap = new ArrayList<Map<String,String>>();
        if(this.entityName.equals("request_template")|| this.entityName.equals("request_fafr")){
            Map<String, String> udfMap = new HashMap<String, String>();
            udfMap.put("module", "REQUEST");
            udfModuleMap.add(udfMap);
        }
        return udfModuleMap;
    }
    
    @Override
    public Criteria getUDFCriteria() throws Exception{
        
        if(this.entityName.equals("request_template")){
            Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_Fields*", 2);
            criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_Multi_Fields*", 2));
            if(HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
            	criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "ServiceCatalog_Fields*", 2));
            	criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "ServiceReq_*", 2));
            }
            return criteria;
        }
        return null;
    }
    
    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception{
        // Resource JSON skips the generic superclass transform because modifyResourceJson rebuilds
        // it completely below.
        if(!this.entityName.equals("resource")){
            super.getTransformedEntityData(entityData);
        }        
        if(this.entityName.equals("request_template")){
            // Every step in this branch changes entityJSON in place, so the entityData returned at
            // the end already holds the changes.
            JSONObject entityJSON = (JSONObject)entityData.get(this.entityName);
            JSONObject moduleJSON = new JSONObject();
            moduleJSON.put("name", "request");
            entityJSON.put("module", moduleJSON);
            String name=(String)entityJSON.get("name");
            // Only the exact, case-sensitive name "Default Request" is flagged as default.
            if(name.equals("Default Request")){
                entityJSON.put("is_default", true);
            }else{
                entityJSON.put("is_default", false);
            }
            // A disabled template is marked inactive. This never clears an inactive flag that is
            // already true. getBoolean throws if either key is missing.
            if(!entityJSON.getBoolean("is_enabled") || (entityJSON.getBoolean("inactive"))){
                entityJSON.put("inactive", true);
            }
            // task_configuration must be present, because getJSONObject throws when it is missing.
            // The rename keeps the value and only changes the key.
            JSONObject task_config = entityJSON.getJSONObject("task_configuration");
            if(task_config.has("trigger_after_approval")){
                task_config.put("trigger_after_approved",task_config.get("trigger_after_approval"));
                task_config.remove("trigger_after_approval");
            }
            
            if(entityJSON.has("approval_levels")){
                boolean deleteApprovalLevels = false;
                JSONArray approval_levels = entityJSON.getJSONArray("approval_levels");
                // Each level's approvers object is converted in place and re-keyed as
                // service_approvers, while display_name and internal_name are dropped.
                for(int i =0;i<approval_levels.length();i++){
                    JSONObject level = (JSONObject) approval_levels.get(i);
                    if(level.has("approvers")){
                        JSONObject approvers = level.getJSONObject("approvers");

                        // Only level 1 is checked for emptiness. If level 1 has no org roles and
                        // no users, the loop stops early and the whole approval_levels array is
                        // removed after the loop, including any later levels. An empty level 2 or
                        // higher is kept.
                        if(level.getInt("level") == 1 && approvers.getJSONArray("org_roles").length() == 0 && approvers.getJSONArray("users").length() == 0){
                            deleteApprovalLevels = true;
                            break;
                        } 

                        // convert org_role xpath
                        JSONArray jsonArray = new JSONArray();
                        JSONArray orgRoles = approvers.getJSONArray("org_roles");
                        for(int j = 0; j < orgRoles.length(); j++) {
                            JSONObject orgRole = (JSONObject)orgRoles.get(j);
                            // Each role name is first mapped to its remote name. A role absent
                            // from orgRolesFromOD is silently dropped, so the rebuilt array can be
                            // shorter than the original.
                            String orgRoleName = OPtoODMigrationUtil.getInstance().getODOrgRoleNameForOP(orgRole.get("name").toString());
                            if(!orgRolesFromOD.isNull(orgRoleName)) {
                            	String pathName = orgRolesFromOD.getJSONObject(orgRoleName).get("xpath").toString();
                            	// Each kept role becomes {"xpath":{"path":<xpath>}}, using the
                            	// xpath recorded for that role in orgRolesFromOD.
                            	jsonArray.put(new JSONObject().put("xpath", new JSONObject().put("path", pathName)));
                            }
                        }                     

                        // convert user names
                        JSONArray users = approvers.getJSONArray("users");
                        for(int index =0; index < users.length(); index++) {
                            JSONObject user = (JSONObject)users.get(index);
                            String userName = user.getString("name");
                            // User names are rewritten in place inside the same users array, so
                            // the approvers object keeps the converted names.
                            userName = super.convertToODSDPSafeString(userName);
                            user.put("name", userName);
                        }

                        // The converted roles replace the original role objects, which carried
                        // names rather than xpaths.
                        approvers.remove("org_roles");
                        approvers.put("org_roles", jsonArray);

                        level.put("service_approvers",approvers);
                        level.remove("approvers");
                    }
                    level.remove("display_name");
                    level.remove("internal_name");

                }
                if(deleteApprovalLevels){
                    entityJSON.remove("approval_levels");
                }

            }
        	
        	JSONArray layouts = entityJSON.getJSONArray("layouts");
        	// A resource_index of -1 is treated as a missing resource layout below. The technician
        	// and requester indexes are used directly, so both layouts must exist.
        	int tech_index = RequestTemplateAPIHandler.getInstance().getLayoutIndex(layouts, "technician_layout");
        	int req_index = RequestTemplateAPIHandler.getInstance().getLayoutIndex(layouts, "requester_layout");
        	int resource_index = RequestTemplateAPIHandler.getInstance().getLayoutIndex(layouts, "resource_layout");
        	JSONArray tech_sections = layouts.getJSONObject(tech_index).getJSONArray("sections");
        	JSONArray req_sections = layouts.getJSONObject(req_index).getJSONArray("sections");

        	// modifyChanges and includeSection change the arrays they are given and return the
        	// same array, so the layouts inside entityJSON are updated as well.
        	tech_sections = modifyChanges(tech_sections,"technician_layout"); 
        	req_sections = modifyChanges(req_sections,"requester_layout"); 

        	// A full-width description section is appended only when no field in any section of
        	// that layout is already named "description", ignoring case.
        	if(!isDespAvailable(tech_sections)){
        		includeSection(tech_sections,"description");
        	}
        	if(!isDespAvailable(req_sections)){
        		includeSection(req_sections,"description");
        	}
        	// A Resolution section is always appended to the technician layout, even if one
        	// already exists. The requester layout never gets one.
        	tech_sections = includeSection(tech_sections,"Resolution");
        	if(resource_index != -1){
        		// The resource layout is removed only after the other two indexes have been read,
        		// so their positions are not shifted.
        		layouts.remove(resource_index);
        	}

            if(entityJSON.has("support_groups")){
                JSONArray sprtGrpsJSONArray = entityJSON.getJSONArray("support_groups");

                for(int i=0; i < sprtGrpsJSONArray.length(); i++){
                    JSONObject supportGroup = sprtGrpsJSONArray.getJSONObject(i);
                    // Groups without a site are left unchanged. Each group that has a site gets a
                    // {name, id} site object.
                    Long siteId = HdServiceDeskUtil.getInstance().getSiteForGroup(supportGroup.getLong("id"));
                    if(siteId != null){
                        String siteName = HdServiceDeskUtil.getInstance().getSiteName(siteId);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("name", siteName);
                        jsonObject.put("id", siteId);
                        supportGroup.put("site", jsonObject);
                    }
                }
            }
      
            
            if(entityJSON.has("request")){
                JSONObject defaultValueJSON = entityJSON.getJSONObject("request");
                if(defaultValueJSON.has("technician")){
                    JSONObject technicianJSON = defaultValueJSON.getJSONObject("technician");
                    // The technician's email is looked up from its id and added next to the
                    // existing technician fields.
                    technicianJSON.put("email_id", HdServiceDeskUtil.getInstance().getUserEMailID(technicianJSON.getLong("id")));
                }
                // The description object is replaced by its plain content string.
                defaultValueJSON = removeInlineImages(defaultValueJSON);
                if(defaultValueJSON.has("udf_fields")) {
                    JSONObject udf_fields = (JSONObject)defaultValueJSON.get("udf_fields");
                    JSONObject modifiedJson = new JSONObject();
                    Iterator<String> keys = udf_fields.keys();
                    // Keys are re-written under their udfFieldsMap names, and keys with no mapping
                    // are dropped. For example, if udf_sline_1 maps to X, its safe-string value
                    // ends up under X. The modified map replaces the original udf_fields.
                    while(keys.hasNext()){
                        String key = keys.next();
                        if(udfFieldsMap.get(key)!=null) {
                            // A udf_date value object whose value is the string "0" is blanked to
                            // "" before being copied.
                            if(key.startsWith("udf_date") && udf_fields.get(key) instanceof JSONObject && "0".equals(udf_fields.getJSONObject(key).get("value"))) {
                                udf_fields.getJSONObject(key).put("value","");
                            }
                            Object value = udf_fields.get(key);
                            if(value!=null && value!=JSONObject.NULL) {
                            	if(key.startsWith("udf_pick_")) {
                            		// A pick-list value is cleaned and copied as a string, even
                            		// when it was not a string before.
                            		value=removeInvalidCharsInUDFOptions(value.toString());
                            	}
                            	if(key.startsWith("udf_multiselect_")) {
                            		// A multi-select value must be a JSONArray. Its entries are
                            		// cleaned in place, so the same array is copied.
                            		JSONArray jsonArray= (JSONArray)value;
                            		for(int i=0;i<jsonArray.length();i++) {
                            			jsonArray.put(i,removeInvalidCharsInUDFOptions(jsonArray.getString(i)));
                            		}
                            	}
                            	
                            	// Single-line and multi-line text values are made safe only when
                            	// they are strings. JSON null values skip every cleaning step but
                            	// are still copied under the mapped key.
                            	if(value instanceof String && (key.startsWith("udf_sline_") || key.startsWith("udf_mline_"))) {
                            		value = convertToODSDPSafeString(value.toString());
                            	}
                            }
                            modifiedJson.put(udfFieldsMap.get(key), value);
                       }
                    }
                    defaultValueJSON.put("udf_fields", modifiedJson);

                }
                // Null or JSON-null subjects and impact details are left untouched. Only present,
                // non-null values are made safe.
                if(defaultValueJSON.has("subject") && defaultValueJSON.get("subject")!=null && defaultValueJSON.get("subject")!=JSONObject.NULL) {
                	defaultValueJSON.put("subject", convertToODSDPSafeString(defaultValueJSON.optString("subject")));
                }
                if(defaultValueJSON.has("impact_details") && defaultValueJSON.get("impact_details")!=null && defaultValueJSON.get("impact_details")!=JSONObject.NULL) {
                    defaultValueJSON.put("impact_details", convertToODSDPSafeString(defaultValueJSON.optString("impact_details")));
                }
            }
            // Defaults to false. It becomes true only when the RequesterFeatures setting
            // ON_BEHALF_OF_USERFIELD equals "true", ignoring case. A missing setting keeps false.
            entityJSON.put("is_obo_enabled", false);
            String isOBOEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_BEHALF_OF_USERFIELD","RequesterFeatures");
            if(isOBOEnabled!=null && isOBOEnabled.equalsIgnoreCase("true")){
                entityJSON.put("is_obo_enabled", true);
            }
        } else if(this.entityName.equals("resource")){
        	// The resource payload is replaced by a newly built {"resource": ...} object rather
        	// than edited in place.
        	entityData = modifyResourceJson(entityData);
        } else if(this.entityName.equals("question")){
        	JSONObject question ;
        	question = (JSONObject)entityData.get(this.entityName);
        	// modifyQuestionAPI edits and returns the same object, so entityData already carries
        	// the changes and the reassignment is not needed.
        	question = modifyQuestionAPI(question);
        }
        return entityData;
    }

    /**
     * Normalises each section for the target layout: the column count moves from the section onto
     * its fields, the section gets a 1×1 size, and a field_align value is chosen. The array is
     * changed in place and returned.
     */
    private JSONArray modifyChanges(JSONArray tech_sections,String layoutType) throws Exception{
        boolean is_found = false;
        for(int i = 0; i < tech_sections.length(); i++){
            JSONObject section = (JSONObject)tech_sections.get(i);
            boolean is_req_details_sec = false;
            // Only the first section named exactly "Requester Details" gets the requester-specific
            // field renames. Later sections with the same name are treated as ordinary sections.
            if((section.get("name").toString().equals("Requester Details")) && (!is_found)){
                is_req_details_sec = true;
                is_found = true;
            }
            // The column count must be read before it is removed from the section, because
            // includeCOl_ROW_size needs it to size the fields.
            Integer column_count = section.getInt("column_count");

            section.remove("column_count");
            JSONObject position = section.getJSONObject("position");
            int col_size = 1;
            int row_size = 1;
            position.put("col_size", col_size);
            position.put("row_size", row_size);
            if(position.has("field_align")){
                position.remove("field_align");
            }
            // An existing section field_align is kept. Otherwise the value is taken from
            // style_properties.field_style.field_align, and "left-right" is used when that is
            // absent.
            if(!section.has("field_align")){
                if(position.has("field_align")){
                    section.put("field_align", position.get("field_align"));
                } else if(section.has("style_properties") && section.optJSONObject("style_properties").has("field_style") && section.optJSONObject("style_properties").optJSONObject("field_style").has("field_align")){
                    section.put("field_align", section.optJSONObject("style_properties").optJSONObject("field_style").get("field_align"));
                } else{
                    section.put("field_align", "left-right");
                }
            }
            if(position.has("field_align")){
                position.remove("field_align");
            }
            JSONArray fields = section.getJSONArray("fields");
            fields = includeCOl_ROW_size(fields,is_req_details_sec,column_count,layoutType);
        }
        return tech_sections;
    }
    
    /**
     * Sets each field's position and renames fields for the target schema. With column_count 1,
     * every field gets col_size 2, spanning the row. With column_count 2, fields keep their own
     * col and row and get col_size 1.
     */
    private JSONArray includeCOl_ROW_size(JSONArray fields,boolean is_req_details_sec,Integer column_count,String layoutType) throws Exception{
        int col_size = 1;
        int row_size = 1;
        if(column_count == 1){
            col_size = 2;
        }
        int row_index = 1;
        for(int i = 0; i < fields.length(); i++){
            JSONObject field = (JSONObject)fields.get(i);
            String field_name = field.get("name").toString();
            JSONObject position = field.getJSONObject("position");
                    // With more than two columns, fields are re-flowed into two columns in order.
                    // Fields 0 to 3 become col 1 row 1, col 2 row 1, col 1 row 2 and col 2 row 2.
                    if(column_count > 2){
                        position.put("col",(i % 2) + 1);
                        position.put("row",row_index);
                        if((i + 1) % 2 == 0){
                            row_index++;
                        }
                        col_size = 1;
                    }
                    position.put("col_size", col_size);
                    position.put("row_size", row_size);
                    if(position.has("field_align")){
                    position.remove("field_align");
                    }
            // In the Requester Details section, requester_name becomes requester and asset becomes
            // assets. In any other section, approvers becomes service_approvers.
            if(is_req_details_sec){
                if(field_name.equals("requester_name")){
                    
                    field.remove("name");
                    field.put("name", "requester");
                } else if(field_name.equals("asset")){
                    field.remove("name");
                    field.put("name", "assets");
                }  
            } else{
                if(field_name.equals("approvers") ){
                   
                    field.remove("name");
                    field.put("name", "service_approvers");
                }
                else if((field_name.indexOf("udf_") >= 0) && (udfFieldsMap.get(field_name)!=null)){
                    
                    field.remove("name");
                    field.put("name", "udf_fields."+ udfFieldsMap.get(field_name));

                }
            }
        }
        return fields;
    }
    
    /**
     * Appends to the given array a full-width section (col_size 2) holding one field at row 1, col
     * 1. Callers only pass "Resolution" or "description". Any other value would leave the field
     * without a name. The field is visible to requesters, not editable by them, and not mandatory.
     */
    private JSONArray includeSection(JSONArray tech_sections,String field_type) throws Exception{
                JSONObject res_sec = new JSONObject();
               res_sec.put("name", field_type);

                JSONObject position = new JSONObject();
                // The new section goes below the existing ones. nextRowValue needs the array to be
                // non-empty.
                position.put("row", nextRowValue(tech_sections));
                position.put("col", 1);
                position.put("col_size", 2);
                position.put("row_size", 1);
                res_sec.put("position", position);

                res_sec.put("field_align", "left-right");
                res_sec.put("collapsed_state", "expanded");

                JSONArray fields = new JSONArray();
                JSONObject field = new JSONObject();
                if(field_type.equalsIgnoreCase("Resolution")){
                // The Resolution section's field points at the content inside resolution rather
                // than at resolution itself.
                field.put("name", "resolution.content");
                } else if(field_type.equalsIgnoreCase("description")){
                        field.put("name", "#testingmuru");
                        field.put("name", "description");
                    }
                position = new JSONObject();
                position.put("row", 1);
                position.put("col", 1);
                position.put("col_size", 2);
                position.put("row_size", 1);
                field.put("position", position);
                field.put("requester_can_edit", false);
                field.put("requester_can_view", true);
                field.put("mandatory", false);
                fields.put(field);
                res_sec.put("fields", fields);
                
            
                tech_sections.put(res_sec);
        return tech_sections;
    }
    
    /**
     * Replaces the description object with its content string, dropping every other key of that
     * object. description must hold an object with a content key.
     */
    private JSONObject removeInlineImages(JSONObject defaultValueJSON) throws Exception{
        if(defaultValueJSON.has("description")){
            String content = defaultValueJSON.getJSONObject("description").get("content").toString();
            defaultValueJSON.remove("description");
            defaultValueJSON.put("description",content);
        }
        return defaultValueJSON;
    }
    
    /**
     * Builds {"resource": {questions, id, title, description}} from the resource_section response.
     * The id is this entity's primary key, which is the mapping id rather than the resource id.
     */
    private JSONObject modifyResourceJson(JSONObject entityData) throws Exception{
        JSONObject constructed_resource_obj = new JSONObject();
            JSONArray qnsArray = new JSONArray();
                JSONObject resource = entityData.getJSONObject("resource_section");
                JSONArray question_associations = resource.getJSONArray("question_associations");
                for(int j =0 ;j<question_associations.length();j++){
                    JSONObject constructed_qnObj = new JSONObject();
                    JSONObject asscn = question_associations.getJSONObject(j);
                    JSONObject positionObj = asscn.getJSONObject("position");
                    JSONObject qnObj = asscn.getJSONObject("question");
                    // optString returns "" for a missing type, so a type is always written,
                    // possibly as an empty string.
                    String field_type = qnObj.optString("type");
                    if(field_type != null){
                        // pick_list and radio both become select, and the field key uses the
                        // mapped type. A radio question with id 42 gets "qstn_select_42".
                        if(field_type.equals("pick_list") || field_type.equals("radio")){
                            field_type = "select";
                        }  
                        constructed_qnObj.put("type",field_type);
                    }
                    Long qnId = qnObj.getLong("id");
                    String field_key = "qstn_"+field_type+"_"+qnId;
                    constructed_qnObj.put("id",qnId);
                    constructed_qnObj.put("question",convertToODSDPSafeString(qnObj.getString("name")));
                    constructed_qnObj.put("is_cost_enabled",qnObj.getBoolean("has_cost"));
                    constructed_qnObj.put("pii",qnObj.getBoolean("is_pii"));
                    constructed_qnObj.put("field_key",field_key);
                    // The association's position column becomes question_column and its row
                    // becomes question_order.
                    constructed_qnObj.put("question_column",positionObj.getLong("column"));
                    constructed_qnObj.put("question_order",positionObj.getLong("row"));
                    qnsArray.put(constructed_qnObj);
                }
            constructed_resource_obj.put("questions",qnsArray);
            constructed_resource_obj.put("id",this.entityDetails.getPrimaryKeyValue());
            constructed_resource_obj.put("title",convertToODSDPSafeString(resource.getString("name")));
            // optString gives "" when the resource has no description, so the key is always
            // present.
            constructed_resource_obj.put("description",resource.optString("description"));
        
        JSONObject resourceObj = new JSONObject();
        resourceObj.put("resource",constructed_resource_obj);
        return resourceObj;
    }
    
    /**
     * Renames isPII to pii and api_key to field_key, and maps type values: pick_list and radio
     * become select, and simple becomes yes/no. Other types pass through unchanged. The object is
     * edited in place and returned.
     */
    private JSONObject modifyQuestionAPI(JSONObject question) throws Exception{
    	if(question.has("isPII")){
            question.put("pii",question.get("isPII"));
            question.remove("isPII");
        }
    	if(question.has("api_key")){
            question.put("field_key",question.get("api_key"));
            question.remove("api_key");
            // When the entity is a resource, a field key collected by setODQuestionJSON for the
            // same question text replaces the api_key value.
            if(this.entityName.equals("resource")){
           	 if(questionsJson.has(question.get("question").toString())){
           		 String od_field_key = questionsJson.get(question.get("question").toString()).toString();
           		 question.put("field_key",od_field_key);
           	 }
            }
        }
    	if(question.has("type")){
    		String field_type = question.get("type").toString();
            if(field_type.equals("pick_list") || field_type.equals("radio")){
                field_type = "select";
            }else if(field_type.equals("simple")){
            	field_type = "yes/no";
            }
            question.put("type", field_type);
        }
    	// Answer option names are made safe only for the question entity. Every option must have a
    	// string name, or getString throws.
    	if("question".equals(this.entityName)) {    	
    		if(question.has("name")){
   		 		question.put("name",question.getString("name"));
    		}
    		if(question.has("question")){
   		 		question.put("question",question.getString("question"));
    		}
    		if(question.has("answer_options")){
    			JSONArray answerOptionsArray = question.getJSONArray("answer_options");
    			for(int i=0;i<answerOptionsArray.length();i++) {
    				JSONObject answerObj = answerOptionsArray.getJSONObject(i);
    				answerObj.put("name", convertToODSDPSafeString(answerObj.getString("name")));
    			}
    		}
    	}
    	return question;
    }

    @Override
    public ArrayList<Long> getSubEntityIdList(EntityDetailsForm subEntityDetails) throws Exception{
        Long primaryKeyValue = this.entityDetails.getPrimaryKeyValue();
        ArrayList<Long> subEntityIdList = new ArrayList<>();
        
        String primaryKeyDefinition = subEntityDetails.getPrimaryKeyDefinition();
        String foreignKeyDefinition = subEntityDetails.getForeignKeyDefinition();
        int index = primaryKeyDefinition.indexOf(':');
        String tableName = primaryKeyDefinition.substring(0, index);
        String primaryKeyColumn = primaryKeyDefinition.substring(index+1 , primaryKeyDefinition.length());
        
        int fIndex = foreignKeyDefinition.indexOf(':');
        String foreignTable = foreignKeyDefinition.substring(0, fIndex);
        String foreignKeyColumn =foreignKeyDefinition.substring(fIndex+1,foreignKeyDefinition.length());

        // The returned ids are TEMPLATEID values. TaskTemplateMap maps each template id back to
        // its row's primary key. If a template id appears twice, the list holds it twice and the
        // map keeps the last row.
        if("task_template".equals(subEntityDetails.getEntityName())){
               SelectQueryImpl requestTaskQuery = new SelectQueryImpl(Table.getTable(tableName));
            requestTaskQuery.addSelectColumn(Column.getColumn(tableName, primaryKeyColumn));
            requestTaskQuery.addSelectColumn(Column.getColumn(tableName, foreignKeyColumn));
            requestTaskQuery.addSelectColumn(Column.getColumn(tableName, "TEMPLATEID"));
            requestTaskQuery.setCriteria(new Criteria(Column.getColumn(tableName, foreignKeyColumn), primaryKeyValue, 0));
               DataObject requestTaskDO = DataAccessUtil.getInstance().get(requestTaskQuery);
               if(requestTaskDO.containsTable(tableName)){
                   Iterator iter = requestTaskDO.getRows(tableName);
                Map<Long,Long> taskTemplateMap = new HashMap<Long,Long>();
                while(iter.hasNext()){
                    Row row = (Row) iter.next();
                    Long templateID = (Long) row.get("TEMPLATEID");
                    subEntityIdList.add(templateID);
                    taskTemplateMap.put(templateID, (Long) row.get(primaryKeyColumn));
                     }
                subEntityDetails.setTransientValue("TaskTemplateMap",taskTemplateMap);
                   }           
               return subEntityIdList;
        }
        
        else if("task_dependency".equals(subEntityDetails.getEntityName())){
               // Dependencies are flagged for bulk handling. Each DEPENDENCY_INDEX is returned as
               // an id and mapped to its [TASKID, CHILD_TASKID] pair.
               subEntityDetails.setIsBulkOperation(true);
               
                SelectQueryImpl taskDependencySql = new SelectQueryImpl(Table.getTable(tableName));
                taskDependencySql.addJoin(new Join(tableName,foreignTable, new String[]{primaryKeyColumn},new String[]{foreignKeyColumn},2));
                taskDependencySql.addSelectColumn(Column.getColumn(tableName, "*"));
               taskDependencySql.addSelectColumn(Column.getColumn(foreignTable, foreignKeyColumn));
               // Rows are tied to this template through the joined table's REQTEMPLATEID, not
               // through the dependency table itself.
               taskDependencySql.setCriteria(new Criteria(Column.getColumn(foreignTable, "REQTEMPLATEID"), primaryKeyValue, 0));
            DataObject taskDepDO = DataAccessUtil.getInstance().get(taskDependencySql);
           if(taskDepDO.containsTable(tableName)){
                Iterator iter = taskDepDO.getRows(tableName);
                Map<Long, List<Long>>taskDependencyMap = new HashMap<Long, List<Long>>();
                while(iter.hasNext()){
                    Row depRow = (Row) iter.next();
                    Long dependenyIndex = (Long) depRow.get("DEPENDENCY_INDEX");
                    List<Long> taskids = new ArrayList<Long>();
                    taskids.add((Long) depRow.get("TASKID"));
                    taskids.add((Long) depRow.get("CHILD_TASKID"));
                    taskDependencyMap.put(dependenyIndex,taskids);
                    subEntityIdList.add(dependenyIndex);
                }
                subEntityDetails.setTransientValue("TaskDependencyMap", taskDependencyMap);
                
                // As with task keys in getTotalCount, this is 1000 above the largest existing
                // DEPENDENCY_INDEX, or 0 when the table is empty. It is computed only when this
                // template has dependency rows.
                Long taskDepKeyValue = 0L;
                SelectQuery taskDependencyKey = new SelectQueryImpl(Table.getTable("Task_Dependencies"));
                taskDependencyKey.addSelectColumn(Column.getColumn("Task_Dependencies", "DEPENDENCY_INDEX"));
                taskDependencyKey.addSortColumn(new SortColumn(Column.getColumn("Task_Dependencies", "DEPENDENCY_INDEX"), false));
        	    taskDependencyKey.setRange(new Range(1,1));
        	    DataObject dob = DataAccessUtil.getInstance().get(taskDependencyKey);
        	    if(dob.containsTable("Task_Dependencies")) {
        	    	Row row = dob.getFirstRow("Task_Dependencies");
        	    	taskDepKeyValue = ((Long)row.get("DEPENDENCY_INDEX"))+1000;
        	    }
        	    subEntityDetails.setTransientValue("TaskDependencyKeyValue",taskDepKeyValue);
           }
         // The task_template and task_dependency branches return early, so the question-import
         // check below runs only for the remaining child entities.
         return subEntityIdList;
        }
        else{
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
            sql.addSelectColumn(Column.getColumn(tableName, primaryKeyColumn));
            if("request_fafr".equals(subEntityDetails.getEntityName())){
            	sql.addSelectColumn(Column.getColumn(tableName,"MODULE"));
            	sql.addSelectColumn(Column.getColumn(foreignTable, foreignKeyColumn));
            	// The primary key columns are joined on both sides, and the rows are filtered by
            	// this template's foreign key and by a MODULE criterion over the list INCIDENT,
            	// SERVICE.
            	sql.addJoin(new Join(tableName,foreignTable,new String [] {primaryKeyColumn},new String [] {primaryKeyColumn},1));
            	Criteria criteria = new Criteria(Column.getColumn(foreignTable, foreignKeyColumn), primaryKeyValue, 0);
            	List moduleList = Arrays.asList(new String[]{"INCIDENT", "SERVICE"});
                criteria = criteria.and(new Criteria(Column.getColumn(tableName, "MODULE"),moduleList.toArray(),8));
	            sql.setCriteria(criteria);
            }else if("resource".equals(subEntityDetails.getEntityName())){
            	// The resource mapping table joins on TEMPLATEID and selects all columns from both
            	// tables, because the loop needs MAPPINGID and RESOURCEID.
            	sql.addJoin(new Join(tableName,foreignTable,new String [] {"TEMPLATEID"},new String [] {foreignKeyColumn},1));
            	sql.addSelectColumn(Column.getColumn(tableName,"*"));
            	sql.addSelectColumn(Column.getColumn(foreignTable,"*"));
            	sql.setCriteria(new Criteria(Column.getColumn(tableName, foreignKeyColumn), primaryKeyValue, 0));
            } else {
            	Criteria criteria = new Criteria(Column.getColumn(tableName, foreignKeyColumn), primaryKeyValue, 0);
            	sql.setCriteria(criteria);
            }
            
            DataObject dob = DataAccessUtil.getInstance().get(sql);
            HashMap resMapping = new HashMap();
            if(dob.containsTable(tableName)){
                Iterator itr = dob.getRows(tableName);
                while(itr.hasNext()){
                    Row row = (Row)itr.next();
                    if("resource".equals(subEntityDetails.getEntityName())){
                        // For resources, the returned ids are mapping ids. Their resource ids are
                        // kept in resMapping, which getData reads back through the
                        // resTemplateMapping transient value.
                        Long mappingId = (Long)row.get("MAPPINGID");
                        Long resId = (Long) row.get("RESOURCEID");
                        resMapping.put(mappingId, resId);
                        subEntityIdList.add(mappingId);
                    } else{
                        subEntityIdList.add((Long)row.get(primaryKeyColumn));
                    }
                }
                if("request_fafr".equals(subEntityDetails.getEntityName())) {
                	// These alias maps, the UDF field JSON and the org roles are attached only
                	// when rows were found. They are stored for use when the request_fafr children
                	// are processed.
                	subEntityDetails.setTransientValue("UdfAliases",WorkOrderUtil.getInstance().getUDFAliasesMap(false));
                	subEntityDetails.setTransientValue("ServiceUdfAliases",this.getServiceReqUDFAliasesMapForFafr(primaryKeyValue));
                	subEntityDetails.setTransientValue("UdfFieldsJson",getODUdfFieldsJSON("REQUEST"));
                	subEntityDetails.setTransientValue("ODOrgRolesJSON",OPtoODMigrationUtil.getInstance().getODOrgRolesJSON(this.odUrlMap));
                } else if("resource".equals(subEntityDetails.getEntityName())) {
                	subEntityDetails.setTransientValue("resTemplateMapping",resMapping);
                }
            }
        }
        
        // Resources depend on questions already existing remotely. This check runs only when
        // resource rows were found.
        if("resource".equals(subEntityDetails.getEntityName())&&!subEntityIdList.isEmpty()) {
        		DataObject entityDO = EntityMetaDataHandler.getInstance().getEntityDO("question");
        		if(entityDO !=null && !entityDO.isEmpty()){
        			Row row = entityDO.getFirstRow("OPToODEntityDetails");
        			Integer status = (Integer) row.get("STATUS");
        			Long total_count = (Long) row.get("TOTAL_COUNT");
        			Long processed_count = (Long) row.get("PROCESSED_COUNT");
        			// At status 4 the remote question field keys are loaded so they can be looked
        			// up by question text. Below 4, with questions still to process, the method
        			// throws so that the resource step fails rather than running without keys. Any
        			// status above 4, or a zero question total, passes through without loading.
        			if(status == 4){
        				setODQuestionJSON();
        			} else if(status < 4 && total_count != 0){
        				logger.log(Level.INFO,"ERROR : question field not yet imported in OD. Going to try after 2 minutes.");
        				throw new Exception("Question fields not imported");
        			}
        		}
        }
        
        return subEntityIdList;
    }
    
    /**
     * Pages through the remote questions list 100 rows at a time, with start_index 1, 101, 201 and
     * so on. It stops when list_info reports no more rows or the response is empty, recording each
     * question's text against its field_key.
     */
    private void setODQuestionJSON() throws Exception{
    	int start_index = 1;
    	Boolean has_more_rows = true;
    	String url = this.odUrlMap.get("ondemand_url");
    	url = url + "/api/v3/questions";
    	String accessToken = this.odUrlMap.get("accessToken");
    	while(has_more_rows){
    		String input_data = "{\"list_info\": {\"row_count\": 100, \"start_index\": "+start_index+", \"get_total_count\": true, }}";
    		JSONObject responseJSON = OPtoODMigrationUtil.getInstance().getResponseJSON(url,input_data, accessToken, "GET", null, false);
    		if(responseJSON.length()>0){
    			JSONObject list_info = (JSONObject)responseJSON.get("list_info");
    			has_more_rows = list_info.getBoolean("has_more_rows");
    			JSONArray questionArray = (JSONArray)responseJSON.get("questions");
    			for(int i=0; i<questionArray.length();i++){
    				JSONObject questionJson = (JSONObject) questionArray.get(i);
    				questionsJson.put(questionJson.get("question").toString(),questionJson.get("field_key").toString());
    			}
    		} else {
    			has_more_rows = false;
    		}
    	start_index+=100;
    	}
    }
    
    /**
     * Returns the COLUMNNAME to ALIASNAME pairs from ColumnAliases for the service table of the
     * template's parent service. The template must have a row in the templates DataObject.
     */
    private HashMap getServiceReqUDFAliasesMapForFafr(Long templateId) throws Exception{
    	DataObject daob = null;
    	HashMap udfAliases= null;
        DataObject servDO=ServiceCatalogUtil.getInstance().getTemplatesDO();
        Criteria sercrit =new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0);
        Long serviceId = (Long) servDO.getRow("RequestTemplate_List",sercrit).get("PARENT_SERVICE");
        String serviceCattable = ServiceCatalogUtil.getInstance().getServiceTable(serviceId);
	    try{
	        SelectQueryImpl sql= new SelectQueryImpl(Table.getTable("ColumnAliases"));
	        sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
	        sql.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), serviceCattable,2));
	        daob=DataAccessUtil.getInstance().get(sql);
            }catch(Exception daobExp){
               logger.log(Level.SEVERE,"---->>>>> exception in initializing daob Data object",daobExp);
            }
            // If the alias query failed, daob is still null, getRows throws, and the exception is
            // logged here. The method then returns the empty map created just before, not null.
            try{
                udfAliases=new HashMap();
                Iterator additional_fields= daob.getRows("ColumnAliases");
                while(additional_fields.hasNext())
                {
                    Row UDFRow=(Row)additional_fields.next();
                     udfAliases.put(UDFRow.get("COLUMNNAME"),UDFRow.get("ALIASNAME"));
                }
            }
            catch (Exception initudfexp){
                logger.log(Level.SEVERE,"---->>>>> Exception occurced while creating hashmap {0}",initudfexp);
            }

        return udfAliases;

    }
    
    @Override
    public ArrayList<String> getHTMLFieldNames(){
        ArrayList<String> htmlFieldNames = super.getHTMLFieldNames();
        htmlFieldNames.add("resolution");
        htmlFieldNames.add("answer_options");
        return htmlFieldNames;
    }
    
    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception{
        ArrayList<String> list = new ArrayList<>();
        if(this.entityName.equals("request_template")){
            list.add("name");
            list.add("comments");
        } else if(this.entityName.equals("question")){
            list.add("name");
        }else if(this.entityName.equals("resource")){
            list.add("title");
        }
        return list;
    }
    
    @Override
    public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception{
        if("request_template".equals(this.entityName)) {
        	Criteria criteria= new Criteria(Column.getColumn(this.entityTableName,"TEMPLATENAME"),"Default Service Item",1);
        	if(!HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
        		criteria = criteria.and(new Criteria(Column.getColumn(this.entityTableName,"IS_CATALOG_TEMPLATE"),false,0));
        	}
        	sql.setCriteria(criteria);
        }
        return super.getEntitySelectQuery(sql);
    }
    
    /**
     * Returns true as soon as any field in any section is named "description", ignoring case.
     * Every section must have a fields array.
     */
    private Boolean isDespAvailable(JSONArray tech_sections){
        for(int section_index = 0; section_index < tech_sections.length(); section_index++){
                        JSONObject section = (JSONObject)tech_sections.get(section_index);
                        JSONArray fields = section.getJSONArray("fields");
                        for(int field_index = 0; field_index < fields.length(); field_index++){
                                JSONObject field = (JSONObject)fields.get(field_index);
                                String field_name = field.get("name").toString();
                                if(field_name.equalsIgnoreCase("description")){
                                    return true;
                                }
                        }
                }
        return false;
    }

    /**
     * The array must be non-empty, because the last section's position is read. The result is one
     * past that section's row but never less than length + 1. With 3 sections and a last row of 2
     * the result is 4, and with a last row of 5 it is 6.
     */
    private Integer nextRowValue(JSONArray section){
        int nextRowValue = section.length()+1;
        JSONObject finalSection_position = section.getJSONObject(section.length()-1).getJSONObject("position");
        if(finalSection_position != null){
            nextRowValue = new Integer(finalSection_position.get("row").toString());
            nextRowValue = nextRowValue+1;
            if(nextRowValue <= section.length()){
                nextRowValue = section.length()+1;
             
            }
        }
        return nextRowValue;
    }
    
    @Override
    public List<String> getDependentsList() throws Exception{
    		List<String> dependentsList = new ArrayList<String>();
    		if(this.entityName.equals("request_template")) {
    			dependentsList.add("incident_udf_field");
    			if(HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
    				dependentsList.add("service_udf_field");
    			}
    		}
    		return dependentsList;
    }
}
