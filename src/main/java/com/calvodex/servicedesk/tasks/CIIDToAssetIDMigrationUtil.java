/*
 * Rewrites stored request history so that configuration-item entries read as asset entries, and
 * moves email CC history values from their plain columns into the encrypted-value columns. migrate
 * processes active work orders first and then archived ones. Each query fetches one work order id,
 * taking ids in descending order, then loads that order's matching history and diff rows, changes
 * them in memory and writes each set back with one update. After each work order, the id reached
 * is saved in global config under one shared category. A per-phase completion flag is set once no
 * work order is left, so a later run resumes where this one stopped, and each phase stops once
 * five hours have passed since the start time the caller passes in.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Apart from the logger, no per-run state is kept in fields; all progress lives in global config,
 * so a fresh instance resumes from the stored index.
 */
public class CIIDToAssetIDMigrationUtil
{

	private Logger logger = Logger.getLogger(CIIDToAssetIDMigrationUtil.class.getName());
	
	/**
	 * Filled lazily by getInstance and shared by every caller of it.
	 */
	private static CIIDToAssetIDMigrationUtil ciidToAssetidMigrationUtil = null;
	
	/**
	 * Category under which every progress key of this migration, the last indexes and the
	 * completion flags, is read and written.
	 */
	private static final String CIID_TO_ASSETID_PPM = "CIID_TO_ASSETID_Migration";
	/**
	 * The CI_ names are the operations searched for in history rows; each one is rewritten to the
	 * ASSET_ name with the same suffix.
	 */
	private static final String CI_ASSOCIATED	= "CI_ASSOCIATED";
	private static final String ASSET_ASSOCIATED = "ASSET_ASSOCIATED";
	private static final String CI_DETACHED = "CI_DETACHED";
	private static final String ASSET_DETACHED= "ASSET_DETACHED";
	private static final String CI_SET_TO_NULL = "CI_SET_TO_NULL";
	private static final String ASSET_SET_TO_NULL = "ASSET_SET_TO_NULL";
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static CIIDToAssetIDMigrationUtil getInstance() throws Exception
	{
		if (ciidToAssetidMigrationUtil == null) {
			ciidToAssetidMigrationUtil = new CIIDToAssetIDMigrationUtil();
		}
		return ciidToAssetidMigrationUtil;
	}
	
	/**
	 * Active work orders are attempted before archived ones, and both phases measure time from the
	 * same startTime, so an active phase that uses up the five hours makes the archive phase
	 * return at once.
	 */
	public void migrate(Long startTime)  throws Exception
	{
		ServiceDeskUtil.getInstance().populateSystemLog("Request", "Request_History", "CIID to ASSETID Migration for History Schedule started", "Correcting the id", 2, 2, ServiceDeskUtil.getInstance().getSystemUser());
		
		migrateActive(startTime);
		migrateArchive(startTime);
		
		ServiceDeskUtil.getInstance().populateSystemLog("Request", "Request_History", "CIID to ASSETID Migration for History Schedule ended", "Correcting the id", 2, 2, ServiceDeskUtil.getInstance().getSystemUser());
	}

