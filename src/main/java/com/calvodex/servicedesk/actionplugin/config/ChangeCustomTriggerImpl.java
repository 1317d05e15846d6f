/*
 * Gives the change module's answers to CustomTriggerConfig from one static table. The table maps
 * each criteria code to its ChangeDetails column and label key and, for id fields, to the lookup
 * table and columns that turn ids into names. Labels and trigger texts are resolved on every call
 * through a resource bundle for the current user's locale. The table's insertion order fixes the
 * order in which getSelectValue searches columns.
 */
package com.calvodex.servicedesk.actionplugin.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.CustomTriggerConfig;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Custom trigger configuration of changes. Criteria are stored as a select query on ChangeDetails;
 * each criteria field has a code ("selcrit"). Fields that changes share with requests keep the
 * request's code (priority 9, category 10...), change-only fields take codes from 101 on.
 * Triggers: 1 created, 2 edited, 3 created or edited, 4 approved or rejected, 5 approved,
 * 6 rejected.
 */
public class ChangeCustomTriggerImpl implements CustomTriggerConfig {

	private static Logger logger = Logger.getLogger(ChangeCustomTriggerImpl.class.getName());
	/**
	 * getInstance creates the instance lazily; it holds no state of its own, so all behaviour
	 * comes from the static table.
	 */
	private static ChangeCustomTriggerImpl instance = null;

	/** Code to {ChangeDetails column, label key, name table, id column, name column}; no name table for text fields. */
	private static final Map<String, String[]> FIELDS = new LinkedHashMap<String, String[]>();

	static {
		// Example: code 4 maps to TITLE with no lookup, so its values are plain text; code 9 maps
		// PRIORITYID to PriorityDefinition, whose PRIORITYNAME gives the shown name.
		FIELDS.put("4", new String[]{"TITLE", "sdp.common.title", null, null, null});
		FIELDS.put("5", new String[]{"DESCRIPTION", "sdp.common.description", null, null, null});
		// AaaUser serves codes 6, 15 and 106, but each reads a different ChangeDetails column, so
		// a column still maps back to a single code.
		FIELDS.put("6", new String[]{"INITIATORID", "sdp.change.initiator", "AaaUser", "USER_ID", "FIRST_NAME"});
		FIELDS.put("9", new String[]{"PRIORITYID", "sdp.itil.common.priority", "PriorityDefinition", "PRIORITYID", "PRIORITYNAME"});
		FIELDS.put("10", new String[]{"CATEGORYID", "sdp.common.category", "CategoryDefinition", "CATEGORYID", "CATEGORYNAME"});
		FIELDS.put("49", new String[]{"SUBCATEGORYID", "sdp.common.subcategory", "SubCategoryDefinition", "SUBCATEGORYID", "NAME"});
		FIELDS.put("50", new String[]{"ITEMID", "sdp.common.item", "ItemDefinition", "ITEMID", "NAME"});
		FIELDS.put("51", new String[]{"URGENCYID", "sdp.itil.common.urgency", "UrgencyDefinition", "URGENCYID", "NAME"});
		FIELDS.put("52", new String[]{"IMPACTID", "sdp.change.impact", "ImpactDefinition", "IMPACTID", "NAME"});
		// Code 14 reads the change's GROUPID column but looks names up in QueueDefinition by
		// QUEUEID.
		FIELDS.put("14", new String[]{"GROUPID", "sdp.requests.common.queue", "QueueDefinition", "QUEUEID", "QUEUENAME"});
		FIELDS.put("15", new String[]{"TECHNICIANID", "sdp.requests.common.technician", "AaaUser", "USER_ID", "FIRST_NAME"});
		FIELDS.put("54", new String[]{"SITEID", "sdp.requests.common.site", "SDOrganization", "ORG_ID", "NAME"});
		FIELDS.put("101", new String[]{"CHANGETYPEID", "sdp.itil.common.changetype", "ChangeTypeDefinition", "CHANGETYPEID", "NAME"});
		FIELDS.put("102", new String[]{"RISKID", "sdp.change.risk", "RiskDefinition", "RISKID", "NAME"});
		FIELDS.put("103", new String[]{"REASONFORCHANGEID", "sdp.change.changedetails.reasonforchange", "ReasonForChangeDetails", "ID", "NAME"});
		FIELDS.put("104", new String[]{"WFSTAGEID", "sdp.change.stage", "Change_StageDefinition", "WFSTAGEID", "DISPLAYNAME"});
		FIELDS.put("105", new String[]{"WFSTATUSID", "sdp.change.status", "Change_StatusDefinition", "WFSTATUSID", "STATUSDISPLAYNAME"});
		FIELDS.put("106", new String[]{"CHANGEMANAGERID", "sdp.change.changemanager", "AaaUser", "USER_ID", "FIRST_NAME"});
		FIELDS.put("110", new String[]{"TEMPLATEID", "sdp.change.template", "ChangeTemplate", "TEMPLATEID", "NAME"});
	}

