package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.utils.WOAssessmentUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkOrderUtil 
{

	private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
	private static List dcvTabNames = new ArrayList();
	private static List<String> defItiltableList = new ArrayList();
	
	/**
	 * On a cache miss, the defaults are loaded once and the cache is read again. If it is still
	 * empty, null is returned.
	 */
	public Long getDefaultCategory() throws Exception
    {
        Row defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", dcvTabNames, true);
        Long defaultValue = null;
        if(defaultRow == null)
        {
            initReqDefaultValues ();
            defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", dcvTabNames, true);
            if(defaultRow != null)
            	defaultValue = (Long)defaultRow.get("REQCATEGORY");
        }
        else
            defaultValue = (Long)defaultRow.get("REQCATEGORY");
        
	    return defaultValue;
    }
    
    public Long getDefaultLevel() throws Exception
    {
        Row defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", dcvTabNames, true);
        Long defaultValue = null;
        if(defaultRow == null)
        {
            initReqDefaultValues ();
            defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", dcvTabNames, true);
            if(defaultRow != null)
            	defaultValue = (Long)defaultRow.get("REQLEVEL");
        }
        else
            defaultValue = (Long)defaultRow.get("REQLEVEL");
        
	    return defaultValue;
    }
    
    public Long getDefaultMode() throws Exception
    {
        Row defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", dcvTabNames, true);
        Long defaultValue = null;
        if(defaultRow == null)
        {
            initReqDefaultValues ();
            defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", dcvTabNames, true);
            if(defaultRow != null)
            	defaultValue = (Long)defaultRow.get("REQMODE");
        }
        else
            defaultValue = (Long)defaultRow.get("REQMODE");
        
	    return defaultValue;
    }
    
    public Long getDefaultGroup() throws Exception
    {
        Row defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", dcvTabNames, true);
        Long defaultValue = null;
        if(defaultRow == null)
        {
            initReqDefaultValues ();
            defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", dcvTabNames, true);
            if(defaultRow != null)
            	defaultValue = (Long)defaultRow.get("REQGROUP");
        }
        else
            defaultValue = (Long)defaultRow.get("REQGROUP");
        
	    return defaultValue;
    }
    
    /**
     * ITIL defaults are cached as strings and parsed into a Long here. A missing key makes new
     * Long throw NumberFormatException.
     */
    public Long getDefaultImpact() 
    {
    	Hashtable defItilMap=null;
    	Long defImpact=null;
    	defItilMap=(Hashtable)CacheManager.getCacheRepository().getFromCache("ITILRequestDefaultValues", defItiltableList, true);
    	if(defItilMap==null)
    	{
    		initITILReqDefaultValues();
    		defItilMap=(Hashtable)CacheManager.getCacheRepository().getFromCache("ITILRequestDefaultValues", defItiltableList, true);
    		if(defItilMap != null){
    		defImpact=new Long((String)defItilMap.get("DefaultImpactValue"));
    		}
    	}
    	else
    		defImpact=new Long((String)defItilMap.get("DefaultImpactValue"));	    
	    
    	return defImpact;
    }
    
    public Long getDefaultUrency()
    {
    	Hashtable defItilMap=null;
    	Long defUrgency=null;
    	defItilMap=(Hashtable)CacheManager.getCacheRepository().getFromCache("ITILRequestDefaultValues", defItiltableList, true);
    	if(defItilMap==null)
    	{
    		initITILReqDefaultValues();
    		defItilMap=(Hashtable)CacheManager.getCacheRepository().getFromCache("ITILRequestDefaultValues", defItiltableList, true);
    		if(defItilMap != null){
    		defUrgency=new Long((String)defItilMap.get("DefaultUrgencyValue"));
    		}
    	}
    	else 
    		defUrgency=new Long((String)defItilMap.get("DefaultUrgencyValue"));
    	
    	return defUrgency;
    	 
    }
    public Long getDefaultReqType()
    {
    	Hashtable defItilMap=null;
    	Long defReqType=null;
    	defItilMap=(Hashtable)CacheManager.getCacheRepository().getFromCache("ITILRequestDefaultValues", defItiltableList, true);
    	if(defItilMap==null)
    	{
    		initITILReqDefaultValues();
    		defItilMap=(Hashtable)CacheManager.getCacheRepository().getFromCache("ITILRequestDefaultValues", defItiltableList, true);
    		if(defItilMap != null){
    		defReqType=new Long((String)defItilMap.get("DefaultRequestTypeValue"));
    		}
    	}
    	else
    		defReqType=new Long((String)defItilMap.get("DefaultRequestTypeValue")); 
    	
    	return defReqType;
    }
    
    public Hashtable getDaysOfOperation(Long siteId) throws Exception
    {
    	OperationalHourUtil.getInstance();
		Map daysOfOperation = OperationalHourUtil.getOperData(siteId);
		logger.log(Level.FINE, " DaysOfOperation is : {0}",daysOfOperation);
		// Hashtable rejects null keys and values, so the copy throws NullPointerException if the
		// operational data is null or holds nulls.
		return new Hashtable(daysOfOperation);
    }
    
    /**
     * Returns null for a null id or when the query fails. The failure is only logged.
     */
    public DataObject getSLAInformation(Long slaid)
    {
    	DataObject slaDefDO = null;
    	try {
    		if(slaid != null) 
	    	{
	    		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SLADefinition"));
	    		sqi.setCriteria(new Criteria(Column.getColumn("SLADefinition", "SLAID"),slaid,0));
	    		sqi.addSelectColumn(Column.getColumn("SLADefinition", "*"));
	    		slaDefDO = DataAccessUtil.getInstance().get(sqi);
	    	}
    	} catch (Exception e) {
    		logger.log(Level.SEVERE, "Unable to get SLA Def info for SLA "+slaid, e);
    	}
    	return slaDefDO;
    }
    
    public void getDueByTimeForReopenedRequests(Long siteId, long completedTime, long oldDueByTime, Boolean isOD, Long workorderID, boolean isCatalogTemplate, Long resolvedTime, Row woRow)
    {
    	long newDueByTime = -1;
    	try{
			SelectQueryImpl sqi=new SelectQueryImpl(Table.getTable("RequestOnHold"));
			sqi.setCriteria(new Criteria(Column.getColumn("RequestOnHold", "WORKORDERID"), workorderID, 0));
			// Sorting by HOLDID descending makes getRow below return the latest hold, whose
			// ENDTIME decides whether to close it or add a new one.
			SortColumn sc=new SortColumn(Column.getColumn("RequestOnHold", "HOLDID"),false);//latest holdID first
			sqi.addSortColumn(sc);
			sqi.addSelectColumn(Column.getColumn("RequestOnHold","*"));
			DataObject rohDO= DataAccessUtil.getInstance().get(sqi);			
			Boolean addNewEntry=false;
			long endTime = System.currentTimeMillis();
			
			if(!rohDO.isEmpty()&&rohDO.containsTable("RequestOnHold"))
			{
				Row rohFirstRow=rohDO.getRow("RequestOnHold");
				Long endTimeLong=(Long)rohFirstRow.get("ENDTIME");				
				logger.log(Level.FINE," rohDO is not empty. endTimeLong:{0}",endTimeLong);
				// A non-zero ENDTIME means the latest hold is already closed, so the reopen
				// interval is recorded as a new row. Zero means it is still open and gets closed
				// at the current time.
				if(endTimeLong!=0L)
				{
					addNewEntry=true;
				}
				else
				{
					rohFirstRow.set("ENDTIME", endTime);
					removeOnHoldSchedule(workorderID);
					rohDO.updateRow(rohFirstRow);
					ResourcesUtil.getInstance().update(rohDO);
				}
			}
			else
			{
				addNewEntry=true;
			}
			
			Long onHoldStartTime=resolvedTime;
			Long migratedTime = new Long(GlobalConfigUtil.getInstance().getGlobalConfigValue("MIGRATED_TIME", "11005", "0"));
			// if Request closed with migrated build
			if(migratedTime > 0 && completedTime > 0 && completedTime < migratedTime)
			{
				onHoldStartTime = completedTime; 
			}
			
			// No row is added when there is no usable start time, which is zero or less. The
			// due-by time is still recalculated below using that start.
			if(addNewEntry && onHoldStartTime>0)
			{
				Row reqHoldRow = new Row("RequestOnHold");
	    		reqHoldRow.set("WORKORDERID", workorderID);            		
	    		reqHoldRow.set("STARTTIME", new Long(onHoldStartTime));
				reqHoldRow.set("ENDTIME", new Long(endTime));
				
				removeOnHoldSchedule(workorderID);
		        
		        if (Boolean.TRUE.equals(isOD)) 
		        {
		        	reqHoldRow.set("ISAFTEROVERDUE", Boolean.valueOf(true));
		        }
		        
	    		DataObject reqHoldDO = ResourcesUtil.getInstance().constructDataObject();
	    		reqHoldDO.addRow(reqHoldRow);
	    		ResourcesUtil.getInstance().add(reqHoldDO);
			}
			
			//set Duebytime based on current updated values
			Long updatedDueByTime = (Long) woRow.get("DUEBYTIME");
			// Recalculation happens only when the row's due-by time is still the value the caller
			// passed in. A due-by time already changed in this update is kept.
			if (updatedDueByTime!=null && updatedDueByTime.equals(oldDueByTime)) {
				Long slaId=(Long)woRow.get("SLAID");
	    		if (slaId!=null && oldDueByTime > 0) 
	    		{
	    			HashMap slaDetails = WorkOrderTimerUtil.getInstance().getSLADetails (slaId, siteId, "SLA", null, isCatalogTemplate);
					boolean isOverRideOH = false;
					boolean isOverRideHolidays = false;
					boolean isOverRideWeekends = false;
	
					// Without SLA details all three override flags stay false, so the delta and
					// the new due-by time use plain operational hours, holidays and weekends.
					if (slaDetails!=null){												
						isOverRideOH = (Boolean)slaDetails.get("IS24HourSLA");
						isOverRideHolidays = (Boolean)slaDetails.get("ISHolidayEnableSLA");
						isOverRideWeekends = (Boolean)slaDetails.get("ISWeekendEnableSLA");
					}
					else{
						logger.log(Level.FINE,"SLAID :{0} do not exists under the given siteID {1} called from getDueByTimeForReopenedRequests()",new Object [] {slaId,siteId});
					}
					
					TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
					HashMap operationalDetails = WorkOrderTimerUtil.getInstance().getDayOperationalDetails(timeZone, onHoldStartTime, isOverRideOH, siteId);
					long workingDelta = WorkOrderTimerUtil.getInstance().getWorkingHoursDeltaTime(onHoldStartTime, endTime, siteId, operationalDetails, isOverRideHolidays, isOverRideWeekends, isOverRideOH);
	
					// When the request was overdue, or no working time passed, newDueByTime stays
					// -1 and DUEBYTIME is left as it is.
					if((isOD == null || !isOD) && workingDelta!=0){
						// workingDelta is the working time between the hold start and now. It is
						// applied to oldDueByTime under the same override flags.
						newDueByTime = SLAUtil.getInstance().findTime(oldDueByTime, workingDelta, siteId, isOverRideOH, isOverRideHolidays, isOverRideWeekends);
					}
					
					logger.log(Level.FINE,"The new due by time when updating request - {0}", newDueByTime);
					
	    			if (newDueByTime > 0) 
	    			{
	    				woRow.set("DUEBYTIME", newDueByTime);    		  
	    			}
	    		}
				else
				{
					logger.log(Level.FINE,"Request is not overdue or no sla applied or no old DBT. New DBT not calculated");
				}
			} 
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE," Exception getting duebytime for reopened request",e);
		}
    }
    
    public DataObject getSLAID(DataObject woDO, boolean canCalculateDueByTime) throws Exception{
		
    	Row woRow = woDO.getRow("WorkOrder");
		Long oldSLAID = (Long)woRow.get("SLAID");
		try {
			Boolean isCatalogTemplate = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
			Long createdTime = (Long)woRow.get("CREATEDTIME");
			Long siteID = null;
			Long slaSiteID = null;
			if(woRow.get("SITEID")!=null)
			{
				siteID = new Long(woRow.get("SITEID").toString());
				slaSiteID = siteID;
			}
			Long matchID=null;
			
			if(isCatalogTemplate) {
				Long associationId = (Long)woRow.get("SERVICESLA_ASSOCIATION");
				matchID = ServiceTemplateUtil.getInstance().getSLAId(associationId);
			}
			else
			{
				// Department and requester rows are added only to this clone, so SLA criteria can
				// match on their columns while the returned woDO keeps just its own tables.
				DataObject dup_woDO = (DataObject)woDO.clone();
				Long woDeptID = (Long)dup_woDO.getValue("WorkOrder", "DEPTID", (Criteria)null);
				if(woDeptID!=null){
					Criteria deptCrit = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), woDeptID, 0);
					DataObject userDO = DataAccessUtil.getInstance().get("DepartmentDefinition", deptCrit);
					if(userDO.containsTable("DepartmentDefinition")){
						Row row = userDO.getRow("DepartmentDefinition");
						dup_woDO.addRow(row);
					}   			
				}
				Long requesterID = (Long)dup_woDO.getValue("WorkOrder", "REQUESTERID", (Criteria)null);
				if(requesterID!=null){
					Criteria reqCrit = new Criteria(Column.getColumn("SDUser", "USERID"),requesterID, 0);
					DataObject userDO = DataAccessUtil.getInstance().get("SDUser", reqCrit);
					if(userDO.containsTable("SDUser")){
						Row row = userDO.getFirstRow("SDUser");
						dup_woDO.addRow(row);
					}
				}
				matchID = getMatchingSLA(siteID,dup_woDO);
			}
			
			long dueByTime = -1;
			long frDue = -1;
			// A recalculation is forced whenever the SLA is gained, lost or swapped for another,
			// even if the caller passed false.
			canCalculateDueByTime = (canCalculateDueByTime || ((oldSLAID == null && matchID != null) || (oldSLAID != null && matchID == null) || 
					(oldSLAID != null && matchID != null && oldSLAID.intValue() != matchID.intValue())));
			
			if(matchID != null && canCalculateDueByTime){
				Long woId = null;
				// WORKORDERID is either a Long or a UniqueValueHolder. Any other type fails the
				// cast and is caught below.
				Object obj = (Object)woRow.get("WORKORDERID");
            	if(obj instanceof Long)
            	{
					woId = (Long)obj;   
				}
            	else
            	{
            		UniqueValueHolder uvh = (UniqueValueHolder)obj;
            		woId = (Long)uvh.getValue();
            	}
				dueByTime = WorkOrderTimerUtil.getInstance().getDueByTime(matchID,createdTime,siteID,woId, "SLA", null, isCatalogTemplate);
				frDue = WorkOrderTimerUtil.getInstance().getDueByTime(matchID,createdTime,siteID,woId, "FR_SLA", null, isCatalogTemplate);
				woRow.set("DUEBYTIME",new Long(dueByTime));
				woRow.set("FR_DUETIME",new Long(frDue));
			}else if(matchID == null){
				woRow.set("DUEBYTIME",new Long(dueByTime));
				woRow.set("FR_DUETIME",new Long(frDue));
			}
			logger.log(Level.INFO,"slaID {0} dueByTime {1}",new Object[]{matchID,dueByTime});
			woRow.set("SLAID",matchID);
		}catch(Exception e) {
			// On any failure the SLA is cleared and DUEBYTIME set to 0, while FR_DUETIME keeps
			// whatever value it had.
			woRow.set("SLAID",null);
			woRow.set("DUEBYTIME",new Long(0l));
			logger.log(Level.SEVERE, " Exception while trying to getSLAID()",e);
		}
		woDO.updateRow(woRow);
		handle_ActualSLATime(woDO);
		return woDO;
	}
    
    public void applyOLAForRequest(DataObject woDO,DataObject historyDO) throws Exception 
	{
    	logger.log(Level.INFO,"Inside applyOLAForRequest method");
    	Long currentTime = System.currentTimeMillis();
		// Nothing is changed unless both WorkOrder and WorkOrderStates are present.
		if(woDO !=null && woDO.containsTable("WorkOrder") && woDO.containsTable("WorkOrderStates"))
		{
			Row woRow=(Row)woDO.getRow("WorkOrder");
			Long siteID = (Long)woRow.get("SITEID");
			Boolean isCatalogTemplate = (Boolean)woRow.get("IS_CATALOG_TEMPLATE");
			Long woId = null;
			Long olaId = null;
			Long slaId;
			Long olaStatus = null;
			Long olaNotConfiguredStatusId = HdServiceDeskUtil.getInstance().getOLAStatusId("Not Configured");
			
            Object obj = (Object)woRow.get("WORKORDERID");
            if(obj instanceof Long)
            {
            	woId = (Long)obj;
            }
        	else
        	{
        		UniqueValueHolder uvh = (UniqueValueHolder)obj;
        		woId = (Long)uvh.getValue();
        	}
            slaId = (Long)woRow.get("SLAID");
            if(slaId!=null && woDO.containsTable("WorkOrder_Queue") )
            {
    			Long queueId = (Long)woDO.getFirstValue("WorkOrder_Queue", "QUEUEID");
    			olaId = getOLAID(slaId,QueueUtil.getInstance().getQueueName(queueId),siteID, isCatalogTemplate);
    			Long ola_due_time = 0l;
    			if(olaId!=null)
    			{
    				//Retrieve all the required data for OLA calculation
    				Row wosRow = woDO.getRow("WorkOrderStates");
    				Long oldStatusId = (Long)wosRow.getOriginalValue("STATUSID");
    				Long statusId = (Long)wosRow.get("STATUSID");
    				Boolean isStatusChangedFromCompletedToPending = Boolean.FALSE;
    				// Set only on a real move from a non-pending status to a pending one. An
    				// unchanged status or a new row with no original value leaves it false.
    				if(oldStatusId!=null && !oldStatusId.equals(statusId) && 
    				   !HdServiceDeskUtil.getInstance().getIsPending(oldStatusId) &&
    				   HdServiceDeskUtil.getInstance().getIsPending(statusId)){
    					isStatusChangedFromCompletedToPending = Boolean.TRUE;
    				}
    				DataObject groupInfoDO = null;
    				DataObject groupAssessDO = null;
    				if(woId != null)
    				{
    					SelectQuery groupInfoSQL = new SelectQueryImpl(Table.getTable("WO_Group_OLA_Info"));
    					groupInfoSQL.addSelectColumn(Column.getColumn("WO_Group_OLA_Info","*"));
    					Criteria groupCriteria = new Criteria(Column.getColumn("WO_Group_OLA_Info", "WORKORDERID"), woId, 0);
    					groupCriteria = groupCriteria.and(new Criteria(Column.getColumn("WO_Group_OLA_Info", "QUEUEID"), queueId, 0));
    					groupInfoSQL.setCriteria(groupCriteria);
    					groupInfoDO = DataAccessUtil.getInstance().get(groupInfoSQL);
    					groupAssessDO = WOAssessmentUtil.getInstance().getGroupAssessmentDataObject(woId);
    				}
    				ola_due_time = WorkOrderTimerUtil.getInstance().updateRequestOLAInfo(woId, woDO, olaId, queueId,currentTime,groupInfoDO,groupAssessDO,Boolean.TRUE, historyDO,isStatusChangedFromCompletedToPending);
    				/* 
    				 * If the OLA status is not set or NOT-CONFIGURED and OLA is configured for the request, set the status as NOT-VIOLATED when applying OLA.
    				 */
    				 olaStatus = (Long)woDO.getFirstValue("WorkOrderStates","OLA_STATUS");
    				 // A status that is missing or "Not Configured" becomes "Not Violated" once an
    				 // OLA is applied. A status that is already violated is kept.
    				 if(olaStatus == null || olaStatus.equals(olaNotConfiguredStatusId))
    				 {
    					 woDO.set("WorkOrderStates","OLA_STATUS",HdServiceDeskUtil.getInstance().getOLAStatusId("Not Violated")); 
    				 }

    			}
    			woRow.set("OLAID",olaId);
    			woRow.set("OLA_DUETIME",new Long(ola_due_time));
            }
            else
            {
            	woRow.set("OLAID",null);
        		woRow.set("OLA_DUETIME",new Long(0l));
            }
            // This runs after the OLA branch, so "Not Configured" is only a fallback for a status
            // still null at this point.
            olaStatus = (Long)woDO.getFirstValue("WorkOrderStates", "OLA_STATUS");
            if(olaStatus == null)
			{
            	 woDO.set("WorkOrderStates","OLA_STATUS",olaNotConfiguredStatusId);
			}
            
          woDO.updateRow(woRow);
		}
	}

    public Long getOLAID(Long slaId,String queueName,Long siteId,Boolean isCatalogTemplate) throws Exception
	{
    	Long olaId = null;
    	DataObject slaDO = null;
    	// Catalog templates take OLAs from the service template's SLA data. Other requests use the
    	// site's SLA data.
    	if(!isCatalogTemplate){
    		slaDO = WorkOrderUtil.getInstance().getSLADO(siteId);
    	}
    	else
    	{
    		slaDO = WorkOrderUtil.getInstance().getSLADOForServiceTemplate(slaId);
    	}
    	Criteria olaCriteria = new Criteria(Column.getColumn("OLADefinition", "SLAID"), slaId, 0);
		olaCriteria = olaCriteria.and(new Criteria(Column.getColumn("OLADefinition", "GROUPNAME"), queueName, 0,false));
		// Returns null when no OLADefinition rows are loaded or none matches this SLA and queue
		// name.
		if(slaDO.containsTable("OLADefinition"))
		{
			Row olaRow = slaDO.getRow("OLADefinition", olaCriteria);
			olaId = olaRow != null ?(Long)olaRow.get("OLAID"):null;			
		}		
		logger.log(Level.FINE, "OLAID : {0}",olaId);
		return olaId;
	}

    private Long getMatchingSLA(Long siteID,DataObject dupwoDO) throws Exception
	{
		Long matchID = null;
		DataObject slaDO = getSLADO(siteID,dupwoDO);
		Iterator itSLA = slaDO.getRows("SLADefinition");
		while(itSLA.hasNext()){
			Row slaRow = (Row)itSLA.next();
			Long slaID = (Long)slaRow.get("SLAID");
			// SLAs without an SLA_SelectQuery row can never match and are skipped.
			Row slaSQRow = slaDO.getRow("SLA_SelectQuery", new Criteria(Column.getColumn("SLA_SelectQuery","SLAID"),slaID,0));
			if(slaSQRow == null)
				continue;
			Long queryID = (Long)slaSQRow.get("QUERYID");
			SelectQuery sq = QueryUtil.getSelectQuery(queryID);
			Criteria queryCriteria = sq.getCriteria();
			logger.log(Level.FINE," slaID {0} queryID {1}",new Object[]{slaID,queryID});
			logger.log(Level.FINE," queryCriteria {0}",queryCriteria);
			// The first SLA whose criteria match wins, so the row order of the SLA DataObject
			// decides ties. An error while matching one SLA is logged and treated as no match.
			try{
				boolean aa = matches(dupwoDO,queryCriteria);
				if(!aa){
					continue;
				} else{
					matchID = slaID;
					break;
				}
			}catch(Exception e){
				logger.log(Level.SEVERE," Exception while trying to get the match workorder row, against the sla. ");
			}
		}
		logger.log(Level.FINE,"getMatchingSLA >>> matching slaID is  {0}",matchID);
		return matchID;
	}
    
}
