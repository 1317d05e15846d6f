/*
 * Keeps a per-thread map of account details; getAccountId reads its "1" entry and falls back to
 * the account util when the entry is absent.
 */
package com.adventnet.servicedesk.utils;

import java.util.HashMap;

/**
 * Account details of the current thread's work ("1": the account id as text).
 */
public class MSPThreadLocal {

    /**
     * withInitial gives each thread its own empty map on first use; nothing here clears it
     * afterwards.
     */
    private static final ThreadLocal<HashMap> DETAILS = ThreadLocal.withInitial(HashMap::new);

    public static HashMap get() {
        return DETAILS.get();
    }

    /** The thread's account, or null. */
    public static Long getAccountId() {
        Object account = DETAILS.get().get("1");
        // The entry's text is parsed, so "42" and 42L both give 42; text that is not a number
        // throws NumberFormatException.
        return account == null ? MSPFactory.getAccountUtil().getThreadLocalAccount() : Long.valueOf(account.toString());
    }
}
