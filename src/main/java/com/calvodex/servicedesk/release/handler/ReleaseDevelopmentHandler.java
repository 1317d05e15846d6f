/*
 * Supplies the single shared development-stage handler, whose every hook keeps
 * ReleaseBaseHandler's default.
 */
package com.calvodex.servicedesk.release.handler;

/**
 * Handler of the release's development stage. The stage adds nothing to the common hooks of
 * {@link ReleaseBaseHandler}: its fields are authorized by stage edit permission.
 */
public class ReleaseDevelopmentHandler extends ReleaseBaseHandler {

	private static ReleaseDevelopmentHandler handler = null;

	/**
	 * Private, so getInstance is the only source of instances.
	 */
	private ReleaseDevelopmentHandler() {
	}

	public static ReleaseDevelopmentHandler getInstance() {
		// Created on the first call and returned again on later calls.
		if (handler == null) {
			handler = new ReleaseDevelopmentHandler();
		}
		return handler;
	}
}
