/*
 * Holds the fixed names, keys and lookup tables the release module shares: entity and table names,
 * transient-value keys, status groupings, permission and notification type names, and i18n keys
 * for history and plan labels. The tables are filled once, in static blocks, when the class is
 * first loaded. Filling STAGE_WISE_STATIC_FIELDS calls ReleaseAdminUtil.ReleaseStages and
 * ReleaseAPIUtil, so loading this class also loads those types. Only EXCLUDE_STAGE_DATA_FOR_STAGES
 * is wrapped as unmodifiable; the other maps are ordinary HashMaps read by key.
 */
package com.calvodex.servicedesk.release.utils;

import com.calvodex.sdpod.v3api.util.ChangeAPIConstants;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends ChangeAPIConstants, so that class's static constants can also be reached through
 * ReleaseConstants; being final, it cannot be extended further.
 */
public final class ReleaseConstants extends ChangeAPIConstants
{

	/**
	 * Has no body; every member is static, so an instance carries no state.
	 */
	public ReleaseConstants() {

	}

	public static final String RELEASE_MODULE = "Release";

	public static final String ROLE_PERMISSIONS = "releaserole_permission";

	/**
	 * Key of a request transient value; ReleaseDescriptiveFieldsUtil.isAuthorized reads it as the
	 * parent release bean when the parent info holds none.
	 */
	public static final String PARENT_RELEASE_JSON = "PARENT_RELEASE_JSON";
	
	public static final String FULL_RELEASE_JSON = "FULL_RELEASE_JSON";

	public static final String RELEASE_JSON_WITH_REQ_FIELDS = "RELEASE_JSON_WITH_REQ_FIELDS";

	/**
	 * Status names counted as completed; COMPLETED_SUCCESS_FAILED_STATUS_TYPES below is the same
	 * set without Cancelled.
	 */
	public static final String[] COMPLETED_STATUS_TYPES = {"Success", "Cancelled", "Failed"};

	public static final String[] COMPLETED_SUCCESS_FAILED_STATUS_TYPES = {"Success", "Failed"};

	public static final String RELEASE_CLOSURE_RULE = "release_closure_rule";

	public static final String RELEASE_STAGE_DATA = "release_stage_data";

	public static final String RELEASE_TO_RELEASE_ROLE = "release_to_release_role";

	public static final String RELEASE_DESCRIPTIVE_FIELD = "release_descriptive_field";

	public static final String CLOSE = "close";

	public static final String RELEASE_STATUS_COMMENT = "release_status_comment";

	public static final String RELEASE_APPROVAL_LEVEL = "release_approval_level";

	public static final String RELEASE_APPROVAL = "release_approval";

	public static final String RELEASE_CHANGE_ASSOCIATION = "release_change_association";
	public static final String SDRELEASEMANAGER = "SDReleaseManager";
	public static final String MODIFYRELEASES = "ModifyReleases";
	public static final String VIEWRELEASES = "ViewReleases";
	public static final String CREATERELEASES = "CreateReleases";
	public static final String DELETERELEASES = "DeleteReleases";

	public static final String DEVELOPMENT_PLAN = "development_plan";

	public static final String TEST_ISSUES = "test_issues";

	public static final String TEST_PLAN = "test_plan";

	public static final String UAT_TEST_PLAN = "uat_test_plan";

	public static final String DEPLOYMENT_ISSUES = "deployment_issues";

	public static final String TRAINING_PLAN = "training_plan";

	public static final String REVIEW_PLAN = "review_plan";

	/**
	 * Descriptive field names held on the base release itself; each also has a label key in
	 * DEFAULT_PLANS_I18N_MAP. Arrays.asList gives a fixed-size list, so add or remove throws
	 * UnsupportedOperationException while set still writes through.
	 */
	public static final List<String> DESCRIPTIVE_FIELDS_IN_BASE_RELEASE = Arrays.asList("roll_out_plan", "impact_details", "checklist", "back_out_plan", "close_details");

