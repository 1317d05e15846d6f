/*
 * Carries what one workflow run needs and produces, passed from the caller to the executor. The
 * constructor takes the workflow type from the rule config only when it is a WorkFlowConfig, and
 * the entity id only when the new object has "id"; otherwise both stay null. Optional fields start
 * empty and their setters turn null into empty, so readers test presence rather than null.
 * getOrCreateWorkFlowOperationInfo builds the operation info lazily from entityInternalEvent, so
 * that event should be set before the first call.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;

import java.util.List;
import java.util.Optional;

/**
 * Input and output of one workflow run: the module, when it runs, the entity's values, the
 * operation and events that caused it, who caused it, and what it did.
 */
public class WorkFlowExecutionIO {

    public String baseEntityName;
    public WorkFlowConfig.WorkFlowInvocationType invocationType;
    public EntityDOHolder bindings;
    public RuleConfig ruleConfig;
    public Long entityID;
    public EntityOperation entityOperation;
    public String convenienceOperationName;
    public Long workFlowInvokerUserID;
    public WorkFlowConfig.WorkFlowType workFlowType;
    public boolean persistHistory = false;
    /**
     * Boxed and public, so a caller can set it to null; it starts as FALSE.
     */
    public Boolean executeAllJobsInSameThread = Boolean.FALSE;
    public Optional<List<WorkFlowEvent>> currentWorkFlowEvents = Optional.empty();
    public Optional<EntityInternalEvent> entityInternalEvent = Optional.empty();
    public String currentRuleName;

    private Optional<WorkFlowOperationInfo> workFlowOperationInfo = Optional.empty();
    private Optional<WorkFlowHistory> workFlowHistory = Optional.empty();
    private Optional<EntityEvent> event = Optional.empty();

    public WorkFlowExecutionIO(String baseEntityName, WorkFlowConfig.WorkFlowInvocationType invocationType, EntityDOHolder bindings, RuleConfig ruleConfig) {
        this.baseEntityName = baseEntityName;
        this.invocationType = invocationType;
        this.bindings = bindings;
        this.ruleConfig = ruleConfig;
        // Other RuleConfig kinds leave workFlowType null, and the executor copies that null.
        if (ruleConfig instanceof WorkFlowConfig) {
            this.workFlowType = ((WorkFlowConfig) ruleConfig).getWorkFlowType();
        }
        // If "id" holds a value that is not a number, optLong gives 0 rather than leaving entityID
        // null.
        if (bindings != null && bindings.getNewEntityObject() != null && bindings.getNewEntityObject().has("id")) {
            this.entityID = bindings.getNewEntityObject().optLong("id");
        }
    }

    /**
     * Returned as a raw Optional, so callers must cast its content to WorkFlowOperationInfo.
     */
    public Optional getWorkFlowOperationInfo() {
        return workFlowOperationInfo;
    }

    public void setWorkFlowOperationInfo(WorkFlowOperationInfo workFlowOperationInfo) {
        this.workFlowOperationInfo = Optional.ofNullable(workFlowOperationInfo);
    }

    /**
     * The operation info of the run, made on first use.
     */
    public WorkFlowOperationInfo getOrCreateWorkFlowOperationInfo() {
        if (!workFlowOperationInfo.isPresent()) {
            // Captures entityInternalEvent as it is at the first call; a later change to that
            // field does not reach the info already made.
            workFlowOperationInfo = Optional.of(new WorkFlowOperationInfo(entityInternalEvent));
        }
        return workFlowOperationInfo.get();
    }

    public Optional getWorkFlowHistory() {
        return workFlowHistory;
    }

    public void setWorkFlowHistory(WorkFlowHistory workFlowHistory) {
        this.workFlowHistory = Optional.ofNullable(workFlowHistory);
    }

    public Optional getEvent() {
        return event;
    }

    public void setEvent(EntityEvent event) {
        this.event = Optional.ofNullable(event);
    }

    public Optional<List<WorkFlowEvent>> getCurrentWorkFlowEvents() {
        return currentWorkFlowEvents;
    }

    /**
     * A null list becomes Optional.empty() instead of a null field.
     */
    public void setCurrentWorkFlowEvents(List<WorkFlowEvent> events) {
        this.currentWorkFlowEvents = Optional.ofNullable(events);
    }
}
