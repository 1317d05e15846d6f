package com.calvodex.servicedesk.sdpai.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.SDPAIEntity;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.bean.ZIAWOSuggestion;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class AIUtil {
    private static Logger logger = Logger.getLogger(AIUtil.class.getName());

    /**
     * Builds the template recommendation shown for a request. The result is empty when suggestions
     * are not allowed, no template qualifies, or any step fails. Otherwise it holds
     * AISuggestedTemplate plus either isSetRemindLater or canRecommendTemplate.
     */
    public static JSONObject getZiaRecommendation(Long woID) {
        Long ZiaSuggestedTemplate;
        JSONObject ziaRecommendationObj = new JSONObject();
        try {
            SDPAIEntity entity = (SDPAIEntity)EntityBeanObject.getNewBeanObject(Entity.getByName("zia_action"));
            entity.setWorkOrder(woID);
            entity.setActionName("templateprediction");
            entity = ZIAAPIUtil.getZiaSuggestionScope(entity, true);
            JSONObject ziaObj = entity.getZiaScope();
            logger.log(Level.INFO, "ziaobj::{0}", ziaObj);
            Boolean canDoSuggestion = ziaObj.getBoolean("canDoSuggestion");
            ZiaSuggestedTemplate = null;
            // When suggestions are not allowed, the empty object is returned without querying the
            // request.
            if (canDoSuggestion) {
                SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "TEMPLATEID"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "RECOMMEND_TEMPLATEID"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "OBOID"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
                sql.addSelectColumn(Column.getColumn("WorkOrderToDescription", "WORKORDERID"));
                sql.addSelectColumn(Column.getColumn("WorkOrderToDescription", "FULLDESCRIPTION"));
                sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
                sql.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
                sql.addJoin(new Join("WorkOrder", "WorkOrderToDescription", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2));
                sql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2));
                sql.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0));
                DataObject woDO = ResourcesUtil.getInstance().get(sql);
                String subject = woDO.getRow("WorkOrder").getString("TITLE");
                String desc = woDO.getRow("WorkOrderToDescription").getString("FULLDESCRIPTION");
                Long oldTempId = woDO.getRow("WorkOrder").getLong("TEMPLATEID");
                Long recommendedTemplateId = woDO.getRow("WorkOrder").getLong("RECOMMEND_TEMPLATEID");
                Long defaultTemplate = WOTemplateUtil.getInstance().getDefaultTemplateID();
                entity.setSubject(subject);
                entity.setContent(desc);
                boolean isSetRemindLater = ziaObj.getBoolean("isSetRemindLater");
                Long templateID = null;
                if (isSetRemindLater) {
                    JSONObject search_cri = new JSONObject().put("field", "workorder").put("condition", "=").put("value", woID);
                    JSONObject list_info = new JSONObject().put("search_criteria", search_cri);
                    APIRequest newRequest = SDPAPIUtil.invokeListAPICall("zia_wo_suggestion", list_info, null, null, Boolean.valueOf(true), Boolean.valueOf(false));
                    JSONObject resultObj = newRequest.er.getResultJSON(EntityOperation.GET);
                    JSONArray suggestArray = (JSONArray) resultObj.get("zia_wo_suggestions");
                    // Only the first stored suggestion is compared. An empty list throws here, and
                    // the catch below then returns an empty object.
                    JSONObject jsonobj = suggestArray.getJSONObject(0);
                    templateID = jsonobj.getLong("template");
                }
                APIRequest newRequest = SDPAPIUtil.invokeConvenienceOperation("zia_action", null, null, EntityOperation.ADD, entity, null, "templateprediction", null, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), null, Boolean.FALSE);
                JSONObject resultObj = newRequest.result.getResultJSON(EntityOperation.ADD);
                entity = (SDPAIEntity)resultObj.getJSONObject("ziaaction");
                if (entity.getTemplate() != null) {
                    ZIAWOSuggestion suggestion = (ZIAWOSuggestion)EntityBeanObject.getNewBeanObject(Entity.getByName("zia_wo_suggestion"));
                    suggestion.setTemplate(entity.getTemplate());
                    suggestion.setWorkorder(entity.getWorkOrder());
                    // The suggestion is recorded before the display checks below, so it is stored
                    // even when nothing is shown to the user.
                    ZIAAPIUtil.recordZiaSuggestion(suggestion);
                    ZiaSuggestedTemplate = entity.getTemplate();
                    logger.log(Level.INFO, "template prediction completed::{0}", ZiaSuggestedTemplate);
                }
                Hashtable temptable = WOTemplateUtil.getInstance().getTemplatesHash(null, false);
                // A template is recommended only when Zia's template still exists in the template
                // list, the request still has the default template, that default differs from the
                // suggestion, and no template has been recommended on the request yet.
                if (ZiaSuggestedTemplate != null && temptable.containsKey(ZiaSuggestedTemplate) && oldTempId.compareTo(defaultTemplate) == 0 && oldTempId.compareTo(ZiaSuggestedTemplate) != 0 && recommendedTemplateId == null) {
                    Long loggedInUserID = ServiceDeskUtil.getInstance().getUserId();
                    if (isSetRemindLater) {
                        // "Remind later" is kept only if Zia suggested the same template again. A
                        // different suggestion clears the cached reminder, so the code falls
                        // through to the recommendation check.
                        if (ZiaSuggestedTemplate.equals(templateID)) {
                            ziaRecommendationObj.put("isSetRemindLater", true);
                        } else {
                            isSetRemindLater = false;
                            AIUtil.removeRemindLaterCache(woID, loggedInUserID);
                        }
                    }
                    if (!isSetRemindLater) {
                        Long requesterID = woDO.getRow("WorkOrder").getLong("REQUESTERID");
                        boolean canRecommendTemplate;
                        // The logged-in user is never offered a recommendation for their own
                        // request. A portal-technician requester needs both the CreateRequests and
                        // ModifyRequests roles. Any other requester qualifies only when
                        // allowedToModifyRequest returns 1.
                        canRecommendTemplate = loggedInUserID.equals(requesterID) ? false : (MDHUsers.getInstance().isPortalTechnician(requesterID) ? HdServiceDeskUtil.getInstance().isUserContainsRole(new String[]{"CreateRequests", "ModifyRequests"}, requesterID, true) : HdServiceDeskUtil.getInstance().allowedToModifyRequest(woID, "Requester", woDO, false).equals(1L));
                        ziaRecommendationObj.put("canRecommendTemplate", canRecommendTemplate);
                    }
                    ziaRecommendationObj.put("AISuggestedTemplate", ZiaSuggestedTemplate);
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting Zia Recommendation", e);
        }
        return ziaRecommendationObj;
    }

    /**
     * Predicts a category and writes it into the bean as zia_properties. It is skipped for native
     * mobile requests, when category prediction is restricted for this thread, or when the bean
     * already carries zia_properties, so a request is predicted only once. Failures are logged and
     * leave the bean unchanged.
     */
    public static void handleZiaCategoryPrediction(WorkOrder woBean) {
        try {
            if (MDHThreadLocal.isRequestFromSDPMobileNative() || MDHThreadLocal.getAdditionalInfo("isCategoryPredictionRestricted") != null) {
                return;
            }
            if (AIUtil.isZiaSuggestionEnabled("categoryprediction") && !woBean.has("zia_properties")) {
                SDPAIEntity entity = (SDPAIEntity)EntityBeanObject.getNewBeanObject(Entity.getByName("zia_action"));
                entity.setSubject(woBean.getSubject());
                entity.setContent(woBean.getDescription());
                APIRequest newRequest = SDPAPIUtil.invokeConvenienceOperation("zia_action", null, null, EntityOperation.ADD, entity, null, "categoryprediction", null, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), null, Boolean.FALSE);
                APIResult result = newRequest.result;
                entity = (SDPAIEntity)result.getResultJSON(EntityOperation.ADD).getJSONObject("ziaaction");
                if (entity.getCategory() != null) {
                    Long categoryID = entity.getCategory();
                    JSONObject ziaPropObj = new JSONObject();
                    JSONObject predictionObj = new JSONObject();
                    JSONObject catObj = new JSONObject();
                    catObj.put("id", categoryID);
                    catObj.put("name", WorkOrderUtil.getInstance().categoryDefinition().get(categoryID));
                    predictionObj.put("category", catObj);
                    ziaPropObj.put("prediction", predictionObj);
                    // A category already chosen is kept. ziaAppliedList lists only what Zia itself
                    // applied, while the prediction is stored either way.
                    if (woBean.getCategoryID() == null) {
                        woBean.setCategoryID(categoryID);
                        JSONArray ziaAppliedList = new JSONArray();
                        ziaAppliedList.put(new JSONObject().put("category", categoryID));
                        ziaPropObj.put("ziaAppliedList", ziaAppliedList);
                    }
                    woBean.put("zia_properties", ziaPropObj);
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while handling Zia Category Prediction", e);
        }
    }

    /**
     * For "create" the algorithm depends on the platform. For example, a 64-bit build on any OS
     * other than Windows Server 2012 gets FASTTEXT, and a 32-bit build or Windows Server 2012 gets
     * WVCS. Other operations read the algorithm from the AI properties, keyed by the action.
     */
    public static String getAlgorithm(String operation, String action) throws Exception {
        if (operation.equalsIgnoreCase("create")) {
            String algorithm = "WVCS";
            if (SDDataManager.getInstance().getBuildArchitecture().equals("64") && !System.getProperty("os.name").toLowerCase().contains("windows server 2012")) {
                algorithm = "FASTTEXT";
            }
            return algorithm;
        }
        if (action.equalsIgnoreCase("categoryprediction")) {
            return AIUtil.getAIProperty("category_algorithm");
        }
        return AIUtil.getAIProperty("template_algorithm");
    }

    /**
     * Returns false when the request has no stored template prediction. It also returns false when
     * the given rejected or suggested template differs from the stored one. rejectedTempID is
     * checked first, and only the ziaSuggestedTemplateId path makes the scope check an internal
     * call.
     */
    public static boolean canPerformZiaSuggestion(JSONObject inputObject) throws Exception {
        Long woID = inputObject.getLong("woID");
        String action = inputObject.getString("action");
        boolean internalCall = false;
        Criteria cri = new Criteria(Column.getColumn("AI_WOSuggestion", "WORKORDERID"), woID, 0);
        Long templateID = (Long) DBUtilities.getInstance().getResultObject("AI_WOSuggestion", cri, "TEMPLATEID");
        if (templateID != null) {
            if (inputObject.has("rejectedTempID")) {
                Long rejectedTemplate = inputObject.getLong("rejectedTempID");
                if (!templateID.equals(rejectedTemplate)) {
                    logger.log(Level.INFO, "The rejected template ({0}) is different from the Zia predicted template ({1})", new Object[]{rejectedTemplate, templateID});
                    return false;
                }
            } else if (inputObject.has("ziaSuggestedTemplateId")) {
                Long ziaSuggestedTemplate = inputObject.getLong("ziaSuggestedTemplateId");
                if (!templateID.equals(ziaSuggestedTemplate)) {
                    // MessageFormat turns the doubled quote into a single apostrophe. A lone quote
                    // would stop the placeholders after it from being filled.
                    logger.log(Level.INFO, "The request''s template ({0}) is different from the Zia predicted template ID ({1})", new Object[]{ziaSuggestedTemplate, templateID});
                    return false;
                }
                internalCall = true;
            }
            SDPAIEntity entity = (SDPAIEntity)EntityBeanObject.getNewBeanObject(Entity.getByName("zia_action"));
            entity.setActionName(action);
            entity.setWorkOrder(woID);
            JSONObject ziaObj = ZIAAPIUtil.getZiaSuggestionScope(entity, internalCall).getZiaScope();
            return ziaObj.getBoolean("canDoSuggestion");
        }
        logger.log(Level.INFO, "Zia has no template prediction for the request: {0}", woID);
        return false;
    }

    /**
     * Only Swedish and Spanish locales are mapped. Every other locale, and any error, yields
     * "english".
     */
    public static String getUserPreferredLocaleBasedLanguage() {
        String language = "english";
        try {
            HttpServletRequest request = SecurityUtil.getCurrentRequest();
            // String.valueOf turns a null locale into "null", so the switch cannot throw and falls
            // back to english.
            String userLang = String.valueOf(ResourcesUtil.getInstance().getLocale(request));
            switch (userLang) {
                case "sv_SE": {
                    language = "swedish";
                    break;
                }
                case "es_ES": {
                    language = "spanish";
                    break;
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting the user preferred language. Hence going with default language - english", e);
        }
        return language;
    }

    /**
     * MLAP_SUPPORTED_LANGUAGES and MLAP_SUPPORTED_SUFFIXES are parallel arrays and must stay
     * index-aligned. An unknown or null language yields "-ENG".
     */
    public static String getLanguageSuffix(String language) {
        String suffix = "-ENG";
        for (int i = 0; i < AIConstants.MLAP_SUPPORTED_LANGUAGES.length; ++i) {
            if (!AIConstants.MLAP_SUPPORTED_LANGUAGES[i].equals(language)) continue;
            suffix = AIConstants.MLAP_SUPPORTED_SUFFIXES[i];
            break;
        }
        return suffix;
    }

}
