/*
 * Post-processes workflow_action records for API output, branching on the action type name. Field
 * update actions get their field_update rows fetched when the caller asks for them. Each row then
 * gets a display name and a readable display value. Task actions get missing names filled into the
 * task's referenced objects. Afterwards the sections of other action types are stripped. Display
 * values come from reference lookups through entity handlers, UDF allowed-value lists, date and
 * time formatting for the logged-in user, or localized boolean labels. Beans of any other entity
 * pass through unchanged.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.I18NUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.WorkflowSDPODAPIUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.utils.WorkflowActionUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActionEntityTransformer extends EntityTransformer {

    public ActionEntityTransformer(Entity entity) {
        super(entity);
    }

    Logger logger = Logger.getLogger(getClass().getName());

    @Override
    public void putRefObjectForListView(EntityBeanObject entityJSON, Field field, Entity refEntity, Field fieldInRefEntity, Object refId, ListInfo listInfo) throws Exception {
        super.putRefObjectForListView(entityJSON, field, refEntity, fieldInRefEntity, refId, listInfo);

    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        // The entity is resolved from the bean's own name, so only workflow_action beans are
        // changed.
        Entity entity = Entity.getByName(entityJSON.getEntityOrRelationName());
        if (entity != null && entity.getName().equals("workflow_action")) {
            String actionType = entityJSON.getJSONObject("type").getString("name");
            if ("FieldUpdate".equalsIgnoreCase(actionType)) {
                transformFieldUpdateAction(entityJSON, listInfo, additionalInfo, navInfo);
            } else if (entityJSON.getJSONObject("type").getString("name").equalsIgnoreCase("Task")) {
                Field task = EntityFields.getFieldByName(entity, "task");
                EntityBeanObject taskBean = entityJSON.getEntityBeanObject(task);
                Entity wftask = Entity.getByName("wftask");
                getRefEntityValueFilled(taskBean, wftask);
            }
            // Runs for every action type after the type-specific work, so only the section
            // matching actionType survives.
            removeOtherActionTypeFields(actionType, entityJSON);
        }
    }

    /**
     * Rows come from the bean itself, or from a GET on wffieldupdate when the list request names
     * field_update. Each row's name is a dotted path into the action's module entity, and its
     * first segment picks the module field. That field's kind (UDF holder, group holder,
     * standalone CRUD or plain) decides which field type and reference entity drive the display
     * value. Rows whose UDF no longer exists, or whose array value resolves to nothing, are
     * removed.
     */
    private void transformFieldUpdateAction(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        Entity detailsEntity = Entity.getByName("wffieldupdate");
        Field displayValueField = EntityFields.getFieldByName(detailsEntity, "display_value");
        Field displayNameField = EntityFields.getFieldByName(detailsEntity, "display_name");
        Field fields = EntityFields.getFieldByName(entity, "field_update");
        // The fetch runs only when the caller listed field_update among the required fields;
        // otherwise any rows already on the bean are used.
        if (listInfo != null && listInfo.getRequiredFields() != null && listInfo.getRequiredFields().contains("field_update")) {
            Long actionId = entityJSON.getId();
            JSONObject listinfo = new JSONObject();
            // Requests one page of at most 100 rows, sorted by id and filtered to this action's
            // id. Rows beyond the first 100 are not requested.
            listinfo.put("start_index", 1);
            listinfo.put("row_count", 100);
            listinfo.put("sort_field", "id");
            JSONObject search = RuleParser.getCriteriaObject("action.id", actionId, 0);
            listinfo.put("search_criteria", search);
            JSONArray fieldsRequired = new JSONArray(new String[]{"id", "name", "value"});
            listinfo.put("fields_required", fieldsRequired);
            APIResult apiResult = WorkflowSDPODAPIUtil.getAPIResultFormJSON(null, EntityOperation.GET, detailsEntity.getName(), null, null, listinfo);
            // If the GET does not succeed, the bean keeps whatever field_update value it already
            // had.
            if (apiResult.er.getFinalStatus() == MessageType.SUCCESS) {
                JSONObject resp = apiResult.getResultJSON(EntityOperation.GET);
                entityJSON.put(fields, resp.getJSONArray(detailsEntity.getPluralName()));
            }
        }

        String moduleName = entityJSON.getJSONObject("module").getString("name");

        Entity moduleEntity = Entity.getByName(moduleName);

        JSONArray fieldsArr = entityJSON.optJSONArray(fields);
        if (fieldsArr != null && fieldsArr.length() > 0) {
            for (int i = 0; i < fieldsArr.length(); i++) {
                EntityBeanObject field = (EntityBeanObject) fieldsArr.getJSONObject(i);
                // A name such as "x.y" gives fieldName "x"; a name without dots gives a single
                // segment.
                String[] fnames = field.optString("name").split("\\.");

                String fieldName = fnames[0];
                Field entityField = EntityFields.getFieldByName(moduleEntity, fieldName);
                Entity refEntity = entityField.getRefEntity();
                FieldType fieldType = entityField.getFieldType();
                String value = field.getString("value");
                String displayVal = null;

                if (entityField.isUDFFieldHolder()) {
                    // UDF rows need a second segment, which is the UDF key looked up on the holder
                    // field.
                    String udfKey = field.optString("name").split("\\.")[1];
                    DynamicField dynamicField = (DynamicField) UDFValueHandler.getDynamicField(entityField, udfKey);
                    if (dynamicField == null) {
                        // Unknown UDFs drop their row. i is decremented so the row that shifts
                        // into index i is not skipped.
                        fieldsArr.remove(i);
                        i--;
                        continue;
                    }
                    JSONArray udfAllowedValues = null;
                    // Release UDFs take their allowed values from WorkflowSDPODAPIUtil by field
                    // name and module; other modules read them from the dynamic field.
                    if (moduleName.equals("release")) {
                        udfAllowedValues = WorkflowSDPODAPIUtil.getAllowedValuesForUDF(dynamicField.getName(), moduleName);
                    } else {
                        udfAllowedValues = dynamicField.getAllowedValues();
                    }

                    field.put(displayNameField, dynamicField.getDisplayValue());

                    // Pick-list UDFs are finished here. Multi-select values are first filtered to
                    // allowed entries, then the display text is looked up, and the generic type
                    // handling below is skipped. UDFs without allowed values fall through using
                    // the dynamic field's own type.
                    if (udfAllowedValues != null && udfAllowedValues.length() > 0) {
                        value = this.getValidatedValues(dynamicField, value, udfAllowedValues);
                        field.put("value", value);
                        displayVal = this.getUDFLookupValue(dynamicField, value, udfAllowedValues);
                        field.put(displayValueField, displayVal);
                        continue;
                    } else {
                        fieldType = dynamicField.getFieldType();
                    }

                } else if (entityField.isGroupHolder()) {
                    // For group holders, the last path segment, looked up again on the module
                    // entity, is the real field.
                    fieldName = fnames[fnames.length - 1];
                    entityField = EntityFields.getFieldByName(moduleEntity, fieldName);
                    refEntity = entityField.getRefEntity();
                    fieldType = entityField.getFieldType();
                } else if (entityField.isStandaloneCRUD()) {
                    // Standalone CRUD fields keep the module field and its reference entity, but
                    // take the type of the last segment's field inside that referenced entity.
                    fieldType = EntityFields.getFieldByName(refEntity, fnames[fnames.length - 1]).getFieldType();
                }

                if (fieldType != null) {
                    boolean isArrayVal = false;
                    if (fieldType == FieldType.REFERED_FIELD) {

                        if (refEntity != null) {
                            // A value starting with "[" is a bracketed id list such as "[3,5]".
                            // Each id is resolved, and ids that do not resolve are dropped.
                            if (value.startsWith("[")) {
                                isArrayVal = true;
                                JSONObject obj = getArrayLookupValues(refEntity.getName(), value);
                                displayVal = obj.optString("display_value");
                                value = obj.optString("value");
                                // If no id resolved, the rebuilt value is "[]". Its inner text is
                                // empty, so the row is removed and i is stepped back.
                                if ("".equals(value.substring(1, value.length() - 1))) {
                                    fieldsArr.remove(i);
                                    i--;
                                    continue;
                                }
                            } else {
                                displayVal = this.getLookupValue(refEntity.getName(), value);
                            }
                        }

                    } else if (fieldType == FieldType.DATE) {
                        // DATE and DATETIME values must parse as longs and are formatted for the
                        // logged-in user. A non-numeric value throws out of the transform.
                        displayVal = ServiceDeskUtil.getDateAsString(APIContext.getLoggedInUserId(), Long.valueOf(Long.parseLong(value.toString())), "-");
                    } else if (fieldType == FieldType.DATETIME) {
                        displayVal = ServiceDeskUtil.getTimeAsString(APIContext.getLoggedInUserId(), Long.valueOf(Long.parseLong(value.toString())), "-");
                    } else if (fieldType == FieldType.BOOLEAN) {
                        // Any value other than exactly "true" shows the localized false label.
                        displayVal = SDResourceBundle.getI18nMsg("true".equals(value) ? "sdp.common.true" : "sdp.common.false");
                    } else if (fieldType == FieldType.HTML) {
                        displayVal = value.trim();
                    } else {
                        displayVal = value;
                    }
                    field.put(displayValueField, displayVal);
                    // Array values are stored without brackets, so "[3,5]" becomes "3,5". The
                    // display value holds the comma-joined names.
                    if (isArrayVal) {
                        field.put("value", value.substring(1, value.length() - 1));
                    }
                }
                if (!entityField.isUDFFieldHolder()) {
                    field.put(displayNameField, getI18NFieldName(moduleEntity, entityField));
                }
            }
        }
    }

    /**
     * Change-module fields use the field's own display value, or its name when that is null. Other
     * modules go through I18NUtil by module and field name.
     */
    private String getI18NFieldName(Entity moduleEntity, Field entityField) {
        if ("change".equals(moduleEntity.getName())) {
            return entityField.getDisplayValue() == null ? entityField.getName() : entityField.getDisplayValue();
        }
        return I18NUtil.getI18NFieldName(moduleEntity.getName(), entityField.getName());
    }

    /**
     * Fills missing "name" values in the bean's referenced objects from a full copy of the record,
     * fetched by id through an internal API call. A failed or null fetch leaves the bean as it
     * was. Only REFERED_FIELD fields present on the bean are visited. A name is copied only when
     * the short reference lacks one and the full record has one. An error on one field is logged
     * and the remaining fields are still processed.
     */
    private void getRefEntityValueFilled(EntityBeanObject entityBean, Entity refEntity) {
        JSONObject fullEntityJSON = null;
        try {
            fullEntityJSON = WorkflowActionUtil.doInternalAPICall(refEntity, entityBean.getId());
        } catch (Exception e1) {
            logger.log(Level.SEVERE, "Exception in fetching full bean object for entity in ActionEntityTransformer", e1.getMessage());
        }
        if (fullEntityJSON == null) {
            return;
        }
        List<Field> referedFields = EntityFields.getFieldsByType(refEntity, FieldType.REFERED_FIELD);
        if (referedFields != null && referedFields.size() > 0) {
            Iterator<Field> refEntityFieldsIter = referedFields.iterator();
            while (refEntityFieldsIter.hasNext()) {
                Field referedField = refEntityFieldsIter.next();
                if (entityBean.has(referedField.getName())) {
                    try {
                        EntityBeanObject refBean = Entity.getByName(referedField.getRefEntityName()).getBeanObject((JSONObject) entityBean.get(referedField.getName()));
                        if (!refBean.has("name")) {
                            EntityBeanObject fullRefBean = Entity.getByName(referedField.getRefEntityName()).getBeanObject((JSONObject) fullEntityJSON.get(referedField.getName()));
                            if (fullRefBean.has("name")) {
                                refBean.put("name", fullRefBean.get("name"));
                                entityBean.put(referedField, refBean);
                            }
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while filling name for reffered fields Ids", e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Each of the seven type sections is removed unless its type name equals actionType, ignoring
     * case. An unrecognized type therefore keeps none of them.
     */
    private void removeOtherActionTypeFields(String actionType, EntityBeanObject entityJSON) {
        if (!actionType.equalsIgnoreCase("fieldupdate")) {
            entityJSON.remove("field_update");
        }
        if (!actionType.equalsIgnoreCase("notification")) {
            entityJSON.remove("notification");
        }
        if (!actionType.equalsIgnoreCase("task")) {
            entityJSON.remove("task");
        }
        if (!actionType.equalsIgnoreCase("CustomFunction")) {
            entityJSON.remove("custom_function");
        }
        if (!actionType.equalsIgnoreCase("abort")) {
            entityJSON.remove("abort");
        }
        if (!actionType.equalsIgnoreCase("invokeurl")) {
            entityJSON.remove("invokeurl");
        }
        if (!actionType.equalsIgnoreCase("webhook")) {
            entityJSON.remove("webhook");
        }
    }

    /**
     * Resolves a reference id to a display name, or returns null. The value is first parsed as
     * comma-separated longs, so non-numeric input ends in the catch and yields null. The id is
     * then loaded through the entity's handler. Missing or inactive records yield null.
     */
    private String getLookupValue(String refEntity, String value) {
        Entity entity = Entity.getByName(refEntity);
        Field inactiveField = APIFrameworkUtil.getInactiveField(entity);
        try {
            StringTokenizer tokens = new StringTokenizer(value, ",");
            Long entityIds[] = new Long[tokens.countTokens()];
            int i = 0;
            while (tokens.hasMoreTokens()) {
                entityIds[i] = Long.parseLong(tokens.nextToken().trim());
                i++;
            }
            JSONObject obj;
            // udf_field references return the raw value, but only after the numeric parse above
            // has succeeded.
            if (entity.getName().equals("udf_field")) {
                return value;
            }
            // Site id "0" becomes the localized no-site label instead of being looked up.
            if (entity.getName().equals("site") && value.equals("0")) {
                obj = new JSONObject().put("id", value).put("name", SDResourceBundle.getI18nMsg("common.site.nosite"));
            } else {
                DefaultEntityHandler handler = (DefaultEntityHandler) EntityLocator.getEntityHandler(entity);
                // Subcategory and item load the full record, because its category or subcategory
                // object is read below; other entities use partial data.
                if (!"subcategory".equals(refEntity) && !"item".equals(refEntity)) {
                    obj = handler.getPartialData(Long.valueOf(value));
                } else {
                    obj = handler.get(Long.valueOf(value));
                }
            }

            if (obj == null || (inactiveField != null && obj.optBoolean(inactiveField.getName()))) {
                return null;
            }

            if (obj.has("name")) {
                String name = obj.getString("name");
                // Names are qualified by their parents, joined by a space, char 171 and a space. A
                // group gets its site's name when a site is set, a subcategory gets its category,
                // and an item gets its subcategory and then that subcategory's category.
                if ("group".equals(refEntity)) {
                    if (!obj.isNull("site")) {
                        DefaultEntityHandler siteHandler = (DefaultEntityHandler) EntityLocator.getEntityHandler(Entity.getByName("site"));
                        JSONObject siteObj = siteHandler.getPartialData(Long.valueOf(obj.optJSONObject("site").optLong("id")));
                        name = name + " " + (char) 171 + " " + siteObj.optString("name");
                    }                    
                } else if ("subcategory".equals(refEntity)) {
                    name= name + " " + (char) 171 + " " + obj.optJSONObject("category").optString("name");
                } else if("item".equals(refEntity)){         
                    JSONObject subcategory= obj.optJSONObject("subcategory");
                    EntityBeanObject subcategoryBean =SDPAPIUtil.getEntityBeanObject("subcategory",subcategory.getLong("id"));                  
                    name = name + " " + (char) 171 + " " + subcategoryBean.optString("name")+" "+(char) 171+" "+subcategoryBean.getJSONObject("category").getString("name");                    
                }                
                return name;
            } else if (obj.has("display_name")) {
                return obj.getString("display_name");
            }
            return null;
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Failure in resolving display value for Field Update action", ex);
        }
        return null;
    }

    /**
     * Multi-select UDFs format the whole value through FieldType.MULTI_SELECT. Other UDFs match
     * the value against the allowed entries by id and show that entry's name, or null when no id
     * matches.
     */
    private String getUDFLookupValue(Field field, String value, JSONArray allowedValues) throws Exception {
        if (FieldType.MULTI_SELECT.equals(field.getFieldType()) && value != null) {
            return String.valueOf(FieldType.MULTI_SELECT.getTextFormattedValueForHistoryOrMail(value, field));
        }
        for (int i = 0; i < allowedValues.length(); i++) {
            JSONObject allowedValue = allowedValues.getJSONObject(i);
            if (value.equals(allowedValue.getString("id"))) {
                return allowedValue.getString("name");
            }
        }
        return null;
    }

    /**
     * For multi-select UDFs, the value is parsed as a JSON array, and only entries equal to some
     * allowed entry's "value" are kept, in their original order. For example, ["a","x"] with
     * allowed values a and b gives ["a"]. Other types and null inputs return the value unchanged.
     */
    private String getValidatedValues(Field field, String value, JSONArray allowedValues) throws Exception {
        if (FieldType.MULTI_SELECT.equals(field.getFieldType()) && value != null && allowedValues != null) {
            Set<String> pickSet = new HashSet<>();
            for (int i = 0; i < allowedValues.length(); i++) {
                pickSet.add(allowedValues.getJSONObject(i).getString("value"));
            }
            JSONArray valArr = new JSONArray(value.toString());
            JSONArray validatedArray = new JSONArray();
            for (int i = 0; i < valArr.length(); i++) {
                String pickVal = valArr.getString(i);
                if (pickSet.contains(pickVal)) {
                    validatedArray.put(pickVal);
                }
            }
            return validatedArray.toString();
        } else {
            return value;
        }
    }

    /**
     * Resolves each id inside a bracketed list with getLookupValue and builds "value" and
     * "display_value" in step. Ids whose name comes back null or empty are left out of both. For
     * example, if 3 resolves to "A" and 5 to nothing, "[3,5]" gives value "[3]" and display_value
     * "A".
     */
    private JSONObject getArrayLookupValues(String refEntityName, String value) {
        String values = value.substring(1, value.length() - 1);
        String[] valuesToDisp = values.split(",");
        StringBuilder sb = new StringBuilder();
        StringBuilder valueSB = new StringBuilder();
        valueSB.append("[");
        int valueCnt = 0;
        for (int k = 0; k < valuesToDisp.length; k++) {
            String val = getLookupValue(refEntityName, valuesToDisp[k]);
            if (val != null && !"".equals(val)) {
                // A comma goes only before the second and later kept entries, so skipped ids leave
                // no empty slots.
                if (valueCnt != 0) {
                    sb.append(",");
                    valueSB.append(",");
                }
                sb.append(val);
                valueSB.append(valuesToDisp[k]);
                valueCnt++;
            }
        }
        valueSB.append("]");
        value = valueSB.toString();
        value.isEmpty();
        JSONObject obj = new JSONObject();
        obj.put("value", value);
        obj.put("display_value", sb.toString());
        return obj;
    }
}
