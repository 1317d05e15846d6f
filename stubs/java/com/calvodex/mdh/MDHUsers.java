/* Stand-in for the vendor's multi-helpdesk layer (com.calvodex.mdh), which no registry serves. */
package com.calvodex.mdh;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Users of the helpdesk: who may sign in to it, who is a technician and who a requester. A user
 * with a sign-in login is a portal user; one with a portal technician row (PortalTechnicians) is a
 * technician, the others are requesters.
 */
public class MDHUsers {

    private static final MDHUsers INSTANCE = new MDHUsers();

    private static final String ROLES_OF_USER = "SELECT \"AAAROLE\".\"NAME\" FROM \"AAALOGIN\""
            + " JOIN \"AAAACCOUNT\" ON \"AAAACCOUNT\".\"LOGIN_ID\" = \"AAALOGIN\".\"LOGIN_ID\""
            + " JOIN \"SDAUTHORIZEDROLE\" ON \"SDAUTHORIZEDROLE\".\"ACCOUNT_ID\" = \"AAAACCOUNT\".\"ACCOUNT_ID\""
            + " JOIN \"AAAROLE\" ON \"AAAROLE\".\"ROLE_ID\" = \"SDAUTHORIZEDROLE\".\"ROLE_ID\""
            + " WHERE \"AAALOGIN\".\"USER_ID\" = ?";

    public static MDHUsers getInstance() {
        return INSTANCE;
    }

    /** The user of the current work: the thread's user, else the signed-in credential's. */
    public Long getUserId() {
        Long userId = MDHThreadLocal.getUserId();
        if (userId == null) {
            Credential credential = AuthUtil.getUserCredential();
            userId = credential != null ? credential.getUserId() : null;
        }
        return userId;
    }

    public boolean isPortalUser(Long userId) throws Exception {
        return userId != null && !MDHSettings.query("SELECT \"LOGIN_ID\" FROM \"AAALOGIN\" WHERE \"USER_ID\" = ?", userId).isEmpty();
    }

    public boolean isPortalUser(Long userId, Long helpdeskId) throws Exception {
        return MDHSettings.getInstance().getHelpdeskDetails().containsKey(helpdeskId) && isPortalUser(userId);
    }

    public boolean isPortalTechnician(Long userId) throws Exception {
        return userId != null && !MDHSettings.query("SELECT \"ID\" FROM \"PORTALTECHNICIANS\" WHERE \"USERID\" = ?", userId).isEmpty();
    }

    public boolean isPortalTechnician(Long userId, Long helpdeskId) throws Exception {
        return MDHSettings.getInstance().getHelpdeskDetails().containsKey(helpdeskId) && isPortalTechnician(userId);
    }

    public boolean isPortalRequester(Long userId) throws Exception {
        return isPortalUser(userId) && !isPortalTechnician(userId);
    }

    /** Adds to the credential the roles granted to its user. */
    public void addRolesForUser(WritableCredential credential) throws Exception {
        if (credential == null) {
            return;
        }
        for (String role : rolesOf(credential.getUserId())) {
            credential.addRole(role);
        }
    }

    private List<String> rolesOf(Long userId) throws Exception {
        List<String> roles = new ArrayList<>();
        if (userId != null) {
            for (Map<String, Object> row : MDHSettings.query(ROLES_OF_USER, userId)) {
                roles.add((String) row.get("NAME"));
            }
        }
        return roles;
    }
}
