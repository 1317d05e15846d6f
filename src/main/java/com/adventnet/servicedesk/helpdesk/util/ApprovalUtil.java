package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.helpdesk.form.ApprovalBean;
import java.util.HashMap;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;


public class ApprovalUtil {
public static ApprovalUtil getInstance(){return null;}
public void deleteUnresolvedOrgRoleApprovals(Long p0) throws Exception { }
public static void dropPendingApprovalsCountCache(DataObject p0) throws Exception { }
public static Long getApprStatusId(String p0) throws Exception { return null; }
public static HashMap getApprStatusMap() throws Exception { return null; }
public static String getApprStatusName(Long p0, String p1) throws Exception { return null; }
public ApprovalBean getApprovalBeanForUpdateAction(HttpServletRequest p0, String p1) throws Exception { return null; }
public DataObject getApprovalDetails(Long p0) throws Exception { return null; }
public Long getApprovalIdForUser(Long p0) throws Exception { return null; }
public String getApprovalKeyForId(Long p0) throws Exception { return null; }
public String getApprovalStatusDisplayName(String p0, SDResourceBundle p1) throws Exception { return null; }
public Long getEntityId(DataObject p0) throws Exception { return null; }
public String getModifiedMailContent(String p0, String p1, long p2, Long p3, Long p4, String p5) throws Exception { return null; }
public String getReplaceButtonLink(String p0, String p1, String p2) throws Exception { return null; }
public String getResourcesSummaryForNotification(DataObject p0, Boolean p1) throws Exception { return null; }
public boolean isApproverOfRequest(Long p0, String p1) throws Exception { return false; }
public boolean isRequestApproved(Long p0) throws Exception { return false; }
public JSONObject requestApprovalAction(boolean p0, String p1, long p2, long p3, long p4, Long p5) throws Exception { return null; }
public boolean showAllPendingApproval() throws Exception { return false; }
public HashMap validateApprovalDetails(ApprovalBean p0) throws Exception { return null; }
public HashMap<String,Object> validateChangeApproval(Long p0, Long p1, Long p2, String p3) throws Exception { return null; }
public HashMap<String,Object> validateRequestApproval(Long p0, Long p1, Long p2, String p3) throws Exception { return null; }
}
