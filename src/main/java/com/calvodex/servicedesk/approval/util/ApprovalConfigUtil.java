/*
 * Reads approval settings from the global configuration through one shared instance. Each value is
 * looked up by parameter name within its category. Any lookup failure is logged and turned into
 * null, the same answer as an unset setting.
 */
package com.calvodex.servicedesk.approval.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Approval settings, kept as global config values of their category (e.g. Enable_Resolved of
 * Approval_Clarification).
 */
public class ApprovalConfigUtil
{
    private static Logger logger = Logger.getLogger(ApprovalConfigUtil.class.getName());
    private static ApprovalConfigUtil approvalConfigUtil = null;

    /**
     * Created on first use; synchronized so that concurrent first calls share one instance.
     */
    public static synchronized ApprovalConfigUtil getInstance()
    {
        if (approvalConfigUtil == null) {
            approvalConfigUtil = new ApprovalConfigUtil();
        }
        return approvalConfigUtil;
    }

    /** The setting's value (text), or null when it is not set. */
    public String getApprovalConfigValue(String parameter, String category)
    {
        try {
            return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
        }
        catch (Exception e) {
            logger.log(Level.FINE, "No approval setting " + parameter, e);
            // Callers cannot tell a failed lookup from a missing setting; both give null.
            return null;
        }
    }
}
