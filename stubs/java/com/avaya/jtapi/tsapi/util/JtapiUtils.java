/* Stand-in for outside code that no registry serves: com.avaya.jtapi.tsapi.util.JtapiUtils. */
package com.avaya.jtapi.tsapi.util;

/** JtapiUtils. */
public class JtapiUtils {
}
