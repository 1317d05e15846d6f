/*
 * Resolves a placeholder typed into a reference field to the record it names. autoFill strips the
 * $( ) wrapper and runs a one-row list call on the referred entity, filtered on that entity's
 * display field. It returns the found record's id and display value, or null when nothing matches.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fills placeholders of the form $(name) given for a reference field: the referenced record whose display
 * name is that name.
 */
public class PlaceHolderUtil
{
    private static Logger logger = Logger.getLogger(PlaceHolderUtil.class.getName());

    /** The record ({id, name}) that the placeholder names, or null when none has that name. */
    public static Object autoFill(String value, Field field, Object unused) throws Exception
    {
        // Fields that refer to no entity cannot be resolved, so they give null just like a null
        // value.
        if (value == null || field == null || field.getRefEntity() == null) {
            return null;
        }
        // Values without the wrapper are used unchanged: $(Admin) and Admin both look up Admin.
        String name = value.startsWith("$(") && value.endsWith(")") ? value.substring(2, value.length() - 1) : value;
        Entity refEntity = field.getRefEntity();
        // Entities that declare no display field are searched, and answered, on name.
        String displayField = refEntity.getDisplayFieldName() == null ? "name" : refEntity.getDisplayFieldName();
        JSONObject listInfo = new JSONObject().put("row_count", 1).put("search_criteria", RuleParser.getCriteriaObject(displayField, name, 0));
        // Runs with authorization skipped. row_count 1 means only the first match counts when
        // several records share the name.
        JSONArray records = SDPAPIUtil.getJSONArrayForEntity(refEntity.getName(), listInfo, null, Boolean.TRUE, Boolean.FALSE);
        if (records.length() == 0) {
            logger.log(Level.FINE, "No {0} named {1}", new Object[] { refEntity.getName(), name });
            return null;
        }
        JSONObject record = records.getJSONObject(0);
        // A record lacking the display field yields only the id, since putting a null value leaves
        // that key out.
        return new JSONObject().put("id", record.get("id")).put("name", record.opt(displayField));
    }
}
