/* Stand-in for the vendor's sign-in framework (com.adventnet.authentication), which no registry serves. */
package com.adventnet.authentication;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user of the current work: user, login and account ids, login name and roles.
 */
public class Credential {

    protected Long userId;
    protected Long loginId;
    protected Long accountId;
    protected String loginName;
    protected String domainName;
    protected List<String> roles = new ArrayList<>();

    public Long getUserId() {
        return userId;
    }

    public Long getLoginId() {
        return loginId;
    }

    public Long getAccountId() {
        return accountId;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getDomainName() {
        return domainName;
    }

    /** Role names held by the user. */
    public List<String> getRoles() {
        return roles;
    }

    @Override
    public String toString() {
        return "Credential[userId=" + userId + ", loginName=" + loginName + ", accountId=" + accountId + ", roles=" + roles + "]";
    }
}
