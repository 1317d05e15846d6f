/*
 * Request-side dispatcher for custom scripts and classes; both constructors pass the workflow IO,
 * together with either a rule's action detail or executor data, straight to
 * ExternalActionDispatcher and add no behaviour of their own.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;

/**
 * Runs a request's custom scripts and classes (custom menus, rule actions).
 */
public class RequestExternalActionDispatcher extends ExternalActionDispatcher {

    public RequestExternalActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
        super(workFlowExecutionIO, actionDetail);
    }

    public RequestExternalActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ExternalActionExecutorData executorData) {
        super(workFlowExecutionIO, executorData);
    }
}
