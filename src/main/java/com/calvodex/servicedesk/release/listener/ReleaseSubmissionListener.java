package com.calvodex.servicedesk.release.listener;

/**
 * Listener of the release's submission stage. Its hooks are those of {@link ReleaseBaseListener}: the
 * common release listener does the work that all stages share, so events passed here cause no
 * further changes.
 */
public class ReleaseSubmissionListener extends ReleaseBaseListener {

	private static ReleaseSubmissionListener listener = null;

	private ReleaseSubmissionListener() {
	}

	public static ReleaseSubmissionListener getInstance() {
		if (listener == null) {
			listener = new ReleaseSubmissionListener();
		}
		return listener;
	}
}
