/*
 * Re-runs the change workflow whenever approvals on a change are acted on, added or deleted, and
 * reports the outcome back in the API response. afterDBEvent refreshes approver role data through
 * AccessTheChange and, when an approval is deleted, loads the change and runs
 * triggerWorkflowExecution. postApprovalLevelAction and postApprovalAction also load the change
 * and run triggerWorkflowExecution. postApprovalAction may additionally fire an automatic action,
 * using getChangeDOWithSiteRule, which caches the change data object in a thread-local map. postDB
 * writes ChangeHistory rows, through addChangeHistoryForChildOperation and
 * constructDiffForHistory, for each approval whose notification mail was sent.
 */
package com.calvodex.servicedesk.changes.listener;

import com.adventnet.client.util.LookUpUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.approval.MLAModuleListener;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.workflow.builder.WorkflowProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Change-specific listener built on MLAModuleListener. A single instance is handed out by
 * getInstance, and the static fields below are shared by every caller.
 */
public class ChangeApprovalListener extends MLAModuleListener {

    /**
     * Lazily created by getInstance. It stays null until the first call.
     */
    private static ChangeApprovalListener changeApprovalListener = null;
    private static Logger logger = Logger.getLogger(ChangeApprovalListener.class.getName());
    /**
     * Assigned only by the private constructor, so it is null until getInstance first builds the
     * listener. afterDBEvent depends on it to update cached role data for approvers.
     */
    private static AccessTheChange cmAcc=null;
    /**
     * Filled by the static block below. If getInstance throws there, the failure is only logged
     * and the field stays null. addChangeHistoryForChildOperation uses it to write diff rows.
     */
    private static ChangeODAPIUtil chgODUtil;
    static {
        try {
            chgODUtil = ChangeODAPIUtil.getInstance();
        } catch (Exception ex) {
            // Only the exception message is logged, not the stack trace.
            logger.log(Level.SEVERE, "Error occurred while getting an instance of utils: {0}", ex.getMessage());
        }
    }

    /**
     * Building the listener is what sets the shared cmAcc, so afterDBEvent must not run on a
     * listener that was not obtained through getInstance.
     */
    private ChangeApprovalListener() throws Exception {
        cmAcc = AccessTheChange.getInstance();
    }
    
    /**
     * Only the first call constructs the object; later calls return the same object.
     */
    public static ChangeApprovalListener getInstance() throws Exception {
        if (changeApprovalListener == null) {
            changeApprovalListener = new ChangeApprovalListener();
        }
        return changeApprovalListener;
    }
    
