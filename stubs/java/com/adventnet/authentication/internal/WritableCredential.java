/* Stand-in for the vendor's sign-in framework (com.adventnet.authentication), which no registry serves. */
package com.adventnet.authentication.internal;

import com.adventnet.authentication.Credential;

import java.util.ArrayList;
import java.util.List;

/**
 * A credential being built: its values can still be set and roles added.
 */
public class WritableCredential extends Credential {

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setLoginId(Long loginId) {
        this.loginId = loginId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public void setRoles(List<String> roles) {
        this.roles = new ArrayList<>(roles);
    }

    public void addRole(String role) {
        if (role != null && !roles.contains(role)) {
            roles.add(role);
        }
    }
}
