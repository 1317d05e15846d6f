/*
 * Passes every mail it gets to RequestMailHandler after logging the mail's module, and keeps no
 * state of its own.
 */
package com.calvodex.servicedesk.mailutils;

import com.calvodex.servicedesk.mail.core.IncomingMail;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles a mail that no module claims (or that its module could not tie to a record): it is taken up as a
 * request, new or a reply, by the request mail handler.
 */
public class DefaultMailHandler
{
    private static Logger logger = Logger.getLogger(DefaultMailHandler.class.getName());
    private static DefaultMailHandler defaultMailHandler = null;

    /**
     * Lazily created singleton; synchronized so concurrent first calls share one instance.
     */
    public static synchronized DefaultMailHandler getInstance()
    {
        if (defaultMailHandler == null) {
            defaultMailHandler = new DefaultMailHandler();
        }
        return defaultMailHandler;
    }

    public void handleMailObject(IncomingMail incomingMail) throws FetcherException
    {
        logger.log(Level.INFO, "Mail of module {0} handled as a request", incomingMail.module);
        // Any FetcherException from the request handler passes straight to the caller.
        RequestMailHandler.getInstance().handleMailObject(incomingMail);
    }
}
