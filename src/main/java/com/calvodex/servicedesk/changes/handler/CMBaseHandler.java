/*
 * Declares the hook contract that the change stage handlers implement, as the close-stage and
 * implementation-stage handlers below do. The hooks cover running convenience operations, deciding
 * authorization, trimming entity and list data a user may not see, writing and reshaping history,
 * adding metadata, narrowing allowed-value criteria and listing non-editable fields. An
 * implementation opts out of a hook by returning its input unchanged, returning null or doing
 * nothing.
 */
package com.calvodex.servicedesk.changes.handler;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public interface CMBaseHandler {
	/**
	 * The shown implementations return null when the named operation is not one they handle, so
	 * callers must allow a null result.
	 */
	public APIResult handleconvenienceOperation(APIRequest apiRequest, String convenienceOperatiton) throws Exception ;

	public void scopeEntityData(JSONObject stageJSON, APIRequest apiRequest, Long id, JSONObject obj) throws Exception;

	/**
	 * Returns a decision for the current request against the stage described by stageJSON; the
	 * shown implementations do not read the diff map.
	 */
	public Boolean isAuthorized(AuthInfo info, JSONObject stageJSON, Map<String, FieldDiff> diff, EntityBeanObject changeBean, APIRequest apiRequest) throws Exception ;

	public void scopeListData(APIRequest apiRequest, JSONObject stageJSON, JSONObject obj) throws Exception;
	
	public void addHistoryForChangeSubEntities(String parentEntityName, String operationName, String operationNameForHistory, DataObject historyDO, DataObject newdo, List<FieldDiff> differingValues) throws Exception ;

	public void addHistoryForChildOperation(Long newId, Entity e, String operation, String operationNameForHistory, EntityBeanObject entityBeanObject, DataObject historyDO, Map<String, Long> oldVsNewEntityId) throws Exception ;

	public void addAdditionalDataInMetaInfo(APIRequest apiRequest, JSONObject requestJSON) throws Exception ;

	public JSONObject getCustomAttrInMetaInfoFields(Field referringField, boolean recursive, APIRequest apiRequest) ;

	/**
	 * The shown implementations return baseCrit unchanged, so handing back the given criteria adds
	 * no extra restriction.
	 */
	public Criteria addCriteriaForAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception ;

	public JSONArray getNonEditableFields(Long currentStageId, EntityBeanObject changeOB, String userRoleName, JSONArray nonEditableArray) ;
	
	public void transformHistoryDiff(JSONArray diffArray, Row historyRow) throws Exception ;

	public List<FieldDiff> getDiffForAddingHistory(List<FieldDiff> diffForHistory, DataObject olddo, DataObject newdo) throws Exception ;

	public void transformHistoryOperation(JSONObject tempObj, Row historyRow) throws Exception ;
}
