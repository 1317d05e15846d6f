package com.calvodex.sdpod.v3api.entity.validator;

/**
 * RequestLifeCyleCriteriaValidator: part of the v3 API entity framework.
 */
public class RequestLifeCyleCriteriaValidator
{
}
