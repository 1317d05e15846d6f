/* Stand-in for outside code that no registry serves: com.zoho.dashboard.common.params.PanelTextParam. */
package com.zoho.dashboard.common.params;

/** PanelTextParam. */
public class PanelTextParam {
}
