package com.calvodex.servicedesk.sdpai.utils;

/**
 * Schedules the AI training and accuracy jobs.
 */
public class TrainingScheduler {
}
