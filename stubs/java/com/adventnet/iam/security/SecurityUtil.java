/* Stand-in for the vendor's request-security framework (com.adventnet.iam.security), which no registry serves. */
package com.adventnet.iam.security;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * The request being served on the current thread, safe XML parsers and content-type detection.
 */
public class SecurityUtil {

    private static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<>();

    /** The HTTP request served on this thread; null outside a request. */
    public static HttpServletRequest getCurrentRequest() {
        return CURRENT_REQUEST.get();
    }

    /** Sets (or with null clears) the request served on this thread. */
    public static void setCurrentRequest(HttpServletRequest request) {
        if (request == null) {
            CURRENT_REQUEST.remove();
        } else {
            CURRENT_REQUEST.set(request);
        }
    }

    /** The request's path inside the web application, without the query string. */
    public static String getRequestPath(HttpServletRequest request) {
        String uri = request.getRequestURI();
        String context = request.getContextPath();
        if (uri != null && context != null && !context.isEmpty() && uri.startsWith(context)) {
            uri = uri.substring(context.length());
        }
        return uri;
    }

    /** A namespace-aware XML parser that reads no DTD or outside entity. */
    public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
        return getDocumentBuilder(true, false, null);
    }

    /**
     * An XML parser that reads no DTD or outside entity. The properties name further parser
     * features (feature URI to "true"/"false").
     */
    public static DocumentBuilder getDocumentBuilder(boolean namespaceAware, boolean validating, Properties features)
            throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        factory.setValidating(validating);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        if (features != null) {
            for (String name : features.stringPropertyNames()) {
                factory.setFeature(name, Boolean.parseBoolean(features.getProperty(name)));
            }
        }
        return factory.newDocumentBuilder();
    }

    /**
     * The content type of a stream, judged from its first bytes and else from the file name;
     * "application/octet-stream" when neither tells. The stream is left at its start.
     */
    public static String getMimeTypeUsingTika(InputStream stream, String fileName) throws IOException {
        String type = null;
        if (stream != null && stream.markSupported()) {
            type = URLConnection.guessContentTypeFromStream(stream);
        }
        if (type == null && fileName != null) {
            type = URLConnection.guessContentTypeFromName(fileName);
        }
        return type != null ? type : "application/octet-stream";
    }
}
