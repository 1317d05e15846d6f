/*
 * Turns calls on a many-to-many relationship into queries and writes on its mapping table, where
 * each row joins the parent record named by the path to one associated record. The parent field
 * comes from the path's reference field or parent entity, and the other field is the remaining
 * reference; both steer getMappingQuery, on which every list, add and delete builds. Adds gather
 * all rows into one data object and write them together before history and after-listeners run,
 * while deletes work per id with a message each. bulkAssociationsChanged lets a parent's edit diff
 * stored and given association lists and route the difference through the history hook.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;

/**
 * Handler of a many-to-many relationship reached under one of its entities
 * (/requests/5/linked_requests): lists the associations of the parent record, adds associations
 * given as {relationship: [{field: {id}}...]} and deletes one by the associated record's id.
 */
public class MtoNRelationshipHandlerImpl extends DefaultEntityHandler
{
    /**
     * The same object the superclass receives, kept with its many-to-many type for table, field
     * and second-column lookups.
     */
    protected ManyToManyRelationship relationship;

    public MtoNRelationshipHandlerImpl(ManyToManyRelationship relationship)
    {
        super(relationship);
        this.relationship = relationship;
    }

    /** The relationship's field that refers to the parent record of the path. */
    protected Field getParentField(NavigationInfo navInfo)
    {
        if (navInfo == null) {
            return null;
        }
        // The path's reference field is matched by column first, so the choice does not rest on
        // the parent entity alone when both fields could refer to it.
        if (navInfo.getRefField() != null && navInfo.getRefField().getRefColumnName() != null) {
            Field f = EntityFields.getFieldByColumnName(relationship, navInfo.getRefField().getRefColumnName());
            if (f != null) {
                return f;
            }
        }
        return EntityFields.getRelationshipField(relationship, navInfo.getParentEntity());
    }

    /** The relationship's other field (the associated record). */
    protected Field getOtherField(Field parentField)
    {
        for (Field f : EntityFields.getFields(relationship)) {
            // The first reference field that is not the parent field, compared both by identity
            // and by name. With a null parent field, any reference field qualifies, so the first
            // in field order is returned.
            if (f.getRefEntity() != null && f != parentField && !f.getName().equals(parentField == null ? null : parentField.getName())) {
                return f;
            }
        }
        return null;
    }

    @Override
    protected APIResult handleEntityOperation(APIRequest apiRequest) throws Exception
    {
        // The response is named after the path's reference field when there is one, else after the
        // relationship's plural name.
        apiRequest.er = new EntityOrRelationshipResponse(getRelationName(apiRequest));
        try {
            switch (apiRequest.operation) {
                case ADD:
                    add(apiRequest);
                    break;
                case DELETE:
                    // Delete returns its own result, while add falls through to the shared return
                    // below after filling apiRequest.er.
                    return delete(apiRequest);
                case GET:
                default:
                    // GET, and any operation not handled above, lists the parent's associations
                    // after an authorization check with no bean.
                    checkAuthorization(apiRequest, null);
                    ListInfo li = getListInfo(apiRequest);
                    ListResponse lr = getList(li, apiRequest);
                    apiRequest.er = lr;
                    return new APIResult(lr);
            }
        } catch (SDPAPIException ex) {
            EntityMessages em = new EntityMessages();
            em.addFailure(ex);
            apiRequest.er.addMessages(em);
        }
        return new APIResult(apiRequest.er);
    }

    private String getRelationName(APIRequest apiRequest)
    {
        return apiRequest.navigationInfo != null && apiRequest.navigationInfo.getRefField() != null ? apiRequest.navigationInfo.getRefField().getName() : relationship.getPluralName();
    }

