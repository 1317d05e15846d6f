/*
 * Supplies the custom-trigger settings shared by modules whose rule criteria name the entity's own
 * API fields. It is built from an entity name, which is looked up as a v3 Entity for its Field
 * list, and a table name, which createSelectQuery reads. The criteria list, the column-to-field
 * lookup and criteria validation all work from that entity. Operation hours and display values are
 * fixed here, so a subclass supplies only its trigger list.
 */
package com.calvodex.servicedesk.actionplugin.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.actionplugin.CustomTriggerConfig;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Custom trigger configuration of a module whose rules keep their criteria as v3 rule JSON
 * (RuleDefinition.CRITERIAJSON, checked against the entity's bean): the criteria fields are the
 * entity's own fields, named as in the API.
 */
public abstract class EntityCustomTriggerConfig implements CustomTriggerConfig {

	/**
	 * Passed to Entity.getByName on every call; the entity itself is never kept in a field.
	 */
	private final String entityName;
	/**
	 * Table read by createSelectQuery, with all of its columns selected.
	 */
	private final String tableName;

	protected EntityCustomTriggerConfig(String entityName, String tableName) {
		this.entityName = entityName;
		this.tableName = tableName;
	}

	/** The entity's searchable, non-internal fields: API field name to display name. */
	public JSONObject getAutoActionChangeCritValues(String isEdit) throws Exception {
		JSONObject critObj = new JSONObject();
		for (Field field : Entity.getByName(entityName).getFields()) {
			// Internal or unsearchable fields are left out here, although getSelectValue still
			// maps their columns back to a name.
			if (!field.isInternal() && field.isSearchable()) {
				critObj.put(field.getName(), SDPAPIUtil.getI18NString(field.getDisplayValue()));
			}
		}
		return critObj;
	}

	public SelectQueryImpl createSelectQuery() throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable(tableName));
		// The "*" column selects every column of the table.
		query.addSelectColumn(Column.getColumn(tableName, "*"));
		return query;
	}

	/** The API field on the criterion's column; null when no field of the entity has it. */
	public String getSelectValue(Criteria criteria) throws Exception {
		String column = criteria.getColumn().getColumnName();
		for (Field field : Entity.getByName(entityName).getFields()) {
			// Compared without regard to case, and the first match in getFields order is returned,
			// so if two fields share a column only the earlier one is ever named.
			if (column.equalsIgnoreCase(field.getColumnName())) {
				return field.getName();
			}
		}
		return null;
	}

	/** The rule JSON carries its own display values, so the values are shown as they are. */
	public Vector getCriteriaDisplayValues(int criteria, Vector values) throws Exception {
		// A new Vector holding the same elements, so a caller can change the result without
		// touching the values passed in.
		return new Vector(values);
	}

	/** Only "any time": the execution time is checked for requests alone. */
	public JSONObject getOperationHoursDetails() throws Exception {
		return ChangeCustomTriggerImpl.anyTime(ChangeCustomTriggerImpl.getBundle());
	}

	/** Each condition, and each of its children, must name a field of the entity. */
	public void validateCriteria(JSONArray criteria) throws Exception {
		Entity entity = Entity.getByName(entityName);
		for (int i = 0; i < criteria.length(); i++) {
			JSONObject condition = criteria.getJSONObject(i);
			// The first condition whose field the entity cannot resolve stops validation with an
			// exception that carries the raw "field" value, so conditions after it are not
			// checked.
			if (APIFrameworkUtil.getFieldForXPath(entity, condition.optString("field", null)) == null) {
				throw new Exception("Invalid criteria field: " + condition.opt("field"));
			}
			JSONArray children = condition.optJSONArray("children");
			if (children != null) {
				// Recurses depth-first, so a bad field inside a nested group is reported before
				// that group's later siblings are checked.
				validateCriteria(children);
			}
		}
	}
}
