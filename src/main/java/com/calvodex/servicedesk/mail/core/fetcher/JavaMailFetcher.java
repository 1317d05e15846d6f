/*
 * Fetches mail from a JavaMail folder in batches and, for each message, copies it into an
 * in-memory MimeMessage, hands it to the mail processor and flags it deleted when allowed. Each
 * batch reopens the connection, refreshes the folder, session and store fields, and then closes
 * them before a five second pause. Message ids that come back again are kept in a capped list,
 * which is used to detect a deletion failure that persists across batches. For IMAP connections it
 * also moves messages between the inbox and the error folder, and it can read the first message as
 * a sample.
 */
package com.calvodex.servicedesk.mail.core.fetcher;

import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mail.core.MailScheduleBean;
import com.calvodex.servicedesk.mail.fetcher.FetcherConnectionMap;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailException;

import jakarta.mail.Address;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.util.SharedByteArrayInputStream;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.angus.mail.imap.IMAPMessage;

/**
 * This class implements the mail fetching using javamail protocol. This handles all pop3, imap connections.
 */
public class JavaMailFetcher extends MailFetcher{

    private static Logger logger = Logger.getLogger(JavaMailFetcher.class.getName());
    /**
     * Folder, session, store and protocol flag are all overwritten by loadFromConnectionMap, once
     * per batch, so they always describe the latest connection.
     */
    private Folder folder;
    private Session session;
    private Store store;
    private boolean isIMAP;
    /**
     * Mails still to fetch in this run; it drops by the batch size after each batch.
     */
    private long total_msg_count;
    /**
     * Working list of message ids that came back after processing; it is written to the shared map
     * with updateDeletionErrorMailMap after every batch.
     */
    private ArrayList<String> deletionErrorMails;

    public JavaMailFetcher() {
        sb.append("mailserver type => javamail").append("\n");
        // new ArrayList copies the shared list, so additions here stay local until the batch
        // writes them back.
        deletionErrorMails =new ArrayList(MailFetcher.getDeletionErrorMailMap());
    }

    private void loadFromConnectionMap(FetcherConnectionMap connectionMap) {
        folder = (Folder) connectionMap.getDefaultFolder();
        session = connectionMap.getSessionObject();
        store = connectionMap.getStoreObject();
        isIMAP = connectionMap.isImapConnection();
    }

