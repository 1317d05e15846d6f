/*
 * Adds layouts and default values to the entity handling of templates. On add, both kinds of rows
 * go into the DataObject built by the default conversion and carry the template id taken from its
 * main row. On edit, a key the caller sent first deletes the stored rows directly through
 * DataAccess and then queues the replacement rows in the DataObject. Reading a template runs
 * separate queries for the mapping, layout and section tables and for TemplateFieldValues, and
 * assembles them into nested JSON. Default values are keyed by field id, and CustomModuleUtil's
 * id/name map of the templated module translates between ids and names in both directions. Delete
 * removes the layouts and defaults before the template itself. The copy helpers build the input
 * for each new copy and leave a hook for subclasses.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.BidiMap;
import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

/**
 * Base handler of template entities. A template holds the layouts of the form of the entity it
 * makes (the entity that its "layouts" collection refers to: each layout a LayoutConfig row,
 * mapped to the template in that entity's template table and to the module in
 * EntityLayoutMapping, with its sections in SectionConfig) and the default values of that entity
 * (TemplateFieldValues, one row per field of the module, shown under the entity's name).
 * It also copies a template into new ones.
 */
public class TemplateHandler extends DefaultEntityHandler
{
    /**
     * The same table names are used for reading, writing and deleting layouts and sections, so all
     * three stay in step.
     */
    private static final String LAYOUT_TABLE = "LayoutConfig";
    private static final String SECTION_TABLE = "SectionConfig";

    public TemplateHandler(Entity entity)
    {
        super(entity);
    }

    /** The entity the templates make: release for release_template. */
    public String getEntityNameForTemplate() throws SDPAPIException
    {
        // The name is derived from this handler's entity name on every call, so each template
        // entity resolves its own templated entity.
        return TemplateUtil.getTemplatingEntityName(entity.getName());
    }

