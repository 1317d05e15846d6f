/*
 * Copies a project's milestones into milestone templates under a given project template, reading
 * the milestone list 100 rows per page. The public method drives the paging and hands each page to
 * the private helper. The helper strips per-instance fields from each milestone bean and posts
 * what is left as a template. It also records, in the caller's map, which template id each source
 * milestone produced, so the map is filled in place for the caller to use afterwards.
 */
package com.calvodex.servicedesk.project_template.util;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class MilestoneTemplateUtil {
	/**
	 * Lazily built single instance; getInstance is synchronized so concurrent first calls create
	 * only one.
	 */
	private static MilestoneTemplateUtil milestoneTemplateUtil=null;
	public static synchronized MilestoneTemplateUtil getInstance() throws Exception{
		if (milestoneTemplateUtil == null) {
			milestoneTemplateUtil = new MilestoneTemplateUtil();
		}
		return milestoneTemplateUtil;

	}
	public void createMilestoneTemplateFromProject(Long projectId, Long projectTemplateId,Long userId,HashMap<Long, Long> milestoneAndTemplateMapping) throws Exception{
		APIRequest milestoneResponse = null;
		// Kept as a long because it grows by the row_count the server reports, e.g. pages start at
		// 1, 101, 201 for 100 rows each.
		long startIndex = 1;
		JSONObject listInfo = new JSONObject().put("start_index", 1).put("row_count", 100);
		milestoneResponse = SDPAPIUtil.invokeListAPICall("milestone", listInfo,
				"/projects/" + projectId + "/milestones/", userId, false,
				false);
		// If the first page fails nothing is created and the map stays as passed in.
		if (SDPAPIUtil.isAPICallSuccessfull(milestoneResponse)) {
			createMilestoneTemplate(milestoneResponse, projectTemplateId, userId, milestoneAndTemplateMapping);			
			// Paging continues while the last response reports has_more_rows; a later page whose
			// call fails creates no templates for that page.
			while (milestoneResponse.inputData.listInfoObj.getListInfo().getBoolean("has_more_rows")) {
				startIndex=startIndex+milestoneResponse.inputData.listInfoObj.getListInfo().getLong("row_count");	
				listInfo.put("start_index", startIndex);
				milestoneResponse = SDPAPIUtil.invokeListAPICall("milestone",
						listInfo, "/projects/" + projectId + "/milestones/", userId,
						false, false);
				if(SDPAPIUtil.isAPICallSuccessfull(milestoneResponse)) {
					createMilestoneTemplate(milestoneResponse, projectTemplateId, userId,
							milestoneAndTemplateMapping);
				}
			}
		}
	}

	private void createMilestoneTemplate(APIRequest milestoneResponse, Long projectTemplateId,Long userId,
			HashMap<Long, Long> milestoneAndTemplateMapping) throws Exception{
		if (milestoneResponse != null) {
			// Each element of the "milestones" array is cast to EntityBeanObject, so the array is
			// expected to hold beans rather than plain JSON objects.
			for ( Object milestone : milestoneResponse.er.getResultJSON(EntityOperation.GET).getJSONArray("milestones")) {
				EntityBeanObject milestoneBean = (EntityBeanObject) milestone;
				// Captured before stripping because "id" is one of the removed fields.
				Long milestoneId = milestoneBean.getId();
				String[] milestoneFields = new String[] { "owner", "created_time", "project", "index", "created_by",
						"scheduled_end_time", "actual_hours", "actual_end_time", "id", "actual_start_time",
						"projected_end_time", "scheduled_start_time", "status" };
				for (String field : milestoneFields) {
					milestoneBean.remove(field);
				}
				APIRequest milestoneTemplate = SDPAPIUtil.invokeAddAPI("milestone_template",
						"/project_templates/" + projectTemplateId + "/milestone_templates/", milestoneBean, userId, false,
						true, false, false, null, false, false);
				// Only successful adds get a map entry, so a milestone whose template fails has no
				// key and is skipped when its tasks are copied later.
				if (SDPAPIUtil.isAPICallSuccessfull(milestoneTemplate)) {
					milestoneAndTemplateMapping.put(milestoneId,
							((EntityBeanObject) milestoneTemplate.result.er.getData()).getId());
				}
			}
		}

	}
		
}
