/*
 * Builds the filters behind project dashboard widgets in two forms: query Criteria over the
 * ProjectDetails, ProjectStatus, ProjectEstimations and MileStoneDetails tables, and a JSON filter
 * description for the project list view. getListViewCriteriaForDashboard reads a widget JSON's
 * name, type and criteria object. It picks a status or schedule criteria from the helper methods,
 * narrows it by a month, week or day window computed with Calendar, and ends by ANDing in the
 * project permission criteria. getSearchCriteria maps the same widget JSON to a filter_by id plus
 * an optional search_criteria tree. Every time window is an epoch-millisecond range taken relative
 * to the current moment, so the same widget JSON yields different bounds as time passes.
 */
package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * BackEnd Utility for Project dashboards
 */
public class ProjectDashBoardUtil {

	/**
	 * Shared instance, created lazily on the first getInstance call and reused after that; the
	 * class keeps no per-call state in it.
	 */
	private static ProjectDashBoardUtil projDBUtil = null;
	/**
	 * Status internal name that the closed-project criteria compare against with comparator 0.
	 */
	private static String closedProjectInternalName = "Closed";

	public static ProjectDashBoardUtil getInstance() throws Exception {
		if (projDBUtil == null) {
			projDBUtil = new ProjectDashBoardUtil();
		}
		return projDBUtil;
	}

	/**
	 * Matches incomplete projects whose scheduled end is either unset or compared against the
	 * current time with comparator 4, so projects with no end date also count as due.
	 */
	public Criteria getDueProjectCriteria() {
		// The time is read once per call, so a Criteria built now and run later compares against
		// the moment it was built.
		Long currentTime = new Date().getTime();
		Criteria cri = new Criteria(Column.getColumn("ProjectStatus", "ISCOMPLETED"), Boolean.valueOf(false), 0);

		Criteria cri1 = new Criteria(Column.getColumn("ProjectDetails", "SCHEDULEDENDTIME"), null, 0);
		Criteria cri2 = new Criteria(Column.getColumn("ProjectDetails", "SCHEDULEDENDTIME"), currentTime, 4);
		return cri.and(cri1.or(cri2));
	}

	/**
	 * Incomplete projects whose scheduled end is compared against the current time with comparator
	 * 7; unlike the due criteria, no null-end branch is added.
	 */
	public Criteria getOverDueProjectCriteria() {
		Long currentTime = new Date().getTime();
		Criteria cri = new Criteria(Column.getColumn("ProjectStatus", "ISCOMPLETED"), Boolean.valueOf(false), 0);
		cri = cri.and(new Criteria(Column.getColumn("ProjectDetails", "SCHEDULEDENDTIME"), currentTime, 7));
		return cri;
	}

	/**
	 * Closed projects compared column to column: the actual end against the scheduled end with
	 * comparator 6.
	 */
	public Criteria getOnSecheduleProjectCriteria() {
		Criteria cri = new Criteria(Column.getColumn("ProjectStatus", "INTERNALNAME"), closedProjectInternalName, 0);
		cri = cri.and(new Criteria(Column.getColumn("ProjectDetails", "ACTUALENDTIME"),
				Column.getColumn("ProjectDetails", "SCHEDULEDENDTIME"), 6));
		return cri;
	}

	/**
	 * Same as the on-schedule criteria but with comparator 5 between the actual and scheduled end
	 * columns.
	 */
	public Criteria getDelayedProjectCriteria() {
		Criteria cri = new Criteria(Column.getColumn("ProjectStatus", "INTERNALNAME"), closedProjectInternalName, 0);
		cri = cri.and(new Criteria(Column.getColumn("ProjectDetails", "ACTUALENDTIME"),
				Column.getColumn("ProjectDetails", "SCHEDULEDENDTIME"), 5));
		return cri;
	}

