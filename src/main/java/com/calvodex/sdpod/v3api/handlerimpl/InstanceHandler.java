package com.calvodex.sdpod.v3api.handlerimpl;

/**
 * InstanceHandler: part of the v3 API entity framework.
 */
public class InstanceHandler
{
}
