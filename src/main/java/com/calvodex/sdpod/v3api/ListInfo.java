/*
 * Parses a list_info JSON once, in the constructor, into typed fields with defaults: start index
 * 1, ten rows and ascending order. The raw JSON is kept, and the list handler changes paging,
 * sort, selected fields and the total count as it runs. getListInfo then writes the current values
 * over a copy of the raw JSON for the response. The nested types wrap single parts of the request:
 * one search_fields entry, and the allowed_values_info block.
 */
package com.calvodex.sdpod.v3api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;

/**
 * The list_info of a list call: paging (start_index, row_count), sorting, the fields wanted,
 * search (search_fields, search_criteria), filter_by and whether the total count is wanted.
 */
public class ListInfo
{
    /** One entry of search_fields: a field name and the text to look for. */
    public static class SearchInput
    {
        private final String fieldName;
        private final Object fieldValue;

        public SearchInput(String fieldName, Object fieldValue)
        {
            this.fieldName = fieldName;
            this.fieldValue = fieldValue;
        }

        public String getFieldName()
        {
            return fieldName;
        }

        public String getFieldValue()
        {
            // Returns the value as text; a JSONObject value comes back as its JSON text, and a
            // null value as null.
            return fieldValue == null ? null : fieldValue.toString();
        }

        public Object getFieldValueObject()
        {
            return fieldValue;
        }

        /** The search inside a reference or UDF holder field: its value when that is a JSON object. */
        public JSONObject getRefEntitySearch()
        {
            // Returns null when the value is a string, a number or anything else that is not a
            // JSON object.
            return fieldValue instanceof JSONObject ? (JSONObject) fieldValue : null;
        }
    }

    /** Given when a list is asked for as the allowed values of another entity's field. */
    public static class AllowedValuesInfo
    {
        private final JSONObject info;

        public AllowedValuesInfo(JSONObject info)
        {
            this.info = info;
        }

        /** The entity whose field refers to the listed one (allowed_values_info.entity). */
        public com.calvodex.sdpod.v3api.entity.Entity getReferringEntity()
        {
            // Reads entity and falls back to referring_entity; returns null when neither key is
            // present.
            String name = info.optString("entity", info.optString("referring_entity", null));
            return name == null ? null : com.calvodex.sdpod.v3api.entity.Entity.getByName(name);
        }

        public com.calvodex.sdpod.v3api.entity.Field getReferringField()
        {
            com.calvodex.sdpod.v3api.entity.Entity e = getReferringEntity();
            // Returns null when no referring entity is found; the field name is read from the
            // field key.
            return e == null ? null : e.getFieldByName(info.optString("field", null));
        }

        public Long getReferringEntityId()
        {
            // The id goes through toString, so both a number and a numeric string work; a
            // non-numeric value throws NumberFormatException.
            return info.has("id") ? Long.valueOf(info.get("id").toString()) : null;
        }

        public JSONObject getJSON()
        {
            return info;
        }
    }

    private JSONObject listInfo;
    private int startIndex = 1;
    private int rowCount = 10;
    private String sortField;
    private JSONArray sortFields;
    private boolean ascending = true;
    private List<String> fieldsRequired;
    private List<String> selectedFields;
    private List<SearchInput> searchInput;
    private Rule searchRule;
    private Object filterBy;
    private String filterName;
    private Long totalCount;
    private boolean getTotalCount;
    private boolean hasMoreRows;
    private String globalSearchString;
    private AllowedValuesInfo allowedValuesInfo;
    private JSONArray groupByFields;

    public ListInfo()
    {
        this(new JSONObject());
    }

    public ListInfo(Object unused, JSONObject listInfo)
    {
        this(listInfo);
    }

    /** Reads a list_info JSON (the object itself, or one holding it under "list_info"). */
    public ListInfo(JSONObject json)
    {
        // A null JSON becomes an empty object, so a ListInfo always has raw JSON to copy and falls
        // back to the defaults below.
        if (json == null) {
            json = new JSONObject();
        }
        // Accepts either the list_info object itself or a wrapper holding it; for example,
        // {"list_info": {"row_count": 5}} reads row_count 5.
        if (json.optJSONObject("list_info") != null) {
            json = json.getJSONObject("list_info");
        }
        this.listInfo = json;
        startIndex = json.optInt("start_index", 1);
        // A start index below 1, such as 0 or -3, is clamped to 1.
        if (startIndex < 1) {
            startIndex = 1;
        }
        rowCount = json.optInt("row_count", 10);
        sortField = json.optString("sort_field", null);
        sortFields = json.optJSONArray("sort_fields");
        // Only desc, in any letter case, sorts descending; a missing or unknown sort_order keeps
        // the order ascending.
        ascending = !"desc".equalsIgnoreCase(json.optString("sort_order", "asc"));
        getTotalCount = json.optBoolean("get_total_count", false);
        globalSearchString = json.optString("search_text", null);
        JSONArray fr = json.optJSONArray("fields_required");
        if (fr != null) {
            fieldsRequired = new ArrayList<>();
            for (int i = 0; i < fr.length(); i++) {
                fieldsRequired.add(fr.getString(i));
            }
        }
        JSONObject sf = json.optJSONObject("search_fields");
        if (sf != null) {
            searchInput = new ArrayList<>();
            // Each search_fields key becomes one SearchInput, in the JSON object's key order.
            // Values keep their type, so a nested object can still be reached through
            // getRefEntitySearch.
            for (Iterator<String> it = sf.keys(); it.hasNext();) {
                String k = it.next();
                searchInput.add(new SearchInput(k, sf.get(k)));
            }
        }
        // search_criteria may be one rule object or an array of them; any other type leaves
        // searchRule null.
        Object crit = json.opt("search_criteria");
        if (crit instanceof JSONObject) {
            searchRule = RuleParser.getRule((JSONObject) crit);
        } else if (crit instanceof JSONArray) {
            searchRule = RuleParser.getRule((JSONArray) crit);
        }
        filterBy = json.opt("filter_by");
        // filter_by may be {"name": ...} or a bare string, and filterName is taken from either.
        // Other forms, such as {"id": 3}, leave filterName null.
        if (filterBy instanceof JSONObject) {
            filterName = ((JSONObject) filterBy).optString("name", null);
        } else if (filterBy instanceof String) {
            filterName = (String) filterBy;
        }
        allowedValuesInfo = json.optJSONObject("allowed_values_info") == null ? null : new AllowedValuesInfo(json.getJSONObject("allowed_values_info"));
        groupByFields = json.optJSONArray("group_by");
    }

