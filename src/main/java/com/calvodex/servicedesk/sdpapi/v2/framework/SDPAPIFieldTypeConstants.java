package com.calvodex.servicedesk.sdpapi.v2.framework;

/**
 * Types of v2 API fields.
 */
public class SDPAPIFieldTypeConstants {
}
