package com.calvodex.sdpod.v3api.util;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.servicedesk.release.utils.ReleaseDowntimesUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base for module-specific downtime handling. Implementations are looked up by name from a shared
 * registry.
 */
public abstract class DowntimeModuleInterface
{

	/**
	 * Stays null until getDowntimesImpl first runs.
	 */
	private static HashMap<String,DowntimeModuleInterface> downtimesImplMap=null;

	public static final String DOWNTIMES="downtimes";
	public static final String SCHEDULED_DOWNTIME = "SCHEDULED";
	public static final String ACTUAL_DOWNTIME = "ACTUAL";
	public static final String SCHEDULED_ACTUAL_DOWNTIME = "SCHEDULED_ACTUAL";
	public static final String TIME_TYPE = "time_type";
	public static final String TIME_TYPE_COL = "TIME_TYPE";
	public static final String ACTUAL_START_TIME_COL = "ACTUALSTARTTIME";
	public static final String ACTUAL_END_TIME_COL = "ACTUALENDTIME";
	public static final String COPY_SCHEDULED_TO_ACTUAL = "copy_scheduled_to_actual";
	public static final String DOWNTIME_HRS = "downtime_hrs";



	/**
	 * Builds the registry on the first call and returns the same map afterwards. Only
	 * "release_downtime" is registered, bound to the ReleaseDowntimesUtil instance.
	 */
	public static final HashMap<String, DowntimeModuleInterface> getDowntimesImpl() throws Exception
	{
		if(downtimesImplMap==null){
			downtimesImplMap=new HashMap<>();
			downtimesImplMap.put("release_downtime",ReleaseDowntimesUtil.getInstance());
		}

		return downtimesImplMap;
	}

	/**
	 * Reads the registry without building it, so getDowntimesImpl must have run first. An
	 * unregistered name returns null.
	 */
	public static DowntimeModuleInterface getInstance(String name) throws Exception
	{
		return downtimesImplMap.get(name);
	}

	
	/**
     * Returns whether user having the specified entity operation access has access to the downtimes tab of the concerned entity or not
     * @param authInfo
     * @param privsOfUser
     * @param entityBeanOfDownTime
     * @param apiRequest
     * @return
     * @throws Exception
     */
    public abstract boolean isAuthorized( AuthInfo authInfo, JSONArray privsOfUser, EntityBeanObject entityBeanOfDownTime, APIRequest apiRequest) throws Exception;

	/**
	 * Returns whether a field has to be included in the meta info generation
	 * @param childField
	 * @param inputData
	 * @param navInfo
	 * @return
	 */
	public abstract boolean includeFieldInMetainfo(Field childField, InputData inputData, NavigationInfo navInfo);


	/**
	 * Collects the non-editable field names into the given array
	 * @param loggedInUserId
	 * @param entityBeanOfDownTime
	 * @param entityOperationOfDownTime
	 * @param editableFields
	 * @param apiRequest
	 */
	public abstract void getNonEditableFields(Long loggedInUserId, EntityBeanObject entityBeanOfDownTime, String entityOperationOfDownTime, JSONArray editableFields, APIRequest apiRequest);

	/**
	 * Add cases if you wanted to apply extra scoping to the request. Cannot remove data filtered by other methods
	 * @param query
	 * @param apiRequest
	 */
	public abstract void applyScopingRulesForSelectQuery(SelectQuery query ,APIRequest apiRequest)throws Exception;

	/**
	 *  Add the downtime details to DataObject
	 * @param dob
	 * @param apiRequest
	 */
	public abstract void addDODetails(DataObject dob, APIRequest apiRequest) throws Exception;

	/**
	 * Add "/downtimes" in links_for_scope key with appropriate scoping rules of downtime entity
	 * @param apiRequest
	 * @param parentEntity
	 */
	public abstract void scopeEntityData(APIRequest apiRequest, EntityBeanObject parentEntity);

	/**
	 * Add additional scoping to the list data if required
	 * @param apiRequest
	 * @param downtimesQuery
	 * @param listInfo
	 * @param originalArray
	 */
	public abstract void scopeListData(APIRequest apiRequest, SelectQuery downtimesQuery, ListInfo listInfo, JSONArray originalArray) throws Exception;

	public abstract void afterDBEvent(EntityEvent entityEvent);

	public abstract void beforeDBEvent(EntityEvent entityEvent);

	public abstract void validateAndPreProcess(EntityBeanObject parentEntity, EntityBeanObject downTimeEntity) throws Exception;

    public abstract void validate(Map<String, FieldDiff> differenceFields, EntityBeanObject oldFields,
        APIRequest apiRequest) throws Exception;

	public abstract boolean canEditScheduleOnly(APIRequest apiRequest) throws Exception;
	
	public abstract boolean canEditActualOnly(APIRequest apiRequest) throws Exception;
	
	/**
	 * The default does nothing. Modules override it to add extra keys to the meta info.
	 */
	public void addAdditionalDataInMetaInfo(JSONObject metaInfo, APIRequest apiRequest) throws Exception { };
}
