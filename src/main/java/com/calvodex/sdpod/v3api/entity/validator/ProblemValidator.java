/*
 * Validates and normalises problem records for API add and update calls before they are written.
 * validateAndPreProcess either checks a closure-action request on its own or maps a site id of -1
 * to null and hands over to the parent. validate runs the parent checks and extra field
 * authorization, then calls the pre-DB checks in a fixed order: dates, closure rules,
 * category/subcategory/item, site/group/technician, template tasks, and solutions. A null diff
 * means ADD and a non-null diff means UPDATE. The checks change the Problem bean in place, and the
 * chosen template tasks are left on the request as a transient value.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.Problem;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.sdpod.v3api.utils.problem.ProblemAPIUtil;
import com.calvodex.servicedesk.utils.LayoutField;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Problem-specific rules layered on the templating validator; the add/update mode is taken from
 * whether a FieldDiff map is present.
 */
public class ProblemValidator extends TemplatingEntityValidator {
    private static final Logger LOGGER = Logger.getLogger(ProblemValidator.class.getName());

    /**
     * Set on each validateAndSetSGT call and read only within that call.
     */
    private HdServiceDeskUtil hdSdUtil = null;

    public ProblemValidator(Entity entity) {
        super(entity);
    }

    /**
     * A closure-action request only checks the closure actions and skips the parent's
     * preprocessing; every other request goes through the site mapping and then the parent.
     */
    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        LOGGER.log(Level.FINE, "INSIDE validateand pre processor in problem validator");

        try {
            // This branch reads the stored bean from the request rather than newBean, because a
            // closure action acts on an already saved problem.
            if ("closure_action".equals(APIContext.getAPIRequest().convenienceOperationName)) {
                validateClosureAction(APIContext.getAPIRequest());
            } else {
                Long siteId = ((Problem)newBean).getSiteID();
                // A site id of -1 is replaced with JSONObject.NULL before the parent runs, so the
                // record is treated as having no site.
                if (siteId != null && siteId.equals(-1L)) {
                    newBean.put("site", JSONObject.NULL);
                }
                super.validateAndPreProcess(oldBean, newBean);
            }
        } catch (SDPAPIException sdpApiEx) {
            throw sdpApiEx;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Returns the parent's result; the problem checks run only when that result is true, and they
     * report failures by throwing.
     */
    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        boolean ret = super.validate(diff, currentBean, apiRequest);

        // authorize fields on update when basic validation is not skipped
        if (apiRequest.operation == EntityOperation.UPDATE && !apiRequest.requestPolicy.skipBasicValidation) {
            // On update, any field the parent's basic validation did not already cover (not in the
            // diff) is still put through the authorization check.
            List<Field> fields = EntityFields.getFields(entity);
            for (Field field : fields) {
                if (!diff.containsKey(field.getName())) { // not already done by basic validation
                    doFieldAuthorizationCheck(field, apiRequest.operation, currentBean, apiRequest);
                }
            }
        }
        
        // The authorization loop above has already run at this point, even when the parent
        // validation returned false.
        if (!ret) {
            return ret;
        }
        // ret is true here always

        invokePreDBInputValidations(diff, currentBean, apiRequest);

        return ret;
    }
    
    public void fillUdfDefaultValues (EntityBeanObject bean){

    }

    /**
     * Runs the problem checks in order; several of them rewrite bean values, so later checks see
     * the values earlier checks set.
     */
    private void invokePreDBInputValidations(Map<String, FieldDiff> diff, EntityBeanObject newBean, APIRequest apiRequest) throws SDPAPIException, Exception {
        Problem probNewBean = (Problem) newBean;
        EventType eventType;

        // Only an add call arrives without a diff, so a null diff is the add signal for every
        // check below.
        if (diff == null) {
            eventType = EventType.ADD;
        } else {
            eventType = EventType.UPDATE;
        }

        // The closure check runs before validateAndSetCSI and validateAndSetSGT, so mandatory
        // category, subcategory and item values are checked as submitted, before those steps
        // resolve or clear them.
        validateDateFields(eventType, diff, probNewBean);
        validateCloseForProblem(eventType, diff, probNewBean, apiRequest);
        validateAndSetCSI(eventType, diff, probNewBean);
        validateAndSetSGT(eventType, diff, probNewBean);
        validateAndSetProblemTemplateTasks(eventType, diff, probNewBean, apiRequest);
        validateAddSolution(eventType, diff);
    }

