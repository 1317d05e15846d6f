package com.adventnet.servicedesk.query.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;


public class AdminSelectQueryUtil {
public static AdminSelectQueryUtil getInstance(){return null;}
public SelectQuery getTechSelectQuery(Criteria p0, Object p1) throws Exception { return null; }
}
