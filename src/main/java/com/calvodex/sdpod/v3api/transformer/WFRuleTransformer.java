package com.calvodex.sdpod.v3api.transformer;

/**
 * WFRuleTransformer: part of the v3 API entity framework.
 */
public class WFRuleTransformer extends DefaultEntityTransformer
{
}
