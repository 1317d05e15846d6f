package com.calvodex.servicedesk.sdpai.builder;

/**
 * Parameters of an AI training history entry.
 */
public class TrainingHistoryParameter {
}
