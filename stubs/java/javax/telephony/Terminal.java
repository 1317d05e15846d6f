/* Stand-in for outside code that no registry serves: javax.telephony.Terminal. */
package javax.telephony;

/** Terminal. */
public interface Terminal {
}
