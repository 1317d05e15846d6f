/*
 * Collects the regular files directly inside the logs folder of the installation root, for a
 * support bundle. One lazily created instance serves all callers.
 */
package com.adventnet.servicedesk.helpdesk.action;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;

/**
 * Files that go into a support bundle: the installation's log files.
 */
public class SupportZipUtil {

    private static SupportZipUtil supportZipUtil = null;

    private SupportZipUtil() {
    }

    public static synchronized SupportZipUtil getInstance() {
        if (supportZipUtil == null) {
            supportZipUtil = new SupportZipUtil();
        }
        return supportZipUtil;
    }

    /** The files of the logs folder under the root directory. */
    public File[] getSupportZipFiles() {
        File[] files = new File(SDDataManager.getInstance().getRootDir(), "logs").listFiles(File::isFile);
        // listFiles gives null when the folder is missing or cannot be read, so callers always get
        // an array, which is empty in that case.
        return files == null ? new File[0] : files;
    }
}
