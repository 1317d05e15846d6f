/*
 * Validates, normalises and trims request beans for the v3 request API, throwing SDPAPIException
 * with a numeric code and the offending field name when input breaks a rule.
 * invokePreDBInputValidations runs the add and update checks in a fixed order, mutating the new
 * bean as it goes, while invokePreDBMaintenanceInputValidations runs a shorter set. The other
 * public methods serve list views, status dropdown criteria, requester and user lookups, and
 * attachment copying. Most methods share per-request state through the WorkOrderTransientObject
 * taken from the APIRequest in APIContext. They read source flags such as mail, PM task or import,
 * which often turn a rejection into dropping or reverting the field, and they write results such
 * as mandatory task ids, cached module field lists and template task lists for later steps. The
 * one instance comes from getInstance and is cached in a static field.
 */
package com.calvodex.servicedesk.workorder.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.SpaceUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOperations;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.RequestLifeCycleUtil;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.resources.ResourceQuestionUtil;
import com.calvodex.servicedesk.setup.util.CSIUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.DynamicColumnUtil;
import com.calvodex.servicedesk.utils.JSONUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-call state apart from two helper singletons captured at construction. Every
 * validation reads the current request from APIContext, so methods assume an APIRequest is set
 * there for the call in progress.
 */
public class WorkOrderValidationUtil {

    /**
     * Filled on the first getInstance call and reused afterwards. It may hold a subclass
     * registered with ServiceDeskUtil rather than this class.
     */
    private static WorkOrderValidationUtil woValidationUtil = null;
    private HdServiceDeskUtil hdSdUtil = null;
    private WorkOrderAPIUtil woAPIUtil = null;
    private static Logger logger = Logger.getLogger(WorkOrderValidationUtil.class.getName());

    /**
     * Looks up a replacement registered under WORKORDERVALIDATION_UTIL first and builds this class
     * only when none is returned. Together with the protected constructor, this lets a subclass
     * override hooks such as fetchUserIdFromAllowedValues and updatePropsForNewUserFromRequest.
     * Later calls return the cached object without another lookup.
     */
    public static WorkOrderValidationUtil getInstance() throws Exception {
        if (woValidationUtil == null) {
            // The returned object is discarded; only the call itself is needed before the static
            // registry lookup that follows.
            ServiceDeskUtil.getInstance();
            woValidationUtil = (WorkOrderValidationUtil) ServiceDeskUtil.getUtilClassInstance("WORKORDERVALIDATION_UTIL", null);
            if (woValidationUtil == null) {
                woValidationUtil = new WorkOrderValidationUtil();
            }
        }
        return woValidationUtil;
    }

    /**
     * Protected so that creation goes through getInstance or a subclass. Caches the two helpers
     * that most methods use.
     */
    protected WorkOrderValidationUtil() throws Exception {
        hdSdUtil = HdServiceDeskUtil.getInstance();
        woAPIUtil = WorkOrderAPIUtil.getInstance();
    }

    /**
     * Checks site, group and technician together and writes back the ids the lookups return, so
     * the bean may leave with a group or technician cleared. The outer condition lets the request
     * through when any of these holds: an update with an unchanged site, a given site, the system
     * user, a non-technician, unrestricted request access, the ViewRequestsNotInAnySite role, or a
     * mail or PM task source. oldBean may be null on add; every use of it before the null guards
     * is short-circuited by the ADD test.
     */
    public void validateAndSetSGT(EntityOperation entityOperation,WorkOrder oldBean, WorkOrder newBean) throws SDPAPIException, Exception{
        WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
        if((!(EntityOperation.ADD.equals(entityOperation))&& String.valueOf(newBean.getSiteID()).equals(String.valueOf(oldBean.getSiteID())))||
                (newBean.getSiteID() != null) || hdSdUtil.getSystemUser().equals(APIContext.getLoggedInUserId()) ||
                !hdSdUtil.isTechnicianCheck(APIContext.getLoggedInUserId()) || //requester association of site --> validated in User module
                !hdSdUtil.isRestrictedAccess("SDP_REQUEST", APIContext.getLoggedInUserId()) ||
                hdSdUtil.isUserContainsRole("ViewRequestsNotInAnySite", APIContext.getAPIRequest().userId) ||
                woTransObj.getIsFromMail()||woTransObj.getIsFromPMTask()){
            ///Technician Association Check
            if((EntityOperation.ADD.equals(entityOperation)) || (!String.valueOf(newBean.getSiteID()).equals(String.valueOf(oldBean.getSiteID())) ||
                    !String.valueOf(newBean.getGroupID()).equals(String.valueOf(oldBean.getGroupID())) || !String.valueOf(newBean.getTechnicianID()).equals(String.valueOf(oldBean.getTechnicianID())))){
                // Ids are compared through String.valueOf throughout, so two nulls count as equal
                // and a null against a value counts as a change. Only an add, or a change of site,
                // group or technician, reaches these lookups.
                Long oldSiteId = oldBean == null ? null : oldBean.getSiteID();
                Long oldGroupId = oldBean == null ? null : oldBean.getGroupID();
                Long oldTechId = oldBean == null ? null : oldBean.getTechnicianID();
                // QueueUtil checks the given group against the new site and returns its id, or
                // null when the group does not fit. A null is an error only on add or when the
                // group itself changed; for an untouched group on update nothing is thrown and the
                // group id is then written as null.
                if(newBean.getGroupID() != null){
                    JSONObject groupJson = (JSONObject) newBean.opt("group");
                    Long groupId = QueueUtil.getInstance().validateAndGetGroupIdForWorkOrderAPI(groupJson,newBean.getSiteID(),oldGroupId);
                    if(groupId == null && (EntityOperation.ADD.equals(entityOperation) || !newBean.getGroupID().equals(oldGroupId))){
                        woAPIUtil.logWarningMessage(this, "SGT validation failed. Field: Group");
                        // The assign convenience operation gets its own message key. Every other
                        // caller gets the generic SGT message; both carry the group field and the
                        // SGT_VALIDATION_FAILED code.
                        if(woTransObj.getCurrentConvenienceOperation() == WOConvenienceOperations.ASSIGN){
                            throw new SDPAPIException("api.assign.group.failure",APICodes.CodeEnum.SGT_VALIDATION_FAILED.getCode(),"group");
                        }
                        throw new SDPAPIException("sdp.api.v3.validation.sgt.invalid",APICodes.CodeEnum.SGT_VALIDATION_FAILED.getCode(),"group");
                    }
                    newBean.setGroupID(groupId);
                }
                if(newBean.getTechnicianID() != null){
                    JSONObject techJson = (JSONObject) newBean.opt("technician");
                    // The technician is checked against the site and against the group as it
                    // stands after the group step above, so a group rewritten there affects this
                    // lookup.
                    Long technicianId = HdUserAdminUtil.getInstance().validateAndGetTechIdForWorkOrderAPI(techJson,newBean.getSiteID(),newBean.getGroupID());
                    // Second chance on update: when only the technician changed, the technician is
                    // looked up again through UserAdminUtil against the site alone, ignoring the
                    // current group.
                    if(technicianId == null && EntityOperation.UPDATE.equals(entityOperation)) {
                        Boolean isGroupChanged = !String.valueOf(newBean.getGroupID()).equals(String.valueOf(oldBean.getGroupID()));
                        Boolean isTechChanged = !String.valueOf(newBean.getTechnicianID()).equals(String.valueOf(oldBean.getTechnicianID()));
                        if(!isGroupChanged && isTechChanged){
                            technicianId = UserAdminUtil.getInstance().validateAndGetTechIdForWorkOrderAPI(techJson,newBean.getSiteID());
                            if(technicianId != null){
                                newBean.setGroupID(null); // To apply the default value of group relevant to the technician
                            }
                        }
                    }
                    // Split-request flows never raise here, even with an invalid technician; the
                    // null id is stored instead. Otherwise an unchanged technician on update is
                    // tolerated in the same way as the group above.
                    if(technicianId == null && !woTransObj.getIsFromSplitRequest() && (EntityOperation.ADD.equals(entityOperation) || !newBean.getTechnicianID().equals(oldTechId))){
                        woAPIUtil.logWarningMessage(this, "SGT validation failed. Field: Technician");
                        // Pickup and assign convenience operations map to their own message keys;
                        // the pickup error carries no field name.
                        if(woTransObj.getCurrentConvenienceOperation() == WOConvenienceOperations.PICKUP){
                            throw new SDPAPIException("api.pickup.site.association.failure",APICodes.CodeEnum.SGT_VALIDATION_FAILED.getCode());
                        } else if(woTransObj.getCurrentConvenienceOperation() == WOConvenienceOperations.ASSIGN){
                            throw new SDPAPIException("api.assign.tech.failure",APICodes.CodeEnum.SGT_VALIDATION_FAILED.getCode(),"technician");
                        }
                        throw new SDPAPIException("sdp.api.v3.validation.sgt.invalid",APICodes.CodeEnum.SGT_VALIDATION_FAILED.getCode(),"technician");
                    }
                    // Stores the validated id. After a tolerated failure this id is null, which
                    // clears the technician.
                    newBean.setTechnicianID(technicianId);
                }
            }
        }
        else{
            woAPIUtil.logWarningMessage(this, "User doesn not contain ViewRequestsNotInAnySite role");
            // Reached only by a technician with restricted request access and no
            // ViewRequestsNotInAnySite role who, outside mail and PM task flows, leaves the site
            // empty on add or changes it to empty on update.
            throw new SDPAPIException(4001,"site");
        }
        // Logs the values as finally written, after any clearing done above.
        logger.log(Level.INFO, "validateAndSetSGT - Site: {0}, Group: {1}, Technician: {2}", new Object[]{newBean.getSiteID(), newBean.getGroupID(), newBean.getTechnicianID()});
    }

    /**
     * Passes no transient object, so missing fields are reported by key and are never converted to
     * display names.
     */
    public Boolean checkClosability(WorkOrder woBean, ArrayList toFill, EventType eventType) throws Exception{
        return checkClosability(woBean, toFill, eventType, null);
    }

    /**
     * Reports whether the request meets the configured closing rules and collects the failed field
     * keys in toFill. A request with a life cycle skips the rules and returns true. Fields present
     * in the template for the current operation and user type are checked for content; tasks,
     * checklists and time spent, which sit outside the template, are checked only for UPDATE
     * events. The result is false whenever toFill ends non-empty, including entries the caller put
     * there beforehand, and also when no template field set is found.
     */
    public Boolean checkClosability(WorkOrder woBean, ArrayList toFill, EventType eventType, WorkOrderTransientObject woTransObj) throws Exception{
        logger.log(Level.FINE, "Checking closability for woID : {0}", woBean.getWorkOrderID());
        if (woBean.getLifeCycleID() != null) {
            return true;
        }
        Long userID = APIContext.getAPIRequest().userId;
        // A null user or the system user is treated as a technician when choosing which template
        // layout to read.
        String userType = "Technician";
        if(userID != null && !userID.equals(hdSdUtil.getSystemUser())){
            userType = hdSdUtil.getUserType();
        }
        JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(woBean.getTemplateID(), APIContext.getAPIRequest().operation.toString(), userType);
        if(templateFields == null){
            return false;
        }
        // Each configured close-mandatory field is examined once, and its kind decides which
        // emptiness test applies.
        ArrayList closeMandatoryFields = woAPIUtil.getCloseMandatoryFields();
        Boolean canClose = false;
        Iterator closeFieldsIter = closeMandatoryFields.iterator();
        while(closeFieldsIter.hasNext()){
            String fieldName = (String)closeFieldsIter.next();
            if(templateFields.has(fieldName)){
                if(fieldName.equals("resolution")){
                    String resolution = woBean.getResolution();
                    // Resolution text counts as empty when it is null, blank, or an HTML editor
                    // body with no content as judged by isHtmlAreaEmpty.
                    if(resolution == null || "".equals(resolution.trim()) || StringUtil.getInstance().isHtmlAreaEmpty(resolution)){
                        toFill.add(fieldName);
                    }
                }
                else if(fieldName.startsWith("udf_")){
                    Object udfValue = woBean.getUDFFieldValue(fieldName);
                    boolean isDateUDFNotFilled = false;
                    // A UDF whose name contains date and whose value is an object with value 0
                    // counts as unfilled. optLong also yields 0 when value is missing, so an empty
                    // object counts as unfilled too.
                    if(fieldName.contains("date") && (udfValue instanceof JSONObject) &&(((JSONObject)udfValue).optLong("value") == 0L)){
                        isDateUDFNotFilled = true;
                    }
                    // Other UDFs are unfilled when they are null, blank as text, or an empty
                    // array, such as a multi-select with no options chosen.
                    if(isDateUDFNotFilled || udfValue == null || "".equals(udfValue.toString().trim()) || ((udfValue instanceof JSONArray) && ((JSONArray)udfValue).length() == 0)){
                        toFill.add(fieldName);
                    }
                }
                else if(fieldName.equals("description")){
                    String desc = woBean.getDescription();
                    if(desc != null){
                        // String.trim does not strip U+00A0 non-breaking spaces, so they are
                        // removed first. A description made only of such spaces then becomes empty
                        // and is reported.
                        desc = desc.replaceAll("\u00a0", "").trim();
                    }
                    // The literal is placed first in the equals test, so a null desc does not fail
                    // before the null test.
                    if("".equals(desc) || desc == null || StringUtil.getInstance().isHtmlAreaEmpty(desc)){
                        toFill.add(fieldName);
                    }
                }
                else if(woBean.getReferEntityID(fieldName)==null){
                    toFill.add(fieldName);
                }
            }
            else{
                // Rules kept outside the template fields are checked only for UPDATE events. On
                // other events they are skipped even when configured.
                if(fieldName.equals("tasks") && EventType.UPDATE.equals(eventType)){
                    ArrayList associatedTaskIds = new ArrayList();
                    if(woBean.getWorkOrderID() != null){
                        // The list passed in is afterwards stored on the transient object as the
                        // tasks that must be closed.
                        canClose = WorkOrderUtil.getInstance().checkClosureForAssociatedTasks(woBean.getWorkOrderID().toString(), associatedTaskIds);
                        if(!canClose){
                            toFill.add("tasks");
                            // Stores the ids on the per-request transient object, where code
                            // outside this method can read which tasks block closing.
                            WorkOrderTransientObject woTransientObject = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
                            woTransientObject.setMandatoryTaskIds(associatedTaskIds);
                            woAPIUtil.logInfoMessage(this, "Associated Tasks "+associatedTaskIds+" should be closed.");
                        }
                    }
                }
                else if(fieldName.equals("checklists") && EventType.UPDATE.equals(eventType)){
                    ArrayList associatedChecklistIds = new ArrayList();
                    if(woBean.getWorkOrderID() != null){
                        canClose = WorkOrderUtil.getInstance().checkClosureForAssociatedChecklists(woBean.getWorkOrderID().toString(), associatedChecklistIds);
                        if(!canClose){
                            toFill.add("checklists");
                            WorkOrderTransientObject woTransientObject = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
                            woTransientObject.setMandatoryChecklistIds(associatedChecklistIds);
                            woAPIUtil.logInfoMessage(this, "Associated Checklists "+associatedChecklistIds+" should be closed.");
                        }
                    }
                }else if(fieldName.equals("timespent") && EventType.UPDATE.equals(eventType)){
                    logger.log(Level.FINE, "Inside time spent check for woID : {0}", woBean.getWorkOrderID());
                    // Time spent is satisfied by any WorkOrderToCharge row found by a criteria on
                    // WORKORDERID with this request's id. When none is found, worklog (not
                    // timespent) is added to toFill.
                    DataObject reqChargeDO = DataAccessUtil.getInstance().get("WorkOrderToCharge", new Criteria(Column.getColumn("WorkOrderToCharge", "WORKORDERID"), woBean.getWorkOrderID(), 0));
                    if(reqChargeDO == null || reqChargeDO.isEmpty() || !reqChargeDO.containsTable("WorkOrderToCharge")){
                        toFill.add("worklog");
                    }
                }
            }
        }
        if(toFill.size() > 0){
            // Keys are swapped for display names only when the transient object asks for it. If
            // translation returns nothing, the raw keys stay.
            if(woTransObj != null && woTransObj.getReturnI18NValuesForCloseMandatory()){
                ArrayList<String> i18nedList = woAPIUtil.getI18nedListForFields(toFill, templateFields, userID);
                if(i18nedList != null && i18nedList.size() > 0){
                    // removeAll with the list itself empties it, so toFill ends up holding only
                    // the translated names.
                    toFill.removeAll(toFill);
                    toFill.addAll(i18nedList);
                }
            }
            return false;
        }
        return true;
    }
    
    /**
     * Checks the three request times only when at least one of them appears in the diff. Each
     * effective value is the new bean's value when present, otherwise the stored one, so a partial
     * update is checked against the stored remainder. A value of 0 or less counts as unset for the
     * ordering checks. Mail-sourced updates drop the offending field from the new bean instead of
     * failing.
     */
    public void validateDateTimeFields(WorkOrder woOldBean, WorkOrder woNewBean, Map<String, FieldDiff> differingValues, WorkOrderTransientObject woTrans) throws Exception{
        if(differingValues.containsKey("due_by_time") || differingValues.containsKey("first_response_due_by_time") || differingValues.containsKey("created_time")){
            //Invalid date input checks
            Long createdTime = woOldBean.getCreatedTime();
            Long dueByTime = woOldBean.getDueByTime();
            Long frDuebyTime = woOldBean.getFRDueByTime();
            if(woNewBean.getCreatedTime() != null){
                createdTime = woNewBean.getCreatedTime();
            }
            if(woNewBean.getDueByTime() != null){
                dueByTime = woNewBean.getDueByTime();
            }
            if(woNewBean.getFRDueByTime() != null){
                frDuebyTime = woNewBean.getFRDueByTime();
            }
            // Example: created 1000 and due by 900 gives 900 < 1000, so due_by_time is rejected. A
            // due by of 0 is skipped.
            if(dueByTime != null && createdTime != null && dueByTime > 0 && dueByTime < createdTime){
                woAPIUtil.logWarningMessage(this, "DueBy Date cannot be a prior date to Created Date.");
                // A null transient object is handled like a non-mail request, so it fails.
                if (woTrans == null || !woTrans.getIsFromMail()) {
                    throw new SDPAPIException(4001, "due_by_time");
                } else {
                    woNewBean.remove("due_by_time");
                }
            }
            if(frDuebyTime != null && createdTime != null && frDuebyTime > 0 && frDuebyTime < createdTime){
                woAPIUtil.logWarningMessage(this, "First Response time should be greater than Created time.");
                if (woTrans == null || !woTrans.getIsFromMail()) {
                    throw new SDPAPIException(4001, "first_response_due_by_time");
                } else {
                    woNewBean.remove("first_response_due_by_time");
                }
            }
            // Example: created 1000, first response 1500, due 1200. The previous check passes, and
            // this one finds 1500 > 1200 and rejects first_response_due_by_time.
            if(frDuebyTime != null && dueByTime != null && frDuebyTime > 0 && dueByTime > 0 && frDuebyTime > dueByTime){
                woAPIUtil.logWarningMessage(this, "First Reponse time should be less than DueBy time.");
                if (woTrans == null || !woTrans.getIsFromMail()) {
                    throw new SDPAPIException(4001, "first_response_due_by_time");
                } else {
                    woNewBean.remove("first_response_due_by_time");
                }
            }
            //Due times cannot be cleared while the associated SLA provides them
            if(woNewBean.getSLAId() != null){
                // With an SLA attached, a due time cleared to null or 0 is allowed only if the SLA
                // itself yields none. getDueByTime is asked for the SLA time from the effective
                // created time, and any result other than -1 rejects the clearing.
                if(differingValues.containsKey("due_by_time") && (woNewBean.getDueByTime() == null || woNewBean.getDueByTime().equals(0L))){
                    long dueBy = WorkOrderTimerUtil.getInstance().getDueByTime(woNewBean.getSLAId(), createdTime, woNewBean.getSiteID(),woNewBean.getWorkOrderID(),"SLA", null, woNewBean.getIsServiceRequest());
                    if(dueBy != -1){
                        woAPIUtil.logWarningMessage(this, "Due by time cannot be set to empty if SLA's due time is present");
                        throw new SDPAPIException(4001,"due_by_time");
                    }
                }
                // Same rule for the first response time, asking for the FR_SLA kind of due time.
                if(differingValues.containsKey("first_response_due_by_time") && (woNewBean.getFRDueByTime() == null || woNewBean.getFRDueByTime().equals(0L))){
                    long frDue = WorkOrderTimerUtil.getInstance().getDueByTime(woNewBean.getSLAId(), createdTime, woNewBean.getSiteID(),woNewBean.getWorkOrderID(),"FR_SLA", null, woNewBean.getIsServiceRequest());
                    if(frDue != -1){
                        woAPIUtil.logWarningMessage(this, "First Response Due by time cannot be set to empty if SLA's fr due time is present");
                        throw new SDPAPIException(4001,"first_response_due_by_time");
                    }
                }
            }
        }
    }

