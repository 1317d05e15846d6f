package com.calvodex.sdpod.v3api.entity.validator;

/**
 * NotificationValidator: part of the v3 API entity framework.
 */
public class NotificationValidator extends DefaultEntityValidator
{
}
