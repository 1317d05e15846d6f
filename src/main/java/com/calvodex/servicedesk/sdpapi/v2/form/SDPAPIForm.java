package com.calvodex.servicedesk.sdpapi.v2.form;

/**
 * The parsed input and collected output of one v2 API call.
 */
public class SDPAPIForm {
}
