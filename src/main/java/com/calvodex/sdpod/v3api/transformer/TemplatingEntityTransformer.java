package com.calvodex.sdpod.v3api.transformer;

/**
 * TemplatingEntityTransformer: part of the v3 API entity framework.
 */
public class TemplatingEntityTransformer extends DefaultEntityTransformer
{
}
