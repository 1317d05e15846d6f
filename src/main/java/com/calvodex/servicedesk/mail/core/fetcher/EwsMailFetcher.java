/*
 * Fetches mail from an Exchange Web Services inbox in pages and passes each item to the shared
 * processor. It also moves mails between the error folder and the inbox and reads one sample mail.
 * fetchAndProcessMails reads each page oldest-first and reconnects before every page after the
 * first. For each item it marks the item read, processes it unless its message id was handled
 * recently, then soft-deletes it when allowed. Per-mail failures are logged and skipped unless a
 * FetcherException asks to stop fetching. The state it relies on comes from MailFetcher: sb,
 * mailUtilities, mp and the hook and log helpers.
 */
package com.calvodex.servicedesk.mail.core.fetcher;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mail.core.MailScheduleBean;
import com.calvodex.servicedesk.mail.fetcher.FetcherConnectionMap;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailException;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.SortDirection;
import microsoft.exchange.webservices.data.core.enumeration.service.ConflictResolutionMode;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.definition.PropertyDefinitionBase;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.ItemView;

public class EwsMailFetcher extends MailFetcher
{

	private static Logger logger = Logger.getLogger(EwsMailFetcher.class.getName());

	public EwsMailFetcher() {
		// Records the server type in the debug buffer inherited from MailFetcher.
		sb.append("mailserver type => ews").append("\n");
	}

