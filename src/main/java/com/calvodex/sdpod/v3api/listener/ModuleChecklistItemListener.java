/*
 * Keeps a checklist's item rows and its work order's history in step with API changes to single
 * checklist items. Before a delete, it renumbers the checklist's items and writes a history entry
 * naming the checklist and the item. Before an update, it compares the item's stored value with
 * the incoming one and writes a history entry only when they differ. After each DB event, it
 * deletes the parent checklist through a nested API call if no items are left. Every lookup goes
 * from the item to its checklist id, then through WorkOrderToChecklist to the work order id and
 * the checklist title.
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
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class ModuleChecklistItemListener implements EntityListener{

	/**
	 * Both hooks read the item through the current request in APIContext rather than through the
	 * event. On a delete, both calls run while the item's row still exists, so its checklist id
	 * and name can still be read.
	 */
	public void beforeDBEvent(EntityEvent event) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if(event.getType().equals(EventType.DELETE)){
        	reorderChecklists(apiRequest.inputData.getCurrentEntityID());
        	addWorkorderHistoryforDelete(apiRequest, "DELETE");
        }
        if(event.getType().equals(EventType.UPDATE)){
        	addWorkorderHistoryforUpdate(apiRequest, "UPDATE");
        }
	}
	
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		// Runs for every event type. It only acts when the parent checklist has no item rows left.
		deletUnwantedChecklists(event.request);
	}
	
	/**
	 * Looks up the items of the navigation parent checklist. If there are none, it deletes that
	 * checklist through a nested module_checklist API call. Returns true only when that call
	 * succeeds, and false when items remain or the call fails.
	 */
	public boolean deletUnwantedChecklists(APIRequest apiRequest) throws Exception{
		Long checklistid = apiRequest.navigationInfo.getParentId();
		Criteria crit = new Criteria(Column.getColumn("ModuleChecklistItem", "CHECKLISTID"), checklistid, 0);
		DataObject dob = ResourcesUtil.getInstance().get("ModuleChecklistItem",crit);
		if(dob == null || dob.isEmpty()){
			APIRequest req=SDPAPIUtil.invokeAPICall("module_checklist", checklistid, EntityOperation.DELETE, null, null, true, null);
		    if (SDPAPIUtil.isAPICallSuccessfull(req)) {
		    	return true;
		    }
	    }
		return false;
	}
	
	/**
	 * Loads all ModuleChecklistItem rows, finds the given item's checklist, then renumbers that
	 * checklist's items from 1 in their current order. The given item gets a number but does not
	 * advance the counter, so the item after it takes the same number. Once the item is removed,
	 * the rest run without a gap. Example: A=1, B=2 (deleted), C=3 gives A=1, B=2, C=2.
	 */
	public void reorderChecklists(Long checklist_itemid) throws Exception{
		Criteria crit=null;
		DataObject dob = ResourcesUtil.getInstance().get("ModuleChecklistItem",(Criteria)null);
		crit=new Criteria(Column.getColumn("ModuleChecklistItem", "CHECKLISTITEMID"),checklist_itemid,0);
		Row r1 = dob.getRow("ModuleChecklistItem",crit);
		Long checklistid=(Long) r1.get("CHECKLISTID");
		crit = new Criteria(Column.getColumn("ModuleChecklistItem", "CHECKLISTID"),checklistid,0);
		// Subset holding one checklist's items. Edits made here are copied back into dob, which is
		// the object written to the database.
		DataObject dob2 = dob.getDataObject("ModuleChecklistItem",crit);
		dob2.sortRows("ModuleChecklistItem", new SortColumn[]{new SortColumn(new Column("ModuleChecklistItem","CHECKLISTITEMORDER"),true)});
		Iterator iter = dob2.getRows("ModuleChecklistItem");
		int count=1;
		while(iter.hasNext()){
			Row row=(Row)iter.next();
			Long cid=(Long) row.get("CHECKLISTITEMID");
			row.set("CHECKLISTITEMORDER", count);
			// The row comes from dob2, so each change is pushed into dob here. Only dob is passed
			// to update below.
			dob.updateRow(row);
			// the item being deleted does not take up a position
			if(!(cid.equals(checklist_itemid))){
				count++;
			}
		}
		ResourcesUtil.getInstance().update(dob);
	}
	
	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}
	
	/**
	 * Resolves the item to its checklist id and name, then to the work order id and checklist
	 * title. Adds one WorkOrderHistory row with operation "<operation>_checklist_item" and two
	 * diff rows holding the title and the item name. If the checklist is joined to several work
	 * orders, only the first mapping row is used.
	 */
	public void addWorkorderHistoryforDelete(APIRequest apiRequest, String operation) throws Exception {
		Long checklist_itemid = apiRequest.inputData.getCurrentEntityID();
		Criteria crit = new Criteria(Column.getColumn("ModuleChecklistItem", "CHECKLISTITEMID"), checklist_itemid, 0);
		DataObject dob1 = ResourcesUtil.getInstance().get("ModuleChecklistItem", crit);
		Row r = dob1.getFirstRow("ModuleChecklistItem");
		Long checklistid = (Long) r.get("CHECKLISTID");
		String checklist_itemname = (String) r.get("FIELDNAME");
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrderToChecklist"));
		sql.addSelectColumn(Column.getColumn("WorkOrderToChecklist", "*"));
		sql.addSelectColumn(Column.getColumn("ModuleChecklist","*"));
		Join join = new Join("WorkOrderToChecklist","ModuleChecklist",new String[]{"CHECKLISTID"},new String[]{"CHECKLISTID"},1);
		sql.addJoin(join);
		crit = new Criteria(Column.getColumn("WorkOrderToChecklist","CHECKLISTID"),checklistid,0);
		sql.setCriteria(crit);
		DataObject dob2 = DataAccessUtil.getInstance().get(sql);
		Row r1 = dob2.getFirstRow("WorkOrderToChecklist");
		Long workorderid = (Long) r1.get("WORKORDERID");
		Row r2 = dob2.getFirstRow("ModuleChecklist");
		String title = (String) r2.get("TITLE");
		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		Row historyRow = new Row("WorkOrderHistory");
		historyRow.set("WORKORDERID", workorderid);
		historyRow.set("OPERATIONOWNERID", HdServiceDeskUtil.getInstance().getUserId());
		historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
		historyRow.set("OPERATION",operation+"_checklist_item"); 
		historyDO.addRow(historyRow);		
		Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
		woHistoryDiffRow.set("COLUMNNAME", "Checklist");
		woHistoryDiffRow.set("CURRENT_VALUE", title);
		historyDO.addRow(woHistoryDiffRow);
		Row HistoryDiffRow = new Row("WorkOrderHistoryDiff");
		HistoryDiffRow.set("COLUMNNAME", "Checklistitem");
		HistoryDiffRow.set("CURRENT_VALUE", checklist_itemname);
		historyDO.addRow(HistoryDiffRow);
		// Copies the history row's HISTORYID into each WorkOrderHistoryDiff row of this object, so
		// the diffs are stored linked to that entry in the single add call.
		historyDO.set("WorkOrderHistoryDiff","HISTORYID",historyRow.get("HISTORYID"));
		historyDO = ResourcesUtil.getInstance().add(historyDO);
	}
	
	/**
	 * Records a value change on one item. The item's FIELD_TYPE picks both the input key, through
	 * the map, and the stored column: Boolean reads CL_BOOL, Numeric reads CL_LONG, and every
	 * other type reads CL_CHAR. Old and new values are then compared as strings.
	 */
	public void addWorkorderHistoryforUpdate(APIRequest apiRequest, String operation) throws Exception {
		HashMap<String, String> map=new HashMap<>();
		map.put("Boolean","bool_value");map.put("Numeric","long_value");map.put("Single Line","text_value");map.put("Radio","text_value");
		JSONObject jobj=apiRequest.inputData.getCurrentBeanObject();
		Long checklist_itemid = jobj.optLong("id");
		Criteria crit = new Criteria(Column.getColumn("ModuleChecklistItem", "CHECKLISTITEMID"), checklist_itemid, 0);
		DataObject dob1 = ResourcesUtil.getInstance().get("ModuleChecklistItem", crit);
		Row r = dob1.getFirstRow("ModuleChecklistItem");
		Long checklistid = (Long) r.get("CHECKLISTID");
		String checklistname = (String) r.get("FIELDNAME");
		String fieldtype = (String) r.get("FIELD_TYPE");
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrderToChecklist"));
		sql.addSelectColumn(Column.getColumn("WorkOrderToChecklist", "*"));
		sql.addSelectColumn(Column.getColumn("ModuleChecklist","*"));
		Join join = new Join("WorkOrderToChecklist","ModuleChecklist",new String[]{"CHECKLISTID"},new String[]{"CHECKLISTID"},1);
		sql.addJoin(join);
		crit = new Criteria(Column.getColumn("WorkOrderToChecklist","CHECKLISTID"),checklistid,0);
		sql.setCriteria(crit);
		DataObject dob2 = DataAccessUtil.getInstance().get(sql);
		Row r1 = dob2.getFirstRow("WorkOrderToChecklist");
		Long workorderid = (Long) r1.get("WORKORDERID");
		Row r2 = dob2.getFirstRow("ModuleChecklist");
		String title = (String) r2.get("TITLE");
		EntityBeanObject inputJSON=apiRequest.inputData.getCurrentBeanObject();
		// Single Line and Radio share text_value. A type absent from the map yields a null key
		// here.
		String newvalue=inputJSON.optString(map.get(fieldtype));
		String oldvalue = null;
		if(fieldtype.equals("Boolean")){
			// The cast unboxes CL_BOOL, giving "true" or "false" to compare with the input's
			// bool_value string.
			oldvalue =  Boolean.toString((boolean) r.get("CL_BOOL"));
		}
		else if(fieldtype.equals("Numeric")){
			Long value=(Long)r.get("CL_LONG");
			// A null CL_LONG leaves oldvalue null, which the test below treats the same as empty.
			if(value != null){
			oldvalue =  Long.toString(value.longValue());
			}
		}
		else{
		oldvalue =  (String) r.get("CL_CHAR");
		}
		// An entry is written when both values are set and differ, when only the new one is
		// non-empty, or when only the old one is non-empty. Null and empty count as equal.
		// Example: old null and new "" write nothing, while old "5" and new "7" write PREV 5,
		// CURRENT 7.
		if ((oldvalue != null && newvalue != null && !(oldvalue.equals(newvalue))) || ((oldvalue == null || oldvalue.isEmpty()) && (newvalue != null && !(newvalue.isEmpty()))) ||
	    		((oldvalue != null && !(oldvalue.isEmpty())) && (newvalue == null || newvalue.isEmpty())) ) {
		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		Row historyRow = new Row("WorkOrderHistory");
		historyRow.set("WORKORDERID", workorderid);
		historyRow.set("OPERATIONOWNERID", HdServiceDeskUtil.getInstance().getUserId());
		historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
		historyRow.set("OPERATION",operation+"_checklist_item"); 
		historyDO.addRow(historyRow);		
		Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
		woHistoryDiffRow.set("COLUMNNAME", "Checklist");
		woHistoryDiffRow.set("CURRENT_VALUE", title);
		historyDO.addRow(woHistoryDiffRow);
		Row HistoryDiffRow = new Row("WorkOrderHistoryDiff");
		HistoryDiffRow.set("COLUMNNAME", "Checklistitem");
		HistoryDiffRow.set("CURRENT_VALUE", checklistname);
		historyDO.addRow(HistoryDiffRow);
		Row DiffRow = new Row("WorkOrderHistoryDiff");
		DiffRow.set("COLUMNNAME", "ChecklistItemValue");
		DiffRow.set("PREV_VALUE", oldvalue);
		DiffRow.set("CURRENT_VALUE", newvalue);
		historyDO.addRow(DiffRow);
		historyDO.set("WorkOrderHistoryDiff","HISTORYID",historyRow.get("HISTORYID"));
        historyDO = ResourcesUtil.getInstance().add(historyDO);
		}
	}
}