    /**
     * The three checks below are independent ifs, not else-ifs. A deleted change_approval
     * therefore matches both the first and the third. Any exception is logged and swallowed, so
     * the caller never sees a failure from this hook.
     */
    public void afterDBEvent(EntityEvent event) throws Exception{
    	try {
    		String entityName = event.getEntity().getName();
    		// Handles both an added approval and one marked as deleted. The approver id is read
    		// from the new bean object and sent as a one-element set.
    		if(entityName.equals("change_approval") && (event.isMarkedAsDeleted() || event.getType().equals(EventType.ADD)))   {
    			Set<Long> modifiedApprovers = new HashSet<Long>();
        		Long userId = event.new_beanobj.getEntityBeanObject("approver").getId();
        		modifiedApprovers.add(userId);
	    		cmAcc.UpdateChangeRoleModifiedUsersInCache(modifiedApprovers);
    		}
    		// When a whole level is deleted, the approvers come from the old read-only bean's
    		// approvals array. The set collapses duplicates: approvers 5, 5 and 7 are sent as {5,
    		// 7}.
    		if(entityName.equals("change_approval_level") &&  EventType.DELETE.equals(event.getType()))   {
    			JSONArray approvalArray = event.old_ro_beanobj.getJSONArray("approvals");
    			Set<Long> modifiedApprovers = new HashSet<Long>();
    			for(Object approval : approvalArray){
    				JSONObject approvalJSON = (JSONObject)approval;
    				Long userId = approvalJSON.getJSONObject("approver").getLong("id");
    	    		modifiedApprovers.add(userId);
    			}
    			cmAcc.UpdateChangeRoleModifiedUsersInCache(modifiedApprovers);
    		}
    		// Only the deletion of a single approval reruns the workflow here; additions and level
    		// deletions do not.
    		if(entityName.equals("change_approval") && event.isMarkedAsDeleted() ) {
    			APIRequest apiRequest=event.request;
    			
    			// The module id resolved from the request's navigation info is used as the change
    			// id for getChange.
    			Long moduleId = MultiLevelApprovalUtil.getInstance().getModuleId(entityName, apiRequest.navigationInfo);   			                    		
    			boolean skipAuth = true;
	            boolean removeInternalFields = true;
                
                // The flags ask getChange to skip authorization and drop internal fields. The
                // result is cast to EntityBeanObject, which is the type triggerWorkflowExecution
                // requires.
                JSONObject entityJSON = ChangeODAPIUtil.getInstance().getChange(new Long(moduleId), skipAuth, removeInternalFields);		                
                triggerWorkflowExecution(apiRequest, moduleId, (EntityBeanObject) entityJSON);		                
                
    		}     		
    	}
    	catch(Exception ex){
    		logger.log(Level.SEVERE, "Exception while performing postApprovalAction",ex);
    	}
    }
    
    /**
     * The workflow runs only for requests not marked fromWorkflow and not already flagged with
     * postApprovalLevelAction. Errors are logged and swallowed.
     */
    public void postApprovalLevelAction(APIRequest apiRequest, String operation, String comments, Long userId, Long moduleId, String module, Long statusId) {
    	try{    		    		    		    		
    		boolean skipAuth = true;
	        boolean removeInternalFields = true;
	        // Any non-null fromWorkflow value, even false, skips the run. postApprovalLevelAction
	        // must be absent or Boolean false to proceed; a non-Boolean value throws
	        // ClassCastException, which the catch below logs.
	        if (apiRequest.getTransientValue("fromWorkflow") == null && (apiRequest.getTransientValue("postApprovalLevelAction") == null || !((Boolean) apiRequest.getTransientValue("postApprovalLevelAction")))) {
	            JSONObject entityJSON = ChangeODAPIUtil.getInstance().getChange(new Long(moduleId), skipAuth, removeInternalFields);
	            triggerWorkflowExecution(apiRequest, moduleId, (EntityBeanObject) entityJSON);	            
	        }
    	}
    	catch(Exception ex){
    		logger.log(Level.SEVERE, "Exception while performing postApprovalLevelAction",ex);
    	}
    }
    
