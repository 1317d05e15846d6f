/*
 * Supplies a CMBaseListener for the implementation stage that acts on nothing, so callers can
 * treat every stage alike; getInstance hands out one shared instance that holds no state.
 */
package com.calvodex.servicedesk.changes.listener;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

/**
 * Implementation stage listener of a change. The stage has no hook work of its own: its three hooks
 * return without acting, so events passed to it cause no changes.
 */
public class CMImplementationListener implements CMBaseListener {

	private static CMImplementationListener listener = null;

	/**
	 * Private, so getInstance is the only way to obtain the listener.
	 */
	private CMImplementationListener() {
	}

	/**
	 * Creates the single instance on the first call and returns that same instance afterwards.
	 */
	public static CMBaseListener getInstance() {
		if (listener == null) {
			listener = new CMImplementationListener();
		}
		return listener;
	}

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
	}

	@Override
	public void preConvertToDO(DataObject dobject, APIRequest request) throws Exception {
	}
}
