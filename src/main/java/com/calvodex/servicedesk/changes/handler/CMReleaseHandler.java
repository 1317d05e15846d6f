/*
 * Applies Release-stage rules to change API requests: isAuthorized layers descriptive-field
 * upload, release-date and downtime rules over the user's stage permission, and scopeEntityData
 * removes this stage's template fields from a response when the user lacks view permission.
 * getCriteriaForAllowedValues narrows which changes are offered when linking a change to a
 * release. One lazily created instance serves callers, and its constructor fills the shared
 * AccessTheChange and ChangeODAPIUtil references that the other methods use. History handling
 * covers only attachments and descriptive fields, and several interface methods return their input
 * unchanged or return null.
 */
package com.calvodex.servicedesk.changes.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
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

public class CMReleaseHandler implements CMBaseHandler{
	
	private static CMReleaseHandler releaseHandler;
	
	private static AccessTheChange cmAcc;
	
	private static ChangeODAPIUtil chgODUtil;
	
	private static Logger logger = Logger.getLogger(CMReleaseHandler.class.getName());
	
	/**
	 * Assigns the static utility references each time an instance is built; on failure they stay
	 * as they were and only a log entry records it.
	 */
	private CMReleaseHandler(){
		try {
			chgODUtil = ChangeODAPIUtil.getInstance();
			cmAcc = AccessTheChange.getInstance();
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Error getting instance of utils: {0}",ex.getMessage());
		}
	}
	
	/**
	 * Creates the handler on the first call and returns that same object on every later call.
	 */
	public static CMReleaseHandler getInstance(){
		if( releaseHandler == null ){
			releaseHandler = new CMReleaseHandler();
		}
		return releaseHandler;
	}

	@Override
	public void scopeListData(APIRequest apiRequest, JSONObject stageJSON, JSONObject obj) throws Exception {
		chgODUtil.scopeListData(apiRequest, stageJSON, obj);
	}

	@Override
	public Boolean isAuthorized(AuthInfo info, JSONObject stageJSON, Map<String, FieldDiff> diff, EntityBeanObject changeBean, APIRequest apiRequest) throws Exception {
		
		logger.log(Level.INFO, "Is Authorized called in releaseHandler.");
		
		//The upload convenience operation is not allowed on descriptive fields
		if( apiRequest.entity.getName().equals("change_descriptive_field") && "upload".equals(apiRequest.convenienceOperationName) ){
			return false;
		}
		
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
		
		if( isAuthorized && apiRequest.entity.getName().equals("change") ){
			
			JSONObject stage = changeBean.getJSONObject("stage");
			String stageName = stage.getString("internal_name");
			
			// Release scheduled dates are guarded by the user's edit permission on the Planning
			// stage, looked up by that stage's id among the UI permissions for all stages of this
			// change.
			String stageId = ChangeAdminUtil.getInstance().getStageId("Planning").toString();
			
			JSONObject stagePermissions = (JSONObject)cmAcc.getUIPermissionsForAllStages(apiRequest.entityId, apiRequest.userId).get(stageId);
			
			if( stagePermissions.getBoolean("edit") == false ){			
				
				// Without Planning edit permission, a change request that touches either release
				// scheduled date is rejected, even if the Release stage check above passed.
				if( diff.containsKey("release_scheduled_start") || diff.containsKey("release_scheduled_end") ){
					return false;
				}
			}
		}
		
		
		if( isAuthorized && apiRequest.entity.getName().equals("change_downtime") ){
			// Downtimes cannot be added, updated or deleted once the Release stage is crossed or
			// the change is linked to a release.
			if((apiRequest.operation.equals(EntityOperation.GET)==false) && (cmAcc.isStageCrossed(changeBean, "Release") || chgODUtil.isChangeAssociatedWithRelease(changeBean)))
			{
				isAuthorized = false;
			}
			// A GET naming a stage other than Release is denied. A GET with no input or no stage
			// stays allowed, unlike the Planning handler's list check.
			if( isAuthorized && apiRequest.operation.equals(EntityOperation.GET)){
				JSONObject inputJSON = apiRequest.inputData.getInputJSON();
				if( inputJSON != null && !inputJSON.isNull("stage"))
				{
					String stageName = inputJSON.getString("stage");
					if ("Release".equalsIgnoreCase(stageName)==false)
					{ isAuthorized = false;}
				}
			}
			
			if( isAuthorized ){
				// Marks the request so actual downtime times may be shown.
				apiRequest.setTransientValue("CAN_VIEW_ACTUAL_DOWNTIMES", "true");
			}
		}
		
		return isAuthorized;
	}
	
