package com.calvodex.sdpod.v3api.interfaces;

/**
 * EntityValidatorUtil: part of the v3 API entity framework.
 */
public class EntityValidatorUtil
{
}
