package com.calvodex.sdpod.v3api.bean;

/**
 * TemplateBean: part of the v3 API entity framework.
 */
public class TemplateBean extends EntityBeanObject
{
}
