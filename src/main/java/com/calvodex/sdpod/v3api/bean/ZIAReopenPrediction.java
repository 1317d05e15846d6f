package com.calvodex.sdpod.v3api.bean;

/**
 * ZIAReopenPrediction: part of the v3 API entity framework.
 */
public class ZIAReopenPrediction extends EntityBeanObject
{
}
