/* Stand-in for the vendor's request-security framework (com.adventnet.iam.security), which no registry serves. */
package com.adventnet.iam.security;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Wraps every request served: keeps the request body so that it can be read as text (or as the
 * form parameters when the body was a form) and again as a stream; a role is the signed-in
 * user's when his credential holds it.
 */
public class SecurityRequestWrapper extends HttpServletRequestWrapper {

    private byte[] body;

    public SecurityRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    /**
     * The body of the request as text; for a form post (whose body the container has turned into
     * parameters) the parameters in query-string form.
     */
    public String getParamOrStreamContent() throws IOException {
        String contentType = getContentType();
        if (contentType != null && contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            StringBuilder params = new StringBuilder();
            for (Map.Entry<String, String[]> e : getParameterMap().entrySet()) {
                for (String value : e.getValue()) {
                    if (params.length() > 0) {
                        params.append('&');
                    }
                    params.append(java.net.URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                            .append(java.net.URLEncoder.encode(value, "UTF-8"));
                }
            }
            return params.toString();
        }
        return new String(body(), charset());
    }

    private Charset charset() {
        String encoding = getCharacterEncoding();
        return encoding != null ? Charset.forName(encoding) : StandardCharsets.UTF_8;
    }

    private byte[] body() throws IOException {
        if (body == null) {
            try (InputStream in = super.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                body = out.toByteArray();
            }
        }
        return body;
    }

    @Override
    public boolean isUserInRole(String role) {
        Credential credential = AuthUtil.getUserCredential();
        return credential != null && credential.getRoles().contains(role);
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        if (body == null) {
            return super.getInputStream();
        }
        final ByteArrayInputStream in = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public int read() {
                return in.read();
            }

            @Override
            public boolean isFinished() {
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener listener) {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public BufferedReader getReader() throws IOException {
        if (body == null) {
            return super.getReader();
        }
        return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(body), charset()));
    }
}
