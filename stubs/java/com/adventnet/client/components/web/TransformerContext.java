/* Stand-in for outside code that no registry serves: com.adventnet.client.components.web.TransformerContext. */
package com.adventnet.client.components.web;

/** TransformerContext. */
public class TransformerContext {
}
