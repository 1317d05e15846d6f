/* Stand-in for outside code that no registry serves: javax.telephony.ProviderListener. */
package javax.telephony;

/** ProviderListener. */
public interface ProviderListener {
}
