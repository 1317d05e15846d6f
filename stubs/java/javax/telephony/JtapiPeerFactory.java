/* Stand-in for the JTAPI telephony API (javax.telephony), which no registry serves. */
package javax.telephony;

/**
 * Loads a telephony implementation by its peer class name.
 */
public class JtapiPeerFactory {

    /** The peer of the class named; null names the default peer, setting javax.telephony.peer. */
    public static JtapiPeer getJtapiPeer(String className) throws JtapiPeerUnavailableException {
        // A null name reads a system property here; JTAPI's factory loads DefaultJtapiPeer
        // instead.
        String name = className != null ? className : System.getProperty("javax.telephony.peer", "com.avaya.jtapi.tsapi.TsapiPeer");
        try {
            return (JtapiPeer) Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new JtapiPeerUnavailableException("No telephony peer " + name + ": " + e);
        }
    }
}
