/*
 * Adds three things to the default entity pipeline for attachments: scoping to a record's mapping
 * table, a file answer at the attachment's own address, and an upload operation. When the current
 * call's path ends at a record's mapping collection, getParentField moves the parent test onto the
 * mapping table's ref_column. The select queries then inner-join that table, so list, get and
 * delete only reach that record's attachments. Every bean read gets a size object and a
 * content_url. A read at the content_url is authorized through the record found holding the
 * attachment, or through a key token when no one is signed in. Upload, attach and delete write or
 * remove mapping rows and then recompute the holder's flag column from what the table holds.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

/**
 * The attachments of the records (requests and their resolutions, notes, replies, tasks, chat
 * messages, changes): an attachment is its SDeskAttachment row, whose id is its stored file's
 * (FileInfo). A record holds it by a row of the mapping table that the record's collection field
 * names (its "table", the attachment's "column", the record's "ref_column"): under a record the
 * list, get and delete read through that table, and the record's "flag" field of the collection
 * says whether it has any. The upload operation stores the files sent with the call and, under a
 * record, adds them to it. At its own address (its content_url) an attachment answers its stored
 * file, or its details where JSON is asked for (format=json), to those who may read a record that
 * holds it.
 */
public class AttachmentHandler extends DefaultEntityHandler
{
    public AttachmentHandler(Entity entity)
    {
        super(entity);
    }

    /** Whether the path is under a record's collection of attachments kept in a mapping table. */
    private static boolean isUnderRecord(NavigationInfo nav)
    {
        // All four tests must pass. A null path, a path with no parent id (a top-level call) or a
        // reference field that is not a mapping collection leaves the default handling in place.
        return nav != null && nav.getParentId() != null && nav.getRefField() != null && isMappingCollection(nav.getRefField());
    }

    /** The collection field of the record that the current call's path is under; null for a call not under one. */
    private Field getHoldingField()
    {
        APIRequest req = APIContext.getAPIRequest();
        // The path is only taken when the thread's current call is on this same entity, compared
        // by name. When this handler runs inside another entity's call, for example to read
        // partial data for a reference, that path belongs to the other call and gives null here,
        // so no join is added.
        NavigationInfo nav = req == null || req.entity == null || !entity.getName().equals(req.entity.getName()) ? null : req.navigationInfo;
        return isUnderRecord(nav) ? nav.getRefField() : null;
    }

    /** Under a record, the record's id is in its collection's mapping table. */
    @Override
    protected Field getParentField(NavigationInfo navInfo)
    {
        // Outside a mapping collection the default parent field applies, so a path through an
        // ordinary reference is handled as for any other entity.
        if (!isUnderRecord(navInfo)) {
            return super.getParentField(navInfo);
        }
        Field f = navInfo.getRefField();
        // The internal _parent field names the mapping table and its ref_column as where the
        // parent id lives. buildListQuery filters on it and isInParent reads it from the mapping
        // row, instead of looking for a column on the attachment table.
        return new Field(entity, new JSONObject().put("name", "_parent").put("table", f.getTableName()).put("column", f.getRefColumnName()).put("type", "long").put("internal", true));
    }

    @Override
    protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception
    {
        SelectQuery sq = super.getSelectQueryWithoutSelectColumns();
        Field f = getHoldingField();
        if (f != null) {
            // The inner join drops attachments that have no mapping row in this collection. It
            // yields one row per mapping row of the attachment, and buildListQuery's criterion on
            // the ref_column then keeps only the rows of the path's record.
            sq.addJoin(new Join(entity.getTableName(), f.getTableName(), new String[] { entity.getIdColumn() }, new String[] { f.getColumnName() }, Join.INNER_JOIN));
        }
        return sq;
    }

    @Override
    protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception
    {
        super.addSelectColumnsToSelectQuery(query, input);
        Field f = getHoldingField();
        if (f != null) {
            // Selecting the mapping table's columns puts its rows into the DataObject. isInParent
            // reads the parent id from there through getParentField's table when a single
            // attachment is got, edited or deleted under the record.
            query.addSelectColumn(Column.getColumn(f.getTableName(), "*"));
        }
    }

