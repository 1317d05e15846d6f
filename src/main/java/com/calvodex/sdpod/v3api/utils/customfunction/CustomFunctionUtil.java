package com.calvodex.sdpod.v3api.utils.customfunction;

/**
 * CustomFunctionUtil: part of the v3 API entity framework.
 */
public class CustomFunctionUtil
{
}
