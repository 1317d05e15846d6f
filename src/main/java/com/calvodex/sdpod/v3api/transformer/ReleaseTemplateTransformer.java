/*
 * Enriches release template JSON for API responses through static helpers that change the passed
 * JSON in place. The public entry point acts only when the template has both layouts and a
 * "release" default-values object. In that case it builds role defaults from stored template field
 * values, picks a status when none is set, and adds per-stage descriptive and attachment field
 * lists. It then orders layouts as general, submission, role, and optionally appends a site
 * section and a layout for every stage. Separately, an emergency template whose workflow has type
 * "General" has its workflow cleared.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseConstants;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.collections4.BidiMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseTemplateTransformer extends DefaultEntityTransformer {
	protected static final Logger LOGGER = Logger.getLogger(ReleaseTemplateTransformer.class.getName());

	public ReleaseTemplateTransformer(Entity entity) {
		super(entity);
	}

	public static void addAdditionalDataInResponse(EntityBeanObject entityJson) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		if (entityJson.has("layouts") && entityJson.has("release")) {
			EntityBeanObject defaultValuesJSON = entityJson.getEntityBeanObject("release");
			// Default values are filled into the "release" object first. Layout changes follow,
			// and any per-stage layouts they add land after the reordered general, submission and
			// role layouts.
			transformRoleDefaultValuesFromDO(apiRequest, entityJson.getId(), defaultValuesJSON);
			handleEmptyStatus(defaultValuesJSON);
			addDescriptiveFieldsInTemplateJSON(defaultValuesJSON);
			addAttachmentFieldsInTemplateJSON(defaultValuesJSON);

			JSONArray layoutArray = TemplateUtil.getLayouts(entityJson);
			String[] layoutOrder = { "general", "submission", "role" };
			rearrangeLayouts(layoutArray, layoutOrder);
			
			if (ServiceDeskUtil.getInstance().isSiteEnabled()) {
				 addSiteInSubmissionLayout(layoutArray);
			}
			// Per-stage layouts are added only when the request's include list names "all_stages".
			if (apiRequest.inputData.isKeyInInclude("all_stages")) {
				 addAllStageLayoutsInTemplateJSON(layoutArray);
			}
		}
		// The has and isNull checks guard getBoolean and getJSONObject, which would throw on a
		// missing key.
		if (entityJson.has("is_emergency") && entityJson.getBoolean("is_emergency") && !entityJson.isNull("workflow") && entityJson.getJSONObject("workflow").getString("type").equals("General")) {
			entityJson.put("workflow", JSONObject.NULL);
		}
	}

	/**
	 * Works like a selection pass: for each position i it searches later entries for the name
	 * layoutOrder[i] and swaps it in. For example, [role, general, submission] becomes [general,
	 * role, submission] at i=0, then [general, submission, role] at i=1.
	 */
	private static void rearrangeLayouts(JSONArray layoutArray, String[] layoutOrder) {
		for (int i = 0; i < layoutArray.length(); i++) {
            String layoutName = layoutArray.getJSONObject(i).getString("name");
            String desiredLayoutName = layoutOrder[i];
            if (!desiredLayoutName.equals(layoutName)) {
                for (int j = i + 1; j < layoutArray.length(); j++) {
                    String nextLayoutName = layoutArray.getJSONObject(j).getString("name");
                    if (desiredLayoutName.equals(nextLayoutName)) {
                        JSONObject tempLayout = layoutArray.getJSONObject(j);
                        layoutArray.put(j, layoutArray.getJSONObject(i));
                        layoutArray.put(i, tempLayout);
                    }
                }
            }
        }
	}

	/**
	 * When no status is set, it lists the default stage's statuses filtered on prominent with a
	 * row count of 1. The status is filled in only if the call succeeds and exactly one status
	 * comes back; otherwise it stays null.
	 */
	private static void handleEmptyStatus(EntityBeanObject entityJSON) throws Exception {
        if(entityJSON.isNull("status")){
            JSONObject listInfo = new JSONObject();
            listInfo.put("row_count", 1);
            JSONObject searchCriteria = RuleParser.getCriteriaObject("prominent",Boolean.TRUE, 0);
            listInfo.put("search_criteria",searchCriteria);
            listInfo.put("fields_required", new JSONArray(Arrays.asList("id", "name", "internal_name", "stage", "status_type")));
            APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("release_status", listInfo, "/release_stages/"+entityJSON.getEntityBeanObject("stage").getId()+"/statuses", null, true, true);
            if(apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)){
                JSONArray statusList = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray("statuses");
                if(statusList.length() == 1){
                    entityJSON.put("status", (EntityBeanObject) statusList.getJSONObject(0));
                }
            }
        }
    }
	
	/**
	 * Builds the "roles" default list from stored template field values. It reuses a DataObject
	 * cached on the request under "TemplateFieldValues_<templateId>", and otherwise queries
	 * FIELD_ID and DEFAULT_VALUE for the template. At the end, "roles" is replaced even when no
	 * mapping was built.
	 */
	protected static void transformRoleDefaultValuesFromDO(APIRequest apiRequest, Long templateId, EntityBeanObject defaultValuesJSON) throws Exception {

		Long moduleId = TemplateUtil.getTemplatingEntityId("release_template");
		BidiMap<Long, String> entityFieldMap = CustomModuleUtil.getFieldIdNameMap(moduleId);
		List<EntityBeanObject> mappings = new ArrayList();

		DataObject dataObject = (DataObject) apiRequest.getTransientValue("TemplateFieldValues_" + templateId);
		if (dataObject == null) {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("TemplateFieldValues"));
			Criteria crit = new Criteria(new Column("TemplateFieldValues", "TEMPLATE_ID"), templateId, 0);
			sq.setCriteria(crit);
			sq.addSelectColumn(Column.getColumn("TemplateFieldValues", "FIELD_ID"));
			sq.addSelectColumn(Column.getColumn("TemplateFieldValues", "DEFAULT_VALUE"));
			dataObject = DataAccessUtil.getInstance().get(sq);
		}

		if (dataObject.containsTable("TemplateFieldValues")) {
			Iterator it = dataObject.getRows("TemplateFieldValues");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				Long fieldId = (Long) row.get("FIELD_ID");
				// Field ids are resolved through the release_template module's id-to-name map, and
				// only names starting with "roles." are treated as role defaults. Their
				// DEFAULT_VALUE is read as a JSON array of user ids.
				if(entityFieldMap.containsKey(fieldId) && entityFieldMap.get(fieldId).startsWith("roles.")) {
					JSONArray userArray = new JSONArray((String)row.get("DEFAULT_VALUE"));
					for(int i=0;i<userArray.length();i++) {
						// The role id is the text after the dot, so "roles.7" looks up role 7.
						EntityBeanObject role = ReleaseAdminUtil.getInstance().getRolePartialDataFromCache(new Long(entityFieldMap.get(fieldId).split(Pattern.quote("."))[1]), "id");
						// A user is skipped when the role is missing or inactive, or when the user
						// is missing, has status RESIGNED, or the lookup throws SDPAPIException.
						// Each remaining user becomes one release_to_release_role mapping.
						if(role != null && !((JSONObject)role.clone()).optBoolean("inactive")) {
							JSONObject user = null;
							try {
								user = SDPAPIUtil.getEntityBeanObject("user", userArray.getLong(i));//Exception is thrown if the user does not exist
								if(user == null || user.optString("status").equals("RESIGNED") ){
									continue;
								}
							}catch (SDPAPIException e) {
								continue;
							}
							EntityBeanObject mapping = EntityBeanObject.getNewBeanObject(Entity.getByName("release_to_release_role"));
							mapping.put("role", role);
							mapping.put("user", APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("user"), userArray.getLong(i)));
							mappings.add(mapping);
						}
					}
				}
			}
		}
		defaultValuesJSON.put("roles", mappings);
	}
	
	/**
	 * Searches layouts whose stage internal name is the submission stage. The first such layout
	 * without a site field gets a new section holding only site, positioned at
	 * sections.length()+1, and the search then stops.
	 */
	private static void addSiteInSubmissionLayout(JSONArray layoutArray) throws Exception {
		for(int i=0;i<layoutArray.length();i++) {
			JSONObject layoutJSON = layoutArray.getJSONObject(i);
			if(layoutJSON.optJSONObject("stage") != null && layoutJSON.optJSONObject("stage").getString("internal_name").equals(ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName())) {
				Layout layout = Layout.parse(layoutJSON);
				if(layout.getField("site") == null) {
					JSONArray sections = layoutJSON.getJSONArray("sections");
					JSONObject siteSection = ReleaseAdminUtil.getInstance().constructSectionJSON(Collections.singletonList("site"), sections.length()+1);
					sections.put(siteSection);
					break;
				}
			}
		}
	}
	
	/**
	 * Uses each cached release stage's static field list, or an empty list when the stage has
	 * none. The submission stage gets its fields appended as an extra section of the existing
	 * submission layout. Every other stage gets a new layout named by its internal name, holding
	 * one section at position 1 and the stage object.
	 */
	private static void addAllStageLayoutsInTemplateJSON(JSONArray layoutArray) throws Exception {
		JSONArray releaseStages = ReleaseAdminUtil.getInstance().getAllReleaseStageDataFromCache();
		for (int i = 0; i < releaseStages.length(); i++) {
			JSONObject stage = releaseStages.getJSONObject(i);
			String stageName = stage.getString("internal_name");
			List<String> stageFields = ReleaseConstants.STAGE_WISE_STATIC_FIELDS.getOrDefault(stageName, Collections.emptyList());
			
			if(stageName.equals(ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName()) ) {
				for(int j=0;j<layoutArray.length();j++) {
					JSONObject layoutJSON = layoutArray.getJSONObject(j);
					if(layoutJSON.optJSONObject("stage") != null && layoutJSON.optJSONObject("stage").getString("internal_name").equals(ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName())) {
						JSONArray sections = layoutJSON.getJSONArray("sections");
						JSONObject layoutSectionJSON = ReleaseAdminUtil.getInstance().constructSectionJSON(stageFields, sections.length()+1);
						sections.put(layoutSectionJSON);
						break;
					}
				}
				continue;
			}

			JSONArray layoutSections = new JSONArray();
			JSONObject layoutSectionJSON = ReleaseAdminUtil.getInstance().constructSectionJSON(stageFields,1);
			layoutSections.put(layoutSectionJSON);			
			JSONObject layoutJSON = new JSONObject();
			layoutJSON.put("name", stageName);
			layoutJSON.put("sections", layoutSections);
			layoutJSON.put("stage", stage);			
			layoutArray.put(layoutJSON);
		}
	}
	/**
	 * Builds one entry per descriptive field of each ReleaseStages value. Each entry holds a
	 * localized name (the i18n key from DEFAULT_PLANS_I18N_MAP, or the field name itself when
	 * unmapped), the internal name and the stage id as a string. stageinfo caches getStageId so
	 * each stage's id is fetched once.
	 */
	private static void addDescriptiveFieldsInTemplateJSON(EntityBeanObject templateDefJSON) throws Exception {
		JSONArray plans = new JSONArray();
		templateDefJSON.put("descriptive_fields", plans);

		HashMap stageinfo = new HashMap();
		for (ReleaseAdminUtil.ReleaseStages releaseStage :  ReleaseAdminUtil.ReleaseStages.values()){
			String stageIntName = releaseStage.getInternalName();
			List<String> descFields = releaseStage.getDescriptiveFields();
			for(int i=0;i<descFields.size();i++) {
				String planName = descFields.get(i);
				Long stageID = null;
				if(stageinfo.containsKey(stageIntName)) {
					stageID = (Long)stageinfo.get(stageIntName);
				}else{
					stageID = ReleaseAdminUtil.getInstance().getStageId(stageIntName);
					stageinfo.put(stageIntName, stageID);
				}
				JSONObject planDetails = new JSONObject();
				planDetails.put("name", SDPAPIUtil.getI18NString(ReleaseConstants.DEFAULT_PLANS_I18N_MAP.getOrDefault(planName, planName)));
				planDetails.put("internal_name", planName);
				planDetails.put("stage", new JSONObject().put("id", stageID.toString()));
				plans.put(planDetails);
			}
		}
	}
	/**
	 * Mirrors the descriptive-field builder for attachment fields, including the per-stage id
	 * cache and the same i18n map for names.
	 */
	private static void addAttachmentFieldsInTemplateJSON(EntityBeanObject templateDefJSON) throws Exception {
		JSONArray docFields = new JSONArray();
		templateDefJSON.put("attachment_fields", docFields);

		HashMap stageinfo = new HashMap();
		for (ReleaseAdminUtil.ReleaseStages releaseStage :  ReleaseAdminUtil.ReleaseStages.values()){
			String stageIntName = releaseStage.getInternalName();
			List<String> descFields = releaseStage.getAttachmentFields();
			for(int i=0;i<descFields.size();i++) {
				String planName = descFields.get(i);
				Long stageID = null;
				if(stageinfo.containsKey(stageIntName)) {
					stageID = (Long)stageinfo.get(stageIntName);
				}else{
					stageID = ReleaseAdminUtil.getInstance().getStageId(stageIntName);
					stageinfo.put(stageIntName, stageID);
				}
				JSONObject docFieldDetails = new JSONObject();
				docFieldDetails.put("name", SDPAPIUtil.getI18NString(ReleaseConstants.DEFAULT_PLANS_I18N_MAP.getOrDefault(planName, planName)));
				docFieldDetails.put("internal_name", planName);
				docFieldDetails.put("stage", new JSONObject().put("id", stageID.toString()));
				docFields.put(docFieldDetails);
			}
		}
	}
}
