package com.calvodex.sdpod.v3api.transformer;

/**
 * RuleActionTransformer: part of the v3 API entity framework.
 */
public class RuleActionTransformer extends DefaultEntityTransformer
{
}
