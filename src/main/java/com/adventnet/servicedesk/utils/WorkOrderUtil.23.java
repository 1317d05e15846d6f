package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.CompareImpl;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WorkOrderUtil
{
	private HdServiceDeskUtil sdUtil = null;
    
	private static Logger logger   = Logger.getLogger(WorkOrderUtil.class.getName());

	/**
	 * Returns the row of the given table for one work order id, or null. The table name is used
	 * both for the column criteria and for the case-insensitive checks below.
	 */
	public Row getRequestRow(String tableName, Long requestId) throws Exception
    {
		Criteria c = new Criteria(Column.getColumn(tableName, "WORKORDERID"), requestId, 0);
		Row row = null;
        if("workorder".equalsIgnoreCase(tableName)) {
            // A merge in progress can leave the parent work order on the current API request under
            // "WO_MERGE_PARENT_DO". Reading it from there first returns that pending state rather
            // than the stored row. If it has no matching row, the normal lookup below still runs.
            APIRequest apiRequest = APIContext.getAPIRequest();                                                                                                                                                                                                                                        
            if(apiRequest != null && apiRequest.getTransientValue("WO_MERGE_PARENT_DO") != null) {
                DataObject dataObject = (DataObject) apiRequest.getTransientValue("WO_MERGE_PARENT_DO");
                Row resultRow = dataObject.getRow(tableName, c);
                if(resultRow != null) {
                    return resultRow;
                }
            }
        }
        // Only WorkOrder and WorkOrderStates are looked up, matched without regard to case. Any
        // other table name, or an id with no stored row, gives null.
        if("workorder".equalsIgnoreCase(tableName) || "workorderstates".equalsIgnoreCase(tableName))
        {
            DataObject dObj = ResourcesUtil.getInstance().get(tableName, c);
            if(!dObj.isEmpty()) {
                row = dObj.getRow(tableName);
            }
        }
		return row;
    }
    
	/**
	 * True only when the work order exists and has no responded time yet, that is RESPONDEDTIME is
	 * null or not positive. An unknown id gives false.
	 */
	public boolean canSupportRespondedDate(Long requestId) throws Exception {
        boolean supportRespondedDate = false;
        final Row row = this.getRequestRow("WorkOrder", requestId);
        if (row != null) {
            final Long respondedDate = (Long) row.get("RESPONDEDTIME");
            // A value of 0 counts the same as null, so a zero timestamp still allows a first
            // response to be recorded.
            if (respondedDate == null || respondedDate <= 0L) {
                supportRespondedDate = true;
            }
        }
        return supportRespondedDate;
    }
	
	/**
	 * Notes may set the first response only while none is recorded and the Request category has
	 * Respondedtime_Through_Notes set to "true" in any case. A missing config row gives false.
	 */
	public boolean canSupportRespondedDateThroNotes(Long requestId) throws Exception {
        boolean toReturn = false;
        if (this.canSupportRespondedDate(requestId)) {
            DataObject dobj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Request", 2, false);
            Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Respondedtime_Through_Notes", 2, false);
            c1 = c1.and(c2);
            final Iterator iter = dobj.getRows("GlobalConfig", c1);
            // Only the first matching config row is read, so duplicate rows beyond it have no
            // effect.
            if (iter.hasNext()) {
                final Row row = (Row)iter.next();
                final String value = (String) row.get("PARAMVALUE");
                if ("true".equalsIgnoreCase(value)) {
                    toReturn = true;
                }
            }
        }
        return toReturn;
    }
	
	/**
	 * Same rule as for notes, but for work logs. This one reads the flag through GlobalConfigUtil
	 * instead of iterating the cached GlobalConfig rows.
	 */
	public boolean canSupportRespondedDateThroWorkLog(Long requestId) throws Exception {
        if (this.canSupportRespondedDate(requestId)) {
        	String workLogFirstResponse = GlobalConfigUtil.getInstance().getGlobalConfigValue("Respondedtime_Through_WorkLog", "Request");
            if("true".equalsIgnoreCase(workLogFirstResponse)){
            	return true;
            }
        }
        return false;
    }
	
	/**
	 * The work order must exist, since its row is read without a null check. The responded time
	 * and the time spent since creation are written in one update, so the two columns change
	 * together.
	 */
	public void setRespondedTime(final Long workorderId, final Long time) throws Exception {
        final Row woRow = this.getRequestRow("WorkOrder", workorderId);
        final Long createdTime = (Long) woRow.get("CREATEDTIME");
        final Long slaId = (Long) woRow.get("SLAID");
        final Long siteId = (Long) woRow.get("SITEID");
        // The time spent is worked out from the creation time to the given time. It also depends
        // on the SLA and site of the request.
        final Long responseTimeSpent = this.getTimeSpentOnReq(createdTime, time, workorderId, siteId, slaId);
        final UpdateQuery uq = new UpdateQueryImpl("WorkOrder");
        final Criteria c = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workorderId, 0);
        uq.setCriteria(c);
        uq.setUpdateColumn("RESPONDEDTIME", time);
        uq.setUpdateColumn("RESPONSE_TIMESPENT", responseTimeSpent);
        ResourcesUtil.getInstance().update(uq);
    }
    
	/**
	 * Loads only the status of the request and defers to the DataObject variant. Any failure is
	 * logged and the request is treated as editable.
	 */
	public boolean isEditableIfClosed(Long requestId) {
        boolean isRequestEditable = true;
        try {
        	SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
    		sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
    		sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
    		Criteria cri = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), requestId, 0);
    		sqi.setCriteria(cri);		
    		DataObject woDO= DataAccessUtil.getInstance().get(sqi);
            isRequestEditable = isEditableIfClosed(woDO);
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "Exception when checking if request status is closed {0} and editable", new Object[]{e.getMessage()});
        }
        return isRequestEditable;
    }
	
	/**
	 * A request is not editable only when it is closed and the current user lacks the
	 * EditClosedRequest role. On any exception the answer stays true.
	 */
	public boolean isEditableIfClosed(DataObject personalityDO) {
        boolean isRequestEditable = true;
        try {
            boolean isRequestClosed = checkIfRequestIsClosed(personalityDO);
            if(isRequestClosed && !(ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest"))) {
                isRequestEditable = false;
            }
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "Exception when checking if request status is closed {0} and editable", new Object[]{e.getMessage()});
        }
        return isRequestEditable;
    }
	
	/**
	 * False when the DataObject has no WorkOrderStates table or when any lookup throws. Only the
	 * first WorkOrderStates row is examined.
	 */
	public boolean checkIfRequestIsClosed(DataObject personalityDO) {
        try {
            if(!personalityDO.containsTable("WorkOrderStates")) {
                return false;
            }
            Row wosRow=personalityDO.getRow("WorkOrderStates");
            Long statusID=(Long)wosRow.get("STATUSID");
            Long closedStatusID=sdUtil.getStatusID("Closed");
            // Compares primitive values, because == on two Long objects would compare references
            // instead of status ids.
            if(statusID.longValue() == closedStatusID.longValue()){
                return true;
            }
            else{
                return false;
            }
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "Exception when checking if request status is closed {0}", new Object[]{e.getMessage()});
            return false;
        }
    }

	public Hashtable getRecipientDetails(Hashtable woRecipientHash, Long woID) throws Exception
	{
		DataObject woRecipientDO=getRecipientDetailsDO(woID);
		return getRecipientDetails(woRecipientHash,woRecipientDO);
	}

	/**
	 * Returns the work order id together with all of its recipient rows. A work order without
	 * recipients still yields its WorkOrder row.
	 */
	public DataObject getRecipientDetailsDO(Long woID) throws Exception
	{
		Criteria critWO = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"), woID, 0);
		SelectQueryImpl woSQImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
		Join woRecipiJoin=new Join("WorkOrder","WorkOrder_Recipients" ,new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1);
		woSQImpl.addJoin(woRecipiJoin);
		woSQImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		woSQImpl.addSelectColumn(Column.getColumn("WorkOrder_Recipients", "*"));
		woSQImpl.setCriteria(critWO);
		
		DataObject woRecipientDO = DataAccessUtil.getInstance().get(woSQImpl);
		
		return woRecipientDO;
	}

	/**
	 * Fills the caller's table and returns that same instance. TOADDRESS and CCADDRESS are only
	 * put when at least one such recipient exists, so earlier values for those keys are otherwise
	 * left as they are.
	 */
	public Hashtable getRecipientDetails(Hashtable woRecipientHash,DataObject woRecipientDO) throws Exception
	{

        if(woRecipientDO.containsTable("WorkOrder_Recipients")){
        	
        	Iterator recipIterator= woRecipientDO.getRows("WorkOrder_Recipients");
        	String toAddress=null;
        	String ccAddress=null;
        			
        	while (recipIterator.hasNext()) {
				Row recipientRow = (Row)recipIterator.next();
				String recipientType=(String)recipientRow.get("TO_CC_BCC");
				String recipientmailID=(String)recipientRow.get("RECIPIENT_EMAIL");
				// Addresses are joined with commas in row order. Three TO rows give
				// "first,second,third". BCC rows and rows with a null or other type are skipped.
				if(recipientType != null && recipientType.equals("TO")){
					if(toAddress!=null){
						toAddress=toAddress+","+recipientmailID;
					}
					else{
						toAddress=recipientmailID;
					}
				}
				else if(recipientType != null && recipientType.equals("CC")){
					if(ccAddress!=null){
						ccAddress=ccAddress+","+recipientmailID;
					}
					else{
						ccAddress=recipientmailID;
					}
				}
        	}
        	if(toAddress!=null){
        		woRecipientHash.put("TOADDRESS", toAddress);
			}
        	if(ccAddress!=null){
        		woRecipientHash.put("CCADDRESS", ccAddress);
			}
        	
				
        		
        	
        }
		return woRecipientHash;
	}

	//getting the requester ID of the given work order
	public long getWorkOrderRequesterID(long workorderid) throws Exception
	{
		Long userID = null;
	    SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
	    sql.addSelectColumn(Column.getColumn("WorkOrder","REQUESTERID"));
	    sql.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));
	    
	    Criteria woCrit = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"), Long.valueOf(workorderid), 0);
	    sql.setCriteria(woCrit);
	    
	    DataObject woDO = DataAccessUtil.getInstance().get(sql);
	    if(!woDO.isEmpty())
	    {
	      userID = (Long)woDO.getFirstValue("WorkOrder","REQUESTERID");
	    }

	    return userID;
	}
	//getting the OBO user ID of the given work order
	public Long getWorkOrderOBOID(Long workorderid) throws Exception
	{
		Long userID = null;
	    SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
	    sql.addSelectColumn(Column.getColumn("WorkOrder","OBOID"));
	    sql.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));
	    
	    Criteria woCrit = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"), workorderid, 0);
	    sql.setCriteria(woCrit);
	    
	    DataObject woDO = DataAccessUtil.getInstance().get(sql);
	    if(!woDO.isEmpty() && woDO.getFirstValue("WorkOrder","OBOID")!=null)
	    {
	      userID = (Long)woDO.getFirstValue("WorkOrder","OBOID");
	    }

	    return userID;
	}
    
    /**
     * Same as the two-argument form with fromAPI false, so the bundle comes from the request when
     * one is given.
     */
    public TreeMap getDefaultViews(HttpServletRequest request) throws Exception {
        return this.getDefaultViews(request, false);
    }
    
    /**
     * Builds the map of request list view ids to localized names for the current user. Keys are
     * ordered by CompareImpl, not by insertion order.
     */
    public TreeMap getDefaultViews(HttpServletRequest request, final boolean fromAPI) throws Exception {
      
        SDResourceBundle bnd = null;
        String viewName = null;
        final TreeMap viewList = new TreeMap<>(new CompareImpl());
        final String userType = HdServiceDeskUtil.getInstance().getUserType();
        final Long userID = HdServiceDeskUtil.getInstance().getUserId();
        // API calls and calls without a request take the user's stored locale instead of the
        // request's locale.
        if (request != null && !fromAPI) {
            bnd = new SDResourceBundle(request);
        }
        else {
            try {
                Locale locale = ResourcesUtil.getInstance().getLocale(userID);
                bnd = new SDResourceBundle(locale);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (userType != null && userType.equals("Technician")) {
            final DataObject queueTechDO = TechAutoAssignUtil.getInstance().getQueueTechMappingDO();
            final Criteria userCrit = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), userID, 0);
            final Iterator techQueueRows = queueTechDO.getRows("Queue_Technician", userCrit);
            // The all-queues view is offered only when the technician is mapped to at least one
            // queue.
            if (techQueueRows.hasNext()) {
                viewName = bnd.getString("sdp.requests.listview.allmyqueues");
                viewList.put("ALL_QUEUE", viewName);
            }
            viewName = bnd.getString("sdp.requests.viewrequest.myopenorunassigned");
            viewList.put("MyOpen_Or_Unassigned", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.unassignedrequests");
            viewList.put("Unassigned_System", viewName);
            HdServiceDeskUtil.getInstance();
            // On MSP this key is added here and may be added again in the IT360 block below. put
            // simply replaces the name, so the view appears once.
            if (HdServiceDeskUtil.isMSPLicense()) {
                viewName = bnd.getString("sdp.requests.viewrequest.unassignedoverduerequests");
                viewList.put("Unassigned_Overdue_System", viewName);
            }
            viewName = bnd.getString("sdp.requests.viewrequest.myopenrequests");
            viewList.put("Open_User", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.myrequestsonhold");
            viewList.put("Onhold_User", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.myoverduerequests");
            viewList.put("Overdue_User", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.allmypendingrequests");
            viewList.put("All_Pending_User", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.mypendingrequestsandtasks");
            viewList.put("All_Pending_Requests_Tasks_User", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.myrequestsduetoday");
            viewList.put("Due_Today_User", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.allmycompletedrequests");
            viewList.put("All_Completed_User", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.mypendingapproval");
            viewList.put("My_Pending_Approval", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.allmyrequests");
            viewList.put("All_User", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.openrequests");
            viewList.put("Open_System", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.requestsonhold");
            viewList.put("Onhold_System", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.overduerequests");
            viewList.put("Overdue_System", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.requestsduetoday");
            viewList.put("Overdue_System_Today", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.pendingapproval");
            viewList.put("Pending_Approval", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.allpendingrequests");
            viewList.put("All_Pending", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.allcompletedrequests");
            viewList.put("All_Completed", viewName);
            viewName = bnd.getString("group.ola.overdue.requests");
            viewList.put("Group_OLA_Overdue", viewName);
            viewName = bnd.getString("ola.overdue.requests");
            viewList.put("OLA_Overdue_System", viewName);
            viewName = bnd.getString("ola.due.today.requests");
            viewList.put("OLA_Overdue_System_Today", viewName);
            if (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled() && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyUnapprovedRequester") && ServiceDeskUtil.getInstance().showUnapprovedRequesterInfo()) {
                viewName = bnd.getString("sdp.requests.viewrequest.unapproved.requester");
                viewList.put("UNAPPROVED", viewName);
            }
            if(ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
            	viewName = bnd.getString("sdp.requests.viewrequest.requester.waitingformyupdate");
            	viewList.put("Waiting_Update", viewName);
            	viewName = bnd.getString("sdp.requests.viewrequest.requester.updatedbyme");
            	viewList.put("Updated_By_Me", viewName);
            }
            String fromProduct = ServiceDeskUtil.getInstance().getUIConfigurationPropertyValue("product.name");
            if (fromProduct != null && fromProduct.equalsIgnoreCase("IT360")) {
                viewName = bnd.getString("sdp.requests.viewrequest.unassignedoverduerequests");
                viewList.put("Unassigned_Overdue_System", viewName);
                viewName = bnd.getString("sdp.requests.viewrequest.assignedoverduerequests");
                viewList.put("Assigned_Overdue_System", viewName);
                viewName = bnd.getString("sdp.requests.viewrequest.assignedrequests");
                viewList.put("Assigned_System", viewName);
            }
            if (!HdServiceDeskUtil.getInstance().disableAllRequestsView()) {
                viewName = bnd.getString("sdp.requests.viewrequest.allrequests");
                viewList.put("All_Requests", viewName);
            }
            // For technicians, sharing and chat views are hidden only on SCP licenses without the
            // matching module.
            if (!ServiceDeskUtil.isSCPLicense() || ServiceDeskUtil.getInstance().isModuleEnabled("RequestSharing")) {
                viewName = bnd.getString("sdp.requests.viewrequest.share.pending");
                viewList.put("Share_Pending", viewName);
                viewName = bnd.getString("sdp.requests.viewrequest.share.all");
                viewList.put("Share_All_Requests", viewName);
            }
            if (!ServiceDeskUtil.isSCPLicense() || ServiceDeskUtil.getInstance().isModuleEnabled("Chat")) {
                viewName = bnd.getString("sdp.requests.viewrequest.missed.chat");
                viewList.put("missed_chat_requests", viewName);
                viewName = bnd.getString("sdp.requests.viewrequest.closed.chat");
                viewList.put("closed_chat_requests", viewName);
            }
            viewName = bnd.getString("requests.viewrequest.maintenancerequests");
            viewList.put("All_Maintenances", viewName);
            // Both lines log the same map, since nothing changes it between them.
            logger.log(Level.FINE, "viewList before getFiltersAsTree {0}", viewList);
            logger.log(Level.FINE, "return from getFiltersAsTree {0}", viewList);
        }
        if (userType != null && userType.equals("Requester")) {
            viewName = bnd.getString("sdp.requests.viewrequest.requester.myopenrequests");
            viewList.put("Open_Requester", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.requester.myrequestsonhold");
            viewList.put("Onhold_Requester", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.myoverduerequests");
            viewList.put("Overdue_Requester", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.mypendingrequests");
            viewList.put("All_Pending_Requester", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.mycompletedrequests");
            viewList.put("All_Completed_Requester", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.requester.myclosedrequests");
            viewList.put("Closed_Requester", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.requester.myallrequests");
            viewList.put("All_Requester", viewName);
            viewName = bnd.getString("sdp.requests.viewrequest.mypendingawaitingforapproval");
            viewList.put("My_Pending_Request_Awaiting_approval", viewName);
            if(ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
            	viewName = bnd.getString("sdp.requests.viewrequest.requester.waitingformyupdate");
            	viewList.put("Waiting_Update", viewName);
            	viewName = bnd.getString("sdp.requests.viewrequest.requester.updatedbyme");
            	viewList.put("Updated_By_Me", viewName);
            }
            // Department, site or all-request views depend on the MANAGERROLE of the requester in
            // the current helpdesk. No UserManager row, or a role other than 1, 2 or 4, adds none
            // of them.
            Criteria crDept = new Criteria(Column.getColumn("UserManager", "USERID"), userID, 0);
            crDept = crDept.and(Column.getColumn("UserManager", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0);
            final DataObject deptDO = DataAccessUtil.getInstance().get("UserManager", crDept);
            if (!deptDO.isEmpty()) {
                final Integer managerRole = (Integer)deptDO.getFirstValue("UserManager", "MANAGERROLE");
                if (managerRole == 1) {
                    viewName = bnd.getString("sdp.requests.viewrequest.requester.deptopenrequests");
                    viewList.put("Open_Department", viewName);
                    viewName = bnd.getString("sdp.requests.viewrequest.requester.deptrequestsonhold");
                    viewList.put("Onhold_Department", viewName);
                    viewName = bnd.getString("sdp.requests.viewrequest.requester.deptclosedrequests");
                    viewList.put("Closed_Department", viewName);
                    viewName = bnd.getString("sdp.requests.viewrequest.deptpendingrequests");
                    viewList.put("Pending_Department", viewName);
                    viewName = bnd.getString("sdp.requests.viewrequest.deptcompletedrequests");
                    viewList.put("Completed_Department", viewName);
                    viewName = bnd.getString("sdp.requests.viewrequest.requester.deptoverduerequests");
                    viewList.put("Overdue_Department", viewName);
                    viewName = bnd.getString("sdp.requests.viewrequest.requester.deptallrequests");
                    viewList.put("All_Department", viewName);
                }
                else if (managerRole == 2) {
                    viewName = bnd.getString("sdp.requests.viewrequest.requester.siteopenrequests");
                    viewList.put("Open_Site", viewName);
                    viewName = bnd.getString("sdp.requests.viewrequest.requester.siterequestsonhold");
                    viewList.put("Onhold_Site", viewName);
                    viewName = bnd.getString("sdp.requests.viewrequest.requester.siteclosedrequests");
                    viewList.put("Closed_Site", viewName);
                    viewName = bnd.getString("sdp.requests.viewrequest.sitependingrequests");
                    viewList.put("Pending_Site", viewName);
                    viewName = bnd.getString("sdp.requests.viewrequest.sitecompletedrequests");
                    viewList.put("Completed_Site", viewName);
                    viewName = bnd.getString("sdp.requests.viewrequest.requester.siteoverduerequests");
                    viewList.put("Overdue_Site", viewName);
                    viewName = bnd.getString("sdp.requests.viewrequest.requester.siteallrequests");
                    viewList.put("All_Site", viewName);
                }
                else if (managerRole == 4) {
                    viewName = bnd.getString("sdp.requests.viewrequest.requester.allopenrequests");
                    viewList.put("Open_All", viewName);
                    viewName = bnd.getString("sdp.requests.viewrequest.requester.allonholdrequests");
                    viewList.put("Onhold_All", viewName);
                    viewName = bnd.getString("sdp.requests.viewrequest.requester.allclosedrequests");
                    viewList.put("Closed_All", viewName);
                    viewName = bnd.getString("sdp.requests.viewrequest.allpendingrequests");
                    viewList.put("Pending_All", viewName);
                    viewName = bnd.getString("sdp.requests.viewrequest.allcompletedrequests");
                    viewList.put("Completed_All", viewName);
                    viewName = bnd.getString("sdp.requests.viewrequest.requester.alloverduerequests");
                    viewList.put("Overdue_All", viewName);
                    if (!HdServiceDeskUtil.getInstance().disableAllRequestsView()) {
                        viewName = bnd.getString("sdp.requests.viewrequest.requester.allrequests");
                        viewList.put("Requests_All", viewName);
                    }
                }
            }
            // For requesters the sharing views also need shareRequestToRequester, and the licence
            // check covers both MSP and SCP, unlike the technician branch.
            if (!ServiceDeskUtil.isMSPOrSCP() || (ServiceDeskUtil.getInstance().isModuleEnabled("RequestSharing") && this.shareRequestToRequester())) {
                viewName = bnd.getString("sdp.requests.viewrequest.share.pending");
                viewList.put("Share_Pending", viewName);
                viewName = bnd.getString("sdp.requests.viewrequest.share.all");
                viewList.put("Share_All_Requests", viewName);
            }
            if (!ServiceDeskUtil.isMSPOrSCP() || ServiceDeskUtil.getInstance().isModuleEnabled("Chat")) {
                viewName = bnd.getString("sdp.requests.viewrequest.missed.chat");
                viewList.put("missed_chat_requests", viewName);
                viewName = bnd.getString("sdp.requests.viewrequest.closed.chat");
                viewList.put("closed_chat_requests", viewName);
            }
        }
        // Added for every user type, including types that get none of the views above.
        viewName = bnd.getString("sdp.requests.viewrequest.mypendingclarification");
        viewList.put("My_Pending_Clarification", viewName);
        // The ITIL check only writes a log line and adds no views.
        if (HdServiceDeskUtil.getInstance().isITILEnabled()) {
            logger.log(Level.FINE, "Checking ITIL ");
        }
        return viewList;
    }

}
