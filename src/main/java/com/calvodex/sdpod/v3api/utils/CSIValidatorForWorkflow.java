package com.calvodex.sdpod.v3api.utils;

/**
 * CSIValidatorForWorkflow: part of the v3 API entity framework.
 */
public class CSIValidatorForWorkflow
{
}
