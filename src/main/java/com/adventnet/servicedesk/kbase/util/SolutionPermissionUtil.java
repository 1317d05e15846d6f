/*
 * Answers two permission questions for solution operations from SolutionGlobalConfig settings and
 * the signed-in user's type: whether an expire call may go without a comment, and whether the user
 * may forward a solution.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;

/**
 * Permission checks of solution operations.
 */
public class SolutionPermissionUtil {

    private static SolutionPermissionUtil solutionPermissionUtil = null;

    private SolutionPermissionUtil() {
    }

    public static synchronized SolutionPermissionUtil getInstance() {
        if (solutionPermissionUtil == null) {
            solutionPermissionUtil = new SolutionPermissionUtil();
        }
        return solutionPermissionUtil;
    }

    /** Refuses expiring a solution without a comment when comments are required (ExpireCommentsMandatory). */
    public void checkExpireCallHaveComments(APIRequest request) throws Exception {
        // parseBoolean ignores case and treats a missing setting as false, so comments are
        // required only when the value is "true" in any letter case.
        boolean mandatory = Boolean.parseBoolean(SolutionUtil.getInstance().getSolutionGlobalConfigParamValue("ExpireCommentsMandatory"));
        String input = request.inputData == null ? null : String.valueOf(request.inputData);
        // The test is a substring search of the input's string form: any input whose text contains
        // "comment", as a key or inside a value, passes.
        if (mandatory && (input == null || !input.contains("comment"))) {
            throw new SDPAPIException("sdp.solution.expire.comments.mandatory", 4012, "comments");
        }
    }

    /**
     * Whether the signed-in user may forward the solution: technicians always, requesters when
     * allowed and only a public, approved solution out of the trash.
     */
    public boolean isUserPermittedForSolutionForward(Long configId) throws Exception {
        // && binds tighter than ||. Technicians pass outright. A requester needs forwarding
        // allowed and, when a solution id is given, that solution public, approved and not
        // trashed. A null id leaves the setting alone to decide.
        return ServiceDeskUtil.getInstance().isTechnician() || SolutionUtil.getInstance().checkRequesterCanAccessForward()
                && (configId == null || SolutionDetailsUtil.getInstance().isSolutionAuthorizedForNonLogin(configId));
    }
}
