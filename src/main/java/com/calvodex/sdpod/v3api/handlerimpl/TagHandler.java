/*
 * Tag handler that writes request history when a tag is deleted and limits who may change tags.
 * handleDelete collects every work order linked to the tag and builds a TAG_REMOVED history row
 * plus a diff row for each. It then runs the parent delete and only afterwards saves the history.
 * isAuthorized lets admins and internal calls update or delete any tag, and other users only the
 * ones they created. The syslog info is relabelled with the Tag sub-module.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;

public class TagHandler extends CachedEntityHandler {

	public TagHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON)
	{
		List<String> woIds=new ArrayList<String>();
		try
		{
			// The tag name is read before the delete so it can still go into each diff row.
			String tagName=(String) entityDO.getFirstValue("Tags","TAGNAME");
			WorkOrderUtil woUtil = WorkOrderUtil.getInstance();
			DataObject histObj=DataAccessUtil.getInstance().constructDataObject();
			DataObject obj=DataAccessUtil.getInstance().get("WorkOrder_Tags", new Criteria(Column.getColumn("WorkOrder_Tags","TAGID"), apiRequest.entityId,0));
			Iterator iter=obj.get("WorkOrder_Tags","WORKORDERID");
			while(iter.hasNext())
			{
				String woId=iter.next().toString();
				woIds.add(woId);
				// Each work order adds two rows, so a tag on three requests yields six history
				// rows.
				Row historyRow=woUtil.createHistoryRow(new Long(woId), apiRequest.userId, "TAG_REMOVED");
				histObj.addRow(historyRow);
				histObj.addRow(woUtil.createHistoryDiffRow(historyRow.get("HISTORYID"),"Tags","",tagName));
			}
			// History is stored after the parent delete, so a failing delete leaves no TAG_REMOVED
			// rows behind.
			super.handleDelete(entityDO, apiRequest, entityJSON);
			if(!histObj.isEmpty()) DataAccessUtil.getInstance().add(histObj);
		}
		catch(Exception ex)
		{
			// Every failure is logged and passed on to the caller as an unchecked exception.
			LOGGER.log(Level.SEVERE,"Error while deleting tags",ex);
			throw new RuntimeException(ex);
		}
	}

	@Override
	public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles,EntityBeanObject eob, APIRequest apiRequest) throws Exception
	{
		EntityOperation oper = authInfo.originalEntityOperation;
		if (oper.equals(EntityOperation.DELETE) || oper.equals(EntityOperation.UPDATE)) {
			if (apiRequest.isUserInRole("SDAdmin")) {
                return Boolean.TRUE;
            }
            else if(apiRequest.isInternalCall()) {
                return true;
            }
            else
            {
                Long createdById;
                // The creator is taken from the pre-change bean when it has created_by; otherwise
                // it comes from the incoming bean, which must then contain it.
                if (authInfo.oldBean != null && authInfo.oldBean.has("created_by")) {
                    createdById = authInfo.oldBean.getJSONObject("created_by").getLong("id");
                }
                else
                {
                    createdById = eob.getJSONObject("created_by").getLong("id");
                }
                // A user who is not the creator is refused here; the creator still has to pass the
                // parent's role check below.
                if(!(apiRequest.userId.equals(createdById))) {
                    return Boolean.FALSE;
                }
            }
		}
		return super.isAuthorized(authInfo, definedRoles, eob, apiRequest);
	}

	@Override
    protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
        HashMap<String, String> sysLogInfo = super.getSysLogInfo(resultJSON, operation, fieldDiff);
		
		// The sub_module value is overwritten with Tag only when the parent already supplied that
		// key.
		if(sysLogInfo != null && sysLogInfo.containsKey("sub_module")){
			
			sysLogInfo.remove("sub_module");
			sysLogInfo.put("sub_module", "Tag");
		}
		return sysLogInfo;

	}

	/**
	 * Always returns false.
	 */
	public Boolean isUpdateOperationNeededForAddRefEntityBefore(){
		return Boolean.FALSE;
	}

}
