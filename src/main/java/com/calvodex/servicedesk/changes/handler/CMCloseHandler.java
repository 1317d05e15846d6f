/*
 * Handles the close stage of a change. Its close_change convenience operation looks up the Close
 * stage and the requested status by internal name, then runs an ordinary change update with them
 * and the user's comment. For close_change reached through links, authorization uses the
 * direct-close check; other requests go to the shared stage check for view or edit. When the user
 * lacks view permission, entity scoping strips the template's close-stage fields from the
 * response, including descriptive plans of that stage. History hooks pass only attachments and
 * descriptive fields on to the change utility, and a single lazily created instance shares the
 * utilities fetched once in the static block.
 */
package com.calvodex.servicedesk.changes.handler;

import com.adventnet.ds.query.Column;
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
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMCloseHandler implements CMBaseHandler {
	private static CMCloseHandler closeHandler;
	private static ChangeAdminODAPIUtil chgAdminOD;
	private static AccessTheChange acChange;
	private static ChangeODAPIUtil chgODUtil;

	private static final Logger LOGGER=Logger.getLogger(CMCloseHandler.class.getName());
	
	static{
		// A failure here is logged and not rethrown, and every field assigned after the failing
		// call stays null.
		try {
			chgAdminOD=ChangeAdminODAPIUtil.getInstance();
			acChange=AccessTheChange.getInstance();
			chgODUtil=ChangeODAPIUtil.getInstance();
		}
		catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "Error getting instance of utils", ex);
		}
		
	}
	private CMCloseHandler() {
	}

 
	public static CMCloseHandler getInstance() {
		 
		// Created on the first call and returned on every later call.
		if(closeHandler==null) {
			closeHandler=new CMCloseHandler();
		}
		return closeHandler;
	}
	
	
	@Override
	public APIResult handleconvenienceOperation(APIRequest apiRequest, String convenienceOperation) throws Exception {
		APIResult apiResult=null;
		// Only close_change is handled; any other operation name yields null.
		if("close_change".equals(convenienceOperation))
		{
			apiResult = handlecloseChangeOperation(apiRequest);
		}
		return apiResult;
	}

	private APIResult handlecloseChangeOperation(APIRequest apiRequest) throws Exception {
		Long changeId = apiRequest.inputData.getEntityId();
		// The change id must come from the request's entity id; without it the request is rejected
		// with API error 4007.
		if(changeId==null) {
			throw new SDPAPIException(4007);
		}
		JSONObject userInput= apiRequest.inputData.getInputJSON();
        // The comment is optional and defaults to an empty string, while status is required,
        // because getString throws when it is absent.
        String comment = userInput.has("comment")?(String) userInput.get("comment"):"";
		String statusName=userInput.getString("status");

		LOGGER.log(Level.INFO,"Handling Close Change convenience Operation for Status name {0}",statusName);
		// Takes the first stage whose internal name is Close, then resolves the status by its
		// internal name within that stage id.
		Long stageId=chgAdminOD.getChangeStagesFromInternalNames("Close").getJSONObject(0).getLong("id");
		Long statusId = chgAdminOD.getChangeStatusJsonFromInternalName(statusName, stageId).getJSONArray("change_statuses").getJSONObject(0).getLong("id");

		JSONObject inputJSON=new JSONObject();
		JSONObject stage=new JSONObject();
		stage.put("id", stageId);
		JSONObject status=new JSONObject();
		status.put("id", statusId);
		inputJSON.put("stage",stage);
		inputJSON.put("status",status);
		inputJSON.put("comment",comment);

		// Reissues the request as an update of the change as the same user, with a body such as
		// {"stage":{"id":S},"status":{"id":T},"comment":""}; the nested request's result is
		// returned.
		APIRequest apiRed =SDPAPIUtil.invokeUpdateAPI("change", changeId ,  null, inputJSON, apiRequest.userId, false, false, false, false, null, false, false);
		return apiRed.result;
	}
	
	public void modifyFilledHistoryDiffRow(DataObject newDO) throws Exception{
		// Finds the history diff row whose COLUMNNAME is ID and relabels it Close code in newDO;
		// if there is no such row, nothing changes.
		Row closeRow = newDO.getRow("ChangeHistoryDiff",new Criteria(Column.getColumn("ChangeHistoryDiff", "COLUMNNAME"), "ID", 0));
		if(closeRow!=null){
			closeRow.set("COLUMNNAME", "Close code");
			newDO.updateRow(closeRow);
		}
	}

	@Override
	public void scopeListData(APIRequest apiRequest, JSONObject stageJSON, JSONObject obj) throws Exception {
		chgODUtil.scopeListData(apiRequest, stageJSON, obj);
	}

	@Override
	public Boolean isAuthorized(AuthInfo info, JSONObject stageJSON, Map<String, FieldDiff> diff, EntityBeanObject changeBean, APIRequest apiRequest) throws Exception {
		// A close_change from links is decided only by whether the user may close this change
		// directly; a null changeBean passes a null change id.
		if(info.isFromLinks() && "close_change".equals(info.operationName))
		{
			Long changeId=changeBean!=null?changeBean.getId():null;
			Long userId=apiRequest.userId;
			return acChange.toAllowDirectClose(userId, changeId, null);
		}
		// Any non-update operation on the change itself is allowed outright, so stage permissions
		// are checked only for updates of the change and for operations on its sub-entities.
		if(apiRequest.entity.getName().equals("change") && !apiRequest.operation.equals(EntityOperation.UPDATE)) {
			return true;
		}
		String permissionToCheck=null;
		if(apiRequest.operation.equals(EntityOperation.GET)) {
			permissionToCheck="view";
		}
		else {
			permissionToCheck="edit";
		}
		final boolean withoutCurrentStage = false;
		
		return AccessTheChange.getInstance().authorizeUserOperation(stageJSON,changeBean,permissionToCheck,withoutCurrentStage);
	}

	@Override
	public void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
		// Only attachment children get history here; other child entities are ignored.
		if(childEntity.getName().equals("attachment"))
		{
			chgODUtil.addHistoryForAttachments(null,childDO,entityIDMap,operation);
		}
	}

	@Override
	public void addHistoryForChangeSubEntities(String entityName, String operationName, String operationNameForHistory, DataObject historyDO, DataObject newdo, List<FieldDiff> differingValues) throws Exception{
		if(entityName.equals("change_descriptive_field")) {
			LOGGER.log(Level.INFO,"Adding history for change_descriptive_field");
			chgODUtil.addhistoryDiffForDescriptiveFields(differingValues,historyDO,operationName,newdo);
		}
	}

	@Override
	public void addAdditionalDataInMetaInfo(APIRequest apiRequest, JSONObject requestJSON) throws Exception {}


	@Override
	public JSONObject getCustomAttrInMetaInfoFields(Field referringField, boolean recursive, APIRequest apiRequest) {
		return null;
	}

	@Override
	public Criteria addCriteriaForAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		return baseCrit;
	}

	@Override
	public JSONArray getNonEditableFields(Long currentStageId, EntityBeanObject changeOB, String userRoleName, JSONArray nonEditableArray) {
		return nonEditableArray;
	}

	@Override
	public void transformHistoryDiff(JSONArray diffArray, Row historyRow) throws Exception {}

	@Override
	public List<FieldDiff> getDiffForAddingHistory(List<FieldDiff> diffForHistory, DataObject olddo, DataObject newdo) throws Exception {
		return null;
	}
	
	@Override
	public void transformHistoryOperation(JSONObject tempObj, Row historyRow) throws Exception {}

	@Override
	public void scopeEntityData(JSONObject stageJSON, APIRequest apiRequest, Long id, JSONObject obj) throws Exception {
		LOGGER.log(Level.INFO, "Scoping Entity data for stage: close");
		// If the permission lookup fails, the error is logged and treated as no view permission,
		// so the fields below are stripped.
		Boolean viewPermission = false;
		try {
			viewPermission = AccessTheChange.getInstance()
			.isUserHasSpecificPermission((String) apiRequest.getTransientValue("NON_LOGIN_KEY"), id,
			stageJSON.optLong("id"), APIContext.getLoggedInUserId(), "view");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "No permission for stage: {0}", new Object[] {stageJSON.getString("internal_name")});
			LOGGER.log(Level.SEVERE, "Exception occurred at scopedEntityData() : ", e);
		}

		if (!viewPermission) {
			// The template id selects the fields that the template assigns to this stage; obj is
			// expected to contain a template object.
			Long templateId = obj.optJSONObject("template").optLong("id");
			ArrayList closeFields = ChangeTemplateODAPIUtil.getInstance()
			.getTemplateStageWiseFields(stageJSON, templateId);
			Iterator fieldsItr = closeFields.iterator();
			while (fieldsItr.hasNext()) {
				String field = (String) fieldsItr.next();
				// Plain fields are removed from obj itself, while udf-prefixed fields live inside
				// the nested udf_fields object and are removed there.
				if (!field.startsWith("udf")) {
					if(field.equals("descriptive_fields")) {
						JSONArray plans = obj.optJSONArray(field);
						if(plans!=null){
							// Walks backwards so that each removal leaves the indices still to be
							// visited unchanged; for stage 5 and plans with stage ids [5, 7, 5],
							// index 2 and then index 0 are removed, and only the stage-7 plan
							// remains.
							for (int index = plans.length()-1; index >=0; index--) {
								JSONObject plan = plans.getJSONObject(index);
								Long stageId = plan.getJSONObject("stage").getLong("id");
								if (stageId.equals(stageJSON.getLong("id"))){
									plans.remove(index);
								}
							}
						}
					}
					else {
						obj.remove(field);
					}
				}
				else {
					JSONObject udf_fields = obj.optJSONObject("udf_fields");
					if (udf_fields != null) {
						udf_fields.remove(field);
						obj.put("udf_fields", udf_fields);
					}
				}
			}
		}
	}
}
