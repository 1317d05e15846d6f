/* Stand-in for outside code that no registry serves: com.avaya.jtapi.tsapi.tsapiInterface.Tsapi. */
package com.avaya.jtapi.tsapi.tsapiInterface;

/** Tsapi. */
public class Tsapi {
}
