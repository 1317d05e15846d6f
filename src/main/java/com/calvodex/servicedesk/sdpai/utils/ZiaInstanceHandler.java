package com.calvodex.servicedesk.sdpai.utils;

/**
 * An AI prediction kind.
 */
public interface ZiaInstanceHandler {
}
