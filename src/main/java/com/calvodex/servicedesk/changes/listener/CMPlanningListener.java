/*
 * Writes a new change's planning texts into its DataObject before the save. Only preConvertToDO
 * acts, and only for ADD. For each of the four plan fields present in the input, it adds a
 * ChangeDescriptiveField row and stores that row's ID in the matching column of the change's
 * ChangeDefaultFields row, creating that row when needed.
 */
package com.calvodex.servicedesk.changes.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

import org.json.JSONObject;

/**
 * Planning stage listener of a change: a new change's plans of the Planning stage (roll-out,
 * back-out, impact details, checklist), which the change listener gives it from its template, are
 * written with the change, each referred to from the change's default fields.
 */
public class CMPlanningListener implements CMBaseListener {

	/**
	 * Each name is both the input key and the entity field whose column in ChangeDefaultFields
	 * holds the plan row's ID.
	 */
	private static final String[] PLANS = {"roll_out_plan", "back_out_plan", "impact_details", "checklist"};

	private static CMPlanningListener listener = null;

	private CMPlanningListener() {
	}

	/**
	 * Creates the single instance on the first call and returns that same instance afterwards.
	 */
	public static CMBaseListener getInstance() {
		if (listener == null) {
			listener = new CMPlanningListener();
		}
		return listener;
	}

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
	}

	/**
	 * On an add, a row of the change's descriptive fields for each plan the change is given (its
	 * name, stage and description), in the change's DataObject.
	 */
	@Override
	public void preConvertToDO(DataObject dobject, APIRequest request) throws Exception {
		if (request.operation != EntityOperation.ADD) {
			return;
		}
		JSONObject change = request.inputData.getCurrentBeanObject();
		// The ChangeDetails row must already be in the DataObject; its CHANGEID is shared by the
		// defaults row and every plan row.
		Object changeId = dobject.getFirstRow("ChangeDetails").get("CHANGEID");
		Row defaults = dobject.getRow("ChangeDefaultFields");
		// The defaults row is created only when absent, so one row per change carries all plan
		// references.
		if (defaults == null) {
			defaults = new Row("ChangeDefaultFields");
			defaults.set("CHANGEID", changeId);
			dobject.addRow(defaults);
		}
		for (String planName : PLANS) {
			JSONObject plan = change.optJSONObject(planName);
			// A plan missing from the input is skipped, and its column stays unset.
			if (plan == null) {
				continue;
			}
			Row planRow = new Row("ChangeDescriptiveField");
			planRow.set("CHANGEID", changeId);
			planRow.set("NAME", planName);
			// Each plan must carry a stage object with an id; getJSONObject throws otherwise, and
			// the add fails.
			planRow.set("STAGEID", plan.getJSONObject("stage").getLong("id"));
			// A null description is stored as null rather than as the text "null".
			planRow.set("CONTENT", plan.isNull("description") ? null : plan.getString("description"));
			dobject.addRow(planRow);
			Field planField = EntityFields.getFieldByName(request.entity, planName);
			// The column is found through the entity's field definition for the plan name, so the
			// reference lands wherever that field maps.
			defaults.set(planField.getColumnName(), planRow.get("ID"));
		}
	}
}
