/*
 * Turns a Zia bot reply, given as a JSON object with a messages array and chat ids, into the reply
 * object the chat client renders, and pads plain strings for display. botJSONObject walks the
 * messages in order. Summaries, radio choices and lone text prompts go into a card list, and other
 * text and option messages go into a message list. Flags and an action status carried across
 * iterations decide the types of later messages and the final status. The finished reply is saved
 * to bot memory through ZiaBotUtil unless the input is marked as an error response, and it is
 * returned either wrapped with the user chat id or bare.
 */
package com.calvodex.servicedesk.ziabot.util;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *This class parses the bot response to client response
 **/
public class MessageFormatter {

    /**
     * Converts bot response ( IPC format) into JSONObject (client format)
     * @param ipcJSON The inter process format response from zia
     * @return the JSONObject which is parsed by client
     */
    public static JSONObject botJSONObject(JSONObject ipcJSON) throws Exception {
        // Only JSONException is caught here, so a missing or mistyped required key (messages,
        // user_chat_id, zia_chat_id, type, text and so on) gives a null result, while any other
        // exception propagates to the caller.
        try {
            // These flags are set by earlier messages and read by later ones, so the order of the
            // messages array matters: a user_feedback item turns later plain text into
            // feedback_followup, and invalid-input or no-data suppresses later text prompts.
            boolean isSummary = false, isFeedback = false, isInvalidInput = false, isEmptyData = false;
            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            JSONArray msgarray = ipcJSON.getJSONArray("messages");
            // Both ids are required longs; zia_chat_id identifies the reply and user_chat_id the
            // wrapper returned to the caller.
            Long user_chat_id = ipcJSON.getLong("user_chat_id");
            Long zia_chat_id = ipcJSON.getLong("zia_chat_id");
            boolean isInitialTranscript = ipcJSON.optBoolean("isInitialTranscript");
            JSONArray cardList = new JSONArray();
            JSONArray cardData = new JSONArray();
            JSONArray messageList = new JSONArray();
            Long time = System.currentTimeMillis();
            // Empty means no message has set a status yet; the first non-empty value from a text
            // message is kept, some cases overwrite it with action_completion, and if it is still
            // empty after the loop it becomes param_prompt.
            String actionStatus = "";
            JSONObject data = new JSONObject();
            data.put("id", zia_chat_id);
            data.put("sender", "zia");
            data.put("mode", "chat");
            data.put("time", time.toString());
            for (int i = 0; i < msgarray.length(); i++) {
                JSONObject obj = msgarray.getJSONObject(i);
                JSONObject messages = new JSONObject();
                // Only the types text and input are handled; a message of any other type produces
                // no output.
                switch (obj.getString("type")) {
                    case "text" -> {
                        if (obj.has("list")) {
                            JSONArray list = obj.getJSONArray("list");
                            // Only the first item of list is used; further items are ignored.
                            JSONObject listObj = list.getJSONObject(0);
                            String msg_type = listObj.getString("message_type");
                            String module = null;
                            if (listObj.getJSONObject("message_details").has("action_status")) {
                                // Removing the key keeps the status out of the details when the
                                // list item is later forwarded to the client unchanged.
                                actionStatus = listObj.getJSONObject("message_details").optString("action_status");
                                listObj.getJSONObject("message_details").remove("action_status");
                            }
                            if (listObj.getJSONObject("message_details").has("module")) {
                                module = listObj.getJSONObject("message_details").getString("module");
                            }
                            if (msg_type.equalsIgnoreCase("summary")) {
                                JSONObject message_details = listObj.getJSONObject("message_details");
                                cardData = message_details.getJSONArray("data");
                                String entity = message_details.optString("entity");
                                String entity_id = message_details.optString("entity_id");
                                String summary_type = message_details.optString("summary_type");
                                // Any entity other than change, including a missing one, gets the
                                // request title.
                                String summaryTitleKey = "change".equals(entity) ? "common.change" : "common.request";

                                cardList.put(new JSONObject().put("type", "note").put("content", bnd.getString("zia.bot.module.details", new String[]{bnd.getString(summaryTitleKey)})).put("entity", entity).put("entity_id", entity_id).put("summary_type", summary_type));
                                cardList.put(new JSONObject().put("type", "vcard").put("info", new JSONObject().put("fields", cardData)));
                                // Approval summaries get a single take-action button (id 32); all
                                // other summaries get a confirmation note with yes (33) and no
                                // (34) buttons, the same ids as in ZiaBotConstants.
                                if(summary_type.equals("approval")){
                                    JSONObject onclickObj = new JSONObject();
                                    onclickObj.put("function","test").put("execute","function").put("data",new JSONObject());
                                    cardList.put(new JSONObject().put("onclick", onclickObj).put("theme", "positive").put("label", bnd.getString("sdp.approve.approval.takeAction")).put("id", "32").put("type", "button"));
                                }else{
                                    JSONObject onclickObj = new JSONObject();
                                    onclickObj.put("function","test").put("execute","function").put("data",new JSONObject());
                                    cardList.put(new JSONObject().put("type", "note").put("content", bnd.getString("sdp.admin.formcustom.removefield.confirmation.msz5")));
                                    cardList.put(new JSONObject().put("onclick", onclickObj).put("theme", "positive").put("label", bnd.getString("common.yes")).put("id", "33").put("type", "button"));
                                    cardList.put(new JSONObject().put("onclick", onclickObj).put("theme", "negative").put("label", bnd.getString("common.no")).put("id", "34").put("type", "button"));
                                }
                                isSummary = true;
                                // A summary discards messages collected so far, and once isSummary
                                // is set the message list is not sent at all.
                                messageList = new JSONArray();
                            } else if (msg_type.equalsIgnoreCase("radio") && !"technician".equalsIgnoreCase(module)) {
                                // Default title, replaced by the translated text of the first
                                // collected message when that message is of type text.
                                String title = "Choose anyone";
                                if(!messageList.isEmpty()){
                                    JSONObject msgObj = messageList.getJSONObject(0);
                                    if("text".equals(msgObj.optString("message_type"))){
                                        title = ZiaBotUtil.translate(msgObj.getJSONObject("message_details").getString("text"), bnd);
                                    }
                                }
                                cardData = listObj.getJSONObject("message_details").getJSONArray("data");
                                JSONObject paramProps = new JSONObject();
                                paramProps.put("name", "tasks").put("data_type", "ARRAY_RADIO").put("input_mode", "VISUAL").put("skippable", false).put("permit_custom_values", false).put("enable_autocomplete", true);
                                // The radio choice puts param and action on the reply itself, not
                                // only on the card, asking for an ARRAY_RADIO value named tasks
                                // under the choosetask namespace.
                                data.put("param", paramProps);
                                data.put("action",new JSONObject().put("namespace", "choosetask"));
                                cardList.put(new JSONObject().put("type", "note").put("content", title));
                                JSONObject radioObj = new JSONObject();
                                radioObj.put("type", "ARRAY_RADIO").put("options", cardData).put("title",title);
                                cardList.put(radioObj);
                                messageList = new JSONArray();
                            } else if (msg_type.equalsIgnoreCase("user_feedback")) {
                                isFeedback = true;
                            } else if (msg_type.equalsIgnoreCase("no-data")) {
                                // no-data discards earlier messages and keeps only this item,
                                // relabelled as plain text; invalid-input below relabels the item
                                // the same way but appends it.
                                messageList = new JSONArray();
                                JSONObject msgObj = list.getJSONObject(0);
                                msgObj.put("message_type", "text");
                                messageList.put(msgObj);
                                isEmptyData = true;
                            } else if (msg_type.equalsIgnoreCase("invalid-input")) {
                                JSONObject msgObj = list.getJSONObject(0);
                                msgObj.put("message_type", "text");
                                messageList.put(msgObj);
                                isInvalidInput = true;
                            } else {
                                // Any other message type, including radio for the technician
                                // module, is forwarded unchanged.
                                messageList.put(list.get(0));
                            }
                            // Leaves the switch, so a text message with a list never runs the
                            // plain-text handling below.
                            break;
                        }
                        if (actionStatus.isEmpty()) {
                            // Example: with no status from earlier messages and no action_status
                            // on this message, the status becomes action_completion.
                            actionStatus = obj.optString("action_status").isEmpty() ? "action_completion" : obj.getString("action_status");
                        }
                        String requestStatus = obj.optString("action_status");
                        if(isFeedback){
                            messages.put("message_type", "feedback_followup");
                        } else if (requestStatus.equalsIgnoreCase("already_transferred")) {
                            messages.put("message_type", "transferred_to_tech");
                            actionStatus = "action_completion";
                        } else if (requestStatus.equals("bot_disabled")) {
                            messages.put("message_type", "exit_bot");
                            actionStatus = "action_completion";
                        } else if (requestStatus.equalsIgnoreCase("action_cancellation")) {
                            actionStatus = "action_completion";
                        } else {
                            messages.put("message_type", "text");
                        }
                        messages.put("message_details", new JSONObject().put("text", ZiaBotUtil.translate(obj.getString("text"), bnd)));
                        messageList.put(messages);
                    }
                    case "input" -> {
                        if (obj.getString("inputType").equals("text")) {
                            String msgText = ZiaBotUtil.translate(obj.getString("text"), bnd);
                            // A lone text prompt becomes a STRING card asking for free input;
                            // alongside other messages it is sent as ordinary text.
                            if (msgarray.length() == 1) {
                                messages.put("type", "STRING");
                                messages.put("title", msgText);
                                cardList.put(messages);
                            } else {
                                if (!isInvalidInput && !isEmptyData) {
                                    messages.put("message_type", "text");
                                    messages.put("message_details", new JSONObject().put("text", msgText));
                                    messageList.put(messages);
                                }
                            }
                        } else {
                            String messageType = "button";
                            JSONObject msgDetails = new JSONObject();
                            if (obj.has("title")) {
                                msgDetails.put("title", ZiaBotUtil.translate(obj.getString("title"), bnd));
                            }
                            JSONArray optionArr = new JSONArray();
                            JSONArray options = obj.getJSONArray("options");
                            for (int j = 0; j < options.length(); j++) {
                                JSONObject option = options.getJSONObject(j);
                                try {
                                    // Options without an other object are always shown; those with
                                    // one are shown only when ZiaBotUtil.isOptionAllowed accepts
                                    // it.
                                    if (!option.has("other") || ZiaBotUtil.isOptionAllowed(option.getJSONObject("other"))) {
                                        optionArr.put(new JSONObject().put("id", option.getString("id")).put("text", ZiaBotUtil.translate(option.getString("text"), bnd)));
                                    }
                                    if (option.has("other")) {
                                        JSONObject otherObj = option.getJSONObject("other");
                                        // Either flag forces the reply status to
                                        // action_completion.
                                        if ("true".equals(otherObj.optString("startnode")) || "true".equals(otherObj.optString("further_assistance_node"))) {
                                            actionStatus = "action_completion";
                                        }
                                    }
                                    if (option.optJSONObject("other").optString("feedbacknode").equals("true")) {
                                        messageType = "user_feedback";
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            messages.put("message_type", messageType);
                            msgDetails.put("options", optionArr);
                            messages.put("message_details", msgDetails);
                            messageList.put(messages);
                        }
                    }
                }
            }
            if (cardList.length() > 0) {
                data.put("card", cardList);
                // The confirmation text goes on the reply only for summaries, alongside the card.
                if(isSummary){
                    data.put("message",bnd.getString("sdp.admin.formcustom.removefield.confirmation.msz5"));
                }
            }
            // Messages go under data.data.messages with display false; a summary drops them even
            // if later messages added some.
            if (messageList.length() > 0 && !isSummary) {
                JSONObject dataObj = new JSONObject();
                dataObj.put("data", new JSONObject().put("messages", messageList));
                data.put("data", dataObj);
                data.put("display",false);
            }
            if(actionStatus.isEmpty()){
                actionStatus = "param_prompt";
            }
            data.put("status", actionStatus);
            JSONObject returnObj = new JSONObject();
            returnObj.put("id", user_chat_id);
            returnObj.put("reply", data);
            // Replies marked is_error_response are not stored as the last Zia message.
            if (!ipcJSON.has("is_error_response")) {
                ZiaBotUtil.loadLastReplyIntoBotMemory(data.toString(), "last_zia_msg");
            }
            // Initial transcripts get the bare reply object; otherwise it is wrapped with the user
            // chat id under reply.
            if(!isInitialTranscript) {
                return returnObj;
            }
            return data;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Prefixes the message with 20 spaces
     * @param input the message
     * @return the message preceded by 20 spaces
     */
    public static String storageMessage(String input) {
        // Formatting an empty string to width 20 yields exactly 20 spaces, so "ok" becomes 20
        // spaces followed by ok.
        return String.format("%20s", "") + input;
    }

    /**
     * Left-pads the user message with spaces to at least 100 characters
     * @param input the message
     * @return the padded user message
     */
    public static String userMessage(String input) {
        // Width 100 right-aligns the text: "hi" gets 98 leading spaces, and input of 100 or more
        // characters is returned unchanged.
        return String.format("%100s", input);
    }

    /**
     * Line width for wrap; because the loop tests i + MAX_LENGTH < length, a tail of exactly 100
     * characters after the last break is left unsplit.
     */
    private static int MAX_LENGTH = 100;

    private static String wrap(String input) {
        StringBuilder sb = new StringBuilder(input);
        int i = 0;
        // Each pass turns the last space at or before i + MAX_LENGTH into a newline and continues
        // from it. The loop stops when the rest fits or lastIndexOf finds no space. Example: 150
        // characters with spaces at 40 and 90 give one break at 90, since 190 is not below 150.
        while (i + MAX_LENGTH < sb.length() && (i = sb.lastIndexOf(" ", i + MAX_LENGTH)) != -1) {
            sb.replace(i, i + 1, "\n");
        }
        return sb.toString();
    }
}
