package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TaskBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityMetaDataHolder;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.servicedesk.comment.mentions.MentionsUtil;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class TaskUtil {

    private static final Logger LOGGER = Logger.getLogger(TaskUtil.class.getName());

    public HashMap<String,Object> setDetailsForAuthorization(APIRequest apiRequest, AuthInfo authInfo, Entity entity, EntityBeanObject eob) throws Exception{
        //update entity operation to convenience operation
        NavigationInfo navigationInfo = authInfo != null ? authInfo.parentInfo : apiRequest.navigationInfo;
        boolean isConvenienceOp = apiRequest.convenienceOperationName != null;
        EntityOperation operation = authInfo != null ? authInfo.originalEntityOperation : apiRequest.operation;
        Field field = entity.getFieldByName(navigationInfo.getRefField().getName());

        // Convenience calls on a task entity are re-mapped to ADD or UPDATE, unless the referring
        // field is standalone-CRUD.
        if (apiRequest.entity.getName().endsWith("task") && ((field == null || !field.isStandaloneCRUD()) && isConvenienceOp)) {
            operation = TaskUtil.getInstance().checkConvenienceOperation(apiRequest, authInfo);
        }
        if (authInfo != null && !authInfo.isFromLinks()) {
            if (operation != EntityOperation.GET) {
                if (navigationInfo.getParentBean().length() <= 1) {
                    navigationInfo.getParentBean().opt(EntityFields.getFieldByName(navigationInfo.getParentEntity(), "description"));
                }
            }
        }

        String parentName = navigationInfo.getParentEntity().getName();
        Long parentId = navigationInfo.getEntityIdInPath(parentName);
        Object ownerObj = null;
        Object groupObj = null;
        Long id = null;
        if (eob != null) {
            id = eob.getId();
        }else if (apiRequest.entityId != null) {
            id = apiRequest.entityId;
        }
        // A direct, non-convenience request on this same entity takes owner and group from
        // transient values already set on the request. Any other request reads them by id. With no
        // id at all, both stay null.
        if (apiRequest.entity == entity && !isConvenienceOp) {
            ownerObj = apiRequest.getTransientValue("OwnerId");
            groupObj = apiRequest.getTransientValue("GroupId");
        }else if(id != null) {
            // The last flag is true only for the "_links" convenience operation.
            JSONObject ownerGroupObj = getTaskOwner(id,true, apiRequest, "_links".equals(apiRequest.convenienceOperationName));
            ownerObj = ownerGroupObj.opt("owner");
            groupObj = ownerGroupObj.opt("group");
        }
        HashMap<String,Object> map = new HashMap<>();
        map.put("ownerId",ownerObj);
        map.put("groupId",groupObj);
        map.put("parentName", parentName);
        map.put("parentId", parentId);
        map.put("operation" , operation);
        map.put("navigationInfo" , navigationInfo);
        return map;
    }

    public EntityOperation checkConvenienceOperation(APIRequest apiRequest, AuthInfo authInfo) throws SDPAPIException{
        String convenienceOperation = apiRequest.convenienceOperationName;
        NavigationInfo nv = apiRequest.navigationInfo;
        apiRequest.inputData.getContextParam();
        EntityOperation operation = authInfo != null ? authInfo.originalEntityOperation : apiRequest.operation;
        // History needs an entity id. Allowed values reached through the created_by field are
        // refused.
        if(("history".equals(convenienceOperation) && apiRequest.entityId == null) || ("allowed_values".equals(convenienceOperation) && authInfo != null && authInfo.referringField.getName().equals("created_by"))){
            throw new SDPAPIException(4007);
        }
        List<String> authConvenienceOperations = Arrays.asList("allowed_values", "upload", "images", "allowed_values_for_fields");
        if(authConvenienceOperations.contains(convenienceOperation)){
            //with an id the request is treated as an update, without one as an add
            Long entityID = (convenienceOperation.equals("allowed_values")) ? nv.getParentId() : apiRequest.entityId;
            operation = entityID != null ? EntityOperation.UPDATE : EntityOperation.ADD;
        }
        return operation;
    }

    public Map getSummaryKeys(){
        Map<String, String> keys=new HashMap();
        keys.put("days",SDPAPIUtil.getI18NString("sdp.projects.daydiff.days"));
        keys.put("day",SDPAPIUtil.getI18NString("sdp.projects.daydiff.day"));
        keys.put("late",SDPAPIUtil.getI18NString("sdp.projects.daydiff.late"));
        keys.put("passed",SDPAPIUtil.getI18NString("sdp.projects.daydiff.passed"));
        keys.put("before",SDPAPIUtil.getI18NString("sdp.projects.daydiff.before"));
        keys.put("left",SDPAPIUtil.getI18NString("sdp.projects.daydiff.left"));
        keys.put("ontime",SDPAPIUtil.getI18NString("sdp.projects.daydiff.ontime"));
        keys.put("today",SDPAPIUtil.getI18NString("sdp.projects.daydiff.today"));
        keys.put("hours",SDPAPIUtil.getI18NString("sdp.projects.daydiff.hours"));
        keys.put("hour",SDPAPIUtil.getI18NString("sdp.projects.daydiff.hour"));
        keys.put("minutes",SDPAPIUtil.getI18NString("sdp.projects.daydiff.minutes"));
        keys.put("minute",SDPAPIUtil.getI18NString("sdp.projects.daydiff.minute"));

        return keys;
    }
    public JSONObject getDayDiff(Long plannedEnd,Long actualEnd,Boolean isClosed){
        String diffString="";
        String timeDiffKey=null;
        Map<String, String> keys= getSummaryKeys();
        JSONObject daysDiff=new JSONObject();
        if(plannedEnd == null || plannedEnd == 0 || actualEnd == null ||  actualEnd == 0){
            return daysDiff;
        }
        // The difference is in whole minutes, truncated toward zero, and is positive while the
        // planned end is still ahead. For example, -90 minutes gives days = 0, hours = -1 and
        // minutes = -30, so the text is "1 hour 30 minutes" with the late or passed key. 3000
        // minutes gives days = 2, so the text is "2 days".
        Long timeDiff=(plannedEnd-actualEnd)/60000;
        Long days=timeDiff/1440;
        Long hours=(timeDiff/60)%24;
        Long minutes=timeDiff%60;
        if(timeDiff <=-1){
            if(days < 0){
                diffString=Math.abs(days)+" "+(Math.abs(days)>1? keys.get("days"):keys.get("day"));
            }
            else{
                if(hours > 0||hours < 0){
                    diffString=Math.abs(hours)+" "+(Math.abs(hours)>1?keys.get("hours"):keys.get("hour"));
                }
                diffString =diffString+" "+Math.abs(minutes)+" "+(Math.abs(minutes)>1?keys.get("minutes"):keys.get("minute"));
            }
            timeDiffKey=isClosed ? keys.get("late") : keys.get("passed");
        }else if(timeDiff >= 1){
            timeDiffKey=isClosed ? keys.get("before") : keys.get("left");
            if(days > 0){
                diffString=days+" "+(Math.abs(days) > 1? keys.get("days") : keys.get("day"));
            }
            else{
                if(hours > 0||hours < 0){
                    diffString=Math.abs(hours)+" "+(Math.abs(hours)>1?keys.get("hours"):keys.get("hour"));
                }
                diffString =diffString+" "+Math.abs(minutes)+" "+(Math.abs(minutes)>1?keys.get("minutes"):keys.get("minute"));
            }
        }else{
            diffString=isClosed ? keys.get("ontime") : keys.get("today");
        }
        daysDiff.put("diff",diffString.trim());
        daysDiff.put("diff_key",timeDiffKey);
        return daysDiff;
    }
    public void addSummary(EntityBeanObject entityJSON) throws Exception {

        TaskBean bean = (TaskBean)entityJSON;
        // An open task is measured against the current time, so its summary says time left or
        // passed. A closed task says before or late.
        Long actualEnd =  bean.getActualEndTime() != null ?  bean.getActualEndTime() : System.currentTimeMillis();
        Boolean isClosed=bean.getActualEndTime() != null;
        JSONObject daysDiff= getDayDiff(bean.getScheduledEndTime(),actualEnd,isClosed);
        // Both the scheduled and the actual end must be non-zero. Otherwise getDayDiff returns an
        // empty object and no days_diff is attached.
        if(daysDiff.length()!=0&&!daysDiff.isEmpty()){
            JSONObject scheduleEnd =  entityJSON.getJSONObject("scheduled_end_time");
            scheduleEnd.put("days_diff",daysDiff);
        }
    }

    public static Entity getTaskEntity(Entity parentEntity) {
        // Dynamic parents always use cm_task. Other parents use the first base_task subtype, other
        // than plain "task", that has a field named after the parent. If none has one,
        // ArrayIndexOutOfBoundsException is thrown.
        if (parentEntity.isDynamicEntity()) {
            return Entity.getByName("cm_task");
        }

        String entity = (String) EntityMetaDataHolder.getHierarchyMap().get("base_task")
                .stream()
                .filter(subEntity -> !Entity.getByName(subEntity).getName().equals("task") && Entity.getByName(subEntity).getFieldByName(parentEntity.getName()) != null)
                .findFirst()
                .orElseThrow(ArrayIndexOutOfBoundsException::new);

        return Entity.getByName(entity);
    }

    public static String getTaskListUrl(String moduleName, Long itemId, Long grandParentId) throws Exception{
        // The link stays empty when moduleName or itemId is null. It is null only when building
        // the link throws.
        String taskLink = "";
        try{
            if(moduleName != null && itemId!=null){
                // "milestone" is matched ignoring case, but "milestone_template" must match
                // exactly. Both need the grandparent id in the link.
                if(moduleName.equalsIgnoreCase("milestone")){
                    taskLink = "projects/"+grandParentId+"/milestones/"+itemId;

                } else if ("milestone_template".equals(moduleName)) {
                    taskLink = "project_templates/"+grandParentId+"/milestone_templates/"+itemId;

                } else if(moduleName.startsWith("cm_")){
                    taskLink = moduleName + "/" + itemId;
                }
                else{
                    taskLink = Entity.getByName(moduleName).getPluralName() + "/" + itemId;
                }

            }
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE,ex.getMessage(),ex);
            return null;
        }
        return taskLink;
    }

    public static List<Long> getIDListFromResultObject(Entity entity, Map<Long, Object[]> resultObj){
        ArrayList<Long> ids = new ArrayList();
        List<Map.Entry<Long, Object[]>> resultList = new ArrayList<Map.Entry<Long, Object[]>>(resultObj.entrySet());
        // The first entry, in the map's iteration order, must be the header row of column names.
        // Data rows start at the second entry. An empty map throws IndexOutOfBoundsException.
        Object[] headerObject = resultList.get(0).getValue();
        int index = -1;
        for(int j=0;j<headerObject.length;j++){
            if(headerObject[j].equals(entity.getIdentifierField().getName())){
                index = j;
                break;
            }
        }
        for(int i=1;i<resultList.size();i++){
            // If the identifier column is not in the header, the list gets one null per data row
            // instead of being left empty.
            Long id = index != -1 ? (Long) resultList.get(i).getValue()[index] : null;
            ids.add(id);
        }
        return ids;
    }

    public boolean hasTaskComment(Long taskID) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TaskToComment"));
            selectQuery.addSelectColumn(Column.getColumn("TaskToComment", "COMMENTID").count());
            selectQuery.setCriteria(new Criteria(Column.getColumn("TaskToComment", "TASKID"),
                    taskID, 0));
            // Any failure in the count query is logged and reported as no comments.
            return DButilities.getInstance().executeAndGetCountFromDB(selectQuery, 1) > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public JSONArray getPendingStatuses(Field field) throws Exception {
        HashMap map  =  StatusUtil.getInstance().getStatusDefinition(false);
        // Every status except the one resolved for $(closed_status) counts as pending.
        map.remove(((JSONObject)ApiInterfaceUtil.getApiInterfaceImpl().getPlaceHolderReplaceValue("$(closed_status)", field, EntityOperation.UPDATE)).getLong("id"));
        JSONArray pendingTaskIds = new JSONArray();
        JSONObject jsonObject;
        for (Object key : map.keySet()) {
            jsonObject = new JSONObject().put("id", key);
            pendingTaskIds.put(jsonObject);
        }
        return pendingTaskIds;
    }

    public TaskBean getTaskBean(String taskEntityName, Long taskId, String reqPath, Long userId, Boolean skipAuth, HashMap transMap) throws Exception {
        if (reqPath == null) {
            reqPath = getFullPath(taskEntityName, taskId);
        }

        // A plain "task" reached through a parent path is resolved to that parent's task entity.
        // Custom-module parents all map to cm_task.
        if ("task".equals(taskEntityName) && !reqPath.startsWith("/tasks")) {
            // Drops the leading slash and the last letter of the first path segment, turning a
            // plural into an entity name. For example "/changes/5/tasks/7" gives indexOf = 8 and
            // substring(1, 7) = "change", so the entity becomes "change_task".
            String entityName = reqPath.substring(1, reqPath.indexOf("/", 1) - 1);
            if (entityName.startsWith("cm_")) {
                taskEntityName = "cm_task";
            } else {
                taskEntityName = entityName + "_task";
            }
        }
        APIRequest req = SDPAPIUtil.invokeGetAPI(taskEntityName, taskId, reqPath, userId, skipAuth, true, false, transMap);
        if (SDPAPIUtil.isAPICallSuccessfull(req)) {
            return (TaskBean) req.er.getData();
        }
        // A failed API call yields an empty bean of the resolved entity, not null, so callers see
        // no error.
        return (TaskBean) EntityBeanObject.getNewBeanObject(Entity.getByName(taskEntityName));
    }

    public TaskBean getTaskBean(String taskEntityName, Long taskId, String reqPath, Long userId, Boolean skipAuth) throws Exception {
        return getTaskBean(taskEntityName, taskId, reqPath, userId, skipAuth, null);
    }

    public ArrayList<Long> getAllNonDependentModuleTaskIds(Long parentModuleID, String module) throws Exception{
        String[] moduleDetails = getTaskTableDetailsForModule(module);
        // moduleDetails[0] is the task table and moduleDetails[1] is its column for the parent id.
        Criteria crit = new Criteria(Column.getColumn(moduleDetails[0], moduleDetails[1]), parentModuleID, 0);
        SelectQuery nonDepSubQuery = new SelectQueryImpl(Table.getTable("Task_Dependencies"));
        nonDepSubQuery.addSelectColumn(Column.getColumn("Task_Dependencies", "CHILD_TASKID"));
        // Task ids are compared against every CHILD_TASKID in Task_Dependencies through a
        // subquery.
        crit = crit.and(new Criteria(Column.getColumn(moduleDetails[0], "TASKID"), new DerivedColumn("CHILD_TASKID", nonDepSubQuery), 9));
        return getTaskIDsFromCriteria(moduleDetails[0], crit);
    }

    private ArrayList<Long> getTaskIDsFromCriteria(String tableName, Criteria crit) throws Exception {
        ArrayList<Long> taskIDs = new ArrayList<>();
        DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(tableName, crit);
        // A result without the table gives an empty list.
        if(dob.containsTable(tableName)) {
            Iterator iter = dob.getRows(tableName);
            Row row;
            while(iter.hasNext()) {
                row = (Row) iter.next();
                taskIDs.add((Long) row.get("TASKID"));
            }
        }
        return taskIDs;
    }

    public List getPermittedUsers(Long taskId, String searchTerm, boolean skipAuthorization) throws Exception{
        return getPermittedUsers(taskId, searchTerm, skipAuthorization, null);
    }

    public List getPermittedUsers(Long taskId, String searchTerm, boolean skipAuthorization, List<Long> selectedTechIds)throws Exception{
        HashMap transMap=new HashMap();
        transMap.put("isSiteNeeded",true);
        TaskBean bean = getTaskBean("task",taskId,null, ServiceDeskUtil.getInstance().getUserId(),false, transMap);
        String parentModule = bean.getAssociatedEntityName();
        List<Map> usersList = new ArrayList<>();
        Long dropdownLength = 25L;
        boolean ownerIsThere = false;
        // Skipping authorization passes 0 as the dropdown length instead of 25.
        if(skipAuthorization){
            dropdownLength = 0L;
        }
        if("project".equals(parentModule)){
            usersList = ProjectUtil.getInstance().getUsersToSelect(searchTerm,null,bean.getAssociatedEntityId(), "/tasks/" + taskId);
            Long owner = (Long) bean.getOwnerId();
            if(owner != null){
                for (Map map : usersList) {
                    // Ids in these user lists are numeric strings, so they are parsed before
                    // comparing with the owner.
                    if (Long.valueOf((String) map.get("id")).equals(owner)) {
                        ownerIsThere = true;
                        break;
                    }
                }
                // The owner is added to the list when missing but matching the search term.
                // searchTerm must be non-null whenever the task has an owner.
                if (!ownerIsThere && HdServiceDeskUtil.getInstance().getUserName(owner).toLowerCase().contains(searchTerm.toLowerCase())) {
                    EntityBeanObject eob = UserAPIUtil.getInstance().getUserPartialData(owner, "user");
                    eob.put("profile_pic", MentionsUtil.getInstance().getProficPicObj(eob.get("profile_pic") == JSONObject.NULL ? null : (JSONObject) eob.getJSONObject("profile_pic"), "/projects/" + bean.getAssociatedEntityId() + "/tasks/" + taskId));
                    eob.put("image_token", InlineImageUtil.getInstance().getImageToken("user", owner, null));
                    usersList.add((Map)eob.toMap());
                }
                return usersList;
            }

        }
        else if("milestone".equals(parentModule)){
            usersList = MileStoneUtil.getInstance().getUsersToSelect(bean.getAssociatedEntityId(),searchTerm,"/tasks/"+taskId);
            Long owner = (Long) bean.getOwnerId();
            if(owner != null){
                for (Map map : usersList) {
                    if (Long.valueOf((String) map.get("id")).equals(owner)) {
                        ownerIsThere = true;
                        break;
                    }
                }
                if (!ownerIsThere && HdServiceDeskUtil.getInstance().getUserName(owner).toLowerCase().contains(searchTerm.toLowerCase())) {
                    EntityBeanObject eob = UserAPIUtil.getInstance().getUserPartialData(owner, "user");
                    eob.put("profile_pic", MentionsUtil.getInstance().getProficPicObj(eob.get("profile_pic") == JSONObject.NULL ? null : (JSONObject) eob.getJSONObject("profile_pic"), "/projects/" + bean.getAssociatedEntityDetails().get("projectID") + "/milestones/" + bean.getAssociatedEntityId() + "/tasks/" + taskId));
                    eob.put("image_token", InlineImageUtil.getInstance().getImageToken("user", owner, null));
                    usersList.add((Map)eob.toMap());
                }
                return usersList;
            }
        }
        else{
            Long assocEntitySite = bean.getSiteId();
            List siteIds = new ArrayList();
            if(assocEntitySite == null){
                if("general".equals(parentModule)){
                    // optJSONObject returns null for a missing account, and
                    // JSONObject.NULL.equals(null) is true. So a general task with no account
                    // falls through to the current user's request sites, even under an MSP
                    // license.
                    if(ServiceDeskUtil.isMSPLicense() && !JSONObject.NULL.equals(bean.optJSONObject("account"))){
                        JSONObject accountJSON = bean.optJSONObject("account");
                        if(!JSONObject.NULL.equals(accountJSON)){
                            Long taskAccountId = accountJSON.getLong("id");
                            siteIds.addAll(MSPFactory.getAccountUtil().getSitesForAccount(taskAccountId).keySet());
                        }
                    }else {
                        siteIds.addAll(SiteUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId(), "SDP_REQUEST").keySet());
                    }
                    // When the user has access to site 0, -1 is also passed so the technician
                    // lookup gets both values.
                    if (siteIds.contains(0L)) {
                        siteIds.add(-1L);
                    }
                }
                else{
                    // A non-general task with no site of its own is only looked up with -1.
                    siteIds.add(-1L);
                }
            }
            else{
                siteIds.add(assocEntitySite);
            }
            LinkedHashMap<Long,String> technicianMap = ServiceDeskUtil.getInstance().getAllTechnician(searchTerm,siteIds,selectedTechIds,dropdownLength);
            for(Long technicianId :technicianMap.keySet()){
                // With preselected technicians, only their ids are returned, without profile data.
                if(selectedTechIds != null){
                    Map techMap = new HashMap();
                    techMap.put("id", technicianId);
                    usersList.add(techMap);
                    continue;
                }        
                String parentPath = "/tasks/"+taskId;
                if(!parentModule.equals("general")){
                    // The path segment is the parent module name plus "s", for example
                    // "/changes/5/tasks/7".
                    parentPath = "/"+parentModule+"s/"+bean.getAssociatedEntityId()+"/tasks/"+taskId;
                }

                EntityBeanObject eob = UserAPIUtil.getInstance().getUserPartialData(technicianId, "user");
                eob.put("profile_pic", MentionsUtil.getInstance().getProficPicObj(eob.get("profile_pic") == JSONObject.NULL ? null : (JSONObject) eob.getJSONObject("profile_pic"),parentPath));
                eob.put("image_token", InlineImageUtil.getInstance().getImageToken("user", technicianId, null));
                usersList.add((Map)eob.toMap());

            }
        }
        return usersList;

    }

}
