package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.notification.form.NotificationContentForm;
import java.util.ArrayList;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;


/**
 * Account rules of the service desk (which account a request, mail or user belongs to, and what an account may see). Without the provider edition there are no account restrictions: nothing is filtered or refused.
 */
public class MSPDeskUtilStub {

    public Long getWOAccountId(Long p0) {
        return null;
    }

    public boolean hasPermissionToViewAssociatedBillingContract() {
        return false;
    }

    public Long getUnassignedDepartmentForSite(Long p0) {
        return null;
    }

    public Long getAccountIdForEmailAddresses(String p0) {
        return null;
    }

    public Long getAccountIdForRequester(String p0) {
        return null;
    }

    public Long getAccountIdFromQueueMail(String p0) {
        return null;
    }

    public String[] validateChangeIncidentsAccountRestriction(Long p0, String[] p1) {
        return p1;
    }

    public ArrayList<Long> getAccountsForTemplate(Long p0, String p1) {
        return new ArrayList<Long>();
    }

    public Map getUserSites(Long p0) throws Exception {
        return ServiceDeskUtil.getInstance().getUserSites(p0);
    }

    public Criteria getShareAssetCriteria(Long p0, String p1) {
        // No asset is shared across accounts: a criteria no CI meets.
        return new Criteria(Column.getColumn("CI", "CIID"), null, QueryConstants.EQUAL);
    }

    public boolean isSurveyLoginInvalid(long p0, HttpServletRequest p1) {
        return false;
    }

    public void createSelectQueryForSCP(SelectQueryImpl p0) {
        // No account filter.
    }

    public Column getSurveyRuleCrit(int p0) {
        return null;
    }

    public Long getAccountManagersRoleId() {
        return null;
    }

    public Long getPointOfContactRoleId() {
        return null;
    }

    public Long getPOAccountId(Long p0) {
        return null;
    }

    public boolean validateChangeAccountAndCAB(Long p0, Long p1) {
        return true;
    }

    public ArrayList getMSPUsers(Long p0, EntityBeanObject p1, ArrayList p2, ArrayList p3) {
        return p2;
    }

    public Criteria getAllowedProjectMembersCriteria(Long p0) {
        // Every member of the project is allowed: a criteria every member row meets.
        return new Criteria(Column.getColumn("ProjectMembers", "PROJECTID"), null, QueryConstants.NOT_EQUAL);
    }

    public Criteria getAccessibleProjectsCriteria(Long p0, String p1) {
        return new Criteria(Column.getColumn(p1, "USERID"), p0, QueryConstants.EQUAL);
    }

    public NotificationContentForm modifyNotifyFormForMSP(NotificationContentForm p0, EntityBeanObject p1) {
        // Notifications carry no account details.
        return p0;
    }

    /** Every user may get the account's mails. */
    public boolean isUserEligibleForMail(Long userId, Long accountId, String module) {
        return true;
    }
}
