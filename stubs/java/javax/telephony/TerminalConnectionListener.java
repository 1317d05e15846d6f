/* Stand-in for the JTAPI telephony API (javax.telephony), which no registry serves. */
package javax.telephony;

/**
 * Receives the events of the telephones taking part in calls.
 */
public interface TerminalConnectionListener extends ConnectionListener {

    void terminalConnectionActive(TerminalConnectionEvent event);

    void terminalConnectionCreated(TerminalConnectionEvent event);

    void terminalConnectionDropped(TerminalConnectionEvent event);

    void terminalConnectionPassive(TerminalConnectionEvent event);

    void terminalConnectionRinging(TerminalConnectionEvent event);

    void terminalConnectionUnknown(TerminalConnectionEvent event);
}
