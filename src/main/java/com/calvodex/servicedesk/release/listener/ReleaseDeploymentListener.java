/*
 * Supplies the deployment stage's one listener object: getInstance creates it on first use and
 * returns that same object on every later call, because the constructor is private.
 */
package com.calvodex.servicedesk.release.listener;

/**
 * Listener of the release's deployment stage. Its hooks are those of {@link ReleaseBaseListener}: the
 * common release listener does the work that all stages share, so events passed here cause no
 * further changes.
 */
public class ReleaseDeploymentListener extends ReleaseBaseListener {

	private static ReleaseDeploymentListener listener = null;

	private ReleaseDeploymentListener() {
	}

	public static ReleaseDeploymentListener getInstance() {
		if (listener == null) {
			listener = new ReleaseDeploymentListener();
		}
		return listener;
	}
}
