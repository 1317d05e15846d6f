package com.calvodex.sdpod.v3api.utils;

/**
 * DataAccessUtil: part of the v3 API entity framework.
 */
public class DataAccessUtil
{
}
