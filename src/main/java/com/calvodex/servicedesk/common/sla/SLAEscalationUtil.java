/*
 * Runs the periodic SLA escalation pass over an escalation pipeline table, with performEscalation
 * as the entry point and a module name that escPipelineTableNames maps to its table. For Change,
 * it first deletes pipeline rows of closed changes and marks overdue changes. Then, if outgoing
 * mail is configured, it fetches unsent rows whose escalation time has passed. Each due row is
 * either marked sent directly when the global escalation switch is off, or goes through
 * sendAllEscalationNotifications, which resolves recipients from the escalation's roles and
 * notifies them by template. Handled rows get ALREADYSENT set, and the same DataObject, now also
 * carrying history rows, is written back in one update.
 */
package com.calvodex.servicedesk.common.sla;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.admin.ChangeSLAUtil;
import com.calvodex.servicedesk.change.api.ChangeOldUIUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SLAEscalationUtil {

    private static SLAEscalationUtil slaEscalationUtil = null;

    private static ChangeAdminUtil changeAdminUtil = null;

    /**
     * Public and static, but only assigned in the private constructor, so it stays null until
     * getInstance has run once; sendAllEscalationNotifications reads it.
     */
    public static CMQueryUtil cmQUtil = null;
	
    /**
     * Maps a module name to its pipeline table; lookups use the exact keys Change and Request, and
     * any other name yields null.
     */
    public static ReadOnlyMap<String, String> escPipelineTableNames = null;
	
	static {
		HashMap hm = new HashMap();
		hm.put("Change", "ChangeSLAEscPipeline");
		hm.put("Request", "RequestSLAEscalations");
		escPipelineTableNames = new ReadOnlyMap(hm);
	}

    private Logger logger = Logger.getLogger(SLAEscalationUtil.class.getName());

    private SLAEscalationUtil() throws Exception
    {
        changeAdminUtil = ChangeAdminUtil.getInstance();
        cmQUtil = CMQueryUtil.getInstance();
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards; that first call
     * also runs the constructor, which sets the static changeAdminUtil and cmQUtil.
     */
    public static SLAEscalationUtil getInstance() throws Exception
    {
        if(slaEscalationUtil == null)
        {
            slaEscalationUtil = new SLAEscalationUtil();
        }
        return slaEscalationUtil;
    }

	/**
	 * Fetches the pipeline rows of the module that are not sent yet and whose escalation time has passed.
	 *
	 * @return : DataObject with items whose escalation has not completed yet. 
	 * @throws Exception
	 */
	private DataObject getEscalationsInPipelineToBeEscalated(String module, Long currentTime) throws Exception {
		logger.log(Level.INFO, "SLAEscalationUtil.getEscalationsInPipelineToBeEscalated() :: module : {0}, currentTime : {1}", 
		                        new Object[]{module, currentTime});
		String escPipelineTable = escPipelineTableNames.get(module);
		try
		{
			SelectQuery sq = new SelectQueryImpl(Table.getTable(escPipelineTable));
			sq.addSelectColumn(Column.getColumn(escPipelineTable, "*"));
			Criteria crit = null;
			Criteria critNotAlreadySent = new Criteria(Column.getColumn(escPipelineTable, "ALREADYSENT"), false,
					QueryConstants.EQUAL);
			// Strictly less than: with currentTime 1000, a row due at 999 is picked up, while one
			// due at exactly 1000 waits for the next pass.
			Criteria critEscTime = new Criteria(Column.getColumn(escPipelineTable, "ESCALATIONTIME"), currentTime,
					QueryConstants.LESS_THAN);
			crit = critNotAlreadySent.and(critEscTime);
			sq.setCriteria(crit);
			logger.log(Level.FINE, "SLAEscalationUtil.getEscalationsInPipelineToBeEscalated() :: Query for getting pipeline rows : {0}", RelationalAPI.getInstance().getSelectSQL(sq));
			DataObject dataObject = DataAccessUtil.getInstance().get(sq);
			return dataObject;
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception while getting {0} escalations in pipeline :",module);
			e.printStackTrace();
			// Rethrown after logging, so the catch in performEscalation ends the whole pass.
			throw e;
		}
	}

	/**
	 * Never throws, since any exception is logged and ends the pass early. The start time taken
	 * here is the single cut-off used for both the overdue check and the due-row query, so both
	 * see the same moment.
	 */
	public void performEscalation(String module) {
        Long currentTime = System.currentTimeMillis();

        logger.log(Level.INFO, "*********************************** Change SLA Escalation Started *****************************");
        logger.log(Level.INFO, "SLAEscalationUtil.performEscalation() start Time : {0}",new Date(currentTime));
        logger.log(Level.INFO, "SLAEscalationUtil.performEscalation() :: module : {0}", module);
		DataObject escPipelineObj = null;
		String escPipelineTable = escPipelineTableNames.get(module);

        try{
        	// Cleanup and overdue marking run before the mail check, so they still happen when no
        	// outgoing mail server is configured; clearing closed changes first keeps their rows
        	// out of the due-row query below.
        	if(module.equalsIgnoreCase("Change")){
        		clearClosedChangesFromPipeline();
        		checkAndMarkOverdueForAllChanges(currentTime);
        	}

            if (HdServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
                List<Long> escIdsNotified = null;
                
                // For any module other than Change, escIdsNotified stays null and the pass ends
                // without touching the pipeline.
                if (module.equalsIgnoreCase("Change")) {
                	boolean escalationGloballyEnabled = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("ENABLED", "CHANGE_SLA_ALL_ESC"));
					logger.log(Level.INFO, "SLAEscalationUtil.performEscalation() :: escalationGloballyEnabled : {0}", escalationGloballyEnabled);
                	
                	escPipelineObj = getEscalationsInPipelineToBeEscalated(module, currentTime);
					logger.log(Level.INFO, "SLAEscalationUtil.performEscalation() :: escPipelineObj: {0}", escPipelineObj);
					
					// With escalation globally off, every due row is still collected so it gets
					// marked as sent below, which means these rows are not fetched again on later
					// passes.
					if ( ! escalationGloballyEnabled )
					{
						escIdsNotified = new ArrayList<>();
						Iterator<Row> escRowItr = escPipelineObj.getRows(escPipelineTable);
						while(escRowItr.hasNext())
						{
							escIdsNotified.add((Long)escRowItr.next().get("ID"));
						}
					}
					else 
					{
						// Returns the ID column values of rows counted as handled, not their
						// ESCALATIONID values.
						escIdsNotified =  sendAllEscalationNotifications(escPipelineObj);
					}
                }
				
				logger.log(Level.INFO, "Updating DB for {0}. SLA Escalation mails sent successfully for escalation ids: {1}",
						new Object[] { module, escIdsNotified });
				
				// Nothing is written when no row was handled, so history rows added to
				// escPipelineObj during notification are only persisted when at least one pipeline
				// row is marked.
				if(escIdsNotified != null && escIdsNotified.size()>0){
					for (Long id : escIdsNotified) {
						// Looks the row up again by ID inside the fetched DataObject; the IDs came
						// from that same object, so a matching row is there.
						Row rowSLA = escPipelineObj.getRow(escPipelineTable,new Criteria(Column.getColumn(escPipelineTable, "ID"), id, QueryConstants.EQUAL));
						rowSLA.set("ALREADYSENT", true);
						escPipelineObj.updateRow(rowSLA);
					}

					logger.log(Level.FINE, "{0}", escPipelineObj);
					// One update writes the ALREADYSENT flags together with any history rows added
					// by sendEscalationNotification.
					escPipelineObj = ResourcesUtil.getInstance().update(escPipelineObj);
				}
			} else {
				logger.log(Level.INFO, "SLAEscalationUtil.performEscalation() : Out going mail server is not configured. So, not attempting to send escalation mails.");
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while performing {0} SLA escalation : ",new Object[]{module});
			e.printStackTrace();
		}
		logger.log(Level.INFO, "SLAEscalationUtil.performEscalation() end time : {0} , duration of SLAEscalationUtil.performEscalation() : {1} millisec.", 
		                        new Object[]{new Date(System.currentTimeMillis()),(System.currentTimeMillis()-currentTime)} );
        logger.log(Level.INFO, "*********************************** Change SLA Escalation End *****************************");
    }
    
    /**
     * Method to delete changes which are closed from pipeline. 
     * Avoid sending of mail for closed changes which are still present in pipeline after change is closed.
     * 
     * @throws Exception
     */
    private void clearClosedChangesFromPipeline() throws Exception
    {
    	logger.log(Level.FINER, "clearClosedChangesFromPipeline() method start");
        try
        {
        	// Closed means the Completed or Canceled status of the Close stage; the same pair is
        	// resolved again in checkAndMarkOverdueForAllChanges.
        	Long closeCompleted = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
            Long closeCancelled = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Canceled");
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ChangeSLAEscPipeline"));
            sq.addSelectColumn(Column.getColumn("ChangeSLAEscPipeline", "ID"));
            sq.addSelectColumn(Column.getColumn("ChangeSLAEscPipeline", "ITEMID"));
            // Inner join keeps only pipeline rows whose ITEMID matches a CHANGEID in
            // ChangeDetails.
            sq.addJoin(new Join("ChangeSLAEscPipeline","ChangeDetails",
										new Criteria(new Column("ChangeSLAEscPipeline", "ITEMID"),
												new Column("ChangeDetails", "CHANGEID"),QueryConstants.EQUAL),
										Join.INNER_JOIN));
    		Criteria closed = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), closeCompleted,
    				QueryConstants.EQUAL);
    		closed = closed.or(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), closeCancelled, QueryConstants.EQUAL));
    		sq.setCriteria(closed);
            logger.log(Level.FINE, "clearClosedChangesFromPipeline() :: Query for getting closed changes pipeline rows : {0}", RelationalAPI.getInstance().getSelectSQL(sq));
            DataObject dataObject = DataAccessUtil.getInstance().get(sq);
            // Deletion is marked on the rows of this fetched DataObject, which holds only pipeline
            // rows of closed changes, and takes effect in the update that follows.
            dataObject.deleteRows("ChangeSLAEscPipeline", new Criteria(new Column("ChangeSLAEscPipeline","ITEMID"), -100, QueryConstants.NOT_EQUAL));
            logger.log(Level.FINER, "clearClosedChangesFromPipeline() :: dataObject (with delete rows operation) : {0}", dataObject);
            ResourcesUtil.getInstance().update(dataObject);
        }
        catch(Exception e)
        {
        	logger.log(Level.SEVERE, "Exception while clearing closed changes in escalation pipeline : ");
            e.printStackTrace();
            // Rethrown, so performEscalation stops before overdue marking and sending.
            throw e;
        }
        logger.log(Level.INFO, "ChangeManagementUtil.clearClosedChangesFromPipeline() :: method end");
    }
    
    /**
     * Marks changes that have newly passed their scheduled end, using escStartTime as the cut-off
     * so it matches the due-row query of the same pass. Only changes that have an SLA, are not yet
     * overdue, have SCHEDULEDENDTIME before the cut-off and are not closed are loaded.
     * ChangeSLAUtil.checkForOverdue works on that DataObject, and the update below writes the
     * result back.
     */
    private void checkAndMarkOverdueForAllChanges(Long escStartTime)	throws Exception {

	    Long methodStartTime = System.currentTimeMillis(); 		// store and print the time required for the method.
	    logger.log(Level.FINER, "ChangeManagementUtil.checkAndMarkOverdueForAllChanges() start : {0}", new Date(methodStartTime));
	    
	    Criteria critSLADef = new Criteria(Column.getColumn("ChangeDetails", "SLAID"), null, QueryConstants.NOT_EQUAL);
	    Criteria critNotOverdue = new Criteria(Column.getColumn("ChangeDetails", "ISOVERDUE"), false, QueryConstants.EQUAL);

	    Criteria critSchEnd = new Criteria(Column.getColumn("ChangeDetails", "SCHEDULEDENDTIME"), escStartTime, QueryConstants.LESS_THAN);
	    
	    //No need to process closed change because they won't become overdue after closure.
	    Long closeCompleted = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
	    Long closeCancelled = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Canceled");
	   	Criteria critClosed = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), closeCompleted, QueryConstants.EQUAL);
	   	critClosed = critClosed.or(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), closeCancelled, QueryConstants.EQUAL));
	    
	    // Example: a change with SLAID set, ISOVERDUE false and scheduled end 500 is included for
	    // cut-off 1000, unless its status is Close-Completed or Close-Canceled.
	    Criteria finalCriteria = critSLADef.and(critNotOverdue).and(critSchEnd).and(critClosed.negate());
	    
	    DataObject changeDetails = CMQueryUtil.getInstance().getAllChangeDO(finalCriteria);
	    
		ChangeSLAUtil.getInstance().checkForOverdue(changeDetails, null, escStartTime, false);
		
	    // Persists whatever checkForOverdue changed in the loaded rows.
	    ResourcesUtil.getInstance().update(changeDetails);
	    logger.log(Level.FINER, "ChangeManagementUtil.checkAndMarkOverdueForAllChanges() end : {0}\nDuration for ChangeManagementUtil.checkAndMarkOverdueForAllChanges() : {1}"
	            , new Object[]{new Date(System.currentTimeMillis()),(System.currentTimeMillis()-methodStartTime)});
	}

	/**
	 * Sends notifications for every due row, grouped by change, and returns the pipeline IDs of
	 * rows counted as handled for the caller to mark. A failure on one escalation is logged and
	 * skipped, leaving that row unmarked so a later pass picks it up again.
	 */
	private List<Long> sendAllEscalationNotifications(DataObject escPipelineObj) throws Exception
	{
    	logger.log(Level.INFO, "ChangeManagementUtil.sendAllEscalationNotifications()");
	    
		String escPipelineTable = "ChangeSLAEscPipeline";
	    Iterator itChange = escPipelineObj.getRows(escPipelineTable);

		List<Long> escIdsNotifiedSuccessfully = new ArrayList<>(); 
		Set<Long> processedChangeIds = new HashSet<>();
		
	    while(itChange.hasNext())
	    {
	    	Row rowChange = (Row) itChange.next();
	    	Long changeId = (Long) rowChange.get("ITEMID");
	    	// The outer loop visits each row, but the set lets only the first row of each change
	    	// through, and the inner loop then handles all of that change's rows. For example,
	    	// rows (change 5, esc 1) and (change 5, esc 2) are both sent on the first visit, and
	    	// the second visit is skipped.
	    	if(!processedChangeIds.add(changeId))
	    	{
	    		continue;
	    	}
	    	logger.log(Level.INFO, "ChangeManagementUtil.sendAllEscalationNotifications() :: Sending escalation notifications for change id {0}", changeId);
	    	
			// Setting change id in threadlocal to fetch change details
			ChangeManagementUtil.getInstance().resetThreadLocal();
			// Reset first so no state from the previous change in this loop carries over.
			ChangeManagementUtil.getInstance().setChangeDetailsInThreadLocal(null, changeId);
			
			// Fetched once per change and shared by all of its escalation rows.
			DataObject changeDetailsObj = cmQUtil.getChangeDetailsTableDO(changeId);
			Criteria critChangeId = new Criteria(Column.getColumn(escPipelineTable, "ITEMID"), changeId, QueryConstants.EQUAL);
			
			Iterator itEscRow = escPipelineObj.getRows(escPipelineTable, critChangeId);
			while(itEscRow.hasNext())
			{
				// do for every esc id of the change.
				Row rowEsc = (Row)itEscRow.next();
				Long escId = (Long) rowEsc.get("ESCALATIONID");
				Long id = (Long) rowEsc.get("ID");
				Long escalationTime = (Long) rowEsc.get("ESCALATIONTIME");
				
				try
				{
					boolean notified = false;
					notified = sendEscalationNotification(changeId,escId,escalationTime,changeDetailsObj,escPipelineObj);
					
					if(notified)
					{	
						escIdsNotifiedSuccessfully.add(id);
					}
				}
				catch(Exception e)
				{
					logger.log(Level.SEVERE, "ChangeManagementUtil.sendAllEscalationNotifications() :: Exception while escalating Change-{0} to escalation-{1}",
							new Object[]{changeId,escId});
					e.printStackTrace();
				}
			}
				
	    }
		return escIdsNotifiedSuccessfully;
	}
	
	
	/**
	 * Returns true when the row should be marked sent: either no recipient with an e-mail address
	 * was found, or at least one user got a notification id back. Returns false when every
	 * notification failed or any exception occurred, so the row stays unsent and is retried next
	 * pass. History rows are only added to escPipelineObj here; the caller's update persists them.
	 */
	private boolean sendEscalationNotification(Long changeId,Long escId,Long escalationTime,DataObject changeDetailsObj,
												DataObject escPipelineObj) throws Exception
	{
        logger.log(Level.FINE, "ChangeManagemeentUtil.sendEscalationNotification() :: changeId : {0}, escalation id {1}",new Object[]{changeId,escId});
		boolean notified = false;
		String notifType = "Change_SLA";
		List<Long> toIds = new ArrayList<>();
		try
		{
			// get roles for escalation			
			ArrayList<Long> roles = ChangeSLAUtil.getInstance().getRolesForEsclation(escId);
			// get userids for escalation			
			toIds = getUsersForEscalation(changeId,roles,changeDetailsObj);
        	logger.log(Level.FINE, "ChangeManagemeentUtil.sendEscalationNotification() :: Users for sending escalation notifications " +
        	                       "for change id : {0}, escalation id : {1}, recipient user ids : {2}",
        	                        new Object[]{changeId,escId,toIds});
        	if(toIds.isEmpty())
			{
	        	logger.log(Level.FINE, "ChangeManagemeentUtil.sendEscalationNotification() :: No users found for sending escalation notifications " +
	        			               "for change id : {0} and escalation id : {1}",new Object[]{changeId,escId});
				// No recipients counts as handled, so such a row is not retried on every pass.
				return true;
			}
        	
			//Adding history to change.
        	Row historyRow = ProblemAndChangeUtil.getInstance().createHistoryRow(changeId,1L,"UPDATE", "Change");
			// Added before sending so its HISTORYID can be referenced by the per-user diff rows;
			// it is removed again below if nobody was notified.
			escPipelineObj.addRow(historyRow);
			
			//Notify
			HashMap<String, String> additionalParam = new HashMap<String, String>();
			String escLevel = ChangeSLAUtil.getInstance().getEscalationLevel(escId).toString();
			String escTime = ServiceDeskUtil.getInstance().getTimeAsString(null, escalationTime, null);
			additionalParam.put("$SLAEscLevel", escLevel);
			additionalParam.put("$SLAEscTime", escTime);
			// Holds a notification id per recipient; a null id means that user was not notified.
			HashMap<Long, Long> userToNotificationIds = ChangeODAPIUtil.getInstance().notifyUsingTemplate(toIds,changeId,notifType,
																							changeDetailsObj,additionalParam,true);
			//updating notification in history.
			for(Long userId : userToNotificationIds.keySet())
			{
				Long notId = userToNotificationIds.get(userId);
				if(notId != null)
				{
					notified = true;
					// One diff row per notified user, named SLA_ESC_NOTIF_ plus the level (for
					// example SLA_ESC_NOTIF_2 for level 2), with the user's first name as the new
					// value.
					Row historyDiffRow = ProblemAndChangeUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), "SLA_ESC_NOTIF_"
																							+escLevel, null, 
																	String.valueOf(UserAdminUtil.getInstance().getUserDetails(userId).get("FIRST_NAME")),
                    																"Change");
					escPipelineObj.addRow(historyDiffRow);
				}
			}
			if(!notified)
			{
				// mail is not notified to even one user, so no need to add history row.
				escPipelineObj.deleteRow(historyRow);
			}
        	logger.log(Level.FINE, "ChangeManagemeentUtil.sendEscalationNotification() :: Escalation notifications sent for change id {0} and escalation id {1}"
        			,new Object[]{changeId,escId});
			return notified;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while sending mail notification for Change SLA escalation for Escalation Id {0} to User Id {1}", 
			                          new Object[]{escId, toIds});
			// Swallowed so one failed escalation does not stop the others; the row stays unsent.
			return false;
		}
	}

    /**
     * Resolves recipients for an escalation, keeping only users with a non-blank e-mail address.
     * If none remain, it falls back to the change manager and then the owner, each added only when
     * set and with a non-blank address; the requester is never a fallback. For example, roles
     * giving users 7 and 8, neither with an address, on a change whose manager 3 has one and owner
     * 4 has none, yield [3].
     */
    private List<Long> getUsersForEscalation(Long changeId, ArrayList<Long> roles, DataObject changeDetailsObj) throws Exception
    {
    	logger.log(Level.FINE, "ChangeManagementUtil.getUsersWithEmailAddressForEscalation() :: changeId : {0}, roles : {1}, changeDetailsObj : {2}"
    			,new Object[]{changeId,roles, changeDetailsObj});

    	List<Long> userIds = getUsersForRoles(changeId, roles, changeDetailsObj);
		HashSet<Long> toRemoveUserIds = new HashSet<>(); 

		// drop users without an e-mail address
		for(int i=0 ; i<userIds.size() ;i++)
		{
			String to = NotificationFactory.getInstance().getNotifyToAddress(userIds.get(i),"E-Mail");
			if( to == null || to.trim().equals("")){
				toRemoveUserIds.add(userIds.get(i)); 
			}
		}
		// removeAll drops every occurrence, so a user listed twice without an address is removed
		// completely.
		userIds.removeAll(toRemoveUserIds);
    	
    	if(userIds.size() == 0)
    	{
        	// Expects changeDetailsObj to hold this change's ChangeDetails row; otherwise cUsers
        	// is null.
        	HashMap<String,Long> cUsers = getCUsers(changeDetailsObj).get(changeId);
        	Long crUserId = cUsers.get("ChangeRequester");
        	Long cmUserId = cUsers.get("ChangeManager");
        	Long coUserId = cUsers.get("ChangeOwner") ;
    		
        	if(cmUserId != null
        			&& NotificationFactory.getInstance().getNotifyToAddress(cmUserId,"E-Mail") != null
        				&& !NotificationFactory.getInstance().getNotifyToAddress(cmUserId,"E-Mail").trim().equals(""))
        	{
    			userIds.add(cmUserId);
        	}
        	if(coUserId != null
        			&& NotificationFactory.getInstance().getNotifyToAddress(coUserId,"E-Mail") != null
        				&& !NotificationFactory.getInstance().getNotifyToAddress(coUserId,"E-Mail").trim().equals(""))
        	{
    			userIds.add(coUserId);
        	}
    	}
        
        logger.log(Level.FINE, "ChangeManagementUtil.getUsersForRoles() returning {0}",userIds);

		return userIds;
    }

    /**
     * Builds the recipient list without checking addresses. It adds users mapped to the given
     * roles on the change, all queue technicians of any mapped group, and the requester, manager
     * and owner when their fixed roles are in roles and their user is set. CAB approvers come
     * last, and only when the CAB role is included. Only the CAB step skips users already listed.
     */
    private List<Long> getUsersForRoles(Long changeId, ArrayList<Long> roles, DataObject changeDetailsObj) throws Exception
    {
    	logger.log(Level.FINE, "ChangeManagementUtil.getUsersForRoles() :: changeId : {0}, roles : {1}, changeDetailsObj : {2}"
    			,new Object[]{changeId,roles, changeDetailsObj});

    	List<Long> userIds = new ArrayList<>();
    	DataObject userRoleDO = CMQueryUtil.getInstance().getChangeRoleUserMappingDO(changeId);
    	// IN over the escalation's role ids, so only mapping rows for those roles are read.
    	Criteria critRoles = new Criteria(Column.getColumn("ChangeRoleUserMapping", "ROLEID"), roles.toArray(), QueryConstants.IN);
    	Iterator itUsers = userRoleDO.getRows("ChangeRoleUserMapping", critRoles);
    	while(itUsers.hasNext())
    	{
    		Row rowUser = (Row) itUsers.next();
    		Long userId = (Long) rowUser.get("USERID");
    		if(userId == null && rowUser.get("GROUPID") != null)
    		{
    			// role mapped to a group: add all technicians of the group
    			Long groupId = rowUser.getLong("GROUPID");
    			Set set = HdServiceDeskUtil.getInstance().getQueueTechnicians(groupId.toString()).keySet();
    			userIds.addAll(set);
    			continue;
    		}
    		userIds.add(userId);
    	}

    	// Role ids of the three fixed change roles are resolved by name and matched against roles.
    	Long crId = ChangeAdminUtil.getInstance().getRoleID("ChangeRequester");
    	Long cmId = ChangeAdminUtil.getInstance().getRoleID("ChangeManager");
    	Long coId = ChangeAdminUtil.getInstance().getRoleID("ChangeOwner");
    	HashMap<String,Long> cUsers = getCUsers(changeDetailsObj).get(changeId);
    	// Each of requester, manager and owner whose role is in roles and whose user is set gets
    	// added.
    	if(roles.contains(crId) && cUsers.get("ChangeRequester") != null)
    	{
    		userIds.add(cUsers.get("ChangeRequester"));
    	}
    	if(roles.contains(cmId) && cUsers.get("ChangeManager") != null)
    	{
    		userIds.add(cUsers.get("ChangeManager"));
    	}
    	if(roles.contains(coId) && cUsers.get("ChangeOwner") != null)
    	{
    		userIds.add(cUsers.get("ChangeOwner"));
    	}

    	Long cabId = ChangeAdminUtil.getInstance().getRoleID("CAB");
    	if(roles.contains(cabId))
    	{
    		// The approval query is narrowed to this change through its EntityID, so only its
    		// approvers are read.
    		SelectQuery sqCAB = ChangeOldUIUtil.getInstance().getChangeToApprovalSql(true);
    		sqCAB.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
    		sqCAB.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
    		Criteria crCAB = new Criteria(Column.getColumn("Change_ApprovalLevel", "EntityID"), changeId, QueryConstants.EQUAL);
    		sqCAB.setCriteria(sqCAB.getCriteria().and(crCAB));
    		logger.log(Level.FINER, "getcusers() sql::{0}", RelationalAPI.getInstance().getSelectSQL(sqCAB));
    		DataObject dObjCAB = DataAccessUtil.getInstance().get(sqCAB);
    		Iterator<Row> cabRows = dObjCAB.getRows("ApprovalDetails");
    		while(cabRows.hasNext())
    		{
    			Row cabRow = cabRows.next();
    			Long cabUserId = (Long) cabRow.get("APPROVERID");
    			// Approvers already present, from roles or an earlier approval row, are not added
    			// twice.
    			if(cabUserId != null && !userIds.contains(cabUserId))
    			{
    				userIds.add(cabUserId);
    			}
    		}
    	}

    	logger.log(Level.FINE, "ChangeManagementUtil.getUsersForRoles() returning {0}",userIds);
    	return userIds;
    }

    /**
     * Indexes every ChangeDetails row in the DataObject by CHANGEID, mapping the keys
     * ChangeRequester, ChangeManager and ChangeOwner to INITIATORID, CHANGEMANAGERID and
     * TECHNICIANID. Any of these values may be null, and callers check for that before use.
     */
    private HashMap<Long, HashMap<String, Long>> getCUsers(DataObject changeDetailsObj) throws Exception
    {
    	logger.log(Level.FINE, "ChangeManagementUtil.getCUsers() called");
    	HashMap<Long, HashMap<String, Long>> cUsersMap = new HashMap<>();
    	Iterator it = changeDetailsObj.getRows("ChangeDetails");
    	while(it.hasNext())
    	{
    		Row row = (Row) it.next();
    		HashMap<String, Long> cUsers = new HashMap<>();
    		cUsers.put("ChangeRequester", (Long) row.get("INITIATORID"));
    		cUsers.put("ChangeManager", (Long) row.get("CHANGEMANAGERID"));
    		cUsers.put("ChangeOwner", (Long) row.get("TECHNICIANID"));
    		Long changeId = (Long) row.get("CHANGEID");
    		cUsersMap.put(changeId, cUsers);
    	}
    	logger.log(Level.FINE, "ChangeManagementUtil.getCUsers() returning {0}", cUsersMap);
    	return cUsersMap;
    }
	
}
