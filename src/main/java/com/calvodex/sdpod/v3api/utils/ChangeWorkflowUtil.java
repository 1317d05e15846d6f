/*
 * Supplies the change-module rules that the shared workflow layer uses to validate, store and
 * render a workflow graph made of statements and connectors. Static maps state which attributes
 * each statement type accepts, requires, derives, or allows inside its JSON arrays.
 * validateStatementAttribute checks each value against stage, status, field, user, approval-status
 * and rule lookups. Connector ports are stored as numeric ids but shown as "input_"/"output_" plus
 * a display name, so each getTransformed* method and its getUntransformed* counterpart must stay
 * inverse. Delete handlers remove or invalidate statements that point at deleted statuses, field
 * values or UDFs, and getInstance hands out one shared lazily built instance.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.I18NUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.WorkflowSDPODAPIUtil;
import com.calvodex.sdpod.v3api.bean.ConnectorBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatementBean;
import com.calvodex.sdpod.v3api.bean.WorkflowBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stage, status and role lookups are passed to ChangeUtil. The protected constructor lets a
 * subclass reuse all of this logic under another entity name, which is why several branches test
 * entityName against "release".
 */
public class ChangeWorkflowUtil extends WorkflowUtil{

    /**
     * Built on the first getInstance call and then reused for every later caller.
     */
    private static ChangeWorkflowUtil instance = null;

    /**
     * Fixes the module entity name to "change" for the shared instance.
     */
    private ChangeWorkflowUtil () {
        super("change");
    }
    protected ChangeWorkflowUtil(String entityName) {
        super(entityName);
    }
    /**
     * Synchronized on the class, so two threads that call this first still get the same object.
     * The field is static, so a subclass calling this method also receives the change instance.
     */
    public static synchronized WorkflowUtil getInstance() {
        if(instance==null) {
            instance=new ChangeWorkflowUtil();
        }
        return instance;
    }
    @Override
    public EntityBeanObject getStageDetails(Long stageId, boolean partial) throws Exception{
        // The partial flag is passed to ChangeUtil unchanged; validation asks for full details
        // (false), while display and port conversion ask for partial ones (true).
        return ChangeUtil.getStageDetails(stageId, partial);
    }
    @Override
    public EntityBeanObject getStageDetailsByInternalName(String stageInternalName, boolean partial) throws Exception {
        return ChangeUtil.getStageDetails(stageInternalName, partial);
    }
    /**
     * Finds a status inside one stage by the status internal name. validateWorkflowForModule uses
     * it with "requested" to find the entry status of the first stage.
     */
    protected EntityBeanObject getStatusDetails(Long stageId, String stageInternalName, boolean partial) throws Exception {
        return ChangeUtil.getStatusDetails(stageId, stageInternalName, partial);
    }
    @Override
    public EntityBeanObject getStatusDetails(Long statusId, boolean partial) throws Exception {
        return ChangeUtil.getStatusDetails(statusId, partial);
    }
    /**
     * Matches on the shown display name within a stage; the port untransform methods use it to
     * turn "input_<name>" or "output_<name>" back into a status id.
     */
    protected EntityBeanObject getStatusDetailsByDisplayName(Long stageId, String statusName) throws Exception {
        return ChangeUtil.getStatusDetailsByDisplayName(stageId, statusName);
    }
    @Override
    public EntityBeanObject getRoleDetails(Long roleId) throws Exception {
        return ChangeUtil.getChangeRoleDetails(roleId, false);
    }
    /**
     * A workflow must begin at the stage whose internal name is "Submission";
     * validateWorkflowForModule enforces this.
     */
    protected EntityBeanObject getFirstStageDetails() throws Exception {
        return getStageDetailsByInternalName("Submission", true);
    }
    /**
     * A workflow must end at the stage whose internal name is "Close"; every statement that feeds
     * the end node must be this stage.
     */
    protected EntityBeanObject getLastStageDetails() throws Exception {
        return getStageDetailsByInternalName("Close", true);
    }
    /**
     * Full set of attributes allowed per statement type, built in an anonymous-subclass
     * initializer. Its keys also decide which statement types exist at all, through
     * statementTypeExists.
     */
    private static final HashMap<String, List<String>> STATEMENT_ATTRIBUTE_FORMAT_MAP = new HashMap<String, List<String>>() {
        {
            put("Stage", Arrays.asList("position", "stage_id", "statuses"));
            put("Switch", Arrays.asList("position", "field", "options", "is_udf", "internal_name"));
            put("Notification", Arrays.asList("position"));
            put("Condition", Arrays.asList("position", "criteria"));
            put("Approval", Arrays.asList("position", "subject", "content", "notify_to", "approval_rule", "notification_content_id"));
            put("StartEndNode", Arrays.asList("position", "is_start_node"));
            put("FieldUpdate", Arrays.asList("position"));
        }
    };
    /**
     * Required subset of the allowed attributes. Switch may leave out is_udf, which then reads as
     * false through optBoolean, and Approval may leave out content and notification_content_id.
     */
    private static final HashMap<String, List<String>> MANDATORY_STATEMENT_ATTRIBUTE = new HashMap<String, List<String>>() {
        {
            put("Stage", Arrays.asList("position", "stage_id", "statuses"));
            put("Switch", Arrays.asList("position", "field", "options"));
            put("Notification", Arrays.asList("position"));
            put("Condition", Arrays.asList("position", "criteria"));
            put("Approval", Arrays.asList("position", "subject", "notify_to", "approval_rule"));
            put("StartEndNode", Arrays.asList("position"));
            put("FieldUpdate", Arrays.asList("position"));
        }
    };
    /**
     * Attributes that are not taken from input but filled in by getTransformedStatement: stage
     * index and internal name from the stage lookup, the fixed Approved/Denied list for Approval,
     * and internal_name for UDF-based Switch statements.
     */
    private static final HashMap<String, List<String>> DERIVED_STATEMENT_ATTRIBUTE = new HashMap<String, List<String>>() {
        {
            put("Stage", Arrays.asList("stage_index", "stage_internal_name"));
            put("Approval", Arrays.asList("statuses"));
            put("Switch", Arrays.asList("internal_name"));
        }
    };
    /**
     * For each type and array-valued attribute, the properties allowed on every array element.
     * Dotted entries such as "notify_to.users" are plain strings and are matched literally by
     * jsonArrayAttributePropertyExists.
     */
    private static final HashMap<String, HashMap<String, List<String>>> JSON_ARRAY_STATEMENT_ATTRIBUTE = new HashMap<String, HashMap<String, List<String>>>() {
        {
            put("Stage", new HashMap<String, List<String>>() {{
                put("statuses", Arrays.asList("id", "override_notification", "notification_content_id", "notify_to", "notify_to.xpaths", "notify_to.users", "subject", "content"));
            }});
            put("Switch", new HashMap<String, List<String>>() {{ put("options", Arrays.asList("id")); }});
            put("Approval", new HashMap<String, List<String>>() {{ put("statuses", Arrays.asList("id")); }});
        }
    };

