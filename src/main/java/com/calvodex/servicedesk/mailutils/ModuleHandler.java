/*
 * Decides which module an incoming mail belongs to, uploads its attachments and passes it to the
 * matching module handler. handleMailObject first copies the notification ids found for the mail's
 * headers onto the mail, where the Change and Release handlers later read them. The module is then
 * chosen by precedence: subject, approval-reply check, reply-id notification, References header,
 * reference-id notification. Anything unresolved goes to DefaultMailHandler, and the
 * stripped-attachment notification mail is sent only after the chosen handler returns.
 */
package com.calvodex.servicedesk.mailutils;

import com.calvodex.servicedesk.mail.core.IncomingMail;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ModuleHandler 
{
	private static Logger logger;
	
	private static ModuleHandler mHandler;
	
	private RequestMailHandler reqMailHandler;
	
	private ChangeMailHandler chMailHandler;
	
	private ReleaseMailHandler relMailHandler;
	
	private DefaultMailHandler defMailHandler;
	
	private ApprovalMailHandler apprMailHandler; 
	
	private MailAPI mailAPI;
	
	private ModuleHandler()
	{
		reqMailHandler = RequestMailHandler.getInstance();
		
		chMailHandler = ChangeMailHandler.getInstance();
		
		relMailHandler = ReleaseMailHandler.getInstance();
		
		defMailHandler = DefaultMailHandler.getInstance();
		
		apprMailHandler = ApprovalMailHandler.getInstance();
		
		mailAPI = MailAPI.getInstance();
	}
	
	static
	{
		logger = Logger.getLogger(ModuleHandler.class.getName());
		
		mHandler = new ModuleHandler();
	}
	
	public static ModuleHandler getInstance()
	{
		return mHandler;
	}
	
	public void handleMailObject(IncomingMail incomingMail) throws FetcherException
	{
		String subject = incomingMail.subject;
		String inReplyTo = incomingMail.getInReplyTo();
		String referencesHeader = incomingMail.getReferencesHeader();
		// Called outside the try, so its exceptions are not wrapped in FetcherException.
		HashMap notificationIdMap = mailAPI.getNotificationId(incomingMail);
		Long replyId_notifId = (Long) notificationIdMap.get("replyid_notifId");
		Long messageid_notifId = (Long) notificationIdMap.get("messageid_notifId");
		Long referenceid_notifId = (Long) notificationIdMap.get("referenceid_notifId");
		incomingMail.notificationIdForReplyId = replyId_notifId;
		incomingMail.notificationIdForMessageId = messageid_notifId;
		incomingMail.notificationIdForReferenceId = referenceid_notifId;
		incomingMail.notificationType = (String) notificationIdMap.get("notificationtype");
		
		String module;
		
		try
		{
			module = mailAPI.getModuleFromTitle(subject);
			
			// An approval reply overrides any module found in the subject.
			if (mailAPI.isApprovalEmailReply(incomingMail)) {
				module = "Approval";
			}
			
			logger.log(Level.INFO,"module from title::{0}",module);
			
			// Header fallbacks apply only when the subject gave no module and the mail carries
			// reply headers.
			if (module == null && (inReplyTo != null || referencesHeader != null))
			{
				if(replyId_notifId != null)
				{
					module = (String) notificationIdMap.get("module");
				}
				logger.log(Level.INFO, "module from replyid::{0}", module);
				// Example: no module in the subject, no reply-id notification and the flag false,
				// so this step is skipped and a reference-id notification, if present, supplies
				// the module below.
				if(module == null && referencesHeader != null && incomingMail.canCheckReferencesAgainstParentEntity){ //References header is checked against parent entities only when allowed for this mail
					module = mailAPI.getModuleFromReferenceHeader(referencesHeader);
				}
				if(module == null && referenceid_notifId != null){
					module = (String) notificationIdMap.get("module");
				}
				logger.log(Level.INFO,"module from Reference header ::{0}",module);
			}
			incomingMail.module = module;
		}
		catch(Exception ex)
		{
			throw new FetcherException("Exception while getting module of the mail", ex);
		}
		logger.log(Level.INFO,"module identified : {0}",module);
		
		if("Approval".equals(module)) {
			
			// The approval's parent module is kept so purchase approvals can skip attachment
			// upload just below.
			HashMap approvalMap =  ApprovalMailHandler.getInstance().getApprovalId(incomingMail);
			incomingMail.parentModuleForApproval = (String) approvalMap.get("module");
			incomingMail.approvalMap = approvalMap;
		}
		
		if(incomingMail.parentModuleForApproval != null && ("PurchaseRequest".equals(incomingMail.parentModuleForApproval) || "PurchaseOrder".equals(incomingMail.parentModuleForApproval)))
		{
			// no attachments should be uploaded in purchase - approvals
		}
		else
		{
			// Uploads happen before dispatch, so attachments exist whichever handler receives the
			// mail.
			if (incomingMail.hasAttachments)
			{
				mailAPI.uploadAttachment(incomingMail); // upload normal attachments immediately
			}

			if (incomingMail.hasInline)
			{
				mailAPI.uploadInlineImage(incomingMail); // upload inline
			}
		}
		
		if("Request".equals(module))
		{
			reqMailHandler.handleMailObject(incomingMail);
		}
		else if("Change".equals(module))
		{
			chMailHandler.handleMailObject(incomingMail);
		}
		else if("Release".equals(module))
		{
			relMailHandler.handleMailObject(incomingMail);
		}
		else if("Approval".equals(module))
		{
			apprMailHandler.handleMailObject(incomingMail);
		}
		else
		{
			defMailHandler.handleMailObject(incomingMail);
		}
		
		// Runs after dispatch, by which point the Change or Release handler has filled
		// avScanDetails.
		mailAPI.sendAttachmentInlineImagesStrippedNotificationMail(incomingMail);
	}
}
