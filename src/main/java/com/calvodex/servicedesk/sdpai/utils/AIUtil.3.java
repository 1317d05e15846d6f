package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.RequestTemplateQueryUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Utility methods that decide whether Zia suggestions may be shown, list the AI modules and
 * actions, check template and category scope, and record Zia suggestion history.
 */
public class AIUtil {

    private static Logger logger = Logger.getLogger(AIUtil.class.getName());

    public static boolean getStatusRoleCheckForZia(long woId,boolean isInternalCall,Long loggedInUser)throws Exception{
        boolean showSuggestion=true;
        ArrayList completedStatusIds=StatusUtil.getInstance().getCompletedStatusIDs();
        HashMap<String,List<String>> reqTablesList = new HashMap<>();
        reqTablesList.put("WorkOrder", Arrays.asList("IS_CATALOG_TEMPLATE","ISSHARED","REQUESTERID", "OBOID", "DEPTID", "SITEID","ISPARENT"));
        reqTablesList.put("WorkOrderStates", Arrays.asList("STATUSID","REOPENED","APPR_STATUSID","EDITORID","OWNERID"));
        DataObject woDO=WorkOrderUtil.getInstance().getWorkOrderDO(woId,reqTablesList);
        Row wosRow= woDO.getRow("WorkOrderStates");
        Long currentStatus=wosRow.getLong("STATUSID");
        boolean isReOpened=wosRow.getBoolean("REOPENED");
        // ISPARENT false is treated as a trashed request, so any request whose ISPARENT is false
        // never gets suggestions.
        boolean isTrash=!woDO.getRow("WorkOrder").getBoolean("ISPARENT");
        Long currentApprStatus=wosRow.getLong("APPR_STATUSID");
        // Suggestions are allowed only for an open request that has never been reopened and
        // carries no approval status at all; any non-null APPR_STATUSID blocks them.
        if(!(isTrash) && !isReOpened && !completedStatusIds.contains(currentStatus) && currentApprStatus==null){
            if(isInternalCall || WorkOrderUtil.getInstance().checkUserAccessPersmission(woId, woDO , null)){
                 if(MDHUsers.getInstance().isPortalTechnician(loggedInUser)){
                     String[] rolesToHave = { "CreateRequests" , "ModifyRequests" };
                     // A portal technician must pass the role check for both CreateRequests and
                     // ModifyRequests.
                     if (!(HdServiceDeskUtil.getInstance().isUserContainsRole(rolesToHave, loggedInUser,true))) {
                         showSuggestion=false;
                     }
                 }
                else{
                     // Only a result equal to exactly 1 lets a non-technician see suggestions; any
                     // other value hides them.
                     if (!HdServiceDeskUtil.getInstance().allowedToModifyRequest(woId,"Requester",woDO,false).equals(1l)) {
                         showSuggestion=false;

                     }
                 }
            }
            else{
                 showSuggestion=false;
             }
        }
        else{
            showSuggestion=false;
        }
        return showSuggestion;
    }

