/*
 * Answers questions about configuration items through single-column lookups: type ids by name, the
 * sub-type tree found by following MAPTO parents downward, the mapping between CI ids and resource
 * ids, and whether a user's sites cover a CI. The Service and asset checks both start from a type
 * looked up by name and then walk that tree with getChildCITypeIds. Schema changes for additional
 * fields run as ALTER TABLE statements on a fresh connection, after which the metadata cache is
 * cleared. The view-configuration methods only write a log line.
 */
package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Configuration items (CI) and their types (CIType, with a parent type in MAPTO), the assets
 * (Resources) behind them, and columns added to tables and list views for additional fields.
 */
public class CMDBUtil {

    private static Logger logger = Logger.getLogger(CMDBUtil.class.getName());

    /**
     * Created lazily by getInstance; the class has no instance fields, so every caller shares this
     * one object.
     */
    private static CMDBUtil cmdbUtil = null;

    private CMDBUtil() {
    }

    /**
     * Synchronized so that two concurrent first calls cannot each create an instance.
     */
    public static synchronized CMDBUtil getInstance() {
        if (cmdbUtil == null) {
            cmdbUtil = new CMDBUtil();
        }
        return cmdbUtil;
    }

    /**
     * Builds an equality criterion on one column; every lookup in this class filters this way.
     */
    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /**
     * Gives null when no CIType row has the name; the Service and asset checks treat that as "no
     * such type".
     */
    private static Long typeId(String typeName) throws Exception {
        return DBUtilities.getInstance().getResultObject("CIType", eq("CIType", "TYPENAME", typeName), "TYPEID");
    }

    public static DataObject getAllCITypes() throws Exception {
        return DataAccess.get("CIType", null);
    }

    /** The sub-types of the type, at any depth, added to the vector. */
    public static Vector getChildCITypeIds(Long typeId, Vector children) throws Exception {
        // Depth-first: each child found through its MAPTO parent is added before its own children
        // are searched. The contains check skips ids already found, which also ends cycles.
        // Example: if type 3 maps to 2 and type 2 maps to 1, starting at 1 gives [2, 3]. The start
        // id itself is not added.
        for (Object child : DBUtilities.getInstance().getResultVector("CIType", eq("CIType", "MAPTO", typeId), "TYPEID")) {
            if (!children.contains(child)) {
                children.add(child);
                getChildCITypeIds((Long) child, children);
            }
        }
        return children;
    }

    /** Whether the type is the Service type or one of its sub-types. */
    public static boolean checkIfCITypeIsService(Long typeId) throws Exception {
        Long service = typeId("Service");
        // The Service type itself counts. When there is no Service type, every type gives false.
        return service != null && (service.equals(typeId) || getChildCITypeIds(service, new Vector()).contains(typeId));
    }

    /** Asset types: the Asset type and its sub-types. */
    public Long[] getAssetCITypes() throws Exception {
        Long asset = typeId("Asset");
        if (asset == null) {
            // With no Asset type the array still holds one element, -1, so it is never empty and
            // isAssetOrComponent matches only -1.
            return new Long[]{-1L};
        }
        Vector types = getChildCITypeIds(asset, new Vector());
        // The Asset type goes first, ahead of its sub-types.
        types.add(0, asset);
        return (Long[]) types.toArray(new Long[0]);
    }

    /** The id of the CI type of that name (a support group's CI is of type "Support Group"). */
    public Long getCITypeId(String typeName) throws Exception {
        return typeId(typeName);
    }

    public Long getCITypeId(Object ciId) throws Exception {
        // Takes any object whose text is a whole number; other text throws NumberFormatException.
        return DBUtilities.getInstance().getResultObject("CI", eq("CI", "CIID", Long.valueOf(ciId.toString())), "CITYPEID");
    }

