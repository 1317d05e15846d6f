package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.tasks.TaskClosingRulesUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class WorkOrderUtil {

	private HdServiceDeskUtil sdUtil = null;
	private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

	/**
	 * Restarts a request's clock only when every gate passes. The stop-timer setting is not
	 * "false", no multilevel approval is pending, the request has a status, and that status is
	 * both pending and stop-clock. Any failed gate returns silently.
	 */
	public void startTimer(Long woID, WorkOrderAPIUtil.INTERNAL_OPERATIONS internalOperationName) throws Exception {
		
			String stopTimerConfig=ServiceDeskUtil.getInstance().getStopTimer();
			if("false".equals(stopTimerConfig)){
				return;
			}
			Long finalStatus = RequestMLAUtil.getInstance().getRequestApprovalStatus(woID);
			/*
			 * Start the timer only if the multilevel approval is no longer pending.
			 */
			if (RequestMLAUtil.getInstance().isStatusTypePending(finalStatus)) {
				return;
			}

			String currentStatusID = WorkOrderUtil.getInstance().getWorkOrderStatus(woID.toString());
			if(currentStatusID == null){
				return;
			}

			// All three criteria must match one StatusDefinition row. A status that stops the
			// clock but is not pending, or the reverse, leaves the timer stopped.
			DataObject stDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
			Criteria pending = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, QueryConstants.EQUAL);
			Criteria statusCr = new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), new Long(currentStatusID), QueryConstants.EQUAL);
			Criteria stopClock = new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), Boolean.TRUE, QueryConstants.EQUAL);
			statusCr = statusCr.and(pending);
			statusCr = statusCr.and(stopClock);
			Iterator it = stDO.getRows("StatusDefinition", statusCr);
			if(!it.hasNext()){
				return;
			}
			logger.log(Level.INFO, "start timer invoked for woID : {0} finalstatus : {1}", new Object[]{woID, finalStatus});
			startRequestTimerUponApprovalOrEditorCompleted(woID, internalOperationName, finalStatus);
    }

	/**
	 * An approved request is not updated here. Its temporary bean gets the Open status and is
	 * handed to RequestMLAUtil to apply later. Any other final status, including null, moves the
	 * request to Open at once as the system user.
	 */
	public void startRequestTimerUponApprovalOrEditorCompleted(Long woId, WorkOrderAPIUtil.INTERNAL_OPERATIONS internalOperationName, Long finalStatus) throws Exception {
		if (finalStatus != null && finalStatus.equals(MultiLevelApprovalUtil.approved)) {
			WorkOrder woBean = (WorkOrder) EntityBeanUtil.getTempObject("request", woId);
			woBean.setStatusID(HdServiceDeskUtil.getInstance().getStatusID("Open"));
			RequestMLAUtil.getInstance().setRequestUpdateInputBean(woBean);
			return;
		}
		Long systemId = ServiceDeskUtil.getInstance().getSystemUser();
		JSONObject outputJSON = WorkOrderUpdateAPIUtil.getInstance().updateStatusForRequest(woId, systemId, HdServiceDeskUtil.getInstance().getStatusID("Open"), null, true, null, internalOperationName);
		// The STARTTIMER history row is written only when the update reports "success". A failed
		// status change leaves no history entry.
		if (outputJSON.has("operation_status") && "success".equals(outputJSON.getString("operation_status"))) {
			DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
			Long createdTime = new Long(System.currentTimeMillis());
			Row historyRow = new Row("WorkOrderHistory");
			historyRow.set("WORKORDERID", woId);
			historyRow.set("OPERATIONOWNERID", systemId);
			historyRow.set("OPERATION", "STARTTIMER");
			historyRow.set("OPERATIONTIME", createdTime);
			historyRow.set("DESCRIPTION", "System, Open");
			historyDO.addRow(historyRow); //No I18N
			DataObject addedHistory = ResourcesUtil.getInstance().add(historyDO);
			ResourcesUtil.getInstance().update(addedHistory);
		}
	}

    
    /**
     * Returns true if any WorkOrderStates row has a non-zero EDITING_STATUS. Otherwise it returns
     * true only if Form_Customizer has an "editor" field whose INDEX_REQ is not -1. Both lookups
     * are cached. Any exception gives false.
     */
    public boolean showIMFiltersForRequesters() {
        try {
        	Boolean wos = (Boolean) CacheUtil.getFromCache("IM_WORKORDERSTATES");
        	if(wos == null) {
        		Criteria wosC = new Criteria(Column.getColumn("WorkOrderStates", "EDITING_STATUS"), 0, QueryConstants.NOT_EQUAL);
        		SelectQuery sq = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
        		sq.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        		sq.addSelectColumn(Column.getColumn("WorkOrderStates", "EDITING_STATUS"));
        		sq.setRange(new Range(1,1));
        		DataObject wosD = DataAccessUtil.getInstance().get("WorkOrderStates",wosC);
        		if(wosD.isEmpty()) {
        			wos = Boolean.FALSE;
        		}else {
        			wos = Boolean.TRUE;
        		}
        		// Unlike the form-customizer entry below, this cache entry is registered with an
        		// empty table list.
        		ArrayList tables = new ArrayList();
        		CacheUtil.addToCache("IM_WORKORDERSTATES", wos, tables);
        	}
        	
        	if(wos) {
        		return true;
        	}else {
        		DataObject dob = (DataObject) CacheUtil.getFromCache("IM_FORM_CUSTOMIZER");
        		if(dob == null) {
        			Criteria formCust = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), "editor", QueryConstants.EQUAL);
        			formCust = formCust.and(new Criteria(Column.getColumn("Form_Customizer", "INDEX_REQ"), -1, QueryConstants.NOT_EQUAL));
        			dob = DataAccessUtil.getInstance().get("Form_Customizer", formCust);
        			ArrayList tables = new ArrayList();
        			tables.add("Form_Customizer");
            		CacheUtil.addToCache("IM_FORM_CUSTOMIZER", dob, tables);
        		}
        		if(dob.isEmpty()) {
        			return false;
        		}
        		return true;
        	}
        	
        } catch(Exception e){
   				e.printStackTrace();
        }

        return false;
    }

	public void updateCMDB(String operation, WorkOrder newBean) throws Exception {

		// Counts change only for created or copied requests whose status is pending, and only when
		// a service or primary asset is set. The asset count uses the CIs tied to the work order's
		// assets, not the asset ID.
		if (sdUtil.isCMDBEnabled()) {

			Long serviceID = newBean.getServiceCategoryID(); //No I18N
			Long assetID = newBean.getPrimaryAsset() != null ? newBean.getPrimaryAsset().getLong("id") : null; //No I18N
			Long statusID = newBean.getStatusID(); //No I18N
			Long woID = newBean.getWorkOrderID();
			ArrayList ciIDs = new ArrayList();

			if (operation.equals("CreateRequest") || operation.equals("CopyRequest")) {
				if ((serviceID != null) || (assetID != null)) {
					if (sdUtil.getIsPending(statusID)) {
						if (serviceID != null) {
							HdCMDBUtil.getInstance().incrementCount(serviceID, "Request", "service");
						}
						if (assetID != null) {
							HdCMDBUtil.getInstance().incrementCount(WorkOrderToAssetUtil.getInstance().getAssociatedCIIDsFromAssets(woID), "Request");
						}
					}
				}
			}
		}
	}

	/**
	 * True when exactly one value is null, or both are set and differ. Two nulls count as
	 * unchanged.
	 */
	public boolean isFieldChanged(Long oldId, Long newId) {
		boolean isFieldChanged = false;

		if ((oldId != null) && (newId != null)) {
			if (!oldId.equals(newId)) {
				isFieldChanged = true;
			}
		} else if ((oldId == null && newId != null) || (oldId != null && newId == null)) {
			isFieldChanged = true;
		}
		return isFieldChanged;
	}

	/**
	 * Returns one Hashtable per draft on the request, newest LASTUPDATEDTIME first. Each holds the
	 * draft ID, the author's first name, the user ID and the raw millisecond time.
	 */
	public Vector getDrafts(Long woID) throws Exception {

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Drafts_Notification"));
		sql.addSelectColumn(Column.getColumn(null, "*"));
		sql.addSortColumn(new SortColumn(Column.getColumn("Drafts", "LASTUPDATEDTIME"), false));
		Join join = new Join("Drafts_Notification", "AaaUser", new String[] { "USERID" }, new String[] { "USER_ID" }, 2);
		Join join2 = new Join("Drafts_Notification", "Drafts", new String[] { "DRAFTID" }, new String[] { "DRAFTID" }, 2);
		sql.addJoin(join);
		sql.addJoin(join2);
		Criteria crit = new Criteria(Column.getColumn("Drafts_Notification", "WORKORDERID"), woID, QueryConstants.EQUAL);
		sql.setCriteria(crit);
		DataObject dataObject = DataAccessUtil.getInstance().get(sql);
		Iterator iter = dataObject.getRows("Drafts_Notification");
		Vector v = new Vector();
		if (iter != null) {
			SimpleDateFormat dateFormatter = new SimpleDateFormat("d MMM yyyy,HH:mm", Locale.US);
			while (iter.hasNext()) {
				Hashtable h = new Hashtable();
				Row row = (Row) iter.next();
				String draftID = (row.get("DRAFTID")).toString();
				Long user_id = (Long) row.get("USERID");

				Row draftsRow = new Row("Drafts");
				draftsRow.set("DRAFTID", new Long(draftID));
				Iterator draftItr = dataObject.getRows("Drafts", draftsRow);
				if (draftItr.hasNext()) {
					draftsRow = (Row) draftItr.next();
				}
				long updateTime = Long.parseLong(draftsRow.get("LASTUPDATEDTIME").toString());
				String updatedTime = dateFormatter.format(new Long(updateTime));
				Row aaaRow = null;
				Iterator aaaItr = dataObject.getRows("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), user_id, QueryConstants.EQUAL));
				if (aaaItr.hasNext()) {
					aaaRow = (Row) aaaItr.next();
				}
				String userName = (aaaRow.get("FIRST_NAME")).toString();
				h.put("DRAFTID", draftID); //No I18N
				h.put("USERNAME", userName); //No I18N
				h.put("USERID", user_id); //No I18N
				h.put("LASTUPDATEDTIME", updateTime);
				// Hashtable rejects null values, so REPLY_TYPE is added only when present.
				if (row.get("REPLY_TYPE") != null) {
					h.put("REPLY_TYPE", (String) row.get("REPLY_TYPE"));
				}
				v.add(h);
			}
		}
		return v;
	}
	
	/**
	 * Collects every WORKORDERID from the rows and sets the given column to false on all of them
	 * in one IN update.
	 */
	public void detachMappedIncidents(Iterator woIdList ,String columnName) throws Exception{
		ArrayList woArrayList =  new ArrayList();
		while(woIdList.hasNext()){
			Row r = (Row)woIdList.next();
			long workorderid = Long.valueOf((r.get("WORKORDERID")).toString());
			woArrayList.add(workorderid);
		}
		updateWorkOrder_MappedFields(columnName,false,woArrayList);
	}
	
	public void updateWorkOrder_MappedFields(String columnName, boolean isAvailability,long workorderid) throws Exception{
		UpdateQueryImpl mappedFieldUpdateQuery = new UpdateQueryImpl("WorkOrder");
		Criteria c1 = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workorderid, QueryConstants.EQUAL);
		mappedFieldUpdateQuery.setCriteria(c1);
		mappedFieldUpdateQuery.setUpdateColumn(columnName, isAvailability);
		ResourcesUtil.getInstance().update(mappedFieldUpdateQuery);
	}
	
	public DataObject getDataObjectForTable(String tableName, String columnName,String search) throws Exception{
		Criteria criteria = new Criteria(Column.getColumn(tableName,columnName), (String) search, QueryConstants.EQUAL);
		DataObject dataObject = DataAccessUtil.getInstance().get(tableName,criteria);
		return dataObject;
	}
	
	public void updateWorkOrder_MappedFields(String columnName, int intStatus,long workorderid) throws Exception{
		UpdateQueryImpl mappedFieldUpdateQuery = new UpdateQueryImpl("WorkOrder");
		Criteria c1 = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workorderid, QueryConstants.EQUAL);
		mappedFieldUpdateQuery.setCriteria(c1);
		mappedFieldUpdateQuery.setUpdateColumn(columnName, intStatus);
		ResourcesUtil.getInstance().update(mappedFieldUpdateQuery);
	}
	
	public void updateWorkOrder_MappedFields(String columnName, boolean isAvailability,ArrayList workorderid) throws Exception{

		UpdateQueryImpl mappedFieldUpdateQuery = new UpdateQueryImpl("WorkOrder");
		Criteria c1 = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workorderid.toArray(), QueryConstants.IN);
		mappedFieldUpdateQuery.setCriteria(c1);
		mappedFieldUpdateQuery.setUpdateColumn(columnName, isAvailability);
		ResourcesUtil.getInstance().update(mappedFieldUpdateQuery);
	}
	

	/**
	 * Only the WorkOrder row inside woDO is changed; nothing is written to the database here. Both
	 * SLA times stay 0 when the request has no SLA or its SLA details are missing.
	 */
	public void handle_ActualSLATime(DataObject woDO) throws Exception {
		// updating the SLA time in workorder;
		Row woRow = woDO.getRow("WorkOrder");

		Long updated_SLA = (Long) woRow.get("SLAID");
		Long sladefinitionTime = 0L;
		Long resSLAdefinitionTime = 0L;
		if (updated_SLA == null) {
			woRow.set("ACTUAL_SLA_RESOLUTION_TIME", sladefinitionTime);
			woRow.set("ACTUAL_SLA_RESPONSE_TIME", resSLAdefinitionTime);
		} else {
			// Get OperationalHourDetails
			Long updated_site = (Long) woRow.get("SITEID");
			Long createdtime = (Long) woRow.get("CREATEDTIME");

			Boolean is_service_request = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");

			HashMap slaDetails = WorkOrderTimerUtil.getInstance().getSLADetails(updated_SLA, updated_site, "SLA", null, is_service_request);
			HashMap resSLADetails = WorkOrderTimerUtil.getInstance().getSLADetails(updated_SLA, updated_site, "FR_SLA", null, is_service_request);

			if (slaDetails != null) {
				// Operational hours come from the site at the request's creation time. The
				// resolution SLA's 24-hour flag decides them, and the response time is computed
				// against the same result.
				HashMap operationalDetails = OperationalHourUtil.getInstance().returnSiteCommonDetailsInMs(null, updated_site, createdtime, ServiceDeskUtil.getInstance().getTimeZone(updated_site), (Boolean) slaDetails.get("IS24HourSLA"));
				sladefinitionTime = WorkOrderTimerUtil.getInstance().getSLADeltaTime(slaDetails, operationalDetails);
				resSLAdefinitionTime = WorkOrderTimerUtil.getInstance().getSLADeltaTime(resSLADetails, operationalDetails);

				woRow.set("ACTUAL_SLA_RESOLUTION_TIME", sladefinitionTime);
				woRow.set("ACTUAL_SLA_RESPONSE_TIME", resSLAdefinitionTime);

			} else {
				woRow.set("ACTUAL_SLA_RESOLUTION_TIME", sladefinitionTime);
				woRow.set("ACTUAL_SLA_RESPONSE_TIME", resSLAdefinitionTime);
			}
		}
	}

    /**
     * toString gives the GlobalConfig PARAMETER value that setLastUpdateTimeInDO matches for the
     * action.
     */
    public enum WOAction {
            TECH_EDIT("TECH_EDIT"),         //No I18N
            TECH_MERGE("TECH_MERGE"),
            TECH_REPLY("TECH_REPLY"),
            TECH_NOTES("TECH_NOTES"),
            TECH_APPROVAL("TECH_APPROVAL"),
            TECH_WORKLOG("TECH_WORKLOG");	//No I18N

            private String gcActionStr;
            WOAction(String actionStrArg){
                    gcActionStr = actionStrArg;
            }
            @Override
            public String toString(){
                return gcActionStr;
            }
    }


    /**
     * Stamps LAST_TECH_UPDATE only if GlobalConfig has category TECH_LAST_UPDATE, this action as
     * parameter, and value "true". Returns true only if at least one WorkOrderStates row was
     * stamped. A DataObject with no such rows returns false even when enabled.
     */
    public boolean setLastUpdateTimeInDO(DataObject workOrderDO,WOAction action) throws Exception{
            boolean isModified = false;
            DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            Criteria catCriteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"TECH_LAST_UPDATE",QueryConstants.EQUAL);
			Criteria paramCriteria=new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),action.toString(),QueryConstants.EQUAL);
			Criteria pValueCriteria=new Criteria(Column.getColumn("GlobalConfig","PARAMVALUE"),"true",QueryConstants.EQUAL);
            Criteria criteria = catCriteria.and(paramCriteria.and(pValueCriteria));
            Row gcRow = globalConfigDO.getRow("GlobalConfig",criteria);
            if(gcRow!=null){
                    Iterator rowItr = workOrderDO.getRows("WorkOrderStates");
                    while(rowItr.hasNext()){
                            Row woStates= (Row)rowItr.next();
                            long curTime = System.currentTimeMillis();
                            woStates.set("LAST_TECH_UPDATE", curTime);
                            workOrderDO.updateRow(woStates);
                            isModified = true;
                    }
            }else{
            	logger.log(Level.INFO,"LUT Not set due to Global Config Data for Action ::: {0}" , new Object[]{action.toString()});
            }
            return isModified;
    }


    /**
     * Loads only the two columns needed and writes back only when a row was actually stamped. A
     * request with no WorkOrderStates row is left alone.
     */
    public void setLastUpdateTimeInDB(long workorderId,WOAction action) throws Exception{
    	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
		sql.addSelectColumn(Column.getColumn("WorkOrderStates","WORKORDERID"));
		sql.addSelectColumn(Column.getColumn("WorkOrderStates","LAST_TECH_UPDATE"));

		Criteria criteria = new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"),new Long(workorderId),QueryConstants.EQUAL);
		sql.setCriteria(criteria);
		DataObject woDO = DataAccessUtil.getInstance().get(sql);
		if(!woDO.isEmpty()){
			boolean isModified = setLastUpdateTimeInDO(woDO,action);
			if(isModified){
				ResourcesUtil.getInstance().update(woDO);
			}
		}
    }

	public HashMap getTasksForRequests(ArrayList requestIds) throws Exception
    {
    	logger.log(Level.FINE,"Going to get the task count for requests"); 
    	List<Object[]> resultObj = TaskSummaryUtils.getInstance().getTasksForRequests(requestIds);
		HashMap requestIdHash = getTaskModel(resultObj);
		logger.log(Level.FINE,"Obtained task count for requests");
		return requestIdHash;
    }
    
    /**
     * Builds woId -> Long[4] of {pending, completed, my pending, my completed}. The "my" counts
     * are also included in the totals. For example, a request with a pending and a completed task
     * owned by the current user and one pending task of someone else gives {2, 1, 1, 1}. A null
     * result gives an empty map.
     */
    private HashMap getTaskModel( List<Object[]> resultObj ) throws Exception
    {
    	HashMap requestIdHash = new HashMap();
		if(resultObj == null){
			return requestIdHash;
		}
		
		int rowCount1 = resultObj.size();
		String closeAsCompleted = TaskClosingRulesUtil.getInstance().getTaskClosingRulesStatus();
		for (int i=0; i<rowCount1; i++) {
			// Columns 0, 1, 3 and 4 of each row are task, request, owner and status. Column 2 is
			// not read.
			Long taskId = (Long)(resultObj.get(i))[0];
			Long woId = (Long)(resultObj.get(i))[1];
			Long ownerId = (Long)(resultObj.get(i))[3];
			Long statusId = (Long)(resultObj.get(i))[4];
			Long[] dataArray = (Long[]) requestIdHash.get(woId);
			
			if (dataArray == null) {
				dataArray = new Long[4];
				dataArray[0] = new Long(0); //pending
				dataArray[1] = new Long(0); //completed
				dataArray[2] = new Long(0); //my pending
				dataArray[3] = new Long(0); //my completed
				requestIdHash.put(woId, dataArray);
			}
			Long currentUserId = ServiceDeskUtil.getInstance().getUserId();
			// Whether a task counts as completed depends on the configured closing rules, not on
			// the status alone.
			boolean isPending = !TaskClosingRulesUtil.getInstance().isCompletedTask(statusId, closeAsCompleted);
			logger.log(Level.FINE,"Workorder id {0}, Owner id : {1}, current login id {2}" , new Object[]{woId,ownerId,currentUserId});
			// Tasks with no owner count only toward the totals.
			if (ownerId != null && ownerId.equals(currentUserId)) {
				if (isPending) {
					// The increment unboxes, adds one and stores a new Long back into the array
					// held by the map, so the map needs no second put.
					dataArray[0]++;//pending
					dataArray[2]++;//my pending
				} else {
					dataArray[1]++;//completed
					dataArray[3]++;//my completed
				}
			} else {
				if (isPending) {
					dataArray[0]++;
				} else {
					dataArray[1]++;
				}
			}
			logger.log(Level.FINE,"woid : {0}, ownerId {1}, statusId {2}, taskId {3}" , new Object[]{woId,ownerId,statusId,taskId});
		}
		return requestIdHash;
    }

	/**
	 * The task count is hidden only when the GlobalConfig value is "false", in any case. A missing
	 * row or any other value shows it.
	 */
	public boolean canShowTaskCount() throws Exception {
		DataObject dobj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Request_ListView", QueryConstants.LIKE, false);
		Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Show_Task_Count_In_Request_ListView", QueryConstants.LIKE, false);
		c1 = c1.and(c2);
		Row r1 = dobj.getRow("GlobalConfig", c1);
		logger.log(Level.FINE, "Row is : {0}", r1);
		if (r1 != null) {
			String display = (String) r1.get("PARAMVALUE");
			if ("false".equalsIgnoreCase(display)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Reads one column from the table row whose colToMatch equals requestId.
	 */
	public Object getRequestValue(String tableName,String colName,Long requestId,String colToMatch) throws Exception {
		
		Criteria crit = new Criteria(Column.getColumn(tableName, colToMatch), requestId, QueryConstants.EQUAL);
		Object value = DBUtilities.getInstance().getResultObject(tableName, crit, colName);
		return value;
	}
    

}
