package com.calvodex.sdpod.v3api.bean;

/**
 * ZIAWOSuggestion: part of the v3 API entity framework.
 */
public class ZIAWOSuggestion extends EntityBeanObject
{
}
