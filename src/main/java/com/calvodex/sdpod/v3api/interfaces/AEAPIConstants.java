package com.calvodex.sdpod.v3api.interfaces;

/**
 * AEAPIConstants: part of the v3 API entity framework.
 */
public interface AEAPIConstants
{
}
