/* Stand-in for outside code that no registry serves: javax.telephony.CallEvent. */
package javax.telephony;

/** CallEvent. */
public interface CallEvent {
}
