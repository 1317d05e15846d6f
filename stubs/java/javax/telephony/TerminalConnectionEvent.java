/* Stand-in for outside code that no registry serves: javax.telephony.TerminalConnectionEvent. */
package javax.telephony;

/** TerminalConnectionEvent. */
public interface TerminalConnectionEvent extends CallEvent {
}