    @Override
    protected EntityBeanObject rowToJSON(DataObject dobj, Row main) throws Exception
    {
        // Full rows and partial data both pass through withFileDetails, so lists, gets and
        // references to an attachment all carry size and content_url.
        return withFileDetails(super.rowToJSON(dobj, main));
    }

    @Override
    public EntityBeanObject getPartialData(Long id) throws Exception
    {
        return withFileDetails(super.getPartialData(id));
    }

    /** The attachment as its readers take it: its size in bytes and for display, and the URL of its content. */
    private EntityBeanObject withFileDetails(EntityBeanObject bean)
    {
        // A null bean or one without an id is returned untouched, since content_url needs the id.
        if (bean == null || bean.getId() == null) {
            return bean;
        }
        Object size = bean.opt("size");
        // A size already turned into its {value, display_value} object is left as it is, so a bean
        // passing through here twice is not nested.
        if (size != null && !JSONObject.NULL.equals(size) && !(size instanceof JSONObject)) {
            // A size that is not an integer string throws NumberFormatException at this parse.
            long bytes = Long.parseLong(size.toString());
            // Under 1024 the size shows in bytes, under 1024*1024 in KB with two decimals, else in
            // MB. For example 1536 gives "1.50 KB", 1048575 gives "1024.00 KB" and 5242880 gives
            // "5.00 MB". Locale.ROOT keeps the decimal point a dot.
            String display = bytes < 1024 ? bytes + " B" : bytes < 1024 * 1024 ? String.format(Locale.ROOT, "%.2f KB", bytes / 1024.0) : String.format(Locale.ROOT, "%.2f MB", bytes / (1024.0 * 1024));
            bean.put("size", new JSONObject().put("value", bytes).put("display_value", display));
        }
        // This is the address isReadAtOwnAddress recognizes: a GET on the id with no navigation
        // above it.
        bean.put("content_url", "/api/v3" + entity.getPath() + "/" + bean.getId());
        return bean;
    }

    /** A client's read of one attachment at its own address (its content_url). */
    private static boolean isReadAtOwnAddress(APIRequest apiRequest)
    {
        // Every test is needed. A sub-request or a call not from a client gets plain JSON, and a
        // path under a record or a named operation such as upload is handled by the default flow.
        return apiRequest.operation == EntityOperation.GET && apiRequest.entityId != null && apiRequest.navigationInfo == null && apiRequest.convenienceOperationName == null
                && apiRequest.requestPolicy.fromClient && !apiRequest.isSubRequest();
    }

    private static String getParam(APIRequest apiRequest, String name)
    {
        Map<?, ?> params = apiRequest.inputData == null ? null : apiRequest.inputData.getParams();
        Object value = params == null ? null : params.get(name);
        // Parameters are expected as String[] and the first value is taken. A missing key, an
        // empty array or a value of another type gives null.
        return value instanceof String[] && ((String[]) value).length > 0 ? ((String[]) value)[0] : null;
    }

    /** The record that holds the attachment in a collection's mapping table (the given entity's record, when given), as the path to it; null for none. */
    private NavigationInfo getHolder(Long id, Entity holder, Long recordId) throws Exception
    {
        // With a holder given (the token's entity), only that entity's fields are searched.
        // Otherwise every entity that uses attachments is searched in the order
        // getEntitiesThatUseMe gives, and the first mapping row found wins.
        for (Entity e : holder != null ? Collections.singletonList(holder) : entity.getEntitiesThatUseMe()) {
            for (Field f : e.getFields()) {
                // Only fields that refer to the attachment entity are asked. getMappingRow returns
                // null for a field that is not a mapping collection, so such fields are passed
                // over.
                Row row = entity.getName().equals(f.getRefEntityName()) ? getMappingRow(f, id, recordId) : null;
                if (row != null) {
                    // The holder's id is read from the ref_column of the mapping row, and the
                    // returned path has nothing above it.
                    return new NavigationInfo(e, (Long) row.get(f.getRefColumnName()), f, null);
                }
            }
        }
        return null;
    }

