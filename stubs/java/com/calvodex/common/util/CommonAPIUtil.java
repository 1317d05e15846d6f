/* Stand-in for the vendor's shared helpers (com.calvodex.common.util), which no registry serves. */
package com.calvodex.common.util;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;

/**
 * Calls the in-process v3 API.
 */
public class CommonAPIUtil {

    /** Runs one v3 API operation in process through the project's API utility. */
    public static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, Object input, NavigationInfo navInfo,
            String convenienceOperation, String reqPath, Boolean skipAuthorization, Boolean skipValidation, Boolean isBulk, Long userId,
            Boolean beginNewTxn, Map transientValues, Boolean trackKeys) throws Exception {
        return SDPAPIUtil.invokeAPICall(entityName, entityId, operation, input, navInfo, convenienceOperation, reqPath, skipAuthorization,
                skipValidation, isBulk, userId, beginNewTxn, transientValues, trackKeys);
    }
}
