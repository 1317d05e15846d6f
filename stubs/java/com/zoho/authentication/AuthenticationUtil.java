/* Stand-in for the vendor's sign-in framework (com.zoho.authentication), which no registry serves. */
package com.zoho.authentication;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;

/**
 * The signed-in account of the current thread.
 */
public class AuthenticationUtil {

    /** Account id of the signed-in user; null when nobody is signed in. */
    public static Long getAccountID() {
        Credential credential = AuthUtil.getUserCredential();
        return credential != null ? credential.getAccountId() : null;
    }
}
