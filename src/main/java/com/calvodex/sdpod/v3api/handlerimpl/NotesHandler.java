package com.calvodex.sdpod.v3api.handlerimpl;

/**
 * NotesHandler: part of the v3 API entity framework.
 */
public class NotesHandler extends DefaultEntityHandler
{
}
