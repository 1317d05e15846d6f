/* Stand-in for outside code that no registry serves: javax.telephony.MetaEvent. */
package javax.telephony;

/** MetaEvent. */
public interface MetaEvent {
}
