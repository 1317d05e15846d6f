/*
 * Shared helpers for the release API layer: stage-keyed registries of handler, validator and
 * listener singletons, authorization routing for link requests, partial-bean and warning helpers,
 * notification-type name translation, and field metadata lookups. The three registries are static
 * maps filled on the first call to their getters, always in the same stage order, and
 * ReleaseAttachmentFieldsImpl reads the handler registry. Field display names come from the
 * entity's metainfo, fetched with a convenience GET and searched first among top-level fields and
 * then among udf_fields. Special-criteria conditions are added to field metadata only for names
 * listed in ALLOWED_FIELDS_FOR_CT_SPECIAL_CRITERIA.
 */
package com.calvodex.servicedesk.release.utils;

import static com.calvodex.servicedesk.release.utils.ReleaseAdminUtil.ReleaseStages.*;

import com.adventnet.servicedesk.utils.I18NUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.release.handler.ReleaseBaseHandler;
import com.calvodex.servicedesk.release.handler.ReleaseCloseHandler;
import com.calvodex.servicedesk.release.handler.ReleaseCommonHandler;
import com.calvodex.servicedesk.release.handler.ReleaseDeploymentHandler;
import com.calvodex.servicedesk.release.handler.ReleaseDevelopmentHandler;
import com.calvodex.servicedesk.release.handler.ReleasePlanningHandler;
import com.calvodex.servicedesk.release.handler.ReleaseReviewHandler;
import com.calvodex.servicedesk.release.handler.ReleaseSubmissionHandler;
import com.calvodex.servicedesk.release.handler.ReleaseTestingHandler;
import com.calvodex.servicedesk.release.handler.ReleaseTrainingHandler;
import com.calvodex.servicedesk.release.handler.ReleaseUATHandler;
import com.calvodex.servicedesk.release.listener.ReleaseBaseListener;
import com.calvodex.servicedesk.release.listener.ReleaseCloseListener;
import com.calvodex.servicedesk.release.listener.ReleaseCommonListener;
import com.calvodex.servicedesk.release.listener.ReleaseDeploymentListener;
import com.calvodex.servicedesk.release.listener.ReleaseDevelopmentListener;
import com.calvodex.servicedesk.release.listener.ReleasePlanningListener;
import com.calvodex.servicedesk.release.listener.ReleaseReviewListener;
import com.calvodex.servicedesk.release.listener.ReleaseSubmissionListener;
import com.calvodex.servicedesk.release.listener.ReleaseTestingListener;
import com.calvodex.servicedesk.release.listener.ReleaseTrainingListener;
import com.calvodex.servicedesk.release.listener.ReleaseUATListener;
import com.calvodex.servicedesk.release.validator.ReleaseBaseValidator;
import com.calvodex.servicedesk.release.validator.ReleaseCloseValidator;
import com.calvodex.servicedesk.release.validator.ReleaseCommonValidator;
import com.calvodex.servicedesk.release.validator.ReleaseDeploymentValidator;
import com.calvodex.servicedesk.release.validator.ReleaseDevelopmentValidator;
import com.calvodex.servicedesk.release.validator.ReleasePlanningValidator;
import com.calvodex.servicedesk.release.validator.ReleaseReviewValidator;
import com.calvodex.servicedesk.release.validator.ReleaseSubmissionValidator;
import com.calvodex.servicedesk.release.validator.ReleaseTestingValidator;
import com.calvodex.servicedesk.release.validator.ReleaseTrainingValidator;
import com.calvodex.servicedesk.release.validator.ReleaseUATValidator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseAPIUtil {

    private static Logger logger = Logger.getLogger(ReleaseAPIUtil.class.getName());
    private static ReleaseAPIUtil relAPIUtilInstance = null;
    
    /**
     * Creates the shared instance on the first call and returns that same object on later calls.
     */
    public static ReleaseAPIUtil getInstance() {
        if(relAPIUtilInstance == null) {
            relAPIUtilInstance = new ReleaseAPIUtil();
        }
        return relAPIUtilInstance;
    }
    
    /**
     * These registries start null and are filled by getStageHandlers, getStageValidators and
     * getStageListeners; being public and static, they are shared across instances and reachable
     * from any code.
     */
    public static LinkedHashMap<String, ReleaseBaseHandler> handlerInstances = null;
    public static LinkedHashMap<String, ReleaseBaseValidator> validatorInstances = null;
    public static LinkedHashMap<String, ReleaseBaseListener> listenerInstances = null;
    /**
     * Names for which appendSpecialCriteriaConditionsInMeta offers previous_value, is_changed and
     * is_not_changed: a release field is matched by its own name, a field of another entity by
     * that entity's name. Arrays.asList gives a fixed-size list, so add or remove throws.
     */
    public static final List<String> ALLOWED_FIELDS_FOR_CT_SPECIAL_CRITERIA = Arrays.asList(
        "title", "description", "template", "workflow", "stage", "status", "comment", "group", "type", "impact", "priority", "risk", "urgency","category", "subcategory", "item", 
        "completed_time", "created_time", "deleted_time","scheduled_start_time", "scheduled_end_time", "closure_code", "next_review_on", 
        "udf_fields", "roll_out_plan", "impact_details", "back_out_plan", "checklist", "close_details", 
        ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName(), ReleaseAdminUtil.ReleaseRoles.RELEASE_MANAGER.getInternalName(), ReleaseAdminUtil.ReleaseRoles.RELEASE_REQUESTER.getInternalName()
    );
    /**
     * Maps a convenience operation name to the internal name of the stage whose handler serves it;
     * for example "pickup" and "assign" both go to the submission stage, and "stage_history" goes
     * to the common stage.
     */
    public static final Map<String, String> CONV_OPER_TO_HANDLER_MAP = new HashMap<>();
    static {
        CONV_OPER_TO_HANDLER_MAP.put("assign", ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName());
        CONV_OPER_TO_HANDLER_MAP.put("pickup", ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName());
        CONV_OPER_TO_HANDLER_MAP.put("close", ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName());
        CONV_OPER_TO_HANDLER_MAP.put("get_permissions", ReleaseAdminUtil.ReleaseStages.COMMON.getInternalName());
        CONV_OPER_TO_HANDLER_MAP.put("get_properties", ReleaseAdminUtil.ReleaseStages.COMMON.getInternalName());
        CONV_OPER_TO_HANDLER_MAP.put("stage_history", ReleaseAdminUtil.ReleaseStages.COMMON.getInternalName());
        CONV_OPER_TO_HANDLER_MAP.put("notification_templates", ReleaseAdminUtil.ReleaseStages.COMMON.getInternalName());
        CONV_OPER_TO_HANDLER_MAP.put("conversations", ReleaseAdminUtil.ReleaseStages.COMMON.getInternalName());
    }
    /**
     * Keys are the notification type names used by the API, values the stored type codes; a
     * BidiMap needs values to be unique, because putting an existing value again drops the key it
     * was paired with before.
     */
    public static BidiMap<String, String> notificationTypeBiDiMap; 
    
    static{
        notificationTypeBiDiMap = new DualHashBidiMap();
        notificationTypeBiDiMap.put("reply", "RLS_REPLY");
        notificationTypeBiDiMap.put("forward", "RLS_FORWARD");
        notificationTypeBiDiMap.put("notify_release", "Notify_Release");
        notificationTypeBiDiMap.put("notify_incoming", "RLS_INCOMING");
        // Key and value are the same string here, so this type passes through
        // replaceNotificationTypes unchanged in both directions.
        notificationTypeBiDiMap.put("Notify_release", "Notify_release");
    }
    
    /**
     * Package-private, so code outside this package obtains the instance through getInstance.
     */
    ReleaseAPIUtil(){
    }
    
    /**
     * For a non-release entity, a child operation needs view permission on the bean and an update
     * needs edit permission; any other operation on such an entity returns false. Requests on the
     * release entity itself are decided by checkAuthForConveniceOperation.
     */
    public boolean handleLinks(AuthInfo info, EntityBeanObject eob, APIRequest apiRequest, boolean isAuth) throws Exception{
        
        EntityOperation infoOperation = info.originalEntityOperation;
        String entityName = apiRequest.entity.getName();
        Long userId = apiRequest.userId;
        
        if(!entityName.equals("release")) {
            if(info.childOperation) {
                return ReleaseAuthUtil.getInstance().canView(eob, userId);
            }
            else if(EntityOperation.UPDATE.equals(infoOperation)) {
                return ReleaseAuthUtil.getInstance().canEditRelease(eob, userId);
            }
        }
        else {
            return ReleaseAuthUtil.getInstance().checkAuthForConveniceOperation(info, eob, userId, apiRequest);
        }
        return false;
    }
    
    /**
     * Returns the bean that the entity's handler finds for the rule, or null on any exception,
     * including an unknown entity name or a handler that is not a DefaultEntityHandler, so null
     * covers both "not found" and "failed".
     */
    public EntityBeanObject getEntityBeanObjectFor(String entityName, Rule rule) {
        try {
            Entity entity = Entity.getByName(entityName);
            DefaultEntityHandler handler = (DefaultEntityHandler)EntityLocator.getEntityHandler(entity);
            return handler.searchAndGet(rule);
        }
        catch(Exception ex) {
            return null;
        }
    }
    
    /**
     * Copies only the entity's partial fields into a fresh bean marked partial; opt yields null
     * for a field absent from entityJSON, and that null is passed to put as it is.
     */
    public EntityBeanObject getPartialDataFromEntityJSON(Entity entity, EntityBeanObject entityJSON) throws Exception{
        List<Field> partialFields = EntityFields.getPartialFields(entity);
        EntityBeanObject beanObj = entity.getNewBeanObject();
        beanObj.setPartialObject(true);
        for (Field field : partialFields) {
            Object value = entityJSON.opt(field.getName());
            beanObj.put(field.getName(), value);
        }
        return beanObj;
    }
    
    /**
     * Joins the lists in their given order into one new list, e.g. [[a, b], [c]] gives [a, b, c];
     * a null inner list makes addAll throw NullPointerException.
     */
    public static List concatenateList(List<List> lists){
        List result =  new ArrayList<>();
        for(List list : lists){
            result.addAll(list);
        }
        return result;
    }
    
    /**
     * msg is an i18n key translated by SDPAPIUtil.getI18NString; an errorcode of 0 builds a
     * warning without a code or field, any other value attaches both. The message goes into the
     * response of the request currently held by APIContext.
     */
    public void addWarningMessage(String msg, int errorcode, String field) {

        Message message = null;
        if (errorcode == 0) {
            message = new Message(MessageType.WARNING, SDPAPIUtil.getI18NString(msg));
        }
        else {
            message = new Message(MessageType.WARNING, errorcode, SDPAPIUtil.getI18NString(msg), field);
        }
        EntityMessages entityMessages = new EntityMessages();
        entityMessages.addMessageObj(message);
        APIContext.getAPIRequest().er.addMessages(entityMessages);
    }
    
    /**
     * True isInput turns an API name into its stored code (key to value), false turns it back;
     * e.g. "reply" becomes "RLS_REPLY" on input and "RLS_REPLY" becomes "reply" on output.
     * Unmapped types stay unchanged, and a null isInput throws when unboxed.
     */
    public void replaceNotificationTypes(NotificationBean notifyBean,Boolean isInput){
        String notifyType=notifyBean.getNotificationType();
        String notifyTypeinMap=null;
        if(isInput){
            notifyTypeinMap=notificationTypeBiDiMap.get(notifyType);
        }
        else{
            notifyTypeinMap=notificationTypeBiDiMap.getKey(notifyType);
        }
        if(notifyTypeinMap != null){
            notifyBean.setNotificationType(notifyTypeinMap);
        }
    }
    
    /**
     * Built once and returned unchanged afterwards; LinkedHashMap keeps this insertion order, so
     * iteration runs from submission to close. The implementation stage is served by the
     * Development validator, and the handler and listener registries below use the same keys and
     * order.
     */
    public LinkedHashMap<String, ReleaseBaseValidator> getStageValidators() throws Exception{
        if(validatorInstances == null) {
            validatorInstances = new LinkedHashMap<String, ReleaseBaseValidator>();
            validatorInstances.put(SUBMISSION.getInternalName(), ReleaseSubmissionValidator.getInstance());
            validatorInstances.put(COMMON.getInternalName(), ReleaseCommonValidator.getInstance());
            validatorInstances.put(PLANNING.getInternalName(), ReleasePlanningValidator.getInstance());
            validatorInstances.put(IMPLEMENTATION.getInternalName(), ReleaseDevelopmentValidator.getInstance());
            validatorInstances.put(TESTING.getInternalName(), ReleaseTestingValidator.getInstance());
            validatorInstances.put(UAT.getInternalName(), ReleaseUATValidator.getInstance());
            validatorInstances.put(DEPLOYMENT.getInternalName(), ReleaseDeploymentValidator.getInstance());
            validatorInstances.put(TRAINING.getInternalName(), ReleaseTrainingValidator.getInstance());
            validatorInstances.put(REVIEW.getInternalName(), ReleaseReviewValidator.getInstance());
            validatorInstances.put(CLOSE.getInternalName(), ReleaseCloseValidator.getInstance());
        }
        return validatorInstances;
    }

    /**
     * Same keys and order as the validator registry; ReleaseAttachmentFieldsImpl looks up a
     * stage's handler here by its internal name.
     */
    public LinkedHashMap<String, ReleaseBaseHandler> getStageHandlers() throws Exception{
        if(handlerInstances == null) {
            handlerInstances = new LinkedHashMap<>();
            handlerInstances.put(SUBMISSION.getInternalName(), ReleaseSubmissionHandler.getInstance());
            handlerInstances.put(COMMON.getInternalName(), ReleaseCommonHandler.getInstance());
            handlerInstances.put(PLANNING.getInternalName(), ReleasePlanningHandler.getInstance());
            handlerInstances.put(IMPLEMENTATION.getInternalName(), ReleaseDevelopmentHandler.getInstance());
            handlerInstances.put(TESTING.getInternalName(), ReleaseTestingHandler.getInstance());
            handlerInstances.put(UAT.getInternalName(), ReleaseUATHandler.getInstance());
            handlerInstances.put(DEPLOYMENT.getInternalName(), ReleaseDeploymentHandler.getInstance());
            handlerInstances.put(TRAINING.getInternalName(), ReleaseTrainingHandler.getInstance());
            handlerInstances.put(REVIEW.getInternalName(), ReleaseReviewHandler.getInstance());
            handlerInstances.put(CLOSE.getInternalName(), ReleaseCloseHandler.getInstance());
        }
        return handlerInstances;
    }

    /**
     * Same keys and order as the validator and handler registries, with the implementation stage
     * mapped to the Development listener.
     */
    public LinkedHashMap<String, ReleaseBaseListener> getStageListeners() throws Exception{
        if(listenerInstances == null) {
            listenerInstances = new LinkedHashMap<>();
            listenerInstances.put(SUBMISSION.getInternalName(), ReleaseSubmissionListener.getInstance());
            listenerInstances.put(COMMON.getInternalName(), ReleaseCommonListener.getInstance());
            listenerInstances.put(PLANNING.getInternalName(), ReleasePlanningListener.getInstance());
            listenerInstances.put(IMPLEMENTATION.getInternalName(), ReleaseDevelopmentListener.getInstance());
            listenerInstances.put(TESTING.getInternalName(), ReleaseTestingListener.getInstance());
            listenerInstances.put(UAT.getInternalName(), ReleaseUATListener.getInstance());
            listenerInstances.put(DEPLOYMENT.getInternalName(), ReleaseDeploymentListener.getInstance());
            listenerInstances.put(TRAINING.getInternalName(), ReleaseTrainingListener.getInstance());
            listenerInstances.put(REVIEW.getInternalName(), ReleaseReviewListener.getInstance());
            listenerInstances.put(CLOSE.getInternalName(), ReleaseCloseListener.getInstance());
        }
        return listenerInstances;
    }

    
    /**
     * Uses the metainfo field's "name", then its "display_name", then the i18n field name; unknown
     * fields fall back to the raw name. Any exception ends the loop, is logged, and the names
     * gathered so far are returned; a null metainfo throws inside getFieldDetails, so the result
     * is empty.
     */
    public List<String> getFieldDisplayNames(JSONArray fieldNames, Entity entity) throws Exception {

        List<String> fieldDispNames = new ArrayList<>();
        try {
            JSONObject metaInfo = getMetaInfo(entity);
            for (int i = 0; i < fieldNames.length(); i++) {
                String name = fieldNames.getString(i);
                JSONObject field = getFieldDetails(metaInfo, name);
                // A name such as "roles.12" that is not a meta field is resolved to the name of
                // release_role 12; a non-numeric id or failed lookup is swallowed and the raw name
                // is used below.
                if (field == null && name.startsWith("roles.")) {
                    try {
                        Long roleId = Long.valueOf(name.split("\\.")[1]);
                        EntityBeanObject role = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("release_role"), roleId);
                        if (role != null) {
                            fieldDispNames.add(role.getString("name"));
                            continue;
                        }
                    } catch (Exception e) {

                    }
                }
                fieldDispNames.add(field == null ? name : (field.has("name") ? field.getString("name") : (field.has("display_name") ? field.getString("display_name") : I18NUtil.getI18NFieldName(entity.getName(), name))));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting field display names for the entity: {0}", entity.getName());
        }
        return fieldDispNames;
    }
    
      /**
       * Top-level fields win over user-defined ones with the same name; null means the name is in
       * neither place. metaInfo must hold a "fields" object, or getJSONObject throws.
       */
      public static JSONObject getFieldDetails(JSONObject metaInfo, String fieldName) throws Exception {

        JSONObject fields = metaInfo.getJSONObject("fields");
        if (fields.has(fieldName)) {
            return fields.getJSONObject(fieldName);
        } else if (fields.has("udf_fields") && fields.getJSONObject("udf_fields").has("fields")) {
            JSONObject udfs = fields.getJSONObject("udf_fields").getJSONObject("fields");
            if (udfs.has(fieldName)) {
                return udfs.getJSONObject(fieldName);
            }
        }
        return null;
    }
      
    /**
     * Returns the "metainfo" object only when the GET on "<entity path>/metainfo" finishes with
     * SUCCESS; any other final status gives null.
     */
    public static JSONObject getMetaInfo(Entity entity) throws Exception {

        String reqPath = entity.getPath() + "/metainfo";
        APIRequest req = SDPAPIUtil.invokeConvenienceOperation(entity.getName(), null, reqPath, EntityOperation.GET, null, null, "metainfo", null, true, true, false, false, null, Boolean.FALSE);
        if (req.result.er.getFinalStatus() == MessageType.SUCCESS) {
            return req.result.er.getResultJSON(EntityOperation.GET).getJSONObject("metainfo");
        }
        return null;
    }

    /**
     * A field with no owning entity is skipped. Since "udf_fields" is always in the allowed list,
     * every dynamic field qualifies, as does a release field whose name is listed or a field of
     * another entity whose entity name is listed.
     */
    public void appendSpecialCriteriaConditionsInMeta(Field field, JSONObject fieldInfo) throws Exception{
        String field_name = field.getName();
        String entityName = field.getEntity() != null ? field.getEntity().getName() : null; 
        if(entityName == null) {
            return;
        }
        JSONArray splCriteriaConditions = new JSONArray();
        if((entityName.equals("release") && ALLOWED_FIELDS_FOR_CT_SPECIAL_CRITERIA.contains(field_name)) || 
            (!entityName.equals("release") && ALLOWED_FIELDS_FOR_CT_SPECIAL_CRITERIA.contains(entityName)) || (field.isDynamicField() && ALLOWED_FIELDS_FOR_CT_SPECIAL_CRITERIA.contains("udf_fields")))
        {
            splCriteriaConditions.put("previous_value");
            splCriteriaConditions.put("is_changed");
            splCriteriaConditions.put("is_not_changed");
        }
        // A field that does not qualify gets no key at all rather than an empty array.
        if(splCriteriaConditions.length() > 0) {
            fieldInfo.put("spl_criteria_conditions", splCriteriaConditions);
        }
    }
}
