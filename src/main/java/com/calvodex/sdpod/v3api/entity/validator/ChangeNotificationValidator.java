/*
 * Adds change-specific behaviour to the notification validator, mainly listing the attachment
 * locations a copied notification may take attachments from. When the source is a change, it
 * gathers the change's own attachments URL plus one URL per descriptive field and per attachment
 * field returned by two nested list API calls. When the source is another notification, only that
 * notification's attachments URL is used. Each URL becomes navigation info for the base class, and
 * pre-processing goes straight to the parent.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeNotificationValidator extends NotificationValidator {

	public ChangeNotificationValidator(Entity entity) {
		super(entity);
	}

	
	
	/**
	 * Maps an attachment id to the descriptive field id stored with it in
	 * ChangeDescriptionToAttachments, returning null when no row matches or when the lookup
	 * throws.
	 */
	private Long getChangeDescriptiveID(Long attachmentID){
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDescriptionToAttachments"));
			sql.addJoin(new Join("ChangeDescriptionToAttachments","ChangeDescriptiveField",new String[] {"DESCRIPTIONID"}, new String[] { "ID" }, 1));
			Criteria crit = new Criteria(Column.getColumn("ChangeDescriptionToAttachments", "ATTACHMENTID"), attachmentID, 0);

			DataObject desc_do = DataAccessUtil.getInstance().get("ChangeDescriptionToAttachments", crit);
			
			if (desc_do.isEmpty()) {
				return null;
			}
			return (Long) desc_do.getFirstValue("ChangeDescriptionToAttachments", "DESCRIPTIONID");
			
		} catch (Exception e) {
			return null;
		}
	}
	
	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		
		super.preProcess(diff, currentBean);
	}

	@Override
	protected ArrayList<NavigationInfo> getModuleNavInfo(Long entityId, Long copiedFromModuleID, String copiedFromModule) throws Exception {
		
		String urlPath = null;
		ArrayList<String> urlList = new ArrayList<>();
		// A null source id means nothing was copied and null is returned; otherwise
		// copiedFromModule must be non-null, since it is compared directly.
		if (copiedFromModuleID != null) {
			if (copiedFromModule.equalsIgnoreCase("change")) {
				// The change's own attachments come first in the list.
				urlPath = "/changes/" + copiedFromModuleID + "/attachments";
				urlList.add(urlPath);

				String url = "/changes/" + copiedFromModuleID + "/" + "descriptive_fields";
				URIParseResult uriContext = EntityLocator.getURIParseResult(url);
				NavigationInfo navInfo = uriContext.navigationInfo;
				String firstTokenInPath = uriContext.firstTokenInPath;
				APIRequest apiRequest = APIContext.getAPIRequest();
				HashMap transientValue = ChangeODAPIUtil.getInstance().getChangeTransientObjectForApiCalls(apiRequest);
				// A criterion built by RuleParser on the attachments field restricts which
				// descriptive fields the list call returns; only returned fields contribute a URL.
				JSONObject listInfo = new JSONObject().put("search_criteria", RuleParser.getCriteriaObject("attachments", null, 1));
				APIRequest fieldsReq = SDPAPIUtil.invokeListAPICall("change_descriptive_field",
						(new JSONObject()).put("list_info", listInfo), navInfo, url, firstTokenInPath, null, Boolean.valueOf(true), Boolean.valueOf(false), null, null, transientValue, Boolean.valueOf(true));
				// If the call does not succeed, descriptive-field attachments are left out and
				// collection continues. Each returned field adds a URL; for example, source change
				// 5 and field 12 give /changes/5/descriptive_fields/12/attachments.
				if (SDPAPIUtil.isAPICallSuccessfull(fieldsReq)) {
					JSONArray fields = (fieldsReq.result.getResultJSON(EntityOperation.GET)).optJSONArray("descriptive_fields");
					for (int i = 0; i < fields.length(); i++) {
						JSONObject field = fields.getJSONObject(i);
						urlPath = url + "/" + field.getLong("id") + "/attachments";
						urlList.add(urlPath);
					}

				}
				url = "/changes/" + copiedFromModuleID + "/" + "attachment_fields";
				uriContext = EntityLocator.getURIParseResult(url);
				navInfo = uriContext.navigationInfo;
				firstTokenInPath = uriContext.firstTokenInPath;
				transientValue = ChangeODAPIUtil.getInstance().getChangeTransientObjectForApiCalls(apiRequest);
				// The has_attachments criterion with TRUE narrows the attachment fields listed,
				// and each one returned adds
				// /changes/{id}/attachment_fields/{fieldId}/attachments.
				listInfo = new JSONObject().put(
						"search_criteria",
						RuleParser.getCriteriaObject("has_attachments", Boolean.TRUE, 0));

				fieldsReq = SDPAPIUtil.invokeListAPICall("change_attachment_field",
						(new JSONObject()).put("list_info", listInfo), navInfo, url, firstTokenInPath, null, Boolean.valueOf(true), Boolean.valueOf(false), null, null, transientValue, Boolean.valueOf(true));
				if (SDPAPIUtil.isAPICallSuccessfull(fieldsReq)) {
					JSONArray fields = (fieldsReq.result.getResultJSON(EntityOperation.GET)).optJSONArray("attachment_fields");
					for (int i = 0; i < fields.length(); i++) {
						JSONObject field = fields.getJSONObject(i);
						urlPath = url + "/" + field.getLong("id") + "/attachments";
						urlList.add(urlPath);
					}

				}

			} else if (copiedFromModule.equalsIgnoreCase("change_notification")) {
				// For a notification source the path is built under the target entityId, so the
				// source notification is addressed under the same change as the new one.
				urlPath = "/changes/" + entityId + "/notifications/" + copiedFromModuleID + "/attachments";
				urlList.add(urlPath);
			}
			// The list is never null; any other module name leaves it empty and falls through to
			// return null.
			if (urlList != null && urlList.size() > 0) {
				ArrayList<NavigationInfo> navInfoList = new ArrayList<>();
				Iterator itr = urlList.iterator();
				while (itr.hasNext()) {
					NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo((String) itr.next());
					navInfoList.add(navInfo);
				}
				return navInfoList;
			}
		}
		return null;
	}

	
	
}
