package com.calvodex.sdpod.v3api.bean;

/**
 * ZIAApprovalPrediction: part of the v3 API entity framework.
 */
public class ZIAApprovalPrediction extends EntityBeanObject
{
}
