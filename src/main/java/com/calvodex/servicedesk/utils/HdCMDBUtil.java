/*
 * Keeps per-CI counters of linked requests, problems, changes and releases in the CIInfo_OtherApps
 * table, and mirrors each counter change into the BusinessViewStats rows of the relationship views
 * that contain the CI. The incrementCount and decrementCount overloads adjust one or several
 * counters as items are linked or unlinked, and each ends in updateBusinessViewStats.
 * checkCMDBCounter instead rebuilds counters from grouped queries over pending work orders,
 * problems and changes, writing each result through updateCIEntries. A second group of methods
 * builds SelectQuery objects on CI, CIType, Resources and ResourceOwner, and turns the results
 * into CIID-to-name maps filtered by owner, department, site or search text. getInstance hands out
 * one shared instance, and protected hooks let a subclass alter the site criteria and the owned-CI
 * fetch.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Has only static fields. Every method works through the helper singletons it calls, so the one
 * cached instance can be shared by all callers.
 */
public class HdCMDBUtil{
	
	/**
	 * Set once by getInstance and never reset in this class.
	 */
	private static HdCMDBUtil cmdbUtil=null;
    private static Logger logger=Logger.getLogger(HdCMDBUtil.class.getName());
    
    /**
     * Synchronized, so concurrent first calls create one instance only. An object registered under
     * "HdCMDB_UTIL" in ServiceDeskUtil is preferred, and it may be a subclass that overrides the
     * protected hooks. When that lookup returns null, a plain HdCMDBUtil is used. Later calls
     * return the cached object.
     */
    public static synchronized HdCMDBUtil getInstance()throws Exception{
    	if(cmdbUtil==null) {
    		ServiceDeskUtil.getInstance();
        	cmdbUtil = (HdCMDBUtil)ServiceDeskUtil.getUtilClassInstance("HdCMDB_UTIL", null);
        	if(cmdbUtil == null) {
        		cmdbUtil = new HdCMDBUtil();
        	}
    	}
    	return cmdbUtil;
    }
	 
	/**
	 * Increments the integration count of a CI for the given module.
	 * Table Name : CIInfo_OtherApps
	 * @param itemID. For asset/ci items, the item id (used as the CIID itself for Change and Release modules).
	 *                For service items, pass the service id; its CIID is looked up.
	 * @param module (Request/Problem/Change/EmergencyChange/Release/EmergencyRelease)
	 * @param itemType (asset/ci/service)
	 */	
	public void incrementCount(Long itemID,String module,String itemType){
		try{	
			// Stays null when itemType is none of asset, ci or service; the counter lookup below
			// then runs with a null CIID.
			Long ciid=null;
			if(itemType.equals("asset")|| itemType.equals("ci")) {
				// The emergency variants take the same direct-CIID path as Change and Release.
				// Request, Problem and any other module name go through CMDBUtil's item-to-CI
				// lookup.
				if(module.equals("Change") || module.equals("EmergencyChange") || module.equals("Release") || module.equals("EmergencyRelease")) {
                	ciid=itemID;
                }else {
                	ciid= CMDBUtil.getInstance().getConfigurationItemID(itemID);	
                }
			}else if(itemType.equals("service")){
				// Only the active services DataObject is searched for the SERVICEID, so the CIID
				// comes from that set alone.
				DataObject serviceDO = ServiceCatalogUtil.getInstance().getActiveServicesDO();
				Criteria sercrt = new Criteria(Column.getColumn("ServiceDefinition","SERVICEID"),itemID,0,Boolean.FALSE);
				ciid=(Long)serviceDO.getValue("ServiceDefinition", "CIID",sercrt);
			}
			
			// Counter rows are keyed by CIID plus MODULE. "Change" and "EmergencyChange" on the
			// same CI therefore keep separate counts, even though both get the CIChanges URL.
			Criteria cr = new Criteria(Column.getColumn("CIInfo_OtherApps","CIID"),ciid,0);
			cr=cr.and(new Criteria(Column.getColumn("CIInfo_OtherApps","MODULE"),module,0));
			DataObject ciDO=getCIInfoDO(cr);
			
			// First link for this CI and module inserts a row with COUNT 1. Example: module
			// "Problem" with ciid 42 stores URL "/CIProblems.do?ciid=42". A module outside the six
			// listed keeps "-" as its URL.
			if(ciDO.isEmpty()) {
				DataObject incDO = DataAccessUtil.getInstance().constructDataObject();
				Row ciRow = new com.adventnet.persistence.Row("CIInfo_OtherApps");
				ciRow.set("CIID",ciid);
				ciRow.set("APPLICATION","ServiceDesk");
			    ciRow.set("MODULE",module);
			    ciRow.set("COUNT",new Long("1"));
			    
			    String url="-";
			    if(module.equals("Request")){
			    	url="/CIRequests.do?ciid="+ciid;
			    }else if(module.equals("Problem")){
			    	url="/CIProblems.do?ciid="+ciid;
			    }else if(module.equals("Change") || module.equals("EmergencyChange")){
			    	url="/CIChanges.do?ciid="+ciid;
			    }else if(module.equals("Release") || module.equals("EmergencyRelease")){
			    	url="/CIReleases.do?ciid="+ciid;
				}
			    ciRow.set("URL",url);
			    	
			    incDO.addRow(ciRow);
			    ResourcesUtil.getInstance().add(incDO);
			    	
			}else {
				// An existing row has its COUNT read, raised by one and written back, e.g. 4
				// becomes 5.
				Row upciRow = ciDO.getRow("CIInfo_OtherApps");
				Long count=(Long)upciRow.get("COUNT");
				upciRow.set("COUNT",Long.valueOf(count.longValue() + 1));
				ciDO.updateRow(upciRow);
				ResourcesUtil.getInstance().update(ciDO);	
			}
			// Business view stats move by +1 whether the row was inserted or updated. Any
			// exception is only printed, so a failure here does not undo the counter write made
			// above.
			updateBusinessViewStats(new Long[] {ciid}, module, true);
		}catch(Exception e){
			// Errors are printed and swallowed; the caller gets no signal that the counter was not
			// changed.
			e.printStackTrace();
		}
	}
	
