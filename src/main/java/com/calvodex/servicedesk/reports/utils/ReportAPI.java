/*
 * Reads and extends the report metadata of a module named by its MODULE_NAME. Every write first
 * resolves the name to a MODULE_ID through getModuleId, which throws IllegalArgumentException for
 * an unknown name before any row is added. addSubModule returns the id that addReportColumnDetails
 * takes as subModuleId, and getMaximumOrderIdForModule gives the highest order id in use. The one
 * shared instance comes from the synchronized getInstance.
 */
package com.calvodex.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Iterator;

/**
 * The report modules (Report_Modules, by MODULE_NAME, an i18n key), their sub-modules (tables
 * joined into a module's reports, ReportSubModules) and report columns (ReportColumnDetails).
 */
public class ReportAPI {

	private static ReportAPI instance = null;

	public static synchronized ReportAPI getInstance() {
		if (instance == null) {
			instance = new ReportAPI();
		}
		return instance;
	}

	/**
	 * The module's row (table Report_Modules) and its sub-modules; empty when it does not exist.
	 */
	public DataObject readModule(String moduleName) throws Exception {
		DataObject module = DataAccessUtil.getInstance().get("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), moduleName, QueryConstants.EQUAL));
		// An unknown name leaves the table out of the result, so the sub-module query is skipped
		// and the caller gets a DataObject without rows.
		if (module.containsTable("Report_Modules")) {
			Object moduleId = module.getFirstValue("Report_Modules", "MODULE_ID");
			DataObject subModules = DataAccessUtil.getInstance().get("ReportSubModules", new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), moduleId, QueryConstants.EQUAL));
			Iterator it = subModules.getRows("ReportSubModules");
			// Sub-module rows are merged into the module's own DataObject, so one object carries
			// the module row and all of its ReportSubModules rows.
			while (it.hasNext()) {
				module.addRow((Row) it.next());
			}
		}
		return module;
	}

	/**
	 * Adds a table to a module's reports, joined by the given criteria text and join type;
	 * returns the new sub-module's id.
	 */
	public Long addSubModule(String moduleName, String subModuleName, String tableName, String tableAlias, String joinCriteria, String joinType) throws Exception {
		Long moduleId = getModuleId(moduleName);
		Row row = new Row("ReportSubModules");
		row.set("MODULE_ID", moduleId);
		row.set("SUBMODULE_NAME", subModuleName);
		row.set("TABLE_NAME", tableName);
		row.set("TABLE_ALIAS", tableAlias);
		row.set("JOIN_CRITERIA", joinCriteria);
		row.set("JOIN_TYPE", joinType);
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		dobj.addRow(row);
		// The id is read from the DataObject that add returns, not from the one built above.
		dobj = DataAccessUtil.getInstance().add(dobj);
		return (Long) dobj.getFirstValue("ReportSubModules", "SUBMODULE_ID");
	}

	/** The highest ORDER_ID of the module's report columns (0 when none). */
	public Long getMaximumOrderIdForModule(String moduleName) throws Exception {
		Long moduleId = getModuleId(moduleName);
		DataObject columns = DataAccessUtil.getInstance().get("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "MODULE_ID"), moduleId, QueryConstants.EQUAL));
		// The maximum starts at 0, and rows with a null ORDER_ID are ignored: order ids 3, null
		// and 7 give 7.
		long max = 0L;
		Iterator it = columns.getRows("ReportColumnDetails");
		while (it.hasNext()) {
			Object order = ((Row) it.next()).get("ORDER_ID");
			if (order != null) {
				max = Math.max(max, ((Number) order).longValue());
			}
		}
		return max;
	}

	/**
	 * Adds a report column of the module, from the given sub-module's table.
	 */
	public void addReportColumnDetails(String moduleName, String tableAlias, String columnName, String columnAlias, String displayName, String pickStatus, String formatter,
			Boolean isVisible, Long subModuleId, String dataType, Long orderId, Boolean isDefault, String description) throws Exception {
		Row row = new Row("ReportColumnDetails");
		// The module id is resolved first, so an unknown module throws before the row is added;
		// subModuleId is stored as given, with no check that it belongs to this module.
		row.set("MODULE_ID", getModuleId(moduleName));
		row.set("SUBMODULE_ID", subModuleId);
		row.set("TABLE_ALIAS", tableAlias);
		row.set("COLUMN_NAME", columnName);
		row.set("COLUMN_ALIAS", columnAlias);
		row.set("DISPLAY_NAME", displayName);
		row.set("PICKSTATUS", pickStatus);
		row.set("FORMATTER", formatter);
		row.set("ISVISIBLE", isVisible);
		row.set("DATA_TYPE", dataType);
		row.set("ORDER_ID", orderId);
		row.set("ISDEFAULT", isDefault);
		row.set("DESCRIPTION", description);
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		dobj.addRow(row);
		DataAccessUtil.getInstance().add(dobj);
	}

	/**
	 * Looks the name up by equality; if several rows match, the first one's id is returned.
	 */
	private Long getModuleId(String moduleName) throws Exception {
		DataObject module = DataAccessUtil.getInstance().get("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), moduleName, QueryConstants.EQUAL));
		if (!module.containsTable("Report_Modules")) {
			throw new IllegalArgumentException("No report module " + moduleName);
		}
		return (Long) module.getFirstValue("Report_Modules", "MODULE_ID");
	}
}
