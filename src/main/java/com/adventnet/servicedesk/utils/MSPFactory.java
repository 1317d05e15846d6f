/*
 * Hands out one shared instance of each account helper, built when the class loads. Every getter
 * always returns the same object, so callers share it and nothing is created per call.
 */
package com.adventnet.servicedesk.utils;

/**
 * Hands out the account (multi-customer) helpers. Without the provider edition's licence these are
 * the plain implementations, which keep accounts out of the way.
 */
public class MSPFactory {

    /**
     * Static finals: created once at class load, before any getter runs, so no locking is needed
     * in the getters.
     */
    private static final AccountUtilStub ACCOUNT_UTIL = new AccountUtilStub();
    private static final MSPBillingUtilStub BILLING_UTIL = new MSPBillingUtilStub();
    private static final MSPDeskUtilStub DESK_UTIL = new MSPDeskUtilStub();
    private static final MSPProjectConfigUtilStub PROJECT_CONFIG_UTIL = new MSPProjectConfigUtilStub();

    public static AccountUtilStub getAccountUtil() {
        return ACCOUNT_UTIL;
    }

    public static MSPBillingUtilStub getMSPBillingUtil() {
        return BILLING_UTIL;
    }

    public static MSPDeskUtilStub getMSPDeskUtil() {
        return DESK_UTIL;
    }

    public static MSPProjectConfigUtilStub getMSPProjectConfigUtil() {
        return PROJECT_CONFIG_UTIL;
    }
}
