/* Stand-in for the JTAPI telephony API (javax.telephony), which no registry serves. */
package javax.telephony;

/**
 * Marks the start or end of a group of call events.
 */
public interface MetaEvent {

    int getID();
}
