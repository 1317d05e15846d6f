/*
 * Builds the rows of a many-to-many mapping table from an API request's input. getRelationshipDO
 * reads the relationship's value from the input JSON, wraps a single object as a one-item array
 * and turns each item into one row of the relationship's table. Each row also gets the parent
 * record's id from the navigation info, so the row links the parent to the given record.
 */
package com.calvodex.sdpod.v3api;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldTypes;

/**
 * Turns the input of a many-to-many add ({relationship: [{field: {id}}...]}) into mapping-table rows.
 */
public class MtoNJSONDOConverter
{
    private MtoNJSONDOConverter()
    {
    }

    /** The mapping rows of the input, with the parent record's id set in its column. */
    public static DataObject getRelationshipDO(APIRequest apiRequest) throws Exception
    {
        Entity rel = apiRequest.entity;
        WritableDataObject dobj = new WritableDataObject();
        JSONObject input = apiRequest.inputData == null ? null : apiRequest.inputData.getInputJSON();
        Object given = input == null ? null : input.opt(rel.getName());
        // The navigation's reference field name is tried only when the relationship's own name is
        // absent from the input.
        if (given == null && input != null && apiRequest.navigationInfo != null && apiRequest.navigationInfo.getRefField() != null) {
            given = input.opt(apiRequest.navigationInfo.getRefField().getName());
        }
        // No input at all fails the same way as input lacking the relationship, with 4012 naming
        // the relationship.
        if (given == null) {
            throw new SDPAPIException(4012, rel.getName());
        }
        // A single object becomes a one-item array, so {"id": 5} and [{"id": 5}] give the same
        // single row.
        JSONArray items = given instanceof JSONArray ? (JSONArray) given : new JSONArray().put(given);
        Field parentField = apiRequest.navigationInfo == null ? null : EntityFields.getRelationshipField(rel, apiRequest.navigationInfo.getParentEntity());
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            Row row = new Row(rel.getTableName());
            for (Field f : EntityFields.getFields(rel)) {
                // Only fields that have a column and are present in the item are set; other keys
                // of the item are ignored.
                if (f.getColumnName() != null && item.has(f.getName())) {
                    row.set(f.getColumnName(), FieldTypes.valueOf(f, item.get(f.getName())));
                }
            }
            // Set after the item's own values, so the navigation's parent id replaces any value
            // the item gave for that column.
            if (parentField != null && apiRequest.navigationInfo.getParentId() != null) {
                row.set(parentField.getColumnName(), apiRequest.navigationInfo.getParentId());
            }
            dobj.addRow(row);
        }
        return dobj;
    }
}
