/*
 * Holds the testing stage's single handler: getInstance builds it on the first call and returns
 * that same object afterwards, and the private constructor allows no other instance.
 */
package com.calvodex.servicedesk.release.handler;

/**
 * Handler of the release's testing stage. The stage adds nothing to the common hooks of
 * {@link ReleaseBaseHandler}: its fields are authorized by stage edit permission.
 */
public class ReleaseTestingHandler extends ReleaseBaseHandler {

	private static ReleaseTestingHandler handler = null;

	private ReleaseTestingHandler() {
	}

	public static ReleaseTestingHandler getInstance() {
		if (handler == null) {
			handler = new ReleaseTestingHandler();
		}
		return handler;
	}
}
