package com.calvodex.servicedesk.actionplugin.executor;

/**
 * Base of the action plugins of the integrations: each plugin implements
 * {@link ActionInterface#execute(ExecutorData)} and is created through its public no-argument
 * constructor by the action execution utility.
 */
public abstract class DefaultActionInterface implements ActionInterface {
}
