/*
 * Holds the uat stage's single handler: getInstance creates it on the first call and returns the
 * same object afterwards, while the private constructor blocks any other instance.
 */
package com.calvodex.servicedesk.release.handler;

/**
 * Handler of the release's uat stage. The stage adds nothing to the common hooks of
 * {@link ReleaseBaseHandler}: its fields are authorized by stage edit permission.
 */
public class ReleaseUATHandler extends ReleaseBaseHandler {

	private static ReleaseUATHandler handler = null;

	private ReleaseUATHandler() {
	}

	public static ReleaseUATHandler getInstance() {
		if (handler == null) {
			handler = new ReleaseUATHandler();
		}
		return handler;
	}
}
