package com.calvodex.sdpod.v3api.utils;

/**
 * APIFrameworkUtil: part of the v3 API entity framework.
 */
public class APIFrameworkUtil
{
}
