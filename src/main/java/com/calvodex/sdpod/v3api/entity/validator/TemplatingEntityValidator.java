package com.calvodex.sdpod.v3api.entity.validator;

/**
 * TemplatingEntityValidator: part of the v3 API entity framework.
 */
public class TemplatingEntityValidator extends DefaultEntityValidator
{
}
