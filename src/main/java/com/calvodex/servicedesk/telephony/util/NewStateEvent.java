package com.calvodex.servicedesk.telephony.util;

/**
 * Asterisk event of a channel's new state.
 */
public class NewStateEvent extends org.asteriskjava.manager.event.UserEvent {
}