	/**
	 * Maps a stage internal name to the field names fixed for that stage, filled in the static
	 * block below; each value is what ReleaseAPIUtil.concatenateList returns for the lists passed
	 * to it, in the order shown.
	 */
	public static final Map<String, List<String>> STAGE_WISE_STATIC_FIELDS = new HashMap<String, List<String>>();


	static {
		// Submission gets only the attachments field, with no stage data and no descriptive or
		// attachment fields from the stage enum.
		STAGE_WISE_STATIC_FIELDS.put(ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName(), Arrays.asList("attachments"));
		// Planning takes its descriptive and attachment fields but, unlike the middle stages, no
		// RELEASE_STAGE_DATA entry, which matches its place in EXCLUDE_STAGE_DATA_FOR_STAGES.
		STAGE_WISE_STATIC_FIELDS.put(ReleaseAdminUtil.ReleaseStages.PLANNING.getInternalName(), ReleaseAPIUtil.concatenateList(Arrays.asList(ReleaseAdminUtil.ReleaseStages.PLANNING.getDescriptiveFields(), ReleaseAdminUtil.ReleaseStages.PLANNING.getAttachmentFields())));
		// Implementation, testing, UAT, deployment and training share one pattern:
		// RELEASE_STAGE_DATA first, then the stage's descriptive fields, then its attachment
		// fields.
		STAGE_WISE_STATIC_FIELDS.put(ReleaseAdminUtil.ReleaseStages.IMPLEMENTATION.getInternalName(), ReleaseAPIUtil.concatenateList(Arrays.asList(Arrays.asList(RELEASE_STAGE_DATA), ReleaseAdminUtil.ReleaseStages.IMPLEMENTATION.getDescriptiveFields(), ReleaseAdminUtil.ReleaseStages.IMPLEMENTATION.getAttachmentFields())));
		STAGE_WISE_STATIC_FIELDS.put(ReleaseAdminUtil.ReleaseStages.TESTING.getInternalName(), ReleaseAPIUtil.concatenateList(Arrays.asList(Arrays.asList(RELEASE_STAGE_DATA), ReleaseAdminUtil.ReleaseStages.TESTING.getDescriptiveFields(), ReleaseAdminUtil.ReleaseStages.TESTING.getAttachmentFields())));
		STAGE_WISE_STATIC_FIELDS.put(ReleaseAdminUtil.ReleaseStages.UAT.getInternalName(), ReleaseAPIUtil.concatenateList(Arrays.asList(Arrays.asList(RELEASE_STAGE_DATA), ReleaseAdminUtil.ReleaseStages.UAT.getDescriptiveFields(), ReleaseAdminUtil.ReleaseStages.UAT.getAttachmentFields())));
		STAGE_WISE_STATIC_FIELDS.put(ReleaseAdminUtil.ReleaseStages.DEPLOYMENT.getInternalName(), ReleaseAPIUtil.concatenateList(Arrays.asList(Arrays.asList(RELEASE_STAGE_DATA), ReleaseAdminUtil.ReleaseStages.DEPLOYMENT.getDescriptiveFields(), ReleaseAdminUtil.ReleaseStages.DEPLOYMENT.getAttachmentFields())));
		STAGE_WISE_STATIC_FIELDS.put(ReleaseAdminUtil.ReleaseStages.TRAINING.getInternalName(), ReleaseAPIUtil.concatenateList(Arrays.asList(Arrays.asList(RELEASE_STAGE_DATA), ReleaseAdminUtil.ReleaseStages.TRAINING.getDescriptiveFields(), ReleaseAdminUtil.ReleaseStages.TRAINING.getAttachmentFields())));
		// Review puts next_review_on ahead of the same three lists the middle stages use.
		STAGE_WISE_STATIC_FIELDS.put(ReleaseAdminUtil.ReleaseStages.REVIEW.getInternalName(), ReleaseAPIUtil.concatenateList(Arrays.asList(Arrays.asList("next_review_on"), Arrays.asList(RELEASE_STAGE_DATA), ReleaseAdminUtil.ReleaseStages.REVIEW.getDescriptiveFields(), ReleaseAdminUtil.ReleaseStages.REVIEW.getAttachmentFields())));
		// Close lists closure_code and no RELEASE_STAGE_DATA, in line with its listing in
		// EXCLUDE_STAGE_DATA_FOR_STAGES.
		STAGE_WISE_STATIC_FIELDS.put(ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName(), ReleaseAPIUtil.concatenateList(Arrays.asList(Arrays.asList("closure_code"), ReleaseAdminUtil.ReleaseStages.CLOSE.getDescriptiveFields(), ReleaseAdminUtil.ReleaseStages.CLOSE.getAttachmentFields())));
	}

