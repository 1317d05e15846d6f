package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.archive.util.SDArchiveUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderUtil
{
	private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

	public boolean validateAllowedRequesterForUser(Long requesterID) throws Exception
	{
		Long loggedInUserID = HdServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		// A user may always pick themselves as requester without the API lookup.
		if(loggedInUserID.equals(requesterID)){
			return true;
		}
		// Any other requester is allowed only if a user GET for that ID, made as the caller,
		// returns data.
		APIRequest requesterAllowedValues = SDPAPIUtil.invokeAPICall("user", requesterID, EntityOperation.GET, null, null,false,null);
		return (requesterAllowedValues.er.getData() != null);
	}

	/**
	 * Encodes auth as given for the Basic scheme, so it must already be "user:password"; Base64 is
	 * computed once and reused for every attachment.
	 */
	public String SendAttachmentsToThirdParty(String auth,String attachments_url,Long reqId) throws Exception {
		boolean fileSent;
		String filesSentMessage = "Jira Attachments Status: ", filesNotSent ="", filesSent = "";

		byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(StandardCharsets.UTF_8));

		JSONObject requestJSON = SDPAPIUtil.invokeGetAPI("request", reqId, null, null, false, false, false, null).result.getResultJSON(EntityOperation.GET).getJSONObject("request");
		JSONArray attachments =  requestJSON.getJSONArray("attachments");
		int noOfAttachments = attachments.length();

		for (int i = 0; i < noOfAttachments; i++)
		{
			fileSent = false;
			String fileName = attachments.getJSONObject(i).getString("name");
			File filePath = AttachmentAPIUtil.getInstance().getUploadedTmpFile(attachments.getJSONObject(i).getLong("id"));

			try
			{
				fileSent = CommonUtil.getInstance().sendPostMultiPartData(attachments_url, filePath.toString(),
					"Basic " + new String(encodedAuth), true);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Runs whether the upload succeeds, fails or throws, so no temp copy outlives its
				// own iteration.
				AttachmentAPIUtil.getInstance().deleteTmpFile(filePath);
			}

			if (fileSent)
			{
				filesSent = filesSent + fileName + ", ";
			}
			else
			{
				filesNotSent = filesNotSent + fileName + ", ";
			}
		}

		// With no attachments, both lists stay empty and only the status prefix is returned.
		if(filesSent.length()>0)
		{
			// Drops the trailing ", " left by the loop, e.g. "a.txt, b.png, " becomes "a.txt,
			// b.png".
			filesSent = filesSent.substring(0,filesSent.length()-2);
			filesSentMessage = filesSentMessage + "Attachments has been sent to JIRA : (" + filesSent + ")";
		}

		if(filesNotSent.length()>0)
		{
			filesNotSent = filesNotSent.substring(0,filesNotSent.length()-2);
			filesSentMessage = filesSentMessage + "Failed Attachments : " + filesNotSent;
		}

		logger.log(Level.INFO, "filesSentMessage: {0}", filesSentMessage);

		return filesSentMessage;
	}

	public boolean getAssignTechIfApprovedValue(Long requestId, Long templateId, Long requesterID, Row templateRow) throws Exception {
		// The IDs passed in are not used; the value comes only from the template row.
		return (boolean) templateRow.getBoolean("ASSIGNTECHIFAPPROVED");
	}

	public void validateLinkRequestsForMSP(Long parentId,ArrayList<Long> linkedRequestIDs)throws Exception{
		
	}

	public DataObject getWODataForMerge(Long parentRequestID, Object[] woIDs,boolean fromMergeRequest)throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "TEMPLATEID"));
		Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woIDs, 8);
		if(fromMergeRequest){
			sql.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
			sql.addSelectColumn(Column.getColumn("WorkOrder", "CREATEDTIME"));
			sql.addSelectColumn(Column.getColumn("WorkOrder_Recipients", "*"));
			sql.addJoin(new Join("WorkOrder", "WorkOrder_Recipients", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, 1));
			sql.addSelectColumn(Column.getColumn("WorkOrderAttachment", "*"));
			sql.addJoin(new Join("WorkOrder", "WorkOrderAttachment", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, 1));
			sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
			sql.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
			sql.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
			sql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, 1));			
			// Only the merge path adds the parent request by OR and joins recipients, attachments
			// and states; otherwise only the rows in woIDs are read.
			criteria = criteria.or(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), parentRequestID, 0));
		}
		sql.setCriteria(criteria);

		return DataAccessUtil.getInstance().get(sql);
	}
	public void handleOldNotificationDesc(Long woId)  {
		try {
			SelectQuery sql = new SelectQueryImpl(Table.getTable("Notify_WorkOrder"));
            sql.addSelectColumn(Column.getColumn("Notify_WorkOrder", "NOTIFICATIONID"));
			sql.addJoin(new Join("Notify_WorkOrder", "RequestNotification", new String[] {"NOTIFICATIONID"}, new String[] {"NOTIFICATIONID"}, 2));
            sql.addSelectColumn(Column.getColumn("RequestNotification", "NOTIFICATIONID"));
            sql.addSelectColumn(Column.getColumn("RequestNotification", "NOTIFICATIONTYPE"));
            sql.addSelectColumn(Column.getColumn("RequestNotification", "OLD_CONV_ID"));
			Criteria criteria = new Criteria(Column.getColumn("Notify_WorkOrder", "WORKORDERID"), woId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("RequestNotification", "OLD_CONV_ID"),null,1));
			sql.setCriteria(criteria);
			DataObject dataObject = DataAccessUtil.getInstance().get(sql);
		   
			ArrayList<Long> oldNotificationIds = new ArrayList<>();
			ArrayList<Long> oldConversationId = new ArrayList<>();
			Iterator itr = dataObject.getRows("RequestNotification");
			while(itr.hasNext())
			{
				Row row = (Row)itr.next();
				String notificationType = (String) row.getString("NOTIFICATIONTYPE");
				// Conversation rows contribute their OLD_CONV_ID, all others their NOTIFICATIONID,
				// so each list is keyed for its own attachment table.
				if(notificationType.equalsIgnoreCase("conversation")){
					oldConversationId.add((Long) row.getLong("OLD_CONV_ID"));
				}
				else{
					oldNotificationIds.add((Long) row.getLong("NOTIFICATIONID"));
				}
			}
            
            // Absent config defaults to "false", so cleanup runs until the flag is explicitly set
            // to true.
            boolean isDeletionDone = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue( "IS_COMPLETED", "Request_Conversation_Data_Deletion", "false"));
            if(!isDeletionDone)
            {
                // Both the insert and the attachment marking are skipped for an empty list.
                if(!oldNotificationIds.isEmpty()){
                    String insertQuery = SDArchiveUtil.getInstance().queryBuilder(oldNotificationIds);
                    SDQueryExecutor.execUpdate(insertQuery);
                    AttachmentAPIUtil.getInstance().setAttachmentAsDelete(oldNotificationIds, "NotificationToDesc", "ATTACHMENTID", "NOTIFICATIONID");
                }
                if(!oldConversationId.isEmpty()){
                    AttachmentAPIUtil.getInstance().setAttachmentAsDelete(oldConversationId,"ConversationDescription","ATTACHMENTID", "CONVERSATIONID");
                }
            }
		} catch (Exception e) {
			logger.log(Level.INFO, "Issue while adding the old notification id to temp table");
		}
	}
	
}
