/*
 * Handles the implementation stage of a change. Project association requests go to a dedicated
 * access check for authorization. Updates of the change and operations on its sub-entities go
 * through the stage's view or edit check, and everything else is refused. Adding or removing a
 * project association writes a diff row into the change history and a project history entry with
 * the change's id and title, then saves the whole history object. When the user lacks view
 * permission, entity scoping removes the template's implementation-stage fields from the response,
 * and the remaining hooks leave their inputs unchanged, do nothing or return null.
 */
package com.calvodex.servicedesk.changes.handler;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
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

public class CMImplementationHandler implements CMBaseHandler {

    private static CMImplementationHandler implementationHandler;
    
    private final static Logger LOGGER = Logger.getLogger(CMImplementationHandler.class.getName());

    private CMImplementationHandler() {}

    public static CMImplementationHandler getInstance() {
        
        // Created on the first call and returned on every later call.
        if (implementationHandler == null) {
            implementationHandler = new CMImplementationHandler();
            
        }
        return implementationHandler;
    }

    @Override
    public void scopeListData(APIRequest apiRequest, JSONObject stageJSON, JSONObject obj) throws Exception {}

    @Override
    public Boolean isAuthorized(AuthInfo info, JSONObject stageJSON, Map<String, FieldDiff> diff, EntityBeanObject changeBean, APIRequest apiRequest) throws Exception {
    
        LOGGER.log(Level.INFO, "Implementation Stage isAuthorized() called.");
        // Project association requests skip the stage permission check and are decided entirely by
        // canAssociateProjectInChange.
        if(apiRequest.entity.getName().equals("change_project_association")){
            return AccessTheChange.getInstance().canAssociateProjectInChange(stageJSON, changeBean, apiRequest);
        }
        // Starts false, so a non-update operation on the change itself is denied, whereas the
        // close stage handler allows it.
        boolean isAuthorized = false;
        if(!apiRequest.entity.getName().equals("change") || apiRequest.operation.equals(EntityOperation.UPDATE)) {
            String permissionToCheck=null;
            // GET needs view permission; every other operation needs edit.
            if(apiRequest.operation.equals(EntityOperation.GET)) {
                permissionToCheck="view";
            }
            else {
                permissionToCheck="edit";
            }
            final boolean withoutCurrentStage = false;
            isAuthorized = AccessTheChange.getInstance().authorizeUserOperation(stageJSON,changeBean,permissionToCheck,withoutCurrentStage);
        }
        return isAuthorized;
    }

    @Override
    public void addHistoryForChangeSubEntities(String entityName, String operationName, String operationNameForHistory, DataObject historyDO, DataObject newdo, List<FieldDiff> differingValues) throws Exception {
        if(entityName.equals("change_project_association")) {
            LOGGER.log(Level.INFO,"Adding history for Change Project Association");
            // The change history records only the current project id, with null as the previous
            // value.
            Object currValue=newdo.getFirstValue("ChangeToProjects", "PROJECTID");
            ChangeODAPIUtil.getInstance().addHistoryDiffRow("PROJECTID", null, currValue, historyDO);  


            // Add history into Project history
            String initiatedBy=(String) newdo.getFirstValue("ChangeToProjects", "INITIATED_BY");
            String projectOperationNameForHistory;
            // The operation name depends on who started the association and on whether
            // operationName ends with add. For example, it is change_project_association_add from
            // the change side, and parentProjectAssociationREMOVE_ for any other initiator when
            // the name does not end with add.
            if(initiatedBy.equals("change")){
              projectOperationNameForHistory= entityName + (operationName.endsWith("add")?"_add":"_delete");
            }
            else{
              projectOperationNameForHistory= "parentProjectAssociation"+(operationName.endsWith("add")?"ADD_":"REMOVE_");
            }
            // A new row in the project entity's history table records who acted, when, which
            // project and the operation name.
            String historyTable=Entity.getByName("project").getHistoryTable();
            Row r=new Row(historyTable);
            r.set("OPERATIONOWNERID",APIContext.getLoggedInUserId());
            r.set("OPERATIONTIME",System.currentTimeMillis());
            r.set("PROJECTID", newdo.getFirstValue("ChangeToProjects", "PROJECTID"));
            r.set("OPERATION",projectOperationNameForHistory);
            historyDO.addRow(r);
     
            Row projectHistoryDiff=new Row("ProjectHistoryDiff");
            // The parent change is read from the current API request and supplies the id and title
            // that the two diff rows record.
            JSONObject changeJSON = ChangeODAPIUtil.getInstance().getParentChangeJSON(APIContext.getAPIRequest(), null, true);
            projectHistoryDiff.set("COLUMNNAME", "ChangeId");
            projectHistoryDiff.set("PREV_VALUE", null);
            projectHistoryDiff.set("CURRENT_VALUE", changeJSON.get("id"));
            // Each diff row takes its HISTORYID from the first ProjectHistory row in historyDO.
            projectHistoryDiff.set("HISTORYID", historyDO.getRow("ProjectHistory").get("HISTORYID"));
            historyDO.addRow(projectHistoryDiff);
    
            Row projectHistoryDiff1=new Row("ProjectHistoryDiff");
            projectHistoryDiff1.set("COLUMNNAME", "ChangeTitle");
            projectHistoryDiff1.set("PREV_VALUE", null);
            projectHistoryDiff1.set("CURRENT_VALUE", changeJSON.get("title"));
            projectHistoryDiff1.set("HISTORYID", historyDO.getRow("ProjectHistory").get("HISTORYID"));
            historyDO.addRow(projectHistoryDiff1);
            
            // The whole historyDO, with every row added above, is written to the database within
            // this hook.
            DataAccessUtil.getInstance().add(historyDO);
        }
    }

