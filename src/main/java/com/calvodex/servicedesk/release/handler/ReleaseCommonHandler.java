/*
 * Adds release-specific content to entity meta info and serves the read-style convenience
 * operations for releases. addAdditionalDataInMetaInfo branches on the request's context param: it
 * adds role and attachment lookup fields, rewrites descriptive fields, relabels trigger fields or
 * trims report fields. handleconvenienceOperation authorizes the caller with the operation name,
 * then dispatches to permissions, properties, notification templates or conversations. The utility
 * references used by these operations are static and are set by the constructor, so they are
 * filled once any instance exists.
 */
package com.calvodex.servicedesk.release.handler;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.ReleaseHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.release.utils.ReleaseConstants;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseCommonHandler extends ReleaseBaseHandler {
	private static final Logger LOGGER = Logger.getLogger(ReleaseCommonHandler.class.getName());

	private static ReleaseCommonHandler relCommonHandler = null;

	/**
	 * Creates the shared instance on first use, which also fills the static utility references.
	 */
	public static ReleaseCommonHandler getInstance() throws Exception {
		if (relCommonHandler == null) {
			relCommonHandler = new ReleaseCommonHandler();

		}
		return relCommonHandler;
	}

	/**
	 * Set only in the constructor, and read by handleconvenienceOperation.
	 */
	private static ReleaseUtil releaseUtil = null;
	private static ReleaseAuthUtil releaseAuthUtil = null;

	ReleaseCommonHandler () {
		releaseUtil = ReleaseUtil.getInstance();
		releaseAuthUtil = ReleaseAuthUtil.getInstance();
	}

	@Override
	public void addAdditionalDataInMetaInfo(JSONObject metainfoFields, APIRequest apiRequest) throws Exception {
		InputData inputData = apiRequest.inputData;
		NavigationInfo parentInfo = apiRequest.navigationInfo;
		String contextParam = apiRequest.inputData.getContextParam();
		String fieldPath = APIFrameworkUtil.getPath(parentInfo, apiRequest.entity, inputData.getEntityId(), apiRequest.firstTokenInPath);
		// A null context param matches none of the lists, so both role and attachment fields are
		// added. The "template" context still gets role fields but not attachment fields.
		if(!Arrays.asList("workflow", "history_filter", "release_custom_trigger.criteria", "reports").contains(contextParam)) {
			addRoleDetailsInMetaInfo(metainfoFields, apiRequest, fieldPath);
		}
		if(!Arrays.asList("template", "workflow", "history_filter", "release_custom_trigger.criteria","reports").contains(contextParam)) {
			addAttachmentFieldsInMetaInfo(metainfoFields, apiRequest, fieldPath);
		}
		// Only the workflow and fieldupdate contexts rewrite descriptive fields; fieldupdate also
		// changes their type.
		if(Arrays.asList("workflow", "fieldupdate").contains(contextParam)){
			modifyDescriptiveFieldsInMetainfo(metainfoFields,contextParam);
		}
		if("release_custom_trigger.criteria".equals(contextParam)){
			modifyMetaInfoForTriggers(metainfoFields);
		}
		// Only this check ignores case; the other context checks need an exact match.
		if (contextParam != null && contextParam.equalsIgnoreCase("reports")) {
			modifyMetaInfoForReports(metainfoFields, apiRequest);
		}
	}

	private void modifyMetaInfoForReports(JSONObject metainfoFields, APIRequest apiRequest) throws Exception {
		List<String> fieldsToRemove = Arrays.asList("description", "notes_present");
		fieldsToRemove.stream().forEach(field -> {
			if (metainfoFields.has(field)) {
				metainfoFields.remove(field);
			}
		});

		// Reports always show site, so it is taken from the entity's field definition when the
		// meta info lacks it.
		if (!metainfoFields.has("site")) {
			metainfoFields.put("site", EntityFields.getFieldByName(apiRequest.entity, "site").getMetaInfo(apiRequest.reqPath, null));
		}
		// optJSONObject returns null for a missing or non-object value, and
		// JSONObject.NULL.equals(null) is true, so this guard skips both cases.
		if (metainfoFields.has("short_description") && !JSONObject.NULL.equals(metainfoFields.optJSONObject("short_description"))) {
			metainfoFields.optJSONObject("short_description").put("display_key", "common.description");
			metainfoFields.optJSONObject("short_description").put("display_name", SDPAPIUtil.getI18NString("common.description"));
		}
		if (metainfoFields.has("id") && !JSONObject.NULL.equals(metainfoFields.optJSONObject("id"))) {
			metainfoFields.optJSONObject("id").put("display_key", "common.release.id");
			metainfoFields.optJSONObject("id").put("display_name", SDPAPIUtil.getI18NString("common.release.id"));
		}

		if (metainfoFields.has("udf_fields") && !JSONObject.NULL.equals(metainfoFields.optJSONObject("udf_fields"))) {
			// toMap builds a separate map, so removing keys from the live "fields" object does not
			// disturb this iteration. Each entry is read as a map with a boolean "is_encrypted",
			// and encrypted custom fields are dropped from reports.
			metainfoFields.optJSONObject("udf_fields").optJSONObject("fields").toMap().entrySet().stream().forEach(field -> {
				boolean isEncryptedField = (Boolean) ((Map<String, Object>) field.getValue()).get("is_encrypted");
				if (isEncryptedField) {
					metainfoFields.optJSONObject("udf_fields").optJSONObject("fields").remove(field.getKey());
				}
			});
		}
	}

	private void modifyDescriptiveFieldsInMetainfo(JSONObject fields,String contextParam){
		// One description sub-field is built from the release_descriptive_field entity and reused
		// for every descriptive field.
		Field descField=Entity.getByName("release_descriptive_field").getFieldByName("description");
		JSONObject descFieldAttrs=getFieldAttrs(descField);
		if("fieldupdate".equals(contextParam)){
			descFieldAttrs.put("display_type","Single Line");
			descFieldAttrs.put("type","String");
		}
		// Each name in DESCRIPTIVE_FIELDS_IN_BASE_RELEASE must already be an object in fields,
		// because getJSONObject throws otherwise. Its "fields" is replaced by a single description
		// entry, and all of them share the same attrs object.
		ReleaseConstants.DESCRIPTIVE_FIELDS_IN_BASE_RELEASE.forEach(fieldName -> fields.getJSONObject(fieldName).put("fields",new JSONObject().put(descField.getName(),descFieldAttrs)));
	}
	private JSONObject getFieldAttrs(Field field){
		JSONObject fieldInfo=new JSONObject();
		fieldInfo.put("display_name",field.getDisplayValue());
		fieldInfo.put("display_type",field.getDisplayType());
		fieldInfo.put("type",field.getType());
		return fieldInfo;
	}

	@Override
	public APIResult handleconvenienceOperation(APIRequest apiRequest, String convenienceOperatiton) throws Exception {
		APIResult apiResult = null;
		EntityBeanObject releaseBean = null;

		if (apiRequest.entityId != null) {
			releaseBean = EntityBeanUtil.getTempObject(apiRequest.entity, apiRequest.entityId);
		}

		AuthInfo authInfo = new AuthInfo(apiRequest.entity, apiRequest.operation, false);
		authInfo.operationName = convenienceOperatiton;
		// The release handler is resolved from the request's entity and performs the permission
		// check for the named operation.
		ReleaseHandler relHandler = (ReleaseHandler) apiRequest.entity.getHandlerInstance();

		if (!relHandler.isAuthorized(authInfo, null, releaseBean, apiRequest)) {
			throw new SDPAPIException(4002);
		}

		Long userId = apiRequest.userId;
		Long releaseId = apiRequest.entityId;

		// Returns the user's permissions for every stage of the release.
		if (convenienceOperatiton.equals("get_permissions")) {
			EntityMessages em = new EntityMessages();
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("get_permissions");
			JSONObject permissionObj = releaseAuthUtil.getReleasePermissionsForAllStages(releaseBean, userId);
			er.setData(permissionObj);
			er.addMessages(em);
			return new APIResult(er);
		} else if (convenienceOperatiton.equals("get_properties")) {
			EntityMessages em = new EntityMessages();
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("release");
			JSONObject permissionObj = new JSONObject();
			// get_properties reports a single flag: the "edit" value from the "MAIN" permission
			// table of the submission stage, stored under the stage's internal name plus "_edit".
			Long stageId = ReleaseAdminUtil.getInstance().getStageId(ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName());
			Hashtable permissions = (Hashtable)releaseAuthUtil.getPermissionsForRelease(releaseBean, userId, stageId).get("MAIN");
			permissionObj.put(ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName() + "_edit",((Boolean)permissions.get("edit")).booleanValue());
			er.setData(permissionObj);
			er.addMessages(em);
			return new APIResult(er);
		} else if (convenienceOperatiton.equals("notification_templates")) {
			EntityMessages em = new EntityMessages();
			// A convenience param is parsed as a template id and returns that template's content
			// for this release. Without one, the input must contain a notification_template object
			// with both module and type, otherwise a 4012 error naming both is thrown.
			// getJSONObject throws if the input exists but has no notification_template key.
			Long notifyTempID = apiRequest.convenienceOperationParam != null ? Long.valueOf(Long.parseLong(apiRequest.convenienceOperationParam)) : null;
			EntityOrRelationshipResponse entityResponse = new EntityOrRelationshipResponse("notification_templates");
			if (notifyTempID != null) {
				JSONObject notifyTemplateJson = new JSONObject();
				notifyTemplateJson = releaseUtil.getReleaseNotificationContent(releaseId, notifyTempID);
				entityResponse.setData(notifyTemplateJson);
			} else {
				JSONObject input_data = apiRequest.inputData.getInputJSON() != null ? apiRequest.inputData.getInputJSON().getJSONObject("notification_template") : null;
				if (input_data == null || !(input_data.has("module") && input_data.has("type"))) {
					throw new SDPAPIException(4012, Arrays.asList(new String[] { "module", "type" }));
				}
				JSONObject[] notifyTemplateArr = NotificationV3APIUtil.getInstance().getNotificationJSON(input_data.optString("module"), input_data.optString("type"));
				entityResponse.setData(notifyTemplateArr);
			}
			entityResponse.addMessages(em);
			return new APIResult(entityResponse);
		} else if("conversations".equals(convenienceOperatiton)) {
			return ReleaseUtil.getInstance().getConversationDetails(apiRequest);
		}

		// Any unrecognized operation name returns null.
		return apiResult;
	}

	private void addRoleDetailsInMetaInfo(JSONObject metainfoFields, APIRequest apiRequest, String fieldPath) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(apiRequest.userId);
		JSONObject roles = new JSONObject();
		String entityName = apiRequest.entity.getName();
		Long entityId = apiRequest.entityId;

		// For example, entity "release" with id 5 gives
		// "/servlet/Select2Servlet?module=release_user&fromModule=release&fromModuleId=5"; without
		// an id, fromModuleId is omitted.
		String alternativeUrl = entityId != null ? "fromModule=" + entityName + "&fromModuleId=" + entityId : "fromModule=" + entityName;
		alternativeUrl = "/servlet/Select2Servlet?module=release_user&" + alternativeUrl;

		String[] prominentRoles = { ReleaseAdminUtil.ReleaseRoles.RELEASE_REQUESTER.getInternalName(), ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName(), ReleaseAdminUtil.ReleaseRoles.RELEASE_MANAGER.getInternalName() };
		// Prominent roles already present as fields get their display name from cached role data,
		// plus an alternative href unless an MSP license is active.
		for (String role : prominentRoles) {
			if (metainfoFields.has(role)) {
				metainfoFields.optJSONObject(role).put("display_name", ReleaseAdminUtil.getInstance().getRolePartialDataFromCache(role, "internal_name").get("name"));
				if (!ServiceDeskUtil.isMSPLicense()) {
					metainfoFields.optJSONObject(role).put("alternative_href", alternativeUrl + "&user_type=" + role);
				}
			}
		}

		JSONArray releaseRoles = ReleaseAdminUtil.getInstance().getAllReleaseRoles();
		for (int i = 0; i < releaseRoles.length(); i++) {
			// Inactive roles are skipped only in the template context; every other context
			// includes them.
			if (!("template".equals(apiRequest.inputData.getContextParam()) && releaseRoles.optJSONObject(i).optBoolean("inactive"))) {
				JSONObject role = releaseRoles.getJSONObject(i);
				// A prominent role takes one user through a pick list, and any other role takes
				// several through a multi-select.
				boolean isProminent = role.optBoolean("prominent");
				role.put("prominent", isProminent);
				role.put("multiple", !isProminent);
				role.put("display_name", role.getString("name"));
				role.put("type", "lookup");
				role.put("listview_default", Boolean.FALSE);
				role.put("lookup_field", "name");
				role.put("display_type", isProminent ? "pick_list" : "multi_select");
				// user_type picks the lookup. "ST" maps to engineers filtered by site, "SGT" to
				// engineers filtered by site and group, "SDRM" to managers, and any other value to
				// requesters.
				if (role.getString("user_type").equals("ST")) {
					role.put("placeholder", bnd.getString("sdp.change.bulkoperation.selecttechnician"));
					role.put("href", fieldPath + "release_engineer");
					role.put("alternative_href", alternativeUrl + "&user_type=release_engineer");
					role.put("lookup_entity", "release_engineer");
					role.put("depends_on", new JSONArray().put("site"));
				} else if (role.getString("user_type").equals("SGT")) {
					role.put("placeholder", bnd.getString("sdp.change.bulkoperation.selecttechnician"));
					role.put("href", fieldPath + "release_engineer");
					role.put("alternative_href", alternativeUrl + "&user_type=release_engineer");
					role.put("lookup_entity", "release_engineer");
					role.put("depends_on", new JSONArray().put("site").put("group"));
				} else if (role.getString("user_type").equals("SDRM")) {
					role.put("placeholder", bnd.getString("release.select.manager"));
					role.put("href", fieldPath + "release_manager");
					role.put("alternative_href", alternativeUrl + "&user_type=release_manager");
					role.put("lookup_entity", "release_manager");
					role.put("associated_roles", new JSONArray().put("SDReleaseManager"));
				} else {
					role.put("placeholder", bnd.getString("release.select.user"));
					role.put("href", fieldPath + "release_requester");
					role.put("alternative_href", alternativeUrl + "&user_type=release_requester");
					role.put("lookup_entity", "release_requester");
				}
				// Under an MSP license no alternative href is kept, including the one set just
				// above.
				if (ServiceDeskUtil.isMSPLicense()) {
					role.remove("alternative_href");
				}
				// Roles are keyed by their id as a string, so a repeated id keeps only the last
				// role.
				roles.put(role.get("id").toString(), role);
			}
		}
		metainfoFields.put("roles", new JSONObject().put("fields", roles).put("standalone_crud", Boolean.TRUE));
	}

	private void addAttachmentFieldsInMetaInfo(JSONObject metainfoFields,APIRequest apiRequest,String fieldPath) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(apiRequest.userId);
		// Every attachment field of every stage becomes a lookup entry keyed by its name. A name
		// repeated in a later stage overwrites the earlier entry, and names missing from the i18n
		// map fall back to the generic attachments label.
		for (ReleaseAdminUtil.ReleaseStages releasestage : ReleaseAdminUtil.ReleaseStages.values()) {
			List<String> fields = releasestage.getAttachmentFields();
			for (String field : fields) {
				JSONObject attachfields = new JSONObject();
				attachfields.put("form_field", false);
				attachfields.put("lookup_entity", "release_attachment_field");
				attachfields.put("lookup_field", "name");
				attachfields.put("type", "lookup");
				attachfields.put("partial_field", false);
				attachfields.put("href",fieldPath+ "attachment_fields");
				attachfields.put("placeholder", field);
				attachfields.put("display_name", bnd.getString(ReleaseConstants.DEFAULT_PLANS_I18N_MAP.getOrDefault(field, "sdp.common.attachments")));
				metainfoFields.put(field, attachfields);
			}
		}
	}

	private void modifyMetaInfoForTriggers(JSONObject metainfoFields) throws Exception {
		// For trigger criteria, the comment field is relabelled as the status comment and the
		// custom field group gets a display name; putOpt skips a null label.
		if(metainfoFields.has("comment") && !JSONObject.NULL.equals(metainfoFields.optJSONObject("comment"))){
			JSONObject commentObj = metainfoFields.optJSONObject("comment");
			commentObj.put("display_name", SDPAPIUtil.getI18NString("sdp.common.statuscomment"));
		}
		if (metainfoFields.has("udf_fields") && !JSONObject.NULL.equals(metainfoFields.optJSONObject("udf_fields"))) {
			metainfoFields.optJSONObject("udf_fields").putOpt("display_name", SDPAPIUtil.getI18NString("sdp.admin.leftpanel.customfields.home"));
		}
	}
}
