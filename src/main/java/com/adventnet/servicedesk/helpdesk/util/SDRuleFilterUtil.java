package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Criteria;


public class SDRuleFilterUtil {
public static Criteria getRuleCriteria(String p0, Criteria p1, boolean p2, String p3, String p4) throws Exception { return null; }
}
