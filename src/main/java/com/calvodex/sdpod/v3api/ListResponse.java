/*
 * Extends the generic response for list calls. Rows are kept both as the JSONArray written out
 * and, in data, as a JSONObject array for callers of getData. getResultJSON is replaced so that it
 * writes the rows under the name, then a list_info built from this response's row count, its
 * more-rows flag and the request's ListInfo, then the inherited response_status.
 */
package com.calvodex.sdpod.v3api;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.message.EntityMessages;

/**
 * Response of a list call: the rows under the plural name and list_info (start index, row count,
 * has_more_rows, total count when asked).
 */
public class ListResponse extends EntityOrRelationshipResponse
{
    private JSONArray rows;
    private ListInfo listInfo;
    private int rowCount;
    private boolean hasMoreRows;
    private Long totalCount;

    public ListResponse(String name, JSONArray rows, ListInfo listInfo, EntityMessages em, int rowCount, Boolean hasMoreRows)
    {
        super(name);
        this.rows = rows;
        // The rows are stored twice, in rows for the response JSON and in data for getData;
        // setRows keeps the two in step.
        this.data = toObjects(rows);
        this.listInfo = listInfo;
        this.rowCount = rowCount;
        // A null hasMoreRows counts as false.
        this.hasMoreRows = hasMoreRows != null && hasMoreRows;
        addMessages(em);
    }

    public ListResponse(String name)
    {
        this(name, new JSONArray(), new ListInfo(), new EntityMessages(), 0, Boolean.FALSE);
    }

    public void setRows(JSONArray rows, int rowCount, boolean hasMoreRows)
    {
        this.rows = rows;
        this.data = toObjects(rows);
        this.rowCount = rowCount;
        this.hasMoreRows = hasMoreRows;
    }

    /** The rows as the callers of getData() take them: one JSONObject (bean) a row. */
    private static JSONObject[] toObjects(JSONArray rows)
    {
        // A null array gives an empty JSONObject array; a row that is not a JSON object throws.
        JSONObject[] objects = new JSONObject[rows == null ? 0 : rows.length()];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = rows.getJSONObject(i);
        }
        return objects;
    }

    public JSONArray getRows()
    {
        return rows;
    }

    public ListInfo getListInfo()
    {
        return listInfo;
    }

    public void setTotalCount(long totalCount)
    {
        this.totalCount = totalCount;
    }

    public boolean hasMoreRows()
    {
        return hasMoreRows;
    }

    @Override
    public JSONObject getResultJSON(EntityOperation operation)
    {
        JSONObject result = new JSONObject();
        // Null rows still write an empty array, so the name key is always present.
        result.put(name, rows == null ? new JSONArray() : rows);
        JSONObject li = new JSONObject();
        li.put("has_more_rows", hasMoreRows);
        li.put("row_count", rowCount);
        if (listInfo != null) {
            li.put("start_index", listInfo.getStartIndex());
            if (listInfo.getSortField() != null) {
                li.put("sort_field", listInfo.getSortField());
                li.put("sort_order", listInfo.isAscending() ? "asc" : "desc");
            }
            if (listInfo.getTotalCountValue() != null) {
                li.put("total_count", listInfo.getTotalCountValue());
            }
        }
        // A total set on the response overwrites the one taken from ListInfo.
        if (totalCount != null) {
            li.put("total_count", totalCount);
        }
        result.put("list_info", li);
        putResponseStatus(result);
        return result;
    }
}
