package com.calvodex.sdpod.v3api.listener;

/**
 * WFActionListener: part of the v3 API entity framework.
 */
public class WFActionListener implements EntityListener
{
}
