/*
 * Gives the web server's port from a JVM system property.
 */
package com.adventnet.servicedesk.server.utils;

/**
 * Facts of the installation's web server.
 */
public class SDInstallUtil {

    /** The port the web server listens on (sdp.web.port, default 8080). */
    public static int getWebServerPort() {
        // Integer.getInteger falls back to 8080 when the property is unset or is not a whole
        // number.
        return Integer.getInteger("sdp.web.port", 8080);
    }
}
