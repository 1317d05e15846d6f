package com.adventnet.servicedesk.asset.util;

import java.util.Map;
import javax.servlet.http.HttpServletRequest;


public class AssetDashboardUtil {
private static AssetDashboardUtil assetDashboardUtil = null;

public static synchronized AssetDashboardUtil getInstance() {
    if (assetDashboardUtil == null) {
        assetDashboardUtil = new AssetDashboardUtil();
    }
    return assetDashboardUtil;
}
public Map getChartDataForWidget(HttpServletRequest p0, String p1) throws Exception { return null; }
}