	@Override
	public void addHistoryForChildOperation( Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap ) throws Exception{
		if(childEntity.getName().equals("attachment")){
			chgODUtil.addHistoryForAttachments(null,childDO,entityIDMap,operation);
		}
	}

	@Override
	public void addHistoryForChangeSubEntities(String entityName, String operationName, String operationNameForHistory, DataObject historyDO, DataObject newdo, List<FieldDiff> differingValues) throws Exception
	{
		if( entityName.equals("change_descriptive_field") )
		{
			logger.log(Level.INFO, "Adding history for change_descriptive_field");
			chgODUtil.addhistoryDiffForDescriptiveFields(differingValues, historyDO, operationName, newdo);
		}
	}

	@Override
	public void addAdditionalDataInMetaInfo(APIRequest apiRequest, JSONObject metainfo) throws Exception{
		if ("workflow".equals(apiRequest.inputData.getContextParam())) {
			
			JSONObject metaInfoFields = metainfo.getJSONObject("fields");
			JSONObject releaseDescriptionInfo = metaInfoFields.getJSONObject("release_description");
			releaseDescriptionInfo.put("display_name","Release");
		}
	}

	@Override
	public JSONObject getCustomAttrInMetaInfoFields(Field field, boolean includeSubFields, APIRequest apiRequest) {
		return null;
	}
	@Override
	public Criteria addCriteriaForAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		return baseCrit;
	}

	@Override
	public JSONArray getNonEditableFields(Long eid, EntityBeanObject eob, String oper, JSONArray nonEditableFields) {
		return nonEditableFields;
	}
	
	@Override
	public void transformHistoryDiff(JSONArray diffArray, Row historyRow) throws Exception{}
	
	@Override
	public List<FieldDiff> getDiffForAddingHistory(List<FieldDiff> diffForHistory, DataObject olddo, DataObject newdo) {
		return null;
	}

	@Override
	public void transformHistoryOperation(JSONObject historyJson, Row historyRow) {}

	@Override
	public APIResult handleconvenienceOperation(APIRequest apiRequest, String convenienceOperatiton) throws Exception {
		return null;
	}

	@Override
	public void scopeEntityData(JSONObject stageJSON, APIRequest apiRequest, Long changeId, JSONObject obj)
			throws Exception {
		
		logger.log(Level.INFO, "Scoping Entity data for stage: Release");
		// Stays false if the permission check throws, so the fields below are removed.
		Boolean viewPermission = false;
		try 
		{
			viewPermission = cmAcc.isUserHasSpecificPermission( (String)apiRequest.getTransientValue("NON_LOGIN_KEY"), changeId,  Long.valueOf(stageJSON.optLong("id")), APIContext.getLoggedInUserId(), "view");
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			logger.log(Level.SEVERE, "No permission for stage: {0}",stageJSON.getString("internal_name"));
		}
		if( !viewPermission ){
			
			// The template id selects which fields the template assigns to this stage; optLong
			// gives 0 when the template has no id.
			Long templateId = obj.optJSONObject("template").optLong("id");
			ArrayList releaseFields = ChangeTemplateODAPIUtil.getInstance().getTemplateStageWiseFields(stageJSON, templateId);
			// The release scheduled dates are taken off the removal list, so they stay visible
			// without view permission.
			releaseFields.remove("release_scheduled_start");
			releaseFields.remove("release_scheduled_end");
			
			Iterator fieldsItr = releaseFields.iterator();
			while( fieldsItr.hasNext() ){
				String field = (String)fieldsItr.next();
				// Fields named with the udf prefix are handled in the else branch against the
				// udf_fields object instead of obj's top-level keys.
				if( !field.startsWith("udf") ){
					if( field.equals("descriptive_fields") || field.equals("attachment_fields") ){
						JSONArray plans =  obj.optJSONArray(field);
						if( plans != null ){
							   // Walks backwards so removing an entry does not shift the entries
							   // not yet visited; only entries whose stage id equals this stage's
							   // id are dropped.
							   for( int index = plans.length()-1; index >=0; index-- ){
								   JSONObject plan = plans.getJSONObject(index);
								   Long stageId = plan.getJSONObject("stage").getLong("id");
								   if( stageId.equals(stageJSON.getLong("id"))){
									   plans.remove(index);
								   }
							   }
						  }
					}
						   
					// For the two fields handled just above, this test is false, so the else
					// branch then removes the whole key from obj.
					if( field.equals("downtimes") ){
						String stageName = stageJSON.getString("internal_name");
						JSONArray downtimes = obj.optJSONArray("downtimes");
						// With a downtimes array, the actual times are removed from each entry;
						// otherwise they are removed from obj's own keys. In both cases this
						// happens only when the stage is Release.
						if( downtimes != null && downtimes.length() > 0 ){
							for( int index = downtimes.length()-1; index >=0; index-- ){
								JSONObject downtime =  downtimes.getJSONObject(index);
								if( stageName.equals("Release") ){
									downtime.remove("actual_start_time");
									downtime.remove("actual_end_time");
								}
							}
						}else if( stageName.equals("Release") ){
							obj.remove("actual_start_time");
							obj.remove("actual_end_time");
						}
					}else{
						obj.remove(field);
					}
				}else{
					JSONObject udf_fields = obj.optJSONObject("udf_fields");
					if( udf_fields != null ){
						udf_fields.remove(field);
						obj.put(field, udf_fields);
					}
				}
			}
		}
	}
	public Criteria getCriteriaForAllowedValues(Criteria criteria, Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityData,ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception
	{
		// Applies only to the change field when the parent entity is release_change_association;
		// for any other field or parent the criteria is returned unchanged.
		if( referringField.getName().equals("change") && apiRequest.navigationInfo.getParentEntity().getName().equals("release_change_association") )
		{
			JSONArray closedStatuses = ChangeAdminODAPIUtil.getInstance().getCloseProminentStatusIDS(); 
			// Collects the id of each closed status so WFSTATUSID can be compared against them
			// with comparator 9.
			Long[] closedStatusIds = new Long[closedStatuses.length()];
			
			int length = closedStatuses.length();
			for (int i = 0; i < length; i++) 
			{
				JSONObject statusIdObj = closedStatuses.getJSONObject(i);
				closedStatusIds[i]	= statusIdObj.getLong("id");            
			} 
			
			Criteria notClosed = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"),closedStatusIds,9);
			
			// The subquery selects the referring column from rows of its table joined to
			// ReleaseDetails on RELEASEID, filtered on the release's DELETEDTIME.
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable(referringField.getTableName()));
			subQuery.addJoin(new Join(referringField.getTableName(), "ReleaseDetails", new String[]{"RELEASEID"}, new String[]{"RELEASEID"},2));
			Criteria trashCrit = new Criteria( Column.getColumn("ReleaseDetails", "DELETEDTIME"), null, 0 );
			subQuery.setCriteria(trashCrit);
			
			subQuery.addSelectColumn(Column.getColumn(referringField.getTableName(), referringField.getColumnName()),0);
			DerivedColumn column = new DerivedColumn(referringField.getColumnName(), subQuery);
			
			// Compares the change's column against the subquery's values with comparator 9 and
			// combines this with the status criteria.
			Criteria noReleaseAssociated = new Criteria(Column.getColumn("ChangeDetails", referringField.getColumnName() ), column, 9);  
			
			Criteria associationCriteria = notClosed.and(noReleaseAssociated);
			
			// Combined with any incoming criteria by AND, so both the caller's and these
			// conditions must hold.
			criteria = criteria != null ? criteria.and(associationCriteria) : associationCriteria;
			if(ServiceDeskUtil.getInstance().doesUserHaveSiteRestriction()){ // check site restriction
				// For users with a site restriction, the site and group restriction criteria is
				// ANDed in front of everything built above.
				criteria = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2").and(criteria);
			}
		}
		return criteria;
	}
}
