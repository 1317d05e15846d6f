/* Stand-in for the vendor's sign-in service (com.zoho.authentication), which no registry serves. */
package com.zoho.authentication;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sign-in: the user is the login name given by HTTP Basic authentication, looked up in the
 * sign-in accounts (no password check). A request without a known login name is answered 401.
 * For the request's time the user's credential, user id, helpdesk and locale are on the thread,
 * and the request is wrapped in a {@link SecurityRequestWrapper}.
 */
public class BasicAuthenticationFilter implements Filter {

    private static final Logger LOGGER = Logger.getLogger(BasicAuthenticationFilter.class.getName());

    @Override
    public void init(FilterConfig config) {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = new SecurityRequestWrapper((HttpServletRequest) req);
        HttpServletResponse response = (HttpServletResponse) res;
        Credential credential = null;
        try {
            credential = signIn(request.getHeader("Authorization"));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Sign-in lookup failed", e);
        }
        if (credential == null) {
            response.setHeader("WWW-Authenticate", "Basic realm=\"ServiceDesk\", charset=\"UTF-8\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        try {
            AuthUtil.setUserCredential(credential);
            SecurityUtil.setCurrentRequest(request);
            MDHThreadLocal.loadHelpdeskDetails(MDHSettings.getInstance().getDefaultHelpdeskId());
            MDHThreadLocal.setUserId(credential.getUserId());
            MDHThreadLocal.setLocale(request.getLocale());
            MDHThreadLocal.setRequestSource("web");
            chain.doFilter(request, response);
        } finally {
            AuthUtil.flushCredentials();
            SecurityUtil.setCurrentRequest(null);
            MDHThreadLocal.remove();
        }
    }

    /** The credential of the login name in a Basic Authorization header; null for none. */
    private Credential signIn(String authorization) throws Exception {
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = decoded.indexOf(':');
        String loginName = colon >= 0 ? decoded.substring(0, colon) : decoded;
        if (loginName.isEmpty()) {
            return null;
        }
        WritableCredential credential = AuthDBUtil.constructCredential(AuthDBUtil.getAccountDO(loginName, null, "-"));
        if (credential == null) {
            return null;
        }
        MDHUsers.getInstance().addRolesForUser(credential);
        return AuthUtil.transform(credential);
    }

    @Override
    public void destroy() {
    }
}
