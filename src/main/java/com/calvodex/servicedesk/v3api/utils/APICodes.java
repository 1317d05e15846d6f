/*
 * Maps named v3 API failures to their numeric status codes; each constant carries only its code,
 * which getCode returns.
 */
package com.calvodex.servicedesk.v3api.utils;

/**
 * Status codes of the v3 API for the failures that callers name, beside the plain numeric codes
 * (4001 invalid value, 4002 not allowed, 4012 mandatory field...) used across the code.
 */
public class APICodes
{
    /** The named failure codes. */
    public enum CodeEnum
    {
        /**
         * Codes are not unique: INVALID_FIELD_VALUE and INVALID_FIELD both give 4001, and three
         * names give 4012, so a code cannot be turned back into a single name.
         */
        INVALID_FIELD_VALUE(4001),
        INVALID_FIELD(4001),
        FGA_FAILED(4002),
        CANNOT_DELETE(4004),
        FIELD_MISSING(4012),
        MANDATORY_FIELD(4012),
        VALUE_MANDATORY(4012),
        MAX_LENGTH_EXCEEDED(4013),
        /**
         * From 4022 upward each name has its own code.
         */
        OPERATIONS_ON_CLOSED_STATUS(4022),
        CSI_VALIDATION_FAILED(4023),
        SGT_VALIDATION_FAILED(4024),
        ST_VALIDATION_FAILED(4025),
        LIFE_CYCLE_NEGATE(4026),
        SCHEDULE_START_OUT_OF_BOUND(4027),
        SCHEDULE_END_OUT_OF_BOUND(4028),
        DENY_OPENING_CHILD_IF_PARENT_CLOSE(4029),
        DENY_CLOSING_PARENT_IF_CHILDREN_OPEN(4030),
        COLUMNSIZE_INVALID(4031),
        FILEDS_REARRANGED(4032),
        EMPTY_MANDATORY_FIELDS_TASKS_AUTO_CLOSE_RESTRICTION(4033),
        USER_SELECTION_DISABLED(4034),
        TOPIC_ERROR(4035),
        SITE_GROUP_MISMATCH(4036),
        SCHEDULETIME_INVALID(4037),
        PARENT_NOT_PENDING(4038),
        PARENT_BOUNDARY_RESTRICTION_ON_DEPENDENT_TASKS(4039),
        NO_OF_TRANSITIONS_BETWEEN_END_PENDING(4040),
        NOTE_RESTRICTION(4041),
        MOVE_REQUEST_CONFIGURATION_NOT_ENABLED(4042),
        MAIL_SENDING_FAILED(4043),
        LINKED_REQ_OP_FAILED(4044),
        INVALID_TRANSITION_BETWEEN_STATUSES(4045),
        INVALID_DURING_MANDATORY_FROM_START(4046),
        GENERAL_TO_EMERGENCY_WORKFLOW(4047);

        /**
         * Fixed for each constant by its constructor; the same number may belong to several
         * constants.
         */
        private final int code;

        CodeEnum(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }
    }
}
