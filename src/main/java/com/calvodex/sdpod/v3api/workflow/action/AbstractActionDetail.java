/*
 * Generic base for the detail classes of one action kind; it adds nothing to ActionDetail and only
 * passes the module, type and dispatcher class up.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

/**
 * Base of the action details of one kind; T is the detail class itself.
 */
public abstract class AbstractActionDetail<T extends AbstractActionDetail<T>> extends ActionDetail {

    public AbstractActionDetail(String module, WorkFlowConfig.ActionType actionType, Class actionDispatcherClass) {
        super(module, actionType, actionDispatcherClass);
    }
}
