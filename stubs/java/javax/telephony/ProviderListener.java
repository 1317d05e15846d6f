/* Stand-in for the JTAPI telephony API (javax.telephony), which no registry serves. */
package javax.telephony;

/**
 * Receives the state changes of a provider.
 */
public interface ProviderListener extends java.util.EventListener {

    void providerInService(ProviderEvent event);

    void providerEventTransmissionEnded(ProviderEvent event);

    void providerOutOfService(ProviderEvent event);

    void providerShutdown(ProviderEvent event);
}
