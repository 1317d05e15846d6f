/*
 * Keeps problem records consistent around database writes. Before an add or update it derives a
 * short description. Before a delete it records the linked incident ids on the current API
 * request. After the write it fires notifications, lets ProblemAPIUtil handle task operations,
 * clears workorder parameters on delete, passes site changes to TaskScopeUtils and adjusts problem
 * counts on linked assets and services. The before and after hooks share state only through the
 * event beans and request transient values.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.Problem;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.problem.ProblemAPIUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class ProblemListener implements EntityListener
{
	private static Logger logger = Logger.getLogger(ProblemListener.class.getName());
	
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception
	{
		logger.log(Level.FINE, "Inside ProblemListener beforeDBEvent");
		Problem problemBean = null;
		if(event.getType().equals(EventType.ADD)||event.getType().equals(EventType.UPDATE))
		{
			problemBean =(Problem)event.new_beanobj;
			String description = problemBean.getDescription();
			if(description !=null)
			{
				// The description goes through StringUtil's un-HTML trim with a limit of 245 and
				// is stored as short_description before the write. A null description leaves
				// short_description as it was.
				String short_description = StringUtil.getInstance().getUnHTMLTrimmedString(description, 245);
				problemBean.setValue("short_description",short_description);
			}
		}
		if (event.getType().equals(EventType.DELETE)) 
		{
			problemBean =(Problem)event.old_ro_beanobj; 
			Long problemId = problemBean.getProbelmID();
			// Incident links are read here, while the problem row still exists, because
			// afterDBEvent runs only after the delete. An empty result stores nothing.
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProblemToIncidentMapping"));
			sql.addSelectColumn(Column.getColumn("ProblemToIncidentMapping", "PROBLEMID"));
			sql.addSelectColumn(Column.getColumn("ProblemToIncidentMapping", "WORKORDERID"));
			sql.setCriteria(new Criteria(Column.getColumn("ProblemToIncidentMapping", "PROBLEMID"), problemId,0));
			DataObject dobj = DataAccessUtil.getInstance().get(sql);
			if(!dobj.isEmpty())
			{
				APIRequest apiRequest = APIContext.getAPIRequest();
				// The list is stored on the current request under a key built from the id, so
				// problem 42 gives ASSOCIATED_INCIDENTS_PROBLEM_42. It holds the linked
				// WORKORDERID values for later steps of the same request.
				apiRequest.setTransientValue("ASSOCIATED_INCIDENTS_PROBLEM_"+problemId,dobj.getRowsAsStream("ProblemToIncidentMapping")
																			  .map(row -> row.getLong("WORKORDERID") )
																			  .collect(Collectors.toList()));
			}
			
		}
	}
	
	public void afterDBEvent(EntityEvent event) throws Exception
	{
		logger.log(Level.FINE, "Inside ProblemListener afterDBEvent");
		// Steps run in a fixed order: notifications, task handling, delete cleanup, site scope and
		// then CI counts. A step that throws stops the ones after it.
		triggerNotification(event);
		ProblemAPIUtil.getInstance().handleTaskOperations(event);
		if (event.getType().equals(EventType.DELETE)) 
		{
			ProblemAPIUtil.getInstance().deleteWOParams(((Problem)event.old_ro_beanobj).getProbelmID());
		}
		if(EventType.UPDATE.equals(event.getType())&&event.differingValues!=null&&event.differingValues.containsKey("site"))
		{
			// A cleared site is passed on as null rather than skipped, so the scope update also
			// runs when a site is removed.
			Long site = event.new_beanobj.isNull("site")?null:event.new_beanobj.getEntityBeanObject("site").getId();
			TaskScopeUtils.getInstance().modifyGroupTechOnSiteChange(site, event.new_beanobj.getId(),"problem");
		}
		handlePostCIs(event);
	}
	
	private void triggerNotification(EntityEvent event) throws Exception    
	{
		Problem newProbBean = (Problem) event.new_beanobj;
		// Only adds and updates fire notifications, and for updates the field diffs let
		// ProblemAPIUtil decide what changed. Deletes send nothing.
		if(event.getType().equals(EventType.ADD))
		{
			ProblemAPIUtil.getInstance().checkAndTriggerNotification(newProbBean.getProbelmID());
		}
		if(event.getType().equals(EventType.UPDATE))
		{
			Map<String,FieldDiff> differingValues = event.differingValues;
			ProblemAPIUtil.getInstance().checkAndTriggerNotification(newProbBean.getProbelmID(), differingValues);
		}	
	}
	
	private void handlePostCIs(EntityEvent event) throws Exception
	{
		boolean isAssetChanged = false;
		boolean isServiceChanged = false;
		boolean isOldPending = false;
		boolean isNewPending = false;
		boolean isStatusChanged = false;
		if (event.getType().equals(EventType.UPDATE)) 
		{
			isAssetChanged = event.differingValues.containsKey("associated_asset");
			isServiceChanged = event.differingValues.containsKey("affected_service");
			isStatusChanged = event.differingValues.containsKey("status");
		}
		// The old status is checked for pending only on a status change or delete, and the new
		// status only on a status change or add. In every other case both flags stay false.
		isOldPending = (isStatusChanged || event.getType().equals(EventType.DELETE)) ? HdServiceDeskUtil.getInstance().getIsPending(((Problem) event.old_ro_beanobj).getStatusID()) : false;
		isNewPending = (isStatusChanged || event.getType().equals(EventType.ADD)) ? HdServiceDeskUtil.getInstance().getIsPending(((Problem) event.new_beanobj).getStatusID()) : false;
		//Service can also be added/removed independently
		ArrayList<Long> oldAssetIds = new ArrayList();
		ArrayList<Long> newAssetIds = new ArrayList();
		ArrayList<Long> oldServiceIds = new ArrayList();
		ArrayList<Long> newServiceIds = new ArrayList();
		// Old CIs are collected when the link itself changed or the problem leaves pending. New
		// CIs are collected when the link changed or the problem enters pending. For example, if
		// the status moves from pending to non-pending with no asset edit, old asset ids are
		// collected and decremented while the new list stays empty.
		if ((isAssetChanged || (isOldPending && !isNewPending)) && event.old_ro_beanobj.has("associated_asset")) 
		{
			((Problem) event.old_ro_beanobj).getAsset().forEach(asset -> oldAssetIds.add(((JSONObject)asset).getJSONObject("ci").getLong("id")));
		}
		if ((isServiceChanged || (isOldPending && !isNewPending)) && event.old_ro_beanobj.has("affected_service")) 
		{
			((Problem) event.old_ro_beanobj).getServices().forEach(asset -> oldServiceIds.add(((JSONObject)asset).getLong("ciid")));
		}
		if ((isAssetChanged || (!isOldPending && isNewPending)) && event.new_beanobj.has("associated_asset")) 
		{
			((Problem) event.new_beanobj).getAsset().forEach(asset -> newAssetIds.add(((JSONObject)asset).getJSONObject("ci").getLong("id")));
		}
		if ((isServiceChanged || (!isOldPending && isNewPending)) && event.new_beanobj.has("affected_service")) 
		{
			((Problem) event.new_beanobj).getServices().forEach(asset -> newServiceIds.add(((JSONObject)asset).getLong("ciid")));
		}
		// Decrements run before increments, and an empty list skips its call. An asset kept across
		// an asset edit is both decremented and incremented.
		if(oldAssetIds.size() > 0)
		{
			HdCMDBUtil.getInstance().decrementCount(oldAssetIds.toArray(new Long[0]),"Problem");
		}
		if(oldServiceIds.size() > 0)
		{
			HdCMDBUtil.getInstance().decrementCount(oldServiceIds.toArray(new Long[0]),"Problem");
		}
		if(newAssetIds.size() > 0)
		{
			HdCMDBUtil.getInstance().incrementCount(newAssetIds.toArray(new Long[0]),"Problem");
		}
		if(newServiceIds.size() > 0)
		{
			HdCMDBUtil.getInstance().incrementCount(newServiceIds.toArray(new Long[0]),"Problem");
		}
	}
}
