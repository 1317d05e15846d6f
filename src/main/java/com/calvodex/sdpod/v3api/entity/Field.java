/*
 * Wraps one field's JSON metadata object and reads most attributes from it on each call, falling
 * back to defaults taken from other attributes when a key is absent. Only name and fieldType are
 * fixed at construction. A missing or unknown "type" becomes REFERENCE when "ref" is present and
 * STRING otherwise. Several flags depend on one another: isEditable on read_only and identifier,
 * isPartialField on identifier, isDummyColumn on the column and on isCollection, and isSelectable
 * on ref and allowed_values. getMetaInfo brings these together into the summary that metainfo
 * output shows.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A field of a v3 API entity, as the entity metadata describes it: its JSON name, the table and
 * column that hold it, its type, the entity it refers to and its flags.
 */
public class Field
{
    protected final JSONObject meta;
    protected Entity entity;
    private final String name;
    private final FieldType fieldType;

    public Field(Entity entity, JSONObject meta)
    {
        this.entity = entity;
        this.meta = meta;
        // getString throws when "name" is absent, so every field entry must carry a name.
        this.name = meta.getString("name");
        FieldType ft = FieldType.getFieldType(meta.optString("type", null));
        if (ft == null) {
            ft = meta.has("ref") ? FieldType.REFERENCE : FieldType.STRING;
        }
        this.fieldType = ft;
    }

    public String getName()
    {
        return name;
    }

    public Entity getEntity()
    {
        return entity;
    }

    public String getTableName()
    {
        // Falls back in order: an explicit "table", then the part of relational_mapping before the
        // dot, then the owning entity's table. For example, relational_mapping "Notes.NOTETEXT"
        // with no "table" gives "Notes".
        String t = meta.optString("table", null);
        if (t == null && meta.has("relational_mapping")) {
            t = meta.getString("relational_mapping").split("\\.")[0];
        }
        if (t == null && entity != null) {
            t = entity.getTableName();
        }
        return t;
    }

    /** The column (metadata "column", else the column of "relational_mapping", Table.COLUMN, as an additional field names it). */
    public String getColumnName()
    {
        String c = meta.optString("column", null);
        // relational_mapping "Notes.NOTETEXT" with no "column" gives "NOTETEXT"; a mapping with no
        // dot throws ArrayIndexOutOfBoundsException.
        return c == null && meta.has("relational_mapping") ? meta.getString("relational_mapping").split("\\.")[1] : c;
    }

    public FieldType getFieldType()
    {
        return fieldType;
    }

    /** The type as the metadata names it ("string", "datetime"...); null for a reference or collection field and for one it names no type (a statement's JSON attributes). */
    public String getType()
    {
        if (fieldType == FieldType.REFERENCE || fieldType == FieldType.COLLECTION || !meta.has("type")) {
            return null;
        }
        return fieldType.getTypeAsStr();
    }

    public String getDisplayType()
    {
        return meta.optString("display_type", getType());
    }

    public String getRefEntityName()
    {
        return meta.optString("ref", null);
    }

    public Entity getRefEntity()
    {
        String ref = getRefEntityName();
        // The entity is resolved by name on every call; the result is null when the field has no
        // "ref".
        return ref == null ? null : Entity.getByName(ref);
    }

    /** For a collection field of a sub-entity: the column of the child table that holds the parent's id. */
    public String getRefColumnName()
    {
        return meta.optString("ref_column", null);
    }

    public String getDisplayKey()
    {
        return meta.optString("display_key", name);
    }

    public String getDisplayValue()
    {
        // The default replaces underscores with spaces, so "due_by_time" gives "due by time".
        return meta.optString("display_name", name.replace('_', ' '));
    }

    public Object getDefaultValue()
    {
        return meta.opt("default");
    }

    public String getGroup()
    {
        return meta.optString("group", null);
    }

    public String getMaxLen()
    {
        // Returned as text whatever its JSON type, so 250 gives "250"; getMetaInfo parses it back
        // into an int.
        return meta.has("max_length") ? String.valueOf(meta.get("max_length")) : null;
    }

    public String getMinLen()
    {
        return meta.has("min_length") ? String.valueOf(meta.get("min_length")) : null;
    }

    /** The field's security attributes (type, ...) from the metadata, or null. */
    public JSONObject getSecurityAttr()
    {
        return meta.optJSONObject("security_attr");
    }

    public JSONArray getAllowedValues()
    {
        return meta.optJSONArray("allowed_values");
    }

