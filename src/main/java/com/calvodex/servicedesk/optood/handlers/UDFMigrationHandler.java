/*
 * Exports one user-defined field from ColumnAliases as JSON and reshapes it into the target
 * format. getData reads the row for the inherited primary key and gathers its option values
 * through getPickListValues. It then passes the result to getTransformedEntityData, which renames
 * keys using getOPtoODAtrributeMap, builds constraint objects and maps field types per module. The
 * configJson field carries CONFIG_JSON from getData into the transformation, so getData must run
 * first for the same row. Subclasses choose the module through getUdfModuleList; both
 * getEntitySelectQuery and the udf_module output read its first entry.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UDFMigrationHandler extends DefaultEntityMigrationHandler {

	/**
	 * Instance state shared between getData and getTransformedEntityData; only the
	 * purchase_udf_field Decimal branch reads it.
	 */
	private JSONObject configJson = new JSONObject();

	@Override
	public String getPluralName() throws Exception {
		return Entity.getByName("udf_field").getPluralName();
	}

	@Override
	public String getEntityJsonName() throws Exception {
		return "udf_field";
	}

	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
		JSONObject entityData = new JSONObject();
		// Loads the single ColumnAliases row whose COLUMNALIASESID equals the primary key of the
		// entity being migrated.
		SelectQueryImpl entityQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		entityQuery.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
		Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"),
				entityDetails.getPrimaryKeyValue(), 0);
		entityQuery.setCriteria(criteria);

		DataObject dob = DataAccessUtil.getInstance().get(entityQuery);

		// With no matching row, entityData stays empty and goes to the transformation without a
		// udf_field key.
		if (dob.containsTable("ColumnAliases")) {
			JSONObject udfJson = new JSONObject();
			Row row = dob.getFirstRow("ColumnAliases");
			Long id = (Long) row.get("COLUMNALIASESID");
			udfJson.put("id", id);

			String tableName = (String) row.get("TABLENAME");
			String columnName = (String) row.get("COLUMNNAME");
			// Read with getLong so that a missing category stays null; getPickListValues treats
			// null and 0 alike.
			Long categoryId = row.getLong("CATEGORY_ID");
			udfJson.put("alias_name", (String) row.get("ALIASNAME"));
			udfJson.put("field_type", (String) row.get("FIELD_TYPE"));
			udfJson.put("description", (String) row.get("COLUMNDESC"));
			udfJson.put("default_value", (String) row.get("DEFAULT_VALUE"));
			// Kept as the raw Integer, because the Numeric branch of getTransformedEntityData
			// casts it back to int.
			udfJson.put("fixed_length", (Integer) row.get("FIXED_LENGTH"));
			udfJson.put("only_numeric", (Boolean) row.get("ONLY_NUMERIC"));
			udfJson.put("is_common", (Boolean) row.get("IS_COMMON"));
			udfJson.put("is_pii", (Boolean) row.get("IS_PII"));
			udfJson.put("to_delete", (Boolean) row.get("TO_DELETE"));
			udfJson.put("is_encrypted", (Boolean) row.get("IS_ENCRYPTED"));

			// Must follow the default_value put above, since this call may swap the stored option
			// id for that option's text.
			getPickListValues(udfJson, tableName, columnName, id, categoryId);

			entityData.put("udf_field", udfJson);
			// In org.json, putting null removes the key, so a row without CONFIG_JSON also clears
			// a value left by an earlier call.
			configJson.put("config_json", row.get("CONFIG_JSON") != null ? (String) row.get("CONFIG_JSON") : null);
		}
		return getTransformedEntityData(entityData);
	}

	private void getPickListValues(JSONObject udfJson, String tableName, String columnName, Long columnAliasesID,
			Long categoryId) throws Exception {
		JSONObject categoryObject = new JSONObject();
		categoryObject.put("id", categoryId);
		String refTable = "UDF_PickListValues";
		// Fields without a category (null or 0) read options from UDF_PickListValues; otherwise
		// the table comes from the category's option entity.
		if (categoryId != null && 0 != categoryId) {
			Entity optionEntity = AdditionalFieldUtil.getOptionEntityByCategory(categoryObject);
			refTable = optionEntity.getIdentifierField().getTableName();
		}

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(refTable));
		Criteria criteria = new Criteria(Column.getColumn(refTable, "TABLENAME"), tableName, 0);
		criteria = criteria.and(new Criteria(Column.getColumn(refTable, "COLUMNNAME"), columnName, 0));
		criteria = criteria.and(new Criteria(new Column(refTable, "IS_DELETED"), false, 0));
		// Only these two entity names also filter by FIELD_ID, tying options to this exact field,
		// not just to its table and column.
		if("udf_field".equals(entityName) || "technician_udf_field".equals(entityName)) {
			criteria = criteria.and(new Criteria(new Column(refTable, "FIELD_ID"), columnAliasesID, 0));
		}
		selectQuery.setCriteria(criteria);
		// Sorting by VALUE_INDEX keeps the options in their configured order, and that order
		// becomes the order of allowed_values.
		selectQuery.addSortColumn(new SortColumn(refTable, "VALUE_INDEX",true));
		selectQuery.addSelectColumn(Column.getColumn(refTable, "PickListID"));
		selectQuery.addSelectColumn(Column.getColumn(refTable, "VALUE"));

		DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
		Iterator iterator = dataObject.getRows(refTable);
		JSONArray jsonArray = new JSONArray();
		if (iterator.hasNext()) {
			// optLong parses the stored default as a number and yields 0 when it cannot. For
			// example, default "42" matches the row whose PickListID is 42, and default_value
			// becomes that row's VALUE text.
			Long defaultPickListId = udfJson.optLong("default_value");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				Object pickListValue = row.get("VALUE");
				if (defaultPickListId != 0L && defaultPickListId.equals(row.getLong("PickListID"))) {
					udfJson.put("default_value", pickListValue);
				}
				jsonArray.put(pickListValue);
			}
		}
		// Always written, as an empty array when no options match, so the transformation always
		// sees a values key.
		udfJson.put("values", jsonArray);
	}

	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		Map<String, String> optoodAttributeMap = getOPtoODAtrributeMap();
		// One constraints array and two constraint objects serve the whole method; the Date/Time
		// step after the loop adds to the same array and reuses maxConstraintJSON.
		JSONArray constraints = new JSONArray();
		JSONObject maxConstraintJSON = new JSONObject();
		JSONObject minConstraintJSON = new JSONObject();
		if (optoodAttributeMap != null) {
			JSONObject entityJSON = (JSONObject) entityData.get("udf_field");
			String field_type = entityJSON.getString("field_type");
			// Every handled source key is removed after its value is written under the mapped name
			// from getOPtoODAtrributeMap.
			for (Map.Entry<String, String> entry : optoodAttributeMap.entrySet()) {
				String attributeName = entry.getKey();
				if (entityJSON.has(attributeName)) {

					if ("values".equals(attributeName)) {
						JSONArray allowedValues = entityJSON.getJSONArray(attributeName);
						// Choice-type fields keep allowed_values even with no options; other types
						// keep it only when options exist, and otherwise the key is simply
						// dropped.
						if ((allowedValues).length() > 0 || "Pick List".equals(field_type) || "Radio".equals(field_type)
								|| "CheckBox".equals(field_type) || "MultiSelect".equals(field_type)) {
							JSONArray valuesJsonArray = new JSONArray();
							for (int i = 0; i < allowedValues.length(); i++) {
								JSONObject valueObj = new JSONObject();
								String value = removeInvalidCharsInUDFOptions(allowedValues.get(i).toString());
								valueObj.put("display_value", value);
								valueObj.put("value", value);
								valuesJsonArray.put(valueObj);
							}
							// A choice field with no options gets one dummy_entry option, so
							// allowed_values is never written empty.
							if (valuesJsonArray.length() == 0) {
								JSONObject valueObj = new JSONObject();
								valueObj.put("display_value", "dummy_entry");
								valueObj.put("value", "dummy_entry");
								valuesJsonArray.put(valueObj);
							}
							entityJSON.put(entry.getValue(), valuesJsonArray);
						}
						entityJSON.remove(attributeName);
					} else if ("fixed_length".equals(attributeName)) {
					    // A fixed_length of -1 adds no constraints and writes no constraints key;
					    // the source key is still removed below.
					    if(!entityJSON.get(attributeName).equals(-1)) {
			                JSONObject udfIdJsnObj = new JSONObject().put("id", entityJSON.get("id").toString());
			                if ("Single Line".equals(field_type)) {
			                    maxConstraintJSON.put("constraint_value", entityJSON.get(attributeName).toString());
			                    maxConstraintJSON.put("constraint_name", "max_length");
			                    maxConstraintJSON.put("udf_id", udfIdJsnObj);

			                    minConstraintJSON.put("constraint_value", "0");
			                    minConstraintJSON.put("constraint_name", "min_length");
			                    minConstraintJSON.put("udf_id", udfIdJsnObj);

			                    constraints.put(maxConstraintJSON);
			                    constraints.put(minConstraintJSON);

			                } else if ("Numeric".equals(field_type) || "Numeric Field".equals(field_type)) {
			                    maxConstraintJSON.put("constraint_name", "num_range");
			                    // Length becomes a digit count. For example, fixed_length 3 builds
			                    // "999", giving constraint_value "0:999".
			                    int OPMaxLength = (Integer) entityJSON.get(attributeName);
			                    String ODMaxLength = "";
			                    for (int i = 0; i < OPMaxLength; i++) {
			                        ODMaxLength += "9";
			                    }
			                    maxConstraintJSON.put("constraint_value", "0:" + ODMaxLength);
			                    maxConstraintJSON.put("udf_id", udfIdJsnObj);

			                    constraints.put(maxConstraintJSON);
			                }
			                // Written under the mapped name "constraints". For field types other
			                // than Single Line and Numeric this stores an empty array, which the
			                // Date/Time step may fill later.
			                entityJSON.put(entry.getValue(), constraints);
			            }
	                entityJSON.remove(attributeName);

					} else if ("is_pii".equals(attributeName)) {
						// Choice and date types lose the PII flag entirely; every other type keeps
						// it under the new name.
						if ("Pick List".equals(field_type) || "Radio".equals(field_type)
								|| "Date/Time".equals(field_type)||"Date/Time Field".equals(field_type) || "MultiSelect".equals(field_type) || "CheckBox".equals(field_type)) {
							entityJSON.remove(attributeName);
						} else {
							entityJSON.put(entry.getValue(), entityJSON.get(attributeName));
							entityJSON.remove(attributeName);
						}
					} else {
						entityJSON.put(entry.getValue(), entityJSON.get(attributeName));
						entityJSON.remove(attributeName);
					}
				}
			}
			// Date fields get one allowed_days constraint listing all seven days, and their
			// default value is dropped.
			if ("Date/Time".equals(field_type) || "Date/Time Field".equals(field_type)) {
				entityJSON.put("field_type", "Date/Time Field");
				String[] allowed_days = { "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday" };
				maxConstraintJSON.put("constraint_name", "allowed_days");
				maxConstraintJSON.put("constraint_value", allowed_days);
				constraints.put(maxConstraintJSON);
				entityJSON.put("constraints", constraints);
				entityJSON.remove("default_value");
			} else if ("Numeric".equals(field_type)) {
				entityJSON.put("field_type", "Numeric Field");
			} else if ("Pick List".equals(field_type)) {
				// Here default_value already holds the option text set by getPickListValues; it is
				// cleaned, and removed if that leaves an empty string.
				entityJSON.put("default_value", removeInvalidCharsInUDFOptions(entityJSON.optString("default_value")));
				if("".equals(entityJSON.get("default_value"))) {
					entityJSON.remove("default_value");
				}
			} else if ("Radio".equals(field_type)) {
				// These four module entity names keep a radio button type; any other module turns
				// Radio into Pick List.
				if("incident_udf_field".equals(entityName) || "service_udf_field".equals(entityName) || "asset_udf_field".equals(entityName) || "workstation_udf_field".equals(entityName)) {
					entityJSON.put("field_type", "Radio Button");
					entityJSON.put("encrypted", false);
				} else {
					entityJSON.put("field_type", "Pick List");
				}
				entityJSON.put("default_value", removeInvalidCharsInUDFOptions(entityJSON.optString("default_value")));
				if("".equals(entityJSON.get("default_value"))) {
					entityJSON.remove("default_value");
				}
			} else if ("CheckBox".equals(field_type)) {
				if("incident_udf_field".equals(entityName) || "service_udf_field".equals(entityName) || "asset_udf_field".equals(entityName) || "workstation_udf_field".equals(entityName)) {
					entityJSON.put("field_type", "Check Box");
				} else {
					entityJSON.put("field_type", "Multi Select");
				}
			} else if ("MultiSelect".equals(field_type)) {
				entityJSON.put("field_type", "Multi Select");
			} else if ("Multi Line".equals(field_type) || "Single Line".equals(field_type)) {
				entityJSON.put("default_value", convertToODSDPSafeString(entityJSON.optString("default_value")));
			} else if ("Decimal".equals(field_type) || "Decimal Field".equals(field_type)) {
				if("incident_udf_field".equals(entityName) || "service_udf_field".equals(entityName) || "asset_udf_field".equals(entityName) || "workstation_udf_field".equals(entityName) || "project_udf_fields".equals(entityName)) {
					entityJSON.put("field_type", "Decimal");
				} else {
					entityJSON.put("field_type", "Single Line");
				}
				// For purchase_udf_field, CONFIG_JSON decides the type: any text containing "ADD"
				// gives "ADD", and anything else gives "SUBSTRACT".
				if("purchase_udf_field".equals(entityName) && configJson.opt("config_json") != null) {
					if(configJson.get("config_json").toString().contains("ADD")) {
						entityJSON.put("field_type", "ADD");
					} else {
						entityJSON.put("field_type", "SUBSTRACT");
					}
				}
			}
			// The module comes from the first map of getUdfModuleList, so a subclass must return
			// at least one entry.
			entityJSON.put("udf_module", (String) ((Map) getUdfModuleList().get(0)).get("module"));
			if(("udf_field".equals(entityName) || "technician_udf_field".equals(entityName)) && entityJSON.has("default_value")) {
				String defaultValue = entityJSON.get("default_value") != null ? entityJSON.get("default_value").toString() : null;
				// Blank or literal "null" defaults become JSON null, so the output carries an
				// explicit null, not text.
				if(defaultValue != null && ("".equals(defaultValue.trim()) || "null".equals(defaultValue))) {
					entityJSON.put("default_value", JSONObject.NULL);
				}
			}
		}
		return entityData;
	}

	@Override
	public Map<String, String> getOPtoODAtrributeMap() throws Exception {

		// Keys are the names getData writes; values are the output names. fixed_length maps to
		// "constraints" because it is turned into constraint objects, not copied.
		Map<String, String> renamedAttributes = new HashMap<>();
		renamedAttributes.put("alias_name", "name");
		renamedAttributes.put("is_pii", "pii");
		renamedAttributes.put("is_encrypted", "encrypted");
		renamedAttributes.put("values", "allowed_values");
		renamedAttributes.put("fixed_length", "constraints");
		return renamedAttributes;
	}

	@Override
	public void setUdfFieldsMap() throws Exception {
	}

	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception{
		ArrayList<String> list = new ArrayList<String>();
		list.add("name");
		list.add("description");
		return list;
	}

	@Override
	public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
        String tableName = (String) ((Map) getUdfModuleList().get(0)).get("tablename");
        // Filters ColumnAliases on TABLENAME against the module's tablename from the first
        // getUdfModuleList entry.
        sql.setCriteria(new Criteria(Column.getColumn(entityTableName, "TABLENAME"), tableName, 2));
        return sql;
	}
}
