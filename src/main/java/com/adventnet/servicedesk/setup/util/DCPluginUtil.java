package com.adventnet.servicedesk.setup.util;



public class DCPluginUtil {
public static DCPluginUtil getInstance(){return null;}
public String getLoginUserDomainName(Long p0) throws Exception { return null; }
public boolean isDCSeverAndPluginEnabled() throws Exception { return false; }
}
