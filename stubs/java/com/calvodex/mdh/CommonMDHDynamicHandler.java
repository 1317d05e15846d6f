/* Stand-in for the vendor's multi-helpdesk layer (com.calvodex.mdh), which no registry serves. */
package com.calvodex.mdh;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Resolves a dynamic column value: the referred column of the referred-table row whose
 * criteria column equals the given value.
 */
public class CommonMDHDynamicHandler {

    private static final Logger LOGGER = Logger.getLogger(CommonMDHDynamicHandler.class.getName());

    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /** The referred value; null when there is none or the lookup fails. */
    public Object getColumnValue(String tableName, String columnName, Properties config, String value) {
        String table = name(config.getProperty("referred-table"));
        String criteriaColumn = name(config.getProperty("criteria-column"));
        String referredColumn = name(config.getProperty("referred-column"));
        if (table == null || criteriaColumn == null || referredColumn == null) {
            return null;
        }
        try {
            List<Map<String, Object>> rows = MDHSettings.query("SELECT \"" + referredColumn + "\" FROM \"" + table + "\" WHERE \""
                    + criteriaColumn + "\" = ?", value);
            return rows.isEmpty() ? null : rows.get(0).get(referredColumn);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Dynamic value " + value + " of " + table + " not resolved", e);
            return null;
        }
    }

    private static String name(String identifier) {
        return identifier != null && NAME.matcher(identifier.trim()).matches() ? identifier.trim().toUpperCase(java.util.Locale.ROOT) : null;
    }
}
