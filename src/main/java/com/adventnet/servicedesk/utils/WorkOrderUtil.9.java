package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.sdpod.v3api.util.PMTaskUtil;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WorkOrderUtil
{
	private HdServiceDeskUtil sdUtil = null;
	
	private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
	
public boolean requestHoldOperation(Long workID, DataObject woDO, String operation, HttpServletRequest request, String stat) throws Exception
	{
		logger.log(Level.FINE," Start of requestHoldOperation Status={0}"  ,stat);
		Long woID = null;
		boolean result = false;
		boolean isStatusMand= false;
		try
		{
			// The literal "Status" asks for the default status: Open for unhold, Onhold for
			// anything else.
			if(stat!=null && stat.equals("Status"))
			{
				if(operation!=null&& operation.equals("unhold"))
					stat= sdUtil.getStatusID("Open").toString();
				else	
					stat= sdUtil.getStatusID("Onhold").toString();
			}
			String statusChangeCommentMand = GlobalConfigUtil.getInstance().getGlobalConfigValue("mandatory","StatusChangeReason");
			if(statusChangeCommentMand != null && "true".equals(statusChangeCommentMand)){
			   isStatusMand = true;
			}
			if( !woDO.isEmpty() && woDO.containsTable("WorkOrder"))
			{
				
			    	Row woRow = null ;
				Row wosRow = null;
				// Without workID, the first WorkOrder and WorkOrderStates rows of woDO are used.
				// With it, the rows for that id are used.
				if(workID==null)
				{
				woRow = (Row) woDO.getRow("WorkOrder");
				wosRow= woDO.getRow("WorkOrderStates");
				}
				else
				{
					Criteria cr1 = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), (Object) workID, 0);
					Criteria cr2 = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), (Object) workID, 0);
                   	woRow = (Row) woDO.getRow("WorkOrder",cr1);
                	wosRow = (Row) woDO.getRow("WorkOrderStates",cr2);
				}
                      	
				// These unboxings throw NullPointerException when a column is null. The catch
				// below logs it and rethrows.
				boolean isOD = (Boolean) wosRow.get("ISOVERDUE");
				boolean isFrOD = (Boolean) wosRow.get("IS_FR_OVERDUE");
				boolean isCatalogTemplate = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
				long dueByT = (Long) woRow.get("DUEBYTIME");
				Long siteId = (Long) woRow.get("SITEID"); 
        	
				if( dueByT <= 0 )
				{
						// no due-by time: the hold is treated as starting after overdue
					isOD = true;
				}
            	
            	
				Long prevCompletedTime = (Long) woRow.get("COMPLETEDTIME");
				String prevStatusID = null;
            	
				if ( wosRow.get("STATUSID") != null )
				{
					prevStatusID = ((Long)wosRow.get("STATUSID")).toString();
				}
            	
      	        // When the target status is Resolved, the unhold branch is forced. Resolving an
      	        // on-hold request therefore closes its open hold record instead of opening a new
      	        // one.
      	        if( stat != null && stat.equals(sdUtil.getStatusID("Resolved").toString()) )
				{
      	        	operation="unhold";
				}
				// operation must be non-null here unless stat was Resolved.
				if ( operation.equals("hold"))
				{
					logger.log(Level.FINE, "requestHoldOperation >>>  operation hold  started ###" );
					result = true;
					boolean isOnholdRowExist=false;
					if(woRow.get("WORKORDERID") instanceof Long)
					{
						Criteria reqHoldCr = new Criteria(Column.getColumn("RequestOnHold", "WORKORDERID"),(Object) woRow.get("WORKORDERID"), 0);
						// An ENDTIME of 0 marks a hold that is still open. While one exists for
						// this request, the method returns false and leaves the status unchanged.
						reqHoldCr = reqHoldCr.and(new Criteria(Column.getColumn("RequestOnHold", "ENDTIME"),(Object)new Long(0), 0));
						isOnholdRowExist=(!DataAccessUtil.getInstance().get("RequestOnHold", reqHoldCr).isEmpty());
					}
					if(isOnholdRowExist)
					{
						return false;
					}
					
					Row reqHoldRow = new Row("RequestOnHold");
					reqHoldRow.set("WORKORDERID",(Object) woRow.get("WORKORDERID"));

					// When the previous status was neither pending nor Resolved, the hold is
					// backdated to the request's COMPLETEDTIME. Otherwise it starts now.
					if( prevStatusID != null && !sdUtil.getIsPending(new Long(prevStatusID)) && !prevStatusID.equals(sdUtil.getStatusID("Resolved").toString())  )
					{
						reqHoldRow.set("STARTTIME",(Object)prevCompletedTime);
					}
					else
					{
						reqHoldRow.set("STARTTIME",(Object)new Long(System.currentTimeMillis()));
					}
					// A hold flagged ISAFTEROVERDUE never shifts the due times on unhold. This
					// includes a request with no due-by time, which is flagged through the check
					// above.
					if( isOD )
					{
						reqHoldRow.set("ISAFTEROVERDUE",(Object)true);
					}
										
					DataObject reqHoldDO = ResourcesUtil.getInstance().constructDataObject();
					reqHoldDO.addRow(reqHoldRow);
					woDO.addRow(reqHoldRow);
            	
					// stat must parse as a Long status id, or NumberFormatException is thrown.
					wosRow.set("STATUSID",(Object)new Long(stat ));
					if(isStatusMand && request!=null && request.getParameter("desc")!=null)
					{
						addStatusCommentInfo(request.getParameter("desc").toString());
					}
					woDO.updateRow(wosRow);
            	
				}
				else if(operation.equals("unhold"))
				{
            	
					woID = (Long)woRow.get("WORKORDERID");
            	
					Long slaID = (Long)woRow.get("SLAID");
					HashMap slaDetails =WorkOrderTimerUtil.getInstance().getSLADetails(slaID, siteId, "SLA",null, isCatalogTemplate);
					boolean isOverRideOH = false;  
                    		boolean isOverRideHolidays = false;  
                    		boolean isOverRideWeekends = false;
					// Without SLA details, all three overrides stay false, so only operational
					// hours count.
					if(slaDetails !=null){
						isOverRideOH = (Boolean)slaDetails.get("IS24HourSLA");
						isOverRideHolidays = (Boolean)slaDetails.get("ISHolidayEnableSLA");  
						isOverRideWeekends = (Boolean)slaDetails.get("ISWeekendEnableSLA");
					}
					TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
					HashMap operationalDetails = null;
					logger.log(Level.FINE, "requestHoldOperation >>> UnHold operation starting #### for workorder: {0} slaID: {1}", new Object[]{woID,slaID} );
					result = true;
					SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RequestOnHold"));
        	                        sq.addSelectColumn(Column.getColumn("RequestOnHold", "*"));
                                	// The rows are sorted ascending by HOLDID, so getFirstRow
                                	// returns the oldest open hold. Its STARTTIME is the one used
                                	// for the working delta.
                                	SortColumn sc = new SortColumn(Column.getColumn("RequestOnHold", "HOLDID"), true);
                                	sq.addSortColumn(sc);
					Criteria reqHoldCr = new Criteria(Column.getColumn("RequestOnHold", "WORKORDERID"), woID,  0);
					reqHoldCr = reqHoldCr.and(new Criteria(Column.getColumn("RequestOnHold", "ENDTIME"), new Long(0), 0));
                     
					sq.setCriteria(reqHoldCr);
					logger.log(Level.FINE, "SQL is : {0}", RelationalAPI.getInstance().getSelectSQL(sq));
                         		DataObject reqHoldDO = DataAccessUtil.getInstance().get(sq);
				         
					Boolean AfterOD = null;
					long workingDelta = 0L;
					if( reqHoldDO.containsTable("RequestOnHold"))
					{
						int noRows = reqHoldDO.size("RequestOnHold");	
						Row reqHoldFirstRow = reqHoldDO.getFirstRow("RequestOnHold");
						AfterOD = (Boolean) reqHoldFirstRow.get("ISAFTEROVERDUE");
							
								
						long startTime = (Long) reqHoldFirstRow.get("STARTTIME");
						long endTime = System.currentTimeMillis();
						
						operationalDetails = WorkOrderTimerUtil.getInstance().getDayOperationalDetails(timeZone, startTime,
                        			isOverRideOH, siteId);
						
						// Only working time between hold start and now is counted. The 24-hour,
						// holiday and weekend overrides come from the request's SLA.
						workingDelta = WorkOrderTimerUtil.getInstance().getWorkingHoursDeltaTime(startTime, endTime, siteId,operationalDetails,
								isOverRideHolidays, isOverRideWeekends,isOverRideOH);
						
						reqHoldFirstRow.set("ENDTIME",(Object) new Long(endTime) );
						removeOnHoldSchedule(woID); //Removes onhold scheduler if exists
						reqHoldDO.updateRow(reqHoldFirstRow);
						logger.log(Level.FINE, "updated reqHoldDO :{0}", reqHoldDO);
							
						logger.log(Level.FINE, "workingDelta---> {0} <---AfterOverDue---> {1}",new Object[]{workingDelta,AfterOD});
						ResourcesUtil.getInstance().update(reqHoldDO);
						// This delete runs after the first row's ENDTIME has been set. The ENDTIME
						// = 0 criteria then matches only the other open rows, so the extra rows go
						// and the closed one stays. Running the delete before the update would
						// remove every hold row.
						if(noRows>1)
						{	
							logger.log(Level.FINE, "REQUESTONHOLD Delete Criteria is {0}", reqHoldCr);
							ResourcesUtil.getInstance().delete(reqHoldCr);
						}
					}
					Long oldStatus = (Long) getRequestValue("WorkOrderStates","STATUSID",woID,"WORKORDERID");
            	         	
					// Due times move only when all three hold: the hold did not start after
					// overdue, it spanned some working time, and either the new or the old status
					// is pending. oldStatus is read here, before STATUSID is set on wosRow below.
					if ( ((AfterOD == null) || (!AfterOD.booleanValue())) && ( workingDelta != 0) && (sdUtil.getIsPending(new Long(stat)) || sdUtil.getIsPending(oldStatus) ) )
					{
						Long dueByTime_Old = (Long) woRow.get("DUEBYTIME");
                        			Long resTime_Old = (Long) woRow.get("FR_DUETIME");
                        			Long respondedTime = (Long) woRow.get("RESPONDEDTIME");
                        			logger.log(Level.FINE, " dueByTime_Old {0}", dueByTime_Old);
                        			// DUEBYTIME shifts only when an SLA is set and a positive
                        			// due-by time exists.
                        			if( slaID != null && dueByTime_Old > 0 )
						{	
							woRow.set("DUEBYTIME",(Object) SLAUtil.getInstance().findTime(dueByTime_Old,workingDelta,siteId,isOverRideOH,isOverRideHolidays,isOverRideWeekends));
						}
						
						// The first-response due time shifts only when it is not overdue, is set,
						// and no response has been recorded yet (RESPONDEDTIME of 0).
						if (!isFrOD && resTime_Old > 0 && respondedTime == 0L )
						{
							woRow.set("FR_DUETIME",(Object) SLAUtil.getInstance().findTime(resTime_Old,workingDelta,siteId,isOverRideOH,isOverRideHolidays,isOverRideWeekends));
						}
					}
					if(isStatusMand && request!=null && request.getParameter("desc")!=null)
					{
						addStatusCommentInfo(request.getParameter("desc").toString());
					}
					wosRow.set("STATUSID",(Object)new Long(stat ));
					woDO.updateRow(woRow);
					woDO.updateRow(wosRow);
				}
				// This records the operation actually applied, which may have been switched to
				// unhold above.
				if(request != null )
					request.setAttribute("reqHold", operation);
			}
		}
		catch(Exception e)
		{
			// The exception is rethrown after logging, so callers get the exception rather than a
			// false result.
			result = false;
			logger.log(Level.SEVERE, "  Exception while trying to hold/unhold request ", e);
			throw e;
		}
		logger.log(Level.FINE, " End of requestHoldOperation " );
		return result;
	}
	/**
	 * Builds the history rows for an operation performed on a request, without a description.
	 */
	public DataObject createHistory(DataObject woDO, Long userID, String operation, Long ownerID)
	{
	    return createHistory(woDO, userID, operation, ownerID, null);
	}
	
	/**
	 * One history row is built per WorkOrderStates row. For ASSIGN, a diff row is added only when
	 * the owner changed. If any row's owner is unchanged, the whole call returns null. Any
	 * exception is logged and also yields null.
	 */
	public DataObject createHistory(DataObject woDO, Long userID, String operation, Long ownerID, String desc)
	{
		try
		{
			logger.log(Level.FINE,"operation: {0} ownerID: {1}", new Object[]{operation,ownerID});
			Boolean logHistory = true;
			Iterator it = woDO.getRows("WorkOrderStates");
			DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        	while(it.hasNext())
			{
				Row row = (Row) it.next();
				Row historyRow = new Row("WorkOrderHistory");
				historyRow.set("WORKORDERID", (Object) row.get("WORKORDERID"));
				historyRow.set("OPERATIONOWNERID", (Object) userID);
				historyRow.set("OPERATIONTIME", (Object) new Long( System.currentTimeMillis() ));
				historyRow.set("OPERATION",(Object) operation );
				historyRow.set("DESCRIPTION",desc == null ? null : desc);
				historyDO.addRow(historyRow);
				if( operation.equals("ASSIGN") )
				{
					Long oldOwner = (Long) row.getOriginalValue("OWNERID");
					logger.log(Level.FINE, "oldOwner == {0}", oldOwner);
					if (oldOwner == null || !oldOwner.equals(ownerID))
					{
						Row diffRow = new Row("WorkOrderHistoryDiff");
						diffRow.set("HISTORYID", (Object) historyRow.get("HISTORYID"));
						diffRow.set("COLUMNNAME",(Object) "OWNERID");
						diffRow.set("CURRENT_VALUE",(Object) ((ownerID == null) ? null : ownerID.toString()));
						diffRow.set("PREV_VALUE",(Object) ((oldOwner == null)?null:oldOwner.toString()));
						historyDO.addRow(diffRow);
					}
					else
					{
						logHistory = false;
               		}
				}
				// For CLOSE, COMPLETED and RESOLVED, CURRENT_VALUE is taken from ownerID, so it
				// must be non-null here. PREV_VALUE is the original STATUSID.
				if( operation.equals("CLOSE") || operation.equals("COMPLETED"))
				{
					Long statID =new Long(row.getOriginalValue("STATUSID").toString());
					
					Row closediffRow = new Row("WorkOrderHistoryDiff");
					closediffRow.set("HISTORYID", (Object) historyRow.get("HISTORYID"));
					closediffRow.set("COLUMNNAME",(Object) "STATUSID");
					closediffRow.set("CURRENT_VALUE",(Object) ownerID.toString());
					closediffRow.set("PREV_VALUE",(Object) statID.toString());
					historyDO.addRow(closediffRow);
				}
				if( operation.equals("RESOLVED"))
				{
					Long resstatID =new Long(row.getOriginalValue("STATUSID").toString());
					
					Row resdiffRow = new Row("WorkOrderHistoryDiff");
					resdiffRow.set("HISTORYID", (Object) historyRow.get("HISTORYID"));
					resdiffRow.set("COLUMNNAME",(Object) "STATUSID");
					resdiffRow.set("CURRENT_VALUE",(Object) ownerID.toString());
					resdiffRow.set("PREV_VALUE",(Object) resstatID.toString());
					historyDO.addRow(resdiffRow);
				}
			}
			if(logHistory)
			{
				logger.log(Level.FINE, "History of Request Assignment is going to be logged {0}",historyDO);
			}
			else
			{
				logger.log(Level.FINE, "not logging history. assigned to same user");
				return null;
			}
			return historyDO;
			
		}
		catch(Exception ee)
		{
			logger.log(Level.SEVERE, " Exception while creating workorder history.", ee);
		}
		return null;
	}
	/**
	 * Returns true only when both ids are non-null and a Queue_Technician link exists. Lookup
	 * errors yield false.
	 */
	public boolean checkQueueTech(Long queueID,Long techID)
    	{
        	boolean check = false; 
        	try
        	{
			if(techID != null && queueID != null)
			{
				// check whether the technician belongs to the queue
				Criteria criteria = new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), (Object)queueID, 0);
				criteria = criteria.and(new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), (Object)techID, 0));
				DataObject dObj = DataAccessUtil.getInstance().get("Queue_Technician",criteria);
				if(dObj.containsTable("Queue_Technician"))
				{
					check =true;
				}
			}
        	}
        	catch(Exception e)
        	{
              logger.log(Level.SEVERE," Exception while trying checkQueueTech() ");
        	}
        	return check;
    	}
  // Find if criteria is for dataobject
  	public boolean matchesRule( DataObject dataObject,Criteria criteria )
        	throws Exception {
            if(criteria == null) {
                return true;
            }

            Criteria lc = criteria.getLeftCriteria();
            Criteria rc = criteria.getRightCriteria();

            if(lc == null && rc == null) {
                //QueueDefination System Subquery
                if (criteria.getColumn().getTableAlias().equals("WorkOrder_Queue") && criteria.getColumn().getColumnName().equals("QUEUEID") && criteria.getComparator() == 0) {
                     if(criteria.getValue() == null) {
                        return !dataObject.containsTable(criteria.getColumn().getTableAlias());
                     }
                }
                else if (criteria.getColumn().getTableAlias().equals("DepartmentDefinition") && criteria.getColumn().getColumnName().equals("DEPTNAME") && criteria.getValue() == null ) {
                      Row deptRow = (Row)dataObject.getRow("DepartmentDefinition");
                      String deptName = (String)deptRow.get("DEPTNAME");
                      if(criteria.getComparator() == 0 ) {
                        return "None".equalsIgnoreCase(deptName);
                     }
                      else if(criteria.getComparator() == 1 ) {
                        return !"None".equalsIgnoreCase(deptName);
                     }
                }
                // When the value is a subquery, its own criteria replaces the outer one. No
                // criteria matches everything. A compound criteria goes to matches. A simple null
                // QUEUEID or QUEUENAME test checks whether its table is present. Any other case
                // falls through with the replaced criteria.
                if( (criteria.getColumn().getTableAlias().equals("WorkOrder_Queue") && criteria.getColumn().getColumnName().equals("QUEUEID"))||(criteria.getColumn().getTableAlias().equals("WorkOrder") && criteria.getColumn().getColumnName().equals("REQUESTERID")) ) {

                    Object value = criteria.getValue();
                    if(value != null && value instanceof DerivedColumn) {
                        DerivedColumn queueDefDerivedCol = (DerivedColumn)value;
                        SelectQueryImpl subQuery = (SelectQueryImpl)queueDefDerivedCol.getSubQuery();
                        if(subQuery != null) {
                            criteria = subQuery.getCriteria();
                            if(criteria == null) {
                                return true;
                            }
                            Criteria lcSubQuery = criteria.getLeftCriteria();
                            Criteria rcSubQuery = criteria.getRightCriteria();

                            if(lcSubQuery != null || rcSubQuery != null) {
                                return matches(dataObject, criteria);
                            }
                            else {
                                if (criteria.getValue() == null && ( criteria.getColumn().getColumnName().equals("QUEUEID") || criteria.getColumn().getColumnName().equals("QUEUENAME"))) {
                                    if(criteria.getComparator() == 0) {
                                        return !dataObject.containsTable(criteria.getColumn().getTableAlias());
                                    }
                                    else if(criteria.getComparator() == 1) {
                                        return dataObject.containsTable(criteria.getColumn().getTableAlias());
                                    }
                                }
                            }
                        }
                    }
                }
                //QueueDefination System Subquery
              String columnName = criteria.getColumn().getColumnName();
            	// TO_CC_BCC alone always matches. It only constrains when paired with
            	// RECIPIENT_EMAIL under AND.
            	if(columnName.equals("TO_CC_BCC"))
              {
                return true;
              }
              logger.log(Level.FINE, "  columnName: {0}", columnName);
			  String tableName = criteria.getColumn().getTableAlias();
				// On DataAccessException, the criteria is rebuilt from its string form when it has
				// a value, then tried once more. A second failure propagates.
				try
				{
				  return isTableRowPresentForCriteria( dataObject, criteria, tableName);
				}
				catch (DataAccessException ignore)
				{
					if (criteria.getValue() != null)
					{
						criteria = new Criteria(criteria.toString(), false);
					}
						return isTableRowPresentForCriteria(dataObject, criteria, tableName);
				}
				
            }
            else {
                String oper = criteria.getOperator();
                // The operator is compared with its surrounding spaces. Any other operator is
                // treated as OR.
                if(oper.equals(" AND ")) {
                	// If leftCriteria and RightCriteria have TO_CC_BCC and RECIPIENT_EMAIL as columns then check if the dataobject contains a row for the joined condition
                	if(lc!=null && rc!=null && lc.getColumn()!=null && rc.getColumn()!=null)
                	{
	                	String lcColumnName = lc.getColumn().getColumnName();
	                	String rcColumnName  = rc.getColumn().getColumnName();
	                	// The recipient type and email must hold on the same row, so they are
	                	// joined and tested against one table rather than matched separately.
	                	if((lcColumnName.equals("TO_CC_BCC") && rcColumnName.equals("RECIPIENT_EMAIL")) || (lcColumnName.equals("RECIPIENT_EMAIL") && rcColumnName.equals("TO_CC_BCC")))
	                	{
							boolean negate = false;
	                		// In MSP or SCP mode, a comparator 3 on RECIPIENT_EMAIL is negated
	                		// before joining, and the row-presence result is inverted.
	                		if(ServiceDeskUtil.isMSPOrSCP())
	                		{
								if (lcColumnName.equals("RECIPIENT_EMAIL") && lc.getComparator() == 3){
									lc = lc.negate();
									negate = true;	// the criteria is negated here, so the result is reversed below
								} else if (rcColumnName.equals("RECIPIENT_EMAIL") && rc.getComparator() == 3){
									rc = rc.negate();
									negate = true;
								}
	                		}
		                	Criteria joinedCrit = lc.and(rc);
		                	String tableName = lc.getColumn().getTableAlias();
		                	if(ServiceDeskUtil.isMSPOrSCP() && negate)
							{
								return !isTableRowPresentForCriteria( dataObject, joinedCrit, tableName);
							}
		                	else
							{
		                		return isTableRowPresentForCriteria( dataObject, joinedCrit, tableName);
							}
	                	}	// this will continue without returning anything
                	}
                    // This is also reached when the AND pair is not TO_CC_BCC with
                    // RECIPIENT_EMAIL.
                    return ( matches(dataObject,lc) && matches(dataObject,rc) );
                }
                    return ( matches(dataObject,lc) || matches(dataObject,rc) ) ;
            }
        }

            protected boolean isTableRowPresentForCriteria( DataObject dataObject, Criteria criteria, String tableName) 
              throws Exception

            {
            logger.log(Level.FINE, "  tableName: {0}", tableName);
            logger.log(Level.FINE, "  dataObject {0}", dataObject);
            logger.log(Level.FINE, "  criteria {0}", criteria);
            logger.log(Level.FINE, "  getRow {0}", dataObject.getRow( tableName, criteria));
            // True when at least one row of tableName in dataObject satisfies the criteria.
            return ( dataObject.getRow( tableName, criteria) != null );
        }
	
	/**
	 * A null value is treated as "0". A non-numeric value throws NumberFormatException. The output
	 * has exactly fraction_digits decimals and uses default-locale grouping, e.g. "1234.5" with 2
	 * gives "1,234.50" in an English locale.
	 */
	public static String formatDigit(String value,int fraction_digits)
	{
		if(value == null)
		{
			value = "0";
		}
		double d = Double.parseDouble(value);
		NumberFormat fmt = NumberFormat.getInstance();
		fmt.setMaximumFractionDigits(fraction_digits);
		fmt.setMinimumFractionDigits(fraction_digits);
		
		return fmt.format(d);
	}
	
	/**
	 * The sets hold field names of the WorkOrder form. TreeSet sorts them and drops duplicates. If
	 * the lookup fails, none of the three attributes are set.
	 */
	public void setFields(HttpServletRequest request){
		
		Hashtable h = new Hashtable();
		TreeSet mandatorySet = new TreeSet();
		TreeSet editableSet = new TreeSet();
		TreeSet viewableSet = new TreeSet();
		Criteria formCriteria = new Criteria(Column.getColumn("Form_Customizer","FORM_NAME"), (Object)"WorkOrder", 0);
		Criteria mandatory = new Criteria(Column.getColumn("Form_Customizer","MANDATORY"), (Object)true, 0);
		// EDIT = false and VIEWABLE = false select the fields that are not editable and not
		// viewable. This matches the attribute names set below.
		Criteria editable = new Criteria(Column.getColumn("Form_Customizer","EDIT"), (Object)false, 0);
		Criteria viewable = new Criteria(Column.getColumn("Form_Customizer","VIEWABLE"), (Object)false, 0);
		
		try
		{
			logger.log(Level.FINE, "in setFields try block: ##############");
			DataObject dobj1 = DataAccessUtil.getInstance().get("Form_Customizer", formCriteria);
			Iterator list = null;
			list = dobj1.getRows("Form_Customizer",mandatory);
			while(list.hasNext()){
				Row r = (Row) list.next();
				String s = (String)r.get("FIELD_NAME");
				mandatorySet.add(s);
			}
			list = dobj1.getRows("Form_Customizer",editable);
			while(list.hasNext()){
				Row r = (Row) list.next();
				String s = (String)r.get("FIELD_NAME");
				editableSet.add(s);
			}
			list = dobj1.getRows("Form_Customizer",viewable);
			while(list.hasNext()){
				Row r = (Row) list.next();
				String s = (String)r.get("FIELD_NAME");
				viewableSet.add(s);
			}
			request.setAttribute("mandatoryFields",mandatorySet);
			request.setAttribute("nonEditableFields",editableSet);
			request.setAttribute("nonViewableFields",viewableSet);
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "in setFields ", ex);
			
		}
	}
        /**
         * The new request id comes entirely from PMTaskUtil. request is not used.
         */
        public Long createReqFromSReq(Long sReqID,HttpServletRequest request) throws Exception
        {
            Long woID = PMTaskUtil.getInstance().createReqFromSReq(sReqID);
            return woID;
        }
}
