package com.calvodex.servicedesk.release.listener;

/**
 * Listener of the release's testing stage. Its hooks are those of {@link ReleaseBaseListener}: the
 * common release listener does the work that all stages share, so events passed here cause no
 * further changes.
 */
public class ReleaseTestingListener extends ReleaseBaseListener {

	private static ReleaseTestingListener listener = null;

	private ReleaseTestingListener() {
	}

	public static ReleaseTestingListener getInstance() {
		if (listener == null) {
			listener = new ReleaseTestingListener();
		}
		return listener;
	}
}
