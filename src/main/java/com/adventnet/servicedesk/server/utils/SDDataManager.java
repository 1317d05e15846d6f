package com.adventnet.servicedesk.server.utils;



public class SDDataManager {
public static SDDataManager getInstance(){return null;}
public String getBuildArchitecture() throws Exception { return null; }
public String getBuildNumber() { return null; }
public String getProductName() { return null; }
public String getRootDir() { return null; }
public boolean isDemoBuild() throws Exception { return false; }
public boolean isRebranded() throws Exception { return false; }
}
