/* Stand-in for outside code that no registry serves: javax.telephony.PlatformException. */
package javax.telephony;

/** PlatformException. */
public class PlatformException extends RuntimeException {
}
