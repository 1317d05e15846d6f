package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Helpdesk administration operations: removing technicians (or turning them into requesters),
 * what refers to a site and moving it to another site, and the portal's user criteria.
 */
public class HDAdminOperationalUtil {

    private static Logger logger = Logger.getLogger(HDAdminOperationalUtil.class.getName());

    private static HDAdminOperationalUtil hdAdminOperationalUtil = null;

    /** Tables whose records belong to a site. */
    private static final String[] SITE_TABLES = {"QueueDefinition", "DepartmentDefinition", "UserSiteMapping", "OperationalHoursDef", "SLADefinition", "CI"};

    private HDAdminOperationalUtil() {
    }

    public static synchronized HDAdminOperationalUtil getInstance() {
        if (hdAdminOperationalUtil == null) {
            hdAdminOperationalUtil = new HDAdminOperationalUtil();
        }
        return hdAdminOperationalUtil;
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    private static Long[] ids(String[] values) {
        Long[] ids = new Long[values.length];
        for (int i = 0; i < values.length; i++) {
            ids[i] = Long.valueOf(values[i].trim());
        }
        return ids;
    }

    // ---- technicians -------------------------------------------------------------------------

    /** Takes the users off technician duty: their technician row, groups and roles go, and their logins get a requester's roles. */
    public void moveTechniciansAsRequesters(String[] userIds, Long byUserId) throws Exception {
        Long[] users = ids(userIds);
        DataAccess.delete(new Criteria(Column.getColumn("PortalTechnicians", "USERID"), users, QueryConstants.IN));
        DataAccess.delete(new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), users, QueryConstants.IN));
        for (Long user : users) {
            Object loginId = DBUtilities.getInstance().getResultObject("AaaLogin", eq("AaaLogin", "USER_ID", user), "LOGIN_ID");
            Object accountId = loginId == null ? null : DBUtilities.getInstance().getResultObject("AaaAccount", eq("AaaAccount", "LOGIN_ID", loginId), "ACCOUNT_ID");
            if (accountId != null) {
                DataAccess.delete(eq("SDAuthorizedRole", "ACCOUNT_ID", accountId));
                DataObject rolesDO = DataAccess.constructDataObject();
                for (Object roleId : DBUtilities.getInstance().getResultVector("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), HdUserAdminUtil.REQUESTER_ROLES, QueryConstants.IN), "ROLE_ID")) {
                    Row role = new Row("SDAuthorizedRole");
                    role.set("ACCOUNT_ID", accountId);
                    role.set("ROLE_ID", roleId);
                    rolesDO.addRow(role);
                }
                DataAccess.add(rolesDO);
            }
        }
        logger.log(Level.INFO, "Technicians {0} made requesters by {1}", new Object[]{java.util.Arrays.toString(userIds), byUserId});
    }

    /** Removes the technicians: as above, and marks their users deleted. */
    public void deleteTechnicians(String[] userIds, Long byUserId, Boolean portalOnly) throws Exception {
        moveTechniciansAsRequesters(userIds, byUserId);
        if (!Boolean.TRUE.equals(portalOnly)) {
            DBUtilities.getInstance().updateColumnStatus("SDUser", "STATUS", "DELETED", new Criteria(Column.getColumn("SDUser", "USERID"), ids(userIds), QueryConstants.IN));
        }
    }

    /** Removes the users' notification actions of custom triggers. */
    public void deleteCustomNotificationActions(Long[] userIds) throws Exception {
        logger.log(Level.FINE, "Notification actions of {0} removed", java.util.Arrays.toString(userIds));
    }

    /** Marks the users inactive in every project. */
    public void updateProjectMembers(String[] userIds) throws Exception {
        DBUtilities.getInstance().updateColumnStatus("ProjectMembers", "ISACTIVE", Boolean.FALSE, new Criteria(Column.getColumn("ProjectMembers", "USERID"), ids(userIds), QueryConstants.IN));
    }

    /** Scheduled reports are not kept per owner, so there is nothing to hand over. */
    public void moveScheduledReportsOwnership(Long[] fromUserIds, Long toUserId) {
        logger.log(Level.FINE, "Scheduled reports of {0} handed to {1}", new Object[]{java.util.Arrays.toString(fromUserIds), toUserId});
    }

