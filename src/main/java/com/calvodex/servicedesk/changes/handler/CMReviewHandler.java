/*
 * Applies review-stage rules to a change. It hides this stage's fields from users without view
 * permission, decides whether a request may go ahead in this stage, and routes attachment and
 * descriptive-field history to the shared change utility. The handler is a lazily created
 * singleton. Its constructor fills the static utility reference that scopeListData and the history
 * methods rely on. The remaining interface methods return their input or null, or do nothing.
 */
package com.calvodex.servicedesk.changes.handler;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMReviewHandler implements CMBaseHandler {

    /**
     * Set on the first getInstance call and returned by every later call.
     */
    private static CMReviewHandler reviewHandler;
    /**
     * Static, but assigned in the constructor, so it stays null until getInstance has run once. If
     * ChangeODAPIUtil.getInstance throws, the error is only logged and the field stays null.
     */
    private static ChangeODAPIUtil chgODUtil;
    private static final Logger LOGGER = Logger.getLogger(CMReviewHandler.class.getName());

    private CMReviewHandler() {
        try {
            chgODUtil = ChangeODAPIUtil.getInstance();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error getting instance of utils: {0}", ex.getMessage());
        }

    }

    public static CMReviewHandler getInstance() {

        if (reviewHandler == null) {
            reviewHandler = new CMReviewHandler();
        }
        return reviewHandler;
    }

    @Override
    public APIResult handleconvenienceOperation(APIRequest apiRequest, String convenienceOperatiton) throws Exception {
        return null;
    }

    @Override
    public void scopeEntityData(JSONObject stageJSON, APIRequest apiRequest, Long changeId, JSONObject obj) throws Exception {
        LOGGER.log(Level.INFO, "Scoping Entity data for stage: Review");
        // A failing permission lookup is logged and leaves this false, so the stage's fields are
        // then hidden just as if view permission were denied.
        Boolean viewPermission = false;
		try {
			viewPermission = AccessTheChange.getInstance().isUserHasSpecificPermission((String)apiRequest.getTransientValue("NON_LOGIN_KEY"),changeId,Long.valueOf(stageJSON.optLong("id"))
			, APIContext.getLoggedInUserId(),"view");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "No permission for stage: {0}", new Object[]{stageJSON.getString("internal_name")});
			LOGGER.log(Level.SEVERE, "Exception occured at scopeEntityData()",e);
		}
        if(!viewPermission){
             Long templateId = obj.optJSONObject("template").optLong("id");
              // Field names come from the change's template for this stage. Names starting with
              // udf live inside the nested udf_fields object, not at the top level of obj.
              ArrayList reviewFields = ChangeTemplateODAPIUtil.getInstance().getTemplateStageWiseFields(stageJSON,templateId);
              Iterator fieldsItr = reviewFields.iterator();
              while(fieldsItr.hasNext()){
                  String field = (String)fieldsItr.next();
                  if(!field.startsWith("udf")){
                     // descriptive_fields can hold entries from several stages, so only entries
                     // whose stage id equals this stage's id are dropped, and the array itself
                     // stays in obj.
                     if(field.equals("descriptive_fields")){
                        JSONArray plans = obj.optJSONArray(field);
                        if(plans!=null){
                            // remove only the descriptive fields belonging to this stage
                            for(int index=plans.length()-1;index>=0;index--){
                              JSONObject plan = plans.getJSONObject(index);
                              Long stageId = plan.getJSONObject("stage").getLong("id");
                              if(stageId.equals(stageJSON.getLong("id"))){
                                 plans.remove(index);
                              }
                            }
                        }
                      continue;
                    }
                    obj.remove(field);
                }else{
                  JSONObject udf_fields = obj.optJSONObject("udf_fields");
                  if(udf_fields!=null){
                      udf_fields.remove(field);
                      // The same udf_fields object is put back under its key. When obj has no
                      // udf_fields, nothing is added.
                      obj.put("udf_fields",udf_fields);
                  }
                }
              }
         }
    }

    @Override
    public void scopeListData(APIRequest apiRequest, JSONObject stageJSON,JSONObject obj) throws Exception {
        chgODUtil.scopeListData(apiRequest, stageJSON, obj);
    }

    @Override
    public Boolean isAuthorized(AuthInfo info, JSONObject stageJSON, Map<String, FieldDiff> diff, EntityBeanObject changeBean, APIRequest apiRequest) throws Exception {
        // For the change itself only UPDATE is checked here, so any other operation on a change
        // passes. Requests on other entities always go on to the stage permission check.
        if (apiRequest.entity.getName().equals("change") && !apiRequest.operation.equals(EntityOperation.UPDATE)) {
            return true;
        }
        // GET needs view permission and every other operation needs edit, both checked against
        // this stage's JSON with withoutCurrentStage set to false.
        String permissionToCheck = null;
        if (apiRequest.operation.equals(EntityOperation.GET)) {

            permissionToCheck = "view";
        } else {
            permissionToCheck = "edit";
        }
        boolean withoutCurrentStage = false;
        return AccessTheChange.getInstance().authorizeUserOperation(stageJSON, changeBean, permissionToCheck, withoutCurrentStage);
    }

    @Override
    public void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {

        // Only attachment children get history. The history DataObject argument is passed as null
        // and entityIDMap is forwarded as given.
        if (childEntity.getName().equals("attachment")) {
            chgODUtil.addHistoryForAttachments(null, childDO, entityIDMap, operation);
        }
    }

    @Override
    public void addHistoryForChangeSubEntities(String entityName, String operationName, String operationNameForHistory, DataObject historyDO, DataObject newdo, List<FieldDiff> differingValues) throws Exception {

        if (entityName.equals("change_descriptive_field")) {
            LOGGER.log(Level.INFO, "Adding history for change_descriptive_field");
            chgODUtil.addhistoryDiffForDescriptiveFields(differingValues, historyDO, operationName, newdo);
        }
    }

    @Override
    public void addAdditionalDataInMetaInfo(APIRequest apiRequest, JSONObject metainfo) throws Exception {
    }

    @Override
    public JSONObject getCustomAttrInMetaInfoFields(Field field, boolean includeSubFields, APIRequest apiRequest) {
        return null;
    }

    @Override
    public Criteria addCriteriaForAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        return baseCrit;
    }

    @Override
    public JSONArray getNonEditableFields(Long eid, EntityBeanObject eob, String oper, JSONArray nonEditableFields) {
        return nonEditableFields;
    }

    @Override
    public void transformHistoryDiff(JSONArray diffArray, Row historyRow) throws Exception {
    }

    @Override
    public List<FieldDiff> getDiffForAddingHistory(List<FieldDiff> diffForHistory, DataObject olddo, DataObject newdo) {

        return null;
    }

    @Override
    public void transformHistoryOperation(JSONObject historyJson, Row historyRow) {

    }
}
