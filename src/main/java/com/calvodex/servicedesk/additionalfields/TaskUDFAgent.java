/*
 * Keeps the TaskMandatoryFields table in step with changes to task user-defined fields and their
 * picklist options. When a field is added while active, or its status is published, a row is added
 * with ISENABLED false; when the field is deleted or unpublished, that row is removed. When a
 * picklist option is marked as deleted, every TaskTemplate_Fields row holding that option in the
 * field's column is cleared. Failures are logged and not rethrown, so the event flow always
 * continues.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used for Task user-defined field related operations
 */
public class TaskUDFAgent extends DefaultUDFAgent {

	private static final Logger LOGGER = Logger.getLogger(TaskUDFAgent.class.getName());
	
	
	public TaskUDFAgent(String category) {
		super(category);
	}

	public void fieldsPostDBOperations(EntityEvent event) {
		EventType eventType = event.getType();
		// Falls back to the old read-only bean when no new bean is attached, so the field name can
		// still be read.
		EntityBeanObject udfBean=(event.new_beanobj != null)?event.new_beanobj: event.old_ro_beanobj;
		String columnName = udfBean.optString("name");
		try {
			if (eventType.equals(EventType.ADD)) {
				// Inactive fields get no mandatory-field row when they are added.
				if(!udfBean.optBoolean("inactive")){
					addOrDeleteTaskMandatoryField(eventType,columnName,true);
				}
			} else if (eventType.equals(EventType.DELETE) || EventType.MARKED_AS_DELETED.equals(eventType)) {
				// A hard delete and a mark-as-deleted both remove the row.
				addOrDeleteTaskMandatoryField(eventType,columnName,false);
				
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while performing post operation after UDF Change operation [{0}].", new Object[] { eventType.name() });
			LOGGER.log(Level.WARNING, "Error Trace : ", e);
		}
	}

	@Override
	public void optionsPostDBOperations(EntityEvent event,boolean isFromBulk) {
		
		APIRequest apiRequest = event.request;
		boolean isBulkOperation = apiRequest.isBulkOperation();
		EntityBeanObject fieldObj = apiRequest.authInfo.parentInfo.getParentBean();
		
		// Outside a bulk request this always runs; inside one it runs only when isFromBulk is
		// true.
		if(!isBulkOperation || isFromBulk){
			// The status is read from a transient request value under a per-field key, e.g. field
			// 42 gives "field_42_status". If no value is set, the mandatory-field table is left
			// alone.
			String fieldState =(String) apiRequest.getTransientValue("field_"+fieldObj.getId()+"_"+"status");
			EventType eventType = event.getType();
			if(fieldState !=null){
				// "published" adds the row; any other status deletes it.
				boolean isPublished = fieldState.equals("published");
				addOrDeleteTaskMandatoryField(eventType,fieldObj.getString("name"),isPublished);
			}
		}
		// Checked on its own, regardless of the bulk and status handling above.
		if(EventType.MARKED_AS_DELETED.equals(event.getType())){
			long picklistId = apiRequest.inputData.getCurrentEntityID();
			String colName = fieldObj.getString("column_name");
			
			// The physical table name comes from MDHSettings, and the field's own column_name is
			// the column that holds option ids.
			String tableName = MDHSettings.getInstance().getDynamicTableName("TaskTemplate_Fields");

			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			query.addSelectColumn(Column.getColumn(tableName, colName));
			query.addSelectColumn(Column.getColumn(tableName, "TEMPLATEID"));

			Criteria crit = new Criteria(Column.getColumn(tableName, colName), Long.valueOf(picklistId), 0);

			query.setCriteria(crit);
			DataObject dob = null;

			try {
				dob = DataAccessUtil.getInstance().get(query);
				// When no template uses the option, nothing is updated.
				if (dob.containsTable(tableName)) {
					Iterator<Row> iter = dob.getRows(tableName);
					while (iter.hasNext()) {
						Row row = iter.next();
						// Nulling the column drops each template's reference to the deleted
						// option.
						row.set(colName, null);
						dob.updateRow(row);
					}

					// All changed rows are written in one update.
					DataAccessUtil.getInstance().update(dob);
				}
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception while performing post operation after UDF Change operation [{0}].", new Object[] { event.getType() });
				LOGGER.log(Level.WARNING, "Error Trace : ", e);
			}
		}


		// The superclass handling always runs last, even if the clean-up above failed.
		super.optionsPostDBOperations(event,isFromBulk);
	}
	
	/**
	 * 
	 * This Method is used to add or delete the Mandatory Field in task
	 * @param eventType
	 * @param columnName
	 * @param isPublished - boolean to decide if mandatory field is added or deleted
	 * 
	 */
	public void addOrDeleteTaskMandatoryField(EventType eventType,String columnName,boolean isPublished){
		try {
			if(isPublished){
				DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
				Row row = new Row("TaskMandatoryFields");
				row.set("FIELDNAME", columnName);
				// New mandatory-field rows always start disabled.
				row.set("ISENABLED", Boolean.FALSE);
				dobj.addRow(row);
				DataAccessUtil.getInstance().add(dobj);
			}else{
				// Removes the rows selected by FIELDNAME with columnName; if there are none,
				// nothing is deleted.
				Criteria crit = new Criteria(Column.getColumn("TaskMandatoryFields", "FIELDNAME"), columnName, 0);
				DataAccessUtil.getInstance().delete(crit);
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while performing post operation after UDF Change operation [{0}].", new Object[] { eventType.name() });
			LOGGER.log(Level.WARNING, "Error Trace : ", e);
		}
	}

}
