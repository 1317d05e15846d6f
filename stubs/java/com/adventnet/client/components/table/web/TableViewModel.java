/* Stand-in for outside code that no registry serves: com.adventnet.client.components.table.web.TableViewModel. */
package com.adventnet.client.components.table.web;

/** TableViewModel. */
public class TableViewModel {
}
