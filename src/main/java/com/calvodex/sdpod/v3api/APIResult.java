/*
 * Wraps the response of a v3 API call for the servlet, supplying its JSON body and HTTP status, or
 * a file to send instead. With no response set it reports an empty JSON object and status 200.
 * removeInternalFields strips the entity's internal fields from the response data, and
 * getFinalHttpStatusCode turns a plain success into 201 for adds.
 */
package com.calvodex.sdpod.v3api;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * The result of a v3 API call as the servlet writes it: wraps the entity or relationship response.
 */
public class APIResult
{
    public EntityOrRelationshipResponse er;

    /** A file the call answers with in place of its JSON (a download), under its name. */
    public java.io.File file;
    public String fileName;

    public APIResult(EntityOrRelationshipResponse er)
    {
        this.er = er;
    }

    public JSONObject getResultJSON(EntityOperation operation)
    {
        return er == null ? new JSONObject() : er.getResultJSON(operation);
    }

    public int getHttpStatus()
    {
        return er == null ? 200 : er.getHttpStatus();
    }

    /** Drops the entity's internal fields from the data, as a copy made from a GET result must not carry them. */
    public void removeInternalFields(Entity entity)
    {
        if (er == null || entity == null) {
            return;
        }
        // The data may be one object, an array of objects or a JSONArray; any other form is left
        // as it is.
        Object data = er.getData();
        if (data instanceof JSONObject) {
            removeInternal((JSONObject) data, entity);
        } else if (data instanceof JSONObject[]) {
            for (JSONObject o : (JSONObject[]) data) {
                removeInternal(o, entity);
            }
        } else if (data instanceof JSONArray) {
            JSONArray arr = (JSONArray) data;
            for (int i = 0; i < arr.length(); i++) {
                // Elements of a JSONArray that are not objects are skipped.
                if (arr.opt(i) instanceof JSONObject) {
                    removeInternal(arr.getJSONObject(i), entity);
                }
            }
        }
    }

    private static void removeInternal(JSONObject obj, Entity entity)
    {
        for (Iterator<String> it = obj.keySet().iterator(); it.hasNext();) {
            // Keys that match no field of the entity are kept.
            Field f = entity.getFieldByName(it.next());
            if (f != null && f.isInternal()) {
                it.remove();
            }
        }
    }

    /** The HTTP status for the operation: 201 for a successful add, 200 for other successes, else the failure's status. */
    public int getFinalHttpStatusCode(EntityOperation operation)
    {
        int status = getHttpStatus();
        // Example: an ADD reporting 200 returns 201, an ADD reporting 400 stays 400, and a GET
        // reporting 200 stays 200.
        if (status == 200 && operation == EntityOperation.ADD) {
            return 201;
        }
        return status;
    }
}
