/* Stand-in for the PBX telephony SDK (com.avaya.jtapi.tsapi), which no registry serves: an in-process switch. */
package com.avaya.jtapi.tsapi;

import javax.telephony.Address;

/**
 * An address of the switch, with its directory name.
 */
public interface LucentAddress extends Address {

    String getDirectoryName();
}
