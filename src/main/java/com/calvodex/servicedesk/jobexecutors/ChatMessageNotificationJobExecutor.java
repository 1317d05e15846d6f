/*
 * Pushes a new chat message to a list of users over the websocket notification channel as a
 * scheduled job. The JSON input must hold msgObj, from_user, chatId, users, chat_infoid and
 * chat_type, and the strict get calls throw on any missing key. Every exception inside execute is
 * logged and swallowed, so bad input ends the job normally rather than reaching
 * onJobExecutionFailure.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;

import java.util.ArrayList;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatMessageNotificationJobExecutor extends SDPJobExecutorImpl {

    Logger logger = Logger.getLogger(ChatMessageNotificationJobExecutor.class.getName());

    public ChatMessageNotificationJobExecutor(JobInfoObject jobInfoObject) {
        super(jobInfoObject);
    }

    @Override
    public void execute() throws Exception {
        try {
            JobInput jobInput = jobInfoObject.getJobInput();
            JSONObject jobInputJSONObject = jobInput.toJSONObject();
            JSONObject msgObj = jobInputJSONObject.getJSONObject("msgObj");
            Long from_userId = jobInputJSONObject.getLong("from_user");
            Long chatId = jobInputJSONObject.getLong("chatId");
            JSONArray users = (JSONArray) jobInputJSONObject.get("users");
            ArrayList userlist = new ArrayList();
            int userslen = users.length();
            // Each entry is read with getString, so the recipient list holds strings in the order
            // the job gave them.
            for (int i = 0; i < userslen; i++) {
                String temp = users.getString(i);
                userlist.add(temp);
            }
            // The message carries msgObj serialised back to JSON text, with the sender and chat
            // ids as strings; the other constructor arguments are fixed values.
            Message new_chat_mesg = new Message(msgObj.toString(), 5000L, from_userId.toString(), "chat", "new_chat_message", chatId.toString());
            // Chat info id and type are set after construction, and a missing key throws here
            // before anything is sent.
            new_chat_mesg.setChatInfoId(jobInputJSONObject.getLong("chat_infoid"));
            new_chat_mesg.setChatType(jobInputJSONObject.getString("chat_type"));
            // The sender id is passed again alongside the recipient list and the message.
            NotificationServlet.sendUserMessage(userlist, new_chat_mesg, from_userId.toString());
            logger.log(Level.INFO, "*************************************Chat message WebSocket Job scheduler ended*****************************");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "chat_message notification Job Exception:", e);
        }
    }

    @Override
    public void onJobExecutionTimeOut(TimeoutException toe) throws Exception {
        // Only logs and defers to the base class; unlike execute, nothing is swallowed here.
        logger.log(Level.SEVERE, "chat_message notifications Job executor failed due to timeout exception");
        super.onJobExecutionTimeOut(toe);
    }

    @Override
    public void onJobExecutionFailure(Exception e) throws Exception {
        logger.log(Level.SEVERE, "chat_message notifications job failed " );
        super.onJobExecutionFailure(e);
    }

}
