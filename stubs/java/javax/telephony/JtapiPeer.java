/* Stand-in for outside code that no registry serves: javax.telephony.JtapiPeer. */
package javax.telephony;

/** JtapiPeer. */
public interface JtapiPeer {
}