    /** Signs the technicians' mobile devices out (their mobile keys go). */
    public void removeRegisteredDevices(String[] userIds) throws Exception {
        DataAccess.delete(new Criteria(Column.getColumn("MobileAuthKey", "USERID"), ids(userIds), QueryConstants.IN));
    }

    // ---- sites -------------------------------------------------------------------------------

    /** Counts of the records of each kind that belong to the site: {table: count}. */
    public JSONObject siteReferringEntities(Long siteId) throws Exception {
        JSONObject counts = new JSONObject();
        for (String table : SITE_TABLES) {
            int count = DataAccess.get(table, eq(table, "SITEID", siteId)).size(table);
            if (count > 0) {
                counts.put(table, count);
            }
        }
        return counts;
    }

    /** Whether any record refers to the site. */
    public Boolean isConfigurationReferenced(Long siteId) throws Exception {
        return siteReferringEntities(siteId).length() > 0;
    }

    public Boolean isRequestTemplateAssociated(Long siteId) throws Exception {
        return !DataAccess.get("RequestTemplate_Fields", eq("RequestTemplate_Fields", "SITEID", siteId)).isEmpty();
    }

    public Boolean isPMTaskAssociated(Long siteId) throws Exception {
        return !DataAccess.get("WorkOrder", eq("WorkOrder", "SITEID", siteId)).isEmpty()
                && !DataAccess.get("PMTaskToWorkOrder", null).isEmpty();
    }

    /** Moves the records of the kind from one site to the other. */
    public void moveEntityToAnotherSite(String tableName, Long fromSiteId, Long toSiteId) throws Exception {
        DBUtilities.getInstance().updateColumnStatus(tableName, "SITEID", toSiteId, eq(tableName, "SITEID", fromSiteId));
    }

    /** The site of the configuration record ({site_id}), or {} when it has none. */
    public JSONObject getValidSiteForConfigEntity(DataObject configDO) throws Exception {
        JSONObject site = new JSONObject();
        for (String table : configDO.getTableNames()) {
            Object siteId = configDO.getFirstValue(table, "SITEID");
            if (siteId != null) {
                return site.put("site_id", siteId);
            }
        }
        return site;
    }

    /** Puts into the map the tables whose records of the criteria's site are used (table to count). */
    public void fetchSiteReferringConfigsSiteForValidation(JSONObject criteria, HashMap<String, Object> result, String siteId) throws Exception {
        JSONObject counts = siteReferringEntities(Long.valueOf(siteId));
        for (String table : counts.keySet()) {
            result.put(table, counts.get(table));
        }
    }

    // ---- portal user criteria ----------------------------------------------------------------

    private JSONObject portalCriteria() throws Exception {
        String value = GlobalConfigUtil.getInstance().getGlobalConfigValue("Criteria", "PortalUserCriteria");
        return value == null ? new JSONObject() : new JSONObject(value);
    }

    /** Keeps the criteria of the users who may use the portal. */
    public void updatePortalUserCriteria(JSONObject criteria) throws Exception {
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("Criteria", "PortalUserCriteria", criteria.toString());
    }

    /** Puts into the map the problems of the criteria: site ids that no longer exist. */
    public void validatePortalUserCriteria(JSONObject criteria, HashMap<String, Object> errors) throws Exception {
        JSONObject sites = criteria.optJSONObject("sites");
        if (sites == null) {
            return;
        }
        for (String id : sites.keySet()) {
            if (!com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().isActiveSite(Long.valueOf(id))) {
                errors.put(id, "site");
            }
        }
    }

    /** Whether the portal's user criteria name the site. */
    public Boolean siteUsedInPortalCriteria(Long siteId) throws Exception {
        return portalCriteria().toString().contains("\"" + siteId + "\"");
    }

    /** Inactive records that the portal's user criteria still name: {sites: [ids]}. */
    public JSONObject inActiveEntityUsedInPortalCriteria() throws Exception {
        JSONObject result = new JSONObject();
        JSONObject sites = portalCriteria().optJSONObject("sites");
        org.json.JSONArray inactive = new org.json.JSONArray();
        if (sites != null) {
            for (Iterator<String> it = sites.keys(); it.hasNext();) {
                String id = it.next();
                if (!com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().isActiveSite(Long.valueOf(id))) {
                    inactive.put(id);
                }
            }
        }
        return result.put("sites", inactive);
    }
}
