/* Stand-in for outside code that no registry serves: com.avaya.jtapi.tsapi.UserToUserInfo. */
package com.avaya.jtapi.tsapi;

/** UserToUserInfo. */
public class UserToUserInfo {
}
