/*
 * Keeps the order of a work order's checklists and that work order's history in step with
 * checklist deletes and updates made through the API. Before a delete, it records a
 * "DELETE_checklist" history entry with the title. Before an update, it records an
 * "UPDATE_checklist" entry, but only if the status changed. After a delete, it renumbers the
 * remaining checklists of the parent work order. Each lookup joins WorkOrderToChecklist to
 * ModuleChecklist on CHECKLISTID.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Iterator;

public class ModuleChecklistListener implements EntityListener{
	
	/**
	 * Both history writers run before the change, so the checklist's stored title and status are
	 * still readable.
	 */
	public void beforeDBEvent(EntityEvent event) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if(event.getType().equals(EventType.DELETE)){
        	addWorkorderHistoryForDelete(apiRequest, "DELETE");
        }
        if(event.getType().equals(EventType.UPDATE)){
        	addWorkorderHistoryForUpdate(apiRequest, "UPDATE");
        }
	}
	
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		// Only deletes renumber. The navigation parent id is taken as the work order id.
		if(event.getType().equals(EventType.DELETE)){
			APIRequest apiRequest = event.request;
			Long workorderid = null;
			NavigationInfo navigationInfo = apiRequest.navigationInfo;
			workorderid = navigationInfo.getParentId();
			reorderChecklists(workorderid);
		}
	}

	/**
	 * Joins each mapping of the work order to its checklist and sorts the checklists by
	 * CHECKLISTORDER. It then rewrites the order as 1, 2, 3 and so on in one update, keeping the
	 * relative order. Example: orders 1, 3 and 4 left after a delete become 1, 2 and 3.
	 */
	public void reorderChecklists(Long workorderid) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrderToChecklist"));
		sql.addSelectColumn(Column.getColumn("WorkOrderToChecklist", "*"));
		sql.addSelectColumn(Column.getColumn("ModuleChecklist","*"));
		Join join = new Join("WorkOrderToChecklist","ModuleChecklist",new String[]{"CHECKLISTID"},new String[]{"CHECKLISTID"},1);
		sql.addJoin(join);
		Criteria crit = new Criteria(Column.getColumn("WorkOrderToChecklist","WORKORDERID"),workorderid,0);
		sql.setCriteria(crit);
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		dob.sortRows("ModuleChecklist", new SortColumn[]{new SortColumn(new Column("ModuleChecklist","CHECKLISTORDER"),true)});
		Iterator iter = dob.getRows("ModuleChecklist");
		int count=1;
		while(iter.hasNext()){
			Row row=(Row)iter.next();
			Long gid=(Long) row.get("CHECKLISTID");
			row.set("CHECKLISTORDER", count);
			count++;
			dob.updateRow(row);
		}
		ResourcesUtil.getInstance().update(dob);
	}
	
	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}
	
	/**
	 * Writes one history entry on the checklist's work order, with a single diff row carrying the
	 * title. If the checklist maps to several work orders, only the first joined row is used.
	 */
	public void addWorkorderHistoryForDelete(APIRequest apiRequest, String operation) throws Exception {
		Long checklistid = apiRequest.inputData.getCurrentEntityID();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrderToChecklist"));
		sql.addSelectColumn(Column.getColumn("WorkOrderToChecklist", "*"));
		sql.addSelectColumn(Column.getColumn("ModuleChecklist","*"));
		Join join = new Join("WorkOrderToChecklist","ModuleChecklist",new String[]{"CHECKLISTID"},new String[]{"CHECKLISTID"},1);
		sql.addJoin(join);
		Criteria crit = new Criteria(Column.getColumn("WorkOrderToChecklist","CHECKLISTID"),checklistid,0);
		sql.setCriteria(crit);
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		Row r1 = dob.getFirstRow("WorkOrderToChecklist");
		Row r2 = dob.getFirstRow("ModuleChecklist");
		Long workorderid = (Long) r1.get("WORKORDERID");
		String title = (String) r2.get("TITLE");
		String oldstatus =  (String) r2.get("STATUS");
		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		Row historyRow = new Row("WorkOrderHistory");
		historyRow.set("WORKORDERID", workorderid);
		historyRow.set("OPERATIONOWNERID", HdServiceDeskUtil.getInstance().getUserId());
		historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
		historyRow.set("OPERATION",operation+"_checklist"); 
		historyDO.addRow(historyRow);		
		Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
		woHistoryDiffRow.set("COLUMNNAME", "Checklist");
		woHistoryDiffRow.set("CURRENT_VALUE", title);
		historyDO.addRow(woHistoryDiffRow);
		historyDO.set("WorkOrderHistoryDiff","HISTORYID",historyRow.get("HISTORYID"));
		historyDO = ResourcesUtil.getInstance().add(historyDO);
	}
	
	/**
	 * Compares the stored STATUS with the input's status string. History is written only when they
	 * differ, with diff rows for the title and for the status going from old to new.
	 */
	public void addWorkorderHistoryForUpdate(APIRequest apiRequest, String operation) throws Exception {
		Long checklistid = apiRequest.inputData.getCurrentEntityID();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrderToChecklist"));
		sql.addSelectColumn(Column.getColumn("WorkOrderToChecklist", "*"));
		sql.addSelectColumn(Column.getColumn("ModuleChecklist","*"));
		Join join = new Join("WorkOrderToChecklist","ModuleChecklist",new String[]{"CHECKLISTID"},new String[]{"CHECKLISTID"},1);
		sql.addJoin(join);
		Criteria crit = new Criteria(Column.getColumn("WorkOrderToChecklist","CHECKLISTID"),checklistid,0);
		sql.setCriteria(crit);
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		Row r1 = dob.getFirstRow("WorkOrderToChecklist");
		Row r2 = dob.getFirstRow("ModuleChecklist");
		Long workorderid = (Long) r1.get("WORKORDERID");
		String title = (String) r2.get("TITLE");
		String oldstatus =  (String) r2.get("STATUS");
		EntityBeanObject inputJSON =apiRequest.inputData.getCurrentBeanObject();
		String newstatus = inputJSON.optString("status");
		// The comparison is an exact string match, so a difference only in letter case still
		// counts as a change.
		if(!(oldstatus.equals(newstatus))){
		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		Row historyRow = new Row("WorkOrderHistory");
		historyRow.set("WORKORDERID", workorderid);
		historyRow.set("OPERATIONOWNERID", HdServiceDeskUtil.getInstance().getUserId());
		historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
		historyRow.set("OPERATION",operation+"_checklist"); 
		historyDO.addRow(historyRow);	
		Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
		woHistoryDiffRow.set("COLUMNNAME", "Checklist");
		woHistoryDiffRow.set("CURRENT_VALUE", title);
		historyDO.addRow(woHistoryDiffRow);
		Row DiffRow = new Row("WorkOrderHistoryDiff");
		DiffRow.set("COLUMNNAME", "ChecklistStatus");
		DiffRow.set("PREV_VALUE", oldstatus);
		DiffRow.set("CURRENT_VALUE", newstatus);
		historyDO.addRow(DiffRow);
		// Links both diff rows to the new history row before the single add.
		historyDO.set("WorkOrderHistoryDiff","HISTORYID",historyRow.get("HISTORYID"));
	    historyDO = ResourcesUtil.getInstance().add(historyDO);
		}
	}
}
