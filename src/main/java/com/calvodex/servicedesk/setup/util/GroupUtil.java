/*
 * Resolves technician groups by site name and by group name, supplies the allowed group values for
 * API forms, and copies group escalation settings into an entity bean. getGroupForSite turns a
 * site name into an ID through getSiteIDForName, reads that site's queues from QueueUtil, and
 * wraps them in a map that also carries status entries. handleGetQueueEscalation fetches each
 * escalation row through the v3 API and stores a trimmed JSON under a key chosen by its category.
 * getInstance is synchronized; it prefers an implementation registered with ServiceDeskUtil under
 * "GROUP_UTIL" and falls back to a plain instance.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class GroupUtil {

	/**
	 * Cached instance, which may be whatever class ServiceDeskUtil supplies for "GROUP_UTIL".
	 */
	private static GroupUtil queueUtil = null;
	private static final Logger LOGGER = Logger.getLogger(GroupUtil.class.getName());
	public static synchronized GroupUtil getInstance() throws Exception {
		if (queueUtil == null) {
			ServiceDeskUtil.getInstance();
			queueUtil = (GroupUtil) ServiceDeskUtil.getUtilClassInstance("GROUP_UTIL", null);
			if (queueUtil == null) {
				queueUtil = new GroupUtil();
			}
		}
		return queueUtil;
	}

	/**
	 * Always throws, so the shared instance cannot be copied through clone.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * The result mixes string keys OPERATIONSTATUS and MESSAGE with one entry per group keyed by
	 * its Long ID, each holding GROUPID and GROUPNAME. For example, queues {5="L1"} give
	 * {OPERATIONSTATUS=Success, MESSAGE=..., 5={GROUPID=5, GROUPNAME=L1}}. A null or empty queue
	 * table gives Failure with no group entries. The site ID passed to getAllQueues can be null
	 * (see getSiteIDForName).
	 */
	public LinkedHashMap getGroupForSite(String siteName) throws Exception {
		LinkedHashMap techGrpMap = null;
		Hashtable techGroupTable = new Hashtable();
		techGroupTable = QueueUtil.getInstance().getAllQueues(getSiteIDForName(siteName));
		techGrpMap = new LinkedHashMap();
		if (techGroupTable != null && !techGroupTable.isEmpty()) {
			techGrpMap.put("OPERATIONSTATUS", "Success");
			techGrpMap.put("MESSAGE",
					"Details fetched successfully for Technician groups in site:" + siteName);

			Iterator iter = techGroupTable.keySet().iterator();
			while (iter.hasNext()) {
				LinkedHashMap techGrpDetailsMap = new LinkedHashMap();
				// Each key is turned into a string and parsed back as a Long for the lookup and
				// for the output, so a key whose text is not a number would throw
				// NumberFormatException.
				String key = String.valueOf(iter.next());
				Object value = techGroupTable.get(new Long(key));
				techGrpDetailsMap.put("GROUPID", new Long(key));
				techGrpDetailsMap.put("GROUPNAME", (String) value);
				techGrpMap.put(new Long(key), techGrpDetailsMap);
			}
		} else {
			techGrpMap.put("OPERATIONSTATUS", "Failure");
			techGrpMap.put("MESSAGE",
					"No detail is available for Technician groups in site:" + siteName);
		}
		return techGrpMap;
	}

	/**
	 * Returns the ORG_ID of the organization with this exact name that also has a SiteDefinition
	 * row. It returns null for a null or empty name, when nothing matches, on a logged exception
	 * before the ID is read, or when the site's configuration value for setting 4 is "refer".
	 */
	public Long getSiteIDForName(String siteName) {
		Long siteId = null;
		try {
			if (siteName == null || siteName.equals("")) {
				return null;
			}
			SelectQuery sq = new SelectQueryImpl(new Table("SDOrganization"));
			sq.addSelectColumn(new Column("SDOrganization", "ORG_ID"));
			sq.addSelectColumn(new Column("SDOrganization", "NAME"));
			Join j1 = new Join("SDOrganization", "SiteDefinition", new String[] { "ORG_ID" }, new String[] { "SITEID" },
					2);
			sq.addJoin(j1);
			Criteria c1 = new Criteria(new Column("SDOrganization", "NAME"), siteName, 0);
			sq.setCriteria(c1);
			DataObject dObj = ResourcesUtil.getInstance().get(sq);
			siteId = (Long) dObj.getFirstValue("SDOrganization", "ORG_ID");

			if (siteId != null) {
				String siteConfig = ServiceDeskUtil.getInstance().getSiteConfigSetting(siteId, 4);
				// If reading the setting throws, the catch below logs it and the already-found
				// siteId is still returned.
				if (siteConfig.equals("refer")) {
					siteId = null;
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "", e);
		}
		return siteId;
	}
	/**
	 * Matches the name case-insensitively against every entry of groupDefinition and returns the
	 * first matching key in the map's iteration order, or null when none matches. A null group
	 * throws NullPointerException.
	 */
	public Long getSupportGroupID(String group) throws Exception {
		Map<Long, String> map = WorkOrderUtil.getInstance().groupDefinition();
		Long strKey = null;
		for (Map.Entry entry : map.entrySet()) {
			if (group.equalsIgnoreCase((String) entry.getValue())) {
				strKey = (Long) entry.getKey();
				break;
			}
		}
		return strKey;
	}

	/**
	 * Task entities ("tasks" and "task_newform") get task-scoped values from TaskScopeUtils. Every
	 * other entity gets a new HashMap copy of all group definitions, so changes the caller makes
	 * to it do not reach the source map.
	 */
	public Map getSupportGroupAllowedValues(SDPAPIForm apiForm) throws Exception {
		if("tasks".equals(apiForm.getEntity()) || "task_newform".equals(apiForm.getEntity())){
			return TaskScopeUtils.getInstance().getTaskGroupTechAllowedValues(apiForm, true);
		}else{
			return new HashMap(WorkOrderUtil.getInstance().groupDefinition());
		}	
	}
    /**
     * For each QueueEscalation row, fetches the escalation with a v3 GET and removes name and
     * support_group from it. The add and edit categories also lose the three escalation_after_*
     * timing fields, while the unpick category keeps them. Rows of any other category are fetched
     * but not stored, and a null CATEGORY throws.
     */
    public void handleGetQueueEscalation(EntityBeanObject eObj,DataObject dataObject) throws Exception{
        Iterator iterator=dataObject.getRows("QueueEscalation");
        while(iterator.hasNext())
        {
            Row escRow= (Row) iterator.next();
            String category=(String) escRow.get("CATEGORY");
            Long escId=(Long)escRow.get("ESCALATIONID");
            APIRequest queueEscalationApiRequest=SDPAPIUtil.invokeAPICall("group_escalation",escId,EntityOperation.GET,null,null,Boolean.TRUE,null);
            // Expects the GET result to wrap the escalation under a "group_escalation" key.
            JSONObject queueEscalationJSONObject=queueEscalationApiRequest.er.getResultJSON(EntityOperation.GET).getJSONObject("group_escalation");
            queueEscalationJSONObject.remove("name");
            queueEscalationJSONObject.remove("support_group");
            if(category.equals("NOTIFY_REQ_ADD_IN_QUEUE")){
                queueEscalationJSONObject.remove("escalation_after_days");
                queueEscalationJSONObject.remove("escalation_after_hours");
                queueEscalationJSONObject.remove("escalation_after_minutes");
                eObj.put("request_add_notify",queueEscalationJSONObject);
            }
            else if(category.equals("NOTIFY_REQ_EDIT_IN_QUEUE")){
                queueEscalationJSONObject.remove("escalation_after_days");
                queueEscalationJSONObject.remove("escalation_after_hours");
                queueEscalationJSONObject.remove("escalation_after_minutes");
                eObj.put("request_edit_notify",queueEscalationJSONObject);
            }
            else if(category.equals("NOTIFY_UNPICK_REQ_IN_QUEUE")){
                eObj.put("request_unpick_notify",queueEscalationJSONObject);
            }

        }

    }

}
