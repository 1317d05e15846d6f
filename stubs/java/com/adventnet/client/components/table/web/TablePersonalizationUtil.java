/* Stand-in for the vendor's list-view framework (com.adventnet.client), which no registry serves. */
package com.adventnet.client.components.table.web;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Per-user column widths of the table views.
 */
public class TablePersonalizationUtil {

    private static final Map<String, JSONObject> WIDTHS = new ConcurrentHashMap<>();

    /** Merges column widths (column name to width) into the user's widths for a view. */
    public static void updateColumnWidthForUser(String viewId, Long accountId, JSONObject widths) {
        JSONObject stored = WIDTHS.computeIfAbsent(viewId + ":" + accountId, k -> new JSONObject());
        synchronized (stored) {
            for (String column : widths.keySet()) {
                stored.put(column, widths.get(column));
            }
        }
    }

    /** The user's column widths for a view. */
    public static JSONObject getColumnWidthsForUser(String viewId, Long accountId) {
        return WIDTHS.getOrDefault(viewId + ":" + accountId, new JSONObject());
    }
}