    /**
     *  Method to trigger change update path for workflow based on change approval actions
     */
    @SuppressWarnings("unchecked")
	public void postApprovalAction(APIRequest apiRequest, String comments, Long approvalId, Long moduleId, Long userId, String module, JSONObject approvalLevel, Long statusId) {    	
    	try{
    		// The workflow always runs first. The automatic-action part runs only when action
    		// triggers are enabled for the change module.
    		boolean isTriggerEnabled = RequestActionExecutionUtil.getInstance().isActionTriggerEnabled("change");
	    		boolean skipAuth = true;
                boolean removeInternalFields = true;
                JSONObject entityJSON = ChangeODAPIUtil.getInstance().getChange(new Long(moduleId), skipAuth, removeInternalFields);
	    		triggerWorkflowExecution(apiRequest, moduleId, (EntityBeanObject) entityJSON);
	    		if(isTriggerEnabled) {
		    		ArrayList<String> fields_required = new ArrayList<String>();
		            fields_required.add("roles");
		            // Reuses the thread-local cached change data object if this thread already
		            // loaded one; otherwise it queries the database. The object is handed to the
		            // action executor below.
		            DataObject changeDO = getChangeDOWithSiteRule(moduleId.toString());
		            String baseUrl = "/changes/" + moduleId + "/";
		            // For change 42 this builds /changes/42/approval_levels/<level id>/approvals.
		            // The level id comes from MultiLevelApprovalUtil, keyed by the name of the
		            // request's entity.
		            String getUrl = baseUrl + "approval_levels" + "/" + MultiLevelApprovalUtil.getInstance().getApprovalLevelId(apiRequest.entity.getName()) + "/" + "approvals";
		            NavigationInfo getNavInfo = SDPAPIUtil.getNavigationInfo(getUrl);
		    		// An internal GET of the single approval identified by approvalId, routed
		    		// through the navigation info built from getUrl.
		    		APIRequest approvalRequest = SDPAPIUtil.invokeAPICall("change_approval", approvalId, EntityOperation.GET, null, getNavInfo, true, null);
		    		JSONObject approvalJSON = approvalRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("approval");
		    		// Replaces the nested objects with plain values: the dates become their raw
		    		// value and the approver becomes its id, so the payload sent to the action
		    		// executor holds scalars.
		    		approvalJSON.put("action_taken_on",approvalJSON.getJSONObject("action_taken_on").get("value"));
		    		approvalJSON.put("sent_on",approvalJSON.getJSONObject("sent_on").get("value"));
		    		approvalJSON.put("approver",approvalJSON.getJSONObject("approver").get("id"));
		    		// The stageid transient value must be present. If it is missing, toString
		    		// throws, the catch below logs it, and only the automatic action is skipped,
		    		// since the workflow has already run.
		    		Long stageId = Long.parseLong(apiRequest.getTransientValue("stageid").toString());
		    		// The automatic action fires only while the request's stage is the one named
		    		// Approval.
		    		if( ChangeAdminUtil.getInstance().getStageId("Approval").equals(stageId) ) {
			    		// The flattened approval is attached to the change JSON under
			    		// approval_levels, and the whole change goes in extraDetails as
			    		// change_info.
			    		entityJSON.put("approval_levels", approvalJSON);
			    		JSONObject userDetailsJSON = new JSONObject();
			    		userDetailsJSON.put("userID",userId);
			    		JSONObject extraDetails = new JSONObject();
			    		extraDetails.put("user_info",userDetailsJSON);
			    		extraDetails.put("change_info",entityJSON);
			    		// The message code passed to the executor is "5", or "6" when the
			    		// convenience operation is reject.
			    		String message = "5";
			    		if(apiRequest.convenienceOperationName.equals("reject")) {
			    			message = "6";
			    		}		    		
					    ActionExecutionUtil.getInstance().invokeAutoActionExecutor(null, changeDO, moduleId, message, "change", extraDetails);
		    		}
	    		}
    	}
    	catch(Exception ex){
    		logger.log(Level.SEVERE, "Exception while performing postApprovalAction",ex);
    	}
    }
    
    
    /**
     *  Method for setting the old and new stage and status of the change
     *  as the workflow update result of the response.
     */
    private void setUpdatedStatusForUI(APIRequest apiRequest, Long changeId, JSONObject newStage, JSONObject newStatus,JSONObject oldStage, JSONObject oldStatus) {
    	// Builds a workflow_update success object holding the old and new ids and names. Stage
    	// names are taken from internal_name, while status names come from name.
    	JSONObject result = new JSONObject();
    	result.put("status","success");
    	result.put("userId", apiRequest.userId);
		result.put("changeId", changeId);
		result.put("currentStageId",oldStage.get("id") );
    	result.put("currentStatusId",oldStatus.get("id") );
    	result.put("newStageId",newStage.get("id") );
    	result.put("newStatusId",newStatus.get("id") );
    	result.put("currentStatusName",oldStatus.get("name")  );
    	result.put("newStatusName",newStatus.get("name") );
    	result.put("currentStageName",oldStage.get("internal_name") );
    	result.put("newStageName",newStage.get("internal_name") );
    	EntityOrRelationshipResponse entityResponse = apiRequest.er;
    	JSONObject response =  new JSONObject();
    	response.put("workflow_update", result);
        // Replaces the data of the response carried by apiRequest.er. Each
        // triggerWorkflowExecution call sets either this success result or the failure result,
        // never both.
        entityResponse.setData(response);
	}
    