    private SelectQuery getMappingQuery(APIRequest apiRequest, Long otherId) throws Exception
    {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(relationship.getTableName()));
        sq.addSelectColumn(Column.getColumn(relationship.getTableName(), "*"));
        Field pf = getParentField(apiRequest.navigationInfo);
        Criteria c = null;
        // Without a parent field or parent id, no parent criterion is added and the query spans
        // all associations, subject to scoping.
        if (pf != null && apiRequest.navigationInfo.getParentId() != null) {
            c = new Criteria(Column.getColumn(relationship.getTableName(), pf.getColumnName()), apiRequest.navigationInfo.getParentId(), 0);
        }
        Field of = getOtherField(pf);
        if (otherId != null && of != null) {
            // andCrit is used because c is still null when no parent criterion was set.
            c = andCrit(c, new Criteria(Column.getColumn(relationship.getTableName(), of.getColumnName()), otherId, 0));
        }
        // The associated records' own table is joined in, so that scoping rules and handlers can read their columns.
        Entity other = of == null ? null : of.getRefEntity();
        // The join is skipped when the other entity lives in the mapping table itself or has no
        // table or identifier field.
        if (other != null && other.getTableName() != null && other.getIdentifierField() != null && !other.getTableName().equals(relationship.getTableName())) {
            sq.addJoin(new Join(relationship.getTableName(), other.getTableName(), new String[] { of.getColumnName() }, new String[] { other.getIdentifierField().getColumnName() }, Join.LEFT_JOIN));
            sq.addSelectColumn(Column.getColumn(other.getTableName(), "*"));
        }
        sq.setCriteria(c);
        // Scoping runs last, so its rules apply on top of the parent and other-record criteria.
        applyScopingRulesForSelectQuery(sq, apiRequest);
        return sq;
    }

    @Override
    public ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception
    {
        SelectQuery sq = getMappingQuery(apiRequest, null);
        int rowCount = input.getRowCount();
        // hasMore below is true only when more than rowCount rows come back. For example, 11 rows
        // for a row count of 10 means another page exists, and the 11th row is removed before
        // answering.
        sq.setRange(getRange(input, true));
        JSONArray rows = convertToJSONArray(apiRequest, sq, relationship, input);
        boolean hasMore = rows.length() > rowCount;
        if (hasMore) {
            rows.remove(rows.length() - 1);
        }
        input.setHasMoreRows(hasMore);
        // The reported count is the size of the trimmed page, not a total.
        return new ListResponse(getRelationName(apiRequest), rows, input, new EntityMessages(), rows.length(), hasMore);
    }

    /** The association rows: each reference field as the referred record's partial data. */
    public JSONArray convertToJSONArray(APIRequest apiRequest, SelectQuery query, ManyToManyRelationship relationship, ListInfo listInfo) throws Exception
    {
        DataObject dobj = DataAccess.get(query);
        JSONArray arr = new JSONArray();
        for (Iterator<?> it = dobj.getRows(relationship.getTableName()); it.hasNext();) {
            Row r = (Row) it.next();
            EntityBeanObject bean = EntityBeanObject.getNewBeanObject(relationship);
            for (Field f : EntityFields.getFields(relationship)) {
                // Only fields stored in the mapping table itself are copied, so columns of the
                // joined table do not become bean keys here.
                if (f.getColumnName() != null && relationship.getTableName().equals(f.getTableName())) {
                    bean.put(f.getName(), toJSONValue(f, r.get(f.getColumnName())));
                }
            }
            // the list's fields name the associated records' fields: the association keeps its own
            transform(bean, null, apiRequest);
            arr.put(bean);
        }
        return arr;
    }

    /** Adds the associations given; each must name an allowed record of the other entity. */
    @Override
    public void add(APIRequest apiRequest)
    {
        try {
            addAssociations(apiRequest);
        } catch (Exception e) {
            // Any failure, even one thrown partway through the items, is recorded on the response
            // instead of thrown. Since the write comes after the loop, one failing item means none
            // are written.
            recordFailure(apiRequest, e);
        }
    }

    private void addAssociations(APIRequest apiRequest) throws Exception
    {
        JSONObject input = apiRequest.inputData == null ? null : apiRequest.inputData.getInputJSON();
        Object given = input == null ? null : input.opt(relationship.getName());
        // The associations are read from the relationship's name, else from the path's reference
        // field name, else from the input's array.
        if (given == null && input != null && apiRequest.navigationInfo != null && apiRequest.navigationInfo.getRefField() != null) {
            given = input.opt(apiRequest.navigationInfo.getRefField().getName());
        }
        if (given == null && apiRequest.inputData != null) {
            // a bulk add: the associations are the input's items
            given = apiRequest.inputData.getInputArray();
        }
        if (given == null) {
            throw new SDPAPIException(4012, relationship.getName());
        }
        // A single object given is wrapped in a one-item array, so both shapes follow the same
        // loop.
        JSONArray items = given instanceof JSONArray ? (JSONArray) given : new JSONArray().put(given);
        Field pf = getParentField(apiRequest.navigationInfo);
        Field of = getOtherField(pf);
        WritableDataObject dobj = new WritableDataObject();
        List<EntityEvent> events = new ArrayList<>();
        JSONArray added = new JSONArray();
        DefaultEntityValidator validator = relationship.getValidator();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            EntityBeanObject bean = EntityBeanObject.getNewBeanObject(relationship, null);
            bean.trackUserGivenJSONKeys(true);
            for (String k : item.keySet()) {
                bean.put(k, item.get(k));
            }
            if (pf != null && apiRequest.navigationInfo.getParentId() != null) {
                // The parent id from the path overrides any parent reference the item gave.
                bean.put(pf.getName(), new JSONObject().put("id", apiRequest.navigationInfo.getParentId().toString()));
            }
            // Each item must name the other record as an object; otherwise the whole add fails on
            // that field's name.
            if (of == null || bean.optJSONObject(of.getName()) == null) {
                throw new SDPAPIException(4012, of == null ? relationship.getName() : of.getName());
            }
            // convertToDO below is passed only the request, so the bean must be set as current
            // before it runs.
            apiRequest.inputData.setCurrentBeanObject(bean);
            checkAuthorization(apiRequest, bean);
            validator.validateAndPreProcess(null, bean);
            validator.validate(null, bean, apiRequest);
            Long otherId = Long.valueOf(bean.getJSONObject(of.getName()).get("id").toString());
            // Duplicate check: the mapping query for this parent and other id, narrowed to the
            // second record when the relationship is listed on its own, must find nothing, or the
            // add fails.
            SelectQuery existing = getMappingQuery(apiRequest, otherId);
            narrowToPair(existing, pf, of, bean, false);
            if (!DataAccess.get(existing).isEmpty()) {
                throw new SDPAPIException(4001, of.getName());
            }
            EntityEvent event = new EntityEvent(EventType.ADD, relationship, apiRequest, null, bean, null);
            // Before-listeners run per item before its rows are built; after-listeners wait until
            // every item is written.
            fireBefore(event);
            // the association's rows as its handler makes them (with the handler's checks and the rows it adds)
            DataObject rows = convertToDO(apiRequest);
            for (String table : rows.getTableNames()) {
                for (Iterator<?> it = rows.getRows(table); it.hasNext();) {
                    dobj.addRow((Row) it.next());
                }
            }
            events.add(event);
            added.put(bean);
        }
        // All items are written in one add, and only after every item passed its checks.
        DataAccess.add(dobj);
        for (EntityEvent e : events) {
            apiRequest.inputData.setCurrentBeanObject(e.new_beanobj);
            // For each item, history gets the whole written data object, with that item's bean set
            // as current.
            appendAssociationHistory(apiRequest, true, dobj);
            fireAfter(e);
        }
        // The response data is the beans as built from input and path, not rows read back.
        apiRequest.er.setData(added);
        apiRequest.er.addMessages(new EntityMessages());
    }

    /** Deletes the association of the parent with the record whose id ends the path (or the ids given). */
    @Override
    public APIResult delete(APIRequest apiRequest)
    {
        try {
            return deleteAssociations(apiRequest);
        } catch (Exception e) {
            // Failures outside the per-id loop, such as missing ids or an exception that is not an
            // API error, are recorded here.
            recordFailure(apiRequest, e);
            return new APIResult(apiRequest.er);
        }
    }

    private APIResult deleteAssociations(APIRequest apiRequest) throws Exception
    {
        Long[] ids = getInputIds(apiRequest);
        if (ids == null || ids.length == 0) {
            throw new SDPAPIException(4007, "id");
        }
        // Each id gets its own message; an API error on one id is recorded and the loop moves on
        // to the next id.
        for (Long id : ids) {
            EntityMessages em = new EntityMessages(id);
            try {
                // Listeners of a delete read the removed association (parent and other record) as the old and the new bean.
                EntityBeanObject bean = EntityBeanObject.getNewBeanObject(relationship, null);
                Field pf = getParentField(apiRequest.navigationInfo);
                Field of = getOtherField(pf);
                SelectQuery query = getMappingQuery(apiRequest, id);
                JSONObject input = apiRequest.inputData == null ? null : apiRequest.inputData.getInputJSON();
                JSONObject cell = input == null ? null : input.optJSONObject(relationship.getName());
                // When the relationship is reached on its own, input under the relationship's name
                // must name the second record to pick one row. Without it, the delete of that id
                // fails on that field's name.
                narrowToPair(query, pf, of, cell == null ? new JSONObject() : cell, true);
                DataObject dobj = DataAccess.get(query);
                // Only the first matching row is removed.
                Row row = dobj.getFirstRow(relationship.getTableName());
                if (row == null) {
                    throw new SDPAPIException(4007, "id");
                }
                if (pf != null && apiRequest.navigationInfo.getParentId() != null) {
                    bean.put(pf.getName(), new JSONObject().put("id", apiRequest.navigationInfo.getParentId().toString()));
                }
                if (of != null) {
                    bean.put(of.getName(), new JSONObject().put("id", id.toString()));
                }
                if (apiRequest.inputData != null) {
                    apiRequest.inputData.setCurrentBeanObject(bean);
                }
                checkAuthorization(apiRequest, bean);
                EntityEvent event = new EntityEvent(EventType.DELETE, relationship, apiRequest, bean, bean, null);
                fireBefore(event);
                // The row is removed and written after before-listeners and before history and
                // after-listeners.
                dobj.deleteRow(row);
                DataAccess.update(dobj);
                // the history reads the removed row
                WritableDataObject removed = new WritableDataObject();
                // The history hook takes a data object, so the removed row is put into a new one.
                removed.addRow(row);
                appendAssociationHistory(apiRequest, false, removed);
                // deleteSuccess is set only after the write succeeded, so after-listeners see it
                // true.
                event.deleteSuccess = true;
                fireAfter(event);
            } catch (SDPAPIException ex) {
                em.addFailure(ex);
            }
            apiRequest.er.addMessages(em);
        }
        return new APIResult(apiRequest.er);
    }

    /**
     * Listed on its own (a matrix), the relationship keeps one association for each pair of its
     * fields: the query is narrowed to the pair's second record, which the item names (a delete needs it).
     */
    private void narrowToPair(SelectQuery query, Field pf, Field of, JSONObject item, boolean needed) throws SDPAPIException
    {
        // Narrowing applies only without a parent field, that is, when no path parent is known.
        // The second column's field is then used, unless it is the other field already constrained
        // by id.
        Field second = pf == null ? EntityFields.getFieldByColumnName(relationship, relationship.getSecondColumn()) : null;
        if (second == null || second == of) {
            return;
        }
        JSONObject ref = item.optJSONObject(second.getName());
        if (ref == null) {
            if (needed) {
                throw new SDPAPIException(4012, second.getName());
            }
            return;
        }
        // The reference id is parsed through its text, so a string or a number both work.
        query.setCriteria(andCrit(query.getCriteria(), new Criteria(Column.getColumn(relationship.getTableName(), second.getColumnName()), Long.valueOf(ref.get("id").toString()), 0)));
    }

    /**
     * Hands the associations that a parent's edit removed, then those it added, each set in one
     * sub-request of the parent's call on the relationship (its input the set's associations), to
     * addHistoryForBulkOperation; a failure recorded there fails the edit.
     */
    void bulkAssociationsChanged(APIRequest parentRequest, Field collection, Field parentField, JSONArray stored, JSONArray given) throws Exception
    {
        Field other = getOtherField(parentField);
        // Index 0 holds stored associations whose other record is not given (removed), and index 1
        // holds given ones not stored (added). For example, stored ids 1 and 2 with given ids 2
        // and 3 give removed [1] and added [3].
        JSONArray[] sets = { otherIdsMissing(stored, given, other), otherIdsMissing(given, stored, other) };
        for (int i = 0; i < sets.length; i++) {
            // An empty set makes no sub-request.
            if (sets[i].length() == 0) {
                continue;
            }
            APIRequest.SubApiRequest sub = (APIRequest.SubApiRequest) parentRequest.addSubRequest(collection, new InputData(sets[i], relationship, (Long[]) null), true);
            // The sub-request is built through addSubRequest but taken back out of the parent's
            // list, so only this method runs it.
            parentRequest.subRequest.remove(sub);
            sub.operation = i == 0 ? EntityOperation.DELETE : EntityOperation.ADD;
            sub.er = new EntityOrRelationshipResponse(relationship.getPluralName());
            // isAssociation is true only for the added set at index 1.
            addHistoryForBulkOperation(sub, i == 1);
            // A failure the hook records on the sub-response aborts the parent's edit. Removals
            // run before additions, so a failed removal means the additions are never handed on.
            if (sub.er.getFinalStatus() == MessageType.FAILED) {
                throw new SDPAPIException(4000, collection.getName());
            }
        }
    }

    /** The associations of the first list whose other record none of the second names. */
    private static JSONArray otherIdsMissing(JSONArray items, JSONArray others, Field other)
    {
        java.util.Set<String> ids = new java.util.HashSet<>();
        // With a null field both loops are skipped and nothing is reported missing. An entry
        // without the reference adds null to the ids.
        for (int i = 0; other != null && i < others.length(); i++) {
            JSONObject ref = others.optJSONObject(i) == null ? null : others.optJSONObject(i).optJSONObject(other.getName());
            ids.add(ref == null ? null : ref.optString("id"));
        }
        JSONArray missing = new JSONArray();
        for (int i = 0; other != null && i < items.length(); i++) {
            JSONObject ref = items.optJSONObject(i) == null ? null : items.optJSONObject(i).optJSONObject(other.getName());
            // Ids are compared as strings, so 5 and "5" match; items without the reference are
            // never reported.
            if (ref != null && !ids.contains(ref.optString("id"))) {
                missing.put(items.getJSONObject(i));
            }
        }
        return missing;
    }

    /**
     * Hook for the associations a parent's edit added (isAssociation) or removed in bulk, which the
     * sub-request's input holds: handlers override it to record them in history (and to run the
     * sub-request's own sub-requests, when it has any); nothing by default.
     */
    protected void addHistoryForBulkOperation(APIRequest apiRequest, Boolean isAssociation)
    {
    }

    /** Records an added (isAssociation) or removed association in the history of the records it joins; handlers override it. */
    protected void appendAssociationHistory(APIRequest apiRequest, Boolean isAssociation, DataObject entityDO) throws Exception
    {
    }

    /** Joins the referred entity's table through the column and selects its partial fields. */
    protected void appendRefEntityPartialFields(SelectQuery query, Entity refEntity, String column) throws Exception
    {
        // Nothing is joined when the column is not one of the relationship's fields.
        Field f = EntityFields.getFieldByColumnName(relationship, column);
        if (f != null) {
            addPartialDataColumnsForRefEntity(query, refEntity, f);
        }
    }
}
