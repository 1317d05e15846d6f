/*
 * Holds a fixed lookup from lower-case operation names to the numeric codes written to the system
 * log. Synonyms share a code: add and create both give 1, and update and edit both give 2.
 */
package com.calvodex.sdpod.v3api;

import java.util.HashMap;
import java.util.Map;

/**
 * Codes of the operations written to the system log for entities.
 */
public class EntitySysLogger
{
    /** Operation name (add, update, delete...) to its system log code. */
    public static final Map<String, Integer> OPERATION_MAP = new HashMap<>();

    static {
        OPERATION_MAP.put("add", 1);
        OPERATION_MAP.put("create", 1);
        OPERATION_MAP.put("update", 2);
        OPERATION_MAP.put("edit", 2);
        OPERATION_MAP.put("delete", 3);
        OPERATION_MAP.put("enable", 4);
        OPERATION_MAP.put("disable", 5);
    }

    private EntitySysLogger()
    {
    }
}
