package com.calvodex.sdpod.v3api.utils.workorder;

/**
 * WOConvenienceOpUtil: part of the v3 API entity framework.
 */
public class WOConvenienceOpUtil
{
}
