/*
 * Import agent for projects, milestones and project tasks. For tasks imported under a milestone it
 * builds the nested request path by looking up the milestone's project in MileStoneDetails; all
 * other paths come from the parent agent. Authorization combines the AddProject permission, used
 * for the wizard and for operations with no parent or entity id, with a role match: the user's
 * role in the parent project against the roles that hold an operation-plus-entity permission.
 * userId and entity are fields inherited from the parent agent.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.common.util.PermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONObject;

public class ProjectImportAgent extends DefaultImportAgent {
    
     public ProjectImportAgent(String module) {
		super(module);
	}
	@Override
    public String getReqPathForImport(Entity entity, String parentEntityName, Long parentEntityId, Properties entityMappings,Vector headers, Vector rowData) throws Exception {

        // For a task under milestone 7 in project 3, the path becomes
        // "/projects/3/milestones/7/tasks".
        if ("milestone".equals(parentEntityName) &&  "project_task".equals(entity.getName())) {
            // When the reference check returns null, the raw parentEntityId is used as the
            // milestone id.
            Long milestoneId = checkReferenceAndReturnId(parentEntityId, parentEntityName, userId);
            milestoneId = milestoneId == null ? parentEntityId : milestoneId;
            return "/projects/" + getParentProjectId(milestoneId) + "/milestones/" + milestoneId + "/tasks";
        }
        return super.getReqPathForImport(entity, parentEntityName, parentEntityId, entityMappings, headers, rowData);
    }

    /**
     * Returns -1 when the milestone id is null or no MileStoneDetails row matches, and that -1
     * then appears in the built path.
     */
    private Long getParentProjectId(Long milestoneID) throws Exception {
        if (milestoneID == null) {
            return -1L;
        }

        Criteria crit = new Criteria(Column.getColumn("MileStoneDetails", "MILESTONEID"),milestoneID, 0);
        DataObject dob = DataAccessUtil.getInstance().get("MileStoneDetails", crit);
        return dob.containsTable("MileStoneDetails") ? ((Long)dob.getFirstValue("MileStoneDetails", "PROJECTID")) : -1;
    }

    /**
     * The parent arguments are not used; an exception from the permission check is swallowed and
     * treated as not authorized.
     */
    public Boolean isAuthorizedToViewImportWizard(String parentEntity, Long parentEntityId) {
        try {
            if (ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProject", null, null, null)) {
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Returns a one-element list holding the user's role in project parentId, which is compared
     * with the allowed roles from the next method.
     */
    public ArrayList getActualRolesOrPermissionsForCUD(EntityOperation entityOperation, Long parentId, Long entityId, JSONObject inputData) throws Exception {
        ArrayList subEntityRoles = new ArrayList();
        subEntityRoles.add(PermissionUtil.getInstance().getUserProjectRole(userId, parentId));
        return subEntityRoles;
    }

    /**
     * The permission name is the operation verb plus an entity suffix; for example, UPDATE on
     * project_task gives "EditProjectTask". An entity name not listed keeps only the verb.
     */
    public ArrayList getAllowedRolesOrPermissionsForCUD(EntityOperation entityOperation, Long parentId, Long entityId, JSONObject inputData) throws Exception {
        String permission = null;
        switch (entityOperation) {
            case ADD:
                permission = "Add";
                break;
            case UPDATE:
                permission = "Edit";
                break;
            case DELETE:
                permission = "Delete";
                break;
        }
        switch (entity.getName()) {
            case "project":
                permission = permission + "Project";
                break;
            case "project_task":
                permission = permission + "ProjectTask";
                break;
            case "milestone":
                permission = permission + "MileStone";
                break;
        }
        return PermissionUtil.getInstance().getRolesWithPermission(permission);
    }

    @Override
    public Boolean isAuthorizedForEntityOperation(EntityOperation entityOperation, Long parentId, Long entityId, JSONObject inputData) throws Exception {
        // With neither id present the operation is a top-level project add, so only the AddProject
        // permission is checked.
        if (entityId == null && parentId == null) {
            return ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProject", null, null, null);
        }
        return super.isAuthorizedForEntityOperation(entityOperation, parentId, entityId, inputData);
    }
}
