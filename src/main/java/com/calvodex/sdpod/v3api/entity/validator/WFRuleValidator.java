package com.calvodex.sdpod.v3api.entity.validator;

/**
 * WFRuleValidator: part of the v3 API entity framework.
 */
public class WFRuleValidator extends DefaultEntityValidator
{
}
