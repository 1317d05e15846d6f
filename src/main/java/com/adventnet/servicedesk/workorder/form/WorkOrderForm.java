package com.adventnet.servicedesk.workorder.form;



public class WorkOrderForm {
public String getDueByDate() throws Exception { return null; }
public String getDueByDateChanged() throws Exception { return null; }
public String getFrDueByDate() throws Exception { return null; }
public String getFrDueByDateChanged() throws Exception { return null; }
public String getGroup() throws Exception { return null; }
public String getSiteID() throws Exception { return null; }
public String getTechnician() throws Exception { return null; }
public String getWorkOrderID() throws Exception { return null; }
public void setDueByDate(String p0) throws Exception { }
public void setDueByDateChanged(String p0) throws Exception { }
public void setFrDueByDate(String p0) throws Exception { }
public void setFrDueByDateChanged(String p0) throws Exception { }
public void setSiteID(String p0) { }
public void setSpotEdit(boolean p0) throws Exception { }
public void setTechnician(String p0) { }
public void setWorkOrderID(String p0) throws Exception { }
}
