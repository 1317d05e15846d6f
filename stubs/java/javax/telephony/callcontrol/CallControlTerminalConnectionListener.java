/* Stand-in for the JTAPI telephony API (javax.telephony), which no registry serves. */
package javax.telephony.callcontrol;

import javax.telephony.TerminalConnectionListener;

/**
 * Receives the call-control events of the parties and telephones of calls.
 */
public interface CallControlTerminalConnectionListener extends CallControlConnectionListener, TerminalConnectionListener {

    void terminalConnectionBridged(CallControlTerminalConnectionEvent event);

    void terminalConnectionDropped(CallControlTerminalConnectionEvent event);

    void terminalConnectionHeld(CallControlTerminalConnectionEvent event);

    void terminalConnectionInUse(CallControlTerminalConnectionEvent event);

    void terminalConnectionRinging(CallControlTerminalConnectionEvent event);

    void terminalConnectionTalking(CallControlTerminalConnectionEvent event);

    void terminalConnectionUnknown(CallControlTerminalConnectionEvent event);
}
