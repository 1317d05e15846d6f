/* Stand-in for the PBX telephony SDK (com.avaya.jtapi.tsapi), which no registry serves: an in-process switch. */
package com.avaya.jtapi.tsapi;

/**
 * User-to-user information sent along with a call.
 */
public class UserToUserInfo {

    private final String info;

    public UserToUserInfo(String info) {
        this.info = info;
    }

    public String getString() {
        return info;
    }
}
