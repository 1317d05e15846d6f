/*
 * Hooks into the change entity's lifecycle to tidy input, apply SLA, refresh cached access, keep
 * CI usage counts and send notifications. Before the database write, an add drops default
 * category, subcategory, item, group and change_owner values that fail validation, and every event
 * rebuilds short_description from description. Before conversion to a DataObject, SLA is applied
 * with flags taken from the keys the caller sent. After the write, users whose access may have
 * changed are pushed to the AccessTheChange cache. Deletes stop there; adds and updates go on to
 * role notifications, CI count changes and create or edit notifications. All helpers are
 * singletons that the static initializer resolves once and every event shares.
 */
package com.calvodex.servicedesk.changes.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.admin.ChangeSLAUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.setup.util.CSIUtil;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no per-event state, so the one shared instance can serve every event; all data arrives
 * through the EntityEvent or APIRequest arguments.
 */
public class CMSubmissionListener implements CMBaseListener {

    /**
     * Assigned once in the static block below; a field whose getInstance call was not reached
     * stays null.
     */
    private static AccessTheChange cmAcc;
    private static ChangeAdminODAPIUtil chgAdminOD;
    private static ChangeAdminUtil chgAdminUtil;
    private static ChangeTemplateODAPIUtil chgTpltOD;
    private static ServiceDeskUtil servUtil;
    private static ChangeODAPIUtil chgODUtil;
    /**
     * Lazily created by getInstance and reused for every later call.
     */
    private static CMSubmissionListener cmSubmissionListener = null;
    private static final Logger LOGGER = Logger.getLogger(CMSubmissionListener.class.getName());

    static {
        // Resolves the helper singletons in order; if one getInstance throws, the fields after it
        // are left unassigned and only the exception message is logged.
        try {
            cmAcc = AccessTheChange.getInstance();
            chgAdminOD = com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil.getInstance();
            chgAdminUtil = ChangeAdminUtil.getInstance();
            chgTpltOD = com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil.getInstance();
            servUtil = ServiceDeskUtil.getInstance();
            chgODUtil = com.calvodex.servicedesk.changes.util.ChangeODAPIUtil.getInstance();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error getting instance of utils", ex.getMessage());
        }
    }

