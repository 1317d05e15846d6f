/*
 * Collects the messages that one entity produces during a v3 API call and turns them into that
 * entity's response_status JSON. Callers add successes, warnings and failures through the add
 * methods. Localized messages look up their text in SDResourceBundle by key, and failures built
 * from an SDPAPIException take its code, text and field. getFinalStatus scans the list once and
 * getMessagesJSON builds on its result, so the order of adding only affects the order of messages
 * in the output.
 */
package com.calvodex.sdpod.v3api.message;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;

/**
 * The messages that one entity (one id) of a v3 API call collected; its final status is FAILED when
 * any message failed, else SUCCESS.
 */
public class EntityMessages
{
    private static final Logger LOGGER = Logger.getLogger(EntityMessages.class.getName());

    private Long entityID;
    /**
     * The list is final and getMessages returns it directly, so callers can add to it outside the
     * add methods; it is never replaced.
     */
    private final List<Message> messages = new ArrayList<>();

    public EntityMessages()
    {
    }

    public EntityMessages(Long entityID)
    {
        this.entityID = entityID;
    }

    public Long getEntityID()
    {
        return entityID;
    }

    public void setEntityID(Long entityID)
    {
        this.entityID = entityID;
    }

    public List<Message> getMessages()
    {
        return messages;
    }

    public void addMessageObj(Message message)
    {
        messages.add(message);
    }

    public void addSuccess(int code, String message)
    {
        messages.add(new Message(MessageType.SUCCESS, code, message));
    }

    public void addLocalizedSuccessMessage(String i18nKey)
    {
        // Localized successes always carry 2000, whatever the key.
        messages.add(new Message(MessageType.SUCCESS, 2000, SDResourceBundle.getI18NMessage(i18nKey, null)));
    }

    public void addLocalizedSuccessMessage(String i18nKey, Object[] params)
    {
        messages.add(new Message(MessageType.SUCCESS, 2000, SDResourceBundle.getI18NMessage(i18nKey, params)));
    }

    public void addLocalizedMesasge(MessageType type, String i18nKey)
    {
        addLocalizedMesasge(type, i18nKey, (Object[]) null);
    }

    public void addLocalizedMesasge(MessageType type, String i18nKey, Object[] params)
    {
        // Only FAILED maps to 4000; WARNING and INFO share 2000 with SUCCESS, the same rule
        // MessageType.getStatusCode follows.
        int code = type == MessageType.FAILED ? 4000 : 2000;
        messages.add(new Message(type, code, SDResourceBundle.getI18NMessage(i18nKey, params)));
    }

    public void addLocalizedMesasge(MessageType type, String i18nKey, String param)
    {
        // Wraps the single parameter in an array and passes it to the Object[] overload.
        addLocalizedMesasge(type, i18nKey, new Object[] { param });
    }

    public void addWarning(int code, List<String> fields)
    {
        // The text is null, so this warning's JSON carries its status code and fields but no
        // message.
        messages.add(new Message(MessageType.WARNING, code, null, fields));
    }

    public void addWarning(int code, String message)
    {
        messages.add(new Message(MessageType.WARNING, code, message));
    }

    /** Records a failure of the code for the field, with the code's standard text. */
    public void addFailure(int code, String field)
    {
        // The text key is built from the code; for example, code 4001 looks up sdp.api.error.4001.
        messages.add(new Message(MessageType.FAILED, code, SDResourceBundle.getI18NMessage("sdp.api.error." + code, null), field));
    }

    /** Records a failure: an SDPAPIException gives its code, text and field; anything else is an internal error (4000). */
    public void addFailure(Exception ex)
    {
        if (ex instanceof SDPAPIException) {
            SDPAPIException sdpEx = (SDPAPIException) ex;
            List fields = sdpEx.getInputFields();
            // Several input fields are copied into a new list and reported as fields. One field or
            // none uses the single input field, which may be null.
            if (fields != null && fields.size() > 1) {
                messages.add(new Message(MessageType.FAILED, sdpEx.getErrorCode(), sdpEx.getLocalizedMessageText(), new ArrayList<String>(fields)));
            } else {
                messages.add(new Message(MessageType.FAILED, sdpEx.getErrorCode(), sdpEx.getLocalizedMessageText(), sdpEx.getInputField()));
            }
        } else {
            // Non-API exceptions are logged in full, but the response only shows the generic 4000
            // text and never the exception's own message.
            LOGGER.log(Level.SEVERE, "Internal error in v3 API operation", ex);
            messages.add(new Message(MessageType.FAILED, 4000, SDResourceBundle.getI18NMessage("sdp.api.error.4000", null)));
        }
    }

    public MessageType getFinalStatus()
    {
        // A single FAILED decides the result: messages SUCCESS, WARNING, FAILED give FAILED, and
        // an empty list gives SUCCESS.
        for (Message m : messages) {
            if (m.getType() == MessageType.FAILED) {
                return MessageType.FAILED;
            }
        }
        return MessageType.SUCCESS;
    }

    /** The response_status JSON: status_code, status, the messages and, when asked, the entity's id. */
    public JSONObject getMessagesJSON(Object locale, boolean includeId)
    {
        JSONObject json = new JSONObject();
        MessageType status = getFinalStatus();
        // The status here is only ever FAILED or SUCCESS, so the code is 2000 or 4000 even when
        // warnings are present.
        int code = 2000;
        if (status == MessageType.FAILED) {
            code = 4000;
        }
        json.put("status_code", code);
        json.put("status", status.getStatus());
        JSONArray arr = new JSONArray();
        for (Message m : messages) {
            // Success entries without text are left out, so if every entry is one of these, the
            // JSON has no messages key at all.
            if (m.getType() == MessageType.SUCCESS && m.getMessage() == null) {
                continue;
            }
            arr.put(m.getMessageJSON());
        }
        if (arr.length() > 0) {
            json.put("messages", arr);
        }
        // The id is written only when it is asked for and has been set.
        if (includeId && entityID != null) {
            json.put("id", entityID);
        }
        return json;
    }

    /** A message whose text is given as is, not as an i18n key. */
    public void addMessageInEnglish(MessageType type, String message)
    {
        // The code follows the type: 4000 for FAILED, 2000 for everything else.
        messages.add(new Message(type, type == MessageType.FAILED ? 4000 : 2000, message));
    }

    /** A message with a code and a JSON of details for its text. */
    public void addMessageObject(MessageType type, int code, JSONObject details)
    {
        // Message writes the details under message only when there is no string text, and this
        // constructor leaves the text null.
        messages.add(new Message(type, code, details, (String) null));
    }
}
