package com.calvodex.servicedesk.sdpapi.v2.util;

/**
 * Helpers of the v2 API.
 */
public class SDPAPIV2Util {
}