	@Override
	public void fetchAndProcessMails(MailScheduleBean scheduleBean) throws FetcherException
	{
		// Counts items across all pages. It numbers the log lines, and any value above zero
		// triggers a reconnect before the next page.
		int counter = 0;

		// When the fetching schedule is not running, the method returns without touching the
		// mailbox.
		if (mailUtilities.isMailFetchingScheduleRunning())
		{
			FetcherConnectionMap connectionMap = scheduleBean.getConnectionMap();
			ExchangeService service = connectionMap.getExchangeServiceObject();
			// Each pass subtracts the size requested for that page, not the number findItems
			// actually returned. The loop therefore ends once the requested sizes add up to the
			// starting pending count.
			long total_msg_count = connectionMap.getPendingCount();
			logger.log(Level.INFO, "total_msg_count : {0}", total_msg_count);
			long max_process_count = getPageSize(total_msg_count);
			IncomingMail incomingMail = null;
			boolean canProcessUsingMime = scheduleBean.canProcessUsingMime("ews");
			while (total_msg_count > 0)
			{
				preHookForBatchFetching(scheduleBean);
				try
				{
					// The first page uses the bean's existing connection. Any later page opens a
					// new one, and a result other than 1, or an exception, ends the whole fetch
					// quietly.
					if (counter != 0)
					{
						connectionMap = MailUtilities.getInstance().getIncomingConnectionMap(false, "ews");
						if (connectionMap.getConnectionResult() != 1)
						{
							logger.log(Level.INFO, "Failed to connect to ExchangeService");
							return;
						}
						service = connectionMap.getExchangeServiceObject();
						scheduleBean.setConnectionMap(connectionMap);
					}
				}
				catch (Exception ex)
				{
					logger.log(Level.INFO, "Failed to connect to ExchangeService");
					return;
				}

				FindItemsResults<Item> inboxEmailResults;
				try
				{
					// Sorting by ascending receive time takes the oldest mails first. Items that
					// are not deleted stay in the inbox and can come back in a later page, and the
					// recent-mail check keeps them from being processed twice.
					ItemView view = new ItemView((int) max_process_count);
					view.getOrderBy().add(ItemSchema.DateTimeReceived, SortDirection.Ascending);

					inboxEmailResults = service.findItems(WellKnownFolderName.Inbox, view);

					// Loads MimeContent together with the first-class properties in one batch
					// call, because both branches below read getMimeContent.
					PropertySet propertySet = new PropertySet(BasePropertySet.FirstClassProperties, new PropertyDefinitionBase[] {ItemSchema.MimeContent});

					service.loadPropertiesForItems(inboxEmailResults, propertySet);
				}
				catch (Exception ex)
				{
					logger.log(Level.INFO, "Exception in getting the mails from the mailbox", ex);
					return;
				}

				for (Item inboxItem : inboxEmailResults.getItems())
				{
					preHookForMailProcessing(scheduleBean);
					long startTime = System.currentTimeMillis();

					try
					{
						String messSubject;
						String messMsgId;

						logger.log(Level.INFO, "Going to process using MIME ?::{0}", canProcessUsingMime);
						// In MIME mode the raw content is parsed with MailAPI's default session. A
						// missing subject header gives "", and a folded header is unfolded before
						// MIME decoding. Otherwise the item is bound twice through EWS, which
						// costs extra server calls.
						if (canProcessUsingMime)
						{
							MimeMessage mimeMessage = new MimeMessage(MailAPI.defaultSession, new ByteArrayInputStream(inboxItem.getMimeContent().getContent()));
							String[] subjectHeader = mimeMessage.getHeader("subject");
							messSubject = subjectHeader == null ? "" : MailAPI.getInstance().decodeMime(MimeUtility.unfold(subjectHeader[0]));
							messMsgId = mimeMessage.getMessageID();
							incomingMail = new IncomingMail(mimeMessage, inboxItem);
						}
						else
						{
							Item inboxBoundItem = Item.bind(service, inboxItem.getId(), PropertySet.FirstClassProperties);
							EmailMessage emailMessage = EmailMessage.bind(service, inboxBoundItem.getId());

							messSubject = emailMessage.getSubject();
							messMsgId = emailMessage.getInternetMessageId();
							incomingMail = new IncomingMail(emailMessage);
						}
						// new String without a charset decodes the MIME bytes with the platform
						// default charset.
						String messageContent = new String(inboxItem.getMimeContent().getContent());
						incomingMail.setEwsMimeContent(messageContent);

						logger.log(Level.INFO, "----------------------------------------------------------");
						logger.log(Level.INFO, "                      S T A R T E W S                          ");
						logger.log(Level.INFO, "----------------------------------------------------------");

						logger.log(Level.INFO, "Process Status:: Start processing message : {0}", counter + 1);
						logger.log(Level.INFO, "Processing message with subject : {0} and messageid: {1}", new Object[] {messSubject,messMsgId});

						logMessageStart(counter, messMsgId, messSubject);

						// Checked before processing, while the id is recorded only after
						// processEMail returns normally. A mail whose processing threw can
						// therefore be tried again on a later run.
						boolean isRecentMail = isRecentMail(messMsgId);

						// The bean now carries the current mail, and moveMailsToErrorFolder and
						// the handlers read it from there.
						scheduleBean.setIncomingMail(incomingMail);
						// A failure to mark the item read is only logged, and processing
						// continues.
						try
						{
							((EmailMessage)(Object)inboxItem).setIsRead(true);
							inboxItem.update(ConflictResolutionMode.AlwaysOverwrite);
						}
						catch (Exception ex)
						{
							logger.log(Level.SEVERE, "Exception in setting the read flag for the mail", ex);
						}
						try
						{
							if(!isRecentMail)
							{
								mp.processEMail(scheduleBean);
								addToRecentlyProcessed(scheduleBean, messMsgId);
							}
							else
							{
								logger.log(Level.INFO, "The mail with messageid : {0} is recently processed and hence the same mail will not be processed again.", messMsgId);
							}
						}
						catch (FetcherException me)
						{
							// The failure goes to handleMailException, and deletion is still
							// attempted afterwards.
							handleMailException(scheduleBean, me);
						}
						logger.log(Level.INFO, "Before setting the flag to DELETED...");
						try
						{
							// Uses a soft delete. The message id joins the processed ids only
							// after the delete call succeeds.
							if (canDeleteMail(incomingMail))
							{
								logger.log(Level.INFO, "delete mode start");
								inboxItem.delete(DeleteMode.SoftDelete);
								MailAPI.getInstance().clearOutofQuotaFlag();
								logger.log(Level.INFO, "delete mode end");
								scheduleBean.addToProcessedMessageIds(messMsgId);
							}
						}
						catch (Exception e)
						{
							// Flags the exception as a delete failure so handleMailException can
							// tell it apart from a processing failure.
							FetcherException me = new FetcherException("Exception while setting delete flag", e);
							me.setDeleteFlagException(true);
							handleMailException(scheduleBean, me);
						}
					}
					catch (FetcherException me)
					{
						// Rethrowing ends the fetch for all remaining items and pages. A
						// FetcherException without the stop flag is dropped with no log entry
						// here.
						if (me.isStopMailFetching())
						{
							throw me;
						}
					}
					catch (Exception sle)
					{
						// Any other error is logged and written to the mail log, with the subject
						// if it can still be read from the item.
						logger.log(Level.SEVERE, "Error in accessing : message[" + counter + "]", sle);
						String subject = "";
						try
						{
							subject = inboxItem.getSubject();
						}
						catch (Exception ex)
						{
							logger.log(Level.SEVERE, "Error in accessing the subject of the mail", ex);
						}
						String msg = "Error in accessing a mail[" + counter + "]. \nSubject of the mail : " + subject;
						MailAPI.getInstance().populateMailLog(new FetcherException("An error occurred while processing an email\n" + msg, null));
					}
					// Increments whatever the outcome. If building this item's IncomingMail
					// failed, the variable still holds the previous mail, so the log line below
					// shows that mail's id.
					counter++;
					long timeTaken = (System.currentTimeMillis() - startTime);
					logMessageEnd(timeTaken);
					logger.log(Level.INFO, "Process Status:: Processed Message No. : {0} Time Taken  : {1} ms for {2}", new Object[] {counter, timeTaken, incomingMail == null ? "null" : incomingMail.getMessageId()});
					logger.log(Level.INFO,"Going to update the pending mail count");
				}
				// The pause also runs after the final page.
				sleepInMilliseconds(5000);
				total_msg_count = total_msg_count - max_process_count;
				max_process_count = getPageSize(total_msg_count);
			}
		}
	}

