package com.calvodex.sdpod.v3api.utils;

/**
 * DButilities: part of the v3 API entity framework.
 */
public class DButilities
{
}
