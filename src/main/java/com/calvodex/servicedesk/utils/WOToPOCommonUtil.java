/*
 * Writes history entries that link requests, purchase requests and purchase orders, and reads the
 * custom ids of purchase orders. Each history event takes two inserts on one connection. The first
 * is a parent history row, whose generated key insertHistory returns. The second is a diff row
 * that carries that key as HISTORYID, so the parent must be inserted first. The instance is a
 * lazily created singleton that holds no state, and every method opens and closes its own
 * connection.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * History entries for links between requests, purchase requests and purchase orders: PRHistory/PRHistoryDiff
 * for purchase requests, WorkOrderHistory/WorkOrderHistoryDiff for requests.
 */
public class WOToPOCommonUtil
{
    private static Logger logger = Logger.getLogger(WOToPOCommonUtil.class.getName());
    private static WOToPOCommonUtil woToPOCommonUtil = null;

    /**
     * Created on the first call; synchronized on the class so that concurrent first calls share
     * one instance.
     */
    public static synchronized WOToPOCommonUtil getInstance()
    {
        if (woToPOCommonUtil == null) {
            woToPOCommonUtil = new WOToPOCommonUtil();
        }
        return woToPOCommonUtil;
    }

    /**
     * Binds the parameters in order to the 1-based placeholders and returns the first generated
     * key, which is the new row's id, for use as a diff row's HISTORYID.
     */
    private static long insertHistory(Connection con, String sql, Object... params) throws Exception
    {
        try (PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    /** Records an event on the purchase request: the operation with the column and value it concerns (e.g. the request id). */
    public void addEventToPRHistory(Long purchaseRequestId, String operation, String columnName, Long value) throws Exception
    {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            // The owner is the logged-in user and the time is the current epoch milliseconds.
            long historyId = insertHistory(con, "INSERT INTO \"PRHISTORY\" (\"REQUESTID\", \"OPERATIONOWNERID\", \"OPERATIONTIME\") VALUES (?, ?, ?)",
                    purchaseRequestId, SDPAPIUtil.getLoggedInUser(), System.currentTimeMillis());
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO \"PRHISTORYDIFF\" (\"HISTORYID\", \"COLUMNNAME\", \"CURRENT_VALUE\", \"OPERATION\") VALUES (?, ?, ?, ?)")) {
                ps.setLong(1, historyId);
                ps.setString(2, columnName);
                // The diff column holds text, so a Long id is stored as its decimal string (42
                // becomes "42"); a null value stays null.
                ps.setString(3, value == null ? null : value.toString());
                ps.setString(4, operation);
                ps.executeUpdate();
            }
        }
    }

    /** Records an event on the request: the operation, its description, and the column with its previous and new value. */
    public void addEventToWOHistory(Long workOrderId, String description, String operation, String columnName, String currentValue, String previousValue)
            throws Exception
    {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            long historyId = insertHistory(con,
                    "INSERT INTO \"WORKORDERHISTORY\" (\"WORKORDERID\", \"OPERATION\", \"DESCRIPTION\", \"OPERATIONOWNERID\", \"OPERATIONTIME\") VALUES (?, ?, ?, ?, ?)",
                    workOrderId, operation, description, SDPAPIUtil.getLoggedInUser(), System.currentTimeMillis());
            // Without a column name the event is recorded as a history row alone, with no diff.
            if (columnName != null) {
                insertHistory(con, "INSERT INTO \"WORKORDERHISTORYDIFF\" (\"HISTORYID\", \"COLUMNNAME\", \"CURRENT_VALUE\", \"PREV_VALUE\") VALUES (?, ?, ?, ?)",
                        historyId, columnName, currentValue, previousValue);
            }
        }
    }

    /** The custom ids (POCUSTOMID) of the purchase orders, in the order of the ids. */
    public String[] getPoCustomIDs(Long[] purchaseOrderIds)
    {
        // Results are keyed by id so they can be laid out in input order afterwards; a repeated id
        // is looked up again and yields the same value.
        Map<Long, String> customIds = new HashMap<>();
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT \"POCUSTOMID\" FROM \"PURCHASEORDER\" WHERE \"PURCHASEORDERID\" = ?")) {
            for (Long id : purchaseOrderIds) {
                // One prepared statement is reused for every id.
                ps.setLong(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    customIds.put(id, rs.next() ? rs.getString(1) : null);
                }
            }
        }
        catch (SQLException e) {
            // On a database failure the method does not throw: ids not read by then come back as
            // null.
            logger.log(Level.SEVERE, "Could not read the purchase orders' custom ids", e);
        }
        String[] result = new String[purchaseOrderIds.length];
        for (int i = 0; i < purchaseOrderIds.length; i++) {
            result[i] = customIds.get(purchaseOrderIds[i]);
        }
        return result;
    }
}
