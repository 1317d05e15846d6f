package com.adventnet.servicedesk.archive.util;

import java.util.ArrayList;
import org.w3c.dom.Document;


public class SDArchiveUtil {
private static SDArchiveUtil sDArchiveUtil = null;

public static synchronized SDArchiveUtil getInstance() {
    if (sDArchiveUtil == null) {
        sDArchiveUtil = new SDArchiveUtil();
    }
    return sDArchiveUtil;
}
public String getDescFolder(Long p0) throws Exception { return null; }
public Document getDocument() throws Exception { return null; }
public String queryBuilder(ArrayList<Long> p0) throws Exception { return null; }
}