    /**
     *  Method for setting the mandatory violated fields in 
	 *	case only stage is moved to new stage but didn't reached new status
     */
    private void setViolatedClosureRules(APIRequest apiRequest, JSONArray violatedClosureFields, String stage) {
    	// Builds a failure result whose message is localized from the stage name and the array of
    	// violated field names.
    	JSONObject result = new JSONObject();
    	result.put("status","failure");
    	String message = SDPAPIUtil.getI18NString("sdp.change.stage.byworkflow.error",new Object[]{stage, violatedClosureFields});
    	result.put("msg",message);
		
    	EntityOrRelationshipResponse entityResponse = apiRequest.er;
    	JSONObject response =  new JSONObject();
    	response.put("workflow_update", result);
        entityResponse.setData(response);
	}

    /**
     * Reads the ApprovalEmailReplyAction value stored under the Approval_Change global
     * configuration.
     */
    public String getApprovalReplyInfo() throws Exception {
         return GlobalConfigUtil.getInstance().getGlobalConfigValue("Approval_Change", "ApprovalEmailReplyAction");
    }
    /**
     * Loads the change with its fields, description, site, service, asset and attachment rows, and
     * caches the result in the thread-local map it shares with ChangeManagementUtil.
     */
    public DataObject getChangeDOWithSiteRule(String changeId) throws Exception {
        logger.entering("ChangeManagementUtil", "getChangeDO", new Object[]{changeId});
        long start = System.currentTimeMillis();
        DataObject dataObject = null;
        // The map is created on a thread's first use and stored back into the thread-local, so
        // later calls on the same thread find it.
        HashMap hMapLcl = ChangeManagementUtil.getInstance().thLocalRef.get();
        if (hMapLcl == null) {
            hMapLcl = new HashMap();
            ChangeManagementUtil.getInstance().thLocalRef.set(hMapLcl);
        }
        // A query runs only when either key is missing. The cache is not keyed by change id: once
        // both keys are set, any later call on that thread returns the stored object, whatever id
        // is passed.
        if (hMapLcl.get("ChangeDetailsFull") == null || hMapLcl.get("ChangeDetails") == null) {
        	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
           
            sql.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
            sql.addSelectColumn(Column.getColumn("ChangeDefaultFields", "*"));
            sql.addSelectColumn(Column.getColumn("Change_Fields", "*"));
            sql.addSelectColumn(Column.getColumn("ChangeToDescription", "*"));
            sql.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
            String[] pkCol = {"CHANGEID"};
            sql.addJoin(new Join("ChangeDetails", "Change_Fields", pkCol, pkCol, 1));
            sql.addJoin(new Join("ChangeDetails", "ChangeDefaultFields", pkCol, pkCol, 1));
            sql.addJoin(new Join("ChangeDetails", "ChangeToDescription", pkCol, pkCol, 1));
            // Site details are joined on SITEID rather than on the change primary key.
            sql.addJoin(new Join("ChangeDetails", "SiteDefinition", new String[]{"SITEID"}, new String[]{"SITEID"}, "ChangeDetails", "SiteDefinition", 1));
            
            // Account mapping rows are selected and joined only under an MSP license.
            if (HdServiceDeskUtil.isMSPLicense()) {
                sql.addSelectColumn(Column.getColumn("ChangeAccountMapping", "*"));        
                sql.addJoin(new Join("ChangeDetails", "ChangeAccountMapping", pkCol, pkCol, "ChangeDetails", "ChangeAccountMapping", 1));               
            }
           
            // Adds the user tables for the owner, requester and manager aliases, plus the SDUser
            // row of the initiator.
            ProblemAndChangeUtil.getInstance().addAaaUserToSQL(sql, "TECHNICIANID", "ChangeDetails", "ChangeOwner");
            ProblemAndChangeUtil.getInstance().addAaaUserToSQL(sql, "INITIATORID", "ChangeDetails", "ChangeRequester");
            ProblemAndChangeUtil.getInstance().addAaaUserToSQL(sql, "CHANGEMANAGERID", "ChangeDetails", "ChangeManager");
            ProblemAndChangeUtil.getInstance().addSdUserToSQL(sql, "INITIATORID", "ChangeDetails", "SDUser");       
            // A changeId that is not numeric throws NumberFormatException here, before any query
            // runs.
            Criteria crit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), new Long(changeId), 0);
            sql.setCriteria(crit);
            logger.log(Level.FINE, "SQL in getChangeDO: {0}", RelationalAPI.getInstance().getSelectSQL(sql));
          
