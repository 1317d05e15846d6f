/*
 * Replaces the default add, edit and delete with calls to the module-specific
 * AdditionalFieldHandler, which is created by reflection with an AdditionalFieldDetails filled
 * from the input bean. A false result from that handler becomes an SDPAPIException carrying the
 * handler's message key. Every exception is passed to recordFailure instead of being thrown to the
 * caller. A successful add or edit reads the stored field again and answers it. Listing keeps only
 * the IS_UDF ColumnAliases rows, optionally narrowed to one module's table, and every row gets a
 * name and a module.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldDetails;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldHandler;

/**
 * Additional fields of every module (udf_field: their ColumnAliases rows) over the v3 API: listed
 * for the module the input names ({"module": {"name": "task"}}), each with its module; added,
 * changed and deleted through the module's AdditionalFieldHandler, which makes the field's column
 * and asks and tells the module's UDF agent.
 */
public class UDFFieldHandler extends DefaultEntityHandler
{
    public UDFFieldHandler(Entity entity)
    {
        super(entity);
    }

    /** The module a bean or the call's input names ({"name": ..} or the name), or null. */
    private static String getModuleName(Object module)
    {
        // Accepts either {"name": ...} or the bare value. A missing value or JSON null gives null.
        // The result is lowercased, so "Task" and "task" name the same module.
        Object name = module instanceof JSONObject ? ((JSONObject) module).opt("name") : module;
        return name == null || JSONObject.NULL.equals(name) ? null : name.toString().toLowerCase();
    }

    /** The module's additional field handler for the field. */
    private static AdditionalFieldHandler getFieldHandler(String module, AdditionalFieldDetails field) throws Exception
    {
        // A module with no handler class is rejected with error 4001 naming "module". The class
        // must have a public constructor taking (AdditionalFieldDetails, String). Any reflection
        // failure propagates to the caller's recordFailure.
        String handler = AdditionalFieldHandler.getModuleHandler(module);
        if (handler == null) {
            throw new SDPAPIException(4001, "module");
        }
        return (AdditionalFieldHandler) Class.forName(handler).getConstructor(AdditionalFieldDetails.class, String.class).newInstance(field, module);
    }

    /** The stored field's module, read from its table. */
    private String getStoredModule(Long id) throws Exception
    {
        // The field's module is found from its own table name, looked up by id, and not from the
        // input.
        return getModuleName(new AdditionalFieldDetails().getModuleJSON(new AdditionalFieldDetails().getTableName(id)).opt("module"));
    }

    /** A failed change as the API's failure: the message the field handler gave. */
    private static SDPAPIException failure(AdditionalFieldDetails field)
    {
        // When the handler left no message key, the fallback key is used. The error always names
        // "display_name".
        String key = field.getResponseObj() == null ? null : field.getResponseObj().getMessageKey();
        return new SDPAPIException(key == null ? "sdp.admin.udf.unexpected.error" : key, 4001, "display_name");
    }

    @Override
    public void add(APIRequest apiRequest)
    {
        try {
            // A missing input or current bean is rejected with error 4012 naming the entity.
            EntityBeanObject bean = apiRequest.inputData == null ? null : apiRequest.inputData.getCurrentBeanObject();
            if (bean == null) {
                throw new SDPAPIException(4012, entity.getName());
            }
            // A "module" in the bean wins over a top-level "module" in the input.
            Object module = bean.has("module") ? bean.opt("module") : apiRequest.inputData.getInputJSON().opt("module");
            AdditionalFieldDetails field = new AdditionalFieldDetails();
            field.setAliasname(bean.optString("display_name", null));
            field.setFieldtype(field.convertFieldTypeToServerParam(bean.optString("field_type", null)));
            field.setDescription(bean.optString("description", null));
            // A missing or JSON-null default_value is passed as null.
            field.setDefaultValue(bean.isNull("default_value") ? null : bean.opt("default_value"));
            if (!getFieldHandler(getModuleName(module), field).addUDF()) {
                throw failure(field);
            }
            // The id exists only after addUDF succeeds. It is set on the request before the answer
            // is built.
            Long id = field.getColumnAliasesId();
            apiRequest.entityId = id;
            answerField(apiRequest, id);
        } catch (Exception e) {
            recordFailure(apiRequest, e);
        }
    }

