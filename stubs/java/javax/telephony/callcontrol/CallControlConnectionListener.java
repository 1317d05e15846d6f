/* Stand-in for the JTAPI telephony API (javax.telephony), which no registry serves. */
package javax.telephony.callcontrol;

import javax.telephony.ConnectionListener;

/**
 * Receives the call-control events of the parties of calls.
 */
public interface CallControlConnectionListener extends ConnectionListener {

    void connectionAlerting(CallControlConnectionEvent event);

    void connectionDialing(CallControlConnectionEvent event);

    void connectionDisconnected(CallControlConnectionEvent event);

    void connectionEstablished(CallControlConnectionEvent event);

    void connectionFailed(CallControlConnectionEvent event);

    void connectionInitiated(CallControlConnectionEvent event);

    void connectionNetworkAlerting(CallControlConnectionEvent event);

    void connectionNetworkReached(CallControlConnectionEvent event);

    void connectionOffered(CallControlConnectionEvent event);

    void connectionQueued(CallControlConnectionEvent event);

    void connectionUnknown(CallControlConnectionEvent event);
}
