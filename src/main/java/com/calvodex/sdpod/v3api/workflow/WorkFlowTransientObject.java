/*
 * Mutable workflow state shared by the passes of one request. Optional fields start empty; the
 * skip set tells isWorkFlowSkipped which workflow types to leave out; postDBActions holds
 * Runnables added during a pre-write pass until a post-write step drains them with
 * takePostDBActions.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/**
 * Workflow state kept on an API request for its length: the internal event that caused it, the
 * workflow kinds to skip, whether it is a workflow's own field update, the history gathered and
 * the actions left for after the write.
 */
public class WorkFlowTransientObject {

    public Optional<EntityInternalEvent> entityInternalEvent = Optional.empty();
    public Optional<Boolean> validationForFieldUpdateAction = Optional.empty();
    public Optional<Boolean> restrictedDollarVariableReplacement = Optional.empty();
    public Optional<Boolean> fetchValueForWorkFlow = Optional.empty();
    public Optional<WorkFlowHistory> workFlowHistory = Optional.empty();
    public Optional<Function> transactionFailureFunction = Optional.empty();
    public Optional<WorkFlowOperationInfo> workFlowOperationInfo = Optional.empty();
    public Optional<Boolean> skipNegateSysLog = Optional.empty();

    /**
     * A set, so adding a type twice has no effect and there is no way to remove one.
     */
    private final Set<WorkFlowConfig.WorkFlowType> skipWorkFlowList = new HashSet<>();
    private boolean invokedFromPostDBWorkFlow = false;
    private final List<Runnable> postDBActions = new ArrayList<>();

    public void addToSkipWorkFlowList(WorkFlowConfig.WorkFlowType workFlowType) {
        skipWorkFlowList.add(workFlowType);
    }

    public boolean isWorkFlowSkipped(WorkFlowConfig.WorkFlowType workFlowType) {
        return skipWorkFlowList.contains(workFlowType);
    }

    /**
     * Boxed from a primitive field, so it is never null.
     */
    public Boolean getInvokedFromPostDBWorkFlow() {
        return invokedFromPostDBWorkFlow;
    }

    public void setInvokedFromPostDBWorkFlow(boolean invokedFromPostDBWorkFlow) {
        this.invokedFromPostDBWorkFlow = invokedFromPostDBWorkFlow;
    }

    /**
     * Keeps an action of a pre-write pass (a notification needs the saved id) for after the write.
     */
    public void addPostDBAction(Runnable action) {
        postDBActions.add(action);
    }

    /**
     * Hands over the kept actions and forgets them.
     */
    public List<Runnable> takePostDBActions() {
        // Copying before clearing hands the caller a list that later addPostDBAction calls do not
        // touch; a second call right after returns an empty list.
        List<Runnable> list = new ArrayList<>(postDBActions);
        postDBActions.clear();
        return list;
    }
}
