/* Stand-in for outside code that no registry serves: javax.telephony.Address. */
package javax.telephony;

/** Address. */
public interface Address {
}
