package com.calvodex.servicedesk.release.listener;

/**
 * Listener of the release's uat stage. Its hooks are those of {@link ReleaseBaseListener}: the
 * common release listener does the work that all stages share, so events passed here cause no
 * further changes.
 */
public class ReleaseUATListener extends ReleaseBaseListener {

	private static ReleaseUATListener listener = null;

	private ReleaseUATListener() {
	}

	public static ReleaseUATListener getInstance() {
		if (listener == null) {
			listener = new ReleaseUATListener();
		}
		return listener;
	}
}