    /**
     * Requires update_reason from non-technician users when the RequesterFeatures
     * IS_UPDATE_REASON_MANDATORY flag is on. The system user, technicians, and the user currently
     * holding the edit (the caller is the editor and editing is not completed) are exempt. Close,
     * reopen, cancel, request-for-cancel and revoke-cancel convenience operations are exempt as
     * well.
     */
    private void validateUpdateReasonMandatory(APIRequest request, WorkOrder woOldBean, WorkOrder woNewBean) throws SDPAPIException, Exception{
        Long editorID = woOldBean.getEditorID();
        Boolean isEditingCompleted = woOldBean.getIsEditingCompleted();
        Long loggedInUserID = request.userId;
        Boolean isTech = HdServiceDeskUtil.getInstance().isTechnicianCheck(loggedInUserID);
        Boolean isSystemUser = hdSdUtil.getSystemUser().equals(loggedInUserID);
        Boolean isActiveEditor = false;
        if(editorID != null && editorID.equals(loggedInUserID) && !isEditingCompleted){
            isActiveEditor = true;
        }
        String updateReason = woNewBean.getUpdateReason();
        // The global config lookup comes last in the condition, so it is read only when the other
        // conditions already call for a reason.
        if(!isSystemUser && !isTech && !isActiveEditor && (updateReason == null || updateReason.trim().equals("")) && HdServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequesterFeatures","IS_UPDATE_REASON_MANDATORY")){
            WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(request);
            WOConvenienceOperations convenienceOperation = woTransObj.getCurrentConvenienceOperation();
            if(!(WOConvenienceOperations.CLOSE.equals(convenienceOperation)||WOConvenienceOperations.REOPEN.equals(convenienceOperation)||WOConvenienceOperations.CANCEL.equals(convenienceOperation)||WOConvenienceOperations.REQUEST_FOR_CANCEL.equals(convenienceOperation)||WOConvenienceOperations.REVOKE_CANCEL_REQUESTED.equals(convenienceOperation))){
                woAPIUtil.logWarningMessage(this, "Update Reason is mandatory input");
                throw new SDPAPIException(4012, "update_reason");
            }
        }
    }

    /**
     * Checks the template scope for the caller and whether a template change is permitted. On add,
     * a non-system user must be able to use the template unless the request comes from mail;
     * move-ticket flows skip the scope lookup. On update with a template change, requests that are
     * not service requests may switch. Service requests may switch only while pending and, for a
     * catalog target, before any level-one approval, or otherwise when WorkOrderOperationUtil
     * allows conversion to an incident. Catalog templates then need the ServiceCatalog module
     * unless the transient object skips that check.
     */
    private void validateTemplate(APIRequest request, WorkOrder woOldBean, WorkOrder woNewBean, Map<String, FieldDiff> diff) throws SDPAPIException, Exception {
        // This is the catalog status of the new template. It decides which service request rule
        // applies below and drives the module check at the end.
        Boolean isCatalogTemplate = ServiceCatalogUtil.getInstance().isCatalogTemplate(woNewBean.getTemplateID());
        Boolean isTemplateChangeAllowed = true;
        Boolean isSystemUser = ServiceDeskUtil.getInstance().getSystemUser().equals(APIContext.getLoggedInUserId());
        WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
        if (EntityOperation.ADD.equals(request.operation)) {
            if(!isSystemUser){
                Boolean isTemplateAvailableForUser = false;
                if(!(woTransObj.getForMoveTicket())){
                    isTemplateAvailableForUser = ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(woNewBean.getTemplateID());
                }else{
                    isTemplateAvailableForUser = true;
                }
                // For the default template, availability depends only on whether the default
                // template is disabled, which overrides the scope lookup above.
                if(!(woTransObj.getForMoveTicket()) && WOTemplateUtil.getInstance().getDefaultTemplateID().equals(woNewBean.getTemplateID())){
                    if(HdServiceDeskUtil.getInstance().isDefaultRequestTemplateDisabled()){
                        isTemplateAvailableForUser = false;
                    }
                    else{
                        isTemplateAvailableForUser = true;
                    }
                }
                if(!isTemplateAvailableForUser && !woTransObj.getIsFromMail())
                {
                    woAPIUtil.logWarningMessage(this,"Template not available for use");
                    throw new SDPAPIException("api.requests.templatescope.autherror",4002,"template");
                }
            }
        } else if (diff.containsKey("template")) {
            // Starts as false for service requests and true for all other requests. Only the
            // pending service request branch below can turn a service request back to allowed.
            isTemplateChangeAllowed = !woOldBean.getIsServiceRequest();
            if (woOldBean.getIsServiceRequest()
                    && HdServiceDeskUtil.getInstance().getIsPending(woOldBean.getStatusID())) {

                Long woId = woOldBean.getWorkOrderID();
                if (woId != null) {
                    if (isCatalogTemplate) {
                        // Once anyone has approved at the first level, a catalog template can no
                        // longer be swapped.
                        isTemplateChangeAllowed = !RequestMLAUtil.getInstance().hasAnyoneApprovedLevelOne(woId);
                    } else {
                        isTemplateChangeAllowed = WorkOrderOperationUtil
                                .getInstance().isSRAllowedToConvertAsIncident(woId, null);
                    }
                } else {
                    // A request with no stored id has nothing to check, so the change is allowed.
                    isTemplateChangeAllowed = true;
                }
            }
            if(!isTemplateChangeAllowed){
                woAPIUtil.logWarningMessage(this,"You cannot change the template.");
                throw new SDPAPIException(4001, "template");
            }
            // Unlike the add branch, the mail and move-ticket flags give no exemption here.
            if(!isSystemUser){
                Boolean isTemplateAvailableForUser = ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(woNewBean.getTemplateID());
                if(WOTemplateUtil.getInstance().getDefaultTemplateID().equals(woNewBean.getTemplateID())){
                    if(HdServiceDeskUtil.getInstance().isDefaultRequestTemplateDisabled())
                    {
                        isTemplateAvailableForUser = false;
                    }
                    else
                    {
                        isTemplateAvailableForUser = true;
                    }
                }
                if(!isTemplateAvailableForUser){
                    woAPIUtil.logWarningMessage(this,"User does not have permission to perform this operation under the template scope.");
                    throw new SDPAPIException(4001, "template");
                }
            }
        }
        // This check applies to add and update alike, and to system users too.
        if(isCatalogTemplate && !woTransObj.isSkipServiceModuleEnabledCheck() && !(HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")))
        {
            woAPIUtil.logWarningMessage(this,"Service template not supported in this edition");
            throw new SDPAPIException(7001, "template");
        }
    }

    /**
     * The system user is validated against the technician layout; anyone else against their
     * looked-up type. No diff is passed, so edit checks that need the diff are skipped.
     */
    public void validateTemplateFields(WorkOrder woBean, Long userId, String operationType) throws Exception {
        String userType = null;
        if(ServiceDeskUtil.getInstance().getSystemUser().equals(userId)){
            userType = "Technician";
        }else{
            userType = ServiceDeskUtil.getInstance().getUserType(userId);
        }
        validateTemplateFields(woBean, userId, operationType, userType, null);
    }

    /**
     * Same user type rule as above, but with a diff so that edit-time invalid-field checks can
     * run.
     */
    public void validateTemplateFields(WorkOrder woBean, Long userId, String operationType, Map<String, FieldDiff> diffValues) throws Exception {
        String userType = null;
        if(ServiceDeskUtil.getInstance().getSystemUser().equals(userId)){
            userType = "Technician";
        }else{
            userType = ServiceDeskUtil.getInstance().getUserType(userId);
        }
        validateTemplateFields(woBean, userId, operationType, userType, diffValues);
    }
    
    /**
     * Applies the template's field layout to the bean. Every field in the template is subject to
     * its mandatory flag, and every known field or UDF absent from it is invalid. For view, absent
     * fields are stripped; for add, user-given absent fields are rejected; for edit, changed
     * absent fields are rejected, except in bulk edits, which revert them. Invalid fields are
     * thrown before mandatory ones. Example: template subject and description, known keys subject,
     * description and priority; an add that gives priority fails on priority.
     */
    public void validateTemplateFields(WorkOrder woBean, Long userId, String operationType, String userType, Map<String, FieldDiff> diffValues) throws Exception {
        logger.log(Level.INFO, "Inside validateTemplateFields method");
        WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
        // A null operation type falls back to the type WorkOrderAPIUtil derives for the request.
        if (operationType == null) {
            operationType = woAPIUtil.getOperationType();
        }
        Boolean isBulkOperation = APIContext.getAPIRequest().isBulkOperation();
        JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(woBean.getTemplateID(), operationType, userType);
        // Starts from every template-capable key for this operation plus every request UDF name.
        // Template fields are removed from this list below, and what is left becomes the invalid
        // set.
        ArrayList<String> allDefaultFields = WorkOrderAPIUtil.getAllKeysForTemplateFields(operationType);
        Field holder = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, "udf_fields");
        Set udfFieldSet = UDFValueHandler.getDynamicFields(holder).keySet();
        allDefaultFields.addAll(udfFieldSet); // Totaldefaultfields -- all default fields & udfs
        ArrayList mandatoryList = new ArrayList();
        HashSet<String> invalidFields = new HashSet<String>();
        HashSet<String> invalidResources = new HashSet<String>();
        JSONObject udfFields = woBean.getUDFFieldSection();

        //**********COMBINED REQUESTER + TECHNICIAN CHECKS*************//
        //If a field is present in Template , then it is required
        //If a field is not present in template , then it should not be set.
        //*************************************************************//
        if ("add".equals(operationType) && "Technician".equals(hdSdUtil.getUserType(APIContext.getAPIRequest().userId))) {
            if (!woBean.has("requester") || woBean.getRequesterID() == null) {
                mandatoryList.add("requester");
            }
        }
        Iterator<String> templateFieldsKey = templateFields.keys();
        while(templateFieldsKey.hasNext()) {
            String field = templateFieldsKey.next();
            if (!"view".equals(operationType)) {// No mandatory checks for get operation
                JSONObject fieldJson = (JSONObject) templateFields.get(field);
                // addFailedMandatoryFields reads is_mandatory from this entry and, for UDFs,
                // display_type.
                addFailedMandatoryFields(field, fieldJson, woBean, mandatoryList, operationType);
            }
            allDefaultFields.remove(field); // Remove all fields present in template from total list.
        }
        invalidFields.addAll(allDefaultFields); // Remaining fields are invalid
        //Resources Separate Check
        if(!"view".equals(operationType) && woBean.isUserGivenField("resources")){ // Template check done only for create/update.
            ArrayList<String> invalidResourceAnswers = new ArrayList<>();
            validateResources(woBean, templateFields, invalidResources, invalidResourceAnswers, operationType);
            invalidResources.addAll(invalidResourceAnswers);
        }
        //**********SEPARATE REQUESTER + TECHNICIAN CHECKS*************//
        //If a field is not present in Template --> not allowed to remove or alter it through API.
        if ("view".equals(operationType)){
            // If operationtype is view -> If particular field is not present in template return field as null. Invalid Data for list view should not be thrown as exception, just ignored!
            for (String field : invalidFields) {
                // UDF values live inside the udf_fields section, so they are removed there; other
                // fields are removed from the bean itself.
                if (field.startsWith("udf_")) {
                    if(udfFields != null && udfFields != JSONObject.NULL){
                        udfFields.remove(field);
                    }
                }else{
                    woBean.remove(field);
                }
            }
        }
        else { // For Add and Edit
            ArrayList<String> invalidFieldsToBeThrown = new ArrayList();
            // Edit checks need the diff. An edit with no diff skips them and goes straight to the
            // requester and mandatory checks.
            if("edit".equals(operationType) && diffValues != null){
                if(diffValues.containsKey("resources")){ // Resources is not a field in Request , hence done seperately
                    invalidFieldsToBeThrown.addAll(invalidResources);
                }
                // On a template change, fields that the change itself emptied appear in the diff
                // with a null new value. Those fields are skipped unless the user also gave them;
                // UDFs are tested under their udf_fields path.
                boolean isTemplateChanged = diffValues.containsKey("template") ? true : false;
                // In a bulk edit of a service request, service_category is forced into the invalid
                // set, so a changed category is reverted to its old value in the loop below.
                if(isBulkOperation && woBean.getIsServiceRequest()){
                    invalidFields.add("service_category");
                }
                for(String field : invalidFields){
                    if(isTemplateChanged){
                        FieldDiff diff = diffValues.get(field);
                        String fieldName = field;
                        if(field.startsWith("udf_")){
                            fieldName = "udf_fields."+field;
                        }
                        if(diff != null && diff.getNewValue() == null && !woBean.isUserGivenField(fieldName)){
                            continue; // Value not given by user and cleared by the template change --> the old field value is removed
                        }
                    }
                    // Resolution changes appear in the diff under its parts, content and
                    // resolution_attachments, not under resolution. A bulk edit resets the content
                    // from the old value recorded under resolution in the diff and drops content
                    // from the diff. A single edit rejects content or, failing that,
                    // resolution_attachments.
                    if(field.equals("resolution")){
                        if(diffValues.containsKey("content")){
                            if(isBulkOperation){
                                FieldDiff diff = diffValues.get(field);
                                String oldValue = diff.getOldValue() == null ? null : diff.getOldValue().toString() ;
                                woBean.setResolutionContent(oldValue);
                                diffValues.remove("content");
                            }
                            else{
                                invalidFieldsToBeThrown.add("content");
                            }
                        }
                        else if (diffValues.containsKey("resolution_attachments")) {
                            invalidFieldsToBeThrown.add("resolution_attachments");
                        }
                    }else if(diffValues.containsKey(field)){
                        //Removing status from invalidfields since it can be set through API internally.
                        WOConvenienceOperations convinienceOp = woTransObj.getCurrentConvenienceOperation();
                        // Close, reopen and cancel convenience operations set the status
                        // themselves, so a status outside the template is let through for them.
                        if(convinienceOp!=null && (convinienceOp == WOConvenienceOperations.REOPEN || convinienceOp == WOConvenienceOperations.CLOSE || convinienceOp == WOConvenienceOperations.CANCEL ) && field.equals("status") ){
                            continue;
                        }
                        else if(isBulkOperation){
                            // Bulk edits do not fail on fields the template lacks. Instead the
                            // field is put back to its old value according to its type and removed
                            // from the diff, so it is no longer treated as changed.
                            FieldDiff diff = diffValues.get(field);
                            if(field.startsWith("udf_")){
                                woBean.setUDFFieldValue(field, diff.getOldValue());
                            }else{
                                // The old value of service_category is cast straight to Long. For
                                // space, a missing old value becomes an empty array, which removes
                                // any spaces.
                                if(field.equals("service_category")) {
                                    woBean.setServiceCategoryID((Long)diff.getOldValue());
                                } else if(field.equals("space")){
                                    if(diff.getOldValue() == null){
                                        woBean.setSpaces(new JSONArray()); // To remove associated spaces
                                    } else {
                                        woBean.setSpaces((JSONArray) diff.getOldValue());
                                    }
                                }else{
                                    // Other fields are restored according to their entity
                                    // definition: reference fields as an id parsed from the old
                                    // value's text, everything else as the old value's text.
                                    Field fieldObj = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, field);
                                    if(fieldObj.getRefEntity() != null){ //Long/reference field
                                        Long oldId = diff.getOldValue() == null ? null : new Long(diff.getOldValue().toString()) ;
                                        woBean.setReferEntityID(field,fieldObj.getRefEntityName(),oldId );
                                    }
                                    else {// String/integer/boolean/decimal field
                                        String oldValue = diff.getOldValue() == null ? null : diff.getOldValue().toString() ;
                                        woBean.put(field, oldValue);
                                    }
                                }
                            }
                            diffValues.remove(field);
                        }
                        else{
                            invalidFieldsToBeThrown.add(field);
                        }
                    }
                }
                // Close-on-denial updates set this flag. Further down, it suppresses mandatory
                // errors for every field except group.
                if(woTransObj.getIsFromCloseOnDenial()) {
                    woTransObj.setSkipTemplateMandatoryForListView(Boolean.TRUE);
                } 
            }
            else if("add".equals(operationType)){
                // On add, any user-given resources that fail the template check are rejected.
                if(woBean.isUserGivenField("resources")){ // Template Invalid Resources
                    invalidFieldsToBeThrown.addAll(invalidResources);
                }
                for(String field : invalidFields){
                    if("resolution".equals(field)){
                        // The add path tests nested user-given paths such as resolution.content,
                        // or udf_fields followed by the UDF name, matching how those values arrive
                        // in the body.
                        if(woBean.isUserGivenField(field+"."+"content")){
                            invalidFieldsToBeThrown.add("content");
                        }
                        else if (woBean.isUserGivenField(field+"."+"resolution_attachments")) {
                            invalidFieldsToBeThrown.add("resolution_attachments");
                        }
                    }
                    else if(field.startsWith("udf_") && woBean.isUserGivenField("udf_fields."+field)) { 
                        invalidFieldsToBeThrown.add(field);
                    }
                    else if(woBean.isUserGivenField(field)) {
                        invalidFieldsToBeThrown.add(field);
                    }
                }
            }
            // Requester restrictions are appended to the same list, so all offending fields are
            // reported in one error.
            if ("Requester".equals(userType)) {
                validateFieldsNotAllowedForRequester(woBean, operationType, diffValues, invalidFieldsToBeThrown);
            }
            // When the transient object's getIgnoreInvalidFieldsForRequester flag is set, no
            // invalid-field error is raised here, whatever the user type.
            if (invalidFieldsToBeThrown.size() > 0 && !woTransObj.getIgnoreInvalidFieldsForRequester()) { // Fields not filled via template
                woAPIUtil.logWarningMessage(this, "Invalid Fields for template : " + invalidFieldsToBeThrown.toString());
                throw new SDPAPIException(4001, invalidFieldsToBeThrown);
            }
            // Mandatory fields check.
            if (mandatoryList.size() > 0 && !woTransObj.getSkipTemplateMandatoryFieldsCheck() && (!woTransObj.getSkipTemplateMandatoryForListView()|| mandatoryList.contains("group"))) { // Failed mandatory field list
                woAPIUtil.logWarningMessage(this, "Mandatory fields not provided for template : " + mandatoryList.toString());
                woAPIUtil.logSevereMessage(this, "Mandatory Fields are not filled -"+mandatoryList);
                throw new SDPAPIException("api.validation.mandatory",4012,mandatoryList);
            }
        }
    }


    /**
     * Adds fieldName to mandatoryList when the template marks it mandatory and the bean has no
     * usable value. UDFs displayed as multi_select fail only on an empty array; any other UDF
     * fails only when its value is null, so an empty string passes. Other fields fail when the key
     * is absent, or when the value is null, JSON null, the text null, or blank. Example: a subject
     * of two spaces trims to empty and is added.
     */
    private void addFailedMandatoryFields(String fieldName, JSONObject fieldJson, WorkOrder woBean, ArrayList mandatoryList, String operationType) throws Exception {
        if(fieldJson.optBoolean("is_mandatory")) {
            if (fieldName.startsWith("udf_")) {
                Object udfValue = woBean.getUDFValue(fieldName);
                String fieldType = fieldJson.optString("display_type");
                if ("multi_select".equals(fieldType) && (udfValue instanceof JSONArray)) {
                    if (((JSONArray) udfValue).length() == 0) {
                        mandatoryList.add(fieldName);
                    }
                } else {
                    if (udfValue == null) {
                        mandatoryList.add(fieldName);
                    }
                }
            }
            else if(fieldName.equals("service_approvers") && "edit".equalsIgnoreCase(operationType)){
                //Only for add case, service_approvers is mandatory.For update, it is optional.
            }
            else if(!woBean.has(fieldName)){
                mandatoryList.add(fieldName);
            }
            else{
                if(woBean.get(fieldName) == null || JSONObject.NULL.equals(woBean.get(fieldName)) || "null".equals(woBean.optString(fieldName).trim()) || "".equals(woBean.optString(fieldName).trim())){
                    mandatoryList.add(fieldName);
                }
            }
        }
    }

    /**
     * Normalises nested objects against the bean's status. onhold_scheduler survives only for
     * pending statuses that stop the clock, and is set to null when held_by is JSON null.
     * closure_info is dropped for statuses other than Resolved and Closed, and for Resolved when
     * aging is off. A resolution with null content loses its submission details, and a
     * linked_to_request without a linked request becomes null. statusId must be set whenever
     * closure_info is present.
     */
    public void validateGroupHolders(WorkOrder woBean) throws Exception{
        Long statusId = woBean.getStatusID();
        JSONObject onholdSchedulerJson = woBean.optJSONObject("onhold_scheduler");
        if(onholdSchedulerJson != null){
            if(hdSdUtil.getIsPending(statusId) && hdSdUtil.getStatusStopClock(statusId)){
                if(onholdSchedulerJson.has("held_by") && (JSONObject.NULL.equals(onholdSchedulerJson.get("held_by")))){
                    woBean.setValue("onhold_scheduler", null);
                }
            } else{
                woBean.remove("onhold_scheduler");
            }
        }
        JSONObject closureInfoJson = woBean.optJSONObject("closure_info");
        if(closureInfoJson != null){
            // Resolved keeps closure_info only when aging is enabled, while Closed keeps it in
            // every case.
            if(statusId.equals(hdSdUtil.getStatusID("Resolved")) && !WorkOrderUtil.getInstance().isAgingEnabled()){ // Aging disabled
                woBean.remove("closure_info");
            }
            else if(!statusId.equals(hdSdUtil.getStatusID("Closed")) && !statusId.equals(hdSdUtil.getStatusID("Resolved"))){
                woBean.remove("closure_info");
            }
            // The acknowledgement parts belong to closing, so a Resolved request keeps
            // closure_info without them.
            if(!statusId.equals(hdSdUtil.getStatusID("Closed"))){
                closureInfoJson.remove("requester_ack_comments");
                closureInfoJson.remove("requester_ack_resolution");
            }
        }
        JSONObject resolutionJson = woBean.optJSONObject("resolution");
        // When content is JSON null, the three submission details are removed, so no resolution
        // metadata is left without text.
        if(resolutionJson != null && resolutionJson.has("content") && JSONObject.NULL.equals(resolutionJson.get("content"))){
            resolutionJson.remove("add_to_linked_requests");
            resolutionJson.remove("submitted_by");
            resolutionJson.remove("submitted_on");
        }
        if(woBean.has("linked_to_request") && (woBean.getLinkedRequest() == null)){
            woBean.setLinkedToRequest(null); //To replace empty objects with null field
        }
    }

