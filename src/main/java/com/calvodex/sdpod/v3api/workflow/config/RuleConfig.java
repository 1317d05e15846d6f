/*
 * Per-module settings built through chained setters: which EntityDOHolder subclass carries the
 * entity's values, which history class records runs, and which dispatcher class handles each
 * action type. Until set, the holder class is the base EntityDOHolder, the history class is null
 * and no action type is supported.
 */
package com.calvodex.sdpod.v3api.workflow.config;

import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;

import java.util.HashMap;
import java.util.Map;

/**
 * What the engine needs to know to run the rules of one module: the module, the class holding
 * the entity's values, the history class and the dispatcher class of each action type.
 */
public class RuleConfig {

    protected final String module;
    protected Class<? extends EntityDOHolder> entityHolderClass = EntityDOHolder.class;
    protected Class<WorkFlowHistory> workFlowHistoryClass = null;
    protected final Map<WorkFlowConfig.ActionType, Class> actionDispatcherClasses = new HashMap<>();

    public RuleConfig(String module) {
        this.module = module;
    }

    public String getModule() {
        return module;
    }

    public Class<? extends EntityDOHolder> getEntityHolderClass() {
        return entityHolderClass;
    }

    public RuleConfig setEntityHolderClass(Class<? extends EntityDOHolder> entityHolderClass) {
        this.entityHolderClass = entityHolderClass;
        return this;
    }

    public Class<WorkFlowHistory> getWorkFlowHistoryClass() {
        return workFlowHistoryClass;
    }

    /**
     * Takes a raw Class, so the field's type bound is not checked when assigning.
     */
    public RuleConfig setWorkFlowHistoryClass(Class workFlowHistoryClass) {
        this.workFlowHistoryClass = workFlowHistoryClass;
        return this;
    }

    public RuleConfig setActionDispatcherClass(WorkFlowConfig.ActionType actionType, Class dispatcherClass) {
        // Registering the same action type again replaces the earlier dispatcher.
        actionDispatcherClasses.put(actionType, dispatcherClass);
        return this;
    }

    /**
     * The dispatcher class for the action type; null when the module does not support it.
     */
    public Class getActionDispatcherClass(WorkFlowConfig.ActionType actionType, WorkFlowConfig.WorkFlowInvocationType flowType) {
        // The lookup goes by action type alone, whatever the invocation type.
        return actionDispatcherClasses.get(actionType);
    }

    public boolean isActionSupported(WorkFlowConfig.ActionType actionType) {
        // A type registered with a null class still counts as supported, while
        // getActionDispatcherClass returns null for it.
        return actionDispatcherClasses.containsKey(actionType);
    }
}