	@Override
	public void moveMailsToErrorFolder(MailScheduleBean scheduleBean) throws FetcherException
	{
		try
		{
			FetcherConnectionMap connectionMap = scheduleBean.getConnectionMap();
			Folder errorFolder = (Folder) connectionMap.getErrorFolder();

			// In MIME mode the mail was built from the parsed MimeMessage plus the EWS item, so
			// the stored item is moved rather than the message object.
			Item emailMessage = scheduleBean.canProcessUsingMime("ews") ? scheduleBean.getIncomingMail().getEwsItem() : (Item) scheduleBean.getIncomingMail().getMessage();

			moveMails(errorFolder, Collections.singletonList(emailMessage));
		}
		catch (Exception ex)
		{
			throw new FetcherException("Failed to move the mail to error folder", ex);
		}
	}

	/**
	 * Items move one at a time. If one move fails, the items already moved stay in the target
	 * folder and the exception reaches the caller.
	 */
	private static void moveMails(Folder targetFolder, List<Item> messageList) throws Exception
	{
		FolderId folderId = targetFolder.getId();
		for (Item item : messageList) {
			item.move(folderId);
		}
	}

	/**
	 * Reads up to errorMailsCount items from the error folder and moves them into the inbox. It
	 * first estimates the counts, e.g. an inbox of 10 plus 4 moved gives 14 and 0. Those estimates
	 * are replaced with fresh counts from a new connection when they are available. A failure
	 * during the recount keeps the estimates.
	 */
	@Override
	public HashMap<String, Integer> moveMailsToInbox(FetcherConnectionMap connectionMap) throws MailException
	{
		try
		{
			Folder errorFolder = (Folder) connectionMap.getErrorFolder();
			Folder inbox = (Folder) connectionMap.getDefaultFolder();

			long errorMailsCount = connectionMap.getErrorMailsCount();
			ItemView view = new ItemView((int) errorMailsCount);
			FindItemsResults<Item> findItemsResults = errorFolder.findItems(view);

			long inboxCount = inbox.getTotalCount() + errorMailsCount;
			moveMails(inbox, findItemsResults.getItems());

			HashMap<String, Integer> countMap = new HashMap<>();
			countMap.put("inbox", (int) inboxCount);
			countMap.put("errorFolder", 0);
			try
			{
				logger.log(Level.INFO,"Going to get count of inbox and error folder again");
				connectionMap = MailUtilities.getInstance().getIncomingConnectionMap(true, "ews");
				Long count = connectionMap.getPendingCount();
				if(count != null)
				{
					countMap.put("inbox", count.intValue());
				}
				count = connectionMap.getErrorMailsCount();
				if(count != null)
				{
					countMap.put("errorFolder", count.intValue());
				}
			}
			catch(Exception ex)
			{
				logger.log(Level.INFO,"Exception in getting the count of folders");
			}
			return countMap;
		}
		catch (Exception ex)
		{
			throw new MailException("Failed to move mails to inbox", ex);
		}
	}

	/**
	 * Returns the subject, sender address and formatted sent date of the oldest inbox mail. An
	 * empty inbox makes get(0) throw, which surfaces as a MailException.
	 */
	@Override
	public HashMap<String,String> getSampleMail(FetcherConnectionMap connectionMap) throws MailException
	{
		try
		{
			ExchangeService service = connectionMap.getExchangeServiceObject();
			ItemView view = new ItemView(1);
			view.getOrderBy().add(ItemSchema.DateTimeReceived, SortDirection.Ascending);

			FindItemsResults<Item> findResults = service.findItems(WellKnownFolderName.Inbox, view);

			service.loadPropertiesForItems(findResults, PropertySet.FirstClassProperties);

			EmailMessage message = (EmailMessage) findResults.getItems().get(0);
			HashMap<String,String> mail = new HashMap<String,String>();
			mail.put("subject",message.getSubject());
			mail.put("fromAddress",message.getFrom().getAddress());
			mail.put("sentDate",getFormattedDate(message.getDateTimeSent()));

			return mail;
		}
		catch (Exception ex)
		{
			throw new MailException("Failed to get messages", ex);
		}
	}

}
