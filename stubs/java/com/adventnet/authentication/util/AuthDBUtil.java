/* Stand-in for the vendor's sign-in framework (com.adventnet.authentication), which no registry serves. */
package com.adventnet.authentication.util;

import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

/**
 * Reads sign-in accounts (AaaLogin, AaaAccount, SDAuthorizedRole, AaaRole) and builds
 * credentials from them.
 */
public class AuthDBUtil {

    /**
     * The account of a login name: its AaaLogin and AaaAccount rows with the AaaRole rows of the
     * roles granted to it. The installation runs one sign-in service, so serviceName picks nothing;
     * the domain "-" stands for no domain.
     */
    public static DataObject getAccountDO(String loginName, String serviceName, String domainName) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        query.addSelectColumn(Column.getColumn("AaaAccount", "*"));
        query.addSelectColumn(Column.getColumn("SDAuthorizedRole", "*"));
        query.addSelectColumn(Column.getColumn("AaaRole", "*"));
        query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAccount", "SDAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("SDAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.LEFT_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false);
        if (domainName != null && !"-".equals(domainName)) {
            criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
        }
        query.setCriteria(criteria);
        return DataAccess.get(query);
    }

    /** Builds the credential of the account held by getAccountDO; null when there is none. */
    public static WritableCredential constructCredential(DataObject accountDO) throws Exception {
        if (accountDO == null || accountDO.isEmpty()) {
            return null;
        }
        Row login = accountDO.getFirstRow("AaaLogin");
        Row account = accountDO.getFirstRow("AaaAccount");
        if (login == null || account == null) {
            return null;
        }
        WritableCredential credential = new WritableCredential();
        credential.setUserId((Long) login.get("USER_ID"));
        credential.setLoginId((Long) login.get("LOGIN_ID"));
        credential.setLoginName((String) login.get("NAME"));
        credential.setDomainName((String) login.get("DOMAINNAME"));
        credential.setAccountId((Long) account.get("ACCOUNT_ID"));
        if (accountDO.containsTable("AaaRole")) {
            Iterator<?> roles = accountDO.getRows("AaaRole");
            while (roles.hasNext()) {
                credential.addRole((String) ((Row) roles.next()).get("NAME"));
            }
        }
        return credential;
    }
}