	/**
	 * Closed projects whose total task-hours cost is compared with the estimated cost column using
	 * comparator 5.
	 */
	public Criteria getCostViolatedProjrctCriteria() {
		Criteria cri = new Criteria(Column.getColumn("ProjectStatus", "INTERNALNAME"), closedProjectInternalName, 0);
		cri = cri.and(new Criteria(Column.getColumn("ProjectEstimations", "TOT_TASKHOURS_COST"),
				Column.getColumn("ProjectEstimations", "ESTIMATEDCOST"), 5));
		return cri;
	}

	/**
	 * Closed projects whose actual task hours are compared with the estimated hours column using
	 * comparator 5.
	 */
	public Criteria getHoursViolatedProjrctCriteria() {
		Criteria cri = new Criteria(Column.getColumn("ProjectStatus", "INTERNALNAME"), closedProjectInternalName, 0);
		cri = cri.and(new Criteria(Column.getColumn("ProjectEstimations", "ACTUALTASKHOURS"),
				Column.getColumn("ProjectEstimations", "ESTIMATEDHOURS"), 5));
		return cri;
	}

	/**
	 * Window of one calendar month, m months from the current one, on the given ProjectDetails
	 * date column. For example, on 15 March with m = -1 the bounds are 1 February 00:00:00.000 and
	 * 1 March 00:00:00.000.
	 */
	public Criteria getMonthCrieria(String dateColumn, int m) {
		Calendar time = Calendar.getInstance();
		// Field 2 is Calendar.MONTH; adding months first lets Calendar roll the year, so m = -3 in
		// January lands in October of the previous year.
		time.add(2, m);
		// Fields 1 and 2 are YEAR and MONTH; the date is reset to the 1st at midnight, and field
		// 14 (MILLISECOND) is cleared on the next line so the bound is exact.
		time.set(time.get(1), time.get(2), 1, 0, 0, 0);
		time.set(14, 0);

		Criteria cri = new Criteria(Column.getColumn("ProjectDetails", dateColumn),
				Long.valueOf(time.getTimeInMillis()), 5);

		// The upper bound is the first instant of the following month, computed from the start so
		// that month lengths are handled by Calendar.
		time.add(2, 1);
		cri = cri.and(new Criteria(Column.getColumn("ProjectDetails", dateColumn), Long.valueOf(time.getTimeInMillis()),
				6));

		return cri;
	}

