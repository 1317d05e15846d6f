package com.calvodex.sdpod.v3api.utils;

/**
 * CustomWidgetUtil: part of the v3 API entity framework.
 */
public class CustomWidgetUtil
{
}
