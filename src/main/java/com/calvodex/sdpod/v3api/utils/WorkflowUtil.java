/*
 * Stores, validates and cleans up workflow definitions for the "change" and "release" modules,
 * where a workflow is a graph of statements joined by connectors between named ports. Statement
 * and connector attributes are kept as key/value rows in an attribute table and moved to and from
 * beans by the addAttributes helpers. Validation runs statement checks first, then connector
 * checks, then start/end and path checks on the graph, and marks each bean with a "validated"
 * flag. Module-specific rules come from the subclass returned by getInstance, which the static
 * helpers call through that lookup. Parsed statements, connectors and start/end nodes are cached
 * as transient values on the WorkflowBean, and each statement carries its own incoming and
 * outgoing connector lists.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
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
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.WFHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common utility for workflow modules. Some methods may be overridden by modules.
 */
public abstract class WorkflowUtil {

    protected static final Logger LOGGER = Logger.getLogger(WorkflowUtil.class.getName());

    /**
     * workflow_action operation to attach notification content for approval and stage status statements
     */
    public static final String OPERATION_ATTACH_NOTIFICATION_CONTENT = "attach_notification_content";

    
    /**
     * Module names that handleFieldValueDelete fans out to. Each one goes through getInstance, and
     * a name that resolves to null is skipped there.
     */
    public static final List<String> WORKFLOW_MODULES = Arrays.asList("change", "release");
    /**
     * Module name this instance serves. deleteStatements and getStatementsWithAttributeReference
     * compare it case-insensitively with a statement's module name. Only the private constructor
     * leaves it null, and in that case deleteStatementOptions treats every module as matching.
     */
    protected final String entityName;

    /**
     * Key set to true on statements and workflows once validation passes.
     * validateAndPreprocessStatement returns at once when it is true, and
     * getInputDataForDuplicateWorkflow removes it so a copied workflow is validated again.
     */
    public static final String VALIDATED = "validated";
    /**
     * Statement type names. They are compared with statement.getType().getString("name") exactly,
     * so case matters.
     */
    public static final String STATEMENT_STAGE = "Stage";
    public static final String STATEMENT_SWITCH = "Switch";
    public static final String STATEMENT_NOTIFICATION = "Notification";
    public static final String STATEMENT_CONDITION = "Condition";
    public static final String STATEMENT_APPROVAL = "Approval";
    public static final String STATEMENT_STARTENDNODE = "StartEndNode";
    public static final String STATEMENT_FIELDUPDATE = "FieldUpdate";

    /**
     * Only code inside this class can call this constructor, so concrete module utils must go
     * through the protected one and supply a module name.
     */
    private WorkflowUtil() {
        entityName = null;
    }

    /**
     * Should be used by subclasses
     *
     * @param entityName
     */
    protected WorkflowUtil(String entityName) {
        this.entityName = entityName;
    }

    /**
     * Returns the responsible util instance based on the entity name
     */
    public static WorkflowUtil getInstance(String entityName) {
        // The match ignores case, so "Change" and "CHANGE" both give the change util. Any other
        // name returns null, and a null name throws NullPointerException here. Callers that chain
        // a method onto the result, such as addAttributesToDO and getSourcePort(connector,
        // module), fail for unknown modules. handleFieldValueDelete checks for null instead.
        if (entityName.equalsIgnoreCase("change")) {
            return ChangeWorkflowUtil.getInstance();
        } else if (entityName.equalsIgnoreCase("release")) {
            return ReleaseWorkflowUtil.getInstance();
        }
        return null;
    }
    
    /**
     * Lazily built caches of attribute fields. Each is filled on the first call to its getter and
     * reused for the life of the class.
     */
    private static List<Field> statementAttributeFields = null;
    private static List<Field> connectorAttributeFields = null;

    /**
     * Port names used on connectors. getOutgoingConnectorBySourcePort accepts a name given either
     * bare or with OUTPUT_PORT_PREFIX in front.
     */
    public static final String DEFAULT_INPUT_PORT = "input";
    public static final String DEFAULT_OUTPUT_PORT = "output";
    public static final String INPUT_PORT_PREFIX = "input_";
    public static final String OUTPUT_PORT_PREFIX = "output_";
    /**
     * Keys under which parsed lists and start/end nodes are stored as transient values on a
     * WorkflowBean. Once set, getStatements, getConnectors, getStartNode and getEndNode return
     * these instead of parsing again.
     */
    private static final String TRANSIENT_STATEMENTS = "statements";
    private static final String TRANSIENT_CONNECTORS = "connectors";
    private static final String TRANSIENT_STARTNODE = "start_node";
    private static final String TRANSIENT_ENDNODE = "end_node";

    /**
     * Keeps only fields flagged as dummy columns that are neither internal nor group holders.
     * These are the fields the attribute helpers below write as key/value rows and read back into
     * beans.
     */
    private static List<Field> getAttributeFields(String entityName) {
        List<Field> attributes = new ArrayList<>();
        for (Field field : EntityFields.getFields(Entity.getByName(entityName))) {
            if (field.isDummyColumn() && !field.isInternal() && !field.isGroupHolder()) {
                attributes.add(field);
            }
        }
        return attributes;
    }
    
    /**
     * Built once from the "statement" entity fields. Every later call returns the same list
     * instance, so callers must not change it.
     */
    public static List<Field> getStatementAttributeFields() {
        if (statementAttributeFields == null) {
            statementAttributeFields = getAttributeFields("statement");
        }
        return statementAttributeFields;
    }

    /**
     * Same lazy caching as the statement list, built from the "connector" entity fields.
     */
    public static List<Field> getConnectorAttributeFields() {
        if (connectorAttributeFields == null) {
            connectorAttributeFields = getAttributeFields("connector");
        }
        return connectorAttributeFields;
    }

