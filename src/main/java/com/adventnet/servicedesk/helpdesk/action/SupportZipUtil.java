package com.adventnet.servicedesk.helpdesk.action;

import java.io.File;


public class SupportZipUtil {
private static SupportZipUtil supportZipUtil = null;

public static synchronized SupportZipUtil getInstance() {
    if (supportZipUtil == null) {
        supportZipUtil = new SupportZipUtil();
    }
    return supportZipUtil;
}
public File[] getSupportZipFiles() throws Exception { return null; }
}
