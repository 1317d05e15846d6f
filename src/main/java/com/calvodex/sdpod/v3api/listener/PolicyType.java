/*
 * Chooses whether an annotated listener method runs per entity or per call.
 */
package com.calvodex.sdpod.v3api.listener;

/**
 * When an annotated listener method runs: for EACH entity of a call, or once for ALL of them
 * after the call's last entity.
 */
public enum PolicyType
{
    EACH, ALL;
}
