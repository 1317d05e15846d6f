/* Stand-in for outside code that no registry serves: com.calvodex.common.util.CommonAPIUtil. */
package com.calvodex.common.util;

/** CommonAPIUtil. */
public class CommonAPIUtil {
}
