package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;


public class MSPProjectConfigUtilStub {
public Criteria handleBaseSQLAndProjectroleCriteriaForMSP(SelectQueryImpl p0, Criteria p1, Long p2) { return null; }
public Long getProjectAccountID(Long p0) { return null; }
}
