/*
 * Collects task logic for the API layer in one lazily created instance whose two lookup maps are
 * filled once in its constructor. Before a task is saved, callers mark which schedule and
 * estimation fields changed. Estimated effort and the scheduled end are then computed against
 * operational hours and SLA overrides, owner and group pairs are checked and resolved, and
 * completion rules may roll a status change back with a warning. Several steps hand state to each
 * other through transient values on the current API request: setScheduleAndEstimationUpdates feeds
 * calculateTaskEstimation, setModuleAndSiteID stores the associated entity that
 * validateMarkAssignGroupTech reads, and that method stores the markOrAssign value that
 * validateAndSetSGT reads. The rest builds query criteria, select queries, navigation paths,
 * history operation names, notification variables and user lists for mentions and placeholders.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TaskBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.tasks.TaskClosingRulesUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.tasks.TaskNotifyUtil;
import com.adventnet.servicedesk.tasks.TaskReminderUtils;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityMetaDataHolder;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.TaskHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.project.AutoCalculationUtil;
import com.calvodex.sdpod.v3api.utils.project.NotificationUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.comment.CommentUtil;
import com.calvodex.servicedesk.comment.mentions.MentionsUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.project.form.MileStoneForm;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.CustomPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONException;

// Task helpers for scheduling and estimation, owner and group criteria, and task completion checks.
public class TaskUtil {

	/**
	 * Shared instance, built by the first getInstance call and returned by every later one; the
	 * constructor is private, so instances come only from getInstance.
	 */
	private static TaskUtil instance;
	private static final Logger LOGGER = Logger.getLogger(TaskUtil.class.getName());

	/**
	 * Maps closing-rule field names to the suffix of a no-argument TaskBean getter, which
	 * invokeMethodToGetValue calls by reflection; for example "priority" leads to getPriorityId.
	 * canCompleteTask treats any field missing from this map as a user-defined field.
	 */
	private Map<String, String> closingRulesMandatoryFieldsMapping = new HashMap<String, String>();
	/**
	 * Maps TaskDetails column names to the labels used in task history, looked up by
	 * getTaskAttributeToKey; for example STATUSID gives StatusID, and an unknown column gives
	 * null.
	 */
	private Map<String, String> columnVsHistoryColumnName = new HashMap<String, String>();

	/**
	 * Label chosen once, when the class loads, from the license check. The history map entry for
	 * MARKEDTECHNICIAN and splitAssignAndUpdateForHistory both use it, so they write the same
	 * column name.
	 */
	public static String marked_technician = ServiceDeskUtil.isSCPLicense() ? "Marked SupportRep" : "Marked Technician";

	/**
	 * Both maps must be filled before any lookup, so the private constructor fills them, and
	 * getInstance is the way to get a usable instance.
	 */
	private TaskUtil() {
		initializeClosingRulesFieldsMap();
		initializeHistoryColumnNames();
	}

	/**
	 * Returns the cached instance when set; otherwise builds it, which also fills both lookup
	 * maps, and keeps it for later calls.
	 */
	public static TaskUtil getInstance() {
		if (instance != null) {
			return instance;
		}
		instance = new TaskUtil();
		return instance;
	}

	/**
	 * Turns the field diff into transient flags on the request so later steps can see what
	 * changed: any of days, hours or minutes sets isEstimationChanged, and each schedule bound
	 * gets its own flag. The flags are only ever set to true here. An absent key means the field
	 * did not change, which calculateTaskEstimation and setEndTimeBasedOnEstimation read as not
	 * true.
	 */
	public void setScheduleAndEstimationUpdates(APIRequest apiRequest, Map<String, FieldDiff> diff) {
		if (diff.containsKey("days") || diff.containsKey("hours") || diff.containsKey("minutes")) {
			apiRequest.setTransientValue("isEstimationChanged", true);
		}
		if (diff.containsKey("scheduled_start_time")) {
			apiRequest.setTransientValue("isScheduleStartChanged", true);
		}
		if (diff.containsKey("scheduled_end_time")) {
			apiRequest.setTransientValue("isScheduleEndChanged", true);
		}
	}

	/**
	 * Recomputes effort and end time only on add, or when the flags set by
	 * setScheduleAndEstimationUpdates show that the schedule start or the estimation changed; an
	 * end-time-only change does not trigger it. For tasks under a request with an SLA, the SLA's
	 * three override switches are passed on. In every other case all three stay false.
	 */
	public void calculateTaskEstimation(APIRequest apiRequest, JSONObject inputJson) throws Exception {
		String parentModule = null;
		Long parentID = null;
		// Without navigation info the parent module stays null, so the SLA lookup below is skipped
		// and the task is estimated with no overrides.
		if (apiRequest.navigationInfo != null) {
			parentModule = apiRequest.navigationInfo.getParentEntity().getName();
			parentID = apiRequest.navigationInfo.getParentId();
		}
		// The input must be a TaskBean; the cast gives typed access to the site and schedule
		// values.
		TaskBean taskBean = (TaskBean) inputJson;
		Object isScheduleStartChanged = apiRequest.getTransientValue("isScheduleStartChanged");
		Object isEstimationChanged = apiRequest.getTransientValue("isEstimationChanged");
		Long siteid = taskBean.getSiteId();
		// calculate estimation only when the task is created newly or its
		// schedule start time or estimation changed
		if (apiRequest.operation.equals(EntityOperation.ADD)
				|| (isScheduleStartChanged != null && isScheduleStartChanged.equals(true))
				|| (isEstimationChanged  != null && isEstimationChanged.equals(true))) {
			WorkOrderTimerUtil timerUtil = WorkOrderTimerUtil.getInstance();
			boolean isOverRideOH = false, isOverRideHolidays = false, isOverRideWeekends = false;
			HashMap slaDetails = null;
			// Only request parents supply an SLA here. The SLA id comes from the parent bean, and
			// a missing sla object or an id of 0 leaves slaDetails null.
			if ("request".equals(parentModule)) {
				Long slaID = null;
				JSONObject sla = apiRequest.navigationInfo.getParentBean().optJSONObject("sla");
				if (sla != null) {
					slaID = sla.getLong("id");
				}
				if (slaID != null && slaID.longValue() != 0L) {
					// Whether the parent is a service request is passed to getSLADetails together
					// with the SLA id and the task's site.
					boolean isServiceRequest = HdServiceDeskUtil.getInstance().isServiceRequest(parentID);
					slaDetails = timerUtil.getSLADetails(slaID, siteid, "SLA", null, isServiceRequest);
				}
			}

			// The three flags taken from the SLA decide whether operational hours, holidays and
			// weekends are overridden when effort and end time are computed.
			if (slaDetails != null) {
				isOverRideOH = (Boolean) slaDetails.get("IS24HourSLA");
				isOverRideHolidays = (Boolean) slaDetails.get("ISHolidayEnableSLA");
				isOverRideWeekends = (Boolean) slaDetails.get("ISWeekendEnableSLA");
			}
			applyOperHoursForTaskEstimation(apiRequest, inputJson, isOverRideOH, isOverRideHolidays, isOverRideWeekends);
		}
	}

	/**
	 * Converts the task's estimated days, hours and minutes into milliseconds, stores the total as
	 * estimated_effort_ms, and then lets setEndTimeBasedOnEstimation derive the scheduled end.
	 * Hours and minutes use clock time, while days use the site's dayOperationalTime. One
	 * estimated day therefore counts as one operational day for that site, not as 24 hours.
	 */
	public void applyOperHoursForTaskEstimation(APIRequest apiRequest, JSONObject inputJson, boolean isOverRideOH,
			boolean isOverRideHolidays, boolean isOverRideWeekends) throws Exception {
		TaskBean taskBean = (TaskBean) inputJson;
		Long scheduledStartTime = taskBean.getScheduledStartTime();
		Long siteid = taskBean.getSiteId();
		Long estimatedEffortMinutes = taskBean.getEstimatedMinutes();
		Long estimatedEffortHours = taskBean.getEstimatedHours();
		Long estimatedEffortDays = taskBean.getEstimatedDays();
		// The site's time zone and the schedule start are handed to returnSiteCommonDetailsInMs to
		// look up the operational details, including dayOperationalTime.
		TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteid);
		Long taskEstimation;
		// A task without a scheduled start passes 0 as the reference time for the operational
		// details lookup.
		long operStartTime = scheduledStartTime != null ? scheduledStartTime.longValue() : 0L;
		HashMap operationalDetails = OperationalHourUtil.getInstance().returnSiteCommonDetailsInMs(null, siteid,
				operStartTime, timeZone, isOverRideOH);
		// Worked example: 2 hours and 30 minutes give 2 × 3,600,000 + 30 × 60,000 = 9,000,000 ms.
		// If the site's dayOperationalTime were 28,800,000, one estimated day would add that
		// amount, for a total of 37,800,000.
		taskEstimation = (estimatedEffortMinutes * 60 * 1000) + ((estimatedEffortHours * 60 * 60 * 1000));
		// Days are added only when present and when the operational details carry a
		// dayOperationalTime; without it the days part adds nothing.
		if (estimatedEffortDays != null && (!"0".equals(estimatedEffortDays))) {
			if (operationalDetails.get("dayOperationalTime") != null) {
				Long days = estimatedEffortDays;
				Long operMinutes = (Long) operationalDetails.get("dayOperationalTime");
				taskEstimation = taskEstimation + (days * operMinutes);
			}
		}
		// The total is written into the input before the end time is computed, so it is kept even
		// when no end time is derived.
		inputJson.put("estimated_effort_ms", taskEstimation);
		setEndTimeBasedOnEstimation(apiRequest, inputJson, isOverRideHolidays, isOverRideWeekends, isOverRideOH);
	}

	/**
	 * Derives the scheduled end from the scheduled start plus the estimated effort. It uses
	 * SLAUtil.findTime with the site and the three override switches, so the effort is laid over
	 * time as those switches allow. Nothing is computed when the effort is missing or "0", when
	 * there is no start, when the request changed the end time itself, or when a new task already
	 * comes with an end time, so a user-given end wins over a derived one.
	 */
	public void setEndTimeBasedOnEstimation(APIRequest apiRequest, JSONObject inputJson, boolean isOverRideHolidays,
			boolean isOverRideWeekends, boolean isOverRideOH) throws Exception {
		TaskBean taskBean = (TaskBean) inputJson;
		Long scheduledStartTime = taskBean.getScheduledStartTime();
		Long scheduledEndTime = taskBean.getScheduledEndTime();
		Long siteId = taskBean.getSiteId();
		Object isScheduleEndChanged = apiRequest.getTransientValue("isScheduleEndChanged");
		Long estimatedEffort = taskBean.getEstimatedEffort();
		boolean calculateEstimation = (estimatedEffort != null && !"0".equals(estimatedEffort.toString())
				&& scheduledStartTime != null);
		if (Boolean.TRUE.equals(isScheduleEndChanged)
				|| (apiRequest.operation.equals(EntityOperation.ADD) && scheduledEndTime != null)) {
			calculateEstimation = false;
		}
		if (calculateEstimation) {
			Long dueByTime = new Long(SLAUtil.getInstance().findTime(scheduledStartTime, estimatedEffort, siteId,
					Boolean.valueOf(isOverRideOH), Boolean.valueOf(isOverRideHolidays),
					Boolean.valueOf(isOverRideWeekends)).longValue());
			// Stored in the same {"value": millis} form the input uses for date fields, replacing
			// any end time already on the input.
			inputJson.put("scheduled_end_time", new JSONObject().put("value", dueByTime));
		}
	}

	/**
	 * Builds the criteria for the owner picker of a project task. A subquery collects the user ids
	 * of active members of the project taken from the request path, and the result keeps active
	 * portal users whose SDUser id is compared against that subquery. When the requester is not
	 * the system user and ProjectPermissionUtil grants ViewAssociatedTasks for the project, the
	 * subquery is further limited to the requester's id. A given referring entity narrows the
	 * result to one user.
	 */
	public Criteria getCriteriaForProjectTaskOwnerAllowedValues(APIRequest apiRequest, JSONObject referEntJSON,
			NavigationInfo navigationInfo, String parentEntity) throws Exception {
		Long projectId = navigationInfo.getEntityIdInPath("project");
		SelectQuery query = new SelectQueryImpl(Table.getTable("ProjectMembers"));
		query.addSelectColumn(Column.getColumn("ProjectMembers", "USERID"));
		Criteria criteria1 = new Criteria(new Column("ProjectMembers", "PROJECTID"), projectId, 0);
		criteria1 = criteria1.and(new Criteria(new Column("ProjectMembers", "ISACTIVE"), Boolean.valueOf(true), 0));
		if (!ServiceDeskUtil.getInstance().isSystemUserInAPI()
				&& ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewAssociatedTasks", projectId, null, null)) {
			// limit to the requesting user
			criteria1 = criteria1
					.and(new Criteria(Column.getColumn("SDUser", "USERID"), apiRequest.userId, 0));
		}
		query.setCriteria(criteria1);
		DerivedColumn dc = new DerivedColumn("USERID", query);
		Criteria crit = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
		crit = crit.and(new Criteria(Column.getColumn("SDUser", "USERID"), dc, 8));
		if (referEntJSON != null) {
			// An id in the referring JSON wins; otherwise the user id is looked up from its name.
			Object userID = referEntJSON.opt("id") != null ? referEntJSON.opt("id")
					: ServiceDeskUtil.getInstance().getUserID(referEntJSON.optString("name"));
			crit = crit.and(new Criteria(Column.getColumn("PortalUsers", "USERID"), userID, 0));
		}
		return crit;
	}

	/**
	 * Builds a subquery of user ids for technicians mapped to the task's site, optionally limited
	 * to members of the group chosen on the task, and adds it to the given criteria. The site
	 * comes from the argument or, when that is null, from the parent record stored in the
	 * database. On any exception the stack trace is printed and null is returned, so the caller
	 * gets null rather than its original criteria.
	 */
	public Criteria getCriteriaForOwner(Criteria cri, Long referringEntityId, Field referringField,
			APIRequest apiRequest, NavigationInfo navigationInfo, Boolean isGroupNeeded, Object siteId)
			throws Exception {
		String parentName = navigationInfo.getParentEntity().getName();
		Long parentId = navigationInfo.getEntityIdInPath(parentName);
		try {
			Object siteObj = siteId;
			// The site is read from the parent named in the navigation path only when the caller
			// did not pass one.
			if (siteId == null) {
				siteObj = SDPAPIUtil.getFieldValueFromDB(parentName, parentId, "site");
			}

			// The joins run from AaaUser through SDUser and PortalUsers to PortalTechnicians, then
			// from AaaUser to UserSiteMapping and on to Queue_Technician, so the query can filter
			// on both the site mapping and group membership.
			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
			query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			query.addJoin(new Join("AaaUser", "SDUser", new String[] { "USER_ID" }, new String[] { "USERID" }, 1));
			query.addJoin(new Join("SDUser", "PortalUsers", new String[] { "USERID" }, new String[] { "USERID" }, 1));
			query.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] { "ID" }, new String[] { "ID" }, 2));
			query.addJoin(
					new Join("AaaUser", "UserSiteMapping", new String[] { "USER_ID" }, new String[] { "USERID" }, 2));
			query.addJoin(new Join("UserSiteMapping", "Queue_Technician", new String[] { "USERID" },
					new String[] { "TECHNICIANID" }, 1));
			// The site value must be a Long when present; a null site is passed into the criteria
			// as null.
			Criteria criteria = new Criteria(Column.getColumn("UserSiteMapping", "SITEID"),
					(siteObj != null ? (Long) siteObj : null), 0);
			if (isGroupNeeded) {
				EntityOperation operation = apiRequest.operation;
				String fieldName = referringField.getName();
				// The group filter depends on which field is being filled: owner is filtered by
				// group, and any other referring field, such as marked_owner, by marked_group.
				String keyName = fieldName.equals("owner") ? "group" : "marked_group";
				Long groupId = null;
				// Only add and update requests carry a current bean to read the group from; for
				// other operations no group filter is added.
				if (operation.equals(EntityOperation.ADD) || operation.equals(EntityOperation.UPDATE)) {
					EntityBeanObject currentBean = apiRequest.inputData.getCurrentBeanObject();
					JSONObject group = currentBean != null ? currentBean.optJSONObject(keyName) : null;
					// optLong returns 0 when the group object has no id, so a group object without
					// an id still adds a group filter, with 0.
					groupId = group != null ? Long.valueOf(group.optLong("id")) : null;
				}
				if (groupId != null) {
					criteria = criteria.and(new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), groupId, 0));
				}
			}
			query.setCriteria(criteria);
			MDHSettings.getInstance().updateHelpdeskCriteria(query);
			DerivedColumn dc = new DerivedColumn("USERID", query);
			Criteria finalCriteria = new Criteria(Column.getColumn("SDUser", "USERID"), dc, 8);
			// A null incoming criteria is replaced by the new one; otherwise the two are ANDed.
			cri = cri == null ? finalCriteria : cri.and(finalCriteria);
			return cri;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Lists technician ids for a task with no parent module. When the current user has a site map,
	 * the technicians of those sites are used; otherwise every technician is. The ids are the keys
	 * of the returned technician map, in that map's iteration order.
	 */
	public ArrayList getOwnerListForGeneralTask() throws Exception {
		Map sites = HdServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
		Map techs = null;
		if (sites != null) {
			techs = HdServiceDeskUtil.getInstance().getTechniciansForSites(sites.keySet(), false);
		} else {
			techs = HdServiceDeskUtil.getInstance().getAllTechnician();
		}
		return new ArrayList(techs.keySet());
	}

	/**
	 * Builds group criteria from every queue of the task's site, replacing rather than extending
	 * the given criteria. For list view filters the given criteria are returned untouched, so
	 * group choices there are not limited by site.
	 */
	public Criteria getCriteriaForGroup(Criteria cri, APIRequest apiRequest, NavigationInfo navigationInfo,
			Object siteId) throws Exception {
		if (!"list_view_filter".equals(apiRequest.inputData.getContextParam())) {
			String parentName = navigationInfo.getParentEntity().getName();
			Long parentId = navigationInfo.getEntityIdInPath(parentName);
			// When no site is passed, it is read from the parent record named in the navigation
			// path.
			Object siteObj = siteId == null ? SDPAPIUtil.getFieldValueFromDB(parentName, parentId, "site") : siteId;
			ArrayList groupIds = new ArrayList();
			// The stored site id is passed through getReferedSiteID before the queues are fetched;
			// a missing site passes null to getAllQueues.
			Long site = siteObj != null ? ServiceDeskUtil.getInstance()
					.getReferedSiteID(new Long(((Long) siteObj).longValue()), Integer.valueOf(4)) : null;
			Hashtable groupID = QueueUtil.getInstance().getAllQueues(site);
			Enumeration e = groupID.keys();
			while (e.hasMoreElements()) {
				groupIds.add(e.nextElement());
			}
			// Every queue id of the referred site goes into the criteria; the incoming cri is
			// discarded at this point.
			cri = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupIds.toArray(), 8);
		}
		return cri;
	}

	/**
	 * Writes an overdue flag into the input. A task with no scheduled end is not overdue.
	 * Otherwise it is overdue when its actual end, or the current time for an unfinished task,
	 * falls in a later minute than the scheduled end. Both times are cut to whole minutes first: a
	 * scheduled end of 120,000 and an actual end of 179,999 both give minute 2, so the task is not
	 * overdue, while an actual end of 180,000 gives minute 3 and it is.
	 */
	public void isOverDueTask(JSONObject inputJson) {
		TaskBean taskBean = (TaskBean) inputJson;
		Boolean isOverDue = false;
		Long scheduledEnd = taskBean.getScheduledEndTime();
		if (scheduledEnd != null) {
			Long actualEnd = taskBean.getActualEndTime();
			actualEnd = (actualEnd == null) ? System.currentTimeMillis() : actualEnd;
			scheduledEnd = new Long((long) Math.floor(scheduledEnd / 60000));
			actualEnd = new Long((long) Math.floor(actualEnd / 60000));
			if (scheduledEnd < actualEnd) {
				isOverDue = true;
			}
		}
		inputJson.put("overdue", isOverDue);
	}

	/**
	 * Entry point used by callers; the work is done in taskCompletionUpdates.
	 */
	public void handleTaskCompletion(APIRequest apiRequest, EntityBeanObject currentBeanObject,
			Map<String, FieldDiff> diff) throws Exception {
		taskCompletionUpdates(apiRequest, currentBeanObject, diff);
	}
	
	
	/**
	 * Decides whether a task meets the closing rules. Every mandatory field starts out as
	 * unfulfilled and is taken off the list once a value is found. Fields listed in
	 * closingRulesMandatoryFieldsMapping are read through their TaskBean getter and judged by
	 * TaskClosingRulesUtil.validateFormMethodValue, which receives the list. Any other field is
	 * looked up in udf_fields and counts as filled when it is not JSON null. If anything is left,
	 * one warning naming the missing fields is added and false is returned.
	 */
	public Boolean canCompleteTask(JSONObject inputJson) throws Exception {
		TaskBean taskBean = (TaskBean) inputJson;
		List<String> mandatoryFieldsList = getCloseMandatoryFields(taskBean);
		List<String> fieldsNotFullfilled = new ArrayList<String>(mandatoryFieldsList);
		for (String field : mandatoryFieldsList) {
			if (closingRulesMandatoryFieldsMapping.containsKey(field)) {
				Object formMethodValue = invokeMethodToGetValue(closingRulesMandatoryFieldsMapping.get(field),
						taskBean);
				TaskClosingRulesUtil.getInstance().validateFormMethodValue(formMethodValue, field,
						fieldsNotFullfilled);
			} else {
				// Fields without a getter mapping are treated as user-defined fields, so the task
				// must carry a udf_fields object for this lookup.
				if (!((JSONObject) taskBean.get("udf_fields")).isNull(field)) {
					fieldsNotFullfilled.remove(field);
				}
			}
		}
		if (fieldsNotFullfilled.size() > 0) {
			handleNotFullfilledFields(fieldsNotFullfilled);
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Reads the mandatory closure fields from the cached task_closure_field entity, using the
	 * entries getPartialData returns for mandatory equal to TRUE. Group is dropped for project,
	 * milestone, general and cm_ tasks, and comments is dropped once the task already has a
	 * comment. An exception stops the filtering and is swallowed, leaving whatever was gathered so
	 * far. close_as_complete is removed in every case.
	 */
	private List<String> getCloseMandatoryFields(TaskBean taskBean) {
		List<String> toReturn = new ArrayList<String>();
		try {
			Entity ent = Entity.getByName("task_closure_field");
			CachedEntityHandler hdlr = (CachedEntityHandler) ent.getHandlerInstance();
			JSONArray array = hdlr.getPartialData(new Boolean[] {Boolean.TRUE}, "mandatory");
			for (int i=0; i<array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				toReturn.add(obj.get("field_name").toString());
			}
			String moduleName = taskBean.getAssociatedEntityName();
			if("project".equals(moduleName) || "milestone".equals(moduleName) || "general".equals(moduleName) || moduleName.startsWith("cm_")) {
				toReturn.remove("group");
			}
			if(taskBean.getHasComment()) {
				toReturn.remove("comments");
			}
		}catch (Exception e) {}
		toReturn.remove("close_as_complete");
		return toReturn;
	}
	
	/**
	 * Calls the no-argument getter named "get" plus the given suffix on the task, so
	 * "ScheduledEndTime" invokes getScheduledEndTime. getDeclaredMethod finds only methods
	 * declared on the class of TaskBean.getInstance() itself, so an inherited getter or an unknown
	 * suffix throws NoSuchMethodException.
	 */
	public Object invokeMethodToGetValue(String getMethod, TaskBean taskBean) throws Exception {
		Class[] params = new Class[]{};
		Object[] paramsObj = new Object[]{};
		String formMethodStr = "get" + getMethod;// No I18N
		Method formMethod = TaskBean.getInstance().getClass().getDeclaredMethod(formMethodStr, params);
		Object formValue = formMethod.invoke(taskBean, paramsObj);
		return formValue;
	}
	
	/**
	 * Turns the unfulfilled field names into localized labels and swaps the list brackets for
	 * parentheses, so a list printed as [Owner, Group] appears as (Owner, Group) inside the
	 * warning, which is added with code 8002.
	 */
	private void handleNotFullfilledFields(List<String> fieldsNotFullfilled) throws Exception {
		String I18NKeys = TaskClosingRulesUtil.getInstance().getMandatoryFieldsI18NedValues(fieldsNotFullfilled,
				false).toString();
		I18NKeys = I18NKeys.replace("[", "(");// No I18N
		I18NKeys = I18NKeys.replace("]", ")");// No I18N
		ArrayList params = new ArrayList();
		params.add(I18NKeys);
		addWarningMessage(SDPAPIUtil.getI18NString("sdp.task.complete.mandatory.notfullfilled"),
				8002, null, params.toArray());
	}

	/**
	 * Completes the parent request of a completed task. This happens when the global
	 * CLOSEPARENTREQUEST option for tasks is "true", checkAsscoEntityAllTaskCompletion reports no
	 * matching task left, and the request's current status is pending. Returns true only when
	 * completeRequest succeeds. Any exception along the way is logged and treated as false, so a
	 * failure here does not fail the task update.
	 */
	public Boolean completeParentRequest(JSONObject jsonObject) throws Exception {
		
		TaskBean taskBean = (TaskBean) jsonObject;
		String module = taskBean.getAssociatedEntityName();

		if (!taskBean.isCompleted()) {
			return false;
		}
		if ("request".equals(module)) { //NO I18N
			Long associatedEntityId = taskBean.getAssociatedEntityId();
			try {
				if (!"true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSEPARENTREQUEST", "Task"))) {//NO I18N
					return false;
				}
				if(checkAsscoEntityAllTaskCompletion(jsonObject)) {
					Boolean isPending = true;
					String prevStatus = WorkOrderUtil.getInstance().getWorkOrderStatus(associatedEntityId.toString());
					// A request with no status is treated as pending, so it can still be
					// completed.
					if (prevStatus != null) {
						isPending = HdServiceDeskUtil.getInstance().getIsPending(new Long(prevStatus));
					}
					if (isPending) {
						return completeRequest(associatedEntityId, "sdp.tasks.parentrequest.closedescription");
					}
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while updating request status", e);
			}
		}
		return false;
	}

    /**
     * Gathers the ids of every task linked to the parent through the module's link table, then
     * queries TaskDetails for those ids with the criteria from
     * getPendingCompletedTasksCriteria(false, false). Any matching row gives false; no match gives
     * true.
     */
    public Boolean checkAsscoEntityAllTaskCompletion(JSONObject jsonObject) throws Exception {
        TaskBean taskBean = (TaskBean) jsonObject;
        String module = taskBean.getAssociatedEntityName();
        Long associatedEntityId = taskBean.getAssociatedEntityId();
        String[] tableDetails = getTaskTableDetailsForModule(module);
        SelectQueryImpl dcSQL = new SelectQueryImpl(new Table(tableDetails[0]));
        dcSQL.addSelectColumn(Column.getColumn(tableDetails[0], "*"));
        dcSQL.setCriteria(new Criteria(Column.getColumn(tableDetails[0], tableDetails[1]), associatedEntityId, 0));
        ArrayList taskIds = new ArrayList();
        DataObject taskTableDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(dcSQL);
        if (taskTableDO != null) {
            Iterator taskRows = taskTableDO.getRows(tableDetails[0]);
            while (taskRows.hasNext()) {
                Row taskRow = (Row) taskRows.next();
                taskIds.add(taskRow.get("TASKID"));
            }
        }
        Criteria crit = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false, false);
        crit = crit.and(new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskIds.toArray(), 8));
        SelectQueryImpl sql = new SelectQueryImpl(new Table("TaskDetails"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
        sql.setCriteria(crit);
        DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
        if (dob.containsTable("TaskDetails")) {
            return false; // Do not proceed with status completion
        }
        return true;
    }

    /**
     * Restores the status, completion percentage and actual end from the previous bean. Without a
     * previous bean, the task falls back to the Open status, 0 percent and a null actual end.
     */
    public void revertTaskCompletionUpdates(JSONObject oldInputJson, JSONObject inputJson) throws Exception {
	TaskBean oldBean = oldInputJson != null ? (TaskBean) oldInputJson : null;
	inputJson.put("status", oldBean != null ? EntityBeanUtil.getTempObject("status", oldBean.getStatusId()) : EntityBeanUtil.getTempObject("status", HdServiceDeskUtil.getInstance().getStatusID("Open")));
	inputJson.put("percentage_completion", oldBean != null ? oldBean.optLong("percentage_completion") : 0L);
	inputJson.put("actual_end_time", oldBean != null ? oldBean.optJSONObject("actual_end_time") : null);
    }

    /**
     * Replaces the task's reminder. On anything other than add, the old reminder is deleted first,
     * so an update that removes the start time, owner or lead time leaves no reminder. A new one
     * is scheduled only when the start time, a nonzero remind-before value and an owner are all
     * present and the reminder moment still lies in the future. For example, a start of 10:00 with
     * remindBefore 900,000 gives 09:45 in the JVM's default time zone, passed on as hour 9 and
     * minute 45.
     */
    public void addTaskReminder(JSONObject inputJson) throws Exception {
        TaskBean taskBean = (TaskBean) inputJson;
        if (APIContext.getAPIRequest().operation != EntityOperation.ADD) {
            TaskReminderUtils.getInstance().deleteTaskReminder(taskBean.getTaskID());
        }
        if (taskBean.getScheduledStartTime() != null && taskBean.getRemindBefore() != 0 && taskBean.getOwner() != null) {
            Long dateDiff = null;
            int hrs = 0, mins = 0;
            // remindBefore is subtracted straight from the start timestamp, so both are in
            // milliseconds.
            dateDiff = new Long(taskBean.getScheduledStartTime()) - taskBean.getRemindBefore();
            if (dateDiff > System.currentTimeMillis()) {
                Date dateObj = new Date(dateDiff);
                Calendar cal = Calendar.getInstance();
                cal.setTime(dateObj);
                hrs = cal.get(Calendar.HOUR_OF_DAY);
                mins = cal.get(Calendar.MINUTE);
                new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskBean.getTaskID(), 0);
                taskReminder(taskBean.getTaskID().toString(), taskBean.getOwnerId().toString(), cal, new Integer(hrs), new Integer(mins));
            }
        }
    }

    /**
     * Schedules a one-time event named taskId_ownerId at the given hour and minute. It then stores
     * a TaskDetailsReminder row linking the task id to the INSTANCE_ID of the Task_Input row the
     * scheduler returned.
     */
    public void taskReminder(String taskId, String ownerId, Calendar cal, Integer remHours, Integer remMinutes) throws Exception {
        String scheduleName = taskId + "_" + ownerId;
        DataObject schRem = TaskReminderUtils.getInstance().scheduleEventOnce(scheduleName, remHours, remMinutes, cal);
        Row schRow = schRem.getRow("Task_Input");
        String instanceId = schRow.get("INSTANCE_ID").toString();
        Row taskSchRemRow = new Row("TaskDetailsReminder");
        taskSchRemRow.set("TASKID", taskId);
        taskSchRemRow.set("INSTANCE_ID", instanceId);
        DataObject dob = ResourcesUtil.getInstance().constructDataObject();
        dob.addRow(taskSchRemRow);
        ResourcesUtil.getInstance().add(dob);
    }

    /**
     * Adjusts status-related fields while a task is saved. A status counts as completed when it is
     * not pending; in the "closed" closing-rules mode it counts only when it is the Closed status.
     * On update, dependency checks can block a reopen or a completion, the closing rules can roll
     * a completion back, and a successful completion sets 100 percent and an actual end. On add
     * the same completion checks apply, and an unfinished task whose end lies ahead has
     * is_escalated reset.
     */
    public void taskCompletionUpdates(APIRequest apiRequest, EntityBeanObject currentBeanObject, Map<String, FieldDiff> diff) throws Exception {
        EntityOperation operation = apiRequest.operation;
	Long statusId = currentBeanObject.getJSONObject("status").getLong("id");
        Long prePercentageCompletion = currentBeanObject.optLong("percentage_completion");
	JSONObject preActualEnd = currentBeanObject.optJSONObject("actual_end_time");
	// getIsPending is asked about the new status; anything not pending counts as completed until
	// the closing-rules mode is applied.
	boolean newStatusisCompleted = !HdServiceDeskUtil.getInstance().getIsPending(statusId);
	String closeAsCompleted = TaskClosingRulesUtil.getInstance().getTaskClosingRulesStatus();
        String associated_entity = currentBeanObject.get("associated_entity").toString();
	// In this mode a non-pending status other than Closed no longer counts as completed.
	if ("closed".equals(closeAsCompleted)) { // OnClosing Rules
            Long closedStatusID = HdServiceDeskUtil.getInstance().getStatusID("Closed");
            newStatusisCompleted = closedStatusID.equals(statusId);
	}
	if (operation.equals(EntityOperation.UPDATE)) {
	    // The old bean comes from the auth info; when it is missing, the update path makes no
	    // changes at all.
	    JSONObject oldBeanObj = apiRequest.authInfo.oldBean;
	    if (oldBeanObj != null) {
		Long oldStatusId = oldBeanObj.getJSONObject("status").getLong("id");
		boolean oldStatusisPending = HdServiceDeskUtil.getInstance().getIsPending(oldStatusId);
                if (diff.containsKey("status")) { // Status Change
		    // The bean stores its id as a String, so it is parsed before the dependency checks.
		    Long taskID = Long.parseLong((String) currentBeanObject.get("id"));
                    // Reopen check: moving from a completed status to a pending one is blocked
                    // while a child task is completed, unless top-bottom propagation is on.
                    // Completion check: moving to a completed status is blocked while a parent
                    // task is uncompleted, unless auto close is on. In both cases the helper adds
                    // the warning and restores the old values, and the early return also skips the
                    // scheduled end check below.
                    if (!AutoCalculationUtil.isTopBottomPropagation() && !newStatusisCompleted && !oldStatusisPending && handleTaskReOpen(oldBeanObj, currentBeanObject, taskID)) {
			return;// return if it has completed child task
		    } else if(!AutoCalculationUtil.isAutoClose() && newStatusisCompleted && hasUnCompletedParentTask(oldBeanObj, currentBeanObject, taskID)) {
			return;// return if it has uncompleted parent task
		    }
		    if (newStatusisCompleted) {
                        // When the closing rules fail, the status, percentage and actual end are
                        // put back to the old bean's values, and the task is treated as not
                        // completed for the escalation check below.
                        if (!canCompleteTask(currentBeanObject)) {
                            newStatusisCompleted = false;
                            currentBeanObject.put("status", EntityBeanUtil.getTempObject("status", Long.valueOf(oldBeanObj.getJSONObject("status").getLong("id"))));
                            currentBeanObject.put("percentage_completion", oldBeanObj.optLong("percentage_completion"));
                            currentBeanObject.put("actual_end_time", oldBeanObj.optJSONObject("actual_end_time"));
                        } else {
                            // A completion sets 100 percent and keeps the first actual end found,
                            // in this order: the incoming value, the stored one, then the current
                            // time. For the first two only the value part is copied, as a string.
                            currentBeanObject.put("percentage_completion", 100);
                            JSONObject actualEnd = new JSONObject();
                            if (!JSONObject.NULL.equals(currentBeanObject.opt("actual_end_time"))) {
                                actualEnd.put("value", currentBeanObject.optJSONObject("actual_end_time").optString("value"));
                            } else if (!JSONObject.NULL.equals(oldBeanObj.opt("actual_end_time"))) {
                                actualEnd.put("value", oldBeanObj.optJSONObject("actual_end_time").optString("value"));
                            } else {
                                actualEnd.put("value", System.currentTimeMillis());
                            }
                            currentBeanObject.put("actual_end_time", actualEnd);
                        }
		    } else if (!oldStatusisPending) {
			// Moving from a completed status to a pending one rewrites the status as a temp object
			// with the same id and resets the percentage to 0. It also clears the actual end,
			// except for project and milestone tasks, which keep it.
			currentBeanObject.put("status", EntityBeanUtil.getTempObject("status", Long.valueOf(currentBeanObject.getJSONObject("status").getLong("id"))));
			currentBeanObject.put("percentage_completion", 0);
                        if (!associated_entity.equals("project") && !associated_entity.equals("milestone")) {
                            currentBeanObject.put("actual_end_time", JSONObject.NULL);
                        }
		    }
                } if (diff.containsKey("scheduled_end_time")) {
                    // This block is a separate if, so it also runs after a status change that did
                    // not return early. Moving the end into the future on an unfinished task
                    // clears is_escalated, which lets canTriggerTaskEscalation pass again.
                    Object oldScheduledEnd = oldBeanObj.opt("scheduled_end_time");
                    JSONObject newScheduledEndObj = currentBeanObject.optJSONObject("scheduled_end_time");
                    Long newScheduledEnd = newScheduledEndObj != null ? newScheduledEndObj.optLong("value") : 0L;
                    // opt returns Java null for a missing key, which passes the JSON null test, so
                    // only an explicit JSON null old end blocks the reset.
                    if (oldScheduledEnd != JSONObject.NULL && !newStatusisCompleted && newScheduledEnd > System.currentTimeMillis()) {
                        currentBeanObject.put("is_escalated", false);
                    }
                }
            }
        } else if (operation.equals(EntityOperation.ADD)) {
            // On add there is no old bean. A completion that fails the closing rules falls back to
            // the Open status and to the percentage and actual end the request brought in.
            if (newStatusisCompleted) {
                if (!canCompleteTask(currentBeanObject)) {
                    newStatusisCompleted = false;
                    currentBeanObject.put("status", EntityBeanUtil.getTempObject("status", HdServiceDeskUtil.getInstance().getStatusID("Open")));
                    currentBeanObject.put("percentage_completion", prePercentageCompletion);
                    currentBeanObject.put("actual_end_time", preActualEnd);
                } else {
                    currentBeanObject.put("percentage_completion", 100);
                    // An actual end sent with the new task is kept; an absent or JSON null one is
                    // filled with the current time.
                    if (JSONObject.NULL.equals(currentBeanObject.opt("actual_end_time"))) {
                        currentBeanObject.put("actual_end_time", new JSONObject().put("value", System.currentTimeMillis())); //No I18N
                    }
                }
            }
            // optLong reads the stored end as a number; when that number is later than now on an
            // unfinished task, is_escalated is set to false.
            long newScheduledEnd = currentBeanObject.optLong("scheduled_end_time");
            if (!newStatusisCompleted && newScheduledEnd > System.currentTimeMillis()) {
                currentBeanObject.put("is_escalated", false);
            }
        }
    }

    /**
     * Returns true when TaskDependencyUtil reports a completed child task, after adding a warning
     * and rolling the task back to its old status, percentage and actual end. Any exception is
     * printed and reported as false, which lets the reopen go ahead.
     */
    private boolean handleTaskReOpen(JSONObject oldBeanObject, JSONObject currentBeanObject, Long taskID) {
        try {
            Boolean hasCompletedChild = TaskDependencyUtil.getInstance().hasCompletedChildTask(taskID, false);
	    String msg = "sdp.tasks.reopen.childcompleted.infomsg";
	    if (!hasCompletedChild) {
		return false;
	    }
            addWarningMessage(msg, 0, null, null);
            revertTaskCompletionUpdates(oldBeanObject, currentBeanObject);
	    return true;
	} catch (Exception e) {
	    e.printStackTrace();
	    return false;
	}
    }

    /**
     * Mirror of handleTaskReOpen for closing. A task with an uncompleted parent gets the
     * parent-not-closed warning and is rolled back. An exception is printed and lets the
     * completion go ahead.
     */
    public boolean hasUnCompletedParentTask(JSONObject oldBeanObject, JSONObject currentBeanObject, Long taskID) {
    	try {
	    Boolean hasUnCompletedTask = TaskDependencyUtil.getInstance().hasUnCompletedParentTask(taskID, false);   
	    if (!hasUnCompletedTask) {
		return false;
	    }
	    addWarningMessage("sdp.tasks.close.parentnotclosed.infomsg", 0, null, null);
	    revertTaskCompletionUpdates(oldBeanObject, currentBeanObject);
	    return true;
	} catch (Exception e) {
	    e.printStackTrace();
	    return false;
	}
    }

    /**
     * Adds a warning to the current request's response at most once per request, tracked by the
     * addedWarningMessage transient value, except in bulk operations, where every call adds one.
     * The message form follows the code: 0 gives a plain localized text, a nonzero code with
     * params gives a formatted text, and a nonzero code without params also names the field.
     */
    public void addWarningMessage(String msg, int errorcode, String field, Object[] params) {
	APIRequest apiRequest = APIContext.getAPIRequest();
	// The flag is true when no warning has been added yet, so the condition below reduces to:
	// first warning, or a bulk operation.
	boolean addedWarningMessage = apiRequest.getTransientValue("addedWarningMessage") == null;
	if (addedWarningMessage || (!addedWarningMessage && apiRequest.isBulkOperation())) {
	    Message message = null;
	    if (errorcode == 0) {
		message = new Message(MessageType.WARNING, SDPAPIUtil.getI18NString(msg));
	    } else if (params != null) {
		message = new Message(MessageType.WARNING, errorcode, SDPAPIUtil.getI18NString(msg, params));
	    } else {
		message = new Message(MessageType.WARNING, errorcode, SDPAPIUtil.getI18NString(msg), field);
	    }
		
	    EntityMessages entityMessages = new EntityMessages();
	    entityMessages.addMessageObj(message);
	    apiRequest.er.addMessages(entityMessages);
	    apiRequest.setTransientValue("addedWarningMessage", "yes");
	}
    }

    /**
     * Checks that a task is not both assigned and marked at once and strips whichever side loses.
     * It then returns, and stores as the transient markOrAssign, whether the task ends up "marked"
     * or "assigned". For project, milestone, general and cm_ tasks only the owner pair counts. For
     * other parents, owner and group form the assign side and marked owner and marked group the
     * mark side. Templates may carry both sides; the side the user typed in wins.
     */
    public String validateMarkAssignGroupTech(EntityBeanObject oldBean, EntityBeanObject currentBean, APIRequest apiRequest, boolean isFromTemplate) throws SDPAPIException {
        // The associated entity comes from the transient value set by setModuleAndSiteID, so that
        // method must run first.
        String parentModule = (String) apiRequest.getTransientValue("associated_entity");
        boolean modulePMGCheck = "project".equals(parentModule) || "milestone".equals(parentModule) || "general".equals(parentModule) || parentModule.startsWith("cm_"); // No I18N
        if (apiRequest.operation.equals(EntityOperation.ADD)) {
            JSONObject owner = currentBean.optJSONObject("owner");
            JSONObject marked_owner = currentBean.optJSONObject("marked_owner");
            JSONObject group = currentBean.optJSONObject("group");
            JSONObject marked_group = currentBean.optJSONObject("marked_group");
	    boolean templateValidation = false;
	    boolean isOwnerUserGivenField = currentBean.isUserGivenField("owner");
	    boolean isMarkedOwnerUserGivenField = currentBean.isUserGivenField("marked_owner");
            if (modulePMGCheck) {
                // Owner and marked owner together are allowed only from a template, and even then
                // not when the user typed in both.
                if (marked_owner != null && owner != null) {
		    if (!isFromTemplate) {
			throw new SDPAPIException(4001, "owner");
		    }
		    if (isOwnerUserGivenField && isMarkedOwnerUserGivenField) {
			throw new SDPAPIException(4001, "owner");
		    }
		    // When only one side was typed in, the template's value for the other side is dropped,
		    // so the user's choice wins.
		    if (isOwnerUserGivenField) { // user wants to assign from template
			currentBean.remove("marked_owner"); // remove the marked keys
		    }
		    if (isMarkedOwnerUserGivenField) { // user wants to mark from template
			currentBean.remove("owner");
		    }
                }
            }else{
		// True exactly when at least one assign-side value and at least one mark-side value are
		// present. For example, owner plus marked_group makes it true; owner plus group alone
		// makes it false, because the mark-side test then fails.
		if ((marked_owner != null || marked_group != null || group != null || owner != null) && (((marked_owner == null && marked_group == null) || owner != null || group != null) && ((owner == null && group == null) || marked_owner != null || marked_group != null))) {
		    templateValidation = true;
		    if (!isFromTemplate) {
			throw new SDPAPIException(4001, "owner/group");
		    }
		} 
		if (templateValidation) { // to differentiate whether template is used or not
		    boolean isGroupUserGivenField = currentBean.isUserGivenField("group");
		    boolean isMarkedGroupUserGivenField = currentBean.isUserGivenField("marked_group");
		    // With both sides in the input, a user-typed value on each side, in any owner/group
		    // pairing, is a conflict.
		    if ((isOwnerUserGivenField && isMarkedOwnerUserGivenField) || (isGroupUserGivenField && isMarkedGroupUserGivenField) || (isOwnerUserGivenField && isMarkedGroupUserGivenField) || (isMarkedOwnerUserGivenField && isGroupUserGivenField)) {
			throw new SDPAPIException(4001, "owner/group");
		    }
		    if (isOwnerUserGivenField || isGroupUserGivenField) {
			currentBean.remove("marked_owner");
			currentBean.remove("marked_group");
		    }
		    if (isMarkedOwnerUserGivenField || isMarkedGroupUserGivenField) {
			currentBean.remove("owner");
			currentBean.remove("group");
		    }
		}
            }
        }
        
	// On update, the tracked JSON keys of the input bean decide which fields the caller touched,
	// and the old bean decides what was set before.
	if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
            List trackedJSONKeys = apiRequest.inputData.getCurrentBeanObject().getTrackedJSONKeys();
	    boolean oldBeanOwner = !oldBean.isNull("owner");
	    boolean oldBeanMarkedOwner = !oldBean.isNull("marked_owner");
            boolean newBeanMarkedOwner = trackedJSONKeys.contains("marked_owner");
            boolean newBeanOwner = trackedJSONKeys.contains("owner");
            boolean newBeanMarkedGroup = trackedJSONKeys.contains("marked_group");
            boolean newBeanGroup = trackedJSONKeys.contains("group");
            if (modulePMGCheck) {
		// For these parents, sending owner and marked_owner in one update is rejected, template or
		// not.
		if (newBeanMarkedOwner && newBeanOwner) {
		    throw new SDPAPIException(4001, "owner");
		}
		// From a template the touched side wins, and the other side is cleared with JSON null.
		if (isFromTemplate) {
		    if (newBeanOwner) {
			currentBean.put("marked_owner", JSONObject.NULL);
		    } 
		    if (newBeanMarkedOwner) {
			currentBean.put("owner", JSONObject.NULL);
		    }
		} else if (oldBeanOwner && newBeanMarkedOwner) {
		    // Marking a task that already has an owner is rejected for the mark operation; for
		    // other operations it is ignored by dropping marked_owner from the input.
		    if ("mark".equals(apiRequest.convenienceOperationName)) { //No I18N
			throw new SDPAPIException("sdp.api.v3.validation.markassign.invalid", 4001);
		    } else {
			currentBean.remove("marked_owner");
		    }
		} else if (oldBeanMarkedOwner && newBeanOwner) {
		    // Assigning a task that was only marked clears the mark, since the assignment replaces
		    // it.
		    currentBean.put("marked_owner", JSONObject.NULL);
		}
            } else {
                boolean oldBeanGroup = !oldBean.isNull("group");
                boolean oldBeanMarkedGroup = !oldBean.isNull("marked_group");
		// Same rule as on add, applied to touched keys: an update touching both the assign side
		// and the mark side is rejected.
		if ((newBeanMarkedOwner || newBeanMarkedGroup || newBeanOwner || newBeanGroup) && (((!newBeanMarkedOwner && !newBeanMarkedGroup) || newBeanOwner || newBeanGroup) && ((!newBeanOwner && !newBeanGroup) || newBeanMarkedOwner || newBeanMarkedGroup))) {
		    throw new SDPAPIException(4001, "owner/group");
		}
		if (isFromTemplate) {
		    if (newBeanOwner || newBeanGroup) {
			currentBean.put("marked_owner", JSONObject.NULL);
			currentBean.put("marked_group", JSONObject.NULL);
		    }
		    if (newBeanMarkedOwner || newBeanMarkedGroup) {
			currentBean.put("owner", JSONObject.NULL);
			currentBean.put("group", JSONObject.NULL);
		    }
		} else if ((oldBeanGroup || oldBeanOwner) && (newBeanMarkedGroup || newBeanMarkedOwner)) {
		    // A task that already has an owner or group cannot be marked through the mark
		    // operation; for other operations the marked values are dropped from the input.
		    if ("mark".equals(apiRequest.convenienceOperationName)) { // No I18N
			throw new SDPAPIException("sdp.api.v3.validation.markassign.invalid", 4001);
		    } else {
			currentBean.remove("marked_owner");
			currentBean.remove("marked_group");
		    }
		} else if ((oldBeanMarkedGroup || oldBeanMarkedOwner) && (newBeanGroup || newBeanOwner)) {
		    // An assignment on a task that was marked clears both marked values.
		    currentBean.put("marked_owner", JSONObject.NULL);
		    currentBean.put("marked_group", JSONObject.NULL);
		}
            }
        }
        // The result is decided on the final bean: any non-null marked owner or marked group makes
        // it "marked".
        String markOrAssign = "assigned"; //No I18N
        if (!currentBean.isNull("marked_owner") || !currentBean.isNull("marked_group")) {
            markOrAssign = "marked"; //No I18N
        }
        apiRequest.setTransientValue("markOrAssign", markOrAssign); //No I18N
        return markOrAssign;
    }

    /**
     * Chooses the ordering index for a new task. General and project tasks get -1 without a
     * lookup. Release and change tasks get the getMaxIndex result limited to tasks in the same
     * stage, and other parents the unrestricted getMaxIndex result.
     */
    public Long getNewTaskIndex(APIRequest apiRequest, String parentModule) throws Exception {
        Long maxIndex = null;
        if("general".equals(parentModule) || "project".equals(parentModule)){
            maxIndex = -1L;
        }else if("release".equals(parentModule) || "change".equals(parentModule)){
            // The stage comes from the incoming bean, so release and change tasks must be created
            // with a stage.
            Long stageID = apiRequest.inputData.getCurrentBeanObject().getEntityBeanObject("stage").getId();
            Rule stageRule = RuleParser.getRule(RuleParser.getCriteriaObject("stage.id", stageID, 0));
            maxIndex = EntityOrganizeUtil.getInstance().getMaxIndex("index", apiRequest, stageRule);
        } else {
            maxIndex = EntityOrganizeUtil.getInstance().getMaxIndex("index", apiRequest);
        }
        return maxIndex;
    }

	/**
	 * Works out the parent module, parent id and site of a task and stores them as the transient
	 * values associated_entity, associated_entityID and site. On add they come from the navigation
	 * path: a release parent is first merged with its full record, a milestone parent takes the
	 * project id and site from the grandparent, and other parents supply their site only when
	 * sites are enabled. A site is kept only when active. On update they come from the stored bean
	 * and the path. The parent id stays 0 when nothing sets it.
	 */
	public String setModuleAndSiteID(EntityBeanObject currentBean, APIRequest apiRequest, String parentModule) throws Exception {
		Long parentId = 0L;
		NavigationInfo nv = apiRequest.navigationInfo;

		Object siteObj = null;
		if (EntityOperation.ADD.equals(apiRequest.operation)) {
			if (nv != null && nv.getParentEntity() != null) {
				EntityBeanObject parentBean = nv.getParentBean();
				parentModule = nv.getParentEntity().getName();
				if ("release".equals(parentModule)) {
					EntityBeanObject releaseObj = ReleaseUtil.getInstance().getParentReleaseObject(apiRequest);
					// After the full release object is merged in, the bean is flagged as not
					// partial.
					parentBean.merge(releaseObj);
					parentBean.setPartialObject(false);
				}
				parentBean.opt(EntityFields.getFieldByName(nv.getParentEntity(), "description"));
				parentId = nv.getParentId();
				Object site = null;
				if ("milestone".equals(parentModule)) {
					NavigationInfo grandParentInfo = nv.getGrandParentInfo();
					// Tasks under a milestone record the project id taken from the grandparent,
					// not the milestone id.
					parentId = grandParentInfo.getParentId();
					site = grandParentInfo.getParentBean().opt("site");
				}
				else if (ServiceDeskUtil.getInstance().isSiteEnabled()) {
					site = parentBean.opt("site");
				}
				// The site may be absent or JSON null; either way the task gets no site from the
				// parent.
				if (site != JSONObject.NULL && site != null) {
					Long siteID = ((JSONObject) site).getLong("id");
					if (ServiceDeskUtil.getInstance().isActiveSite(siteID)) {
						siteObj = EntityBeanUtil.getTempObject("site", siteID);
					}
				}
			}
		}
		else {
		   parentModule = (String) currentBean.get("associated_entity");
		   if ("milestone".equals(parentModule) && nv != null) {
			   // A milestone task takes the grandparent's id when the path has one, else the
			   // direct parent id; general tasks keep 0.
			   parentId = nv.getGrandParentInfo() != null ? nv.getGrandParentInfo().getParentId() : nv.getParentId();
		   }
		   else if (!"general".equals(parentModule) && nv != null) {
			   parentId = nv.getParentId();
		   }
		   siteObj = currentBean.optJSONObject("site");
		}
		apiRequest.setTransientValue("associated_entity", parentModule);
		apiRequest.setTransientValue("associated_entityID", parentId);
		// The site is written to the bean and the request only when one was found, so an existing
		// site on the bean is not cleared here.
		if (siteObj != null && siteObj != JSONObject.NULL) {
			currentBean.put("site", siteObj);
			apiRequest.setTransientValue("site", siteObj);
		}
		return parentModule;
	}

   /**
    * Validates the chosen group and owner against the task's site and turns them into ids, using
    * the marked_ keys when markOrAssign is "marked". It runs on add, on a change to the owner or
    * group key in use, or for template input. An invalid value that the request sets or changes is
    * an error, except from templates, where an invalid owner is dropped. An unchanged invalid
    * value on update is not an error, and the validated result, possibly null, is written back.
    */
   public void validateAndSetSGT(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest,boolean isFromTemplate) throws Exception {
	   EntityOperation operation = apiRequest.operation;

	   Object markOrAssign = apiRequest.getTransientValue("markOrAssign");
	   String ownerKeyName = markOrAssign.equals("marked") ? "marked_owner" : "owner";
	   String groupKeyName = markOrAssign.equals("marked") ? "marked_group" : "group";

	   TaskBean newBean = (TaskBean) currentBean;
	   boolean updateValues = true;
	   JSONObject oldBeanObject = operation.equals(EntityOperation.UPDATE) ? apiRequest.authInfo.oldBean : null;
	   TaskBean oldBean = (TaskBean) oldBeanObject;
	   if (operation.equals(EntityOperation.ADD) || diff.containsKey(ownerKeyName) || diff.containsKey(groupKeyName) || isFromTemplate) {
		   Long oldGroupId = oldBean == null ? null : oldBean.getGroupId();
		   Long oldTechId = oldBean == null ? null : oldBean.getOwnerId();
		   // getGroupId on the new bean decides whether a group was sent. The JSON under the key
		   // in use goes to QueueUtil together with the site and the old group id.
		   if (newBean.getGroupId() != null) {
			   JSONObject groupJson = currentBean.optJSONObject(groupKeyName);
			   Long groupId = QueueUtil.getInstance().validateAndGetGroupIdForWorkOrderAPI(groupJson, newBean.getSiteId(), oldGroupId);
			   // An unresolvable group fails an add or a change of group unless it comes from a
			   // template; otherwise the null result is written back below.
			   if (groupId == null && (operation.equals(EntityOperation.ADD) || !newBean.getGroupId().equals(oldGroupId)) && !isFromTemplate) {
				   throw new SDPAPIException("sdp.api.v3.validation.sgt.invalid", APICodes.CodeEnum.SGT_VALIDATION_FAILED.getCode(), groupKeyName);
			   }
			   if (updateValues) {
				   newBean.setGroupId(groupId, groupKeyName);
			   }
		   }
		   if (newBean.getOwnerId() != null) {
			   updateValues = true;
			   JSONObject techJson = currentBean.optJSONObject(ownerKeyName);
			   // The owner is validated against the site and against the group already resolved
			   // above.
			   Long technicianId = HdUserAdminUtil.getInstance().validateAndGetTechIdForWorkOrderAPI(techJson, newBean.getSiteId(), newBean.getGroupId());
			   // Template add fallback: an owner valid for the site but outside the group is
			   // accepted, and the group is cleared so the pair stays consistent.
			   if (technicianId == null && isFromTemplate && operation.equals(EntityOperation.ADD)) {
				   technicianId = UserAdminUtil.getInstance().validateAndGetTechIdForWorkOrderAPI(techJson, newBean.getSiteId());
				   if (technicianId != null) {
					   newBean.setGroupId(null, groupKeyName);
					   updateValues = true;
				   }
			   }
			   // On update, when the group stayed the same but the owner changed to one that does
			   // not validate, the error is raised here. String.valueOf lets two null ids compare
			   // equal as "null".
			   if (technicianId == null && operation.equals(EntityOperation.UPDATE)) {
				   Boolean isGroupChanged = !(String.valueOf(newBean.getGroupId())).equals(String.valueOf(oldBean.getGroupId()));
				   Boolean isTechChanged = !(String.valueOf(newBean.getOwnerId())).equals(String.valueOf(oldBean.getOwnerId()));
				   if (!isGroupChanged && isTechChanged) {
					   throw new SDPAPIException("sdp.api.v3.validation.sgt.invalid",
							   APICodes.CodeEnum.SGT_VALIDATION_FAILED.getCode(), ownerKeyName);
				   }
			   }
			   // From a template, an invalid owner is removed from the input and nothing is
			   // written. Otherwise, an add or an owner change with no valid id is an error.
			   if (technicianId == null && (operation.equals(EntityOperation.ADD) || !newBean.getOwnerId().equals(oldTechId))) {
				   if (!isFromTemplate) {
					   throw new SDPAPIException("sdp.api.v3.validation.sgt.invalid", APICodes.CodeEnum.SGT_VALIDATION_FAILED.getCode(), ownerKeyName);
				   } else {
					   updateValues = false;
					   newBean.remove(ownerKeyName);
				   }
			   }
			   if (updateValues) {
				   newBean.setOwnerId(technicianId, ownerKeyName);
			   }
		   }
	   }

   }

   	/**
   	 * Finds dependent tasks that can now be notified: TaskNotifyUtil supplies the dependents,
   	 * their parent map and the parents still pending. On a delete, the deleted task is taken out
   	 * of the pending parents so it no longer holds its dependents back.
   	 */
   	public ArrayList<Long> getDependentsToNotify(DataObject dob, Long taskID, EventType operation) throws Exception {
   		TaskNotifyUtil taskNotifyUtil = TaskNotifyUtil.getInstance();
   		ArrayList dependList = taskNotifyUtil.getTaskDependentsList(dob, taskID);
		HashMap dependParentMap = taskNotifyUtil.getDependentsParentMap(dob, dependList);
		ArrayList unClosedParents = taskNotifyUtil.getPendingParents(dob, dependList);
		if(unClosedParents.contains(taskID) && operation.equals(EventType.DELETE)){
			unClosedParents.remove(taskID);
		}
		ArrayList<Long> canNotifyList = TaskNotifyUtil.getInstance().getCanNotifyDependents(dependList, dependParentMap, unClosedParents);
   		return canNotifyList;
   	}

	/**
	 * Reads the owner of the task's parent record. Each module has its own table, id column and
	 * owner column, with change and release using TECHNICIANID. Unknown modules give null.
	 */
	public Long getAssociatedEntityOwnerID(JSONObject associatedEntityJSON,String associatedEntityName) throws Exception {
		Long ownerID =null;
		Long parentID = associatedEntityJSON.getLong("id");
		switch(associatedEntityName){
			case "request" : ownerID = getOwnerID(parentID,"WorkOrderStates","WORKORDERID","OWNERID");
					                  break;
			case "problem" : ownerID = getOwnerID(parentID,"Problem","PROBLEMID","OWNERID");
					                  break;
			case "change" : ownerID = getOwnerID(parentID,"ChangeDetails","CHANGEID","TECHNICIANID");
					                  break;
			case "release" : ownerID = getOwnerID(parentID,"ReleaseDetails","RELEASEID","TECHNICIANID");
					                  break;
			case "project" : ownerID = getOwnerID(parentID,"ProjectDetails","PROJECTID","OWNERID");
					                  break;
			case "milestone" : ownerID = getOwnerID(parentID,"MileStoneDetails","MILESTONEID","OWNERID");
					                  break;
			default : break;
		}
		return ownerID;
	}

   
   	/**
   	 * Fetches the rows matching the id and returns the owner column of the first one, or null when
   	 * no row exists.
   	 */
   	public Long getOwnerID(Long id,String tableName,String colummName,String ownerColumnName) throws Exception{ 
   		DataObject parentDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(tableName, new Criteria(Column.getColumn(tableName, colummName), id, 0));
		if (parentDO.containsTable(tableName)) {
			return (Long) parentDO.getFirstValue(tableName, ownerColumnName);
		}
		return null;
   	}

	/**
	 * Recomputes ESTIMATEDEFFORT in milliseconds from the three effort columns, treating a missing
	 * part as 0 and a day as 24 hours. For example, 1 day, 2 hours and 30 minutes give (86,400 +
	 * 7,200 + 1,800) × 1,000 = 95,400,000. When all three are null, the column is set to null.
	 */
	public void setEstimatedEffort(Row row){
		Long estEffDays = (Long)row.get("ESTIMATEDEFFORTDAYS");
		Long estEffHours = (Long)row.get("ESTIMATEDEFFORTHOURS");
		Long estEffMinutes = (Long)row.get("ESTIMATEDEFFORTMINUTES");
		Long estEffort = null;
		if(estEffDays!=null || estEffHours!=null || estEffMinutes!=null){
			if(estEffDays==null){ estEffDays = 0L; }
			if(estEffHours==null){ estEffHours = 0L; }
			if(estEffMinutes==null){ estEffMinutes = 0L; }
			estEffort = (estEffDays.intValue() * 24 * 60 * 60 + estEffHours.intValue() * 60 * 60 + estEffMinutes.intValue() * 60) * 1000L;
		}
		row.set("ESTIMATEDEFFORT",estEffort);
	}

    /**
     * Builds the API path of a task from its parent and turns it into NavigationInfo. Milestone
     * and milestone template parents get their project or project template prefix, so task 5 under
     * milestone 7 of project 3 becomes /projects/3/milestones/7/tasks/5. A task with no parent, or
     * with a parent not listed here such as a release, gets /tasks/5. Errors are logged and give
     * null.
     */
    public static NavigationInfo getTaskNavigationInfo(Long taskId) throws Exception {
        String taskLink = "";
        try {
            Map<Long, Pair<Entity, Long>> assocEntityId = SDPAPIUtil.getAssociatedEntityIds(com.calvodex.sdpod.v3api.entity.Entity.getByName("task"), new Long[]{taskId});
            if(!assocEntityId.isEmpty()) {
                String parentModuleName = assocEntityId.get(taskId).getLeft().getName();
                Long parentID = assocEntityId.get(taskId).getRight();
                if (parentModuleName.equalsIgnoreCase("request")) {
                    taskLink = "/requests/" + parentID;
                } else if (parentModuleName.equalsIgnoreCase("problem")) {
                    taskLink = "/problems/" + parentID;
                } else if (parentModuleName.equalsIgnoreCase("change")) {
                    taskLink = "/changes/" + parentID;
                } else if (parentModuleName.equalsIgnoreCase("project")) {
                    taskLink = "/projects/" + parentID;
                } else if (parentModuleName.equalsIgnoreCase("milestone")) {
                    taskLink = "/milestones/" + parentID;
                    Map<Long, Pair<Entity, Long>> projectIDMap = SDPAPIUtil.getAssociatedEntityIds(com.calvodex.sdpod.v3api.entity.Entity.getByName("milestone"), new Long[]{parentID});
                    if(!projectIDMap.isEmpty()) {
                        taskLink = "/projects/" + projectIDMap.get(parentID).getRight() + taskLink;
                    }
                } else if (parentModuleName.equalsIgnoreCase("project_template")) {
                    taskLink = "/project_templates/" + parentID;
                } else if (parentModuleName.equalsIgnoreCase("milestone_template")) {
                    taskLink = "/milestone_templates/" + parentID;
                    Map<Long, Pair<Entity, Long>> projectTemplateIDMap = SDPAPIUtil.getAssociatedEntityIds(com.calvodex.sdpod.v3api.entity.Entity.getByName("milestone_template"), new Long[]{parentID});
                    if(!projectTemplateIDMap.isEmpty()) {
                        taskLink = "/project_templates/" + projectTemplateIDMap.get(parentID).getRight() + taskLink;
                    }
                }
            }
            taskLink = taskLink + "/tasks/" + taskId;
            return APIFrameworkUtil.getNavigationInfo(taskLink);
        }
        catch(Exception ex) {
            LOGGER.log(Level.INFO,ex.getMessage(),ex);
            return null;
        }
    }

    /**
     * When the current path ends at a task with nothing above it, rebuilds NavigationInfo so the
     * task carries its full parent path as grandparent info and the given field as referring
     * field. Any other info is returned unchanged.
     */
    public NavigationInfo getModifiedNavInfoForTask(String refFieldName, Long entityId, NavigationInfo info) throws Exception{
		if (info != null && info.getParentEntity().getName().equals("task") && info.getGrandParentInfo() == null) {
			Long taskId = null;
			taskId = info.getParentId();
			com.calvodex.sdpod.v3api.entity.Entity taskEntity = com.calvodex.sdpod.v3api.entity.Entity.getByName("task");
			Field refField = com.calvodex.sdpod.v3api.entity.EntityFields.getFieldByName(taskEntity,refFieldName);
			return new NavigationInfo(taskEntity, taskId, refField, getTaskNavigationInfo(taskId));
		}
		return info;
	}

	public String getTaskAttributeToKey(String columnName) {
		return columnVsHistoryColumnName.get(columnName);
	}

	/**
	 * Reads the dependency rows in which this task is CHILD_TASKID, joined to the TaskDetails rows
	 * of the tasks in their TASKID column. The task may close only if none of those tasks is
	 * pending: the loop returns false at the first pending status and true once the rows run out.
	 * No rows means true, and a query error means false.
	 */
	public boolean isTaskCloseable(Long taskId) {

        Column c0 = Column.getColumn("Task_Dependencies", "DEPENDENCY_INDEX");
        Column c1 = Column.getColumn("Task_Dependencies", "CHILD_TASKID");
        Column c2 = Column.getColumn("TaskDetails", "TASKID");
        Column c3 = Column.getColumn("TaskDetails", "TASKINDEX");
        Column c4 = Column.getColumn("TaskDetails", "STATUSID");
        Column c5 = Column.getColumn("TaskDetails", "TITLE");

        Criteria cri = new Criteria(c1, taskId, 0);
        Join taskJoin = new Join("Task_Dependencies", "TaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, 2);
        SelectQuery sq = new SelectQueryImpl(new Table("Task_Dependencies"));
        sq.addSelectColumn(c0);
        sq.addSelectColumn(c1);
        sq.addSelectColumn(c2);
        sq.addSelectColumn(c3);
        sq.addSelectColumn(c4);
        sq.addSelectColumn(c5);
        sq.addJoin(taskJoin);
        sq.setCriteria(cri);

        try {
            DataObject dobj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);
            if (!dobj.isEmpty()) {
                Iterator<?> itr = dobj.getRows("TaskDetails");
                Row r;
                do {
                    if (!itr.hasNext()) {
                        return true;
                    }
                    r = (Row) itr.next();
                } while (!HdServiceDeskUtil.getInstance().getIsPending((Long) r.get("STATUSID")));

                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reverse of isTaskCloseable. It reads the rows whose TASKID is this task, joined to the
     * TaskDetails rows of their CHILD_TASKID tasks, and returns false at the first one whose
     * status is not pending. No rows gives true, and an error gives false.
     */
    public boolean isTaskOpenable(Long taskId) {

        Column c0 = Column.getColumn("Task_Dependencies", "DEPENDENCY_INDEX");
        Column c1 = Column.getColumn("Task_Dependencies", "TASKID");
        Column c2 = Column.getColumn("TaskDetails", "TASKID");
        Column c3 = Column.getColumn("TaskDetails", "TASKINDEX");
        Column c4 = Column.getColumn("TaskDetails", "STATUSID");
        Column c5 = Column.getColumn("TaskDetails", "TITLE");

        Criteria cri = new Criteria(c1, taskId, 0);
        Join taskJoin = new Join("Task_Dependencies", "TaskDetails", new String[]{"CHILD_TASKID"}, new String[]{"TASKID"}, 2);
        SelectQuery sq = new SelectQueryImpl(new Table("Task_Dependencies"));
        sq.addSelectColumn(c0);
        sq.addSelectColumn(c1);
        sq.addSelectColumn(c2);
        sq.addSelectColumn(c3);
        sq.addSelectColumn(c4);
        sq.addSelectColumn(c5);
        sq.addJoin(taskJoin);
        sq.setCriteria(cri);

        try {
            DataObject dobj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);
            if (!dobj.isEmpty()) {
                Iterator<?> itr = dobj.getRows("TaskDetails");
                Row r;
                do {
                    if (!itr.hasNext()) {
                        return true;
                    }
                    r = (Row) itr.next();
                } while (HdServiceDeskUtil.getInstance().getIsPending((Long) r.get("STATUSID")));

                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sends start notifications to dependent tasks. The parent id is read from the bean except for
     * general tasks, and TaskNotifyUtil picks which dependents to notify. Each dependent is loaded
     * through the task handler of its parent module; milestone tasks use project_task. A dependent
     * with an owner gets TaskCloseDepNotify_E-Mail, one with only a group gets
     * TaskCloseDepGroupNotify, and one with neither gets nothing.
     */
    public void notifyDependentTaskToStart(EntityBeanObject beanObject) throws Exception {
        Long assosiatedEntityID = null;
        String associated_entity = (String)beanObject.get("associated_entity");
        if (beanObject.has("associated_entity") & !"general".equals(associated_entity)) {

            // The parent object's id is stored as a String in the bean.
            assosiatedEntityID = Long.parseLong((String) ((JSONObject) beanObject.get(associated_entity)).get("id"));
        }
        DataObject dob = TaskNotifyUtil.getInstance().getNotifyDependsDO(associated_entity, assosiatedEntityID);
        ArrayList<?> canNotifyList = TaskNotifyUtil.getInstance().getDependentsToNotify(dob, Long.parseLong((String) beanObject.get("id")));
        ArrayList<String> notTypes = new ArrayList<String>();
        notTypes.add("TaskCloseDepNotify_E-Mail");
        ArrayList<String> groupNotityTypes = new ArrayList<String>();
        groupNotityTypes.add("TaskCloseDepGroupNotify");

        Criteria crit = new Criteria(Column.getColumn("TaskDetails", "TASKID"), canNotifyList.toArray(), 8);
        Iterator<?> itr = dob.getRows("TaskDetails", crit);
		TaskHandler taskHandler = null;
        if (associated_entity.equals("milestone")) {
            taskHandler = (TaskHandler) com.calvodex.sdpod.v3api.entity.Entity.getByName("project_task").getHandlerInstance();
        } else {
            taskHandler = (TaskHandler) com.calvodex.sdpod.v3api.entity.Entity.getByName(associated_entity + "_task").getHandlerInstance();
        }
        JSONObject jsonObject = new JSONObject();
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            Long taskid = (Long) row.get("TASKID");
            Long owner = (Long) row.get("OWNERID");
            Long group = (Long) row.get("GROUPID");
            jsonObject.put("id", row.get("TASKID").toString());
            EntityBeanObject entityBeanObject = taskHandler.get(taskid);

            if (owner != null) {
                NotificationUtil.getInstance().sendNotification(entityBeanObject, null, notTypes);
            } else if (owner == null && group != null) {
                NotificationUtil.getInstance().sendNotification(entityBeanObject, null, groupNotityTypes);
            }
        }
    }

    // Returns false while any task of the associated entity is still pending.
    public Boolean checkAsscoEntityAllTaskCompletion(EntityBeanObject beanObject) throws Exception{
        // Same steps as the JSONObject overload, except that the parent id is read from the nested
        // parent object and the criteria come from getPendingCompletedTasksCriteria(false, true).
        String[] tableDetails = getTaskTableDetailsForModule(beanObject.get("associated_entity").toString());
        SelectQueryImpl dcSQL = new SelectQueryImpl(new Table(tableDetails[0]));
        dcSQL.addSelectColumn(Column.getColumn(tableDetails[0], "*"));
        Long associatedEntityId = Long.parseLong((String) ((JSONObject) beanObject.get((String)beanObject.get("associated_entity"))).get("id"));
        dcSQL.setCriteria(new Criteria(Column.getColumn(tableDetails[0],tableDetails[1]), associatedEntityId, 0));
        ArrayList<Object> taskIds = new ArrayList<Object>();
        DataObject taskTableDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(dcSQL);
        if(taskTableDO != null) {
            Iterator<?> taskRows = taskTableDO.getRows(tableDetails[0]);
            while(taskRows.hasNext()) {
                Row taskRow = (Row)taskRows.next();
                taskIds.add(taskRow.get("TASKID"));
            }
        }
        Criteria crit = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false, true);
        crit = crit.and(new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskIds.toArray(), 8));
        SelectQueryImpl sql = new SelectQueryImpl(new Table("TaskDetails"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
        sql.setCriteria(crit);
        DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
        if(dob.containsTable("TaskDetails")){
            return false;
        }else {
            return true;
        }
    }

    /**
     * Builds a web link to the parent record from the base server URL and the module's page
     * address; a milestone link also needs its project id. The portal parameter is appended in
     * every case, so an unknown module gives just "&PORTALID=" followed by the helpdesk value.
     */
    public String getAssocEntityLink(String associatedModule, Long associatedID) throws Exception{
        String url = CommonUtil.getInstance().getBaseServerURL();
        if("request".equals(associatedModule)) {
            url = url + "/WorkOrder.do?woMode=viewWO&woID="+ associatedID;
        }else if("problem".equals(associatedModule)){
            url = url+ "/ui/problems?mode=detail&entity_id=" + associatedID;
        }else if("change".equals(associatedModule)){
            url = url+ "/ui/changes?entity_id="+associatedID+"&mode=detail";
        }else if("release".equals(associatedModule)){
            url = url +"/ui/releases?entity_id="+ associatedID+"&mode=detail";
        }else if("project".equals(associatedModule)){
            url = url+"/ProjectAction.do?submitaction=ViewProject&projectid="+associatedID;
        }else if("milestone".equals(associatedModule)){
            Long projectID = MileStoneUtil.getInstance().getParentProjectID(associatedID);
            url = url+"/MileStoneAction.do?projectid="+projectID+"&submitaction=ViewMileStone&milestoneid="+associatedID;
        }else{
            url="";
        }
        return url +"&PORTALID="+ MDHThreadLocal.getHelpdesk();
    }

    /**
     * Builds the placeholder values used in task notifications. These are the task fields as
     * display text, one entry per user-defined field keyed by column name, the estimated effort,
     * the parent module's details and the group name. Missing values appear as "-". Any exception
     * is printed, and the map is returned with only the entries added before it.
     */
    public HashMap<String, Object> getTaskVariableMap(EntityBeanObject entityBeanobj){
        HashMap<String, Object> variables = new HashMap();
        try {
            variables.put("TaskId", entityBeanobj.get("id"));
            variables.put("TaskTitle", entityBeanobj.get("title"));
            variables.put("Status", ((JSONObject) entityBeanobj.get("status")).get("name"));
            
            String url = CommonUtil.getInstance().getBaseServerURL()+"/ui/tasks?mode=detail&from=showAllTasks";
            // The task link points to the task detail page and carries the portal id of the
            // current thread.
            variables.put("TaskLink", url + "&taskId=" + entityBeanobj.getId() + "&PORTALID=" + MDHThreadLocal.getHelpdesk());
            variables.put("TaskDescription", getStringValue("description", entityBeanobj));
            variables.put("Owner", getStringValue("owner", entityBeanobj));
            variables.put("CreatedBy", getStringValue("created_by", entityBeanobj));
            variables.put("Priority", getStringValue("priority", entityBeanobj));
            variables.put("TaskType", getStringValue("type", entityBeanobj));
            variables.put("ScheduleStart", getStringValue("scheduled_start_time", entityBeanobj));
            variables.put("ScheduleEnd", getStringValue("scheduled_end_time", entityBeanobj));
            variables.put("ActualStart", getStringValue("actual_start_time", entityBeanobj));
            variables.put("ActualEnd", getStringValue("actual_end_time", entityBeanobj));
            variables.put("CreatedDate", getStringValue("created_time", entityBeanobj));
            variables.put("PercentageOfComplition", getStringValue("percentage_completion", entityBeanobj));
            variables.put("AdditionalCost", getStringValue("additional_cost", entityBeanobj));
            // "-" is used when the task has no recent comment.
            String recentComment = CommentUtil.getInstance().getRecentComment("task", entityBeanobj.getId());
            variables.put("TaskComments", recentComment!=null?recentComment:"-");
            Map<String, Field> fields = UDFValueHandler.getDynamicFields(EntityFields.getFieldByName(Entity.getByName("task"), "udf_fields"));
            // Each user-defined field is keyed by its column name and formatted by
            // getUDFStringValue.
            fields.forEach((name,field) -> variables.put(field.getColumnName(), getUDFStringValue(field.getName(), entityBeanobj)));
            String estimatedEffort = "-";
            if(!entityBeanobj.isNull("estimated_effort")) {
            	JSONObject estimatedEffortJSON = entityBeanobj.optJSONObject("estimated_effort");
            	// The effort parts are read with optLong, so a missing part counts as 0 and is
            	// left out of the text.
            	estimatedEffort = getEstimatedEffortDisplayValue(estimatedEffortJSON.optLong("days"), estimatedEffortJSON.optLong("hours"), estimatedEffortJSON.optLong("minutes"));
            }
            variables.put("EstimatedEffort", estimatedEffort);
            // General tasks, and tasks without an associated entity, get "-" for every parent
            // value and an empty link.
            if (entityBeanobj.has("associated_entity") && !entityBeanobj.get("associated_entity").equals("general")) {
            	String associatedModule = entityBeanobj.get("associated_entity").toString();
                String associatedId = entityBeanobj.getJSONObject(associatedModule).get("id").toString();
                String associatedTitle = null;
                if ("request".equals(associatedModule)) {
                    // A request's title is its subject; only requests also get the
                    // ParentProperties text from TaskReqUtil.
                    associatedTitle = entityBeanobj.getJSONObject(associatedModule).get("subject").toString();
                    variables.put("ParentProperties", TaskReqUtil.getInstance().getReplaceValueParentProperties(entityBeanobj.getId(), Long.parseLong(associatedId),null));
                } else {
                    associatedTitle = entityBeanobj.optJSONObject(associatedModule).get("title").toString();
                    variables.put("ParentProperties", "-");
                }
                JSONObject assosiatedEntityJSON = entityBeanobj.getJSONObject(associatedModule);
                String associatedOwnerName = "-";
                String associatedLink = getAssocEntityLink(associatedModule, Long.parseLong(associatedId));
                Long assocEntityOwner = TaskUtil.getInstance().getAssociatedEntityOwnerID(assosiatedEntityJSON, associatedModule);
                if(assocEntityOwner != null){
                    associatedOwnerName = ServiceDeskUtil.getInstance().getUserName(assocEntityOwner);
                }
                variables.put("AssociatedModule",associatedModule);
                variables.put("AssociatedID",associatedId);
                variables.put("AssociatedTitle",associatedTitle);
                variables.put("AssociatedOwner",associatedOwnerName);
                variables.put("AssociatedLink",associatedLink);
            } else {
                variables.put("AssociatedModule", "-");
                variables.put("AssociatedID", "-");
                variables.put("AssociatedTitle", "-");
                variables.put("AssociatedOwner", "-");
                variables.put("AssociatedLink", "");
                variables.put("ParentProperties", "-");
            }
            if(entityBeanobj.has("group") && entityBeanobj.get("group") != null && entityBeanobj.get("group") != JSONObject.NULL) {
                Long groupID = entityBeanobj.getJSONObject("group").getLong("id");
                String groupName = CommonUtil.getInstance().getDispGroupName(groupID);
                variables.put("Group", groupName);
            }else {
                variables.put("Group", "-");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return variables;
    }

    /**
     * Returns a field as notification text. Missing or JSON null gives "-". Owner, priority,
     * created_by, type and status give their name, the five time fields give their display_value,
     * and anything else gives its raw value.
     */
    public Object getStringValue(String variable, EntityBeanObject entityBeanobj) {
        if (entityBeanobj.opt(variable) != null && JSONObject.NULL != entityBeanobj.get(variable)) {
            if(variable.equals("owner") || variable.equals("priority") || variable.equals("created_by") || variable.equals("type") || variable.equals("status")) {
                return entityBeanobj.getJSONObject(variable).get("name");
            } else if (variable.equals("scheduled_start_time") || variable.equals("scheduled_end_time") || variable.equals("actual_start_time") || variable.equals("actual_end_time") || variable.equals("created_time")) {
                return entityBeanobj.getJSONObject(variable).get("display_value");
            } else {
                return entityBeanobj.get(variable);
            }
        }
        return "-";
    }

    /**
     * Formats a user-defined field by its name prefix. mline_ and sline_ values have line breaks
     * turned into <br>, pick_ gives the name, num_ and dec_ give the raw value, and date_ gives
     * the display_value. JSON null, an unknown prefix, or any lookup error, such as a missing
     * udf_fields object or key, gives "-".
     */
    public Object getUDFStringValue(String variable, EntityBeanObject entityBeanobj){
        try {
            if(JSONObject.NULL.equals(entityBeanobj.optJSONObject("udf_fields").get(variable)))
                return "-";
            else if (variable.startsWith("mline_") || variable.startsWith("sline_")){
                String value = (String)entityBeanobj.optJSONObject("udf_fields").get(variable);
                value = StringUtils.replacePattern(value, "\\r\\n|\\n", "<br>");
                return value;
            }
            else if(variable.startsWith("pick_")){
                return ((EntityBeanObject) entityBeanobj.optJSONObject("udf_fields").get(variable)).get("name");
            }
            else if (variable.startsWith("num_") || variable.startsWith("dec_")){
                return entityBeanobj.optJSONObject("udf_fields").get(variable);
            }
            else if(variable.startsWith("date_")){
                return ((JSONObject)entityBeanobj.optJSONObject("udf_fields").get(variable)).get("display_value");
            }
            else{
                return "-";
            }
        }catch (Exception e){
            LOGGER.log(Level.INFO,"Exception while getting udf string value : {0}",e.getMessage());
            return "-";
        }
    }

    /**
     * Returns the technician ids of a group. When the group id is null or the group has no
     * technicians, it returns null rather than an empty list, so callers must handle null.
     */
    public List<Long> getGroupTechnicians(Long groupID) throws Exception{
        List <Long> groupTechnicians = null;
        if(groupID != null){
            Hashtable<Long, ?> techHash = HdServiceDeskUtil.getInstance().getQueueTechnicians(groupID.toString());
            if(techHash != null && !techHash.isEmpty()){
                groupTechnicians = new ArrayList<>(techHash.keySet());
            }
        }
        return groupTechnicians;
    }

    /**
     * Picks notification recipients by userType. OwnerID and PreviousOwner give the new or old
     * owner, GroupTechnicians the group's technicians, Owner_GroupTechs the owner or, without one,
     * the group's technicians, and AssocEntityOwner the owner of the parent record. An unknown
     * type gives an empty list, while the group-based types can return null through
     * getGroupTechnicians.
     */
    public List<Long> getUsersForTaskNotification(EntityBeanObject newBean,EntityBeanObject oldBean, String userType) throws JSONException,Exception{
        List<Long> userList = new ArrayList<>();
        if("OwnerID".equals(userType)){
            if (newBean.has("owner") && newBean.opt("owner") != null && newBean.opt("owner") != JSONObject.NULL) {
                userList.add(newBean.getJSONObject("owner").getLong("id"));
            }
        }else if("PreviousOwner".equals(userType)){
            if (oldBean.has("owner") && oldBean.opt("owner") != null && oldBean.opt("owner") != JSONObject.NULL) {
                userList.add(oldBean.getJSONObject("owner").getLong("id"));
            }
        }else if("GroupTechnicians".equals(userType)){
            if (newBean.has("group") && newBean.opt("group") != null && newBean.opt("group") != JSONObject.NULL) {
                userList = getGroupTechnicians(newBean.getJSONObject("group").getLong("id"));
            }
        }else if("Owner_GroupTechs".equals(userType)){
            if (newBean.has("owner") && newBean.opt("owner") != null && newBean.opt("owner") != JSONObject.NULL) {
                userList.add(newBean.optJSONObject("owner").optLong("id"));
            } else if (newBean.has("group") && newBean.opt("group") != null && newBean.opt("group") != JSONObject.NULL) {
                userList = getGroupTechnicians(newBean.getJSONObject("group").getLong("id"));
            }
        }else if("AssocEntityOwner".equals(userType)){
            if(newBean.has("associated_entity") && newBean.opt("associated_entity") != null && newBean.opt("associated_entity") != JSONObject.NULL){
                String assosiatedEntity = newBean.optString("associated_entity");
                EntityBeanObject assosiatedObject = (EntityBeanObject) newBean.optJSONObject(assosiatedEntity);
                EntityBeanObject assosiatedJSONObj =  assosiatedObject.clone();
                String referringField = null;
                Long assocEntityOwner = TaskUtil.getInstance().getAssociatedEntityOwnerID(assosiatedJSONObj, assosiatedEntity);
                if(assocEntityOwner != null){
                    userList.add(assocEntityOwner);
                }
            }
        }
        return userList;
    }

    /**
     * A task can be escalated when it is not escalated yet, has a scheduled end in the past, and
     * is in a pending status. For example, a pending task due at 09:00 checked at 09:05 qualifies;
     * once markTaskAsEscalated stores ISESCALATED as true, a bean carrying that flag no longer
     * does.
     */
    public Boolean canTriggerTaskEscalation(EntityBeanObject entityBeanObj) throws Exception{
        if((Boolean)entityBeanObj.get("is_escalated") == false){
            Long schedEndTime = null;
            if(entityBeanObj.get("scheduled_end_time")!=null && JSONObject.NULL != entityBeanObj.get("scheduled_end_time")){
                schedEndTime = entityBeanObj.getJSONObject("scheduled_end_time").getLong("value");
            }
            if(schedEndTime != null && schedEndTime < System.currentTimeMillis()
            && HdServiceDeskUtil.getInstance().getIsPending(entityBeanObj.getJSONObject("status").getLong("id"))){
            return true;
            }else{
                return false;
            }
        }
        return false;
    }

    /**
     * Stores ISESCALATED as true and refreshes ISOVERDUE in one update. isOverDueTask writes the
     * overdue flag into the bean first, so its value can be copied into the query.
     */
    public void markTaskAsEscalated(EntityBeanObject entityBeanObj) throws Exception {
        UpdateQuery updateQuery = getTaskDetailsUpdateQuery(Long.valueOf((String)entityBeanObj.get("id")));
        updateQuery.setUpdateColumn("ISESCALATED", true);
        this.isOverDueTask(entityBeanObj);
        updateQuery.setUpdateColumn("ISOVERDUE", (Boolean) entityBeanObj.get("overdue"));
        com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().update(updateQuery);
    }

    /**
     * Reads the id of the referenced owner, or null when the bean or the reference is missing.
     */
    public Long getOwnerID(EntityBeanObject entityBeanToCheck, String referringField) {
        Long taskOwner = null;
        if (entityBeanToCheck != null) {
            EntityBeanObject owner = entityBeanToCheck.getEntityBeanObject(referringField);
            if (owner != null) {
                taskOwner = owner.getId();
            }
        }
        return taskOwner;
    }

    /**
     * Builds the history operation name from the raw operation and the parent ids in the path. The
     * verb comes from add, edit or delete, and the suffix from the first parent found in the order
     * milestone, project, request, problem, change, release, else general, so "add" under a
     * project gives ADD_project. Operations containing assign, mark, pickup, trigger or close
     * instead become UPDATE_ plus the operation, with milestone appended for milestone tasks, as
     * in UPDATE_assignmilestone.
     */
    public String transformOperationNameForHistory(String operation, Map<String, Long> entityIDMap) {
        String operationName = "";
        if (operation.contains("add")) {
            operationName = "ADD";
        } else if (operation.contains("edit")) {
            operationName = "UPDATE";
        } else if (operation.contains("delete")) {
            operationName =  "DELETE";
        }
        if (entityIDMap.containsKey("milestone")) {
            operationName = operationName + "_milestone";
        } else if (entityIDMap.containsKey("project")) {
            operationName = operationName + "_project";
        } else if (entityIDMap.containsKey("request")) {
            operationName = operationName + "_request";
        } else if (entityIDMap.containsKey("problem")) {
            operationName = operationName + "_problem";
        } else if (entityIDMap.containsKey("change")) {
            operationName = operationName + "_change";
        } else if (entityIDMap.containsKey("release")) {
            operationName = operationName + "_release";
        } else {
            operationName = operationName + "_general";
        }
        if (operation.contains("assign") || operation.contains("mark") || operation.contains("pickup") || operation.contains("trigger") || operation.contains("close")) {
            operationName = "UPDATE_" + operation;
            if (entityIDMap.containsKey("milestone")) {
                operationName = operationName + "milestone";
            }
        }
        return operationName;
    }

    /**
     * Loads the milestone through its entity handler and returns its owner id. No owner, or any
     * error, which is printed, gives null.
     */
    public Long getMilestoneOwnerID(Long milestoneId){
        Long milestoneOwnerId = null;
        try {
            DefaultEntityHandler milestoneHandler = (DefaultEntityHandler) Entity.getByName("milestone").getHandlerInstance();
            EntityBeanObject milestoneBeanObject = milestoneHandler.get(milestoneId);
            if (milestoneBeanObject.get("owner") != null && milestoneBeanObject.get("owner") != JSONObject.NULL) {
                milestoneOwnerId = milestoneBeanObject.getJSONObject("owner").getLong("id");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return milestoneOwnerId;
    }

    /**
     * Fetches every TaskDetails column for the given task ids in one query.
     */
    public DataObject getTaskDetailsDO(Long[] ids) throws Exception{
        SelectQuery query = new SelectQueryImpl(Table.getTable("TaskDetails"));
        query.addSelectColumn(Column.getColumn("TaskDetails","*"));
        Criteria crit = new Criteria(Column.getColumn("TaskDetails","TASKID"),ids,8);
        query.setCriteria(crit);
        return com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(query);
    }

    /**
     * Cache of link table and parent id column per built-in parent, filled on first use; cm_
     * modules are computed on each call instead.
     */
    private HashMap<String, String[]> assoEntityDetailsForIndexing = null;

    /**
     * Returns the link table details used when reordering tasks under a parent. cm_ modules get
     * three entries, adding TASKID_C_REF, which organizeTask uses for its join. Built-in parents
     * get two, and a parent missing from the cache, such as a project, gives null.
     */
    public String[] getAssoEntityDetailsForIndexing(String parentEntity){
    	if(parentEntity.startsWith("cm_")) {
    		return new String[] { EntityFields.getFieldByName(Entity.getByName(parentEntity), "tasks").getTableName(),"INSTANCE_ID_P_REF", "TASKID_C_REF"};
    	}else {
    		if(assoEntityDetailsForIndexing==null){
        		assoEntityDetailsForIndexing =new HashMap<>();
        		assoEntityDetailsForIndexing.put("request", new String[]{"WorkOrderToTaskDetails","WORKORDERID"});
        		assoEntityDetailsForIndexing.put("change", new String[]{"ChangeToTaskDetails","CHANGEID"});
        		assoEntityDetailsForIndexing.put("problem", new String[]{"ProblemToTaskDetails","PROBLEMID"});
        		assoEntityDetailsForIndexing.put("milestone", new String[]{"TaskToProjects","MILESTONEID"});
        		assoEntityDetailsForIndexing.put("release", new String[]{"ReleaseToTasks","RELEASEID"});
        	}
        	return assoEntityDetailsForIndexing.get(parentEntity);
    	}
    }

    
    /**
     * Keys must match the TaskDetails column names used in history; the MARKEDTECHNICIAN label
     * depends on the license check.
     */
    private void initializeHistoryColumnNames(){
        columnVsHistoryColumnName.put("COMMENT","Comments"); // No I18N
        columnVsHistoryColumnName.put("TASKID","TaskID"); // No I18N
        columnVsHistoryColumnName.put("TITLE","Title"); // No I18N
        columnVsHistoryColumnName.put("DESCRIPTION","Description"); // No I18N
        columnVsHistoryColumnName.put("SCHEDULEDSTARTTIME","SchedStartTime"); // No I18N
        columnVsHistoryColumnName.put("SCHEDULEDENDTIME","SchedEndTime"); // No I18N
        columnVsHistoryColumnName.put("ACTUALSTARTTIME","ActualStartTime"); // No I18N
        columnVsHistoryColumnName.put("ACTUALENDTIME","ActualEndTime"); // No I18N
        columnVsHistoryColumnName.put("PRIORITYID","Priority"); // No I18N
        columnVsHistoryColumnName.put("STATUSID","StatusID"); // No I18N
        columnVsHistoryColumnName.put("OWNERID","OwnerID"); // No I18N
        columnVsHistoryColumnName.put("GROUPID","GroupID"); // No I18N
        columnVsHistoryColumnName.put("TASKTYPEID","TaskType"); // No I18N
        columnVsHistoryColumnName.put("ISOVERDUE","IsOverDue"); // No I18N
        columnVsHistoryColumnName.put("PER_OF_COMPLETION","PerOfCompletion"); 	// No I18N
        columnVsHistoryColumnName.put("ADDTIONAL_COST","AdditionalCost"); 	// No I18N
        columnVsHistoryColumnName.put("MARKEDGROUP","Marked Group"); 	// No I18N
        columnVsHistoryColumnName.put("MARKEDTECHNICIAN",marked_technician); 	// No I18N
        columnVsHistoryColumnName.put("DUEBYTIME","DueByTime"); 	// No I18N
        columnVsHistoryColumnName.put("REMINDBEFORE","RemindBefore"); 	// No I18N
    }

    /**
     * Each value is a getter suffix on TaskBean, so a closing-rule field added here needs a
     * matching get method declared on that class.
     */
    private void initializeClosingRulesFieldsMap() {
        closingRulesMandatoryFieldsMapping.put("group", "Group");
        closingRulesMandatoryFieldsMapping.put("owner", "Owner");
        closingRulesMandatoryFieldsMapping.put("scheduled_start_time", "ScheduledStartTime");
        closingRulesMandatoryFieldsMapping.put("scheduled_end_time", "ScheduledEndTime");
        closingRulesMandatoryFieldsMapping.put("actual_start_time", "ActualStartTime");
        closingRulesMandatoryFieldsMapping.put("actual_end_time", "ActualEndTime");
        closingRulesMandatoryFieldsMapping.put("priority", "PriorityId");
        closingRulesMandatoryFieldsMapping.put("type", "TaskTypeId");
        closingRulesMandatoryFieldsMapping.put("additional_cost", "AdditionalCost");
        closingRulesMandatoryFieldsMapping.put("estimated_effort", "EstimatedEffortValue");
        closingRulesMandatoryFieldsMapping.put("comments", "HasComment");
        closingRulesMandatoryFieldsMapping.put("worklogs", "HasWorklog");
        closingRulesMandatoryFieldsMapping.put("description", "Description");
    }

    /**
     * Rewrites the order of the given tasks under one parent. The criteria pick tasks linked to
     * the parent through its link table, joined to TaskDetails on TASKID, or on TASKID_C_REF for
     * cm_ modules. For release and change parents the order is kept per stage: the tasks are
     * listed grouped by stage, the grouped result must hold exactly one entry, and that entry's
     * stage is added to the criteria. A success message is returned.
     */
    public APIResult organizeTask(APIRequest apiRequest) throws Exception {
        NavigationInfo navInfo = apiRequest.navigationInfo;
        String[] assoTableDetails = getInstance().getAssoEntityDetailsForIndexing(navInfo.getParentEntity().getName
                ());
        Criteria baseCrit = new Criteria(Column.getColumn(assoTableDetails[0], assoTableDetails[1]), navInfo
                .getParentId(), 0);
        Join join = new Join("TaskDetails", assoTableDetails[0], new String[]{"TASKID"}, new String[]{navInfo
                .getParentEntity().getName().startsWith("cm_") ? assoTableDetails[2] : "TASKID"}, 2);
        if ("release".equalsIgnoreCase(navInfo.getParentEntity().getName())) {
            JSONObject crit = RuleParser.getCriteriaObject("id", apiRequest.inputData.getEntityIDs(), 0);
            JSONObject listInfo = new JSONObject().put("search_criteria", crit).put("row_count", 100).put("group_by",
                    Collections.singletonList("stage"));
            APIRequest tasksRequest = SDPAPIUtil.invokeListAPICall("release_task", listInfo, "releases/" + navInfo.getParentId() +
                    "/tasks", null, true, false);
            JSONArray result = tasksRequest.er.getResultJSON(EntityOperation.GET).optJSONArray("tasks");
            // Any result other than one entry stops the reorder with an error, so all given ids
            // must fall into a single stage.
            if (result.length() != 1) {
                throw new SDPAPIException("sdp.admin.common.organize.enterallids", 4001);
            }
            Criteria stageCrit = new Criteria(Column.getColumn("ReleaseToTasks", "STAGEID"), Long.valueOf(result
                    .getJSONObject(0).getJSONObject("stage").getLong("id")), 0);
            baseCrit = baseCrit.and(stageCrit);
        }
        if ("change".equalsIgnoreCase(navInfo.getParentEntity().getName())) {
            JSONObject crit = RuleParser.getCriteriaObject("id", apiRequest.inputData.getEntityIDs(), 0);
            JSONObject listInfo = new JSONObject().put("search_criteria", crit).put("row_count", 100).put("group_by",
                    Collections.singletonList("stage"));
            APIRequest tasksRequest = SDPAPIUtil.invokeListAPICall("change_task", listInfo, "changes/" + navInfo.getParentId
                    () + "/tasks", null, true, false);
            JSONArray result = tasksRequest.er.getResultJSON(EntityOperation.GET).optJSONArray("tasks");
            if (result.length() != 1) {
                throw new SDPAPIException("sdp.admin.common.organize.enterallids", 4001);
            }
            Criteria stageCrit = new Criteria(Column.getColumn("ChangeToTaskDetails", "STAGEID"), Long.valueOf
                    (result.getJSONObject(0).getJSONObject("stage").getLong("id")), 0);
            baseCrit = baseCrit.and(stageCrit);
        }
        EntityOrganizeUtil.getInstance().reorderIndexInDB("task", apiRequest.inputData.getEntityIDs(), baseCrit,
                new ArrayList<>(Arrays.asList(join)));
        EntityMessages mgs = new EntityMessages();
        mgs.addLocalizedMesasge(MessageType.SUCCESS, "sdp.admin.common.organize.success", new String[]{ApiInterfaceUtil
                .getApiInterfaceImpl().getI18nMsg("project.tasks")});
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.getEntityOrRelationshipName(),
                false);
        er.addMessages(mgs);
        return new APIResult(er);
    }

    /**
     * Prepares a trigger: for each id, in the order given, it builds the fields to set from the
     * stored row, then replaces the request's input data with them.
     */
    public void triggerTask(APIRequest apiRequest, Long[] ids) throws Exception {
        JSONArray arr = new JSONArray();
        DataObject dob = getInstance().getTaskDetailsDO(ids);
        for (Long id : ids) {
            Criteria crit = new Criteria(Column.getColumn("TaskDetails", "TASKID"), id, 0);
            JSONObject obj = new JSONObject();
            setTriggerDetails(obj, dob.getRow("TaskDetails", crit));
            arr.put(obj);
        }
        apiRequest.inputData = new InputData(arr, apiRequest.entity,ids,false);
    }

    /**
     * Fills what a trigger sets from the row's original values. A missing scheduled start becomes
     * now. A marked technician or marked group with no owner or group is promoted to owner or
     * group, and its marked value is cleared.
     */
    private void setTriggerDetails(JSONObject obj, Row row) throws Exception {
        if (row.getOriginalValue("SCHEDULEDSTARTTIME") == null) {
            obj.put("scheduled_start_time", SDPAPIUtil.getDateObject(Long.valueOf(System.currentTimeMillis())));
        }
        if (row.getOriginalValue("OWNERID") == null && row.getOriginalValue("MARKEDTECHNICIAN") != null) {
            obj.put("owner", APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("user"), (Long) row
                    .getOriginalValue("MARKEDTECHNICIAN")));
            obj.put("marked_owner", JSONObject.NULL);
        }
        if (row.getOriginalValue("GROUPID") == null && row.getOriginalValue("MARKEDGROUP") != null) {
            obj.put("group", APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("support_group"), (Long) row
                    .getOriginalValue("MARKEDGROUP")));
            obj.put("marked_group", JSONObject.NULL);
        }
    }

    /**
     * Joins the nonzero parts with their localized unit labels, separated by spaces and trimmed.
     * For example, 2 days, 0 hours and 15 minutes give 2, the days label, 15 and the minute label.
     * Null or zero parts are left out, and nothing left gives "-".
     */
    public String getEstimatedEffortDisplayValue(Long estimated_days, Long estimated_hours, Long estimated_minutes) {
        StringBuilder displayValue = new StringBuilder();
        if (estimated_days != null && estimated_days > 0l) {
            displayValue.append(estimated_days).append(" ").append(SDPAPIUtil.getI18NString("common.days")).append(" ");
        }
        if (estimated_hours != null && estimated_hours > 0l) {
            displayValue.append(estimated_hours).append(" ").append(SDPAPIUtil.getI18NString("sdp.projects.daydiff" +
                    ".hour")).append(" ");
        }
        if (estimated_minutes != null && estimated_minutes > 0l) {
            displayValue.append(estimated_minutes).append(" ").append(SDPAPIUtil.getI18NString("sdp.projects.daydiff" +
                    ".minute")).append(" ");
        }
        if (displayValue.length() == 0) {
            displayValue.append("-");
        }
        return displayValue.toString().trim();
    }

    /**
     * Compares old and new effort through their display text, so changes that read the same, such
     * as a null part against a 0 part, are not reported. Returns null when the texts match,
     * otherwise a diff labelled EstimatedEffort holding both texts. A missing data object counts
     * as no effort.
     */
    public FieldDiff getEstimatedEffortDiff(DataObject olddo, DataObject newdo) throws DataAccessException {
        Long old_estimated_days = null;
        Long old_estimated_hours = null;
        Long old_estimated_minutes = null;
        Long new_estimated_days = null;
        Long new_estimated_hours = null;
        Long new_estimated_minutes = null;
        if (olddo != null) {
            old_estimated_days = (Long) olddo.getFirstValue("TaskDetails", "ESTIMATEDEFFORTDAYS");
            old_estimated_hours = (Long) olddo.getFirstValue("TaskDetails", "ESTIMATEDEFFORTHOURS");
            old_estimated_minutes = (Long) olddo.getFirstValue("TaskDetails", "ESTIMATEDEFFORTMINUTES");
        }

        if (newdo != null) {
            new_estimated_days = (Long) newdo.getFirstValue("TaskDetails", "ESTIMATEDEFFORTDAYS");
            new_estimated_hours = (Long) newdo.getFirstValue("TaskDetails", "ESTIMATEDEFFORTHOURS");
            new_estimated_minutes = (Long) newdo.getFirstValue("TaskDetails", "ESTIMATEDEFFORTMINUTES");
        }

        String oldDisplayValue = getEstimatedEffortDisplayValue(old_estimated_days, old_estimated_hours,
                old_estimated_minutes);
        String newDisplayValue = getEstimatedEffortDisplayValue(new_estimated_days, new_estimated_hours,
                new_estimated_minutes);

        if (oldDisplayValue.equals(newDisplayValue)) {
            return null;
        }
        return new FieldDiff("EstimatedEffort", oldDisplayValue, newDisplayValue);
    }

    /**
     * Builds the API path of a record from the database. For a task, the parent comes from the
     * MODULE column: a cm_ module adds its plural API name and parent id, a general task adds no
     * prefix, and other parents add their entity path and id, with the project prefix for
     * milestones. The entity's own path and the id follow. A milestone returns
     * /projects/{project}/milestones/{id} directly.
     */
    public String getFullPath(String module, Long moduleId) throws Exception {
        String path = "";
        Entity entity = Entity.getByName(module.toLowerCase());
        String entityName = entity.getName();
        if (entityName.equals("task")) {
            SelectQuery modulequery = new SelectQueryImpl(Table.getTable("TaskDetails"));
            modulequery.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
            modulequery.addSelectColumn(Column.getColumn("TaskDetails", "MODULE"));
            modulequery.setCriteria(new Criteria(Column.getColumn("TaskDetails", "TASKID"), moduleId, 0));
            DataObject taskdobj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(modulequery);
            String parentModule = (String) taskdobj.getFirstValue("TaskDetails", "MODULE");
            if (parentModule.startsWith("cm_")) {
                path = "/" + CustomModuleUtil.getModuleDetails(parentModule).getApiPluralName() + "/"
                        + getParentIdForCMTask(parentModule, moduleId);
            } else if (!"general".equals(parentModule)) {
                Field parentField = EntityFields.getFieldByName(entity, parentModule);
                DataObject moduledobj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(parentField.getTableName(), new
                        Criteria(Column.getColumn(parentField.getTableName(), "TASKID"), moduleId, 0));
                path = parentField.getRefEntity().getPath() + "/" + moduledobj.getFirstValue(parentField
                        .getTableName(), parentField.getColumnName());
                if ("milestone".equals(parentModule)) {
                    path = "/projects/" + moduledobj.getFirstValue(parentField.getTableName(), "PROJECTID") + path;
                }
            }
        } else if (entityName.equals("milestone")) {
            path = "/projects/" + MileStoneUtil.getInstance().getParentProjectID(moduleId);
            return path + "/milestones/" + moduleId;
        }
        return path + entity.getPath() + "/" + moduleId;
    }

    /**
     * Says whether to skip writing task history. Any operation whose method is not put is skipped.
     * For put, these are skipped: assign with unchanged owner and group, mark with unchanged
     * marked owner and group, close with an unchanged status, and trigger with an unchanged start,
     * owner and group. Every other put writes history.
     */
    public boolean isHistoryTobeSkipped(Entity entity, String operation, DataObject olddo, DataObject newdo) throws DataAccessException {
        if ("put".equals(SDPAPIUtil.getEntityOperation(entity, operation).getMethod())) {
            Boolean isOwnerAndGroupUnchanged = Objects.equals(olddo.getFirstValue("TaskDetails", "OWNERID"), newdo
                    .getFirstValue("TaskDetails", "OWNERID")) && Objects.equals(olddo.getFirstValue("TaskDetails", "GROUPID"), newdo
                    .getFirstValue("TaskDetails", "GROUPID"));
            Boolean isMarkedOwnerAndGroupUnchanged = Objects.equals(olddo.getFirstValue("TaskDetails", "MARKEDTECHNICIAN"), newdo
                    .getFirstValue("TaskDetails", "MARKEDTECHNICIAN")) && Objects.equals(olddo.getFirstValue("TaskDetails", "MARKEDGROUP"), newdo
                    .getFirstValue("TaskDetails", "MARKEDGROUP"));
            Boolean isStatusUnchanged = Objects.equals(olddo.getFirstValue("TaskDetails", "STATUSID"), newdo
                    .getFirstValue("TaskDetails", "STATUSID"));
            Boolean isScheduledStartUnchanged = Objects.equals(olddo.getFirstValue("TaskDetails", "SCHEDULEDSTARTTIME"), newdo
                    .getFirstValue("TaskDetails", "SCHEDULEDSTARTTIME"));
            if (("assign".equals(operation) && isOwnerAndGroupUnchanged) || ("mark".equals(operation) &&
                    isMarkedOwnerAndGroupUnchanged) || ("close".equals(operation) && isStatusUnchanged) || ("trigger"
                    .equals(operation) && isScheduledStartUnchanged && isOwnerAndGroupUnchanged)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Refines an assign or mark operation into the name recorded in history; other operations pass
     * through unchanged. Taking the task for oneself becomes pickup or markown, and clearing both
     * fields on a non-cm_ parent becomes unassign or unmark. For request, problem and change
     * tasks, clearing one side while the other stays becomes a plain edit, and swapping an owner
     * for a group, or the reverse, adds an extra history row for the cleared side.
     */
    public String checkAssignOrPickup(String operation, EntityBeanObject newBean, EntityBeanObject oldBean, DataObject newdo) throws DataAccessException {
        if ("assign".equals(operation) || "mark".equals(operation)) {
            String parent = (String) newdo.getFirstValue("TaskDetails", "MODULE");
            Boolean isAssign = "assign".equals(operation);
            String ownerField = isAssign.booleanValue() ? "owner" : "marked_owner";
            String groupField = isAssign.booleanValue() ? "group" : "marked_group";
            EntityBeanObject newOwner = newBean.getEntityBeanObject(ownerField);
            EntityBeanObject newGroup = newBean.getEntityBeanObject(groupField);
            EntityBeanObject oldOwner = oldBean.getEntityBeanObject(ownerField);
            EntityBeanObject oldGroup = oldBean.getEntityBeanObject(groupField);
            if (parent.startsWith("cm_")) {
                if (newOwner != null) {
                    // The operation counts as taking the task when the new owner is the logged-in
                    // user.
                    operation = Objects.equals(APIContext.getLoggedInUserId(), Long.valueOf(newOwner.getLong("id")))
                            ? (isAssign.booleanValue() ? "pickup" : "markown")
                            : (isAssign.booleanValue() ? "assign" : "mark");
                } else if (newGroup != null) {
                    operation = isAssign.booleanValue() ? "assign" : "mark";
                }
            } else {
                if (newOwner == null && newGroup == null) {
                    operation = isAssign.booleanValue() ? "unassign" : "unmark";
                } else if (newOwner != null) {
                    operation = Objects.equals(APIContext.getLoggedInUserId(), Long.valueOf(newOwner.getLong("id")))
                            ? (isAssign.booleanValue() ? "pickup" : "markown")
                            : (isAssign.booleanValue() ? "assign" : "mark");
                } else {
                    operation = isAssign.booleanValue() ? "assign" : "mark";
                }
                if (!operation.startsWith("un")) {
                    if ("request".equals(parent) || "problem".equals(parent) || "change".equals(parent)) {
                        Long oldGroupId = oldGroup != null ? oldGroup.getId() : null;
                        Long newGroupId = newGroup != null ? newGroup.getId() : null;
                        Long oldOwnerId = oldOwner != null ? oldOwner.getId() : null;
                        Long newOwnerId = newOwner != null ? newOwner.getId() : null;
                        // Only one of owner/group was cleared while the other stayed the same: treat as a plain edit
                        if ((oldGroupId != null && Objects.equals(oldGroupId, newGroupId) && !Objects.equals(oldOwnerId, newOwnerId) && newOwnerId == null)
                                || (oldOwnerId != null && Objects.equals(oldOwnerId, newOwnerId) && !Objects.equals(oldGroupId, newGroupId) && newGroupId == null)) {
                            operation = "edit";

                        } else if (oldOwnerId != null && newOwnerId == null && newGroupId != null) {
                            // The owner was removed while a group is set, so the owner's removal
                            // gets its own history entry holding the old owner's name; the next
                            // branch does the same for a removed group.
                            splitAssignAndUpdateForHistory("owner", oldOwner.get("name").toString(), newdo, isAssign, parent);
                        } else if (oldGroupId != null && newGroupId == null && newOwnerId != null) {
                            splitAssignAndUpdateForHistory("group", oldGroup.get("name").toString(), newdo, isAssign, parent);
                        }
                    }

                }
            }
        }
        return operation;
    }

    /**
     * Adds a history entry and a diff row recording that one field was cleared, with the previous
     * name as old value and null as new value. The history label of the cleared column is stored
     * in the transient removeFieldForAssignMark value. The operation is UPDATE_ plus the parent
     * module and "task", such as UPDATE_requesttask.
     */
    private void splitAssignAndUpdateForHistory(String nullField, String prevValue, DataObject newdo, Boolean isAssign, String parent) throws DataAccessException {
        String colName, fieldName;
        if ("owner".equals(nullField)) {
            colName = isAssign.booleanValue() ? "Owner" : marked_technician;
            fieldName = isAssign.booleanValue() ? "OWNERID" : "MARKEDTECHNICIAN";
        } else {
            colName = isAssign.booleanValue() ? "Group" : "Marked Group";
            fieldName = isAssign.booleanValue() ? "GROUPID" : "MARKEDGROUP";
        }

        APIContext.getAPIRequest().setTransientValue("removeFieldForAssignMark", getTaskAttributeToKey(fieldName));
        Row historyRow = new Row("TaskDetailsHistory");
        historyRow.set("TASKID", newdo.getFirstValue("TaskDetails", "TASKID"));
        historyRow.set("OPERATIONOWNERID", APIContext.getLoggedInUserId());
        historyRow.set("OPERATION", "UPDATE_" + parent + "task");
        historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
        newdo.addRow(historyRow);
        Row historyDiffRow0 = new Row("TaskDetailsHistoryDiff");
        // The diff row takes the HISTORYID of the history row added just above.
        historyDiffRow0.set("HISTORYID", historyRow.get("HISTORYID"));
        historyDiffRow0.set("COLUMNNAME", colName);
        historyDiffRow0.set("CURRENT_VALUE", null);
        historyDiffRow0.set("PREV_VALUE", prevValue);
        newdo.addRow(historyDiffRow0);
    }

    /**
     * Gathers what the task authorization check needs: owner and group, parent name and id, the
     * operation to check, and the navigation info. On task entities, convenience operations are
     * mapped by checkConvenienceOperation unless the referring field is a standalone CRUD field.
     * Owner and group come from transient values when the request is on this entity itself,
     * otherwise from the database.
     */
    public HashMap<String,Object> setDetailsForAuthorization(APIRequest apiRequest, AuthInfo authInfo, Entity entity, EntityBeanObject eob) throws Exception{
        //update entity operation to convenience operation
        NavigationInfo navigationInfo = authInfo != null ? authInfo.parentInfo : apiRequest.navigationInfo;
        boolean isConvenienceOp = apiRequest.convenienceOperationName != null;
        EntityOperation operation = authInfo != null ? authInfo.originalEntityOperation : apiRequest.operation;
        Field field = entity.getFieldByName(navigationInfo.getRefField().getName());

        if (apiRequest.entity.getName().endsWith("task") && ((field == null || !field.isStandaloneCRUD()) && isConvenienceOp)) {
            operation = TaskUtil.getInstance().checkConvenienceOperation(apiRequest, authInfo);
        }
        if (authInfo != null && !authInfo.isFromLinks()) {
            if (operation != EntityOperation.GET) {
                if (navigationInfo.getParentBean().length() <= 1) {
                    navigationInfo.getParentBean().opt(EntityFields.getFieldByName(navigationInfo.getParentEntity(), "description"));
                }
            }
        }

        String parentName = navigationInfo.getParentEntity().getName();
        Long parentId = navigationInfo.getEntityIdInPath(parentName);
        Object ownerObj = null;
        Object groupObj = null;
        Long id = null;
        if (eob != null) {
            id = eob.getId();
        }else if (apiRequest.entityId != null) {
            id = apiRequest.entityId;
        }
        // Requests on this same entity carry OwnerId and GroupId as transient values. Other cases
        // look the task up, and _links requests reuse one cached lookup per request.
        if (apiRequest.entity == entity && !isConvenienceOp) {
            ownerObj = apiRequest.getTransientValue("OwnerId");
            groupObj = apiRequest.getTransientValue("GroupId");
        }else if(id != null) {
            JSONObject ownerGroupObj = getTaskOwner(id,true, apiRequest, "_links".equals(apiRequest.convenienceOperationName));
            ownerObj = ownerGroupObj.opt("owner");
            groupObj = ownerGroupObj.opt("group");
        }
        HashMap<String,Object> map = new HashMap<>();
        map.put("ownerId",ownerObj);
        map.put("groupId",groupObj);
        map.put("parentName", parentName);
        map.put("parentId", parentId);
        map.put("operation" , operation);
        map.put("navigationInfo" , navigationInfo);
        return map;
    }

    /**
     * Maps a convenience operation to the operation used for authorization. history without an
     * entity id, and allowed_values for the created_by field, are refused with code 4007.
     * allowed_values, upload, images and allowed_values_for_fields become UPDATE or ADD:
     * allowed_values looks at the parent id in the path, the others at the request's entity id.
     * Any other operation is returned unchanged.
     */
    public EntityOperation checkConvenienceOperation(APIRequest apiRequest, AuthInfo authInfo) throws SDPAPIException{
        String convenienceOperation = apiRequest.convenienceOperationName;
        NavigationInfo nv = apiRequest.navigationInfo;
        apiRequest.inputData.getContextParam();
        EntityOperation operation = authInfo != null ? authInfo.originalEntityOperation : apiRequest.operation;
        if(("history".equals(convenienceOperation) && apiRequest.entityId == null) || ("allowed_values".equals(convenienceOperation) && authInfo != null && authInfo.referringField.getName().equals("created_by"))){
            throw new SDPAPIException(4007);
        }
        List<String> authConvenienceOperations = Arrays.asList("allowed_values", "upload", "images", "allowed_values_for_fields");
        if(authConvenienceOperations.contains(convenienceOperation)){
            //with an id the request is treated as an update, without one as an add
            Long entityID = (convenienceOperation.equals("allowed_values")) ? nv.getParentId() : apiRequest.entityId;
            operation = entityID != null ? EntityOperation.UPDATE : EntityOperation.ADD;
        }
        return operation;
    }

    /**
     * Localized words used by getDayDiff, looked up again on each call.
     */
    public Map getSummaryKeys(){
        Map<String, String> keys=new HashMap();
        keys.put("days",SDPAPIUtil.getI18NString("sdp.projects.daydiff.days"));
        keys.put("day",SDPAPIUtil.getI18NString("sdp.projects.daydiff.day"));
        keys.put("late",SDPAPIUtil.getI18NString("sdp.projects.daydiff.late"));
        keys.put("passed",SDPAPIUtil.getI18NString("sdp.projects.daydiff.passed"));
        keys.put("before",SDPAPIUtil.getI18NString("sdp.projects.daydiff.before"));
        keys.put("left",SDPAPIUtil.getI18NString("sdp.projects.daydiff.left"));
        keys.put("ontime",SDPAPIUtil.getI18NString("sdp.projects.daydiff.ontime"));
        keys.put("today",SDPAPIUtil.getI18NString("sdp.projects.daydiff.today"));
        keys.put("hours",SDPAPIUtil.getI18NString("sdp.projects.daydiff.hours"));
        keys.put("hour",SDPAPIUtil.getI18NString("sdp.projects.daydiff.hour"));
        keys.put("minutes",SDPAPIUtil.getI18NString("sdp.projects.daydiff.minutes"));
        keys.put("minute",SDPAPIUtil.getI18NString("sdp.projects.daydiff.minute"));

        return keys;
    }

    /**
     * Describes how far the actual end lies from the planned end, both in milliseconds, as a diff
     * text and a key. Missing or zero times give an empty object. The gap is planned minus actual
     * in whole minutes. A positive gap uses "before" for closed tasks or "left" for open ones, a
     * negative gap "late" or "passed", and a gap that truncates to 0 minutes reads as on time or
     * today with no key.
     */
    public JSONObject getDayDiff(Long plannedEnd,Long actualEnd,Boolean isClosed){
        String diffString="";
        String timeDiffKey=null;
        Map<String, String> keys= getSummaryKeys();
        JSONObject daysDiff=new JSONObject();
        if(plannedEnd == null || plannedEnd == 0 || actualEnd == null ||  actualEnd == 0){
            return daysDiff;
        }
        // Example: a gap of 200 minutes gives days 0, hours 3 and minutes 20, shown as 3 hours 20
        // minutes. A gap of -3,180 minutes gives days -2 by truncation and is shown as 2 days.
        // Whole days replace hours and minutes once the gap reaches a day.
        Long timeDiff=(plannedEnd-actualEnd)/60000;
        Long days=timeDiff/1440;
        Long hours=(timeDiff/60)%24;
        Long minutes=timeDiff%60;
        if(timeDiff <=-1){
            if(days < 0){
                diffString=Math.abs(days)+" "+(Math.abs(days)>1? keys.get("days"):keys.get("day"));
            }
            else{
                // For a gap under a day, the hours part is left out when zero and the minutes part
                // follows. Math.abs turns negative parts into plain counts, so -90 minutes reads
                // as 1 hour 30 minutes.
                if(hours > 0||hours < 0){
                    diffString=Math.abs(hours)+" "+(Math.abs(hours)>1?keys.get("hours"):keys.get("hour"));
                }
                diffString =diffString+" "+Math.abs(minutes)+" "+(Math.abs(minutes)>1?keys.get("minutes"):keys.get("minute"));
            }
            timeDiffKey=isClosed ? keys.get("late") : keys.get("passed");
        }else if(timeDiff >= 1){
            timeDiffKey=isClosed ? keys.get("before") : keys.get("left");
            if(days > 0){
                diffString=days+" "+(Math.abs(days) > 1? keys.get("days") : keys.get("day"));
            }
            else{
                if(hours > 0||hours < 0){
                    diffString=Math.abs(hours)+" "+(Math.abs(hours)>1?keys.get("hours"):keys.get("hour"));
                }
                diffString =diffString+" "+Math.abs(minutes)+" "+(Math.abs(minutes)>1?keys.get("minutes"):keys.get("minute"));
            }
        }else{
            diffString=isClosed ? keys.get("ontime") : keys.get("today");
        }
        daysDiff.put("diff",diffString.trim());
        daysDiff.put("diff_key",timeDiffKey);
        return daysDiff;
    }

    /**
     * Adds a days_diff object to the task's scheduled_end_time. An unfinished task is measured
     * against now, and a task counts as closed when it has an actual end. Nothing is added when
     * getDayDiff returns an empty object, such as for a task with no scheduled end.
     */
    public void addSummary(EntityBeanObject entityJSON) throws Exception {

        TaskBean bean = (TaskBean)entityJSON;
        Long actualEnd =  bean.getActualEndTime() != null ?  bean.getActualEndTime() : System.currentTimeMillis();
        Boolean isClosed=bean.getActualEndTime() != null;
        JSONObject daysDiff= getDayDiff(bean.getScheduledEndTime(),actualEnd,isClosed);
        if(daysDiff.length()!=0&&!daysDiff.isEmpty()){
            JSONObject scheduleEnd =  entityJSON.getJSONObject("scheduled_end_time");
            scheduleEnd.put("days_diff",daysDiff);
        }
    }

    /**
     * Finds the task entity that belongs under a parent. Dynamic parents use cm_task. Others use
     * the first sub-entity of base_task, other than task itself, that has a field named after the
     * parent. No match throws ArrayIndexOutOfBoundsException.
     */
    public static Entity getTaskEntity(Entity parentEntity) {
        if (parentEntity.isDynamicEntity()) {
            return Entity.getByName("cm_task");
        }

        String entity = EntityMetaDataHolder.getHierarchyMap().get("base_task")
                .stream()
                .filter(subEntity -> !Entity.getByName(subEntity).getName().equals("task") && Entity.getByName(subEntity).getFieldByName(parentEntity.getName()) != null)
                .findFirst()
                .orElseThrow(ArrayIndexOutOfBoundsException::new);

        return Entity.getByName(entity);
    }

    /**
     * Builds the relative path, with no leading slash, of the parent whose tasks are listed.
     * Milestone and milestone template paths include the grandparent id, cm_ modules use their
     * name as is, and others use the entity's plural name. A null module or id gives an empty
     * string; an error is logged and gives null.
     */
    public static String getTaskListUrl(String moduleName, Long itemId, Long grandParentId) throws Exception{
        String taskLink = "";
        try{
            if(moduleName != null && itemId!=null){
                if(moduleName.equalsIgnoreCase("milestone")){
                    taskLink = "projects/"+grandParentId+"/milestones/"+itemId;

                } else if ("milestone_template".equals(moduleName)) {
                    taskLink = "project_templates/"+grandParentId+"/milestone_templates/"+itemId;

                } else if(moduleName.startsWith("cm_")){
                    taskLink = moduleName + "/" + itemId;
                }
                else{
                    taskLink = Entity.getByName(moduleName).getPluralName() + "/" + itemId;
                }

            }
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE,ex.getMessage(),ex);
            return null;
        }
        return taskLink;
    }

    /**
     * Reads the identifier column out of a result map whose first entry, in the map's iteration
     * order, holds the column names. Each later entry adds its id, or null when no identifier
     * column was found. The map must hold at least that header entry.
     */
    public static List<Long> getIDListFromResultObject(Entity entity, Map<Long, Object[]> resultObj){
        ArrayList<Long> ids = new ArrayList();
        List<Map.Entry<Long, Object[]>> resultList = new ArrayList<Map.Entry<Long, Object[]>>(resultObj.entrySet());
        Object[] headerObject = resultList.get(0).getValue();
        int index = -1;
        for(int j=0;j<headerObject.length;j++){
            if(headerObject[j].equals(entity.getIdentifierField().getName())){
                index = j;
                break;
            }
        }
        for(int i=1;i<resultList.size();i++){
            Long id = index != -1 ? (Long) resultList.get(i).getValue()[index] : null;
            ids.add(id);
        }
        return ids;
    }

    /**
     * Counts the task's comments; any failure is printed and treated as no comment.
     */
    public boolean hasTaskComment(Long taskID) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TaskToComment"));
            selectQuery.addSelectColumn(Column.getColumn("TaskToComment", "COMMENTID").count());
            selectQuery.setCriteria(new Criteria(Column.getColumn("TaskToComment", "TASKID"),
                    taskID, 0));
            return DButilities.getInstance().executeAndGetCountFromDB(selectQuery, 1) > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Lists every status from the status definitions except the one the $(closed_status)
     * placeholder resolves to, each as an object holding only an id.
     */
    public JSONArray getPendingStatuses(Field field) throws Exception {
        HashMap map  =  StatusUtil.getInstance().getStatusDefinition(false);
        map.remove(((JSONObject)ApiInterfaceUtil.getApiInterfaceImpl().getPlaceHolderReplaceValue("$(closed_status)", field, EntityOperation.UPDATE)).getLong("id"));
        JSONArray pendingTaskIds = new JSONArray();
        JSONObject jsonObject;
        for (Object key : map.keySet()) {
            jsonObject = new JSONObject().put("id", key);
            pendingTaskIds.put(jsonObject);
        }
        return pendingTaskIds;
    }

    /**
     * Fetches a task through the GET API, deriving the request path from the database when none is
     * given. A generic "task" name on a path under a parent becomes that parent's task entity: in
     * "/requests/9/tasks/5" the second slash is at index 9, so substring(1, 8) gives "request" and
     * the entity becomes request_task. cm_ parents map to cm_task. A failed call returns an empty
     * bean of the entity instead of null.
     */
    public TaskBean getTaskBean(String taskEntityName, Long taskId, String reqPath, Long userId, Boolean skipAuth, HashMap transMap) throws Exception {
        if (reqPath == null) {
            reqPath = getFullPath(taskEntityName, taskId);
        }

        if ("task".equals(taskEntityName) && !reqPath.startsWith("/tasks")) {
            String entityName = reqPath.substring(1, reqPath.indexOf("/", 1) - 1);
            if (entityName.startsWith("cm_")) {
                taskEntityName = "cm_task";
            } else {
                taskEntityName = entityName + "_task";
            }
        }
        APIRequest req = SDPAPIUtil.invokeGetAPI(taskEntityName, taskId, reqPath, userId, skipAuth, true, false, transMap);
        if (SDPAPIUtil.isAPICallSuccessfull(req)) {
            return (TaskBean) req.er.getData();
        }
        return (TaskBean) EntityBeanObject.getNewBeanObject(Entity.getByName(taskEntityName));
    }

    public TaskBean getTaskBean(String taskEntityName, Long taskId, String reqPath, Long userId, Boolean skipAuth) throws Exception {
        return getTaskBean(taskEntityName, taskId, reqPath, userId, skipAuth, null);
    }

    /**
     * Selects tasks of a parent by combining the parent filter with a comparison of TASKID against
     * a subquery of every CHILD_TASKID in Task_Dependencies.
     */
    public ArrayList<Long> getAllNonDependentModuleTaskIds(Long parentModuleID, String module) throws Exception{
        String[] moduleDetails = getTaskTableDetailsForModule(module);
        Criteria crit = new Criteria(Column.getColumn(moduleDetails[0], moduleDetails[1]), parentModuleID, 0);
        SelectQuery nonDepSubQuery = new SelectQueryImpl(Table.getTable("Task_Dependencies"));
        nonDepSubQuery.addSelectColumn(Column.getColumn("Task_Dependencies", "CHILD_TASKID"));
        crit = crit.and(new Criteria(Column.getColumn(moduleDetails[0], "TASKID"), new DerivedColumn("CHILD_TASKID", nonDepSubQuery), 9));
        return getTaskIDsFromCriteria(moduleDetails[0], crit);
    }

    /**
     * Reads TASKID from each matching row; no rows give an empty list.
     */
    private ArrayList<Long> getTaskIDsFromCriteria(String tableName, Criteria crit) throws Exception {
        ArrayList<Long> taskIDs = new ArrayList<>();
        DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(tableName, crit);
        if(dob.containsTable(tableName)) {
            Iterator iter = dob.getRows(tableName);
            Row row;
            while(iter.hasNext()) {
                row = (Row) iter.next();
                taskIDs.add((Long) row.get("TASKID"));
            }
        }
        return taskIDs;
    }

    /**
     * Same as the four-argument form, with no preselected technicians.
     */
    public List getPermittedUsers(Long taskId, String searchTerm, boolean skipAuthorization) throws Exception{
        return getPermittedUsers(taskId, searchTerm, skipAuthorization, null);
    }

    /**
     * Lists users who may be picked or mentioned on a task. Project and milestone tasks use their
     * parent's user list and add the task owner when missing and matching the search term. Other
     * tasks list technicians of the task's site; a general task with no site uses the account's
     * sites when isMSPLicense is true and an account is set, else the current user's request
     * sites. With selected ids, only ids are returned; otherwise each user comes with picture and
     * image token.
     */
    public List getPermittedUsers(Long taskId, String searchTerm, boolean skipAuthorization, List<Long> selectedTechIds)throws Exception{
        HashMap transMap=new HashMap();
        transMap.put("isSiteNeeded",true);
        TaskBean bean = getTaskBean("task",taskId,null, ServiceDeskUtil.getInstance().getUserId(),false, transMap);
        String parentModule = bean.getAssociatedEntityName();
        List<Map> usersList = new ArrayList<>();
        // The list is capped at 25 for normal calls; skipAuthorization passes 0 to
        // getAllTechnician instead.
        Long dropdownLength = 25L;
        boolean ownerIsThere = false;
        if(skipAuthorization){
            dropdownLength = 0L;
        }
        if("project".equals(parentModule)){
            usersList = ProjectUtil.getInstance().getUsersToSelect(searchTerm,null,bean.getAssociatedEntityId(), "/tasks/" + taskId);
            Long owner = bean.getOwnerId();
            if(owner != null){
                for (Map map : usersList) {
                    if (Long.valueOf((String) map.get("id")).equals(owner)) {
                        ownerIsThere = true;
                        break;
                    }
                }
                // The owner is added only when the search term occurs in the owner's name,
                // compared in lower case.
                if (!ownerIsThere && HdServiceDeskUtil.getInstance().getUserName(owner).toLowerCase().contains(searchTerm.toLowerCase())) {
                    EntityBeanObject eob = UserAPIUtil.getInstance().getUserPartialData(owner, "user");
                    eob.put("profile_pic", MentionsUtil.getInstance().getProficPicObj(eob.get("profile_pic") == JSONObject.NULL ? null : eob.getJSONObject("profile_pic"), "/projects/" + bean.getAssociatedEntityId() + "/tasks/" + taskId));
                    eob.put("image_token", InlineImageUtil.getInstance().getImageToken("user", owner, null));
                    usersList.add((Map)eob.toMap());
                }
                // The early return happens only when the task has an owner; without one, the same
                // list reaches the final return.
                return usersList;
            }

        }
        else if("milestone".equals(parentModule)){
            usersList = MileStoneUtil.getInstance().getUsersToSelect(bean.getAssociatedEntityId(),searchTerm,"/tasks/"+taskId);
            Long owner = bean.getOwnerId();
            if(owner != null){
                for (Map map : usersList) {
                    if (Long.valueOf((String) map.get("id")).equals(owner)) {
                        ownerIsThere = true;
                        break;
                    }
                }
                if (!ownerIsThere && HdServiceDeskUtil.getInstance().getUserName(owner).toLowerCase().contains(searchTerm.toLowerCase())) {
                    EntityBeanObject eob = UserAPIUtil.getInstance().getUserPartialData(owner, "user");
                    eob.put("profile_pic", MentionsUtil.getInstance().getProficPicObj(eob.get("profile_pic") == JSONObject.NULL ? null : eob.getJSONObject("profile_pic"), "/projects/" + bean.getAssociatedEntityDetails().get("projectID") + "/milestones/" + bean.getAssociatedEntityId() + "/tasks/" + taskId));
                    eob.put("image_token", InlineImageUtil.getInstance().getImageToken("user", owner, null));
                    usersList.add((Map)eob.toMap());
                }
                return usersList;
            }
        }
        else{
            Long assocEntitySite = bean.getSiteId();
            List siteIds = new ArrayList();
            if(assocEntitySite == null){
                if("general".equals(parentModule)){
                    if(ServiceDeskUtil.isMSPLicense() && !JSONObject.NULL.equals(bean.optJSONObject("account"))){
                        JSONObject accountJSON = bean.optJSONObject("account");
                        if(!JSONObject.NULL.equals(accountJSON)){
                            Long taskAccountId = accountJSON.getLong("id");
                            siteIds.addAll(MSPFactory.getAccountUtil().getSitesForAccount(taskAccountId).keySet());
                        }
                    }else {
                        siteIds.addAll(SiteUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId(), "SDP_REQUEST").keySet());
                    }
                    // A site id of 0 among the user's sites also adds -1 to the site list.
                    if (siteIds.contains(0L)) {
                        siteIds.add(-1L);
                    }
                }
                else{
                    // A non-general task without a site looks up technicians with site id -1.
                    siteIds.add(-1L);
                }
            }
            else{
                siteIds.add(assocEntitySite);
            }
            LinkedHashMap<Long,String> technicianMap = ServiceDeskUtil.getInstance().getAllTechnician(searchTerm,siteIds,selectedTechIds,dropdownLength);
            for(Long technicianId :technicianMap.keySet()){
                if(selectedTechIds != null){
                    Map techMap = new HashMap();
                    techMap.put("id", technicianId);
                    usersList.add(techMap);
                    continue;
                }        
                String parentPath = "/tasks/"+taskId;
                if(!parentModule.equals("general")){
                    // Pictures are fetched under the task's path, built by adding "s" to the
                    // module name, so task 5 of request 9 uses /requests/9/tasks/5.
                    parentPath = "/"+parentModule+"s/"+bean.getAssociatedEntityId()+"/tasks/"+taskId;
                }

                EntityBeanObject eob = UserAPIUtil.getInstance().getUserPartialData(technicianId, "user");
                eob.put("profile_pic", MentionsUtil.getInstance().getProficPicObj(eob.get("profile_pic") == JSONObject.NULL ? null : eob.getJSONObject("profile_pic"),parentPath));
                eob.put("image_token", InlineImageUtil.getInstance().getImageToken("user", technicianId, null));
                usersList.add((Map)eob.toMap());

            }
        }
        return usersList;

    }

	/**
	 * Returns, as strings, the mentioned user ids that may not see the task. Project and milestone
	 * tasks check the ViewProjectTask permission for each user, using the task owner from the
	 * taskdetailsmap transient value in place of the ownerId argument. Other tasks reject anyone
	 * not among the permitted technicians. An empty mention list gives an empty result.
	 */
	public List<String> getRejectedUsersList(String parentEntity, Long taskId, Long parentId, Long ownerId, List<Long> mentions) throws Exception
	{
		List<String> rejectedUsersList = new ArrayList<String>();
		HashMap<String, Object> map = (HashMap<String, Object>) APIContext.getAPIRequest().getTransientValue("taskdetailsmap");
		if (parentEntity.equals("project"))
		{
			ownerId = map.get("ownerId")!=null ? (Long)map.get("ownerId"):null;
			for (Long id : mentions)
			{
				if(!ProjectPermissionUtil.getInstance().isUserPermittedTo(id, "ViewProjectTask", parentId, null, ownerId))
				{
					rejectedUsersList.add(id.toString());
				}
			}
		}
		else if (parentEntity.equals("milestone"))
		{
			// The milestone's project id and owner are passed to the permission check along with
			// the task owner.
			MileStoneForm milestoneForm	    = MileStoneUtil.getInstance().getMileStoneDetails(parentId);
			ownerId = map.get("ownerId")!=null ? (Long)map.get("ownerId"):null;
			for (Long mention : mentions)
			{
				Long id = new Long(mention.toString());
				if(!ProjectPermissionUtil.getInstance().isUserPermittedTo(id, "ViewProjectTask", milestoneForm.getProjectid(), milestoneForm.getOwnerid(), ownerId))
				{
					rejectedUsersList.add(id.toString());
				}
			}
		}

		else if (!mentions.isEmpty())
		{
			List<Map> permittedUsers = getPermittedUsers(taskId, "", true, mentions);
			List<Long> permittedUserIds = new ArrayList<Long>();

			permittedUsers.forEach(user -> permittedUserIds.add(Long.valueOf(String.valueOf(user.get("id")))));

			for (Long id : mentions)
			{
				if(!permittedUserIds.contains(id))
				{
					rejectedUsersList.add(id.toString());
				}
			}
		}

		return rejectedUsersList;
	}

	/**
	 * Resolves placeholder mentions in a comment. A placeholder that maps to exactly one user is
	 * replaced by that user's mention, one that maps to nobody is collected and removed from the
	 * text, and one that maps to several users stays in the text. Every resolved user is added to
	 * the caller's mentions list if not already there, so the list is changed in place.
	 */
	public String parsePlaceholders(String comment, Long taskId, List<Long> mentions, List<String> placeholders) throws Exception
	{
		Map<String,List<String>> rejectedMap=new HashMap<>();
		if(placeholders!=null)
		{
			TaskBean bean = getTaskBean("task", taskId, null, ServiceDeskUtil.getInstance().getUserId(), true);
			for (String placeholder : placeholders)
			{
				List<Long> users = getUserListforPlaceholders(bean, placeholder);
				if(users.size()==1)
				{
					comment = MentionsUtil.getInstance().replaceWithUser(comment, "placeholder", placeholder, users.get(0));
				}
				else if(users.isEmpty())
				{
					if(!rejectedMap.containsKey("placeholder"))
					{
						rejectedMap.put("placeholder",new ArrayList<>());
					}
					rejectedMap.get("placeholder").add(placeholder);
				}
				for (Long user : users)
				{
					if(!mentions.contains(user))
					{
						mentions.add(user);
					}
				}
			}
			comment = MentionsUtil.getInstance().removeMentions(comment, rejectedMap);
		}
		return comment;
	}

	/**
	 * Matches the placeholder against localized labels, so it must be in the current locale's
	 * wording. Task owner gives the task's owner. Project owner gives the project's owner for
	 * project tasks, or the milestone's project owner. Milestone owner gives the milestone's
	 * owner. An unmatched placeholder gives an empty list.
	 */
	public List<Long> getUserListforPlaceholders(TaskBean bean, String placeholder) throws Exception
	{
		List<Long> users = new ArrayList<>();
		if(placeholder.equals(SDPAPIUtil.getI18NString("mentions.taskowner")))
		{
			if(bean.getOwner()!=null)
			{
				users.add(bean.getOwner());
			}
		}
		if(placeholder.equals(SDPAPIUtil.getI18NString("mentions.projectowner")))
		{
			if("project".equals(bean.getAssociatedEntityName()) && bean.getAssociatedEntityDetails().get("Owner")!=null)
			{
				users.add(bean.getAssociatedEntityDetails().getLong("Owner"));
			}
			if("milestone".equals(bean.getAssociatedEntityName()) && bean.getReferEntityID("project")!=null)
			{
				users.add(com.calvodex.sdpod.v3api.utils.project.ProjectUtil.getInstance().getProjectOwner(bean.getReferEntityID("project")));
			}
		}
		if(placeholder.equals(SDPAPIUtil.getI18NString("mentions.milestoneowner")))
		{
			if("milestone".equals(bean.getAssociatedEntityName()) && bean.getAssociatedEntityDetails().get("Owner")!=null)
			{
				users.add(bean.getAssociatedEntityDetails().getLong("Owner"));
			}
		}
		return users;
	}

	/**
	 * Selects all TaskDetails columns, with TASKID also aliased as Taskid, together with every
	 * column of each parent link table and of TaskDescription, so one query returns a task's data
	 * whatever its parent.
	 */
	public SelectQueryImpl getTaskSelectQuery() throws Exception
	{
		SelectQueryImpl taskQuery = new SelectQueryImpl(Table.getTable("TaskDetails"));
		taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "TASKID", "Taskid"));
		taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "*"));

		taskQuery.addJoin(	new Join(	"TaskDetails", "WorkOrderToTaskDetails", new String[]
								{
									"TASKID"
								}, new String[]
								{
									"TASKID"
								}, 1));
		taskQuery.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "*"));

		taskQuery.addJoin(	new Join(	"TaskDetails", "ProblemToTaskDetails", new String[]
								{
									"TASKID"
								}, new String[]
								{
									"TASKID"
								}, 1));
		taskQuery.addSelectColumn(Column.getColumn("ProblemToTaskDetails", "*"));

		taskQuery.addJoin(	new Join(	"TaskDetails", "ChangeToTaskDetails",new String[]
								{
									"TASKID"
								}, new String[]
								{
									"TASKID"
								}, 1));
		taskQuery.addSelectColumn(Column.getColumn("ChangeToTaskDetails", "*"));

		taskQuery.addJoin(	new Join(	"TaskDetails","ReleaseToTasks", new String[]
								{
									"TASKID"
								}, new String[]
								{
									"TASKID"
								}, 1));
		taskQuery.addSelectColumn(Column.getColumn("ReleaseToTasks", "*"));

		taskQuery.addJoin(	new Join(	"TaskDetails", "TaskToProjects", new String[]
								{
									"TASKID"
								}, new String[]
								{
									"TASKID"
								}, 1));
		taskQuery.addSelectColumn(Column.getColumn("TaskToProjects", "*"));
		
		taskQuery.addJoin(	new Join(	"TaskDetails", "TaskDescription", new String[]
				{
					"TASKID"
				}, new String[]
				{
					"TASKID"
				}, 1));
		taskQuery.addSelectColumn(Column.getColumn("TaskDescription", "*"));
		
		return taskQuery;
	}

	/**
	 * Narrower form for project tasks, joining only TaskToProjects and TaskDescription.
	 */
	public SelectQueryImpl getProjectTaskDetailsSQL() throws Exception
	{
		SelectQueryImpl taskQuery = new SelectQueryImpl(Table.getTable("TaskDetails"));
		taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "TASKID", "Taskid"));
		taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "*"));
		taskQuery.addJoin(	new Join(	"TaskDetails", "TaskToProjects", new String[]
										{
											"TASKID"
										}, new String[]
										{
											"TASKID"
										}, 1));
		taskQuery.addSelectColumn(Column.getColumn("TaskToProjects", "*"));
		taskQuery.addJoin(	new Join(	"TaskDetails", "TaskDescription", new String[]
										{
											"TASKID"
										}, new String[]
										{
											"TASKID"
										}, 1));
		taskQuery.addSelectColumn(Column.getColumn("TaskDescription", "*"));
		return taskQuery;
	}

	/**
	 * Returns an update on TaskDetails limited to one task; callers add the columns to set.
	 */
	public UpdateQuery getTaskDetailsUpdateQuery(Long taskID) throws Exception
	{
		UpdateQuery updateQuery = new UpdateQueryImpl("TaskDetails");
		updateQuery.setCriteria(new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskID, 0));
		return updateQuery;
	}

	/**
	 * Builds an effort text in the current user's locale, limited to the part named by field when
	 * one is given. For example, 3 hours with field "hours" gives 3, the hours label and a
	 * trailing space. A null or zero part is left out, and an empty result becomes "-".
	 */
	public String getEstimatedEffortDisplayString(Long estimatedDays, Long estimatedHours, Long estimatedMinutes, String field) throws Exception
	{
		String returnStr = "";
		Long userID = ServiceDeskUtil.getInstance().getUserId();
		Locale userLocale = ResourcesUtil.getInstance().convertLocaleForSDP((Locale) ((MDHThreadLocal.get()).get("LOCALE")));
		userLocale = ResourcesUtil.getInstance().getLocale(userID, userLocale);
		ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(userLocale);
		if (estimatedDays != null && estimatedDays > 0 && (field==null || "days".equals(field)))
		{
			returnStr += estimatedDays.toString() + " " + bnd.getString("sdp.contract.printView.day") + " ";
		}
		if (estimatedHours != null && estimatedHours > 0 && (field==null || "hours".equals(field)))
		{
			returnStr += estimatedHours.toString() + " " + bnd.getString("sdp.common.hrs") + " ";
		}
		if (estimatedMinutes != null && estimatedMinutes > 0 && (field==null || "minutes".equals(field)))
		{
			returnStr += estimatedMinutes.toString() + " " + bnd.getString("sdp.common.mins");
		}
		if ("".equals(returnStr))
		{
			returnStr = "-";
		}
		return returnStr;
	}

	/**
	 * True when a TaskDetails row with this id exists.
	 */
	public boolean isTaskExists(Long taskid) throws Exception
	{
		SelectQueryImpl taskQuery = new SelectQueryImpl(Table.getTable("TaskDetails"));
		taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
		taskQuery.setCriteria(new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskid, 0));
		DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(taskQuery);
		if (!dob.containsTable("TaskDetails"))
		{
			return false;
		}
		return true;
	}

	/**
	 * Puts full parent beans on a task's JSON when the request is for a task entity. Project,
	 * request, change and cm_ parents copy the navigation parent bean. A milestone task viewed
	 * under its milestone gets the milestone and the grandparent project; one viewed under a
	 * project gets the project and fetches the milestone through a GET call. Other parents are
	 * left as they are.
	 */
	public void fillparentdetails(JSONObject entityJSON) throws Exception
	{
		String parentEntity = (String) entityJSON.get("associated_entity");
		NavigationInfo navInfo = APIContext.getAPIRequest().navigationInfo;
		if(APIContext.getAPIRequest().entity.getName().contains("task"))
		{
			if("project".equals(parentEntity) || "request".equals(parentEntity) || "change".equals(parentEntity) || parentEntity.startsWith("cm_"))
			{
				JSONObject responseJSON = navInfo.getParentBean();
				// The stored parent object is kept when the navigation bean is JSON null.
				entityJSON.put(parentEntity, responseJSON != JSONObject.NULL ? responseJSON : entityJSON.getJSONObject(parentEntity));
			}
			else if ("milestone".equals(parentEntity))
			{
				if ("milestone".equals(navInfo.getParentEntity().getName()) )
				{
					entityJSON.put(parentEntity, navInfo.getParentBean());
					entityJSON.put("project", navInfo.getGrandParentInfo().getParentBean());
				}
				else
				{
					entityJSON.put("project", navInfo.getParentBean());
					String reqPath = "/projects/"+navInfo.getParentId()+"/milestones/"+entityJSON.getJSONObject(parentEntity).getLong("id");
					entityJSON.put(parentEntity, SDPAPIUtil.invokeGetAPI(parentEntity, entityJSON.getJSONObject(parentEntity).getLong("id"), reqPath, null, true, true, false, null).er.getData());
				}
			}
		}
	}

	/**
	 * Reads summary details of a parent record: owner, title and status, plus the project id for
	 * milestones and the stage for changes and releases. Each module maps to a table, id column,
	 * owner column, title column, status column and an optional sixth column. A request's title
	 * comes from the WorkOrder table. When no row matches, the result is empty apart from a
	 * request's TrashedRequest flag.
	 */
	public JSONObject getAssocEntityDetails(Long entityId,String module) throws Exception
	{

		HashMap map = new HashMap<>();
		map.put("request", new String[]{"WorkOrderStates","WORKORDERID","OWNERID","TITLE","STATUSID"});
		map.put("problem", new String[]{"Problem","PROBLEMID","OWNERID","TITLE","STATUSID"});
		map.put("change", new String[]{"ChangeDetails","CHANGEID","TECHNICIANID","TITLE","WFSTATUSID","WFSTAGEID"});
		map.put("release", new String[]{"ReleaseDetails","RELEASEID","TECHNICIANID","TITLE","STATUSID","STAGEID"});
		map.put("project", new String[]{"ProjectDetails","PROJECTID","OWNERID","TITLE","STATUSID"});
		map.put("milestone", new String[]{"MileStoneDetails","MILESTONEID","OWNERID","TITLE","STATUSID","PROJECTID"});
		String[] tableDetails =(String[]) map.get(module);

		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableDetails[0]));
		if("request".equals(module))
		{
			sqImpl.addJoin(new Join(tableDetails[0], "WorkOrder", new String[]
					{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
			sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
			sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
			sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
		}
		else if("change".equals(module) || "release".equals(module) || "milestone".equals(module))
		{
			sqImpl.addSelectColumn(Column.getColumn(tableDetails[0], tableDetails[5]));
			sqImpl.addSelectColumn(Column.getColumn(tableDetails[0], tableDetails[3]));
		}
		else
		{
			sqImpl.addSelectColumn(Column.getColumn(tableDetails[0], tableDetails[3]));
		}
		sqImpl.addSelectColumn(Column.getColumn(tableDetails[0], tableDetails[1]));
		sqImpl.addSelectColumn(Column.getColumn(tableDetails[0], tableDetails[2]));
		sqImpl.addSelectColumn(Column.getColumn(tableDetails[0], tableDetails[4]));
		sqImpl.setCriteria(new Criteria(Column.getColumn(tableDetails[0], tableDetails[1]), (Object)entityId, 0));
		DataObject dataObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sqImpl);
		JSONObject returnJSON = new JSONObject();

		if(dataObj.containsTable(tableDetails[0]))
		{
			Long ownerId = (Long) dataObj.getFirstValue(tableDetails[0], tableDetails[2]);
			// Owner and status ids of null, 0 or -1 count as not set: the owner is then stored as
			// JSON null, and the status key is left out because put with null removes it.
			if ( ownerId == null || ownerId == 0 ||  ownerId == -1) {ownerId = null;}
			Long statusID = (Long) dataObj.getFirstValue(tableDetails[0], tableDetails[4]);
			if ( statusID == null || statusID == 0 ||  statusID == -1) {statusID = null;}
			String title = null;
			if("request".equals(module))
			{
				title=(String) dataObj.getFirstValue("WorkOrder", tableDetails[3]);
			}
			else
			{
				title=(String) dataObj.getFirstValue(tableDetails[0], tableDetails[3]);
			}
			returnJSON.put("Owner",ownerId != null ? ownerId : JSONObject.NULL);
			returnJSON.put("Title",title);
			returnJSON.put("Status",statusID);
			if("milestone".equals(module))
			{
				returnJSON.put("projectID",(Long) dataObj.getFirstValue(tableDetails[0], tableDetails[5]));
			}
			if("change".equals(module) || "release".equals(module))
			{
				returnJSON.put("Stage",(Long) dataObj.getFirstValue(tableDetails[0], tableDetails[5]));
			}
		}
		if("request".equals(module))
		{
			// a request whose ISPARENT flag is false is treated as trashed
			returnJSON.put("TrashedRequest",!(Boolean)dataObj.getFirstValue("WorkOrder","ISPARENT"));
		}
		return returnJSON;
	}

	/**
	 * Returns the link table and parent id column for a module's tasks. cm_ modules use the table
	 * of their tasks field with INSTANCE_ID_P_REF. An unknown module gives null. The map is
	 * rebuilt on every call.
	 */
	public String[] getTaskTableDetailsForModule(String module) throws Exception
	{
		if(module.startsWith("cm_"))
		{
			return new String[]{EntityFields.getFieldByName(Entity.getByName(module),"tasks").getTableName(),"INSTANCE_ID_P_REF"};
		}
		HashMap map = new HashMap<>();
		map.put("request", new String[]{"WorkOrderToTaskDetails","WORKORDERID"});
		map.put("problem", new String[]{"ProblemToTaskDetails","PROBLEMID"});
		map.put("change", new String[]{"ChangeToTaskDetails","CHANGEID"});
		map.put("project", new String[]{"TaskToProjects","PROJECTID"});
		map.put("milestone", new String[]{"TaskToProjects","MILESTONEID"});
		map.put("release", new String[]{"ReleaseToTasks","RELEASEID"});
		map.put("request_template", new String[]{"RequestTaskTemplate","REQTEMPLATEID"});
		map.put("milestone_template", new String[]{"ProjectTaskTemplate","MILESTONETEMPLATEID"});
		map.put("project_template", new String[]{"ProjectTaskTemplate","PROJECTTEMPLATEID"});
		map.put("problem_template", new String[]{"ProblemTaskTemplate","PROBLEM_TEMPLATE_ID"});

		String[] tableDetails =(String[]) map.get(module);
		return tableDetails;
	}

	/**
	 * Builds a query over the module's link table, joined to TaskDetails on TASKID, or on
	 * TASKID_C_REF for cm_ modules, and filtered to one parent id. An unknown module gives null.
	 */
	public SelectQueryImpl getTaskModuleBaseSQL(Long entityId, String module) throws Exception
	{
		String[] tableDetails = getTaskTableDetailsForModule(module);

		if (tableDetails != null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableDetails[0]));
			sql.addJoin(	new Join(	tableDetails[0], "TaskDetails", new String[]
				{
					module.startsWith("cm_") ? "TASKID_C_REF" : "TASKID"
				}, new String[]
					{
						"TASKID"
					}, 2));
			Criteria crit = new Criteria(Column.getColumn(tableDetails[0], tableDetails[1]), entityId, 0);
			sql.setCriteria(crit);
			return sql;
		}
		return null;
	}

	/**
	 * Closes or resolves a request as the system user, with the given reason. The target status
	 * comes from the CLOSEREQUESTSTATUS setting for tasks, and any value other than the Closed
	 * status id resolves. A success status gives true. A failure is written to the system log,
	 * with a mandatory-fields note for status codes 4012 or 4003, and gives false; a null id or a
	 * response with no operation status also gives false.
	 */
	public Boolean completeRequest(Long requestID, String closeDescription) throws Exception {
		if (requestID != null) {
			// The configured value must parse as a number; new Long throws otherwise.
			Long requestStatusID = new Long(GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSEREQUESTSTATUS","Task"));
			Long systemUserID = HdServiceDeskUtil.getInstance().getSystemUser();
			JSONObject invokeAPI_output = null;
			WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
			woBean.setUpdateReason(closeDescription);
			if (requestStatusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed"))) {
				invokeAPI_output = WorkOrderUpdateAPIUtil.getInstance().updateStatusForRequest(requestID, systemUserID, HdServiceDeskUtil.getInstance().getStatusID("Closed"),woBean, true, null,WorkOrderAPIUtil.INTERNAL_OPERATIONS.TASK_REQUEST_CLOSE);
			} else {
				invokeAPI_output = WorkOrderUpdateAPIUtil.getInstance().updateStatusForRequest(requestID, systemUserID, HdServiceDeskUtil.getInstance().getStatusID("Resolved"),woBean, true, null,WorkOrderAPIUtil.INTERNAL_OPERATIONS.TASK_REQUEST_CLOSE);
			}
			if (invokeAPI_output.has("operation_status")
					&& invokeAPI_output.getString("operation_status").equalsIgnoreCase(MessageType.SUCCESS.name())) {
				return true;
			} else if (invokeAPI_output.has("operation_status")
					&& invokeAPI_output.getString("operation_status").equalsIgnoreCase(MessageType.FAILED.name())) {
				String message = "Cannot complete request. ";
				if(invokeAPI_output.has("status_code") && (invokeAPI_output.get("status_code").equals(4012) || invokeAPI_output.get("status_code").equals(4003))){
					message = message + "Mandatory fields are not filled";
				} else {
					if(invokeAPI_output.has("message")){
						message = message + invokeAPI_output.getString("message");
					}
				}
				message = message + "\nReason to complete : All the associated tasks are closed";
				ServiceDeskUtil.getInstance().populateSystemLog("REQUEST", "-", message, "-", 2, 2);
			}
		}
		return false;
	}

	/**
	 * Reads SITEID from the TaskDetails row of the given task.
	 */
	public Long getTaskSiteID(Long taskID) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("TaskDetails"));
		sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
		sql.addSelectColumn(Column.getColumn("TaskDetails", "SITEID"));
		Criteria crit= new Criteria(Column.getColumn("TaskDetails","TASKID"),taskID,0);
		sql.setCriteria(crit);
		DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
		Long siteID = dob.getRow("TaskDetails").getLong("SITEID");
		return siteID;
	}

	/**
	 * Checks that a user is an active technician in the site that getTaskSiteID returns for
	 * parentID. Without a site, a general parent uses the current user's request sites, adding a
	 * null entry when they include 0; any other parent uses a null site. When the site list ends
	 * up empty, no site filter is applied.
	 */
	public boolean validateProfilePicURLForTaskMentions(Long userID, String parentModule, Long parentID) throws Exception{
		Long assocEntitySite = TaskUtil.getInstance().getTaskSiteID(parentID);
		ArrayList siteIds = new ArrayList();
		if(assocEntitySite == null) {
			if("general".equals(parentModule)) {
				siteIds.addAll(SiteUtil.getInstance().getUserSites(MDHThreadLocal.getUserId(), "SDP_REQUEST").keySet());
				if(siteIds.contains(0L)) siteIds.add(null);
			}
			else {
				siteIds.add(null);
			}
		}
		else {
			siteIds.add(assocEntitySite);
		}
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
		sq.addJoin(new Join("AaaUser", "SDUser",new String[]{"USER_ID"}, new String[]{"USERID"}, 1));
		sq.addJoin(new Join("SDUser", "PortalUsers",new String[]{"USERID"}, new String[]{"USERID"}, 1));
		sq.addJoin(new Join("PortalUsers", "PortalTechnicians",new String[]{"ID"}, new String[]{"ID"}, 2));
		sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
		sq.addSelectColumn(Column.getColumn("PortalUsers", "STATUS"));
		sq.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
		sq.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));
		Criteria showingActiveTechniciansCriteria = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
		Criteria mentionsCrit = new Criteria(Column.getColumn("AaaUser","USER_ID"),userID, 0);
		Criteria finalCriteria = showingActiveTechniciansCriteria.and(mentionsCrit);
		if(!siteIds.isEmpty()){
			sq.addSelectColumn(Column.getColumn("UserSiteMapping", "*"));
			sq.addJoin(new Join("AaaUser", "UserSiteMapping",new String[]{"USER_ID"}, new String[]{"USERID"}, 1));
			Criteria userSiteMapCrit = new Criteria(Column.getColumn("UserSiteMapping", "SITEID")  , siteIds.toArray() , 8);
			finalCriteria = finalCriteria.and(userSiteMapCrit);
		}
		sq.setCriteria(finalCriteria);
		SortColumn sc = new SortColumn(Column.getColumn("AaaUser","FIRST_NAME"), true);
		sq.addSortColumn(sc);
		DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);
		if(!dob.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * The project check comes first; failing that, being the task's owner is enough.
	 */
	public boolean validateProfilePicURLForProjectTaskMentions(Long userID, Long projectID, Long taskID) throws Exception{

		boolean isValid=false;
		isValid = com.calvodex.sdpod.v3api.utils.project.ProjectUtil.getInstance().validateProfilePicURLForProjMentions(userID, projectID);

		if(!isValid) {
			isValid = TaskUtil.getInstance().checkIfTaskOwner(userID, taskID);
		}
		return isValid;

	}

	/**
	 * True when the task's owner is the given user.
	 */
	public boolean checkIfTaskOwner(Long userID, Long taskID) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("TaskDetails"));
		sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
		Criteria crit= new Criteria(Column.getColumn("TaskDetails","TASKID"),taskID,0);
		crit = crit.and( new Criteria(Column.getColumn("TaskDetails", "OWNERID"),userID,0));
		sql.setCriteria(crit);
		DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
		if(dob.isEmpty()){
			return false;
		}
		return true;
	}

	/**
	 * Same fallback as the project form, but the first check is against the milestone within its
	 * project.
	 */
	public boolean validateProfilePicURLForMilestoneTaskMentions(Long userID, Long milestoneID, Long projectID, Long taskID) throws Exception{

		boolean isValid=false;
		isValid = com.calvodex.sdpod.v3api.utils.project.ProjectUtil.getInstance().validateProfilePicURLForMilestoneMentions(userID, milestoneID, projectID);

		if(!isValid) {
			isValid = TaskUtil.getInstance().checkIfTaskOwner(userID, taskID);
		}
		return isValid;
	}

	/**
	 * Reads the task's owner and, when asked, its group. For _links requests the first result is
	 * cached in the ownerForLinks transient value and reused for the rest of the request; that
	 * first lookup runs as a plain query. A missing task gives an empty object, and a null owner
	 * or group leaves its key out, because put with null removes the key.
	 */
	public JSONObject getTaskOwner(Long taskID, Boolean isGroupNeeded, APIRequest apiRequest, Boolean fromLinks) throws Exception {
		if(fromLinks != null && fromLinks) {
			Object obj = apiRequest.getTransientValue("ownerForLinks");
			if(obj != null) {
				return (JSONObject)obj;
			}
			else {
				JSONObject ownerObj = getTaskOwner(taskID, isGroupNeeded, null, null);
				apiRequest.setTransientValue("ownerForLinks", ownerObj);
				return ownerObj;
			}
		}
		JSONObject obj = new JSONObject();
		SelectQuery sql = new SelectQueryImpl(Table.getTable("TaskDetails"));
		sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
		sql.addSelectColumn(Column.getColumn("TaskDetails", "OWNERID"));
		if(isGroupNeeded){
			sql.addSelectColumn(Column.getColumn("TaskDetails", "GROUPID"));	
		}
		sql.setCriteria(new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskID, 0));
		DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
		if(dob.containsTable("TaskDetails")){
			obj.put("owner", dob.getFirstValue("TaskDetails", "OWNERID"));

			if(isGroupNeeded){
				obj.put("group", dob.getFirstValue("TaskDetails", "GROUPID"));
			}
		}
		return obj;

	}

	// Builds a partial bean holding only the partial fields of the given entity
	public EntityBeanObject getPartialDataFromEntityJSON(Entity entity, EntityBeanObject entityJSON, NavigationInfo navInfo) throws Exception{
		// Copies the partial fields of an entity from a bean into a new partial bean, mapping a
		// request's title to subject. Under a milestone, a project is read from the grandparent
		// bean. A problem is read from the request's navigation parent bean when one exists.
		List<Field> partialFields = EntityFields.getPartialFields(entity);

		if(navInfo == null) {
			navInfo = APIContext.getAPIRequest().navigationInfo;
		}
		if(entity.getName().equals("project") && navInfo.getParentEntity().getName().equals("milestone")) {
			entityJSON = navInfo.getGrandParentInfo().getParentBean();	// under a milestone, the project bean is held as the grandparent
		}
		EntityBeanObject beanObj = entity.getNewBeanObject();
		beanObj.setPartialObject(true);
		APIRequest apiRequest = APIContext.getAPIRequest();
		if("problem".equals(entity.getName()) && apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentBean() != null){
			entityJSON = APIContext.getAPIRequest().navigationInfo.getParentBean();
		}

		for (Field field : partialFields)
		{
			String fieldName = ("title".equals(field.getName()) && "request".equals(entity.getName())) ? "subject" : field.getName();
			Object value = entityJSON.opt(fieldName);
			beanObj.put(fieldName, value);
		}

		if(entity.getName().equals("project") && navInfo.getParentEntity().getName().equals("milestone")) {
			entityJSON = navInfo.getParentBean();	// restore the milestone as the parent bean
		}
		// This replaces the request's navigation parent bean, so later code sees the source bean
		// as the parent; for a project read under a milestone, the milestone bean is the one set
		// back.
		APIContext.getAPIRequest().navigationInfo.setParentBean(entityJSON);
		return beanObj;
	}

	/**
	 * Reads the parent instance id of a cm_ task from the table of the module's tasks field,
	 * matching on TASKID_C_REF.
	 */
	public Long getParentIdForCMTask(String module, Long taskId) throws Exception{
		String tableName = EntityFields.getFieldByName(Entity.getByName(module), "tasks").getTableName();
		SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
		sql.setCriteria(new Criteria(Column.getColumn(tableName, "TASKID_C_REF"), taskId, 0));
		sql.addSelectColumn(Column.getColumn(tableName, "TASKID_C_REF"));
		sql.addSelectColumn(Column.getColumn(tableName, "INSTANCE_ID_P_REF"));
		Long parentId = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql).getFirstRow(tableName).getLong("INSTANCE_ID_P_REF");
		return parentId;
	}

	/**
	 * Returns a task field's display name. Standard fields are checked first, then
	 * close_as_complete, whose label depends on transfromEntity, then user-defined fields. Unknown
	 * names give null.
	 */
	public String getTaskFieldDispName(String fieldName, boolean transfromEntity) {
		if(Entity.getByName("task").getFieldByName(fieldName) != null) {
			return Entity.getByName("task").getFieldByName(fieldName).getDisplayValue();
		}
		else if(fieldName.equalsIgnoreCase("close_as_complete")) {
			return transfromEntity ? SDPAPIUtil.getI18NString("sdp.selfservice.task.closedstatus") : SDPAPIUtil.getI18NString("sdp.task.closingrules.taskcompletionstatus");
		}
		else {
			Field field = UDFValueHandler.getDynamicField(EntityFields.getFieldByName(Entity.getByName("task"), "udf_fields"), fieldName);
			if(field != null) {
				return field.getDisplayValue();
			}

		}
		return null;
	}

	/**
	 * Removes group and marked_group conditions from a filter array in place; when isMSPOrSCP is
	 * true and the module is cm_task, account conditions are removed too. The index steps back
	 * after each removal so the element that moves into the gap is also checked, so group, status,
	 * marked_group leaves only status. A JSON null filter is returned as is.
	 */
	public Object removeGroupCritInFilter(Object critObj, String associatedModule){
		if(!JSONObject.NULL.equals(critObj)){
			JSONArray arr = (JSONArray)critObj;
			for(int i=0; i<arr.length(); i++){
				JSONObject obj = arr.getJSONObject(i);
				Object field = obj.opt("field");
				if(field.equals("group") || field.equals("marked_group") || (ServiceDeskUtil.isMSPOrSCP() && "cm_task".equals(associatedModule) && field.equals("account")) ){
					arr.remove(i);
					i--;
				}
			}
		}
		return critObj;
	}

	/**
	 * Turns the cm_ module's permission rule into criteria over a query on SDAuthorizedRole
	 * ROLE_ID through the user entity's handler. A handler that is not a DefaultEntityHandler
	 * gives null.
	 */
	public static Criteria getOwnerCriteriaForCM(APIRequest apiRequest, String customModuleName) throws SDPAPIException {
		Rule rule = CustomPermissionUtil.getPermissionAsRule(CustomModuleUtil.getEntityID(customModuleName), apiRequest);
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SDAuthorizedRole"));
		selectQuery.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ROLE_ID"));
		Entity userEntity = Entity.getByName("user");
		APIHandler userHandler = userEntity.getHandlerInstance();
		Criteria ruleAsCriteria = null;
		if (userHandler instanceof DefaultEntityHandler){
			ruleAsCriteria = ((DefaultEntityHandler)userHandler).getCriteria(rule, selectQuery);				
		}
		return ruleAsCriteria;
	}

	/**
	 * Lists task parent modules for the current user as id and localized name pairs. General is
	 * always first, followed by project and milestone, change, release, request and problem, each
	 * included only when the matching permission check passes.
	 */
	public JSONObject[] getAllowedModules() throws Exception{
		ArrayList<JSONObject> moduleList = new ArrayList<JSONObject>();
		JSONObject gen = new JSONObject();
		gen.put("id", "general"); gen.put("name", SDPAPIUtil.getI18NString("sdp.admin.settings.general"));
		moduleList.add(gen);
		if(ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()) {
			JSONObject proj = new JSONObject();
			proj.put("id", "project"); proj.put("name", SDPAPIUtil.getI18NString("sdp.project.heading.project"));
			JSONObject mile = new JSONObject();
			mile.put("id", "milestone"); mile.put("name", SDPAPIUtil.getI18NString("sdp.project.heading.milestone"));
			moduleList.add(proj);
			moduleList.add(mile);
		}
		if(AccessTheChange.getInstance().toAccessChangeModule()) {
			JSONObject chg = new JSONObject();
			chg.put("id", "change"); chg.put("name", SDPAPIUtil.getI18NString("common.change"));
			moduleList.add(chg);
		}
		if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewReleases")) {
			JSONObject rel = new JSONObject();
			rel.put("id", "release"); rel.put("name", SDPAPIUtil.getI18NString("common.release"));
			moduleList.add(rel);
		}
		if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
			JSONObject req = new JSONObject();
			req.put("id", "request"); req.put("name", SDPAPIUtil.getI18NString("sdp.request.requesttab"));
			moduleList.add(req);
		}
		if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewProblems")) {
			JSONObject prob = new JSONObject();
			prob.put("id", "problem"); prob.put("name", SDPAPIUtil.getI18NString("sdp.problem.problemtab"));
			moduleList.add(prob);
		}
		int i=0;
		JSONObject[] modules = new JSONObject[moduleList.size()];
		for(Object module: moduleList){
			modules[i++] = (JSONObject)module;
		}
		return modules;
	}
}
