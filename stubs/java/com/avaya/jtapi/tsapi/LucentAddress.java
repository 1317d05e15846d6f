/* Stand-in for outside code that no registry serves: com.avaya.jtapi.tsapi.LucentAddress. */
package com.avaya.jtapi.tsapi;

import javax.telephony.Address;

/** LucentAddress. */
public interface LucentAddress extends Address {
}
