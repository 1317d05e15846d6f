/*
 * Completes a push notification's JSON. The type prefix picks the module: PR for purchase
 * requests, PO for purchase orders, task for tasks, and requests otherwise. The module turns
 * module_id into a display ID, which is used to format the description. The portal ID and name for
 * the record are then added, and task notifications also get a base_url resolved under that
 * portal.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.setup.util.DelimiterUtil;

import java.util.Map;

public class PushNotificationTransformer extends EntityTransformer {

	public PushNotificationTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo,
			NavigationInfo navInfo) throws Exception {
		String notifyType = entityJSON.getString("type");
		String module = "Request";
		// The prefix tests are case-sensitive and are checked in this order.
		if (notifyType.startsWith("PR")) {
			module = "PurchaseRequest";
		}
		else if (notifyType.startsWith("PO")) {
			module = "PurchaseOrder";
		}
		else if (notifyType.startsWith("task")) {
			module = "Task";
		}
		Long moduleID = entityJSON.getLong("module_id");
		String modifiedModuleID = DelimiterUtil.getInstance().getModifiedModuleID(module, moduleID);
		String desc = entityJSON.getString("description");
		// The stored description is passed as the message with the display ID as its only
		// argument, and is replaced by the result.
		desc = ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(desc, new String[] { modifiedModuleID });
		entityJSON.put("description", desc);

		Long helpdeskId = MDHSettings.getInstance().getHelpdeskId(moduleID);
		String helpdeskName = MDHSettings.getInstance().getHelpdeskName(helpdeskId);
		// When no name is found, the restricted helpdesk name is used instead.
		if (helpdeskName == null) {
			helpdeskName = MDHSettings.getInstance().getRestrictedHelpdeskName(helpdeskId);
		}
		entityJSON.put("portal_id", helpdeskId);
		entityJSON.put("portal_name", helpdeskName);

		if ("Task".equals(module)) {
			// The thread's helpdesk is switched to the record's portal while the path is built,
			// then restored in finally even on error. If the path lookup fails, base_url falls
			// back to "/tasks/" followed by the ID.
			Long oldHelpdeskId = MDHThreadLocal.getHelpdesk();
			MDHThreadLocal.setHelpdeskId(helpdeskId);
			try {
				entityJSON.put("base_url", TaskUtil.getInstance().getFullPath("task", moduleID));
			} catch (Exception e) {
				entityJSON.put("base_url", "/tasks/" + moduleID);
			}
			finally {
				MDHThreadLocal.setHelpdeskId(oldHelpdeskId);
			}
		}
	}
}