            // The main query fills the data object. Service, asset and attachment rows are then
            // fetched with separate queries and merged into it.
            dataObject = LookUpUtil.getPersistence().get(sql);
            SelectQuery serviceSql = new SelectQueryImpl(Table.getTable("ChangeToService"));
            serviceSql.addSelectColumn(Column.getColumn("ChangeToService", "*"));
            Criteria serviceCrit = new Criteria(Column.getColumn("ChangeToService", "CHANGEID"), new Long(changeId), 0);
            serviceSql.setCriteria(serviceCrit);
            DataObject serviceDO = DataAccessUtil.getInstance().get(serviceSql);
            dataObject.merge(serviceDO);

            SelectQuery ciSQL = new SelectQueryImpl(Table.getTable("ChangeToAsset"));
            ciSQL.addSelectColumn(Column.getColumn("ChangeToAsset", "*"));
            Criteria assetCrit = new Criteria(Column.getColumn("ChangeToAsset", "CHANGEID"), new Long(changeId), 0);
            ciSQL.setCriteria(assetCrit);
            DataObject ciDO = DataAccessUtil.getInstance().get(ciSQL);
            dataObject.merge(ciDO);
           
            SelectQuery attSql = new SelectQueryImpl(Table.getTable("ChangeFileAttachment"));
            attSql.addSelectColumn(Column.getColumn("ChangeFileAttachment", "*"));
            Criteria attCrit1 = new Criteria(Column.getColumn("ChangeFileAttachment", "CHANGEID"), new Long(changeId), 0);
            attSql.setCriteria(attCrit1);
            
            DataObject attDO = DataAccessUtil.getInstance().get(attSql);
            dataObject.merge(attDO);
           
