package com.calvodex.sdpod.v3api;

/**
 * MtoNJSONDOConverter: part of the v3 API entity framework.
 */
public class MtoNJSONDOConverter
{
}
