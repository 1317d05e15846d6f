/*
 * Value object for one pushed notification. The six-argument constructor fixes the content,
 * sender, module, type, id and an absolute expiry, and setters add the chat-only fields.
 * getMessageJSON builds the JSON for one recipient, and only its to field changes from one user to
 * the next, so one instance can go to many users. Chat requests are also kept in
 * NotificationUtil's waiting list, where getExpiry decides when the servlet's sweep drops them.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import java.util.ArrayList;
import org.json.JSONObject;

/**
 * A message pushed to connected clients: its content (text, often JSON), sender, module (the channel of
 * the page, e.g. request, chat, TelephonyNotifications), type (what happened), the id it concerns, and how
 * long it stays valid. Chat messages also carry the chat's info id, chat type, the technicians offered a
 * chat request and the user a chat is transferred to.
 */
public class Message
{
    private String message;
    private long expiry;
    private String from;
    private String module;
    private String type;
    private String id;
    /**
     * Stamped when the object is made; the setter lets a caller replace the time.
     */
    private Long creationTime = Long.valueOf(System.currentTimeMillis());
    private Long chatInfoId;
    private String chatType;
    /**
     * Raw list of technician ids; NotificationUtil compares each element by its text, so Long and
     * String entries both match.
     */
    private ArrayList techList;
    private String toUserId;

    public Message()
    {
    }

    /** A message valid for the given number of milliseconds from now (0: no expiry). */
    public Message(String message, long validFor, String from, String module, String type, String id)
    {
        this.message = message;
        // Turns a relative lifetime into an absolute time: validFor 30000 at clock 1000 gives
        // expiry 31000, and zero or a negative value gives 0, which the expiry sweep treats as
        // never stale.
        this.expiry = validFor > 0 ? System.currentTimeMillis() + validFor : 0;
        this.from = from;
        this.module = module;
        this.type = type;
        this.id = id;
    }

    public String getMessage()
    {
        return message;
    }

    /** The time (ms since epoch) after which the message is stale; 0 when it never is. */
    public long getExpiry()
    {
        return expiry;
    }

    public String getFrom()
    {
        return from;
    }

    public String getModule()
    {
        return module;
    }

    public String getType()
    {
        return type;
    }

    public String getId()
    {
        return id;
    }

    public Long getCreationTime()
    {
        return creationTime;
    }

    public void setCreationTime(Long creationTime)
    {
        this.creationTime = creationTime;
    }

    public Long getChatInfoId()
    {
        return chatInfoId;
    }

    public void setChatInfoId(Long chatInfoId)
    {
        this.chatInfoId = chatInfoId;
    }

    public String getChatType()
    {
        return chatType;
    }

    public void setChatType(String chatType)
    {
        this.chatType = chatType;
    }

    public ArrayList getTechList()
    {
        return techList;
    }

    public void setTechList(ArrayList techList)
    {
        this.techList = techList;
    }

    public String getToUserId()
    {
        return toUserId;
    }

    public void setToUserId(String toUserId)
    {
        this.toUserId = toUserId;
    }

    /** The message as the client gets it, addressed to the user. */
    public JSONObject getMessageJSON(String userId)
    {
        JSONObject json = new JSONObject();
        // A null content is sent as an empty string, so the client always gets text.
        json.put("message", message == null ? "" : message);
        json.put("type", type);
        json.put("module", module);
        json.put("id", id);
        json.put("from", from);
        json.put("to", userId);
        // An absolute time in milliseconds, or 0 when the message never expires.
        json.put("expiry_time", expiry);
        json.put("creation_time", creationTime);
        // putOpt leaves these keys out when they are null, so a non-chat message carries no chat
        // fields; the tech list is not part of the JSON.
        json.putOpt("chat_infoid", chatInfoId);
        json.putOpt("chat_type", chatType);
        json.putOpt("to_user", toUserId);
        return json;
    }

    @Override
    public String toString()
    {
        // Gives the short module/type/id form, e.g. request/request-update/5.
        return module + "/" + type + "/" + id;
    }
}
