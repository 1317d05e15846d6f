/* Stand-in for outside code that no registry serves: javax.telephony.TerminalConnection. */
package javax.telephony;

/** TerminalConnection. */
public interface TerminalConnection {
}
