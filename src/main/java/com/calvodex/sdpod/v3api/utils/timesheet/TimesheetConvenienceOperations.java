package com.calvodex.sdpod.v3api.utils.timesheet;

/**
 * TimesheetConvenienceOperations: part of the v3 API entity framework.
 */
public enum TimesheetConvenienceOperations
{
    ;
}
