/* Stand-in for the JTAPI telephony API (javax.telephony), which no registry serves. */
package javax.telephony;

/**
 * A telephone (extension) that calls are placed from and answered at; its call listeners get the
 * events of its calls.
 */
public interface Terminal {

    String getName();

    /**
     * Declares no checked exceptions; JTAPI's addCallListener throws ResourceUnavailableException
     * and MethodNotSupportedException.
     */
    void addCallListener(CallListener listener);

    void removeCallListener(CallListener listener);

    CallListener[] getCallListeners();
}
