package com.adventnet.servicedesk.query.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;


public class AdminSelectQueryUtil {
private static AdminSelectQueryUtil adminSelectQueryUtil = null;

public static synchronized AdminSelectQueryUtil getInstance() {
    if (adminSelectQueryUtil == null) {
        adminSelectQueryUtil = new AdminSelectQueryUtil();
    }
    return adminSelectQueryUtil;
}
public SelectQuery getTechSelectQuery(Criteria p0, Object p1) throws Exception { return null; }
}