    /** Answers the field as it is stored now. */
    private void answerField(APIRequest apiRequest, Long id) throws Exception
    {
        // The field is read again after the change, so the answer shows what the handler stored.
        EntityBeanObject out = get(id);
        transform(out, null, apiRequest);
        apiRequest.er.setData(out);
        apiRequest.er.addMessages(new EntityMessages(id));
    }

    @Override
    public void edit(APIRequest apiRequest)
    {
        try {
            EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
            Long id = apiRequest.entityId;
            EntityBeanObject stored = get(id);
            // Only the display name, description and default value are passed on. A field_type in
            // the input is not read by edit.
            AdditionalFieldDetails field = new AdditionalFieldDetails();
            field.setColumnAliasesId(id);
            field.setAliasname(bean.optString("display_name", null));
            field.setDescription(bean.optString("description", null));
            // When the bean omits default_value, the stored default is passed again and is not
            // sent as null.
            JSONObject given = bean.has("default_value") ? bean : stored;
            field.setDefaultValue(given.isNull("default_value") ? null : given.opt("default_value"));
            // The module comes from the stored field, so the input can't send the update to
            // another module's handler.
            if (!getFieldHandler(getStoredModule(id), field).updateUDF()) {
                throw failure(field);
            }
            answerField(apiRequest, id);
        } catch (Exception e) {
            recordFailure(apiRequest, e);
        }
    }

    @Override
    public APIResult delete(APIRequest apiRequest)
    {
        try {
            Long id = apiRequest.entityId;
            AdditionalFieldDetails field = new AdditionalFieldDetails();
            field.setColumnAliasesId(id);
            // As with edit, the handler is chosen by the module the field is stored under.
            if (!getFieldHandler(getStoredModule(id), field).deleteUDF()) {
                throw failure(field);
            }
            apiRequest.er.addMessages(new EntityMessages(id));
        } catch (Exception e) {
            recordFailure(apiRequest, e);
        }
        // An APIResult is returned even after a failure, carrying whatever recordFailure left.
        return new APIResult(apiRequest.er);
    }

    /** The additional fields, of the module the input names when it names one. */
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
    {
        super.applyScopingRulesForSelectQuery(query, apiRequest);
        // Every listing is limited to IS_UDF rows. This is combined with any criteria already on
        // the query, so the default scoping is kept.
        Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), Boolean.TRUE, 0);
        JSONObject input = apiRequest.inputData == null ? null : apiRequest.inputData.getInputJSON();
        String module = input == null ? null : getModuleName(input.opt("module"));
        if (module != null) {
            // A module without settings is rejected with error 4001 naming "module". Otherwise the
            // rows are narrowed to the table its settings give.
            JSONObject settings = AdditionalFieldHandler.getUdfEntityJson(module);
            if (settings == null) {
                throw new SDPAPIException(4001, "module");
            }
            crit = crit.and(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), settings.getString("table"), 0, false));
        }
        query.setCriteria(andCrit(query.getCriteria(), crit));
    }

    /** The field with its module, and the name the API gives it when none is stored. */
    @Override
    protected EntityBeanObject rowToJSON(DataObject dobj, Row main) throws Exception
    {
        EntityBeanObject bean = super.rowToJSON(dobj, main);
        // A field stored without a name gets one built from its FIELD_TYPE and its id.
        if (bean.isNull("name")) {
            bean.put("name", WOTemplateUtil.getInstance().getDynamicFieldName((String) main.get("FIELD_TYPE"), bean.getId()));
        }
        // The module is derived from the row's TABLENAME. When no module is found, the value is
        // JSON null so the key is still present.
        String module = getModuleName(new AdditionalFieldDetails().getModuleJSON((String) main.get("TABLENAME")).opt("module"));
        bean.put("module", module == null ? JSONObject.NULL : new JSONObject().put("name", module));
        return bean;
    }
}
