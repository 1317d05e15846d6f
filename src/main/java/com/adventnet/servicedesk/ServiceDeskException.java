package com.adventnet.servicedesk;

import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import java.io.IOException;
import javax.servlet.ServletException;


public class ServiceDeskException extends Exception {
public ServiceDeskException(){}
public ServiceDeskException(String m){super(m);}
public ServiceDeskException(String m, Throwable t){super(m,t);}
public ServiceDeskException(Throwable t){super(t);}
public int getErrorCode() throws IOException, ServletException { return 0; }
public ResultObject getResultObj() { return null; }
public StatusMessageForm getStatusMessageForm() throws Exception { return null; }
public void setErrorCode(int p0) throws ServiceDeskException { }
public void setResultObj(ResultObject p0) throws Exception { }
}
