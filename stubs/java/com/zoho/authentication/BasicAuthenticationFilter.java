/* Stand-in for the vendor's sign-in service (com.zoho.authentication), which no registry serves. */
package com.zoho.authentication;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UploadedFileItem;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

/**
 * Sign-in: the user is the login name given by HTTP Basic authentication, looked up in the
 * sign-in accounts (no password check). A request without a known login name is answered 401,
 * but for a mailed link's USERID and KEY on a non-login path, and for a request whose handler
 * checks its caller itself (a self-checked path and parameter), which go on without a user.
 * For the request's time the user's credential, user id, helpdesk and locale are on the thread
 * (the user id also in the session as "userID"), the request is wrapped in a {@link SecurityRequestWrapper} and its uploaded files are listed.
 */
public class BasicAuthenticationFilter implements Filter {

    private static final Logger LOGGER = Logger.getLogger(BasicAuthenticationFilter.class.getName());

    /** Paths (the init parameter non-login-paths, comma separated) that a mailed link's USERID and KEY open without sign-in. */
    private final java.util.Set<String> nonLoginPaths = new java.util.HashSet<>();

    /**
     * Requests (the init parameter self-checked, comma separated path?name=value, or path?name for the
     * parameter given; a path also covers the paths below it) whose handler checks its caller's token itself.
     */
    private final java.util.Set<String> selfChecked = new java.util.HashSet<>();

    @Override
    public void init(FilterConfig config) {
        String paths = config.getInitParameter("non-login-paths");
        if (paths != null) {
            for (String path : paths.split(",")) {
                nonLoginPaths.add(path.trim());
            }
        }
        String checked = config.getInitParameter("self-checked");
        for (String request : checked == null ? new String[0] : checked.split(",")) {
            selfChecked.add(request.trim());
        }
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
        if (credential == null && (isNonLoginLink(request) || isSelfChecked(request))) {
            try {
                SecurityUtil.setCurrentRequest(request);
                MDHThreadLocal.loadHelpdeskDetails(MDHSettings.getInstance().getDefaultHelpdeskId());
                MDHThreadLocal.setLocale(request.getLocale());
                MDHThreadLocal.setRequestSource("web");
                chain.doFilter(request, response);
            } finally {
                SecurityUtil.setCurrentRequest(null);
                MDHThreadLocal.remove();
            }
            return;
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
            request.getSession().setAttribute("userID", credential.getUserId());
            MDHThreadLocal.setLocale(request.getLocale());
            MDHThreadLocal.setRequestSource("web");
            collectUploadedFiles(request);
            chain.doFilter(request, response);
        } finally {
            AuthUtil.flushCredentials();
            SecurityUtil.setCurrentRequest(null);
            MDHThreadLocal.remove();
        }
    }

    /** A request to a non-login path that carries a mailed link's USERID and KEY; the page itself checks them. */
    private boolean isNonLoginLink(HttpServletRequest request) {
        String userId = request.getParameter("USERID");
        String key = request.getParameter("KEY");
        return nonLoginPaths.contains(request.getServletPath()) && userId != null && !userId.isEmpty() && key != null && !key.isEmpty();
    }

    private boolean isSelfChecked(HttpServletRequest request) {
        for (String checked : selfChecked) {
            String[] part = checked.split("[?=]");
            String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
            if ((part[0].equals(request.getServletPath()) || path.startsWith(part[0] + "/"))
                    && (part.length < 3 ? part.length < 2 || request.getParameter(part[1]) != null : part[2].equals(request.getParameter(part[1])))) {
                return true;
            }
        }
        return false;
    }

    /**
     * For a multipart request, puts its uploaded files (each copied to a temporary file) in the
     * request attribute MULTIPART_FORM_REQUEST as a list of {@link UploadedFileItem}.
     */
    private void collectUploadedFiles(HttpServletRequest request) throws IOException, ServletException {
        String contentType = request.getContentType();
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data")) {
            return;
        }
        request.setAttribute("org.eclipse.jetty.multipartConfig", new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        ArrayList<UploadedFileItem> files = new ArrayList<>();
        for (Part part : request.getParts()) {
            String fileName = part.getSubmittedFileName();
            if (fileName == null) {
                continue;
            }
            File copy = File.createTempFile("upload", ".tmp");
            copy.deleteOnExit();
            try (InputStream in = part.getInputStream()) {
                Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            files.add(new UploadedFileItem(part, new File(fileName).getName(), copy, null));
        }
        request.setAttribute("MULTIPART_FORM_REQUEST", files);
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