	/**
	 * Stages whose fixed fields omit RELEASE_STAGE_DATA: submission, planning and close. Wrapped
	 * with Collections.unmodifiableList, so any write through it throws. It is declared after the
	 * static block above but reads only the stage enum, not STAGE_WISE_STATIC_FIELDS, so that
	 * order has no effect on its value.
	 */
	public static final List<String> EXCLUDE_STAGE_DATA_FOR_STAGES = Collections.unmodifiableList(Arrays.asList(ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName(), ReleaseAdminUtil.ReleaseStages.PLANNING.getInternalName(), ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName()));

	/**
	 * Maps an association entity name to the module it links a release to. The change key comes
	 * from RELEASE_CHANGE_ASSOCIATION, so changing that constant's value also changes this key.
	 */
	public static final Map<String, String> RELEASE_ASSOCIATION = new HashMap<>();

	static {
		RELEASE_ASSOCIATION.put("release_project_association", "project");
		RELEASE_ASSOCIATION.put(RELEASE_CHANGE_ASSOCIATION, "change");
	}

	public static final String RELEASE_ATTACHMENT_FIELD = "release_attachment_field";

	public static final String EMERGENCY_RELEASE = "EmergencyRelease";

	public static final String RELEASE_GET_PERMISSIONS = "release_get_permissions";

	public static final String NOTIFTYPE_INCOMING = "RLS_INCOMING";

	public static final String NOTIFTYPE_REPLY = "RLS_REPLY";

	public static final String NOTIFTYPE_FORWARD = "RLS_FORWARD";

	public static final String NOTIFTYPE_NOTIF = "Notify_Release";

	/**
	 * Differs from NOTIFTYPE_NOTIF only by a lowercase r, so case-sensitive comparisons such as
	 * String.equals treat the two as separate notification types.
	 */
	public static final String NOTIFTYPE_APPROVAL_RECOMMENDATION = "Notify_release";

	public static final String NOTIFYTYPE_APPROVAL = "Approval_Release";

	public static final String STATUS_NOTIFICATION_PREFIX = "ReleaseStatus_E-Mail";

	public static final String NOTIFYTYPE_RELEASEUPDATED = "Release_Updated";

	public static final String NOTIFYTYPE_ROLEASSIGNED = "Release_RoleAssigned";

	public static final String NOTIFYTYPE_ROLEREMOVED = "ReleaseRoleRemoved";

	public static final String APPROVED_BY_EMAIL = "APPROVED_BY_EMAIL";
	
	/**
	 * Maps a history operation name to the i18n keys that label it. A two-element value pairs an
	 * action key with an entity label key, e.g. edit gives api.updated.success with
	 * common.release; a one-element value is a single message key. The release_ names join an
	 * entity name such as RELEASE_APPROVAL_LEVEL with a suffix like _add, _edit or _delete.
	 */
	public static final Map<String, List<String>> HISTORY_OPERATIONS_I18N_MAP = new HashMap<String, List<String>>();

