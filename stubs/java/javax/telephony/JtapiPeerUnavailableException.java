/* Stand-in for the JTAPI telephony API (javax.telephony), which no registry serves. */
package javax.telephony;

/**
 * No telephony implementation of the name asked for.
 */
public class JtapiPeerUnavailableException extends Exception {

    private static final long serialVersionUID = 1L;

    public JtapiPeerUnavailableException(String message) {
        super(message);
    }
}
