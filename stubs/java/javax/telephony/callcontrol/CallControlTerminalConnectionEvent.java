/* Stand-in for outside code that no registry serves: javax.telephony.callcontrol.CallControlTerminalConnectionEvent. */
package javax.telephony.callcontrol;

import javax.telephony.TerminalConnectionEvent;

/** CallControlTerminalConnectionEvent. */
public interface CallControlTerminalConnectionEvent extends TerminalConnectionEvent {
}
