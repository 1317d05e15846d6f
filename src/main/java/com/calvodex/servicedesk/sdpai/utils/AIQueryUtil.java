/*
 * Turns a request's subject and content into category and template predictions through a model
 * query, and decides whether an incoming reply may reopen a request and records a reopen
 * prediction for it. setRequestAIFields wraps subject and content in an AIWorkOrder and dispatches
 * each action name to doCategorization or doTemplatePrediction. Both of those call doQuery against
 * the active model of the matching module and leave their result in the entity's predicted value.
 * That predicted value is shared scratch state, so it is read right after each call and copied
 * into the entity's category or template. getAllPredictions and getZiaPrediction run on top of
 * setRequestAIFields and filter or reshape its results.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.SDPAIEntity;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.bean.ZIAModel;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AIQueryUtil {

    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static AIQueryUtil queryUtil = null;
    private static Logger logger = Logger.getLogger(AIQueryUtil.class.getName());

    public static AIQueryUtil getInstance() throws Exception {
        logger.entering("AIQueryUtil", "getInstance()");
        if (queryUtil == null) {
            queryUtil = new AIQueryUtil();
        }
        logger.exiting("AIQueryUtil", "getInstance()");
        return queryUtil;
    }

    /**
     * Runs the actions in list order; each one overwrites the entity's predicted value, which is
     * why it is read straight after the prediction call. Unrecognised action names are skipped. A
     * failure in one action is logged and the loop moves on to the next. A null or empty list, or
     * a null entity, returns without doing anything.
     */
    public static void setRequestAIFields(List<String> aiActions, SDPAIEntity entity) {
        logger.log(Level.INFO, "inside setrequestAIFields entity");
        if (aiActions == null || aiActions.isEmpty() || entity == null) {
            return;
        }
        // Only subject and content are carried into the query; no other entity field reaches the
        // model.
        AIWorkOrder workorder = new AIWorkOrder();
        workorder.setSubject(entity.getSubject());
        workorder.setContent(entity.getContent());

        for (String action : aiActions) {
            try {
                logger.log(Level.INFO, "action value::{0}", action);
                if (action.equalsIgnoreCase("categoryprediction")) {
                    doCategorization(entity,workorder);
                    logger.log(Level.INFO, "predicted cat::{0}", entity.getPredictedValue());
                    String predictedValue = entity.getPredictedValue();
                    // Sentinel answers and empty or null values leave the category as it was.
                    // Example: a prediction of "12" sets category 12, while a non-numeric value
                    // makes new Long throw, and the catch below logs it.
                    if (predictedValue != null && !predictedValue.equalsIgnoreCase("NO-PREDITCION") && !predictedValue.equalsIgnoreCase("unknown") && !entity.getPredictedValue().isEmpty()) {
                        entity.setCategory(new Long(entity.getPredictedValue()));
                    }
                } else if (action.equalsIgnoreCase("templateprediction")) {
                    doTemplatePrediction(entity,workorder);
                    logger.log(Level.INFO, "predicted temp::{0}", entity.getPredictedValue());
                    String predictedValue = entity.getPredictedValue();
                    if (predictedValue != null && !predictedValue.equalsIgnoreCase("NO-PREDITCION") && !predictedValue.equalsIgnoreCase("unknown") && !entity.getPredictedValue().isEmpty()) {
                        // The predicted string is handed to setTemplate unchanged; the category
                        // branch above parses its value into a Long first.
                        entity.setTemplate(entity.getPredictedValue());
                    }
                } 
            } catch (Exception ex) {
                // Only the message is logged, without the stack trace, before the next action
                // runs.
                logger.log(Level.SEVERE, ex.getMessage());
            }
        }
    }
    /**
     * Returns the criteria with the query info's restriction added, as and() gives a new criteria
     * and leaves the given one unchanged.
     */
    public Criteria setQueryInfoToCriteria(QueryInfo info, Criteria criteria) {
        // Only one restriction is applied, in this order of precedence: a relative duration, then
        // a from/to date range, then a work order ID range. Example: with duration 7, a non-blank
        // type and both dates set, only the duration is used. A duration of 0 or a blank type
        // falls through to the date check.
        if (info.getDuration() != null && info.getDuration() > 0 && info.getDurationType() != null && !info.getDurationType().trim().isEmpty()) {
            Criteria durationCriteria = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), AIDAOUtil.getInstance().getDurationCriteria(info.getDuration(), info.getDurationType()), 14);
            criteria = criteria.and(durationCriteria);
        } else if (info.getFromDate() != null && info.getToDate() != null) {
            Criteria durationCriteria = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), AIDAOUtil.getInstance().getDateCriteria(info.getFromDate(), info.getToDate()), 14);
            criteria = criteria.and(durationCriteria);
        } else if (info.getFromId() != null && info.getToId() != null) {
            // The ID range is passed as a two-element array holding from-ID, then to-ID.
            Criteria durationCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), new Long[]{info.getFromId(), info.getToId()}, 14);
            criteria = criteria.and(durationCriteria);
        }
        // If none of the three cases matches, the input criteria is returned as it was.
        return criteria;
    }

    /**
     * Builds two JSON objects. ziaPrediction holds just the IDs of the predicted template and
     * category. ziaSuggestion holds ID and name (plus a catalog flag for templates), but only
     * where the prediction differs from what the request already has selected. The request bean is
     * read from the entity's WO bean map under "request".
     */
    public SDPAIEntity getAllPredictions(SDPAIEntity entity) throws Exception {
        logger.log(Level.INFO,"getallziapredictions started:::");
        JSONObject ziaSuggestion = new JSONObject();
        JSONObject ziaPrediction = new JSONObject();
        JSONObject tempObj = new JSONObject();
        JSONObject catObj = new JSONObject();
        String subject = entity.getSubject();
        String description = entity.getContent();
        WorkOrder woBean = (WorkOrder)entity.getWOBean().get("request");
        logger.log(Level.INFO,"temp::{0}::cat::{1}",new Object[]{woBean.getTemplateID(),woBean.getCategoryID()});
        // Null selections become 0 so that the compareTo calls below never run on a null.
        Long selectedTemplate = 0L;
        if(woBean.getTemplateID() != null){
             selectedTemplate = woBean.getTemplateID();
        }
        Long selectedCategory = 0L;
        if(woBean.getCategoryID() != null){
          selectedCategory = woBean.getCategoryID();
        }
        Long defaultTemplate = WOTemplateUtil.getInstance().getDefaultTemplateID();
        Properties props = new Properties();
        props.setProperty("SUBJECT", subject);
        props.setProperty("DESCRIPTION", description);
        
        Long templateId = null;
        Long categoryId = null;
        // The allowed-list order matters: the template can be predicted either in its own branch
        // or inside the category branch, whichever runs first.
        ArrayList allowedList = AIUtil.getZiaSuggestionList();
        for (int i = 0; i < allowedList.size(); i++) {
            String actionname = (String) allowedList.get(i); // returns the value of the suggestion list
            if (actionname.equals("templateprediction")) {
                // ziaPrediction starts empty, so the first templateprediction entry always
                // predicts. The else branch runs only when the entry shows up again after a
                // template has been predicted.
                if (!ziaPrediction.has("template")) { // checks whether the prediction already has a template
                    List actionList = new ArrayList();
                    actionList.add("templateprediction");
                    // If the answer is a sentinel, setRequestAIFields leaves the template
                    // untouched, so getTemplate below returns whatever value it already held.
                    setRequestAIFields(actionList, entity);
                    if (entity.getTemplate() != null) {
                        templateId = entity.getTemplate();
                        String name = ServiceCatalogUtil.getInstance().getServiceTemplateName(templateId);
                        tempObj = new JSONObject();
                        tempObj.put("id", templateId);
                        tempObj.put("name", name);
                        tempObj.put("iscatalog", ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId));
                        ziaPrediction.put("template", new JSONObject().put("id", templateId));
                        // A suggestion is made only when the user still has the default template
                        // and the prediction differs from it. Example: default 5, selected 5,
                        // predicted 9 gives suggestion 9; selected 7 gives no suggestion.
                        if(selectedTemplate.compareTo(defaultTemplate)==0 && selectedTemplate.compareTo(templateId)!=0){
                            ziaSuggestion.put("template", tempObj); 
                        }
                    }
                } else {
                    // Drops an earlier template suggestion when the predicted template matches the
                    // one already selected.
                    if (templateId!=null && selectedTemplate.compareTo(templateId)==0){
                        logger.log(Level.INFO,"Predicted template is the selected one. Hence removed template property from prediction list");
                        ziaSuggestion.remove("template");
                    }
                }
            }
            if (actionname.equals("categoryprediction")) {
                List actionList = new ArrayList();
                actionList.add("categoryprediction");
                setRequestAIFields(actionList, entity);
                if (entity.getCategory() != null) {
                    categoryId = entity.getCategory();
                    // The name comes from the category definition table, keyed by the Long ID, and
                    // is null if that ID is missing.
                    String name = (String) WorkOrderUtil.getInstance().categoryDefinition().get(categoryId);
                    catObj = new JSONObject();
                    catObj.put("id", categoryId);
                    catObj.put("name", name);
                    ziaPrediction.put("category", new JSONObject().put("id", categoryId));
                }
                // Predicts the template here when the category entry comes before the template
                // entry, so that the category display check below can use it.
                boolean tempActionEnabled = allowedList.contains("templateprediction"); // check if template props present
                if (tempActionEnabled && !ziaPrediction.has("template")) {// check wether predictions has templates if not, add again
                    actionList = new ArrayList();
                    actionList.add("templateprediction");
                    setRequestAIFields(actionList, entity);
                    if (entity.getTemplate() != null) {
                        templateId = entity.getTemplate();
                        String name = ServiceCatalogUtil.getInstance().getServiceTemplateName(templateId);
                        tempObj = new JSONObject();
                        tempObj.put("id", templateId);
                        tempObj.put("name", name);
                        tempObj.put("iscatalog", ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId));
                        ziaPrediction.put("template", new JSONObject().put("id", templateId));
                        if(selectedTemplate.compareTo(defaultTemplate)==0 && selectedTemplate.compareTo(templateId)!=0){
                            ziaSuggestion.put("template", tempObj); 
                        }
                    }
                }//show category prediction when only the prediction template does not have default category.
                boolean canShowCategoryPrediction = true;
                // A non-default predicted template lets AIUtil decide whether a category
                // suggestion may be shown. With no predicted template, or the default one, the
                // suggestion is allowed.
                if(templateId != null && templateId.compareTo(defaultTemplate)!=0){
                    canShowCategoryPrediction =  AIUtil.canDoCategoryPrediction(templateId);
                }
                if(canShowCategoryPrediction){
                    logger.log(Level.INFO,"Predicted template does not have default category. Hence category prediction is going to show");
                    // Example: nothing selected (0) and category 12 predicted gives a suggestion;
                    // selected 12 and predicted 12 gives none.
                    if(categoryId != null && selectedCategory.compareTo(categoryId)!=0){
                       ziaSuggestion.put("category", catObj);
                    } else {
                        logger.log(Level.INFO,"Predicted category is same as the selected one. Hence category is not going to show for suggestion");
                    }
                }
            }
        }
        logger.log(Level.INFO,"predicted template::{0}::predicted category::{1}",new Object[]{templateId,categoryId});
        // Removes the request bean and the scratch keys, so that the returned entity carries the
        // results only through the two JSON objects.
        entity.remove("wobean");
        entity.remove("template");
        entity.remove("category");
        entity.remove("predicted_value");
        entity.setZiaPrediction(ziaPrediction);
        entity.setZiaSuggestion(ziaSuggestion);
        logger.log(Level.FINE,"return entity::{0}",entity);
        return entity;
    }

    /**
     * Runs the single given action. It then drops a category that is not in the category
     * definition table, and a template that checkTemplateAvailability4User rejects for the current
     * user. Errors are logged and the entity is returned in whatever state it reached.
     */
    public SDPAIEntity getZiaPrediction(SDPAIEntity entity, String forPrediction) throws Exception {
        try {

            List actionList = new ArrayList();
            actionList.add(forPrediction);
            Hashtable categoryList = WorkOrderUtil.getInstance().categoryDefinition();
            if (!actionList.isEmpty()) {
                setRequestAIFields(actionList, entity);
                logger.log(Level.INFO, "suggestion added:::{0}", entity);
                if (entity.getCategory() != null) {
                    Long categoryID = entity.getCategory();
                    // Checks the predicted ID against the category definition table, whose keys
                    // are Long IDs.
                    if (!categoryList.containsKey(categoryID)) {
                        entity.remove("category");
                    }
                }
                if (entity.getTemplate() != null) {
                    Long templateID = entity.getTemplate();
                    boolean tempAvailability = ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(templateID);
                    logger.log(Level.INFO, "temp availability::{0}", tempAvailability);
                    if (!tempAvailability) {
                        entity.remove("template");
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getZiaPrediction", e);
        }
        return entity;
    }

    public JSONObject getApprovalNotification(APIRequest apiRequest) throws Exception {
        JSONObject notifications = AIUtil.getZiaApprovalNotifications(apiRequest);
        logger.log(Level.FINE, "return value::{0}", notifications);
        return notifications;
    }

    public JSONObject getReopenNotification(APIRequest apiRequest) throws Exception {
        JSONObject notifications = AIUtil.getZiaReopenNotifications(apiRequest);
        logger.log(Level.FINE, "return value::{0}", notifications);
        return notifications;
    }

    /**
     * Handles a reply that did not come by mail, using the request's requester as sender.
     */
    public JSONObject doZiaReopenPrediction(DataObject woDO, String content) {
        return doZiaReopenPrediction(woDO, content, false, null);
    }

    /**
     * resultObj starts with isZiaPredicted set to false and becomes true only once a prediction
     * has been stored. Blank or null content skips all work.
     */
    public JSONObject doZiaReopenPrediction(DataObject woDO, String content, boolean isReplyByMail, Long sender) {
        JSONObject resultObj = new JSONObject();
        resultObj.put("isZiaPredicted", false);
        if ((content != null) && (!content.trim().isEmpty())) {
            try {
                
                Long woID = (Long) woDO.getFirstValue("WorkOrder", "WORKORDERID");
                Long statusID = (Long)woDO.getFirstValue("WorkOrderStates", "STATUSID");
                // An explicit sender always wins. Otherwise a mail reply falls back to the system
                // user, and any other reply to the request's requester.
                Long senderID = sender != null ? sender : (Long) woDO.getFirstValue("WorkOrder", "REQUESTERID");
                if (isReplyByMail) {
                    senderID = sender != null ? sender : HdServiceDeskUtil.getInstance().getSystemUser();
                }
                
                boolean isZiaEnabled = AIModuleDAO.getInstance().isZiaActionEnabled("request", "reopenprediction");
                boolean isNonPendingStatus = !HdServiceDeskUtil.getInstance().getIsPending(statusID);
                // Proceeds only when the reopen prediction action is enabled for the request
                // module and the current status is not a pending one.
                if (isZiaEnabled && isNonPendingStatus) {
                    boolean canReopenRequest = false;
                    String contentBasedReopenStatus;
                    // Closed requests follow the global reopen option; every other non-pending
                    // status uses the requester ReOpenOption flag.
                    if (statusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed"))) {
                        String globalReopen = ServiceDeskUtil.getInstance().getGlobalReqReOpenOption();
                        // For mail replies, any setting other than "Never", "TimePeriod" included,
                        // allows a reopen.
                        if(isReplyByMail){
                            if(!globalReopen.equalsIgnoreCase("Never")){
                                canReopenRequest = true;
                            }
                        } else {
                            if (globalReopen.equalsIgnoreCase("Always")) {
                                canReopenRequest = true;
                            } else if (globalReopen.equalsIgnoreCase("TimePeriod")) {
                                String varReOpenDays = ServiceDeskUtil.getInstance().getReOpenAgingConf();
                                Long coTime = (Long) woDO.getFirstValue("WorkOrder", "COMPLETEDTIME");
                                Long varsysTime = System.currentTimeMillis();
                                // Whole days since completion, with integer division truncating.
                                // Example: completed 302400 seconds ago gives 302400/60/60/24 =
                                // 3.5, truncated to 3, which is allowed when the configured limit
                                // is 3 or more.
                                long diffTime = ((varsysTime / 1000 - coTime / 1000) / 60 / 60 / 24);
                                // Long.valueOf throws on a non-numeric setting; the Throwable
                                // catch below logs it, and no prediction is made.
                                if ((diffTime <= Long.valueOf(varReOpenDays))) {
                                    canReopenRequest = true;
                                }
                            }
                        }
                    } else {
                        canReopenRequest = HdServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequesterFeatures", "ReOpenOption");
                    }

                    if (canReopenRequest) {
                        
                        String mailcontent = MailAPI.getInstance().getCurrentMailContent(content);
                        // As the log below shows, processing can leave nothing. In that case the
                        // raw content is kept and the outcome is fixed to "Unable to predict", so
                        // a record is still stored.
                        if ((mailcontent != null) && (!mailcontent.trim().isEmpty())) {
                            QueryParameter qrParameter = new QueryParameter();
                            qrParameter.setActionName("reopenprediction").setQueryString(mailcontent);
                            // The handler's JSON answer is read under the key "prediction".
                            contentBasedReopenStatus = (ZiaOperationHandler.getInstance().queryData(qrParameter)).getString("prediction");
                        } else {
                            logger.log(Level.INFO, "The mail content is null/empty after signature removal processing, hence zia cannot predict");
                            mailcontent = content;
                            contentBasedReopenStatus = "Unable to predict";
                        }
                        
                        logger.log(Level.INFO, "contentbased reopen::{0}", contentBasedReopenStatus);

                        Properties ziaReopenProps = new Properties();
                        ziaReopenProps.put("module", "reopenprediction");
                        ziaReopenProps.put("workorderId", woID);
                        ziaReopenProps.put("sender", senderID);
                        ziaReopenProps.put("content", mailcontent);
                        ziaReopenProps.put("prediction", contentBasedReopenStatus); 
                        // Stores the module, work order, sender, content used and outcome together
                        // as one reopen prediction.
                        AIUtil.setReopenPrediction(ziaReopenProps);
                        
                        resultObj.put("isZiaPredicted", true);
                        resultObj.put("reopenPrediction", contentBasedReopenStatus);

                        JSONObject messageJson = new JSONObject();
                        messageJson.put("entityid", woID);
                        messageJson.put("module", "Request");
                        messageJson.put("action", "reopenprediction");

                        // Tells the logged-in technician that the reopen prediction action ran on
                        // this request.
                        AIUtil.sendNotificationToLoggedInTech(messageJson, "zia_action_performed");
                    }
                }
            } catch (Throwable t) {
                // Failures are only logged. resultObj keeps what was set before the failure, so it
                // reads true only if the prediction had already been stored.
                logger.log(Level.SEVERE, "Exception occurred while doing the request reopening process via ZIA", t);
            }
        } else {
            logger.log(Level.INFO, "Zia reopen prediction process cannot be proceeded since the mail content is empty or null : {0}", content);
        }
        return resultObj;
    }
    
    /**
     * Returns null when the module has no active model or when the query throws. Otherwise it
     * returns the handler's raw JSON response. HTML content is converted to plain text before it
     * is sent.
     */
    public static JSONObject doQuery(Long moduleId, AIWorkOrder workorder, String actionname) {
        JSONObject queryValue = null;
        JSONObject responseObject = null;
        ZIAModel ziaModel = ZIAModelDAO.getInstance().getActiveModel(moduleId);
        if (ziaModel != null) {
            try {
                queryValue = new JSONObject();
                queryValue.put("subject", workorder.getSubject());
                queryValue.put("description", HtmlParser.getInstance().getPlainTextFromHtml(workorder.getContent()));
                queryValue.put("id", 1L);
                QueryParameter qrParam = new QueryParameter();
                qrParam.setActionName(actionname);
                qrParam.setQueryData(queryValue);
                qrParam.setModelID(ziaModel.getModelId());
                // The algorithm is chosen by the operation type "query" together with the action
                // name.
                qrParam.setAlgorithm(AIUtil.getAlgorithm("query", actionname));
                responseObject = ZiaOperationHandler.getInstance().queryData(qrParam);	
            } catch (Exception ex) {
                logger.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
        return responseObject;
    }

    /**
     * Looks up the request category module, queries it, and keeps the prediction only if the
     * message is "SUCCESS" and the predicted ID exists in the category table. The predicted value
     * is always overwritten, with null when the answer is rejected.
     */
    public static void doCategorization(SDPAIEntity entity,AIWorkOrder workorder) {
        AIModule aimodule = AIModuleDAO.getInstance().getModule("request","categoryprediction");
        JSONObject responseObject = doQuery(aimodule.getId(),workorder,"categoryprediction");
        String category = null;
        Hashtable<Long, String> categories = null;
        if (responseObject.get("message").equals("SUCCESS")) {
            category = (String) responseObject.get("prediction");
            if ((category != null)) {
                try {
                    categories = WorkOrderUtil.getInstance().categoryDefinition();
                    // A null table skips the check and keeps the prediction. Example: "12" with no
                    // category 12 becomes null. A non-numeric value throws in Long.valueOf; the
                    // throw is logged and the value is kept.
                    if ((categories != null) && !(categories.containsKey(Long.valueOf(category)))) {
                        category = null;
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, ex.getMessage(), ex);
                }
            }
        }
        entity.setPredictedValue(category);
    }

    public static void doTemplatePrediction(SDPAIEntity entity,AIWorkOrder workorder) {
        Hashtable<Long, String> templateList = null;
        String template = null;
        AIModule aimodule = AIModuleDAO.getInstance().getModule("request","templateprediction");
        // Without a template prediction module the entity's predicted value is not touched.
        if(aimodule != null){
            JSONObject responseObject = doQuery(aimodule.getId(),workorder,"templateprediction");
            if (responseObject.get("message").equals("SUCCESS")) {
                template = (String) responseObject.get("prediction");
                if ((template != null)) {
                    try {
                        templateList = WOTemplateUtil.getInstance().getTemplatesHash(null, false);
                        logger.log(Level.FINE,"templatelist::{0}",templateList);
                        // Rejects a template that is missing from the template hash (this check is
                        // skipped when the hash is null) or that fails the AIUtil template scope
                        // check.
                        if (((templateList != null) && !(templateList.containsKey(Long.valueOf(template))))||(!AIUtil.getTemplateScope(new Long(template)))){
                            template = null;
                        }
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, ex.getMessage(), ex);
                    }
                }
            }
            logger.log(Level.INFO,"predicted value ###{0}",template);
            entity.setPredictedValue(template);
        }
    }
}
