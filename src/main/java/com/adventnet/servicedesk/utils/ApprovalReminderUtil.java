package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;


public class ApprovalReminderUtil {
private static ApprovalReminderUtil approvalReminderUtil = null;

public static synchronized ApprovalReminderUtil getInstance() {
    if (approvalReminderUtil == null) {
        approvalReminderUtil = new ApprovalReminderUtil();
    }
    return approvalReminderUtil;
}
public Long getApprovalClarificationRemindTime(Long p0, Long p1) throws Exception { return null; }
public Long getApprovalRemindTime(Long p0, Long p1) throws Exception { return null; }
public int getApprovalReminderCount(Long p0) throws Exception { return 0; }
public String getFirstName(Row p0) throws Exception { return null; }
public String getFullName(Row p0) throws Exception { return null; }
public String getLastName(Row p0) throws Exception { return null; }
public String getMiddleName(Row p0) throws Exception { return null; }
public DataObject getUserDO(String p0) throws Exception { return null; }
public boolean isApprovalClarificationReminderEnabled() throws Exception { return false; }
public boolean isApprovalReminderEnabled() throws Exception { return false; }
}
