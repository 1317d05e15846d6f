package com.adventnet.servicedesk.kbase.util;

import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import java.io.File;
import java.util.ArrayList;


public class AttachmentUtil {
private static AttachmentUtil attachmentUtil = null;

public static synchronized AttachmentUtil getInstance() {
    if (attachmentUtil == null) {
        attachmentUtil = new AttachmentUtil();
    }
    return attachmentUtil;
}
public static void deleteTmpFile(File p0) throws Exception { }
public String getErrorMessage(String p0) throws Exception { return null; }
public String getFolderNameForID(Long p0) throws Exception { return null; }
public File getUploadedTmpFile(long p0) throws Exception { return null; }
public APIResult handleAttachments(ArrayList<Long> p0, NavigationInfo p1, Entity p2, Long p3, Long p4, String p5) throws Exception { return null; }
public String readDescriptionAsAttachment(Long p0) throws Exception { return null; }
}
