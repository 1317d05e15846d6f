package com.calvodex.sdpod.v3api.handlerimpl;

/**
 * UDFValueHandler: part of the v3 API entity framework.
 */
public class UDFValueHandler
{
}
