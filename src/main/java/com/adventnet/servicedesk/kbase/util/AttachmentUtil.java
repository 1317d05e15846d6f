package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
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

    private File fileOf(Long fileId) throws Exception {
        Object path = DBUtilities.getInstance().getResultObject("FileInfo", new Criteria(Column.getColumn("FileInfo", "FILEID"), fileId, QueryConstants.EQUAL), "PATH");
        return path == null ? null : new File(SDDataManager.getInstance().getRootDir(), path.toString());
    }

    /** The text of an attachment that holds a long description; "" when there is none. */
    public String readDescriptionAsAttachment(Long fileId) throws Exception {
        File file = fileOf(fileId);
        return file == null || !file.isFile() ? "" : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The folder of a record's files: the range of ids it falls in ("0-4999", "5000-9999", ...). */
    public String getFolderNameForID(Long id) {
        long start = (id / FOLDER_RANGE) * FOLDER_RANGE;
        return start + "-" + (start + FOLDER_RANGE - 1);
    }

    /** The temporary file of an upload. */
    public File getUploadedTmpFile(long fileId) throws Exception {
        return fileOf(fileId);
    }

    public static void deleteTmpFile(File file) {
        if (file != null && file.isFile() && !file.delete()) {
            logger.log(Level.FINE, "Could not delete {0}", file);
        }
    }

    /** The message of an upload error code. */
    public String getErrorMessage(String errorCode) {
        return SDResourceBundle.getDefaultLocaleResourceBundle().getString("sdp.attachment.upload.error." + errorCode);
    }

    /**
     * Copies the attachments for a record of the entity: each file copied and given a new FileInfo
     * row; the result's data holds [{id, name}] of the copies.
     */
    public APIResult handleAttachments(ArrayList<Long> fileIds, NavigationInfo navigation, Entity entity, Long entityId, Long userId, String field) throws Exception {
        JSONArray copies = new JSONArray();
        for (Long fileId : fileIds) {
            File source = fileOf(fileId);
            if (source == null || !source.isFile()) {
                continue;
            }
            String relative = "fileAttachments" + File.separator + "copies" + File.separator + System.nanoTime() + "_" + source.getName().replaceFirst("^\\d+_", "");
            File target = new File(SDDataManager.getInstance().getRootDir(), relative);
            target.getParentFile().mkdirs();
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            DataObject fileDO = DataAccess.constructDataObject();
            Row row = new Row("FileInfo");
            row.set("PATH", relative);
            fileDO.addRow(row);
            DataAccess.add(fileDO);
            copies.put(new JSONObject().put("id", String.valueOf(row.get("FILEID"))).put("name", source.getName().replaceFirst("^\\d+_", "")));
        }
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse(field);
        response.setData(copies);
        return new APIResult(response);
    }
}
