package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;


public class RequestHistoryUtils {
public static RequestHistoryUtils getInstance(){return null;}
public String getFieldName(SDResourceBundle p0, String p1, Object p2) throws Exception { return null; }
public String viewRequestHistory(SDRequestWrapper p0) throws Exception { return null; }
}
