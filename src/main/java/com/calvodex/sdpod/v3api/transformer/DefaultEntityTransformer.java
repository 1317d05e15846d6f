package com.calvodex.sdpod.v3api.transformer;

/**
 * DefaultEntityTransformer: part of the v3 API entity framework.
 */
public class DefaultEntityTransformer extends com.calvodex.sdpod.v3api.handler.EntityTransformer
{
}
