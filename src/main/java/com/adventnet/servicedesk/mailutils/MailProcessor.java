package com.adventnet.servicedesk.mailutils;

import com.calvodex.servicedesk.mail.core.MailScheduleBean;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.ModuleHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Processes a fetched mail: hands the schedule's current mail to the module handler, which routes
 * it to requests, changes, releases or approvals.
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
        if (scheduleBean.getIncomingMail() == null) {
            logger.log(Level.WARNING, "No mail to process");
            return;
        }
        ModuleHandler.getInstance().handleMailObject(scheduleBean.getIncomingMail());
    }
}
