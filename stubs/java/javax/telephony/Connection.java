/* Stand-in for outside code that no registry serves: javax.telephony.Connection. */
package javax.telephony;

/** Connection. */
public interface Connection {
}
