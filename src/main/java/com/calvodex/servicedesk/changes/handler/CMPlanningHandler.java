/*
 * Applies Planning-stage rules to change API requests: isAuthorized combines the user's stage
 * permission with downtime and association rules, scopeEntityData strips fields the user may not
 * view, and the history methods turn downtime and association edits into ChangeHistory diff rows.
 * One lazily created instance serves callers, and the static block fetches the AccessTheChange and
 * ChangeODAPIUtil singletons that several methods delegate to. Downtime history goes from
 * addHistoryForChangeSubEntities through addhistoryDiffForDowntime into addHistoryDiffRows before
 * the history object is added. Association history is built and added in one call, and several
 * interface methods pass their input through or return null.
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
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMPlanningHandler implements CMBaseHandler{

	private static CMPlanningHandler planningHandler;
	
	/**
	 * Shared by all calls and set once by the static block below; if that block fails, it stays
	 * null and only the log records why.
	 */
	private static AccessTheChange cmAcc;
	
	private static ChangeODAPIUtil  chgODUtil;
	
    private static final Logger LOGGER = Logger.getLogger(CMPlanningHandler.class.getName());
    
	static{
		// Runs once when the class loads, before getInstance can be called.
		try {
			cmAcc  = AccessTheChange.getInstance();
			chgODUtil = ChangeODAPIUtil.getInstance();
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Error getting instance of utils: {0}",ex.getMessage());
		}
	}
	
	private CMPlanningHandler(){
		
	}
	
	/**
	 * Creates the handler on the first call and returns that same object on every later call.
	 */
	public static CMPlanningHandler getInstance(){
		if( planningHandler == null ){
			planningHandler = new CMPlanningHandler();
		}
		return planningHandler;
	}

	@Override
	public void scopeListData(APIRequest apiRequest, JSONObject stageJSON, JSONObject obj) throws Exception {
		chgODUtil.scopeListData(apiRequest, stageJSON, obj);
	}

	@Override
	public Boolean isAuthorized(AuthInfo info, JSONObject stageJSON, Map<String, FieldDiff> diff, EntityBeanObject changeBean, APIRequest apiRequest) throws Exception {
		LOGGER.log(Level.INFO, "Planning Stage isAuthorized() called.");
		boolean isAuthorized = true;
		// The change entity itself is only checked on UPDATE; every sub-entity is checked for any
		// operation, with GET needing view and all other operations needing edit on this stage.
		if( !apiRequest.entity.getName().equals("change") || apiRequest.operation.equals(EntityOperation.UPDATE) ){
			String permissionToCheck = null;
			if( apiRequest.operation.equals(EntityOperation.GET) ){
				permissionToCheck = "view";
			}
			else{
				permissionToCheck = "edit";
			}
			boolean withoutCurrentStage = false;
			isAuthorized = AccessTheChange.getInstance().authorizeUserOperation( stageJSON, changeBean, permissionToCheck, withoutCurrentStage );
		}
		String entityName = apiRequest.entity.getName();
		if( apiRequest.entity.getName().equals("change_downtime") ){
				// Scheduled downtimes are decided by the stage permission alone, and
				// SKIP_RELEASE_AUTH tells later request handling to skip the release check for
				// them.
				String downtime_timetype = (String)apiRequest.getTransientValue("DOWNTIME_TIMETYPE");
				if("SCHEDULED".equals(downtime_timetype)){
					apiRequest.setTransientValue("SKIP_RELEASE_AUTH", "true");
					return isAuthorized;
				}
				
			if( isAuthorized ){
				// Actual downtimes are denied here, and no later step in this block can grant them
				// again.
				if("ACTUAL".equals(downtime_timetype)) {
					isAuthorized=false;
				}
				// Listing downtimes needs an input JSON whose stage is Planning, in any letter
				// case; a missing input or a missing stage denies the list.
				if( (boolean) apiRequest.getTransientValue("IS_GET_LIST_OPERATION") ){
					JSONObject inputJSON = apiRequest.inputData.getInputJSON();
					LOGGER.log(Level.INFO, "In get input JSON: {0}", inputJSON);
					if( inputJSON != null && !inputJSON.isNull("stage"))
					{
						String stageName = inputJSON.getString("stage");
						if ("Planning".equalsIgnoreCase(stageName)==false)
						{ isAuthorized = false;}
					}else{
						isAuthorized = false;
					}
				}
				boolean isStageCrossed = cmAcc.isStageCrossed(changeBean, "Planning");
				String convenienceoperationName = apiRequest.convenienceOperationName;
				// Evaluates as (not GET and Planning already crossed) or any convenience
				// operation, so a convenience operation is denied even when the stage is not
				// crossed.
				if( (apiRequest.operation.equals(EntityOperation.GET)==false) && isStageCrossed || convenienceoperationName!=null ){
					isAuthorized = false;
				}
			}
		}
		
		// ADD and DELETE on these association entities replace whatever was decided above with an
		// edit check that passes true for the without-current-stage flag. For example, a GET on
		// change_problem_association keeps the view result, while an ADD is decided by this line
		// alone.
		if( (Arrays.asList("request_caused_by_change","request_initiated_change","change_problem_association").contains(entityName)) && (apiRequest.operation.equals(EntityOperation.ADD) || apiRequest.operation.equals(EntityOperation.DELETE)) ){
			isAuthorized = cmAcc.authorizeUserOperation( stageJSON, changeBean, "edit", true );
		}
		
		return isAuthorized;
	}

	@Override
	public APIResult handleconvenienceOperation(APIRequest apiRequest, String convenienceOperatiton) throws Exception {
		return null;
	}

	@Override
	public void scopeEntityData(JSONObject stageJSON, APIRequest apiRequest, Long changeId, JSONObject obj) throws Exception {
		LOGGER.log(Level.INFO, "Scoping Entity data for stage: planning");
		Boolean viewPermission = false;
		try {
			// Permission is checked for the request's non-login key, the change, this stage's id
			// (0 when the stage JSON has none) and the logged-in user.
			viewPermission = cmAcc.isUserHasSpecificPermission( (String )apiRequest.getTransientValue("NON_LOGIN_KEY"), changeId,  Long.valueOf(stageJSON.optLong("id")), APIContext.getLoggedInUserId(), "view");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "No permission for stage: {0}", new Object[]{stageJSON.getString("internal_name")});
			LOGGER.log(Level.SEVERE, "Exception occurred at scopeEntityData() : ", e);
		}
		// An exception above leaves viewPermission false, so the stage's fields are removed rather
		// than shown.
		if( !viewPermission ){
			chgODUtil.removeFields( stageJSON, obj, null );
		}
	}
	
	@Override
	public void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {	
		// Only attachment children get history here; other child entities are ignored.
		if(childEntity.getName().equals("attachment")){
			chgODUtil.addHistoryForAttachments(null,childDO,entityIDMap,operation);
		}
	}

	@Override
	public void addHistoryForChangeSubEntities(String entityName, String operationName, String operationNameForHistory,DataObject historyDO, DataObject newdo, List<FieldDiff> differingValues) throws Exception 
	{
		if(entityName.equals("change_downtime")) {
		LOGGER.log(Level.INFO, "Adding History for downtime");
			// For UPDATE and DELETE the history row's description is taken from the downtime's
			// DESCRIPTION column in newdo.
			if(operationNameForHistory.equals("UPDATE") || operationNameForHistory.equals("DELETE")) {
				historyDO.getRow("ChangeHistory").set("DESCRIPTION",newdo.getFirstValue("Change_DownTimeDetails", "DESCRIPTION"));
			}
			addhistoryDiffForDowntime(differingValues, historyDO,operationNameForHistory);
			// The downtime branch persists the history object itself, while the descriptive-field
			// branch below does not call add here.
			DataAccessUtil.getInstance().add(historyDO);	
		}
		
		else if(entityName.equals("change_descriptive_field"))
			{
				LOGGER.log(Level.INFO, "Adding history for change_descriptive_field");
				chgODUtil.addhistoryDiffForDescriptiveFields(differingValues, historyDO, operationName , newdo);
			}
	}
	
	@Override
	public void addAdditionalDataInMetaInfo( APIRequest apiRequest, JSONObject metainfo ) throws Exception{}

	@Override
	public JSONObject getCustomAttrInMetaInfoFields(Field field, boolean includeSubFields, APIRequest apiRequest){
		return null;
	}

	@Override
	public Criteria addCriteriaForAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		return baseCrit;
	}

	@Override
	public JSONArray getNonEditableFields(Long eid, EntityBeanObject eob, String oper, JSONArray nonEditableFields){
		return nonEditableFields;
	}

	@Override
	public void transformHistoryDiff(JSONArray diffArray, Row historyRow) throws Exception{}

	@Override
	public List<FieldDiff> getDiffForAddingHistory(List<FieldDiff> diffForHistory, DataObject olddo, DataObject newdo) {
		return null;
	}
	
	@Override
	public void transformHistoryOperation(JSONObject historyJson, Row historyRow) {
	}
	
	public void addhistoryDiffForDowntime(List<FieldDiff> differingValues, DataObject historyDO, String operationName) throws Exception{
		// A delete records a single DT_DESC_DEL row with no old or new value instead of per-field
		// diffs.
		if(operationName.equals("DELETE")){
			ChangeODAPIUtil.getInstance().addHistoryDiffRow("DT_DESC_DEL", null, null, historyDO);
		}else{
			// Maps downtime column names to the history keys they are stored under.
			HashMap<String, String> downTimeFields = new HashMap<>();
			downTimeFields.put("DESCRIPTION", "DT_DESC");
			downTimeFields.put("TYPEID", "DT_TYPE");
			downTimeFields.put("STARTTIME", "DT_STARTTIME");
			downTimeFields.put("ENDTIME", "DT_ENDTIME");
			downTimeFields.put("ACTUALSTARTTIME", "DT_ACTUALSTARTTIME");
			downTimeFields.put("ACTUALENDTIME", "DT_ACTUALENDTIME");
			// Passing true drops any changed column that is not in the map above.
			addHistoryDiffRows(downTimeFields, differingValues, historyDO, true);
		}
		
	}
	
	public void addHistoryForAssociations(APIRequest apiRequest, boolean isAssociation, boolean fromAssocEntity) throws Exception {
		
		LOGGER.log(Level.INFO, "Adding History for Associations");
		
		JSONObject inputBean = apiRequest.inputData.getCurrentBeanObject();
		Long parentId = apiRequest.navigationInfo.getParentId();
		// When called from the association entity, the change id comes from the input bean's
		// change object and the parent id is the associated record; otherwise the parent is the
		// change. For example, a request 42 linked under change 10 gives changeId 10 and currValue
		// 42 either way.
		Long changeId = fromAssocEntity ? inputBean.getJSONObject("change").getLong("id") : parentId;
		Long userId = apiRequest.userId;
				
		String operation = isAssociation ? "ATTACH" : "DETACH";
				
		DataObject historyDO = chgODUtil.initializeHistoryDO(changeId, userId, operation, null);
		String columnName = null, keyName = null;
		// Starts as the parent id, which is the associated record's id when fromAssocEntity is
		// true.
		Object currValue = parentId;
		
		switch(apiRequest.entity.getName()) {
						
			case "request_initiated_change":
			case "request_caused_by_change":
				columnName = "Incident";
				keyName = "request";
				break;
			case "change_problem_association":
				columnName = "Problem";
				keyName = "problem";
				break;
		}
		
		if( !fromAssocEntity ){
			// From the change side, the associated record's id is read from the input bean under
			// request or problem.
			currValue = inputBean.getJSONObject(keyName).getLong("id");
		}
		LOGGER.log(Level.INFO, "Column Name for association: {0}", columnName);
		// Only the new value is recorded, under Incident or Problem, with ATTACH or DETACH carried
		// by the history operation set above.
		ChangeODAPIUtil.getInstance().addHistoryDiffRow(columnName, null, currValue, historyDO);
		
		DataAccessUtil.getInstance().add(historyDO);
	}
	
	private void addHistoryDiffRows(Map<String, String> fieldNameMappings, List<FieldDiff> differingValues, DataObject historyDO, boolean skipExtras) throws Exception{
		
		for(int index = 0;index < differingValues.size();index++)
		{
			FieldDiff diff = differingValues.get(index);
			String fieldName= diff.getFieldOrColName();
			// Mapped columns are renamed to their history key; unmapped ones keep their own name
			// unless skipExtras is true, in which case they are skipped.
			if( fieldNameMappings.containsKey(fieldName) ){
				fieldName = fieldNameMappings.get(fieldName);
			}
			else if( skipExtras ){
				continue;
			}
			Object newValue = diff.getNewValue();
			// A row is added only when at least one side is neither Java null nor JSONObject.NULL.
			// For example, DESCRIPTION going from null to "x" adds a DT_DESC row, while a diff
			// that is null on both sides adds nothing.
			if( (diff.getOldValue() != null && diff.getOldValue() != JSONObject.NULL) || (newValue != null &&  newValue != JSONObject.NULL )){
				ChangeODAPIUtil.getInstance().addHistoryDiffRow(fieldName, diff.getOldValue(), diff.getNewValue(), historyDO);
			}
		}
	}
}
