package com.calvodex.sdpod.v3api.listener;

/**
 * EntityEvent: part of the v3 API entity framework.
 */
public class EntityEvent
{
}
