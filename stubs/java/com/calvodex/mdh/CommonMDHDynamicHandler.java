/* Stand-in for the vendor's multi-helpdesk layer (com.calvodex.mdh), which no registry serves. */
package com.calvodex.mdh;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Resolves a dynamic column value: the referred column of the referred-table row whose
 * criteria column equals the given value.
 */
public class CommonMDHDynamicHandler {

    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    public Object getColumnValue(String tableName, String columnName, Properties config, String value) throws Exception {
        String table = name(config.getProperty("referred-table"));
        String criteriaColumn = name(config.getProperty("criteria-column"));
        String referredColumn = name(config.getProperty("referred-column"));
        if (table == null || criteriaColumn == null || referredColumn == null) {
            return null;
        }
        List<Map<String, Object>> rows = MDHSettings.query("SELECT \"" + referredColumn + "\" FROM \"" + table + "\" WHERE \""
                + criteriaColumn + "\" = ?", value);
        return rows.isEmpty() ? null : rows.get(0).get(referredColumn);
    }

    private static String name(String identifier) {
        return identifier != null && NAME.matcher(identifier.trim()).matches() ? identifier.trim().toUpperCase(java.util.Locale.ROOT) : null;
    }
}
