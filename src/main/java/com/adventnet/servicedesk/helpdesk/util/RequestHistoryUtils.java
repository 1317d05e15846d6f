package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;


public class RequestHistoryUtils {
private static RequestHistoryUtils requestHistoryUtils = null;

public static synchronized RequestHistoryUtils getInstance() {
    if (requestHistoryUtils == null) {
        requestHistoryUtils = new RequestHistoryUtils();
    }
    return requestHistoryUtils;
}
public String getFieldName(SDResourceBundle p0, String p1, Object p2) throws Exception { return null; }
public String viewRequestHistory(SDRequestWrapper p0) throws Exception { return null; }
}
