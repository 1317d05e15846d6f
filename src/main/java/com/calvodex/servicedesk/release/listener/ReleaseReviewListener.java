/*
 * Supplies the review stage's one listener object: getInstance creates it on first use and returns
 * the same object on every later call, since the constructor is private.
 */
package com.calvodex.servicedesk.release.listener;

/**
 * Listener of the release's review stage. Its hooks are those of {@link ReleaseBaseListener}: the
 * common release listener does the work that all stages share, so events passed here cause no
 * further changes.
 */
public class ReleaseReviewListener extends ReleaseBaseListener {

	private static ReleaseReviewListener listener = null;

	private ReleaseReviewListener() {
	}

	public static ReleaseReviewListener getInstance() {
		if (listener == null) {
			listener = new ReleaseReviewListener();
		}
		return listener;
	}
}
