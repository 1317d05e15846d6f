/*
 * Supplies the single shared deployment-stage handler, whose every hook keeps ReleaseBaseHandler's
 * default.
 */
package com.calvodex.servicedesk.release.handler;

/**
 * Handler of the release's deployment stage. The stage adds nothing to the common hooks of
 * {@link ReleaseBaseHandler}: its fields are authorized by stage edit permission.
 */
public class ReleaseDeploymentHandler extends ReleaseBaseHandler {

	private static ReleaseDeploymentHandler handler = null;

	/**
	 * Private, so getInstance is the only source of instances.
	 */
	private ReleaseDeploymentHandler() {
	}

	public static ReleaseDeploymentHandler getInstance() {
		// Created on the first call and returned again on later calls.
		if (handler == null) {
			handler = new ReleaseDeploymentHandler();
		}
		return handler;
	}
}
