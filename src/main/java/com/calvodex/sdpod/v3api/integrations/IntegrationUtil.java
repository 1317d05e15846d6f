package com.calvodex.sdpod.v3api.integrations;

/**
 * IntegrationUtil: part of the v3 API entity framework.
 */
public class IntegrationUtil
{
    private static final IntegrationUtil INSTANCE = new IntegrationUtil();

    public static IntegrationUtil getInstance()
    {
        return INSTANCE;
    }
}
