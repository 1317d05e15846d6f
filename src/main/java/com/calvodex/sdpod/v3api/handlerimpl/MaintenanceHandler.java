/*
 * Intercepts the suspend and enable operations on a maintenance record and passes all others to
 * the default handler. For these two it saves the new state, then sets the schedule's task admin
 * status, then writes a history row, and finally answers with the record read back.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import org.json.JSONObject;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.MaintenanceUtil;

/**
 * Base handler of scheduled maintenance entities. Its operations suspend and enable (resume) a
 * maintenance: its state (MaintenanceDetails.STATE) and the admin status of its schedule's
 * Task_Input row follow, and the history keeps the operation with the comments given.
 */
public class MaintenanceHandler extends DefaultEntityHandler
{
    /**
     * Admin status values handed to the Scheduler for the schedule's task input: enabled on
     * enable, disabled on suspend.
     */
    private static final int SCHEDULE_ENABLED = 3;
    private static final int SCHEDULE_DISABLED = 4;

    public MaintenanceHandler(Entity entity)
    {
        super(entity);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception
    {
        String operation = apiRequest.convenienceOperationName;
        if (!"suspend".equals(operation) && !"enable".equals(operation)) {
            return super.handleOperation(apiRequest);
        }
        boolean suspend = "suspend".equals(operation);
        // A missing id and an id with no MaintenanceDetails row both end in the same error on the
        // id field.
        DataObject dobj = apiRequest.entityId == null ? null : getEntityDO(apiRequest.entityId);
        Row details = dobj == null ? null : dobj.getFirstRow("MaintenanceDetails");
        if (details == null) {
            throw new SDPAPIException(4007, "id");
        }
        details.set("STATE", suspend ? "Suspended" : "Active");
        // The row is marked updated in the data object so that DataAccess.update writes the new
        // state.
        dobj.updateRow(details);
        DataAccess.update(dobj);
        // A maintenance with no schedule instance skips the scheduler, so only its state changes.
        if (details.get("INSTANCE_ID") != null) {
            Scheduler.getInstance().setTaskInputAdminStatus((Long) details.get("INSTANCE_ID"), suspend ? SCHEDULE_DISABLED : SCHEDULE_ENABLED);
        }
        JSONObject input = apiRequest.inputData == null ? null : apiRequest.inputData.getInputJSON();
        DataObject history = new WritableDataObject();
        // Comments are optional: with no input or no comments key, the history row gets null.
        history.addRow(MaintenanceUtil.getInstance().constructMaintenanceHistoryRow(operation, apiRequest.entityId, input == null ? null : input.optString("comments", null)));
        ResourcesUtil.getInstance().add(history);
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
        // The response re-reads the record, so it shows the state as stored after the update.
        er.setData(get(apiRequest.entityId));
        er.addMessages(new EntityMessages(apiRequest.entityId));
        return new APIResult(er);
    }
}
