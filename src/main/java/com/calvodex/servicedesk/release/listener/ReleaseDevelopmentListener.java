/*
 * Supplies the development stage's one listener object: getInstance builds it lazily on the first
 * call and returns the same object on every later call, because the constructor is private.
 */
package com.calvodex.servicedesk.release.listener;

/**
 * Listener of the release's development stage. Its hooks are those of {@link ReleaseBaseListener}: the
 * common release listener does the work that all stages share, so events passed here cause no
 * further changes.
 */
public class ReleaseDevelopmentListener extends ReleaseBaseListener {

	private static ReleaseDevelopmentListener listener = null;

	private ReleaseDevelopmentListener() {
	}

	public static ReleaseDevelopmentListener getInstance() {
		if (listener == null) {
			listener = new ReleaseDevelopmentListener();
		}
		return listener;
	}
}
