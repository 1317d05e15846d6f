/*
 * Lets an internal operation describe itself by an i18n key with parameters, and give its own
 * string form.
 */
package com.calvodex.sdpod.v3api.workflow.event;

/**
 * An operation the program does on an entity by itself (auto close, mail fetching, approval...),
 * told apart from a user's edit in events and history.
 */
public interface EntityInternalEvent {

    String getI18NKeyForOperationDescription();

    String getParamsForOperationDescription();

    String getEntityInternalEventAsString();
}