	static {
		HISTORY_OPERATIONS_I18N_MAP.put("add", Arrays.asList("api.created.success", "common.release"));
		HISTORY_OPERATIONS_I18N_MAP.put("edit", Arrays.asList("api.updated.success", "common.release"));
		HISTORY_OPERATIONS_I18N_MAP.put("move_to_trash", Arrays.asList("api.deleted.success", "common.release"));
		HISTORY_OPERATIONS_I18N_MAP.put("restore_from_trash", Arrays.asList("common.restored", "common.release"));
		HISTORY_OPERATIONS_I18N_MAP.put("release_approval_level_add", Arrays.asList("api.added.success", "common.approvallevel"));
		HISTORY_OPERATIONS_I18N_MAP.put("release_approval_level_edit", Arrays.asList("api.updated.success", "common.approvallevel"));
		HISTORY_OPERATIONS_I18N_MAP.put("release_approval_level_delete", Arrays.asList("api.deleted.success", "common.approvallevel"));
		HISTORY_OPERATIONS_I18N_MAP.put("release_approval_add", Arrays.asList("api.added.success", "sdp.change.changedetails.approval"));
		HISTORY_OPERATIONS_I18N_MAP.put("release_approval_delete", Arrays.asList("api.deleted.success", "sdp.change.changedetails.approval"));
		HISTORY_OPERATIONS_I18N_MAP.put("release_approval_approve", Arrays.asList("common.approved", "sdp.change.changedetails.approval"));
		HISTORY_OPERATIONS_I18N_MAP.put("release_approval_reject", Arrays.asList("common.rejected", "sdp.change.changedetails.approval"));
		HISTORY_OPERATIONS_I18N_MAP.put("release_approval_notification_sent", Collections.singletonList("common.approvalmailsent"));
		HISTORY_OPERATIONS_I18N_MAP.put("release_downtime_add", Arrays.asList("api.added.success", "sdp.change.downtime"));
		HISTORY_OPERATIONS_I18N_MAP.put("release_downtime_edit", Arrays.asList("api.updated.success", "sdp.change.downtime"));
		HISTORY_OPERATIONS_I18N_MAP.put("release_downtime_delete", Arrays.asList("api.deleted.success", "sdp.change.downtime"));
		HISTORY_OPERATIONS_I18N_MAP.put("release_descriptive_field_edit", Arrays.asList("api.updated.success", "common.descriptive_field"));
		HISTORY_OPERATIONS_I18N_MAP.put("release_attachment_field_edit", Arrays.asList("api.updated.success", "common.attachment_field"));
		HISTORY_OPERATIONS_I18N_MAP.put("release_change_association_add", Arrays.asList("api.associate.success.msg", "common.change"));
		HISTORY_OPERATIONS_I18N_MAP.put("release_change_association_delete", Arrays.asList("api.dissociate.success.msg", "common.change"));
		HISTORY_OPERATIONS_I18N_MAP.put("release_project_association_add", Arrays.asList("api.associate.success.msg", "common.project"));
		HISTORY_OPERATIONS_I18N_MAP.put("release_project_association_delete", Arrays.asList("api.dissociate.success.msg", "common.project"));
		HISTORY_OPERATIONS_I18N_MAP.put("attachment_add", Collections.singletonList("sdp.solutions.attachments.addedby"));
		HISTORY_OPERATIONS_I18N_MAP.put("attachment_delete", Collections.singletonList("sdp.solutions.attachments.deletedby"));
		HISTORY_OPERATIONS_I18N_MAP.put("release_to_release_role_add", Collections.singletonList("common.role.user_add"));
		HISTORY_OPERATIONS_I18N_MAP.put("release_to_release_role_delete", Collections.singletonList("common.role.user_delete"));
		HISTORY_OPERATIONS_I18N_MAP.put("release_note_add", Collections.singletonList("common.notescreated"));
		HISTORY_OPERATIONS_I18N_MAP.put("release_note_delete", Collections.singletonList("common.notesdeleted"));
		HISTORY_OPERATIONS_I18N_MAP.put("release_note_edit", Collections.singletonList("common.notesupdate"));
		HISTORY_OPERATIONS_I18N_MAP.put("release_notification_add", Collections.singletonList("sdp.request.history.conversation"));
		HISTORY_OPERATIONS_I18N_MAP.put("release_task_add", Collections.singletonList("common.taskadded"));
		HISTORY_OPERATIONS_I18N_MAP.put("release_task_assign", Collections.singletonList("task.assigned"));
		// These trigger and result keys, and the two uppercase keys at the end, do not follow the
		// entity-plus-suffix form, so lookups must use these exact strings.
		HISTORY_OPERATIONS_I18N_MAP.put("TRIGGER_taskcustomaction", Collections.singletonList("sdp.task.history.customtrigger0"));
		HISTORY_OPERATIONS_I18N_MAP.put("RESULT_taskcustomaction", Collections.singletonList("sdp.task.history.customtrigger.result0"));
		HISTORY_OPERATIONS_I18N_MAP.put("release_task_delete", Arrays.asList("api.deleted.success", "common.task"));
		HISTORY_OPERATIONS_I18N_MAP.put("release_worklog_add", Collections.singletonList("common.worklogadded"));
		HISTORY_OPERATIONS_I18N_MAP.put("release_worklog_edit", Arrays.asList("api.updated.success", "sdp.requests.common.worklog"));
		HISTORY_OPERATIONS_I18N_MAP.put("release_worklog_delete", Arrays.asList("api.deleted.success", "sdp.requests.common.worklog"));
		HISTORY_OPERATIONS_I18N_MAP.put("release_stage_data_edit", Arrays.asList("api.updated.success", "common.stage_details"));
		HISTORY_OPERATIONS_I18N_MAP.put("APPROVAL_VERIFIED", Collections.singletonList("approval.verified"));
		HISTORY_OPERATIONS_I18N_MAP.put("WF_EXECUTION_FAILURE", Collections.singletonList("workflow.execution.failed.operation"));
	}
	
