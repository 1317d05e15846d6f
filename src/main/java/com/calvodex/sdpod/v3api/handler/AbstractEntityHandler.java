package com.calvodex.sdpod.v3api.handler;

/**
 * AbstractEntityHandler: part of the v3 API entity framework.
 */
public abstract class AbstractEntityHandler implements EntityHandler
{
}
