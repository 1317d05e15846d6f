package com.calvodex.sdpod.v3api.utils;

/**
 * EntityBeanUtil: part of the v3 API entity framework.
 */
public class EntityBeanUtil
{
}
