package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.util.QueueUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkOrderUtil {

	private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

	//UDF FIELD
	public String getIncidentUDFTableName(String columnName)
	{
		return getCommonUDFTableName(columnName, false);
	}

	public String getCommonUDFTableName(String columnName, boolean isService)
	{
		String tableName = null;
		try
		{
			String[] tableNames;
			if(isService)
				tableNames = new String[]{MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"), MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields") };
			else
				tableNames = new String[]{MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields")};

			DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(null);
			Criteria nameCrit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableNames, 8);
			nameCrit = nameCrit.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, 0));

			if(udfDO != null){
				// The lookup matches the column name within the work-order field tables, plus the
				// service catalog table when isService is set.
				Row udfRow = udfDO.getRow("ColumnAliases",nameCrit);
				tableName = (String) udfRow.get("TABLENAME");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			logger.log(Level.WARNING, "Exception in getting incident udf table name : {0}", ex);
		}
		// Null when the UDF data object is missing or the lookup throws.
		return tableName;
	}

	public void getVipIconForMSP(Hashtable woHash, Long userId) throws Exception {
	}

	/**
	 * This method is used to assign the back up technician for the ticket
	 * It will check all the conditions and assign the backup technician
	 * It returns the finally assigned technician ID
	 */
	public Long assignBackUpTech(DataObject woDO, Long ownerID) {
		// Uses the current time with no deferred assignment time.
		return assignBackUpTech(woDO, ownerID, null);
	}
	
	public Long assignBackUpTech(DataObject woDO, Long ownerID,Long timeToAssign) {
	    logger.log(Level.FINE, "Inside assignBackUpTech method");
	    try {
	      Row woRow = woDO.getRow("WorkOrder");
	      Row wosRow = woDO.getRow("WorkOrderStates");
	      Long currentSysTime = System.currentTimeMillis();
	      Long duebytime = (Long)woRow.get("DUEBYTIME");
	      Row woQRow = woDO.containsTable("WorkOrder_Queue")?woDO.getRow("WorkOrder_Queue"):null;
	      Long queueID = woQRow!=null?(Long)woQRow.get("QUEUEID"):null;
	      if(timeToAssign!=null) {
	    	  if(currentSysTime < timeToAssign) {
	    		  currentSysTime = timeToAssign;
	    	  }
	    	  // A due-by of -1 is left unchanged. With timeToAssign 1000, a due-by of 800 and a
	    	  // current time of 900 both become 1000, so the backup lookup runs as of the later
	    	  // time.
	    	  if(duebytime!=null && duebytime!=-1 && duebytime<timeToAssign) {
	    		  duebytime = timeToAssign;
	    	  }
	      }
	      Long newOwnerID = getbackupTechId(ownerID, duebytime, currentSysTime,queueID);
	      // Need to check if the new owner is associated with the site of the incident
	      Boolean techSiteAssoc = false;
	      Hashtable queueHash = null;
	      Long siteID1 = (Long)woRow.get("SITEID");
	      Row qRow = woDO.getRow("WorkOrder_Queue");
	      if (newOwnerID != null) {
	        if(qRow!=null) {
	          queueHash = QueueUtil.getInstance().getQueuesOfTech(newOwnerID);
	        }
	        techSiteAssoc = HdServiceDeskUtil.getInstance().isTechAssociatedtoSite(newOwnerID, siteID1);
	      } 
	      if (siteID1 == null)
	      {
	        // Replaced only after the site check above, which still receives the original value;
	        // the group-in-site checks below get 0 instead of null.
	        siteID1 = new Long(0);
	      }
	      if (techSiteAssoc) {
	        wosRow.set("OWNERID", newOwnerID);
	        wosRow.set("ASSIGNEDTIME", new Long(System.currentTimeMillis()));
	        ownerID = newOwnerID;
	        logger.log(Level.FINE, new StringBuilder().append("The BackupTechnician is assigned as ").append(newOwnerID.toString()).toString());
	        if(qRow!=null) {
	          Long groupID = (Long)qRow.get("QUEUEID");
	          // The queue row is dropped when the backup technician is not in that queue or the
	          // queue is not in the request's site. queueHash is filled exactly when qRow is
	          // non-null, so it is set here.
	          if((!queueHash.containsKey(groupID))||(!HdServiceDeskUtil.getInstance().testGroupInSite(groupID,siteID1)))
	          {
	            woDO.deleteRows("WorkOrder_Queue", (Criteria) null);
	            logger.log(Level.FINE, new StringBuilder().append("The group setting for WO is dropped for GroupID: ").append(groupID.toString()).toString());
	          }
	        }
	      }
	      else {
	          // With no site-associated backup technician, the request is left unassigned and
	          // ASSIGNEDTIME is reset to 0.
	          wosRow.set("OWNERID", null);
	          wosRow.set("ASSIGNEDTIME", Long.valueOf(0L));
	          ownerID = null;
	          logger.log(Level.FINE, "The BackupTechnician is assigned as : null");
	          if(qRow!=null) {
	            Long groupID = (Long)qRow.get("QUEUEID");
	            if(!HdServiceDeskUtil.getInstance().testGroupInSite(groupID,siteID1))
	            {
	              woDO.deleteRows("WorkOrder_Queue", (Criteria) null);
	            }
	          }
	      }
	    }
	    catch(Exception ex){
	      logger.log(Level.SEVERE, "Error occurred while assigning backup technician");
	      ex.printStackTrace();
	    }
	    // Returns the new owner, null when none qualified, or the passed-in owner if an exception
	    // occurred before reassignment.
	    return ownerID;
	}
	
	  
	  //Resolves the internal column name of a UDF alias; with a service template ID the service's own fields are searched too
	  public String getUDFInternalName(String aliasName,Long serviceTempID)
	  {
	    try{
	      String udfName = null;
	      DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(null);
	      ArrayList tableNames = new ArrayList(2);
	      tableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
	      tableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"));
	      Criteria udfCriteria = new Criteria(new Column("ColumnAliases", "TABLENAME"), (String[])tableNames.toArray(new String[0]), 8);
	      
	      if(serviceTempID != null)
	      {
	        DataObject servDO = ServiceCatalogUtil.getInstance().getTemplatesDO();
	        Criteria sercrit = new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATEID"),serviceTempID,0);
	        Long serviceId = (Long)servDO.getRow("RequestTemplate_List", sercrit).get("PARENT_SERVICE");    
	        String serviceTable = ServiceCatalogUtil.getInstance().getServiceTable(serviceId);
	        ArrayList servTableNames = new ArrayList(2);
	        servTableNames.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
	        if(serviceTable != null)
	        {
	          servTableNames.add(serviceTable);
	        }    
	        Criteria udfServCriteria = new Criteria( Column.getColumn("ColumnAliases", "TABLENAME"), servTableNames.toArray(new String[0]), 8 );    
	        // With a template, the work-order tables match only fields marked common, while the
	        // service catalog table and the service's own table match any field.
	        udfCriteria = udfCriteria.and( new Criteria( Column.getColumn("ColumnAliases", "IS_COMMON"), true, 0 ) );
	        udfCriteria = udfCriteria.or(udfServCriteria);       
	      }
	      
	      // Added last so the alias constrains both halves of the OR above.
	      udfCriteria = udfCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), aliasName, 0));
	      if(udfDO != null)
	      {
	        udfName = (String)udfDO.getValue("ColumnAliases", "COLUMNNAME", udfCriteria);
	      } 
	      // Falls back to the alias itself when no column matches, the UDF data object is null or
	      // any step throws.
	      if(udfName == null)
	      {
	        return aliasName;
	      }    
	      else
	      {
	        return udfName;
	      }
	    
	  }
	  catch(Exception ex)
	  {
	    logger.log(Level.SEVERE, "Exception in getUDFInternalName : {0}",ex);
	    ex.printStackTrace();
	    return aliasName;
	  }
	}
	  
	  //Resolves the dynamic field name of a UDF alias; with a service template ID the service's own fields are searched too
	  public String getUDFDynamiclName(String aliasName,Long serviceTempID)
	  {
	    try{
	      String udfName = null;
	      DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(null);
	      ArrayList tableNames = new ArrayList(2);
	      tableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
	      tableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"));
	      Criteria udfCriteria = new Criteria(new Column("ColumnAliases", "TABLENAME"), (String[])tableNames.toArray(new String[0]), 8);
	      
	      if(serviceTempID != null)
	      {
	        DataObject servDO = ServiceCatalogUtil.getInstance().getTemplatesDO();
	        Criteria sercrit = new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATEID"),serviceTempID,0);
	        Long serviceId = (Long)servDO.getRow("RequestTemplate_List", sercrit).get("PARENT_SERVICE");    
	        String serviceTable = ServiceCatalogUtil.getInstance().getServiceTable(serviceId);
	        ArrayList servTableNames = new ArrayList(2);
	        servTableNames.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
	        if(serviceTable != null)
	        {
	          servTableNames.add(serviceTable);
	        }    
	        Criteria udfServCriteria = new Criteria( Column.getColumn("ColumnAliases", "TABLENAME"), servTableNames.toArray(new String[0]), 8 );    
	        udfCriteria = udfCriteria.and( new Criteria( Column.getColumn("ColumnAliases", "IS_COMMON"), true, 0 ) );
	        udfCriteria = udfCriteria.or(udfServCriteria);       
	      }
	      
	      udfCriteria = udfCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), aliasName, 0));
	      if(udfDO != null)
	      {
	        udfName = (String)udfDO.getValue("ColumnAliases", "COLUMNNAME", udfCriteria);
	      } 
	      if(udfName == null)
	      {
	        return aliasName;
	      }    
	      else
	      { Row udfRrow = udfDO.getRow("ColumnAliases", udfCriteria);
	      // The stored column name is replaced by the name derived from the field type and alias
	      // row ID.
	      udfName=WOTemplateUtil.getInstance().getDynamicFieldName((String)udfRrow.get("FIELD_TYPE"),(Long)udfRrow.get("COLUMNALIASESID"));
	        return udfName;
	      }
	    
	  }
	  catch(Exception ex)
	  {
	    logger.log(Level.SEVERE, "Exception in getUDFInternalName : {0}",ex);
	    ex.printStackTrace();
	    return aliasName;
	  }
	}
	  
	public String resolveUDFDateValue(SDResourceBundle bundle,String value)
	{
	  try{
	    if(value == null)
	    {
	      // A null value is shown as the localized "none" label.
	      value = bundle.getString("sdp.admin.requesterDef.none");
	      return value;
	    }	    
	    // An all-digit value is taken as epoch milliseconds; anything else must match the date
	    // pattern below.
	    if(value.matches("\\d+"))
	    {
	    	value = ServiceDeskUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(),new Long(value), bundle.getString("sdp.common.na"));
	    }
	    else
	    {
	      Long longTime = ServiceDeskUtil.getDateStringAsLong(null,value,"EEE, MMM d HH:mm:ss z yyyy");
	      value = ServiceDeskUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), longTime, bundle.getString("sdp.common.na"));
	    }
	    
	  }catch(Exception ex)
	  {
	    logger.log(Level.SEVERE, "Exception in resolveUDFDateValue : {0}",ex);
	    ex.printStackTrace();
	  }
	  // On any exception the value is returned as it stood, which may still be the raw input.
	  return value;
	}
	
	
	  
	  private Long getLatestOnHoldStartTime(Long woId) throws Exception
	  {
	    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RequestOnHold"));
	    sq.addSelectColumn(Column.getColumn("RequestOnHold", "*"));
	    Criteria cri = new Criteria(Column.getColumn("RequestOnHold", "WORKORDERID"),woId,0);
	    // An ENDTIME of 0 marks an on-hold period that is still open.
	    cri = cri.and(new Criteria(Column.getColumn("RequestOnHold", "ENDTIME"),new Long(0),0));
	    sq.setCriteria(cri);
	    DataObject onHoldDO = DataAccessUtil.getInstance().get(sq);
	    logger.log(Level.INFO,"Request On-Hold DataObject {0} ",onHoldDO);
	    if(onHoldDO.containsTable("RequestOnHold"))
	    {
	      Row onHoldRow = onHoldDO.getFirstRow("RequestOnHold");
	      return (Long)onHoldRow.get("STARTTIME");
	    }
	    // -1 means the request has no open on-hold period.
	    return -1l;
	  }
	  
	  /**
	   * Description: This method is used to assign a new Technician for the ticket automatically when it crosses the configured escalation time.
	   * @throws Exception 
	   */
	  public void assginTechUsingEscalatedAction(Long slaID, Long fr_dueTime, Long dueTime, Long siteID, Long woId, Long templateID, WorkOrder woBean) throws Exception 
	  {
	    try {
	      // Does nothing when the request's template has no technician field.
	      if (!WOTemplateUtil.getInstance().getTemplateFieldSet(WOTemplateUtil.getInstance().getTemplateName(templateID)).contains("technician"))
	      {
	        return;
	      }

	      Long scheduleTime = getLastSLAEscalationScheduleTime();
	      Long statusID = (Long) getRequestValue("WorkOrderStates", "STATUSID", woId, "WORKORDERID");
	      boolean isResponseTime = true;
	      // For a pending status that stops the clock, timing is measured from the open on-hold
	      // start instead of the schedule's last run.
	      if(HdServiceDeskUtil.getInstance().getIsPending(statusID) && HdServiceDeskUtil.getInstance().getStatusStopClock(statusID))
	      {
	        scheduleTime = getLatestOnHoldStartTime(woId); //schedule time should starts when pending and clock stops then, using onHold start time for calculation
	      }
	      Long diffTime = scheduleTime;
	      // These start at scheduleTime, the largest possible delta, so any qualifying escalation
	      // lowers them.
	      Long techAssignedTime = scheduleTime;  // init with scheduleTime, as time cannot be negative
	      Long groupAssignedTime = scheduleTime;
	      Long ownerid = null;
	      SelectQuery sq = new SelectQueryImpl( Table.getTable("SLAEscalation"));
	      Join j =new Join( "SLAEscalation","SLA_WOStates", new String [] {"ESCALATIONID"},new String [] {"ESCALATIONID"},2);

	      sq.addJoin(j);
	      sq.addSelectColumn(Column.getColumn("SLAEscalation", "*"));
	      sq.addSelectColumn(Column.getColumn("SLA_WOStates", "*"));
	      Criteria crit = new Criteria(Column.getColumn("SLAEscalation", "SLAID"), slaID, 0);
	      crit = crit.and(new Criteria(Column.getColumn("SLAEscalation", "STATUS"), true, 0));
	      sq.setCriteria(crit);
	      DataObject escalationDO = DataAccessUtil.getInstance().get(sq);
	      if (escalationDO.containsTable("SLAEscalation")) {
	        Iterator it = escalationDO.getRows("SLAEscalation");
	        escalationDO.getRows("SLA_WOStates");
	        while (it.hasNext()) 
	        {
	          boolean isTechAssigned=false, isGroupAssigned=false;

	          Row row = (Row) it.next();
	          Long escalationID = (Long) row.get("ESCALATIONID");
	          Long escAfterDays = (Long) row.get("ESCAFTERDAYS");
	          Long escAfterHrs = (Long) row.get("ESCAFTERHOURS");
	          Long escAfterMins = (Long) row.get("ESCAFTERMINUTES");
	          String escType = (String) row.get("ESCALATION_TYPE");

	          crit = new Criteria(Column.getColumn("SLA_WOStates", "ESCALATIONID"), escalationID, 0);
	          Row wostates_Row = escalationDO.getRow("SLA_WOStates", crit);
	          Object groupId = wostates_Row.get("QUEUEID");
	          Object technicianId = wostates_Row.get("TECHNICIANID");
	          
	          if(groupId!=null)
	          {
	            String groupName = QueueUtil.getInstance().getQueueName((Long)groupId,null);
	            // The escalation's group is looked up again by name within the request's site; a
	            // result equal to the string "null" means no such group exists there.
	            groupId = QueueUtil.getInstance().getQueueID(groupName,siteID);
	            if("null".equals(groupId))
	            {
	              groupId = null;
	            }
	            else
	            {
	              isGroupAssigned = true;
	            }
	          }
	          if (technicianId != null)
	          {
	            // A technician counts only if it is associated with the request's site; rows with
	            // neither a usable group nor technician are skipped.
	            if(ServiceDeskUtil.getInstance().getTechniciansForSite(siteID).containsKey(technicianId))
	            {
	              isTechAssigned = true;
	            }
	          }

	          if(!(isGroupAssigned || isTechAssigned))
	          {
	            continue;
	          }
	          
	          
	          // Converts the configured delay to milliseconds before adding it to a due time; for
	          // example 0 days, 1 hour and 30 minutes gives (0 + 3600 + 1800) * 1000 = 5,400,000
	          // ms.
	          Long escalateAfterConfigured = ((escAfterDays*24*60*60)+(escAfterHrs*60*60)+(escAfterMins*60))*1000;
	          if("FR_SLA".equals(escType))
	          {
	            escalateAfterConfigured += fr_dueTime;
	          }
	          else
	          {
	            escalateAfterConfigured += dueTime;
	          }

	          // Only escalations whose trigger point had already passed when the escalation
	          // schedule last started are considered; a smaller delta means that trigger was
	          // crossed more recently.
	          if ( escalateAfterConfigured <= scheduleTime) {

	            Long deltaTime = scheduleTime - escalateAfterConfigured;
	            // The strict comparisons keep the earliest row on equal deltas. Group and
	            // technician delays are tracked separately, and the group one only affects the
	            // timing comparison below.
	            if(isGroupAssigned && (groupAssignedTime > deltaTime)) 
	            {
	              groupAssignedTime = deltaTime;
	            }
	            if(isTechAssigned && (techAssignedTime > deltaTime)) 
	            {
	              techAssignedTime = deltaTime;
	              ownerid =(Long) technicianId;
	              if("FR_SLA".equals(escType))
	              {
	                isResponseTime = false;
	              }
	            }

	            if (diffTime > deltaTime) {

	              diffTime = deltaTime;
	            }
	          }			
	        }

	        if(ownerid!=null)
	        {
	          // isResponseTime stays true unless the chosen technician came from an FR_SLA
	          // escalation; when it is true, the first-response due time is passed to
	          // getBackupTechnician.
	          if(isResponseTime)
	          {
	            dueTime = fr_dueTime;
	          }
	          Long oldGroupId = RequestMLAUtil.getInstance().getRequestDetailsBean(woId).getGroupId();
	          ownerid = getBackupTechnician(dueTime, ownerid,oldGroupId);
	          // The technician is set outright when its escalation is at least as recent as any
	          // group escalation. The old group is kept only if the technician belongs to it,
	          // otherwise it is cleared.
	          if(techAssignedTime <= groupAssignedTime)
	          {
	            if(oldGroupId!=null){
	              if(checkGroupTechMap(oldGroupId.toString(),ownerid.toString())){
	                woBean.setGroupID(oldGroupId);
	              } else {
	                woBean.setGroupID(null);
	              }
	            }
	            woBean.setTechnicianID(ownerid);
	          }
	          else if(oldGroupId!=null && checkGroupTechMap(oldGroupId.toString(),ownerid.toString()))
	          {
	            woBean.setTechnicianID(ownerid);
	          }
	        }
	      }
	    } catch (ServiceDeskException sde) {
	      sde.printStackTrace();
	    }
	  }
	  
	  /*Finding the last scheduled SLA ESCALATION Task execution start date. This date is required to
	   * calculate the delta time for escalations which is used in finding the backup technician*/
	  public Long getLastSLAEscalationScheduleTime()
	  {
	    SelectQuery sqlImpl = new SelectQueryImpl (new Table("Schedule"));        

	    sqlImpl.addSelectColumn(Column.getColumn("Task_Input", "*"));
	    sqlImpl.addSelectColumn(Column.getColumn("Schedule", "*"));
	    sqlImpl.addJoin(new Join("Schedule", "Task_Input", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2));

	    sqlImpl.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "SLAEscalationSchedule", 0));

	    DataObject taskDO;
	    try {
	      taskDO = ResourcesUtil.getInstance().get(sqlImpl);
	      Row taskRow = taskDO.getRow("Task_Input");
	      java.util.Date fetchedDate = (java.util.Date)taskRow.get("EXECUTION_START_TIME");
	      // Epoch milliseconds of the schedule's last execution start.
	      return fetchedDate.getTime();
	    } catch (Exception ex) {
	      logger.log(Level.SEVERE, "No rows found for SLA Escalation Schedule in the table TASK_INPUT...{0}",ex);
	    }
	    // Null when the schedule has no task input row or the query fails.
	    return null;
	  }
	}
