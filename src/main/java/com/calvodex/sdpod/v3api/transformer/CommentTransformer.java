package com.calvodex.sdpod.v3api.transformer;

/**
 * CommentTransformer: part of the v3 API entity framework.
 */
public class CommentTransformer extends DefaultEntityTransformer
{
}
