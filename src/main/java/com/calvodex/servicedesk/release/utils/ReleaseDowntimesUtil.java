/*
 * Applies release-specific rules to the downtimes recorded under a release: who may view or change
 * them, which fields are editable or shown, which rows a list returns, and whether saved times fit
 * the release schedule. Most decisions come from the parent release's stage, loaded through
 * ReleaseUtil. A downtime's time_type (SCHEDULED, ACTUAL or SCHEDULED_ACTUAL) is matched against
 * two flags: scheduled times stay editable until the planning stage is crossed, and actual times
 * are editable only while the release is in deployment. Both flags are cached on the APIRequest,
 * so later hooks in the same request reuse them.
 */
package com.calvodex.servicedesk.release.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.util.DowntimeModuleInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseDowntimesUtil extends DowntimeModuleInterface 
{
	/**
	 * Lazily created single instance; the private constructor also fills the two static helper
	 * fields below, so those stay null until getInstance has run once.
	 */
	private static ReleaseDowntimesUtil releaseDowntimesUtil = null;
	private static final Logger LOGGER = Logger.getLogger(ReleaseDowntimesUtil.class.getName());
	private static ReleaseUtil releaseUtil = null;
	private static ReleaseAuthUtil releaseAuthUtil =null;

	private ReleaseDowntimesUtil()
    {
		releaseUtil = ReleaseUtil.getInstance();
		releaseAuthUtil = ReleaseAuthUtil.getInstance();
    }
	
	public static ReleaseDowntimesUtil getInstance() throws Exception
    {
        if (releaseDowntimesUtil == null)
        {
            releaseDowntimesUtil = new ReleaseDowntimesUtil();
        }
        return releaseDowntimesUtil;
    }
	
	/**
	 * Grants access in order: metadata-style operations and the system user or a request that
	 * skips authorization always pass; GET follows release view rights; every other operation
	 * needs at least one of the two stage flags. Each flag is then paired with stage-edit rights
	 * on the matching stage. Any exception is logged and denies access.
	 */
	@Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
    {
        try {
			if ("metainfo".equals(info.operationName) || "allowed_values".equals(info.operationName) || "_links".equals(info.operationName))
			{
				return true;
			}
        	if (ServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId) || apiRequest.requestPolicy.skipAuthorization)
    		{
    			return true;
    		}
        	
        	EntityBeanObject releaseObj = releaseUtil.getParentReleaseObject(apiRequest,info);
            EntityOperation operation = info.originalEntityOperation;
            if (EntityOperation.GET.equals(operation)) 
            {
            	return releaseAuthUtil.canView(releaseObj, apiRequest.userId);
            }
            
            // Both flags come from the per-request cache, so asking for them here also primes it
            // for validate and getNonEditableFields.
            boolean canEditScheduledDt = getInstance().canEditScheduleOnly(apiRequest);
            boolean canEditActualDt = getInstance().canEditActualOnly(apiRequest);
            if(!canEditActualDt && !canEditScheduledDt)
            {
            	return false;
            }
            
            boolean canEditPlanningStage =  releaseAuthUtil.canEditStage(releaseObj, ReleaseAdminUtil.ReleaseStages.PLANNING.getInternalName(), apiRequest.userId);
            boolean canEditDeploymentStage =  releaseAuthUtil.canEditStage(releaseObj, ReleaseAdminUtil.ReleaseStages.DEPLOYMENT.getInternalName(), apiRequest.userId);
            // Copying scheduled times into actual ones writes actual values, so only the
            // actual-time rights in deployment count, whatever the downtime's time_type.
            if ("copy_scheduled_to_actual".equals(info.operationName)) 
            {
                return canEditActualDt && canEditDeploymentStage;
            }

            // A new downtime may be of either kind, so either pairing of flag and stage-edit right
            // is enough.
            if (EntityOperation.ADD.equals(operation)) 
            {
                return (canEditScheduledDt && canEditPlanningStage) || (canEditActualDt && canEditDeploymentStage);
            }
            
            if (eob != null) 
            {
                if (EntityOperation.UPDATE.equals(operation) || EntityOperation.DELETE.equals(operation)) 
                {
                	// Once the release has moved past deployment, existing downtimes can no longer
                	// be updated or deleted by anyone who reaches this check.
                	if(!releaseUtil.isStageCrossed(releaseObj, ReleaseAdminUtil.ReleaseStages.DEPLOYMENT.getInternalName()))
                	{
	                    // The stored value (oldBean), not the incoming one, decides which rights
	                    // apply, so a request cannot pick a time_type to gain access.
	                    String timeType = info.oldBean.optString("time_type");
	                    if("SCHEDULED_ACTUAL".equals(timeType))
	                    {
	                    	return ( (canEditScheduledDt && canEditPlanningStage) || (canEditActualDt && canEditDeploymentStage) );
	                    }
	                    else if ("SCHEDULED".equals(timeType))
	                    {
	                        return (canEditScheduledDt && canEditPlanningStage);
	                    }
	                    else if ("ACTUAL".equals(timeType))
	                    {
	                        return ( canEditActualDt && canEditDeploymentStage);
	                    }
                	}
                	else
                	{
                		return false;
                	}
                }
            }
        }
        catch (Exception e) 
        {
        	LOGGER.log(Level.SEVERE,"An error occurred while validating downtime ",e.getMessage());
        	return false;
		}
        return true;
    }
	
	/**
	 * Hides configuration_items from metainfo when the CMDB module is off; every other field is
	 * kept, and an exception leaves the field out.
	 */
	@Override
	public boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo)
    {
		try 
		{
        	if(field.getName().equals("configuration_items"))
        	{
	            if(ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule"))
	            {
					return true;
	            }
	            else 
	            {
	            	return false;
	            }
        	}
        	return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
        return false;
    }

	/**
	 * Adds to fields the names the user may not change when editing. Example: release in
	 * deployment (actual flag true), planning already crossed (scheduled flag false), downtime
	 * time_type SCHEDULED gives !(false || false) = true, so service_to_be_down, downtime_type and
	 * configuration_items are locked.
	 */
	@Override
    public void getNonEditableFields(Long eid, EntityBeanObject eob, String oper, JSONArray fields, APIRequest apiRequest)
    {
		try
    	{
	    	boolean canEditScheduled = canEditScheduleOnly(apiRequest);
	        boolean canEditActual = canEditActualOnly(apiRequest);
            boolean canOnlyEditSchedule = false;
	        if(canEditActual && "edit".equals(oper) && eob != null) 
	        {
	        	canOnlyEditSchedule = !("ACTUAL".equals(eob.optString("time_type")) || canEditScheduled );
                if(canOnlyEditSchedule)
                {
                	fields.put("service_to_be_down");
                	fields.put("downtime_type");
                	fields.put("configuration_items");
                }
	        }
            // Users without the EnableCMDB role cannot edit configuration_items on edit; the
            // contains check keeps the name from being added twice when the block above already
            // added it.
            if(!ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB") && "edit".equals(oper) && !fields.toList().contains("configuration_items"))
            {
            	fields.put("configuration_items");
            }
    	} 
		catch(Exception ex) 
    	{
    		LOGGER.log(Level.SEVERE,"Exception while getting downtime non editable fields", ex);
    	}
    }

	/**
	 * Narrows a downtime list by the optional stage input. Planning returns SCHEDULED and
	 * SCHEDULED_ACTUAL rows, deployment returns ACTUAL and SCHEDULED_ACTUAL rows, so a
	 * SCHEDULED_ACTUAL downtime appears in both. Any other stage value adds no filter.
	 */
	@Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception 
    {
		JSONObject inputJSON = apiRequest.inputData.getInputJSON();
		if(inputJSON != null && !(inputJSON.isNull("stage")))
		{
			Criteria crit = null;
			String stageParam = inputJSON.getString("stage");
			if(ReleaseAdminUtil.ReleaseStages.PLANNING.getInternalName().equals(stageParam))
			{
				crit = new Criteria(Column.getColumn("ReleaseDownTimeDetails", "TIME_TYPE"), ("SCHEDULED_ACTUAL"), QueryConstants.EQUAL);
				crit = crit.or(new Criteria(Column.getColumn("ReleaseDownTimeDetails", "TIME_TYPE"), ("SCHEDULED"), QueryConstants.EQUAL));
			}
			else if(ReleaseAdminUtil.ReleaseStages.DEPLOYMENT.getInternalName().equals(stageParam))
			{
				crit = new Criteria(Column.getColumn("ReleaseDownTimeDetails", "TIME_TYPE"), ("SCHEDULED_ACTUAL"), QueryConstants.EQUAL);
				crit = crit.or(new Criteria(Column.getColumn("ReleaseDownTimeDetails", "TIME_TYPE"), ("ACTUAL"), QueryConstants.EQUAL));
			}
			if(crit != null)
			{
				// The stage filter is ANDed onto existing criteria rather than replacing them, so
				// earlier scoping such as the parent release still applies.
				Criteria origCrit = query.getCriteria();
				query.setCriteria(origCrit == null ? crit : origCrit.and(crit));
			}
		}
    }

	@Override
	public void addDODetails(DataObject downtimeDO, APIRequest apiRequest) throws Exception{}
	
	/**
	 * Strips configuration_items from a single downtime's output when the CMDB module is disabled,
	 * matching the metainfo rule above.
	 */
	@Override
	public void scopeEntityData(APIRequest apiRequest, EntityBeanObject obj) 
	{
		try 
		{
			if (!ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")) 
			{
				obj.remove("configuration_items");
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void scopeListData(APIRequest apiRequest, SelectQuery selectQuery, ListInfo listInfo, JSONArray array) throws Exception{}

	@Override
    public void afterDBEvent(EntityEvent event){}

    @Override
    public void beforeDBEvent(EntityEvent event) {}

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject currentBean) throws Exception {}

	/**
	 * First checks the times against the release schedule, then rejects changes to non-time fields
	 * when the flag for this downtime's kind is false.
	 */
	@Override
    public void validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception 
    {
    	EntityBeanObject releaseObj = releaseUtil.getParentReleaseObject(apiRequest);
    	validateDowntimeWithParentSchedule(currentBean, releaseObj);
    	
    	if(diff != null)
    	{
    		Set<String> diffFields = diff.keySet();
    		// Only the four time fields are ignored here; time edits are governed by the stage
    		// flags checked in isAuthorized.
    		diffFields.removeAll(Arrays.asList("scheduled_start_time", "scheduled_end_time", "actual_start_time", "actual_end_time"));
			// For an ACTUAL downtime the actual-time flag decides, for any other time_type the
			// scheduled-time flag. Example: changing downtime_type on a SCHEDULED downtime after
			// planning is crossed makes the flag true, and error 4009 lists downtime_type.
			boolean canOnlyEditSchedule = "ACTUAL".equals(currentBean.optString("time_type")) ? !getInstance().canEditActualOnly(apiRequest) :  !getInstance().canEditScheduleOnly(apiRequest);
            if(!diffFields.isEmpty() && canOnlyEditSchedule)
        	{
            	SDPAPIException e = new SDPAPIException(4009, new ArrayList<>(diffFields));
            	throw e;
        	}
    	}
    }

	/**
	 * True while the parent release has not crossed planning; the result is stored under
	 * CAN_EDIT_SCHEDULED so later calls in the same request skip the release lookup.
	 */
	@Override
	public boolean canEditScheduleOnly(APIRequest apiRequest) throws Exception 
    {
		if(apiRequest.getTransientValue("CAN_EDIT_SCHEDULED") != null)
		{
			return (boolean) apiRequest.getTransientValue("CAN_EDIT_SCHEDULED");
		}
		EntityBeanObject releaseObj = releaseUtil.getParentReleaseObject(apiRequest);
		boolean allowed = !releaseUtil.isStageCrossed(releaseObj,ReleaseAdminUtil.ReleaseStages.PLANNING.getInternalName());
		apiRequest.setTransientValue("CAN_EDIT_SCHEDULED", allowed);
		return allowed;
    }
	/**
	 * True only while the release's current stage internal_name equals deployment's, so stages
	 * before and after both give false; cached under CAN_EDIT_ACTUAL.
	 */
	@Override
	public boolean canEditActualOnly(APIRequest apiRequest) throws Exception 
    {
		if(apiRequest.getTransientValue("CAN_EDIT_ACTUAL") != null)
		{
			return (boolean) apiRequest.getTransientValue("CAN_EDIT_ACTUAL");
		}
		EntityBeanObject releaseObj = releaseUtil.getParentReleaseObject(apiRequest);
		boolean allowed = ReleaseAdminUtil.ReleaseStages.DEPLOYMENT.getInternalName().equals(releaseObj.getEntityBeanObject("stage").getString("internal_name"));
		apiRequest.setTransientValue("CAN_EDIT_ACTUAL", allowed);
		return allowed;
    }
	
	/**
	 * Within a release path, actual start and end times become mandatory while actual times are
	 * editable; without the EnableCMDB role, configuration_items is marked non-editable when
	 * present.
	 */
	@Override
    public void addAdditionalDataInMetaInfo(JSONObject metainfoFields, APIRequest apiRequest) throws Exception
    {
        if(apiRequest.navigationInfo.getEntityIdInPath("release") != null)
        {
	    	if(canEditActualOnly(apiRequest))
	    	{
	    		metainfoFields.getJSONObject("actual_start_time").put("mandatory", true);
	    		metainfoFields.getJSONObject("actual_end_time").put("mandatory", true);
	    	}
        }
        if(!ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB"))
    	{
	    	String field = "configuration_items";
			if(metainfoFields.has(field))
			{
				JSONObject data = metainfoFields.getJSONObject(field);
				data.put("editable", false);
				metainfoFields.put(field, data);
			}
    	}		
    }
	
	/**
	 * Every downtime time, scheduled or actual, must fall inside the release's scheduled window; a
	 * missing bound on either side skips that comparison. Example: release scheduled start 1000
	 * and downtime actual start 900 fail with 4001 naming actual_start_time. The checks run in a
	 * fixed order, so only the first violation is reported.
	 */
	private void validateDowntimeWithParentSchedule(EntityBeanObject downtimeBean, EntityBeanObject releaseBean) throws Exception 
	{
		Long downtime_scheduled_start = downtimeBean.getDateTimeValue("scheduled_start_time");
		Long downtime_scheduled_end = downtimeBean.getDateTimeValue("scheduled_end_time");
		Long downtime_actual_start = downtimeBean.getDateTimeValue("actual_start_time");
		Long  downtime_actual_end = downtimeBean.getDateTimeValue("actual_end_time");
		
		Object startObject = releaseUtil.checkAndFillReleaseSubEntitiesInBean(releaseBean, "scheduled_start_time");
		// A JSON null from the release bean means the release has no such bound, which turns the
		// matching checks off.
		Long release_scheduled_start = (startObject != JSONObject.NULL) ? ((JSONObject) startObject).getLong("value") : null;
		Object endObject = releaseUtil.checkAndFillReleaseSubEntitiesInBean(releaseBean, "scheduled_end_time");
		Long release_scheduled_end = (endObject != JSONObject.NULL) ? ((JSONObject) endObject).getLong("value") : null;
		if(release_scheduled_start != null && downtime_scheduled_start != null && release_scheduled_start > downtime_scheduled_start)
		{
			throw new SDPAPIException("change.release.downtime.validate.time_with_release_time", 4001, "scheduled_start_time");
		}
		if(release_scheduled_end  != null && downtime_scheduled_end != null && downtime_scheduled_end >  release_scheduled_end)
		{
			throw new SDPAPIException("change.release.downtime.validate.time_with_release_time", 4001, "scheduled_end_time");
		}
		if(release_scheduled_start != null && downtime_actual_start != null && release_scheduled_start > downtime_actual_start)
		{
			throw new SDPAPIException("change.release.downtime.validate.time_with_release_time", 4001, "actual_start_time");
		}
		if(release_scheduled_end  != null && downtime_actual_end != null && downtime_actual_end >  release_scheduled_end)
		{
			throw new SDPAPIException("change.release.downtime.validate.time_with_release_time", 4001, "actual_end_time");
		}
	
	}
}
