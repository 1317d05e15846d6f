package com.adventnet.servicedesk.setup.form;



public class RequestTemplateForm {
public void setCreatedByID(String p0) throws Exception { }
public void setForRequester(Boolean p0) throws Exception { }
public void setIsDeleted(Boolean p0) throws Exception { }
public void setShowToRequester(Boolean p0) throws Exception { }
public void setTempComments(String p0) throws Exception { }
public void setTempId(String p0) throws Exception { }
public void setTemplateName(String p0) throws Exception { }
}
