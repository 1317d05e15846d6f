/*
 * Lists the built-in dashboard widgets by the view names stored in GlobalViews. Each constant is
 * tied to the module whose data it shows and to the dashboard that groups it. Callers resolve a
 * row's VIEWNAME with valueOf, so a constant's name must match the stored name exactly, letter for
 * letter. ManagerialDashBoardUtil selects widgets by getDashboard, and DashBoardUtil reads
 * getModuleName. getWidgetDetailJson builds the listing entry with a localized title.
 */
package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.servicedesk.utils.SDResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The default widgets of the managerial dashboards, by their view name (GlobalViews.VIEWNAME):
 * the module whose data each shows and the dashboard it belongs to.
 */
public enum DashBoardWidgetDetailsEnum {

	/**
	 * Request widgets belong to the "Request" dashboard. The Problem, Change, Purchase and
	 * Contract widgets share "BirdsView", and project widgets have "Project".
	 */
	NewOpenRequests("Request", "Request"),
	OpenRequestsByCategory("Request", "Request"),
	OpenRequestsByLevel("Request", "Request"),
	OpenRequestsByMode("Request", "Request"),
	OpenRequestsByPriority("Request", "Request"),
	OpenRequestsByServiceCategory("Request", "Request"),
	RequestSummaryByTime("Request", "Request"),
	RequestsApproachingOLA("Request", "Request"),
	/**
	 * Names are matched against stored view names as they are, so renaming any constant makes
	 * valueOf fail for rows that still hold the old name.
	 */
	RequestsApprochingSLA("Request", "Request"),
	RequestsByCategory("Request", "Request"),
	RequestsByLevel("Request", "Request"),
	RequestsByMode("Request", "Request"),
	RequestsByPriority("Request", "Request"),
	RequestsByService("Request", "Request"),
	RequestsByTechnician("Request", "Request"),
	RequestsClosedInLastXDays("Request", "Request"),
	RequestsInflowByTime("Request", "Request"),
	RequestsReceivedInLastXDays("Request", "Request"),
	SLAViolatedRequests("Request", "Request"),
	SLAViolationByCategory("Request", "Request"),
	SLAViolationByGroup("Request", "Request"),
	SLAViolationByLevel("Request", "Request"),
	SLAViolationByPriority("Request", "Request"),
	SLAViolationByServiceCategory("Request", "Request"),
	SLAViolationByTechnician("Request", "Request"),
	OLAViolatedRequests("Request", "Request"),
	OLAViolationByGroup("Request", "Request"),
	/**
	 * A widget's module and dashboard can differ: this one shows Problem data on the BirdsView
	 * dashboard.
	 */
	ProblemChart("Problem", "BirdsView"),
	ProblemByType("Problem", "BirdsView"),
	ChangeChart("Change", "BirdsView"),
	ChangeTypeChart("Change", "BirdsView"),
	ChangeByType("Change", "BirdsView"),
	ChangePlan("Change", "BirdsView"),
	UnapprovedChanges("Change", "BirdsView"),
	UnapprovedChangeByType("Change", "BirdsView"),
	ChangeOpenChart("Change", "BirdsView"),
	ChangeUnapprovedChart("Change", "BirdsView"),
	PurchaseSummaryPage("Purchase", "BirdsView"),
	ContractSummaryPage("Contract", "BirdsView"),
	OverdueNDueProjByOwner("Project", "Project"),
	PendingProjByPriorityNType("Project", "Project"),
	PendingProjBySiteNDept("Project", "Project"),
	PendingProjByStatus("Project", "Project"),
	ProjHourNCostVioaltionByOwner("Project", "Project"),
	ProjectCreatedNClosed("Project", "Project"),
	ProjectDelayedNOnSchedule("Project", "Project"),
	ProjectDueThisMonth("Project", "Project"),
	ProjectHourNCostViolation("Project", "Project");

	private final String moduleName;
	private final String dashboard;

	/**
	 * Both values are fixed per constant and are only read afterwards.
	 */
	DashBoardWidgetDetailsEnum(String moduleName, String dashboard) {
		this.moduleName = moduleName;
		this.dashboard = dashboard;
	}

	public String getModuleName() {
		return moduleName;
	}

	public String getDashboard() {
		return dashboard;
	}

	/**
	 * The widget as the dashboard lists it: its view id, title (the i18n key
	 * sdp.dashboard.widget.&lt;name&gt;, or the name when the bundle lacks it), module, account and
	 * site.
	 */
	public JSONObject getWidgetDetailJson(HttpServletRequest request, SDResourceBundle bnd, Long accountId, String siteId, String id) {
		// The constant's name is the fallback title when the bundle lacks the key, e.g.
		// RequestsByMode without sdp.dashboard.widget.RequestsByMode.
		String title = name();
		try {
			title = bnd.getString("sdp.dashboard.widget." + name());
		} catch (Exception e) {
			title = name();
		}
		JSONObject json = new JSONObject();
		// The id is passed in by the caller, since the view id of the widget's GlobalViews row is
		// not held by the constant.
		json.put("id", id);
		json.put("title", title);
		json.put("module", moduleName);
		// Null account or site become JSONObject.NULL, so the keys are always present.
		json.put("accountId", accountId == null ? JSONObject.NULL : accountId);
		json.put("siteId", siteId == null ? JSONObject.NULL : siteId);
		return json;
	}
}
