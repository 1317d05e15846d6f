/*
 * Tracks images embedded in rich text. Uploads and copies write the file below the server root and
 * insert a FileInfo row and a MediaDetails row whose MODULE is the owning record's path. Saving
 * text re-points those rows at the record (handleHTMLContent into updateInlineMediaModule), and
 * deleting a record flags them deleted. For readers without a login, appendImageToken and the
 * cookie setter add an encrypted module:id:user:expiry token, which getTokenParts reads back and
 * checks against the clock. Every rewriter finds image URLs with the one IMAGE_SRC pattern and
 * reuses its groups.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.security.SecurityUtil;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

/**
 * Inline images of rich-text fields. An image is a MediaDetails row (MODULE holds the path of the record it
 * belongs to, e.g. /requests/5) with its file in a FileInfo row (PATH below the server root, in mediaFiles).
 * In text an image is an img tag whose src is /api/v3/{path}/images/{mediaId}; for readers without a login
 * the src carries an image token, an encrypted module:id:expiry.
 */
public class InlineImageUtil
{
    private static Logger logger = Logger.getLogger(InlineImageUtil.class.getName());
    private static InlineImageUtil inlineImageUtil = null;
    /**
     * The groups are: 1 is src= with its opening quote, 2 is the URL up to and including the
     * numeric id, 3 is the id, 4 is the rest of the URL, and 5 is the closing quote. For
     * src="/api/v3/requests/5/images/12?w=1", group 3 is 12 and group 4 is ?w=1. Only quoted src
     * values holding /images/ followed by digits match, in any case.
     */
    private static final Pattern IMAGE_SRC = Pattern.compile("(src\\s*=\\s*[\"'])([^\"']*/images/(\\d+))([^\"']*)([\"'])", Pattern.CASE_INSENSITIVE);
    /**
     * Seven days in milliseconds (7*24*60*60*1000 = 604800000). It sets the token expiry and,
     * divided by 1000, the cookie's max-age.
     */
    private static final long DEFAULT_IMAGE_EXPIRY = 7L * 24 * 60 * 60 * 1000;

    /**
     * Lazily built shared instance, synchronized so concurrent first calls create only one.
     */
    public static synchronized InlineImageUtil getInstance()
    {
        if (inlineImageUtil == null) {
            inlineImageUtil = new InlineImageUtil();
        }
        return inlineImageUtil;
    }

    /** The file path of a stored image (relative to the server root) as an absolute path. */
    public static String getAbsolutePath(String path)
    {
        String root = SDDataManager.getInstance().getRootDir();
        if (path == null) {
            return root;
        }
        // A null path yields the root itself. One leading slash or separator is dropped so that
        // File(root, child) resolves below the root: root /srv with /mediaFiles/a.png gives
        // /srv/mediaFiles/a.png.
        return new File(new File(root), path.startsWith("/") || path.startsWith(File.separator) ? path.substring(1) : path).getAbsolutePath();
    }

    /** How long an image token of the module stays valid: the expiry time from now, in ms since epoch. */
    public static Long getExpiryTimeForImage(String module)
    {
        // Every module gets the same span: the current time plus DEFAULT_IMAGE_EXPIRY, fixed when
        // the token is made.
        return Long.valueOf(System.currentTimeMillis() + DEFAULT_IMAGE_EXPIRY);
    }

    /** The token that lets a reader without a login see the record's images until the default expiry. */
    public String getImageToken(String module, Long entityId, Long userId) throws Exception
    {
        return getImageToken(module, entityId, userId, getExpiryTimeForImage(module));
    }

    /** The token that lets a reader without a login see the record's images until the expiry time. */
    public String getImageToken(String module, Long entityId, Long userId, Long expiry) throws Exception
    {
        // The plain text has four colon-separated parts, module:entityId:userId:expiry, with an
        // empty third part when there is no user. getTokenParts accepts only that exact count, so
        // the order and separator must stay in step with it.
        return SecurityUtil.getInstance().getEncodeKey(module + ":" + entityId + ":" + (userId == null ? "" : userId) + ":" + expiry);
    }

