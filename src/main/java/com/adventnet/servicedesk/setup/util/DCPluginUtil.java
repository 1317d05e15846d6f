package com.adventnet.servicedesk.setup.util;



public class DCPluginUtil {
private static DCPluginUtil dCPluginUtil = null;

public static synchronized DCPluginUtil getInstance() {
    if (dCPluginUtil == null) {
        dCPluginUtil = new DCPluginUtil();
    }
    return dCPluginUtil;
}
public String getLoginUserDomainName(Long p0) throws Exception { return null; }
public boolean isDCSeverAndPluginEnabled() throws Exception { return false; }
}
