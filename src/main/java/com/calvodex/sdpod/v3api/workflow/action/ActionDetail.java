/*
 * Describes one rule action and creates its dispatcher on demand: fire builds a new dispatcher by
 * reflection on every call, runs it and returns its ActionResult. The module, type and dispatcher
 * class are fixed at construction. The id, name and entity name are set through chained setters,
 * which fail once the detail is marked read only.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

/**
 * One action of a rule: its type, id, name and the dispatcher class that runs it. Once marked read
 * only it refuses changes.
 */
public class ActionDetail {

    protected final String module;
    protected final WorkFlowConfig.ActionType actionType;
    protected final Class actionDispatcherClass;
    protected Long id;
    protected String name;
    protected String actionEntityName;
    /**
     * Guards shared details from change; every setter here calls checkAndThrowReadOnlyError before
     * it writes.
     */
    protected boolean readOnly = false;

    public ActionDetail(String module, WorkFlowConfig.ActionType actionType, Class actionDispatcherClass) {
        this.module = module;
        this.actionType = actionType;
        this.actionDispatcherClass = actionDispatcherClass;
    }

    public String getModule() {
        return module;
    }

    public WorkFlowConfig.ActionType getActionType() {
        return actionType;
    }

    public Class getActionDispatcherClass() {
        return actionDispatcherClass;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getActionEntityName() {
        return actionEntityName;
    }

    public ActionDetail setId(Long id) throws Exception {
        checkAndThrowReadOnlyError();
        this.id = id;
        return this;
    }

    public ActionDetail setName(String name) throws Exception {
        checkAndThrowReadOnlyError();
        this.name = name;
        return this;
    }

    public ActionDetail setActionEntityName(String actionEntityName) throws Exception {
        checkAndThrowReadOnlyError();
        this.actionEntityName = actionEntityName;
        return this;
    }

    /**
     * Unlike the setters, this works in both directions even while read only, so a detail can be
     * unlocked again.
     */
    public ActionDetail markAsReadOnly(boolean readonly) {
        this.readOnly = readonly;
        return this;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    protected void checkAndThrowReadOnlyError() throws WorkFlowException {
        if (readOnly) {
            // A WorkFlowException naming the action is thrown instead of changing the field, and
            // the caller's setter chain stops there.
            throw new WorkFlowException("Action detail is read only : " + name); //No I18N
        }
    }

    /**
     * Field updates, SLA changes and abort act on the record before it is written; the others
     * need it written.
     */
    public boolean isPreDBAction() {
        // Any other type, including a null type, gives false.
        return actionType == WorkFlowConfig.ActionType.FIELD_UPDATE || actionType == WorkFlowConfig.ActionType.SET_SLA || actionType == WorkFlowConfig.ActionType.ABORT;
    }

    /**
     * Builds the dispatcher of this action for the run and fires it on the bindings; gives the
     * action's result.
     */
    public ActionResult fire(WorkFlowExecutionIO workFlowExecutionIO, EntityDOHolder bindings) throws Exception {
        // The dispatcher class must have a public constructor taking a WorkFlowExecutionIO and an
        // ActionDetail, or getConstructor throws NoSuchMethodException.
        ActionDispatcher dispatcher = (ActionDispatcher) actionDispatcherClass.getConstructor(WorkFlowExecutionIO.class, ActionDetail.class).newInstance(workFlowExecutionIO, this);
        dispatcher.fire(bindings);
        // A dispatcher outside the AbstractActionDispatcher tree cannot report a result, so an
        // empty, successful ActionResult stands in for it.
        return dispatcher instanceof AbstractActionDispatcher ? ((AbstractActionDispatcher) dispatcher).getActionResult() : new ActionResult();
    }

    @Override
    public String toString() {
        return actionType + " " + name + " (" + id + ")";
    }
}
