/* Stand-in for the PBX telephony SDK (com.avaya.jtapi.tsapi), which no registry serves: an in-process switch. */
package com.avaya.jtapi.tsapi;

import javax.telephony.Terminal;

/**
 * A terminal (extension) of the switch.
 */
public interface LucentTerminal extends Terminal {
}
