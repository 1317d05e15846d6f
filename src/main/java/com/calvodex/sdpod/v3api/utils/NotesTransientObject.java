package com.calvodex.sdpod.v3api.utils;

/**
 * NotesTransientObject: part of the v3 API entity framework.
 */
public class NotesTransientObject
{
}