	/**
	 * Decrements the integration count of a CI for the given module; the entry is deleted when the count reaches zero.
	 * Table Name : CIInfo_OtherApps
	 * @param itemID. For asset/ci items, the item id (used as the CIID itself for Change and Release modules).
	 *                For service items, pass the service id; its CIID is looked up.
	 * @param module (Request/Problem/Change/EmergencyChange/Release/EmergencyRelease)
	 * @param itemType (asset/ci/service)
	 */
	public void decrementCount(Long itemID,String module,String itemType){
		try{	
			Long ciid=null;
			if(itemType.equals("asset")|| itemType.equals("ci")) {
				if(module.equals("Change") || module.equals("EmergencyChange") || module.equals("Release") || module.equals("EmergencyRelease")) {
					ciid=itemID;
				}else {
					ciid=CMDBUtil.getInstance().getConfigurationItemID(itemID);	
				}
			}else if(itemType.equals("service")){
				DataObject serviceDO = ServiceCatalogUtil.getInstance().getActiveServicesDO();
				Criteria sercrt = new Criteria(Column.getColumn("ServiceDefinition","SERVICEID"),itemID,0,Boolean.FALSE);
				ciid=(Long)serviceDO.getValue("ServiceDefinition", "CIID",sercrt);
			}
			
			Criteria cr = new Criteria(Column.getColumn("CIInfo_OtherApps","CIID"),ciid,0);
			cr=cr.and(new Criteria(Column.getColumn("CIInfo_OtherApps","MODULE"),module,0));
			DataObject ciDO=getCIInfoDO(cr);
			
			
			// With no matching row, nothing is written to CIInfo_OtherApps, but the
			// updateBusinessViewStats call below still runs and applies a decrement.
			if(!ciDO.isEmpty()) {	
				Row upciRow = ciDO.getRow("CIInfo_OtherApps");
				Long count=(Long)upciRow.get("COUNT");
				
				// A count of 1 removes the entry through cr, which matches every row with this
				// CIID and MODULE, instead of storing 0. Example: 3 becomes 2, while 1 deletes the
				// row.
				if(count.longValue() == 1) {
					ResourcesUtil.getInstance().delete(cr);
				}else {
					upciRow.set("COUNT",Long.valueOf(count.longValue() - 1));
					ciDO.updateRow(upciRow);
					ResourcesUtil.getInstance().update(ciDO);
				}
			}
			updateBusinessViewStats(new Long[] {ciid}, module, false);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/*
	 * Increments the counts of several CIs at once and updates their business view stats
	 */
	public void incrementCount(Long[] ciIDs,String module){
		// One query fetches the existing counter rows of all ciIDs for this module. Existing rows
		// are changed in ciDO and new rows are added to the same ciDO, so the single update at the
		// end writes both kinds.
		try{
			Criteria cr = new Criteria(Column.getColumn("CIInfo_OtherApps","CIID"),ciIDs,8);
			cr=cr.and(new Criteria(Column.getColumn("CIInfo_OtherApps","MODULE"),module,0));
			DataObject ciDO=getCIInfoDO(cr);
			ArrayList<Long> updatedCIs=new ArrayList<>();
			if(!ciDO.isEmpty()) {	
				Iterator rows = ciDO.getRows("CIInfo_OtherApps");
				while(rows.hasNext()) {
					Row upciRow = (Row)rows.next();
					Long count=(Long)upciRow.get("COUNT");
					upciRow.set("COUNT",Long.valueOf(count.longValue() + 1));
					ciDO.updateRow(upciRow);
					updatedCIs.add((Long)upciRow.get("CIID"));
				}
			}
			
			// Equal sizes mean every id already had a row. Otherwise each id missing from
			// updatedCIs gets a COUNT 1 row. Example: ciIDs {3,5,9} with rows only for 3 and 9
			// gives updatedCIs {3,9}; 2 differs from 3, so a row for 5 is added. An id that
			// appears twice in ciIDs and has no row is added once per occurrence.
			if(updatedCIs.size() != ciIDs.length) {
				for(int i=0;i<ciIDs.length;i++) {
					if (!updatedCIs.contains(ciIDs[i])) {
						Row ciRow = new com.adventnet.persistence.Row("CIInfo_OtherApps");
						ciRow.set("CIID",ciIDs[i]);
						ciRow.set("APPLICATION","ServiceDesk");
					    ciRow.set("MODULE",module);
					    ciRow.set("COUNT",new Long("1"));
					    String url="-";
					    if(module.equals("Request")){
					    	url="/CIRequests.do?ciid="+ciIDs[i];
					    }else if(module.equals("Problem")){
					    	url="/CIProblems.do?ciid="+ciIDs[i];
					    }else if(module.equals("Change") || module.equals("EmergencyChange")){
					    	url="/CIChanges.do?ciid="+ciIDs[i];
					    }else if(module.equals("Release") || module.equals("EmergencyRelease")){
					    	url="/CIReleases.do?ciid="+ciIDs[i];
						}
					    ciRow.set("URL",url);
					    ciDO.addRow(ciRow);
					}
				}
			}
			// Persists the incremented rows and the new rows in one call.
			ResourcesUtil.getInstance().update(ciDO);
			// Stats change for every id in ciIDs, including those whose counter row was just
			// created.
			updateBusinessViewStats(ciIDs, module, true);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike the single-id version, business view stats are touched only when at least one counter
	 * row exists. In that case they are decremented for all ciIds, including ids that had no row.
	 */
	public void decrementCount(Long[] ciIds, String module){
		try{
			Criteria cr = new Criteria(Column.getColumn("CIInfo_OtherApps","CIID"),ciIds,8);
			cr=cr.and(new Criteria(Column.getColumn("CIInfo_OtherApps","MODULE"),module,0));
			DataObject ciDO=getCIInfoDO(cr);
			if(!ciDO.isEmpty()) {	
				// Rows at count 1 are collected during the loop and then removed from ciDO in
				// memory. Example: rows 7 with COUNT 2 and 8 with COUNT 1 leave 7 at 1 and put 8
				// in toDelete.
				ArrayList<Long> toDelete=new ArrayList<>();
				Iterator rows = ciDO.getRows("CIInfo_OtherApps");
				while(rows.hasNext()) {
					Row upciRow = (Row)rows.next();
					Long count=(Long)upciRow.get("COUNT");
					if(count.longValue() == 1) {
						toDelete.add((Long)upciRow.get("CIID"));
					}else {
						upciRow.set("COUNT",Long.valueOf(count.longValue() - 1));
						ciDO.updateRow(upciRow);
					}
				}
				
				if(toDelete.size()>0) {
					Criteria deleteCriteria=new Criteria(Column.getColumn("CIInfo_OtherApps","CIID"),toDelete.toArray(),8);
					deleteCriteria=deleteCriteria.and(new Criteria(Column.getColumn("CIInfo_OtherApps","MODULE"),module,0));
					ciDO.deleteRows("CIInfo_OtherApps", deleteCriteria);
				}

				// One update carries both the decremented rows and the row deletions made in ciDO.
				ResourcesUtil.getInstance().update(ciDO);
				updateBusinessViewStats(ciIds, module, false);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds +1 (change true) or -1 (change false) to the module's column in the BusinessViewStats
	 * rows of every view that holds each CI. The change is applied once per view-and-CI pair. Only
	 * existing stats rows change; a view without a stats row gets none. All changes are written in
	 * a single update at the end.
	 */
	private void updateBusinessViewStats(Long[] ciIds, String module, boolean change) throws DataAccessException, Exception{
		//Get the business view ids for the given cis
		SelectQueryImpl sq=new SelectQueryImpl(Table.getTable("RelationshipViewData"));
		Criteria c=new Criteria(Column.getColumn("RelationshipViewData", "CIID"),ciIds,8);
		sq.setCriteria(c);
		// ID is not grouped, so it is selected through MAX. CIID is grouped, so its MAX is just
		// that group's CIID.
		Column idCol=Column.getColumn("RelationshipViewData", "ID", "ID");
		Column maxIdCol =ServiceDeskUtil.getInstance().addMaxAggregateFunction(idCol);
		Column maxciIdCol = Column.getColumn("RelationshipViewData", "CIID", "CIID");
		maxciIdCol = ServiceDeskUtil.getInstance().addMaxAggregateFunction(maxciIdCol);
		// Grouping by VIEWID and CIID gives one row per view and listed CI that it contains.
		GroupByColumn viewCol=new GroupByColumn(Column.getColumn("RelationshipViewData", "VIEWID"), false);
		sq.addGroupByColumn(viewCol.getGroupByColumn());
		sq.addGroupByColumn(new GroupByColumn(Column.getColumn("RelationshipViewData", "CIID"), false).getGroupByColumn());
		sq.addSelectColumn(maxIdCol);
		sq.addSelectColumn(maxciIdCol);
		sq.addSelectColumn(Column.getColumn("RelationshipViewData", "VIEWID"));
		// viewDO keeps these grouped rows and is filtered again per CI below, so this query runs
		// once for the whole ciIds array.
		DataObject viewDO=DataAccessUtil.getInstance().get(sq);
		Iterator it=viewDO.getRows("RelationshipViewData");
		// The same VIEWID appears once for each listed CI the view contains; duplicates only
		// repeat values in the second query's list.
		ArrayList<Long> viewIds=new ArrayList();

		while(it.hasNext()) {
			Row r=(Row)it.next();
			viewIds.add((Long)r.get("VIEWID"));
		}
		if(viewIds!=null && viewIds.size()>0) {
			SelectQueryImpl sq2=new SelectQueryImpl(Table.getTable("BusinessViewStats"));
			Criteria c2=new Criteria(Column.getColumn("BusinessViewStats", "VIEWID"),viewIds.toArray(),8);
			sq2.setCriteria(c2);
			sq2.addSelectColumn(Column.getColumn("BusinessViewStats", "*"));
			DataObject bvDO = DataAccessUtil.getInstance().get(sq2);
			// Example: ciIds {10,20}, view 5 contains both, change is true and module is
			// "Problem". CI 10 adds 1 and CI 20 adds 1 to view 5's PROBLEM column, a total of +2.
			for(Long ciId:ciIds) {
				ArrayList<Long> views=new ArrayList<>();
				Iterator vIt=viewDO.getRows("RelationshipViewData", new Criteria(Column.getColumn("RelationshipViewData", "CIID"),ciId,0));
				while(vIt.hasNext()) {
					views.add((Long)(((Row)vIt.next()).get("VIEWID")));
				}
				// getUpdatedStatsDO changes bvDO's own rows and returns bvDO, so changes
				// accumulate across loop passes before the write below.
				bvDO.merge(getUpdatedStatsDO(bvDO,views,module,change));
			}
			DataAccessUtil.getInstance().update(bvDO);
		}
	}
	
	/**
	 * Adds inc (+1 when change is true, -1 when false) to the column named after the module on
	 * the BusinessViewStats rows in bvDO whose VIEWID is in viewIds, and returns bvDO itself. Request maps to the
	 * INCIDENT column. Any other module name leaves the values as they are, but each row is still
	 * passed to updateRow.
	 */
	private DataObject getUpdatedStatsDO(DataObject bvDO,ArrayList<Long> viewIds,String module,boolean change) throws Exception {
		Iterator it=bvDO.getRows("BusinessViewStats");
		// The emergency modules have their own stats columns below, while Request is counted in
		// INCIDENT.
		Long inc= new Long(1);
		if(!change) {
			inc=new Long(-1);
		}
		
		ArrayList i=new ArrayList();

		while(it.hasNext()) {
			Row r=(Row)it.next();
				// bvDO holds stats rows for the views of every listed CI, so this filter limits
				// the change to the current CI's views.
				if(!viewIds.contains((Long)r.get("VIEWID"))) {
					continue;
				}
				if(module.equals("Request")) {
					// Unboxing r.get requires a non-null column value. A null value throws
					// NullPointerException, which ends in the callers' catch blocks.
					Long incidentCount=(Long)r.get("INCIDENT")+inc;	
					r.set("INCIDENT", incidentCount);
				}else if(module.equals("Problem")) {
					Long problemCount=(Long)r.get("PROBLEM")+inc;
					r.set("PROBLEM", problemCount);
				}else if(module.equals("Change")) {
					Long changeCount=(Long)r.get("CHANGE")+inc;
					r.set("CHANGE", changeCount);
				}else if(module.equals("EmergencyChange")) {
					Long eChangeCount=(Long)r.get("EMERGENCYCHANGE")+inc;
					r.set("EMERGENCYCHANGE", eChangeCount);
				}else if(module.equals("Release")) {
					Long releaseCount=(Long)r.get("RELEASE")+inc;
					r.set("RELEASE", releaseCount);
				}else if(module.equals("EmergencyRelease")) {
					Long eReleaseCount=(Long)r.get("EMERGENCYRELEASE")+inc;
					r.set("EMERGENCYRELEASE", eReleaseCount);
				}
				bvDO.updateRow(r);	
		}
		return bvDO;
	}
	
	/**
	 * Rebuilds counters in a fixed order: request by asset, request by service, problem by asset,
	 * problem by service, change by asset, change by service. Each sync catches failures while
	 * running its query. An exception while building a query, before that try, propagates here and
	 * skips the remaining syncs. The asset and service syncs of one module both write through
	 * updateCIEntries, so a CIID reached by both keeps the count written by the later sync.
	 */
	public void checkCMDBCounter(){
		try{
			syncReqAssetCMDBCounter();
			syncReqServiceCMDBCounter();
			syncProblemAssetCMDBCounter();
			syncProblemServiceCMDBCounter();
			syncChangeAssetCMDBCounter();
			syncChangeServiceCMDBCounter();
		}catch(Exception e){
			logger.log(Level.INFO,"Exception while synchronize...",e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Counts pending work orders per linked CI. WorkOrder is joined to WorkOrderStates,
	 * StatusDefinition and WorkOrderToCI, kept where ISPENDING is true, and grouped by
	 * WorkOrderToCI.CIID. Each result row replaces that CI's "Request" counter. A CI with no
	 * pending work orders returns no row, so its stored counter is left as it is.
	 */
	private void syncReqAssetCMDBCounter() throws Exception
    {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        Join jWOS = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2);
        sql.addJoin(jWOS);
        Join jStatus = new Join("WorkOrderStates", "StatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, 1);
        sql.addJoin(jStatus);
        Join jwtci = new Join("WorkOrder", "WorkOrderToCI", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        sql.addJoin(jwtci);
        Join jci = new Join("WorkOrderToCI", "CI", new String[]{"CIID"}, new String[]{"CIID"}, 1);
        sql.addJoin(jci);

        Column maxCol = Column.getColumn("CI","CIID","CIID").maximum();
        sql.addSelectColumn(maxCol);
        ArrayList ary = new ArrayList();
        ary.add(Column.getColumn("WorkOrderToCI","CIID"));
        Criteria openStatus = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, 0);
        openStatus = openStatus.and(new Criteria(Column.getColumn("WorkOrderToCI", "CIID"), null, 1));
        sql.setCriteria(openStatus);
        Column countCol = Column.getColumn("WorkOrder", "WORKORDERID" , "WORKORDERID").count();
        sql.addSelectColumn(countCol);
        GroupByClause grpClause = new GroupByClause(ary);
        sql.setGroupByClause(grpClause);

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
        	conn = DBUtilities.getInstance().getConnection("Request Count by Asset");
            stmt = conn.createStatement();
            
            // Runs on sql before getSelectSQL renders it, so anything it adds to the query ends up
            // in the executed statement.
            MDHSettings.getInstance().updateHelpdeskCriteria(sql);
            
            rs = stmt.executeQuery(RelationalAPI.getInstance().getSelectSQL(sql));
            Long reqCount = null;
            Long ciId = null;
            while( rs.next() )
            {
                // only the CIID and the count are selected here
                ciId = rs.getLong(1);
                // Groups with no CI are excluded by the not-null criteria on WorkOrderToCI.CIID.
                reqCount = rs.getLong(2);

                updateCIEntries("Request",ciId,reqCount);
            }
        }
        catch( Exception e )
        {
        	e.printStackTrace();
        }
        finally{
        	// Result set, statement and connection are released in reverse order of opening, also
        	// when the query failed.
        	DBUtilities.closeQuietly(rs);
        	DBUtilities.closeQuietly(stmt);
        	DBUtilities.closeQuietly(conn);
        }
    }
	
	/**
	 * Counts pending problems per linked asset: Problem is joined to ProblemToAsset and to
	 * StatusDefinition through the problem's STATUSID, and grouped by ASSETID. Select order is
	 * ASSETID, MAX(Resources.CIID), then the problem count. Column 1 is not read.
	 */
	private void syncProblemAssetCMDBCounter() throws Exception
    {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Problem"));
        Join jWOS = new Join("Problem", "ProblemToAsset", new String[]{"PROBLEMID"}, new String[]{"PROBLEMID"}, 2);
        sql.addJoin(jWOS);
        sql.addSelectColumn(Column.getColumn("ProblemToAsset", "ASSETID"));

        Join jStatus = new Join("Problem", "StatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, 1);
        sql.addJoin(jStatus);
        
        Join jres = new Join("ProblemToAsset", "Resources", new String[]{"ASSETID"}, new String[]{"RESOURCEID"}, 1);
        sql.addJoin(jres);
        
        Column maxCol = Column.getColumn("Resources", "CIID");
        maxCol = maxCol.maximum();
        maxCol.setColumnName("CIID");
        maxCol.setColumnAlias("CIID");
        maxCol.setTableAlias("Resources");
        sql.addSelectColumn(maxCol);

        ArrayList ary = new ArrayList();
        ary.add(Column.getColumn("ProblemToAsset", "ASSETID"));
        Criteria assetCri = new Criteria(Column.getColumn("ProblemToAsset", "ASSETID"), null, 1);
        Criteria openStatus = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, 0);
        sql.setCriteria(assetCri.and(openStatus));
        
        Column countCol = Column.getColumn("ProblemToAsset", "PROBLEMID").count();
        countCol.setColumnName("PROBLEMID");
        countCol.setColumnAlias("PROBLEMID");
        countCol.setTableAlias("ProblemToAsset");
        sql.addSelectColumn(countCol);
        GroupByClause grpClause = new GroupByClause(ary);
        sql.setGroupByClause(grpClause);

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
        	conn = DBUtilities.getInstance().getConnection("Problem Count by Asset");
            stmt = conn.createStatement();
            
            MDHSettings.getInstance().updateHelpdeskCriteria(sql);
            
            rs = stmt.executeQuery(RelationalAPI.getInstance().getSelectSQL(sql));
            Long reqCount = null;
            Long ciId = null;
            while( rs.next() )
            {
                // Column 2 is the asset's CIID and column 3 its pending problem count, written as
                // the "Problem" counter.
                ciId = rs.getLong(2);
                reqCount = rs.getLong(3);
                updateCIEntries("Problem",ciId,reqCount);
            }
        }
        catch( Exception e )
        {
        	e.printStackTrace();
        }
        finally{
        	DBUtilities.closeQuietly(rs);
        	DBUtilities.closeQuietly(stmt);
        	DBUtilities.closeQuietly(conn);
        }
    }
	
	private void syncChangeAssetCMDBCounter() throws Exception
    {
        // Counts changes whose stage name is neither "Completed" nor "Rejected", grouped by asset,
        // for assets whose CI type is in CMDBUtil's asset CI types. Result columns are ASSETID,
        // MAX(Resources.CIID) and the count, and columns 2 and 3 are passed on to updateCIEntries.
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        Join jWOS = new Join("ChangeDetails", "ChangeToAsset", new String[]{"CHANGEID"}, new String[]{"CHANGEID"}, 2);
        sql.addJoin(jWOS);
        sql.addSelectColumn(Column.getColumn("ChangeToAsset", "ASSETID"));

        Join jStatus = new Join("ChangeDetails", "StageDefinition", new String[]{"STAGEID"}, new String[]{"STAGEID"}, 1);
        sql.addJoin(jStatus);
        
        Join jres = new Join("ChangeToAsset", "Resources", new String[]{"ASSETID"}, new String[]{"RESOURCEID"}, 1);
        sql.addJoin(jres);
        
        Join jci = new Join("Resources", "CI", new String[]{"CIID"}, new String[]{"CIID"}, 1);
        sql.addJoin(jci);
        
        Column maxCol = Column.getColumn("Resources", "CIID");
        maxCol = maxCol.maximum();
        maxCol.setColumnName("CIID");
        maxCol.setColumnAlias("CIID");
        maxCol.setTableAlias("Resources");
        sql.addSelectColumn(maxCol);

        ArrayList ary = new ArrayList();
        ary.add(Column.getColumn("ChangeToAsset", "ASSETID"));
        Criteria assetCri = new Criteria(Column.getColumn("ChangeToAsset", "ASSETID"), null, 1);
        // Restricts rows to CI types returned by CMDBUtil.getAssetCITypes. The CI table is joined
        // only for this condition.
        assetCri = assetCri.and(new Criteria(Column.getColumn("CI", "CITYPEID"), CMDBUtil.getInstance().getAssetCITypes(), 8));
        // Pending here is decided by the stage NAME matched against "Completed" and "Rejected",
        // not by a status flag as in the request and problem syncs.
        Criteria pendingStatus = new Criteria(Column.getColumn("StageDefinition", "NAME"), "Completed", 1);
        pendingStatus = pendingStatus.and(new Criteria(Column.getColumn("StageDefinition", "NAME"), "Rejected", 1));
        sql.setCriteria(assetCri.and(pendingStatus));
        
        Column countCol = Column.getColumn("ChangeToAsset", "CHANGEID").count();
        countCol.setColumnName("CHANGEID");
        countCol.setColumnAlias("CHANGEID");
        countCol.setTableAlias("ChangeToAsset");
        sql.addSelectColumn(countCol);
        GroupByClause grpClause = new GroupByClause(ary);
        sql.setGroupByClause(grpClause);

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
        	conn = DBUtilities.getInstance().getConnection("Change Count by Asset");
            stmt = conn.createStatement();
            
            MDHSettings.getInstance().updateHelpdeskCriteria(sql);
            
            rs = stmt.executeQuery(RelationalAPI.getInstance().getSelectSQL(sql));
            Long chgCount = null;
            Long ciId = null;
            while( rs.next() )
            {
                ciId = rs.getLong(2);
                chgCount = rs.getLong(3);
                updateCIEntries("Change",ciId,chgCount);
            }
        }
        catch( Exception e )
        {
        	e.printStackTrace();
        }
        finally{
        	DBUtilities.closeQuietly(rs);
        	DBUtilities.closeQuietly(stmt);
        	DBUtilities.closeQuietly(conn);
        }
    }
	
	/**
	 * Counts open changes per linked service: ChangeDetails is joined to ChangeToService and
	 * StageDefinition, grouped by SERVICEID, and filtered with the same stage-name conditions as
	 * the asset version. The CIID comes from ServiceDefinition, and the counts land in the shared
	 * "Change" counter rows.
	 */
	private void syncChangeServiceCMDBCounter() throws Exception
    {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        Join jWOS = new Join("ChangeDetails", "ChangeToService", new String[]{"CHANGEID"}, new String[]{"CHANGEID"}, 2);
        sql.addJoin(jWOS);
        sql.addSelectColumn(Column.getColumn("ChangeToService", "SERVICEID"));

        Join jStatus = new Join("ChangeDetails", "StageDefinition", new String[]{"STAGEID"}, new String[]{"STAGEID"}, 1);
        sql.addJoin(jStatus);
        
        Join jres = new Join("ChangeToService", "ServiceDefinition", new String[]{"SERVICEID"}, new String[]{"SERVICEID"}, 1);
        sql.addJoin(jres);
        
        Column maxCol = Column.getColumn("ServiceDefinition", "CIID");
        maxCol = maxCol.maximum();
        maxCol.setColumnName("CIID");
        maxCol.setColumnAlias("CIID");
        maxCol.setTableAlias("ServiceDefinition");
        sql.addSelectColumn(maxCol);

        ArrayList ary = new ArrayList();
        ary.add(Column.getColumn("ChangeToService", "SERVICEID"));
        Criteria assetCri = new Criteria(Column.getColumn("ChangeToService", "SERVICEID"), null, 1);
        Criteria pendingStatus = new Criteria(Column.getColumn("StageDefinition", "NAME"), "Completed", 1);
        pendingStatus = pendingStatus.and(new Criteria(Column.getColumn("StageDefinition", "NAME"), "Rejected", 1));
        sql.setCriteria(assetCri.and(pendingStatus));
        
        // Counting SERVICEID inside groups of one SERVICEID gives the number of change links in
        // that group. The column is labelled CHANGEID.
        Column countCol = Column.getColumn("ChangeToService", "SERVICEID").count();
        countCol.setColumnName("CHANGEID");
        countCol.setColumnAlias("CHANGEID");
        countCol.setTableAlias("ChangeToService");
        sql.addSelectColumn(countCol);
        GroupByClause grpClause = new GroupByClause(ary);
        sql.setGroupByClause(grpClause);

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
        	conn = DBUtilities.getInstance().getConnection("Change Count by Service");
            stmt = conn.createStatement();
            
            MDHSettings.getInstance().updateHelpdeskCriteria(sql);
            
            rs = stmt.executeQuery(RelationalAPI.getInstance().getSelectSQL(sql));
            Long chgCount = null;
            Long ciId = null;
            while( rs.next() )
            {
                ciId = rs.getLong(2);
                chgCount = rs.getLong(3);

                updateCIEntries("Change",ciId,chgCount);
            }
        }
        catch( Exception e )
        {
        	e.printStackTrace();
        }
        finally{
        	DBUtilities.closeQuietly(rs);
        	DBUtilities.closeQuietly(stmt);
        	DBUtilities.closeQuietly(conn);
        }
    }
	
	/**
	 * Counts pending work orders per service through WorkOrder.SERVICEID and takes the CIID from
	 * ServiceDefinition. It writes "Request" counters, so for a CIID also reached by
	 * syncReqAssetCMDBCounter, this later run's count is the one kept.
	 */
	private void syncReqServiceCMDBCounter() throws Exception
    {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "SERVICEID"));
        Join jWOS = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2);
        sql.addJoin(jWOS);
        Join jStatus = new Join("WorkOrderStates", "StatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, 1);
        sql.addJoin(jStatus);
        Join jres = new Join("WorkOrder", "ServiceDefinition", new String[]{"SERVICEID"}, new String[]{"SERVICEID"}, 1);
        sql.addJoin(jres);
        
        Column maxCol = Column.getColumn("ServiceDefinition", "CIID");
        maxCol = maxCol.maximum();
        maxCol.setColumnName("CIID");
        maxCol.setColumnAlias("CIID");
        maxCol.setTableAlias("ServiceDefinition");
        sql.addSelectColumn(maxCol);

        ArrayList ary = new ArrayList();
        ary.add(Column.getColumn("WorkOrder", "SERVICEID"));
        Criteria assetCri = new Criteria(Column.getColumn("WorkOrder", "SERVICEID"), null, 1);
        Criteria openStatus = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, 0);
        sql.setCriteria(assetCri.and(openStatus));
        
        Column countCol = Column.getColumn("WorkOrder", "WORKORDERID").count();
        countCol.setColumnName("WORKORDERID");
        countCol.setColumnAlias("WORKORDERID");
        countCol.setTableAlias("WorkOrder");
        sql.addSelectColumn(countCol);
        GroupByClause grpClause = new GroupByClause(ary);
        sql.setGroupByClause(grpClause);

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
        	// The label passed here is the name given to the connection request.
        	conn = DBUtilities.getInstance().getConnection("Service Count by Asset");
            stmt = conn.createStatement();
            
            MDHSettings.getInstance().updateHelpdeskCriteria(sql);
            
            rs = stmt.executeQuery(RelationalAPI.getInstance().getSelectSQL(sql));
            Long reqCount = null;
            Long ciId = null;
            while( rs.next() )
            {
                ciId = rs.getLong(2);
                reqCount = rs.getLong(3);
                
                updateCIEntries("Request",ciId,reqCount);
            }
        }
        catch( Exception e )
        {
        	e.printStackTrace();
        }
        finally{
        	DBUtilities.closeQuietly(rs);
        	DBUtilities.closeQuietly(stmt);
        	DBUtilities.closeQuietly(conn);
        }
    }
	
	/**
	 * Counts pending problems per service through ProblemToService and takes the CIID from
	 * ServiceDefinition. It runs after syncProblemAssetCMDBCounter, so a shared CIID keeps this
	 * count.
	 */
	private void syncProblemServiceCMDBCounter() throws Exception
    {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Problem"));
        Join jWOS = new Join("Problem", "ProblemToService", new String[]{"PROBLEMID"}, new String[]{"PROBLEMID"}, 2);
        sql.addJoin(jWOS);
        sql.addSelectColumn(Column.getColumn("ProblemToService", "SERVICEID"));

        Join jStatus = new Join("Problem", "StatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, 1);
        sql.addJoin(jStatus);
        
        Join jres = new Join("ProblemToService", "ServiceDefinition", new String[]{"SERVICEID"}, new String[]{"SERVICEID"}, 1);
        sql.addJoin(jres);
        
        Column maxCol = Column.getColumn("ServiceDefinition", "CIID");
        maxCol = maxCol.maximum();
        maxCol.setColumnName("CIID");
        maxCol.setColumnAlias("CIID");
        maxCol.setTableAlias("ServiceDefinition");
        sql.addSelectColumn(maxCol);

        ArrayList ary = new ArrayList();
        ary.add(Column.getColumn("ProblemToService", "SERVICEID"));
        Criteria assetCri = new Criteria(Column.getColumn("ProblemToService", "SERVICEID"), null, 1);
        Criteria openStatus = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, 0);
        sql.setCriteria(assetCri.and(openStatus));
        
        Column countCol = Column.getColumn("ProblemToService", "PROBLEMID").count();
        countCol.setColumnName("PROBLEMID");
        countCol.setColumnAlias("PROBLEMID");
        countCol.setTableAlias("ProblemToService");
        sql.addSelectColumn(countCol);
        GroupByClause grpClause = new GroupByClause(ary);
        sql.setGroupByClause(grpClause);

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
        	conn = DBUtilities.getInstance().getConnection("Problem Count by Asset");
            stmt = conn.createStatement();
            
            MDHSettings.getInstance().updateHelpdeskCriteria(sql);
            
            rs = stmt.executeQuery(RelationalAPI.getInstance().getSelectSQL(sql));
            Long reqCount = null;
            Long ciId = null;
            while( rs.next() )
            {
                ciId = rs.getLong(2);
                reqCount = rs.getLong(3);
                
                updateCIEntries("Problem",ciId,reqCount);
            }
        }
        catch( Exception e )
        {
        	e.printStackTrace();
        }
        finally{
        	DBUtilities.closeQuietly(rs);
        	DBUtilities.closeQuietly(stmt);
        	DBUtilities.closeQuietly(conn);
        }
    }
	
	/**
	 * Replaces the counter instead of adjusting it. Every row for this CIID and module is deleted,
	 * then one row is inserted with reqCount as COUNT. Example: a stored 5 and a query result of 3
	 * leave one row holding 3. Delete and add are separate calls, so a failing add leaves the
	 * entry removed.
	 */
	private void updateCIEntries(String module,Long ciId,Long reqCount) throws Exception{
		Criteria delcrt = new Criteria(Column.getColumn("CIInfo_OtherApps","CIID"),ciId,0);
        delcrt=delcrt.and(new Criteria(Column.getColumn("CIInfo_OtherApps","MODULE"),module,0));
        
        ResourcesUtil.getInstance().delete(delcrt);
        
        DataObject ciInfoDO = DataAccessUtil.getInstance().constructDataObject();
        Row ciRow = new com.adventnet.persistence.Row("CIInfo_OtherApps");
        
        ciRow.set("CIID",ciId);
        ciRow.set("APPLICATION","ServiceDesk");
        ciRow.set("MODULE",module);
        ciRow.set("COUNT",reqCount);
        // Only Request, Problem and Change get page URLs here, the three module names the sync
        // methods pass; anything else stores "-".
        String url="-";
	    if(module.equals("Request")){
	    	url="/CIRequests.do?ciid="+ciId;
	    }else if(module.equals("Problem")){
	    	url="/CIProblems.do?ciid="+ciId;
	    }else if(module.equals("Change")){
	    	url="/CIChanges.do?ciid="+ciId;
	    }
	    ciRow.set("URL",url);
        ciInfoDO.addRow(ciRow);
        
	    ResourcesUtil.getInstance().add(ciInfoDO);
	}
	
	/**
	 * Selects every column so the rows can be modified and written back whole by the increment and
	 * decrement methods.
	 */
	private DataObject getCIInfoDO(Criteria cr) throws Exception{
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("CIInfo_OtherApps"));
		sqImpl.addSelectColumn(Column.getColumn("CIInfo_OtherApps", "*"));
		sqImpl.setCriteria(cr);
		DataObject daob= DataAccessUtil.getInstance().get(sqImpl);
		return daob;
	}
	