    @Override
    public void fetchAndProcessMails(MailScheduleBean scheduleBean) throws FetcherException {
        FetcherConnectionMap connectionMap = scheduleBean.getConnectionMap();
        loadFromConnectionMap(connectionMap);
        total_msg_count = connectionMap.getPendingCount();
        logger.log(Level.INFO, "total_msg_count : {0}", total_msg_count);

        long counter = 0;
        long max_process_count = number_of_emails_to_fetch;
        try {
            // The folder and store taken from the schedule's map are closed before the loop,
            // because every batch opens its own connection below.
            mailUtilities.closeResources(folder, store);
            if (mailUtilities.isMailFetchingScheduleRunning()) {
                if (total_msg_count > 0) {
                    // Clamps the batch to the pending count. With 7 pending and a batch size of
                    // 50, a single batch of 7 is fetched.
                    if (total_msg_count <= max_process_count) {
                        max_process_count = total_msg_count;
                    }
                    logger.log(Level.INFO, "Processing mails from 1 to {0}", max_process_count);
                    while (total_msg_count > 0) {
                        preHookForBatchFetching(scheduleBean);
                        try {
                            //After processing particular no of emails, connection will be refreshed
                            connectionMap = mailUtilities.getIncomingConnectionMap(false, "javamail");
                            // Only a result of 1 counts as connected; any other value closes the
                            // new map and ends the run.
                            if(connectionMap.getConnectionResult() != 1){
                                logger.log(Level.SEVERE,"Not able to connect store");
                                mailUtilities.closeResources(connectionMap);
                                return;
                            }
                        } catch (Exception ex) {
                            logger.log(Level.SEVERE, "Exception when getting connection map", ex);
                            return;
                        }
                        loadFromConnectionMap(connectionMap);
                        scheduleBean.setConnectionMap(connectionMap);
                        Message[] messages;
                        try {
                            // Each batch reads positions 1 through max_process_count of the
                            // freshly opened folder. If the folder now holds fewer messages than
                            // that, IndexOutOfBoundsException is raised and reported as a count
                            // mismatch.
                            messages = folder.getMessages(1, (int) max_process_count);
                        } catch (MessagingException excep) {
                            logger.log(Level.SEVERE, "Exception when getting mails.", excep);
                            throw new FetcherException("Error when getting specified messages from the folder", excep, false, true);
                        } catch (IndexOutOfBoundsException arrayE) {
                            String errorMsg = "Mail count mismatch while processing mails in ServiceDesk application.  Possible reason : More than one application might be pointing to same mail box for mail processing.  Please check if any test installation of ServiceDesk application is pointing to the same mail box.";
                            logger.log(Level.SEVERE, errorMsg);
                            throw new FetcherException(errorMsg, arrayE, false, true);
                        } catch (Exception ettn) {
                            String errorMsg = "General Exception - Exception when trying to get messages. SO RETURNING...";
                            logger.log(Level.SEVERE, errorMsg);
                            throw new FetcherException(errorMsg, ettn);
                        }
                        ArrayList<String> mailsPerConnection=new ArrayList<>();
                        String messSubject = "";
                        int msgLength = messages.length;
                        Message messObj;
                        for (int i = 0; i < msgLength; i++) {
                            preHookForMailProcessing(scheduleBean);
                            long startTime = System.currentTimeMillis();
                            String messMsgId;
                            boolean isRecentMail;
                            IncomingMail incomingMail;
                            try {
                                logger.log(Level.INFO, "----------------------------------------------------------");
                                logger.log(Level.INFO, "                      S T A R T                           ");
                                logger.log(Level.INFO, "----------------------------------------------------------");
                                logger.log(Level.INFO, "Process Status:: Start processing message : {0}", i + 1);
                                messObj = messages[i];

                                // Copy the message into a standalone MimeMessage built from its raw bytes
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                messObj.writeTo(bos);
                                bos.close();
                                SharedByteArrayInputStream bis = new SharedByteArrayInputStream(bos.toByteArray());
                                MimeMessage cmsg = new MimeMessage(session, bis);
                                bis.close();
                                incomingMail = new IncomingMail(cmsg);
                                if(isIMAP){
                                    incomingMail.setImapMessage(messObj);
                                }
                                if (cmsg.getHeader("subject") != null) {
                                    // Only the first Subject header is used; an empty subject
                                    // skips MIME decoding.
                                    messSubject = cmsg.getHeader("subject")[0];
                                    if (!messSubject.equals("")) {
                                        messSubject = MailAPI.getInstance().decodeMime(MimeUtility.unfold(messSubject));
                                    }
                                }
                                messMsgId = cmsg.getMessageID();

                                // set incoming mail object in scheduler object to access in catch block
                                scheduleBean.setIncomingMail(incomingMail);
                                isRecentMail = isRecentMail(messMsgId);
                            } catch (Exception ex) {
                                String msg = "Error in accessing : message[" + i + "]";
                                logger.log(Level.SEVERE, msg);
                                MailAPI.getInstance().populateMailLog(new FetcherException("An error occurred while processing an email\n" + msg, null));
                                counter++;
                                long timeTaken = System.currentTimeMillis() - startTime;
                                logger.log(Level.INFO, "Process Status:: Processed Message No. : {0} Time Taken  : {1} ms", new Object[]{counter, timeTaken});
                                continue;
                            }
                            logger.log(Level.INFO, "Processing message with subject : {0} and messageid : {1}", new Object[]{messSubject, messMsgId});
                            logMessageStart( counter,  messMsgId,  messSubject);
                            // Every id reached in this batch is recorded, repeats included;
                            // checkDeletionErrorIsPersistent compares the shared list against
                            // these ids.
                            mailsPerConnection.add(messMsgId);
                            try {
                                if (!isRecentMail) {
                                    logger.log(Level.INFO, "Calling mail processor");
                                    mp.processEMail(scheduleBean);
                                    addToRecentlyProcessed(scheduleBean, messMsgId);
                                } else {
                                    logger.log(Level.INFO, "The mail with messageid : {0} is recently processed and hence the same mail will not be processed again.", messMsgId);
                                    if(!addToDeletionErrorMailList(messMsgId)){
                                        break;
                                    }
                                }
                            } catch (FetcherException me) {
                                handleMailException(scheduleBean, me);
                            }

                            logger.log(Level.INFO, "Before setting the flag to DELETED...");
                            try {
                                // The message is flagged deleted, and its id recorded on the
                                // schedule, only when canDeleteMail allows it. Failures are marked
                                // as delete-flag exceptions before they are handled.
                                if(canDeleteMail(incomingMail)){
                                    messObj.setFlag(Flags.Flag.DELETED, true);
                                    scheduleBean.addToProcessedMessageIds(messMsgId);
                                }
                            } catch (Exception e) {
                                FetcherException me = new FetcherException("Exception occurred while setting delete flag", e);
                                me.setDeleteFlagException(true);
                                handleMailException(scheduleBean,me);
                            }
                            counter++;
                            long timeTaken = System.currentTimeMillis() - startTime;
                            logMessageEnd(timeTaken);
                            logger.log(Level.INFO, "Process Status:: Processed Message No. : {0} Time Taken  : {1} ms", new Object[]{counter, timeTaken});
                        }
                        // The shared list is read here before this batch is written back, so it
                        // holds the ids saved by earlier batches.
                        if (checkDeletionErrorIsPersistent(mailsPerConnection)) {
                            logger.log(Level.INFO, "__outofquota__ : Could not able to Delete Emails. Kindly check the MailBox. In the Meantime, schedule will be running");
                            handleOutOfQuotaError(scheduleBean,null);
                        }
                        else{
                            MailAPI.getInstance().clearOutofQuotaFlag();
                        }
                        updateDeletionErrorMailMap(deletionErrorMails);
                        logger.log(Level.INFO, "Before close resources ...");
                        // The full batch size is subtracted, even when a break or a read failure
                        // left messages unhandled. With 120 pending and batches of 50, the batches
                        // are 50, 50 and then 20 after the clamp at 201.
                        total_msg_count = total_msg_count - max_process_count;
                        logger.log(Level.INFO, "Remaining mails to be fetched in this iteration will be {0}..", total_msg_count);
                        if (total_msg_count > 0) {
                            mailUtilities.closeResources(folder, store);
                            sleepInMilliseconds((long) 5000);

                            if (total_msg_count < max_process_count) {
                                max_process_count = total_msg_count;
                            }
                        }
                    }// end-while
                }
            }
        } finally {
            mailUtilities.closeResources(folder, store);
        }
    }

