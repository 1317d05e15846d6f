/*
 * Reads DepartmentDefinition rows and turns each into a JSON object with string ids and JSON nulls
 * for a missing name or description. Head and site ids are nested only when they are set.
 * getDepartmentData builds a paged, searchable query from the list_info, while getDepartmentJSON
 * and isDeptHead each fetch by a single column.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.ListInfo;

/**
 * Departments (DepartmentDefinition): their list, one department's JSON, and whether a user heads one.
 */
public class DepartmentApiUtil
{
    private static final DepartmentApiUtil INSTANCE = new DepartmentApiUtil();

    public static DepartmentApiUtil getInstance()
    {
        return INSTANCE;
    }

    /** The departments that are not deleted, paged and searched by name as the list_info asks. */
    public JSONArray getDepartmentData(JSONObject listInfoJSON) throws Exception
    {
        ListInfo li = new ListInfo(listInfoJSON);
        SelectQuery sq = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
        // Rows with ISDELETED false and rows with ISDELETED null both count as live departments,
        // so rows created without the flag still appear.
        Criteria c = new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), Boolean.FALSE, 0).or(new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), null, 0));
        if (li.getSearchInput() != null) {
            // Only a search on name is used and other search fields are ignored. Each name input
            // adds one more condition, so several inputs must all match.
            for (ListInfo.SearchInput si : li.getSearchInput()) {
                if ("name".equals(si.getFieldName())) {
                    c = c.and(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), "*" + si.getFieldValue() + "*", 2, false));
                }
            }
        }
        sq.setCriteria(c);
        // Sorted by name in ascending order before the range is applied, so the list_info start
        // index and row count page through the alphabetical list.
        sq.addSortColumn(new SortColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"), true));
        sq.setRange(new com.adventnet.ds.query.Range(li.getStartIndex(), li.getRowCount()));
        DataObject dobj = DataAccess.get(sq);
        JSONArray arr = new JSONArray();
        for (Iterator<?> it = dobj.getRows("DepartmentDefinition"); it.hasNext();) {
            arr.put(toJSON((Row) it.next()));
        }
        return arr;
    }

    public JSONObject getDepartmentJSON(Long deptId) throws Exception
    {
        DataObject dobj = DataAccess.get("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, 0));
        Row r = dobj.getFirstRow("DepartmentDefinition");
        // An unknown id gives null. The deleted flag is not checked here, so a deleted department
        // is still returned.
        return r == null ? null : toJSON(r);
    }

    public boolean isDeptHead(Long userId) throws Exception
    {
        // True when at least one department row names the user as its head, deleted departments
        // included.
        return userId != null && !DataAccess.get("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTHEADID"), userId, 0)).isEmpty();
    }

    private static JSONObject toJSON(Row r)
    {
        JSONObject d = new JSONObject();
        // The department, head and site ids are all written as strings rather than numbers.
        d.put("id", String.valueOf(r.get("DEPTID")));
        d.put("name", r.get("DEPTNAME") == null ? JSONObject.NULL : r.get("DEPTNAME"));
        d.put("description", r.get("DEPTDESC") == null ? JSONObject.NULL : r.get("DEPTDESC"));
        if (r.get("DEPTHEADID") != null) {
            d.put("head", new JSONObject().put("id", String.valueOf(r.get("DEPTHEADID"))));
        }
        if (r.get("SITEID") != null) {
            d.put("site", new JSONObject().put("id", String.valueOf(r.get("SITEID"))));
        }
        return d;
    }
}
