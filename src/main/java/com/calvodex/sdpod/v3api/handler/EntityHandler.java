/*
 * Extends the call contract with edit and with three lookups for a referring entity: the allowed
 * values for one of its fields, and the check of one id or a list of ids against those values,
 * each giving back the ids to store. Each lookup receives the referring entity, field, record id,
 * the given JSON and the current stored value or values.
 */
package com.calvodex.sdpod.v3api.handler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * An API handler of an entity with rows: besides running calls it edits, and answers which of its
 * rows another entity's field may refer to.
 */
public interface EntityHandler extends APIHandler
{
    void edit(APIRequest apiRequest);

    AllowedValues getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, ListInfo listInfo) throws Exception;

    Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception;

    ArrayList<Long> checkAllowedValuesAndGetIDs(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityData, ArrayList<Long> currentValueInDB) throws Exception;
}
