package com.calvodex.sdpod.v3api.entity.validator;

/**
 * RuleActionValidator: part of the v3 API entity framework.
 */
public class RuleActionValidator extends DefaultEntityValidator
{
}
