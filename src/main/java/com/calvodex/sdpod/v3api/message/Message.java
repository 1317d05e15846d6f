/*
 * Holds one response message and renders it as JSON. Every constructor chains down to the
 * four-argument String form; the List and JSONObject variants then set fields or details on top of
 * it. getMessageJSON always writes status_code and type, then the optional parts, with string text
 * taking precedence over details.
 */
package com.calvodex.sdpod.v3api.message;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One message of a v3 API response: its type, status code, text and the field(s) it concerns.
 */
public class Message
{
    private MessageType type;
    private int errorCode;
    private String message;
    private String field;
    private List<String> fields;
    private JSONObject details;

    public Message(MessageType type, int errorCode, String message, String field)
    {
        this.type = type;
        this.errorCode = errorCode;
        this.message = message;
        this.field = field;
    }

    /** A message of the type with its standard code (2000, or 4000 for a failure). */
    public Message(MessageType type, String message)
    {
        // The code comes from the type: FAILED gives 4000, any other type gives 2000.
        this(type, type.getStatusCode(), message);
    }

    public Message(MessageType type, int errorCode, String message)
    {
        this(type, errorCode, message, (String) null);
    }

    public Message(MessageType type, int errorCode, String message, List<String> fields)
    {
        // Without the String cast, null would match both the String and the List constructors; the
        // cast picks the single-field one, so this constructor does not call itself.
        this(type, errorCode, message, (String) null);
        this.fields = fields;
    }

    /** A message whose details are a JSON object (shown as the message). */
    public Message(MessageType type, int errorCode, org.json.JSONObject details, String field)
    {
        // Casting null to String routes the call to the String-text constructor, so the text
        // starts as null and the details are set afterwards.
        this(type, errorCode, (String) null, field);
        this.details = details;
    }

    public MessageType getType()
    {
        return type;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public String getMessage()
    {
        return message;
    }

    public String getField()
    {
        return field;
    }

    public JSONObject getMessageJSON()
    {
        JSONObject json = new JSONObject();
        json.put("status_code", errorCode);
        json.put("type", type.getStatus());
        // If both text and details are set, only the text is written. Field and fields are
        // independent of each other and may both appear.
        if (message != null) {
            json.put("message", message);
        } else if (details != null) {
            json.put("message", details);
        }
        if (field != null) {
            json.put("field", field);
        }
        if (fields != null) {
            json.put("fields", new JSONArray(fields));
        }
        return json;
    }
}