    /**
     * Returns a fresh list on each call, so callers such as getFieldsNotAllowedForRequester may
     * append to it. validateFieldsForGetAll refuses these names to requesters.
     */
    public ArrayList<String> getExtraFieldsAllowedForTechnician(){
        ArrayList<String> otherFields = new ArrayList<>();
        otherFields.add("is_fcr");
        otherFields.add("assigned_time");
        otherFields.add("linked_to_request");
        otherFields.add("is_reopened");
        otherFields.add("has_linked_requests");
        otherFields.add("has_dependency");
        otherFields.add("has_draft");
        otherFields.add("has_request_caused_by_change");
        otherFields.add("has_request_initiated_change");
        otherFields.add("has_notes");
        otherFields.add("has_problem");
        otherFields.add("has_linked_requests");
        otherFields.add("has_purchase_orders");
        otherFields.add("is_shared");
        otherFields.add("onhold_scheduler");
        otherFields.add("change_to_status");
        otherFields.add("scheduled_time");
        otherFields.add("comments");
        otherFields.add("callback_url");
        otherFields.add("first_response_due_by_time");
        otherFields.add("unreplied_count");
        otherFields.add("notification_status");
        otherFields.add("is_read");
        otherFields.add("sla");
        otherFields.add("ola_due_by_time");
        return otherFields;
    }

    /**
     * Combines the technician-only fields with the due and scheduled times.
     * validateFieldsNotAllowedForRequester walks this list on each requester add or edit.
     */
    public ArrayList<String> getFieldsNotAllowedForRequester(){
        ArrayList<String> fieldsNotAllowed = getExtraFieldsAllowedForTechnician();
        fieldsNotAllowed.add("due_by_time");
        fieldsNotAllowed.add("scheduled_start_time");
        fieldsNotAllowed.add("scheduled_end_time");
        return fieldsNotAllowed;
    }

    /**
     * Appends to fieldsNotAllowed each technician-only field a requester tried to set: on add,
     * judged by user-given paths in the bean; on edit, by keys in the diff. closure_code,
     * closure_comments and add_to_linked_requests are tested only when their parent object is in
     * the bean. Nothing is thrown here; the caller raises one error for the whole list. On an edit
     * with no diff, nothing from the field list is added.
     */
    public void validateFieldsNotAllowedForRequester(WorkOrder woBean, String operationType, Map<String, FieldDiff> diffValues, ArrayList fieldsNotAllowed) throws Exception{
        logger.log(Level.INFO, "Validating not allowed fields for requester");
        JSONObject closureInfo = woBean.optJSONObject("closure_info");
        if(closureInfo != null){
            if(("add".equals(operationType) && woBean.isUserGivenField("closure_info.closure_code")) ||
                    ("edit".equals(operationType) && diffValues != null && diffValues.containsKey("closure_code"))){
                fieldsNotAllowed.add("closure_code");
            }
            if(("add".equals(operationType) && woBean.isUserGivenField("closure_info.closure_comments")) ||
                    ("edit".equals(operationType) && diffValues != null && diffValues.containsKey("closure_comments"))){
                fieldsNotAllowed.add("closure_comments");
            }
        }
        JSONObject resolution = woBean.optJSONObject("resolution");
        if(resolution != null && ((("add".equals(operationType) && woBean.isUserGivenField("resolution.add_to_linked_requests")) ||
                ("edit".equals(operationType) && diffValues != null && diffValues.containsKey("add_to_linked_requests"))))){
            fieldsNotAllowed.add("add_to_linked_requests");
        }
        for(String field : getFieldsNotAllowedForRequester()){
            if("add".equals(operationType)){
                String fieldName = field;
                // On add, the onhold_scheduler object itself is not rejected, but its
                // change_to_status, scheduled_time and comments are, tested under their
                // onhold_scheduler path. Example: a requester adding with
                // onhold_scheduler.comments set gets comments reported.
                if("onhold_scheduler".equals(field)){
                    continue;
                } else if("change_to_status".equals(field) || "scheduled_time".equals(field) || "comments".equals(field)){
                    fieldName = "onhold_scheduler."+field;
                }
                if(woBean.isUserGivenField(fieldName)){
                    fieldsNotAllowed.add(field);
                }
            }
            else if("edit".equals(operationType)){
                if(diffValues != null && diffValues.containsKey(field)){
                    fieldsNotAllowed.add(field);
                }
            }
        }
    }
    
    /**
     * Strips fields that the caller's modules or roles do not allow, then drops a linked request
     * that fails the trash check. The has_problem condition reads as (not system user and no
     * ViewProblems role) or service request. Purchase flags are removed from every request that is
     * not a service request.
     */
    public void removeFieldsBasedOnModule(WorkOrder woBean) throws Exception{
        for (String field : getInvalidFieldsBasedOnModule()) {
            woBean.remove(field);
        }
        if(!(hdSdUtil.isSystemUserInAPI()) && !(hdSdUtil.isUserContainsRole("ViewProblems", APIContext.getAPIRequest().userId)) || woBean.getIsServiceRequest()){
            woBean.remove("has_problem");
        }
        if(!woBean.getIsServiceRequest()){
            woBean.remove("has_purchase_orders");
            woBean.remove("has_purchase_requests");
        }
        removeTrashedLinkedToRequest(woBean);
    }
    
    public void removeTrashedLinkedToRequest(WorkOrder woBean) throws Exception{
        // When linked_to_request holds an object, its parent id is passed to checkTrash, and a
        // false answer clears the link to null.
        if(woBean.has("linked_to_request") && woBean.getLinkedRequest() != null){
            JSONObject linkReqJSON = woBean.getLinkedRequest();
            Long parentWoId = linkReqJSON.getLong("id");
            if(!(WorkOrderUtil.getInstance().checkTrash(parentWoId))){
                woBean.setLinkedToRequest(null);
            }
        }
    }
    
    /**
     * Lists fields that are hidden because a module is off or, for non-system users, because a
     * view role is missing. The list is computed once per API request and cached on the transient
     * object, so later calls return the same list object and callers must not change it. Without a
     * transient object, the list is rebuilt on every call. Example: with Assets disabled, the list
     * gains assets, deleted_assets and primary_asset.
     */
    public ArrayList<String> getInvalidFieldsBasedOnModule() throws Exception{
        WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
        if(transObj != null){
            ArrayList<String> invalidFields = transObj.getInvalidFieldsBasedOnModule();
            if(invalidFields != null){
                return invalidFields;
            }
        }
        ArrayList<String> invalidFields = new ArrayList<>();
        boolean isSystemUser = hdSdUtil.isSystemUserInAPI();
        if(!(hdSdUtil.isModuleEnabled("ServiceCatalog"))){
            invalidFields.add("editor");
            invalidFields.add("is_editing_completed");
            invalidFields.add("resources");
            invalidFields.add("service_approvers");
        }
        if(!hdSdUtil.isModuleEnabled("Assets")){
            invalidFields.add("assets");
            invalidFields.add("deleted_assets");
            invalidFields.add("primary_asset");
        }
        if(!hdSdUtil.isModuleEnabled("ProblemModule")){
            invalidFields.add("has_problem");
        }
        if(!hdSdUtil.isModuleEnabled("ChangeModule") || (!isSystemUser && !(hdSdUtil.isUserContainsRole("ViewChanges", APIContext.getAPIRequest().userId)))){
            invalidFields.add("has_request_caused_by_change");
            invalidFields.add("has_request_initiated_change");
        }
        if(!(ServiceDeskUtil.getInstance().isModuleEnabled("Projects")) || (!isSystemUser && !(ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()))){
            invalidFields.add("has_project");
        }
        if(!hdSdUtil.isModuleEnabled("Purchase") || (!isSystemUser && !(hdSdUtil.isUserContainsRole("ViewPR", APIContext.getAPIRequest().userId)))){
            invalidFields.add("has_purchase_requests");
        }
        if(!hdSdUtil.isModuleEnabled("Purchase") || (!isSystemUser && !(hdSdUtil.isUserContainsRole("ViewPurchaseOrder", APIContext.getAPIRequest().userId)))){
            invalidFields.add("has_purchase_orders");
        }
        // Lifecycle and is_shared are gated on their modules only under an SCP license; under
        // other licenses these two are never added here.
        if(ServiceDeskUtil.isSCPLicense()){
            if(!hdSdUtil.isModuleEnabled("AutomationBundle")) {
                invalidFields.add("lifecycle");
            }
            if(!hdSdUtil.isModuleEnabled("RequestSharing")){
                invalidFields.add("is_shared");
            }
        }
        if(!hdSdUtil.isModuleEnabled("Space")) {
            invalidFields.add("space");
        }
        if(transObj != null){
            transObj.setInvalidFieldsBasedOnModule(invalidFields);
        }
        return invalidFields;
    }
    
    public void removeFieldsBasedOnSettings(WorkOrder woBean) throws Exception{
        // The config value is compared as text, so only the exact string false removes
        // on_behalf_of.
        String isOBOFieldEnabled = hdSdUtil.getGlobalConfigParamValue("RequesterFeatures", "ON_BEHALF_OF_USERFIELD").toString();
        if("false".equals(isOBOFieldEnabled)){
            woBean.remove("on_behalf_of");
        }
    }

    /**
     * Runs every pre-write check for request add and update in a fixed order, mutating woNewBean
     * along the way. Template defaults are applied before validateTemplateFields, so defaulted
     * values count towards mandatory fields. Status rules run before the priority matrix and
     * template tasks, and the resolution content check comes last. Any step may throw
     * SDPAPIException, and this method does not undo changes that earlier steps made to the bean.
     */
    public void invokePreDBInputValidations(APIRequest request, WorkOrder woOldBean, WorkOrder woNewBean, Map<String, FieldDiff> diff) throws SDPAPIException, Exception {
        logger.log(Level.INFO, "Inside invokePreDBInputValidations method");
        WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(request);
        EntityOperation operation = request.operation;
        // Runs for both add and update, before the operation-specific checks.
        validateScheduledTimeFields(request, woOldBean, woNewBean);
        if (EntityOperation.UPDATE.equals(operation)) {
            validateUpdateReasonMandatory(request, woOldBean, woNewBean);
            // Switching between a catalog and a non-catalog template without naming an SLA clears
            // the SLA reference, so the SLA chosen for the old template kind is not carried over.
            if(woNewBean.isUserGivenField("template") && !woNewBean.isUserGivenField("sla")){
                Long oldTemplateId = woOldBean.getTemplateID();
                Long newTemplateId = woNewBean.getTemplateID();
                if(!oldTemplateId.equals(newTemplateId) && ServiceCatalogUtil.getInstance().isCatalogTemplate(oldTemplateId)!=ServiceCatalogUtil.getInstance().isCatalogTemplate(newTemplateId)){
                    woNewBean.setReferEntityID("sla","sla",null);
                }
            }
            validateDateTimeFields(woOldBean, woNewBean, diff, transObj);
            if(woNewBean.isUserGivenField("template") && !woNewBean.isUserGivenField("sla")){
                Long oldTemplateId = woOldBean.getTemplateID();
                Long newTemplateId = woNewBean.getTemplateID();
                if(!oldTemplateId.equals(newTemplateId) && ServiceCatalogUtil.getInstance().isCatalogTemplate(oldTemplateId)!=ServiceCatalogUtil.getInstance().isCatalogTemplate(newTemplateId)){
                    woNewBean.setReferEntityID("sla","sla",null);
                }
            }
            // Solution links are checked against the stored status, and only on update.
            validateAssociatedSolutions(woOldBean, woNewBean);
        }
        validateUDFFields(request, woNewBean, woOldBean, diff);
        validateTemplate(request, woOldBean, woNewBean, diff);
        // Field-level role checks are delegated to WorkOrderAuthorizationUtil along with the diff.
        WorkOrderAuthorizationUtil.getInstance().validateFGARoles(request, woNewBean, diff);
        if (EntityOperation.ADD.equals(request.operation)) {
            logger.log(Level.INFO, "applyTemplateDefaultValuesInBean start");
            // PM task requests keep the values they were created with; template defaults are not
            // merged in.
            if(!transObj.getIsFromPMTask()){ // No Need to apply template values if its for PM task
                WorkOrderAPIUtil.getInstance().applyTemplateDefaultValuesInBean(woNewBean, null, woNewBean.getTemplateID(), request.entity, EntityOperation.ADD, false);
                logger.log(Level.INFO, "applyTemplateDefaultValuesInBean end");
            }
        } else if (EntityOperation.UPDATE.equals(request.operation) && !woOldBean.getTemplateID().equals(woNewBean.getTemplateID())) {
            logger.log(Level.INFO, "Template is changed for request: {0}. Old Template: {1}, New Template: {2}", new Object[]{woNewBean.getWorkOrderID(), woOldBean.getTemplateID(), woNewBean.getTemplateID()});
            WorkFlowTransientObject wfTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(request);
            Boolean isInvokedFromWorkFlow = wfTransObj.validationForFieldUpdateAction.isPresent() && wfTransObj.validationForFieldUpdateAction.get();
            WorkOrderAPIUtil.getInstance().applyTemplateDefaultValuesInBean(woNewBean, woOldBean, woNewBean.getTemplateID(), request.entity, EntityOperation.UPDATE, isInvokedFromWorkFlow);
        }
        // A service request picks up the template's price on add or on a template change. The
        // first cost entry sets both service and total cost, and validateTemplateFields may later
        // reset the total and add answer costs when resources are given.
        if(woNewBean.getIsServiceRequest() && (EntityOperation.ADD.equals(request.operation) || (EntityOperation.UPDATE.equals(request.operation) && !woOldBean.getTemplateID().equals(woNewBean.getTemplateID())))){
            ArrayList templateCostInfo = ServiceTemplateUtil.getInstance().getTemplateCostDetails(woNewBean.getTemplateID());
            if(!(templateCostInfo.isEmpty())) {
                woNewBean.setServiceCost((Double)templateCostInfo.get(0));
                woNewBean.setTotalCost((Double)templateCostInfo.get(0));
            }
        }
        // Passes a null operation type, so the type comes from WorkOrderAPIUtil.
        validateTemplateFields(woNewBean, request.userId, null, diff);   // Template Fields Validation for Technician/Requester
        WorkFlowTransientObject wfTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(request);
        Boolean isInvokedFromWorkFlow = wfTransObj.validationForFieldUpdateAction.isPresent() && wfTransObj.validationForFieldUpdateAction.get();
        // Assign-note checks are skipped when a workflow field update action drives the request.
        if(!isInvokedFromWorkFlow){
            validateSGTForNotes(request, woOldBean, woNewBean, diff);
        }
        removeFieldsBasedOnSettings(woNewBean);
        validateMaxLengthForCI(woNewBean);
        validateMaxLengthForSpace(woNewBean);
        validateEmailIDs(woNewBean);
        validateStatusRelatedFields(request, woNewBean, woOldBean,diff);
        validateAndApplyPriorityMatrix(request, woNewBean, diff, transObj);
        validateAndSetRequestTemplateTasks(woNewBean, woOldBean, request);
        if (woNewBean.getIsServiceRequest()) {
            // Approvers are validated on add or on a template change only; a plain update does not
            // recheck them.
            if ( EntityOperation.ADD.equals(operation) || !woOldBean.getTemplateID().equals(woNewBean.getTemplateID())) {
                validateServiceApprovers(woNewBean);
            }
            if(EntityOperation.UPDATE.equals(operation)){
                Long userID = request.userId;
                if(diff.containsKey("editor")){
                    // A non-technician who is the active editor may not change the editor field.
                    // getEditingStatus is unboxed here, so it must be set on the stored bean.
                    if( !hdSdUtil.isTechnicianCheck(userID) && woAPIUtil.isActiveEditor(woOldBean.getEditorID(), woOldBean.getEditingStatus().intValue(), userID)) {
                        logger.log(Level.SEVERE, "Invalid Input: User cannot update Editor field");
                        throw new SDPAPIException(4001, "editor");
                    }
                }
            }
        }
        validateResolutionField(request, woOldBean, woNewBean);
    }

    private void validateEmailIDs(WorkOrder woNewBean) throws Exception {
        // A missing or JSON-null list is treated as empty. Each entry must be non-null and pass
        // UserAPIUtil.isValidEmail, and the first bad entry fails the whole field.
        JSONArray emailIdsToNotify = !woNewBean.isNull("email_ids_to_notify") ? woNewBean.getEmailIdsToNotify() : new JSONArray();
        for (Object email : emailIdsToNotify) {
            if(email == null || !UserAPIUtil.getInstance().isValidEmail(email.toString())){
                throw new SDPAPIException(4001, "email_ids_to_notify");
            }
        }
    }

    /**
     * Runs only when getTechOverridePriority returns the text false and priority was user-given on
     * add or changed on update. With both impact and urgency present, priority must equal the
     * matrix result, compared as text so that two nulls match. Without them, any priority on add
     * or any priority change on update is refused. PM task, mail and import requests lose the
     * priority key instead of failing; a null transient object fails. Example: the matrix gives 3
     * and the user sends 4, so the request is rejected.
     */
    private void validateAndApplyPriorityMatrix(APIRequest request, WorkOrder woNewBean,
            Map<String, FieldDiff> differingValues, WorkOrderTransientObject woTrans) throws Exception {
        if(woNewBean.has("priority") && WorkOrderUtil.getInstance().getTechOverridePriority().equals("false") && ((request.operation == EntityOperation.ADD && woNewBean.isUserGivenField("priority")) || (request.operation == EntityOperation.UPDATE && differingValues.containsKey("priority")))){
            if(woNewBean.has("impact") && woNewBean.has("urgency")){
                Long priorityIDGivenByUser = woNewBean.getPriorityID();
                Long priorityFromMatrix = WorkOrderUtil.getInstance().getPriorityFromMatrix(woNewBean.getImpactID(), woNewBean.getUrgencyID());
                if(!String.valueOf(priorityIDGivenByUser).equals(String.valueOf(priorityFromMatrix))){
                    woAPIUtil.logWarningMessage(this,"Setting Priority by user is not allowed.");
                    if (woTrans == null || (!woTrans.getIsFromPMTask() && !woTrans.getIsFromMail() && !woTrans.getIsFromImportRequest())) {
                        throw new SDPAPIException(4001, "priority");
                    } else {
                        woNewBean.remove("priority");
                    }
                }
            } else if ((request.operation == EntityOperation.ADD && woNewBean.getPriorityID() != null) || request.operation == EntityOperation.UPDATE) {
                woAPIUtil.logWarningMessage(this,"Setting Priority by user is not allowed.");
                if(woTrans == null || (!woTrans.getIsFromPMTask() && !woTrans.getIsFromMail() && !woTrans.getIsFromImportRequest())){
                    throw new SDPAPIException(4001,"priority");
                }else{
                    woNewBean.remove("priority");
                }
            }
        }
    }
    