            ArrayList<Long> attachmentIds = new ArrayList<Long>();
            Iterator attchIds = attDO.getRows("ChangeFileAttachment");
            Row data = null;
            while (attchIds.hasNext()) {
                data = (Row) attchIds.next();
                attachmentIds.add((Long) data.get("ATTACHMENTID"));
            }
            // Asset pruning by site is skipped only when the current request carries
            // SKIP_SCOPING_FOR_NOTIFICATION. With no current request, pruning still applies.
            APIRequest apiRequest = APIContext.getAPIRequest();
            if (apiRequest==null || apiRequest.getTransientValue("SKIP_SCOPING_FOR_NOTIFICATION") == null) {
                applySiteRule(dataObject, changeId);
            }
            // Both cache keys hold the same object, after any site pruning, so cached readers see
            // the pruned asset rows.
            hMapLcl.put("ChangeDetails", dataObject);
            hMapLcl.put("ChangeDetailsFull", dataObject);
        } else {
            dataObject = (DataObject) hMapLcl.get("ChangeDetailsFull");
        }
        long end = System.currentTimeMillis();
        logger.log(Level.FINER, "Time Taken : getChangeDO : {0} ms", new Object[]{(end - start)});
        logger.exiting("ChangeManagementUtil", "getChangeDO", new Object[]{changeId});
        return dataObject;
    }
    
     /**
      * Removes each ChangeToAsset row whose asset id is not in the list returned by
      * getSiteAssetsForTech with "IN". The rows are gathered first and deleted after the loop, so
      * the row iterator is not altered while it runs.
      */
     public  void applySiteRule(DataObject dataObject, String changeId) throws Exception {

        Vector userAssets = getSiteAssetsForTech(new Long(changeId), "IN");

        Iterator temp = dataObject.getRows("ChangeToAsset");
        Row row;
        java.util.List<Row> deleteRowList = new ArrayList<Row>();
        while (temp.hasNext()) 
        {
            row = (Row) temp.next();
            Long assetId = (Long) row.get("ASSETID");
            // Vector.contains compares the Long values with equals, so matching is by value.
            if (!userAssets.contains(assetId)) 
            {
                deleteRowList.add(row);
            }
        }
        for (Row deleteRow : deleteRowList) 
        {
            dataObject.deleteRow(deleteRow);
        }
    }
     
      /**
       * Returns the asset ids linked to the change, joined to Resources and filtered by the
       * logged-in user's site restriction using the given operator.
       */
      public Vector getSiteAssetsForTech(Long id, String oper) throws Exception {
        Vector assetVec = new Vector();
      
        String baseTable = "ChangeDetails";
        String assetTable = "ChangeToAsset";
        String baseColumn = "CHANGEID";

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(baseTable));
        Join assetJoin = new Join(baseTable, assetTable, new String[] {baseColumn}, new String[] {baseColumn}, 1);
        sql.addJoin(assetJoin);
        Join resLocation = new Join(assetTable, "Resources", new String[] {"ASSETID"}, new String[] {"RESOURCEID"}, 1);
        sql.addJoin(resLocation);
        sql.addSelectColumn(Column.getColumn(assetTable, "*"));
        sql.addSelectColumn(Column.getColumn(baseTable, "*"));
        Criteria crit = new Criteria(Column.getColumn(baseTable, baseColumn), id, 0);
        Long loggedUser = HdServiceDeskUtil.getInstance().getUserId();
      
        Criteria siteCrit = ProblemAndChangeUtil.getInstance().getSiteRestrictionCritWithOper(loggedUser, "Resources", oper);
        // With "NOT_IN" and no site restriction, the method returns an empty vector without
        // querying. With "IN" and no restriction, the query uses the change criterion alone and
        // returns every linked asset.
        if (siteCrit == null && "NOT_IN".equals(oper)) {
            return assetVec;
        }
        if (crit != null && siteCrit != null) {
            crit = crit.and(siteCrit);
        }
        sql.setCriteria(crit);
       
        DataObject dataObject = DataAccessUtil.getInstance().get(sql);
       
        // If no asset rows come back, the vector stays empty.
        if (dataObject.containsTable(assetTable)) {
            Iterator iter = dataObject.getRows(assetTable);
            while (iter.hasNext()) {
                Row assetRow = (Row) iter.next();
                assetVec.add(((Long) assetRow.get("ASSETID")));
            }
        }
        return assetVec;
    }

    /**
     * Resolves eight status ids, one per stage from Submission through Close in that order,
     * looking up each stage and status by name on every call.
     */
    protected ArrayList<Long> stageApprovalStatuses() throws Exception {
        ArrayList<Long> changeStatus = new ArrayList<Long>(Arrays.asList(
            ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Submission"),"Accepted"),
            ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Planning"),"Approved"),
            ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Approval"),"Approved"),
            ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Implementation"),"Implementation - Completed"),
            ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("UAT"),"Accepted"),
            ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Release"),"Completed"),
            ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Review"),"Review - Successful"),
            ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),"Completed")));
        return changeStatus;
    }

    /**
     * Lists the rejection counterparts in the same stage order, so index i here and in
     * stageApprovalStatuses refers to the same stage.
     */
    protected ArrayList<Long> stageRejectedStatuses() throws Exception {
        ArrayList<Long> changeStatus = new ArrayList<Long>(Arrays.asList(
            ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Submission"),"Rejected"),
            ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Planning"),"Rejected"),
            ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Approval"),"Rejected"),
            ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Implementation"),"Implementation - Back Out"),
            ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("UAT"),"Rejected"),
            ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Release"),"Canceled"),
            ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Review"),"Review - Failed"),
            ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),"Canceled")));
        return changeStatus;
    }

    /**
     * The old stage and status are read before the workflow runs and read again from the same
     * object afterwards. A change is therefore detected only if the processor updates entityJSON
     * in place.
     */
    private void triggerWorkflowExecution(APIRequest apiRequest, Long moduleId, EntityBeanObject entityJSON) throws Exception {
        JSONObject oldStage = entityJSON.getJSONObject("stage");
        JSONObject oldStatus = entityJSON.getJSONObject("status");
        boolean isStageOrWFUpdated = false;
        boolean isStatusUpdated = false;
        JSONArray violatedClosureRules = null;
        try {
            WorkflowProcessor.getInstance().exectuteStatements(entityJSON, isStageOrWFUpdated, isStatusUpdated,true);
            // The violated closure fields are read from the thread-local inside the try. The
            // finally block clears them, so the next use on this thread starts empty even if the
            // workflow throws.
            JSONObject closureFields = com.adventnet.servicedesk.change.ChangeManagementUtil.getInstance().getCloseMandFieldsFromThreadLocal();
            if (closureFields != null) {
                violatedClosureRules = (JSONArray) closureFields.get("mandateFieldsDisplayNames");
            }
        	 
        }
        finally {
            com.adventnet.servicedesk.change.ChangeManagementUtil.getInstance().resetCloseMandFieldsInThreadLocal();
        }
        JSONObject newStage = entityJSON.getJSONObject("stage");
        JSONObject newStatus = entityJSON.getJSONObject("status");

        // A status change takes priority: a move from status 3 to status 4 reports success even if
        // violations were also recorded. The failure message is set only when the status id is
        // unchanged.
        if (!oldStatus.get("id").equals(newStatus.get("id"))) {
            setUpdatedStatusForUI(apiRequest, moduleId, newStage, newStatus, oldStage, oldStatus);
        }
        //status is unchanged but mandatory closure fields were violated
        else if(violatedClosureRules != null) {
        	setViolatedClosureRules(apiRequest, violatedClosureRules, newStage.getString("name"));
        }
    }

    /**
     * The ids of approvals whose mail was sent are read from the plural approvals object when the
     * update result has one, otherwise from the single approval object. One history entry is
     * written per id.
     */
    public void postDB(APIRequest apiRequest, List<Long> approvalIds, Long levelId, Long moduleId, Long userId, String module, String convenienceOperation,Map<String, List<String>> unresolvedRoles) {
    	JSONArray successIds;
    	if (apiRequest.er.getResultJSON(EntityOperation.UPDATE).has("approvals")) {
             successIds = apiRequest.er.getResultJSON(EntityOperation.UPDATE).getJSONObject("approvals").getJSONArray("mail_sent_success_approvals");
        } else {
             successIds = apiRequest.er.getResultJSON(EntityOperation.UPDATE).getJSONObject("approval").getJSONArray("mail_sent_success_approvals");
        }
        // Only these three fields go into the history diff.
        List<String> diffFields = new ArrayList<String>(Arrays.asList("approval_level", "approver", "stage"));
        String getUrl = "/changes/" + moduleId + "/" + "approval_levels" + "/" + levelId + "/" + "approvals";
        for (int i = 0; i < successIds.length(); i++) {
            Long approvalId = successIds.getLong(i);
           
            try {
                APIRequest approvalRequest = SDPAPIUtil.invokeGetAPI("change_approval", approvalId, getUrl, null, true, true, false, null);
                EntityBeanObject approvalJSON = (EntityBeanObject) approvalRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("approval");

                // The workflow description is used only when fromWorkflow is exactly Boolean TRUE;
                // otherwise the description is null.
                String desc = Boolean.TRUE.equals(apiRequest.getTransientValue("fromWorkflow")) ? "history.byworkflow" : null;
                EntityBeanObject historyData = approvalJSON.clone();
                NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(getUrl);
                // Asks for the level whose id equals the parent id of the navigation info. Its
                // name and stage name replace the raw values in the history data.
                JSONObject searchCriteria = MultiLevelApprovalUtil.getInstance().getSearchCriteria("id", navInfo.getParentId(), "=");
                JSONArray levelArray = MultiLevelApprovalUtil.getInstance().getApprovalLevels("change", navInfo.getGrandParentInfo().getParentId(), (Long) apiRequest.getTransientValue("stageid"), searchCriteria, null, apiRequest, null);
                // An empty level array throws here. Because the catch is per approval, the
                // remaining ids are still processed.
                historyData.put("approval_level", levelArray.getJSONObject(0).get("name"));
                historyData.put("stage", levelArray.getJSONObject(0).getJSONObject("stage").getString("name"));
                addChangeHistoryForChildOperation(moduleId, Entity.getByName("approval"), "change_approval_notification_sent", historyData, diffFields, desc);
            }
            catch (Exception e) {
                // Failures are printed rather than logged, and the loop goes on to the next
                // approval.
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes one ChangeHistory row, then one diff row per key of the reduced child object with a
     * null old value. All rows are stored together by the single add call. Nothing is written if
     * constructDataObject returns null.
     */
    private void addChangeHistoryForChildOperation(Long changeId, Entity childEntity, String historyOperationName, EntityBeanObject childObj, List<String> fieldsForDiff, String description) throws Exception {
        childObj = constructDiffForHistory(childEntity, childObj, fieldsForDiff);
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
       
        if (dobj != null) {
            Long operationOwnerId = ServiceDeskUtil.getInstance().getUserId();
            Row r = new Row("ChangeHistory");
            
            r.set("OPERATION", historyOperationName); 
            r.set("OPERATIONOWNERID", operationOwnerId);
            r.set("OPERATIONTIME", System.currentTimeMillis());  
            r.set("CHANGEID", changeId);
            // When description is null, this passes null to the message lookup.
            r.set("DESCRIPTION", SDResourceBundle.getI18nMsg(description));
            dobj.addRow(r);
            if (childObj != null) {
                Iterator<?> iter = childObj.keys();
                while (iter.hasNext()) {
                    String key = iter.next().toString();
                    // Uses the statically initialized chgODUtil.
                    chgODUtil.addHistoryDiffRow(key, null, childObj.get(key), dobj);
                }
            }
            com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().add(dobj);
        }
    }

    /**
     * Copies only the listed fields that are present in childObj. A nested bean object is reduced
     * to its id: an approver bean becomes its id, while an approval_level string is kept as is. A
     * null list yields an empty bean.
     */
    private EntityBeanObject constructDiffForHistory(Entity childEntity, EntityBeanObject childObj,List<String> fieldsForDiff) throws Exception {
        EntityBeanObject historyDiff = EntityBeanObject.getNewBeanObject(childEntity);
        if (fieldsForDiff != null) {
            for (String field : fieldsForDiff) {
            	if(childObj.has(field)){
	                Object value = childObj.get(field);
	                if (value instanceof EntityBeanObject) {
	                    historyDiff.put(field, childObj.getEntityBeanObject(field).getId());
	                }
	                else {
	                    historyDiff.put(field, childObj.get(field));
	                }
            	}
            }
        }
        return historyDiff;
    }

    /**
     * When the current request's user is the system user, the notification type is fixed to
     * CH_NOT_TECH; otherwise the base class decides.
     */
    @Override
    public String getNotificationType(String moduleName) throws Exception { 
       APIRequest apiRequest = APIContext.getAPIRequest();
       if(ServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId)){
           return "CH_NOT_TECH";
       }
    return super.getNotificationType(moduleName);
    }

}
