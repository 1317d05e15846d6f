package com.calvodex.sdpod.v3api;

/**
 * EntitySysLogger: part of the v3 API entity framework.
 */
public class EntitySysLogger
{
}