    public JSONObject getListInfo()
    {
        // Copies the raw JSON through toMap so the stored list_info is not changed, then
        // overwrites paging and sort with the current values. sort_order is written only together
        // with sort_field, and total_count only once it has been set.
        JSONObject json = new JSONObject(listInfo.toMap());
        json.put("start_index", startIndex);
        json.put("row_count", rowCount);
        json.put("has_more_rows", hasMoreRows);
        if (sortField != null) {
            json.put("sort_field", sortField);
            json.put("sort_order", ascending ? "asc" : "desc");
        }
        if (totalCount != null) {
            json.put("total_count", totalCount);
        }
        return json;
    }

    public int getStartIndex()
    {
        return startIndex;
    }

    public void setStartIndex(int startIndex)
    {
        this.startIndex = startIndex;
    }

    public void setStartIndex(Integer startIndex)
    {
        // A null Integer resets the index to the first row.
        this.startIndex = startIndex == null ? 1 : startIndex;
    }

    public void incrementStartIndex()
    {
        // Moves to the next page; for example, from start 1 with 10 rows, the next start is 11.
        startIndex += rowCount;
    }

    public int getRowCount()
    {
        return rowCount;
    }

    public void setRowCount(int rowCount)
    {
        this.rowCount = rowCount;
    }

    public String getSortField()
    {
        return sortField;
    }

    public void setSortField(String sortField)
    {
        this.sortField = sortField;
    }

    public JSONArray getSortFields()
    {
        return sortFields;
    }

    public void setSortFields(JSONArray sortFields)
    {
        this.sortFields = sortFields;
    }

    public JSONObject getSortJSON()
    {
        return listInfo.optJSONObject("sort");
    }

    public boolean isAscending()
    {
        return ascending;
    }

    public void setAscending(boolean ascending)
    {
        this.ascending = ascending;
    }

    public List<String> getRequiredFields()
    {
        return fieldsRequired;
    }

    public void setFieldsRequired(List<String> fieldsRequired)
    {
        this.fieldsRequired = fieldsRequired;
    }

    public void setFieldsRequired(ArrayList<String> fieldsRequired)
    {
        this.fieldsRequired = fieldsRequired;
    }

    /** The fields the list's select was given (the required ones with those the handler added for its own reading); else the required ones. */
    public List<String> getSelectedFields()
    {
        return selectedFields != null ? selectedFields : fieldsRequired;
    }

    public void setSelectedFields(List<String> selectedFields)
    {
        this.selectedFields = selectedFields;
    }

    public List<SearchInput> getSearchInput()
    {
        return searchInput;
    }

    public Rule getSearchRule()
    {
        return searchRule;
    }

    public void setSearchRule(Rule searchRule)
    {
        this.searchRule = searchRule;
    }

    /** The filter_by given, as JSON text ({"name": ...} or {"id": ...}); null when none. */
    public String getFilterBy()
    {
        // JSONObject.NULL, which is what "filter_by": null parses to, counts as no filter.
        if (filterBy == null || JSONObject.NULL.equals(filterBy)) {
            return null;
        }
        // A non-object value is wrapped through toString, so "open" returns {"name":"open"}; an
        // object is returned as its own text.
        return filterBy instanceof JSONObject ? filterBy.toString() : new JSONObject().put("name", filterBy.toString()).toString();
    }

    public String getFilterName()
    {
        return filterName;
    }

    public void setFilterName(String filterName)
    {
        this.filterName = filterName;
        // Keeps filterBy in step with the name, so getFilterBy afterwards returns {"name":
        // filterName}.
        this.filterBy = new JSONObject().put("name", filterName);
    }

    /** Whether the call asked for the total count (get_total_count). */
    public Boolean getTotalCount()
    {
        return getTotalCount;
    }

    /** The total count found; null until set. */
    public Long getTotalCountValue()
    {
        return totalCount;
    }

    public void setTotalCount(Long totalCount)
    {
        this.totalCount = totalCount;
    }

    public void setTotalCount(int totalCount)
    {
        // Widens the int to a Long, after which getTotalCountValue is no longer null.
        this.totalCount = (long) totalCount;
    }

    public boolean hasMoreRows()
    {
        return hasMoreRows;
    }

    public void setHasMoreRows(boolean hasMoreRows)
    {
        this.hasMoreRows = hasMoreRows;
    }

    public String getGlobalSearchString()
    {
        return globalSearchString;
    }

    public AllowedValuesInfo getAllowedValuesInfo()
    {
        return allowedValuesInfo;
    }

    public List<String> getGroupByFields()
    {
        // Builds a new list from group_by on each call, so callers can change it without affecting
        // this object; returns null when group_by was not given.
        if (groupByFields == null) {
            return null;
        }
        List<String> l = new ArrayList<>();
        for (int i = 0; i < groupByFields.length(); i++) {
            l.add(groupByFields.getString(i));
        }
        return l;
    }
}
