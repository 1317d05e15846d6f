/*
 * Builds the list of allowed values for a "ReferEntity" type on an API form and returns it as a
 * JSON array. getInstance hands out one shared instance, preferring the class registered under
 * "REFERENTITY_UTIL" and otherwise creating this class. getReferEntityAllowedValues asks the
 * parent class first and only when that gives null picks a source map by type, adds placeholder
 * entries for some types, and passes the map to restructureAllowedValuesJson. Types that contain a
 * colon are answered by getAdditionalFieldAllowedValues, which queries the table named inside the
 * type string.
 */
package com.calvodex.servicedesk.sdpapi.v2.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.TopicUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.APIReferEntityInterface;
import com.calvodex.servicedesk.setup.util.GroupUtil;
import com.calvodex.servicedesk.setup.util.TechnicianUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIReferEntityUtil extends APIReferEntityUtil implements APIReferEntityInterface {

	/**
	 * Filled lazily by getInstance; because that method is synchronized, concurrent first calls
	 * all get the same instance.
	 */
	private static SDPAPIReferEntityUtil sdpReferEntityUtil = null;
	/**
	 * Protected, so instances come only from getInstance or from a subclass.
	 */
	protected SDPAPIReferEntityUtil() {
		
	}
	
	public static synchronized SDPAPIReferEntityUtil getInstance() {
		try {
			
			if(sdpReferEntityUtil == null) {
				// A class registered under this key must extend this class; otherwise the cast
				// throws, and the catch below falls back to a plain instance.
				sdpReferEntityUtil = (SDPAPIReferEntityUtil) ServiceDeskUtil.getInstance().getUtilClassInstance("REFERENTITY_UTIL", null);
				if(sdpReferEntityUtil == null) {
					sdpReferEntityUtil = new SDPAPIReferEntityUtil();
					// The inherited static apiDeclUtil is assigned only on this path, when no
					// registered class was found.
					apiDeclUtil = SDPAPIDeclarationsUtil.getInstance();
				 }
			}
		} catch (Exception e) {
			// Any failure during the lookup still yields an instance, so getInstance never returns
			// null.
			sdpReferEntityUtil= new SDPAPIReferEntityUtil();
			
		}
		
		return sdpReferEntityUtil;
	}
	
	@Override
	public JSONArray getReferEntityAllowedValues(String referEntityType, SDPBaseForm apiForm) throws Exception {
		// A non-null result from the parent wins over every branch below.
		JSONArray valuesArr = super.getReferEntityAllowedValues(referEntityType, apiForm);
		
		ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()));
		
		if(valuesArr != null) {
			return valuesArr;
		}
		
		// Stays an empty HashMap when no branch matches, so an unknown type is restructured from
		// an empty map.
		Map map = new HashMap();
		
		if ("ReferEntity_Status".equals(referEntityType)) {
			// Copied into a TreeMap so statuses come out sorted by key.
			map = new TreeMap(WorkOrderUtil.getInstance().statusDefinition(null, false));
		} else if ("ReferEntity_Priority".equals(referEntityType)) {
			map = WorkOrderUtil.getInstance().priorityDefinition(null, false);
		} else if ("ReferEntity_User".equals(referEntityType)) {
			map = TechnicianUtil.getInstance().getUserAllowedValues((SDPAPIForm) apiForm);
		} else if ("ReferEntity_SupportGroup".equals(referEntityType)) {
			map = GroupUtil.getInstance().getSupportGroupAllowedValues((SDPAPIForm) apiForm);
		} else if ("ReferEntity_UserGroup".equals(referEntityType)) {
			map = UserGroupUtil.getInstance().getUserGroupAllowedValues((SDPAPIForm) apiForm);
		} else if ("ReferEntity_SolutionTopic".equals(referEntityType)) {
			// Topics are returned as built, without going through restructureAllowedValuesJson.
			return TopicUtil.getInstance().getAllTopicsJsonArray();
		} else if ("ReferEntity_ProjectStatus".equals(referEntityType)) {
			// Project, milestone and template entities, including their new forms, get
			// getProjectStatus(true); every other entity, or a null form, gets
			// getProjectStatus(false) plus pending and completed placeholders.
			if(apiForm != null && ("projects".equals(apiForm.getEntity()) || "project_newform".equals(apiForm.getEntity())
					|| "milestones".equals(apiForm.getEntity()) || "milestone_newform".equals(apiForm.getEntity())
					|| "project_templates".equals(apiForm.getEntity()) || "project_template_newform".equals(apiForm.getEntity())
					|| "milestone_templates".equals(apiForm.getEntity()) || "milestone_template_newform".equals(apiForm.getEntity()))){
				map = ProjectConfigUtil.getInstance().getProjectStatus(true);
			} else {
				// Works on a clone so the two placeholder puts go into the copy rather than into
				// the map that getProjectStatus returned.
				map = (Map<?, ?>) ProjectConfigUtil.getInstance().getProjectStatus(false).clone();
				map.put("$(is_pending)", SDPAPIUtil.getI18NString("sdp.project.globle.PendingProjects.description"));
				map.put("$(is_completed)", SDPAPIUtil.getI18NString("sdp.project.globle.CompletedProjects.description"));
			}
		} else if ("ReferEntity_Site".equals(referEntityType)) {
			// Same entity list as for project status: those forms get only the current user's
			// sites, and all others get every site definition plus a "$(my_site)" placeholder.
			if(apiForm != null && ("projects".equals(apiForm.getEntity()) || "project_newform".equals(apiForm.getEntity())
					|| "milestones".equals(apiForm.getEntity()) || "milestone_newform".equals(apiForm.getEntity())
					|| "project_templates".equals(apiForm.getEntity()) || "project_template_newform".equals(apiForm.getEntity())
					|| "milestone_templates".equals(apiForm.getEntity()) || "milestone_template_newform".equals(apiForm.getEntity()))){
				map = HdServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
			} else {
				map = WorkOrderUtil.getInstance().siteDefinition();
				map.put("$(my_site)", SDPAPIUtil.getI18NString("sdp.common.mysite"));
				
			}	
		} else if("ReferEntity_ProjectOwner".equals(referEntityType)) {
			map = ServiceDeskUtil.getInstance().getAllUser();
			// With a form the placeholder key is "$logged_in_user"; without one it is
			// "$(logged_in_user)".
			if(apiForm != null) {
				map.put("$logged_in_user", SDPAPIUtil.getI18NString("sdp.common.loggedinuser"));
			}
			else {
				map.put("$(logged_in_user)", SDPAPIUtil.getI18NString("sdp.common.loggedinuser"));
			}
			
			
		} else if("ReferEntity_Time".equals(referEntityType)) {
			// A LinkedHashMap keeps the placeholders in the order they are put, from last week
			// through yesterday.
			map = new LinkedHashMap();
			map.put("$last_week", SDPAPIUtil.getI18NString("sdp.sdpcommon.lastweek"));
			map.put("$last_month", SDPAPIUtil.getI18NString("sdp.common.lastmonth"));
			map.put("$next_week", SDPAPIUtil.getI18NString(".common.nextweek"));
			map.put("$next_month", SDPAPIUtil.getI18NString("sdp.common.nextmonth"));
			map.put("$this_week", SDPAPIUtil.getI18NString("sdp.common.thisweek"));
			map.put("$this_month", SDPAPIUtil.getI18NString("sdp.common.thismonth"));
			map.put("$this_year", SDPAPIUtil.getI18NString("sdp.common.thisyear"));
			map.put("$today", SDPAPIUtil.getI18NString("sdp.common.today"));
			map.put("$tomorrow", SDPAPIUtil.getI18NString("sdp.common.tomorrow"));
			map.put("$yesterday", SDPAPIUtil.getI18NString("sdp.common.yesterday"));
		}
		else if(referEntityType.contains(":")) {
			return getAdditionalFieldAllowedValues(referEntityType);
		}
		else if("ReferEntity_Department".equals(referEntityType))
		{
			map = CommonUtil.getInstance().getDepartments(true);
		}
		
		// Every map-based branch ends here, and the map is converted by
		// restructureAllowedValuesJson.
		return restructureAllowedValuesJson(map);
	}
	
	/**
	 * columnType needs at least three colon-separated parts; with fewer, the index fails, the
	 * exception is caught, and an empty array is returned.
	 */
	public JSONArray getAdditionalFieldAllowedValues(String columnType) {
		JSONArray returnArray = new JSONArray();
		try {
			String[] fields = columnType.split(":");
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(fields[0]));
			sql.addSelectColumn(Column.getColumn(fields[0], "*"));
			Criteria crit = new Criteria(Column.getColumn(fields[0], "TABLENAME"), fields[1], QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn(fields[0], "COLUMNNAME"), fields[2], QueryConstants.EQUAL));
			sql.setCriteria(crit);
			DataObject dobj = DataAccessUtil.getInstance().get(sql);
			Iterator iter = dobj.getRows(fields[0]);
			while(iter.hasNext()) {
				Row r = (Row) iter.next();
				JSONObject returnJson = new JSONObject();
				// The row's VALUE column is used for both id and name, so each entry looks like
				// {"id":"v","name":"v"}.
				returnJson.put("id", r.get("VALUE").toString());
				returnJson.put("name", r.get("VALUE").toString());
				returnArray.put(returnJson);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return returnArray;
	}
}
