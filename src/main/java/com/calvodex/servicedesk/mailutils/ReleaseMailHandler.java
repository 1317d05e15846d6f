/*
 * Attaches an incoming mail to an existing release, or hands it to DefaultMailHandler when no
 * release id can be resolved or the notification store reports a data error. handleMailObject
 * ensures the mail has a user id, takes the release id from the subject and falls back to the
 * Notify_Release rows of the notification the mail replies to. With an id it persists the mail as
 * an RLS_INCOMING notification and records the id in avScanDetails for the later
 * stripped-attachment notice. One shared instance is built in the static block.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.servicedesk.mail.core.IncomingMail;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ReleaseMailHandler 
{
	private static Logger logger;
	
	private static ReleaseMailHandler relmailHandler;
	
	private DefaultMailHandler defaultHandler;
	
	private ReleaseMailHandler()
	{
		defaultHandler = DefaultMailHandler.getInstance();
	}
	
	static
	{
		logger = Logger.getLogger(ReleaseMailHandler.class.getName());
		
		relmailHandler = new ReleaseMailHandler();
	}
	
	public static ReleaseMailHandler getInstance()
	{
		return relmailHandler;
	}
	
	@SuppressWarnings({ "unchecked", "unused" })
	public void handleMailObject(IncomingMail incomingMail) throws FetcherException
	{
		// Set first, so even the DefaultMailHandler fallback receives the mail tagged as Release.
		incomingMail.module = "Release";

		String subject = incomingMail.subject;
		String from = incomingMail.getFromAddress();
		String to = incomingMail.getToAddress();
		String senderName = incomingMail.getSenderName();
		Long userId = incomingMail.userId, releaseId;
		
		try
		{
			if(userId == null)
			{
				// A null result leaves incomingMail.userId null and processing continues; only a
				// non-null id is written back.
				userId = MailAPI.getInstance().getAddedUserID(from, to, senderName);
				if (userId == null) {
					logger.log(Level.INFO, "New User cannot be added since the Portal is not selected in the 'Allow technicians to create new users' in ESM Directory");
				} else {
					logger.log(Level.INFO, "New User Added, user ID: {0}", userId);
					incomingMail.userId = userId;
				}
			}
			
			// The subject wins; the notification-table lookup runs only when the subject yields no
			// id. Any exception here becomes a FetcherException and no fallback handler runs.
			releaseId = MailAPI.getInstance().getParentIdFromTitle(subject, "Release");
			releaseId = releaseId != null ? releaseId : getReleaseIdFromNotifId(incomingMail);
		}
		catch(Exception ex)
		{
			throw new FetcherException("Exception occurred while getting userid / releaseid", ex);
		}
		
		if(releaseId == null)
		{
			// The HTML body is passed on unchanged; this handler does no KEY= masking.
			defaultHandler.handleMailObject(incomingMail);
			return;
		}
		

		JSONObject mailJSON = incomingMail.getJSONObject();
		try
		{
			NotificationFactory.getInstance().persistMailNotificationJSON(mailJSON, "RLS_INCOMING", "Release",releaseId);
			
			// An earlier handler may already have created this list; metadata keys are written
			// only on creation, so an existing list keeps its module and notifType and this call
			// just appends.
			ArrayList<HashMap<String, Long>> data = (ArrayList<HashMap<String, Long>>)incomingMail.avScanDetails.get("addedEntityData");
			
			if(data == null)
			{
				data = new ArrayList<HashMap<String, Long>>(0);
				incomingMail.avScanDetails.put("addedEntityData", data);
				// This is the key name used in each addedData map below, not a numeric id.
				incomingMail.avScanDetails.put("moduleId", "releaseId");
				incomingMail.avScanDetails.put("module", "Release");
				incomingMail.avScanDetails.put("moduleI18nKey", "sdp.attachment.strip.notify.releaseid");
				incomingMail.avScanDetails.put("notifType", "RLS_REPLY");
				incomingMail.avScanDetails.put("descKey", "sdp.attachment.av.scan.strip.notify.reply.content");
			}
			
			HashMap<String, Long> addedData = new HashMap<String, Long>(1);
			
			addedData.put("releaseId", releaseId);
			
			incomingMail.moduleId = releaseId;
			
			data.add(addedData);
		}
		
		catch(DataAccessException e)
		{
			// Data-layer failures fall back to DefaultMailHandler; any other exception aborts with
			// FetcherException.
			logger.log(Level.SEVERE, "DataAccessException occured in Release handleMailObject(): {0}", e.getMessage());
			
			defaultHandler.handleMailObject(incomingMail);
		}
		catch(SQLException e)
		{
			logger.log(Level.SEVERE, "SQLException occured in Release handleMailObject(): {0}", e.getMessage());
			
			defaultHandler.handleMailObject(incomingMail);
		}
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, "Exception occured in Release handleMailObject(): {0}", e.getMessage());
			
			throw new FetcherException("Exception occurred in ReleaseMailObject", e);
		}
	}
	/**
	 * Uses the notification ids ModuleHandler stored on the mail: the reply-id row is tried first,
	 * the reference-id row only when no reply-id row exists and a reference id is set. Returns
	 * null when notificationDO is null or lacks Notify_Release.
	 */
	private Long getReleaseIdFromNotifId(IncomingMail incomingMail) throws Exception
	{
		DataObject dObj=null;
		Long releaseId = null;
		if(incomingMail.notificationDO != null && incomingMail.notificationDO.containsTable("Notify_Release")){
			// comparator 0 = equals
			Criteria replyIdCriteria = new Criteria(Column.getColumn("Notify_Release", "NOTIFICATIONID"), incomingMail.notificationIdForReplyId, 0);
			Criteria referenceIdCriteria = new Criteria(Column.getColumn("Notify_Release", "NOTIFICATIONID"), incomingMail.notificationIdForReferenceId, 0);
			dObj=incomingMail.notificationDO.getDataObject("Notify_Release",replyIdCriteria);
			if(dObj.containsTable("Notify_Release")){
				// If several rows match, getFirstValue takes the first one's RELEASEID.
				releaseId = (Long) dObj.getFirstValue("Notify_Release", "RELEASEID");
			}
			else if(incomingMail.notificationIdForReferenceId != null){
				dObj=incomingMail.notificationDO.getDataObject("Notify_Release",referenceIdCriteria);
				if(dObj.containsTable("Notify_Release")){
					releaseId = (Long) dObj.getFirstValue("Notify_Release", "RELEASEID");
				}
			}
		}
		return releaseId;
	}
}
