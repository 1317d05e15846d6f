/*
 * Applies the UAT stage's rules to change requests. It hides a stage's configured fields from
 * users without view permission, and it decides whether an API operation may proceed by checking
 * view or edit rights. It also routes history recording for attachments and descriptive fields to
 * the shared change utility. A single instance is created lazily and keeps that utility in a
 * static field, which scopeListData and both history methods depend on. Apart from a workflow
 * label change in the metadata, the remaining hooks return their input, null or nothing.
 */
package com.calvodex.servicedesk.changes.handler;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMUatHandler implements CMBaseHandler {
	/**
	 * Single shared instance, created by the first getInstance call and reused afterwards.
	 */
	private static CMUatHandler uatHandler = null;
	private static ChangeODAPIUtil chgODUtil;
	private static final Logger LOGGER = Logger.getLogger(CMUatHandler.class.getName());
	private CMUatHandler(){
		try {
			// A failure to obtain the utility is logged rather than thrown, so the handler is
			// still created.
			chgODUtil = ChangeODAPIUtil.getInstance();
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Error getting instance of utils: {0}", ex.getMessage());
		}
	}
	public static CMUatHandler getInstance() {
		if(uatHandler == null) {
			uatHandler = new CMUatHandler();
		}
		return uatHandler;
	}
	@Override
	public APIResult handleconvenienceOperation(APIRequest apiRequest, String convenienceOperatiton) throws Exception {
		// No convenience operation is handled for this stage, so callers get null.
		return null;
	}
	@Override
	public void scopeEntityData(JSONObject stageJSON, APIRequest apiRequest, Long changeId, JSONObject obj) throws Exception {
		LOGGER.log(Level.INFO,"Scoping Entity data for stage: planning");
		// Starts as false, so an exception from the permission check is treated as no view
		// permission and the stage's fields get hidden.
		Boolean viewPermission = false;
		try {
			viewPermission = AccessTheChange.getInstance().isUserHasSpecificPermission((String) apiRequest.getTransientValue("NON_LOGIN_KEY"), changeId, stageJSON.optLong("id"), APIContext.getLoggedInUserId(), "view");
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "No permission for stage: {0}", new Object[]{stageJSON.getString("internal_name")});
			LOGGER.log(Level.SEVERE, "Exception occurred at :: scopeEntityData()",e);
		}
		if(!viewPermission) {
			// The change's template, together with this stage, decides which fields are stripped.
			Long templateId = obj.optJSONObject("template").optLong("id");
			//Get all fields which were configured in this stage
			ArrayList uatFields = ChangeTemplateODAPIUtil.getInstance().getTemplateStageWiseFields(stageJSON, templateId);
			Iterator fieldsItr = uatFields.iterator();
			while(fieldsItr.hasNext()) {
				String field = (String) fieldsItr.next();
				// Fields with the udf prefix live inside the nested udf_fields object, not at the
				// top level of obj.
				if(field.startsWith("udf")) {
					JSONObject udf_fields = obj.optJSONObject("udf_fields");
					if(udf_fields != null) {
						udf_fields.remove(field);
						obj.put("udf_fields", udf_fields);
					}
				}
				else if(field.equals("descriptive_fields") || field.equals("attachment_fields")) {
					JSONArray plans = obj.optJSONArray(field);
					if(plans != null) {
						// Walks backwards so that removing an entry does not shift the indexes
						// still to be visited; for example, removing index 2 leaves indexes 0 and
						// 1 where they were.
						for(int index = plans.length()-1 ; index >= 0; index--) {
							JSONObject plan =  plans.getJSONObject(index);
							Long stageId = plan.getJSONObject("stage").getLong("id");
							// Only entries tied to this stage are dropped; descriptive or
							// attachment entries of other stages remain visible.
							if(stageId.equals(stageJSON.getLong("id"))) {
								plans.remove(index);
							}
						}
					}
				}
				else {
					// Any other configured field is a top-level key of obj and is removed
					// directly.
					obj.remove(field);
				}
			}
		}
	}
	@Override
	public Boolean isAuthorized(AuthInfo info, JSONObject stageJSON, Map<String, FieldDiff> diff, EntityBeanObject changeBean, APIRequest apiRequest) throws Exception {
		// Uploads to descriptive fields are refused in this stage before any permission check.
		if(apiRequest.entity.getName().equals("change_descriptive_field") && "upload".equals(apiRequest.convenienceOperationName) ){
			return false;
		}
		// Every operation on the change entity other than update is allowed without a stage
		// permission check.
		if(apiRequest.entity.getName().equals("change") && !apiRequest.operation.equals(EntityOperation.UPDATE)) {
			return true;
		}
		String permissionToCheck = null;
		// GET needs view rights; every other operation, such as an update or a descriptive field
		// add, needs edit rights.
		if(apiRequest.operation.equals(EntityOperation.GET)) {
			permissionToCheck = "view";
		}
		else {
			permissionToCheck = "edit";
		}
		boolean withoutCurrentStage = false;
			return AccessTheChange.getInstance().authorizeUserOperation(stageJSON, changeBean, permissionToCheck, withoutCurrentStage);
	}
	@Override
	public void scopeListData(APIRequest apiRequest, JSONObject stageJSON, JSONObject obj) throws Exception {
		chgODUtil.scopeListData(apiRequest, stageJSON, obj);
	}
	@Override
	public void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
		// Only attachment children get history here; other child entities are ignored.
		if(childEntity.getName().equals("attachment") ){
			chgODUtil.addHistoryForAttachments(null, childDO, entityIDMap, operation);
		}
	}
	@Override
	public void addHistoryForChangeSubEntities(String entityName, String operationName, String operationNameForHistory, DataObject historyDO, DataObject newdo, List<FieldDiff> differingValues) throws Exception {
		// Only descriptive field changes record history here, passing the diff list and the new
		// data object to the utility.
		if ( entityName.equals("change_descriptive_field")){
			LOGGER.log(Level.INFO, "Adding history for change_descriptive_field");
			chgODUtil.addhistoryDiffForDescriptiveFields(differingValues, historyDO, operationName, newdo);
		}
	}
	@Override
	public void addAdditionalDataInMetaInfo(APIRequest apiRequest, JSONObject metainfo) throws Exception {
		// In the workflow context the uat_description field is relabelled UAT; getJSONObject
		// throws if the metadata lacks fields or that entry.
		if("workflow".equals(apiRequest.inputData.getContextParam())) {
			metainfo.getJSONObject("fields").getJSONObject("uat_description").put("display_name","UAT");
		}
	}
	@Override
	public JSONObject getCustomAttrInMetaInfoFields(Field field, boolean includeSubFields, APIRequest request) {
		return null;
	}
	@Override
	public Criteria addCriteriaForAllowedValues(Criteria baseCrit, Entity rightSideEntity, Long rightSideRefId, Field refFieldFromTable, Object fieldNameFromTable, Object rightSideTableName, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		// Allowed values are not narrowed; the base criteria is returned unchanged.
		return baseCrit;
	}
	@Override
	public JSONArray getNonEditableFields(Long eid, EntityBeanObject eob, String oper, JSONArray nonEditableFields) {
		// No fields are added to the non-editable list.
		return nonEditableFields;
	}
	@Override
	public void transformHistoryDiff(JSONArray diffArray, Row historyRow) {
	}
	@Override
	public void transformHistoryOperation(JSONObject historyJson, Row historyRow) {
	}
	@Override
	public List<FieldDiff> getDiffForAddingHistory(List<FieldDiff> diffData, DataObject chgDBObj, DataObject newDBObj) {
		// Supplies no stage-specific diff for history.
		return null;
	}
}
