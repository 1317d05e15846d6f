/*
 * Decides whether a user may view, edit or approve a change at each workflow stage, and puts role
 * checks in front of the change admin, template and workflow helpers it delegates to. A permission
 * answer is built in layers. getChangeRoleIDsOfUser gathers the user's change roles, both mapped
 * and implied by addCRoles. checkChangePermissions and checkOperationForUser match those roles
 * against the role-vs-stage model. getPermissionsForChange mixes in system roles, site and group
 * scope, closure and trash rules. getUIPermissionsForChange then shapes the result into MAIN and
 * ACTION tables by comparing stage order, and getUIPermissionsForAllStages aggregates it across
 * every stage. Many answers are stored as transient values on the current APIRequest, keyed by
 * change and user ids, so repeated checks within one request skip the lookups. The constructor
 * fills the static helper fields, so every other method needs getInstance to have run first.
 */
package com.calvodex.servicedesk.change.auth;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ResultObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.ChangeWorkorderAssociationUtil;
import com.calvodex.servicedesk.change.admin.ChangeWFConfigUtil;
import com.calvodex.servicedesk.change.api.ChangeOldUIUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.approvals.CMApprovalUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessTheChange
{

    /**
     * Lazily created shared instance. It stays null until the first getInstance call, and so do
     * the static helper fields below, because only the constructor assigns them.
     */
    private static AccessTheChange ac = null;
    private static ChangeManagementUtil cmUtil = null;
    private static ChangeAdminUtil cmAdmin = null;
    private static ChangeTemplateUtil cmTpltUtil = null;
    private static CMApprovalUtil cmAppvlUtil = null;
    private static ChangeWorkorderAssociationUtil cWOUtil = null;
    private static Logger logger = Logger.getLogger(AccessTheChange.class.getName());
    /**
     * Public and static but assigned by the constructor; any code that reads it before getInstance
     * has run sees null.
     */
    public static ServiceDeskUtil serviceDeskUtil = null;
    private ChangeODAPIUtil changeODAPIUtil;
    private static ProblemAndChangeUtil pcUtil = null;
    private static ChangeWFConfigUtil cwfUtil = null;
    /**
     * Resource bundle for the JVM default locale; it supplies the messages of the unauthorized and
     * site-restriction exceptions thrown by the permission checks.
     */
    private SDResourceBundle bnd;
    public static CMQueryUtil cmQUtil = null;

    /**
     * Fetches each collaborating singleton once. If any of them throws, the exception escapes
     * getInstance and the shared instance stays null, so the next getInstance call tries again
     * from scratch.
     */
    private AccessTheChange() throws Exception
    {
        serviceDeskUtil = ServiceDeskUtil.getInstance();
        cmUtil = ChangeManagementUtil.getInstance();
        cmAppvlUtil = CMApprovalUtil.getInstance();
        cWOUtil = ChangeWorkorderAssociationUtil.getInstance();
        cmAdmin = ChangeAdminUtil.getInstance();
        cmTpltUtil = ChangeTemplateUtil.getInstance();
        pcUtil = ProblemAndChangeUtil.getInstance();
        cwfUtil = ChangeWFConfigUtil.getInstance();
        changeODAPIUtil = ChangeODAPIUtil.getInstance();
        this.bnd = new SDResourceBundle(Locale.getDefault());
        cmQUtil = CMQueryUtil.getInstance();
    }

    /**
     * Returns the shared instance, building it on the first call; later calls return the same
     * object without touching the helper fields again.
     */
    public static AccessTheChange getInstance() throws Exception
    {
        logger.entering("ChangeManagementUtil", "getInstance()");
        if (AccessTheChange.ac == null)
        {
            AccessTheChange.ac = new AccessTheChange();
        }
        logger.exiting("ChangeManagementUtil", "getInstance()");
        return AccessTheChange.ac;
    }
    /**
     * Treats null, empty and whitespace-only comments alike as "no comment". If comments are
     * mandatory it throws a ServiceDeskException with error code 50001; otherwise it returns null.
     * Non-blank comments are returned as given, untrimmed. Example: "  " with mandatory false
     * returns null, and " ok " returns " ok ". The cast requires comments to be a String.
     */
    private String checkStatusCommentsAndThrowExceptionIfNeeded (String changeId,boolean statusCommentsMandatory,Object comments) throws ServiceDeskException
    {
        if (comments == null || ((String)comments).trim().equals(""))
        {
            if (statusCommentsMandatory)
            {
                ServiceDeskException sde = new ServiceDeskException("Status comments is mandatory but has not been entered. Change id : "+changeId+":: Status comments mandatory : "+statusCommentsMandatory);
                sde.setErrorCode(50001);
                throw sde;
            }
            
            comments = null;
        }
        return (String)comments;
    }

    /**
     * Reads WFSTAGEID from the change details held in the thread local and looks it up in the
     * stage-id-to-name map. A null changeId returns null at once. Any exception is printed and
     * also ends in null, so callers cannot tell an unknown stage from a lookup failure.
     */
    public String getCurrentStageName(final Long changeId){
        if(changeId == null){
            return null;
        }
        String currentStageName = null;
        try {
            final DataObject changeDO = ChangeManagementUtil.getInstance().getChangeDetailsFromThreadLocal(changeId);
            final Row changeRow = changeDO.getRow("ChangeDetails");
            final Long currentStageId = (Long)changeRow.get("WFSTAGEID");
           final ReadOnlyMap stageNameMap = CMQueryUtil.getInstance().getAllStageIDWithName();
            currentStageName = (String)stageNameMap.get(currentStageId);
        }
        catch(final Exception e){
            e.printStackTrace();
        }
        return currentStageName;
    }
    /**
     * Convenience overload that passes a null module to the full form.
     */
    public void associateIncidentsToChange(final String changeId, final String[] incidents, final Object userId) throws Exception {
        associateIncidentsToChange(changeId, incidents, userId,null);
    }
    /**
     * Runs all checks before anything is written. First the user needs edit permission on the
     * Planning stage of the change. Then, for every incident, the user needs access to that
     * request and the ModifyRequests role. Any failure throws before cWOUtil is called, so either
     * every incident is associated or none is. Each incident id must parse as a long, otherwise
     * Long.valueOf throws NumberFormatException.
     */
    public void associateIncidentsToChange(final String changeId, String[] incidents, final Object userId,String module) throws Exception {
        if(!isUserHasSpecificPermission(null, changeId, getStageId("Planning").toString(), userId.toString(), "edit")) {
            AccessTheChange.logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change planning info");
            throw new Exception("User does not have sufficient permission to add/edit change planning info");
        }
        for(int i = 0; i < incidents.length; ++i) {
            final Long woId = Long.valueOf(incidents[i]);
            if(!WorkOrderUtil.getInstance().checkUserAccessPersmission(woId) || !ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests")) {
                AccessTheChange.logger.log(Level.SEVERE, "User does not have sufficient permission to attach the chosen request.");
                throw new Exception("User does not have sufficient permission to detach the chosen request.");
            }
        }

        // Under isMSPLicense the incident array is replaced by the result of the
        // account-restriction check, and only that result is passed on for association.
        if (ServiceDeskUtil.isMSPLicense()) {
            incidents = MSPFactory.getMSPDeskUtil().validateChangeIncidentsAccountRestriction ( new Long (changeId),incidents );
        }
        cWOUtil.associateIncidentsToChange(changeId, incidents, userId,module);
    }
    /**
     * Convenience overload that passes a null module to the full form.
     */
    public void dissociateIncidentsFromChange(final String changeId, final String[] incidents, final Object userId) throws Exception {
    	dissociateIncidentsFromChange(changeId, incidents, userId,null);
    }
    /**
     * Uses the same Planning-stage edit gate as association. Each request only needs
     * checkUserAccessPersmission here; the ModifyRequests role is not required for dissociation.
     */
    public void dissociateIncidentsFromChange(final String changeId, final String[] incidents, final Object userId,String module) throws Exception {
        if(!isUserHasSpecificPermission(null, changeId, getStageId("Planning").toString(), userId.toString(), "edit")) {
            AccessTheChange.logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change planning info");
            throw new Exception("User does not have sufficient permission to add/edit change planning info");
        }
        for(int i = 0; i < incidents.length; ++i) {
            final Long woId = Long.valueOf(incidents[i]);
            if(!WorkOrderUtil.getInstance().checkUserAccessPersmission(woId)) {
                AccessTheChange.logger.log(Level.SEVERE, "User does not have sufficient permission to attach the chosen request.");
                throw new Exception("User does not have sufficient permission to detach the chosen request.");
            }
        }
        cWOUtil.dissociateIncidentsFromChange(changeId, incidents, userId,module);
    }
  /**
   * Memoizes the role-to-users map in the ChangeManagementUtil.thLocalRef thread-local map under
   * "GivenChangeRoles", creating that map on first use. The key does not include changeId, so on
   * one thread every later call returns the first map loaded until the thread-local map is reset.
   */
  public HashMap<Long,ArrayList> getChangeRoles(Long changeId) throws Exception {
    	HashMap hMapLcl = ChangeManagementUtil.thLocalRef.get();
    	if(hMapLcl == null)
    	{
    		hMapLcl = new HashMap();
    		ChangeManagementUtil.thLocalRef.set(hMapLcl);
    	}
    	if(hMapLcl.get("GivenChangeRoles") == null) {
    		HashMap<Long,ArrayList> idVsUsers = cmQUtil.getGivenChangeRoles(changeId);
    		hMapLcl.put("GivenChangeRoles", idVsUsers);
    		return idVsUsers;
    	} else {
    		return (HashMap<Long,ArrayList>)hMapLcl.get("GivenChangeRoles");
    	}
    }

    /**
     * Changes idVsUsers in place. For each role it keeps only the values whose role-and-id pair
     * exists in ChangeRoleUserMapping for the change, and drops roles left with no values. It
     * returns the ids of roles that lost at least one value. Roles whose internal name is
     * SDSharedRole are skipped: they are left as they are and never reported. Example: role 5 maps
     * users [[10],[11]] but only user 10 has a mapping row, so 5 is returned and idVsUsers holds
     * [[10]] for role 5.
     */
    public Set<Long> getRolesWithInvalidMappings(Long changeId,HashMap<Long,ArrayList> idVsUsers,HashMap idVsRoleType) throws Exception {
        Set<Long> invalidRoles = new HashSet();
        DataObject roleMappingDO = cmQUtil.getChangeRoleUserMappingDO(changeId);
        Set<Long> roleIDs = idVsUsers.keySet();


        Row row = null;
        Set<Long> idsToRemove = new HashSet();
        for(Long roleId:roleIDs){
            ArrayList<ArrayList> roleValues = idVsUsers.get(roleId);
            ArrayList<ArrayList> modifiedValues = new ArrayList();
            Object roleType = idVsRoleType.get(roleId);
            // The role type comes either as a plain String or as a list whose element at index 1
            // is the type string.
            String type = (roleType instanceof ArrayList)?(String)((ArrayList)roleType).get(1):(String)roleType;
            if("SDSharedRole".equalsIgnoreCase(cmAdmin.getRoleInternalName(roleId)))
            {
                continue;
            }
            // Support-group roles ("SUPGRP") are matched on the GROUPID column, and every other
            // role type on USERID.
            Column valueColumn = Column.getColumn("ChangeRoleUserMapping",(type.equals("SUPGRP")) ? "GROUPID" : "USERID" ) ;
            
            for(ArrayList value:roleValues){
                Long id = (Long) (value.get(0));
                Criteria criteria = new Criteria(Column.getColumn("ChangeRoleUserMapping", "ROLEID"), roleId, 0);
                criteria = criteria.and(new Criteria(valueColumn, id, 0));
                row = roleMappingDO.getRow("ChangeRoleUserMapping",criteria);
                if(row == null){
                    invalidRoles.add(roleId);
                } else {
                    modifiedValues.add(value);
                }
            }
            if(modifiedValues.isEmpty()) {
                idsToRemove.add(roleId);
            } else {
                idVsUsers.put(roleId, modifiedValues);
            }
        }
        
        // Removal waits for this second loop because removing keys from idVsUsers while iterating
        // its keySet would break that iteration. Replacing the value of an existing key inside the
        // first loop leaves the key set unchanged.
        for(Long id:idsToRemove) {
            idVsUsers.remove(id);
        }
        
        return invalidRoles;
    }

    /**
     * Passes no DataObject and no bean, so isChangeGovernor loads the change details from the
     * thread local.
     */
    public boolean toAllowRFCEdit(final Long userId, final Long entityId) throws Exception{
        return (toAllowGlobalEdit(userId, entityId,null,null));
    }
    public boolean toAllowGlobalEdit (Long userId, Long changeId, DataObject dObj) throws Exception
    {
    	EntityBeanObject changeBean = null;
    	return toAllowGlobalEdit(userId, changeId, dObj,changeBean);
    }
    /**
     * Decides whether the user governs the change globally. The system user always passes. The
     * change manager and owner ids come from a DataObject, loaded from the thread local when
     * neither a DataObject nor a bean is given, or else from an API bean. An SDChangeManager role
     * holder passes when the change has no manager and either has no owner or owners are not
     * allowed (IsCOAllowed). Otherwise the user must be the manager, or the owner when IsCOAllowed
     * is "true" and the owner also has edit on the Submission stage. Example: user 7 holds
     * SDChangeManager, the manager is null, the owner is 9 and IsCOAllowed is "true"; the first
     * test fails and 7 matches neither id, so the result is false.
     */
    public boolean isChangeGovernor ( Long userId, Long changeId,DataObject dObj,EntityBeanObject changeBean) throws Exception  {
    	
        if(ServiceDeskUtil.getInstance().getSystemUser().equals(userId)) {
        	return true;
        }
        Long cmId = null, techId = null;
        if(changeId!=null) {
            if(dObj==null && changeBean==null) {
                dObj = cmUtil.getChangeDetailsFromThreadLocal(changeId);
            }
            if(changeBean != null)
            {
            	// A bean with a non-null deleted_time, or one without that key whose change is
            	// trashed in the database, never grants governance.
            	if ((changeBean.has("deleted_time") && !changeBean.isNull("deleted_time")) || (!changeBean.has("deleted_time") && isTrashedChange(changeId))) {
                	return false;
            	}
            }
            if(dObj!=null) {
            	Row data = dObj.getRow("ChangeDetails");
	            cmId = (Long) data.get("CHANGEMANAGERID");
	            techId = (Long) data.get("TECHNICIANID");
	            logger.log(Level.FINE, "toAllowGlobalEdit() userId:{0} cmId:{1} techId:{2}", new Object[]{userId, cmId, techId});
            }
            else
            {
            	// With no DataObject, the ids come from the request's authInfo.oldBean when the
            	// request is for the change entity; otherwise they come from changeBean.
            	APIRequest apiRequest=APIContext.getAPIRequest();
            	
            	EntityBeanObject oldBean;
            	if(apiRequest.authInfo!=null && apiRequest.authInfo.oldBean!=null &&  apiRequest.entity.getName().equals("change")) {
            		oldBean = apiRequest.authInfo.oldBean;
            	}
            	else
            		oldBean = changeBean;
                
            	 // optLong returns 0 when "id" is absent, so a manager or owner object without an
            	 // id yields 0 rather than null, and that 0 never equals a real user id.
            	 cmId = (oldBean.optJSONObject("change_manager") != null) ? oldBean.optJSONObject("change_manager").optLong("id") : null;
                 techId = (oldBean.optJSONObject("change_owner") != null) ? oldBean.optJSONObject("change_owner").optLong("id"): null;
            }
        }
        String isCoAllowed = changeODAPIUtil.getChangeConfigParamValue("GlobaEditOnAllStages","IsCOAllowed");
        if((serviceDeskUtil.isUserContainsRole("SDChangeManager", userId)) && (cmId == null && (techId == null || !Boolean.valueOf(isCoAllowed)))) {
            return true;
        }
       
        if((userId != null) && (userId.equals(cmId)  || (userId.equals(techId) && "true".equals(isCoAllowed) && 
        							isUserHasSpecificPermission(null, changeId.toString(),cmAdmin.getStageId("Submission").toString(), userId.toString(), "edit",dObj)))){
        	 return true;
        }
        return false;
    }
    
    /**
     * Memoizes the answer on the current APIRequest under the single key "ToAllowGlobalEdit".
     * Because the key names neither the user nor the change, the first answer computed in a
     * request is returned for every later call in that request, whatever arguments follow.
     */
    public boolean toAllowGlobalEdit (Long userId, Long changeId, DataObject dObj,EntityBeanObject changeBean) throws Exception  {
        
    	APIRequest apiRequest=APIContext.getAPIRequest();
    	if(apiRequest!=null && apiRequest.getTransientValue("ToAllowGlobalEdit")!=null)
    	{
    		return (Boolean)apiRequest.getTransientValue("ToAllowGlobalEdit");
    	}
    	Boolean toAllowGlobalEdit =isChangeGovernor(userId, changeId, dObj,changeBean);
    	if(apiRequest!=null)
    		apiRequest.setTransientValue("ToAllowGlobalEdit", toAllowGlobalEdit);
    	
    	return toAllowGlobalEdit;
        
    }

    /**
     * Delegates with the trailing flag fixed to true.
     */
    public String getReplacedString(String text,DataObject chgDO,ArrayList colNames,String comments) throws Exception{
        return this.cmUtil.getReplacedString(text, chgDO, colNames,comments,true);
    }
  
    /**
     * Returns null unless the CABAttachments/AutoAttach config value is "true", ignoring case.
     * Otherwise it gathers attachments from three places: the change itself, the eight description
     * sub-objects, and every attachment field. Attachment fields take one list call plus one get
     * call per field. Each entry maps the attachment id string to {"Size": size value}; a repeated
     * id overwrites the earlier entry. TreeMap ordering is by id string, so "10" sorts before "9".
     * getJSONObject throws JSONException if any listed description field is missing from the
     * change bean.
     */
    public TreeMap getAllAttachments(Long changeId) throws Exception
    {
    	if ("true".equalsIgnoreCase(changeODAPIUtil.getChangeConfigParamValue("CABAttachments","AutoAttach")))
    	{
    		TreeMap<String, HashMap> attachments = new TreeMap<String, HashMap>();
    		
    		EntityBeanObject changeEob = SDPAPIUtil.getEntityBeanObject("change",changeId);
    		for( Object obj : changeEob.getJSONArray("attachments") ) {
    			JSONObject atObj = (JSONObject) obj;
    			String atId = atObj.getString("id");
    			HashMap atMap = new HashMap();
    			atMap.put("Size", atObj.getJSONObject("size").getLong("value"));
    			attachments.put(atId, atMap);
    	    }
    		
    		// Each of these keys must be present on the change bean as an object with an
    		// "attachments" array.
    		String[] changeDesFields = {"roll_out_plan","back_out_plan","checklist","impact_details","close_details","release_description","review_details","uat_description"};
    		for(String descField : changeDesFields)
    		{
    			for( Object obj : changeEob.getJSONObject(descField).getJSONArray("attachments") ) {
        			JSONObject atObj = (JSONObject) obj;
        			String atId = atObj.getString("id");
        			HashMap atMap = new HashMap();
        			atMap.put("Size", atObj.getJSONObject("size").getLong("value"));
        			attachments.put(atId, atMap);
        	    }
    		}

    		// For change 42 this builds "/changes/42/attachment_fields", and each per-field get
    		// appends "/<fieldId>" to it.
    		String path = new StringBuilder().append( "/changes/" ).append(changeId).append("/").append("attachment_fields").toString();	
    		APIRequest changeAtFieldsReq = SDPAPIUtil.invokeListAPICall( "change_attachment_field", null, path, null, true, false );
    		JSONObject changeAtFields = changeAtFieldsReq.result.getResultJSON(EntityOperation.GET);
    		for( Object obj : changeAtFields.getJSONArray("attachment_fields") ) {
    			
    			JSONObject changeAtFieldObj = (JSONObject) obj;
    			Long changeAtFieldId = changeAtFieldObj.getLong("id");
    			changeAtFieldsReq = SDPAPIUtil.invokeGetAPI( "change_attachment_field", changeAtFieldId, path + "/" + changeAtFieldId , null, true, true, false, null );
    			JSONObject changeAtFieldData = changeAtFieldsReq.result.getResultJSON(EntityOperation.GET);
    			for( Object atFieldAts : changeAtFieldData.getJSONObject("attachment_field").getJSONArray("attachments") ) {
        			JSONObject changeAtFieldAts = (JSONObject) atFieldAts;
        			String atId = changeAtFieldAts.getString("id");
        			HashMap atMap = new HashMap();
        			atMap.put("Size", changeAtFieldAts.getJSONObject("size").getLong("value"));
        			attachments.put(atId, atMap);
        	    }
        	}
    		
    		
	        logger.log(Level.FINE, "getAttachments() Attachments:{0}", new Object[]{attachments});
	        return attachments;
    	}
        return null;
    }
    public Hashtable replaceLink (String subject, String content,Long userid,Long changeId) throws Exception {
        return cmUtil.replaceLink(subject, content, userid, changeId);
    }
    public ReadOnlyMap<Long, Boolean> getDeletedStatusListForStage(final Long stageid)throws Exception {
        return cmAdmin.getDeletedStatusListForStage(stageid);
    }
    /**
     * A blank userID falls back to the logged-in user. Permission is computed first, but the
     * status-comment check runs before the permission branch, so a missing mandatory comment
     * throws error 50001 even for a user who would be refused. The change JSON comes from the
     * current API request's parent change, or from a GET as the system user when there is no
     * request. Template and stage are read before the update, so oldStageId is the stage the
     * change had before it.
     */
    public HashMap updateChangeStatusDetails (String authKey,String changeID,String stageID,String userID,String operation,String statusID,String wfID,String comments) throws Exception {
        String currentStageId = stageID;
        String nextStageId="";
        String currentStatusId= statusID;
        String nextStatusId="";
        if (userID==null || userID.equals("")) {
            userID = HdServiceDeskUtil.getInstance().getUserId().toString();
        }
        Boolean isUserHasPermission = isUserHasSpecificPermission(authKey, changeID, stageID, userID, operation);
        APIRequest apiRequest = APIContext.getAPIRequest();

        JSONObject changeJSON;
        if(apiRequest != null){
            changeJSON = changeODAPIUtil.getParentChangeJSON(apiRequest, null, Boolean.TRUE);
        } else {
             APIRequest apiResponse = SDPAPIUtil.invokeGetAPI( "change", Long.valueOf(changeID), null, ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, null );
             changeJSON = apiResponse.er.getResultJSON(EntityOperation.GET).getJSONObject("change");
        }
        Long templateId = changeJSON.getJSONObject("template").getLong("id");
        Long oldStageId = changeJSON.getJSONObject("stage").getLong("id");
        
        Boolean statusCommentsMandatory = isStatusCommentsMandatory(templateId);  
    	comments = checkStatusCommentsAndThrowExceptionIfNeeded(changeID,statusCommentsMandatory,comments);
        if (isUserHasPermission) {
           // A non-empty result means the update happened. The workflow is then run with
           // hasStageChanged set when the requested stage differs from the old one (stage 3 to "4"
           // gives true). The returned stage and status overwrite the new* keys, so callers see
           // the state after the workflow rather than the one they requested.
           HashMap stMap = this.cmUtil.updateChangeStatusDetails(changeID, authKey, stageID, userID, statusID, wfID,comments);
           if(stMap.size() > 0){
        	   boolean hasStageChanged = !(oldStageId.equals(Long.valueOf(stageID))) ;
        	   boolean isStatusUpdate = true;
        	   EntityBeanObject changeBean = ChangeOldUIUtil.getInstance().executeWorkflowFromUI(Long.valueOf(changeID),null,isStatusUpdate,hasStageChanged,comments);
        	   JSONObject stage  = changeBean.getJSONObject("stage");
        	   JSONObject status = changeBean.getJSONObject("status");
        	   stMap.put("newStageId",stage.get("id"));
        	   stMap.put("newStageName",stage.get("internal_name"));
        	   stMap.put("newStatusName",status.get("internal_name"));
        	   stMap.put("newStatusId",status.get("id"));
           }
           return stMap;
           
        }
        else {
            AccessTheChange.logger.log(Level.SEVERE, "User does not have sufficient permission to update the status of the change {0} ::: Stage/Status attempt to udpate: Stage:{1} Status:{2}", new Object[] { changeID, stageID, statusID });
            throw new Exception("User does not have sufficient permission to update the status of the change" + changeID + " ::: Stage/Status attempt to udpate: Stage:" + stageID + " Status:" + statusID);
        }        
    }
	/**
	 * Reads the "mandatory" flag of the template's statuscomments field. Any exception returns
	 * true, including the NullPointerException from unboxing a missing flag, so failures lean
	 * toward requiring comments.
	 */
	public boolean isStatusCommentsMandatory(Long changeTemplateid) {
		try {
			HashMap fieldChars = ChangeTemplateUtil.getInstance().getChangeTemplateFieldChar(changeTemplateid,
					"statuscomments");
			return (Boolean) fieldChars.get("mandatory");
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"Exception while fetching change template field details. isStatusCommentsMandatory() returns true by default.",
					e);
			return true;
		}
	}
    public SelectQueryImpl getApprovedUnApprovedCntSQL(final Long userID,final String identifier) throws Exception{
        return cmUtil.getApprovedUnApprovedCntSQL(userID, identifier);
    }
    public Boolean isEmergencyWorkflow(Long wfId) throws Exception{
        return this.cwfUtil.isEmergencyWorkflow(wfId);
    }

    /**
     * Returns an empty map rather than throwing when the change module is disabled or the user is
     * not associated with the change.
     */
    public HashMap<String,String> getCalendarChangeDetails(final Long changeId,final Long userId) throws Exception {
        if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") && isUserAssociatedToChange(changeId, userId)) {
            return cmUtil.getCalendarChangeDetails(changeId, userId);
        }
        return new HashMap<String, String>();
    }

    /**
     * Unlike the calendar lookup, this throws when the change module is disabled instead of
     * returning an empty result.
     */
    public CVTableModelImpl getCVModelForChart (String mod,String type,Criteria critTime,String siteId,String widgetName) throws Exception {
        if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
            return cmUtil.getCVModelForChart(mod, type, critTime, siteId, widgetName);
        }
        throw new Exception("License Error : Change module is not enabled");
    }
    public CVTableModelImpl getCVModelForChangeTypeChart(Criteria critTime,String siteId) throws Exception{
        return cmUtil.getCVModelForChangeTypeChart(critTime,siteId);
    }
    public HashMap getMailList (Long changeId) throws Exception{
        return this.cmAppvlUtil.getMailList(changeId);
    }
    public HashMap getUnapprovedChangesforGV(Criteria crit,Long siteId) throws Exception{
        return cmUtil.getUnapprovedChangesforGV(crit, siteId);
    }
    
    /**
     * Gated on the change module like getCVModelForChart; it throws rather than returning an empty
     * map.
     */
    public HashMap<Long,HashMap> getApprovedChangesForGV(final Criteria crit,final Long siteId) throws Exception {
        if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
            return this.cmUtil.getApprovedChangesForGV(crit, siteId);
        }
        throw new Exception("License error : Change module is not enabled");
    }

    
    public DataObject getChangeDOforWOID(final String workorderId,final String module) throws Exception {
        return this.cWOUtil.getChangeDOforWOID(workorderId,module);
    }
    public Long getIncidentsCount(Long changeId) throws Exception{
        return cWOUtil.getIncidentsCount(changeId);
    }
    public Long getIncidentsCount(Long changeId,String module) throws Exception{
        return cWOUtil.getIncidentsCount(changeId,module);
    }
    public Long getArcIncidentsCount(Long changeId) throws Exception
    {
        return cWOUtil.getArcIncidentsCount(changeId);
    }
    public Long getArcIncidentsCount(Long changeId,String module) throws Exception
    {
        return cWOUtil.getArcIncidentsCount(changeId,module);
    }

    public String getStatusDisplayName(Long statusId,boolean selectAll) throws Exception{
        return cmAdmin.getStatusDisplayName(statusId,selectAll);
    }
    public String getStageName(Long stageId,String defaultValue) throws Exception
    {
        return cmAdmin.getStageName(stageId, defaultValue);
    }
    public Long getStatusId(Long stageId, String statusName) throws Exception {

        return cmAdmin.getStatusId(stageId,statusName);

    }
    public DataObject addCAB (HashMap keyVals) throws Exception{
        return cmAdmin.addCAB(keyVals);
    }
    public DataObject updateCAB (HashMap keyVals) throws Exception{
        return cmAdmin.updateCAB(keyVals);
    }
    public HashMap<Long,String> getAllCABMembers() throws Exception{
        return cmAdmin.getAllCABMembers();
    }
    public ReadOnlyMap<Long,String> getActiveReasonForChangeDetails(final Long reasonID) throws Exception{
    	   return cmAdmin.getActiveReasonForChangeDetails(reasonID);
    } 

    /**
     * Only SDAdmin holders may read this; anyone else gets a ServiceDeskException with error code
     * 50008 and no message.
     */
    public TreeMap getAllStageVsStatusDetails() throws Exception{
        if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
            logger.log(Level.INFO,"User does not have sufficient privilege.");
            ServiceDeskException sde = new ServiceDeskException();
            sde.setErrorCode(50008);
            throw sde;
        }

        return cmAdmin.getAllStageVsStatusDetails() ;
    }
    public TreeMap getStageDetails() throws Exception{
        return cmAdmin.getStageDetails();
    }
    /**
     * Copies the read-only stage definitions into a mutable LinkedHashMap, keeping the source
     * map's iteration order.
     */
    public LinkedHashMap getStageDetailsInIndex() throws Exception
    {
        ReadOnlyMap map = this.cmAdmin.getAllStageDefinition();
        return new LinkedHashMap(map);
    }
    public String getDefaultWFName () throws Exception{
        return this.cwfUtil.getDefaultWFName();
    }
    public JSONObject getCategoryCMModel(){
        return cmAdmin.getCategoryCMModel();
    }
    public JSONObject getTemplateWFModel(String tId,String wId){
        return cmTpltUtil.getTemplateWFModel(tId, wId);
    }
    public JSONObject getTemplateWFModel(){
        return this.getTemplateWFModel(null, null);
    }
    public ReadOnlyMap<Long,String> getActiveWorkFlows(Long wfId) throws Exception
    {
        return this.cwfUtil.getActiveWorkflows(wfId);
    }
    public ReadOnlyMap<Long,String> getAllTemplates() throws Exception{
        return cmTpltUtil.getAllTemplates();
    }
    public ReadOnlyMap getMappedTemplateWF() throws Exception
    {
        return cmAdmin.getMappedTemplateWF();
    }
    public ReadOnlyMap getAllStageDefinition() throws Exception{
        return cmAdmin.getAllStageDefinition();
    }
    /**
     * Logs and returns null on any failure, so callers must handle null even though the method
     * declares Exception.
     */
    public ReadOnlyMap<Long, String> getAllStageIDWithName() throws Exception{

        try {
            return this.cmAdmin.getAllStageIDWithName();
        } catch (final Exception e) {
            AccessTheChange.logger.log(Level.SEVERE, " Exception getting all stageid with name: ", e.getMessage());
        }
        return null;
    }

    public ReadOnlyMap getAllStatusDefinition() throws Exception{
        return cmAdmin.getAllStatusDefinition();
    }

    /**
     * Returns the stage vs status model of the workflow. Statuses that belong to approval/rejection
     * are kept only when the user has approve permission or when it is the current status.
     * @param wfID workflow id
     * @param selectAll select all flag
     * @param curStageId current stage id of the change
     * @param curStatusID current status id of the change
     * @return JSONObject
     * @throws Exception
     */
    public JSONObject getStageStatusModel(Long wfID,Boolean selectAll,Long curStageId,Long curStatusID,Long changeID,String submodule) throws Exception{
    	// Template models (submodule "template") and SDChangeManager holders get the model
    	// unfiltered. Otherwise promStsMap maps each stage to its approved and rejected status
    	// ids. With a changeID, approve permission is recomputed for every stage from
    	// getUIPermissionsWithoutStage; with no changeID, isApprovePerm stays false for every
    	// stage. Example: stage 4 lists [11,12,13], 12 and 13 are approval statuses, the user
    	// cannot approve and the current status is 13, so the result is [11,13].
    	Boolean isSDCMPerm = ServiceDeskUtil.getInstance().isUserContainsRole("SDChangeManager");
        JSONObject stModel = cmAdmin.getStageStatusModel(wfID,selectAll,curStageId,curStatusID);
    	Boolean isApprovePerm = false;
    	if ((submodule!=null && submodule.equalsIgnoreCase("template")) || isSDCMPerm){
        	return stModel;
        }
        Long userID = ServiceDeskUtil.getInstance().getUserId();
    	HashMap promStsMap = CMQueryUtil.getInstance().getApprovedRejectedId();
    	Iterator stageIterator = promStsMap.keySet().iterator();
    	while(stageIterator.hasNext())
    	{
    		Long stageId = (Long)stageIterator.next();
    		String stageIdStr = String.valueOf(stageId);
    		JSONArray newStatusList = new JSONArray();
    		HashMap promStatus = (HashMap)promStsMap.get(stageId);
    		if (changeID != null) {
    			HashMap perm = getUIPermissionsWithoutStage(null, null, String.valueOf(changeID), stageId,userID);
    			Hashtable actionPerm = (Hashtable)perm.get("MAIN");
    			isApprovePerm = (Boolean)actionPerm.get("approve");
    		}
    		// The model must contain every stage that promStsMap names; JSONObject.get throws for
    		// a missing key.
    		JSONArray statusList = (JSONArray)stModel.get(stageIdStr);
    		Collection promStatusIds = promStatus.values();
    		// Control the permission for available status when user has no approval permission on change approval stage 
    		for (int j=0 ; j<statusList.length() ; j++)
    		{
    			if(!promStatusIds.contains(statusList.get(j)))
    			{
    				newStatusList.put(statusList.get(j));
    			}
    			else if(isApprovePerm || (curStatusID!=null && curStatusID.equals(statusList.get(j))))
    			{
    				newStatusList.put(statusList.get(j));
    			}
    		}
    		stModel.put(stageIdStr, newStatusList);
    	}
        return stModel;
    }


    /**
     * @param stageid id of the stage
     * @param selectAll select all flag
     * @param curStatusID status id of change [optional]
     * @return LinkedHashMap, or null when it could not be fetched
     * @throws Exception
     */
    public LinkedHashMap getStatusListForStage(Long stageid,Boolean selectAll,Long curStatusID,Long curStageID,String permission) throws Exception{

        try {
            return cmAdmin.getStatusListForStage(stageid, selectAll,curStatusID,curStageID,permission);
        } catch (final Exception e) {
            AccessTheChange.logger.log(Level.SEVERE, " Exception getting statuslist for stage: ", e.getMessage());
        }
        return null;
    }

    /**
     * Get statuses id vs name map
     * @return JSONObject
     * @throws Exception
     */
    public JSONObject getStatusID_NameModel() throws Exception{
        // Passes null for both the current status and the select-all flag.
        return cmAdmin.getStatusID_NameModel(null,null);
    }
    public JSONObject getStatusID_NameModel(Long curStId,Boolean selectAll) throws Exception{
        return cmAdmin.getStatusID_NameModel(curStId,selectAll);
    }

    /**
     * Get roles id vs name map.
     * @throws Exception
     */
    public JSONObject getRoleID_NameModel(boolean selectAll) throws Exception{
        return cmAdmin.getRoleID_NameModel(selectAll);
    }
    public JSONObject getRoleID_InternalNameModel() throws Exception{
        return cmAdmin.getRoleID_InternalNameModel();
    }

    /**
     * Get role internal name.
     * @throws Exception
     */
    public String getRoleInternalName(Long roleId) throws Exception{
        return cmAdmin.getRoleInternalName(roleId);
    }
    public String getRoleDisplayName(Long roleId) throws Exception{
        return cmAdmin.getRoleDisplayName(roleId);
    }
    public Long getRoleID(String internalName) throws Exception{
        return cmAdmin.getRoleID(internalName);
    }
    public ReadOnlyMap<String, String> getNotificationTemplateInfo (final Long notifyid)throws Exception {

        return cmAdmin.getNotificationTemplateInfo(notifyid);
    }
    /**
     * Edit info value in the list.
     * @throws  Exception
     */
    public HashMap editCommonListValues(final HashMap detailsMap) throws Exception{

	   // Validation applies only when module is "changeroles". Four rules hold. Approve on the
	   // Approval stage is allowed only for the ChangeApprover and ChangeManager roles. The CAB
	   // role must keep view on the Approval stage. SDSharedRole may carry no approve or edit ids.
	   // The user type must be ALL, TECH, COTECH or SUPGRP, except for ChangeManager. The
	   // permission rules are checked before the type rule, and both failures use error code
	   // 50011. Example: approve_id "3,5" with Approval stage 5 on ChangeOwner is refused.
	   String module = (String) detailsMap.get("module");
	   boolean isAllowed = true; 
	   boolean isValid = true;
       if (module != null && module.equals("changeroles")) {
    	  String approveid = (String)detailsMap.get("approve_id");
          // The ids are split on commas without trimming, so "3, 5" yields " 5", which does not
          // match stage "5".
          List<String> approveIdList = approveid != null ? Arrays.asList(approveid.split(",")) : new ArrayList<String>();
          String approvalStageId = getStageId("Approval").toString();
    	  Long roleId = new Long((String)detailsMap.get("id"));
    	  String internalRoleName = ChangeAdminUtil.getInstance().getRoleInternalName(roleId);
          String userType = detailsMap.get("usertype") != null ? detailsMap.get("usertype").toString() : null;
          
    	  if(approveid != null && approveIdList.contains(approvalStageId)  &&
    			  !(internalRoleName.equals("ChangeApprover") || internalRoleName.equals("ChangeManager")))
    	  {
    	     isAllowed = false;
    	  }
    	  if(internalRoleName.equals("CAB")){
              String viewid = (String)detailsMap.get("view_id");
              List<String> viewIdList = viewid != null ? Arrays.asList(viewid.split(",")) : new ArrayList<String>();
    		  if (!(viewid != null && viewIdList.contains(approvalStageId)))
    		  {
    		   isAllowed = false;
    		  }
    	  }
    	  if(internalRoleName.equals("SDSharedRole")){
    		  // Only an empty string passes. A key present with a null value still fails, because
    		  // "".equals(null) is false.
    		  String sharedRole_approvePerm = detailsMap.containsKey("approve_id") ? (String)detailsMap.get("approve_id") : "";
    		  String sharedRole_editPerm = detailsMap.containsKey("edit_id") ? (String)detailsMap.get("edit_id") : "";
    		  if(!("").equals(sharedRole_approvePerm) || !("").equals(sharedRole_editPerm)) {
    			 isAllowed = false;
    		  }
    	  }
    	  if(!("ALL".equals(userType)  || "TECH".equals(userType) || internalRoleName.equals("ChangeManager") || "COTECH".equals(userType) || "SUPGRP".equals(userType)))
    	  {
    		  isValid = false;
    	  }

       }
       if(!isAllowed){
    	  ServiceDeskException sde = new ServiceDeskException("Approval/Edit permission couldn't be added to the role. Error Code-50011");
    	  sde.setErrorCode(50011);
    	  throw sde;
       }
       if(!isValid){
      	  ServiceDeskException sde = new ServiceDeskException("Invalid Change role specifications provided,hence the role couldn't be saved. Error Code-50011");
      	  sde.setErrorCode(50011);
      	  throw sde;
       }
      return ChangeAdminUtil.getInstance().editCommonListValues(detailsMap);
    }
    /**
     * Adding info value in the list.
     * @throws  Exception
     */
    public String addCommonListValues(final HashMap detailsMap) throws Exception{

	   // New change roles may never get approve on the Approval stage, the "SDCM" user type is
	   // refused, and the type must be ALL, TECH, COTECH or SUPGRP. "SDCM" would also fail the
	   // type rule, but the permission rule is checked first, so it gets the "specified
	   // privileges" message. Both failures carry error code 50011.
	   String module = (String) detailsMap.get("module");
	   boolean isAllowed = true; 
	   boolean isValid = true;
       if (module != null && module.equals("changeroles")) {
    	  String userType = (String)detailsMap.get("usertype");
    	  String approveid = (String)detailsMap.get("approve_id");
          List<String> approveIdList = approveid != null ? Arrays.asList(approveid.split(",")) : new ArrayList<String>();
    	  String approvalStageId = getStageId("Approval").toString();
		  if(approveid != null && approveIdList.contains(approvalStageId)) {
			  isAllowed = false;
		  }
    	  if("SDCM".equals(userType))
    	  {
    		  isAllowed = false;
    	  }
    	  if(!("ALL".equals(userType) || "TECH".equals(userType) || "COTECH".equals(userType) || "SUPGRP".equals(userType)))
    	  {
    		  isValid = false;
    	  }
    	  
       }
       if(!isAllowed){
         	  ServiceDeskException sde = new ServiceDeskException("Role cannot be created with specified privileges. Error Code-50011");
         	  sde.setErrorCode(50011);
         	  throw sde;
       }
       if(!isValid){
	      	  ServiceDeskException sde = new ServiceDeskException("Invalid Change role specifications provided,hence the role couldn't be saved. Error Code-50011");
	      	  sde.setErrorCode(50011);
	      	  throw sde;
       }
      return ChangeAdminUtil.getInstance().addCommonListValues(detailsMap).toString();
    }

    
    /**
     * Only SDAdmin holders may read the default template content; others get error code 50008.
     */
    public ReadOnlyMap<String,String> getDefaultTemplateContent() throws Exception{
        if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
            logger.log(Level.INFO,"User not permitted to perform this");
            ServiceDeskException sde = new ServiceDeskException();
            sde.setErrorCode(50008);
            throw sde;
        }
        return cmAdmin.getDefaultTemplateContent();
    }
    /**
     * Non-admins get a plain Exception with the message "AuthError" rather than a coded
     * ServiceDeskException.
     */
    public Row getInfoForCommonList(String id, String tablename) throws Exception
    {
		if (!(serviceDeskUtil.isUserContainsRole("SDAdmin")))
		{
			logger.log(Level.FINE, "Common List edit: User does not have sufficient permission");
			throw new Exception("AuthError");
		}
		return this.cmAdmin.getInfoForCommonList(id, tablename);
	}
    
    public Long getStageId(String stageName) throws Exception  {
        return cmAdmin.getStageId(stageName);
    }

    public JSONObject getPermissionEnabledForRoles(String roleid) throws Exception  {
         return cmAdmin.getPermissionEnabledForRoles(roleid);
    }

    public HashMap<Long,String> getAllChangeRoles(boolean selectAll) throws Exception{
        return getAllChangeRoles(selectAll, null);
    }
    public HashMap<Long,String> getAllChangeRoles(boolean selectAll,HashMap activeIds) throws Exception{
        final HashMap map = cmAdmin.getAllChangeRoles(selectAll,activeIds);
        return map;
    }
    
    public HashMap<Long,ArrayList> getAllChangeRolesWithType(final Long tempId,boolean selectAll, HashMap<Long,ArrayList> activeIds) throws Exception{
       return cmAdmin.getAllChangeRolesWithType(tempId,selectAll, activeIds);
    }
    public JSONObject getRoleVsStagePermissionModel (String stageid) throws Exception{
        return cmAdmin.getRoleVsStagePermissionModel(stageid);
    }

    public HashMap<String,HashMap> getChangeTypeWithColorCode () throws Exception{
        return this.cmAdmin.getChangeTypeWithColorCode();
    }
    public JSONArray getClosureRulesStageWise() throws Exception{
        return this.cmAdmin.getClosureRulesStageWise();
    }
    /**
     * Only SDAdmin holders may change closure mandatory rules; others get a plain "Auth error"
     * exception.
     */
    public void updateCloseMandFields ( JSONObject closureFields ) throws Exception{
        if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
            logger.log(Level.INFO,"Change closure mandatory rules can be updated only by SDAdmin");
            throw new Exception("Auth error");
        }
        this.cmAdmin.updateCloseMandFields(closureFields);
    }

    public void updateUDFFieldsInChgClosureRules (DataObject udfFieldsDO) throws Exception
    {
        cmAdmin.updateUDFFieldsInChgClosureRules( udfFieldsDO );
    }

    public void deleteCAB(String[] cabIds) throws Exception{
        this.cmAdmin.deleteCAB(cabIds);
    }
    public String deleteColorCodeConfiguration(final String configType,final String[] configIds) throws Exception {
        return this.cmAdmin.deleteColorCodeConfiguration(configType, configIds);
    }
    public DataObject addColorCodeConfiguration(final String configType,final HashMap  requestMap) throws Exception {
        return this.cmAdmin.addColorCodeConfiguration(configType, requestMap);
    }
    public DataObject updateColorCodeConfiguration(final String configType,final HashMap  requestMap) throws Exception {
        return this.cmAdmin.updateColorCodeConfiguration(configType, requestMap);
    }

    public static ReadOnlyMap getAllChangeTypeDefinition() throws Exception{
        return ChangeAdminUtil.getAllChangeTypeDefinition();
    }
   
    public static ReadOnlyMap getActiveChangeTypeDefinition(Long typeID) throws Exception{
        return ChangeAdminUtil.getActiveChangeTypeDefinition(typeID);
    }
    
    /**
     * Returns false without any lookup when changeid, stageid, userid or operation is null;
     * authkey alone may be null.
     */
    public Boolean isUserHasSpecificPermission(String authkey,Long changeid, Long stageid,Long userid,String operation) throws Exception{
        if(changeid!=null && stageid != null && userid!=null && operation!=null) {
            return isUserHasSpecificPermission(authkey,changeid.toString(),stageid.toString(),userid.toString(),operation,null);
        }
        return false;
    }
    public Boolean isUserHasSpecificPermission(String authkey,String changeid, String stageid,String userid,String operation) throws Exception{
          return isUserHasSpecificPermission(authkey, changeid, stageid, userid, operation, null);
    }
    /**
     * A user is refused by exception, never by a false return, except on a trashed change. The
     * change id must lie in the portal range, else error 50013. A trashed change returns false,
     * unless the operation is view and the user holds ViewChanges. The system user always passes.
     * In non-login mode, role permissions apply only after checkKeyWithUserid confirms the key. In
     * login mode a failed site restriction throws error 50009, and role or system-role permission
     * grants access. In both modes approvers and task owners may still view. The finally block
     * always resets the thread-local change details, even on success.
     */
    public Boolean isUserHasSpecificPermission(String authkey,String changeid, String stageid,String userid,String operation,DataObject singleDO) throws Exception{
    	if(isIdInPortalRange(new Long(changeid))) {
            try{
                if (!operation.equalsIgnoreCase("view") || !serviceDeskUtil.isUserContainsRole("ViewChanges")) {
                	if(isTrashedChange(new Long(changeid)))
                	{
                		return false;
                	}
                }
                Boolean operationPermitted = false;
                Boolean sysRolePermitted = false;
                // useridL defaults to 0 when userid is null, so the system-user test below cannot
                // match a null user.
                Long useridL = 0L;
                if(userid != null) {
                    useridL = new Long(userid);
                }
                Long systemID = ServiceDeskUtil.getInstance().getSystemUser();
                if(useridL != null && systemID.longValue() == useridL.longValue()) {
                    return true;
                }
                ArrayList roleID = this.getChangeRoleIDsOfUser(userid, changeid);
                logger.log(Level.FINE, "isUserHasSpecificPermission(): userid:{0} changeid:{1} stageid:{2} operation:{3} roleId:{4}", new Object[]{userid, changeid, stageid, operation, roleID});
                // Non-login mode means there is no user credential and the authkey is present and
                // not the text "null".
                if (AuthUtil.getUserCredential() == null && authkey != null && !authkey.equals("null")) {
                    if(roleID!=null && roleID.size() > 0) {
                        // A user with change roles must present a key that matches the user and
                        // change; a mismatch throws instead of falling through to the approver and
                        // task-owner checks.
                        Boolean keywithuserid = checkKeyWithUserid(authkey, userid, changeid);
                        logger.log(Level.FINE, "isUserHasSpecificPermission():NonLoginmode: keywithuserid{0}", new Object[]{keywithuserid});
                        if (keywithuserid) {
                            operationPermitted = checkOperationForUser(roleID, stageid, operation);
                            logger.log(Level.FINE, "isUserHasSpecificPermission():NonLoginmode: operationPermitted{0}", new Object[]{operationPermitted});
                            if (operationPermitted) {
                                return true;
                            }
                        }
                        else {
                            throw new RuntimeException("Key not matched with userid");
                        }
                    }
                    if (operation.equals("view") && (this.isUserChangeApproverForStage(userid, changeid, null))) {
                        return true;
                    }
                    if(operation.equals("view") && isUserTaskOwnerInChange(userid, changeid)){
                    	return true;
                    }
                    throw new RuntimeException(bnd.getString("sdp.api.unauthorized"));
                }
               	// getSiteRestriction memoizes per API request under one fixed key, so the first
               	// site answer in a request is reused here.
               	Boolean siteRestriction = getSiteRestriction("ChangeDetails", Long.parseLong(changeid), new Long(userid), null,APIContext.getAPIRequest());
                logger.log(Level.FINE, "isUserHasSpecificPermission(): siteRestriction{0}", new Object[]{siteRestriction});
                // Site-restricted users get error 50009 even if they hold a role that would grant
                // the operation.
                if (siteRestriction) {
                    if(roleID!=null) {
                        operationPermitted = checkOperationForUser(roleID, stageid, operation);
                        sysRolePermitted = applySystemRole(useridL, operation);
                        logger.log(Level.FINE, "isUserHasSpecificPermission(): operationPermitted{0} sysRolePermitted: {1}", new Object[]{operationPermitted, sysRolePermitted});
                        if (sysRolePermitted || operationPermitted) {
                            return true;
                        }
                    }
                }
                else {
                    ServiceDeskException sde = new ServiceDeskException(bnd.getString("sdp.change.permission.site.error"));
                    sde.setErrorCode(50009);
                    throw sde;
                }
                if (operation.equals("view") && (isUserChangeApproverForStage(userid, changeid,null))) {
                    return true;
                }
                if(operation.equals("view") && isUserTaskOwnerInChange(userid, changeid)){
                	return true;
                }
                throw new RuntimeException(bnd.getString("sdp.api.unauthorized"));
            }
            catch(Exception e){
                e.printStackTrace();
                throw e;
            }
            finally{
                ChangeManagementUtil.getInstance().resetChangeDetailsInThreadLocal();
            }
    	}
		else {
			ServiceDeskException sde = new ServiceDeskException("Change Id is not in the portal's range");
			sde.setErrorCode(50013);
			throw sde;
		}
    }

   /**
    * The allowed range maps each start id to its inclusive end id, and the id passes if it lies in
    * any pair. Example: with {1000→1999, 5000→5999}, 5000 passes and 2000 does not. An empty map
    * refuses every id.
    */
   public boolean isIdInPortalRange(final  Long id) throws Exception 
   {
	  boolean isAllowed = false;
	  Map<Long, Long> portalRange = MDHSettings.getInstance().getAllowedRange();
	  for (final Iterator<Long> start = portalRange.keySet().iterator(); start.hasNext();) {
	     Long start_lcl = start.next();
	     Long end = portalRange.get(start_lcl);
	     if(id>=start_lcl && id<=end)
	     {
	        isAllowed = true;
	        break;
	     }
	   }
	  return isAllowed;
    }
   
   /**
    * Collects the stages whose edit flag is true, skipping the aggregate "-1" entry. The list
    * follows the key order of the JSONObject, not workflow stage order.
    */
   public List<Long> getEditPermittedStageIds(Long changeId,Long userId) throws Exception
   {
   	    JSONObject stagePermissionDetails = getUIPermissionsForAllStages(changeId, userId);
   	    List<Long> stageIds = new ArrayList<Long>();
   	    for(String stagePermission : stagePermissionDetails.keySet())
   	    {
   	    	if(stagePermission.equals("-1"))
   	    	{
   	    		continue;
   	    	}
   	    	if (stagePermissionDetails.getJSONObject(stagePermission).getBoolean("edit")) {
   	    		stageIds.add(Long.parseLong(stagePermission));
   	    	}
   	    }
   	    
   	 return stageIds;
   }
   
   /**
    * For pre-approved change types, turns off edit and/or view on the stage whose internal_name is
    * "Approval", as the two flags ask. It then recomputes the aggregate "-1" edit as the OR of
    * every stage's edit. The per-stage objects are the same ones held in the request cache, so
    * these changes are also seen by later getUIPermissionsForAllStages calls in the same request.
    */
   public JSONObject getmodifiedPermissionForAllStages(Long changeId, APIRequest apiRequest, Boolean calculateViewForApproval, Boolean calculateEditForApproval) throws Exception {
       JSONObject perms = getUIPermissionsForAllStages(changeId, apiRequest.userId);
       JSONObject changeJSON = changeODAPIUtil.getParentChangeJSON(apiRequest, null, Boolean.TRUE);
       Boolean isPreApprovedChange = !changeJSON.isNull("change_type") ? changeJSON.getJSONObject("change_type").getBoolean("pre_approved") : false;
       if(isPreApprovedChange) {
           perms.keySet().stream()
               .map(key -> perms.getJSONObject(key))
               .filter(obj -> obj.has("internal_name") && "Approval".equals(obj.optString("internal_name")))
               .forEach(obj -> {
                   if(calculateEditForApproval) {
                       obj.put("edit", false);
                   }
                   if(calculateViewForApproval) {
                       obj.put("view", false);
                   }
               });
       }
       // Clearing the aggregate first keeps its old value out of the anyMatch below. Aggregate
       // view and approve are left as computed.
       perms.getJSONObject("-1").put("edit", false); 
       boolean hasEditTrue = perms.keySet().stream().anyMatch(key -> perms.getJSONObject(key).optBoolean("edit", false));
       if (hasEditTrue) {
           perms.getJSONObject("-1").put("edit", true);
       }
       return perms;
   }
   
   public JSONObject getUIPermissionsForAllStages(Long changeId, Long userId) throws Exception
   {
       return getUIPermissionsForAllStages(changeId, userId, null, null);
   }
   /**
    * Memoized per request under "StagePermissions_<changeId>_<userId>", for example
    * "StagePermissions_42_7". The change bean is ebo, or else the request's parent change. Each
    * stage gets view, edit and approve from its MAIN table. On Submission, a false edit falls back
    * to toAllowGlobalEdit. Entry "-1" holds the aggregate: view or approve on any stage, edit from
    * any stage or from the without-stage table, plus ISSDCM for SDChangeManager holders.
    */
   public JSONObject getUIPermissionsForAllStages(Long changeId, Long userId,String authKey,EntityBeanObject ebo) throws Exception
   {
	    APIRequest apiRequest = APIContext.getAPIRequest();
        EntityBeanObject eboToSend = ebo;
	    if(apiRequest != null && apiRequest.getTransientValue("StagePermissions_"+changeId+"_"+userId)!=null){
            return (JSONObject)apiRequest.getTransientValue("StagePermissions_"+changeId+"_"+userId);
        }
        if(ebo == null)
        {
        	eboToSend = (EntityBeanObject)changeODAPIUtil.getParentChangeJSON(apiRequest, null, Boolean.TRUE);
        }
       
	    JSONObject permResult = new JSONObject();
	    JSONArray allStages = ChangeAdminODAPIUtil.getInstance().getAllStages();
	    boolean commonViewPermission = false;
	    boolean commonEditPermission = false;
	    boolean commonApprovePermission = false;
	    boolean changePermitted = true;
	    
	    for(int i=0; i<allStages.length(); i++){
	    	JSONObject stage = allStages.getJSONObject(i);
	    	Long stageId = Long.parseLong(stage.getString("id"));
	    	JSONObject permObject = new JSONObject();
	    	boolean view = false;
	    	boolean edit = false;
	    	boolean approve = false;
	    	
	    	Hashtable permMap = null;
	    	// The first stage whose permission lookup throws clears changePermitted. That stage
	    	// and every later one then stay all false, with no further lookups, and they add
	    	// nothing to the aggregate.
	    	try{
	    	if(changePermitted)
	    	{
	    	permMap = getUIPermissionsForChange(eboToSend, null, authKey, changeId.toString(), stageId, userId).get("MAIN");
	    	}
	    	}
	    	catch(Exception e)
	    	{
	    		logger.log(Level.SEVERE, "User is not permitted to access this change.");
	    		changePermitted = false;
	    	}
	    	if(permMap != null)
	    	{
	    		view = (Boolean)permMap.get("view");
	    		edit = (Boolean)permMap.get("edit");
	    		if(!edit && stage.getString("internal_name").equals("Submission")){
	    			edit=toAllowGlobalEdit(userId, changeId,null,eboToSend);
	    		}
	    		approve = (Boolean)permMap.get("approve");
	    	}
	    	
	    	permObject.put("internal_name", stage.getString("internal_name"));
	    	permObject.put("view", view);
	    	permObject.put("edit", edit);
	    	permObject.put("approve", approve);

	    	permResult.put(stageId.toString(), permObject);


			if(changePermitted)
			{
				// common permission assignment
				if(!commonViewPermission && view)
				{
					commonViewPermission = view;
				}
				if(!commonEditPermission)
				{
					// When a stage's MAIN edit is false, the aggregate edit falls back to the
					// without-stage table, which keeps the role-model answer for the stage without
					// the stage-order limits applied by getUIPermissionsForChange.
					Hashtable permissionsWOStage = getUIPermissionsWithoutStage(null, null, changeId.toString(), stageId, userId).get("MAIN");
					if(edit)
					{
						commonEditPermission = edit;
					}
					else
					{
						commonEditPermission = (Boolean)permissionsWOStage.get("edit");
					}
				}
				if(!commonApprovePermission && approve){
					commonApprovePermission = approve;
				}
			}

	    }

	    JSONObject commonPermObject = new JSONObject();
    	commonPermObject.put("view", commonViewPermission);
    	commonPermObject.put("edit", commonEditPermission);
    	commonPermObject.put("approve", commonApprovePermission);
    	commonPermObject.put("ISSDCM", ServiceDeskUtil.getInstance().isUserContainsRole("SDChangeManager"));
    	permResult.put("-1", commonPermObject);
    	// The cache gets a new top-level object, but its values are the same per-stage
    	// JSONObjects, so changing those objects later also changes the cached copy.
    	if(apiRequest != null)
    	{
    		JSONObject permTrans = new JSONObject();
    		for(String key:permResult.keySet())
    		{
    			permTrans.put(key, permResult.get(key));
    		}
    		apiRequest.setTransientValue("StagePermissions_"+changeId+"_"+userId, permTrans);
    	}
    	
	    return permResult;
	    
   }
 

   /**
    * Passes a null bean, so getUIPermissionsForChange loads the change itself.
    */
   public HashMap<String,Hashtable> getUIPermissionsForChange(DataObject dObj,String authkey,String changeid,Long operStageId,Long userid) throws Exception {
	   EntityBeanObject newBean = null;
       return getUIPermissionsForChange(newBean, dObj, authkey, changeid, operStageId, userid);
 
   }
   
   /**
    * Reads stage_index from the first stage that matches the internal name; optLong gives 0 when
    * the index is missing.
    */
   public Long getStageOrderFromInternalName(String internalName) throws Exception
   {
       JSONObject stageArray = ChangeAdminODAPIUtil.getInstance().getChangeStagesFromInternalNames(internalName).getJSONObject(0);
       return stageArray.optLong("stage_index");
   }
   
   /**
    * True when the change's current stage index is higher than the named stage's. The special case
    * only matters when the named stage has index 0: with the current index at 1, the plain
    * comparison would say crossed, but this returns false.
    */
   public boolean isStageCrossed(EntityBeanObject change, String stageName) throws Exception
   {
       Long stageIndexId = getStageOrderFromInternalName(stageName);
       Long curStgIndexId = getStageOrderFromInternalName(change.getJSONObject("stage").getString("internal_name"));
       
       if(curStgIndexId == 1L && stageIndexId <= 1L)
       {
           return Boolean.FALSE;
       }
           return curStgIndexId > stageIndexId;
   }

   /**
    * Reads the stage as the system user, so the lookup does not depend on the caller's rights; a
    * missing stage_index gives 0.
    */
   public Long getStageOrderFromId(Long stageId) throws Exception
   {
	   APIRequest apiResponse = SDPAPIUtil.invokeGetAPI( "change_stage", stageId, null, ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, null );
       JSONObject stageJSON = apiResponse.er.getResultJSON(EntityOperation.GET).getJSONObject("change_stage");
       return stageJSON.optLong("stage_index");
   }
   
   /**
    * Base rights come from getPermissionsForChange. Without a workflow, MAIN and ACTION both equal
    * the base. Otherwise the index of the requested stage is compared with the current stage's
    * index. For an earlier stage, ACTION keeps only view, and MAIN loses edit and approve once the
    * current stage is at or past Approval. For a later stage, MAIN keeps the base and ACTION keeps
    * only view. For the current stage, both keep the base. Example: with Approval at 3, current at
    * 4 and requested at 2, MAIN edit and approve become false.
    */
   public HashMap<String,Hashtable> getUIPermissionsForChange(JSONObject changeBean,DataObject dObj,String authkey,String changeid,Long operStageId,Long userid) throws Exception {

       Long wfID = null;
       Long currStageId = null;
       Long changeIdL = new Long(changeid);
        
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
			throw new Exception("License Error : Change module is not enabled");
		}
		if(changeBean == null) {
             APIRequest apiRequest = APIContext.getAPIRequest();
             if(apiRequest != null){
                changeBean = changeODAPIUtil.getParentChangeJSON(apiRequest, null, Boolean.TRUE);
             }
             else{
                 APIRequest apiResponse = SDPAPIUtil.invokeGetAPI( "change", Long.valueOf(changeid), null, ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, null );
                 changeBean = apiResponse.er.getResultJSON(EntityOperation.GET).getJSONObject("change");
             }
	  	}

		logger.log(Level.FINE, "getUIPermissionsForChange(): changeid{0} operStageId{1} userid{2}", new Object[]{changeid, operStageId, userid});
		 
        String userIdStr = null;
        if(userid != null) {
            userIdStr = userid.toString();
        }
        Hashtable<String,Boolean> uiPerms = getPermissionsForChange(changeBean,dObj,authkey,changeid.toString(), operStageId.toString(), userIdStr);
         logger.log(Level.FINE, "getUIPermissionsForChange(): {0}", uiPerms);
         
        // A workflow object without an id gives 0 rather than null, so it still takes the workflow
        // branch.
        wfID = changeBean.isNull("workflow") ? null : Long.valueOf(changeBean.optJSONObject("workflow").optLong("id"));
        APIRequest apiRequest = APIContext.getAPIRequest();
        EntityBeanObject oldBean=null;
        if(apiRequest != null && apiRequest.entity.getName().equals("change")){
        	AuthInfo authInfo = apiRequest.authInfo;
        	oldBean = authInfo!=null?authInfo.oldBean:null;
        }
		// For change requests the current stage comes from the request's old bean when it has one,
		// so the stage order is judged against that bean's stage.
		currStageId = (oldBean == null) ? changeBean.optJSONObject("stage").optLong("id") : oldBean.optJSONObject("stage").optLong("id");
	  
        HashMap<String, Hashtable> uiSetPerms = new HashMap(2);

        // Without a workflow, main and action permissions are the same as the computed ones
        if(wfID == null){
            Hashtable<String,Boolean> mainVals = new Hashtable();
            mainVals.put("view", uiPerms.get("view"));
            mainVals.put("edit", uiPerms.get("edit"));
            mainVals.put("approve", uiPerms.get("approve"));
            uiSetPerms.put("MAIN", mainVals);
            Hashtable<String,Boolean> actionVals = new Hashtable();
            actionVals.put("view", uiPerms.get("view"));
            actionVals.put("edit", uiPerms.get("edit"));
            actionVals.put("approve", uiPerms.get("approve"));
            uiSetPerms.put("ACTION", actionVals);
            if (AuthUtil.getUserCredential() == null && (userid != null && authkey != null)) {
                setPermissionsForNonLoginUsers(uiSetPerms,operStageId);
            }
             logger.log(Level.FINE, "getUIPermissionsForChange(): NO Workflow: permissions set: {0}", uiSetPerms);
            return uiSetPerms;
        }


        // Each index lookup is a separate GET as the system user, and the Approval stage id is
        // resolved by internal name.
        Long stageIndexId = getStageOrderFromId(operStageId);
        Long curStgIndexId = getStageOrderFromId(currStageId);

        logger.log(Level.FINE, "getUIPermissionsForChange(): operStageId:{0} currStageId:{1}", new Object[]{operStageId, currStageId});

        Long approvalStageID = getStageId("approval");
        Long approvalStageIndexId = getStageOrderFromId(approvalStageID);


        if(stageIndexId.compareTo(curStgIndexId) < 0 )  //required stage is behind current stage
           {
            
             boolean apprStageCrossed = (curStgIndexId >= approvalStageIndexId);

             Hashtable<String,Boolean> mainVals = new Hashtable();
             mainVals.put("view", uiPerms.get("view"));
             mainVals.put("edit", (apprStageCrossed)? false : uiPerms.get("edit").booleanValue());
             mainVals.put("approve", (apprStageCrossed)? false : uiPerms.get("approve").booleanValue());
             uiSetPerms.put("MAIN", mainVals);
             Hashtable<String,Boolean> actionVals = new Hashtable();
             actionVals.put("view", uiPerms.get("view"));
             actionVals.put("edit", false);
             actionVals.put("approve", false);
             uiSetPerms.put("ACTION", actionVals);
        }
        else if(stageIndexId.compareTo(curStgIndexId) > 0 )  //required stage is ahead of current stage
        {
            Hashtable<String,Boolean> mainVals = new Hashtable();
            mainVals.put("view", uiPerms.get("view"));
            mainVals.put("edit", uiPerms.get("edit"));
            mainVals.put("approve", uiPerms.get("approve"));
            uiSetPerms.put("MAIN", mainVals);
            Hashtable<String,Boolean> actionVals = new Hashtable();
            actionVals.put("view", uiPerms.get("view"));
            actionVals.put("edit", false);
            actionVals.put("approve", false);
            uiSetPerms.put("ACTION", actionVals);
        }
        else if(stageIndexId.compareTo(curStgIndexId) == 0 )  //required stage is equal to the current stage
        {
            Hashtable<String,Boolean> mainVals = new Hashtable();
            mainVals.put("view", uiPerms.get("view"));
            mainVals.put("edit", uiPerms.get("edit"));
            mainVals.put("approve", uiPerms.get("approve"));
            uiSetPerms.put("MAIN", mainVals);
            Hashtable<String,Boolean> actionVals = new Hashtable();
            actionVals.put("view", uiPerms.get("view"));
            actionVals.put("edit", uiPerms.get("edit"));
            actionVals.put("approve", uiPerms.get("approve"));
            uiSetPerms.put("ACTION", actionVals);
        }

        // Non-login users then lose MAIN edit except on the Approval and Close stages.
        if(AuthUtil.getUserCredential()==null && (userid != null && authkey!=null)) {
            setPermissionsForNonLoginUsers(uiSetPerms,operStageId);
        }

        logger.log(Level.FINE, "getUIPermissionsForChange(): Permissions set:{0}", uiSetPerms);

        return uiSetPerms;
    }
    /**
     * Gives MAIN and ACTION the same base rights from getPermissionsForChange, with no stage-order
     * limits; only the non-login edit rule is applied afterwards. userid must be non-null, because
     * it is converted to a string unconditionally.
     */
    public HashMap<String,Hashtable> getUIPermissionsWithoutStage(DataObject dObj,String authkey,String changeid,Long operStageId,Long userid) throws Exception {
        Long changeIdL = new Long(changeid);
        APIRequest apiRequest = APIContext.getAPIRequest();
        JSONObject changeBean=null;
        if(apiRequest != null){
           changeBean = changeODAPIUtil.getParentChangeJSON(apiRequest, null, Boolean.TRUE);
        }
        else{
        	 changeBean = SDPAPIUtil.getJSONObjectForEntity( "change", Long.valueOf(changeid), EntityOperation.GET, null, null, false, null);
        }
        logger.log(Level.FINE, "getUIPermissionsWithoutStage(): changeid:{0} operStageId:{1} userid:{2}", new Object[]{changeid, operStageId, userid});

        Hashtable<String,Boolean> uiPerms = getPermissionsForChange(changeBean,dObj, authkey, changeid.toString(), operStageId.toString(), userid.toString());

        HashMap<String, Hashtable> uiSetPerms = new HashMap(2);

        Hashtable<String,Boolean> mainVals = new Hashtable();
        mainVals.put("view", uiPerms.get("view"));
        mainVals.put("edit", uiPerms.get("edit"));
        mainVals.put("approve", uiPerms.get("approve"));
        uiSetPerms.put("MAIN", mainVals);
        Hashtable<String,Boolean> actionVals = new Hashtable();
        actionVals.put("view", uiPerms.get("view"));
        actionVals.put("edit", uiPerms.get("edit"));
        actionVals.put("approve", uiPerms.get("approve"));
        uiSetPerms.put("ACTION", actionVals);

        if(AuthUtil.getUserCredential()==null && (userid != null && authkey!=null)) {
            setPermissionsForNonLoginUsers(uiSetPerms,operStageId);
        }

        logger.log(Level.FINE, "getUIPermissionsWithoutStage(): Permissions returning: {0}", uiSetPerms);

        return uiSetPerms;
    }
    /**
     * ORs one operation across the user's roles for the given stage. Once a role grants it, the
     * guards stop later roles from overwriting the true. Roles missing from the model are ignored,
     * and an operation other than view, edit or approve yields false. Example: roles [3,8], where
     * 3 has no edit and 8 has edit, gives true.
     */
    private Boolean checkOperationForUser(ArrayList roleArr,String stageid,String operation) throws Exception {
        logger.log(Level.FINE, "checkOperationForUser(): roleArr: {0}, stageid: {1}, operation: {2}", new Object[]{roleArr, stageid, operation});
        Boolean operationVal = false;
        JSONObject roleModel = this.getRoleVsStagePermissionModel(stageid);
        logger.log(Level.FINE, "checkOperationForUser(): rolemodel {0}", roleModel);
        JSONObject model;
        String roleid;
        for(int i=0;i<roleArr.size();i++) {
            roleid = roleArr.get(i).toString();
            if(roleModel.has(roleid)) {
                model = (JSONObject)roleModel.get(roleid);
                if(operation.equals("view") && !operationVal) {
                    operationVal = (Boolean)model.get("viewPermission");
                }
                else if(operation.equals("edit") && !operationVal) {
                    operationVal = (Boolean)model.get("editPermission");
                }
                else if(operation.equals("approve") && !operationVal) {
                    operationVal = (Boolean)model.get("approvePermission");
                }
            }
        }
        logger.log(Level.FINE, "checkOperationForUser(): returning operationval: {0}", operationVal);
        return operationVal;
    }
    /**
     * Maps each operation to a global role: view to ViewChanges, edit to ModifyChanges, approve to
     * SDChangeManager. The check uses the isUserContainsRole form that takes no user id.
     */
    private Boolean applySystemRole(Long userid,String operation) throws Exception {
        Boolean granted = false;
        if(operation.equals("view")) {
            granted = ServiceDeskUtil.getInstance().isUserContainsRole("ViewChanges");
        }
        else if(operation.equals("edit")) {
            granted = ServiceDeskUtil.getInstance().isUserContainsRole("ModifyChanges");
        }
        else if(operation.equals("approve")) {
            granted = ServiceDeskUtil.getInstance().isUserContainsRole("SDChangeManager");
        }
        return granted;
    }
    /**
     * Changes the map in place. MAIN edit is forced false on every stage except Approval and
     * Close, and ACTION is left alone.
     */
    private void setPermissionsForNonLoginUsers(HashMap<String, Hashtable> uiSetPerms,Long operStageId) throws Exception {

        logger.log(Level.INFO,"setPermissionsForNonLoginUsers (): Passed Permissions {0} Stage {1}",new Object[]{uiSetPerms,operStageId});

        if(!getStageId("Approval").equals(operStageId) && !getStageId("Close").equals(operStageId)){
            Hashtable<String,Boolean> mainVals = uiSetPerms.get("MAIN");
            mainVals.put("edit", false);
        }

        logger.log(Level.INFO,"setPermissionsForNonLoginUsers (): Altered Permissions {0} Stage {1}",new Object[]{uiSetPerms,operStageId});
    }
    /**
     * The system user gets all three rights. In non-login mode, role rights apply only after the
     * key matches. In login mode the site check must pass, or it throws, and each global role adds
     * its right only when checkSystemRoleForChange allows the change's scope. In both modes
     * approvers and task owners can still view. Two overrides follow. On the Close stage with
     * status Completed, only super users keep edit. A trashed change loses edit and approve.
     */
    private Hashtable<String,Boolean> getPermissionsForChange(JSONObject newBean,DataObject dObj,String authkey,String changeid, String stageid,String userid) throws Exception {
        try{
            logger.log(Level.FINE, "getPermissionsForChange(): changeid {0} stageid: {1} userid: {2}", new Object[]{changeid, stageid, userid});

            if(!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
                throw new Exception("License Error : Change module is not enabled");
            }

            Long useridL = null;
            if(userid != null) {
                useridL = new Long(userid);
            }
            Hashtable<String,Boolean> ht = new Hashtable();
            if(ServiceDeskUtil.getInstance().getSystemUser().equals(useridL)) {
            	ht.put("view",true);
            	ht.put("edit",true);
            	ht.put("approve",true);
                return ht;
            }
            Boolean permitToView = Boolean.FALSE;
            Boolean permitToEdit = Boolean.FALSE;
            Boolean permitToApprove = Boolean.FALSE;
            ArrayList roleID = this.getChangeRoleIDsOfUser(userid,changeid);
            logger.log(Level.FINE, "getPermissionsForChange(): userid {0} RoleIds of user {1}", new Object[]{userid, roleID});

            if (AuthUtil.getUserCredential() == null && (authkey != null && !authkey.equals("null"))) {
                if(roleID!=null && roleID.size() > 0) {
                    Boolean keywithuserid = checkKeyWithUserid(authkey, userid, changeid);
                    logger.log(Level.FINE, "getPermissionsForChange(): userid {0} keywithuserid:{1}", new Object[]{userid, keywithuserid});
                    if (!keywithuserid) {
                        throw new RuntimeException("Key not matched with userid");
                    }
                    Hashtable chRole = checkChangePermissions(roleID,stageid);
                    logger.log(Level.FINE, "getPermissionsForChange():NonLoginMode:: userid {0} permissions chRole{1}", new Object[]{userid, chRole});
                    permitToView = permitToView || (Boolean) chRole.get("view");
                    permitToEdit = permitToEdit || (Boolean) chRole.get("edit");
                    permitToApprove = (Boolean) chRole.get("approve");
                }
                if(!permitToView && isUserChangeApproverForStage(userid, changeid,null)) {
                    permitToView = Boolean.TRUE;
                }
                else if(!permitToView && isUserTaskOwnerInChange(userid, changeid)){
                	permitToView = Boolean.TRUE;
                }
            } else {
                // userID is passed to the site check only when a thread-local approval-source flag
                // is set; otherwise it stays null.
                Long userID = null;
                if (userid != null && (MDHThreadLocal.getAdditionalInfo("isApprovalFromBot")!=null && (Boolean)MDHThreadLocal.getAdditionalInfo("isApprovalFromBot") 
                		|| MDHThreadLocal.getAdditionalInfo("isApprovalFromZia")!=null)) {
                    userID = Long.parseLong(userid);
                }
                
                Boolean siteRestriction=null,userSystemRoleCheck=false;
                // Without a bean the site check uses the DataObject and the request-wide memo;
                // with a bean it uses isUserAssociatedToChange instead.
                if(newBean==null) {
                	siteRestriction = getSiteRestriction("ChangeDetails", Long.parseLong(changeid), userID, dObj,APIContext.getAPIRequest());
                }
                else {
                	siteRestriction = isUserAssociatedToChange(new Long(changeid),useridL);
                }
                // The scope check runs before the site test, so its cached results are stored even
                // when the site test then throws.
                userSystemRoleCheck = this.checkSystemRoleForChange(new Long(changeid), Long.parseLong(userid),newBean);
                logger.log(Level.FINE, "getPermissionsforchange(): siteRestriction{0}", new Object[]{siteRestriction});
                if (!siteRestriction) {
                    throw new RuntimeException(bnd.getString("sdp.change.permission.site.error"));
                }
                if(roleID!=null) {
                    Hashtable chRole = checkChangePermissions(roleID, stageid);
                    logger.log(Level.FINE, " getPermissionsforchange(): userid {0} permissions:{1}", new Object[]{userid, chRole});
                    permitToView = permitToView || (Boolean) chRole.get("view");
                    permitToEdit = permitToEdit || (Boolean) chRole.get("edit");
                    permitToApprove = (Boolean) chRole.get("approve");
                    
                    Boolean viewChange=ServiceDeskUtil.getInstance().isUserContainsRole("ViewChanges",useridL);  
                    Boolean editChange=ServiceDeskUtil.getInstance().isUserContainsRole("ModifyChanges",useridL);
                    Boolean approveChange=ServiceDeskUtil.getInstance().isUserContainsRole("SDChangeManager",useridL);
                    logger.log(Level.FINE, " getPermissionsforchange(): userid {0} overall viewchange:{1} overall editchange:{2}", new Object[]{userid, viewChange,editChange});
                    // A global role adds its right only within scope. For example, ModifyChanges
                    // with userSystemRoleCheck false leaves edit at whatever the change roles
                    // gave.
                    if((viewChange && userSystemRoleCheck) || permitToView)
                    {
                    	permitToView=true;
                    }
                    else
                    { 
                        permitToView=false;
                    }
                    if((editChange && userSystemRoleCheck) || permitToEdit)
                    {
                    	permitToEdit=true;
                    }
                    else
                    {
                    	permitToEdit=false;
                    }
                    if((approveChange && userSystemRoleCheck) || permitToApprove)
                    {
                    	permitToApprove=true;
                    }
                    else
                    {
                    	permitToApprove=false;
                    }
                }

                if(!permitToView && isUserChangeApproverForStage(userid, changeid,null)) {
                    permitToView = Boolean.TRUE;
                }
                else if(!permitToView && isUserTaskOwnerInChange(userid, changeid)){
                	permitToView = Boolean.TRUE;
                }
            }
            
            ht.put("view",permitToView);
            // Without a bean the status comes from dObj, so callers that pass no bean must pass a
            // non-null DataObject.
            Long statusId = null;
            if(newBean==null) {
            	Row changeRow = dObj.getRow("ChangeDetails");
                statusId = (Long) changeRow.get("WFSTATUSID");
            }
            else {
            	statusId = (newBean.optJSONObject("status") != null) ? Long.valueOf(newBean.optJSONObject("status").optLong("id")) : null;
            	
            }
            Long closeStgId = cmAdmin.getStageId("Close");
            Long clsComID = cmAdmin.getStatusId(closeStgId, "Completed");
            // A completed change at the Close stage can be edited only by SDChangeManager holders
            // or by users holding the ChangeOwner or ChangeManager role on the change.
            if(stageid.equalsIgnoreCase(closeStgId.toString()) && statusId.equals(clsComID) 
            		&& isSuperUser(userid, changeid)){
            	ht.put("edit",true);
            }
            else if(stageid.equalsIgnoreCase(closeStgId.toString()) && statusId.equals(clsComID) ){
            	ht.put("edit",false);
            }
            else{
            	ht.put("edit",permitToEdit);
            }
            ht.put("approve",permitToApprove);
            
            // The trash override needs a bean: deleted_time set, or missing and trashed in the
            // database.
            if(newBean != null && ((newBean.has("deleted_time") && !newBean.isNull("deleted_time")) || (!newBean.has("deleted_time") && isTrashedChange(Long.valueOf(changeid))))) {
            	ht.put("edit",false);     
            	ht.put("approve",false);     
            }
            logger.log(Level.FINE, " getPermissionsforchange(): userid:{0} Final permissions set:{1}", new Object[]{userid, ht});

            return ht;
        }
        catch(Exception e){
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * Memoized per request under "isUserTaskOwnerOfTheChange_<changeId>_<userid>". True when any
     * task of the change is owned by the user.
     */
    private boolean isUserTaskOwnerInChange(String userid,String changeId) throws Exception{
       APIRequest apiRequest = APIContext.getAPIRequest();
        if(apiRequest != null && apiRequest.getTransientValue("isUserTaskOwnerOfTheChange_"+changeId+"_"+userid) != null)
        {
        	return (Boolean)apiRequest.getTransientValue("isUserTaskOwnerOfTheChange_"+changeId+"_"+userid);
        }
        logger.log(Level.FINE, "isUserTaskOwnerInChange() userid::{0} changeid::{1}", new Object[]{userid, changeId});
    	DataObject dobj = getDoForTaskOwnerInChange(Long.parseLong(changeId), Long.parseLong(userid));
    	if(apiRequest!=null)
    		 apiRequest.setTransientValue("isUserTaskOwnerOfTheChange_"+changeId+"_"+userid, !dobj.isEmpty());
    	logger.log(Level.FINE, "isUserTaskOwnerInChange() do::{0}", dobj);
    	return !dobj.isEmpty();
    }
    
    /**
     * Joins ChangeToTaskDetails to TaskDetails and filters on the task owner, and on the change
     * too when changeId is non-null. With a null changeId it finds a task owned by the user on any
     * change. A range is set on the query; callers only test whether the result is empty.
     */
    private DataObject getDoForTaskOwnerInChange(Long changeId,Long userid) throws Exception{
    	SelectQuery sql = new SelectQueryImpl(new Table("ChangeToTaskDetails"));
    	Column changeid = Column.getColumn("ChangeToTaskDetails", "CHANGEID");
    	Criteria crit0 = new Criteria(Column.getColumn("ChangeToTaskDetails", "TASKID"), Column.getColumn("TaskDetails", "TASKID"), 0);
    	Join join = new Join(new Table("ChangeToTaskDetails"), new Table("TaskDetails"), crit0, 2);
        sql.addJoin(join);
    	sql.addSelectColumn(changeid);
    	sql.addSelectColumn(Column.getColumn("ChangeToTaskDetails", "TASKID"));
    	Criteria changeCrit=null;
    	if(changeId!=null)
    	{
    		changeCrit = new Criteria(changeid, changeId, 0);
    	}
    
    	Column ownerid = Column.getColumn("TaskDetails", "OWNERID");
    	Criteria ownerCrit = new Criteria(ownerid, userid, 0);
    	if(changeCrit!=null)
    		sql.setCriteria(changeCrit.and(ownerCrit));
    	else
    		sql.setCriteria(ownerCrit);
    	sql.setRange(new Range(1, 1));
		return DataAccessUtil.getInstance().get(sql);
    }

    /**
     * Without a request it checks directly. With one, the first result is stored under the single
     * key "SiteRestriction" and reused for every later call in the request, whatever change or
     * user it is asked about.
     */
    public Boolean getSiteRestriction(String tableAlias,Long changeId,Long userID,DataObject dObj, APIRequest apiRequest) throws Exception{
        if(apiRequest == null){
            return ProblemAndChangeUtil.getInstance().checkSiteRestriction(tableAlias, changeId, userID, dObj);
        }
        if(apiRequest.getTransientValue("SiteRestriction") == null){
            apiRequest.setTransientValue("SiteRestriction", ProblemAndChangeUtil.getInstance().checkSiteRestriction(tableAlias, changeId, userID, dObj));
        }
        return (Boolean)apiRequest.getTransientValue("SiteRestriction");
    }

    /**
     * Memoized per request and per change and user. The change's site comes from the database when
     * there is no bean, or from the bean's "site" (null when it is absent or null). The answer is
     * true when any of the user's site mappings equals the change site, or when both are null.
     * Example: user sites {2, null} with a site-less change gives true; a user with no mapping
     * rows gives false.
     */
    public Boolean changeAndUserSiteCheck(Long changeId,Long userId, JSONObject newBean) throws Exception{

        APIRequest apiRequest = APIContext.getAPIRequest();
        if( apiRequest != null && apiRequest.getTransientValue("changeAndUserSiteCheck_"+changeId+"_"+userId) != null){
            return (Boolean)apiRequest.getTransientValue("changeAndUserSiteCheck_"+changeId+"_"+userId);
        }

        boolean toreturn = Boolean.FALSE;
        Long changeSiteId = null;
        
        if(newBean==null){
        	SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        	sqi.addSelectColumn(Column.getColumn("ChangeDetails","CHANGEID"));
        	sqi.addSelectColumn(Column.getColumn("ChangeDetails","SITEID"));
        	Criteria changeCrit = new Criteria(Column.getColumn("ChangeDetails","CHANGEID") , changeId , 0);
        	sqi.setCriteria(changeCrit);
        	DataObject changeDO =null;
			changeDO = DataAccessUtil.getInstance().get(sqi);
        	// Takes the first SITEID of the fetched change rows; the query filters on the one
        	// change id.
        	Iterator changeIter = changeDO.get("ChangeDetails","SITEID");
        	changeSiteId = (Long)changeIter.next();
        }
        else
        {
        	if(newBean.has("site") && !newBean.isNull("site")){
      		    changeSiteId = newBean.getJSONObject("site").getLong("id");
      	    }
        }
       
        Criteria userCrit = new Criteria(Column.getColumn("UserSiteMapping","USERID") , userId , 0);
        DataObject userSiteDO = DataAccessUtil.getInstance().get("UserSiteMapping",userCrit);
        Iterator userSiteIter = userSiteDO.get("UserSiteMapping","SITEID");
        while(userSiteIter.hasNext()){
            Long userSiteId = (Long)userSiteIter.next();
            // both sites empty counts as a match
            if((userSiteId != null && changeSiteId != null) || userSiteId != changeSiteId){
                if(userSiteId != null && changeSiteId != null && userSiteId.equals(changeSiteId)){
                    toreturn = true;
                }
            }else{
                toreturn = true;
            }
        }
        if(apiRequest != null){
            apiRequest.setTransientValue("changeAndUserSiteCheck_"+changeId+"_"+userId,toreturn);
        }
        return toreturn;
    }
    /**
     * Works like the site check, but uses the technician's queues from getQueueForTech against the
     * change's group, and also counts both being null as a match. A user in no queue gets false.
     */
    public Boolean changeAndUserGroupCheck(Long changeId,Long userId, JSONObject newBean) throws Exception{

        APIRequest apiRequest = APIContext.getAPIRequest();
        if(apiRequest != null  && apiRequest.getTransientValue("changeAndUserGroupCheck_"+changeId+"_"+userId) != null){
            return (Boolean)apiRequest.getTransientValue("changeAndUserGroupCheck_"+changeId+"_"+userId);
        }
        boolean toreturn = Boolean.FALSE;
        Long changeGroupId = null;
 
        if(newBean==null){
        	SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        	sqi.addSelectColumn(Column.getColumn("ChangeDetails","CHANGEID"));
        	sqi.addSelectColumn(Column.getColumn("ChangeDetails","GROUPID"));
        	Criteria changeCrit = new Criteria(Column.getColumn("ChangeDetails","CHANGEID") , changeId , 0);
        	sqi.setCriteria(changeCrit);
        	DataObject changeDO =null;
			changeDO = DataAccessUtil.getInstance().get(sqi);
        	Iterator changeIter = changeDO.get("ChangeDetails","GROUPID");
        	changeGroupId = (Long)changeIter.next();
        }
        else
        {
        	if(newBean.has("group") && !newBean.isNull("group")){
        		changeGroupId = newBean.getJSONObject("group").getLong("id");
      	    }
        }
        Vector vect = TechAutoAssignUtil.getInstance().getQueueForTech(userId);
        Vector assignTo = vect;
        Iterator assignIter = assignTo.iterator();
        while(assignIter.hasNext()){
            Long groupId = (Long)assignIter.next();
            // both groups empty counts as a match
            if((groupId != null && changeGroupId != null) || groupId != changeGroupId){
                if(groupId != null && changeGroupId != null && groupId.equals(changeGroupId) ){
                    toreturn = true;
                }
            }else{
                toreturn = true;
            }
        }
        if(apiRequest != null){
            apiRequest.setTransientValue("changeAndUserGroupCheck_"+changeId+"_"+userId,toreturn);
        }
        return toreturn;
    }
    /**
     * Users with at least one role and none of ViewAssociatedSiteData, ViewScopedReq and
     * ViewQueueReq pass outright. A user with no roles reaches the else branch and, holding none
     * of the scope roles, gets false. The scope roles are ORed and short-circuit: ViewQueueReq
     * passes on a group match or association, ViewAssociatedSiteData on a site match, and
     * ViewScopedReq on association.
     */
    private boolean checkSystemRoleForChange(Long changeId,Long userId, JSONObject newBean) throws Exception{
        List roleList = (ServiceDeskUtil.getInstance()).getRolesForUser(userId);
        
        if (ServiceDeskUtil.isMSPLicense()) {
			// SDAdmin is not restricted under MSP license
			if(roleList.contains ("SDAdmin") ) {
				return true;
			}
		}
    	// no scope restricting role
    	if(roleList.size() > 0 && !roleList.contains("ViewAssociatedSiteData") && !roleList.contains("ViewScopedReq") && !roleList.contains("ViewQueueReq"))
    	{
    		return true;
    	}
    	else
    	{
    		Boolean isUserPermitted=false;
    		if(roleList.contains("ViewQueueReq")) {
                isUserPermitted=isUserPermitted || changeAndUserGroupCheck(changeId, userId,newBean) || isUserAssociatedToChange(changeId, userId);
            }
    		if(roleList.contains("ViewAssociatedSiteData")) {
    			isUserPermitted=isUserPermitted || changeAndUserSiteCheck(changeId, userId,newBean);
            }
            if(roleList.contains("ViewScopedReq")) {
            	isUserPermitted=isUserPermitted || isUserAssociatedToChange(changeId, userId);
            }
            return isUserPermitted;
    	}
    }

    /**
     * A change counts as trashed when its DELETEDTIME is non-null. The answer is memoized per
     * request under "IsTrashed_<changeId>".
     */
    public boolean isTrashedChange(Long changeId) throws Exception
    {
        
    	APIRequest apiRequest = APIContext.getAPIRequest();
        if(apiRequest != null && apiRequest.getTransientValue("IsTrashed_"+changeId)!=null)
        {
            return (Boolean)apiRequest.getTransientValue("IsTrashed_"+changeId);
        }
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails","CHANGEID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails","DELETEDTIME"));
        Criteria cri = new Criteria(Column.getColumn("ChangeDetails","CHANGEID"), changeId, 0);
        sql.setCriteria(cri);
        DataObject dobj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
        Object delTime = dobj.getFirstValue("ChangeDetails","DELETEDTIME");
        if(apiRequest != null){
            apiRequest.setTransientValue("IsTrashed_"+changeId, delTime != null);
        }
        return (delTime != null);
    }
 
    public Boolean checkKeyWithUserid(String authkey, String userid,String changeid) throws Exception{
        return cmAdmin.checkKeyWithUserid(authkey, userid, changeid);
    }

    /**
     * Memoized per request under "RolesOfUserForChg_<changeid>_<userid>". The cached list object
     * is the one returned, so a caller that changes it changes the cached roles. The search takes
     * the change's role rows for the user ("and"), for any of the user's groups ("or"), and, for
     * technicians only, for the label criterion ("or"). addCRoles then appends the implied roles.
     * The list can hold duplicates, and nulls when an implied role is not defined.
     */
    public ArrayList getChangeRoleIDsOfUser(String userid, String changeid) throws Exception{
    	ArrayList roleArr = null;
        APIRequest apiRequest = APIContext.getAPIRequest();
        if(apiRequest != null)
        {
        	roleArr = (ArrayList)apiRequest.getTransientValue("RolesOfUserForChg_" + changeid + "_" + userid);
        }
        if(roleArr == null)
        {
        	roleArr = new ArrayList();
        	JSONArray fieldsReq = new JSONArray().put("role.id");
            ArrayList groupList = ServiceDeskUtil.getInstance().getGroupsForTechnician(Long.parseLong(userid));
            JSONArray childrenCriteria = new JSONArray();
            childrenCriteria.put((RuleParser.getCriteriaObject("user", userid, 0)).put("logical_operator", "and"));
            if(groupList.size() > 0) 
            {
                childrenCriteria.put((RuleParser.getCriteriaObject("group", groupList.toArray(), 0)).put("logical_operator", "or"));
            }
            if(ServiceDeskUtil.getInstance().isTechnicianCheck(Long.valueOf(userid))){
                childrenCriteria.put((RuleParser.getCriteriaObject("label_id", "-1", 0)).put("logical_operator", "or"));
            }
            JSONObject searchRule = RuleParser.getCriteriaObject("change", changeid, 0).put("children", childrenCriteria);
            JSONObject inputData = new JSONObject().put("list_info",new JSONObject().put("search_criteria", searchRule).put("fields_required", fieldsReq));
            APIRequest roleResponse = SDPAPIUtil.invokeAPICall( "change_to_change_role", null, EntityOperation.GET, inputData, null, true, null);
            JSONObject responseObject = roleResponse.er.getResultJSON(EntityOperation.GET);
            // A null result array is treated as no mapped roles rather than an error.
            JSONArray rolesResponseArray = responseObject.isNull("change_to_change_role") ? new JSONArray() : responseObject.getJSONArray("change_to_change_role");
            for(int i =0 ; i < rolesResponseArray.length();i++)
            {
            	roleArr.add(((JSONObject)rolesResponseArray.get(i)).getJSONObject("role").get("id"));
            }
            // Roles implied by the user's place on the change (manager, owner, requester, CAB)
            addCRoles(roleArr, userid, changeid);
            logger.log(Level.FINE, "getChangeRoleIDsOfUser() full roles list {0} of user {1}", new Object[]{roleArr, userid});
            if(apiRequest != null)
            {
            	apiRequest.setTransientValue("RolesOfUserForChg_" + changeid + "_" + userid, roleArr);
            }
        }
        return roleArr;
    }
    /**
     * Appends roles to roleArr in place. The ChangeManager, ChangeOwner and ChangeRequester roles
     * are added when the user is that person on the change, whose data comes from the request's
     * parent change JSON or else from a ChangeDetails query. CAB is added when checkUserAsCAB
     * finds the user, and again when the user is a backup approver, so it can appear twice.
     * Example: user "7" as both manager and owner adds both role ids.
     */
    public void addCRoles(ArrayList roleArr, String userid, String changeid) throws Exception
    {
    	logger.log(Level.FINE, "addCRoles() The roles {0} currently for the user: {1}", new Object[]{roleArr, userid});
        APIRequest apiRequest = APIContext.getAPIRequest();
        JSONObject changeJSON = null;
        DataObject dobj = null;
        if(apiRequest != null && changeODAPIUtil.getParentChangeJSON(apiRequest, null, Boolean.FALSE) != null)
        {
        	changeJSON = changeODAPIUtil.getParentChangeJSON(apiRequest, null, Boolean.FALSE);
        }
        else
        {
        	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
            sql.addSelectColumn(Column.getColumn("ChangeDetails","CHANGEID"));
            sql.addSelectColumn(Column.getColumn("ChangeDetails","CHANGEMANAGERID"));
            sql.addSelectColumn(Column.getColumn("ChangeDetails","TECHNICIANID"));
            sql.addSelectColumn(Column.getColumn("ChangeDetails","INITIATORID"));
            Criteria cri = new Criteria(Column.getColumn("ChangeDetails","CHANGEID"), changeid, 0);
            sql.setCriteria(cri);
            dobj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
        }

        Long cmRlId = null, coRlId = null, crRlId = null, cabRlId = null;
        // Role ids are resolved by internal name. If a name is not defined, its id stays null and
        // a null may be added below.
        ReadOnlyMap<Long, String> idVsName = ChangeAdminUtil.getInstance().getRoleIdVsInternalName();
        Iterator<Long> ir = idVsName.keySet().iterator();
        while(ir.hasNext()) {
            Long id = ir.next();
            String name = idVsName.get(id);
            if(name.equals("ChangeManager"))
            {
                cmRlId = id;
            }
            if(name.equals("ChangeOwner"))
            {
                coRlId = id;
            }
            if(name.equals("ChangeRequester"))
            {
                crRlId = id;
            }
            if(name.equals("CAB"))
            {
                cabRlId = id;
            }
        }
        Long cmId = null,coId = null,crId = null;
        if(changeJSON != null)
        {
        	 cmId = (changeJSON.isNull("change_manager")) ? null : Long.valueOf(changeJSON.getJSONObject("change_manager").getLong("id"));
             coId = (changeJSON.isNull("change_owner")) ? null : Long.valueOf(changeJSON.getJSONObject("change_owner").getLong("id"));
             crId = (changeJSON.isNull("change_requester")) ? null : Long.valueOf(changeJSON.getJSONObject("change_requester").getLong("id"));
        }
        else
		{
        	Row cdRow = dobj.getRow("ChangeDetails");
        	cmId = (Long) cdRow.get("CHANGEMANAGERID");
        	coId = (Long) cdRow.get("TECHNICIANID");
        	crId = (Long) cdRow.get("INITIATORID");
		}
        // The ids are compared as strings, so userid must be the plain decimal form of the user
        // id.
        if((cmId != null) && userid.equals(cmId.toString())) {
            roleArr.add(cmRlId);
        }
        if((coId != null) && userid.equals(coId.toString())) {
            roleArr.add(coRlId);
        }
        if((crId != null) && userid.equals(crId.toString())) {
            roleArr.add(crRlId);
        }
        dobj = checkUserAsCAB(userid, changeid);
        if(!dobj.isEmpty()){
            roleArr.add(cabRlId);
        }
        // Role for user as backup approver.
        DataObject dobj1 = changeODAPIUtil.getChangeApprovalsDOForBackupApprover(Long.valueOf(userid), Long.valueOf(changeid));
       
        if(!dobj1.isEmpty()){
            roleArr.add(cabRlId);
        }

        logger.log(Level.FINE, "addCRoles() The roles {0} added for the user: {1}", new Object[]{roleArr, userid});
    }
    /**
     * ORs all three rights across the user's roles for one stage in a single pass. Once a right is
     * true, later roles cannot clear it. Example: role 3 gives view only and role 8 gives edit
     * only, so the result is view and edit true and approve false.
     */
    private Hashtable checkChangePermissions(ArrayList roleArr,String stageid) throws Exception{
        Boolean view = false, edit = false, approve = false;
        Hashtable ht = new Hashtable();
        JSONObject roleModel = getRoleVsStagePermissionModel(stageid);
        logger.log(Level.FINE, " checkChangePermissions(): roleModel {0}", roleModel);
        JSONObject model;
        String roleid;
        for(int i=0;i<roleArr.size();i++) {
            roleid = roleArr.get(i).toString();
            if(roleModel.has(roleid)) {
                model = (JSONObject)roleModel.get(roleid);
                if(!view) {
                    view = (Boolean)model.get("viewPermission");
                }
                if(!edit) {
                    edit = (Boolean)model.get("editPermission");
                }
                if(!approve) {
                    approve = (Boolean)model.get("approvePermission");
                }
            }
        }
        ht.put("view",view);
        ht.put("edit",edit);
        ht.put("approve",approve);
        logger.log(Level.FINE, " checkChangePermissions(): permissions set:{0}", ht);
        return ht;
    }
    public HashMap<String,String> composeGeneralNotificationMail(String module,String notifType,Long chgIdNotif, Long userID,String subject,String content) throws Exception{
        return this.pcUtil.composeNotificationMail(module, notifType, chgIdNotif, userID, subject, content);
    }
    /**
     * An empty map, not an exception, when the change module is disabled.
     */
    public HashMap getChangeCountForTech(Long techId,long startTime,long endTime) throws Exception
    {
       if(serviceDeskUtil.isModuleEnabled("ChangeModule"))
       {
    	  return this.cmUtil.getChangeCountForTech(techId, startTime, endTime);
       }
       return new HashMap();
    }
    /**
     * With no manager and no owner on the change, SDChangeManager holders may close it directly.
     * Otherwise the user must be the manager or the owner and also hold approve on the Close
     * stage. The details are loaded from the thread local when no DataObject is given.
     */
    public boolean toAllowDirectClose (Long userId,Long changeId,DataObject dObj) throws Exception
    {
    	
        if(dObj==null)
            dObj = cmUtil.getChangeDetailsFromThreadLocal(changeId);
        Long cmId = null,techId = null;
    	Row data = dObj.getRow("ChangeDetails");
        cmId = (Long) data.get("CHANGEMANAGERID");
        techId = (Long) data.get("TECHNICIANID");
    	logger.log(Level.FINE, "toAllowGlobalEdit() userId:{0} cmId:{1} techId:{2}", new Object[]{userId, cmId, techId});
    	if(cmId==null && techId==null && (serviceDeskUtil.isUserContainsRole("SDChangeManager", userId)))
    	{
    		return true;
    	}
        else if((userId != null) && (userId.equals(cmId)  || userId.equals(techId)) && this.isUserHasSpecificPermission(null, changeId.toString(),cmAdmin.getStageId("Close").toString(), userId.toString(),"approve",dObj))
    	{
        	return true;
    	}
       
        return false;
	}
    /**
     * Only SDAdmin holders may create templates; others get "AuthError".
     */
    public Long addChangeTemplate (String templateName, String comment, Boolean isEmergency, Boolean isDefault, Boolean isRetrospective, Long createdByID, ArrayList fieldList, String wfid,String[] imageList,String filePath) throws Exception
    {
    	if (!(serviceDeskUtil.isUserContainsRole("SDAdmin")))
    	{
    		logger.log(Level.FINE, "Save Change Template Details: User does not have sufficient permission");
    		throw new Exception("AuthError");
    	}
    	return cmTpltUtil.addChangeTemplate(templateName, comment, isEmergency, isDefault, isRetrospective, createdByID, fieldList, wfid, imageList,filePath);
    }
    /**
     * SDAdmin only. The manager, owner, requester, site and group values are copied as strings
     * into changeDetails; a null value still puts its key, with null. verifyCMCOCR gets no
     * template id, so the mandatory-role check is skipped and only the user validity checks run.
     * Any invalid assignment throws error 50008 with the role-to-user map in the result object.
     */
    public Boolean updateChangeTemplate ( String templateID, String templateName, String comment, Boolean isEmergency, Boolean isDefault, Boolean isRetrospective, ArrayList fieldList, Boolean forRequester,Boolean isDeleted,String wfid) throws Exception
    {
    	if (!(serviceDeskUtil.isUserContainsRole("SDAdmin")))
    	{
    		logger.log(Level.FINE, "Save Change Template Details: User does not have sufficient permission");
    		throw new Exception("AuthError");
    	}
        Hashtable allUsers = ServiceDeskUtil.getInstance().getAllUser();
        String changeManagerId = null;
        String changeOwnerId = null;
        String changeRequesterId = null;
        String siteId = null;
        String groupId = null;
        HashMap<String,String> changeDetails = new HashMap<String,String>();    
        FieldDetail field = null;
        for(int index = 0 ; index < fieldList.size(); index++){
            field = (FieldDetail)fieldList.get(index);
            if("CHANGEMANAGERID".equals(field.getName())){
                if(field.getValue() != null)
                    changeManagerId = field.getValue().toString();
                changeDetails.put("CHANGEMANAGERID", changeManagerId);
            }else if("TECHNICIANID".equals(field.getName())){
                if(field.getValue() != null)
                    changeOwnerId = field.getValue().toString();
                changeDetails.put("TECHNICIANID", changeOwnerId);
            }else if("INITIATORID".equals(field.getName())){
                if(field.getValue() != null)
                    changeRequesterId = field.getValue().toString();
                changeDetails.put("INITIATORID", changeRequesterId);
            }else if("SITEID".equals(field.getName())){
                if(field.getValue() != null)
                    siteId = field.getValue().toString();
                changeDetails.put("SITEID", siteId);
            }else if("GROUPID".equals(field.getName())){
                if(field.getValue()!=null)
                    groupId = field.getValue().toString();
                changeDetails.put("GROUPID", groupId);
            }
        }
        HashMap check = this.verifyCMCOCR(changeDetails, null);
        if (check!=null){
            logger.log(Level.SEVERE, "The following role(s) could not be assigned to the user(s): {0}", check);
            ServiceDeskException sde = new ServiceDeskException("The following role(s) could not be assigned to the user(s): "+check);
            ResultObject resultObj = new ResultObject();
            resultObj.setAttribute("roleVsUsers", check.toString());
            sde.setResultObj(resultObj);
            sde.setErrorCode(50008);
            throw sde;
        }
        return cmTpltUtil.updateChangeTemplate(templateID,  templateName,  comment,  isEmergency,  isDefault,  isRetrospective,  fieldList,  forRequester,  isDeleted, wfid);
    }
    /**
     * SDAdmin only. Checks each role present in both roles_old and roles. Invalid users or groups
     * set check to false and are recorded against the role name. If check is false at the end, it
     * throws error 50008 with the role-to-names map in the result object and leaves the stored
     * roles unchanged. The first SITEID field supplies the site; the first non-null GROUPID field
     * supplies the group, and the group stays 0 when there is none.
     */
    public void updateTemplateRoles(final Long tempId,final JSONObject roles,final JSONObject roles_old) throws Exception {
    	if (!(serviceDeskUtil.isUserContainsRole("SDAdmin")))
    	{
    		logger.log(Level.FINE, "Save Change Template Roles: User does not have sufficient permission");
    		throw new Exception("AuthError");
    	}
        boolean check = true;
        String user = "";
        String role = "";
        Long siteId=0L;
        Long groupId=0L;
        ArrayList fields = cmTpltUtil.getTemplateFieldDetails(tempId,null,serviceDeskUtil.getUserId(),null);
        for(int fieldsIndex=0;fieldsIndex<fields.size();fieldsIndex++)
        {
            FieldDetail currentField=(FieldDetail)fields.get(fieldsIndex);
            if(currentField.getName().equals("SITEID"))
            {
                // The SITEID field's value must be non-null and numeric here, otherwise toString
                // or parseLong throws.
                siteId=Long.parseLong(currentField.getValue().toString());
                break;
            }
        }
	        // The template's account list is fetched only under isMSPLicense and stays null
	        // otherwise.
	        ArrayList<Long> chgTempAccounts=null;
	        if(ServiceDeskUtil.isMSPLicense()){
	        	chgTempAccounts=MSPFactory.getMSPDeskUtil().getAccountsForTemplate(tempId,"CHANGE");
	        }
	        
	            for(int fieldsIndex=0;fieldsIndex<fields.size();fieldsIndex++)
	            {
	                FieldDetail currentField=(FieldDetail)fields.get(fieldsIndex);
	                if(currentField.getName().equals("GROUPID"))
	                {
	                	if(currentField.getValue()!=null){
	                		groupId=Long.parseLong(currentField.getValue().toString());
		                    break;
	                	} 
	                }
	            }
        Iterator roleIterator = roles_old.keys();
        Hashtable allUsers = serviceDeskUtil.getAllUser();
        HashMap<String, ArrayList<String>> roleVsUsers = new HashMap<String,ArrayList<String>>();
        role="";
        while(roleIterator.hasNext()){
            String roleId = (String)roleIterator.next();

            JSONObject roleJson = roles_old.optJSONObject(roleId);
            Boolean isSharedRole = "SDSharedRole".equalsIgnoreCase(cmAdmin.getRoleInternalName(new Long(roleId)));
            if(roleJson!=null ){
                JSONObject updatedRoleJson = roles.optJSONObject(roleId);
                if(updatedRoleJson!=null){
                    JSONArray users = updatedRoleJson.getJSONArray("users");
                    
                    // A role with no users is checked on its groups only when it is a
                    // support-group role; either way the loop moves on to the next role without
                    // the user checks.
                    if(users==null || users.length()==0){
            			if(roleJson.getBoolean("isSupportGroup")){
            				ArrayList<String> groupList = new ArrayList<String>();
            				JSONArray groups = updatedRoleJson.getJSONArray("groups");
                 			for(int index=0; index<groups.length(); index++){
                       			if(!groups.get(index).equals(JSONObject.NULL)){
                              	    Long id = (groups.getJSONObject(index)).getLong("id");
                              	    JSONObject grp =new JSONObject().put("id", id);
               				        Long groupCheck = QueueUtil.getInstance().validateAndGetGroupIdForAPI(grp,siteId,null);
                				    if(groupCheck ==null){
                        				check = false;
                        				groupList.add(QueueUtil.getInstance().getQueueName(id));
               				        }
                       			}
                 			}
                 			if (groupList.size()>0){
                     			roleVsUsers.put(role=roleJson.getString("name"), groupList);
                 			}
            			}
                    	continue;
                   }
                   ArrayList<String> userList = new ArrayList<String>();
                   if(roleJson.getBoolean("techonly")){
                        for(int index=0; index<users.length(); index++){
                            if(!users.get(index).equals(JSONObject.NULL)){
                                Long userId = users.getLong(index);
                                // The all-technicians marker is refused on technician-only roles
                                // unless the role is SDSharedRole.
                                if(UserAdminUtil.ALL_TECH_ID.equals(userId) && isSharedRole==false){
                                    check = false;
                                    userList.add("sdp.request.share.alltechs");
                                }
                                else if(!UserAdminUtil.ALL_TECH_ID.equals(userId)){
                                	if(isSharedRole){
                                		check = HdUserAdminUtil.getInstance().isTechnician(userId);
                                		if(!check)
                                			userList.add(serviceDeskUtil.getUserName(userId));
                                	}else{
                                		Long techCheck = null;
                                		// Under isMSPLicense with no site, a technician passes if
                                		// the template has no account list, or if the user is
                                		// among those accounts' technicians. Otherwise the
                                		// technician is validated against the site.
                                		if(ServiceDeskUtil.isMSPLicense() && ((siteId==null) || ((siteId!=null) && siteId.equals(0l)))){
	                                		if(chgTempAccounts!=null){
	                                			Long[] accArr=new Long[chgTempAccounts.size()];
	                                			chgTempAccounts.toArray(accArr);
	                                			if(MSPFactory.getAccountUtil().getAccountTechIds(accArr, ServiceDeskUtil.getInstance().getUserId()).contains(userId)){
	                                				techCheck=userId;
	                                			}
	                                		}else{
	                                			techCheck=userId;
	                                		}
                                		}else{
                                			techCheck = HdUserAdminUtil.getInstance().validateAndGetTechIdForAPI(new JSONObject().put("id", userId), siteId,null,null);
                                		}
			                            if(techCheck ==null){
			                                check = false;
			                                userList.add(serviceDeskUtil.getUserName(userId));
			                            }
                                	}
                               }
                            }
                        }
                   }else if(roleJson.getBoolean("isCoTech")){
                        for(int index=0; index<users.length(); index++){
                            if(!users.get(index).equals(JSONObject.NULL)){
                                Long userId = users.getLong(index);
                                Long techCheck;
                                // A group id of 0 means the template has no group, so
                                // co-technicians are validated against the site alone.
                                if(groupId==0l){
                                    techCheck =HdUserAdminUtil.getInstance().validateAndGetTechIdForAPI(new JSONObject().put("id", userId), siteId,null,null);
                                }else{
                                    techCheck = HdUserAdminUtil.getInstance().validateAndGetTechIdForAPI(new JSONObject().put("id", userId), siteId,groupId,null);
                                }
                                if(techCheck ==null){
                                check = false;
                                userList.add(serviceDeskUtil.getUserName(userId));
                            }
                            }
                            
                          
                        }
                   }else{
                        for(int index=0; index<users.length(); index++){
                            if(!users.get(index).equals(JSONObject.NULL)){
                                Long userId = users.getLong(index);
                                // Other roles only require the user to exist in getAllUser.
                                if(!allUsers.containsKey(userId)){
                                    check = false;
                                    userList.add(serviceDeskUtil.getUserName(userId));
                                }
                            }
                        }
                   }
                  
                   if (userList.size()>0){
                       roleVsUsers.put(role=roleJson.getString("name"), userList);
                   }
                }
            }
        }
        if(!check){
            logger.log(Level.SEVERE, "The following role(s) could not be assigned to the user(s)/group(s): {0}", roleVsUsers);
            ServiceDeskException sde = new ServiceDeskException("The following role(s) could not be assigned to the user(s)/group(s) "+roleVsUsers);
            ResultObject resultObj = new ResultObject();
            resultObj.setAttribute("roleVsUsers", roleVsUsers.toString());
            sde.setResultObj(resultObj);
            sde.setErrorCode(50008);
            throw sde;
        }
        cmTpltUtil.updateTemplateRoles(tempId,roles,roles_old);
    }

    public JSONObject getChangeTemplateRolesJSON(final Long tempId) throws Exception{
        return this.cmTpltUtil.getChangeTemplateRolesJSON(tempId);
    }

    /**
     * Reads TEMPLATEID from the change details in the thread local.
     */
    public Long getTemplateIdForGivenChange(final Long changeId) throws Exception{
        return (Long)ChangeManagementUtil.getInstance().getChangeDetailsFromThreadLocal(changeId).getRow("ChangeDetails").get("TEMPLATEID");

    }
    public boolean isSuperUser(String userId, String changeId) throws Exception{
    	EntityBeanObject changeBean= null;
    	return this.isSuperUser(userId, changeId,changeBean);
    }
    /**
     * SDChangeManager holders always qualify. Others qualify when changeId is non-null and they
     * hold the ChangeOwner or ChangeManager role on that change.
     */
    public boolean isSuperUser(String userId, String changeId, EntityBeanObject changeBean) throws Exception
    {
        Boolean SDCMPerm= ServiceDeskUtil.getInstance().isUserContainsRole("SDChangeManager", Long.valueOf(Long.parseLong(userId)));
        if(SDCMPerm || (changeId != null && isCMCO ( userId, changeId)))
            return true;
        else
            return false;
    }

    /**
     * Uses getChangeRoleIDsOfUser, so both explicitly mapped roles and roles implied by being the
     * change's manager or owner count.
     */
    public boolean isCMCO ( String userId, String changeId ) throws Exception{
        Long chgOwnerId = null;
        Long chgMgrId = null;
        chgOwnerId = this.cmAdmin.getRoleID("ChangeOwner");
        chgMgrId = this.cmAdmin.getRoleID("ChangeManager");
        ArrayList roleID = getChangeRoleIDsOfUser(userId,changeId);
        if(roleID.contains(chgOwnerId) || (roleID.contains(chgMgrId))) {
            return true;
        }else{
            return false;
        }
    }
    /**
     * An attachment not tied to a change is viewable by SDAdmin or SDChangeManager holders, or by
     * users associated with any change (0L asks "any change"). Otherwise the answer is the MAIN
     * view right at the change's stage, and any error in computing it yields false.
     */
    public Boolean isChangeAttachmentViewable(Long userID, String nonLoginKey,String attachID) throws Exception{
        HashMap changeInfo = CMQueryUtil.getInstance().getChangeInfoForAttachment(attachID);
        Hashtable<String,Boolean> subPermVals = new Hashtable();
        if(changeInfo.isEmpty()){
            if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin",userID) || ServiceDeskUtil.getInstance().isUserContainsRole("SDChangeManager",userID) || isUserAssociatedToChange(0L,userID)) {
            	return true;
            }
            logger.log(Level.INFO,"Unauthorised access to the attachment");
            return false;
        }
        try {
            subPermVals = (this.getUIPermissionsForChange(null, nonLoginKey, (String)changeInfo.get("CHANGEID"), (Long)changeInfo.get("STAGEID"), userID).get("MAIN"));
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
        return subPermVals.get("view");
    }

    /**
     * Adds the user ids to the current helpdesk's set inside the cached "changeRoleModifiedUsers"
     * map. The read-modify-write runs while holding the lock of the interned string literal, which
     * isUserAssociatedToAnyChange also takes. An empty set changes nothing.
     */
    public void UpdateChangeRoleModifiedUsersInCache(Set<Long> users) throws Exception {
    	if(users.size() > 0) {
	    	synchronized("changeRoleModifiedUsers")
	    	{
	    		HashMap changeRoleModifiedUsers = (HashMap) CacheUtil.getFromCache("changeRoleModifiedUsers","role",null,false);
	    		if(changeRoleModifiedUsers == null)
	    		{
	    			changeRoleModifiedUsers = new HashMap();
	    		}
	    		if(!changeRoleModifiedUsers.containsKey(MDHThreadLocal.getHelpdesk()))
	    		{
	    			changeRoleModifiedUsers.put(MDHThreadLocal.getHelpdesk(), new HashSet());
	    		}
	    		HashSet changeRoleModifiedUsers_portal = (HashSet)changeRoleModifiedUsers.get(MDHThreadLocal.getHelpdesk());
	    		changeRoleModifiedUsers_portal.addAll(users);
	    		CacheUtil.addToCache("changeRoleModifiedUsers", "role", changeRoleModifiedUsers,null);
	    	}
    	}
    }

    /**
     * The answer is cached in the HTTP session per helpdesk. It is recomputed when nothing is
     * cached, or when the user is in the modified-users set, and the user is then removed from
     * that set. The search stops at the first hit, in this order: manager, owner or requester of
     * any change; a role mapping by user, group or, for technicians, the all-technician label; an
     * approver on a non-deleted approval; a task owner.
     */
    private Boolean isUserAssociatedToAnyChange () throws Exception {

        HttpServletRequest request = SecurityUtil.getCurrentRequest();
        HttpSession session = request.getSession();
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        HashMap changeRoleModifiedUsers = null;
        Boolean isUserAssociatedToChange = null;
        synchronized("changeRoleModifiedUsers")
    	{
    		changeRoleModifiedUsers = (HashMap) CacheUtil.getFromCache("changeRoleModifiedUsers","role",null,false);
    		HashSet changeRoleModifiedUser_portal = null;
    		if(changeRoleModifiedUsers!=null && changeRoleModifiedUsers.containsKey(MDHThreadLocal.getHelpdesk()))
    		{
    			changeRoleModifiedUser_portal = (HashSet)changeRoleModifiedUsers.get(MDHThreadLocal.getHelpdesk());
    		}
    		isUserAssociatedToChange = (Boolean)session.getAttribute("isUserAssociatedToChange_"+MDHThreadLocal.getHelpdesk());
    		if(isUserAssociatedToChange == null || (changeRoleModifiedUser_portal!=null && changeRoleModifiedUser_portal.contains(userId)))
    		{
                if(changeRoleModifiedUser_portal!=null && changeRoleModifiedUser_portal.contains(userId))
                {
                    changeRoleModifiedUser_portal.remove(userId);
                    CacheUtil.addToCache("changeRoleModifiedUsers", "role", changeRoleModifiedUsers, null);
                }
    		}
    		else
    		{
    			 logger.log(Level.FINE, "Change permission is retrieved from the session for user: {0}", userId);
    			return isUserAssociatedToChange;
    		}
    	}
        
        
        isUserAssociatedToChange = Boolean.FALSE;
        SelectQueryImpl changeSQL = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        changeSQL.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
        Criteria roleCrit1 = new Criteria(Column.getColumn("ChangeDetails", "TECHNICIANID"), userId, 0);
        Criteria roleCrit2 = new Criteria(Column.getColumn("ChangeDetails", "CHANGEMANAGERID"), userId, 0);
        Criteria roleCrit3 = new Criteria(Column.getColumn("ChangeDetails", "INITIATORID"), userId, 0);
        Criteria changeSQLCrit = roleCrit1.or(roleCrit2).or(roleCrit3);
        changeSQL.setCriteria(changeSQLCrit);
        changeSQL.setRange(new Range(0,1));
        DataObject changeDO = DataAccessUtil.getInstance().get(changeSQL);
        if (!changeDO.isEmpty() && changeDO !=null){
            isUserAssociatedToChange = Boolean.TRUE;
        }
        if (!isUserAssociatedToChange){
            SelectQueryImpl changeRoleSQL = new SelectQueryImpl(Table.getTable("ChangeRoleUserMapping"));
            changeRoleSQL.addSelectColumn(Column.getColumn("ChangeRoleUserMapping", "CHANGEID"));
            changeRoleSQL.addSelectColumn(Column.getColumn("ChangeRoleUserMapping", "ID"));
            Criteria userIDCrit = new Criteria(Column.getColumn("ChangeRoleUserMapping", "USERID"), userId, 0);
            // Groups come from the technician's group list, or from the queue criteria under
            // isMSPLicense.
            if (!ServiceDeskUtil.isMSPLicense()){
	            ArrayList groupArr = null;
	            groupArr = this.serviceDeskUtil.getGroupsForTechnician(userId);
	            if(!groupArr.isEmpty()){
	                userIDCrit = userIDCrit.or(new Criteria(Column.getColumn("ChangeRoleUserMapping", "GROUPID"), groupArr.toArray(), 8));
	            }
            }else{
            	 Criteria groupCri = HdSelectQueryUtil.getInstance().getQueueCriteria(userId,"ChangeRoleUserMapping", "GROUPID");
            	 userIDCrit=userIDCrit.or(groupCri);
            }
            if ("Technician".equalsIgnoreCase(serviceDeskUtil.getUserType())){
                userIDCrit = userIDCrit.or(new Criteria(Column.getColumn("ChangeRoleUserMapping", "LABELID"), UserAdminUtil.ALL_TECH_ID, 0));
            }
            changeRoleSQL.setCriteria(userIDCrit);
            changeRoleSQL.setRange(new Range(0,1));
            DataObject changeRoleDO = DataAccessUtil.getInstance().get(changeRoleSQL);
            if (!changeRoleDO.isEmpty() && changeRoleDO !=null){
                isUserAssociatedToChange = Boolean.TRUE;
            }
        }
        if (!isUserAssociatedToChange){
            SelectQuery approvalSql = new SelectQueryImpl(Table.getTable("Change_ApprovalLevel"));
            Column col0 = Column.getColumn("Change_ApprovalLevel", "LevelID");
            Column col1 = Column.getColumn("ApprovalDetails", "approval_level_id");
            Criteria crit0 = new Criteria(col0, col1, 0);
            Column col2 = Column.getColumn("ApprovalDetails", "ISDELETED");
            Criteria crit1 = new Criteria(col2, false, 0);
            Column col4 = Column.getColumn("ApprovalDetails", "APPROVERID");
            Criteria crit2 = new Criteria(col4, userId, 0);
            Join join0 = new Join(Table.getTable("Change_ApprovalLevel"), Table.getTable("ApprovalDetails"), crit0.and(crit1).and(crit2), 2);
            approvalSql.addJoin(join0);
            approvalSql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "EntityID"));
            approvalSql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "ID"));
            approvalSql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
            approvalSql.setRange(new Range(0,1));
            DataObject approvalDO = DataAccessUtil.getInstance().get(approvalSql);
            if (!approvalDO.isEmpty() && approvalDO !=null){
                isUserAssociatedToChange = Boolean.TRUE;
            }
        }
        if (!isUserAssociatedToChange){
        	DataObject dobj = getDoForTaskOwnerInChange(null, userId);
        	if(!dobj.isEmpty()){
                isUserAssociatedToChange = Boolean.TRUE;
           }
        }
        session.setAttribute("isUserAssociatedToChange_"+MDHThreadLocal.getHelpdesk(), isUserAssociatedToChange);
        logger.log(Level.INFO, "Change permissions is being set in the session for user: {0}",userId);
        return isUserAssociatedToChange;
    }
    /**
     * A key that is present, not empty and not the text "null" must match the user and change, or
     * "Access Denied" is thrown. Then the user passes if associated with the change or if a backup
     * approver on it.
     */
    public Boolean isUserAssociatedToChange(Long changeID, Long userID,String key) throws Exception {
    		if ( key != null && !"".equalsIgnoreCase(key) && !"null".equalsIgnoreCase(key) ) {
            	boolean toAllow = checkKeyWithUserid(key, userID.toString(), changeID.toString());
            	if(!toAllow) {
 					throw new Exception("Access Denied");
 				}
        	}
  	   	return isUserAssociatedToChange(changeID, userID) || !(changeODAPIUtil.getChangeApprovalsDOForBackupApprover(userID, changeID).isEmpty());
    }
    /**
     * Memoized per request under "IsUserAssociatedToChange_<changeID>_<userID>". A null or 0
     * change id sends an empty list, which asks about any change and is answered under key 0.
     * Example: 0L gives an empty list, the map holds 0 → result, and get(0L) returns it.
     */
    public Boolean isUserAssociatedToChange(Long changeID, Long userID) throws Exception{
    	
        APIRequest apiRequest = APIContext.getAPIRequest();
        if(apiRequest != null && apiRequest.getTransientValue("IsUserAssociatedToChange_" + changeID + "_" +userID) != null){
            return (Boolean)apiRequest.getTransientValue("IsUserAssociatedToChange_" + changeID + "_" +userID) ;
        }
        ArrayList applyCriteriaFor = new ArrayList();
        if(changeID != null && changeID != 0l){
            applyCriteriaFor.add(changeID);
        }
        HashMap<Long,Boolean> changePermObject = isUserAssociatedToChange(applyCriteriaFor,userID);
        Boolean toReturn = Boolean.FALSE;
        if(changeID == null){
            toReturn = changePermObject.get(0L);
        }else if (changeID != null){
            toReturn = changePermObject.get(changeID);
        }
        if(apiRequest != null){
            apiRequest.setTransientValue("IsUserAssociatedToChange_" + changeID + "_" +userID,toReturn );
        }
        return toReturn;
    }

    /**
     * Requesters are limited to the changes associated with them, except under isMSPLicense with a
     * logged-in user who holds SDAccountManager. Everyone else is limited by the site and group
     * restriction criteria. The id list is ANDed in when non-empty; the list itself must be
     * non-null. With an empty list it returns {0: any match}; otherwise every id maps to whether
     * it survived the criteria. The range is sized to the list, or 1 when it is empty.
     */
    public HashMap isUserAssociatedToChange(ArrayList changeIDList,Long userID) throws Exception {
        DataObject changeObject =null;
        HashMap<Long,Boolean> changePermMap = new HashMap<Long,Boolean>();
        try
        {
        	String userType = userID!=null? serviceDeskUtil.getUserType(userID) : serviceDeskUtil.getUserType();
            Criteria changeCrit=null;
            if(("Requester").equalsIgnoreCase(userType) && !(ServiceDeskUtil.isMSPLicense()
            		&& ServiceDeskUtil.getInstance().getUserId()!=null && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager", userID))){
                changeCrit = CMQueryUtil.getInstance().getCritieriaForChangeIdsAssociatedWithUser(null,  null,userID);
            }else{
        	    if(userID!=null) {
                    changeCrit = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2", null, Boolean.TRUE, userID);
                }else {
                    changeCrit = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2");
                }
            }
            if(changeIDList!=null && !changeIDList.isEmpty()){
                if(changeCrit!=null){
                    changeCrit = changeCrit.and(new Criteria(Column.getColumn("ChangeDetails","CHANGEID"),changeIDList.toArray(),8));
                }else {
            		changeCrit = new Criteria(Column.getColumn("ChangeDetails","CHANGEID"),changeIDList.toArray(),8);
            	}
            }
            SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("ChangeDetails"));
            sqi.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
            int rangeSize = changeIDList.size() != 0 ? changeIDList.size() : 1;
            Range range = new Range(0, rangeSize);
            sqi.setRange(range);
            sqi.setCriteria(changeCrit);
            changeObject = DataAccessUtil.getInstance().get(sqi);
            if (changeIDList.isEmpty()) {
                if (!changeObject.isEmpty()) {
                    changePermMap.put(0L, true);
                    return changePermMap;
                }
                else {
                    changePermMap.put(0L, false);
                    return changePermMap;
                }
            }
            if (!changeIDList.isEmpty()) {
                Iterator changeIDItr = changeIDList.iterator();
                while (changeIDItr.hasNext()) {
                    Long chgID = (Long)changeIDItr.next();
                    Row changeRow = changeObject.getRow("ChangeDetails", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), chgID, 0));
                    if (changeRow != null) {
                        changePermMap.put(chgID, true);
                    }
                    else {
                        changePermMap.put(chgID, false);
                    }
                }
            }
            return changePermMap;
        }
        catch (final Exception e) {
            AccessTheChange.logger.log(Level.SEVERE, "Exception occurred while getting change details: {0}", e.getMessage());
            throw e;
        }
    }

    /**
     * Uses the MAIN rights at the Submission stage and answers only "view" and "edit", ignoring
     * case. Other operations, missing ids or a blank or "null" operation return false.
     * String.valueOf turns a null key into the text "null", which getPermissionsForChange treats
     * as no key.
     */
    public boolean hasNotificationAuthorization (String operation,Long userId,String nonLoginKey,Long changeId) throws Exception{
        if(operation != null && userId !=null && changeId !=null && (!operation.equals("") && !operation.trim().equals("null"))) {
            Hashtable perm = (AccessTheChange.getInstance().getUIPermissionsForChange(null, String.valueOf(nonLoginKey), changeId.toString(), this.getStageId("Submission"), userId).get("MAIN"));
            if(operation.equalsIgnoreCase("view")) {
                return (Boolean)perm.get("view");
            }
            else if(operation.equalsIgnoreCase("edit")) {
                return (Boolean)perm.get("edit");
            }
        }
        return false;
    }
    public int getMaxCIforChange() {
        return WorkOrderToCIUtil.getInstance().getMaxNumberOfCIsPerRequest();
    }
    
    /**
     * The session-cached association scan runs only when the user lacks ViewChanges.
     */
    public boolean toAccessChangeModule() throws Exception{

    	if(!isCommonOperationsAllowed() && !isUserAssociatedToAnyChange()){
    		return false;
    	}
    	return true;
    	
    }

    /**
     * Any exception while reading roles is logged and counted as not allowed.
     */
    public boolean isCommonOperationsAllowed () throws Exception{

        boolean sysRole = false;
        try{
            	sysRole = serviceDeskUtil.isUserContainsRole("ViewChanges");
       	}
         catch (Exception e)
         {
            AccessTheChange.logger.log(Level.SEVERE,"Exception while processing credential object");
         }

       return sysRole;

    }


    /**
     * An exception in the association check is printed and counted as no permission, so every
     * failure ends in "Access Denied".
     */
    public Long sendNotification(Long changeId, String toAddress, String subject, String desc,Long userID,String nKey,String ccAddress,String notType,String module) throws Exception{
    	Boolean viewPerm = false;
    	try {
    		viewPerm = isUserAssociatedToChange(changeId, userID, nKey);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	if(!viewPerm) {
    		throw new Exception("Access Denied");
    	}
        return ProblemAndChangeUtil.getInstance().sendNotification(new Long(changeId.longValue()), toAddress, subject, desc,userID,ccAddress,notType,"Change",true);
    }
    /**
     * Only users associated with the change may list its notifications.
     */
    public List getNotificationDetails (Long changeId,Long userID) throws Exception{
        if(!isUserAssociatedToChange(changeId, userID)) {
            throw new Exception("Access Denied");
        }
        return ProblemAndChangeUtil.getInstance().getNotificationDetails(changeId,"Change",userID);
    }
    public List getNotesFor ( Long changeID,Long userID) throws Exception{
        if(!isUserAssociatedToChange(changeID, userID)) {
            throw new Exception("Access Denied");
        }
        return ProblemAndChangeUtil.getInstance().getNotesFor(changeID,"change");
    }
    /**
     * The logged-in user is used when there is one. Otherwise the USERID and KEY request
     * parameters are required, and a missing, empty or "null" key is refused. The association
     * check then validates the key against the user and change.
     */
    public Long addNote (Long changeID , HttpServletRequest request) throws Exception{
        String userID  = null;
        String nonLoginKey = null;
    	try {
    		userID=ServiceDeskUtil.getInstance().getUserId().toString();
    	} catch (Exception e) {
    		userID=request.getParameter("USERID");
    		nonLoginKey=request.getParameter("KEY");
    		if(userID == null || nonLoginKey == null || "".equals(nonLoginKey) || "null".equalsIgnoreCase(nonLoginKey)) {
    			throw new Exception("Access Denied");
    		}
    	}
    	if(!isUserAssociatedToChange(changeID,new Long(userID), nonLoginKey)) {
    		throw new Exception("Access Denied");
    	}
        return ProblemAndChangeUtil.getInstance().addNote(changeID, request,"change",new Long(userID));
    }
    
    /**
     * With a template id, every mandatory manager, requester or owner role must have a non-null
     * value, else error 50012. An empty string counts as filled there but as unset below. The
     * manager must hold SDChangeManager, the owner must validate as a technician for the site and
     * group, and the requester must exist among all users. The result maps each failing role's
     * display name to the user name, or is null when all pass.
     */
    public HashMap<String,String> verifyCMCOCR(HashMap changeDetails, Long templateId) throws Exception{
        if(templateId!=null){
            HashMap<Long, Boolean>cmcocrMandatory = cmTpltUtil.getCMCOCRRolesVsMandatory(templateId);
            Set <Long> keySet = cmcocrMandatory.keySet();
            Iterator<Long> iter = keySet.iterator();
            boolean isValid = true;
            while(iter.hasNext()){
                Long roleId = iter.next();
                boolean isMandatory = cmcocrMandatory.get(roleId).booleanValue();
                if(isMandatory){
                    String roleName = AccessTheChange.cmAdmin.getRoleInternalName(roleId);
                    if ((roleName.equalsIgnoreCase("ChangeManager") && changeDetails.get("CHANGEMANAGERID") == null) || (roleName.equalsIgnoreCase("ChangeRequester") && changeDetails.get("INITIATORID") == null) || (roleName.equalsIgnoreCase("ChangeOwner") && changeDetails.get("TECHNICIANID") == null)){
                        isValid = false;
                        break;
                    }
                }
            }
            if(!isValid){
                logger.log(Level.SEVERE,"Mandatory roles cannot be empty.");
                ServiceDeskException sde = new ServiceDeskException("Mandatory Roles cannot be empty. Please fill the roles an than try again.");
                sde.setErrorCode(50012);
                throw sde;
            }
        }
        Hashtable allUsers = ServiceDeskUtil.getInstance().getAllUser();
        HashMap<String,String> result = new HashMap<String, String>();
        Long changeRequester = 0l;
        Long changeOwner = 0l;
        Long changeManager = 0l;
        if(!"".equals(changeDetails.get("INITIATORID")) && changeDetails.get("INITIATORID")!=null){
            changeRequester =  new Long((String)changeDetails.get("INITIATORID"));
        }
        if(!"".equals(changeDetails.get("TECHNICIANID")) && changeDetails.get("TECHNICIANID")!=null){
            changeOwner =  new Long((String)changeDetails.get("TECHNICIANID"));
        }
        if(!"".equals(changeDetails.get("CHANGEMANAGERID")) && changeDetails.get("CHANGEMANAGERID")!=null){
            changeManager =  new Long((String)changeDetails.get("CHANGEMANAGERID"));
        }
        String user = "";
        String role = "";
        Long SiteId=null,GroupId=null;
        // "0", empty and null GROUPID or SITEID values all mean no group or site, so the owner is
        // validated without that restriction.
        if(!"0".equals(changeDetails.get("GROUPID")) && changeDetails.get("GROUPID")!=null && !"".equals(changeDetails.get("GROUPID"))){
            GroupId=new Long((String)changeDetails.get("GROUPID"));
        }
        if(!"0".equals(changeDetails.get("SITEID")) && changeDetails.get("SITEID")!=null && !"".equals(changeDetails.get("SITEID"))){
            SiteId=new Long((String)changeDetails.get("SITEID"));
        }
        boolean check =true;
        if(!changeManager.equals(0l) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDChangeManager",changeManager)){
            check = false;
            role = AccessTheChange.cmAdmin.getRoleDisplayName("ChangeManager");
            user = ServiceDeskUtil.getInstance().getUserName(changeManager);
            result.put(role, user);
        }
        if(!changeOwner.equals(0l)){
        	Long cotechCheck = HdUserAdminUtil.getInstance().validateAndGetTechIdForAPI(new JSONObject().put("id", changeOwner), SiteId,GroupId,null);
            if( cotechCheck==null){
                check = false;
                role = AccessTheChange.cmAdmin.getRoleDisplayName("ChangeOwner");
                user = ServiceDeskUtil.getInstance().getUserName(changeOwner);
                result.put(role, user);
            }
        }
        if(!changeRequester.equals(0l) && !allUsers.containsKey(changeRequester)){
            check = false;
            role = AccessTheChange.cmAdmin.getRoleDisplayName("ChangeRequester");
            user = ServiceDeskUtil.getInstance().getUserName(changeRequester);
            result.put(role, user);
        }
        if(!check){
            return result;
        }
        return null;
    }

    public ArrayList getAssetsForChange(Long changeId) throws Exception {
    	return changeODAPIUtil.getAssetsForChange(changeId);
    }
    
    public ArrayList getServicesForChange(Long changeId) throws Exception {
        return cmQUtil.getServicesForChange(changeId);
    }

    /**
     * Technicians with ViewInventoryWS qualify, and SDChangeManager holders qualify whatever their
     * user type.
     */
    public boolean isAssetConfigurableForUser() throws Exception {
        String userType = (ServiceDeskUtil.getInstance()).getUserType();
        if (("Technician".equalsIgnoreCase(userType) && (ServiceDeskUtil.getInstance()).isUserContainsRole("ViewInventoryWS"))
                || (ServiceDeskUtil.getInstance()).isUserContainsRole("SDChangeManager")) {
            return true;
        }
        return false;
    }
    
    /**
     * Answers with the MAIN view right at the given stage, so the stage-order rules of
     * getUIPermissionsForChange apply.
     */
    public boolean checkApprovalViewPermission(Long changeId, Long userId, Long stageId, String key) throws Exception{
        Hashtable permTable = getUIPermissionsForChange(null, key, changeId.toString(), stageId, userId).get("MAIN");
        return (Boolean)permTable.get("view");
    }

    /**
     * Only SDAdmin holders may change statuses; others get error code 50008.
     */
    public HashMap updateStatus(final HashMap statusMap) throws Exception {
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            AccessTheChange.logger.log(Level.INFO, "User does not have sufficient privilege.");
            final ServiceDeskException sde = new ServiceDeskException();
            sde.setErrorCode(50008);
            throw sde;
        }
        return this.cwfUtil.updateStatus(statusMap);
    }

    public HashMap getStatusDetailsAsMap(final String statusid,boolean includeRoles) throws Exception {
        return this.cwfUtil.getStatusDetailsAsMap(statusid,includeRoles);
    }

    /**
     * Only SDAdmin holders may delete statuses; others get error code 50008.
     */
    public String deleteStatus(final long statusID) throws Exception {
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            AccessTheChange.logger.log(Level.INFO, "User does not have sufficient privilege.");
            final ServiceDeskException sde = new ServiceDeskException();
            sde.setErrorCode(50008);
            throw sde;
        }
        return this.cwfUtil.deleteStatus(statusID);
    }

    /**
     * Only SDAdmin holders may add statuses; others get error code 50008.
     */
    public HashMap addStatus(final HashMap statusMap) throws Exception {
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            AccessTheChange.logger.log(Level.INFO, "User does not have sufficient privilege.");
            final ServiceDeskException sde = new ServiceDeskException();
            sde.setErrorCode(50008);
            throw sde;
        }
        return this.cwfUtil.addStatus(statusMap);
    }
    

    public Boolean authorizeUserOperation(JSONObject stageJSON,JSONObject changeBean,String operation,boolean withoutStage) throws JSONException, Exception
    {
    	return authorizeUserOperation(  stageJSON, changeBean, operation, null, withoutStage);
    }
    
    /**
     * For sub-entity requests the change id comes from the parent change; for change requests it
     * comes from the input's entity id, or from its current entity id when that is null. A
     * nonLogin map replaces the logged-in user and supplies the key. The system user always
     * passes. withoutStage uses the without-stage MAIN table. Otherwise the per-stage result from
     * getUIPermissionsForAllStages is read, and operation must be a key of that stage's entry.
     */
    public Boolean authorizeUserOperation(JSONObject stageJSON,JSONObject changeBean,String operation,HashMap nonLogin,boolean withoutStage) throws JSONException, Exception {
        Long stageID = stageJSON.getLong("id");
        APIRequest apiRequest = APIContext.getAPIRequest();
        String EntityId=null;
        JSONObject parentChangeJson = null;
        if(!apiRequest.entity.getName().equals("change")){
        	 parentChangeJson = changeODAPIUtil.getParentChangeJSON(apiRequest, null, Boolean.TRUE);
        	 EntityId = parentChangeJson.getString("id");
        }
        else if( apiRequest.inputData.getEntityId() == null){
        	EntityId = apiRequest.inputData.getCurrentEntityID().toString();
        }
        else{
        	EntityId = apiRequest.inputData.getEntityId().toString();
        }
        Long userId = APIContext.getLoggedInUserId();
        String authKey = null;
        if(nonLogin!=null) {
        	userId = (Long) nonLogin.get("user");
        	authKey = (String) nonLogin.get("key");
        }
        if(ServiceDeskUtil.getInstance().getSystemUser().equals(userId)) {
        	return true;
        }
        
        HashMap<String, Hashtable> permissionMap;
        if(withoutStage){
            permissionMap = getUIPermissionsWithoutStage(null,authKey,EntityId, stageID, userId);
        }
        else {
            if(apiRequest != null)
            {
            	// parentChangeJson is null for change-entity requests, so
            	// getUIPermissionsForAllStages loads the parent change itself.
            	JSONObject stagePerm = getUIPermissionsForAllStages(Long.valueOf(EntityId),userId,authKey,(EntityBeanObject)parentChangeJson);
            	return stagePerm.getJSONObject(stageJSON.getString("id")).getBoolean(operation);
            }
           permissionMap = getUIPermissionsForChange(changeBean,null,authKey, EntityId, stageID, userId);
        }
        return (Boolean)permissionMap.get("MAIN").get(operation);
    }

    /**
     * The system user and change creation always pass. A change list request without an id needs
     * module access. Media or attachment requests without a change id pass. Everything else needs
     * association with the change, and a null change id means any change.
     */
    public Boolean isAuthorizedForAPIOperation(AuthInfo info,EntityBeanObject eob, APIRequest apiRequest) throws Exception
    {
    	if(ServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId)) {
        	return true;
        }
    	EntityOperation operation = apiRequest.operation;
    	String entityName = apiRequest.entity.getName();
    	Long changeId = eob!=null?eob.getId():null;
    	if(entityName.equals("change"))
    	{
    		if(operation.equals(EntityOperation.ADD))
    		{
    			return true;
    		}
    		else if(info.isGetList && changeId==null)
    		{
    			return toAccessChangeModule();
    		}
    	}
    	else if((entityName.equals("media") || entityName.equals("attachment")) && changeId==null)
    	{
    		return true;
    	}
    	return isUserAssociatedToChange(changeId, apiRequest.userId);
    }
    
    /**
     * The answer is memoized per request only when stageId is null, because the memo key does not
     * include a stage. The query is the non-CAB approval query, filtered on approver and change
     * and, when given, on stage.
     */
    public Boolean isUserChangeApproverForStage(String userid, String changeid,String stageId) throws Exception {
        APIRequest apiRequest=APIContext.getAPIRequest();
    	if(stageId==null && apiRequest != null && apiRequest.getTransientValue("isUserApproverForAStage_"+changeid+"_"+userid) != null) 
        {
    		return (Boolean)apiRequest.getTransientValue("isUserApproverForAStage_"+changeid+"_"+userid);
    	}
        logger.log(Level.FINE, "Checking if user is a change approver for stage. User ID: {0}, Change ID: {1}", new Object[]{userid, changeid});
        Long useridL = new Long(userid);
        Long changeidL = new Long(changeid);
        SelectQueryImpl sql = changeODAPIUtil.getChangeToApprovalSql(false);
        sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "ID"));
        Criteria cri = sql.getCriteria();
        cri = cri.and(new Criteria(Column.getColumn("ApprovalDetails","APPROVERID"), useridL, 0));
        cri = cri.and(new Criteria(Column.getColumn("Change_ApprovalLevel", "EntityID"), changeidL, 0));
        if(stageId!=null)
        {
        	cri = cri.and(new Criteria(Column.getColumn("Change_ApprovalLevel", "StageID"), stageId, 0));
        }
        sql.setCriteria(cri);
        DataObject dobj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
        if(stageId==null && apiRequest!=null) {
        	apiRequest.setTransientValue("isUserApproverForAStage_"+changeid+"_"+userid, !dobj.isEmpty());
        }
        logger.log(Level.FINE, "Checking user as change approver. DataObject: {0}", dobj);
        return !dobj.isEmpty();
    }

    /**
     * Runs the same approval query with the CAB flag and no stage filter and returns the rows.
     * addCRoles adds the CAB role when this result is non-empty.
     */
    public DataObject checkUserAsCAB(String userid, String changeid) throws Exception {
        logger.log(Level.FINE, "Checking user as change approver. UserID: {0}, ChangeID: {1}", new Object[]{userid, changeid});
        Long useridL = new Long(userid);
        Long changeidL = new Long(changeid);
        SelectQueryImpl sql = changeODAPIUtil.getChangeToApprovalSql(true);
        sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "ID"));
        Criteria cri = sql.getCriteria();
        cri = cri.and(new Criteria(Column.getColumn("ApprovalDetails","APPROVERID"), useridL, 0));
        cri = cri.and(new Criteria(Column.getColumn("Change_ApprovalLevel", "EntityID"), changeidL, 0));
        sql.setCriteria(cri);
        DataObject dobj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
        logger.log(Level.FINE, "Checking user as change approver. DataObject: {0}", dobj);
        return dobj;
    }

	/**
	 * GET requests need view and all other operations need edit on the stage. The user must also
	 * be allowed to view the projects tab.
	 */
	public boolean canAssociateProjectInChange( JSONObject stageJSON, EntityBeanObject changeBean,APIRequest apiRequest) throws Exception {
		String permissionToCheck = apiRequest.operation.equals( EntityOperation.GET ) ? "view" : "edit";
		boolean isAuthorized =  getInstance().authorizeUserOperation( stageJSON, changeBean, permissionToCheck,false );
		isAuthorized = isAuthorized && ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab(apiRequest.userId);
		return isAuthorized;
	}
}
