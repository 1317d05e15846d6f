package com.adventnet.servicedesk.home.util;

import com.adventnet.ds.query.Criteria;


public class AnnounceCriteria {
public Criteria getCriteria(String p0) throws Exception { return null; }
}
