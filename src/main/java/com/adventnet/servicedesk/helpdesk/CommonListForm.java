package com.adventnet.servicedesk.helpdesk;



public class CommonListForm {
public String getId() throws Exception { return null; }
public String getName() { return null; }
public void setId(String p0) throws Exception { }
public void setName(String p0) throws Exception { }
}
