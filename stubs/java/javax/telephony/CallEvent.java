/* Stand-in for the JTAPI telephony API (javax.telephony), which no registry serves. */
package javax.telephony;

/**
 * An event of a call.
 */
public interface CallEvent {

    int getID();

    Call getCall();
}
