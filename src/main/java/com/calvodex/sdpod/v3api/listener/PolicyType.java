package com.calvodex.sdpod.v3api.listener;

/**
 * PolicyType: part of the v3 API entity framework.
 */
public enum PolicyType
{
    ;
}
