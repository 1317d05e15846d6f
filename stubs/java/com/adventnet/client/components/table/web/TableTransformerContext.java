/* Stand-in for outside code that no registry serves: com.adventnet.client.components.table.web.TableTransformerContext. */
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;

/** TableTransformerContext. */
public class TableTransformerContext extends TransformerContext {
}
