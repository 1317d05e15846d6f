package com.calvodex.sdpod.v3api.handlerimpl;

/**
 * WFRuleHandler: part of the v3 API entity framework.
 */
public class WFRuleHandler extends DefaultEntityHandler
{
}
