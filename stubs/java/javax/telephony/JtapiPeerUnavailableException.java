/* Stand-in for outside code that no registry serves: javax.telephony.JtapiPeerUnavailableException. */
package javax.telephony;

/** JtapiPeerUnavailableException. */
public class JtapiPeerUnavailableException extends Exception {
}
