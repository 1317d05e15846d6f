package com.adventnet.servicedesk.query.util;

import com.adventnet.model.table.CVTableModelImpl;


public class SelectQueryUtil {
private static SelectQueryUtil selectQueryUtil = null;

public static synchronized SelectQueryUtil getInstance() {
    if (selectQueryUtil == null) {
        selectQueryUtil = new SelectQueryUtil();
    }
    return selectQueryUtil;
}
public CVTableModelImpl getTableModel(Object p0) throws Exception { return null; }
}