    /**
     * After the parent fills placeholders, an update that leaves reported_time empty keeps the
     * stored value.
     */
    @Override
    public void fillPlaceHolders(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
        super.fillPlaceHolders(oldBean, newBean, apiRequest);
        // Without this, an update that omits reported_time would carry a null reported time into
        // later checks and the save.
        if (apiRequest.operation == EntityOperation.UPDATE && newBean.getDateTimeValue("reported_time") == null) {
            newBean.put("reported_time", oldBean.getDateTimeValue("reported_time"));
        }
    }    

    /**
     * Runs only on update when reported_time changed, and compares it against the bean's due-by
     * and closed times.
     */
    private void validateDateFields(EventType eventType, Map<String, FieldDiff> diff, Problem bean) throws SDPAPIException {
        if ( EventType.UPDATE.equals(eventType) && diff.containsKey("reported_time")) {
            Long duebytime = bean.getDateTimeValue("due_by_time");
            Long closedtime = bean.getDateTimeValue("closed_time");
            Long reportedtime = bean.getDateTimeValue("reported_time");
            List<String> fields = new ArrayList<>();
            fields.add("reported_time");

            // The due-by check comes first, so it wins when both fail. Example: reported 1000, due
            // 900, closed 800 gives apicodes.80001, not 80000.
            if ((duebytime != null) && (duebytime < reportedtime)) {
                throw new SDPAPIException("apicodes.80001", 4001, fields);
            } else if ((closedtime != null) && (closedtime < reportedtime)) {
                throw new SDPAPIException("apicodes.80000", 4001, fields);
            }
        }
    }

    /**
     * The stored problem must already have the Closed status, and the input must carry a
     * closure_action array whose names are all enabled.
     */
    private void validateClosureAction(APIRequest apiRequest) throws Exception{
        Problem problemBean = ((Problem)apiRequest.inputData.getCurrentBeanObject());
        // The Closed status id is looked up by name each call and compared with the stored status
        // id; any other status fails with code 10007 and a localised message.
        if (!problemBean.getStatusID().equals(HdServiceDeskUtil.getInstance().getStatusID("Closed"))) {
            throw new SDPAPIException(SDResourceBundle.getDefaultLocaleResourceBundle().getString("problem.closureaction.notclosed"), 10007);
        } else {
            JSONObject inputJson = apiRequest.inputData.getInputJSON();
            if (inputJson.has("closure_action")) {
                ArrayList<String> enabled_actions = ProblemAPIUtil.getInstance().getEnabledClosureActions();
                JSONArray actions = inputJson.getJSONArray("closure_action");
                String unAuth_names = "";
                for (int i = 0; i < actions.length(); i++) {
                    JSONObject action = actions.getJSONObject(i);
                    // Names are lower-cased before the lookup, so "Notify" and "notify" are
                    // treated as the same action.
                    String name = action.optString("name").toLowerCase();
                    if (!enabled_actions.contains(name)) {
                        // Every rejected name is collected before failing. Example: rejected "a"
                        // then "b" gives "a,b" in the single exception.
                        unAuth_names = unAuth_names.isEmpty() ? name : unAuth_names.concat(",").concat(name);
                    }
                }
                if (!unAuth_names.isEmpty()) {
                    throw new SDPAPIException(4001, unAuth_names);
                }
            } else {
                // A closure-action request with no closure_action key fails with 4001 and no field
                // name.
                throw new SDPAPIException(4001);
            }
        }
    }

