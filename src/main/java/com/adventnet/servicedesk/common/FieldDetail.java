package com.adventnet.servicedesk.common;

import java.util.ArrayList;
import java.util.HashMap;


public class FieldDetail {
public FieldDetail(org.json.JSONObject json) { }
public FieldDetail(String name, String displayName, String value) { }
public FieldDetail(String name, String displayName, Object value, String displayValue, boolean mandatory) { }
public FieldDetail(String name, String displayName, Object value, String displayValue, boolean mandatory, String type, java.util.ArrayList allowedValues) { }
public ArrayList getAllowedValues() throws Exception { return null; }
public Long getColumnAliasId() throws Exception { return null; }
public <T> T getDefaultValue() throws Exception { return null; }
public String getDisplayName() throws Exception { return null; }
public boolean getEditable() throws Exception { return false; }
public Boolean getEnabled() throws Exception { return null; }
public boolean getIsUDF() throws Exception { return false; }
public Boolean getIs_common_udf() throws Exception { return null; }
public String getMajorType() throws Exception { return null; }
public boolean getMandatory() throws Exception { return false; }
public String getName() throws Exception { return null; }
public int getPosition() throws Exception { return 0; }
public String getType() throws Exception { return null; }
public String getValue() throws Exception { return null; }
public Boolean getViewable() throws Exception { return null; }
public void setAllowedValues(ArrayList p0) throws Exception { }
public void setColspan(int p0) throws Exception { }
public void setColumnAliasId(Long p0) throws Exception { }
public void setColumnIndex(long p0) throws Exception { }
public void setDefaultValue(Object p0) throws Exception { }
public void setFormName(String p0) throws Exception { }
public void setIsPIIField(Boolean p0) throws Exception { }
public void setIsServiceUDF(boolean p0) throws Exception { }
public void setIsUDF(boolean p0) throws Exception { }
public void setListValues(HashMap p0) throws Exception { }
public void setMandatory(boolean p0) throws Exception { }
public void setPosition(long p0) throws Exception { }
public void setRowIndex(long p0) throws Exception { }
public void setType(String p0) throws Exception { }
public void setValue(Object p0) throws Exception { }
}
