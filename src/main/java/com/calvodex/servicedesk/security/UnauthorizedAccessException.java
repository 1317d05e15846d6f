/*
 * A checked exception, so any caller of a guarded operation must catch or declare the refusal. The
 * message is optional.
 */
package com.calvodex.servicedesk.security;

/**
 * Thrown when the current user may not do the operation asked for.
 */
public class UnauthorizedAccessException extends Exception
{
    public UnauthorizedAccessException()
    {
        super();
    }

    public UnauthorizedAccessException(String message)
    {
        super(message);
    }
}
