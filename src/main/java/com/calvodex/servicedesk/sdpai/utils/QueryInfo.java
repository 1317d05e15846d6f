package com.calvodex.servicedesk.sdpai.utils;

/**
 * Range and criteria of the requests read for AI training.
 */
public class QueryInfo {
}
