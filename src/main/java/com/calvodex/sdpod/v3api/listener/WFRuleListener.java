package com.calvodex.sdpod.v3api.listener;

/**
 * WFRuleListener: part of the v3 API entity framework.
 */
public class WFRuleListener implements EntityListener
{
}
