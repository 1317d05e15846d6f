/*
 * Declares the three release hooks as empty methods, so a stage listener overrides only what it
 * needs; the two beforeDBEvent overloads differ by argument, an entity event or a DataObject with
 * its API request.
 */
package com.calvodex.servicedesk.release.listener;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

/**
 * Hooks run for a release stage before and after the release's database write, and before the
 * release DataObject is written. A stage with nothing to do leaves a hook as it is here.
 */
public abstract class ReleaseBaseListener {

	public void beforeDBEvent(EntityEvent event) throws Exception {
	}

	public void afterDBEvent(EntityEvent event) throws Exception {
	}

	public void beforeDBEvent(DataObject releaseDO, APIRequest apiRequest) throws Exception {
	}
}
