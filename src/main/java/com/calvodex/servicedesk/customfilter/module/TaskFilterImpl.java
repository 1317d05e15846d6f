/*
 * Supplies the task-specific parts of the custom filter framework: who may create public filters,
 * the single built-in list, and the choices offered for the associated_entity field. The option
 * list is rebuilt on each call from the current user's roles, enabled modules and license, so
 * different users can see different sets.
 */
package com.calvodex.servicedesk.customfilter.module;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskFilterImpl extends DefaultFilterImpl {

	public TaskFilterImpl(Entity entity) {
		super(entity);
	}

	@Override
	protected boolean canCreatePublicFilter(Long userID) {
		boolean canCreate = false;
		try {
			// Checks the SDAdmin and SDSiteAdmin roles for userID through ServiceDeskUtil; an
			// exception in the lookup leaves the answer false.
			canCreate = ServiceDeskUtil.getInstance().isUserContainsRole(new String[]{"SDAdmin", "SDSiteAdmin"}, userID, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return canCreate;
	}

	@Override
	public LinkedHashMap<String, String> getDynamicFilters(Long userID) {
		LinkedHashMap<String, String> alltasks = new LinkedHashMap<>();
		// Only one dynamic filter, key "0", whose value is the message key common.alltasks.
		alltasks.put("0", "common.alltasks");
		return alltasks;
	}

	@Override
	public JSONArray getDynamicValues(Field field) {
		// Builds id/name pairs with localized names: general always comes first, and each later
		// option is added only if its module, license or role check passes, in the order project,
		// milestone, change, release, request, problem.
		if("associated_entity".equals(field.getName())) {
			JSONArray values = new JSONArray();
			try {
				JSONObject gen = new JSONObject();
				gen.put("id","general");
				gen.put("name", SDPAPIUtil.getI18NString("sdp.admin.settings.general"));
				values.put(gen);
				// Project and milestone share the single projects-tab permission, so they appear
				// or disappear together.
				if(ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()){
					JSONObject proj = new JSONObject();
					proj.put("id","project");
					proj.put("name", SDPAPIUtil.getI18NString("sdp.project.heading.project"));
					JSONObject mile = new JSONObject();
					mile.put("id","milestone");
					mile.put("name",SDPAPIUtil.getI18NString("sdp.project.heading.milestone"));

					values.put(proj);
					values.put(mile);
				}
				if (ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") && AccessTheChange.getInstance().toAccessChangeModule()) {
					JSONObject chg = new JSONObject();
					chg.put("id", "change");
					chg.put("name", SDPAPIUtil.getI18NString("common.change"));
					values.put(chg);
				}
				if(!ServiceDeskUtil.isSCPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("ViewReleases")) {
					JSONObject rel = new JSONObject();
					rel.put("id","release");
					rel.put("name",SDPAPIUtil.getI18NString("common.release"));
					values.put(rel);
				}
				if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
					JSONObject req = new JSONObject();
					req.put("id", "request");
					req.put("name", SDPAPIUtil.getI18NString("sdp.request.requesttab"));
					values.put(req);
				}
				if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewProblems")) {
					JSONObject prob = new JSONObject();
					prob.put("id", "problem");
					prob.put("name", SDPAPIUtil.getI18NString("sdp.problem.problemtab"));
					values.put(prob);
				}
			} catch(Exception ex){
				ex.printStackTrace();
			}
			return values;
		}
		// Fields other than associated_entity fall back to the parent's values.
		return super.getDynamicValues(field);
	}
	
}
