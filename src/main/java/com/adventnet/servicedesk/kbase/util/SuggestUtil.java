package com.adventnet.servicedesk.kbase.util;

import com.adventnet.persistence.DataObject;
import java.util.ArrayList;
import org.json.JSONObject;


public class SuggestUtil {
private static SuggestUtil suggestUtil = null;

public static synchronized SuggestUtil getInstance() {
    if (suggestUtil == null) {
        suggestUtil = new SuggestUtil();
    }
    return suggestUtil;
}
public JSONObject getAnnouncementDetailsAsJSON(ArrayList p0, boolean p1) { return null; }
public ArrayList<Long> getAnnouncementIds(String p0, long p1, Long p2) { return null; }
public String getAnnouncementStringForAckMail(String p0, Long p1, Boolean p2) throws Exception { return null; }
public JSONObject getSolutionDetailsAsJSON(ArrayList p0, Long p1) throws Exception { return null; }
public String getSolutionIds(String p0, String p1, Integer p2, Long p3) throws Exception { return null; }
public String getSolutionStringForAckMail(String p0, Long p1, Boolean p2) throws Exception { return null; }
public String getSuggestionsForAckMail(DataObject p0) { return null; }
public boolean setRequestCancellationTime(Long p0, String p1) throws Exception { return false; }
}
