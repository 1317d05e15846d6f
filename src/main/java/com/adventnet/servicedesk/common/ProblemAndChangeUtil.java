package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.HashMap;
import java.util.List;
import javax.servlet.http.HttpServletRequest;


public class ProblemAndChangeUtil {
public static ProblemAndChangeUtil getInstance(){return null;}
public void addAaaUserToSQL(SelectQueryImpl p0, String p1, String p2, String p3) throws Exception { }
public Long addNote(Long p0, HttpServletRequest p1, String p2, Long p3) throws Exception { return null; }
public void addSdUserToSQL(SelectQueryImpl p0, String p1, String p2, String p3) throws Exception { }
public boolean checkSiteRestriction(String p0, Long p1) throws Exception { return false; }
public boolean checkSiteRestriction(String p0, Long p1, Long p2) throws Exception { return false; }
public Boolean checkSiteRestriction(String p0, Long p1, Long p2, DataObject p3) throws Exception { return null; }
public HashMap composeNotificationMail(String p0, String p1, Long p2, Long p3) throws Exception { return null; }
public HashMap<String,String> composeNotificationMail(String p0, String p1, Long p2, Long p3, String p4, String p5) throws Exception { return null; }
public Row createHistoryDiffRow(Object p0, String p1, String p2, String p3, String p4) throws Exception { return null; }
public Row createHistoryRow(Long p0, long p1, String p2, String p3) throws Exception { return null; }
public Criteria getGroupRestrictionCriteria() throws Exception { return null; }
public Criteria getGroupRestrictionCriteria(String p0) throws Exception { return null; }
public String getModifiedDescription(String p0) throws Exception { return null; }
public List getNotesFor(Long p0, String p1) throws Exception { return null; }
public List getNotificationDetails(Long p0, String p1, Long p2) throws Exception { return null; }
public Criteria getSearchCriteria(String p0, String p1) throws Exception { return null; }
public Criteria getSiteRestrictionCritWithOper(Long p0, String p1, String p2) throws Exception { return null; }
public Criteria getSiteRestrictionCritWithOper(Long p0, String p1, String p2, boolean p3) throws Exception { return null; }
public Criteria getSiteRestrictionCriteria(Long p0, String p1) throws Exception { return null; }
public String replaceLink(String p0, Long p1, String p2) throws Exception { return null; }
public void sendNotification(Long p0, String p1, String p2, String p3, long p4, Object p5, String p6, String p7) throws Exception { }
public Long sendNotification(Long p0, String p1, String p2, String p3, Long p4, String p5, String p6, String p7, Object p8) throws Exception { return null; }
public Long sendNotification(Long p0, String p1, String p2, String p3, Long p4, Object p5, String p6, String p7, String p8, Boolean p9) throws Exception { return null; }
}
