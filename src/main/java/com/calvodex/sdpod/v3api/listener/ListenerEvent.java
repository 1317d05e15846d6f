package com.calvodex.sdpod.v3api.listener;

/**
 * ListenerEvent: part of the v3 API entity framework.
 */
@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface ListenerEvent
{
}
