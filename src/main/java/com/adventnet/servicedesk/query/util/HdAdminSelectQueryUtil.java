package com.adventnet.servicedesk.query.util;

import com.adventnet.model.table.CVTableModelImpl;


public class HdAdminSelectQueryUtil {
public static HdAdminSelectQueryUtil getInstance(){return null;}
public CVTableModelImpl getCVModel(Object p0) throws Exception { return null; }
}
