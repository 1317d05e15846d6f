/*
 * Keeps creator dashboard pages consistent around writes: on add, last_updated_time starts out
 * equal to created_time. After a delete, widget entries that no remaining page refers to are
 * removed. After an add or update that newly selects a page, a previously selected page is
 * unselected. After an update or delete with no convenience operation, the old preview image file
 * is removed from disk. unselectOtherPages also sets the builder homepage global setting, drops
 * the cached requester homepage for the current helpdesk and audits that setting if it changed.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.home.util.SelfServiceUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.handlerimpl.CreatorDashboardHandler;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class CreatorDashboardListener implements EntityListener
{
	public void beforeDBEvent(EntityEvent event) throws Exception
	{
		if(event.request.operation.equals(EntityOperation.ADD))
		{
			event.new_beanobj.put("last_updated_time", event.new_beanobj.get("created_time"));
		}
		
	}
	
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception
	{
		boolean isAddOper = EventType.ADD.equals(event.getType());
		boolean isDelOper = EventType.DELETE.equals(event.getType());
		
		// On add the ID is read from the input bean, where optLong gives 0 if it is absent;
		// otherwise the request's entity ID is used.
		Long entityId = isAddOper ? event.request.inputData.getBeanObjectInInput().optLong("id") : event.request.entityId.longValue();

		if(isDelOper)
		{
			String content = event.old_ro_beanobj.optString("structure");

			ArrayList<String> snippets = new ArrayList<>();
			// Splitting on the htmlViewId=" marker leaves the text before the first marker as
			// element 0, which is dropped; each remaining piece starts with a view ID that ends at
			// the next quote, so 'a htmlViewId="w1" b' yields w1.
			snippets = new ArrayList<>(Arrays.asList(content.split("htmlViewId=\"")));
			snippets.remove(0);

			Iterator ite = snippets.iterator();
			while(ite.hasNext())
			{
				String snippet = ite.next().toString();
				snippet = snippet.substring(0, snippet.indexOf("\""));

				Criteria snippetSelectedCri = new Criteria(Column.getColumn("CreatorDashboard", "STRUCTURE"), "htmlViewId=\""+snippet+"\"",12, false);
				DataObject dobj = DataAccessUtil.getInstance().get("CreatorDashboard", snippetSelectedCri);
				
				// The widget entry is deleted only when no CreatorDashboard row still has a
				// structure matching that view's marker.
				if(!dobj.containsTable("CreatorDashboard"))
				{
					SelfServiceUtil.getInstance().deleteWidgetEntryZC(snippet);
				}
			}
		}
		else
		{
			boolean inputSelected = event.new_beanobj.optBoolean("is_selected");
			boolean alreadySelected = !isAddOper && event.old_ro_beanobj.optBoolean("is_selected");
			
			// This is true only when the input selects the page and it was not already selected;
			// on add, alreadySelected is false, so any new page that is selected triggers it.
			boolean changeSelected = inputSelected ? !alreadySelected : false;
			
			if(changeSelected)
			{
				unselectOtherPages(entityId, event.request.userId);
			}
		}

		if(event.request.convenienceOperationName == null && !isAddOper) {// To delete the old preview image file

			String fileToDelete = event.old_ro_beanobj.optString("preview_file");
			// Traversal characters are stripped from the stored name before it is joined to the
			// preview directory, and an empty name deletes nothing.
			fileToDelete = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileToDelete);
			
			if(fileToDelete != null && !fileToDelete.equals("")){

				String filePath = CreatorDashboardHandler.getPreviewImagesPath();
				File oldFile = new File(filePath+File.separator+fileToDelete);

				if(oldFile.exists()) {
					oldFile.delete();
				}
			}
		}
	}

	void unselectOtherPages(Long pageToPreserve, Long updateBy) throws Exception
	{
		// To refresh the cache list for ss portal

		DataObject oldDo = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		// oldDo is read just above, before this setting is written, so the later comparison can
		// find the change for the audit.
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("ZC_BUILDER_ENABLED", "HOMEPAGE_CONFIG", "true");
		String helpdeskId = String.valueOf(MDHThreadLocal.getHelpdesk());
		ServiceDeskUtil.zcRequesterHompage.remove(helpdeskId);

		String tableName = "CreatorDashboard";
		Criteria selectedCri = new Criteria(Column.getColumn(tableName, "ISSELECTED"), true,0,false);
		Criteria toSelectCri = new Criteria(Column.getColumn(tableName, "ID"), pageToPreserve,0,false);
		// The loaded set holds the page to keep plus the currently selected pages, and the two
		// rows below are picked from it.
		Criteria allCri = selectedCri.or(toSelectCri);
		Criteria unselectCri = new Criteria(Column.getColumn(tableName, "ID"), pageToPreserve,1,false);
		unselectCri = unselectCri.and(new Criteria(Column.getColumn(tableName, "ISSELECTED"), true,0,false));

		DataObject dobj = DataAccessUtil.getInstance().get(tableName, allCri);

		Row toSelectPage = dobj.getRow(tableName, toSelectCri);
		Row toUnselectPage = dobj.getRow(tableName, unselectCri);

		Long updateTime = System.currentTimeMillis();
		if(toUnselectPage != null) //no other page may be selected
		{
			toUnselectPage.set("ISSELECTED", false);
			toUnselectPage.set("LASTUPDATEDTIME", updateTime);
			toUnselectPage.set("LASTUPDATEDBY", updateBy);
			dobj.updateRow(toUnselectPage);
		}
		toSelectPage.set("ISSELECTED", true);
		// The selected page gets a time one millisecond later than the unselected page, so its
		// update is strictly the later one.
		toSelectPage.set("LASTUPDATEDTIME", updateTime+1);
		toSelectPage.set("LASTUPDATEDBY", updateBy);
		dobj.updateRow(toSelectPage);

		ResourcesUtil.getInstance().update(dobj);

		// To Add admin audit

		DataObject newDo = ServiceDeskUtil.getInstance().getGlobalConfigCache();

		JSONObject portalGcFields = new JSONObject();
		
		portalGcFields.put("ssp_customization", Arrays.asList("HOMEPAGE_CONFIG","ZC_BUILDER_ENABLED")); 
		ArrayList<FieldDiff> portalFieldDiffs = AdminAuditHistoryUtil.getFieldDiffForNonEntities(oldDo, newDo, AdminAuditHistoryUtil.getJsonForGlobalConfig(portalGcFields));
		
		// An audit entry is written only when the HOMEPAGE_CONFIG and ZC_BUILDER_ENABLED
		// comparison finds a difference.
		if(portalFieldDiffs.size() >0)
		{
			AdminAuditHistoryUtil.removeOldValuesForBooleanData(portalFieldDiffs);
			HashMap<String, Object> paramMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "application_setting",1L , null);
			AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(portalFieldDiffs, null, paramMap);
		}
	}
}