    public static boolean canProceedAISuggestion(long woId,String action,boolean isInternalCall,Long loggedInUser)throws Exception{
        boolean canProceed=true;
        boolean isUserDiscarded=false;
        boolean isTechDiscarded=false;
        boolean isRecommended=false;
        boolean isApplied=false;
        boolean statusRoleCheckForSuggestion=getStatusRoleCheckForZia(woId,isInternalCall,loggedInUser);
        if(statusRoleCheckForSuggestion) {
            String associatedRole = AIUtil.getAssociatedUserRole(woId);
            // Any action other than "categoryprediction" is looked up as "template", including
            // unknown action names.
            if(action.equalsIgnoreCase("categoryprediction")) {
                action = "category";
            }else{
                action = "template";
            }
            JSONArray children = new JSONArray().put(new JSONObject().put("field","action").put("condition","=").put("value",action).put("logical_operator","AND"));
            JSONObject search_cri = new JSONObject().put("field","workorder").put("condition","=").put("value", woId);
            search_cri.put("children", children);
            JSONObject list_info = new JSONObject();
            list_info.put("search_criteria", search_cri);
            JSONArray result = SDPAPIUtil.getJSONArrayForEntity("zia_wo_discarddetail", list_info, null,true, false);
            // Discard details are read only when exactly one record matches. With zero or several
            // records, every flag stays false and the suggestion may proceed.
            if (result.length() == 1) {
                JSONObject discardDetails = result.optJSONObject(0);
                logger.log(Level.INFO, "discard details::{0}",discardDetails);
                // JSONObject.get throws when a key is absent, and the cast fails if the value is
                // not a Boolean. All four flags must therefore be present in the discard record.
                isUserDiscarded = (Boolean) discardDetails.get("is_user_discarded");
                isTechDiscarded = (Boolean) discardDetails.get("is_tech_discarded");
                isRecommended = (Boolean) discardDetails.get("is_recommended");
                isApplied = (Boolean) discardDetails.get("is_applied");
            }
            // An applied or recommended suggestion blocks everyone. A user discard blocks only
            // when the associated role is "requester". A technician discard blocks every role.
            if (isApplied || isRecommended) {
                canProceed= false;
            } else if ("requester".equals(associatedRole) && isUserDiscarded) {
                canProceed = false;
            } else if (isTechDiscarded) {
                canProceed = false;
            }
        }
        else{
            logger.log(Level.INFO,"Zia prediction is stopped based on its current status / approval status / Role");
            canProceed=false;
        }
        return  canProceed;
    }

    public static DataObject getZIAModuleDO() throws Exception{
        List tableNames=new ArrayList();
        tableNames.add("AI_Module");
        DataObject moduleDO = (DataObject) CacheUtil.getFromCache("ZIA_MODULE_DO");
        if(moduleDO==null){
            SelectQuery sql = new SelectQueryImpl(Table.getTable("AI_Module"));
            sql.addSelectColumn(Column.getColumn("AI_Module", "*"));
            moduleDO = ResourcesUtil.getInstance().get(sql);
            // Under rebrand, training and action flags are turned off only in the fetched rows
            // before they are cached. Nothing here writes them back to the table.
            if(RebrandUtil.getInstance().isRebrand()){
                Iterator iter= moduleDO.getRows("AI_Module");
                while(iter.hasNext()){
                    Row row = (Row)iter.next();
                    row.set("TRAINING_ENABLED",false);
                    row.set("ACTION_ENABLED",false);
                }
            }
            CacheUtil.addToCache("ZIA_MODULE_DO", moduleDO,tableNames);
        }
        return moduleDO;
    }

