/*
 * Looks up a module's numeric ID by its name in the SDPOD_Entity table. The whole table is kept in
 * the ADMIN_CONF cache segment, so repeated lookups skip the database. getModuleDO supplies the
 * cached or freshly loaded DataObject, and getModuleId filters it in memory by NAME. Failures are
 * logged and yield null.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.CacheConstantsForWF;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkflowModuleUtil {


    private static final Logger LOGGER = Logger.getLogger(WorkflowModuleUtil.class.getName());

    /**
     * On a cache miss, loads every SDPOD_Entity row (null criteria). The result is cached only
     * when it contains the table, so a result without it is reloaded on the next call. Returns
     * null if loading throws.
     */
    private static DataObject getModuleDO() {
        DataObject moduleDObj = null;
        try {
            moduleDObj = (DataObject) CacheUtil.getFromCache("SDPOD_ENTITY_DO", CacheConstantsForWF.CacheSegment.ADMIN_CONF);
            if (moduleDObj == null) {
                moduleDObj = DataAccessUtil.getInstance().get("SDPOD_Entity", (Criteria) null);
                if (moduleDObj.containsTable("SDPOD_Entity")) {
                    CacheUtil.addToCache("SDPOD_ENTITY_DO", CacheConstantsForWF.CacheSegment.ADMIN_CONF, moduleDObj, Arrays.asList(new String[]{"SDPOD_Entity"}));
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable to get module DataObject : ", ex);
        }
        return moduleDObj;
    }

    /**
     * Returns null when the DataObject is unavailable or no row's NAME equals moduleName exactly.
     */
    public static Long getModuleId(String moduleName) {
        Long moduleId = null;
        DataObject moduleDObj = getModuleDO();
        try {
            if (moduleDObj != null && moduleDObj.containsTable("SDPOD_Entity")) {
                Row moduleRow = moduleDObj.getRow("SDPOD_Entity", new Criteria(Column.getColumn("SDPOD_Entity", "NAME"), moduleName, QueryConstants.EQUAL));
                if (moduleRow != null) {
                    // Cast assumes the ID column holds a Long.
                    moduleId = (Long) moduleRow.get("ID");
                }
            }
        } catch (DataAccessException ex) {
            LOGGER.log(Level.SEVERE, "Unable to get module DataObject : ", ex);
        }

        return moduleId;
    }

}
