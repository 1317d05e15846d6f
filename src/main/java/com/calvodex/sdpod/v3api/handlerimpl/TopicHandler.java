/*
 * Handles the knowledge-base topic entity on top of the cached entity handler, adding trash and
 * restore, access checks and deletion logging. Technicians and, when requesters may access
 * solutions, requesters pass the gate in handleOperation; the get_topic_tree operation is answered
 * here and all others go to the parent handler. Moving a topic to trash flags its KB_Topics row,
 * removes hierarchy rows that name it as parent and sends its solutions through a convenience
 * update. Restoring clears the flag, or, when asked to restore solutions and some match, sends
 * those solutions through the same update instead. Non-technician lookups and allowed-value lists
 * are limited to topics whose ISDELETED is false.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.kbase.util.TopicUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class TopicHandler extends CachedEntityHandler{

	public TopicHandler(Entity entity){
		super(entity);
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest, dobj);
		EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
		// Sending "parent" with an explicit null detaches the topic by deleting its hierarchy row;
		// leaving the key out keeps the row, because isNull alone is also true for a missing key.
		if(dobj.containsTable("TopicHierarchy")) {
			Row topicRow = dobj.getFirstRow("TopicHierarchy");
			if(inputJSON.isNull("parent") && inputJSON.has("parent")) {
				dobj.deleteRows("TopicHierarchy",topicRow);
			}
		}
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// The parent check runs first, so it is evaluated even when the request policy skips
		// authorization.
		Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		Long userID = apiRequest.userId;
		Long topicID = (eob!=null?eob.getId():null);
		if(apiRequest.requestPolicy.skipAuthorization){
			return true;
		}
		if (ServiceDeskUtil.getInstance().isTechnicianCheck(userID)){
			return isAuthorized;
		}
		// A requester gets the parent's verdict only when solutions are open to requesters and the
		// topic is not trashed; a null id, as for a list request, counts as not trashed.
		if(SolutionUtil.getInstance().checkRequesterCanAccessSolution() && !(topicID!=null && isTrashedInstance(topicID))){
			return isAuthorized;
		}
		return false;
	}
	
	protected boolean isTrashable() {
		return true;
	}
	
	protected void handleTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entitymesages, APIRequest apiRequest, boolean moveToTrash) throws Exception{
		Long topicID = apiRequest.inputData.getEntityId();
		if(moveToTrash) {
			// optLong gives 0 for a missing count too, so a topic without a solution_count is
			// refused with 4001 just like one with zero solutions.
			if(entityData.get(topicID).getKey().optLong("solution_count") == 0){
				throw new SDPAPIException(4001);
			}
			UpdateQuery updateQuery = new UpdateQueryImpl("KB_Topics");
			Criteria crit1 = new Criteria(Column.getColumn("KB_Topics","TOPICID"), topicID, 0);
			updateQuery.setUpdateColumn("ISDELETED", true);
			updateQuery.setCriteria(crit1);
			ResourcesUtil.getInstance().update(updateQuery);
			
			// Removes hierarchy rows whose PARENTID is this topic, cutting child topics loose from
			// it.
			Criteria criteria = new Criteria(Column.getColumn("TopicHierarchy", "PARENTID"),topicID,0);
			ResourcesUtil.getInstance().delete(criteria);

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Solution"));
			Join join1 = new Join("Solution","KB_Topics",new String[]{"TOPICID"},new String[]{"TOPICID"},2);
			Join join2 = new Join("Solution","SolutionInfo",new String[]{"SOLUTIONID"},new String[]{"SOLUTIONID"},2);
			selectQuery.addJoin(join1);
			selectQuery.addJoin(join2);
			ArrayList<Column> colList = new ArrayList<>();
			colList.add(Column.getColumn("Solution", "SOLUTIONID"));
			colList.add(Column.getColumn("SolutionInfo", "SOLUTIONID"));
			colList.add(Column.getColumn("SolutionInfo", "DELETEDTIME"));
			colList.add(Column.getColumn("KB_Topics", "TOPICID"));
			selectQuery.addSelectColumns(colList);
			// Matches solutions of this topic with DELETEDTIME under comparator 0; the restore
			// branch repeats the query with comparator 1 on that column.
			Criteria crit2 = new Criteria(Column.getColumn("Solution", "TOPICID"),topicID,0);
			Criteria crit3 = new Criteria(Column.getColumn("SolutionInfo", "DELETEDTIME"),null,0);
			
			selectQuery.setCriteria(crit2.and(crit3));
			DataObject solDO = ResourcesUtil.getInstance().get(selectQuery);
			
			if(!solDO.isEmpty()) {
				// The array is sized from the SolutionInfo row count and filled from those same
				// rows, so every slot gets an id.
				Long[] solIDs = new Long[solDO.size("SolutionInfo")];
				int i = 0;
				Iterator iterator = solDO.getRows("SolutionInfo");
				while(iterator.hasNext()) {
					Row solRow = (Row) iterator.next();
					solIDs[i++] = solRow.getLong("SOLUTIONID");
				}
				// The matched solutions are updated as one batch under the request's own
				// convenience operation name and parameter.
				SDPAPIUtil.invokeConvenienceOperation("solution", solIDs, null,  EntityOperation.UPDATE, null, apiRequest.userId, true, true, apiRequest.convenienceOperationName, apiRequest.convenienceOperationParam , false, false, null, false);
			}			
		}else {
			JSONObject input_data=apiRequest.inputData.getInputJSON();
			// Only an explicit true for restore_solutions looks for solutions; otherwise the topic
			// flag is simply cleared below.
			if(input_data != null && input_data.optBoolean("restore_solutions")){
			
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Solution"));
			Join join1 = new Join("Solution","KB_Topics",new String[]{"TOPICID"},new String[]{"TOPICID"},2);
			Join join2 = new Join("Solution","SolutionInfo",new String[]{"SOLUTIONID"},new String[]{"SOLUTIONID"},2);
			selectQuery.addJoin(join1);
			selectQuery.addJoin(join2);
			ArrayList<Column> colList = new ArrayList<>();
			colList.add(Column.getColumn("Solution", "SOLUTIONID"));
			colList.add(Column.getColumn("SolutionInfo", "SOLUTIONID"));
			colList.add(Column.getColumn("SolutionInfo", "DELETEDTIME"));
			colList.add(Column.getColumn("KB_Topics", "TOPICID"));
			selectQuery.addSelectColumns(colList);
			Criteria crit2 = new Criteria(Column.getColumn("Solution", "TOPICID"),topicID,0);
			Criteria crit3 = new Criteria(Column.getColumn("SolutionInfo", "DELETEDTIME"),null,1);
			
			selectQuery.setCriteria(crit2.and(crit3));
			DataObject solDO = ResourcesUtil.getInstance().get(selectQuery);
			
			if(!solDO.isEmpty()) {
				Long[] solIDs = new Long[solDO.size("SolutionInfo")];
				int i = 0;
				Iterator iterator = solDO.getRows("SolutionInfo");
				while(iterator.hasNext()) {
					Row solRow = (Row) iterator.next();
					solIDs[i++] = solRow.getLong("SOLUTIONID");
				}
				// When matching solutions exist, they go through the convenience update and the
				// topic row is not touched here; only when none match is ISDELETED cleared
				// directly.
				SDPAPIUtil.invokeConvenienceOperation("solution", solIDs, null,  EntityOperation.UPDATE, null, apiRequest.userId, true, true, apiRequest.convenienceOperationName, apiRequest.convenienceOperationParam , false, false, null, false);
			}else {
				UpdateQuery updateQuery = new UpdateQueryImpl("KB_Topics");
				Criteria crit1 = new Criteria(Column.getColumn("KB_Topics","TOPICID"), topicID, 0);
				updateQuery.setCriteria(crit1);
				updateQuery.setUpdateColumn("ISDELETED", false);
				ResourcesUtil.getInstance().update(updateQuery);
			}
			}else {
				UpdateQuery updateQuery = new UpdateQueryImpl("KB_Topics");
				Criteria crit1 = new Criteria(Column.getColumn("KB_Topics","TOPICID"), topicID, 0);
				updateQuery.setCriteria(crit1);
				updateQuery.setUpdateColumn("ISDELETED", false);
				ResourcesUtil.getInstance().update(updateQuery);
			}

		}
	}


	/**
	 * A null bean counts as not trashed; otherwise the answer is the bean's isdeleted value.
	 */
	protected boolean isTrashedInstance(EntityBeanObject ebo) {
			if(ebo == null) {
				return false;
			}
			if(ebo.getBoolean("isdeleted")) {
				return true;
			}
		return false;
	}
	
	@Override
	protected Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityData, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		
		Criteria criteria = super.getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, apiRequest);
		// Trashed topics are never offered as allowed values: the ISDELETED false condition is
		// ANDed onto the parent criteria, or used alone when the parent returns none.
		Criteria trashcriteria = new Criteria(Column.getColumn("KB_Topics", "ISDELETED"),false , 0);
		
		if(criteria!=null) {
			return criteria.and(trashcriteria);
		}
	
		return trashcriteria;
	}
	
	@Override
	protected String[] getFieldsForAllowedValues() {
		// Allowed-value entries carry only the topic id, name and parent.
		return new String[] {"id","name","parent"};
	}
	
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		String convenienceOperation = apiRequest.convenienceOperationName;
		// Anyone who is neither a technician nor a requester with solution access is turned away
		// with 4002 before any operation runs.
		if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) || SolutionUtil.getInstance().checkRequesterCanAccessSolution()){
			boolean trashView = true;
			boolean isTech = ServiceDeskUtil.getInstance().isTechnician(); 
			if ("get_topic_tree".equals(convenienceOperation)) {
				// The initial true is always replaced here: inactive topics are included only for
				// a technician who asked for them, and never for requesters.
				trashView = (isTech ? apiRequest.inputData.includeInactiveValue : false);
				JSONObject[] topicArr = TopicUtil.getInstance().getAllTopicsJsonObj(trashView);
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("topics");
				// The tree is the full topic list from TopicUtil, wrapped in a "topics" response
				// with an empty message set.
				er.setData(topicArr);
				er.addMessages(new EntityMessages());
				return new APIResult(er);
			}else {
				return super.handleOperation(apiRequest);
			}
		}else{
			throw new SDPAPIException(4002);
		}

	}	
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		// The technician check uses the user id held by ServiceDeskUtil, not the one on the
		// request.
		if(!ServiceDeskUtil.getInstance().isTechnicianCheck(ServiceDeskUtil.getInstance().getUserId())) {
				Criteria trashcriteria = new Criteria(new Column("KB_Topics","ISDELETED"), false , 0);
				// setCriteria replaces any criteria already on the query with the ISDELETED false
				// filter, before the parent adds its own scoping.
				query.setCriteria(trashcriteria);
		}
		super.applyScopingRulesForSelectQuery(query, apiRequest);

	}
	
	@Override
	public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
		try {
			return super.checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB);
		}catch(SDPAPIException sdpapiException) {
			// Error 4001 from the parent check is reported under the topic-specific error code;
			// every other code is rethrown unchanged.
			if(sdpapiException.getErrorCode() == 4001) {
				throw new SDPAPIException(APICodes.CodeEnum.TOPIC_ERROR.getCode());
			}
			throw sdpapiException;
		}
	}
	
	@Override
	public void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
		JSONObject inputJson = apiRequest.inputData.getInputJSON();
		ArrayList<Long> solutionIDs = new ArrayList<>();
	// Solution ids are collected only when the topic has solutions and the input's topic object
	// gives no positive solution_to_topic; a missing value reads as 0, so for example {"topic":{}}
	// with three solutions collects all three.
	if((entityJSON.optLong("solution_count") > 0) && inputJson != null && (inputJson.optJSONObject("topic") != null) && inputJson.optJSONObject("topic").optLong("solution_to_topic") <= 0){
			// The ids are gathered before the parent delete runs, while the topic and its links
			// are still as they were.
			solutionIDs = TopicUtil.getInstance().getSolutionIDs(entityJSON.getId());
		}
		super.handleDelete(entityDO, apiRequest, entityJSON);
		// The log entry is built from a copy, so adding SolutionIDs does not alter the bean passed
		// in.
		JSONObject topicJSon = (JSONObject)entityJSON.clone();
		if(solutionIDs.size() > 0){
			topicJSon.put("SolutionIDs", solutionIDs);
		}
		ServiceDeskUtil.getInstance().populateSystemLog("Solution", "Topic", topicJSon.toString(), "", 2, 3);
	
	}
}