    /**
     * Builds, and caches under one key, a map from module name to an array of single-key objects,
     * one per action row. For example, a module "M" with two actions becomes
     * {"M":[{"a1":{...}},{"a2":{...}}]}.
     */
    public static JSONObject getZIAActionList() throws Exception{
        List tableNames=new ArrayList();
        tableNames.add("AI_Module");
        tableNames.add("AI_TrainingDetail");
        tableNames.add("AI_TrainingJob");
        tableNames.add("AI_ZIAModel");
        tableNames.add("ZIA_CumulativeAccuracy");
        tableNames.add("AI_AccuracyDetails");
        JSONObject moduleObj = (JSONObject) CacheUtil.getFromCache("ZIA_MODULE_JSON");
        if(moduleObj==null){
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AI_Module"));
            sql.addSelectColumn(Column.getColumn("AI_Module", "*"));
            sql.addSelectColumn(Column.getColumn("AI_TrainingJob", "*"));
            sql.addSelectColumn(Column.getColumn("AI_TrainingDetail", "*"));
            sql.addSelectColumn(Column.getColumn("AI_ZIAModel", "*"));
            SortColumn sc = new SortColumn(Column.getColumn("AI_Module", "MODULEID"),true);
            sql.addSortColumn(sc);
            Join join1 = new Join("AI_Module", "AI_TrainingJob",new String[]{"MODULEID"},new String[]{"MODULEID"}, 1);
            sql.addJoin(join1);
            Join join2 = new Join("AI_TrainingJob", "AI_TrainingDetail",new String[]{"JOBID"},new String[]{"JOBID"}, 1);
            sql.addJoin(join2);
            Join join3 = new Join("AI_Module", "AI_ZIAModel",new String[]{"MODULEID"},new String[]{"MODULEID"}, 1);
            sql.addJoin(join3);
            DataObject moduleDO = ResourcesUtil.getInstance().get(sql);
            moduleObj=  new JSONObject();
            JSONObject propertyObj = null;
            String moduleName=null;
            JSONArray proparray=null;
            if(!moduleDO.isEmpty() && moduleDO.containsTable("AI_Module")) {
            Iterator moduleItr= moduleDO.getRows("AI_Module");
               while (moduleItr.hasNext()){
                   JSONObject propObject = new JSONObject();
                   String actionname=null;
                Row modRow= (Row)moduleItr.next();
                Long moduleId=(Long)modRow.get("MODULEID");
                moduleName= (String)modRow.get("MODULENAME");
                    propertyObj = new JSONObject();
                    // Rows are sorted by MODULEID, and rows sharing a module name append to the
                    // same array instead of replacing it.
                    if(moduleObj.has(moduleName)){
                    proparray=moduleObj.getJSONArray(moduleName);
                    }
                    else {
                        proparray = new JSONArray();
                    }
                    actionname = (String) modRow.get("ACTIONNAME");
                    propertyObj.put("actionname", (String)modRow.get("ACTIONNAME"));
                    propertyObj.put("displayname", (String)modRow.get("DISPLAYNAME"));
                    propertyObj.put("is_training_enabled", (Boolean)modRow.get("TRAINING_ENABLED"));
                    propertyObj.put("is_action_enabled", (Boolean)modRow.get("ACTION_ENABLED"));
                    propertyObj.put("is_default_training", (Boolean)modRow.get("IS_DEFAULT_TRAINING"));
                    Long trainingId =null;
                    if(moduleDO.containsTable("AI_ZIAModel")) {
                        // Only the enabled model of this module supplies the training id and the
                        // trained-on and trained-by details.
                        Criteria modelCri = new Criteria(Column.getColumn("AI_ZIAModel", "ENABLED"), Boolean.valueOf(true), 0);
                        modelCri = modelCri.and(new Criteria(Column.getColumn("AI_ZIAModel", "MODULEID"), moduleId, 0));
                        Row modelRow = moduleDO.getRow("AI_ZIAModel", modelCri);
                        if (modelRow != null) {
                            trainingId = (Long) modelRow.get("TRAININGID");
                            Long lastupdatetime = (Long) modelRow.get("LASTUPDATETIME");
                            Long lastupdatedby = (Long) modelRow.get("LASTUPDATEDBY");
                            String userName = HdServiceDeskUtil.getInstance().getUserName(new Long(lastupdatedby));
                            String timeToDisplay = DateTime.longdateToString(lastupdatetime, "yyyy-MM-dd HH:mm:ss");
                            propertyObj.put("trainedon", timeToDisplay);
                            propertyObj.put("trainedby", userName);

                        }
                    }
                    if(moduleDO.containsTable("AI_TrainingDetail")) {
                        // The training status is taken from the detail row of the enabled model's
                        // training id.
                        Criteria trCri = new Criteria(Column.getColumn("AI_TrainingDetail", "TRAININGID"), trainingId, 0);
                        Row trRow = moduleDO.getRow("AI_TrainingDetail", trCri);
                        if (trRow != null) {
                            String status = (String) trRow.get("STATUS");
                            propertyObj.put("trainingstatus", status);
                        }
                    }
                    // reading the latest accuracy recorded for the module
                    String accuracyTable = "ZIA_CumulativeAccuracy";
                    String moduleIdColumn = "MODULEID";
                    String accuracyOnColumn = "ACCURACY_ON";
                    String accuracyColumn = "ACCURACY";
                    // The two prediction actions read accuracy from AI_AccuracyDetails, and every
                    // other action reads it from ZIA_CumulativeAccuracy. Both use the same column
                    // names.
                    if(actionname.equalsIgnoreCase("categoryprediction") || actionname.equalsIgnoreCase("templateprediction")){
                        accuracyTable = "AI_AccuracyDetails";
                        moduleIdColumn = "MODULEID";
                        accuracyOnColumn = "ACCURACY_ON";
                        accuracyColumn = "ACCURACY";
                    }
                    SelectQueryImpl accsql = new SelectQueryImpl(Table.getTable(accuracyTable));
                    accsql.addSelectColumn(Column.getColumn(accuracyTable,"*"));
                    Criteria accuracyCri = new Criteria(Column.getColumn(accuracyTable,moduleIdColumn),moduleId,0);
                    accsql.setCriteria(accuracyCri);
                    // Descending by ACCURACY_ON, so the first row is the most recent accuracy.
                    SortColumn accsc = new SortColumn(Column.getColumn(accuracyTable,accuracyOnColumn),false);
                    accsql.addSortColumn(accsc);
                    // This query runs once per module row, but only on a cache miss, because the
                    // whole result is cached afterwards.
                    DataObject accDO = ResourcesUtil.getInstance().get(accsql);
                    // The accuracy key is added only when rows exist. It stays 0 if the first row
                    // cannot be read.
                    Integer accuracy = 0;
                    if(!accDO.isEmpty()){
                        Row accuracyRow = accDO.getFirstRow(accuracyTable);
                        if(accuracyRow != null){
                            accuracy = (Integer)accuracyRow.get(accuracyColumn);
                        }
                        propertyObj.put("accuracy",accuracy);
                    }
                    propObject.put(actionname, propertyObj);
                    proparray.put(propObject);
                    moduleObj.put(moduleName, proparray);
                }
            }
            // The cache entry is registered against all six tables the result depends on,
            // including both accuracy tables.
            CacheUtil.addToCache("ZIA_MODULE_JSON", moduleObj,tableNames);
        }
        return moduleObj;
    }


