/*
 * Checks, through one lazily created shared instance, whether a text id belongs to a row of
 * AaaUser.
 */
package com.adventnet.servicedesk.servlet.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * Checks on users given by id.
 */
public class UserOperationUtil {

    private static UserOperationUtil userOperationUtil = null;

    private UserOperationUtil() {
    }

    public static synchronized UserOperationUtil getInstance() {
        if (userOperationUtil == null) {
            userOperationUtil = new UserOperationUtil();
        }
        return userOperationUtil;
    }

    /** Whether the id is that of an existing user. */
    public boolean isValidUser(String userId) throws Exception {
        // The digit test rejects null, empty text, signs, spaces and decimals before Long.valueOf
        // runs; a digit string beyond the long range still makes valueOf throw
        // NumberFormatException.
        if (userId == null || !userId.matches("\\d+")) {
            return false;
        }
        // Only existence matters here, so the first matching row is enough.
        return DBUtilities.getInstance().getTheFirstRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), Long.valueOf(userId), QueryConstants.EQUAL)) != null;
    }
}
