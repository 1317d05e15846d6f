/* Stand-in for outside code that no registry serves: com.adventnet.client.components.table.web.TablePersonalizationUtil. */
package com.adventnet.client.components.table.web;

/** TablePersonalizationUtil. */
public class TablePersonalizationUtil {
}
