/* Stand-in for the PBX telephony SDK (com.avaya.jtapi.tsapi), which no registry serves: an in-process switch. */
package com.avaya.jtapi.tsapi;

import javax.telephony.Call;
import javax.telephony.Connection;

/**
 * A call of the switch.
 */
public interface LucentCall extends Call {

    /** Places the call from a terminal and address to a dialled number, with user-to-user information. */
    Connection[] connect(LucentTerminal origin, LucentAddress originAddress, String dialled, boolean priority, UserToUserInfo info);
}
