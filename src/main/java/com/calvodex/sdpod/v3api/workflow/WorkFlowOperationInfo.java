/*
 * Records the workflow operations of one entity operation. A caller opens one with startOperation,
 * which pushes it on the ongoing stack, fills its result and changed fields, then closes it with
 * endOperation, which moves it to the applied list. The applied list is in end order, so a nested
 * operation ends before, and appears ahead of, the one that started it.
 * getDifferingValuesForAppliedWorkFlow merges the changed fields of all applied operations of one
 * type.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.workflow.action.ActionResult;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Stack;

/**
 * What the workflows of one operation on an entity did: the stack of workflow operations still
 * running (a custom trigger whose action updates the entity runs business rules inside it), the
 * ones applied, their results and the fields they changed.
 */
public class WorkFlowOperationInfo {

    private final Optional<EntityInternalEvent> entityInternalEvent;
    private final Stack<OperationDetail> onGoingStack = new Stack<>();
    private final List<OperationDetail> appliedOperations = new ArrayList<>();

    public WorkFlowOperationInfo(Optional<EntityInternalEvent> entityInternalEvent) {
        // A null Optional passed in becomes empty, so getEntityInternalEvent never returns null.
        this.entityInternalEvent = entityInternalEvent == null ? Optional.empty() : entityInternalEvent;
    }

    public Optional<EntityInternalEvent> getEntityInternalEvent() {
        return entityInternalEvent;
    }

    public Stack<OperationDetail> getOnGoingWorkFlowOperationStack() {
        return onGoingStack;
    }

    public OperationDetail startOperation(WorkFlowConfig.WorkFlowType workFlowType, WorkFlowConfig.WorkFlowInvocationType invocationType) {
        OperationDetail detail = new OperationDetail(workFlowType, invocationType);
        onGoingStack.push(detail);
        return detail;
    }

    /**
     * Ends the innermost running operation and records it as applied.
     */
    public void endOperation(OperationDetail detail) {
        // Stack.remove uses equals, which OperationDetail does not override, so it removes this
        // exact detail wherever it sits, not only at the top; a detail never started is still
        // added, and ending one twice adds it twice.
        onGoingStack.remove(detail);
        appliedOperations.add(detail);
    }

    public List<OperationDetail> getAppliedWorkFlowOperations() {
        return appliedOperations;
    }

    public OperationDetail getRecentAppliedWorkFlowOperation() {
        // The last one ended, not the last started; after a nested run this is the outer
        // operation.
        return appliedOperations.isEmpty() ? null : appliedOperations.get(appliedOperations.size() - 1);
    }

    /**
     * The fields that the applied workflows of the type changed, by field name.
     */
    public Map<String, FieldDiff> getDifferingValuesForAppliedWorkFlow(WorkFlowConfig.WorkFlowType workFlowType) {
        Map<String, FieldDiff> diff = new HashMap<>();
        for (OperationDetail detail : appliedOperations) {
            if (detail.workFlowType == workFlowType) {
                // Later applied operations overwrite earlier ones per field: if two business-rule
                // runs both changed "priority", the diff from the one ended last is kept.
                diff.putAll(detail.differingValues);
            }
        }
        return diff;
    }

    /**
     * One workflow run: its type, time, result and changed fields.
     */
    public static class OperationDetail {

        private final WorkFlowConfig.WorkFlowType workFlowType;
        private final WorkFlowConfig.WorkFlowInvocationType invocationType;
        /**
         * Starts as an empty ActionResult, so getOperationResult is non-null unless null is set.
         */
        private ActionResult operationResult = new ActionResult();
        private final Map<String, FieldDiff> differingValues = new HashMap<>();

        public OperationDetail(WorkFlowConfig.WorkFlowType workFlowType, WorkFlowConfig.WorkFlowInvocationType invocationType) {
            this.workFlowType = workFlowType;
            this.invocationType = invocationType;
        }

        public WorkFlowConfig.WorkFlowType getWorkFlowType() {
            return workFlowType;
        }

        public WorkFlowConfig.WorkFlowInvocationType getInvocationType() {
            return invocationType;
        }

        public ActionResult getOperationResult() {
            return operationResult;
        }

        public void setOperationResult(ActionResult operationResult) {
            this.operationResult = operationResult;
        }

        public Map<String, FieldDiff> getDifferingValues() {
            return differingValues;
        }

        public void addDifferingValue(String fieldName, FieldDiff diff) {
            // put replaces an earlier diff for the same field within this operation.
            differingValues.put(fieldName, diff);
        }
    }
}
