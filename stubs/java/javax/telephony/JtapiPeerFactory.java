/* Stand-in for outside code that no registry serves: javax.telephony.JtapiPeerFactory. */
package javax.telephony;

/** JtapiPeerFactory. */
public class JtapiPeerFactory {
}
