package com.calvodex.servicedesk.mail.core.fetcher;

import com.calvodex.servicedesk.mail.core.MailScheduleBean;
import com.calvodex.servicedesk.mailutils.FetcherException;

/**
 * The steps of one mail fetching schedule: prepare the thread, fetch and process the mails, handle
 * a failure of the schedule or of one mail, and finish.
 */
public interface MailFetcherIfc
{
    /** Prepares the fetching thread before a schedule runs. */
    public void init() throws FetcherException;

    /** Fetches the mails of the schedule and hands each on for processing. */
    public void fetchAndProcessMails(MailScheduleBean scheduleBean) throws FetcherException;

    /** Runs one whole schedule: init, fetch and process, the failure handling and onComplete. */
    public void startFetching();

    /** Handles a failure that stops the schedule. */
    public void handleScheduleException(MailScheduleBean scheduleBean, FetcherException me);

    /** Handles a failure of one mail; throws when the schedule cannot go on. */
    public void handleMailException(MailScheduleBean scheduleBean, FetcherException me) throws FetcherException;

    /** Finishes the schedule and releases what it holds. */
    public void onComplete(MailScheduleBean scheduleBean);
}
