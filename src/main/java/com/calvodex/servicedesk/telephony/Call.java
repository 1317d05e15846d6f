/*
 * Holds one call, whose two numbers are set once by a constructor and then only read, since there
 * are no setters.
 */
package com.calvodex.servicedesk.telephony;

import javax.telephony.TerminalConnection;

/**
 * A call between a caller and a receiver number; calls that came through a JTAPI provider keep
 * their terminal connection, which answers or hangs up the call.
 */
public class Call {

	private String callerNumber = null;
	private String receiverNumber = null;
	/**
	 * This stays null for calls built with the two-argument constructor, so callers must check it
	 * before answering or hanging up.
	 */
	private TerminalConnection terminalConnection = null;

	public Call(String callerNumber, String receiverNumber) {
		this.callerNumber = callerNumber;
		this.receiverNumber = receiverNumber;
	}

	public Call(String callerNumber, String receiverNumber, TerminalConnection terminalConnection) {
		this(callerNumber, receiverNumber);
		this.terminalConnection = terminalConnection;
	}

	public String getCallerNumber() {
		return callerNumber;
	}

	public String getReceiverNumber() {
		return receiverNumber;
	}

	public TerminalConnection getTerminalConnection() {
		return terminalConnection;
	}
}
