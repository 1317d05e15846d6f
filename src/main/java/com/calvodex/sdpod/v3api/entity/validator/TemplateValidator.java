package com.calvodex.sdpod.v3api.entity.validator;

/**
 * TemplateValidator: part of the v3 API entity framework.
 */
public class TemplateValidator extends DefaultEntityValidator
{
}
