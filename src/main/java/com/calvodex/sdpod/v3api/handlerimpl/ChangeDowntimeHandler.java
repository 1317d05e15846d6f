/*
 * Gives change-scoped rules to the downtimes of a change, which come in scheduled, actual, or
 * combined scheduled-and-actual rows. Write access depends on the parent change's stage. Link
 * access depends on the Planning and Release stage permissions. Users limited to scheduled or
 * actual downtimes get the other kind's fields locked, get only matching rows in queries, and get
 * actual times made mandatory in metainfo. Lists and single records are scoped by removing the
 * fields of stages the user cannot view. Deleting a combined row as an actual-only editor clears
 * just its actual half.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeDowntimeHandler extends DowntimeHandler
{

    private ChangeODAPIUtil chgODUtil = ChangeODAPIUtil.getInstance();

    private ChangeAdminODAPIUtil chgAdminOD = ChangeAdminODAPIUtil.getInstance();

    /**
     * This field is static, so every constructor call overwrites the single instance that all
     * downtime handlers share.
     */
    private static AccessTheChange acChange;

    /**
     * These values are stored in the TIME_TYPE column and in the bean's time_type field.
     */
    public static final String SCHEDULED_ACTUAL_DOWNTIME = "SCHEDULED_ACTUAL";

    public static final String SCHEDULED_DOWNTIME = "SCHEDULED";

    public static final String ACTUAL_DOWNTIME = "ACTUAL";

    private static final Logger LOGGER = Logger.getLogger(ChangeDowntimeHandler.class.getName());

    public ChangeDowntimeHandler(Entity entity) throws Exception
    {
        super(entity);
        acChange = AccessTheChange.getInstance();
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        if (!EntityOperation.GET.equals(apiRequest.operation)) {
            // Writes are gated on the parent change's stage, and the stage comes from the change
            // itself rather than from the downtime.
            JSONObject stageJSON = chgODUtil.getParentChangeJSON(apiRequest, null, Boolean.TRUE).getJSONObject("stage");
            String stageInternalName = stageJSON.optString("internal_name");
            // Adding or deleting a downtime is allowed only while the change is in Submission or
            // Planning.
            if (EntityOperation.ADD.equals(apiRequest.operation) || EntityOperation.DELETE.equals(apiRequest.operation)) {
                if (!(stageInternalName.equals("Submission") || stageInternalName.equals("Planning"))) {
                    return false;
                }
            }
            // An update is also allowed in Release, in addition to the add and delete stages.
            if (EntityOperation.UPDATE.equals(apiRequest.operation)) {
                if (!(stageInternalName.equals("Submission") || stageInternalName.equals("Planning") || stageInternalName.equals("Release"))) {
                    return false;
                }
            }
        }
        if (info.isFromLinks()) {
            String[] stagesToCheck = {"Planning", "Release"};
            for (String stageToCheck : stagesToCheck) {
                // In Release, any operation except GET is refused when the change is linked to a
                // release. The change bean is taken from eob, or from the parent info when eob is
                // null.
                if (stageToCheck.equals("Release") && (!apiRequest.operation.equals(EntityOperation.GET) && chgODUtil.isChangeAssociatedWithRelease(eob != null ? eob : info.parentInfo.getParentBean()))){
                    return false;
                }
                if(stageToCheck.equals("Release") && apiRequest.operation.equals(EntityOperation.ADD)){
                    return false;
                }
                JSONArray stageArray = chgAdminOD.getChangeStagesFromInternalNames(stageToCheck);
                // Link access is granted by the first stage, Planning or Release, whose
                // permissions authorize the parent bean. If neither does, the method returns
                // false.
                if (chgODUtil.authorizeStageLinks(info, stageArray, null, info.parentInfo.getParentBean(), apiRequest)) {
                    return true;
                }
            }
            return Boolean.FALSE;
        }
        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }

    @Override
    protected JSONArray getNonEditableFields(Long eid, EntityBeanObject eob, String oper){
        JSONArray fields = super.getNonEditableFields(eid, eob, oper);
        APIRequest apiRequest = APIContext.getAPIRequest();
        try{
            // The two flags set which pair of time fields is locked. For example, an editor of
            // scheduled times only cannot edit actual_start_time or actual_end_time.
            boolean canEditScheduled = chgODUtil.canEditDowntimeScheduleOnly(apiRequest);
            boolean canEditAactual = chgODUtil.canEditDowntimeActualOnly(apiRequest);

            if (canEditScheduled) {
                fields.put("actual_start_time");
                fields.put("actual_end_time");
            }
            if (canEditAactual) {
                fields.put("scheduled_start_time");
                fields.put("scheduled_end_time");
                if ("edit".equals(oper) && eob != null) {
                    // Example: an actual-only editor edits a SCHEDULED row. time_type is not
                    // ACTUAL, so the result is !canEditScheduled, which is true, and description
                    // and downtime_type are also locked. For an ACTUAL row the result is false
                    // here.
                    boolean canOnlyEditSchedule = ACTUAL_DOWNTIME.equals(eob.optString("time_type")) ? !canEditAactual : !canEditScheduled;
                    if (canOnlyEditSchedule) {
                        fields.put("description");
                        fields.put("downtime_type");
                    }
                }
            }
        } catch (Exception ex){
            // On failure the exception is logged, and the fields collected so far are still
            // returned.
            LOGGER.log(Level.SEVERE, "Exception while getting downtime non editable fields", ex);
        }
        return fields;
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception 
    {
        super.applyScopingRulesForSelectQuery(query, apiRequest);
        Criteria crit = null;
        // Schedule viewers see SCHEDULED_ACTUAL and SCHEDULED rows, and actual viewers see
        // SCHEDULED_ACTUAL and ACTUAL rows. When both conditions hold, the two filters are
        // combined.
        if (chgODUtil.canEditDowntimeScheduleOnly(apiRequest) || "true".equals(apiRequest.getTransientValue("CAN_VIEW_SCHEDULE_DOWNTIMES"))) {
            crit = new Criteria(Column.getColumn("Change_DownTimeDetails", "TIME_TYPE"), SCHEDULED_ACTUAL_DOWNTIME, 0);
            crit = crit.or(new Criteria(Column.getColumn("Change_DownTimeDetails", "TIME_TYPE"), SCHEDULED_DOWNTIME, 0));
        }
        if (chgODUtil.canEditDowntimeActualOnly(apiRequest) || "true".equals(apiRequest.getTransientValue("CAN_VIEW_ACTUAL_DOWNTIMES"))) {
            // When the schedule filter was not built, this seeds the criteria with
            // SCHEDULED_ACTUAL so that the OR below still includes combined rows.
            if (crit == null) {
                crit = new Criteria(Column.getColumn("Change_DownTimeDetails", "TIME_TYPE"), SCHEDULED_ACTUAL_DOWNTIME, 0);
            }
            crit = crit.or(new Criteria(Column.getColumn("Change_DownTimeDetails", "TIME_TYPE"), ACTUAL_DOWNTIME, 0));
        }
        if (crit != null) {
            Criteria origCrit = query.getCriteria();
            // The downtime filter is ANDed onto any existing criteria, so it narrows the query and
            // never widens it.
            query.setCriteria(origCrit == null ? crit : origCrit.and(crit));
        }
    }

    @Override
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception
    {
        JSONArray result = super.converToJSONArray(apiRequest, query, listInfo);
        LOGGER.log(Level.INFO, "Scoping Entity List Data.");
        JSONObject parentChangeJson = chgODUtil.getParentChangeJSON(apiRequest, null, Boolean.TRUE);
        EntityBeanObject obj = EntityBeanObject.getNewBeanObject(apiRequest.entity, new JSONObject().put("downtimes", result));
        // The parent change is merged in so that field removal by stage acts on a bean that
        // carries the change's data.
        obj.merge(parentChangeJson);
        scopeDowntimeFields(apiRequest, obj);
        return result;
    }

    private void scopeDowntimeFields(APIRequest apiRequest, EntityBeanObject obj) throws Exception {
        JSONObject parentChangeJson = chgODUtil.getParentChangeJSON(apiRequest, null, Boolean.TRUE);
        // The stages to check depend on the entity name, and each stage's fields are removed when
        // the user cannot view that stage.
        String[] stagesToCheck = chgODUtil.getStagesToCheckForSubentity(apiRequest.entity.getName());
        JSONArray stages = chgAdminOD.getChangeStagesFromInternalNames(stagesToCheck);
        for (int i = 0; i < stages.length(); i++) {
            JSONObject stageJSON = stages.getJSONObject(i);
            Boolean viewPermission = false;
            HashMap nonLogin = (HashMap) apiRequest.getTransientValue("nonLogin");
            try {
                // The check runs against the parent change JSON, not the downtime bean. An
                // exception is printed and leaves viewPermission false, so that stage's fields are
                // removed.
                viewPermission = acChange.authorizeUserOperation(stageJSON, parentChangeJson, "view", nonLogin, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!viewPermission) {
                chgODUtil.removeFields(stageJSON, obj, null);
            }
        }
    }

    @Override
    public void scopeEntityData(APIRequest apiRequest, EntityBeanObject obj){
        super.scopeEntityData(apiRequest,obj);
        LOGGER.log(Level.INFO, "Scoping Entity Data.");
        try{
            JSONObject parentChangeJson = chgODUtil.getParentChangeJSON(apiRequest, null, Boolean.TRUE);
            // The parent change's template is on the bean only while fields are scoped, and it is
            // removed again right after.
            obj.put("template", parentChangeJson.optJSONObject("template"));
            scopeDowntimeFields(apiRequest, obj);
            obj.remove("template");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception
    {
        // An actual-only editor who deletes a combined row removes only its actual part. The row's
        // actual times are nulled and its type is downgraded to SCHEDULED, so the schedule
        // survives.
        if (chgODUtil.canEditDowntimeActualOnly(apiRequest) && SCHEDULED_ACTUAL_DOWNTIME.equals(entityJSON.optString("time_type"))) {
            Long id = apiRequest.inputData.getCurrentEntityID();
            Field field = entity.getIdentifierField();
            String mainTable = field.getTableName();
            UpdateQueryImpl uq = new UpdateQueryImpl(mainTable);
            // The update is limited to the row named by the current entity id in the identifier
            // field's table.
            uq.setCriteria(new Criteria(Column.getColumn(mainTable, field.getColumnName()), id, 0));
            uq.setUpdateColumn("ACTUALSTARTTIME", null);
            uq.setUpdateColumn("ACTUALENDTIME", null);
            uq.setUpdateColumn("TIME_TYPE", SCHEDULED_DOWNTIME);
            DataAccessUtil.getInstance().update(uq);
        } else {
            super.handleDelete(entityDO, apiRequest, entityJSON);
        }
    }

    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception{
        JSONObject metainfo = super.getMetaInfoFor(apiRequest);
        JSONObject metainfoFields = metainfo.getJSONObject("fields");
        // Actual times are made mandatory only when the path names a change and the user may edit
        // only actual downtimes.
        if (apiRequest.navigationInfo.getEntityIdInPath("change") != null) {
            if (chgODUtil.canEditDowntimeActualOnly(apiRequest)) {
                metainfoFields.getJSONObject("actual_start_time").put("mandatory", true);
                metainfoFields.getJSONObject("actual_end_time").put("mandatory", true);
            }
        }
        return metainfo;
    }
}
