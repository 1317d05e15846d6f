/*
 * Runs request workflow rules, adding a retry to the pre-DB stage. If a business-rule run fails
 * with the "template_changed_in_br" exception, any EDITED event in the shared execution IO is
 * replaced by CREATED. A new executor built on that same IO then runs the pre-DB flows again. Any
 * other WorkFlowException, or the same message under another workflow type, is rethrown unchanged.
 */
package com.calvodex.sdpod.v3api.workflow.workflow_rule;

import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.RequestWorkFlowEvent;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.calvodex.sdpod.v3api.workflow.rule.WorkFlowRuleList;

import java.util.List;
import java.util.Optional;

public class RequestWorkFlowRulesExecutor extends WorkFlowRulesExecutor {
    public RequestWorkFlowRulesExecutor(WorkFlowExecutionIO workFlowExecutionIO, WorkFlowRuleList.WorkFlowRuleListDetail workflowRulesExecutorDetail) throws Exception {
        super(workFlowExecutionIO, workflowRulesExecutorDetail);
    }

    public RequestWorkFlowRulesExecutor(WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        super(workFlowExecutionIO);
    }

    @Override
    public void executePreDBFlows() throws Exception {
        try {
            super.executePreDBFlows();
        } catch (WorkFlowException wfe) {
            // The retry happens only when the type is BUSINESS_RULES and the message matches
            // exactly; a null type always leads to a rethrow.
            if(this.workFlowType != null && (this.workFlowType == WorkFlowConfig.WorkFlowType.BUSINESS_RULES && "template_changed_in_br".equals(wfe.getMessage()))) {
                // Template changed by a business rule: re-run the flows treating the edit as a creation
                Optional<List<WorkFlowEvent>> workFlowEvents = this.workFlowExecutionIO.getCurrentWorkFlowEvents();
                // The event list is changed in place, so the retried executor, which shares this
                // IO, sees CREATED instead of EDITED.
                if(workFlowEvents.isPresent() && workFlowEvents.get().contains(RequestWorkFlowEvent.EDITED)) {
                    workFlowEvents.get().remove(RequestWorkFlowEvent.EDITED);
                    workFlowEvents.get().add(RequestWorkFlowEvent.CREATED);
                }
                // The retry runs through the same override, so a second template change during it
                // triggers another retry.
                new RequestWorkFlowRulesExecutor(this.workFlowExecutionIO).executePreDBFlows();
            } else {
                throw wfe;
            }
        }
    }
}
