package com.calvodex.sdpod.v3api.bean;

/**
 * TransitionBean: part of the v3 API entity framework.
 */
public class TransitionBean extends EntityBeanObject
{
}
