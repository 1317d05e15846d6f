package com.calvodex.sdpod.v3api.listener;

/**
 * EventType: part of the v3 API entity framework.
 */
public enum EventType
{
    ;
}
