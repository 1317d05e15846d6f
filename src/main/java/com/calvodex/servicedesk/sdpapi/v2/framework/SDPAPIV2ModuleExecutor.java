package com.calvodex.servicedesk.sdpapi.v2.framework;

/**
 * Base of the v2 API module executors.
 */
public abstract class SDPAPIV2ModuleExecutor {
}
