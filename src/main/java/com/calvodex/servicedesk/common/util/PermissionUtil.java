/*
 * Answers project permission questions with direct SQL over the role, permission and member
 * tables. Every public method goes through query, which opens a connection for each call, binds
 * the arguments in order and returns all rows as arrays; toLong then turns the numeric ids into
 * Long. Role checks join the role-to-permission table with the permission names. Member lookups
 * read project memberships and fall back to a user's default project role.
 */
package com.calvodex.servicedesk.common.util;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Project role permissions: which project roles hold a permission, a user's role in a project, and project members.
 * Roles map to permissions through Proj_RoleTOPermission and ProjectPermission; members are ProjectMembers rows.
 */
public class PermissionUtil
{
    private static Logger logger = Logger.getLogger(PermissionUtil.class.getName());
    private static PermissionUtil permissionUtil = null;

    public static synchronized PermissionUtil getInstance()
    {
        if (permissionUtil == null) {
            permissionUtil = new PermissionUtil();
        }
        return permissionUtil;
    }

    /**
     * Arguments fill the ? markers in order through setObject. Every column of every row is copied
     * out before the connection closes, so callers get plain arrays.
     */
    private List<Object[]> query(String sql, Object... params) throws Exception
    {
        List<Object[]> rows = new ArrayList<>();
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                int columnCount = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Object[] row = new Object[columnCount];
                    for (int c = 0; c < columnCount; c++) {
                        row[c] = rs.getObject(c + 1);
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private static Long toLong(Object value)
    {
        // Any numeric type the driver returns, such as Integer or BigDecimal, becomes a Long, and
        // a null column stays null.
        return value == null ? null : Long.valueOf(((Number) value).longValue());
    }

    /** Whether the project role holds the permission named by the action. */
    public Boolean checkRoleTOPermisson(Long roleID, String action) throws Exception
    {
        if (roleID == null || action == null) {
            return Boolean.FALSE;
        }
        List<Object[]> rows = query("SELECT COUNT(*) FROM \"PROJ_ROLETOPERMISSION\" rp JOIN \"PROJECTPERMISSION\" pp ON rp.\"PERMISSIONID\" = pp.\"PERMISSIONID\""
                + " WHERE rp.\"ROLEID\" = ? AND pp.\"PERMISSIONNAME\" = ?", roleID, action);
        // COUNT(*) always yields exactly one row, so row 0 is always present. Any matching role
        // and permission pair gives true.
        return Boolean.valueOf(((Number) rows.get(0)[0]).longValue() > 0);
    }

    /** The ids of the project roles that hold the permission. */
    public ArrayList getRolesWithPermission(String permission) throws Exception
    {
        ArrayList<Long> roles = new ArrayList<>();
        for (Object[] row : query("SELECT DISTINCT rp.\"ROLEID\" FROM \"PROJ_ROLETOPERMISSION\" rp JOIN \"PROJECTPERMISSION\" pp ON rp.\"PERMISSIONID\" = pp.\"PERMISSIONID\""
                + " WHERE pp.\"PERMISSIONNAME\" = ?", permission)) {
            roles.add(toLong(row[0]));
        }
        return roles;
    }

    /**
     * The user's role in the project: his role as a member of it, else (no project, or not a
     * member) his default project role; null when he has neither.
     */
    public Long getUserProjectRole(Long userId, Long projectId) throws Exception
    {
        // With no project, the member lookup is skipped. For example, a user with role 7 in
        // project 3 gets 7, but in a project he is not a member of he gets his SDUSERPROJECTROLES
        // role instead. When several rows match, the first row the database returns is used.
        List<Object[]> rows = projectId == null ? new ArrayList<>()
                : query("SELECT \"PROJECTROLEID\" FROM \"PROJECTMEMBERS\" WHERE \"USERID\" = ? AND \"PROJECTID\" = ?", userId, projectId);
        if (rows.isEmpty()) {
            rows = query("SELECT \"PROJECTROLEID\" FROM \"SDUSERPROJECTROLES\" WHERE \"USERID\" = ?", userId);
        }
        return rows.isEmpty() ? null : toLong(rows.get(0)[0]);
    }

    /** Project id to the user's role in it, for those of the given projects the user is a member of. */
    public HashMap getUser_ProjectToRoleMap(Long userId, List projectList) throws Exception
    {
        HashMap<Long, Long> map = new HashMap<>();
        if (projectList == null || projectList.isEmpty()) {
            return map;
        }
        // All of the user's memberships are read and then filtered here. List entries are compared
        // by their text parsed as a Long, so "3" and 3L both match project 3, while a non-numeric
        // entry throws NumberFormatException.
        for (Object[] row : query("SELECT \"PROJECTID\", \"PROJECTROLEID\" FROM \"PROJECTMEMBERS\" WHERE \"USERID\" = ?", userId)) {
            Long projectId = toLong(row[0]);
            for (Object project : projectList) {
                if (project != null && Long.valueOf(project.toString()).equals(projectId)) {
                    map.put(projectId, toLong(row[1]));
                }
            }
        }
        return map;
    }

    /** The user ids of the project's members, only those holding one of the given roles when roles are given. */
    public ArrayList getProjectMembers(Long projectId, List roleIds) throws Exception
    {
        ArrayList<Long> users = new ArrayList<>();
        for (Object[] row : query("SELECT \"USERID\", \"PROJECTROLEID\" FROM \"PROJECTMEMBERS\" WHERE \"PROJECTID\" = ?", projectId)) {
            Long role = toLong(row[1]);
            // A null role list accepts every member, while an empty list accepts none. For
            // example, roleIds [2] keeps only members whose role is 2, and a member with no role
            // never matches a given list.
            boolean roleMatches = roleIds == null;
            for (Object roleId : roleIds == null ? new ArrayList<>() : roleIds) {
                if (roleId != null && role != null && Long.valueOf(roleId.toString()).equals(role)) {
                    roleMatches = true;
                }
            }
            if (roleMatches) {
                users.add(toLong(row[0]));
            }
        }
        logger.log(Level.FINE, "Members of project {0}: {1}", new Object[] { projectId, users });
        return users;
    }
}
