package com.adventnet.servicedesk.archive.util;

import java.util.ArrayList;
import org.w3c.dom.Document;


public class SDArchiveUtil {
public static SDArchiveUtil getInstance(){return null;}
public String getDescFolder(Long p0) throws Exception { return null; }
public Document getDocument() throws Exception { return null; }
public String queryBuilder(ArrayList<Long> p0) throws Exception { return null; }
}