    @Override
    protected boolean statementTypeExists(String statementType){
        // A type missing from the format map, including a misspelled one, is reported as not
        // existing.
        return STATEMENT_ATTRIBUTE_FORMAT_MAP.containsKey(statementType);
    }
    @Override
    protected Boolean isValidAttribute(String statementType, String attribute){
        // Checks the type first, so an unknown type yields false instead of a NullPointerException
        // from get.
        return (STATEMENT_ATTRIBUTE_FORMAT_MAP.containsKey(statementType)) && STATEMENT_ATTRIBUTE_FORMAT_MAP.get(statementType).contains(attribute);
    }
    @Override
    protected Collection<String> getMandatoryAttributeKeys(String statementType){
        // Known types get a fixed-size Arrays.asList list, which callers must not add to or remove
        // from; unknown types get a new empty list.
        if(MANDATORY_STATEMENT_ATTRIBUTE.containsKey(statementType)){
            return MANDATORY_STATEMENT_ATTRIBUTE.get(statementType);
        }
        return new ArrayList<>();
    }
    @Override
    protected Collection<String> getDerivedAttributeKeys(String statementType){
        // Only Stage, Approval and Switch have derived attributes; every other type gets an empty
        // list.
        if(DERIVED_STATEMENT_ATTRIBUTE.containsKey(statementType)){
            return DERIVED_STATEMENT_ATTRIBUTE.get(statementType);
        }
        return new ArrayList<>();
    }
    @Override
    protected boolean jsonArrayAttributePropertyExists(String statementType, String attributeKey, String property){
        // Short-circuit order prevents null lookups at each level. Example: ("Stage", "statuses",
        // "subject") is true, while ("Approval", "statuses", "name") is false because Approval
        // status elements allow only "id".
        return JSON_ARRAY_STATEMENT_ATTRIBUTE.containsKey(statementType)
                && JSON_ARRAY_STATEMENT_ATTRIBUTE.get(statementType).containsKey(attributeKey)
                && JSON_ARRAY_STATEMENT_ATTRIBUTE.get(statementType).get(attributeKey).contains(property);
    }
    @Override
    public void validateWorkflowForModule(WorkflowBean workflow) throws Exception {
        // Both boundary stages are fetched before the empty check so that the error message can
        // name them.
        EntityBeanObject firstStage = getFirstStageDetails(), lastStage = getLastStageDetails();
        if(getStages(workflow).isEmpty()) {
            throw new SDPAPIException("sdp.admin.workflow.validation.missingstage", new Object[]{firstStage.optString("name"), lastStage.optString("name")}, 4001 , "statements");
        }
        List<StatementBean> statements = getStatements(workflow);
        if(firstStage!=null && lastStage != null) {
            // Only the first outgoing connector of the start node is examined.
            ConnectorBean firstConnector = getOutgoingConnectors(getStartNode(workflow)).get(0);
            StatementBean firstNode = getTargetStatement(firstConnector, statements);
            EntityBeanObject submissionRequested = getStatusDetails(firstStage.getId(), "requested", true);
            // The target port is accepted in either form. Example: if the requested status has id
            // 5 and name "Requested", both "input_Requested" and "5" pass, and any other port,
            // stage or statement type throws startsubmission.
            if(!firstNode.getType().getString("name").equals("Stage") || !firstStage.getId().equals(firstNode.optLong("stage_id")) || (!getTargetPort(firstConnector).equals("input_" + submissionRequested.optString("name")) && !getTargetPort(firstConnector).equals(submissionRequested.getId().toString()))) {
                throw new SDPAPIException("sdp.admin.workflow.validation.startsubmission", new Object[]{submissionRequested.optString("name"), firstStage.optString("name")}, 4001, "statements");
            }
            // Starts as true, so an end node with no incoming connectors passes this check, while
            // a single non-Close source is enough to fail it.
            boolean lastNodeClose=true;
            for(ConnectorBean connector: getIncomingConnectors(getEndNode(workflow))){
                StatementBean lastNode = getSourceStatement(connector, statements);
                if(!lastNode.getType().getString("name").equals("Stage") || !lastStage.getId().equals(lastNode.optLong("stage_id"))) {
                    lastNodeClose = false;
                }
            }
            if(!lastNodeClose){
                throw new SDPAPIException("sdp.admin.workflow.validation.endthroughclose", 4001);
            }
        }
    }
    @Override
    protected void validateStatementAttribute(String key, StatementBean statement) throws SDPAPIException {
        String type = statement.getType().getString("name");
        // The module entity is needed for field, option and criteria checks; if it cannot be
        // found, the error is 4004 and names the entity.
        Entity moduleEntity = Entity.getByName(entityName);
        if(moduleEntity==null) {
            throw new SDPAPIException("sdp.admin.workflow.statement.invalidentity", new Object[]{entityName}, 4004, key);
        }
        // Any failure other than an SDPAPIException, such as a missing key, wrong type or null
        // object, is turned into the generic invalidattributevalue error for this key.
        try {
            if(key.equals("position")){
                JSONObject position = statement.optJSONObject(key);
                // The calls are made only so that a missing or non-numeric x or y throws and
                // reaches the generic handler.
                position.getLong("x");
                position.getLong("y");
            } else if (type.equals("Stage") && key.equals("stage_id")){
                // A stage must exist and be active; full details are requested here because the
                // inactive flag is read.
                Long stageId = statement.optLong(key);
                JSONObject stageDetails = getStageDetails(stageId, false);
                if(stageDetails==null || stageDetails.optBoolean("inactive")) {
                    // If the lookup failed, the message falls back to the raw id because no name
                    // is known.
                    String stageName = stageDetails == null ? stageId.toString() : stageDetails.getString("name");
                    throw new SDPAPIException("sdp.admin.workflow.statement.invalidstage", new Object[] {
                            stageName
                    }, 4001, key);
                }
                statement.put("name", stageDetails.getString("name"));
            } else if (type.equals("Stage") && key.equals("statuses")){
                JSONArray statuses = statement.optJSONArray(key);
                // A Stage statement needs at least one status. Each listed status id must then
                // resolve to an active status, and the message shows it as "Stage - Status".
                if(statuses.length()<1) {
                    throw new SDPAPIException("sdp.admin.workflow.statement.stage.atleastonestatus", new Object[] {statement.get("name")}, 4001, key);
                }
                for (int i=0;i<statuses.length();i++){
                    Long statusId = statuses.getJSONObject(i).getLong("id");
                    JSONObject statusDetails = getStatusDetails(statusId, true);
                    if(statusDetails==null || statusDetails.optBoolean("inactive")) {
                        String statusName = statusDetails==null? statusId.toString() : (statusDetails.optJSONObject("stage").optString("name") + " - " + statusDetails.optString("name"));
                        throw new SDPAPIException("sdp.admin.workflow.statement.invalidstatus", new Object[]{statusName, statement.get("name")}, 4001,key);
                    }
                }
            } else if (type.equals("Switch") && key.equals("is_udf")){
                // optBoolean never throws, so this branch accepts any value; the flag itself is
                // read by the field and options branches.
                statement.optBoolean(key);
            } else if (type.equals("Switch") && key.equals("field")) {
                // For a standard field, "field" holds a field name that must be a pick-list field
                // of the module. For a UDF, it holds the UDF id, which must resolve.
                boolean isUDF = statement.optBoolean("is_udf");
                if(!isUDF) {
                    String fieldName = statement.optString(key);
                    // The localized name is computed before the check so that the error shows it
                    // instead of the internal field name.
                    String i18nFieldName = I18NUtil.getI18NFieldName(entityName, fieldName);
                    if(!WorkflowSDPODAPIUtil.isPickListField(moduleEntity, fieldName)) {
                        throw new SDPAPIException("sdp.admin.workflow.statement.invalidfield", new Object[] {
                                i18nFieldName
                        }, 4001, key);
                    }
                    statement.put("name", i18nFieldName);
                } else{
                    Long udfId = statement.optLong(key);
                    JSONObject field = WorkflowSDPODAPIUtil.getUDFDetails(udfId);
                    if(field==null) {
                        throw new SDPAPIException("sdp.admin.workflow.statement.invalidfield", new Object[]{String.valueOf(udfId)}, 4001, key);
                    }
                    statement.put("name", field.getString("display_name"));
                }
            } else if(type.equals("Switch") && key.equals("options")) {
                JSONArray options = statement.optJSONArray(key);
                // At least one option is required. Each option id must then be an allowed value of
                // the switched field.
                if(options.length()<1) {
                    throw new SDPAPIException("sdp.admin.workflow.statement.switch.atleastoneoption", new Object[] {
                            statement.get("name")
                    }, 4001, key);
                }
                boolean isUDF = statement.optBoolean("is_udf");
                if(!isUDF){
                    String fieldName = statement.optString("field");
                    for(int i=0; i<options.length(); i++) {
                        JSONObject option = options.getJSONObject(i);
                        // A JSON null id is passed on as a Java null instead of failing getLong,
                        // so a null option also goes through the allowed-value check.
                        Long id = option.get("id") != JSONObject.NULL ? option.getLong("id") : null;
                        if(!WorkflowSDPODAPIUtil.isAllowedValueForField(moduleEntity, fieldName, id)) {
                            // On failure, the value is looked up again only to build a readable
                            // message, and its id is used when it has no name.
                            option = SDPAPIUtil.getEntityBeanObject(fieldName, id);
                            String valueName = option.isNull("name") ? option.optString("id") : option.optString("name");
                            String i18nFieldName = I18NUtil.getI18NFieldName(entityName, fieldName);
                            throw new SDPAPIException("sdp.admin.workflow.statement.invalidoption", new Object[]{valueName, i18nFieldName}, 4001, key);
                        }
                    }
                } else{
                    Long udfId = statement.optLong("field");
                    // For UDFs, each option id is compared with the id that getUDFAllowedValueId
                    // gives each allowed value, which is its name here. Example: allowed names
                    // "High" and "Low" accept option "High" and reject "Medium".
                    JSONArray allowedValues = WorkflowSDPODAPIUtil.getAllowedValuesForUDF(udfId, entityName);
                    for(int i=0; i<options.length(); i++) {
                        String option = options.getJSONObject(i).getString("id");
                        boolean validOption = false;
                        for(int j = 0; j < allowedValues.length(); j++) {
                            String allowedValueId = getUDFAllowedValueId(allowedValues.getJSONObject(j));
                            if(option.equals(allowedValueId)) {
                                validOption = true;
                            }
                        }
                        if(!validOption) {
                            String udfName = WorkflowSDPODAPIUtil.getUDFDetails(udfId).optString("name");
                            throw new SDPAPIException("sdp.admin.workflow.statement.invalidoption", new Object[] {option, udfName}, 4001, key);
                        }
                    }
                }
            } else if(type.equals("Approval") && key.equals("content")){
                String content = statement.optString(key);
                // The approval mail body must contain one of the two approval-link placeholders.
                if(!content.contains("${approval_link}") && !content.contains("$ApprovalLink")) {
                    throw new SDPAPIException("sdp.api.approval.content.approval_link.mandatory", 4001, key);
                }
            } else if(type.equals("Approval") && key.equals("notify_to")){
                // Every user to be notified must exist and have status ACTIVE; the message uses
                // the user's name when known, otherwise the id.
                JSONArray users = statement.optJSONObject(key).optJSONArray("users");
                for(int i=0;i<users.length();i++){
                    Long userId = users.getJSONObject(i).getLong("id");
                    EntityBeanObject user = WFUserUtil.getUserDetails(userId, false);
                    if(user==null || !user.optString("status").equals("ACTIVE")) {
                        String value = (user == null || user.isNull("name")) ? String.valueOf(userId) : (user.optString("name"));
                        throw new SDPAPIException("sdp.admin.workflow.statement.invaliduser", new Object[] {value, type + " " + statement.get("name")}, 4001, key);
                    }
                }
            } else if(type.equals("Approval") && key.equals("statuses")){
                JSONArray statuses = statement.optJSONArray(key);
                // Approval statuses are optional here. When present, each id must resolve to an
                // approval status name.
                if(statuses!=null) {
                    for (int i = 0; i < statuses.length(); i++) {
                        Long id = statuses.getJSONObject(i).getLong("id");
                        if(HdServiceDeskUtil.getApprStatusName(id, null)==null) {
                            throw new SDPAPIException("sdp.admin.workflow.statement.invalidapprovalstatusid", new Object[] {String.valueOf(id), statement.get("name")}, 4001, key);
                        }
                    }
                }
            } else if(type.equals("Condition") && key.equals("criteria")){
                JSONArray criteriaJSON = statement.optJSONArray(key);
                // The criteria array goes through getModifiedCriteria and is then parsed with a
                // validator built for a new empty bean of the module. Any parse failure other than
                // an SDPAPIException becomes the generic error.
                FieldFormRulesUtilForWF.getModifiedCriteria(criteriaJSON);
                DefaultEntityHandler entityHandler = (DefaultEntityHandler) moduleEntity.getHandlerInstance();
                RuleValidator ruleValidator = entityHandler.getRuleValidatorInstance(moduleEntity, null, EntityBeanObject.getNewBeanObject(moduleEntity));
                RuleParser.getRule(criteriaJSON, ruleValidator);
            } else if(type.equals("Approval") && key.equals("approval_rule")){
                // The approval rule is given as an object whose id must be a valid approval_rule
                // entity id.
                Long ruleId = statement.optJSONObject(key).getLong("id");
                if (!SDPAPIUtil.validateEntityID(Entity.getByName("approval_rule"), ruleId)) {
                    throw new SDPAPIException("sdp.admin.workflow.statement.invalidapprovalruleid", new Object[] {String.valueOf(ruleId), statement.get("name")}, 4001, key);
                }
            }
        }
        catch(SDPAPIException apiex){
            // Rethrown as is, so that the specific message is not replaced by the generic one
            // below.
            throw apiex;
        }
        catch(Exception ex) {
            throw new SDPAPIException("sdp.admin.workflow.statement.invalidattributevalue", new Object[] {key, type + " " + statement.get("name")}, 4001, key);
        }
    }
    /**
     * Resolves the display name written into Switch output ports back into an entity id, by
     * building a search rule from the name parts and taking the id of the single match. It
     * reverses the names built in getTransformedConnectorSourcePort.
     */
    private Long getIdForName(String entityName, String displayName) throws Exception{
        Entity entity = Entity.getByName(entityName);
        DefaultEntityHandler handler = (DefaultEntityHandler)EntityLocator.getEntityHandler(entity);
        // Under an MSP license, a site name has the form "Account » Site" and resolves through the
        // account util. Without the separator, it falls through to a plain name search.
        if(ServiceDeskUtil.isMSPLicense() && "site".equals(entityName)){
            String[] values = displayName.split(" » ");
            if(values.length>1){
                String account = values[0];
                String site = values[1];
                return MSPFactory.getAccountUtil().getSiteId(account, site);
            }
        }
        JSONObject searchRule;
        if("support_group".equals(entityName)){
            // Support groups are shown as "Group « Site". Example: "Network « Main" searches
            // name=Network AND site.name=Main, while a bare "Network" searches for that name with
            // an empty site.
            String[] values = displayName.split(" « ");
            if(values.length>1){
                String group = values[0];
                String site = values[1];
                searchRule = RuleParser.getCriteriaObject("name", group, 0);
                RuleParser.combine(searchRule, RuleParser.getCriteriaObject("site.name", site, 0), "AND".trim());
            } else {
                String group = values[0];
                searchRule = RuleParser.getCriteriaObject("name", group, 0);
                RuleParser.combine(searchRule, RuleParser.getCriteriaObject("site", null, 0), "AND".trim());
            }
        } else if("subcategory".equals(entityName)){
            // A subcategory name must have the form "Sub « Category"; a name without the separator
            // makes values[1] throw.
            String[] values = displayName.split(" « ");
            String subcategory = values[0];
            String category = values[1];
            searchRule = RuleParser.getCriteriaObject("name", subcategory, 0);
            RuleParser.combine(searchRule, RuleParser.getCriteriaObject("category.name", category, 0), "AND".trim());
        } else if("item".equals(entityName)){
            // Items need three parts, "Item « Sub « Category". The subcategory id is resolved
            // first by name and category, and the item is then matched by name within that
            // subcategory.
            String[] values = displayName.split(" « ");
            String item = values[0];
            String subcategory = values[1];
            String category = values[2];
            JSONObject subcategoryRule = RuleParser.getCriteriaObject("name", subcategory, 0);
            RuleParser.combine(subcategoryRule, RuleParser.getCriteriaObject("category.name", category, 0), "AND".trim());
            DefaultEntityHandler subcategoryHandler = (DefaultEntityHandler)EntityLocator.getEntityHandler(Entity.getByName("subcategory"));
            Long subcategoryId = subcategoryHandler.searchAndGet(new Rule.Builder().withExpression(RuleParser.fromJSONObject(subcategoryRule)).build()).getId();
            searchRule = RuleParser.getCriteriaObject("name", item, 0);
            RuleParser.combine(searchRule, RuleParser.getCriteriaObject("subcategory", subcategoryId, 0), "AND".trim());
        } else if("site".equals(entityName) && displayName.equals(SDResourceBundle.getI18nMsg("sdp.admin.org.technician.organizationdefault"))) {
            return null;
        } else {
            searchRule = RuleParser.getCriteriaObject("name", displayName, 0);
        }
        Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(searchRule)).build();
        // The rule is rebuilt from the JSON criteria and run on the handler of the requested
        // entity.
        return handler.searchAndGet(rule).getId();
    }
    @Override
    public void validateAndPreprocessConnector(ConnectorBean connector, List<StatementBean> statements) throws Exception {
        StatementBean targetStmt = getTargetStatement(connector, statements);
        String tgtType = targetStmt.getType().getString("name");
        if(isStartNode(targetStmt)) {
            throw new SDPAPIException("sdp.admin.workflow.validation.invalidconnector", 4001, "connectors");
        }
        // A Stage target takes "input_<status name>", which is converted to the status id; a port
        // without the prefix is kept as given. Any conversion failure becomes invalidtargetport.
        if ("Stage".equals(tgtType)) {
            try {
                setTargetPort(connector, getUntransformedConnectorTargetPort(targetStmt, getTargetPort(connector)));
            } catch (Exception ex) {
                throw new SDPAPIException("sdp.admin.workflow.validation.invalidtargetport", new Object[] {
                        tgtType,
                        "input_{status_name}"
                }, 4001, "connectors");
            }
            // The status must be one of those listed on the target Stage statement; otherwise
            // portnotpresent quotes the port and the statement key.
            if(!jsonArrayHasId(targetStmt.optJSONArray("statuses"), getTargetPort(connector))) {
                throw new SDPAPIException("sdp.admin.workflow.validation.portnotpresent", new Object[] {
                        getTargetPort(connector),
                        targetStmt.getString("key")
                }, 4001, "connectors");
            }
        } else {
            // Every other target type has a single port named exactly "input".
            if(!getTargetPort(connector).equals("input")){
                throw new SDPAPIException("sdp.admin.workflow.validation.invalidsourceport", new Object[] {
                        tgtType,
                        "input"
                }, 4001, "connectors");
            }
        }
        StatementBean sourceStmt = getSourceStatement(connector, statements);
        String srcType = sourceStmt.getType().getString("name");
        if(isEndNode(sourceStmt)) {
            throw new SDPAPIException("sdp.admin.workflow.validation.invalidconnector", 4001, "connectors");
        }
        // A Stage source takes "output_<status name>", which is converted to a status id and must
        // be among the statement's statuses.
        if ("Stage".equals(srcType)) {
            try {
                setSourcePort(connector, getUntransformedConnectorSourcePort(sourceStmt, getSourcePort(connector)));
            } catch (Exception ex) {
                throw new SDPAPIException("sdp.admin.workflow.validation.invalidsourceport", new Object[] {
                        tgtType,
                        "output_{status_name}"
                }, 4001, "connectors");
            }
            if(!jsonArrayHasId(sourceStmt.optJSONArray("statuses"), getSourcePort(connector))) {
                throw new SDPAPIException("sdp.admin.workflow.validation.portnotpresent", new Object[] {
                        getSourcePort(connector),
                        sourceStmt.getString("key")
                }, 4001, "connectors");
            }
        } else if ("Approval".equals(srcType)) {
            try {
                setSourcePort(connector, getUntransformedConnectorSourcePort(sourceStmt, getSourcePort(connector)));
            } catch (Exception ex) {
                throw new SDPAPIException("sdp.admin.workflow.validation.invalidsourceport", new Object[] {
                        tgtType,
                        "output_{approval_status_name}"
                }, 4001, "connectors");
            }
        } else if ("Switch".equals(srcType)) {
            // A Switch port is converted to an option id, which must be one of the statement's
            // options. For a non-UDF field, the conversion goes through getIdForName.
            try {
                setSourcePort(connector, getUntransformedConnectorSourcePort(sourceStmt, getSourcePort(connector)));
            } catch (Exception ex) {
                throw new SDPAPIException("sdp.admin.workflow.validation.invalidsourceport", new Object[] {
                        tgtType,
                        "output_{option_name}"
                }, 4001, "connectors");
            }
            if(!jsonArrayHasId(sourceStmt.optJSONArray("options"), getSourcePort(connector))) {
                throw new SDPAPIException("sdp.admin.workflow.validation.portnotpresent", new Object[] {
                        getSourcePort(connector),
                        sourceStmt.getString("key")
                }, 4001, "connectors");
            }
        } else if("Condition".equals(srcType)){
            try{
                // A Condition has exactly two ports, "Yes" and "No". The inner exception exists
                // only to reach the catch, which throws the descriptive error.
                if(!Arrays.asList("Yes", "No").contains(getSourcePort(connector))) {
                    throw new SDPAPIException(4001);
                }
            }catch (Exception ex) {
                throw new SDPAPIException("sdp.admin.workflow.validation.invalidsourceport", new Object[] {
                        tgtType,
                        "Yes/No"
                }, 4001, "connectors");
            }

        } else{
            // All other source types have a single port named exactly "output".
            if(!getSourcePort(connector).equals("output")){
                throw new SDPAPIException("sdp.admin.workflow.validation.invalidsourceport", new Object[] {
                        tgtType,
                        "output"
                }, 4001, "connectors");
            }
        }
    }
    @Override
    public List<Long> getStages(WorkflowBean workflow) throws Exception {
        List<Long> stages = new ArrayList<>();
        for(StatementBean statement : getStatements(workflow)){
            if(statement.getType().getString("name").equals("Stage")) {
                stages.add(statement.optLong("stage_id"));
            }
        }
        return stages;
    }
    @Override
    public List<Long> getStatuses(WorkflowBean workflow, Long stageId) throws Exception {
        List<Long> statuses = new ArrayList<>();
        for(StatementBean statement : getStatements(workflow)) {
            if (statement.getType().getString("name").equals("Stage") && stageId.equals(statement.optLong("stage_id"))) {
                JSONArray statusesJSON = statement.optJSONArray("statuses");
                for(int i=0;i < statusesJSON.length(); i++) {
                    statuses.add(statusesJSON.getJSONObject(i).getLong("id"));
                }
                break;
            }
        }
        return statuses;
    }
    @Override
    public Set<String> getFields(WorkflowBean workflow) throws Exception {
        Set<String> fields = new HashSet<>();
        for(StatementBean statement : getStatements(workflow)) {
            String type = statement.getType().getString("name");
            if(type.equals("Switch")){
                fields.add(statement.optString("field"));
            }else if(type.equals("Condition")) {
                JSONArray criteria = statement.optJSONArray("criteria");
                for (int i=0; i < criteria.length(); i++) {
                    fields.add(getFieldId(workflow, criteria.getJSONObject(i).opt("field").toString()));
                }
            } else if(type.equals("FieldUpdate")) {
                JSONArray fu = statement.optJSONArray("field_update_details");
                for(int i=0; i<fu.length(); i++) {
                    fields.add(getFieldId(workflow, fu.getJSONObject(i).optString("name")));
                }
            }
        }
        return fields;
    }
    private String getFieldId(WorkflowBean workflow, String field) {
        // Names that do not start with "udf" are returned unchanged. Example:
        // "udf_fields.udf_pick_12" gives key "udf_pick_12", which is looked up and returned as its
        // id string.
        try {
            if (!field.startsWith("udf")) {
                return field;
            }
            String udfKey = field.substring("udf_fields.".length());
            JSONObject udf = WorkflowSDPODAPIUtil.getFieldDetails(Entity.getByName(getModule(workflow)), udfKey);
            return String.valueOf(udf.getLong("id"));
        } catch (Exception ex) {
            return field;
        }
    }
    @Override
    public void handleStatusDelete(Long stageId, String stageName, Long statusId, String statusName, boolean isDeleteSuccess) throws Exception {
        String reason = SDResourceBundle.getI18nMsg("sdp.workflow.history.description.fieldvaluedelete", new Object[] {
                getStatusEntityI18NName(),
                stageName + " - " + statusName
        });
        deleteStatementOptions("Stage", "stage_id", stageId.toString(), "statuses", statusId.toString(), reason, isDeleteSuccess);
    }
    @Override
    protected void handleFieldValueDeleteInModule(String fieldEntity, Long valueId, String valueName, boolean isDeleteSuccess) throws Exception {
        String fieldName = WorkflowSDPODAPIUtil.getFieldName(Entity.getByName(entityName), Entity.getByName(fieldEntity));
        if(fieldName!=null) {
            String reason = SDResourceBundle.getI18nMsg("sdp.workflow.history.description.fieldvaluedelete", new Object[]{
                    fieldEntity,
                    valueName
            });
            deleteStatementOptions("Switch", "field", fieldName, "options", valueId.toString(), reason, isDeleteSuccess);
            invalidateWorkflowForField("Condition", fieldName, valueId, reason);
        }
    }
    @Override
    public void handleUDFValueDelete(Long udfId, String udfName, String value) throws Exception {
        String reason = SDResourceBundle.getI18nMsg("sdp.workflow.history.description.udfvaluedelete", new Object[] {
                udfName,
                value
        });
        deleteStatementOptions("Switch", "field", udfId.toString(), "options", value.toString(), reason, true);
        invalidateWorkflowsForUDF("Condition", udfId, value, reason);
    }
    @Override
    public void handleUDFDelete(Long udfId, String udfName) throws Exception {
        String reason = SDResourceBundle.getI18nMsg("sdp.workflow.history.description.udfdelete", new Object[]{
                udfName
        });
        deleteStatements("Switch", "field", udfId, reason, true);
        invalidateWorkflowsForUDF("Condition", udfId, null, reason);
    }
    @Override
    protected Collection<StatementBean> getStatementsWithFieldReference(String statementType, boolean isUDF, String field, String value) throws Exception {
        Collection<StatementBean> statements = new HashSet<>(), wrongMatches = new HashSet<>();
        if(statementType.equals("Switch")){
            statements.addAll(getStatementsWithAttributeReference(statementType, "field", field, 0));
            for(StatementBean statement: statements) {
                // A Switch matches when its field equals the given field and, when a value is
                // given, its options contain that value; a null value matches any option.
                if(!statement.getType().getString("name").equals(statementType) || !statement.optString("field").equals(field) || (value!=null && !jsonArrayHasId(statement.optJSONArray("options"), value))) {
                    wrongMatches.add(statement);
                }
            }
        } else if(statementType.equals("Condition")){
            if(isUDF) {
                EntityBeanObject udfFieldDetails = WorkflowSDPODAPIUtil.getUDFDetails(Long.valueOf(field));
                // Criteria refer to UDFs by name, not id: for release the UDF name is used, and
                // for other modules the column name, each prefixed with "udf_fields.".
                field = "udf_fields." + ("release".equals(entityName) ? udfFieldDetails.getString("name") : udfFieldDetails.getString("column_name"));
            }
            statements.addAll(getStatementsWithAttributeReference(statementType, "criteria", field, Types.VARCHAR));
            for(StatementBean statement : statements) {
                if(!statement.getType().getString("name").equals(statementType) || !criteriaHasField(statement.optJSONArray("criteria"), field, value)) {
                    wrongMatches.add(statement);
                }
            }
        }
        statements.removeAll(wrongMatches);
        return statements;
    }
    @Override
    public Object getTransformedStatementAttributeValue(String key, StatementBean statement) throws Exception{
        String statementType = statement.getType().getString("name");
        String value = statement.optString(key);
        if("position".equals(key)) {
            return new JSONObject(value);
        } else if ("approval_rule".equals(key)) {
            Long id = new JSONObject(value).optLong("id");
            // The rule id is returned as a string inside an object;
            // getUntransformedStatementAttributeValue unwraps it again.
            return new JSONObject().put("id", id.toString());
        } else if("Stage".equals(statementType) && "statuses".equals(key)) {
            // Each stored status gains name, internal name and override flag. Statuses that no
            // longer resolve keep only their id.
            JSONArray statuses = new JSONArray(value);
            JSONArray modifiedStatuses = new JSONArray();
            for(int i=0; i<statuses.length(); i++) {
                Long statusId = statuses.getJSONObject(i).getLong("id");
                boolean overrideNotification = statuses.getJSONObject(i).optBoolean("override_notification");
                JSONObject statusDetails = getStatusDetails(statusId, true);
                if(statusDetails!=null) {
                    JSONObject status = new JSONObject().put("id", statusId.toString()).put("name", statusDetails.get("name")).put("internal_name", statusDetails.get("internal_name")).put("override_notification", overrideNotification);
                    // If an overridden status also has a notification template, the template's
                    // subject, content and recipients are copied in, and the content loses its
                    // HTML tags when HTML notifications are off.
                    if (overrideNotification && statuses.getJSONObject(i).has("notification_content_id")) {
                        Long notificationContentId = statuses.getJSONObject(i).getLong("notification_content_id");
                        JSONObject notificaitonTemplate = NotificationUtil.getNotificationTemplateDetails(notificationContentId);
                        String notifContent = notificaitonTemplate.optString("content");
                        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
                        status.put("notification_content_id", notificationContentId.toString()).put("subject", notificaitonTemplate.getString("subject")).put("content", sdUtil.isHtmlEnabledForNotification() ? notifContent : sdUtil.getHTMLStrippedValue(notifContent)).put("notify_to", notificaitonTemplate.optJSONObject("notify_to"));
                    }
                    modifiedStatuses.put(status);
                } else{
                    modifiedStatuses.put(new JSONObject().put("id", statusId.toString()));
                }
            }
            return modifiedStatuses;
        } else if("Switch".equals(statementType) && "options".equals(key)) {
            // Options gain display names built with the same " « " separators that getIdForName
            // splits on. Example: subcategory id 7 named "Printer" in category "Hardware" becomes
            // "Printer « Hardware".
            JSONArray options = new JSONArray(value);
            String fieldName = statement.optString("field");
            boolean isUDF = statement.optBoolean("is_udf");
            if(!isUDF) {
                Field field = EntityFields.getFieldByName(Entity.getByName(entityName), fieldName);
                for (int i=0;i<options.length();i++) {
                    Long id = options.optJSONObject(i).isNull("id") ? null : options.optJSONObject(i).optLong("id");
                    // A null id gets a name only for the site field, where it stands for the
                    // organization default.
                    if(id==null){
                        if("site".equals(fieldName)){
                            options.getJSONObject(i).put("name", SDResourceBundle.getI18nMsg("sdp.admin.org.technician.organizationdefault"));
                        }
                    } else {
                        EntityBeanObject ebo = WorkflowSDPODAPIUtil.getEntityBeanObject(field.getRefEntityName(), id);
                        if (ebo != null) {
                            if("group".equals(fieldName)){
                                if(ebo.isNull("site")){
                                    options.optJSONObject(i).put("name", ebo.optString("name"));
                                } else{
                                    options.optJSONObject(i).put("name", ebo.optString("name") + " " + '\u00AB' + " " + ebo.optJSONObject("site").optString("name"));
                                }
                            } else if("subcategory".equals(fieldName)){
                                options.getJSONObject(i).put("name", ebo.optString("name") + " " + '\u00AB' + " " + ebo.optJSONObject("category").optString("name"));
                            } else if("item".equals(fieldName)) {
                                JSONObject subcategory = ebo.optJSONObject("subcategory");
                                EntityBeanObject subcategoryBean = SDPAPIUtil.getEntityBeanObject("subcategory", subcategory.getLong("id"));
                                options.getJSONObject(i).put("name", ebo.optString("name") + " " + '\u00AB' + " " + subcategory.optString("name") + " " + '\u00AB' + " " + subcategoryBean.getJSONObject("category").getString("name"));
                            } else {
                                options.getJSONObject(i).put("name", ebo.optString("name"));
                            }
                        }
                        // Ids are rewritten as strings, whether or not the referenced value still
                        // exists.
                        options.getJSONObject(i).put("id", id.toString());
                    }
                }
            } else {
                // For a UDF, "field" holds the UDF id. Each option takes the name of the first
                // allowed value whose id matches, and options with no match keep no name.
                JSONArray allowedValues = WorkflowSDPODAPIUtil.getAllowedValuesForUDF(Long.valueOf(Long.parseLong(fieldName)), entityName);
                if (allowedValues != null) {
                    if(allowedValues != null) {
                        for (int i=0;i<options.length();i++) {
                            for(int j=0; j<allowedValues.length(); j++) {
                                String allowedValuesId = getUDFAllowedValueId(allowedValues.getJSONObject(j));
                                if(options.getJSONObject(i).getString("id").equals(allowedValuesId)) {
                                    options.getJSONObject(i).put("name", allowedValues.getJSONObject(j).getString("name"));
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            return options;
        } else if ("Approval".equals(statementType) && "statuses".equals(key)) {
            // Approval status ids become strings with their names. org.json drops a key put with a
            // null value, so a status whose name is not found keeps only its id.
            JSONArray statuses = new JSONArray(value);
            JSONArray modifiedStatuses = new JSONArray();
            for(int i=0; i<statuses.length(); i++) {
                Long apprStatusId = statuses.getJSONObject(i).getLong("id");
                String apprStatusName = HdServiceDeskUtil.getApprStatusName(apprStatusId, null);
                JSONObject status = new JSONObject().put("id", apprStatusId.toString()).put("name", apprStatusName);
                modifiedStatuses.put(status);
            }
            return modifiedStatuses;
        } else if("Condition".equals(statementType) && "criteria".equals(key)) {
            // Criteria are parsed and returned without changes.
            return new JSONArray(value);
        }
        return value;
    }
    /**
     * Hook for the id of a UDF allowed value. Here it is the value's name, so UDF options and
     * ports hold names; subclasses can choose another property.
     */
    protected String getUDFAllowedValueId(JSONObject allowedValue){
        return allowedValue.getString("name");
    }
    @Override
    public Object getUntransformedStatementAttributeValue(String key, StatementBean statement) throws Exception {
        // The rule is stored as its bare id, which reverses the {"id": ...} wrapping made on the
        // way out.
        if("Approval".equals(statement.getType().getString("name")) && "approval_rule".equals(key)) {
            return statement.getJSONObject(key).opt("id");
        }
        return super.getUntransformedStatementAttributeValue(key, statement);
    }
    @Override
    public void getTransformedStatement(StatementBean statement) throws Exception {
        String statementType = statement.getType().getString("name");
        if("Stage".equals(statementType)) {
            if(statement.has("stage_id")) {
                // The stage is looked up again, so stage_index, stage_internal_name and name
                // reflect the stage's current state, not the input.
                JSONObject stage = getStageDetails(statement.optLong("stage_id"), true);
                if(stage!=null) {
                    statement.put("stage_index", stage.get("stage_index"));
                    statement.put("stage_internal_name", stage.get("internal_name"));
                    statement.put("name", stage.get("name"));
                }
            }
        } else if("Switch".equals(statementType)) {
            boolean isUDF = statement.optBoolean("is_udf");
            if(isUDF) {
                Long udfId = statement.optLong("field");
                JSONObject field = WorkflowSDPODAPIUtil.getUDFDetails(udfId);
                if (field != null) {
                    statement.put("name", field.get("display_name"));
                    // Builds the criteria-style internal name of the UDF. Example: outside
                    // release, UDF id 12 gives "udf_fields.udf_pick_12", while release uses the
                    // UDF's name instead.
                    String fieldInternalName = "release".equals(entityName) ? "udf_fields." + field.get("name") : "udf_fields.udf_pick_" + field.get("id");
                    statement.put("internal_name", fieldInternalName);
                }
            } else {
                String field = statement.optString("field");
                statement.put("name", I18NUtil.getI18NFieldName(entityName, field));
            }
        } else if("Approval".equals(statementType) && statement.has("notification_content_id")) {
            // When an approval uses a notification template, its subject, content and recipients
            // come from the template, and the content is HTML-stripped when HTML notifications are
            // off.
            Long notificationContentId = statement.optLong("notification_content_id");
            JSONObject notificaitonTemplate = NotificationUtil.getNotificationTemplateDetails(notificationContentId);
            if(notificaitonTemplate!=null) {
                statement.put("subject", notificaitonTemplate.getString("subject"));
                String notifContent = notificaitonTemplate.optString("content");
                ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
                statement.put("content", sdUtil.isHtmlEnabledForNotification() ? notifContent : sdUtil.getHTMLStrippedValue(notifContent));
                statement.put("notify_to", notificaitonTemplate.optJSONObject("notify_to"));
            }
        }

        // Approval statuses are always replaced with Approved and Denied, with their ids taken
        // from ApprovalUtil, whatever the statement held.
        if("Approval".equals(statementType)) {
            JSONArray apprStatuses = new JSONArray();
            apprStatuses.put(new JSONObject().put("id", ApprovalUtil.getApprStatusId("Approved").toString()).put("name", "Approved"));
            apprStatuses.put(new JSONObject().put("id", ApprovalUtil.getApprStatusId("Denied").toString()).put("name", "Denied"));
            statement.put("statuses", apprStatuses);
        }
        if(Arrays.asList("FieldUpdate", "Notification").contains(statementType)){
            // FieldUpdate and Notification statements take their name from their action object.
            JSONObject action = statement.getJSONObject("action");
            if(action != null){
                statement.put("name", action.optString("name"));
            }
        }
    }
    @Override
    public String getTransformedConnectorSourcePort(StatementBean sourceStmt, String sourcePort) {
        try {
            sourcePort = super.getTransformedConnectorSourcePort(sourceStmt, sourcePort);
            String statementType = sourceStmt.getType().getString("name");
            // Numeric ports are converted. Switch ports are also converted when they are "null"
            // (the organization-default site) or belong to a UDF, because those ports are not
            // numeric.
            if(sourcePort.matches("\\d+") || (statementType.equals("Switch") && ((sourcePort.equals("null") || sourceStmt.optBoolean("is_udf"))))) {
                if (statementType.equals("Stage")) {
                    return "output_" + getStatusDetails(Long.valueOf(sourcePort), true).getString("name");
                } else if (statementType.equals("Switch")) {
                    if(sourceStmt.optBoolean("is_udf")) {
                        return getTransformedConnectorSourcePortForUDF(sourcePort);
                    }
                    // The entity the switched field refers to decides the name format, mirroring
                    // the cases in getIdForName.
                    String fieldEntity = EntityFields.getFieldByName(Entity.getByName(entityName), sourceStmt.optString("field")).getRefEntityName();
                    if("support_group".equals(fieldEntity)){
                        EntityBeanObject group = SDPAPIUtil.getEntityBeanObject(fieldEntity, Long.valueOf(sourcePort));
                        if(group.isNull("site")) {
                            return "output_" + group.getString("name");
                        } else {
                            return "output_" + group.getString("name") + " " +'\u00AB' + " " + group.getJSONObject("site").getString("name");
                        }
                    } else if("subcategory".equals(fieldEntity)) {
                        EntityBeanObject subcategory = SDPAPIUtil.getEntityBeanObject(fieldEntity, Long.valueOf(sourcePort));
                        return "output_" + subcategory.getString("name") + " " + '\u00AB' + " " + subcategory.getJSONObject("category").getString("name");
                    } else if("item".equals(fieldEntity)) {
                        EntityBeanObject item = SDPAPIUtil.getEntityBeanObject(fieldEntity, Long.valueOf(sourcePort));
                        EntityBeanObject subcategory = SDPAPIUtil.getEntityBeanObject("subcategory", item.getJSONObject("subcategory").getLong("id"));
                        return "output_" + item.getString("name") + " " + '\u00AB' + " " + subcategory.getString("name") + " " + '\u00AB' + " " + subcategory.getJSONObject("category").getString("name");
                    } else if("site".equals(fieldEntity) && sourcePort.equals("null")){
                        return "output_" + SDResourceBundle.getI18nMsg("sdp.admin.org.technician.organizationdefault");
                    }
                    return "output_" + SDPAPIUtil.getEntityBeanObject(fieldEntity, Long.valueOf(sourcePort)).getString("name");
                } else if (statementType.equals("Approval")) {
                    // Approval ports are named after the approval status entity.
                    return "output_" + SDPAPIUtil.getEntityBeanObject("sdp_approval_status", Long.valueOf(sourcePort)).getString("name");
                }
            }
        } catch(Exception ex) {
            LOGGER.log(Level.SEVERE, "exception while transforming connector source port");
        }
        return sourcePort;
    }
    /**
     * UDF ports already hold the value name, so only the prefix is added.
     */
    protected String getTransformedConnectorSourcePortForUDF(String sourcePort) throws Exception {
        return "output_" + sourcePort;
    }
    @Override
    public String getUntransformedConnectorSourcePort(StatementBean sourceStmt, String sourcePort) throws Exception {
        if(sourcePort.startsWith("output_")){
            sourcePort = sourcePort.substring("output_".length());
        } else{
            return sourcePort;
        }
        if(sourceStmt.getType()==null) {
            sourceStmt.setPartialObject(true);
        }
        String srcType = sourceStmt.getType().getString("name");
        if(srcType.equals("Stage")){
            Long stageId = sourceStmt.optLong("stage_id");
            // Status names are resolved within the statement's own stage, so the same name in
            // another stage does not match.
            return getStatusDetailsByDisplayName(stageId, sourcePort).getId().toString();
        } else if(srcType.equals("Switch")){
            if(sourceStmt.optBoolean("is_udf")) {
                return getUntransformedConnectorSourcePortForUDF(sourceStmt, sourcePort);
            }
            String fieldEntity = EntityFields.getFieldByName(Entity.getByName(entityName), sourceStmt.optString("field")).getRefEntityName();
            Long id = getIdForName(fieldEntity, sourcePort);
            // The organization-default site resolves to a null id, giving a null port.
            return id == null ? null : id.toString();
        } else if(srcType.equals("Approval")) {
                return ApprovalUtil.getApprStatusId(sourcePort).toString();
        } else{
            return sourcePort;
        }
    }
    /**
     * UDF port names are already the stored form, so nothing is changed.
     */
    protected String getUntransformedConnectorSourcePortForUDF(StatementBean sourceStmt, String sourcePort) throws Exception{
        return sourcePort;
    }
    @Override
    public String getTransformedConnectorTargetPort(StatementBean targetStmt, String targetPort) {
       try {
           targetPort = super.getTransformedConnectorTargetPort(targetStmt, targetPort);
           if (!targetPort.matches("\\d+")) {
               return targetPort;
           }
           String statementType = targetStmt.getType().getString("name");
           if (statementType.equals("Stage")) {
               return "input_" + getStatusDetails(Long.valueOf(targetPort), true).getString("name");
           }
       }catch(Exception ex){
           LOGGER.log(Level.SEVERE, "exception while transforming connector target port");
       }
        return targetPort;
    }
    @Override
    public String getUntransformedConnectorTargetPort(StatementBean targetStmt, String targetPort) throws Exception {
        if(targetPort.startsWith("input_")){
            targetPort = targetPort.substring("input_".length());
        } else{
            return targetPort;
        }
        if(targetStmt.getType()==null) {
            targetStmt.setPartialObject(true);
        }
        String tgtType = targetStmt.getType().getString("name");
        if (tgtType.equals("Stage")) {
            Long stageId = targetStmt.optLong("stage_id");
            return getStatusDetailsByDisplayName(stageId, targetPort).getId().toString();
        } else {
            return targetPort;
        }
    }

    @Override
    public final JSONObject getInputDataForDuplicateWorkflow(JSONObject workflow, JSONObject inputJSON) {
        workflow = super.getInputDataForDuplicateWorkflow(workflow, inputJSON);
        JSONArray statements = workflow.getJSONArray("statements");
        for (int stmtIndex = 0; stmtIndex < statements.length(); stmtIndex++) {
            StatementBean statement = (StatementBean) statements.getJSONObject(stmtIndex);
            String statementType = statement.getJSONObject("type").getString("name");
            if(Arrays.asList("Approval").contains(statementType)) {
                statement.remove("notification_content_id");
            }
            if(statementType.equals("Stage")) {
                JSONArray statuses = statement.optJSONArray("statuses");
                for (int i=0; i<statuses.length(); i++) {
                    statuses.getJSONObject(i).remove("notification_content_id");
                }
            }
        }
        return workflow;
    }
    @Override
    public Field getWorkflowInstanceField() {
        // The module field that holds workflow instance details.
        return EntityFields.getFieldByName(Entity.getByName(entityName), "workflow_instance_details");
    }
    @Override
    public JSONObject getTransformedAttributeForHistory(String statementType, JSONObject attribute) throws Exception {
        // In history, a stage_id change is recorded as the stage's internal name; every other
        // attribute gives null.
        if(statementType.equals("Stage") && attribute.getString("key").equals("stage_id")){
            return new JSONObject().put("key", "stage_internal_name").put("value", getStageDetails(Long.valueOf(attribute.getLong("value")), false).getString("internal_name"));
        }
        return null;
    }
    @Override
    protected String getStageEntityI18NName() {
        return SDResourceBundle.getI18nMsg("sdp.admin.change.changestage");
    }
    @Override
    protected String getStatusEntityI18NName() {
        return SDResourceBundle.getI18nMsg("sdp.change.stages");
    }

    @Override
    public Long getStageId(String name) throws Exception {
        return ChangeUtil.getStageId(name);
    }

    @Override
    public Long getStatusId(String stageName, String statusName) throws Exception {
        return ChangeUtil.getStatusId(stageName, statusName);
    }

    @Override
    public JSONArray getStatusIds(String stageName, String[] statusNames) {
        return ChangeUtil.getStatusIds(stageName, statusNames);
    }
}
