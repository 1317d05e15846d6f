/* Stand-in for the JTAPI telephony API (javax.telephony), which no registry serves. */
package javax.telephony.callcontrol;

import javax.telephony.Address;
import javax.telephony.Terminal;
import javax.telephony.TerminalConnectionEvent;

/**
 * A telephone event of the call-control level: also tells the calling and called parties.
 */
public interface CallControlTerminalConnectionEvent extends TerminalConnectionEvent {

    Address getCallingAddress();

    Terminal getCallingTerminal();

    Address getCalledAddress();
}
