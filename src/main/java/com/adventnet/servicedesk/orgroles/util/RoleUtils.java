/*
 * Answers questions about organisation roles: which roles exist, which users are associated with a
 * role for a site, region, department or support group, and which roles a user holds. Most lookups
 * go through role, which reads one OrgRoles row, and usersFor, which reads the USERIDs of a role's
 * associations, optionally limited to one entity. getOrgRoleUserFor picks the entity from the
 * role's ASSOCIATEDENTITY and the requester. getAssociatedUsers answers "Department Head" and
 * "Reporting Manager" from UserAdminUtil instead. Results come back as lists, maps or org.json
 * objects.
 */
package com.adventnet.servicedesk.orgroles.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Organisation roles (OrgRoles): roles held per site, region, department or support group, the
 * users given a role for an entity (OrgRoleAssociation: ORGROLEID, ENTITYID, USERID), and the
 * implied roles (department head, reporting manager).
 */
public class RoleUtils {

    private static RoleUtils roleUtils = null;

    private RoleUtils() {
    }

    public static synchronized RoleUtils getInstance() {
        if (roleUtils == null) {
            roleUtils = new RoleUtils();
        }
        return roleUtils;
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /**
     * Null when no OrgRoles row has the id; isRoleExist and the name and details getters rely on
     * that.
     */
    private Row role(Long roleId) throws Exception {
        return DBUtilities.getInstance().getTheFirstRow("OrgRoles", eq("OrgRoles", "ORGROLEID", roleId));
    }

    /** Role name to id. */
    public Map<String, Long> getAllRolesMap() throws Exception {
        // LinkedHashMap keeps the order the rows come back in. If two roles share a name, the
        // later row's id replaces the earlier one.
        Map<String, Long> roles = new LinkedHashMap<String, Long>();
        Iterator rows = DataAccess.get("OrgRoles", null).getRows("OrgRoles");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            roles.put((String) row.get("ORGROLENAME"), (Long) row.get("ORGROLEID"));
        }
        return roles;
    }

    public boolean isRoleExist(Long roleId) throws Exception {
        return role(roleId) != null;
    }

    public String getRoleNameFromId(Long roleId) throws Exception {
        Row row = role(roleId);
        return row == null ? null : (String) row.get("ORGROLENAME");
    }

    public String getRoleDisplayNameFromId(Long roleId) throws Exception {
        // Gives the same ORGROLENAME as getRoleNameFromId.
        return getRoleNameFromId(roleId);
    }

    /** The role as {id, name, description, associated_entity}. */
    public JSONObject getOrgRoleDetails(Long roleId) throws Exception {
        Row row = role(roleId);
        if (row == null) {
            return null;
        }
        return new JSONObject().put("id", roleId).put("name", row.get("ORGROLENAME")).put("description", row.get("DESCRIPTION"))
                .put("associated_entity", row.get("ASSOCIATEDENTITY"));
    }

    /** The role the API names ({id} or {name}), or null. */
    public Long validateAndGetOrgRoleId(JSONObject role) throws Exception {
        // An id, given as a number or a string, takes precedence, so an unknown id returns null
        // even when a name is also present. Otherwise the name must match ORGROLENAME exactly,
        // case included. Example: {"id":"7"} gives 7 when role 7 exists.
        if (role.has("id") && !role.isNull("id")) {
            Long id = Long.valueOf(role.get("id").toString());
            return isRoleExist(id) ? id : null;
        }
        return role.has("name") ? getAllRolesMap().get(role.getString("name")) : null;
    }

    /** The region of the site. */
    public Long getRegionIdFromSite(Long siteId) throws Exception {
        return DBUtilities.getInstance().getResultObject("SiteDefinition", eq("SiteDefinition", "SITEID", siteId), "REGIONID");
    }

    /** Users given the role for the entity. */
    private List<Long> usersFor(Long roleId, Long entityId) throws Exception {
        List<Long> users = new ArrayList<Long>();
        Criteria c = eq("OrgRoleAssociation", "ORGROLEID", roleId);
        // A null entity leaves the criterion on the role alone, so the users of every entity of
        // that role are returned; a user associated for two entities then appears twice.
        if (entityId != null) {
            c = c.and(eq("OrgRoleAssociation", "ENTITYID", entityId));
        }
        for (Object id : DBUtilities.getInstance().getResultVector("OrgRoleAssociation", c, "USERID")) {
            users.add((Long) id);
        }
        return users;
    }

    /** Users given the role for the entity: [{id, name}]. */
    public JSONArray getAssociationDetails(Long entityId, Long roleId, Object helpdeskId) throws Exception {
        JSONArray users = new JSONArray();
        for (Long userId : usersFor(roleId, entityId)) {
            users.put(new JSONObject().put("id", userId).put("name", ServiceDeskUtil.getInstance().getUserName(userId)));
        }
        return users;
    }

    /** The first user given the role for the support group, or null. */
    public Long getAssignedUserForRole(Long groupId, Long roleId) throws Exception {
        List<Long> users = usersFor(roleId, groupId);
        // Returns the first of the ids, in the order the database returned them.
        return users.isEmpty() ? null : users.get(0);
    }