	private ChangeCustomTriggerImpl() {
	}

	public static ChangeCustomTriggerImpl getInstance() {
		if (instance == null) {
			instance = new ChangeCustomTriggerImpl();
		}
		return instance;
	}

	/** The criteria fields, code to label; the site only where sites are used (not SCP). */
	public JSONObject getAutoActionChangeCritValues(String isEdit) throws Exception {
		// isEdit is not used, so the same fields come back for new and edited rules.
		SDResourceBundle bnd = getBundle();
		JSONObject critObj = new JSONObject();
		for (Map.Entry<String, String[]> field : FIELDS.entrySet()) {
			if ("54".equals(field.getKey()) && ServiceDeskUtil.isSCPLicense()) {
				continue;
			}
			// Keys are the codes as strings and values are the labels in the user's language.
			critObj.put(field.getKey(), bnd.getString(field.getValue()[1]));
		}
		return critObj;
	}

	/** The query whose criteria hold a change rule's conditions. */
	public SelectQueryImpl createSelectQuery() throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ChangeDetails"));
		// Every column of ChangeDetails is selected; criteria stored on this query are what
		// getSelectValue later reads back.
		query.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
		return query;
	}

	/** The code of the field a stored criterion is on; null for a column with no code. */
	public String getSelectValue(Criteria criteria) throws Exception {
		// Only the column name is compared, not its table. Example: a criterion on RISKID returns
		// "102".
		String name = criteria.getColumn().getColumnName();
		for (Map.Entry<String, String[]> field : FIELDS.entrySet()) {
			if (field.getValue()[0].equals(name)) {
				return field.getKey();
			}
		}
		return null;
	}

	/** The names of the given ids of a field; text fields show their values as they are. */
	public Vector getCriteriaDisplayValues(int criteria, Vector values) throws Exception {
		// The int code is looked up as its string key, so 101 finds "101"; an unknown code gives
		// an empty vector.
		String[] field = FIELDS.get(String.valueOf(criteria));
		if (field == null) {
			return new Vector();
		}
		if (field[2] == null) {
			// Text fields return a copy of the given values unchanged.
			return new Vector(values);
		}
		// Example: code 102 with ids [3, 7] looks in RiskDefinition, matching RISKID and returning
		// NAME values.
		return DBUtilities.getInstance().getResultVector(field[2], null, field[3], field[4], values);
	}

	public JSONArray getOperationsInfo() throws Exception {
		SDResourceBundle bnd = getBundle();
		// Six triggers, in the order of the class comment; each entry holds its sname code and
		// three label texts (tooltip, lvname, selectname).
		JSONArray triggerInfo = new JSONArray();
		triggerInfo.put(trigger(bnd, "CHANGE_CREATE", "sdp.request.externalaction.autoaction.create.tooltip", "sdp.admin.brule.whentoexec.created", "sdp.request.externalaction.autoaction.executeaction.created"));
		triggerInfo.put(trigger(bnd, "CHANGE_EDIT", "sdp.request.externalaction.autoaction.edit.tooltip", "sdp.admin.brule.whentoexec.edited", "sdp.request.externalaction.autoaction.executeaction.edited"));
		triggerInfo.put(trigger(bnd, "CHANGE_BOTH", "sdp.request.externalaction.autoaction.both.tooltip", "sdp.admin.brule.whentoexec.createdandedited", "sdp.request.externalaction.autoaction.executeaction.both"));
		triggerInfo.put(trigger(bnd, "CHANGE_APPROVED_REJECTED", "common.autoaction.approved.or.rejected.tooltip", "common.autoaction.whentoexec.approved.or.rejected", "common.autoaction.executeaction.approved.or.rejected"));
		triggerInfo.put(trigger(bnd, "CHANGE_APPROVED", "common.autoaction.approved.tooltip", "sdp.purchase.status.approved", "common.autoaction.executeaction.approved"));
		triggerInfo.put(trigger(bnd, "CHANGE_REJECTED", "common.autoaction.rejected.tooltip", "sdp.purchase.status.rejected", "common.autoaction.executeaction.rejected"));
		return triggerInfo;
	}

	/** Only "any time": the execution time is checked for requests alone. */
	public JSONObject getOperationHoursDetails() throws Exception {
		return anyTime(getBundle());
	}

	/**
	 * Each condition must name a known field and give values; the values of a field kept by id
	 * must be ids (or notAssignedVAL).
	 */
	public void validateCriteria(JSONArray criteria) throws Exception {
		// Stops at the first bad condition; an empty array passes.
		for (int i = 0; i < criteria.length(); i++) {
			JSONObject condition = criteria.getJSONObject(i);
			// A missing selcrit becomes an empty string, which is no key of the table, so the
			// field check fails.
			String selcrit = condition.optString("selcrit");
			String[] field = FIELDS.get(selcrit);
			if (field == null) {
				throw new Exception("Invalid criteria field: " + selcrit);
			}
			// Values come as one comma-separated string; a missing or empty one fails.
			String values = condition.optString("values");
			if (values.isEmpty()) {
				throw new Exception("No values for criteria field: " + selcrit);
			}
			// Text fields accept any non-empty value; only fields with a lookup table check each
			// part.
			if (field[2] != null) {
				for (String value : values.split(",")) {
					value = value.trim();
					// Example: "3, 12,notAssignedVAL" passes, "3,high" fails on high, and "3,,4"
					// passes because the empty part is skipped; negative ids also match.
					if (!value.isEmpty() && !"notAssignedVAL".equals(value) && !value.matches("-?\\d+")) {
						logger.log(Level.INFO, "Invalid value {0} for criteria field {1}", new Object[]{value, selcrit});
						throw new Exception("Invalid value for criteria field: " + selcrit);
					}
				}
			}
		}
	}

	/**
	 * Built fresh on each call from the locale of the current user; package-visible.
	 */
	static SDResourceBundle getBundle() throws Exception {
		Long userID = HdServiceDeskUtil.getInstance().getUserId();
		return new SDResourceBundle(ResourcesUtil.getInstance().getLocale(userID));
	}

	/**
	 * sname is stored as given, while the other three are label keys resolved through bnd.
	 */
	static JSONObject trigger(SDResourceBundle bnd, String sname, String tooltip, String lvname, String selectname) throws Exception {
		JSONObject info = new JSONObject();
		info.put("sname", sname);
		info.put("tooltip", bnd.getString(tooltip));
		info.put("lvname", bnd.getString(lvname));
		info.put("selectname", bnd.getString(selectname));
		return info;
	}

	static JSONObject anyTime(SDResourceBundle bnd) throws Exception {
		JSONObject anyTime = new JSONObject();
		anyTime.put("selectvalue", bnd.getString("sdp.admin.brule.timetoexecute.anytime"));
		anyTime.put("tooltip", bnd.getString("sdp.request.externalaction.autoaction.timetoexecute.anytime.tooltip"));
		JSONObject operValues = new JSONObject();
		// The result holds a single option under key 1, the any-time choice.
		operValues.put("1", anyTime);
		return operValues;
	}
}
