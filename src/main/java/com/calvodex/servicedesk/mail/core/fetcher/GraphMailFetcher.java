/*
 * Pulls mail from a mailbox through a Microsoft Graph client in batches and feeds each message
 * into processing, and also moves messages between the error folder and the default folder and
 * reads one sample mail. In fetchAndProcessMails the pending count from the connection map and
 * getPageSize set how many messages each request asks for. Each message becomes an IncomingMail,
 * built either from its raw MIME content or from Graph fields. That IncomingMail is stored on the
 * MailScheduleBean before mp.processEMail runs, and moveMailsToErrorFolder reads it back from the
 * bean, so it only works after setIncomingMail for the current message.
 */
package com.calvodex.servicedesk.mail.core.fetcher;

import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mail.core.MailScheduleBean;
import com.calvodex.servicedesk.mail.fetcher.FetcherConnectionMap;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mailutils.graph.GraphUtil;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.MessageMoveParameterSet;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.MessageCollectionPage;
import com.microsoft.graph.requests.MessageCollectionRequest;
import com.microsoft.graph.requests.MessageCollectionRequestBuilder;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Request;

public class GraphMailFetcher extends MailFetcher{
    private static Logger logger = Logger.getLogger(GraphMailFetcher.class.getName());
    @SuppressWarnings("unchecked")
	public GraphMailFetcher(){
		sb.append("mailserver type => graph").append("\n");
	}
    /**
     * Does nothing unless the schedule-running flag is set. Each pass asks for the first page of
     * the Inbox again with no skip, so later mails are reached only as earlier ones leave the
     * Inbox. Mails still there are caught by the recent-mail check.
     */
    public void fetchAndProcessMails(MailScheduleBean scheduleBean) throws FetcherException {
        if (mailUtilities.isMailFetchingScheduleRunning()) {
            FetcherConnectionMap connectionMap = scheduleBean.getConnectionMap();
            GraphServiceClient<Request> graphServiceClient =  connectionMap.getGraphClientObject();
            long total_msg_count = connectionMap.getPendingCount();
            logger.log(Level.INFO, "total_msg_count : {0}", total_msg_count);
            // The batch size is recomputed from the remaining count after every pass. A pending
            // count of zero or less skips the loop entirely.
            long max_process_count = getPageSize(total_msg_count);
            logger.log(Level.INFO, "Processing mails from 1 to {0}", max_process_count);
            long counter = 0;
            Boolean canProcessUsingMime = scheduleBean.canProcessUsingMime("graph");
            // With 25 pending and getPageSize giving 10, 10 and then 5, the count goes 25, 15, 5,
            // 0 and the loop ends. It also ends as soon as the count drops below zero.
            while (total_msg_count > 0) {
                preHookForBatchFetching(scheduleBean);
                MessageCollectionPage page;
                try {
                    // MIME mode asks only for basic fields because the body is fetched per message
                    // later. API mode expands attachments and two extended properties by id in the
                    // same request, so no further reads are needed.
                    if (canProcessUsingMime) {
                        page = graphServiceClient.me().mailFolders("Inbox").messages().buildRequest().top((int)max_process_count).orderBy("createdDateTime").select(GraphUtil.getBasicSelect()).get();
                    } else {
                        page = graphServiceClient.me().mailFolders("Inbox").messages().buildRequest().top((int)max_process_count).expand("attachments,singleValueExtendedProperties($filter=id eq 'String 0x007D' or id eq 'LONG 0x0E08')").orderBy("createdDateTime").select(GraphUtil.getAllSelect()).get();
                    }
                } catch (ClientException ce) {
                    logger.log(Level.INFO, "Exception in getting the mails from the mailbox", ce);
                    return;
                }
                if (page == null) {
                    logger.log(Level.INFO, "MessageCollectionPage is null. So, completing the current schedule");
                    return;
                }
                List<Message> messageList = page.getCurrentPage();
                for (Message message : messageList) {
                    preHookForMailProcessing(scheduleBean);
                    long startTime = System.currentTimeMillis();
                    logger.log(Level.INFO, "----------------------------------------------------------");
                    logger.log(Level.INFO, "                      S T A R T G R A P H                          ");
                    logger.log(Level.INFO, "----------------------------------------------------------");
                    logger.log(Level.INFO, "Process Status:: Start processing message : {0}", counter+1);
                    String messSubject = null;
                    String messMsgId;
                    IncomingMail incomingMail;
                    if (canProcessUsingMime) {
                        logger.log(Level.INFO, "Processing Graph using MIME");
                        // MIME mode costs one extra request per message for its raw content, which
                        // is parsed with MailAPI.defaultSession.
                        InputStream mimeContentStream = graphServiceClient.me().messages(message.id).content().buildRequest().get();
                        MimeMessage mimeMessage = null;
                        try {
                            mimeMessage = new MimeMessage(MailAPI.defaultSession, mimeContentStream);
                            String[] subjectHeader = mimeMessage.getHeader("subject");
                            if (subjectHeader != null) {
                                // Only the first subject header is used. It is unfolded before
                                // MIME decoding so that a subject split across lines reads as one
                                // line.
                                messSubject = MailAPI.getInstance().decodeMime(MimeUtility.unfold(subjectHeader[0]));
                            }
                            messMsgId = mimeMessage.getMessageID();
                            incomingMail = new IncomingMail(mimeMessage, message);
                        } catch (Exception e) {
                        	// Any parse failure is rethrown as a FetcherException. It leaves the
                        	// loop and ends the run, and later messages in the page are not
                        	// touched.
                        	throw new FetcherException("Exception while processing graph using MIME : "+e.getMessage(), e,false,true);
                        }
                    } else {
                        logger.log(Level.INFO, "Processing Graph using API");
                        messSubject = message.subject;
                        messMsgId = message.internetMessageId;
                        incomingMail = new IncomingMail(message);
                    }
                    logger.log(Level.INFO, "Processing message with subject : {0} and messageid : {1}", new Object[]{messSubject, messMsgId});
                    // processEMail and moveMailsToErrorFolder read the current mail from the bean,
                    // so this must run before either of them.
                    scheduleBean.setIncomingMail(incomingMail);
                    logMessageStart(counter, messMsgId, messSubject);
                    try {
                        // Boolean.TRUE.equals treats a null flag as false. The mail is marked read
                        // only when a read receipt was requested, and a failure here is logged
                        // without stopping processing.
                        if (Boolean.TRUE.equals(message.isReadReceiptRequested)) {
                            logger.log(Level.INFO, "Going to update isRead");
                            Message patchMessage = new Message();
                            patchMessage.isRead = true;
                            patchMessage = scheduleBean.getConnectionMap().getGraphClientObject().me().messages(message.id).buildRequest().patch(patchMessage);
                            logger.log(Level.INFO, "isRead updated as {0}", patchMessage.isRead);
                        }
                    } catch (Exception ex) {
                        logger.log(Level.INFO, "Exception while setting read flag to the mail", ex);
                    }
                    // Duplicates are spotted by message id. A recent mail is skipped, but it still
                    // goes through the delete check below.
                    boolean isRecentMail = isRecentMail(messMsgId);
                    if (!isRecentMail) {
                        try {
                            mp.processEMail(scheduleBean);
                            // The id is recorded only after processing succeeds. A
                            // FetcherException goes to handleMailException, while other exceptions
                            // leave the method.
                            addToRecentlyProcessed(scheduleBean, messMsgId);
                        } catch (FetcherException me) {
                            handleMailException(scheduleBean, me);
                        }
                    } else {
                        logger.log(Level.INFO, "The mail with messageid : {0} is recently processed and hence the same mail will not be processed again.", messMsgId);
                    }
                    try {
                        // Deletion depends only on canDeleteMail, whether or not the mail was
                        // processed in this pass. A successful delete clears the out-of-quota flag
                        // and records the message id on the bean.
                        if (canDeleteMail(incomingMail)) {
                            logger.log(Level.INFO, "Going to set delete flag to mail");
                            graphServiceClient.me().messages(message.id).buildRequest().delete();
                            MailAPI.getInstance().clearOutofQuotaFlag();
                            logger.log(Level.INFO, "Successfully deleted the mail");
                            scheduleBean.addToProcessedMessageIds(messMsgId);
                        }
                    } catch (ClientException ce) {
                    	// A failed delete is marked as a delete-flag exception so that
                    	// handleMailException can tell it apart from a processing failure.
                    	FetcherException me = new FetcherException("Exception while setting delete flag", ce);
                    	me.setDeleteFlagException(true);
                        handleMailException(scheduleBean, me);
                    }
                    // The counter runs across all pages and numbers the log lines, so the first
                    // message of the second batch logs as counter+1 after the first batch.
                    counter++;
                    long timeTaken = System.currentTimeMillis() - startTime;
                    logMessageEnd(timeTaken);
                    logger.log(Level.INFO, "Process Status:: Processed Message No. : {0} Time Taken  : {1} ms for {2}", new Object[]{counter, timeTaken, incomingMail.getMessageId()});
                }
                // The full batch size is subtracted even when the page returned fewer messages.
                total_msg_count = total_msg_count - max_process_count;
                max_process_count = getPageSize(total_msg_count);
            }
        }
    }
    
