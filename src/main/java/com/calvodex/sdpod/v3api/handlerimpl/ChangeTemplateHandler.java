/*
 * Serves the change template entity in the v3 API by extending a partial-data handler with three
 * convenience operations (copy_template, default and allowed_values) and with layout and UDF
 * persistence. On add and edit, convertToDO and updateDOForEdit turn the request bean's layouts
 * into CT_FieldChar and ChangeTplt_Roles rows, and turn its udf_fields into a ChangeTplt_UDF row.
 * On read, getSelectQueryForEntityGet joins the roles and field-char tables ordered by
 * FIELD_INDEX. convertToJSON then rebuilds a per-stage "layouts" array and the descriptive and
 * attachment field lists, all driven by one stage selector. The static changeTemplateUtil is
 * reassigned by every constructor and is shared by all instances and all private helpers. Copying
 * reads an existing template, strips its identity keys and posts it again through the generic API
 * call.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.util.ChangeAPIConstants;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeTemplateHandler extends PartialDataHandler {

    /**
     * Shared by every instance and set only in the constructor, so the private helpers rely on at
     * least one handler having been built before they run.
     */
    private static ChangeTemplateODAPIUtil changeTemplateUtil = null;

    public ChangeTemplateHandler(Entity entity) throws Exception {
        super(entity);
        changeTemplateUtil = ChangeTemplateODAPIUtil.getInstance();
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        // Dispatches on the convenience operation name; any other name, and allowed_values without
        // an all_stages include, falls through to the parent handler at the end.
        String convenienceOperatiton = apiRequest.convenienceOperationName;
        if ("copy_template".equals(convenienceOperatiton)) {
            boolean includeRoles = false;
            // include_roles is false when no input JSON is sent, and optBoolean also gives false
            // when the key is absent.
            if(apiRequest.inputData.getInputJSON() != null) {
            	includeRoles = apiRequest.inputData.getInputJSON().optBoolean("include_roles");
            }
            // The source template is fetched as JSON and its change_template object is posted as a
            // new template; the result of that inner ADD call is returned as this request's
            // result.
            JSONObject toBeCopied = changeTemplateUtil.getChangeTemplate(apiRequest.entityId);
            APIRequest apiReq = postChangeTemplate(toBeCopied.getJSONObject("change_template"), includeRoles);
            return apiReq.result;
        } else if ("default".equals(convenienceOperatiton)) {
            // The default template JSON becomes the response data as is; when there is none, the
            // method throws with code 4004 rather than delegating.
            JSONObject ebo = ChangeTemplateODAPIUtil.getInstance().getDefaultChangeTemplate();
            if (ebo != null) {
                apiRequest.er.setData(ebo);
                return new APIResult(apiRequest.er);
            }
            throw new SDPAPIException("custom.defaultTemplate.notFound", 4004);
        } else if ("allowed_values".equals(convenienceOperatiton)) {
            // allowed values of all stages are served from the cache when present
            if(apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.getInputJSON().has("include") && apiRequest.inputData.getInputJSON().optJSONArray("include").get(0).equals("all_stages")) {
                // Only the first element of the include array is checked. The cache entry is keyed
                // by the entity cache key plus the template id parsed from the operation
                // parameter, and a missing parameter gives a null id.
                String cacheKey = entity.getCacheKey();
                Long templateId = apiRequest.convenienceOperationParam != null ? Long.valueOf(apiRequest.convenienceOperationParam) : null;
                APIResult resp = null;
                EntityBeanObject ebo = (EntityBeanObject) CacheUtil.getFromCache(cacheKey, templateId);
                if(ebo == null){
                    // On a miss, the entity's own tables plus the layout, roles, UDF, mapping and
                    // site tables are collected and handed to addToCache together with the data.
                    List tableNames = new ArrayList();
                    for(Object tablename : entity.getAllTables()) {
                        tableNames.add(tablename);
                    }
                    tableNames.add("CT_FieldChar");
                    tableNames.add("ChangeTplt_Roles");
                    tableNames.add("ChangeTplt_UDF");
                    tableNames.add("ChangeTemplate_UDF_Mapping");
                    tableNames.add("SiteDefinition");

                    // The response is built by the parent handler first, and only its data is
                    // cached; a later hit casts that cached value back to EntityBeanObject.
                    resp = super.handleOperation(apiRequest);
                    
                    CacheUtil.addToCache(cacheKey, templateId, resp.er.getData(), tableNames);
                    return resp;
                }
                // On a hit, the cached bean becomes the response data with an empty message set,
                // and the parent handler is not called at all.
                apiRequest.er.setData(ebo);
                apiRequest.er.addMessages(new EntityMessages());
                return new APIResult(apiRequest.er);
            }
        }
        return super.handleOperation(apiRequest);
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        // The parent conversion must run first because it produces the ChangeTemplate row whose
        // TEMPLATEID both addLayoutInDO and addUDFInDO read.
        DataObject changeTemplateDO = super.convertToDO(apiRequest);
        EntityBeanObject changeTemplateBean = apiRequest.inputData.getCurrentBeanObject();
        addLayoutInDO(changeTemplateDO, changeTemplateBean);
        addUDFInDO(changeTemplateDO, changeTemplateBean);
        return changeTemplateDO;
    }

    @Override
    public void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        super.updateDOForEdit(apiRequest, dobj);

        // The stored bean is diffed against the request bean, and layout rows are rewritten only
        // when the "layouts" key differs.
        EntityBeanObject oldBean = apiRequest.authInfo.oldBean;
        EntityBeanObject currentBean = apiRequest.inputData.getCurrentBeanObject();

        Map diffMap = EntityBeanUtil.getDiff(oldBean, currentBean);

        if (diffMap.containsKey("layouts")) {           // if layout is also updated we need to include those while updating DO
            // The old bean is cloned and merged with the current one so that addLayoutInDO
            // receives a complete bean carrying the new layouts instead of only the partial update
            // payload.
            EntityBeanObject mergedBean = oldBean.clone();
            mergedBean.merge(currentBean);
            addLayoutInDO(dobj, mergedBean);
        }
    }

    @Override
    // convert change_template BO to JSON
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject ctBean = super.convertToJSON(apiRequest, dobj);
        // The selector is the CT_LAYOUT_REQUIRED transient value if set, otherwise "all_stages"
        // when that key is in the include list, otherwise null. A null selector yields only the
        // Submission and role layouts and leaves the descriptive and attachment lists empty.
        String stages = (String) apiRequest.getTransientValue("CT_LAYOUT_REQUIRED");
        if(stages == null && apiRequest.inputData.isKeyInInclude("all_stages")) {
            stages = "all_stages";
        }
        // All three helpers write into ctBean; the layout helper reads the CT_FieldChar and
        // ChangeTplt_Roles rows that the joins in getSelectQueryForEntityGet bring into dobj.
        addLayoutInTemplateJSON(ctBean, dobj, stages);
        addPlansInTemplateJSON(ctBean, stages);
        addAttachmentFieldsInTemplateJSON(ctBean, stages);

        return ctBean;
    }

    @Override
    protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
        // Extra text is added only for UPDATE. For example, a parent message M becomes "M has been
        // updated." followed directly by the roles sentence when the roles field changed or
        // addLayoutInDO flagged a role layout change.
        HashMap sysLogInfo = super.getSysLogInfo(resultJSON, operation, fieldDiff);
        String roleUpdateMessage = "";
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (sysLogInfo != null && operation.equals(EntityOperation.UPDATE)) {
            boolean hasRolesLayoutDiff = false;
            // The transient flag is null unless an existing role row was updated during this
            // request; the null check keeps the Boolean cast from unboxing null.
            hasRolesLayoutDiff = apiRequest.getTransientValue("isRoleLayoutChanged") != null && (Boolean) apiRequest.getTransientValue("isRoleLayoutChanged");

            if (fieldDiff.containsKey("roles") || hasRolesLayoutDiff) {  // if role is changed
                roleUpdateMessage = "Roles section also has been updated.";
            }
            sysLogInfo.put("message", sysLogInfo.get("message") + " has been updated." + roleUpdateMessage);
        }

        return sysLogInfo;
    }

    @Override
    public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
        // Both joins match on TEMPLATEID, so every role row and field-char row of the template
        // comes back with it. Sorting by FIELD_INDEX ascending hands the Submission loop in
        // addLayoutInTemplateJSON its fields in index order.
        SelectQuery sq = super.getSelectQueryForEntityGet(id);

       // add join for getting roles
        Join roleLayoutTable = new Join("ChangeTemplate", "ChangeTplt_Roles",
                new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1);
        // add join for getting template layout
        Join templateLayoutTable = new Join("ChangeTemplate", "CT_FieldChar",
                new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1);
       
        sq.addJoin(roleLayoutTable);
        sq.addSelectColumn(Column.getColumn("ChangeTplt_Roles", "*"));
        sq.addJoin(templateLayoutTable);
        sq.addSelectColumn(Column.getColumn("CT_FieldChar","*"));
        sq.addSortColumn(new SortColumn(Column.getColumn("CT_FieldChar","FIELD_INDEX"),true));

        return sq;
    }

    // add plans in template layout
    private void addPlansInTemplateJSON(EntityBeanObject entityJson, String stagesRequired) throws Exception{
        // change.descriptive_fields is always replaced with a fresh array, so whatever the parent
        // conversion put under that key is overwritten even when no stage matches.
        JSONObject changeFields = entityJson.getJSONObject("change");

        JSONArray plans = new JSONArray();
        changeFields.put("descriptive_fields", plans);

        ArrayList<String> plansNames = new ArrayList<String>(Arrays.asList("Planning", "Review", "Close", "UAT", "Release"));
        // Stage ids are looked up by internal name. A stage that is not returned keeps a null id,
        // and org.json drops a key put with null, so that entry's stage object carries no id.
        JSONArray stageJSONs = ChangeAdminODAPIUtil.getInstance().getChangeStagesFromInternalNames(plansNames.toArray(new String[0]));
        Long planningId = null, reviewId = null, closeId = null, uatId = null, releaseId = null;
        Long userId = APIContext.getAPIRequest().userId;
        SDResourceBundle rb = new SDResourceBundle(userId);
        for(int index=0; index<stageJSONs.length(); index++) {
            JSONObject stageJson = stageJSONs.getJSONObject(index);
            if(stageJson.getString("internal_name").equals("Planning")) {
                planningId = stageJson.getLong("id");
            } else if(stageJson.getString("internal_name").equals("Review")) {
                reviewId = stageJson.getLong("id");
            } else if(stageJson.getString("internal_name").equals("Close")) {
                closeId = stageJson.getLong("id");
            } else if(stageJson.getString("internal_name").equals("UAT")) {
                uatId = stageJson.getLong("id");
            } else if(stageJson.getString("internal_name").equals("Release")) {
                releaseId = stageJson.getLong("id");
            }
        }
		// Planning contributes four entries and each other stage one. With "all_stages" the array
		// holds eight entries in the fixed order Planning, Review, Close, UAT, Release.
		if("Planning".equals(stagesRequired) || "all_stages".equals(stagesRequired)) {
        	String[] planningPlans = new String[]{"roll_out_plan", "impact_details", "checklist", "back_out_plan"};

            for(String planName : planningPlans) {
                JSONObject planDetails = new JSONObject();

                planDetails.put("name", planName);
                planDetails.put("internal_name", planName);
                planDetails.put("stage", new JSONObject().put("id", planningId));

                plans.put(planDetails);
            }
		}
		if("Review".equals(stagesRequired) || "all_stages".equals(stagesRequired)) {
			// ADD review details
            JSONObject reviewDetails = new JSONObject();

            reviewDetails.put("name","review_details");
            reviewDetails.put("internal_name", "review_details");
            reviewDetails.put("stage", new JSONObject().put("id", reviewId));

            plans.put(reviewDetails);
		}
		if("Close".equals(stagesRequired) || "all_stages".equals(stagesRequired)) {
			// ADD close details
            JSONObject closeDetails = new JSONObject();

            closeDetails.put("name", "close_details");
            closeDetails.put("internal_name", "close_details");
            closeDetails.put("stage", new JSONObject().put("id", closeId));

            plans.put(closeDetails);
		}
		if("UAT".equals(stagesRequired) || "all_stages".equals(stagesRequired)) {
			// ADD uat_details
            JSONObject uatDetails = new JSONObject();

            uatDetails.put("name","uat_description");
            uatDetails.put("internal_name", "uat_description");
            uatDetails.put("stage", new JSONObject().put("id", uatId));

            plans.put(uatDetails);
		}
		if("Release".equals(stagesRequired) || "all_stages".equals(stagesRequired)) {
			// ADD release_details
            JSONObject releaseDetails = new JSONObject();

            releaseDetails.put("name","release_description");
            releaseDetails.put("internal_name", "release_description");
            releaseDetails.put("stage", new JSONObject().put("id", releaseId));

            plans.put(releaseDetails);
		}
    }
    // add attachment fields in template layout
    private void addAttachmentFieldsInTemplateJSON(EntityBeanObject entityJson, String stagesRequired) throws Exception{
        // change.attachment_fields is likewise replaced every time. UAT contributes two documents
        // and Release one, so "all_stages" gives three entries and a null selector gives none.
        JSONObject changeFields = entityJson.getJSONObject("change");

        JSONArray attachment_fields = new JSONArray();
        changeFields.put("attachment_fields", attachment_fields);

        ArrayList<String> stages = new ArrayList<String>(Arrays.asList("UAT", "Release"));
        JSONArray stageJSONs = ChangeAdminODAPIUtil.getInstance().getChangeStagesFromInternalNames(stages.toArray(new String[0]));
        Long uatId = null, releaseId = null;
        Long userId = APIContext.getAPIRequest().userId;
        SDResourceBundle rb = new SDResourceBundle(userId);
        for(int index=0; index<stageJSONs.length(); index++) {
            JSONObject stageJson = stageJSONs.getJSONObject(index);
            if(stageJson.getString("internal_name").equals("UAT")) {
                uatId = stageJson.getLong("id");
            } else if(stageJson.getString("internal_name").equals("Release")) {
                releaseId = stageJson.getLong("id");
            }
        }
		if("UAT".equals(stagesRequired) || "all_stages".equals(stagesRequired)) {
            ArrayList<String> uatDocs = new ArrayList<String>(Arrays.asList("uat_testplan", "uat_issues"));

            for(String docName : uatDocs) {
                JSONObject docDetails = new JSONObject();

                // The display name is the i18n string for the mapped key, and the raw document
                // name serves as the key when the map has no entry; internal_name always keeps the
                // raw name.
                docDetails.put("name", SDPAPIUtil.getI18NString(ChangeAPIConstants.DEFAULT_PLANS_I18N_MAP.getOrDefault(docName, docName)));
                docDetails.put("internal_name", docName);
                docDetails.put("stage", new JSONObject().put("id", uatId));

                attachment_fields.put(docDetails);
            }
		}
		if("Release".equals(stagesRequired) || "all_stages".equals(stagesRequired)) {
			// ADD release_issues
            JSONObject releaseDetails = new JSONObject();

            releaseDetails.put("name", SDPAPIUtil.getI18NString(ChangeAPIConstants.DEFAULT_PLANS_I18N_MAP.getOrDefault("release_issues", "release_issues")));
            releaseDetails.put("internal_name", "release_issues");
            releaseDetails.put("stage", new JSONObject().put("id", releaseId));

            attachment_fields.put(releaseDetails);
		}
    }

    // add layout in template json
    private void addLayoutInTemplateJSON(EntityBeanObject entityJson, DataObject template_DO, String stagesRequired) throws Exception{
        // When sites are disabled, the site field is dropped from the change object here and is
        // also skipped in the Submission layout below.
        if(!ServiceDeskUtil.getInstance().isSiteEnabled()) {            // remove site
            entityJson.getJSONObject("change").remove("site");
        }
        Long templateId = entityJson.getId();
        JSONArray roleLayoutFields = new JSONArray();

        // Layouts follow the order in which the stage admin util returns stages. Each processed
        // stage appends one layout object, and a role layout is always appended last.
        JSONObject stageBehavior = ChangeAdminODAPIUtil.getInstance().getStage(null);
        JSONArray stages = stageBehavior.getJSONArray("change_stages");
        JSONArray mainLayout = new JSONArray();
        HashMap<Long,String> udfIdToApiMap= changeTemplateUtil.getChangeUDFAPIToIdMap();
        // row and col persist across loop iterations. After the Submission loop, row holds the row
        // of the last placed field, which positions attachments on the following row.
        int row = 1, col = 1;
        for(int index=0; index < stages.length(); index++) {
            JSONObject stageJson = stages.getJSONObject(index);
            String internalStageName = stageJson.getString("internal_name");
            if("Submission".equals(internalStageName)) {
                Map<String, String> ctFieldCharToAPIMap = changeTemplateUtil.getCTFieldCharToAPIMap();
                Iterator itr_ctfieldchar = template_DO.getRows("CT_FieldChar");
                row = 1; col =1;
                Map<String, String> udfAliasToAPIMap = changeTemplateUtil.getCTUDFAPIToAliasMap("DisplayToApi", true);
                List<String> submissionDefaultFields = changeTemplateUtil.getSubmissionDefaultFields();

                JSONArray layoutFields = new JSONArray();

                // Tracks the last row whose column 1 was filled. A column-2 field on a row with no
                // column-1 field moves to col 7; for example, a field at row 3, col 2 with
                // lastRowFilled 2 gets col 7.
                int lastRowFilled = -1;
                while(itr_ctfieldchar.hasNext()) {
                    Row catRow = (Row) itr_ctfieldchar.next();
                    Integer colsPan = Integer.parseInt(catRow.get("COLSPANVAL").toString());
                    Integer field_index = Integer.parseInt(catRow.get("FIELD_INDEX").toString());

                    // Rows stored with FIELD_INDEX -1 get no layout entry.
                    if (field_index.equals(-1) || field_index.equals("-1")) {
                        continue;
                    }
                    JSONObject fieldJSON = new JSONObject();
                    String fieldName = ((String)catRow.get("FIELD_NAME")).toLowerCase();

                    if(!ServiceDeskUtil.getInstance().isSiteEnabled() && "site".equals(fieldName)){      // if site is disabled skip it
                        continue;
                    }

                    fieldJSON.put("mandatory", catRow.get("MANDATORY"));
                    // Without the ModifyInventoryWS role the asset field is reported as not
                    // mandatory, whatever is stored in MANDATORY.
                    if(fieldName.equals("asset") && !ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS")) {             // asset is not mandatory if user doesn't have InventoryWS role
                        fieldJSON.put("mandatory", Boolean.FALSE);
                    }

                    JSONObject position = new JSONObject();
                    col = changeTemplateUtil.getColumnIndex(field_index);
                    row = changeTemplateUtil.getRowIndex(field_index);

                    if(col == 1) {
                        lastRowFilled = row;
                    } else if(col == 2 && row != lastRowFilled) {
                        col = 7;
                    }
                    position.put("row", ""+row);
                    position.put("col", ""+col);

                    // COLSPANVAL 2 maps to width 12 and 1 maps to width 6 of the 12-column
                    // section; any other value passes through unchanged.
                    if(colsPan == 2) {
                        colsPan = 12;
                    } else if(colsPan == 1) {
                        colsPan = 6;
                    }
                    position.put("col_size", colsPan);
                    position.put("row_size",1);
                    fieldJSON.put("position", position);

                    // The name is resolved through the field-char map first and then the UDF alias
                    // map. If neither maps it, the raw name is kept only when a binary search
                    // finds it in submissionDefaultFields, which requires that list to be sorted.
                    if(ctFieldCharToAPIMap.get(fieldName) != null) {
                        fieldName = ctFieldCharToAPIMap.get(fieldName);
                    } else if(udfAliasToAPIMap.get(fieldName) != null) {
                        fieldName = udfAliasToAPIMap.get(fieldName);
                    } else if(Collections.binarySearch(submissionDefaultFields, fieldName) < 0) {        // only add default it matches one of submission stage fields
                        continue;
                    }

                    fieldJSON.put("name", fieldName);
                    layoutFields.put(fieldJSON);
                }
                // Attachments go one row below the last placed field. With no placed fields, row
                // is still 1 from the reset, so attachments land on row 2. sla and sla_violation
                // get all-zero positions.
                addFieldInLayoutFields(layoutFields, "attachments", row+1, 1, 1, 2, false);
                addFieldInLayoutFields(layoutFields, "sla", 0, 0, 0, 0, false);
                addFieldInLayoutFields(layoutFields, "sla_violation", 0, 0, 0, 0, false);

                JSONObject layoutSectionJSON = new JSONObject();
                layoutSectionJSON.put("fields", layoutFields);
                addCommonSectionProperties(layoutSectionJSON, 12);

                JSONArray layoutSections = new JSONArray();
                layoutSections.put(layoutSectionJSON);

                JSONObject detailLayoutJSON = new JSONObject();
                // stageJson is the object from the fetched stage list and is modified in place
                // before being embedded in the layout.
                stageJson.remove("inactive");			// removing un-necessary keys from stage json object
                stageJson.remove("description");

                detailLayoutJSON.put("sections",layoutSections);
                detailLayoutJSON.put("stage", stageJson);
                detailLayoutJSON.put("name", stageJson.getString("internal_name"));

                mainLayout.put(detailLayoutJSON);
                // With a null selector, stage processing stops after Submission; any stage ordered
                // after it is never visited.
                if(stagesRequired == null) {
                    break;
                }
            }
            // CT_LAYOUT_REQUIRED could be like Planning, Implementation, Approval
            else if( stagesRequired != null &&
                    ("Planning".equals(internalStageName) || "Implementation".equals(internalStageName) | "Approval".equals(internalStageName) |
                            "Review".equals(internalStageName) | "Close".equals(internalStageName) | "UAT".equals(internalStageName) |
                            "Release".equals(internalStageName))) {
                // Each branch skips its stage with continue unless the selector names that stage
                // or "all_stages". For example, selector "Review" yields the Submission, Review
                // and role layouts only.
                ArrayList<String> fields = null;
                if("Planning".equals(stageJson.get("internal_name"))) {
                    if(!"Planning".equals(stagesRequired) && !"all_stages".equals(stagesRequired)) {
                        continue;
                    }
                    fields = new ArrayList<String>(Arrays.asList("descriptive_fields","downtimes",
                            "back_out_plan", "roll_out_plan", "checklist", "impact_details",
                            "release_scheduled_start", "release_scheduled_end","tasks"));
                    // The API names of the UDFs mapped to this stage for this template are
                    // appended after the fixed field names.
                    Collection<String> values = changeTemplateUtil.getStageMappedChUDFIdApiMap(templateId,"Planning",udfIdToApiMap).values();
                    fields.addAll(new ArrayList(values));
                } else if("Implementation".equals(stageJson.get("internal_name"))) {
                    if(!"Implementation".equals(stagesRequired) && !"all_stages".equals(stagesRequired)) {
                        continue;
                    }
                    fields = new ArrayList<String>(Arrays.asList("projects","tasks", "worklogs"));
                    Collection<String> values = changeTemplateUtil.getStageMappedChUDFIdApiMap(templateId,"Implementation",udfIdToApiMap).values();
                    fields.addAll(new ArrayList(values));
                } else if("Review".equals(stageJson.get("internal_name"))) {
                    if(!"Review".equals(stagesRequired) && !"all_stages".equals(stagesRequired)) {
                        continue;
                    }
                    fields = new ArrayList<String>(Arrays.asList("descriptive_fields", "next_review_on",
                            "review_details", "tasks"));
                    Collection<String> values = changeTemplateUtil.getStageMappedChUDFIdApiMap(templateId,"Review",udfIdToApiMap).values();
                    fields.addAll(new ArrayList(values));
                } else if("Close".equals(stageJson.get("internal_name"))) {
                    if(!"Close".equals(stagesRequired) && !"all_stages".equals(stagesRequired)) {
                        continue;
                    }
                    fields = new ArrayList<String>(Arrays.asList("descriptive_fields", "closure_code",
                            "close_details", "tasks"));
                    Collection<String> values = changeTemplateUtil.getStageMappedChUDFIdApiMap(templateId,"Close",udfIdToApiMap).values();
                    fields.addAll(new ArrayList(values));

                } else if("Approval".equals(stageJson.get("internal_name"))) {
                    if(!"Approval".equals(stagesRequired) && !"all_stages".equals(stagesRequired)) {
                        continue;
                    }
                    fields = new ArrayList<String>(Arrays.asList("cab", "tasks"));
                    Collection<String> values = changeTemplateUtil.getStageMappedChUDFIdApiMap(templateId,"Approval",udfIdToApiMap).values();
                    fields.addAll(new ArrayList(values));
                }
                else if("UAT".equals(stageJson.get("internal_name"))) {
                    if(!"UAT".equals(stagesRequired) && !"all_stages".equals(stagesRequired)) {
                        continue;
                    }
                    fields = new ArrayList<String>(Arrays.asList("uat_scheduled_start", "uat_scheduled_end", "uat_actual_start", "uat_actual_end",
                            "descriptive_fields", "uat_description", "uat_testplan", "uat_issues", "tasks"));
                    Collection<String> values = changeTemplateUtil.getStageMappedChUDFIdApiMap(templateId,"UAT",udfIdToApiMap).values();
                    fields.addAll(new ArrayList(values));

                }
                else if("Release".equals(stageJson.get("internal_name"))) {
                    if(!"Release".equals(stagesRequired) && !"all_stages".equals(stagesRequired)) {
                        continue;
                    }
                    fields = new ArrayList<String>(Arrays.asList("release_scheduled_start", "release_scheduled_end", "release_actual_start", "release_actual_end",
                            "descriptive_fields", "release_description", "downtimes", "release_issues", "tasks"));
                    Collection<String> values = changeTemplateUtil.getStageMappedChUDFIdApiMap(templateId,"Release",udfIdToApiMap).values();
                    fields.addAll(new ArrayList(values));
                }
                // add fields in layout
                row = 1; col =1;
                JSONArray layoutFields = new JSONArray();

                for(String field : fields) {
                    JSONObject fieldJSON = new JSONObject();
                    String fieldName = field;

                    fieldJSON.put("mandatory", false);

                    JSONObject position = new JSONObject();
                    position.put("row", ""+row);
                    position.put("col", ""+col);
                    if(fieldName.startsWith("udf")) {
                        position.put("col_size", 6);
                    } else {
                        position.put("col_size", 12);
                    }
                    position.put("row_size",1);
                    fieldJSON.put("position", position);

                    fieldJSON.put("name", fieldName);
                    layoutFields.put(fieldJSON);
                    row ++;
                }
                // add layoutFields to sections
                JSONObject layoutSectionJSON = new JSONObject();
                layoutSectionJSON.put("fields", layoutFields);
                addCommonSectionProperties(layoutSectionJSON, 12);

                JSONArray layoutSections = new JSONArray();
                layoutSections.put(layoutSectionJSON);

                JSONObject layoutJSON = new JSONObject();
                layoutJSON.put("sections", layoutSections);
                layoutJSON.put("stage", stageJson);
                layoutJSON.put("name", stageJson.getString("internal_name"));

                mainLayout.put(layoutJSON);
            }
        }
        // Each ChangeTplt_Roles row becomes a field named roles.<ROLEID>, placed from its stored
        // FIELD_INDEX and carrying IS_MANDATORY; an index of -1 is skipped.
        int rolesIndexOffset = 0;
        Iterator rolesItr = template_DO.getRows("ChangeTplt_Roles");
        while (rolesItr.hasNext()) {
            Row specifcRow = (Row) rolesItr.next();
            Long roleID = (Long)specifcRow.get("ROLEID");
            int rfield_index = Integer.parseInt(specifcRow.get("FIELD_INDEX").toString());
            rfield_index = rfield_index + rolesIndexOffset;
            if (rfield_index == -1 || rfield_index == -1) {
                continue;
            }
            JSONObject position = getPositionJSONForRoles(rfield_index);

            JSONObject roleLayoutField = new JSONObject();
            roleLayoutField.put("name", "roles."+roleID);
            roleLayoutField.put("mandatory", specifcRow.get("IS_MANDATORY"));
            roleLayoutField.put("position", position);

            roleLayoutFields.put(roleLayoutField);
        }
        JSONObject roleLayoutSectionJSON = new JSONObject();
        roleLayoutSectionJSON.put("fields", roleLayoutFields);
        // The role section uses a two-column grid, while every stage section uses 12 columns.
        addCommonSectionProperties(roleLayoutSectionJSON, 2);

        JSONArray roleLayoutSections = new JSONArray();
        roleLayoutSections.put(roleLayoutSectionJSON);

        JSONObject roleLayuotJSON = new JSONObject();
        roleLayuotJSON.put("sections", roleLayoutSections);
        roleLayuotJSON.put("name", "role");

        mainLayout.put(roleLayuotJSON);
        entityJson.put("layouts", mainLayout);
    }

    /**
     * Converts a stored field index to row and column through the shared util; every role cell is
     * one column wide and one row tall.
     */
    private JSONObject getPositionJSONForRoles(int rfield_index){
        JSONObject position = new JSONObject();
        int col = changeTemplateUtil.getColumnIndex(rfield_index);
        int row = changeTemplateUtil.getRowIndex(rfield_index);

        position.put("row", ""+row);
        position.put("col", ""+col);
        position.put("col_size",1);
        position.put("row_size", 1);

        return position;
    }

    /**
     * Every section gets the name "-1", sits at row 1, col 1 and starts expanded; only the column
     * count varies between callers.
     */
    private void addCommonSectionProperties(JSONObject section, int colCount) {
        section.put("name", "-1");
        section.put("column_count", ""+colCount);
        section.put("field_align", "left-right");
        section.put("collapsed_state","expanded");

        JSONObject position = new JSONObject();
        position.put("row", "1");
        position.put("col", "1");

        section.put("position", position);
    }
    /**
     * Row and col are written as strings to match the other positions, while the sizes stay
     * numeric.
     */
    private void addFieldInLayoutFields(JSONArray layoutFields, String name, int row, int col, int rowspan, int colspan, boolean mandatory) {
        JSONObject fieldJSON = new JSONObject();
        fieldJSON.put("mandatory", mandatory);

        JSONObject position = new JSONObject();
        position.put("row", ""+row);
        position.put("col", ""+col);
        position.put("col_size", colspan);
        position.put("row_size",rowspan);
        fieldJSON.put("position", position);

        fieldJSON.put("name", name);
        layoutFields.put(fieldJSON);
    }

    /**
     * Only UPDATE counts as an edit. Any other operation, including the ADD issued by a copy,
     * creates new rows without looking up existing ones.
     */
    private DataObject addLayoutInDO(DataObject changeTemplateDO, EntityBeanObject changeTemplateBean) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        boolean isAddOperation = true;
        Long templateId = changeTemplateBean.optLong("id");
        if(apiRequest.operation.equals(EntityOperation.UPDATE)) {
            isAddOperation = false;
        }
        // Two field lists are pulled from the bean's layouts: one for the Submission stage id and
        // one with the role flag set.
        JSONArray changeLayout = ChangeTemplateODAPIUtil.getInstance().getSpecificLayoutForCt(changeTemplateBean, getSubmissionStageId(), false);
        JSONArray roleLayout = ChangeTemplateODAPIUtil.getInstance().getSpecificLayoutForCt(changeTemplateBean, null, true);

        Map<String, String> udfAPIVsUdfAliasName=changeTemplateUtil.getCTUDFAPIToAliasMap("ApiToDisplay", true);
        Map<String, String> apiNameVsCTFieldCharNameForUdf=changeTemplateUtil.getApiToCTFieldCharMap();
        // add ct fieldchar values
        for(int i=0; i < changeLayout.length(); i++) {
            JSONObject fieldJSON = (JSONObject) changeLayout.get(i);

            String name = (String) fieldJSON.get("name");

            // A UDF API name is translated to its alias, and other API names to their field-char
            // names. Unmapped names are kept as they are, and a mapping whose value is null skips
            // the field.
            if(name.contains("udf") && udfAPIVsUdfAliasName.get(name) != null) {
                name = udfAPIVsUdfAliasName.get(name);
            } else if(apiNameVsCTFieldCharNameForUdf.containsKey(name)) {
                name = apiNameVsCTFieldCharNameForUdf.get(name);
            }
            if(name != null) {
                JSONObject pos = (JSONObject) fieldJSON.get("position");

                boolean mandatory = fieldJSON.optBoolean("mandatory");
                Row ctLayoutRow = null;

                if(! isAddOperation) {
                    // On edit, the existing row is looked up by template id and field name within
                    // the DO loaded for the edit. It is updated only when index or mandatory
                    // differ from the stored values, compared as strings.
                    Criteria templateIdCr = new Criteria(Column.getColumn("CT_FieldChar","TEMPLATEID"),templateId, 0);
                    templateIdCr = templateIdCr.and(new Criteria(Column.getColumn("CT_FieldChar", "FIELD_NAME"),name, 0));

                    ctLayoutRow = changeTemplateDO.getRow("CT_FieldChar", templateIdCr);

                    if(ctLayoutRow != null) {
                        // if there is any change in index or mandatory field we would be updating the DO row
                        if(ctLayoutRow.get("FIELD_INDEX").toString().equals(pos.optString("index")) && ctLayoutRow.get("MANDATORY").toString().equals(""+mandatory)) {
                            // If there no changes in index and mandatory don't do anything
                        } else {
                            ctLayoutRow.set("MANDATORY", mandatory);
                            ctLayoutRow.set("FIELD_INDEX", pos.getInt("index"));
                            changeTemplateDO.updateRow(ctLayoutRow);
                        }
                    }
                }
                // If no row exist in fieldchar add a new one. This scenario will come into picture in case of add and also in edit when new field row is added.
                if(ctLayoutRow == null) {
                    ctLayoutRow = new Row("CT_FieldChar");
                    ctLayoutRow.set("TEMPLATEID", changeTemplateDO.getRow("ChangeTemplate").get("TEMPLATEID"));
                    ctLayoutRow.set("FIELD_NAME", name);
                    ctLayoutRow.set("MANDATORY", mandatory);
                    ctLayoutRow.set("FIELD_INDEX", pos.getInt("index"));
                    // COLSPANVAL is written only for new rows, so an edit never changes the stored
                    // column span of an existing field.
                    ctLayoutRow.set("COLSPANVAL", pos.getInt("col_size"));
                    changeTemplateDO.addRow(ctLayoutRow);
                }
            }
        }

        // add roles details
        for(int i=0; i < roleLayout.length(); i++) {
            JSONObject fieldJSON = (JSONObject) roleLayout.get(i);

            // In the role layout, "name" holds the numeric role id rather than a field name.
            Long roleId = fieldJSON.getLong("name");
            JSONObject pos = (JSONObject) fieldJSON.get("position");

            boolean mandatory = fieldJSON.optBoolean("mandatory");

            Row ctLayoutRow = null;

            if(! isAddOperation) {
                Criteria templateIdCr = new Criteria(Column.getColumn("ChangeTplt_Roles","TEMPLATEID"),templateId, 0);
                templateIdCr = templateIdCr.and(new Criteria(Column.getColumn("ChangeTplt_Roles", "ROLEID"),roleId, 0));

                ctLayoutRow = changeTemplateDO.getRow("ChangeTplt_Roles", templateIdCr);

                if(ctLayoutRow != null) {
                    // if there is any change in index or mandatory field we would be updating the DO row
                    if(ctLayoutRow.get("FIELD_INDEX").toString().equals(pos.optString("index")) && ctLayoutRow.get("IS_MANDATORY").toString().equals(""+mandatory)) {
                        //If there no changes in position it means no role is added or edited
                    } else {
                        ctLayoutRow.set("IS_MANDATORY", mandatory);
                        ctLayoutRow.set("FIELD_INDEX", pos.getLong("index"));
                        changeTemplateDO.updateRow(ctLayoutRow);
                        // Set once per request and only when an existing role row changes; roles
                        // added as new rows do not set it. getSysLogInfo reads it to append the
                        // roles sentence.
                        if(apiRequest.getTransientValue("isRoleLayoutChanged")==null)
                            apiRequest.setTransientValue("isRoleLayoutChanged", true);
                    }
                }
            }
            // If no row exist in layoutRow add a new one. This scenario will come into picture in case of add and also in edit when new roles row is added.
            if(ctLayoutRow == null) {
                ctLayoutRow = new Row("ChangeTplt_Roles");
                ctLayoutRow.set("TEMPLATEID", changeTemplateDO.getRow("ChangeTemplate").get("TEMPLATEID"));
                ctLayoutRow.set("ROLEID", roleId);

                ctLayoutRow.set("FIELD_INDEX", pos.getLong("index"));
                ctLayoutRow.set("IS_MANDATORY", mandatory);

                changeTemplateDO.addRow(ctLayoutRow);
            }
        }
        return changeTemplateDO;
    }

    private void addUDFInDO(DataObject changeTemplateDO, EntityBeanObject changeTemplateBean) throws Exception {
        // A new ChangeTplt_UDF row is added on every call, holding only TEMPLATEID when udf_fields
        // is missing or empty.
        Row templateUDFRow = new Row("ChangeTplt_UDF");
        templateUDFRow.set("TEMPLATEID", changeTemplateDO.getRow("ChangeTemplate").get("TEMPLATEID"));
        JSONObject udfFields = changeTemplateBean.getJSONObject("change").optJSONObject("udf_fields");

        if(udfFields != null) {
            Map<String, String> udfAPIToAliasName = changeTemplateUtil.getCTUDFAPIToAliasMap("ApiToDb", false);
            Iterator udfIterator = udfFields.keys();
            while(udfIterator.hasNext()) {
                String udfName = udfIterator.next().toString();

                Object udfValue = null;
                // Date UDFs may arrive as an object whose "value" key holds the date, and that
                // value is stored; every other UDF stores its raw value.
                if (udfName.startsWith("udf_date") && udfFields.optJSONObject(udfName) != null) {
                    udfValue = udfFields.getJSONObject(udfName).opt("value");
                } else {
                    udfValue = udfFields.get(udfName);
                }
                // Values whose string form is empty are not set. The column name comes from the
                // API-to-DB alias map.
                if(!"".equals(udfFields.optString(udfName))) {
                    templateUDFRow.set(udfAPIToAliasName.get(udfName), udfValue);
                }
            }
        }

        changeTemplateDO.addRow(templateUDFRow);
    }

    /**
     * Mutates the given JSON: removing id, createdby and is_default makes the ADD create a
     * separate template that does not carry the source's default flag. The inner request is
     * returned so the caller can read its result.
     */
    public APIRequest postChangeTemplate(JSONObject changeTemplateJson,boolean includeRoles) throws Exception{
        changeTemplateJson.remove("is_default");
        changeTemplateJson.remove("id");
        changeTemplateJson.remove("createdby");
        editCTJsonForPost(changeTemplateJson,includeRoles);
        APIRequest apiRequest = SDPAPIUtil.invokeAPICall("change_template", null, EntityOperation.ADD, changeTemplateJson, null, false, null);
        return apiRequest;
    }
    public void editCTJsonForPost(JSONObject changeTemplateJson,boolean includeRoles) {
    	// With includeRoles, roles are kept but stripped of their id and template back-reference;
    	// otherwise the roles key is removed entirely.
    	if(includeRoles) {
    		
    		JSONArray roles = changeTemplateJson.getJSONObject("change").optJSONArray("roles");
	        if(roles != null) {
	            for (int index=0; index<roles.length(); index++) {
	                JSONObject roleJson = roles.getJSONObject(index);
	
	                roleJson.remove("id");
	                roleJson.remove("change_template");
	            }
	        }
    	} else {
    		changeTemplateJson.getJSONObject("change").remove("roles");
    	}
        // The suffix is a random number from 0 to 99, for example "Copy of Standard_42", so two
        // copies of the same source can still end up with the same name.
        changeTemplateJson.put("name",  "Copy of "+changeTemplateJson.getString("name") +"_" + (new SecureRandom().nextInt(100)));
    }

    /**
     * Builds a fresh handler on every call, which also reassigns the shared static util.
     */
    public static ChangeTemplateHandler getInstance() throws Exception {
        return new ChangeTemplateHandler(Entity.getByName("change_template"));
    }

    /**
     * Takes the first stage returned for the internal name "Submission"; an empty result makes
     * get(0) throw.
     */
    public Long getSubmissionStageId() throws Exception {
        JSONObject submissionStage = (JSONObject) ChangeAdminODAPIUtil.getInstance().getChangeStagesFromInternalNames("Submission").get(0);
        return submissionStage.getLong("id");
    }

	@Override
    protected String[] getFieldsForAllowedValues() {
        // is_emergency is appended after the parent's allowed-value fields.
        String[] allowedFieldsArray = super.getFieldsForAllowedValues();
        String[] allFields = Arrays.copyOf(allowedFieldsArray, allowedFieldsArray.length + 1);
        allFields[allowedFieldsArray.length] = "is_emergency";
        return allFields;
    }
}
