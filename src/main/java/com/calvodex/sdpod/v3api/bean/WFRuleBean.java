package com.calvodex.sdpod.v3api.bean;

/**
 * WFRuleBean: part of the v3 API entity framework.
 */
public class WFRuleBean extends EntityBeanObject
{
}
