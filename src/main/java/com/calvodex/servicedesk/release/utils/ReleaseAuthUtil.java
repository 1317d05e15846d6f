/*
 * Decides whether a user may view, edit or approve a release, either as a whole or for one stage,
 * and builds query criteria that limit release lists to what a user may see. Most checks go
 * through getPermissionsForRelease. It combines global roles from ServiceDeskUtil with the
 * release's own role mappings, stage permissions, and trash and closed status, and memoizes the
 * result on the current API request. The API entry points checkAuthForConveniceOperation and
 * isChildEntityOperationAuthorized map operation names onto these checks and return false when
 * anything throws. Whether a user is linked to at least one release is kept in the HTTP session
 * and invalidated through a per-helpdesk set of modified users held in CacheUtil.
 */
package com.calvodex.servicedesk.release.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances hold no fields of their own; the constructor fills the static helper references that
 * most methods call into.
 */
public class ReleaseAuthUtil {

    private static final Logger LOGGER = Logger.getLogger(ReleaseAuthUtil.class.getName());


    private static ReleaseAuthUtil releaseAuthUtil = null;
    /**
     * Shared by all instances and reassigned whenever an instance is constructed.
     */
    private static ReleaseAdminUtil releaseAdminUtil = null;
    private static ReleaseUtil releaseUtil = null;

    /**
     * Returns the static instance when it is set and otherwise constructs a new one, which also
     * refreshes the helper references.
     */
    public static ReleaseAuthUtil getInstance() {
        if (releaseAuthUtil == null) {
            return new ReleaseAuthUtil();
        }
        return releaseAuthUtil;
    }

    /**
     * Package-private, so code outside the package obtains instances through getInstance.
     */
    ReleaseAuthUtil() {
        releaseAdminUtil = ReleaseAdminUtil.getInstance();
        releaseUtil = ReleaseUtil.getInstance();
    }

    /**
     * With a null stage id, getPermissionsForRelease skips the stage rules, so view rests only on
     * role-based release access.
     */
    public boolean canView(EntityBeanObject release, Long userId) throws Exception {
    	return canView(release, userId, null);
    }

    public boolean canView(EntityBeanObject release, Long userId, Long stageId) throws Exception {
        // Every branch of getPermissionsForRelease puts view, edit and approve into MAIN, so this
        // unboxing finds its key.
        Hashtable permissions = (Hashtable) getPermissionsForRelease(release, userId, stageId).get("MAIN");
        return (Boolean)(permissions.get("view"));
    }

    /**
     * Loads the release by id first; no stage is considered.
     */
    public boolean canView(Long releaseID, Long userId) throws Exception {
        EntityBeanObject relBean = releaseUtil.getReleaseDetails(releaseID);
        return canView(relBean, userId, null);
    }

    public boolean canEditStage(EntityBeanObject releaseBean, String stageName, Long userId) throws Exception {
    	// Resolves the stage from its internal name and checks edit permission on it.
    	EntityBeanObject stage = stageName == null? null : releaseAdminUtil.getStageDetailsByInternalName(stageName);
    	return canEditStage(releaseBean, stage, userId);
    }
    
    public boolean canEditStage(EntityBeanObject releaseBean, JSONObject stage, Long userId) throws Exception {
    	// optLong returns 0 when the stage has no id key, so such a stage is checked as stage 0.
    	return canEditStage(releaseBean, Long.valueOf(stage.optLong("id")), userId);
    }
    
    public boolean canEditStage(EntityBeanObject releaseBean, Long stageId, Long userId) throws Exception {
        // Applies the trash rule by default. For a trashed release, edit comes out false for
        // everyone except the system user.
        return canEditStage(releaseBean, stageId, userId, true);
    }

    /**
     * The trash flag is part of the per-request cache key, so answers with and without the trash
     * rule are cached separately.
     */
    public boolean canEditStage(EntityBeanObject releaseBean, Long stageId, Long userId, boolean includeTrashCriteria) throws Exception {
    	Hashtable permMap = (Hashtable) getPermissionsForRelease(releaseBean, userId, stageId, includeTrashCriteria).get("MAIN");
        return (Boolean)(permMap.get("edit"));
    }

    public boolean canEditRelease(Long releaseId, Long userId) throws Exception {
        return canEditRelease(releaseUtil.getReleaseDetails(releaseId), userId);
    }

    public boolean canEditRelease(Long releaseId, Long userId, boolean includeTrashCriteria) throws Exception {
        return canEditRelease(releaseUtil.getReleaseDetails(releaseId), userId, includeTrashCriteria);
    }

    public boolean canEditRelease(EntityBeanObject releaseBean, Long userId) throws Exception {
        // Stage id -1 means the release as a whole. Stage permissions from all stages are merged,
        // and no comparison with the current stage is made.
        return canEditStage(releaseBean, Long.valueOf(-1L), userId, true);
    }

    public boolean canEditRelease(EntityBeanObject releaseBean, Long userId, boolean includeTrashCriteria) throws Exception {
        return canEditStage(releaseBean, Long.valueOf(-1L), userId, includeTrashCriteria);
    }

