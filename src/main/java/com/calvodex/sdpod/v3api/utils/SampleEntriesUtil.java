package com.calvodex.sdpod.v3api.utils;

/**
 * SampleEntriesUtil: part of the v3 API entity framework.
 */
public class SampleEntriesUtil
{
}
