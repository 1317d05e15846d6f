package com.calvodex.sdpod.v3api.listener;

/**
 * EntityListener: part of the v3 API entity framework.
 */
public interface EntityListener
{
}
