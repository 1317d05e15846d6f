/*
 * Extends the default entity handler with problem-specific rules for the v3 API. Authorization
 * runs these checks in turn: a linked convenience operation's own check, the base role check, an
 * attachment-role check, a key check for images, and a site restriction cached for the request.
 * The create and edit paths adjust the built DataObject: they add a description row, handle the
 * queue row and stamp known-error details. The history methods reshape diffs for child tasks,
 * worklogs and notes, and turn stored workflow entries into display JSON. Metainfo, allowed-value
 * criteria, template variables, links and category filters are also adjusted here, and each method
 * leaves every other case to the base handler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.Problem;
import com.calvodex.sdpod.v3api.bean.TemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.sdpod.v3api.utils.problem.ProblemAPIUtil;
import com.calvodex.sdpod.v3api.utils.problem.ProblemConvenienceOperations;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.problem.util.ProblemConstants;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProblemHandler extends DefaultEntityHandler {
    private static Logger logger = Logger.getLogger(ProblemHandler.class.getName());

    public ProblemHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {

        // The id comes from the bean when the bean carries one, and otherwise from the request.
        // When neither has one it stays null, and the site check at the end is skipped.
        Long probID = eob != null && eob.getId() != null ? eob.getId() : apiRequest.entityId;
        boolean isAuthorised = true;
        // A convenience operation reached through links is judged only by its own check and
        // returns at once. None of the checks below run for it, including the site restriction.
        if (info.isFromLinks() && ProblemConvenienceOperations.CONVIENCE_OPERATIONS_MAP.containsKey(info.operationName)) {
            return ProblemConvenienceOperations.CONVIENCE_OPERATIONS_MAP.get(info.operationName).doIsAuthorizedForOperation(apiRequest, definedRoles, eob);
        }
        // Metainfo and allowed_values requests skip the base role check, so isAuthorised stays
        // true for them and only the later checks can refuse them.
        if (!"metainfo".equals(info.operationName) && !"allowed_values".equals(info.operationName)) {   //No I18N
            if (info != null && info.referringField != null && info.referringField.getRefEntity().getName().equals("request_problem_association")) {  //No I18N
                // Clearing checkParent before the base check means a problem reached through
                // request_problem_association is judged without the parent check flag set.
                info.checkParent = false;
            }
            isAuthorised = super.isAuthorized(info, definedRoles, eob, apiRequest);
        }
        if (!isAuthorised) {
            return false;
        }
        // A caller who passed the role check is still refused when the attachment role validation
        // for this request fails.
        if (!ProblemAPIUtil.getInstance().validateUserRoleForAttachments(apiRequest)) {
            return false;
        }
        Field referringField = info.referringField;

        // Falls back to the thread's current user when the request carries none. This id is used
        // by the image checks and in the site cache key.
        Long userId = apiRequest.userId;
        if (userId == null) {
            userId = ServiceDeskUtil.getInstance().getUserId();
        }
        if (referringField != null) {
            String refField = referringField.getName();

            if (refField.equals("images")) { //No I18N
                // The system user may always read images, and skips both the role check and the
                // key check.
                if (userId.equals(ServiceDeskUtil.getInstance().getSystemUser())) {
                    return true;
                }

                // Any other user needs the ViewProblems role to read images.
                if (!ServiceDeskUtil.getInstance().getRolesForUser(userId).contains("ViewProblems")) {
                    return false;
                }

                // The optional key parameter is read as a string array, decrypted and split on
                // commas. Its third element must equal the current user's id, so the key works
                // only for the user it names. A missing or empty key passes this check, and a
                // non-numeric third element makes parseLong throw.
                Map input = apiRequest.inputData.getParams();
                String key = input != null && input.containsKey("key") ? ((String[]) input.get("key"))[0] : null; //No I18N
                if (StringUtils.isNotEmpty(key)) {
                    String paramValue = SDPAPIUtil.decrypt(key);
                    String[] params = paramValue.split(",");
                    Long userIdInParam = Long.parseLong(params[2]);

                    if (!userIdInParam.equals(ServiceDeskUtil.getInstance().getUserId())) {
                        return false;
                    }
                }
            }
        }

        if (probID != null) {
            // Site restriction results are cached in the request's transient values. The key is
            // built from the user and problem ids, e.g. SITECRTI_PROB_5_42 for user 5 and problem
            // 42, so repeated checks within one request look the restriction up only once.
            Boolean toRet = (Boolean) apiRequest.getTransientValue("SITECRTI_PROB_" + userId + "_" + probID);
            if (toRet == null) {
                toRet = ProblemAndChangeUtil.getInstance().checkSiteRestriction("Problem", probID, userId);
                apiRequest.setTransientValue("SITECRTI_PROB_" + userId + "_" + probID, toRet);
            }
            return toRet;
        }

        return true;
    }


    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        try {
            // The current bean is cast to Problem, so this path expects the request's bean to be a
            // problem.
            Problem probBean = (Problem) apiRequest.inputData.getCurrentBeanObject();
            DataObject probDO = super.convertToDO(apiRequest);
            // When the input supplied no description, a ProblemToDescription row with an empty
            // FULL_DESCRIPTION is added under the same PROBLEMID. This way every new problem gets
            // a description row.
            if (!probDO.containsTable("ProblemToDescription")) { //No I18N
                Row probDesc = new Row("ProblemToDescription"); //No I18N
                probDesc.set("PROBLEMID", probDO.getFirstValue("Problem", "PROBLEMID")); //No I18N
                probDesc.set("FULL_DESCRIPTION", ""); //No I18N
                probDO.addRow(probDesc);
            }
            // A queue row built without a QUEUEID is dropped here. The next step may then add a
            // queue row again if a group is set.
            if (probDO.containsTable("ProblemToQueue")) {
                Row rQueue = probDO.getRow("ProblemToQueue");
                if (rQueue.get("QUEUEID") == null) {
                    probDO.deleteRow(rQueue);
                }
            }
            // When a group is set and no queue row remains, a row is added that holds only the
            // problem id and the current time as ASSIGNEDTIME.
            if (probBean.getGroupID() != null && !probDO.containsTable("ProblemToQueue")) { //No I18N
                Row probQue = new Row("ProblemToQueue");
                probQue.set("PROBLEMID", probDO.getFirstValue("Problem", "PROBLEMID")); //No I18N
                probQue.set("ASSIGNEDTIME", System.currentTimeMillis()); //No I18N
                probDO.addRow(probQue);
            }
            // Any known_error_details key in the problem input stamps the resolution with the
            // current time and the requesting user, whatever the key's content. getJSONObject
            // throws if the input has no problem object.
            if (apiRequest.inputData.getInputJSON().getJSONObject("problem").has("known_error_details")) { //No I18N
                probDO.set("ProblemResolution", "KNOWNERROR_ON", System.currentTimeMillis()); //No I18N
                probDO.set("ProblemResolution", "KNOWNERROR_BY", apiRequest.userId); //No I18N
            }
            logger.log(Level.FINE, "PROBLEM do {0}", probDO);
            return probDO;
        } catch (ServiceDeskException e) {
            throw e;
        }
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {

        // A named convenience operation takes over the whole request; otherwise the base handler
        // processes it.
        ProblemConvenienceOperations probConvOp = ProblemConvenienceOperations.getOperation(apiRequest.convenienceOperationName);
        if (probConvOp != null) {
            return probConvOp.doOperation(apiRequest);
        }
        return super.handleOperation(apiRequest);
    }

    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception { 
        // Removes short_description, and any field whose name ends in updated_time or updated_by,
        // from the base diff. Matches are collected first and removed after the loop, because
        // removing them while iterating would throw a concurrent modification error.
        List<FieldDiff> diffs = super.getDiff(olddo, newdo);
        List<FieldDiff> toRemove = new ArrayList();

        for (FieldDiff diff : diffs) {
            String fieldName = diff.getFieldOrColName();
            if (fieldName.equals("short_description") || fieldName.endsWith("updated_time") || fieldName.endsWith("updated_by")) { //No I18N
                toRemove.add(diff);
            }
        }
        diffs.removeAll(toRemove);
        return diffs;

    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        // Scoping is delegated to the problem utility, keyed by the request's user id, in place of
        // the base rules.
        ProblemAPIUtil.getInstance().applyScopingRulesForSelectQuery(query, apiRequest.userId);
    }

    @Override
    protected List<String> getModifiedFieldsRequired(List<String> fieldsRequired) {
        // Copies the base list before adding template, so this method does not mutate the list it
        // got back, and template is always fetched. A null list from the base is returned
        // unchanged.
        List<String> requiredFields = super.getModifiedFieldsRequired(fieldsRequired);
        if(requiredFields != null){
            List<String> modifiedRequiredFields = new ArrayList<>(requiredFields);
            if(!modifiedRequiredFields.contains("template")){
                modifiedRequiredFields.add("template");
            }
            return modifiedRequiredFields;
        }
        return requiredFields;
    }
    
    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {

        // These rules apply only when the request targets the problem entity; other entities go
        // straight to the base criteria.
        String entityField = referringField.getName();
        if (apiRequest.entity != null && apiRequest.entity.getName().equals("problem")) { //No I18N
            if ("site".equals(entityField)) {
                // For a site-restricted user, SiteDefinition is joined to UserSiteMapping and
                // filtered on the requesting user's id, so only that user's mapped sites are
                // allowed.
                if (HdServiceDeskUtil.getInstance().doesUserHaveSiteRestriction()) {
                    joins.add(new Join("SiteDefinition", "UserSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, 1)); //No I18N
                    Criteria criteria = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), apiRequest.userId, 0); //No I18N
                    baseCrit = baseCrit.and(criteria);
                }
                LOGGER.log(Level.FINE, "Problem Site Criteria : {0}", baseCrit);
            }
            // On add, assets that the template already defines and that also appear in the input
            // are ORed into the allowed values. They are accepted even if the base criteria would
            // exclude them.
            if(referringField.getName().equals("associated_asset") && apiRequest.operation == EntityOperation.ADD) {
                // Falls back to the default problem template when the input names none.
                TemplateBean tempBean = ((Problem)apiRequest.inputData.getCurrentBeanObject()).getTemplate();
                if(tempBean == null) {
                    tempBean = TemplateUtil.getDefaultTemplate(Entity.getByName("problem_template"), "problem");
                }
                Problem defProblem = (Problem) tempBean.getEntityBeanObject("problem");
                if(defProblem.getAsset() != null && referEntData != null) {
                    List defAssetIdList = new ArrayList();
                    List defAssetNameList = new ArrayList();
                    List inputAssetIdList = new ArrayList();
                    List inputAssetNameList = new ArrayList();
                    JSONArray inputAsset = (JSONArray) referEntData;
                    
                    // Each input asset is matched by id when it has one, and otherwise by name. An
                    // entry with neither is ignored.
                    for(Object inputAssetObj: inputAsset) {
                        JSONObject asset = (JSONObject) inputAssetObj;
                        if(asset.opt("id") != null) {
                            inputAssetIdList.add(asset.getLong("id"));
                        } else if(asset.opt("name") != null ) {
                            inputAssetNameList.add(asset.getString("name"));
                        }
                    }
                    defProblem.getAsset().forEach(definedAsset -> {
                        defAssetIdList.add(((JSONObject) definedAsset).getLong("id"));
                        defAssetNameList.add(((JSONObject) definedAsset).getString("name"));
                        });                    
                    // retainAll keeps only the template assets that the input also names, e.g.
                    // template ids [3, 7] and input ids [7, 9] leave [7]. Ids and names are
                    // intersected separately and then joined with OR.
                    defAssetIdList.retainAll(inputAssetIdList);
                    defAssetNameList.retainAll(inputAssetNameList);
                    
                    Criteria crit1 = new Criteria(Column.getColumn("Resources", "RESOURCEID"), defAssetIdList.toArray(), 8);
                    Criteria crit2 = new Criteria(Column.getColumn("Resources", "RESOURCENAME"), defAssetNameList.toArray(), 8);
                    Criteria skipCriteria = crit1.or(crit2);
                    // With no base criteria, the skip criteria stands alone.
                    baseCrit = (baseCrit == null) ? skipCriteria : baseCrit.or(skipCriteria);

                }
            }
        }

        return super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
    }
    
    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        List<FieldDiff> historyDiffValues = super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
        // On add only, a known client IP is stored as an IPADDRESS diff row on the first
        // ProblemHistory row. This relies on the base call having put that row into newdo.
        if ("add".equals(operation)) {
            Row historyRow = newdo.getFirstRow("ProblemHistory");
            String clientIP = APIContext.getClientIP();
            if (clientIP != null && clientIP.length() > 0) {
                newdo.addRow(ProblemAPIUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "IPADDRESS", null, clientIP)); //No I18N
            }
        }
        logger.log(Level.FINE, "NEW DO  after IS {0}", newdo);

        return historyDiffValues;
    }

    /**
     * Picks the history name from the diffs. The last diff named rootcause, impact, symptom or
     * DESCRIPTION (case-insensitive) wins, because later matches overwrite earlier ones. When
     * there is no such value, it reads the description field's column from the DataObject, and
     * returns null if that table has no row.
     */
    protected String getNameFieldValueForEntity(Entity entityObject, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
        Field field = EntityFields.getFieldByName(entity, "description"); //NO I18N  
        logger.log(Level.FINE, "DATAOBJECT FOR GETNAME FIELD {0}", dataObject);
        Object value = null;
        Iterator<FieldDiff> iterator = historyDiffValues.iterator();
        while (iterator.hasNext()) {
            FieldDiff fd = iterator.next();
            logger.log(Level.INFO, " feldorcolname {0}", fd.getFieldOrColName());
            if (fd.getFieldOrColName().equalsIgnoreCase("rootcause") || fd.getFieldOrColName().equalsIgnoreCase("impact") || fd.getFieldOrColName().equalsIgnoreCase("symptom") || fd.getFieldOrColName().equalsIgnoreCase("DESCRIPTION")) {
                value = fd.getNewValue();
            }
              
                logger.log(Level.INFO, "values for new value {0} : {1}", new Object[]{fd.getNewValue(), value});
           
        }
        if (value == null) {
            Row newRow = dataObject.getRow(field.getTableName());
            if (newRow != null) {
                return (String) newRow.get(field.getColumnName());
            }
        }
        return value != null ? value.toString() : null;
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject probDO) throws Exception {
        super.updateDOForEdit(apiRequest, probDO);
        // Applies the same queue cleanup as on create but never adds a queue row. A queue row
        // whose QUEUEID is null after the edit is therefore removed rather than saved.
        if (probDO.containsTable("ProblemToQueue")) {
            Row rQueue = probDO.getRow("ProblemToQueue");
            if (rQueue.get("QUEUEID") == null) {
                probDO.deleteRow(rQueue);
            }
        }
        // Unlike create, a null input JSON skips the known-error stamp instead of failing.
        if (apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.getInputJSON().getJSONObject("problem").has("known_error_details")) { //No I18N
            probDO.set("ProblemResolution", "KNOWNERROR_ON", System.currentTimeMillis()); //No I18N
            probDO.set("ProblemResolution", "KNOWNERROR_BY", apiRequest.userId); //No I18N
        }
    }

    @Override
    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
        APIRequest req = APIContext.getAPIRequest();
        // Child history is skipped while the parent request is an add, so children created
        // together with a new problem produce no separate entries.
        if (req instanceof APIRequest.SubApiRequest && ((APIRequest.SubApiRequest) req).getParentRequest().operation.equals(EntityOperation.ADD)) {
            return;
        }
        if (childObj != null) { //ignoring history that is to be added for bulk edit associate...
            super.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
        }
    }

    @Override
    protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {

        if (historyDiffValues == null || (!("problem_task".equals(entityObj.getName()) || "problem_worklog".equals(entityObj.getName())))) { //If not task or worklog, do normal processing
            super.fillHistoryDiffRow(entityObj, historyDiffValues, hisDiff, newDO, oldDO, historyRow);
            return;
        }
        for (FieldDiff fieldDiff : historyDiffValues) { //supporting multiple fields in the history diff row
            Row diffRow = new Row(hisDiff);
            Object oldVal = fieldDiff.getOldValue();
            Object newVal = fieldDiff.getNewValue();
            boolean isSCHARField = false;
            Field field = EntityFields.getFieldByName(entityObj, fieldDiff.getFieldOrColName());
            if (field != null) {
                // Password fields are masked in both values before storage, so history never holds
                // the real values.
                if ("password".equals(field.getType())) {
                    oldVal = "xxxxxxx";
                    newVal = "xxxxxxx";
                } else if (field.getColumnName() != null) {
                    Column column = Column.getColumn(field.getTableName(), field.getColumnName());
                    // Values of SCHAR columns go into the encrypted old and new value columns
                    // instead of the plain ones.
                    if ("SCHAR".equals(column.getDataType())) {
                        isSCHARField = true;
                    }
                }
            }
            // A null value leaves its column unset, so a newly added field records only a new
            // value.
            if (oldVal != null) {
                diffRow.set(isSCHARField ? historyDiffColumns.get("old_encrypted_value") : historyDiffColumns.get("old_value"), oldVal); //No I18N
            }
            if (newVal != null) {
                diffRow.set(isSCHARField ? historyDiffColumns.get("new_encrypted_value") : historyDiffColumns.get("new_value"), newVal); //No I18N
            }
            diffRow.set(historyDiffColumns.get("field"), fieldDiff.getFieldOrColName()); //No I18N
            // Each diff row points at its history row through the shared id column.
            diffRow.set(historyColumns.get("id"), historyRow.get(historyColumns.get("id"))); //NO I18N
            newDO.addRow(diffRow);
        }
    }

    @Override
    public String getColumnNameForHistoryDiff(Field field) {
        String columnName = super.getColumnNameForHistoryDiff(field);
        String entityName = field.getEntity().getName();
        // Any entity whose name contains task maps the column through the task attribute key.
        // Problem worklog fields use the worklog handler's mapping, and keep the base name if that
        // lookup throws.
        if (entityName.contains("task")) {
            columnName = TaskUtil.getInstance().getTaskAttributeToKey(field.getColumnName());
        } else if ("problem_worklog".equals(entityName)) {
            try {
                columnName = ((WorklogHandler) Entity.getByName(entityName).getHandlerInstance()).getColumnNameForHistoryDiff(field);
            } catch (SDPAPIException e) {
                logger.log(Level.SEVERE, "Error while transforming column name for problem worklog history", e);
            }
        }

        // SOLUTIONID columns always use the field name, which overrides both mappings above.
        if ("SOLUTIONID".equals(field.getColumnName())) { //No I18N.
            columnName= field.getName();
        }

        return columnName;
    }

    @Override
    protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
        String entityName = entityObj.getName();
        String operationName = operation;
        // transform operation for worklogs

        if ("problem_worklog".equals(entityName)) {
            // Worklog operations are transformed by the task utility using the entity id map, and
            // then get worklog appended to the result.
            operationName = TaskUtil.getInstance().transformOperationNameForHistory(operation, entityIDMap);
            operationName = operationName + "worklog"; //No I18N
        }
        if ("problem_note".equals(entityName)) {
            // For notes, every occurrence of problem_note in the operation name is replaced by
            // notes.
            operationName = operationName.replaceAll("problem_note", "notes"); //No I18N
        }
        return operationName;
    }

    @Override
    protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity entityObj, EntityBeanObject partialObj, DataObject childDO) throws JSONException, Exception {

        if ("problem_worklog".equals(entityObj.getName())) {  //No i18N.

            partialObj.remove("id"); //remove the id from the partial entity object
            // time_spent is cast to Long, so it must be absent or a Long. It is replaced by a
            // display string before the base builds the diffs.
            Long timeSpentValue = (Long) partialObj.opt("time_spent");
            partialObj.putOpt("time_spent", WorklogUtil.getInstance().getTimeSpentDisplayString(timeSpentValue, entityObj.getFieldByName("time_spent")));//display time spent in hour mins and sec format.. //No I18N
        }
        return super.getHistoryDiffValuesForChildOperation(entityObj, partialObj, childDO);

    }

    @Override
    protected Object getNameForReferEntity(Object value, Field field) throws Exception {

        // For worklog and task references, the id is swapped for the referenced record's name when
        // that data has one. Otherwise the raw value is returned.
        if ("problem_worklog".equals(field.getRefEntityName()) || "problem_task".equals(field.getRefEntityName())) { //No I18N
            JSONObject partialData = SDPAPIUtil.getRefEntityPartialData(field.getRefEntity(), (Long) value);
            if (partialData.has("name")) {
                value = partialData.get("name"); //No I18N
            }
        }
        return value;
    }

    /**
     * Returns an empty object unless the input's for value is problem_custom_trigger.criteria, in
     * which case special criteria conditions are appended. Errors are logged, and whatever was
     * built so far is returned.
     */
    protected JSONObject getCustomAttributesForField(Field f, boolean includeSubFields, APIRequest apiRequest) {
        JSONObject fieldInfo = new JSONObject();

        try {
            if (apiRequest != null) {
                InputData inputData = apiRequest.inputData;
                JSONObject inputJson = inputData.getInputJSON();
                if (inputJson != null) {
                    String forStr = inputJson.optString("for");
                    if ("problem_custom_trigger.criteria".equals(forStr)) { //No I18N
                        ProblemAPIUtil.getInstance().appendSpecialCriteriaConditionsInMeta(f, fieldInfo, forStr);
                    }
                }
                return fieldInfo;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while getting custom attributes for field", e);
        }
        return fieldInfo;
    }

    @Override
    protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {
        // Lists the user sub-fields offered in custom trigger criteria. is_technician is added for
        // every user field except technician itself.
        ArrayList<String> userSubFieldsList = new ArrayList<>();

        userSubFieldsList.add("employee_id");
        userSubFieldsList.add("email_id");
        userSubFieldsList.add("secondary_emailids");
        userSubFieldsList.add("is_vipuser");
        userSubFieldsList.add("jobtitle");
        userSubFieldsList.add("cost_per_hour");
        if (!"technician".equals(f.getName())) {
            userSubFieldsList.add("is_technician");
        }
        // Only problem_custom_trigger.criteria requests widen the child fields. A listed match
        // returns true, and everything else falls through to the base decision.
        if (inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("for")) { //No I18N

            String forParam = inputData.getInputJSON().optString("for"); //No I18N
            if ("problem_custom_trigger.criteria".equals(forParam)) {

                if ("reported_by".equals(f.getName()) || "technician".equals(f.getName())) {

                    if (userSubFieldsList.contains(childfield.getName())) {
                        return true;
                    }
                } else if ("status".equals(f.getName())) { //No I18n
                    if ("in_progress".equals(childfield.getName()) || "stop_timer".equals(childfield.getName())) {
                        return true;
                    }
                } else if ("root_cause".equals(f.getName()) || "impact_details".equals(f.getName()) || "symptoms".equals(f.getName())) { //No i18n
                    if ("description".equals(childfield.getName())) {
                        return true;
                    }
                    if ("updated_by".equals(childfield.getName())) { //No I18N
                        return true;
                    }
                }
                // Every reference field also exposes its name child in this context.
                if (f.getRefEntity() != null) {
                    if ("name".equalsIgnoreCase(childfield.getName())) {
                        return true;
                    }
                }

            }
        }

        return super.includeChildFields(f, childfield, inputData);
    }

    @Override
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        try {
            String fieldName = field.getName();
            // Asset and site fields are hidden when their module or site support is off.
            // Boolean.FALSE unboxes to the primitive false.
            if ("associated_asset".equals(fieldName) && !ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) { //No I18N
                return Boolean.FALSE;
            }
            if ("site".equals(fieldName) && !ServiceDeskUtil.getInstance().isSiteEnabled()) { //No i18N
                return Boolean.FALSE;
            }

            // A field on the exclude list for the request context is hidden before any include
            // rule can add it back.
            String contextParam = inputData.getContextParam();
            if (ProblemConstants.METAINFO_EXCLUDE_LIST.containsKey(contextParam) && ProblemConstants.METAINFO_EXCLUDE_LIST.get(contextParam).contains(fieldName)) {
                return Boolean.FALSE;
            }
            // Outside the template and history_filter contexts, problem reference fields and
            // context-specific includes are forced in without the base filter.
            if (!Arrays.asList("template", "history_filter").contains(contextParam)) { // No I18N
                if (ProblemConstants.PROBLEM_REFER_ENTITY_FIELDS.contains(field.getRefEntityName()) || ProblemConstants.PROBLEM_REFER_ENTITY_FIELDS.contains(fieldName) || (ProblemConstants.METAINFO_INCLUDE_LIST.containsKey(contextParam) && ProblemConstants.METAINFO_INCLUDE_LIST.get(contextParam).contains(fieldName))) {
                    return Boolean.TRUE;
                }
            }

            return super.includeFieldInMetainfo(field, inputData, parentInfo);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while including field in metainfo", e);
        }
        // On any error, the base decision is used as if none of the problem rules applied.
        return super.includeFieldInMetainfo(field, inputData, parentInfo);
    }

    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {

        JSONObject metaObj = super.getMetaInfoFor(apiRequest);
        String forStr = "";
        InputData inputData = apiRequest.inputData;
        JSONObject inputJson = inputData.getInputJSON();

        // Without input JSON, the for value stays empty and the utility does not modify the
        // metainfo.
        if (inputJson != null) {
            forStr = inputJson.optString("for");
            metaObj = ProblemAPIUtil.getInstance().modifyMetaInfoObject(forStr, metaObj);
        }
        
        //associated asset restriction.
        JSONObject metainfoFields = metaObj.getJSONObject("fields");
        
        // Users without the ViewInventoryWS role see associated_asset as not editable.
        // getJSONObject throws if the metainfo has no fields object.
        if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")) {
              if (metainfoFields.has("associated_asset")) {
                  JSONObject data = metainfoFields.getJSONObject("associated_asset");
                  data.put("editable", false);
                  metainfoFields.put("associated_asset", data);
            }
        }
        
        //datetime should display value as actual, by converting default value to JSON object.
        metainfoFields.keySet().forEach((keyStr) -> {
            // A datetime default_value d is wrapped as {"value": d}, so clients read it through a
            // value key.
            JSONObject field = (JSONObject) metainfoFields.get(keyStr);
            if(field.get("type") != null && field.get("type").equals("datetime") && field.has("default_value")) {
                JSONObject valueObj = new JSONObject();
                valueObj.put("value", field.get("default_value"));
                field.put("default_value", valueObj);
            }
        });
        return metaObj;
    }

    @Override
    protected String getValueToReplace(String colName, EntityBeanObject entityObj, boolean encode) throws Exception {
        Problem bean = (Problem) entityObj;
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
        if ("ProductName".equals(colName)) {
            return SDDataManager.getInstance().getProductName();
        } else if ("workaround".equals(colName) || "resolution".equals(colName)) {
            // For workaround or resolution, the bean's id for that column goes into its own slot
            // and the other slot is null. The description is then read under a key built from the
            // column name, e.g. workaround gives Problem Workaround. A missing key yields an empty
            // string.
            boolean isWorkaround = "workaround".equals(colName);
            Long resolutionId = !isWorkaround ? (entityObj.isNull(colName) ? null : entityObj.getLong(colName)) : null;
            Long workaoundId = isWorkaround ? (entityObj.isNull(colName) ? null : entityObj.getLong(colName)) : null;
            HashMap<String, String> solutionTypeToDescriptionMap =  ProblemAPIUtil.getInstance().getDescriptionFromSolutionId(resolutionId, workaoundId, ServiceDeskUtil.getInstance().getSystemUser());
            String solutionKey = "Problem " + colName.substring(0 , 1).toUpperCase() + (colName.substring(1)); //No I18N
            return String.valueOf(solutionTypeToDescriptionMap.containsKey(solutionKey) ? solutionTypeToDescriptionMap.get(solutionKey) : "");
        }
        else if ("siteAddress".equals(colName)) {
            // siteAddress joins the door number, street and landmark with spaces, and a null part
            // appears as the text null. With no site details, the base replacement is used.
            DataObject siteDetailsDO = ServiceDeskUtil.getInstance().getSiteDetails(bean.getSiteID());
            if (siteDetailsDO != null) {
                Row siteAdd = siteDetailsDO.getRow("AaaPostalAddress");
                return siteAdd != null ? (String) siteAdd.get("DOOR_NO") + " " + (String) siteAdd.get("STREET") + " " + (String) siteAdd.get("LANDMARK") : "";
            }
        } else if (colName.startsWith("root_cause") || colName.startsWith("symptoms") || colName.startsWith("impact_details")) { //No i18n
            if (colName.endsWith(".description")) {
                encode = false;
            } else if (colName.endsWith(".updated_on") || colName.endsWith(".updated_by")) { //No i18n
                colName = colName + ".display_value"; //No i18n
            }
        }
        return super.getValueToReplace(colName, entityObj, encode);
    }

    @Override
    public String replaceVariables(Long eid, String toReplace, EntityBeanObject entityObj, boolean encode) throws Exception {           //No i18n
        // Rewrites $ProblemLink into ${problem_link} before the base replaces variables. The
        // escaped dollar signs make the regex and the replacement treat $ literally.
        if (toReplace != null && !"".equals(toReplace)) {   //No i18n
            toReplace = toReplace.replaceAll("\\$ProblemLink", "\\${problem_link}");  //No i18n
        }

        return super.replaceVariables(eid, toReplace, entityObj, encode);
    }

    @Override
    protected String generateLink(Long problemID, String fieldName, EntityBeanObject entityObj) {
        // Returns - for any field other than problem_link, or when building the URL throws. The
        // link holds the scheme, the web URL, the problem id and the current helpdesk as PORTALID.
        String link = "-";
        try {
            String proto = HdServiceDeskUtil.getInstance().getScheme();
            String webAddr = HdServiceDeskUtil.getInstance().getSDWebUrl();
            String url = proto + "://" + webAddr;
            if ("problem_link".equals(fieldName)) { //No I18N

                url += "/ui/problems?mode=detail&entity_id=" + problemID + "&PORTALID=" + MDHThreadLocal.getHelpdesk(); //No I18N
                link = url;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while generating Link", ex);

        }
        return link;
    }

    @Override
    protected Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityData, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        Criteria criteria = super.getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, apiRequest);
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        // When the parent is a change-problem association, the base criteria is replaced. The new
        // criteria compares Problem's column against a subquery that selects the same column from
        // the referring field's table.
        if (referringField.getName().equals("problem") && navigationInfo != null) {
            String parentEntityName = navigationInfo.getParentEntity().getName();
            if (referringField.getName().equals("problem") && (parentEntityName.equals("change_problem_association") || parentEntityName.equals("problem_change_association"))) {
                SelectQuery subQuery = new SelectQueryImpl(Table.getTable(referringField.getTableName()));
                subQuery.addSelectColumn(Column.getColumn(referringField.getTableName(), referringField.getColumnName()), 0);
                DerivedColumn column = new DerivedColumn(referringField.getColumnName(), subQuery);
                criteria = new Criteria(Column.getColumn("Problem", referringField.getColumnName()), column, 9);
            }
        }
        return criteria;
    }

    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {
        // OPERATION is read from the row before the history JSON's operation string is replaced by
        // an object with a name and a display name.
        String operationName = rowData.getString("OPERATION");
        if (historyJson != null && historyJson.getString("operation") != null) {
            JSONObject operationJSON = new JSONObject();
            operationJSON.put("name", historyJson.getString("operation"));
            String operationDisplayName = getOperationDisplayName(historyJson.getString("operation")); //No i18n
            operationJSON.put("display_name", operationDisplayName); 
            historyJson.put("operation", operationJSON);
        }
        // Workflow entries store their changes as JSON in DESCRIPTION with a details array. That
        // array becomes the diff, and the entry gets a class name from the operation map, with the
        // edit glyph as the default.
        if (operationName.startsWith("WORKFLOW")) {
            String historyDescription = rowData.getString("DESCRIPTION");
            if (historyDescription != null && !historyDescription.isEmpty()) {
                JSONObject descriptionJson = new JSONObject(historyDescription);
                JSONArray diffArray = descriptionJson != null ? convertToHistoryDiffArray(descriptionJson.getJSONArray("details")) : new JSONArray(); //No i18n
                historyJson.put("diff", diffArray); //No i18n
                historyJson.put("className", ProblemConstants.HISTORY_OPERATIONS_CLASS_MAP.getOrDefault(operationName, "sdp-glyph sdp-glyph-edit2")); //No i18n
            }
        }
        return super.transformHistoryJson(historyJson, rowData);
    }

    /**
     * Each detail becomes a diff with a null previous value. A value_key is translated, using
     * value_params as arguments when present; without a key, the first param is used raw, or an
     * empty string when there are none. The translated field name serves as both name and display
     * name.
     */
    private JSONArray convertToHistoryDiffArray(JSONArray detailsArray) throws Exception {
        JSONArray diffArray = new JSONArray();
        for (int i = 0; i < detailsArray.length(); i++) {
            JSONObject diffJson = new JSONObject();
            JSONObject detailJson = detailsArray.getJSONObject(i);
            String field = detailJson.getString("field"); //No i18n
            String currentValue = detailJson.has("value_key") ? detailJson.getString("value_key") : null; //No i18n
            JSONArray paramsArray = detailJson.has("value_params") ? detailJson.getJSONArray("value_params") : null; //No i18n
            if (currentValue != null) {
                currentValue = paramsArray == null
                        ? SDPAPIUtil.getI18NString(currentValue)
                        : SDPAPIUtil.getI18NString(currentValue, paramsArray.toList().toArray());
            } else {
                currentValue = paramsArray != null ? paramsArray.getString(0) : "";
            }
            field = SDPAPIUtil.getI18NString(field);
            JSONObject fieldJson = new JSONObject();
            fieldJson.put("name", field);
            fieldJson.put("display_name", field);
            diffJson.put("field", fieldJson);
            diffJson.put("previous_value", JSONObject.NULL);
            JSONObject currentJson = new JSONObject();
            currentJson.put("name", currentValue);
            diffJson.put("current_value", currentValue);
            diffArray.put(diffJson);
        }
        return diffArray;
    }

    @Override
    protected Object transformHistoryDiffRow(Row rowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {
        // Charge fields are dropped from history, by returning null, for users who may not view
        // cost per hour.
        if ((fieldOrColumnName.equals("Total_charge") || fieldOrColumnName.equals("Tech_charge")) && !CommonUtil.getInstance().isAllowedToViewCostPerHour()) { //No I18N
            return null;
        }
        Object transformedObj = super.transformHistoryDiffRow(operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
        if (transformedObj instanceof JSONObject) {
            // For these three fields, the transformed entry is tagged with COLUMNNAME description.
            if (fieldOrColumnName.equals("root_cause") || fieldOrColumnName.equals("symptoms") || fieldOrColumnName.equals("impact_details")) {
                ((JSONObject) transformedObj).put("COLUMNNAME", "description");
            }
            // In worklog operations, technician diffs are transformed only when both values are
            // numeric strings. Other worklog fields are always transformed.
            if (operationName.contains("worklog")) {
                if ("TECHNICIANID".equalsIgnoreCase(fieldOrColumnName)) { //No I18N
                    if (NumberUtils.isNumber((String) currentValue) && NumberUtils.isNumber((String) previousValue)) {
                        WorklogUtil.getInstance().transformParentHistoryDiffEntry((JSONObject) transformedObj, fieldOrColumnName, previousValue, currentValue);
                    }
                    return transformedObj;
                }
                WorklogUtil.getInstance().transformParentHistoryDiffEntry((JSONObject) transformedObj, fieldOrColumnName, previousValue, currentValue);
            }
        }
        return transformedObj;
    }

    @Override
    protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
        JSONObject modifiedHistDiff = super.transformHistoryDiffJson(histDiff);
        String fieldName = modifiedHistDiff.getJSONObject("field").getString("name");
        // Adds a translated display name for fields mapped in FIELD_TO_I18N, but only when the
        // base left none.
        if (ProblemConstants.FIELD_TO_I18N.containsKey(fieldName) && !modifiedHistDiff.getJSONObject("field").has("display_name")) {
            modifiedHistDiff.getJSONObject("field").put("display_name", SDPAPIUtil.getI18NString(ProblemConstants.FIELD_TO_I18N.get(fieldName)));
        }
        return modifiedHistDiff;
    }

    /**
     * A two-key entry is a message key with a translated argument, and a one-key entry is
     * translated alone. An unmapped operation returns its raw name.
     */
    private String getOperationDisplayName(String operation) {
        List<String> i18nArray = ProblemConstants.HISTORY_OPERATIONS_I18N_MAP.getOrDefault(operation, Collections.emptyList());
        if (i18nArray.size() == 2) {
            return SDPAPIUtil.getI18NString(i18nArray.get(0), new String[]{SDPAPIUtil.getI18NString(i18nArray.get(1))}); //No i18n
        } else if (i18nArray.size() == 1) {
            return SDPAPIUtil.getI18NString(i18nArray.get(0));
        } else {
            return operation;
        }
    }

    @Override
    protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException{
        // A filter with id -1, or named change_cat_problem or req_cat_open_problem, is built here
        // from the grandparent record's category instead of the base filter.
        if((filterBy.has("id") && filterBy.getLong("id") == -1) || (filterBy.has("name") && new ArrayList<>(Arrays.asList("change_cat_problem", "req_cat_open_problem")).contains(filterBy.get("name")))) { //No i18n
            NavigationInfo navigationInfo = APIContext.getAPIRequest().navigationInfo;
            Long parentId = navigationInfo.getGrandParentInfo().getParentId();
            String parentEntityName = navigationInfo.getParentEntity().getName();
            JSONObject catObj = null, openStObj = null;
            try {
	            Long categoryId;
	            // Under request_problem_association, the grandparent is a work order: its category
	            // is matched, and problems are also limited to the open status. Otherwise the
	            // grandparent is a change, and only its category is matched.
	            if(parentEntityName.equals("request_problem_association")) {
	                DataObject woObj = ResourcesUtil.getInstance().get("WorkOrderStates", new Criteria(new Column("WorkOrderStates", "WORKORDERID"), parentId, 0));
	                categoryId = (Long) woObj.getFirstValue("WorkOrderStates", "CATEGORYID"); //No i18n
	                openStObj = new JSONObject().put("field", "status").put("condition", "eq").put("values",new JSONArray().put("$(open_status)")).put("logical_operator","and"); //No i18n
	            } else {
	                DataObject chgObj = ResourcesUtil.getInstance().get("ChangeDetails", new Criteria(new Column("ChangeDetails", "CHANGEID"), parentId, 0)); //No i18n
	                categoryId = (Long) chgObj.getFirstValue("ChangeDetails", "CATEGORYID"); //No i18n
	            }
	            // With no category, the base filter is used. Any failure during the lookup is
	            // logged and raised as SDPAPIException 4004.
	            if(categoryId != null) {
	                catObj = new JSONObject().put("field", "category").put("condition", "eq").put("value", categoryId); //No i18n
	                if(openStObj == null) {
	                    return catObj;
	                }
	                else {
	                	return new JSONArray().put(catObj).put(openStObj);
	                }
	            }
	        } catch( Exception exception) {
	        	logger.log(Level.SEVERE, "Error while getting criteria for filter", exception);
	        	throw new SDPAPIException(4004);
	        }
        }
        return super.getCriteriaForFilter(filterBy, module);
    }

}
