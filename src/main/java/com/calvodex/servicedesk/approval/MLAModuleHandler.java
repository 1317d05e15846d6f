package com.calvodex.servicedesk.approval;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The handler of a module's approval levels and approvals (request, change, release). The standard entity
 * operations run as for any entity; authorization goes to the module's checks for levels, approvals,
 * clarifications and the approval actions; the module names its level mapping table and its history.
 * One handler serves the module's level and approval entities, so the entity is taken from each call.
 */
public class MLAModuleHandler extends DefaultEntityHandler
{
    private static Logger logger = Logger.getLogger(MLAModuleHandler.class.getName());
    private String stageColumn;

    public MLAModuleHandler()
    {
        super(null);
    }

    @Override
    public void handleAPICall(APIRequest apiRequest) throws Exception
    {
        if (apiRequest.entity != null) {
            this.entity = apiRequest.entity;
        }
        super.handleAPICall(apiRequest);
    }

    @Override
    public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject bean, APIRequest apiRequest) throws Exception
    {
        String entityName = apiRequest != null && apiRequest.entity != null ? apiRequest.entity.getName() : "";
        String operation = apiRequest == null ? null : apiRequest.convenienceOperationName;
        if (operation != null) {
            switch (operation) {
                case "reset_levels": return authorizeResetApprovalLevels(apiRequest);
                case "send_for_recommendation": return authorizeSendForRecommendation(apiRequest);
                case "approve":
                case "reject":
                case "take_action": return entityName.endsWith("approval_level") ? authorizeApprovalLevelActions(apiRequest) : authorizeApprovalActions(apiRequest);
                case "history": return authorizeApprovalHistory(apiRequest);
                case "summary": return authorizeApprovalSummary(apiRequest);
                default: return authorizeOtherConvenienceOperations(authInfo, bean, apiRequest);
            }
        }
        if (entityName.endsWith("approval_level")) {
            return approvalLevelAuthorization(authInfo, definedRoles, bean, apiRequest);
        }
        if (entityName.contains("clarification")) {
            return approvalClarificationAuthorization(authInfo, definedRoles, bean, apiRequest);
        }
        return approvalAuthorization(authInfo, definedRoles, bean, apiRequest);
    }

    /** The table that links the module's records to their approval levels. */
    public String getModuleMappingTable()
    {
        return null;
    }

    public String getStageColumn()
    {
        return stageColumn;
    }

    public void setStageColumn(String stageColumn)
    {
        this.stageColumn = stageColumn;
    }

    public boolean approvalAuthorization(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject bean, APIRequest apiRequest) throws Exception
    {
        return super.isAuthorized(authInfo, definedRoles, bean, apiRequest);
    }

    public boolean approvalLevelAuthorization(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject bean, APIRequest apiRequest) throws Exception
    {
        return super.isAuthorized(authInfo, definedRoles, bean, apiRequest);
    }

    public boolean approvalClarificationAuthorization(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject bean, APIRequest apiRequest) throws Exception
    {
        return super.isAuthorized(authInfo, definedRoles, bean, apiRequest);
    }

    public boolean authorizeApprovalActions(APIRequest apiRequest) throws Exception
    {
        return false;
    }

    public boolean authorizeApprovalLevelActions(APIRequest apiRequest) throws Exception
    {
        return false;
    }

    public boolean authorizeResetApprovalLevels(APIRequest apiRequest) throws Exception
    {
        return false;
    }

    public boolean authorizeSendForRecommendation(APIRequest apiRequest) throws Exception
    {
        return false;
    }

    public boolean authorizeApprovalHistory(APIRequest apiRequest) throws Exception
    {
        return false;
    }

    public boolean authorizeApprovalSummary(APIRequest apiRequest) throws Exception
    {
        return false;
    }

    public boolean authorizeDeleteOnActionTakens(APIRequest apiRequest) throws Exception
    {
        return false;
    }

    /** Approval operations the module does not name are refused. */
    public boolean authorizeOtherConvenienceOperations(AuthInfo authInfo, EntityBeanObject bean, APIRequest apiRequest) throws Exception
    {
        return false;
    }

    /** Levels already in progress or decided stay. */
    public boolean allowRemovalOfInProgressOrCompletedApprovalLevel(APIRequest apiRequest) throws Exception
    {
        return false;
    }

    /** Whether the level is approved without its approvers acting (no by default). */
    public boolean autoApproveLevelCriteria(APIRequest apiRequest, String operation, Long levelId, Long userId, Long moduleId, String module, Long statusId,
            JSONObject approvalLevel, String configuredRule) throws Exception
    {
        return false;
    }

    /** The site of the module's record (none by default). */
    public Long getSiteIdForEntity(Long entityId)
    {
        return null;
    }

    /** The stage the record is in (none by default). */
    public Long getCurrentStageId(Long entityId) throws Exception
    {
        return null;
    }

    /** The approval mail content with the approval link; content and link as they are by default. */
    public String[] replaceApprovalLink(String content, Long entityId, String key, Long userId, JSONObject levelJSON, Long approvalId) throws Exception
    {
        return new String[] { content, content };
    }

    /** Tells of an approval action (nothing by default). */
    public void notifyApprovalAction(Long entityId, JSONObject approvalLevel, Long approvalId)
    {
    }

    /** The approval notification (title and description) for the record (empty by default). */
    public JSONObject getNotificationJSON(Long entityId, Long userId) throws Exception
    {
        return new JSONObject();
    }

    /** Records an approval operation in the record's history (nothing by default). */
    public void addHistoryForApprovalOperation(Object entityId, String operationName, String operationDescription, DataObject dataObject, DataObject oldDataObject,
            NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
    {
    }

    /** Records the deletion of approvals in the record's history (nothing by default). */
    public void addHistoryForApprovalDeletion(APIRequest apiRequest) throws Exception
    {
    }

    /** The module's table and id column, for the list of all approvals. */
    public String getBaseTableName()
    {
        return null;
    }

    public String getBaseColumnName()
    {
        return null;
    }

    /** The module's criteria on the list of all approvals (as given by default). */
    public Criteria getModuleCriteriaForAllApprovals(Criteria baseCriteria, String filterName) throws Exception
    {
        return baseCriteria;
    }

    /** The module's joins for the list of all approvals (as given by default). */
    public HashMap<String, Join> getModuleModifiedJoinForAllApprovals(SelectQuery query, HashMap<String, Join> modifiedJoins, String filterName) throws Exception
    {
        return modifiedJoins;
    }

    /** Lets the module change the metainfo of its approval entities (nothing by default). */
    public void modifyMetaInfo(APIRequest apiRequest, JSONObject metaInfo)
    {
    }

    @Override
    public boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo)
    {
        try {
            return super.includeFieldInMetainfo(field, inputData, parentInfo);
        }
        catch (Exception e) {
            logger.log(Level.FINE, "Metainfo field check failed", e);
            return true;
        }
    }

    @Override
    public JSONObject transformHistoryDiffJson(JSONObject histDiff)
    {
        try {
            return super.transformHistoryDiffJson(histDiff);
        }
        catch (Exception e) {
            logger.log(Level.FINE, "History diff not transformed", e);
            return histDiff;
        }
    }
}
