package com.adventnet.servicedesk.setup.form;



public class RequesterDefForm {
public void setFromModule(String p0) throws Exception { }
public void setSite(String p0) throws Exception { }
}
