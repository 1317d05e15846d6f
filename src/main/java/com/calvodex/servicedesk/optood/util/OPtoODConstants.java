/*
 * Shared constants for the migration: batch and zip size limits, and integer codes for entity,
 * zip, migration, release and opt-in states. Within each nested class the codes are distinct, so a
 * stored integer maps to one state.
 */
package com.calvodex.servicedesk.optood.util;

public interface OPtoODConstants {
    /**
     * Fields declared in an interface are implicitly public static final.
     */
    Integer BATCH_SIZE = 10;
    long ATTACHMENT_ZIP_SIZE = 48000000;

    /**
     * Codes start at 1 and rise in step from YET_TO_START to COMPLETED.
     */
    class EntityStatus {
        public static final Integer YET_TO_START = 1;
        public static final Integer IN_PROGRESS = 2;
        public static final Integer ZIP_CREATED = 3;
        public static final Integer COMPLETED = 4;
    }

    class ZIPStatus {
        public static final Integer CREATED = 1;
        public static final Integer UPLOADED = 2;
        public static final Integer PROCESSED = 3;
        public static final Integer FAILED =4;
    }

    /**
     * NOT_RUNNING is 0, and the other states take 1 to 6.
     */
    class MigrationStatus {
        public static final Integer NOT_RUNNING = 0;
        public static final Integer RUNNING = 1;
        public static final Integer PAUSED = 2;
        public static final Integer HALTED = 3;
        public static final Integer RE_RUNNING = 4;
        public static final Integer STOPPED = 5;
        public static final Integer CANCELLED = 6;
    }

    class ODReleaseStatus {
        public static final Integer NOT_RELEASED = 0;
        public static final Integer RELEASED = 1;
    }
    class OptMigration {
        public static final Integer NOT_OPTED = 0;
        public static final Integer OPTED = 1;
    }
}