    /** The row of a mapping collection's table that holds the attachment (in the record's collection, when given); null for none. */
    public static Row getMappingRow(Field f, Long id, Long recordId) throws Exception
    {
        if (!isMappingCollection(f)) {
            return null;
        }
        // The attachment id is matched in the field's column. With recordId given, the row must
        // also hold that record in the ref_column; of several matching rows only the first is
        // returned.
        Criteria c = new Criteria(Column.getColumn(f.getTableName(), f.getColumnName()), id, QueryConstants.EQUAL);
        if (recordId != null) {
            c = c.and(new Criteria(Column.getColumn(f.getTableName(), f.getRefColumnName()), recordId, QueryConstants.EQUAL));
        }
        return DataAccess.get(f.getTableName(), c).getFirstRow(f.getTableName());
    }

    /**
     * A read at the attachment's own address is checked as under the record that holds it; without
     * sign-in it needs the image token (key) of such a record, unexpired, whose handler lets its
     * attachments be read without a login.
     */
    @Override
    protected void checkAuthorization(APIRequest apiRequest, EntityBeanObject bean) throws Exception
    {
        if (!isReadAtOwnAddress(apiRequest)) {
            super.checkAuthorization(apiRequest, bean);
            return;
        }
        // Without a signed-in user the only way in is the key parameter. Its parts are used as the
        // holder entity's name at index 0 and the record id at index 1; a token that getTokenParts
        // does not accept gives null and the read is refused.
        if (apiRequest.userId == null) {
            String[] token = InlineImageUtil.getInstance().getTokenParts(getParam(apiRequest, "key"));
            Entity holder = token == null ? null : Entity.getByName(token[0]);
            // The attachment must sit in that very record's collection, not just in any record of
            // the entity.
            NavigationInfo nav = holder == null ? null : getHolder(apiRequest.entityId, holder, Long.valueOf(token[1]));
            if (nav != null) {
                // The holder's partial data is loaded onto the path, so the holder's handler can
                // judge the record itself.
                fillParentBeans(nav);
            }
            // The read is refused unless the holder's handler is a DefaultEntityHandler whose
            // isAuthorizedForNonLoginAttachment says yes. The base method returns false, so only
            // handlers that override it allow these reads.
            if (nav == null || !(holder.getHandlerInstance() instanceof DefaultEntityHandler)
                    || !((DefaultEntityHandler) holder.getHandlerInstance()).isAuthorizedForNonLoginAttachment(new AuthInfo(holder, EntityOperation.GET), nav.getParentBean(), apiRequest)) {
                throw new SDPAPIException("sdp.api.unauthorized", 4002);
            }
            return;
        }
        // For a signed-in user the holder is searched across all entities. An attachment held by
        // no record is checked by the default rules as a plain attachment.
        NavigationInfo nav = getHolder(apiRequest.entityId, null, null);
        if (nav == null) {
            super.checkAuthorization(apiRequest, bean);
            return;
        }
        fillParentBeans(nav);
        // The call is made to look as if it came under the holder: the AuthInfo's parent and
        // referring field, and the navigation. The default check then judges against the record,
        // including the parent check when the AuthInfo asks for it.
        if (apiRequest.authInfo != null) {
            apiRequest.authInfo.parentInfo = nav;
            apiRequest.authInfo.referringField = nav.getRefField();
        }
        apiRequest.navigationInfo = nav;
        try {
            super.checkAuthorization(apiRequest, bean);
        } finally {
            // The navigation is cleared in finally so the get that follows still counts as a read
            // at the own address. isReadAtOwnAddress needs a null navigation, and
            // handleEntityOperation tests it again before serving the file.
            apiRequest.navigationInfo = null;
        }
    }

    /** A read at the attachment's own address answers its stored file, unless JSON is asked for. */
    @Override
    protected APIResult handleEntityOperation(APIRequest apiRequest) throws Exception
    {
        // The default flow runs first: authorization, then the JSON of the record.
        APIResult result = super.handleEntityOperation(apiRequest);
        // The file is swapped in only when that succeeded and JSON was not asked for, so a refused
        // or missing record answers its failure as JSON.
        if (isReadAtOwnAddress(apiRequest) && !"json".equals(getParam(apiRequest, "format")) && result.er.getFinalStatus() != MessageType.FAILED) {
            File file = AttachmentAPIUtil.getInstance().getAttachmentFile(apiRequest.entityId);
            // A file that is missing on disk, or a path that is a directory, leaves the JSON
            // answer in place.
            if (file != null && file.isFile()) {
                result.file = file;
                // The download name is the "name" of the JSON the get produced.
                result.fileName = ((JSONObject) result.er.getData()).optString("name");
            }
        }
        return result;
    }

