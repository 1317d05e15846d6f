package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Adding and changing users from the requester and technician forms (AaaUser, SDUser, contact,
 * login and site rows), users' default project roles and support groups, and resolving the
 * technician an API request names.
 */
public class HdUserAdminUtil {

    private static Logger logger = Logger.getLogger(HdUserAdminUtil.class.getName());

    private static HdUserAdminUtil hdUserAdminUtil = null;

    public static Integer MANAGERROLE_OWN_REQUEST = UserAdminUtil.MANAGERROLE_OWN_REQUEST;

    /** A requester's roles: he raises requests, views his own and reads the public, approved solutions. */
    static final String[] REQUESTER_ROLES = {"CreateRequests", "ViewRequests", "ViewSolutions"};

    private HdUserAdminUtil() {
    }

    public static synchronized HdUserAdminUtil getInstance() {
        if (hdUserAdminUtil == null) {
            hdUserAdminUtil = new HdUserAdminUtil();
        }
        return hdUserAdminUtil;
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /** Fills the form with a user's name, e-mail address, login, password and domain. */
    public void setRequesterDefForm(RequesterDefForm form, String fullName, String emailId, String loginName, String password, String domainName) {
        form.setFullName(fullName);
        form.setEmailId(emailId);
        form.setLoginName(loginName);
        form.setPassword(password);
        form.setDomainName(domainName);
    }

    public DataObject addUserDetails(RequesterDefForm form, String userType) throws Exception {
        return addUserDetails(form, userType, form.getDomainName(), false);
    }

    public DataObject addUserDetails(RequesterDefForm form, String userType, String domainName) throws Exception {
        return addUserDetails(form, userType, domainName, false);
    }

    /**
     * Adds the user of the form: AaaUser and SDUser rows, the e-mail address, a login when the form
     * names one, and the site; a technician also gets a PortalTechnicians row. Returns the rows added.
     */
    public DataObject addUserDetails(RequesterDefForm form, String userType, String domainName, boolean fromImport) throws Exception {
        String name = form.getFullName() != null ? form.getFullName() : form.getLoginName();
        DataObject userDO = DataAccess.constructDataObject();
        Row user = new Row("AaaUser");
        user.set("FIRST_NAME", name);
        user.set("CREATEDTIME", System.currentTimeMillis());
        userDO.addRow(user);
        DataAccess.add(userDO);
        Long userId = (Long) user.get("USER_ID");

        DataObject detailsDO = DataAccess.constructDataObject();
        Row sdUser = new Row("SDUser");
        sdUser.set("USERID", userId);
        sdUser.set("FIRSTNAME", name);
        sdUser.set("STATUS", "ACTIVE");
        sdUser.set("ISVIPUSER", Boolean.FALSE);
        detailsDO.addRow(sdUser);
        if (form.getSite() != null && form.getSite().matches("\\d+")) {
            Row site = new Row("UserSiteMapping");
            site.set("USERID", userId);
            site.set("SITEID", Long.valueOf(form.getSite()));
            detailsDO.addRow(site);
        }
        if ("Technician".equalsIgnoreCase(userType)) {
            Row tech = new Row("PortalTechnicians");
            tech.set("USERID", userId);
            detailsDO.addRow(tech);
        }
        DataAccess.add(detailsDO);
        userDO.merge(detailsDO);

        if (form.getEmailId() != null && !form.getEmailId().isEmpty()) {
            DataObject contactDO = DataAccess.constructDataObject();
            Row contact = new Row("AaaContactInfo");
            contact.set("EMAILID", form.getEmailId());
            contactDO.addRow(contact);
            DataAccess.add(contactDO);
            DataObject mapDO = DataAccess.constructDataObject();
            Row map = new Row("AaaUserContactInfo");
            map.set("USER_ID", userId);
            map.set("CONTACTINFO_ID", contact.get("CONTACTINFO_ID"));
            mapDO.addRow(map);
            DataAccess.add(mapDO);
            userDO.merge(contactDO);
        }
        if (form.getLoginName() != null && !form.getLoginName().isEmpty()) {
            DataObject loginDO = DataAccess.constructDataObject();
            Row login = new Row("AaaLogin");
            login.set("USER_ID", userId);
            login.set("NAME", form.getLoginName());
            login.set("DOMAINNAME", domainName == null ? "-" : domainName);
            loginDO.addRow(login);
            DataAccess.add(loginDO);
            addAccount((Long) login.get("LOGIN_ID"));
            userDO.merge(loginDO);
        }
        logger.log(Level.INFO, "Added {0} {1} ({2})", new Object[]{userType, name, userId});
        return userDO;
    }

    /**
     * Gives a login its account (AaaAccount): sign-in reads a login with its account, and roles are
     * granted to accounts. A requester's account gets the roles the seeded requester has; a
     * technician's roles are the administrator's to give.
     */
    public void addAccount(Long loginId) throws Exception {
        DataObject accountDO = DataAccess.constructDataObject();
        Row account = new Row("AaaAccount");
        account.set("LOGIN_ID", loginId);
        accountDO.addRow(account);
        if (!isTechnician(DBUtilities.getInstance().getResultObject("AaaLogin", eq("AaaLogin", "LOGIN_ID", loginId), "USER_ID"))) {
            for (Object roleId : DBUtilities.getInstance().getResultVector("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), REQUESTER_ROLES, QueryConstants.IN), "ROLE_ID")) {
                Row role = new Row("SDAuthorizedRole");
                role.set("ACCOUNT_ID", account.get("ACCOUNT_ID"));
                role.set("ROLE_ID", roleId);
                accountDO.addRow(role);
            }
        }
        DataAccess.add(accountDO);
    }

    public DataObject saveUserDetails(RequesterDefForm form, String userType) throws Exception {
        return saveUserDetails(form, userType, form.getDomainName(), false);
    }

    public DataObject saveUserDetails(RequesterDefForm form, String userType, String domainName) throws Exception {
        return saveUserDetails(form, userType, domainName, false);
    }

    /** Changes the name of the user the form's login or e-mail address names; adds the user when there is none. */
    public DataObject saveUserDetails(RequesterDefForm form, String userType, String domainName, boolean fromImport) throws Exception {
        Long userId = form.getLoginName() != null ? ServiceDeskUtil.getInstance().getUserID(form.getLoginName(), false) : null;
        if (userId == null && form.getEmailId() != null) {
            userId = ServiceDeskUtil.getInstance().getUserIdForMail(form.getEmailId());
        }
        if (userId == null) {
            return addUserDetails(form, userType, domainName, fromImport);
        }
        DataObject userDO = DataAccess.get("SDUser", eq("SDUser", "USERID", userId));
        if (!userDO.isEmpty() && form.getFullName() != null) {
            Row row = userDO.getFirstRow("SDUser");
            row.set("FIRSTNAME", form.getFullName());
            userDO.updateRow(row);
            DataAccess.update(userDO);
        }
        return userDO;
    }

    public boolean isTechnician(Long userId) throws Exception {
        return ServiceDeskUtil.getInstance().isTechnicianCheck(userId);
    }

    /** The user's default project role (SDUserProjectRoles), or null. */
    public Long getUserDefaultProjectRole(Long userId) throws Exception {
        return DBUtilities.getInstance().getResultObject("SDUserProjectRoles", eq("SDUserProjectRoles", "USERID", userId), "PROJECTROLEID");
    }

    public String getUserDefaultProjectRoleString(Long userId) throws Exception {
        Long roleId = getUserDefaultProjectRole(userId);
        return roleId == null ? null : roleId.toString();
    }

    /** Sets the default project role of the form's user (the user of userDO). */
    public Boolean setUserDefaultProjectRole(RequesterDefForm form, DataObject userDO) throws Exception {
        if (form.getProjectRole() == null || userDO == null || !userDO.containsTable("AaaUser")) {
            return Boolean.FALSE;
        }
        Long userId = (Long) userDO.getFirstValue("AaaUser", "USER_ID");
        return updateProjectRoleForUsers(new String[]{String.valueOf(userId)}, form.getProjectRole());
    }

    /** Gives the users the default project role. */
    public Boolean updateProjectRoleForUsers(String[] userIds, String projectRoleId) throws Exception {
        for (String userId : userIds) {
            Long id = Long.valueOf(userId);
            DataAccess.delete(eq("SDUserProjectRoles", "USERID", id));
            DataObject roleDO = DataAccess.constructDataObject();
            Row row = new Row("SDUserProjectRoles");
            row.set("USERID", id);
            row.set("PROJECTROLEID", Long.valueOf(projectRoleId));
            roleDO.addRow(row);
            DataAccess.add(roleDO);
        }
        return Boolean.TRUE;
    }

    /** Support groups of the technician. */
    public Object[] getUserQueueIDs(Long userId) throws Exception {
        return DBUtilities.getInstance().getResultVector("Queue_Technician", eq("Queue_Technician", "TECHNICIANID", userId), "QUEUEID").toArray();
    }

    public Long validateAndGetTechIdForWorkOrderAPI(JSONObject technician, Long siteId, Long groupId) throws Exception {
        return validateAndGetTechIdForAPI(technician, siteId, groupId, null);
    }

    /**
     * The technician the API names ({id}, {name} or {email_id}), if a technician associated with the
     * site (and member of the group, when one is given); else null.
     */
    public Long validateAndGetTechIdForAPI(JSONObject technician, Long siteId, Long groupId, Object module) throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        Long techId = null;
        if (technician.has("id") && !technician.isNull("id")) {
            techId = Long.valueOf(technician.get("id").toString());
        } else if (technician.has("email_id")) {
            techId = sdUtil.getUserIdForMail(technician.getString("email_id"));
        } else if (technician.has("name")) {
            techId = sdUtil.getUserID(technician.getString("name"));
        }
        if (techId == null || !sdUtil.isTechnicianCheck(techId)) {
            return null;
        }
        if (siteId != null && sdUtil.isSiteEnabled() && !HdServiceDeskUtil.getInstance().isTechAssociatedtoSite(techId, siteId)) {
            return null;
        }
        if (groupId != null) {
            Vector members = DBUtilities.getInstance().getResultVector("Queue_Technician", eq("Queue_Technician", "QUEUEID", groupId), "TECHNICIANID");
            if (!members.contains(techId)) {
                return null;
            }
        }
        return techId;
    }
}
