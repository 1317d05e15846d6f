package com.calvodex.servicedesk.telephony;

/**
 * A call between a caller and a receiver.
 */
public class Call {
}
