package com.calvodex.sdpod.v3api.listener;

/**
 * CommentListener: part of the v3 API entity framework.
 */
public class CommentListener implements EntityListener
{
}
