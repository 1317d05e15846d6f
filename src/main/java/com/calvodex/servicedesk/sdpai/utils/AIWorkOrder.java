package com.calvodex.servicedesk.sdpai.utils;

/**
 * A request as the AI training and prediction sees it.
 */
public class AIWorkOrder {
}
