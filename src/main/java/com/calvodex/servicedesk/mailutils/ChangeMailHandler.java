/*
 * Attaches an incoming mail to an existing change, or hands it to DefaultMailHandler when no
 * change id can be resolved or the notification store reports a data error. handleMailObject first
 * ensures the mail has a user id, then takes the change id from the subject, falling back to the
 * notification rows the mail replies to. It masks KEY= values in the HTML body on every path; with
 * an id it persists the mail as a CHG_INCOMING notification and records the id in avScanDetails.
 * One shared instance is built in the static block.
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

public class ChangeMailHandler 
{
	private static Logger logger;
	
	private static ChangeMailHandler chHandler;
	
	private DefaultMailHandler defaultHandler;
	
	private ChangeMailHandler()
	{
		defaultHandler = DefaultMailHandler.getInstance();
	}
	
	static
	{
		logger = Logger.getLogger(ChangeMailHandler.class.getName());
		
		chHandler = new ChangeMailHandler();
	}
	
	public static ChangeMailHandler getInstance()
	{
		return chHandler;
	}
	
	@SuppressWarnings({ "unchecked", "unused" })
	public void handleMailObject(IncomingMail incomingMail) throws FetcherException
	{
		// Set first, so even the DefaultMailHandler fallback receives the mail tagged as Change.
		incomingMail.module = "Change";

		String subject = incomingMail.subject;
		String from = incomingMail.getFromAddress();
		String to = incomingMail.getToAddress();
		String senderName = incomingMail.getSenderName();
		String content = incomingMail.htmlContent;
		Long userId = incomingMail.userId, changeId;
		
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
			// id. Any exception here is wrapped in FetcherException, so no fallback handler runs.
			changeId = MailAPI.getInstance().getParentIdFromTitle(subject, "Change");
			changeId = changeId != null ? changeId : getChangeIdFromNotifId(incomingMail);
		}
		catch(Exception ex)
		{
			throw new FetcherException("Exception occurred while getting userid / changeid", ex);
		}
		
		// Runs before the null-id check, so the masked body also reaches DefaultMailHandler.
		incomingMail.htmlContent = replaceNonLoginKey(content);
		if(changeId == null)
		{
			defaultHandler.handleMailObject(incomingMail);
			return;
		}

		JSONObject mailJSON = incomingMail.getJSONObject();
		try
		{
			NotificationFactory.getInstance().persistMailNotificationJSON(mailJSON, "CHG_INCOMING", "Change",changeId);
			
			// An earlier handler may already have created this list; the metadata keys are written
			// only on creation, so an existing list keeps its module and notifType and this call
			// just appends.
			ArrayList<HashMap<String, Long>> data = (ArrayList<HashMap<String, Long>>)incomingMail.avScanDetails.get("addedEntityData");
			
			if(data == null)
			{
				data = new ArrayList<HashMap<String, Long>>(0);
				incomingMail.avScanDetails.put("addedEntityData", data);
				// This is the key name used in each addedData map below, not a numeric id.
				incomingMail.avScanDetails.put("moduleId", "changeId");
				incomingMail.avScanDetails.put("module", "Change");
				incomingMail.avScanDetails.put("moduleI18nKey", "sdp.attachment.strip.notify.changeid");
				incomingMail.avScanDetails.put("notifType", "CHG_REPLY");
				incomingMail.avScanDetails.put("descKey", "sdp.attachment.av.scan.strip.notify.reply.content");
			}
			
			HashMap<String, Long> addedData = new HashMap<String, Long>(1);
			
			addedData.put("changeId", changeId);
			
			incomingMail.moduleId = changeId;
			
			data.add(addedData);
		}
		catch(DataAccessException e)
		{
			// Data-layer failures fall back to DefaultMailHandler; any other exception aborts with
			// FetcherException.
			logger.log(Level.SEVERE, "DataAccessException occurred in Change handleMailObject(): {0}", e.getMessage());
			
			defaultHandler.handleMailObject(incomingMail);
		}
		catch(SQLException e)
		{
			logger.log(Level.SEVERE, "SQLException occurred in Change handleMailObject(): {0}", e.getMessage());
			
			defaultHandler.handleMailObject(incomingMail);
		}
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, "Exception occurred in Change handleMailObject(): {0}", e.getMessage());
			
			throw new FetcherException("Exception occurred in ChangeMailObject", e);
		}
		logger.log(Level.INFO, "handlemailobject called");
	}
	/**
	 * Non-greedy '.*?&' replaces each KEY= value up to the first following ampersand; a KEY= with
	 * no later & is left unchanged. The escaped \$ yields a literal dollar sign, so
	 * 'x?KEY=ab12&y=1' becomes 'x?KEY=$&y=1'.
	 */
	private String replaceNonLoginKey(String description){
		String replacedDescription = description;
		String regex = "KEY=.*?&";
		// The (?s:...) wrappers let matches(), which must cover the whole string, succeed on
		// multi-line HTML.
		if(description.matches("(?s:.*)"+regex+"(?s:.*)"))
		{
			replacedDescription = description.replaceAll(regex, "KEY=\\$&");
		}
		return replacedDescription;
	}
	/**
	 * Uses the notification ids that ModuleHandler stored on the mail: the reply-id row is tried
	 * first, the reference-id row only when no reply-id row exists and a reference id is set.
	 * Returns null when notificationDO is null or lacks Notify_Change.
	 */
	private Long getChangeIdFromNotifId(IncomingMail incomingMail) throws Exception
	{
		DataObject dObj=null;
		Long changeId = null;
		if(incomingMail.notificationDO != null && incomingMail.notificationDO.containsTable("Notify_Change")){
			// comparator 0 = equals
			Criteria replyIdCriteria = new Criteria(Column.getColumn("Notify_Change", "NOTIFICATIONID"), incomingMail.notificationIdForReplyId, 0);
			Criteria referenceIdCriteria = new Criteria(Column.getColumn("Notify_Change", "NOTIFICATIONID"), incomingMail.notificationIdForReferenceId, 0);
			dObj=incomingMail.notificationDO.getDataObject("Notify_Change",replyIdCriteria);
			if(dObj.containsTable("Notify_Change")){
				changeId = (Long) dObj.getFirstValue("Notify_Change", "CHANGEID");
			}
			else if(incomingMail.notificationIdForReferenceId != null){
				dObj=incomingMail.notificationDO.getDataObject("Notify_Change",referenceIdCriteria);
				if(dObj.containsTable("Notify_Change")){
					changeId = (Long) dObj.getFirstValue("Notify_Change", "CHANGEID");
				}
			}
		}
		return changeId;
	}
}
