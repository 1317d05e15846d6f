/*
 * Serves milestone records for the v3 API by overriding hooks of DefaultEntityHandler:
 * authorization, scoping of list queries, allowed-values criteria, special operations, and the
 * recording and rendering of project history. The hooks share request-scoped state through
 * transient values on the APIRequest. milestonePermittedList is read when a list is turned into
 * JSON, historyIdVsTaskIdMap is filled by transformHistoryDiffRow and read by
 * transformHistoryJson, and milestonePartialDataHolder caches task data per history response. Much
 * of the permission and history logic is delegated to the ProjectUtil, ProjectPermissionUtil and
 * ProjectHistoryUtil singletons, with the project id taken from the navigation path.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.project.AutoCalculationUtil;
import com.calvodex.sdpod.v3api.utils.project.ProjectHistoryUtil;
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;
import com.calvodex.sdpod.v3api.utils.project.projectsettings.ProjectSettingOptions;
import com.calvodex.sdpod.v3api.utils.project.projectsettings.ProjectSettingsUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each override runs inside a request, and many of them fetch that request again through
 * APIContext.getAPIRequest() instead of receiving it as a parameter.
 */
public class MilestoneHandler extends DefaultEntityHandler {

    private static final Logger LOGGER = Logger.getLogger(MilestoneHandler.class.getName());

