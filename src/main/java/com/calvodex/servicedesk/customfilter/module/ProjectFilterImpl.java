/*
 * Adapts the generic filter rules to projects. It supplies one fixed dynamic "all projects" filter
 * keyed "0". Public filters are allowed only to users permitted to view all projects. Adding a
 * filter requires at least one visible project, and every other operation goes to the parent's
 * check. Permission lookups that throw are logged and treated as denied.
 */
package com.calvodex.servicedesk.customfilter.module;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.customfilter.util.FilterOperation;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;

import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ProjectFilterImpl extends DefaultFilterImpl {

	public ProjectFilterImpl(Entity entity) {
		super(entity);
	}

	private static final Logger LOGGER = Logger.getLogger(ProjectFilterImpl.class.getName());

	public  LinkedHashMap<String, String> getDynamicFilters(Long userID) {
		LinkedHashMap<String, String> allprojects = new LinkedHashMap<String,String>();
		allprojects.put("0", "sdp.admin.projectroles.allowallprojects");
		return allprojects;
	}
	
	@Override
	protected boolean canCreatePublicFilter(Long userID) {
		//Users permitted to view all projects can create public filters
		boolean canCreate = false;
		try {
			canCreate = ProjectPermissionUtil.getInstance().isUserPermittedTo(userID, "ViewAllProjects", null, null, null);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception : ", e);
		}
		return canCreate;
	}
	
	@Override
	public boolean isUserPermitted(Long userID, FilterOperation operation, JSONObject filterDetails){
		boolean isAuthorized = false;
		try {
			// Calling equals on the constant means a null operation does not throw here and falls
			// through to the parent check.
			if(FilterOperation.ADD_FILTER.equals(operation)){
				//Adding a filter requires at least one project visible to the user
				isAuthorized = ProjectPermissionUtil.getInstance().canUserViewAnyProject(userID);
			} else {
				isAuthorized = super.isUserPermitted(userID, operation, filterDetails);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception : ", e);
		}
		return isAuthorized;
	}
}
