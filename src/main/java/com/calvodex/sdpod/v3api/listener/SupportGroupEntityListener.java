/*
 * Keeps side records in step with support group (queue) changes around the database write. Before
 * an add, beforeDBEvent makes sure each of the three notify escalations is in the input. Before a
 * hard delete, it removes the queue's CI through a subquery on QueueDefinition. After an add,
 * afterDBEvent creates a CI and links it to the queue row. After an update, it syncs group chat
 * members, OLA names, template mappings and the CI name and description. After a delete that is
 * not a soft delete, it removes the chat, OLA and template mapping, all looked up by queue id or
 * name.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.TemplateToGroupUtil;

import java.util.Hashtable;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupportGroupEntityListener implements EntityListener {
	
	/**
	 * Input field names under which the notify escalations sit on the support group. Each pairs
	 * with the NOTIFY_ name below that handleAddQueueEscalation writes into that escalation's
	 * "name".
	 */
	public static final String REQUEST_ADD_NOTIFY = "request_add_notify";
	public static final String REQUEST_EDIT_NOTIFY = "request_edit_notify";
	public static final String REQUEST_UNPICK_NOTIFY = "request_unpick_notify";
	
	public static final String NOTIFY_REQ_ADD_IN_QUEUE = "NOTIFY_REQ_ADD_IN_QUEUE";
	public static final String NOTIFY_REQ_EDIT_IN_QUEUE = "NOTIFY_REQ_EDIT_IN_QUEUE";
	public static final String NOTIFY_UNPICK_REQ_IN_QUEUE = "NOTIFY_UNPICK_REQ_IN_QUEUE";
	
	private static Logger logger = Logger.getLogger(SupportGroupEntityListener.class.getName());

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		logger.info("afterDBEvent of Support Group started");
		EntityOperation operation = event.request.operation;
		String queuename=null;
		Long queueid=null;
		Long siteid=null;
		
		// A delete has no new bean, so id and name come from the read-only old bean and siteid
		// stays null, which is what deleteFromOLA then receives.
		if(event.new_beanobj == null) {
			queueid = (Long) event.old_ro_beanobj.getLong("id");
			queuename = event.old_ro_beanobj.getString("name");
		}
		else {
			queuename = event.new_beanobj.getString("name");
			queueid = event.new_beanobj.getLong("id");
			siteid = null;
			// optJSONObject gives null when "site" is absent, so a group without a site keeps
			// siteid null.
			if(event.new_beanobj.optJSONObject("site") != null) {	
				siteid = event.new_beanobj.getJSONObject("site").getLong("id");
			}
		}
		if(operation == EntityOperation.ADD) {
			ciHandlingForSupportGroup(siteid, queuename, queueid);
		}
		else if(operation == EntityOperation.UPDATE) {
			
			// The name is read before the rename so the OLA and template mapping calls below can
			// find the records still stored under it.
			String oldQueueName = event.old_ro_beanobj.getString("name");
			
			Hashtable oldUsersTable = new Hashtable();
			Hashtable newUsersTable = new Hashtable();
			
			JSONArray oldTechs = event.old_ro_beanobj.getJSONArray("technicians");
			// An update whose input leaves technicians out keeps the old list, so the chat sync
			// gets two equal tables instead of an empty new one.
			JSONArray newTechs = event.new_beanobj.optJSONArray("technicians");
			if(newTechs == null) {
				newTechs = oldTechs;
			}
			
			int oldTechsSize = oldTechs.length();
			// Each table maps technician id to name; if an id repeats, the later entry's name
			// wins.
			for(int i=0;i<oldTechsSize;i++) {
				oldUsersTable.put(oldTechs.getJSONObject(i).get("id"), oldTechs.getJSONObject(i).get("name"));
			}
			
			int newTechsSize = newTechs.length();
			for(int i=0;i<newTechsSize;i++) {
				newUsersTable.put(newTechs.getJSONObject(i).get("id"), newTechs.getJSONObject(i).get("name"));
			}
			
			ChatUtil.getInstance().updateUsersForGroupChat(queueid, MDHUsers.getInstance().getUserId(), oldUsersTable, newUsersTable);
			
			// Both calls are keyed by group name. Note the argument order differs: renameOLAName
			// takes old then new, while renameTemplateToGroupMapping takes new then old.
			SLAUtil.getInstance().renameOLAName(oldQueueName, queuename, siteid);
			TemplateToGroupUtil.getInstance().renameTemplateToGroupMapping(queuename, oldQueueName);
			
			// With no description in the input, null is written to the CI's DESCRIPTION column,
			// clearing it.
			String description = event.new_beanobj.optString("description",null);
			
			UpdateQuery updateQuery = new UpdateQueryImpl("CI");
			// The join on CIID together with the QUEUEID criteria narrows the update to the CI
			// linked to this queue.
			updateQuery.addJoin(new Join("CI", "QueueDefinition", new String[] {"CIID"}, new String[] {"CIID"}, 2));
			updateQuery.setUpdateColumn("CINAME", queuename);
			updateQuery.setUpdateColumn("DESCRIPTION", description);
			updateQuery.setCriteria(new Criteria(new Column("QueueDefinition", "QUEUEID"), queueid, 0));
			
			DataAccessUtil.getInstance().update(updateQuery);
		}
		else if(operation == EntityOperation.DELETE && !event.getType().toString().equals("MARKED_AS_DELETED")) {
			ChatUtil.getInstance().deleteChatEntity(queueid, "support_group_chat", MDHUsers.getInstance().getUserId());
			SLAUtil.getInstance().deleteFromOLA(queuename, siteid);
			WOTemplateUtil.getInstance().deleteFromTemplateGroupMapping(queuename);
		}
		logger.info("afterDBEvent of Support Group ended");
	}
	

	/**
	 * Before an add, ensures the add, edit and unpick notify escalations are each present in the
	 * input. Before a hard delete, deletes the queue's CI while the queue row still names it.
	 */
	public void beforeDBEvent(EntityEvent event) throws Exception {
		
		EventType eventType = event.getType();
		
		if(eventType == EventType.ADD)
		{
			APIRequest apiRequest = event.request;
			JSONObject eobj = apiRequest.inputData.getCurrentBeanObject();
			
			handleAddQueueEscalation(apiRequest, eobj, REQUEST_ADD_NOTIFY, NOTIFY_REQ_ADD_IN_QUEUE);
			handleAddQueueEscalation(apiRequest, eobj, REQUEST_EDIT_NOTIFY, NOTIFY_REQ_EDIT_IN_QUEUE);
			handleAddQueueEscalation(apiRequest, eobj, REQUEST_UNPICK_NOTIFY, NOTIFY_UNPICK_REQ_IN_QUEUE);
		}
		else if(eventType == EventType.DELETE)
		{
			// The id comes from the old bean, since a delete carries no new bean.
			Long queueid = event.old_ro_beanobj.getLong("id");
			SelectQuery selectQuery = new SelectQueryImpl(new Table("QueueDefinition"));
			selectQuery.addSelectColumn(Column.getColumn("QueueDefinition", "CIID"));
			selectQuery.setCriteria(new Criteria(new Column("QueueDefinition", "QUEUEID"), queueid, 0));
			
			// The CI is deleted by the CIID stored on the queue row, which the subquery supplies,
			// so the CI row is never loaded. The queue row is gone by afterDBEvent, so this runs
			// before it is deleted.
			DerivedColumn column = new DerivedColumn("SUBCOLUMN", selectQuery);
			
			DataAccessUtil.getInstance().delete(new Criteria(new Column("CI", "CIID"), column, 8));
		}
	}


	/**
	 * If the input lacks the escalation field, adds an ADD sub-request for a group_escalation
	 * entity carrying only the fixed name. Otherwise it overwrites the name on the object the
	 * client supplied. Either way the escalation ends up named by inputFieldName, e.g.
	 * request_add_notify gets NOTIFY_REQ_ADD_IN_QUEUE.
	 */
	private void handleAddQueueEscalation(APIRequest apiRequest, JSONObject eobj, String request_x_notify, String inputFieldName) throws Exception 
	{
		if(!eobj.has(request_x_notify))
		{
			JSONObject queueEscalationInput = new JSONObject();
			queueEscalationInput.put("name", inputFieldName);
			
			InputData notifyInputData = new InputData(queueEscalationInput, Entity.getByName("group_escalation"), null);
			apiRequest.addSubRequest(EntityFields.getFieldByName(apiRequest.entity, request_x_notify), notifyInputData, false).operation = EntityOperation.ADD;			
		}
		else
		{
			eobj.getJSONObject(request_x_notify).put("name", inputFieldName);
		}
	}


	/**
	 * Builds the CI, BaseElement, helpdesk SupportGroup and history rows in one DataObject
	 * together with the queue row, and saves them with a single update. It runs after the add, so
	 * the QueueDefinition row for queueid can be loaded.
	 */
	private void ciHandlingForSupportGroup(Long siteid, String queuename, Long queueid) throws Exception {
		Row ciRow = new Row("CI");
		// The CIID is read from the new row before anything is saved and reused as the key in
		// every linked row and on the queue row.
		Object ciid = ciRow.get("CIID");
		ciRow.set("SITEID", siteid);
		ciRow.set("CINAME", queuename);
		ciRow.set("CITYPEID", CMDBUtil.getInstance().getCITypeId("Support Group"));
		
		Row baseElementRow = new Row("BaseElement");
		baseElementRow.set("CIID", ciid);
		
		String helpDeskSupportGroupTableName = "SupportGroup" ;
		// For a helpdesk other than the default, the table name takes the helpdesk id as a suffix,
		// e.g. helpdesk 5 gives "SupportGroup_5".
		if (!MDHThreadLocal.getHelpdesk().equals(MDHSettings.getInstance().getDefaultHelpdeskId())) {
			helpDeskSupportGroupTableName = helpDeskSupportGroupTableName + "_" + MDHThreadLocal.getHelpdesk();			
		}
		Row helpDeskSupportGroupRow = new Row(helpDeskSupportGroupTableName);
		helpDeskSupportGroupRow.set("CIID", ciid);
		
		// The queue row is loaded into the same DataObject so its CIID can point at the new CI in
		// the same save.
		DataObject dob = DataAccessUtil.getInstance().get("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), queueid, 0));
		dob.addRow(ciRow);
		dob.addRow(baseElementRow);
		dob.addRow(helpDeskSupportGroupRow);
		dob.set("QueueDefinition", "CIID", ciid);
		
		Row ciHistory = new Row("CIHistory");
		Row ciHistoryDetails = new Row("CIHistoryDetails");
		ciHistory.set("CIID", ciid);
		ciHistory.set("EDITMODE", "sdp.history.manual");
		ciHistory.set("OPERATIONTIME", System.currentTimeMillis());
		ciHistory.set("USERID", MDHThreadLocal.getUserId());
		ciHistory.set("USERNAME", ServiceDeskUtil.getInstance().getUserName(MDHThreadLocal.getUserId()));
		
		dob.addRow(ciHistory);
		
		// HISTORYID is read from the history row after it joins the DataObject and links the
		// detail row to it.
		ciHistoryDetails.set("HISTORYID", ciHistory.get("HISTORYID"));
		ciHistoryDetails.set("TABLENAME", "CI");
		ciHistoryDetails.set("ATTRIBUTE", "added");
		ciHistoryDetails.set("CONVERSIONTYPE", "-");
		ciHistoryDetails.set("NEWVALUE", "-");
		ciHistoryDetails.set("OLDVALUE", "-");
		ciHistoryDetails.set("PRIMARYKEY", "-");
		ciHistoryDetails.set("OPERATION", 1L);
		ciHistoryDetails.set("ADDITIONALINFO", queuename);
		dob.addRow(ciHistoryDetails);
		
		DataAccessUtil.getInstance().update(dob);
	}
}
