/*
 * Carries, for one module's timer action, the name of the table mapping an entity to its timer
 * schedules; it is typed TIMER and is stored and found through ActionConfig's registry.
 */
package com.calvodex.sdpod.v3api.workflow.config;

/**
 * Timer configuration of a module: the table that maps an entity to its timer schedules.
 */
public class TimerActionConfig extends WorkFlowConfig.ActionConfig {

    private final String timerScheduleMappingTable;

    public TimerActionConfig(String module, String timerScheduleMappingTable) {
        super(module, WorkFlowConfig.ActionType.TIMER);
        this.timerScheduleMappingTable = timerScheduleMappingTable;
    }

    public String getTimerScheduleMappingTable() {
        return timerScheduleMappingTable;
    }
}
