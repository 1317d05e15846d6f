/*
 * Keeps the CHECKLISTITEMORDER positions of a checklist's items contiguous as items are added,
 * deleted or moved. Each write hook works out the checklist from the parent entity in the
 * navigation path, or else from the "checklist.id" field in the request body. It then loads every
 * item row of that checklist and shifts the orders of the affected neighbours by one. Finally it
 * saves those rows before the base handler persists the item itself. Sub-requests skip the
 * reordering, and listings are sorted by the same order column.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Iterator;

import org.json.JSONObject;

public class ChecklistItemHandler extends DefaultEntityHandler{

	public ChecklistItemHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Adds an ascending sort on CHECKLISTITEMORDER so that listed items come back in their
	 * position order.
	 */
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		SortColumn sortColumn = new SortColumn("ChecklistItem", "CHECKLISTITEMORDER", true);
		query.addSortColumn(sortColumn);
	} 
	
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {


		EntityBeanObject entityJSON = apiRequest.inputData.getCurrentBeanObject();

		// The order value requested for the new item is read from the input bean before the base
		// conversion runs.
		Long newOrder = entityJSON.getLong("order");
		
		DataObject dobj = super.convertToDO(apiRequest);

		Long checklistid = null;
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		if(navigationInfo != null && navigationInfo.getParentEntity() != null) {
			checklistid = navigationInfo.getParentId();
		}
		else {
			JSONObject checklistObj = entityJSON.getJSONObject("checklist"); 
			checklistid = checklistObj.getLong("id");
		}

		// Opens a gap at newOrder by moving every existing item at or after that position one step
		// later. For example, with items at 1, 2 and 3 and a new item at 2, the old 2 and 3 become
		// 3 and 4, and the new item takes 2.
		if(!apiRequest.isSubRequest())
		{
			DataObject freeCLIDO =null;
			Criteria crit = new Criteria(Column.getColumn("ChecklistItem", "CHECKLISTID"), checklistid, QueryConstants.EQUAL);

			//Handling position
			freeCLIDO = DataAccessUtil.getInstance().get("ChecklistItem", crit);
			if(freeCLIDO != null) {
				freeCLIDO.sortRows("ChecklistItem", new SortColumn[]{new SortColumn(Column.getColumn("ChecklistItem", "CHECKLISTITEMORDER"),true)});

				Iterator rows = freeCLIDO.getRows("ChecklistItem");
				while(rows.hasNext()){
					com.adventnet.persistence.Row row = (com.adventnet.persistence.Row)rows.next();
					Long checklistorder = (Long)row.get("CHECKLISTITEMORDER");
					if(checklistorder>=newOrder){
						row.set("CHECKLISTITEMORDER", checklistorder+1);
						freeCLIDO.updateRow(row);
					}

				}
				// Saves all the shifted siblings in one update, separately from the DataObject
				// that this method returns for the new item.
				ResourcesUtil.getInstance().update(freeCLIDO);
			}
		}
		return dobj;
	}

	@Override
	protected void handleDelete(DataObject entityDO,APIRequest apiRequest,EntityBeanObject entityJSON) throws DataAccessException, Exception 
	{
		// The sibling shift runs only for a true DELETE operation; the base delete handling at the
		// end runs in every case.
		if(apiRequest.operation.equals(EntityOperation.DELETE))
		{
			// The order is taken from the bean of the item being deleted, so it is that item's
			// current position.
			Long newOrder = entityJSON.getLong("order");

			Long checklistid = null;
			NavigationInfo navInfo = apiRequest.navigationInfo;
			if(navInfo != null && navInfo.getParentEntity() != null) {
				checklistid = navInfo.getParentId();
			}
			else {
				JSONObject checklistObj = entityJSON.getJSONObject("checklist"); 
				checklistid = checklistObj.getLong("id");
			}

			if(!apiRequest.isSubRequest())
			{
				DataObject freeCLIDO =null;
				Criteria crit = new Criteria(Column.getColumn("ChecklistItem", "CHECKLISTID"), checklistid, QueryConstants.EQUAL);

				//Handling position
				freeCLIDO = DataAccessUtil.getInstance().get("ChecklistItem", crit);
				
				freeCLIDO.sortRows("ChecklistItem", new SortColumn[]{new SortColumn(Column.getColumn("ChecklistItem", "CHECKLISTITEMORDER"),true)});

				Iterator rows = freeCLIDO.getRows("ChecklistItem");
				while(rows.hasNext()){
					com.adventnet.persistence.Row row = (com.adventnet.persistence.Row)rows.next();
					Long checklistorder = (Long)row.get("CHECKLISTITEMORDER");
					// Uses a strict greater-than, so the deleted row keeps its value while the
					// rows after it close the gap. For example, deleting position 2 from 1, 2, 3,
					// 4 turns 3 and 4 into 2 and 3.
					if(checklistorder>newOrder){
						row.set("CHECKLISTITEMORDER", checklistorder-1);
						freeCLIDO.updateRow(row);
					}
				}
				ResourcesUtil.getInstance().update(freeCLIDO);
			}	
		}
		super.handleDelete(entityDO, apiRequest, entityJSON);
	}
	
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {

		EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();

		Long currentOrder = inputJSON.getLong("order");
		
		Long checklistid = null;
		
		// dobjOrder is the item's stored position before the edit, and currentOrder is the
		// position requested in the input.
		Long dobjOrder =  (Long) dobj.getFirstRow("ChecklistItem").get("CHECKLISTITEMORDER");
		
		NavigationInfo navInfo = apiRequest.navigationInfo;
		if(navInfo != null && navInfo.getParentEntity() != null) {
			checklistid = navInfo.getParentId();
		}
		else {
			JSONObject checklistObj = inputJSON.getJSONObject("checklist"); 
			checklistid = checklistObj.getLong("id");
		}

		if(!apiRequest.isSubRequest())
		{
			DataObject freeCLIDO =null;
			Criteria crit = new Criteria(Column.getColumn("ChecklistItem", "CHECKLISTID"), checklistid, QueryConstants.EQUAL);

			freeCLIDO = DataAccessUtil.getInstance().get("ChecklistItem", crit);
			
			freeCLIDO.sortRows("ChecklistItem", new SortColumn[]{new SortColumn(Column.getColumn("ChecklistItem", "CHECKLISTITEMORDER"),true)});

			Iterator rows = freeCLIDO.getRows("ChecklistItem");
			// Moving an item later: items in the range (dobjOrder, currentOrder] step back by one
			// and the moved item takes currentOrder. For example, moving 2 to 4 among 1 to 5 gives
			// 3→2, 4→3, 2→4, and 5 stays.
			if(dobjOrder < currentOrder)
			{
				while(rows.hasNext()){
					com.adventnet.persistence.Row row = (com.adventnet.persistence.Row)rows.next();
					Long checklistorder = (Long)row.get("CHECKLISTITEMORDER");
					if(dobjOrder < checklistorder && currentOrder >= checklistorder) {
						row.set("CHECKLISTITEMORDER", checklistorder-1);
					}
					else if(checklistorder.equals(dobjOrder)){
						row.set("CHECKLISTITEMORDER", currentOrder);
					}
					freeCLIDO.updateRow(row);
				}
			}
			else if(dobjOrder > currentOrder)
			{
				while(rows.hasNext()){
					com.adventnet.persistence.Row row = (com.adventnet.persistence.Row)rows.next();
					Long checklistorder = (Long)row.get("CHECKLISTITEMORDER");
					if(checklistorder >= currentOrder && dobjOrder > checklistorder){
						row.set("CHECKLISTITEMORDER", checklistorder+1);
					}
					if(checklistorder.equals(dobjOrder))
					{
						row.set("CHECKLISTITEMORDER", currentOrder);
					}
					freeCLIDO.updateRow(row);
				}
			}
			ResourcesUtil.getInstance().update(freeCLIDO);
		}



		super.updateDOForEdit(apiRequest, dobj);
	}
}
