package com.adventnet.servicedesk.setup.form;



public class SLADefForm {
public String getCheckbox0() throws Exception { return null; }
public String getCheckbox1() throws Exception { return null; }
public String getCheckbox2() throws Exception { return null; }
public String getCheckbox3() throws Exception { return null; }
public String getCheckbox4() throws Exception { return null; }
public String getComments() throws Exception { return null; }
public String getDueByDays() throws Exception { return null; }
public String getDueByHours() throws Exception { return null; }
public String getDueByMinutes() throws Exception { return null; }
public String getEscalateAfterDays0() throws Exception { return null; }
public String getEscalateAfterDays1() throws Exception { return null; }
public String getEscalateAfterDays2() throws Exception { return null; }
public String getEscalateAfterDays3() throws Exception { return null; }
public String getEscalateAfterDays4() throws Exception { return null; }
public String getEscalateAfterHours0() throws Exception { return null; }
public String getEscalateAfterHours1() throws Exception { return null; }
public String getEscalateAfterHours2() throws Exception { return null; }
public String getEscalateAfterHours3() throws Exception { return null; }
public String getEscalateAfterHours4() throws Exception { return null; }
public String getEscalateAfterMinutes0() throws Exception { return null; }
public String getEscalateAfterMinutes1() throws Exception { return null; }
public String getEscalateAfterMinutes2() throws Exception { return null; }
public String getEscalateAfterMinutes3() throws Exception { return null; }
public String getEscalateAfterMinutes4() throws Exception { return null; }
public String getEscalateBefore0() throws Exception { return null; }
public String getEscalateBefore1() throws Exception { return null; }
public String getEscalateBefore2() throws Exception { return null; }
public String getEscalateBefore3() throws Exception { return null; }
public String getEscalateBefore4() throws Exception { return null; }
public String getFrDueByDays() throws Exception { return null; }
public String getFrDueByHours() throws Exception { return null; }
public String getFrDueByMinutes() throws Exception { return null; }
public String getIsDeleted() throws Exception { return null; }
public String getNotifyList0() throws Exception { return null; }
public String getNotifyList1() throws Exception { return null; }
public String getNotifyList2() throws Exception { return null; }
public String getNotifyList3() throws Exception { return null; }
public String getNotifyList4() throws Exception { return null; }
public Boolean getOverrideHolidays() throws Exception { return null; }
public String getOverrideOperatingHours() throws Exception { return null; }
public Boolean getOverrideWeekends() throws Exception { return null; }
public String getSelected0() throws Exception { return null; }
public String getSelected1() throws Exception { return null; }
public String getSelected2() throws Exception { return null; }
public String getSelected3() throws Exception { return null; }
public String getSelected4() throws Exception { return null; }
public String getSlaID() throws Exception { return null; }
public String getSlaName() throws Exception { return null; }
public void setAccountID(Object p0) { }
public void setAssetID(Object p0) { }
public void setCancel(Object p0) throws Exception { }
public void setCategoryID(Object p0) { }
public void setCheckbox0(String p0) { }
public void setCheckbox1(String p0) { }
public void setCheckbox2(String p0) { }
public void setCheckbox3(String p0) { }
public void setCheckbox4(String p0) { }
public void setComments(String p0) { }
public void setDepartmentID(Object p0) { }
public void setDueByDays(String p0) { }
public void setDueByHours(String p0) { }
public void setDueByMinutes(String p0) { }
public void setEscalateAfterDays0(String p0) { }
public void setEscalateAfterDays1(String p0) { }
public void setEscalateAfterDays2(String p0) { }
public void setEscalateAfterDays3(String p0) { }
public void setEscalateAfterDays4(String p0) { }
public void setEscalateAfterHours0(String p0) { }
public void setEscalateAfterHours1(String p0) { }
public void setEscalateAfterHours2(String p0) { }
public void setEscalateAfterHours3(String p0) { }
public void setEscalateAfterHours4(String p0) { }
public void setEscalateAfterMinutes0(String p0) { }
public void setEscalateAfterMinutes1(String p0) { }
public void setEscalateAfterMinutes2(String p0) { }
public void setEscalateAfterMinutes3(String p0) { }
public void setEscalateAfterMinutes4(String p0) { }
public void setEscalateBefore0(String p0) throws Exception { }
public void setEscalateBefore1(String p0) throws Exception { }
public void setEscalateBefore2(String p0) throws Exception { }
public void setEscalateBefore3(String p0) throws Exception { }
public void setEscalateBefore4(String p0) throws Exception { }
public void setFrDueByDays(String p0) { }
public void setFrDueByHours(String p0) { }
public void setFrDueByMinutes(String p0) { }
public void setFrEnabled(String p0) throws Exception { }
public void setFromDate(Object p0) { }
public void setIsDeleted(String p0) throws Exception { }
public void setLevelID(Object p0) { }
public void setNotifyList0(Object p0) { }
public void setNotifyList1(Object p0) { }
public void setNotifyList2(Object p0) { }
public void setNotifyList3(Object p0) { }
public void setNotifyList4(Object p0) { }
public void setOverrideHolidays(boolean p0) { }
public void setOverrideOperatingHours(String p0) { }
public void setOverrideWeekends(boolean p0) { }
public void setPriorityID(Object p0) { }
public void setSelected0(Object p0) { }
public void setSelected1(Object p0) { }
public void setSelected2(Object p0) { }
public void setSelected3(Object p0) { }
public void setSelected4(Object p0) { }
public void setSlaID(String p0) { }
public void setSlaName(String p0) { }
public void setSupportPlanID(Object p0) { }
public void setToDate(Object p0) { }
public void setUserID(Object p0) { }
}
