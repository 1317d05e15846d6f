/*
 * Reads and writes request templates, their field layouts and their rules through DataAccess and
 * DBUtilities. Most lookups go by TEMPLATEID and a few by TEMPLATENAME. Field lists are built in
 * steps. getDefaultFields and getUDFFields build the full pool of FieldDetails,
 * getTemplateFieldDetails filters and orders that pool by the template's Form_Customizer rows, and
 * getWorkOrderFieldDetails adds pick-list options and a request's values on top. Rules are stored
 * in RULEDATA and reach a template only through RuleTemplatesMap rows: mapRule writes those rows
 * and getRuleIds reads them. No state is held beyond the logger and the shared instance.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.calvodex.mdh.MDHSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request templates: the templates (RequestTemplate_List), their fields as the form customizer
 * lays them out (Form_Customizer), additional fields (ColumnAliases), the queries that read a
 * template or a request with its fields, and the field-and-form rules of templates (RULEDATA,
 * RuleTemplatesMap). Service templates extend it.
 */
public class WOTemplateUtil {

    /**
     * Used only for FINE-level notes from the methods whose whole work is logging.
     */
    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

    private static WOTemplateUtil woTemplateUtil = null;

    /**
     * Protected so that subclasses can be built. getInstance, however, always creates a plain
     * WOTemplateUtil, never a subclass.
     */
    protected WOTemplateUtil() {
    }

    /**
     * Synchronized lazy creation, so concurrent first calls share one instance.
     */
    public static synchronized WOTemplateUtil getInstance() throws Exception {
        if (woTemplateUtil == null) {
            woTemplateUtil = new WOTemplateUtil();
        }
        return woTemplateUtil;
    }

    /**
     * Shared builder for equality criteria; it is protected static so that subclasses build their
     * criteria the same way.
     */
    protected static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    // ---- templates ---------------------------------------------------------------------------

    public DataObject getRequestTemplateListDO() throws Exception {
        // Passes no criteria, so every RequestTemplate_List row is loaded, deleted and catalog
        // templates included; getTemplatesHash filters them.
        return DataAccess.get("RequestTemplate_List", null);
    }

    /** The template with the given name, or null. */
    public Long getTemplateId(String templateName) throws Exception {
        // The false last argument is the case-sensitivity flag, the same one
        // checkIncidentUDFNameMatches sets from !ignoreCase, so the name matches regardless of
        // case.
        return DBUtilities.getInstance().getResultObject("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), templateName, QueryConstants.EQUAL, false), "TEMPLATEID");
    }

    public String getTemplateName(Long templateId) throws Exception {
        // Null when no template has the id; getTemplateFieldsJSON relies on this to return an
        // empty object.
        return DBUtilities.getInstance().getResultObject("RequestTemplate_List", eq("RequestTemplate_List", "TEMPLATEID", templateId), "TEMPLATENAME");
    }

    public JSONObject getTemplateNameAsJSON(Long templateId) throws Exception {
        // For an unknown id the name is null, and org.json then leaves the name key out.
        return new JSONObject().put("id", templateId).put("name", getTemplateName(templateId));
    }

    /** The default incident template ("Default Request"), else the first template. */
    public Long getDefaultTemplateID() throws Exception {
        // Goes through getTemplateId, so the name matches regardless of case.
        Long id = getTemplateId("Default Request");
        if (id == null) {
            // Fallback: the lowest TEMPLATEID among incident (non-catalog) templates, sorted
            // ascending. Deleted or disabled templates are not filtered out at this step.
            SelectQuery query = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
            query.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
            query.setCriteria(eq("RequestTemplate_List", "IS_CATALOG_TEMPLATE", Boolean.FALSE));
            query.addSortColumn(new SortColumn(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), true));
            DataObject templates = DataAccess.get(query);
            // If there is no incident template at all, the result is null rather than an
            // exception.
            id = templates.isEmpty() ? null : (Long) templates.getFirstValue("RequestTemplate_List", "TEMPLATEID");
        }
        return id;
    }

    private Row templateRow(Long templateId) throws Exception {
        // Shared by the lookups below. It returns null when no row has the id, and each caller
        // turns that into its own default.
        return DBUtilities.getInstance().getTheFirstRow("RequestTemplate_List", eq("RequestTemplate_List", "TEMPLATEID", templateId));
    }

    public boolean isRequestTemplateIdExists(Long templateId) throws Exception {
        return templateRow(templateId) != null;
    }

    public boolean isCatalogTemplate(Object templateId) throws Exception {
        // Accepts any id whose toString is digits, such as 12L or "12". Null means not a catalog
        // template, and a non-numeric string throws NumberFormatException from Long.valueOf.
        Row row = templateId == null ? null : templateRow(Long.valueOf(templateId.toString()));
        // Boolean.TRUE.equals treats a null column as false.
        return row != null && Boolean.TRUE.equals(row.get("IS_CATALOG_TEMPLATE"));
    }

    /** The service category of a service template, or null. */
    public Long getParentService(Object templateId) throws Exception {
        Row row = templateId == null ? null : templateRow(Long.valueOf(templateId.toString()));
        // Null both for an unknown template and for a template without a parent service.
        return row == null ? null : (Long) row.get("PARENT_SERVICE");
    }

    public boolean isTemplateDeleted(Long templateId) throws Exception {
        Row row = templateRow(templateId);
        // A missing row counts as deleted, so an unknown id is treated like a removed template.
        return row == null || Boolean.TRUE.equals(row.get("ISDELETED"));
    }

    /** Whether the template is switched off (STATUS false). */
    public boolean isTemplateDisabled(Long templateId) throws Exception {
        Row row = templateRow(templateId);
        // Only an explicit false counts as disabled; a null STATUS or a missing row counts as
        // enabled.
        return row != null && Boolean.FALSE.equals(row.get("STATUS"));
    }

    /** The template the request was raised with. */
    public Long getTemplateForWorkOrder(String workOrderId) throws Exception {
        // workOrderId must be numeric, because Long.valueOf throws NumberFormatException
        // otherwise.
        return DBUtilities.getInstance().getResultObject("WorkOrder", eq("WorkOrder", "WORKORDERID", Long.valueOf(workOrderId)), "TEMPLATEID");
    }

