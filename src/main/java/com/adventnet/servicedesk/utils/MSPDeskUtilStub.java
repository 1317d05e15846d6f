/*
 * Account hooks of the service desk that impose no account: lookups of an account id return null,
 * checks pass, and filters either return their input or a criteria that keeps every row. Two
 * methods do real work: getUserSites delegates to ServiceDeskUtil, and
 * getAccessibleProjectsCriteria filters by user. Callers can therefore run these on every path
 * without testing which edition runs.
 */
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

    /**
     * Null here and in the other account lookups below means the record belongs to no account.
     */
    public Long getWOAccountId(Long workOrderId) {
        return null;
    }

    /**
     * Billing contracts are never shown beside a request.
     */
    public boolean hasPermissionToViewAssociatedBillingContract() {
        return false;
    }

    public Long getUnassignedDepartmentForSite(Long siteId) {
        return null;
    }

    public Long getAccountIdForEmailAddresses(String emailAddresses) {
        return null;
    }

    public Long getAccountIdForRequester(String requesterAddress) {
        return null;
    }

    public Long getAccountIdFromQueueMail(String queueAddress) {
        return null;
    }

    /**
     * Every incident id passes: the same array comes back.
     */
    public String[] validateChangeIncidentsAccountRestriction(Long changeId, String[] incidentIds) {
        return incidentIds;
    }

    /**
     * A new empty list on each call, so a caller may add to it without affecting other callers.
     */
    public ArrayList<Long> getAccountsForTemplate(Long templateId, String module) {
        return new ArrayList<Long>();
    }

    /**
     * Sites come from the user's own records through ServiceDeskUtil, not from any account.
     */
    public Map getUserSites(Long userId) throws Exception {
        return ServiceDeskUtil.getInstance().getUserSites(userId);
    }

    public Criteria getShareAssetCriteria(Long accountId, String tableName) {
        // No asset is shared across accounts: a criteria no CI meets.
        return new Criteria(Column.getColumn("CI", "CIID"), null, QueryConstants.EQUAL);
    }

    /**
     * Survey logins are never refused.
     */
    public boolean isSurveyLoginInvalid(long userId, HttpServletRequest request) {
        return false;
    }

    public void createSelectQueryForSCP(SelectQueryImpl query) {
        // No account filter.
    }

    /**
     * Null: surveys have no account rule column.
     */
    public Column getSurveyRuleCrit(int ruleProperty) {
        return null;
    }

    /**
     * No account role exists, so there is no role id; getPointOfContactRoleId below answers the
     * same way.
     */
    public Long getAccountManagersRoleId() {
        return null;
    }

    public Long getPointOfContactRoleId() {
        return null;
    }

    public Long getPOAccountId(Long purchaseOrderId) {
        return null;
    }

    /**
     * Any change may use any CAB.
     */
    public boolean validateChangeAccountAndCAB(Long changeAccountId, Long cabId) {
        return true;
    }

    /**
     * The logged-in requesters become the whole list to notify; usersToNotify and the announcement
     * are not read.
     */
    public ArrayList getMSPUsers(Long announcementId, EntityBeanObject announcement, ArrayList loggedInRequesters, ArrayList usersToNotify) {
        return loggedInRequesters;
    }

    public Criteria getAllowedProjectMembersCriteria(Long projectId) {
        // Every member of the project is allowed: a criteria every member row meets.
        return new Criteria(Column.getColumn("ProjectMembers", "PROJECTID"), null, QueryConstants.NOT_EQUAL);
    }

    /**
     * Unlike the other criteria here, this one does filter: only rows of the table whose USERID is
     * the user. Example: tableName "ProjectMembers" and user 5 give ProjectMembers.USERID = 5.
     */
    public Criteria getAccessibleProjectsCriteria(Long userId, String tableName) {
        return new Criteria(Column.getColumn(tableName, "USERID"), userId, QueryConstants.EQUAL);
    }

    public NotificationContentForm modifyNotifyFormForMSP(NotificationContentForm notifyForm, EntityBeanObject entityBean) {
        // Notifications carry no account details.
        return notifyForm;
    }

    /** Every user may get the account's mails. */
    public boolean isUserEligibleForMail(Long userId, Long accountId, String module) {
        return true;
    }
}
