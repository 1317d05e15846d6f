/*
 * Before checklists are deleted, renumbers CHECKLISTORDER for the checklists of every request
 * template linked to them. The before hook handles either one ID or each ID of a bulk delete.
 * reorderChecklists finds the templates that use the checklist, loads the whole link table and
 * rewrites the orders in memory before a single update saves them. The after hook does nothing.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;

import java.util.Iterator;

public class ChecklistListener implements EntityListener 
{
	public void beforeDBEvent(EntityEvent event) throws Exception 
	{
		if(event.getType().equals(EventType.DELETE)) 
		{
			APIRequest apiRequest = APIContext.getAPIRequest();
			Long[] ids = null; 
			if(apiRequest.isBulkOperation()){
				ids = apiRequest.inputData.getEntityIDs();
				for(int i=0;i<ids.length;i++) {
					reorderChecklists(ids[i]);
				}
			}
			else{
				reorderChecklists(apiRequest.inputData.getEntityId());
			}
		}
	}
	
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
	}
	
	public void reorderChecklists(Long checklistid) throws Exception
	{
		Criteria crit = new Criteria(Column.getColumn("RequestTemplate_Checklist","CHECKLISTID"),checklistid,0);
		DataObject dob = ResourcesUtil.getInstance().get("RequestTemplate_Checklist",crit);
		
		Iterator iter = dob.getRows("RequestTemplate_Checklist");
		crit = null;
		// A null criteria loads every row of the table; all changes go into this one DataObject,
		// and one update at the end writes them.
		DataObject dob2  = ResourcesUtil.getInstance().get("RequestTemplate_Checklist",crit);
		
		while(iter.hasNext()) 
		{
			Row row1 = (Row)iter.next();
			Long templateid = (Long)row1.get("TEMPLATEID"); 
		
			crit = new Criteria(Column.getColumn("RequestTemplate_Checklist","TEMPLATEID"),templateid,0);
			DataObject dob3 = dob2.getDataObject("RequestTemplate_Checklist",crit);
		
			dob3.sortRows("RequestTemplate_Checklist", new SortColumn[]{new SortColumn(new Column("RequestTemplate_Checklist", "CHECKLISTORDER") , true)});
			Iterator iter2 = dob3.getRows("RequestTemplate_Checklist");
		
		
			// Numbering starts at 1 and does not advance after the checklist being deleted, so the
			// next row reuses its number and the gap closes: orders A=1, X=2, B=3 with X deleted
			// become A=1, X=2, B=2.
			int count=1;
			while(iter2.hasNext())
			{
				Row row = (Row)iter2.next();
				Long gid = (Long)row.get("CHECKLISTID");
			
				row.set("CHECKLISTORDER", count);
				dob2.updateRow(row);
				
				if(!gid.equals(checklistid) ) {
					count++;
				}
  			} 
		}
		ResourcesUtil.getInstance().update(dob2);
	}
	
	public boolean isNotificationNeededForDeleteFailure(){
		
		return false;
	}
}
