package com.calvodex.sdpod.v3api.bean;

/**
 * QuestionBean: part of the v3 API entity framework.
 */
public class QuestionBean extends EntityBeanObject
{
}
