/*
 * Holds the training stage's single handler: the first getInstance call creates it, later calls
 * return that same object, and the private constructor permits no other instance.
 */
package com.calvodex.servicedesk.release.handler;

/**
 * Handler of the release's training stage. The stage adds nothing to the common hooks of
 * {@link ReleaseBaseHandler}: its fields are authorized by stage edit permission.
 */
public class ReleaseTrainingHandler extends ReleaseBaseHandler {

	private static ReleaseTrainingHandler handler = null;

	private ReleaseTrainingHandler() {
	}

	public static ReleaseTrainingHandler getInstance() {
		if (handler == null) {
			handler = new ReleaseTrainingHandler();
		}
		return handler;
	}
}
