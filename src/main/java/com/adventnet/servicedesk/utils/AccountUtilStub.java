package com.adventnet.servicedesk.utils;

import java.util.ArrayList;
import java.util.Hashtable;


public class AccountUtilStub {
public Long getMSPAccountId(String p0) throws Exception { return null; }
public Long getSalesRepForAccountId(Long p0) { return null; }
public Long getRequesterAccount(Long p0) throws Exception { return null; }
public Hashtable getSitesForAccount(Long p0) { return null; }
public Long getDefaultSiteForAccount(Long p0) { return null; }
public boolean isSubAccount(Long p0) { return false; }
public ArrayList getAccountTechIds(Long[] p0, Long p1) { return null; }
public Long getMSPOrganization() { return null; }
public Hashtable getSitesForAccount(Long p0, Long p1) { return null; }
public boolean isUserAuthorizedForAccount(String p0) { return false; }
public Long getDefaultSiteForAccountFromDB(Long p0) { return null; }
public Hashtable getSitesForAccounts(Long[] p0, Long p1, boolean p2) { return null; }
public String getAccountName(Long p0) { return null; }
public void setThreadLocalAccount(long p0) { }
public Long getThreadLocalAccount() { return null; }
public Long getSiteId(String p0, String p1) { return null; }
}
