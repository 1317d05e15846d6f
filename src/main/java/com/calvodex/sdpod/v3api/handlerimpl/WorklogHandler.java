/*
 * Handles the worklog entity in the v3 API on top of DefaultEntityHandler. It rewrites navigation
 * paths so a worklog is reached through its parent task, and through the milestone for project
 * tasks. Authorization is checked against the parent task when one exists. The owner field's
 * allowed values are narrowed by where the request came from. Raw time-spent and column values are
 * turned into readable history diffs. Two convenience operations, get_time_spent and summary, are
 * handled here, and at each stage MSP/SCP deployments get an extra hook through
 * MSPFactory.getMSPBillingUtil().
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorklogBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most overrides call the inherited behaviour first and then adjust its result, or adjust the
 * input before delegating, so the base class still does the core work.
 */
public class WorklogHandler extends DefaultEntityHandler{

	/**
	 * Used only by getRuleValidatorInstance, which logs any failure to build a rule validator.
	 */
	protected static final Logger LOGGER = Logger.getLogger(WorklogHandler.class.getName());
	
	public WorklogHandler(Entity entity)
    {
        super(entity);
    }
	
	@Override
    public NavigationInfo modifyNavigationInfo(Long entityId, NavigationInfo info) throws Exception {
        if(!"worklogs".equals(APIContext.getAPIRequest().firstTokenInPath)) {
            Entity currentParent = info.getParentEntity(); 
            // The grandparent check stops a path that already has three levels from being rebuilt
            // again.
            if(entityId != null && !currentParent.isDescendantOf(Entity.getByName("base_task")) && info.getGrandParentInfo() == null) {
                    Long taskID = WorklogUtil.getInstance().getParentTaskID(entityId);
                    if(taskID != null) {
                        info = SDPAPIUtil.getNavigationInfo(currentParent.getPath() + "/" + info.getParentId() + Entity.getByName("task").getPath() + "/" + taskID + "/worklogs");
                    }
            } else if(currentParent.isDescendantOf(Entity.getByName("base_task")) && info.getGrandParentInfo()!= null && info.getGrandParentInfo().getParentEntity().getName().equals("project")) {
                    // A task with no milestone returns null here, and the info is left as given.
                    Long milestoneID = WorklogUtil.getInstance().getParentMilestoneID(info.getParentId());
                    if(milestoneID!=null) {
                        NavigationInfo grandParentInfo=info.getGrandParentInfo();
                        info=SDPAPIUtil.getNavigationInfo(grandParentInfo.getParentEntity().getPath()+"/"+grandParentInfo.getParentId()+"/milestones/"+milestoneID+"/tasks/"+info.getParentId()+"/worklogs");
                        if(APIContext.getAPIRequest().operation==EntityOperation.GET && entityId==null) { //list requests keep the request's navigation info in sync with the milestone path
                            APIContext.getAPIRequest().navigationInfo=info;
                        }
                    }
            }
        }
        return info;
    }
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		boolean isAuthorized = true;

		if(!apiRequest.requestPolicy.isImport && !apiRequest.requestPolicy.skipAuthorization) {
			Entity parentEntity = info.parentInfo.getParentEntity();
			// Convenience operations are mapped to the operation that really needs permission;
			// get_time_spent, for example, becomes ADD or UPDATE.
			EntityOperation operationToCheck = getOperationToCheckForConvOp(info.originalEntityOperation, apiRequest);
			if(apiRequest.navigationInfo!= null && apiRequest.navigationInfo.getGrandParentInfo()!=null && apiRequest.navigationInfo.getGrandParentInfo().getParentEntity().isDynamicEntity()){
                                isAuthorized= super.isAuthorized(info, definedRoles, eob, apiRequest);
                                return isAuthorized;
                        }
			if(parentEntity.isDescendantOf(Entity.getByName("base_task"))) {
				info.checkParent = true;
				// Reading a worklog needs GET on the task, while every other operation needs
				// UPDATE. Adding or editing a worklog therefore counts as editing the task.
				info.parentOpertionToCheck = operationToCheck == EntityOperation.GET?EntityOperation.GET:EntityOperation.UPDATE;
				// Returns early, so the MSP check below runs only after the task check has passed.
				if(!super.isAuthorized(info, definedRoles, eob, apiRequest)) {
					return false;
				}
			}
			// When MSP/SCP is off, the value is still the initial true by this point.
			if(ServiceDeskUtil.isMSPOrSCP()) {
				isAuthorized = MSPFactory.getMSPBillingUtil().handleIsAuthorizedForMSP(info, definedRoles, eob, apiRequest);
			}
		}
		