    @Override
    public void moveMailsToErrorFolder(MailScheduleBean scheduleBean)throws FetcherException{
        try{
            FetcherConnectionMap connectionMap=scheduleBean.getConnectionMap();
            if(!connectionMap.isImapConnection()){
                throw new Exception("This connection is not IMAP");
            }
            IncomingMail incomingMail = scheduleBean.getIncomingMail();
            IMAPMessage imapMessage = incomingMail.getImapMessage();
            Folder inbox = (Folder) connectionMap.getDefaultFolder();
            Folder errorFolder = (Folder)connectionMap.getErrorFolder();
            Message[] msgArr=new Message[]{imapMessage};
            moveMails(inbox,errorFolder,msgArr);
        }
        catch(Exception ex){
            throw new FetcherException("Failed to move the mail to error folder",ex);
        }
    }

    @Override
    public HashMap<String, Integer> moveMailsToInbox(FetcherConnectionMap connectionMap) throws MailException {
        if(connectionMap.isImapConnection()){
             try{
                  HashMap<String,Integer> countMap = new HashMap<>();
                  Folder inbox = (Folder) connectionMap.getDefaultFolder();
                  Folder errorFolder = (Folder)connectionMap.getErrorFolder();
                  errorFolder.open(Folder.READ_WRITE);
                  Message[] msgs = errorFolder.getMessages();
                  moveMails(errorFolder,inbox,msgs);
                  countMap.put("inbox",inbox.getMessageCount());
                  countMap.put("errorFolder",errorFolder.getMessageCount());
                  return countMap;
             }
             catch(MessagingException me){
                 throw new MailException("Exception occurred while moving mails to inbox",me);
             }
        }
        throw new MailException("Not an IMAP connection",null,404);
    }

