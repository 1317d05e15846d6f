/*
 * Holds fixed flags that are all false, so every caller that tests one takes its disabled branch.
 * They are static final constants, so the compiler copies their values into the classes that read
 * them. Changing a flag therefore means recompiling those readers, not just this class.
 */
package com.calvodex.servicedesk.utils;

/**
 * Features that the multi-company (MSP) and cloud (SCP) editions may switch on. The code asks these only in
 * those editions; none of them is switched on here.
 */
public class FeatureConfigurator
{
    public static final boolean IS_CHANGE_TEMPLATE_V3_API_ADD_UPDATE_ENABLED = false;
    public static final boolean IS_CHAT_PUSH_NOTIFICATION_ENABLED = false;
    public static final boolean IS_CUSTOM_MOBILE_APP_ENABLED = false;
    public static final boolean IS_FAFR_API_FOR_MOBILE_ENABLED = false;
    public static final boolean IS_OP_TO_OD_MIGRATION_ENABLED = false;
    public static final boolean IS_RECOMMENDED_TEMPLATE_ENABLED = false;
    public static final boolean IS_SALESREP_ENABLED = false;
    public static final boolean IS_SITE_GROUP_BROADCAST_ENABLED = false;
    public static final boolean IS_SLA_BELL_AND_MOBILE_NOTIFICATION_FEATURE_ENABLED = false;
    public static final boolean IS_WORKLOG_COUNT_ENABLED = false;
}
