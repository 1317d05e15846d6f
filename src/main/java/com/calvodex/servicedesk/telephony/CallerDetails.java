package com.calvodex.servicedesk.telephony;

/**
 * The caller of an incoming call.
 */
public class CallerDetails {
}