    /**
     * Branches are tried in order, so a named convenience action wins over the underlying
     * operation type. Any other action on an operation that is not GET, ADD, UPDATE or DELETE is
     * refused. Any exception, including the license error from getPermissionsForRelease, is logged
     * and yields false.
     */
    public boolean checkAuthForConveniceOperation(AuthInfo authInfo, EntityBeanObject releaseBean, Long userId, APIRequest apiRequest) throws Exception {
        try {
            String operationName = authInfo.operationName; //Convience Action Name
            
            if("close".equals(operationName) && null != releaseBean) {
    			// A release manager may always close. Anyone else may close only while the release
    			// sits in the close stage and they can approve that stage. With no bean, close
    			// falls through to the operation-type branches below.
    			return isRM(releaseBean, userId) || (releaseUtil.getStageInternalName(releaseBean).equals(ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName()) && canApprove(releaseBean, userId, releaseAdminUtil.getStageId(ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName()))) ;
            } else if("pickup".equals(operationName)) {
                // Only technicians who can edit the whole release may pick it up.
                return ServiceDeskUtil.getInstance().getUserType(userId).equals("Technician") && canEditRelease(releaseBean, userId);
            } else if("assign".equals(operationName)) {
                return canEditRelease(releaseBean, userId);
            } else if("move_to_trash".equals(operationName) || "restore_from_trash".equals(operationName)) {
                return canDeleteRelease(releaseBean, userId);
            } else if(authInfo.originalEntityOperation.equals(EntityOperation.GET) || "images".equals(operationName)) {
                return canView(releaseBean, userId);
            } else if("upload".equals(operationName)) {
                // The ternary binds looser than &&. Uploading while adding a release that has no
                // bean yet needs the CreateReleases role; otherwise it needs edit rights on the
                // submission stage.
                return EntityOperation.ADD.equals(apiRequest.operation) && releaseBean == null ? ServiceDeskUtil.getInstance().isUserContainsRole("CreateReleases") : canEditStage(releaseBean, ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName(), userId); 
            } else if("make_announcement".equals(operationName)) {
    			// Announcements need a release that is not trashed plus the AddAnnouncements role.
    			return !releaseUtil.isTrashed(releaseBean) && ServiceDeskUtil.getInstance().isUserContainsRole("AddAnnouncements");
    		} else if(authInfo.originalEntityOperation.equals(EntityOperation.ADD)) {
                return ServiceDeskUtil.getInstance().isUserContainsRole("CreateReleases");
            } else if(authInfo.originalEntityOperation.equals(EntityOperation.UPDATE)) {
                return canEditRelease(releaseBean, userId);
            } else if (!authInfo.originalEntityOperation.equals(EntityOperation.DELETE)) {
                return false;
            }
            
    		return canDeleteRelease(releaseBean, userId);
            
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * For a non-system user with a null stage id, approve is just the SDReleaseManager role.
     */
    public boolean canApprove(EntityBeanObject release, Long userId, Long stageId) throws Exception {
        Hashtable permMap = (Hashtable) getPermissionsForRelease(release, userId, stageId).get("MAIN");
        return (Boolean) (permMap.get("approve"));
    }

    /**
     * Pass any Stage Access Permission eg: view,edit,approve ...
     * @param release
     * @param stageId
     * @param userId
     * @param operationName
     * @return
     * @throws Exception
     */
    public boolean hasStageAccessPermission(EntityBeanObject release, Long stageId, Long userId, String operationName) throws Exception {
        // The MAIN table holds only the keys view, edit and approve, so operationName must be one
        // of them.
        Hashtable permMap = (Hashtable) getPermissionsForRelease(release, userId, stageId).get("MAIN");
        return (Boolean) (permMap.get(operationName));
    }

    /**
     * Check if user is a Release Manager
     *
     * @param release
     * @param userId
     * @return
     * @throws java.lang.Exception
     */
    public boolean isRM(EntityBeanObject release, Long userId) throws Exception {
        // Release managers are read from the release's own role mapping, not from global roles.
        List<Long> userList = releaseUtil.getUsersFromRoleObj(release, ReleaseAdminUtil.ReleaseRoles.RELEASE_MANAGER.getInternalName());
        return userList.contains(userId);
    }

    /**
     * Check if user is a Release Engineer
     *
     * @param release
     * @param userId
     * @return
     * @throws java.lang.Exception
     */
    public boolean isRE(EntityBeanObject release, Long userId) throws Exception {
        List<Long> userList = releaseUtil.getUsersFromRoleObj(release, ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName());
        return userList.contains(userId);
    }
    
    public boolean isSuperUser(EntityBeanObject release, Long userId) throws Exception {
    	// && binds tighter than ||, so this means a release manager, or a release engineer when
    	// the setting lets engineers edit all stages.
    	return isRM(release, userId) || isRE(release, userId) && releaseUtil.canREeditAllStages();
    }
    
    public boolean canDeleteRelease(EntityBeanObject release, Long userId) throws Exception {
		// Needs both the global DeleteReleases role and view access to this release. A refusal is
		// logged at INFO with the user and, when known, the release id.
		boolean allowed = ServiceDeskUtil.getInstance().isUserContainsRole("DeleteReleases") && canView(release, userId);
		if(!allowed) {
			if(release == null) {
				LOGGER.log(Level.INFO, "User id: {0} is not allowed to delete release", new Object[] {userId});
			} else {
				LOGGER.log(Level.INFO, "User id: {0} is not allowed to delete release id: {1}", new Object[] {userId, release.getId()});
			}
		}
		return allowed;
	}
    
    /**
     * Returns a map whose "MAIN" entry holds the view, edit and approve permissions.
     *
     * @param releaseBean
     * @param userId
     * @param rel_StageId
     * @return
     * @throws Exception
     */
    public HashMap getPermissionsForRelease(final EntityBeanObject releaseBean, final Long userId, final Long rel_StageId) throws Exception{
        // Applies the trash rule by default.
        return getPermissionsForRelease(releaseBean, userId, rel_StageId, true);
    }

    /**
     * Returns a map whose "MAIN" entry holds the view, edit and approve permissions.
     *
     * @param releaseBean
     * @param userId
     * @param rel_StageId
     * @param includeTrashCrit
     * @return
     * @throws Exception
     */
    public HashMap getPermissionsForRelease(EntityBeanObject releaseBean, final Long userId, final Long rel_StageId, boolean includeTrashCrit) throws Exception {
    	// The cache key combines stage, user, trash flag and release. For example, stage 5, user 7,
    	// the trash check on and release 12 give "release_get_permissions_5_7_true_12", and a null
    	// stage gives "release_get_permissions_null_7_true_12".
    	String permission_transKey = "release_get_permissions_" + rel_StageId + "_" + userId + "_" + includeTrashCrit;
    	// The release id is appended unless the bean equals the EntityBeanObject.NULL sentinel.
    	if(!EntityBeanObject.NULL.equals(releaseBean)) {
    		permission_transKey += "_" + releaseBean.getId();
    	}
        // A partial bean without deleted_time is reloaded with the fields the authorization needs.
        // This happens before the cache lookup, so it runs even when a cached map is returned.
        if(releaseBean != null &&
        		releaseBean.isPartialObject() && 
        		!releaseBean.has("deleted_time")) {
    		releaseBean = releaseUtil.loadFieldsReqForAuthorizeIntoBean(releaseBean);
        }
		// Results are memoized on the current API request under the key above, so repeated checks
		// within one request reuse the first map. The trash flag is part of the key. When
		// there is no API request, nothing is cached.
		if (APIContext.getAPIRequest() != null && APIContext.getAPIRequest().getTransientValue(permission_transKey) != null) {
			return (HashMap) APIContext.getAPIRequest().getTransientValue(permission_transKey);
		}
        LOGGER.log(Level.FINE, "getPermissionsForRelease: rel_StageId : {0} userid : {1}", Arrays.asList(new Long[]{rel_StageId, userId}));
        // The license check runs only on a cache miss. Its exception leaves nothing cached, and
        // the callers that catch exceptions turn it into a refusal.
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("release")) {
            throw new Exception("License Error : Release module is not enabled");
        }
                
        HashMap<String, Hashtable<String, Boolean>> permissionMap = new HashMap<>();

        Boolean permitToView = false;
        Boolean permitToEdit = false;
        Boolean permitToApprove = false;
        Hashtable<String, Boolean> relPermHT = new Hashtable<>();
        
        // Roles are fetched once here and passed to the private helpers below.
        List userRoles = ServiceDeskUtil.getInstance().getRolesForUser(userId);
        LOGGER.log(Level.FINE, "user roles list {0}", userRoles.toString());
        // The system user gets all three permissions, whatever the release, stage or trash state.
        if (userId.equals(ServiceDeskUtil.getInstance().getSystemUser())) {
            relPermHT.put("view", true);
            relPermHT.put("edit", true);
            relPermHT.put("approve", true);
            permissionMap.put("MAIN", relPermHT);
        } else if (releaseBean == null) {
            permitToView = canAccessRelease(null, userId, userRoles);
            permitToEdit = userRoles.contains("ModifyReleases");
            permitToApprove = userRoles.contains("SDReleaseManager");
            relPermHT.put("view", permitToView);
            relPermHT.put("edit", permitToEdit);
            relPermHT.put("approve", permitToApprove);
            permissionMap.put("MAIN", relPermHT);
            
        } else {
            permitToView = canAccessRelease(releaseBean, userId, userRoles);
            // The private role-only overload is used here. It grants SDAdmin, or ModifyReleases,
            // and restricted-site users also need scoped access to this release.
            permitToEdit = canEditRelease(releaseBean, userId, userRoles);
            permitToApprove = userRoles.contains("SDReleaseManager");
            // Without a stage id, the role-based answers stand unchanged, and trash, closed status
            // and release roles are not applied.
            if (rel_StageId == null) {
                relPermHT.put("view", permitToView);
                relPermHT.put("edit", permitToEdit);
                relPermHT.put("approve", permitToApprove);
            } else {
                // Release-role stage permissions can only add rights on top of the global ones
                // here. The branches below then take rights away.
                Hashtable<String, Boolean> relRole = getStageAccessPermFromBean(releaseBean, userId, rel_StageId);
                permitToView = permitToView || relRole.get("view");
                permitToEdit = permitToEdit || relRole.get("edit");
                permitToApprove = permitToApprove || relRole.get("approve");
                
                // Closed releases lose edit here, but a super user regains it just below.
                if(releaseUtil.isClosed_SuccessFailedStatus(releaseBean)){
                    permitToEdit = false;
                }
                
                boolean is_SuperUser = isSuperUser(releaseBean, userId);
                if(is_SuperUser){
                	 //Release managers, and release engineers when allowed to edit all stages, can edit in every stage
                    permitToEdit = true;
                }

                LOGGER.log(Level.FINE, "user roles list {0}", userRoles.toString());
                // The current stage of the release, compared with the requested stage id below.
                Long curr_stageId = releaseBean.getEntityBeanObject("stage").getId();
                
                // Trash outranks super-user status. While includeTrashCrit is set, a trashed
                // release stays viewable but is neither editable nor approvable.
                if(includeTrashCrit && releaseUtil.isTrashed(releaseBean)) {
                	relPermHT.put("view", permitToView);
                	relPermHT.put("edit", false);
                    relPermHT.put("approve", false);
                } else if (is_SuperUser) {
                    relPermHT.put("view", true);
                    relPermHT.put("edit", true);
                    relPermHT.put("approve", true);
                }  else if (rel_StageId.longValue() == -1L) {
                    relPermHT.put("view", permitToView);
                    relPermHT.put("edit", permitToEdit);
                    relPermHT.put("approve", permitToApprove);
                   
                } else if (rel_StageId.compareTo(curr_stageId) < 0) { 
                    relPermHT.put("view", permitToView);
                    relPermHT.put("edit", false);
                    relPermHT.put("approve", false);
                   
                } else if (rel_StageId.compareTo(curr_stageId) >= 0) {
                    relPermHT.put("view", permitToView);
                    relPermHT.put("edit", permitToEdit);
                    relPermHT.put("approve", permitToApprove);
                    
                }
            }
            permissionMap.put("MAIN", relPermHT);
        }
        LOGGER.log(Level.FINE, "release permission map {0} : {1}", new String[]{permission_transKey, permissionMap.toString()});
        if (APIContext.getAPIRequest() != null) {
        	// Only maps that were fully computed are cached; nothing is stored outside an API
        	// request.
        	APIContext.getAPIRequest().setTransientValue(permission_transKey, permissionMap);
        }
        return permissionMap;
    }
    
	/**
	 * Returns false if the current user may not access the Release functionality
	 *
	 * @return
	 * @throws Exception
	 */
    public Boolean canAccessReleaseTab() throws Exception {
        // Uses the current request's user rather than a passed id, and checks access without any
        // particular release.
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        List userRoles = ServiceDeskUtil.getInstance().getRolesForUser(userId);
        return canAccessRelease(null, userId, userRoles);
    }

    /**
     * Public variant that loads the release and the user's roles itself.
     */
    public boolean canAccessRelease(Long releaseId, Long userId) throws Exception {
        EntityBeanObject releaseObj = releaseUtil.getReleaseDetails(releaseId);
        List userRoles=ServiceDeskUtil.getInstance().getRolesForUser(userId);
        return canAccessRelease(releaseObj, userId, userRoles);
    }

    private Boolean canAccessRelease(EntityBeanObject release, Long userId, List roles) throws Exception {
        // This checks ChangeModule, while getPermissionsForRelease checks the release module, so a
        // non-system user's view there needs both enabled.
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
            return false;
        }
        if (ServiceDeskUtil.getInstance().getSystemUser().equals(userId) || roles.contains("SDAdmin")) {
            return true;
        } else if (release == null) {
        	// With no release, the ViewReleases role suffices. Otherwise the user must hold a
        	// release role or be an approver somewhere, which canViewAtleastOneRelease looks up
        	// and keeps in the session.
        	if (roles.contains("ViewReleases") || canViewAtleastOneRelease(userId)) {
                return true;
            } else {
                return false;
            }
        } else {
            // Users who are not site-restricted and hold ViewReleases see every release.
            // Restricted users go through the scope rules, then assignment or approval.
            if (roles.contains("SDAdmin") || (!roles.contains("Restrict site access") && roles.contains("ViewReleases"))) {
                return true;
            } else {
                boolean canAccess = canRestrictedUserAccessRelease(release, userId, roles);                
                if (canAccess) {
                    return true;
                } else if (releaseUtil.isUserAssigned(release, userId) || releaseUtil.isUserPresentInApprovals(release.getId(), userId)) {
                    return true;
                }
                return false;
            }
        }
    }

