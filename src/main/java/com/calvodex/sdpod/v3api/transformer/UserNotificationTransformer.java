/*
 * Reshapes a user notification JSON before the API returns it. For list responses it first
 * rebuilds the users field from the escalation rows of the notification's type. It then prunes and
 * relocates users, wraps each xpath with a display name, substitutes parent-entity variables into
 * subject and content, and finally adds inline image tokens to content and strips its HTML when
 * needed. transformEntityJSON runs these steps in that order, and updateWithReplacedVariables
 * recurses up the navigation chain from the parent outward.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.WorkflowSDPODAPIUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.NotificationActionHandler;
import com.calvodex.sdpod.v3api.utils.XPathEvaluator;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserNotificationTransformer extends EntityTransformer {

	private static Logger logger = Logger.getLogger(UserNotificationTransformer.class.getName());
	public UserNotificationTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, @SuppressWarnings("rawtypes") Map additionalInfo,
				NavigationInfo navInfo) throws Exception {
		if (listInfo != null) {
			// Only list responses have users rebuilt from the notification type's escalation
			// settings; single fetches skip this step.
			updateEscationUsers(entityJSON);
		}
		Field userField = EntityFields.getFieldByName(entity,"users");
		JSONArray users = entityJSON.optJSONArray(userField);
		if (users != null) {
			// Iterates backward so removing index i never shifts an element still to be visited;
			// with [a, null, b], removing index 1 leaves a at index 0 yet to be checked.
			for (int i = users.length() - 1; i >= 0; i--) {
				if (users.isNull(i) || users.getJSONObject(i).optString("name").equals("$DEPT_HEAD$")) {
					// Drop null entries and the department head placeholder
					users.remove(i);
				}
			}
			// For request notifications the filtered users move under notify_to with the
			// technicians key and the users field is dropped; getJSONObject throws if notify_to is
			// absent.
			if ("request".equals(entityJSON.optString("module"))) {
				entityJSON.remove(userField);
				entityJSON.getJSONObject("notify_to").put(NotificationActionHandler.NotifyTo.TECHNICIANS.JsonKey(), users);
			}
		}
		Field xpathField = EntityFields.getFieldByName(entity,"xpaths");
		JSONArray xpaths = entityJSON.optJSONArray(xpathField);
		// Each non-null xpath becomes {"xpath": value}, and change, release and request modules
		// also get a display_name; entries whose display name resolves to null are skipped. The
		// field is replaced regardless, so a missing xpaths array becomes an empty one.
		JSONArray newXPaths = new JSONArray();
		if(xpaths != null) {
			for (int i = 0; i < xpaths.length(); i++) {
				if (!xpaths.isNull(i)) {
					JSONObject xpath = new JSONObject();
					xpath.put("xpath", xpaths.get(i));
					String module = entityJSON.optString("module");
					if (module.equalsIgnoreCase("change") || module.equalsIgnoreCase("release") || module.equalsIgnoreCase("request")) {
						String name = XPathEvaluator.getXPathDisplayName(xpath.optString("xpath"), module.toLowerCase());
						if (name == null) {
							continue;
						}
						xpath.put("display_name", name);
					}
					newXPaths.put(xpath);
				}
			}
		}

		entityJSON.put(xpathField, newXPaths);
		
		// Replacement is skipped when there is no navigation info, or when any change, release or
		// workflow entity, or a change or release stage or status entity, appears in the path.
		if (navInfo != null && !(navInfo.isEntityInPath("change") || navInfo.isEntityInPath("change_stage") 
				|| navInfo.isEntityInPath("change_status") || navInfo.isEntityInPath("workflow") || navInfo.isEntityInPath("release")
				|| navInfo.isEntityInPath("release_stage") || navInfo.isEntityInPath("release_status")))
		{
			updateWithReplacedVariables(navInfo, entityJSON);
		}
		
		// Content is processed when there is no list info, or when the list explicitly requests
		// content; a list whose required fields are null skips it.
		if (listInfo == null || listInfo.getRequiredFields() != null && listInfo.getRequiredFields().contains("content")) {
			ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
			String desc = InlineImageUtil.getInstance().appendImageToken(entityJSON.optString("content"), "user_notification_template", entityJSON.getId(), null);
			// When HTML notifications are disabled, the token-appended content is stored
			// HTML-stripped.
			if (!sdUtil.isHtmlEnabledForNotification()) {
				entityJSON.put("content", sdUtil.getHTMLStrippedValue(desc));
			}else {
				entityJSON.put("content", desc);
			}
		}
		
	}

	/**
	 * Sets users from the EscalateToN rows of this notification type's details, resolved to
	 * technician partial data. Users become JSON null when ESCALATETOID is null or there is no
	 * EscalateToN row, and are left untouched when the NotificationContent table is absent.
	 */
	private void updateEscationUsers(EntityBeanObject entityJSON) throws Exception{
		String ntype = entityJSON.getString("type");
		DataObject ndob = NotificationUtil.getInstance().getNotificationDetails(ntype);
		if(ndob.containsTable("NotificationContent")){
			Object escId = ndob.getFirstValue("NotificationContent", "ESCALATETOID");
			Field userField = EntityFields.getFieldByName(entity,"users");
			if(escId == null){
				entityJSON.put(userField, JSONObject.NULL);
			}else{
				if(ndob.getRow("EscalateToN") == null){
					entityJSON.put(userField, JSONObject.NULL);
					return;
				}
				Iterator iter = ndob.getRows("EscalateToN");
				boolean isFirst = true;
				List<Long> userList = new ArrayList<Long> ();
				while (iter.hasNext()) {
		
					Row curr = (Row) iter.next();
					Long escalte_to_userid = curr.getLong("USERID");
					if(!isFirst)
						userList.add(escalte_to_userid.longValue());
					else {
						isFirst = false;
						userList.add(escalte_to_userid.longValue());
						
					}
				}
				Entity techEntity = Entity.getByName("technician");
				APIHandler handler = EntityLocator.getEntityHandler(techEntity);
				// User ids are passed in row order, and the technician handler is cast to
				// DefaultEntityHandler to fetch their partial data.
				JSONArray refEntityPartialData = ((DefaultEntityHandler) handler).getPartialData(userList.toArray(new Long[0]));
			
			entityJSON.put(userField, refEntityPartialData);
			}
		}
	}
	
	/**
	 * Runs replacement for the given navigation level, then recurses into the grandparent info, so
	 * each ancestor gets a pass, nearest first.
	 */
	private void updateWithReplacedVariables(NavigationInfo navInfo, EntityBeanObject entityJSON) throws Exception {
		
		Entity parentEntity = navInfo.getParentEntity();
		Long parentEntityId = navInfo.getParentId();
		String parentEntityName = parentEntity.getName();
		
		NavigationInfo grandParentInfo = navInfo.getGrandParentInfo();
		// Reuses a parent bean already attached to this object; otherwise the parent is fetched by
		// API call using the grandparent info as its path.
		EntityBeanObject parentObject = (EntityBeanObject) entityJSON.getParentObject(parentEntityName);
		// If parent not found, do separate api call to get parent information
		if (parentObject == null) {
			parentObject = WorkflowSDPODAPIUtil.invokeAPIandGetBeanObject(parentEntityName, parentEntityId, grandParentInfo, true);

		}

		APIHandler handler = EntityLocator.getEntityHandler(parentEntity);
		// A handler that is not a DefaultEntityHandler skips replacement at this level, but the
		// recursion below still proceeds.
		if (handler instanceof DefaultEntityHandler) {
			String subject = (String) entityJSON.opt("subject");
			String content = (String) entityJSON.opt("content");
			subject = ((DefaultEntityHandler) handler).replaceVariables(parentEntityId, subject, parentObject, false);
			content = ((DefaultEntityHandler) handler).replaceVariables(parentEntityId, content, parentObject, true);
	
			entityJSON.put("subject", subject);
			entityJSON.put("content", content);
		}
		if (grandParentInfo != null) {
			updateWithReplacedVariables(grandParentInfo, entityJSON);
		}
	}
	

}
