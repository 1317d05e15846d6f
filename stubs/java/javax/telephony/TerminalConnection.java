/* Stand-in for the JTAPI telephony API (javax.telephony), which no registry serves. */
package javax.telephony;

/**
 * A telephone taking part in a call.
 */
public interface TerminalConnection {

    Terminal getTerminal();

    Connection getConnection();

    /** Answers the ringing call at this telephone. */
    void answer();
}
