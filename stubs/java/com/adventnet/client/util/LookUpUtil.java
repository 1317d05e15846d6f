/* Stand-in for outside code that no registry serves: com.adventnet.client.util.LookUpUtil. */
package com.adventnet.client.util;

/** LookUpUtil. */
public class LookUpUtil {
}
