/* Stand-in for outside code that no registry serves: com.calvodex.zrmeinteg.modeler.DataModeler. */
package com.calvodex.zrmeinteg.modeler;

/** DataModeler. */
public class DataModeler {
}
