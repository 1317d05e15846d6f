/* Stand-in for the JTAPI telephony API (javax.telephony), which no registry serves. */
package javax.telephony.callcontrol;

import javax.telephony.Address;
import javax.telephony.ConnectionEvent;
import javax.telephony.Terminal;

/**
 * A party event of the call-control level: also tells the calling and called parties.
 */
public interface CallControlConnectionEvent extends ConnectionEvent {

    Address getCallingAddress();

    Terminal getCallingTerminal();

    Address getCalledAddress();
}
