/* Stand-in for outside code that no registry serves: javax.telephony.Call. */
package javax.telephony;

/** Call. */
public interface Call {
}
