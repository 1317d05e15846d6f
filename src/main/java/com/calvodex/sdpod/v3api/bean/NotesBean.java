package com.calvodex.sdpod.v3api.bean;

/**
 * NotesBean: part of the v3 API entity framework.
 */
public class NotesBean extends EntityBeanObject
{
}
