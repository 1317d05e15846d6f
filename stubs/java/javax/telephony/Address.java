/* Stand-in for the JTAPI telephony API (javax.telephony), which no registry serves. */
package javax.telephony;

/**
 * A telephone address (number or extension).
 */
public interface Address {

    String getName();
}
