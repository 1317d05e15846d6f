/*
 * Runs one mail-fetching schedule per helpdesk and routes the failures that occur while mail is
 * fetched and processed. getFetcherClass picks a JavaMail, EWS or Graph subclass from the
 * configured incoming server and attaches that server's connection map. canStartMailFetching
 * claims a per-helpdesk slot in a static map. startFetching then runs init, checkConnectivity and
 * the subclass's fetchAndProcessMails, sends any FetcherException to handleScheduleException, and
 * always ends in onComplete, which releases the slot and the thread-local state. A failure on a
 * single mail goes through handleMailException, which may skip the mail, move it to the error
 * folder, end the current schedule, or stop fetching. Static maps keyed by the helpdesk id in
 * MDHThreadLocal carry running schedules, connectivity retries, skipped mails and deletion errors
 * from one schedule to the next.
 */
package com.calvodex.servicedesk.mail.core.fetcher;

import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.mailutils.MailProcessor;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mail.core.MailScheduleBean;
import com.calvodex.servicedesk.mail.core.ProcessMessageHandler;
import com.calvodex.servicedesk.mail.core.util.ErrorMailUtil;
import com.calvodex.servicedesk.mail.fetcher.FetcherConnectionMap;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailConstants;
import com.calvodex.servicedesk.mailutils.MailException;
import com.microsoft.graph.http.GraphServiceException;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;

/**
 * Subclasses supply the mailbox-specific fetch, sample and move operations, and this class holds
 * the shared scheduling and error routing. Each getFetcherClass call creates a new instance, and
 * the summary builder is never cleared, so reusing an instance would carry an earlier run's
 * summary into the next log.
 */
public abstract class MailFetcher implements MailFetcherIfc
{

    private static Logger logger = Logger.getLogger(MailFetcher.class.getName());
    /**
     * Upper bound on the batch size that getPageSize returns.
     */
    static Long number_of_emails_to_fetch = 20L;
    /**
     * Maps a helpdesk id to the name of the thread that is running its schedule. putIfAbsent on
     * this concurrent map makes claiming a slot a single atomic step.
     */
    private static ConcurrentHashMap<Long, String> runningMailFetchingSchedules = new ConcurrentHashMap<>();
    /**
     * Per-helpdesk connectivity retry counter. checkConnectivity resets it to 0 after a successful
     * connection.
     */
    private static HashMap<Long, Long> portalBasedConnectivityRetries = new HashMap<>();
    /**
     * Per-helpdesk map of skipped message ids, kept between schedules. onComplete writes it back
     * through updateSkipMailMap.
     */
    public static ConcurrentHashMap<Long, HashMap<String, Integer>> skipMailMap = new ConcurrentHashMap<>();
    /**
     * Per-helpdesk list of deletion-error entries, read and replaced through
     * getDeletionErrorMailMap and updateDeletionErrorMailMap.
     */
    public static ConcurrentHashMap<Long, ArrayList<String>> deletionErrorMailMap = new ConcurrentHashMap<>();

    //Common instances 
    MailProcessor mp = MailProcessor.getInstance();
    MailUtilities mailUtilities = MailUtilities.getInstance();
    MailAPI mailAPI = MailAPI.getInstance();

    /**
     * Null until getFetcherClass assigns it after the fetcher is constructed. checkConnectivity,
     * moveMailsToInbox, getSampleMail and closeResources all read it.
     */
    FetcherConnectionMap connectionMap;
    /**
     * Collects one line per processed mail through logMessageStart and logMessageEnd. onComplete
     * logs it and passes its text to clearSkipMapEntries.
     */
    StringBuilder sb = new StringBuilder();

    @Override
    public void init() throws FetcherException
    {
        logger.log(Level.INFO, "Going to add 'mailflow' key in MDHThreadLocal");
        // onComplete removes this key again, so init and onComplete bracket each schedule on the
        // same thread.
        MDHThreadLocal.setAdditionalInfo("mailflow", true);
        ChangeManagementUtil.getInstance();
        // Clears whatever the ChangeManagementUtil thread-local holds for this thread, so a value
        // left by earlier work on the thread is not seen during mail processing.
        ChangeManagementUtil.thLocalRef.set(null);
    }

    /**
     * A null context yields a null id, which is only logged. canStartMailFetching then returns
     * null without claiming a slot.
     */
    private static Long getHelpDeskId(TaskContext context) throws Exception
    {
        Long helpdeskid = null;
        if (context != null)
        {
            helpdeskid = MailUtilities.getInstance().getHelpdeskIdForScheduleId(context.getScheduleID());
        }
        else
        {
            logger.log(Level.INFO, "Task context is null");
        }
        logger.log(Level.INFO, "Helpdeskid from context {0}", helpdeskid);
        return helpdeskid;
    }

