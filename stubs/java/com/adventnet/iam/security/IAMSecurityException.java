/* Stand-in for the vendor's request-security framework (com.adventnet.iam.security), which no registry serves. */
package com.adventnet.iam.security;

/**
 * A request input refused by the security checks, with its error code.
 */
public class IAMSecurityException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String errorCode;

    public IAMSecurityException(String errorCode) {
        super(errorCode);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
