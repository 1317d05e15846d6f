/*
 * Answers questions about the running installation from JVM system properties, with fallbacks,
 * through one lazily created shared instance. Nothing is cached: each call reads the properties
 * again, so a property set later changes later answers.
 */
package com.adventnet.servicedesk.server.utils;

import java.io.File;

/**
 * Facts of the installed product: its name, build, root directory and edition flags.
 */
public class SDDataManager {

    private static SDDataManager sdDataManager = null;

    private SDDataManager() {
    }

    public static synchronized SDDataManager getInstance() {
        if (sdDataManager == null) {
            sdDataManager = new SDDataManager();
        }
        return sdDataManager;
    }

    /** The installation's root directory (sdp.home, else the working directory), ending in a separator. */
    public String getRootDir() {
        // The working directory stands in when sdp.home is unset, and the separator is added only
        // when it is missing, so /opt/sdp and /opt/sdp/ both give /opt/sdp/ on Unix.
        String root = System.getProperty("sdp.home", System.getProperty("user.dir"));
        return root.endsWith(File.separator) ? root : root + File.separator;
    }

    public String getProductName() {
        return "ServiceDesk";
    }

    /** The build number (sdp.build.number, else the package's implementation version). */
    public String getBuildNumber() {
        String build = System.getProperty("sdp.build.number");
        if (build == null) {
            build = SDDataManager.class.getPackage().getImplementationVersion();
        }
        // With neither the property nor a manifest version, the text 1.0 is returned, so callers
        // never get null.
        return build == null ? "1.0" : build;
    }

    /** "64" on a 64-bit JVM, else "32". */
    public String getBuildArchitecture() {
        String model = System.getProperty("sun.arch.data.model");
        // Without sun.arch.data.model, os.arch decides: amd64 gives 64 and x86 gives 32.
        return model != null ? model : (System.getProperty("os.arch", "").contains("64") ? "64" : "32");
    }

    /** A demo build refuses changes to shared settings; this build is not one. */
    public boolean isDemoBuild() {
        // Boolean.getBoolean is true only when the property's text equals true, ignoring case; an
        // unset property gives false.
        return Boolean.getBoolean("sdp.demo");
    }

    public boolean isRebranded() {
        return false;
    }
}
