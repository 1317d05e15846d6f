package com.calvodex.sdpod.v3api.bean;

/**
 * CommentBean: part of the v3 API entity framework.
 */
public class CommentBean extends EntityBeanObject
{
}
