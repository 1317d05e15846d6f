package com.calvodex.sdpod.v3api.utils;

/**
 * UserAPIUtil: part of the v3 API entity framework.
 */
public class UserAPIUtil
{
}