    /**
     * The upload operation: each file of the multipart call is stored as an attachment of the
     * module of the path; under a record it is added to the record's collection (and its history).
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception
    {
        // Any other operation name takes the default dispatch. The default upload of another
        // entity reaches this method as a sub-request carrying the name "upload".
        if (!"upload".equals(apiRequest.convenienceOperationName)) {
            return super.handleOperation(apiRequest);
        }
        HttpServletRequest http = SecurityUtil.getCurrentRequest();
        // The files come from the current servlet request's MULTIPART_FORM_REQUEST attribute as
        // UploadedFileItem objects. With no HTTP request on the thread, or an empty list, the call
        // fails with 4012 on input_file.
        List<?> files = http == null ? null : (List<?>) http.getAttribute("MULTIPART_FORM_REQUEST");
        if (files == null || files.isEmpty()) {
            throw new SDPAPIException(4012, "input_file");
        }
        // The module is the parent request's entity for a sub-request (the record uploading).
        // Otherwise it is the path's parent entity, or attachment itself for a call at the top
        // level.
        NavigationInfo nav = apiRequest.navigationInfo;
        // the module of the record uploaded to, else of the path
        String module = apiRequest.isSubRequest() ? ((APIRequest.SubApiRequest) apiRequest).getParentRequest().entity.getName() : nav == null ? entity.getName() : nav.getParentEntity().getName();
        JSONArray stored = new JSONArray();
        for (Object o : files) {
            UploadedFileItem file = (UploadedFileItem) o;
            // Each name must match the configured pattern as a whole before its file is stored; a
            // failing name stops the loop with 4001 on input_file.
            if (!AttachmentAPIUtil.getInstance().getFilenameRegex().matcher(file.getFileName()).matches()) {
                throw new SDPAPIException(4001, "input_file");
            }
            Long id;
            // try-with-resources closes the stream on the uploaded temporary file even when
            // storing throws.
            try (InputStream in = Files.newInputStream(file.getUploadedFile().toPath())) {
                id = AttachmentAPIUtil.getInstance().storeAttachment(module, in, file.getFileName(), apiRequest.userId);
            }
            // Only under a mapping collection does the file join the record. Its history entry
            // then goes through addHistoryForOperation as attachment_add with the path, so it
            // reaches the holder's history too.
            if (isUnderRecord(nav)) {
                attach(nav, id);
                addHistoryForOperation(id, "add", null, getEntityDO(id), null, nav, null, null);
            }
            // Each stored file is read back by its new id and transformed, so the answer carries
            // size and content_url.
            EntityBeanObject bean = get(id);
            transform(bean, null, apiRequest);
            stored.put(bean);
        }
        // The response replaces the call's with one named by the plural. It holds an array even
        // for a single file.
        apiRequest.er = new EntityOrRelationshipResponse(entity.getPluralName());
        apiRequest.er.setData(stored);
        apiRequest.er.addMessages(new EntityMessages());
        return new APIResult(apiRequest.er);
    }

    /** Adds a stored attachment to the record of the path: a row of its collection's mapping table, and the record's flag set. */
    public void attach(NavigationInfo nav, Long id) throws Exception
    {
        // Returns quietly when the path is not a mapping collection, so callers need not test
        // first.
        if (!isUnderRecord(nav)) {
            return;
        }
        Field f = nav.getRefField();
        WritableDataObject dobj = new WritableDataObject();
        Row row = new Row(f.getTableName());
        // The mapping row holds the attachment id in the field's column and the record's id in the
        // ref_column.
        row.set(f.getColumnName(), id);
        row.set(f.getRefColumnName(), nav.getParentId());
        dobj.addRow(row);
        DataAccess.add(dobj);
        // The flag is recomputed after the row is written, so it reads true.
        setFlag(nav);
    }

