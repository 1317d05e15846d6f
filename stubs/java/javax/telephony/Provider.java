/* Stand-in for outside code that no registry serves: javax.telephony.Provider. */
package javax.telephony;

/** Provider. */
public interface Provider {
}
