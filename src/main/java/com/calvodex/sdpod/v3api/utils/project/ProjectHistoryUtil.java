/*
 * Turns stored project, milestone and task history records into display-ready JSON, and rewrites
 * history list filters into criteria on stored operation names. transformHistoryJson drives the
 * display path: getModule finds the record's module, getOperationDisplayName picks an i18n key,
 * constructEntityObject and constructDiffObject build the linked-entity summary, and each diff
 * entry is then relabelled or dropped. modifyHistoryFilterCriteria swaps the "operation" and
 * "showonly" filters for one "in" criterion, expanded through getSearchCriteria and
 * getOperationsMap. The static key maps are filled once and only read afterwards, and phUtil
 * supplies entity, user-field and link lookups. collectPartialData caches ids and titles on the
 * current API request under a transient key.
 */
package com.calvodex.sdpod.v3api.utils.project;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.project.projectsettings.ProjectSettingOptions;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.project.util.ProjectHistoryUtils;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectHistoryUtil {

	private static ProjectHistoryUtil instance;
	/**
	 * Shared helper used to resolve a module from an operation name, to test whether a field holds
	 * a user, and to build entity link URLs.
	 */
	private ProjectHistoryUtils phUtil = ProjectHistoryUtils.getInstance();
	/**
	 * Maps operation names to i18n keys, not translated text; lookups are exact and
	 * case-sensitive. This map is the fallback used by getOperationDisplayName when no earlier
	 * rule or map applies.
	 */
	private static final Map<String, String> PROJECT_18N_KEYS = new HashMap<>();
	/**
	 * Association, comment, milestone and task maps are each picked by getOperationDisplayName,
	 * either by a substring of the operation or by the module name.
	 */
	private static final Map<String, String> ASSOCIATION_18N_KEYS;
	private static final Map<String, String> MILESTONE_18N_KEYS;
	private static final Map<String, String> TASK_18N_KEYS;
	private static final Map<String, String> COMMENT_18N_KEYS;
	/**
	 * Maps diff field names and project setting keys to i18n labels. It labels entries in settings
	 * diffs, and fields in custom action, dependency and project member diffs.
	 */
	private static final Map<String, String> FIELD_MAP;

	static {
		PROJECT_18N_KEYS.put("add_project", "sdp.project.history.projectadded0");
		PROJECT_18N_KEYS.put("update_project", "sdp.project.history.projectupdated0");
		PROJECT_18N_KEYS.put("DELETE_project", "sdp.project.history.projectdelete0");
		PROJECT_18N_KEYS.put("trigger_projectcustomaction", "sdp.project.history.customtrigger0");
		PROJECT_18N_KEYS.put("result_projectcustomaction", "sdp.project.history.customtrigger.result0");
		PROJECT_18N_KEYS.put("project_settings_edit", "project.history.settingsupdated");
		PROJECT_18N_KEYS.put("project_member_add", "sdp.project.executeaction.memberadded.lvname");
		PROJECT_18N_KEYS.put("project_member_edit", "sdp.project.history.projectmemberupdated0");
		PROJECT_18N_KEYS.put("project_member_delete", "sdp.project.executeaction.memberdeleted.lvname");

		ASSOCIATION_18N_KEYS = new HashMap<>();
		ASSOCIATION_18N_KEYS.put("change_project_association_add", "sdp.project.executeaction.chgassociation.lvname");
		ASSOCIATION_18N_KEYS.put("change_project_association_delete", "sdp.project.executeaction.chgdissociation.lvname");
		ASSOCIATION_18N_KEYS.put("project_request_association_add", "sdp.project.executeaction.reqassociation.lvname");
		ASSOCIATION_18N_KEYS.put("project_request_association_delete", "sdp.project.executeaction.reqdissociation.lvname");
		ASSOCIATION_18N_KEYS.put("release_project_association_add", "sdp.project.history.releaseassociated");
		ASSOCIATION_18N_KEYS.put("release_project_association_delete", "sdp.project.history.releasedisassociated");

		COMMENT_18N_KEYS = new HashMap<>();
		COMMENT_18N_KEYS.put("comment_add", "sdp.project.executeaction.commentadded.lvname");
		COMMENT_18N_KEYS.put("comment_edit", "sdp.project.executeaction.commentupdated.lvname");
		COMMENT_18N_KEYS.put("comment_delete", "sdp.project.history.projectcommentdelete0");

		MILESTONE_18N_KEYS = new HashMap<>();
		MILESTONE_18N_KEYS.put("milestone_add", "sdp.project.milestone.added");
		MILESTONE_18N_KEYS.put("milestone_edit", "sdp.project.history.milestoneupdated0");
		MILESTONE_18N_KEYS.put("milestone_delete", "sdp.project.history.milestonedelete0");
		MILESTONE_18N_KEYS.put("update_assignmilestone", "sdp.project.history.assignmilestone0");
		MILESTONE_18N_KEYS.put("update_pickupmilestone", "sdp.project.history.pickupmilestone0");

		TASK_18N_KEYS = new HashMap<>();
		TASK_18N_KEYS.put("task_add", "common.taskadded");
		TASK_18N_KEYS.put("task_edit", "sdp.project.history.taskupdated0");
		TASK_18N_KEYS.put("task_delete", "sdp.project.history.taskdelete0");
		TASK_18N_KEYS.put("worklog_add", "common.worklogadded");
		TASK_18N_KEYS.put("worklog_edit", "sdp.project.history.taskworklogupdated0");
		TASK_18N_KEYS.put("worklog_delete", "sdp.project.history.taskworklogdelete0");

		FIELD_MAP = new HashMap<>();
		FIELD_MAP.put("DEPENDENCYTITLE", "sdp.project.taskattribute.title");
		FIELD_MAP.put("DEPENDENCYID", "sdp.task.taskid");
		FIELD_MAP.put("ACTION", "common.action");
		FIELD_MAP.put("RESULT", "common.result");
		FIELD_MAP.put("user", "sdp.helpdesk.common.user");
		FIELD_MAP.put("role", "sdp.admin.role");
		FIELD_MAP.put("top_bottom_auto_scheduling", "projects.settings.topbottom");
		FIELD_MAP.put("actual_time_bottom_up", "projects.settings.actualtime");
		FIELD_MAP.put("allow_closing_parent_if_children_open", "project.settings.rule1");
		FIELD_MAP.put("estimated_effort_bottom_up", "projects.settings.estimatedeffort");
		FIELD_MAP.put("children_auto_close", "projects.settings.autoclose");
		FIELD_MAP.put("bounded_tasks", "projects.settings.boundedtasks");
		FIELD_MAP.put("strict_project_management", "projects.settings.strictproject");
		FIELD_MAP.put("actual_cost_bottom_up", "projects.settings.actualcost");
		FIELD_MAP.put("operations_on_closed_status", "projects.settings.onclose");
		FIELD_MAP.put("task_dependency_auto_scheduling", "projects.settings.taskdependency");
		FIELD_MAP.put("clear_actual_time_cost_on_reopen", "project.settings.clearactuals");
	}

	/**
	 * The holder class is initialised on the first call only, and the JVM runs that initialisation
	 * once, so every caller gets the same instance.
	 */
	public static ProjectHistoryUtil getInstance() {
		return ObjectHolder.instance;
	}

	/**
	 * Asks the ServiceDeskUtil registry for the instance registered under "PROJECTHISTORYUTIL" and
	 * casts it to this type. A plain instance is created instead when the registry returns null.
	 */
	private static class ObjectHolder {
		public static ProjectHistoryUtil instance;
		static {
			try {
				if (ObjectHolder.instance == null) {
					ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
					ObjectHolder.instance = (ProjectHistoryUtil) sdUtil.getUtilClassInstance("PROJECTHISTORYUTIL", null);

					if (ObjectHolder.instance == null) {
						ObjectHolder.instance = new ProjectHistoryUtil();
					}
				}
			} catch (Exception e) {
				// Any exception, including a ClassCastException from the cast above, falls back to
				// a default instance, so getInstance never returns null.
				ObjectHolder.instance = new ProjectHistoryUtil();
			}
		}
	}

	/**
	 * Returns an i18n key, not display text. The prefix and suffix rules are tested before the map
	 * lookups, so their order decides the result. An operation that reaches a map but is not a key
	 * in it yields null. The operation must not be null.
	 */
	public String getOperationDisplayName(String operation, String entityName) {

		if (operation.startsWith("task_edit-") || operation.startsWith("task-")) {
			// Takes the text between the first and second hyphen. For example, "task_edit-pickup"
			// gives "sdp.project.history.pickuptask0" and "task-close" gives
			// "sdp.project.history.closetask0".
			return "sdp.project.history." + operation.split("-")[1] + "task0";
		} else if (operation.endsWith("taskcustomaction")) {
			return operation.contains("trigger") ? "sdp.task.history.customtrigger0" : "sdp.task.history.customtrigger.result0";
		} else if (operation.endsWith("taskdependency") || operation.startsWith("task_dependency")) {
			return operation.contains("add") ? "sdp.task.dependency.added" : "sdp.task.dependency.removed";
		} else if (operation.startsWith("attachment")) {
			return operation.contains("add") ? "sdp.solutions.attachments.addedby" : "sdp.solutions.attachments.deletedby";

		} else if (operation.contains("association")) {
			// Association and comment operations are matched by name whatever the module is. Only
			// the remaining operations are routed by entityName to the task, milestone or project
			// map.
			return ASSOCIATION_18N_KEYS.get(operation);
		} else if (operation.contains("comment")) {
			return COMMENT_18N_KEYS.get(operation);
		} else if ("task".equals(entityName)) {
			return TASK_18N_KEYS.get(operation);
		} else if ("milestone".equals(entityName)) {
			return MILESTONE_18N_KEYS.get(operation);
		} else {
			return PROJECT_18N_KEYS.get(operation);
		}
	}

	/**
	 * Rewrites historyJson in place. It needs "operation" and "diff" keys; getString and
	 * getJSONArray throw if either is missing. The work is done in a fixed order: display name,
	 * entity summary, propagation link, then a per-entry diff rewrite.
	 */
	public void transformHistoryJson(Long entityId, Entity entity, JSONObject historyJson, APIRequest apiRequest) throws Exception {

		String operation = historyJson.getString("operation");
		// The module the record belongs to (task, milestone or project). It can differ from
		// entity.getName(), which is the entity whose history is being listed.
		String entityName = getModule(historyJson, operation);

		// For entities named "cm_…", the same assign or mark operation is stored whether an owner
		// was set or cleared. The diff is scanned for an owner or group (or marked_owner or
		// marked_group) with a non-null current value. If none has one, every "assign" in the name
		// becomes "unassign" (or "mark" becomes "unmark"), and that changes only the label.
		if (entity.getName().startsWith("cm_") && (operation.endsWith("assign") || operation.endsWith("mark"))) {
			boolean isAssigned = false, isMarked = false;
			for (Object obj : historyJson.getJSONArray("diff")) {
				JSONObject diff = (JSONObject) obj;
				String fieldName = diff.getJSONObject("field").getString("name");
				isAssigned = (("owner".equals(fieldName) || "group".equals(fieldName)) && diff.get("current_value") != JSONObject.NULL) ? true : isAssigned;
				isMarked = (("marked_owner".equals(fieldName) || "marked_group".equals(fieldName)) && diff.get("current_value") != JSONObject.NULL) ? true : isMarked;
				// Stops as soon as the flag that matters for this operation is set; the other flag
				// is not needed.
				if ((operation.endsWith("assign") && isAssigned) || (operation.endsWith("mark") && isMarked))
					break;
			}
			// Only the local operation is renamed. historyJson keeps the stored name, and
			// constructEntityObject reads it from there.
			operation = operation.endsWith("assign") ? isAssigned ? operation : StringUtils.replace(operation, "assign", "unassign") : isMarked ? operation : StringUtils.replace(operation, "mark", "unmark");

		}
		historyJson.put("display_operation_name", SDPAPIUtil.getI18NString(getOperationDisplayName(operation, entityName)));
		JSONArray diff = historyJson.getJSONArray("diff");
		// Runs before the diff loop, so it sees raw values. It may remove id and title entries
		// from the array, or drop the "diff" key from historyJson. The local array reference is
		// still rewritten below either way.
		constructEntityObject(entityId, entity.getName(), historyJson, diff);

		// Records flagged with children get a link to their propagated entries. The milestone URL
		// also carries the project id taken from the request's navigation parent.
		if (historyJson.has("has_children") && historyJson.getBoolean("has_children")) {
			historyJson.put("dependend_name", SDPAPIUtil.getI18NString("sdp.project.history.viewpropagatedentries"));
			historyJson.put("dependend_title", SDPAPIUtil.getI18NString("sdp.project.history.autopropagation"));
			if (entity.getName().equals("milestone")) {
				historyJson.put("dependend_url", "/project/ProjectHistory.jsp?module=" + entity.getPluralName() + "&projectId=" + apiRequest.navigationInfo.getParentId() + "&parentId=" + historyJson.get("id") + "&id=" + entityId + "&externalframe=true");
			} else {
				historyJson.put("dependend_url", "/project/ProjectHistory.jsp?module=" + entity.getPluralName() + "&parentId=" + historyJson.get("id") + "&id=" + entityId + "&externalframe=true");
			}
		}

		// diffLength is cached, so a removal must decrement it and step index back. For example,
		// removing index 2 of 5 sets index to 1, the loop moves it to 2, and the limit becomes 4,
		// so the entry that shifted into slot 2 is still visited.
		for (int index = 0, diffLength = diff.length(); diffLength > index; index++) {
			JSONObject curDiff = diff.getJSONObject(index);
			JSONObject field = curDiff.getJSONObject("field");
			if (field.get("name").equals("settings")) {
				// Removes this settings entry and appends summary entries for enabled and disabled
				// settings at the end of the array.
				settingsHistorytransform(index, curDiff, diff);
			} else if (field.get("name").equals("time_spent")) {
				field.put("name", "Timespent");
			} else if (("total_cost".equals(field.get("name")) || "owner_cost".equals(field.get("name"))) && !CommonUtil.getInstance().isAllowedToViewCostPerHour()) {
				diff.remove(index--);
				diffLength--;
			}
			// Checked apart from the chain above, so a tags entry still gets the value transforms
			// below.
			if (field.get("name").equals("tags")) {
				transformTagsDiff(curDiff);
			}

			// FIELD_MAP labels are applied only for custom action, dependency and project member
			// operations. Other fields keep the display name they already have.
			if ((operation.contains("customaction") || operation.contains("dependency") || operation.contains("project_member")) && FIELD_MAP.containsKey(field.getString("name"))) {
				field.put("display_name", SDPAPIUtil.getI18NString(FIELD_MAP.get(field.getString("name"))));
			}

			// Both sides go through transformValue, which turns a missing key or the "-"
			// placeholder into null.
			curDiff.put("previous_value", transformValue(field, "previous_value", curDiff));
			curDiff.put("current_value", transformValue(field, "current_value", curDiff));
		}

	}

	/**
	 * Labels a tags change by direction: previous null and current set means added. Previous set
	 * and current null means removed, and the previous value is copied into current_value so the
	 * removed tags appear as the shown value. If both are set, or both are null, nothing changes.
	 */
	private void transformTagsDiff(JSONObject curDiff) {
		JSONObject field = curDiff.getJSONObject("field");
		Object previousValue = curDiff.get("previous_value"), currentValue = curDiff.get("current_value");
		if (previousValue == JSONObject.NULL && currentValue != JSONObject.NULL) {
			field.put("display_name", SDPAPIUtil.getI18NString("sdp.tag.added"));
		} else if (previousValue != JSONObject.NULL && currentValue == JSONObject.NULL) {
			field.put("display_name", SDPAPIUtil.getI18NString("sdp.tag.removed") + " : ");
			curDiff.put("current_value", previousValue);
		}
	}

	/**
	 * A missing key or a value of "-" becomes null. For user fields, a UserBean is replaced by its
	 * name and any other value passes through unchanged. For is_active, matched ignoring case, the
	 * string "true" gives the active label and any other non-null value gives the deleted label.
	 */
	private Object transformValue(JSONObject field, String key, JSONObject curDiff) {
		Object value = curDiff.has(key) ? "-".equals(curDiff.get(key)) ? null : curDiff.get(key) : null;
		if (phUtil.isUserField(field.getString("name"))) {
			if (value instanceof UserBean) {
				value = ((UserBean) value).getName();
			}
		} else if (field.getString("name").equalsIgnoreCase("is_active") && value != null) {
			value = SDPAPIUtil.getI18NString(value.equals("true") ? "sdp.contract.listViewI.active" : "sdp.project.projectstatusattribute.isdeleted");
		}
		return value;
	}

	/**
	 * previous_value and current_value must be JSON object strings that map setting keys to
	 * booleans. Only keys in the previous object are visited, and a key missing from the current
	 * object makes getBoolean throw. Labels of settings that turned on are joined with ", " into
	 * enabled, and labels of settings that turned off into disabled. For example, previous
	 * {k:false} and current {k:true} give enabled = label(k).
	 */
	private void settingsHistorytransform(int index, JSONObject curDiff, JSONArray diff) {
		JSONObject prevObj = new JSONObject(curDiff.getString("previous_value")), currObj = new JSONObject(curDiff.getString("current_value"));
		Iterator<String> keys = prevObj.keys();
		String enabled = "", disabled = "";

		while (keys.hasNext()) {
			String key = keys.next();
			boolean prevVal, currVal;
			// For this one setting the two values are read crossed, so its change is reported in
			// the opposite list. A move from false to true lands in disabled.
			if (key.equals(ProjectSettingOptions.ALLOW_CLOSING_PARENT_IF_CHILDREN_OPEN.getShortKey())) {
				prevVal = currObj.getBoolean(key);
				currVal = prevObj.getBoolean(key);
			} else {
				prevVal = prevObj.getBoolean(key);
				currVal = currObj.getBoolean(key);
			}
			if (prevVal != currVal) {
				if (currVal) {
					enabled += enabled.isEmpty() ? SDPAPIUtil.getI18NString(FIELD_MAP.get(key)) : ", " + SDPAPIUtil.getI18NString(FIELD_MAP.get(key));
				} else {
					disabled += disabled.isEmpty() ? SDPAPIUtil.getI18NString(FIELD_MAP.get(key)) : ", " + SDPAPIUtil.getI18NString(FIELD_MAP.get(key));
				}
			}

		}

		// The raw settings entry is always removed. Summary entries are added only for non-empty
		// lists, so if no flag changed the entry simply vanishes. Each summary entry has only a
		// field and a current_value.
		diff.remove(index--);
		if (!enabled.isEmpty()) {
			JSONObject enableObject = new JSONObject();
			JSONObject enableField = new JSONObject();
			enableField.put("name", "enabled");
			enableField.put("display_name", SDPAPIUtil.getI18NString("sdp.common.enabled"));
			enableObject.put("field", enableField);
			enableObject.put("current_value", enabled);
			diff.put(enableObject);
			index++;
		}
		if (!disabled.isEmpty()) {
			JSONObject disableObject = new JSONObject();
			JSONObject disableField = new JSONObject();
			disableField.put("name", "disabled");
			disableField.put("display_name", SDPAPIUtil.getI18NString("common.disabled"));
			disableObject.put("field", disableField);
			disableObject.put("current_value", disabled);
			diff.put(disableObject);
			index++;
		}
	}

	/**
	 * Comment, association, worklog and attachment operations occur at every level, so their
	 * module comes from whichever nested object the record carries: task first, then milestone,
	 * else project. For example, "comment_add" with a "task" key gives "task". Every other
	 * operation is resolved from its name by phUtil.
	 */
	private String getModule(JSONObject historyJson, String operation) throws Exception {
		String module = operation.contains("comment") || operation.contains("association") || operation.contains("worklog") || operation.contains("attachment") ? historyJson.has("task") ? "task" : historyJson.has("milestone") ? "milestone" : "project" : phUtil.getEntityFromOperation(operation);
		return module;
	}

	/**
	 * Adds an "entity" summary when no entityId is given, or when the record's module differs from
	 * the listed entity and that entity's name does not contain "task". For example, a task record
	 * in a project's history gets a summary, while task history lists with an id get none.
	 */
	private void constructEntityObject(Long entityId, String entityName, JSONObject historyJson, JSONArray diff) throws Exception {

		String operation = historyJson.getString("operation");
		String moduleName = getModule(historyJson, operation);
		// The entity is resolved before moduleName may be overwritten with "association", so the
		// display name still comes from the real module.
		Entity module = Entity.getByName(moduleName);

		if (operation.contains("association")) {
			moduleName = "association";
		}

		String toolTip = "";

		if (entityId == null || ((moduleName.equals(entityName) || entityName.contains("task")) == false)) {
			String displayName = module.getDisplayValue();
			// The project line is added only when listing project history without an id, for
			// records of another module. Titles are HTML-encoded because the tooltip is markup
			// joined with "<br>". Example: "Project : #12 Title<br>".
			if (moduleName.equals("project") == false && entityName.equals("project") && entityId == null) {
				toolTip = SDPAPIUtil.getI18NString("common.project") + " : " + "#" + historyJson.getJSONObject("project").get("id") + " " + IAMEncoder.encodeHTML(historyJson.getJSONObject("project").getString("title")) + "<br>";
			}

			// The milestone line is added when the record carries a milestone and neither the
			// record's module nor the listed entity is a milestone.
			if (historyJson.has("milestone") && ((moduleName.equals("milestone") || entityName.equals("milestone")) == false)) {
				toolTip += SDPAPIUtil.getI18NString("project.milestone") + " : " + "#" + historyJson.getJSONObject("milestone").get("id") + " " + IAMEncoder.encodeHTML(historyJson.getJSONObject("milestone").getString("title"));
			}
			JSONObject entityObj;
			// If the record embeds the module's object, its id and title are used and a link is
			// built. Otherwise constructDiffObject digs them out of the diff, and the raw diff is
			// hidden. Custom actions are the exception: they keep their diff minus the id and
			// title entries.
			if (historyJson.has(moduleName)) {
				Long id = historyJson.getJSONObject(moduleName).getLong("id");
				String title = historyJson.getJSONObject(moduleName).getString("title");
				entityObj = constructDiffObject(displayName, moduleName, toolTip, diff, operation, id, title);
			} else {
				entityObj = constructDiffObject(displayName, moduleName, toolTip, diff, operation, null, null);
				if (!operation.endsWith("customaction"))
					historyJson.remove("diff");
			}
			historyJson.put("entity", entityObj);
		}

		// Dependency records also get an "entitydiff" describing the other side of the link, using
		// the "invert" marker. Their raw diff is always removed.
		if (operation.contains("dependency")) {
			historyJson.put("entitydiff", constructDiffObject("invert", "task", null, diff, operation, null, null));
			historyJson.remove("diff");
		}

		// These operations never show a field diff, even when the record has one.
		List skipDiff = new ArrayList<>(Arrays.asList("task_add", "milestone_add", "milestone_edit-pickup", "task_edit-markown", "task_edit-pickup", "task_markown", "task_pickup"));

		if (skipDiff.contains(operation)) {
			historyJson.remove("diff");
		}

	}

	/**
	 * Builds a summary with display_name, id, title, url and uitip. Putting null with org.json
	 * removes the key, so null members are left out of the result. A url is built only when an id
	 * is passed in, or for association and dependency operations.
	 */
	private JSONObject constructDiffObject(String displayName, String name, String toolTip, JSONArray diff, String operation, Long id, String title) throws Exception {
		String url = null;
		if (id == null) {
			// Used when no id was passed in. A field whose name contains "title" supplies the
			// title. A field whose name contains "id" or "tasks" supplies the id, which getLong
			// requires to be numeric. Later matches overwrite earlier ones, and the title test
			// runs first.
			for (long i = 0, diffLength = diff.length(); i < diffLength; i++) {

				JSONObject curObj = diff.getJSONObject((int) i);
				JSONObject field = curObj.getJSONObject("field");
				if (field.getString("name").toLowerCase().contains("title")) {
					title = curObj.getString("current_value");
					if (operation.endsWith("customaction")) {
						// For custom actions the consumed entry is removed. The index and the
						// cached length are stepped back so the next entry is not skipped.
						diff.remove((int) i--);
						diffLength--;
					}
				} else if (field.getString("name").toLowerCase().contains("id") || field.getString("name").toLowerCase().contains("tasks")) {
					id = curObj.getLong("current_value");
					if (operation.endsWith("customaction")) {
						diff.remove((int) i--);
						diffLength--;
					}
				}
			}
		} else {
			url = phUtil.getLinkURL(name, id);
		}

		if (operation.contains("association")) {
			// Picks the linked record type from the operation name, testing change or
			// parentproject first, then release, then request. An association matching none of
			// these keeps the name and display name passed in.
			if (operation.contains("change") || operation.contains("parentproject")) {
				displayName = SDPAPIUtil.getI18NString("sdp.common.change");
				name = "projectToChange";
			} else if (operation.contains("release")) {
				displayName = SDPAPIUtil.getI18NString("common.release");
				name = "projectToRelease";
			} else if (operation.contains("request")) {
				displayName = SDPAPIUtil.getI18NString("common.request");
				name = "request";
			}
			url = phUtil.getLinkURL(name, id);
		} else if (operation.contains("dependency")) {
			// The literal "invert" passed from constructEntityObject flips the label so entitydiff
			// names the opposite side. For an operation containing "child", the normal summary
			// says child and the inverted one says parent.
			displayName = displayName == "invert" ? (operation.contains("child") == false ? SDPAPIUtil.getI18NString("sdp.task.child") : SDPAPIUtil.getI18NString("sdp.task.parent")) : operation.contains("child") ? SDPAPIUtil.getI18NString("sdp.task.child") : SDPAPIUtil.getI18NString("sdp.task.parent");
			url = phUtil.getLinkURL(name, id);
		}

		JSONObject Obj = new JSONObject();
		Obj.put("display_name", displayName);
		Obj.put("id", id);
		Obj.put("title", title);
		Obj.put("url", url);
		Obj.put("uitip", toolTip);

		return Obj;
	}

	/**
	 * Edits the input's search_criteria array in place, and only when a search rule exists. The
	 * "operation" and "showonly" entries are removed. Values of a "field" entry are extended with
	 * column aliases. One "in" criterion on operation, joined with "and", is appended only if the
	 * expansion is non-empty. With neither filter present nothing is appended.
	 */
	public void modifyHistoryFilterCriteria(Entity entity, ListInfo input) {

		JSONArray showOnlyData = new JSONArray();
		JSONArray operationsData = new JSONArray();
		JSONObject criteriaObject = new JSONObject();

		if (input.getSearchRule() != null) {
			JSONArray searchCriteria = input.getListInfo().getJSONArray("search_criteria");
			for (int index = 0, criLength = searchCriteria.length(); index < criLength; index++) {
				JSONObject json = searchCriteria.getJSONObject(index);
				String searchField = json.getString("field");
				if ("operation".equals(searchField)) {
					// If the same filter appears more than once, the values of the last one are
					// kept.
					operationsData = json.getJSONArray("values");
					searchCriteria.remove(index--);
					criLength--;
				} else if ("showonly".equals(searchField)) {
					showOnlyData = json.getJSONArray("values");
					searchCriteria.remove(index--);
					criLength--;
				} else if ("field".equals(searchField)) {
					JSONArray searchValues = json.getJSONArray("values");
					modifyFieldNamesForCriteria(searchValues, entity);
				}
			}

			JSONArray newSearchCriteria = getSearchCriteria(operationsData, showOnlyData, entity.getName());

			if (newSearchCriteria.isEmpty() == false) {
				criteriaObject.put("condition", "in");
				criteriaObject.put("field", "operation");
				criteriaObject.put("values", newSearchCriteria);
				criteriaObject.put("logical_operator", "and");
				searchCriteria.put(criteriaObject);
			}
		}
	}

	/**
	 * Appends stored column names next to the API field names, because the history rows store the
	 * former. Only the original entries are visited, since the bound is fixed before appending.
	 * For example, ["owner"] becomes ["owner","ownerid","marked technician"]. Any other name must
	 * exist in the entity's field map.
	 */
	private void modifyFieldNamesForCriteria(JSONArray searchValues, Entity entity) {

		for (int i = 0, valueLength = searchValues.length(); i < valueLength; i++) {

			if (searchValues.get(i).equals("scheduled_start_time")) {
				searchValues.put("schedstarttime");
				searchValues.put("Scheduledstarttime");
			} else if (searchValues.get(i).equals("scheduled_end_time")) {
				searchValues.put("schedendtime");
				searchValues.put("Scheduledendtime");
			} else if (searchValues.get(i).equals("owner")) {
				searchValues.put("ownerid");
				searchValues.put("marked technician");
			} else
				searchValues.put(EntityFields.getFieldMap(entity).get(searchValues.get(i)).getColumnName().toLowerCase());
		}

	}

	/**
	 * Expands filters in two steps. Operations alone: each action ("add", "edit" or "delete") maps
	 * to category keys, and each key then maps to stored names. Show-only alone: each module maps
	 * to its three category keys. Both: the keys are built directly as module + "_" + action. For
	 * example, showonly ["task"] with operations ["add"] gives "task_add", which becomes
	 * "ADD_projecttask" and related names for a project. Every value must be a key in the map it
	 * is looked up in.
	 */
	protected JSONArray getSearchCriteria(JSONArray operationsData, JSONArray showOnlyData, String entityName) {

		Map<String, ArrayList> operationsMap = getOperationsMap(entityName, "operationsandshowonly");
		JSONArray newSearchCriteria = new JSONArray();
		List<String> criteriaList = new ArrayList<>();

		if (operationsData.length() != 0 && showOnlyData.length() == 0) {
			Map<String, ArrayList> operations = getOperationsMap(entityName, "operations");
			for (Object value : operationsData) {
				criteriaList.addAll(operations.get(value));
			}
		} else if (operationsData.length() == 0 && showOnlyData.length() != 0) {
			Map<String, ArrayList> moduleMap = getOperationsMap(entityName, "showonly");
			for (Object value : showOnlyData) {
				criteriaList.addAll(moduleMap.get(value));
			}
		} else {
			for (Object value : operationsData) {
				for (Object module : showOnlyData) {
					newSearchCriteria.putAll(operationsMap.get(module.toString() + "_" + value));
				}
			}
		}

		for (String operationName : criteriaList) {
			newSearchCriteria.putAll(operationsMap.get(operationName));
		}

		return newSearchCriteria;
	}

	/**
	 * Normalises a stored operation name into category, action and modifier form. The category
	 * comes from the first matching substring, so order matters. Custom action and dependency
	 * names are returned lowercased but otherwise unchanged. Example: "UPDATE_assignprojecttask"
	 * gives "task", then "task_edit", then "task_edit-assign".
	 */
	public String transformOperationName(String operationName) {
		String newop;
		operationName = operationName.toLowerCase();
		newop = operationName;

		if (operationName.contains("comment")) {
			newop = "comment";
		} else if (operationName.contains("attachment")) {
			newop = "attachment";
		} else if (operationName.contains("customaction") || operationName.contains("dependency")) {
			newop = operationName;
		} else if (operationName.contains("worklog")) {
			newop = "worklog";
		} else if (operationName.contains("task")) {
			newop = "task";
		} else if (operationName.contains("milestone")) {
			newop = "milestone";
		} else if (operationName.contains("member")) {
			newop = "project_member";
		}

		// When no category matched, for example "delete_project", no suffixes are added. update
		// and edit are tested before add and delete.
		if (newop.equals(operationName) == false) {
			if (operationName.contains("update") || operationName.contains("edit")) {
				newop += "_edit";
			} else if (operationName.contains("add")) {
				newop += "_add";
			} else if (operationName.contains("delete")) {
				newop += "_delete";
			}
		}

		if (newop.equals(operationName) == false) {
			// Longer modifiers are tested before the shorter ones they contain. "unassign" comes
			// before "assign", and "markown" and "unmark" come before "mark". This keeps "markown"
			// from turning into "-mark".
			if (operationName.contains("pickup")) {
				newop += "-pickup";
			} else if (operationName.contains("unassign")) {
				newop += "-unassign";
			} else if (operationName.contains("markown")) {
				newop += "-markown";
			} else if (operationName.contains("unmark")) {
				newop += "-unmark";
			} else if (operationName.contains("close")) {
				newop += "-close";
			} else if (operationName.contains("assign")) {
				newop += "-assign";
			} else if (operationName.contains("mark")) {
				newop += "-mark";
			} else if (operationName.contains("trigger")) {
				newop += "-trigger";
			}
		}

		return newop;
	}

	/**
	 * Builds a fresh map on each call, so callers may change its lists. "operations" maps actions
	 * to category keys, "showonly" maps modules to category keys, and any other value maps
	 * category keys to stored operation names. The first "_task" is removed from entityName and a
	 * bare "task" becomes "general". For example, "cm_task" gives "cm" and "milestone_task" gives
	 * "milestone".
	 */
	public Map<String, ArrayList> getOperationsMap(String entityName, String map) {
		entityName = StringUtils.replace(entityName, "_task", "", 1);
		if ("task".equals(entityName)) {
			entityName = "general";
		}
		Map<String, ArrayList> operations = new HashMap<>();
		if (map.equals("operations")) {
			operations.put("add", new ArrayList<String>(Arrays.asList("project_add", "milestone_add", "task_add", "member_add", "worklog_add", "comment_add")));
			operations.put("edit", new ArrayList<String>(Arrays.asList("project_edit", "milestone_edit", "task_edit", "member_edit", "worklog_edit", "comment_edit")));
			operations.put("delete", new ArrayList<String>(Arrays.asList("project_delete", "milestone_delete", "task_delete", "member_delete", "worklog_delete", "comment_delete")));
		} else if (map.equals("showonly")) {
			operations.put("project", new ArrayList<String>(Arrays.asList("project_add", "project_edit", "project_delete")));
			operations.put("milestone", new ArrayList<String>(Arrays.asList("milestone_add", "milestone_edit", "milestone_delete")));
			operations.put("task", new ArrayList<String>(Arrays.asList("task_add", "task_edit", "task_delete")));
			operations.put("member", new ArrayList<String>(Arrays.asList("member_add", "member_edit", "member_delete")));
			operations.put("worklog", new ArrayList<String>(Arrays.asList("worklog_add", "worklog_edit", "worklog_delete")));
			operations.put("comment", new ArrayList<String>(Arrays.asList("comment_add", "comment_edit", "comment_delete")));
		} else {
			operations.put("project_add", new ArrayList<String>(Arrays.asList("project_request_association_add", "change_project_association_add", "release_project_association_add", "ADD_ProjectAttachment")));
			operations.put("project_edit", new ArrayList<String>(Arrays.asList("UPDATE_project", "RESULT_projectcustomaction", "TRIGGER_projectcustomaction", "project_settings_edit")));
			operations.put("project_delete", new ArrayList<String>(Arrays.asList("DELETE_project", "project_request_association_delete", "change_project_association_delete", "release_project_association_delete", "DELETE_ProjectAttachment")));

			operations.put("milestone_add", new ArrayList<String>(Arrays.asList("ADD_milestone", "ADD_MileStoneAttachment")));
			operations.put("milestone_edit", new ArrayList<String>(Arrays.asList("UPDATE_milestone", "UPDATE_picupmilestone", "UPDATE_assignmilestone", "UPDATE_unassignmilestone")));
			operations.put("milestone_delete", new ArrayList<String>(Arrays.asList("DELETE_milestone", "DELETE_milestoneAttachment")));

			// Task histories of "cm" entities store bare operation names such as "assign" and
			// "attachment_add".
			if (entityName.equals("cm")) {
				operations.put("task_add", new ArrayList<String>(Arrays.asList("add", "task_dependency_parent_add", "task_dependency_child_add", "attachment_add")));
				operations.put("task_edit", new ArrayList<String>(Arrays.asList("edit", "assign", "mark", "close", "unassign", "pickup", "markown", "unmark", "trigger", "RESULT_taskcustomaction", "TRIGGER_taskcustomaction")));
				operations.put("task_delete", new ArrayList<String>(Arrays.asList("delete", "task_dependency_parent_delete", "task_dependency_child_delete", "attachment_delete")));
				operations.put("worklog_add", new ArrayList<String>(Arrays.asList("base_worklog_add")));
				operations.put("worklog_edit", new ArrayList<String>(Arrays.asList("base_worklog_edit")));
				operations.put("worklog_delete", new ArrayList<String>(Arrays.asList("base_worklog_delete")));
			} else {
				// Other entities embed their name in stored operations. For "project" these become
				// "ADD_projecttask", "UPDATE_assignprojecttask" and so on.
				operations.put("task_add", new ArrayList<String>(Arrays.asList("ADD_" + entityName + "task", "ADD_Child_" + entityName + "TaskDependency", "ADD_Parent_" + entityName + "TaskDependency", "ADD_TaskAttachment")));
				operations.put("task_edit", new ArrayList<String>(Arrays.asList("UPDATE_" + entityName + "task", "UPDATE_assign" + entityName + "task", "UPDATE_mark" + entityName + "task", "UPDATE_close" + entityName + "task", "UPDATE_unassign" + entityName + "task", "UPDATE_pickup" + entityName + "task", "UPDATE_markown" + entityName + "task", "UPDATE_unmark" + entityName + "task", "UPDATE_trigger" + entityName + "task", "RESULT_taskcustomaction", "TRIGGER_taskcustomaction")));
				operations.put("task_delete", new ArrayList<String>(Arrays.asList("DELETE_" + entityName + "task", "DELETE_Child_" + entityName + "TaskDependency", "DELETE_Parent_" + entityName + "TaskDependency", (entityName.equals("milestone") ? "DELETE_milestoneTaskAttachment" : "DELETE_TaskAttachment"))));
				operations.put("worklog_add", new ArrayList<String>(Arrays.asList("ADD_" + entityName + "taskworklog")));
				operations.put("worklog_edit", new ArrayList<String>(Arrays.asList("UPDATE_" + entityName + "taskworklog")));
				operations.put("worklog_delete", new ArrayList<String>(Arrays.asList("DELETE_" + entityName + "taskworklog")));
			}
			operations.put("member_add", new ArrayList<String>(Arrays.asList("ADD_projectMember")));
			operations.put("member_edit", new ArrayList<String>(Arrays.asList("UPDATE_projectMember")));
			operations.put("member_delete", new ArrayList<String>(Arrays.asList("DELETE_projectMember")));

			operations.put("comment_add", new ArrayList<String>(Arrays.asList("ADD_" + entityName + "taskComment")));
			operations.put("comment_edit", new ArrayList<String>(Arrays.asList("UPDATE_" + entityName + "taskComment")));
			operations.put("comment_delete", new ArrayList<String>(Arrays.asList("DELETE_" + entityName + "taskComment")));

			// Project filters also cover operations recorded on tasks under milestones, so those
			// entries appear in project history.
			if (entityName.equals("project")) {
				operations.get("task_add").addAll(Arrays.asList("ADD_milestonetask", "ADD_Child_milestoneTaskDependency", "ADD_Parent_milestoneTaskDependency", "ADD_milestoneTaskAttachment"));
				operations.get("task_edit").addAll(Arrays.asList("UPDATE_milestonetask", "UPDATE_assignmilestonetask", "UPDATE_pickupmilestonetask", "UPDATE_markmilestonetask", "UPDATE_markownmilestonetask", "UPDATE_closemilestonetask", "UPDATE_unmarkmilestonetask", "UPDATE_unassignmilestonetask", "UPDATE_triggermilestonetask"));
				operations.get("task_delete").addAll(Arrays.asList("DELETE_milestonetask", "DELETE_Child_milestoneTaskDependency", "DELETE_Parent_milestoneTaskDependency", "DELETE_milestoneTaskAttachment"));
				operations.get("worklog_add").add("ADD_milestonetaskworklog");
				operations.get("worklog_edit").add("UPDATE_milestonetaskworklog");
				operations.get("worklog_delete").add("DELETE_milestonetaskworklog");
				operations.get("comment_add").add("ADD_milestonetaskComment");
				operations.get("comment_edit").add("UPDATE_milestonetaskComment");
				operations.get("comment_delete").add("DELETE_milestonetaskComment");
			}
		}
		return operations;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void collectPartialData(DataObject dob, String entity, String columnName, String columnValue, String tableName) throws Exception {
		HashSet ids = new HashSet();
		APIRequest apiRequest = APIContext.getAPIRequest();
		String entityName = apiRequest.entity.getName();
		Criteria idCriteria = new Criteria(Column.getColumn("ProjectHistory", columnName), null, 1);
		ids.addAll(dob.getRowsAsStream("ProjectHistory", idCriteria).mapToLong(row1 -> row1.getLong(columnName)).boxed().distinct().collect(Collectors.toList()));
		Criteria columnCriteria = new Criteria(Column.getColumn("ProjectHistoryDiff", "COLUMNNAME"), columnValue, 0);
		// CURRENT_VALUE goes through String.valueOf and parseLong, so a non-numeric or null value
		// throws NumberFormatException.
		ids.addAll(dob.getRowsAsStream("ProjectHistoryDiff", columnCriteria).mapToLong(row1 -> Long.parseLong(String.valueOf(row1.get("CURRENT_VALUE")))).boxed().distinct().collect(Collectors.toList()));
		if (!ids.isEmpty()) {
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			query.addSelectColumn(Column.getColumn(tableName, columnName));
			query.addSelectColumn(Column.getColumn(tableName, "TITLE"));
			query.setCriteria(new Criteria(Column.getColumn(tableName, columnName), ids.toArray(), 8));
			DataObject dataObject = DataAccessUtil.getInstance().get(query);
			Iterator rows = dataObject.getRows(tableName);
			Map<String, JSONObject> dataMap = new HashMap<>();
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				JSONObject partialData = new JSONObject();
				Long id = row.getLong(columnName);
				partialData.put("id", id);
				partialData.put("title", row.getString("TITLE"));
				// Keys combine the entity argument and the id. For example, entity "task" with id
				// 42 gives "task_42".
				dataMap.put(entity + "_" + id, partialData);
			}
			// The holder is named after the requested entity. The first call stores this map, and
			// later calls in the same request merge into it; a repeated key takes the newer value.
			if (apiRequest.getTransientValue(entityName + "PartialDataHolder") == null)
				apiRequest.setTransientValue(entityName + "PartialDataHolder", dataMap);
			else {
				Map<String, JSONObject> partialDataMap = (Map<String, JSONObject>) apiRequest.getTransientValue(entityName + "PartialDataHolder");
				partialDataMap.putAll(dataMap);
			}
		}
	}

}
