package com.calvodex.sdpod.v3api.bean;

/**
 * TrainingJob: part of the v3 API entity framework.
 */
public class TrainingJob extends EntityBeanObject
{
}
