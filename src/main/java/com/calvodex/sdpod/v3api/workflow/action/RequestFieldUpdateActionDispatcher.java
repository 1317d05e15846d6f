/*
 * Adapts the generic field-update workflow action to request entities by overriding the
 * superclass's per-field and whole-update stages. Per field, it strips the old template's fields
 * when the template changes, reconciles group and technician as a pair, rewrites resource question
 * paths to paths keyed by resource, applies the Cancelled status only in some states, and swaps
 * group ids for names in business rules. For the whole update, it drops template and status in
 * pre-DB life-cycle runs, cleans description and resolution HTML, and revalidates against a newly
 * chosen template. State is shared through the request's WorkOrderTransientObject, whose
 * skip-template-mandatory flag is switched on during validation and restored afterwards.
 * modifyFinalJSON sets isTemplateTypeChangedInBR, which fireAction checks after the superclass
 * fires.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.Optional;
import java.util.Stack;

import org.apache.commons.lang3.tuple.Triple;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request-specific dispatcher: the superclass drives the update, and these overrides adjust field
 * names, values and validation at each stage.
 */
public class RequestFieldUpdateActionDispatcher extends FieldUpdateActionDispatcher {
    /**
     * Set by modifyFinalJSON when a business rule moves between a catalog and a non-catalog
     * template, then read by fireAction. Nothing in this class resets it to false.
     */
    private boolean isTemplateTypeChangedInBR = false;
    public RequestFieldUpdateActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
        super(workFlowExecutionIO, actionDetail);
    }

    /**
     * Builds the action from a script's input JSON for the given module; parsing happens in the
     * superclass, which is why JSONException can be thrown.
     */
    public RequestFieldUpdateActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String module, JSONObject inputJSONFromScript) throws JSONException {
        super(workFlowExecutionIO, module, inputJSONFromScript);
    }

    /**
     * Adjusts the merged update before it is applied; every branch runs only when the invocation
     * is not post-DB.
     */
    protected void modifyFinalJSON(Entity entity, EntityBeanObject currentEntityBean, EntityBeanObject entityJSONToUpdate) throws Exception {
        // Defaults to post-DB, so when no execution IO is present the method changes nothing.
        boolean isPostDBAction = true;
        if (workFlowExecutionIO.isPresent()) {
            isPostDBAction = workFlowExecutionIO.get().invocationType == WorkFlowConfig.WorkFlowInvocationType.POST_DB;
        }
        if (!isPostDBAction) {
            // These flags tell later request processing on the transient object that this action
            // changed the template task list or the resources.
            if(entityJSONToUpdate.has("request_template_task_ids")){
                WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest()).setIsTemplateTaskListModified(true);
            }
            if (entityJSONToUpdate.has("resources")) {
                WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest()).setIsResourcesChanged(true);
            }
            if(workFlowType == WorkFlowConfig.WorkFlowType.BUSINESS_RULES) {
                // If the status itself is unchanged, any differing status-change comment is reset
                // to the current one. For example, current and new status are both 5 and the
                // comments are "a" and "b", so the update keeps "a". String.valueOf makes two
                // nulls compare equal.
                if (entityJSONToUpdate.has("status_change_comments")) {
                    WorkOrder currentBean = (WorkOrder) currentEntityBean;
                    WorkOrder updateBean = (WorkOrder) entityJSONToUpdate;
                    Long currentStatusID = currentBean.getStatusID();
                    Long newStatusID = updateBean.getStatusID();
                    if (currentStatusID.equals(newStatusID)) {
                        String oldStatusComments = currentBean.getStatusChangeComments();
                        String newStatusComments = updateBean.getStatusChangeComments();
                        if (!String.valueOf(oldStatusComments).equals(String.valueOf(newStatusComments))) {
                            updateBean.setStatusChangeComments(oldStatusComments);
                        }
                    }
                }
                // A template switch only marks the flag when the catalog classification differs.
                // Old catalog and new non-catalog gives true; two catalog templates give false.
                if (entityJSONToUpdate.has("template")) {
                    Long oldTemplateId = ((WorkOrder) currentEntityBean).getTemplateID();
                    Long newTemplateId = ((WorkOrder) entityJSONToUpdate).getTemplateID();
                    if (!oldTemplateId.equals(newTemplateId)) {
                        isTemplateTypeChangedInBR = ServiceTemplateUtil.getInstance().isCatalogTemplate(oldTemplateId) != ServiceTemplateUtil.getInstance().isCatalogTemplate(newTemplateId);
                        // Resources are removed from the current bean once the template differs,
                        // so resources from the old template are not carried over.
                        if (currentEntityBean.has("resources")) {
                            currentEntityBean.remove("resources");
                        }
                    }
                }
            }
        }
    }

    /**
     * The superclass fires first; only after it returns does a business rule that switched
     * template type end with a WorkFlowException coded "template_changed_in_br".
     */
    @Override
    protected void fireAction(EntityDOHolder bindings) throws Exception {
        super.fireAction(bindings);
        if (workFlowType == WorkFlowConfig.WorkFlowType.BUSINESS_RULES && isTemplateTypeChangedInBR) {
            throw new WorkFlowException(new WorkFlowException("template_changed_in_br"), true, "template_changed_in_br");
        }
    }

    /**
     * Template and status, whether given as the object or its id path, never take the superclass
     * override handling; every other field defers to it.
     */
    @Override
    protected boolean considerOverrideForField(Entity entity, String fieldName, JSONObject updateConfig) throws Exception {
        if (fieldName.equals("template") || fieldName.equals("status") || fieldName.equals("template.id") || fieldName.equals("status.id")) {
            return false;
        } else {
            return super.considerOverrideForField(entity, fieldName, updateConfig);
        }
    }

    /**
     * Holds the skip-template-mandatory flag on for the whole call. It handles template and
     * group/technician fields specially, then delegates, and the finally block restores the
     * caller's flag even when validation throws.
     */
    @Override
    protected EntityBeanObject validateAndPreProcessJSONForField(EntityDOHolder entityDOHolder, Entity entityOfUpdateField, Field field, EntityBeanObject updateJSONForField, EntityBeanObject finalEntityJSONToUpdate, EntityBeanObject existingEntityBeanObjectClone) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
        // Captured before being overwritten so the finally block can put back the caller's value.
        Boolean skipTemplateFieldsCheck = woTransObj.getSkipTemplateMandatoryFieldsCheck();
        try{
            woTransObj.setSkipTemplateMandatoryFieldsCheck(true); // To skip setup template mandate check
            if (field != null && "template".equals(field.getName())) {
                if(woTransObj == null) {
                    woTransObj = new WorkOrderTransientObject();
                }
                woTransObj.setSkipTemplateMandatoryFieldsCheck(true);
                // The old template comes from the update merged so far if it already has keys,
                // otherwise from the holder's new entity object.
                EntityBeanObject oldBean = finalEntityJSONToUpdate.length() > 0 ? finalEntityJSONToUpdate : (EntityBeanObject) entityDOHolder.getNewEntityObject();
                Long oldTemplateId = ((WorkOrder) oldBean).getTemplateID();
                if(oldTemplateId != null) {
                    // Removal happens only when the new template is a non-null object with a
                    // non-blank id that differs. For example, old 10 and new "12" calls
                    // removeOldTemplateFields(10, 12) on the existing-entity clone.
                    if (updateJSONForField.has(field) && !JSONObject.NULL.equals(updateJSONForField.getEntityBeanObject(field)) && updateJSONForField.getEntityBeanObject(field).has("id")) {
                        String newTemplateId = updateJSONForField.getEntityBeanObject(field).optString("id");
                        if (newTemplateId != null && !newTemplateId.equals("")) {
                            if (!oldTemplateId.equals(Long.valueOf(newTemplateId))) {
                                WorkOrderUpdateAPIUtil.getInstance().removeOldTemplateFields(oldTemplateId, Long.valueOf(newTemplateId), (WorkOrder) existingEntityBeanObjectClone, "add", true);
                            }
                        }
                    }
                }
                // The is_service_template key is dropped from the template object before the
                // superclass validates it.
                updateJSONForField.getJSONObject(field).remove("is_service_template");
            } else if (field != null && ("group".equals(field.getName()) || ("technician").equals(field.getName()))) {
                // setQueue and setTech choose between writing the new id and writing the old one
                // back. The setEmpty flags record that this action explicitly clears that field.
                boolean setQueue = false, setTech = false, setEmptyQueue = false, setEmptyTech = false;
                Long siteID = ((WorkOrder) existingEntityBeanObjectClone).getSiteID();
                Long oldTechId = ((WorkOrder) existingEntityBeanObjectClone).getTechnicianID();
                Long oldQueueId = ((WorkOrder) existingEntityBeanObjectClone).getGroupID();
                // Target values gathered from this field and from its partner field set by the
                // same action.
                Long techID = null, queueID = null;
                String alias_entity=null;
                boolean groupFieldPresent = false;
                // For a technician update, the id comes from the update bean. alias_entity is read
                // from the technician object, and any failure leaves it null.
                if ("technician".equals(field.getName())) {
                    techID = ((WorkOrder) updateJSONForField).getTechnicianID();
                    try {
                        alias_entity = updateJSONForField.optJSONObject("technician").optString("alias_entity");
                    }catch (Exception e){

                    }
                    if (techID == null) {
                        setEmptyTech = true;
                    }
                    // Looks for any entry starting with "group" among this action's field values,
                    // so a technician and a group set together are checked as a pair.
                    Optional<Triple<String, Object, Object>> groupOpt = fieldUpdateActionDetail.getFieldValueList().stream().filter(pair -> pair.getLeft().startsWith("group")).findAny();
                    if(groupOpt.isPresent()){
                        groupFieldPresent = true;
                        Object queue = groupOpt.get().getRight();
                        // The partner value is tried first as a numeric id. A non-numeric value is
                        // treated as a queue name resolved within the site, and "null" or "-1"
                        // means no queue.
                        try {
                            if(queue != null && !JSONObject.NULL.equals(queue)) {
                                queueID = new Long(queue.toString());
                            }else{
                                setEmptyQueue = true;
                            }
                        } catch (NumberFormatException n) {
                            String queueStr = QueueUtil.getInstance().getQueueID(queue.toString(), siteID);
                            if (queueStr != null && !queueStr.equals("null") && !queueStr.equals("-1")) {
                                queueID = new Long(queueStr);
                            } else {
                                queueID = null;
                            }
                        }
                    }
                }
                if ("group".equals(field.getName())) {
                    groupFieldPresent = true;
                    // For a group update, a null id normally means clearing. If a group object
                    // with a name is present, the name is resolved instead and setEmptyQueue is
                    // cleared. Even a name resolving to "-1" leaves queueID null without marking
                    // it as a clear.
                    queueID = ((WorkOrder) updateJSONForField).getGroupID();
                    if (queueID == null) {
                        setEmptyQueue = true;
                    }
                    if(queueID == null && !updateJSONForField.isNull("group")){
                        JSONObject groupJSON = updateJSONForField.getJSONObject("group");
                        if(!groupJSON.isNull("name")){
                            String queueStr = QueueUtil.getInstance().getQueueID(groupJSON.getString("name"), siteID);
                            if (queueStr != null && !queueStr.equals("null") && !queueStr.equals("-1")) {
                                queueID = new Long(queueStr);
                            } else {
                                queueID = null;
                            }
                            setEmptyQueue = false;
                        }
                    }
                    // Only an exact "technician" entry counts. Its value may be a JSON string
                    // holding id and alias_entity, or a plain id. A non-numeric id leaves techID
                    // null without marking it as a clear.
                    Optional<Triple<String, Object, Object>> techOpt = fieldUpdateActionDetail.getFieldValueList().stream().filter(pair -> "technician".equals(pair.getLeft())).findAny();
                    if(techOpt.isPresent()){
                        Object tech = techOpt.get().getRight();
                        try{
                            tech = new JSONObject(tech.toString());
                            alias_entity = ((JSONObject)tech).optString("alias_entity");
                            tech = ((JSONObject) tech).opt("id");
                        }catch (Exception e){
                        }
                        try {
                            if(tech != null && !JSONObject.NULL.equals(tech)) {
                                techID = new Long(tech.toString());
                            }else{
                                setEmptyTech = true;
                            }
                        } catch (NumberFormatException e) {
                        }

                    }

                }
                // A group_role alias whose entity is registered replaces techID with the role's
                // assigned user. The queue used is the new one when a group is given and there is
                // no old queue or override is on. Otherwise it is the old queue when no group is
                // given or no old technician exists, and null in all remaining cases. Any other
                // alias keeps the old technician.
                if(alias_entity!=null && !"".equals(alias_entity)){
                    if ("group_role".equals(alias_entity) && Entity.getByName(alias_entity) != null) {
                        Long queueIDForAliasEntity= null;
                        if(groupFieldPresent && (oldQueueId == null || fieldUpdateActionDetail.isOverride)){
                            queueIDForAliasEntity = queueID;
                        } else if(oldQueueId != null && (groupFieldPresent == false || oldTechId == null)){
                            queueIDForAliasEntity = oldQueueId;
                        }
                        techID = RoleUtils.getInstance().getAssignedUserForRole(queueIDForAliasEntity, techID);
                        setEmptyTech = false;
                    }else{
                        techID = oldTechId;
                    }
                }
                // Override mode lets new values replace existing ones. For example, with old
                // technician 7, queue 3 and technician 9, setTech is true and setQueue is the
                // result of checkQueueTech(3, 9). An explicit clear always forces the field to be
                // written.
                if(fieldUpdateActionDetail.isOverride) {
                    if (oldTechId != null && !setEmptyTech) {
                        if (queueID != null && techID != null) {
                            setQueue = WorkOrderUtil.getInstance().checkQueueTech(queueID, techID);
                            setTech = true;
                        } else if (queueID != null && techID == null) {
                            setQueue = WorkOrderUtil.getInstance().checkQueueTech(queueID, oldTechId);
                        } else if (queueID == null && techID != null) {
                            setTech = true;
                        }
                    } else {
                        if (queueID != null && techID == null) {
                            setQueue = true;
                        } else if (queueID == null && techID != null) {
                            setTech = true;
                        }else if(queueID != null && techID != null){
                            setQueue = WorkOrderUtil.getInstance().checkQueueTech(queueID, techID);
                            setTech = true;
                        }
                    }
                    if(setEmptyQueue){
                        setQueue = true;
                    }
                    if(setEmptyTech){
                        setTech = true;
                    }
                }else{
                    // Without override, existing values win: if both old group and technician
                    // exist, nothing is set. When only one exists, the missing one is filled only
                    // if checkQueueTech accepts it against the existing one. When neither exists,
                    // the same choice as in override mode applies.
                    if (oldQueueId != null && oldTechId != null) {
                        setTech = false;
                        setQueue = false;
                    } else if (oldQueueId != null && oldTechId == null && !setEmptyTech) {
                        setTech = WorkOrderUtil.getInstance().checkQueueTech(oldQueueId, techID);
                    } else if (oldQueueId == null && oldTechId != null && !setEmptyQueue) {
                        setQueue = WorkOrderUtil.getInstance().checkQueueTech(queueID, oldTechId);
                    } else {
                        if (queueID != null && techID == null) {
                            setQueue = true;
                        } else if (queueID == null && techID != null) {
                            setTech = true;
                        }else if(queueID != null && techID != null){
                            setQueue = WorkOrderUtil.getInstance().checkQueueTech(queueID, techID);
                            setTech = true;
                        }
                    }
                    // Without override, clearing a field that already has a value is never
                    // applied.
                    if(oldQueueId!= null && setEmptyQueue){
                        setQueue = false;
                    }
                    if(oldTechId != null && setEmptyTech){
                        setTech = false;
                    }
                }
                // A field that is not set gets its old id written back, so the update always
                // carries an explicit group and technician.
                if (setQueue) {
                    ((WorkOrder) updateJSONForField).setGroupID(queueID);
                } else {
                    ((WorkOrder) updateJSONForField).setGroupID(oldQueueId);
                }
                if (setTech) {
                    ((WorkOrder) updateJSONForField).setTechnicianID(techID);
                } else {
                    ((WorkOrder) updateJSONForField).setTechnicianID(oldTechId);
                }
                // Fails validation when neither field would change. For example, without override
                // this always happens if both an old group and an old technician exist.
                if (setQueue == false && setTech == false) {
                    throw new SDPAPIException(APICodes.CodeEnum.SGT_VALIDATION_FAILED.getCode());
                }
            }
            // A resources update that arrives without a field is bound to the entity's resources
            // field, so the superclass validates it as that field.
            if (updateJSONForField.has("resources") && field == null) {
                field = EntityFields.getFieldByName(entityOfUpdateField, "resources");
            }
            return super.validateAndPreProcessJSONForField(entityDOHolder, entityOfUpdateField, field, updateJSONForField, finalEntityJSONToUpdate, existingEntityBeanObjectClone);
        }finally{
            // Restores the flag captured before the try block.
            woTransObj.setSkipTemplateMandatoryFieldsCheck(skipTemplateFieldsCheck);
        }
    }

    /**
     * Rewrites the name or value for resource questions, gates the Cancelled status, and in
     * business rules turns group ids into names, then hands off to the superclass.
     */
    @Override
    protected void constructAndUpdateJSONForField(EntityDOHolder entityDOHolder, FieldUpdateActionDispatcher.FieldUpdateDetail fieldUpdateActionDetail, Entity entityOfUpdateField, EntityBeanObject finalEntityJSONToUpdate, String fieldName, Object valueToUpdate, JSONObject updateConfig) throws Exception {
        // The token after "resources." is split on "_": the second part picks text or option
        // handling and the third part is the question id. For example, "resources.p_t_42" resolves
        // question 42 against the current template's resource R and becomes
        // "resources.res_R.p_t_42".
        if (fieldName.startsWith("resources.")) {
            String tokens[] = fieldName.split("\\.");
            String question[] = tokens[1].split("_");
            WorkOrder wobean = (WorkOrder) entityDOHolder.getNewEntityObject();
            Long templateId = wobean.getTemplateID();
            Long questionId = Long.valueOf(question[2]);
            Long resourceId = ServiceCatalogUtil.getInstance().getResourceId(templateId, questionId);
            fieldName = "resources" + "." + "res_" + resourceId + "." + tokens[1];
            // Non-text questions expect a String option id and replace it with {"id","name"} from
            // the question's options; if no option matches, the raw string stays. Text questions
            // wrap the value as {"value": ...}.
            if (!question[1].equals("text")) {
                JSONObject questionDetails = ServiceCatalogUtil.getInstance().getQuestionDetails(questionId);
                JSONArray optionsArray = questionDetails.getJSONArray("options");
                Long optionIdToSet = Long.valueOf((String) valueToUpdate);
                for (int i = 0; i < optionsArray.length(); i++) {
                    JSONObject option = optionsArray.getJSONObject(i);
                    Long optionId = option.getLong("id");
                    if (optionIdToSet.equals(optionId)) {
                        JSONObject optionData = new JSONObject();
                        optionData.put("id", optionId);
                        optionData.put("name", option.getString("name"));
                        valueToUpdate = optionData;
                        break;
                    }
                }
            } else {
                JSONObject optionData = new JSONObject();
                optionData.put("value", (String) valueToUpdate);
                valueToUpdate = optionData;
            }
        } else if ("status".equals(fieldName)) {
            // The status arrives as a String id. Only the Cancelled status gets special handling;
            // any other status falls through to the superclass below.
            Long statusId = Long.parseLong((String) valueToUpdate);
            if (statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Cancelled"))) {
                // The current status is read from the holder through a Variable, then unwrapped
                // from BaseType into a JSON object whose id is compared.
                Object currentValue = entityDOHolder.getValue(new Variable(fieldName));
                currentValue = ((BaseType) currentValue).getValue();
                Long id = ((JSONObject) currentValue).getLong("id");
                if (HdServiceDeskUtil.getInstance().getIsPending(id) || statusId.equals(id)) {
                    super.constructAndUpdateJSONForField(entityDOHolder, fieldUpdateActionDetail, entityOfUpdateField, finalEntityJSONToUpdate, fieldName, valueToUpdate, updateConfig);
                }
                // The cancelled status is applied only when the current status is pending or is already that status.
                return;
            }
        } else if (workFlowType == WorkFlowConfig.WorkFlowType.BUSINESS_RULES && "group".equals(fieldName) && valueToUpdate != null) {
            // In business rules a numeric group id becomes its name under "group.name". An unknown
            // id or a non-numeric value keeps the original field and value.
            try {
                Long groupID = Long.parseLong(valueToUpdate.toString());
                String groupName = QueueUtil.getInstance().getQueueName(groupID);
                if (groupName != null && groupName.length() > 0) {
                    valueToUpdate = groupName;
                    fieldName = "group.name";
                }
            } catch (NumberFormatException e) {
            }
        }
        super.constructAndUpdateJSONForField(entityDOHolder, fieldUpdateActionDetail, entityOfUpdateField, finalEntityJSONToUpdate, fieldName, valueToUpdate, updateConfig);
    }

    /**
     * Prepares the full update JSON before the superclass processes it.
     */
    @Override
    protected boolean processCompleteJSONToUpdate(EntityDOHolder entityDOHolder, FieldUpdateActionDispatcher.FieldUpdateDetail fieldUpdateActionDetail, Entity entityOfUpdateField, EntityBeanObject finalEntityJSONToUpdate) throws Exception {
        // In pre-DB life-cycle runs, template and status are removed from the supplied JSON, with
        // a warning logged when either was present.
        if (workFlowType == WorkFlowConfig.WorkFlowType.LIFE_CYCLE && workFlowExecutionIO.get().invocationType == WorkFlowConfig.WorkFlowInvocationType.PRE_DB) {
            if (fieldUpdateActionDetail.completeJSONToUpdate.get().has("template") || fieldUpdateActionDetail.completeJSONToUpdate.get().has("status")) {
                WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Template and Status values cannot be processed from provided update JSON for RLC DURING external action.");
            }
            fieldUpdateActionDetail.completeJSONToUpdate.get().remove("template");
            fieldUpdateActionDetail.completeJSONToUpdate.get().remove("status");
        }
        JSONObject entityJSONToUpdate = fieldUpdateActionDetail.completeJSONToUpdate.get();
        // Description and resolution content are passed through getCleanHTML before the superclass
        // sees them.
        if (!entityJSONToUpdate.isNull("description")) {
            entityJSONToUpdate.put("description", StringUtil.getInstance().getCleanHTML(entityJSONToUpdate.getString("description")));
        }
        if (!entityJSONToUpdate.isNull("resolution") && !entityJSONToUpdate.getJSONObject("resolution").isNull("content")) {
            JSONObject resolution = entityJSONToUpdate.getJSONObject("resolution");
            resolution.put("content", StringUtil.getInstance().getCleanHTML(resolution.getString("content")));
        }
        // Only in pre-DB actions, it records on the transient object whether the update lists
        // request_template_task_ids.
        if(fieldUpdateActionDetail.isPreDBAction()){
            WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest()).setRequestTemplateTaskListPresent(fieldUpdateActionDetail.completeJSONToUpdate.get().has("request_template_task_ids"));
        }
        return super.processCompleteJSONToUpdate(entityDOHolder, fieldUpdateActionDetail, entityOfUpdateField, finalEntityJSONToUpdate);
    }

    /**
     * In pre-DB runs where the new template differs from the current one, validation is redone on
     * a clone that carries the new template before the superclass validates.
     */
    @Override
    protected EntityBeanObject validateAndPreProcessCompleteJSONToUpdate(EntityDOHolder entityDOHolder, FieldUpdateDetail fieldUpdateActionDetail, Entity entityOfUpdateField, EntityBeanObject currentEntityBean, EntityBeanObject newBeanForValidation) throws Exception {

        if (workFlowExecutionIO.isPresent() && workFlowExecutionIO.get().invocationType == WorkFlowConfig.WorkFlowInvocationType.PRE_DB && !newBeanForValidation.isNull("template")) {
            JSONObject newBeanTemplateJSON = newBeanForValidation.getJSONObject("template");
            JSONObject currentBeanTemplateJSON = currentEntityBean.getJSONObject("template");
            // Ids are compared as strings, so 10 and "10" count as the same template. Names are
            // compared with equals, and a differing id or a differing name triggers the branch.
            if ((!newBeanTemplateJSON.isNull("id") && !currentBeanTemplateJSON.get("id").toString().equals(newBeanTemplateJSON.get("id").toString())) || (!newBeanTemplateJSON.isNull("name") && !currentBeanTemplateJSON.get("name").equals(newBeanTemplateJSON.get("name")))) {
                EntityBeanObject tempBeanWithTemplate = currentEntityBean.clone();
                tempBeanWithTemplate.put("template", newBeanTemplateJSON);
                APIRequest apiRequest = APIContext.getAPIRequest();
                WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
                boolean skipTemplateMandPrevVal = woTransObj.getSkipTemplateMandatoryFieldsCheck();
                woTransObj.setSkipTemplateMandatoryFieldsCheck(true);
                // The request's input data is pointed at the clone so validation reads the
                // template-bearing bean.
                apiRequest.inputData = new InputData(tempBeanWithTemplate, entityDOHolder.getEntity(), entityID, false);
                try {
                    // Each template id comes from its id, or from a name lookup when the id is
                    // null.
                    Long currentTemplateId = !currentBeanTemplateJSON.isNull("id") ? currentBeanTemplateJSON.getLong("id") : WOTemplateUtil.getInstance().getTemplateId(currentBeanTemplateJSON.getString("name"));
                    Long newTemplateId = !newBeanTemplateJSON.isNull("id") ? newBeanTemplateJSON.getLong("id") : WOTemplateUtil.getInstance().getTemplateId(newBeanTemplateJSON.getString("name"));
                    if(!currentTemplateId.equals(newTemplateId)) {
                        WorkOrderUpdateAPIUtil.getInstance().removeOldTemplateFields(currentTemplateId, newTemplateId, (WorkOrder) tempBeanWithTemplate, "add", true);
                    }
                    // The entity validator prepares the clone against the current bean while the
                    // mandatory-field skip is on; the finally block restores the previous flag.
                    EntityValidatorUtil.getEntityValidatorInstance(entityOfUpdateField).validateAndPreProcess(currentEntityBean, tempBeanWithTemplate);
                }finally {
                    woTransObj.setSkipTemplateMandatoryFieldsCheck(skipTemplateMandPrevVal);
                }
                // A clone of the current bean absorbs the prepared template state, so the caller's
                // bean is not modified.
                currentEntityBean = currentEntityBean.clone();
                currentEntityBean.merge(tempBeanWithTemplate);
                // The action's own JSON is merged on top while user-given key tracking is on, and
                // the result becomes the bean passed for validation.
                tempBeanWithTemplate.trackUserGivenJSONKeys(true);
                tempBeanWithTemplate.merge(fieldUpdateActionDetail.completeJSONToUpdate.get());
                tempBeanWithTemplate.trackUserGivenJSONKeys(false);
                newBeanForValidation = tempBeanWithTemplate;
            }
        }
        return super.validateAndPreProcessCompleteJSONToUpdate(entityDOHolder, fieldUpdateActionDetail, entityOfUpdateField, currentEntityBean, newBeanForValidation);
    }

    /**
     * Returns EXTERNAL_ACTION when the bottom of the ongoing operation stack, the first pushed, is
     * a custom trigger; otherwise, or with no operation info, it returns null.
     */
    protected EntityInternalEvent getEntityInternalEventForInternalUpdate() {
        if (workFlowOperationInfo.isPresent()) {
            Stack<WorkFlowOperationInfo.OperationDetail> onGoingStack = workFlowOperationInfo.get().getOnGoingWorkFlowOperationStack();
            if (onGoingStack.get(0).getWorkFlowType() == WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER) {
                return WorkOrderAPIUtil.INTERNAL_OPERATIONS.EXTERNAL_ACTION;
            }
        }
        return null;
    }

    /**
     * Overridden to alter the lookup for technician.
     * A technician value given as JSON is converted to a technician bean object;
     * otherwise the default handling applies.
     **/ 
    @Override
    protected Object updateFieldValue(Field field, Object currentValue, Object valueToUpdate, EntityDOHolder currentDOHolder, EntityBeanObject finalEntityJSONToUpdate){
        // A technician value that parses as JSON becomes a technician bean object. A value that
        // fails to parse, and every other field, uses the superclass handling.
        if (field != null && "technician".equals(field.getName())){
            try{
                valueToUpdate = Entity.getBeanObject("technician", new JSONObject(valueToUpdate.toString()));
                return valueToUpdate;
            }catch(Exception e){
                return super.updateFieldValue(field, currentValue, valueToUpdate, currentDOHolder, finalEntityJSONToUpdate);
            }
        }else{
            return super.updateFieldValue(field, currentValue, valueToUpdate, currentDOHolder, finalEntityJSONToUpdate);
        }
    }
}
