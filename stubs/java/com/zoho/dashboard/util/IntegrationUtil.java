/* Stand-in for outside code that no registry serves: com.zoho.dashboard.util.IntegrationUtil. */
package com.zoho.dashboard.util;

/** IntegrationUtil. */
public class IntegrationUtil {
}
