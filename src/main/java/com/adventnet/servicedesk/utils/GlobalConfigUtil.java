/*
 * Reads and writes settings stored one row per parameter-and-category pair. Every method finds its
 * row with the same criteria from getGlobalConfigCriteria and fetches a DataObject from
 * DataAccess. Readers turn the PARAMVALUE column into a string, a default or an int. Writers
 * either change the first matching row or add a new one. Watch the argument order:
 * getGlobalConfigRow takes category first, while the other methods take parameter first.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads and writes the installation's settings kept in the GlobalConfig table: one row per
 * parameter of a category, holding its value (PARAMVALUE).
 */
public class GlobalConfigUtil {

    private static Logger logger = Logger.getLogger(GlobalConfigUtil.class.getName());

    private static GlobalConfigUtil globalConfigUtil = null;

    private GlobalConfigUtil() {
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized GlobalConfigUtil getInstance() {
        if (globalConfigUtil == null) {
            globalConfigUtil = new GlobalConfigUtil();
        }
        return globalConfigUtil;
    }

    /** Criteria selecting the GlobalConfig row of the given parameter and category. */
    public Criteria getGlobalConfigCriteria(String parameter, String category) {
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL);
        return criteria.and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL));
    }

    /** The GlobalConfig row of the given category and parameter, or null. */
    public Row getGlobalConfigRow(String category, String parameter) throws Exception {
        DataObject configDO = DataAccess.get("GlobalConfig", getGlobalConfigCriteria(parameter, category));
        // When several rows match, only the first is returned.
        return configDO.isEmpty() ? null : configDO.getFirstRow("GlobalConfig");
    }

    /** The value of the parameter in the category, or null when it is not set. */
    public String getGlobalConfigValue(String parameter, String category) throws Exception {
        Row row = getGlobalConfigRow(category, parameter);
        // A row whose PARAMVALUE is null counts as unset, the same as a missing row; any other
        // value goes through toString.
        return row == null || row.get("PARAMVALUE") == null ? null : row.get("PARAMVALUE").toString();
    }

    /** The value of the parameter in the category, or the given default when it is not set. */
    public String getGlobalConfigValue(String parameter, String category, String defaultValue) throws Exception {
        String value = getGlobalConfigValue(parameter, category);
        return value == null ? defaultValue : value;
    }

    /** The value as an int; 0 when it is not set. */
    public int getGlobalConfigValueAsInt(String parameter, String category) throws Exception {
        String value = getGlobalConfigValue(parameter, category);
        // Surrounding blanks are trimmed, so " 15 " gives 15 and a blank value gives 0; text that
        // is not an integer, such as "abc", makes Integer.parseInt throw NumberFormatException to
        // the caller.
        return value == null || value.trim().isEmpty() ? 0 : Integer.parseInt(value.trim());
    }

    /** Changes the value of an existing parameter; does nothing when it is not set. */
    public void updateGlobalConfigValue(String parameter, String category, String value) throws Exception {
        DataObject configDO = DataAccess.get("GlobalConfig", getGlobalConfigCriteria(parameter, category));
        // Unlike addOrUpdateGlobalConfig, a missing entry is only logged at INFO and never
        // created.
        if (configDO.isEmpty()) {
            logger.log(Level.INFO, "No GlobalConfig entry {0}/{1} to update", new Object[]{category, parameter});
            return;
        }
        Row row = configDO.getFirstRow("GlobalConfig");
        row.set("PARAMVALUE", value);
        // updateRow records the change on the DataObject, and DataAccess.update then writes that
        // object back.
        configDO.updateRow(row);
        DataAccess.update(configDO);
    }

    /** Sets the value of the parameter, adding the entry when it is not there. */
    public void addOrUpdateGlobalConfig(String parameter, String category, String value) throws Exception {
        addOrUpdateGlobalConfig(parameter, category, value, null);
    }

    /** Sets the value of the parameter, adding the entry (with its description) when it is not there. */
    public void addOrUpdateGlobalConfig(String parameter, String category, String value, String description) throws Exception {
        DataObject configDO = DataAccess.get("GlobalConfig", getGlobalConfigCriteria(parameter, category));
        if (configDO.isEmpty()) {
            Row row = new Row("GlobalConfig");
            row.set("CATEGORY", category);
            row.set("PARAMETER", parameter);
            row.set("PARAMVALUE", value);
            // DESCRIPTION and HELPDESKID are filled only when the GlobalConfig row defines those
            // columns, so the same code works whether or not they exist; a null description leaves
            // that column unset. The helpdesk value is taken from MDHThreadLocal for the current
            // thread.
            if (description != null && row.getColumns().contains("DESCRIPTION")) {
                row.set("DESCRIPTION", description);
            }
            if (row.getColumns().contains("HELPDESKID")) {
                row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
            }
            configDO.addRow(row);
            DataAccess.add(configDO);
        } else {
            // On this path only PARAMVALUE changes; an existing description is left as it is and
            // the description argument is not applied.
            Row row = configDO.getFirstRow("GlobalConfig");
            row.set("PARAMVALUE", value);
            configDO.updateRow(row);
            DataAccess.update(configDO);
        }
    }
}
