package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOperations;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Authorization and id validation for work order API entities. Denials either return false or
 * throw SDPAPIException, mostly with code 4002.
 */
public class WorkOrderHandler extends DefaultEntityHandler {

    private static Logger logger = Logger.getLogger(WorkOrderHandler.class.getName());

    /**
     * Checklist entities are checked first, before the skip-authorization and system-user bypass.
     * The other branches work out whether the generic CRUD role checks at the end still apply,
     * using authorizeCRUDOp.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {

        logger.log(Level.FINE, "Checking authorization");
        // Checklist calls always need the parent work order to pass authorizeWorkOrder. A closed
        // request blocks every non-GET call unless the user has EditClosedRequest. UPDATE with
        // ModifyRequests or DELETE with DeleteRequests is granted here; every other case falls
        // through to the general checks.
        if (apiRequest.entity.getName().contains("checklist")) {

            // The id comes from the bean if it has one; otherwise it is the entity id from the
            // URL.
            Long reqId = eob != null && eob.getId() != null ? eob.getId() : apiRequest.entityId;
            if (!WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(reqId, false)) {
                WorkOrderAPIUtil.getInstance().logWarningMessage(this, "UPDATE operation is unauthorized");
                throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
            }
            if (WorkOrderAPIUtil.getInstance().isRequestClosed(reqId) && !apiRequest.operation.equals(EntityOperation.GET) && !ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest", apiRequest.userId)) {
                return false;
            } else if (apiRequest.operation.equals(EntityOperation.UPDATE) && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests", apiRequest.userId)) {
                return true;
            } else if (ServiceDeskUtil.getInstance().isUserContainsRole("DeleteRequests", apiRequest.userId) && apiRequest.operation.equals(EntityOperation.DELETE)) {
                return true;
            }
        }

        // The policy flag or the system user skips everything below, including the base-class
        // check.
        if (apiRequest.requestPolicy.skipAuthorization || HdServiceDeskUtil.getInstance().isSystemUserInAPI()) {
            return true;
        }

        // When the base class denies, that ends it. When it allows, the same value is returned at
        // the end unless a later step throws or returns early.
        Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);

        if (!isAuthorized) {
            return false;
        }

        Pair<String, String> opTypeAndKey = getOperationTypeAndKeyForAuthorization(apiRequest, info);
        String operationType = opTypeAndKey.getLeft();
        String operationKey = opTypeAndKey.getRight();
        // The CRUD checks below switch on the original operation, while several branches test
        // apiRequest.operation instead; the two can differ.
        EntityOperation operation = info.originalEntityOperation;
        // The URL id is used only for the top-level "request" entity. If woID stays null, the
        // per-record checks in the CRUD block are skipped.
        Long woID = eob != null && eob.getId() != null ? eob.getId() : null;
        if (woID == null && apiRequest.entity.getName().equals("request") && apiRequest.entityId != null) {
            woID = apiRequest.entityId;
        }

        // Each branch sets this to false when it has already made its own decision, so the role
        // checks at the end are not applied.
        Boolean authorizeCRUDOp = true;
        // This flag is passed on to authorizeWorkOrder and validateAndGetWorkorderDO. It is true
        // only for GET and DELETE.
        Boolean checkTrashRequests = EntityOperation.GET == operation || EntityOperation.DELETE == operation;
        // Holders of any of these rule-configuration roles bypass the per-field allowed-values
        // checks below.
        ArrayList<String> ruleConfigRoles = new ArrayList<>();
        ruleConfigRoles.add("RLCConfig");
        ruleConfigRoles.add("CommonRequestConfig");
        ruleConfigRoles.add("IncidentBusinessRuleConfig");
        ruleConfigRoles.add("ServiceRequestConfig");
        ruleConfigRoles.add("ServiceLevelAgreementConfig");
        // Allowed-values lookups are open only to portal users.
        if (PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES.name().equals(operationType)) {
            if (!MDHUsers.getInstance().isPortalUser(apiRequest.userId)) {
                WorkOrderAPIUtil.getInstance().logWarningMessage(this, "operation is unauthorized");
                throw new SDPAPIException("api.validation.request.association.unauthorised", 4002);
            }
            String referingField = "";
            String parentEntityName = "";
            // Here the field name comes from the convenience parameter and parentEntityName stays
            // "". A "request" field in this case therefore always fails the parent check further
            // down.
            if (WOConvenienceOperations.QUESTION_ALLOWED_VALUES.name().equals(operationKey)) {
                referingField = apiRequest.convenienceOperationParam;
            } else {
                referingField = info.referringField.getName();
                parentEntityName = info.parentInfo != null ? info.parentInfo.getParentEntity().getName() : "";
            }
            // This is cleared before authorizeAllowedValues so that the call receives false. Only
            // the user-field case below turns it back on.
            authorizeCRUDOp = false;

            String[] ruleConfigRolesArr = ruleConfigRoles.toArray(new String[0]);
            // Site-admin technicians are checked even when they hold a rule-configuration role.
            if (!HdServiceDeskUtil.getInstance().isUserContainsRole(ruleConfigRolesArr, apiRequest.userId, false) || WorkOrderAPIUtil.getInstance().isSDSiteAdminTech()) {
                WorkOrderAuthorizationUtil.getInstance().authorizeAllowedValues(referingField, operationKey, apiRequest, woID, HdServiceDeskUtil.getInstance().getUserType(apiRequest.userId), authorizeCRUDOp);
            }
            ArrayList<String> requestAssociatedUserEntities = new ArrayList<>();
            requestAssociatedUserEntities.add("technician");
            requestAssociatedUserEntities.add("submitted_by");
            requestAssociatedUserEntities.add("on_behalf_of");
            // For user-type fields on an existing request, the parameter must parse as a long, or
            // Long.valueOf throws. That user id must also fit the navigation parent, and then the
            // CRUD checks apply again.
            if (woID != null && requestAssociatedUserEntities.contains(referingField) && apiRequest.convenienceOperationParam != null) {
                Long userID = Long.valueOf(apiRequest.convenienceOperationParam);
                APIFrameworkUtil.validateURL(apiRequest.navigationInfo, apiRequest.navigationInfo.getParentEntity(), new Long[]{userID});
                authorizeCRUDOp = true;
            }
            // Allowed values for a "request" field are served only under these association
            // parents.
            if ("request".equals(referingField) && !parentEntityName.equals("problem_request_association")
                    && !parentEntityName.equals("problem_arcrequest_association")
                    && !parentEntityName.equals("request_initiated_change")
                    && !parentEntityName.equals("request_caused_by_change")
                    && !parentEntityName.equals("project_request_association")) {
                WorkOrderAPIUtil.getInstance().logWarningMessage(this, "GET operation is unauthorized");
                throw new SDPAPIException("api.validation.request.operation.get.unauthorised", 4002);
            }

            InputData inputData = apiRequest.inputData;
            if (inputData != null && inputData.getInputJSON() != null) {
                String forParam = inputData.getInputJSON().optString("for", null);
                // Sharing context requires the ShareRequest role.
                if (forParam != null && "request_share".equals(forParam) && !ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("ShareRequest")) {
                    WorkOrderAPIUtil.getInstance().logWarningMessage(this, "User doesn't have permission for the specified context param - request_share");
                    throw new SDPAPIException("api.validation.request.association.unauthorised", 4002);
                }
            }
        } else if (PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS.name().equals(operationType)) {
            if (!MDHUsers.getInstance().isPortalUser(apiRequest.userId)) {
                WorkOrderAPIUtil.getInstance().logWarningMessage(this, "operation is unauthorized");
                throw new SDPAPIException("api.validation.request.association.unauthorised", 4002);
            }
            // Rule configurers skip both the field check and the CRUD checks.
            if (HdServiceDeskUtil.getInstance().isUserContainsRole(ruleConfigRoles.toArray(new String[0]), apiRequest.userId, false)) {
                authorizeCRUDOp = false;
            } else {
                WorkOrderAuthorizationUtil.getInstance().authorizeAllowedValuesForFields(apiRequest, woID, operation);
            }
        } else if (("convenience_operation").equals(operationType)) {
            PreDefaultEntityHandler.DefaultOperations convenienceOp = PreDefaultEntityHandler.DefaultOperations.getOperation(info.operationName);
            if (convenienceOp == PreDefaultEntityHandler.DefaultOperations.RESTORE_FROM_TRASH) {
                authorizeCRUDOp = false;
                if (!WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(woID, true)) {
                    WorkOrderAPIUtil.getInstance().logWarningMessage(this, "UPDATE operation is unauthorized");
                    throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
                }
            } else if (convenienceOp == PreDefaultEntityHandler.DefaultOperations.METAINFO) {
                authorizeCRUDOp = false;
                if (!WorkOrderAuthorizationUtil.getInstance().authorizeRequestMetaInfo(apiRequest, info)) {
                    WorkOrderAPIUtil.getInstance().logWarningMessage(this, "GET operation is unauthorized");
                    throw new SDPAPIException("api.validation.request.operation.get.unauthorised", 4002);
                }
            } else if (("move").equals(info.operationName)) {
                authorizeCRUDOp = true;
            } else if ("upload".equals(info.operationName)) {
                // An upload without a work order needs only ViewRequests. An upload with one goes
                // through the CRUD checks.
                if (woID == null) {
                    if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
                        WorkOrderAPIUtil.getInstance().logWarningMessage(this, "upload operation is unauthorized");
                        throw new SDPAPIException("sdp.common.noprivilege", 4002);
                    } else {
                        authorizeCRUDOp = false;
                    }
                } else if (woID != null) {
                    authorizeCRUDOp = true;
                }
            } else if (("associate_checklists").equals(info.operationName)) {
                authorizeCRUDOp = false;
                if (!WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(woID, false)) {
                    WorkOrderAPIUtil.getInstance().logWarningMessage(this, "UPDATE operation is unauthorized");
                    throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
                }

                // Associating checklists with a closed request needs EditClosedRequest, on top of
                // work order access.
                if (WorkOrderAPIUtil.getInstance().isRequestClosed(woID) && !ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest", apiRequest.userId)) {
                    WorkOrderAPIUtil.getInstance().logWarningMessage(this, "UPDATE operation is unauthorized");
                    throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
                }
            } else if (("get_approval_notification_content").equals(info.operationName) || ("submit_for_approval").equals(info.operationName)) {
                // A denial returns false. On success, authorizeCRUDOp stays true and the CRUD
                // checks still run.
                if (!RequestMLAUtil.getInstance().authorizeApprNotificationActions(woID)) {
                    return false;
                }
            }
        } else if ("sub_entity".equals(operationType)) {
            if ("attachments".equals(operationKey)) {
                authorizeCRUDOp = true;
            } else if ("resolution_attachments".equals(operationKey)) { // No I18N
                authorizeCRUDOp = true;
                // Resolution attachments can never be deleted through this path, whatever roles
                // the user holds.
                if (EntityOperation.DELETE.equals(apiRequest.operation)) {
                    WorkOrderAPIUtil.getInstance().logWarningMessage(this, "DELETE operation for Resolution attachment is unauthorized");
                    throw new SDPAPIException(4007);
                }
                if ("sub_entity".equals(operationType)) {
                    Entity subEntity = apiRequest.entity;
                    if ("request_note".equals(subEntity.getName())) { // No I18N
                        authorizeCRUDOp = true;
                        checkTrashRequests = apiRequest.operation == EntityOperation.GET;
                    }
                }
            }
        }
        // Media referenced from a user, technician or request template is decided only by the
        // image-access check. The CRUD block is not reached.
        if (apiRequest.operation == EntityOperation.GET && info.referringField != null && "media".equals(info.referringField.getRefEntityName()) && ("user".equals(info.referringField.getEntity().getName()) || "technician".equals(info.referringField.getEntity().getName()) || "request_template".equals(info.referringField.getEntity().getName()))) { //No I18N
            return WorkOrderAPIUtil.getInstance().checkReferEntityImageAccess(apiRequest, woID);
        }

        // The order is ADD, then list, then the per-record operations. A per-record operation with
        // no woID gets no further check here.
        if (authorizeCRUDOp) {
            logger.log(Level.INFO, "Checking authorization of user : {0} for woID : {1}", new Object[]{apiRequest.userId, woID});
            if (EntityOperation.ADD == operation) {
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests", apiRequest.userId)) {
                    WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Add operation is unauthorized");
                    throw new SDPAPIException("api.validation.request.operation.add.unauthorised", 4002);
                }
            } else if (info.isGetList) {
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", apiRequest.userId)) {
                    WorkOrderAPIUtil.getInstance().logWarningMessage(this, "GET ALL operation/alowed values operation is unauthorized");
                    throw new SDPAPIException("api.validation.request.operation.get.unauthorised", 4002);
                }
            } else if (woID != null) {
                if (EntityOperation.GET == operation) {
                    if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", apiRequest.userId)) {
                        WorkOrderAPIUtil.getInstance().logWarningMessage(this, "GET operation is unauthorized");
                        throw new SDPAPIException("api.validation.request.operation.get.unauthorised", 4002);
                    }
                    if (!WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(woID, checkTrashRequests)) {
                        WorkOrderAPIUtil.getInstance().logWarningMessage(this, "GET operation is unauthorized");
                        throw new SDPAPIException("api.validation.request.operation.get.unauthorised", 4002);
                    }
                } else if (EntityOperation.UPDATE == operation) {
                    // A null result means the work order is not accessible. The fetched object is
                    // then reused for the field-level update check.
                    DataObject personalityDO = WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(woID, checkTrashRequests);
                    if (personalityDO == null) {
                        WorkOrderAPIUtil.getInstance().logWarningMessage(this, "UPDATE operation is unauthorized");
                        throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
                    }
                    WorkOrderAuthorizationUtil.getInstance().checkAuthorizationForUpdate(eob, apiRequest, personalityDO);
                } else if (EntityOperation.DELETE == operation) {
                    if (!ServiceDeskUtil.getInstance().isUserContainsRole("DeleteRequests", apiRequest.userId)) {
                        WorkOrderAPIUtil.getInstance().logWarningMessage(this, "DELETE operation is unauthorized");
                        throw new SDPAPIException("api.validation.request.operation.delete.unauthorised", 4002);
                    }
                    if (!WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(woID, checkTrashRequests)) {
                        WorkOrderAPIUtil.getInstance().logWarningMessage(this, "DELETE operation is unauthorized");
                        throw new SDPAPIException("api.validation.request.operation.delete.unauthorised", 4002);
                    }
                }
            }
        }
        return isAuthorized;
    }

    /**
     * Delegates to the base class. An id that fails validation on its own may belong to a request
     * merged into another. In that case the call throws 4007 instead of returning false.
     */
    @Override
    public boolean isValidEntity(Long[] ids) throws Exception {
        boolean isValid = super.isValidEntity(ids);
        if (isValid) {
            return true;
        }

        // An invalid single id may belong to a request merged into another; report the parent request
        if (ids.length == 1) {
            JSONObject mergedObject = new JSONObject();
            Long parentWoId = ConversationUtil.getInstance().getParentWoId(new Long(ids[0]));
            if (parentWoId != null) {
                String message = ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.notification.request.merge", new String[]{ids[0].toString(), parentWoId.toString()});
                mergedObject.put("message", message);
                JSONObject parent_request = new JSONObject();
                parent_request.put("id", parentWoId);
                mergedObject.put("parent_request", parent_request);
                // For example, ids {12} merged into 7 give the message arguments "12" and "7", and
                // the body {"message": ..., "parent_request": {"id": 7}}.
                throw new SDPAPIException(4007, mergedObject);
            }

        }
        // Reached for several ids, or for a single id with no parent request.
        return false;
    }

}