	/**
	 * Maps each plan or descriptive field name to its label i18n key: the five names in
	 * DESCRIPTIVE_FIELDS_IN_BASE_RELEASE, each plan constant declared above, and uat_issues.
	 */
	public static final Map<String, String> DEFAULT_PLANS_I18N_MAP = new HashMap<String, String>();

	static {
		DEFAULT_PLANS_I18N_MAP.put("impact_details", "sdp.problem.impactdetails");
		DEFAULT_PLANS_I18N_MAP.put("roll_out_plan", "common.plan.rollout");
		DEFAULT_PLANS_I18N_MAP.put("back_out_plan", "sdp.change.backout");
		DEFAULT_PLANS_I18N_MAP.put("checklist", "common.plan.checklist");
		DEFAULT_PLANS_I18N_MAP.put("close_details", "sdp.change.closedetails");
		DEFAULT_PLANS_I18N_MAP.put("development_plan", "release.plan.development");
		DEFAULT_PLANS_I18N_MAP.put("test_plan", "release.plan.test");
		DEFAULT_PLANS_I18N_MAP.put("test_issues", "release.plan.test_issues");
		DEFAULT_PLANS_I18N_MAP.put("uat_test_plan", "release.plan.uat_test");
		// uat_issues has no named constant in this class, unlike the other plan keys here.
		DEFAULT_PLANS_I18N_MAP.put("uat_issues", "release.plan.uat_issues");
		DEFAULT_PLANS_I18N_MAP.put("deployment_issues", "release.plan.deployment_issues");
		DEFAULT_PLANS_I18N_MAP.put("training_plan", "release.plan.training");
		DEFAULT_PLANS_I18N_MAP.put("review_plan", "release.plan.review");
	}

	public static final String RELEASE_CUSTOM_TRIGGER_CRITERIA = "release_custom_trigger.criteria";

	public static final String RELEASE_ROLE_PLACEHOLDER_VALUES = "RELEASE_ROLE_PLACEHOLDER_VALUES";
}
