/* Stand-in for the JTAPI telephony API (javax.telephony), which no registry serves. */
package javax.telephony;

/**
 * A telephone call.
 */
public interface Call {

    Connection[] getConnections();
}