    /**
     *
     * @param release
     * @param userId
     * @param roles
     * @return
     * @throws Exception
     *
     * Checks from the user's roles alone whether the user can edit the release.
     */
    private boolean canEditRelease(EntityBeanObject release, Long userId, List roles) throws Exception {
        if (roles.contains("SDAdmin")) {
            return true;
        } else if (roles.contains("Restrict site access")) {
        	return roles.contains("ModifyReleases") && canRestrictedUserAccessRelease(release, userId, roles);
        }else if(roles.contains("ModifyReleases")){
            return true;
        } else {
            return false;
        }
    }

    private boolean canViewAtleastOneRelease(Long userId) throws Exception {
    	// The session key includes the helpdesk, so one session used on several helpdesks keeps
    	// separate answers.
    	String permission_transKey = "isUserAssociatedToRelease_" + MDHThreadLocal.getHelpdesk();
        HttpServletRequest request = SecurityUtil.getCurrentRequest();
        HttpSession session = request.getSession();
        boolean isUserPermitted;
        // updateReleaseRoleModifiedUsersInCache locks on the same interned string literal, so
        // reading and editing the cached modified-users map do not interleave within this JVM.
        synchronized("releaseRoleModifiedUsers") {
        	HashMap<Long,HashSet<Long>> releaseRoleModifiedUsers =(HashMap) CacheUtil.getFromCache("releaseRoleModifiedUsers","role",null, false);
        	HashSet<Long> releaseRoleModifiedUser_portal =null;
        	if(releaseRoleModifiedUsers!=null && releaseRoleModifiedUsers.containsKey(MDHThreadLocal.getHelpdesk())) {
        		releaseRoleModifiedUser_portal=releaseRoleModifiedUsers.get(MDHThreadLocal.getHelpdesk());
        	}
        	/*
        	 * The permission cached in the session is used unless the user's release roles/roles were modified;
        	 * in that case release permissions are checked in db */
            Boolean isUserAssociatedToRelease =(Boolean) session.getAttribute(permission_transKey);
            // The session value is used only when present and when the user is not flagged as
            // modified for this helpdesk.
            if(isUserAssociatedToRelease!=null && (releaseRoleModifiedUser_portal==null || !releaseRoleModifiedUser_portal.contains(userId))) {
            	LOGGER.log(Level.INFO, "Release permission is retrieved from the session", userId);
                return isUserAssociatedToRelease;
			}
			// A flagged user is unflagged and the map written back. The database check below then
			// runs once and refills the session.
			if (releaseRoleModifiedUser_portal != null && releaseRoleModifiedUser_portal.contains(userId)) {
				releaseRoleModifiedUser_portal.remove(userId);
				CacheUtil.addToCache("releaseRoleModifiedUsers", "role",
						releaseRoleModifiedUsers, null);
			}
			// This default is returned when a query throws; the catch below leaves it false and
			// stores nothing in the session.
			isUserPermitted = false;
        }
        
       
        try {
            
            // First query: any release on which the user holds a release role, with ids drawn from
            // the role-mapping subquery. Range(0, 1) fetches at most one row because only
            // existence matters.
            SelectQuery releaseBaseQuery = new SelectQueryImpl(new Table("ReleaseDetails"));
            releaseBaseQuery.addSelectColumn(Column.getColumn("ReleaseDetails", "RELEASEID"));
            SelectQuery scopingQuery = new SelectQueryImpl(new Table("ReleaseRoleUserMapping"));
            scopingQuery.setDistinct(true);
            scopingQuery.addSelectColumn(Column.getColumn("ReleaseRoleUserMapping", "RELEASEID"));
            scopingQuery.setCriteria(new Criteria(Column.getColumn("ReleaseRoleUserMapping", "USERID"), userId, 0));
            scopingQuery.setGroupByClause(new GroupByClause(Collections.singletonList(new GroupByColumn(Column.getColumn("ReleaseRoleUserMapping", "RELEASEID"), false))));
            Criteria scopingQueryCriteria = new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), new DerivedColumn("RELEASEID", scopingQuery), 8);
            releaseBaseQuery.setCriteria(scopingQueryCriteria);
            releaseBaseQuery.setRange(new Range(0, 1));
            isUserPermitted = !DataAccessUtil.getInstance().get(releaseBaseQuery).isEmpty();
            // The second query runs only if the first found nothing. It looks for any approval
            // row, joined to release approval levels, that names the user as approver and is not
            // deleted.
            if (!isUserPermitted) {
                SelectQuery approvalSQL = new SelectQueryImpl(new Table("ReleaseApprovalLevel"));
                approvalSQL.addSelectColumn(Column.getColumn("ReleaseApprovalLevel", "EntityID"));
                approvalSQL.addSelectColumn(Column.getColumn("ReleaseApprovalLevel", "LevelID"));
                approvalSQL.setDistinct(true);
                approvalSQL.addJoin(new Join("ReleaseApprovalLevel", "ApprovalDetails", new String[]{"LevelID"}, new String[]{"approval_level_id"}, 2));
                Criteria criteria = new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), Boolean.FALSE, 0));
                approvalSQL.setCriteria(criteria);
                approvalSQL.setRange(new Range(0, 1));
                isUserPermitted=!DataAccessUtil.getInstance().get(approvalSQL).isEmpty();
            }
            // Stays in the session until the user is flagged again through
            // updateReleaseRoleModifiedUsersInCache.
            session.setAttribute(permission_transKey, isUserPermitted);
            LOGGER.log(Level.INFO, "Release permissions is being set in the session", userId);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while checking if user can view atleast one release", ex);
            
        }
        return isUserPermitted;
	}
    
    /**
     * Flags users whose release roles changed under the current helpdesk, so that
     * canViewAtleastOneRelease rechecks the database for them on their next use. An empty set
     * changes nothing.
     */
    public void updateReleaseRoleModifiedUsersInCache(HashSet<Long> modifiedUserIds) throws Exception {
		if (!modifiedUserIds.isEmpty()) {
			synchronized ("releaseRoleModifiedUsers") {
				HashMap<Long, HashSet<Long>> releaseRoleModifiedUsers = (HashMap) CacheUtil
						.getFromCache("releaseRoleModifiedUsers", "role", null, false);
				if (releaseRoleModifiedUsers == null) {
					releaseRoleModifiedUsers = new HashMap<Long, HashSet<Long>>();
				}
			    // The per-helpdesk set is created on first use.
			    if(!releaseRoleModifiedUsers.containsKey(MDHThreadLocal.getHelpdesk())) {
			    	 releaseRoleModifiedUsers.put(MDHThreadLocal.getHelpdesk(),new HashSet<Long>());
			    }
			    HashSet<Long> releaseRoleModifiedUsers_portal=releaseRoleModifiedUsers.get(MDHThreadLocal.getHelpdesk());
			    releaseRoleModifiedUsers_portal.addAll(modifiedUserIds);
			    // Written back so the cache holds the updated map. Flags build up until each
			    // user's next check clears them.
			    CacheUtil.addToCache("releaseRoleModifiedUsers", "role", releaseRoleModifiedUsers, null);
			}
		}
	}

    /**
    * Get Hashtable[view,edit,Approve] for this stage (of release) as per his specific role corresponding to this release
    * @param release
    * @param userId
    * @param forStageId : Get for this stage, if it is -1 then Get for all Stages 
    * @return Hashtable[view,edit,Approve] for a particular stage
    * @throws Exception
    */
   public Hashtable<String, Boolean> getStageAccessPermFromBean(EntityBeanObject release, Long userId,  Long forStageId) throws Exception {
	   
	    // ORs the stage permissions of every release role the user holds on this release.
	    boolean view = false;
   		boolean edit = false;
   		boolean approve = false;
		Hashtable<String, Boolean> permHT = new Hashtable<>();
		// Role ids come from the release bean's role mapping for this user.
		List<Long> userRoleIds=releaseUtil.getRoleIdsForUser(release, userId);

    	HashMap<Long, JSONArray> rolePermissions = (HashMap) releaseAdminUtil.getAllReleaseRolePermissions();
    	for(Long roleId: userRoleIds){
			JSONArray permissions = rolePermissions.get(roleId);
    		for(int i = 0; i < permissions.length(); i++){
    			JSONObject thisStagePermission = permissions.getJSONObject(i);
            	long stageID =  thisStagePermission.getLong("stage");
            	

            	// stageID and -1 are primitives, so forStageId is unboxed and compared by value.
            	// Example: with -1, a role allowing view on stage 2 and edit on stage 4 yields
            	// view and edit true.
            	if(forStageId == -1 || stageID == forStageId) {
        			// Once a flag is true, no later stage or role resets it.
        			if(!view) {
            			view = thisStagePermission.getBoolean("view");
            		}
            		if(!edit) {
            			edit = thisStagePermission.getBoolean("edit");
            		}
            		if(!approve) {
            			approve = thisStagePermission.getBoolean("approve");
            		}
            	}
    		}
    		// Stops scanning roles once all three are granted, since nothing more can change.
    		if(view && edit && approve) {
    			break;
    		}
    	}
        permHT.put("view", view);
        permHT.put("edit", edit);
        permHT.put("approve", approve);
    	return permHT;
   }
      
    public boolean isAssetConfigurableForUser() throws Exception {
    	// Uses the current request's user: technicians with ViewInventoryWS, or anyone with
    	// SDReleaseManager, qualify.
    	String userType = ServiceDeskUtil.getInstance().getUserType();
    	return (("Technician".equalsIgnoreCase(userType)
    			&& ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS"))
    			|| ServiceDeskUtil.getInstance().isUserContainsRole("SDReleaseManager"));
    }
    
    public boolean isChildEntityOperationAuthorized(AuthInfo authInfo, EntityBeanObject eob, APIRequest apiRequest) {
		try {
			Long userId = apiRequest.userId;
			Long releaseId = authInfo.parentInfo.getEntityIdInPath("release");
			// Prefers a release bean already on parentInfo and otherwise loads one with the fields
			// authorization needs. A missing release raises 4013, which the catch turns into
			// false.
			EntityBeanObject releaseObj = authInfo.parentInfo.getParentBean() != null ? authInfo.parentInfo.getParentBean() : releaseUtil.getReleaseBeanWithReqFields(releaseId);
			if(null == releaseObj) {
				throw new SDPAPIException(4013);
			}
			// Stored back so later checks on the same parent reuse the loaded bean.
			authInfo.parentInfo.setParentBean(releaseObj);
			if(ServiceDeskUtil.getInstance().getSystemUser().equals(userId)) {
				return true; //System user needs no release authorization
			}
			
			Field refField = authInfo.parentInfo.getRefField();
			// For grandchild entities, the grandparent's reference field names the link to the
			// release.
			if(!refField.getEntity().getName().equals("release")) {
				//For children of other children[grand-children] entities
				refField = authInfo.parentInfo.getGrandParentInfo().getRefField();
			}
			
			// Updates are judged by the old bean, so any stage read from it is the stage the item
			// was in before the change.
			EntityBeanObject entityBeanToCheck = authInfo.originalEntityOperation == EntityOperation.UPDATE ? authInfo.oldBean : eob;
		
			return isChildEntityOperationAuthorized(releaseObj, refField.getName(), apiRequest.entity.getName(), apiRequest.entityId, entityBeanToCheck, authInfo.originalEntityOperation, userId, null);
		} catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "An error occured ", ex.getMessage());
			return false;
		}
	}
    
    /**
     * Reads need only view rights. Writes need a release that is not trashed, plus edit rights on
     * a stage taken from the caller, from planning for changes and projects, or from the child's
     * own stage field; failing all of these, edit rights on the release as a whole.
     */
    public boolean isChildEntityOperationAuthorized(EntityBeanObject release, String refFieldName, String entityName, Long entityId, EntityBeanObject eob, EntityOperation operation, Long userId, Long stageId) {
		try {
			if(ServiceDeskUtil.getInstance().getSystemUser().equals(userId)) {
				return true; //System user needs no release authorization
			}
			
			if(null == release) {
				throw new SDPAPIException(4013);
			}
			
			// Trash blocks every write before any permission lookup.
			if(!EntityOperation.GET.equals(operation) && releaseUtil.isTrashed(release)) {
				LOGGER.log(Level.INFO,"User id: {0} was not allowed to {1} {2} of release id: {3} as release is trashed", new Object[] {userId, operation, refFieldName, release.getId()});
				return false;
			}
			if(EntityOperation.GET.equals(operation)) {
				boolean allowed = canView(release, userId);
				if(!allowed) {
					LOGGER.log(Level.INFO,"User id:{0} was not allowed to {1} {2} of release id:{3} as he/she does not have view permission", new Object[] {userId, operation, refFieldName, release.getId()});
				}
				return allowed;
			} else if(entityName.equals("release_approval_level") && EntityOperation.ADD.equals(operation) && !release.isNull("workflow")) {
				/*
				 * Approval levels cannot be added to a release that has a workflow.
				 */
				return false;
			}
			
			// This replaces any stageId the caller passed in.
			if((refFieldName.equals("changes") || refFieldName.equals("projects"))) {
				/*
				 * Change and project associations are checked against the planning stage.
				 */
				stageId = releaseAdminUtil.getStageDetailsByInternalName(ReleaseAdminUtil.ReleaseStages.PLANNING.getInternalName()).getId();
			}
			if(stageId == null && eob != null && !eob.isNull("stage")) {
				EntityBeanObject stage = eob.getEntityBeanObject("stage");
				// A stage given without an id is resolved through its unique value on the
				// release_stage entity.
				stageId = stage.has("id") ? stage.getId() : APIFrameworkUtil.getIDForUniqueValue(Entity.getByName("release_stage"), stage);
			}
			boolean allowed;
			if(stageId != null) {
				allowed = canEditStage(release, stageId, userId);
				
			} else {
				allowed = canEditRelease(release, userId);
				
			}
			if(!allowed) {
				LOGGER.log(Level.INFO,"User id:{0} was not allowed to {1} {2} of release id:{3} as he/she does not have edit permission for stage {4}", new Object[] {userId, operation, refFieldName, release.getId(), stageId});
			}
			return allowed;
			
		} catch (Exception ex) {
			// Exceptions, including 4013 for a missing release, are logged and end in a refusal.
			LOGGER.log(Level.SEVERE, "User id:{0} was not allowed to {1} {2} of release id {3}, {4}", new Object[]{userId, operation, refFieldName, release == null ? null : release.getId(), ex});
		}
		return false;
	}
    
    /**
     * Returns null when the user lacks ViewReleases or holds none of the scope roles. Because the
     * roles are tested in order, ViewScopedReq outranks ViewQueueReq, which outranks
     * ViewAssociatedSiteData.
     */
    public Criteria getRestrictedScopeCriteriaForUser(List roles, Long userID) throws Exception{
        Criteria restrictCriteria = null;
        if(roles.contains("ViewReleases")){
            DerivedColumn roleDC = getReleaseRoleUserMappingDC(userID);
            Criteria ownerCrit = new Criteria(Column.getColumn("ReleaseDetails","RELEASEID"), roleDC, 8);
            if(roles.contains("ViewScopedReq")){
                restrictCriteria = ownerCrit;
            } else if(roles.contains("ViewQueueReq")){
                ArrayList groupList = ServiceDeskUtil.getInstance().getGroupsForTechnician(userID);
                if(!groupList.isEmpty()){
                    Criteria groupCrit = new Criteria(Column.getColumn("ReleaseDetails","GROUPID"), groupList.toArray(), 8);
                    // Users with queue scope see their groups' releases plus those they hold a
                    // role on; with no groups, only the latter.
                    restrictCriteria = groupCrit.or(ownerCrit);
                } else {
                    restrictCriteria = ownerCrit;
                }
            } else if(roles.contains("ViewAssociatedSiteData")){
                Vector sites=ServiceDeskUtil.getInstance().getSites(userID, null, false);
                Criteria siteCrit = new Criteria(Column.getColumn("ReleaseDetails","SITEID"), sites.toArray(), 8);
                if(roles.contains("ViewRequestsNotInAnySite")){
                    // Releases with no site are added when ViewRequestsNotInAnySite is held.
                    siteCrit = siteCrit.or(new Criteria(Column.getColumn("ReleaseDetails", "SITEID"), null, 0));
                }
                restrictCriteria = siteCrit;
            }
        }
        return restrictCriteria;
    }

    public void applyScopingRulesForSelectQuery(SelectQuery query, Long userId) throws Exception{
        // The system user, SDAdmin and users who hold ViewReleases without site restriction get
        // the query unchanged. Everyone else is limited to releases they hold a role on, releases
        // where they are an approver whose approval row is not deleted, or releases their scope
        // roles allow.
        if(ServiceDeskUtil.getInstance().getSystemUser().equals(userId)){
            return;
        }
        Criteria origCrit = query.getCriteria();
        List roles = ServiceDeskUtil.getInstance().getRolesForUser(userId);
        if(roles.contains("SDAdmin") || (!roles.contains("Restrict site access") && roles.contains("ViewReleases"))){
            return;
        } 
        DerivedColumn roleDC = getReleaseRoleUserMappingDC(userId);
        Criteria scopeCrit = new Criteria(Column.getColumn("ReleaseDetails","RELEASEID"), roleDC, 8);
        SelectQuery approvalSubQuery = new SelectQueryImpl(Table.getTable("ReleaseApprovalLevel"));
        approvalSubQuery.addJoin(new Join("ReleaseApprovalLevel", "ApprovalDetails", new String[] {"LevelID"}, new String[] {"approval_level_id"}, 2));
        approvalSubQuery.addSelectColumn(Column.getColumn("ReleaseApprovalLevel", "EntityID").distinct());
        Criteria crit = new Criteria(Column.getColumn("ApprovalDetails","APPROVERID"), userId, 0);
        crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails","ISDELETED"), false, 0));
        approvalSubQuery.setCriteria(crit);
        scopeCrit = scopeCrit.or(new Criteria(Column.getColumn("ReleaseDetails","RELEASEID"), new DerivedColumn("RELEASEID", approvalSubQuery), 8));
        Criteria siteRestrictedCrit = getRestrictedScopeCriteriaForUser(roles, userId);
        if(siteRestrictedCrit != null){
            scopeCrit = scopeCrit.or(siteRestrictedCrit);
        }
        // Existing criteria are kept and narrowed, never replaced.
        query.setCriteria(origCrit == null ? scopeCrit : origCrit.and(scopeCrit));
    }

    /**
     * Checks one release in memory along the same role order as getRestrictedScopeCriteriaForUser.
     * Here ViewScopedReq and ViewQueueReq test assignment through isUserAssigned rather than the
     * role-mapping subquery.
     */
    public boolean canRestrictedUserAccessRelease(EntityBeanObject release, Long userID, List roles) throws Exception{
        boolean canAccess = false;
        if (roles.contains("ViewReleases")){
            if(roles.contains("ViewScopedReq")){
                canAccess = releaseUtil.isUserAssigned(release, userID);
            } else if(roles.contains("ViewQueueReq")){
                ArrayList groupList = ServiceDeskUtil.getInstance().getGroupsForTechnician(userID);
                // When the release has no group or the user has no groups, only assignment counts.
                if(!release.isNull("group") && !groupList.isEmpty()){
                    canAccess = groupList.contains(release.getEntityBeanObject("group").getId());
                    canAccess = canAccess || releaseUtil.isUserAssigned(release, userID);
                } else {
                	canAccess = releaseUtil.isUserAssigned(release, userID);
                }
            } else if(roles.contains("ViewAssociatedSiteData")){
                if(release.has("site") && !release.isNull("site")) {
                    Vector sites=ServiceDeskUtil.getInstance().getSites(userID, null, false);
                    canAccess = sites.contains(release.getEntityBeanObject("site").getId());
                } else {
                    // A release without a site is visible only to holders of
                    // ViewRequestsNotInAnySite.
                    canAccess = roles.contains("ViewRequestsNotInAnySite");
                }
            }
        }
        return canAccess;
    }


    /**
     * A subquery of the distinct release ids on which the user holds any release role, for use
     * inside criteria on ReleaseDetails.
     */
    public DerivedColumn getReleaseRoleUserMappingDC(Long userID) throws Exception{
        SelectQuery roleSubQuery = new SelectQueryImpl(Table.getTable("ReleaseRoleUserMapping"));
        roleSubQuery.addSelectColumn(Column.getColumn("ReleaseRoleUserMapping", "RELEASEID").distinct());
        roleSubQuery.setCriteria(new Criteria(Column.getColumn("ReleaseRoleUserMapping", "USERID"), userID, 0));
        List list = new ArrayList();
        list.add(Column.getColumn("ReleaseRoleUserMapping", "RELEASEID"));
        GroupByClause gbc = new GroupByClause(list);
        roleSubQuery.setGroupByClause(gbc);
        return new DerivedColumn("role_releaseid", roleSubQuery);
    }
    
    /**
     * Builds view, edit and approve for each stage id from the cached stage list, keyed by the id
     * as a string, plus a -1 entry for the release as a whole. Each call goes through
     * getPermissionsForRelease, so the results are also cached on the request.
     */
    public JSONObject getReleasePermissionsForAllStages(EntityBeanObject releaseBean, Long userId) throws Exception {
    	JSONArray stagesArray = releaseAdminUtil.getAllReleaseStageDataFromCache();
    	JSONObject stagePermissionJSON = new JSONObject();
    	for(int i=0; i<stagesArray.length(); i++) {
    		JSONObject permissionJSON = new JSONObject();
    		JSONObject thisStage = (JSONObject) stagesArray.get(i);
    		Long stageId = thisStage.getLong("id"); 
    		Hashtable permissions = (Hashtable) getPermissionsForRelease(releaseBean, userId, stageId).get("MAIN");
    		boolean hasStageViewPermission = (Boolean) (permissions.get("view"));
    		boolean hasStageEditPermission = (Boolean) (permissions.get("edit"));
    		boolean hasStageApprovePermission = (Boolean) (permissions.get("approve"));
    		
    		permissionJSON.put("view", hasStageViewPermission);
    		permissionJSON.put("edit", hasStageEditPermission);
    		permissionJSON.put("approve", hasStageApprovePermission);
    		
    		stagePermissionJSON.put(stageId.toString(), permissionJSON);
    	}
    	// The Hashtable is passed as a Map, which org.json wraps as a nested JSON object with the
    	// same three keys.
    	stagePermissionJSON.put("-1", (Hashtable) getPermissionsForRelease(releaseBean, userId, Long.valueOf(-1L)).get("MAIN"));
    	return stagePermissionJSON;
    }

	public List<Long> getEditPermittedStageIds(EntityBeanObject releaseBean, Long userId) throws Exception {
		JSONObject stagePermissionDetails = getReleasePermissionsForAllStages(releaseBean, userId);
		List<Long> stageIds = new ArrayList<>();
		for(String stagePermission : stagePermissionDetails.keySet()) {
			// Skips the -1 whole-release entry, so only real stage ids are returned; their order
			// follows the JSONObject's key iteration.
			if(stagePermission.equals("-1") || !stagePermissionDetails.getJSONObject(stagePermission).getBoolean("edit")) {
    			continue;
    		} 
			stageIds.add(Long.parseLong(stagePermission));
		}	
		return stageIds;
	}

}
