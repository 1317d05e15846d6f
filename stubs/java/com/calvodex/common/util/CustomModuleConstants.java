/* Stand-in for outside code that no registry serves: com.calvodex.common.util.CustomModuleConstants. */
package com.calvodex.common.util;

/** CustomModuleConstants. */
public class CustomModuleConstants {
}
