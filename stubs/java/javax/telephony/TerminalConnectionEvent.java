/* Stand-in for the JTAPI telephony API (javax.telephony), which no registry serves. */
package javax.telephony;

/**
 * An event of a telephone taking part in a call.
 */
public interface TerminalConnectionEvent extends CallEvent {

    TerminalConnection getTerminalConnection();
}
