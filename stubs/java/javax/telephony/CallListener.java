/* Stand-in for outside code that no registry serves: javax.telephony.CallListener. */
package javax.telephony;

/** CallListener. */
public interface CallListener {
}
