/* Stand-in for outside code that no registry serves: com.avaya.jtapi.tsapi.LucentTerminal. */
package com.avaya.jtapi.tsapi;

import javax.telephony.Terminal;

/** LucentTerminal. */
public interface LucentTerminal extends Terminal {
}
