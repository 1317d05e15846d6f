/*
 * Defines request events by their stored names. Each event may also name the convenience operation
 * that fires it, and getValueForString turns a stored name back into its event.
 */
package com.calvodex.sdpod.v3api.workflow.event;

/**
 * Events of a request that its rules may run on.
 */
public enum RequestWorkFlowEvent implements WorkFlowEvent {
    /**
     * Only the trash events carry a convenience operation name. MOVED_TO_TRASH is stored as
     * "moved_to_trash", but its operation is "move_to_trash".
     */
    CREATED("created", null),
    EDITED("edited", null),
    DELETED("deleted", null),
    MOVED_TO_TRASH("moved_to_trash", "move_to_trash"),
    RESTORE_FROM_TRASH("restore_from_trash", "restore_from_trash"),
    APPROVAL_APPROVED("approval_approved", null),
    APPROVAL_REJECTED("approval_rejected", null),
    REPLY_RECEIVED("reply_received", null);

    private final String eventName;
    private final String convenienceOperationName;

    RequestWorkFlowEvent(String eventName, String convenienceOperationName) {
        this.eventName = eventName;
        this.convenienceOperationName = convenienceOperationName;
    }

    @Override
    public String getEventName() {
        return eventName;
    }

    @Override
    public String getConvenienceOperationName() {
        return convenienceOperationName;
    }

    /**
     * The event for a stored name or constant name, ignoring case; null when unknown.
     */
    public static RequestWorkFlowEvent getValueForString(String str) {
        // Only event names and constant names are compared, never convenience names. So
        // "move_to_trash" gives null here, while "moved_to_trash" gives MOVED_TO_TRASH.
        for (RequestWorkFlowEvent event : values()) {
            if (event.eventName.equalsIgnoreCase(str) || event.name().equalsIgnoreCase(str)) {
                return event;
            }
        }
        return null;
    }
}
