/* Stand-in for the vendor's sign-in framework (com.adventnet.authentication), which no registry serves. */
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.internal.WritableCredential;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;

/**
 * Keeps the credential of the signed-in user on the current thread.
 */
public class AuthUtil {

    private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<>();

    public static Credential getUserCredential() {
        return CREDENTIAL.get();
    }

    public static void setUserCredential(Credential credential) {
        if (credential == null) {
            CREDENTIAL.remove();
        } else {
            CREDENTIAL.set(credential);
        }
    }

    /** Removes the credential from the current thread. */
    public static void flushCredentials() {
        CREDENTIAL.remove();
    }

    /** Turns a credential being built into a finished one. */
    public static Credential transform(WritableCredential writable) {
        WritableCredential copy = new WritableCredential();
        copy.setUserId(writable.getUserId());
        copy.setLoginId(writable.getLoginId());
        copy.setAccountId(writable.getAccountId());
        copy.setLoginName(writable.getLoginName());
        copy.setDomainName(writable.getDomainName());
        copy.setRoles(new ArrayList<>(writable.getRoles()));
        return copy;
    }

    /** SHA-256 (hex) of the salt followed by the password. */
    public static String getEncryptedPassword(String password, String salt) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest((salt + password).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
