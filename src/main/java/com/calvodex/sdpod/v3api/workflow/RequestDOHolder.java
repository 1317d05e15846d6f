/*
 * Request holder that adds nothing to EntityDOHolder; path reading and old/new selection are
 * inherited unchanged.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * The values of a request for its rules.
 */
public class RequestDOHolder extends EntityDOHolder {

    public RequestDOHolder(Entity entity, JSONObject oldEntityObject, JSONObject newEntityObject) {
        super(entity, oldEntityObject, newEntityObject);
    }
}