	/*Method returns all asset CIs in the sites of the current user*/
	public Hashtable<Long,String> getAllCIsInUserSite(){
		
		// Hashtable accepts no null key or value. A null CIID or CINAME would throw inside the
		// loop, and the inner catch would return the entries gathered so far.
		Hashtable<Long,String> ciList = new Hashtable();
		
		try{
			// Starts from the asset-CI query, whose criteria is the MAPTO condition, and ANDs the
			// site filter onto it.
			SelectQuery ciQry = getAllAssetCIsSQL();
			
			ciQry.addSelectColumn(Column.getColumn("CI", "CIID"));
			ciQry.addSelectColumn(Column.getColumn("CI", "CINAME"));
			ciQry.addSelectColumn(Column.getColumn("CI", "SITEID"));
			Criteria finalCriteria = ciQry.getCriteria();
				
			Criteria temp = null;
			Long userId = ServiceDeskUtil.getInstance().getUserId();
				// The current user's sites; a non-empty list becomes a SITEID condition.
				Vector vec = ServiceDeskUtil.getInstance().getSites(userId);
			if(vec.size() > 0) {
				temp = new Criteria(Column.getColumn("CI","SITEID"), vec.toArray(),8);
			}
			// SDAdmin users, users without "Restrict site access", and users with "Resources not
			// in any site" also see CIs whose SITEID is null. Example: sites {2,3} for an
			// unrestricted user give SITEID in {2,3} OR SITEID null.
			if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || 
					(!ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access")) || 
					(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site"))) { 
				if (temp != null) {
					temp = temp.or(new Criteria(Column.getColumn("CI", "SITEID"), null, 0));
				} else {
					temp = new Criteria(Column.getColumn("CI", "SITEID"), null, 0);
				}
			}
			// temp is still null when the user has no sites and none of the three role checks
			// passed, and it is passed to and() as such.
			finalCriteria = finalCriteria.and(temp);
			ciQry.setCriteria(finalCriteria);
			
			RelationalAPI relapi = RelationalAPI.getInstance();
			Connection conn = null;
			DataSet data = null;
			try{
				conn = relapi.getConnection();

				MDHSettings.getInstance().updateHelpdeskCriteria(ciQry);

				data = relapi.executeQuery(ciQry,conn);
				while(data.next()){
					ciList.put((Long)data.getValue("CIID"),(data.getValue("CINAME").toString()));
				}
			}
			catch(Exception e){
				// A failure while running the query returns the entries read so far without
				// logging; the finally block still closes the data set and the connection.
				return ciList;
			}
			finally{
				DBUtilities.closeQuietly(data);
            	DBUtilities.closeQuietly(conn);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return ciList;
	}
	
	public LinkedHashMap<Long, String> getAllNonUserAssetCIs(Long userId, String searchText) throws Exception{
		// Passes no request, so the MSP account filter in the three-argument version is skipped.
		return getAllNonUserAssetCIs(userId, searchText, null);
	}
	
	public LinkedHashMap<Long, String> getAllNonUserAssetCIs(Long userId, String searchText, HttpServletRequest req) throws Exception{
		// Builds a lookup of asset CIs whose name contains searchText, with an owner condition on
		// userId and a site condition. The LinkedHashMap keeps the CINAME order of the query.
		LinkedHashMap<Long, String> ht = new LinkedHashMap<Long, String>();
		SelectQuery selQry = getAllAssetCIsSQL();
		Join joinOwner = new Join("Resources", "ResourceOwner", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, 1);
		selQry.addJoin(joinOwner);
		selQry.addSelectColumn(Column.getColumn("CI", "CIID"));
		selQry.addSelectColumn(Column.getColumn("CI", "CINAME"));
		selQry.addSortColumn(new SortColumn(Column.getColumn("CI", "CINAME"), true));
		// The Range cuts the sorted result, so which CIs appear depends on alphabetical order.
		selQry.setRange(new Range(0, 10));
		// searchText is wrapped in "*" wildcards. Through string concatenation, a null searchText
		// becomes the text "null" between them.
		Criteria searchCriteria = new Criteria(Column.getColumn("CI", "CINAME"), "*" + searchText + "*", 2, false);

		Criteria qryCriteria = selQry.getCriteria();
		Criteria finalCriteria = qryCriteria.and(searchCriteria);
		
		Criteria userCriteria = null;
		// With a null userId, no owner condition is added.
		if (userId != null) {
			userCriteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"), null, 0);
			userCriteria = userCriteria.or(new Criteria(Column.getColumn("ResourceOwner", "USERID"), userId, 1));
			finalCriteria = finalCriteria.and(userCriteria);
		}
		
		// Passes null to getSites, where getAllCIsInUserSite passes the current user's id.
		Vector vec = ServiceDeskUtil.getInstance().getSites(null);
		Criteria siteCriteria = null;
		if(vec.size() > 0) {
			siteCriteria = new Criteria(Column.getColumn("CI","SITEID"), vec.toArray(),8);
		}
		if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || 
				(!ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access")) || 
				(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site"))) { 
			if (siteCriteria != null) {
				siteCriteria = siteCriteria.or(new Criteria(Column.getColumn("CI", "SITEID"), null, 0));
			} else {
				siteCriteria = new Criteria(Column.getColumn("CI", "SITEID"), null, 0);
			}
		}
		
		// Hook for subclasses; this class returns the criteria unchanged.
		siteCriteria = getModifiedSiteCriteria(userId, siteCriteria);		
		ServiceDeskUtil.getInstance();
		// Needs both an MSP license and a request. WF_ACCOUNTID is parsed as a Long, so a missing
		// or non-numeric parameter throws NumberFormatException out of this method. The and() and
		// or() calls apply in order, giving (site condition AND account) OR shared-asset criteria.
		if (ServiceDeskUtil.isMSPLicense() && req!=null) {
			Long accountId = new Long(req.getParameter("WF_ACCOUNTID"));
			selQry.addJoin(new Join("CI", "AccountSiteMapping", new String[] {"SITEID"}, new String[] {"SITEID"}, 2));
			siteCriteria = siteCriteria.and(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId, 0));
			siteCriteria = siteCriteria.or(MSPFactory.getMSPDeskUtil().getShareAssetCriteria(accountId, "CI"));
		}
		finalCriteria = finalCriteria.and(siteCriteria);
		
		selQry.setCriteria(finalCriteria);
		DataObject resourceDO = DataAccessUtil.getInstance().get(selQry);
		// A result without the CI table yields an empty map.
		if (resourceDO.containsTable("CI")) {
			Iterator it = resourceDO.getRows("CI");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				Long ciid = (Long) row.get("CIID");
				String ciName = row.get("CINAME").toString();
				ht.put(ciid, ciName);
			}
		}
		return ht;
	}

	/**
	 * Returns siteCriteria as given; a subclass can override it to change the site filter.
	 */
	protected Criteria getModifiedSiteCriteria(Long userId, Criteria siteCriteria) {
		return siteCriteria;
	}

	/**
	 * Returns selQry as given; a subclass can override it.
	 */
	public SelectQuery getAllNonUserAssetCIsCriteria(SelectQuery selQry) throws Exception{
		return selQry;
	}
	
	/**
	 * Method to retrieve all asset CIs (CI types whose MAPTO is set)
	 * @return map of CIID to CINAME
	 */
	public LinkedHashMap<Long, String> getAllAssetCIs() throws Exception{
		// The LinkedHashMap keeps the ascending CINAME order of the query.
		LinkedHashMap<Long, String> ht = new LinkedHashMap<Long, String>();
		SelectQuery selQry = getAllAssetCIsSQL();
		selQry.addSelectColumn(Column.getColumn("CI", "*"));		
		selQry.addSortColumn(new SortColumn(Column.getColumn("CI", "CINAME"), true));
		DataObject allCIDO = DataAccessUtil.getInstance().get(selQry);
		// A null DataObject yields an empty map.
		if(allCIDO != null){
			Iterator it = allCIDO.getRows("CI");
			while(it.hasNext()){
				Row row = (Row)it.next();
				Long ciid = (Long) row.get("CIID");
				String ciName =  row.get("CINAME").toString();
				ht.put(ciid, ciName);
			}
		}
		return ht;
	}
	
	/**
	 * Method to retrieve the asset CIs owned by a user
	 * @param userID (owner of the CIs)
	 * @return map of CIID to CINAME
	 */
	public LinkedHashMap<Long, String> getAssetCIsByUser(Long userID) throws Exception{
		LinkedHashMap<Long, String> ht = new LinkedHashMap<Long, String>();
		// A null userID returns an empty map without querying.
		if(userID != null){
			DataObject userCIsDO = getAssetCIsDOByUser(userID);
			if(userCIsDO != null){
				Iterator it = userCIsDO.getRows("CI");
				while(it.hasNext()){
					Row row = (Row)it.next();
					Long ciid = (Long) row.get("CIID");
					String ciName =  row.get("CINAME").toString();
					ht.put(ciid, ciName);
				}
			}
		}
		return ht;
	}
	
	
	/**
	 * Method to retrieve the asset CIs owned by a user
	 * @param userID (DataObject will have the user's CIs)
	 * @return DataObject
	 */
	private DataObject getAssetCIsDOByUser(Long userID) throws Exception{
		DataObject userCIDO =null;
		SelectQuery selQry = getOwnedAssetCIsSQL();
		Criteria criteria = selQry.getCriteria();
		// In this class, getOwnedAssetCIsSQL always carries the MAPTO condition, so the and()
		// branch runs. The null branch covers a query with no criteria set.
		if(criteria == null){
			criteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"), userID, 0);
		}else{
			criteria = criteria.and(new Criteria(Column.getColumn("ResourceOwner", "USERID"), userID, 0));
		}
		selQry.setCriteria(criteria);
		// Loads through the protected getAssetCIsDO, so a subclass can change how the owned CIs
		// are fetched.
		userCIDO = getAssetCIsDO(userID, selQry);
		return userCIDO;
	}
	
	/**
	 * Adds all CI columns and an ascending CINAME sort to the prepared query, then runs it.
	 */
	protected DataObject getAssetCIsDO(Long userID, SelectQuery selQry) throws Exception {
		selQry.addSelectColumn(Column.getColumn("CI", "*"));
		selQry.addSortColumn(new SortColumn(Column.getColumn("CI", "CINAME"), true));
		DataObject userCIDO = DataAccessUtil.getInstance().get(selQry);
		return userCIDO;
	}
	
	
	/**
	 * Method to retrieve the asset CIs owned by a department
	 * @param deptID (owner department of the CIs)
	 * @return map of CIID to CINAME
	 */
	public LinkedHashMap<Long, String> getAssetCIsByDept(Long deptID) throws Exception{
		LinkedHashMap<Long, String> ht = new LinkedHashMap<Long, String>();
    	// A null deptID returns an empty map without querying.
    	if(deptID != null){
	    	DataObject cisDO = getAssetCIsDOByDept(deptID);
	    	if(cisDO != null){
	    		Iterator it = cisDO.getRows("CI");
	    		while(it.hasNext()){
	    			Row row = (Row)it.next();
	    			Long ciid = (Long) row.get("CIID");
	    			String ciName =  row.get("CINAME").toString();
	    			ht.put(ciid, ciName);
	    		}
	    	}
    	}
    	return ht;
	}
	
	/**
	 * Method to retrieve the asset CIs owned by a department
	 * @param deptID (DataObject will have Department's CI)
	 * @return DataObject
	 */
	private DataObject getAssetCIsDOByDept(Long deptID) throws Exception{
		DataObject deptCIDO = null;
    	SelectQuery selQry = getOwnedAssetCIsSQL();
    	Criteria criteria = selQry.getCriteria();
    	if(criteria == null){
    		// Same path as the user version but filters on ResourceOwner.DEPTID. The sort flag is
    		// false, where the user version passes true, so the two maps come back in opposite
    		// name orders.
    		criteria = new Criteria(Column.getColumn("ResourceOwner", "DEPTID"), deptID, 0);
    	}else{
    		criteria = criteria.and(new Criteria(Column.getColumn("ResourceOwner", "DEPTID"), deptID, 0));
    	}
    	selQry.setCriteria(criteria);
    	selQry.addSelectColumn(Column.getColumn("CI", "*"));
    	selQry.addSortColumn(new SortColumn(Column.getColumn("CI", "CINAME"), false));
    	deptCIDO = DataAccessUtil.getInstance().get(selQry);
    	return deptCIDO;
	}
	
	/**
	 * Adds a ResourceOwner join of type 2 to the asset-CI query. getAllNonUserAssetCIs joins the
	 * same table with type 1. Callers add the USERID or DEPTID condition afterwards.
	 */
	public SelectQuery getOwnedAssetCIsSQL(){
		SelectQuery owndAstQry = getAllAssetCIsSQL();
		Join joinOwner = new Join("Resources", "ResourceOwner", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 2);
		owndAstQry.addJoin(joinOwner);
		return owndAstQry;
	}
	
	/**
	 * setCriteria replaces any criteria on the base query, which has none. Callers combine their
	 * own conditions with and() on this one.
	 */
	public SelectQuery getAllAssetCIsSQL(){
		SelectQuery asstCIQry = getAllCIsSQL();
		Criteria criteria = new Criteria(Column.getColumn("CIType", "MAPTO"), null, 1);
		asstCIQry.setCriteria(criteria);
		return asstCIQry;
	}
	
	/**
	 * Base query with no select columns and no criteria; each caller adds what it reads. CIType is
	 * joined on CITYPEID to TYPEID, and Resources on CIID.
	 */
	public SelectQuery getAllCIsSQL(){
		SelectQuery allCIQry= new SelectQueryImpl(Table.getTable("CI")); 
        Join jointype = new Join("CI","CIType",new String[]{"CITYPEID"},new String[]{"TYPEID"},1);
        allCIQry.addJoin(jointype);
        Join joinResrc = new Join("CI","Resources",new String[] { "CIID" }, new String[] { "CIID" }, 1);
		allCIQry.addJoin(joinResrc);
		return allCIQry;
	}
	
	/**
	 * Filters CMDBUtil.getAllCITypes in memory with the same MAPTO condition the asset query uses,
	 * mapping TYPEID to TYPENAME. Any exception is dropped, and whatever was collected, possibly
	 * nothing, is returned.
	 */
	public HashMap<Long, String> getAllAssetCITypes(){
		HashMap<Long, String> types = new HashMap<Long, String>();
		try{
			DataObject ciTypeDO = CMDBUtil.getAllCITypes();
			Iterator rows = ciTypeDO.getRows("CIType", new Criteria(Column.getColumn("CIType","MAPTO"), null, 1));
			while(rows.hasNext()){
				Row temp = (Row)rows.next();
				types.put((Long)temp.get("TYPEID"), temp.get("TYPENAME").toString());
			}
		}
		catch(Exception e){}
		return types;
	}
	
}
