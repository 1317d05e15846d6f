package com.calvodex.sdpod.v3api.interfaces;

/**
 * ApiInterface: part of the v3 API entity framework.
 */
public interface ApiInterface
{
}
