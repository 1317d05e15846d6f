/*
 * Serves settings entities through one entry point that reads or saves the whole settings table
 * instead of single records. GET turns every row of getEntityDO into JSON. ADD and UPDATE merge
 * the input items into those stored rows in convertToDO, write them, and read the table back for
 * the response. Tables keyed by a name rather than an id are matched by their primary key columns,
 * never gain rows, and show their stored fields alone; the API's own exceptions become failure
 * messages in the response.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.ListInfo;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.SettingsAPIHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;

/**
 * Base handler of settings entities: GET reads every row of the settings table, PUT saves the
 * rows given (matched by id, else by the table's key; new ones added to a table with an id).
 */
public class SettingsDefaultHandler extends DefaultEntityHandler implements SettingsAPIHandler
{
    public SettingsDefaultHandler(Entity entity)
    {
        super(entity);
    }

    @Override
    protected APIResult handleEntityOperation(APIRequest apiRequest) throws Exception
    {
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
        // The response is set on the request before the authorization check, so a refused call
        // still returns it with the failure message.
        apiRequest.er = er;
        try {
            checkAuthorization(apiRequest, null);
            // GET reads the settings; ADD and UPDATE both save through the same merge, and any
            // other operation fails with 4007.
            if (apiRequest.operation == EntityOperation.GET) {
                getSettings(apiRequest.inputData, er);
                er.addMessages(new EntityMessages());
            } else if (apiRequest.operation == EntityOperation.UPDATE || apiRequest.operation == EntityOperation.ADD) {
                saveSettings(apiRequest.inputData, er);
            } else {
                throw new SDPAPIException(4007);
            }
        } catch (SDPAPIException ex) {
            // Only the API's own exception becomes a failure message; any other exception leaves
            // this method.
            EntityMessages em = new EntityMessages();
            em.addFailure(ex);
            er.addMessages(em);
        }
        return new APIResult(er);
    }

    @Override
    public void getSettings(InputData inputData, EntityOrRelationshipResponse er) throws SDPAPIException
    {
        try {
            convertToJSON(getEntityDO(), er);
        } catch (SDPAPIException e) {
            // The API's own exception passes through unchanged; any other is logged and replaced
            // by 4000, so callers see only that type.
            throw e;
        } catch (Exception e) {
            LOGGER.log(java.util.logging.Level.SEVERE, "Reading the settings " + entity.getName() + " failed", e);
            throw new SDPAPIException(4000);
        }
    }

    @Override
    public void saveSettings(InputData inputData, EntityOrRelationshipResponse er) throws SDPAPIException
    {
        try {
            DataObject dobj = convertToDO(inputData.getInputJSON());
            DataAccess.update(dobj);
            // The table is read again so the response shows the stored state, including rows the
            // input did not touch.
            convertToJSON(getEntityDO(), er);
            er.addMessages(new EntityMessages());
        } catch (SDPAPIException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.log(java.util.logging.Level.SEVERE, "Saving the settings " + entity.getName() + " failed", e);
            throw new SDPAPIException(4000);
        }
    }

