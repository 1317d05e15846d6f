package com.adventnet.servicedesk.asset.util;

import java.util.Map;
import javax.servlet.http.HttpServletRequest;


public class AssetDashboardUtil {
public static AssetDashboardUtil getInstance(){return null;}
public Map getChartDataForWidget(HttpServletRequest p0, String p1) throws Exception { return null; }
}
