/* Stand-in for outside code that no registry serves: javax.telephony.ConnectionEvent. */
package javax.telephony;

/** ConnectionEvent. */
public interface ConnectionEvent extends CallEvent {
}
