package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;


/**
 * Account rules of projects. Without the provider edition projects belong to no account.
 */
public class MSPProjectConfigUtilStub {

    public Criteria handleBaseSQLAndProjectroleCriteriaForMSP(SelectQueryImpl p0, Criteria p1, Long p2) {
        return p1;
    }

    public Long getProjectAccountID(Long p0) {
        return null;
    }
}