	private void migrateActive(Long startTime)
	{
		// Declared outside the loop so the catch blocks can log the id that was being processed.
		Long woID = null;
		try
		{
			
			// Returns early when the time budget was already spent before this phase began.
			if(isScheduleTimedOut(startTime)){
				return;
			}

			// Stored resume point, or the top id plus one on a first run; if it cannot be read,
			// the outer catch ends the phase.
			Long lastIndex = getLastWorkOrderIndex("Active");
			Boolean isMigrationComplete = getMigrationStatus("Active");
			isMigrationComplete = false;
			while(true)
			{
			
				if(isMigrationComplete)
				{
					return;
				}
				else
				{
					SelectQuery query = getSelectQuery("WorkOrder");
					
					// next work order below the last processed id (query is sorted descending)
					Criteria woIdCri = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),lastIndex,7);
					query.setRange(new Range(0,1));
					query.setCriteria(woIdCri);
					
					try
					{
						DataObject woDO = DataAccessUtil.getInstance().get(query);
						
						if(!woDO.isEmpty())
						{
							Row wo_row = woDO.getFirstRow("WorkOrder");
							woID = wo_row.getLong("WORKORDERID");
							
							// The diff table is present only when at least one joined row matched,
							// so orders without CI history skip the rewrite.
							DataObject assetHistoryDO = getHistoryDO(true, woID);
							if(assetHistoryDO.containsTable("WorkOrderHistoryDiff"))
							{
								logger.log(Level.INFO, "==============================Migrating Active Request ID : {0}==============================", woID);
								handleCIIDToASSETID(assetHistoryDO, false);
							}
							
							// Email CC rows are loaded and saved separately from the CI rows, so a
							// failure in one set does not undo the update already written for the
							// other.
							DataObject emailCCHistoryDO = getEmailCCHistoryDO(true, woID);
							if(emailCCHistoryDO.containsTable("WorkOrderHistoryDiff"))
							{
								logger.log(Level.INFO, "==============================Migrating Email CC Data for Active Request ID : {0}==============================", woID);
								handleEmailCCHistoryMigration(emailCCHistoryDO, false);
							}
							
							// Saving after each order lets a later run continue below this id
							// instead of starting again from the top.
							lastIndex = woID;
							updateLastWorkOrderIndex("Active", woID);
							
						}
						else
						{
							// No work order is left below lastIndex, so the phase is flagged
							// complete and the loop returns on its next pass.
							isMigrationComplete = true;
							setMigrationStatus("Active","true");
							lastIndex = 0L;
						}
						
						
						
					} catch (Exception ex) 
					{
						// When the failure comes after woID was read, that id is stored as
						// processed, so the loop moves past the order instead of retrying it on
						// every pass; that order's history stays unmigrated.
						logger.log(Level.SEVERE, "Exception While Migrating Active Request ID :" + woID, ex);
						lastIndex = woID;
						updateLastWorkOrderIndex("Active", woID);
					}
					
					// Checked after every order, so the phase overruns five hours by at most one
					// order's work.
					if(isScheduleTimedOut(startTime)){
						break;
					}	

				}
			}

		}
		catch(Exception ex)
		{
			// Catches failures outside the per-order try, such as reading the stored index, and
			// these end the phase for this run.
			logger.log(Level.SEVERE, "Exception While Migrating Active Requests", ex);
		}
	}
	
	/**
	 * Same walk as migrateActive but over the Arc_ tables; CIID diff values keep their old
	 * CURRENT_VALUE here because handleCIIDToASSETID converts only active rows.
	 */
	private void migrateArchive(Long startTime)
	{
		Long woID = null;
		
		try
		{
			
			if(isScheduleTimedOut(startTime)){
				return;
			}

			Long lastIndex = getLastWorkOrderIndex("Archive");
			Boolean isMigrationComplete = getMigrationStatus("Archive");
			isMigrationComplete = false;
			while(true)
			{
			
				if(isMigrationComplete)
				{
					return;
				}
				else
				{	
					SelectQuery query = getSelectQuery("Arc_WorkOrder");
					// next archived work order below the last processed id (query is sorted descending)
					Criteria descCriteria_att = new Criteria(Column.getColumn("Arc_WorkOrder","WORKORDERID"), lastIndex, 7);
				
					query.setCriteria(descCriteria_att);					
					query.setRange(new Range(0, 1));
					
					try
					{
						
						DataObject woDO = DataAccessUtil.getInstance().get(query);
						
						if(!woDO.isEmpty())
						{
							Row woROw = woDO.getFirstRow("Arc_WorkOrder");
							woID = woROw.getLong("WORKORDERID");
							// Unlike the active phase, this logs every archived order visited,
							// whether or not it has history to migrate.
							logger.log(Level.INFO, "==============================Migrating Archive Request ID : {0}==============================", woID);
							
							DataObject assetArchiveHIstoryDO = getHistoryDO(false, woID);
							if(assetArchiveHIstoryDO.containsTable("Arc_WorkOrderHistoryDiff"))
							{
								handleCIIDToASSETID(assetArchiveHIstoryDO,true);
							
							}
							
							DataObject emailCCHistoryDO = getEmailCCHistoryDO(false, woID);
							if(emailCCHistoryDO.containsTable("Arc_WorkOrderHistoryDiff"))
							{
								logger.log(Level.INFO, "==============================Migrating Email CC Data for Archive Request ID : {0}==============================", woID);
								handleEmailCCHistoryMigration(emailCCHistoryDO, true);
							}
							
							lastIndex = woID;
							updateLastWorkOrderIndex("Archive", woID);
						
						}
						else
						{
							isMigrationComplete = true;
							setMigrationStatus("Archive","true");
							lastIndex = 0L;
						}
						
					} catch (Exception e) {
						
						logger.log(Level.SEVERE, "Exception While Migrating Archived Request ID :" + woID, e);
						lastIndex = woID;
						updateLastWorkOrderIndex("Archive", woID);
					}
					
					if(isScheduleTimedOut(startTime)){
						break;
					}	
				}
			}
		
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE,"Exception While Migrating Archived Tickets",ex);
		}
	}
	
	
	
	/**
	 * Maps the phase to its config key and returns the stored id. On a first run, meaning no value
	 * or the text null that String.valueOf writes for a null id, it computes and stores the
	 * starting index.
	 */
	private long getLastWorkOrderIndex(String type) 
	{
		String param = "LastWorkOrderIndex";
		if(type.equals("Archive"))
		{
			param = "LastArchiveWorkOrderIndex";
		}
		
		try 
		{
			String value = GlobalConfigUtil.getInstance().getGlobalConfigValue(param, CIID_TO_ASSETID_PPM);
			if (value == null || value.equals("null"))
			{
				if(type.equals("Active"))
				{
					return initializeActiveRequestInfo();
				}
				else if(type.equals("Archive"))
				{
					return initializeArchiveRequestInfo();
				}
			}
			// A type other than Active or Archive with no stored value reaches here with null and
			// fails to parse.
			return Long.parseLong(value);
		} 
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting "+param+" for helpDesk :"+MDHThreadLocal.getHelpdesk(), e);
			// Any read or parse failure is passed on, so the phase does not run from index 0 and
			// is not marked complete on this run.
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Stores woID as text. Failures are only logged, so the caller carries on while the stored
	 * index lags behind, and a later run repeats those orders.
	 */
	private void updateLastWorkOrderIndex(String type, Long woID) throws Exception 
	{
		String param = "LastWorkOrderIndex";
		if(type.equals("Archive"))
		{
			param = "LastArchiveWorkOrderIndex";
		}
	    try {
	    	
	    	logger.log(Level.INFO,"Updating Global Config {0} for helpDesk :{1}", new Object[]{param, MDHThreadLocal.getHelpdesk()});
	    	GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(param, CIID_TO_ASSETID_PPM, String.valueOf(woID));   
	    	
		}
	    catch (Exception e) {
	    	logger.log(Level.SEVERE, "Exception while Updating "+param+" for helpDesk :"+MDHThreadLocal.getHelpdesk(), e);
		}
	}
	
	/**
	 * The flag is stored as text and read back by getMigrationStatus; failures are only logged, so
	 * the stored flag may stay unset.
	 */
	private void setMigrationStatus(String type, String status)
	{
		String param = "isActiveMigrationCompleted";
		if(type.equals("Archive"))
		{
			param = "isArchiveMigrationCompleted";
			
		}
		try 
		{
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(param,CIID_TO_ASSETID_PPM,status);
			logger.log(Level.INFO, "CIID to ASSETID Migration Status is recorded for {0} with value {1} HelpDesk:{2}", new Object[]{param, status, MDHThreadLocal.getHelpdesk()});
		}
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, "Exception in while setting Migration status for "+param+" HelpDesk :"+MDHThreadLocal.getHelpdesk(), e);
		}
	}
	
	/**
	 * Boolean.valueOf yields true only for the text true in any letter case; a missing value or a
	 * read failure gives false.
	 */
	private Boolean getMigrationStatus(String type) 
	{
		String param = "isActiveMigrationCompleted";
		if(type.equals("Archive"))
		{
			param = "isArchiveMigrationCompleted";
			
		}
		
		Boolean status = Boolean.FALSE;
		try 
		{
			status = Boolean.valueOf( GlobalConfigUtil.getInstance().getGlobalConfigValue(param, CIID_TO_ASSETID_PPM));
		} 
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, "Exception while getting "+param+" for helpDesk "+MDHThreadLocal.getHelpdesk(), e);
		}
		return status;
	}
	
	/**
	 * Suspends the schedule registered under this template name.
	 */
	public void suspendTask() throws Exception
   	{
   		AdminUtil.getInstance().suspendTask("CIIDToAssetIDMigrationScheduleTemplate");
   	}
	
	/**
	 * True only when both the active and the archived phase have stored true.
	 */
	public Boolean checkMigrationStatus() 
	{
		return getMigrationStatus("Active")&&getMigrationStatus("Archive");
	}
	
	
	private Boolean isScheduleTimedOut(Long startTime)
	{
		
		Long currentTime = System.currentTimeMillis();
		// The cast applies to the millisecond difference before the integer division, so hours are
		// truncated: 17,999,999 ms gives 4 and 18,000,000 ms gives 5.
		int timeTakenInHrs = (int)(currentTime-startTime)/(1000*60*60);
		if(timeTakenInHrs >= 5)
		{
			logger.log(Level.INFO, "Migration is timed out. will start after sleep time");
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Reads the highest WORKORDERID through a descending sort and a one-row range, then stores it
	 * plus one so the first lookup below that index returns the top order itself. For example, a
	 * top id of 1500 stores 1501 and the walk starts at 1500.
	 */
	private Long initializeActiveRequestInfo() throws Exception 
	{
		
		logger.log(Level.INFO, "Intializing Active Request Info for HelpDesk : {0}", MDHThreadLocal.getHelpdesk());

		SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
		query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		query.addSortColumn(new SortColumn(Column.getColumn("WorkOrder", "WORKORDERID"), false));
		query.setRange(new Range(0, 1));
		DataObject dAO = DataAccessUtil.getInstance().get(query);
		if (dAO.containsTable("WorkOrder")) 
		{
			Row row = dAO.getFirstRow("WorkOrder");
			Long woID = row.getLong("WORKORDERID");
			
			logger.log(Level.INFO, "Active Request ID at the Top : {0}", woID);
			
			updateLastWorkOrderIndex("Active", woID+1);
			return (woID + 1L);
			
			
		}
		else
		{
			// With no work orders there is nothing to migrate, so index 0 is stored and the phase
			// is flagged complete at once.
			logger.log(Level.INFO, "NO Active Request for HelpDesk : {0}", MDHThreadLocal.getHelpdesk());
			updateLastWorkOrderIndex("Active", 0L);
			setMigrationStatus("Active", "true");
			return 0L;
		}
		
	}
	
	/**
	 * Archived counterpart of initializeActiveRequestInfo over Arc_WorkOrder, with the same
	 * top-plus-one start and the same handling of an empty table.
	 */
	private Long initializeArchiveRequestInfo() throws Exception 
	{
		logger.log(Level.INFO, "Intializing archived Request Info for HelpDesk : {0}", MDHThreadLocal.getHelpdesk());

		SelectQuery arc_query = new SelectQueryImpl(Table.getTable("Arc_WorkOrder"));
		arc_query.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));
		arc_query.addSortColumn(new SortColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), false));
		arc_query.setRange(new Range(0, 1));
		DataObject arc_dAO = DataAccessUtil.getInstance().get(arc_query);
		if (arc_dAO.containsTable("Arc_WorkOrder")) 
		{
			Row row = arc_dAO.getFirstRow("Arc_WorkOrder");
			Long woID = row.getLong("WORKORDERID");
			
			logger.log(Level.INFO, "Archived Request ID at the Top : {0}", woID);
			updateLastWorkOrderIndex("Archive", woID + 1L);
			return (woID + 1L);
			
		}
		else
		{
			updateLastWorkOrderIndex("Archive", 0L);
			setMigrationStatus("Archive", "true");
			logger.log(Level.INFO, "NO Archived Request for HelpDesk : {0}", MDHThreadLocal.getHelpdesk());
			return 0L;
		}
	}
	
	/**
	 * Selects only WORKORDERID, sorted descending, with no criteria; callers add the id bound and
	 * a one-row range so each query yields the largest remaining id.
	 */
	private SelectQuery getSelectQuery(String tableName) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(tableName,"WORKORDERID"));
		query.addSortColumn(new SortColumn(Column.getColumn(tableName, "WORKORDERID"),false));

		return query;
	}
	
	/**
	 * Joins history rows to their diff rows on HISTORYID.
	 */
	private DataObject getHistoryDO(boolean isActive, Long woId) throws Exception
	{
		String diffTable;
		String hisTable;
		
		if(isActive)
		{
			diffTable = "WorkOrderHistoryDiff";
			hisTable = "WorkOrderHistory";
		}
		else
		{
			diffTable = "Arc_WorkOrderHistoryDiff";
			hisTable = "Arc_WorkOrderHistory";
		}
		
		SelectQuery historyQuery = new SelectQueryImpl(Table.getTable(hisTable));
		historyQuery.addSelectColumn(Column.getColumn(hisTable, "*"));
		historyQuery.addJoin(new Join(hisTable,diffTable,new String[] {"HISTORYID"},new String[] {"HISTORYID"},1));
		historyQuery.addSelectColumn(Column.getColumn(diffTable, "*"));
			
		// The COLUMNNAME condition on CIID is combined by or with the OPERATION condition on the
		// three CI operations, and the result is anded with the WORKORDERID condition. Because of
		// the or, rows can be loaded that one condition alone would exclude, which is why
		// handleCIIDToASSETID filters each table again in memory.
		Criteria columnCriteria = new Criteria(Column.getColumn(diffTable, "COLUMNNAME"),"CIID",0);
		String[] ciOperationArr = new String[]{CI_ASSOCIATED, CI_DETACHED, CI_SET_TO_NULL};
		Criteria ciColumnCri = new Criteria(Column.getColumn(hisTable, "OPERATION"),ciOperationArr, 8);
		columnCriteria = columnCriteria.or(ciColumnCri);
		columnCriteria = columnCriteria.and(new Criteria(Column.getColumn(hisTable, "WORKORDERID"), woId, 0));
		historyQuery.setCriteria(columnCriteria);
		
		DataObject historyDO = DataAccessUtil.getInstance().get(historyQuery);
		
		return historyDO;
	}
	
	/**
	 * Same join as getHistoryDO, but the only conditions are a COLUMNNAME condition on EMAIL_CC
	 * anded with the WORKORDERID condition on woId.
	 */
	private DataObject getEmailCCHistoryDO(boolean isActive, Long woId) throws Exception
	{
		String diffTable;
		String hisTable;
		
		if(isActive)
		{
			diffTable = "WorkOrderHistoryDiff";
			hisTable = "WorkOrderHistory";
		}
		else
		{
			diffTable = "Arc_WorkOrderHistoryDiff";
			hisTable = "Arc_WorkOrderHistory";
		}
		
		SelectQuery historyQuery = new SelectQueryImpl(Table.getTable(hisTable));
		historyQuery.addSelectColumn(Column.getColumn(hisTable, "*"));
		historyQuery.addJoin(new Join(hisTable,diffTable,new String[] {"HISTORYID"},new String[] {"HISTORYID"},1));
		historyQuery.addSelectColumn(Column.getColumn(diffTable, "*"));
			
		Criteria columnCriteria = new Criteria(Column.getColumn(diffTable, "COLUMNNAME"),"EMAIL_CC",0);
		
		columnCriteria = columnCriteria.and(new Criteria(Column.getColumn(hisTable, "WORKORDERID"), woId, 0));
		historyQuery.setCriteria(columnCriteria);
		
		DataObject historyDO = DataAccessUtil.getInstance().get(historyQuery);
		
		return historyDO;
	}
	
	/**
	 * Parses each delimited part as a Long, silently dropping parts that fail, then looks up the
	 * Resources rows with those CIIDs and joins their RESOURCEIDs with the same delimiter. For
	 * example, 12,x,15 gives CIIDs 12 and 15; if they map to resources 301 and 302, the result is
	 * 301,302. CIIDs with no resource are dropped, the output order follows the returned rows, and
	 * null input or no matching rows give an empty string.
	 */
	private String convertCIIDAsResourceID(String criVal, String delimiter) throws Exception
	{
		String toReturn="";
		if(criVal!=null)
		{
			// split takes a regular expression; the only caller passes a comma.
			String [] vals = criVal.split(delimiter);
			ArrayList<Long> lvals = new ArrayList<Long>();
			for(String val: vals)
			{
				try
				{
					Long lval = Long.parseLong(val);
					lvals.add(lval);
				}
				catch(Exception e){}
			}
			SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));
			sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
			sql.addSelectColumn(Column.getColumn("Resources", "CIID"));
			sql.setCriteria(new Criteria(Column.getColumn("Resources", "CIID"), lvals.toArray(new Long[lvals.size()]), 8));
			DataObject dObj = DataAccessUtil.getInstance().get(sql);
			if(dObj.containsTable("Resources"))
			{
				Iterator rows = dObj.getRows("Resources");
				
				while(rows.hasNext()) 
				{
					Row temp = (Row) rows.next();
					Long resourceid = (Long) temp.get("RESOURCEID");
					toReturn = toReturn +delimiter+ resourceid.toString();
				}
				// Drops the leading delimiter added before the first id, which assumes a
				// one-character delimiter.
				toReturn = toReturn.substring(1);
			}
		}
		return toReturn;
	}
	
	/**
	 * All row changes are kept in the DataObject and written by the single update at the end, so
	 * nothing reaches the database if an exception is thrown while rows are being rewritten.
	 */
	private void handleCIIDToASSETID(DataObject assetHistoryDO, boolean isArchive) throws Exception
	{
		String historyTable = "WorkOrderHistory";
		String historyDiffTable = "WorkOrderHistoryDiff";
		if(isArchive)
		{
			historyTable = "Arc_WorkOrderHistory";
			historyDiffTable = "Arc_WorkOrderHistoryDiff";
		}
		
		String[] ciOperationArr = new String[]{CI_ASSOCIATED, CI_DETACHED, CI_SET_TO_NULL};
		Criteria ciColumnCri = new Criteria(Column.getColumn(historyTable, "OPERATION"),ciOperationArr, 8);
		
		// Filters again in memory because the query's or may have loaded history rows with other
		// operations.
		Iterator historyRows = assetHistoryDO.getRows(historyTable, ciColumnCri);
		while(historyRows.hasNext())
		{
			Row historyRow = (Row) historyRows.next();
			String operationName = (String) historyRow.get("OPERATION");
			// The default covers the remaining listed operation, CI_SET_TO_NULL.
			String assetOperation = ASSET_SET_TO_NULL;
			if(CI_ASSOCIATED.equals(operationName))
			{
				assetOperation = ASSET_ASSOCIATED;
			}
			else if (CI_DETACHED.equals(operationName))
			{
				assetOperation = ASSET_DETACHED;
			}
			historyRow.set("OPERATION",assetOperation);
			assetHistoryDO.updateRow(historyRow);
		}
		
		ciColumnCri = new Criteria(Column.getColumn(historyDiffTable, "COLUMNNAME"),"CIID", 0);
		
		Iterator diffRows = assetHistoryDO.getRows(historyDiffTable, ciColumnCri);
		while(diffRows.hasNext())
		{
			Row diffRow = (Row) diffRows.next();
			diffRow.set("COLUMNNAME", "ASSETID");
			// Only active history has its CIID values replaced with resource ids; PREV_VALUE is
			// left as stored in both cases.
			if(!isArchive)
			{
				String sval = (String)diffRow.get("CURRENT_VALUE");
				logger.log(Level.INFO, "CI Id before Modification : {0}",sval);
				sval=convertCIIDAsResourceID(sval,",");
				logger.log(Level.INFO, "Asset Id before Modification : {0}",sval);
				diffRow.set("CURRENT_VALUE", sval);
			}
			assetHistoryDO.updateRow(diffRow);
		}
	
		DataAccessUtil.getInstance().update(assetHistoryDO);
	}
	
	/**
	 * Moves each non-null EMAIL_CC plain value into the matching encrypted-value column and clears
	 * the plain one. A value already moved reads as null, so running this again on the same rows
	 * changes nothing further.
	 */
	private void handleEmailCCHistoryMigration(DataObject emailCCHistoryDO, boolean isArchive) throws Exception
	{
		String historyDiffTable = "WorkOrderHistoryDiff";
		if(isArchive)
		{
			historyDiffTable = "Arc_WorkOrderHistoryDiff";
		}
		
		Criteria emailCCColumnCri = new Criteria(Column.getColumn(historyDiffTable, "COLUMNNAME"),"EMAIL_CC", 0);
		
		Iterator diffRows = emailCCHistoryDO.getRows(historyDiffTable, emailCCColumnCri);
		while(diffRows.hasNext())
		{
			Row diffRow = (Row) diffRows.next();
			String prev_value = diffRow.getString("PREV_VALUE");
			String curr_value = diffRow.getString("CURRENT_VALUE");
			if(prev_value != null)
			{
				diffRow.set("PREV_VALUE", null);
				diffRow.set("PREV_ENCRYPTED_VALUE", prev_value);
			}
			if(curr_value != null)
			{
				diffRow.set("CURRENT_VALUE", null);
				diffRow.set("CURRENT_ENCRYPTED_VALUE", curr_value);
			}
			
			emailCCHistoryDO.updateRow(diffRow);
		}
	
		// One update writes every moved value for this work order together.
		DataAccessUtil.getInstance().update(emailCCHistoryDO);
	}

}
