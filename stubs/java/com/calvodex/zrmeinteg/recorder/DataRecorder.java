/* Stand-in for the vendor's reporting-service integration (com.calvodex.zrmeinteg), which no registry serves. */
package com.calvodex.zrmeinteg.recorder;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Records the entities deleted since the last sync with the reporting service.
 */
public class DataRecorder {

    private static final Logger LOGGER = Logger.getLogger(DataRecorder.class.getName());

    private static final DataRecorder INSTANCE = new DataRecorder();

    private final Map<String, Set<Long>> deleted = new ConcurrentHashMap<>();

    public static DataRecorder getInstance() {
        return INSTANCE;
    }

    /** Records deleted entity ids of a module (such as "Request"). */
    public void recordingDeletedEntity(Long[] entityIds, String module) {
        Set<Long> ids = deleted.computeIfAbsent(module, k -> ConcurrentHashMap.newKeySet());
        for (Long id : entityIds) {
            ids.add(id);
        }
        LOGGER.log(Level.FINE, "Recorded deleted {0} ids {1}", new Object[]{module, java.util.Arrays.toString(entityIds)});
    }
}
