package com.adventnet.servicedesk.query.util;

import com.adventnet.model.table.CVTableModelImpl;


public class SelectQueryUtil {
public static SelectQueryUtil getInstance(){return null;}
public CVTableModelImpl getTableModel(Object p0) throws Exception { return null; }
}
