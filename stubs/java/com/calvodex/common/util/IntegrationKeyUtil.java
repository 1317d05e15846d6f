/* Stand-in for outside code that no registry serves: com.calvodex.common.util.IntegrationKeyUtil. */
package com.calvodex.common.util;

/** IntegrationKeyUtil. */
public class IntegrationKeyUtil {
}
