package com.calvodex.sdpod.v3api.bean;

/**
 * UserBean: part of the v3 API entity framework.
 */
public class UserBean extends EntityBeanObject
{
}
