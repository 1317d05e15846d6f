/*
 * Static helpers that answer questions about an entity's fields by scanning its field map:
 * look-ups by name or column, filters by flag or type, grouping, and the link fields between a
 * parent and a child entity. Each filter walks getFieldMap().values() once and returns a new list
 * or map built for that call. Only getFieldByName and the two parent/child look-ups accept a null
 * entity; the others dereference it at once and throw NullPointerException on null.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Static look-ups over the fields of an entity.
 */
public class EntityFields
{
    /**
     * Private, so the class is never instantiated and every member is used statically.
     */
    private EntityFields()
    {
    }

    public static Field getFieldByName(Entity entity, String name)
    {
        return entity == null ? null : entity.getFieldByName(name);
    }

    public static Map<String, Field> getFieldMap(Entity entity)
    {
        return entity.getFieldMap();
    }

    public static List<Field> getFields(Entity entity)
    {
        return entity.getFields();
    }

    public static Field getIdentifierField(Entity entity)
    {
        return entity.getIdentifierField();
    }

    /**
     * The match ignores case, so "TITLE" finds a field whose column is "title". A null columnName
     * never matches, and neither does a field with no column, because equalsIgnoreCase(null) is
     * false. When two fields share a column, the first one met in the map's iteration wins.
     */
    public static Field getFieldByColumnName(Entity entity, String columnName)
    {
        for (Field f : entity.getFieldMap().values()) {
            if (columnName != null && columnName.equalsIgnoreCase(f.getColumnName())) {
                return f;
            }
        }
        return null;
    }

    /** The fields shown when another entity refers to this one: the id and the fields marked partial. */
    public static List<Field> getPartialFields(Entity entity)
    {
        List<Field> partial = new ArrayList<>();
        // Field.isPartialField defaults to the identifier flag, so the id field is collected
        // without being marked partial.
        for (Field f : entity.getFieldMap().values()) {
            if (f.isPartialField()) {
                partial.add(f);
            }
        }
        return partial;
    }

    /** The collection field of the parent entity that holds the child entity. */
    public static Field getCollectionFieldFromParentEntity(Entity childEntity, Entity parentEntity)
    {
        if (parentEntity == null || childEntity == null) {
            return null;
        }
        for (Field f : parentEntity.getFieldMap().values()) {
            // Picks a collection field of the parent whose "ref" names the child. For example, a
            // parent field "notes" with ref "note" matches a child entity named "note".
            if (f.isCollection() && childEntity.getName().equals(f.getRefEntityName())) {
                return f;
            }
        }
        return null;
    }

    /** The field of the child entity that refers to the parent entity. */
    public static Field getRelationshipField(Entity childEntity, Entity parentEntity)
    {
        if (parentEntity == null || childEntity == null) {
            return null;
        }
        for (Field f : childEntity.getFieldMap().values()) {
            // Mirrors the collection look-up from the other side: the first non-collection field
            // of the child whose ref names the parent.
            if (!f.isCollection() && parentEntity.getName().equals(f.getRefEntityName())) {
                return f;
            }
        }
        return null;
    }

    public static List<Field> getUDFHolderFields(Entity entity)
    {
        List<Field> holders = new ArrayList<>();
        for (Field f : entity.getFieldMap().values()) {
            if (f.isUDFFieldHolder()) {
                holders.add(f);
            }
        }
        return holders;
    }

    /** The fields shown in a list when fields_required is not given. */
    public static List<Field> getDefaultFieldsForListView(Entity entity)
    {
        List<Field> fields = new ArrayList<>();
        for (Field f : entity.getFieldMap().values()) {
            // A field is shown unless it is marked list_view false, and internal fields are always
            // left out.
            if (f.isDefaultFieldInListView() && !f.isInternal()) {
                fields.add(f);
            }
        }
        return fields;
    }

    public static List<Field> getFieldsByType(Entity entity, FieldType type)
    {
        List<Field> fields = new ArrayList<>();
        for (Field f : entity.getFieldMap().values()) {
            // Compares the resolved FieldType, so a field with no "type" but a "ref" counts as
            // REFERENCE here.
            if (f.getFieldType() == type) {
                fields.add(f);
            }
        }
        return fields;
    }

    /** The fields of each group (metadata "group" of the field), by group name. */
    public static java.util.Map<String, ArrayList<Field>> getGroupFieldsWithGroupName(Entity entity)
    {
        // LinkedHashMap keeps the groups in the order in which their first field was met; fields
        // with no group are skipped.
        java.util.Map<String, ArrayList<Field>> groups = new java.util.LinkedHashMap<>();
        for (Field f : entity.getFieldMap().values()) {
            if (f.getGroup() != null) {
                groups.computeIfAbsent(f.getGroup(), k -> new ArrayList<>()).add(f);
            }
        }
        return groups;
    }

    public static List<Field> getHtmlFields(Entity entity)
    {
        return getFieldsByType(entity, FieldType.HTML);
    }

    public static boolean hasHtmlFields(Entity entity)
    {
        return !getHtmlFields(entity).isEmpty();
    }
}
