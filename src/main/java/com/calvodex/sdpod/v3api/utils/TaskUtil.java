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

// Task helpers for scheduling and estimation, owner and group criteria, and task completion checks.
public class TaskUtil {

	private static TaskUtil instance;
	private static final Logger LOGGER = Logger.getLogger(TaskUtil.class.getName());

	private Map<String, String> closingRulesMandatoryFieldsMapping = new HashMap<String, String>();
	private Map<String, String> columnVsHistoryColumnName = new HashMap<String, String>();

	/**
	 * The label is fixed once at class load, according to the license type.
	 */
	public static String marked_technician = ServiceDeskUtil.isSCPLicense() ? "Marked SupportRep" : "Marked Technician";

	private TaskUtil() {
		initializeClosingRulesFieldsMap();
		initializeHistoryColumnNames();
	}

	/**
	 * The instance is created on the first call, and the constructor fills both lookup maps.
	 */
	public static TaskUtil getInstance() {
		if (instance != null) {
			return instance;
		}
		instance = new TaskUtil();
		return instance;
	}

	public void setScheduleAndEstimationUpdates(APIRequest apiRequest, Map<String, FieldDiff> diff) {
		// These transient flags are read later by calculateTaskEstimation and
		// setEndTimeBasedOnEstimation, so this must run before them.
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

	public void calculateTaskEstimation(APIRequest apiRequest, JSONObject inputJson) throws Exception {
		String parentModule = null;
		Long parentID = null;
		if (apiRequest.navigationInfo != null) {
			parentModule = apiRequest.navigationInfo.getParentEntity().getName();
			parentID = apiRequest.navigationInfo.getParentId();
		}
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
			// SLA overrides apply only to tasks under a request whose SLA id is non-zero.
			// Otherwise all three flags stay false, so operational hours, holidays and weekends
			// are all honoured.
			if ("request".equals(parentModule)) {
				Long slaID = null;
				JSONObject sla = apiRequest.navigationInfo.getParentBean().optJSONObject("sla");
				if (sla != null) {
					slaID = sla.getLong("id");
				}
				if (slaID != null && slaID.longValue() != 0L) {
					boolean isServiceRequest = HdServiceDeskUtil.getInstance().isServiceRequest(parentID);
					slaDetails = timerUtil.getSLADetails(slaID, siteid, "SLA", null, isServiceRequest);
				}
			}

			if (slaDetails != null) {
				// The SLA details must carry all three keys as Booleans, because a missing key
				// fails on unboxing.
				isOverRideOH = (Boolean) slaDetails.get("IS24HourSLA");
				isOverRideHolidays = (Boolean) slaDetails.get("ISHolidayEnableSLA");
				isOverRideWeekends = (Boolean) slaDetails.get("ISWeekendEnableSLA");
			}
			applyOperHoursForTaskEstimation(apiRequest, inputJson, isOverRideOH, isOverRideHolidays, isOverRideWeekends);
		}
	}