    /** The parts of an image token made here that has not expired (module, record id, user, expiry); null for any other value. */
    public String[] getTokenParts(String token)
    {
        try {
            String[] parts = SDPAPIUtil.decrypt(token).split(":");
            // A token is accepted only with exactly four parts and an expiry later than now; a
            // token whose expiry equals the current millisecond already counts as expired. A
            // decrypt failure or a non-numeric expiry ends in the catch and also gives null.
            return parts.length == 4 && Long.parseLong(parts[3]) > System.currentTimeMillis() ? parts : null;
        }
        catch (Exception e) {
            logger.log(Level.FINE, "Not a valid image token", e);
            return null;
        }
    }

    /** Adds the record's image token to each inline image URL of the text. */
    public String appendImageToken(String content, String module, Long entityId) throws Exception
    {
        return appendImageToken(content, module, entityId, null);
    }

    /** Adds the record's image token (for the user) to each inline image URL of the text. */
    public String appendImageToken(String content, String module, Long entityId, Long userId) throws Exception
    {
        if (content == null || content.isEmpty()) {
            return content;
        }
        // One token is made per call and put on every image in the text, since they all belong to
        // the one record.
        String token = getImageToken(module, entityId, userId);
        Matcher m = IMAGE_SRC.matcher(content);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // Any image_token already in the URL is stripped first, so running this again on
            // stored text replaces the old token rather than adding a second one.
            String query = m.group(4).replaceAll("[?&]image_token=[^&\"']*", "");
            // The separator is & when the id part or the remaining query already holds a ?, else
            // ?. Example: /api/v3/requests/5/images/12 becomes ...images/12?image_token=T, and
            // with ?w=100 behind it, ...?w=100&image_token=T.
            String sep = query.contains("?") || m.group(2).contains("?") ? "&" : "?";
            // quoteReplacement stops $ and backslashes in the URL or token from being read as
            // group references by appendReplacement.
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + m.group(2) + query + sep + "image_token=" + token + m.group(5)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Points the inline image URLs of a template's text at the given request path (where the images are read). */
    public String convertTemplateToAllowedValuesUrl(String content, String reqPath)
    {
        if (content == null || content.isEmpty() || reqPath == null) {
            return content;
        }
        // /api/v3 is prefixed unless already present, with a slash added where missing: requests/5
        // becomes /api/v3/requests/5.
        String base = reqPath.startsWith("/api/v3") ? reqPath : "/api/v3" + (reqPath.startsWith("/") ? "" : "/") + reqPath;
        Matcher m = IMAGE_SRC.matcher(content);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // Everything up to /images/ is replaced by the base, while the id, any query and both
            // quotes are kept. src="/api/v3/templates/3/images/12" with reqPath /requests/5
            // becomes src="/api/v3/requests/5/images/12".
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + base + "/images/" + m.group(3) + m.group(4) + m.group(5)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Collects the numeric id of each matching image URL in text order, keeping duplicates; null
     * text gives an empty list.
     */
    private static List<Long> getMediaIds(String content)
    {
        List<Long> ids = new ArrayList<>();
        if (content != null) {
            Matcher m = IMAGE_SRC.matcher(content);
            while (m.find()) {
                ids.add(Long.valueOf(m.group(3)));
            }
        }
        return ids;
    }

    /**
     * Binds params in order to the ? markers of one statement, runs it on its own connection, and
     * returns the affected row count. Each call opens and closes its own connection.
     */
    private static int update(String sql, Object... params) throws Exception
    {
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        }
    }

    /**
     * Associates the images that the text shows with the record at the path, so that they are kept, and
     * returns the text with its image URLs pointing at that path (tokens dropped).
     */
    public String updateInlineMediaModule(String content, String urlPath, Long userId) throws Exception
    {
        List<Long> mediaIds = getMediaIds(content);
        for (Long mediaId : mediaIds) {
            // One statement per id. MODULE becomes the record path and the row is flagged
            // associated and undeleted, which also revives an image marked deleted earlier. An id
            // with no row changes nothing.
            update("UPDATE \"MEDIADETAILS\" SET \"MODULE\" = ?, \"IS_ENTITY_ASSOCIATED\" = TRUE, \"ISDELETED\" = FALSE WHERE \"MEDIAID\" = ?", urlPath, mediaId);
        }
        logger.log(Level.FINE, "Inline images {0} associated with {1} by {2}", new Object[] { mediaIds, urlPath, userId });
        // Only tokens are removed from the returned text, so what gets stored carries no expiring
        // token; null text stays null.
        return content == null ? null : content.replaceAll("[?&]image_token=[^&\"']*", "");
    }

    /**
     * Handles the inline images of an HTML field that is being saved: its images are associated with the
     * record (path plus id when the record exists), and the text without tokens is returned.
     */
    public static String handleHTMLContent(DataObject dataObject, String module, Long entityId, String fieldName, Long userId, String content, String urlPath)
            throws Exception
    {
        String path = urlPath == null ? "/" + module : urlPath;
        // Without a urlPath the module name, with a slash in front, is the path. The id is
        // appended unless it is already the last segment: module requests with id 5 gives
        // /requests/5, and urlPath /requests/5 stays as it is.
        if (entityId != null && !path.endsWith("/" + entityId)) {
            path = path + "/" + entityId;
        }
        return getInstance().updateInlineMediaModule(content, path, userId);
    }

    /** Marks the images that belong to the record as deleted. */
    public void markAssociatedFilesAsDeleted(Long entityId, String module) throws Exception
    {
        Entity entity = Entity.getByName(module);
        // The entity's registered path is used when known, else the module name; the id is then
        // appended. Module requests with id 5 gives /requests/5.
        String path = (entity != null && entity.getPath() != null ? entity.getPath() : "/" + module) + "/" + entityId;
        // A leading slash is added when missing, so the path has the same form as the stored ones,
        // such as /requests/5.
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        // Both the exact path and any path below it match, so images of child records
        // (/requests/5/notes/8) are flagged too. /requests/50 is not caught, because the LIKE
        // pattern needs the slash.
        int count = update("UPDATE \"MEDIADETAILS\" SET \"ISDELETED\" = TRUE WHERE \"MODULE\" = ? OR \"MODULE\" LIKE ?", path, path + "/%");
        logger.log(Level.FINE, "{0} images of {1} marked deleted", new Object[] { count, path });
    }

    /** The MediaDetails rows of the ids with their FileInfo rows. */
    public DataObject getImageDO(List<Long> mediaIds) throws Exception
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("MediaDetails"));
        query.addSelectColumn(Column.getColumn("MediaDetails", "*"));
        query.addSelectColumn(Column.getColumn("FileInfo", "*"));
        // A left join, so a media row without a FileInfo row is still returned, with its file
        // columns empty.
        query.addJoin(new Join("MediaDetails", "FileInfo", new String[] { "FILEID" }, new String[] { "FILEID" }, Join.LEFT_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("MediaDetails", "MEDIAID"), mediaIds.toArray(), 8));
        return DataAccessUtil.getInstance().get(query);
    }

    /** The FileInfo row of the file id in the DataObject. */
    public static Row getFileRow(DataObject dataObject, Long fileId) throws Exception
    {
        // Meant for a DataObject from getImageDO, which carries the joined FileInfo rows next to
        // the MediaDetails rows.
        return dataObject.getRow("FileInfo", new Criteria(Column.getColumn("FileInfo", "FILEID"), fileId, 0));
    }

    /** The media record as a bean. */
    public EntityBeanObject getMediaBean(Long mediaId) throws Exception
    {
        return SDPAPIUtil.getEntityBeanObject("media", mediaId);
    }

    private static Long insertFile(String relativePath) throws Exception
    {
        // Inserts a FileInfo row holding only the relative path and returns the FILEID the
        // database generated, read as the first generated key.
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

    private static Long insertMedia(Long fileId, String module, Long userId, boolean associated) throws Exception
    {
        // Inserts an undeleted MediaDetails row for the file, owned by the module path and the
        // user. associated tells whether it is already tied to a saved record. The generated
        // MEDIAID is returned.
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("INSERT INTO \"MEDIADETAILS\" (\"FILEID\", \"MODULE\", \"ADDEDBY\", \"ADDEDON\", \"ISDELETED\", \"IS_ENTITY_ASSOCIATED\")"
                        + " VALUES (?, ?, ?, ?, FALSE, ?)", Statement.RETURN_GENERATED_KEYS)) {
            ps.setLong(1, fileId);
            ps.setString(2, module);
            // setObject lets a null user be stored as NULL, which setLong would not allow.
            ps.setObject(3, userId);
            ps.setInt(4, 1);
            ps.setBoolean(5, associated);
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    private static String newMediaPath(String fileName)
    {
        // Directory traversal characters are removed from the name first, and a null name falls
        // back to image. A millisecond prefix keeps repeated names apart: photo.png becomes
        // mediaFiles/<millis>_photo.png, relative to the server root.
        String safeName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName == null ? "image" : fileName);
        return "mediaFiles" + File.separator + System.currentTimeMillis() + "_" + safeName;
    }

    /** Copies a stored file as a new image of the record at the path; returns the new image's id and content-url. */
    public static JSONObject copyMedia(Long fileId, String urlPath, Long userId) throws Exception
    {
        String sourcePath = null;
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement("SELECT \"PATH\" FROM \"FILEINFO\" WHERE \"FILEID\" = ?")) {
            ps.setLong(1, fileId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    sourcePath = rs.getString(1);
                }
            }
        }
        // An unknown fileId leaves sourcePath null, and the copy fails before anything is written
        // to disk.
        if (sourcePath == null) {
            throw new IllegalArgumentException("No file " + fileId);
        }
        // The copy keeps the source file's base name under a new timestamped path, so the original
        // file and its rows stay untouched.
        String target = newMediaPath(new File(sourcePath).getName());
        File targetFile = new File(getAbsolutePath(target));
        // Parent folders are created when missing. REPLACE_EXISTING makes a clash on the generated
        // name overwrite the file instead of failing.
        targetFile.getParentFile().mkdirs();
        Files.copy(new File(getAbsolutePath(sourcePath)).toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Long newFileId = insertFile(target);
        // A trailing /images is cut so that MODULE holds the record path: /requests/5/images
        // becomes /requests/5, with content-url /api/v3/requests/5/images/<mediaId>.
        String module = urlPath.endsWith("/images") ? urlPath.substring(0, urlPath.length() - "/images".length()) : urlPath;
        // The copy is stored as already associated, unlike a mail upload.
        Long mediaId = insertMedia(newFileId, module, userId, true);
        return new JSONObject().put("id", mediaId).put("file_id", newFileId).put("content-url", "/api/v3" + (module.startsWith("/") ? "" : "/") + module + "/images/" + mediaId);
    }

    /** Stores an image from an incoming mail as an inline image of the upload path; the result holds image.content-url. */
    public EntityOrRelationshipResponse uploadStreamAsImageForMail(String uploadUrl, InputStream stream, String fileName, Long userId) throws Exception
    {
        String path = newMediaPath(fileName);
        File file = new File(getAbsolutePath(path));
        file.getParentFile().mkdirs();
        Files.copy(stream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The upload URL is reduced to the record path by dropping a leading /api/v3 and a
        // trailing /images or /images/: /api/v3/requests/5/images becomes /requests/5. A null URL
        // gives /.
        String module = uploadUrl == null ? "/" : uploadUrl.replaceFirst("^/api/v3", "").replaceFirst("/images/?$", "");
        // The image is stored as not associated; updateInlineMediaModule sets the flag once text
        // that shows it is saved.
        Long mediaId = insertMedia(insertFile(path), module, userId, false);
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("image");
        er.setData(new JSONObject().put("id", mediaId).put("name", fileName).put("content-url", "/api/v3" + (module.startsWith("/") ? "" : "/") + module + "/images/" + mediaId));
        return er;
    }

    /** Sets a cookie with the record's image token so that a reader without a login can load its images. */
    public static void setCookieForNonLoginImageAccess(HttpServletResponse response, String module, Long entityId) throws Exception
    {
        // The token carries no user, so getTokenParts gives an empty third part for it. The cookie
        // is HttpOnly, sent for every path, and lives the same seven days in seconds (604800).
        Cookie cookie = new Cookie("image_token", getInstance().getImageToken(module, entityId, null));
        cookie.setHttpOnly(true);
        cookie.setPath("/");
        cookie.setMaxAge((int) (DEFAULT_IMAGE_EXPIRY / 1000));
        response.addCookie(cookie);
    }
}
