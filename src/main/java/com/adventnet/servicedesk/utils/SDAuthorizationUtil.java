/*
 * Answers permission checks by asking ServiceDeskUtil whether the current user holds a role, and
 * signs a user in on the current thread from the authentication tables. loadUserCredential sets
 * both the authentication credential and MDHThreadLocal's user id, so later work on that thread
 * runs as that user.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Permission checks of the signed-in user: a permission is a role the user holds.
 */
public class SDAuthorizationUtil {

    private static Logger logger = Logger.getLogger(SDAuthorizationUtil.class.getName());

    private static SDAuthorizationUtil sdAuthorizationUtil = null;

    /**
     * Protected so subclasses can exist; getInstance still creates only this class, once.
     */
    protected SDAuthorizationUtil() {
    }

    public static synchronized SDAuthorizationUtil getInstance() {
        if (sdAuthorizationUtil == null) {
            sdAuthorizationUtil = new SDAuthorizationUtil();
        }
        return sdAuthorizationUtil;
    }

    /** Whether the user of the request holds the permission (role). */
    public boolean isUserPermitted(HttpServletRequest request, String permission) throws Exception {
        // The request is not read: the role is checked for the user ServiceDeskUtil treats as
        // current.
        return ServiceDeskUtil.getInstance().isUserContainsRole(permission);
    }

    /** Signs the user with the given login in on the current thread, with the user's roles. */
    public void loadUserCredential(String loginName, String domainName) throws Exception {
        DataObject accountDO = AuthDBUtil.getAccountDO(loginName, "System", domainName);
        // An unknown login only logs a warning and leaves the thread's credential and user id as
        // they were.
        if (accountDO == null || accountDO.isEmpty()) {
            logger.log(Level.WARNING, "No account for login {0}", loginName);
            return;
        }
        // Credential first, then MDHThreadLocal's user id, so both name the same account.
        WritableCredential credential = AuthDBUtil.constructCredential(accountDO);
        AuthUtil.setUserCredential(AuthUtil.transform(credential));
        MDHThreadLocal.setUserId(credential.getUserId());
    }
}
