/* Stand-in for the vendor's reporting-service integration (com.calvodex.zrmeinteg), which no registry serves. */
package com.calvodex.zrmeinteg.modeler;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The data model shared with the reporting service: records the columns and modules taken out of
 * it, to be left out of what is sent there.
 */
public class DataModeler {

    private static final Logger LOGGER = Logger.getLogger(DataModeler.class.getName());

    private static final DataModeler INSTANCE = new DataModeler();

    private final Map<String, Set<String>> removedColumns = new ConcurrentHashMap<>();
    private final Set<String> removedModules = ConcurrentHashMap.newKeySet();

    public static DataModeler getInstance() {
        return INSTANCE;
    }

    /** Takes a column (by its alias) of a module's table out of the reporting model. */
    public void removeColumn(String module, String tableName, String columnAlias) {
        removedColumns.computeIfAbsent(module + "." + tableName, k -> ConcurrentHashMap.newKeySet()).add(columnAlias);
        LOGGER.log(Level.INFO, "Reporting model: column {0} of {1}.{2} removed", new Object[]{columnAlias, module, tableName});
    }

    /** Takes a module out of the reporting model. */
    public void removeModule(String module) {
        removedModules.add(module);
        LOGGER.log(Level.INFO, "Reporting model: module {0} removed", module);
    }
}