        /**
         * Collects the enabled actions that are not default-trained and also have a default model
         * id. It reads the cached module rows, so under rebrand this list is always empty because
         * ACTION_ENABLED is forced to false there.
         */
        public static ArrayList getZiaSuggestionList() throws Exception {
            ArrayList ziaAllowedList = new ArrayList();
            Criteria cri = new Criteria(Column.getColumn("AI_Module", "IS_DEFAULT_TRAINING"), Boolean.valueOf(false), 0);
            cri = cri.and(new Criteria(Column.getColumn("AI_Module", "ACTION_ENABLED"), Boolean.valueOf(true), 0));
            DataObject moduleDO = AIUtil.getZIAModuleDO().getDataObject("AI_Module", cri);
            if (!moduleDO.isEmpty()) {
                Iterator itr = moduleDO.getRows("AI_Module");
                while (itr.hasNext()) {
                    Row modRow = (Row) itr.next();
                    String actionName = modRow.getString("ACTIONNAME");
                    Long moduleId = modRow.getLong("MODULEID");
                    String defaultModel = ZIAModelDAO.getInstance().getDefaultModelID(actionName, moduleId);
                    if (defaultModel != null) {
                        ziaAllowedList.add(actionName);
                    }
                }
            }
            return ziaAllowedList;
        }

        /**
         * True when at least one action is currently allowed to suggest.
         */
        public static Boolean canZiaSuggests() throws Exception{
            return (getZiaSuggestionList().size() > 0);
        }

