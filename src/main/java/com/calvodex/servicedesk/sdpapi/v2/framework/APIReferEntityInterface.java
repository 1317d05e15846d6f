package com.calvodex.servicedesk.sdpapi.v2.framework;

/**
 * Allowed values and ids of the entities that v2 API fields refer to.
 */
public interface APIReferEntityInterface {
}
