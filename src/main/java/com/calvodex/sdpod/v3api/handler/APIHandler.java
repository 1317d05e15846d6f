/*
 * Contract with a single method: the handler reads the call from the request and writes its
 * response back into the same request.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;

/**
 * Serves v3 API calls on one entity: runs the call and leaves its response in the request.
 */
public interface APIHandler
{
    void handleAPICall(APIRequest apiRequest) throws Exception;
}