    /**
     * Runs the mandatory-field closure rules only when the problem is being set to Closed: on add
     * when the status is Closed, and on update only when status is in the diff.
     */
    private void validateCloseForProblem(EventType eventType, Map<String, FieldDiff> diff, Problem newBean, APIRequest apiRequest) throws SDPAPIException, Exception {
        Long closeID = HdServiceDeskUtil.getInstance().getStatusID("Closed");
        if (EventType.ADD.equals(eventType)) {
            LOGGER.log(Level.FINE, "ADD EVENT");
            // Passing a null diff into closeAllowed tells it this is an add, which changes how it
            // treats a missing UDF value.
            if (newBean.getStatusID().equals(closeID)) {
                LOGGER.log(Level.FINE, "ADD EVENT with close status, Checking Mandatory rules");
                closeAllowed(null, newBean, apiRequest);
                LOGGER.log(Level.FINE, "ADD EVENT with close status, Closure Rules Satisfied, Closing problem ");
            }
        } else {   // API update call
            // A problem that was already closed and is updated without touching status skips the
            // closure rules.
            if (diff.containsKey("status")) {
                Long newStatus = newBean.getStatusID();
                if ( newStatus != null && newStatus.equals(closeID)) {
                    closeAllowed(diff, newBean, apiRequest);
                }
            }
        }
    }

