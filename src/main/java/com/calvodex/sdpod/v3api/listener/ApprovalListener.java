package com.calvodex.sdpod.v3api.listener;

/**
 * ApprovalListener: part of the v3 API entity framework.
 */
public class ApprovalListener implements EntityListener
{
}