    /** Every row of the settings table; of a table shared with others, the rows whose internal fields hold their defaults (a form's fields). */
    protected DataObject getEntityDO() throws Exception
    {
        // a table keyed by a name (Chat_Settings by PARAMETER) has no id to join by
        SelectQuery sq = entity.getIdentifierField() == null ? new SelectQueryImpl(Table.getTable(entity.getTableName())) : getSelectQueryWithoutSelectColumns();
        addSelectColumnsToSelectQuery(sq, new ListInfo());
        // With no internal field that has a default, no criteria are set and every row of the
        // table is read.
        for (Field f : entity.getFields()) {
            if (f.isInternal() && f.getDefaultValue() != null && f.getColumnName() != null) {
                com.adventnet.ds.query.Criteria c = new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn(f.getTableName(), f.getColumnName()), f.getDefaultValue(), 0);
                sq.setCriteria(sq.getCriteria() == null ? c : sq.getCriteria().and(c));
            }
        }
        return DataAccess.get(sq);
    }

    /** The settings rows of the input ({entity: [..]} or {entity: {..}}), changed in the stored rows. */
    protected DataObject convertToDO(JSONObject inputJSON) throws Exception
    {
        DataObject dobj = getEntityDO();
        Object in = inputJSON == null ? null : inputJSON.opt(entity.getName());
        // A single object is wrapped in an array, and a missing key gives one empty object: {"x":
        // {..}} becomes [{..}], where x is the entity name.
        JSONArray arr = in instanceof JSONArray ? (JSONArray) in : new JSONArray().put(in == null ? new JSONObject() : in);
        String idCol = entity.getIdentifierField() == null ? null : entity.getIdentifierField().getColumnName();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.getJSONObject(i);
            Row row = null;
            // An item with an id is matched by it. An id that no stored row holds leaves the row
            // null, so the table gets a new row.
            if (idCol != null && item.has("id")) {
                row = dobj.getRow(entity.getTableName(), new Criteria(Column.getColumn(entity.getTableName(), idCol), Long.valueOf(item.get("id").toString()), 0));
            } else if (idCol == null || arr.length() == 1) {
                // Reached without an id only for a name-keyed table or a single-item input: the
                // row is matched by the key columns the item gives, and an item naming no key
                // takes the first stored row. With several items and an id column, an item without
                // an id becomes a new row.
                Criteria key = getKeyCriteria(item);
                row = key == null ? dobj.getFirstRow(entity.getTableName()) : dobj.getRow(entity.getTableName(), key);
            }
            boolean isNew = row == null;
            if (isNew && idCol == null) {
                // a table keyed by a name (Chat_Settings by PARAMETER) holds a row for each setting: a name no row holds is none
                List<String> keys = MetaDataUtil.getTableDefinitionByName(entity.getTableName()).getPrimaryKey().getColumnList();
                // The 4001 message lists, joined by commas, the names of the entity's fields whose
                // columns are key columns.
                throw new SDPAPIException(4001, entity.getFields().stream().filter(f -> f.getColumnName() != null && keys.contains(f.getColumnName().toUpperCase())).map(Field::getName).collect(java.util.stream.Collectors.joining(",")));
            }
            if (isNew) {
                row = new Row(entity.getTableName());
            }
            for (Field f : entity.getFields()) {
                // The identifier is never set from input, and only fields of the settings table
                // that the item carries change; other columns keep their stored values.
                if (f.getColumnName() != null && !f.isIdentifier() && item.has(f.getName()) && entity.getTableName().equals(f.getTableName())) {
                    row.set(f.getColumnName(), toStoredValue(f, item.get(f.getName())));
                }
            }
            if (isNew) {
                // New rows are added and matched ones updated in the same data object, so
                // DataAccess.update writes both in one call.
                dobj.addRow(row);
            } else {
                dobj.updateRow(row);
            }
        }
        return dobj;
    }

    /** The stored row that the item names by the table's key columns (a chat setting by its parameter); null when it names none. */
    private Criteria getKeyCriteria(JSONObject item) throws Exception
    {
        Criteria crit = null;
        List<String> keys = MetaDataUtil.getTableDefinitionByName(entity.getTableName()).getPrimaryKey().getColumnList();
        for (Field f : entity.getFields()) {
            // Column names are upper-cased before comparing with the key column list; each key
            // field the item carries adds one condition, all joined with and.
            if (f.getColumnName() != null && keys.contains(f.getColumnName().toUpperCase()) && item.has(f.getName())) {
                Criteria c = new Criteria(Column.getColumn(entity.getTableName(), f.getColumnName()), toStoredValue(f, item.get(f.getName())), 0);
                crit = crit == null ? c : crit.and(c);
            }
        }
        return crit;
    }

    /** A row without an id (keyed by a name) shows its stored fields alone. */
    @Override
    protected EntityBeanObject rowToJSON(DataObject dobj, Row main) throws Exception
    {
        if (entity.getIdentifierField() != null) {
            return super.rowToJSON(dobj, main);
        }
        EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
        for (Field f : entity.getFields()) {
            if (f.getColumnName() != null && entity.getTableName().equals(f.getTableName())) {
                // Every field on the settings table is put into the bean, whatever its stored
                // value.
                bean.put(f.getName(), toJSONValue(f, main.get(f.getColumnName())));
            }
        }
        return bean;
    }

    /** The settings rows as JSON objects in the response. */
    protected void convertToJSON(DataObject dobj, EntityOrRelationshipResponse er) throws Exception
    {
        List<JSONObject> list = new ArrayList<>();
        for (Iterator<?> it = dobj.getRows(entity.getTableName()); it.hasNext();) {
            EntityBeanObject bean = rowToJSON(dobj, (Row) it.next());
            // transform runs without a request, then the transformJSON hook sees the transformed
            // bean along with the whole data object.
            transform(bean, null, null);
            transformJSON(bean, dobj);
            list.add(bean);
        }
        // The data is always an array of row objects, even for one row or none.
        er.setData(list.toArray(new JSONObject[0]));
    }

    /** Hook: adjusts the JSON of one settings row. */
    protected void transformJSON(JSONObject obj, DataObject dobj) throws Exception
    {
    }
}