    /**
     * In MIME mode the Graph message is kept separately inside IncomingMail. In API mode
     * getMessage holds the Graph message itself, so it is cast back. Only Graph client errors are
     * wrapped as FetcherException.
     */
    public void moveMailsToErrorFolder(MailScheduleBean scheduleBean) throws FetcherException {
		try {
			FetcherConnectionMap connectionMap = scheduleBean.getConnectionMap();
			MailFolder errorFolder = (MailFolder) connectionMap.getErrorFolder();
			Message originalMessage = scheduleBean.canProcessUsingMime("graph") ? scheduleBean.getIncomingMail().getGraphMessage() : (Message) scheduleBean.getIncomingMail().getMessage();
			GraphServiceClient<Request> graphServiceClient =  connectionMap.getGraphClientObject();
            graphServiceClient.me().messages(originalMessage.id).move(MessageMoveParameterSet.newBuilder().withDestinationId(errorFolder.id).build()).buildRequest().post();
		} catch (ClientException ce) {
			throw new FetcherException("Failed to move the mail to error folder", ce);
		}
	}
    
    /**
     * Moves every message in the error folder to the default folder, one move request per message.
     * If a move fails, the messages moved before it stay moved and a MailException is thrown.
     */
    public HashMap<String, Integer> moveMailsToInbox(FetcherConnectionMap connectionMap) throws MailException {
        HashMap<String, Integer> countMap = new HashMap();
        MailFolder inboxFolder = (MailFolder) connectionMap.getDefaultFolder();
        MailFolder errorFolder = (MailFolder) connectionMap.getErrorFolder();
        GraphServiceClient<Request> graphServiceClient =  connectionMap.getGraphClientObject();
        // The starting counts come from the folder objects as they were loaded, which may be older
        // than the mailbox itself.
        Integer inbox = inboxFolder.totalItemCount;
        Integer error = errorFolder.totalItemCount;
        try {
            List<Message> messages = getMessagesList(errorFolder.id, graphServiceClient);
            for (Message message : messages) {
                graphServiceClient.me().messages(message.id).move(MessageMoveParameterSet.newBuilder().withDestinationId(inboxFolder.id).build()).buildRequest().post();
            }
            // This is an estimate: with 5 in the inbox and 3 in the error folder the map first
            // holds 8 and 0. Live counts then replace those values where the count requests return
            // them.
            inbox += error;
            countMap.put("inbox", inbox);
            countMap.put("errorFolder", 0);
            try {
                logger.log(Level.INFO, "Going to get count of inbox and error folder again");
                Long count = graphServiceClient.me().mailFolders(inboxFolder.id).messages().count().buildRequest().get();
                if (count != null) {
                    countMap.put("inbox", count.intValue());
                }
                count = graphServiceClient.me().mailFolders(errorFolder.id).messages().count().buildRequest().get();
                if (count != null) {
                    countMap.put("errorFolder", count.intValue());
                }
            } catch (Exception ex) {
                // If the recount fails, the estimated values are returned instead.
                logger.log(Level.INFO, "Exception in getting the count of folders");
            }
            return countMap;
        } catch (ClientException ce) {
            throw new MailException("Failed to move the message", ce);
        }
    }
    
