package com.calvodex.sdpod.v3api.utils;

/**
 * SDResourceBundle: part of the v3 API entity framework.
 */
public class SDResourceBundle
{
}
