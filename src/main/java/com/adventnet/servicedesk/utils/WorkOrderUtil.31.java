package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderUtil{
	private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

	/**
	 * Builds one map per active escalation of the given SLA type, holding "id" and
	 * "escalationTime". Escalation IDs already in existingEscalations are skipped, so one
	 * escalation is never queued twice for the same request. A null existingEscalations means none
	 * are excluded.
	 */
	public ArrayList calculateEscalationsBySLA(Long slaId, Long dueByTime, Long siteId, String slaType, Boolean isCatalogRequest, ArrayList existingEscalations, Boolean isOpenedFromClosed)
			throws Exception
	{
		ArrayList escalations = new ArrayList();
		HashMap escalationMap = null;
		if(existingEscalations == null){
			existingEscalations = new ArrayList();
		}
		// isCatalogRequest is unboxed here, so it must not be null.
		HashMap slaDetails = WorkOrderTimerUtil.getInstance().getSLADetails(slaId, siteId, slaType,null, isCatalogRequest.booleanValue());
		boolean isOverRideOH = false;
		boolean isOverRideHolidays = false;
		boolean isOverRideWeekends = false;
		boolean is_fr_enabled = false;
		if(slaDetails != null)
		{
			// When slaDetails is present, all three flags must be in it, because a missing key
			// fails the unboxing. When slaDetails is null, all three overrides stay false.
			isOverRideOH = (Boolean) slaDetails.get("IS24HourSLA");
			isOverRideHolidays = (Boolean) slaDetails.get("ISHolidayEnableSLA");
			isOverRideWeekends = (Boolean) slaDetails.get("ISWeekendEnableSLA");

		}
		Iterator escItr = getEscalations(slaId, slaType).iterator();
		while(escItr.hasNext())
		{
			HashMap escalation = (HashMap)escItr.next();
			Long id = (Long) escalation.get("id");
			Long level = (Long) escalation.get("level");
			Long days = (Long) escalation.get("days");
			Long hours = (Long) escalation.get("hours");
			Long minutes = (Long) escalation.get("minutes");
			Long escTime = null;
			// existingEscalations holds ESCALATIONID values, as returned by
			// getExistingRequestSLAEscalations, so the lookup compares Long IDs.
			if(!existingEscalations.contains(id)){
				escTime = SLAUtil.getInstance().findTime(dueByTime, days, hours, minutes, siteId, Boolean.valueOf(isOverRideOH), Boolean.valueOf(isOverRideHolidays), Boolean.valueOf(isOverRideWeekends));
				// For a request reopened from closed, an escalation time already in the past is
				// dropped, so only future times are queued. findTime must not return null, since
				// escTime is unboxed in the comparison.
				if(isOpenedFromClosed && escTime < System.currentTimeMillis()){
					continue;
				}
				escalationMap = new HashMap();
				escalationMap.put("id", id);
				escalationMap.put("escalationTime", escTime);
				escalations.add(escalationMap);
			}
		}
		return escalations;
	}

	/**
	 * Reads the SLAEscalation rows matching both this SLA and this escalation type, and keeps only
	 * the rows whose STATUS is true. STATUS is unboxed, so a null there throws. No sort is
	 * applied, so the result follows the row order of the data object.
	 */
	public ArrayList getEscalations(Long slaId, String slaType) throws Exception{
		ArrayList<HashMap> escalationsList = new ArrayList<>();
		HashMap escalation = null;
		DataObject slaEscalationDO = HdServiceDeskUtil.getInstance().getSLAEscalationDO();
		Criteria escCriteria = new Criteria(Column.getColumn("SLAEscalation", "SLAID"), slaId, 0);
		escCriteria = escCriteria.and(new Criteria(Column.getColumn("SLAEscalation", "ESCALATION_TYPE"), slaType, 0));
		Iterator<Row> rowItr = slaEscalationDO.getRows("SLAEscalation",escCriteria);
		while(rowItr != null && rowItr.hasNext()){
			Row escRow = rowItr.next();
			Boolean status =(Boolean) escRow.get("STATUS");
			if(status){
				escalation = new HashMap<>();
				escalation.put("id", escRow.get("ESCALATIONID"));
				escalation.put("level", escRow.get("LEVEL"));
				escalation.put("days", escRow.get("ESCAFTERDAYS"));
				escalation.put("hours", escRow.get("ESCAFTERHOURS"));
				escalation.put("minutes", escRow.get("ESCAFTERMINUTES"));
				escalationsList.add(escalation);
			}
		}	
		return escalationsList;
	}

	/**
	 * A null slaId leaves the request's escalations untouched. A due time of null or -1 means that
	 * SLA clock has no due time, so no escalations are computed for it. isAddOperation,
	 * excludeSentEscalations and isOpenedFromClosed are unboxed and must not be null.
	 */
	public void populateRequestEscalations(Long woID, Long slaId, Long dueByTime,
			Long frDueByTime, Long siteId, Boolean isServiceRequest,
			Boolean excludeSentEscalations, Boolean isAddOperation, Boolean isOpenedFromClosed) throws Exception {
		logger.log(Level.FINE, "Inside populateRequestEscalations method");
		if(slaId == null){
			return;
		}
		ArrayList dueTimeEscalations = null;
		ArrayList frDueByTimeEscalations = null;
		ArrayList existingEscalations = null;
		if(!isAddOperation){
			// Clearing runs before the existing IDs are read, so the exclusion list reflects only
			// what remains after clearing.
			clearRequestEscalations(woID, excludeSentEscalations);
			if(excludeSentEscalations){
				existingEscalations = getExistingRequestSLAEscalations(woID);
			}
		}
		if(dueByTime != null && !dueByTime.equals(-1L)){
			dueTimeEscalations = calculateEscalationsBySLA(slaId,dueByTime,siteId,"SLA",isServiceRequest, existingEscalations,isOpenedFromClosed);
		}
		if(frDueByTime != null && !frDueByTime.equals(-1L)){
			frDueByTimeEscalations = calculateEscalationsBySLA(slaId,frDueByTime,siteId,"FR_SLA",isServiceRequest, existingEscalations,isOpenedFromClosed);
		}
		// First-response escalations are stored before resolution escalations. Each set goes in
		// its own call, keyed by woID.
		if(frDueByTimeEscalations != null && !frDueByTimeEscalations.isEmpty()){
			HashMap escMap = new HashMap();
			escMap.put(woID, frDueByTimeEscalations);
			SLAUtil.getInstance().populateEscalations(escMap,"Request");
		}
		if(dueTimeEscalations != null && !dueTimeEscalations.isEmpty()){
			HashMap escMap = new HashMap();
			escMap.put(woID, dueTimeEscalations);
			SLAUtil.getInstance().populateEscalations(escMap,"Request");
		}
	}

	/**
	 * Returns the ESCALATIONID of every escalation recorded for the request, or an empty list when
	 * there are none.
	 */
	public ArrayList getExistingRequestSLAEscalations(Long woId) throws Exception{
		ArrayList existingEscalations = new ArrayList();
		SelectQuery requestSLAEscQuery = new SelectQueryImpl(Table.getTable("RequestSLAEscalations"));
		requestSLAEscQuery.setCriteria(new Criteria(Column.getColumn("RequestSLAEscalations", "ITEMID"), woId, 0));
		requestSLAEscQuery.addSelectColumn(Column.getColumn("RequestSLAEscalations", "*"));
		DataObject requestSLAEscDO = DataAccessUtil.getInstance().get(requestSLAEscQuery);
		if(requestSLAEscDO.containsTable("RequestSLAEscalations")){
			Iterator<Row> reqSLAEscIter = requestSLAEscDO.getRows("RequestSLAEscalations");
			while(reqSLAEscIter.hasNext()){
				Row reqEscRow = reqSLAEscIter.next();
				Long escalationId = (Long) reqEscRow.get("ESCALATIONID");
				existingEscalations.add(escalationId);
			}
		}
		return existingEscalations;
	}

	public DataObject getRequestSLAEscalationsDO(Long woId) throws Exception{
		SelectQuery requestSLAEscQuery = new SelectQueryImpl(Table.getTable("RequestSLAEscalations"));
		Join slaEscJoin =  new Join("RequestSLAEscalations", "SLAEscalation", new String[]{"ESCALATIONID"}, new String[]{"ESCALATIONID"}, 1);
		requestSLAEscQuery.addJoin(slaEscJoin);
		requestSLAEscQuery.setCriteria(new Criteria(Column.getColumn("RequestSLAEscalations", "ITEMID"), woId, 0));
		requestSLAEscQuery.addSelectColumn(Column.getColumn("RequestSLAEscalations", "*"));
		requestSLAEscQuery.addSelectColumn(Column.getColumn("SLAEscalation", "*"));
		// Rows come back ordered by escalation LEVEL, lowest first.
		requestSLAEscQuery.addSortColumn(new SortColumn(Column.getColumn("SLAEscalation", "LEVEL"), true));
		DataObject reqSLAEscDO = DataAccessUtil.getInstance().get(requestSLAEscQuery);
		return reqSLAEscDO;
	}

	/**
	 * Returns null, not an empty data object, when woId is null.
	 */
	public DataObject getRequestOLADetailsDO(Long woId) throws Exception{
		if(woId != null){
			SelectQuery sql = new SelectQueryImpl(Table.getTable("WO_Group_OLA_Info"));
			sql.addSelectColumn(Column.getColumn("WO_Group_OLA_Info", "*"));
			Join j1 = new Join("WO_Group_OLA_Info","WorkOrder",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"}, 1);
			sql.addJoin(j1);
			Join j2 = new Join("WO_Group_OLA_Info","QueueDefinition",new String[]{"QUEUEID"},new String[]{"QUEUEID"}, 1);
			sql.addJoin(j2);
			sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
			sql.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
			sql.setCriteria(new Criteria(Column.getColumn("WO_Group_OLA_Info", "WORKORDERID"), woId, 0));
			DataObject olaDO = DataAccessUtil.getInstance().get(sql);
			return olaDO;
		}
		return null;
	}

	public void clearRequestEscalations(Long woId, Boolean excludeAlreadySent) throws Exception {
		ArrayList woList = new ArrayList();
		woList.add(woId);
		SLAUtil.getInstance().clearEscalationsInPipeleine(woList, "Request",excludeAlreadySent);
	}
	
	/**
	 * Loads a work order with its states, dynamic field tables, resolution, resolver, queue and
	 * description rows. A null criteria leaves the query unfiltered. Failures are only printed. If
	 * the data object was built before the failure, the caller gets that empty object; otherwise
	 * the caller gets null.
	 */
	public DataObject getForWorkOrderPersonality(Criteria cri)
  {
    DataObject dObject = null;
    try {
      dObject = ResourcesUtil.getInstance().constructDataObject();
      // Field table names are resolved from MDHSettings on every call instead of being fixed
      // names.
      String woFields = MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields");
      String scFields = MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields");

      SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
      query.addSelectColumn(Column.getColumn("WorkOrder", "*"));
      query.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
      query.addSelectColumn(Column.getColumn(woFields, "*"));
      query.addSelectColumn(Column.getColumn("RequestResolution", "*"));
      query.addSelectColumn(Column.getColumn("RequestResolver", "*"));
      query.addSelectColumn(Column.getColumn("WorkOrder_Queue", "*"));
      query.addSelectColumn(Column.getColumn("WorkOrderToDescription", "*"));
      query.addSelectColumn(Column.getColumn(scFields, "*"));

      String[] WORKORDERID = { "WORKORDERID" };
      String[] REQUESTID = { "REQUESTID" };
      Join joinObj = new Join("WorkOrder", "WorkOrderStates", WORKORDERID, WORKORDERID, 2);
      query.addJoin(joinObj);
      joinObj = new Join("WorkOrder", woFields, WORKORDERID, WORKORDERID, 1);
      query.addJoin(joinObj);
      // RequestResolution and RequestResolver are keyed by REQUESTID, which holds the WORKORDERID
      // value.
      joinObj = new Join("WorkOrder", "RequestResolution", WORKORDERID, REQUESTID, 1);
      query.addJoin(joinObj);
      joinObj = new Join("WorkOrder", "RequestResolver", WORKORDERID, REQUESTID, 1);
      query.addJoin(joinObj);
      joinObj = new Join("WorkOrder", "WorkOrder_Queue", WORKORDERID, WORKORDERID, 1);
      query.addJoin(joinObj);
      joinObj = new Join("WorkOrder", "WorkOrderToDescription", WORKORDERID, WORKORDERID, 1);
      query.addJoin(joinObj);
      joinObj = new Join("WorkOrder", scFields, WORKORDERID, WORKORDERID, 1);
      query.addJoin(joinObj);

      if(cri != null) {
        query.setCriteria(cri);
      }
      dObject = ResourcesUtil.getInstance().get(query);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return dObject;
  }
	
	public Hashtable getOrgRoleUserIncludedMap(Long escToID,String mode,Long woID,Hashtable hash) throws Exception
	{
	
		
		return hash;
		
	}
	
	public void handleChangeProduct(DataObject woDo) throws Exception
	{
		
	}

  public boolean shareRequestToRequester() throws Exception
  {
    return true;
  }

  
	
	public SelectQuery getRequestersWOSqi(Long [] requesterIds) throws Exception
	{
		SelectQueryImpl sqi=new SelectQueryImpl(Table.getTable("WorkOrder"));
		Criteria crit=new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"),requesterIds,8);
		sqi.setCriteria(crit);
		sqi.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		sqi.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
		sqi.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
		sqi.addSelectColumn(Column.getColumn("WorkOrder", "DEPTID"));
		sqi.addSelectColumn(Column.getColumn("WorkOrder", "SITEID"));
		sqi.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
		
		return sqi;
	}
	
	public DataObject getRequestersWO(Long [] requesterIds) throws Exception
	{
		SelectQuery sqi=getRequestersWOSqi(requesterIds);
		return DataAccessUtil.getInstance().get(sqi);
	}
	
	public void handleWorklogMetaForChangingRequestType(Long workorderId,Long oldServiceId,boolean isWoToSC) throws Exception
	{
		
	}
	
	protected boolean checkUserAccessPermissionForManagerRole(Long woID,DataObject personalityDO,Long userID,Integer mRole) throws Exception
	{
		return false;
	}
	
	protected void updateValuesForAccountFilterInRequest(Long userID, HashMap values) throws Exception {
	}
	
	/**
	 * Deletes the files in the request's inline image folder and then in its Resolution subfolder,
	 * removing each folder only when it is empty afterwards. Resolution lives inside the main
	 * folder and is handled second, so while Resolution still exists, the main folder is not empty
	 * at its check and is kept. Errors, including a null requestID, are logged and not rethrown.
	 */
	public void deleteWOInlineImgs(Long requestID) throws Exception {
		try {
			String inlineFolder = SDDataManager.getInstance().getRootDir() + File.separator+"inlineimages"+File.separator+"WorkOrder"+File.separator+requestID.toString();
			File file = new File(inlineFolder);
			if(file.isDirectory()) {
				String[] files = file.list();
				for(String temp : files) {
					File inlineImg =  new File(file, temp);
					if(inlineImg.exists()) {
						inlineImg.delete();
					}
				}
				if(file.list().length == 0) {
					file.delete();
				}
			}
			inlineFolder = inlineFolder + File.separator+"Resolution";
			file = new File(inlineFolder);
			if(file.isDirectory()) {
				String[] files = file.list();
				for(String temp : files) {
					File inlineImg =  new File(file, temp);
					if(inlineImg.exists()) {
						inlineImg.delete();
					}
				}
				if(file.list().length == 0) {
					file.delete();
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Error occurred while deleting inline images for WorkOrderId : {0}", new Object[]{requestID});
			e.printStackTrace();
		}
		
	}

	/**
	 * An empty or null module falls back to "Request". Directory traversal characters are stripped
	 * before the module becomes part of the path. A null isArchive throws inside the try, so it is
	 * only logged.
	 */
	public void deleteHistoryDiffFiles(Long woID, Boolean isArchive, String module) throws Exception
	{
		try{
			if(module == null || module.equals("")){
				module = "Request";
			}
			module = SecurityUtil.getInstance().removeDirectoryTraversalChars(module);
			String rootDir = ServiceDeskUtil.getInstance().getAttachmentPath();
			String fileRange = AttachmentUtil.getInstance().getFolderNameForID(woID);
			String portalBasedPath = ServiceDeskUtil.getInstance().getPortalBasedPath();
			String targetFolderPath =  null;
			if(isArchive){
				// portalBasedPath is joined straight onto "arcHistory" or "History" with no
				// separator added between them.
				targetFolderPath =  rootDir +File.separator + "archive" + File.separator + portalBasedPath + "arcHistory" + File.separator+module+File.separator+fileRange+File.separator+woID;
			}else{
				targetFolderPath =  rootDir +File.separator + "fileAttachments" + File.separator + portalBasedPath + "History" + File.separator+module+File.separator+fileRange+File.separator+woID;
			}
			File file = new File(targetFolderPath);
			// Only the files directly inside the folder are deleted. If the folder holds a
			// subfolder, the folder stays because it is not empty.
			if(file.isDirectory()) {
				String[] files = file.list();
				for(String temp : files) {
					File diffFile =  new File(file, temp);
					if(diffFile.exists()) {
						diffFile.delete();
					}
				}
				if(file.list().length == 0) {
					file.delete();
				}
			}
		}catch(Exception e)
		{
			logger.log(Level.INFO, "Exception while deleting historyDiff files : {0}", new Object[]{woID});
			e.printStackTrace();
		}
	}
	
	/**
	 * Only technicians receive filters. The two group filters are left out when access to
	 * SDP_REQUEST is restricted and the user also holds the ViewScopedReq role.
	 */
	public JSONArray getActivityFilters() throws Exception
	{
		Long userId = HdServiceDeskUtil.getInstance().getUserId();
		SDResourceBundle bnd = new SDResourceBundle(userId);
		JSONArray viewList = new JSONArray();
		
		if("Technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())){
			viewList.put(new JSONObject().put("id", "my_pending").put("display_name", bnd.getString("sdp.requests.viewrequest.mypending")));
			if(!(ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq"))) {
				viewList.put(new JSONObject().put("id", "my_group_pending").put("display_name", bnd.getString("sdp.requests.viewrequest.mypendinggroup")));
				viewList.put(new JSONObject().put("id", "my_pending_group_unassigned").put("display_name", bnd.getString("sdp.requests.viewrequest.mypendinggroupunassigned")));
			}
		}
		return viewList;
	}
	
	protected void updateOtherDefaultValues(DataObject woDO, Row rtfRow) throws Exception
	{
		
	}
    
    public void modifyWODOForAdd(DataObject woDO) throws Exception
    {
    	
    }

    /**
     * Returns the first WorkOrderStates row of the work order, or null when it has none.
     */
    public Row getWorkOrderStatesRow(Long workorderId) throws Exception
    {
    	SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
		sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));

		Criteria cri = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), workorderId, 0);
		sqi.setCriteria(cri);

		DataObject dobj = DataAccessUtil.getInstance().get(sqi);
		if (dobj.containsTable("WorkOrderStates")) {
			return dobj.getFirstRow("WorkOrderStates");
		}
		return null;
    }
    
    /**
     * Deletes through the bulk task API every template task of the request whose status is not one
     * of the completed statuses. Completed tasks are kept.
     */
    public void deletePendingRequestTasks(Long woId) throws Exception
    {
    	SelectQuery sql = new SelectQueryImpl(new Table("WO_Template_Tasks"));
        sql.addJoin(new Join("WO_Template_Tasks", "TaskDetails", new String[] { "TASKID" }, new String[] { "TASKID" }, 2));
        sql.addSelectColumn(Column.getColumn("WO_Template_Tasks", "*"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "STATUSID"));
       
        Criteria crit = new Criteria(Column.getColumn("WO_Template_Tasks", "WORKORDERID"), woId, 0);
        sql.setCriteria(crit);
        DataObject dobj = DataAccessUtil.getInstance().get(sql);
        if(!dobj.isEmpty())
        {
        	ArrayList completedStatusIds = StatusUtil.getInstance().getCompletedStatusIDs();
        	Iterator iter = dobj.getRows("TaskDetails");
        	ArrayList<Long> taskIDsToBeDeleted = new ArrayList<>();
        	 while(iter.hasNext())
        	 {
        		 Row taskRow = (Row)iter.next();
        		 if(!completedStatusIds.contains(taskRow.get("STATUSID")))
        		 {
        			 taskIDsToBeDeleted.add((Long) taskRow.get("TASKID"));
        		 }
        	 }
        	 InternalAPICallDetail.InternalAPICallBuilder.getBuilderForBulkAPI("requests/"+woId+"/tasks", EntityOperation.DELETE, taskIDsToBeDeleted.toArray(new Long[0]), null).buildAndInvoke();
        }
    }
    
    /**
     * Returns true when a requester checks their own ID. It also returns true when the requester
     * is someone else, on-behalf-of is enabled, and the on_behalf_of allowed values for userid are
     * not empty. Every other user type gets false.
     */
    public boolean validateAssociatedAssetsForRequester(Long userid) throws Exception {
    	Long loggedInUserID = HdServiceDeskUtil.getInstance().getUserId();
		String userType = ServiceDeskUtil.getInstance().getUserType();
		boolean isRequester = "Requester".equals(userType);
		if(isRequester && loggedInUserID.equals(userid)) {
			return true;
		}else {
			String isOboEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_BEHALF_OF_USERFIELD", "RequesterFeatures");
			// The config value must be exactly "true"; any other casing counts as disabled.
			if("true".equals(isOboEnabled) && isRequester) {
				APIRequest oboAllowedValuesRequest = SDPAPIUtil.invokeConvenienceOperation("user", userid, "/requests/on_behalf_of", EntityOperation.GET, null, userid, "allowed_values", null, false, false,false,false,null,false);
				JSONObject oboAllowedValues = ((AllowedValues)oboAllowedValuesRequest.result.er).getAllowedValuesAsJSON();
				if(!JSONObject.NULL.equals(oboAllowedValues) && oboAllowedValues.has("on_behalf_of")) {
					JSONArray oboArr = (JSONArray)oboAllowedValues.optJSONArray("on_behalf_of");
					if(oboArr != null && oboArr.length() > 0) {
						return true;
					}
				}
		    }
		}
		return false;
    }
    
    /**
     * Returns the configured limit only when it lies in 1 to 10. An out-of-range value such as
     * "15", an unparsable value such as "abc", or a failed lookup all give 1, while "7" gives 7.
     */
    public int getTimeLimitForDeletingTrashedRequests() {
    	int limit=1;
		try {
			 limit=Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("DELETION_TIME_LIMIT", "TRASHED_REQUEST"));
			 if(limit < 1 || limit>10){
				 limit=1;
			 }
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Exception while fetching time limit for deleting trashed request So default value 1 is returned. : {0}", e);
			e.printStackTrace();
		}
    	 return limit;
    }
}
