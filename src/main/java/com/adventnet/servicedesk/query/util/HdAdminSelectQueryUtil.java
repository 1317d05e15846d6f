package com.adventnet.servicedesk.query.util;

import com.adventnet.model.table.CVTableModelImpl;


public class HdAdminSelectQueryUtil {
private static HdAdminSelectQueryUtil hdAdminSelectQueryUtil = null;

public static synchronized HdAdminSelectQueryUtil getInstance() {
    if (hdAdminSelectQueryUtil == null) {
        hdAdminSelectQueryUtil = new HdAdminSelectQueryUtil();
    }
    return hdAdminSelectQueryUtil;
}
public CVTableModelImpl getCVModel(Object p0) throws Exception { return null; }
}
