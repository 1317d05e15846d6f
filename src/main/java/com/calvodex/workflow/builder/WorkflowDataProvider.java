/*
 * Turns workflow statements into changes on a module record and picks which outgoing connector the
 * workflow follows next. getStatementToExecute builds a partial bean for the record's entity and,
 * by statement type, fills a map with an operation code plus either that bean or a notification
 * content id; it returns null when there is nothing to apply. getNextConnector reads the record's
 * current state to choose a connector: the status name for stages, a rule result for conditions, a
 * field value for switches and the approval level outcome for approvals. The approval path can
 * also call the approve or reject API on the level. One instance, built in the static block, is
 * shared by all callers.
 */
package com.calvodex.workflow.builder;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.WorkflowSDPODAPIUtil;
import com.calvodex.sdpod.v3api.bean.ConnectorBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatementBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkflowDataProvider {

    private final Logger logger = Logger.getLogger(WorkflowDataProvider.class.getName());

    /**
     * Built eagerly in the static initializer, so getInstance never returns null.
     */
    private static WorkflowDataProvider wfExec = null;
    /**
     * Operation codes stored under the "operation" key of the map that getStatementToExecute
     * returns; the update code is the HTTP verb "PUT".
     */
    public static final String NOTIFY_OPERATION = "NOTIFY";
    public static final String UPDATE_OPERATION = "PUT";
    public static final String ADD_APPROVAL_OPERATION = "ADD_APPROVAL";

    static{
        wfExec = new WorkflowDataProvider();
    }
    
    public static WorkflowDataProvider getInstance(){
        return wfExec;
    }
    
    /**
     * Private so the static instance is the only one.
     */
    private WorkflowDataProvider(){}

    /**
     * Returns a map whose "operation" key holds one of the codes above, with "bean" for updates or
     * "id" for notifications. It returns null when nothing applies: a Stage whose target status
     * equals the current one, a FieldUpdate with no entries, or any other type such as Condition
     * or Switch, which leave updated false.
     */
    public HashMap getStatementToExecute(StatementBean statement, ConnectorBean nextConn,EntityBeanObject parentBean) throws Exception{
        String statementType = statement.getType().getString("name");
        boolean updated = false;
        String parentEntityName = parentBean.getEntityOrRelationName();
        // A fresh partial bean means only the fields the statement sets are sent, not the whole
        // parent record.
        EntityBeanObject beanToUpdate = Entity.getByName(parentEntityName).getNewBeanObject();
        beanToUpdate.setPartialObject(true);
        beanToUpdate.setNotFilled(true);
        // The id is copied only when the parent has one.
        if(parentBean.getId() != null){
             beanToUpdate.setId(parentBean.getId());
        }
        HashMap statementDetails = new HashMap();
        logger.log(Level.INFO,"getStatementToExecute(), statement type: {0}, statement id: {1}, module id: {2}",new Object[]{statementType,statement.getId(),parentBean.getId()});
        try {
            if(statementType.equals("Stage")){
                updated = executeStageStatement(beanToUpdate, statement, nextConn,parentBean);
                statementDetails.put("operation", WorkflowDataProvider.UPDATE_OPERATION);
                statementDetails.put("bean", beanToUpdate);
            }else if(statementType.equals("Notification")){
                EntityBeanObject action = statement.getEntityBeanObject("action");
                // The statement's action carries only an id, so the full workflow_action is
                // fetched to reach its notification reference.
                EntityBeanObject notifyAction = SDPAPIUtil.getEntityBeanObject("workflow_action", action.getId());
                Long notificationContentId = notifyAction.getEntityBeanObject("notification").getId();
                statementDetails.put("operation", WorkflowDataProvider.NOTIFY_OPERATION);
                statementDetails.put("id",notificationContentId);
                updated = true;
            }else if(statementType.equals("Approval")){
                // Approval adds no bean or id; the caller acts on the operation code alone.
                updated = true;
                statementDetails.put("operation",WorkflowDataProvider.ADD_APPROVAL_OPERATION);
            }else if(statementType.equals("FieldUpdate")){
                EntityBeanObject action = statement.getEntityBeanObject("action");
                EntityBeanObject fieldUpdate = SDPAPIUtil.getEntityBeanObject("workflow_action", action.getId());
                updated = executeFieldUpdateAction(beanToUpdate,fieldUpdate,parentBean);
                statementDetails.put("operation", WorkflowDataProvider.UPDATE_OPERATION);
                statementDetails.put("bean", beanToUpdate);
            }
        } catch (Exception ex) {
            // The exception is printed and rethrown unchanged, so callers still see the failure.
            ex.printStackTrace();
            throw ex;
        }
        if(updated){
            return statementDetails;
        }else {
            return null;
        }
    }

    /**
     * Returns null when no branch matches the type or when a reference has no matching port.
     * approvalId is used only for Approval statements.
     */
    public ConnectorBean getNextConnector(StatementBean statement,EntityBeanObject parentBean,Long approvalId) throws Exception{
        ConnectorBean nextConnector = null;
        String currentStatementType = statement.getType().getString("name");
        logger.log(Level.INFO,"getNextConnector(), statement type: {0}, statement id: {1}, module id: {2}",new Object[]{currentStatementType,statement.getId(),parentBean.getId()});
        try {
            // The start node is checked before the type, so a start statement always follows its
            // first outgoing connector whatever its type.
            if(WorkflowUtil.isStartNode(statement)){
                nextConnector = WorkflowUtil.getOutgoingConnectors(statement).get(0);
            }else if(currentStatementType.equals("Stage")){
                nextConnector = getConnectorForStageStatement(parentBean,statement);
            }else if(currentStatementType.equals("Condition")){
                nextConnector = getConnectorForConditionStatement(parentBean,statement);
            }else if(currentStatementType.equals("Switch")){
                nextConnector = getConnectorForSwitchStatement(parentBean,statement);
            }else if(currentStatementType.equals("Notification") || currentStatementType.equals("FieldUpdate")){
                nextConnector = WorkflowUtil.getOutgoingConnectors(statement).get(0);
            }else if(currentStatementType.equals("Approval")){
                String entityPath = Entity.getByName(parentBean.getEntityOrRelationName()).getPath();
                String url = entityPath + "/" + parentBean.getId() + "/" + "approval_levels" +"/"+approvalId;
                // The approval level is read as the system user, and its "approval_level" object
                // is passed on to decide the branch.
                JSONObject levelJSON = SDPAPIUtil.invokeGetAPI(MultiLevelApprovalUtil.getInstance().getApprovalLevelEntityName(parentBean.getEntityOrRelationName()), approvalId, url, ServiceDeskUtil.getInstance().getSystemUser(), true, true, true, null).er.getResultJSON(EntityOperation.GET).optJSONObject("approval_level");
                nextConnector = getConnectorForApprovalStatement(parentBean,statement,levelJSON);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
        return nextConnector;
    }

    private ConnectorBean getConnectorForStageStatement(EntityBeanObject parentBean, StatementBean currentStatement) throws Exception {
        String statusName = parentBean.getJSONObject("status").getString("name");
        logger.log(Level.INFO,"getConnectorForStageStatement(), module id: {0}", parentBean.getId());
        // The source port is named after the current status name, so a record with status "Open"
        // follows the port labelled "Open".
        return WorkflowUtil.getOutgoingConnectorBySourcePort(currentStatement, statusName);
    }

    private ConnectorBean getConnectorForConditionStatement(EntityBeanObject parentBean, StatementBean currentStatement) throws Exception {
        String parentEntityName=parentBean.getEntityOrRelationName();
        Entity parentEntity = Entity.getByName(parentEntityName);
        JSONArray criteriaJSON = currentStatement.optJSONArray("criteria");
        // The statement's criteria array is parsed into a Rule and evaluated against the parent
        // bean through an EntityDOHolder; the result picks the "Yes" or "No" port.
        Rule rule = RuleParser.getRule(criteriaJSON);
        EntityDOHolder holder = new EntityDOHolder(parentEntity, null, parentBean);
        Boolean criteriaMatched = rule.eval(holder);
        logger.log(Level.INFO,"getConnectorForConditionStatement(), module id: {0}", parentBean.getId());
        logger.log(Level.FINE,"getConnectorForConditionStatement(), criteriaMatched: {0}", new Object[]{criteriaMatched});
        return WorkflowUtil.getOutgoingConnectorBySourcePort(currentStatement, criteriaMatched ? "Yes" : "No");
    }

    private ConnectorBean getConnectorForSwitchStatement(EntityBeanObject parentBean, StatementBean currentStatement) throws Exception {
        String parentEntityName=parentBean.getEntityOrRelationName();
        String fieldName = currentStatement.optString("field");
        Entity parentEntity = Entity.getByName(parentEntityName);
        // For a UDF, "field" holds the UDF id as a numeric string, which new Long parses.
        Boolean isUDF = currentStatement.optBoolean("is_udf");
        if(isUDF){
            EntityBeanObject udfDetails = WorkflowSDPODAPIUtil.getUDFDetails(new Long(fieldName));
            Object fieldValue;
            // For releases the UDF is a dynamic field under the holder and the port key is the id
            // of the referenced bean. Other entities read the holder JSON directly, for example
            // key "udf_pick_42" for UDF id 42.
            if ("release".equals(parentEntityName)) {
                String udfFieldKey = udfDetails.getString("name");
                Field udfHolder = EntityFields.getUDFHolderFields(parentEntity).get(0);
                Field udfField = UDFValueHandler.getDynamicField(udfHolder, udfFieldKey);
                fieldValue = parentBean.getEntityBeanObject(udfField) != null ? parentBean.getEntityBeanObject(udfField).getId() : null;
            } else {
                String udfFieldKey = "udf_pick_" + udfDetails.getString("id");
                Field udfHolder = EntityFields.getUDFHolderFields(parentEntity).get(0);
                fieldValue = parentBean.getJSONObject(udfHolder.getName()).opt(udfFieldKey);
            }
            // opt can return JSONObject.NULL for an explicit null, so both null forms lead to no
            // connector.
            return fieldValue != null && fieldValue!=JSONObject.NULL ? WorkflowUtil.getOutgoingConnectorBySourcePort(currentStatement, String.valueOf(fieldValue)) : null;
        }
        // Only reference fields are routed; a plain or unknown field falls through to null.
        Field field = EntityFields.getFieldByName(parentEntity, fieldName);
        if(field != null && field.getRefEntity() != null){
            if(field.isCollection()){
                JSONArray fieldArray = parentBean.optJSONArray(fieldName);
                // The first element whose id matches a port wins, so array order decides between
                // several matching values.
                for(int index=0;fieldArray != null && index < fieldArray.length();index++){
                    EntityBeanObject value = (EntityBeanObject)fieldArray.get(index);
                    ConnectorBean connector = WorkflowUtil.getOutgoingConnectorBySourcePort(currentStatement, value.getId().toString());
                    if(connector != null){
                        return connector;
                    }
                }
                return null;
            }else {
                Object value = null;
                // A single reference is routed by its id as a string, for example port "12" for a
                // referenced record with id 12.
                if(parentBean.getEntityBeanObject(fieldName) != null){
                    value = parentBean.getEntityBeanObject(fieldName).getId().toString();
                }
                if(value != null){
                    return WorkflowUtil.getOutgoingConnectorBySourcePort(currentStatement, value.toString());
                }
            }
        }
        return null;
    }

    /**
     * A level already marked Approved or Denied uses that status as its outcome. A pending level
     * whose rule is anyone_approves, everyone_approves or first_response_action has its outcome
     * worked out here from the individual approvals.
     */
    private ConnectorBean getConnectorForApprovalStatement(EntityBeanObject parentBean, StatementBean currentStatement, JSONObject apprLevel) throws Exception {
        JSONArray approvals = apprLevel.getJSONArray("approvals");
        JSONObject apprStatus = apprLevel.getJSONObject("status");
        JSONObject approvalRule = apprLevel.getJSONObject("rule");
        String apprRuleType = approvalRule.getString("value");
        String approvalStatusName = apprStatus.getString("name");
        boolean LevelPending = !(approvalStatusName.equals("Approved") || approvalStatusName.equals("Denied")) ;
        boolean wfRule = apprRuleType.equals("anyone_approves") || apprRuleType.equals("everyone_approves") || apprRuleType.equals("first_response_action");
        logger.log(Level.INFO,"getConnectorForApprovalStatement(), module id: {0}", parentBean.getId());
        logger.log(Level.FINE,"getConnectorForApprovalStatement(), apprLevel: {0}", apprLevel);
        if(LevelPending && wfRule){
            int approvalCount =0;
            int denialCount =0;
            // Thresholds by rule: anyone_approves needs one approval, or denials from all
            // approvers; everyone_approves needs all approvers to approve, or one denial;
            // first_response_action needs one of either.
            int approvalCountNeeded = 1;
            int denialCountNeeded = 1;
            if(apprRuleType.equals("anyone_approves")){
                denialCountNeeded = approvals.length();
            } else if (apprRuleType.equals("everyone_approves")) {
                approvalCountNeeded = approvals.length();
            }
            for(int index = 0;index < approvals.length();index++){
                JSONObject approval = approvals.getJSONObject(index);
                // A deleted approval lowers the "all approvers" threshold instead of counting. For
                // example, everyone_approves with 3 approvals, one deleted and two approved, gives
                // a needed count of 2 and an approval count of 2, so the outcome is Approved.
                if(approval.getBoolean("deleted")){
                    if(apprRuleType.equals("anyone_approves")){
                        denialCountNeeded --;
                    } else if (apprRuleType.equals("everyone_approves")) {
                        approvalCountNeeded --;
                    }
                }        
                else{
                    String approvalStatus = approval.getJSONObject("status").getString("name");

                    if(approvalStatus.equals("Approved")){
                        approvalCount ++;
                    }
                    if(approvalStatus.equals("Denied")){
                        denialCount ++;
                    }
                }
            }
            // Approval is tested before denial, so under first_response_action one approval and
            // one denial give Approved. The non-zero guard stops a threshold cut to 0 by deletions
            // from matching when nobody has responded.
            if(approvalCount >= approvalCountNeeded && approvalCount!=0){
                approvalStatusName = "Approved";
            }else if(denialCount >= denialCountNeeded && denialCount !=0){
                approvalStatusName = "Denied";
            }
        }
        // The outcome name doubles as the source port name, "Approved" or "Denied".
        if(approvalStatusName.equals("Approved") || approvalStatusName.equals("Denied")){
            // The API is called only when the level was pending, that is when the outcome was
            // computed here, so an already decided level is not approved or rejected again.
            if(LevelPending){
                Long approvalId = apprLevel.getLong("id");
                String entityPath = Entity.getByName(parentBean.getEntityOrRelationName()).getPath();
                // The URL ends with a slash so the action, "approve" or "reject", is appended as
                // the last path segment.
                String url = entityPath + "/" + parentBean.getId() + "/" + "approval_levels"+"/"+approvalId+"/";
                String actionName = null;
                if(approvalStatusName.equals("Approved")){                    
                    actionName = "approve";
                }else{
                    actionName = "reject";
                }
                url = url + actionName;
                String comment = SDPAPIUtil.getI18NString("mla.level.action.by.workflow");
                // marks the level action as performed by a workflow
                HashMap transientValue = new HashMap();
                transientValue.put("fromWorkflow",true);
                JSONObject input = new JSONObject();
                input.put("approval_level", new JSONObject().put("comments", comment));
                // The approval entity name comes from the reference entity of the parent entity's
                // "approval_levels" field.
                String approvalEntityName = Entity.getByName(parentBean.getEntityOrRelationName()).getFieldByName("approval_levels").getRefEntityName();
                SDPAPIUtil.invokeConvenienceOperation(approvalEntityName,approvalId, url, EntityOperation.UPDATE, input, ServiceDeskUtil.getInstance().getSystemUser(), actionName, null, false, false, true, false,transientValue,Boolean.FALSE);
            }
            logger.log(Level.INFO,"getConnectorForApprovalStatement(), approvalStatusName: {0}", approvalStatusName);
            return WorkflowUtil.getOutgoingConnectorBySourcePort(currentStatement, approvalStatusName);
        }else{
            // A level still undecided yields no connector, so the workflow does not move past this
            // statement.
            return null;
        }
    }

    /**
     * Each "field_update" entry supplies a name, a value and a type, and the value is written into
     * eob in the shape the API expects. It returns false only for an empty list, and true once any
     * entry is processed.
     */
    private boolean executeFieldUpdateAction(EntityBeanObject eob,EntityBeanObject fieldUpdate, EntityBeanObject moduleBean) throws Exception{
        JSONArray fields = fieldUpdate.optJSONArray("field_update");
        logger.log(Level.INFO,"executeFieldUpdateAction(), module id: {0}", moduleBean.getId());
        logger.log(Level.FINE,"executeFieldUpdateAction(), fieldUpdate: {0}", fieldUpdate);
        if(fields.length() == 0){
            return false;
        }
        for(int i=0;i < fields.length();i++){
            String fieldName = fields.getJSONObject(i).optString("name");
            Object value=fields.getJSONObject(i).optString("value");
            // Datetime values are wrapped as {"value": ...} instead of being sent as a bare
            // string.
            if (fields.getJSONObject(i).optString("type").equals("datetime")) {
                value = new JSONObject().put("value", value);
            }
            // A dotted name such as "holder.key" is split; the field is looked up by the first
            // token and only the first two tokens are used below.
            String[] fieldNameTokens = fieldName.split("\\.");
            Field field = EntityFields.getFieldByName(Entity.getByName(eob.getEntityOrRelationName()), fieldNameTokens[0]);
            if(field != null && field != null && field.getRefEntityName()!=null){
                String idField = Entity.getByName(field.getRefEntityName()).getIdentifierField().getName();
                if(value==null)
                {
                    value=null;
                }
                else if(field.isCollection()){
                    String[] tokens = ((String)value).split(",");
                    JSONArray valueArr = new JSONArray();
                    for (String id:tokens) {
                        valueArr.put(new JSONObject().put(idField, id));
                    }
                    value = valueArr;
                }else if(field.getRefEntity().getName().contains("descriptive_field")){
                    String referringFieldName = field.getName();
                    JSONObject descField = new JSONObject();
                    descField.put("id", moduleBean.getJSONObject(referringFieldName).getLong("id"));
                    eob.put(referringFieldName,descField);
                    value = value.toString().replaceAll("\\n","<br>");
                }else{
                    // A single reference becomes an object keyed by the referenced entity's
                    // identifier field.
                    value = new JSONObject().put(idField, value);
                }
            }
            if(fieldNameTokens.length > 1){
                // Creates the nested object when it is absent or null so the sub-key can be put
                // into it.
                if(!eob.has(fieldNameTokens[0]) || eob.isNull(fieldNameTokens[0])){
                    eob.put(fieldNameTokens[0], new JSONObject());
                }
                // On releases, reference UDFs under the holder are sent as "id" objects;
                // comma-separated values become an array of them.
                if ("release".equals(eob.getEntityOrRelationName()) && field.isUDFFieldHolder()) {
                    Field udfField = UDFValueHandler.getDynamicField(field, fieldNameTokens[1]);
                    // reference UDFs are sent as id objects
                    if (udfField.getFieldType().equals(FieldType.REFERED_FIELD)) {
                        if(udfField.isCollection()){
                            String[] tokens = ((String)value).split(",");
                            JSONArray valueArr = new JSONArray();
                            for (String id : tokens) {
                                valueArr.put(new JSONObject().put("id", id));
                            }
                            value = valueArr;
                        } else {
                            value = new JSONObject().put("id", value);
                        }
                    }
                }
                eob.getJSONObject(fieldNameTokens[0]).put(fieldNameTokens[1],value);
            }else{
                eob.put(fieldNameTokens[0], value);
            }
        }
        return true;
    }

    /**
     * stage_id and stage_index come from the next statement, and the target status id comes from
     * the connector's target port. It returns false, with no update, when the record already has
     * that status.
     */
    private boolean executeStageStatement(EntityBeanObject beanToUpdate, StatementBean nextStatement, ConnectorBean nextConnector,EntityBeanObject parentBean) throws Exception{
        logger.log(Level.INFO,"executeStageStatement(), module id: {0}", parentBean.getId());
        logger.log(Level.FINE,"executeFieldUpdateAction(), nextStatement: {0}", nextStatement);
        String parentEntityName = beanToUpdate.getEntityOrRelationName();
        Long stageId = nextStatement.optLong("stage_id");
        Long stageIndex = nextStatement.optLong("stage_index");
        // retrieves the status id from the connector target port
        Long statusId = Long.valueOf(WorkflowUtil.getInstance(parentEntityName).getUntransformedConnectorTargetPort(nextStatement,WorkflowUtil.getTargetPort(nextConnector)));
        parentBean.getJSONObject("stage").getLong("id");
        Long currentStatus = parentBean.getJSONObject("status").getLong("id");
        if(!currentStatus.equals(statusId)) {
            if(beanToUpdate.getEntityOrRelationName().equals("change")){
                String typeFieldName = beanToUpdate.getEntityOrRelationName()+"_"+"type";
                // A pre-approved change whose next statement is named "Approval" gets that stage's
                // "Approved" status instead of the port's status.
                if(parentBean.optJSONObject(typeFieldName) != null && parentBean.getJSONObject(typeFieldName).getBoolean("pre_approved")){
                    String nextStageInternalName = nextConnector.getJSONObject("target").getJSONObject("target_statement").getString("name");
                    if(nextStageInternalName.equalsIgnoreCase("Approval")){
                        statusId = ModuleWFProcessor.getModuleProcessorInstance("change").getStatusIdFromInternalName("Approved", stageId);
                    }
                }
            }
            updateStageStatusInBean(beanToUpdate,stageId, statusId, stageIndex);
            return true;
        }else{
            return false;
        }
    }

    /**
     * Overwrites any stage and status already in the bean and tags the update with the comment
     * "bywfrule".
     */
    private void updateStageStatusInBean(EntityBeanObject entityBean, Long stageId, Long statusId, Long stageIndex) throws Exception{
        entityBean.getEntityOrRelationName();
        entityBean.put("stage", new JSONObject().put("id", stageId).put("stage_index", stageIndex));
        entityBean.put("status", new JSONObject().put("id", statusId));
        entityBean.put("comment", "bywfrule");
    }
}