    /** Sets the record's flag of the collection (the field its "flag" names) to whether the record has attachments in it. */
    private void setFlag(NavigationInfo nav) throws Exception
    {
        Field f = nav.getRefField();
        Entity holder = nav.getParentEntity();
        // The flag field is the one the collection's metadata names under "flag". With no such
        // field, a flag without a column, or a holder not handled by a DefaultEntityHandler,
        // nothing is set.
        Field flag = holder.getFieldByName(f.getMetaJSON().optString("flag", null));
        if (flag == null || flag.getColumnName() == null || !(holder.getHandlerInstance() instanceof DefaultEntityHandler)) {
            return;
        }
        // Any row of the mapping table with the record's id in the ref_column counts, whichever
        // field of the record wrote it.
        boolean has = !DataAccess.get(f.getTableName(), new Criteria(Column.getColumn(f.getTableName(), f.getRefColumnName()), nav.getParentId(), QueryConstants.EQUAL)).isEmpty();
        // The flag's table is keyed by the holder's extension column for that table (its id column
        // unless the metadata names another). So the update reaches the record's row whether the
        // flag is in the main table or in an extension table.
        String key = ((DefaultEntityHandler) holder.getHandlerInstance()).getExtensionColumn(flag.getTableName());
        UpdateQueryImpl update = new UpdateQueryImpl(flag.getTableName());
        update.setCriteria(new Criteria(Column.getColumn(flag.getTableName(), key), nav.getParentId(), QueryConstants.EQUAL));
        update.setUpdateColumn(flag.getColumnName(), has);
        DataAccess.update(update);
    }

    /** A deleted attachment leaves the records that held it (its rows in the mapping tables) and its file goes. */
    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception
    {
        Long id = entityJSON.getId();
        // Several fields, or several entities, can share one mapping table. tables.add returns
        // false for a table already handled, so its rows are not read and deleted again.
        Set<String> tables = new HashSet<>();
        List<NavigationInfo> held = new ArrayList<>();
        for (Entity holder : entity.getEntitiesThatUseMe()) {
            for (Field f : holder.getFields()) {
                if (isMappingCollection(f) && entity.getName().equals(f.getRefEntityName()) && tables.add(f.getTableName())) {
                    // Each holder is noted before its mapping rows are removed, so its flag can be
                    // recomputed afterwards.
                    Iterator<?> it = DataAccess.get(f.getTableName(), new Criteria(Column.getColumn(f.getTableName(), f.getColumnName()), id, QueryConstants.EQUAL)).getRows(f.getTableName());
                    while (it.hasNext()) {
                        held.add(new NavigationInfo(holder, (Long) ((Row) it.next()).get(f.getRefColumnName()), f, null));
                    }
                    // Removes every row of that table that holds this attachment, whatever record
                    // it ties it to.
                    DataAccess.delete(new Criteria(Column.getColumn(f.getTableName(), f.getColumnName()), id, QueryConstants.EQUAL));
                }
            }
        }
        // The attachment's file is handed to AttachmentAPIUtil by id before the attachment row
        // goes. The entity's id column is passed in two places.
        AttachmentAPIUtil.getInstance().setAttachmentAsDelete(Collections.singletonList(id), entity.getTableName(), entity.getIdColumn(), entity.getIdColumn());
        // The default delete then removes the attachment's own row and its extension rows in one
        // update.
        super.handleDelete(entityDO, apiRequest, entityJSON);
        // Flags are recomputed only after the rows are gone, so a holder left with no attachments
        // reads false.
        for (NavigationInfo nav : held) {
            setFlag(nav);
        }
        // The record of the path is set again too. It is normally among held already when its
        // mapping row was found.
        if (isUnderRecord(apiRequest.navigationInfo)) {
            setFlag(apiRequest.navigationInfo);
        }
    }

    @Override
    protected boolean isHistoryToBeCapturedForDelete()
    {
        // Always true, while the default only records deletes for entities naming a parent. This
        // lets an attachment's delete reach addHistoryForOperation and, under a path, its holder's
        // history.
        return true;
    }

    /** An attachment's add or delete is its record's: the operation is named for the attachment (attachment_add, attachment_delete). */
    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean,
            EntityBeanObject newBean) throws Exception
    {
        // "add" becomes "attachment_add". In the default addHistoryForOperation the "edit" test
        // then never matches, so no field diffs are taken for attachments.
        // getOperationNameForHistory, which only renames add and edit, upper-cases it to
        // ATTACHMENT_ADD, and the parent receives it through addHistoryForChildOperation.
        return super.addHistoryForOperation(id, entity.getName() + "_" + operation, desc, newdo, olddo, info, oldBean, newBean);
    }
}
