/*
 * Wraps a mail administration failure with an int error code that callers can branch on.
 */
package com.calvodex.servicedesk.mailutils;

/**
 * A failure of a mail administration operation (getting the fetcher, reading a sample mail, moving error
 * mails back to the inbox), with an error code that tells which (e.g. 404 not an IMAP connection, 407 empty mailbox).
 */
public class MailException extends Exception
{
    private int errorCode;

    /**
     * This constructor and the message-with-cause one leave errorCode at 0; setErrorCode can add a
     * code later.
     */
    public MailException(String message)
    {
        super(message);
    }

    public MailException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public MailException(String message, Throwable cause, int errorCode)
    {
        super(message, cause);
        this.errorCode = errorCode;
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
