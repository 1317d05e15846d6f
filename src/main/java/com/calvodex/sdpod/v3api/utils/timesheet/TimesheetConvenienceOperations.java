/*
 * Maps the path word of a custom timesheet call to one of five operations. The word is matched
 * without regard to case, and only when the call is an update. Any other method, a null word or an
 * unknown word gives null.
 */
package com.calvodex.sdpod.v3api.utils.timesheet;

import com.calvodex.sdpod.v3api.EntityOperation;

/**
 * Custom operations on a timesheet (all done with PUT).
 */
public enum TimesheetConvenienceOperations
{
    SUBMIT("submit"), APPROVE("approve"), REJECT("reject"), RECALL("recall"), REFRESH("refresh");

    private final String operationName;

    TimesheetConvenienceOperations(String operationName)
    {
        this.operationName = operationName;
    }

    public String getOperationName()
    {
        return operationName;
    }

    /** The operation a path word names for the call's method; null when none. */
    public static TimesheetConvenienceOperations getOperation(String name, EntityOperation operation)
    {
        // A GET or DELETE whose word is "submit" still returns null, so only PUT calls reach these
        // operations.
        if (name == null || operation != EntityOperation.UPDATE) {
            return null;
        }
        for (TimesheetConvenienceOperations op : values()) {
            // "Approve" and "APPROVE" both match APPROVE.
            if (op.operationName.equalsIgnoreCase(name)) {
                return op;
            }
        }
        return null;
    }
}
