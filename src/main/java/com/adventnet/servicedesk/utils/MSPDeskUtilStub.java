package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.notification.form.NotificationContentForm;
import java.util.ArrayList;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;


public class MSPDeskUtilStub {
public Long getWOAccountId(Long p0) { return null; }
public boolean hasPermissionToViewAssociatedBillingContract() { return false; }
public Long getUnassignedDepartmentForSite(Long p0) { return null; }
public Long getAccountIdForEmailAddresses(String p0) { return null; }
public Long getAccountIdForRequester(String p0) { return null; }
public Long getAccountIdFromQueueMail(String p0) { return null; }
public String[] validateChangeIncidentsAccountRestriction(Long p0, String[] p1) { return null; }
public ArrayList<Long> getAccountsForTemplate(Long p0, String p1) { return null; }
public Map getUserSites(Long p0) { return null; }
public Criteria getShareAssetCriteria(Long p0, String p1) { return null; }
public boolean isSurveyLoginInvalid(long p0, HttpServletRequest p1) { return false; }
public void createSelectQueryForSCP(SelectQueryImpl p0) { }
public Column getSurveyRuleCrit(int p0) { return null; }
public Long getAccountManagersRoleId() { return null; }
public Long getPointOfContactRoleId() { return null; }
public Long getPOAccountId(Long p0) { return null; }
public boolean validateChangeAccountAndCAB(Long p0, Long p1) { return false; }
public ArrayList getMSPUsers(Long p0, EntityBeanObject p1, ArrayList p2, ArrayList p3) { return null; }
public Criteria getAllowedProjectMembersCriteria(Long p0) { return null; }
public Criteria getAccessibleProjectsCriteria(Long p0, String p1) { return null; }
public void modifyNotifyFormForMSP(NotificationContentForm p0, EntityBeanObject p1) { }
}
