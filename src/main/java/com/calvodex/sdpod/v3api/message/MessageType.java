/*
 * Lists the statuses a response message can have and maps each one to its status code and to the
 * lowercase name used in JSON; for example, WARNING becomes warning with 2000.
 */
package com.calvodex.sdpod.v3api.message;

/**
 * Status of a message in a v3 API response.
 */
public enum MessageType
{
    SUCCESS, FAILED, WARNING, INFO;

    /** The status code of a response of this type: 2000 for success, 4000 for failure. */
    public int getStatusCode()
    {
        return this == FAILED ? 4000 : 2000;
    }

    public String getStatus()
    {
        return name().toLowerCase();
    }
}
