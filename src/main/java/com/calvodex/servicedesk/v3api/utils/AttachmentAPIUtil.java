package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.security.SecurityUtil;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import org.json.JSONObject;

/**
 * File attachments. An attachment is a FileInfo row (the attachment id is its FILEID) whose PATH is below
 * the server root in Attachments/{module}/; records refer to it by an ATTACHMENTID column. Files uploaded
 * but not yet attached wait in tmpuploads/{userId}/{id}/.
 */
public class AttachmentAPIUtil
{
    private static Logger logger = Logger.getLogger(AttachmentAPIUtil.class.getName());
    private static AttachmentAPIUtil attachmentAPIUtil = null;
    private static final Pattern FILENAME_REGEX = Pattern.compile("^[\\p{L}\\p{N} ._()\\[\\]{}@#$%&+,;=!~'-]{1,255}$");
    /** Above this size a description is kept in a file rather than in its column. */
    private static final int MAX_DESCRIPTION_IN_DB = 250000;

    public static synchronized AttachmentAPIUtil getInstance()
    {
        if (attachmentAPIUtil == null) {
            attachmentAPIUtil = new AttachmentAPIUtil();
        }
        return attachmentAPIUtil;
    }

    private File getRoot()
    {
        return new File(SDDataManager.getInstance().getRootDir());
    }

    /** The names an attachment file may have. */
    public Pattern getFilenameRegex()
    {
        return FILENAME_REGEX;
    }

    /** Whether attachments can be stored: makes the attachment folder when missing and checks that it is writable. */
    public boolean checkAndUpdateStorageFlag()
    {
        File dir = new File(getRoot(), "Attachments");
        dir.mkdirs();
        return dir.isDirectory() && dir.canWrite();
    }

    /** The uploaded, not yet attached file with that id, of any user. */
    public File getUploadedTmpFile(Long uploadId) throws Exception
    {
        return getUploadedTmpFile(uploadId, null, null, false);
    }

    /** The user's uploaded, not yet attached file with that id. */
    public File getUploadedTmpFile(Long uploadId, Long userId) throws Exception
    {
        return getUploadedTmpFile(uploadId, userId, null, false);
    }

    /** The user's uploaded file with that id (any user's when no user is given); null when there is none. */
    public File getUploadedTmpFile(Long uploadId, Long userId, String module, boolean unused) throws Exception
    {
        File tmpRoot = new File(getRoot(), "tmpuploads");
        File[] userDirs = userId != null ? new File[] { new File(tmpRoot, userId.toString()) } : tmpRoot.listFiles(File::isDirectory);
        if (userDirs == null) {
            return null;
        }
        for (File userDir : userDirs) {
            File[] files = new File(userDir, String.valueOf(uploadId)).listFiles(File::isFile);
            if (files != null && files.length > 0) {
                return files[0];
            }
        }
        logger.log(Level.INFO, "No uploaded file {0} for user {1} ({2})", new Object[] { uploadId, userId, module });
        return null;
    }

    /** Deletes an uploaded temporary file and its folder when that is left empty. */
    public void deleteTmpFile(File file)
    {
        if (file == null) {
            return;
        }
        File parent = file.getParentFile();
        if (file.delete() && parent != null) {
            String[] left = parent.list();
            if (left != null && left.length == 0) {
                parent.delete();
            }
        }
    }

