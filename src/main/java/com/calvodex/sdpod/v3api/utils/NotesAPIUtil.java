package com.calvodex.sdpod.v3api.utils;

/**
 * NotesAPIUtil: part of the v3 API entity framework.
 */
public class NotesAPIUtil
{
}
