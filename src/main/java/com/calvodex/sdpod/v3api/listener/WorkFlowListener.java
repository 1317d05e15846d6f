package com.calvodex.sdpod.v3api.listener;

/**
 * WorkFlowListener: part of the v3 API entity framework.
 */
public class WorkFlowListener implements EntityListener
{
}
