/* Stand-in for the JTAPI telephony API (javax.telephony), which no registry serves. */
package javax.telephony;

/**
 * A change of a provider's state.
 */
public interface ProviderEvent {

    int getID();

    Provider getProvider();
}