    /**
     * Checks that subcategory belongs to category and item belongs to subcategory, resolving valid
     * values and clearing leftovers. A value submitted with an invalid link fails with code 10004.
     */
    public void validateAndSetCSI(EventType eventType, Map<String, FieldDiff> diff, Problem newBean) throws SDPAPIException, Exception {
        Long oldCategoryId = null;
        Long oldSubCategoryId = null;
        Long oldItemId = null;
        if (diff != null) {
            // Old ids are known only for fields present in the diff; a field not in the diff
            // counts as old null.
            oldCategoryId = !diff.containsKey("category") ? null : (Long) diff.get("category").getOldValue();
            oldSubCategoryId = !diff.containsKey("subcategory") ? null : (Long) diff.get("subcategory").getOldValue();
            oldItemId = !diff.containsKey("item") ? null : (Long) diff.get("item").getOldValue();
        }

        // Ids are compared as strings so null matches null. Example: on update with category 5 not
        // in the diff, "null" differs from "5", so the checks still run.
        if (EventType.ADD.equals(eventType)
            || (!String.valueOf(oldCategoryId).equals(String.valueOf(newBean.getCategoryID()))
                || !String.valueOf(oldSubCategoryId).equals(String.valueOf(newBean.getSubCategoryID()))
                || !String.valueOf(oldItemId).equals(String.valueOf(newBean.getItemID())))) {

            LOGGER.log(Level.FINE, "UPDATE EVENT inside validate event. ");
            if (newBean.getCategoryID() != null) {
                if (newBean.getSubCategoryID() != null) {
                    JSONObject subCatJson = (JSONObject) newBean.opt("subcategory");
                    // The resolved subcategory id depends on the category and the old subcategory
                    // id; null means it could not be resolved under this category.
                    Long subCategoryId = ProblemAPIUtil.getInstance().validateAndGetSubCategoryIdForAPI(subCatJson, newBean.getCategoryID(), oldSubCategoryId);
                    Long itemId = null;

                    boolean isSubCategoryInInputData = (diff == null) || diff.containsKey("subcategory");
                    // An unresolved subcategory fails only when it was part of this request; on an
                    // add every field counts as part of the request.
                    if (subCategoryId == null && isSubCategoryInInputData && newBean.getSubCategoryID() != null) {  // invalid value
                        throw new SDPAPIException("sdp.api.v3.validation.csi.invalid", 10004, "subcategory");
                    } else {
                        // The resolved id replaces the submitted one, so a leftover subcategory
                        // that no longer fits is cleared to null here.
                        newBean.setSubCategoryID(subCategoryId);
                    }

                    if (newBean.getItemID() != null) {
                        JSONObject itemJson = (JSONObject) newBean.opt("item");
                        // The item is resolved against the subcategory id just set above, so a
                        // cleared subcategory affects the item lookup.
                        itemId = ProblemAPIUtil.getInstance().validateAndGetItemIdForAPI(itemJson, newBean.getCategoryID(), newBean.getSubCategoryID(), oldItemId);

                        boolean isItemInInputData = (diff == null) || diff.containsKey("item");
                        if (itemId == null && newBean.getItemID() != null && isItemInInputData) { // invalid value
                            throw new SDPAPIException("sdp.api.v3.validation.csi.invalid", 10004, "item");
                        } else {
                            newBean.setItemID(itemId);
                        }
                    }
                } else {
                    // (add || update) && newItemId != oldItemId -> invalid input (not a valid left over value, new value)
                    if (newBean.getItemID() != null && (EventType.ADD.equals(eventType) || !newBean.getItemID().equals(oldItemId))) {
                        // Without a subcategory, an item is rejected on add or when it differs
                        // from the diff's old item; otherwise it is cleared.
                        throw new SDPAPIException("sdp.api.v3.validation.csi.invalid", 10004, "item");
                    } else {
                        newBean.setItemID(null);
                    }
                }
            } else {
                // (add || update) && newSubCatId != oldSubCatId -> invalid input (not a valid left over value, new value)
                if (newBean.getSubCategoryID() != null && (EventType.ADD.equals(eventType) || !newBean.getSubCategoryID().equals(oldSubCategoryId))) {
                    // Without a category, a subcategory is rejected on add or when it differs from
                    // the old value; otherwise it is cleared to null.
                    throw new SDPAPIException("sdp.api.v3.validation.csi.invalid", 10004, "subcategory");
                } else {
                    newBean.setSubCategoryID(null);
                }
                // (add || update) && newItemId != oldItemId -> invalid input (not a valid left over value, new value)
                if (newBean.getItemID() != null && (EventType.ADD.equals(eventType) || !newBean.getItemID().equals(oldItemId))) {
                    // Same rule for the item when there is no category: a new item fails, and a
                    // matching leftover is cleared.
                    throw new SDPAPIException("sdp.api.v3.validation.csi.invalid", 10004, "item");
                } else {
                    newBean.setItemID(null);
                }
            }

        }

    }

