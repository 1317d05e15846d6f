/* Stand-in for the vendor's reporting-service integration (com.calvodex.zrmeinteg), which no registry serves. */
package com.calvodex.zrmeinteg.sdputils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the reporting model's list of additional (user-defined) fields in step with the fields
 * added, changed and removed in the helpdesk.
 */
public class ZRUDFHandler {

    private static final Logger LOGGER = Logger.getLogger(ZRUDFHandler.class.getName());

    private static final ZRUDFHandler INSTANCE = new ZRUDFHandler();

    /** "table.column" to {alias, data type, common flag}. */
    private final Map<String, Object[]> fields = new ConcurrentHashMap<>();

    public static ZRUDFHandler getInstance() {
        return INSTANCE;
    }

    /** Applies an operation ("add", "update" or "delete") on an additional field. */
    public void updateZRAdditionalFields(String tableName, String columnName, String aliasName, boolean isCommon, String dataType,
            String operation) {
        String key = tableName + "." + columnName;
        if ("delete".equalsIgnoreCase(operation)) {
            fields.remove(key);
        } else {
            fields.put(key, new Object[]{aliasName, dataType, isCommon});
        }
        LOGGER.log(Level.FINE, "Reporting fields: {0} {1} ({2})", new Object[]{operation, key, aliasName});
    }
}