    /**
     * Returns the helpdesk id once this thread owns that helpdesk's slot. It returns null when no
     * id is found, or when the helpdesk is retired or its license has expired, in which case the
     * schedule is also stopped. The polling loop has no timeout and waits as long as another
     * thread holds the slot. The slot is freed by removeScheduleStartEntry, which onComplete calls
     * on the same thread.
     */
    public static Long canStartMailFetching(TaskContext context) throws Exception
    {
        Long helpdeskid = getHelpDeskId(context);
        if (helpdeskid != null)
        {
            if (MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(helpdeskid))
            {
                String message = "The current helpdesk " + MDHSettings.getInstance().getHelpdeskName(helpdeskid) + " is either retired / license expired. Hence, stopping the mail fetching schedule";
                logger.log(Level.INFO, message);
                // stopMailFetchingSchedule is given no helpdesk id, so the helpdesk details are
                // loaded into the thread-local first.
                MDHThreadLocal.loadHelpdeskDetails(helpdeskid);
                MailUtilities.getInstance().stopMailFetchingSchedule(message);
                return null;
            }
            else
            {
                // For example, if thread A holds helpdesk 7, thread B sleeps 5 s and retries, over
                // and over, until A's onComplete removes the entry.
                boolean canStartSchedule = putScheduleStartEntry(helpdeskid, Thread.currentThread().getName());
                while (!canStartSchedule)
                {
                    logger.log(Level.INFO, "Another instance of mail fetching schedule is running for this portal. So, putting this thread to sleep for 5s");
                    Thread.sleep(5000);
                    canStartSchedule = putScheduleStartEntry(helpdeskid, Thread.currentThread().getName());
                }
                logger.log(Level.INFO, "Schedule entry has been added in map");
            }
        }
        return helpdeskid;
    }

    /**
     * Returns false for a null id or a null thread name. Otherwise it returns true only when no
     * other entry existed for the id.
     */
    public static boolean putScheduleStartEntry(Long helpdeskid, String threadName)
    {
        if (helpdeskid == null || threadName == null)
        {
            return false;
        }
        //putIfAbsent => If another thread running the mail fetching for same portal , the put will return the threadName. 
        return runningMailFetchingSchedules.putIfAbsent(helpdeskid, threadName) == null ? true : false;
    }

