/* Stand-in for outside code that no registry serves: com.zoho.dashboard.proxy.PanelTextProxy. */
package com.zoho.dashboard.proxy;

/** PanelTextProxy. */
public interface PanelTextProxy {
}
