package com.calvodex.servicedesk.sdpai.utils;

/**
 * One AI suggestion shown to a user and what he did with it.
 */
public class ZIASuggestion {
}
