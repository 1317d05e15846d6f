package com.adventnet.servicedesk.query.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.model.table.CVTableModelImpl;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import javax.servlet.http.HttpServletRequest;


public class HdSelectQueryUtil {
public static HdSelectQueryUtil getInstance(){return null;}
public ArrayList doAppropriateAdditionsToSQuery(String p0, String p1) throws Exception { return null; }
public static DerivedColumn getDerivedColumn(String p0, String p1, String p2, Object[] p3, int p4) throws Exception { return null; }
public long getEndTimeToday() throws Exception { return 0; }
public Criteria getQueueCriteria(Long p0, String p1, String p2) throws Exception { return null; }
public Criteria getQueueCriteriaFromName(String p0, String p1) throws Exception { return null; }
public Criteria getRestrictionRoleCriteria(String p0, String p1, String p2, Object p3) throws Exception { return null; }
public Criteria getRestrictionRoleCriteria(String p0, String p1, String p2, String p3, boolean p4) throws Exception { return null; }
public SelectQuery getSelectQuery(String p0, String p1, String p2, HashMap p3, HttpServletRequest p4) throws Exception { return null; }
public Criteria getSiteCritForReport(String p0, String p1, boolean p2) throws Exception { return null; }
public Criteria getSiteCriteria(Long p0, String p1, String p2) throws Exception { return null; }
public Criteria getSiteCriteriaForReport(String p0, boolean p1) throws Exception { return null; }
public long getStartTimeToday() throws Exception { return 0; }
public static HashMap getStatusByType(String p0) throws Exception { return null; }
public Criteria getStatusCriteria(String p0, String p1) throws Exception { return null; }
public Long getStatusID(String p0) throws Exception { return null; }
public Vector getStatusIdVec(String p0) throws Exception { return null; }
public CVTableModelImpl getTableModel(SelectQueryImpl p0) throws Exception { return null; }
public String getUserEmailId(Long p0) throws Exception { return null; }
public SelectQuery getWsRequestSQ(String p0) throws Exception { return null; }
public boolean isScopingCanBeSkipped(String p0, String p1) throws Exception { return false; }
}
