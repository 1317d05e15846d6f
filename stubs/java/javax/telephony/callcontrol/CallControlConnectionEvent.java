/* Stand-in for outside code that no registry serves: javax.telephony.callcontrol.CallControlConnectionEvent. */
package javax.telephony.callcontrol;

import javax.telephony.ConnectionEvent;

/** CallControlConnectionEvent. */
public interface CallControlConnectionEvent extends ConnectionEvent {
}