    /** The template with its layouts and default values. */
    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception
    {
        EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
        // Each part is optional. Layouts are added only when the entity has a "layouts" field that
        // refers to an entity, and defaults only when the entity has a field named after the
        // templated entity.
        if (getLayoutEntity() != null) {
            bean.put("layouts", getLayouts(bean.getId()));
        }
        if (entity.getFieldByName(getEntityNameForTemplate()) != null) {
            bean.put(getEntityNameForTemplate(), getDefaultValues(bean.getId()));
        }
        return bean;
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception
    {
        DataObject dobj = super.convertToDO(apiRequest);
        EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
        // The id is whatever the default conversion left in the identifier column of the first
        // main-table row. The layout and default rows added below reuse it, so they point at the
        // template being written.
        Object templateId = dobj.getFirstRow(entity.getTableName()).get(entity.getIdentifierField().getColumnName());
        addLayoutRows(dobj, templateId, bean);
        addDefaultValueRows(dobj, templateId, bean);
        return dobj;
    }

    /** On edit, layouts and default values given replace the stored ones. */
    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception
    {
        super.updateDOForEdit(apiRequest, dobj);
        EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
        Object templateId = dobj.getFirstRow(entity.getTableName()).get(entity.getIdentifierField().getColumnName());
        // Tracked keys are only the ones the caller sent. An omitted "layouts" keeps the stored
        // layouts, while an empty array deletes them all and adds none.
        if (getLayoutEntity() != null && bean.getTrackedJSONKeys().contains("layouts")) {
            deleteLayouts(Long.valueOf(templateId.toString()));
            addLayoutRows(dobj, templateId, bean);
        }
        // Sending the key replaces every stored default. An empty object deletes them all and adds
        // none.
        if (bean.getTrackedJSONKeys().contains(getEntityNameForTemplate())) {
            // the rows the DataObject already holds (e.g. a release template's role defaults) are written after
            DataAccess.delete(new Criteria(Column.getColumn("TemplateFieldValues", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
            addDefaultValueRows(dobj, templateId, bean);
        }
    }

    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception
    {
        // The layouts with their mappings and sections go first, then the default values, and only
        // then the template row through the default delete.
        Long templateId = entityJSON.getId();
        if (getLayoutEntity() != null) {
            deleteLayouts(templateId);
        }
        DataAccess.delete(new Criteria(Column.getColumn("TemplateFieldValues", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
        super.handleDelete(entityDO, apiRequest, entityJSON);
    }

    /** The entity of the template's layouts (release_template_layout), or null when it has none. */
    protected Entity getLayoutEntity()
    {
        // Returns null when there is no "layouts" field. Every caller checks this before it asks
        // for the layout's template field.
        Field layouts = entity.getFieldByName("layouts");
        return layouts == null ? null : layouts.getRefEntity();
    }

    /** The field of the layout entity that names its template: its table maps layouts to templates. */
    private Field getLayoutTemplateField()
    {
        // The field's table is the one that maps layouts to templates, and its column holds the
        // template id. A layout entity must exist before this is called.
        return EntityFields.getRelationshipField(getLayoutEntity(), entity);
    }

    /** The template's layouts in the order they were written, each with its sections in order. */
    protected JSONArray getLayouts(Long templateId) throws Exception
    {
        JSONArray layouts = new JSONArray();
        Entity layoutEntity = getLayoutEntity();
        Field templateField = getLayoutTemplateField();
        String mapTable = templateField.getTableName();
        // When the template has no mapping rows, an empty array is returned and the layout and
        // section queries are never run.
        DataObject mapping = DataAccess.get(mapTable, new Criteria(Column.getColumn(mapTable, templateField.getColumnName()), templateId, QueryConstants.EQUAL));
        List<Long> layoutIds = new ArrayList<>();
        for (Iterator<?> it = mapping.getRows(mapTable); it.hasNext();) {
            layoutIds.add(((Row) it.next()).getLong("LAYOUT_ID"));
        }
        if (layoutIds.isEmpty()) {
            return layouts;
        }
        // Layouts come back in ascending LAYOUT_ID order. For example, mapped ids [12, 7] are
        // answered as layout 7, then layout 12.
        layoutIds.sort(Comparator.naturalOrder());
        Object[] ids = layoutIds.toArray();
        // One IN query each fetches the layouts and the sections of all ids. Merging them with the
        // mapping gives the layout handler's rowToJSON a single DataObject that holds all three
        // tables.
        DataObject dobj = DataAccess.get(LAYOUT_TABLE, new Criteria(Column.getColumn(LAYOUT_TABLE, "LAYOUT_ID"), ids, QueryConstants.IN));
        dobj.merge(mapping);
        dobj.merge(DataAccess.get(SECTION_TABLE, new Criteria(Column.getColumn(SECTION_TABLE, "LAYOUT_ID"), ids, QueryConstants.IN)));
        DefaultEntityHandler layoutHandler = (DefaultEntityHandler) layoutEntity.getHandlerInstance();
        for (Long layoutId : layoutIds) {
            Row layoutRow = dobj.getRow(LAYOUT_TABLE, new Criteria(Column.getColumn(LAYOUT_TABLE, "LAYOUT_ID"), layoutId, QueryConstants.EQUAL));
            EntityBeanObject layout = layoutHandler.rowToJSON(dobj, layoutRow);
            // The reference back to the template is dropped, because the layout is already nested
            // inside its template.
            layout.remove(templateField.getName());
            List<Row> sectionRows = new ArrayList<>();
            for (Iterator<?> it = dobj.getRows(SECTION_TABLE, new Criteria(Column.getColumn(SECTION_TABLE, "LAYOUT_ID"), layoutId, QueryConstants.EQUAL)); it.hasNext();) {
                sectionRows.add((Row) it.next());
            }
            // SECTION_INDEX is the 1-based position that addLayoutRows writes. It becomes
            // position.row, and col is always 1. FIELDATTRIBUTES holds a JSON array as text and is
            // parsed back here.
            sectionRows.sort(Comparator.comparing(r -> ((Number) r.get("SECTION_INDEX")).intValue()));
            JSONArray sections = new JSONArray();
            for (Row s : sectionRows) {
                JSONObject section = new JSONObject();
                section.put("name", s.get("NAME"));
                section.put("column_count", s.get("COLUMN_COUNT"));
                section.put("collapsed_state", s.get("COLLAPSED_STATE"));
                section.put("position", new JSONObject().put("row", s.get("SECTION_INDEX")).put("col", 1));
                section.put("fields", new JSONArray((String) s.get("FIELDATTRIBUTES")));
                sections.put(section);
            }
            layout.put("sections", sections);
            layouts.put(layout);
        }
        return layouts;
    }

    /** Rows of the layouts given in the template bean: each layout, its mapping to the template and the module, its sections. */
    private void addLayoutRows(DataObject dobj, Object templateId, EntityBeanObject bean) throws Exception
    {
        // Nothing is added when there is no layout entity or the bean has no "layouts" array.
        JSONArray layouts = getLayoutEntity() == null ? null : bean.optJSONArray("layouts");
        if (layouts == null) {
            return;
        }
        Entity layoutEntity = getLayoutEntity();
        Field templateField = getLayoutTemplateField();
        // The module id is looked up once and shared by the EntityLayoutMapping row of every
        // layout.
        Long moduleId = CustomModuleUtil.getEntityID(getEntityNameForTemplate());
        for (int i = 0; i < layouts.length(); i++) {
            JSONObject layout = layouts.getJSONObject(i);
            // The LAYOUT_ID value of this new row is copied into the mapping, module and section
            // rows before any of them is added, so all of them point at the same layout.
            Row layoutRow = new Row(LAYOUT_TABLE);
            Row mapRow = new Row(templateField.getTableName());
            mapRow.set(templateField.getColumnName(), templateId);
            mapRow.set("LAYOUT_ID", layoutRow.get("LAYOUT_ID"));
            for (Field f : layoutEntity.getFields()) {
                // Columnless fields, the identifier, the template reference and fields the input
                // omits are all skipped. A field stored in LAYOUT_TABLE is set on the layout row,
                // and any other field is set on the mapping row. Each value goes through
                // FieldTypes.valueOf first.
                if (f.getColumnName() == null || f.isIdentifier() || f == templateField || !layout.has(f.getName())) {
                    continue;
                }
                Row target = LAYOUT_TABLE.equals(f.getTableName()) ? layoutRow : mapRow;
                target.set(f.getColumnName(), FieldTypes.valueOf(f, layout.get(f.getName())));
            }
            dobj.addRow(layoutRow);
            dobj.addRow(mapRow);
            Row moduleRow = new Row("EntityLayoutMapping");
            moduleRow.set("ENTITY_ID", moduleId);
            moduleRow.set("LAYOUT_ID", layoutRow.get("LAYOUT_ID"));
            dobj.addRow(moduleRow);
            JSONArray sections = layout.optJSONArray("sections");
            // The index comes from the position in the input array, so the first section is stored
            // as 1 whatever position the input gives. column_count goes through toString, so both
            // 2 and "2" are accepted. Missing fields are stored as "[]" so that getLayouts can
            // parse them.
            for (int s = 0; sections != null && s < sections.length(); s++) {
                JSONObject section = sections.getJSONObject(s);
                Row sectionRow = new Row(SECTION_TABLE);
                sectionRow.set("LAYOUT_ID", layoutRow.get("LAYOUT_ID"));
                sectionRow.set("SECTION_INDEX", s + 1);
                sectionRow.set("NAME", section.opt("name") == null ? null : section.get("name").toString());
                sectionRow.set("COLUMN_COUNT", section.has("column_count") ? Integer.valueOf(section.get("column_count").toString()) : null);
                sectionRow.set("COLLAPSED_STATE", section.optString("collapsed_state", null));
                sectionRow.set("FIELDATTRIBUTES", section.optJSONArray("fields") == null ? "[]" : section.getJSONArray("fields").toString());
                dobj.addRow(sectionRow);
            }
        }
    }

    private void deleteLayouts(Long templateId) throws Exception
    {
        // The layout ids are collected before the mapping rows are deleted, because after that
        // delete the ids could no longer be found. Sections, module mappings and layout rows are
        // then deleted by those ids.
        Field templateField = getLayoutTemplateField();
        String mapTable = templateField.getTableName();
        Criteria ofTemplate = new Criteria(Column.getColumn(mapTable, templateField.getColumnName()), templateId, QueryConstants.EQUAL);
        List<Object> ids = new ArrayList<>();
        for (Iterator<?> it = DataAccess.get(mapTable, ofTemplate).getRows(mapTable); it.hasNext();) {
            ids.add(((Row) it.next()).get("LAYOUT_ID"));
        }
        DataAccess.delete(ofTemplate);
        if (!ids.isEmpty()) {
            Object[] layoutIds = ids.toArray();
            DataAccess.delete(new Criteria(Column.getColumn(SECTION_TABLE, "LAYOUT_ID"), layoutIds, QueryConstants.IN));
            DataAccess.delete(new Criteria(Column.getColumn("EntityLayoutMapping", "LAYOUT_ID"), layoutIds, QueryConstants.IN));
            DataAccess.delete(new Criteria(Column.getColumn(LAYOUT_TABLE, "LAYOUT_ID"), layoutIds, QueryConstants.IN));
        }
    }

    /**
     * The default values of the template: each stored value of a field of the templated entity, as
     * the entity shows it (a reference as the referred record's partial data).
     */
    protected EntityBeanObject getDefaultValues(Long templateId) throws Exception
    {
        // Each stored FIELD_ID is turned into a name through the module's map. Rows whose id has
        // no name, whose field is unknown to the entity, or whose field is a collection are
        // skipped. The remaining values are converted to their type and then to the form the
        // entity answers.
        Entity templated = Entity.getByName(getEntityNameForTemplate());
        EntityBeanObject defaults = EntityBeanObject.getNewBeanObject(templated);
        BidiMap<Long, String> fieldNames = CustomModuleUtil.getFieldIdNameMap(CustomModuleUtil.getEntityID(templated.getName()));
        DataObject values = DataAccess.get("TemplateFieldValues", new Criteria(Column.getColumn("TemplateFieldValues", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
        for (Iterator<?> it = values.getRows("TemplateFieldValues"); it.hasNext();) {
            Row row = (Row) it.next();
            Field f = templated.getFieldByName(fieldNames.get(row.getLong("FIELD_ID")));
            if (f != null && !f.isCollection()) {
                defaults.put(f.getName(), toJSONValue(f, FieldTypes.valueOf(f, row.get("DEFAULT_VALUE"))));
            }
        }
        return defaults;
    }

    /** One TemplateFieldValues row for each default value given for a field of the module. */
    private void addDefaultValueRows(DataObject dobj, Object templateId, EntityBeanObject bean) throws Exception
    {
        // The defaults object sits under the templated entity's name. When it is missing, no rows
        // are added.
        Entity templated = Entity.getByName(getEntityNameForTemplate());
        JSONObject defaults = bean.optJSONObject(templated.getName());
        if (defaults == null) {
            return;
        }
        BidiMap<Long, String> fieldNames = CustomModuleUtil.getFieldIdNameMap(CustomModuleUtil.getEntityID(templated.getName()));
        for (String name : defaults.keySet()) {
            Field f = templated.getFieldByName(name);
            // The field id comes from the reverse lookup of the same map. Names unknown to the
            // module, collection fields and values that convert to null are skipped silently,
            // without an error. What is stored is the converted value's toString.
            Long fieldId = fieldNames.getKey(name);
            Object value = f == null || f.isCollection() ? null : FieldTypes.valueOf(f, defaults.get(name));
            if (fieldId == null || value == null) {
                continue;
            }
            Row row = new Row("TemplateFieldValues");
            row.set("TEMPLATE_ID", templateId);
            row.set("FIELD_ID", fieldId);
            row.set("DEFAULT_VALUE", value.toString());
            dobj.addRow(row);
        }
    }

    /** The input of the n-th copy of a template: the source's fields, the copy input over them, and a numbered name. */
    protected TemplateBean constructInputForCopyTemplate(TemplateBean sourceTemplateBean, JSONObject copyInput, int copyNumber) throws Exception
    {
        // Every key of the source except "id" is copied, so the copy is added as a new template.
        // The copy input's keys then override the copied values.
        TemplateBean copy = new TemplateBean();
        copy.setEntityOrRelationName(entity.getName());
        for (String k : sourceTemplateBean.keySet()) {
            if (!"id".equals(k)) {
                copy.put(k, sourceTemplateBean.get(k));
            }
        }
        if (copyInput != null) {
            for (String k : copyInput.keySet()) {
                copy.put(k, copyInput.get(k));
            }
        }
        // The name gets a suffix only when the copy input didn't give a name. For example, copy 1
        // of "Std" becomes "Std - copy" and copy 3 becomes "Std - copy 3".
        if (copy.has("name") && (copyInput == null || !copyInput.has("name"))) {
            copy.put("name", copy.optString("name") + " - copy" + (copyNumber > 1 ? " " + copyNumber : ""));
        }
        return copy;
    }

    /**
     * Does nothing here, so subclasses can override it.
     */
    protected void copyTemplatePostHandling(JSONObject currentTemplate, TemplateBean sourceTemplate, TemplateBean addedTemplate, APIRequest req) throws Exception
    {
    }
}
