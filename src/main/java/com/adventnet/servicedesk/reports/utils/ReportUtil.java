package com.adventnet.servicedesk.reports.utils;

import java.util.ArrayList;
import org.json.JSONArray;


public class ReportUtil {
private static ReportUtil reportUtil = null;

public static synchronized ReportUtil getInstance() {
    if (reportUtil == null) {
        reportUtil = new ReportUtil();
    }
    return reportUtil;
}
public String escapeSpecialCharacters(String p0) throws Exception { return null; }
public ArrayList getFromToDate(String p0) throws Exception { return null; }
public Long getModuleIdByName(String p0) throws Exception { return null; }
public JSONArray getReportAsJson(Long p0) throws Exception { return null; }
public void zipTheFile(String p0, String p1, String p2) throws Exception { }
}
