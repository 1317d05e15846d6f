/* Stand-in for the JTAPI telephony API (javax.telephony), which no registry serves. */
package javax.telephony;

/**
 * An event of a party of a call.
 */
public interface ConnectionEvent extends CallEvent {

    Connection getConnection();
}
