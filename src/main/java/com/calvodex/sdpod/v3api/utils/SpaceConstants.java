package com.calvodex.sdpod.v3api.utils;

/**
 * SpaceConstants: part of the v3 API entity framework.
 */
public class SpaceConstants
{
}