    /**
     * Checks that the caller may use the problem's site, then validates group and technician
     * against that site, rejecting new invalid values with code 10003 and clearing leftovers.
     */
    public void validateAndSetSGT(EventType eventType, Map<String, FieldDiff> diff, Problem newBean) throws SDPAPIException, Exception {
        hdSdUtil = HdServiceDeskUtil.getInstance();
        // The site check passes if any one condition holds: update without a site change, a site
        // given, system user, SDAdmin role, not a technician, no restricted request access, or the
        // role to see requests outside any site. Only the last uses the request's userId rather
        // than the logged-in user. Otherwise the call fails with 4001 on site.
        if ( ((diff != null) && !diff.containsKey("site"))
            || (newBean.getSiteID() != null)
            || hdSdUtil.getSystemUser().equals(APIContext.getLoggedInUserId())
            || hdSdUtil.isUserContainsRole("SDAdmin", APIContext.getLoggedInUserId())
            || !hdSdUtil.isTechnicianCheck(APIContext.getLoggedInUserId())
            || !hdSdUtil.isRestrictedAccess("SDP_REQUEST", APIContext.getLoggedInUserId())
            || hdSdUtil.isUserContainsRole("ViewRequestsNotInAnySite", APIContext.getAPIRequest().userId)) {
            // IF SITE | GROUP | TECHNICIAN is present
            if (EventType.ADD.equals(eventType)
                || (diff.containsKey("site") || diff.containsKey("group") || diff.containsKey("technician"))) {

                // On add both stay null, so any group or technician that does not resolve is
                // treated as new input and rejected.
                Long oldGroupId = null;
                Long oldTechId = null;
                if (diff != null) {
                    // When group is not in the diff, its current value counts as the old value, so
                    // it passes the "changed" test; JSONObject.NULL from the diff is read as null.
                    oldGroupId = !diff.containsKey("group") ? newBean.getGroupID()
                        : (Long) (diff.get("group").getOldValue() == JSONObject.NULL ? null : diff.get("group").getOldValue());
                    oldTechId = !diff.containsKey("technician") ? newBean.getTechnicianID()
                        : (Long) (diff.get("technician").getOldValue() == JSONObject.NULL ? null : diff.get("technician").getOldValue());
                }

                // get group id and check if it is valid
                if (newBean.getGroupID() != null) {
                    JSONObject groupJson = (JSONObject) newBean.opt("group");
                    // The group is resolved against the problem's current site and the old group;
                    // null means it is not valid there.
                    Long groupId = ProblemAPIUtil.getInstance().validateAndGetGroupId( groupJson, newBean.getSiteID(), oldGroupId);

                    if (groupId == null) {
                        // invalid input
                        if (EventType.ADD.equals(eventType) || !newBean.getGroupID().equals(oldGroupId)) { // (add || update) && newGroupId != oldGroupId -> invalid input (not a valid left over value, new value)
                            throw new SDPAPIException("sdp.api.v3.validation.sgt.invalid", 10003, "group");
                        }
                        // valid value, not changed
                        boolean isGroupInInputData = (diff == null) || diff.containsKey("group");
                        if (EventType.UPDATE.equals(eventType) && newBean.getGroupID() != null &&  isGroupInInputData) { // else if update call, group in input data, not a valid left over value
                            // if group exists and updating to null and not in inputdata , its valid
                            throw new SDPAPIException("sdp.api.v3.validation.sgt.invalid", 10003, "group");
                        }
                    }
                    // Example: an update changes only the site, and group 7 is not in the diff, so
                    // oldGroupId is 7. If 7 does not resolve under the new site, neither throw
                    // fires and the group is cleared to null.
                    newBean.setGroupID(groupId);
                }
                // get technician id and check if it is valid
                if (newBean.getTechnicianID() != null) {
                    JSONObject techJson = (JSONObject) newBean.opt("technician");
                    // The technician is resolved against site and the already normalised group, so
                    // a group cleared above changes this lookup.
                    Long technicianId = HdUserAdminUtil.getInstance().validateAndGetTechIdForWorkOrderAPI(techJson, newBean.getSiteID(), newBean.getGroupID());

                    // If only the technician changed and the group lookup failed, the technician
                    // is retried against the site alone; on success the group is dropped so the
                    // two stay consistent.
                    if (technicianId == null && EventType.UPDATE.equals(eventType)) {
                        Boolean isGroupChanged = diff.containsKey("group");
                        Boolean isTechChanged = diff.containsKey("technician");

                        if (!isGroupChanged && isTechChanged) {
                            technicianId = UserAdminUtil.getInstance().validateAndGetTechIdForWorkOrderAPI(techJson, newBean.getSiteID());

                            if(technicianId != null){
                                newBean.setGroupID(null);
                            }
                        }
                    }

                    // The same rule as for group: unresolved new input fails, and an untouched
                    // leftover is cleared to null by the set below.
                    if (technicianId == null) {
                        // invalid input
                        if (EventType.ADD.equals(eventType) || !newBean.getTechnicianID().equals(oldTechId)) { // (add || update) && newTechId != oldTechId -> invalid input (not a valid left over value, new value)
                            throw new SDPAPIException("sdp.api.v3.validation.sgt.invalid", 10003, "technician");
                        }
                        // valid value, not changed
                        boolean isTechInInputData = (diff == null) || diff.containsKey("technician");
                        if (EventType.UPDATE.equals(eventType) && newBean.getTechnicianID() != null && isTechInInputData) {
                            throw new SDPAPIException("sdp.api.v3.validation.sgt.invalid", 10003, "technician");
                        }
                    }
                    newBean.setTechnicianID(technicianId);
                }
            }
        } else {
            // site not associated for user
            throw new SDPAPIException(4001, "site");
        }
    }

