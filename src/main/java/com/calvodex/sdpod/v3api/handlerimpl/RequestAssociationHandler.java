/*
 * Serves the v3 API for many-to-many links between a request (work order) and another record, such
 * as a problem, project, change, purchase request or purchase order. convertToJSONArray lists
 * associations: under a change it swaps the rows for full request records fetched through the list
 * API, and elsewhere it strips the base field and checks permission on the linked record.
 * isAuthorized picks checks by parent entity, modifyCriteriaForReferEntityAllowedValues narrows
 * selectable records by site, queue and role, and appendAssociationHistory writes history after a
 * change. getBaseEntityField and getAssociatedEntityField split the relationship's fields by
 * referenced entity for the other methods.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.handler.CMPlanningHandler;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestAssociationHandler extends MtoNRelationshipHandlerImpl {
    public static String assoName=null;
    /**
     * The relationship is passed to the superclass, which keeps it as the relationship field read
     * by getBaseEntityField and getAssociatedEntityField.
     */
    public RequestAssociationHandler(ManyToManyRelationship relationship) {
        super(relationship);
    }

    @Override
    public JSONArray convertToJSONArray(APIRequest apiRequest, SelectQuery query, ManyToManyRelationship relationship, ListInfo listInfo) throws Exception {
        String parentEntityName = apiRequest.navigationInfo.getParentEntity().getName();
        JSONArray associations = super.convertToJSONArray(apiRequest, query, relationship, listInfo);
        // Under a change, and unless a caller set the skipWorkOrderDetails transient value, the
        // rows from super are replaced by full request records so that status, subject and the
        // other listed fields can be shown.
        if (parentEntityName.equals("change") && apiRequest.getTransientValue("skipWorkOrderDetails") == null) {
            // fetching workorder details for every workorder -to show status,subject etc
            boolean isArchive = (apiRequest.entity.getFieldByName("archive_request") != null);
            //wo ids list
            Long[] ids = new Long[associations.length()];
            //fetch all wo ids
            for (int i = 0; i < associations.length(); i++) {
                JSONObject association = associations.getJSONObject(i);
                // Each association row must hold a nested request or archive_request object with
                // an id; getLong throws if it is missing.
                ids[i] = association.getJSONObject(isArchive ? "archive_request" : "request").getLong("id");
            }
            //wo list / search criteria to list api
            JSONObject searchRule = new JSONObject();
            searchRule.put("field", "id");
            // The ids array and the in condition together form a single id-in-list search, so one
            // list call fetches every associated request.
            searchRule.put("value", ids);
            searchRule.put("condition", "in");
            //build workorder select columns
            String[] fields = {"id", "subject", "requester", "technician", "created_time", "group", "status", "due_by_time", "category", "priority", "level", "mode", "service_category", "site"};
            JSONArray fieldsReq = new JSONArray(fields);
            //invoke wo list
            JSONObject reqListInfo = new JSONObject();
            // row_count equals the number of associations so that all of them come back in one
            // page; for 3 associations it is 3.
            reqListInfo.put("row_count", associations.length());
            reqListInfo.put("search_criteria", searchRule);
            reqListInfo.put("fields_required", fieldsReq);
            //call list api with all wo ids
            APIRequest listRequest = SDPAPIUtil.invokeListAPICall( isArchive ? "archive_request" : "request", reqListInfo, null, apiRequest.userId, true, false);
            // The result array is read under the plural key, requests or archive_requests,
            // matching the entity chosen above.
            JSONArray requestList = listRequest.result.getResultJSON(EntityOperation.GET).getJSONArray(isArchive ? "archive_requests" : "requests");
            return requestList;
        }

        // An empty list returns here, because the steps below read element 0.
        if (associations != null && associations.length() == 0) {
            return associations;
        }

        EntityOperation operation = apiRequest.operation;

        String baseEntityName = apiRequest.navigationInfo.getParentEntity().getName();
        Field baseEntityField = getBaseEntityField(baseEntityName);
        Field associatedEntityField = getAssociatedEntityField(baseEntityName);
        // Only the first row supplies the linked record's id. For a request parent linked to
        // problem 7, baseEntityName is request, the associated field is the one referring to
        // problem, and the id is 7.
        Long associatedEntityId = associations.getJSONObject(0).getJSONObject(associatedEntityField.getName()).getLong("id");
        //removing unwanted field as the same workorder as request associated while fetching as sub-resource of other request
        associations.getJSONObject(0).remove(baseEntityField.getName());
        // The base field is removed before this early return, so rows come back without it even
        // when authorization is skipped.
        if (apiRequest.requestPolicy.skipAuthorization) {
            return associations;
        }
        String entityName = apiRequest.getEntityOrRelationshipName();
        // The outcome of this call is not read; associations are returned after it either way.
        WorkOrderAuthorizationUtil.getInstance().validateEntityPermissions(entityName, associatedEntityId, operation);
        return associations;
    }

    /**
     * Returns the first field of the relationship whose referenced entity equals baseEntity, or
     * null when none does.
     */
    public Field getBaseEntityField(String baseEntity){
        for(Field field : EntityFields.getFields(relationship)){
            if(baseEntity.equals(field.getRefEntityName())){
                return field;
            }
        }
        return null;
    }

    /**
     * Returns the first field whose referenced entity differs from baseEntity. It returns null if
     * every field refers to baseEntity.
     */
    public Field getAssociatedEntityField(String baseEntity){
        for(Field field : EntityFields.getFields(relationship)){
            if(!baseEntity.equals(field.getRefEntityName())){
                return field;
            }
        }
        return null;
    }


    public void appendAssociationHistory(APIRequest apiRequest,Boolean isAssociation,DataObject entityDO) throws Exception{
        // Under a change, history is written only through CMPlanningHandler with false as the last
        // argument, and the workorder history below is skipped.
        if(apiRequest.navigationInfo.getParentEntity().getName().equals("change")){
            CMPlanningHandler.getInstance().addHistoryForAssociations(apiRequest, isAssociation, false);
            return;
        }

        Long woID = apiRequest.navigationInfo.getParentId();
        String entityName = apiRequest.entity.getName();
        Field associatedEntityField = getAssociatedEntityField(entityName);
        // The linked record's id is read from the input bean keyed by the associated field's
        // referenced entity, so the input must carry that bean.
        Long assocID = apiRequest.inputData.getCurrentBeanObject().getEntityBeanObject(associatedEntityField.getRefEntityName()).getId();
        // This local name maps each association entity to the column label used in workorder
        // history; any other entity name leaves it null and skips that history.
        String assoName = null;
        if ("request_problem_association".equals(entityName)) {
            assoName = "PROBLEMID";
        }
        else if ("request_project_association".equals(entityName)) {
            assoName = "PROJECTID";
        }
        else if ("request_initiated_change".equals(entityName)) {
            assoName = "CHANGEID";
        }
        else if ("request_caused_by_change".equals(entityName)) {
            assoName = "CAUSED_BY_CHANGE_ID";
        }
        else if ("request_pr_association".equals(entityName)) {
            assoName = "PURCHASE_REQUEST_ID";
        }
        else if ("request_po_association".equals(entityName)) {
            assoName = "PURCHASE_ORDER_ID";
        }


        if (assoName != null) {
            WorkOrderAPIUtil.getInstance().appendWorkorderAssociationHistory(assoName,woID,assocID,isAssociation);
        }
        // Change associations made from the request side also get change history, with true as the
        // last argument, after the workorder history above.
        if (entityName.equals("request_initiated_change") || entityName.equals("request_caused_by_change"))
        {
            CMPlanningHandler.getInstance().addHistoryForAssociations(apiRequest, isAssociation,true);
        }
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Field referringField, Object referEntData, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
       // The superclass criteria is the base. Each branch below ANDs its extra restriction onto
       // it, or uses the restriction alone when the base is null.
       Criteria crit =  super.modifyCriteriaForReferEntityAllowedValues(baseCrit,referEnt,referringField,referEntData,joins,apiRequest);
        // For the problem field, problem site restriction is added and the method returns here,
        // whatever the current entity is.
        if(referringField!=null && "problem".equals(referringField.getName()) ){
            Criteria siteCriteria = ProblemAndChangeUtil.getInstance().getSiteRestrictionCriteria(apiRequest.userId,"Problem");
            if(crit!=null){
                crit = crit.and(siteCriteria);
            }
            else {
                crit = siteCriteria;
            }
            return crit;
        }
        if(apiRequest.entity.getName().equals("request")) {
            Long userID = apiRequest.userId;
            List roles = ServiceDeskUtil.getInstance().getRolesForUser(userID);
            boolean groupRes = roles.contains("ViewQueueReq") || roles.contains("ViewScopedReq");
            // The request rules are skipped for SDAdmin users, when neither sites are enabled nor
            // a queue or scoped role is held, and for users without Restrict site access; only
            // users past all three get the extra criteria.
            if(roles.contains("SDAdmin") || ! (ServiceDeskUtil.getInstance().isSiteEnabled() || groupRes) || !roles.contains("Restrict site access")) {
                return crit;
            }

            Object o = null;
            Vector vec = null;
            Criteria groupCriteria = null;
            Criteria siteCriteria = null;
            // Built with comparator code 0 against null on WorkOrder.SITEID; it is reused by the
            // no-site rule and the final fallback.
            Criteria noSiteCrit = new Criteria(Column.getColumn("WorkOrder","SITEID"), (Object)null, 0);
            if(roles != null && roles.contains("ViewAssociatedSiteData") || HdServiceDeskUtil.getInstance().isUserContainsRole("ViewAssociatedSiteData", userID)) {
                vec = ServiceDeskUtil.getInstance().getUserSiteMappingCache(userID);
                // Removes the first null entry from the site vector before copying, since unboxing
                // a null Long in the loop would throw.
                vec.remove(o);
                long[] siteIds = new long[vec.size()];

                for(int i = 0; i < vec.size(); ++i) {
                    siteIds[i] = ((Long)vec.elementAt(i)).longValue();
                }

                // With no mapped sites, siteCriteria stays null, and the no-site role or the
                // fallback below supplies it.
                if(vec.size() != 0) {
                    siteCriteria = new Criteria(Column.getColumn("WorkOrder","SITEID"), siteIds, 8);
                }
            }

            // This role widens the site criteria with an OR on noSiteCrit, or uses noSiteCrit
            // alone when no site criteria exists.
            if(roles != null && roles.contains("ViewRequestsNotInAnySite") || HdServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite", userID)) {
                if(siteCriteria != null) {
                    siteCriteria = siteCriteria.or(noSiteCrit);
                } else {
                    siteCriteria = noSiteCrit;
                }
            }

            // The technician's queue ids are gathered even when neither queue role applies below.
            vec = TechAutoAssignUtil.getInstance().getQueueForTech(userID);
            long[] gIds = new long[vec.size()];

            for(int i = 0; i < vec.size(); ++i) {
                gIds[i] = ((Long)vec.elementAt(i)).longValue();
            }
            String queutable = "WorkOrder_Queue";
            String ownerTable = "WorkOrderStates";
            String queueColumn = "QUEUEID";
            String ownerColumn ="OWNERID";

            // ViewQueueReq replaces any site criteria built above. For user 12 in queues 3 and 4,
            // it becomes OWNERID equal to 12 OR QUEUEID in 3 and 4, with the queue part left out
            // when the user has no queues.
            if(roles != null && roles.contains("ViewQueueReq")) {
                groupCriteria = new Criteria(Column.getColumn(ownerTable, ownerColumn), userID, 0);
                if(gIds.length > 0) {
                    groupCriteria = groupCriteria.or(new Criteria(Column.getColumn(queutable, queueColumn), gIds, 8));
                }
                siteCriteria = groupCriteria;
            }

            // Checked after ViewQueueReq, so a user holding both roles ends with the owner-only
            // criteria.
            if(roles != null && roles.contains("ViewScopedReq")) {
                groupCriteria = new Criteria(Column.getColumn(ownerTable, ownerColumn), userID, 0);
                siteCriteria = groupCriteria;
            }

            // Reached when no role produced a criteria; it combines noSiteCrit with a second
            // SITEID condition using comparator code 1.
            if(siteCriteria == null) {
                siteCriteria = noSiteCrit.and(new Criteria(Column.getColumn("WorkOrder","SITEID"), (Object)null, 1));
            }

            if(crit!=null){
                crit = crit.and(siteCriteria);
            }
            else {
                crit = siteCriteria;
            }
        }
        return crit;
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // Skipping authorization allows every operation before any role, trash, license or
        // permission check runs.
        if(apiRequest.requestPolicy.skipAuthorization){
            return true;
        }
        // For link requests, every defined role must be held; one missing role denies access.
        if ( info.isFromLinks()) {
            if(definedRoles != null) {
                for (int i = 0; i < definedRoles.length(); i++) {
                    String role = definedRoles.getString(i);
                    if(!apiRequest.isUserInRole(role)) {
                        return false;
                    }
                }
            }
        }
        // Link requests take the parent from info.parentInfo, and direct calls take it from the
        // navigation info.
        String parentEntityName = info.isFromLinks() ? info.parentInfo.getParentEntity().getName():apiRequest.navigationInfo.getParentEntity().getName();
        if(parentEntityName.equals("request") && apiRequest.entity.getName().equals("request_problem_association")){
            Long requestID = apiRequest.navigationInfo.getParentId();
            // A request is refused if checkTrash returns false, if it is a service request, or if
            // the user lacks access to it. A null request id skips these checks.
            if (requestID != null && (!WorkOrderUtil.getInstance().checkTrash(requestID) || HdServiceDeskUtil.getInstance().isServiceRequest(requestID) || !WorkOrderUtil.getInstance().checkUserAccessPersmission(requestID))) {
                return false;
            }
            // Link requests are allowed once the request checks above pass.
            if (info.isFromLinks()) {
                return true;
            }
            if (apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.DELETE) {
                // ADD fails with error 4008 when ProblemToIncidentMapping already has a row for
                // this request, so a request holds at most one problem.
                if(apiRequest.operation == EntityOperation.ADD  && !DataAccessUtil.getInstance().get("ProblemToIncidentMapping", new Criteria(Column.getColumn("ProblemToIncidentMapping", "WORKORDERID"), requestID,0)).isEmpty()) {
                    throw new SDPAPIException("sdp.api.request.association.onlyone", new Object[]{SDResourceBundle.getI18nMsg("common.problem")}, 4008, new ArrayList());
                }
                /** associating a problem in a request is also considered as updation of the problem entity
                 so ,checking if the user has update permission to the problem
                 */
                Long probId = apiRequest.inputData.getCurrentBeanObject().getEntityBeanObject("problem").getId();
                apiRequest.entity.getName();
                // A separate UPDATE request for the problem is built so that ProblemHandler can
                // apply its own update rules. The handler registered for problem must be a
                // ProblemHandler, or the cast throws.
                InputData inputData = new InputData(Entity.getByName("problem"));
                inputData.setEntityId(probId);
                APIRequest problemApirequest = APIRequest.getInstance(inputData, apiRequest.navigationInfo, false, EntityOperation.UPDATE);
                AuthInfo problemInfo = SDPAPIUtil.getAuthInfoForCustomOperation(Entity.getByName("problem"), EntityOperation.UPDATE, apiRequest.navigationInfo, null, Boolean.FALSE);
                EntityHandler handler = (EntityHandler) Entity.getByName("problem").getHandlerInstance();
                boolean isAuthorized = ((ProblemHandler) handler).isAuthorized(problemInfo, definedRoles, null, problemApirequest);
                return isAuthorized;
            }
        }
        else if (parentEntityName.equals("change") || parentEntityName.equals("request_initiated_change")
                || parentEntityName.equals("request_caused_by_change")) {
            // Without a license for request, change-side access is denied.
            if(!SDPAPIUtil.validateLicenseForEntity("request")) {
                return false;
            }
            if(info.isFromLinks()){
                // Permissions come from the Planning stage of the change whose id is
                // apiRequest.entityId; GET needs the view flag and any other operation needs edit.
                Long stageId = ChangeAdminUtil.getInstance().getStageId("Planning");
                HashMap<String, Hashtable> perm = AccessTheChange.getInstance().getUIPermissionsWithoutStage(null, null, String.valueOf(apiRequest.entityId), stageId, apiRequest.userId);
                if((Boolean)perm.get("ACTION").get(apiRequest.operation == EntityOperation.GET ? "view" : "edit")){
                    // checkParent is set to false because the change permission was already
                    // checked, and then super's checks run.
                    info.checkParent = Boolean.FALSE;
                    return super.isAuthorized(info, definedRoles,eob,apiRequest);
                }
                return false;
            }
            else if(!info.isFromLinks() && apiRequest.operation == EntityOperation.ADD){
                Long parentId = apiRequest.navigationInfo.getParentId();
                String assoEntityName = apiRequest.entity.getName();
                Long woId = apiRequest.inputData.getCurrentBeanObject().getEntityBeanObject("request").getId();
                WorkOrderAuthorizationUtil.getInstance().validateAssociateInput(assoEntityName,assoEntityName,woId,parentId,false);
            }
            return super.isAuthorized(info, definedRoles,eob,apiRequest);
        }
        Long woID = apiRequest.navigationInfo.getParentId();
        EntityOperation operation = apiRequest.operation;
        String assoEntityName = apiRequest.entity.getName();
        // Generic path: the parent work order is validated and loaded, then its data decides
        // whether this operation on this association type is allowed.
        DataObject personalityDO = WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(woID, false);
        WorkOrderAuthorizationUtil.getInstance().authorizeRequestAssociations(operation,assoEntityName,personalityDO);
        //validate if user has permission to the entity instances that they are trying to associate with the request
        if(EntityOperation.ADD == operation || EntityOperation.DELETE == operation){
            // For ADD and DELETE, the linked record's id comes from the input bean, and the user's
            // permission on that record is checked as well.
            Field associatedEntityField = getAssociatedEntityField(apiRequest.entity.getName());
            Long assocID = apiRequest.inputData.getCurrentBeanObject().getEntityBeanObject(associatedEntityField.getRefEntityName()).getId();
            WorkOrderAuthorizationUtil.getInstance().validateEntityPermissions(assoEntityName, assocID, operation);
            if(EntityOperation.ADD == operation) {
                String validationURLName;
                // Change associations are validated under their own association name; others use
                // the referenced entity name, so request_problem_association uses problem.
                if("request_initiated_change".equals(assoEntityName) || "request_caused_by_change".equals(assoEntityName)) {
                    validationURLName = assoEntityName;
                } else {
                    validationURLName = associatedEntityField.getRefEntityName();
                }
                WorkOrderAuthorizationUtil.getInstance().validateAssociateInput(validationURLName, assoEntityName, woID, assocID, true);
            }
        }
        // Reached only when none of the calls above threw an exception, so the operation is
        // allowed.
        return true;
    }

}
