/* Stand-in for outside code that no registry serves: com.adventnet.client.view.web.ViewContext. */
package com.adventnet.client.view.web;

/** ViewContext. */
public class ViewContext {
}
