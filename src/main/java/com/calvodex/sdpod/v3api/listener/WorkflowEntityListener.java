/*
 * Guards and records workflow lifecycle changes. Before the DB write it refuses to delete a
 * workflow flagged as default. After the write, an update that marks the workflow deleted gets an
 * edit history row and a diff row for the inactive field, saved with the workflow's DataObject.
 * Any event marked deleted also clears that workflow's reference from change or release templates.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.WorkflowBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;

public class WorkflowEntityListener implements EntityListener {

	
	public void beforeDBEvent(EntityEvent event) throws Exception {
        if (EventType.DELETE.equals(event.getType())) {
        	// Only deletes are checked; a workflow whose old bean has is_default true aborts the
        	// delete with error code 4002.
        	if (event.old_ro_beanobj.optBoolean("is_default")) {
				throw new SDPAPIException("sdp.admin.workflow.defaultworkflowdelete", 4002);
			} 	
        }
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		// The module name is read from the new bean before any check and later picks which
		// template table to clear.
		String entityName = WorkflowUtil.getModule((WorkflowBean) event.new_beanobj);
		if (EventType.UPDATE.equals(event.getType()) && event.isMarkedAsDeleted()) {
			Entity workflowEntity = event.getEntity();
			SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("Workflow"));
			sqlImpl.addSelectColumn(Column.getColumn("Workflow", "*"));
			sqlImpl.setCriteria(new Criteria(Column.getColumn("Workflow", "WORKFLOWID"), new Long(event.request.entityId), 0));
			DataObject workflowDO = DataAccessUtil.getInstance().get(sqlImpl);
			Row historyRow = new Row(workflowEntity.getHistoryTable());
		    historyRow.set("OPERATION", "edit");
		    historyRow.set("OPERATIONOWNERID", event.request.userId);
		    historyRow.set("OPERATIONTIME", Long.valueOf(System.currentTimeMillis()));
		    historyRow.set(workflowEntity.getHistoryFKCol(), event.request.entityId);
		    workflowDO.addRow(historyRow);
		    // The diff row stores the inactive field's column name with its previous and current
		    // values and points at the history row through its HISTORYID, so both rows go out in
		    // one update call.
		    FieldDiff fieldDiff = event.differingValues.get(APIFrameworkUtil.getInactiveField(workflowEntity).getName());
		    String fieldOrColName = fieldDiff.getFieldOrColName();
		    Object oldVal = fieldDiff.getOldValue();
		    Object newVal = fieldDiff.getNewValue();
		    Row diffRow = new Row(workflowEntity.getHistoryDiffTable());
		    diffRow.set("COLUMNNAME", fieldOrColName);
		    diffRow.set("PREV_VALUE", oldVal);
		    diffRow.set("CURRENT_VALUE", newVal);
		    diffRow.set("HISTORYID", historyRow.get("HISTORYID"));
		    workflowDO.addRow(diffRow);
		    DataAccessUtil.getInstance().update(workflowDO);
		}
		
		// Runs for any event marked deleted, not only for the update branch above.
		if(event.isMarkedAsDeleted()) {
			handleInactiveWorkflowForTemplate(event.old_ro_beanobj.getId(), entityName);
		}
	}
	
	// Clears the workflow reference from change or release templates
	private static void handleInactiveWorkflowForTemplate(Long wfId, String entity) throws Exception{
		try {
			String tableName = null;
			String columnName = null;
			// Only the change and release modules map to a template table; for any other module
			// both names stay null.
			if(entity.equals("change")) {
				tableName = "ChangeTemplate";
				columnName = "WFID";
			}else if(entity.equals("release")) {
				tableName = "ReleaseTemplateDetails";
				columnName = "WORKFLOWID";
			}
			UpdateQueryImpl updateQuery = new UpdateQueryImpl(tableName);
			Criteria cri = new Criteria(Column.getColumn(tableName, columnName), wfId, 0);
			updateQuery.setCriteria(cri);
			// Sets the workflow column to null on each template row that referenced this workflow
			// id.
			updateQuery.setUpdateColumn(columnName, null);
			ResourcesUtil.getInstance().update(updateQuery);
		}
		catch (Exception ex) {
			// Any exception from building or running the update is printed and not rethrown, so
			// afterDBEvent continues regardless.
			ex.printStackTrace();
		}
		
	}
	
	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}
}
