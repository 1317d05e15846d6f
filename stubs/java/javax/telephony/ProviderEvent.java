/* Stand-in for outside code that no registry serves: javax.telephony.ProviderEvent. */
package javax.telephony;

/** ProviderEvent. */
public interface ProviderEvent {
}