    /**
     * Only the thread that claimed the slot removes it, with the thread names compared
     * case-insensitively, so a thread that never owned the slot cannot free it. A null id makes
     * ConcurrentHashMap throw, and the catch turns that into a log entry.
     */
    public static void removeScheduleStartEntry(Long helpdeskid)
    {
        try
        {
            //Getting the thread name from map
            String threadName = runningMailFetchingSchedules.get(helpdeskid);
            //If both threads are same , remove the entry from map
            if (Thread.currentThread().getName().equalsIgnoreCase(threadName))
            {
                logger.log(Level.INFO, "Going to remove schedule entry for {0} - {1} portal", new Object[]
                {
                    helpdeskid, MDHSettings.getInstance().getHelpdeskName(helpdeskid)
                });
                runningMailFetchingSchedules.remove(helpdeskid);
            }
            else
            {
                logger.log(Level.INFO, "threadName from Map::{0} and currentThreadName::{1} are different. So not removing entry from Map", new Object[]
                {
                    threadName, Thread.currentThread().getName()
                });
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception in removing schedule entry for portal", ex);
        }
    }

    /**
     * Removes the entry whichever thread owns it, so it can free a slot held by another thread.
     */
    public static void forceRemoveScheduleStartEntry(Long helpdeskid)
    {
        try
        {
            logger.log(Level.INFO, "Going to remove schedule entry for {0} - {1} portal", new Object[]
            {
                helpdeskid, MDHSettings.getInstance().getHelpdeskName(helpdeskid)
            });
            runningMailFetchingSchedules.remove(helpdeskid);
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception in removing schedule entry for portal", ex);
        }
    }

    /**
     * True while any thread holds the slot for this helpdesk.
     */
    public static boolean isScheduleRunning(Long helpdeskId)
    {
        return runningMailFetchingSchedules.containsKey(helpdeskId);
    }

    /**
     * Gets Javamail fetcher / EWS fetcher / Graph mail fetcher based on the
     * configuration
     *
     * @return
     * @throws MailException
     */
    public static MailFetcher getFetcherClass() throws MailException
    {
        try
        {
            String mailServer = MailUtilities.getInstance().getSelectedIncomingServer();
            MailFetcher mailFetcher = getFetcherClass(mailServer);
            // The connection map is fetched only after a fetcher class is chosen, so an unknown
            // server type throws before getIncomingConnectionMap is called.
            mailFetcher.connectionMap = MailUtilities.getInstance().getIncomingConnectionMap(true, mailServer);
            return mailFetcher;
        }
        catch (MailException me)
        {
            // MailException is rethrown unchanged so its error code survives. Any other exception
            // is wrapped.
            throw me;
        }
        catch (Exception ex)
        {
            throw new MailException("Failed to get FetcherClass", ex);
        }
    }

    /**
     * Exact, case-sensitive match on the server key. A null or unknown value gives a MailException
     * with code 405.
     */
    private static MailFetcher getFetcherClass(String mailServer) throws MailException
    {
        if ("javamail".equals(mailServer))
        {
            return new JavaMailFetcher();
        }
        else if ("ews".equals(mailServer))
        {
            return new EwsMailFetcher();
        }
        else if ("graph".equals(mailServer))
        {
            return new GraphMailFetcher();
        }
        else
        {
            throw new MailException("No mail server configured", null, 405);
        }
    }

    /**
     * Gets Javamail fetcher / EWS fetcher / Graph mail fetcher based on the
     * arguments
     *
     * @param mailServer
     * @param authType
     * @return
     * @throws MailException
     */
    public static MailFetcher getFetcherClass(String mailServer, String authType) throws MailException
    {
        try
        {
            logger.log(Level.INFO, "Going to get MailFetcher instance for {0} mailserver with {1} authtype", new String[]
            {
                mailServer, authType
            });
            MailFetcher mailFetcher = getFetcherClass(mailServer);
            // Same as the no-argument variant, except that authType is passed on to the connection
            // map lookup.
            mailFetcher.connectionMap = MailUtilities.getInstance().getIncomingConnectionMap(true, mailServer, authType);
            return mailFetcher;
        }
        catch (MailException me)
        {
            throw me;
        }
        catch (Exception ex)
        {
            throw new MailException("Failed to get Fetcher class", ex);
        }
    }

    @Override
    public abstract void fetchAndProcessMails(MailScheduleBean scheduleBean) throws FetcherException;

    /**
     *
     * Steps for mail recieving and processing
     * 
     * <ol>
     * <li>Checks connectivity</li>
     * <li>Fetches the mails </li>
     * <li>Processes the mails</li>
     * </ol>
     * 
     * 
     * @see #fetchAndProcessMails(com.calvodex.servicedesk.mail.core.MailScheduleBean)
     */
    @Override
    public void startFetching()
    {
        // One bean per run. It is shared with onComplete, which runs in every case.
        MailScheduleBean scheduleBean = new MailScheduleBean();
        try
        {
            init();
            // When checkConnectivity fails, fetching is skipped, but onComplete still releases the
            // slot.
            if (checkConnectivity(scheduleBean))
            {
                //If no messages, don't proceed with the fetch...  
                if (connectionMap.getPendingCount() == 0L)
                {
                    logger.log(Level.INFO, "No messages found.  so sleeping");

                    // An empty mailbox is reported as a FetcherException, so control skips
                    // fetchAndProcessMails and goes to handleScheduleException and then
                    // onComplete. Exceptions of other types are not caught here, but the finally
                    // block still runs.
                    throw new FetcherException("No messages found. So sleeping", null, false, false);
                }
                fetchAndProcessMails(scheduleBean);
            }
        }
        catch (FetcherException ex)
        {
            handleScheduleException(scheduleBean, ex);
        }
        finally
        {
            onComplete(scheduleBean);
        }
    }

    /**
     * Opens a summary line such as "3. Message id ::<id> Subject ::Hi - processed in ".
     * logMessageEnd must follow it to close the line, or consecutive entries run together.
     */
    void logMessageStart(long counter, String messMsgId, String subject)
    {
        sb.append("\n").append(counter).append(". ").append("Message id ::").append(messMsgId).append(" Subject ::").append(subject).append(" - processed in ");
    }

    /**
     * The value is appended as a duration in milliseconds, so callers pass the elapsed time, for
     * example 120 giving "120 ms".
     */
    void logMessageEnd(long endTime)
    {
        sb.append(endTime).append(" ms");
    }

    /**
     * CheckConnectivity to the store(Mail box).
     *
     *
     * @return True if connected to the store
     */
    boolean checkConnectivity(MailScheduleBean scheduleBean)
    {
        try
        {
            scheduleBean.setConnectionMap(connectionMap);
            if (connectionMap.getConnectionResult() != 1L)
            {
                notifyConnectivityIssue(connectionMap);

                return false;
            }

            //setting connectivityRetryValue = 0
            setConnectivityRetryValue(0L);
        }
        catch (Exception ex)
        {
            logger.log(Level.INFO, "Exception while connecting. So, current schedule is skipped and fetching will continue in next schedule");
            return false;
        }
        return true;
    }

    /**
     * Terminates the Fetch operation
     *
     * @param me
     * @param scheduleBean
     */
    @Override
    public void handleScheduleException(MailScheduleBean scheduleBean, FetcherException me)
    {
        if (me.isStopMailFetching() && !me.isSkipThisSchedule())
        {
            logger.log(Level.SEVERE, "Exception : ", me);
            String mailBasicDetails = scheduleBean.getIncomingMail() == null ? "" : scheduleBean.getIncomingMail().getBasicDetailsHtml();
            try
            {
                // The text depends on whether the failure came from setting the delete flag or
                // from processing the mail.
                String mailContent = me.isDeleteFlagException() ? "An error occurred while setting the delete flag to an email." : "An error occurred while processing an email.";
                mailContent += "<br> Mail Fetching process of ServiceDesk Plus was stopped. <br> Please delete the below mail from your mailbox and restart mail fetching process.<br>Details of the mail : " + mailBasicDetails;
                MailAPI.getInstance().populateMailLog(me);
                String cause = MailUtilities.getInstance().getRootCauseAsString(me);
                WorkOrderUtil.getInstance().notifySystemError("ERROR : Mail fetching process stopped", mailContent + "<br><br>Exception trace :: " + cause);
                //Setting schedule inactive
                logger.log(Level.INFO, "Going to stop mail fetching schedule");
                // The root-cause trace is stored together with the stop reason.
                MailUtilities.getInstance().stopMailFetchingSchedule("Fetching stopped due to an error. Trace :: \n\n" + cause);
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "Exception in handleScheduleException", e);
            }
        }
        else if (me.isSkipThisSchedule())
        {
            logger.log(Level.SEVERE, "Current mail fetching schedule is skipped due to the exception : ", me);
            logger.log(Level.SEVERE, "Mails will be fetched in next schedule");
            // An exception with code 419 comes from handleOutOfQuotaError, which has already sent
            // its own notice.
            if (me.getErrorCode() != 419)
            {
                //Notification for out of quota error is sent from handleOutOfQuotaError
                MailAPI.getInstance().populateMailLog(me);
            }
        }
    }

