/* Stand-in for outside code that no registry serves: com.adventnet.client.util.web.JSUtil. */
package com.adventnet.client.util.web;

/** JSUtil. */
public class JSUtil {
}
