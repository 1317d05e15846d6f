package com.calvodex.sdpod.v3api.handlerimpl;

/**
 * RuleActionHandler: part of the v3 API entity framework.
 */
public class RuleActionHandler extends DefaultEntityHandler
{
}
