package com.calvodex.servicedesk.utils;

/**
 * A failure reported by the endpoint manager (desktop central) server: its message, error code and the value
 * the error is about.
 */
public class DCException extends Exception
{
    private final int errorCode;
    private final String attrValue;

    public DCException(String message, int errorCode)
    {
        this(message, errorCode, null);
    }

    public DCException(String message, int errorCode, String attrValue)
    {
        super(message);
        this.errorCode = errorCode;
        this.attrValue = attrValue;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public String getAttrValue()
    {
        return attrValue;
    }
}
