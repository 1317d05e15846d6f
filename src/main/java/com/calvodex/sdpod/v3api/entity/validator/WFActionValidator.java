package com.calvodex.sdpod.v3api.entity.validator;

/**
 * WFActionValidator: part of the v3 API entity framework.
 */
public class WFActionValidator extends DefaultEntityValidator
{
}
