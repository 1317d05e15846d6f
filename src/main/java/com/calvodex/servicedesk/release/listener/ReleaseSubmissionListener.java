/*
 * After every database write of a release, a newly added release first has its plan rows stored;
 * then, for the move-to-trash and restore-from-trash operations only, the ids of the users named
 * in the release's roles are collected and passed to ReleaseAuthUtil's cache update. addPlans
 * reads the release row, adds one ReleaseDescriptiveField row for each new plan, points the
 * release's plan column at that row and writes both in a single update. The one listener is built
 * on the first getInstance call.
 */
package com.calvodex.servicedesk.release.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.release.utils.ReleaseConstants;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listener of the release's submission stage. A new release is submitted with the plans of its
 * stages that the common listener gives it from its template. A release moved to trash or
 * restored from it is hidden from or shown again to its role users, so their cached release
 * permissions are refreshed; other events need nothing beyond the common release listener.
 */
public class ReleaseSubmissionListener extends ReleaseBaseListener {

	private static ReleaseSubmissionListener listener = null;

	private ReleaseSubmissionListener() {
	}

	public static ReleaseSubmissionListener getInstance() {
		if (listener == null) {
			listener = new ReleaseSubmissionListener();
		}
		return listener;
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		// Plans are stored before the operation check below, so an add event gets them even when
		// it returns early there.
		if (EventType.ADD.equals(event.getType())) {
			addPlans(event);
		}
		String operation = event.request.convenienceOperationName;
		if (!"move_to_trash".equals(operation) && !"restore_from_trash".equals(operation)) {
			return;
		}
		// The new bean is used only when it carries roles; otherwise the old read-only bean is
		// read, and if that is null as well, no users are collected.
		EntityBeanObject release = event.new_beanobj != null && event.new_beanobj.has("roles") ? event.new_beanobj : event.old_ro_beanobj;
		JSONArray roles = release == null ? null : release.optJSONArray("roles");
		HashSet<Long> users = new HashSet<>();
		// A role without a user object or without a user id is skipped, and the set drops repeated
		// ids: users 5, 5 and 9 give {5, 9}.
		for (int i = 0; roles != null && i < roles.length(); i++) {
			JSONObject user = roles.getJSONObject(i).optJSONObject("user");
			if (user != null && user.has("id")) {
				users.add(user.getLong("id"));
			}
		}
		// The cache is left alone when no role names a user.
		if (!users.isEmpty()) {
			ReleaseAuthUtil.getInstance().updateReleaseRoleModifiedUsersInCache(users);
		}
	}

	/**
	 * Each plan the new release is given (its name, stage and description) becomes a row of the
	 * release's descriptive fields, which the release's field of that plan refers to.
	 */
	private void addPlans(EntityEvent event) throws Exception {
		// The plans come from the request's current bean, while the release id comes from the new
		// bean that was written.
		EntityBeanObject release = event.request.inputData.getCurrentBeanObject();
		Long releaseId = event.new_beanobj.getId();
		DataObject plans = DataAccess.get("ReleaseDetails", new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), releaseId, QueryConstants.EQUAL));
		// This is the release's own row, whose plan columns are set below; the same DataObject
		// also collects the new plan rows.
		Row releaseRow = plans.getFirstRow("ReleaseDetails");
		for (String planName : ReleaseConstants.DESCRIPTIVE_FIELDS_IN_BASE_RELEASE) {
			JSONObject plan = release.optJSONObject(planName);
			// A field the request leaves out is skipped, and so is a plan that already has an id,
			// so only new plans get a row.
			if (plan == null || plan.has("id")) {
				continue;
			}
			Row planRow = new Row("ReleaseDescriptiveField");
			planRow.set("RELEASEID", releaseId);
			// NAME falls back to the field's name when the plan has none, and CONTENT stays null
			// when there is no description.
			planRow.set("NAME", plan.optString("name", planName));
			planRow.set("INTERNAL_NAME", planName);
			// The stage id is parsed from text, so a plan without a stage object or with a
			// non-numeric stage id throws and ends the loop before anything is written.
			planRow.set("STAGEID", Long.valueOf(plan.getJSONObject("stage").get("id").toString()));
			planRow.set("CONTENT", plan.optString("description", null));
			plans.addRow(planRow);
			// The release column for this plan is found through the entity's field definition and
			// takes the ID value the new row holds before it is written.
			releaseRow.set(EntityFields.getFieldByName(event.getEntity(), planName).getColumnName(), planRow.get("ID"));
		}
		// The release row must be marked as updated in the DataObject before the single update
		// below writes it together with the new plan rows.
		plans.updateRow(releaseRow);
		DataAccess.update(plans);
	}
}
