package com.calvodex.sdpod.v3api.utils;

/**
 * ChangeFields: part of the v3 API entity framework.
 */
public class ChangeFields
{
}
