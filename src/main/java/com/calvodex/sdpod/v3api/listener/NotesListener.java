package com.calvodex.sdpod.v3api.listener;

/**
 * NotesListener: part of the v3 API entity framework.
 */
public class NotesListener implements EntityListener
{
}
