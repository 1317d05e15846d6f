/*
 * Reads the setting that hides solutions from requesters out of the global configuration, and
 * falls back to false on any error.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The self-service portal settings screen's values.
 */
public class SettingsAction {

    private static Logger logger = Logger.getLogger(SettingsAction.class.getName());

    /** Whether solutions are hidden from requesters (SelfServicePortal/HideSolutionToRequester). */
    public boolean getHideSolutionToReq() {
        try {
            // Only the text true, in any case, gives true; null or any other text gives false.
            return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("HideSolutionToRequester", "SelfServicePortal", "false"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not read the self-service setting", e);
            return false;
        }
    }
}
