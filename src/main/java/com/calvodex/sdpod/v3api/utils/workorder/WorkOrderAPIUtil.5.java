package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkOrderAPIUtil {
	private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());
	 
	 // Builds the selection criteria for the pending-related request views, by view name.
	 public Criteria getCriteriaForPendingViews(String viewName, Long userId) throws Exception
	 {
		 logger.log(Level.INFO,"view Name is : {0}",viewName);
		 // Stays null for any view name not listed below, so callers get no criteria.
		 Criteria theCrit = null;
		 if(viewName.equals("Share_All_Requests") || viewName.equals("Share_Pending"))
		 {
			 theCrit = WorkOrderUtil.getInstance().getShareRequestCriteria(userId,"WorkOrder",false,true);
			 // Share_All_Requests keeps the plain share criteria. Share_Pending also requires a
			 // pending request status.
			 if(viewName.equals("Share_Pending"))
			 {
				 theCrit = theCrit.and(HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates"));
			 }
		 }
		 else if (viewName.equals("missed_chat_requests"))
		 {
			 theCrit = new Criteria(Column.getColumn("WorkOrderStates","REQ_CHAT_TYPE"), new Long(1),QueryConstants.EQUAL);
			 // Only requester logins are limited to chats they raised or that were raised on their
			 // behalf. Other user types see every chat request of this type.
			 if("Requester".equals(ServiceDeskUtil.getInstance().getUserType()))
			 {
				Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder","REQUESTERID"),userId,QueryConstants.EQUAL);
				Criteria crit_oboUser = new Criteria(Column.getColumn("WorkOrder","OBOID"),userId,QueryConstants.EQUAL);
				crit_requester = crit_requester.or(crit_oboUser);
				theCrit = theCrit.and(crit_requester);
			 }
		 }
		 else if (viewName.equals("closed_chat_requests"))
		 {
			 theCrit = new Criteria(Column.getColumn("WorkOrderStates","REQ_CHAT_TYPE"), new Long(2),QueryConstants.EQUAL);
			 if("Requester".equals(ServiceDeskUtil.getInstance().getUserType()))
			 {
				Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder","REQUESTERID"),userId,QueryConstants.EQUAL);
				Criteria crit_oboUser = new Criteria(Column.getColumn("WorkOrder","OBOID"),userId,QueryConstants.EQUAL);
				crit_requester = crit_requester.or(crit_oboUser);
				theCrit = theCrit.and(crit_requester);
			 }
		 }
		 else if(viewName.equals("All_Pending_Requests_Tasks_User"))
		 {
			 // A request matches if the user owns it and it is pending, or if it has a pending
			 // task owned by the user.
			 Criteria crit_owner = new Criteria(Column.getColumn("WorkOrderStates","OWNERID"),userId,QueryConstants.EQUAL);
			 Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
	            Criteria crit_All_pe_user = crit_open.and(crit_owner);
	            Vector pendingStatus = HdSelectQueryUtil.getInstance().getStatusIdVec("pending");
	            SelectQuery sq2 = new SelectQueryImpl(new Table("WorkOrderToTaskDetails"));
	            sq2.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"));
	            String[] str1 = {"TASKID"};
	            String[] str2 = {"TASKID"};
	            Join wotd = new Join("WorkOrderToTaskDetails", "TaskDetails", str1, str2, Join.INNER_JOIN);
	            sq2.addJoin(wotd);
	            Criteria statusPendingCriteria = new Criteria(Column.getColumn("TaskDetails", "STATUSID"),pendingStatus.toArray(),QueryConstants.IN);
	            Criteria taskOwnerCriteria =  new Criteria(Column.getColumn("TaskDetails", "OWNERID"),userId,QueryConstants.EQUAL);
	            Criteria pendingTaskOwnerCriteria = statusPendingCriteria.and(taskOwnerCriteria);
	            sq2.setCriteria(pendingTaskOwnerCriteria);
	            DerivedColumn column = new DerivedColumn("WORKORDERID",sq2);
	            Criteria taskCriteria = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),column,QueryConstants.IN);
	            // On PostgreSQL both conditions are ORed into one criteria. Other servers get a
	            // UNION of two WORKORDERID subqueries, wrapped as a derived table and used as an
	            // IN subquery. Both paths must keep selecting the same set of requests.
	            if(ConnectionUtil.getActiveDBServer().equals("postgres"))
	            {
	            	 crit_All_pe_user = crit_All_pe_user.or(taskCriteria);
	                 theCrit=crit_All_pe_user;
	            }
	            else
	            {
	            	UnionQueryImpl ownerStatusAndTaskUnionQuery = null;
		    		SelectQueryImpl ownerAndStatusSQL = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
		    		ownerAndStatusSQL.setCriteria(crit_All_pe_user);
	                ownerAndStatusSQL.addSelectColumn(Column.getColumn("WorkOrderStates","WORKORDERID"));
	                // Helpdesk criteria is added only to the owner-and-status half of the union.
	                // The task half is not restricted this way.
	                MDHSettings.getInstance().updateHelpdeskCriteria(ownerAndStatusSQL);
	                
	                SelectQueryImpl workorderTasksSQL = new SelectQueryImpl(Table.getTable("WorkOrder"));
	                workorderTasksSQL.setCriteria(taskCriteria);
	                workorderTasksSQL.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));
	                
    				ownerStatusAndTaskUnionQuery = new UnionQueryImpl(ownerAndStatusSQL, workorderTasksSQL, false);
    				DerivedTable taskRestrictionTable = new DerivedTable("TASKRESTRICTIONTABLE", ownerStatusAndTaskUnionQuery);
    				SelectQueryImpl taskRestrictionSQL = new SelectQueryImpl(taskRestrictionTable);
    				
    				
    				// Each half of the union selects only WORKORDERID, so "*" yields that single
    				// column for the IN subquery.
    				taskRestrictionSQL.addSelectColumn(new Column("TASKRESTRICTIONTABLE","*"));
    				DerivedColumn column1 = new DerivedColumn("TASKRESTRICTIONCOLUMN",taskRestrictionSQL);
    				theCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),column1,QueryConstants.IN);
	            }
			 
		 }
		 else if(viewName.equals("My_Pending_Approval")) {
			 HdSelectQueryUtil.getInstance().getUserEmailId(userId);
			 SelectQueryImpl pendingSql = new SelectQueryImpl(Table.getTable("WorkOrder","wo"));
			 pendingSql.addSelectColumn(Column.getColumn("wo","WORKORDERID"));
			 pendingSql.addJoin(new Join("WorkOrder","WorkOrderStates",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},"wo","WorkOrderStates",Join.INNER_JOIN));
			 pendingSql.addJoin(new Join("WorkOrder" ,"Request_ApprovalLevel",new String[]{"WORKORDERID"},new String[]{"EntityID"},"wo","Request_ApprovalLevel",Join.INNER_JOIN));
			 pendingSql.addJoin(new Join("Request_ApprovalLevel","ApprovalLevel",new String[]{"LevelID"},new String[]{"id"},Join.INNER_JOIN));
			 pendingSql.addJoin(new Join("Request_ApprovalLevel","ApprovalDetails",new String[]{"LevelID"},new String[]{"approval_level_id"},Join.INNER_JOIN));
			 
			 Criteria selCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
			 // Request status must be pending and request approval must be pending or awaiting
			 // clarification. This user's approval entry must be pending and not deleted, on a
			 // level that is itself pending or awaiting clarification.
			 selCrit = selCrit.and(new Criteria(Column.getColumn("WorkOrderStates","APPR_STATUSID"),new Object[]{MultiLevelApprovalUtil.pending,MultiLevelApprovalUtil.pending_clarification},QueryConstants.IN));
			 selCrit = selCrit.and(new Criteria(Column.getColumn("ApprovalDetails","STATUSID"),MultiLevelApprovalUtil.pending,QueryConstants.EQUAL));
			 selCrit = selCrit.and(new Criteria(Column.getColumn("ApprovalLevel","status_id"),new Object[]{MultiLevelApprovalUtil.pending,MultiLevelApprovalUtil.pending_clarification},QueryConstants.IN));
			 selCrit = selCrit.and(new Criteria(Column.getColumn("ApprovalDetails","ISDELETED"),"false",QueryConstants.EQUAL));
			 selCrit = selCrit.and(new Criteria(Column.getColumn("ApprovalDetails","APPROVERID"),userId,QueryConstants.EQUAL));
			 
			 pendingSql.setCriteria(selCrit);
			
			 // Unlike the other views, this one runs its query right away and turns the matching
			 // ids into a literal IN list. The list grows with the number of open approvals for
			 // this approver.
			 DataObject associatedWO = DataAccessUtil.getInstance().get(pendingSql);
			 ArrayList woList = new ArrayList();
			 
			 // Ids are read from rows under the "wo" alias, not the "WorkOrder" table name,
			 // because the query selects through that alias.
			 for(Iterator iter = associatedWO.getRows("wo");iter.hasNext();) {
				 Row row = (Row)iter.next();
				 woList.add(row.get("WORKORDERID"));
			 }
			 
			 theCrit = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),woList.toArray(),QueryConstants.IN);
			 
		 }
		 else if(viewName.equals("My_Pending_Clarification")) {
			 // Matches on REQUESTERID only. Requests raised on the user's behalf are not included
			 // here, unlike in the chat views.
			 Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder","REQUESTERID"),userId,QueryConstants.EQUAL);
			 theCrit = crit_requester.and(HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates"));
			 theCrit = theCrit.and(new Criteria(Column.getColumn("WorkOrderStates","APPR_STATUSID"),MultiLevelApprovalUtil.pending_clarification,QueryConstants.EQUAL));
		 }
		 return theCrit;
	 }

}
