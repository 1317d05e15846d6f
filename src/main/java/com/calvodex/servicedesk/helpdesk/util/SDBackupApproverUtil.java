/*
 * Extends the inherited backup-approver logic with service-request approvers and CAB members, and
 * re-sends pending approvals after they move to another approver. getApproversList starts from the
 * parent's list and appends active SRApproverDetails approvers and then every CABMembers user id,
 * skipping ids already present. movePendingApprovalsToAppropriateApprover pages through the
 * parent's pending approvals and routes each one by its associated entity: request, change or
 * release, or purchase. While it runs it changes MDHThreadLocal state (helpdesk id, the
 * skip-user-validation flag and SKIP_RESOLVE_ORG_ROLES), and it resets that state in a finally
 * block.
 */
package com.calvodex.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDBackupApproverUtil extends BackupApproverUtil
{
    /**
     * Lazily created shared instance, built by getInstance on its first call.
     */
    private static SDBackupApproverUtil backupApprUtil = null;
    
    private static final Logger LOGGER = Logger.getLogger(SDBackupApproverUtil.class.getName());
    public static SDBackupApproverUtil getInstance() throws Exception
    {
        if (backupApprUtil == null)
        {
            backupApprUtil = new SDBackupApproverUtil();
        }
        return backupApprUtil;
    }

    /**
     * Runs at class load and adds the three tables this subclass reads to the inherited
     * tablesForApproverCache collection.
     */
    static
    {
        tablesForApproverCache.add("GlobalConfig");
        tablesForApproverCache.add("SRApproverDetails");
        tablesForApproverCache.add("CABMembers");
    }
   
    @Override
    public ArrayList getAllApproversList() throws Exception {
    	// The whole approver list is offered only when the configured approval restriction type is
    	// "srapprovers".
    	String restrictionType = GlobalConfigUtil.getInstance().getGlobalConfigValue("RestrictionType", "ApprovalRestriction");
    	// equals is called on the literal, so a missing config value also fails this check and the
    	// method returns null.
    	if(!"srapprovers".equals(restrictionType)){
    		return null;
    	}
    	return super.getAllApproversList();
    }
    
    @Override
    public ArrayList getApproversList() throws Exception
    {
        // The parent's list is extended in place and returned, so callers get that list with the
        // extra ids appended.
        ArrayList approversList = super.getApproversList();
        
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SRApproverDetails"));
        // The SRApproverDetails rows are joined to SDUser on APPROVER = USERID so that the user's
        // STATUS can be filtered.
        Join joinSDUser = new Join("SRApproverDetails", "SDUser", new String[] {"APPROVER"}, new String[] {"USERID"}, 2);
        sql.addJoin(joinSDUser);
        sql.addSelectColumn(Column.getColumn("SRApproverDetails", "*"));
        // Only approvers whose SDUser STATUS is ACTIVE are read; inactive service-request
        // approvers are not added.
        Criteria activerUserCri = new Criteria(Column.getColumn("SDUser", "STATUS"),"ACTIVE", 0);
        sql.setCriteria(activerUserCri);
        DataObject requestApproversDO = ResourcesUtil.getInstance().get(sql);
        Iterator reqApprIter = requestApproversDO.getRows("SRApproverDetails");
        while (reqApprIter.hasNext())
        {
            Row row = (Row) reqApprIter.next();
            Long userId = (Long) row.get("APPROVER");
            // ArrayList.contains keeps each id once, even when a user is already in the parent's
            // list, is a service-request approver and is also a CAB member.
            if (!approversList.contains(userId))
            {
                approversList.add(userId);
            }
        }
            
        // CAB members are added with no status filter, unlike the service-request approvers above.
        DataObject membersOfCAB = CMQueryUtil.getInstance().getAllCABDO();
        Iterator iterForCABMembers = membersOfCAB.getRows("CABMembers");
        while (iterForCABMembers.hasNext())
        {
            Row row = (Row) iterForCABMembers.next();
            Long userId = (Long) row.get("USERID");
            if (!approversList.contains(userId))
            {
                approversList.add(userId);
            }
        }
        return approversList;
    }
    
    @Override
   public void movePendingApprovalsToAppropriateApprover(Long apprId, Long cancelApprId) throws Exception{
	   // The caller's helpdesk id and validation flag are captured first so that the finally block
	   // can put them back after each approval has switched them.
	   Long currHelpdeskId = MDHThreadLocal.getHelpdesk();
	   Boolean hasSkipUserValidation = MDHThreadLocal.skipUserValidation();
    	try {
    		// Pages start at index 1 and advance by 100 while list_info.has_more_rows is true, so
    		// successive calls fetch from 1, 101, 201 and so on.
    		Long startIdx = 1L;
    		boolean hasMoreRows = false;
    		// Org-role resolution stays off for the whole move; the finally block sets it back to
    		// FALSE rather than to its earlier value.
    		MDHThreadLocal.setAdditionalInfo("SKIP_RESOLVE_ORG_ROLES", Boolean.TRUE); //resolving org roles is skipped while the approvals are moved
    		do{
    			JSONObject json = super.getPendingApprovalsForBackupConfig(apprId, cancelApprId, startIdx);
    			JSONArray allPendingApprovals = json.optJSONArray("approvals");
    			hasMoreRows = json.getJSONObject("list_info").getBoolean("has_more_rows");
    			if(hasMoreRows){
    				startIdx = startIdx + 100l;
    			}
    			for(int i=0;i<allPendingApprovals.length();i++){
    				JSONObject pendingApproval = allPendingApprovals.getJSONObject(i);
    				String assoEntity = pendingApproval.getString("associated_entity");
    				JSONObject approvalLevel = pendingApproval.getJSONObject("approval_level");
    				LOGGER.log(Level.FINE, "Sending {0} approval..{1}", new Object[]{assoEntity,pendingApproval.getLong("id")});
    				// User validation is turned off before each notification call, because the
    				// calls run as the system user; the finally block restores the saved flag.
    				MDHThreadLocal.setUserSkipValidation(true);
    				
    				if(assoEntity.equals("request")){
    					// Each approval can belong to a different portal, so the thread's helpdesk
    					// id is switched to the approval's portal_id before notifying.
    					MDHThreadLocal.setHelpdeskId(pendingApproval.getLong("portal_id"));
    					JSONObject requestInfo = approvalLevel.getJSONObject("request");
    					APIRequest notifyResult = RequestMLAUtil.getInstance().sendApprovalNotification(requestInfo.getLong("id"), approvalLevel.getLong("id"),new Long[]{pendingApproval.getLong("id")}, true,true, ServiceDeskUtil.getInstance().getSystemUser(), null);
    					 // The outcome comes from the first entry of the response_status array in
    					 // the UPDATE result; a null result is logged as its own failure case.
    					 JSONObject responseObj = notifyResult != null ? notifyResult.result.er.getResultJSON(EntityOperation.UPDATE).getJSONArray("response_status").getJSONObject(0) : null;
        				 if(notifyResult != null && responseObj.optString("status").equals("failed")){
        					 LOGGER.log(Level.SEVERE, "Error sending request approval of id::{0} error msg::{1}", new Object[]{pendingApproval.getLong("id"),notifyResult.er.getMessages().get(0).getMessagesJSON(null, false).optJSONArray("messages")});
        				 }else if(notifyResult == null){
        					 LOGGER.log(Level.SEVERE, "Sending request approval notification of id::{0} failed!", pendingApproval.getLong("id"));
        				 }
    				}else if(assoEntity.equals("change") || assoEntity.equals("release")){
    					MDHThreadLocal.setHelpdeskId(pendingApproval.getLong("portal_id"));
    					JSONObject entityInfo = approvalLevel.getJSONObject(assoEntity);
    					// Builds "/<plural entity name>/<entity id>/" from the entity's plural
    					// name, e.g. "/<plural>/42/" for a change with id 42.
    					String baseUrl = "/"+Entity.getByName(assoEntity).getPluralName()+"/"+entityInfo.getLong("id")+"/";
    					String getNotificationUrl = baseUrl + "approval_levels"+"/"+approvalLevel.getLong("id")+"/"+"approvals";
        				NavigationInfo getNotificationNavInfo = SDPAPIUtil.getNavigationInfo(getNotificationUrl);
        				// A GET with the "get_notification_content" action fetches the
        				// notification body for this approval level, and that body is sent back
        				// below under the "approval" key.
        				APIRequest getNotificationApiRequest = SDPAPIUtil.invokeAPICall(MultiLevelApprovalUtil.getInstance().getApprovalEntityName(assoEntity), null, EntityOperation.GET, null, getNotificationNavInfo, "get_notification_content", false,ServiceDeskUtil.getInstance().getSystemUser(),false, null);
        				JSONObject notificationJSON = getNotificationApiRequest.result.getResultJSON(EntityOperation.GET);

        				JSONObject inputJson= new JSONObject();
        				inputJson.put("approval", notificationJSON);
        				inputJson.put("ids", pendingApproval.getLong("id"));
        				String url = baseUrl + "approval_levels"+"/"+approvalLevel.getLong("id")+"/"+"approvals";
        			    NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(url);
        				// An UPDATE with the "send_notification" action goes to the same approvals
        				// URL; "ids" carries only this one pending approval.
        				APIRequest notifyResult = SDPAPIUtil.invokeAPICall(MultiLevelApprovalUtil.getInstance().getApprovalEntityName(assoEntity), pendingApproval.getLong("id"), EntityOperation.UPDATE, inputJson, navInfo, "send_notification", true,ServiceDeskUtil.getInstance().getSystemUser(),false, null);
        				// In this branch response_status is read as a single object, while the
        				// request branch reads the first element of an array.
        				JSONObject responseObj = notifyResult != null ? notifyResult.result.er.getResultJSON(EntityOperation.UPDATE).optJSONObject("response_status") : null;
        				if(notifyResult != null && responseObj.optString("status").equals("failed")){
    						LOGGER.log(Level.SEVERE, "Error sending {0} approval of id::{1} error msg::{2}", new Object[]{assoEntity,pendingApproval.getLong("id"),notifyResult.er.getMessages().get(0).getMessagesJSON(null, false).optJSONArray("messages")});
    					}else if(notifyResult == null){
    						LOGGER.log(Level.SEVERE, "Sending {0} approval notification of id::{1} failed!", new Object[]{assoEntity,pendingApproval.getLong("id")});
    					}
    				}else if(assoEntity.equals("purchase_request") || assoEntity.equals("purchase_order")){
    					// Purchase request and purchase order approvals are handed to the parent
    					// along with the new approver id; any other entity value is skipped
    					// without logging.
    					super.movePurchaseApprovalsToAppropriateApprover(pendingApproval, apprId);
    				}
    			}
    		}while(hasMoreRows);
    	}finally{
    		MDHThreadLocal.setAdditionalInfo("SKIP_RESOLVE_ORG_ROLES", Boolean.FALSE);
    		MDHThreadLocal.setHelpdeskId(currHelpdeskId);
    	    MDHThreadLocal.setUserSkipValidation(hasSkipUserValidation);
    	}
   }
}
