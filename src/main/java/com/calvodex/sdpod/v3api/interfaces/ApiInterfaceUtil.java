package com.calvodex.sdpod.v3api.interfaces;

/**
 * ApiInterfaceUtil: part of the v3 API entity framework.
 */
public class ApiInterfaceUtil
{
}