		return isAuthorized;
	}
	
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria criteria, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		if("owner".equals(referringField.getName())) {
			criteria = getCriteriaForOwner(criteria, apiRequest, (EntityBeanObject)referEntData);
		}
		if(ServiceDeskUtil.isMSPOrSCP()) {
			criteria = MSPFactory.getMSPBillingUtil().handleReferEntityCriteriaForMSP(criteria, referEnt, referringEntityId, referringField, referEntData, currentValueInDB, joins, apiRequest);
		}
		return criteria;
	}
	
    /**
     * Builds the set of users allowed as owner. The tasks module uses technicians from the current
     * user's sites. A dynamic entity uses its own owner criteria. A project or milestone uses
     * project members. Any other parent uses users mapped to the parent record's site.
     */
    private Criteria getCriteriaForOwner(Criteria baseCriteria, APIRequest apiRequest, EntityBeanObject referEntJSON) throws Exception {
        if("tasks".equals(apiRequest.firstTokenInPath)) {   //non contextual call from the tasks module
            Map sites  = HdServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
            Map techs = null;
            // A null site map sends the lookup to all technicians instead of a site-limited list.
            if(sites != null){
                techs = HdServiceDeskUtil.getInstance().getTechniciansForSites(sites.keySet(), false);
            }else{
                techs = HdServiceDeskUtil.getInstance().getAllTechnician();
            }
            ArrayList usersList = new ArrayList(techs.keySet());
            // An empty technician map produces an empty value array in this criteria.
            Criteria criteria = new Criteria(Column.getColumn("SDUser", "USERID"), usersList.toArray(), 8);
            criteria = baseCriteria == null?criteria:baseCriteria.and(criteria);
            return criteria;
        }
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        // allowed_values runs one path level deeper, so it first moves up to the worklog's parent.
        if(apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("allowed_values")) {
                navigationInfo = navigationInfo.getGrandParentInfo();
        }
        // When the parent is a task, the owner is checked against the module that owns the task,
        // e.g. the request in requests/5/tasks/7/worklogs.
        if(navigationInfo.getParentEntity().isDescendantOf(Entity.getByName("base_task"))) {
                navigationInfo = navigationInfo.getGrandParentInfo();
        }
        Long parentEntityId = navigationInfo.getParentId();
        String parentEntity =  navigationInfo.getParentEntity().getName();
        if(navigationInfo.getParentEntity().isDynamicEntity()){
            Criteria cmOwnerCriteria = TaskUtil.getOwnerCriteriaForCM(apiRequest, parentEntity);
            if(cmOwnerCriteria!=null) {
                baseCriteria = baseCriteria == null?cmOwnerCriteria:baseCriteria.and(cmOwnerCriteria);
            }
            // May return null when there was no base criteria and the dynamic entity supplies
            // none.
            return baseCriteria;
        }
        if("project".equals(parentEntity) || "milestone".equals(parentEntity)) {
            Long projectId;
            // For projects/P/milestones/M the project id comes from the grandparent; for
            // projects/P it comes from the parent itself.
            if("milestone".equals(parentEntity)) {
                projectId = navigationInfo.getGrandParentInfo().getParentId();
            } else {
                projectId = navigationInfo.getParentId();
            }
            SelectQuery subQuery =  new SelectQueryImpl(Table.getTable("ProjectMembers"));
            subQuery.addSelectColumn(Column.getColumn("ProjectMembers", "USERID"));
            Criteria projectCrit;
            // With ViewAssociatedTasks the subquery filters on the requesting user's id; otherwise
            // it selects active members of the project.
            if(ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewAssociatedTasks", projectId,null, null)){
                projectCrit = new Criteria(Column.getColumn("SDUser","USERID"),apiRequest.userId,0);
            }else{
                projectCrit = new Criteria(new Column("ProjectMembers", "PROJECTID"),projectId,0);
                projectCrit = projectCrit.and(new Criteria(new Column("ProjectMembers", "ISACTIVE"),true,0));
            }
            subQuery.setCriteria(projectCrit);
            DerivedColumn dc = new DerivedColumn("USERID", subQuery);
            // Unlike the other branches, the incoming baseCriteria is not merged here: this
            // criteria replaces it and only admits active portal users.
            Criteria crit = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
            crit = crit.and(new Criteria(Column.getColumn("SDUser", "USERID"), dc, 8));
            // Given a referenced owner, the filter is narrowed to that one user, found by id or
            // else looked up by the bean's name.
            if(referEntJSON != null) {
                Long userID = referEntJSON.getId()!= null ? referEntJSON.getId() :  ServiceDeskUtil.getInstance().getUserIdForName(referEntJSON.getString("name"));
                crit = crit.and(new Criteria(Column.getColumn("PortalUsers", "USERID"), userID, 0));
            }
            return crit;
        }else{
            // Reads the parent record's site from the database, e.g. the site of request 5. The
            // subquery then keeps users mapped to that site.
            Long siteId = (Long)SDPAPIUtil.getFieldValueFromDB(parentEntity, parentEntityId, "site");
            SelectQuery subQuery =  new SelectQueryImpl(Table.getTable("AaaUser"));
            subQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            subQuery.addJoin(new Join("AaaUser","SDUser", new String[]{"USER_ID"},new String[]{"USERID"}, 1));
            subQuery.addJoin(new Join("SDUser","PortalUsers", new String[]{"USERID"},new String[]{"USERID"}, 1));
            subQuery.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, 2));

            subQuery.addJoin(new Join("AaaUser","UserSiteMapping", new String[]{"USER_ID"},new String[]{"USERID"}, 2));
            Criteria crit = new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteId, 0);
            subQuery.setCriteria(crit);
            // The subquery is passed to MDHSettings before it is used, so those settings can
            // change which users it returns.
            MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
            DerivedColumn dc = new DerivedColumn("USERID", subQuery);
            Criteria criteria = new Criteria(Column.getColumn("SDUser", "USERID"), dc, 8);
            criteria = baseCriteria == null?criteria:baseCriteria.and(criteria);
            return criteria;
        }
    }
	protected void deleteHTMLContent(Long id, APIRequest apiRequest) throws Exception {
	}
	
	
	@Override
    protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
		List<String> fieldsReq = input.getRequiredFields();
		// The remove-then-add keeps each parent field listed once. For example,
		// [associated_entity, task] becomes [associated_entity, task, request, problem, change].
		if(fieldsReq != null && fieldsReq.contains("associated_entity")) {
			List<String> parentEntities =  Arrays.asList("task","request","problem","change");
			fieldsReq.removeAll(parentEntities);
			fieldsReq.addAll(parentEntities);
		}
        if(fieldsReq != null && fieldsReq.contains("description")) {
			// The short description column is always fetched together with description.
			fieldsReq.add("short_description");
		}
        // Cost columns are not selected for users who may not view the cost per hour, and
        // getMetaInfoFor hides the same fields.
        if(fieldsReq!=null && !CommonUtil.getInstance().isAllowedToViewCostPerHour()){
            fieldsReq.remove("owner_cost");
            fieldsReq.remove("total_cost");
        }
		super.addSelectColumnsToSelectQuery(query, input);
	}

    /**
     * True only when a grandparent exists that is neither a milestone nor a project, e.g. the
     * request in requests/5/tasks/7/worklogs.
     */
    protected boolean isGrandparentMappingNeeded(NavigationInfo navigationInfo){
        if(navigationInfo.getGrandParentInfo() != null){
            String gpName = navigationInfo.getGrandParentInfo().getParentEntity().toString();
            if(!gpName.equals("milestone") && !gpName.equals("project")){
                return true;
            }
        }
        return false;
	}
	
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception{
				// Runs only when the parent entity keeps history and also keeps history for
				// sub-entities.
				if(info != null && info.getParentEntity() != null ) {	
					if(info.getParentEntity().isHistoryNeeded() && info.getParentEntity().isSubEntityHistoryNeeded()) {
						
						// The map is copied before this worklog's id is added under the entity
						// name, so the caller's map is left unchanged.
						if(!entityIDMap.containsKey(this.entity)){
							Map tmp = new LinkedHashMap();
							tmp.putAll(entityIDMap);
							entityIDMap=tmp;
							entityIDMap.put(this.entity.getName(), ((Long)id));
						}
						APIHandler handler =   info.getParentEntity().getHandlerInstance(); 
						// For a task inside a project or milestone, the history is written through
						// the project handler, still using the parent id from the navigation.
						if(info.getGrandParentInfo() != null &&
								("project".equals(info.getGrandParentInfo().getParentEntity().getName()) || "milestone".equals(info.getGrandParentInfo().getParentEntity().getName()))) {
							handler = Entity.getByName("project").getHandlerInstance();
						}
						
						// Updates carry the field diffs through addHistoryForChildUpdate; add and
						// delete carry the partial bean through addHistoryForChildOperation.
						// Operation names take the form "<entity name>_<operation>". Each call
						// runs only if the handler is of the matching type.
						if(!(operation.equals("add") || operation.equals("delete"))) {
							if(handler instanceof PreDefaultEntityHandler) {
								((PreDefaultEntityHandler)handler).addHistoryForChildUpdate(info.getParentId(), this.entity, this.entity.getName()+"_"+operation,
									desc, historyDiffValues, childDO, entityIDMap, null);
							}
						} else if(handler instanceof DefaultEntityHandler){
							((DefaultEntityHandler)handler).addHistoryForChildOperation(info.getParentId(), this.entity, this.entity.getName()+"_"+operation,
									desc, partialObj, childDO, entityIDMap);
						}
					}
				}
	}
	
    @Override
    public String getColumnNameForHistoryDiff(Field field) {
        if(field.isDynamicField()) {
            return field.getDisplayValue();
        }
        String columnName = field.getColumnName();
        columnName = columnName.substring(0, 1).toUpperCase() + columnName.substring(1).toLowerCase();
        return columnName;
    }
   
	/**
	 * Swaps the raw Long values of the Timespent diff for the display strings built from the
	 * time_spent field.
	 */
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception{
        List<FieldDiff> historyDiffValues = super.getDiff(olddo, newdo);
        Iterator<FieldDiff> itr = historyDiffValues.iterator();
        while(itr.hasNext()){
            FieldDiff fieldDiff = itr.next();
            if(!"Timespent".equals(fieldDiff.getFieldOrColName())){
                continue;
            }else{
                Long oldValue = (Long) fieldDiff.getOldValue();
                String oldDispValue = WorklogUtil.getInstance().getTimeSpentDisplayString(oldValue, this.entity.getFieldByName("time_spent"));
                Long newValue = (Long) fieldDiff.getNewValue();
                String newDispValue = WorklogUtil.getInstance().getTimeSpentDisplayString(newValue, this.entity.getFieldByName("time_spent"));
                // The replacement goes to the end of the list. The loop stops straight after
                // changing the list, so the iterator is never advanced over the modified list.
                historyDiffValues.remove(fieldDiff);
                historyDiffValues.add(new FieldDiff("Timespent",oldDispValue,newDispValue));
                break;
            }
        }
		return historyDiffValues;
	}
	
	@Override
	protected void getDiffForHtmlField(EntityBeanObject oldBean, DataObject olddo, EntityBeanObject newBean, DataObject newdo, List<FieldDiff> diffForHistory) throws Exception{
			if(oldBean != null && newBean != null && EntityFields.hasHtmlFields(this.entity)) {
				List<Field> fields = EntityFields.getHtmlFields(this.entity);
				
				for(Field field: fields) {
					String oldVal = oldBean.optString(field);
					String newVal = newBean.optString(field);
					if(!oldVal.equals(newVal)) {
						oldVal = oldVal.equals("")?null:oldVal;
						newVal = newVal.equals("")?null:newVal;
						diffForHistory.add(new FieldDiff(this.getColumnNameForHistoryDiff(field), oldVal, newVal));
					}
				}
			}		
		  // The first Short_description diff is dropped whether it came from this method or from
		  // earlier diffing, since short_description is only fetched alongside description.
		  // Matches are collected first and removed after the loop to avoid changing the list
		  // while iterating.
		  List<FieldDiff> toRemove=new ArrayList<>();
		  for(FieldDiff diff:diffForHistory) {
	            if(diff.getFieldOrColName().equals("Short_description")) {
	                toRemove.add(diff);
	                break;
	            }
	        }	
	        diffForHistory.removeAll(toRemove);
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception { 
		if(apiRequest.convenienceOperationName.equals("get_time_spent")){
			WorklogBean eob = (WorklogBean)apiRequest.inputData.getBeanObjectInInput();
			// start_time must be present, not JSON null, and hold a value; end_time must be an
			// object whose "value" is not null. Each failure raises 4012 naming the missing field.
			if(eob.has("start_time") && !eob.get("start_time").equals(JSONObject.NULL) && eob.getStartTimeValue() != null) {
				if(eob.has("end_time") && !eob.get("end_time").equals(JSONObject.NULL) && !((JSONObject)eob.get("end_time"))
						.get("value").equals(JSONObject.NULL)) {
					Long starttime = eob.getStartTimeValue();
					Long endtime = eob.getEndTimeValue();
					// Equal start and end times are accepted; a start after the end raises 4001.
					if(starttime > endtime) {
						throw new SDPAPIException(4001, "start_time");
					}
					// Validation comes before authorization here. Authorization starts from ADD,
					// which getOperationToCheckForConvOp turns into UPDATE when the request
					// carries an entity id.
					AuthInfo info = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, EntityOperation.ADD, apiRequest.navigationInfo,null,false);
					if(!this.isAuthorized(info, null, null, apiRequest)) {
						throw new SDPAPIException(4002);
					}
					Long parentSiteID = WorklogUtil.getInstance().getParentSiteID();
					// The duration is counted in operational hours for the parent's site, not as
					// the plain difference between the two times.
					Long timeSpent = WorkOrderTimerUtil.getInstance().getOperationalHours(starttime, endtime, parentSiteID, false, false, false);
					JSONObject timeSpentJSON = eob.getTimeSpentJSON(timeSpent);
					JSONObject resultData = new JSONObject();
					resultData.put("time_spent", timeSpentJSON);
					EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("worklog");
					er.setData(resultData);
					return new APIResult(er);
				} else {
					throw new SDPAPIException(4012, "end_time");
				}
			} else {
				throw new SDPAPIException(4012, "start_time");
			}
		}else if("summary".equals(apiRequest.convenienceOperationName)) {
			AuthInfo info = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, EntityOperation.GET, apiRequest.navigationInfo,null,false);
			if(!this.isAuthorized(info, null, null, apiRequest)) {
				throw new SDPAPIException(4002);
			}
			String module;
			Long moduleId;
			// A top-level worklogs call names the module and its id in the input JSON; a nested
			// call takes both from the parent in the navigation.
			if("worklogs".equals(apiRequest.firstTokenInPath)) {
				JSONObject inputJson = apiRequest.inputData.getInputJSON();
				module = inputJson.getString("module");
				moduleId = inputJson.getLong("moduleId");				
			} else {
				module = apiRequest.navigationInfo.getParentEntity().getName();
				moduleId = apiRequest.navigationInfo.getParentId();
			}
			return WorklogUtil.getInstance().getSummary(module, moduleId);
		} else {
			return super.handleOperation(apiRequest);
		}
	}
	
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		// Changes the base metainfo in place. It assumes "fields" contains both description and
		// owner, since getJSONObject throws if either is missing.
		JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
		JSONObject fields = metaInfo.getJSONObject("fields");
		
		JSONObject description = fields.getJSONObject("description");
        description.put("searchable", false);
        Boolean isAllowedToViewCostPerHour = CommonUtil.getInstance().isAllowedToViewCostPerHour();
		// Only form metainfo gets the read-only cost_per_hour field and the owner's default value.
		if(apiRequest.inputData.getContextParam() != null && apiRequest.inputData.getContextParam().equals("form")) {
		    if(isAllowedToViewCostPerHour) {
                    JSONObject cost_per_hour = new JSONObject();
                    cost_per_hour.put("read_only", true);
                    cost_per_hour.put("type", "double");
                    cost_per_hour.put("display_name",ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.requests.requestcost.addnewperhourcost"));
                    cost_per_hour.put("display_key", "sdp.requests.requestcost.addnewperhourcost");
                    cost_per_hour.put("partial_field", false);
                    cost_per_hour.put("searchable", false);
                    fields.put("cost_per_hour", cost_per_hour);
            }
			WorklogUtil.getInstance().addDefaultValueForOwner(apiRequest, fields.getJSONObject("owner"));
		}
		// Hides the same cost fields that addSelectColumnsToSelectQuery leaves out of queries.
		if(!isAllowedToViewCostPerHour){
		    fields.remove("owner_cost");
		    fields.remove("total_cost");
        }
        // The MSP hook runs last, so it sees the final field set.
        if(ServiceDeskUtil.isMSPOrSCP()) {
			MSPFactory.getMSPBillingUtil().handleMetaInfoForMSP(apiRequest, metaInfo);
		}
		return metaInfo;
	}
	
	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
		List excludeFields = new ArrayList(Arrays.asList("request","associated_entity","change","release","problem"));
		if(inputData.getContextParam() != null && inputData.getContextParam().equals("form")) {
			excludeFields.add("created_time"); 
			excludeFields.add("created_by");
			excludeFields.add("task");
                        excludeFields.add("id");
		} else {
			excludeFields.add("include_nonoperational_hours");
		}
		
		return super.includeFieldInMetainfo(field, inputData, parentInfo) && !excludeFields.contains(field.getName());
	}
	
	/**
	 * Media that already belongs to a worklog goes straight to the base check. Other media may be
	 * copied only when the destination path contains the source record's path.
	 */
	public boolean canCopyInlineMedia(String imageUrl, String destinationReqPath, Long mediaId, Map<String, String> imgSrcVsToken,NavigationInfo mediaNavigationInfo, Long userId)throws Exception{
	    if(mediaNavigationInfo.getParentEntity().getName().equals("worklog")){
               return super.canCopyInlineMedia( imageUrl,  destinationReqPath,  mediaId,  imgSrcVsToken, mediaNavigationInfo,  userId);
        }
	    // For example, /app/api/v3/requests/5/images/1 yields the source path /requests/5. A URL
	    // without "/api/v3" makes the index 1 lookup throw ArrayIndexOutOfBoundsException.
	    String urlPath = imageUrl.split("/images")[0];
	    String sourceReqPath = urlPath.split("/api/v3")[1];
	    if(destinationReqPath.contains(sourceReqPath)) {
	        return super.canCopyInlineMedia( imageUrl,  destinationReqPath,  mediaId,  imgSrcVsToken, mediaNavigationInfo,  userId);
	    }
	    return false;
	}
	protected boolean isNewUDFFlow(){
            return true;
        }
	
	/**
	 * Only the listed convenience operations are remapped; everything else keeps the given
	 * operation.
	 */
	public EntityOperation getOperationToCheckForConvOp(EntityOperation operationToCheck, APIRequest apiRequest) {
		String convenienceOperationName = apiRequest.convenienceOperationName;
		List<String> authConvenienceOperations = Arrays.asList("allowed_values", "get_time_spent", "metainfo","allowed_values_for_fields");
		if(convenienceOperationName != null && authConvenienceOperations.contains(convenienceOperationName)) { 
			// allowed_values runs one level below the worklog, so the worklog id is the navigation
			// parent id. The other operations use the request's entity id.
			Long entityID = convenienceOperationName.equals("allowed_values")?apiRequest.navigationInfo.getParentId():apiRequest.entityId;
			// A known id means the worklog is being edited (UPDATE), and none means it is being
			// created (ADD). Metainfo outside the form context only reads, so it becomes GET. For
			// example, form metainfo for worklog 9 checks UPDATE, while plain metainfo checks GET.
			operationToCheck = entityID != null ?EntityOperation.UPDATE:EntityOperation.ADD;
			if(convenienceOperationName.equals("metainfo") && (apiRequest.inputData.getContextParam() == null || !apiRequest.inputData.getContextParam().equals("form"))){
				operationToCheck=EntityOperation.GET;
			} 
		} 
		return operationToCheck;
	}
	/**
	 * Runs the same parent-task check as isAuthorized, without the import, dynamic-entity or MSP
	 * handling.
	 */
	public boolean checkTaskAuthorization(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest, EntityOperation operationToCheck) throws Exception{ 
		info.checkParent = true;
		info.parentOpertionToCheck = operationToCheck == EntityOperation.GET?EntityOperation.GET:EntityOperation.UPDATE;
		if(!super.isAuthorized(info, definedRoles, eob, apiRequest)) {
			return false;
		}else{
			return true;
		}
	}
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		// The MSP/SCP hook runs after the base conversion, so it works on the complete DataObject.
		DataObject dob = super.convertToDO(apiRequest);
		if(ServiceDeskUtil.isMSPOrSCP()) {
			MSPFactory.getMSPBillingUtil().handleConvertToDOForMSP(apiRequest, dob);
		}
		return dob;
	}
	
	@Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		// As in convertToDO, the MSP/SCP adjustment is applied after the base edit.
		super.updateDOForEdit(apiRequest, dobj);	
		if(ServiceDeskUtil.isMSPOrSCP()) {
			MSPFactory.getMSPBillingUtil().handleUpdateDOForEditForMSP(apiRequest, dobj);
		}
	}
	
	@Override
	protected JSONObject getJSONForDiffRow(String fieldOrColName, Object curVal, Object prevVal) throws Exception{
		// Turns a history display name back into a column name. Needs at least one UDF holder
		// field, because only the first one's dynamic fields are searched.
		List<Field> holderfields = EntityFields.getUDFHolderFields(this.entity);
		// The copy gives the lambda the effectively final variable it needs.
		String finalFieldOrColName = fieldOrColName;
		Optional<Field> udf = getDynamicFields(holderfields.get(0)).values().stream().filter(x -> x.getDisplayValue().equals(finalFieldOrColName)).findFirst();
		String reqPath = APIContext.getAPIRequest().reqPath;
		if(udf.isPresent()) {
			fieldOrColName = udf.get().getColumnName();
		} else if(reqPath.contains("task") || reqPath.contains("projects")) {
			fieldOrColName = fieldOrColName.toUpperCase();
		}
		return super.getJSONForDiffRow(fieldOrColName, curVal, prevVal);
	}

    /**
     * Failures are logged and swallowed, so callers must handle a null validator.
     */
    public RuleValidator getRuleValidatorInstance( Entity entityForRule, Field field, EntityBeanObject currentBean, String ruleContext) throws SDPAPIException{
        RuleValidator ruleValidator = null;
        try{
            ruleValidator =  WorklogUtil.getInstance().getRuleValidator(entityForRule, currentBean, ruleContext);
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception in WorklogHandler:{0}",e);
        }
        return ruleValidator;
    }
}