    private CMSubmissionListener() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every call after it.
     */
    public static CMSubmissionListener getInstance() {
        if (cmSubmissionListener == null) {
            cmSubmissionListener = new CMSubmissionListener();
        }
        return cmSubmissionListener;
    }

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        LOGGER.log(Level.INFO, "Before DB Event Called");
        // Default-value validation runs only when the change is created; updates keep whatever
        // category, group and owner values they carry.
        if (event.getType().equals(EventType.ADD)) {
            validateDefaultCSIAndRemove(event.new_beanobj);
            validateDefaultSGTAndRemove(event.new_beanobj);
        }
        // Runs for every event type, so new_beanobj must be present even when the event is not an
        // add.
        updateShortDescription(event.new_beanobj);
    }

    /**
     * Method to update short description from description
     *
     * @param newBean input change bean
     */
    private void updateShortDescription(EntityBeanObject newBean) {
        // Acts only when description is present and non-empty; an empty string leaves any existing
        // short_description as it is. The HTML-stripped text is trimmed by StringUtil with a limit
        // of 245.
        if (newBean.has("description")) {
            String desc = newBean.optString("description");
            if (!desc.equals("")) {
                String trimmedDesc = StringUtil.getInstance().getUnHTMLTrimmedString(desc, 245);
                newBean.putOpt("short_description", trimmedDesc);
            }
        }
    }

    /**
     * Validate Default Site Group and Technician Values
     *
     * @param bean bean
     */
    private void validateDefaultSGTAndRemove(EntityBeanObject bean) throws Exception {
        // Reads site, group and change_owner from the bean; a present site or group object without
        // an id makes getLong throw, and that exception leaves this method.
        JSONObject siteJSON = bean.optJSONObject("site");
        JSONObject groupJSON = bean.optJSONObject("group");
        JSONObject coJSON = bean.optJSONObject("change_owner");
        Long siteId = siteJSON != null ? siteJSON.getLong("id") : null;
        Long groupId = groupJSON != null ? groupJSON.getLong("id") : null;
        // Any exception from validateSG, whatever its cause, drops the group and nulls groupId, so
        // the technician check below runs against the site alone.
        try {
            chgODUtil.validateSG(siteId, groupJSON);
        } catch (Exception ex) {
            bean.remove("group");
            groupId = null;
        }

        if (coJSON != null) {
            // The owner is checked against the site and the group that survived the step above; a
            // null result removes change_owner and leaves the rest of the bean untouched.
            Long techid = com.adventnet.servicedesk.setup.util.HdUserAdminUtil.getInstance().validateAndGetTechIdForAPI(coJSON, siteId, groupId, null);
            if (techid == null) {
                bean.remove("change_owner");
            }
        }
    }

    /**
     * Validate Default CSI Values
     *
     * @param bean bean object
     */
    private void validateDefaultCSIAndRemove(EntityBeanObject bean) throws Exception {

        // Category is never removed here; it is only passed as the parent when subcategory and
        // item are validated.
        JSONObject catJSON = bean.optJSONObject("category");
        JSONObject subCatJSON = bean.optJSONObject("subcategory");
        Long catId = catJSON != null ? catJSON.getLong("id") : null;
        Long subCatId = subCatJSON != null ? subCatJSON.getLong("id") : null;


        CSIUtil csiUtil = CSIUtil.getInstance();
        // Validates the subcategory under the category. A null or different id removes both
        // subcategory and item, because the item depends on the subcategory. Example: input id 15
        // and returned id 12 removes both keys.
        if (subCatJSON != null) {
            Long returnedID = csiUtil.validateAndGetSubCategoryIdForAPI(subCatJSON, catId, null);
            if (returnedID == null || !returnedID.equals(subCatId)) {
                bean.remove("subcategory");
                bean.remove("item");
            }
        }

        // Item is read again after the step above, so an item removed together with its
        // subcategory is not validated a second time.
        JSONObject itemJSON = bean.optJSONObject("item");
        if (itemJSON != null) {
            // Item must resolve to its own id under the category and the original subcategory id;
            // any other result removes only the item.
            Long returnedId = csiUtil.validateAndGetItemIdForAPI(itemJSON, catId, subCatId, null);
            if (returnedId == null || !returnedId.equals(itemJSON.getLong("id"))) {
                bean.remove("item");
            }
        }
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        LOGGER.log(Level.INFO, "After DB Event Called");

        // Runs before the delete check so that a deleted change still refreshes cached access for
        // its owner, requester and role users.
        handleSessionForRolesUpdate(event);
        // Everything after this point reads new_beanobj, which the delete path does not use.
        if (EventType.DELETE.equals(event.getType())) {
            return;
        }
        notifyCMCOCR(event);
        handleAssetCIRelationship(event);
        handleAddandUpdateNotifications(event);

    }

    /**
     * Keeps CMDB usage counts for the CIs linked through assets and services. Counts are tracked
     * separately under the module "Change" and the module "EmergencyChange".
     */
    private void handleAssetCIRelationship(EntityEvent event) throws Exception {
        EventType eventType = event.getType();
        String convOperName = event.request.convenienceOperationName;
        String moduleName = "Change";
        String oldModuleName = "EmergencyChange";
        Boolean isEmergency = event.new_beanobj.optBoolean("emergency");

        // The new emergency flag picks the module that counts now; the old module is the other
        // one, which is where counts sat before the flag flipped.
        if (isEmergency) {
            moduleName = "EmergencyChange";
            oldModuleName = "Change";
        }
        // On create, every linked CI gains one count under the current module.
        if (EventType.ADD.equals(eventType)) {
            HashSet ciIds = getAssociatedCIIds(event.new_beanobj);
            if (!ciIds.isEmpty()) {
                HdCMDBUtil.getInstance().incrementCount((Long[]) ciIds.toArray(new Long[ciIds.size()]),moduleName);
            }

        } else if (EventType.UPDATE.equals(eventType)) {
            // The update path branches on which of the emergency flag and the CI fields (assets or
            // services) differ; only the first matching branch runs.
            Boolean isEmergencyChanged = event.differingValues.containsKey("emergency");
            Boolean isCIChanged = (event.differingValues.containsKey("assets") || event.differingValues.containsKey("services"));
            // Only the flag flipped, so the same CI set moves from the old module to the new one:
            // a decrement under the old module, then an increment under the new.
            if (isEmergencyChanged && !isCIChanged) {
                HashSet oldCIIds = getAssociatedCIIds(event.old_ro_beanobj);
                if (!oldCIIds.isEmpty()) {
                    HdCMDBUtil.getInstance().decrementCount((Long[]) oldCIIds.toArray(new Long[oldCIIds.size()]), oldModuleName);
                    HdCMDBUtil.getInstance().incrementCount((Long[]) oldCIIds.toArray(new Long[oldCIIds.size()]), moduleName);
                }
            } else if (!isEmergencyChanged && isCIChanged) {
                // Only the CIs changed. Example: old {1,2} and new {2,3} give added {3} and
                // removed {1}, so CI 3 is incremented and CI 1 is decremented under the current
                // module.
                JSONObject ciObj = getCIDiff(getAssociatedCIIds(event.old_ro_beanobj), getAssociatedCIIds(event.new_beanobj));

                HashSet addedCIs = (HashSet) ciObj.opt("addedCIs");
                if (!addedCIs.isEmpty()) {
                    HdCMDBUtil.getInstance().incrementCount((Long[]) addedCIs.toArray(new Long[addedCIs.size()]), moduleName);
                }
                HashSet removedCIs = (HashSet) ciObj.opt("removedCIs");
                if (!removedCIs.isEmpty()) {
                    HdCMDBUtil.getInstance().decrementCount((Long[]) removedCIs.toArray(new Long[removedCIs.size()]), moduleName);
                }
            } else if (isEmergencyChanged && isCIChanged) {
                // Both changed. Old counts leave the old module, the old CIs that remain come back
                // under the new module, and added CIs are incremented. Example: old {1,2}, new
                // {2,3}, and the flag turns on: 1 and 2 go down under Change, 2 goes up under
                // EmergencyChange, and 3 goes up too.
                JSONObject ciObj = getCIDiff(getAssociatedCIIds(event.old_ro_beanobj), getAssociatedCIIds(event.new_beanobj));
                // Built as a separate set so that removeAll below edits only this copy and not the
                // sets held in ciObj.
                HashSet oldCIIds = getAssociatedCIIds(event.old_ro_beanobj);
                HashSet addedCIs = (HashSet) ciObj.opt("addedCIs");
                HashSet removedCIs = (HashSet) ciObj.opt("removedCIs");
                if (!oldCIIds.isEmpty()) {
                    HdCMDBUtil.getInstance().decrementCount((Long[]) oldCIIds.toArray(new Long[oldCIIds.size()]), oldModuleName);
                    oldCIIds.removeAll(removedCIs);
                    HdCMDBUtil.getInstance().incrementCount((Long[]) oldCIIds.toArray(new Long[oldCIIds.size()]), moduleName);
                }
                if (!addedCIs.isEmpty()) {
                    HdCMDBUtil.getInstance().incrementCount((Long[]) addedCIs.toArray(new Long[addedCIs.size()]), moduleName);
                }
            }
            else if ("move_to_trash".equals(convOperName)) {
                // Reached only when neither the emergency flag nor the CI fields differ and the
                // operation is move_to_trash; the CIs still linked lose one count under the
                // current module.
                HashSet ciIds = getAssociatedCIIds(event.new_beanobj);
                if (!ciIds.isEmpty()) {
                    HdCMDBUtil.getInstance().decrementCount((Long[]) ciIds.toArray(new Long[ciIds.size()]), moduleName);
                }
            }
        }
    }

    /**
     * Collects the ids of users whose access to this change may have shifted and hands them to
     * UpdateChangeRoleModifiedUsersInCache. Each changed field triggers its own cache call.
     */
    private void handleSessionForRolesUpdate(EntityEvent event) throws Exception{
        if (EventType.UPDATE.equals(event.getType())) {
            // For roles, only users present on one side but not both count as changed. Example:
            // old users {5,6} and new users {6,7} give {5,7}.
            if (event.differingValues.containsKey("roles")) {
                HashSet existingUsers = new HashSet();
                HashSet newUsers = new HashSet();
                HashSet existingGroups = new HashSet();
                HashSet newGroups = new HashSet();
                for (Object role : event.old_ro_beanobj.getJSONArray("roles")) {
                    JSONObject roleObj = (JSONObject) role;
                    if (!roleObj.isNull("user")) {
                        Long userId = roleObj.getJSONObject("user").getLong("id");
                        existingUsers.add(userId);
                    }
                    if (!roleObj.isNull("group")) {
                        Long groupId = roleObj.getJSONObject("group").getLong("id");
                        existingGroups.add(groupId);
                    }
                }
                for (Object role : event.new_beanobj.getJSONArray("roles")) {
                    JSONObject roleObj = (JSONObject) role;
                    if (!roleObj.isNull("user")) {
                        Long userId = roleObj.getJSONObject("user").getLong("id");
                        newUsers.add(userId);
                    }
                    if (!roleObj.isNull("group")) {
                        Long groupId = roleObj.getJSONObject("group").getLong("id");
                        newGroups.add(groupId);
                    }
                }
                // The symmetric difference is built as the union minus the intersection; the same
                // steps follow for groups.
                Set<Long> differingValues = new HashSet<>(existingUsers);
                differingValues.addAll(newUsers);
                Set<Long> commonUsers = new HashSet<>(existingUsers);
                commonUsers.retainAll(newUsers);
                differingValues.removeAll(commonUsers);
                Set<Long> differingGroups = new HashSet<>(existingGroups);
                differingGroups.addAll(newGroups);
                Set<Long> commonGroups = new HashSet<>(existingGroups);
                commonGroups.retainAll(newGroups);
                differingGroups.removeAll(commonGroups);
                // A role group stands for every technician in its queue, so the group is expanded
                // through the keys of getQueueTechnicians.
                for (Long groupId : differingGroups) {
                    differingValues.addAll(HdServiceDeskUtil.getInstance().getQueueTechnicians(groupId.toString()).keySet());
                }
                cmAcc.UpdateChangeRoleModifiedUsersInCache(differingValues);
            }
            // Both the previous and the new owner are refreshed; a side that is null is skipped,
            // so clearing the owner refreshes only the old one.
            if (event.differingValues.containsKey("change_owner")) {
                Set<Long> differingValues = new HashSet<>();
                if (!event.new_beanobj.isNull("change_owner")) {
                    differingValues.add(event.new_beanobj.getJSONObject("change_owner").getLong("id"));
                }
                if (!event.old_ro_beanobj.isNull("change_owner")) {
                    differingValues.add(event.old_ro_beanobj.getJSONObject("change_owner").getLong("id"));
                }
                cmAcc.UpdateChangeRoleModifiedUsersInCache(differingValues);
            }
            if (event.differingValues.containsKey("change_requester")) {
                Set<Long> differingValues = new HashSet<>();
                if (!event.new_beanobj.isNull("change_requester")) {
                    differingValues.add(event.new_beanobj.getJSONObject("change_requester").getLong("id"));
                }
                if (!event.old_ro_beanobj.isNull("change_requester")) {
                    differingValues.add(event.old_ro_beanobj.getJSONObject("change_requester").getLong("id"));
                }
                cmAcc.UpdateChangeRoleModifiedUsersInCache(differingValues);
            }
        }
        else if (EventType.ADD.equals(event.getType())||EventType.DELETE.equals(event.getType())) {
            // An add reads the new bean and a delete reads the old one. Every owner, requester and
            // role user and every technician of a role group is refreshed.
            Set<Long> differingValues = new HashSet<>();
            EntityBeanObject beanObj = EventType.ADD.equals(event.getType())? event.new_beanobj:event.old_ro_beanobj;
            if (!beanObj.isNull("change_owner")) {
                differingValues.add(beanObj.getJSONObject("change_owner").getLong("id"));
            }
            if (!beanObj.isNull("change_requester")) {
                differingValues.add(beanObj.getJSONObject("change_requester").getLong("id"));
            }

            // getJSONArray throws when the bean has no roles key, so both add and delete beans are
            // expected to carry a roles array, even an empty one.
            if (beanObj.getJSONArray("roles").length() > 0) {
                Set<Long> newGroups = new HashSet<>();
                for (Object role : beanObj.getJSONArray("roles")) {
                    JSONObject roleObj = (JSONObject) role;
                    if (!roleObj.isNull("user")) {
                        Long userId = roleObj.getJSONObject("user").getLong("id");
                        differingValues.add(userId);
                    }
                    if (!roleObj.isNull("group")) {
                        Long groupId = roleObj.getJSONObject("group").getLong("id");
                        newGroups.add(groupId);
                    }
                }
                for (Long groupId : newGroups) {
                    differingValues.addAll(HdServiceDeskUtil.getInstance().getQueueTechnicians(groupId.toString()).keySet());
                }
            }
            cmAcc.UpdateChangeRoleModifiedUsersInCache(differingValues);

        }
    }
    /**
     * Builds maps from role id to user ids for the manager, owner and requester fields, then sends
     * added-user and removed-user notifications for this change.
     */
    private void notifyCMCOCR(EntityEvent event) throws Exception {


        HashMap<Long, ArrayList> addedUserList = new HashMap();
        HashMap<Long, ArrayList> removedUserList = new HashMap();
        constructUsersList(event, "change_manager", "ChangeManager", addedUserList, removedUserList);
        constructUsersList(event, "change_owner", "ChangeOwner", addedUserList, removedUserList);
        constructUsersList(event, "change_requester", "ChangeRequester", addedUserList, removedUserList);

        // Read from the request's transient values under CHANGE_DO and passed unchanged to both
        // notify calls.
        DataObject changeDO = (DataObject) event.request.getTransientValue("CHANGE_DO");

        // Each notification is sent only when its map has at least one role entry.
        if (addedUserList.size() > 0) {
            chgODUtil.notifyRoles(addedUserList, event.new_beanobj.getId(), changeDO);
        }
        if (removedUserList.size() > 0) {
            chgODUtil.notifyRemovedUsers(removedUserList, event.new_beanobj.getId(), changeDO);
        }
    }

    /**
     * On add, sends the ChangeCreated and ChangeCreated_SMS templates to their configured users.
     * On an update with differences at or past the Approval stage, builds an HTML list of the
     * edited fields and sends Change_Edit.
     */
    private void handleAddandUpdateNotifications(EntityEvent event) throws Exception {

        //if entity add or update has differing values then send notification based on config
        NotificationUtil nUtil = NotificationUtil.getInstance();
        APIRequest apiRequest = event.request;
        ArrayList<Long> crtTechUsers = new ArrayList<>();
        DataObject changeDO = (DataObject) apiRequest.getTransientValue("CHANGE_DO");
        Long changeID = event.new_beanobj.getId();
        EntityOperation operation = apiRequest.operation;
        // && binds tighter than ||: either an add, or an update whose differingValues map is
        // non-null and non-empty.
        if (operation == EntityOperation.ADD
                || operation == EntityOperation.UPDATE && (event.differingValues != null && event.differingValues.size() > 0)) {
            if (EntityOperation.ADD == operation) {
                if (nUtil.isNotificationEnabled("ChangeCreated")) {
                    // Each template is checked separately against its own setting and its own user
                    // list, so either one can be sent without the other.
                    crtTechUsers = chgODUtil.getUsersToBeNotified("ChangeCreated");//notify changecreatech users
                    if (crtTechUsers != null && crtTechUsers.size() != 0) { //checks for empty userlist
                        LOGGER.log(Level.FINE, "addChange(): Notify CreateTech users {0}", Arrays.asList(crtTechUsers));
                        ChangeODAPIUtil.getInstance().notifyUsingTemplate(crtTechUsers, changeID, "ChangeCreated", changeDO, null);
                    }
                }
                if (nUtil.isNotificationEnabled("ChangeCreated_SMS")) {
                    crtTechUsers = chgODUtil.getUsersToBeNotified("ChangeCreated_SMS");//Notify CreateTech_SMS Users
                    if (crtTechUsers != null && crtTechUsers.size() != 0) {  //checks for empty userlist
                        LOGGER.log(Level.FINE, "addChange(): Notify CreateTech_SMS users {0}", Arrays.asList(crtTechUsers));
                        ChangeODAPIUtil.getInstance().notifyUsingTemplate(crtTechUsers, changeID, "ChangeCreated_SMS", changeDO, null);
                    }
                }
            }
            if (EntityOperation.UPDATE == operation) { //change edited
                // Stages are compared by numeric id, so every stage whose id is at or above the
                // Approval stage id receives edit notifications.
                Long approvalStageId = AccessTheChange.getInstance().getStageId("Approval");
                EntityBeanObject newBean = event.new_beanobj;
                Long currentStageId = newBean.optJSONObject("stage").optLong("id");
                if (currentStageId >= approvalStageId) { // change edit notification only from approval stage onwards
                    if (nUtil.isNotificationEnabled("Change_Edit")) {
                        StringBuilder editedFields = new StringBuilder();
                        // Only fields in these groups are listed: submission default fields,
                        // custom fields mapped to the template's Submission, Planning or Approval
                        // stage (matched by API name), and the fixed planning field list below.
                        List<String> submissionDefaultFields = ChangeTemplateODAPIUtil.getInstance().getSubmissionDefaultFields();
                        HashMap<Long, String> udfIdToApiMap = ChangeTemplateODAPIUtil.getInstance().getChangeUDFAPIToIdMap();
                        Long templateId = newBean.optJSONObject("template").optLong("id");
                        HashMap submnStageMappedUdf = ChangeTemplateODAPIUtil.getInstance().getStageMappedChUDFIdApiMap(templateId, "Submission", udfIdToApiMap);
                        HashMap planStageMappedUdf = ChangeTemplateODAPIUtil.getInstance().getStageMappedChUDFIdApiMap(templateId, "Planning", udfIdToApiMap);
                        HashMap approvalStageMappedUdf = ChangeTemplateODAPIUtil.getInstance().getStageMappedChUDFIdApiMap(templateId, "Approval", udfIdToApiMap);
                        Map<String, String> udfApiToAliasMap = ChangeTemplateODAPIUtil.getInstance().getCTUDFAPIToAliasMap("ApiToDisplay", true);

                        ArrayList planningDefaultFields = new ArrayList(Arrays.asList("descriptive_fields", "downtimes", "back_out_plan", "roll_out_plan", "checklist", "impact_details", "release_scheduled_start", "release_scheduled_end", "tasks"));
                        Map<String, FieldDiff> diffValues = event.differingValues;
                        Iterator diffIterator = diffValues.keySet().iterator();
                        HashMap editFieldsMap = new HashMap();
                        List<Long> usersToNotify = new ArrayList<Long>();
                        while (diffIterator.hasNext()) {
                            String field = (String) diffIterator.next();
                            // Starts from the new value of each differing field; the steps below
                            // turn it into readable text.
                            Object value = diffValues.get(field).getNewValue();
                            if (submissionDefaultFields.contains(field) || submnStageMappedUdf.containsValue(field) || planStageMappedUdf.containsValue(field) || planningDefaultFields.contains(field) || approvalStageMappedUdf.containsValue(field)) {
                                // A Long value for a field that names an entity is replaced by the
                                // name of the record it refers to.
                                value = (value instanceof Long && Entity.getByName(field) != null) ? APIFrameworkUtil.getRefEntityPartialData(diffValues.get(field).getField().getRefEntity(), (Long) value).getString("name") : value;
                                // A JSON value that carries display_value is reduced to that
                                // display text.
                                if(value instanceof JSONObject){
                                    JSONObject valueObj = (JSONObject) value;
                                    if(valueObj.has("display_value")){
                                        value = valueObj.get("display_value");
                                    }
                                }
                                // User fields are printed with the user's name. A null new value
                                // (a cleared field) prints an empty name, as in "change_owner::".
                                if (field.equalsIgnoreCase("change_owner") || field.equalsIgnoreCase("change_manager") || field.equalsIgnoreCase("change_requester")) {
                                    String userName = "";
                                    if (value != null) {
                                        userName = ServiceDeskUtil.getInstance().getUserName(new Long(value.toString()));
                                    }
                                    editedFields.append("\n<br><b>" + field + "::</b>" + userName);
                                } else {
                                    // Roles print one line per role that has a user; roles that
                                    // only hold a group add no line.
                                    if(field.equalsIgnoreCase("roles")){
                                        JSONArray rolesArray = (JSONArray) value;
                                        for (Object role : rolesArray) {
                                             JSONObject roleObj = (JSONObject) role;
                                             if (!roleObj.isNull("user")) {
                                                 Long userId = roleObj.getJSONObject("user").getLong("id");
                                                 String userName = ServiceDeskUtil.getInstance().getUserName(userId);
                                                 editedFields.append("\n<br><b>" + field + "::</b>" + userName);
                                             }
                                        }
                                    }
                                    else if (value instanceof JSONArray) {
                                        // Other arrays print one header and then the name of each
                                        // element that has one; an empty array adds nothing.
                                        JSONArray valueArray = (JSONArray) value;
                                        if (valueArray.length() > 0) {
                                            editedFields.append("\n<br><b>" + field + "::</b>");
                                            for (int i = 0; i < valueArray.length(); i++) {
                                                JSONObject valueObj = valueArray.getJSONObject(i);
                                                if (valueObj.has("name")) {
                                                    editedFields.append("\n<br>" + valueObj.get("name"));
                                                }
                                            }
                                        }
                                    } else {
                                        // Custom field API names are swapped for their alias so
                                        // the label in the mail matches the display name.
                                        if (udfApiToAliasMap.containsKey(field)) {
                                            field = udfApiToAliasMap.get(field);
                                        }
                                        editedFields.append("\n<br><b>" + field + "::</b>" + value);
                                    }

                                }
                            }
                        }
                        // The template fills its $EditedFields placeholder with this text.
                        editFieldsMap.put("$EditedFields", editedFields.toString());
                        // Recipients come from the pre-update bean: the manager, requester, owner
                        // and role users as they were before the edit. The list can hold the same
                        // id more than once when one user held several of these.
                        JSONObject oldBean = event.old_ro_beanobj;
                        if (!oldBean.isNull("change_manager")) {
                            usersToNotify.add(oldBean.getJSONObject("change_manager").getLong("id"));
                        }
                        if (!oldBean.isNull("change_requester")) {
                            usersToNotify.add(oldBean.getJSONObject("change_requester").getLong("id"));
                        }
                        if (!oldBean.isNull("change_owner")) {
                            usersToNotify.add(oldBean.getJSONObject("change_owner").getLong("id"));
                        }
                        for (Object role : event.old_ro_beanobj.getJSONArray("roles")) {
                            JSONObject roleObj = (JSONObject) role;
                            if (!roleObj.isNull("user")) {
                                Long userId = roleObj.getJSONObject("user").getLong("id");
                                usersToNotify.add(userId);
                            }
                        }
                        
                        // Sends nothing when no listed field produced a line, for example when
                        // only fields outside the groups above differ.
                        if(editedFields.length()>0){
                           ChangeODAPIUtil.getInstance().notifyUsingTemplate(usersToNotify, changeID, "Change_Edit", changeDO, editFieldsMap); 
                        }
                        

                    }
                }
            }
        }
    }

    /**
     * Adds one entry under the role's id to either the added map or the removed map when this
     * field matters for the operation.
     */
    private void constructUsersList(EntityEvent event, String fieldName, String internalName, HashMap<Long, ArrayList> addedUserList, HashMap<Long, ArrayList> removedUserList) throws Exception {
        EntityBeanObject newBeanObj = event.new_beanobj;
        JSONObject userJSON = newBeanObj.optJSONObject(fieldName);
        EntityOperation operation = event.request.operation;
        ArrayList users = new ArrayList();
        // && binds tighter than ||. An add counts only when the field is set; an update counts
        // only when this field differs.
        if (userJSON != null && operation == EntityOperation.ADD || operation == EntityOperation.UPDATE && event.differingValues.containsKey(fieldName)) {
            Long roleID = cmAcc.getRoleID(internalName);
            // A field that differs on update but is now null was cleared, so the previous holder's
            // id from the old bean goes into the removed map.
            if (userJSON == null) {
                userJSON = event.old_ro_beanobj.optJSONObject(fieldName);
                users.add(userJSON.getLong("id"));
                removedUserList.put(roleID, users);
            } else {
                // A set or changed field puts only the new holder into the added map. Example: an
                // owner changed from 10 to 11 gives {ownerRoleId: [11]}, and 10 is not placed in
                // the removed map.
                users.add(userJSON.getLong("id"));
                addedUserList.put(roleID, users);
            }
        }

    }

    @Override
    public void preConvertToDO(DataObject dobject, APIRequest request) throws Exception {
        // SLA is applied only when the request input carries a bean.
        EntityBeanObject userInput = request.inputData.getBeanObjectInInput();
        if (userInput != null) {
            applySLA(dobject, userInput);
        }
    }

    /**
     * Function to apply SLA for change
     *
     * @param changeDO
     * @param userInput
     */
    private void applySLA(DataObject changeDO, EntityBeanObject userInput) throws Exception {
        // On update, decides from the keys the caller sent which SLA inputs changed. Any other
        // operation passes all four flags as true with no current SLA.
        LOGGER.log(Level.INFO, "Applying SLA.");
        Set tobeVerfiedSet = userInput.keySet();
        Set SLAFields = new HashSet(); //All these fields affect SLA
        SLAFields.add("impact");
        SLAFields.add("risk");
        SLAFields.add("category");
        SLAFields.add("change_type");
        SLAFields.add("services");
        // The operation is read from the request in APIContext, not from the request passed to
        // preConvertToDO.
        if (EntityOperation.UPDATE.equals(APIContext.getAPIRequest().operation)) {
            // A template in the input counts as an SLA field only when it is an emergency
            // template.
            if (tobeVerfiedSet.contains("template")) {
                Long templateID = userInput.optJSONObject("template").optLong("id");
                if (ChangeTemplateUtil.getInstance().isEmergencyTemplate(templateID.toString())) {
                    SLAFields.add("template");
                }
            }
            Boolean hasSLAFieldsChanged = false;
            Boolean hasSSTChanged = false;
            Boolean hasSETChanged = false;
            Boolean hasSiteChanged = false;
            // Only the first match sets a flag, in this order: SLA fields, then start time, then
            // end time, then site. Example: input keys {risk, scheduled_start_time} set only
            // hasSLAFieldsChanged.
            if (!Collections.disjoint(tobeVerfiedSet, SLAFields)) {
                hasSLAFieldsChanged = true;
            } else if (tobeVerfiedSet.contains("scheduled_start_time")) {
                hasSSTChanged = true;
            } else if (tobeVerfiedSet.contains("scheduled_end_time")) {
                hasSETChanged = true;
            } else if (tobeVerfiedSet.contains("site")) {//If site change, try applying SLA again
                hasSiteChanged = true;
            }
            Row changeRow = changeDO.getRow("ChangeDetails");
            // The current SLA comes from the SLAID column of the ChangeDetails row and is null
            // when the row or the value is missing.
            Long currentSLA = (changeRow != null && changeRow.get("SLAID") != null) ? new Long(changeRow.get("SLAID").toString()) : null;
            ChangeSLAUtil.getInstance().applySLAForChange(changeDO, hasSLAFieldsChanged, hasSSTChanged, hasSETChanged, hasSiteChanged, currentSLA, true);
        } else {
            ChangeSLAUtil.getInstance().applySLAForChange(changeDO, true, true, true, true, null, true);
        }

    }

    /**
     * Function to get associated CI Ids from a change or emergency change
     *
     * @param beanObj
     * @return hashsetofCIIds
     */
    private HashSet<Long> getAssociatedCIIds(EntityBeanObject beanObj) throws Exception {
        // Returns the union of the CIs behind the change's assets and the CIs of its services; a
        // CI reached both ways is counted once.
        JSONArray assetObj = beanObj.optJSONArray("assets");
        JSONArray servicesObj = beanObj.optJSONArray("services");
        HashSet<Long> ciSet = new HashSet<>();
        for (int i = 0; i < assetObj.length(); i++) {
            // Each asset entry is cast to AssetBean, and the id of its ci bean is parsed from a
            // String into a Long.
            ciSet.add(Long.parseLong((String) ((EntityBeanObject) ((AssetBean) assetObj.get(i)).get("ci")).get("id")));
        }
        if (!servicesObj.isEmpty()) {
            ArrayList serviceIds = new ArrayList();
            for (int i = 0; i < servicesObj.length(); i++) {
                // Service ids are collected as raw values and resolved to CI ids in a single
                // getCIIDsForServices call.
                serviceIds.add(servicesObj.getJSONObject(i).get("id"));
            }
            ArrayList<Long> ciIds = ServiceDeskUtil.getInstance().getCIIDsForServices(serviceIds);
            ciSet.addAll(ciIds);
        }

        return ciSet;
    }

    /**
     * Function to get added and removed CIs
     *
     * @param oldCIObj
     * @param newCIObj
     * @return added and removed CIs JSONObject
     */
    private JSONObject getCIDiff(HashSet oldCIObj, HashSet newCIObj) {

        // Returns new minus old as addedCIs and old minus new as removedCIs; the size checks below
        // skip set work that cannot produce anything.
        JSONObject ciObj = new JSONObject();
        HashSet addedCIs = new HashSet();
        HashSet removedCIs = new HashSet();

        //Added CIs
        if (oldCIObj.size() < newCIObj.size()) {
            addedCIs = new HashSet(newCIObj);
            addedCIs.removeAll(oldCIObj);
            // When the set grows and the added count equals the growth, nothing was removed.
            // Example: {1,2} to {1,2,3} adds {3}, and 1 equals 3 minus 2, so removed stays empty.
            // For {1,2} to {2,3,4}, added {3,4} is not 1, so removed becomes {1}.
            if (addedCIs.size() != (newCIObj.size() - oldCIObj.size())) {
                removedCIs = new HashSet(oldCIObj);
                removedCIs.removeAll(newCIObj);
            }
        } else if (oldCIObj.size() > newCIObj.size()) {
            removedCIs = new HashSet(oldCIObj);
            removedCIs.removeAll(newCIObj);
            // Mirror of the case above for a shrinking set: removed matching the shrink means no
            // CI was added.
            if (removedCIs.size() != (oldCIObj.size() - newCIObj.size())) {
                addedCIs = new HashSet(newCIObj);
                addedCIs.removeAll(oldCIObj);
            }
        } else if (oldCIObj.size() == newCIObj.size()) {
            // Sets of the same size where old contains all of new are identical, so both results
            // stay empty.
            if (!oldCIObj.containsAll(newCIObj)) {
                addedCIs = new HashSet(newCIObj);
                addedCIs.removeAll(oldCIObj);
                removedCIs = new HashSet(oldCIObj);
                removedCIs.removeAll(newCIObj);
            }
        }
        // Both keys are always present, possibly as empty sets, so callers can call isEmpty
        // without a null check.
        ciObj.putOpt("addedCIs", addedCIs);
        ciObj.putOpt("removedCIs", removedCIs);
        return ciObj;
    }
}
