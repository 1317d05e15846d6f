/* Stand-in for outside code that no registry serves: com.zoho.dashboard.element.SDPElementsImpl. */
package com.zoho.dashboard.element;

/** SDPElementsImpl. */
public class SDPElementsImpl {
}
