package com.calvodex.sdpod.v3api.utils;

/**
 * SGTValidator: part of the v3 API entity framework.
 */
public class SGTValidator
{
}
