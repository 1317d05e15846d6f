/*
 * Decides who may touch records of custom modules. isUserAllowed first requires the custom-module
 * feature to be on and a non-null user. It then lets any technician read, and lets a technician
 * change a record only as its creator or as an administrator. getPermissionAsRule expresses the
 * same technician condition as a rule that filters users.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Permissions on user-made (custom) modules: reading is for technicians; changing is for the module's creator
 * and administrators. Custom modules need the Custom_Modules licence.
 */
public class CustomPermissionUtil
{
    private static Logger logger = Logger.getLogger(CustomPermissionUtil.class.getName());

    /** Whether the user may do the operation on a record of the custom module that the creator made. */
    public static boolean isUserAllowed(String module, EntityOperation operation, Long createdBy, Long userId) throws Exception
    {
        // A disabled custom-module feature or an unknown user refuses every operation, reads
        // included, before any technician lookup is made.
        if (!CustomModuleUtil.isCustomModuleEnabled() || userId == null) {
            return false;
        }
        boolean isTechnician = ServiceDeskUtil.getInstance().isTechnicianCheck(userId);
        if (operation == EntityOperation.GET) {
            return isTechnician;
        }
        // Both parts must hold, so a non-technician is refused even on a record they created.
        // Example: technician 7 updating a record with createdBy 7 is allowed; with createdBy 9
        // the answer is whatever isSDAdmin returns. A null createdBy never equals the user id.
        boolean allowed = isTechnician && (userId.equals(createdBy) || ServiceDeskUtil.getInstance().isSDAdmin());
        logger.log(Level.FINE, "User {0} {1} on {2}: {3}", new Object[] { userId, operation, module, allowed });
        return allowed;
    }

    /** The users who may own records of the custom module, as a rule on users: the technicians. */
    public static Rule getPermissionAsRule(Long moduleId, APIRequest apiRequest)
    {
        // Every module and request get the same is_technician rule, built from a single criteria
        // object.
        return new Rule.Builder().withExpression(RuleParser.fromJSONObject(RuleParser.getCriteriaObject("is_technician", Boolean.TRUE, 0))).build();
    }
}
