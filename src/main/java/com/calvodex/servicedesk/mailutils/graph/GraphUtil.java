/*
 * Supplies the Graph $select field lists used to fetch messages, end point settings read from
 * system properties, and a conversion of a Graph Message to org.json. Everything is static and
 * keeps no state, and each call builds its result afresh.
 */
package com.calvodex.servicedesk.mailutils.graph;

import com.microsoft.graph.logger.DefaultLogger;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.serializer.DefaultSerializer;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

/**
 * Microsoft Graph helpers for mail fetching: the message fields to read, the Graph and sign-in end points
 * (system properties sdp.graph.endpoint and sdp.graph.auth.endpoint, pointed at this machine), and a
 * message as JSON.
 */
public class GraphUtil
{
    private static final String BASIC_SELECT = "id,internetMessageId,subject,from,sender,toRecipients,ccRecipients,bccRecipients,replyTo,receivedDateTime,sentDateTime,hasAttachments,parentFolderId";

    /** The fields read when only the envelope is needed. */
    public static String getBasicSelect()
    {
        return BASIC_SELECT;
    }

    /** The fields read when the whole mail is processed from Graph. */
    public static String getAllSelect()
    {
        // Appends to the basic list, so the full fetch always includes every envelope field plus
        // the body, headers and flags.
        return BASIC_SELECT + ",body,uniqueBody,bodyPreview,importance,internetMessageHeaders,isRead,flag,conversationId";
    }

    /** The fields of the sample mail shown in the mail settings. */
    public static String getSampleMailSelect()
    {
        return "id,subject,from,toRecipients,receivedDateTime,bodyPreview";
    }

    /** The Graph end points (GRAPHENDPOINT, AUTHENDPOINT) for incoming or outgoing mail. */
    public static Map<String, String> getGraphMap(boolean isIncoming)
    {
        Map<String, String> map = new HashMap<>();
        // The properties are read on every call, so a change to them shows in the next map. The
        // map is new and mutable each time.
        map.put("GRAPHENDPOINT", System.getProperty("sdp.graph.endpoint", "localhost"));
        map.put("AUTHENDPOINT", System.getProperty("sdp.graph.auth.endpoint", "localhost"));
        map.put("DIRECTION", isIncoming ? "incoming" : "outgoing");
        return map;
    }

    /** The message as Graph writes it in JSON. */
    public static JSONObject getJson(Message message)
    {
        // A new serializer and logger are made per call. The serialized text is then parsed into a
        // JSONObject, so the result is detached from the Message object.
        return new JSONObject(new DefaultSerializer(new DefaultLogger()).serializeObject(message));
    }
}
