/*
 * Builds the text of one stored bell notification and pushes it to the phones of each of its
 * users. execute reads USER_DATA and looks up the message key of the notification type. It formats
 * that message with the record's module id, then hands MobilePushNotification one copy per user,
 * carrying that user's id and whether the user is logged in.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.notification.plugin.MobilePushNotification;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.setup.util.DelimiterUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs a PUSHNOTIFICATION job: pushes a bell notification (USER_DATA, loaded by the base class)
 * to the phones of each of its users, with the notification type's message (NotificationAttributes
 * MESSAGE_KEY, given the record's id) as its text.
 */
public class PushNotificationJobExecutor extends SDPJobExecutorImpl
{
    private static Logger logger = Logger.getLogger(PushNotificationJobExecutor.class.getName());

    public PushNotificationJobExecutor(JobInfoObject jobInfoObject)
    {
        super(jobInfoObject);
    }

    @Override
    public void execute() throws Exception
    {
        JSONObject notification = (JSONObject) jobInfoObject.getJobInputObjectStore().getObject("USER_DATA");
        String type = notification.optString("notificationtype");
        // getRow gives null when no NotificationAttributes row has this type, which the next line
        // turns into a missing key.
        Row attributes = DataAccessUtil.getInstance().get("NotificationAttributes", new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), type, 0))
                .getRow("NotificationAttributes");
        String messageKey = attributes == null ? null : (String) attributes.get("MESSAGE_KEY");
        // moduleid must be numeric text. Long.valueOf throws on anything else, which stops the job
        // before any push.
        String moduleId = DelimiterUtil.getInstance().getModifiedModuleID(notification.optString("module"), Long.valueOf(notification.getString("moduleid")));
        // Without a message key, the text is the type and the module id joined by a space. With a
        // key, the default locale's message fills in the module id as its only argument.
        notification.put("description", messageKey == null ? type + " " + moduleId : SDResourceBundle.getDefaultLocaleResourceBundle().getString(messageKey, new String[] { moduleId }));
        JSONArray users = notification.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            // A fresh copy per user, made by printing and reparsing, means the object handed to
            // the push plugin is not changed when the next user's details are put. The login state
            // is looked up with the user id as text.
            JSONObject data = new JSONObject(notification.toString()).put("userdetails", new JSONObject().put("userid", users.getLong(i))
                    .put("isuserloggedin", NotificationUtil.getInstance().isUserLoggedIn(users.get(i).toString())));
            MobilePushNotification.getInstance().execute(new ExecutorData(null, data, null, null));
        }
        logger.log(Level.INFO, "Notification {0} pushed to the phones of {1} users", new Object[] { notification.opt("notificationid"), users.length() });
    }
}
