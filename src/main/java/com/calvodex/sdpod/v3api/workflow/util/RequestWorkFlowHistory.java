/*
 * Narrows request workflow history so negate-action history is written only when an entity id,
 * execution data and operation info exist and canPersistHistory allows it. Otherwise
 * persistHistory is cleared, using fields inherited from WorkFlowHistory.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.event.NotificationWorkFlowEvent;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RequestWorkFlowHistory extends WorkFlowHistory {
    @Override
    protected void handleNegateActionHistory() throws Exception {
        if (entityID != null && workFlowExecutionIO.isPresent() && ((WorkFlowExecutionIO) workFlowExecutionIO.get()).getWorkFlowOperationInfo().isPresent() && this.canPersistHistory()) {
            super.handleNegateActionHistory();
        } else {
            persistHistory=false;
        }
    }

    /**
     * Persisting needs an entity internal event or a request not from the web. For the
     * request_notification module, at least one current event must also be a sent-by-user, system
     * or sent-by-tech notification.
     */
    private Boolean canPersistHistory() {
        List<WorkFlowEvent> workFlowEvents = (List) ((WorkFlowExecutionIO) workFlowExecutionIO.get()).currentWorkFlowEvents.get();
        Boolean canPersist = ((WorkFlowOperationInfo) ((WorkFlowExecutionIO) workFlowExecutionIO.get()).getWorkFlowOperationInfo().get()).getEntityInternalEvent().isPresent() || !MDHThreadLocal.isRequestFromWeb();
        if (extended_module != null) {
            Set validEvents = new HashSet<>();
            if (extended_module.equals("request_notification")) {
                Collections.addAll(validEvents, NotificationWorkFlowEvent.SENT_BY_USER, NotificationWorkFlowEvent.SYSTEM_NOTIFICATION, NotificationWorkFlowEvent.SENT_BY_TECH);
                return canPersist && workFlowEvents.stream().anyMatch(validEvents::contains);
            }
        }
        return canPersist;
    }
}