        public static boolean isZiaSuggestionEnabled(String action) throws Exception{
            return getZiaSuggestionList().contains(action);
        }

    /**
     * Returns true only if the template shows a CATEGORYID field with a position above 0 and no
     * default value. A template without that field gives false.
     */
    public static boolean canDoCategoryPrediction(Long templateId)throws Exception{
          boolean canDoCategoryPrediction=false;
          String userType=ServiceDeskUtil.getInstance().getUserType();
          ArrayList templateArray=ServiceTemplateUtil.getInstance().getTemplateFieldDetails(templateId,userType);
          Iterator<FieldDetail> fdIter=templateArray.iterator();
          while(fdIter.hasNext()){
              FieldDetail fd=fdIter.next();
              logger.log(Level.FINE,"field name::{0}::default::{1}::enabled::{2}::view::{3}::pos::{4}",new Object[]{fd.getName(),fd.getDefaultValue(),fd.getEnabled(),fd.getViewable(),fd.getPosition()});
              if(fd.getName().equals("CATEGORYID")){
                  if(fd.getPosition() > 0 && fd.getDefaultValue()==null) {
                      canDoCategoryPrediction =true;
                  }
              }
          }
          logger.log(Level.INFO,"canDoCategoryPrediction:::{0}",canDoCategoryPrediction);
          return canDoCategoryPrediction;
    }

