/*
 * Project account hooks that impose no account: the role criteria passes through unchanged and no
 * project has an account id.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;


/**
 * Account rules of projects. Without the provider edition projects belong to no account.
 */
public class MSPProjectConfigUtilStub {

    /**
     * baseQuery is not changed and projectId is not read; the role criteria alone decides.
     */
    public Criteria handleBaseSQLAndProjectroleCriteriaForMSP(SelectQueryImpl baseQuery, Criteria projectRoleCriteria, Long projectId) {
        return projectRoleCriteria;
    }

    public Long getProjectAccountID(Long projectId) {
        return null;
    }
}