    /**
     * Validates the category, subcategory and item chain and writes back the ids the lookups
     * return. It acts only on add or when any of the three ids changed, compared as text. A
     * subcategory is checked against the category, and an item against both. An item without a
     * subcategory, or a subcategory or item without a category, is rejected when new or changed
     * and cleared otherwise. oldBean may be null on add.
     */
    public void validateAndSetCSI(EntityOperation entityOperation, WorkOrder oldBean, WorkOrder newBean) throws SDPAPIException, Exception{
        Long oldCategoryId = oldBean == null ? null : oldBean.getCategoryID();
        Long oldSubCategoryId = oldBean == null ? null : oldBean.getSubCategoryID();
        Long oldItemId = oldBean == null ? null : oldBean.getItemID();
        if ((EntityOperation.ADD.equals(entityOperation)) || !String.valueOf(oldCategoryId).equals(String.valueOf(newBean.getCategoryID()))
                || !String.valueOf(oldSubCategoryId).equals(String.valueOf(newBean.getSubCategoryID()))
                || !String.valueOf(oldItemId).equals(String.valueOf(newBean.getItemID()))) {
            if (newBean.getCategoryID() != null) {
                if (newBean.getSubCategoryID() != null) {
                    JSONObject subCatJson = (JSONObject) newBean.opt("subcategory");
                    // A null result is an error only when the subcategory is new or changed;
                    // otherwise the null is stored, which clears the subcategory.
                    Long subCategoryId = CSIUtil.getInstance().validateAndGetSubCategoryIdForAPI(subCatJson, newBean.getCategoryID(), oldSubCategoryId);
                    Long itemId = null;
                    if (subCategoryId == null && (EntityOperation.ADD.equals(entityOperation) || !newBean.getSubCategoryID().equals(oldSubCategoryId))) {
                        woAPIUtil.logWarningMessage(this, "Category SubCategory Item validation failed. Field : Subcategory");
                        throw new SDPAPIException("sdp.api.v3.validation.csi.invalid", APICodes.CodeEnum.CSI_VALIDATION_FAILED.getCode(), "subcategory");
                    }
                    newBean.setSubCategoryID(subCategoryId);
                    if(newBean.getItemID() != null){
                        JSONObject itemJson = (JSONObject) newBean.opt("item");
                        // The item is checked against the category and against the subcategory id
                        // just written back.
                        itemId = CSIUtil.getInstance().validateAndGetItemIdForAPI(itemJson, newBean.getCategoryID(), newBean.getSubCategoryID(), oldItemId);
                        if (itemId == null && (EntityOperation.ADD.equals(entityOperation) || !newBean.getItemID().equals(oldItemId))) {
                            woAPIUtil.logWarningMessage(this, "Category SubCategory Item validation failed. Field : Item");
                            throw new SDPAPIException("sdp.api.v3.validation.csi.invalid", APICodes.CodeEnum.CSI_VALIDATION_FAILED.getCode(), "item");
                        }
                        newBean.setItemID(itemId);
                    }
                }
                else { // Item is not allowed without SubCategory
                    if( (newBean.getItemID() != null) && (EntityOperation.ADD.equals(entityOperation) || !newBean.getItemID().equals(oldItemId))){
                        woAPIUtil.logWarningMessage(this, "Category SubCategory Item validation failed. Field : Item");
                        throw new SDPAPIException("sdp.api.v3.validation.csi.invalid",APICodes.CodeEnum.CSI_VALIDATION_FAILED.getCode(),"item");
                    }
                    if (newBean.getItemID() != null) {
                        newBean.setItemID(null);
                    }
                }
            }
            else{ // CSI should be removed
                if ((newBean.getSubCategoryID() != null) && (EntityOperation.ADD.equals(entityOperation) || !newBean.getSubCategoryID().equals(oldSubCategoryId))) {
                    woAPIUtil.logWarningMessage(this, "Category SubCategory Item validation failed. Field : Subcategory");
                    throw new SDPAPIException("sdp.api.v3.validation.csi.invalid", APICodes.CodeEnum.CSI_VALIDATION_FAILED.getCode(), "subcategory");
                }
                if ((newBean.getItemID() != null) &&(EntityOperation.ADD.equals(entityOperation) || !newBean.getItemID().equals(oldItemId))) {
                    woAPIUtil.logWarningMessage(this, "Category SubCategory Item validation failed. Field : Item");
                    throw new SDPAPIException("sdp.api.v3.validation.csi.invalid",APICodes.CodeEnum.CSI_VALIDATION_FAILED.getCode(),"item");
                }
                if(newBean.getSubCategoryID() != null){
                    newBean.setSubCategoryID(null);
                }
                if(newBean.getItemID() != null){
                    newBean.setItemID(null);
                }
            }
        }
        logger.log(Level.INFO, "validateAndSetCSI: Category: {0}, SubCategory: {1}, Item: {2}", new Object[]{newBean.getCategoryID(), newBean.getSubCategoryID(), newBean.getItemID()});
    }
    
