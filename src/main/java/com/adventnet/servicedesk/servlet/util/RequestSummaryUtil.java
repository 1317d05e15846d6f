package com.adventnet.servicedesk.servlet.util;

import java.util.ArrayList;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;


public class RequestSummaryUtil {
private static RequestSummaryUtil requestSummaryUtil = null;

public static synchronized RequestSummaryUtil getInstance() {
    if (requestSummaryUtil == null) {
        requestSummaryUtil = new RequestSummaryUtil();
    }
    return requestSummaryUtil;
}
public JSONObject getAssetDetails(HttpServletRequest p0, Long p1) throws Exception { return null; }
public int getAssociatedNotesCount(Long p0, Boolean p1) throws Exception { return 0; }
public int getAssociatedPOCount(Long p0) throws Exception { return 0; }
public int getAssociatedPRCount(Long p0) throws Exception { return 0; }
public int getDependencyCount(Long p0) throws Exception { return 0; }
public int getLinkedRequestCount(Long p0) throws Exception { return 0; }
public ArrayList<Long> validateSummaryAPIForRequests(ArrayList<Long> p0) throws Exception { return null; }
}
