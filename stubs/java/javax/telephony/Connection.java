/* Stand-in for the JTAPI telephony API (javax.telephony), which no registry serves. */
package javax.telephony;

/**
 * A party (address) of a call.
 */
public interface Connection {

    Address getAddress();

    Call getCall();

    /**
     * Declares no checked exceptions; JTAPI's disconnect throws InvalidStateException and others.
     */
    void disconnect();
}
