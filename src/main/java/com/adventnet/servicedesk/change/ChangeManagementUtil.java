package com.adventnet.servicedesk.change;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.change.form.ChangeConfigurationForm;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import org.json.JSONObject;


public class ChangeManagementUtil {
public static ChangeManagementUtil getInstance(){return null;}
public static ThreadLocal<HashMap> thLocalRef = null;
public HashMap<Long,HashMap> getApprovedChangesForGV(Criteria p0, Long p1) { return null; }
public SelectQueryImpl getApprovedUnApprovedCntSQL(Long p0, String p1) throws Exception { return null; }
public static ArrayList getAsArrayList(ReadOnlyMap p0) throws Exception { return null; }
public CVTableModelImpl getCVModelForChangeTypeChart(Criteria p0, String p1) throws Exception { return null; }
public CVTableModelImpl getCVModelForChart(String p0, String p1, Criteria p2, String p3, String p4) throws Exception { return null; }
public HashMap<String,String> getCalendarChangeDetails(Long p0, Long p1) throws Exception { return null; }
public HashMap<Long,ArrayList> getChangeCABUsers(DataObject p0) throws Exception { return null; }
public HashMap getChangeCountForTech(Long p0, long p1, long p2) { return null; }
public DataObject getChangeDetailsFromThreadLocal(Long p0) throws Exception { return null; }
public DataObject getChangeDownTimeDetailsFromThreadLocal(Long p0) throws Exception { return null; }
public JSONObject getCloseMandFieldsFromThreadLocal() throws Exception { return null; }
public JSONObject getLabelDetails(long p0) throws Exception { return null; }
public String getReplacedString(String p0, DataObject p1, ArrayList p2, String p3, boolean p4) throws Exception { return null; }
public String getReplacedString(String p0, DataObject p1, ArrayList p2, String p3, Long p4, boolean p5) throws Exception { return null; }
public Criteria getSiteAndGroupRestrictionCriteriaForChange(String p0) throws Exception { return null; }
public Criteria getSiteAndGroupRestrictionCriteriaForChange(String p0, String p1) throws Exception { return null; }
public Criteria getSiteAndGroupRestrictionCriteriaForChange(String p0, Object p1, Boolean p2) throws Exception { return null; }
public Criteria getSiteAndGroupRestrictionCriteriaForChange(String p0, Object p1, boolean p2, Long p3) throws Exception { return null; }
public String getTimeAsString(long p0, Long p1) throws Exception { return null; }
public HashMap getTrimmedChangeDetails(Long p0) throws Exception { return null; }
public HashMap<String,String> getUDFAliasesMap() throws Exception { return null; }
public HashMap getUnapprovedChangesforGV(Criteria p0, Long p1) throws Exception { return null; }
public void handleChangeMSPConfigurations(boolean p0, ChangeConfigurationForm p1, DataObject p2, List<Long> p3) throws Exception { }
public Hashtable replaceLink(String p0, String p1, long p2, Long p3) throws Exception { return null; }
public String replaceVariable(String p0, String p1, String p2) throws Exception { return null; }
public void resetChangeDetailsInThreadLocal() throws Exception { }
public void resetCloseMandFieldsInThreadLocal() throws Exception { }
public void resetThreadLocal() throws Exception { }
public void setChangeDetailsInThreadLocal(DataObject p0, Long p1) throws Exception { }
public void setCloseMandFieldsInThreadLocal(JSONObject p0) throws Exception { }
public void updateApprovalDetails(DataObject p0, Row p1, boolean p2) throws Exception { }
public HashMap updateChangeStatusDetails(String p0, String p1, String p2, String p3, String p4, String p5, String p6) { return null; }
public boolean verifyNonLoginLink(String p0, String p1) throws Exception { return false; }
}
