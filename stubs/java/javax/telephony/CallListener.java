/* Stand-in for the JTAPI telephony API (javax.telephony), which no registry serves. */
package javax.telephony;

/**
 * Receives the events of calls.
 */
public interface CallListener extends java.util.EventListener {

    void callActive(CallEvent event);

    void callInvalid(CallEvent event);

    void callEventTransmissionEnded(CallEvent event);

    void singleCallMetaProgressStarted(MetaEvent event);

    void singleCallMetaProgressEnded(MetaEvent event);

    void singleCallMetaSnapshotStarted(MetaEvent event);

    void singleCallMetaSnapshotEnded(MetaEvent event);

    void multiCallMetaMergeStarted(MetaEvent event);

    void multiCallMetaMergeEnded(MetaEvent event);

    void multiCallMetaTransferStarted(MetaEvent event);

    void multiCallMetaTransferEnded(MetaEvent event);
}
