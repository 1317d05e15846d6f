/* Stand-in for the JTAPI telephony API (javax.telephony), which no registry serves. */
package javax.telephony;

/**
 * Receives the events of the parties of calls.
 */
public interface ConnectionListener extends CallListener {

    void connectionAlerting(ConnectionEvent event);

    void connectionConnected(ConnectionEvent event);

    void connectionCreated(ConnectionEvent event);

    void connectionDisconnected(ConnectionEvent event);

    void connectionFailed(ConnectionEvent event);

    void connectionInProgress(ConnectionEvent event);

    void connectionUnknown(ConnectionEvent event);
}
