/* Stand-in for the PBX telephony SDK (com.avaya.jtapi.tsapi), which no registry serves: an in-process switch. */
package com.avaya.jtapi.tsapi;

/**
 * What the switch tells about a call: the user-to-user information it carries.
 */
public interface LucentCallInfo {

    UserToUserInfo getUserToUserInfo();
}
