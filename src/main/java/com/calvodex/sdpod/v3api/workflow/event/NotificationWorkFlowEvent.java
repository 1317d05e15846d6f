/*
 * Defines notification events by the name stored with rules, and parses those names back into
 * constants.
 */
package com.calvodex.sdpod.v3api.workflow.event;

/**
 * Events of a request's notifications (conversations) that rules may run on.
 */
public enum NotificationWorkFlowEvent implements WorkFlowEvent {
    SENT_BY_USER("sent_by_user"),
    SENT_BY_TECH("sent_by_technician"),
    SYSTEM_NOTIFICATION("system_notification");

    private final String eventName;

    NotificationWorkFlowEvent(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public String getEventName() {
        return eventName;
    }

    /**
     * Accepts the stored name or the constant name, ignoring case, so "sent_by_technician" and
     * "SENT_BY_TECH" both give SENT_BY_TECH. Unknown or null input gives null.
     */
    public static NotificationWorkFlowEvent getValueForString(String str) {
        for (NotificationWorkFlowEvent event : values()) {
            if (event.eventName.equalsIgnoreCase(str) || event.name().equalsIgnoreCase(str)) {
                return event;
            }
        }
        return null;
    }
}