    @Override
    public void handleMailException(MailScheduleBean scheduleBean, FetcherException me) throws FetcherException
    {
        if (scheduleBean.isSkipMailEnabled())
        {
            handleMailExceptionBySkip(scheduleBean, me);
        }
        else
        {
            IncomingMail incomingMail = scheduleBean.getIncomingMail();
            // The mail is attached so that later logs and notices can show its details.
            me.incomingMail = incomingMail;
            if (me.isStopMailFetching())
            {
                boolean deleteFlagException = me.isDeleteFlagException();
                String innerException = me.getMessage();
                String rootException = "";
                // With a cause present, both the direct cause's message and the deepest root
                // cause's message are checked for connectivity wording.
                if (me.getCause() != null)
                {
                    innerException = me.getCause().getMessage();
                    rootException = MailUtilities.getRootException(me).getMessage();
                }
                if (isConnectivityException(innerException) || isConnectivityException(rootException))
                {
                    String errorMsg = deleteFlagException ? "An error occurred while setting the delete flag to an email.<br>This might be due to a connectivity issue.<br>" : "Connectivity issue while fetching a mail<br>";
                    errorMsg += " Exiting the current mailfetching schedule. Mail fetching will happen on the subsequent schedule."
                            + "<br>"
                            + "<br>Exception details : " + innerException
                            + "<br>Details of the mail : " + incomingMail.getBasicDetailsHtml();
                    // The replacement exception carries only the skip flag and the original cause.
                    // handleScheduleException then only logs it, and the next schedule retries the
                    // mail.
                    me = new FetcherException(errorMsg, me.getCause());
                    me.setSkipThisSchedule(true);
                    throw me;
                }
                else if (me.isDeleteFlagException())
                {
                    handleDeleteFlagException(scheduleBean, me);
                }
                else
                {
                    if (!handleErrorMail(scheduleBean, me))
                    {
                        // Rethrowing the stop-flagged exception makes handleScheduleException stop
                        // the schedule.
                        throw me;
                    }
                }
            }
            else
            {
                logger.log(Level.INFO, me.getMessage());
                if (me.getCause() != null)
                {
                    logger.log(Level.INFO, "Cause: ", me);
                }
                if (me.doPopulateSystemLog())
                {
                    MailAPI.getInstance().populateMailLog(me);
                }
                logger.log(Level.INFO, "Continue for the next mail");
            }
        }
    }

    /**
     * If the subject is still null, basic fields are loaded first, so the skip map and logs have
     * the message id and details. A stop-flagged error that already requests a schedule skip is
     * rethrown as it is.
     */
    public void handleMailExceptionBySkip(MailScheduleBean scheduleBean, FetcherException me) throws FetcherException
    {
        IncomingMail incomingMail = scheduleBean.getIncomingMail();
        if (incomingMail.subject == null)
        {
            loadBasicEmailFields(scheduleBean);
            incomingMail = scheduleBean.getIncomingMail();
        }
        me.incomingMail = incomingMail;
        if (me.isStopMailFetching())
        {
            if (me.isSkipThisSchedule())
            {
                throw me;
            }
            // The skip map is tried first. If the mail is skipped, handleErrorMail is not called
            // and the mail stays in the mailbox. Only when neither step handles the mail does the
            // exception propagate and stop fetching.
            if (!(skipThisMail(scheduleBean, me) || handleErrorMail(scheduleBean, me)))
            {
                throw me;
            }
        }
        else
        {
            logger.log(Level.INFO, me.getMessage());
            if (me.getCause() != null)
            {
                logger.log(Level.INFO, "Cause: ", me);
            }
            if (me.doPopulateSystemLog())
            {
                MailAPI.getInstance().populateMailLog(me);
            }
            logger.log(Level.INFO, "Continue for the next mail");
        }
    }

    /**
     * For fetchers other than JavaMailFetcher, a quota error throws a skip-schedule exception here
     * before anything else. Once the bean's skip threshold is reached, the whole schedule is
     * skipped so the remaining mails wait for the next run. Otherwise the bean decides whether
     * this message id is skipped.
     */
    private boolean skipThisMail(MailScheduleBean scheduleBean, FetcherException me) throws FetcherException
    {
        if (!(this instanceof JavaMailFetcher))
        {
            handleOutOfQuotaError(scheduleBean, me.getCause() != null ? me.getCause() : me);
        }
        IncomingMail incomingMail = scheduleBean.getIncomingMail();
        if (scheduleBean.isSkipMapThresholdReached())
        {
            FetcherException thresholdReachedExpn = me.clone("__errormail__ : SkipMap threshold is reached, hence rescheduling");
            thresholdReachedExpn.setSkipThisSchedule(true);
            throw thresholdReachedExpn;
        }
        String messageId = incomingMail.getMessageId();
        if (scheduleBean.skipThisMail(messageId))
        {
            if (me != null)
            {
                logger.log(Level.SEVERE, "__errormail__ : ", me);
            }
            // Marking the mail as skipped makes canDeleteMail return false, so the mail is left in
            // the mailbox.
            incomingMail.setSkippedMail(true);
            return true;
        }
        return false;
    }

