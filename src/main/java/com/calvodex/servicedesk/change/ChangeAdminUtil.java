/*
 * Admin-side helper for the change module, built as a lazily created singleton whose private
 * constructor fills static references to other helpers. Many read methods forward to cmQUtil or
 * cwfUtil and turn any exception into a logged null, so callers have to check for null. Closure
 * rules are read through a cached DataObject from getClosureRulesDO. The update methods clone that
 * object, change it and write it back, and getCloseMandFields checks each mandatory rule against a
 * change's stored data. Common list entries such as roles and stages are added, edited and
 * soft-deleted here, with per-stage role permission rows and admin audit entries written
 * alongside. Notification template text is read from NotificationContent and cached per id.
 */
package com.calvodex.servicedesk.change;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.admin.ChangeWFConfigUtil;
import com.calvodex.servicedesk.change.api.ChangeOldUIUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.changes.listener.ChangeApprovalListener;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class holds no instance state of its own: every helper reference lives in a static field set
 * by the private constructor. Any static method here that uses cmQUtil therefore needs getInstance
 * to have run once first, because cmQUtil is null until then.
 */
public class ChangeAdminUtil {

	/**
	 * The single instance handed out by getInstance, created on the first call and reused
	 * afterwards.
	 */
	private static ChangeAdminUtil caUtil = null;
	private static Logger logger = Logger.getLogger(ChangeAdminUtil.class.getName());
	/**
	 * Set by the constructor; many of the lookups below delegate to this query helper.
	 */
	public static CMQueryUtil cmQUtil = null;
	public static ResourcesUtil rUtil = null;
	public static ChangeTemplateUtil chgTpltUtil = null;
	public static NotificationStringParser nParser = null;
	public static NotificationFactory notifFac = null;
	public static NotificationUtil nUtil = null;
	/**
	 * Workflow helper used for the stage-status model and for the stage and status labels built
	 * for triggers.
	 */
	private static ChangeWFConfigUtil cwfUtil = null;
	public static ApprovalUtil appUtil = null;

	/**
	 * Internal role names. editCommonListValues compares a role's NAME against them, and
	 * getRoleIdFromFieldName passes them to getRoleID.
	 */
	public static final String CHANGEAPPROVER = "ChangeApprover";
    public static final String CHANGEMANAGER = "ChangeManager";
    public static final String CHANGEOWNER = "ChangeOwner";
    public static final String CHANGEREQUESTER = "ChangeRequester";

	/**
	 * Change field names that getRoleIdFromFieldName maps onto the internal names above:
	 * "technician" resolves to ChangeOwner and "initiator" resolves to ChangeRequester.
	 */
	public static final String CHANGEMANAGER_FIELDNAME = "changemanager";
    public static final String CHANGEOWNER_FIELDNAME = "technician";
    public static final String CHANGEREQUESTER_FIELDNAME = "initiator";
    /**
     * CAB is one of the built-in role names whose user type editCommonListValues leaves untouched.
     */
    public static final String CAB = "CAB";

	/**
	 * Every assignment must succeed. Any exception aborts construction, caUtil then stays null,
	 * and the next getInstance call tries again.
	 */
	private ChangeAdminUtil() throws Exception{
		rUtil = ResourcesUtil.getInstance();
		cmQUtil = CMQueryUtil.getInstance();
		chgTpltUtil = ChangeTemplateUtil.getInstance();
		notifFac = NotificationFactory.getInstance();
		nParser = NotificationStringParser.getInstance();
		nUtil = NotificationUtil.getInstance();
		appUtil = ApprovalUtil.getInstance();
		cwfUtil = ChangeWFConfigUtil.getInstance();
	}

	/**
	 * Creates the one instance on the first call; later calls return the same object.
	 */
	public static ChangeAdminUtil getInstance() throws Exception{
		logger.entering("ChangeAdminUtil", "getInstance()");
		if(caUtil == null){
			caUtil = new ChangeAdminUtil();
		}
		logger.exiting("ChangeAdminUtil", "getInstance()");
		return caUtil;
	}

	/**
	 * Persistence is done entirely by cmQUtil.addCABInfo; the DataObject it produces is logged at
	 * FINE and returned.
	 */
	public DataObject addCAB(HashMap keyVals) throws Exception{
		DataObject cabDO = cmQUtil.addCABInfo(keyVals);
		logger.log(Level.FINE,"DO in addCAB:{0}", cabDO);
		return cabDO;
	}

	/**
	 * Same flow as addCAB, but through cmQUtil.updateCABInfo.
	 */
	public DataObject updateCAB(HashMap keyVals) throws Exception{
		DataObject cabDO = cmQUtil.updateCABInfo(keyVals);
		logger.log(Level.FINE,"DO in updateCAB:{0}", cabDO);
		return cabDO;
	}

	public void deleteCAB(String[] cabIds) throws Exception{
		cmQUtil.deleteCAB(cabIds);
	}

	/**
	 * Builds a map of member user id to first name from one DataObject: the USERID of each
	 * CABMembers row is looked up among the AaaUser rows of the same object. If the object has no
	 * CABMembers table, the map is empty. A user who sits on several boards appears once, because
	 * each repeat puts the same name under the same key.
	 */
	public HashMap<Long, String> getAllCABMembers() throws Exception{
		HashMap<Long, String> cabMembers = new HashMap<Long, String>();
		DataObject chgCABDO = cmQUtil.getAllCABDO();
		String memberName = null;
		if(chgCABDO.containsTable("CABMembers")){
			Iterator<Row> cabMembersItr = chgCABDO.getRows("CABMembers");
			while(cabMembersItr.hasNext()){
				Row cabMember = cabMembersItr.next();
				Long memberId = (Long)cabMember.get("USERID");
				Criteria cr = new Criteria(Column.getColumn("AaaUser","USER_ID"), memberId, QueryConstants.EQUAL);
				// The AaaUser row is taken from chgCABDO itself with a criteria on USER_ID, so
				// getAllCABDO has to load the user rows together with the members.
				memberName = (String)chgCABDO.getRow("AaaUser", cr).get("FIRST_NAME");
				cabMembers.put(memberId, memberName);
			}
		}
		return cabMembers;
	}