	/**
	 * Week w (counted from 1) inside the month m months away, clipped to that month's edges.
	 * Returns null when the clipped range is empty, for example a sixth week that starts after the
	 * month has ended.
	 */
	public Criteria getWeekCriteria(String dateColumn, int m, int w) {
		Criteria cri = null;
		Calendar time = Calendar.getInstance();

		time.add(2, m);
		time.set(time.get(1), time.get(2), 1, 0, 0, 0);
		time.set(14, 0);
		// The month bounds are computed the same way as in getMonthCrieria and kept for the
		// clipping below.
		Long monthStart = time.getTimeInMillis();
		time.add(2, 1);
		Long monthEnd = time.getTimeInMillis();

		// Steps back to the 1st of the month so that week positions are counted from the month
		// start.
		time.add(2, -1);
		String weekStartDay = "0";
		try {
			weekStartDay = ServiceDeskUtil.getInstance().getWeekStartDay();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The stored day is zero-based while Calendar day constants start at 1 (SUNDAY), so x + 1
		// turns "0" into Sunday; the default "0" is used if the lookup throws.
		int x = new Integer(weekStartDay);
		time.setFirstDayOfWeek(x + 1);
		time.set(7, x + 1);
		// Field 5 is Calendar.DATE; after field 7 (DAY_OF_WEEK) is set to the week start day, w =
		// 1 keeps that week and w = 3 moves 14 days on.
		time.add(5, (w - 1) * 7);
		Long WeekStart = time.getTimeInMillis();
		time.add(5, 7);
		Long weekEnd = time.getTimeInMillis();

		// A first week that begins in the previous month starts at monthStart instead, and a last
		// week that runs past the month ends at monthEnd.
		Long startTime = Math.max(WeekStart.longValue(), monthStart.longValue());
		Long endTime = Math.min(weekEnd.longValue(), monthEnd.longValue());

		// The criteria stays null unless some part of the week falls inside the month.
		if (startTime < endTime) {
			cri = new Criteria(Column.getColumn("ProjectDetails", dateColumn), startTime, 4);
			cri = cri.and(new Criteria(Column.getColumn("ProjectDetails", dateColumn), endTime, 7));
		}
		return cri;
	}

	/**
	 * One day on a MileStoneDetails date column, w weeks after the current week and d (starting at
	 * 1) days into it. With w = 1 and d = 3 the offset is 1*7 + 3 - 1 = 9 days from the current
	 * week start day.
	 */
	public Criteria getDayCriteria(String dateColumn, int w, int d) {
		Calendar time = Calendar.getInstance();
		String weekStartDay = "0";
		try {
			weekStartDay = ServiceDeskUtil.getInstance().getWeekStartDay();
		} catch (Exception e) {
			e.printStackTrace();
		}
		int x = new Integer(weekStartDay);
		time.setFirstDayOfWeek(x + 1);
		// Moves to the configured first day of the current week before the offset is applied.
		time.set(7, time.getFirstDayOfWeek());
		time.add(5, w * 7 + d - 1);
		// Truncates to midnight so that the range covers exactly the 24 hours from that midnight
		// to the next one.
		time.set(time.get(1), time.get(2), time.get(5), 0, 0, 0);
		time.set(14, 0);

		Criteria cri = new Criteria(Column.getColumn("MileStoneDetails", dateColumn),
				Long.valueOf(time.getTimeInMillis()), 4);
		time.add(5, 1);
		cri = cri.and(new Criteria(Column.getColumn("MileStoneDetails", dateColumn),
				Long.valueOf(time.getTimeInMillis()), 7));
		return cri;
	}

	/**
	 * Dispatches on widgetJSON's "name" and "type"; the month and week offsets come from keys in
	 * its "criteria" object, and getInt throws when a key that a branch needs is absent.
	 */
	public Criteria getListViewCriteriaForDashboard(JSONObject widgetJSON) throws Exception {
		Criteria cri = null;
		// Fetched before any branch runs so that the final result is always limited to the
		// projects the permission criteria allow.
		Criteria listViewCriteria = ProjectPermissionUtil.getInstance().getProjectListCriteria("ProjectDetails");

		String widgetName = widgetJSON.get("name").toString();
		String widgetType = widgetJSON.optString("type");

		JSONObject widgetCriteriaJSON = widgetJSON.getJSONObject("criteria");

		if ("ProjectDueThisMonth".equals(widgetName)) {
			cri = getDueProjectCriteria();
			cri = cri.and(getWeekCriteria("SCHEDULEDENDTIME", widgetCriteriaJSON.getInt("due_month"),
					widgetCriteriaJSON.getInt("week")));
		} else if ("ProjectCreatedNClosed".equals(widgetName)) {
			// For the Closed type this created-time window is replaced entirely by an actual-end
			// window on the same month plus a Closed status check.
			cri = getMonthCrieria("CREATEDTIME", widgetCriteriaJSON.getInt("created_month"));
			if ("Closed".equals(widgetType)) {
				cri = getMonthCrieria("ACTUALENDTIME", widgetCriteriaJSON.getInt("created_month"));
				cri = cri.and(new Criteria(Column.getColumn("ProjectStatus", "INTERNALNAME"), "Closed", 0));
			}
		} else if ("ProjectDelayedNOnSchedule".equals(widgetName)) {
			cri = getMonthCrieria("ACTUALENDTIME", widgetCriteriaJSON.getInt("closed_month"));
			if ("On Sechedule".equals(widgetType)) {
				cri = cri.and(getOnSecheduleProjectCriteria());
			} else {
				cri = cri.and(getDelayedProjectCriteria());
			}
		} else if ("ProjectHourNCostViolation".equals(widgetName) || "ProjHourNCostVioaltionByOwner".equals(widgetName)) {
			if ("ProjectHourNCostViolation".equals(widgetName)) {
				cri = getMonthCrieria("ACTUALENDTIME", widgetCriteriaJSON.getInt("closed_month"));
			} else {
				// The by-owner variant uses no month window; it compares actual end time with
				// comparator 5 against the current time minus six months, without truncating to
				// midnight.
				Calendar closedTime = Calendar.getInstance();
				closedTime.add(2, -6);
				cri = new Criteria(Column.getColumn("ProjectDetails", "ACTUALENDTIME"),
						Long.valueOf(closedTime.getTimeInMillis()), 5);
			}
			if ("Cost Violation".startsWith(widgetType)) {
				cri = getCostViolatedProjrctCriteria().and(cri);
			} else {
				cri = getHoursViolatedProjrctCriteria().and(cri);
			}

		} else if (("PendingProjByStatus".equals(widgetName) || "OverdueNDueProjByOwner".equals(widgetName))
				&& "Due".equals(widgetType)) {
			cri = getDueProjectCriteria();
		} else if (("PendingProjByStatus".equals(widgetName) || "OverdueNDueProjByOwner".equals(widgetName))
				&& "Overdue".equals(widgetType)) {
			cri = getOverDueProjectCriteria();
		} else if ("PendingProjByPriorityNType".endsWith(widgetName) || "PendingProjBySiteNDept".endsWith(widgetName)) {
			cri = new Criteria(Column.getColumn("ProjectStatus", "ISCOMPLETED"), Boolean.valueOf(false), 0);
		}

		// An unassigned bucket adds a null check on the named ProjectDetails column.
		if (widgetCriteriaJSON.has("unassigned_column")) {
			cri = cri.and(new Criteria(Column.getColumn("ProjectDetails", widgetCriteriaJSON.getString("unassigned_column")),
					null, 0));
		}
		// The column name comes from "others", while the listed values come from "added_ids" as
		// strings that are parsed to integers.
		if(widgetCriteriaJSON.has("others")){
			JSONArray jsonArray = widgetCriteriaJSON.getJSONArray("added_ids");
			Integer[] array=new Integer[jsonArray.length()];
			// The flag starts true and is cleared by any null entry, so the extra OR with a null
			// check is added only when every entry was non-null.
			Boolean nullInOthers=true;
			for(int i=0;i<jsonArray.length();i++){
				if(jsonArray.isNull(i)){
					array[i]=null;
					nullInOthers=false;
				}else{
					array[i]=Integer.valueOf((String)jsonArray.opt(i));
				}
			}
			Criteria othersCri=new Criteria(new Column("ProjectDetails",widgetCriteriaJSON.getString("others")),array,9);
			if(nullInOthers){
				othersCri=othersCri.or(new Criteria(new Column("ProjectDetails",widgetCriteriaJSON.getString("others")),null,0));
			}
			cri=cri.and(othersCri);
		}

		// Every branch ends here, so the permission criteria is applied last.
		return cri.and(listViewCriteria);
	}

	/**
	 * Returns a JSON object whose filter_by id defaults to the pending_projects custom filter. A
	 * widget branch may replace that id and fill search_criteria with a field, condition and value
	 * plus optional "children" conditions.
	 */
	public JSONObject getSearchCriteria(JSONObject widgetJSON) throws Exception {

		String widgetName = widgetJSON.getString("name");
		JSONObject criteria = widgetJSON.getJSONObject("criteria");

		String type = widgetJSON.optString("type");

		JSONObject searchCriteria = new JSONObject();

		
		String closedProjFilterId = CustomFilterUtil.getInstance().getFilterIDFromName("project", "closed_projects");
		// Both filter ids are looked up on every call, even when the widget does not use the
		// closed filter.
		JSONObject dashboardCrtieria = new JSONObject().put("filter_by", new JSONObject().put("id", CustomFilterUtil.getInstance().getFilterIDFromName("project", "pending_projects")));
		
		// Children shared by the status and owner widgets. Due gives scheduled_end_time gte
		// "$(current_time)" OR eq null, and Overdue gives a single lt condition; both placeholders
		// are passed on as literal text.
		JSONArray dueOverdue = new JSONArray();
		if ("Due".equals(widgetJSON.optString( "type"))) {
			JSONObject due = new JSONObject().put("field", "scheduled_end_time");
			due.put("condition", "gte");
			due.put("value", "$(current_time)");
			due.put("logical_operator", "AND");
			dueOverdue.put(due);
			// Copies the due condition through toMap so that the null-check child is a separate
			// object and does not overwrite the first one.
			dueOverdue.put(new JSONObject(due.toMap()).put("condition", "eq").put("value", JSONObject.NULL).put("logical_operator", "or"));
		} else if ("Overdue".equals(widgetJSON.optString("type"))) {
			JSONObject overdue = new JSONObject().put("field", "scheduled_end_time");
			overdue.put("condition", "lt");
			overdue.put("value", "$(current_time)");
			overdue.put("logical_operator", "AND");
			dueOverdue.put(overdue);
		}

		if ("PendingProjByPriorityNType".equals(widgetName) || "PendingProjBySiteNDept".equals(widgetName)) {
			// "ProjectType" is rewritten to "type" in both the local variable and the caller's
			// widgetJSON, so the caller sees the changed value afterwards.
			if(type.equals("ProjectType")) {widgetJSON.put("type","type");type="type";}
			// With columnValues present the field becomes "<type>.name" in lower case, for example
			// "priority.name"; without it the bare field name is used.
			searchCriteria.put("field", widgetJSON.opt("columnValues") != null ? type.toLowerCase()+".name" : type.toLowerCase());
			searchCriteria.put("condition", "is");
			// An unassigned bucket searches for JSON null instead of the named value.
			searchCriteria.put("value", criteria.opt("unassigned_column") == null ? widgetJSON.getString("columnValues") : JSONObject.NULL);
		} else if ("OverdueNDueProjByOwner".equals(widgetName)) {
			searchCriteria.put("field", widgetJSON.opt("columnValues") != null ? "owner.name" : "owner");
			searchCriteria.put("condition", "is");
			searchCriteria.put("value", criteria.opt("unassigned_column") == null ? widgetJSON.getString("columnValues") : JSONObject.NULL);
			searchCriteria.put("children", dueOverdue);
		} else if ("PendingProjByStatus".equals(widgetName) ) {
			// columnValues holds "status,priority", for example "Open,High" gives status.name is
			// Open plus a priority child for High.
			String[] values = widgetJSON.getString("columnValues").split(",");
			searchCriteria.put("field", "status.name");
			searchCriteria.put("condition", "is");
			searchCriteria.put("value", values[0]);
			searchCriteria.put("children", dueOverdue);

			JSONObject priority = new JSONObject().put("field", criteria.opt("unassigned_column") == null ? "priority.name" : "priority");
			priority.put("condition", "is");
			priority.put("value", criteria.opt("unassigned_column") == null ? values[1] : JSONObject.NULL);
			priority.put("logical_operator", "AND");
			searchCriteria.getJSONArray("children").put(priority);

		} else if ("ProjectDueThisMonth".equals(widgetName)) {
			// Repeats the week clipping of getWeekCriteria but emits the start and end as a
			// between pair without comparing them.
			int m = criteria.getInt("due_month");
			int w = criteria.getInt("week");
			Calendar time = Calendar.getInstance();
			time.add(2, m);
			time.set(time.get(1), time.get(2), 1, 0, 0, 0);
			time.set(14, 0);
			Long monthStart = time.getTimeInMillis();
			time.add(2, 1);
			Long monthEnd = time.getTimeInMillis();
			time.add(2, -1);// set back to month start

			String weekStartDay = "0";
			try {
				weekStartDay = ServiceDeskUtil.getInstance().getWeekStartDay();
			} catch (Exception e) {
			}
			int x = new Integer(weekStartDay);
			time.setFirstDayOfWeek(x + 1);
			time.set(7, x + 1);
			time.add(5, (w - 1) * 7);
			Long WeekStart = time.getTimeInMillis();
			time.add(5, 7);
			Long weekEnd = time.getTimeInMillis();

			Long startTime = Math.max(WeekStart.longValue(), monthStart.longValue());
			Long endTime = Math.min(weekEnd.longValue(), monthEnd.longValue());

			searchCriteria.put("field", "scheduled_end_time");
			searchCriteria.put("condition", "between");
			searchCriteria.put("values", new JSONArray().put(startTime).put(endTime));

		} else if ("ProjectCreatedNClosed".equals(widgetName)) {
			// Month window on created_time, or on actual_end_time for the Closed type, with bounds
			// as in getMonthCrieria.
			int m = criteria.getInt("created_month");

			Calendar time = Calendar.getInstance();
			time.add(2, m);
			time.set(time.get(1), time.get(2), 1, 0, 0, 0);
			time.set(14, 0);
			Long startTime = time.getTimeInMillis();
			time.add(2, 1);
			Long endTime = time.getTimeInMillis();

			searchCriteria.put("field", type.equals("Closed") ? "actual_end_time" : "created_time");
			searchCriteria.put("condition", "between");
			searchCriteria.put("values", new JSONArray().put(startTime).put(endTime));

			// The Closed type switches to the closed_projects filter, and every other type sets
			// the id to 0.
			dashboardCrtieria.getJSONObject("filter_by").put("id",type.equals("Closed") ? closedProjFilterId : 0);

		} else if ("ProjHourNCostVioaltionByOwner".equals(widgetName)) {
			// Hours and Cost compare an actual field against the matching estimate placeholder
			// using GT; any other type leaves the child without a field or value.
			JSONObject violationCrit = new JSONObject().put("condition", "GT").put("logical_operator", "AND");
			if (type.equals("Hours")) {
				violationCrit.put("field", "actual_hours");
				violationCrit.put("value", "${estimated_hours}");
			} else if(type.equals("Cost")){
				violationCrit.put("field", "actual_cost");
				violationCrit.put("value", "${estimated_cost}");
			}

			searchCriteria.put("field", widgetJSON.opt("columnValues") != null ? "owner.name"  : "owner");
			searchCriteria.put("condition", "is");
			searchCriteria.put("value", criteria.opt("unassigned_column") == null ? widgetJSON.getString("columnValues") : JSONObject.NULL);
			
			searchCriteria.put("children", new JSONArray().put(violationCrit));
			
			dashboardCrtieria.getJSONObject("filter_by").put("id",closedProjFilterId);

			
		} else if ("ProjectDelayedNOnSchedule".equals(widgetName)) {
			// On schedule uses LT and every other type uses GT, both comparing actual_end_time
			// with "${scheduled_end_time}" inside the closed month window.
			JSONObject violationCrit = new JSONObject().put("logical_operator", "AND");
			if (type.equals("On Sechedule")) {
				violationCrit.put("field", "actual_end_time");
				violationCrit.put("condition", "LT");
				violationCrit.put("value", "${scheduled_end_time}");
			} else {
				violationCrit.put("field", "actual_end_time");
				violationCrit.put("condition", "GT");
				violationCrit.put("value", "${scheduled_end_time}");

			}
			int m = criteria.getInt("closed_month");
			Calendar time = Calendar.getInstance();
			time.add(2, m);
			time.set(time.get(1), time.get(2), 1, 0, 0, 0);
			time.set(14, 0);
			Long startTime = time.getTimeInMillis();
			time.add(2, 1);
			Long endTime = time.getTimeInMillis();

			searchCriteria.put("field", "actual_end_time");
			searchCriteria.put("condition", "between");
			searchCriteria.put("values", new JSONArray().put(startTime).put(endTime));
			searchCriteria.put("logical_operator", "AND");
			searchCriteria.put("children", new JSONArray().put(violationCrit));
			
			dashboardCrtieria.getJSONObject("filter_by").put("id",closedProjFilterId);
		}
		
		// search_criteria is attached only when a widget branch filled it, so unknown widget names
		// return just the filter_by object.
		if(!searchCriteria.isEmpty()){
			searchCriteria.put("logical_operator", "AND");
			dashboardCrtieria.put("search_criteria",searchCriteria);
		}
		
		return dashboardCrtieria;
	}
}
