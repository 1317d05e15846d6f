/* Stand-in for outside code that no registry serves: javax.telephony.callcontrol.CallControlTerminalConnectionListener. */
package javax.telephony.callcontrol;

import javax.telephony.CallListener;

/** CallControlTerminalConnectionListener. */
public interface CallControlTerminalConnectionListener extends CallListener {
}
