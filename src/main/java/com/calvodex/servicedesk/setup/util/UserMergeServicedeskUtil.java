/*
 * Supplies user-merge hooks for the service desk. After a merge, it removes extra shares of the
 * same request held by the surviving parent user, in both the live and Arc_ share tables, and
 * raises the parent to the Project Admin role in projects the parent owns, once per child portal.
 * It also returns per-table column lists keyed on a base table, and deletes a requester's
 * ProjectMembers and ChangeRoleUserMapping rows by USERID. handleSpecialCasesForUserMerge drives
 * the first two steps and restores the MDHThreadLocal state it changes; the lookup and delete
 * methods stand alone.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserMergeServicedeskUtil {

	private static Logger logger = Logger.getLogger(UserMergeServicedeskUtil.class.getName());
	private static UserMergeServicedeskUtil umsUtil = null;
	
	/**
	 * Creates the shared instance on the first call; later calls return that same object.
	 */
	public static UserMergeServicedeskUtil getInstance() {
		if(umsUtil == null) {
			umsUtil = new UserMergeServicedeskUtil();
		}
		return umsUtil;
	}

	/**
	 * Reads the query's result rows, which must be sorted on the column at toDeleteValueIndexInSQ.
	 * It deletes every row after the first in each run of equal values in that column, matching
	 * each row's id from the column at toVerifyDuplicateIndexInSQ against tableName.columnName.
	 * For example, rows (share 11, order 5), (12, 5), (13, 6) keep 11 and 13 and delete 12.
	 */
	private void deleteDuplicateRows(SelectQuery sq, String tableName, String columnName,
			int toVerifyDuplicateIndexInSQ, int toDeleteValueIndexInSQ) throws Exception {

		CVTableModelImpl model = SelectQueryUtil.getInstance().getTableModel(sq);

		if(model!=null && model.getRowCount()>0) {
			// Sentinel value, so the first row opens a new run unless its compared value is itself
			// -1.
			Long toVerifyDuplicateId = new Long(-1);
			ArrayList toDeleteIds = new ArrayList();

			for(int i=0;i<model.getRowCount();i++) {
				// This variable holds the id to delete, and the next one holds the value compared
				// for duplicates, which matches the 0 and 1 passed by
				// deleteDuplicateSharedRequests.
				Long toDeleteId = (Long)model.getValueAt(i,toVerifyDuplicateIndexInSQ);
				Long currentToVerifyDuplicateId  = (Long)model.getValueAt(i,toDeleteValueIndexInSQ);
				if(currentToVerifyDuplicateId.longValue() != toVerifyDuplicateId.longValue()) {
					toVerifyDuplicateId = currentToVerifyDuplicateId;
				} else {
					// Duplicate row to be deleted
					toDeleteIds.add(toDeleteId);

					// Delete in batches of 999 ids (comparator 8 is the IN comparison)
					if(toDeleteIds.size() == 999){
						Criteria delCr = new Criteria(Column.getColumn(tableName, columnName), toDeleteIds.toArray(new Long[0]), 8);
						ResourcesUtil.getInstance().getPersistenceLite().delete(delCr);
						toDeleteIds = new ArrayList();
					}
				}        
			}
			// Deletes the remainder that did not fill a batch; no delete runs when no duplicates
			// were found.
			if(toDeleteIds.size() > 0){
				Criteria delCr = new Criteria(Column.getColumn(tableName, columnName), toDeleteIds.toArray(new Long[0]), 8);
				ResourcesUtil.getInstance().getPersistenceLite().delete(delCr);
			}
		}
	}

	/**
	 * Dedupes the parent's shares per work order, first in the live share tables and then in the
	 * Arc_ copies, using the same query shape for both.
	 */
	private void deleteDuplicateSharedRequests(Long parentId) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("WO_Share_List"));
		sq.addJoin(new Join("WO_Share_List", "User_Share_List", new String[] { "SHAREID" },
				new String[] { "SHAREID" }, 1));
		sq.addSelectColumn(Column.getColumn("WO_Share_List", "SHAREID"));
		sq.addSelectColumn(Column.getColumn("WO_Share_List", "WORKORDERID"));
		Criteria cr = new Criteria(Column.getColumn("User_Share_List", "USERID"), parentId, 0);
		sq.setCriteria(cr);
		// Sorting by WORKORDERID groups each order's shares together, which deleteDuplicateRows
		// needs to spot repeats; it deletes by SHAREID (column 0) and compares on WORKORDERID
		// (column 1).
		sq.addSortColumn(new SortColumn("WO_Share_List", "WORKORDERID", true));
		deleteDuplicateRows(sq, "WO_Share_List", "SHAREID", 0, 1);

		sq = new SelectQueryImpl(Table.getTable("Arc_WO_Share_List"));
		sq.addJoin(new Join("Arc_WO_Share_List", "Arc_User_Share_List", new String[] { "SHAREID" },
				new String[] { "SHAREID" }, 1));
		sq.addSelectColumn(Column.getColumn("Arc_WO_Share_List", "SHAREID"));
		sq.addSelectColumn(Column.getColumn("Arc_WO_Share_List", "WORKORDERID"));
		cr = new Criteria(Column.getColumn("Arc_User_Share_List", "USERID"), parentId, 0);
		sq.setCriteria(cr);
		sq.addSortColumn(new SortColumn("Arc_WO_Share_List", "WORKORDERID", true));
		deleteDuplicateRows(sq, "Arc_WO_Share_List", "SHAREID", 0, 1);
	}

	/**
	 * Sets PROJECTROLEID to the Project Admin role id on each ProjectMembers row selected below,
	 * then writes all changes in one update; any failure is logged and rethrown. It runs in
	 * whatever helpdesk context MDHThreadLocal holds at call time.
	 */
	private void elevateRequesterAsProjectAdmin(Long userId) throws Exception{
		logger.log(Level.INFO, "Going to elevate parent requester as Project Admin wherever applicable.");
		try {
			Long projectAdminRoleId = ProjectConfigUtil.getInstance().getProjectRoleID("Project Admin");
			SelectQuery projectQuery = new SelectQueryImpl(Table.getTable("ProjectMembers"));
			projectQuery.addJoin(new Join("ProjectMembers", "ProjectDetails", new String[] { "PROJECTID" },
					new String[] { "PROJECTID" }, 1));
			// Selects userId's own member rows in projects owned by userId whose role is not yet
			// Project Admin, so rows already at that role are not rewritten.
			Criteria projectCr = new Criteria(Column.getColumn("ProjectDetails", "OWNERID"), userId, 0);
			projectCr = projectCr.and(new Criteria(Column.getColumn("ProjectMembers", "MEMBERID"), userId, 0));
			projectCr = projectCr.and(new Criteria(Column.getColumn("ProjectMembers", "PROJECTROLEID"), projectAdminRoleId, 1));
			projectQuery.setCriteria(projectCr);
			projectQuery.addSelectColumn(Column.getColumn("ProjectMembers", "MEMBERID"));
			projectQuery.addSelectColumn(Column.getColumn("ProjectMembers", "PROJECTROLEID"));
			projectQuery.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID"));
			
			DataObject projectDO = DataAccessUtil.getInstance().get(projectQuery);
			if(projectDO != null){
				// Only ProjectMembers rows are edited, even though the query joins ProjectDetails.
				Iterator rowIterator = projectDO.getRows("ProjectMembers");
				while(rowIterator.hasNext()){
					Row currentRow = (Row)rowIterator.next();
					currentRow.set("PROJECTROLEID", projectAdminRoleId);
					projectDO.updateRow(currentRow);
				}
				DataAccessUtil.getInstance().update(projectDO);
			}
			
			logger.log(Level.INFO, "Project role elevation handler for userid : {0} completed.", userId);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while elevating requester as Project Admin for userId : {0}", userId);
			logger.log(Level.SEVERE, "", e);
			throw e;
		}
	}

	/**
	 * Removes duplicate shares once, then sets the org-admin flag. For each entry of childPortalID
	 * it switches the thread's helpdesk context to that portal and elevates the parent there; an
	 * empty list leaves only the dedup step.
	 */
	public void handleSpecialCasesForUserMerge(Long parentId, Long childId, ArrayList<Long> childPortalID)
			throws Exception {
		try {
			deleteDuplicateSharedRequests(parentId);
			MDHThreadLocal.setOrgAdminOperation(true);
			for(int i=0;i<childPortalID.size();i++) {
				MDHThreadLocal.loadHelpdeskDetails(childPortalID.get(i));
				elevateRequesterAsProjectAdmin(parentId);
			}
		} catch (Exception e){
			logger.log(Level.SEVERE, "Exception while handling special cases for user merge : {0}", e.getMessage());
			logger.log(Level.SEVERE, "", e);
			throw e;
		} finally {
			// Clears the org-admin flag and the loaded helpdesk on success and failure alike, so
			// the thread does not keep the portal context set in the loop.
			MDHThreadLocal.setOrgAdminOperation(false);
			MDHThreadLocal.loadHelpdeskDetails(null);
		}
	}
	
	/**
	 * Maps table name to a list of column names, for base table AaaUser only; any other name, or
	 * an empty one, gives an empty map. baseTable must not be null, because the second check calls
	 * equals on it.
	 */
	public HashMap getExcludeColumns(String baseTable) throws Exception {
		HashMap excludeColumns = new HashMap();
		if(!"".equals(baseTable)) {
			if(baseTable.equals("AaaUser")) {
				ArrayList tempList = new ArrayList();
				tempList.add("USERID");
				excludeColumns.put("SDUserProjectRoles", tempList);
				
				tempList = new ArrayList();
				tempList.add("APPROVER");
				excludeColumns.put("SRApproverDetails", tempList);
				
				tempList = new ArrayList();
				tempList.add("USERID");
				excludeColumns.put("UserManager", tempList);
			}
		}
		return excludeColumns;
	}
	
	/**
	 * Same shape as getExcludeColumns: for AaaUser it lists OPERATIONOWNERID under the work order,
	 * archived work order, change and project history tables; for anything else it returns an
	 * empty map.
	 */
	public HashMap getAppendColumns(String baseTable) throws Exception {
		HashMap appendColumns = new HashMap();
		ArrayList tempList = new ArrayList();
		if(!"".equals(baseTable)) {
			if(baseTable.equals("AaaUser")) {
				tempList = new ArrayList();
				tempList.add("OPERATIONOWNERID");
				appendColumns.put("WorkOrderHistory", tempList);
				
				tempList = new ArrayList();
				tempList.add("OPERATIONOWNERID");
				appendColumns.put("Arc_WorkOrderHistory", tempList);
				
				tempList = new ArrayList();
				tempList.add("OPERATIONOWNERID");
				appendColumns.put("ChangeHistory", tempList);
				
				tempList = new ArrayList();
				tempList.add("OPERATIONOWNERID");
				appendColumns.put("ProjectHistory", tempList);
			}
		}
		return appendColumns;
	}
	
	public void deleteOrphanEntriesForRequester(Long userId) throws Exception {
		// Insertion order fixes the delete order: ProjectMembers first, then
		// ChangeRoleUserMapping. Each delete removes rows whose USERID equals userId, and a
		// failure stops the loop before any later table.
		LinkedHashMap toDeleteMap = new LinkedHashMap();
		toDeleteMap.put("ProjectMembers", "USERID");
		toDeleteMap.put("ChangeRoleUserMapping", "USERID");
		
		Iterator itr = toDeleteMap.keySet().iterator();
		while(itr.hasNext()) {
			String tableName = (String)itr.next();
			String columnName = (String)toDeleteMap.get(tableName);
			Criteria delCriteria = new Criteria(Column.getColumn(tableName, columnName),userId,0);
			ResourcesUtil.getInstance().getPersistenceLite().delete(delCriteria);
		}
	}
}
