package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.FieldDetail;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;


public class WOTemplateUtil {
public static WOTemplateUtil getInstance(){return null;}
public JSONArray CopyAllRulesToTemplates(Long p0, Long p1, String p2) throws Exception { return null; }
public JSONArray CopyRulesArrayToTemplates(Long p0, String[] p1, String p2, String p3, String[] p4) throws Exception { return null; }
public boolean IsRuleExistWithSameName(long p0, String p1, String p2, Long p3, String p4) throws Exception { return false; }
public void addResourceInfo(JSONObject p0, JSONObject p1) throws Exception { }
public JSONObject changeRuleType(String[] p0, String p1, String[] p2, String p3, String p4) throws Exception { return null; }
public void changeStatusRulesArray(String[] p0, boolean p1) throws Exception { }
public boolean checkIncidentUDFNameMatches(String p0, String p1, Boolean p2, Boolean p3) throws Exception { return false; }
public void constructPSJSfile() throws Exception { }
public void deleteFromTemplateGroupMapping(String p0) throws Exception { }
public void deleteRuleDetailsForRemovedField(String p0, String p1, ArrayList p2, Boolean p3) throws Exception { }
public void deleteRuleDetailsForRemovedUDFFromAllTemplates(String p0, Long p1, ArrayList p2) throws Exception { }
public void deleteRuleDetailsForRemovedUDFFromAllTemplates(String p0, Object p1, ArrayList p2, String p3) throws Exception { }
public void deleteTemplateRules(String p0, String p1) throws Exception { }
public String fafrKeyConversion(String p0) throws Exception { return null; }
public JSONArray getAllTemplatesOfModule(String p0, String p1) throws Exception { return null; }
public Long getColumnAliasId(String p0, String p1) throws Exception { return null; }
public DataObject getCustomizerDataForTemplate(String p0) throws Exception { return null; }
public HashMap getDefaultFieldsMap(boolean p0, String p1) throws Exception { return null; }
public Long getDefaultTemplateID() throws Exception { return null; }
public String getDynamicFieldName(String p0, Long p1) throws Exception { return null; }
public String getDynamicFieldNameFromColumnAliasName(String p0) throws Exception { return null; }
public HashMap getDynamicFieldNameMap() throws Exception { return null; }
public JSONObject getFieldJSON(String p0, long p1, HttpServletRequest p2) throws Exception { return null; }
public JSONObject getFieldJsonAction(HttpServletRequest p0) throws Exception { return null; }
public Map<String,String> getFieldMapForModule(String p0) throws Exception { return null; }
public JSONArray getInactiveTemplatesOfModule(String p0) throws Exception { return null; }
public HashMap<Long,String> getLifeCyclesHavingField(String p0, ArrayList<Long> p1) throws Exception { return null; }
public JSONObject getNoOfTemplateRules(Long p0, String p1) throws Exception { return null; }
public Long getParentService(Long p0) throws Exception { return null; }
public DataObject getRequestTemplateListDO() throws Exception { return null; }
public String getResourceQuestionKey(String p0, Long p1) throws Exception { return null; }
public JSONObject getResourcesJsonAction(HttpServletRequest p0) throws Exception { return null; }
public JSONObject getRuleDetailsJSON(String p0, Long p1) throws Exception { return null; }
public JSONObject getRulesObject(String p0, Object p1, String p2, String p3) throws Exception { return null; }
public HashMap<String,HashMap<Long,String>> getRulesUsingThisField(String p0) throws Exception { return null; }
public ArrayList<FieldDetail> getTemplateFieldDetails(Object p0, String p1) throws Exception { return null; }
public Set getTemplateFieldSet(String p0, String p1) throws Exception { return null; }
public JSONObject getTemplateFieldsJSON(Long p0, Object p1, String p2) throws Exception { return null; }
public JSONObject getTemplateFieldsJSON(Long p0, Long p1, String p2, String p3) throws Exception { return null; }
public Long getTemplateForWorkOrder(String p0) throws Exception { return null; }
public Long getTemplateId(String p0) throws Exception { return null; }
public String getTemplateName(Long p0) throws Exception { return null; }
public JSONObject getTemplateNameAsJSON(Long p0) throws Exception { return null; }
public JSONObject getTemplateResourcesJSON(Long p0) throws Exception { return null; }
public JSONObject getTemplateRulesAction(HttpServletRequest p0) throws Exception { return null; }
public JSONObject getTemplateTaskJSON(Long p0) throws Exception { return null; }
public Hashtable<Long,String> getTemplatesHash(Object p0, boolean p1) throws Exception { return null; }
public HashMap<Long,String> getTimerActionsHavingField(String p0, ArrayList<Long> p1) throws Exception { return null; }
public ArrayList getWorkOrderFieldDetails(HttpServletRequest p0, Object p1, String p2, String p3, String p4, DataObject p5) throws Exception { return null; }
public ArrayList getWorkOrderFieldDetails(Object p0, Object p1, String p2, Object p3, String p4, Object p5, boolean p6) throws Exception { return null; }
public boolean isCatalogTemplate(Long p0) throws Exception { return false; }
public boolean isRequestTemplateIdExists(Long p0) throws Exception { return false; }
public Boolean isRunScriptEnabled(Long p0) throws Exception { return null; }
public Boolean isSwInstallEnabled(Long p0) throws Exception { return null; }
public boolean isTemplateDeleted(Long p0) throws Exception { return false; }
public boolean isTemplateDisabled(Long p0) throws Exception { return false; }
public void populateFieldFormRuleSystemLog(String p0, Long p1, String p2, int p3, int p4, Object p5, Object p6, JSONObject p7) throws Exception { }
public Long saveRuleData(JSONObject p0, String p1, String p2, String p3, String p4) throws Exception { return null; }
public void updateRuleScript(Long p0, String p1) throws Exception { }
}
