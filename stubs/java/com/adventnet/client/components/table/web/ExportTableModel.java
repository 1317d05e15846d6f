/* Stand-in for outside code that no registry serves: com.adventnet.client.components.table.web.ExportTableModel. */
package com.adventnet.client.components.table.web;

/** ExportTableModel. */
public class ExportTableModel {
}