    /**
     * The template must pass the current user's template criteria. A catalog template also needs
     * the ServiceCatalog module to be enabled.
     */
    public static boolean getTemplateScope(Long templateId) throws Exception{
              Long userId = ServiceDeskUtil.getInstance().getUserId();
              DataObject allTemplDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
              Criteria tempCri = RequestTemplateQueryUtil.getInstance().getUserCriteriaForTemplates(userId);
              tempCri = tempCri.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0));
              Row tempRow = allTemplDO.getRow("RequestTemplate_List", tempCri);
              if (tempRow != null) {
                  if (tempRow.getBoolean("IS_CATALOG_TEMPLATE") && !ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
                      logger.log(Level.INFO, "Zia predicted template cannot be shown because service catalog module is not available for the current license");
                      return false;
                  }
                  return true;
              }
              logger.log(Level.INFO, "Zia predicted template does not have scope to the user (ID) : {0}", userId);
              return false;
          }

    /**
     * Stores at most one suggestion row per call, then the applied, discarded and Zia-applied
     * entries. Prediction keys are action names such as "template" or "category", and each maps to
     * an object with an "id".
     */
    public static void recordZiaSuggestion(ZIASuggestion ziaSuggestion)throws Exception{
            HashMap<String,Long> actionVsID=new HashMap<>();
            Long workorderId=ziaSuggestion.getWorkOrderId();
            Long requesterId=ziaSuggestion.getRequesterId();
            Long technicianId=ziaSuggestion.getTechnicianId();
            Long categoryId=ziaSuggestion.getCategoryId();
            Long templateId=ziaSuggestion.getTemplateId();
            JSONObject prediction=ziaSuggestion.getPrediction();
            JSONArray discardlist=ziaSuggestion.getUserDiscardList();
            JSONArray appliedlist= ziaSuggestion.getUserAppliedList();
            JSONArray ziaAppliedList= ziaSuggestion.getZiaAppliedList();

            logger.log(Level.INFO,"prediction::{0}::discard::{1}::applied::{2}",new Object[]{prediction,discardlist,appliedlist});
            // With no prediction, actionVsID stays empty. Applied entries then never match, and
            // discard history is written with a null id.
            if(prediction!=null) {
                Iterator ziaItr = prediction.keySet().iterator();

                DataObject suggestionDO = ResourcesUtil.getInstance().constructDataObject();
                Row suggestionRow = new Row("AI_WOSuggestion");
                suggestionRow.set("WORKORDERID", workorderId);
                while (ziaItr.hasNext()) {
                    String action = (String) ziaItr.next();
                    JSONObject propsObject = prediction.getJSONObject(action);
                    Long id = propsObject.getLong("id");
                    actionVsID.put(action,id);
                    if (action.equals("template")) {
                        suggestionRow.set("TEMPLATEID", id);
                    }
                    if (action.equals("category")) {
                        suggestionRow.set("CATEGORYID", id);
                    }
                }
                suggestionDO.addRow(suggestionRow);
                ResourcesUtil.getInstance().add(suggestionDO);
            }


            if(appliedlist.length()>0) {
                for (int i = 0; i < appliedlist.length(); i++) {
                    String action = (String)appliedlist.get(i);
                    Long actionID=actionVsID.get(action);
                    boolean isActionApplied=false;
                    if(action.equals("category")){
                        // An applied action is recorded only when the request's final value equals
                        // the id Zia predicted for that action.
                        if(categoryId!=null && categoryId.equals(actionID)){
                            isActionApplied=true;
                        }
                    }
                    else if(action.equals("template")){
                        if(templateId!=null && templateId.equals(actionID)){
                            isActionApplied=true;
                        }
                    }

                    if(isActionApplied) {
                        DataObject appliedDO = ResourcesUtil.getInstance().constructDataObject();
                        Row appliedRow = new Row("AI_WODiscardDetails");
                        appliedRow.set("WORKORDERID", workorderId);
                        appliedRow.set("ACTION", action);
                        appliedRow.set("IS_APPLIED", true);
                        appliedDO.addRow(appliedRow);
                        ResourcesUtil.getInstance().add(appliedDO);
                        // The history key is built from the action name, so "category" gives
                        // USER_APPLIED_ZIA_CATEGORY.
                        AIUtil.addZiaActionHistoryDiff(workorderId,"USER_APPLIED_ZIA_"+action.toUpperCase(),(Long)actionID);
                    }
                }
            }
            if(discardlist.length()>0){
                for (int i = 0; i < discardlist.length(); i++) {
                    String action = (String)discardlist.get(i);
                    Long userId = HdServiceDeskUtil.getInstance().getUserId();
                    DataObject discardDO = ResourcesUtil.getInstance().constructDataObject();

                    Row discardRow = new Row("AI_WODiscardDetails");
                    discardRow.set("WORKORDERID", workorderId);
                    discardRow.set("ACTION", action);
                    // The discard kind depends on the current user. The requester is checked
                    // first, so a user who is both requester and technician counts as a user
                    // discard.
                    if(requesterId!=null && userId.compareTo(requesterId)==0){
                        discardRow.set("ISUSER_DISCARDED",true);
                    }
                    else if(technicianId!=null && userId.compareTo(technicianId)==0){
                        discardRow.set("ISTECH_DISCARDED",true);
                    }
                    else if(action.equals("template")){
                        AIUtil.updateDiscardCache(workorderId,userId);
                    }
                    discardDO.addRow(discardRow);
                    ResourcesUtil.getInstance().add(discardDO);
                    AIUtil.addZiaActionHistoryDiff(workorderId,"USER_DISCARDED_ZIA_"+action.toUpperCase(),(Long)actionVsID.get(action));
                }
            }
            // Only category entries are recorded from the Zia-applied list, and only when they
            // match the request's category.
            if(ziaAppliedList.length()>0){
                for (int i = 0; i < ziaAppliedList.length(); i++) {
                    JSONObject ziaAppliedObj = ziaAppliedList.getJSONObject(i);
                    if(ziaAppliedObj.has("category")){
                        Long categoryID = ziaAppliedObj.getLong("category");
                        if(categoryId!=null && categoryId.equals(categoryID)){
                            AIUtil.addZiaActionHistoryDiff(workorderId,"AI_CATEGORYID",categoryID);
                        }
                    }
                }
            }
        }

    }
