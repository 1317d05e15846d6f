/* Stand-in for the JTAPI telephony API (javax.telephony), which no registry serves. */
package javax.telephony;

/**
 * Entry point of a telephony implementation: its services (switch links) and providers.
 */
public interface JtapiPeer {

    String getName();

    String[] getServices();

    /** The provider of a service, given as "service;loginID=...;passwd=...". */
    Provider getProvider(String providerString);
}
