/*
 * Reads the approval-reminder settings from GlobalConfig under the "ApprovalReminder" category,
 * each with a default, and turns them into on/off flags and due times. The due times come from
 * SLAUtil.findTime, which starts at the sent time and counts the configured number of days for the
 * site. Other methods count the reminders already sent for an approval and load a user's AaaUser
 * and SDUser rows so the name getters can read them. The class holds no state beyond its
 * singleton.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.common.sla.SLAUtil;

/**
 * Reminders to approvers: whether they are on, when the next falls due (ApprovalReminder settings
 * in GlobalConfig: Enabled, Days, ClarificationEnabled, ClarificationDays) and approvers' names.
 */
public class ApprovalReminderUtil {

    private static ApprovalReminderUtil approvalReminderUtil = null;

    private ApprovalReminderUtil() {
    }

    public static synchronized ApprovalReminderUtil getInstance() {
        if (approvalReminderUtil == null) {
            approvalReminderUtil = new ApprovalReminderUtil();
        }
        return approvalReminderUtil;
    }

    private String setting(String parameter, String defaultValue) throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, "ApprovalReminder", defaultValue);
    }

    public boolean isApprovalReminderEnabled() throws Exception {
        // Any value other than "true", ignoring case, counts as off, so a missing or mistyped
        // setting disables reminders.
        return Boolean.parseBoolean(setting("Enabled", "false"));
    }

    public boolean isApprovalClarificationReminderEnabled() throws Exception {
        return Boolean.parseBoolean(setting("ClarificationEnabled", "false"));
    }

    /** When the reminder of an approval sent at the time falls due (working days of the site). */
    public Long getApprovalRemindTime(Long sentTime, Long siteId) throws Exception {
        // Days is read as a whole number, so a non-numeric setting throws NumberFormatException.
        // When the setting is unset it defaults to one day.
        return SLAUtil.getInstance().findTime(sentTime, Long.valueOf(setting("Days", "1")), 0L, 0L, siteId, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE);
    }

    public Long getApprovalClarificationRemindTime(Long sentTime, Long siteId) throws Exception {
        return SLAUtil.getInstance().findTime(sentTime, Long.valueOf(setting("ClarificationDays", "1")), 0L, 0L, siteId, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE);
    }

    /** Number of reminders sent for the approval (ApprovalDetails.REMINDER_COUNT; 0 when none). */
    public int getApprovalReminderCount(Long approvalId) throws Exception {
        Row row = DBUtilities.getInstance().getTheFirstRow("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, QueryConstants.EQUAL));
        // A missing row, a missing column or a null value all give 0. Otherwise the value is
        // parsed from its text, so a non-integer value throws.
        return row == null || !row.hasValue("REMINDER_COUNT") || row.get("REMINDER_COUNT") == null ? 0 : Integer.parseInt(row.get("REMINDER_COUNT").toString());
    }

    /** The user of the e-mail address: AaaUser and SDUser rows. */
    public DataObject getUserDO(String emailId) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserIdForMail(emailId);
        DataObject userDO = DataAccess.get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
        // merge adds the SDUser rows to the AaaUser DataObject, so one object holds both tables
        // for the caller.
        userDO.merge(DataAccess.get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL)));
        return userDO;
    }

    private static String text(Row row, String column) {
        // A null row or a null value gives an empty string, so callers can join names without null
        // checks.
        return row == null || row.get(column) == null ? "" : row.get(column).toString();
    }

    public String getFirstName(Row sdUser) {
        return text(sdUser, "FIRSTNAME");
    }

    public String getMiddleName(Row sdUser) {
        return text(sdUser, "MIDDLENAME");
    }

    public String getLastName(Row sdUser) {
        return text(sdUser, "LASTNAME");
    }

    public String getFullName(Row aaaUser) {
        return text(aaaUser, "FIRST_NAME");
    }
}
