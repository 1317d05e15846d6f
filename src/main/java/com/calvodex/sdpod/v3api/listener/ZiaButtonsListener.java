/*
 * After an update to a zia_bot_button, deletes the bot command the button pointed to if its
 * bot_command_id was cleared. It then reloads the Zia bot for the current helpdesk unless the
 * update is a bulk operation.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.ziabot.util.ZiaBotUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ZiaButtonsListener implements EntityListener {

    private static Logger logger = Logger.getLogger(ZiaButtonsListener.class.getName());

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        logger.log(Level.INFO, "afterdbevent started");
        if (event.getType().equals(EventType.UPDATE) && event.getEntity().getName().equals("zia_bot_button")) {
            Map<String, FieldDiff> diffMap = event.differingValues;
            if (diffMap.containsKey("bot_command_id")) {
                FieldDiff diff = diffMap.get("bot_command_id");
                // Only a change from a set command to JSONObject.NULL triggers the delete. The old
                // id is stored as a string and parsed to Long, and the delete runs as the
                // requesting user.
                if (diff.getOldValue() != JSONObject.NULL && diff.getNewValue() == JSONObject.NULL) {
                    JSONObject oldValue = (JSONObject) event.differingValues.get("bot_command_id").getOldValue();
                    Long botCommandID = Long.valueOf(oldValue.getString("id"));
                    SDPAPIUtil.invokeDeleteAPI("bot_command", botCommandID, null, event.request.userId, false, false, false, null);
                }
            }

            // The reload runs for every non-bulk button update, whether or not the command
            // changed.
            if (!(event.request.isBulkOperation()))
                ZiaBotUtil.loadZiaBot(MDHThreadLocal.getHelpdesk());
        }
    }
}
