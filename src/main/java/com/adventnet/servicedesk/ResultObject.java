package com.adventnet.servicedesk;



public class ResultObject {
public String getAttribute(String p0) { return null; }
public void setAttribute(String p0, String p1) throws Exception { }
}