    /**
     * Always throws. A quota error in the cause throws first, with code 419. Messages about
     * expunged or missing messages end only the current schedule, because the mail may have been
     * removed meanwhile. Any other delete-flag failure gets a message telling the admin to delete
     * the mail and restart fetching.
     */
    void handleDeleteFlagException(MailScheduleBean scheduleBean, FetcherException me) throws FetcherException
    {
        IncomingMail incomingMail = scheduleBean.getIncomingMail();
        String basicDetails = incomingMail == null ? "" : incomingMail.getBasicDetailsHtml();
        String innerException = me.getMessage();
        Throwable cause = me.getCause();
        if (cause != null)
        {
            innerException = me.getCause().getMessage();
            handleOutOfQuotaError(scheduleBean, cause);
        }
        // A null message becomes empty so that the toLowerCase checks below cannot fail.
        innerException = innerException == null ? "" : innerException;
        if (innerException.toLowerCase().contains("expunged") || innerException.toLowerCase().contains("some of the requested messages no longer exist"))
        {
            String errorMsg = "An error occurred while setting the delete flag to an email."
                    + "<br> Probably the email got deleted asynchronously. Exiting the current mailfetching schedule. Mail fetching will happen on the subsequent schedule."
                    + "<br>"
                    + "<br>Exception details : " + innerException
                    + "<br>Details of the mail : " + basicDetails;
            me = new FetcherException(errorMsg, me.getCause());
            me.setSkipThisSchedule(true);
        }
        else
        {
            String errorMsg = "An error occurred while setting the delete flag to an email."
                    + "<br> Mail Fetching process of ServiceDesk Plus was stopped. <br> Please delete the below mail from your mailbox and restart mail fetching process."
                    + "<br>"
                    + "<br>Exception details : " + innerException
                    + "<br>Details of the mail : " + basicDetails;
            me = new FetcherException(errorMsg, me.getCause());
        }
        me.incomingMail = incomingMail;
        throw me;
    }

