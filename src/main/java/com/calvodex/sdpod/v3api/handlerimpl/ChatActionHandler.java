/*
 * Limits workflow-action queries to the chat module. After the inherited scope is applied, the
 * query gets a criterion on WFAction.MODULEID against the entity ID that CustomModuleUtil gives
 * for "chat". The update check for skipping field-diff validation returns false.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

public class ChatActionHandler extends WFActionHandler {
	public ChatActionHandler(Entity entity) {
		super(entity);
	}
	public void applyEntityScope(SelectQuery query){
		super.applyEntityScope(query);
		try{
			// If the module ID lookup or criteria setup throws, the error is printed and
			// swallowed, so the query keeps only the inherited scope.
			Criteria crit = new Criteria(new Column("WFAction","MODULEID"),CustomModuleUtil.getEntityID("chat"),0);
			query.setCriteria(crit);
		}catch(Exception e){e.printStackTrace();}
	}
	protected boolean skipFieldDiffValidationForUpdate(EntityBeanObject entityBeanObj, EntityBeanObject inputBeanObj)
    {      
        return false;
    }
}
