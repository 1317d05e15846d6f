package com.adventnet.servicedesk.helpdesk.action;

import java.io.File;


public class SupportZipUtil {
public static SupportZipUtil getInstance(){return null;}
public File[] getSupportZipFiles() throws Exception { return null; }
}