	public void applyOperHoursForTaskEstimation(APIRequest apiRequest, JSONObject inputJson, boolean isOverRideOH,
			boolean isOverRideHolidays, boolean isOverRideWeekends) throws Exception {
		TaskBean taskBean = (TaskBean) inputJson;
		Long scheduledStartTime = taskBean.getScheduledStartTime();
		Long siteid = taskBean.getSiteId();
		Long estimatedEffortMinutes = taskBean.getEstimatedMinutes();
		Long estimatedEffortHours = taskBean.getEstimatedHours();
		Long estimatedEffortDays = taskBean.getEstimatedDays();
		TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteid);
		Long taskEstimation;
		// Without a scheduled start, the operational details are looked up for time 0.
		long operStartTime = scheduledStartTime != null ? scheduledStartTime.longValue() : 0L;
		HashMap operationalDetails = OperationalHourUtil.getInstance().returnSiteCommonDetailsInMs(null, siteid,
				operStartTime, timeZone, isOverRideOH);
		// Minutes and hours are unboxed here, so both must be non-null. For example, 30 minutes
		// and 2 hours give 1,800,000 + 7,200,000 = 9,000,000 ms.
		taskEstimation = (estimatedEffortMinutes * 60 * 1000) + ((estimatedEffortHours * 60 * 60 * 1000));
		if (estimatedEffortDays != null && (!"0".equals(estimatedEffortDays))) {
			if (operationalDetails.get("dayOperationalTime") != null) {
				Long days = estimatedEffortDays;
				Long operMinutes = (Long) operationalDetails.get("dayOperationalTime");
				// Days are weighted by the site's operational time per day, not by 24 hours. With
				// an 8-hour working day (28,800,000 ms), 2 days add 57,600,000 ms.
				taskEstimation = taskEstimation + (days * operMinutes);
			}
		}
		inputJson.put("estimated_effort_ms", taskEstimation);
		setEndTimeBasedOnEstimation(apiRequest, inputJson, isOverRideHolidays, isOverRideWeekends, isOverRideOH);
	}

	public void setEndTimeBasedOnEstimation(APIRequest apiRequest, JSONObject inputJson, boolean isOverRideHolidays,
			boolean isOverRideWeekends, boolean isOverRideOH) throws Exception {
		TaskBean taskBean = (TaskBean) inputJson;
		Long scheduledStartTime = taskBean.getScheduledStartTime();
		Long scheduledEndTime = taskBean.getScheduledEndTime();
		Long siteId = taskBean.getSiteId();
		Object isScheduleEndChanged = apiRequest.getTransientValue("isScheduleEndChanged");
		Long estimatedEffort = taskBean.getEstimatedEffort();
		// An end time is derived only when the effort is non-zero and a start time exists.
		boolean calculateEstimation = (estimatedEffort != null && !"0".equals(estimatedEffort.toString())
				&& scheduledStartTime != null);
		// An explicit end-time change, or an end time supplied on add, takes priority over the
		// computed end, so nothing is derived.
		if (Boolean.TRUE.equals(isScheduleEndChanged)
				|| (apiRequest.operation.equals(EntityOperation.ADD) && scheduledEndTime != null)) {
			calculateEstimation = false;
		}
		if (calculateEstimation) {
			Long dueByTime = new Long(SLAUtil.getInstance().findTime(scheduledStartTime, estimatedEffort, siteId,
					Boolean.valueOf(isOverRideOH), Boolean.valueOf(isOverRideHolidays),
					Boolean.valueOf(isOverRideWeekends)).longValue());
			// The derived end is stored in the same {"value": ...} shape the input uses.
			inputJson.put("scheduled_end_time", new JSONObject().put("value", dueByTime));
		}
	}

	public Criteria getCriteriaForProjectTaskOwnerAllowedValues(APIRequest apiRequest, JSONObject referEntJSON,
			NavigationInfo navigationInfo, String parentEntity) throws Exception {
		Long projectId = navigationInfo.getEntityIdInPath("project");
		SelectQuery query = new SelectQueryImpl(Table.getTable("ProjectMembers"));
		query.addSelectColumn(Column.getColumn("ProjectMembers", "USERID"));
		Criteria criteria1 = new Criteria(new Column("ProjectMembers", "PROJECTID"), projectId, 0);
		criteria1 = criteria1.and(new Criteria(new Column("ProjectMembers", "ISACTIVE"), Boolean.valueOf(true), 0));
		// Non-system users with ViewAssociatedTasks permission are limited to themselves.
		if (!ServiceDeskUtil.getInstance().isSystemUserInAPI()
				&& ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewAssociatedTasks", projectId, null, null)) {
			// limit to the requesting user
			criteria1 = criteria1
					.and(new Criteria(Column.getColumn("SDUser", "USERID"), apiRequest.userId, 0));
		}
		query.setCriteria(criteria1);
		DerivedColumn dc = new DerivedColumn("USERID", query);
		Criteria crit = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
		// Comparator 8 matches USERID against the values the subquery returns, while 0 is plain
		// equality.
		crit = crit.and(new Criteria(Column.getColumn("SDUser", "USERID"), dc, 8));
		if (referEntJSON != null) {
			// An explicit id wins, and only without one is the user looked up by name.
			Object userID = referEntJSON.opt("id") != null ? referEntJSON.opt("id")
					: ServiceDeskUtil.getInstance().getUserID(referEntJSON.optString("name"));
			crit = crit.and(new Criteria(Column.getColumn("PortalUsers", "USERID"), userID, 0));
		}
		return crit;
	}

	public Criteria getCriteriaForOwner(Criteria cri, Long referringEntityId, Field referringField,
			APIRequest apiRequest, NavigationInfo navigationInfo, Boolean isGroupNeeded, Object siteId)
			throws Exception {
		String parentName = navigationInfo.getParentEntity().getName();
		Long parentId = navigationInfo.getEntityIdInPath(parentName);
		try {
			Object siteObj = siteId;
			if (siteId == null) {
				siteObj = SDPAPIUtil.getFieldValueFromDB(parentName, parentId, "site");
			}

			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
			query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			query.addJoin(new Join("AaaUser", "SDUser", new String[] { "USER_ID" }, new String[] { "USERID" }, 1));
			query.addJoin(new Join("SDUser", "PortalUsers", new String[] { "USERID" }, new String[] { "USERID" }, 1));
			query.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] { "ID" }, new String[] { "ID" }, 2));
			query.addJoin(
					new Join("AaaUser", "UserSiteMapping", new String[] { "USER_ID" }, new String[] { "USERID" }, 2));
			query.addJoin(new Join("UserSiteMapping", "Queue_Technician", new String[] { "USERID" },
					new String[] { "TECHNICIANID" }, 1));
			Criteria criteria = new Criteria(Column.getColumn("UserSiteMapping", "SITEID"),
					(siteObj != null ? (Long) siteObj : null), 0);
			if (isGroupNeeded) {
				EntityOperation operation = apiRequest.operation;
				String fieldName = referringField.getName();
				// The owner field pairs with group, and any other field pairs with marked_group.
				String keyName = fieldName.equals("owner") ? "group" : "marked_group";
				Long groupId = null;
				// The group is taken only from add or update input. Other operations get no group
				// filter.
				if (operation.equals(EntityOperation.ADD) || operation.equals(EntityOperation.UPDATE)) {
					EntityBeanObject currentBean = apiRequest.inputData.getCurrentBeanObject();
					JSONObject group = currentBean != null ? currentBean.optJSONObject(keyName) : null;
					// optLong yields 0 when the group has no id, which filters on queue 0 rather
					// than dropping the filter.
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
			// The owner filter is ANDed onto any criteria the caller passed in.
			cri = cri == null ? finalCriteria : cri.and(finalCriteria);
			return cri;
		} catch (Exception e) {
			// Failures are printed and the method returns null instead of throwing.
			e.printStackTrace();
		}
		return null;
	}

	public ArrayList getOwnerListForGeneralTask() throws Exception {
		Map sites = HdServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
		Map techs = null;
		// With no site mapping for the user, every technician is returned.
		if (sites != null) {
			techs = HdServiceDeskUtil.getInstance().getTechniciansForSites(sites.keySet(), false);
		} else {
			techs = HdServiceDeskUtil.getInstance().getAllTechnician();
		}
		return new ArrayList(techs.keySet());
	}

	public Criteria getCriteriaForGroup(Criteria cri, APIRequest apiRequest, NavigationInfo navigationInfo,
			Object siteId) throws Exception {
		// In the list view filter context, the caller's criteria are returned unchanged.
		if (!"list_view_filter".equals(apiRequest.inputData.getContextParam())) {
			String parentName = navigationInfo.getParentEntity().getName();
			Long parentId = navigationInfo.getEntityIdInPath(parentName);
			Object siteObj = siteId == null ? SDPAPIUtil.getFieldValueFromDB(parentName, parentId, "site") : siteId;
			ArrayList groupIds = new ArrayList();
			Long site = siteObj != null ? ServiceDeskUtil.getInstance()
					.getReferedSiteID(new Long(((Long) siteObj).longValue()), Integer.valueOf(4)) : null;
			Hashtable groupID = QueueUtil.getInstance().getAllQueues(site);
			Enumeration e = groupID.keys();
			while (e.hasMoreElements()) {
				groupIds.add(e.nextElement());
			}
			// Every queue of the resolved site is allowed. A site with no queues gives an empty IN
			// list.
			cri = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupIds.toArray(), 8);
		}
		return cri;
	}

	public void isOverDueTask(JSONObject inputJson) {
		TaskBean taskBean = (TaskBean) inputJson;
		Boolean isOverDue = false;
		Long scheduledEnd = taskBean.getScheduledEndTime();
		if (scheduledEnd != null) {
			Long actualEnd = taskBean.getActualEndTime();
			// A task not yet finished is measured against the current time.
			actualEnd = (actualEnd == null) ? System.currentTimeMillis() : actualEnd;
			// Both times are truncated to whole minutes, so seconds never make a task overdue. A
			// scheduled end of 120,000 ms and an actual end of 179,999 ms both fall in minute 2,
			// so the task is not overdue. An actual end of 180,000 ms falls in minute 3, so it is.
			scheduledEnd = new Long((long) Math.floor(scheduledEnd / 60000));
			actualEnd = new Long((long) Math.floor(actualEnd / 60000));
			if (scheduledEnd < actualEnd) {
				isOverDue = true;
			}
		}
		inputJson.put("overdue", isOverDue);
	}

	public void handleTaskCompletion(APIRequest apiRequest, EntityBeanObject currentBeanObject,
			Map<String, FieldDiff> diff) throws Exception {
		taskCompletionUpdates(apiRequest, currentBeanObject, diff);
	}
	
	
	public Boolean canCompleteTask(JSONObject inputJson) throws Exception {
		TaskBean taskBean = (TaskBean) inputJson;
		List<String> mandatoryFieldsList = getCloseMandatoryFields(taskBean);
		// Every mandatory field starts as unmet and is removed once found filled.
		List<String> fieldsNotFullfilled = new ArrayList<String>(mandatoryFieldsList);
		for (String field : mandatoryFieldsList) {
			if (closingRulesMandatoryFieldsMapping.containsKey(field)) {
				Object formMethodValue = invokeMethodToGetValue(closingRulesMandatoryFieldsMapping.get(field),
						taskBean);
				TaskClosingRulesUtil.getInstance().validateFormMethodValue(formMethodValue, field,
						fieldsNotFullfilled);
			} else {
				// Fields without a getter mapping are treated as custom fields, and any non-null
				// value counts as filled.
				if (!((JSONObject) taskBean.get("udf_fields")).isNull(field)) {
					fieldsNotFullfilled.remove(field);
				}
			}
		}
		if (fieldsNotFullfilled.size() > 0) {
			handleNotFullfilledFields(fieldsNotFullfilled);
			// A warning listing the unmet fields is added before false is returned.
			return false;
		} else {
			return true;
		}
	}
	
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
			// An existing comment satisfies the comments rule.
			if(taskBean.getHasComment()) {
				toReturn.remove("comments");
			}
		}catch (Exception e) {}
		// close_as_complete is never required to close a task.
		toReturn.remove("close_as_complete");
		return toReturn;
	}
	
	public Object invokeMethodToGetValue(String getMethod, TaskBean taskBean) throws Exception {
		Class[] params = new Class[]{};
		Object[] paramsObj = new Object[]{};
		// The getter must be a no-arg method declared on TaskBean itself, since getDeclaredMethod
		// skips inherited ones.
		String formMethodStr = "get" + getMethod;// No I18N
		Method formMethod = TaskBean.getInstance().getClass().getDeclaredMethod(formMethodStr, params);
		Object formValue = formMethod.invoke(taskBean, paramsObj);
		return formValue;
	}
	
	private void handleNotFullfilledFields(List<String> fieldsNotFullfilled) throws Exception {
		String I18NKeys = TaskClosingRulesUtil.getInstance().getMandatoryFieldsI18NedValues(fieldsNotFullfilled,
				false).toString();
		// List.toString gives "[a, b]", which is rewritten as "(a, b)".
		I18NKeys = I18NKeys.replace("[", "(");// No I18N
		I18NKeys = I18NKeys.replace("]", ")");// No I18N
		ArrayList params = new ArrayList();
		params.add(I18NKeys);
		addWarningMessage(SDPAPIUtil.getI18NString("sdp.task.complete.mandatory.notfullfilled"),
				8002, null, params.toArray());
	}

	public Boolean completeParentRequest(JSONObject jsonObject) throws Exception {
		
		TaskBean taskBean = (TaskBean) jsonObject;
		String module = taskBean.getAssociatedEntityName();

		// Only completed tasks under a request can close it.
		if (!taskBean.isCompleted()) {
			return false;
		}
		if ("request".equals(module)) { //NO I18N
			Long associatedEntityId = taskBean.getAssociatedEntityId();
			try {
				// Closing the parent also requires the Task setting CLOSEPARENTREQUEST to be
				// "true".
				if (!"true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSEPARENTREQUEST", "Task"))) {//NO I18N
					return false;
				}
				if(checkAsscoEntityAllTaskCompletion(jsonObject)) {
					Boolean isPending = true;
					String prevStatus = WorkOrderUtil.getInstance().getWorkOrderStatus(associatedEntityId.toString());
					// A request with no known status is treated as pending.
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
}