    /**
     * Loads every attribute row whose parent id is the bean's id and maps each key to a field of
     * the entity. It puts the stored value into the bean through the entity's transformer,
     * skipping keys that match no field. transformEntityJSON then runs once over the whole bean,
     * with the request's navigation info or with null when no request is given.
     */
    public static void addAttributesToJSON(EntityBeanObject parentBean, APIRequest apiRequest, DataObject dobj, Entity entity, String attributeTable, String parentIdColumn, String keyColumn, String valueColumn) throws Exception {
        EntityTransformer transformer = entity.getTransformer();
        DataObject saDobj = DataAccessUtil.getInstance().get(attributeTable, new Criteria(Column.getColumn(attributeTable, parentIdColumn), parentBean.getId(), 0));
        Iterator<?> rows = saDobj.getRows(attributeTable);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            String key = (String) row.get(keyColumn);
            // Rows stored under the old camel-case key are read as is_start_node so they map to
            // the current field. addAttributesToDOForEdit deletes rows under the old key on the
            // next save.
            if ("isStartNode".equals(key)) { //key patch
                key = "is_start_node";
            }
            Field field = EntityFields.getFieldByName(entity, key);
            if (field != null) {
                transformer.putInJSONObject(parentBean, field, row.get(valueColumn), null);
            }
        }
        transformer.transformEntityJSON(parentBean, null, null, (apiRequest == null) ? null : apiRequest.navigationInfo);
    }

    /**
     * Batched form of addAttributesToJSON for list responses. Every element of list must be an
     * EntityBeanObject, and apiRequest must not be null because its navigationInfo is read for
     * each bean.
     */
    public static void addAttributesToJSONArray(JSONArray list, APIRequest apiRequest, ListInfo listInfo, Entity entity, String attributeTable, String parentIdColumn, String keyColumn, String valueColumn) throws Exception {
        Long[] parentIds = new Long[list.length()];
        for (int i = 0; i < list.length(); i++) {
            parentIds[i] = ((EntityBeanObject) list.get(i)).getId();
        }
        // One query fetches the attribute rows for all parent ids. For example, beans with ids 5,
        // 7 and 9 cause a single fetch, and each bean's rows are then picked from it in memory
        // below.
        DataObject saDobj = DataAccessUtil.getInstance().get(attributeTable, new Criteria(Column.getColumn(attributeTable, parentIdColumn), parentIds, 8));
        EntityTransformer transformer = entity.getTransformer();
        for (int i = 0; i < list.length(); i++) {
            EntityBeanObject parentBean = (EntityBeanObject) list.get(i);
            // Filters the fetched rows down to the current bean without another database call.
            DataObject subSaDobj = saDobj.getDataObject(attributeTable, new Criteria(Column.getColumn(attributeTable, parentIdColumn), parentBean.getId(), 0));
            Iterator<?> rows = subSaDobj.getRows(attributeTable);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                String key = (String) row.get(keyColumn);
                if ("isStartNode".equals(key)) { //key patch
                    key = "is_start_node";
                }
                Field field = EntityFields.getFieldByName(entity, key);
                if (field != null) {
                    transformer.putInJSONObject(parentBean, field, row.get(valueColumn), listInfo);
                }
            }
            transformer.transformEntityJSON(parentBean, listInfo, null, apiRequest.navigationInfo);
        }
    }

    /**
     * Writes attribute rows for a newly created statement or connector. Its identifier row must
     * already be in dobj, because the parent id for each new row is read from there. Only fields
     * listed in attrFields are considered.
     */
    public static void addAttributesToDO(DataObject dobj, APIRequest apiRequest, List<Field> attrFields, Entity entity, String attributeTable, String parentIdColumn, String keyColumn, String valueColumn) throws Exception {
        Object parentId = dobj.getFirstValue(entity.getIdentifierField().getTableName(), entity.getIdentifierField().getColumnName());
        EntityBeanObject parentBean = apiRequest.inputData.getCurrentBeanObject();
        List<String> derivedAttributes = null;
        if ("statement".equals(entity.getName())) {
        	// For statements, the module util decides which attribute keys are derived. Those are
        	// never stored, since the module works them out itself. The statement's module must be
        	// set and known to getInstance.
        	StatementBean statement = (StatementBean) parentBean;
            derivedAttributes = (List<String>) getInstance(statement.getModule().getString("name")).getDerivedAttributeKeys(statement.getType().getString("name"));
        }
        for (Field field : attrFields) {
            if((derivedAttributes != null) && derivedAttributes.contains(field.getName())) {
                continue;
            }
            // Fields that are absent or explicitly null in the input produce no row.
            if (parentBean.has(field) && !parentBean.isNull(field)) {
                Object value;
                if ("statement".equals(entity.getName())) {
                    StatementBean statement = (StatementBean) parentBean;
                    // The module turns the input value into its stored form. The default in this
                    // class returns the bean value unchanged.
                    value = getInstance(statement.getModule().getString("name")).getUntransformedStatementAttributeValue(field.getName(), statement);
                } else {
                    value = parentBean.get(field);
                }
                // An empty JSON array counts as no value. For example, "statuses": [] writes
                // nothing.
                if ((value instanceof JSONArray) && (((JSONArray) value).length() == 0)) {
                	continue;
                }
                Row row = new Row(attributeTable);
                row.set(parentIdColumn, parentId);
                row.set(keyColumn, field.getName());
                // Values are stored as text. A JSONArray becomes its JSON string and a Boolean
                // becomes "true" or "false", and addAttributesToJSON reads these strings back
                // through the transformer.
                row.set(valueColumn, String.valueOf(value));
                dobj.addRow(row);
            }
        }
    }

    /**
     * Update path for attributes. Only fields present in the input are touched, so attributes left
     * out of an edit request keep their stored rows. For each present field, a missing row with a
     * non-empty value is added. An existing row with a non-empty value is updated, and an existing
     * key set to null or an empty array is deleted.
     */
    public static void addAttributesToDOForEdit(DataObject dobj, APIRequest apiRequest, List<Field> attrFields, Entity entity, String attributeTable, String parentIdColumn, String idColumn, String keyColumn, String valueColumn) throws Exception {
        Object statementId = dobj.getFirstValue(entity.getIdentifierField().getTableName(), entity.getIdentifierField().getColumnName());
        // Existing attribute rows of this parent are merged into dobj so that the adds, updates
        // and deletes below all go through one data object.
        dobj.merge(DataAccessUtil.getInstance().get(attributeTable, new Criteria(Column.getColumn(attributeTable, parentIdColumn), statementId, 0)));
        EntityBeanObject parentBean = apiRequest.inputData.getCurrentBeanObject();
        List<String> derivedAttributes = null;
        if ("statement".equals(entity.getName())) {
        	StatementBean statement = (StatementBean) parentBean;
            derivedAttributes = (List<String>) getInstance(statement.getModule().getString("name")).getDerivedAttributeKeys(statement.getType().getString("name"));
        }
        for (Field field : attrFields) {
            if((derivedAttributes != null) && derivedAttributes.contains(field.getName())) {
                continue;
            }
            // Selects rows in dobj by attribute key only. The parent restriction comes from the
            // rows that were merged in above.
            Criteria crit = new Criteria(Column.getColumn(attributeTable, keyColumn), field.getName(), 0);
            if (parentBean.has(field)) {
                Object value;
                if ("statement".equals(entity.getName())) {
                    StatementBean statement = (StatementBean) parentBean;
                    value = getInstance(statement.getModule().getString("name")).getUntransformedStatementAttributeValue(field.getName(), statement);
                } else {
                    value = parentBean.get(field);
                }
                Row row = dobj.getRow(attributeTable, crit);
                if (row == null) {
                    if (!parentBean.isNull(field) && !((value instanceof JSONArray) && (((JSONArray) value).length() == 0))) {
                        row = new Row(attributeTable);
                        row.set(parentIdColumn, statementId);
                        row.set(keyColumn, field.getName());
                        row.set(valueColumn, String.valueOf(value));
                        dobj.addRow(row);
                    }
                } else {
                    if (!parentBean.isNull(field) && !((value instanceof JSONArray) && (((JSONArray) value).length() == 0))) {
                        // remove other rows with the same key
                        dobj.deleteRows(attributeTable, crit.and(Column.getColumn(attributeTable, idColumn), row.get(idColumn), 1));
                        row.set(valueColumn, String.valueOf(value));
                        dobj.updateRow(row);
                    } else {
                        // Null or empty input clears the attribute by removing every row under
                        // that key.
                        dobj.deleteRows(attributeTable, crit);
                    }
                }
            }
        }
        // Rows under the old isStartNode key are dropped on every edit, because reads already map
        // them to is_start_node and current values are written under that name.
        dobj.deleteRows(attributeTable, new Criteria(Column.getColumn(attributeTable, keyColumn), "isStartNode", 0)); //deleting key patch
    }

    /**************************** Statement Validation ****************************/

    protected abstract boolean statementTypeExists(String statementType);

    /**
     * checkInvalidAttributeKeys rejects a statement if any attribute present on it is not valid
     * for its type according to this method.
     */
    protected abstract Boolean isValidAttribute(String statementType, String attributeName);

    /**
     * Keys the module works out itself. Input values for them are removed before validation and
     * never written to the attribute table.
     */
    protected abstract Collection<String> getDerivedAttributeKeys(String statementType);

    /**
     * Keys that must be present on a statement of the given type. A missing one fails with code
     * 4001 and names the key.
     */
    protected abstract Collection<String> getMandatoryAttributeKeys(String statementType);

    /**
     * Decides which properties may stay inside JSON array attribute elements. It is also asked
     * about dotted names such as "property.sub" for one level of nested objects.
     */
    protected abstract boolean jsonArrayAttributePropertyExists(String statementType, String attributeKey, String propertyName);

    public abstract Long getStageId(String stageName) throws Exception;

    public abstract Long getStatusId(String stageName, String statusName) throws Exception;

    public abstract JSONArray getStatusIds(String stageName, String[] statusNames) throws Exception;

    protected abstract String getStageEntityI18NName();

    protected abstract String getStatusEntityI18NName();

    /**
     * Hook that runs after the generic statement checks and before the validated flag is set. An
     * exception thrown here leaves the statement unmarked.
     */
    protected void validateStatementForModule(StatementBean statement) throws Exception {
        // override in module util if required
    }

    /**
     * Called once for every statement attribute field, whether or not the statement carries it.
     * Overrides must handle absent keys themselves.
     */
    protected void validateStatementAttribute(String key, StatementBean statement) throws SDPAPIException {
    	// override in module util if required
    }

    /**
     * Removes any client-sent value for keys the module derives, so those values cannot survive
     * into the stored statement.
     */
    private void removeDerivedAttributes(StatementBean statement) throws Exception {
        try {
            for (String key : getDerivedAttributeKeys(statement.getType().getString("name"))) {
        		statement.remove(key);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while removing derived statement attributes");
            throw ex;
        }
    }

    /**
     * Fails on the first attribute that is present but not allowed for the statement's type. The
     * error carries the field name and type as message arguments and the field name as the error's
     * field.
     */
    private void checkInvalidAttributeKeys(StatementBean statement) throws Exception {
        try {
            String type = statement.getType().getString("name");
            for (Field field : getStatementAttributeFields()) {
        		if (statement.has(field) && !isValidAttribute(type, field.getName())) {
        			throw new SDPAPIException("sdp.admin.workflow.statement.invalidattribute", new Object[] {field.getName(), type}, 4001, field.getName());
        		}
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while checking invalid statement attributes");
            throw ex;
        }
    }

    /**
     * Presence is checked by key name only, so an attribute sent with a null value still passes
     * this check.
     */
    private void checkMandatoryAttributes(StatementBean statement) throws Exception {
        try {
            String type = statement.getType().getString("name");
            for (String key : getMandatoryAttributeKeys(type)) {
        		if (!statement.has(key)) {
        			throw new SDPAPIException("sdp.admin.workflow.statement.missingattribute", new Object[] {key, type}, 4001, key);
        		}
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while checking mandatory statement attributes");
            throw ex;
        }
    }

    /**
     * Trims JSON array attributes down to the properties the module accepts, for fields whose
     * security attribute type is "JSONArray" and whose field type is not "criteria". The value may
     * be an array or a string holding one. For example, an element {"id":"1","name":"x","extra":2}
     * becomes {"id":"1","name":"x"} when only id and name are accepted. The cleaned array then
     * replaces the attribute value.
     */
    private void removeUnnecessaryJSONArrayAttributeElements(StatementBean statement) throws Exception {
        try {
            String type = statement.getType().getString("name");
            for (Field field : getStatementAttributeFields()) {
            	String key = field.getName();
                try {
                    if (statement.has(field) && (field.getSecurityAttr() != null) && (field.getSecurityAttr().optString("type").equals("JSONArray"))
                            && (field.getType() == null || !(field.getType().equals("criteria")))) {
                        Object value = statement.get(field);
                        JSONArray jsonValues = (value instanceof JSONArray) ? (JSONArray) value : new JSONArray((String) value);
                        for (int j = 0; j < jsonValues.length(); j++) {
                            if (jsonValues.opt(j) instanceof String) {
                                continue; // plain string elements are not checked
                            }
                            JSONObject jsonValue = jsonValues.getJSONObject(j);
                            // Properties to drop are collected first and removed after the loop,
                            // because removing keys from a JSONObject while its keys() iterator is
                            // running would change the map being iterated.
                            List<String> propsToRemove = new ArrayList<>();
                            for (Iterator<String> keys = jsonValue.keys(); keys.hasNext(); ) {
                                String property = keys.next();
                                try {
                                    if (!jsonArrayAttributePropertyExists(type, key, property)) {
                                        propsToRemove.add(property);
                                    } else {
                                        if (jsonValue.opt(property) instanceof JSONObject) {
                                            for (Iterator<String> subKeys = jsonValue.optJSONObject(property).keys(); subKeys.hasNext(); ) {
                                                String subProp = subKeys.next();
                                                if (!jsonArrayAttributePropertyExists(type, key, property + "." + subProp)) {
                                                    propsToRemove.add(property + "." + subProp);
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    LOGGER.log(Level.SEVERE, "Exception while unnecessary JSONArray statement attribute elements: {0}.{1}", new Object[] {key, property});
                                    throw new SDPAPIException("sdp.admin.workflow.statement.malformedattributevalue", new Object[] {key + "." + property, type}, 4001, key);
                                }
                            }
                            for (String property : propsToRemove) {
                            	// Dotted entries come only from the one-level nested check above.
                            	// For example, "status.color" removes "color" from the object
                            	// under "status".
                            	if (property.contains(".")) {
                                    String[] strings = property.split("\\.");
                            		jsonValue.optJSONObject(strings[0]).remove(strings[1]);
                            	} else {
                                	jsonValue.remove(property);
                            	}
                            }
                        }
                        statement.put(key, jsonValues);
                    }
                } catch (SDPAPIException ex) {
                    throw ex;
                } catch (Exception ex) {
                	LOGGER.log(Level.SEVERE, "Exception while unnecessary JSONArray statement attribute elements: {0}", new Object[] {key});
                	throw new SDPAPIException("sdp.admin.workflow.statement.malformedattributevalue", new Object[] {key, type}, 4001, key);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while unnecessary JSONArray statement attribute elements");
            throw ex;
        }
    }

    /**
     * validates and preprocesses a workflow statement
     */
    public final void validateAndPreprocessStatement(StatementBean statement) throws SDPAPIException {
        try {
            // The flag set at the end of this method, or set directly by
            // updateStatementForOptionDelete, skips all checks on later calls for the same bean.
            if (statement.optBoolean("validated")) {
                return; //already validated
            }
            String type = statement.getType().getString("name");
            //statement type level validation
            if (statementTypeExists(type)) {
                //refactoring statement attributes - removing derived, extra, or malformed
                removeDerivedAttributes(statement);
                checkInvalidAttributeKeys(statement);
                checkMandatoryAttributes(statement);
                removeUnnecessaryJSONArrayAttributeElements(statement);
			}
            //Attribute validations
            for (Field attr : getStatementAttributeFields()) {
                validateStatementAttribute(attr.getName(), statement);
            }

            //statement action should be of the same module and enabled
            if(!statement.isNull("action")) {
                Long actionId = statement.getEntityBeanObject("action").getId();
                EntityBeanObject action = SDPAPIUtil.getEntityBeanObject("workflow_action", actionId);
                if(action!=null) {
                	if(!statement.getModule().getId().equals(action.getEntityBeanObject("module").getId())) {
                		throw new SDPAPIException(4001, "statement");
                	}
                	if(!action.optBoolean("is_active")) {
                		if(STATEMENT_NOTIFICATION.equals(type)) {
                			throw new SDPAPIException("sdp.admin.workflow.validation.notificationdisabled", action.optString("name"), 4001, "statement");
						} else if(STATEMENT_FIELDUPDATE.equals(type)) {
							throw new SDPAPIException("sdp.admin.workflow.validation.fieldupdatedisabled", action.optString("name"), 4001, "statement");
						}
                	}
                	if(STATEMENT_FIELDUPDATE.equals(type) && (action.isNull("field_update") || (action.optJSONArray("field_update").length() == 0))) {
                		throw new SDPAPIException("sdp.admin.action.fupdate.nofields", action.optString("name"), 4001, "statement");
                	}
                }
            }

            validateStatementForModule(statement);
            statement.put(VALIDATED, true);
        } catch (SDPAPIException apiex) {
            LOGGER.log(Level.SEVERE, "Exception while validating workflow.");
            throw apiex;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while validating workflow.");
            throw new SDPAPIException(4004);
        }
    }

    /**************************** Workflow Validation ****************************/

    protected void validateWorkflowForModule(WorkflowBean workflow) throws Exception {
        // override in module util if required
    }

    /**
     * Module-specific connector check, run by validateAndPreprocessWorkflow once per connector
     * against the already parsed statements.
     */
    public abstract void validateAndPreprocessConnector(ConnectorBean connector, List<StatementBean> statements) throws Exception;

    /**
     * Checks the statement graph in four passes: no duplicate connectors, no self-loops except on
     * Stage statements, the end node reachable from the start with every statement reachable, and
     * every statement able to reach the end node.
     */
    private void validateWorkflowPaths(WorkflowBean workflow) throws Exception {
        List<StatementBean> statements = getStatements(workflow);
        StatementBean startNode = getStartNode(workflow);
        StatementBean endNode = getEndNode(workflow);
        // no duplicate connectors
        JSONArray connectors = workflow.getJSONArray("connectors");
        // Each connector is compared only with those after it. For example, 4 connectors give 6
        // comparisons. Two connectors count as duplicates when both endpoints and both ports
        // match.
        for (int c1Index = 0; c1Index < connectors.length(); c1Index++) {
            ConnectorBean c1 = (ConnectorBean) EntityBeanObject.getNewBeanObject(Entity.getByName("connector"), connectors.getJSONObject(c1Index));
            for (int c2Index = c1Index + 1; c2Index < connectors.length(); c2Index++) {
                ConnectorBean c2 = (ConnectorBean) EntityBeanObject.getNewBeanObject(Entity.getByName("connector"), connectors.getJSONObject(c2Index));
                if (getSourceStatement(c1, statements).getKey().equals(c2.getSourceStatement().getKey()) && //same source
                        getSourcePort(c1).equals(getSourcePort(c2)) && //and same source port
                        getTargetStatement(c1, statements).getKey().equals(getTargetStatement(c2, statements).getKey()) && //same target
                        getTargetPort(c1).equals(getTargetPort(c2)) //and same target port
                        ) {
                    throw new SDPAPIException(4008, "connectors");
                }
            }

            // A connector that leads from a statement back to itself is allowed only when that
            // statement is a Stage.
            if (getSourceStatement(c1, statements).getKey().equals(getTargetStatement(c1, statements).getKey())
                    && !getSourceStatement(c1, statements).getType().getString("name").equals(STATEMENT_STAGE)) { //same source target - no loop
                throw new SDPAPIException("sdp.admin.workflow.validation.loop", 4001, "connectors");
            }
        }

        // must have at least one path from start node to end node
        // check the following, from startnode, traverse through all connectors (ignore ports), find if end node is a descendant
        boolean hasStartToEndPath = false;

        Set<StatementBean> traversed = new HashSet<>();
        Set<StatementBean> toBeTraversed = new HashSet<>();
        traversed.add(startNode);
        toBeTraversed.addAll(getNextStatements(startNode, statements));
        while (!toBeTraversed.isEmpty()) {
            Set<StatementBean> children = new HashSet<>();
            for (StatementBean statement : toBeTraversed) {
                if (isEndNode(statement)) {
                    hasStartToEndPath = true;
                }
                children.addAll(getNextStatements(statement, statements));
            }
            traversed.addAll(toBeTraversed);
            children.removeAll(traversed); // to avoid running into infinite loops of handled loops in statements
            toBeTraversed = children;
        }
        if (!hasStartToEndPath) {
            throw new SDPAPIException("sdp.admin.workflow.validation.nostarttoendpath", 4001);
        }
        // check if all statements reachable from start node
        if (statements.size() > traversed.size()) {
            throw new SDPAPIException("sdp.admin.workflow.validation.unreachableflow", 4001);
        }

        // check none of the statements are dead ends. ie, from those statements we should be able to reach end node

        Set<StatementBean> traversedBack = new HashSet<>();
        Set<StatementBean> toBeTraversedBack = new HashSet<>();
        toBeTraversedBack.add(endNode);
        toBeTraversedBack.addAll(getPrevStatements(endNode, statements));
        while (!toBeTraversedBack.isEmpty()) {
            Set<StatementBean> parents = new HashSet<>();
            for (StatementBean statement : toBeTraversedBack) {
                parents.addAll(getPrevStatements(statement, statements));
            }
            traversedBack.addAll(toBeTraversedBack);
            parents.removeAll(traversedBack); // to avoid running into infinite loops of handled loops in statements
            toBeTraversedBack = parents;
        }
        // check if end node is reachable from all statements
        if (statements.size() > traversedBack.size()) {
            throw new SDPAPIException("sdp.admin.workflow.validation.deadend", 4001);
        }
    }

    /**
     * Unlike statement validation, there is no early return on the validated flag, so the whole
     * graph is checked on every call. Statements are checked before connectors, and the start/end
     * and path checks come last.
     */
    public final void validateAndPreprocessWorkflow(WorkflowBean workflow) throws SDPAPIException {
        try {
            List<StatementBean> statements = getStatements(workflow);
            for (StatementBean statement : statements) {
            	// Workflow's module should be available during their validation
            	statement.put("module", workflow.getEntityBeanObject("module"));
            	validateAndPreprocessStatement(statement);
        	}
            for (ConnectorBean connector : getConnectors(workflow)) {
                validateAndPreprocessConnector(connector, statements);
            }

            // start and end statement checks
            StatementBean startNode = getStartNode(workflow);
            StatementBean endNode = getEndNode(workflow);
            if (startNode == null || endNode == null) {
                throw new SDPAPIException("sdp.admin.workflow.validation.missingstartend", 4001, "statements");
            }
            // The start node may have no incoming connectors and the end node no outgoing ones.
            // isEndNode treats any StartEndNode whose is_start_node is not true as the end.
            if (!getIncomingConnectors(startNode).isEmpty() || !getOutgoingConnectors(endNode).isEmpty()) {
                throw new SDPAPIException("sdp.admin.workflow.validation.missingconnector", 4001, "statements");
            }

            validateWorkflowPaths(workflow);
            validateWorkflowForModule(workflow);
            workflow.put(VALIDATED, true);
        } catch (SDPAPIException apiex) {
            LOGGER.log(Level.SEVERE, "Exception while validating workflow.");
            throw apiex;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while validating workflow.");
            throw new SDPAPIException(4004);
        }
    }

    /**************************** Statement ****************************/

    public abstract Object getTransformedStatementAttributeValue(String key, StatementBean statement) throws Exception;

    /**
     * Default conversion from the input form to the stored form of an attribute, returning the
     * value unchanged. addAttributesToDO and addAttributesToDOForEdit call it for statements to
     * get the value to persist.
     */
    public Object getUntransformedStatementAttributeValue(String key, StatementBean entityJSON) throws Exception {
        return entityJSON.get(key);
    }

    public abstract void getTransformedStatement(StatementBean statement) throws Exception;

    /**************************** Connector ****************************/

    public String getTransformedConnectorSourcePort(StatementBean sourceStmt, String sourcePort) {
        return sourcePort;
    }

    public String getTransformedConnectorTargetPort(StatementBean targetStmt, String targetPort) {
        return targetPort;
    }

    public String getUntransformedConnectorSourcePort(StatementBean sourceStmt, String sourcePort) throws Exception {
        return sourcePort;
    }

    public String getUntransformedConnectorTargetPort(StatementBean targetStmt, String targetPort) throws Exception {
        return targetPort;
    }

    /**************************** Delete Handlers ****************************/

    public abstract void handleStatusDelete(Long stageId, String stageName, Long statusId, String statusName, boolean isDeleteSuccess) throws Exception;

    /**
     * Gives every workflow module a chance to react to a deleted field value, skipping any module
     * that getInstance cannot resolve.
     */
    public static void handleFieldValueDelete(String fieldEntity, Long valueId, String valueName, boolean isDeleteSuccess) throws Exception {
        for (String module : WORKFLOW_MODULES) {
            WorkflowUtil util = getInstance(module);
            if(util!=null) {
                util.handleFieldValueDeleteInModule(fieldEntity, valueId, valueName, isDeleteSuccess);
            }
        }
    }
	
	protected abstract void handleFieldValueDeleteInModule(String fieldEntity, Long valueId, String valueName, boolean isDeleteSuccess) throws Exception;

	public abstract void handleUDFValueDelete(Long udfId, String value, String reason) throws Exception;

	public abstract void handleUDFDelete(Long udfId, String reason) throws Exception;

	/**
	 * Deletes every statement listed under the action's "statements", using a translated reason
	 * that names the action. Each element must be an EntityBeanObject. With isDeleteSuccess false,
	 * deleteStatement only processes the connectors and leaves the statements in place.
	 */
	public static void handleActionDelete(EntityBeanObject action, boolean isDeleteSuccess) throws Exception {
        JSONArray statements = action.optJSONArray("statements");
		if (statements != null) {
        	String reason = SDResourceBundle.getI18nMsg("sdp.workflow.history.description.actiondelete", new Object[] {action.optString("name")});
			for (int i = 0; i < statements.length(); i++) {
                Long statementId = ((EntityBeanObject) statements.getJSONObject(i)).getId();
				deleteStatement(statementId, reason, isDeleteSuccess);
			}
		}
	}

	/**************************** Other ****************************/

    public abstract EntityBeanObject getStageDetails(Long stageId, boolean needEntityClass) throws Exception;

    public abstract EntityBeanObject getStageDetailsByInternalName(String internalName, boolean needEntityClass) throws Exception;

    public abstract EntityBeanObject getStatusDetails(Long statusId, boolean needEntityClass) throws Exception;

    public abstract EntityBeanObject getRoleDetails(Long roleId) throws Exception;

    /**
     * Finds statement_attribute records whose key is attr and, as an and-ed child criterion, whose
     * value is attrValue. Only statements of this util's module and of the given type are deleted.
     * A failure on one statement is logged and the loop moves on to the rest.
     */
    protected void deleteStatements(String statementType, String attr, Object attrValue, String reason, boolean isDeleteSuccess) throws Exception {
        JSONObject crit = RuleParser.getCriteriaObject("key", attr, 0).put("children", new JSONArray().put(RuleParser.getCriteriaObject("value", attrValue, 0).put("logical_operator", "and")));
        JSONArray attrs = WorkflowSDPODAPIUtil.getList("statement_attribute", crit);
        if (attrs != null) {
    		for (int i = 0; i < attrs.length(); i++) {
        		try {
        			Long statementId = attrs.getJSONObject(i).getJSONObject("statement").getLong("id");
					StatementBean statement = getStatementDetails(statementId);
					if (statement.getModule().getString("name").equalsIgnoreCase(entityName) && statement.getType().getString("name").equals(statementType)) {
		        		deleteStatement(statementId, reason, isDeleteSuccess);
					}
				} catch (Exception ex) {
					LOGGER.log(Level.SEVERE, "Delete {0} module {1} statement with attribute ({2}:{3}) failed:", new Object[] { entityName, statementType, attr, attrValue });
					LOGGER.log(Level.SEVERE, "Exception :: ", ex);
				}
			}
        }
    }
    
    /**
     * Removes only the first element whose "id" text equals id, then stops. Every element must be
     * a JSONObject with an "id".
     */
    public boolean removeIdFromJSONArray(JSONArray array, String id) {
        for(int i=0; i<array.length(); i++)
        {
            if(array.getJSONObject(i).getString("id").equals(id)) {
                array.remove(i);
                return true;    // id found, so remove and return true
            }
        }
        return false; //id not found, no elements deleted
    }
    
    /**
     * Removes one option id from matching statements. For example, a Switch statement with options
     * [{"id":"a"},{"id":"b"}] and optionValue "a" keeps [{"id":"b"}] and is updated through
     * updateStatementForOptionDelete. If "a" were its only option, the statement would be deleted
     * instead. A statement is changed only when the id was really found and removed.
     */
    protected void deleteStatementOptions(String statementType, String filterAttr, String filterValue, String optionsAttr, String optionValue, String reason, boolean isDeleteSuccess) throws Exception {
        JSONObject crit = RuleParser.getCriteriaObject("key", optionsAttr, 0).put("children", new JSONArray().put(RuleParser.getCriteriaObject("value", optionValue, 12).put("logical_operator", "and")));
        JSONArray attrs = WorkflowSDPODAPIUtil.getList("statement_attribute", crit);
        if (attrs != null) {
    		for (int i = 0; i < attrs.length(); i++) {
        		try {
        			Long statementId = attrs.getJSONObject(i).getJSONObject("statement").getLong("id");
					StatementBean statement = getStatementDetails(statementId);
                    // A null entityName lets statements of any module match.
                    boolean correctModule = (entityName == null) || statement.getModule().getString("name").equalsIgnoreCase(entityName);
                    boolean correctStatement = statement.getType().getString("name").equals(statementType) && statement.has(filterAttr) && statement.opt(filterAttr).equals(filterValue);

					if (correctModule && correctStatement && statement.has(optionsAttr)) {
                        boolean removed = removeIdFromJSONArray(statement.optJSONArray(optionsAttr), optionValue);
                        if(removed) {
                            if(statement.optJSONArray(optionsAttr).length()<=0) {
                                deleteStatement(statement.getId(), reason, isDeleteSuccess);
                            }
                            else {
                                updateStatementForOptionDelete(statement, reason, isDeleteSuccess);
                            }
                        }
					}
				} catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Delete {0} {1} from {2}-statements failed", new Object[] {optionsAttr, optionValue, statementType });
                    LOGGER.log(Level.SEVERE, "Exception occurred", ex);
				}
			}
        }
    }

	/**
	 * True only for a StartEndNode statement whose is_start_node is present and true.
	 */
	public static boolean isStartNode(StatementBean statement) {
		return statement.getType().getString("name").equals(STATEMENT_STARTENDNODE) && statement.has("is_start_node") && statement.optBoolean("is_start_node");
	}

	/**
	 * Any StartEndNode that is not a start node counts as an end node, including one with no
	 * is_start_node at all. The two checks therefore split every StartEndNode statement between
	 * them.
	 */
	public static boolean isEndNode(StatementBean statement) {
		return statement.getType().getString("name").equals(STATEMENT_STARTENDNODE) && (!statement.has("is_start_node") || !statement.optBoolean("is_start_node"));
	}

    /**
     * Parses the workflow's statements once and caches the list. Each JSON element is replaced in
     * the workflow's "statements" array by its StatementBean, so the array and the cached list
     * hold the same objects. A "connectors" array must be present. Later changes to the workflow
     * JSON are not picked up once the cache is set.
     */
    public static List<StatementBean> getStatements(WorkflowBean workflow) throws Exception {
        List<StatementBean> statements = (List<StatementBean>) workflow.getTransientValue(TRANSIENT_STATEMENTS);
		if (statements == null) {
            // A saved workflow, one with an id, that arrives without statements is marked partial.
            if(workflow.isNull("statements") && !workflow.isNull("id")) {
                workflow.setPartialObject(true);
            }
            JSONArray statementsJSON = (JSONArray) workflow.opt("statements");
			JSONArray connectorsJSON = workflow.getJSONArray("connectors");
			statements = new ArrayList<>();
			for (int stmtIndex = 0; stmtIndex < statementsJSON.length(); stmtIndex++) {
				JSONObject statementJSON = statementsJSON.getJSONObject(stmtIndex);
				// createStatement also attaches this statement's incoming and outgoing connectors,
				// which the graph walks in validateWorkflowPaths depend on.
				StatementBean statement = createStatement(statementJSON, connectorsJSON);
				statements.add(statement);
				statementsJSON.put(stmtIndex, statement);
        	}
            workflow.setTransientValue(TRANSIENT_STATEMENTS, statements);
        }
        return statements;
    }

    /**
     * Parses and caches connectors the same way getStatements does. createStatement builds its own
     * connector beans from the same array for the per-statement lists.
     */
    public static List<ConnectorBean> getConnectors(WorkflowBean workflow) throws Exception {
        List<ConnectorBean> connectors = (List<ConnectorBean>) workflow.getTransientValue(TRANSIENT_CONNECTORS);
		if (connectors == null) {
			connectors = new ArrayList<>();
            if(workflow.isNull("connectors")) {
                workflow.setPartialObject(true);
            }
            JSONArray connectorsJSON = workflow.optJSONArray("connectors");
			for (int stmtIndex = 0; stmtIndex < connectorsJSON.length(); stmtIndex++) {
				JSONObject connectorJSON = connectorsJSON.getJSONObject(stmtIndex);
				ConnectorBean connctor = (ConnectorBean) EntityBeanObject.getNewBeanObject(Entity.getByName("connector"), connectorJSON);
				connectors.add(connctor);
				connectorsJSON.put(stmtIndex, connctor);
        	}
            workflow.setTransientValue(TRANSIENT_CONNECTORS, connectors);
        }
        return connectors;
    }

	/**
	 * Looks up the workflow flagged as default for the module and returns the first match, or null
	 * when there is none. Any failure in the lookup becomes code 4004.
	 */
	public static WorkflowBean getDefaultWorkflow(Long moduleId) throws SDPAPIException {
		try {
			JSONObject crit = RuleParser.getCriteriaObject("is_default", true, 0).put("children", new JSONArray().put(RuleParser.getCriteriaObject("module.id", moduleId, 0).put("logical_operator", "and")));
			JSONArray workflows = WorkflowSDPODAPIUtil.getList("workflow", crit);
			if ((workflows != null) && (workflows.length() > 0)) {
				return (WorkflowBean) EntityBeanObject.getNewBeanObject(Entity.getByName("workflow"), workflows.getJSONObject(0));
			}
            return null; //no default workflow found for the module
        } catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while getting default workflow");
			throw new SDPAPIException(4004);
        }
	}

	public static WorkflowBean getWorkflow(Long workflowId) throws Exception {
		return (WorkflowBean) SDPAPIUtil.getEntityBeanObject("workflow", workflowId);
	}

	/**
	 * Builds a lightweight workflow bean holding only id, name, type and the validated flag,
	 * copied from the cached map. The id is stored as text, and the workflow must be present in
	 * the cache.
	 */
	public static EntityBeanObject getPartialDataFromCache(Long workflowId) throws Exception {
		EntityBeanObject wfObjectFromCache = getWorkflowBaseDetailsFromCache().get(workflowId);
		EntityBeanObject wfObject = EntityBeanObject.getNewBeanObject(Entity.getByName("workflow"));
        wfObject.putOpt("id", workflowId.toString());
		wfObject.putOpt("name", wfObjectFromCache.get("name"));
		wfObject.putOpt("type", wfObjectFromCache.get("type"));
		wfObject.putOpt(VALIDATED, wfObjectFromCache.get(VALIDATED));
		return wfObject;
	}

	/**
	 * Caches all Workflow rows under WORKFLOW_BEAN_MAP with the Workflow table as its dependency.
	 * Deleted workflows are included and exposed as "inactive". An empty result is cached too, so
	 * the query runs again only once the cache entry is gone.
	 */
	public static HashMap<Long, EntityBeanObject> getWorkflowBaseDetailsFromCache() throws Exception {
    	HashMap<Long, EntityBeanObject> wfMap = (HashMap<Long, EntityBeanObject>)CacheUtil.getFromCache("WORKFLOW_BEAN_MAP");
    	if(wfMap == null) {
    		wfMap = new HashMap<>();
    		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Workflow"));
			selectQuery.addSelectColumn(Column.getColumn("Workflow", "WORKFLOWID"));
			selectQuery.addSelectColumn(Column.getColumn("Workflow", "WORKFLOWNAME"));
			selectQuery.addSelectColumn(Column.getColumn("Workflow", "TYPE"));
			selectQuery.addSelectColumn(Column.getColumn("Workflow", "ISDEFAULT"));
			selectQuery.addSelectColumn(Column.getColumn("Workflow", "ISDELETED"));
			selectQuery.addSelectColumn(Column.getColumn("Workflow", "MODULEID"));
			selectQuery.addSelectColumn(Column.getColumn("Workflow", "ISVALIDATED"));
			DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
			if (dataObject != null && !dataObject.isEmpty()) {
				for (Iterator it = dataObject.getRows("Workflow"); it.hasNext(); ) {
					Row wfRow = (Row) it.next();
					EntityBeanObject wfObject = EntityBeanObject.getNewBeanObject(Entity.getByName("workflow"));
                    wfObject.putOpt("id",wfRow.get("WORKFLOWID"));
					wfObject.putOpt("name", wfRow.get("WORKFLOWNAME"));
					wfObject.putOpt("type", wfRow.get("TYPE"));
					wfObject.putOpt("is_default", wfRow.get("ISDEFAULT"));
					wfObject.putOpt("inactive", wfRow.get("ISDELETED"));
					wfObject.putOpt(VALIDATED, wfRow.get("ISVALIDATED"));
					wfObject.putOpt("module", ((CachedEntityHandler) Entity.getByName("workflow_module").getHandlerInstance()).getPartialData(wfRow.getLong("MODULEID")));
                    wfMap.put((Long) wfRow.get("WORKFLOWID"), wfObject);
                }
			}
			CacheUtil.addToCache("WORKFLOW_BEAN_MAP",wfMap,Collections.singletonList("Workflow"));
		}
		return wfMap;
	}

	/**
	 * Sends an update carrying the reason, under the "invalidate" operation, for the workflow.
	 * Failures are only logged, so the calling delete or clean-up keeps going.
	 */
	public static void invalidateWorkflow(Long workflowId, String reason) {
		try {
			JSONObject inputData = new JSONObject().put("reason", reason);
			SDPAPIUtil.invokeAPICall("workflow", workflowId, EntityOperation.UPDATE, inputData, null, "invalidate", false, null, true, null);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "workflow invalidation falied id:{0}", new Object[] { workflowId });
			LOGGER.log(Level.SEVERE, "Exception: ", ex);
		}
	}

	// for transformed form - override in modules
    public List<Long> getStages(WorkflowBean workflow) throws Exception {
        return new ArrayList<>();
    }

    // for transformed form - override in modules
    public List<Long> getStatuses(WorkflowBean workflow, Long stageId) throws Exception {
        return new ArrayList<>();
	}

    public Set<String> getFields(WorkflowBean workflow) throws Exception {
		return new HashSet<>();
    }

    /**
     * Linear search by id. Any exception, such as a null id or list, is swallowed and gives null,
     * the same as no match.
     */
    public static StatementBean findCurrentStatement(Long currentStatementId, List<StatementBean> statements) {
		try {
			for (StatementBean statement : statements) {
				if (currentStatementId.equals(statement.getId())) {
					return statement;
        		}
        	}
		} catch (Exception ex) {
		}
		return null;
	}

    public abstract Field getWorkflowInstanceField();

	// workflow id and module name cached for the current thread
	private static ThreadLocal<Object[]> workflowModule = new ThreadLocal<>();
    private static final String TRANSIENT_INCOMING_CONNECTORS = "incoming_connectors";
    private static final String TRANSIENT_OUTGOING_CONNECTORS = "outgoing_connectors";
    
    /**
     * On a miss, joins Workflow to the entity table on the module id and takes the NAME of the
     * first row. The result, even null, replaces the thread's cached pair.
     */
    public static String getWorkflowModuleFromThreadLocal(Long workflowId) throws Exception {
		Object[] module = workflowModule.get();
        if ((module != null) && (module[0].equals(workflowId))) {
			return (String) module[1];
		}
        SelectQuery query = new SelectQueryImpl(Table.getTable("Workflow"));
        query.addJoin(new Join("Workflow", "SDPOD_Entity", new String[] { "MODULEID" }, new String[] { "ID" }, 2));
        query.addSelectColumn(Column.getColumn("Workflow", "WORKFLOWID"));
        query.addSelectColumn(Column.getColumn("Workflow", "MODULEID"));
        query.addSelectColumn(Column.getColumn("SDPOD_Entity", "*"));
        query.setCriteria(new Criteria(Column.getColumn("Workflow", "WORKFLOWID"), workflowId, 0));
        DataObject wfDO = DataAccessUtil.getInstance().get(query);
        String moduleName = (String) wfDO.getFirstValue("SDPOD_Entity", "NAME");
        workflowModule.set(new Object[] { workflowId, moduleName });
        return moduleName;
    }
  
    /**
     * Prefers the module embedded in the bean. Otherwise it looks the module up by workflow id,
     * and any failure in that lookup gives null.
     */
    public static String getModule(WorkflowBean workflow) {
        EntityBeanObject module = null;
        if (workflow.has("module")) {
            module = workflow.getEntityBeanObject("module");
			return module.getString("name");
        }
        try {
            return getWorkflowModuleFromThreadLocal(workflow.getId());
		} catch (Exception ex) {
			return null;
		}
    }

    // Utility function to check if criteria has a condition on the field
    protected boolean criteriaHasField(JSONArray criteria, String field, String value) {
        for (int i = 0; i < criteria.length(); i++) {
            try {
                String fieldName = criteria.getJSONObject(i).get("field").toString();
                String udfFieldName = fieldName;
                if (field.startsWith("udf")) {
                    udfFieldName = udfFieldName.substring("udf_fields.".length());
                }
                if (field.equals(fieldName) || field.equals(udfFieldName)) {
                    if (value == null) {
                        return true;
                    } else {
                        JSONArray values = criteria.getJSONObject(i).getJSONArray("values");
                        for (int j = 0; j < values.length(); j++) {
                            // A value matches either as plain text or through the "id" of a JSON
                            // object element. For example, an element {"id":5,"name":"High"} fails
                            // the text check for "5", then matches on optString("id").
                            if (value.equals(values.opt(j).toString())) {
                                return true;
                            } else {
                                JSONObject valObj = null;
                                try {
                                    valObj = new JSONObject(values.optString(j));
                                } catch (JSONException ex) {
                                    //ignore
                                }
                                if (valObj != null && value.equals(valObj.optString("id").toString())) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while checking if criteria has field: {0}", e);
            }
        }
        return false;
    }

    /**
     * Collects the distinct workflow ids of statements that reference the field value, so each
     * workflow is invalidated once. Failures are only printed to standard error.
     */
    protected void invalidateWorkflowForField(String statementType, String fieldName, Long value, String reason) {
        try {
            Collection<StatementBean> statements = getStatementsWithFieldReference(statementType, false, fieldName, value.toString());
            Set<Long> workflows = new HashSet<>();
            for (StatementBean statement : statements) {
                workflows.add(statement.getWorkflow().getId());
            }
            for (Long workflowId : workflows) {
                invalidateWorkflow(workflowId, reason);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same as invalidateWorkflowForField but for user-defined fields. The module is asked with
     * isUDF true and the UDF id as text.
     */
    protected void invalidateWorkflowsForUDF(String statementType, Long udfId, String value, String reason) {
        try {
            Collection<StatementBean> statements = getStatementsWithFieldReference(statementType, true, udfId.toString(), value);
            Set<Long> workflows = new HashSet<>();
            for (StatementBean statement : statements) {
                workflows.add(statement.getWorkflow().getId());
            }
            for (Long workflowId : workflows) {
                invalidateWorkflow(workflowId, reason);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Caches the first statement that passes isStartNode. If none does, nothing is cached and
     * every call scans again and returns null.
     */
    public static StatementBean getStartNode(WorkflowBean workflow) throws Exception {
        if (workflow.getTransientValue(TRANSIENT_STARTNODE) == null) {
            for (StatementBean statement : getStatements(workflow)) {
                if (isStartNode(statement)) {
                    workflow.setTransientValue(TRANSIENT_STARTNODE, statement);
                    break;
            	}
            }
        }
        return (StatementBean) workflow.getTransientValue(TRANSIENT_STARTNODE);
    }

    /**
     * Caches the first statement that passes isEndNode, and behaves like getStartNode when there
     * is none.
     */
    public static StatementBean getEndNode(WorkflowBean workflow) throws Exception {
        if (workflow.getTransientValue(TRANSIENT_ENDNODE) == null) {
            for (StatementBean statement : getStatements(workflow)) {
                if (isEndNode(statement)) {
                    workflow.setTransientValue(TRANSIENT_ENDNODE, statement);
                    break;
            	}
            }

        }
        return (StatementBean) workflow.getTransientValue(TRANSIENT_ENDNODE);
    }

	/** **************************** Notification Content ******************************* **/

    /**
     * Attaches the notification content to statements for Approvals and stage statuses
     */
    public static APIResult attachNotificationContent(APIRequest apiRequest) throws Exception {
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("statement_attribute");

		try {
    		Long statementId = apiRequest.navigationInfo.getParentId();
            JSONObject inputData = apiRequest.inputData.getInputJSON().getJSONObject("statement") ;
    		String statementType = inputData.getJSONObject("type").getString("name");
    		Long statusId = statementType.equals(STATEMENT_STAGE) ? inputData.getLong("status_id") : null;
    		String notificationType = getNotificationTemplateType(statementType, statusId) + "_" + statementId;
            //get notification content id
    		SelectQuery sq = new SelectQueryImpl(Table.getTable("NotificationContent"));
    		sq.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"));
    		sq.setCriteria(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), (Object) notificationType, 0));
    		DataObject dobjNot = DataAccessUtil.getInstance().get(sq);
    		Long notificationContentId = (Long) dobjNot.getFirstValue("NotificationContent", "NOTIFICATIONCONTENTID");
            //attach the notification content to statement
            if (STATEMENT_APPROVAL.equals(statementType)) {
            	//add to statement attribute if not present
            	SelectQuery sqAttr = new SelectQueryImpl(Table.getTable("Statement_Attribute"));
            	sqAttr.addSelectColumn(Column.getColumn("Statement_Attribute", "*"));
            	Criteria critAttr = new Criteria(Column.getColumn("Statement_Attribute", "STATEMENTID"), (Object) statementId, 0);
            	critAttr = critAttr.and(Column.getColumn("Statement_Attribute", "ATTRIBUTE_KEY"), (Object) "notification_content_id", 0);
            	sqAttr.setCriteria(critAttr);
            	DataObject dobjAttr = DataAccessUtil.getInstance().get(sqAttr);
            	// The notification_content_id attribute is added only when the statement has none
            	// yet. An existing one is left as it is.
            	if (dobjAttr.isEmpty()) {
                    Row row = new Row("Statement_Attribute");
            		row.set("ATTRIBUTE_KEY", "notification_content_id");
                    row.set("ATTRIBUTE_VALUE", notificationContentId);
                    row.set("STATEMENTID", statementId);
                    dobjAttr.addRow(row);
                    DataAccessUtil.getInstance().add(dobjAttr);
                }
            } else if (STATEMENT_STAGE.equals(statementType)) {
            	//update in statuses
            	SelectQuery sqAttr = new SelectQueryImpl(Table.getTable("Statement_Attribute"));
                sqAttr.addSelectColumn(Column.getColumn("Statement_Attribute", "*"));
            	Criteria critAttr = new Criteria(Column.getColumn("Statement_Attribute", "STATEMENTID"), (Object) statementId, 0);
                critAttr = critAttr.and(Column.getColumn("Statement_Attribute", "ATTRIBUTE_KEY"), (Object) "statuses", 0);
            	sqAttr.setCriteria(critAttr);
            	DataObject dobjAttr = DataAccessUtil.getInstance().get(sqAttr);
            	// Expects the Stage statement to already have a statuses attribute row. Its JSON
            	// text is parsed, changed and written back as text.
            	Row row = dobjAttr.getFirstRow("Statement_Attribute");
            	JSONArray statuses = new JSONArray((String) row.get("ATTRIBUTE_VALUE"));
            	for (int i = 0; i < statuses.length(); i++) {
            		JSONObject status = statuses.getJSONObject(i);
            		// Only the first status whose id matches gets the content id. The other
            		// statuses are written back unchanged.
            		if (statusId.equals(status.getLong("id"))) {
            			status.put("notification_content_id", notificationContentId);
                        break;
                    }
            	}
                row.set("ATTRIBUTE_VALUE", statuses.toString());
            	dobjAttr.updateRow(row);
            	DataAccessUtil.getInstance().update(dobjAttr);
            }
        } catch (Exception ex) {
			em.addFailure(ex);
		} finally {
			er.addMessages(em);
        }
		return new APIResult(er);
    }

    /**
     * adds the subrequests attaching notification content for approval & stage statements
     */
	public static void addAttachNotificationContentSubRequest(APIRequest apiRequest) throws Exception {
        // Queues one sub-request for an Approval statement, and for a Stage statement one per
        // status with override_notification set, each carrying that status_id. Each sub-request
        // uses the request's entityId as the statement id and is tagged with the
        // attach_notification_content operation name.
        JSONObject inputData = apiRequest.inputData.getCurrentBeanObject();
        String statementType = inputData.getJSONObject("type").getString("name");
        Long statementId = apiRequest.entityId;
        Field fieldNotif = EntityFields.getFieldByName(Entity.getByName("statement"), "notification_template");
        if (statementType.equals(STATEMENT_APPROVAL)){
            //create subrequest
            JSONObject inputJSONStmt = new JSONObject().put("type", new JSONObject().put("name", statementType));
            InputData inputDataStmt = new InputData(inputJSONStmt, Entity.getByName("statement"), statementId);
            APIRequest subrStmt = apiRequest.addSubRequest(fieldNotif, inputDataStmt, true);
			subrStmt.convenienceOperationName = OPERATION_ATTACH_NOTIFICATION_CONTENT;
        } else if (statementType.equals(STATEMENT_STAGE)) {
            //create subrequest for every overridden status
            JSONArray statuses = inputData.optJSONArray("statuses");
            for(int i=0; i<statuses.length(); i++){
                JSONObject status = statuses.getJSONObject(i);
                Long statusId = status.getLong("id");
                Boolean overrideNotification = status.optBoolean("override_notification");
                if(overrideNotification){
                    JSONObject inputJSONStmt = new JSONObject().put("type", new JSONObject().put("name", statementType)).put("status_id", statusId);
                    InputData inputDataStmt = new InputData(inputJSONStmt, Entity.getByName("statement"), statementId);
                    APIRequest subrStmt = apiRequest.addSubRequest(fieldNotif, inputDataStmt, true);
					subrStmt.convenienceOperationName = OPERATION_ATTACH_NOTIFICATION_CONTENT;
                }
            }
        }
    }

	/**************************** Statement ****************************/

    public static StatementBean getStatementDetails(Long statementId) {
		try {
            return (StatementBean) SDPAPIUtil.getEntityBeanObject("statement", statementId);
		} catch (Exception e) {
			e.printStackTrace();
        }
		return null;
    }

	// delete all connectors and then the statement
    public static void deleteStatement(Long statementId, String reason, boolean isDeleteSuccess) throws Exception {
		deleteConnectorsForStatement(statementId, reason, isDeleteSuccess); //will invalidate workflows and adds delete history
        if (isDeleteSuccess) {
            StatementBean statement = getStatementDetails(statementId);
            WorkflowBean workflow = statement.getWorkflow();
            if (workflow != null) {
                addWorkflowHistoryForChildOperation(workflow.getId(), "statement", "statement_delete", reason, statement);
            }

            APIResult result = WorkflowSDPODAPIUtil.getAPIResultFormJSON(statementId, EntityOperation.DELETE, "statement", null, "/statements", false);
            if (result.er.getFinalStatus().equals(MessageType.FAILED)) {
                LOGGER.log(Level.SEVERE, "statement delete failed. (reason: {0})", new Object[] { reason });
            }
        }
    }

    /**
     * An id of null or the text "null" matches elements whose id is JSON null. Any other id is
     * compared as text. For example, [{"id":null},{"id":"3"}] contains both "null" and "3". Every
     * element must be a JSONObject with an "id".
     */
    public static boolean jsonArrayHasId(JSONArray array, String id) {
        for (int i = 0; i < array.length(); i++) {
            if (((id == null) || id.equals("null")) && (array.optJSONObject(i).get("id") == JSONObject.NULL)) {
                return true;
            } else if ((array.optJSONObject(i).get("id") != JSONObject.NULL) && array.getJSONObject(i).optString("id").equals(id)) {
                return true;
            }
        }
        return false;
	}



	/**
	 * Compares the stored statement with the edited bean. Every option id in the stored list that
	 * is missing from the edited list has its port's connectors handled by
	 * deleteConnectorsForPort. For example, stored options [a,b,c] edited to [a,c] handle port b
	 * only. Stage and Approval keep their options in "statuses", and Switch in "options".
	 */
	public static void updateStatementForOptionDelete(StatementBean statement, String reason, boolean isDeleteSuccess)
			throws Exception {
		StatementBean oldStmtBean = getStatementDetails(statement.getId());
		String statementType = oldStmtBean.getType().getString("name");
		EntityBeanObject workflow = oldStmtBean.getEntityBeanObject("workflow");
		int connectorsMatched = 0;

		if (workflow != null) {
			// delete connectors of the removed options
			String optionsAttr = null;
			switch (statementType) {
				case STATEMENT_STAGE:
					optionsAttr = "statuses";
					break;
				case STATEMENT_SWITCH:
                    optionsAttr = "options";
                    break;
				case STATEMENT_APPROVAL:
                    optionsAttr = "statuses";
					break;
			}
			if(optionsAttr != null) {
                JSONArray oldAttrs = oldStmtBean.optJSONArray(optionsAttr);
                for (int attrIndex = 0; attrIndex < oldAttrs.length(); attrIndex++) {
                    String id = oldAttrs.getJSONObject(attrIndex).getString("id");
                    if (!jsonArrayHasId(statement.getJSONArray(optionsAttr), id)) {
                        connectorsMatched += deleteConnectorsForPort(statement.getId(), id, reason, isDeleteSuccess);
                    }
                }
			}
		}
		// The update is saved when deletion was requested, or when no connector used a removed
		// port. Otherwise the workflow was invalidated instead and the statement is left unsaved.
		if (isDeleteSuccess || (connectorsMatched == 0)) {
			// Marks the statement validated so that validateAndPreprocessStatement returns at once
			// if the update runs it.
			statement.put("validated", true);
			// begins a new transaction only when none is active
			boolean beginNewTxn = ResourcesUtil.getInstance().getUserTransaction().getTransaction() == null;
			APIResult result = WorkflowSDPODAPIUtil.getAPIResultFormJSON(statement.getId(), EntityOperation.UPDATE, "statement", statement, "/statements", false, false, null, null, beginNewTxn);
			// Unlike the delete paths, a failed update throws code 4004.
			if (result.er.getFinalStatus().equals(MessageType.FAILED)) {
				throw new SDPAPIException(4004);
			}
		}
    }

	/**
	 * Builds beans straight from the list result. No incoming or outgoing connector lists are
	 * attached, so getIncomingConnectors and getOutgoingConnectors return null for these beans.
	 */
	public static List<StatementBean> getStatements(JSONObject crit) throws Exception {
        List<StatementBean> statements = new ArrayList<>();
        JSONArray statementsJSON = WorkflowSDPODAPIUtil.getList("statement", crit);
        for (int i = 0; i < statementsJSON.length(); i++) {
            statements.add((StatementBean) StatementBean.getNewBeanObject(Entity.getByName("statement"), statementsJSON.getJSONObject(i)));
        }
        return statements;
    }

	/**
	 * Collects statements of this util's module and the given type whose attribute key has a value
	 * matching value under the given condition. Failures on single records are logged and skipped,
	 * so a partial set may come back.
	 */
	protected Collection<StatementBean> getStatementsWithAttributeReference(String statementType, String key, Object value, int condition) throws Exception {
        Collection<StatementBean> statements = new HashSet<>();
        JSONObject crit = RuleParser.getCriteriaObject("key", key, 0).put("children", new JSONArray().put(RuleParser.getCriteriaObject("value", value, condition).put("logical_operator", "and")));
        JSONArray attrs = WorkflowSDPODAPIUtil.getList("statement_attribute", crit);
        if (attrs != null) {
            for (int i = 0; i < attrs.length(); i++) {
                try {
                    Long statementId = (Long) attrs.getJSONObject(i).getJSONObject("statement").getLong("id");
                    StatementBean statement = getStatementDetails(statementId);
                    if (statement.getModule().getString("name").equalsIgnoreCase(entityName) && statement.getType().getString("name").equals(statementType)) {
                        statements.add(statement);
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Get {0} module {1} statement with attribute ({2}:{3}) failed", new Object[] { entityName, statementType, key, value });
                    LOGGER.log(Level.SEVERE, "Exception occurred: ", ex);
                }
			}
        }
        return statements;
    }

	// override in modules
    protected abstract Collection<StatementBean> getStatementsWithFieldReference(String statementType, boolean isUDF, String fieldOrUdfId, String value) throws Exception;

	/**
	 * Every connector is checked against this statement's key, so building all statements costs
	 * statements × connectors bean creations. The connector lists are set before the scan, so they
	 * exist even when no connector matches.
	 */
	public static StatementBean createStatement(JSONObject inputData, JSONArray connectors) throws Exception {
		StatementBean statement = (StatementBean) EntityBeanObject.getNewBeanObject(Entity.getByName("statement"), inputData);
		statement.setTransientValue(TRANSIENT_INCOMING_CONNECTORS, new ArrayList<>());
		statement.setTransientValue(TRANSIENT_OUTGOING_CONNECTORS, new ArrayList<>());
		for (int connIndex = 0; connIndex < connectors.length(); connIndex++) {
            JSONObject connectorJSON = connectors.getJSONObject(connIndex);
            ConnectorBean connector = (ConnectorBean) EntityBeanObject.getNewBeanObject(Entity.getByName("connector"), connectorJSON);
            connector.getTargetStatement().setPartialObject(true);
            // A connector whose source and target are both this statement ends up in both the
            // incoming and the outgoing list.
            if (connector.getTargetStatement() != null && connector.getTargetStatement().getKey().equals(statement.getKey())) { //primary key compared
				getIncomingConnectors(statement).add(connector);
            }
            connector.getSourceStatement().setPartialObject(true);
            if (connector.getSourceStatement() != null && connector.getSourceStatement().getKey().equals(statement.getKey())) { //primary key compared
				getOutgoingConnectors(statement).add(connector);
            }
        }
		return statement;
    }

	/**
	 * Returns the list set by createStatement, or null for beans built any other way.
	 */
	public static List<ConnectorBean> getIncomingConnectors(StatementBean statement) {
		return (List<ConnectorBean>) statement.getTransientValue(TRANSIENT_INCOMING_CONNECTORS);
    }

	public static List<ConnectorBean> getOutgoingConnectors(StatementBean statement) {
		return (List<ConnectorBean>) statement.getTransientValue(TRANSIENT_OUTGOING_CONNECTORS);
    }

    /**
     * Returns one entry per outgoing connector, resolved to the instance in allStatements. Two
     * connectors to the same target give that target twice, and a target missing from the list
     * gives null. The graph walks put the results into sets.
     */
    public static List<StatementBean> getNextStatements(StatementBean statement, List<StatementBean> allStatements) throws Exception {
        List<StatementBean> nextStmts = new ArrayList<>();
		for (ConnectorBean connector : getOutgoingConnectors(statement)) {
            StatementBean nextStmt = getTargetStatement(connector, allStatements);
            nextStmts.add(nextStmt);
        }
        return nextStmts;
    }

    /**
     * Mirror of getNextStatements over incoming connectors, with the same handling of duplicates
     * and missing sources.
     */
    public static List<StatementBean> getPrevStatements(StatementBean statement, List<StatementBean> allStatements) throws Exception {
        List<StatementBean> prevStmts = new ArrayList<>();
		for (ConnectorBean connector : getIncomingConnectors(statement)) {
            StatementBean prevStmt = getSourceStatement(connector, allStatements);
            prevStmts.add(prevStmt);
        }
        return prevStmts;
    }

    // Note: the port name may be given with the "output_" prefix or in the module's untransformed form; both are matched.
    public static ConnectorBean getOutgoingConnectorBySourcePort(StatementBean statement, String name) {
		// Returns the first connector in list order that matches. For example, name "approved"
		// matches a stored "output_approved" ignoring case. The module-untransformed comparison is
		// exact. A connector that throws is logged at INFO and the search continues.
		for (ConnectorBean connector : getOutgoingConnectors(statement)) {
            try {
				// direct match with the stored port
                if (getSourcePort(connector).equalsIgnoreCase(name) || getSourcePort(connector).equalsIgnoreCase(OUTPUT_PORT_PREFIX + name)) {
                    return connector;
                }
				// if not, then module should untransform it and check for a match
                String port = getInstance(statement.getModule().getString("name")).getUntransformedConnectorSourcePort(statement, getSourcePort(connector));
                if (port != null && port.equals(name)) {
                    return connector;
                }
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "{0} exception ({1}) while getting outgoing workflow connector by source port. name: {2} statement id: {3}", new Object[] { ex.getClass(), ex.getMessage(), name, statement.getId() });
            }
		}
        return null;
	}

    /**
     * Maps the connector's source reference to the matching instance in statements by key. Any
     * exception, including a missing source, is swallowed and gives null.
     */
    public static StatementBean getSourceStatement(ConnectorBean connector, List<StatementBean> statements) throws Exception {
        try {
            StatementBean source = connector.getSourceStatement();
			for (StatementBean statement : statements) {
                if (statement.getKey().equals(source.getKey())) {
                    return statement;
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Same lookup as getSourceStatement for the target end, also giving null on any failure.
     */
    public static StatementBean getTargetStatement(ConnectorBean connector, List<StatementBean> statements) throws Exception {
        try {
            StatementBean target = connector.getTargetStatement();
			for (StatementBean statement : statements) {
                if (statement.getKey().equals(target.getKey())) {
                    return statement;
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

	// get the untranslated source port for the connector
    public static String getSourcePort(ConnectorBean connector) throws Exception {
		// Read through the connector entity's source_port field. The value is null when the port
		// is absent and must be a String otherwise.
		Object sourcePort = connector.opt(EntityFields.getFieldByName(Entity.getByName("connector"), "source_port"));
        return (sourcePort == null) ? null : (String) sourcePort;
    }

    /**
     * Converts the stored source port with the module's untransform, using the connector's own
     * source statement bean.
     */
    public static String getSourcePort(ConnectorBean connector, String module) throws Exception {
		return getInstance(module).getUntransformedConnectorSourcePort(connector.getSourceStatement(), getSourcePort(connector));
	}

	public static void setSourcePort(ConnectorBean connector, String port) throws Exception {
		// A null port is stored as the text "null", while setTargetPort stores null as it is.
		connector.put(EntityFields.getFieldByName(Entity.getByName("connector"), "source_port"), (port == null) ? "null" : port);
    }

    // get the untranslated target port for the connector
    public static String getTargetPort(ConnectorBean connector) throws Exception {
		return (String) connector.opt(EntityFields.getFieldByName(Entity.getByName("connector"), "target_port"));
    }

    public static String getTargetPort(ConnectorBean connector, String module) throws Exception {
		return getInstance(module).getUntransformedConnectorTargetPort(connector.getTargetStatement(), getTargetPort(connector));
	}

	public static void setTargetPort(ConnectorBean connector, String port) throws Exception {
		connector.put(EntityFields.getFieldByName(Entity.getByName("connector"), "target_port"), port);
	}

	/**
	 * True only when both connectors have all four endpoints and the source keys, target keys and
	 * module-untransformed ports all match.
	 */
	public static boolean areConnectorsSimilar(ConnectorBean c1, ConnectorBean c2, String module) throws Exception {
		StatementBean srcStmt1 = c1.getSourceStatement();
		StatementBean srcStmt2 = c2.getSourceStatement();
		StatementBean tgtStmt1 = c1.getTargetStatement();
		StatementBean tgtStmt2 = c2.getTargetStatement();
        return (srcStmt1 != null) && (srcStmt2 != null) && srcStmt1.getKey().equals(srcStmt2.getKey()) && getSourcePort(c1, module).equals(getSourcePort(c2, module)) && //same sources
                (tgtStmt1 != null) && (tgtStmt2 != null) && tgtStmt1.getKey().equals(tgtStmt2.getKey()) && getTargetPort(c1, module).equals(getTargetPort(c2, module)); //same targets
    }

    /**************************** Connector ****************************/

	public static ConnectorBean getConnectorDetails(Long connectorId) throws Exception {
		return (ConnectorBean) SDPAPIUtil.getEntityBeanObject("connector", connectorId);
	}

	/**
	 * Any connector that belongs to a workflow invalidates that workflow. History and the delete
	 * call follow only when isDeleteSuccess is true, so with false the connector stays but its
	 * workflow is invalidated. Delete failures are only logged.
	 */
	public static void deleteConnector(Long connectorId, String reason, boolean isDeleteSuccess) throws Exception {
        ConnectorBean connector = getConnectorDetails(connectorId);
		WorkflowBean workflow = connector.getWorkflow();
        if (workflow != null) {
        	invalidateWorkflow(workflow.getId(), reason);
        }
        if ((workflow != null) && isDeleteSuccess) {
        	addWorkflowHistoryForChildOperation(workflow.getId(), "connector", "connector_delete", reason, connector);
            try {
				APIResult result = WorkflowSDPODAPIUtil.getAPIResultFormJSON(connectorId, EntityOperation.DELETE, "connector", null, "/connectors", false);
            	if (result.er.getFinalStatus().equals(MessageType.FAILED)) {
            		LOGGER.log(Level.SEVERE, "Connector delete failed.");
            	}
            } catch(Exception ex) {
            	LOGGER.log(Level.SEVERE, "Connector delete failed.");
            }
        }
    }

	/**
	 * Selects connectors whose source or target is the statement. A failure on one connector is
	 * logged and the rest still run, but a null list result throws 4004.
	 */
	public static void deleteConnectorsForStatement(Long statementId, String reason, boolean isDeleteSuccess) throws Exception {
        JSONObject crit = RuleParser.getCriteriaObject("source_statement.id", statementId, 0)
				.put("children", new JSONArray()
						.put(RuleParser.getCriteriaObject("target_statement.id", statementId, 0).put("logical_operator", "or"))
                );
        JSONArray connectors = WorkflowSDPODAPIUtil.getList("connector", crit);
        if (connectors != null) {
            for (int i = 0; i < connectors.length(); i++) {
				Long connectorId = connectors.getJSONObject(i).getLong("id");
				try{
					deleteConnector(connectorId, reason, isDeleteSuccess);
				}catch(Exception ex){
					LOGGER.log(Level.SEVERE,"execption while deleting workflow connector",ex);
				}
            }
        }else{
			throw new SDPAPIException(4004);
		}
    }

    /**
     * Targets this statement's outgoing connectors on the port and its incoming connectors on the
     * port. It returns the number of matches, whether or not they were deleted. For example, two
     * matches with isDeleteSuccess true are both deleted and 2 is returned. With false, the
     * workflow is invalidated once and the connectors are kept.
     */
    public static int deleteConnectorsForPort(Long statementId, String portId, String reason, boolean isDeleteSuccess) throws Exception {
        JSONObject crit = RuleParser.getCriteriaObject("source_statement.id", statementId, 0).put("children", new JSONArray()
                //outgoing
                .put(RuleParser.getCriteriaObject("source_port", portId, 0).put("logical_operator", "and"))
                //incoming
                .put(RuleParser.getCriteriaObject("target_statement.id", statementId, 0).put("logical_operator", "or").put("children", new JSONArray()
                        .put(RuleParser.getCriteriaObject("target_port", portId, 0).put("logical_operator", "and"))))
        );
        JSONArray connectors = WorkflowSDPODAPIUtil.getList("connector", crit);
        if (connectors != null) {
            if (connectors.length() > 0) {
                if (isDeleteSuccess) {
                    for (int i = 0; i < connectors.length(); i++) {
                        Long connectorId = connectors.getJSONObject(i).getLong("id");
                        deleteConnector(connectorId, reason, true);
                    }
                } else {
					StatementBean statement = getStatementDetails(statementId);
					invalidateWorkflow(statement.getWorkflow().getId(), reason);
            }
            }
            return connectors.length();
        }else{
			throw new SDPAPIException(4004);
		}
    }

    /**
     * Patterns for the notification type keys that attachNotificationContent builds, which are a
     * template type followed by "_" and the statement id.
     */
    public static final List<String> NOTIFICATION_TEMPLATE_TYPE_FORMAT = Arrays.asList("Approval_Statement_\\d+", "Status_\\d+_Stage_Statement_\\d+");

	public static String getNotificationTemplateType(String statementType) {
		return getNotificationTemplateType(statementType, null);
    }

    /**
     * Approval gives "Approval_Statement". Stage with parameter 7 gives
     * "Status_7_Stage_Statement", and with a null parameter "Status_null_Stage_Statement". Every
     * other type gives null.
     */
    public static String getNotificationTemplateType(String statementType, Long parameter) {
        if (statementType.equals(STATEMENT_APPROVAL)) {
            return "Approval_Statement";
		} else if (statementType.equals(STATEMENT_STAGE)) {
            return "Status_" + parameter + "_Stage_Statement";
		}
        return null;
    }

	/**************************** Misc ****************************/

	// override in modules
    public JSONObject getInputDataForDuplicateWorkflow(JSONObject workflow, JSONObject inputJSON) {
        // Strips identity, audit and state fields, so the copy starts unvalidated and not default.
        // It then takes the new name from copy_workflow. The passed workflow object is changed in
        // place and returned.
        for (String field : new String[] { "id", "created_time", "created_by", "inactive", "is_default", VALIDATED, "last_updated_time", "last_updated_by" }) {
            workflow.remove(field);
        }
        workflow.put("name", inputJSON.getJSONObject("copy_workflow").getString("name"));
		JSONArray statements = workflow.getJSONArray("statements");
		for (int stmtIndex = 0; stmtIndex < statements.length(); stmtIndex++) {
			statements.getJSONObject(stmtIndex).remove("id");
			statements.getJSONObject(stmtIndex).remove("workflow");
		}
        JSONArray connectors = workflow.getJSONArray("connectors");
        for (int connIndex = 0; connIndex < connectors.length(); connIndex++) {
        	connectors.getJSONObject(connIndex).remove("id");
        	connectors.getJSONObject(connIndex).remove("workflow");
        	// Connector endpoints lose their statement ids along with the statements themselves,
        	// so the copy keeps no references to the source workflow's rows.
        	connectors.getJSONObject(connIndex).getJSONObject("source").getJSONObject("source_statement").remove("id");
        	connectors.getJSONObject(connIndex).getJSONObject("target").getJSONObject("target_statement").remove("id");
		}
        return workflow;
    }

	/**
	 * Returns null unless a module overrides it for a statement type.
	 */
	public JSONObject getTransformedAttributeForHistory(String statementType, JSONObject attribute) throws Exception {
		// override in modules for some statements
		return null;
	}

	/**
	 * Writes a history entry through the workflow entity's handler. Failures are logged and not
	 * rethrown, so the delete that called it still goes ahead.
	 */
	public static void addWorkflowHistoryForChildOperation(Long workflowId, String childEntityName, String historyOperationName, String description, EntityBeanObject childObj) {
        try {
			((WFHandler) EntityLocator.getEntityHandler(Entity.getByName("workflow"))).addHistoryForChildOperation(workflowId, Entity.getByName(childEntityName), historyOperationName, description, childObj, null);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Populating workflow history failed.", ex);
        }
    }

}
