package com.calvodex.sdpod.v3api.bean;

/**
 * AIModule: part of the v3 API entity framework.
 */
public class AIModule extends EntityBeanObject
{
}
