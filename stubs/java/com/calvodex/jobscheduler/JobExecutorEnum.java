/* Stand-in for the vendor's job queue (com.calvodex.jobscheduler), which no registry serves. */
package com.calvodex.jobscheduler;

/**
 * Job types of the queue; conf/scheduler.properties maps each to the executor class that runs it.
 */
public enum JobExecutorEnum {
    MAIL_NOTIFICATION_JOB,
    CHANGE_NOTIFICATION_JOB,
    RELEASE_NOTIFICATION_JOB,
    PROJECT_NOTIFICATION_JOB,
    TASK_NOTIFICATION_JOB,
    APPROVAL_NOTIFICATION_JOB,
    SOLUTION_NOTIFICATION_JOB,
    CHAT_MESSAGE_NOTIFICATION_JOB,
    COMMON_ACTIONS_NOTIFICATION_JOB,
    EXTERNAL_ACTION_JOB,
    TIMER_ACTION_JOB,
    PUSH_NOTIFICATION_JOB
}
