/*
 * Checks the sender of a fetched mail before the mail is routed on. Blocked or rejected senders,
 * and unknown senders when new users are not accepted, get the mail marked for dropping and
 * reported through FetcherException. A known sender's user id is stored on the mail.
 * ProcessMessageHandler loads the schedule's properties first, MailAPI answers the sender checks,
 * and ModuleHandler receives the mail only after every check has passed.
 */
package com.adventnet.servicedesk.mailutils;

import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mail.core.MailScheduleBean;
import com.calvodex.servicedesk.mail.core.ProcessMessageHandler;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.ModuleHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Processes a fetched mail: reads the schedule's current mail into its fields, drops it when its
 * sender is blocked or rejected, ties the sender to his user (a new sender is added as a user when
 * mail from new users is accepted) and hands the mail to the module handler, which routes it to
 * requests, changes, releases or approvals.
 */
public class MailProcessor {

    private static Logger logger = Logger.getLogger(MailProcessor.class.getName());

    private static MailProcessor mailProcessor = null;

    private MailProcessor() {
    }

    public static synchronized MailProcessor getInstance() {
        if (mailProcessor == null) {
            mailProcessor = new MailProcessor();
        }
        return mailProcessor;
    }

    public void processEMail(MailScheduleBean scheduleBean) throws FetcherException {
        IncomingMail incomingMail = scheduleBean.getIncomingMail();
        // A schedule with no current mail is logged and ignored rather than treated as a failure.
        if (incomingMail == null) {
            logger.log(Level.WARNING, "No mail to process");
            return;
        }
        ProcessMessageHandler.getInstance().loadProperties(scheduleBean);
        MailAPI mailAPI = MailAPI.getInstance();
        String fromAddress = incomingMail.getFromAddress();
        try {
            if (mailAPI.isBlockedUserMail(fromAddress) || mailAPI.isRejectedUserMail(fromAddress)) {
                // dropMail is set before throwing, so the mail object itself records that it is to
                // be discarded.
                incomingMail.dropMail = true;
                throw new FetcherException("The mail from " + fromAddress + " is dropped: its sender is blocked", null, false, true);
            }
            incomingMail.userId = mailAPI.getExistingUserId(fromAddress);
            if (incomingMail.userId == null) {
                // Only an unknown sender reaches the new-user setting, and the answer is kept on
                // the mail.
                incomingMail.processMailFromNewUser = mailAPI.processEmailFromNewUser();
                if (!incomingMail.processMailFromNewUser) {
                    incomingMail.dropMail = true;
                    throw new FetcherException("The mail from " + fromAddress + " is dropped: mail from new users is not accepted", null, false, true);
                }
            }
        } catch (FetcherException e) {
            // FetcherExceptions raised by the checks pass through unchanged, keeping their flags;
            // any other failure is wrapped with its cause.
            throw e;
        } catch (Exception e) {
            throw new FetcherException("Exception while finding the sender of the mail", e);
        }
        // Runs outside the try, so exceptions from routing are not wrapped here.
        ModuleHandler.getInstance().handleMailObject(incomingMail);
    }
}
