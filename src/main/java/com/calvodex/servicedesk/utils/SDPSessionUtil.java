/*
 * Builds a map from user id to first name for technicians who are logged in, using two queries:
 * active account sessions and mobile auth keys. Both queries walk from the login table to AaaUser
 * and then require a PortalTechnicians row, so only technicians appear. Results are merged into
 * one HashMap, so a user found by both queries appears once. getInstance creates the single
 * instance lazily and without locking.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

public class SDPSessionUtil {
    private static Logger logger = Logger.getLogger(SDPSessionUtil.class.getName());
    private static SDPSessionUtil sdpUtil=null;

    public static SDPSessionUtil getInstance() {
        if(sdpUtil==null){
            sdpUtil=new SDPSessionUtil();
        }
        return sdpUtil;
    }

    /**
     * Runs the session query first and the mobile query second. The second query's values
     * overwrite the first's for the same USER_ID.
     */
    public HashMap getLoggedTechnicians() throws Exception {
        HashMap techsLoggedIn = new HashMap();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaAccSession"));
        sql.addSelectColumn(Column.getColumn("AaaAccSession", "*"));
        sql.addSelectColumn(Column.getColumn("AaaAccount", "*"));
        sql.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        sql.addSelectColumn(Column.getColumn("AaaUser", "*"));
        sql.addJoin(new Join("AaaAccSession", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
        sql.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        sql.addJoin(new Join("AaaLogin", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        // SDUser and PortalUsers are left joins, but the final join to PortalTechnicians is inner.
        // Users without a PortalTechnicians row for their PortalUsers ID therefore drop out.
        sql.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
        sql.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
        sql.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, Join.INNER_JOIN));
        // Only sessions whose STATUS is ACTIVE count as logged in.
        sql.setCriteria(new Criteria(Column.getColumn("AaaAccSession", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
        DataObject dataObject;
        dataObject = DataAccessUtil.getInstance().get(sql);
        for (Iterator iter = dataObject.getRows("AaaUser"); iter.hasNext(); ) {
            Row row = (Row) iter.next();
            // The map is keyed by USER_ID, so several active sessions for one user collapse into a
            // single entry.
            techsLoggedIn.put(row.get("USER_ID"), row.get("FIRST_NAME"));
        }
        // Has no status filter, so every MobileAuthKey row whose login resolves to a technician
        // adds that user.
        SelectQueryImpl mobileAuthQuery = new SelectQueryImpl(Table.getTable("MobileAuthKey"));
        mobileAuthQuery.addSelectColumn(Column.getColumn("MobileAuthKey", "ID"));
        mobileAuthQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
        mobileAuthQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        mobileAuthQuery.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        mobileAuthQuery.addJoin(new Join("MobileAuthKey", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        mobileAuthQuery.addJoin(new Join("AaaLogin", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        mobileAuthQuery.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
        mobileAuthQuery.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
        mobileAuthQuery.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, Join.INNER_JOIN));
        DataObject mobileLoggedinTechDO = DataAccessUtil.getInstance().get(mobileAuthQuery);
        for (Iterator iter = mobileLoggedinTechDO.getRows("AaaUser"); iter.hasNext(); ) {
            Row r = (Row) iter.next();
            techsLoggedIn.put(r.get("USER_ID"), r.get("FIRST_NAME"));
        }

        return techsLoggedIn;
    }
}
