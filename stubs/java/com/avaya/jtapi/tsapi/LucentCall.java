/* Stand-in for outside code that no registry serves: com.avaya.jtapi.tsapi.LucentCall. */
package com.avaya.jtapi.tsapi;

import javax.telephony.Call;

/** LucentCall. */
public interface LucentCall extends Call {
}
