package com.calvodex.sdpod.v3api.utils;

/**
 * DepartmentApiUtil: part of the v3 API entity framework.
 */
public class DepartmentApiUtil
{
}
