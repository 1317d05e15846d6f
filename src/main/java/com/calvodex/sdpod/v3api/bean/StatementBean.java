package com.calvodex.sdpod.v3api.bean;

/**
 * StatementBean: part of the v3 API entity framework.
 */
public class StatementBean extends EntityBeanObject
{
}
