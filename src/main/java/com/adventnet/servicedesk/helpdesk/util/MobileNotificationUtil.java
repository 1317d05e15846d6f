/*
 * Serves the mobile-app notification settings: a cached list of notification types for the
 * settings page, saving of that page's checkbox form, a script that restores those checkboxes, and
 * a per-type check run before sending a message. Settings live in two tables joined on
 * NOTIF_ATTR_ID: NotificationAttributes names each type, and MobileNotificationConfig holds its
 * ISENABLED and NOTIFYALWAYS flags. The form, the script and the send check all key on
 * NOTIFY_TYPE, with checkbox ids MobNotif_<type> and MobNotif_<type>_force. The shared instance
 * comes from getInstance, and the cached list is rebuilt when the unapproved-requester visibility
 * changes.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MobileNotificationUtil {

	/**
	 * Cache for getMobileNotificationsList, guarded by that method's lock; null means the next
	 * call queries the table again.
	 */
	private ArrayList<MobileNotificationItem> notificationAttributesList = null;
	private static Logger logger = Logger.getLogger(MobileNotificationUtil.class.getName());
	private static MobileNotificationUtil notifyUtil;
	/**
	 * True when the last build of the cached list added the unapproved_requester row; it is
	 * compared with the current visibility setting to decide whether the cache is stale.
	 */
	private boolean hasUnapporveRequesterVarInList = false ;

	/**
	 * Holder idiom: the static block runs once, on the first getInstance call, and JVM class
	 * initialization makes that thread-safe. A class registered under MOBILE_NOTIFICATION_UTIL is
	 * preferred, so an overriding class can replace hooks such as addSCPCriteria; otherwise a
	 * plain instance is made.
	 */
	private static class ObjectHolder{
		public static MobileNotificationUtil instance;
		static {
			try {
				ServiceDeskUtil.getInstance(); 
				instance = (MobileNotificationUtil)ServiceDeskUtil.getUtilClassInstance("MOBILE_NOTIFICATION_UTIL", null);
				if(instance == null){
					instance = new MobileNotificationUtil();
				}
			} catch (Exception e) {
				// The exception is caught, so class initialization still completes with instance
				// null, and getInstance then returns null on every later call because the block
				// never runs again.
				logger.log(Level.SEVERE, "Unable to instantiate class for MobileNotificationUtil:", e);
			}
		}
	}
	
	public static MobileNotificationUtil getInstance() throws Exception
	{
		return ObjectHolder.instance;
	}

	/**
	 * Synchronized so that checking, dropping and rebuilding the shared cache happen as one step
	 * per caller. It returns the cached list object itself, not a copy.
	 */
	public synchronized ArrayList<MobileNotificationItem> getMobileNotificationsList() {
		// Defaults to true and stays true if reading the setting throws, so the
		// unapproved-requester row is shown unless the setting says otherwise.
		boolean showUnapprovedRequesterInfo = true;
		if(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled()){
			try {
				showUnapprovedRequesterInfo = ServiceDeskUtil.getInstance().showUnapprovedRequesterInfo();
			} catch (Exception e) {
				logger.log(Level.INFO,"Exception while getting accessiblity for unapproved requester info {0}",e);
			}
			// Drops the cache when it no longer matches the setting: either it holds the
			// unapproved_requester row but that row must now be hidden, or it lacks the row while
			// the row may now be shown.
			if(hasUnapporveRequesterVarInList){
				if(!showUnapprovedRequesterInfo){
					notificationAttributesList = null;
				}
			} else {
				if(showUnapprovedRequesterInfo){
					notificationAttributesList = null;
				}
			}
		}
		// Cache hit: the same list object is returned until one of the checks above or a failed
		// build drops it.
		if(notificationAttributesList != null)
			return notificationAttributesList;		
		// Assigned before querying. A failure below returns this partial, possibly empty, list
		// but drops it from the cache, so the next call queries again.
		notificationAttributesList = new ArrayList<MobileNotificationItem>();
		SelectQuery query = null;
		try {
			// Reads every column of NotificationAttributes, sorted on NOTIF_ATTR_ID, so the list
			// order follows the ids.
			query = new SelectQueryImpl(Table.getTable("NotificationAttributes"));
			query.addSelectColumn(Column.getColumn("NotificationAttributes", "*"));
			query.addSortColumn(new SortColumn(Column.getColumn("NotificationAttributes", "NOTIF_ATTR_ID"), true));
			//Criteria for fetching the Notification Attributes
			query.setCriteria(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "broadcast_message", 1));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "task-assign", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "Announcement_UPDATE", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "Announcement_ADD", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "req-approval", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "account-locked", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "user-delete", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "req-count", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "tech-count", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "user-count", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "failed-user-count", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "domain-error", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "pwd-policy-mismatch", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "user-count-with-failure", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "user-merge", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "project-comment-mention", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "project-comment-reply", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "task-comment-mention", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "task-comment-reply", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "milestone-comment-mention", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "milestone-comment-reply", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "solution-comment-mention", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "solution-comment-reply", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "Loan-Expired", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "dept-association", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "site-association", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "Booking-allocation", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "zia-app-balanced", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "zia-app-imbalanced", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "zia-reopen-balanced", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "zia-reopen-imbalanced", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "zia-category-accuracy", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "zia-template-accuracy", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "zia-category-training", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "zia-template-training", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "zia-category-failure", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "zia-template-failure", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "zia-prediction-dependency", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "zia-approvalprediction-dependency", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "integration-key-auto-assign", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "integration-key-reassign", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "integration-key-before-expiry", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "integration-key-after-expired", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "integration-key-assigned-role-delete", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "throttle-exceed", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "mailfetching-connectivity-issue", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "mailfetching-stopped", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "mailfetching-recoverable-quota", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "mail-ews-o365-error", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "prob-note-mention", 1)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "release-notes-mention", 1)));
			// Only under an SCP license can the hook change the query; whatever query it returns
			// replaces the local one.
			if (ServiceDeskUtil.getInstance().isSCPLicense()) {
                query = addSCPCriteria(query);
            } 
			DataObject dataObject = DataAccessUtil.getInstance().get(query);
			// A result with no rows may lack the table entirely; the list then stays empty and is
			// cached as empty.
			if(dataObject.containsTable("NotificationAttributes")) {
				Iterator notificationIter =dataObject.getRows("NotificationAttributes");
				while(notificationIter.hasNext()){
					Row notificationRow = (Row)notificationIter.next();
					String notifyType = (String)notificationRow.get("NOTIFY_TYPE");
					// Takes the id, type and TITLE columns; TITLE becomes the item's description.
					MobileNotificationItem item = new MobileNotificationItem((Long)notificationRow.get("NOTIF_ATTR_ID"), notifyType, (String)notificationRow.get("TITLE"));
					// With MSP or SCP and unapproved requesters on, the unapproved_requester row
					// is added only when showUnapprovedRequesterInfo is true, and the flag records
					// that outcome for the staleness check above. All other rows, and every row
					// outside this mode, are added as they are.
					if(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled()){
						if("unapproved_requester".equals(notifyType)){
							if(showUnapprovedRequesterInfo){
								hasUnapporveRequesterVarInList = true;
								notificationAttributesList.add(item);
							} else {
								hasUnapporveRequesterVarInList = false;
							}
						} else {
							notificationAttributesList.add(item);
						}
					} else{
						notificationAttributesList.add(item);
					}
				}
			}
		}catch (Exception e) {
			logger.log(Level.SEVERE, e.toString());
			ArrayList<MobileNotificationItem> partialList = notificationAttributesList;
			notificationAttributesList = null;
			return partialList;
		}
		return notificationAttributesList;
	}
	
	/**
	 * Hook for SCP licenses: it receives the fully built query and returns the one to run. Here it
	 * returns it unchanged; an overriding class can return a narrowed query.
	 */
	protected SelectQuery addSCPCriteria(SelectQuery query) throws Exception {
        return query;
    }
	
	/**
	 * Writes both checkbox states for every configured type from one form post. Each changed row
	 * gets an admin audit entry. A failed lookup or save is logged and thrown to the caller.
	 */
	public void updateMobileNotifications(HttpServletRequest request) throws Exception {
			try {
				DataObject notificationConfigDO = getMobileNotificationDO();
				Row notificationRow, notificationAttributeRow;
				Iterator notificationIter = notificationConfigDO.getRows("NotificationAttributes");
				while (notificationIter.hasNext()) {
					notificationAttributeRow = (Row) notificationIter.next();
					// Finds the config row whose NOTIF_ATTR_ID matches this type. Types with no
					// config row are skipped, so the form never creates new settings.
					notificationRow = notificationConfigDO.getRow("MobileNotificationConfig", new Criteria(Column.getColumn("MobileNotificationConfig", "NOTIF_ATTR_ID"), notificationAttributeRow.get("NOTIF_ATTR_ID"), 0));
					if(notificationRow != null)
					{
						ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
						String notifyType = String.valueOf(notificationAttributeRow.get("NOTIFY_TYPE"));
						// Audit field key: for example task-assign becomes task_assign, and its
						// second flag is logged as task_assign_notify_always.
						String aahKey = notifyType.toLowerCase().replace("-", "_");
						// A ticked checkbox posts on and an unticked one posts nothing, so a
						// missing parameter reads as false; any type whose boxes are absent from
						// the form is therefore switched off.
						Boolean isEnabled = "on".equals(request.getParameter("MobNotif_"+notifyType));
						Boolean notifyAlways = "on".equals(request.getParameter("MobNotif_"+notifyType+"_force"));
						// Only real changes become audit diffs, holding the old and new values; a
						// null stored value never equals the parsed Boolean and so counts as a
						// change.
						if(!isEnabled.equals(notificationRow.get("ISENABLED"))){
							fieldDiffArrayList.add(new FieldDiff(aahKey, notificationRow.get("ISENABLED"),isEnabled));
							notificationRow.set("ISENABLED", isEnabled);
						}
						if(!notifyAlways.equals(notificationRow.get("NOTIFYALWAYS"))){
							fieldDiffArrayList.add(new FieldDiff(aahKey+"_notify_always", notificationRow.get("NOTIFYALWAYS"),notifyAlways));
							notificationRow.set("NOTIFYALWAYS", notifyAlways);
						}
						// Marks the row updated in the DataObject even when neither flag changed;
						// nothing reaches storage until the single save after the loop.
						notificationConfigDO.updateRow(notificationRow);
						if(!fieldDiffArrayList.isEmpty()){
							// One audit entry per changed config row, identified by its
							// MOBILE_NOT_ID and recorded as an edit of
							// mobile_app_notification_rule.
							AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, AdminAuditHistoryUtil.getParamMapForAdminAudit("edit","mobile_app_notification_rule",(Long) notificationRow.get("MOBILE_NOT_ID"),null));
						}
					}
				}
				// Persists every row updated in the DataObject, after all audit entries for this
				// post have been produced.
				ResourcesUtil.getInstance().update(notificationConfigDO);
			}catch (Exception e) {
				logger.log(Level.SEVERE, e.toString());
				throw e;
			}
	}
	
	/**
	 * Builds JavaScript statements, run in a child frame, that set the parent page's checkboxes to
	 * the stored flags. Only true flags emit statements, so the page's own markup decides
	 * unchecked and disabled states. For an enabled task-assign type with NOTIFYALWAYS false, the
	 * output ticks MobNotif_task-assign and enables MobNotif_task-assign_force, leaving it
	 * unticked. On any failure, including a null flag that cannot unbox, it logs and returns the
	 * statements built so far.
	 */
	public String getNotificationSelectionScript() {
		StringBuilder returnValue = new StringBuilder();
		try {
			DataObject notificationConfigDO = getMobileNotificationDO();
			Row notificationRow = null, notificationAttributeRow;
			Iterator notificationIter = notificationConfigDO.getRows("NotificationAttributes");
			while (notificationIter.hasNext()) {
				notificationAttributeRow = (Row) notificationIter.next();
				notificationRow = notificationConfigDO.getRow("MobileNotificationConfig", new Criteria(Column.getColumn("MobileNotificationConfig", "NOTIF_ATTR_ID"), notificationAttributeRow.get("NOTIF_ATTR_ID"), 0));
				if(notificationRow != null)
				{
					if((Boolean)notificationRow.get("ISENABLED")){
						returnValue.append("parent.document.getElementById('MobNotif_"+notificationAttributeRow.get("NOTIFY_TYPE")+"').checked = true;");
						// The force checkbox is enabled only together with an enabled type.
						returnValue.append("parent.document.getElementById('MobNotif_"+notificationAttributeRow.get("NOTIFY_TYPE")+"_force').disabled = false;");
					}
					if((Boolean)notificationRow.get("NOTIFYALWAYS")){
						returnValue.append("parent.document.getElementById('MobNotif_"+notificationAttributeRow.get("NOTIFY_TYPE")+"_force').checked = true;");
					}
				}
			}
		}catch (Exception e) {
			logger.log(Level.SEVERE, e.toString());
		}
		return returnValue.toString();
	}
	
	/**
	 * Loads each config row with its type row, joined on NOTIF_ATTR_ID with join type 2, into one
	 * DataObject holding both tables. Both callers walk the NotificationAttributes rows and look
	 * up the matching MobileNotificationConfig row by NOTIF_ATTR_ID; both flag columns are
	 * selected so they can be read and updated.
	 */
	private DataObject getMobileNotificationDO() throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MobileNotificationConfig"));
		Join join = new Join("MobileNotificationConfig", "NotificationAttributes", new String[]{"NOTIF_ATTR_ID"}, new String[]{"NOTIF_ATTR_ID"}, 2);			
		selectQuery.addJoin(join);	
		selectQuery.addSelectColumn(Column.getColumn("MobileNotificationConfig", "MOBILE_NOT_ID"));
		selectQuery.addSelectColumn(Column.getColumn("MobileNotificationConfig", "NOTIF_ATTR_ID"));
		selectQuery.addSelectColumn(Column.getColumn("MobileNotificationConfig", "ISENABLED"));
		selectQuery.addSelectColumn(Column.getColumn("MobileNotificationConfig", "NOTIFYALWAYS"));
		selectQuery.addSelectColumn(Column.getColumn("NotificationAttributes", "NOTIF_ATTR_ID"));
		selectQuery.addSelectColumn(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"));
		return DataAccessUtil.getInstance().get(selectQuery);
	}
	
	/**
	 * Decides whether a notification of the given type may be pushed: the type needs an enabled
	 * config row, and is then sent if NOTIFYALWAYS is set or the user is not logged in. For an
	 * enabled type with NOTIFYALWAYS false, a logged-in user gets false and a logged-out user gets
	 * true. Unknown types, disabled types and any exception inside, such as a null NOTIFYALWAYS,
	 * all give false.
	 */
	public boolean isMessageSendable(String notificationType, boolean isLoggedIn) throws Exception{
		DataObject dataObject;
		Row notificationRow;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("NotificationAttributes"));
			query.addJoin(new Join("NotificationAttributes", "MobileNotificationConfig", new String[] {"NOTIF_ATTR_ID"}, new String[] {"NOTIF_ATTR_ID"} , 2));
			Criteria criteria = new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), notificationType, 0);
			// Filters on the given type and on ISENABLED being true, so a disabled type yields no
			// config row.
			query.setCriteria(criteria.and(new Criteria(Column.getColumn("MobileNotificationConfig", "ISENABLED"), true, 0)));
			query.addSelectColumn(Column.getColumn("NotificationAttributes", "NOTIF_ATTR_ID"));
			query.addSelectColumn(Column.getColumn("MobileNotificationConfig", "*"));
			dataObject = DataAccessUtil.getInstance().get(query);
			// No config row here means the type is unknown or disabled.
			if(!dataObject.containsTable("MobileNotificationConfig"))
			{
				return false;
			}
			notificationRow = dataObject.getRow("MobileNotificationConfig");
			return (Boolean) notificationRow.get("NOTIFYALWAYS") || !isLoggedIn;
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.toString());
		}
		return false;
	}

	/**
	 * Read-only view of one notification type: the setters are private and only the constructor
	 * calls them. As an inner class, each item holds a reference to its enclosing
	 * MobileNotificationUtil.
	 */
	public class MobileNotificationItem {
		private Long notificationId = null;
		private String notification = null;
		private String description = null;
		
		public MobileNotificationItem(Long notificationId, String notificaiton, String description)
		{
			setNotificationId(notificationId);
			setNotification(notificaiton);
			setDescription(description);
		}

		public Long getNotificationId() {
			return notificationId;
		}

		private void setNotificationId(Long notificationId) {
			this.notificationId = notificationId;
		}

		public String getNotification() {
			return notification;
		}

		private void setNotification(String notification) {
			this.notification = notification;
		}

		public String getDescription() {
			return description;
		}

		private void setDescription(String description) {
			this.description = description;
		}
		
	}
}