    /**
     * Checks and normalises each UDF value in udf_fields according to the field's configured type;
     * on update, only UDFs present in the diff are touched. Multi-select and checkbox values
     * become size-limited arrays matched to allowed options, pick lists are matched to allowed
     * values, and dates of 0 or less become null. Text is capped at 3500 characters, number-only
     * fields must be digits, fields with a set length must match it exactly, and decimals allow 13
     * integer digits and a configured number of decimals. The first failure throws with the UDF
     * name.
     */
    public void validateUDFFields(APIRequest request, WorkOrder woNewBean, WorkOrder woOldBean, Map<String, FieldDiff> diff) throws SDPAPIException, Exception{
        logger.log(Level.FINE, "Inside validateUDFFields method");
        JSONObject udfFieldsObj = woNewBean.optJSONObject("udf_fields");
        LinkedHashMap fieldDetails = DynamicColumnUtil.getInstance().getReqAdditionalFieldDetails();
        ArrayList textCharFields = (ArrayList) fieldDetails.get("text_fields");
        ArrayList onlynumbertextFields = (ArrayList) fieldDetails.get("onlynumbertext_fields");
        ArrayList multiSelectFields = (ArrayList) fieldDetails.get("multiselect_fields");
        ArrayList decimalFields = (ArrayList) fieldDetails.get("decimal_fields");
        ArrayList pickListFields = (ArrayList) fieldDetails.get("picklist_fields");
        ArrayList checkBoxFields = (ArrayList) fieldDetails.get("checkbox_fields");
        ArrayList datefields = (ArrayList) fieldDetails.get("date_fields");
        LinkedHashMap fieldsWithlengthConfigured =(LinkedHashMap) fieldDetails.get("length_set_fields");
        // Both limits are read from global config as text and parsed, so a missing or non-numeric
        // value fails with NumberFormatException before any field is checked.
        Integer maxMSOptions = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_OPTIONS_SELECTED", "Multi_Select_Additional_Field"));
        Integer maxCheckBoxOptions = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_OPTIONS_SELECTED", "CheckBox_Additional_Field"));
        if(udfFieldsObj != null){
            HashSet keySet = new HashSet(udfFieldsObj.keySet());  // Copy of the keys, since values are replaced while iterating
            Iterator udfFieldsIter = keySet.iterator();
            while (udfFieldsIter.hasNext()) {
                String udfFieldName = (String) udfFieldsIter.next();
                // The type lists are keyed by column alias id, which is derived from the UDF's
                // field name.
                Long columnAliasId = WorkOrderAPIUtil.getInstance().getColumnAliasIdFromFieldName(udfFieldName);
                if (request.operation == EntityOperation.UPDATE && !diff.containsKey(udfFieldName)) {
                    continue;  //Checks are done only for diff values
                }
                if ((multiSelectFields != null && multiSelectFields.contains(columnAliasId)) || (checkBoxFields !=null && checkBoxFields.contains(columnAliasId))) { // If given field type is multiselect or checkbox
                    Object multiSelectUDFObject = udfFieldsObj.opt(udfFieldName);
                    JSONArray multiSelectUDFArray = new JSONArray();
                    // Accepted shapes are JSON null (no options), an array, or a string holding a
                    // JSON array. Any other shape is rejected with the field name.
                    if (multiSelectUDFObject != null) {
                        if (JSONObject.NULL.equals(multiSelectUDFObject)) {
                            multiSelectUDFArray = new JSONArray();
                        } else if (multiSelectUDFObject instanceof JSONArray) {
                            multiSelectUDFArray = (JSONArray) multiSelectUDFObject;
                        } else if (multiSelectUDFObject instanceof String) {
                            try {
                                multiSelectUDFArray = new JSONArray(multiSelectUDFObject.toString());
                            } catch (JSONException jse) {
                                woAPIUtil.logWarningMessage(this, "UDF Input for multi select  failed.. Field is not an array");
                                jse.printStackTrace();
                                throw new SDPAPIException(4001, udfFieldName);
                            }
                        } else {
                            woAPIUtil.logWarningMessage(this, "UDF Input for multi select  failed.. Field is not an array");
                            throw new SDPAPIException(4001, udfFieldName); // To handle objects.
                        }
                    }
                    // No options selected is stored as JSON null.
                    if (multiSelectUDFArray.length() == 0) {
                        udfFieldsObj.put(udfFieldName, JSONObject.NULL);
                    } else {
                        // A field in both lists uses the multi-select limit. Example: with a limit
                        // of 5, six options fail with MAX_LENGTH_EXCEEDED.
                        Integer maxOptions = multiSelectFields != null && multiSelectFields.contains(columnAliasId) ? maxMSOptions : maxCheckBoxOptions;
                        if (multiSelectUDFArray.length() > maxOptions) {
                            woAPIUtil.logWarningMessage(this, "UDF Input for multi select  failed.. Field options Length exceeds should be "+maxOptions);
                            throw new SDPAPIException("api.max.limit.exceeded", maxOptions, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), udfFieldName);
                        }
                        // The stored option values replace the input, so the saved array holds the
                        // values as the pick-list table has them.
                        JSONArray udfValue = (JSONArray) checkUDFAllowedValues(columnAliasId, udfFieldsObj.get(udfFieldName));
                        udfFieldsObj.put(udfFieldName, udfValue);
                    }
                }
                // Fields holding JSON null, including multi-selects just emptied above, skip all
                // the remaining checks.
                if (udfFieldsObj.opt(udfFieldName) != JSONObject.NULL) {
                    /** Check to avoid field length. For Numericfields length check alone is added. For check with only numbers check, the fields are validated before as they are numeric fields.**/

                    if(fieldsWithlengthConfigured!=null && fieldsWithlengthConfigured.containsKey(columnAliasId)){
                        int fieldLength= (Integer) fieldsWithlengthConfigured.get(columnAliasId);
                        // The configured length is exact, not a maximum. With length 6, 12345
                        // fails and 123456 passes; blank values skip the check.
                        if(!udfFieldsObj.optString(udfFieldName).trim().equals("") && udfFieldsObj.optString(udfFieldName).length() != fieldLength){
                            woAPIUtil.logWarningMessage(this, "UDF Input length failed.. Field Length exceeds for the field : " + udfFieldName + " Length value :" + fieldLength);
                            throw new SDPAPIException("api.request.additionalfield.numericfields.length",Integer.valueOf(fieldLength), 4001, udfFieldName);
                        }
                    }

                    if(onlynumbertextFields!=null && onlynumbertextFields.contains(columnAliasId)) { // To Handle Only Numbers
                        // The whole value must match [0-9]+, so signs, spaces and decimal points
                        // fail. Blank values are skipped.
                        if (!udfFieldsObj.optString(udfFieldName).trim().equals("") && !udfFieldsObj.optString(udfFieldName).matches("[0-9]+")) {
                            woAPIUtil.logWarningMessage(this, "UDF Input for char  failed.. This fields only contains numbers:" + udfFieldName);
                            throw new SDPAPIException("api.request.additionalfield.allowonlynumbertextfield.invalidlength", 4001 , udfFieldName);
                        }
                    }
                    if( (textCharFields != null && textCharFields.contains(columnAliasId)) ||((onlynumbertextFields!=null && onlynumbertextFields.contains(columnAliasId)))) {
                        if (udfFieldsObj.optString(udfFieldName).length()> 3500) {
                            woAPIUtil.logWarningMessage(this, "UDF Input for char  failed.. Field options Length exceeds should be less than 3500");
                            throw new SDPAPIException("api.request.additionalfield.textfield.invalidlength", 4001, udfFieldName);
                        }
                    }
                    //decimal check
                    if (decimalFields != null && decimalFields.contains(columnAliasId) ) {
                        // The integer part is taken from the number as ServiceDeskUtil formats it,
                        // while the decimal part comes from the raw text. Example:
                        // 12345678901234.5 has 14 integer digits and fails; with 2 decimals
                        // allowed, 1.234 fails on its 3 decimal digits.
                        String[] intValue = (ServiceDeskUtil.getInstance().getNumberInDecimalFormat(udfFieldsObj.optDouble(udfFieldName))).split("\\.");
                        int numOfDecPoints = ServiceDeskUtil.getInstance().getNumberOfDecimalPointsAllowed();
                        String[] decimalValue=udfFieldsObj.optString(udfFieldName).split("\\.");
                        if (intValue[0].length() > 13) {
                            woAPIUtil.logWarningMessage(this, "UDF Input for Decimal  failed.. Maximum 13 integers are allowed.");
                            throw new SDPAPIException("api.request.additionalfield.decimal.invalidlength", 4001, udfFieldName);
                        }if (decimalValue.length > 1 && decimalValue[1].length() > numOfDecPoints) {
                            ArrayList<String> params = new ArrayList<>();
                            // The first message parameter is left empty, and the second carries
                            // the allowed number of decimals.
                            params.add("");
                            params.add(String.valueOf(numOfDecPoints));
                            woAPIUtil.logWarningMessage(this, "UDF Input for Decimal  failed.. Maximum "+numOfDecPoints+" decimals are allowed.");
                            throw new SDPAPIException("udf.decimal.invalid.length",params.toArray(), 4001, udfFieldName);
                        }
                    }
                    if (pickListFields != null && pickListFields.contains(columnAliasId)) {
                        // A pick-list value is replaced by the matching stored value. A value with
                        // no match throws inside validateUDFAllowedValues.
                        String udfValue = (String) checkUDFAllowedValues(columnAliasId, udfFieldsObj.get(udfFieldName));
                        udfFieldsObj.put(udfFieldName, udfValue);
                    }// Date Field udf, if given as 0 -- sets it to null
                    if(datefields != null && datefields.contains(columnAliasId)) {
                        // Covers an object whose value is 0, negative or blank, since optLong
                        // gives 0 for text that is not a number.
                        if(udfFieldsObj.optJSONObject(udfFieldName)!=null && udfFieldsObj.optJSONObject(udfFieldName).optLong("value") <= 0) { //to handle empty object and value as object:{"value":""} ,value as String:""
                            udfFieldsObj.put(udfFieldName,JSONObject.NULL);

                        }
                    }
                }
            }
        }
    }
    
    /**
     * Masks fields that the view layout of the template does not include. Requesters see the text
     * Not-Auth, and other users see null. Only keys known as template fields are masked, and UDFs
     * are masked inside udf_fields. When no sites are configured, the site is cleared.
     */
    public void validateTemplateFieldsForGetAll(WorkOrder woBean) throws Exception{
        JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(woBean.getTemplateID(), "view", ServiceDeskUtil.getInstance().getUserType(APIContext.getAPIRequest().userId));
        String userType= HdServiceDeskUtil.getInstance().getUserType(APIContext.getAPIRequest().userId);
        ArrayList<String> templateFieldsList = WorkOrderAPIUtil.getAllKeysForTemplateFields("view");
        Iterator itr = woBean.keys();
        while(itr.hasNext()){
            String field = String.valueOf(itr.next());
            if("udf_fields".equals(field)){
                JSONObject udfFields = woBean.getUDFFieldSection();
                ArrayList<String> udfList = new ArrayList<>(udfFields.keySet());
                 for(int i = 0 ; i<udfList.size() ; i++){
                    String udfField = udfList.get(i);
                    if(!(templateFields.has(udfField))){
                        if("requester".equalsIgnoreCase(userType)) {
                            udfFields.put(udfField, "Not-Auth");
                        }else {
                            udfFields.put(udfField, JSONObject.NULL);
                        }
                    }
                 }
            }
            else{
                if(!(templateFields.has(field)) && templateFieldsList.contains(field)){
                    if("requester".equalsIgnoreCase(userType)) {
                        woBean.setValue(field, "Not-Auth");
                    }else {
                        woBean.setValue(field, null);
                    }
                }
            }
        }
        if(HdServiceDeskUtil.getInstance().getAllSite().size() == 0){
            woBean.setSiteID(null);
        }
    }
    
    /**
     * Decides whether the user in userDO may fill the given request user field for the logged-in
     * user. False means the candidate is refused, while misuse of on_behalf_of throws. Users whose
     * data holds a PortalTechnicians table are refused as on-behalf-of users, as editors chosen by
     * non-technicians, and as requesters or editors chosen by technicians when RequesterSearch is
     * RequesterOnly. For the technician field, the candidate must have that table. Department or
     * site settings narrow on-behalf-of and editor choices further.
     */
    public Boolean validateRequestUserField(DataObject userDO, Field referringField, Long loggedInUserId) throws Exception{
        Long userId = (Long)userDO.getFirstValue("AaaUser", "USER_ID");
        if(referringField.getName().equals("on_behalf_of")){ // OBO Tech/Portal user check
            if(HdServiceDeskUtil.getInstance().isTechnicianCheck(loggedInUserId)){ // Helpdesktech as OBO user check validated in onbehalfof APIhandler
                woAPIUtil.logWarningMessage(this, "On Behalf Of field is not allowed for technician");
                throw new SDPAPIException(4001, referringField.getName());
            }
            // A user cannot act on behalf of themselves.
            if(loggedInUserId.equals(userId)){
                woAPIUtil.logWarningMessage(this, "Requester should not be same as OBO user");
                throw new SDPAPIException(4001, referringField.getName());
            }
            if(userDO.containsTable("PortalTechnicians")){
                return false;
            }
            // SHOW_OBOUSERS decides whether the candidate must share the logged-in user's
            // department or site.
            String showOboUsers = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("RequesterFeatures", "SHOW_OBOUSERS").toString();
            if(!validateUserBasedOnGlobalConfig(userDO, showOboUsers, loggedInUserId)){
                return false;
            }
        }
        else if(referringField.getName().equals("editor")){
            if(!HdServiceDeskUtil.getInstance().isTechnicianCheck(loggedInUserId)){
                if(userDO.containsTable("PortalTechnicians")){
                    return false;
                }
                String showRequesters = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("RequestFeatures", "ShowRequesters").toString();
                if(!validateUserBasedOnGlobalConfig(userDO, showRequesters, loggedInUserId)){
                    return false;
                }
            }
        }
        else if(referringField.getName().equals("technician")){ //OBO scenario
            // For the technician field, the candidate must be among the portal technicians; any
            // other user is refused.
            if(!userDO.containsTable("PortalTechnicians")){
                return false;
            }
        }
        //Requester Association for Technician
        if(HdServiceDeskUtil.getInstance().isTechnicianCheck(loggedInUserId) && (referringField.getName().equals("requester")||referringField.getName().equals("editor"))){
             String showRequesters = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("RequesterFeatures", "RequesterSearch");
             if(showRequesters!=null && "RequesterOnly".equals(showRequesters) && userDO.containsTable("PortalTechnicians")){
                 // The one exception: a technician may pick themselves as requester.
                 if(!(referringField.getName().equals("requester") && loggedInUserId.equals(userId))){ // Technician can be own requester
                      return false;
                 }
             }
        }
        
        return true;
    }
    
    /**
     * Returns false when the candidate and the logged-in user differ on department (for
     * Department) or on site (for Site). Both null counts as a match and one null as a mismatch;
     * any other setting passes. The candidate's site comes from its DepartmentDefinition row, and
     * the logged-in side from getRequesterSite. Example: with Department, depts 10 and 10 pass,
     * while 10 and null fail.
     */
    private Boolean validateUserBasedOnGlobalConfig(DataObject userDO, String configuration, Long loggedInUserId) throws Exception{
        if("Department".equalsIgnoreCase(configuration)){
            Long loggedInUserDeptId = ServiceDeskUtil.getInstance().getUserDeptID(loggedInUserId);
            Long userDeptId = null;
            if(userDO.containsTable("DepartmentDefinition")) {
                userDeptId = (Long) userDO.getFirstValue("DepartmentDefinition", "DEPTID");
            }
            if((loggedInUserDeptId != null && userDeptId != null) && (!userDeptId.equals(loggedInUserDeptId))){
                return false;
            }
            if((loggedInUserDeptId == null && userDeptId != null) || (loggedInUserDeptId != null && userDeptId == null)){
                return false;
            }
        }
        else if("Site".equalsIgnoreCase(configuration)){
            Long loggedInUserSiteId = ServiceDeskUtil.getInstance().getRequesterSite(loggedInUserId);
            Long userSiteId = null;
            if(userDO.containsTable("DepartmentDefinition")) {
                userSiteId = (Long) userDO.getFirstValue("DepartmentDefinition", "SITEID");
            }
            if((loggedInUserSiteId != null && userSiteId != null) && (!userSiteId.equals(loggedInUserSiteId))){
                return false;
            }
            if((loggedInUserSiteId == null && userSiteId != null) || (loggedInUserSiteId != null && userSiteId == null)){
                return false;
            }
        }
        return true;
    }
    
    private void validateMaxLengthForCI(WorkOrder newBean) throws SDPAPIException, Exception{
        JSONArray assets = newBean.getAssets();
        // removeDuplicatesFromArray runs on the same array before its length is compared with
        // getMaxNumberOfCIsPerRequest. A count above the limit throws MAX_LENGTH_EXCEEDED on
        // assets.
        woAPIUtil.removeDuplicatesFromArray(assets);
        int maxValues = WorkOrderToCIUtil.getInstance().getMaxNumberOfCIsPerRequest();
        if(assets != null && assets.length() > maxValues) { 
            woAPIUtil.logWarningMessage(this,"Max length :"+maxValues+" for CI exceeded.");
            throw new SDPAPIException("api.max.limit.exceeded", Integer.valueOf(maxValues), APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), "assets");
        }
    }

    private void validateMaxLengthForSpace(WorkOrder newBean) throws SDPAPIException, Exception{
        // Same rule for spaces, with the limit taken from SpaceUtil.
        JSONArray spaces = newBean.getSpaces();
        woAPIUtil.removeDuplicatesFromArray(spaces);
        int maxValues = SpaceUtil.getMaxNumberOfSpacesPerRequest();
        if(spaces != null && spaces.length() > maxValues) {
            woAPIUtil.logWarningMessage(this,"Max length :"+maxValues+" for Space exceeded.");
            throw new SDPAPIException("api.max.limit.exceeded", Integer.valueOf(maxValues), APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), "space");
        }
    }
    
    /**
     * Validates each org role and each approver user in service_approvers and records the resolved
     * ids on the transient object for later steps. The first invalid entry throws with org_roles
     * or users, and ids recorded before that failure remain on the transient object.
     */
    private void validateServiceApprovers(WorkOrder woBean) throws SDPAPIException, Exception{
        if(woBean.getServiceApprovers() != null){
            JSONObject serviceApprovers = woBean.getServiceApprovers();
            WorkOrderTransientObject woTransientObject = woAPIUtil.getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
            JSONArray orgRoles = (JSONArray) serviceApprovers.opt("org_roles");
            if (orgRoles != null && orgRoles.length() > 0){
                for (int i = 0; i < orgRoles.length(); i++){
                    JSONObject orgJson = orgRoles.getJSONObject(i);
                    Long orgRoleId = RoleUtils.getInstance().validateAndGetOrgRoleId(orgJson);
                    if (orgRoleId == null) {
                        woAPIUtil.logWarningMessage(this, "Invalid input given for service approvers. Field : org_roles");
                        throw new SDPAPIException(4001, "org_roles");
                    }
                    woTransientObject.addOrgRoleList(orgRoleId);
                }
            }
            JSONArray approvers = (JSONArray) serviceApprovers.opt("users");
            if (approvers != null && approvers.length() > 0){
                for (int i = 0; i < approvers.length(); i++){
                    JSONObject userJson = approvers.getJSONObject(i);
                    Long userId = ServiceTemplateUtil.getInstance().validateAndGetApproverIdForAPI(userJson);
                    if (userId == null) {
                        woAPIUtil.logWarningMessage(this, "Invalid input given for service approvers. Field : users");
                        throw new SDPAPIException(4001, "users");
                    }
                    woTransientObject.addApproveUserList(userId);
                }
            }
        }
    }
    
    /**
     * Checks every array value in the list-view field selection, fields_required among them, and
     * collects each field the caller may not request, then throws once with all of them. Each
     * entry is a dotted path whose first part decides most rules. Multi-select and unknown UDFs
     * are refused; closure_comments and requester_ack_comments are refused except under
     * fields_required; names outside the default and extra list fields are refused. Requesters are
     * also refused technician-only fields, closure comments and codes, and a hidden
     * approval_status outside the My_Pending_Clarification view.
     */
    public void validateFieldsForGetAll(JSONObject fieldsObj) throws Exception{
        HashSet<String> fieldsNotAllowed = new HashSet<>();
        ArrayList<String> invalidModuleBasedFields = getInvalidFieldsBasedOnModule();
        ArrayList<String> defaultListViewFields = woAPIUtil.getDefaultListViewFieldNames();
        String userType= HdServiceDeskUtil.getInstance().getUserType(APIContext.getAPIRequest().userId);
        for (Iterator<String> keys = fieldsObj.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if(fieldsObj.get(key) instanceof JSONArray){
                JSONArray fieldsList = (JSONArray) fieldsObj.get(key);
                for(int i = 0 ; i < fieldsList.length() ; i++){
                    String field = (String) fieldsList.get(i);
                    String[] groupFields = field.split("\\.");
                    if("udf_fields".equals(groupFields[0]) && groupFields.length == 2 && groupFields[1] != null && groupFields[1].startsWith("udf_")){
                        if(groupFields[1].startsWith("udf_multiselect_")){
                            fieldsNotAllowed.add(field);
                        }
                        else{
                            Field holder = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, "udf_fields");
                            Field udfField = UDFValueHandler.getDynamicField(holder,groupFields[1]);
                            if(udfField == null){
                                fieldsNotAllowed.add(field);
                            }
                        }
                    }
                    else if(!("fields_required".equals(key)) && "closure_info".equals(groupFields[0]) && groupFields.length == 2 && groupFields[1] != null && (groupFields[1].startsWith("closure_comments") || groupFields[1].startsWith("requester_ack_comments"))){
                        fieldsNotAllowed.add(field);
                    }
                    else if(!defaultListViewFields.contains(groupFields[0]) && !WorkOrderAPIUtil.getExtraFieldsSupportedForGetAll().contains(groupFields[0])){
                        fieldsNotAllowed.add(field);
                    }
                    if("requester".equalsIgnoreCase(userType)){
                        if( "approval_status".equals(groupFields[0]) && "false".equals(hdSdUtil.getShowApprovalTab()) ){
                            boolean apprStatusAllowed = false;
                            if(APIContext.getAPIRequest().inputData.listInfoObj.getFilterBy() != null){
                                JSONObject filterJson = new JSONObject(APIContext.getAPIRequest().inputData.listInfoObj.getFilterBy());
                                String viewName = filterJson.optString("name");
                                apprStatusAllowed = viewName.equals("My_Pending_Clarification");
                            }
                            if(!apprStatusAllowed){
                                // Reports approval_status itself rather than the requested path.
                                fieldsNotAllowed.add("approval_status");
                            }
                        }
                        if(getExtraFieldsAllowedForTechnician().contains(groupFields[0])){
                            fieldsNotAllowed.add(field);
                        }
                        if("closure_info".equals(groupFields[0]) && groupFields.length > 1 && groupFields[1] != null && (groupFields[1].startsWith("closure_comments") || groupFields[1].startsWith("closure_code"))){
                            fieldsNotAllowed.add(field);
                        }
                    }
                    if(invalidModuleBasedFields.contains(groupFields[0])){
                        fieldsNotAllowed.add(field);
                    }
                }
            }
        }
        if(fieldsNotAllowed.size() > 0){
            woAPIUtil.logWarningMessage(this, "Invalid fields given for GET ALL. Fields : "+fieldsNotAllowed.toString());
            throw new SDPAPIException(4001, new ArrayList<>(fieldsNotAllowed));
        }
    }
  
    /**
     * Finds the UDF's table and column from the ColumnAliases row with this id, then checks the
     * value against the allowed values: a string as a pick list, an array as a multi-select.
     * Returns null when no row is found or the value has neither shape.
     */
    public Object checkUDFAllowedValues(Long columnAliasId, Object udfValue) throws Exception {
        String returnValue = null;
        DataObject udfDO  = ServiceDeskUtil.getInstance().getUDFDO(null);
        Criteria udfCriteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), columnAliasId, 0);
        Row udfRow = udfDO.getRow("ColumnAliases", udfCriteria);
        if(udfRow != null){
            String tableName = (String) udfRow.get("TABLENAME");
            String columnName = (String) udfRow.get("COLUMNNAME");
            if(udfValue instanceof String){ //Given as picklist , but if given multi select --> handled as multi
                JSONArray value = new JSONArray().put(udfValue);
                return validateUDFAllowedValues(tableName, columnName, value, "picklist", columnAliasId);
            }
            else if(udfValue instanceof JSONArray){
                return validateUDFAllowedValues(tableName, columnName,(JSONArray) udfValue, "multiselect", columnAliasId);
            }
        }
        return returnValue;
    }
    
    /**
     * Queries the allowed, non-deleted pick-list values of the column that match the input, and
     * returns the stored values rather than the input. A pick list fails when nothing matches; a
     * multi-select fails when the number of matching rows differs from the number of inputs.
     * Example: input Red and Blue where only Red is allowed gives one row against two inputs, so
     * it fails with udf_multiselect_ plus the alias id.
     */
    private Object validateUDFAllowedValues(String tableName, String columnName, JSONArray values, String fieldType, Long columnAliasId) throws Exception{
        JSONArray validValues = new JSONArray();
        Criteria allowedValueCriteria = new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), tableName, 0);
        allowedValueCriteria = allowedValueCriteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), columnName, 0));
        allowedValueCriteria = allowedValueCriteria.and(new Criteria(new Column("UDF_PickListValues","IS_DELETED"), false , 0));
        if("multiselect".equals(fieldType)){
            ArrayList valList = new ArrayList();
            for(int i =0; i<values.length(); i++){
                valList.add(values.get(i));
            }
            allowedValueCriteria = allowedValueCriteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "VALUE"), valList.toArray(), 8, false));
        }
        else if("picklist".equals(fieldType)){
            allowedValueCriteria = allowedValueCriteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "VALUE"), (String)values.get(0), 0, false));
        }
        DataObject allowedValuesDO = ResourcesUtil.getInstance().get("UDF_PickListValues", allowedValueCriteria);
        if (allowedValuesDO != null && allowedValuesDO.containsTable("UDF_PickListValues")) {
            Iterator<Row> allowedValIterator = allowedValuesDO.getRows("UDF_PickListValues");
            while (allowedValIterator.hasNext()) {
                Row pickRow = allowedValIterator.next();
                validValues.put(pickRow.get("VALUE"));
            }
        }
        if("picklist".equals(fieldType)){
            if((validValues.length() == 0)){ //given value is not among the allowed values
                woAPIUtil.logWarningMessage(this, "Invalid input given for UDF. Fields : udf_pick_"+columnAliasId);
                throw new SDPAPIException(4001, "udf_pick_"+columnAliasId);
            }
            
            return (String)validValues.get(0);
        }else if("multiselect".equals(fieldType)){ //--- If allowed values length and udf values Length is not matched -- that given value are not valid options(allowed values)
            if(validValues.length() != values.length()){
                woAPIUtil.logWarningMessage(this, "Invalid input given for UDF. Fields : udf_multiselect_"+columnAliasId);
                throw new SDPAPIException(4001, "udf_multiselect_"+columnAliasId);
            }
            else{
                return validValues;
            }
        }
        return null;
    }

    /**
     * Checks a service request's resources against the template: each resource key and each
     * question key inside it must exist in the template, and each answer must be valid. Missing
     * keys go to invalidFields and bad answers to invalidData, both as dotted paths. First, the
     * template's base cost is set as the service and total cost, so that answer costs can be added
     * to the total. A resources key on a non-service request, or one the bean cannot read as an
     * object, is reported as resources.
     */
    private void validateResources(WorkOrder woBean, JSONObject templateFields, HashSet<String> invalidFields, ArrayList<String> invalidData, String operationType) throws Exception {
        if (woBean.getIsServiceRequest()) {
            JSONObject inputResourcesJSON = woBean.getResources();
            if (inputResourcesJSON != null) {
                ArrayList templateCostInfo = ServiceTemplateUtil.getInstance().getTemplateCostDetails(woBean.getTemplateID());
                boolean isCostEnabled = false;
                if (templateCostInfo.isEmpty() == false) {
                    woBean.setServiceCost((Double) templateCostInfo.get(0));
                    woBean.setTotalCost((Double) templateCostInfo.get(0));
                    isCostEnabled = true;
                }
                for (Iterator resItr = inputResourcesJSON.keys(); resItr.hasNext(); ) {
                    String inputResourceKey = resItr.next().toString();
                    if (templateFields.has(inputResourceKey)) {
                        JSONObject inputResource = inputResourcesJSON.optJSONObject(inputResourceKey);
                        if (!JSONObject.NULL.equals(inputResource)) {
                            JSONObject templateResource = templateFields.getJSONObject(inputResourceKey);
                            for (Iterator quesItr = inputResource.keys(); quesItr.hasNext(); ) {
                                String inputQuestionKey = (String) quesItr.next();
                                if (templateResource.has(inputQuestionKey)) {
                                    Object inputAnswer = inputResource.get(inputQuestionKey);
                                    // The question id is the number after the last underscore of
                                    // the question key; a key ending in _345 gives 345, and a
                                    // non-numeric tail throws NumberFormatException.
                                    Long questionId = Long.valueOf(inputQuestionKey.substring(inputQuestionKey.lastIndexOf("_") + 1));
                                    if (!isResourceAnswerValid(questionId, inputAnswer, inputResource, inputResourceKey, isCostEnabled, woBean)) {
                                        invalidData.add(inputResourceKey + "." + inputQuestionKey);
                                    }
                                } else {
                                    invalidFields.add(inputResourceKey + "." + inputQuestionKey);
                                }
                            }
                        } else {
                            // A resource given as JSON null or as a non-object is reported by its
                            // key, since JSONObject.NULL.equals treats a null from optJSONObject
                            // as equal.
                            invalidFields.add(inputResourceKey);
                        }
                    } else {
                        invalidFields.add(inputResourceKey);
                    }
                }
            } else if (woBean.has("resources" )) {
                invalidFields.add("resources");
            }
        } else if (woBean.has("resources" )) {
            invalidFields.add("resources");
        }
    }

    /**
     * Validates one answer and rewrites it in resourceObj under the question key built from its
     * type, with each chosen option's canonical name, id and, when cost applies, its cost. JSON
     * null is accepted except for checkbox questions; any other answer must be an object or an
     * array. Select, radio and checkbox entries must each name an option by id or, ignoring case,
     * by name, and repeats of one option are dropped. Example: option id 7 named Laptop costing
     * 50, answered by name laptop and then by id 7, keeps one entry and adds 50 to the total.
     */
    public boolean isResourceAnswerValid(Long questionId, Object inputAnswer, JSONObject resourceObj, String inputResourceKey, boolean isCostEnabled, WorkOrder woBean) throws Exception {
        JSONObject templateQuestionDetails = ServiceCatalogUtil.getInstance().getQuestionDetails(questionId);
        JSONArray answerOptions = templateQuestionDetails.getJSONArray("options");
        templateQuestionDetails.get("referenceBy").toString();
        String answerType = templateQuestionDetails.get("answerType").toString();
        String questionKey = WOTemplateUtil.getInstance().getResourceQuestionKey(answerType, questionId);
        // Cost counts only when both the template and this question enable it.
        isCostEnabled = isCostEnabled && templateQuestionDetails.getBoolean("isCostEnabled");
        HashMap<Long, JSONObject> answerOptionIdVsOptionObjMap = new HashMap<>();
        HashMap<String, JSONObject> answerOptionNameVsOptionObjMap = new HashMap<>();
        HashSet<Long> idSet = null;
        HashSet<String> nameSet = null;
        for (int i = 0; i < answerOptions.length(); i++) {
            JSONObject ansObj = answerOptions.getJSONObject(i);
            ansObj.get("name").toString().toLowerCase();
            answerOptionIdVsOptionObjMap.put(ansObj.getLong("id"), ansObj);
            answerOptionNameVsOptionObjMap.put(ansObj.getString("name").toLowerCase(), ansObj);
        }
        if (JSONObject.NULL.equals(inputAnswer)) {
            if ("checkbox".equals(answerType)) {
                return false;
            }
        } else {
            if (!((inputAnswer instanceof JSONObject) || (inputAnswer instanceof JSONArray))) {
                return false;
            } else if ("text".equals(answerType) && ((JSONObject) inputAnswer).length() == 0) {
                return false;
            } else if ("select".equals(answerType) || "radio".equals(answerType) || "checkbox".equals(answerType)) {
                JSONArray newArray = new JSONArray();
                JSONArray answerArray = new JSONArray();
                idSet = new HashSet<>();
                nameSet = new HashSet<>();
                if (inputAnswer instanceof JSONArray) {
                    answerArray = (JSONArray) inputAnswer;
                } else {
                    answerArray.put(inputAnswer);
                }
                for (int i = 0; i < answerArray.length(); i++) {
                    if ((answerArray.get(i) instanceof JSONObject) && (answerArray.getJSONObject(i).length() > 0)) {
                        JSONObject ansObj = answerArray.getJSONObject(i);
                        JSONObject option = null;
                        if (!(ansObj.has("id") || ansObj.has("name"))) {
                            return false;
                        } else {
                            // The id takes precedence; the name is consulted only when no id is
                            // given.
                            if (ansObj.has("id")) {
                                Long optionId = ansObj.getLong("id");
                                if (answerOptionIdVsOptionObjMap.containsKey(optionId)) {
                                    option = answerOptionIdVsOptionObjMap.get(optionId);
                                }
                            } else {
                                String answerValue = ansObj.optString("name").toLowerCase();
                                if (answerOptionNameVsOptionObjMap.containsKey(answerValue)) {
                                    option = answerOptionNameVsOptionObjMap.get(answerValue);
                                }
                            }
                            if (option != null) {
                                Long optionId = option.getLong("id");
                                if (!idSet.contains(optionId)) {
                                    ansObj.put("name", option.getString("name"));
                                    ansObj.put("id", option.getLong("id"));
                                    if (isCostEnabled) {
                                        Double cost = option.getDouble("cost");
                                        ansObj.put("cost", option.getDouble("cost"));
                                        woBean.setTotalCost(woBean.getTotalCost() + cost);
                                    }
                                    newArray.put(ansObj);
                                    idSet.add(optionId);
                                }
                            } else {
                                return false;
                            }
                        }
                    } else {
                        return false;
                    }
                }
                // Checkbox answers stay an array, while select and radio keep only the first
                // option.
                if (answerType.equals("checkbox")) {
                    resourceObj.put(questionKey, newArray);
                } else {
                    resourceObj.put(questionKey, newArray.get(0));
                }
            }
        }
        return true;
    }

    /**
     * Validates user-given request_template_task_ids against the tasks configured for the
     * request's template, then stores the de-duplicated ids, in input order, on the transient
     * object. On update it acts only when the list differs from the stored one and at least one of
     * them is non-empty. Ids outside the configured tasks fail, and a template with no tasks
     * accepts only an empty list. Example: input 4, 4, 9 against configured 4, 9 and 11 stores 4
     * and 9.
     */
    private void validateAndSetRequestTemplateTasks(WorkOrder woNewBean, WorkOrder woOldBean, APIRequest request) throws SDPAPIException, Exception{
        if(woNewBean.has("request_template_task_ids")){
            if(woNewBean.isUserGivenField("request_template_task_ids")){
                JSONArray requestTemplateTasks = woNewBean.getRequestTemplateTaskIds();
                if(requestTemplateTasks != null && (request.operation == EntityOperation.ADD || (request.operation == EntityOperation.UPDATE && ((woOldBean.getRequestTemplateTaskIds() != null && !woOldBean.getRequestTemplateTaskIds().isEmpty()) || (woNewBean.getRequestTemplateTaskIds() != null && !woNewBean.getRequestTemplateTaskIds().isEmpty())) && !JSONUtil.getInstance().jsonArrayEquals(requestTemplateTasks, woOldBean.getRequestTemplateTaskIds())))){
                    DataObject templateTaskDO = TemplateTaskReqUtils.getInstance().getTemplateTasks(woNewBean.getTemplateID().toString());
                    if (templateTaskDO != null && templateTaskDO.containsTable("RequestTaskTemplate")) {
                        HashSet inputTemplateTaskIdSet = new HashSet();
                        ArrayList inputTemplateTaskIdList = new ArrayList();
                        if(requestTemplateTasks.length() > 0){
                            for(int taskIndex = 0; taskIndex < requestTemplateTasks.length(); taskIndex++){
                                JSONObject taskJSON = requestTemplateTasks.getJSONObject(taskIndex);
                                Long taskID = taskJSON.getLong("id");
                                if(!inputTemplateTaskIdSet.contains(taskID)){
                                    inputTemplateTaskIdList.add(taskID);
                                    inputTemplateTaskIdSet.add(taskID);
                                }
                            }
                        }
                        HashSet templateTaskIdSetInDB = new HashSet();
                        for (Iterator<Row> templateTaskIter = templateTaskDO.getRows("RequestTaskTemplate"); templateTaskIter.hasNext(); ) {
                            Row reqTemplateTaskRow = templateTaskIter.next();
                            // Configured ids are read from the TEMPLATEID column of each
                            // RequestTaskTemplate row.
                            templateTaskIdSetInDB.add(reqTemplateTaskRow.get("TEMPLATEID"));
                        }
                        if (!templateTaskIdSetInDB.containsAll(inputTemplateTaskIdSet)) {
                            woAPIUtil.logWarningMessage(this, "Invalid value. Given tasks does not match with configured tasks for this template. Field : request_template_task_ids");
                            throw new SDPAPIException(4001, "request_template_task_ids");
                        } else {
                            woAPIUtil.getWOTransientObjFromAPIRequest(request).setTemplateTaskList(inputTemplateTaskIdList);
                        }
                    } else {
                        if(requestTemplateTasks.length() == 0){
                            return;
                        }
                        woAPIUtil.logWarningMessage(this, "Invalid key. No tasks is configured for this template. Field : request_template_task_ids");
                        throw new SDPAPIException(4001,"request_template_task_ids");
                    }
                }
            }
        }
    }

    /**
     * Checks only solutions not yet linked to the request: they may be added only while the status
     * is pending, and they must be approved. A PROBLEM_INCIDENT_COPY_SOLUTION internal operation
     * skips both checks. A null or empty list does nothing.
     */
    public void validateSolutionIds(JSONArray solutionIds, DataObject associatedSolutionsDO, Long statusId) throws Exception{
        if(solutionIds == null || solutionIds.length() == 0){
            return;
        }
        // To get already associated solutions
        Set alreadyAssociatedSolutions = new HashSet();
        if (associatedSolutionsDO != null && associatedSolutionsDO.containsTable("SolutionToRequest")) {
            for (Iterator<Row> solutionsIter = associatedSolutionsDO.getRows("SolutionToRequest"); solutionsIter.hasNext(); ) {
                Row associatedSolutionRow = solutionsIter.next();
                Long solutionId = (Long) associatedSolutionRow.get("SOLUTIONID");
                alreadyAssociatedSolutions.add(solutionId);
            }
        }
        EntityInternalEvent internalOperation = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest()).entityInternalEvent.orElse(null);
        for(int i= 0; i < solutionIds.length(); i++){
            JSONObject solJson = solutionIds.getJSONObject(i);
            Long solutionID = solJson.getLong("id");
            if(!(alreadyAssociatedSolutions.contains(solutionID))){//Newly added solutions
                if(!hdSdUtil.getIsPending(statusId) && !WorkOrderAPIUtil.INTERNAL_OPERATIONS.PROBLEM_INCIDENT_COPY_SOLUTION.equals(internalOperation)){
                    woAPIUtil.logWarningMessage(this, "New Solution "+solutionID+"Cannot be associated to completed request");
                    throw new SDPAPIException(4001,"associated_solution_ids");
                }
                if(!WorkOrderAPIUtil.INTERNAL_OPERATIONS.PROBLEM_INCIDENT_COPY_SOLUTION.equals(internalOperation)) {
                    checkIfApprovedSolution(solutionID);
                }
            }
        }
        
    }
    
    /**
     * Loads the solution and requires its approval status to equal the Approved status id. A
     * missing solution, or one the user may not view, maps to 4001 or 4002 on
     * associated_solution_ids; other ServiceDeskException message keys are not mapped here.
     */
    public void checkIfApprovedSolution(Long solutionID) throws SDPAPIException, Exception{
        SolutionForm solForm = null;
        try{
            solForm = SolutionUtil.getInstance().getSolutionDetails(solutionID);
        } catch(ServiceDeskException sde){
            StatusMessageForm statusForm = sde.getStatusMessageForm();
            if("sdp.api.solution.solutionid.notfound".equals(statusForm.getMessageKey())){
                woAPIUtil.logWarningMessage(this, "Solution Id is invalid : "+solutionID);
                throw new SDPAPIException(4001,"associated_solution_ids");
            }
            else if("sdp.common.operation.autherror".equals(statusForm.getMessageKey())){
                woAPIUtil.logWarningMessage(this, "Unauthorized view to solution : "+solutionID);
                throw new SDPAPIException(4002,"associated_solution_ids");
            }
        }
        if(!(solForm.getApprovalStatusID()).equals(SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved"))){
            woAPIUtil.logWarningMessage(this, "Given solution is not approved,solution Id :  "+solutionID);
            throw new SDPAPIException("sdp.api.solution.association.request.notpermittedsolution",4001,"associated_solution_ids");
        }
    }
    
    public String getIAMExceptionErrorMsg(IAMSecurityException ex){
        // Renders the security error response built by SDPAPIUtil as JSON text.
        JSONObject obj = SDPAPIUtil.getSecurityErrorResponse(ex);
        return obj.toString();
    }


    /**
     * Builds the criteria that limit which statuses a request may take or show, combined with
     * parentCriteria. For non-system users, the current status comes from the old bean or else
     * from currentValueInDB, and role- or setting-based criteria on StatusDefinition are ANDed in,
     * by separate rules for technicians and requesters. On GET the current status is ORed back in.
     * Unless the transient object skips it, the result is then limited to the life cycle's next
     * valid nodes plus the stored status. The result is null when no criterion applied and none
     * was passed in.
     */
    public Criteria getCriteriaForStatusField(Field referringField, Long referringEntityId, JSONObject thisEntityJSON,
            Long currentValueInDB, APIRequest apiRequest, Criteria parentCriteria) throws Exception{
        HdServiceDeskUtil hdSdUtil = HdServiceDeskUtil.getInstance();
        Boolean isTechnician = hdSdUtil.isTechnicianCheck(apiRequest.userId);
        WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
        if(!(apiRequest.userId == null || apiRequest.userId.equals(hdSdUtil.getSystemUser()))){
            Long currentStatusValue = null;
            if( woTransObj.getOldWOBean() != null){
                currentStatusValue = woTransObj.getOldWOBean().getStatusID();
            } else if(currentValueInDB != null){
                currentStatusValue = currentValueInDB;
            }
            if(isTechnician){
                Criteria statusCriteriaForTech = null;
                // Without the ResolvingRequest role, a criterion on INTERNALNAME Resolved is ANDed
                // in.
                if(!hdSdUtil.isUserContainsRole("ResolvingRequest", APIContext.getAPIRequest().userId)){ // Criteria to fill the dropdown would include current status value to show
                    Criteria resolvedCrit = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"),"Resolved", 1);
                    statusCriteriaForTech = statusCriteriaForTech == null ? resolvedCrit : statusCriteriaForTech.and(resolvedCrit);
                }
                // Without DisablingStopTimer, a criterion on STATUSSTOPCLOCK false, ORed with one
                // on Resolved, is ANDed in.
                if(!hdSdUtil.isUserContainsRole("DisablingStopTimer", APIContext.getAPIRequest().userId)){
                    Criteria stopClockCrit = new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"),false, 0);
                    Criteria resolvedCrit = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"),"Resolved", 0);
                    stopClockCrit = stopClockCrit.or(resolvedCrit);// allow Resolved always for techs
                    statusCriteriaForTech = statusCriteriaForTech == null ? (stopClockCrit) : statusCriteriaForTech.and(stopClockCrit);
                }
                if (!hdSdUtil.isUserContainsRole("ClosingRequest", APIContext.getAPIRequest().userId)) {
                    Boolean isAllowedToClose = false;
                    if( woTransObj.getOldWOBean() != null){
                        Long requesterID = woTransObj.getOldWOBean().getRequesterID();
                        // A technician who is the request's own requester may close on update when
                        // the RequesterFeatures CloseOption is true, even without ClosingRequest.
                        if(requesterID != null && requesterID.equals(apiRequest.userId) && apiRequest.operation.equals(EntityOperation.UPDATE)){ // Technician who is the requester can close too
                            String allowedToCloseTicket = GlobalConfigUtil.getInstance().getGlobalConfigValue("CloseOption", "RequesterFeatures");
                            if(allowedToCloseTicket != null && allowedToCloseTicket.equals("true")){
                                isAllowedToClose = true;
                            }
                        }
                    }
                    if(!isAllowedToClose){
                        Criteria closedCrit = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"),"Closed", 1);
                        statusCriteriaForTech = statusCriteriaForTech == null ? (closedCrit) : statusCriteriaForTech.and(closedCrit);
                    }
                }
                // For a request already in a completed status, on any operation other than add, a
                // technician lacking ReOpeningRequest gets the ISPENDING false criterion, unless
                // the change comes from a requester reply.
                if((apiRequest.operation != EntityOperation.ADD && currentStatusValue != null && !hdSdUtil.getIsPending(currentStatusValue)) && !hdSdUtil.isUserContainsRole("ReOpeningRequest", APIContext.getAPIRequest().userId) && !woTransObj.getIsFromReqReply()){
                        Criteria pendintCrit = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), false, 0); // Only completed status options to be allowed
                        statusCriteriaForTech = statusCriteriaForTech == null ? (pendintCrit) : statusCriteriaForTech.and(pendintCrit);
                }
                // The Cancelled criterion is added outside the request_bulk_edit context whenever
                // the current status is unknown, the current status is completed without the
                // life-cycle skip, or the technician lacks CancelRequest.
                if(((currentStatusValue == null || (!woTransObj.getSkipLifeCycleCriteria() && !hdSdUtil.getIsPending(currentStatusValue))) || !(hdSdUtil.isUserContainsRole("CancelRequest", APIContext.getAPIRequest().userId))) && !(("request_bulk_edit").equals(apiRequest.inputData.getContextParam()))) {
                    Criteria cancelStatusCri = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), "Cancelled", 1);
                    statusCriteriaForTech = statusCriteriaForTech==null ? (cancelStatusCri) : statusCriteriaForTech.and(cancelStatusCri);
                }
                if (parentCriteria!=null) {
                    parentCriteria = statusCriteriaForTech == null ? (parentCriteria):parentCriteria.and(statusCriteriaForTech);
                } else {
                    parentCriteria = statusCriteriaForTech;
                }
                // The OR comes after every AND, so on GET the current status widens everything
                // built before it.
                if(statusCriteriaForTech != null && apiRequest.operation == EntityOperation.GET && currentStatusValue!=null){ //SHOW CURRENT STATUS TOO IN TECH CASE
                    Criteria currentStatusCrit = new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), currentStatusValue, 0);
                    parentCriteria = parentCriteria != null ? parentCriteria.or(currentStatusCrit) : currentStatusCrit;
                }
            }
            else if(apiRequest.operation != EntityOperation.ADD && currentStatusValue != null && !hdSdUtil.getIsPending(currentStatusValue)){
                // Requester branch for a request whose current status is already completed.
                Boolean isCurrentStatusResolved = HdServiceDeskUtil.getInstance().getStatusID("Resolved").equals(currentStatusValue);
                if(apiRequest.operation == EntityOperation.GET){
                    parentCriteria = null ; //for tech, allow current status resolved,and restrict only closed status. for requester, allow only closed--> so remove tech parent criteria
                }
                if(isCurrentStatusResolved){
                    Criteria closedCrit=null;
                    // From Resolved, a requester is limited by the Closed criterion only when the
                    // requester close option is true and the change is not from a requester reply.
                    if(hdSdUtil.getReqCloseOption().equalsIgnoreCase("true") && !woTransObj.getIsFromReqReply()){ 
                        closedCrit = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"),"Closed", 0);
                    }
                    if(closedCrit != null){
                        parentCriteria = parentCriteria != null ? parentCriteria.and(closedCrit) : closedCrit;
                    }
                }
                if(apiRequest.operation == EntityOperation.GET){ //SHOW CURRENT STATUS TOO IN REQ CASE
                    Criteria currentStatusCrit = new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), currentStatusValue, 0);
                    parentCriteria = parentCriteria != null ? parentCriteria.or(currentStatusCrit) : currentStatusCrit;
                }
            }
            else{
                // Requesters on add or on a pending request get STATUSSTOPCLOCK false and a Closed
                // criterion ANDed in, plus a Cancelled criterion unless a current status exists
                // and AllowToCancelDirectly is on.
                Criteria stopClockCrit = new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"),false, 0);
                parentCriteria = parentCriteria==null ? (stopClockCrit) : parentCriteria.and(stopClockCrit);
                Criteria closedCrit = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"),"Closed", 1);
                parentCriteria = parentCriteria==null ? (closedCrit) : parentCriteria.and(closedCrit);
                if (currentStatusValue == null || !ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequesterFeatures", "AllowToCancelDirectly")){
                    Criteria cancelCri = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), "Cancelled", 1);
                    parentCriteria = parentCriteria==null ? cancelCri : parentCriteria.and(cancelCri);
                }
                if(apiRequest.operation == EntityOperation.GET && currentStatusValue!=null){ //SHOW CURRENT STATUS TOO IN REQ CASE
                    Criteria currentStatusCrit = new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), currentStatusValue, 0);
                    parentCriteria = parentCriteria != null ? parentCriteria.or(currentStatusCrit) : currentStatusCrit;
                }
            }
        }
        // Restrict the statuses to the next valid nodes of the request life cycle
        if(apiRequest.operation == EntityOperation.GET && !woTransObj.getSkipLifeCycleCriteria()){
            // The template id comes from the entity JSON when given, otherwise from the old bean
            // or, failing that, from a GET of the request by id run as the system user.
            Long templateID = null;
            if(thisEntityJSON != null){
                templateID = ((WorkOrder)thisEntityJSON).getTemplateID();
            }else if(referringEntityId != null){
                if(woTransObj!=null && woTransObj.getOldWOBean()!=null){
                    thisEntityJSON = woTransObj.getOldWOBean();
                }else{
                    APIRequest newAPIRequest = SDPAPIUtil.invokeAPICall("request", referringEntityId, EntityOperation.GET,null, null, null, true, HdServiceDeskUtil.getInstance().getSystemUser(),false, null);
                    thisEntityJSON = (WorkOrder) newAPIRequest.er.getData();
                }
                
                templateID = ((WorkOrder)thisEntityJSON).getTemplateID();
            }
            // A null list from getNextValidNodes adds nothing. Otherwise its statuses are matched
            // on the status entity's identifier column, and the stored status is ORed back so it
            // stays selectable.
            ArrayList<Long> validStatuses = RequestLifeCycleUtil.getInstance().getNextValidNodes(templateID,currentValueInDB, (WorkOrder) thisEntityJSON);
            if(validStatuses!=null){
                Entity statusEntity = referringField.getRefEntity();
                Field statusDefIDField = statusEntity.getIdentifierField();
                Criteria lifeCyclePossibleStatusesCrit = new Criteria(Column.getColumn(statusDefIDField.getTableName(), statusDefIDField.getColumnName()), validStatuses.toArray(), 8);
                parentCriteria = parentCriteria != null ? parentCriteria.and(lifeCyclePossibleStatusesCrit) : lifeCyclePossibleStatusesCrit;
                if(currentValueInDB != null){
                    Criteria currentStatusCrit = new Criteria(Column.getColumn(statusDefIDField.getTableName(), statusDefIDField.getColumnName()), currentValueInDB, 0);
                    parentCriteria = parentCriteria != null ? parentCriteria.or(currentStatusCrit) : currentStatusCrit;
                }
            }
        }
        return parentCriteria;
    }
    
    /**
     * Enforces status-change rules on add and update and adjusts the bean to match. The rules
     * cover comments required by the status-change setting, cancel and cancel-request fields,
     * is_fcr, the on-hold scheduler, closing rules and dependencies, and closure_info. Mail and
     * import flows revert a status that breaks closing rules instead of failing, and later checks
     * then treat the status as unchanged. On update woOldBean must be non-null, since its status
     * is read directly.
     */
    public void validateStatusRelatedFields(APIRequest request, WorkOrder woNewBean, WorkOrder woOldBean, Map<String, FieldDiff> differingValues) throws SDPAPIException, Exception{
        Long newStatusID = woNewBean.getStatusID();
        Boolean isStatusChanged = false;
        // On add there is no old bean, so the status always counts as changed.
        if(woOldBean == null || !newStatusID.equals(woOldBean.getStatusID())){
            isStatusChanged = true;
        }
        WorkOrderTransientObject woTransObj = woAPIUtil.getWOTransientObjFromAPIRequest(request);
        Boolean isNewStatusClosed = hdSdUtil.getStatusID("Closed").equals(newStatusID);
        Boolean isCloseConfirmationEnabled = WorkOrderUtil.getInstance().isCloseConfirmationEnabled();
        Boolean isNewStatusResolved = hdSdUtil.getStatusID("Resolved").equals(newStatusID);
        Boolean isAgingEnabled = WorkOrderUtil.getInstance().isAgingEnabled();
        Long loggedInUserId = request.userId;
        Boolean isTechnician = hdSdUtil.isTechnicianCheck(loggedInUserId);
        Boolean isSystemUser = hdSdUtil.getSystemUser().equals(loggedInUserId);
        Boolean isStatusChangeReasonMandatory = WorkOrderUtil.getInstance().isStatusChangeCommentMandatory();
        if(request.operation == EntityOperation.UPDATE){
            if(!(isSystemUser) && !isStatusChanged){
                // Without a status change, any non-null status_change_comments value is refused
                // for non-system users.
                if(woNewBean.getStatusChangeComments() != null|| "".equals(woNewBean.getStatusChangeComments())){
                    woAPIUtil.logWarningMessage(this, "Empty Status change comments");
                    throw new SDPAPIException(4001,"status_change_comments");
                }
                else if(isStatusChangeReasonMandatory && woOldBean.getOnHoldSchedulerComments() != null && (woNewBean.getOnHoldSchedulerComments() == null || "".equals(woNewBean.getOnHoldSchedulerComments().trim()))){
                    woAPIUtil.logWarningMessage(this, "Empty Onhold scheduler comments");
                    throw new SDPAPIException(4012, "comments");
                }
            }
            // Comment requirements apply only when the user sent the status and it changed, the
            // setting is on, the caller is not the system user, and the transient object does not
            // skip them.
            if(isStatusChanged && isStatusChangeReasonMandatory && !(isSystemUser) && !(woTransObj.getSkipMandatoryStatusChangeComments()) && (woNewBean.isUserGivenField("status"))) {
                // With close confirmation on, moving to Closed, or to Resolved with aging on,
                // needs closure_comments from technicians or requester_ack_comments from others
                // instead of status_change_comments, which is then cleared.
                if((isCloseConfirmationEnabled && (isNewStatusClosed || (isNewStatusResolved && isAgingEnabled)))){ //closedcheck // closeconfirmation check
                    if(isTechnician){
                        if(woNewBean.getClosureComments() == null || "".equals(woNewBean.getClosureComments().trim())){
                            woAPIUtil.logWarningMessage(this, "Mandatory field not given. Field :closure_comments");
                            throw new SDPAPIException(4012, "closure_comments");
                        }
                    }
                    else{
                        if(woNewBean.getRequesterAckComments() == null || "".equals(woNewBean.getRequesterAckComments().trim())){
                            woAPIUtil.logWarningMessage(this, "Mandatory field not given. Field :requester_ack_comments");
                            throw new SDPAPIException(4012, "requester_ack_comments");
                        }
                    }
                    woNewBean.setStatusChangeComments(null); //Won't be handled as status_change_comments for these statuses
                }
                else if(hdSdUtil.getIsPending(newStatusID) && hdSdUtil.getStatusStopClock(newStatusID)){ // Onhold Status
                    // For on-hold statuses, which are pending and stop the clock, a technician
                    // scheduling a next status must give scheduler comments; otherwise
                    // status_change_comments is required.
                    if(isTechnician && (woNewBean.getScheduledStatusID() != null) && (woNewBean.getOnHoldSchedulerComments() == null || "".equals(woNewBean.getOnHoldSchedulerComments().trim()))){
                        woAPIUtil.logWarningMessage(this, "Mandatory field not given. Field :comments");
                        throw new SDPAPIException(4012, "comments");
                    }
                    else if(woNewBean.getStatusChangeComments() == null || "".equals(woNewBean.getStatusChangeComments().trim())) { // Onhold status change check /status_change_comment_check
                        woAPIUtil.logWarningMessage(this, "Mandatory field not given. Field :status_change_comments");
                        throw new SDPAPIException(4012, "status_change_comments");
                    }
                }
                else if(woNewBean.getStatusChangeComments() == null || "".equals(woNewBean.getStatusChangeComments().trim())){
                    woAPIUtil.logWarningMessage(this, "Mandatory field not given. Field :status_change_comments");
                    throw new SDPAPIException(4012, "status_change_comments");
                }
            }
            boolean oldStatusIsPending = hdSdUtil.getIsPending(woOldBean.getStatusID());
            // Cancelling is possible only from a pending status, and a successful cancel skips the
            // closing rules below.
            if(isStatusChanged && newStatusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Cancelled" ))){
                if(!oldStatusIsPending){ // Cancelled status cannot be updated to Completed requests (ex:closed)
                    woAPIUtil.logWarningMessage(this, "Completed requests cann't be cancelled.");
                    throw new SDPAPIException(4001,"status");
                }
                else{
                    woTransObj.setSkipCheckForClosingRules(true);
                }
            }
            else{
                // Outside a cancel, reason_for_cancel needs cancel_requested in the same input.
                if(!woNewBean.has("cancel_requested") && woNewBean.has("reason_for_cancel")){
                    woAPIUtil.logWarningMessage(this, "Invalid input given. reason_for_cancel given without request_for_cancel field.");
                    throw new SDPAPIException(4001,"reason_for_cancel");
                }
                // Raising a cancel request needs a non-blank reason and records the caller as the
                // one who asked; withdrawing it clears both that user and the reason.
                if(woNewBean.getIsCancelRequested() != woOldBean.getIsCancelRequested()){
                    if(woNewBean.getIsCancelRequested()){//cancelrequested--> true means requetsed false means taken back!
                        if(!(woNewBean.isUserGivenField("reason_for_cancel")) || woNewBean.isNull("reason_for_cancel") || "".equals(woNewBean.get("reason_for_cancel").toString().trim())){
                            woAPIUtil.logWarningMessage(this, "Mandatory field not given.");
                            throw new SDPAPIException(4001,"reason_for_cancel");
                        }
                        woNewBean.setCancelRequestedBy(APIContext.getAPIRequest().userId);
                    }
                    else{
                        woNewBean.setCancelRequestedBy(null);//if given key with null value,then also this should be set to null
                        woNewBean.put("reason_for_cancel", JSONObject.NULL);
                    }
                }
            }
        }
        else{
            // On add, neither cancel field may be sent and the status may not be Cancelled.
            if(woNewBean.has("cancel_requested") || woNewBean.has("reason_for_cancel")) {
                woAPIUtil.logWarningMessage(this, "Invalid input given. cancel_requested and reason_for_cancel are not allowed to set and request create.");
                throw new SDPAPIException(4001, "cancel_requested");
            }
            if(newStatusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Cancelled"))){
                woAPIUtil.logWarningMessage(this, "Request cann't created with cancelled status");
                throw new SDPAPIException(4001,"status");
            }
        }

        // is_fcr must be a real boolean; JSON null or an empty string is refused.
        if((woNewBean.has("is_fcr") && JSONObject.NULL.equals(woNewBean.opt("is_fcr"))) || "".equals(woNewBean.opt("is_fcr"))){ // only boolean true/false is accepted
            woAPIUtil.logWarningMessage(this,"Invalid input given. Boolean value true/false should be given for field :is_fcr");
            throw new SDPAPIException(4001,"is_fcr");
        }
        // Only technicians and the system user may set is_fcr, on add when given or on update when
        // changed.
        if(!(isTechnician) && !isSystemUser && ((request.operation.equals(EntityOperation.ADD) && woNewBean.isUserGivenField("is_fcr")) || ((differingValues != null && differingValues.containsKey("is_fcr")) ))){
            woAPIUtil.logWarningMessage(this, "Invalid input given. Field :is_fcr");
            throw new SDPAPIException(4001,"is_fcr");
        }
        // A pending status forces is_fcr to false on add, or when status or is_fcr changed,
        // overriding any input.
        if(((request.operation == EntityOperation.ADD ) || (differingValues != null && (differingValues.containsKey("status") || differingValues.containsKey("is_fcr")))) &&  hdSdUtil.getIsPending(newStatusID)){
            woNewBean.setIsFCR(false);
        }
        if(woNewBean.has("onhold_scheduler")){
            // The scheduler is kept only for pending statuses that stop the clock; for other
            // statuses it is removed.
            if(hdSdUtil.getIsPending(newStatusID) && hdSdUtil.getStatusStopClock(newStatusID)){
                // On add, or when the scheduler or any of its parts changed, the caller needs
                // DisablingStopTimer. A null scheduler is flagged for removal. A scheduler with a
                // next status needs a time, in the future when new or changed, and records the
                // caller as held_by. One without a next status fails if comments or a changed time
                // were given; otherwise it is flagged for removal.
                if(request.operation == EntityOperation.ADD ||
                  (differingValues.containsKey("onhold_scheduler") || differingValues.containsKey("comments") || differingValues.containsKey("scheduled_time") || differingValues.containsKey("change_to_status"))){ // To handle insert for null values
                    if(!(hdSdUtil.isUserContainsRole("DisablingStopTimer", APIContext.getAPIRequest().userId))){
                        woAPIUtil.logWarningMessage(this,"Unauthorized input given for operation user");
                        throw new SDPAPIException(4002,"onhold_scheduler");
                    }
                    if(woNewBean.getOnHoldScheduler() == null ){
                        woTransObj.setRemoveOnHoldScheduler(true);
                    }
                    else if(woNewBean.getScheduledStatusID() != null){//Non null scheduled status
                        if(woNewBean.getOnHoldSchedulerTime() == null){
                            woAPIUtil.logWarningMessage(this,"Value not provided. Fieldscheduled_time");
                            throw new SDPAPIException(4012,"scheduled_time");
                        }
                        if(request.operation.equals(EntityOperation.ADD) || ((differingValues != null) && ((differingValues.containsKey("scheduled_time")) || differingValues.containsKey("change_to_status")))){
                            Long scheduledTime = woNewBean.getOnHoldSchedulerTime();
                            // The time is compared with System.currentTimeMillis at the moment of
                            // checking, so any past instant fails with scheduled_time.
                            if(scheduledTime < System.currentTimeMillis()){
                                woAPIUtil.logWarningMessage(this, "Scheduled Time cannot be prior to the Current Time. Fieldscheduled_time");
                                throw new SDPAPIException(4001,"scheduled_time");
                            }
                        }
                        woNewBean.setHeldBy(loggedInUserId);
                    }else{//ADD or update when comments held_by or scheduled_time not given which are mandatory
                        if(request.operation == EntityOperation.ADD || (request.operation == EntityOperation.UPDATE && 
                           ((differingValues.containsKey("comments") && (woNewBean.getOnHoldSchedulerComments() != null)) || 
                             woNewBean.getOnHoldSchedulerTime() != null && !(String.valueOf(woNewBean.getOnHoldSchedulerTime()).equals(String.valueOf(woOldBean.getOnHoldSchedulerTime())))))){
                            woAPIUtil.logWarningMessage(this,"Value not provided. Fieldchange_to_status");
                            throw new SDPAPIException(4012,"change_to_status");
                        } else{ // handling {"onhold_scheduler":{"held_by":null,"comments":null}}, generic
                            woTransObj.setRemoveOnHoldScheduler(true);
                        }
                    }
                    // On add with mandatory comments, the scheduler comments must be non-blank.
                    if(EntityOperation.ADD.equals(request.operation) && isStatusChangeReasonMandatory && (woNewBean.getOnHoldSchedulerComments() == null || "".equals(woNewBean.getOnHoldSchedulerComments().trim()))) {
                        woAPIUtil.logWarningMessage(this, "Empty Onhold scheduler comments");
                        throw new SDPAPIException(4012, "comments");
                    } // Onhold scheduler Comment check
                }
            }
            else{ //Not Onhold Status
                woNewBean.remove("onhold_scheduler"); //No onhold_scheduler needs to be created corresponding to the request
            }
        }
        Boolean invalidClosureInfo = Boolean.FALSE;
        // Closing rules run only without a life cycle, when the new status is completed and the
        // transient object does not skip them; a cancel above sets that skip.
        if (woNewBean.getLifeCycleID() == null) {
            if (!(woTransObj.getSkipCheckForClosingRules()) && !hdSdUtil.getIsPending(newStatusID)) { // Closing rules are checked only when the new status is a completed one
                ArrayList toFill = new ArrayList();
                Boolean canClose = checkClosability(woNewBean, toFill, EventType.getEventType(request), woTransObj);
                if (!canClose) {
                    hdSdUtil.populateErrorLog("Request", "Request Closing Rule Violation. Request cannot be closed::" + toFill, "");
                    woAPIUtil.logWarningMessage(this, "Request Closing Rule Violation. Request cannot be closed::" + toFill);
                    // Direct calls fail and list the missing fields. Import and mail requests fail
                    // only when a workflow field update action drove them; otherwise they fall
                    // back to Open on add or to the stored status on update, with stored
                    // closure_info restored.
                    if (!woTransObj.getIsFromImportRequest() && !woTransObj.getIsFromMail()) {
                        hdSdUtil.populateErrorLog("Request", "Request Closing Rule Violation. Request cannot be closed::" + toFill, "");
                        woAPIUtil.logWarningMessage(this, "Request Closing Rule Violation. Request cannot be closed::" + toFill);
                        throw new SDPAPIException("api.request.close.failuremsg", 4003, toFill);
                    } else {// For Workflow -- Rollback + exception throwing against workflow rules
                        WorkFlowTransientObject wfTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(request);
                        Boolean isInvokedFromWorkflow = wfTransObj != null && wfTransObj.validationForFieldUpdateAction.isPresent() && wfTransObj.validationForFieldUpdateAction.get();
                        if(isInvokedFromWorkflow){
                            throw new SDPAPIException("api.request.close.failuremsg", 4003, toFill);
                        }
                        if (request.operation.equals(EntityOperation.ADD)) {
                            woNewBean.setStatusID(hdSdUtil.getStatusID("Open"));
                            woNewBean.remove("closure_info");
                        } else if (request.operation.equals(EntityOperation.UPDATE)) {
                            woNewBean.setStatusID(woOldBean.getStatusID());
                            if (!JSONObject.NULL.equals(woOldBean.getClosureInfo())) {
                                woNewBean.put("closure_info", woOldBean.getClosureInfo());
                            }
                        }
                        isStatusChanged = false; // To Prevent Other change processes which are added under this
                        // invalidClosureInfo tells the closure_info step below to drop closure
                        // changes on mail requests.
                        invalidClosureInfo = Boolean.TRUE;
                        isNewStatusClosed = false;
                        isNewStatusResolved = false;
                    }
                }
                if (request.operation == EntityOperation.UPDATE && isStatusChanged) {

                    // On update with a status change, a request with dependencies can complete
                    // only once RequestDependencyUtil reports them closed. Mail requests revert
                    // the status instead of failing.
                    Boolean hasDependency = woOldBean.getHasDependency();//Depedency check only for closed update operation
                    if(hasDependency && (!RequestDependencyUtil.getInstance().isDependencyReqClosed(woOldBean.getWorkOrderID()))){
                        woAPIUtil.logWarningMessage(this, "Request Closing Rule Violation. Request cannot be closed:: Dependent requests not closed");
                        if(!woTransObj.getIsFromMail()){
                            throw new SDPAPIException("sdp.requests.closingrules.closedependentrequest",4003);
                        }
                         else {
                            isNewStatusClosed = false;
                            isNewStatusResolved = false;
                            invalidClosureInfo = Boolean.TRUE;
                            woNewBean.setStatusID(woOldBean.getStatusID());
                            if (!JSONObject.NULL.equals(woOldBean.getClosureInfo())) {
                                woNewBean.put("closure_info", woOldBean.getClosureInfo());
                            }
                            isStatusChanged = false;
                        }
                    }
                }
            }
        }
        if(woNewBean.has("closure_info")){
            Boolean isClosureInfoChanged = false;
            Boolean isRequesterACKResolutionChanged = false;
            Boolean isRequesterACKCommentsChanged=false;
            Boolean isClosureCodeChanged = false;
            Boolean isClosureCommentsChanged = false;
            // Add looks at user-given paths and update at diff keys; a change in any part counts
            // as closure_info changed.
            if(request.operation == EntityOperation.ADD){
                isClosureInfoChanged = woNewBean.isUserGivenField("closure_info");
                isRequesterACKResolutionChanged = woNewBean.isUserGivenField("closure_info.requester_ack_resolution");
                isRequesterACKCommentsChanged = woNewBean.isUserGivenField("closure_info.requester_ack_comments");
                isClosureCodeChanged = woNewBean.isUserGivenField("closure_info.closure_code");
                isClosureCommentsChanged = woNewBean.isUserGivenField("closure_info.closure_comments");
            }
            else if(request.operation == EntityOperation.UPDATE){
                isClosureInfoChanged = differingValues.containsKey("closure_info");
                isRequesterACKResolutionChanged = differingValues.containsKey("requester_ack_resolution");
                isRequesterACKCommentsChanged = differingValues.containsKey("requester_ack_comments");
                isClosureCodeChanged = differingValues.containsKey("closure_code");
                isClosureCommentsChanged = differingValues.containsKey("closure_comments");
            }
            isClosureInfoChanged = isClosureInfoChanged || isRequesterACKResolutionChanged || isRequesterACKCommentsChanged || isClosureCodeChanged || isClosureCommentsChanged; // Either closure_info itself or any of its sub fields changed

            // A mail request whose status was reverted above drops every closure change from the
            // diff instead of failing.
            if(woTransObj.getIsFromMail() && isClosureInfoChanged && invalidClosureInfo){
                isClosureInfoChanged = Boolean.FALSE;
                differingValues.remove("closure_info");
                differingValues.remove("requester_ack_comments");
                differingValues.remove("requester_ack_resolution");
                differingValues.remove("closure_code");
                differingValues.remove("closure_comments");
            }
            
            if(isClosureInfoChanged){
                if(!isCloseConfirmationEnabled){
                    woAPIUtil.logWarningMessage(this, "Invalid input given. Close Confirmation not enabled. Hence Closure_info field is not valid.");
                    //Not thrown exception to handle flow to close request using closure_info field when closureconfirmation is not enabled
                }
                if(!(isNewStatusResolved || isNewStatusClosed)){ // Status should be Resolved/Closed, only then closure_info can be given
                    woAPIUtil.logWarningMessage(this, "Invalid input given. closure_info can be provided only for Resolved/Closed statuses.");
                    throw new SDPAPIException(4001,"closure_info");
                }
                if(isNewStatusResolved && !isAgingEnabled){ // Resolved status , aging is not enabled (aging enabled -- then also closure_info can be given)
                    woAPIUtil.logWarningMessage(this, "Invalid input given. Request Aging is not enabled. Hence Closure_info field is not valid for Resolved status.");
                    throw new SDPAPIException(4001,"closure_info");
                }

                ArrayList<String> invalidFieldsToBeThrown = new ArrayList();
                // Acknowledgement fields may be sent only while the status is changing to Closed.
                // Example: sending requester_ack_comments on an already Closed request without a
                // status change is refused.
                if(!isStatusChanged || !isNewStatusClosed){
                    if(isRequesterACKResolutionChanged){ // Requester acknowledgement is allowed only when the request is getting closed
                        invalidFieldsToBeThrown.add("requester_ack_resolution");
                    }
                    if(isRequesterACKCommentsChanged){
                        invalidFieldsToBeThrown.add("requester_ack_comments");
                    }
                }
                if(invalidFieldsToBeThrown.size()>0){
                    woAPIUtil.logWarningMessage(this, "Invalid fields given for closure_info. Fields : "+invalidFieldsToBeThrown);
                    throw new SDPAPIException(4001,invalidFieldsToBeThrown);
                }
            }
            //ClosureInfo not given while the status is changed --> reset the closure details as per the new status
            if(!isClosureInfoChanged && isStatusChanged){
                 // Leaving Resolved and Closed resets all closure details, while moving from
                 // Closed back to Resolved resets only the acknowledgement.
                 if(!(isNewStatusResolved || isNewStatusClosed)){
                    woNewBean.setRequester_Ack_Resolution(false);
                    woNewBean.setRequesterAckComments("");
                    woNewBean.setClosureCode(null);
                    woNewBean.setClosureComments("");
                 }
                 if(isNewStatusResolved && woOldBean!=null && hdSdUtil.getStatusID("Closed").equals(woOldBean.getStatusID())){
                     woNewBean.setRequester_Ack_Resolution(false);
                    woNewBean.setRequesterAckComments("");
                 }
            }
        }
        // In effect, this fires when the logged-in user is the request's requester, is not the
        // system user, and changes the status to Closed.
        if((!isTechnician || isTechnician && woNewBean.getRequesterID().equals(loggedInUserId)) && !(isSystemUser) && isStatusChanged && isNewStatusClosed && woNewBean.getRequesterID().equals(loggedInUserId)){//for technician acting as requester also  need to be set as per closure_info handling
            woNewBean.setRequester_Ack_Resolution(true);
        }

    }

    public void removeCostDetailsIfNotNeeded(WorkOrder woBean) throws Exception {
        // Removes both cost keys when service_cost is null, or when the caller may not view cost
        // for this request and is not the system user. Nothing happens when service_cost is
        // absent.
        if (woBean.has("service_cost") && ((woBean.isNull("service_cost")) || !(ServiceTemplateUtil.getInstance().isUserAllowedToViewCost(woBean.getWorkOrderID()) || ServiceDeskUtil.getInstance().isSystemUserInAPI()))) {
            woBean.remove("total_cost"); // implicitly corresponding cost needs to be removed when service cost is not needed
            woBean.remove("service_cost");
        }
    }
    
    public void validateAssociatedSolutions(WorkOrder woOldBean,WorkOrder woNewBean) throws Exception{
        // Runs only when solution ids are given. They are de-duplicated and validated against the
        // stored status and the solutions already linked, and the loaded links are kept on the
        // transient object for later steps.
        JSONArray solutionIds = woNewBean.getAssociatedSolutionIds();
        if(solutionIds != null){
            DataObject associatedSolutionDO = WorkOrderAPIUtil.getInstance().getAssociatedSolutionsDO(woNewBean.getId());//to get already associated solutions
            WorkOrderAPIUtil.getInstance().removeDuplicatesFromArray(solutionIds);
            getInstance().validateSolutionIds(solutionIds, associatedSolutionDO, woOldBean.getStatusID());
            WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
            woTransObj.setAssociatedSolutionsDO(associatedSolutionDO);
        }
    }

    private void validateScheduledTimeFields(APIRequest request, WorkOrder oldBean, WorkOrder newBean) throws Exception {
        // The check applies only when both times are set, with start above 0 and end non-zero; end
        // must then be strictly after start. Example: start 100 and end 100 fail on
        // scheduled_end_time, while end 0 skips the check.
        if (newBean.getScheduledStartTime() != null && newBean.getScheduledStartTime() > 0 && newBean.getScheduledEndTime() !=null && newBean.getScheduledEndTime() != 0L && newBean.getScheduledEndTime() <= newBean.getScheduledStartTime()) {
            woAPIUtil.logWarningMessage(this, "Scheduled End time should not be lesser than Scheduled Start Time");
            throw new SDPAPIException(4001, "scheduled_end_time");
        }
    }

    /**
     * Any exception while reading the template layout is printed and answered with false, so
     * callers get the same answer for an error as for an absent field.
     */
    public Boolean getIsTemplateField(Long userId, Long templateId, String mode, String field) {
        try {
            JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId, userId, mode, ServiceDeskUtil.getInstance().getUserType(userId));
            if (templateFields != null && templateFields.has(field)) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * True when the question belongs to the template's catalog resources and, if an option id is
     * given, that option is among the question's options. Text questions accept any option id.
     */
    public boolean isTemplateQuestion(Long templateId,Long questionId, Long optionId) throws Exception{
        Criteria qnCrit = new Criteria(Column.getColumn("Resource_Question","QUESTIONID"),questionId,0);
        DataObject dao = ResourceQuestionUtil.getInstance().getCataLogResourcesQuestionsDO(templateId, true);
        Row qnRow = dao.getRow("CatalogResource", qnCrit);
        if (qnRow!=null && optionId!=null) {
            DataObject optionsDO = ServiceCatalogUtil.getInstance().getQuestionDOWithOptions(questionId);
            Row questionRow = optionsDO.getFirstRow("Questions");
            String answerType = (String) questionRow.get("TYPE");
            Long referenced = (Long) questionRow.get("REFERENCED");
            if (!"text".equalsIgnoreCase(answerType)) {
                ServiceCatalogUtil.OPTIONTYPE optionType = ServiceCatalogUtil.getInstance().determineOptionType(referenced);
                JSONArray options = ServiceCatalogUtil.getInstance().getQuestionOptions(optionsDO, optionType);
                for (int i = 0; i < options.length(); i++) {
                    JSONObject option = options.getJSONObject(i);
                    Long id = option.getLong("id");
                    if (optionId.equals(id)) {
                        return true;
                    }
                }
            }else{
                return true;
            }
        }else if(qnRow!=null){
            return true;
        }
        return false;
    }
    
    public void validateAssignNoteObj(JSONObject assignNotesObj) throws Exception{
        // Assign notes may not carry any of these four note flags; any one of them fails
        // assign_comments.
        if(assignNotesObj.has("add_to_linked_requests") || assignNotesObj.has("show_to_requester") || assignNotesObj.has("mark_first_response") ||  assignNotesObj.has("notify_technician") ){
            woAPIUtil.logWarningMessage(this, "invalid input for assign notes operation");
            throw new SDPAPIException(4001,"assign_comments");
        }
    }

    /**
     * assign_comments is allowed only from technicians, and only when site, group or technician is
     * part of the change. On update that is read from the diff; on add the site must be
     * user-given, while any technician or group present in the bean is enough. The note object is
     * then checked for forbidden flags.
     */
    private void validateSGTForNotes(APIRequest request, WorkOrder woOldBean, WorkOrder woNewBean, Map<String, FieldDiff> diff) throws SDPAPIException, Exception {
        logger.log(Level.FINE, "Inside validateSGTForNotes method");
        if(woNewBean.has("assign_comments")){
            Long loggedInUserID = request.userId;
            if(!(HdServiceDeskUtil.getInstance().isTechnicianCheck(loggedInUserID))){
                woAPIUtil.logWarningMessage(this,"User unauthorized to add assign note comments");
                throw new SDPAPIException(4002,"assign_comments");
            }
            boolean isSGTChanged = false;
            if (EntityOperation.UPDATE.equals(request.operation) && (diff.containsKey("site") || diff.containsKey("technician") || diff.containsKey("group"))) {
                isSGTChanged = true;
            } else if ( (EntityOperation.ADD.equals(request.operation) && (woNewBean.isUserGivenField("site")|| woNewBean.has("technician") || woNewBean.has("group")))) {
                isSGTChanged = true;
            }
            if(!isSGTChanged){
                woAPIUtil.logWarningMessage(this,"Assign note comments cannot be added");
                throw new SDPAPIException("sdp.request.notes.addnotes.restriction",APICodes.CodeEnum.NOTE_RESTRICTION.getCode(),"assign_comments");
            }
            getInstance().validateAssignNoteObj(woNewBean.getJSONObject("assign_comments"));
        }
    }
    
    /**
     * Requesters may cancel only when AllowToCancelDirectly is true. Other user types need the
     * CancelRequest role, checked without passing userId.
     */
    public boolean hasCancelRequestRole(Long userId) throws Exception{
        String userType = ServiceDeskUtil.getInstance().getUserType(userId);
        if("Requester".equalsIgnoreCase(userType)){
            return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowToCancelDirectly", "RequesterFeatures"));
        }
        return HdServiceDeskUtil.getInstance().isUserContainsRole("CancelRequest");
    }

    /**
     * For technicians, resolution attachments need resolution text: empty content (null, blank or
     * an empty HTML body) together with at least one attachment fails. Other users are not checked
     * here.
     */
    private void validateResolutionField(APIRequest request, WorkOrder woOldBean, WorkOrder woNewBean) throws SDPAPIException, Exception {
        if(woNewBean.has("resolution")){
            Long loggedInUserID = request.userId;
            if(HdServiceDeskUtil.getInstance().isTechnicianCheck(loggedInUserID)){
                boolean hasResolutionContent = true;
                String resolution = woNewBean.getResolution();
                if(resolution == null || "".equals(resolution.trim()) || StringUtil.getInstance().isHtmlAreaEmpty(resolution)){
                    hasResolutionContent = false;
                }
                JSONObject resolutionObj = woNewBean.optJSONObject("resolution");
                if(!hasResolutionContent && resolutionObj != null && resolutionObj.has("resolution_attachments") && woNewBean.getResolutionAttachments() != null && woNewBean.getResolutionAttachments().length()>0){ // Attachments are not allowed without resolution content
                    woAPIUtil.logWarningMessage(this,"Resolution Content can't be Empty");
                    throw new SDPAPIException("sdp.requests.resolution.emptyResolution",4001,"resolution_attachments");
                }
            }
            
        }
    }
    
    /**
     * Compares the given attachments with the solution's attachments by id. Entries listed as
     * common are copied onto the request as new attachments, and entries listed as deleted are
     * appended with their ids unchanged.
     */
    public JSONArray getNewResolutionAttachmentIdsForCopy(JSONArray inputAttachmentJSONArray, JSONArray solnIdJobj, Long loggedInUserID) throws Exception{
        JSONArray solnAttArr = WorkOrderAPIUtil.getInstance().getEntityAttachments("/solutions",solnIdJobj);
        HashMap<String,JSONArray> diffObjects = JSONUtil.getInstance().findDiffJSONArray(inputAttachmentJSONArray, solnAttArr, "id", true);
        JSONArray moduleAttArray = diffObjects.get("common");
        JSONArray addedAttArray = diffObjects.get("added");
        JSONArray requestAttArray = diffObjects.get("deleted");
        woAPIUtil.logInfoMessage(this, "Copying attachments from Solution and fetching new attachment IDs");
        JSONArray newArrayAfterCopy = getNewAttachmentIdsAfterCopy(moduleAttArray, requestAttArray);
        return newArrayAfterCopy;
    }
    
    public JSONArray getNewAttachmentIdsForPMTasks(Long pmTaskID) throws Exception{
        // Copies every attachment of the PM task onto the request and returns the new attachment
        // objects.
        JSONArray pmTasksAttArr = WorkOrderAPIUtil.getInstance().getEntityAttachments("/request_maintenances" , new JSONArray().put(new JSONObject().put("id", pmTaskID)));
        woAPIUtil.logInfoMessage(this, "Copying attachments from PM task and fetching new attachment IDs");
        JSONArray newArrayAfterCopy = getNewAttachmentIdsAfterCopy(pmTasksAttArr, null);
        return newArrayAfterCopy;
    }
    
    /**
     * Copies the attachments in arrayForCopy as new request attachments for the current API user
     * and returns them, followed by an attachment bean for each id in arrayToAppend, which is not
     * copied. A copy failure is logged, not thrown, so the result may hold fewer copies than
     * asked. Example: copy 1 and 2 and append 9 gives the two new copies, then a bean with id 9.
     */
    public JSONArray getNewAttachmentIdsAfterCopy(JSONArray arrayForCopy, JSONArray arrayToAppend) throws Exception{
        String urlPath = "/requests";
        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
        int arrayForCopySize = arrayForCopy !=null ? arrayForCopy.length() : 0;
        ArrayList<Long> attachIds = new ArrayList();
        for (int i = 0; i < arrayForCopySize; i++) {
            attachIds.add(arrayForCopy.getJSONObject(i).optLong("id"));
        }
        JSONArray newArrayForCopy = new JSONArray();
        if (attachIds.size() > 0) {
            APIResult apiResult = AttachmentUtil.getInstance().handleAttachments(attachIds, navInfo, Entity.getByName("request"), null, HdServiceDeskUtil.getInstance().getUserIdFromAPIContext(), "attachments");
            if (apiResult.er.getData() != null) {                
                // handleAttachments may return one object or an array; both are normalised to an
                // array.
                JSONArray copiedAttachments = apiResult.er.getData() instanceof JSONObject ? new JSONArray().put(apiResult.er.getData()) : new JSONArray(apiResult.er.getData());
                newArrayForCopy.putAll(copiedAttachments);
            }
            if (apiResult.er.getFinalStatus() == MessageType.FAILED) {
                logger.log(Level.SEVERE, "Error while copying attachments to request: {0}", apiResult.er.getResultJSON(EntityOperation.ADD).get("response_status"));
            }
        }
        if(arrayToAppend != null){
            for(int i =0; i<arrayToAppend.length(); i++){
                Long notFromParentAttachmentId = arrayToAppend.optJSONObject(i).optLong("id");
                EntityBeanObject notFromParentAttachBean = EntityBeanObject.getNewBeanObject(Entity.getByName("attachment"));
                notFromParentAttachBean.setId(notFromParentAttachmentId);
                newArrayForCopy.put(notFromParentAttachBean);
            }
        }
        return newArrayForCopy;
    }
    
    /**
     * Copies attachments of request woId. Each id is first checked as reachable under that
     * request's attachments URL; reachable ones are copied as new request attachments, and ids
     * that fail the check are appended unchanged after the copies. Copy failures are only logged.
     */
    public JSONArray getNewAttachmentIdsForCopy(JSONArray attachmentJSONArray, Long woId, Long loggedInUserID) throws Exception{
        woAPIUtil.logSevereMessage(this, "Inside getNewAttachmentIdsForCopy method");
        JSONArray newArrayForCopy = new JSONArray();
        ArrayList<Long> attachIDs = new ArrayList();
        if (attachmentJSONArray != null) {
            ArrayList failedist = new ArrayList();
            for (int i = 0; i < attachmentJSONArray.length(); i++) {
                JSONObject arrObj = (JSONObject) attachmentJSONArray.get(i);
                Long attachmentId = arrObj.getLong("id");
                try {
                    NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo("/requests/" + woId + "/attachments/" + attachmentId);
                    APIFrameworkUtil.validateURL(navInfo, Entity.getByName("attachment"), new Long[]{attachmentId});
                    attachIDs.add(attachmentId);//Valid attachment id will be added to attachIDs
                } catch (Exception e) {
                    failedist.add(attachmentId);// InvalidAttachment id will be added to fialedlist which will be added to ArrayForCopy
                    e.printStackTrace();
                }
            }
            if (attachIDs.size() > 0) {
                String urlPath = "/requests";
                NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
                APIResult apiResult = AttachmentUtil.getInstance().handleAttachments(attachIDs, navInfo, Entity.getByName("request"), null, loggedInUserID, "attachments");
                if (apiResult.er.getData() != null) {
                    JSONArray copiedAttachments = apiResult.er.getData() instanceof JSONObject ? new JSONArray().put(apiResult.er.getData()) : new JSONArray(apiResult.er.getData());
                    newArrayForCopy.putAll(copiedAttachments);
                }
                if (apiResult.er.getFinalStatus() == MessageType.FAILED) {
                    logger.log(Level.SEVERE, "Exception while copying attachments during copy request operation: {0}", apiResult.er.getResultJSON(EntityOperation.ADD).get("response_status"));
                }
            }
            for (int i = 0; i < failedist.size(); i++) {//id which is invalid
                Long notFromParentAttachmentId = (Long) failedist.get(i);
                EntityBeanObject notFromParentAttachBean = EntityBeanObject.getNewBeanObject(Entity.getByName("attachment"));
                notFromParentAttachBean.setId(notFromParentAttachmentId);
                newArrayForCopy.put(notFromParentAttachBean);
            }
        }
        return newArrayForCopy;
    }

    // this method is used to get array for /chats API.
    public JSONArray getNewAttachmentIdForChat(JSONArray attachmentJSONArrayFromInput, Long chatId) throws Exception {
        // Copies the attachments found in the chat's messages and appends the input attachments
        // with their ids unchanged.
        JSONArray messages = ChatUtil.getInstance().getChatMessages(chatId).getJSONArray("messages");
        JSONArray chatAttArr = ChatUtil.getInstance().getAttachmentsFromMessages(messages);
        logger.log(Level.FINE, "Inside chat Attachment : {0}  and Input Attachment{1} for chat Id {2}", new Object[]{chatAttArr, attachmentJSONArrayFromInput,chatId});
        return getNewAttachmentIdsAfterCopy(chatAttArr, attachmentJSONArrayFromInput);
    }

    /**
     * Loads the request's personality data object after checks. A null id fails. An id whose
     * loading throws is resolved to the request it was merged into, which fails unless
     * considerParent is set. A request whose ISPARENT value is false fails unless considerTrash is
     * set, and the user must pass checkUserAccessPersmission. Errors are ServiceDesk exceptions
     * built by MessageUtil rather than SDPAPIException.
     */
    @Deprecated
    public DataObject validateAndGetWorkorderDO(Long woID, boolean considerTrash, boolean considerParent) throws Exception{
        if(woID == null){
            woAPIUtil.logSevereMessage(this, "WorkOrder ID is not provided");
            throw MessageUtil.getInstance().constructSDException("sdp.api.validation.id.required");
        }

        DataObject personalityDO = null;
        try {
            personalityDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(woID);
        } catch (Exception e) {
             e.printStackTrace();
             Long parentWoId = ConversationUtil.getInstance().getParentWoId(woID);
             if(woID == null || parentWoId == null) { // woId is null while getting parentwoid as well
                woAPIUtil.logInfoMessage(this, "Invalid Workorder ID provided");
                throw MessageUtil.getInstance().constructSDException("sdp.request.invalidrequestid.error", Arrays.asList(woID));
            }
            logger.log(Level.INFO, "Workorderid :: {0} does not exits, It merged with ::{1}", new Object[]{woID, parentWoId});
            if(!considerParent) {
                woAPIUtil.logInfoMessage(this, "User cannot perform this operation as the request "+woID+" merged with "+parentWoId);
                throw MessageUtil.getInstance().constructSDException("api.validation.request.operation.childid.error",Arrays.asList(woID,parentWoId));
            }
            personalityDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(parentWoId);
            woID = parentWoId;
        }
        if(personalityDO != null){
            if(!considerTrash){
                boolean isParent = (Boolean) personalityDO.getFirstValue("WorkOrder", "ISPARENT");
                if (!isParent) {
                    logger.log(Level.INFO, "User cannot perform this operation on trash request(s).");
                    throw MessageUtil.getInstance().constructSDException("api.validation.trash.invalid.operation");
                }
            } 
            if(!WorkOrderUtil.getInstance().checkUserAccessPersmission(woID, personalityDO, null)){
                woAPIUtil.logWarningMessage(this, "User is unauthorised to perform the operation");
                throw MessageUtil.getInstance().constructSDException("api.validation.unauthorised");
            }
        }
        return personalityDO;
    }

    /**
     * Reduced pre-write checks for maintenance requests: template scope and defaults only on add,
     * and no status, date or note checks. The priority matrix runs without a transient object, so
     * a mismatch fails instead of being dropped.
     */
    public void invokePreDBMaintenanceInputValidations(APIRequest request, WorkOrder woOldBean, WorkOrder woNewBean, Map<String, FieldDiff> diff) throws SDPAPIException, Exception{
        logger.log(Level.INFO, "Inside invokePreDBMaintenanceInputValidations method");
        EntityOperation operation = request.operation;
        validateUDFFields(request, woNewBean, woOldBean, diff);
        if (EntityOperation.ADD.equals(request.operation)) {
            validateTemplate(request, woOldBean, woNewBean, diff);
            WorkOrderAPIUtil.getInstance().applyTemplateDefaultValuesInBean(woNewBean, null, woNewBean.getTemplateID(), request.entity, EntityOperation.ADD, false);
        } 
        validateTemplateFields(woNewBean, request.userId, null, diff);
        validateMaxLengthForCI(woNewBean);
        validateMaxLengthForSpace(woNewBean);
        validateAndApplyPriorityMatrix(request, woNewBean, diff, null);
        validateAndSetRequestTemplateTasks(woNewBean, woOldBean, request);
        if (woNewBean.getIsServiceRequest()) {
            // Approvers are validated on add, or on update when given.
            if (EntityOperation.ADD.equals(operation) || (EntityOperation.UPDATE.equals(operation) && woNewBean.isUserGivenField("service_approvers"))) {
                validateServiceApprovers(woNewBean);
            }
            //SLA null check: on ADD without an SLA, the key is not present in the bean
            if ((EntityOperation.ADD.equals(operation) || (EntityOperation.UPDATE.equals(operation) && woNewBean.isUserGivenField("service_sla"))) && woNewBean.getServiceSLAId() != null) {
                // A given service SLA must be within the requester's scope as judged by
                // ServiceTemplateUtil.
                boolean isAllowed = ServiceTemplateUtil.getInstance().isAllowedSLAAssociation(woNewBean.getRequesterID(), woNewBean.getServiceSLAId());
                if (!isAllowed) {
                    woAPIUtil.logWarningMessage(this, "SLA not set because it is beyond this Requester's scope.");
                    throw new SDPAPIException(4001, "service_sla");
                }
            }
        }
    }

    /**
     * Tries to fetch the given requester from the allowed values; if that fails
     * and the logged in user may create requesters, the requester is created
     * with the given details.
     *
     * @param newBean {EntityBeanObject} request bean holding the requester.
     * @param userId {Long} requester id, replaced by the fetched or created id.
     */
    public void createRequesterWhenNotPresent(EntityBeanObject newBean, Long userId, WorkOrderTransientObject woTrans) throws Exception {
        // Does nothing unless the bean holds a requester object.
        Object requesterObj = newBean.opt("requester");
        if (requesterObj != JSONObject.NULL && requesterObj != null) {
            JSONObject requesterJSON = (JSONObject) requesterObj;
            APIRequest apiRequest = APIContext.getAPIRequest();
            try {
                // Any exception from the allowed-values lookup leads to the creation or import
                // fallback below.
                userId = fetchUserIdFromAllowedValues(apiRequest, newBean, requesterJSON);
            } catch (Exception e) {
                if (ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("CreateRequester")) {
                    // MSP or SCP setups pass the details through the
                    // updatePropsForNewUserFromRequest hook before the user is added.
                    if (ServiceDeskUtil.isMSPOrSCP()) {
                        requesterJSON = updatePropsForNewUserFromRequest(newBean, requesterJSON);
                    }
                    userId = UserAPIUtil.getInstance().addOrAssociateUserIntoInstance(requesterJSON, true);
                } else if (woTrans.getIsFromImportRequest()) { //SCENARIO: For import request, Not Valid Import Requester should also comue for creation,since importRequest validation is done at slave
                    userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();//IF tech though lacks any permission also,he is executing the import request,so he is set to requesterForcreation scenarios
                }
            }
            // If the lookup failed and neither fallback applied, the userId argument as passed in
            // is written, and only a null leaves the bean unchanged. Reassigning userId does not
            // reach the caller, who sees the result only in the bean.
            if (userId != null) {
                logger.log(Level.INFO, "Requester Id: {0}", userId);
                requesterJSON.put("id", userId);
                newBean.put("requester", requesterJSON);
            }
        }
    }

    /**
     * Protected so that a subclass can change how an existing requester is matched. It uses the
     * allowed-values check of the requester field.
     */
    protected Long fetchUserIdFromAllowedValues(APIRequest apiRequest, EntityBeanObject newBean, JSONObject requesterJSON) throws Exception {
        return APIFrameworkUtil.checkAllowedValueAndGetId(apiRequest.entity, EntityFields.getFieldByName(apiRequest.entity, "requester"), null, requesterJSON, null);
    }
    
    /**
     * True only for a requester caller with on-behalf-of enabled, when the on_behalf_of
     * allowed-values GET for userid, run as the caller, returns a result. Technicians and other
     * user types get false.
     */
    public boolean validateAssociatedAssetsForRequester(Long userid) throws Exception {

        Long loggedInUserID = HdServiceDeskUtil.getInstance().getUserId();
        String userType = ServiceDeskUtil.getInstance().getUserType();
        boolean isRequester = "Requester".equals(userType);
        String isOboEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_BEHALF_OF_USERFIELD", "RequesterFeatures");
        if ("true".equals(isOboEnabled) && isRequester) {
            APIRequest oboAllowedValuesRequest = SDPAPIUtil.invokeConvenienceOperation("user", userid, ("/requests/on_behalf_of/" + userid + ""), EntityOperation.GET, null, loggedInUserID, "allowed_values", null, false, false, false, false, null, Boolean.FALSE);
            Object resultData = oboAllowedValuesRequest.result;
            if (resultData != null) {
                logger.log(Level.INFO, " GETTING VALID OBO USER DETAILS : OBO ID : {0}  API USER ID {1}", new Object[]{userid, loggedInUserID});
                return true;
            }
        }
        return false;
    }

    /**
     * Reads search_criteria, given as an array or a single object, and returns the id from a
     * criterion on user or user.id whose condition is =, EQ, is or in. That id must be non-zero
     * and a valid on-behalf-of user, or else equal the API user. A second user criterion fails
     * after that criterion is itself checked. Returns null when no such criterion exists.
     */
    public Long validateInputForAssetAllowedValues(JSONObject listInfo, Long apiUserId) throws Exception {
        Long oboOrUserId = null;
        if (!JSONObject.NULL.equals(listInfo) && listInfo.has("search_criteria") && listInfo.opt("search_criteria") != null) {
            JSONArray searchCriteria = new JSONArray();
            if (listInfo.get("search_criteria") instanceof JSONArray) {
                searchCriteria = listInfo.optJSONArray("search_criteria");
            } else if (listInfo.get("search_criteria") instanceof JSONObject) {
                searchCriteria.put(listInfo.optJSONObject("search_criteria"));
            }
            if (searchCriteria != null && searchCriteria.length() > 0) {
                int alreadyUserCritMatched = 0;
                for (int i = 0; i < searchCriteria.length(); i++) {
                    JSONObject searchCriteriaObj = searchCriteria.optJSONObject(i);
                    // By operator precedence, an entry is skipped when it is null, lacks field, or
                    // has a field that is neither user nor user.id.
                    if (JSONObject.NULL.equals(searchCriteriaObj) || !searchCriteriaObj.has("field") || !"user".equals(searchCriteriaObj.optString("field")) && !"user.id".equals(searchCriteriaObj.optString("field"))) {
                        continue;
                    }
                    alreadyUserCritMatched++;
                    String condition = searchCriteriaObj.optString("condition");
                    if (condition.equals("=") || condition.equalsIgnoreCase("EQ") || condition.equalsIgnoreCase("is") || condition.equalsIgnoreCase("in")) {
                        Long siteIdFromInp = searchCriteriaObj.opt("value") != null && !JSONObject.NULL.equals(searchCriteriaObj.opt("value")) ? Long.valueOf(Long.parseLong(searchCriteriaObj.optString("value"))) : null;
                        Long oboId = searchCriteriaObj.optLong("value");
                        if ((oboId == 0 || !WorkOrderValidationUtil.getInstance().validateAssociatedAssetsForRequester(oboId)) && !oboId.equals(apiUserId)) {
                            WorkOrderAPIUtil.getInstance().logWarningMessage(this, "unscoped user id is given in the input");
                            throw new SDPAPIException(4001, "user.id");
                        }
                        oboOrUserId = oboId;
                    }
                    if (alreadyUserCritMatched > 1) {
                        WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Multiple User Criteria is not supported in /request/assets API call ");
                        throw new SDPAPIException(4001, "user.id");
                    }
                }
            }
        }
        return oboOrUserId;
    }
    
    /**
     * Hook to adjust the requester details before a new user is created from a request.
     */
    protected JSONObject updatePropsForNewUserFromRequest(EntityBeanObject newBean, JSONObject requesterJSON) throws Exception {
        // Returns the details unchanged; a subclass may adjust them before
        // createRequesterWhenNotPresent adds the user.
        return requesterJSON;
    }
    
    /**
     * Maps each CI id in the input to its asset id and returns new asset beans in input order.
     * Entries without an id, with id 0, or with no matching asset are left out.
     */
    public JSONArray convertCIIDToAssetID(JSONArray assetArr) throws Exception{
        JSONArray assetArrAfterModification = new JSONArray();
        if(assetArr != null && assetArr.length() != 0){
            for(int i=0; i<assetArr.length(); i++){
                JSONObject assetObj = assetArr.optJSONObject(i);
                if(assetObj.has("id")){
                    Long ciId = assetObj.optLong("id");
                    if(ciId != 0){
                        Long assetId = CMDBUtil.getInstance().getResourceID(ciId);
                        if(assetId != null){
                            EntityBeanObject assetBean = EntityBeanObject.getNewBeanObject(Entity.getByName("asset"));
                            assetBean.setId(assetId);
                            assetArrAfterModification.put(assetBean);
                        }
                        /**
                         * If ciId doesnot corresponds to any assetId , then for that particular value the corresponding entity will be filtered off when invoking validationInputs[same will be applicable to all negative imapcted values]
                         * , So exception cant be thrown here, so added a check both here and at validationInputs.
                         **/
                    }
                }
            }
        }
        logger.log(Level.INFO,"Asset Arr after modification  {0}",assetArrAfterModification);
        return assetArrAfterModification;
    }
    
    public boolean isValidRequesterForLoggedInTech(Long userId) throws Exception{
        // True when the requester allowed-values GET for userId, run as the current user, returns
        // a result; a null result gives false.
        APIResult apiResult = SDPAPIUtil.invokeConvenienceOperation("user", userId, ("/requests/requester/" + userId +
            ""), EntityOperation.GET, null, HdServiceDeskUtil.getInstance().getUserId(), "allowed_values", null, false, false, false, false, null, Boolean.FALSE).result;
        if (apiResult != null) {
            // Call was successful .so return true
            return true;
        }
        return false;
    }
}
