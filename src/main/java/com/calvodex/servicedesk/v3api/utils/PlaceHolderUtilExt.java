/*
 * Reads a status entity's table directly over JDBC to answer two placeholders: the statuses
 * flagged completed and not deleted, and the one status whose internal name is Open. Both take the
 * table and id column from the field's referred entity, upper-cased and quoted. getOpenStatus then
 * loads the found row as a bean through the internal API, while getCompletedStatuses builds plain
 * JSON.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Status placeholders of a status field: the statuses that count as completed, and the open status.
 * Status tables mark completion in ISCOMPLETED and name the built-in statuses in INTERNALNAME.
 */
public class PlaceHolderUtilExt
{
    private static Logger logger = Logger.getLogger(PlaceHolderUtilExt.class.getName());
    private static PlaceHolderUtilExt placeHolderUtilExt = null;

    /**
     * Lazily built shared instance, synchronized so concurrent first calls create only one.
     */
    public static synchronized PlaceHolderUtilExt getInstance()
    {
        if (placeHolderUtilExt == null) {
            placeHolderUtilExt = new PlaceHolderUtilExt();
        }
        return placeHolderUtilExt;
    }

    /** The completed statuses of the status field's entity, each as {id, name}. */
    public Object getCompletedStatuses(Field statusField) throws Exception
    {
        // The field must refer to a status entity whose table has STATUSNAME, ISCOMPLETED and
        // ISDELETED columns. A field with no referred entity fails with a NullPointerException on
        // the next line.
        Entity statusEntity = statusField.getRefEntity();
        JSONArray statuses = new JSONArray();
        // A NULL ISDELETED counts as not deleted, so rows that never set the flag are still
        // listed.
        String sql = "SELECT \"" + statusEntity.getIdColumn().toUpperCase() + "\", \"STATUSNAME\" FROM \"" + statusEntity.getTableName().toUpperCase()
                + "\" WHERE \"ISCOMPLETED\" = TRUE AND (\"ISDELETED\" IS NULL OR \"ISDELETED\" = FALSE)";
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                statuses.put(new JSONObject().put("id", rs.getLong(1)).put("name", rs.getString(2)));
            }
        }
        // An empty array when no status is completed; the result is never null.
        return statuses;
    }

    /** The open status (internal name Open) of the status field's entity, as a bean; null when there is none. */
    public Object getOpenStatus(Field statusField) throws Exception
    {
        Entity statusEntity = statusField.getRefEntity();
        // The internal name is compared in upper case against OPEN, so Open, open and OPEN all
        // match. When several rows match, the first the database returns wins.
        String sql = "SELECT \"" + statusEntity.getIdColumn().toUpperCase() + "\" FROM \"" + statusEntity.getTableName().toUpperCase() + "\" WHERE UPPER(\"INTERNALNAME\") = ?";
        Long id = null;
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, "OPEN");
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    id = rs.getLong(1);
                }
            }
        }
        // A null id means no row matched. A found id is read back with authorization skipped
        // through getEntityBeanObject, which throws if that read fails.
        return id == null ? null : SDPAPIUtil.getEntityBeanObject(statusEntity.getName(), id);
    }
}
