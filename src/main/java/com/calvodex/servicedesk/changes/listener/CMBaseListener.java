/*
 * Hooks a change listener implements: work before and after the database write of an entity event,
 * and a step before request data becomes a data object.
 */
package com.calvodex.servicedesk.changes.listener;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

public interface CMBaseListener {
	public void beforeDBEvent(EntityEvent changeEvt) throws Exception;

	public void afterDBEvent(EntityEvent changeEvt) throws Exception;

	public void preConvertToDO(DataObject dobject, APIRequest apiRequest) throws Exception;
}
