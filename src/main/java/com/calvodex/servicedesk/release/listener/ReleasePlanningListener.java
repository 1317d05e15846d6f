/*
 * Supplies the planning stage's one listener object: getInstance creates it lazily on the first
 * call and returns that same object afterwards, as the private constructor permits no other.
 */
package com.calvodex.servicedesk.release.listener;

/**
 * Listener of the release's planning stage. Its hooks are those of {@link ReleaseBaseListener}: the
 * common release listener does the work that all stages share, so events passed here cause no
 * further changes.
 */
public class ReleasePlanningListener extends ReleaseBaseListener {

	private static ReleasePlanningListener listener = null;

	private ReleasePlanningListener() {
	}

	public static ReleasePlanningListener getInstance() {
		if (listener == null) {
			listener = new ReleasePlanningListener();
		}
		return listener;
	}
}
