/*
 * This guards change template deletes and follows up on default changes. beforeDBEvent rejects
 * deleting the default template and records state in two instance fields that afterDBEvent reads
 * later: the deleted bean for rule cleanup, and a flag that an update touched is_default. After a
 * save that leaves a template marked default, one other default row is switched off. After a
 * delete, the template's CHANGE rule data is removed.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.Iterator;
import java.util.logging.Logger;

public class ChangeTemplateListener implements EntityListener {

	private static Logger logger = Logger.getLogger(ChangeTemplateListener.class.getName());

	/**
	 * This is set only for deletes in beforeDBEvent. afterDBEvent reads its id for rule cleanup,
	 * so beforeDBEvent must run first for the same delete.
	 */
	EntityBeanObject oldBean = null;
	
	/**
	 * beforeDBEvent sets this when an update's differing values include is_default, and
	 * afterDBEvent then treats that save as a default change.
	 */
	Boolean isUpdatedToDefault = false;
	
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception 
	{
		
		if(EventType.DELETE.equals(event.getType()))
		{
			oldBean = event.old_ro_beanobj;
			if(Boolean.TRUE.equals(oldBean.optBoolean("is_default")))
			{
				// A delete of the default template fails here, before anything is written.
				throw new SDPAPIException(APICodes.CodeEnum.CANNOT_DELETE.getCode(), "is_default");
			}
		}
		else if(EventType.UPDATE.equals(event.getType()) && event.differingValues.containsKey("is_default"))
		{
			isUpdatedToDefault = true;
		}
	
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception 
	{
		EntityBeanObject newBean = event.new_beanobj;
		// This path needs the saved bean to be default and to have an id. The save must also be an
		// add or an update that touched is_default. The add check compares the event type's string
		// form with "ADD".
		if(newBean != null  && newBean.getBoolean("is_default") && newBean.opt("id")!= null && (isUpdatedToDefault == true || "ADD".equals(event.getType().toString())))
		{
			disableExistingDefaultTemplate(newBean.getString("id"));
		}
		if (event.getType().equals(EventType.DELETE)){
			// This relies on oldBean having been set by beforeDBEvent for this delete.
			deleteRuleDataForChangeTemplate(oldBean.getLong("id"));
		}
	}
	
	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}
	
	private void disableExistingDefaultTemplate(String tempID) throws Exception
	{
		Criteria defCri = new Criteria(new Column("ChangeTemplate","ISDEFAULT"),true,0);
		// This loads the ChangeTemplate rows matched by the ISDEFAULT criterion on true.
		DataObject defDO = ResourcesUtil.getInstance().get("ChangeTemplate", defCri);
		Iterator defaultRowIterator = defDO.getRows("ChangeTemplate");
		Row defaultRow = null;
		while(defaultRowIterator.hasNext())
		{
			defaultRow = (Row)defaultRowIterator.next();
			// Rows are compared by TEMPLATEID string against the new default's id. The first other
			// row is cleared and saved, and the loop then stops, so at most one other row changes
			// per call.
			if(!defaultRow.get("TEMPLATEID").toString().equals(tempID))
			{
				defaultRow.set("ISDEFAULT",false);
				defDO.updateRow(defaultRow);
				DataAccessUtil.getInstance().update(defDO);
				break;
			}
		}
	}
	
	private void deleteRuleDataForChangeTemplate(Long templateId) throws Exception
	{
		String module = "CHANGE";
		// Removes this template's rule mappings and those of its CHANGE-module rules that no other
		// template still maps.
		WOTemplateUtil.getInstance().deleteTemplateRules(templateId.toString(), module);
	}
}