    /** Users holding the role for the requester: the requester's entity of the role's kind, or an implied role. */
    public ArrayList<Long> getOrgRoleUserFor(Long requesterId, Long roleId, Long groupId) throws Exception {
        ArrayList<Long> users = new ArrayList<Long>();
        Row row = role(roleId);
        if (row == null) {
            return users;
        }
        // Because of String.valueOf, a null ASSOCIATEDENTITY becomes "NULL" and takes the default
        // branch.
        String kind = String.valueOf(row.get("ASSOCIATEDENTITY")).toUpperCase();
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        Long entityId;
        switch (kind) {
            case "SITE":
                entityId = sdUtil.getRequesterSite(requesterId);
                break;
            case "REGION":
                entityId = getRegionIdFromSite(sdUtil.getRequesterSite(requesterId));
                break;
            case "DEPARTMENT":
                entityId = sdUtil.getUserDeptID(requesterId);
                break;
            case "GROUP":
                entityId = groupId;
                break;
            default:
                entityId = null;
                break;
        }
        // A site, region, department or group role whose entity cannot be found yields an empty
        // list. A role of any other kind reaches usersFor with a null entity and so gets its users
        // for every entity. Example: a GROUP role called with a null groupId gives no users.
        if (entityId == null && kind.matches("SITE|REGION|DEPARTMENT|GROUP")) {
            return users;
        }
        users.addAll(usersFor(roleId, entityId));
        return users;
    }

    /** The users of the role for the requester: [{USER_ID, FIRST_NAME}]. */
    public List<Map<String, Object>> getAssociatedUsers(Long roleId, String roleName, String associatedEntity, Long requesterId) throws Exception {
        List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
        List<Long> ids = new ArrayList<Long>();
        // The two implied roles are matched by name, case ignored, and answered from the
        // requester's department head and reporting manager instead of OrgRoleAssociation; roleId
        // is not used for them.
        if ("Department Head".equalsIgnoreCase(roleName)) {
            Long head = UserAdminUtil.getInstance().getUserDepartmentHead(requesterId);
            if (head != null) {
                ids.add(head);
            }
        } else if ("Reporting Manager".equalsIgnoreCase(roleName)) {
            Long manager = UserAdminUtil.getInstance().getReportingTo(requesterId);
            if (manager != null) {
                ids.add(manager);
            }
        } else {
            // A null group is passed, so a role tied to support groups yields no users through
            // this path.
            ids.addAll(getOrgRoleUserFor(requesterId, roleId, null));
        }
        // Each user becomes a map of USER_ID and FIRST_NAME, with the name taken from getUserName.
        for (Long id : ids) {
            Map<String, Object> user = new HashMap<String, Object>();
            user.put("USER_ID", id);
            user.put("FIRST_NAME", ServiceDeskUtil.getInstance().getUserName(id));
            users.add(user);
        }
        return users;
    }

    /** Users of the implied roles ("Department Head", "Reporting Manager") of the signed-in user. */
    public ArrayList getUserIdForImpliedRoles(ArrayList<String> roles) throws Exception {
        ArrayList ids = new ArrayList();
        // The requester is always the signed-in user from ServiceDeskUtil, and the maps are
        // reduced to their USER_ID values.
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        for (Map<String, Object> user : getAssociatedUsersForNames(roles, userId)) {
            ids.add(user.get("USER_ID"));
        }
        return ids;
    }

    private List<Map<String, Object>> getAssociatedUsersForNames(List<String> roleNames, Long userId) throws Exception {
        List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
        for (String name : roleNames) {
            // Role ids come from getAllRolesMap, which is queried again for every name; a name
            // with no role gives a null id, which the implied roles do not need.
            users.addAll(getAssociatedUsers(getAllRolesMap().get(name), name, null, userId));
        }
        return users;
    }

    /** Whether the user holds the role for any entity. */
    public boolean isUserInOrgRoles(Long userId, Long roleId) throws Exception {
        // Reads all users of the role across every entity and checks whether the user is in that
        // list.
        return usersFor(roleId, null).contains(userId);
    }

    /** The users of the role given in the input ({role: {id}} or {id}): {users: [{id, name}]}. */
    public JSONObject getUsersForRole(JSONObject input, Long entityId) throws Exception {
        // The role may be nested under "role" or be the input itself; an unknown role gives an
        // empty users array rather than an error.
        JSONObject role = input.optJSONObject("role") != null ? input.getJSONObject("role") : input;
        Long roleId = validateAndGetOrgRoleId(role);
        return new JSONObject().put("users", roleId == null ? new JSONArray() : getAssociationDetails(entityId, roleId, null));
    }

    /** The roles the user holds: adds {roles: [{id, name}]} to the given JSON. */
    public JSONObject getOrgRolesForUserId(JSONObject result, Long userId) throws Exception {
        JSONArray roles = new JSONArray();
        // Runs one association query per existing role; the roles array is put into the given
        // JSON, which is changed in place and returned.
        for (Map.Entry<String, Long> role : getAllRolesMap().entrySet()) {
            if (isUserInOrgRoles(userId, role.getValue())) {
                roles.put(new JSONObject().put("id", role.getValue()).put("name", role.getKey()));
            }
        }
        return result.put("roles", roles);
    }
}