    /**
     * The copy comes before the delete flag, so messages are removed from the source only after
     * the copy succeeds. Expunge then removes them, which needs the source folder open read-write.
     */
    public static void moveMails(Folder source,Folder target,Message[] msgs) throws MessagingException{
        source.copyMessages(msgs, target);
        source.setFlags(msgs, new Flags(Flags.Flag.DELETED),true);
        source.expunge();
    }

    @Override
    public void closeResources(MailScheduleBean mailScheduleBean){
        mailUtilities.closeResources(mailScheduleBean.getConnectionMap());
    }

    @Override
    public HashMap<String,String> getSampleMail(FetcherConnectionMap connectionMap) throws MailException {
        try {
            Folder folder = (Folder) connectionMap.getDefaultFolder();
            HashMap<String, String> mail = new HashMap();
            folder.open(Folder.READ_WRITE);
            Message[] message = folder.getMessages(1, 1);
            MimeMessage messObj = (MimeMessage) message[0];
            mail.put("subject", messObj.getSubject());
            Address[] address;
            String fromAddress;
            // Takes the first From address and reparses it to keep only the bare address; with no
            // From header, "Not Provided" is stored instead.
            if ((address = messObj.getFrom()) != null) {
                String fH = address[0].toString();
                InternetAddress in = new InternetAddress(fH);
                fromAddress = in.getAddress();
            } else {
                fromAddress = "Not Provided";
            }
            mail.put("fromAddress", fromAddress);
            mail.put("sentDate", getFormattedDate(messObj.getSentDate()));
            return mail;
        } catch (MessagingException me) {
            throw new MailException("Failed to get messages", me);
        } catch (Exception ex) {
            throw new MailException("Failed to get sentdate value", ex);
        } finally {
            mailUtilities.closeResources(connectionMap);
        }
    }
    
    /**
     * Returns false without adding once the list holds 20 ids, and that stops the current batch.
     * An id already present is not added twice, but the call still returns true.
     */
    public boolean addToDeletionErrorMailList(String messageId){
        if(deletionErrorMails.size() == 20){
            return false;
        }
        if (!isDeletionErrorMail(messageId)) {
            deletionErrorMails.add(messageId);
            logger.log(Level.INFO, "__errormail__ : {0} added to deletionErrorMap", messageId);
        }
        return true;
    }
    
    public boolean isDeletionErrorMail(String messageId){
        if(deletionErrorMails.contains(messageId)){
            return true;
        }
        return false;
    }
    
    /**
     *
     * @param processedMails from skipMap and current processed mails
     * @return is Deletion holding Error mails from previous iteration also in current iteration
     */
    public boolean checkDeletionErrorIsPersistent( ArrayList<String> processedMails){
        ArrayList<String> deletionMapOfCurrentPortal = MailFetcher.getDeletionErrorMailMap();
        if(deletionMapOfCurrentPortal.isEmpty())
            return false;
        for(String str : deletionMapOfCurrentPortal){
                if(!processedMails.contains(str)){
                    logger.log(Level.INFO, "__errormail__ : Clearing skipMap entries since, deletion error mail {0} not present in current iteration",str);
                    deletionErrorMails.clear();
                    return false;
                }
        } 
        return (deletionMapOfCurrentPortal.size() >= 10);
    }

}
