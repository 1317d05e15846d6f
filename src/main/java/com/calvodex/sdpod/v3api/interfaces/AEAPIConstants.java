package com.calvodex.sdpod.v3api.interfaces;

/**
 * Constants of the v3 API shared with the desk.
 */
public interface AEAPIConstants
{
}
