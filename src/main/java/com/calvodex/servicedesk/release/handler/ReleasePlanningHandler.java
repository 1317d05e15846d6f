/*
 * Supplies the single shared planning-stage handler, whose every hook keeps ReleaseBaseHandler's
 * default.
 */
package com.calvodex.servicedesk.release.handler;

/**
 * Handler of the release's planning stage. The stage adds nothing to the common hooks of
 * {@link ReleaseBaseHandler}: its fields are authorized by stage edit permission.
 */
public class ReleasePlanningHandler extends ReleaseBaseHandler {

	private static ReleasePlanningHandler handler = null;

	/**
	 * Private, so getInstance is the only source of instances.
	 */
	private ReleasePlanningHandler() {
	}

	public static ReleasePlanningHandler getInstance() {
		// Created on the first call and returned again on later calls.
		if (handler == null) {
			handler = new ReleasePlanningHandler();
		}
		return handler;
	}
}
