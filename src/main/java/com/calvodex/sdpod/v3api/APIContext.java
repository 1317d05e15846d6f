/*
 * Keeps per-thread state for the v3 API call in progress: the APIRequest, the HttpServletRequest
 * it arrived on, the parsed URI and the signed-in user id. Setters store values for the current
 * thread, and the getters read them back anywhere on that thread; clear removes all of them
 * together.
 */
package com.calvodex.sdpod.v3api;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * The v3 API call that the current thread serves (set by the servlet and by handlers around each
 * call), with the HTTP request it came in on.
 */
public class APIContext
{
    /**
     * ThreadLocals, so calls on different threads never see each other's values, and a pooled
     * thread keeps its values until they are removed.
     */
    private static final ThreadLocal<APIRequest> API_REQUEST = new ThreadLocal<>();
    private static final ThreadLocal<HttpServletRequest> HTTP_REQUEST = new ThreadLocal<>();
    private static final ThreadLocal<URIParseResult> URI_CONTEXT = new ThreadLocal<>();
    private static final ThreadLocal<Long> LOGGED_IN_USER = new ThreadLocal<>();

    private APIContext()
    {
    }

    public static APIRequest getAPIRequest()
    {
        return API_REQUEST.get();
    }

    public static void setAPIrequest(APIRequest request)
    {
        API_REQUEST.set(request);
    }

    /**
     * Drops only the API request; the HTTP request, URI and user stay set.
     */
    public static void removeAPIRequest()
    {
        API_REQUEST.remove();
    }

    public static void setHttpRequest(HttpServletRequest request)
    {
        HTTP_REQUEST.set(request);
    }

    public static void setURIContext(URIParseResult uri)
    {
        URI_CONTEXT.set(uri);
    }

    public static void setLoggedInUserId(Long userId)
    {
        LOGGED_IN_USER.set(userId);
    }

    /** Clears everything this thread held for a call, the change rows read for it too (the servlet calls it when the call ends). */
    public static void clear()
    {
        API_REQUEST.remove();
        HTTP_REQUEST.remove();
        URI_CONTEXT.remove();
        LOGGED_IN_USER.remove();
        ChangeManagementUtil.getInstance().resetThreadLocal();
    }

    /** The user of the current call: the user of the current API request (an internal call may run as another user, the system user), else the user the servlet signed in. */
    public static Long getLoggedInUserId()
    {
        APIRequest request = API_REQUEST.get();
        // Falls back to the servlet's user when no API request is set or it carries no user.
        return request != null && request.userId != null ? request.userId : LOGGED_IN_USER.get();
    }

    public static NavigationInfo getNavigationInfo()
    {
        APIRequest req = API_REQUEST.get();
        // Null when this thread has no API request set.
        return req == null ? null : req.navigationInfo;
    }

    public static URIParseResult getURIContext()
    {
        return URI_CONTEXT.get();
    }

    public static String getClientIP()
    {
        HttpServletRequest req = HTTP_REQUEST.get();
        // Null when this thread has no HTTP request set.
        return req == null ? null : req.getRemoteAddr();
    }

    public static String getUserAgent()
    {
        HttpServletRequest req = HTTP_REQUEST.get();
        return req == null ? null : req.getHeader("User-Agent");
    }
}
