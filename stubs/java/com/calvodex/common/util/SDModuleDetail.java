/* Stand-in for outside code that no registry serves: com.calvodex.common.util.SDModuleDetail. */
package com.calvodex.common.util;

/** SDModuleDetail. */
public class SDModuleDetail {
}