    public boolean isCollection()
    {
        // An explicit "collection" flag wins; otherwise the COLLECTION and MULTI_SELECT types
        // count as collections.
        return meta.optBoolean("collection", fieldType == FieldType.COLLECTION || fieldType == FieldType.MULTI_SELECT);
    }

    public boolean isMandatory()
    {
        return meta.optBoolean("mandatory", false);
    }

    public boolean isEditable()
    {
        // Editable by default unless the field is read-only or the identifier; an explicit
        // "editable" key overrides both.
        return meta.optBoolean("editable", !isReadOnly() && !isIdentifier());
    }

    public boolean isReadOnly()
    {
        return meta.optBoolean("read_only", false);
    }

    public boolean isInternal()
    {
        return meta.optBoolean("internal", false);
    }

    public boolean isIdentifier()
    {
        return meta.optBoolean("identifier", false);
    }

    public boolean isUnique()
    {
        return meta.optBoolean("unique", false);
    }

    public boolean isPartialField()
    {
        return meta.optBoolean("partial", isIdentifier());
    }

    public boolean isHtml()
    {
        return fieldType == FieldType.HTML;
    }

    public boolean isDynamicField()
    {
        return meta.optBoolean("dynamic", false);
    }

    public boolean isUDFFieldHolder()
    {
        return meta.optBoolean("udf_holder", false);
    }

    public boolean isGroupHolder()
    {
        return meta.optBoolean("group_holder", false);
    }

    public boolean isDefaultFieldInListView()
    {
        return meta.optBoolean("list_view", true);
    }

    public boolean isDummyColumn()
    {
        // A non-collection field with no column, whether given directly or through
        // relational_mapping, has no column of its own to store in.
        return getColumnName() == null && !isCollection();
    }

    public boolean isEncrypted()
    {
        return meta.optBoolean("encrypted", false);
    }

    public boolean isSelectable()
    {
        // Defaults to true when the field refers to an entity or lists allowed values.
        return meta.optBoolean("selectable", getRefEntityName() != null || getAllowedValues() != null);
    }

    public boolean isStandaloneCRUD()
    {
        return meta.optBoolean("standalone_crud", false);
    }

    public boolean isAddRefEntityEnabled()
    {
        return meta.optBoolean("add_ref_entity", false);
    }

    public boolean isSearchable()
    {
        return meta.optBoolean("searchable", true);
    }

    /** The field's description for metainfo: name, type, display name, reference and flags. */
    public JSONObject getMetaInfo(String reqPath, Object unused)
    {
        JSONObject info = new JSONObject();
        info.put("name", name);
        info.put("display_name", getDisplayValue());
        // For reference and collection fields, and for fields with no "type", getType is null and
        // the enum's string is used instead, so a field with only "ref" reports "reference".
        info.put("type", getType() != null ? getType() : fieldType.getTypeAsStr());
        if (getRefEntityName() != null) {
            info.put("ref_entity", getRefEntityName());
            // Only single references get an allowed-values path: the entity's path, then
            // /_allowed_values/, then the field name.
            if (entity != null && !isCollection()) {
                info.put("allowed_values_path", entity.getPath() + "/_allowed_values/" + name);
            }
        }
        info.put("is_collection", isCollection());
        info.put("mandatory", isMandatory());
        // Also true when the field is not editable, so an identifier field reports read_only true
        // by default.
        info.put("read_only", isReadOnly() || !isEditable());
        if (getMaxLen() != null) {
            // Integer.parseInt throws NumberFormatException for a max_length that is not a whole
            // number, such as 2.5.
            info.put("max_length", Integer.parseInt(getMaxLen()));
        }
        return info;
    }

    public JSONObject getMetaJSON()
    {
        return meta;
    }

    @Override
    public String toString()
    {
        return (entity == null ? "" : entity.getName() + ".") + name;
    }

    static Map<String, Field> newFieldMap()
    {
        return new HashMap<>();
    }

    /** The name of one item of a collection field (notes for "notes" gives "note"). */
    public String getSingularFieldName()
    {
        // Tried in order: an explicit "singular", then the referenced entity's name for a
        // collection, then the name without a trailing "s", so "tasks" gives "task".
        String s = meta.optString("singular", null);
        if (s != null) {
            return s;
        }
        if (getRefEntityName() != null && isCollection()) {
            return getRefEntityName();
        }
        return name.endsWith("s") ? name.substring(0, name.length() - 1) : name;
    }
}