    public MilestoneHandler(Entity entity) {
        super(entity);
        // Adds a "parentid" key for the history table's PARENTID column to the inherited
        // historyColumns map, alongside the base handler's entries.
        historyColumns.put("parentid", "PARENTID");
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        JSONObject inputJson = apiRequest.inputData.getCurrentBeanObject();
        JSONObject milestone_template = inputJson.optJSONObject("template");
        // A non-null "template" object in the input is expanded by ProjectUtil before the base
        // conversion runs, so that super.convertToDO works on the request as the template step
        // left it.
        if (milestone_template != null && milestone_template != JSONObject.NULL) {
            ProjectUtil.getInstance().addSubEntityFromTemplate(apiRequest);
        }
        return super.convertToDO(apiRequest);
    }
    @Override
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
    // When the caller asked for a field list that lacks owner, OWNERID is selected under the alias
    // owner and a transient flag records the addition. With a null field list nothing is added
    // here.
    if(listInfo.getRequiredFields() != null && !listInfo.getRequiredFields().contains("owner")){
        query.addSelectColumn(new Column("MileStoneDetails", "OWNERID","owner"));
        apiRequest.setTransientValue("manuallyAddedOwnerFieldInTheQuery", true);   
    }
        JSONArray jsonArray = super.converToJSONArray(apiRequest,query,listInfo);
        JSONArray permittedArray = new JSONArray();
        // For allowed_values only rows whose id appears in milestonePermittedList are kept, and
        // owner is stripped from each kept row. For example, a list of [5, 9] and rows with ids 5
        // and 7 give one row, id 5, without owner. A null or empty list gives an empty array, not
        // the unfiltered one.
        if ("allowed_values".equals(apiRequest.convenienceOperationName)){
            ArrayList<Long> permittedList = (ArrayList) APIContext.getAPIRequest().getTransientValue("milestonePermittedList");
            if (permittedList != null && !permittedList.isEmpty()){
                for (int i = 0; i < jsonArray.length(); i++) {
                   if (permittedList.contains(jsonArray.getJSONObject(i).getLong("id"))){
                       jsonArray.getJSONObject(i).remove("owner");
                       permittedArray.put(jsonArray.getJSONObject(i));
                   }
               }
            }
            return permittedArray;
        }
        return jsonArray;
    }
    @Override
    public boolean isAuthorized(final AuthInfo authInfo, final JSONArray definedRoles, final EntityBeanObject eob, final APIRequest apiRequest) throws Exception {
        // Timesheets are refused outright unless the call comes from the web client.
        if("timesheet".equals(apiRequest.convenienceOperationName) && !SDPAPIUtil.fromWebClient(apiRequest)){
            return false;
        }
        String firstTokenInPath = apiRequest.firstTokenInPath;
        // A web-client list under the top-level milestones path is scoped across projects (null
        // project id). It is allowed when the user may view the projects tab and the scope
        // criteria's value is null or anything but the string "-1". Every other request under that
        // path is rejected with 4007.
        if(authInfo.isGetList && SDPAPIUtil.fromWebClient(apiRequest) && "milestones".equals(firstTokenInPath)){
            Criteria scopingCrit = ProjectPermissionUtil.getInstance().getProjectScopeCriteria("milestone", "MileStoneDetails", null, null);
            return (ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()) && (scopingCrit.getValue() == null || (scopingCrit.getValue() != null && !scopingCrit.getValue().equals("-1")));
        }
        if("milestones".equals(firstTokenInPath)){
            throw new SDPAPIException(4007);
        }
        try{
            // Adding or updating a comment, or an upload, is blocked when the project's
            // OPERATIONS_ON_CLOSED_STATUS setting is off and either the milestone's status is a
            // completed one or the parent entity is closed. This runs before the client/import
            // bypass below, so it applies to those requests as well.
            boolean entityOperations=apiRequest.operation.equals(EntityOperation.ADD)||apiRequest.operation.equals(EntityOperation.UPDATE) ;
            Long projectId=ProjectSettingsUtil.getProjectIdForSettings(apiRequest);
            if((projectId != null) && (entityOperations) && ((Entity.getByName("comment").equals(apiRequest.entity) || ("upload").equals(apiRequest.convenienceOperationName))) &&
                    !ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.OPERATIONS_ON_CLOSED_STATUS)){
                if(eob != null) {
                    Long statusId = eob.optJSONObject("status").optLong("id");
                    if (ProjectUtil.getInstance().isCompletedStatus(statusId)) {
                        throw new SDPAPIException("project.validation.onclose.error", APICodes.CodeEnum.OPERATIONS_ON_CLOSED_STATUS.getCode());

                    }
                }
                if(apiRequest.navigationInfo != null && ProjectSettingsUtil.isParentEntityClosed(apiRequest)){
                    String parentName =  (String) apiRequest.getTransientValue("parentName");
                    throw new SDPAPIException("project.validation.onclose.parent.error",parentName,APICodes.CodeEnum.OPERATIONS_ON_CLOSED_STATUS.getCode() , "status" );
                }
            }
            // Requests not from a client, imports, and requests flagged skipAuthorization stop
            // here with true and skip every permission check.
            if(!(apiRequest.requestPolicy.fromClient)||(apiRequest.requestPolicy.isImport) || apiRequest.requestPolicy.skipAuthorization){
                return true;
            }
            // Without a project id from the settings lookup, the parent id recorded in authInfo is
            // used.
            projectId =  projectId == null ? authInfo.parentInfo.getParentId() : projectId;
            boolean isAuthEntAuthorized;
            EntityOperation operation=authInfo.originalEntityOperation;
            // For allowed_values the project id sits higher in the navigation chain: it is the
            // grandparent's parent id, or one more level up when that grandparent is itself a
            // milestone.
            if("allowed_values".equals(apiRequest.convenienceOperationName)){
                NavigationInfo grandParentInfo=apiRequest.navigationInfo.getGrandParentInfo();
                projectId = grandParentInfo.getParentId();
                if("milestone".equals(grandParentInfo.getParentEntity().getName())){
                    projectId = grandParentInfo.getGrandParentInfo().getParentId();
                }
            }
            Long ownerId = null;
            // Metainfo for a specific id has no old bean yet, so a temporary bean is loaded to
            // give the owner check below something to read.
            if(apiRequest.entityId != null && "metainfo".equals(apiRequest.convenienceOperationName) && authInfo.oldBean == null){
                EntityBeanObject tempObj = EntityBeanUtil.getTempObject(entity, apiRequest.entityId);
                authInfo.oldBean = tempObj;
            }
            // ownerId is parsed from the old bean's owner id string. If that id is absent,
            // optString gives an empty string, parseLong throws, and the catch below turns this
            // into false.
            if(authInfo.oldBean!=null && authInfo.oldBean.opt("owner")!=null && JSONObject.NULL != authInfo.oldBean.opt("owner")){
                String ownerIdStr = authInfo.oldBean.getEntityBeanObject("owner").optString("id");
                ownerId = Long.parseLong(ownerIdStr);
            }
            // The switch uses authInfo.originalEntityOperation rather than apiRequest.operation.
            // UPDATE and DELETE pass the owner to the permission check. ADD passes no owner
            // because no record exists yet. Any other operation is denied.
            switch (operation){
                case GET:
                    // Each GET authorization resets milestoneList to an empty list.
                    apiRequest.setTransientValue("milestoneList", new ArrayList<Long>());
                    // Lists, and _links or metainfo without an entity id, are judged by the
                    // project scope criteria for the resolved project, in the same way as the
                    // top-level list above.
                    if(authInfo.isGetList || (("_links".equals(apiRequest.convenienceOperationName) || "metainfo".equals(apiRequest.convenienceOperationName)) && apiRequest.entityId == null)) {
                        Criteria scopingCrit = ProjectPermissionUtil.getInstance().getProjectScopeCriteria("milestone", "MileStoneDetails", projectId, null);
                        isAuthEntAuthorized = (ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()) && (scopingCrit.getValue() == null || (scopingCrit.getValue() != null && !scopingCrit.getValue().equals("-1")));
                    }
                    else{
                        // A single GET first reuses a cached isUserPermittedToViewmilestone
                        // decision, if the request holds one, before asking for the ViewMileStone
                        // permission with the owner.
                        Boolean permission = ((Boolean) apiRequest.getTransientValue("isUserPermittedToViewmilestone"));
                        if(permission != null){
                            return permission.booleanValue();
                        }
                        isAuthEntAuthorized = ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewMileStone", projectId, ownerId, null);
                    }
                    break;
                case UPDATE:
                    isAuthEntAuthorized = ProjectPermissionUtil.getInstance().isUserPermittedTo("EditMileStone", projectId, ownerId, null);
                    break;
                case ADD:
                    isAuthEntAuthorized = ProjectPermissionUtil.getInstance().isUserPermittedTo("AddMileStone", projectId, null, null);
                    break;
                case DELETE:
                    isAuthEntAuthorized = ProjectPermissionUtil.getInstance().isUserPermittedTo("DeleteMileStone", projectId, ownerId, null);
                    break;
                default:
                    isAuthEntAuthorized = false;
                    break;
            }
            return isAuthEntAuthorized;
        }catch(Exception ex){
            if(ex instanceof SDPAPIException){
                throw ex;
            }
            LOGGER.log(Level.INFO, ex.getMessage(),ex);
            return false;
        }
    }

    /**
     * Partial fields are allowed for an unauthorized GET only when the user is an active project
     * member and getCountOfAssignedTasks for this entity id and user id is above zero.
     */
    protected boolean canReturnPartialFieldsForUnauthorizedGet() {
        APIRequest apiRequest = APIContext.getAPIRequest();
        return ProjectUtil.getInstance().isActiveMemberInProject() && ((ProjectUtil.getInstance().getCountOfAssignedTasks(apiRequest.entityId, apiRequest.userId) > 0));
    }

    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // History diffs are the column diff between the old and new data objects, with changes in
        // HTML fields appended by getDiffForHtmlField.
        List<FieldDiff> historyDiffValues = getDiff(olddo, newdo);
        getDiffForHtmlField(oldBean, olddo, newBean, newdo, historyDiffValues);
        return historyDiffValues;
    }

    @Override
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        super.propagateHistoryToParent(id, operation, desc, childDO, info, historyDiffValues, partialObj, entityIDMap, additionalInfo);
        APIRequest apiRequest=APIContext.getAPIRequest();
        // After the base propagation, when top-bottom auto scheduling is on and this is not
        // already a top-bottom propagation, the first SCHEDULEDSTARTTIME diff causes the
        // ProjectHistory row's HISTORYID to be saved as parentHistoryId. The loop breaks at that
        // first match, and the setting is re-read for each diff until then.
        if(historyDiffValues!=null && childDO.containsTable("ProjectHistory") && !AutoCalculationUtil.isTopBottomPropagation()){
            for(FieldDiff diff : historyDiffValues){
                if(ProjectSettingsUtil.isProjectSettingOn(ProjectSettingsUtil.getProjectIdForSettings(apiRequest), ProjectSettingOptions.TOP_BOTTOM_AUTO_SCHEDULING) && diff.getFieldOrColName().equalsIgnoreCase("SCHEDULEDSTARTTIME")){
                    apiRequest.setTransientValue("parentHistoryId", childDO.getRow("ProjectHistory").getLong("HISTORYID"));
                    break;
                }
            }
        }
    }

    @Override
    protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
        String entityName=entityObj.getName();
        // Only the milestone entity's operation names are rewritten, using this handler's own
        // entity name. Other entities keep the name unchanged.
        if("milestone".equals(entityName)){
            return ProjectUtil.getInstance().transformOperationNameForHistory(operation, entity.getName());
        }
        return operation;
    }

    @Override
    public String getColumnNameForHistoryDiff(Field field) {
        String columnName = field.getColumnName();
        String entityName = field.getEntity().getName();
        // Maps a column to its history key. COMMENT becomes Comments, DEPARTMENTID becomes
        // DepartmentId, and fields of entities whose names contain "task" go through TaskUtil.
        // Anything else is capitalised, e.g. SCHEDULEDSTARTTIME becomes Scheduledstarttime. An
        // empty column name would throw at substring.
        if(columnName.equals("COMMENT")){ columnName = "Comments";}
        else if(columnName.equals("DEPARTMENTID")) columnName="DepartmentId";
        else if(entityName.contains("task")){ columnName = TaskUtil.getInstance().getTaskAttributeToKey(columnName);}
        else columnName = columnName.substring(0, 1).toUpperCase() + columnName.substring(1).toLowerCase();
        return columnName;
    }
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query,APIRequest apiRequest) throws Exception {
        super.applyScopingRulesForSelectQuery(query, apiRequest);
        Criteria scopingCrit = null;
        // The web-client top-level path scopes across projects with a null project id. Other paths
        // scope to the navigation parent's id. The scope is ANDed onto any existing criteria, or
        // set alone when the query has none.
        if(SDPAPIUtil.fromWebClient(apiRequest) && "milestones".equals(apiRequest.firstTokenInPath)){
            scopingCrit = ProjectPermissionUtil.getInstance().getProjectScopeCriteria("milestone", "MileStoneDetails", null, null);
        }
        else {
            scopingCrit = ProjectPermissionUtil.getInstance().getProjectScopeCriteria("milestone", "MileStoneDetails",apiRequest.navigationInfo.getParentId() , null);
        }
        Criteria originalCrit = query.getCriteria();
        if(originalCrit==null) {
            query.setCriteria(scopingCrit);
        }
        else {
            query.setCriteria(originalCrit.and(scopingCrit));
        }
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        return ProjectUtil.getInstance().getCriteriaForAllowedValues(cri,referringEntityId, referringField, referEntData, apiRequest);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        String convenienceOperationName = apiRequest.convenienceOperationName;
        // An assign update goes straight to the base edit and returns the request's er. A
        // timesheet first needs view rights on the project or milestone, or else fails with 4002.
        // Every other request goes to the base handler.
        if (apiRequest.operation.equals(EntityOperation.UPDATE) && "assign".equals(convenienceOperationName)) {
            super.edit(apiRequest);
            return new APIResult(apiRequest.er);
        }
        else if("timesheet".equals(apiRequest.convenienceOperationName)){
            if(!ProjectPermissionUtil.getInstance().canUserViewProjectOrMilestone(entity.getName(), apiRequest.entityId)){
                throw new SDPAPIException(4002);
            }
            return new APIResult(ProjectUtil.getInstance().getProjectTimesheet(apiRequest));
        }
        return super.handleOperation(apiRequest);
    }
    @Override
    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        NavigationInfo nv = apiRequest.navigationInfo;
        Long projectId = null;

        // With a convenience operation the project id comes from the deepest available ancestor:
        // the great-grandparent's parent id, then the grandparent's parent id, then a direct
        // project parent. If none of these matches, projectId stays null and the PROJECTID
        // criterion is still added with that null. The response fields are then narrowed to id,
        // title and owner.
        if(apiRequest.convenienceOperationName != null){
            if(nv.getGrandParentInfo() != null && nv.getGrandParentInfo().getGrandParentInfo() != null)
                projectId = nv.getGrandParentInfo().getGrandParentInfo().getParentId();
            else if(nv.getGrandParentInfo() != null)
                projectId = nv.getGrandParentInfo().getParentId();
            else if(nv.getParentEntity() != null && nv.getParentEntity().getName().equals("project"))   //when da connected with module
                projectId = nv.getParentId();
            if(crit != null)
                crit = crit.and(new Criteria(Column.getColumn("MileStoneDetails", "PROJECTID"), projectId, 0));
            else
                crit = new Criteria(Column.getColumn("MileStoneDetails", "PROJECTID"), projectId, 0);
            List<String> fields = Arrays.asList("id", "title", "owner");
            apiRequest.inputData.listInfoObj.setFieldsRequired(fields);
        }
        else {

            // Without a convenience operation the project is the grandparent's parent id when
            // there is a grandparent, and the direct parent's id otherwise. A milestone id in this
            // entity's JSON triggers a view check on that milestone.
            if(nv.getGrandParentInfo() != null)
                projectId = nv.getGrandParentInfo().getParentId();
            else
                projectId = nv.getParentId();
            Long milestoneID = thisEntityJSON.isNull("id") ? null : thisEntityJSON.optLong("id");
            if (milestoneID != null) {
                Long ownerId;
                // When the navigation parent is this same milestone and its bean carries owner,
                // the owner is read from there (a JSON null owner gives null). Otherwise it is
                // read with a query on MileStoneDetails.
                if ("milestone".equals(nv.getParentEntity().getName()) && nv.getParentBean().getId() == milestoneID && nv.getParentBean().has("owner")) {
                    Object ownerObj = nv.getParentBean().get("owner");
                    ownerId = ownerObj != JSONObject.NULL ? ((JSONObject) ownerObj).getLong("id") : null;
                } else {
                    SelectQuery milOwnerQuery = new SelectQueryImpl(Table.getTable("MileStoneDetails"));
                    milOwnerQuery.addSelectColumn(Column.getColumn("MileStoneDetails", "MILESTONEID"));
                    milOwnerQuery.addSelectColumn(Column.getColumn("MileStoneDetails", "OWNERID"));
                    milOwnerQuery.setCriteria(new Criteria(Column.getColumn("MileStoneDetails", "MILESTONEID"), milestoneID, 0));
                    DataObject milOwnerObj = DataAccessUtil.getInstance().get(milOwnerQuery);
                    ownerId = (Long) milOwnerObj.getFirstValue("MileStoneDetails", "OWNERID");
                }
                // A navigation path of the form /projects/{projectId}/milestones/{milestoneId} is
                // built so that the permission check sees the milestone in its project. A failed
                // check throws 4001.
                NavigationInfo navigationInfo = APIFrameworkUtil.getNavigationInfo("/projects/" + projectId + "/milestones/" + Long.parseLong(milestoneID.toString()));
                if (!ProjectUtil.getInstance().isPermittedToView(projectId, "milestone", ownerId, navigationInfo, "milestone_allowed_values"))
                    throw new SDPAPIException(4001, "milestone");
                // This branch ANDs onto crit without a null check, so it expects a non-null
                // criteria from the caller. When there is no milestone id, crit is returned
                // unchanged.
                crit = crit.and(new Criteria(Column.getColumn("MileStoneDetails", "PROJECTID"), projectId, 0));
            }
        }
        return crit;
    }

    @Override
    public Criteria getHistoryFilterCriteria(ListInfo input,Long entityId,NavigationInfo navigationInfo) throws Exception {
        ProjectHistoryUtil.getInstance().modifyHistoryFilterCriteria(entity, input);
        Criteria historyCriteria;
        // For a single milestone without search_criteria, the history is further limited by a
        // PARENTID criterion with a null value. With search_criteria that limit is skipped. In
        // both cases the rows are then tied to the parent project id and this milestone id.
        if(entityId != null && !input.getListInfo().has("search_criteria")) {
            Criteria parentCriteria = new Criteria(Column.getColumn("ProjectHistory", "PARENTID"), null, 0);
            historyCriteria = parentCriteria.and(super.getHistoryFilterCriteria(input,entityId,navigationInfo));
        }
        else
            historyCriteria = super.getHistoryFilterCriteria(input,entityId,navigationInfo);
        Criteria milestoneCriteria = new Criteria(Column.getColumn("ProjectHistory", "PROJECTID"), navigationInfo.getParentId(), 0);
        milestoneCriteria = milestoneCriteria.and(new Criteria(Column.getColumn("ProjectHistory", "MILESTONEID"), entityId, 0));
        return SDPAPIUtil.mergeCriteria(historyCriteria, milestoneCriteria);
    }

    @Override
    protected List<SortColumn> getHistorySortColumn(ListInfo listInfo, SelectQuery selectQuery) throws Exception {
        List<SortColumn> list = super.getHistorySortColumn(listInfo, selectQuery);
        // The history id column is appended after the base sort columns as a final sort key.
        SortColumn sortColumn = new SortColumn(Column.getColumn(entity.getHistoryTable(), historyColumns.get("id")), false);
        list.add(sortColumn);
        return list;
    }

    @Override
    protected Object transformHistoryDiffRow(Row rowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {
        // For a TaskID diff row, the history id and the diff's current value are stored as a pair
        // in a map kept on the request, created on first use. transformHistoryJson later reads it
        // to find the task for history rows that lack a TASKID column value. A FileName field is
        // renamed to name before the base transform.
        if (fieldOrColumnName.equals("TaskID")) {
            APIRequest apiRequest = APIContext.getAPIRequest();
            Map<Long, Long> historyIdVsTaskIdMap;
            if (apiRequest.getTransientValue("historyIdVsTaskIdMap") == null) {
                historyIdVsTaskIdMap = new HashMap<>();
            } else {
                historyIdVsTaskIdMap = (Map<Long, Long>) apiRequest.getTransientValue("historyIdVsTaskIdMap");
            }
            historyIdVsTaskIdMap.put(new Long(rowData.get("HISTORYID").toString()), Long.parseLong(String.valueOf(currentValue)));
            apiRequest.setTransientValue("historyIdVsTaskIdMap", historyIdVsTaskIdMap);
        }else if(fieldOrColumnName.equals("FileName")){
            fieldOrColumnName = "name";
        }
        return super.transformHistoryDiffRow(rowData, operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
    }

    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {
        super.transformHistoryJson(historyJson,rowData);
        Long historyId = historyJson.getLong("id");
        APIRequest apiRequest = APIContext.getAPIRequest();
        // has_children is added only for a single milestone's history, where the entity id is set.
        if (apiRequest.entityId != null) {
            historyJson.put("has_children", rowData.getBoolean("HASCHILDREN"));
        }
        Map<Long, Long> historyIdVsTaskIdMap = (Map<Long, Long>) apiRequest.getTransientValue("historyIdVsTaskIdMap");
        Map<String, JSONObject> partialDataMap;
        if (apiRequest.getTransientValue("milestonePartialDataHolder") == null) {
            partialDataMap = new HashMap<>();
        } else {
            partialDataMap = (Map<String, JSONObject>) apiRequest.getTransientValue("milestonePartialDataHolder");
        }
        // The task id is the row's TASKID when present, and otherwise the id recorded for this
        // history id. Task data is cached per request under keys like task_42 in
        // milestonePartialDataHolder. The holder is registered on the request the first time a
        // task id is missing from it.
        if (rowData.get("TASKID") != null || (historyIdVsTaskIdMap !=null && historyIdVsTaskIdMap.get(historyId)!=null)) {
            Long taskId = (rowData.get("TASKID") != null) ? rowData.getLong("TASKID") : historyIdVsTaskIdMap.get(historyId);
            JSONObject taskPartialData = null;
            if (partialDataMap.get("task_" + taskId) == null) {
                partialDataMap.put("task_" + taskId, taskPartialData);
                apiRequest.setTransientValue("milestonePartialDataHolder", partialDataMap);
            } else {
                taskPartialData = partialDataMap.get("task_" + taskId);
            }
            historyJson.put("task", taskPartialData);
        }
        // The shared project history transform runs last, on the JSON that has already been
        // enriched.
        ProjectHistoryUtil.getInstance().transformHistoryJson(apiRequest.entityId, entity, historyJson, apiRequest);
        return historyJson;
    }
    @Override
    protected JSONArray getHistoryJSON(DataObject dob, String historyTable, String hisdiff, DataObject historyDiffDO, Long entityId, List<Field> partialFields) throws Exception {
        // Partial data for tasks, matched by TASKID, TaskID and TaskDetails, is collected from the
        // history data object before the base builds the history array.
        ProjectHistoryUtil.getInstance().collectPartialData(dob, "task", "TASKID", "TaskID", "TaskDetails" );
        return super.getHistoryJSON(dob, historyTable, hisdiff, historyDiffDO, entityId, partialFields);
    }
    @Override
    protected JSONObject fillFKMappingsForChildHistory(String operation, String childEntityName, Map<String, Long> entityIDMap) {
        return ProjectUtil.getInstance().fillHistoryMappingIds(operation, childEntityName, entityIDMap);
    }
    @Override
    protected void addSelectColumnsToSelectQuery(SelectQuery query,ListInfo input) throws Exception{
        super.addSelectColumnsToSelectQuery(query,input);
        List<String> neededFields = input.getRequiredFields();
        // Requesting scheduled_end_time also pulls actual_end_time and projected_end_time into the
        // query, when the caller did not already ask for them.
        if (neededFields != null && neededFields.contains("scheduled_end_time")){
            if(!neededFields.contains("actual_end_time")){
                addColumnInSelectQuery(query,EntityFields.getFieldByName(entity,"actual_end_time"));
            }
            if(!neededFields.contains("projected_end_time")){
                addColumnInSelectQuery(query,EntityFields.getFieldByName(entity,"projected_end_time"));
            }
        }
    }
        public boolean isSubReqErrorMsgNeeded() {
                return true;
            }
    @Override
    protected void addHistoryForChildOperation(Long id,Entity childEntity,String operation,String desc,EntityBeanObject childObj,DataObject childDO,Map<String, Long> entityIDMap) throws Exception{
        // A null id records nothing. Attachment history is skipped when the request is a
        // subrequest of an ADD. Otherwise it is recorded through the project handler's own method.
        // Other child entities use the base behaviour.
        if(id != null) {
            if ("attachment".equals(childEntity.getName())) {
                APIRequest apiRequest = APIContext.getAPIRequest();
                if(apiRequest.isSubRequest()){
                    EntityOperation parentOperation = ((APIRequest.SubApiRequest) apiRequest).getParentRequest().operation;
                    if (parentOperation.equals(EntityOperation.ADD)) {
                        return;
                    }
                }
                ProjectHandler handler = (ProjectHandler) Entity.getByName("project").getHandlerInstance();
                handler.addHistoryForChildOperation(id, childEntity, operation, desc, childObj, childDO, entityIDMap);
            } else {
                super.addHistoryForChildOperation(id, childEntity, operation, desc, childObj, childDO, entityIDMap);
            }
        }
    }
    /**
     * The history scope ignores navigationInfo and covers all projects in scope for the logged-in
     * user.
     */
    protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
        return ProjectPermissionUtil.getInstance().getAllProjectScopeCriteria(APIContext.getLoggedInUserId(),"ProjectHistory",true,true);
    }
    @Override
    protected void handleSortField(ListInfo input,SelectQuery query)throws Exception{
        super.handleSortField(input,query);
        // The second-level sort is added only when the caller gave a sort field or sort fields, so
        // default ordering is left alone.
        if(input.getSortField() != null || input.getSortFields() != null){
            ProjectUtil.getInstance().addSecondLevelSort(entity,query);
        }
    }
    @Override
    protected boolean includeFieldInMetainfo(Field field,InputData inputData,NavigationInfo parentInfo){
        boolean includeField=super.includeFieldInMetainfo(field,inputData,parentInfo);
        // task_completed, project and has_attachments are always dropped from metainfo. In a
        // history context with input JSON, the listed structural and computed fields are dropped
        // as well.
        List excludeFields =new ArrayList<String>(Arrays.asList("task_completed","project","has_attachments"));
        JSONObject inputJson= inputData.getInputJSON();
        if((inputJson!=null) &&("history".equals(inputData.getContextParam()))){
            excludeFields.addAll(Arrays.asList("id","created_by","created_time","actual_hours","index","projected_end_time","estimated_hours","tasks","task_dependencies","comments","task_count","attachments","images","udf_fields"));
        }
        return includeField && !excludeFields.contains(field.getName());
    }

    @Override
    protected void getDiffForHtmlField(EntityBeanObject oldBean,DataObject olddo,EntityBeanObject newBean,DataObject newdo,List<FieldDiff>diffForHistory)throws Exception{
        String oldVal;
        String newVal;
        // HTML fields are compared as strings. A changed value records an empty string as null,
        // e.g. old "" and new "<p>x</p>" record (null, "<p>x</p>"). Equal values add nothing, and
        // nothing is added when either bean is null.
        if(oldBean!=null && newBean!=null && EntityFields.hasHtmlFields(entity)) {
            List<Field> fields = EntityFields.getHtmlFields(entity);
            for (Field field : fields) {
                oldVal = oldBean.optString(field);
                newVal = newBean.optString(field);
                if(!oldVal.equals(newVal)) {
                    oldVal = oldVal.equals("") ? null : oldVal;
                    newVal = newVal.equals("") ? null : newVal;
                    diffForHistory.add(new FieldDiff(getColumnNameForHistoryDiff(field),oldVal,newVal));
                }
            }
        }
    }
    @Override
    public boolean canCopyInlineMedia(String imageUrl,String destinationReqPath,Long mediaId,Map<String, String> imgSrcVsToken,NavigationInfo mediaNavigationInfo,Long userId) throws Exception{
        // Media whose parent is a milestone or milestone_template defers to the base check.
        // Otherwise the source path is the part of imageUrl after "/api/v3" and before "/images".
        // For example, /api/v3/projects/7/images/9 gives /projects/7, and copying is allowed only
        // when the destination path contains it. An image URL without "/api/v3" would throw.
        if(mediaNavigationInfo.getParentEntity().getName().equals("milestone_template") || mediaNavigationInfo.getParentEntity().getName().equals("milestone")) {
            return super.canCopyInlineMedia(imageUrl,destinationReqPath,mediaId,imgSrcVsToken,mediaNavigationInfo,userId);
        }
        else {
            String urlPath = imageUrl.split("/images")[0];
            String sourceReqPath = urlPath.split("/api/v3")[1];
            if(destinationReqPath.contains(sourceReqPath)) {
                return super.canCopyInlineMedia(imageUrl,destinationReqPath,mediaId,imgSrcVsToken,mediaNavigationInfo,userId);
            }
            return false;
        }
    }
    @Override
    protected String transformOperationName(String operationName,DataObject historyDiffDO){
        return ProjectHistoryUtil.getInstance().transformOperationName(operationName);
    }
    @Override
    protected JSONObject getJSONForDiffRow(String fieldOrColName, Object curVal, Object prevVal) throws Exception {
        // The field or column name is upper-cased before the base builds the diff JSON.
        return super.getJSONForDiffRow(fieldOrColName.toUpperCase(),curVal,prevVal);
    }
}