    /**
     * Returns the field names marked mandatory on the problem-closure form, cached per helpdesk
     * under problem_closure_fields.
     */
    private ArrayList closeMandatoryFields() throws Exception {
        ArrayList arrayList = (ArrayList) CacheUtil.getFromCache("problem_closure_fields", MDHThreadLocal.getHelpdesk());

        // A cache miss runs the Form_Customizer query; an empty result is cached as an empty list,
        // so it is not queried again.
        if (arrayList == null) {
            ArrayList array = new ArrayList();
            Criteria closeMan = new Criteria(Column.getColumn("Form_Customizer", "MANDATORY"), Boolean.TRUE, 0, false);
            closeMan = closeMan.and(new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), "CloseProblem_Man", 0, false));
            DataObject doClose = ResourcesUtil.getInstance().get("Form_Customizer", closeMan);
            // If no rows match, the table is missing from the DataObject and the list stays empty.
            if (doClose.containsTable("Form_Customizer")) {
                Iterator<Row> closeFields = doClose.getRows("Form_Customizer");
                while (closeFields.hasNext()) {
                    Row field = closeFields.next();
                    String fieldName = (String) field.get("FIELD_NAME");
                    array.add(fieldName);
                }
            }
            ArrayList tableList = new ArrayList();
            tableList.add("Form_Customizer");
            arrayList = array;
            // Form_Customizer is passed as the table list registered with the cached entry.
            CacheUtil.addToCache("problem_closure_fields", MDHThreadLocal.getHelpdesk(), arrayList, tableList);
        }
        return arrayList;
    }

    /**
     * Collects every unmet closure-mandatory field and fails once with code 4003 listing them all;
     * if nothing is missing, it stamps the closed time.
     */
    private void closeAllowed(Map<String, FieldDiff> diff, Problem newBean, APIRequest apiRequest) throws Exception {
        ArrayList<String> mandatoryList = new ArrayList<String>();
        // The permitted-field map is read from the request's transient values; a mandatory field
        // missing from it is skipped for most field types.
        Map<String, LayoutField> permittedFieldNameMap = (Map<String, LayoutField>) apiRequest.getTransientValue("permitted_fields");
        ArrayList closeManFields = closeMandatoryFields();
        Iterator closefield = closeManFields.iterator();

        while (closefield.hasNext()) {
            String getfield = (String) closefield.next();
            LayoutField layoutField = permittedFieldNameMap.get(getfield);
            // Example: mandatory fields [resolution, worklog], no resolution and no worklog yet:
            // the list becomes [resolution, worklogs] and the close fails.
            switch (getfield) {
                case "category":
                case "subcategory":
                case "item":
                case "urgency":
                case "priority":
                case "impact":
                    // An unpermitted reference field is skipped; a permitted one falls into the
                    // root_cause check below.
                    if (layoutField == null) {
                        break;
                    }
                    // permitted field: falls through to the reference value check

                case "root_cause":
                    // root_cause is checked whether or not it is permitted, like resolution below.
                    if (newBean.getReferEntityID(getfield) == null) {
                        mandatoryList.add(getfield);
                    }
                    break;
                case "associated_asset":
                    if (layoutField != null) {
                        // Asset and service are mandatory only when permitted, and an empty array
                        // counts as missing.
                        if (newBean.getAsset().length() == 0) {
                            mandatoryList.add(getfield);
                        }
                    }
                    break;
                case "affected_service":
                    if (layoutField != null) {
                        if (newBean.getServices().length() == 0) {
                            mandatoryList.add(getfield);
                        }
                    }
                    break;
                case "resolution":
                    // A null resolution id blocks closing even when the field is not in the
                    // permitted map.
                    if (newBean.getResolutionID() == null) {
                        mandatoryList.add(getfield);
                    }
                    break;
                case "worklog":
                    // A worklog must already exist for the problem; the check goes by the problem
                    // id, not by data in this request.
                    boolean isWorkLogAdded = WorklogUtil.getInstance().isWorklogAddedForEntity("Problem", newBean.getProbelmID());
                    if (!isWorkLogAdded) {
                        // The reported name is "worklogs", not the form's "worklog".
                        mandatoryList.add("worklogs");
                    }
                    break;
                case "tasks":
                    // pending tasks of the problem block the closure
                    String taskTableName =  "ProblemToTaskDetails";
                    // Looks for tasks linked to this problem through ProblemToTaskDetails that
                    // match the pending-task criteria.
                    SelectQueryImpl tsql = new SelectQueryImpl(Table.getTable("TaskDetails"));
                    tsql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
                    tsql.addSelectColumn(Column.getColumn(taskTableName, "PROBLEMID"));
                    tsql.addSelectColumn(Column.getColumn(taskTableName, "TASKID"));
                    Join jn = new Join("TaskDetails",taskTableName,new String[]{"TASKID"},new String[]{"TASKID"},2);
                    tsql.addJoin(jn);
                    Criteria TaskproblemIdCrit = new Criteria(Column.getColumn(taskTableName, "PROBLEMID"), newBean.getProbelmID(), 0);
                    Criteria pendingTaskCrit = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false,true);
                    tsql.setCriteria(TaskproblemIdCrit.and(pendingTaskCrit));
                    DataObject tasksDO = DataAccessUtil.getInstance().get(tsql);
                    // Any matching row means at least one pending task, which blocks closing.
                    if(tasksDO.containsTable("TaskDetails")){
                        mandatoryList.add(getfield);
                    }
                    break;
                default:
                    // UDF columns are mapped through ColumnAliases to their API name, because the
                    // permitted map and udf_fields are keyed by API name.
                    if(getfield.startsWith("UDF_")){
                        SelectQueryImpl squery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
                        squery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
                        squery.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));
                        squery.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
                        squery.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"));
                        Criteria crit1 = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), getfield, 0);
                        Criteria crit2 = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), MDHSettings.getInstance().getDynamicTableName("Problem_Fields"), 0);
                        squery.setCriteria(crit1.and(crit2));
                        DataObject udfDO = DataAccessUtil.getInstance().get(squery);

                        if(udfDO.containsTable("ColumnAliases")){
                            // The first alias row's API name is used, and the permission check is
                            // repeated with that name.
                            String beanUdfKeyname = (String) udfDO.getFirstValue("ColumnAliases", "API_NAME");
                            layoutField = permittedFieldNameMap.get(beanUdfKeyname);
                            if (layoutField != null) { //Permitted field. Check for mandatory field validation
                                // On add a missing or null UDF value is unmet; on update only an
                                // explicit null is, since an absent key means the stored value is
                                // kept.
                                if (((!newBean.getJSONObject("udf_fields").has(beanUdfKeyname) && diff == null)
                                     || (newBean.getJSONObject("udf_fields").has(beanUdfKeyname) && newBean.getJSONObject("udf_fields").isNull(beanUdfKeyname)))) {
                                     mandatoryList.add(beanUdfKeyname);
                                }
                            }
                        }
                    }
                    break;
            }
        }

        // Failing here leaves closed time unset, so a rejected close does not change it.
        if (mandatoryList.size() > 0) {
            throw new SDPAPIException("api.problem.close.failuremsg", 4003, mandatoryList);
        }
        newBean.setClosedTime(System.currentTimeMillis());
    }

    /**
     * Decides which template tasks to create and stores their ids on the request as transient
     * value problem_template_task_ids.
     */
    private void validateAndSetProblemTemplateTasks(EventType event, Map<String, FieldDiff> diff, Problem problemBean, APIRequest request) throws SDPAPIException, Exception {
        // On update, a template change without user-chosen task ids stores an empty list, so no
        // tasks from the new template are picked.
        if ((diff != null) && diff.containsKey("template") && !problemBean.isUserGivenField("problem_template_task_ids")) {
            request.setTransientValue("problem_template_task_ids", new ArrayList<Long>());
            return;
        }
        if (problemBean.has("problem_template_task_ids") && problemBean.isUserGivenField("problem_template_task_ids")) {
            JSONArray problemTemplateTasks = problemBean.getProblemTemplateTaskIds();

            // Task ids are checked on add, or on update when they changed or were given as an
            // empty array.
            if (problemTemplateTasks != null && (event == EventType.ADD || (event == EventType.UPDATE && (diff.containsKey("problem_template_task_ids") || problemTemplateTasks.isEmpty())))) {

                HashSet templateTaskIdSetInDB = ProblemAPIUtil.getInstance().getTemplateTasks(problemBean.getTemplateID().toString());
                // A template with no configured tasks accepts only an empty selection; any ids
                // fail with 4001.
                if(templateTaskIdSetInDB == null){
                    if(problemTemplateTasks.length() == 0){
                    request.setTransientValue("problem_template_task_ids", new ArrayList<Long>());
                    return;    
                  }
                  else{
                      LOGGER.log(Level.SEVERE, "Invalid key. No tasks is configured for this template. Field : {0}", "problem_template_task_ids");
                      throw new SDPAPIException(4001, "problem_template_task_ids");
                  }
                    
                }

                // The ids go into a set, so duplicates collapse. Example: [3,3,5] becomes {3,5}.
                HashSet inputTemplateTaskIdSet = new HashSet<Long>();
                if (problemTemplateTasks.length() > 0) {
                    for (int taskIndex = 0; taskIndex < problemTemplateTasks.length(); taskIndex++) {
                        JSONObject taskJSON = problemTemplateTasks.getJSONObject(taskIndex);

                        Long taskID = taskJSON.getLong("id");
                        if (!inputTemplateTaskIdSet.contains(taskID)) {
                            inputTemplateTaskIdSet.add(taskID);
                        }
                    }
                }
                // Every chosen id must belong to the template. Example: template {3,5,9} accepts
                // {3,5}, but {3,8} fails with 4001.
                if(!templateTaskIdSetInDB.containsAll(inputTemplateTaskIdSet)){
                    LOGGER.log(Level.SEVERE, "Invalid value. Given tasks does not match with configured tasks for this template. Field : {0}", "problem_template_task_ids");
                    throw new SDPAPIException(4001, "problem_template_task_ids");                    
                }

                // The stored list comes from the set, so it follows the set's order, not the input
                // order.
                request.setTransientValue("problem_template_task_ids", new ArrayList<Long>(inputTemplateTaskIdSet));
            }
        }
    }
    
    /**
     * On update, a resolution or workaround can be set only when the field had no earlier value.
     */
    private void validateAddSolution(EventType eventType,  Map<String, FieldDiff> diff) throws SDPAPIException,Exception {
        String [] solutionType = {"resolution","workaround"};
        for(String soln : solutionType){
            // equals(null) is false for a real old value, so a real old value throws; org.json's
            // JSONObject.NULL equals null, so a field that was empty passes.
            if ((EventType.UPDATE.equals(eventType) && diff.containsKey(soln)) && !diff.get(soln).getOldValue().equals(null)) {
            throw new SDPAPIException(4001, soln);
        }
        }
    } 
}
