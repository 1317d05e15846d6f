/*
 * Runs two product-event steps against the framework. It writes the first-login flag to
 * GLOBALCONFIG through a pooled connection, and it reads the licence type from ServiceDeskUtil as
 * text. The class has one lazily created shared instance, which holds no state of its own, so its
 * methods can be called in any order.
 */
package com.calvodex.servicedesk.event.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Product events: the first login after installation, and the licence type named in English.
 */
public class EventNotificationUtil
{
    private static Logger logger = Logger.getLogger(EventNotificationUtil.class.getName());
    /**
     * Stays null until the first getInstance call creates it.
     */
    private static EventNotificationUtil eventNotificationUtil = null;

    /**
     * Synchronized so that concurrent first calls all get the same single instance.
     */
    public static synchronized EventNotificationUtil getInstance()
    {
        if (eventNotificationUtil == null) {
            eventNotificationUtil = new EventNotificationUtil();
        }
        return eventNotificationUtil;
    }

    /** Marks the first login after installation as done (ISFIRSTLOGIN in Server_StartUp set to false). */
    public void diffSDUserPersPopulator() throws Exception
    {
        // Try-with-resources closes the statement and then the connection, even when the update
        // throws.
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("UPDATE \"GLOBALCONFIG\" SET \"PARAMVALUE\" = ? WHERE \"PARAMETER\" = ? AND \"CATEGORY\" = ?")) {
            ps.setString(1, "false");
            ps.setString(2, "ISFIRSTLOGIN");
            ps.setString(3, "Server_StartUp");
            // This is the number of matching GLOBALCONFIG rows. If no row matches, the result is
            // 0, which is only logged and not treated as an error.
            int count = ps.executeUpdate();
            logger.log(Level.INFO, "First login handled ({0} setting updated)", count);
        }
    }

    /** The licence type as the licence reports it, in English. */
    public String getLicenseTypeInEnglish() throws Exception
    {
        Object type = ServiceDeskUtil.getInstance().getLicenseType();
        // A missing licence type stays null instead of becoming the text "null".
        return type == null ? null : type.toString();
    }
}
