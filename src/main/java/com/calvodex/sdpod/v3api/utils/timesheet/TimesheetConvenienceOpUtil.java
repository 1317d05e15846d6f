package com.calvodex.sdpod.v3api.utils.timesheet;

/**
 * TimesheetConvenienceOpUtil: part of the v3 API entity framework.
 */
public class TimesheetConvenienceOpUtil
{
}
