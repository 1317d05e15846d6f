package com.calvodex.sdpod.v3api.handler;

/**
 * EntityTransformer: part of the v3 API entity framework.
 */
public class EntityTransformer
{
}
