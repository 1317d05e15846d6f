package com.calvodex.servicedesk.telephony.util;

/**
 * Asterisk manager connection helpers.
 */
public class AsteriskManagerUtil {
}
