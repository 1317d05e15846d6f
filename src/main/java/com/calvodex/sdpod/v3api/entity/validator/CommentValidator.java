package com.calvodex.sdpod.v3api.entity.validator;

/**
 * CommentValidator: part of the v3 API entity framework.
 */
public class CommentValidator extends DefaultEntityValidator
{
}
