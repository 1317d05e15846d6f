/*
 * Maps an entity operation to the events that rules listen for, and parses stored event names.
 * Both methods look only at request and notification events. The module is kept but not read by
 * either method, nor are the workflow type and the other context arguments. Callers get back an
 * Optional that is present even when no event applies.
 */
package com.calvodex.sdpod.v3api.workflow.event;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Decides which events an operation on an entity of a module fires, and reads stored event names.
 * The default maps add, update and delete to created, edited and deleted.
 */
public class WorkFlowEventFactory {

    protected final String module;

    public WorkFlowEventFactory(String module) {
        this.module = module;
    }

    /**
     * Only the operation is read. The same events result for every module, workflow type,
     * convenience operation and internal or entity event.
     */
    public Optional<List<WorkFlowEvent>> getDefaultWorkFlowEventsForOperation(EntityDOHolder bindings, EntityOperation operation, String convenienceOpName,
                                                                              WorkFlowConfig.WorkFlowType workFlowType, Optional<EntityInternalEvent> entityInternalEvent,
                                                                              Optional<EntityEvent> entityEvent) {
        List<WorkFlowEvent> events = new ArrayList<>();
        switch (operation) {
            case ADD:
                events.add(RequestWorkFlowEvent.CREATED);
                break;
            case UPDATE:
                events.add(RequestWorkFlowEvent.EDITED);
                break;
            case DELETE:
                events.add(RequestWorkFlowEvent.DELETED);
                break;
            // Any other operation fires no event. The Optional is still present, but it holds an
            // empty list.
            default:
                break;
        }
        return Optional.of(events);
    }

    public Optional<WorkFlowEvent> getWorkFlowEventForString(String workFlowEventStr, WorkFlowConfig.WorkFlowType workFlowType) {
        // Request events are tried before notification events. Their stored names do not overlap,
        // so the order only decides which parser runs first, and a null or unknown string gives an
        // empty Optional.
        WorkFlowEvent event = RequestWorkFlowEvent.getValueForString(workFlowEventStr);
        if (event == null) {
            event = NotificationWorkFlowEvent.getValueForString(workFlowEventStr);
        }
        return Optional.ofNullable(event);
    }
}
