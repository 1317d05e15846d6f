/*
 * Keeps release closure rules and related data in step with changes to release additional fields.
 * fieldsPostDBOperations branches on the event type. It adds a closure rule row, deletes it, or
 * renames its display name, and it passes fields marked as deleted to handleUDFDelete.
 * handleUDFDelete clears the field from workflows, templates and reports. optionsPostDBOperations
 * reacts only to non-bulk option deletions and removes that option value from release workflows.
 * Both public methods log any exception and return normally, so a failure here never reaches the
 * caller.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReleaseUDFAgent extends DefaultUDFAgent {

	private static final Logger LOGGER = Logger.getLogger(ReleaseUDFAgent.class.getName());

	public ReleaseUDFAgent(String category) {
		super(category);
	}
	
	public void fieldsPostDBOperations(EntityEvent event) {
		EventType eventType = event.getType();
		// Falls back to the old read-only bean when the event carries no new bean, so the name and
		// display name come from whichever snapshot is present.
		EntityBeanObject udfBean = event.new_beanobj != null ? event.new_beanobj : event.old_ro_beanobj;
		String columnName = udfBean.optString("name");
		String displayName = udfBean.optString("display_name");

		try {
			if (eventType.equals(EventType.ADD)) {
				DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
				// A new field gets a closure rule that is not mandatory and is tied to the
				// submission stage.
				Row row = new Row("ReleaseClosureRules");
				row.set("COLUMNNAME", columnName);
				row.set("DISPLAYNAME", displayName);
				row.set("MANDATORY", Boolean.FALSE);
				row.set("STAGEID", ReleaseAdminUtil.getInstance().getStageId(ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName()));
				dobj.addRow(row);
				DataAccessUtil.getInstance().add(dobj);
			} else if (eventType.equals(EventType.DELETE)) {
				// Closure rule rows are linked to a field only by its column name, so this match
				// removes that field's rule.
				Criteria crit = new Criteria(Column.getColumn("ReleaseClosureRules", "COLUMNNAME"), columnName,
						0);
				DataAccessUtil.getInstance().delete(crit);
			} else if (EventType.MARKED_AS_DELETED.equals(eventType)) {
				handleUDFDelete(udfBean);
			} else if(event.differingValues.containsKey("display_name")) {
				Criteria crit = new Criteria(Column.getColumn("ReleaseClosureRules", "COLUMNNAME"), columnName,
						0);
				DataObject dobj = DataAccessUtil.getInstance().get("ReleaseClosureRules", crit);
				dobj.set("ReleaseClosureRules", "DISPLAYNAME", displayName);
				DataAccessUtil.getInstance().update(dobj);
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while performing post operation after UDF Change operation [{0}].",
					new Object[] { eventType.name() });
			LOGGER.log(Level.WARNING, "Error Trace : ", e);
		}
	}
	
	/**
	 * Cleans up in order: workflows by field id and display name, then the release template by
	 * field name, then report data for the releases module. Exceptions propagate to the caller's
	 * catch.
	 */
	private void handleUDFDelete(EntityBeanObject udfBean) throws Exception {
		WorkflowUtil.getInstance("release").handleUDFDelete(udfBean.getId(),udfBean.get("display_name").toString());
		TemplateUtil.handleDynamicFieldDelete("release", "release_template",
				udfBean.get("name").toString());
		ArrayList<String> udfCols = new ArrayList<>();
		udfCols.add(udfBean.get("name").toString());
		ReportDataUtil.getInstance().handleUDFDelete(ReportUtil.getInstance().getModuleIdByName("admin.module.releases"), udfCols);
	}
	
	@Override
	public void optionsPostDBOperations(EntityEvent event, boolean isFromBulk) {
		// Bulk option changes are skipped entirely, so no workflow cleanup happens for them here.
		if(isFromBulk) {
			return;
		}
		EventType eventType = event.getType();
		EntityBeanObject udfOptionBean = event.new_beanobj != null ? event.new_beanobj : event.old_ro_beanobj;
		// The option's parent bean is the field that owns it; its id and display name identify the
		// field in the workflow cleanup.
		EntityBeanObject udfFieldObj = event.request.authInfo.parentInfo.getParentBean(); 
		try {
			if (EventType.MARKED_AS_DELETED.equals(eventType)) {
				WorkflowUtil.getInstance("release").handleUDFValueDelete(udfFieldObj.getId(),udfFieldObj.get("display_name").toString(), udfOptionBean.getId().toString());
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while performing post operation after UDF Option Change operation [{0}].",
					new Object[] { eventType.name() });
			LOGGER.log(Level.WARNING, "Error Trace : ", e);
		}
	}
}
