package com.calvodex.servicedesk.utils;

/**
 * The account (customer organisation) that the current request or job works for, kept per thread.
 */
public class AccountThreadLocal
{
    private static final ThreadLocal<Long> ACCOUNT_ID = new ThreadLocal<>();

    public static Long getAccountId()
    {
        return ACCOUNT_ID.get();
    }

    public static void setAccountId(Long accountId)
    {
        ACCOUNT_ID.set(accountId);
    }

    public static void remove()
    {
        ACCOUNT_ID.remove();
    }
}
