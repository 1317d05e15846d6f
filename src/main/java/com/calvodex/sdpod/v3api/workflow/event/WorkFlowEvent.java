/*
 * Gives every event kind the stored name rules refer to. Events that have no convenience operation
 * inherit a null one.
 */
package com.calvodex.sdpod.v3api.workflow.event;

/**
 * An event that rules may be set to run on (created, edited, deleted...), by the name stored with
 * rules.
 */
public interface WorkFlowEvent {

    String getEventName();

    /**
     * The convenience operation (such as "move_to_trash") behind the event, or null.
     */
    default String getConvenienceOperationName() {
        return null;
    }
}
