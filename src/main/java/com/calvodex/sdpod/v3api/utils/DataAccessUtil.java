package com.calvodex.sdpod.v3api.utils;

/**
 * The data access of the v3 API classes: the same service as the desk's
 * {@link com.adventnet.servicedesk.utils.DataAccessUtil}, under the name the v3 API code imports.
 */
public class DataAccessUtil extends com.adventnet.servicedesk.utils.DataAccessUtil
{
    private static DataAccessUtil instance;

    protected DataAccessUtil()
    {
        super();
    }

    public static synchronized DataAccessUtil getInstance()
    {
        if (instance == null) {
            instance = new DataAccessUtil();
        }
        return instance;
    }
}
