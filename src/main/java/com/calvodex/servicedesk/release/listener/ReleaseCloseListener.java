/*
 * Supplies the close stage's one listener object: getInstance creates it lazily on first use and
 * returns the same object on every later call, since the constructor is private.
 */
package com.calvodex.servicedesk.release.listener;

/**
 * Listener of the release's close stage. Its hooks are those of {@link ReleaseBaseListener}: the
 * common release listener does the work that all stages share, so events passed here cause no
 * further changes.
 */
public class ReleaseCloseListener extends ReleaseBaseListener {

	private static ReleaseCloseListener listener = null;

	private ReleaseCloseListener() {
	}

	public static ReleaseCloseListener getInstance() {
		if (listener == null) {
			listener = new ReleaseCloseListener();
		}
		return listener;
	}
}
