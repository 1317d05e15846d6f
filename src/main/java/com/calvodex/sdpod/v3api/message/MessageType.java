package com.calvodex.sdpod.v3api.message;

/**
 * Status of a message in a v3 API response.
 */
public enum MessageType
{
    SUCCESS, FAILED, WARNING, INFO;

    public String getStatus()
    {
        return name().toLowerCase();
    }
}
