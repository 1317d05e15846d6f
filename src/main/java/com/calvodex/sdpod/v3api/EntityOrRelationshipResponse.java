/*
 * Collects what one API call produced and turns it into the response JSON and the HTTP status.
 * Data arrives through the setData overloads, and per-entity messages are added as the call runs.
 * getFinalStatus folds the messages into one outcome, which getHttpStatus reads, while
 * getResultJSON reads the message list directly, so all messages should be added before either is
 * called. Subclasses reuse putResponseStatus to attach response_status to their own JSON.
 */
package com.calvodex.sdpod.v3api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;

/**
 * The outcome of a v3 API call on an entity or relationship: the data (one JSON object or an
 * array of them) under the entity's name, and the messages of each entity touched.
 */
public class EntityOrRelationshipResponse
{
    protected String name;
    /**
     * Holds whichever JSONObject, JSONObject[] or JSONArray the last setData call gave.
     * getResultJSON copies a JSONObject[] into a JSONArray and puts the other two as they are.
     */
    protected Object data;
    protected final List<EntityMessages> messages = new ArrayList<>();
    protected boolean bulk;

    public EntityOrRelationshipResponse(String name)
    {
        this.name = name;
    }

    /** A response of a call on one entity or, when bulk, on several (each with its own status). */
    public EntityOrRelationshipResponse(String name, boolean isBulk)
    {
        this(name);
        this.bulk = isBulk;
    }

    public boolean isBulk()
    {
        return bulk;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Object getData()
    {
        return data;
    }

    public void setData(JSONObject data)
    {
        this.data = data;
    }

    public void setData(JSONObject[] data)
    {
        this.data = data;
    }

    public void setData(JSONArray data)
    {
        this.data = data;
    }

    public void addMessages(EntityMessages em)
    {
        // A null message set is ignored, so a handler's result can be passed without a check.
        if (em != null) {
            messages.add(em);
        }
    }

    /** Adds the messages of another response (a list of EntityMessages). */
    public void addMessages(List messagesOfOther)
    {
        // The list is raw, so items that are not EntityMessages are skipped without error.
        if (messagesOfOther != null) {
            for (Object o : messagesOfOther) {
                if (o instanceof EntityMessages) {
                    messages.add((EntityMessages) o);
                }
            }
        }
    }

    /** The messages added to the response; null while none are (a call still running, as its listeners see it). */
    public List<EntityMessages> getMessages()
    {
        return messages.isEmpty() ? null : messages;
    }

    /**
     * The result is SUCCESS when there are no messages, and FAILED only when every entity failed.
     * For example, with two entities where one is FAILED and one is SUCCESS, the overall result is
     * SUCCESS, and the per-entity statuses still show the failure.
     */
    public MessageType getFinalStatus()
    {
        if (messages.isEmpty()) {
            return MessageType.SUCCESS;
        }
        boolean anySuccess = false;
        boolean anyFailure = false;
        for (EntityMessages em : messages) {
            if (em.getFinalStatus() == MessageType.FAILED) {
                anyFailure = true;
            } else {
                anySuccess = true;
            }
        }
        return anyFailure && !anySuccess ? MessageType.FAILED : MessageType.SUCCESS;
    }

    /** The response JSON of the operation: the data under the name, and response_status. */
    public JSONObject getResultJSON(EntityOperation operation)
    {
        JSONObject result = new JSONObject();
        if (data instanceof JSONObject[]) {
            JSONArray arr = new JSONArray();
            for (JSONObject o : (JSONObject[]) data) {
                arr.put(o);
            }
            result.put(name, arr);
        } else if (data != null) {
            result.put(name, data);
        }
        putResponseStatus(result);
        return result;
    }

    public JSONObject getResultJSON()
    {
        return getResultJSON(EntityOperation.GET);
    }

    protected void putResponseStatus(JSONObject result)
    {
        // One entity on a non-bulk call gives a single status object; with no messages, a fresh
        // EntityMessages is used so that response_status is always present. A bulk call or several
        // entities give an array with one status per entity, built with the second getMessagesJSON
        // argument true.
        if (messages.size() <= 1 && !bulk) {
            EntityMessages em = messages.isEmpty() ? new EntityMessages() : messages.get(0);
            result.put("response_status", em.getMessagesJSON(null, false));
        } else {
            JSONArray statuses = new JSONArray();
            for (EntityMessages em : messages) {
                statuses.put(em.getMessagesJSON(null, true));
            }
            result.put("response_status", statuses);
        }
    }

    /** HTTP status for the response: 200 on success, else the first failure's code mapped to 400/401/403/404. */
    public int getHttpStatus()
    {
        // The loop is reached only when every entity failed; the first FAILED message found, in
        // entity order, decides the code.
        if (getFinalStatus() != MessageType.FAILED) {
            return 200;
        }
        for (EntityMessages em : messages) {
            for (com.calvodex.sdpod.v3api.message.Message m : em.getMessages()) {
                if (m.getType() == MessageType.FAILED) {
                    // 4002 becomes 403, 4007 becomes 404, and 4001 or any other code becomes 400.
                    // The 400 after the loop covers a failed outcome whose lists hold no FAILED
                    // message.
                    switch (m.getErrorCode()) {
                        case 4002:
                            return 403;
                        case 4007:
                            return 404;
                        case 4001:
                        default:
                            return 400;
                    }
                }
            }
        }
        return 400;
    }

    /** A link of the response: {name, href, method}. */
    public JSONObject getLinkAsObject(String linkName, String href, String method)
    {
        JSONObject link = new JSONObject();
        link.put("name", linkName);
        link.put("href", href);
        link.put("method", method);
        return link;
    }

    /** Drops the entity's internal fields from the data. */
    public void removeInternalFields(com.calvodex.sdpod.v3api.entity.Entity entity)
    {
        new APIResult(this).removeInternalFields(entity);
    }
}