    @Override
    public void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {}

    @Override
    public void addAdditionalDataInMetaInfo(APIRequest apiRequest, JSONObject requestJSON) throws Exception {}


    @Override
    public JSONObject getCustomAttrInMetaInfoFields(Field referringField, boolean recursive, APIRequest apiRequest) {
        return null;
    }

    @Override
    public Criteria addCriteriaForAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        return baseCrit;
    }

    @Override
    public JSONArray getNonEditableFields(Long currentStageId, EntityBeanObject changeOB, String userRoleName, JSONArray nonEditableArray) {
        return nonEditableArray;
    }

	@Override
	public void transformHistoryDiff(JSONArray diffArray, Row historyRow) throws Exception {}

	@Override
	public List<FieldDiff> getDiffForAddingHistory(List<FieldDiff> diffForHistory, DataObject olddo, DataObject newdo) {
		return null;
	}

    @Override
    public void transformHistoryOperation(JSONObject tempObj, Row historyRow) {
    }
    @Override
    public APIResult handleconvenienceOperation(APIRequest apiRequest, String convenienceOperatiton) throws Exception {
        // This stage has no convenience operations, so null is always returned.
        return null;
    }

    @Override
    public void scopeEntityData(JSONObject stageJSON, APIRequest apiRequest, Long id, JSONObject obj) throws Exception {
        LOGGER.log(Level.INFO, "Scoping Entity data for stage: implementation");
		// If the permission lookup fails, the error is logged and treated as no view permission.
		Boolean viewPermission = false;
		try {
			viewPermission = AccessTheChange.getInstance()
			.isUserHasSpecificPermission((String) apiRequest.getTransientValue("NON_LOGIN_KEY"), id,
			stageJSON.optLong("id"), APIContext.getLoggedInUserId(), "view");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "No permission for stage: {0}", new Object[] {stageJSON.getString("internal_name")});
			LOGGER.log(Level.SEVERE, "Exception occurred at scopeEntityData() : ", e);
		}

		if (!viewPermission) {
			// The template decides which fields belong to this stage; obj is expected to hold a
			// template object.
			Long templateId = obj.optJSONObject("template").optLong("id");
			ArrayList implFields = ChangeTemplateODAPIUtil.getInstance()
			.getTemplateStageWiseFields(stageJSON, templateId);
			Iterator fieldsItr = implFields.iterator();
			while (fieldsItr.hasNext()) {
				String field = (String) fieldsItr.next();
				// Unlike in the close stage, every plain field, descriptive_fields included, is
				// removed whole; udf-prefixed fields are removed from the nested udf_fields
				// object.
				if (!field.startsWith("udf")) {
					obj.remove(field);
				}
				else {
					JSONObject udf_fields = obj.optJSONObject("udf_fields");
					if (udf_fields != null) {
						udf_fields.remove(field);
						obj.put("udf_fields", udf_fields);
					}
				}
			}
		}
    }
}
