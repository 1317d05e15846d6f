/*
 * Resolves attachment files through their FileInfo row, whose PATH is taken relative to the
 * server's root directory. On that it builds reading a stored description, handing out temporary
 * copies and copying attachments onto another record. fileOf is the single lookup that every file
 * method goes through. handleAttachments instead relies on AttachmentAPIUtil and
 * AttachmentHandler, then reads each copy's name from SDeskAttachment. One lazily created instance
 * is shared by all callers.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.AttachmentHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Attachment files (FileInfo: id and path under the root directory): reading, copying for another
 * record, temporary upload files, the folder of a record's files, and upload error messages.
 */
public class AttachmentUtil {

    private static Logger logger = Logger.getLogger(AttachmentUtil.class.getName());

    private static AttachmentUtil attachmentUtil = null;

    /** Records per folder of attachments. */
    private static final long FOLDER_RANGE = 5000L;

    private AttachmentUtil() {
    }

    public static synchronized AttachmentUtil getInstance() {
        if (attachmentUtil == null) {
            attachmentUtil = new AttachmentUtil();
        }
        return attachmentUtil;
    }

    /**
     * Returns null only when no FileInfo row matches; a File is returned even if nothing exists at
     * that path, so callers still check isFile.
     */
    private File fileOf(Long fileId) throws Exception {
        Object path = DBUtilities.getInstance().getResultObject("FileInfo", new Criteria(Column.getColumn("FileInfo", "FILEID"), fileId, QueryConstants.EQUAL), "PATH");
        return path == null ? null : new File(SDDataManager.getInstance().getRootDir(), path.toString());
    }

    /** The text of an attachment that holds a long description; "" when there is none. */
    public String readDescriptionAsAttachment(Long fileId) throws Exception {
        File file = fileOf(fileId);
        // A missing row, a missing file or a directory all yield "", and the file's bytes are
        // decoded as UTF-8.
        return file == null || !file.isFile() ? "" : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The folder of a record's files: the range of ids it falls in ("0-4999", "5000-9999", ...). */
    public String getFolderNameForID(Long id) {
        // Integer division floors the id to its block: 12345 / 5000 = 2, so start is 10000 and the
        // name is "10000-14999"; ids 0 to 4999 give "0-4999". A null id fails on unboxing.
        long start = (id / FOLDER_RANGE) * FOLDER_RANGE;
        return start + "-" + (start + FOLDER_RANGE - 1);
    }

    /**
     * A temporary copy of the attachment's file, for the caller to delete (the stored file stays);
     * a file that does not exist when the attachment has none.
     */
    public File getUploadedTmpFile(long fileId) throws Exception {
        File stored = fileOf(fileId);
        // The temp file is created before the lookup result is checked, so even the case with no
        // attachment gets a unique name.
        File copy = File.createTempFile("attachment" + fileId + "_", ".tmp");
        if (stored == null || !stored.isFile()) {
            // Deleting it leaves a File that does not exist; callers tell the empty case apart by
            // exists() or isFile(), never by null.
            copy.delete();
            return copy;
        }
        // REPLACE_EXISTING is needed because createTempFile has already made an empty file at the
        // target path.
        Files.copy(stored.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return copy;
    }

    public static void deleteTmpFile(File file) {
        // Null, absent or directory arguments are ignored; a failed delete is only logged at FINE
        // and never thrown.
        if (file != null && file.isFile() && !file.delete()) {
            logger.log(Level.FINE, "Could not delete {0}", file);
        }
    }

    /** The message of an upload error code. */
    public String getErrorMessage(String errorCode) {
        // The code is appended to the key prefix, so code "size" reads
        // "sdp.attachment.upload.error.size" from the default-locale bundle.
        return SDResourceBundle.getDefaultLocaleResourceBundle().getString("sdp.attachment.upload.error." + errorCode);
    }

    /**
     * Copies the attachments for a record of the entity: each a new attachment (file, FileInfo and
     * SDeskAttachment rows) of the entity's module; copied for a record (an id given) it joins the
     * record's collection of that name. The result's data holds the copies' {id, name}.
     */
    public APIResult handleAttachments(ArrayList<Long> fileIds, NavigationInfo navigation, Entity entity, Long entityId, Long userId, String field) throws Exception {
        // When this is null, copies are still made but are attached to no record.
        Field collection = entity.getFieldByName(field);
        ArrayList<JSONObject> copies = new ArrayList<>();
        for (Long fileId : fileIds) {
            // A null result skips that file entirely: it is neither attached nor listed in the
            // response.
            Long copy = AttachmentAPIUtil.getInstance().copyAttachment(fileId, entity.getName(), userId);
            if (copy == null) {
                continue;
            }
            // Attaching needs both a record id and a collection; without them the copy exists only
            // as an attachment of the entity's module.
            if (entityId != null && collection != null) {
                ((AttachmentHandler) Entity.getByName("attachment").getHandlerInstance()).attach(new NavigationInfo(entity, entityId, collection, null), copy);
            }
            // The name is read back from the copy's own SDeskAttachment row, so the response shows
            // what the copy stored.
            Object name = DBUtilities.getInstance().getResultObject("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), copy, QueryConstants.EQUAL), "ATTACHMENTNAME");
            // Ids are sent as strings; entries keep the order of fileIds, minus any skipped ones.
            copies.add(new JSONObject().put("id", copy.toString()).put("name", name));
        }
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse(field);
        // an array of the copies, as the callers read it
        response.setData(copies.toArray(new JSONObject[0]));
        return new APIResult(response);
    }
}
