/*
 * Maps the names of custom notification operations to their constants. getOperation looks up a
 * name case-insensitively, so Split_As_New_Request gives SPLIT_AS_NEW_REQUEST, and an unknown name
 * gives null.
 */
package com.calvodex.sdpod.v3api.notification;

/**
 * Custom operations on a notification of a module record.
 */
public enum NotificationConvenienceOperations
{
    SPLIT_AS_NEW_REQUEST("split_as_new_request"), GET_RESEND_MAIL_CONTENT("get_resend_mail_content");

    private final String operationName;

    NotificationConvenienceOperations(String operationName)
    {
        this.operationName = operationName;
    }

    public String getOperationName()
    {
        return operationName;
    }

    public static NotificationConvenienceOperations getOperation(String name)
    {
        for (NotificationConvenienceOperations op : values()) {
            // A null name matches nothing, because equalsIgnoreCase returns false for null, so
            // getOperation(null) returns null.
            if (op.operationName.equalsIgnoreCase(name)) {
                return op;
            }
        }
        return null;
    }
}