    /** Template id to name of the templates in use (all, or only incident templates). */
    public Hashtable<Long, String> getTemplatesHash(Object helpdeskId, boolean includeCatalog) throws Exception {
        // A Hashtable has no iteration order, so lists built from it, such as
        // getAllTemplatesOfModule's, come out in no fixed order.
        Hashtable<Long, String> templates = new Hashtable<Long, String>();
        Iterator rows = getRequestTemplateListDO().getRows("RequestTemplate_List");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // Deleted templates are always skipped, and catalog templates are skipped only when
            // includeCatalog is false. A null ISDELETED or IS_CATALOG_TEMPLATE counts as false.
            if (!Boolean.TRUE.equals(row.get("ISDELETED")) && (includeCatalog || !Boolean.TRUE.equals(row.get("IS_CATALOG_TEMPLATE")))) {
                templates.put((Long) row.get("TEMPLATEID"), (String) row.get("TEMPLATENAME"));
            }
        }
        return templates;
    }

    /** Templates of the module other than the given one: [{id, name}]. */
    public JSONArray getAllTemplatesOfModule(String module, String exceptTemplateId) throws Exception {
        JSONArray templates = new JSONArray();
        // "SERVICE" in any case selects catalog templates; any other module, null included,
        // selects incident templates.
        boolean catalog = "SERVICE".equalsIgnoreCase(module);
        for (Map.Entry<Long, String> e : getTemplatesHash(null, true).entrySet()) {
            // The exception is compared as a string, so exceptTemplateId "12" excludes key 12L.
            // Each catalog and disabled test reads the template row again, which costs one query
            // per check.
            if (String.valueOf(e.getKey()).equals(exceptTemplateId) || catalog != isCatalogTemplate(e.getKey())) {
                continue;
            }
            // Disabled templates are left out here and are exactly what
            // getInactiveTemplatesOfModule returns, so the two lists never overlap for one module.
            if (!isTemplateDisabled(e.getKey())) {
                templates.put(new JSONObject().put("id", e.getKey()).put("name", e.getValue()));
            }
        }
        return templates;
    }

    /** Switched-off templates of the module: [{id, name}]. */
    public JSONArray getInactiveTemplatesOfModule(String module) throws Exception {
        JSONArray templates = new JSONArray();
        boolean catalog = "SERVICE".equalsIgnoreCase(module);
        for (Map.Entry<Long, String> e : getTemplatesHash(null, true).entrySet()) {
            // Same module test as getAllTemplatesOfModule, but it keeps only templates whose
            // STATUS is false, and no template is excepted.
            if (catalog == isCatalogTemplate(e.getKey()) && isTemplateDisabled(e.getKey())) {
                templates.put(new JSONObject().put("id", e.getKey()).put("name", e.getValue()));
            }
        }
        return templates;
    }

    /** Unmaps the support group from every template. */
    public void deleteFromTemplateGroupMapping(String queueName) throws Exception {
        // Removes every TemplateToGroupMapping row with that queue name, whatever the template.
        DataAccess.delete(eq("TemplateToGroupMapping", "QUEUENAME", queueName));
    }

    /** The form customizer rows (field layout) of the template. */
    public DataObject getCustomizerDataForTemplate(String templateName) throws Exception {
        // The form name is the template name with "WorkOrder_" in front, for example
        // "WorkOrder_Default Request". A null name gives "WorkOrder_null".
        return DataAccess.get("Form_Customizer", eq("Form_Customizer", "FORM_NAME", "WorkOrder_" + templateName));
    }

    /** Whether the template offers the Run Script menu (a TemplateActions row). */
    public Boolean isRunScriptEnabled(Long templateId) throws Exception {
        return isTemplateActionEnabled(templateId, "Run Script");
    }

    /** Whether the template offers the Software Install menu (a TemplateActions row). */
    public Boolean isSwInstallEnabled(Long templateId) throws Exception {
        return isTemplateActionEnabled(templateId, "Software Install");
    }

    private Boolean isTemplateActionEnabled(Long templateId, String actionName) throws Exception {
        // The presence of a row is the whole test; no column of that row is read.
        return !DataAccess.get("TemplateActions", eq("TemplateActions", "TEMPLATEID", templateId).and(eq("TemplateActions", "ACTIONNAME", actionName))).isEmpty();
    }

    // ---- queries -----------------------------------------------------------------------------

    /** A query for the template (by id or name) with its fields' layout. */
    public SelectQuery getRequestTemplateSQL(Object nameOrId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
        sql.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
        // LEFT JOIN, so a template with no RequestTemplate_Fields rows is still returned with only
        // its list row.
        sql.addJoin(new Join("RequestTemplate_List", "RequestTemplate_Fields", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, Join.LEFT_JOIN));
        sql.addSelectColumn(Column.getColumn("RequestTemplate_Fields", "*"));
        // A Number or an all-digit string is taken as an id, such as 12 or "12". Anything else is
        // matched by name, and that includes null.
        if (nameOrId instanceof Number || (nameOrId != null && nameOrId.toString().matches("\\d+"))) {
            sql.setCriteria(eq("RequestTemplate_List", "TEMPLATEID", Long.valueOf(nameOrId.toString())));
        } else {
            // Matches the name regardless of case, as getTemplateId does.
            sql.setCriteria(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), nameOrId, QueryConstants.EQUAL, false));
        }
        return sql;
    }

    /** A query for the request with its states and its additional fields. */
    protected SelectQuery getWorkOrderSQL(String workOrderId) throws Exception {
        // The additional-field table name comes from MDHSettings, so callers do not need to know
        // it.
        return getWorkOrderSQL(workOrderId, MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
    }

    protected SelectQuery getWorkOrderSQL(String workOrderId, String udfTable) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        // INNER JOIN, so a request without a WorkOrderStates row yields no rows at all. The
        // additional-field table is LEFT JOINed, so a request with no values there is still
        // returned.
        sql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        sql.addJoin(new Join("WorkOrder", udfTable, new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
        sql.addSelectColumn(Column.getColumn(udfTable, "*"));
        // workOrderId must be numeric, because Long.valueOf throws NumberFormatException
        // otherwise.
        sql.setCriteria(eq("WorkOrder", "WORKORDERID", Long.valueOf(workOrderId)));
        return sql;
    }

    /** Leaves the removed fields out of the criteria of the list (nothing to add here). */
    protected Criteria addUDFQuerytoFetchList(ArrayList removedFields, SelectQuery workOrderSql, Criteria criteria) throws Exception {
        return criteria;
    }

    // ---- fields ------------------------------------------------------------------------------

    /** The default fields of a request, as FieldDetails with their labels and types (a reference is a pick list). */
    public ArrayList getDefaultFields() throws Exception {
        String pick = "Pick List", line = "Single Line", text = "Multi Line";
        // Each entry holds the column name, the resource key of its label and the field type; the
        // array order sets the positions.
        String[][] fields = {
            {"REQUESTTYPEID", "sdp.requests.common.requesttype", pick}, {"STATUSID", "sdp.requests.common.status", pick},
            {"MODEID", "sdp.requests.common.mode", pick}, {"LEVELID", "sdp.requests.common.level", pick},
            {"PRIORITYID", "sdp.requests.common.priority", pick}, {"TECHNICIANID", "sdp.requests.common.technician", pick},
            {"GROUPID", "sdp.requests.common.queue", pick}, {"CATEGORYID", "sdp.requests.common.category", pick},
            {"SUBCATEGORYID", "sdp.common.subcategory", pick}, {"ITEMID", "sdp.common.item", pick},
            {"TITLE", "sdp.requests.common.title", line}, {"SITEID", "sdp.requests.common.site", pick},
            {"DESCRIPTION", "sdp.requests.common.desc", text}, {"REQUESTERDETAILS", "sdp.requests.viewrequest.requesterdetails", line},
            {"RESOLUTION", "sdp.requests.viewrequest.resolution", text}, {"EMAILCC", "sdp.requests.newrequest.emailcc", line},
            {"IMPACTID", "sdp.problem.impact", pick}, {"URGENCYID", "sdp.itil.common.urgency", pick}};
        // Labels come from the default locale's bundle, not the user's, so the list reads the same
        // for every caller.
        SDResourceBundle bundle = SDResourceBundle.getDefaultLocaleResourceBundle();
        ArrayList list = new ArrayList();
        int position = 1;
        for (String[] field : fields) {
            // The column name serves as both field name and form name; the middle argument is the
            // translated label.
            FieldDetail fd = new FieldDetail(field[0], bundle.getString(field[1]), field[0]);
            fd.setFormName(field[0]);
            fd.setType(field[2]);
            // Positions count from 1 in array order: REQUESTTYPEID is 1, STATUSID is 2, and so on
            // up to URGENCYID at 18.
            fd.setPosition(position++);
            fd.setColspan(1);
            list.add(fd);
        }
        return list;
    }

    /** Field name to FieldDetail of the default fields (and, if asked, the additional ones). */
    public HashMap getDefaultFieldsMap(boolean includeUDF, String mode) throws Exception {
        // A LinkedHashMap keeps the default fields first in getDefaultFields order, then the
        // additional fields. An additional field with a default field's name replaces its value
        // but keeps the first position.
        HashMap map = new LinkedHashMap();
        for (Object fd : getDefaultFields()) {
            map.put(((FieldDetail) fd).getName(), fd);
        }
        if (includeUDF) {
            for (Object fd : getUDFFields()) {
                map.put(((FieldDetail) fd).getName(), fd);
            }
        }
        return map;
    }

    /** The additional fields of requests. */
    public ArrayList getUDFFields() throws Exception {
        return getUDFFields(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
    }

    public ArrayList getUDFFields(String udfTable) throws Exception {
        // Unprefixed, so each field name is the bare column name.
        return getUDFFields(udfTable, Boolean.FALSE);
    }

    /** The additional fields of the table; with prefixed, named "<table>_<column>". */
    public ArrayList getUDFFields(String udfTable, Boolean prefixed) throws Exception {
        ArrayList fields = new ArrayList();
        // Every ColumnAliases row of the table becomes one FieldDetail, in the DataObject's row
        // order.
        Iterator rows = HdServiceDeskUtil.getInstance().getUDFDO(udfTable).getRows("ColumnAliases");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            String column = (String) row.get("COLUMNNAME");
            // With prefixed true, column "C" of table "T" becomes "T_C". The same name is used as
            // the form name, which keeps fields of different tables apart.
            String name = Boolean.TRUE.equals(prefixed) ? udfTable + "_" + column : column;
            FieldDetail fd = new FieldDetail(name, (String) row.get("ALIASNAME"), (String) row.get("FIELD_TYPE"));
            fd.setIsUDF(true);
            fd.setFormName(name);
            fd.setColspan(1);
            // DEFAULT_VALUE, COLUMNALIASESID and IS_PII are copied as stored, nulls included.
            fd.setDefaultValue(row.get("DEFAULT_VALUE"));
            fd.setColumnAliasId((Long) row.get("COLUMNALIASESID"));
            fd.setIsPIIField((Boolean) row.get("IS_PII"));
            ArrayList values = new ArrayList();
            HashMap valueMap = new HashMap();
            // Only the type "Pick List" loads values. Every other type, Radio and MultiSelect
            // included, is given an empty list and an empty map.
            if ("Pick List".equals(row.get("FIELD_TYPE"))) {
                Criteria c = eq("UDF_PickListValues", "TABLENAME", udfTable).and(eq("UDF_PickListValues", "COLUMNNAME", column));
                // Values come from UDF_PickListValues for this table and column, and each value is
                // stored as its own key in the map.
                for (Object value : DBUtilities.getInstance().getResultVector("UDF_PickListValues", c, "VALUE")) {
                    values.add(value);
                    valueMap.put(value, value);
                }
            }
            fd.setAllowedValues(values);
            fd.setListValues(valueMap);
            fields.add(fd);
        }
        return fields;
    }

    /** The additional-field table that holds the column. */
    protected String getUDFTableName(String columnName) throws Exception {
        String table = DBUtilities.getInstance().getResultObject("ColumnAliases", eq("ColumnAliases", "COLUMNNAME", columnName), "TABLENAME");
        // Falls back to the request additional-field table when no ColumnAliases row names the
        // column.
        return table != null ? table : MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields");
    }

    /** Extra fields shown with the template's own (none beyond the template's). */
    protected ArrayList getWOExtraFields(String mode, String userType, Integer startPosition) throws Exception {
        // Returns a new empty list on each call, so callers may add to it.
        return new ArrayList();
    }

    /** Fields set only when a request is created (none beyond the template's). */
    protected ArrayList getCreateOnlyFields(Long templateId, DataObject workOrderDO) {
        // A new empty list on each call.
        return new ArrayList();
    }

    /** Puts the template's default values (Form_Customizer DEFAULT_VALUE) on the fields. */
    public void setTemplateDefaultValues(ArrayList fields, String templateName, DataObject customizerDO) throws Exception {
        // Null criteria reach the full overload.
        setTemplateDefaultValues(fields, templateName, customizerDO, null);
    }

    protected void setTemplateDefaultValues(ArrayList fields, String templateName, DataObject customizerDO, Criteria udfCriteria) throws Exception {
        // Reuses a layout the caller has already loaded, or else loads one by template name. If
        // the Form_Customizer table is absent, nothing changes.
        DataObject layout = customizerDO != null ? customizerDO : getCustomizerDataForTemplate(templateName);
        if (layout == null || !layout.containsTable("Form_Customizer")) {
            return;
        }
        for (Object o : fields) {
            FieldDetail fd = (FieldDetail) o;
            // Matched by exact field name. A field with no layout row, or whose row has a null
            // DEFAULT_VALUE, keeps the default it already had.
            Row row = layout.getRow("Form_Customizer", eq("Form_Customizer", "FIELD_NAME", fd.getName()));
            if (row != null && row.get("DEFAULT_VALUE") != null) {
                fd.setDefaultValue(row.get("DEFAULT_VALUE"));
            }
        }
    }

    /** The template's fields for the user type, in the customizer's order, with their flags. */
    public ArrayList<FieldDetail> getTemplateFieldDetails(Object request, Long templateId, String userType, String from) throws Exception {
        return getTemplateFieldDetails(templateId, userType);
    }

    public ArrayList<FieldDetail> getTemplateFieldDetails(Long templateId, String userType) throws Exception {
        // An unknown id gives a null name, which the string overload treats as a null template
        // name.
        return getTemplateFieldDetails(getTemplateName(templateId), userType);
    }

    public ArrayList<FieldDetail> getTemplateFieldDetails(String templateIdOrName, String userType) throws Exception {
        // An all-digit argument is first resolved to a template name, so "12" becomes the name of
        // template 12.
        String templateName = templateIdOrName != null && templateIdOrName.matches("\\d+") ? getTemplateName(Long.valueOf(templateIdOrName)) : templateIdOrName;
        // Any other user type, null included, uses the technician layout.
        boolean requester = "requester".equalsIgnoreCase(userType);
        // The pool holds every known field, default fields first. An additional field of the same
        // name replaces the default one.
        Map<String, FieldDetail> all = new LinkedHashMap<String, FieldDetail>();
        for (Object fd : getDefaultFields()) {
            all.put(((FieldDetail) fd).getName(), (FieldDetail) fd);
        }
        for (Object fd : getUDFFields()) {
            all.put(((FieldDetail) fd).getName(), (FieldDetail) fd);
        }
        DataObject layout = getCustomizerDataForTemplate(templateName);
        ArrayList<FieldDetail> result = new ArrayList<FieldDetail>();
        // A template without layout rows gets every field of the pool, in pool order and
        // unchanged.
        if (layout.isEmpty()) {
            result.addAll(all.values());
            return result;
        }
        Iterator rows = layout.getRows("Form_Customizer");
        List<Object[]> ordered = new ArrayList<Object[]>();
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // Requesters and technicians have separate positions, read from INDEX_REQ and
            // INDEX_TECH.
            Object index = row.get(requester ? "INDEX_REQ" : "INDEX_TECH");
            // && binds tighter than ||, so a row is dropped when its index is null or negative
            // (such as -1), or, for requesters only, when VIEWABLE is explicitly false. A
            // non-numeric index throws NumberFormatException.
            if (index == null || Integer.parseInt(index.toString()) < 0 || Boolean.FALSE.equals(row.get("VIEWABLE")) && requester) {
                continue;
            }
            String fieldName = (String) row.get("FIELD_NAME");
            // Layout names may differ in case or lack the ID suffix, so "status" is tried as
            // "status", then "STATUS", then "STATUSID". FIELD_NAME must not be null here, or
            // toUpperCase throws.
            FieldDetail fd = all.containsKey(fieldName) ? all.get(fieldName) : all.containsKey(fieldName.toUpperCase()) ? all.get(fieldName.toUpperCase()) : all.get(fieldName.toUpperCase() + "ID");
            // Layout rows that name no known field are skipped without notice.
            if (fd == null) {
                continue;
            }
            // Flags are set on a clone, so two layout rows that resolve to the same field give two
            // independent entries.
            fd = (FieldDetail) fd.clone();
            fd.setMandatory(Boolean.TRUE.equals(row.get("MANDATORY")));
            fd.setPosition(Long.parseLong(index.toString()));
            if (row.get("DEFAULT_VALUE") != null) {
                fd.setDefaultValue(row.get("DEFAULT_VALUE"));
            }
            ordered.add(new Object[]{Integer.parseInt(index.toString()), fd});
        }
        // Sorted by the numeric index, so indexes 3, 1, 2 come out as 1, 2, 3. List.sort is
        // stable, so equal indexes keep the order of the layout rows.
        ordered.sort((a, b) -> Integer.compare((Integer) a[0], (Integer) b[0]));
        for (Object[] entry : ordered) {
            result.add((FieldDetail) entry[1]);
        }
        return result;
    }

    /** The names of the template's fields (lower case) for technicians. */
    public Set getTemplateFieldSet(String templateName) throws Exception {
        return getTemplateFieldSet(templateName, "technician");
    }

    public Set getTemplateFieldSet(String templateName, String userType) throws Exception {
        Set names = new HashSet();
        for (FieldDetail fd : getTemplateFieldDetails(templateName, userType)) {
            names.add(fd.getName().toLowerCase());
            // A name ending in ID is also added without the suffix, so STATUSID adds both
            // "statusid" and "status" and callers can test either form.
            if (fd.getName().endsWith("ID")) {
                names.add(fd.getName().substring(0, fd.getName().length() - 2).toLowerCase());
            }
        }
        return names;
    }

    /** The request's fields as the template lays them out, with the request's values. */
    public ArrayList getWorkOrderFieldDetails(HttpServletRequest request, Object templateId, String userType, String workOrderId, String mode, DataObject workOrderDO) throws Exception {
        return getWorkOrderFieldDetails(request, templateId, userType, workOrderId, mode, workOrderDO, true);
    }

    public ArrayList getWorkOrderFieldDetails(HttpServletRequest request, Object templateId, String userType, String workOrderId, String mode, DataObject workOrderDO, boolean withValues) throws Exception {
        // The id is passed as a string so that the digit check in getTemplateFieldDetails resolves
        // it to a name. A null id gives the form name "WorkOrder_null".
        ArrayList<FieldDetail> fields = getTemplateFieldDetails(templateId == null ? null : templateId.toString(), userType);
        // the options of the pick lists that a definition table holds
        WorkOrderUtil definitions = WorkOrderUtil.getInstance();
        for (FieldDetail fd : fields) {
            // Only these six default fields take their options from WorkOrderUtil definitions. For
            // any other field, options stays null and nothing changes.
            Map options = "STATUSID".equals(fd.getName()) ? definitions.statusDefinition() : "PRIORITYID".equals(fd.getName()) ? definitions.priorityDefinition()
                    : "MODEID".equals(fd.getName()) ? definitions.modeDefinition() : "LEVELID".equals(fd.getName()) ? definitions.levelDefinition()
                    : "GROUPID".equals(fd.getName()) ? definitions.groupDefinition() : "CATEGORYID".equals(fd.getName()) ? definitions.categoryDefinition() : null;
            // Allowed values that are already set, such as the list every additional field gets in
            // getUDFFields, are kept.
            if (options != null && fd.getAllowedValues() == null) {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(options));
            }
        }
        // With withValues false, or when no request is loaded, the layout and options are returned
        // without values.
        if (!withValues || workOrderDO == null) {
            return fields;
        }
        for (FieldDetail fd : fields) {
            // Every table of the request's DataObject is searched, reading only the row getRow
            // returns for each. A later table with the same column overwrites an earlier value.
            for (String table : workOrderDO.getTableNames()) {
                Row row = workOrderDO.getRow(table);
                // hasValue guards against tables that lack the column, and null values are
                // skipped, so a null never replaces a value already found.
                if (row != null && row.hasValue(fd.getName()) && row.get(fd.getName()) != null) {
                    // Values are stored as strings, so a Long 3 becomes "3".
                    fd.setValue(String.valueOf(row.get(fd.getName())));
                }
            }
        }
        return fields;
    }

    /** The template's fields for the operation: {field name: {mandatory, position, default_value}}. */
    /**
     * The template's fields for the user type, keyed by API field name, each with "is_mandatory"
     * and any "default_value". Requesters get the fields of the requester layout (when viewing,
     * also those they may view). When viewing, the request's read-only fields, which no layout
     * holds, are part of every template.
     */
    public JSONObject getTemplateFieldsJSON(Long templateId, String mode, String userType) throws Exception {
        JSONObject fields = new JSONObject();
        // An unknown or null id yields an empty object, not an error.
        String templateName = templateId == null ? null : getTemplateName(templateId);
        if (templateName == null) {
            return fields;
        }
        boolean view = "view".equalsIgnoreCase(mode);
        boolean requester = "requester".equalsIgnoreCase(userType);
        Iterator rows = getCustomizerDataForTemplate(templateName).getRows("Form_Customizer");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Object indexReq = row.get("INDEX_REQ");
            // A row belongs to the requester layout unless INDEX_REQ is null or exactly "-1".
            // Other negative values still count here, unlike in getTemplateFieldDetails.
            boolean inRequesterLayout = indexReq != null && !"-1".equals(indexReq.toString());
            // Requesters skip rows outside their layout, except rows marked VIEWABLE true when
            // viewing. Technicians get every row.
            if (requester && !inRequesterLayout && !(view && Boolean.TRUE.equals(row.get("VIEWABLE")))) {
                continue;
            }
            // For technicians, mandatory holds as stored. For requesters it holds only when the
            // row is in their layout, so a field a requester may only view is never mandatory.
            JSONObject field = new JSONObject().put("is_mandatory", Boolean.TRUE.equals(row.get("MANDATORY")) && (!requester || inRequesterLayout));
            if (row.get("DEFAULT_VALUE") != null) {
                field.put("default_value", row.get("DEFAULT_VALUE"));
            }
            String name = (String) row.get("FIELD_NAME");
            // Additional fields are named "udf_<type>_<id>", and the id after the last underscore
            // is looked up, so "udf_sline_301" reads ColumnAliases row 301. A non-numeric tail
            // throws NumberFormatException.
            if (name != null && name.startsWith("udf_")) {
                // an additional field shows its type (single_line, pick_list, multi_select...) and its label
                Row udf = com.calvodex.servicedesk.utils.RequestTemplateCacheUtil.getInstance().getAllUDFDOFromCache().getRow("ColumnAliases",
                        eq("ColumnAliases", "COLUMNALIASESID", Long.valueOf(name.substring(name.lastIndexOf('_') + 1))));
                if (udf != null && udf.get("FIELD_TYPE") != null) {
                    // A space goes between a lower-case and an upper-case letter, then the text is
                    // lower-cased with spaces turned to underscores: "MultiSelect" becomes
                    // "multi_select" and "Single Line" becomes "single_line".
                    field.put("display_type", ((String) udf.get("FIELD_TYPE")).replaceAll("(?<=[a-z])(?=[A-Z])", " ").toLowerCase().replace(' ', '_'));
                    field.put("label", udf.get("ALIASNAME"));
                }
            }
            // Layout names that have an API counterpart are renamed, so "title" becomes "subject".
            // All other names are used as they stand, so additional fields stay "udf_...".
            fields.put(FORM_TO_API_FIELD.containsKey(name) ? FORM_TO_API_FIELD.get(name) : name, field);
        }
        // every template's form holds the request's template (which a mail command may name)
        fields.put("template", new JSONObject().put("is_mandatory", false));
        if (view) {
            // removeAll leaves only the keys listed for view and absent from the null-mode list.
            // Each is then put with is_mandatory false, replacing any entry of the same key built
            // above.
            List viewOnly = com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil.getAllKeysForTemplateFields("view");
            viewOnly.removeAll(com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil.getAllKeysForTemplateFields(null));
            for (Object name : viewOnly) {
                fields.put((String) name, new JSONObject().put("is_mandatory", false));
            }
        }
        return fields;
    }

    /** Form customizer field names that differ from the API's. */
    private static final Map<String, String> FORM_TO_API_FIELD = new HashMap<String, String>();
    static {
        // Keys are form customizer FIELD_NAMEs and values are API names; a name absent from this
        // map is used unchanged.
        FORM_TO_API_FIELD.put("title", "subject");
        FORM_TO_API_FIELD.put("requesttype", "request_type");
        FORM_TO_API_FIELD.put("impactdetails", "impact_details");
        FORM_TO_API_FIELD.put("service", "service_category");
        FORM_TO_API_FIELD.put("emailcc", "email_ids_to_notify");
        FORM_TO_API_FIELD.put("requester_name", "requester");
    }

    public JSONObject getTemplateFieldsJSON(Long templateId, Long helpdeskId, String userType) throws Exception {
        // Always uses the "add" mode, so requesters never get view-only fields from this overload.
        return getTemplateFieldsJSON(templateId, "add", userType);
    }

    public JSONObject getTemplateFieldsJSON(Long templateId, Long helpdeskId, String mode, String userType) throws Exception {
        return getTemplateFieldsJSON(templateId, mode, userType);
    }

    /** The API name of an additional field ("udf_<type>_<id>": udf_sline_301 for a Single Line field of id 301, as the notification and PM task code names them). */
    public String getDynamicFieldName(String fieldType, Long columnAliasId) {
        // A null type counts as empty and contributes no kind, so null with id 301 gives
        // "udf_301".
        String type = fieldType == null ? "" : fieldType;
        // Prefixes are tested in order. "Radio" shares pick_ with pick lists and "CheckBox" shares
        // multiselect_, so "Numeric" with id 7 gives "udf_long_7". An unlisted type yields "udf_"
        // followed by the id.
        String kind = type.startsWith("Single Line") ? "sline_" : type.startsWith("Multi Line") ? "mline_" : type.startsWith("Pick List") || type.startsWith("Radio") ? "pick_"
                : type.startsWith("MultiSelect") || type.startsWith("CheckBox") ? "multiselect_" : type.startsWith("Numeric") ? "long_" : type.startsWith("Date/Time") ? "date_"
                : type.startsWith("Decimal") ? "decimal_" : "";
        return "udf_" + kind + columnAliasId;
    }

    public String getDynamicFieldNameFromColumnAliasName(String aliasName) throws Exception {
        // Found by label; null when no additional field has that label.
        Row row = DBUtilities.getInstance().getTheFirstRow("ColumnAliases", eq("ColumnAliases", "ALIASNAME", aliasName));
        return row == null ? null : getDynamicFieldName((String) row.get("FIELD_TYPE"), (Long) row.get("COLUMNALIASESID"));
    }

    /** Column name to API name of the additional fields. */
    public HashMap getDynamicFieldNameMap() throws Exception {
        HashMap names = new HashMap();
        // Keys are bare column names, so when two rows share a column name, the later row's API
        // name is kept.
        Iterator rows = HdServiceDeskUtil.getInstance().getUDFDO(null).getRows("ColumnAliases");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            names.put(row.get("COLUMNNAME"), getDynamicFieldName((String) row.get("FIELD_TYPE"), (Long) row.get("COLUMNALIASESID")));
        }
        return names;
    }

    public Long getColumnAliasId(String tableName, String columnName) throws Exception {
        // Both the table and the column must match.
        return DBUtilities.getInstance().getResultObject("ColumnAliases", eq("ColumnAliases", "TABLENAME", tableName).and(eq("ColumnAliases", "COLUMNNAME", columnName)), "COLUMNALIASESID");
    }

    /** Field name to label of the module's fields. */
    public Map<String, String> getFieldMapForModule(String module) throws Exception {
        // When a name is put again, the label is replaced but the position from the first put is
        // kept.
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (Object fd : getDefaultFields()) {
            map.put(((FieldDetail) fd).getName(), ((FieldDetail) fd).getDisplayName());
        }
        for (Object fd : getUDFFields()) {
            map.put(((FieldDetail) fd).getName(), ((FieldDetail) fd).getDisplayName());
        }
        return map;
    }

    /** Whether an additional field of the same label already exists in the table. */
    public boolean checkIncidentUDFNameMatches(String label, String udfTable, Boolean ignoreCase, Boolean checkAll) throws Exception {
        // The last argument is case sensitivity, so ignoreCase true turns it off, while null or
        // false compares exact case.
        Criteria c = new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), label, QueryConstants.EQUAL, !Boolean.TRUE.equals(ignoreCase));
        // With checkAll true, labels in every table are searched; otherwise only udfTable is
        // searched.
        if (!Boolean.TRUE.equals(checkAll)) {
            c = c.and(eq("ColumnAliases", "TABLENAME", udfTable));
        }
        return DBUtilities.getInstance().getTheFirstRow("ColumnAliases", c) != null;
    }

    /**
     * The fields of the module for the rules screen: {fields: [{name, label}]} and FIELDOBJECT, each
     * field by its id with FIELDID, LABEL and TYPE.
     */
    public JSONObject getFieldJSON(String module, Long templateId, HttpServletRequest request) throws Exception {
        JSONArray fields = new JSONArray();
        JSONObject fieldObject = new JSONObject();
        for (Object o : getDefaultFields()) {
            // FIELDOBJECT is keyed by field name, and an additional field with a default field's
            // name replaces the default entry.
            fieldObject.put(((FieldDetail) o).getName(), fieldJSON((FieldDetail) o));
        }
        for (Object o : getUDFFields()) {
            fieldObject.put(((FieldDetail) o).getName(), fieldJSON((FieldDetail) o));
        }
        // The fields array comes from getFieldMapForModule, so it lists the same names in
        // default-then-additional order.
        for (Map.Entry<String, String> e : getFieldMapForModule(module).entrySet()) {
            fields.put(new JSONObject().put("name", e.getKey()).put("label", e.getValue()));
        }
        return new JSONObject().put("fields", fields).put("template_id", templateId).put("FIELDOBJECT", fieldObject);
    }

    private JSONObject fieldJSON(FieldDetail field) {
        // TYPE is lower-cased, so "Pick List" becomes "pick list"; a null type becomes an empty
        // string.
        return new JSONObject().put("FIELDID", field.getName()).put("LABEL", field.getDisplayName()).put("TYPE", field.getType() == null ? "" : field.getType().toLowerCase());
    }

    public JSONObject getFieldJsonAction(HttpServletRequest request) throws Exception {
        String templateId = request.getParameter("templateId");
        // A missing templateId parameter becomes -1, and a non-numeric one throws
        // NumberFormatException.
        return getFieldJSON(request.getParameter("module"), templateId == null ? -1L : Long.valueOf(templateId), request);
    }

    /** The API key of a resource question ("res_<id>" with the answer type). */
    public String getResourceQuestionKey(String answerType, Long questionId) {
        // Only "checkbox", in any case, gets "_multi", so question 12 gives "res_12_multi" and any
        // other type gives "res_12".
        return "res_" + questionId + ("checkbox".equalsIgnoreCase(answerType) ? "_multi" : "");
    }

    /** Adds the catalog resources to the template's field JSON under "resources". */
    public void addResourceInfo(JSONObject catalogResources, JSONObject templateFields) throws Exception {
        // Nothing happens when either argument is null, and an existing "resources" key is
        // replaced.
        if (catalogResources != null && templateFields != null) {
            templateFields.put("resources", catalogResources);
        }
    }

    public JSONObject getTemplateResourcesJSON(Long templateId) throws Exception {
        // The resources array is always empty.
        return new JSONObject().put("template_id", templateId).put("resources", new JSONArray());
    }

    public JSONObject getResourcesJsonAction(HttpServletRequest request) throws Exception {
        // Throws NumberFormatException when templateId is missing or not numeric.
        return getTemplateResourcesJSON(Long.valueOf(request.getParameter("templateId")));
    }

    /** The template's tasks (WO_Template_Tasks of the template): {tasks: [ids]}. */
    public JSONObject getTemplateTaskJSON(Long templateId) throws Exception {
        // The ids are TEMPLATE_TASKID values, in the order getResultVector returns them.
        return new JSONObject().put("tasks", new JSONArray(DBUtilities.getInstance().getResultVector("WO_Template_Tasks", eq("WO_Template_Tasks", "WO_TEMPLATEID", templateId), "TEMPLATE_TASKID")));
    }

    /** Life cycles of which a transition asks for the field (Transition.DURING_MANDATORY_FIELDS): id to name. */
    public HashMap<Long, String> getLifeCyclesHavingField(String apiName, ArrayList<Long> ruleIds) throws Exception {
        HashMap<Long, String> lifecycles = new HashMap<Long, String>();
        // CONTAINS matches substrings, so it may also return transitions that name a longer field
        // containing apiName.
        Iterator rows = DataAccess.get("Transition", new Criteria(Column.getColumn("Transition", "DURING_MANDATORY_FIELDS"), apiName, QueryConstants.CONTAINS)).getRows("Transition");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Long lifecycleId = (Long) row.get("LIFECYCLEID");
            // Parsing DURING_MANDATORY_FIELDS as a JSON array and testing for an exact element
            // drops those partial matches. The containsKey check fetches each lifecycle name only
            // once.
            if (new JSONArray((String) row.get("DURING_MANDATORY_FIELDS")).toList().contains(apiName) && !lifecycles.containsKey(lifecycleId)) {
                lifecycles.put(lifecycleId, (String) DBUtilities.getInstance().getResultObject("Lifecycle", eq("Lifecycle", "LIFECYCLEID", lifecycleId), "NAME"));
            }
        }
        return lifecycles;
    }

    /**
     * Timer actions (WFAction with WFTimerStage rows) of which a stage's action sets the field:
     * timer action id to name. The rules that use the field are reported by getRulesUsingThisField.
     */
    public HashMap<Long, String> getTimerActionsHavingField(String apiName, ArrayList<Long> ruleIds) throws Exception {
        HashMap<Long, String> timers = new HashMap<Long, String>();
        // Walks from the field to the timer in four steps: field-update actions that set the
        // field, their timer stages, the stages' owning timer actions, then those actions' names.
        // Any empty step returns at once, so no IN list is ever built empty.
        Vector actionIds = DBUtilities.getInstance().getResultVector("WFFieldUpdateAction", eq("WFFieldUpdateAction", "FIELDNAME", apiName), "ACTIONID");
        if (actionIds.isEmpty()) {
            return timers;
        }
        Vector stageIds = DBUtilities.getInstance().getResultVector("WFTimerStage_Action_Map", new Criteria(Column.getColumn("WFTimerStage_Action_Map", "ACTIONID"), actionIds.toArray(), QueryConstants.IN), "STAGE_ID");
        if (stageIds.isEmpty()) {
            return timers;
        }
        // Here ACTIONID is read from WFTimerStage, giving the timer actions whose names are
        // fetched next, not the field-update action ids above.
        Vector timerIds = DBUtilities.getInstance().getResultVector("WFTimerStage", new Criteria(Column.getColumn("WFTimerStage", "STAGE_ID"), stageIds.toArray(), QueryConstants.IN), "ACTIONID");
        if (timerIds.isEmpty()) {
            return timers;
        }
        Iterator rows = DataAccess.get("WFAction", new Criteria(Column.getColumn("WFAction", "ACTIONID"), timerIds.toArray(), QueryConstants.IN)).getRows("WFAction");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            timers.put((Long) row.get("ACTIONID"), (String) row.get("NAME"));
        }
        return timers;
    }

    // ---- field and form rules ----------------------------------------------------------------

    private Criteria templateRules(Long templateId) {
        // Selects all of the template's RuleTemplatesMap rows; it is used both to read and to
        // delete them.
        return eq("RuleTemplatesMap", "TEMPLATEID", templateId);
    }

    /** Rule ids of the template. */
    private List<Long> getRuleIds(Long templateId) throws Exception {
        List<Long> ids = new ArrayList<Long>();
        for (Object id : DBUtilities.getInstance().getResultVector("RuleTemplatesMap", templateRules(templateId), "RULEID")) {
            ids.add((Long) id);
        }
        return ids;
    }

    private DataObject getRules(List<Long> ruleIds) throws Exception {
        // An empty id list becomes {-1} so the IN clause is never empty; it then matches no rule
        // unless one has id -1.
        return DataAccess.get("RULEDATA", new Criteria(Column.getColumn("RULEDATA", "RULEID"), ruleIds.isEmpty() ? new Long[]{-1L} : ruleIds.toArray(), QueryConstants.IN));
    }

    /**
     * The rules by event: {onform_load: [...], onfield_change: [...], onform_submit: [...]}, each rule
     * with RULEID, RULENAME, RULETYPE, USERTYPE, ISENABLED, MODULE, RuleEvent, CRITERIAS, ACTIONS and
     * SCRIPT. Scope global: the module's rules for all templates (RULETYPE other than 1); all: the
     * template's rules and those; otherwise the template's rules.
     */
    public JSONObject getRulesObject(String module, Object templateId, String operation, String scope) throws Exception {
        JSONObject byEvent = new JSONObject();
        HashMap<Long, String> events = new HashMap<Long, String>();
        // Every event type gets an empty array first, so each event key is present even when no
        // rule uses it.
        Iterator eventRows = DataAccess.get("RuleEventTypes", (Criteria) null).getRows("RuleEventTypes");
        while (eventRows.hasNext()) {
            Row row = (Row) eventRows.next();
            events.put((Long) row.get("RULETYPEID"), (String) row.get("RULETYPE"));
            byEvent.put((String) row.get("RULETYPE"), new JSONArray());
        }
        // A null templateId becomes -1, which reads the mappings saveRuleData stores under -1.
        List<Long> ids = getRuleIds(templateId == null ? -1L : Long.valueOf(String.valueOf(templateId)));
        // The same guard against an empty IN list as in getRules.
        Criteria ofTemplate = new Criteria(Column.getColumn("RULEDATA", "RULEID"), ids.isEmpty() ? new Long[]{-1L} : ids.toArray(), QueryConstants.IN);
        // RULETYPE is compared with the string "1", so any rule of the module with another type
        // counts as global.
        Criteria global = eq("RULEDATA", "MODULE", module).and(new Criteria(Column.getColumn("RULEDATA", "RULETYPE"), "1", QueryConstants.NOT_EQUAL));
        // "global" ignores the template, "all" combines both sets with OR, and any other scope,
        // null included, keeps only the template's rules.
        Criteria criteria = "global".equals(scope) ? global : "all".equals(scope) ? ofTemplate.or(global) : ofTemplate;
        Iterator rows = DataAccess.get("RULEDATA", criteria).getRows("RULEDATA");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            String event = events.get((Long) row.get("RULEEVENTID"));
            // Rules whose event id has no RuleEventTypes row are left out.
            if (event == null) {
                continue;
            }
            JSONObject stored = row.get("RULEJSON") == null ? new JSONObject() : new JSONObject((String) row.get("RULEJSON"));
            Object ruleType = row.get("RULETYPE");
            // An all-digit RULETYPE becomes an Integer, so "1" gives 1, and other values pass
            // through as stored. Missing CRITERIAS or ACTIONS in RULEJSON become empty arrays, and
            // a null SCRIPT becomes an empty string.
            byEvent.getJSONArray(event).put(new JSONObject().put("RULEID", row.get("RULEID")).put("RULENAME", row.get("RULENAME"))
                    .put("RULETYPE", ruleType != null && String.valueOf(ruleType).matches("\\d+") ? Integer.valueOf(String.valueOf(ruleType)) : ruleType)
                    .put("USERTYPE", row.get("USERTYPE")).put("ISENABLED", row.get("ISENABLED")).put("MODULE", row.get("MODULE")).put("RuleEvent", event)
                    .put("CRITERIAS", stored.optJSONArray("CRITERIAS") == null ? new JSONArray() : stored.getJSONArray("CRITERIAS"))
                    .put("ACTIONS", stored.optJSONArray("ACTIONS") == null ? new JSONArray() : stored.getJSONArray("ACTIONS"))
                    .put("SCRIPT", row.get("SCRIPT") == null ? "" : row.get("SCRIPT")));
        }
        return byEvent;
    }

    public JSONObject getRuleDetailsJSON(String module, Long templateId) throws Exception {
        return getRulesObject(module, templateId, "get_rules", "template");
    }

    public JSONObject getTemplateRulesAction(HttpServletRequest request) throws Exception {
        // templateId arrives as the raw parameter string, which getRulesObject parses with
        // Long.valueOf.
        return getRulesObject(request.getParameter("module"), request.getParameter("templateId"), "get_rules", "template");
    }

    /** Counts of the template's rules: {total_count, enabled}. */
    public JSONObject getNoOfTemplateRules(Long templateId, String module) throws Exception {
        DataObject rules = getRules(getRuleIds(templateId));
        // The enabled count runs only when rules exist, which keeps its IN list non-empty;
        // getRuleIds is queried a second time for it.
        int enabled = rules.isEmpty() ? 0 : DataAccess.get("RULEDATA", new Criteria(Column.getColumn("RULEDATA", "RULEID"), getRuleIds(templateId).toArray(), QueryConstants.IN).and(eq("RULEDATA", "ISENABLED", Boolean.TRUE))).size("RULEDATA");
        return new JSONObject().put("total_count", rules.size("RULEDATA")).put("enabled", enabled);
    }

    /** Whether another rule of the template has the name. */
    public boolean IsRuleExistWithSameName(long templateId, String module, String ruleName, Long ruleType, String ruleId) throws Exception {
        // Only rules mapped to this template are compared; module and ruleType do not narrow the
        // search.
        Iterator rows = getRules(getRuleIds(templateId)).getRows("RULEDATA");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // Names match regardless of case, and the rule being edited does not clash with
            // itself. A null ruleId compares as "null", so every same-named rule counts.
            if (ruleName.equalsIgnoreCase((String) row.get("RULENAME")) && !String.valueOf(row.get("RULEID")).equals(ruleId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds or changes a rule: its name, type (1: the template's own), user type, event, criteria,
     * actions and script. A new rule of type 1 is mapped to the template, any other to all (-1).
     * Returns its id.
     */
    public Long saveRuleData(JSONObject rule, String templateId, String module, String script, String ruleId) throws Exception {
        DataObject ruleDO;
        Row row;
        // A non-empty ruleId edits the stored rule; otherwise a new RULEDATA row is built.
        if (ruleId != null && !ruleId.isEmpty()) {
            ruleDO = DataAccess.get("RULEDATA", eq("RULEDATA", "RULEID", Long.valueOf(ruleId)));
            row = ruleDO.getFirstRow("RULEDATA");
        } else {
            ruleDO = DataAccess.constructDataObject();
            row = new Row("RULEDATA");
        }
        // Upper-case keys win over their aliases: RULETYPE, then type, then ruletype, then null.
        // The same order holds for the name (default ""), the user type (default "both") and
        // enabled (default true).
        String ruleType = rule.has("RULETYPE") ? String.valueOf(rule.get("RULETYPE")) : rule.optString("type", rule.optString("ruletype", null));
        row.set("RULENAME", rule.optString("RULENAME", rule.optString("name", rule.optString("rulename", ""))));
        row.set("RULETYPE", ruleType);
        row.set("USERTYPE", rule.optString("USERTYPE", rule.optString("user_type", rule.optString("usertype", "both"))));
        row.set("MODULE", module);
        row.set("ISENABLED", rule.has("ISENABLED") ? rule.optBoolean("ISENABLED", true) : rule.optBoolean("enabled", true));
        // The event is stored by id, found by looking up RuleEvent's name in RuleEventTypes.
        row.set("RULEEVENTID", DBUtilities.getInstance().getResultObject("RuleEventTypes", eq("RuleEventTypes", "RULETYPE", rule.optString("RuleEvent", null)), "RULETYPEID"));
        JSONObject stored = new JSONObject();
        // Criteria and actions are re-parsed from toString, so both a JSONArray and its string
        // form are accepted. No other key of the rule goes into RULEJSON.
        stored.put("CRITERIAS", rule.has("CRITERIAS") ? new JSONArray(rule.get("CRITERIAS").toString()) : new JSONArray());
        stored.put("ACTIONS", rule.has("ACTIONS") ? new JSONArray(rule.get("ACTIONS").toString()) : new JSONArray());
        row.set("RULEJSON", stored.toString());
        row.set("SCRIPT", script);
        // An edited rule keeps its existing template mappings; only new rules are mapped below.
        if (ruleId != null && !ruleId.isEmpty()) {
            ruleDO.updateRow(row);
            DataAccess.update(ruleDO);
            return Long.valueOf(ruleId);
        }
        ruleDO.addRow(row);
        DataAccess.add(ruleDO);
        // The new id is read from the row after DataAccess.add has run.
        Long newId = (Long) row.get("RULEID");
        // Type "1" ties the rule to templateId, which must then be numeric. Any other type is
        // mapped under -1, which getRulesObject reads for a null template.
        mapRule("1".equals(ruleType) ? Long.valueOf(templateId) : -1L, newId);
        return newId;
    }

    private void mapRule(Long templateId, Long ruleId) throws Exception {
        // Adds exactly one RuleTemplatesMap row without checking whether the pair already exists.
        DataObject mapDO = DataAccess.constructDataObject();
        Row map = new Row("RuleTemplatesMap");
        map.set("TEMPLATEID", templateId);
        map.set("RULEID", ruleId);
        mapDO.addRow(map);
        DataAccess.add(mapDO);
    }

    /** Changes the rule's script. */
    public void updateRuleScript(Long ruleId, String script) throws Exception {
        // Sets only the SCRIPT column of the matching rule.
        DBUtilities.getInstance().updateColumnStatus("RULEDATA", "SCRIPT", script, eq("RULEDATA", "RULEID", ruleId));
    }

    /** Switches the rules on or off. */
    public void changeStatusRulesArray(String[] ruleIds, boolean enable) throws Exception {
        for (String ruleId : ruleIds) {
            // One update per id. A non-numeric id throws NumberFormatException partway through,
            // leaving the earlier rules already changed.
            DBUtilities.getInstance().updateColumnStatus("RULEDATA", "ISENABLED", enable, eq("RULEDATA", "RULEID", Long.valueOf(ruleId)));
        }
    }

    /** Changes the type (event) of the rules; {changed: count}. */
    public JSONObject changeRuleType(String[] templateIds, String module, String[] ruleIds, String ruleType, String templateId) throws Exception {
        for (String ruleId : ruleIds) {
            // Only RULETYPE changes. RuleTemplatesMap rows stay as they are, so a rule switched to
            // another type keeps its old mapping.
            DBUtilities.getInstance().updateColumnStatus("RULEDATA", "RULETYPE", ruleType, eq("RULEDATA", "RULEID", Long.valueOf(ruleId)));
        }
        // changed is the number of ids passed in, not the number of rows found.
        return new JSONObject().put("changed", ruleIds.length);
    }

    /** Maps every rule of one template to another too; returns the mapped rule ids. */
    public JSONArray CopyAllRulesToTemplates(Long fromTemplateId, Long toTemplateId, String module) throws Exception {
        JSONArray copied = new JSONArray();
        for (Long ruleId : getRuleIds(fromTemplateId)) {
            // Every rule of the source template is mapped, including rules the target already has.
            mapRule(toTemplateId, ruleId);
            copied.put(ruleId);
        }
        return copied;
    }

    /** Maps the given rules to each of the templates; returns {template, rules} per template. */
    public JSONArray CopyRulesArrayToTemplates(Long fromTemplateId, String[] templateIds, String module, String ruleEvent, String[] ruleIds) throws Exception {
        JSONArray result = new JSONArray();
        for (String templateId : templateIds) {
            // Rules already mapped to a target are skipped, so repeated copies add no duplicate
            // rows and do not report them.
            List<Long> existing = getRuleIds(Long.valueOf(templateId));
            JSONArray mapped = new JSONArray();
            for (String ruleId : ruleIds) {
                if (!existing.contains(Long.valueOf(ruleId))) {
                    mapRule(Long.valueOf(templateId), Long.valueOf(ruleId));
                    mapped.put(ruleId);
                }
            }
            result.put(new JSONObject().put("template", templateId).put("rules", mapped));
        }
        return result;
    }

    /** Removes the template's rules. */
    public void deleteTemplateRules(String templateId, String module) throws Exception {
        List<Long> ids = getRuleIds(Long.valueOf(templateId));
        // The template's own mappings are removed first, so the check below sees only other
        // templates' mappings.
        DataAccess.delete(templateRules(Long.valueOf(templateId)));
        if (!ids.isEmpty()) {
            // Ids still mapped elsewhere are kept. For example, with rules 5 and 6 where 6 is also
            // mapped to template 9, only rule 5 is left to delete.
            ids.removeAll(DBUtilities.getInstance().getResultVector("RuleTemplatesMap", new Criteria(Column.getColumn("RuleTemplatesMap", "RULEID"), ids.toArray(), QueryConstants.IN), "RULEID"));
        }
        if (!ids.isEmpty()) {
            // Deletion is further limited to rules of the given module.
            DataAccess.delete(new Criteria(Column.getColumn("RULEDATA", "RULEID"), ids.toArray(), QueryConstants.IN).and(eq("RULEDATA", "MODULE", module)));
        }
    }

    /** Fields removed from the template: the rules are kept as they are and the fields only logged. */
    public void deleteRuleDetailsForRemovedField(String templateId, String module, Object removedFields, Boolean forRequester) throws Exception {
        // Only logs at FINE; no rule is changed.
        logger.log(Level.FINE, "Fields {0} removed from template {1}", new Object[]{removedFields, templateId});
    }

    /** Forgets the removed additional fields in every template's layout (Form_Customizer rows of their columns). */
    public void deleteTemplateInfoForRemovedUDFFromAllTemplates(String module, ArrayList<Long> columnAliasIds, ArrayList<String> fieldTypes) throws Exception {
        // Each removed alias id is turned into its column name, and ids with no ColumnAliases row
        // are skipped.
        for (Long aliasId : columnAliasIds) {
            Object column = DBUtilities.getInstance().getResultObject("ColumnAliases", eq("ColumnAliases", "COLUMNALIASESID", aliasId), "COLUMNNAME");
            if (column != null) {
                // Deletes the layout rows with that column name in every form, across all
                // templates.
                DataAccess.delete(eq("Form_Customizer", "FIELD_NAME", column));
            }
        }
    }

    public void deleteRuleDetailsForRemovedUDFFromAllTemplates(String module, Long categoryId, ArrayList fieldIds) throws Exception {
        // A null table reaches the full overload.
        deleteRuleDetailsForRemovedUDFFromAllTemplates(module, categoryId, fieldIds, null);
    }

    public void deleteRuleDetailsForRemovedUDFFromAllTemplates(String module, Object categoryId, ArrayList fieldIds, String udfTable) throws Exception {
        // Only logs at FINE; no rule data is changed.
        logger.log(Level.FINE, "Additional fields {0} of {1} removed", new Object[]{fieldIds, module});
    }

    /** Writes a system log entry for a change to field and form rules. */
    public void populateFieldFormRuleSystemLog(String module, Long templateId, String action, int type, int level, Object oldRule, Object newRule, JSONObject details) throws Exception {
        // The action text carries the template id, as in "Delete (template 12)". The details
        // become their JSON string, or an empty string when null.
        ServiceDeskUtil.getInstance().populateSystemLog("Field and Form Rules", module, action + " (template " + templateId + ")", details == null ? "" : details.toString(), type, level);
    }

    /** The API key of a field-and-form-rule key: the field name lower-cased. */
    public String fafrKeyConversion(String key) {
        // A null key stays null.
        return key == null ? null : key.toLowerCase();
    }

    /** The page scripts of rules are served by the client; nothing to build here. */
    public void constructPSJSfile() {
        logger.log(Level.FINE, "Page script file is built by the client");
    }

    /**
     * Workflow rules (WFRule) that use the field in their criteria or set it in a field update:
     * rule type (custom triggers under "custom_trigger") to rule id to rule name.
     */
    public HashMap<String, HashMap<Long, String>> getRulesUsingThisField(String fieldName) throws Exception {
        HashMap<String, HashMap<Long, String>> usage = new HashMap<String, HashMap<Long, String>>();
        List<Object> ruleIds = new ArrayList<Object>();
        // CONTAINS narrows the rules by substring, and usesField then requires an exact "field"
        // value.
        Iterator rows = DataAccess.get("WFRule", new Criteria(Column.getColumn("WFRule", "CRITERIAJSON"), fieldName, QueryConstants.CONTAINS)).getRows("WFRule");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // A criteria text starting with "[" is parsed as an array and anything else as an
            // object; trim lets leading spaces through, and invalid JSON throws.
            String criteria = ((String) row.get("CRITERIAJSON")).trim();
            if (usesField(criteria.startsWith("[") ? new JSONArray(criteria) : new JSONObject(criteria), fieldName)) {
                ruleIds.add(row.get("RULEID"));
            }
        }
        // Rules that set the field through a field-update action are added by way of
        // WFRule_Action_Map.
        Vector actionIds = DBUtilities.getInstance().getResultVector("WFFieldUpdateAction", eq("WFFieldUpdateAction", "FIELDNAME", fieldName), "ACTIONID");
        if (!actionIds.isEmpty()) {
            ruleIds.addAll(DBUtilities.getInstance().getResultVector("WFRule_Action_Map", new Criteria(Column.getColumn("WFRule_Action_Map", "ACTIONID"), actionIds.toArray(), QueryConstants.IN), "RULEID"));
        }
        if (ruleIds.isEmpty()) {
            return usage;
        }
        // A rule found both ways is still returned once, because IN selects rows, not ids.
        rows = DataAccess.get("WFRule", new Criteria(Column.getColumn("WFRule", "RULEID"), ruleIds.toArray(), QueryConstants.IN)).getRows("WFRule");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // RULE_TYPE "custom_triggers" is reported as "custom_trigger"; every other type keeps
            // its stored name.
            String type = "custom_triggers".equals(row.get("RULE_TYPE")) ? "custom_trigger" : (String) row.get("RULE_TYPE");
            if (!usage.containsKey(type)) {
                usage.put(type, new HashMap<Long, String>());
            }
            usage.get(type).put((Long) row.get("RULEID"), (String) row.get("NAME"));
        }
        return usage;
    }

    /** Whether a criteria JSON (criteria with nested children) names the field. */
    private boolean usesField(Object criteria, String fieldName) {
        // Searches depth-first through every array element and object value, so
        // {"children":[{"field":"priority"}]} matches "priority". Strings and numbers never match
        // on their own.
        if (criteria instanceof JSONArray) {
            for (Object item : (JSONArray) criteria) {
                if (usesField(item, fieldName)) {
                    return true;
                }
            }
        } else if (criteria instanceof JSONObject) {
            JSONObject object = (JSONObject) criteria;
            if (fieldName.equals(object.opt("field"))) {
                return true;
            }
            for (String key : object.keySet()) {
                if (usesField(object.get(key), fieldName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
