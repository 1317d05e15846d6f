/*
 * Stops the operation on a record by always throwing an SDPAPIException with code 4001, so no
 * later step runs unless a caller catches it.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;

/**
 * The abort action of a rule: stops the operation on the record with the rule's message.
 */
public class AbortActionDispatcher extends AbstractActionDispatcher {

    public AbortActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
        super(workFlowExecutionIO, actionDetail);
    }

    @Override
    protected void fireAction(EntityDOHolder entityDOHolder) throws Exception {
        String rule = workFlowExecutionIO.isPresent() ? workFlowExecutionIO.get().currentRuleName : null;
        // The action's name serves as the message; without a name, the message names the rule that
        // is current in the run.
        String message = actionDetail.getName() != null ? actionDetail.getName() : "Operation stopped by rule " + rule; //No I18N
        throw new SDPAPIException(message, 4001);
    }
}
