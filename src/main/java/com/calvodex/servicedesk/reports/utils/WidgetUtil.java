/*
 * Each public method names the modules of one dashboard and passes them to getWidgets. getWidgets
 * finds the matching Report_Modules rows, then the reports of those modules, and turns each report
 * row into a JSON widget. Names that have no Report_Modules row are ignored, and the one shared
 * instance comes from the synchronized getInstance.
 */
package com.calvodex.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * The custom reports offered as widgets on the dashboards of each module: the reports
 * (CustomReport_Details) of the report modules (Report_Modules.MODULE_NAME) that belong to the
 * dashboard, as {"id", "name", "module", "type": "report"}; with onlyWidgets, only those marked
 * as widgets (ISWIDGET).
 */
public class WidgetUtil {

	private static WidgetUtil instance = null;

	public static synchronized WidgetUtil getInstance() {
		if (instance == null) {
			instance = new WidgetUtil();
		}
		return instance;
	}

	/**
	 * The helpdesk dashboard passes Request and two i18n keys as module names; only names stored
	 * as a MODULE_NAME find a module.
	 */
	public ArrayList getWidgetsForHelpdesk(boolean onlyWidgets) throws Exception {
		return getWidgets(onlyWidgets, "Request", "admin.module.requests", "sdp.home.summary.allRequestsTitle");
	}

	public ArrayList getWidgetsForAssets(boolean onlyWidgets) throws Exception {
		return getWidgets(onlyWidgets, "Asset", "admin.module.assets");
	}

	public ArrayList getWidgetsForProjects(boolean onlyWidgets) throws Exception {
		return getWidgets(onlyWidgets, "Project", "admin.module.projects");
	}

	public ArrayList getWidgetsForProblemAndChange(boolean onlyWidgets) throws Exception {
		// Passes Problem, Change and the keys for problems, changes and releases; every widget
		// returned here is labelled Problem, the first name given.
		return getWidgets(onlyWidgets, "Problem", "Change", "admin.module.problems", "admin.module.changes", "admin.module.releases");
	}

	public ArrayList getWidgetsForMSP_Executive(boolean onlyWidgets) throws Exception {
		return getWidgets(onlyWidgets, "Request", "Account", "admin.module.requests", "admin.module.accounts");
	}

	public ArrayList getWidgetsForSCPCustomer(boolean onlyWidgets) throws Exception {
		return getWidgets(onlyWidgets, "Request", "Customer", "admin.module.requests");
	}

	public ArrayList getWidgetsForSCPAllBU(boolean onlyWidgets) throws Exception {
		return getWidgets(onlyWidgets, "Request", "BusinessUnit", "admin.module.requests");
	}

	/**
	 * When no given name matches a module, the list is returned empty and reports are not queried.
	 */
	private ArrayList getWidgets(boolean onlyWidgets, String... moduleNames) throws Exception {
		ArrayList widgets = new ArrayList();
		DataObject modules = DataAccessUtil.getInstance().get("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), moduleNames, QueryConstants.IN));
		Set<Object> moduleIds = new HashSet<>();
		List<String> names = new ArrayList<>();
		Iterator it = modules.getRows("Report_Modules");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			moduleIds.add(row.get("MODULE_ID"));
			names.add(String.valueOf(row.get("MODULE_NAME")));
		}
		if (moduleIds.isEmpty()) {
			return widgets;
		}
		Criteria crit = new Criteria(Column.getColumn("CustomReport_Details", "MODULE_ID"), moduleIds.toArray(), QueryConstants.IN);
		// When onlyWidgets is false, every report of the modules is returned, whether or not it is
		// marked as a widget.
		if (onlyWidgets) {
			crit = crit.and(new Criteria(Column.getColumn("CustomReport_Details", "ISWIDGET"), Boolean.TRUE, QueryConstants.EQUAL));
		}
		DataObject reports = DataAccessUtil.getInstance().get("CustomReport_Details", crit);
		Iterator rit = reports.getRows("CustomReport_Details");
		while (rit.hasNext()) {
			Row row = (Row) rit.next();
			JSONObject widget = new JSONObject();
			widget.put("id", row.get("REPORTID"));
			widget.put("name", row.get("REPORTNAME"));
			// Every widget gets the first name passed, whichever module its report belongs to,
			// e.g. Request on the MSP executive dashboard.
			widget.put("module", Arrays.asList(moduleNames).get(0));
			widget.put("type", "report");
			widgets.add(widget);
		}
		return widgets;
	}
}
