/*
 * Supplies the single shared review-stage handler, whose every hook keeps ReleaseBaseHandler's
 * default.
 */
package com.calvodex.servicedesk.release.handler;

/**
 * Handler of the release's review stage. The stage adds nothing to the common hooks of
 * {@link ReleaseBaseHandler}: its fields are authorized by stage edit permission.
 */
public class ReleaseReviewHandler extends ReleaseBaseHandler {

	private static ReleaseReviewHandler handler = null;

	/**
	 * Private, so getInstance is the only source of instances.
	 */
	private ReleaseReviewHandler() {
	}

	public static ReleaseReviewHandler getInstance() {
		// Created on the first call and returned again on later calls.
		if (handler == null) {
			handler = new ReleaseReviewHandler();
		}
		return handler;
	}
}
