package com.calvodex.sdpod.v3api.entity.validator;

/**
 * DefaultEntityValidator: part of the v3 API entity framework.
 */
public class DefaultEntityValidator
{
}
