/*
 * Carries, besides the message and cause, flags that tell the fetch loop how to react. The
 * constructors set the common flags and setters set the rest. clone(String) copies every flag and
 * field under a new message.
 */
package com.calvodex.servicedesk.mailutils;

import com.calvodex.servicedesk.mail.core.IncomingMail;

/**
 * A failure while fetching or processing an incoming mail, and what the fetch loop must do about it: stop
 * fetching, skip this schedule, write a system log entry (of the given type and action), or treat it as a
 * failure to set the delete flag. The mail it concerns may be attached.
 */
public class FetcherException extends Exception
{
    /** System log type and action of the entry written for this failure. */
    public int type = 2;
    /**
     * type and action keep these defaults unless the seven-argument constructor is used.
     */
    public int action = 1;
    /**
     * The mail concerned; null unless the seven-argument constructor set it.
     */
    public IncomingMail incomingMail;
    private boolean stopMailFetching;
    /**
     * True by default, so the two-argument constructor asks for a system log entry; only the four-
     * and seven-argument constructors can turn it off.
     */
    private boolean populateSystemLog = true;
    /**
     * Neither skipThisSchedule, deleteFlagException nor errorCode can be given to a constructor;
     * they start false or 0 and are set afterwards.
     */
    private boolean skipThisSchedule;
    private boolean deleteFlagException;
    private int errorCode;

    public FetcherException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public FetcherException(String message, Throwable cause, boolean stopMailFetching, boolean populateSystemLog)
    {
        super(message, cause);
        this.stopMailFetching = stopMailFetching;
        this.populateSystemLog = populateSystemLog;
    }

    public FetcherException(String message, Throwable cause, boolean stopMailFetching, boolean populateSystemLog, IncomingMail incomingMail, int type, int action)
    {
        this(message, cause, stopMailFetching, populateSystemLog);
        this.incomingMail = incomingMail;
        this.type = type;
        this.action = action;
    }

    /** The same failure with another message. */
    public FetcherException clone(String message)
    {
        // An overload taking a message, not Object.clone; the cause and the incomingMail reference
        // are shared with this exception, not copied.
        FetcherException copy = new FetcherException(message, getCause(), stopMailFetching, populateSystemLog, incomingMail, type, action);
        copy.skipThisSchedule = skipThisSchedule;
        copy.deleteFlagException = deleteFlagException;
        copy.errorCode = errorCode;
        return copy;
    }

    public boolean isStopMailFetching()
    {
        return stopMailFetching;
    }

    public boolean doPopulateSystemLog()
    {
        return populateSystemLog;
    }

    public boolean isSkipThisSchedule()
    {
        return skipThisSchedule;
    }

    public void setSkipThisSchedule(boolean skipThisSchedule)
    {
        this.skipThisSchedule = skipThisSchedule;
    }

    public boolean isDeleteFlagException()
    {
        return deleteFlagException;
    }

    public void setDeleteFlagException(boolean deleteFlagException)
    {
        this.deleteFlagException = deleteFlagException;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public void setErrorCode(int errorCode)
    {
        this.errorCode = errorCode;
    }
}
