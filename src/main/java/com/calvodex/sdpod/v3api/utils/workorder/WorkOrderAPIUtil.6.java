package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turns a named work order list view into query criteria. The class holds no state beyond the
 * logger.
 */
public class WorkOrderAPIUtil {

	private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());

	/**
	 * Builds the selection criteria for a named work order view, covering status,
	 * overdue, ownership, requester, department, site, account, queue, approval and
	 * chat-based views.
	 */
	public Criteria getCriteriaForDefaultView(SelectQuery sq, String viewName, Long userId, boolean forMetrix)
			throws Exception {
		logger.log(Level.INFO, "view Name is : {0}", viewName);
		Criteria theCrit = null;
		List giveTables = new ArrayList();
		List giveValues = new ArrayList();
		boolean isEditorView = false;
		// Read for every view, although only Group_OLA_Overdue uses it.
		WorkOrderTransientObject woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		// A null viewName throws NullPointerException here. A name that matches no branch leaves
		// theCrit null, and so does a name that matches a suffix branch but none of its inner
		// names. In both cases the method returns null.
		if (viewName.equals("All_Completed")) {
			theCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("closed", "WorkOrderStates");
		} else if (viewName.equals("All_Pending")) {
			theCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
		} else if (viewName.equals("OLA_Overdue_System_Today")) {
	        // Selects requests in a pending_timer_running status whose OLA_DUETIME falls between
	        // the start and end of today, as HdSelectQueryUtil computes them.
	        Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending_timer_running",
	                "WorkOrderStates");
	        Criteria crit_end_time = new Criteria(Column.getColumn("WorkOrder", "OLA_DUETIME"),
	                HdSelectQueryUtil.getInstance().getEndTimeToday(), 7);
	        Criteria crit_curr_time = new Criteria(Column.getColumn("WorkOrder", "OLA_DUETIME"),
	                HdSelectQueryUtil.getInstance().getStartTimeToday(), 5);
	        Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
	        Criteria crit_due_today_system = crit_open.and(crr_timefactor);
	        theCrit = crit_due_today_system;
	    } else if(viewName.equals("OLA_Overdue_System")) {
        	// The window length in months comes from global config and defaults to "12". A
        	// non-numeric value makes parseInt throw NumberFormatException. With 12, only requests
        	// created after the current instant minus 12 months qualify.
        	Integer time_period = Integer.parseInt(GlobalConfigUtil.getInstance()
					.getGlobalConfigValue("TIME_PERIOD", "OLA_VIOLATED_REQUESTS", "12"));
			Calendar calendar = Calendar.getInstance();
			// Calendar clamps the day of month, so stepping back from the 31st lands on the last
			// day of a shorter month.
			calendar.add(Calendar.MONTH, -time_period);

			Criteria timeCriteria = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"),
					calendar.getTimeInMillis(), 5);
            Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
            Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "OLA_STATUS"), HdServiceDeskUtil.getInstance().getOLAStatusId("Violated"),
            		0);
            Criteria crit_overdue_open = crit_overdue.and(crit_open).and(timeCriteria);
            theCrit = crit_overdue_open;
        } else if("Group_OLA_Overdue".equals(viewName)){
			// Uses the same month window and config key as OLA_Overdue_System.
			Integer time_period = Integer.parseInt(GlobalConfigUtil.getInstance()
					.getGlobalConfigValue("TIME_PERIOD", "OLA_VIOLATED_REQUESTS", "12"));
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.MONTH, -time_period);

			Criteria timeCriteria = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"),
					calendar.getTimeInMillis(), 5);
			// The criteria below reference WO_Group_OLA_Info columns, so that table has to reach
			// the query one way or the other. For metrics it is joined into sq directly; otherwise
			// it is registered on the transient object. This is the only place the method changes
			// sq.
			if(forMetrix){
				Join groupOLAJoin = new Join("WorkOrder", "WO_Group_OLA_Info",
						new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, 1);
				sq.addJoin(groupOLAJoin);
			} else{
				woTransientObj.addJoinTables("WO_Group_OLA_Info");
			}
			// Restricted to OLA rows in the queues of userId that are marked violated, on pending
			// requests created inside the window.
			Criteria queueCriteria = HdSelectQueryUtil.getInstance().getQueueCriteria(userId, "WO_Group_OLA_Info", "QUEUEID");
			queueCriteria = queueCriteria.and(new Criteria(Column.getColumn("WO_Group_OLA_Info", "IS_VIOLATED"), true, 0));
			Criteria pendingCriteria = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
            theCrit = pendingCriteria.and(queueCriteria).and(timeCriteria);
		} else if (viewName.equals("Overdue_System_Today")) {
			// The same today window as above, applied to DUEBYTIME instead of OLA_DUETIME.
			Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending_timer_running",
					"WorkOrderStates");
			Criteria crit_end_time = new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"),
					HdSelectQueryUtil.getInstance().getEndTimeToday(), 7);
			Criteria crit_curr_time = new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"),
					HdSelectQueryUtil.getInstance().getStartTimeToday(), 5);
			Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
			Criteria crit_due_today_system = crit_open.and(crr_timefactor);
			theCrit = crit_due_today_system;
		} else if (viewName.equals("Overdue_System") || viewName.equals("OverdueOpen_System")) {
			Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
			Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), true,
					0);
			Criteria crit_overdue_open = crit_overdue.and(crit_open);
			theCrit = crit_overdue_open;
		} else if (viewName.equals("Open_System")) {
			Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
			Criteria open_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
			theCrit = open_c;
		} else if (viewName.equals("Onhold_System")) {
			Long opid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
			Criteria onhold_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid,
					0);
			theCrit = onhold_c;
		} else if (viewName.equals("Closed_System")) {
			Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
			Criteria cl_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), clid, 0);
			theCrit = cl_c;
		} else if (viewName.equals("Unassigned_System")) {
			Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
			Criteria crit_unassigned = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null,
					0);
			 Criteria crit_unassigned_system = crit_open.and(crit_unassigned);
			theCrit = crit_unassigned_system;
		}else if (viewName.equalsIgnoreCase("Unassigned_Overdue_System")) {
			Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
			Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), true,
					0);
			Criteria crit_overdue_open = crit_overdue.and(crit_open);
			Criteria crit_unassigned = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null,
					0);
			 Criteria crit_unassigned_system = crit_overdue_open.and(crit_unassigned);
			theCrit = crit_unassigned_system;
		} else if (viewName.equals("Assigned_System")) {
			Criteria crit_assigned = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null, 1);
			theCrit = crit_assigned;
		} else if (viewName.equals("Assigned_Overdue_System")) {
			Criteria crit_assigned = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null, 1);
			Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), true,
					0);
			// Unlike the other overdue views, this one has no pending-status filter. It only
			// excludes Resolved.
			Long opid = HdSelectQueryUtil.getInstance().getStatusID("Resolved");
			Criteria crit_resolved = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 1);
			Criteria crit_assigned_overdue_system = crit_assigned.and(crit_overdue).and(crit_resolved);
			theCrit = crit_assigned_overdue_system;
		} else if (viewName.equals("MyOpen_Or_Unassigned")) {
			Criteria crit_owner = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), userId,
					0);
			Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
			Criteria crit_open = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid,
					0);
			// The result is (owned by userId AND Open) OR (unassigned AND any pending status). The
			// grouping comes from the Criteria objects, not from operator precedence.
			crit_owner = crit_owner.and(crit_open);
			Criteria crit_unassigned = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null,
					0);
			Criteria crit_allPending = HdSelectQueryUtil.getInstance().getStatusCriteria("pending",
					"WorkOrderStates");
			Criteria crit_unassign_allPending = crit_unassigned.and(crit_allPending);
			Criteria my_open_unassigned = crit_owner.or(crit_unassign_allPending);
			theCrit = my_open_unassigned;
		} else if (viewName.endsWith("_User")) {
			// crit_owner is ANDed into every inner view, and All_User returns it alone.
			Criteria crit_owner = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), userId,
					0);
			if (viewName.equals("All_Completed_User")) {
				Criteria crit_closed = HdSelectQueryUtil.getInstance().getStatusCriteria("closed", "WorkOrderStates");
				Criteria crit_All_com_user = crit_closed.and(crit_owner);
				theCrit = crit_All_com_user;
			} else if (viewName.equals("Due_Today_User")) {
				Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending_timer_running",
						"WorkOrderStates");
				Criteria crit_curr_time = new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"),
						HdSelectQueryUtil.getInstance().getStartTimeToday(), 5);
				Criteria crit_end_time = new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"),
						HdSelectQueryUtil.getInstance().getEndTimeToday(), 7);
				Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
				Criteria crr_timefactor_owner = crr_timefactor.and(crit_owner);
				Criteria crit_due_today_user = crit_open.and(crr_timefactor_owner);
				theCrit = crit_due_today_user;
			} else if (viewName.equals("All_Pending_User")) {
				Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
				Criteria crit_All_pe_user = crit_open.and(crit_owner);
				theCrit = crit_All_pe_user;
			} else if (viewName.equals("All_Pending_Requests_Tasks_User")) {
			    
			    Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
			    Criteria crit_All_pe_user = null;
			    crit_All_pe_user = crit_open.and(crit_owner);
			    
			    // Requests that have a pending task owned by the user
			    Vector pendingStatus = HdSelectQueryUtil.getInstance().getStatusIdVec("pending");
			    
			    SelectQuery sq2 = new SelectQueryImpl(new Table("WorkOrderToTaskDetails"));
				sq2.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"));
				String[] str1 = { "TASKID" };
				String[] str2 = { "TASKID" };
				Join wotd = new Join("WorkOrderToTaskDetails", "TaskDetails", str1, str2, 2);
				sq2.addJoin(wotd);
				// The task subquery yields ids of requests that have a task owned by userId in any
				// pending status. If pendingStatus is empty, the array passed here is empty too.
				Criteria statusPendingCriteria = new Criteria(Column.getColumn("TaskDetails","STATUSID"),pendingStatus.toArray(),8);
                Criteria taskOwnerCriteria = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), userId, 0);
                Criteria pendingTaskOwnerCriteria = statusPendingCriteria.and(taskOwnerCriteria);
				sq2.setCriteria(pendingTaskOwnerCriteria);
					
				DerivedColumn column=new DerivedColumn("WORKORDERID",sq2);
				Criteria taskCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),column,8);
                // Postgres gets a plain OR of the owner criteria and the task subquery. Other
                // servers get a UNION of the two WORKORDERID lists wrapped in a derived table, and
                // the whole view becomes one membership test on WorkOrder.WORKORDERID. On those
                // servers the returned criteria therefore no longer names WorkOrderStates
                // directly.
                if(ConnectionUtil.getActiveDBServer().equals("postgres") ){
                    crit_All_pe_user = crit_All_pe_user.or(taskCriteria);
                    theCrit = crit_All_pe_user;
                }
                else{
                	UnionQueryImpl ownerStatusAndTaskUnionQuery = null;
                	SelectQueryImpl ownerAndStatusSQL = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
                	ownerAndStatusSQL.setCriteria(crit_All_pe_user);
    				ownerAndStatusSQL.addSelectColumn(com.adventnet.ds.query.Column.getColumn("WorkOrderStates", "WORKORDERID"));
    				// MDH helpdesk criteria are applied only to the owner half of the union. The
    				// task half below does not pass through it.
    				MDHSettings.getInstance().updateHelpdeskCriteria(ownerAndStatusSQL);
    				
    				SelectQueryImpl workorderTasksSQL=new SelectQueryImpl(Table.getTable("WorkOrder"));
    				workorderTasksSQL.setCriteria(taskCriteria);
    				workorderTasksSQL.addSelectColumn(com.adventnet.ds.query.Column.getColumn("WorkOrder", "WORKORDERID"));
    				ownerStatusAndTaskUnionQuery = new UnionQueryImpl(ownerAndStatusSQL, workorderTasksSQL, false);
    				DerivedTable taskRestrictionTable = new DerivedTable("TASKRESTRICTIONTABLE",ownerStatusAndTaskUnionQuery);
    				SelectQueryImpl taskRestrictionSQL = new SelectQueryImpl(taskRestrictionTable);
    				taskRestrictionSQL.addSelectColumn(new Column("TASKRESTRICTIONTABLE","*"));
    				DerivedColumn column1 = new DerivedColumn("TASKRESTRICTIONCOLUMN",taskRestrictionSQL);
    				theCrit = new Criteria(com.adventnet.ds.query.Column.getColumn("WorkOrder","WORKORDERID"),column1,8);
                
                }
				
			} else if (viewName.equals("Overdue_User")) {

				Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
				Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), true,
						0);
				Criteria crit_overdue_open = crit_overdue.and(crit_open);
				Criteria crit_overdue_open_user = crit_overdue_open.and(crit_owner);
				theCrit = crit_overdue_open_user;
			} else if (viewName.equals("Onhold_User")) {
				Long ohid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
				Criteria onhold_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), ohid,
						0);
				Criteria crit_onhold_user = onhold_c.and(crit_owner);
				theCrit = crit_onhold_user;
			} else if (viewName.equals("Closed_User")) {
				Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
				Criteria cl_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), clid, 0);
				Criteria crit_cl_user = cl_c.and(crit_owner);
				theCrit = crit_cl_user;
			} else if (viewName.equals("Open_User")) {
				Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
				Criteria open_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
				Criteria crit_open_user = open_c.and(crit_owner);
				theCrit = crit_open_user;
			} else if (viewName.equals("All_User")) {
				theCrit = crit_owner;
			}
		} else if (viewName.endsWith("_Requester")) {
			Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId,
					0);
			Criteria crit_oboUser = new Criteria(Column.getColumn("WorkOrder", "OBOID"), userId,
					0);
			// Requester views cover requests raised by userId or raised on their behalf (OBOID).
			crit_requester = crit_requester.or(crit_oboUser);
			// Inner names here are matched case-insensitively, except OverdueOpen_Requester. The
			// outer endsWith is case-sensitive, though, so only the exact _Requester suffix
			// reaches this point.
			if (viewName.equalsIgnoreCase("Open_Requester")) {
				Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
				Criteria open_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
				Criteria crit_open_req = open_c.and(crit_requester);
				theCrit = crit_open_req;
			} else if (viewName.equalsIgnoreCase("Onhold_Requester")) {
				Long ohid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
				Criteria onhold_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), ohid,
						0);
				Criteria crit_onhold_req = onhold_c.and(crit_requester);
				theCrit = crit_onhold_req;
			} else if (viewName.equalsIgnoreCase("All_Pending_Requester")) {
				Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
				Criteria crit_All_pe_requester = crit_open.and(crit_requester);
				theCrit = crit_All_pe_requester;
			} else if (viewName.equalsIgnoreCase("All_Completed_Requester")) {
				Criteria crit_closed = HdSelectQueryUtil.getInstance().getStatusCriteria("closed", "WorkOrderStates");
				Criteria crit_All_com_requester = crit_closed.and(crit_requester);
				theCrit = crit_All_com_requester;
			} else if (viewName.equalsIgnoreCase("Closed_Requester")) {
				Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
				Criteria close_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), clid, 0);
				Criteria crit_closed_req = close_c.and(crit_requester);
				theCrit = crit_closed_req;
			} else if (viewName.equalsIgnoreCase("All_Requester")) {
				theCrit = crit_requester;
			} else if (viewName.equalsIgnoreCase("Overdue_Requester") || viewName.equals("OverdueOpen_Requester")) {
				Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
				Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), true,
						0);
				Criteria crit_overdue_open = crit_overdue.and(crit_open);
				theCrit = crit_overdue_open.and(crit_requester);
			}
		} else if (viewName.equals("Waiting_Update")) {
			// Both editor views filter on EDITORID equal to userId and differ only in the
			// EDITING_STATUS value they match.
			Criteria waitingForUpdate = new Criteria(Column.getColumn("WorkOrderStates", "EDITING_STATUS"),
					Integer.valueOf(1), 0);
			Criteria waitingForMe = new Criteria(Column.getColumn("WorkOrderStates", "EDITORID"), userId,
					0);
			theCrit = waitingForUpdate.and(waitingForMe);
			isEditorView = true;
		} else if (viewName.equals("Updated_By_Me")) {
			Criteria waitingForUpdate = new Criteria(Column.getColumn("WorkOrderStates", "EDITING_STATUS"),
					Integer.valueOf(2), 0);
			Criteria waitingForMe = new Criteria(Column.getColumn("WorkOrderStates", "EDITORID"), userId,
					0);
			theCrit = waitingForUpdate.and(waitingForMe);
			isEditorView = true;
		} else if (viewName.endsWith("_Department")) {
			// The department is looked up from userId as a requester. Every department view
			// filters WorkOrder.DEPTID on it.
			Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(userId);
			Criteria deptCr = new Criteria(Column.getColumn("WorkOrder", "DEPTID"), deptID, 0);
			Criteria statusCr = null;
			if (viewName.equals("Open_Department")) {
				Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
				statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
				Criteria status_dept_cr = statusCr.and(deptCr);
				theCrit = status_dept_cr;
			} else if (viewName.equals("Onhold_Department")) {
				Long ohid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
				statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), ohid, 0);
				theCrit = statusCr.and(deptCr);
			} else if (viewName.equals("Closed_Department")) {
				Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
				statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), clid, 0);
				theCrit = statusCr.and(deptCr);
			} else if (viewName.equals("Pending_Department")) {
				statusCr = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
				theCrit = statusCr.and(deptCr);
			} else if (viewName.equals("Completed_Department")) {
				statusCr = HdSelectQueryUtil.getInstance().getStatusCriteria("closed", "WorkOrderStates");
				theCrit = statusCr.and(deptCr);
			} else if (viewName.equals("All_Department")) {
				theCrit = deptCr;
			} else if (viewName.equals("Overdue_Department") || viewName.equals("OverdueOpen_Department")) {
				Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
				Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), true,
						0);
				Criteria crit_overdue_open = crit_overdue.and(crit_open);
				theCrit = crit_overdue_open.and(deptCr);
			}
		} else if (viewName.endsWith("_Site")) {
			// The site is the site of userId's department, not a site chosen in the request.
			Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(userId);
			Long siteID = DBUtilities.getInstance().getSiteOfDepartment(deptID);
			Criteria siteCr = new Criteria(Column.getColumn("WorkOrder", "SITEID"), siteID, 0);
			Criteria statusCr = null;
			if (viewName.equals("Open_Site")) {
				Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
				statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
				Criteria status_site_cr = statusCr.and(siteCr);
				theCrit = status_site_cr;
			} else if (viewName.equals("Onhold_Site")) {
				Long ohid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
				statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), ohid, 0);
				theCrit = statusCr.and(siteCr);
			} else if (viewName.equals("Closed_Site")) {
				Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
				statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), clid, 0);
				theCrit = statusCr.and(siteCr);
			} else if (viewName.equals("Pending_Site")) {
				statusCr = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
				theCrit = statusCr.and(siteCr);
			} else if (viewName.equals("Completed_Site")) {
				statusCr = HdSelectQueryUtil.getInstance().getStatusCriteria("closed", "WorkOrderStates");
				theCrit = statusCr.and(siteCr);
			} else if (viewName.equals("All_Site")) {
				theCrit = siteCr;
			} else if (viewName.equals("Overdue_Site") || viewName.equals("OverdueOpen_Site")) {
				Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
				Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), true,
						0);
				Criteria crit_overdue_open = crit_overdue.and(crit_open);
				theCrit = crit_overdue_open.and(siteCr);
			}
		} else if (viewName.endsWith("_All")) {
			if (viewName.equals("Open_All")) {
				Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
				Criteria statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid,
						0);
				theCrit = statusCr;
			} else if (viewName.equals("Onhold_All")) {
				Long ohid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
				theCrit = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), ohid, 0);
			} else if (viewName.equals("Closed_All")) {
				Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
				theCrit = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), clid, 0);
			} else if (viewName.equals("Pending_All")) {
				theCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
			} else if (viewName.equals("Completed_All")) {
				theCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("closed", "WorkOrderStates");
			} else if (viewName.equals("Overdue_All") || viewName.equals("OverdueOpen_All")) {
				Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
				Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), true,
						0);
				theCrit = crit_overdue.and(crit_open);
			}
		} else if ((ServiceDeskUtil.isMSPOrSCP())
				&& viewName.endsWith("_Account")) {
			// Account views filter on every site of the requester's account. arraycopy throws
			// ArrayStoreException if any key is not a Long. An account with no sites yields an
			// empty array.
			Long accountID = MSPFactory.getAccountUtil().getRequesterAccount(userId);
			Object[] oSiteIds = MSPFactory.getAccountUtil().getSitesForAccount(accountID).keySet().toArray();
			Long[] siteIDs = new Long[oSiteIds.length];
			System.arraycopy(oSiteIds, 0, siteIDs, 0, oSiteIds.length);
			Criteria siteCr = new Criteria(Column.getColumn("WorkOrder", "SITEID"), siteIDs, 8);
			Criteria statusCr = null;
			if (viewName.equals("Open_Account")) {
				Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
				statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
				theCrit = statusCr.and(siteCr);
			} else if (viewName.equals("Onhold_Account")) {
				Long ohid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
				statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), ohid, 0);
				theCrit = statusCr.and(siteCr);
			} else if (viewName.equals("Closed_Account")) {
				Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
				statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), clid, 0);
				theCrit = statusCr.and(siteCr);
			} else if (viewName.equals("Pending_Account")) {
				statusCr = HdSelectQueryUtil.getInstance().getStatusCriteria("pending");
				theCrit = statusCr.and(siteCr);
			} else if (viewName.equals("Completed_Account")) {
				statusCr = HdSelectQueryUtil.getInstance().getStatusCriteria("closed");
				theCrit = statusCr.and(siteCr);
			} else if (viewName.equals("All_Account")) {
				theCrit = siteCr;
			}
		} else if (viewName.endsWith("_QUEUE")) {
			Criteria crit_q = null;
			if (!viewName.equals("ALL_QUEUE")) {
				// The queue name is the text before the last "_QUEUE"; for example,
				// "Network_QUEUE" gives "Network". ALL_QUEUE instead covers the queues of userId.
				// Either way, only pending requests are returned.
				String queueName = viewName.substring(0, viewName.lastIndexOf("_QUEUE"));
				crit_q = HdSelectQueryUtil.getInstance().getQueueCriteriaFromName(queueName, "WorkOrder_Queue");
			} else {
				crit_q = HdSelectQueryUtil.getInstance().getQueueCriteria(userId, "WorkOrder_Queue", "QUEUEID");
			}
			Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
			crit_q = crit_open.and(crit_q);
			theCrit = crit_q;
		} else if (viewName.equals("Pending_Approval")) {
			theCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
			theCrit = theCrit.and(new Criteria(Column.getColumn("WorkOrderStates", "APPR_STATUSID"),
					new Long(1), 0));
		} else if (viewName.equals("My_Pending_Request_Awaiting_approval")) {
			Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId,
					0);
			theCrit = crit_requester.and(
					HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates"));
			theCrit = theCrit.and(new Criteria(Column.getColumn("WorkOrderStates", "APPR_STATUSID"),
					ApprovalUtil.getInstance().getApprStatusId("Pending Approval"), 0));
		} else if (viewName.equals("My_Pending_Approval")) {
			
			// Unlike the other views, this one runs a query immediately and freezes the matching
			// WORKORDERIDs into a literal list. The result reflects approvals as they stand at
			// build time, and the list grows with the user's pending approvals. With no match, the
			// array passed below is empty.
			String userMail = HdSelectQueryUtil.getInstance().getUserEmailId(userId);
			SelectQueryImpl pendingSql = new SelectQueryImpl(Table.getTable("WorkOrder", "wo"));
			pendingSql.addSelectColumn(Column.getColumn("wo", "WORKORDERID"));
			pendingSql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] { "WORKORDERID" },
					new String[] { "WORKORDERID" }, "wo", "WorkOrderStates", 2));
			pendingSql.addJoin(new Join("WorkOrder", "Request_ApprovalLevel", new String[] { "WORKORDERID" },
					new String[] { "EntityID" }, "wo", "Request_ApprovalLevel", 2));
			pendingSql.addJoin(new Join("Request_ApprovalLevel", "ApprovalLevel", new String[] { "LevelID" },
					new String[] { "id" }, 2));
			pendingSql.addJoin(new Join("Request_ApprovalLevel", "ApprovalDetails", new String[] { "LevelID" },
					new String[] { "approval_level_id" }, 2));
			Criteria selCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
			// The request, its approval level and the individual approval must all be pending. The
			// approver must match by user id or by email address.
			selCrit = selCrit.and(new Criteria(Column.getColumn("WorkOrderStates", "APPR_STATUSID"),
					MultiLevelApprovalUtil.pending, 0));
			selCrit = selCrit.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"),
					MultiLevelApprovalUtil.pending, 0));
			selCrit = selCrit.and(new Criteria(Column.getColumn("ApprovalLevel", "status_id"),
					MultiLevelApprovalUtil.pending, 0));
			Criteria userIdCrit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId,
					0);
			userIdCrit = userIdCrit.or(new Criteria(Column.getColumn("ApprovalDetails", "EMAIL"), userMail,
								0, false));
			selCrit=selCrit.and(userIdCrit);
			pendingSql.setCriteria(selCrit);
			DataObject associatedWO = DataAccessUtil.getInstance().get(pendingSql);
			ArrayList woList = new ArrayList();
			Iterator iter = associatedWO.getRows("wo");
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				woList.add(row.get("WORKORDERID"));
			}
			theCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woList.toArray(),
					8);

		} else if (viewName.equals("Service_Requests")) {
			theCrit = new Criteria(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"), true, 0);
		} else if (viewName.equals("Incident_Requests")) {
			theCrit = new Criteria(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"), false, 0);
		} else if(viewName.equals("Share_All_Requests") || viewName.equals("Share_Pending")){
			// Share_Pending narrows the shared-request criteria to pending statuses.
			// Share_All_Requests uses them unchanged.
			theCrit = WorkOrderUtil.getInstance().getShareRequestCriteria(userId, "WorkOrder", false, true );
			if(viewName.equals("Share_Pending")){
				theCrit = theCrit.and(HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates"));
			}
		}
		else if(viewName.equals("missed_chat_requests") || viewName.equals("closed_chat_requests")){
			if(viewName.equals("missed_chat_requests")) {
				theCrit = new Criteria(Column.getColumn("WorkOrderStates","REQ_CHAT_TYPE"), new Long(1), 0);
				// Requesters see only chat requests raised by them or on their behalf. Every other
				// user type sees all requests of this chat type.
				if("Requester".equals(ServiceDeskUtil.getInstance().getUserTypeFromAPIContext())){
					Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId,
							0);
					Criteria crit_oboUser = new Criteria(Column.getColumn("WorkOrder", "OBOID"), userId,
							0);
					crit_requester = crit_requester.or(crit_oboUser);
					theCrit = theCrit.and (crit_requester);
				}            
			} else {
				theCrit = new Criteria(Column.getColumn("WorkOrderStates","REQ_CHAT_TYPE"), new Long(2), 0);
				if("Requester".equals(ServiceDeskUtil.getInstance().getUserTypeFromAPIContext())) {
					Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId,
							0);
					Criteria crit_oboUser = new Criteria(Column.getColumn("WorkOrder", "OBOID"), userId,
							0);
					crit_requester = crit_requester.or(crit_oboUser);
					theCrit = theCrit.and (crit_requester);
				}
			}
		} else if(viewName.equals("TRASH")){
			// Outside MSP/SCP, this view is just the ISPARENT test on WorkOrder.
			Criteria activeCriteria = new Criteria(Column.getColumn("WorkOrder","ISPARENT"), false, 0);
			// On MSP/SCP the plain ISPARENT test becomes a WORKORDERID membership test on a
			// subquery. The SDUser join stays inside that subquery and is never added to the
			// caller's query.
			if(ServiceDeskUtil.isMSPOrSCP()){
				SelectQuery trashSubQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));
				trashSubQuery.addJoin( new Join("WorkOrder" , "SDUser",
						new String[] {"REQUESTERID"} , new String[] {"USERID"} , 1));
				Criteria derivedColumnActiveCriteria = new Criteria(Column.getColumn("WorkOrder","ISPARENT"), false, 0);
				if(ServiceDeskUtil.isUnapprovedRequesterEnabled()){
					// This condition is added only when unapproved requesters are enabled. The
					// UNAPPROVED view below builds the same subquery but compares SDUser STATUS
					// with operator 0 instead of 1, so change both together.
					derivedColumnActiveCriteria = derivedColumnActiveCriteria.and(new Criteria(Column.getColumn("SDUser","STATUS"), "UNAPPROVED" , 1));
				}
				trashSubQuery.setCriteria(derivedColumnActiveCriteria);
				trashSubQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
				DerivedColumn column = new DerivedColumn("WORKORDERID", trashSubQuery);
				activeCriteria = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),column,8);
			}
			// theCrit is always still null when this branch runs, because no earlier branch of
			// this chain sets it. The result is therefore exactly activeCriteria.
			theCrit = theCrit == null ? activeCriteria : theCrit.and(activeCriteria);
		} else if( ServiceDeskUtil.isMSPOrSCP() &&  ServiceDeskUtil.isUnapprovedRequesterEnabled() && viewName.equals("UNAPPROVED")) {
			SelectQuery unapprovedSubQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));
			unapprovedSubQuery.addJoin(new Join("WorkOrder" , "SDUser",
					new String[] {"REQUESTERID"} , new String[] {"USERID"} , 1));
			Criteria activeCriteria = new Criteria(Column.getColumn("WorkOrder","ISPARENT"), false, 0);
			activeCriteria = activeCriteria.and(new Criteria(Column.getColumn("SDUser","STATUS"), "UNAPPROVED" , 0));
			unapprovedSubQuery.setCriteria(activeCriteria);
			unapprovedSubQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
			DerivedColumn column = new DerivedColumn("WORKORDERID", unapprovedSubQuery);
			Criteria unapprovedRequestsCrit = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),column,8);
			theCrit = theCrit == null ? unapprovedRequestsCrit : theCrit.and(unapprovedRequestsCrit);
		}
		return theCrit;

	}

}
