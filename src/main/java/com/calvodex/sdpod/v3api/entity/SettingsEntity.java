/*
 * Marks an entity as a single settings record, passing its metadata to Entity unchanged and adding
 * nothing else.
 */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * An entity that holds one set of settings rather than rows with ids (read and saved as a whole).
 */
public class SettingsEntity extends Entity
{
    protected SettingsEntity(JSONObject meta)
    {
        super(meta);
    }
}
