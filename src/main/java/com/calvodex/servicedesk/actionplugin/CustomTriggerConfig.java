/*
 * Declares the module-specific hooks a custom trigger screen calls for a module;
 * ChangeCustomTriggerImpl answers them for changes.
 */
package com.calvodex.servicedesk.actionplugin;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Module-specific configuration of custom triggers (auto actions) of a module other than
 * request: the criteria fields offered, the query of the module's entities, the code of a stored
 * criteria, the display values of criteria values, the trigger operations and operational hours,
 * and the check of a given criteria.
 */
public interface CustomTriggerConfig {

	/**
	 * isEdit is passed as a string; the change implementation ignores it.
	 */
	public JSONObject getAutoActionChangeCritValues(String isEdit) throws Exception;

	public SelectQueryImpl createSelectQuery() throws Exception;

	public String getSelectValue(Criteria criteria) throws Exception;

	/**
	 * criteria is a field code given as an int and values are the stored values of that field; the
	 * vector returned holds what to show for them.
	 */
	public Vector getCriteriaDisplayValues(int criteria, Vector values) throws Exception;

	public JSONArray getOperationsInfo() throws Exception;

	public JSONObject getOperationHoursDetails() throws Exception;

	/**
	 * Throws when a condition is not acceptable; returning normally means the criteria passed.
	 */
	public void validateCriteria(JSONArray criteria) throws Exception;
}
