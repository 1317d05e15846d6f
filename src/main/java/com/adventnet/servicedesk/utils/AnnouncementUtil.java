/*
 * Mails one announcement to a list of addresses through NotificationFactory, using a lazily built
 * singleton. The title and body are read from the announcement's JSON, and all the addresses are
 * joined into a single recipient string.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.servicedesk.notification.util.NotificationFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends announcements by mail.
 */
public class AnnouncementUtil {

    private static Logger logger = Logger.getLogger(AnnouncementUtil.class.getName());

    private static AnnouncementUtil announcementUtil = null;

    private AnnouncementUtil() {
    }

    public static synchronized AnnouncementUtil getInstance() {
        if (announcementUtil == null) {
            announcementUtil = new AnnouncementUtil();
        }
        return announcementUtil;
    }

    /** Mails the announcement ({title, content}) to each address. */
    public void mailUser(JSONArray emailIds, Object announcement) throws Exception {
        // A null or empty list returns at once, before the announcement is parsed, so no mail is
        // sent.
        if (emailIds == null || emailIds.length() == 0) {
            return;
        }
        // Anything other than a JSONObject is parsed from its String form. Text that is not a JSON
        // object throws JSONException.
        JSONObject json = announcement instanceof JSONObject ? (JSONObject) announcement : new JSONObject(String.valueOf(announcement));
        // The lower-case key is tried first, then the upper-case one, then an empty string.
        String title = json.optString("title", json.optString("TITLE", ""));
        String content = json.optString("description", json.optString("MESSAGE", ""));
        StringBuilder to = new StringBuilder();
        for (int i = 0; i < emailIds.length(); i++) {
            // For example, ["a", "b"] becomes "a,b". The first address gets no leading comma.
            to.append(i == 0 ? "" : ",").append(emailIds.getString(i));
        }
        // Only one send is made for all the recipients together.
        String messageId = NotificationFactory.getInstance().sendMailNotificationAsHtml(null, title, content, null, to.toString());
        logger.log(Level.INFO, "Announcement \"{0}\" mailed ({1})", new Object[]{title, messageId});
    }
}
