/* Stand-in for outside code that no registry serves: com.avaya.jtapi.tsapi.LucentCallInfo. */
package com.avaya.jtapi.tsapi;

/** LucentCallInfo. */
public interface LucentCallInfo {
}