    /** Whether the type is an asset (or component) type. */
    public Boolean isAssetOrComponent(Long typeId) throws Exception {
        for (Long asset : getAssetCITypes()) {
            if (asset.equals(typeId)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    public Long getCIIDForResourceId(Long resourceId) throws Exception {
        // Gives null when no resource has the id; getConfigurationItemID relies on that null.
        return DBUtilities.getInstance().getResultObject("Resources", eq("Resources", "RESOURCEID", resourceId), "CIID");
    }

    public Long getResourceID(Long ciId) throws Exception {
        return DBUtilities.getInstance().getResultObject("Resources", eq("Resources", "CIID", ciId), "RESOURCEID");
    }

    /** The CI of the item (resource or CI id). */
    public Long getConfigurationItemID(Long itemId) throws Exception {
        // The id is tried as a resource id first. When no resource has it, the id itself is
        // returned as a CI id, without checking that such a CI exists.
        Long ciId = getCIIDForResourceId(itemId);
        return ciId != null ? ciId : itemId;
    }

    public String getCINameToDisplay(Long ciId) throws Exception {
        return DBUtilities.getInstance().getResultObject("CI", eq("CI", "CIID", ciId), "CINAME");
    }

    /** The CI's rows of its attributes (CI). */
    public DataObject getAttributeDO(Long attributeId) throws Exception {
        // Reads the CI rows whose CIID equals the given id.
        return DataAccess.get("CI", eq("CI", "CIID", attributeId));
    }

    /** Whether the user may see the CI: within their sites. */
    public boolean isUserAllowedForCI(Long userId, Long ciId) throws Exception {
        Row ci = DBUtilities.getInstance().getTheFirstRow("CI", eq("CI", "CIID", ciId));
        // A CI that does not exist is not visible to anyone.
        if (ci == null) {
            return false;
        }
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        Object site = ci.get("SITEID");
        // Visible when the CI has no site, when the user's request access is not restricted, or
        // when the CI's site is in the user's cached sites. The checks short-circuit in that
        // order, so the site cache is read only when both earlier tests fail.
        return site == null || !sdUtil.isRestrictedAccess("SDP_REQUEST", userId) || sdUtil.getUserSiteMappingCache(userId).contains(site);
    }

    /** The list views built on the view (itself). */
    public static List getRelatedViews(String viewName) {
        List views = new ArrayList();
        views.add(viewName);
        return views;
    }

    /**
     * Try-with-resources closes the statement and the connection even when the SQL fails. The
     * cache is cleared only after the SQL succeeds.
     */
    private void execute(String sql) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
        // the tables' definitions read so far lack the change
        com.adventnet.db.persistence.metadata.util.MetaDataUtil.clearCache();
    }

    private static String name(String identifier) {
        // Allows only a letter or underscore followed by letters, digits or underscores. Anything
        // else throws IllegalArgumentException before any SQL text is built.
        if (!identifier.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new IllegalArgumentException("Not a name: " + identifier);
        }
        // Upper-cased and double-quoted, so "Udf_1" becomes "UDF_1" in quotes. A quoted name is
        // matched in exactly that case.
        return "\"" + identifier.toUpperCase() + "\"";
    }

    /** Adds the column (CHAR/VARCHAR of the size, BIGINT, DOUBLE, BOOLEAN or DATE as BIGINT) to the table. */
    public void addColumn(String tableName, String columnName, String dataType, int size) throws Exception {
        String type = dataType == null ? "VARCHAR" : dataType.toUpperCase();
        // CHAR is tested first, so any type name containing it becomes VARCHAR. A size of 0 or
        // less gives 250, and unknown types fall back to VARCHAR(250). Examples: ("varchar", 0)
        // gives VARCHAR(250); ("DATE", 10) gives BIGINT.
        String sqlType = type.contains("CHAR") ? "VARCHAR(" + (size > 0 ? size : 250) + ")" : type.contains("BIGINT") || type.contains("DATE") || type.contains("LONG")
                ? "BIGINT" : type.contains("DOUBLE") || type.contains("DECIMAL") ? "DOUBLE PRECISION" : type.contains("BOOL") ? "BOOLEAN" : "VARCHAR(250)";
        // IF NOT EXISTS makes a repeated call leave the table as it is instead of failing.
        execute("ALTER TABLE " + name(tableName) + " ADD COLUMN IF NOT EXISTS " + name(columnName) + " " + sqlType);
        logger.log(Level.INFO, "Column {0} added to {1}", new Object[]{columnName, tableName});
    }

    public void deleteColumn(String tableName, String columnName) throws Exception {
        // IF EXISTS lets a repeated call, or a column that was never added, pass without error.
        execute("ALTER TABLE " + name(tableName) + " DROP COLUMN IF EXISTS " + name(columnName));
    }

    /** List-view columns are taken from the table itself, so there is nothing to record. */
    public void addColumnToViewConfig(String viewName, String columnName, String alias, boolean visible, boolean isDate, boolean sortable) {
        logger.log(Level.FINE, "Column {0} shown in view {1}", new Object[]{columnName, viewName});
    }

    public void deleteColumnInMCView(String viewName, String columnName) {
        logger.log(Level.FINE, "Column {0} taken from view {1}", new Object[]{columnName, viewName});
    }
}
