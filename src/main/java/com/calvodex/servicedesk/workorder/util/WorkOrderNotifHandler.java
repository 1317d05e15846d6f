/*
 * Turns work-order events found in a reference data object into notification rows added to dObj,
 * and pushes live page messages. A conversation-type request notification makes a "req-reply" row
 * for the request owner. A WorkOrderHistory row can do three things: an edit by a requester makes
 * a "req-edit" row, a page message is sent to the acting user when page notifications are on, and
 * an SLA or first-response SLA entry makes escalation rows for each mailed user. The
 * technician-space check gates the reply and edit rows, and a feature flag gates the SLA rows.
 */
package com.calvodex.servicedesk.workorder.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.notification.persistence.CustomNotificationHandler;
import com.calvodex.servicedesk.notification.realtimenotification.NotificationConfig;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderNotifHandler implements CustomNotificationHandler{
	
	@Override
	public void handleDataObject(DataObject refDO,DataObject dObj) throws Exception
	{
		
		if(refDO.containsTable("Notify_WorkOrder") && TechnicianSpaceUtil.getInstance().isTSEnabled())
		{
			Row notifyWo = refDO.getRow("Notify_WorkOrder");
			// Finds the RequestNotification row that has the same NOTIFICATIONID as the
			// Notify_WorkOrder row; if there is none, no reply notification is built.
			Row notifyRow = refDO.getRow("RequestNotification",new Criteria(Column.getColumn("RequestNotification", "NOTIFICATIONID"), notifyWo.getLong("NOTIFICATIONID"),0));

			if(notifyRow != null && "conversation".equalsIgnoreCase(notifyRow.getString("NOTIFICATIONTYPE")))
			{
				Long woId = notifyWo.getLong("WORKORDERID");
				Long ownerID = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates","OWNERID", woId, "WORKORDERID");
				
				if(ownerID != null)
				{
					Long fromUserId = notifyRow.getLong("SENDERID");
					Row r = new Row("DynamicNotifications");
					r.set("MODULE", "Request");
					r.set("MODULEID", woId);
					r.set("NOTIFY_TYPE","req-reply");
					r.set("NOTIFY_TIME", new Long(System.currentTimeMillis()));
					// OWNERID on the dynamic row holds the sender, while USERID on the user row
					// below holds the request owner who receives it.
					r.set("OWNERID", fromUserId);
					dObj.addRow(r);

					Row notifUserRow = new Row("UserNotifications");
					// Gives the user row the DYNAMICNOTIFICATIONID value that is read from r, so
					// the two rows added to dObj refer to the same notification.
					notifUserRow.set("DYNAMICNOTIFICATIONID", r.get("DYNAMICNOTIFICATIONID"));
					notifUserRow.set("USERID", ownerID);
					dObj.addRow(notifUserRow);
				}
			}
		}
		
		if(refDO.containsTable("WorkOrderHistory")){
			Row row = refDO.getRow("WorkOrderHistory");
			Long id = (Long)row.get("WORKORDERID");
			String operation = (String)row.get("OPERATION");
			Long historyId =  (Long) row.get("HISTORYID");
			Long from = (Long)row.get("OPERATIONOWNERID");
			String userName = ServiceDeskUtil.getInstance().getUserName(from);
			if(TechnicianSpaceUtil.getInstance().isTSEnabled()){
				Long ownerID = (Long)WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "OWNERID", id, "WORKORDERID");
				Long systemUserId = ServiceDeskUtil.getInstance().getSystemUser();
				// An edit notification needs four things: the request has an owner, the acting
				// user is known, it is not the system user, and it is a requester.
				if(ownerID!=null && from != null && !(systemUserId.equals(from)) && UserAdminUtil.getInstance().isRequester(from)){
					if("UPDATE".equals(operation) || "UPDATE RESOURCES".equals(operation))
					{
						Row r = new Row("DynamicNotifications");
						r.set("MODULE", "Request");
						r.set("MODULEID", id);
						r.set("NOTIFY_TYPE","req-edit");
						r.set("NOTIFY_TIME", new Long(System.currentTimeMillis()));
						r.set("OWNERID", from);
						dObj.addRow(r);
						
						Row notifUserRow = new Row("UserNotifications");
						notifUserRow.set("DYNAMICNOTIFICATIONID", r.get("DYNAMICNOTIFICATIONID"));
						notifUserRow.set("USERID", ownerID);
						dObj.addRow(notifUserRow);
						
					}
				}
			}
			if(NotificationConfig.getInstance().isPageNotificationsEnabled()){
			JSONObject columnObject = NotificationConfig.getInstance().getColumnObject();
			String column = null;
			String messageType = null;
			// The page-message type comes from the configured column object, which is keyed by the
			// history OPERATION; an operation that is not in it leaves messageType null.
			if(columnObject.has(operation)){
				messageType = (String) columnObject.get(operation);
			}
			Criteria historyDiffCrit = new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYID"), historyId, 0);
            Iterator woDiffRows = refDO.getRows("WorkOrderHistoryDiff", historyDiffCrit);
            Row historyDiffRow =null;
            // Only the first WorkOrderHistoryDiff row for this history id is read; the iterator is
            // then used only to check whether more rows exist.
            if(woDiffRows.hasNext()){
                historyDiffRow = (Row)woDiffRows.next();
            }
            if(historyDiffRow!=null){
            	column = (String) historyDiffRow.get("COLUMNNAME");
            }
            // If the only diff row changes ISREAD, the whole method returns here, so no page
            // message is sent and the SLA escalation block below is also skipped.
            if(column!=null && (!(woDiffRows.hasNext())) && column.equalsIgnoreCase("ISREAD")){
            	return;
            }
            // A change to the NOTE column replaces the mapped type with a note type chosen by
            // operation; an operation other than CREATE, UPDATE or DELETE keeps whatever the
            // column object gave.
            if("NOTE".equals(column)){
				 if("CREATE".equals(operation)){
					 messageType = "note-add";
				}else if("UPDATE".equals(operation)){
					 messageType = "note-update";
				}else if("DELETE".equals(operation)){
					 messageType = "note-delete";
				}
			}
			if(messageType!=null){
				Message msg = new Message(userName, 5000L, String.valueOf(from), "request", messageType,String.valueOf(id));
				// The message goes to the page of the user who did the operation, tied to this
				// request id.
				NotificationServlet.sendUserPageMessage(String.valueOf(from),msg,"request",String.valueOf(id));
			}
		}
			if(ServiceDeskUtil.isMSPOrSCP() && FeatureConfigurator.IS_SLA_BELL_AND_MOBILE_NOTIFICATION_FEATURE_ENABLED)
			{
				String description = (String)row.get("DESCRIPTION");
				if (description != null)
				{
					// Escalation rows are made only when the description is JSON that mentions
					// MAILUSER and the operation is SLA or FR_SLA.
					if (description.contains("MAILUSER") && (operation.equals("SLA") || operation.equals("FR_SLA")))
					{
						Long operationtime = (Long) row.get("OPERATIONTIME");
						JSONObject descriptionJSON = new JSONObject(description);
						JSONArray userIds = (JSONArray)descriptionJSON.get("MAILUSERID");
						// LEVEL is cast straight to int, so the description must store it as an
						// integer value.
						int level = (int)descriptionJSON.get("LEVEL");
						// Each entry in MAILUSERID gets its own pair of rows; for example [7, 9]
						// adds two DynamicNotifications rows and two UserNotifications rows.
						for (int i = 0; i < userIds.length(); i++)
						{
							Row dynamicNotifRow = new Row("DynamicNotifications");
							dynamicNotifRow.set("MODULE", "Request");
							dynamicNotifRow.set("MODULEID", id);
							dynamicNotifRow.set("NOTIFY_TIME", operationtime);
							if (operation.equals("SLA"))
							{
								// Levels 1 to 4 pick a numbered type; for example LEVEL 2 gives
								// "req-escalation-2", and any other level gives plain
								// "req-escalation".
								switch (level)
								{
									case 1:
										dynamicNotifRow.set("NOTIFY_TYPE","req-escalation-1");
										break;
									case 2:
										dynamicNotifRow.set("NOTIFY_TYPE","req-escalation-2");
										break;
									case 3:
										dynamicNotifRow.set("NOTIFY_TYPE","req-escalation-3");
										break;
									case 4:
										dynamicNotifRow.set("NOTIFY_TYPE","req-escalation-4");
										break;
									default:
										dynamicNotifRow.set("NOTIFY_TYPE","req-escalation");
								}
							}
							else
							{
								// FR_SLA escalations ignore LEVEL and always use the
								// first-response type.
								dynamicNotifRow.set("NOTIFY_TYPE","req-escalation-fr");
							}
							dynamicNotifRow.set("OWNERID", from);
	
							Row userNotifRow = new Row("UserNotifications");
							userNotifRow.set("DYNAMICNOTIFICATIONID", dynamicNotifRow.get("DYNAMICNOTIFICATIONID"));
							// The id is read as a long and stored as a Long, e.g. 42 becomes 42L.
							userNotifRow.set("USERID", Long.valueOf(userIds.getLong(i)));
							// These rows start unread and use the history OPERATIONTIME rather
							// than the current time.
							userNotifRow.set("ISREAD", Boolean.valueOf(false));

							dObj.addRow(dynamicNotifRow);
							dObj.addRow(userNotifRow);
						}
					}
				}
			}
		}
		
	}
	
}
