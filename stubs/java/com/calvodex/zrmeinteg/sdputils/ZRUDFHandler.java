/* Stand-in for outside code that no registry serves: com.calvodex.zrmeinteg.sdputils.ZRUDFHandler. */
package com.calvodex.zrmeinteg.sdputils;

/** ZRUDFHandler. */
public class ZRUDFHandler {
}