    /** Deletes everything inside the folder (the folder stays). */
    public void deleteDirectoryContents(File dir)
    {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                deleteDirectoryContents(f);
            }
            f.delete();
        }
    }

    private static String getPath(Long fileId) throws Exception
    {
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement("SELECT \"PATH\" FROM \"FILEINFO\" WHERE \"FILEID\" = ?")) {
            ps.setLong(1, fileId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** The stored file of the attachment; null when it has none. */
    public File getAttachmentFile(Long attachmentId) throws Exception
    {
        String path = getPath(attachmentId);
        return path == null ? null : new File(getRoot(), path);
    }

    private static Long insertFile(String relativePath) throws Exception
    {
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("INSERT INTO \"FILEINFO\" (\"PATH\") VALUES (?)", Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, relativePath);
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    /**
     * Stores the file as an attachment of the module: its FileInfo row and, under the same id (the
     * attachment's), its SDeskAttachment row with the name, size, user, time and module.
     */
    public Long storeAttachment(String module, InputStream stream, String fileName, Long userId) throws Exception
    {
        String relative = storeStream(module, stream, fileName);
        Long fileId = insertFile(relative);
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(
                "INSERT INTO \"SDESKATTACHMENT\" (\"ATTACHMENTID\", \"ATTACHMENTNAME\", \"FILESIZE\", \"CREATEDBY\", \"CREATEDTIME\", \"MODULE\") VALUES (?, ?, ?, ?, ?, ?)")) {
            ps.setLong(1, fileId);
            ps.setString(2, fileName);
            ps.setLong(3, new File(getRoot(), relative).length());
            ps.setObject(4, userId);
            ps.setLong(5, System.currentTimeMillis());
            ps.setString(6, module);
            ps.executeUpdate();
        }
        return fileId;
    }

    private String storeStream(String module, InputStream stream, String fileName) throws Exception
    {
        String safeName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
        String safeModule = SecurityUtil.getInstance().removeDirectoryTraversalChars(module == null ? "common" : module);
        String relative = "Attachments" + File.separator + safeModule + File.separator + System.nanoTime() + "_" + safeName;
        File target = new File(getRoot(), relative);
        target.getParentFile().mkdirs();
        Files.copy(stream, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return relative;
    }

    /**
     * Stores a file (from a mail) as an attachment of the module; the response holds attachment.id, name and
     * size, or a failure when the name is not allowed.
     */
    public EntityOrRelationshipResponse uploadStreamAsAttachment(String module, InputStream stream, String fileName, Entity entity, Long entityId,
            Field entityField, Long userId, Object unused) throws Exception
    {
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("attachment");
        if (!FILENAME_REGEX.matcher(fileName).matches()) {
            EntityMessages em = new EntityMessages();
            em.addMessageObj(new Message(MessageType.FAILED, 4001, new JSONObject().put("message", "INVALID_FILE_NAME").put("name", fileName)
                    .put("size", stream.available()), "input_file"));
            er.addMessages(em);
            return er;
        }
        Long fileId = storeAttachment(module, stream, fileName, userId);
        long size = new File(getRoot(), getPath(fileId)).length();
        er.setData(new JSONObject().put("id", fileId).put("name", fileName).put("size", size).put("module", module).put("added_by", userId));
        logger.log(Level.FINE, "Attachment {0} stored for {1} ({2})", new Object[] { fileId, module, entity == null ? null : entity.getName() });
        return er;
    }

    /**
     * Copies an attachment of one record to another record of the entity (as a new attachment file) and
     * adds it to the record's attachment field through the API.
     */
    public void handleAttachments(Long oldAttachmentId, NavigationInfo navInfo, Entity entity, Long entityId, Field attachmentField, Long userId) throws Exception
    {
        Long newId = copyAttachment(oldAttachmentId, entity.getName(), userId);
        if (newId == null) {
            logger.log(Level.INFO, "Attachment {0} not found; not copied", oldAttachmentId);
            return;
        }
        JSONObject input = new JSONObject().put(attachmentField.getName(), new org.json.JSONArray().put(new JSONObject().put("id", newId)));
        SDPAPIUtil.invokeAPICall(entity.getName(), entityId, EntityOperation.UPDATE, input, navInfo, null, Boolean.TRUE, userId, Boolean.FALSE, null);
    }

    /** A copy of the attachment (a new file and attachment of the module, under the name it had); null when it has no file. */
    public Long copyAttachment(Long attachmentId, String module, Long userId) throws Exception
    {
        String oldPath = getPath(attachmentId);
        if (oldPath == null) {
            return null;
        }
        File source = new File(getRoot(), oldPath);
        try (InputStream in = Files.newInputStream(source.toPath())) {
            return storeAttachment(module, in, source.getName().replaceFirst("^\\d+_", ""), userId);
        }
    }

    /**
     * Copies the attachments for a record of the entity: the result holds the new attachments under the
     * field's name; when the record exists (an id is given) they are also added to its field.
     */
    public APIResult handleAttachments(List<Long> attachmentIds, NavigationInfo navInfo, Entity entity, Long entityId, Long userId, String fieldName) throws Exception
    {
        List<JSONObject> copies = new ArrayList<>();
        for (Long id : attachmentIds) {
            Long copy = copyAttachment(id, entity.getName(), userId);
            if (copy != null) {
                copies.add(new JSONObject().put("id", copy));
            }
        }
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(fieldName);
        // an array of the copies, as the callers read it
        er.setData(copies.toArray(new JSONObject[0]));
        if (entityId != null && !copies.isEmpty()) {
            APIRequest request = SDPAPIUtil.invokeAPICall(entity.getName(), entityId, EntityOperation.UPDATE, new JSONObject().put(fieldName, new org.json.JSONArray(copies)), navInfo, null,
                    Boolean.TRUE, userId, Boolean.FALSE, null);
            return new APIResult(er);
        }
        return new APIResult(er);
    }

    /** Marks the attachments of the given records (rows of table whose idColumn is one of the ids) as deleted: removes their files. */
    public void setAttachmentAsDelete(Collection<Long> ids, String table, String attachmentColumn, String idColumn) throws Exception
    {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            in.append(i == 0 ? "?" : ",?");
        }
        String sql = "SELECT f.\"FILEID\", f.\"PATH\" FROM \"FILEINFO\" f JOIN \"" + table.toUpperCase() + "\" t ON t.\"" + attachmentColumn.toUpperCase() + "\" = f.\"FILEID\""
                + " WHERE t.\"" + idColumn.toUpperCase() + "\" IN (" + in + ")";
        List<Long> fileIds = new ArrayList<>();
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            int i = 1;
            for (Long id : ids) {
                ps.setLong(i++, id);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    fileIds.add(rs.getLong(1));
                    new File(getRoot(), rs.getString(2)).delete();
                }
            }
        }
        logger.log(Level.FINE, "Attachments {0} of {1} marked deleted", new Object[] { fileIds, table });
    }

    /** Moves the attachments to the module's folder (when a module is given) on behalf of the user. */
    public void updateAttachmentModule(List<Long> attachmentIds, String module, Long userId) throws Exception
    {
        if (attachmentIds == null || module == null) {
            return;
        }
        String safeModule = SecurityUtil.getInstance().removeDirectoryTraversalChars(module);
        for (Long id : attachmentIds) {
            String path = getPath(id);
            if (path == null) {
                continue;
            }
            File source = new File(getRoot(), path);
            String relative = "Attachments" + File.separator + safeModule + File.separator + source.getName();
            File target = new File(getRoot(), relative);
            target.getParentFile().mkdirs();
            if (source.exists() && !source.equals(target)) {
                Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                try (Connection con = RelationalAPI.getInstance().getConnection();
                        PreparedStatement ps = con.prepareStatement("UPDATE \"FILEINFO\" SET \"PATH\" = ? WHERE \"FILEID\" = ?")) {
                    ps.setString(1, relative);
                    ps.setLong(2, id);
                    ps.executeUpdate();
                }
            }
        }
        logger.log(Level.FINE, "Attachments {0} moved to {1} for user {2}", new Object[] { attachmentIds, module, userId });
    }

    /**
     * Keeps a description that is too long for its column in a file: the text goes to an attachment file and
     * the column keeps the file's reference. Shorter text stays in the column.
     */
    public void moveContentToFile(Entity entity, Field descField, String oldContent, DataObject dataObject, EntityOperation operation) throws Exception
    {
        if (descField == null || dataObject == null) {
            return;
        }
        Row row = dataObject.getFirstRow(descField.getTableName());
        if (row == null) {
            return;
        }
        Object content = row.get(descField.getColumnName());
        if (content == null || content.toString().length() <= MAX_DESCRIPTION_IN_DB) {
            return;
        }
        String relative = storeStream(entity.getName(), new java.io.ByteArrayInputStream(content.toString().getBytes(StandardCharsets.UTF_8)), descField.getName() + ".html");
        Long fileId = insertFile(relative);
        row.set(descField.getColumnName(), "file:" + fileId);
        dataObject.updateRow(row);
        logger.log(Level.FINE, "{0} of {1} ({2}) kept in file {3}", new Object[] { descField.getName(), entity.getName(), operation, fileId });
    }
}
