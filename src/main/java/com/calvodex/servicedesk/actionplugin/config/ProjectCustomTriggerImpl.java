/*
 * Lists the custom triggers of projects and milestones, with criteria taken from the project
 * entity and the select query reading ProjectDetails. getOperationsInfo builds the list in a fixed
 * order. It starts with the three generic created, edited and both triggers, which reuse the
 * request auto-action resource keys. One entry then follows for each PROJECT_TRIGGERS row, with
 * its three resource keys derived from that row's key part. ChangeCustomTriggerImpl supplies both
 * the trigger JSON and the resource bundle.
 */
package com.calvodex.servicedesk.actionplugin.config;

import com.adventnet.servicedesk.utils.SDResourceBundle;

import org.json.JSONArray;

/**
 * Custom trigger configuration of projects and their milestones. Triggers: 1 created, 2 edited,
 * 3 created or edited, then the project and milestone triggers 4 to 19 of
 * RequestActionExecutionUtil (schedule change, members, comments, estimations, request and change
 * associations, milestone add and edit).
 */
public class ProjectCustomTriggerImpl extends EntityCustomTriggerConfig {

	/**
	 * Created on the first getInstance call and returned unchanged to every later caller.
	 */
	private static ProjectCustomTriggerImpl instance = null;

	/** sname and key part of triggers 4 to 19, in their order. */
	private static final String[][] PROJECT_TRIGGERS = {
		{"PROJECT_SCHEDULE_CHANGE", "schedulechange"},
		{"PROJECT_MEMBER_ADD", "memberadded"},
		{"PROJECT_MEMBER_DELETE", "memberdeleted"},
		{"PROJECT_COMMENT_ADD", "commentadded"},
		{"PROJECT_COMMENT_UPDATE", "commentupdated"},
		{"PROJECT_ESTIMATED_HOURS", "estimatedhours"},
		{"PROJECT_ESTIMATED_COST", "estimatedcost"},
		{"PROJECT_REQUEST_ASSOCIATION", "reqassociation"},
		{"PROJECT_REQUEST_DISSOCIATION", "reqdissociation"},
		{"PROJECT_CHANGE_ASSOCIATION", "chgassociation"},
		{"PROJECT_CHANGE_DISSOCIATION", "chgdissociation"},
		{"MILESTONE_CREATE", "milestoneadded"},
		{"MILESTONE_EDIT", "milestoneedited"},
		{"MILESTONE_BOTH", "milestoneaddededited"},
		{"MILESTONE_SCHEDULE_CHANGE", "milestoneschedulechange"},
		{"MILESTONE_ESTIMATED_HOURS", "milestoneestimatedhours"}
	};

	private ProjectCustomTriggerImpl() {
		// "project" is the v3 entity whose fields form the criteria, and ProjectDetails is the
		// table that the select query reads.
		super("project", "ProjectDetails");
	}

	public static ProjectCustomTriggerImpl getInstance() {
		if (instance == null) {
			instance = new ProjectCustomTriggerImpl();
		}
		return instance;
	}

	public JSONArray getOperationsInfo() throws Exception {
		SDResourceBundle bnd = ChangeCustomTriggerImpl.getBundle();
		JSONArray triggerInfo = new JSONArray();
		triggerInfo.put(ChangeCustomTriggerImpl.trigger(bnd, "PROJECT_CREATE", "sdp.request.externalaction.autoaction.create.tooltip", "sdp.admin.brule.whentoexec.created", "sdp.request.externalaction.autoaction.executeaction.created"));
		triggerInfo.put(ChangeCustomTriggerImpl.trigger(bnd, "PROJECT_EDIT", "sdp.request.externalaction.autoaction.edit.tooltip", "sdp.admin.brule.whentoexec.edited", "sdp.request.externalaction.autoaction.executeaction.edited"));
		triggerInfo.put(ChangeCustomTriggerImpl.trigger(bnd, "PROJECT_BOTH", "sdp.request.externalaction.autoaction.both.tooltip", "sdp.admin.brule.whentoexec.createdandedited", "sdp.request.externalaction.autoaction.executeaction.both"));
		// The array's order sets each trigger's position after the three generic ones, so
		// inserting a row moves every later trigger down by one.
		for (String[] projectTrigger : PROJECT_TRIGGERS) {
			// For the row {"PROJECT_COMMENT_ADD", "commentadded"}, the keys are
			// sdp.project.executeaction.commentadded.tooltip, then .lvname for the list name and
			// .selectname for the select name.
			String key = "sdp.project.executeaction." + projectTrigger[1];
			triggerInfo.put(ChangeCustomTriggerImpl.trigger(bnd, projectTrigger[0], key + ".tooltip", key + ".lvname", key + ".selectname"));
		}
		return triggerInfo;
	}
}
