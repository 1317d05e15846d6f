package com.calvodex.sdpod.v3api.handlerimpl;

/**
 * CommentHandler: part of the v3 API entity framework.
 */
public class CommentHandler extends DefaultEntityHandler
{
}
