package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Accounts (customer organisations) as the tables keep them: AccountDefinition, their sites
 * (AccountSiteMapping) and their requesters (RequesterAccountMapping). The current account of a
 * thread is kept on the thread.
 */
public class AccountUtilStub {

    private static Logger logger = Logger.getLogger(AccountUtilStub.class.getName());

    private static final ThreadLocal<Long> THREAD_ACCOUNT = new ThreadLocal<Long>();

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /** The account with the given name. */
    public Long getMSPAccountId(String accountName) throws Exception {
        return DBUtilities.getInstance().getResultObject("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_NAME"), accountName, QueryConstants.EQUAL, false), "ORG_ID");
    }

    public String getAccountName(Long accountId) {
        try {
            return DBUtilities.getInstance().getResultObject("AccountDefinition", eq("AccountDefinition", "ORG_ID", accountId), "ORG_NAME");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not read account " + accountId, e);
            return null;
        }
    }

    /** The account of the requester, or null. */
    public Long getRequesterAccount(Long userId) throws Exception {
        return DBUtilities.getInstance().getResultObject("RequesterAccountMapping", eq("RequesterAccountMapping", "USERID", userId), "ACCOUNTID");
    }

    /** Account managers are not kept. */
    public Long getSalesRepForAccountId(Long accountId) {
        return null;
    }

    /** Site id to name of the account's sites. */
    public Hashtable getSitesForAccount(Long accountId) {
        Hashtable sites = new Hashtable();
        try {
            for (Object siteId : DBUtilities.getInstance().getResultVector("AccountSiteMapping", eq("AccountSiteMapping", "ACCOUNTID", accountId), "SITEID")) {
                String name = ServiceDeskUtil.getInstance().getSiteName((Long) siteId);
                sites.put(siteId, name == null ? String.valueOf(siteId) : name);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not read the sites of account " + accountId, e);
        }
        return sites;
    }

    /** The account's sites that the user may see. */
    public Hashtable getSitesForAccount(Long accountId, Long userId) {
        Hashtable sites = getSitesForAccount(accountId);
        try {
            if (userId != null && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST", userId)) {
                sites.keySet().retainAll(ServiceDeskUtil.getInstance().getUserSiteMappingCache(userId));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not restrict the sites to user " + userId, e);
        }
        return sites;
    }

    public Hashtable getSitesForAccounts(Long[] accountIds, Long userId, boolean includeAll) {
        Hashtable sites = new Hashtable();
        for (Long accountId : accountIds) {
            sites.putAll(getSitesForAccount(accountId, userId));
        }
        return sites;
    }

    /** The account's first site. */
    public Long getDefaultSiteForAccount(Long accountId) {
        return getDefaultSiteForAccountFromDB(accountId);
    }

    public Long getDefaultSiteForAccountFromDB(Long accountId) {
        try {
            return DBUtilities.getInstance().getResultObject("AccountSiteMapping", eq("AccountSiteMapping", "ACCOUNTID", accountId), "SITEID");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not read the site of account " + accountId, e);
            return null;
        }
    }

    /** The site of the account with the given name. */
    public Long getSiteId(String accountName, String siteName) {
        try {
            Long siteId = ServiceDeskUtil.getInstance().getSiteId(siteName);
            Long accountId = getMSPAccountId(accountName);
            return siteId != null && (accountId == null || getSitesForAccount(accountId).containsKey(siteId)) ? siteId : null;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not find site " + siteName, e);
            return null;
        }
    }

    /** Sub-accounts are not kept. */
    public boolean isSubAccount(Long accountId) {
        return false;
    }

    /** Technicians of the accounts' sites. */
    public ArrayList getAccountTechIds(Long[] accountIds, Long userId) {
        ArrayList techs = new ArrayList();
        try {
            for (Object siteId : getSitesForAccounts(accountIds, null, true).keySet()) {
                techs.addAll(ServiceDeskUtil.getInstance().getTechniciansForSite((Long) siteId).keySet());
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not read the technicians of accounts", e);
        }
        return techs;
    }

    /** The provider's own organisation is not kept. */
    public Long getMSPOrganization() {
        return null;
    }

    /** Whether the signed-in user may work on the account: a requester on his own account, anyone else on an account with a site he may see. */
    public boolean isUserAuthorizedForAccount(String accountId) {
        try {
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            Long account = Long.valueOf(accountId);
            if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType(userId))) {
                return account.equals(getRequesterAccount(userId));
            }
            return ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST", userId) ? !getSitesForAccount(account, userId).isEmpty() : getAccountName(account) != null;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not check the access of the user to account " + accountId, e);
            return false;
        }
    }

    public void setThreadLocalAccount(long accountId) {
        THREAD_ACCOUNT.set(accountId);
    }

    public Long getThreadLocalAccount() {
        return THREAD_ACCOUNT.get();
    }
}
