/*
 * Extends the default entity handling with per-entity behaviour looked up in a static map of
 * DescriptiveFieldsUtil objects keyed by entity name. Authorization and child-history handling go
 * to the map entry for the current entity, but authorization does so only after the base check
 * passes. On add, the converted DataObject gains or updates a mapping row linking the new record
 * to its parent. History skips deletes and drops audit columns. Each constructor reassigns the
 * map, so one instance must be built before any method uses it.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.util.DescriptiveFieldsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class DescriptiveFieldHandler extends DefaultEntityHandler {
    /**
     * Shared by every instance and replaced wholesale by each constructor; lookups use
     * entity.getName(), so the current entity's name must be a key.
     */
    private static HashMap<String, DescriptiveFieldsUtil> descriptiveFieldsMap = null;

    public DescriptiveFieldHandler(Entity entity) throws Exception {
        super(entity);
        descriptiveFieldsMap = DescriptiveFieldsUtil.getDescriptiveFieldsUtils();
    }

    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        boolean parentIsAuth = super.isAuthorized(info, definedRoles, eob, apiRequest);
        if (!parentIsAuth) {
            return false;
        }
        // A base denial short-circuits; otherwise the entity's own util decides, so both checks
        // must grant access.
        return descriptiveFieldsMap.get(entity.getName()).isAuthorized(info, definedRoles, eob, apiRequest);
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject descriptiveFieldDO = super.convertToDO(apiRequest);
        // Only adds are changed; for any other operation the base DataObject is returned
        // untouched.
        if (apiRequest.operation.equals(EntityOperation.ADD)) {
            String mappingTable = apiRequest.navigationInfo.getRefField().getTableName();
            String descFieldTable = apiRequest.entity.getIdentifierField().getTableName();
            String mappingColumn = apiRequest.navigationInfo.getRefField().getColumnName();

            Row mappingRow = null;
            // The new record's identifier value from this row is what the mapping column receives
            // in both branches below.
            Row descFieldRow = descriptiveFieldDO.getRow(descFieldTable);
            // If base conversion already produced a mapping-table row, only its reference column
            // is filled in. Otherwise a new row is built, and the parent id is copied from the
            // record's row under the parent identifier's column name, so that row must carry a
            // column of that name.
            if (descriptiveFieldDO.containsTable(mappingTable) ) {
                mappingRow = descriptiveFieldDO.getRow(mappingTable);
                mappingRow.set(mappingColumn, descFieldRow.get(apiRequest.entity.getIdentifierField().getColumnName()));
                descriptiveFieldDO.updateRow(mappingRow);
            } else {
                mappingRow = new Row(mappingTable);
                mappingRow.set(mappingColumn, descFieldRow.get(apiRequest.entity.getIdentifierField().getColumnName()));
                String parentIdCol = apiRequest.navigationInfo.getParentEntity().getIdentifierField().getColumnName();
                mappingRow.set(parentIdCol, descFieldRow.get(parentIdCol));
                descriptiveFieldDO.addRow(mappingRow);
            }
        }
        return descriptiveFieldDO;
    }

    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo,
                                                     NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        List<FieldDiff> historyDiffValues = null;
        // History is built only for non-delete operations and only if this entity or the
        // navigation parent wants it; otherwise null is returned.
        if (!operation.equals("delete") && (entity.isHistoryNeeded() || (info != null && info.getParentEntity().isHistoryNeeded())) ) {
            historyDiffValues = getDiff(olddo, newdo);
            getDiffForHtmlField(oldBean, olddo, newBean, newdo, historyDiffValues);
        }
        return historyDiffValues;
    }

    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
        descriptiveFieldsMap.get(entity.getName()).handleHistoryForSubEntity(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
    }

    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        List<FieldDiff> diffs = super.getDiff(olddo, newdo);
        // audit fields are left out of the history diff
        List<FieldDiff> toRemove  = new ArrayList<>();
        // Matching diffs are collected first and removed after the loop, since removing while
        // iterating the list would fail. The match is by suffix, so a name like "last_updated_on"
        // is dropped too.
        for(FieldDiff diff : diffs) {
            String fieldName = diff.getFieldOrColName();
            if( fieldName.endsWith("updated_on") || fieldName.endsWith("updated_by") ) {
                toRemove.add(diff);
            }
        }
        diffs.removeAll(toRemove);
        return diffs;
    }
}
