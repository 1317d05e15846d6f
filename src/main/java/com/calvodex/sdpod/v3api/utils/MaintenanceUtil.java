/*
 * Builds MaintenanceHistory rows and their MaintenanceHistoryDiff rows, and writes one "update"
 * entry per call from the field diffs that an earlier step left on the request under the transient
 * key "schedulerFieldDiff". handleMaintenanceScheduleHistory puts the history row and all its diff
 * rows into one WritableDataObject and stores them together through ResourcesUtil. It then clears
 * the key so the same diffs are not written twice within that call. The instance holds no state,
 * so the single shared instance serves every caller.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.Collection;
import java.util.Map;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;

/**
 * History of scheduled maintenance (MaintenanceHistory and its diff rows): task changes, requests
 * generated and schedule changes.
 */
public class MaintenanceUtil
{
    private static final MaintenanceUtil INSTANCE = new MaintenanceUtil();

    public static MaintenanceUtil getInstance()
    {
        return INSTANCE;
    }

    /** A history row of the maintenance for the operation, by the current user now, with an optional description. */
    public Row constructMaintenanceHistoryRow(String operation, Long maintenanceId, String description)
    {
        Row row = new Row("MaintenanceHistory");
        row.set("MAINTENANCEID", maintenanceId);
        row.set("OPERATION", operation);
        row.set("OPERATIONOWNERID", APIContext.getLoggedInUserId());
        // OPERATIONTIME is the wall-clock time in milliseconds since the epoch, taken when the row
        // is built rather than when it is stored.
        row.set("OPERATIONTIME", System.currentTimeMillis());
        // DESCRIPTION is set only when one is given, so a null description leaves the column unset
        // instead of writing null into it.
        if (description != null) {
            row.set("DESCRIPTION", description);
        }
        return row;
    }

    /** A diff row of a history row: the field, its previous and its current value. */
    public Row constructMaintenanceHistoryDiffRow(Object historyId, String field, String previousValue, String currentValue)
    {
        Row row = new Row("MaintenanceHistoryDiff");
        row.set("HISTORYID", historyId);
        row.set("COLUMNNAME", field);
        row.set("PREV_VALUE", previousValue);
        row.set("CURRENT_VALUE", currentValue);
        return row;
    }

    /** Writes an "update" history entry with the schedule fields the call changed (transient "schedulerFieldDiff"). */
    public void handleMaintenanceScheduleHistory(APIRequest apiRequest) throws Exception
    {
        Object diff = apiRequest.getTransientValue("schedulerFieldDiff");
        Long maintenanceId = apiRequest.entityId;
        if (diff == null || maintenanceId == null) {
            return;
        }
        // The diffs may come as a map, whose values are taken, or as a collection; any other type
        // yields null and ends the call without writing anything.
        Collection<?> diffs = diff instanceof Map ? ((Map<?, ?>) diff).values() : diff instanceof Collection ? (Collection<?>) diff : null;
        if (diffs == null || diffs.isEmpty()) {
            return;
        }
        DataObject dobj = new WritableDataObject();
        Row h = constructMaintenanceHistoryRow("update", maintenanceId, null);
        dobj.addRow(h);
        // Elements that are not FieldDiff are skipped, yet the history row is still written even
        // when none of them is. Old and new values are stored as their toString text, with null
        // kept as null.
        for (Object o : diffs) {
            if (o instanceof FieldDiff) {
                FieldDiff d = (FieldDiff) o;
                // Each diff row takes the history row's HISTORYID, which ties it to the entry
                // built above in the same DataObject.
                dobj.addRow(constructMaintenanceHistoryDiffRow(h.get("HISTORYID"), d.getFieldOrColName(),
                        d.getOldValue() == null ? null : d.getOldValue().toString(), d.getNewValue() == null ? null : d.getNewValue().toString()));
            }
        }
        ResourcesUtil.getInstance().add(dobj);
        // Clearing the transient value means a second call within the same request stops at the
        // null check.
        apiRequest.setTransientValue("schedulerFieldDiff", null);
    }
}
