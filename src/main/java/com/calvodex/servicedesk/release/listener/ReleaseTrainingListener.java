package com.calvodex.servicedesk.release.listener;

/**
 * Listener of the release's training stage. Its hooks are those of {@link ReleaseBaseListener}: the
 * common release listener does the work that all stages share, so events passed here cause no
 * further changes.
 */
public class ReleaseTrainingListener extends ReleaseBaseListener {

	private static ReleaseTrainingListener listener = null;

	private ReleaseTrainingListener() {
	}

	public static ReleaseTrainingListener getInstance() {
		if (listener == null) {
			listener = new ReleaseTrainingListener();
		}
		return listener;
	}
}