    /**
     * Follows getNextPage links until none remain, gathering every message with basic fields. A
     * null folder id returns an empty list without any request.
     */
    private List<Message> getMessagesList(String folderId, GraphServiceClient<Request> graphServiceClient) throws ClientException {
        List<Message> messagesList = new LinkedList();
        if (folderId != null) {
            MessageCollectionPage messages = graphServiceClient.me().mailFolders(folderId).messages().buildRequest().select(GraphUtil.getBasicSelect()).get();
            while (messages != null) {
                messagesList.addAll(messages.getCurrentPage());
                if (messages.getNextPage() != null) {
                    messages = messages.getNextPage().buildRequest().get();
                } else {
                    messages = null;
                }
            }
        }
        return messagesList;
    }
    
    /**
     * Reads a single message, the first by createdDateTime, from the default folder and returns
     * its subject, sender address and formatted sent date under fixed keys.
     */
    public HashMap<String, String> getSampleMail(FetcherConnectionMap connectionMap) throws MailException {
        try {
            MailFolder defaultFolder = (MailFolder) connectionMap.getDefaultFolder();
            MessageCollectionPage messages =  connectionMap.getGraphClientObject().me().mailFolders(defaultFolder.id).messages().buildRequest().select(GraphUtil.getSampleMailSelect()).top(1).orderBy("createdDateTime").get();
            // An empty mailbox raises MailException with code 407. The first catch below rethrows
            // it unchanged, so that code reaches the caller.
            if (messages == null || messages.getCurrentPage().isEmpty()) {
                throw new MailException("Mailbox is empty", null, 407);
            }
            Message message = messages.getCurrentPage().get(0);
            HashMap<String,String> mail = new HashMap();
            mail.put("subject", message.subject);
            mail.put("fromAddress", message.from.emailAddress.address);
            mail.put("sentDate", getFormattedDate(message.sentDateTime));
            return mail;
        } catch (MailException me) {
            logger.log(Level.SEVERE, "Exception in getting mails", me);
            throw me;
        } catch (ClientException ce) {
            logger.log(Level.SEVERE, "Exception in getting mails", ce);
            throw new MailException("Exception in getting mails", ce);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getting mails", ex);
            throw new MailException("Exception in getting mails", ex);
        }
    }
}
