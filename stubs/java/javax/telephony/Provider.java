/* Stand-in for the JTAPI telephony API (javax.telephony), which no registry serves. */
package javax.telephony;

/**
 * The telephony service of a switch: its addresses, terminals and calls.
 */
public interface Provider {

    int IN_SERVICE = 16;
    int OUT_OF_SERVICE = 17;
    int SHUTDOWN = 18;

    int getState();

    String getName();

    Address getAddress(String number);

    Terminal getTerminal(String name);

    /**
     * Declares no checked exceptions; JTAPI's createCall throws InvalidStateException and others.
     */
    Call createCall();

    void addProviderListener(ProviderListener listener);

    void shutdown();
}
