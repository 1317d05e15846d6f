/*
 * Builds the user-defined fields of an entity from the database and checks text values against
 * them. getDynamicFields reads the ColumnAliases rows flagged as UDF for the holder's table, which
 * getUDFTable supplies. It turns each row into a DynamicField whose metadata carries the API name,
 * column, table, a type mapped by toType, the display name, and optional default and encrypted
 * entries. getDynamicField and getReferEntityUDFFields build on it, and each call queries again.
 * isValidValue checks a value against one DynamicField's type, length and allowed values, and
 * every member is static.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.FieldTypes;

/**
 * The user-defined (additional) fields of an entity: read from the ColumnAliases rows of the UDF
 * table that the entity's UDF holder field names (each by its API name, udf_sline_301...), and
 * their values checked.
 */
public class UDFValueHandler
{
    private static final Logger LOGGER = Logger.getLogger(UDFValueHandler.class.getName());

    /**
     * Not instantiable, since every member is static.
     */
    private UDFValueHandler()
    {
    }

    /** The UDF table of a holder field (metadata "udf_table", else the field's table). */
    public static String getUDFTable(Field udfHolder)
    {
        return udfHolder.getMetaJSON().optString("udf_table", udfHolder.getTableName());
    }

    /** The user-defined fields of the holder's table, by API name. */
    public static Map<String, Field> getDynamicFields(Field udfHolder)
    {
        // LinkedHashMap keeps the order in which the rows are read. A repeated API name replaces
        // the earlier field but keeps its first position.
        Map<String, Field> fields = new LinkedHashMap<>();
        // A null holder gives an empty map and runs no query.
        if (udfHolder == null) {
            return fields;
        }
        String table = getUDFTable(udfHolder);
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            sq.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
            // Only rows whose TABLENAME matches the UDF table and whose IS_UDF is true are read.
            sq.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), table, 0, false)
                    .and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), Boolean.TRUE, 0)));
            DataObject dobj = DataAccess.get(sq);
            for (Iterator<?> it = dobj.getRows("ColumnAliases"); it.hasNext();) {
                Row r = (Row) it.next();
                String apiName = r.getString("API_NAME");
                // A row without an API name gets one from WOTemplateUtil, built from the row's
                // FIELD_TYPE and COLUMNALIASESID, so every field still has a map key.
                if (apiName == null) {
                    apiName = WOTemplateUtil.getInstance().getDynamicFieldName(r.getString("FIELD_TYPE"), (Long) r.get("COLUMNALIASESID"));
                }
                JSONObject meta = new JSONObject();
                meta.put("name", apiName);
                meta.put("column", r.getString("COLUMNNAME"));
                meta.put("table", table);
                meta.put("type", toType(r.getString("FIELD_TYPE")));
                meta.put("display_name", r.getString("ALIASNAME"));
                // The default and encrypted keys are set only when the row carries them, so the
                // metadata has neither key otherwise.
                if (r.get("DEFAULT_VALUE") != null) {
                    meta.put("default", r.get("DEFAULT_VALUE"));
                }
                if (Boolean.TRUE.equals(r.get("IS_ENCRYPTED"))) {
                    meta.put("encrypted", true);
                }
                fields.put(apiName, new DynamicField(udfHolder.getEntity(), meta));
            }
        } catch (Exception ex) {
            // Any failure is logged and the fields read so far are returned, so callers get an
            // empty or partial map rather than an exception.
            LOGGER.log(Level.SEVERE, "Cannot read the user-defined fields of " + table, ex);
        }
        return fields;
    }

    /**
     * Maps a FIELD_TYPE text to a type name by case-insensitive substring tests in a fixed order;
     * null or unmatched text gives string.
     */
    private static String toType(String fieldType)
    {
        if (fieldType == null) {
            return "string";
        }
        String t = fieldType.toLowerCase();
        // datetime is tested before date because every text containing datetime also contains
        // date; for example, DateTime lowers to datetime and returns datetime, not date.
        if (t.contains("datetime")) {
            return "datetime";
        }
        if (t.contains("date")) {
            return "date";
        }
        if (t.contains("numeric") || t.contains("long") || t.contains("integer")) {
            return "long";
        }
        if (t.contains("decimal") || t.contains("double")) {
            return "double";
        }
        if (t.contains("boolean") || t.contains("checkbox")) {
            return "boolean";
        }
        // multi is tested after the others, so a text such as multilong contains long and maps to
        // long.
        if (t.contains("multi")) {
            return "multi_select";
        }
        return "string";
    }

    /**
     * Reads all of the holder's fields again and picks one by API name; the result is null when
     * the name is absent or the holder is null.
     */
    public static Field getDynamicField(Field udfHolder, String name)
    {
        return getDynamicFields(udfHolder).get(name);
    }

    /** Whether the text is a value the field may hold: of its type, within its allowed values and length. */
    public static boolean isValidValue(DynamicField field, String value)
    {
        // A null value always passes.
        if (value == null) {
            return true;
        }
        try {
            // FieldTypes.valueOf converts the text to the field's stored form. Any
            // RuntimeException it throws makes the value invalid, and so does a max length that
            // Integer.parseInt cannot read.
            Object stored = FieldTypes.valueOf(field, value);
            // Length is checked only when the converted value is a String; for example, a max
            // length of 10 rejects an 11-character text.
            if (field.getMaxLen() != null && stored instanceof String && ((String) stored).length() > Integer.parseInt(field.getMaxLen())) {
                return false;
            }
        } catch (RuntimeException e) {
            return false;
        }
        JSONArray allowed = field.getAllowedValues();
        // Allowed values are matched by exact text for every type except multi-select; for
        // example, with allowed values [Low, High], the text low fails.
        if (allowed != null && field.getFieldType() != FieldType.MULTI_SELECT) {
            for (int i = 0; i < allowed.length(); i++) {
                if (value.equals(allowed.optString(i))) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /** The user-defined fields of the entities the entity refers to (each UDF holder of its reference fields' entities). */
    public static java.util.List<Field> getReferEntityUDFFields(Entity entity)
    {
        java.util.List<Field> fields = new java.util.ArrayList<>();
        // Collection references are skipped. A referenced entity reached through two fields
        // contributes its fields twice.
        for (Field f : entity.getFields()) {
            Entity ref = f.getRefEntity();
            if (ref == null || f.isCollection()) {
                continue;
            }
            for (Field holder : com.calvodex.sdpod.v3api.entity.EntityFields.getUDFHolderFields(ref)) {
                fields.addAll(getDynamicFields(holder).values());
            }
        }
        return fields;
    }
}