    /**
     * Reads the error code from an EWS response's InnerErrorResponseCode detail or from a Graph
     * service error code. Other exception types, or a failure while reading, leave the code empty.
     * The literal-first equals also gives false when the map lookup returns null.
     */
    private boolean isOutOfQuotaError(Throwable exception)
    {
        String errorCode = "";
        try
        {
            if (exception instanceof ServiceResponseException)
            {
                ServiceResponseException sre = (ServiceResponseException) exception;
                if (sre.getResponse() != null)
                {
                    logger.log(Level.INFO, "errorDetails::{0}", sre.getResponse().getErrorDetails());
                    errorCode = sre.getResponse().getErrorDetails().get("InnerErrorResponseCode");
                }
            }
            else if (exception instanceof GraphServiceException)
            {
                GraphServiceException gse = (GraphServiceException) exception;
                if (gse.getServiceError() != null)
                {
                    logger.log(Level.INFO, "errorDetails::{0}->{1}", new Object[]
                    {
                        gse.getServiceError().code, gse.getServiceError().message
                    });
                    errorCode = gse.getServiceError().code;
                }
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception in getting error code from exception", ex);
        }
        return "ErrorQuotaExceededOnDelete".equals(errorCode);
    }

    /**
     * Moves the mail to error folder and increments the error folder count.
     *
     * @param scheduleBean
     * @param me
     *
     */
    public boolean handleErrorMail(MailScheduleBean scheduleBean, FetcherException me)
    {
        logger.log(Level.INFO, "Inside handleErrorMail");
        boolean mailMoved = false;
        try
        {
            FetcherConnectionMap connectionMap = scheduleBean.getConnectionMap();
            HashMap<String, Object> commonMailProperties = connectionMap.getCommonMailProperties();
            if (!((Boolean) commonMailProperties.get("ERRORFOLDERENABLED")))
            {
                logger.log(Level.INFO, "__errormail__ : Error folder option is disabled");
            }
            else
            {
                logger.log(Level.INFO, "__errormail__ : Error folder configured and enabled. Going to move mail to error folder");
                if (connectionMap.getErrorConnectionResult() == 1L)
                {
                    long errorMailsCount = connectionMap.getErrorMailsCount();
                    long errorFolderThreshold = (long) commonMailProperties.get("ERRORMAILSTHRESHOLD");
                    Boolean notify = (Boolean) commonMailProperties.get("ERRORMAILNOTIFICATIONENABLED");

                    // For example, with a threshold of 50, a count of 49 still moves the mail and
                    // raises the count to 50, and the next failing mail stops the schedule.
                    if (errorMailsCount >= errorFolderThreshold)
                    {
                        logger.log(Level.INFO, "__errormail__ : Stopping Mail fetching schedule because the errorMailsCount {0} exceeds or equals the errorFolderThreshold ( {1} )", new Object[]
                        {
                            errorMailsCount, errorFolderThreshold
                        });

                        return false;
                    }
                    else
                    {
                        moveMailsToErrorFolder(scheduleBean);
                        logger.log(Level.INFO, "__errormail__ : Mail moved to error folder");
                        mailMoved = true;
                        // The flag makes canDeleteMail leave the moved mail alone.
                        scheduleBean.getIncomingMail().setMailMovedToErrorFolder(mailMoved);
                        errorMailsCount += 1L;
                        logger.log(Level.INFO, "__errormail__ : Incrementing errorMailsCount");
                        // The new count is written back to the connection map, so later failures
                        // in the same schedule see it.
                        connectionMap.setErrorMailsCount(errorMailsCount);
                        ErrorMailUtil.getInstance().logErrorMail(scheduleBean, me);
                        // A clone is logged, so the log entry records the move while the original
                        // exception stays unchanged.
                        MailAPI.getInstance().populateMailLog(me.clone("__errormail__ : Mail has been moved to error folder due to an exception"));
                        if (notify)
                        {
                            String title = "Exception - Mail moved from Inbox to Error folder";
                            String description = "The following mail was moved from Inbox to the Error folder due to an Exception.<br>"
                                    + "<br><strong>Mail Details : </strong><br>" + scheduleBean.getIncomingMail().getBasicDetailsHtml()
                                    + "<br><br><strong>Exception Details : </strong><br><br>" + MailUtilities.getInstance().getRootCauseAsString(me).replaceAll("\n", "<br>")
                                    + "<br><br>Please send the log file to <strong>help@vendor.example</strong> for analysis and resolution."
                                    + "<br><br>To download the log file, do the following : <br>"
                                    + "<br>Go to <strong>Admin >> Mail Server Settings</strong> and click <strong>\"Download Error Logs\"</strong>";
                            WorkOrderUtil.getInstance().notifySystemError(title, description);
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.INFO, "__errormail__ : Exception occurred in handleErrorMail : {0}", ex.getMessage());
            logger.log(Level.SEVERE, "Cause: ", ex);
        }
        logger.log(Level.INFO, "__errormail__ : Going to return {0} from handleErrorMail()", mailMoved);
        return mailMoved;
    }

    /**
     * Keyed by the helpdesk in the thread-local. With no helpdesk set, it returns null.
     */
    public static Long getConnectivityRetryValue()
    {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();

        return helpdeskId == null ? null : portalBasedConnectivityRetries.get(helpdeskId);
    }

    /**
     * Does nothing when no helpdesk is set on the thread.
     */
    public static void setConnectivityRetryValue(Long retryValue)
    {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();

        if (helpdeskId != null)
        {
            portalBasedConnectivityRetries.put(helpdeskId, retryValue);
        }
    }

    // Logs the schedule summary and releases the resources of the current schedule
    @Override
    public void onComplete(MailScheduleBean scheduleBean)
    {
        if (scheduleBean.isSkipMailEnabled())
        {
            scheduleBean.clearSkipMapEntries(sb.toString());
            sb.append(scheduleBean.getSummaryOfSkippedMails());
            updateSkipMailMap(scheduleBean.getSkipMap());
        }
        // Log the MessageID and Subject of the processed mails collected in sb
        logger.log(Level.INFO, "### Summary of the current schedule ### => \n{0}", sb.toString());
        // Only frees the slot if this thread claimed it.
        removeScheduleStartEntry(MDHThreadLocal.getHelpdesk());

        //Removing the error mail log files of this schedule
        ErrorMailUtil.getInstance().removeErrorMailLogFiles(scheduleBean);
        // Cleaning up the resources for the multi-portal implementation
        MDHThreadLocal.removeAdditionalInfo("mailflow");
        MDHThreadLocal.setHelpdeskId(null);
        // Does nothing in this class. It is the per-bean cleanup hook that subclasses can
        // override.
        closeResources(scheduleBean);
    }

    /**
     * If the thread is interrupted, the interruption is logged and the method returns early,
     * without throwing.
     */
    static void sleepInMilliseconds(long milliseconds)
    {
        try
        {
            Thread.sleep(milliseconds);
        }
        catch (InterruptedException ie)
        {
            logger.log(Level.SEVERE, "Thread interrupted", ie);
        }
    }

    public void closeResources(MailScheduleBean scheduleBean)
    {
    }

    /**
     * Closes the attached connection map, if one has been set.
     */
    public void closeResources()
    {
        if (connectionMap != null)
        {
            mailUtilities.closeResources(connectionMap);
        }
    }

    void notifyConnectivityIssue(FetcherConnectionMap connectionMap)
    {
        logger.log(Level.SEVERE, "Not able to connect store");
        // The connection resources are closed before the connectivity notice goes out.
        mailUtilities.closeResources(connectionMap);
        mailAPI.notifyConnectivityIssue();
    }

    /**
     * Case-insensitive substring match on the message, with null giving false. Some entries, such
     * as invalid attachment ids, parse errors or throttling, are not network faults, yet they are
     * handled the same way: the schedule ends and the mail is retried later. For example, "Read
     * timed out" matches, and so does any message that contains "timeout".
     */
    boolean isConnectivityException(String errorMsg)
    {
        if (errorMsg == null)
        {
            return false;
        }

        errorMsg = errorMsg.toLowerCase();
        return errorMsg.contains("connection reset")
                || errorMsg.contains("read timed out")
                || errorMsg.contains("operation timed out")
                || errorMsg.contains("(503)service unavailable")
                || errorMsg.contains("this connection to store is dead")
                || errorMsg.contains("connection closed")
                || errorMsg.contains("lost folder connection to server")
                || errorMsg.contains("no server unavailable")
                || errorMsg.contains("unexpected end of zlib input stream")
                || errorMsg.contains("the specified attachment id is invalid")
                || errorMsg.contains("parseerror at")
                || errorMsg.contains("the specified object was not found in the store")
                || errorMsg.contains("premature end of chunk coded message body")
                || errorMsg.contains("ssl peer shut down incorrectly")
                || errorMsg.contains("unexpected event type")
                || errorMsg.contains("failed to respond")
                || errorMsg.contains("applicationthrottled")
                || errorMsg.contains("application is over its mailboxconcurrency limit")
                || errorMsg.contains("timeout")
                || errorMsg.contains("socket closed");
    }

    /**
     * Moves the mails from the error folder back to the inbox.
     */
    public HashMap<String, Integer> moveMailsToInbox() throws MailException
    {
        try
        {
            //Option enable, errors in error folder and error folder accessible checks
            HashMap<String, Object> commonMailProperties = connectionMap.getCommonMailProperties();
            if (commonMailProperties == null)
            {
                throw new MailException("Connection Map is null");
            }
            else if (!((Boolean) commonMailProperties.get("ERRORFOLDERENABLED")))
            {
                throw new MailException("Error folder is not enabled", null, 403);
            }
            else if (connectionMap.getErrorConnectionResult() != 1L)
            {
                throw new MailException("Error folder is not accessible", null, 402);
            }
            Long errorMailsCount = connectionMap.getErrorMailsCount();
            // A count of null or 0 means there is nothing to move back, so the subclass call is
            // never made.
            if (errorMailsCount == null || errorMailsCount == 0L)
            {
                throw new MailException("ErrorMails count is null or 0", null, 401);
            }
            return moveMailsToInbox(connectionMap);
        }
        catch (MailException me)
        {
            throw me;
        }
        finally
        {
            mailUtilities.closeResources(connectionMap);
        }
    }

    /**
     * Fetches a sample mail from the connected mailbox.
     *
     * @return
     * @throws MailException
     */
    public HashMap<String, String> getSampleMail() throws MailException
    {
        if (connectionMap == null)
        {
            throw new MailException("Connection map is null", null);
        }
        else if (connectionMap.getConnectionResult() != 1L)
        {
            // The error text is looked up from the numeric connection result.
            throw new MailException(mailUtilities.getMailErrorMessage(connectionMap.getConnectionResult().intValue()), null, 406);
        }
        else if (connectionMap.getPendingCount() == 0L)
        {
            throw new MailException("MailBox is empty", null, 407);
        }
        return getSampleMail(connectionMap);
    }

    public abstract HashMap<String, String> getSampleMail(FetcherConnectionMap connectionMap) throws MailException;

    public abstract HashMap<String, Integer> moveMailsToInbox(FetcherConnectionMap connectionMap) throws MailException;

    abstract public void moveMailsToErrorFolder(MailScheduleBean scheduleBean) throws FetcherException;

    /**
     * Converts a Date or an OffsetDateTime to epoch milliseconds. Any other type, including null,
     * falls back to the current time. The result is formatted for the current user, with "N/A" as
     * the fallback text.
     */
    String getFormattedDate(Object date) throws Exception
    {
        long milliseconds = System.currentTimeMillis();
        if (date instanceof Date)
        {
            milliseconds = ((Date) date).getTime();
        }
        else if (date instanceof OffsetDateTime)
        {
            milliseconds = ((OffsetDateTime) date).toInstant().toEpochMilli();
        }
        return ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), milliseconds, "N/A");
    }

    /**
     * Returns the smaller of the count and number_of_emails_to_fetch. For example, 35 gives 20, 7
     * gives 7, and 0 gives 0.
     */
    long getPageSize(long total_msg_count)
    {
        if (total_msg_count == 0L)
        {
            return 0L;
        }

        return total_msg_count >= MailFetcher.number_of_emails_to_fetch ? MailFetcher.number_of_emails_to_fetch : total_msg_count;
    }

    /**
     * If the cause is a quota error, it sends the out-of-quota notice and then throws a
     * skip-schedule exception with code 419. That is why handleScheduleException leaves such
     * exceptions out of the mail log. Otherwise it returns normally.
     */
    void handleOutOfQuotaError(MailScheduleBean scheduleBean, Throwable cause) throws FetcherException
    {
        boolean isOutOfQuotaError = true;
        if (cause != null)
        {
            isOutOfQuotaError = isOutOfQuotaError(cause);
        }
        if (isOutOfQuotaError)
        {
            String errorMsg = "Recoverable Items out of quota error occurred while setting the delete flag to an email."
                    + "<br> Exiting the current mailfetching schedule. Mail fetching will happen on the subsequent schedule.";
            // Building the details is wrapped separately, so a missing mail or missing details
            // still lets the base message be thrown.
            try
            {
                String innerException = cause != null ? cause.getMessage() : "";
                String basicDetails = scheduleBean.getIncomingMail().getBasicDetailsHtml();
                errorMsg += "<br><br>Exception details : " + innerException
                        + "<br>Details of the mail : " + basicDetails
                ;
            }
            catch (Exception e)
            {
            }
            logger.log(Level.INFO, "Recoverable Items folder is out of quota. So, going to skip schedule and send notifications");
            FetcherException me = new FetcherException(errorMsg, cause, true, false);
            me.setSkipThisSchedule(true);
            me.setErrorCode(419);
            me.incomingMail = (scheduleBean != null) ? scheduleBean.getIncomingMail() : null;
            MailAPI.getInstance().notifyOutOfQuota(me);
            throw me;
        }
    }

    /**
     * Called before each mail is processed. A timed-out schedule ends with a skip-schedule
     * exception instead of processing more mail.
     */
    protected void preHookForMailProcessing(MailScheduleBean mailScheduleBean) throws FetcherException
    {
        throwErrorOnScheduleTimeOut(mailScheduleBean);
    }

    /**
     * Same timeout check as the per-mail hook, applied before each batch is fetched.
     */
    protected void preHookForBatchFetching(MailScheduleBean mailScheduleBean) throws FetcherException
    {
        throwErrorOnScheduleTimeOut(mailScheduleBean);
    }

    /**
     * Whether the schedule has timed out is decided by the bean. The skip flag lets
     * handleScheduleException log the exception without stopping fetching.
     */
    private void throwErrorOnScheduleTimeOut(MailScheduleBean mailScheduleBean) throws FetcherException
    {
        if (mailScheduleBean.isScheduleTimedOut())
        {
            logger.log(Level.INFO, "Going to complete the current schedule as the schedule had been run for 25 minutes");
            FetcherException me;
            me = new FetcherException("Existing the current schedule as it exceeds the configured 25 minutes. Mails will be fetched from the next schedule.", null);
            me.setSkipThisSchedule(true);
            throw me;
        }
    }

    /**
     * Changes the bean's mail in place: it sets the property type to basic, then loads those
     * properties into the bean.
     */
    void loadBasicEmailFields(MailScheduleBean scheduleBean) throws FetcherException
    {
        IncomingMail incomingMail = scheduleBean.getIncomingMail();
        incomingMail.propertyType = MailConstants.PropertyType.BASIC_PROPERTIES;
        ProcessMessageHandler.getInstance().loadPropertiesIntoBean(scheduleBean);
    }

    /**
     * False for mails that were skipped or moved to the error folder, and true for all others.
     */
    boolean canDeleteMail(IncomingMail incomingMail)
    {
        boolean canDelete = true;
        if (incomingMail.isSkippedMail())
        {
            logger.log(Level.INFO, "__errormail__ : The message is skipped for further processing. So, not setting delete flag.");
            canDelete = false;
        }
        else if (incomingMail.isMailMovedToErrorFolder())
        {
            logger.log(Level.INFO, "__errormail__ : The message has already been moved to error folder. So, not setting delete flag.");
            canDelete = false;
        }
        return canDelete;
    }

    /**
     * Returns the stored map, or a new empty map that is not stored. Changes to a new map persist
     * only after updateSkipMailMap is called.
     */
    public static HashMap<String, Integer> getSkipMailMap()
    {
        HashMap<String, Integer> skipMapOfCurrentPortal = skipMailMap.get(MDHThreadLocal.getHelpdesk());
        if (skipMapOfCurrentPortal == null)
        {
            skipMapOfCurrentPortal = new HashMap<>(10);
        }
        return skipMapOfCurrentPortal;
    }

    /**
     * Replaces the current helpdesk's whole entry.
     */
    public void updateSkipMailMap(HashMap<String, Integer> skipMap)
    {
        skipMailMap.put(MDHThreadLocal.getHelpdesk(), skipMap);
    }

    /**
     * Returns the stored list, or a new empty list that is not stored. Changes persist only after
     * updateDeletionErrorMailMap is called.
     */
    public static ArrayList<String> getDeletionErrorMailMap()
    {
        ArrayList<String> deletionErrorMapOfCurrentPortal = deletionErrorMailMap.get(MDHThreadLocal.getHelpdesk());
        if (deletionErrorMapOfCurrentPortal == null)
        {
            deletionErrorMapOfCurrentPortal = new ArrayList<>();
        }
        return deletionErrorMapOfCurrentPortal;
    }

    /**
     * Replaces the current helpdesk's whole list.
     */
    public void updateDeletionErrorMailMap(ArrayList<String> deletionErrorMap)
    {
        deletionErrorMailMap.put(MDHThreadLocal.getHelpdesk(), deletionErrorMap);
    }

    /**
     * Looks up the id in the RECENT_MAIL_IDS LRU cache. A lookup failure gives false, so the mail
     * is treated as not recent.
     */
    public static boolean isRecentMail(String messageId)
    {
        boolean containsKeyinLRUCache = false;
        try
        {
            containsKeyinLRUCache = CacheUtil.checkLRUCacheContainsKey("RECENT_MAIL_IDS", messageId);
        }
        catch (Exception ex)
        {
            logger.log(Level.INFO, "Exception in checking messageid in LRU Cache", ex);
        }
        return containsKeyinLRUCache;
    }

    /**
     * Records the id as recently processed. In skip mode, it also removes the id from the bean's
     * skip entries, so a mail that succeeds after earlier skips no longer counts toward the skip
     * threshold. Failures are only logged.
     */
    public static void addToRecentlyProcessed(MailScheduleBean scheduleBean, String messageId)
    {
        try
        {
            CacheUtil.addToLRUCache("RECENT_MAIL_IDS", messageId, null, null);
            if (scheduleBean.isSkipMailEnabled())
            {
                scheduleBean.removeSkippedMail(messageId);
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.INFO, "Exception in adding messageid in LRU Cache", ex);
        }
    }
}
