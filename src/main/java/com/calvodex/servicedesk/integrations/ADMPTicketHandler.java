/*
 * Keeps one process-wide ticket and its auth token, valid for three minutes after setTicket.
 * isValidTicket checks a ticket against it, and isAlive clears all three fields once the deadline
 * has passed.
 */
package com.calvodex.servicedesk.integrations;

public class ADMPTicketHandler {

	private String ticket = null;
	private String authToken = null;
	private Long validTime = 0L;
	private static ADMPTicketHandler ticketHandler = null;
	
	public static ADMPTicketHandler getInstance() {
		if(ticketHandler == null) {
			ticketHandler = new ADMPTicketHandler();
		}
		return ticketHandler;
	}
	
	public void setTicket(String ticket,String authToken) {
		this.ticket =ticket;
		this.authToken = authToken;
		// ticket stays valid for three minutes
		this.validTime = System.currentTimeMillis()+180000;
	}
	
	public boolean isValidTicket(String ticket) {
		if(this.ticket != null && this.ticket.equalsIgnoreCase(ticket) && isAlive()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Example: a ticket set at time t gets validTime t+180000. A check at t+180000 still passes,
	 * since the difference is zero, not negative.
	 */
	public boolean isAlive() {
		if((validTime - System.currentTimeMillis()) < 0) {
			ticket = null;
			validTime = 0L;
			authToken = null;
			return false;
		}
		return true;
	}
	
	public String getAuthToken() {
		return authToken;
	}
}
