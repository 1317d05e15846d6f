/*
 * Gives the NewState user event its own type; it adds no fields, and its only constructor passes
 * the event source to UserEvent.
 */
package com.calvodex.servicedesk.telephony.util;

import org.asteriskjava.manager.event.UserEvent;

/**
 * The Asterisk manager user event "NewState" sent when a channel changes state (ringing, up);
 * registered with the manager connection so that the listener receives it typed.
 */
public class NewStateEvent extends UserEvent {

	private static final long serialVersionUID = 1L;

	public NewStateEvent(Object source) {
		super(source);
	}
}
