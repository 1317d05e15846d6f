/*
 * Migrates purchase-order approval levels and the approvals under them. For a level, the data is
 * fetched through OPtoODMigrationUtil, and the parent purchase-order ID is stored as the transient
 * value "PO_ID". That level's approvals later read PO_ID from the level's details to build their
 * API path and issue a GET. In both cases entityName is swapped to the API name (approval_level or
 * approval) before getTransformedEntityData and restored afterwards, because that method reads the
 * JSON under entityName. Approval comments are cut to 1000 characters; other entity names fall
 * through to the superclass.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseApprovalMigrationHandler extends DefaultEntityMigrationHandler {
    private Long parentID;
    private static Logger logger = Logger.getLogger(PurchaseApprovalMigrationHandler.class.getName());
    public PurchaseApprovalMigrationHandler(){
        logger.log(Level.INFO,"PurchaseApprovalMigrationHandler instantiated");
    }

    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        logger.log(Level.INFO,"POApproval level  getData()  instantiated");
        if (entityName.equals("po_approval_level")) {
            
            // The parent here is the purchase order; its ID is recorded so that child approvals,
            // whose parent is the level, can still build the full path.
            Long parentID = parentEntityDetails.getPrimaryKeyValue();
            entityDetails.setTransientValue("PO_ID", parentID);
            JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(
                    MultiLevelApprovalUtil.getInstance().getApprovalLevelEntityName("purchase_order"),
                    entityDetails.getPrimaryKeyValue(), parentEntityDetails.getEntityName(), parentID, null, null,
                    entityDetails.getApiFramework());
             // getTransformedEntityData looks up entityData by entityName, so the name must match
             // the API's key; it is set back to po_approval_level right afterwards.
             entityName="approval_level";
            JSONObject transformedJSON = getTransformedEntityData(entityData);
            entityName="po_approval_level";             
            return transformedJSON;
        } else if (entityName.equals("po_approval")) {
             // The swapped name is also used to resolve the Entity for the API request.
             entityName="approval";
             Entity entity = Entity.getByName(entityName);
            // PO_ID is present only if the parent level was processed by this handler's level
            // branch first.
            Long poID = (Long) parentEntityDetails.getTransientValue("PO_ID");
            
            Long entityId = entityDetails.getPrimaryKeyValue();
            JSONObject entityData;
            try {
                InputData inputData = new InputData(null, entity, entityId, true);
                // For example, PO 7, level 3 and approval 15 give
                // "/purchase_orders/7/approval_levels/3/approvals/15".
                NavigationInfo navigationInfo = SDPAPIUtil.getNavigationInfo(
                        "/purchase_orders/" + poID + "/approval_levels/" + parentEntityDetails.getPrimaryKeyValue()
                                + "/approvals/" + entityId);
                APIRequest apiRequest = APIRequest.getInstance(inputData, navigationInfo, true, EntityOperation.GET);
                APIHandler handler = apiRequest.getAPIHandler();
                handler.handleAPICall(apiRequest);
                APIResult result = new APIResult(apiRequest.er);
                if (apiRequest.result != null) {
                    // Internal fields are removed from the request's result before the result JSON
                    // is read.
                    apiRequest.result.removeInternalFields(apiRequest.entity);
                }
                entityData = result.getResultJSON(EntityOperation.GET);
            }

            catch (Exception ex) {
                // Only the message is logged, and the exception that is rethrown does not carry
                // the original cause.
                logger.log(Level.INFO,"Error occurred while getting response json via OD FW {0}",new Object[]{ex.getMessage()});
                throw new Exception("Error occurred while getting response json via OD FW");
            }
            JSONObject transformedJSON = getTransformedEntityData(entityData);
            entityName="po_approval"; 
            return transformedJSON;
        }
        return super.getData(parentEntityDetails);
    }

    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {

        // This override does not call the superclass transform; it only adjusts comments for the
        // two approval names and returns other data unchanged.
        JSONObject entityJSON = (JSONObject) entityData.get(entityName);

        if (entityName.equals("approval_level")) {
            entityJSON.put("associated_entity", "purchase_order");
            // For a level, the nested approvals array must be present, because getJSONArray throws
            // otherwise; each approval's comments are cut the same way.
            JSONArray approvals = entityJSON.getJSONArray("approvals");
            for (int i = 0; i < approvals.length(); i++) {
                JSONObject approval = approvals.getJSONObject(i);
                if (approval.has("comments") && !approval.isNull("comments")) {
                    String comments = approval.optString("comments");
                    // Comments longer than 1000 characters keep only their first 1000; for
                    // example, 1500 characters become 1000 and 200 stay 200.
                    comments = comments.substring(0, Math.min(comments.length(), 1000));
                    approval.put("comments", comments);
                }
            }

        } else if (entityName.equals("approval")) {
            if (entityJSON.has("comments") && !entityJSON.isNull("comments")) {
                String comments = entityJSON.optString("comments");
                comments = comments.substring(0, Math.min(comments.length(), 1000));
                entityJSON.put("comments", comments);
            }
        }
        return entityData;
    }

    @Override
    public String getPluralName() throws Exception {
        // The plural names are the API's own path segments for levels and approvals; other entity
        // names use the superclass name.
        if (entityName.equals("po_approval_level")) {
            return "approval_levels";
        } else if (entityName.equals("po_approval")) {
            return "approvals";
        }

        return super.getPluralName();
    }
}
