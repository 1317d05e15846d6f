/*
 * Builds a fixed list of six module groups, each with its name and a display name localized from
 * "sdp.module." plus that name. It then cuts that list into one page using the list_info's start
 * index and row count, and returns the page as a ListResponse. A single shared instance serves
 * every call and keeps no state between calls.
 */
package com.calvodex.sdpod.v3api.utils;

import org.json.JSONArray;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.message.EntityMessages;

/**
 * The groups of notifications that workflow notification actions can send: one group per module
 * that has notification templates.
 */
public class WorkflowNotificationUtil
{
    private static final WorkflowNotificationUtil INSTANCE = new WorkflowNotificationUtil();
    /**
     * The order of this array is the order in which the groups are listed and paged.
     */
    private static final String[] MODULES = { "request", "problem", "change", "release", "project", "task" };

    public static WorkflowNotificationUtil getInstance()
    {
        return INSTANCE;
    }

    /** The notification groups, paged as the list_info asks. */
    public ListResponse getListResponse(ListInfo listInfo) throws Exception
    {
        JSONArray all = new JSONArray();
        for (String m : MODULES) {
            all.put(new org.json.JSONObject().put("name", m).put("display_name", SDResourceBundle.getI18nMsg("sdp.module." + m)));
        }
        // The start index is 1-based and raised to at least 1: with start 5 and row count 10, the
        // loop copies indices 4 and 5, so the page holds 2 groups.
        int start = Math.max(1, listInfo.getStartIndex());
        int count = listInfo.getRowCount();
        JSONArray page = new JSONArray();
        for (int i = start - 1; i < all.length() && page.length() < count; i++) {
            page.put(all.get(i));
        }
        // More rows remain while the last copied position is before the end: start 1 and count 4
        // give 0 + 4 < 6, so has_more_rows is true.
        boolean more = start - 1 + page.length() < all.length();
        listInfo.setHasMoreRows(more);
        return new ListResponse("wfnotification_groups", page, listInfo, new EntityMessages(), page.length(), more);
    }
}