	/**
	 * As in many wrappers in this class, a failure is logged at SEVERE with only its message and
	 * becomes a null return, so callers must handle null rather than an exception.
	 */
	public ReadOnlyMap<Long, String> getAllReasonForChangeDetails() throws Exception{
		try{
			return cmQUtil.getAllReasonForChangeDetails();
		}catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting all reasonforchange details: ", e.getMessage());
			return null;
		}
	}

	public ReadOnlyMap<Long, String> getActiveReasonForChangeDetails(Long reasonID) throws Exception{
		try{
			return cmQUtil.getActiveReasonForChangeDetails(reasonID);
		}catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting active reasonforchange details: ", e.getMessage());
			return null;
		}
	}

	/**
	 * Passes null as the risk id to cmQUtil. A failure here prints a stack trace instead of
	 * logging, and also yields null.
	 */
	public ReadOnlyMap<Long, String> getActiveRiskDetails() throws Exception{
		try{
			return cmQUtil.getActiveRiskDetails(null);
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Taken from the workflow helper rather than from cmQUtil.
	 */
	public TreeMap getAllStageVsStatusDetails() throws Exception{
		try{
			TreeMap map = cwfUtil.getAllStageVsStatusDetails();
			return map;
		}catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting all stagevs status details: ", e.getMessage());
			return null;
		}
	}


	/**
	 * Copies the stage definitions into a TreeMap so the result iterates in ascending key order.
	 */
	public TreeMap getStageDetails() throws Exception{
		try{
			TreeMap map = new TreeMap(cmQUtil.getAllStageDefinition());
			return map;
		}catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting stage details: ", e.getMessage());
			return null;
		}
	}

	public ReadOnlyMap getAllStageDefinition() throws Exception{
		try{
			return cmQUtil.getAllStageDefinition();
		}catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting all stage definition: ", e.getMessage());
			return null;
		}
	}

	public ReadOnlyMap getActiveStageDefinition(Long stageID) throws Exception{
		try{
			return cmQUtil.getActiveStageDefinition(stageID);
		}catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting active stage definition: ", e.getMessage());
			return null;

		}

	}

	public ReadOnlyMap getAllStatusDefinition() throws Exception{
		try{
			return cmQUtil.getAllStatusDefinition();
		}catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting all status definition: ", e.getMessage());
			return null;

		}

	}

	public ReadOnlyMap getActiveStatusDefinition(Long statusID) throws Exception{
		try{
			return cmQUtil.getActiveStatusDefinition(statusID);
		}catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting active status definition: ", e.getMessage());
			return null;
		}
	}

	/**
	 * Builds JSON for a stage/status picker. Key "0" lists every status id from
	 * getAllStatusDefinition, and each stage id from the Change_StageDefinition rows of the
	 * workflow model maps to the ids that getStatusListForStage returns for it. Only the stage
	 * equal to curStageId is queried with curStageId and curStatusID; every other stage gets null
	 * for both. Example: stages 1 and 2 with curStageId 2 give {"0":[all ids], "1":[...], "2":[ids
	 * queried with the current status]}.
	 */
	public JSONObject getStageStatusModel(Long wfID, Boolean selectAll, Long curStageId, Long curStatusID) throws Exception{
		try{
			logger.log(Level.FINE, "getstagestatusmodel() selectall::{0} curstage::{1} curstatus::{2}", new Object[]{selectAll, curStageId, curStatusID});
			DataObject stageStatDO = cwfUtil.getStageStatusModelforutil();
			JSONObject stageStatusJSON = new JSONObject();
			String defaultOption = "-- Select Stage --";
			ArrayList stArray1 = new ArrayList();
			Map allStatus = getAllStatusDefinition();
			Iterator allStIter = allStatus.keySet().iterator();
			while(allStIter.hasNext()){
				Long tKey = (Long)allStIter.next();
				stArray1.add(tKey);
			}
			stageStatusJSON.put("0", stArray1);
			if(stageStatDO!=null){
				Iterator stage = stageStatDO.getRows("Change_StageDefinition");
				while(stage.hasNext()){
					Row stageRow = (Row)stage.next();
					Long sKey = (Long)stageRow.get("WFSTAGEID");
					String sValue = (String)stageRow.get("DISPLAYNAME");
					ArrayList stArray = new ArrayList();

					// A stage row without an id gets the single placeholder -1 instead of a status
					// list.
					if(sKey!=null){
						Map statusMap = null;
						if(curStageId!=null && sKey.equals(curStageId)){
							statusMap = getStatusListForStage(sKey, selectAll, curStatusID, curStageId,null);
						}
						else{
							statusMap = getStatusListForStage(sKey, selectAll, null, null,null);
						}
						logger.log(Level.FINER, "getstagestatusmodel() statusmap::{0}", statusMap);
						Iterator statusIter = statusMap.keySet().iterator();
						while(statusIter.hasNext()){
							Long tKey = (Long)statusIter.next();
							stArray.add(tKey);
						}
					}
					else
					{
						stArray.add(new Long("-1"));
					}
					stageStatusJSON.put(sKey.toString(), stArray);
				}
			}
			logger.log(Level.FINER, "getstagestatusmodel() json::{0}", stageStatusJSON);
			return stageStatusJSON;
		}catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting stagestatusmodel: ", e.getMessage());
			return null;
		}

	}

	/**
	 * Thin wrapper; permission is passed through unchanged.
	 */
	public LinkedHashMap getStatusListForStage(Long stageid, Boolean selectAll, Long curStatusID, Long curStageID,String permission) throws Exception{
		try{
			return cmQUtil.getStatusListForStage(stageid, selectAll, curStatusID, curStageID,permission);
		}catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting statuslist for stage: ", e.getMessage());
			return null;
		}
	}

	/**
	 * Shortcut that passes no current status and no selectAll value.
	 */
	public JSONObject getStatusID_NameModel() throws Exception{
		return getStatusID_NameModel(null,null);
	}
	public JSONObject getStatusID_NameModel(Long curStId, Boolean selectAll) throws Exception{
		try{
			return cmQUtil.getStatusID_NameJSON(curStId);
		}catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting statusid_name model: ", e.getMessage());
			return null;
		}
	}

	/**
	 * Turns the role id to name map into JSON with the ids as string keys; for example, role 3
	 * named "Reviewer" becomes "3":"Reviewer". Unlike the read wrappers, this method logs an
	 * exception and rethrows it.
	 */
	public JSONObject getRoleID_NameModel(boolean selectAll) throws Exception{
		JSONObject roleJson = new JSONObject();
		try{
			HashMap<Long,String> map = getAllChangeRoles(selectAll);
			Iterator itr = map.entrySet().iterator();
			while(itr.hasNext()){
				Map.Entry<Long,String> me = (Map.Entry)itr.next();
				Long roleid = me.getKey();
				String name = me.getValue();
				roleJson.put(roleid.toString(), name);
			}
			logger.log(Level.FINE, "role id_name json::", roleJson);
		}
		catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting roleid_name Model ", e.getMessage());
			throw e;
		}
		return roleJson;
	}

	public ReadOnlyMap<Long, String> getRoleIdVsInternalName() throws Exception{
		try{
			return cmQUtil.getRoleIdVsInternalName();
		}catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting roleid vs internal name: ", e.getMessage());
			return null;
		}
	}

	public JSONObject getRoleID_InternalNameModel() throws Exception{
		try{
			return cmQUtil.getRoleID_InternalNameModel();
		}catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting roleid_internalname model: ", e.getMessage());
			return null;
		}
	}

	/**
	 * Looks the id up in cmQUtil's map of id to internal name; an unknown id gives null.
	 */
	public String getRoleInternalName(Long roleId) throws Exception{
		try{
			ReadOnlyMap<Long, String> idVsIName = cmQUtil.getRoleIdVsInternalName();
			String name = idVsIName.get(roleId);
			logger.log(Level.FINE, "getroleinternalname() name::{0}", name);
			return name;
		}catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting roleinternalname value: ", e.getMessage());
			return null;
		}

	}

	/**
	 * Same lookup, but against the map of id to display name.
	 */
	public String getRoleDisplayName(Long roleId) throws Exception{
		try{
			ReadOnlyMap<Long,String> data = cmQUtil.getRoleIdVsDisplayName();
			String name = data.get(roleId);
			logger.log(Level.FINE, "getroledisplayname() name::{0}", name);
			return name;
		}catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting roleid displayname value: ", e.getMessage());
			return null;
		}
	}
	
	/**
	 * Goes from internal name to id to display name. An unknown internal name gives a null id, and
	 * that null is then looked up in the display name map.
	 */
	public String getRoleDisplayName(String internalName) throws Exception {
		Long roleId = getRoleID(internalName);
		String name = getRoleDisplayName(roleId);
		return name;
	}

	/**
	 * Reverse lookup by a linear scan. The comparison uses equals, so the match is case-sensitive,
	 * and the first matching id wins.
	 */
	public Long getRoleID(String internalName) throws Exception{
		try {
			ReadOnlyMap<Long,String> idVsIName = getRoleIdVsInternalName();
			logger.log(Level.FINER,"internalname::{0}, idVsIName::{1}", new Object[]{internalName,idVsIName});
			Long roleId=null;
			String val;
			Iterator<Long> itr = idVsIName.keySet().iterator();
			while(itr.hasNext()){
				roleId = itr.next();
				val =idVsIName.get(roleId);
				if(val.equals(internalName)){
					break;
				}
				else{
					// Resetting to null on every miss makes the method return null when no entry
					// matches, instead of the last key it visited.
					roleId = null;
				}
			}
			return roleId;
		}
		catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Translates a change field name into a role id: "changemanager" gives ChangeManager,
	 * "technician" gives ChangeOwner and "initiator" gives ChangeRequester. Any other field name
	 * leaves internalName empty, and getRoleID then searches for that empty name.
	 */
	public Long getRoleIdFromFieldName(String fieldName) throws Exception {
		String internalName = "";
		if(fieldName.equals(CHANGEMANAGER_FIELDNAME)) {
			internalName = CHANGEMANAGER;
		}
		else if(fieldName.equals(CHANGEOWNER_FIELDNAME)) {
			internalName = CHANGEOWNER;
		}
		else if(fieldName.equals(CHANGEREQUESTER_FIELDNAME)) {
			internalName = CHANGEREQUESTER;
		}
		return getRoleID(internalName);
	}
	
	/**
	 * Delegates to getNotifTempInfo and turns its failures into a logged null.
	 */
	public ReadOnlyMap<String, String> getNotificationTemplateInfo(Long notifyid) throws Exception{
		try{
			return getNotifTempInfo(notifyid);
		}catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting notificationtemp info: ", e.getMessage());
			return null;
		}

	}

	/**
	 * Same pattern, over getDefaultTempContent.
	 */
	public ReadOnlyMap<String, String> getDefaultTemplateContent() throws Exception{
		try{
			return getDefaultTempContent();
		}catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting default temp content: ", e.getMessage());
			return null;
		}

	}

	public Row getInfoForCommonList(String id, String tablename) throws Exception{
		try{
			return cmQUtil.getInfoForCommonList(id, tablename);
		}catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting commonlist info: ", e.getMessage());
			return null;
		}
	}

	/**
	 * Returns defaultValue when cmQUtil has no name for the stage. Exceptions from cmQUtil are not
	 * caught here.
	 */
	public String getStageName(Long stageId, String defaultValue) throws Exception{
		logger.log(Level.FINE, "getstagename() defaultvalue::{0}", defaultValue);
		String val =  cmQUtil.getStageName(stageId);
		logger.log(Level.FINER, "getstagename() val::{0}", val);
		if(val != null){
			return val;
		}
		return defaultValue;
	}

	public JSONObject getPermissionEnabledForRoles(String roleid) throws Exception{
		try{
			return cmQUtil.getPermissionEnabledForRoles(roleid);
		}catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting permission enabled for roles: ", e.getMessage());
			return null;
		}

	}

	/**
	 * Convenience overload that passes no activeIds.
	 */
	public HashMap<Long, String> getAllChangeRoles(boolean selectAll) throws Exception{
		return getAllChangeRoles(selectAll, null);
	}

	public HashMap<Long, String> getAllChangeRoles(boolean selectAll, HashMap activeIds) throws Exception{
		try{
			HashMap map = cmQUtil.getAllChangeRolesMap(selectAll, activeIds);
			return map;
		}catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting all change roles: ", e.getMessage());
			return null;
		}

	}

	public ReadOnlyMap<Long, String> getAllChange_Roles() throws Exception{
		try{
			return cmQUtil.getAllChange_RolesMap();
		}catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting all change roles: ", e.getMessage());
			return null;

		}

	}

	public Long getApprovedStatusId(Long stageId) throws Exception{
		try{
			return cmQUtil.getApprovedStatusId(stageId);
		}catch(Exception e)
		{
			logger.log(Level.SEVERE, " Exception getting approved status id: ", e.getMessage());
			return null;

		}
	}

	public ReadOnlyMap<Long, String> getAllStageIDWithName() throws Exception{
		try{
			return cmQUtil.getAllStageIDWithName();
		}catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting all stageid with name: ", e.getMessage());
			return null;
		}
	}

	public LinkedHashMap getStatusIDVsNameForGivenStage(Long stageId) throws Exception{
		try{
			LinkedHashMap map =  cmQUtil.getStatusNameForStage(stageId);
			return map;
		}catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting statusid name for given stage: ", e.getMessage());
			return null;
		}

	}

	/**
	 * Finds a stage id by display name, ignoring case, and takes the first entry that matches;
	 * returns null when none does. getAllChangeStatusListForTrigger relies on this to resolve its
	 * fixed stage names.
	 */
	public Long getStageId(String stageName) throws Exception{
		try{
			ReadOnlyMap<Long, String> stageMap = getAllStageIDWithName();
			logger.log(Level.FINE,"stage map to get id::", stageMap);
			Iterator stItr = stageMap.entrySet().iterator();
			Long stageId = null;
			while(stItr.hasNext())
			{
				Map.Entry me = (Map.Entry)stItr.next();
				if((me.getValue().toString()).equalsIgnoreCase(stageName))
				{
					stageId = (Long)me.getKey();
					break;
				}
			}
			logger.log(Level.FINE, "getstageid() stageid::", stageId);
			return stageId;
		}
		catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Finds a status id within one stage by its exact, case-sensitive name. Any exception, for
	 * example from a null status map, is logged and yields null.
	 */
	public Long getStatusId(Long stageId, String statusName) throws Exception{
		try{
			LinkedHashMap statusMap = getStatusIDVsNameForGivenStage(stageId);

			Iterator stItr = statusMap.entrySet().iterator();
			Long statusId = null;
			while(stItr.hasNext())
			{
				Map.Entry me = (Map.Entry)stItr.next();
				if(me.getValue().toString().equals(statusName))
				{
					statusId = (Long)me.getKey();
					break;
				}
			}
			logger.log(Level.FINE, "getstatusid() statusid ::", statusId);
			return statusId;
		}
		catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting statusid: ", e.getMessage());
			return null;
		}
	}

	public ReadOnlyMap<Long, Boolean> getDeletedStatusListForStage(Long stageid) throws Exception{
		try{
			return cmQUtil.getDeletedStatusListForStage(stageid);
		}catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting deleted statuslist for stage: ", e.getMessage());
			return null;
		}
	}


	public HashMap<String, HashMap> getChangeTypeWithColorCode() throws Exception{
		try{
			return cmQUtil.getChangeTypeWithColorCodeMap();
		}catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting all stageid with name: ", e.getMessage());
			return null;
		}
	}


	/**
	 * Reads the display name from the map that getActiveStageDefinition returns for this same
	 * stage id.
	 */
	public String getStageDisplayName(Long stageId) throws Exception{

		ReadOnlyMap sgVals = getActiveStageDefinition(stageId);
		String stageName = (String)sgVals.get(stageId);
		return stageName;

	}

	/**
	 * Reads the display name from the map that getActiveStatusDefinition returns for this same
	 * status id.
	 */
	public String getStatusDisplayName(Long statusId, boolean selectAll) throws Exception{

		ReadOnlyMap stVals = getActiveStatusDefinition(statusId);

		String statusName = (String)stVals.get(statusId);

		return statusName;
	}



	/**
	 * Static, so it uses the static cmQUtil directly and needs getInstance to have run first.
	 */
	public static ReadOnlyMap getAllChangeTypeDefinition() throws Exception{
		try{
			return cmQUtil.getAllChangeTypeDefinition();
		}catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting all changetype def: ", e.getMessage());
			return null;
		}
	}

	/**
	 * The template id, the selectAll flag and the activeIds map of ids to lists all go unchanged
	 * to cmQUtil.
	 */
	public HashMap getAllChangeRolesWithType(Long tempId, boolean selectAll, HashMap<Long, ArrayList> activeIds)	throws Exception{
		try{
			return cmQUtil.getAllChangeRolesWithType(tempId, selectAll, activeIds);
		}catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting all change roles with type: ", e.getMessage());
			return null;

		}
	}

	public static ReadOnlyMap getActiveChangeTypeDefinition(Long typeID) throws Exception {
		try{
			return cmQUtil.getActiveChangeTypeDefinition(typeID);
		}catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting active change type def: ", e.getMessage());
			return null;

		}
	}

	/**
	 * Maps category id to change manager id, both as strings, from the Category_ChangeManager
	 * rows. On any failure, the JSON built up to that point is returned instead of null or an
	 * exception.
	 */
	public JSONObject getCategoryCMModel(){
		JSONObject categoryCMJson = new JSONObject();
		try {
			DataObject dObj = getCategoryVsChangeManager();
			Iterator it = dObj.getRows("Category_ChangeManager");
			while(it.hasNext()){
				Row catRow  = (Row)it.next();
				String catid = catRow.get("CATEGORYID").toString();
				String cmid = catRow.get("CHANGEMANAGERID").toString();
				categoryCMJson.put(catid, cmid);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, " Exception getting Category Vs CM Model ", e.getMessage());
			return categoryCMJson;
		}
		logger.log(Level.FINE, "getcategorycmmodel() json::", categoryCMJson);
		return categoryCMJson;
	}

	public DataObject getCategoryVsChangeManager() throws Exception{
		return cmQUtil.getCategoryVsChangeManager();
	}
	public ReadOnlyMap getMappedTemplateWF() throws Exception {
		return cmQUtil.getMappedTemplateWF();
	}

	public JSONObject getRoleVsStagePermissionModel(String stageid) throws Exception{
		return cmQUtil.getRoleVsStagePermissionModel(stageid);
	}

	/**
	 * Loads all ChangeClosureRules rows, sorted by STAGEID and then CLOSUREID, through the cache
	 * entry "CHANGECLOSEMANDDO" tied to that table. On a miss, the query result is stored and then
	 * read back from the cache, so both paths return what the cache returns. Callers that change
	 * rows clone the result first.
	 */
	public DataObject getClosureRulesDO() throws Exception{
		ArrayList tableNames = new ArrayList();
		tableNames.add("ChangeClosureRules");
		DataObject closeMandDO = (DataObject) CacheUtil.getFromCache("CHANGECLOSEMANDDO", tableNames, true);
		if(closeMandDO == null){
			SelectQueryImpl clsoeRuleSql = new SelectQueryImpl(Table.getTable("ChangeClosureRules"));
			clsoeRuleSql.addSelectColumn(Column.getColumn("ChangeClosureRules", "*"));
			clsoeRuleSql.addSortColumn(new SortColumn(Column.getColumn("ChangeClosureRules", "STAGEID"), true));
			clsoeRuleSql.addSortColumn(new SortColumn(Column.getColumn("ChangeClosureRules", "CLOSUREID"), true));
			closeMandDO = DataAccessUtil.getInstance().get(clsoeRuleSql);
			CacheUtil.addToCache("CHANGECLOSEMANDDO", closeMandDO, tableNames);
			closeMandDO = (DataObject) CacheUtil.getFromCache("CHANGECLOSEMANDDO", tableNames, true);
		}
		logger.log(Level.FINE, "getClosureRulesDO():: DO of Change closure rules: ", closeMandDO);
		return closeMandDO;
	}

	/**
	 * Groups the closure rules by stage, in the iteration order of getAllStageDefinition. Each
	 * rule becomes {fieldname, displayname, ismandatory}, with "change_closure_" put before its
	 * column name, so COLUMNNAME "priority" is reported as "change_closure_priority". Stages with
	 * no rules are left out.
	 */
	public JSONArray getClosureRulesStageWise() throws Exception{
		JSONArray closureRules = new JSONArray();
		DataObject manDo = getClosureRulesDO();
		ReadOnlyMap idVsStageDispName = getAllStageDefinition();
		Iterator<Long> stageItr = idVsStageDispName.keySet().iterator();
		while(stageItr.hasNext()){
			Long stageid = stageItr.next();
			JSONArray fieldsArray = new JSONArray();
			Criteria stageCr = new Criteria(Column.getColumn("ChangeClosureRules","STAGEID"), stageid, QueryConstants.EQUAL);
			// manDo is only read here, so unlike the update methods this method does not clone it.
			Iterator<Row> closureFieldsItr = manDo.getRows("ChangeClosureRules", stageCr);
			while(closureFieldsItr.hasNext()){
				Row closureFieldsRow = closureFieldsItr.next();
				String fieldname = (String) closureFieldsRow.get("COLUMNNAME");
				fieldname = "change_closure_"+fieldname;
				String displayName =  (String) closureFieldsRow.get("DISPLAYNAME");
				Boolean ismandatory = (Boolean) closureFieldsRow.get("MANDATORY");
				JSONObject field = new JSONObject();
				field.put("fieldname", fieldname);
				field.put("displayname", displayName);
				field.put("ismandatory", ismandatory);
				fieldsArray.put(field);
			}
			if(fieldsArray.length() > 0 ){
				String stageDisplayname = (String) idVsStageDispName.get(stageid);
				JSONObject stagedetail = new JSONObject();
				stagedetail.put("id", stageid);
				stagedetail.put("stage_name", stageDisplayname);
				stagedetail.put("closure_fields", fieldsArray);
				closureRules.put(stagedetail);
			}
		}
		logger.log(Level.FINE, "getClosureRulesStageWise():: Stage wise list of Change closure rules: {0}", closureRules);
		return closureRules;
	}

	/**
	 * Brings the closure rules in line with the UDF definitions in udfFieldsDO. The DB column name
	 * of each ColumnAliases row is turned into its API name through the "DbToApi" map. A rule with
	 * that name gets the alias as its display name and the stage from the matching mapping row; if
	 * no such rule exists, one is added as non-mandatory. All rule changes, including the cleanup
	 * below, are written in one update.
	 */
	public void updateUDFFieldsInChgClosureRules(DataObject udfFieldsDO) throws Exception{
		logger.log(Level.FINE, "updateUDFFieldsInChgClosureRules():: DO of Change UDF Fields: {0}", udfFieldsDO);
		// Cloned before editing, because the rules object comes from the cache.
		DataObject manDo = (DataObject)getClosureRulesDO().clone();
		ArrayList<String> udfFields = new ArrayList<String>();
		Iterator<Row> udfFieldsItr = udfFieldsDO.getRows("ColumnAliases");
		HashMap<String,String> udfColumnNameVsUdfAPIName = ChangeTemplateODAPIUtil.getInstance().getCTUDFAPIToAliasMap("DbToApi",false);
		while(udfFieldsItr.hasNext()){
			Row row = udfFieldsItr.next();
			String displayname = (String) row.get("ALIASNAME");
			String columname = udfColumnNameVsUdfAPIName.get((String) row.get("COLUMNNAME"));
			Row closeRuleRow = manDo.getRow("ChangeClosureRules", new Criteria(Column.getColumn("ChangeClosureRules","COLUMNNAME"), columname, QueryConstants.EQUAL));
			Long columnAliasId = row.getLong("COLUMNALIASESID");
			Criteria columnAliasCrit = new Criteria(Column.getColumn("ChangeTemplate_UDF_Mapping","Column_Aliases_Id"), columnAliasId, QueryConstants.EQUAL);
			// The stage comes from the ChangeTemplate_UDF_Mapping row whose Column_Aliases_Id
			// equals this alias id.
			Long stageId = (Long) udfFieldsDO.getValue("ChangeTemplate_UDF_Mapping","StageId", columnAliasCrit);
			if(closeRuleRow != null){
				closeRuleRow.set("DISPLAYNAME", displayname);
				closeRuleRow.set("STAGEID", stageId);
				manDo.updateRow(closeRuleRow);
			}
			else{
				closeRuleRow = new Row("ChangeClosureRules");
				closeRuleRow.set("STAGEID", stageId);
				closeRuleRow.set("COLUMNNAME", columname);
				closeRuleRow.set("DISPLAYNAME", displayname);
				closeRuleRow.set("MANDATORY", Boolean.FALSE);
				manDo.addRow(closeRuleRow);
			}
			// Each API name handled is collected so that the cleanup criteria can exclude it.
			udfFields.add(columname);
		}
		// Drop UDF closure rules whose fields no longer exist
		Criteria delCr = new Criteria(Column.getColumn("ChangeClosureRules","COLUMNNAME"), "udf_*", 2);
		delCr = delCr.and(new Criteria(Column.getColumn("ChangeClosureRules","COLUMNNAME"), udfFields.toArray(new String[udfFields.size()]), QueryConstants.NOT_IN));
		manDo.deleteRows("ChangeClosureRules", delCr);
		logger.log(Level.FINE, "updateUDFFieldsInChgClosureRules():: DO of Change closure rules that is going to be updated into DB: ", manDo);
		ResourcesUtil.getInstance().update(manDo);
	}

	/**
	 * Takes a JSON map of rule column name to Boolean and sets MANDATORY on each matching rule.
	 * The DataObject is written in one update. After that, one admin audit entry is written for
	 * each rule whose flag actually changed, built from the single-row slices of the edited copy
	 * and the untouched copy. Example: {"priority":true} when priority is already mandatory
	 * produces no audit entry.
	 */
	public void updateCloseMandFields(JSONObject closureFields) throws Exception{
		logger.log(Level.FINE, "updateCloseMandFields():: closureFields: {0}", closureFields);
		DataObject manDo = (DataObject)getClosureRulesDO().clone();

		// The second clone keeps the state from before the edit, for the audit comparison.
		DataObject oldDo = (DataObject)manDo.clone();
		Iterator<String> closureFieldsKeys = closureFields.keys();
		Row closureRuleRow = null;
		HashSet<Long> modifiedIds = new HashSet();
		while(closureFieldsKeys.hasNext()){
			String fieldname = closureFieldsKeys.next();
			// Values must be JSON booleans; the cast fails on strings such as "true".
			Boolean isMandate = (Boolean)closureFields.get(fieldname);
			closureRuleRow = manDo.getRow("ChangeClosureRules", new Criteria(Column.getColumn("ChangeClosureRules","COLUMNNAME"), fieldname, QueryConstants.EQUAL));
			if(!isMandate.equals(closureRuleRow.getBoolean("MANDATORY"))) {
				modifiedIds.add(closureRuleRow.getLong("CLOSUREID"));
			}
			closureRuleRow.set("MANDATORY", isMandate);
			manDo.updateRow(closureRuleRow);
		}
		logger.log(Level.FINE, "updateCloseMandFields():: When updating change closure rules from Admin -> DO is going to be updated into DB: {0}", manDo);
		ResourcesUtil.getInstance().update(manDo);

		// Runs after the update, so an update that throws leaves no audit entries.
		for(Long id : modifiedIds) {
			Criteria idCrit = new Criteria(Column.getColumn("ChangeClosureRules","CLOSUREID"), id, QueryConstants.EQUAL);
			DataObject newRowDO = manDo.getDataObject("ChangeClosureRules", idCrit);
			DataObject oldRowDO = oldDo.getDataObject("ChangeClosureRules", idCrit);

			AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(newRowDO, oldRowDO, AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "change_closure_rule", id, null));
		}
	}

	/**
	 * Returns, per stage, the mandatory closure fields as {stageId:{stage_name, fields:{field:
	 * displayname}}}. With a change id, the template comes from the change, and a field is
	 * reported only if the change has not filled it. Without a change id, the given or default
	 * template is used, and every applicable field except TASKS is reported. When mandStages is
	 * non-empty, only rules for those stage ids are used. Exceptions inside the main block are
	 * printed, and the map built so far is returned.
	 */
	public JSONObject getCloseMandFields(Long changeId, Long templateID, List mandStages) throws Exception{
		logger.log(Level.FINE, "getCloseMandFields():: ChangeID: {0}, TemplateID: {1}, mandStages: {2}", new Object[]{changeId, templateID, mandStages});
		DataObject chgDO = null;
		// This lookup runs outside the try block, so its failures reach the caller. Loading the
		// change also overrides any templateID passed in, and chgDO is kept for the field checks
		// below.
		if(changeId != null){
			chgDO = ChangeApprovalListener.getInstance().getChangeDOWithSiteRule(changeId.toString());
			templateID = (Long)chgDO.getFirstValue("ChangeDetails", "TEMPLATEID");
		}
		else if(templateID == null){
			templateID = ChangeTemplateUtil.getInstance().getDefaultTemplateID();
		}
		JSONObject clsMandStageMap = new JSONObject();
		try{
			ArrayList<String> templateFields = ChangeTemplateUtil.getInstance().getChangeTemplateActiveFields(templateID);
			ReadOnlyMap idVsStageDispName = getAllStageDefinition();
			DataObject manDo = getClosureRulesDO();
			Criteria closeMandCr = new Criteria(Column.getColumn("ChangeClosureRules","MANDATORY"), true, QueryConstants.EQUAL);
			if(mandStages != null && mandStages.size()!=0){
				closeMandCr = closeMandCr.and(new Criteria(Column.getColumn("ChangeClosureRules","STAGEID"), mandStages.toArray(), QueryConstants.IN));
			}
			Iterator<Row> allVals = manDo.getRows("ChangeClosureRules", closeMandCr);
			// Translates rule names stored in API form into the change's DB column names so the
			// checks below can read them; for example, "priority" becomes "PRIORITYID".
			HashMap<String, String> apiToDBMap = new HashMap();
			apiToDBMap.put("category", "CATEGORYID");
			apiToDBMap.put("subcategory", "SUBCATEGORYID");
			apiToDBMap.put("item", "ITEMID");
			apiToDBMap.put("change_type", "CHANGETYPEID");
			apiToDBMap.put("urgency", "URGENCYID");
			apiToDBMap.put("priority", "PRIORITYID");
			apiToDBMap.put("impact", "IMPACTID");
			apiToDBMap.put("tasks", "TASKS");
			apiToDBMap.put("services", "SERVICEID");
			apiToDBMap.put("assets", "ASSETID");
			while(allVals.hasNext()){
				boolean ismandate = false;
				Row item = allVals.next();
				String mandField = (String)item.get("COLUMNNAME");
				String stage = ((Long)item.get("STAGEID")).toString();
				String displayname = (String)item.get("DISPLAYNAME");
				logger.log(Level.FINE, "displayname : {0}, item:{1}\n", new Object[]{displayname, item});

				// Rule names with "udf_" go through the "ApiToDb" UDF map instead of the table
				// above.
				if(mandField.indexOf("udf_")>=0){
					mandField = (String) ChangeTemplateODAPIUtil.getInstance().getCTUDFAPIToAliasMap("ApiToDb", false).get(mandField);
				}
				else if(apiToDBMap.containsKey(mandField)){
					mandField = apiToDBMap.get(mandField);
				}

				// fieldName is the template-field form. For a non-UDF name that contains "ID",
				// everything from the first "ID" onward is cut and the rest is lower-cased, so
				// "SUBCATEGORYID" becomes "subcategory" and "CHANGETYPEID" becomes "changetype".
				String fieldName = mandField;
				if(fieldName.indexOf("UDF_")<0 && fieldName.indexOf("ID")>=0){
					fieldName = fieldName.substring(0, fieldName.indexOf("ID")).toLowerCase();
				}
				// A rule counts when its field is active in the template, or when it is one of the
				// fixed change sections or their attachment variants, TASKS, WORKLOG or an
				// approvals rule. Those fixed fields are checked whatever the template holds.
				if(templateFields.contains(fieldName) || "roll_out_plan".equals(mandField) || "back_out_plan".equals(mandField) || "review_details".equals(mandField) || "TASKS".equals(mandField) || "WORKLOG".equals(mandField) || mandField.contains("_APPROVALS") || "checklist".equals(mandField) || "impact_details".equals(mandField) || "roll_out_plan.attachments".equals(mandField) || "back_out_plan.attachments".equals(mandField) || "impact_details.attachments".equals(mandField) || "review_details.attachments".equals(mandField) || "checklist.attachments".equals(mandField)){
					if(changeId != null){
						// A descriptive section is unfilled when the ChangeDescriptiveField
						// content stored under that name for this change is null or the empty
						// string.
						if("roll_out_plan".equals(mandField) || "back_out_plan".equals(mandField) || "review_details".equals(mandField) || "impact_details".equals(mandField) || "checklist".equals(mandField)){
							SelectQuery sql = new SelectQueryImpl(Table.getTable("ChangeDescriptiveField"));
							sql.addSelectColumn(new Column("ChangeDescriptiveField","*"));
							Criteria  criteria = new Criteria(new Column("ChangeDescriptiveField", "NAME"),mandField,QueryConstants.EQUAL);
							Criteria criteria1 =  new Criteria(new Column("ChangeDescriptiveField", "CHANGEID"),changeId,QueryConstants.EQUAL);
							sql.setCriteria(criteria.and(criteria1));
							DataObject dobj = DataAccessUtil.getInstance().get(sql);
							String val = (String) dobj.getFirstValue("ChangeDescriptiveField", "CONTENT");
							if(val == null || val.equals("")){
								ismandate = true;
							}
						}
						else if("SERVICEID".equals(mandField)){
							if(!chgDO.containsTable("ChangeToService")){
								ismandate = true;
							}
						}
						else if("ASSETID".equals(mandField) && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
							if(!chgDO.containsTable("ChangeToAsset")){
								ismandate = true;
							}
						}
						else if("TASKS".equals(mandField)){
							String taskTableName = "ChangeToTaskDetails";
							SelectQueryImpl tsql = new SelectQueryImpl(Table.getTable("TaskDetails"));
							tsql.addSelectColumn(Column.getColumn("TaskDetails", "*"));
							tsql.addSelectColumn(Column.getColumn(taskTableName, "*"));
							Join jn = new Join("TaskDetails", taskTableName, new String[]{"TASKID"}, new String[]{"TASKID"}, Join.INNER_JOIN);
							tsql.addJoin(jn);
							Criteria crita = new Criteria(Column.getColumn(taskTableName, "CHANGEID"), changeId, QueryConstants.EQUAL);
							Criteria critb = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false, true);
							tsql.setCriteria(crita.and(critb));
							DataObject tasksDO = DataAccessUtil.getInstance().get(tsql);
							if(tasksDO.containsTable("TaskDetails")){
								ismandate = true;
							}
						}
						else if(mandField.indexOf("UDF_")>=0){
							Object value = chgDO.getFirstValue("Change_Fields", mandField);
							if(value == null || ((mandField.indexOf("UDF_CHAR")>=0 && value.toString().trim().equals("")) || (mandField.indexOf("UDF_DATE")>=0 && ((Long)value)<=0))){
								ismandate = true;
							}
						}
						else if(mandField.contains("_APPROVALS")){
							ismandate = ChangeOldUIUtil.getInstance().approvalClosureRule(changeId,Long.parseLong(stage));
						}
						else if(mandField.contains("attachment")){
							Criteria criteria = null;
							SelectQuery attachmentsql=new SelectQueryImpl(Table.getTable("ChangeDescriptionToAttachments"));
							attachmentsql.addSelectColumn(new Column("ChangeDescriptionToAttachments","*"));
							Join attachmenttable=new Join("ChangeDescriptionToAttachments","ChangeDescriptiveField",new String[]{"DESCRIPTIONID"},new String[]{"ID"},Join.INNER_JOIN);
							attachmentsql.addJoin(attachmenttable);
							String attachmentname=null;
							if(mandField.equals("impact_details.attachments")){
								attachmentname="impact_details";
							} else if(mandField.equals("roll_out_plan.attachments")) {
								attachmentname="roll_out_plan";
							} else if(mandField.equals("back_out_plan.attachments")) {
									attachmentname="back_out_plan";
							}else if(mandField.equals("checklist.attachments")){
								attachmentname= "checklist";
								}
						  else {
								attachmentname="review_details";
							}
							 criteria=new Criteria(new Column("ChangeDescriptiveField","NAME"),attachmentname,QueryConstants.EQUAL);
							Criteria criteria1=new Criteria(new Column("ChangeDescriptiveField","CHANGEID"),changeId,QueryConstants.EQUAL);
							attachmentsql.setCriteria(criteria.and(criteria1));
							DataObject dobj=DataAccessUtil.getInstance().get(attachmentsql);
							if(!dobj.containsTable("ChangeDescriptionToAttachments")){
								ismandate = true;
							}
						}
						else{
							if(chgDO.getFirstValue("ChangeDetails", mandField) == null) {
								ismandate = true;
							}
						}
					}
					else{
						if(!"TASKS".equals(mandField)){
							ismandate = true;
						}
					}
					if(ismandate){
						// The stage entry is created on first use, so stages with nothing to
						// report never appear.
						if(clsMandStageMap.isNull(stage)){
							JSONObject stageDetails = new JSONObject();
							JSONObject mandFieldsMap = new JSONObject();
							stageDetails.put("stage_name", (String)idVsStageDispName.get(Long.parseLong(stage)));
							stageDetails.put("fields", mandFieldsMap);
							clsMandStageMap.put(stage, stageDetails);
						}
						clsMandStageMap.getJSONObject(stage).getJSONObject("fields").put(mandField, displayname);
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		logger.log(Level.FINE, "getCloseMandFields():: Closure mandatory rules for the Change with ID {0} are: {1}", new Object[]{changeId, clsMandStageMap});
		return clsMandStageMap;
	}

	/**
	 * Inserts one entry, with NAME and DESCRIPTION, into the table named by "tablename". Roles and
	 * stages also get DISPLAYNAME set to the same name, and roles also get a USERTYPE. The new id
	 * is read back from the added row (WFSTAGEID for stages, RISKID for risk, ID otherwise) and
	 * used for the audit entry and, for roles, for one ChangeRolesVsStages row per stage. "module"
	 * has to be present, because it is compared with equals after the insert.
	 */
	public Long addCommonListValues(HashMap detailsMap) throws Exception{
		try{
			logger.log(Level.FINER, "addcommonlistvalues() detailsmap:: {0}", detailsMap);
			String name = (String)detailsMap.get("name");
			String description = (String)detailsMap.get("description");
			String mode = (String)detailsMap.get("mode");
			Long id = null;
			String usertype = (String)detailsMap.get("usertype");
			String module = (String)detailsMap.get("module");
			Boolean ischangeapprover = false;
			Boolean isprominent = false;
			String tableName = (String)detailsMap.get("tablename");
			DataObject newDO = rUtil.constructDataObject();
			Row row = new Row(tableName);
			row.set("NAME", name);
			row.set("DESCRIPTION", description);
			if(module!=null && (module.equals("changeroles")||module.equals("changestage"))){
				row.set("DISPLAYNAME", name);
				if(module.equals("changeroles")){
					row.set("USERTYPE", usertype);
				}

			}
			newDO.addRow(row);
			logger.log(Level.FINE, "addcommonlistvalues() newdo:: {0}", newDO);
			rUtil.add(newDO);

			String entityName = ChangeOldUIUtil.getInstance().getEntityNameForTable(tableName);

			if(module.equals("changestage")){
				id = (Long)row.get("WFSTAGEID");
			}
			else if(module.equals("risk")){
				id = (Long)row.get("RISKID");
			}
			else{
				id = (Long)row.get("ID");
			}
			
			// The audit entry records the added entry with no prior state.
			AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(newDO, null, AdminAuditHistoryUtil.getParamMapForAdminAudit("add", entityName, id, null));

			// view_id, edit_id and approve_id are comma-separated stage ids. Each stage from
			// getAllStageDefinition gets a permission set to true only if its id string appears in
			// that list. Example: edit_id "2,5" grants edit on stages 2 and 5 and denies it on all
			// others. Entries are matched without trimming, so "2, 5" would miss stage 5.
			if(module!=null && module.equals("changeroles"))
			{
				String viewid = (String)detailsMap.get("view_id");
				List<String> viewIdList = Arrays.asList(viewid.split(","));
				String editid = (String)detailsMap.get("edit_id");
				List<String> editIdList = Arrays.asList(editid.split(","));
				String approveid = (String)detailsMap.get("approve_id");
				List<String> approveIdList = Arrays.asList(approveid.split(","));
				DataObject rvsstageDO = rUtil.constructDataObject();
				Map map = getAllStageDefinition();
				Iterator itr = map.entrySet().iterator();
				while(itr.hasNext())
				{
					Row rvsstageRow = new Row("ChangeRolesVsStages");
					Map.Entry me = (Map.Entry)itr.next();
					Long stageid = (Long)me.getKey();
					String stagedispname = me.getValue().toString();
					String stageStr = me.getKey().toString();
					rvsstageRow.set("ROLEID", id);
					rvsstageRow.set("STAGEID",stageid);

					if(editIdList.contains(stageStr))
					{
						rvsstageRow.set("EDITPERMISSION", true);
					}
					else
					{
						rvsstageRow.set("EDITPERMISSION", false);
					}

					if(viewIdList.contains(stageStr))
					{
						rvsstageRow.set("VIEWPERMISSION", true);
					}
					else
					{
						rvsstageRow.set("VIEWPERMISSION", false);
					}

					if(approveIdList.contains(stageStr))
					{
						rvsstageRow.set("APPROVEPERMISSION", true);
					}
					else
					{
						rvsstageRow.set("APPROVEPERMISSION", false);
					}
					rvsstageDO.addRow(rvsstageRow);
				}
				logger.log(Level.FINER, "addcommonlistvalues() rvsstagedo:: {0}", rvsstageDO);
				// The permission rows are added in one DataObject, after the role itself and its
				// audit entry.
				rUtil.add(rvsstageDO);
			}
			return id;
		}
		catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Updates the one entry in "tablename" whose column "columnname" equals id, and returns
	 * {internalname, isprominent}. For roles and stages the display name changes and NAME stays as
	 * the internal name; for other tables NAME itself is renamed. Roles other than ChangeManager
	 * then have their per-stage permissions brought in line. A built-in manager, owner or
	 * requester role that is renamed also renames its report column.
	 */
	public HashMap editCommonListValues(HashMap detailsMap) throws Exception{
		try{
			logger.log(Level.FINER, "editcommonlistvalues() detailsmap:: {0}", detailsMap);
			String tableName = (String)detailsMap.get("tablename");
			// id arrives as a string and is parsed, so a non-numeric value throws before anything
			// is read.
			Long id = new Long((String)detailsMap.get("id"));
			String columnname = (String)detailsMap.get("columnname");
			String module = (String)detailsMap.get("module");
			String name = (String)detailsMap.get("name");
			String description = (String)detailsMap.get("description");
			Boolean isdeleted = (Boolean)detailsMap.get("isdeleted");
			if ( isdeleted == null ) {
				isdeleted = false;
			}
			// A stage cannot be marked deleted through an edit; error code 50003 is raised
			// instead.
			if(module != null && module.equals("changestage") && isdeleted != null && isdeleted){
				ServiceDeskException sdException = new ServiceDeskException();
				sdException.setErrorCode(50003);
				throw sdException;
			}
			Criteria newcr = new Criteria(Column.getColumn(tableName, columnname), id, QueryConstants.EQUAL);
			DataObject newDO = DataAccessUtil.getInstance().get(tableName, newcr);
			// The clone is taken before any change, so the audit can compare old and new rows.
			DataObject oldDo = (DataObject)newDO.clone();
			Row row = newDO.getRow(tableName, newcr);
			String existDispName = null;
			// The existing display name is kept, both to detect a rename and to find the report
			// column that carries the old label.
			if(tableName.equalsIgnoreCase("CHANGEROLES")){
				existDispName = (String)row.get("DISPLAYNAME");
			}
			String internalName = "";
			Boolean isprominent = false;
			if(row!=null){
				if(module!=null && (module.equals("changeroles") || module.equals("changestage"))){
					row.set("DISPLAYNAME", name);
					internalName = row.get("NAME").toString();
				}
				else{
					row.set("NAME",name);
				}
				row.set("DESCRIPTION", description);
				// ISDELETED is only ever written as false here, so an edit can restore a deleted
				// entry but never delete one.
				if(!isdeleted){
					row.set("ISDELETED", isdeleted);
				}
				// Built-in roles (ChangeOwner, ChangeManager, SDSharedRole, ChangeRequester, CAB)
				// keep their user type; the manager and shared role names are compared ignoring
				// case. For any other role, a changed user type deletes that role's
				// ChangeTplt_Roles_DefVal rows, and the new type is stored unless it is "SDCM".
				if(module != null && module.equals("changeroles") && !(internalName.equals(ChangeAdminUtil.CHANGEOWNER) || internalName.equalsIgnoreCase(ChangeAdminUtil.CHANGEMANAGER) || internalName.equalsIgnoreCase("SDSharedRole") || internalName.equals(ChangeAdminUtil.CHANGEREQUESTER) || internalName.equals(ChangeAdminUtil.CAB))){
					String oldUserType = row.getString("USERTYPE");
					String usertype = (String)detailsMap.get("usertype");
					if(!oldUserType.equals(usertype))
					{
						Criteria rdcr = new Criteria(Column.getColumn("ChangeTplt_Roles_DefVal", "ROLEID"), id, QueryConstants.EQUAL);
						rUtil.delete(rdcr);
					}
					if(!usertype.equals("SDCM")){
						row.set("USERTYPE", usertype);
					}
				}
			}
			HashMap map = new HashMap();
			map.put("internalname",internalName);
			// isprominent starts as false. It is replaced with the row's ISPROMINENT value only
			// for roles that reach the permission step below.
			map.put("isprominent", isprominent);

			newDO.updateRow(row);
			// The entry is written and audited before the permission step, so a failure in that
			// step leaves the edited entry in place.
			rUtil.update(newDO);

			String entityName = ChangeOldUIUtil.getInstance().getEntityNameForTable(tableName);
			AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(newDO, oldDo, AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", entityName, id, null));

			// The permission sets are built after trimming the whole string but not each entry, so
			// " 3,4 " gives {"3","4"}. For each stage, the role's ChangeRolesVsStages row is
			// brought in line with the three sets. The row is written and audited only when a flag
			// actually changed, and stages with no row for this role are skipped.
			if(module!=null && module.equals("changeroles") &&
					!(internalName.equalsIgnoreCase(ChangeAdminUtil.CHANGEMANAGER)))
			{
				isprominent = Boolean.valueOf(row.get("ISPROMINENT").toString());
				map.put("isprominent", isprominent);
				String viewid = (String)detailsMap.get("view_id");
				Set<String> viewSet = Stream.of(viewid.trim().split(",")).collect(Collectors.toSet());
				String editid = (String)detailsMap.get("edit_id");
				Set<String> editSet = Stream.of(editid.trim().split(",")).collect(Collectors.toSet());
				String approveid = (String)detailsMap.get("approve_id");
				Set<String> approveSet = Stream.of(approveid.trim().split(",")).collect(Collectors.toSet());
				Criteria maincr = new Criteria(Column.getColumn("ChangeRolesVsStages","ROLEID"), id, QueryConstants.EQUAL);
				Map stmap = getAllStageDefinition();
				Iterator itr = stmap.entrySet().iterator();
				while(itr.hasNext())
				{
					Map.Entry me = (Map.Entry)itr.next();
					String stageid = me.getKey().toString();
					Criteria crit = maincr.and(new Criteria(Column.getColumn("ChangeRolesVsStages", "STAGEID"), stageid, QueryConstants.EQUAL));
					// Each stage is fetched on its own with role and stage criteria. The row is
					// then picked with the role criteria alone, which is enough because roleDO
					// holds only this stage.
					DataObject roleDO = DataAccessUtil.getInstance().get("ChangeRolesVsStages", crit);
					DataObject oldPermDO = (DataObject)roleDO.clone();
					Row row1 = roleDO.getRow("ChangeRolesVsStages", maincr);
					boolean modified = false;
					if(row1 != null)
					{
						if(editSet.contains(stageid))
						{
							if(!row1.getBoolean("EDITPERMISSION"))
							{
								row1.set("EDITPERMISSION", true);
								modified = true;
							}
						}
						else
						{
							if(row1.getBoolean("EDITPERMISSION"))
							{
								row1.set("EDITPERMISSION", false);
								modified = true;
							}
						}

						if(viewSet.contains(stageid))
						{
							if(!row1.getBoolean("VIEWPERMISSION"))
							{
								row1.set("VIEWPERMISSION", true);
								modified = true;
							}
						}
						else
						{
							if(row1.getBoolean("VIEWPERMISSION"))
							{
								row1.set("VIEWPERMISSION", false);
								modified = true;
							}
						}

						if(approveSet.contains(stageid))
						{
							if(!row1.getBoolean("APPROVEPERMISSION"))
							{
								row1.set("APPROVEPERMISSION", true);
								modified = true;
							}
						}
						else
						{
							if(row1.getBoolean("APPROVEPERMISSION"))
							{
								row1.set("APPROVEPERMISSION", false);
								modified = true;
							}
						}


						if(modified) {
							roleDO.updateRow(row1);
							rUtil.update(roleDO);

							// The audit entry uses the permission row's own ID, not the role id.
							AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(roleDO, oldPermDO, AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "change_role_permissions", row1.getLong("ID"), null));
						}

						logger.log(Level.FINE, "editcommonlistvalues() rolesdo:: {0}", roleDO);
					}
				}

				String roleName = row.get("NAME").toString();

				// Runs only when the display name changed on a manager, owner or requester role.
				// The report column is found by its old display name or by the role's resource
				// key, and for the manager it is further limited to COLUMN_NAME FIRST_NAME. Only
				// the first matching row is renamed.
				if(!(name.equals(existDispName)) && (roleName.equals(CHANGEMANAGER) || roleName.equals(CHANGEOWNER) || roleName.equals(CHANGEREQUESTER)) ) {
					Criteria rpCri = new Criteria(Column.getColumn("ReportColumnDetails","DISPLAY_NAME"),existDispName,QueryConstants.EQUAL);
					if(roleName.equals(CHANGEREQUESTER)){
						rpCri = rpCri.or(new Criteria(Column.getColumn("ReportColumnDetails","DISPLAY_NAME"),"sdp.change.rfc.changerequester",QueryConstants.EQUAL));
					}
					else if(roleName.equals(CHANGEOWNER)){
						rpCri = rpCri.or(new Criteria(Column.getColumn("ReportColumnDetails","DISPLAY_NAME"),"sdp.change.rfc.changeowner",QueryConstants.EQUAL));
					}
					else if(roleName.equals(CHANGEMANAGER)){
						rpCri = rpCri.or(new Criteria(Column.getColumn("ReportColumnDetails","DISPLAY_NAME"),"sdp.admin.changemanager",QueryConstants.EQUAL));
						rpCri = rpCri.and(new Criteria(Column.getColumn("ReportColumnDetails","COLUMN_NAME"),"FIRST_NAME",QueryConstants.EQUAL));
					}
					DataObject reportObj = DataAccessUtil.getInstance().get("ReportColumnDetails",rpCri);
					if(!reportObj.isEmpty()){
						Row reportRow = reportObj.getRow("ReportColumnDetails");
						reportRow.set("DISPLAY_NAME",name);
						reportObj.updateRow(reportRow);
					}
					logger.log(Level.FINE, "editcommonlistvalues() reportobj:: {0}", reportObj);
					rUtil.update(reportObj);
				}
			}
			return map;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}

	/**
     * This function deletes the selected Roles, Stage or other common list entry.
     * If the delete fails, the entry is set to DELETED state instead.
     * Input : HashMap with following keys:
     * 1. tablename
     * 2. col (criteria column)
     * 3. id (criteria value)
     * 4. module
     * 5. ischangeapprover
     *
     * @param detailsMap
     * @throws Exception
     */
	public void deleteCommonListValues(HashMap detailsMap) throws Exception
	{
		logger.log(Level.FINE,"deletecommonlistvalues() detailsmap:: {0}", detailsMap);
		Boolean isChangeApprover = (Boolean)detailsMap.get("ischangeapprover");
		String tableName = (String)detailsMap.get("tablename");
		String col = (String)detailsMap.get("col");
		String id = (String)detailsMap.get("id");
		String module = (String)detailsMap.get("module");
		Criteria delCriteria = new Criteria(Column.getColumn(tableName, col), id, QueryConstants.EQUAL);
		// Prominent roles are excluded by the criteria, so a request to delete one finds nothing
		// and fails with the exception below.
		if("changeroles".equalsIgnoreCase(module)){
			delCriteria = delCriteria.and(new Criteria(Column.getColumn(tableName, "ISPROMINENT"), false, QueryConstants.EQUAL));
		}
		logger.log(Level.FINE,"deletecommonlistvalues() delcri::{0}", delCriteria);
		// Fetched before deleting, so the removed rows can be recorded in the audit entry.
		DataObject delDO = DataAccessUtil.getInstance().get(tableName, delCriteria);
        if(delDO.isEmpty() && "changeroles".equalsIgnoreCase(module)){
            throw new Exception("Invalid/Prominent roleID provided for delete");
        }

		String entityName = ChangeOldUIUtil.getInstance().getEntityNameForTable(tableName);

		try
		{
			// A change approver role is never hard-deleted: raising DataAccessException here sends
			// it into the soft-delete branch below.
			if(isChangeApprover)
			{
				throw new DataAccessException("Not able to delete change approver role");
			}
			ResourcesUtil.getInstance().delete(delCriteria);

			AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(null, delDO, AdminAuditHistoryUtil.getParamMapForAdminAudit("delete", entityName, Long.valueOf(id), null));
		}
		catch(DataAccessException dae)
		{
			// Any data access failure, including the approver case above, falls back to marking
			// the entry ISDELETED and writing an edit audit entry. The original exception is then
			// rethrown, so the caller sees the failure even when the soft delete succeeded.
			logger.log(Level.SEVERE,"DAE while deleting {0}. Setting it to DELETED state" ,detailsMap.get("task"));
			if("changeroles".equalsIgnoreCase(module)){
				// For roles, the row is reloaded together with its ChangeTplt_Roles links through
				// a left join, so the flag can be set and every template link removed in one
				// update.
				SelectQueryImpl sql = new SelectQueryImpl(new Table("ChangeRoles"));
				sql.addSelectColumn(Column.getColumn("ChangeRoles", "*"));
				sql.addSelectColumn(Column.getColumn("ChangeTplt_Roles", "*"));
				sql.addJoin(new Join("ChangeRoles", "ChangeTplt_Roles", new String[] {
						"ID"
				}, new String[] {
						"ROLEID"
				}, Join.LEFT_JOIN));
				Criteria crit = new Criteria(Column.getColumn("ChangeRoles", "ID"), (Object) id, QueryConstants.EQUAL);
				sql.setCriteria(crit);
				DataObject dob = DataAccessUtil.getInstance().get(sql);
				Row delRow = dob.getRow("ChangeRoles");
				if (delRow != null) {
					delRow.set("ISDELETED",true);
					dob.updateRow(delRow);
				}
				// Each pass takes the first remaining link row and deletes it, until dob has none
				// left.
				while (dob.getRows("ChangeTplt_Roles").hasNext()) {
					Row row = (Row) dob.getRows("ChangeTplt_Roles").next();
					dob.deleteRow(row);
				}
				ResourcesUtil.getInstance().update(dob);

				AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(dob, delDO, AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", entityName, Long.valueOf(id), null));
			}
			else{
				// Other tables reuse the row fetched before the delete attempt; if that row is
				// absent, nothing is updated.
				Row delRow = delDO.getRow(tableName);
				if (delRow != null) {
					DataObject oldDO = (DataObject)delDO.clone();
					delRow.set("ISDELETED",true);
					logger.log(Level.FINE, "deletecommonlistvalues() row:: {0}", delRow);
					delDO.updateRow(delRow);
					ResourcesUtil.getInstance().update(delDO);
					
					AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(delDO, oldDO, AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", entityName, Long.valueOf(id), null));
				}
			}
			throw dae;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}

	public String deleteColorCodeConfiguration(String configType, String[] configIds) throws Exception{
		return cmQUtil.deleteColorCodeConfiguration(configType, configIds);
	}

	public DataObject addColorCodeConfiguration(String configType, HashMap requestMap) throws Exception{
		return cmQUtil.addColorCodeConfiguration(configType, requestMap);
	}

	public DataObject updateColorCodeConfiguration(String configType, HashMap requestMap) throws Exception{
		return cmQUtil.updateColorCodeConfiguration(configType, requestMap);
	}


	public Boolean checkKeyWithUserid(String authkey, String userid, String changeid) throws Exception{
		return cmQUtil.checkKeyWithUserid(authkey, userid, changeid);
	}

	/**
     * This method gets the id, name, color and pre-approved flag of the given change type
     *
     * @param value - change type id
     * @return HashMap of the change type info, empty if not found
     * @throws Exception
     */

	public HashMap getChangeTypeForID(Long value) throws Exception{
		HashMap chgType = new HashMap();
		DataObject statusDO = CMQueryUtil.getInstance().getChangeTypeDO();
		
		Row typeRow = null;
	
		Criteria cri = new Criteria(Column.getColumn("ChangeTypeDefinition", "CHANGETYPEID"), value, QueryConstants.EQUAL);
		
		// An unknown id, or a DataObject without the type table, yields an empty map rather than
		// null.
		if(statusDO.containsTable("ChangeTypeDefinition")) {
			typeRow = statusDO.getRow("ChangeTypeDefinition",cri);
			if(typeRow != null) {
				chgType.put("id", typeRow.get("CHANGETYPEID"));
				chgType.put("name", typeRow.get("NAME"));
				chgType.put("color", typeRow.get("COLORCODE"));
				chgType.put("pre_approved", typeRow.get("ISPREAPPROVED"));
			}
		}

		return chgType;			
	}
		
	/**
	 * Resolves eight fixed stage names to ids through getStageId. It then lists each stage's
	 * statuses as a map of status id string to "Stage>>Status", for example "Planning>>In
	 * Progress". The LinkedHashMap keeps the stage order, and within a stage it keeps the order
	 * that getStatusListForStage returns.
	 */
	public HashMap getAllChangeStatusListForTrigger() throws Exception{
		HashMap changeStatus = new LinkedHashMap();
		String[] stageNames = {"Submission", "Planning", "Approval", "Implementation", "UAT", "Release", "Review", "Close" };
		Long stageID;
		for(int i=0; i<stageNames.length; i++){
			stageID = getStageId(stageNames[i]);
			Criteria stageCrit = new Criteria(Column.getColumn("Change_StageDefinition", "WFSTAGEID"), stageID, QueryConstants.EQUAL);
			HashMap statusMap = getStatusListForStage(stageID, false, null, null, null);
			String stageName = getStageDisplayName(stageID);
			Iterator statusItr = statusMap.keySet().iterator();
			while(statusItr.hasNext()){
				Long statusId = (Long)statusItr.next();
				String dispName = stageName + ">>" + (String)statusMap.get(statusId) ;
				changeStatus.put(statusId.toString(), dispName);
			}
		}
		return changeStatus;
	}
	
	/**
	 * Appends "Stage>>Status" labels to displayNames for the given status ids, in the order the
	 * rows sit in the workflow model rather than the order of statusIDS. statusIDS must hold
	 * Strings, because it is copied into a String array. A null or empty vector adds nothing.
	 */
	public void getStatusDisplayNameForTrigger(Vector statusIDS, Vector displayNames)
	    throws Exception
	  {
		DataObject changeStageStatusModel = cwfUtil.getStageStatusModelforutil(true);
	    Criteria statusCrit = null;
	    if ((statusIDS != null) && (!statusIDS.isEmpty())) {
	      String[] statusID = (String[])statusIDS.toArray(new String[statusIDS.size()]);
	      statusCrit = new Criteria(Column.getColumn("Change_StatusDefinition", "WFSTATUSID"), statusID, 8);
	      Iterator statusItr = changeStageStatusModel.getRows("Change_StatusDefinition", statusCrit);
	      while (statusItr.hasNext())
	      {
	        Row status = (Row)statusItr.next();
	        Long stageId = (Long)status.get("WFSTAGEID");
	        Criteria critStg = new Criteria(Column.getColumn("Change_StageDefinition", "WFSTAGEID"), stageId, QueryConstants.EQUAL);
	       Row stageRow = changeStageStatusModel.getRow("Change_StageDefinition", critStg);
	        String stageName  = (String)stageRow.get("DISPLAYNAME");
	        String statusName = (String)status.get("STATUSDISPLAYNAME");
	        statusName = stageName + ">>" +statusName;
	        displayNames.add(statusName);
	      }
	    }
	  }

	/**
	 * Maps role id to USERTYPE from the roles DataObject, using its own CMQueryUtil.getInstance()
	 * reference instead of the static field.
	 */
	public HashMap getChangeRoleVsType() throws Exception{
		HashMap<Long,String> roleVsType=new HashMap();
		CMQueryUtil cmQUtil = CMQueryUtil.getInstance();
		DataObject dObj=cmQUtil.getChangeRolesDO();
		Iterator it = dObj.getRows("ChangeRoles");
		while(it.hasNext()){
			Row catRow  = (Row)it.next();
			Long id = (Long)catRow.get("ID");
			String userType = (String)catRow.get("USERTYPE");
			roleVsType.put(id,userType);
		}

		return roleVsType;
	}

	/**
	 * Returns {subject, desc} for one status notification, cached per notifyid under
	 * "CHANGE_STATUS_NOTIFICATIONTEMP". On a miss, the Change_Status notification rows are queried
	 * and the one with this id is picked. An unknown id is cached with an empty subject and desc.
	 */
	public ReadOnlyMap<String,String> getNotifTempInfo(Long notifyid) throws Exception
	{
		logger.log(Level.FINER,"getnotiftempinfo() notifyid::"+notifyid);

		TreeMap<String,String> infoMap = new TreeMap<String,String>();
		List tableNames = new ArrayList();
		tableNames.add("NotificationContent");
		ReadOnlyMap<String,String> data = (ReadOnlyMap<String,String>)CacheUtil.getFromCache("CHANGE_STATUS_NOTIFICATIONTEMP",notifyid , tableNames, true);
		// The query object is built even on a cache hit, but it is only used on a miss.
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));

		if(data == null){
			sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"));
			sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"));
			sql.addSelectColumn(Column.getColumn("NotificationContent", "SUBJECT"));
			sql.addSelectColumn(Column.getColumn("NotificationContent", "CONTENT"));

			Criteria notifyCri  = new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"),"Change_Status", 2);
			sql.setCriteria(notifyCri);
			logger.log(Level.FINER,"getnotiftempinfo() sql::"+RelationalAPI.getInstance().getSelectSQL(sql));
			DataObject dataObject = DataAccessUtil.getInstance().get(sql);
			Criteria cri  = new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONCONTENTID"),notifyid, QueryConstants.EQUAL);
			Row row = dataObject.getRow("NotificationContent", cri);

			String subject = "";
			String desc = "";


			if(row!=null){
				if(row.get("SUBJECT")!=null){
					subject = row.get("SUBJECT").toString();
				}
				if(row.get("CONTENT")!=null){
					desc = row.get("CONTENT").toString();
				}

			}

			infoMap.put("subject", subject);
			infoMap.put("desc", desc);

			data = new ReadOnlyMap<String,String> (infoMap);
			CacheUtil.addToCache("CHANGE_STATUS_NOTIFICATIONTEMP", notifyid,data , tableNames);
		}
		// Image tokens for the current user are added to a fresh copy after the cache step. The
		// cached map keeps the plain text, and each caller gets its own user-specific desc. An
		// empty desc is returned as cached.
		String cachedDesc = data.get("desc");
		if(cachedDesc != null && !cachedDesc.isEmpty()){
			TreeMap<String,String> userMap = new TreeMap<String,String>(data);
			userMap.put("desc", InlineImageUtil.getInstance().appendImageToken(cachedDesc, "user_notification_template", notifyid, ServiceDeskUtil.getInstance().getUserId()));
			data = new ReadOnlyMap<String,String> (userMap);
		}
		logger.log(Level.FINER,"getnotiftempinfo() data ::"+data);
		return data;
	}

	/**
	 * Returns {subject, message} from the Change_Status_Default notification row, cached under
	 * "DEFAULT_NOTIFICATION_CONTENT". The body key here is "message", whereas getNotifTempInfo
	 * uses "desc".
	 */
	public ReadOnlyMap<String, String> getDefaultTempContent() throws Exception{

		TreeMap<String , String> map = new TreeMap<String ,String>();

		List tableNames = new ArrayList();
		tableNames.add("NotificationContent");
		ReadOnlyMap<String,String> data = (ReadOnlyMap<String,String>)CacheUtil.getFromCache("DEFAULT_NOTIFICATION_CONTENT", tableNames, true);
		if(data == null){
			Criteria cri  = new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"),"Change_Status_Default", QueryConstants.EQUAL);
			DataObject dataObject = DataAccessUtil.getInstance().get("NotificationContent", cri);
			Row row = dataObject.getRow("NotificationContent");
			map.put("subject", row.get("SUBJECT").toString());
			map.put("message", row.get("CONTENT").toString());
			data = new ReadOnlyMap<String,String> (map);
			CacheUtil.addToCache("DEFAULT_NOTIFICATION_CONTENT", data, tableNames);
		}
		logger.log(Level.FINER,"getdefaulttempcontent() data::"+data);
		return data;
	}
}
